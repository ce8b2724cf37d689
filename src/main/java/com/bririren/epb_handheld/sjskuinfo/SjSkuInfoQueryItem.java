/*
 * Serializable row holding one title and its value for display.
 */
package com.bririren.epb_handheld.sjskuinfo;

import java.io.Serializable;

public class SjSkuInfoQueryItem implements Serializable {
    public String recKey = "";
    public String title = "";
    public String value = "";
}
