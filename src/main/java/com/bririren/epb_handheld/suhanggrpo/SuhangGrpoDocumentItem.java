/*
 * Serializable holder for one document's record key, id, date and name, each defaulting to an
 * empty string.
 */
package com.bririren.epb_handheld.suhanggrpo;

import java.io.Serializable;

public class SuhangGrpoDocumentItem implements Serializable {

    public String recKey = "";
    public String docId  = "";
    public String docDate  = "";
    public String name = "";
}
