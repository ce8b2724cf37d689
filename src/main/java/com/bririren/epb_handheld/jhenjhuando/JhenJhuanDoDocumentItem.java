/*
 * Holds one document's record key, id and date, filled from a JSON row by reading REC_KEY, DOC_ID
 * and DOC_DATE, with absent keys giving empty strings.
 */
package com.bririren.epb_handheld.jhenjhuando;

import java.io.Serializable;

import org.json.JSONObject;

public class JhenJhuanDoDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";

    public static JhenJhuanDoDocumentItem getDocumentItem(JSONObject json) {
        JhenJhuanDoDocumentItem data = new JhenJhuanDoDocumentItem();
        data.recKey = json.optString("REC_KEY", "");
        data.docId = json.optString("DOC_ID", "");
        data.docDate = json.optString("DOC_DATE", "");
        return data;
    }
}
