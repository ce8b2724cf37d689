// Stand-in for the JQ printer SDK's text drawing (see JQPrinter).
package com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

public class Text {
    public enum TEXT_ENLARGE { x1, x2 }

    private final JQPrinter printer;

    Text(JQPrinter printer) {
        this.printer = printer;
    }

    /**
     * Only position and text are recorded; size, styles, enlargement and rotation are ignored.
     */
    public boolean drawOut(int x, int y, String text, int size, boolean bold, boolean reverse, boolean underline,
                           boolean deleteLine, TEXT_ENLARGE width, TEXT_ENLARGE height, JPL.ROTATE rotate) {
        return printer.record("text " + x + "," + y + " " + text);
    }
}
