/*
 * Serializable holder for a document's record key, id and date.
 */
package com.bririren.epb_handheld.autongrpo;

import java.io.Serializable;

public class AutongrpoDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
}
