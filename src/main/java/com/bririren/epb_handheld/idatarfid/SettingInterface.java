/*
 * Callback that IdataRfidSettingFragment invokes after settings are saved.
 */
package com.bririren.epb_handheld.idatarfid;

public interface SettingInterface {
    public void onSettingSaveComplete();
}
