/*
 * One pallet detail line: a stock item, its name, unit of measure, barcode and quantities, held as
 * public fields and serializable so a list of lines can be put in a Bundle.
 */
package com.bririren.epb_handheld.palletpack;

import java.io.Serializable;
import java.math.BigDecimal;

public class PALLETLINE implements Serializable {

    public int iSequence = 0;
    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public BigDecimal dSTK_QTY = BigDecimal.ONE;
    /**
     * The _TEMP quantities hold a pending edit that PALLETMAS.startModifyUOM_QTY sets and
     * completeModifyUOM_QTY copies over.
     */
    public BigDecimal dSTK_QTY_TEMP = BigDecimal.ONE;
    public String sUOM_ID = "";
    public String sUOM = "";
    public BigDecimal dUOM_RATIO = BigDecimal.ONE;
    public BigDecimal dUOM_QTY = BigDecimal.ONE;
    public BigDecimal dUOM_QTY_TEMP = BigDecimal.ONE;
    public String sML_BARCODE = "";
}
