/*
 * Single-method callback: implementers receive onReturn, which takes no arguments and returns
 * nothing.
 */
package com.bririren.epb_handheld.common;

public interface CommonInterface {
    void onReturn();
}
