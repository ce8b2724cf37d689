// Stand-in for the JQ printer SDK's barcodes (see JQPrinter).
package com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.Printer_define;

public class Barcode {
    public enum BAR_UNIT { x3, x4 }

    public enum BAR_ROTATE { ANGLE_0 }

    public enum QRCODE_ECC { LEVEL_M }

    private final JQPrinter printer;

    Barcode(JQPrinter printer) {
        this.printer = printer;
    }

    /**
     * Widths, height, unit and rotation are ignored here, though the SDK prints with them.
     */
    public boolean code128(Printer_define.ALIGN align, int startX, int endX, int y, int height, BAR_UNIT unit,
                           BAR_ROTATE rotate, String text) {
        return printer.record("code128 " + align + " " + y + " " + text);
    }

    public boolean QRCode(int x, int y, int version, QRCODE_ECC ecc, BAR_UNIT unit, JPL.ROTATE rotate, String text) {
        return printer.record("qrcode " + x + "," + y + " " + text);
    }
}
