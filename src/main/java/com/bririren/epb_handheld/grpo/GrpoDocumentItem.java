/*
 * Holds one document's REC_KEY, DOC_ID and DOC_DATE as strings, built from a JSON object by
 * getDocumentItem and storable through putSerializable.
 */
package com.bririren.epb_handheld.grpo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 文件項目.
 */
public class GrpoDocumentItem implements Serializable {

    /**
     * REC_KEY.
     */
    public String recKey = "";

    /**
     * DOC_ID.
     */
    public String docId = "";

    /**
     * DOC_DATE.
     */
    public String docDate = "";

    /**
     * 由 JSONObject 資料取得文件項目.
     * @param jsonObject
     */
    public static GrpoDocumentItem getDocumentItem(JSONObject jsonObject) {
        GrpoDocumentItem item = new GrpoDocumentItem();
        // A missing key yields an empty string instead of throwing.
        item.recKey = jsonObject.optString("REC_KEY", "");
        item.docId = jsonObject.optString("DOC_ID", "");
        item.docDate = jsonObject.optString("DOC_DATE", "");
        return item;
    }
}
