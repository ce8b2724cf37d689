package com.bririren.epb_handheld.idatarfid;

/**
 * One choice of a reader setting spinner: the value written to the reader and its label.
 */
public class SettingEntity {
    private int value;
    private String name;

    public SettingEntity(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
