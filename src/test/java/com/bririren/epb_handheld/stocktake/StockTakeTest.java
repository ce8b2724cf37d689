/*
 * Tests a stock-take count. open fills the condition screen with plan, store and employee and
 * presses OK. After that, each scan picks a line, and each quantity is added to it or, in modify
 * mode, replaces its count. Counted lines sit in STKTAKETMP while counting. After a confirmation,
 * Complete writes them to STKTAKELINE under that plan, store and employee and leaves STKTAKETMP
 * empty. Refusals must leave STKTAKETMP untouched, and a count must survive a device turn.
 */
package com.bririren.epb_handheld.stocktake;

import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StockTakeTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Opens the count of plan TK001 in store S01 by employee E001, as typed on the condition screen. */
    private StockTakeActivity open() {
        StockTakeActivity a = standIn.start(StockTakeActivity.class, "HH_TYPE", "HASTOCKTAKE", "APP_CODE", "HASTOCKTAKE", "APP_NAME", "Stock take");
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_ID), "TK001");
        standIn.scan((EditText) a.findViewById(R.id.txtWH_ID), "S01");
        standIn.scan((EditText) a.findViewById(R.id.txtEMP_ID), "E001");
        // The plan, store and employee typed here are the keys the completed lines are later
        // looked up by.
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        return a;
    }

    @Test
    public void countedItemsAreCompletedIntoThePlan() throws Exception {
        StockTakeActivity a = open();
        EditText input = (EditText) a.findViewById(R.id.txtInput);
        EditText add = (EditText) a.findViewById(R.id.txtTAKE_QTY_ADD);
        standIn.scan(input, "4710000000011");
        // Each scan into txtTAKE_QTY_ADD adds to the current line, so 5 then 3 give TAKE_QTY 8.
        standIn.scan(add, "5");
        standIn.scan(input, "STK001"); // the same item by its code: the line is found again
        standIn.scan(add, "3");
        assertEquals("8", ((EditText) a.findViewById(R.id.txtTAKE_QTY)).getText().toString());

        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        JSONArray counts = standIn.server.query("select STK_ID, TAKE_QTY from STKTAKELINE where TAKE_ID = 'TK001' and STORE_ID = 'S01' and EMP_ID = 'E001'");
        // One row rather than two shows that the barcode and the item code landed on the same
        // STK001 line.
        assertEquals(1, counts.length());
        assertEquals("STK001", counts.getJSONObject(0).getString("STK_ID"));
        assertEquals("8", counts.getJSONObject(0).getString("TAKE_QTY"));
        assertEquals(0, standIn.server.query("select REC_KEY from STKTAKETMP").length());
    }

    @Test
    public void unknownAndExcludedItemsAreRefusedAndNothingCountedIsNotCompleted() throws Exception {
        StockTakeActivity a = open();
        EditText input = (EditText) a.findViewById(R.id.txtInput);
        standIn.scan(input, "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        standIn.scan(input, "4710000000035"); // packing tape: TK001 leaves it out
        assertEquals(a.getString(R.string.string_message_exclude_stocktake), standIn.toast());
        // Neither refused scan created a temporary line.
        assertEquals(0, standIn.server.query("select REC_KEY from STKTAKETMP").length());

        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // With nothing counted, Complete reports that there is no item instead of asking to
        // confirm.
        assertEquals(a.getString(R.string.string_message_no_item), standIn.dialog());
    }

    @Test
    public void aModifiedCountBelowZeroIsRefused() throws Exception {
        StockTakeActivity a = open();
        // Modify mode makes txtTAKE_QTY replace the count instead of adding to it.
        a.findViewById(R.id.rdbModifyQTY).performClick();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002"); // a new line counts one
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_QTY), "-2");
        assertEquals(a.getString(R.string.string_message_qty_zero), standIn.dialog());
        // -2 is refused, and the line keeps the 1 it was given when it was created.
        assertEquals("1", standIn.value("select TAKE_QTY from STKTAKETMP where STK_ID = 'STK002'"));
    }

    @Test
    public void aCountKeepsGoingAfterTheDeviceTurns() throws Exception {
        StockTakeActivity a = open();
        // Zone Z02 is set before the turn and must still apply to the line scanned after it.
        standIn.scan((EditText) a.findViewById(R.id.txtZONE_ID), "Z02");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_QTY_ADD), "5");
        a = (StockTakeActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002"); // a new line, looked up on the server
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_QTY_ADD), "2");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        JSONArray counts = standIn.server.query("select STK_ID, TAKE_QTY, ZONE_ID from STKTAKELINE where TAKE_ID = 'TK001' order by STK_ID");
        assertEquals(2, counts.length());
        // Ordered by STK_ID, STK001 with 5 comes before STK002 with 2. The zone is checked on the
        // second line, the one added after the turn.
        assertEquals("5", counts.getJSONObject(0).getString("TAKE_QTY"));
        assertEquals("2", counts.getJSONObject(1).getString("TAKE_QTY"));
        assertEquals("Z02", counts.getJSONObject(1).getString("ZONE_ID"));
    }

    @Test
    public void aCompleteQuestionDismissedWithBackLeavesTheCountUsable() throws Exception {
        StockTakeActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        a.findViewById(R.id.btnComplete).performClick();
        // cancel closes the question the way back does. Complete must not stay blocked afterwards,
        // so a second press shows a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
