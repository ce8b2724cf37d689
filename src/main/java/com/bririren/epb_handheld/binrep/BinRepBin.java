/*
 * Serializable row with a line number, a bin id and its stock quantity as text.
 */
package com.bririren.epb_handheld.binrep;

import java.io.Serializable;

public class BinRepBin implements Serializable {
    public int iLINE_NO = 0;
    public String sWHBIN_ID="";
    public String sSTK_QTY="";


}
