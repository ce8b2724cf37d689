/*
 * Holds one row of the pick-list query result, parsed from a JSON object in the getData reply. It
 * is Serializable so that lists of rows can be saved in a Bundle.
 */
package com.bririren.epb_handheld.picklist;

import java.io.Serializable;

import org.json.JSONObject;

public class PicklistQueryListItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
    public String accName = "";
    public String SALETYPE_ID = "";
    public String SALETYPE_NAME = "";
    public String PICK_DATE = "";
    public String PICK_USER_ID = "";
    public String SRC_DOC_ID = "";

    public String SRC_CODE = "";
    public String BIN_ID = "";
    public String DLY_DATE = "";

    /**
     * Every field is read with optString and a default of "", so a missing key gives an empty
     * string rather than an exception. For example, a row without PICK_USER_ID gets "" and is
     * drawn white.
     */
    public static PicklistQueryListItem getDocumentItem(JSONObject json) {
        PicklistQueryListItem viewItem = new PicklistQueryListItem();
        viewItem.recKey = json.optString("REC_KEY", "");
        viewItem.docId = json.optString("DOC_ID", "");
        viewItem.docDate = json.optString("DOC_DATE", "");
        viewItem.SRC_DOC_ID = json.optString("SRC_DOC_ID", "");
        viewItem.accName = json.optString("ACC_NAME", "");
        viewItem.SALETYPE_ID = json.optString("SALETYPE_ID", "");
        viewItem.SALETYPE_NAME = json.optString("SALETYPE_NAME", "");
        viewItem.PICK_DATE = json.optString("PICK_DATE", "");
        viewItem.PICK_USER_ID = json.optString("PICK_USER_ID", "");

        viewItem.SRC_CODE = json.optString("SRC_CODE", "");
        viewItem.BIN_ID = json.optString("BIN_ID", "");
        viewItem.DLY_DATE = json.optString("DLY_DATE", "");
        return viewItem;
    }



}
