/*
 * Callback run after a successful post is confirmed.
 */
package com.bririren.epb_handheld.sqc;

public interface SqcInterface {
    public void onPostResult();
}
