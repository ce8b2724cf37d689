/*
 * Holds one order header and its lines, built from a JSON object by the static factory
 * getECORDERMAS. Header fields are copied first, then each element of the ITEMLIST array becomes
 * an ECORDERLINE appended to m_Line_List in array order. Every value is kept as a string, so
 * callers must parse amounts and quantities themselves.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECORDERMAS implements Serializable {
    public String REC_KEY = "";

    public String STATUS_FLG = "";
    public String DOC_ID = "";
    public String ORDER_NO = "";

    public String DOC_DATE = "";
    public String EMP_ID = "";
    public String EMP_NAME = "";
    public String DADDR_NAME = "";
    public String DADDRESS1 = "";
    public String DPHONE = "";

    public String DELIVERY_TYPE = "";
    public String REMARK = "";
    public String TOTAL_AMOUNT = "";
    public String DISC_AMOUNT = "";
    public String SALE_AMOUNT = "";
    public String REFUND_AMOUNT = "";
    public String QTY_TOTAL = "";
    public String QTY_TOTAL_PICK = "";
    public String DISPATCH_DATE = "";
    public String END_DISPATCH_DATE = "";
    /**
     * Starts empty for each instance, and the factory only appends, so lines follow the JSON array
     * order; an empty ITEMLIST leaves the list empty.
     */
    public ArrayList<ECORDERLINE> m_Line_List = new ArrayList<ECORDERLINE>();

    /**
     * optString supplies "" for absent keys, so missing header fields never fail. The whole build
     * throws and stops only if ITEMLIST is missing or is not an array, or if one of its elements
     * is not an object.
     */
    public static ECORDERMAS getECORDERMAS(JSONObject jsonobj) throws Exception {
        ECORDERMAS retObj = new ECORDERMAS();
        // optString returns numeric JSON values as their text form, e.g. 12.5 becomes "12.5".
        retObj.REC_KEY = jsonobj.optString("REC_KEY", "");
        retObj.STATUS_FLG = jsonobj.optString("STATUS_FLG", "");
        retObj.DOC_ID = jsonobj.optString("DOC_ID", "");
        retObj.ORDER_NO = jsonobj.optString("ORDER_NO", "");
        retObj.EMP_ID = jsonobj.optString("EMP_ID", "");

        retObj.EMP_NAME = jsonobj.optString("EMP_NAME", "");
        retObj.DOC_DATE = jsonobj.optString("DOC_DATE", "");
        retObj.DADDR_NAME = jsonobj.optString("DADDR_NAME", "");
        retObj.DADDRESS1 = jsonobj.optString("DADDRESS1", "");
        retObj.DPHONE = jsonobj.optString("DPHONE", "");
        retObj.DELIVERY_TYPE = jsonobj.optString("DELIVERY_TYPE", "");
        retObj.REMARK = jsonobj.optString("REMARK", "");
        retObj.TOTAL_AMOUNT = jsonobj.optString("TOTAL_AMOUNT", "");
        retObj.DISC_AMOUNT = jsonobj.optString("DISC_AMOUNT", "");

        retObj.SALE_AMOUNT = jsonobj.optString("SALE_AMOUNT", "");
        retObj.REFUND_AMOUNT = jsonobj.optString("REFUND_AMOUNT", "");
        retObj.QTY_TOTAL = jsonobj.optString("QTY_TOTAL", "");
        retObj.QTY_TOTAL_PICK = jsonobj.optString("QTY_TOTAL_PICK", "");

        retObj.DISPATCH_DATE = jsonobj.optString("DISPATCH_DATE", "");
        retObj.END_DISPATCH_DATE = jsonobj.optString("END_DISPATCH_DATE", "");
        JSONArray jsarr = jsonobj.getJSONArray("ITEMLIST");
        int iCount = jsarr.length();
        for (int i = 0; i < iCount; i++) {
            JSONObject jsobj = jsarr.getJSONObject(i);
            ECORDERLINE line = new ECORDERLINE();

            // A line that has none of these keys is still added, with every field left as "".
            line.STK_ID = jsobj.optString("STK_ID", "");
            line.NAME = jsobj.optString("NAME", "");
            line.NET_PRICE = jsobj.optString("NET_PRICE", "");
            line.STK_QTY = jsobj.optString("STK_QTY", "");
            line.PICK_QTY = jsobj.optString("PICK_QTY", "");
            line.STOCKOUT_QTY = jsobj.optString("STOCKOUT_QTY", "");
            line.UOM_ID = jsobj.optString("UOM_ID", "");
            line.LINE_TOTAL = jsobj.optString("LINE_TOTAL", "");

            retObj.m_Line_List.add(line);
        }
        return retObj;
    }
}
