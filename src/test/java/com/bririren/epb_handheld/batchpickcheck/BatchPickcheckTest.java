/*
 * Tests the batch pick check screen. open() scans a pick list number into txtDOC_ID; items are
 * then scanned by stock id or by barcode into txtInput, a batch goes into txtBATCH_ID1, and
 * complete() presses Complete and confirms. PICKLINE, PICKMAS and the HH7 tables are read back by
 * SQL to check checked quantities, the kept batch, status flags and refusals. Other tests turn the
 * device mid-check or while a tick's reply is pending, and back out of the completion question.
 */
package com.bririren.epb_handheld.batchpickcheck;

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
import static org.junit.Assert.assertTrue;

/** Batch pick check (HABPICKCHECK): open a picked list, scan what is checked (with its batch), complete. */
@RunWith(RobolectricTestRunner.class)
public class BatchPickcheckTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The list number is scanned right after start, so each test begins with the list's lines
     * loaded.
     */
    private BatchPickcheckActivity open(String doc) {
        BatchPickcheckActivity a = standIn.start(BatchPickcheckActivity.class, "HH_TYPE", "HH7BPICKCHECK", "APP_CODE", "HABPICKCHECK", "APP_NAME", "Batch Picking Check");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), doc);
        return a;
    }

    /**
     * Only the question is confirmed here; any result dialog is left showing for dialog() to read.
     */
    private void complete(BatchPickcheckActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void checkedQuantitiesCloseThePickList() throws Exception {
        BatchPickcheckActivity a = open("PK0202");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000035");
        standIn.scan((EditText) a.findViewById(R.id.txtBATCH_ID1), "B2401");
        complete(a);

        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("4", standIn.value("select CHECK_QTY from PICKLINE where REC_KEY = 93021"));
        assertEquals("2", standIn.value("select CHECK_QTY from PICKLINE where REC_KEY = 93022"));
        assertEquals("B2401", standIn.value("select D.BATCH_ID1 from HH7_LINE_DTL D, HH7_LINE L where D.MAS_REC_KEY = L.REC_KEY and L.SRC_REC_KEY = 93022"));
        assertEquals("E", standIn.value("select STATUS_FLG from PICKMAS where REC_KEY = 93002"));
    }

    @Test
    public void aCheckedBatchItemNeedsItsBatch() throws Exception {
        BatchPickcheckActivity a = open("PK0202");
        // STK003 is checked without a batch, so Complete is refused and the header stays at status
        // A.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        complete(a);
        assertEquals(a.getString(R.string.string_message_check_batch), standIn.dialog());
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));
    }

    @Test
    public void moreThanWasPickedIsRefused() throws Exception {
        BatchPickcheckActivity a = open("PK0202");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        // Typing 5 where 4 was picked brings the over-quantity message with the limit in brackets,
        // and the line keeps 4.
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        assertEquals(a.getString(R.string.string_message_over_qty) + " [4]", standIn.dialog());
        assertEquals("4", standIn.value("select STK_QTY from HH7_LINE where SRC_REC_KEY = 93021"));
    }

    @Test
    public void turningTheDeviceKeepsTheCheckGoing() throws Exception {
        open("PK0202");
        // The activity is turned on the main screen, then again on the detail screen, before
        // checking STK001 goes on as usual.
        BatchPickcheckActivity a = (BatchPickcheckActivity) standIn.rotate();
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (BatchPickcheckActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        complete(a);
        assertEquals("4", standIn.value("select CHECK_QTY from PICKLINE where REC_KEY = 93021"));
    }

    @Test
    public void aLineTickedWhileTheDeviceTurnsIsChecked() throws Exception {
        BatchPickcheckActivity a = open("PK0202");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (BatchPickcheckActivity) standIn.rotate(); // while the tick's reply is on its way
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(a);
        assertEquals("4", standIn.value("select CHECK_QTY from PICKLINE where REC_KEY = 93021"));
    }

    @Test
    public void backOnTheCompleteQuestionLeavesCompleteWorking() throws Exception {
        BatchPickcheckActivity a = open("PK0202");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // Back dismisses the question without an answer; pressing Complete again must still bring
        // up a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aListNotYetPickedIsNotOffered() {
        // PK0201 is not yet picked, so it is not offered for checking.
        open("PK0201");
        assertEquals(standIn.app.getString(R.string.string_message_no_ducument), standIn.toast());
    }
}
