// Stand-in for the Zebra RFID API3 ReaderDevice: one paired reader and its RFIDReader.
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final String name;
    private final RFIDReader reader;

    public ReaderDevice(String name) {
        this.name = name;
        this.reader = new RFIDReader(name);
    }

    public String getName() {
        return name;
    }

    public RFIDReader getRFIDReader() {
        return reader;
    }
}
