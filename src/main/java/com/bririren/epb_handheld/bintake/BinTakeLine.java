/*
 * Serializable holder for one line's bin, item, unit, five stock attributes, two batch ids and
 * four quantities. Every field is a public string that starts empty, never null, and the
 * quantities are kept as text.
 */
package com.bririren.epb_handheld.bintake;

import java.io.Serializable;

public class BinTakeLine implements Serializable {

    public String sBIN_ID = "";
    public String sPLU_ID = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public String sUOM_ID = "";
    public String sUOM_ID_NAME = "";

    public String sSTKATTR1 = "";
    public String sSTKATTR2 = "";
    public String sSTKATTR3 = "";
    public String sSTKATTR4 = "";
    public String sSTKATTR5 = "";

    public String sBATCH_ID1 = "";
    public String sBATCH_ID2 = "";

    public String sACT_BIN_QTY = "";

    public String sBIN_QTY = "";
    public String sPICK_QTY = "";
    public String sDIFF_QTY = "";

}
