/*
 * Holds one stock bin row: bin id, four batch ids and stock quantity, all strings that start
 * empty. It is Serializable so rows can be kept in a saved-state Bundle.
 */
package com.bririren.epb_handheld.whtrnir;

import java.io.Serializable;

public class WhTrnIrStkBinItem implements Serializable {


    public String WHBIN_ID;
    public String BATCH_ID1;
    public String BATCH_ID2;
    public String BATCH_ID3;
    public String BATCH_ID4;
    public String STK_QTY;

    public WhTrnIrStkBinItem() {
        this.WHBIN_ID = "";
        this.BATCH_ID1 = "";
        this.BATCH_ID2 = "";
        this.BATCH_ID3 = "";
        this.BATCH_ID4 = "";
        this.STK_QTY = "";
    }


}
