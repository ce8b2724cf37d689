/*
 * Serializable holder of one truck note document's header text fields, each starting as an empty
 * string rather than null.
 */
package com.bririren.epb_handheld.picktrucknote;

import java.io.Serializable;

public class PickTrucknoteDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
    public String srcDocId = "";
    public String truckId = "";
    public String truckName = "";
    public String driverId = "";
    public String driverName = "";
    public String remark = "";
}
