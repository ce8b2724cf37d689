/*
 * Holds one pallet document header and its detail lines, with a cursor, m_Line, pointing at the
 * currently selected line. getBill builds the header and lines from a JSON object and leaves the
 * cursor on the first line. The fDetail_ methods move the cursor and stamp the chosen line's
 * iSequence with its list index; most of them report failure by returning false instead of
 * throwing. Edits run in two steps: a start method builds an SQL statement for the caller to run,
 * and the matching complete method applies the same change in memory, so the caller can run the
 * statement first and only then change the list.
 */
package com.bririren.epb_handheld.palletpack;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PALLETMAS implements Serializable {

    public String sREC_KEY = "";
    public String sORG_ID = "";
    public String sLOC_ID = "";
    public String sUSER_ID = "";
    public String sUSER_NAME = "";
    public String sDOC_ID = "";
    public String sDOC_DATE = "";
    public String sMARKING = "";
    public String sREF1 = "";
    public String sREF2 = "";
    public String sPALLET_NO = "";
    public String sMLD_DOC_ID = "";

    /**
     * The current line; it is null when the list is empty or after a failed lookup, and
     * startModifyUOM_QTY, completeModifyUOM_QTY and startDelete all work on it.
     */
    public PALLETLINE m_Line;
    public ArrayList<PALLETLINE> m_Line_List;

    public PALLETMAS() {
        m_Line_List = new ArrayList<PALLETLINE>();
    }

    /**
     * Empties the line list and clears the cursor but leaves every header field as it is;
     * completeClear relies on this.
     */
    public boolean fInit() {
        boolean fInit = false;
        try {
            m_Line_List.clear();
            m_Line = null;
            fInit = true;
        } catch (Exception e) {
            fInit = false;
        }
        return fInit;
    }

    /**
     * Returns 1 when there are no lines and 0 otherwise, so a non-zero code marks a failed check.
     */
    public int fCompleteCheck1() {
        int i = 0;
        if (m_Line_List.size() <= 0) {
            i = 1;
            return i;
        }

        return i;
    }

    /**
     * Creates a fresh cursor line keyed to this header but does not put it in the list;
     * fDetail_AddToList() must follow for the line to be kept.
     */
    public boolean fDetail_Addnew() {
        boolean fDtl_addnew = false;
        try {
            m_Line = new PALLETLINE();
            m_Line.sMAIN_REC_KEY = sREC_KEY;
            m_Line.sMAS_REC_KEY = sREC_KEY;
            fDtl_addnew = true;
        } catch (Exception e) {
            fDtl_addnew = false;
        }
        return fDtl_addnew;
    }

    /**
     * Appends the current cursor line as prepared by fDetail_Addnew; calling it twice adds the
     * same object twice.
     */
    public boolean fDetail_AddToList() {
        boolean fDtl_AddToList = false;

        try {

            m_Line_List.add(m_Line);

            fDtl_AddToList = true;
        } catch (Exception e) {
            fDtl_AddToList = false;
        }
        return fDtl_AddToList;
    }

    /**
     * Appends the given line and makes it the cursor; its iSequence is left unchanged here.
     */
    public boolean fDetail_AddToList(PALLETLINE Line) {
        boolean fDtl_AddToList = false;
        try {

            m_Line_List.add(Line);
            m_Line = Line;

            fDtl_AddToList = true;
        } catch (Exception e) {
            fDtl_AddToList = false;
        }
        return fDtl_AddToList;
    }

    /**
     * Removes the line at iSeq, then picks a new cursor: the line that slid into the same index,
     * else the new last line, else null. Example: deleting index 2 of 3 lines leaves 2, so index 2
     * is out of range and the cursor moves to index 1. An out-of-range iSeq makes get throw before
     * anything is removed, and false is returned.
     */
    public boolean fDetail_Delete(int iSeq) {
        boolean fDtl_Delete = false;

        try {
            m_Line = m_Line_List.get(iSeq);
            m_Line_List.remove(iSeq);

            if (iSeq >= 0 && iSeq < m_Line_List.size()) {
                fDetail_GetDtl(iSeq);
            } else if (m_Line_List.size() > 0) {
                fDetail_GetDtl(m_Line_List.size() - 1);
            } else {
                m_Line = null;
            }
            fDtl_Delete = true;
        } catch (Exception e) {
            fDtl_Delete = false;
        }
        return fDtl_Delete;
    }

    /**
     * Deletes the cursor line by looking up its index. PALLETLINE does not override equals, so
     * indexOf matches only the same object. A null cursor counts as success; a cursor not in the
     * list returns false and removes nothing.
     */
    public boolean fDetail_Delete() {
        boolean fDtl_Delete = false;
        try {
            if (m_Line == null) {
                fDtl_Delete = true;
                return fDtl_Delete;
            }

            int i = m_Line_List.indexOf(m_Line);

            if (i >= 0) {
                fDtl_Delete = fDetail_Delete(i);
            }
        } catch (Exception e) {
            fDtl_Delete = false;
        }
        return fDtl_Delete;
    }

    /**
     * Moves the cursor to index iSeq and records that index in the line; a bad index leaves the
     * cursor null and returns false.
     */
    public boolean fDetail_GetDtl(int iSeq) {
        boolean fDtl_GetDetail = false;
        try {
            m_Line = m_Line_List.get(iSeq);
            m_Line.iSequence = iSeq;
            fDtl_GetDetail = true;
        } catch (Exception e) {
            m_Line = null;
            fDtl_GetDetail = false;
        }
        return fDtl_GetDetail;
    }

    /**
     * Moves the cursor to the given object's index; a line not in the list returns false and
     * leaves the cursor unchanged.
     */
    public boolean fDetail_GetDtl(PALLETLINE Line) {
        boolean fDtl_GetDetail = false;
        try {
            int iSeq = m_Line_List.indexOf(Line);
            if (iSeq >= 0) {
                fDtl_GetDetail = fDetail_GetDtl(iSeq);
            }
        } catch (Exception e) {
            m_Line = null;
            fDtl_GetDetail = false;
        }
        return fDtl_GetDetail;
    }

    /**
     * Returns the line at iSeq without moving the cursor, still stamping its iSequence; unlike
     * fDetail_GetDtl it lets IndexOutOfBoundsException reach the caller.
     */
    public PALLETLINE fDetail_GetDtl2(int iSeq) {
        PALLETLINE newMasLine = null;
        try {
            newMasLine = m_Line_List.get(iSeq);
            newMasLine.iSequence = iSeq;
        } catch (Exception e) {
            throw e;
        }
        return newMasLine;
    }

    /**
     * An empty list counts as success and leaves the cursor null.
     */
    public boolean fDetail_GetDtl_First() {
        boolean fGetDtl_First = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                fGetDtl_First = true;
                return fGetDtl_First;
            }

            m_Line = m_Line_List.get(0);
            m_Line.iSequence = 0;

            fGetDtl_First = true;
        } catch (Exception e) {
            m_Line = null;
            fGetDtl_First = false;
        }
        return fGetDtl_First;
    }

    /**
     * Steps the cursor back one line and stays at index 0 on the first line; a null cursor or one
     * not in the list falls back to index 0. Example: a cursor at index 3 moves to 2.
     */
    public boolean fDetail_GetDtl_Previous() {
        boolean fGetDtl_Previous = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                fGetDtl_Previous = true;
                return fGetDtl_Previous;
            }

            int i = m_Line_List.indexOf(m_Line);
            int iSeq = 0;

            if (i >= 0 && i <= m_Line_List.size()) {
                if (i == 0) {
                    iSeq = 0;
                } else {
                    iSeq = i - 1;
                }
            } else {
                iSeq = 0;
            }

            m_Line = m_Line_List.get(iSeq);
            m_Line.iSequence = iSeq;

            fGetDtl_Previous = true;
        } catch (Exception e) {
            m_Line = null;
            fGetDtl_Previous = false;
        }
        return fGetDtl_Previous;
    }

    /**
     * Steps the cursor forward and stays on the last line at the end; a cursor not in the list
     * jumps to the last line. Example: with 4 lines and the cursor at 3, it stays at 3.
     */
    public boolean fDetail_GetDtl_Next() {
        boolean fGetDtl_Next = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                fGetDtl_Next = true;
                return fGetDtl_Next;
            }

            int i = m_Line_List.indexOf(m_Line);
            int iSeq = 0;

            if (i >= 0 && i <= m_Line_List.size()) {
                if (i == (m_Line_List.size() - 1)) {
                    iSeq = m_Line_List.size() - 1;
                } else {
                    iSeq = i + 1;
                }
            } else {
                iSeq = m_Line_List.size() - 1;
            }

            m_Line = m_Line_List.get(iSeq);
            m_Line.iSequence = iSeq;

            fGetDtl_Next = true;
        } catch (Exception e) {
            m_Line = null;
            fGetDtl_Next = false;
        }
        return fGetDtl_Next;
    }

    /**
     * Moves the cursor to the last line, or leaves it null with success when the list is empty.
     */
    public boolean fDetail_GetDtl_Last() {
        boolean fGetDtl_Last = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                fGetDtl_Last = true;
                return fGetDtl_Last;
            }

            int iSeq = m_Line_List.size() - 1;

            m_Line = m_Line_List.get(iSeq);
            m_Line.iSequence = iSeq;

            fGetDtl_Last = true;
        } catch (Exception e) {
            m_Line = null;
            fGetDtl_Last = false;
        }
        return fGetDtl_Last;
    }

    /**
     * REF1 goes into sPALLET_NO and REF2 into sMLD_DOC_ID, not into sREF1 and sREF2. Each line
     * takes the header REC_KEY as both parent keys. A missing lineList makes getJSONArray throw,
     * and a non-numeric quantity makes the BigDecimal constructor throw NumberFormatException;
     * either reaches the caller.
     */
    public static PALLETMAS getBill(JSONObject json) throws Exception {
        PALLETMAS newPALLETMAS = null;
        try {
            newPALLETMAS = new PALLETMAS();
            newPALLETMAS.sREC_KEY = json.optString("REC_KEY","");
            newPALLETMAS.sDOC_ID = json.optString("DOC_ID","");
            newPALLETMAS.sDOC_DATE = json.optString("DOC_DATE","");
            newPALLETMAS.sPALLET_NO = json.optString("REF1","");
            newPALLETMAS.sMLD_DOC_ID = json.optString("REF2","");
            newPALLETMAS.sMARKING = json.optString("MARKING","");
            JSONArray jsonArray = json.getJSONArray("lineList");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject j = jsonArray.getJSONObject(i);
                PALLETLINE line = new PALLETLINE();
                line.sMAIN_REC_KEY = newPALLETMAS.sREC_KEY;
                line.sMAS_REC_KEY = newPALLETMAS.sREC_KEY;
                line.sREC_KEY = j.optString("REC_KEY","");
                line.sSTK_ID = j.optString("STK_ID","");
                line.sNAME = j.optString("NAME","");
                // optString turns a JSON number or a numeric string alike into text for
                // BigDecimal; a missing quantity becomes 0.
                line.dSTK_QTY = new BigDecimal(j.optString("STK_QTY","0"));
                line.sUOM_ID = j.optString("UOM_ID","");
                line.dUOM_RATIO = new BigDecimal(j.optString("UOM_RATIO","1"));
                line.sUOM = j.optString("UOM","");
                line.dUOM_QTY = new BigDecimal(j.optString("UOM_QTY","0"));
                line.sML_BARCODE = j.optString("ML_BARCODE","");
                newPALLETMAS.m_Line_List.add(line);
            }
            // Leaves the cursor on the first line, or null when there are no lines.
            newPALLETMAS.fDetail_GetDtl_First();
        } catch (Exception e) {
            throw e;
        }
        return newPALLETMAS;
    }

    /**
     * Unlike getBill, this reads MAIN_REC_KEY and MAS_REC_KEY from the object instead of copying a
     * header key, and adds the line to no list.
     */
    public static PALLETLINE getBillLine(JSONObject json) throws Exception {
        PALLETLINE newPALLETLINE = null;
        try {
            newPALLETLINE = new PALLETLINE();
            newPALLETLINE.sMAIN_REC_KEY = json.optString("MAIN_REC_KEY","");
            newPALLETLINE.sMAS_REC_KEY = json.optString("MAS_REC_KEY","");
            newPALLETLINE.sREC_KEY = json.optString("REC_KEY","");
            newPALLETLINE.sSTK_ID = json.optString("STK_ID","");
            newPALLETLINE.sNAME = json.optString("NAME","");
            newPALLETLINE.dSTK_QTY = new BigDecimal(json.optString("STK_QTY","0"));
            newPALLETLINE.sUOM_ID = json.optString("UOM_ID","");
            // A missing UOM_RATIO becomes 1 here, as in getBill.
            newPALLETLINE.dUOM_RATIO = new BigDecimal(json.optString("UOM_RATIO","1"));
            newPALLETLINE.sUOM = json.optString("UOM","");
            newPALLETLINE.dUOM_QTY = new BigDecimal(json.optString("UOM_QTY","0"));
            newPALLETLINE.sML_BARCODE = json.optString("ML_BARCODE","");
        } catch (Exception e) {
            throw e;
        }
        return newPALLETLINE;
    }

    /**
     * Checks every line for an exact barcode match and moves the cursor to it; the loop does not
     * stop at a hit, so the cursor ends on the last match. A null barcode returns false and leaves
     * the cursor unchanged.
     */
    public boolean findML_BARCODE(String ML_BARCODE) throws Exception {
        boolean found = false;
        if(ML_BARCODE == null) return  found;
        try {
            int size = m_Line_List.size();
            for(int i = 0;i<size;i++){
                if(m_Line_List.get(i).sML_BARCODE.equals(ML_BARCODE)){
                    fDetail_GetDtl(i);
                    found = true;
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return found;
    }

    /**
     * Stages a new unit quantity on the cursor line and derives the stock quantity as unit
     * quantity times UOM ratio, e.g. 3 units at ratio 12 gives 36. Only the _TEMP fields change
     * here. The UPDATE keys on the line's REC_KEY through toSqlNumber, so a non-numeric key throws
     * NumberFormatException.
     */
    public String startModifyUOM_QTY(BigDecimal qty) throws Exception {
        String cmd = "";
        try {
            if (qty == null) throw new Exception("qty is null");
            m_Line.dUOM_QTY_TEMP = qty;
            m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO);
            cmd = "update PALLETLINE set STK_QTY = "+m_Line.dSTK_QTY_TEMP.toPlainString()+",UOM_QTY = "+m_Line.dUOM_QTY_TEMP.toPlainString()+" where REC_KEY = "+toSqlNumber(m_Line.sREC_KEY);
        } catch (Exception e) {
            throw  e;
        }
        return cmd;
    }

    /**
     * Copies the staged quantities into the real ones; without a prior startModifyUOM_QTY it
     * copies whatever the _TEMP fields hold, which start at 1.
     */
    public boolean completeModifyUOM_QTY()throws Exception{
        boolean result = false;
        try{
            m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
            m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
            result = true;
        } catch (Exception e) {
            throw  e;
        }
        return result;
    }


    /**
     * Builds the DELETE for the cursor line only; the list changes only when completeDelete runs.
     */
    public String startDelete()throws Exception{
        String cmd = "";
        try {
            if (m_Line == null) throw new Exception("line is null");
            cmd = "delete from PALLETLINE where REC_KEY = "+toSqlNumber(m_Line.sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
        return cmd;
    }

    /**
     * fDetail_Delete's result is ignored, so this returns true even when the cursor line was not
     * found.
     */
    public boolean completeDelete()throws Exception{
        boolean result = false;
        try {
            fDetail_Delete();
            result = true;
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * Refuses to build a statement when there are no lines, then targets every line row whose
     * parent key is this header's REC_KEY.
     */
    public String startClear() throws Exception{
        String cmd = "";
        try {
            if(m_Line_List.size() <= 0)throw new Exception("No line");
            cmd = "delete from PALLETLINE where MAS_REC_KEY = "+toSqlNumber(sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
        return cmd;
    }

    /**
     * A key reaches SQL only after it parses as a BigDecimal, so only numeric text goes into a
     * statement; surrounding spaces are trimmed, and null or any other text throws
     * NumberFormatException.
     */
    private static String toSqlNumber(String value) {
        if (value == null) throw new NumberFormatException("value is null");
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Empties the in-memory list to match startClear's statement; header fields stay set.
     */
    public boolean completeClear() throws Exception{
        boolean result = false;
        try {
            fInit();
            result = true;
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    public String getsREC_KEY() {
        return sREC_KEY;
    }

    public void setsREC_KEY(String sREC_KEY) {
        this.sREC_KEY = sREC_KEY;
    }

    public String getsORG_ID() {
        return sORG_ID;
    }

    public void setsORG_ID(String sORG_ID) {
        this.sORG_ID = sORG_ID;
    }

    public String getsLOC_ID() {
        return sLOC_ID;
    }

    public void setsLOC_ID(String sLOC_ID) {
        this.sLOC_ID = sLOC_ID;
    }

    public String getsUSER_ID() {
        return sUSER_ID;
    }

    public void setsUSER_ID(String sUSER_ID) {
        this.sUSER_ID = sUSER_ID;
    }

    public String getsUSER_NAME() {
        return sUSER_NAME;
    }

    public void setsUSER_NAME(String sUSER_NAME) {
        this.sUSER_NAME = sUSER_NAME;
    }

    public String getsDOC_ID() {
        return sDOC_ID;
    }

    public void setsDOC_ID(String sDOC_ID) {
        this.sDOC_ID = sDOC_ID;
    }

    public String getsDOC_DATE() {
        return sDOC_DATE;
    }

    public void setsDOC_DATE(String sDOC_DATE) {
        this.sDOC_DATE = sDOC_DATE;
    }

    public String getsREF1() {
        return sREF1;
    }

    public void setsREF1(String sREF1) {
        this.sREF1 = sREF1;
    }

    public String getsREF2() {
        return sREF2;
    }

    public void setsREF2(String sREF2) {
        this.sREF2 = sREF2;
    }

    public PALLETLINE getM_Line() {
        return m_Line;
    }

    public void setM_Line(PALLETLINE m_BillSO_Line) {
        this.m_Line = m_BillSO_Line;
    }

    /**
     * Returns the live list, not a copy, as a raw ArrayList; changes made through it change this
     * document's lines.
     */
    public ArrayList getM_Line_List() {
        return m_Line_List;
    }

    /**
     * Replaces the list reference without resetting the cursor, which may still point at a line
     * outside the new list.
     */
    public void setM_Line_List(ArrayList m_BillSO_Line_List) {
        this.m_Line_List = m_BillSO_Line_List;
    }
}
