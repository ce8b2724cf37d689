package com.bririren.epb_handheld.entity;

import java.io.Serializable;

public class EpbUser implements Serializable {
    private static final long serialVersionUID = 7247714666080613253L;
    public String userId = "";
    public String password = "";
    public String userName = "";
    public int locCount = 0;
    public String locId = "";
    public String locName = "";
    public String orgId = "";
    public String orgName = "";
    public boolean adminFlg = false;
    public boolean logined = false;
    public boolean loginedOffline = false;
}
