/*
 * Holds one counted stock-take line. It carries the keys copied from its header, the item's stock
 * and PLU codes and five attribute values, the unit, the counted and pending quantities, the list
 * price, and a nested detail list. StockTakeOfflineMas creates, orders and selects these lines,
 * and getItemJson turns one line into a JSONObject.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public class StockTakeOfflineLine implements Serializable {

    /**
     * Position of this line in the parent's list. StockTakeOfflineMas rewrites it each time it
     * selects the line, because insertions at the front shift every position.
     */
    public int iSequence = 0;
    public String sMessage = "";

    public String sORG_ID = "";
    public String sTAKE_ID = "";
    public String sSTORE_ID = "";
    public String sEMP_ID = "";

    public String sZONE_ID = "";
    public String sREC_KEY = "";
    public String sPLU_ID = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public String sSTKATTR1 = "";
    public String sSTKATTR2 = "";
    public String sSTKATTR3 = "";
    public String sSTKATTR4 = "";
    public String sSTKATTR5 = "";
    public String sUOM_ID = "";
    public BigDecimal dTAKE_QTY = BigDecimal.ZERO;
    /**
     * Quantity waiting on a database update. startModifyTAKE_QTY sets it, and
     * completeModifyTAKE_QTY copies it into dTAKE_QTY, so the counted value changes only after
     * both steps.
     */
    public BigDecimal dTAKE_QTY_TEMP = BigDecimal.ZERO;
    public BigDecimal dLIST_PRICE = BigDecimal.ZERO;
    public String sCREATE_DATE = "";
    public String sCREATE_USER_ID = "";

    public ArrayList m_Line_Dtl_List = new ArrayList();

    /**
     * Empties the detail list and returns false only if clearing throws.
     */
    public boolean fInit(){
        try{
            m_Line_Dtl_List.clear();
            return true;
        }catch(Exception e){
            return false;
        }
    }

    public void fCaculateTotal(){

    }

    /**
     * Writes only the listed keys, each being the field name without its leading type letter.
     * REC_KEY, iSequence, CREATE_DATE and the pending quantity are not written, and the BigDecimal
     * values are put as number objects.
     */
    public static  JSONObject getItemJson(StockTakeOfflineLine item) throws Exception {
        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ORG_ID", item.sORG_ID);
            jsonObject.put("TAKE_ID", item.sTAKE_ID);
            jsonObject.put("STORE_ID", item.sSTORE_ID);
            jsonObject.put("EMP_ID", item.sEMP_ID);
            jsonObject.put("ZONE_ID", item.sZONE_ID);
            jsonObject.put("PLU_ID", item.sPLU_ID);
            jsonObject.put("STK_ID", item.sSTK_ID);
            jsonObject.put("NAME", item.sNAME);
            jsonObject.put("TAKE_QTY", item.dTAKE_QTY);
            jsonObject.put("UOM_ID", item.sUOM_ID);
            jsonObject.put("LIST_PRICE", item.dLIST_PRICE);
            jsonObject.put("STKATTR1", item.sSTKATTR1);
            jsonObject.put("STKATTR2", item.sSTKATTR2);
            jsonObject.put("STKATTR3", item.sSTKATTR3);
            jsonObject.put("STKATTR4", item.sSTKATTR4);
            jsonObject.put("STKATTR5", item.sSTKATTR5);

            jsonObject.put("CREATE_USER_ID", item.sCREATE_USER_ID);

            return jsonObject;
        } catch (Exception e) {
            throw e;
        }
    }

    public int getiSequence() {
        return iSequence;
    }

    public void setiSequence(int iSequence) {
        this.iSequence = iSequence;
    }
}
