/*
 * Sets up Robolectric's default Bluetooth adapter with a chosen set of bonded devices before a
 * screen that lists them is started.
 */
package com.bririren.epb_handheld.bluetoothdevice;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** Pairs Bluetooth devices with Robolectric's adapter, as a user does in the system settings. */
public final class Paired {
    /**
     * Only static helpers, so no instances are made.
     */
    private Paired() {
    }

    /** name, address, ...; Bluetooth on, BLUETOOTH_CONNECT and _SCAN granted (SDK 35 asks for them). */
    public static BluetoothDevice[] devices(Application app, String... nameAddress) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // LinkedHashSet keeps the order the pairs were given, and an address given twice is kept
        // once.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // Names and addresses alternate; a trailing name with no address is skipped, and no
        // arguments leave no bonded devices.
        for (int i = 0; i + 1 < nameAddress.length; i += 2) {
            BluetoothDevice d = adapter.getRemoteDevice(nameAddress[i + 1]);
            shadowOf(d).setName(nameAddress[i]);
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(d);
        }
        // The adapter is always enabled here, so a test that needs it off must disable it
        // afterwards.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
        return bonded.toArray(new BluetoothDevice[0]);
    }
}
