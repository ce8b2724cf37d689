/*
 * Holds one line of a bin replacement as public fields. Every field starts with a non-null
 * default: empty strings, flags of N, zero quantities and a unit ratio of one. Code reading a line
 * that was never filled therefore never meets null.
 */
package com.bririren.epb_handheld.binreplacement;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Being Serializable lets a whole line be placed in a Bundle or Intent extra.
 */
public class HH_BINREPLACEMENT_LINE implements Serializable {

    public int iSequence = 0;

    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";

    public String sLINE_REC_KEY = "";
    public int iLINE_NO = 0;
    public String sSRC_REC_KEY = "";
    public String sDOC_ID = "";

    /**
     * The flags are strings rather than booleans, and each starts as N.
     */
    public String sPLU_FLG = "N";
    public String sBIN_FLG = "N";
    public String sPICK_FLG = "N";

    public String sBIN_ID_FROM = "";
    public String sBIN_ID_TO = "";
    public String sDEF_BIN_ID = "";
    public String sPLU_ID = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public BigDecimal dUOM_QTY = BigDecimal.ZERO;
    public BigDecimal dCHANGE_QTY = BigDecimal.ZERO;
    /**
     * Starting at ONE rather than ZERO means that multiplying or dividing by the ratio before it
     * is set leaves a quantity unchanged and never divides by zero.
     */
    public BigDecimal dUOM_RATIO = BigDecimal.ONE;
    public BigDecimal dSRC_STK_QTY = BigDecimal.ZERO;
    public BigDecimal dSTK_QTY = BigDecimal.ZERO;
    public BigDecimal dSTK_QTY_TEMP = BigDecimal.ZERO;
    public BigDecimal dPACK_QTY = BigDecimal.ZERO;
    public String sUOM_ID = "";
    public String sUOM_ID_NAME = "";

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

    public String sBATCH_ID1 = "";
    public String sCAT1_NAME = "";
    public String sWARRANTY_DURATION = "";
    public String sORI_IN_DATE = "";

    /**
     * Always returns true and changes no field.
     */
    public boolean fInit() {
        return true;
    }

    public void fCaculate() {
    }
}
