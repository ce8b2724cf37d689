/*
 * Runs the five jobs of Invtrn1Activity, each selected by APP_CODE and HH_TYPE: transfer in,
 * return transfer in, its TMP variant, HAINVTRNN and stock out. A job opens with New on a store
 * screen, and OK starts scanning. Complete asks for confirmation and then, for most jobs, a type
 * or reason from a list of values whose id lands in REF1. Stock moves are checked on INVQTY
 * through onHand. The fixture starts with STK001 at 100 in S01 and 20 in S02, and STK002 at 50 in
 * S01.
 */
package com.bririren.epb_handheld.invtrn1;

import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.bririren.epb_handheld.invtrn1.StockDocs.choose;
import static com.bririren.epb_handheld.invtrn1.StockDocs.complete;
import static com.bririren.epb_handheld.invtrn1.StockDocs.onHand;
import static com.bririren.epb_handheld.invtrn1.StockDocs.pick;
import static org.junit.Assert.assertEquals;

/** The transfer screen's five jobs: transfers between two stores, and stock out of one. */
@RunWith(RobolectricTestRunner.class)
public class Invtrn1Test {
    @Rule
    public StandIn standIn = new StandIn();

    /** Opens the job as AppInvoke does and starts a new document. */
    private Invtrn1Activity open(String code, String hhType) {
        // The job code doubles as APP_NAME.
        Invtrn1Activity a = standIn.start(Invtrn1Activity.class, "HH_TYPE", hhType, "APP_CODE", code, "APP_NAME", code);
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        return a;
    }

    private void ok(Invtrn1Activity a) {
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
    }

    private void scan(Invtrn1Activity a, String item, String qty) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), item);
        // A null qty leaves the quantity field alone, for steps where the scan itself sets the
        // count.
        if (qty != null) standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), qty);
    }

    private String ref1() throws Exception {
        // Reads REF1 from the only HH7_MAS row, since each test makes a single document.
        return standIn.value("select REF1 from HH7_MAS");
    }

    private void stockInS03(String item, int qty) throws Exception {
        // Adds one stock row for S03 in org 01, with every attribute and batch column set to '*'
        // and today's date, so that the return and out-of-stock cases have a known quantity in
        // S03.
        standIn.server.update("insert into INVQTY (ORG_ID, STORE_ID, STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, BATCH_ID1, BATCH_ID2,"
                + " BATCH_ID3, BATCH_ID4, SRN_ID, ORI_IN_DATE, STK_QTY) values ('01', 'S03', ?, '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', current_date, ?)", item, qty);
    }

    @Test
    public void storesPickedAfterTheDeviceTurnsStartTheTransfer() throws Exception {
        Invtrn1Activity a = open("HAINVTRNI", "HH7INVTRNI");
        a = (Invtrn1Activity) standIn.rotate(); // on the stores screen
        pick(standIn, a, R.id.btnStoreId1, "S01");
        pick(standIn, a, R.id.btnStoreId2, "S02");
        ok(a);
        scan(a, "4710000000011", "30");
        complete(standIn, a);
        choose(standIn, a, "NORMAL");
        assertEquals("50", onHand(standIn, "S02", "STK001"));
    }

    @Test
    public void transferInMovesTheStockToTheSecondStore() throws Exception {
        Invtrn1Activity a = open("HAINVTRNI", "HH7INVTRNI");
        assertEquals("S01", ((EditText) a.findViewById(R.id.txtStoreId1)).getText().toString());
        pick(standIn, a, R.id.btnStoreId2, "S02");
        ok(a);
        scan(a, "4710000000011", "30");
        complete(standIn, a);
        choose(standIn, a, "NORMAL"); // the transfer type

        assertEquals("NORMAL", ref1());
        // 30 leaves S01 (100 to 70) and reaches S02 (20 to 50).
        assertEquals("70", onHand(standIn, "S01", "STK001"));
        assertEquals("50", onHand(standIn, "S02", "STK001"));
    }

    @Test
    public void returnTransferInMovesTheStockFromTheFirstStore() throws Exception {
        stockInS03("STK002", 4);
        Invtrn1Activity a = open("HAINVTRNR", "HH7INVTRNR");
        // For a return, the location's store S01 is preset as store 2, the receiving side, and the
        // source is picked as store 1.
        assertEquals("S01", ((EditText) a.findViewById(R.id.txtStoreId2)).getText().toString());
        pick(standIn, a, R.id.btnStoreId1, "S03"); // one of the location's stores
        ok(a);
        scan(a, "STK002", "4");
        complete(standIn, a);
        choose(standIn, a, "RETURN");

        // All 4 placed in S03 move, raising S01's STK002 from 50 to 54.
        assertEquals("0", onHand(standIn, "S03", "STK002"));
        assertEquals("54", onHand(standIn, "S01", "STK002"));
    }

    @Test
    public void returnTransferTmpCountsEachScanAndCompletesWithoutAType() throws Exception {
        stockInS03("STK001", 5);
        Invtrn1Activity a = open("HAINVTRNRTMP", "HH7INVTRNRTMP");
        standIn.scan((EditText) a.findViewById(R.id.txtStoreId1), "S03");
        ok(a);
        scan(a, "STK001", null);
        scan(a, "STK001", null); // SCANADDQTY is set for this job: a second scan adds one
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        complete(standIn, a);

        // No type is asked for. The document ends at status P, and 2 of the 5 in S03 move to S01
        // (100 to 102).
        assertEquals("P", standIn.value("select STATUS from HH7_MAS"));
        assertEquals("3", onHand(standIn, "S03", "STK001"));
        assertEquals("102", onHand(standIn, "S01", "STK001"));
    }

    @Test
    public void transferOfMoreThanTheStoreHoldsIsRefused() throws Exception {
        // This job's code and HH type are the same string.
        Invtrn1Activity a = open("HAINVTRNN", "HAINVTRNN");
        standIn.scan((EditText) a.findViewById(R.id.txtStoreId1), "S03");
        ok(a);
        scan(a, "STK001", "2");
        complete(standIn, a);
        choose(standIn, a, "NORMAL");

        // S03 holds no STK001, so taking 2 is refused with both numbers named. The document stays
        // at A and S01 keeps its 100.
        assertEquals("Item STK001: 2 to take, store S03 holds 0", standIn.dialog());
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));
        assertEquals("100", onHand(standIn, "S01", "STK001"));
    }

    @Test
    public void stockOutTakesTheStockWithTheReasonPicked() throws Exception {
        Invtrn1Activity a = open("HAINVOUT", "HAINVOUT");
        assertEquals("S01", ((EditText) a.findViewById(R.id.txtStoreId1)).getText().toString());
        ok(a);
        scan(a, "STK002", "3");
        complete(standIn, a);
        choose(standIn, a, "DAMAGE"); // only reasons that take stock out are listed

        assertEquals("DAMAGE", ref1());
        // Taking 3 from S01's 50 leaves 47.
        assertEquals("47", onHand(standIn, "S01", "STK002"));
    }

    @Test
    public void stockOutGoesOnAfterTheDeviceIsTurned() throws Exception {
        Invtrn1Activity a = open("HAINVOUT", "HAINVOUT");
        ok(a);
        // Turns right after OK, on the scanning screen.
        a = (Invtrn1Activity) standIn.rotate();
        scan(a, "STK002", "3");
        complete(standIn, a);
        choose(standIn, a, "DAMAGE");

        assertEquals("47", onHand(standIn, "S01", "STK002"));
    }

    @Test
    public void deleteDismissedWithBackLeavesTheLineEditable() throws Exception {
        Invtrn1Activity a = open("HAINVOUT", "HAINVOUT");
        ok(a);
        scan(a, "STK002", "3");
        a.findViewById(R.id.btnDelete).performClick();
        standIn.settle();
        // cancel dismisses the delete prompt as Back would, without pressing either button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "5");

        // The single line takes the new 5, so the cancelled delete left it in place.
        assertEquals("5", standIn.value("select STK_QTY from HH7_LINE"));
    }

    @Test
    public void unknownItemIsNotAdded() throws Exception {
        Invtrn1Activity a = open("HAINVOUT", "HAINVOUT");
        ok(a);
        scan(a, "NOSUCH", null);
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        // The unknown code leaves no line in HH7_LINE.
        assertEquals(0, standIn.server.query("select 1 from HH7_LINE").length());
    }
}
