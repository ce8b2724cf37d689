/*
 * Serializable order line whose price, quantity and total fields stay text;
 * ECORDERMAS.getECORDERMAS fills each from one ITEMLIST entry.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

public class ECORDERLINE implements Serializable {
    public String STK_ID = "";
    public String NAME = "";
    public String NET_PRICE = "";
    public String STK_QTY = "";
    public String PICK_QTY = "";
    public String STOCKOUT_QTY = "";
    public String UOM_ID = "";
    public String LINE_TOTAL = "";
}
