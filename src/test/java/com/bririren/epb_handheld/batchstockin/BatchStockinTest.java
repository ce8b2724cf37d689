/*
 * Drives the batch stock-in screen end to end under Robolectric through the StandIn rule. Each
 * test starts the activity with its HH_TYPE, APP_CODE and APP_NAME extras, picks a source and
 * scans a document number. It then scans items, quantities and batches, and reads the database
 * back with SQL to check what was booked. The helpers fix the order of steps: select the source,
 * settle, scan the document, then an item before its quantity. Several tests turn the device
 * without settling first, so a reply lands after the activity is recreated, and check that nothing
 * entered is lost.
 */
package com.bririren.epb_handheld.batchstockin;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Batch stock in (HABSTOCKIN): a PO, shipment plan or customer return received by item and batch. */
@RunWith(RobolectricTestRunner.class)
public class BatchStockinTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Opens the document of the source at that position of the source list (0 PO, 1 shipment plan, 2 customer return). */
    private BatchStockinActivity open(int source, String docId) {
        // start takes the intent extras as name-value pairs, so this activity runs as the
        // HH7BSTOCKIN document type.
        BatchStockinActivity a = standIn.start(BatchStockinActivity.class, "HH_TYPE", "HH7BSTOCKIN", "APP_CODE", "HABSTOCKIN", "APP_NAME", "Batch Stock In");
        ((Spinner) a.findViewById(R.id.spinnerSRC)).setSelection(source);
        // Settling after the selection lets the source change take effect before the number is
        // scanned, so the number is looked up in the chosen source.
        standIn.settle();
        standIn.scan(field(a, R.id.txtDOC_ID), docId);
        return a;
    }

    private EditText field(BatchStockinActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * The order matters: the quantity is entered for the line that the preceding item scan
     * selected.
     */
    private void receive(BatchStockinActivity a, String item, String qty) {
        standIn.scan(field(a, R.id.txtInput), item);
        standIn.scan(field(a, R.id.txtSTK_QTY), qty);
    }

    /**
     * Complete asks a question first, so settle shows it and confirm answers it; the result
     * message is then the dialog the tests read.
     */
    private void complete(BatchStockinActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void poIsReceivedByItemAndBatch() throws Exception {
        BatchStockinActivity a = open(0, "PO0013");
        assertEquals("PO0013", ((TextView) a.findViewById(R.id.lblSRC_DOC_ID)).getText().toString());
        receive(a, "STK001", "8");
        // STK003 gets no typed quantity, yet once batch B0613 is scanned the line books 4, stored
        // as one batch detail row under the HH7 line with source key 13012.
        standIn.scan(field(a, R.id.txtInput), "STK003");
        standIn.scan(field(a, R.id.txtBATCH_ID1), "B0613");
        complete(a);

        // The HH7 document made for the receipt carries the PO key 1301 as its source, which is
        // how its number is found for the success message.
        String docId = standIn.value("select DOC_ID from HH7_MAS where SRC_REC_KEY = 1301");
        assertEquals(a.getString(R.string.string_message_success_doc_id) + docId, standIn.dialog());
        assertEquals("8", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 13011"));
        assertEquals("4", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 13012"));
        assertEquals("B0613 4", standIn.value("select D.BATCH_ID1 || ' ' || D.STK_QTY from HH7_LINE_DTL D, HH7_LINE L"
                + " where L.REC_KEY = D.MAS_REC_KEY and L.SRC_REC_KEY = 13012"));
        // 8 of STK001's 10 are received, so the PO is only partly filled and its status is E, not
        // F.
        assertEquals("E", standIn.value("select STATUS_FLG from POMAS where REC_KEY = 1301"));
    }

    @Test
    public void batchScreenSplitsALineIntoBatches() throws Exception {
        BatchStockinActivity a = open(0, "PO0013");
        standIn.scan(field(a, R.id.txtInput), "STK003");
        // The batch screen takes pairs of batch number and quantity in the same input and quantity
        // fields the line screen uses.
        a.findViewById(R.id.btnBATCH).performClick();
        standIn.settle();
        standIn.scan(field(a, R.id.txtInput), "B1");
        standIn.scan(field(a, R.id.txtSTK_QTY), "2");
        standIn.scan(field(a, R.id.txtInput), "B2");
        standIn.scan(field(a, R.id.txtSTK_QTY), "1");
        // Back returns to the line, whose quantity becomes the sum of its batches: 2 + 1 = 3.
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        assertEquals("3", field(a, R.id.txtSTK_QTY).getText().toString());
        // listagg joins the detail rows in LINE_NO order, so the batches must be kept in the order
        // they were scanned.
        assertEquals("B1 2, B2 1", standIn.value("select listagg(D.BATCH_ID1 || ' ' || D.STK_QTY, ', ') within group (order by D.LINE_NO)"
                + " from HH7_LINE_DTL D, HH7_LINE L where L.REC_KEY = D.MAS_REC_KEY and L.SRC_REC_KEY = 13012"));
    }

    @Test
    public void turningTheDeviceOnTheListAndLineKeepsTheReceipt() throws Exception {
        // Query opens the document list instead of scanning a number, and the device turns on that
        // list before a document is picked.
        BatchStockinActivity a = standIn.start(BatchStockinActivity.class, "HH_TYPE", "HH7BSTOCKIN", "APP_CODE", "HABSTOCKIN", "APP_NAME", "Batch Stock In");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        a = (BatchStockinActivity) standIn.rotate();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        // PO0013 is found by each list item's docId, so the click does not depend on the list's
        // order.
        for (int i = 0; i < list.getCount(); i++) {
            if ("PO0013".equals(((BatchStockinDocumentItem) list.getItemAtPosition(i)).docId)) {
                list.performItemClick(null, i, 0);
            }
        }
        standIn.settle();
        a = (BatchStockinActivity) standIn.rotate();
        receive(a, "STK001", "8");
        assertEquals("8", standIn.value("select STK_QTY from HH7_LINE where SRC_REC_KEY = 13011"));
    }

    @Test
    public void turningTheDeviceWhileAQuantityOrTickIsSavedKeepsTheReceipt() throws Exception {
        BatchStockinActivity a = open(0, "PO0013");
        standIn.scan(field(a, R.id.txtInput), "STK001");
        // Text and Enter are sent by hand with no settle, so the save is still pending when the
        // device turns at the next step.
        field(a, R.id.txtSTK_QTY).setText("8");
        field(a, R.id.txtSTK_QTY).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (BatchStockinActivity) standIn.rotate(); // the reply comes after the turn
        assertEquals("8", standIn.value("select STK_QTY from HH7_LINE where SRC_REC_KEY = 13011"));
        // After the turn, the recreated screen must show 8 as well as the database holding it.
        assertEquals("8", field(a, R.id.txtSTK_QTY).getText().toString());
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        list.getAdapter().getView(1, null, list).findViewById(R.id.chkPICK_FLG).performClick();
        a = (BatchStockinActivity) standIn.rotate();
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where SRC_REC_KEY = 13012"));
        list = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The recreated list still holds both PO lines, with the second one ticked.
        assertEquals(2, list.getCount());
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.chkPICK_FLG)).isChecked());
    }

    @Test
    public void shipmentPlanScannedWithItsSourceIsReceivedAndClosed() throws Exception {
        BatchStockinActivity a = open(1, "SP0013");
        // The shipment plan line holds 6 to receive.
        assertEquals("6", field(a, R.id.txtSRC_STK_QTY).getText().toString());
        standIn.scan(field(a, R.id.txtInput), "4710000000028"); // the barcode finds the item's PLU
        complete(a);
        // No quantity is typed after the barcode, yet all 6 are booked, which closes the plan with
        // status F.
        assertEquals("6", standIn.value("select GR_STK_QTY from SPLINE where REC_KEY = 13021"));
        assertEquals("F", standIn.value("select STATUS_FLG from SPMAS where REC_KEY = 1302"));
    }

    @Test
    public void customerReturnIsNotReceivedInPart() throws Exception {
        BatchStockinActivity a = open(2, "RNCR0013");
        receive(a, "STK001", "1");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // A customer return must be received in full: 1 entered is refused before any
        // confirmation, and RNCRLINE 13031 keeps 0.
        assertEquals(a.getString(R.string.string_message_not_allow_partial), standIn.dialog());
        assertEquals("0", standIn.value("select RN_STK_QTY from RNCRLINE where REC_KEY = 13031"));
    }

    @Test
    public void quantityOverTheSourceIsRefused() throws Exception {
        BatchStockinActivity a = open(0, "PO0013");
        receive(a, "STK001", "11");
        // 11 against a line of 10: the message ends with the limit in brackets, and the HH7 line
        // holds 10, not 11.
        assertEquals(a.getString(R.string.string_message_over_qty) + " [10]", standIn.dialog());
        assertEquals("10", standIn.value("select STK_QTY from HH7_LINE where SRC_REC_KEY = 13011"));
    }

    @Test
    public void batchItemNeedsItsBatchBeforeTheNextScan() {
        BatchStockinActivity a = open(0, "PO0013");
        // STK003 needs a batch, so scanning another item before giving one is refused and the
        // screen stays on STK003.
        standIn.scan(field(a, R.id.txtInput), "STK003");
        standIn.scan(field(a, R.id.txtInput), "STK001");
        assertEquals(a.getString(R.string.string_message_input_batch), standIn.dialog());
        assertEquals("STK003", field(a, R.id.txtSTK_ID).getText().toString());
    }

    @Test
    public void unknownDocumentAndItemAreNotFound() {
        BatchStockinActivity a = open(0, "PO9999");
        // A miss is reported as a toast, and the same screen accepts the next document number.
        assertEquals("No document found", standIn.toast());
        standIn.scan(field(a, R.id.txtDOC_ID), "PO0013");
        standIn.scan(field(a, R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
    }
}
