/*
 * Serializable wrapper for the current user; the constructor creates a default EpbUser, so
 * getM_epbUser is non-null unless it is set to null.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

/**
 * 应用信息
 *
 */
public class EpbInfo implements Serializable {

    private static final long serialVersionUID = 7247714666080613252L;
    public EpbUser m_epbUser;

    public EpbInfo() {
        m_epbUser = new EpbUser();
    }

    public EpbUser getM_epbUser() {
        return m_epbUser;
    }

    public void setM_epbUser(EpbUser m_epbUser) {
        this.m_epbUser = m_epbUser;
    }
}
