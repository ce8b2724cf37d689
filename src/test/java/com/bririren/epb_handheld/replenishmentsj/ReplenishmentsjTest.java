/*
 * These tests drive ReplenishmentsjActivity. Scanning a barcode fills in the item, its stock on
 * hand and its days to clear; the number of packs entered gives the stock quantity; and completing
 * the order sets its HH_SJ_MAS row to status E with the line quantity stored. Refused completions
 * leave the status at A. Tests that turn the device, or that confirm while turning, reassign the
 * activity from the returned instance and read every view from it.
 */
package com.bririren.epb_handheld.replenishmentsj;

import android.widget.EditText;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReplenishmentsjTest {
    @Rule
    public StandIn standIn = new StandIn();

    private ReplenishmentsjActivity start() {
        return standIn.start(ReplenishmentsjActivity.class, "HH_TYPE", "HAREPLENISHMENTSJ", "APP_CODE", "HAREPLENISHMENTSJ");
    }

    private String text(ReplenishmentsjActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the detail screen and presses Complete there. Callers confirm afterwards only when a
     * question is expected.
     */
    private void completeFromDetail(ReplenishmentsjActivity a) {
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
    }

    @Test
    public void packsOrderedForAScannedItemAreCompleted() throws Exception {
        ReplenishmentsjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        assertEquals("STK001", text(a, R.id.txtSTK_ID));
        assertEquals("100", text(a, R.id.txtONHAND_QTY));
        assertEquals("25", text(a, R.id.txtDAY_TO_CLEAR)); // 100 on hand, 4 sold a day

        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "3");
        assertEquals("36", text(a, R.id.txtSTK_QTY)); // 3 packs of 12

        completeFromDetail(a);
        // Confirming the question completes the order, whose generated DOC_ID is read back from
        // HH_SJ_MAS.
        standIn.confirm();
        JSONObject mas = standIn.server.query("select DOC_ID, STATUS_FLG from HH_SJ_MAS where APP_CODE = 'HAREPLENISHMENTSJ'").getJSONObject(0);
        assertEquals("E", mas.getString("STATUS_FLG"));
        // The success message ends with that document number.
        assertTrue(standIn.dialog().endsWith(mas.getString("DOC_ID")));
        assertEquals("36", standIn.value("select STK_QTY from HH_SJ_LINE"));
    }

    @Test
    public void turningTheDeviceOnTheEditAndDetailScreensKeepsTheOrder() throws Exception {
        start();
        // The device is turned on the edit screen before scanning and again on the detail screen
        // before completing; the order must still be complete with 36 stored.
        ReplenishmentsjActivity a = (ReplenishmentsjActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "3");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (ReplenishmentsjActivity) standIn.rotate();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("E", standIn.value("select STATUS_FLG from HH_SJ_MAS where APP_CODE = 'HAREPLENISHMENTSJ'"));
        assertEquals("36", standIn.value("select STK_QTY from HH_SJ_LINE"));
    }

    @Test
    public void unknownItemAndLineWithoutPacksAreRefused() throws Exception {
        ReplenishmentsjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        // An unknown code is refused with a toast, and no item is loaded.
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());

        // STK002 is loaded with no packs entered, so completing is refused with the message
        // asserted below and the order stays at A.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        completeFromDetail(a);
        assertEquals("件数要大于0", standIn.dialog());
        assertEquals("A", standIn.value("select STATUS_FLG from HH_SJ_MAS"));
    }

    @Test
    public void clearingWhileTheDeviceTurnsLeavesNothingToComplete() throws Exception {
        ReplenishmentsjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "3");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // Clear on the detail screen is confirmed while the device turns. Completing afterwards
        // finds no lines, and the order stays open.
        a.findViewById(R.id.btnClear).performClick();
        standIn.settle();
        a = (ReplenishmentsjActivity) standIn.confirmWhileTurning();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_no_item), standIn.dialog());
        assertEquals("0", standIn.value("select count(*) from HH_SJ_LINE"));
        assertEquals("A", standIn.value("select STATUS_FLG from HH_SJ_MAS"));
    }

    @Test
    public void deletingTheLineWhileTheDeviceTurnsEmptiesTheOrder() throws Exception {
        ReplenishmentsjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "3");
        // The edit screen's Delete is confirmed while the device turns. The screen then shows no
        // line (index 0/0, empty item id) and HH_SJ_LINE is empty.
        a.findViewById(R.id.btnDelete).performClick();
        standIn.settle();
        a = (ReplenishmentsjActivity) standIn.confirmWhileTurning();
        assertEquals("0/0", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        assertEquals("", text(a, R.id.txtSTK_ID));
        assertEquals("0", standIn.value("select count(*) from HH_SJ_LINE"));
    }
}
