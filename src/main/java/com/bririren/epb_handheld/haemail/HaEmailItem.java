/*
 * Serializable holder for one mail record. Every field starts as "" so an unset value reads as
 * empty, never null.
 */
package com.bririren.epb_handheld.haemail;

import java.io.Serializable;

public class HaEmailItem implements Serializable
{
	public String sREC_KEY = "";
	public String sFROM_USER_ID = "";
	public String sFROM_USER_NAME = "";
	public String sTO_LIST = "";
	public String sCC_LIST = "";
	public String sSUBJECT = "";
	public String sMESSAGE = "";
	public String sCREATE_DATE = "";
}
