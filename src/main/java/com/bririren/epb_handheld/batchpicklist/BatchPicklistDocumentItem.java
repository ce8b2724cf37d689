/*
 * One row of a picklist document query result, filled from a server JSON object. Each of REC_KEY,
 * DOC_ID, DOC_DATE, OUR_REF and ACC_NAME falls back to an empty string when missing. The class is
 * Serializable so that lists of rows can be stored in a Bundle.
 */
package com.bririren.epb_handheld.batchpicklist;

import java.io.Serializable;

import org.json.JSONObject;

public class BatchPicklistDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
    public String ourRef = "";
    public String accName = "";

    /**
     * optString with an empty default means a missing or null key yields "" rather than null, so
     * list rows can be shown without null checks.
     */
    public static BatchPicklistDocumentItem getDocumentItem(JSONObject jsonObject) {
        BatchPicklistDocumentItem documentItem = new BatchPicklistDocumentItem();
        documentItem.recKey = jsonObject.optString("REC_KEY", "");
        documentItem.docId = jsonObject.optString("DOC_ID", "");
        documentItem.docDate = jsonObject.optString("DOC_DATE", "");
        documentItem.ourRef = jsonObject.optString("OUR_REF", "");
        documentItem.accName = jsonObject.optString("ACC_NAME", "");
        return documentItem;
    }

}
