/*
 * Holds one batch row of the pick list: four batch ids, SRN_ID and stock quantity, all kept as
 * strings. It is Serializable so the fragment can store the list in its saved-instance bundle.
 */
package com.bririren.epb_handheld.lov;

import java.io.Serializable;

public class LovBatchItem implements Serializable {
    /**
     * Fields start as empty strings, and the fragment reads and writes them directly rather than
     * through the accessors below.
     */
    public String sBATCH_ID1 = "";
    public String sBATCH_ID2 = "";
    public String sBATCH_ID3 = "";
    public String sBATCH_ID4 = "";
    public String sSRN_ID = "";
    public String sSTK_QTY = "";

    public LovBatchItem(){
    }

    public String getsBATCH_ID1() {
        return sBATCH_ID1;
    }

    public void setsBATCH_ID1(String sBATCH_ID1) {
        this.sBATCH_ID1 = sBATCH_ID1;
    }

    public String getsBATCH_ID2() {
        return sBATCH_ID2;
    }

    public void setsBATCH_ID2(String sBATCH_ID2) {
        this.sBATCH_ID2 = sBATCH_ID2;
    }

    public String getsBATCH_ID3() {
        return sBATCH_ID3;
    }

    public void setsBATCH_ID3(String sBATCH_ID3) {
        this.sBATCH_ID3 = sBATCH_ID3;
    }

    public String getsBATCH_ID4() {
        return sBATCH_ID4;
    }

    public void setsBATCH_ID4(String sBATCH_ID4) {
        this.sBATCH_ID4 = sBATCH_ID4;
    }

    public String getsSRN_ID() {
        return sSRN_ID;
    }

    public void setsSRN_ID(String sSRN_ID) {
        this.sSRN_ID = sSRN_ID;
    }

    public String getsSTK_QTY() {
        return sSTK_QTY;
    }

    public void setsSTK_QTY(String sSTK_QTY) {
        this.sSTK_QTY = sSTK_QTY;
    }

}
