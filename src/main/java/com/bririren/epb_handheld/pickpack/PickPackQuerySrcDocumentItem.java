/*
 * Holds one source-document row of a pick document, read from a JSON object in the getData
 * response, and is Serializable so lists of it can travel in a Bundle.
 */
package com.bririren.epb_handheld.pickpack;

import java.io.Serializable;

import org.json.JSONObject;

public class PickPackQuerySrcDocumentItem implements Serializable {
    /**
     * getDocumentItem leaves this empty. The caller sets it to the pick master's recKey.
     */
    public String sPICKMAS_REC_KEY = "";
    public String sSRC_DOC_ID = "";
    public String sSRC_CUST_ID = "";
    public String sSRC_CUST_NAME = "";
    public String sSRC_CODE = "";
    public String sSRC_REC_KEY = "";
    public String sSRC_LOC_ID = "";
    public String sPACK_USER_ID = "";

    /**
     * optString with a "" default turns missing keys into empty strings rather than null. NAME
     * comes from the customer outer join and may be absent.
     */
    public static PickPackQuerySrcDocumentItem getDocumentItem(JSONObject object) {
        PickPackQuerySrcDocumentItem documentItem = new PickPackQuerySrcDocumentItem();
        documentItem.sSRC_CUST_ID = object.optString("SRC_CUST_ID","");
        documentItem.sSRC_CUST_NAME = object.optString("NAME","");
        documentItem.sSRC_CODE = object.optString("SRC_CODE", "");
        documentItem.sSRC_DOC_ID = object.optString("SRC_DOC_ID","");
        documentItem.sSRC_REC_KEY = object.optString("SRC_REC_KEY","");
        documentItem.sSRC_LOC_ID = object.optString("SRC_LOC_ID","");
        documentItem.sPACK_USER_ID = object.optString("PACK_USER_ID","");
        return documentItem;
    }

}
