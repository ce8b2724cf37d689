/*
 * Holds one query result row's record key, document id and date, each defaulting to an empty
 * string.
 */
package com.bririren.epb_handheld.trucknotesj;

import java.io.Serializable;

public class TrucknotesjQueryDocumentItem implements Serializable
{
    public String REC_KEY = "";
    public String DOC_ID = "";
    public String DOC_DATE = "";
}
