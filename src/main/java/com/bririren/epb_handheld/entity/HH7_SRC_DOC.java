/*
 * Holds one source-document link: the record's own, master and main keys, a line number, the
 * source document's ID and key, and a message.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

public class HH7_SRC_DOC implements Serializable{
    public String  sMAIN_REC_KEY          = "";
    public String  sMAS_REC_KEY           = "";
    public String  sREC_KEY               = "";
    public int     iLINE_NO               = 0 ;
    public String  sSRC_DOC_DOC_ID        = "";
    public String  sSRC_DOC_REC_KEY       = "";
    public String  sMessage               = "";

    public HH7_SRC_DOC() {
    }

}
