/*
 * Holds one shelf line as strings, filled from JSON by HH_SJ_SHELF_MAS.getBill; iSequence is
 * rewritten with the line's list index whenever navigation selects it.
 */
package com.bririren.epb_handheld.sjshelf;

import java.io.Serializable;

public class HH_SJ_SHELF_LINE implements Serializable {
    public int iSequence = 0;
    public String sMAS_REC_KEY="";
    public String sSTK_ID="";
    public String sNAME="";
    public String sUOM_ID="";
    public String sPOSITION="";
    public String sPRODUCTION_DATE="";
    public String sWARRANTY_DURATION="";
    public String sDAYS_TO_EXPIRE="";
    public String sDAYS_NO_ACTION="";
    public String sINSPECTION_DATE="";
}
