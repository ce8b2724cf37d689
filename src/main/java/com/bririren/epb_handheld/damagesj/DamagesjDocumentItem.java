/*
 * A serializable holder for a document's record key, id and date, all kept as strings that default
 * to "".
 */
package com.bririren.epb_handheld.damagesj;

import java.io.Serializable;

public class DamagesjDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
}
