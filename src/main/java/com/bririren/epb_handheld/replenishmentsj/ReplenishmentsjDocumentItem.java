/*
 * Serializable holder for a document's record key, ID and date, each of which starts as an empty
 * string.
 */
package com.bririren.epb_handheld.replenishmentsj;

import java.io.Serializable;

public class ReplenishmentsjDocumentItem implements Serializable {
    public String recKey;
    public String docId;
    public String docDate;

    public ReplenishmentsjDocumentItem() {
        recKey = "";
        docId = "";
        docDate = "";
    }
}
