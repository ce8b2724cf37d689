/*
 * These tests drive RnsrnsrActivity. Completing writes the returned quantity to RNSRLINE row 11211
 * and sets RNSRMAS row 1121 to E, and Undo deletes the HH7_MAS document. open starts the job and
 * scans a return number, and confirm presses a button, settles and accepts the question it raises.
 * Ticks, quantities and remarks sent with a bare Enter key event are followed straight away by a
 * rotation, so each booking must survive the new activity instance.
 */
package com.bririren.epb_handheld.rnsrnsr;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Return to supplier: the return found by its number, its items scanned, the return completed or undone. */
@RunWith(RobolectricTestRunner.class)
public class RnsrnsrTest {
    @Rule
    public StandIn standIn = new StandIn();

    private RnsrnsrActivity open(String doc) {
        RnsrnsrActivity a = standIn.start(RnsrnsrActivity.class, "HH_TYPE", "HH7RNS", "APP_CODE", "HARNSRNSR", "APP_NAME", "Return to supplier");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), doc);
        return a;
    }

    private void confirm(RnsrnsrActivity a, int button) {
        a.findViewById(button).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void returnedQuantityIsBookedOnTheReturnLine() throws Exception {
        RnsrnsrActivity a = open("RNSR0001");
        // The barcode finds the return line, and the quantity of 1 scanned next is what completion
        // books.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "1");
        confirm(a, R.id.btnComplete);

        assertEquals(a.getString(R.string.string_message_success_doc_id) + standIn.value("select DOC_ID from HH7_MAS"), standIn.dialog());
        assertEquals("1", standIn.value("select RN_STK_QTY from RNSRLINE where REC_KEY = 11211"));
        assertEquals("E", standIn.value("select STATUS_FLG from RNSRMAS where REC_KEY = 1121"));
    }

    @Test
    public void undoDropsTheDocument() throws Exception {
        RnsrnsrActivity a = open("RNSR0001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        // Undo after a scan removes the document and leaves the return line's quantity at 0.
        confirm(a, R.id.btnUndo);
        assertEquals(a.getString(R.string.string_success), standIn.toast());
        assertEquals("0", standIn.value("select count(*) from HH7_MAS"));
        assertEquals("0", standIn.value("select RN_STK_QTY from RNSRLINE where REC_KEY = 11211"));
    }

    @Test
    public void turningTheDeviceOnEachScreenKeepsTheReturn() throws Exception {
        // Started without a number, the job opens on the query screen, where the first listed
        // return is opened after turning.
        standIn.start(RnsrnsrActivity.class, "HH_TYPE", "HH7RNS", "APP_CODE", "HARNSRNSR", "APP_NAME", "Return to supplier");
        RnsrnsrActivity a = (RnsrnsrActivity) standIn.rotate();
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        a = (RnsrnsrActivity) standIn.rotate();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        a = (RnsrnsrActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "1");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (RnsrnsrActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        confirm(a, R.id.btnComplete);
        assertEquals("1", standIn.value("select RN_STK_QTY from RNSRLINE where REC_KEY = 11211"));
    }

    @Test
    public void completeLeftWithBackLetsUndoGoOn() throws Exception {
        RnsrnsrActivity a = open("RNSR0001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "1");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // After the completion question is cancelled, Undo must still raise and carry out its own
        // question.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back on the question
        standIn.settle();
        confirm(a, R.id.btnUndo);
        assertEquals("0", standIn.value("select count(*) from HH7_MAS"));
    }

    @Test
    public void aTickAQuantityAndARemarkBookedWhileTheDeviceTurnsReachTheReturn() throws Exception {
        RnsrnsrActivity a = open("RNSR0001");
        // The tick is clicked without a settle, so it is still pending when the device turns; the
        // quantity and the remark follow the same pattern.
        a.findViewById(R.id.chkPICK_FLG).performClick();
        a = (RnsrnsrActivity) standIn.rotate(); // while the tick is booked
        EditText qty = (EditText) a.findViewById(R.id.txtSTK_QTY);
        qty.setText("1");
        qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (RnsrnsrActivity) standIn.rotate(); // while the quantity is booked
        EditText remark = (EditText) a.findViewById(R.id.txtREMARK);
        remark.setText("torn cover");
        remark.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (RnsrnsrActivity) standIn.rotate(); // while the remark is booked
        // btnFirst reloads the first line, showing that each pending booking reached storage.
        a.findViewById(R.id.btnFirst).performClick();
        standIn.settle();
        assertEquals("1", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        assertEquals("torn cover", ((EditText) a.findViewById(R.id.txtREMARK)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.chkPICK_FLG)).isChecked());
        confirm(a, R.id.btnComplete);
        assertEquals("1", standIn.value("select RN_STK_QTY from RNSRLINE where REC_KEY = 11211"));
    }

    @Test
    public void ticksBookedOnTheLineListWhileTheDeviceTurnsReachTheReturn() throws Exception {
        RnsrnsrActivity a = open("RNSR0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        a = (RnsrnsrActivity) standIn.confirmWhileTurning(); // while check-all is booked
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        // Unticking the row's checkbox straight after check-all must take effect, leaving PICK_FLG
        // at N and nothing picked.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (RnsrnsrActivity) standIn.rotate(); // while the untick is booked
        lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertFalse(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        assertEquals("N", standIn.value("select PICK_FLG from HH7_LINE"));
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
    }
}
