// Stand-in for the JQ Bluetooth label printer SDK: no printer is here, so it "connects" to any
// valid Bluetooth address and records each command it is given, in order, in JQPrinter.log.
package com.bririren.epb_handheld.bluetoothprinter.jq.printer;

import android.bluetooth.BluetoothAdapter;

import com.bririren.epb_handheld.bluetoothprinter.jq.printer.jpl.JPL;

import java.util.ArrayList;
import java.util.List;

public class JQPrinter {
    // What every printer was asked to do since the process started (a run or test reads it).
    public static final List<String> log = new ArrayList<String>();

    public final JPL jpl = new JPL(this);
    private final Printer_define.PRINTER_MODEL model;
    private String address;

    public JQPrinter(Printer_define.PRINTER_MODEL model) {
        this.model = model;
    }

    /**
     * Any well-formed address succeeds without reaching a printer, so a wrong or absent printer
     * never fails here as a real Bluetooth connection would.
     */
    public boolean open(String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            return false;
        }
        this.address = address;
        record("open " + model + " " + address);
        return true;
    }

    public boolean wakeUp() {
        return address != null && record("wakeUp");
    }

    public boolean record(String command) {
        synchronized (log) {
            log.add(command);
        }
        return true;
    }
}
