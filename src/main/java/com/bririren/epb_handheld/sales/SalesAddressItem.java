/*
 * Serializable holder for one delivery address row, whose fields
 * SalesAddressFragment.onLovComplete copies one for one into a bill's delivery fields. Every field
 * starts as an empty string rather than null.
 */
package com.bririren.epb_handheld.sales;

import java.io.Serializable;

public class SalesAddressItem implements Serializable {
    public String REC_KEY = "";
    public String ADDR_ID = "";
    public String ADDR_NAME = "";
    public String ATTN_TO = "";
    public String ADDRESS1 = "";
    public String ADDRESS2 = "";
    public String ADDRESS3 = "";
    public String ADDRESS4 = "";
	public String CITY_ID = "";
	public String CITY_NAME = "";
    public String STATE_ID = "";
    public String STATE_NAME = "";
    public String COUNTRY_ID = "";
    public String COUNTRY_NAME = "";
    public String ZONE_ID = "";
    public String ZONE_NAME = "";
    public String POSTALCODE = "";
    public String PHONE = "";
	public String FAX = "";
}
