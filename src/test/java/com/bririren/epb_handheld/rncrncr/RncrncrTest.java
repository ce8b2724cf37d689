/*
 * These tests drive RncrncrActivity from the query screen through the edit and detail screens to
 * completion. Completing writes the returned quantity to RNCRLINE row 11111 and sets RNCRMAS row
 * 1111 to F; a refused completion leaves the HH7_MAS status at A and the quantity at 0. scan
 * settles before returning, while enter does not, so a rotation that follows enter happens while
 * the booking is still pending.
 */
package com.bririren.epb_handheld.rncrncr;

import android.view.KeyEvent;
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

/** Customer return: the return request found by a query or its number, its items scanned, the return completed. */
@RunWith(RobolectricTestRunner.class)
public class RncrncrTest {
    @Rule
    public StandIn standIn = new StandIn();

    private RncrncrActivity start() {
        return standIn.start(RncrncrActivity.class, "HH_TYPE", "HARNCRNCR", "APP_CODE", "HARNCRNCR", "APP_NAME", "Return credit note");
    }

    @Test
    public void returnFoundByCustomerIsBookedAndClosesTheRequest() throws Exception {
        RncrncrActivity a = start();
        // Scanning the customer code fills in the customer name before the query runs.
        standIn.scan((EditText) a.findViewById(R.id.txtCust), "C001");
        assertEquals("Corner Shop", ((TextView) a.findViewById(R.id.txtCustName)).getText().toString());
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        // Opening the first request found loads it on the edit screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();

        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        assertTrue(a.findViewById(R.id.txtSTK_QTY).hasFocus()); // input mode: the quantity comes next
        // After the scan the quantity field already shows 3, and that 3 is what completion books.
        assertEquals("3", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();

        // The success message is the fixed text followed by the new HH7_MAS document number.
        assertEquals(a.getString(R.string.string_message_success_doc_id) + standIn.value("select DOC_ID from HH7_MAS"), standIn.dialog());
        assertEquals("3", standIn.value("select RN_STK_QTY from RNCRLINE where REC_KEY = 11111"));
        assertEquals("F", standIn.value("select STATUS_FLG from RNCRMAS where REC_KEY = 1111"));
    }

    @Test
    public void completeWithNothingPickedIsRefused() throws Exception {
        RncrncrActivity a = start();
        // The request is opened directly by its number, and Complete is pressed with nothing
        // picked.
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "RNCR0001");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));
        assertEquals("0", standIn.value("select RN_STK_QTY from RNCRLINE where REC_KEY = 11111"));
    }

    @Test
    public void turningTheDeviceOnEachScreenKeepsTheReturn() throws Exception {
        start();
        // The device is turned on the query screen, the result list, the edit screen and the
        // detail screen in turn; the return booked at the end must still carry 3.
        RncrncrActivity a = (RncrncrActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtCust), "C001");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        a = (RncrncrActivity) standIn.rotate();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        a = (RncrncrActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (RncrncrActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("3", standIn.value("select RN_STK_QTY from RNCRLINE where REC_KEY = 11111"));
        assertEquals("F", standIn.value("select STATUS_FLG from RNCRMAS where REC_KEY = 1111"));
    }

    /** Types the text and presses Enter, leaving the reply on its way. */
    private void enter(EditText field, String text) {
        field.setText(text);
        // Only the Enter key-up is dispatched, and nothing is settled afterwards.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void returnKeepsATickRemarkAndQuantityBookedWhileTheDeviceTurns() throws Exception {
        RncrncrActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "RNCR0001");
        enter((EditText) a.findViewById(R.id.txtInput), "STK001");
        a = (RncrncrActivity) standIn.rotate(); // while the tick is booked
        enter((EditText) a.findViewById(R.id.txtREMARK), "Box dented");
        a = (RncrncrActivity) standIn.rotate(); // while the remark is booked
        enter((EditText) a.findViewById(R.id.txtSTK_QTY), "2");
        a = (RncrncrActivity) standIn.rotate(); // while the quantity is booked
        a.findViewById(R.id.btnFirst).performClick(); // shows the line from the bill again
        standIn.settle();
        assertTrue(((CheckBox) a.findViewById(R.id.chkPICK_FLG)).isChecked());
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        assertEquals("Box dented", ((EditText) a.findViewById(R.id.txtREMARK)).getText().toString());
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // The 2 entered differs from what the request asks for, so completion first asks whether
        // to go on; confirming books 2 and stores the remark on HH7_LINE.
        assertEquals(a.getString(R.string.string_message_no_match_want_complete), standIn.dialog());
        standIn.confirm();
        assertEquals("2", standIn.value("select RN_STK_QTY from RNCRLINE where REC_KEY = 11111"));
        assertEquals("Box dented", standIn.value("select REMARK from HH7_LINE"));
    }

    @Test
    public void lineListKeepsACheckAllAndATickBookedWhileTheDeviceTurns() throws Exception {
        RncrncrActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "RNCR0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        a = (RncrncrActivity) standIn.confirmWhileTurning(); // while check-all is booked
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        // The row's checkbox is clicked directly, with no settle, so the untick is still pending
        // when the device turns.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (RncrncrActivity) standIn.rotate(); // while the untick is booked
        lines = a.findViewById(R.id.dataFragmentListView);
        assertFalse(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        // The untick is stored, so nothing is picked and completion is refused.
        assertEquals("N", standIn.value("select PICK_FLG from HH7_LINE"));
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
    }
}
