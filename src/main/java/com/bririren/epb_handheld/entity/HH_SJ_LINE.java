/*
 * Holds one line of a stock document: item identity, quantity in stock units and in a chosen unit
 * of measure, prices, and extra sales and replenishment figures that HH_SJ_MAS fills only for
 * particular app codes.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH_SJ_LINE implements Serializable{
    public int    iSequence         = 0;
    public String sMAS_REC_KEY      = "";
    public String sREC_KEY          = "";

    public String sPLU_ID           = "";
    public String sSTK_ID           = "";
    public String sNAME             = "";
    /**
     * Quantities and the UOM ratio start at one, not zero, so a fresh line counts one unit and
     * multiplying by the ratio leaves the quantity unchanged.
     */
    public BigDecimal dSTK_QTY      = BigDecimal.ONE;
    public BigDecimal dSTK_QTY_TEMP = BigDecimal.ONE;
    public String sUOM_ID           = "";
    public String sUOM              = "";
    public BigDecimal dUOM_RATIO    = BigDecimal.ONE;
    public BigDecimal dUOM_QTY      = BigDecimal.ONE;
    /**
     * The _TEMP quantities hold staged values between the start and complete steps of a quantity
     * edit in HH_SJ_MAS.
     */
    public BigDecimal dUOM_QTY_TEMP = BigDecimal.ONE;
    public BigDecimal dNET_PRICE    = BigDecimal.ZERO;
    public String sREMARK           = "";

    public BigDecimal dONHAND_QTY             =BigDecimal.ZERO;
    public BigDecimal dPO_QTY                 =BigDecimal.ZERO;
    public BigDecimal dPUR_PRICE              =BigDecimal.ZERO;
    public BigDecimal dORI_PRICE              =BigDecimal.ZERO;
    public BigDecimal dRETAIL_MAX_PRICE       =BigDecimal.ZERO;
    public BigDecimal dRETAIL_MIN_PRICE       =BigDecimal.ZERO;
    public BigDecimal dRETAIL_NET_PRICE       =BigDecimal.ZERO;
    public BigDecimal dTODAY_SOLD_QTY         =BigDecimal.ZERO;
    public BigDecimal dYESTERDAY_SOLD_QTY     =BigDecimal.ZERO;
    /**
     * Margin text such as "0%", built by HH_SJ_MAS rather than stored as a number.
     */
    public String sRATE="";

    public BigDecimal dMOQ                =BigDecimal.ZERO;
    public BigDecimal dINIT_QTY           =BigDecimal.ZERO;
    public BigDecimal dDISPLAY_QTY        =BigDecimal.ZERO;
    public BigDecimal dTODAY_REP_QTY      =BigDecimal.ZERO;
    public BigDecimal dAVG_SOLDQTY_PERDAY =BigDecimal.ZERO;
    public BigDecimal dDAY_TO_CLEAR       =BigDecimal.ZERO;
    public String sLOGISTICS_TYPE="";
    public BigDecimal dLOGISTICS_QTY      =BigDecimal.ZERO;
    public BigDecimal dYESTERDAY_REP_PACK_QTY =BigDecimal.ZERO;
    public String sPROMO="";

    public HH_SJ_LINE() {
    }

}
