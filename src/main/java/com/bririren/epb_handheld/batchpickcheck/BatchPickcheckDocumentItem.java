/*
 * Holds the summary fields of one pick document, read from a JSON record whose missing fields
 * default to empty strings.
 */
package com.bririren.epb_handheld.batchpickcheck;

import java.io.Serializable;

import org.json.JSONObject;

public class BatchPickcheckDocumentItem implements Serializable {
	public String recKey;
	public String docId;
	public String docDate;
	public String ourRef;
	public String accName;
	
	public BatchPickcheckDocumentItem() {
		this.recKey  = "";
		this.docId   = "";
		this.docDate = "";
		this.ourRef  = "";
		this.accName = "";
	}
	/**
	 * Maps the upper-case JSON keys to the fields; an absent key, or a key whose value is JSON
	 * null, gives "".
	 */
	public static BatchPickcheckDocumentItem getDocumentItem(JSONObject obj) {
		BatchPickcheckDocumentItem item = new BatchPickcheckDocumentItem();
		item.recKey  = obj.optString("REC_KEY","");
		item.docId   = obj.optString("DOC_ID","");
		item.docDate = obj.optString("DOC_DATE","");
		item.ourRef  = obj.optString("OUR_REF","");
		item.accName = obj.optString("ACC_NAME","");
		return item;
	}
}
