/*
 * Serializable result row holding PLU id, stock id and name, each defaulting to empty.
 */
package com.bririren.epb_handheld.bintransfer;

import java.io.Serializable;

public class BinTransferFragmentPluItem implements Serializable {
    public String pluId = "";
    public String stkId = "";
    public String name = "";

}
