/*
 * Serializable record of one putaway document line; every field, including the quantity, is a
 * String that starts empty rather than null.
 */
package com.bririren.epb_handheld.putaway;

import java.io.Serializable;

public class PutawayDocumentItem implements Serializable
{
    public String sREC_KEY    = "";
    public String sSTK_ID     = "";
    public String sDEF_BIN_ID = "";
    public String sSTK_QTY    = "";
    public String sUOM_ID     = "";
    public String sNAME       = "";
    public String sPLU_ID     = "";
    public String sSRC_CODE2  = "";

    public PutawayDocumentItem()
    {

    }
}
