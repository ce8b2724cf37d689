/*
 * Tests bin stock-take under Robolectric in both directions: a bin scanned first and then the
 * items counted in it, or an item scanned first and then the bins it sits in. Each take is
 * finished by pressing Complete twice, once to reach the confirm screen and once to finish, then
 * answering Yes. After that, WH_SUMMARYS, INVQTY and HH_BINTRANS_MAS are read back by SQL. The
 * undo and delete tests check that a take dropped or left open changes no stock. The rotation
 * tests check that a take completed across device turns is still counted.
 */
package com.bririren.epb_handheld.bintake;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BinTakeTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BinTakeActivity start() {
        return standIn.start(BinTakeActivity.class, "HH_TYPE", "HABINTAKE", "APP_CODE", "HABINTAKE", "APP_NAME", "Bin Take");
    }

    /**
     * Takes Activity rather than BinTakeActivity because rotate and confirmWhileTurning hand back
     * a plain Activity.
     */
    private EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * Gives the quantity of one item in one bin of warehouse WH1; the bin and the item are bound
     * to the two placeholders in that order.
     */
    private String binQty(String bin, String stk) throws Exception {
        return standIn.value("select STK_QTY from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = ? and STK_ID = ?", bin, stk);
    }

    /** Complete on the confirm screen, Yes, and the device turns while the reply is on its way. */
    private Activity completeWhileTurning(Activity a) {
        // The first Complete opens the confirm screen, and the second asks the final question.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // Answers Yes and turns the device before the reply arrives, returning the recreated
        // activity for the caller's checks.
        return standIn.confirmWhileTurning();
    }

    @Test
    public void countedBinBecomesItsStock() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtBIN_ID), "A-01-01");
        // A barcode scanned into the bin's item input resolves to item STK001.
        standIn.scan(field(a, R.id.txtInput), "4710000000011");
        assertEquals("STK001", field(a, R.id.txtSTK_ID).getText().toString());
        standIn.scan(field(a, R.id.txtSTK_QTY), "58");

        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick(); // the confirm screen: counted 58 against 60
        standIn.settle();
        standIn.confirm();

        // The bin now holds the counted 58, a shortfall of 2; the store total for STK001 reads 98,
        // and the take header's STATUS becomes P.
        assertEquals("58", binQty("A-01-01", "STK001"));
        assertEquals("98", standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and STK_ID = 'STK001'"));
        assertEquals("P", standIn.value("select STATUS from HH_BINTRANS_MAS"));
    }

    @Test
    public void countedItemBinByBinBecomesItsStock() throws Exception {
        BinTakeActivity a = start();
        // Item-first direction: the item goes into the PLU field and the bin is then scanned into
        // the input.
        standIn.scan(field(a, R.id.txtPLU_ID), "STK001");
        standIn.scan(field(a, R.id.txtInput), "B-01-01");
        standIn.scan(field(a, R.id.txtSTK_QTY), "45");

        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();

        assertEquals("45", binQty("B-01-01", "STK001"));
    }

    @Test
    public void unknownBinOrItemIsRefused() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtBIN_ID), "Z-99");
        // An unknown bin and an unknown item each give a toast naming the value, and no take
        // header row is created.
        assertEquals("Bin Z-99 not found in warehouse WH1", standIn.toast());
        standIn.scan(field(a, R.id.txtPLU_ID), "NOSUCH");
        assertEquals("Item NOSUCH not found", standIn.toast());
        assertEquals(0, standIn.server.query("select 1 from HH_BINTRANS_MAS").length());
    }

    @Test
    public void undoDropsTheTakeByBinAndByItem() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtBIN_ID), "A-01-01");
        standIn.scan(field(a, R.id.txtInput), "STK001");
        // Undo asks for confirmation, and answering it drops the take started for A-01-01.
        a.findViewById(R.id.btnUndo).performClick();
        standIn.settle();
        standIn.confirm();
        // The same pair is scanned again from the item side and undone too.
        standIn.scan(field(a, R.id.txtPLU_ID), "STK001");
        standIn.scan(field(a, R.id.txtInput), "A-01-01");
        a.findViewById(R.id.btnUndo).performClick();
        standIn.settle();
        standIn.confirm();

        assertEquals(0, standIn.server.query("select 1 from HH_BINTRANS_MAS").length());
        assertEquals(0, standIn.server.query("select 1 from HH_BINTRANS_DTL").length());
        // Both directions leave no header or detail rows, and the bin keeps its 60, so undo
        // changed no stock.
        assertEquals("60", binQty("A-01-01", "STK001"));
    }

    @Test
    public void aTakeTurnedOnEveryScreenIsStillCountedIntoStock() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtBIN_ID), "A-01-01");
        // Each turn returns a new activity; from here the test works on b and leaves a behind.
        Activity b = standIn.rotate();
        standIn.scan(field(b, R.id.txtInput), "4710000000011");
        standIn.scan(field(b, R.id.txtSTK_QTY), "58");
        b.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        b = standIn.rotate();
        ListView lines = (ListView) b.findViewById(R.id.dataFragmentListView);
        // Opens the first counted line from the detail list after a turn.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        standIn.settle();
        b.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        b = standIn.rotate();
        b.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // Two confirmations are answered after the second Complete.
        standIn.confirm();
        standIn.confirm();

        assertEquals("58", binQty("A-01-01", "STK001"));
        // After completion the screen returns to the query view, which has no Complete button.
        assertEquals(null, b.findViewById(R.id.btnComplete)); // back on the query screen
    }

    @Test
    public void backOnTheDeleteQuestionLeavesTheTakeEditable() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtBIN_ID), "A-01-01");
        standIn.scan(field(a, R.id.txtInput), "STK001");
        a.findViewById(R.id.btnDelete).performClick();
        standIn.settle();
        // Cancelling the delete question acts like the Back key; the take must stay and still
        // accept a quantity.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        standIn.scan(field(a, R.id.txtSTK_QTY), "58");
        // 58 reaching HH_BINTRANS_DTL shows the item line was not deleted.
        assertEquals("58", standIn.value("select STK_QTY from HH_BINTRANS_DTL where STK_ID = 'STK001'"));
    }

    @Test
    public void aBinTakeCompletedWhileTheDeviceTurnsIsCountedIntoStock() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtBIN_ID), "A-01-01");
        standIn.scan(field(a, R.id.txtInput), "4710000000011");
        standIn.scan(field(a, R.id.txtSTK_QTY), "58");
        Activity b = completeWhileTurning(a);
        assertEquals("58", binQty("A-01-01", "STK001"));
        assertEquals("P", standIn.value("select STATUS from HH_BINTRANS_MAS"));
        // The recreated screen's quantity label shows the counted 58.
        assertEquals("58", ((TextView) b.findViewById(R.id.lblQTYINFO)).getText().toString());
    }

    @Test
    public void anItemTakeCompletedWhileTheDeviceTurnsIsCountedIntoStock() throws Exception {
        BinTakeActivity a = start();
        standIn.scan(field(a, R.id.txtPLU_ID), "STK001");
        standIn.scan(field(a, R.id.txtInput), "B-01-01");
        standIn.scan(field(a, R.id.txtSTK_QTY), "45");
        Activity b = completeWhileTurning(a);
        assertEquals("45", binQty("B-01-01", "STK001"));
        assertEquals("P", standIn.value("select STATUS from HH_BINTRANS_MAS"));
        // The item-first take finishes the same way, and the label shows the 45 counted in
        // B-01-01.
        assertEquals("45", ((TextView) b.findViewById(R.id.lblQTYINFO)).getText().toString());
    }
}
