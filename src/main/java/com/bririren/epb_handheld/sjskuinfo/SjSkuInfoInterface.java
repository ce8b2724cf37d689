/*
 * Callback through which a list of SKU info rows reaches a screen.
 */
package com.bririren.epb_handheld.sjskuinfo;

import java.util.List;

public interface SjSkuInfoInterface {
    public void onLovComplete(List<SjSkuInfoQueryItem> result);
}
