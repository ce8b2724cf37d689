/*
 * Serializable row for one warehouse setting of a stock item: key, warehouse, stock, name, default
 * store, warehouse, zone and bin, plus minimum and maximum quantities as text.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import java.io.Serializable;

public class StockBinEnquiryQueryListWh implements Serializable {
    public String REC_KEY = "";
    public String WH_ID = "";
    public String STK_ID = "";
    public String NAME = "";
    public String DEF_STORE_ID = "";
    public String DEF_WH_ID = "";
    public String DEF_ZONE_ID = "";
    public String DEF_BIN_ID = "";
    public String MIN_QTY = "";
    public String MAX_QTY = "";
}
