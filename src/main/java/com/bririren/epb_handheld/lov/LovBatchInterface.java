package com.bririren.epb_handheld.lov;

/*
 * Callback interface for the caller of the batch LOV.
 *
 */
public interface LovBatchInterface {
    // called when a batch has been selected
    public void onLovBatchComplete(
            String source,
            String sBATCH_ID1,
            String sBATCH_ID2,
            String sBATCH_ID3,
            String sBATCH_ID4,
            String sSRN_ID);
}
