/*
 * A serializable record of a document's key, id and date, each defaulting to empty.
 */
package com.bririren.epb_handheld.modifypricesj;

import java.io.Serializable;

public class ModifyPricesjDocumentItem implements Serializable {
    public String recKey = "";

    public String docId = "";

    public String docDate = "";
}
