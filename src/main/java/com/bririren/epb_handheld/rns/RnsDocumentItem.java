/*
 * A Serializable holder for one document's record key, id, date and supplier id and name, each
 * defaulting to an empty string.
 */
package com.bririren.epb_handheld.rns;

import java.io.Serializable;

public class RnsDocumentItem implements Serializable {
    public String recKey="";
    public String docId="";
    public String docDate="";
    public String suppId="";
    public String suppName="";
}
