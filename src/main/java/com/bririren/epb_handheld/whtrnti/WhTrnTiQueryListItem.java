/*
 * Serializable row of the transfer document list, so whole lists can be saved in a Bundle.
 */
package com.bririren.epb_handheld.whtrnti;

import java.io.Serializable;

import org.json.JSONObject;

public class WhTrnTiQueryListItem implements Serializable {

    public String recKey = "";

    public String docId = "";
    public String docDate = "";
    public String whId1 = "";
    public String whId2 = "";


    /**
     * Reads upper-case keys with optString, so a missing key gives an empty string.
     */
    public static WhTrnTiQueryListItem getDocumentItem(JSONObject objectInArray) {
        WhTrnTiQueryListItem item = new WhTrnTiQueryListItem();

        item.recKey = objectInArray.optString("REC_KEY", "");

        item.docId = objectInArray.optString("DOC_ID", "");
        item.docDate = objectInArray.optString("DOC_DATE", "");
        item.whId1 = objectInArray.optString("WH_ID1", "");
        item.whId2 = objectInArray.optString("WH_ID2", "");

        return item;
    }

}
