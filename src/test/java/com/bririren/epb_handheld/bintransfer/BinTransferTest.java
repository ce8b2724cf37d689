/*
 * Tests the bin transfer screen, which lists a scanned item's stock by bin and moves a quantity
 * from the picked row to a target bin, and the same activity started with the HABINSTOCKENQ codes,
 * where it only lists a bin's stock. transfer() replays the scan, row pick, target bin and
 * quantity in that order. binQty sums STK001 over every row of a bin, so rows split by batch still
 * add up to one figure.
 */
package com.bririren.epb_handheld.bintransfer;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BinTransferTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BinTransferActivity open() {
        // Every transfer test starts with the HABINTRANS codes; the enquiry tests pass their own.
        return standIn.start(BinTransferActivity.class, "HH_TYPE", "HABINTRANS", "APP_CODE", "HABINTRANS", "APP_NAME", "Bin Transfer");
    }

    /** Scans an item, picks its row in bin A-01-01 and moves some of it to another bin. */
    private void transfer(BinTransferActivity a, String toBin, String qty) {
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "4710000000011");
        ListView rows = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(2, rows.getAdapter().getCount()); // A-01-01 60, B-01-01 40
        // Row 0 is taken as A-01-01, so transfers here always draw from that bin's 60.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID_TO), toBin);
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY_TO), qty);
    }

    private String binQty(String bin) throws Exception {
        return standIn.value("select sum(STK_QTY) from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = ? and STK_ID = 'STK001'", bin);
    }

    @Test
    public void scannedItemIsMovedToTheTargetBin() throws Exception {
        BinTransferActivity a = open();
        // Moving 15 from A-01-01 leaves 60 - 15 = 45 there and 15 in A-01-02.
        transfer(a, "A-01-02", "15");
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("45", binQty("A-01-01"));
        assertEquals("15", binQty("A-01-02"));
    }

    @Test
    public void moreThanTheBinHoldsOrAnUnknownBinIsRefused() throws Exception {
        BinTransferActivity a = open();
        // 61 is one more than A-01-01's 60.
        transfer(a, "A-01-02", "61");
        assertEquals(a.getString(R.string.string_message_over_qty), standIn.dialog());

        // The target bin and quantity are scanned again on the same screen after the refusal.
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID_TO), "Z-99");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY_TO), "5");
        assertEquals("Bin Z-99 is not an active bin of warehouse WH1", standIn.dialog());
        // A-01-01 still holds 60, so neither refused attempt moved stock.
        assertEquals("60", binQty("A-01-01"));
    }

    @Test
    public void unknownPluFindsNoStock() {
        BinTransferActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_stock), standIn.toast());
    }

    @Test
    public void binStockEnquiryListsABinsStockAndOpensNoTransfer() {
        BinTransferActivity a = standIn.start(BinTransferActivity.class, "HH_TYPE", "HABINSTOCKENQ", "APP_CODE", "HABINSTOCKENQ", "APP_NAME", "Bin Stock Enquiry");
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "B-01-01");
        ListView rows = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(3, rows.getAdapter().getCount()); // STK001 and two batches of STK003
        // Clicking a row of the enquiry list opens no transfer screen, so the target-bin field is
        // absent.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 0);
        standIn.settle();
        assertEquals(null, a.findViewById(R.id.txtBIN_ID_TO));
    }

    @Test
    public void aTransferTurnedOnItsEditScreenIsStillMade() throws Exception {
        BinTransferActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "4710000000011");
        ListView rows = (ListView) a.findViewById(R.id.dataFragmentListView);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        standIn.settle();

        // The turn comes on the edit screen; the target bin and quantity are scanned on the
        // recreated activity b.
        Activity b = standIn.rotate();
        standIn.scan((EditText) b.findViewById(R.id.txtBIN_ID_TO), "A-01-02");
        standIn.scan((EditText) b.findViewById(R.id.txtSTK_QTY_TO), "15");
        assertEquals("15", binQty("A-01-02"));
    }

    @Test
    public void theStockEnquiryTurnedOnItsListStillOpensNoTransfer() {
        BinTransferActivity a = standIn.start(BinTransferActivity.class, "HH_TYPE", "HABINSTOCKENQ", "APP_CODE", "HABINSTOCKENQ", "APP_NAME", "Bin Stock Enquiry");
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "B-01-01");
        // Turned on the enquiry list; picking a row of the recreated list must still open no
        // transfer screen.
        Activity b = standIn.rotate();
        ListView rows = (ListView) b.findViewById(R.id.dataFragmentListView);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        standIn.settle();
        assertEquals(null, b.findViewById(R.id.txtBIN_ID_TO));
    }
}
