/*
 * Serializable row holding a PLU code, its stock ID and its name.
 */
package com.bririren.epb_handheld.stockenquiry;

import java.io.Serializable;

public class StockEnquiryItemPlu  implements Serializable {
    public String pluId = "";
    public String stkId = "";
    public String name = "";
}
