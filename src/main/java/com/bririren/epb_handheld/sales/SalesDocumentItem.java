/*
 * Serializable record key, document ID and date, each defaulting to empty strings.
 */
package com.bririren.epb_handheld.sales;

import java.io.Serializable;

public class SalesDocumentItem implements Serializable
{
	public String recKey = "";
    public String docId  = "";
    public String docDate = "";
}
