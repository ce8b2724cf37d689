/*
 * Callback receiving both validated store ids with their looked-up names.
 */
package com.bririren.epb_handheld.lov;

public interface StoresInterface {
    public void onStoresComplete(String storeId1, String storeName1, String storeId2, String storeName2);
}
