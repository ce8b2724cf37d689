/*
 * A carton header that collects its lines in m_Carton_Line_List and keeps the most recently added
 * one in m_Carton_Line; fInit resets both.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class HH7_CARTON_MAS implements Serializable {

    public int iSequence = 0;
    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public String sPICKMAS_REC_KEY = "";
    public String sSRC_DOC_ID = "";
    public String sSRC_REC_KEY = "";
    public String sSRC_CODE = "";
    public String sSRC_LOC_ID = "";
    public String sCARTON_CODE = "";
    public String sCARTON_REC_KEY = "";
    public String sPALLET_CODE = "";

    public HH7_CARTON_LINE m_Carton_Line;
    /**
     * Raw list; it holds the HH7_CARTON_LINE objects added by fCartonLine_AddToList.
     */
    public ArrayList m_Carton_Line_List = new ArrayList();

    public boolean fInit()
    {
        try{
            m_Carton_Line_List.clear();
            m_Carton_Line = null;
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Stamps the line with this carton's sREC_KEY, so set sREC_KEY before adding. A null line
     * throws inside the try, nothing is added, and the method returns false.
     */
    public boolean fCartonLine_AddToList(HH7_CARTON_LINE ln)
    {
        try{
            ln.sMAIN_REC_KEY = sREC_KEY;
            ln.sMAS_REC_KEY = sREC_KEY;
            m_Carton_Line_List.add(ln);
            m_Carton_Line = ln;
            return true;
        }catch(Exception e){
            return false;
        }
    }

}
