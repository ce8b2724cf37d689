// Stand-in for the JQ printer SDK's constants (see JQPrinter).
package com.bririren.epb_handheld.bluetoothprinter.jq.printer;

public class Printer_define {
    public enum PRINTER_MODEL { JLP351 }

    public enum ALIGN { CENTER }
}
