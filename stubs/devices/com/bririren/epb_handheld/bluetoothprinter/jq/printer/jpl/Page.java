// Stand-in for the JQ printer SDK's page (see JQPrinter).
package com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

public class Page {
    public enum PAGE_ROTATE { x0 }

    private final JQPrinter printer;

    Page(JQPrinter printer) {
        this.printer = printer;
    }

    /**
     * Ignores rotate and only records the call, so no page reaches a printer.
     */
    public boolean start(int x, int y, int width, int height, PAGE_ROTATE rotate) {
        return printer.record("page " + x + "," + y + " " + width + "x" + height);
    }

    public boolean print() {
        return printer.record("print");
    }

    public boolean move() {
        return printer.record("move");
    }
}
