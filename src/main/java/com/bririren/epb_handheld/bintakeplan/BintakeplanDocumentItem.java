/*
 * One plan row from the query result (record key, zone, bin, date); every field starts empty.
 */
package com.bririren.epb_handheld.bintakeplan;

import java.io.Serializable;

public class BintakeplanDocumentItem implements Serializable {
    public String recKey = "";
    public String zoneId = "";
    public String binId = "";
    public String docDate = "";
}
