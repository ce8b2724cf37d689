/*
 * Exercises the batch picking screen through StandIn. open() loads a pick list by number; scans
 * into txtInput, txtSTK_QTY, txtBATCH_ID1 and other fields then book the current line. Complete is
 * pressed twice: once to reach the line list and once to complete from there. SQL reads of
 * PICKLINE, PICKMAS, WHQTY and the HH7 tables check booked quantities, status flags and picking
 * tasks. Many tests call send() instead of scan() and then rotate(), so the activity is recreated
 * while a reply is still queued, and the settle() inside rotate() delivers that reply to the new
 * activity. addPk0204 and inserts into EP_APP_SETTING add rows for tests that need a batch-kept
 * item or a setting switched on.
 */
package com.bririren.epb_handheld.batchpicklist;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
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
import static org.junit.Assert.assertTrue;

/** Batch picking (HABPICKLIST): open a pick list, scan what is picked, complete from the line list. */
@RunWith(RobolectricTestRunner.class)
public class BatchPicklistTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The list number is scanned right after start, so each test begins with the list's first line
     * loaded.
     */
    private BatchPicklistActivity open(String doc) {
        BatchPicklistActivity a = standIn.start(BatchPicklistActivity.class, "HH_TYPE", "HH7BPICKLIST", "APP_CODE", "HABPICKLIST", "APP_NAME", "Batch Picking");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), doc);
        return a;
    }

    /**
     * The click is followed by settle(), so the button's reply is on screen before the next step.
     */
    private void click(BatchPicklistActivity a, int button) {
        a.findViewById(button).performClick();
        standIn.settle();
    }

    /** Scans as standIn.scan does, but leaves the reply on its way. */
    private void send(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** PK0204: 2 boxes of packing tape (kept by batch, B2401 in store S01) to pick. */
    private void addPk0204() throws Exception {
        // The header is dated current_date and set to org 01 and location HQ, the signed-in
        // user's, with status L.
        standIn.server.update("insert into PICKMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, OUR_REF, ACC_NAME, STATUS_FLG)"
                + " values (93004, '01', 'HQ', 'PK0204', current_date, 'REF-0204', 'Corner Shop', 'L')");
        // A single line asks for 2 boxes of STK003 from WH1, bin B-01-01, with nothing picked or
        // checked yet.
        standIn.server.update("insert into PICKLINE (REC_KEY, MAS_REC_KEY, LINE_NO, SRC_CODE, SRC_DOC_ID, PLU_ID, STK_ID, NAME, MODEL, UOM_ID,"
                + " STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, WH_ID, BIN_ID, STK_QTY, PICK_QTY, CHECK_QTY) values (93041, 93004, 1,"
                + " 'SON', 'SO0204', 'STK003', 'STK003', 'Packing tape', 'PT-48', 'BOX', '*', '*', '*', '*', '*', 'WH1', 'B-01-01', 2, 0, 0)");
    }

    @Test
    public void pickedQuantitiesAreBookedOnThePickList() throws Exception {
        BatchPicklistActivity a = open("PK0201");
        // The first line asks for 6, shown before any scan.
        assertEquals("6", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        // The barcode scan books the line and marks its picking task in WHQTY.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 93011"));
        // Lowering the quantity to 5 leaves the line short of its 6.
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        click(a, R.id.btnComplete); // the line list, where the pick list is completed
        // The second Complete, pressed on the line list, asks for confirmation.
        click(a, R.id.btnComplete);
        standIn.confirm();

        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // Partly picked: the first line has 5, the second 0, and the list stays at status L.
        assertEquals("5", standIn.value("select PICK_QTY from PICKLINE where REC_KEY = 93011"));
        assertEquals("0", standIn.value("select PICK_QTY from PICKLINE where REC_KEY = 93012"));
        assertEquals("L", standIn.value("select STATUS_FLG from PICKMAS where REC_KEY = 93001"));
    }

    @Test
    public void pickingEveryLineMarksTheListPicked() throws Exception {
        BatchPicklistActivity a = open("PK0201");
        click(a, R.id.btnDetail);
        // Check All asks first, and its confirmation ticks every line.
        click(a, R.id.btnCheckAll);
        standIn.confirm();
        click(a, R.id.btnComplete);
        standIn.confirm();

        // 6 and 3 are booked on the two lines, the list becomes P, and both picking tasks are
        // marked.
        assertEquals("6", standIn.value("select PICK_QTY from PICKLINE where REC_KEY = 93011"));
        assertEquals("3", standIn.value("select PICK_QTY from PICKLINE where REC_KEY = 93012"));
        assertEquals("P", standIn.value("select STATUS_FLG from PICKMAS where REC_KEY = 93001"));
        assertEquals("2", standIn.value("select count(*) from WHQTY where PICK_STATUS = 'Y' and SRC_LINE_REC_KEY in (93011, 93012)"));
    }

    @Test
    public void tickingALineInTheListMarksThatLinesPickingTask() throws Exception {
        BatchPicklistActivity a = open("PK0201");
        click(a, R.id.btnDetail);
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        // Only the second line is ticked, so only its HH7 line and its WHQTY task turn Y, while
        // the first task stays N.
        View second = lines.getAdapter().getView(1, null, lines);
        second.findViewById(R.id.chkPICK_FLG).performClick();
        standIn.settle();

        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where SRC_REC_KEY = 93012"));
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 93012"));
        assertEquals("N", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 93011"));
    }

    @Test
    public void turningTheDeviceKeepsThePickGoing() throws Exception {
        open("PK0201");
        BatchPicklistActivity a = (BatchPicklistActivity) standIn.rotate();
        // After the turn, the barcode scan still reaches the first line's picking task.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 93011"));
    }

    @Test
    public void completingAfterTurningTheDeviceOnTheLineListReturnsToTheRefreshedList() throws Exception {
        BatchPicklistActivity a = standIn.start(BatchPicklistActivity.class, "HH_TYPE", "HH7BPICKLIST", "APP_CODE", "HABPICKLIST", "APP_NAME", "Batch Picking");
        click(a, R.id.btnQuery);
        ListView lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The number of lists before completing, compared against the refreshed list at the end.
        int count = lists.getCount();
        for (int i = 0; i < count; i++) {
            // The query's order is not fixed, so PK0201 is found by its docId; performItemClick is
            // given only the position, no view.
            if ("PK0201".equals(((BatchPicklistDocumentItem) lists.getItemAtPosition(i)).docId)) {
                lists.performItemClick(null, i, 0);
            }
        }
        standIn.settle();
        click(a, R.id.btnDetail);
        click(a, R.id.btnCheckAll);
        // Yes is pressed without settling, so the check-all reply is still queued when the
        // activity is recreated.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a = (BatchPicklistActivity) standIn.rotate(); // while the check-all reply is on its way
        // Complete on the line list, then the question and the success message are both confirmed.
        click(a, R.id.btnComplete);
        standIn.confirm();
        standIn.confirm();

        assertEquals("P", standIn.value("select STATUS_FLG from PICKMAS where REC_KEY = 93001"));
        // Once PK0201 is picked it drops out of the refreshed list, leaving one row fewer than
        // before.
        assertEquals(count - 1, ((ListView) a.findViewById(R.id.dataFragmentListView)).getCount());
    }

    @Test
    public void moreThanTheListAsksForIsRefused() throws Exception {
        BatchPicklistActivity a = open("PK0201");
        // The first line asks for 6, so typing 7 brings the over-quantity message with 6 in
        // brackets, and the line keeps 6.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "7");
        assertEquals(a.getString(R.string.string_message_over_qty) + " [6]", standIn.dialog());
        assertEquals("6", standIn.value("select STK_QTY from HH7_LINE where SRC_REC_KEY = 93011"));
    }

    @Test
    public void itemsNotOnTheListAreReported() {
        BatchPicklistActivity a = open("PK0201");
        // STK003 is an item but is not on this list, which gives the no-match toast; NOSUCH is no
        // item at all, which gives the not-found toast.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        assertEquals(a.getString(R.string.string_message_no_match_item), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
    }

    @Test
    public void completeWithNothingPickedIsRefused() throws Exception {
        BatchPicklistActivity a = open("PK0201");
        // Complete on an untouched list is refused, and the header stays at status A.
        click(a, R.id.btnComplete);
        click(a, R.id.btnComplete);
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));
    }

    @Test
    public void onlyListsToPickOfThisLocationAreOffered() throws Exception {
        open("PK0202"); // picked already
        assertEquals(standIn.app.getString(R.string.string_message_no_ducument), standIn.toast());
        open("PK0203"); // of shop SH1
        assertEquals(standIn.app.getString(R.string.string_message_no_ducument), standIn.toast());

        // picking across locations: a list is found by the user's warehouse
        standIn.server.update("insert into EP_APP_SETTING values ('01', null, 'WHMAS', 'CROSSWHCONT', 'B')");
        // With CROSSWHCONT set to B, PK0203 is opened, and a header is made for it.
        open("PK0203");
        assertEquals("1", standIn.value("select count(*) from HH7_MAS where SRC_REC_KEY = 93003"));
    }

    @Test
    public void turningTheDeviceWhileALineIsBookedKeepsWhatTheServerTook() throws Exception {
        BatchPicklistActivity a = open("PK0201");
        send((EditText) a.findViewById(R.id.txtInput), "4710000000011"); // looked up on the server
        a = (BatchPicklistActivity) standIn.rotate();
        // The tick, the quantity and the remark are each sent and then followed by a turn, so
        // every reply lands on a newly made activity.
        a.findViewById(R.id.chkPICK_FLG).performClick();
        a = (BatchPicklistActivity) standIn.rotate();
        send((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        a = (BatchPicklistActivity) standIn.rotate();
        send((EditText) a.findViewById(R.id.txtREMARK), "short");
        a = (BatchPicklistActivity) standIn.rotate();
        // btnFirst shows the first line again, so its fields are filled from what was booked.
        click(a, R.id.btnFirst);

        // All three values survived their turns: ticked, 5 and short.
        assertTrue(((CheckBox) a.findViewById(R.id.chkPICK_FLG)).isChecked());
        assertEquals("5", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        assertEquals("short", ((EditText) a.findViewById(R.id.txtREMARK)).getText().toString());
        click(a, R.id.btnComplete);
        click(a, R.id.btnComplete);
        standIn.confirm();
        // The booked 5, not the line's 6, reaches the pick list.
        assertEquals("5", standIn.value("select PICK_QTY from PICKLINE where REC_KEY = 93011"));
    }

    @Test
    public void turningTheDeviceWhileABatchIsBookedKeepsItAndUndoStillDropsTheList() throws Exception {
        addPk0204();
        BatchPicklistActivity a = open("PK0204");
        // Batch B2401, then a reference, then batch B2402 are each sent and followed by a turn;
        // the later batch replaces the first on screen.
        send((EditText) a.findViewById(R.id.txtBATCH_ID1), "B2401");
        a = (BatchPicklistActivity) standIn.rotate();
        click(a, R.id.btnFirst);
        send((EditText) a.findViewById(R.id.txtREF1), "R1");
        a = (BatchPicklistActivity) standIn.rotate();
        click(a, R.id.btnFirst);
        send((EditText) a.findViewById(R.id.txtBATCH_ID1), "B2402");
        a = (BatchPicklistActivity) standIn.rotate();
        click(a, R.id.btnFirst);

        assertEquals("B2402", ((EditText) a.findViewById(R.id.txtBATCH_ID1)).getText().toString());
        assertEquals("R1", ((EditText) a.findViewById(R.id.txtREF1)).getText().toString());
        // Undo's Yes is answered while the device turns, and once its reply lands no header is
        // left.
        click(a, R.id.btnUndo);
        standIn.confirmWhileTurning();
        assertEquals("0", standIn.value("select count(*) from HH7_MAS"));
    }

    @Test
    public void turningTheDeviceOnTheListKeepsTheStoreTheBatchIsFoundIn() throws Exception {
        addPk0204();
        // Started and queried in one line; rotate() then recreates the list screen before PK0204
        // is picked.
        click(standIn.start(BatchPicklistActivity.class, "HH_TYPE", "HH7BPICKLIST", "APP_CODE", "HABPICKLIST", "APP_NAME", "Batch Picking"), R.id.btnQuery);
        BatchPicklistActivity a = (BatchPicklistActivity) standIn.rotate();
        ListView lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        for (int i = 0; i < lists.getCount(); i++) {
            if ("PK0204".equals(((BatchPicklistDocumentItem) lists.getItemAtPosition(i)).docId)) {
                lists.performItemClick(null, i, 0);
            }
        }
        standIn.settle();
        // On the batch screen, B2401 is found in the store kept across the turn and booked as one
        // detail row.
        click(a, R.id.btnBATCH);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "B2401");
        assertEquals("1", standIn.value("select count(*) from HH7_LINE_DTL where BATCH_ID1 = 'B2401'"));
    }

    @Test
    public void turningTheDeviceOnThePickKeepsTheStoreTheBatchIsFoundIn() throws Exception {
        addPk0204();
        open("PK0204");
        // Here the turn comes after the list is opened rather than on the query list.
        BatchPicklistActivity a = (BatchPicklistActivity) standIn.rotate();
        click(a, R.id.btnBATCH);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "B2401");
        assertEquals("1", standIn.value("select count(*) from HH7_LINE_DTL where BATCH_ID1 = 'B2401'"));
    }

    @Test
    public void turningTheDeviceOnTheBatchScreenKeepsTheStoreAndTheOverPickTheSettingAllows() throws Exception {
        // With PICKQTY1 set to Y for PICKLISTN, a batch may take more than its line asks for.
        standIn.server.update("insert into EP_APP_SETTING values ('01', null, 'PICKLISTN', 'PICKQTY1', 'Y')");
        addPk0204();
        click(open("PK0204"), R.id.btnBATCH);
        BatchPicklistActivity a = (BatchPicklistActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "B2401");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "3");
        // 3 is booked against a line of 2, even though the device was turned on the batch screen.
        assertEquals("3", standIn.value("select STK_QTY from HH7_LINE_DTL where BATCH_ID1 = 'B2401'"));
    }
}
