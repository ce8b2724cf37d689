/*
 * Serializable holder for one stock item's id, name, unit id and unit name, each defaulting to an
 * empty string.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import java.io.Serializable;

public class StockBinEnquiryQueryItem implements Serializable {
    public String STK_ID = "";
    public String NAME = "";
    public String UOM_ID = "";
    public String UOM_NAME = "";
}
