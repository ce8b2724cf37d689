/*
 * Holds one document's record key, ID and date as strings taken from a JSON row; missing keys
 * become empty strings, and being Serializable lets it travel in a Bundle.
 */
package com.bririren.epb_handheld.rnsrnsr;

import java.io.Serializable;

import org.json.JSONObject;

public class RnsrnsrDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";

    public static RnsrnsrDocumentItem getDocumentItem(JSONObject objectData) {
        RnsrnsrDocumentItem item = new RnsrnsrDocumentItem();
        item.recKey = objectData.optString("REC_KEY", "");
        item.docId = objectData.optString("DOC_ID", "");
        item.docDate = objectData.optString("DOC_DATE", "");
        return item;
    }
}
