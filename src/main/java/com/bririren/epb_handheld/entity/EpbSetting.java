/*
 * Client settings: a per-instance server address and mode flags, plus static version data and an
 * initial address shared by the whole process. Static fields are not written when an instance is
 * serialized, so only m_url, m_picture_url and the three flags travel with it.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

/**
 * 配置信息
 *
 */
public class EpbSetting implements Serializable {

    private static final long serialVersionUID = 7247714666080613255L;
    public static String m_url_init = "http://127.0.0.1:8080/EPB_HANDHELD_EPB/handheld/"; // 初始化服务器地址
    /**
     * Starts equal to m_url_init but is independent of it; changing the static default later does
     * not update existing instances.
     */
    public String m_url = "http://127.0.0.1:8080/EPB_HANDHELD_EPB/handheld/"; // 服务器地址
    public String m_picture_url = "";
    public static int m_ver_num = 457; // 版本编号
    public static String m_ver_str = "4.57.B";
    public static String m_web_ver = "   ";
    public boolean pickFlg = true; //配拣标记
    public boolean privFlg = false; //权限标记

    /**
     * No accessor exists; callers use the public field.
     */
    public boolean padFlg = false; //true：平板，false：手持

    public static int getM_ver_num() {
        return m_ver_num;
    }

    public static void setM_ver_num(int m_ver_num) {
        EpbSetting.m_ver_num = m_ver_num;
    }

    public static String getM_ver_str() {
        return m_ver_str;
    }

    public static void setM_ver_str(String m_ver_str) {
        EpbSetting.m_ver_str = m_ver_str;
    }

    public static String getM_url_init() {
        return m_url_init;
    }

    public static void setM_url_init(String m_url_init) {
        EpbSetting.m_url_init = m_url_init;
    }

    public String getM_url() {
        return m_url;
    }

    public void setM_url(String m_url) {
        this.m_url = m_url;
    }

    public boolean isPickFlg() {
        return pickFlg;
    }

    public void setPickFlg(boolean pickFlg) {
        this.pickFlg = pickFlg;
    }

    public boolean isPrivFlg() {
        return privFlg;
    }

    public void setPrivFlg(boolean privFlg) {
        this.privFlg = privFlg;
    }
}
