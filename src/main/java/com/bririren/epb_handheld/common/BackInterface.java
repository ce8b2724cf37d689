/*
 * Single-method callback: implementers receive onBack, which takes no arguments and returns
 * nothing.
 */
package com.bririren.epb_handheld.common;

public interface BackInterface {
    void onBack();
}
