/*
 * One row of a query result. It is Serializable so it can travel in Bundles.
 */
package com.bririren.epb_handheld.invtrnrsj;

import java.io.Serializable;

public class InvtrnrsjDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
    public String ourRef = "";
}
