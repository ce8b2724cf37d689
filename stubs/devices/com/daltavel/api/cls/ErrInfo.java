// Stand-in for the UHF SDK's com.daltavel.api.cls.ErrInfo: the reader's last detailed error.
package com.daltavel.api.cls;

public class ErrInfo {
    public int derrcode;
    public String errstr = "";
}
