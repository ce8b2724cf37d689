/*
 * Covers the wastage transfer in screen. A transfer is opened by document id; item and bin are
 * scanned, with no quantity typed; and Complete is confirmed. Server checks show the stock
 * arriving in the bin and the store, and the transfer's STATUS_FLG becoming F. The cases also
 * cover a rotation on the detail screen, dismissing the undo question, a transfer into another
 * warehouse, and a refresh that finds nothing left.
 */
package com.bririren.epb_handheld.whtrnti;

import android.view.View;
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

/** Wastage transfer in: open the transfer, scan item, bin and quantity, complete. */
@RunWith(RobolectricTestRunner.class)
public class WhTrnTiTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Starts the screen and scans the document id; later steps use the activity this returns.
     */
    private WhTrnTiActivity open(String docId) {
        WhTrnTiActivity a = standIn.start(WhTrnTiActivity.class, "HH_TYPE", "HAWHTRNTI", "APP_CODE", "HAWHTRNTI", "APP_NAME", "Wastage Transfer In");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), docId);
        return a;
    }

    @Test
    public void receiptPutsTheStockIntoTheBinAndClosesTheTransfer() throws Exception {
        WhTrnTiActivity a = open("WI0001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        // Only item and bin are entered; the quantity of 4 that reaches the bin comes from the
        // transfer, not from the scan.
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "A-01-02");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("4", standIn.value("select STK_QTY from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = 'A-01-02' and STK_ID = 'STK001'"));
        // Store stock reads 104, which is 4 more than 100.
        assertEquals("104", standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and STK_ID = 'STK001'"));
        // The transfer header becomes F once its receipt completes.
        assertEquals("F", standIn.value("select STATUS_FLG from WHTRNIMAS where DOC_ID = 'WI0001'"));
    }

    @Test
    public void receiptGoesOnAfterTheDeviceIsTurnedOnTheDetail() throws Exception {
        WhTrnTiActivity a = open("WI0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (WhTrnTiActivity) standIn.rotate();
        ((ListView) a.findViewById(R.id.dataFragmentListView)).performItemClick(null, 0, 0);
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "A-01-02");
        // The same quantity of 4 must arrive in bin A-01-02 after the rotation on the detail
        // screen.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("4", standIn.value("select STK_QTY from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = 'A-01-02' and STK_ID = 'STK001'"));
    }

    @Test
    public void undoCanBeAskedAgainAfterItsQuestionIsDismissed() {
        WhTrnTiActivity a = open("WI0001");
        a.findViewById(R.id.btnUndo).performClick();
        standIn.settle();
        // The undo question is dismissed without an answer, and Undo must show it again on the
        // next click.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        a.findViewById(R.id.btnUndo).performClick();
        standIn.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void transferIntoAnotherWarehouseIsNotFound() {
        open("WI0002"); // into WH2: not the warehouse of this location (HQ: WH1)
        // The not-found toast is read from the application's strings, because no activity is kept
        // in this case.
        assertEquals(standIn.app.getString(R.string.string_message_no_ducument), standIn.toast());
    }

    @Test
    public void aRefreshedListWithNoTransferLeftSaysSo() throws Exception {
        WhTrnTiActivity a = standIn.start(WhTrnTiActivity.class, "HH_TYPE", "HAWHTRNTI", "APP_CODE", "HAWHTRNTI", "APP_NAME", "Wastage Transfer In");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        assertEquals(1, ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter().getCount());
        // Finishing the transfer on the server side should drop it from the list on Refresh. The
        // empty list then shows the no-data text and hides the loading text.
        standIn.server.update("update WHTRNIMAS set STATUS_FLG = 'F' where DOC_ID = 'WI0001'");
        a.findViewById(R.id.btnRefresh).performClick();
        standIn.settle();
        assertEquals(0, ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noDataTextView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loadDataTextView).getVisibility());
    }
}
