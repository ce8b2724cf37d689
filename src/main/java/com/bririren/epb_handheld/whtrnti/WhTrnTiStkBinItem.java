/*
 * Serializable stock bin row of string fields, all empty by default, so lists can be saved in a
 * Bundle.
 */
package com.bririren.epb_handheld.whtrnti;

import java.io.Serializable;

public class WhTrnTiStkBinItem  implements Serializable {

    public String WHBIN_ID = "";
    public String BATCH_ID1 = "";
    public String BATCH_ID2 = "";
    public String BATCH_ID3 = "";
    public String BATCH_ID4 = "";
    public String STK_QTY = "";

}
