// Stand-in for the UHF SDK's com.cyd.serialport.SerialPortControl: no power device is here, so
// each power command byte is recorded against its device name, where a run can read it.
package com.cyd.serialport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialPortControl {
    // Command bytes written to each power device since the process started.
    public static final Map<String, List<Byte>> written = new HashMap<String, List<Byte>>();

    /** Writes one command byte to the power device; false when no device is named. */
    public static synchronized boolean ioControl(String deviceName, byte cmd) {
        if (deviceName == null || deviceName.isEmpty()) {
            return false;
        }
        List<Byte> bytes = written.get(deviceName);
        if (bytes == null) {
            bytes = new ArrayList<Byte>();
            written.put(deviceName, bytes);
        }
        bytes.add(cmd);
        return true;
    }
}
