/*
 * One printer object for a fixed model is created when the class loads and is shared by the whole
 * app.
 */
package com.bririren.epb_handheld.entity;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.Printer_define;

public class GlobalBean {
    public static JQPrinter printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);//意欲连接的打印机机型
}
