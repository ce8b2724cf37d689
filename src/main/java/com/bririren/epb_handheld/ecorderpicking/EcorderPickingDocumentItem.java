/*
 * Serializable record for one picking document: its key, id, date, status (starting as "A"),
 * picker user id and delivery start and end date and time, with each field starting non-null.
 */
package com.bririren.epb_handheld.ecorderpicking;

import java.io.Serializable;

public class EcorderPickingDocumentItem implements Serializable {

	public String recKey = "";
	public String docId = "";
	public String docDate = "";
	public String statusFlg = "A";
	public String expPickDate = "";
	public String pickUserId = "";

	public String dlyDate = "";
	public String dlyTime = "";
	public String endDlyDate = "";
	public String endDlyTime = "";

}
