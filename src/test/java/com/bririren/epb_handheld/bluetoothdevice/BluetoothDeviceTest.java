/*
 * Checks the Bluetooth device list: devices paired through Paired appear first, Scan starts
 * discovery and adds each device found once, and tapping a row bonds only a device that is not yet
 * paired. A scan is refused while Bluetooth is off.
 */
package com.bririren.epb_handheld.bluetoothdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BluetoothDeviceActivity start() {
        // Only HH_TYPE and APP_CODE are passed; no APP_NAME is given here.
        return standIn.start(BluetoothDeviceActivity.class, "HH_TYPE", "HABLUETOOTHDEVICE", "APP_CODE", "HABLUETOOTHDEVICE");
    }

    @Test
    public void pairedDevicesAreListedAndAScanAddsTheOnesFoundWhichATapPairs() {
        Paired.devices(standIn.app, "JLP351", "00:11:22:33:44:55", "RFD8500-01", "00:11:22:33:44:01");
        BluetoothDeviceActivity a = start();
        ListView list = (ListView) a.findViewById(R.id.bluetoothdeviceMainFragmentListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 shows the second pair passed to Paired.devices, so the list keeps the order they
        // were given.
        assertEquals("00:11:22:33:44:01", ((TextView) row.findViewById(R.id.txtADDRESS)).getText().toString());

        a.findViewById(R.id.btnScan).performClick();
        standIn.settle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // getRemoteDevice gives a device object for an address that was never paired, and that
        // device is what the scan reports.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        for (int i = 0; i < 2; i++) { // found again: listed once
            standIn.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            standIn.settle();
        }
        // Two paired devices plus the one found twice make 3 rows.
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // paired: no createBond, so no refusal
        standIn.settle();
        assertNull(standIn.dialog());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // the shadow refuses by default
        standIn.settle();
        assertEquals("Pairing refused", standIn.dialog());
        // Once the shadow lets createBond succeed, the same tap leaves the device bonded.
        shadowOf(found).setCreatedBond(true);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        standIn.settle();
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
    }

    @Test
    public void scanWithBluetoothOffIsRefused() {
        Paired.devices(standIn.app);
        // Bluetooth is switched off after Paired.devices, which always switches it on, so this
        // order is needed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDeviceActivity a = start();
        a.findViewById(R.id.btnScan).performClick();
        standIn.settle();
        assertEquals("Bluetooth is off", standIn.dialog());
    }
}
