/*
 * Holds one SQC document header, its list of lines and a cursor, m_Line, that names the current
 * line. New lines come from fDetail_Addnew, which links them to the header key, and enter the list
 * through fDetail_AddToList. The navigation and find methods move the cursor and stamp the chosen
 * line's iSequence with its index. Each modify pair builds SQL update text for the current line
 * and then copies the values into it, so a line must be current first. Most methods turn
 * exceptions into a false result, but the find and modify methods rethrow.
 */
package com.bririren.epb_handheld.sqc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 <pre>
 SQC Transaction Object.
 </pre>
 */
public class SQC_MAS implements Serializable {

    /**
     * Set this before calling fDetail_Addnew, because new lines copy it as their keys.
     */
    public String sREC_KEY = "";
    public String sDOC_ID = "";
    public String sDOC_DATE = "";
    public String sUSER_ID = "";
    public String sUSER_NAME = "";

    //KEY OBJ
    public String sSUPP_ID = "";
    public String sNAME = "";
    public String sCONTAINER_NO = "";
    public String sSEAL_NO = "";
    /**
     * The current line. It is null when the list is empty or a lookup failed, and after
     * fDetail_Addnew it can be a line that is not yet in the list.
     */
    public SQC_LINE m_Line;
    public ArrayList<SQC_LINE> m_Line_List = new ArrayList<SQC_LINE>();

    public boolean fInit() {
        try {
            m_Line_List.clear();
            m_Line = null;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns 0 when at least one line exists and 1 when the list is empty.
     */
    public int fCompleteCheck1() {
        if (m_Line_List.size() > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The new line stays out of m_Line_List until fDetail_AddToList is called, and its iSequence
     * stays 0.
     */
    public boolean fDetail_Addnew() {
        try {
            m_Line = new SQC_LINE();
            m_Line.sMAIN_REC_KEY = sREC_KEY;
            m_Line.sMAS_REC_KEY = sREC_KEY;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean fDetail_AddToList() {
        try {
            // Adds whatever the cursor holds; calling this twice adds the same object twice.
            m_Line_List.add(m_Line);
            fCalulate();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean fDetail_AddToList(SQC_LINE L) {
        try {
            m_Line_List.add(L);
            // Unlike the no-argument overload, this also makes the added line current.
            m_Line = L;
            fCalulate();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean fDetail_Delete(int index) {
        try {
            // A bad index throws here before the cursor changes, so the method returns false and
            // leaves m_Line as it was.
            m_Line = m_Line_List.get(index);
            m_Line_List.remove(index);
            
            // The cursor moves to the line that slid into the removed slot, or to the new last
            // line. For example, deleting index 1 of [A,B,C] selects C at index 1, while deleting
            // index 2 selects B.
            if (index >= 0 && index < m_Line_List.size()) {
                fDetail_GetDtl(index);
            } else if (m_Line_List.size() > 0) {
                fDetail_GetDtl(m_Line_List.size() - 1);
            } else {
                m_Line = null;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean fDetail_Delete() {
        try {
            if (m_Line == null) {
                // With no current line there is nothing to delete, yet the result is still true.
                return true;
            }
            // SQC_LINE does not override equals, so this finds the same object, not an equal copy;
            // a line never added to the list gives -1 and a false result.
            int i = m_Line_List.indexOf(m_Line);
            if (i >= 0) {
                return fDetail_Delete(i);
            }
        } catch (Exception ex) {
        }

        return false;
    }

    public boolean fDetail_GetDtl(int index) {
        try {
            m_Line = m_Line_List.get(index);
            m_Line.iSequence = index;

            return true;
        } catch (Exception ex) {
            // An index outside the list clears the cursor.
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl(SQC_LINE L1) {
        try {
            int i = m_Line_List.indexOf(L1);
            if (i >= 0) {
                return fDetail_GetDtl(i);
            }
            // If L1 is not in the list, the cursor is left unchanged.
            return false;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Returns the line without moving the cursor, and a bad index throws instead of returning
     * false.
     */
    public SQC_LINE fDetail_GetDtl2(int index) {
        try {
            SQC_LINE L = m_Line_List.get(index);
            L.iSequence = index;

            return L;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean fDetail_GetDtl_First() {
        try {
            if (m_Line_List.size() > 0) {
                m_Line = m_Line_List.get(0);
                m_Line.iSequence = 0;
                return true;
            } else {
                // An empty list still gives true, with the cursor cleared.
                m_Line = null;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Previous() {
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                int i = m_Line_List.indexOf(m_Line);
                // indexOf gives -1 for a null or unlisted cursor, which jumps to the first line;
                // otherwise the cursor steps back one and stays put at index 0.
                if (i >= 0 && i <= m_Line_List.size()) {
                    if (i == 0) {
                        i = 0;
                    } else {
                        i = i - 1;
                    }
                } else {
                    i = 0;
                }
                m_Line = m_Line_List.get(i);
                m_Line.iSequence = i;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Next() {
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                int i = m_Line_List.indexOf(m_Line);
                // A cursor at index 1 of three lines moves to 2, while one at 2 stays there. A
                // cursor that is not in the list jumps to the last line.
                if (i >= 0 && i <= m_Line_List.size()) {
                    if (i == m_Line_List.size() - 1) {
                        i = m_Line_List.size() - 1;
                    } else {
                        i = i + 1;
                    }
                } else {
                    i = m_Line_List.size() - 1;
                }
                m_Line = m_Line_List.get(i);
                m_Line.iSequence = i;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Last() {
        try {
            if (m_Line_List.size() > 0) {
                int i = m_Line_List.size() - 1;
                m_Line = m_Line_List.get(i);
                m_Line.iSequence = i;
                return true;
            } else {
                m_Line = null;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * The first line whose stock id or PLU id equals sId becomes current; a null sId matches
     * nothing.
     */
    public boolean findPLU(String sId) throws Exception {

        try {
            if (sId == null) {
                return false;
            }

            SQC_LINE L;
            int j = m_Line_List.size();

            for (int i = 0; i < j; i++) {
                L = m_Line_List.get(i);

                if (L.sSTK_ID.equals(sId) || L.sPLU_ID.equals(sId)) {
                    fDetail_GetDtl(i);
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean findSTK(String sStkId, String sAttr1, String sAttr2, String sAttr3, String sAttr4, String sAttr5) throws Exception {

        try {
            if (sStkId == null) {
                return false;
            }

            SQC_LINE L;
            int j = m_Line_List.size();

            for (int i = 0; i < j; i++) {
                L = m_Line_List.get(i);

                if (L.sSTK_ID.equals(sStkId)) {
                    // All five attribute names must be equal as well, so a null argument never
                    // matches.
                    if (L.sSTKATTR1.equals(sAttr1)
                            && L.sSTKATTR2.equals(sAttr2) 
                            && L.sSTKATTR3.equals(sAttr3) 
                            && L.sSTKATTR4.equals(sAttr4) 
                            && L.sSTKATTR5.equals(sAttr5)) {
                        fDetail_GetDtl(i);
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    //Check with current object
    public boolean mappingSTK(String sStkId, String sAttr1, String sAttr2, String sAttr3, String sAttr4, String sAttr5 ) throws Exception {

        try {
            if (sStkId == null) {
                return false;
            }

            // Only the current line is compared, without searching or moving the cursor; an empty
            // list gives false even when m_Line is set.
            if(m_Line_List.size()>0 && m_Line!=null){
                if (m_Line.sSTK_ID.equals(sStkId)) {
                    if (m_Line.sSTKATTR1.equals(sAttr1)
                        &&  m_Line.sSTKATTR2.equals(sAttr2)
                        &&  m_Line.sSTKATTR3.equals(sAttr3)
                        &&  m_Line.sSTKATTR4.equals(sAttr4)
                        &&  m_Line.sSTKATTR5.equals(sAttr5)){
                        return true;
                    }
                }
            }
            return false;

        } catch (Exception ex) {
            throw ex;
        }
    }

    public String startModify_QTY(BigDecimal dGOOD_QTY, BigDecimal dDEFECT_QTY
        , BigDecimal dDEMAGE_QTY, BigDecimal dSHORTAGE_QTY, BigDecimal dEXCESS_QTY
        , BigDecimal dINVESTIGATION_QTY, BigDecimal dOTHER_QTY) throws Exception {

        try {
            // Only returns the statement text and does not change the line. Each BigDecimal is
            // written with its toString, REC_KEY is appended without quotes, and a null m_Line
            // throws.
            return "update SQCLINE set GOOD_QTY = " + dGOOD_QTY + ",DEFECT_QTY = " + dDEFECT_QTY
                    + ",DEMAGE_QTY = " + dDEMAGE_QTY + ",SHORTAGE_QTY = " + dSHORTAGE_QTY
                    + ",EXCESS_QTY = " + dEXCESS_QTY + ",INVESTIGATION_QTY = " + dINVESTIGATION_QTY
                    + ",OTHER_QTY = " + dOTHER_QTY
                    + " where REC_KEY = " +
                              m_Line.sREC_KEY;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean completeModify_QTY(BigDecimal dGOOD_QTY, BigDecimal dDEFECT_QTY
        , BigDecimal dDAMAGE_QTY, BigDecimal dSHORTAGE_QTY, BigDecimal dEXCESS_QTY
        , BigDecimal dINVESTIGATION_QTY, BigDecimal dOTHER_QTY) throws Exception {

        try {
            // Copies the values into the current line as given, nulls included, after the update
            // built by startModify_QTY.
            m_Line.dGOOD_QTY        = dGOOD_QTY;
            m_Line.dDEFECT_QTY      = dDEFECT_QTY;
            m_Line.dDAMAGE_QTY      = dDAMAGE_QTY;
            m_Line.dSHORTAGE_QTY    = dSHORTAGE_QTY;
            m_Line.dEXCESS_QTY      = dEXCESS_QTY;
            m_Line.dINVESTIGATION_QTY = dINVESTIGATION_QTY;
            m_Line.dOTHER_QTY       = dOTHER_QTY;
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String startModifyREMARK(String sREMARK) throws Exception {

        try {
            if (sREMARK == null) {
                sREMARK = "";
            }

            // Quotes are doubled for the SQL literal, so it's becomes 'it''s'.
            return "update SQCLINE set REMARK = '" + sREMARK.replaceAll("'", "''") + "' where REC_KEY = " +
                    m_Line.sREC_KEY;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean completeModifyREMARK(String sREMARK) throws Exception {
        try {
            // Stores the remark as given, so a null stays null here, while startModifyREMARK turns
            // it into an empty string.
            m_Line.sREMARK = sREMARK;

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean checkPutAwayFlg(){
        // Returns false as soon as one line has the flag "N"; an empty list gives true.
        for(int i=0;i<m_Line_List.size();i++){
            if("N".equals(m_Line_List.get(i).sPUTAWAY_FLG))
                return false;
        }
        return true;
    }
    
    /**
     * Called after every add to the list; it currently does no work.
     */
    public boolean fCalulate() {
        return true;
    }

}
