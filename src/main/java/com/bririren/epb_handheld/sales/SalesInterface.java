/*
 * Callbacks that deliver a reloaded bill, a SalesEditFragmentUomItem, or a PLU string.
 */
package com.bririren.epb_handheld.sales;

public interface SalesInterface {
    void onComplete(HH_SALE_MAS bill);
    void onUomComplete(SalesEditFragmentUomItem uomItem);
    void onPluComplete(String sBAR_PLU);
}
