/*
 * Pairs a source code with a display name through plain getters and setters; the constructor sets
 * both, and nothing checks or transforms them.
 */
package com.bririren.epb_handheld.entity;

public class SrcEntity {

    private String srcCode = "";
    private String Name = "";

    public SrcEntity(String srcCode, String name) {
        this.srcCode = srcCode;
        Name = name;
    }

    public String getSrcCode() {
        return srcCode;
    }

    public void setSrcCode(String srcCode) {
        this.srcCode = srcCode;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
