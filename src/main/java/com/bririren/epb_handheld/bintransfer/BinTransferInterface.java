/*
 * Callback receiving the caller's type tag and the chosen stock id.
 */
package com.bririren.epb_handheld.bintransfer;

public interface BinTransferInterface {


    void onPluComplete(String sTYPE, String sSTK_ID);
}
