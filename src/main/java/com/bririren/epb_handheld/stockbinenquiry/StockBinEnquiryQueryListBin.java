/*
 * Serializable row for one bin's stock line: a line number, warehouse, bin, stock id, five
 * attribute strings and the quantity kept as text.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import java.io.Serializable;

public class StockBinEnquiryQueryListBin implements Serializable {
    public int LINE_NO = 0;
    public String WH_ID = "";
    public String WHBIN_ID = "";
    public String STK_ID = "";
    public String STKATTR1 = "";
    public String STKATTR2 = "";
    public String STKATTR3 = "";
    public String STKATTR4 = "";
    public String STKATTR5 = "";
    public String STK_QTY = "";
}
