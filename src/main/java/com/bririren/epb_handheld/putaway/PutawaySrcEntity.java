package com.bririren.epb_handheld.putaway;

/**
 * A source document type for the putaway query: its code and the name the spinner shows.
 */
public class PutawaySrcEntity {

    private String code = "";
    private String name = "";

    public PutawaySrcEntity(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
