/*
 * Serializable holder for a reader's device name, so it can travel in an Intent or Bundle.
 */
package com.bririren.epb_handheld.zebrarfid;

import java.io.Serializable;

public class ZebraRfidDevice implements Serializable {
    public String DEVICE_NAME = "";

    public String getDEVICE_NAME() {
        return DEVICE_NAME;
    }

    public void setDEVICE_NAME(String DEVICE_NAME) {
        this.DEVICE_NAME = DEVICE_NAME;
    }
}
