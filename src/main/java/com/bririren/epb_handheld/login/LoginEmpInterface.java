package com.bririren.epb_handheld.login;

public interface LoginEmpInterface {

    /**
     * flag is true on success. The other values echo those passed to LoginEmpFragment.newInstance.
     */
    public void onLoginEmpResult(String type, boolean flag, boolean bFlg1, boolean bFlg2, String v3, String v4);

}
