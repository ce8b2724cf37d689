/*
 * Holds one document's record key, id and date, read from a JSON object by getDocumentItem.
 * optString with "" defaults turns missing keys into empty strings instead of exceptions.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import java.io.Serializable;

import org.json.JSONObject;

public class JhenJhuanBatchDoDocumentItem implements Serializable{
    public String  recKey = "";
    public String  docId = "";
    public String  docDate = "";

    public static JhenJhuanBatchDoDocumentItem getDocumentItem(JSONObject jsonObject) {
        JhenJhuanBatchDoDocumentItem o = new JhenJhuanBatchDoDocumentItem();
        o.recKey = jsonObject.optString("REC_KEY", "");
        o.docId = jsonObject.optString("DOC_ID", "");
        o.docDate = jsonObject.optString("DOC_DATE", "");
        return o;
    }
}
