/*
 * Serializable row of the bin list: a bin id and a stock quantity, both text and empty by default.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import java.io.Serializable;

public class StockBinEnquiryBinTransferBin implements Serializable {
    public String sWHBIN_ID;
    public String sSTK_QTY;

    public StockBinEnquiryBinTransferBin() {
        this.sWHBIN_ID = "";
        this.sSTK_QTY = "";

    }
}
