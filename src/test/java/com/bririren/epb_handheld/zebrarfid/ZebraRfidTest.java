/*
 * Covers the Zebra RFID count screen. A paired reader is chosen from the settings list, tags
 * placed in RFIDReader.TAGS are read by scanning, and Upload writes rows to the server table
 * RFID_TAG. The reader list and the tag map are static, so the method run before each case empties
 * them and registers a single paired device. Because tags arrive asynchronously, the scan cases
 * poll hashMapTag before pressing Scan again to stop.
 */
package com.bririren.epb_handheld.zebrarfid;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.bluetoothdevice.Paired;
import com.zebra.rfid.api3.RFIDReader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZebraRfidTest {
    /**
     * Four tag ids fed to the reader. All four are listed after a scan, but only the two that come
     * back as BK and NVY are counted as uploaded.
     */
    static final String BK_XL_1 = "D33494411410410462AF8B1000000001";
    static final String NVY_XL_1 = "D3349441141041046EDB9E2C01000001";
    static final String BK_XL_3 = "D33494411410410462AF8B1000000003"; // voided
    static final String NO_PLU = "BAFCF58E8410410462AF8B1000000001";

    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void reader() {
        // TAGS and hashMapTag are static and would carry tags over from the previous case.
        RFIDReader.TAGS.clear();
        ZebraRFIDHandler.hashMapTag.clear();
        new ZebraRFIDHandler().onDestroy(); // the reader list is static: a case's connected reader is not the next one's
        // Exactly one paired device is registered, so the reader list in the scan tests has a
        // single row.
        Paired.devices(standIn.app, "RFD8500-01", "00:11:22:33:44:01");
    }

    private ZebraRfidActivity start() {
        return standIn.start(ZebraRfidActivity.class, "HH_TYPE", "HAZEBRARFID", "APP_CODE", "HAZEBRARFID", "APP_NAME", "Zebra RFID");
    }

    private void click(ZebraRfidActivity a, int id) {
        a.findViewById(id).performClick();
        standIn.settle();
    }

    @Test
    public void chosenReaderScansTagsAndTheUploadCountsThem() throws Exception {
        ZebraRfidActivity a = start();
        // No reader has been chosen yet, so starting the screen asks for one.
        assertEquals(a.getString(R.string.string_select_rfid), standIn.dialog());

        click(a, R.id.btnSetting);
        ListView readers = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, readers.getAdapter().getCount());
        readers.performItemClick(readers.getAdapter().getView(0, null, readers), 0, 0);
        standIn.settle();

        RFIDReader.TAGS.add(BK_XL_1);
        RFIDReader.TAGS.add(NVY_XL_1);
        RFIDReader.TAGS.add(BK_XL_3);
        RFIDReader.TAGS.add(NO_PLU);
        click(a, R.id.btnScan);
        // Polls at most 100 times, 20 ms apart, which is about 2 s, until all four tags arrive.
        // The second click on Scan then stops the scan.
        for (int i = 0; i < 100 && ZebraRFIDHandler.hashMapTag.size() < 4; i++) Thread.sleep(20);
        click(a, R.id.btnScan);
        ListView tags = (ListView) a.findViewById(R.id.zebrarfidMainFragmentListView);
        // All four tags are listed, including the voided one and the one with no PLU.
        assertEquals(4, tags.getAdapter().getCount());

        click(a, R.id.btnUpload);
        // The label is compared as a whole, and RFID_TAG must hold exactly two rows with
        // STATUS_FLG A, BK first.
        assertEquals("2 / 2", ((TextView) a.findViewById(R.id.lblInfo)).getText().toString());
        JSONArray rows = standIn.server.query("select TAG_ID, STKATTR1, COUNT_NO from RFID_TAG where STATUS_FLG = 'A' order by TAG_ID");
        assertEquals(2, rows.length());
        assertEquals("BK", rows.getJSONObject(0).getString("STKATTR1"));
        assertEquals("NVY", rows.getJSONObject(1).getString("STKATTR1"));
    }

    @Test
    public void nothingScannedIsNotUploadedAndPowerMustBe1To300() {
        ZebraRfidActivity a = start();
        click(a, R.id.btnUpload);
        assertEquals(a.getString(R.string.string_message_no_item), standIn.dialog());

        ((EditText) a.findViewById(R.id.txtPOWER)).setText("301");
        click(a, R.id.btnReconnect);
        assertEquals(a.getString(R.string.string_rfid_message_power), standIn.dialog());
    }

    @Test
    public void aReaderPickedAndTagsScannedAcrossTurnsAreUploaded() throws Exception {
        ZebraRfidActivity a = start();
        click(a, R.id.btnSetting);
        a = (ZebraRfidActivity) standIn.rotate();
        ListView readers = (ListView) a.findViewById(R.id.dataFragmentListView);
        readers.performItemClick(readers.getAdapter().getView(0, null, readers), 0, 0);
        standIn.settle();

        RFIDReader.TAGS.add(BK_XL_1);
        click(a, R.id.btnScan);
        // The same poll, waiting for just one tag.
        for (int i = 0; i < 100 && ZebraRFIDHandler.hashMapTag.size() < 1; i++) Thread.sleep(20);
        click(a, R.id.btnScan);
        a = (ZebraRfidActivity) standIn.rotate();
        click(a, R.id.btnUpload);
        // With only BK_XL_1 scanned across the rotations, the label reads 1 / 0.
        assertEquals("1 / 0", ((TextView) a.findViewById(R.id.lblInfo)).getText().toString());
    }

    @Test
    public void scanWithNoReaderConnectedSaysSoAndDoesNotStart() {
        ZebraRfidActivity a = start();
        click(a, R.id.btnSetting);
        click(a, R.id.btnBack);
        // Back was pressed without picking a reader, so Scan shows the connect message and its
        // text stays at the start label, meaning no scan began.
        click(a, R.id.btnScan);
        assertEquals(a.getString(R.string.string_rfid_message_connect2), standIn.dialog());
        assertEquals(a.getString(R.string.string_startscan), ((Button) a.findViewById(R.id.btnScan)).getText().toString());
    }
}
