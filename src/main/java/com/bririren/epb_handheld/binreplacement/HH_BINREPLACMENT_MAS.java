/*
 * Holds the lines of a bin-replacement document in memory and tracks one of them, m_Line, as the
 * current line. Lines arrive all at once from a JSON bill through getBill, or one at a time
 * through fDetail_AddToList. The navigation and find methods move the shared m_Line cursor and
 * write each visited line's list index into its iSequence field. Edits run in two steps: a start
 * method checks its input and returns an SQL statement for the caller to run, and the matching
 * complete method then applies the change in memory.
 */
package com.bririren.epb_handheld.binreplacement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java serialization of this object also writes the list and its lines, so HH_BINREPLACEMENT_LINE
 * has to be serializable as well.
 */
public class HH_BINREPLACMENT_MAS implements Serializable {

    /**
     * Ordered document lines; a line's position here is the value stored in its iSequence by the
     * lookup methods.
     */
    public ArrayList<HH_BINREPLACEMENT_LINE> m_Line_List;
    /**
     * Current line, or null when the list is empty or an index lookup fails; after fDetail_Addnew
     * it holds a line that is not yet in the list.
     */
    public HH_BINREPLACEMENT_LINE m_Line;

    /**
     * Keeps the same list object and only empties it, so callers holding m_Line_List see the
     * change; returns false only if clearing throws.
     */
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
     * The list is created here so every other method can call size, add or get on it without a
     * null check; m_Line starts null.
     */
    public HH_BINREPLACMENT_MAS() {
        m_Line_List = new ArrayList<>();
    }

    /**
     * Makes a fresh line current without adding it, so indexOf-based methods such as
     * fDetail_GetDtl_Next treat it as not in the list until fDetail_AddToList() is called.
     */
    public boolean fDetail_Addnew() {
        try {
            m_Line = new HH_BINREPLACEMENT_LINE();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends whatever m_Line holds, so fill the line from fDetail_Addnew before calling this;
     * iSequence is not set here.
     */
    public boolean fDetail_AddToList() {
        try {
            m_Line_List.add(m_Line);
            fCalulate();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends dtl and makes it the current line.
     */
    public boolean fDetail_AddToList(HH_BINREPLACEMENT_LINE dtl) {
        try {
            m_Line_List.add(dtl);
            this.m_Line = dtl;
            fCalulate();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * An out-of-range index throws at the get, which returns false with m_Line left unchanged.
     */
    public boolean fDetail_Delete(int iSequence) {
        try {
            m_Line = m_Line_List.get(iSequence);
            m_Line_List.remove(iSequence);
            // After the removal the cursor moves to the line that slid into the same index, or to
            // the new last line. Example: with 3 lines, deleting index 2 leaves size 2, so 2 is
            // not below 2 and index 1 becomes current.
            if (iSequence >= 0 && iSequence < m_Line_List.size()) {
                fDetail_GetDtl(iSequence);
            } else {
                if (m_Line_List.size() > 0) {
                    fDetail_GetDtl(m_Line_List.size() - 1);
                } else {
                    m_Line = null;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes the current line, found with indexOf, which compares with equals. Returns true when
     * there is no current line and false when the current line is not in the list.
     */
    public boolean fDetail_Delete() {
        try {
            if (m_Line != null) {
                int iSequence = m_Line_List.indexOf(m_Line);
                if (iSequence >= 0) {
                    return fDetail_Delete(iSequence);
                }
            } else {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Moves the cursor and stamps the line's iSequence; a bad index sets m_Line to null and
     * returns false.
     */
    public boolean fDetail_GetDtl(int iSequence) {
        try {
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            return true;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Returns false and leaves the cursor unchanged when dtl is not in the list.
     */
    public boolean fDetail_GetDtl(HH_BINREPLACEMENT_LINE dtl) {
        try {
            int iSequence = m_Line_List.indexOf(dtl);
            if (iSequence >= 0) {
                return fDetail_GetDtl(iSequence);
            } else {
                return false;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Returns the line without moving the cursor, though it still stamps iSequence; a bad index
     * throws IndexOutOfBoundsException to the caller.
     */
    public HH_BINREPLACEMENT_LINE fDetail_GetDtl2(int iSequence) {
        try {
            HH_BINREPLACEMENT_LINE dtl = m_Line_List.get(iSequence);
            dtl.iSequence = iSequence;
            return dtl;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean fDetail_GetDtl_First() {
        try {
            if (m_Line_List.size() > 0) {
                m_Line = m_Line_List.get(0);
                m_Line.iSequence = 0;
            } else {
                m_Line = null;
            }
            return true;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Stops at the first line. A cursor that is not in the list (indexOf gives -1, including null)
     * goes to index 0. Example: index 2 becomes 1, and index 0 stays 0.
     */
    public boolean fDetail_GetDtl_Previous() {
        try {
            if (m_Line_List.size() > 0) {
                int iSequence = m_Line_List.indexOf(m_Line);
                if (iSequence < 0 || iSequence > m_Line_List.size() || iSequence == 0) {
                    iSequence = 0;
                } else {
                    iSequence = iSequence - 1;
                }
                m_Line = m_Line_List.get(iSequence);
                m_Line.iSequence = iSequence;
            } else {
                m_Line = null;
            }
            return true;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Stops at the last line. A cursor that is not in the list jumps to the last index. Example:
     * with 4 lines, index 1 becomes 2, and index 3 stays 3.
     */
    public boolean fDetail_GetDtl_Next() {
        try {
            if (m_Line_List.size() > 0) {
                int iSequence = m_Line_List.indexOf(m_Line);
                if (iSequence < 0 || iSequence > m_Line_List.size() || iSequence == m_Line_List.size() - 1) {
                    iSequence = m_Line_List.size() - 1;
                } else {
                    iSequence = iSequence + 1;
                }
                m_Line = m_Line_List.get(iSequence);
                m_Line.iSequence = iSequence;
            } else {
                m_Line = null;
            }
            return true;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Last() {
        try {
            if (m_Line_List.size() > 0) {
                int iSequence = m_Line_List.size() - 1;
                m_Line = m_Line_List.get(iSequence);
                m_Line.iSequence = iSequence;
            } else {
                m_Line = null;
            }
            return true;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * A missing "item" array makes getJSONArray throw, and any bad number in an entry aborts the
     * whole bill. Afterwards the cursor rests on the first line, or is null for an empty array.
     */
    public static HH_BINREPLACMENT_MAS getBill(JSONObject bill) throws Exception {
        try {

            HH_BINREPLACMENT_MAS item = new HH_BINREPLACMENT_MAS();

            JSONArray jsonArray = bill.getJSONArray("item");
            int arrSize = jsonArray.length();
            for (int i = 0; i < arrSize; i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HH_BINREPLACEMENT_LINE line = new HH_BINREPLACEMENT_LINE();
                line.sREC_KEY = jsonObject.optString("REC_KEY", "");
                line.sLINE_REC_KEY = jsonObject.optString("LINE_REC_KEY", "");
                line.sDOC_ID = jsonObject.optString("DOC_ID", "");
                // The source bin comes from WHBIN_ID, and the target bin is preset to the default
                // bin. sBIN_FLG is set to "Y" only when that default is non-empty; otherwise the
                // line keeps its own initial value.
                line.sBIN_ID_FROM = jsonObject.optString("WHBIN_ID", "");
                line.sDEF_BIN_ID = jsonObject.optString("DEF_BIN_ID", "");
                line.sBIN_ID_TO = line.sDEF_BIN_ID;
                if (!"".equals(line.sBIN_ID_TO)) {
                    line.sBIN_FLG = "Y";
                }

                line.sPLU_ID = jsonObject.optString("PLU_ID", "");
                line.sSTK_ID = jsonObject.optString("STK_ID", "");
                line.sNAME = jsonObject.optString("NAME", "");

                // Source quantity is parsed exactly as a BigDecimal, so non-numeric text throws
                // NumberFormatException. The counted quantity starts at zero.
                line.dSRC_STK_QTY = new BigDecimal(jsonObject.optString("STK_QTY", "0"));
                line.dSTK_QTY = BigDecimal.ZERO;

                // Any pack quantity below 1, including the "0" default, becomes 1, so the UOM
                // ratio is at least 1. Example: "0.5" gives 1.
                line.dPACK_QTY = new BigDecimal(jsonObject.optString("PACK_QTY", "0"));
                if(line.dPACK_QTY.compareTo(BigDecimal.ONE)<0){
                    line.dPACK_QTY=BigDecimal.ONE;
                }
                line.dUOM_RATIO = line.dPACK_QTY;
                line.dUOM_QTY = BigDecimal.ZERO;

                line.sUOM_ID = jsonObject.optString("UOM_ID", "");
                line.sUOM_ID_NAME = jsonObject.optString("UOM_ID_NAME", "");
                // An empty UOM name falls back to the UOM id.
                if ("".equals(line.sUOM_ID_NAME)) {
                    line.sUOM_ID_NAME = line.sUOM_ID;
                }

                line.sSTKATTR1_ID = jsonObject.optString("STKATTR1_ID", "");
                line.sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                // A "*" attribute is stored as empty, and findSTK and mappingSTK compare
                // attributes with exact equals.
                if ("*".equals(line.sSTKATTR1)) {
                    line.sSTKATTR1 = "";
                }

                line.sSTKATTR2_ID = jsonObject.optString("STKATTR2_ID", "");
                line.sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                if ("*".equals(line.sSTKATTR2)) {
                    line.sSTKATTR2 = "";
                }

                line.sSTKATTR3_ID = jsonObject.optString("STKATTR3_ID", "");
                line.sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                if ("*".equals(line.sSTKATTR3)) {
                    line.sSTKATTR3 = "";
                }

                line.sSTKATTR4_ID = jsonObject.optString("STKATTR4_ID", "");
                line.sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                if ("*".equals(line.sSTKATTR4)) {
                    line.sSTKATTR4 = "";
                }

                line.sSTKATTR5_ID = jsonObject.optString("STKATTR5_ID", "");
                line.sSTKATTR5 = jsonObject.optString("STKATTR5", "");
                if ("*".equals(line.sSTKATTR5)) {
                    line.sSTKATTR5 = "";
                }

                line.sBATCH_ID1 = jsonObject.optString("BATCH_ID1", "");
                if ("*".equals(line.sBATCH_ID1)) {
                    line.sBATCH_ID1 = "";
                }

                line.sCAT1_NAME = jsonObject.optString("CAT1_NAME", "");
                line.sWARRANTY_DURATION = jsonObject.optString("WARRANTY_DURATION", "");
                line.sORI_IN_DATE = jsonObject.optString("ORI_IN_DATE", "");

                item.m_Line_List.add(line);
            }

            // Put the cursor on the first line so the screen opens on it.
            item.fCalulate();
            item.fDetail_GetDtl_First();

            return item;

        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Moves the cursor to the first line whose STK_ID or PLU_ID equals the input; the cursor stays
     * unchanged when nothing matches.
     */
    public boolean findPLU(String PLU_ID)
            throws Exception {
        if (PLU_ID == null) {
            return false;
        }

        try {

            int i;
            int iSize = m_Line_List.size();
            HH_BINREPLACEMENT_LINE line;

            for (i = 0; i < iSize; i++) {
                line = m_Line_List.get(i);

                if (line.sSTK_ID.equals(PLU_ID)
                        || line.sPLU_ID.equals(PLU_ID)) {
                    fDetail_GetDtl(i);
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Needs an exact match on the stock id and all five attributes. The first match with sPICK_FLG
     * "N" wins, otherwise the first match. Example: matches at 1 (flag "Y") and 3 (flag "N") put
     * the cursor at 3.
     */
    public boolean findSTK(String STK_ID,
            String STKATTR1, String STKATTR2, 
            String STKATTR3, String STKATTR4,
            String STKATTR5)
            throws Exception {
        if (STK_ID == null) {
            return false;
        }

        try {

            int i;
            int iSize = m_Line_List.size();
            HH_BINREPLACEMENT_LINE line;
            int iExactMatchSequence = -1;

            for (i = 0; i < iSize; i++) {
                line = m_Line_List.get(i);

                if (line.sSTK_ID.equals(STK_ID)
                        && line.sSTKATTR1.equals(STKATTR1)
                        && line.sSTKATTR2.equals(STKATTR2)
                        && line.sSTKATTR3.equals(STKATTR3)
                        && line.sSTKATTR4.equals(STKATTR4)
                        && line.sSTKATTR5.equals(STKATTR5)) {

                    if (iExactMatchSequence == -1) {
                        iExactMatchSequence = i;
                    }

                    if ("N".equals(line.sPICK_FLG)) {
                        fDetail_GetDtl(i);
                        return true;
                    }

                }
            }

            if (iExactMatchSequence != -1) {
                fDetail_GetDtl(iExactMatchSequence);
                return true;
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Checks only the current line's PLU_ID, so run findPLU or a navigation method first so that
     * m_Line is set.
     */
    public boolean mappingPLU(String PLU_ID)
            throws Exception {
        if (PLU_ID == null) {
            return false;
        }

        try {

            if (m_Line.sPLU_ID.equals(PLU_ID)) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns false on an empty list or with no current line; otherwise the stock id and all five
     * attributes of m_Line must be equal.
     */
    public boolean mappingSTK(String sSTK_ID,
            String sSTKATTR1, String sSTKATTR2, 
            String sSTKATTR3, String sSTKATTR4, 
            String sSTKATTR5)
            throws Exception {
        if (sSTK_ID == null) {
            return false;
        }

        try {

            if (m_Line_List.size() > 0
                    && m_Line != null
                    && m_Line.sSTK_ID.equals(sSTK_ID)
                    && m_Line.sSTKATTR1.equals(sSTKATTR1)
                    && m_Line.sSTKATTR2.equals(sSTKATTR2)
                    && m_Line.sSTKATTR3.equals(sSTKATTR3)
                    && m_Line.sSTKATTR4.equals(sSTKATTR4)
                    && m_Line.sSTKATTR5.equals(sSTKATTR5)) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Stores the new quantity as pending in dSTK_QTY_TEMP and returns the update statement.
     * dSTK_QTY is unchanged until completeModifySTK_QTY; a null quantity throws before the line is
     * touched.
     */
    public String startModifySTK_QTY(BigDecimal dSTK_QTY_TEMP) throws Exception {
        try {
            if(dSTK_QTY_TEMP==null){
                throw new Exception("qty is null");
            }
            m_Line.dSTK_QTY_TEMP=dSTK_QTY_TEMP;
            return "update HH_BINREPLACEMENT_LINE set STK_QTY = "
                    + m_Line.dSTK_QTY_TEMP
                    + " where REC_KEY = " + toRecKeyLiteral(m_Line.sREC_KEY);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Call only after the statement from startModifySTK_QTY has run; this copies the pending
     * quantity into dSTK_QTY.
     */
    public boolean completeModifySTK_QTY() throws Exception {
        try {
            
            m_Line.dSTK_QTY=m_Line.dSTK_QTY_TEMP;
			
            fCalulate();
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Appends the line and makes it current through fDetail_AddToList.
     */
    public boolean completeNewItem(HH_BINREPLACEMENT_LINE line) throws Exception {
        try {
            
            fDetail_AddToList(line);

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Only builds the delete statement for the current line's REC_KEY; the line stays in memory
     * until completeDelete.
     */
    public String startDelete() throws Exception {
        try {
            if(m_Line==null){
                throw new Exception ("line is null");
            }
            return "delete from HH_BINREPLACEMENT_LINE where REC_KEY = " + toRecKeyLiteral(m_Line.sREC_KEY);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The key is trimmed and parsed as a number, so the statement gets only its plain numeric
     * text, and a non-numeric key throws NumberFormatException. Example: " 00123 " gives "123",
     * and "1E3" gives "1000".
     */
    private static String toRecKeyLiteral(String recKey) throws Exception {
        if (recKey == null) {
            throw new Exception("rec key is null");
        }
        return new BigDecimal(recKey.trim()).toPlainString();
    }
    
    /**
     * Removes the current line and returns true whatever fDetail_Delete reports.
     */
    public boolean completeDelete() throws Exception {
        try {
            fDetail_Delete();
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Returns an empty string, meaning no statement, when lines exist; an empty list throws "No
     * line".
     */
    public String startClear() throws Exception{
        try{
            if(m_Line_List.size()>0){
                return "";
            }else{
                throw new Exception("No line");
            }
        }catch(Exception ex){
            throw ex;
        }
    }
    
    /**
     * Empties the list and clears the cursor through fInit.
     */
    public boolean completeClear() throws Exception {
        try {
            
            fInit();

            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Returns true and changes no state; it is called after each add and after each quantity
     * change.
     */
    public boolean fCalulate(){
        return true;
    }

}
