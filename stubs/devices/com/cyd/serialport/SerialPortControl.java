// Stand-in for the UHF SDK's com.cyd.serialport.SerialPortControl: no power device is here, so a
// power command to a named device succeeds and does nothing.
package com.cyd.serialport;

public class SerialPortControl {
    /** Writes one command byte to the power device; false when no device is named. */
    public static boolean ioControl(String deviceName, byte cmd) {
        return deviceName != null && !deviceName.isEmpty();
    }
}
