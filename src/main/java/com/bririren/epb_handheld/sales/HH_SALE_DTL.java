/*
 * Holds one sales detail line as public Serializable fields: item identity, unit and conversion
 * ratio, quantities, prices, discount, five attribute pairs, picking flag, stock figures and a
 * parallel set of _TEMP values. fCaculate derives the pre-tax line total from the net price and
 * the unit quantity, and fInit always returns true.
 */
package com.bririren.epb_handheld.sales;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH_SALE_DTL implements Serializable {//銷售明細

    public int iSequence = 0; //Layout順序,0最上,越大越下
    public String sMAIN_REC_KEY = ""; //銷售訂單REC_KEY
    public String sMAS_REC_KEY = "";
    public int iLINE_NO = 0; //行號 連續
    public String sREC_KEY = "";
    public String sLINE_NO = ""; //行號 連續
    public String sLINE_TYPE = ""; // N:一般 S:贈品
    public String sPLU_ID = ""; // PLU_ID
    public String sSTK_ID = ""; // 品號
    public String sNAME = "";
    public String sMODEL = "";
    /**
     * Quantities and the ratio start at one and prices at zero, so fCaculate on a fresh line gives
     * a total of 0.
     */
    public BigDecimal dSTK_QTY = BigDecimal.ONE; // 基本單位數量 數量
    public String sUOM_ID = "";
    public BigDecimal dUOM_RATIO = BigDecimal.ONE; // 換算率
    public String sUOM = ""; // 銷售單位
    public BigDecimal dUOM_QTY = BigDecimal.ONE; // 庫存單位數量 數量
    public BigDecimal dLIST_PRICE = BigDecimal.ZERO; // 原售價
    public BigDecimal dDISC_NUM = BigDecimal.ZERO; // 單價折扣數
    public String sDISC_CHR = "0%"; // 折扣呈現
    public BigDecimal dNET_PRICE = BigDecimal.ZERO; // 售價
    public BigDecimal dLINE_TOTAL_NET = BigDecimal.ZERO; // 稅前總計 金額
    public String sSTKATTR1_ID = "";
    public String sSTKATTR1 = ""; //單位
    public String sSTKATTR2_ID = "";
    public String sSTKATTR2 = ""; //顏色
    public String sSTKATTR3_ID = "";
    public String sSTKATTR3 = ""; //規格
    public String sSTKATTR4_ID = "";
    public String sSTKATTR4 = ""; //等級
    public String sSTKATTR5_ID = "";
    public String sSTKATTR5 = ""; //年份
    public String sPICK_FLG = "N"; // 是否已撿貨,N:否 Y:是
    public BigDecimal dONHAND_QTY = BigDecimal.ZERO; // 現有庫存
    public BigDecimal dATP_QTY = BigDecimal.ZERO; // 可銷售量
    public String sREMARK = ""; //備註
    //Temp
    public BigDecimal dSTK_QTY_TEMP = BigDecimal.ZERO; // 銷售數量
    public BigDecimal dUOM_QTY_TEMP = BigDecimal.ZERO; // 庫存數量
    public BigDecimal dLIST_PRICE_TEMP = BigDecimal.ZERO; // 原售價
    public BigDecimal dDISC_NUM_TEMP = BigDecimal.ZERO; // 單價折扣數
    public BigDecimal dNET_PRICE_TEMP = BigDecimal.ZERO; // 售價/折扣後單價
    public BigDecimal dLINE_TOTAL_NET_TEMP = BigDecimal.ZERO; // 稅前總計
    //function

    public boolean fInit(){
        boolean rtInit = true;
        return rtInit;
    }

    public void fCaculate(){
        try{
            // For example, a dNET_PRICE of 12.50 times a dUOM_QTY of 3 gives 37.50; the BigDecimal
            // product's scale is the sum of the operand scales (2 + 0 = 2). If either operand is
            // null, the NullPointerException is caught and dLINE_TOTAL_NET keeps its previous
            // value.
            dLINE_TOTAL_NET = dNET_PRICE.multiply(dUOM_QTY); //計算 TTL_AMT
        }catch(Exception ex){
        }
    }

}
