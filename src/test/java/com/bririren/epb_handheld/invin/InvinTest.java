/*
 * Tests the loose-stock-in screen. open starts the activity and taps New. The store screen fills
 * in the location's store as store 1 and takes a second store by pick or by scan. OK opens
 * scanning, and StockDocs.complete confirms the document. Stock is then read from INVQTY through
 * onHand.
 */
package com.bririren.epb_handheld.invin;

import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bririren.epb_handheld.invtrn1.StockDocs.complete;
import static com.bririren.epb_handheld.invtrn1.StockDocs.onHand;
import static com.bririren.epb_handheld.invtrn1.StockDocs.pick;
import static org.junit.Assert.assertEquals;

/** Loose stock in: a new document for the location's store and a second store, scan, complete. */
@RunWith(RobolectricTestRunner.class)
public class InvinTest {
    @Rule
    public StandIn standIn = new StandIn();

    private InvinActivity open() {
        InvinActivity a = standIn.start(InvinActivity.class, "HH_TYPE", "HAINVIN", "APP_CODE", "HAINVIN", "APP_NAME", "Loose Stock In");
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        return a;
    }

    @Test
    public void scannedQuantityIsBookedIntoTheStore() throws Exception {
        InvinActivity a = open();
        // Store 1 is already S01 after New, so only store 2 needs choosing.
        assertEquals("S01", ((EditText) a.findViewById(R.id.txtStoreId1)).getText().toString());
        pick(standIn, a, R.id.btnStoreId2, "S02");
        assertEquals("S02", ((EditText) a.findViewById(R.id.txtStoreId2)).getText().toString());
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();

        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        complete(standIn, a);

        assertEquals(a.getString(R.string.string_success) + "," + a.getString(R.string.string_doc_id) + ":"
                + standIn.value("select DOC_ID from HH7_MAS"), standIn.dialog());
        // Only the first store gains: STK001 in S01 goes from 100 to 105, while S02 stays at its
        // 20.
        assertEquals("105", onHand(standIn, "S01", "STK001"));
        assertEquals("20", onHand(standIn, "S02", "STK001"));
    }

    @Test
    public void sameStoreTwiceIsRefused() throws Exception {
        InvinActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtStoreId2), "S01");
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        // Scanning S01 as store 2 equals store 1. OK is refused before any document is saved, so
        // HH7_MAS stays empty.
        assertEquals(a.getString(R.string.string_message_store1_store2_equal), standIn.dialog());
        assertEquals(0, standIn.server.query("select 1 from HH7_MAS").length());
    }

    @Test
    public void turningTheDeviceKeepsTheDocumentBeingScanned() throws Exception {
        InvinActivity a = open();
        pick(standIn, a, R.id.btnStoreId2, "S02");
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        // Turns with the item scanned but its quantity not yet typed. The new activity b takes the
        // quantity and completes the same document.
        android.app.Activity b = standIn.rotate();
        standIn.scan((EditText) b.findViewById(R.id.txtSTK_QTY), "5");
        complete(standIn, b);
        assertEquals("105", onHand(standIn, "S01", "STK001"));
    }
}
