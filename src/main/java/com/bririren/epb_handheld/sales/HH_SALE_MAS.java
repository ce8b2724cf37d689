/*
 * Holds one handheld sales document in memory: header fields, a list of detail lines, and a cursor
 * (m_Line) that points at the current line. getBill builds the document from a JSON object that
 * carries a "lineList" array. fCalulate then rebuilds the three header totals from the lines, and
 * the first line becomes current. Edits take two steps: a start method stages new values in the
 * current line's *_TEMP fields and returns SQL text for the caller to run, and the matching
 * complete method copies the staged values into the live fields and recomputes the totals.
 * Navigation, find and delete methods all move the same cursor, so the complete step must run
 * before anything else changes which line is current.
 */
package com.bririren.epb_handheld.sales;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is public, and callers read and set them directly; the totals and the cursor are
 * kept in step with such edits only when the methods below are called.
 */
public class HH_SALE_MAS implements Serializable {

    /**
     * Header record key. toKeyLiteral must be able to parse it as a number before any SQL can be
     * built, and fDetail_Addnew copies it into new lines as their parent key.
     */
    public String sREC_KEY = "";//REC_KEY  
    public String sHH_TYPE = "";//HH_TYPE  
    public String sORG_ID = "";//ORG_ID  
    public String sLOC_ID = "";//LOC_ID  
    public String sDOC_ID = "";//DOC_ID  
    public String sDOC_DATE = "";//DOC_DATE  
    public String sUSER_ID = "";//USER_ID  
    public String sUSER_NAME = "";//USER_NAME  
    public String sFROM_USER_ID = "";//FROM_USER_ID  
    public String sFROM_USER_NAME = "";//FROM_USER_NAME  
    /**
     * The default status "A" pairs with the "Active" name below, matching getStatusName. getBill
     * replaces both; when the JSON has no STATUS it stores "", which yields an empty name.
     */
    public String sSTATUS = "A";//STATUS
    public String sSTATUS_NAME = "Active";
    /**
     * These three totals are derived. fCalulate overwrites them with the sums of the lines'
     * LINE_TOTAL_NET, UOM_QTY and STK_QTY, so values set here or read from JSON last only until
     * the next recalculation.
     */
    public BigDecimal dSALE_TOTAL = BigDecimal.ZERO;//SALE_TOTAL
    public BigDecimal dUOM_QTY_TOTAL = BigDecimal.ZERO; //UOM_QTY_TOTAL
    public BigDecimal dSTK_QTY_TOTAL = BigDecimal.ZERO; //STK_QTY_TOTAL
    public String sTAR_LOC_ID = "";//TAR_LOC_ID
    public String sTAR_LOC_NAME = "";//TAR_LOC_NAME
    public String sTAR_APP_CODE = "";//TAR_APP_CODE
    public String sTAR_DOC_ID = "";//TAR_DOC_ID
    public String sSUPP_ID = "";//SUPP_ID  
    public String sSUPP_NAME = "";//SUPP_NAME
    public String sCUST_ID = "";//CUST_ID
    public String sCUST_NAME = "";//CUST_NAME
    public String sEMP_ID = "";//EMP_ID
    public String sEMP_NAME = "";//EMP_NAME
    public String sEMP_ID2 = "";//EMP_ID2
    public String sEMP_NAME2 = "";//EMP_NAME2 
    public String sSALETYPE_ID = "";//SALETYPE_ID
    public String sSALETYPE_NAME = "";//SALETYPE_NAME 
    public String sDLY_DATE = "";//DLY_DATE
    public String sDADDR_REC_KEY = "";//DADDR_REC_KEY
    public String sDADDR_ID = "";//DADDR_ID
    public String sDADDR_NAME = "";//DADDR_NAME
    public String sDADDRESS1 = "";//DADDRESS1
    public String sDADDRESS2 = "";//DADDRESS2
    public String sDADDRESS3 = "";//DADDRESS3
    public String sDADDRESS4 = "";//DADDRESS4
    public String sDCITY_ID = "";//DCITY_ID
    public String sDCITY_NAME = "";//DCITY_NAME
    public String sDSTATE_ID = "";//DSTATE_ID
    public String sDSTATE_NAME = "";//DSTATE_NAME
    public String sDCOUNTRY_ID = "";//DCOUNTRY_ID
    public String sDCOUNTRY_NAME = "";//DCOUNTRY_NAME
    public String sDZONE_ID = "";//DZONE_ID
    public String sDZONE_NAME = "";//DZONE_NAME
    public String sDPOSTALCODE = "";//DPOSTALCODE
    public String sDPHONE = "";//DPHONE
    public String sDFAX = "";//DFAX
    public String sDATTN_TO = "";//DATTN_TO    
    public String sREF1 = "";//REF1    
    public String sREF2 = "";//REF2  
    /**
     * The posting flag defaults to "N", but getBill reads POST_FLG with an empty-string default
     * instead.
     */
    public String sPOST_FLG = "N";//POST_FLG
    public String sREMARK = "";//REMARK
    public String sTERM_ID = "";//TERM_ID
    public String sTERM_NAME = "";//TERM_NAME
    /**
     * Copied by cloneHead and written by getBillJson, but getBill leaves these two at their empty
     * defaults.
     */
    public String sTO_USER_ID = "";
    public String sTO_USER_NAME = "";
    /**
     * Lines in document order; positions in this list are what iSequence, the navigation methods
     * and fDetail_Delete(int) index into.
     */
    public ArrayList<HH_SALE_DTL> m_Line_List = new ArrayList<>();//Line List
    /**
     * Current line, or null when none is selected. Staged edits, deletes and the find methods all
     * act on or move this reference, and it must be an element of m_Line_List for indexOf-based
     * navigation to find it.
     */
    public HH_SALE_DTL m_Line;
    /**
     * Codes accepted by getSortLineList; any other value makes it return m_Line_List itself rather
     * than a new list.
     */
    public static final int SORT_NO = 1;
    public static final int SORT_ALL = 2;
    public static final int SORT_PICK_NO = 3;
    public static final int SORT_PICK_YES = 4;
    public static final int SORT_PICK_YES_QTY = 5;

    /**
     * Resets the document to no lines and no current line, then recalculates so that all three
     * totals become zero. Header fields are left as they are. Returns false only if the
     * recalculation throws.
     */
    public boolean fInit() {
        boolean bln_result = false;
        try {
            m_Line_List.clear();
            m_Line = null;
            fCalulate();
            bln_result = true;
        } catch (Exception e) {
        }
        return bln_result;
    }

    /**
     * Copies every header field into a new object but copies no lines: the result has an empty
     * line list and a null cursor. Its totals keep the copied values until fCalulate runs on it.
     * The BigDecimal totals are shared objects, which is harmless because BigDecimal is immutable.
     */
    public static HH_SALE_MAS cloneHead(HH_SALE_MAS obj) {
        HH_SALE_MAS result = new HH_SALE_MAS();
        result.sREC_KEY = obj.sREC_KEY;
        result.sHH_TYPE = obj.sHH_TYPE;
        result.sORG_ID = obj.sORG_ID;
        result.sLOC_ID = obj.sLOC_ID;
        result.sDOC_ID = obj.sDOC_ID;
        result.sDOC_DATE = obj.sDOC_DATE;
        result.sUSER_ID = obj.sUSER_ID;
        result.sUSER_NAME = obj.sUSER_NAME;
        result.sFROM_USER_ID = obj.sFROM_USER_ID;
        result.sFROM_USER_NAME = obj.sFROM_USER_NAME;
        result.sSTATUS = obj.sSTATUS;
        result.sSTATUS_NAME = obj.sSTATUS_NAME;
        result.dSALE_TOTAL = obj.dSALE_TOTAL;
        result.dUOM_QTY_TOTAL = obj.dUOM_QTY_TOTAL;
        result.dSTK_QTY_TOTAL = obj.dSTK_QTY_TOTAL;
        result.sTAR_LOC_ID = obj.sTAR_LOC_ID;
        result.sTAR_LOC_NAME = obj.sTAR_LOC_NAME;
        result.sTAR_APP_CODE = obj.sTAR_APP_CODE;
        result.sTAR_DOC_ID = obj.sTAR_DOC_ID;
        result.sSUPP_ID = obj.sSUPP_ID;
        result.sSUPP_NAME = obj.sSUPP_NAME;
        result.sCUST_ID = obj.sCUST_ID;
        result.sCUST_NAME = obj.sCUST_NAME;
        result.sEMP_ID = obj.sEMP_ID;
        result.sEMP_NAME = obj.sEMP_NAME;
        result.sEMP_ID2 = obj.sEMP_ID2;
        result.sEMP_NAME2 = obj.sEMP_NAME2;
        result.sSALETYPE_ID = obj.sSALETYPE_ID;
        result.sSALETYPE_NAME = obj.sSALETYPE_NAME;
        result.sDLY_DATE = obj.sDLY_DATE;
        result.sDADDR_REC_KEY = obj.sDADDR_REC_KEY;
        result.sDADDR_ID = obj.sDADDR_ID;
        result.sDADDR_NAME = obj.sDADDR_NAME;
        result.sDADDRESS1 = obj.sDADDRESS1;
        result.sDADDRESS2 = obj.sDADDRESS2;
        result.sDADDRESS3 = obj.sDADDRESS3;
        result.sDADDRESS4 = obj.sDADDRESS4;
        result.sDCITY_ID = obj.sDCITY_ID;
        result.sDCITY_NAME = obj.sDCITY_NAME;
        result.sDSTATE_ID = obj.sDSTATE_ID;
        result.sDSTATE_NAME = obj.sDSTATE_NAME;
        result.sDCOUNTRY_ID = obj.sDCOUNTRY_ID;
        result.sDCOUNTRY_NAME = obj.sDCOUNTRY_NAME;
        result.sDZONE_ID = obj.sDZONE_ID;
        result.sDZONE_NAME = obj.sDZONE_NAME;
        result.sDPOSTALCODE = obj.sDPOSTALCODE;
        result.sDPHONE = obj.sDPHONE;
        result.sDFAX = obj.sDFAX;
        result.sDATTN_TO = obj.sDATTN_TO;
        result.sREF1 = obj.sREF1;
        result.sREF2 = obj.sREF2;
        result.sPOST_FLG = obj.sPOST_FLG;
        result.sREMARK = obj.sREMARK;
        result.sTERM_ID = obj.sTERM_ID;
        result.sTERM_NAME = obj.sTERM_NAME;
        result.sTO_USER_ID = obj.sTO_USER_ID;
        result.sTO_USER_NAME = obj.sTO_USER_NAME;
        return result;
    }

    /**
     * Maps a one-letter status code to its display name; any code not listed, including "", gives
     * an empty name. A null argument throws NullPointerException, as any switch on a null String
     * does.
     */
    public static String getStatusName(String sSTATUS) {
        String result = "";
        switch (sSTATUS) {
            case "A":
                result = "Active";
                break;
            case "P":
                result = "Complete";
                break;
            case "E":
                result = "Cancel";
                break;
            case "D":
                result = "Pick";
                break;
            case "B":
                result = "Trfr";
                break;
            case "F":
                result = "Saled";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Returns 1 when the document has no lines and 0 otherwise, so callers can refuse to complete
     * an empty document.
     */
    public int fCompleteCheck1() {
        int result = 0;
        if (m_Line_List.size() <= 0) {
            result = 1;
        }
        return result;
    }

    /**
     * Classifies the picking state into three outcomes. It counts lines flagged "Y" whose stock
     * quantity is above zero, and lines flagged "N"; a line with any other flag, such as "",
     * counts toward neither.
     */
    public int fCompleteCheck2() {
        int result = 0;
        int iCount = m_Line_List.size();
        int iCount2 = 0;
        int iCount3 = 0;
        for (int i = 0; i < iCount; i++) {
            HH_SALE_DTL dtl = m_Line_List.get(i);
            if ("Y".equals(dtl.sPICK_FLG)) {
                if (dtl.dSTK_QTY.compareTo(BigDecimal.ZERO) > 0) {
                    iCount2++;
                }
            }
            if ("N".equals(dtl.sPICK_FLG)) {
                iCount3++;
            }
        }
        // Having no usable picked line outranks everything else: flags Y with quantity 0 plus N
        // give 1. Y with quantity 5 plus N give 2, because a picked line exists but an unpicked
        // one remains. Only Y lines with quantity 5 give 0.
        if (iCount2 <= 0) {
            result = 1;
        } else if (iCount3 > 0) {
            result = 2;
        } else {
            result = 0;
        }
        return result;
    }

    public int fCompleteCheck3() {
        int result = 0;
        int iCount = m_Line_List.size();
        for (int i = 0; i < iCount; i++) {
            HH_SALE_DTL dtl = m_Line_List.get(i);

        }
        result = 1;
        return result;
    }

    public int fCompleteCheckPackBox() {
        int result = 0;
        int iCount = m_Line_List.size();
        for (int i = 0; i < iCount; i++) {
            HH_SALE_DTL dtl = m_Line_List.get(i);
        }
        result = 1;
        return result;
    }

    /**
     * Asks each line to recompute itself through its own fCaculate first, so the sums use
     * refreshed line values. It then adds up stock quantity, unit quantity and net line total. An
     * empty list sets all three totals to zero. If a line throws, the loop stops before the header
     * totals are written, so the old totals stay in place.
     */
    public boolean fCalulate() {
        BigDecimal dTotalStkQty = BigDecimal.ZERO;
        BigDecimal dTotalUomQty = BigDecimal.ZERO;
        BigDecimal dTotalSale = BigDecimal.ZERO;
        int iCount = m_Line_List.size();
        for (int i = 0; i < iCount; i++) {
            HH_SALE_DTL dtl = m_Line_List.get(i);
            dtl.fCaculate();
            dTotalStkQty = dTotalStkQty.add(dtl.dSTK_QTY);
            dTotalUomQty = dTotalUomQty.add(dtl.dUOM_QTY);
            dTotalSale = dTotalSale.add(dtl.dLINE_TOTAL_NET);
        }
        dSALE_TOTAL = dTotalSale;
        dUOM_QTY_TOTAL = dTotalUomQty;
        dSTK_QTY_TOTAL = dTotalStkQty;
        return true;
    }

    /**
     * Starts a new line bound to this header by copying sREC_KEY into both of the line's key
     * fields, and makes it current without adding it to the list. The caller fills the line in and
     * then calls fDetail_AddToList() to add it. Until then, indexOf-based navigation cannot find
     * it.
     */
    public boolean fDetail_Addnew() {
        boolean bln_result = false;
        try {
            m_Line = new HH_SALE_DTL();
            m_Line.sMAIN_REC_KEY = sREC_KEY;
            m_Line.sMAS_REC_KEY = sREC_KEY;
            bln_result = true;
        } catch (Exception e) {
        }
        return bln_result;
    }

    /**
     * Appends the current line and recalculates the totals. fDetail_Addnew must be called first so
     * that the cursor holds the new line. The list does not reject duplicates, so a second call
     * adds the same object again.
     */
    public boolean fDetail_AddToList() {
        boolean bln_result = false;
        try {
            m_Line_List.add(m_Line);
            fCalulate();
            bln_result = true;
        } catch (Exception e) {
        }
        return bln_result;
    }

    /**
     * Appends a line built elsewhere, for example by getBillLine, makes it current, and
     * recalculates the totals.
     */
    public boolean fDetail_AddToList(HH_SALE_DTL orderInLine) {
        boolean bln_result = false;
        try {
            m_Line_List.add(orderInLine);
            m_Line = orderInLine;
            fCalulate();
            bln_result = true;
        } catch (Exception e) {
        }
        return bln_result;
    }

    /**
     * Removes the line at index and then chooses the next current line: the line that slid into
     * the same position if there is one, otherwise the new last line, otherwise none. With three
     * lines, deleting index 0 selects the former second line, now at index 0. Deleting index 2
     * leaves size 2, so index 1 is selected. An out-of-range index throws in the first get, which
     * is caught, so false is returned with the list and cursor unchanged.
     */
    public  boolean fDetail_Delete(int index) {
        boolean bln_result = false;
        try {
            m_Line = m_Line_List.get(index);
            m_Line_List.remove(index);
            if (index >= 0 && index < m_Line_List.size()) {
                fDetail_GetDtl(index);
            } else if (m_Line_List.size() > 0) {
                fDetail_GetDtl(m_Line_List.size() - 1);
            } else {
                m_Line = null;
            }
            fCalulate();
            bln_result = true;
        } catch (Exception e) {
        }
        return bln_result;
    }

    /**
     * Deletes whichever line is current. With no current line there is nothing to do, and true is
     * returned. If the cursor refers to an object that is not in the list, false is returned and
     * nothing changes.
     */
    public boolean fDetail_Delete() {
        boolean bln_result = false;
        try {
            if (m_Line == null) {
                bln_result = true;
            } else {
                int index = m_Line_List.indexOf(m_Line);
                if (index >= 0) {
                    bln_result = fDetail_Delete(index);
                }
            }
        } catch (Exception e) {
        }
        return bln_result;
    }

    /**
     * Makes the line at the given position current and records that position in its iSequence. An
     * out-of-range position clears the cursor and returns false.
     */
    public boolean fDetail_GetDtl(int iSequence) {
        boolean bln_result = false;
        try {
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            bln_result = true;
        } catch (Exception e) {
            m_Line = null;
            bln_result = false;
        }
        return bln_result;
    }

    /**
     * Finds the line's position with indexOf and selects it. A line not found in the list returns
     * false and leaves the cursor as it was.
     */
    public boolean fDetail_GetDtl(HH_SALE_DTL line) {
        boolean bln_result = false;
        try {
            int iIndex = m_Line_List.indexOf(line);
            if (iIndex >= 0) {
                bln_result = fDetail_GetDtl(iIndex);
            }
        } catch (Exception e) {
            m_Line = null;
            bln_result = false;
        }
        return bln_result;
    }

    /**
     * Returns the line at a position and stamps its iSequence without moving the cursor. An
     * out-of-range position propagates IndexOutOfBoundsException to the caller.
     */
    public HH_SALE_DTL fDetail_GetDtl2(int iSequence) {
        try {
            HH_SALE_DTL obj = m_Line_List.get(iSequence);
            obj.iSequence = iSequence; 
            return obj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Selects the first line, or clears the cursor when the list is empty; both cases return true.
     */
    public boolean fDetail_GetDtl_First() {
        boolean bln_result = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
            } else {
                m_Line = m_Line_List.get(0);
                m_Line.iSequence = 0;
            }
            bln_result = true;
        } catch (Exception e) {
            m_Line = null;
            bln_result = false;
        }
        return bln_result;
    }

    /**
     * Steps the cursor back one line. If the cursor is on the first line, or does not refer to a
     * line in the list (indexOf gives -1, for example when it is null), the first line is selected
     * instead. Repeated calls therefore stop at index 0.
     */
    public boolean fDetail_GetDtl_Previous() {
        boolean bln_result = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
            } else {
                int iIndex = m_Line_List.indexOf(m_Line);
                if (iIndex >= 0 && iIndex <= m_Line_List.size() && iIndex != 0) {
                    iIndex--;
                } else {
                    iIndex = 0;
                }
                m_Line = m_Line_List.get(iIndex);
                m_Line.iSequence = iIndex;
            }
            bln_result = true;
        } catch (Exception e) {
            m_Line = null;
            bln_result = false;
        }
        return bln_result;
    }

    /**
     * Steps the cursor forward one line, stopping at the last. A cursor not found in the list
     * jumps to the last line, so with four lines and a null cursor the result is index 3.
     */
    public boolean fDetail_GetDtl_Next() {
        boolean bln_result = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
            } else {
                int iIndex = m_Line_List.indexOf(m_Line);
                if (iIndex >= 0 && iIndex <= m_Line_List.size() && iIndex != m_Line_List.size() - 1) {
                    iIndex++;
                } else {
                    iIndex = m_Line_List.size() - 1;
                }
                m_Line = m_Line_List.get(iIndex);
                m_Line.iSequence = iIndex;
            }
            bln_result = true;
        } catch (Exception e) {
            m_Line = null;
            bln_result = false;
        }
        return bln_result;
    }

    /**
     * Selects the last line, or clears the cursor when there are no lines.
     */
    public boolean fDetail_GetDtl_Last() {
        boolean bln_result = false;
        try {
            if (m_Line_List.size() <= 0) {
                m_Line = null;
            } else {
                int iIndex = m_Line_List.size() - 1;
                m_Line = m_Line_List.get(iIndex);
                m_Line.iSequence = iIndex;
            }
            bln_result = true;
        } catch (Exception e) {
            m_Line = null;
            bln_result = false;
        }
        return bln_result;
    }

    /**
     * Builds a document from a JSON object. Missing header keys become "" and missing totals
     * become "0". A missing "lineList" array makes getJSONArray throw, so a payload without it
     * fails. Numeric fields are read as text and parsed with new BigDecimal, so a non-numeric
     * value throws NumberFormatException. Every exception is rethrown to the caller.
     */
    public static HH_SALE_MAS getBill(JSONObject jo) throws Exception {
        try {
            HH_SALE_MAS bill = new HH_SALE_MAS();
            bill.sREC_KEY = jo.optString("REC_KEY", "");
            bill.sHH_TYPE = jo.optString("HH_TYPE", "");
            bill.sORG_ID = jo.optString("ORG_ID", "");
            bill.sLOC_ID = jo.optString("LOC_ID", "");
            bill.sDOC_ID = jo.optString("DOC_ID", "");
            bill.sDOC_DATE = jo.optString("DOC_DATE", "");
            bill.sUSER_ID = jo.optString("USER_ID", "");
            bill.sUSER_NAME = jo.optString("USER_NAME", "");
            bill.sFROM_USER_ID = jo.optString("FROM_USER_ID", "");
            bill.sFROM_USER_NAME = jo.optString("FROM_USER_NAME", "");
            bill.sSTATUS = jo.optString("STATUS", "");
            // These totals are read here, but fCalulate at the end replaces them with sums over
            // the loaded lines.
            bill.dSALE_TOTAL = new BigDecimal(jo.optString("SALE_TOTAL", "0"));
            bill.dUOM_QTY_TOTAL = new BigDecimal(jo.optString("UOM_QTY_TOTAL", "0"));
            bill.dSTK_QTY_TOTAL = new BigDecimal(jo.optString("STK_QTY_TOTAL", "0"));
            bill.sTAR_LOC_ID = jo.optString("TAR_LOC_ID", "");
            bill.sTAR_LOC_NAME = jo.optString("TAR_LOC_NAME", "");
            bill.sTAR_APP_CODE = jo.optString("TAR_APP_CODE", "");
            bill.sTAR_DOC_ID = jo.optString("TAR_DOC_ID", "");
            bill.sSUPP_ID = jo.optString("SUPP_ID", "");
            bill.sSUPP_NAME = jo.optString("SUPP_NAME", ""); 
            bill.sCUST_ID = jo.optString("CUST_ID", ""); 
            bill.sCUST_NAME = jo.optString("CUST_NAME", ""); 
            bill.sEMP_ID = jo.optString("EMP_ID", ""); 
            bill.sEMP_NAME = jo.optString("EMP_NAME", "");
            bill.sEMP_ID2 = jo.optString("EMP_ID2", ""); 
            bill.sEMP_NAME2 = jo.optString("EMP_NAME2", ""); 
            bill.sSALETYPE_ID = jo.optString("SALETYPE_ID", ""); 
            bill.sSALETYPE_NAME = jo.optString("SALETYPE_NAME", ""); 
            bill.sDLY_DATE = jo.optString("DLY_DATE", ""); 
            bill.sDADDR_REC_KEY = jo.optString("DADDR_REC_KEY", ""); 
            bill.sDADDR_ID = jo.optString("DADDR_ID", ""); 
            bill.sDADDR_NAME = jo.optString("DADDR_NAME", ""); 
            bill.sDADDRESS1 = jo.optString("DADDRESS1", ""); 
            bill.sDADDRESS2 = jo.optString("DADDRESS2", "");
            bill.sDADDRESS3 = jo.optString("DADDRESS3", "");
            bill.sDADDRESS4 = jo.optString("DADDRESS4", "");
            bill.sDCITY_ID = jo.optString("DCITY_ID", "");
            bill.sDCITY_NAME = jo.optString("DCITY_NAME", "");
            bill.sDSTATE_ID = jo.optString("DSTATE_ID", "");
            bill.sDSTATE_NAME = jo.optString("DSTATE_NAME", "");
            bill.sDCOUNTRY_ID = jo.optString("DCOUNTRY_ID", "");
            bill.sDCOUNTRY_NAME = jo.optString("DCOUNTRY_NAME", "");
            bill.sDZONE_ID = jo.optString("DZONE_ID", "");
            bill.sDZONE_NAME = jo.optString("DZONE_NAME", "");
            bill.sDPOSTALCODE = jo.optString("DPOSTALCODE", "");
            bill.sDPHONE = jo.optString("DPHONE", "");
            bill.sDFAX = jo.optString("DFAX", "");
            bill.sDATTN_TO = jo.optString("DATTN_TO", "");
            bill.sREF1 = jo.optString("REF1", "");
            bill.sREF2 = jo.optString("REF2", "");
            bill.sTERM_ID = jo.optString("TERM_ID", "");
            bill.sTERM_NAME = jo.optString("TERM_NAME", "");
            bill.sPOST_FLG = jo.optString("POST_FLG", "");
            bill.sREMARK = jo.optString("REMARK", "");
            bill.sSTATUS_NAME = getStatusName(bill.sSTATUS);
            // Each array element becomes one line, built the same way as in getBillLine; the two
            // must be kept in step when fields are added.
            JSONArray arr = jo.getJSONArray("lineList");
            int iLength = arr.length();
            for (int i = 0; i < iLength; i++) {
                JSONObject jo2 = arr.getJSONObject(i);
                HH_SALE_DTL billLine = new HH_SALE_DTL();
                billLine.sMAS_REC_KEY = jo2.optString("MAS_REC_KEY", "");
                billLine.sREC_KEY = jo2.optString("REC_KEY", "");
                billLine.sLINE_NO = jo2.optString("LINE_NO", "");
                billLine.sLINE_TYPE = jo2.optString("LINE_TYPE", "");
                billLine.sPLU_ID = jo2.optString("PLU_ID", "");
                billLine.sSTK_ID = jo2.optString("STK_ID", "");
                billLine.sNAME = jo2.optString("NAME", "");
                billLine.sMODEL = jo2.optString("MODEL", "");
                billLine.dSTK_QTY = new BigDecimal(jo2.optString("STK_QTY", "0"));
                billLine.sUOM_ID = jo2.optString("UOM_ID", "");
                // A missing ratio defaults to 1 rather than 0; startModifyUOM divides by the
                // current ratio.
                billLine.dUOM_RATIO = new BigDecimal(jo2.optString("UOM_RATIO", "1"));
                billLine.sUOM = jo2.optString("UOM", "");
                billLine.dUOM_QTY = new BigDecimal(jo2.optString("UOM_QTY", "0"));
                billLine.dLIST_PRICE = new BigDecimal(jo2.optString("LIST_PRICE", "0"));
                billLine.dDISC_NUM = new BigDecimal(jo2.optString("DISC_NUM", "0"));
                billLine.sDISC_CHR = jo2.optString("DISC_CHR", "");
                billLine.dNET_PRICE = new BigDecimal(jo2.optString("NET_PRICE", "0"));
                billLine.dLINE_TOTAL_NET = new BigDecimal(jo2.optString("LINE_TOTAL_NET", "0"));
                billLine.sSTKATTR1_ID = jo2.optString("STKATTR1_ID", ""); 
                billLine.sSTKATTR1 = jo2.optString("STKATTR1", ""); 
                // An attribute value of "*" is stored as empty, so findSTK and mappingSTK must be
                // given "" for such attributes to match.
                if ("*".equals(billLine.sSTKATTR1)) {
                    billLine.sSTKATTR1 = "";
                }
                billLine.sSTKATTR2_ID = jo2.optString("STKATTR2_ID", ""); 
                billLine.sSTKATTR2 = jo2.optString("STKATTR2", ""); 
                if ("*".equals(billLine.sSTKATTR2)) {
                    billLine.sSTKATTR2 = "";
                }
                billLine.sSTKATTR3_ID = jo2.optString("STKATTR3_ID", ""); 
                billLine.sSTKATTR3 = jo2.optString("STKATTR3", ""); 
                if ("*".equals(billLine.sSTKATTR3)) {
                    billLine.sSTKATTR3 = "";
                }
                billLine.sSTKATTR4_ID = jo2.optString("STKATTR4_ID", ""); 
                billLine.sSTKATTR4 = jo2.optString("STKATTR4", ""); 
                if ("*".equals(billLine.sSTKATTR4)) {
                    billLine.sSTKATTR4 = "";
                }
                billLine.sSTKATTR5_ID = jo2.optString("STKATTR5_ID", ""); 
                billLine.sSTKATTR5 = jo2.optString("STKATTR5", ""); 
                if ("*".equals(billLine.sSTKATTR5)) {
                    billLine.sSTKATTR5 = "";
                }
                billLine.sPICK_FLG = jo2.optString("PICK_FLG", ""); 
                billLine.sREMARK = jo2.optString("REMARK", ""); 
                bill.m_Line_List.add(billLine);
            }
            // Totals are recalculated from the lines and the first line, if any, becomes current,
            // so the returned document is ready for the edit methods.
            bill.fCalulate();
            bill.fDetail_GetDtl_First();
            return bill;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Writes the header fields and totals to a new JSON object. The line list is not included;
     * getItemJson serialises lines one at a time. Totals are put as BigDecimal values, so they
     * appear as JSON numbers rather than text.
     */
    public static JSONObject getBillJson(HH_SALE_MAS bill) throws Exception {
        try {
            JSONObject jo = new JSONObject();
            jo.put("REC_KEY", bill.sREC_KEY);
            jo.put("REC_KEY", bill.sREC_KEY);
            jo.put("HH_TYPE", bill.sHH_TYPE);
            jo.put("ORG_ID", bill.sORG_ID);
            jo.put("LOC_ID", bill.sLOC_ID);
            jo.put("DOC_ID", bill.sDOC_ID);
            jo.put("DOC_DATE", bill.sDOC_DATE);
            jo.put("USER_ID", bill.sUSER_ID);
            jo.put("USER_NAME", bill.sUSER_NAME);
            jo.put("FROM_USER_ID", bill.sFROM_USER_ID);
            jo.put("FROM_USER_NAME", bill.sFROM_USER_NAME);
            jo.put("STATUS", bill.sSTATUS);
            jo.put("SALE_TOTAL", bill.dSALE_TOTAL);
            jo.put("UOM_QTY_TOTAL", bill.dUOM_QTY_TOTAL);
            jo.put("STK_QTY_TOTAL", bill.dSTK_QTY_TOTAL);
            jo.put("TAR_LOC_ID", bill.sTAR_LOC_ID);
            jo.put("TAR_LOC_NAME", bill.sTAR_LOC_NAME);
            jo.put("TAR_APP_CODE", bill.sTAR_APP_CODE);
            jo.put("TAR_DOC_ID", bill.sTAR_DOC_ID);
            jo.put("SUPP_ID", bill.sSUPP_ID);
            jo.put("SUPP_NAME", bill.sSUPP_NAME); 
            jo.put("CUST_ID", bill.sCUST_ID); 
            jo.put("CUST_NAME", bill.sCUST_NAME); 
            jo.put("EMP_ID", bill.sEMP_ID); 
            jo.put("EMP_NAME", bill.sEMP_NAME); 
            jo.put("EMP_ID2", bill.sEMP_ID2); 
            jo.put("EMP_NAME2", bill.sEMP_NAME2); 
            jo.put("SALETYPE_ID", bill.sSALETYPE_ID); 
            jo.put("SALETYPE_NAME", bill.sSALETYPE_NAME); 
            jo.put("DLY_DATE", bill.sDLY_DATE); 
            jo.put("DADDR_REC_KEY", bill.sDADDR_REC_KEY); 
            jo.put("DADDR_ID", bill.sDADDR_ID); 
            jo.put("DADDR_NAME", bill.sDADDR_NAME); 
            jo.put("DADDRESS1", bill.sDADDRESS1); 
            jo.put("DADDRESS2", bill.sDADDRESS2); 
            jo.put("DADDRESS3", bill.sDADDRESS3); 
            jo.put("DADDRESS4", bill.sDADDRESS4);
            jo.put("DCITY_ID", bill.sDCITY_ID); 
            jo.put("DCITY_NAME", bill.sDCITY_NAME); 
            jo.put("DSTATE_ID", bill.sDSTATE_ID); 
            jo.put("DSTATE_NAME", bill.sDSTATE_NAME); 
            jo.put("DCOUNTRY_ID", bill.sDCOUNTRY_ID); 
            jo.put("DCOUNTRY_NAME", bill.sDCOUNTRY_NAME); 
            jo.put("DZONE_ID", bill.sDZONE_ID); 
            jo.put("DZONE_NAME", bill.sDZONE_NAME); 
            jo.put("DPOSTALCODE", bill.sDPOSTALCODE); 
            jo.put("DPHONE", bill.sDPHONE); 
            jo.put("DFAX", bill.sDFAX); 
            jo.put("DATTN_TO", bill.sDATTN_TO); 
            jo.put("REF1", bill.sREF1); 
            jo.put("REF2", bill.sREF2); 
            jo.put("TERM_ID", bill.sTERM_ID); 
            jo.put("TERM_NAME", bill.sTERM_NAME); 
            jo.put("POST_FLG", bill.sPOST_FLG); 
            jo.put("REMARK", bill.sREMARK); 
            jo.put("TO_USER_ID", bill.sTO_USER_ID); 
            jo.put("TO_USER_NAME", bill.sTO_USER_NAME); 
            return jo;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Parses one JSON line object into a detail line, with the same defaults and "*" clearing that
     * getBill applies inside its loop. The line is not attached to any document; pass it to
     * fDetail_AddToList(HH_SALE_DTL) for that.
     */
    public static HH_SALE_DTL getBillLine(JSONObject jo2) throws Exception {
        try {
            HH_SALE_DTL billLine = new HH_SALE_DTL();
            billLine.sMAS_REC_KEY = jo2.optString("MAS_REC_KEY", "");
            billLine.sREC_KEY = jo2.optString("REC_KEY", "");
            billLine.sLINE_NO = jo2.optString("LINE_NO", "");
            billLine.sLINE_TYPE = jo2.optString("LINE_TYPE", "");
            billLine.sPLU_ID = jo2.optString("PLU_ID", "");
            billLine.sSTK_ID = jo2.optString("STK_ID", "");
            billLine.sNAME = jo2.optString("NAME", "");
            billLine.sMODEL = jo2.optString("MODEL", "");
            billLine.dSTK_QTY = new BigDecimal(jo2.optString("STK_QTY", "0"));
            billLine.sUOM_ID = jo2.optString("UOM_ID", "");
            billLine.dUOM_RATIO = new BigDecimal(jo2.optString("UOM_RATIO", "1"));
            billLine.sUOM = jo2.optString("UOM", "");
            billLine.dUOM_QTY = new BigDecimal(jo2.optString("UOM_QTY", "0"));
            billLine.dLIST_PRICE = new BigDecimal(jo2.optString("LIST_PRICE", "0"));
            billLine.dDISC_NUM = new BigDecimal(jo2.optString("DISC_NUM", "0"));
            billLine.sDISC_CHR = jo2.optString("DISC_CHR", "");
            billLine.dNET_PRICE = new BigDecimal(jo2.optString("NET_PRICE", "0"));
            billLine.dLINE_TOTAL_NET = new BigDecimal(jo2.optString("LINE_TOTAL_NET", "0"));
            billLine.sSTKATTR1_ID = jo2.optString("STKATTR1_ID", ""); 
            billLine.sSTKATTR1 = jo2.optString("STKATTR1", ""); 
            if ("*".equals(billLine.sSTKATTR1)) {
                billLine.sSTKATTR1 = "";
            }
            billLine.sSTKATTR2_ID = jo2.optString("STKATTR2_ID", ""); 
            billLine.sSTKATTR2 = jo2.optString("STKATTR2", ""); 
            if ("*".equals(billLine.sSTKATTR2)) {
                billLine.sSTKATTR2 = "";
            }
            billLine.sSTKATTR3_ID = jo2.optString("STKATTR3_ID", ""); 
            billLine.sSTKATTR3 = jo2.optString("STKATTR3", ""); 
            if ("*".equals(billLine.sSTKATTR3)) {
                billLine.sSTKATTR3 = "";
            }
            billLine.sSTKATTR4_ID = jo2.optString("STKATTR4_ID", ""); 
            billLine.sSTKATTR4 = jo2.optString("STKATTR4", ""); 
            if ("*".equals(billLine.sSTKATTR4)) {
                billLine.sSTKATTR4 = "";
            }
            billLine.sSTKATTR5_ID = jo2.optString("STKATTR5_ID", ""); 
            billLine.sSTKATTR5 = jo2.optString("STKATTR5", ""); 
            if ("*".equals(billLine.sSTKATTR5)) {
                billLine.sSTKATTR5 = "";
            }
            billLine.sPICK_FLG = jo2.optString("PICK_FLG", ""); 
            billLine.sREMARK = jo2.optString("REMARK", "");
            return billLine;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Serialises one line under the key names getBillLine reads. Quantities and prices are put as
     * BigDecimal values, and getBillLine reads them back through optString.
     */
    public static JSONObject getItemJson(HH_SALE_DTL line) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("MAS_REC_KEY", line.sMAS_REC_KEY);
        jo.put("REC_KEY", line.sREC_KEY);
        jo.put("LINE_NO", line.iLINE_NO);
        jo.put("LINE_TYPE", line.sLINE_TYPE);
        jo.put("PLU_ID", line.sPLU_ID);
        jo.put("STK_ID", line.sSTK_ID);
        jo.put("NAME", line.sNAME);
        jo.put("MODEL", line.sMODEL);
        jo.put("STK_QTY", line.dSTK_QTY);
        jo.put("UOM_ID", line.sUOM_ID);
        jo.put("UOM_RATIO", line.dUOM_RATIO);
        jo.put("UOM", line.sUOM);
        jo.put("UOM_QTY", line.dUOM_QTY);
        jo.put("LIST_PRICE", line.dLIST_PRICE);
        jo.put("DISC_NUM", line.dDISC_NUM);
        jo.put("DISC_CHR", line.sDISC_CHR);
        jo.put("NET_PRICE", line.dNET_PRICE);
        jo.put("LINE_TOTAL_NET", line.dLINE_TOTAL_NET);
        jo.put("STKATTR1_ID", line.sSTKATTR1_ID);
        jo.put("STKATTR1", line.sSTKATTR1);
        jo.put("STKATTR2_ID", line.sSTKATTR2_ID);
        jo.put("STKATTR2", line.sSTKATTR2);
        jo.put("STKATTR3_ID", line.sSTKATTR3_ID);
        jo.put("STKATTR3", line.sSTKATTR3);
        jo.put("STKATTR4_ID", line.sSTKATTR4_ID);
        jo.put("STKATTR4", line.sSTKATTR4);
        jo.put("STKATTR5_ID", line.sSTKATTR5_ID);
        jo.put("STKATTR5", line.sSTKATTR5);
        jo.put("PICK_FLG", line.sPICK_FLG);
        jo.put("REMARK", line.sREMARK);
        return jo;
    }

    /**
     * Selects the first line whose name equals sNAME exactly, case-sensitive, and returns true. It
     * returns false without moving the cursor when nothing matches or sNAME is null. The loop
     * scans every line but keeps only the first match.
     */
    public boolean findName(String sNAME) throws Exception {
        if (sNAME == null) {
            return false;
        }
        try {
            int index = -1;
            int iSize = m_Line_List.size();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
                if (dtl.sNAME.equals(sNAME)) {
                    if (index == -1) {
                        index = i;
                    }
                }
            }
            if (index != -1) {
                fDetail_GetDtl(index);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The same first-match search, except that a line matches when either its stock id or its PLU
     * id equals the code. One code can therefore match one line by stock id and an earlier one by
     * PLU id, and the earlier line wins.
     */
    public boolean findPLU(String sPLU) throws Exception {
        if (sPLU == null) {
            return false;
        }
        try {
            int index = -1;
            int iSize = m_Line_List.size();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
                if (dtl.sSTK_ID.equals(sPLU) || dtl.sPLU_ID.equals(sPLU)) {
                    if (index == -1) {
                        index = i;
                    }
                }
            }
            if (index != -1) {
                fDetail_GetDtl(index);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Finds the first line whose stock id and all five attribute values equal the arguments
     * exactly. A null attribute argument never equals a line's value, so pass "" for an empty
     * attribute.
     */
    public boolean findSTK(String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) throws Exception {
        if (sSTK_ID == null) {
            return false;
        }
        try {
            int index = -1;
            int iSize = m_Line_List.size();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
                if (dtl.sSTK_ID.equals(sSTK_ID)
                        && dtl.sSTKATTR1.equals(sSTKATTR1)
                        && dtl.sSTKATTR2.equals(sSTKATTR2)
                        && dtl.sSTKATTR3.equals(sSTKATTR3)
                        && dtl.sSTKATTR4.equals(sSTKATTR4)
                        && dtl.sSTKATTR5.equals(sSTKATTR5)) {
                    if (index == -1) {
                        index = i;
                    }
                }
            }
            if (index != -1) {
                fDetail_GetDtl(index);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Tests whether the current line already has this stock id and these attributes, without
     * searching or moving the cursor. It answers false when there are no lines or no current line,
     * so a caller can use it to decide whether findSTK is needed.
     */
    public boolean mappingSTK(String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) throws Exception {
        if (sSTK_ID == null) {
            return false;
        }
        try {
            if (m_Line_List.size() <= 0 || m_Line == null
                    || !m_Line.sSTK_ID.equals(sSTK_ID)
                    || !m_Line.sSTKATTR1.equals(sSTKATTR1)
                    || !m_Line.sSTKATTR2.equals(sSTKATTR2)
                    || !m_Line.sSTKATTR3.equals(sSTKATTR3)
                    || !m_Line.sSTKATTR4.equals(sSTKATTR4)
                    || !m_Line.sSTKATTR5.equals(sSTKATTR5)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stages a new unit quantity on the current line and returns two SQL statements: the line
     * update, then a header update that re-sums all three totals from the database rows. For
     * example, quantity 4 with ratio 6 and net price 2.50 stages stock quantity 24 and line total
     * 10.00. Nothing live changes until completeModifyUOM_QTY runs, and a null cursor throws
     * NullPointerException.
     */
    public String[] startModifyUOM_QTY(BigDecimal dUOM_QTY_TEMP) throws Exception {
        try {
            if (dUOM_QTY_TEMP == null) {
                throw new Exception("qty is null");
            }
            m_Line.dUOM_QTY_TEMP = dUOM_QTY_TEMP;
            m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO);
            m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
            // Keys go through toKeyLiteral and are inserted without quotes; a key that is not
            // numeric throws before any SQL is returned.
            String sLineKey = toKeyLiteral(m_Line.sREC_KEY);
            String sMasKey = toKeyLiteral(sREC_KEY);
            String str_sql = "update HH_SALE_DTL set STK_QTY = " + m_Line.dSTK_QTY_TEMP + ","
                    + "UOM_QTY = " + m_Line.dUOM_QTY_TEMP + ","
                    + "LINE_TOTAL_NET = " + m_Line.dLINE_TOTAL_NET_TEMP + " "
                    + "where REC_KEY = " + sLineKey;
            // nvl supplies 0 when the document has no rows, so the header totals are never set to
            // null.
            String str_sql2 = "update HH_SALE_MAS set "
                    + "SALE_TOTAL = (select nvl(sum(LINE_TOTAL_NET),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + "),"
                    + "UOM_QTY_TOTAL = (select nvl(sum(UOM_QTY),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + "),"
                    + "STK_QTY_TOTAL = (select nvl(sum(STK_QTY),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + ") "
                    + "where REC_KEY = " + sMasKey;
            return new String[]{str_sql, str_sql2};
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Copies the three staged values into the live fields and recalculates the header totals. It
     * must follow startModifyUOM_QTY on the same current line; otherwise it copies whatever the
     * staging fields last held.
     */
    public boolean completeModifyUOM_QTY() throws Exception {
        try {
            m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
            m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
            m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stages a discount percentage. Net price is list price times (100 minus the discount) divided
     * by 100, rounded half-up to 2 places, and the line total uses the unchanged unit quantity.
     * For example, list 10.00 with discount 15 gives 10.00 × 85 / 100 = 8.50, and 3 units give
     * 25.50. The header SQL re-sums only SALE_TOTAL, since quantities do not change.
     */
    public String[] startModifyDISC_NUM(BigDecimal dDISC_NUM_TEMP) throws Exception {
        try {
            if (dDISC_NUM_TEMP == null) {
                throw new Exception("DISC_NUM is null");
            }
            m_Line.dDISC_NUM_TEMP = dDISC_NUM_TEMP;
            m_Line.dNET_PRICE_TEMP = m_Line.dLIST_PRICE.multiply(new BigDecimal("100").subtract(m_Line.dDISC_NUM_TEMP)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
            m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE_TEMP.multiply(m_Line.dUOM_QTY);
            String sLineKey = toKeyLiteral(m_Line.sREC_KEY);
            String sMasKey = toKeyLiteral(sREC_KEY);
            String str_sql = "update HH_SALE_DTL set DISC_NUM = " + m_Line.dDISC_NUM_TEMP + ","
                    + "NET_PRICE = " + m_Line.dNET_PRICE_TEMP + ","
                    + "LINE_TOTAL_NET = " + m_Line.dLINE_TOTAL_NET_TEMP + " "
                    + "where REC_KEY = " + sLineKey;
            String str_sql2 = "update HH_SALE_MAS set "
                    + "SALE_TOTAL = (select nvl(sum(LINE_TOTAL_NET),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + ") "
                    + "where REC_KEY = " + sMasKey;
            return new String[]{str_sql, str_sql2};
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Applies the discount, net price and line total staged by startModifyDISC_NUM, then
     * recalculates.
     */
    public boolean completeModifyDISC_NUM() throws Exception {
        try {
            m_Line.dDISC_NUM = m_Line.dDISC_NUM_TEMP;
            m_Line.dNET_PRICE = m_Line.dNET_PRICE_TEMP;
            m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stages a change of unit. List and net prices are scaled by the new ratio over the old ratio,
     * rounded half-up to 2 places. The unit quantity is kept, and stock quantity becomes unit
     * quantity times the new ratio. For example, net 2.00 at ratio 1 with 3 units, moving to ratio
     * 12, gives net 24.00, stock quantity 36 and line total 72.00. A current ratio of zero makes
     * the divide throw ArithmeticException, and a null sUOM throws when quoted.
     */
    public String[] startModifyUOM(String sUOM, BigDecimal dUOM_RATIO_TEMP) throws Exception {
        try {
            if (dUOM_RATIO_TEMP == null) {
                throw new Exception("UOM_RATIO is null");
            }
            m_Line.dLIST_PRICE_TEMP = m_Line.dLIST_PRICE.multiply(dUOM_RATIO_TEMP).divide(m_Line.dUOM_RATIO, 2, BigDecimal.ROUND_HALF_UP);
            m_Line.dNET_PRICE_TEMP = m_Line.dNET_PRICE.multiply(dUOM_RATIO_TEMP).divide(m_Line.dUOM_RATIO, 2, BigDecimal.ROUND_HALF_UP);
            m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY.multiply(dUOM_RATIO_TEMP);
            m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE_TEMP.multiply(m_Line.dUOM_QTY);
            String sLineKey = toKeyLiteral(m_Line.sREC_KEY);
            String sMasKey = toKeyLiteral(sREC_KEY);
            // Single quotes in the unit text are doubled so the value stays one SQL string
            // literal.
            String str_sql = "update HH_SALE_DTL set UOM = '" + sUOM.replaceAll("'", "''") + "',"
                    + "UOM_RATIO = " + dUOM_RATIO_TEMP + ","
                    + "STK_QTY = " + m_Line.dSTK_QTY_TEMP + ","
                    + "LIST_PRICE = " + m_Line.dLIST_PRICE_TEMP + ","
                    + "NET_PRICE = " + m_Line.dNET_PRICE_TEMP + ","
                    + "LINE_TOTAL_NET = " + m_Line.dLINE_TOTAL_NET_TEMP + " "
                    + "where REC_KEY = " + sLineKey;
            String str_sql2 =
                    "update HH_SALE_MAS set "
                    + "SALE_TOTAL = (select nvl(sum(LINE_TOTAL_NET),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + "),"
                    + "UOM_QTY_TOTAL = (select nvl(sum(UOM_QTY),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + "),"
                    + "STK_QTY_TOTAL = (select nvl(sum(STK_QTY),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + ") "
                    + "where REC_KEY = " + sMasKey;
            return new String[]{str_sql, str_sql2};
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Applies the new unit and ratio, which are passed again rather than staged, together with the
     * staged stock quantity and prices. Callers must pass the same sUOM and ratio they gave
     * startModifyUOM, or the line will hold a mix of old and new values.
     */
    public boolean completeModifyUOM(String sUOM, BigDecimal dUOM_RATIO) throws Exception {
        try {
            m_Line.sUOM = sUOM;
            m_Line.dUOM_RATIO = dUOM_RATIO;
            m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
            m_Line.dLIST_PRICE = m_Line.dLIST_PRICE_TEMP;
            m_Line.dNET_PRICE = m_Line.dNET_PRICE_TEMP;
            m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stages a new net price and back-computes the list price as net × 100 / (100 − discount),
     * rounded half-up to 2 places. For example, net 8.50 with discount 15 gives 850 / 85 = 10.00.
     * A discount of exactly 100 divides by zero and throws ArithmeticException. Only SALE_TOTAL is
     * re-summed on the header.
     */
    public String[] startModifyNET_PRICE(BigDecimal dNET_PRICE_TEMP) throws Exception {
        try {
            if (dNET_PRICE_TEMP == null) {
                throw new Exception("netPrice is null");
            }
            m_Line.dNET_PRICE_TEMP = dNET_PRICE_TEMP;
            m_Line.dLIST_PRICE_TEMP = m_Line.dNET_PRICE_TEMP.multiply(new BigDecimal("100")).divide(new BigDecimal("100").subtract(m_Line.dDISC_NUM), 2, BigDecimal.ROUND_HALF_UP);
            m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE_TEMP.multiply(m_Line.dUOM_QTY);
            String sLineKey = toKeyLiteral(m_Line.sREC_KEY);
            String sMasKey = toKeyLiteral(sREC_KEY);
            String str_sql = "update HH_SALE_DTL set NET_PRICE = " + m_Line.dNET_PRICE_TEMP + ","
                    + "LIST_PRICE = " + m_Line.dLIST_PRICE_TEMP + ","
                    + "LINE_TOTAL_NET = " + m_Line.dLINE_TOTAL_NET_TEMP + " "
                    + "where REC_KEY = " + sLineKey;
            String str_sql2 = "update HH_SALE_MAS set "
                    + "SALE_TOTAL = (select nvl(sum(LINE_TOTAL_NET),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + ") "
                    + "where REC_KEY = " + sMasKey;
            return new String[]{str_sql, str_sql2};
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Applies the staged list price, net price and line total, then recalculates.
     */
    public boolean completeModifyNET_PRICE() throws Exception {
        try {
            m_Line.dLIST_PRICE = m_Line.dLIST_PRICE_TEMP;
            m_Line.dNET_PRICE = m_Line.dNET_PRICE_TEMP;
            m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the SQL for a new remark on the current line; null becomes "" and single quotes are
     * doubled. No staging field is used, so completeModifyREMARK must be given the value itself.
     */
    public String startModifyREMARK(String sREMARK_TEMP) throws Exception {
        try {
            if (sREMARK_TEMP == null) {
                sREMARK_TEMP = "";
            }
            String str_sql = "update HH_SALE_DTL set REMARK = '" + sREMARK_TEMP.replaceAll("'", "''") + "' "
                    + "where REC_KEY = " + toKeyLiteral(m_Line.sREC_KEY);
            return str_sql;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stores the remark exactly as given, without the null-to-empty conversion the start method
     * applies. Totals are unaffected, so nothing is recalculated.
     */
    public boolean completeModifyREMARK(String sREMARK) throws Exception {
        try {
            m_Line.sREMARK = sREMARK;
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the SQL that sets a pick flag on one line, using the current line when line is null.
     * The flag value is not checked; fCompleteCheck2 and the SORT_ALL list recognise only "Y" and
     * "N".
     */
    public String startModifyPICK_FLG(HH_SALE_DTL line, String sPICK_FLG_TEMP) throws Exception {
        try {
            if (line == null) {
                line = m_Line;
            }
            if (sPICK_FLG_TEMP == null) {
                throw new Exception("sPICK_FLG is null");
            }
            String str_sql = "update HH_SALE_DTL set PICK_FLG = '" + sPICK_FLG_TEMP.replaceAll("'", "''") + "' "
                    + "where REC_KEY = " + toKeyLiteral(line.sREC_KEY);
            return str_sql;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sets the flag on the given line, or on the current one when line is null, and recalculates.
     */
    public boolean completeModifyPICK_FLG(HH_SALE_DTL line, String sPICK_FLG) throws Exception {
        try {
            if (line == null) {
                line = m_Line;
            }
            line.sPICK_FLG = sPICK_FLG;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds one SQL statement that sets the flag on every row keyed to this header's REC_KEY,
     * rather than one statement per line.
     */
    public String startModifyAllPICK_FLG(String sPICK_FLG_TEMP) throws Exception {
        try {
            if (sPICK_FLG_TEMP == null) {
                throw new Exception("sPICK_FLG is null");
            }
            String str_sql = "update HH_SALE_DTL set PICK_FLG = '" + sPICK_FLG_TEMP.replaceAll("'", "''") + "' "
                    + "where MAS_REC_KEY = " + toKeyLiteral(sREC_KEY);
            return str_sql;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sets the same flag on each line in memory, matching the statement from
     * startModifyAllPICK_FLG, then recalculates.
     */
    public boolean completeModifyAllPICK_FLG(String sPICK_FLG) throws Exception {
        try {
            int iSize = m_Line_List.size();
            for (int i = 0; i < iSize; i++) {
                m_Line_List.get(i).sPICK_FLG = sPICK_FLG;
            }
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Requires a current line. It returns the row delete followed by a header update that re-sums
     * the totals over the remaining rows.
     */
    public String[] startDelete() throws Exception {
        try {
            if (m_Line == null) {
                throw new Exception("line is null");
            }
            String sLineKey = toKeyLiteral(m_Line.sREC_KEY);
            String sMasKey = toKeyLiteral(sREC_KEY);
            String str_sql = "delete from HH_SALE_DTL where REC_KEY = " + sLineKey;
            String str_sql2 = "update HH_SALE_MAS set "
                    + "SALE_TOTAL = (select nvl(sum(LINE_TOTAL_NET),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + "),"
                    + "UOM_QTY_TOTAL = (select nvl(sum(UOM_QTY),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + "),"
                    + "STK_QTY_TOTAL = (select nvl(sum(STK_QTY),0) from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey + ") "
                    + "where REC_KEY = " + sMasKey;
            return new String[]{str_sql, str_sql2};
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes the current line from the list through fDetail_Delete(), which selects a
     * neighbouring line and recalculates. That call's boolean result is ignored, so this method
     * returns true even when the line was not found.
     */
    public boolean completeDelete() throws Exception {
        try {
            fDetail_Delete();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Throws on a document with no lines. Otherwise it returns a delete of every line row for this
     * header and an update that zeroes the header totals. Nothing changes in memory until
     * completeClear.
     */
    public String[] startClear() throws Exception {
        try {
            if (m_Line_List.size() <= 0) {
                throw new Exception("No line");
            }
            String sMasKey = toKeyLiteral(sREC_KEY);
            String str_sql = "delete from HH_SALE_DTL where MAS_REC_KEY = " + sMasKey;
            String str_sql2 = "update HH_SALE_MAS set SALE_TOTAL = 0,UOM_QTY_TOTAL = 0,STK_QTY_TOTAL = 0 where REC_KEY = " + sMasKey;
            return new String[]{str_sql, str_sql2};
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Empties the line list and the cursor through fInit, which also zeroes the totals.
     */
    public boolean completeClear() throws Exception {
        try {
            fInit();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds only the header delete; no statement for the line rows is included.
     */
    public String startUndo() throws Exception {
        try {
            String str_sql = "delete from HH_SALE_MAS where REC_KEY = " + toKeyLiteral(sREC_KEY);
            return str_sql;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the SQL that sets status "E", which getStatusName shows as "Cancel"; completeCancel
     * mirrors the change in memory.
     */
    public String startCancel() throws Exception {
        try {
            String str_sql = "update HH_SALE_MAS set STATUS = 'E' where REC_KEY = " + toKeyLiteral(sREC_KEY);
            return str_sql;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Turns a key into the numeric literal used in the SQL above. Surrounding spaces are trimmed
     * and the text is parsed as a number, so " 0012 " becomes 12. A non-numeric key throws
     * NumberFormatException and a null key throws NullPointerException, before any statement is
     * built.
     */
    private static String toKeyLiteral(String sKey) {
        return new BigDecimal(sKey.trim()).toPlainString();
    }

    /**
     * Marks the in-memory document as cancelled and refreshes the display name; lines and totals
     * do not change.
     */
    public boolean completeCancel() throws Exception {
        try {
            sSTATUS = "E";
            sSTATUS_NAME = getStatusName(sSTATUS);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the lines to display for a sort code. SORT_NO gives a new list in document order, so
     * removing entries from it leaves the document intact. An unrecognised code returns
     * m_Line_List itself, so changes to that result change the document. The raw ArrayList return
     * type means callers must cast elements to HH_SALE_DTL.
     */
    public ArrayList getSortLineList(int sortType) {
        int iSize = m_Line_List.size();
        ArrayList<HH_SALE_DTL> lineList = null;
        if (sortType == SORT_NO) {
            lineList = new ArrayList<HH_SALE_DTL>();
            for (int i = 0; i < iSize; i++) {
                lineList.add(m_Line_List.get(i));
            }
        } else if (sortType == SORT_ALL) {
            // only lines not yet picked are listed
            lineList = new ArrayList<HH_SALE_DTL>();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
                if ("N".equals(dtl.sPICK_FLG)) {
                    lineList.add(dtl);
                }
            }
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
            }
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
            }
        } else if (sortType == SORT_PICK_NO) {
            lineList = new ArrayList<HH_SALE_DTL>();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
            }
        } else if (sortType == SORT_PICK_YES) {
            lineList = new ArrayList<HH_SALE_DTL>();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
            }
        } else if (sortType == SORT_PICK_YES_QTY) {
            lineList = new ArrayList<HH_SALE_DTL>();
            for (int i = 0; i < iSize; i++) {
                HH_SALE_DTL dtl = m_Line_List.get(i);
            }
        } else {
            lineList = m_Line_List;
        }
        return lineList;
    }

}
