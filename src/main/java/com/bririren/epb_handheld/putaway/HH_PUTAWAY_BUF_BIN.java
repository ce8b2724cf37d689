/*
 * One bin's stock figure from a put-away document's binList.
 */
package com.bririren.epb_handheld.putaway;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH_PUTAWAY_BUF_BIN implements Serializable {

	public int iLINE_NO = 0;
	public String sWHBIN_ID = "";
	public BigDecimal dSTK_QTY = BigDecimal.ZERO;

}
