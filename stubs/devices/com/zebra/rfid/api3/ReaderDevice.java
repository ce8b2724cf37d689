// Stand-in for the Zebra RFID API3 ReaderDevice: one paired reader and its RFIDReader.
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final String name;
    private final String address;
    private final RFIDReader reader;

    public ReaderDevice(String name, String address) {
        this.name = name;
        this.address = address;
        this.reader = new RFIDReader(name);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public RFIDReader getRFIDReader() {
        return reader;
    }
}
