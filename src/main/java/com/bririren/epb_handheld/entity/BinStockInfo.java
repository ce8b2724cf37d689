/*
 * Serializable holder pairing a bin ID with its stock quantity string.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

public class BinStockInfo implements Serializable{
    public int iLINE_NO = 0;
    public String sWHBIN_ID = "";
    public String sSTK_QTY = "";

}
