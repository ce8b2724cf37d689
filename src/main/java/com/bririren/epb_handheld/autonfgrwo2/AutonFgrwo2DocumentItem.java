/*
 * Serializable record of one document's key, id and date, all defaulting to empty strings.
 */
package com.bririren.epb_handheld.autonfgrwo2;

import java.io.Serializable;

public class AutonFgrwo2DocumentItem implements Serializable {
	public String recKey = "", docId = "", docDate = "";
}
