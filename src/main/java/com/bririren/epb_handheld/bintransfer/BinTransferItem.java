/*
 * Serializable record with public string fields such as WH_ID, WHBIN_ID, PLU_ID and STK_ID, plus a
 * BigDecimal STK_QTY. Every field starts as an empty string or zero, so a newly built item holds
 * no nulls.
 */
package com.bririren.epb_handheld.bintransfer;

import java.io.Serializable;
import java.math.BigDecimal;

public class BinTransferItem implements Serializable {
    public String WH_ID="";
    public String WHBIN_ID="";
    public String PLU_ID="";
    public String STK_ID="";
    public String NAME="";
    /**
     * BigDecimal keeps the quantity exact, without floating-point rounding.
     */
    public BigDecimal STK_QTY= BigDecimal.ZERO;
    public String UOM_ID="";
    public String UOM_ID_NAME="";
    public String STKATTR1="";
    public String STKATTR2="";
    public String STKATTR3="";
    public String STKATTR4="";
    public String STKATTR5="";
    public String BATCH_ID1="";
    public String BATCH_ID2="";
    public String BATCH_ID3="";
    public String BATCH_ID4="";
    public String SRN_ID="";
    public String CAT1_NAME="";
    public String WARRANTY_DURATION="";
    public String ORI_IN_DATE="";


}
