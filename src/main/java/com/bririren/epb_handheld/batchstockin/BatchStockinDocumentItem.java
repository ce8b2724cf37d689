/*
 * Holds one document's record key, id and date as strings, read from a JSON row where missing keys
 * become empty strings; it is Serializable, so it can be stored in a Bundle.
 */
package com.bririren.epb_handheld.batchstockin;

import java.io.Serializable;

import org.json.JSONObject;

public class BatchStockinDocumentItem implements Serializable {
	public BatchStockinDocumentItem() {
	}

	public String recKey = "";
	public String docId = "";
	public String docDate = "";

	public static BatchStockinDocumentItem getDocumentItem(JSONObject item)	{
		final BatchStockinDocumentItem obj = new BatchStockinDocumentItem();

		obj.recKey = item.optString("REC_KEY", "");
		obj.docId = item.optString("DOC_ID", "");
		obj.docDate = item.optString("DOC_DATE", "");

		return obj;
	}
}
