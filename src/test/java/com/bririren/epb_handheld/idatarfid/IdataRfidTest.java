/*
 * Checks the iData RFID screen against the RealIDRfid and UHFManager classes. Tags placed in
 * RealIDRfid.TAGS are read while Scan is on, collected in the fragment's static hashMapTag,
 * listed, and uploaded to the RFID_TAG table. Settings chosen on screen are read back from the
 * UHFManager instance and from shared preferences. Both tag collections are static, so the @Before
 * method empties them so that one test's tags never reach the next.
 */
package com.bririren.epb_handheld.idatarfid;

import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import com.daltavel.base.UHFManager;
import com.daltavel.base.UHFModuleType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import realid.rfidlib.RealIDRfid;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IdataRfidTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void module() {
        // Set before any test starts the activity, so the screen sees the hardware property from
        // its first lifecycle step.
        System.setProperty("ro.idata.product.hardware", "M107");
        RealIDRfid.TAGS.clear();
        IdataRfidMainFragment.hashMapTag.clear();
    }

    private IdataRfidActivity start() {
        return standIn.start(IdataRfidActivity.class, "HH_TYPE", "HAIDATARFID", "APP_CODE", "HAIDATARFID", "APP_NAME", "iData RFID");
    }

    private void click(IdataRfidActivity a, int id) {
        a.findViewById(id).performClick();
        standIn.settle();
    }

    @Test
    public void scannedTagsAreUploadedAndCounted() throws Exception {
        IdataRfidActivity a = start();
        RealIDRfid.TAGS.add("D33494411410410462AF8B1000000002");
        RealIDRfid.TAGS.add("0000");
        click(a, R.id.btnScan);
        // Reading happens off the test thread. The loop waits at most 100 × 20 ms = 2 seconds for
        // both tags to reach the map and stops early once they have.
        for (int i = 0; i < 100 && IdataRfidMainFragment.hashMapTag.size() < 2; i++) Thread.sleep(20);
        // A second tap on Scan is expected to end reading before the list is counted; both tags
        // are listed, including the short one.
        click(a, R.id.btnScan);
        ListView tags = (ListView) a.findViewById(R.id.idatarfidMainFragmentListView);
        assertEquals(2, tags.getAdapter().getCount());

        click(a, R.id.btnUpload);
        assertEquals("1 / 1", ((TextView) a.findViewById(R.id.lblInfo)).getText().toString());
        // The tag row with SEQ_NO 2 is expected to carry the item, count number and location read
        // from the server.
        JSONObject tag = standIn.server.query("select * from RFID_TAG where SEQ_NO = 2").getJSONObject(0);
        assertEquals("TS240100001BKXL", tag.getString("PLU_ID"));
        assertEquals("1", tag.getString("COUNT_NO"));
        assertEquals("HQ", tag.getString("LOC_ID"));
    }

    @Test
    public void savedSettingsAndChosenPowerApplyToTheNextScan() {
        IdataRfidActivity a = start();
        click(a, R.id.btnSetting);
        ((Spinner) a.findViewById(R.id.spinnerSession)).setSelection(2); // S2
        // Only the session goes through the settings screen and Save; the power is chosen on the
        // main screen afterwards. Both must reach the module on the next scan.
        click(a, R.id.btnSave);
        ((Spinner) a.findViewById(R.id.spinnerPower)).setSelection(15); // 20
        click(a, R.id.btnScan);

        UHFManager module = UHFManager.getUHFImplSigleInstance(UHFModuleType.UM_MODULE);
        assertEquals(2, module.sessionModeGet());
        assertEquals(20, module.powerGet());
        // The chosen power is also stored as text in the IDATA_RFID preferences under IDATA_POWER.
        assertEquals("20", a.getSharedPreferences("IDATA_RFID", Context.MODE_PRIVATE).getString("IDATA_POWER", ""));
        // Taps Scan again so the test ends with reading stopped, as the first test does.
        click(a, R.id.btnScan);
    }
}
