/*
 * One item packed in a carton, with its stock ID, attributes, unit and quantity;
 * HH7_CARTON_MAS.fCartonLine_AddToList fills its parent keys.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH7_CARTON_LINE implements Serializable {

    public int iSequence = 0;
    /**
     * Both parent keys stay "" until the line is added to a carton.
     */
    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sPICKLINE_REC_KEY = "";
    public String sHH7LINE_REC_KEY = "";
    public String sREC_KEY = "";
    public String sPLU_ID = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public String sMODEL = "";
    public BigDecimal dSTK_QTY = BigDecimal.ZERO;
    public String sUOM_ID = "";
    public String sUOM_ID_NAME = "";
    public String sSTKATTR1 = "";
    public String sSTKATTR2 = "";
    public String sSTKATTR3 = "";
    public String sSTKATTR4 = "";
    public String sSTKATTR5 = "";

}
