/*
 * Holds the same header fields as HH_PUTAWAY_BUF: source document keys, stock item and attributes,
 * bins, quantities, status and users. It keeps no lists of lines or bins; instead it refers to one
 * HH_PUTAWAY_BUF through m_Line. No method here computes the picked or left quantities, so they
 * stay at zero unless set from outside.
 */
package com.bririren.epb_handheld.putaway;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH_PUTAWAY_LINE implements Serializable {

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
	public BigDecimal dPICKED_STK_QTY = BigDecimal.ZERO;
	public BigDecimal dLEFT_STK_QTY = BigDecimal.ZERO;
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
	 * Despite the field name, this holds a whole put-away document, not a detail line.
	 */
	public HH_PUTAWAY_BUF m_Line;

	/**
	 * Clears the reference to the document and reports success.
	 */
	public boolean fInit() {
		try {

			m_Line = null;
			return true;

		} catch (Exception ex) {
			return false;
		}
	}
}
