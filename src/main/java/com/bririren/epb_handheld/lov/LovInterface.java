package com.bririren.epb_handheld.lov;

/*
 * Callback interface for the caller of the LOV.
 *
 */
public interface LovInterface {
    // called when a value has been selected
    public void onLovComplete(
            String source,
            String type,
            String id,
            String name,
            String ref1,
            String ref2,
            String ref3);
}
