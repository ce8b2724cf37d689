/*
 * Serializable holder for a document's record key, id and date, each starting empty.
 */
package com.bririren.epb_handheld.invtrn1;

import java.io.Serializable;

public class Invtrn1DocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
}
