package com.bririren.epb_handheld.zebrarfid;

import java.io.Serializable;

/**
 * One RFID tag as read and decoded (see the Decode class beside it), or as the server returned it
 * after an upload. Serializable so the listed tags survive in the fragment's saved state.
 */
public class ZebraRfidTagInfo implements Serializable {
    public String tagId = "";
    public String pluId = "";
    public String stkId = "";
    public String color = "";
    public String size = "";
    public int seqNo = 1;
    public String qrcode = "";
    public String status = "";
    public String message = "";
    public int readCount = 0;
}
