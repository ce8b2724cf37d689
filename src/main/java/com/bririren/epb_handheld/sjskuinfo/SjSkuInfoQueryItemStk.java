/*
 * Serializable stock ID and name pair passed to the list screen.
 */
package com.bririren.epb_handheld.sjskuinfo;

import java.io.Serializable;

public class SjSkuInfoQueryItemStk implements Serializable {
    public String STK_ID = "";
    public String NAME = "";
}
