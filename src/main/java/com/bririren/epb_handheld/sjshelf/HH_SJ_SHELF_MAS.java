/*
 * Keeps a list of shelf lines and a cursor, m_Line, that marks the current line. getBill builds
 * the list from a JSON "item" array and puts the cursor on the first line. The add, delete,
 * navigation and find methods then move the cursor, and the delete, navigation and find methods
 * write the selected line's list index into its iSequence. Most methods catch exceptions and
 * return false, often also clearing the cursor. getBill, getBillItem, fDetail_GetDtl2 and the find
 * methods rethrow instead.
 */
package com.bririren.epb_handheld.sjshelf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HH_SJ_SHELF_MAS implements Serializable {
    public ArrayList<HH_SJ_SHELF_LINE> m_Line_List = new ArrayList<HH_SJ_SHELF_LINE>();
    /**
     * Current line, or null when the list is empty or a lookup failed; fDetail_AddToList() and
     * fDetail_Delete() act on it.
     */
    public HH_SJ_SHELF_LINE m_Line;

    public boolean init() {
        boolean b;
        try {
            {
                m_Line_List.clear();
                m_Line = null;
            }
            b= true;
        } catch (Exception ex) {
            b= false;
        }
        return b;
    }

    /**
     * Only creates the line in m_Line; it is not in the list until fDetail_AddToList() is called.
     */
    public boolean fDetail_Addnew() {
        try {
            m_Line = new HH_SJ_SHELF_LINE();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends whatever m_Line holds, so call fDetail_Addnew and fill the fields first; the cursor
     * stays on the appended line.
     */
    public boolean fDetail_AddToList() {
        try {
            {
                m_Line_List.add(m_Line);
                fCalulate();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends the given line and makes it current; iSequence is not updated here.
     */
    public boolean fDetail_AddToList(HH_SJ_SHELF_LINE line) {
        try {
            {
                m_Line_List.add(line);
                m_Line = line;
                fCalulate();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean fDetail_Delete(int index)
    {
        try
        {
            // Fetching first makes an out-of-range index throw before anything is removed, so the
            // call returns false and leaves the list unchanged.
            m_Line = m_Line_List.get(index);
            {
                m_Line_List.remove(index);
                // After removal the same index holds the following line, so the cursor moves
                // there. Deleting index 0 of three lines selects the former second line, now at 0.
                // Deleting index 2 of three falls through to the new last line, index 1.
                if (index >= 0 && index < m_Line_List.size()) {
                    fDetail_GetDtl(index);
                } else {
                    if (m_Line_List.size() > 0) {
                        fDetail_GetDtl(m_Line_List.size() - 1);
                    } else {
                        m_Line = null;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * With no current line there is nothing to delete and the result is true; a current line that
     * is not in the list gives false.
     */
    public boolean fDetail_Delete()
    {
        try {
            if (m_Line == null) {
                return true;
            }
            int index;
            index = m_Line_List.indexOf(m_Line);
            if (index >= 0) {
                return fDetail_Delete(index);
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A bad index leaves the cursor null rather than unchanged.
     */
    public boolean fDetail_GetDtl(int index) {
        try {
            m_Line = m_Line_List.get(index);
            m_Line.iSequence = index;
            return true;
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * indexOf compares with equals, which this line class does not override, so only the same
     * instance matches; an unlisted line returns false and the cursor is unchanged.
     */
    public boolean fDetail_GetDtl(HH_SJ_SHELF_LINE line) {
        int index;
        try {
            index = m_Line_List.indexOf(line);
            if (index >= 0) {
                return fDetail_GetDtl(index);
            } else {
                return false;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Returns the line without moving the cursor, though its iSequence is still set; an
     * out-of-range index throws to the caller.
     */
    public HH_SJ_SHELF_LINE fDetail_GetDtl2(int index) {
        HH_SJ_SHELF_LINE line;
        try {
            line = m_Line_List.get(index);
            line.iSequence = index;
            return line;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * An empty list is not an error: the cursor becomes null and the result is true. The previous,
     * next and last methods behave the same way.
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

    public boolean fDetail_GetDtl_Previous() {
        int index;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                // An unknown cursor gives -1 and is treated as index 0, so it lands on the first
                // line. The first line stays where it is, and index 3 moves to 2.
                index = m_Line_List.indexOf(m_Line);
                if (index < 0 || index > m_Line_List.size()) {
                    index = 0;
                }
                m_Line = m_Line_List.get((index != 0 ? index-1 : 0));
                m_Line.iSequence = (index != 0 ? index-1 : 0);
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Next() {
        int index, last;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                index = m_Line_List.indexOf(m_Line);
                // Never wraps: with four lines, index 1 moves to 2 and index 3 stays at 3.
                last = m_Line_List.size() - 1;
                // an unknown current line moves to the last one
                if (index < 0 || index > m_Line_List.size()) {
                    index = last;
                }

                m_Line = m_Line_List.get((index != last ? index+1 : last));
                m_Line.iSequence = (index != last ? index+1 : last);
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Last() {
        int index;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
                return true;
            } else {
                index = m_Line_List.size() - 1;
                m_Line = m_Line_List.get(index);
                m_Line.iSequence = index;
                return true;
            }
        } catch (Exception ex) {
            m_Line = null;
            return false;
        }
    }

    /**
     * Returns true without touching any state; both fDetail_AddToList overloads call it after
     * appending.
     */
    public boolean fCalulate() {
        try {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Requires an "item" array, since getJSONArray throws when that key is missing or is not an
     * array. Missing fields inside an element become empty strings through optString. sMAS_REC_KEY
     * and sPRODUCTION_DATE are not read and keep their empty defaults.
     */
    public static HH_SJ_SHELF_MAS getBill(JSONObject object)
            throws Exception
    {
        HH_SJ_SHELF_MAS model;
        model = new HH_SJ_SHELF_MAS();
        HH_SJ_SHELF_LINE line;
        try
        {
            JSONObject child;
            JSONArray children = object.getJSONArray("item");
            int qty = children.length();
            for (int i = 0; i < qty; i++) {
                child = children.getJSONObject(i);
                line = new HH_SJ_SHELF_LINE();
                {
                    line.sSTK_ID = child.optString("STK_ID", "");
                    line.sNAME = child.optString("NAME", "");
                    line.sUOM_ID = child.optString("UOM_ID", "");
                    line.sPOSITION = child.optString("POSITION", "");
                    line.sWARRANTY_DURATION = child.optString("WARRANTY_DURATION", "");
                    line.sDAYS_TO_EXPIRE = child.optString("DAYS_TO_EXPIRE", "");
                    line.sDAYS_NO_ACTION = child.optString("DAYS_NO_ACTION", "");
                    line.sINSPECTION_DATE = child.optString("INSPECTION_DATE", "");
                    model.m_Line_List.add(line);
                }
            }
            // The cursor ends on the first line, or is null when the array is empty.
            model.fDetail_GetDtl_First();
            return model;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Builds one item per element of "item", taking stock id, name and unit from line, so line
     * must not be null. bCHECK and sMAS_REC_KEY keep their defaults, and no model list or cursor
     * is touched.
     */
    public static List<HH_SJ_SHELF_LINE_ITEM> getBillItem(HH_SJ_SHELF_LINE line, JSONObject object)
            throws Exception
    {
        List<HH_SJ_SHELF_LINE_ITEM> item_list = new ArrayList<HH_SJ_SHELF_LINE_ITEM>();
        HH_SJ_SHELF_LINE_ITEM item;
        try
        {
            JSONObject child;
            JSONArray children = object.getJSONArray("item");
            int qty = children.length();
            for (int i = 0; i < qty; i++) {
                child = children.getJSONObject(i);
                item = new HH_SJ_SHELF_LINE_ITEM();
                {
                    item.sREC_KEY = child.optString("REC_KEY", "");
                    item.sSTK_ID = line.sSTK_ID;
                    item.sNAME = line.sNAME;
                    item.sUOM_ID = line.sUOM_ID;
                    item.sPRODUCTION_DATE = child.optString("PRODUCTION_DATE", "");
                    item.sDAYS_TO_EXPIRE = child.optString("DAYS_TO_EXPIRE", "");
                    item.sEXPIRE_DATE = child.optString("EXPIRE_DATE", "");
                    item.sDAYS_NO_ACTION = child.optString("DAYS_NO_ACTION", "");
                    item.sSRC_QTY = child.optString("SRC_QTY", "");
                    item_list.add(item);
                }
            }
            return item_list;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Compares the barcode with sSTK_ID using case-sensitive equals and moves the cursor to the
     * first match. A null barcode or no match returns false and leaves the cursor as it was.
     */
    public boolean findPLU(String barcode) throws Exception {
        int qty;
        if (barcode == null) {
            return false;
        }
        try {
            qty = m_Line_List.size();
            for (int i = 0; i < qty; i++) {
                if (m_Line_List.get(i).sSTK_ID.equals(barcode)) {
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
     * Same exact sSTK_ID scan as findPLU, selecting the first matching line.
     */
    public boolean findSTK(String stkID) throws  Exception {
        int qty;
        if (stkID == null) {
            return false;
        }
        try {
            qty = m_Line_List.size();
            for (int i = 0; i < qty; i++) {
                if (m_Line_List.get(i).sSTK_ID.equals(stkID)) {
                    fDetail_GetDtl(i);
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

}
