/*
 * Holds one completed move (barcode, source bin, target bin), serializable for saved state.
 */
package com.bririren.epb_handheld.mlstockin;

import java.io.Serializable;

public class StockinItem implements Serializable {
    public String sBIN_ID_FROM = "";
    public String sBIN_ID = "";
    public String sBARCODE = "";
}
