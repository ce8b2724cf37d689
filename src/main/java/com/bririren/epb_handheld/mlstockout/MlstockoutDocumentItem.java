/*
 * Holds one document's record key, ID and date as strings parsed from a JSON object; Serializable,
 * so instances can be put into bundles.
 */
package com.bririren.epb_handheld.mlstockout;

import java.io.Serializable;

import org.json.JSONObject;

public class MlstockoutDocumentItem implements Serializable{

    public String recKey = "";
    public String docId = "";
    public String docDate = "";


    /**
     * A missing key yields "" rather than null.
     */
    static public MlstockoutDocumentItem getDocumentItem(JSONObject joItem){

        MlstockoutDocumentItem docItem = new MlstockoutDocumentItem();
        docItem.recKey = joItem.optString("REC_KEY", "");
        docItem.docId = joItem.optString("DOC_ID", "");
        docItem.docDate = joItem.optString("DOC_DATE", "");
        return docItem;
    }
}
