/*
 * Holds one row of the document list: record key, document id, date and two warehouse ids. Every
 * field is a string that defaults to empty, and the class is Serializable so lists can go into a
 * saved-state Bundle.
 */
package com.bririren.epb_handheld.whtrnir;

import java.io.Serializable;

import org.json.JSONObject;

public class WhTrnIrQueryListItem implements Serializable {

    public String recKey;
    public String docId;
    public String docDate;
    public String whId1;
    public String whId2;

    public WhTrnIrQueryListItem() {
        this.recKey = "";
        this.docId = "";
        this.docDate = "";
        this.whId1 = "";
        this.whId2 = "";
    }

    /**
     * optString with a "" default gives an empty field for a missing key instead of throwing.
     */
    public static WhTrnIrQueryListItem getDocumentItem(JSONObject jsonObject) {
        WhTrnIrQueryListItem documentItem = new WhTrnIrQueryListItem();
        documentItem.recKey = jsonObject.optString("REC_KEY", "");
        documentItem.docId = jsonObject.optString("DOC_ID", "");
        documentItem.docDate = jsonObject.optString("DOC_DATE", "");
        documentItem.whId1 = jsonObject.optString("WH_ID1", "");
        documentItem.whId2 = jsonObject.optString("WH_ID2", "");
        return documentItem;
    }

}
