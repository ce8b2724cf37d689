/*
 * Holds one stock-take header and its lines in memory, with m_Line acting as a cursor on the
 * current line. The navigation, find and delete methods move that cursor and write its index into
 * the line's iSequence. Adding or deleting a line, or changing its quantity, recomputes
 * dTAKE_QTY_TOTAL through fCalulate. The static methods read the HH_STKTAKE_MAS and
 * HH_STKTAKE_LINE tables: they compute the next local keys and rebuild a whole bill with getBill.
 * getBillJSONObject turns the bill into a JSON tree, and modifyTAKE_QTY needs a current line, for
 * example one chosen by findPLU or findSTK.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririren.epb_handheld.common.EpbFunction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HH_STKTAKE_MAS implements Serializable {
    public String sREC_KEY = "";
    public String sREC_KEY_LOCAL = "";
    public String sTAKE_ID = "";
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sEMP_ID = "";
    /**
     * Status defaults to "A"; getBill overwrites it with the stored value, while sREC_KEY and
     * sSTORE_NAME are never loaded there and stay empty.
     */
    public String sSTATUS_FLG = "A";

    // FORM VARIABLE
    public BigDecimal dTAKE_QTY_TOTAL = BigDecimal.ZERO;

    // LINE
    public ArrayList<HH_STKTAKE_LINE> m_Line_List = new ArrayList<HH_STKTAKE_LINE>();
    /**
     * Current line, or null when there is none; a line made by fDetail_Addnew sits here before it
     * is in m_Line_List.
     */
    public HH_STKTAKE_LINE m_Line = null;

    /**
     * Drops all lines and the cursor but leaves the header fields and dTAKE_QTY_TOTAL untouched,
     * so call fCalulate if the total must read zero.
     */
    public boolean init() {
        try {
            m_Line_List.clear();
            m_Line = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Rebuilds the total from scratch rather than adjusting it, so it cannot drift; e.g. lines of
     * 2 and 3.5 give 5.5, and an empty list gives 0.
     */
    public boolean fCalulate() {
        BigDecimal dTAKE_QTY = BigDecimal.ZERO;
        int     i;
        for (i = 0; i < m_Line_List.size(); i++) {
            HH_STKTAKE_LINE dtl = m_Line_List.get(i);
            dTAKE_QTY = dTAKE_QTY.add(dtl.dTAKE_QTY);
        }
        dTAKE_QTY_TOTAL = dTAKE_QTY;
        return true;
    }

    /**
     * Starts a blank line tied to this header through its local key; it only joins the list when
     * fDetail_AddToList() is called afterwards.
     */
    public boolean fDetail_Addnew() {
        try {
            m_Line = new HH_STKTAKE_LINE();
            m_Line.sMAS_REC_KEY_LOCAL = sREC_KEY_LOCAL;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends whatever m_Line holds, so fDetail_Addnew must run first; the total is recomputed
     * after the append.
     */
    public boolean fDetail_AddToList() {
        try {
            m_Line_List.add(m_Line);
            this.fCalulate();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Unlike the no-argument form, this also makes the given line current, though its iSequence is
     * not set here.
     */
    public boolean fDetail_AddToList(HH_STKTAKE_LINE line) {
        try {
            m_Line_List.add(line);
            m_Line = line;
            this.fCalulate();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes the line at iSequence and then selects the line that moved into that slot, or the
     * new last line, or none; e.g. with 3 lines, deleting index 0 selects the former second line
     * at index 0, and deleting index 2 selects index 1. An index out of range makes get throw
     * before anything is removed, so it returns false with the list unchanged.
     */
    public boolean fDetail_Delete(int iSequence) {
        try {
            m_Line = m_Line_List.get(iSequence);
            m_Line_List.remove(iSequence);
            this.fCalulate();

            if (iSequence >= 0 && iSequence < m_Line_List.size()) {
                this.fDetail_GetDtl(iSequence);
            } else if (m_Line_List.size() > 0) {
                this.fDetail_GetDtl(m_Line_List.size() - 1);
            } else {
                m_Line = null;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes the current line; it returns true with nothing to do when no line is selected, and
     * false when m_Line is not in the list, such as a fresh fDetail_Addnew line.
     */
    public boolean fDetail_Delete() {
        try {
            if (m_Line == null) {
                return true;
            }
            int iSequence = m_Line_List.indexOf(m_Line);
            if (iSequence >= 0) {
                return fDetail_Delete(iSequence);
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Makes the line at iSequence current and stamps its index; a bad index clears m_Line and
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
     * Finds the line's first position with indexOf and delegates to the index form; when it is not
     * found, m_Line is left as it was and false is returned.
     */
    public boolean fDetail_GetDtl(HH_STKTAKE_LINE line) {
        try {
            int iSequence = m_Line_List.indexOf(line);
            if (iSequence >= 0) {
                return this.fDetail_GetDtl(iSequence);
            }
        } catch (Exception ex) {
            m_Line = null;
        }
        return false;
    }

    /**
     * Returns the line at iSequence and stamps its index, but unlike fDetail_GetDtl it does not
     * move the cursor; a bad index throws to the caller.
     */
    public HH_STKTAKE_LINE fDetail_GetDtl2(int iSequence) {
        try {
            HH_STKTAKE_LINE dtl = m_Line_List.get(iSequence);
            dtl.iSequence = iSequence;
            return dtl;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * On an empty list the cursor becomes null and the call still counts as success.
     */
    public boolean fDetail_GetDtl_First() {
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                m_Line = m_Line_List.get(0);
                m_Line.iSequence = 0;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Steps the cursor back one line and stops at the first; a current line not found in the list
     * also lands on index 0; e.g. current at 3 moves to 2, and current at 0 stays at 0.
     */
    public boolean fDetail_GetDtl_Previous() {
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                int iSequence = m_Line_List.indexOf(m_Line);
                if ((iSequence < 0) || (iSequence > m_Line_List.size()) || iSequence == 0) {
                    iSequence = 0;
                } else {
                    iSequence = iSequence - 1;
                }
                m_Line = m_Line_List.get(iSequence);
                m_Line.iSequence = iSequence;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Steps the cursor forward one line and stops at the last; a current line not found in the
     * list jumps to the last; e.g. with 5 lines, current at 2 moves to 3, and current at 4 stays
     * at 4.
     */
    public boolean fDetail_GetDtl_Next() {
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                int iSequence = m_Line_List.indexOf(m_Line);
                if ((iSequence < 0) || (iSequence > m_Line_List.size()) || iSequence == (m_Line_List.size() - 1)) {
                    iSequence = m_Line_List.size() - 1;
                } else {
                    iSequence = iSequence + 1;
                }
                m_Line = m_Line_List.get(iSequence);
                m_Line.iSequence = iSequence;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * On an empty list the cursor becomes null; otherwise it moves to the last line at index
     * size-1.
     */
    public boolean fDetail_GetDtl_Last() {
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                int iSequence = m_Line_List.size() - 1;
                m_Line = m_Line_List.get(iSequence);
                m_Line.iSequence = iSequence;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    // Next local key: highest existing key plus one, or "1" when the table is empty
    public static String getMasRecKey(SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("select (max(REC_KEY_LOCAL) +1) as REC_KEY_LOCAL from HH_STKTAKE_MAS", null);
            String reckey = "1";
            // The aggregate query always yields one row, and max over an empty table is NULL,
            // which leaves the default "1"; e.g. a highest key of 41 gives "42".
            if (cursor.moveToNext()) {
                String s = cursor.getString(0);
                if (s != null) {
                    reckey = s;
                }
            }
            cursor.close();
            return reckey;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Same scheme for line keys, taken over all rows of HH_STKTAKE_LINE rather than per header;
     * e.g. highest line key 7 gives "8".
     */
    public static String getLineRecKey(SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("select (max(REC_KEY_LOCAL) +1) as REC_KEY_LOCAL from HH_STKTAKE_LINE ", null);
            String reckey = "1";
            if (cursor.moveToNext()) {
                String s = cursor.getString(0);
                if (s != null) {
                    reckey = s;
                }
            }
            cursor.close();
            return reckey;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Rebuilds a bill and its lines from the database, sums the total and selects the first line.
     * The key is put into both queries without quotes, so it must be numeric text. If no header
     * row matches, reading the first cursor throws and the exception reaches the caller.
     */
    public static HH_STKTAKE_MAS getBill(SQLiteDatabase db, String reckey) throws Exception {
        try {
            Cursor cursor = db.rawQuery("select * from HH_STKTAKE_MAS where REC_KEY_LOCAL = " + reckey, null);
            String tmpString;

            cursor.moveToNext();
            HH_STKTAKE_MAS bill = new HH_STKTAKE_MAS();
            bill.sREC_KEY_LOCAL = (reckey);
            bill.sTAKE_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("TAKE_ID")));
            bill.sSTORE_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STORE_ID")));
            bill.sEMP_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("EMP_ID")));
            bill.sSTATUS_FLG = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STATUS_FLG")));
            cursor.close();

            // The loop below reads columns by position 0 to 19, so this select list and those
            // indexes must change together.
            cursor = db.rawQuery("select " +
                    "REC_KEY_LOCAL,PLU_ID,STK_ID,NAME,UOM_ID," +
                    " STKATTR1,STKATTR2,STKATTR3,STKATTR4,STKATTR5," +
                    "BATCH_ID1,BATCH_ID2,BATCH_ID3,BATCH_ID4,SRN_ID," +
                    " ZONE_ID,TAKE_QTY,LIST_PRICE,REMARK,CREATE_USER_ID from HH_STKTAKE_LINE where MAS_REC_KEY_LOCAL = " + reckey, null);

            while (cursor.moveToNext()) {
                HH_STKTAKE_LINE dtl = new HH_STKTAKE_LINE();
                dtl.sMAS_REC_KEY_LOCAL = (reckey);
                dtl.sREC_KEY_LOCAL = EpbFunction.getString(cursor.getString(0));
                dtl.sPLU_ID = EpbFunction.getString(cursor.getString(1));
                dtl.sSTK_ID = EpbFunction.getString(cursor.getString(2));
                dtl.sNAME = EpbFunction.getString(cursor.getString(3));
                dtl.sUOM_ID = EpbFunction.getString(cursor.getString(4));
                dtl.sSTKATTR1 = EpbFunction.getString(cursor.getString(5));
                dtl.sSTKATTR2 = EpbFunction.getString(cursor.getString(6));
                dtl.sSTKATTR3 = EpbFunction.getString(cursor.getString(7));
                dtl.sSTKATTR4 = EpbFunction.getString(cursor.getString(8));
                dtl.sSTKATTR5 = EpbFunction.getString(cursor.getString(9));
                dtl.sBATCH_ID1 = EpbFunction.getString(cursor.getString(10));
                dtl.sBATCH_ID2 = EpbFunction.getString(cursor.getString(11));
                dtl.sBATCH_ID3 = EpbFunction.getString(cursor.getString(12));
                dtl.sBATCH_ID4 = EpbFunction.getString(cursor.getString(13));
                dtl.sSRN_ID = EpbFunction.getString(cursor.getString(14));
                dtl.sZONE_ID = EpbFunction.getString(cursor.getString(15));

                // An empty stored quantity or price is read as zero, but text that is not a number
                // makes the BigDecimal constructor throw.
                tmpString = EpbFunction.getString(cursor.getString(16));
                if ("".equals(tmpString)) {
                    tmpString = "0";
                }
                dtl.dTAKE_QTY = new BigDecimal(tmpString);

                tmpString = EpbFunction.getString(cursor.getString(17));
                if ("".equals(tmpString)) {
                    tmpString = "0";
                }
                dtl.dLIST_PRICE = new BigDecimal(tmpString);

                dtl.sREMARK = EpbFunction.getString(cursor.getString(18));
                dtl.sCREATE_USER_ID = EpbFunction.getString(cursor.getString(19));

                bill.fDetail_AddToList(dtl);
            }
            cursor.close();
            bill.fCalulate();
            bill.fDetail_GetDtl_First();
            return bill;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Produces the header keys plus a LINE_LIST array of line objects in list order; quantity and
     * price are put as BigDecimal values, not as strings.
     */
    public JSONObject getBillJSONObject() throws Exception {
        try {
            JSONObject json = new JSONObject();

            json.put("REC_KEY", sREC_KEY);
            json.put("REC_KEY_LOCAL", sREC_KEY_LOCAL);
            json.put("TAKE_ID", sTAKE_ID);
            json.put("STORE_ID", sSTORE_ID);
            json.put("EMP_ID", sEMP_ID);
            json.put("STATUS_FLG", sSTATUS_FLG);

            JSONArray jsonLineArray = new JSONArray();
            // The array is attached before it is filled; the lines appended later still appear
            // because the object holds that same array.
            json.put("LINE_LIST", jsonLineArray);

            for (int i = 0; i < m_Line_List.size(); i++) {
                HH_STKTAKE_LINE dtl = m_Line_List.get(i);

                JSONObject jsonLine = new JSONObject();
                jsonLine.put("REC_KEY_LOCAL", dtl.sREC_KEY_LOCAL);
                jsonLine.put("PLU_ID", dtl.sPLU_ID);
                jsonLine.put("STK_ID", dtl.sSTK_ID);
                jsonLine.put("NAME", dtl.sNAME);
                jsonLine.put("UOM_ID", dtl.sUOM_ID);
                jsonLine.put("STKATTR1", dtl.sSTKATTR1);
                jsonLine.put("STKATTR2", dtl.sSTKATTR2);
                jsonLine.put("STKATTR3", dtl.sSTKATTR3);
                jsonLine.put("STKATTR4", dtl.sSTKATTR4);
                jsonLine.put("STKATTR5", dtl.sSTKATTR5);
                jsonLine.put("BATCH_ID1", dtl.sBATCH_ID1);
                jsonLine.put("BATCH_ID2", dtl.sBATCH_ID2);
                jsonLine.put("BATCH_ID3", dtl.sBATCH_ID3);
                jsonLine.put("BATCH_ID4", dtl.sBATCH_ID4);
                jsonLine.put("SRN_ID", dtl.sSRN_ID);
                jsonLine.put("ZONE_ID", dtl.sZONE_ID);
                jsonLine.put("TAKE_QTY", dtl.dTAKE_QTY);
                jsonLine.put("LIST_PRICE", dtl.dLIST_PRICE);
                jsonLine.put("REMARK", dtl.sREMARK);
                jsonLine.put("CREATE_USER_ID", dtl.sCREATE_USER_ID);

                jsonLineArray.put(jsonLine);
            }

            return json;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns 1 when the bill has no lines and 0 when it has at least one.
     */
    public int fCompleteCheck() {
        if (!(m_Line_List.size() > 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Scans only the lines in the given zone and picks the first whose stock id or PLU id equals
     * pluId, making it current. A null zone never matches, and the list is unchanged when nothing
     * matches.
     */
    public boolean findPLU(String zone_id, String pluId) throws Exception {
        if (pluId == null) {
            return false;
        }
        try {
            for (int i = 0; i < m_Line_List.size(); i++) {
                HH_STKTAKE_LINE line = m_Line_List.get(i);
                if(line.sZONE_ID.equals(zone_id)) {
                    if (line.sSTK_ID.equals(pluId) || line.sPLU_ID.equals(pluId))
                    {
                        fDetail_GetDtl(i);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        return false;
    }

    /**
     * Matches a line only when the zone, stock id and all five attributes are equal, so an empty
     * attribute must be passed as "" because a null argument never matches; the first match
     * becomes current.
     */
    public boolean findSTK(String zone_id,
                           String stkId, String stkAttr1, String stkAttr2,
                           String stkAttr3, String stkAttr4, String stkAttr5
    ) throws Exception {
        try {
            for (int i = 0; i < m_Line_List.size(); i++) {
                HH_STKTAKE_LINE line = m_Line_List.get(i);
                if(line.sZONE_ID.equals(zone_id)) {
                    if (line.sSTK_ID.equals(stkId) &&
                            line.sSTKATTR1.equals(stkAttr1) &&
                            line.sSTKATTR2.equals(stkAttr2) &&
                            line.sSTKATTR3.equals(stkAttr3) &&
                            line.sSTKATTR4.equals(stkAttr4) &&
                            line.sSTKATTR5.equals(stkAttr5)) {
                        fDetail_GetDtl(i);
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        return false;
    }

    /**
     * Needs a current line, because it reads m_Line's key without a check. The database is updated
     * before memory, so when execSQL throws, the in-memory quantity and total keep their old
     * values. The quantity is written as BigDecimal text, e.g. 12.50 becomes "12.50".
     */
    public boolean modifyTAKE_QTY(SQLiteDatabase db, BigDecimal qty) throws Exception {
        try {
            if (qty == null) {
                throw new Exception("qty is null");
            }
            db.execSQL("update HH_STKTAKE_LINE set TAKE_QTY = " + qty + " where REC_KEY_LOCAL = " + m_Line.sREC_KEY_LOCAL);
            m_Line.dTAKE_QTY = qty;
            this.fCalulate();
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }
}
