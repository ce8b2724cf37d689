// Stand-in for the Zebra RFID API3 Readers: lists the readers paired over Bluetooth (the bonded
// devices of the Bluetooth adapter, Robolectric's own here), one ReaderDevice each, kept while
// this Readers lives.
package com.zebra.rfid.api3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Readers {
    private Context context;
    private final Map<String, ReaderDevice> devices = new LinkedHashMap<String, ReaderDevice>();
    private RFIDReaderEventHandler handler;

    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice readerDevice);

        void RFIDReaderDisappeared(ReaderDevice readerDevice);
    }

    /**
     * The transport is ignored: bonded Bluetooth devices are listed whatever is asked.
     */
    public Readers(Context context, ENUM_TRANSPORT transport) {
        this.context = context.getApplicationContext();
    }

    public void attach(RFIDReaderEventHandler handler) {
        this.handler = handler;
    }

    public synchronized ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        if (context == null) {
            throw new InvalidUsageException("Readers disposed");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            throw new InvalidUsageException("No Bluetooth adapter");
        }
        ArrayList<ReaderDevice> list = new ArrayList<ReaderDevice>();
        // Every bonded device becomes a reader, whatever kind of device it is, where the real API
        // lists only RFID readers.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            ReaderDevice rd = devices.get(device.getAddress());
            if (rd == null) {
                rd = new ReaderDevice(device.getName());
                devices.put(device.getAddress(), rd);
                if (handler != null) handler.RFIDReaderAppeared(rd);
            }
            list.add(rd);
        }
        return list;
    }

    public synchronized void Dispose() {
        for (ReaderDevice rd : devices.values()) {
            rd.getRFIDReader().release();
        }
        devices.clear();
        handler = null;
        context = null;
    }
}
