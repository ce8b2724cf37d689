/*
 * Called when a begin-pack step finishes, passing no data.
 */
package com.bririren.epb_handheld.invoutrsj;

public interface InvoutrsjBeginPackInterface {
    void onBeginPackResult();
}
