/*
 * Holds one document's record key, ID and date as strings, parsed from JSON with absent fields
 * defaulting to empty; Serializable so it can be stored in bundles.
 */
package com.bririren.epb_handheld.rncrncr;

import java.io.Serializable;

import org.json.JSONObject;

public class RncrncrDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";

    public static RncrncrDocumentItem getDocumentItem(JSONObject json) {
        RncrncrDocumentItem item = new RncrncrDocumentItem();
        item.recKey = json.optString("REC_KEY", "");
        item.docId = json.optString("DOC_ID", "");
        item.docDate = json.optString("DOC_DATE", "");
        return item;
    }
}
