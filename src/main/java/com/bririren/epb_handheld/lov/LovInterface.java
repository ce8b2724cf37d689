package com.bririren.epb_handheld.lov;

/*
 * Callback interface for the caller of the LOV.
 *
 */
public interface LovInterface {
    // called when a value has been selected
    public void onLovComplete(
            String source,
            String uom,
            String storeId,
            String stkId,
            String stk_attr1,
            String stk_attr2,
            String stk_des1);
}
