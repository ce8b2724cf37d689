package com.bririren.epb_handheld.login;

public interface LoginEmpInterface {

    /**
     * success is true when the login passed. The other values echo those passed to
     * LoginEmpFragment.newInstance.
     */
    public void onLoginEmpResult(String type, boolean success, boolean value1, boolean value2, String value3, String value4);

}
