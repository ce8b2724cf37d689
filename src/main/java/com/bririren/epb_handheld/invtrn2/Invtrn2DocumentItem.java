/*
 * Holds one document summary parsed from a JSON object; getDocumentItem copies five named keys,
 * and a missing key leaves an empty string instead of null.
 */
package com.bririren.epb_handheld.invtrn2;

import java.io.Serializable;

import org.json.JSONObject;

public class Invtrn2DocumentItem implements Serializable {
	public String recKey = "";
	public String docId = "";
	public String docDate = "";
	public String INVTRNTYPE_NAME = "";
	public String STORE_ID1 = "";
	
	public static Invtrn2DocumentItem getDocumentItem(JSONObject itemObject) {
		Invtrn2DocumentItem item = new Invtrn2DocumentItem();
		
		item.recKey = itemObject.optString("REC_KEY", "");
		item.docId = itemObject.optString("DOC_ID", "");
		item.docDate = itemObject.optString("DOC_DATE", "");
		item.INVTRNTYPE_NAME = itemObject.optString("INVTRNTYPE_NAME", "");
		item.STORE_ID1 = itemObject.optString("STORE_ID1", "");
		
		return item;
	}
}
