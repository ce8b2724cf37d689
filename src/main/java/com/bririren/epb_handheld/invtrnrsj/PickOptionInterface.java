/*
 * Callback for a chosen option and its document; the option fragment sends 1 for pick, 2 for scan.
 */
package com.bririren.epb_handheld.invtrnrsj;

public interface PickOptionInterface {
    void onPickOptionSelect(int option, InvtrnrsjDocumentItem item);
}
