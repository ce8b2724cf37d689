/*
 * Serializable per-store stock row, stored in the saved-state bundle as part of a list.
 */
package com.bririren.epb_handheld.stockenquiry;

import java.io.Serializable;

public class StockEnquiryItemStk implements Serializable {
    public String storeId = "", storeName = "", position = "", onhandQty = "", atpQty = "", atdQty = "";
}
