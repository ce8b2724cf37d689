/*
 * Tests the batch return-to-supplier screen with the StockDocs helpers. A document is opened for
 * SUP02, an item is scanned, and a unit quantity is entered or supplied by the server for a pack.
 * complete then takes the units out of store S01. The results imply 40 units of STK003 in S01 to
 * begin with: 40 - 35 = 5 and 40 - 6 = 34.
 */
package com.bririren.epb_handheld.rnssj;

import android.widget.EditText;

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

/** Batch return to supplier: units of the scanned items leave the location's store, oldest batch first. */
@RunWith(RobolectricTestRunner.class)
public class RnssjTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void returnedUnitsLeaveTheStore() throws Exception {
        RnssjActivity a = standIn.start(RnssjActivity.class, "HH_TYPE", "HH7RNSSJ", "APP_CODE", "HARNSSJ", "APP_NAME", "Batch Sales Return");
        pick(standIn, a, R.id.btnNew, "SUP02"); // suppliers open to batch returns only
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000035");
        // 35 units are typed into the UOM quantity field.
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "35");
        complete(standIn, a);

        assertEquals("5", onHand(standIn, "S01", "STK003"));
        // The 5 still in the store all sit in batch B2402, so every earlier batch was emptied
        // first.
        assertEquals("5", standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and BATCH_ID1 = 'B2402'"));
    }

    @Test
    public void aReturnBeingScannedOutlivesTurningTheDevice() throws Exception {
        standIn.start(RnssjActivity.class, "HH_TYPE", "HH7RNSSJ", "APP_CODE", "HARNSSJ", "APP_NAME", "Batch Sales Return");
        // Rotates before New, on the supplier list, after the item scan, and on the detail screen.
        // The quantity is typed only after returning from detail.
        RnssjActivity a = (RnssjActivity) standIn.rotate();
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        a = (RnssjActivity) standIn.rotate();
        choose(standIn, a, "SUP02");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000035");
        a = (RnssjActivity) standIn.rotate();
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (RnssjActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "35");
        complete(standIn, a);
        assertEquals("5", onHand(standIn, "S01", "STK003"));
    }

    @Test
    public void aPackScannedFirstLeavesWithAllItsUnits() throws Exception {
        // the server answers a pack's barcode with the units it holds
        standIn.server.register("findPluSupp", (d, s) -> EpbServer.ok(s.query("select STK_ID, NAME, LINE_TYPE, MODEL, UOM_ID from PLUMASALL where PLU_ID = ?",
                d.getString("PLU_ID")).getJSONObject(0).put("FIND_FLG", "Y").put("FIND_SUPP_FLG", "Y").put("STK_QTY", "6")));
        RnssjActivity a = standIn.start(RnssjActivity.class, "HH_TYPE", "HH7RNSSJ", "APP_CODE", "HARNSSJ", "APP_NAME", "Batch Sales Return");
        pick(standIn, a, R.id.btnNew, "SUP02");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000035");
        // The 6 from the answer fills the UOM quantity with no typing, and 40 - 6 = 34 remain.
        assertEquals("6", ((EditText) a.findViewById(R.id.txtUOM_QTY)).getText().toString());
        complete(standIn, a);
        assertEquals("34", onHand(standIn, "S01", "STK003"));
    }
}
