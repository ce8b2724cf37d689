/*
 * A Serializable type with no fields or methods.
 */
package com.bririren.epb_handheld.trucknotesj;

import java.io.Serializable;

public class TrucknotesjDocumentItem implements Serializable {
}
