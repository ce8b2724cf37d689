/*
 * Callback through which the PLU picker returns a chosen code for lookup.
 */
package com.bririren.epb_handheld.stockenquiry;

public interface StockEnquiryInterface {
    void onPluComplete(String pPLU_ID);
}
