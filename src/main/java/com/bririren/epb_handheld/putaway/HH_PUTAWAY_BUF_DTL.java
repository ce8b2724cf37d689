/*
 * One put-away line: the quantity dSTK_QTY to place into bin sTO_BIN_ID, tied to its document by
 * sMAS_REC_KEY and to a table row by sREC_KEY. HH_PUTAWAY_BUF keeps these lines in order, sums
 * dSTK_QTY into its picked and left totals, and writes a line's list index into iSequence when it
 * selects that line.
 */
package com.bririren.epb_handheld.putaway;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH_PUTAWAY_BUF_DTL implements Serializable {

	public int iSequence = 0;
	public String sMAS_REC_KEY = "";
	public String sREC_KEY = "";
	public int iLINE_NO = 0;
	public String sLINE_TYPE = "";
	public String sPLU_ID = "";
	public String sSTK_ID = "";
	public String sNAME = "";
	public String sMODEL = "";
	public BigDecimal dSTK_QTY = BigDecimal.ZERO;
	public String sUOM_ID = "";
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
	public String sTO_BIN_ID = "";
	public String sFROM_BIN_ID = "";
	public String sREMARK = "";
	public String sMessage = "";
	public void fCaculate(){}
	public boolean fInit() {
		return true;
	}
}
