/*
 * One stock bin row, held as strings that default to empty; it is Serializable so row lists fit in
 * a Bundle.
 */
package com.bririren.epb_handheld.batchpicklist;

import java.io.Serializable;

public class BatchPicklistStkBinItem implements Serializable {
    public String WHBIN_ID = "";
    public String BATCH_ID1 = "";
    public String BATCH_ID2 = "";
    public String BATCH_ID3 = "";
    public String BATCH_ID4 = "";
    public String STK_QTY = "";


}
