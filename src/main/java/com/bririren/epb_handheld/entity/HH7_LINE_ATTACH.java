/*
 * Plain record for one attachment of a document line; HH7_LINE keeps these in m_Line_Attach_List
 * and stamps iSequence with the list position when selecting one.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

public class HH7_LINE_ATTACH implements Serializable {

    public int iSequence = 0;

    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public int iLINE_NO = 0;
    public String sFILE_NAME = "";
    public String sFTP_FILE_NAME = "";
    public String sDOCTYPE_ID = "";
    public String sSTK_ID = "";
    public String sLOCAL_FILE_NAME = "";
}
