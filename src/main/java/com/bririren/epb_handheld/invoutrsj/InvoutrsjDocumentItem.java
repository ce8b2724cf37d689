/*
 * Serializable record of a document's key, id, date and move id and name, each defaulting to an
 * empty string.
 */
package com.bririren.epb_handheld.invoutrsj;

import java.io.Serializable;

public class InvoutrsjDocumentItem implements Serializable {
    public String recKey = "";
    public String docId = "";
    public String docDate = "";
    public String invMoveId = "";
    public String invMoveName = "";
}
