/*
 * A Serializable row of the document query list, so rows can be saved in a Bundle; the defaults
 * are empty strings and expired "N", which draws white.
 */
package com.bririren.epb_handheld.grposj;

import java.io.Serializable;

public class GrposjDocumentItem implements Serializable{
    public String recKey;
    public String docId;
    public String docDate;
    public String name;
    public String suppRef;
    public String expired;      //"Y" shows the row in red

    public GrposjDocumentItem() {
        recKey="";
        docId="";
        docDate="";
        name="";
        suppRef="";
        expired="N";
    }
}
