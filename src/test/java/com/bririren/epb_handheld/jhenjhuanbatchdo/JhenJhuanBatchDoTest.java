/*
 * Tests the JJ delivery-order screen. openDo opens DO0101 and scans two item codes. Tests go on to
 * the batch screen, the line list and completion, with rotations in between. Results are checked
 * on the stock quantity field, DOLINE, DOMAS and HH7_LINE, and refusals on dialog text. Each
 * rotation returns a new activity that must be used from then on.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** JJ delivery order: the DO's items scanned, a batch-controlled item's batches scanned as "STK_ID B1 B2 B3 B4 qty". */
@RunWith(RobolectricTestRunner.class)
public class JhenJhuanBatchDoTest {
    @Rule
    public StandIn standIn = new StandIn();

    private JhenJhuanBatchDoActivity openDo() {
        // Every test starts from this state: the DO open and two codes scanned once each.
        JhenJhuanBatchDoActivity a = standIn.start(JhenJhuanBatchDoActivity.class, "HH_TYPE", "HADOJJ", "APP_CODE", "HADOJJ", "APP_NAME", "Delivery order");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "DO0101");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        return a;
    }

    private void complete(JhenJhuanBatchDoActivity a) {
        // Click, settle, then confirm; callers check the dialog or tables afterwards.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void itemsAndBatchesScannedDeliverTheDo() throws Exception {
        JhenJhuanBatchDoActivity a = openDo();
        // btnBATCH opens the batch screen for the current line, STK003.
        a.findViewById(R.id.btnBATCH).performClick();
        standIn.settle();
        EditText input = a.findViewById(R.id.txtInput);
        standIn.scan(input, "STK003 B2401 * * * 3");
        // Batches of 3 and 1 add up to 4, which the stock quantity field shows after going back.
        standIn.scan(input, "STK003 B2402 * * * 1");
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        assertEquals("4", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        complete(a);
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // DOLINE 14011 gets CHK_STK_QTY 5 and 14012 gets 4, and DOMAS 1401 becomes F.
        assertEquals("5", standIn.value("select CHK_STK_QTY from DOLINE where REC_KEY = 14011"));
        assertEquals("4", standIn.value("select CHK_STK_QTY from DOLINE where REC_KEY = 14012"));
        assertEquals("F", standIn.value("select STATUS_FLG from DOMAS where REC_KEY = 1401"));
    }

    @Test
    public void turningTheDeviceKeepsTheDoAndItsBatchScreen() throws Exception {
        openDo();
        // The device turns before the batch screen opens and again on it; one batch of 4 must
        // still set the line to 4.
        JhenJhuanBatchDoActivity a = (JhenJhuanBatchDoActivity) standIn.rotate();
        a.findViewById(R.id.btnBATCH).performClick();
        standIn.settle();
        a = (JhenJhuanBatchDoActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003 B2401 * * * 4");
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        assertEquals("4", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
    }

    @Test
    public void batchesOverTheLineOrMissingAreRefused() throws Exception {
        JhenJhuanBatchDoActivity a = openDo();
        a.findViewById(R.id.btnBATCH).performClick();
        standIn.settle();
        // A batch of 5 is over the line and refused with the over-quantity dialog, compared with
        // no number after it.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003 B2401 * * * 5");
        assertEquals(a.getString(R.string.string_message_over_qty), standIn.dialog());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        // 4 is typed straight into the quantity with no batch behind it, since the batch of 5 was
        // refused.
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "4");
        complete(a);
        // Completion is refused because the batches do not match the quantity, and DOMAS stays L.
        assertEquals("Item STK003: the batches do not add up to the quantity", standIn.dialog());
        assertEquals("L", standIn.value("select STATUS_FLG from DOMAS where REC_KEY = 1401"));
    }

    @Test
    public void turningTheDeviceOnTheLineListKeepsItAndALineCanBePicked() throws Exception {
        openDo().findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        JhenJhuanBatchDoActivity a = (JhenJhuanBatchDoActivity) standIn.rotate();
        // After the rotation the list must keep its label and both rows.
        assertEquals("2/2", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        assertEquals(2, lines.getCount());
        // Picking row 0 must load STK001 into the edit fields.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        standIn.settle();
        assertEquals("STK001", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());
    }

    @Test
    public void turningTheDeviceWhileATickOrCheckAllIsBookedKeepsIt() throws Exception {
        JhenJhuanBatchDoActivity a = openDo();
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick(); // the scan ticked it
        a = (JhenJhuanBatchDoActivity) standIn.rotate(); // while the un-tick is booked
        // The untick must be saved as N in HH7_LINE and show unticked after the rotation.
        assertEquals("N", standIn.value("select PICK_FLG from HH7_LINE where STK_ID = 'STK001'"));
        lines = a.findViewById(R.id.dataFragmentListView);
        assertFalse(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        // Check-all is confirmed while the device turns and must set the line back to Y, ticked on
        // the new list.
        a = (JhenJhuanBatchDoActivity) standIn.confirmWhileTurning(); // while the check-all is booked
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where STK_ID = 'STK001'"));
        lines = a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
    }
}
