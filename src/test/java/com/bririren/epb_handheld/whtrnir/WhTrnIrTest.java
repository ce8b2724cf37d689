/*
 * Robolectric tests of the wastage transfer-in return screen: a return is opened by its DOC_ID,
 * items are shipped by scanning item, bin and quantity, and Complete is checked on the server's
 * WHTRNRLINE, WH_SUMMARYS, INVQTY and HH7 tables. Most tests chain open, ship and complete in that
 * order, and complete always answers its question with a confirm. Refusals are read from their
 * toast or dialog text, with the server rows shown unchanged. The last test steps the main looper
 * one task at a time through runUntil, so it can rotate while each server write is still pending.
 */
package com.bririren.epb_handheld.whtrnir;

import android.os.Looper;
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
import static org.robolectric.Shadows.shadowOf;

/** Wastage transfer return: open the return, scan item, bin and quantity, complete. */
@RunWith(RobolectricTestRunner.class)
public class WhTrnIrTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Starts the screen with the HAWHTRNIR extras, scans the document id into txtDOC_ID and
     * returns that activity.
     */
    private WhTrnIrActivity open(String docId) {
        WhTrnIrActivity a = standIn.start(WhTrnIrActivity.class, "HH_TYPE", "HAWHTRNIR", "APP_CODE", "HAWHTRNIR", "APP_NAME", "Wastage Transfer In Return");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), docId);
        return a;
    }

    /**
     * Scans item, bin and quantity in that order into their fields of the given activity; no
     * confirm or Complete follows.
     */
    private void ship(WhTrnIrActivity a, String item, String bin, String qty) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), item);
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), bin);
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), qty);
    }

    /**
     * Clicks Complete, settles and confirms the question;
     * completeCanBeAskedAgainAfterItsQuestionIsDismissed clicks by hand so that it can cancel
     * instead.
     */
    private void complete(WhTrnIrActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void returnTakesTheStockOutOfTheBin() throws Exception {
        WhTrnIrActivity a = open("WR0001");
        ship(a, "STK001", "A-01-01", "4");
        complete(a);
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // After shipping 4, the line's done quantity is 4, and the stock of bin A-01-01 in WH1 and
        // of store S01 read 56 and 96.
        assertEquals("4", standIn.value("select DONE_STK_QTY from WHTRNRLINE where REC_KEY = 150011"));
        assertEquals("56", standIn.value("select STK_QTY from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = 'A-01-01' and STK_ID = 'STK001'"));
        assertEquals("96", standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and STK_ID = 'STK001'"));
    }

    @Test
    public void returnGoesOnAfterTheDeviceIsTurnedOnTheDetail() throws Exception {
        WhTrnIrActivity a = open("WR0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // Rotate while the detail list shows; its first row is then clicked on the new activity
        // with no view, at position 0 and id 0.
        a = (WhTrnIrActivity) standIn.rotate();
        ((ListView) a.findViewById(R.id.dataFragmentListView)).performItemClick(null, 0, 0);
        standIn.settle();
        ship(a, "STK001", "A-01-01", "4");
        complete(a);
        assertEquals("4", standIn.value("select DONE_STK_QTY from WHTRNRLINE where REC_KEY = 150011"));
    }

    @Test
    public void completeCanBeAskedAgainAfterItsQuestionIsDismissed() {
        WhTrnIrActivity a = open("WR0001");
        ship(a, "STK001", "A-01-01", "4");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // Cancel closes the question without an answer; a second Complete must show a question
        // again.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void binStockOfTheScannedItemIsListed() {
        WhTrnIrActivity a = open("WR0001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        // The bin stock button lists bins for the item just scanned into txtInput.
        a.findViewById(R.id.btnSTKBIN).performClick();
        standIn.settle();
        ListView bins = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(2, bins.getAdapter().getCount()); // A-01-01 and B-01-01 of WH1
    }

    @Test
    public void shipmentOverTheBinStockIsRefused() throws Exception {
        WhTrnIrActivity a = open("WR0001");
        // A-01-02 holds none of STK001, so 5 is refused at Complete, the line stays unshipped and
        // the header keeps status A.
        ship(a, "STK001", "A-01-02", "5");
        complete(a);
        assertEquals("Item STK001: quantity 5 is over the stock 0 in bin A-01-02", standIn.dialog());
        assertEquals("0", standIn.value("select DONE_STK_QTY from WHTRNRLINE where REC_KEY = 150011"));
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));
    }

    @Test
    public void scansThatCannotShipAreRefused() {
        WhTrnIrActivity a = open("WR0001");
        // STK003 gets the no-match toast; after STK001 is accepted, the unknown bin Z-99-99 gets
        // the no-bin dialog.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        assertEquals(a.getString(R.string.string_message_no_match_item), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "Z-99-99");
        assertEquals(a.getString(R.string.string_message_no_bin_id), standIn.dialog());
        // With no accepted bin, Complete stops at the check-bin dialog.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_check_bin), standIn.dialog());
        // 6 is over the line's 5, so the over-quantity message ends with [5].
        ship(a, "STK001", "A-01-01", "6");
        assertEquals(a.getString(R.string.string_message_over_qty) + " [5]", standIn.dialog());
    }

    @Test
    public void aRefreshedListWithNoReturnLeftSaysSo() throws Exception {
        WhTrnIrActivity a = standIn.start(WhTrnIrActivity.class, "HH_TYPE", "HAWHTRNIR", "APP_CODE", "HAWHTRNIR", "APP_NAME", "Wastage Transfer In Return");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        assertEquals(1, ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter().getCount());
        // Once the server marks WR0001 F, a refresh lists no return, shows the no-data text and
        // hides the loading text.
        standIn.server.update("update WHTRNRMAS set STATUS_FLG = 'F' where DOC_ID = 'WR0001'");
        a.findViewById(R.id.btnRefresh).performClick();
        standIn.settle();
        assertEquals(0, ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noDataTextView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loadDataTextView).getVisibility());
    }

    /**
     * Focuses the field, sets its text and sends an Enter key-up; nothing is run afterwards, so
     * tasks that Enter queues stay pending on the main looper.
     */
    private void enter(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Runs queued tasks one by one until the server holds what the first request booked; the next reply stays on its way. */
    private void runUntil(String sql, String value) throws Exception {
        // At most 20 tasks are run, and the loop stops as soon as the query returns the wanted
        // value; it raises no error by itself if that never happens, so the later assertions show
        // the outcome.
        for (int i = 0; i < 20 && !value.equals(standIn.value(sql)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void returnShipsATickBinAndQuantityBookedWhileTheDeviceTurns() throws Exception {
        WhTrnIrActivity a = open("WR0001");
        enter((EditText) a.findViewById(R.id.txtInput), "STK001");
        runUntil("select PICK_FLG from HH7_LINE where STK_ID = 'STK001'", "Y"); // the item is found, its tick is booked
        a = (WhTrnIrActivity) standIn.rotate();
        enter((EditText) a.findViewById(R.id.txtBIN_ID), "A-01-01");
        runUntil("select count(*) from HH7_LINE_DTL", "1"); // the bin is known, its line detail is booked
        a = (WhTrnIrActivity) standIn.rotate();
        a.findViewById(R.id.btnFirst).performClick(); // the quantity opens once the line shows its bin
        enter((EditText) a.findViewById(R.id.txtSTK_QTY), "4");
        // Rotate right after the quantity, with no task run for it.
        a = (WhTrnIrActivity) standIn.rotate(); // while the quantity is booked
        // The rebuilt screen still shows the tick, the bin and the quantity field's text, and
        // Complete then ships as in returnTakesTheStockOutOfTheBin.
        assertTrue(((CheckBox) a.findViewById(R.id.chkPICK_FLG)).isChecked());
        assertEquals("A-01-01", ((EditText) a.findViewById(R.id.txtBIN_ID)).getText().toString());
        assertEquals("1/5", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        complete(a);
        assertEquals("4", standIn.value("select DONE_STK_QTY from WHTRNRLINE where REC_KEY = 150011"));
        assertEquals("56", standIn.value("select STK_QTY from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = 'A-01-01' and STK_ID = 'STK001'"));
    }
}
