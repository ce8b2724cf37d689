/*
 * Holds one pick/pack document row as public string fields, filled from a JSON record. It is
 * Serializable so instances can go through Java serialization.
 */
package com.bririren.epb_handheld.pickpack;

import java.io.Serializable;

import org.json.JSONObject;

public class PickPackQueryDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
    public String accName = "";

    public String SALETYPE_ID = "";
    public String SALETYPE_NAME = "";

    public String PACK_DATE = "";
    public String PACK_USER_ID = "";
    public String SRC_DOC_ID = "";
    public String DLY_DATE = "";

    /**
     * Each field reads its upper-case JSON key with optString, so a missing key leaves an empty
     * string instead of throwing. Keys not listed here are ignored.
     */
    public static PickPackQueryDocumentItem getDocumentItem(JSONObject jsonObject) {
        PickPackQueryDocumentItem item = new PickPackQueryDocumentItem();

        item.recKey = jsonObject.optString("REC_KEY", "");
        item.docId = jsonObject.optString("DOC_ID", "");
        item.docDate = jsonObject.optString("DOC_DATE", "");
        item.SRC_DOC_ID = jsonObject.optString("SRC_DOC_ID", "");
        item.accName = jsonObject.optString("ACC_NAME", "");

        item.SALETYPE_ID = jsonObject.optString("SALETYPE_ID", "");
        item.SALETYPE_NAME = jsonObject.optString("SALETYPE_NAME", "");

        item.PACK_DATE = jsonObject.optString("PACK_DATE", "");
        item.PACK_USER_ID = jsonObject.optString("PACK_USER_ID", "");
        item.DLY_DATE = jsonObject.optString("DLY_DATE", "");
        return item;
    }
}
