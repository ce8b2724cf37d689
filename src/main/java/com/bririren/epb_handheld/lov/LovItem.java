package com.bririren.epb_handheld.lov;

import java.io.Serializable;

// One row of a list of values: its id, name and up to three extra columns.
public class LovItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String name = "";
    public String ref1 = "";
    public String ref2 = "";
    public String ref3 = "";
}
