/*
 * Holds one document header (record key, document id and date) as strings. getDocumentItem copies
 * REC_KEY, DOC_ID and DOC_DATE from a JSON object and uses empty strings for absent keys, and the
 * class is Serializable so items can travel in bundles.
 */
package com.bririren.epb_handheld.doso;

import java.io.Serializable;

import org.json.JSONObject;

public class DosoDocumentItem implements Serializable {

    public String recKey;
    public String docDate;
    public String docId;

    public DosoDocumentItem() {
        recKey = "";
        docId = "";
        docDate = "";
    }

    public static DosoDocumentItem getDocumentItem(JSONObject jo) {

        DosoDocumentItem dosoDocItem = new DosoDocumentItem();
        dosoDocItem.recKey = jo.optString("REC_KEY", "");
        dosoDocItem.docId = jo.optString("DOC_ID", "");
        dosoDocItem.docDate = jo.optString("DOC_DATE", "");
        return dosoDocItem;
    }

}
