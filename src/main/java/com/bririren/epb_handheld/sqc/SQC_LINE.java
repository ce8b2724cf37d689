/*
 * A serializable, mutable record for one line of an SQC transaction. It holds the keys that tie it
 * to its header record, stock and PLU identifiers, up to five attribute id/name pairs,
 * unit-of-measure figures and seven category quantities. Its public fields are read and written
 * directly by SQC_MAS, and fInit and fCaculate only return or do nothing.
 */
package com.bririren.epb_handheld.sqc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 <pre>
 SQC Transaction Object.
 </pre>
 */
public class SQC_LINE implements Serializable {

    /**
     * Set by the SQC_MAS cursor methods to this line's list index when it becomes current; it is
     * not renumbered when other lines are deleted.
     */
    public int iSequence = 0;

    /**
     * fDetail_Addnew fills both key fields with the header's sREC_KEY.
     */
    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public int iLINE_NO = 0;
    
    public String sPLU_ID   = "";
    public String sSTK_ID   = "";
    public String sNAME     = "";
    public String sMODEL    = "";

    /**
     * findSTK and mappingSTK compare the attribute name fields, not these _ID fields.
     */
    public String sSTKATTR1_ID = "";
    public String sSTKATTR1 = "";
    public String sSTKATTR2_ID = "";
    public String sSTKATTR2 = "";
    public String sSTKATTR3_ID = "";
    public String sSTKATTR3 = "";
    public String sSTKATTR4_ID = "";
    public String sSTKATTR4 = "";
    public String sSTKATTR5_ID = "";
    public String sSTKATTR5 = "";

    public String sDEF_BIN_ID = "";
    public String sCONTAINER_NO = "";

    /**
     * checkPutAwayFlg treats only an exact "N" as not put away.
     */
    public String sPUTAWAY_FLG	= "";

    public BigDecimal dSTK_QTY = BigDecimal.ONE; //qty stk
    public String sUOM_ID = "";
    public String sUOM = "";
    public BigDecimal dUOM_RATIO = BigDecimal.ONE;
    public BigDecimal dUOM_QTY = BigDecimal.ONE;

    /**
     * These category quantities start at zero and are overwritten as a group by
     * completeModify_QTY.
     */
    public BigDecimal dGOOD_QTY = BigDecimal.ZERO;
    public BigDecimal dDEFECT_QTY = BigDecimal.ZERO;
    public BigDecimal dDAMAGE_QTY = BigDecimal.ZERO;
    public BigDecimal dSHORTAGE_QTY = BigDecimal.ZERO;
    public BigDecimal dEXCESS_QTY = BigDecimal.ZERO;
    public BigDecimal dINVESTIGATION_QTY = BigDecimal.ZERO;
    public BigDecimal dOTHER_QTY = BigDecimal.ZERO;
    
    public String sREMARK = "";

    public String sMessage = "";
    
    public boolean fInit() {
        return true;
    }
    
    public void fCaculate() {
    }

}
