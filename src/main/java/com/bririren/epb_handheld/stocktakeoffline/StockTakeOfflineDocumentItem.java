/*
 * Serializable holder for a document's record key, id and date strings, each empty by default.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import java.io.Serializable;

public class StockTakeOfflineDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
}
