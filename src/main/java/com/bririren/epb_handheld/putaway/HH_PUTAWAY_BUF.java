/*
 * Holds one put-away document in memory: a header with the source stock quantity, an ordered list
 * of lines that each send a quantity to a destination bin, a list of bin stock figures, and a
 * cursor m_Line on the line being worked on. getBill builds it from JSON, and addLine, the
 * fDetail_ methods and the complete* methods then change the lines. Each change to the line list
 * or to a line quantity reruns fCalulate, so dPICKED_STK_QTY and dLEFT_STK_QTY stay in step. The
 * start* methods only return SQL text for the current line or document, and their complete*
 * partners apply the same change in memory. Each start call must come before its complete call,
 * while m_Line still points at the same line.
 */
package com.bririren.epb_handheld.putaway;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HH_PUTAWAY_BUF implements Serializable {

	public int iSequence = 0;
	public String sREC_KEY = "";
	public String sSRC_APP_CODE = "";
	public String sSRC_DOC_ID = "";
	public String sSRC_REC_KEY = "";
	public String sSRC_LINE_REC_KEY = "";
	public String sORG_ID = "";
	public String sLOC_ID = "";
	public String sLINE_NO = "";
	public String sLINE_TYPE = "";
	public String sPLU_ID = "";
	public String sSTK_ID = "";
	public String sNAME = "";
	public String sMODEL = "";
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
	public String sDEF_BIN_ID = "";
	public String sFROM_BIN_ID = "";
	/**
	 * The picked and left quantities are never read from JSON; fCalulate derives both of them from
	 * the lines and dSRC_STK_QTY.
	 */
	public BigDecimal dPICKED_STK_QTY = BigDecimal.ZERO;
	public BigDecimal dLEFT_STK_QTY = BigDecimal.ZERO;
	/**
	 * Total quantity to put away, taken from the STK_QTY key in getBill.
	 */
	public BigDecimal dSRC_STK_QTY = BigDecimal.ZERO;
	public BigDecimal dONHAND_QTY = BigDecimal.ZERO;
	public String sUOM_ID = "";
	public String sSTATUS = "A";
	public String sUSER_ID = "";
	public String sUSER_NAME = "";
	public String sQC_USER_ID = "";
	public String sQC_USER_NAME = "";
	public String sREMARK = "";
	public String sSRC_CODE2 = "";

	/**
	 * The list order is the index used by fDetail_GetDtl and the navigation methods, and that
	 * index is copied into a line's iSequence when the line is selected.
	 */
	public ArrayList<HH_PUTAWAY_BUF_DTL> m_Line_List = new ArrayList<HH_PUTAWAY_BUF_DTL>();
	/**
	 * Filled only from binList in getBill; fInit and completeClear leave it as it is.
	 */
	public ArrayList<HH_PUTAWAY_BUF_BIN> m_Bin_List = new ArrayList<HH_PUTAWAY_BUF_BIN>();
	public HH_PUTAWAY_BUF_DTL m_Line;

	/**
	 * Empties the lines and the cursor and then recomputes, so picked becomes 0 and left equals
	 * dSRC_STK_QTY; header fields and m_Bin_List are kept.
	 */
	public boolean fInit() {

		try {

			m_Line_List.clear();
			m_Line = null;

			fCalulate();

			return true;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Both "lineList" and "binList" must be present, because getJSONArray throws when either is
	 * missing. Quantity text that BigDecimal cannot parse also throws, and either exception leaves
	 * the method. Missing string keys become "" and missing quantities become 0.
	 */
	public static HH_PUTAWAY_BUF getBill(JSONObject billJson) throws Exception {

		try {

			HH_PUTAWAY_BUF Master = new HH_PUTAWAY_BUF();

			Master.sREC_KEY = billJson.optString("REC_KEY", "");
			Master.sPLU_ID = billJson.optString("PLU_ID", "");
			Master.sSTK_ID = billJson.optString("STK_ID", "");
			Master.sNAME = billJson.optString("NAME", "");
			Master.sDEF_BIN_ID = billJson.optString("DEF_BIN_ID", "");
			Master.sFROM_BIN_ID = billJson.optString("FROM_BIN_ID", "");

			Master.dSRC_STK_QTY = new BigDecimal(billJson.optString("STK_QTY", "0"));
			Master.dONHAND_QTY = new BigDecimal(billJson.optString("ONHAND_QTY", "0"));
			Master.sUOM_ID = billJson.optString("UOM_ID", "");

			JSONArray lineArray = billJson.getJSONArray("lineList");
			int len = lineArray.length();

			for (int i = 0; i < len; i++) {
				JSONObject lineJson = lineArray.getJSONObject(i);

				HH_PUTAWAY_BUF_DTL line = new HH_PUTAWAY_BUF_DTL();
				line.sREC_KEY = lineJson.optString("REC_KEY", "");
				// Line numbers come from array order (1, 2, 3...), not from the JSON.
				line.iLINE_NO = i + 1;
				line.sTO_BIN_ID = lineJson.optString("TO_BIN_ID", "");
				line.dSTK_QTY = new BigDecimal(lineJson.optString("STK_QTY", "0"));

				Master.m_Line_List.add(line);
			}

			JSONArray binArray = billJson.getJSONArray("binList");
			len = binArray.length();

			for (int i = 0; i < len; i++) {
				JSONObject binJson = binArray.getJSONObject(i);

				HH_PUTAWAY_BUF_BIN bin = new HH_PUTAWAY_BUF_BIN();

				bin.sWHBIN_ID = binJson.optString("WHBIN_ID", "");
				bin.dSTK_QTY = new BigDecimal(binJson.optString("STK_QTY", "0"));

				Master.m_Bin_List.add(bin);
			}

			// Totals are computed only after every line is loaded, and then the first line becomes
			// current, or null when lineList is empty.
			Master.fCalulate();
			Master.fDetail_GetDtl_First();

			return Master;

		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Numbers the new line as list size + 1 (two existing lines give iLINE_NO 3), makes it current
	 * and recomputes the totals. It does not consult fCheckToBin, and non-numeric stkQty throws
	 * NumberFormatException out of the method.
	 */
	public boolean addLine(String recKey, String toBinId, String stkQty){
		HH_PUTAWAY_BUF_DTL line = new HH_PUTAWAY_BUF_DTL();
		
		line.sREC_KEY = recKey;
		line.iLINE_NO = m_Line_List.size() + 1;
		line.sTO_BIN_ID = toBinId;
		line.dSTK_QTY = new BigDecimal(stkQty);

		m_Line_List.add(line);
		m_Line = line;
		this.fCalulate();
		
		return true;
	}
	
	//check if Tobin id exists.. dont allow duplicate. 
	public boolean fCheckToBin(String sBinId){
		// The bin comparison is exact and case-sensitive.
		int iCount = m_Line_List.size();

		for (int i=0; i<iCount; i++) {
			HH_PUTAWAY_BUF_DTL line = m_Line_List.get(i);
			if (sBinId.equals(line.sTO_BIN_ID))
				return false;
		}
		
		return true;
	}

	public int fCompleteCheck() {

		if (m_Line_List.size() <= 0)
			return 1;

		if (dLEFT_STK_QTY.compareTo(BigDecimal.ZERO) != 0) {
			return 2;
		}

		return 0;
	}
	
	/**
	 * Example: dSRC_STK_QTY 10 with line quantities 4 and 3 gives picked 7 and left 3. The header
	 * total is not clamped, so lines summing to 12 give left -2.
	 */
	public boolean fCalulate() {

		BigDecimal dTotalStkQty = BigDecimal.ZERO;

		int iCount = m_Line_List.size();
		for (int i = 0; i < iCount; i++) {
			HH_PUTAWAY_BUF_DTL oLine = m_Line_List.get(i);
			dTotalStkQty = dTotalStkQty.add(oLine.dSTK_QTY);
		}

		dPICKED_STK_QTY = dTotalStkQty;
		dLEFT_STK_QTY = dSRC_STK_QTY.subtract(dTotalStkQty);
		
		return true;
	}

	/**
	 * Points the cursor at a new detail linked to this document through sMAS_REC_KEY. The caller
	 * fills that detail and then calls fDetail_AddToList() to put it into the list.
	 */
	public boolean fDetail_Addnew() {
		try {

			m_Line = new HH_PUTAWAY_BUF_DTL();
			m_Line.sMAS_REC_KEY = sREC_KEY;

			// don't add to list till detail is modified other wise it will
			// appear in the list even if cancelled
			return true;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Appends the current m_Line as it stands and recomputes the totals.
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
	 * Appends the given detail, makes it current and recomputes the totals.
	 */
	public boolean fDetail_AddToList(HH_PUTAWAY_BUF_DTL oDtl) {
		try {
			m_Line_List.add(oDtl);
			m_Line = oDtl;
			fCalulate();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * After removal, the cursor moves to the line that slid into the same index, else to the new
	 * last line, else to null. For example, with 3 lines, deleting index 2 leaves size 2, so index
	 * 1 is selected. A bad index throws in get before anything changes, and the method returns
	 * false.
	 */
	public boolean fDetail_Delete(int iIndex) {
		try {

			m_Line = m_Line_List.get(iIndex);
			m_Line_List.remove(iIndex);

			if ((iIndex >= 0) && (iIndex < m_Line_List.size())) {
				fDetail_GetDtl(iIndex);
			} else if (m_Line_List.size() > 0) {
				fDetail_GetDtl(m_Line_List.size() - 1);
			} else {
				m_Line = null;
			}

			fCalulate();
			return true;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Removes the current line. It returns true when there is no current line, and false when
	 * m_Line is not in the list.
	 */
	public boolean fDetail_Delete() {
		try {

			if (m_Line == null) {
				return true;
			}

			boolean IsDeleted = false;

			int iIndex = 0;
			iIndex = m_Line_List.indexOf(m_Line);

			if (iIndex >= 0) {
				IsDeleted = fDetail_Delete(iIndex);
			}

			return IsDeleted;

		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * An out-of-range index clears the cursor and returns false.
	 */
	public boolean fDetail_GetDtl(int iIndex) {
		try {

			m_Line = m_Line_List.get(iIndex);
			m_Line.iSequence = iIndex;
			return true;

		} catch (Exception ex) {
			m_Line = null;
			return false;
		}
	}

	public boolean fDetail_GetDtl(HH_PUTAWAY_BUF_DTL poDtl) {
		try {

			// HH_PUTAWAY_BUF_DTL does not override equals, so indexOf finds the exact same object,
			// not an equal-looking copy.
			int iIndex = m_Line_List.indexOf(poDtl);
			if (iIndex >= 0) {
				return fDetail_GetDtl(iIndex);
			} else {
				return false;
			}

		} catch (Exception ex) {
			m_Line = null;
			return false;
		}
	}

	/**
	 * Reads a line without moving the cursor but still stamps its iSequence; a bad index throws
	 * IndexOutOfBoundsException to the caller.
	 */
	public HH_PUTAWAY_BUF_DTL fDetail_GetDtl2(int iIndex) {

		try {
			HH_PUTAWAY_BUF_DTL oDetail = m_Line_List.get(iIndex);
			oDetail.iSequence = iIndex;
			return oDetail;
		} catch (Exception ex) {
			throw ex;
		}
	}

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
	 * When indexOf gives -1 (cursor null or not in the list) or 0, the cursor lands on the first
	 * line.
	 */
	public boolean fDetail_GetDtl_Previous() {
		try {

			if (m_Line_List.size() <= 0) {
				m_Line = null;
				return true;
			}

			int iIndex = 0;
			iIndex = m_Line_List.indexOf(m_Line);

			if (iIndex >= 0 && iIndex <= m_Line_List.size() && iIndex != 0) {
				iIndex = iIndex - 1;

			} else {
				iIndex = 0;
			}

			m_Line = m_Line_List.get(iIndex);
			m_Line.iSequence = iIndex;
			return true;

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
			}

			int iIndex = 0;
			iIndex = m_Line_List.indexOf(m_Line);

			// When indexOf gives -1 or the last index, the cursor lands on the last line.
			if (iIndex >= 0 && iIndex <= m_Line_List.size() && iIndex != m_Line_List.size() - 1) {
				iIndex = iIndex + 1;

			} else {

				// always show last item if user hits next button several times
				iIndex = m_Line_List.size() - 1;
			}

			m_Line = m_Line_List.get(iIndex);
			m_Line.iSequence = iIndex;
			return true;

		} catch (Exception ex) {
			m_Line = null;
			return false;
		}
	}

	public boolean fDetail_GetDtl_Last() {
		try {

			if (m_Line_List.size() <= 0) {
				m_Line = null;
				return true;
			} else {
				int iIndex = m_Line_List.size() - 1;
				m_Line = m_Line_List.get(iIndex);
				m_Line.iSequence = iIndex;
				return true;
			}

		} catch (Exception ex) {
			m_Line = null;
			return false;
		}
	}

	/**
	 * The first line whose destination bin matches becomes current; null returns false without
	 * searching.
	 */
	public boolean findTO_BIN_ID(String sValue) throws Exception {

		if (sValue == null)
			return false;

		try {

			int iCount = m_Line_List.size();
			for (int i = 0; i < iCount; i++) {

				HH_PUTAWAY_BUF_DTL oDtl = m_Line_List.get(i);

				if (oDtl.sTO_BIN_ID.equals(sValue)) {

					fDetail_GetDtl(i);
					return true;
				}
			}

		} catch (Exception ex) {
			throw ex;
		}

		return false;
	}

	/**
	 * A line matches on either its stock id or its PLU id; the first match becomes current.
	 */
	public boolean findPLU(String sValue) throws Exception {

		if (sValue == null)
			return false;

		try {

			int iCount = m_Line_List.size();
			for (int i = 0; i < iCount; i++) {

				HH_PUTAWAY_BUF_DTL oDtl = m_Line_List.get(i);

				if (oDtl.sSTK_ID.equals(sValue) || oDtl.sPLU_ID.equals(sValue)) {

					fDetail_GetDtl(i);
					return true;
				}
			}

		} catch (Exception ex) {
			throw ex;
		}

		return false;
	}

	/**
	 * All six values must match exactly. A null attribute argument never matches, since
	 * equals(null) is false.
	 */
	public boolean findSTK(String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) throws Exception {

		if (sSTK_ID == null)
			return false;

		try {

			int iCount = m_Line_List.size();
			for (int i = 0; i < iCount; i++) {

				HH_PUTAWAY_BUF_DTL oDtl = m_Line_List.get(i);

				if (oDtl.sSTK_ID.equals(sSTK_ID) && oDtl.sSTKATTR1.equals(sSTKATTR1) && oDtl.sSTKATTR2.equals(sSTKATTR2) && oDtl.sSTKATTR3.equals(sSTKATTR3)
						&& oDtl.sSTKATTR4.equals(sSTKATTR4) && oDtl.sSTKATTR5.equals(sSTKATTR5)) {

					fDetail_GetDtl(i);
					return true;
				}
			}

		} catch (Exception ex) {
			throw ex;
		}

		return false;
	}

	public String startModifySTK_QTY(BigDecimal dSTK_QTY) throws Exception {

		try {

			// ****************
			// 0.check criteria

			if (dSTK_QTY == null) {
				throw new Exception("qty is null");
			}

			// *************
			// 1.sql command

			String SQL = "update HH_PUTAWAY_BUF_DTL set" + " STK_QTY = " + dSTK_QTY.toPlainString() + " where REC_KEY = " + fKeyLiteral(m_Line.sREC_KEY);

			return SQL;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Sets the quantity on the current line and recomputes the totals.
	 */
	public boolean completeModifySTK_QTY(BigDecimal dSTK_QTY) throws Exception {

		try {

			// *********
			// 1.pointer

			// line
			m_Line.dSTK_QTY = dSTK_QTY;
			// calculate
			fCalulate();

			return true;

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Builds the delete for the current line; completeDelete then moves the cursor, so it must be
	 * called second.
	 */
	public String startDelete() throws Exception {

		try {

			// ****************
			// 0.check criteria

			if (m_Line == null) {
				throw new Exception("line is null");
			}

			// *************
			// 1.sql command

			String SQL = "delete from HH_PUTAWAY_BUF_DTL" + " where REC_KEY = " + fKeyLiteral(m_Line.sREC_KEY);

			return SQL;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Removes the current line from the list and moves the cursor the way fDetail_Delete(int)
	 * does.
	 */
	public boolean completeDelete() throws Exception {

		try {

			// *********
			// 1.pointer

			fDetail_Delete();

			return true;

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Throws when there are no lines. Otherwise it deletes every detail row of this document by
	 * matching MAS_REC_KEY to the header key.
	 */
	public String startClear() throws Exception {

		try {

			// ****************
			// 0.check criteria

			if (m_Line_List.size() <= 0) {
				throw new Exception("No line");
			}

			// *************
			// 1.sql command

			String SQL = "delete from HH_PUTAWAY_BUF_DTL" + " where MAS_REC_KEY = " + fKeyLiteral(sREC_KEY);

			return SQL;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Empties the in-memory lines through fInit, after startClear's statement.
	 */
	public boolean completeClear() throws Exception {

		try {

			// *********
			// 1.pointer
			fInit();
			return true;

		} catch (Exception ex) {
			throw ex;
		}
	}

	public String startModifyREMARK(String sREMARK) throws Exception {

		try {

			// ****************
			// 0.check criteria

			if (sREMARK == null)
				sREMARK = "";

			// *************
			// 1.sql command

			String SQL = "update HH_PUTAWAY_BUF_DTL set" + " REMARK = '" + sREMARK.replaceAll("'", "''") + "'" + " where REC_KEY = " + fKeyLiteral(m_Line.sREC_KEY);

			return SQL;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Stores the remark on the current line; the totals are not affected.
	 */
	public boolean completeModifyREMARK(String sREMARK) throws Exception {

		try {

			// *********
			// 1.pointer
			// line
			m_Line.sREMARK = sREMARK;

			return true;

		} catch (Exception ex) {
			throw ex;
		}
	}

	// record keys are numeric; render them as a plain numeric literal
	private static String fKeyLiteral(String sKey) {
		// For example, " 00123 " becomes 123. A non-numeric key throws NumberFormatException, so
		// the start* methods throw before returning any SQL.
		return new BigDecimal(sKey.trim()).toPlainString();
	}

	public boolean checkPutAwayFlg() {
		int iCount = m_Line_List.size();
		for (int i = 0; i < iCount; i++) {
			HH_PUTAWAY_BUF_DTL oDtl = m_Line_List.get(i);
		}
		return true;
	}

}
