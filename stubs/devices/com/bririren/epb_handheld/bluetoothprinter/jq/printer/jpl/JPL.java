// Stand-in for the JQ printer SDK's page language (see JQPrinter): each call is recorded.
package com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

public class JPL {
    public enum ROTATE { x0 }

    public final Page page;
    public final Text text;
    public final Barcode barcode;
    public final Image image;
    private final JQPrinter printer;

    public JPL(JQPrinter printer) {
        this.printer = printer;
        page = new Page(printer);
        text = new Text(printer);
        barcode = new Barcode(printer);
        image = new Image(printer);
    }

    /**
     * The timeout is ignored; the call is only recorded, and no printer changes mode.
     */
    public boolean intoGPL(int timeout) {
        return printer.record("intoGPL");
    }

    public boolean exitGPL(int timeout) {
        return printer.record("exitGPL");
    }
}
