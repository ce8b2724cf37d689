package com.bririren.epb_handheld.entity;

import java.io.Serializable;

public class EpbLoc implements Serializable {
    private static final long serialVersionUID = 7247714666080613254L;
    public String locId = "";
    public String locName = "";
    public String orgId = "";
    public String orgName = "";
}
