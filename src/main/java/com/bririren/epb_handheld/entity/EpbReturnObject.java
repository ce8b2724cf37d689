package com.bririren.epb_handheld.entity;

// What a server call hands back to the screen: status "S" or "F", the message and the payload.
public class EpbReturnObject {
    public String status = "";
    public String message = "";
    public Object object;
    public String printMessage = "";
    public int iValue;
    public String sValue;
}
