/*
 * Holds one truck note line's pallet, carton, source document and delivery address fields as
 * strings. Items are built from a JSON object by getItem and shown row by row by the line
 * fragment's adapter.
 */
package com.bririren.epb_handheld.picktrucknote;

import java.io.Serializable;

import org.json.JSONObject;

public class PickTrucknoteTrucknoteLineItem implements Serializable {
    public String LINE_NO = "";
    public String PALLET_CODE = "";
    public String SRC_DOC_ID = "";
    public String CARTON = "";
    public String DADDR_NAME = "";
    public String DADDRESS1 = "";
    public String DADDRESS2 = "";
    public String DADDRESS3 = "";
    public String DADDRESS4 = "";
    public String DPOSTALCODE = "";
    public String DPHONE = "";
    public String DATTN_TO = "";

    /**
     * optString with an empty fallback gives "" for a missing key and turns non-string values into
     * text. For example, {"LINE_NO": 2} yields LINE_NO "2", while a missing DPHONE stays "".
     */
    public static PickTrucknoteTrucknoteLineItem getItem(JSONObject jobj) {
        PickTrucknoteTrucknoteLineItem output = new PickTrucknoteTrucknoteLineItem();
        output.LINE_NO = jobj.optString("LINE_NO", "");
        output.PALLET_CODE = jobj.optString("PALLET_CODE", "");
        output.SRC_DOC_ID = jobj.optString("SRC_DOC_ID", "");
        output.CARTON = jobj.optString("CARTON", "");
        output.DADDR_NAME = jobj.optString("DADDR_NAME", "");
        output.DADDRESS1 = jobj.optString("DADDRESS1", "");
        output.DADDRESS2 = jobj.optString("DADDRESS2", "");
        output.DADDRESS3 = jobj.optString("DADDRESS3", "");
        output.DADDRESS4 = jobj.optString("DADDRESS4", "");
        output.DPOSTALCODE = jobj.optString("DPOSTALCODE", "");
        output.DPHONE = jobj.optString("DPHONE", "");
        output.DATTN_TO = jobj.optString("DATTN_TO", "");
        return output;
    }
}
