/*
 * Holds one document's header fields as strings in a Serializable object. The constructor sets
 * every field to an empty string. getDocumentItem fills the fields from a JSON object whose keys
 * are the field names without the leading s, using an empty string for any missing key.
 */
package com.bririren.epb_handheld.sqc;

import java.io.Serializable;

import org.json.JSONObject;

public class SqcDocumentItem implements Serializable {
    public String sREC_KEY;
    public String sDOC_ID;
    public String sDOC_DATE;
    public String sUSER_ID;
    public String sUSER_NAME;
    public String sSUPP_ID;
    public String sNAME;
    public String sCONTAINER_NO;
    public String sSEAL_NO;

    public SqcDocumentItem() {
        sREC_KEY = "";
        sDOC_ID = "";
        sDOC_DATE = "";
        sUSER_ID = "";
        sUSER_NAME = "";
        sSUPP_ID = "";
        sNAME = "";
        sCONTAINER_NO = "";
        sSEAL_NO = "";
    }

    public static SqcDocumentItem getDocumentItem(JSONObject jsonObject) {
        SqcDocumentItem documentItem = new SqcDocumentItem();
        // optString turns a non-string value, such as a number, into its string form rather than
        // failing.
        documentItem.sREC_KEY = jsonObject.optString("REC_KEY", "");
        documentItem.sDOC_ID = jsonObject.optString("DOC_ID", "");
        documentItem.sDOC_DATE = jsonObject.optString("DOC_DATE", "");
        documentItem.sUSER_ID = jsonObject.optString("USER_ID", "");
        documentItem.sUSER_NAME = jsonObject.optString("USER_NAME", "");
        documentItem.sSUPP_ID = jsonObject.optString("SUPP_ID", "");
        documentItem.sNAME = jsonObject.optString("NAME", "");
        documentItem.sCONTAINER_NO = jsonObject.optString("CONTAINER_NO", "");
        documentItem.sSEAL_NO = jsonObject.optString("SEAL_NO", "");
        return documentItem;
    }
}
