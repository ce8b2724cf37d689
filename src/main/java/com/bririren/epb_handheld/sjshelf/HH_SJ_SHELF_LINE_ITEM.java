/*
 * Holds one item under a shelf line: HH_SJ_SHELF_MAS.getBillItem copies stock id, name and unit
 * from the parent line and reads the remaining fields from JSON.
 */
package com.bririren.epb_handheld.sjshelf;

import java.io.Serializable;

public class HH_SJ_SHELF_LINE_ITEM implements Serializable {
    public int iSequence = 0;
    public boolean bCHECK = false;
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public String sUOM_ID = "";
    public String sPRODUCTION_DATE = "";
    public String sEXPIRE_DATE = "";
    public String sDAYS_TO_EXPIRE = "";
    public String sDAYS_NO_ACTION = "";
    public String sSRC_QTY = "";

}
