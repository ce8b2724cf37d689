/*
 * Holds one document line as public fields, plus two child lists, detail rows and attachments,
 * each with a cursor field naming the current element. The first/previous/next/last and
 * get-by-index or get-by-object methods move a cursor and stamp the chosen element's iSequence
 * with its list position; delete and find methods reuse fDetail_GetDtl to reposition it. Edits to
 * the current detail take two calls: a startModify method returns an SQL update string keyed by
 * that detail's REC_KEY, and the matching completeModify method writes the value into the
 * in-memory detail. getItemJson flattens most line fields into a JSONObject. Most methods return
 * false instead of throwing, and navigation failures clear the cursor.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public class HH7_LINE implements Serializable {

    public int iSequence = 0;

    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public int iLINE_NO = 0;
    public boolean bCHECK_FLG = false;
    public String sSRC_DOC_DOC_ID = "";
    public String sSRC_REC_KEY = "";
    public String sLINE_TYPE = "";
    public String sPLU_ID = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public String sMODEL = "";
    /**
     * Stock and unit quantities start at ONE, so a new line counts as one unit until it is set;
     * the change, price and total fields below start at ZERO.
     */
    public BigDecimal dSRC_STK_QTY = BigDecimal.ONE;
    public BigDecimal dSTK_QTY = BigDecimal.ONE;
    public BigDecimal dSTK_QTY_TEMP = BigDecimal.ONE;
    public String sUOM_ID = "";
    public String sUOM_ID_NAME = "";
    public String sUOM = "";
    public String sUOM_NAME = "";
    public BigDecimal dUOM_RATIO = BigDecimal.ONE;
    /**
     * fCaculate uses this unit quantity, not dSTK_QTY, to build dLINE_TOTAL_NET.
     */
    public BigDecimal dUOM_QTY = BigDecimal.ONE;
    public BigDecimal dUOM_QTY_TEMP = BigDecimal.ONE;
    public BigDecimal dCHANGE_QTY = BigDecimal.ZERO;
    public BigDecimal dCHANGE_QTY_TEMP = BigDecimal.ZERO;
    public BigDecimal dLIST_PRICE = BigDecimal.ZERO;
    public BigDecimal dDISC_NUM = BigDecimal.ZERO;
    public String sDISC_CHR = "";
    public BigDecimal dNET_PRICE = BigDecimal.ZERO;
    public BigDecimal dNET_PRICE_TEMP = BigDecimal.ZERO;
    public BigDecimal dLINE_TOTAL_NET = BigDecimal.ZERO;
    public BigDecimal dLINE_TOTAL_NET_TEMP = BigDecimal.ZERO;
    public String sSTKATTR1_ID = "";
    public String sSTKATTR1 = "";
    public String sSTKATTR2_ID = "";
    public String sSTKATTR2 = "";
    public String sSTKATTR3_ID = "";
    public String sSTKATTR3 = "";
    public String sSTKATTR4_ID = "";
    public String sSTKATTR4 = "";
    public String sSTKATTR5_ID = "";
    public String sSTKATTR5 = "";
    /**
     * Batch and serial control flags are "N"/"Y"-style strings defaulting to "N", unlike the
     * boolean bCHECK_FLG.
     */
    public String sBATCH1_CONT_FLG = "N";
    public String sBATCH2_CONT_FLG = "N";
    public String sBATCH3_CONT_FLG = "N";
    public String sBATCH4_CONT_FLG = "N";
    public String sSRN_CONT_FLG = "N";
    public String sBATCH_ID1 = "";
    public String sBATCH_ID2 = "";
    public String sBATCH_ID3 = "";
    public String sBATCH_ID4 = "";
    public String sPICK_FLG = "N";
    public String sPICK_FLG_TEMP = "N";
    public String sBIN_ID = "";
    public String sDEF_BIN_ID = "";
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sSTORE_ID_TEMP = "";
    public String sSTORE_NAME_TEMP = "";
    public BigDecimal dDEFECT_QTY = BigDecimal.ZERO;
    public BigDecimal dDEMAGE_QTY = BigDecimal.ZERO;
    public BigDecimal dSHORTAGE_QTY = BigDecimal.ZERO;
    public BigDecimal dEXCESS_QTY = BigDecimal.ZERO;
    public BigDecimal dINVESTIGATION_QTY = BigDecimal.ZERO;
    public BigDecimal dOTHER_QTY = BigDecimal.ZERO;
    public BigDecimal dOTHER_QTY_TEMP = BigDecimal.ZERO;
    public String sPOSITION = "";
    public BigDecimal dPACK_QTY = BigDecimal.ZERO;
    public String sREMARK = "";
    public String sREMARK_TEMP = "";
    public String sREF1 = "";
    public String sREF2 = "";
    public String sREF3 = "";
    public String sREF4 = "";

    /**
     * Raw lists, typed only through the constructor, so every read casts to the element type; a
     * wrong element fails at the cast, which the navigation methods catch and turn into false with
     * a null cursor.
     */
    public ArrayList m_Line_Dtl_List = new ArrayList<HH7_LINE_DTL>();
    public ArrayList m_Line_Attach_List = new ArrayList<HH7_LINE_ATTACH>();

    /**
     * Current detail row: set by navigation, find, add and delete methods, and read by every
     * startModify and completeModify method, which throw NullPointerException when it is null.
     */
    public HH7_LINE_DTL m_Line_Dtl;

    /**
     * Current attachment, moved only by the fDetail_GetAttach methods.
     */
    public HH7_LINE_ATTACH m_Line_Attach;

    public String sMessage = "";

    /**
     * Empties both child lists and clears both cursors; the line's own fields keep their values,
     * so this is what to call before reloading the children.
     */
    public boolean fInit() {
        try {
            m_Line_Dtl_List.clear();
            m_Line_Dtl = null;

            m_Line_Attach_List.clear();
            m_Line_Attach = null;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Line total is net price times unit quantity, e.g. 2.50 × 4 = 10.00; if either value is null
     * the exception is swallowed and the previous total stays.
     */
    public void fCaculate() {
        try {
            dLINE_TOTAL_NET = dNET_PRICE.multiply(dUOM_QTY);
        } catch (Exception ex) {

        }
    }

    /**
     * Keys are the field names without their type prefix; the _TEMP copies, batch IDs, check flag,
     * UOM and store display names, position and pack quantity are left out. A null argument throws
     * NullPointerException.
     */
    public static JSONObject getItemJson(HH7_LINE lineDTO) throws Exception {
        JSONObject itemJson = new JSONObject();

        itemJson.put("MAIN_REC_KEY", lineDTO.sMAIN_REC_KEY);
        itemJson.put("MAS_REC_KEY", lineDTO.sMAS_REC_KEY);
        itemJson.put("REC_KEY", lineDTO.sREC_KEY);
        itemJson.put("LINE_NO", lineDTO.iLINE_NO);
        itemJson.put("SRC_DOC_DOC_ID", lineDTO.sSRC_DOC_DOC_ID);
        itemJson.put("SRC_REC_KEY", lineDTO.sSRC_REC_KEY);
        itemJson.put("LINE_TYPE", lineDTO.sLINE_TYPE);
        itemJson.put("PLU_ID", lineDTO.sPLU_ID);
        itemJson.put("STK_ID", lineDTO.sSTK_ID);
        itemJson.put("NAME", lineDTO.sNAME);
        itemJson.put("MODEL", lineDTO.sMODEL);
        itemJson.put("SRC_STK_QTY", lineDTO.dSRC_STK_QTY);
        itemJson.put("STK_QTY", lineDTO.dSTK_QTY);
        itemJson.put("UOM_ID", lineDTO.sUOM_ID);
        itemJson.put("UOM_RATIO", lineDTO.dUOM_RATIO);
        itemJson.put("UOM", lineDTO.sUOM);
        itemJson.put("UOM_QTY", lineDTO.dUOM_QTY);
        itemJson.put("CHANGE_QTY", lineDTO.dCHANGE_QTY);
        itemJson.put("LIST_PRICE", lineDTO.dLIST_PRICE);
        itemJson.put("DISC_NUM", lineDTO.dDISC_NUM);
        itemJson.put("DISC_CHR", lineDTO.sDISC_CHR);
        itemJson.put("NET_PRICE", lineDTO.dNET_PRICE);
        itemJson.put("LINE_TOTAL_NET", lineDTO.dLINE_TOTAL_NET);
        itemJson.put("STKATTR1_ID", lineDTO.sSTKATTR1_ID);
        itemJson.put("STKATTR1", lineDTO.sSTKATTR1);
        itemJson.put("STKATTR2_ID", lineDTO.sSTKATTR2_ID);
        itemJson.put("STKATTR2", lineDTO.sSTKATTR2);
        itemJson.put("STKATTR3_ID", lineDTO.sSTKATTR3_ID);
        itemJson.put("STKATTR3", lineDTO.sSTKATTR3);
        itemJson.put("STKATTR4_ID", lineDTO.sSTKATTR4_ID);
        itemJson.put("STKATTR4", lineDTO.sSTKATTR4);
        itemJson.put("STKATTR5_ID", lineDTO.sSTKATTR5_ID);
        itemJson.put("STKATTR5", lineDTO.sSTKATTR5);
        itemJson.put("BIN_ID", lineDTO.sBIN_ID);
        itemJson.put("DEF_BIN_ID", lineDTO.sDEF_BIN_ID);
        itemJson.put("BATCH1_CONT_FLG", lineDTO.sBATCH1_CONT_FLG);
        itemJson.put("BATCH2_CONT_FLG", lineDTO.sBATCH2_CONT_FLG);
        itemJson.put("BATCH3_CONT_FLG", lineDTO.sBATCH3_CONT_FLG);
        itemJson.put("BATCH4_CONT_FLG", lineDTO.sBATCH4_CONT_FLG);
        itemJson.put("SRN_CONT_FLG", lineDTO.sSRN_CONT_FLG);
        itemJson.put("PICK_FLG", lineDTO.sPICK_FLG);
        itemJson.put("REMARK", lineDTO.sREMARK);
        itemJson.put("REF1", lineDTO.sREF1);
        itemJson.put("REF2", lineDTO.sREF2);
        itemJson.put("REF3", lineDTO.sREF3);
        itemJson.put("REF4", lineDTO.sREF4);
        itemJson.put("DEFECT_QTY", lineDTO.dDEFECT_QTY);
        itemJson.put("DEMAGE_QTY", lineDTO.dDEMAGE_QTY);
        itemJson.put("SHORTAGE_QTY", lineDTO.dSHORTAGE_QTY);
        itemJson.put("EXCESS_QTY", lineDTO.dEXCESS_QTY);
        itemJson.put("INVESTIGATION_QTY", lineDTO.dINVESTIGATION_QTY);
        itemJson.put("OTHER_QTY", lineDTO.dOTHER_QTY);
        itemJson.put("STORE_ID", lineDTO.sSTORE_ID);
        itemJson.put("STORE_NAME", lineDTO.sSTORE_NAME);

        return itemJson;
    }

    /**
     * Returns the detail at the index without moving the cursor, though it still overwrites that
     * element's iSequence; an out-of-range index throws IndexOutOfBoundsException to the caller.
     */
    public HH7_LINE_DTL fDetail_Get2(int iSequence) {
        HH7_LINE_DTL hh7_line_dtl;
        try {
            hh7_line_dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iSequence);
            hh7_line_dtl.iSequence = iSequence;

            return hh7_line_dtl;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * An empty list clears the cursor and still returns true, so true here means no error, not
     * that a row was found.
     */
    public boolean fDetail_GetDtl_First() {
        try {
            if (m_Line_Dtl_List.size() <= 0) {
                m_Line_Dtl = null;

                return true;
            }

            m_Line_Dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(0);
            m_Line_Dtl.iSequence = 0;

            return true;
        } catch (Exception ex) {
            m_Line_Dtl = null;

            return false;
        }
    }

    /**
     * Finds the cursor with indexOf, which matches by identity because the detail type does not
     * override equals; a null or removed cursor gives -1 and is treated as the first row. The
     * cursor never moves below 0, e.g. a cursor at index 2 moves to 1 and one at 0 stays at 0.
     */
    public boolean fDetail_GetDtl_Previous() {
        try {
            int iCurrentIndex = 0;
            int iNewIndex = 0;
            if (m_Line_Dtl_List.size() <= 0) {
                m_Line_Dtl = null;

                return true;
            }

            iCurrentIndex = m_Line_Dtl_List.indexOf(m_Line_Dtl);
            if (iCurrentIndex < 0 || iCurrentIndex > m_Line_Dtl_List.size()) {
                iCurrentIndex = 0;
            }

            if (iCurrentIndex == 0) {
                iNewIndex = 0;
            } else {
                iNewIndex = iCurrentIndex - 1;
            }

            m_Line_Dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iNewIndex);
            m_Line_Dtl.iSequence = iNewIndex;

            return true;
        } catch (Exception ex) {
            m_Line_Dtl = null;

            return false;
        }
    }

    /**
     * A cursor that is not in the list is treated as the last row, so the call stays there. With
     * five rows a cursor at 1 moves to 2 and one at 4 stays at 4.
     */
    public boolean fDetail_GetDtl_Next() {
        try {
            int iCurrentIndex = 0;
            int iNewIndex = 0;
            if (m_Line_Dtl_List.size() <= 0) {
                m_Line_Dtl = null;

                return true;
            }

            iCurrentIndex = m_Line_Dtl_List.indexOf(m_Line_Dtl);
            if (iCurrentIndex < 0 || iCurrentIndex > m_Line_Dtl_List.size()) {
                iCurrentIndex = m_Line_Dtl_List.size() - 1;
            }

            if (iCurrentIndex == m_Line_Dtl_List.size() - 1) {
                iNewIndex = m_Line_Dtl_List.size() - 1;
            } else {
                iNewIndex = iCurrentIndex + 1;
            }

            m_Line_Dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iNewIndex);
            m_Line_Dtl.iSequence = iNewIndex;

            return true;
        } catch (Exception ex) {
            m_Line_Dtl = null;

            return false;
        }
    }

    /**
     * Same empty-list rule as the first-row method: the cursor is cleared and true is returned.
     */
    public boolean fDetail_GetDtl_Last() {
        try {
            if (m_Line_Dtl_List.size() <= 0) {
                m_Line_Dtl = null;

                return true;
            }

            int il = m_Line_Dtl_List.size() - 1;

            m_Line_Dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(il);
            m_Line_Dtl.iSequence = il;

            return true;
        } catch (Exception ex) {
            m_Line_Dtl = null;

            return false;
        }
    }

    /**
     * Reading the element first makes a bad index throw before anything is removed, so it returns
     * false with the list intact. After removal the row that slid into the same index becomes
     * current, else the new last row, else nothing. With three rows, deleting index 0 selects the
     * former second row at 0, and deleting index 2 leaves two rows and selects index 1.
     */
    public boolean fDetail_Delete(int iSequence) {
        try {
            HH7_LINE_DTL hh7_line_dtl;

            hh7_line_dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iSequence);
            m_Line_Dtl = hh7_line_dtl;

            m_Line_Dtl_List.remove(iSequence);

            if (iSequence >= 0 && iSequence < m_Line_Dtl_List.size()) {
                fDetail_GetDtl(iSequence);
            } else if (m_Line_Dtl_List.size() > 0) {
                fDetail_GetDtl(m_Line_Dtl_List.size() - 1);
            } else {
                m_Line_Dtl = null;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null cursor means nothing to delete and returns true; a cursor that is not in the list,
     * found by identity, returns false without changes.
     */
    public boolean fDetail_Delete() {
        try {
            int iSequence = 0;

            if (null == m_Line_Dtl) {
                return true;
            }

            iSequence = m_Line_Dtl_List.indexOf(m_Line_Dtl);
            if (iSequence >= 0) {
                return fDetail_Delete(iSequence);
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Attachment counterpart of fDetail_Get2: the cursor stays where it is, and a bad index
     * throws.
     */
    public HH7_LINE_ATTACH fDetail_GetAttach2(int iSequence) {
        HH7_LINE_ATTACH hH7_LINE_ATTACH;
        try {
            hH7_LINE_ATTACH = (HH7_LINE_ATTACH) m_Line_Attach_List.get(iSequence);
            hH7_LINE_ATTACH.iSequence = iSequence;

            return hH7_LINE_ATTACH;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Attachment counterparts of the detail navigation follow, with the same empty-list, not-found
     * and boundary rules applied to m_Line_Attach.
     */
    public boolean fDetail_GetAttach_First() {
        try {
            if (m_Line_Attach_List.size() <= 0) {
                m_Line_Attach = null;

                return true;
            }

            m_Line_Attach = (HH7_LINE_ATTACH) m_Line_Attach_List.get(0);
            m_Line_Attach.iSequence = 0;

            return true;
        } catch (Exception ex) {
            m_Line_Attach = null;

            return false;
        }
    }

    /**
     * Steps back one attachment, staying at index 0; an attachment cursor missing from the list
     * starts from 0.
     */
    public boolean fDetail_GetAttach_Previous() {
        try {
            int iCurrentIndex = 0;
            int iNewIndex = 0;
            if (m_Line_Attach_List.size() <= 0) {
                m_Line_Attach = null;

                return true;
            }

            iCurrentIndex = m_Line_Attach_List.indexOf(m_Line_Attach);
            if (iCurrentIndex < 0 || iCurrentIndex > m_Line_Attach_List.size()) {
                iCurrentIndex = 0;
            }

            if (iCurrentIndex == 0) {
                iNewIndex = 0;
            } else {
                iNewIndex = iCurrentIndex - 1;
            }

            m_Line_Attach = (HH7_LINE_ATTACH) m_Line_Attach_List.get(iNewIndex);
            m_Line_Attach.iSequence = iNewIndex;

            return true;
        } catch (Exception ex) {
            m_Line_Attach = null;

            return false;
        }
    }

    /**
     * Steps forward one attachment, staying at the last index; a missing attachment cursor starts
     * from the last index.
     */
    public boolean fDetail_GetAttach_Next() {
        try {
            int iCurrentIndex = 0;
            int iNewIndex = 0;
            if (m_Line_Attach_List.size() <= 0) {
                m_Line_Attach = null;

                return true;
            }

            iCurrentIndex = m_Line_Attach_List.indexOf(m_Line_Attach);
            if (iCurrentIndex < 0 || iCurrentIndex > m_Line_Attach_List.size()) {
                iCurrentIndex = m_Line_Attach_List.size() - 1;
            }

            if (iCurrentIndex == m_Line_Attach_List.size() - 1) {
                iNewIndex = m_Line_Attach_List.size() - 1;
            } else {
                iNewIndex = iCurrentIndex + 1;
            }

            m_Line_Attach = (HH7_LINE_ATTACH) m_Line_Attach_List.get(iNewIndex);
            m_Line_Attach.iSequence = iNewIndex;

            return true;
        } catch (Exception ex) {
            m_Line_Attach = null;

            return false;
        }
    }

    /**
     * Selects the last attachment, or clears the cursor and returns true when there are none.
     */
    public boolean fDetail_GetAttach_Last() {
        try {
            if (m_Line_Attach_List.size() <= 0) {
                m_Line_Attach = null;

                return true;
            }

            int il = m_Line_Attach_List.size() - 1;

            m_Line_Attach = (HH7_LINE_ATTACH) m_Line_Attach_List.get(il);
            m_Line_Attach.iSequence = il;

            return true;
        } catch (Exception ex) {
            m_Line_Attach = null;

            return false;
        }
    }

    /**
     * Looks the row up by identity, not by field values; an object that is not in the list returns
     * false and leaves the current cursor untouched.
     */
    public boolean fDetail_GetDtl(HH7_LINE_DTL hH7_LINE_DTL) {
        try {
            int iSequence = m_Line_Dtl_List.indexOf(hH7_LINE_DTL);
            if (iSequence >= 0) {
                return fDetail_GetDtl(iSequence);
            } else {
                return false;
            }
        } catch (Exception ex) {
            m_Line_Dtl = null;

            return false;
        }
    }

    /**
     * Every successful selection passes through here, so iSequence on the current row always
     * matches its list index at the moment of selection; later removals earlier in the list make
     * it stale.
     */
    public boolean fDetail_GetDtl(int iSequence) {
        try {
            m_Line_Dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iSequence);
            m_Line_Dtl.iSequence = iSequence;

            return true;
        } catch (Exception ex) {
            m_Line_Dtl = null;

            return false;
        }
    }

    /**
     * Creates a detail linked to this line, taking its MAS_REC_KEY from this line's REC_KEY and
     * sharing MAIN_REC_KEY, but does not add it to the list; fDetail_AddToList must follow.
     */
    public boolean fDetail_Dtl_Addnew() {
        try {
            m_Line_Dtl = new HH7_LINE_DTL();
            m_Line_Dtl.sMAIN_REC_KEY = sMAIN_REC_KEY;
            m_Line_Dtl.sMAS_REC_KEY = sREC_KEY;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends whatever the cursor holds, including null if nothing was created. Calling it twice
     * adds the same object twice, and the identity lookups then only ever find the first copy.
     */
    public boolean fDetail_AddToList() {
        try {
            m_Line_Dtl_List.add(m_Line_Dtl);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends the given row and makes it current; unlike fDetail_Dtl_Addnew, no parent keys are
     * copied onto it.
     */
    public boolean fDetail_Dtl_AddToList(HH7_LINE_DTL hH7_LINE_DTL) {
        try {
            m_Line_Dtl_List.add(hH7_LINE_DTL);
            m_Line_Dtl = hH7_LINE_DTL;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Batch numbers 1 to 4 update BATCH_ID1 to BATCH_ID4, 5 updates SRN_ID, and any other number
     * returns "". Single quotes are doubled inside the literal, e.g. O'K becomes 'O''K', and
     * REC_KEY is appended unquoted. A null value or cursor throws NullPointerException.
     */
    public String startModifyBATCH_ID(int iBatchNo, String sBATCH_ID) {
        if (iBatchNo == 1) {
            return "update HH7_LINE_DTL set BATCH_ID1 = '" + sBATCH_ID.replaceAll("'", "''") + "' where REC_KEY=" + m_Line_Dtl.sREC_KEY;
        } else if (iBatchNo == 2) {
            return "update HH7_LINE_DTL set BATCH_ID2 = '" + sBATCH_ID.replaceAll("'", "''") + "' where REC_KEY=" + m_Line_Dtl.sREC_KEY;
        } else if (iBatchNo == 3) {
            return "update HH7_LINE_DTL set BATCH_ID3 = '" + sBATCH_ID.replaceAll("'", "''") + "' where REC_KEY=" + m_Line_Dtl.sREC_KEY;
        } else if (iBatchNo == 4) {
            return "update HH7_LINE_DTL set BATCH_ID4 = '" + sBATCH_ID.replaceAll("'", "''") + "' where REC_KEY=" + m_Line_Dtl.sREC_KEY;
        } else if (iBatchNo == 5) {
            return "update HH7_LINE_DTL set SRN_ID = '" + sBATCH_ID.replaceAll("'", "''") + "' where REC_KEY=" + m_Line_Dtl.sREC_KEY;
        }

        return "";
    }

    /**
     * Nothing here runs SQL; it stores the raw, unescaped value on the current row using the same
     * 1 to 5 numbering. Any other number changes nothing but still returns true.
     */
    public boolean completeModifyBATCH_ID(int iBatchNo, String sBATCH_ID) {
        if (iBatchNo == 1) {
            m_Line_Dtl.sBATCH_ID1 = sBATCH_ID;
        } else if (iBatchNo == 2) {
            m_Line_Dtl.sBATCH_ID2 = sBATCH_ID;
        } else if (iBatchNo == 3) {
            m_Line_Dtl.sBATCH_ID3 = sBATCH_ID;
        } else if (iBatchNo == 4) {
            m_Line_Dtl.sBATCH_ID4 = sBATCH_ID;
        } else if (iBatchNo == 5) {
            m_Line_Dtl.sSRN_ID = sBATCH_ID;
        }

        return true;
    }

    /**
     * A null reference becomes an empty string in the SQL, while completeModifyBATCH_REF1 stores
     * null as given, so the database and memory copies can differ.
     */
    public String startModifyBATCH_REF1(String sREF1) throws Exception {
        try {
            String _sREF1 = sREF1;

            if (null == _sREF1) {
                _sREF1 = "";
            }

            _sREF1 = _sREF1.replaceAll("'", "''");

            return "update HH7_LINE_DTL set REF1 = '" + _sREF1 + "' where REC_KEY = " + m_Line_Dtl.sREC_KEY;
        } catch (Exception ex) {
            throw ex;
        }
    }

    public boolean completeModifyBATCH_REF1(String sREF1) throws Exception {
        try {
            m_Line_Dtl.sREF1 = sREF1;
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Selects the first row whose bin matches exactly and case-sensitively; a null bin or no match
     * returns false and leaves the cursor unchanged.
     */
    public boolean findBATCH_BIN_ID(String sBIN_ID) throws Exception {
        try {
            if (null == sBIN_ID) {
                return false;
            }

            int iCount = m_Line_Dtl_List.size();
            int iLoop;

            for (iLoop = 0; iLoop < iCount; iLoop++) {
                HH7_LINE_DTL hh7_line_dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iLoop);
                if (hh7_line_dtl.sBIN_ID.equals(sBIN_ID)) {
                    fDetail_GetDtl(iLoop);
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Same first-match search as the bin lookup, on BATCH_ID1 alone.
     */
    public boolean findBATCH_ID1(String sBATCH_ID1) throws Exception {
        try {
            if (null == sBATCH_ID1) {
                return false;
            }

            int iCount = m_Line_Dtl_List.size();
            int iLoop;

            for (iLoop = 0; iLoop < iCount; iLoop++) {
                HH7_LINE_DTL hh7_line_dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iLoop);
                if (hh7_line_dtl.sBATCH_ID1.equals(sBATCH_ID1)) {
                    fDetail_GetDtl(iLoop);
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * A row matches only when all five identifiers are equal. Only the first argument is checked
     * for null; a null in any other argument simply makes every row fail its equals test, so the
     * result is false.
     */
    public boolean findBATCH_ID(String sBATCH_ID1, String sBATCH_ID2, String sBATCH_ID3, String sBATCH_ID4, String sSRN_ID) throws Exception {
        try {
            if (null == sBATCH_ID1) {
                return false;
            }

            int iCount = m_Line_Dtl_List.size();
            int iLoop;

            for (iLoop = 0; iLoop < iCount; iLoop++) {
                HH7_LINE_DTL hh7_line_dtl = (HH7_LINE_DTL) m_Line_Dtl_List.get(iLoop);
                if (hh7_line_dtl.sBATCH_ID1.equals(sBATCH_ID1) && hh7_line_dtl.sBATCH_ID2.equals(sBATCH_ID2)
                        && hh7_line_dtl.sBATCH_ID3.equals(sBATCH_ID3) && hh7_line_dtl.sBATCH_ID4.equals(sBATCH_ID4)
                        && hh7_line_dtl.sSRN_ID.equals(sSRN_ID)) {
                    fDetail_GetDtl(iLoop);
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * No null guard here, unlike the REF1 builder, so a null bin throws NullPointerException;
     * quotes are doubled the same way as in the batch builder.
     */
    public String startModifyBIN_ID(String sBIN_ID) {
        String _sBIN_ID = sBIN_ID.replaceAll("'", "''");

        return "update HH7_LINE_DTL set BIN_ID = '" + _sBIN_ID + "' where REC_KEY=" + m_Line_Dtl.sREC_KEY;
    }

    /**
     * Stores the unescaped bin on the current row; the SQL from startModifyBIN_ID is not touched.
     */
    public boolean completeModifyBIN_ID(String sBIN_ID) {
        m_Line_Dtl.sBIN_ID = sBIN_ID;
        return true;
    }
}
