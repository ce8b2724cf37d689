/*
 * Serializable holder for one document's record key, id and date, all kept as strings.
 */
package com.bririren.epb_handheld.autonfgrwo;

import java.io.Serializable;

public class AutonFgrwoDocumentItem implements Serializable {

    public String recKey = "";
    public String docId = "";
    public String docDate = "";
}
