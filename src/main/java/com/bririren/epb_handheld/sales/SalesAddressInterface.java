/*
 * Callback through which the address picker returns the chosen address.
 */
package com.bririren.epb_handheld.sales;

public interface SalesAddressInterface {
     void onLovComplete(SalesAddressItem addressItem);
}
