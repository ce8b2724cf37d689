/*
 * Serializable record of one stock line for a bin transfer. It holds where the stock is, its
 * attributes and batch ids, its quantities, the destination bin and quantity entered by the user,
 * and the list of bins that hold it.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import java.io.Serializable;
import java.util.ArrayList;

public class StockBinEnquiryBinTransferItem implements Serializable  {

    /**
     * Every text field defaults to "", so fields that are never set go into the request JSON as
     * empty strings.
     */
    public String WH_ID = "";
    public String DEF_BIN_ID = "";
    public String STK_ID = "";
    public String NAME = "";
    public String STK_QTY = "";
    public String MIN_QTY = "";
    public String MAX_QTY = "";
    public String STK_QTY_TOTAL = "";
    public String BIN_ID_FROM = "";
    public String BIN_ID_TO = "";
    /**
     * Set by the transfer fragment from user input and sent under the key STK_QTY.
     */
    public String STK_QTY_TO = "";
    public String UOM_ID = "";
    public String UOM_NAME = "";
    public String STKATTR1 = "";
    public String STKATTR2 = "";
    public String STKATTR3 = "";
    public String STKATTR4 = "";
    public String STKATTR5 = "";
    public String BATCH_ID1 = "";
    public String BATCH_ID2 = "";
    public String BATCH_ID3 = "";
    public String BATCH_ID4 = "";
    public String SRN_ID = "";

    /**
     * Not initialised here, so it stays null unless the creator sets it. The transfer fragment's
     * newInstance reads it directly.
     */
    public ArrayList<StockBinEnquiryBinTransferBin> m_Bin_List;




}
