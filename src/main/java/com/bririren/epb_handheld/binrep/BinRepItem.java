/*
 * Serializable record of one stock line that the edit fragment shows and sends: warehouse, default
 * bin, item, quantities, unit, attributes, batches and serial id. BIN_ID_FROM, BIN_ID_TO and
 * STK_QTY_TO hold the transfer inputs that the edit fragment fills just before posting.
 */
package com.bririren.epb_handheld.binrep;

import java.io.Serializable;
import java.util.ArrayList;

public class BinRepItem implements Serializable{

    public String WH_ID="";
    public String DEF_BIN_ID="";
    public String STK_ID="";
    public String NAME="";
    public String STK_QTY="";
    public String MIN_QTY="";
    public String MAX_QTY="";
    public String STK_QTY_TOTAL="";

    public String BIN_ID_FROM="";
    public String BIN_ID_TO="";
    public String STK_QTY_TO="";
    public String UOM_ID="";
    public String UOM_NAME="";
    public String STKATTR1="";
    public String STKATTR2="";
    public String STKATTR3="";
    public String STKATTR4="";
    public String STKATTR5="";
    public String BATCH_ID1="";
    public String BATCH_ID2="";
    public String BATCH_ID3="";
    public String BATCH_ID4="";
    public String SRN_ID="";

    /**
     * Left null unless set; the edit fragment loads it into its list and needs it non-null by
     * then.
     */
    public ArrayList<BinRepBin> m_Bin_List;
}
