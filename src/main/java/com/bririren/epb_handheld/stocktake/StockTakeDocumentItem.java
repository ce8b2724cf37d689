/*
 * Serializable holder for a stock take document's key, id and date, each defaulting to empty text.
 */
package com.bririren.epb_handheld.stocktake;

import java.io.Serializable;

public class StockTakeDocumentItem  implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
}
