package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A menu entry from getApp; appList holds the entries under it.
public class EpbApp implements Serializable {
    private static final long serialVersionUID = 7247714666080613256L;
    public String refAppId = "";
    public String appId = "";
    public String appCode = "";
    public String appName = "";
    public String appType = "";
    public List<EpbApp> appList = new ArrayList<EpbApp>();
}
