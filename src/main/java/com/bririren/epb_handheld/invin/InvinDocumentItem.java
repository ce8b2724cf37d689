/*
 * A serializable record key, id and date, each starting as an empty string.
 */
package com.bririren.epb_handheld.invin;

import java.io.Serializable;

public class InvinDocumentItem implements Serializable {
    public String recKey;
    public String docId;
    public String docDate;

    public InvinDocumentItem() {
        recKey = "";
        docId = "";
        docDate = "";
    }
}
