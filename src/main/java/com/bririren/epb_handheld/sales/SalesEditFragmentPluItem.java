/*
 * Serializable holder for a PLU id, stock id and name, each defaulting to empty.
 */
package com.bririren.epb_handheld.sales;

import java.io.Serializable;

public class SalesEditFragmentPluItem implements Serializable{
	public String pluId = "";
    public String stkId = "";
    public String name = "";
}
