/*
 * One warehouse-bin stock row, all text fields, Serializable for saved fragment state.
 */
package com.bririren.epb_handheld.picklist;

import java.io.Serializable;

public class PicklistStkBinItem implements Serializable{
    public String WH_ID = "";
    public String WHBIN_ID = "";
    public String STK_QTY = "";
}
