/*
 * A serializable record of a document header, holding the record key, id, date, supplier id and
 * supplier name, with every field starting as an empty string rather than null.
 */
package com.bririren.epb_handheld.grnosrcsj;

import java.io.Serializable;

public class GrnosrcsjDocumentItem implements Serializable{
    public String recKey;
    public String docId;
    public String docDate;
    public String suppId;
    public String suppName;

    public GrnosrcsjDocumentItem(){
        this.recKey = "";
        this.docId = "";
        this.docDate = "";
        this.suppId = "";
        this.suppName = "";
    }
}
