/*
 * Holds one stock-take row: the header ids copied from CStockTake, the item identity (PLU, stock
 * id, five attributes), the counted quantity with a staged value used during edits, and the list
 * price. getItemJson turns a row into JSON.
 */
package com.bririren.epb_handheld.stocktake;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public class CStockTakeLine implements Serializable {

    /**
     * Index of this line as of its last selection through CStockTake; it is not updated when other
     * lines are inserted or removed.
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

    public BigDecimal dTAKE_QTY = new BigDecimal(0);
    /**
     * Quantity set by CStockTake.startModifyTAKE_QTY and copied into dTAKE_QTY by
     * completeModifyTAKE_QTY.
     */
    public BigDecimal dTAKE_QTY_TEMP = new BigDecimal(0);
    public BigDecimal dLIST_PRICE = new BigDecimal(0);

    public String sCREATE_DATE = "";
    public String sCREATE_USER_ID = "";

    /**
     * Raw list that only fInit touches, by clearing it.
     */
    public ArrayList m_Line_Dtl_List = new ArrayList();

    public boolean fInit() {
        try {
            m_Line_Dtl_List.clear();

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    public void fCaculateTotal() {
    }

    /**
     * Writes the row under the same keys getBill reads, except that price goes under LIST_PRICE.
     * REC_KEY, sequence, message and create date are not written. BigDecimal values are stored as
     * numbers, not strings. A null line throws NullPointerException.
     */
    public static JSONObject getItemJson(CStockTakeLine m_Line) throws Exception {
        try {

            JSONObject jLine = new JSONObject();

            jLine.put("ORG_ID", m_Line.sORG_ID);
            jLine.put("TAKE_ID", m_Line.sTAKE_ID);
            jLine.put("STORE_ID", m_Line.sSTORE_ID);
            jLine.put("EMP_ID", m_Line.sEMP_ID);
            jLine.put("ZONE_ID", m_Line.sZONE_ID);
            jLine.put("PLU_ID", m_Line.sPLU_ID);
            jLine.put("STK_ID", m_Line.sSTK_ID);
            jLine.put("NAME", m_Line.sNAME);
            jLine.put("TAKE_QTY", m_Line.dTAKE_QTY);
            jLine.put("UOM_ID", m_Line.sUOM_ID);
            jLine.put("LIST_PRICE", m_Line.dLIST_PRICE);

            jLine.put("STKATTR1", m_Line.sSTKATTR1);
            jLine.put("STKATTR2", m_Line.sSTKATTR2);
            jLine.put("STKATTR3", m_Line.sSTKATTR3);
            jLine.put("STKATTR4", m_Line.sSTKATTR4);
            jLine.put("STKATTR5", m_Line.sSTKATTR5);

            jLine.put("CREATE_USER_ID", m_Line.sCREATE_USER_ID);

            return jLine;

        } catch (Exception ex) {
            throw ex;
        }
    }

    public int getiSequence() {
        return iSequence;
    }

    public void setiSequence(int iSequence) {
        this.iSequence = iSequence;
    }
}
