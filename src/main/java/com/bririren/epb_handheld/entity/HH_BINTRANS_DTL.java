/*
 * Carries one bin-transfer detail line: from and to bins, item identity, quantity and unit of
 * measure, five attribute ID and value pairs, four batch IDs, a serial ID and their control flags.
 * The static getItemJson copies most of these public fields into a JSONObject under upper-case
 * column-style keys. fInit only returns true and fCaculate has an empty body, so neither changes
 * the line.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONObject;

public class HH_BINTRANS_DTL implements Serializable{
    /**
     * Position of this line in its holder's list; getItemJson does not write it.
     */
    public int     iSequence          = 0;
    public String  sMAIN_REC_KEY      = "";
    public String  sMAS_REC_KEY       = "";
    public String  sREC_KEY           = "";
    public int     iLINE_NO           = 0 ;
    public String  sSRC_REC_KEY       = "";
    public String  sFROM_BIN_ID       = "";
    public String  sBIN_ID            = "";
    public String  sLINE_TYPE         = "";
    public String  sPLU_ID            = "";
    public String  sSTK_ID            = "";
    public String  sNAME              = "";
    public String  sMODEL             = "";
    public BigDecimal dSTK_QTY        = BigDecimal.ZERO;
    /**
     * Second quantity slot beside dSTK_QTY; getItemJson exports only dSTK_QTY.
     */
    public BigDecimal dSTK_QTY_TEMP   = BigDecimal.ZERO;
    public String  sUOM_ID            = "";
    public String  sUOM_ID_NAME       = "";
    public String  sDEF_BIN_ID        = "";
    public String  sSTKATTR1_ID       = "";
    public String  sSTKATTR1          = "";
    public String  sSTKATTR2_ID       = "";
    public String  sSTKATTR2          = "";
    public String  sSTKATTR3_ID       = "";
    public String  sSTKATTR3          = "";
    public String  sSTKATTR4_ID       = "";
    public String  sSTKATTR4          = "";
    public String  sSTKATTR5_ID       = "";
    public String  sSTKATTR5          = "";
    public String  sREMARK            = "";

    /**
     * Each control flag starts as "N" and is exported as that text, so a caller that never sets
     * one sends "N".
     */
    public String  sBATCH1_CONT_FLG   = "N";
    public String  sBATCH2_CONT_FLG   = "N";
    public String  sBATCH3_CONT_FLG   = "N";
    public String  sBATCH4_CONT_FLG   = "N";
    public String  sSRN_CONT_FLG      = "N";

    /**
     * Batch and serial IDs default to empty text and are exported as empty text when unset.
     */
    public String  sBATCH_ID1         = "";
    public String  sBATCH_ID2         = "";
    public String  sBATCH_ID3         = "";
    public String  sBATCH_ID4         = "";
    public String  sSRN_ID            = "";
    /**
     * Kept and exported as plain text; no date parsing happens here.
     */
    public String  sORI_IN_DATE       = "";
    public String  sCAT1_NAME         = "";
    public String  sWARRANTY_DURATION = "";

    public HH_BINTRANS_DTL() {
    }

    /**
     * Builds the JSON form of one line, one put per field. The serial flag goes under the key
     * "SRM_CONT_FLG". iSequence, sMAIN_REC_KEY, dSTK_QTY_TEMP, sUOM_ID_NAME, sCAT1_NAME and
     * sWARRANTY_DURATION are left out. A null _dtl fails on the first field read.
     */
    public static JSONObject getItemJson(HH_BINTRANS_DTL _dtl)  throws Exception{
        JSONObject obj_DTL = new JSONObject();
        try{
            obj_DTL.put("MAS_REC_KEY"          ,_dtl.sMAS_REC_KEY);
            obj_DTL.put("REC_KEY"              ,_dtl.sREC_KEY);
            obj_DTL.put("SRC_REC_KEY"          ,_dtl.sSRC_REC_KEY);
            obj_DTL.put("LINE_NO"              ,_dtl.iLINE_NO);
            obj_DTL.put("FROM_BIN_ID"          ,_dtl.sFROM_BIN_ID);
            obj_DTL.put("BIN_ID"               ,_dtl.sBIN_ID);
            obj_DTL.put("LINE_TYPE"            ,_dtl.sLINE_TYPE);
            obj_DTL.put("PLU_ID"               ,_dtl.sPLU_ID);
            obj_DTL.put("STK_ID"               ,_dtl.sSTK_ID);
            obj_DTL.put("NAME"                 ,_dtl.sNAME);
            obj_DTL.put("MODEL"                ,_dtl.sMODEL);
            // dSTK_QTY goes in as a BigDecimal number, while the other fields except LINE_NO go in
            // as strings.
            obj_DTL.put("STK_QTY"              ,_dtl.dSTK_QTY);
            obj_DTL.put("UOM_ID"               ,_dtl.sUOM_ID);
            obj_DTL.put("DEF_BIN_ID"           ,_dtl.sDEF_BIN_ID);
            obj_DTL.put("STKATTR1_ID"          ,_dtl.sSTKATTR1_ID);
            obj_DTL.put("STKATTR1"             ,_dtl.sSTKATTR1);
            obj_DTL.put("STKATTR2_ID"          ,_dtl.sSTKATTR2_ID);
            obj_DTL.put("STKATTR2"             ,_dtl.sSTKATTR2);
            obj_DTL.put("STKATTR3_ID"          ,_dtl.sSTKATTR3_ID);
            obj_DTL.put("STKATTR3"             ,_dtl.sSTKATTR3);
            obj_DTL.put("STKATTR4_ID"          ,_dtl.sSTKATTR4_ID);
            obj_DTL.put("STKATTR4"             ,_dtl.sSTKATTR4);
            obj_DTL.put("STKATTR5_ID"          ,_dtl.sSTKATTR5_ID);
            obj_DTL.put("STKATTR5"             ,_dtl.sSTKATTR5);
            obj_DTL.put("REMARK"               ,_dtl.sREMARK);
            obj_DTL.put("BATCH1_CONT_FLG"      ,_dtl.sBATCH1_CONT_FLG);
            obj_DTL.put("BATCH2_CONT_FLG"      ,_dtl.sBATCH2_CONT_FLG);
            obj_DTL.put("BATCH3_CONT_FLG"      ,_dtl.sBATCH3_CONT_FLG);
            obj_DTL.put("BATCH4_CONT_FLG"      ,_dtl.sBATCH4_CONT_FLG);
            obj_DTL.put("SRM_CONT_FLG"         ,_dtl.sSRN_CONT_FLG);

            obj_DTL.put("BATCH_ID1"            ,_dtl.sBATCH_ID1);
            obj_DTL.put("BATCH_ID2"            ,_dtl.sBATCH_ID2);
            obj_DTL.put("BATCH_ID3"            ,_dtl.sBATCH_ID3);
            obj_DTL.put("BATCH_ID4"            ,_dtl.sBATCH_ID4);
            obj_DTL.put("SRN_ID"               ,_dtl.sSRN_ID);

            obj_DTL.put("ORI_IN_DATE"          ,_dtl.sORI_IN_DATE);
        }catch (Exception e){
            // Rethrows the original exception unchanged, so the caller sees the same type and
            // message.
            throw e;
        }
        return obj_DTL;
    }

    /**
     * Always reports success; it reads and changes no field.
     */
    public boolean fInit() {
        return true;
    }

    /**
     * The body is empty, so calling it leaves every field unchanged.
     */
    public void fCaculate() {

    }

}
