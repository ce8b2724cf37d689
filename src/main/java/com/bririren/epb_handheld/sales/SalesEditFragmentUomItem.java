/*
 * Serializable unit-of-measure entry: id, display name and ratio, the ratio defaulting to one.
 */
package com.bririren.epb_handheld.sales;

import java.io.Serializable;
import java.math.BigDecimal;

public class SalesEditFragmentUomItem implements Serializable {
	public String UOM_ID = "";
    public BigDecimal UOM_RATIO = BigDecimal.ONE;
    public String UOM = "";
}
