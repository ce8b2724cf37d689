/*
 * Tests the return-to-supplier screen using the shared StockDocs helpers. pick opens a new
 * document for a supplier, choose picks one from the list already shown, complete finishes and
 * confirms, and onHand reads a store's stock. Scans add item lines, a typed quantity replaces the
 * scanned count, and completing takes the quantity out of store S01. One test replaces the
 * server's findPluSupp answer to simulate a pack barcode.
 */
package com.bririren.epb_handheld.rns;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epbstub.EpbServer;

import static com.bririren.epb_handheld.invtrn1.StockDocs.choose;
import static com.bririren.epb_handheld.invtrn1.StockDocs.complete;
import static com.bririren.epb_handheld.invtrn1.StockDocs.onHand;
import static com.bririren.epb_handheld.invtrn1.StockDocs.pick;
import static org.junit.Assert.assertEquals;

/** Return to supplier: a document for the supplier picked, its items scanned, the stock taken out on complete. */
@RunWith(RobolectricTestRunner.class)
public class RnsTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Every test here except the rotation one starts with a new document for supplier SUP02.
     */
    private RnsActivity open() {
        RnsActivity a = standIn.start(RnsActivity.class, "HH_TYPE", "HH7RNS", "APP_CODE", "HARNS", "APP_NAME", "Sales Return(Serial)");
        pick(standIn, a, R.id.btnNew, "SUP02");
        return a;
    }

    @Test
    public void returnedQuantityLeavesTheStore() throws Exception {
        RnsActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011"); // a second scan adds one
        // Two scans of the same barcode give 2.
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        // The 4 typed here replaces the 2, since the stock falls by 4 and not 6: 100 - 4 = 96.
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "4");
        complete(standIn, a);

        // The chosen supplier is stored in STORE_ID1 of the handheld master.
        assertEquals("SUP02", standIn.value("select STORE_ID1 from HH7_MAS"));
        assertEquals("96", onHand(standIn, "S01", "STK001"));
    }

    @Test
    public void aPackScannedFirstLeavesWithAllItsUnits() throws Exception {
        // the server answers a pack's barcode with the units it holds
        standIn.server.register("findPluSupp", (d, s) -> EpbServer.ok(s.query("select STK_ID, NAME, LINE_TYPE, MODEL, UOM_ID from PLUMASALL where PLU_ID = ?",
                d.getString("PLU_ID")).getJSONObject(0).put("FIND_FLG", "Y").put("FIND_SUPP_FLG", "Y").put("STK_QTY", "6")));
        RnsActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        // With no second scan, the quantity field takes the whole 6 from the answer.
        assertEquals("6", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        complete(standIn, a);
        // All 6 leave the store: 100 - 6 = 94.
        assertEquals("94", onHand(standIn, "S01", "STK001"));
    }

    @Test
    public void itemTheSupplierDoesNotSupplyIsRefused() throws Exception {
        RnsActivity a = open();
        // STK002 is not among SUP02's items, so only a toast follows and no line is written.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        assertEquals(a.getString(R.string.string_message_no_find_supp_item), standIn.toast());
        assertEquals(0, standIn.server.query("select 1 from HH7_LINE").length());
    }

    @Test
    public void documentLeftOpenIsListedAndTakenUpAgain() throws Exception {
        RnsActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        // Confirming the question asked on Back keeps the document open rather than dropping it.
        standIn.confirm(); // leave it open
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();

        ListView list = (ListView) a.findViewById(R.id.rnsMainFragmentListView);
        // The open document is the only one listed, and its row shows the supplier's name.
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Stationery Wholesale", ((TextView) row.findViewById(R.id.txtSUPP_NAME)).getText().toString());
        list.performItemClick(row, 0, 0);
        standIn.settle();
        // Picking the row reloads the document with its STK001 line.
        assertEquals("STK001", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());
    }

    @Test
    public void turningTheDeviceOnEachScreenKeepsTheDocument() throws Exception {
        RnsActivity a = standIn.start(RnsActivity.class, "HH_TYPE", "HH7RNS", "APP_CODE", "HARNS", "APP_NAME", "Sales Return(Serial)");
        // Rotates before New, with the supplier list shown, on the edit screen, and on the detail
        // screen. The quantity of 4 must survive every recreation.
        a = (RnsActivity) standIn.rotate();
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        a = (RnsActivity) standIn.rotate();
        choose(standIn, a, "SUP02");
        a = (RnsActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "4");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (RnsActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(standIn, a);
        assertEquals("96", onHand(standIn, "S01", "STK001"));
    }
}
