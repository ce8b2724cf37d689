// Stand-in for the JQ printer SDK's images (see JQPrinter).
package com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl;

import android.content.res.Resources;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

public class Image {
    public enum IMAGE_ROTATE { x0 }

    private final JQPrinter printer;

    Image(JQPrinter printer) {
        this.printer = printer;
    }

    /**
     * Only records the call, ignoring rotate; nothing is sent to a printer.
     */
    public boolean drawOut(int x, int y, Resources res, int id, IMAGE_ROTATE rotate) {
        return printer.record("image " + x + "," + y + " " + res.getResourceEntryName(id));
    }
}
