/*
 * A serializable record of document summary fields, all strings defaulting to empty, so it can be
 * stored in a Bundle or Intent.
 */
package com.bririren.epb_handheld.palletpack;

import java.io.Serializable;

public class PalletpackDocumentItem implements Serializable{

    public String REC_KEY = "";
    public String DOC_ID = "";
    public String DOC_DATE = "";
    public String PALLET_TYPE = "";
    public String REF1 = "";
    public String CONTAINER_ID = "";
    public String USER_ID = "";
    public String REMARK = "";
}
