/*
 * Tests goods receipt against a purchase order through HH7 documents. A PO is found by its number
 * or by the SO it buys for, items and quantities are scanned, and Complete is confirmed. POLINE,
 * POMAS and HH7_MAS are then read back. One receipt may leave the PO open at E, and a later one
 * can take what is left and close it at F. Other tests cover an unknown PO, an empty or repeated
 * completion, and receipts carried on across device turns and cancelled questions.
 */
package com.bririren.epb_handheld.grpo;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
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
import static org.junit.Assert.assertTrue;

/** GR against PO through the HH7 document actions: import the PO, scan, complete. */
@RunWith(RobolectricTestRunner.class)
public class GrpoHh7Test {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Each call starts a new activity and scans the PO number into its own field.
     */
    private GrpoActivity openPo(String po) {
        GrpoActivity a = standIn.start(GrpoActivity.class, "HH_TYPE", "HH7GRPO", "APP_CODE", "HAGRPO", "APP_NAME", "GR against PO");
        standIn.scan((EditText) a.findViewById(R.id.txtPO), po);
        return a;
    }

    /**
     * The item scan picks the line that the following quantity is entered on.
     */
    private void receive(GrpoActivity a, String item, String qty) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), item);
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), qty);
    }

    private void complete(GrpoActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void receivedQuantityIsBookedOnThePoLine() throws Exception {
        GrpoActivity a = openPo("PO0001");
        assertEquals("10", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        receive(a, "STK001", "8");
        complete(a);

        String docId = standIn.value("select DOC_ID from HH7_MAS where SRC_REC_KEY = 501");
        assertEquals(a.getString(R.string.string_message_success_doc_id) + docId, standIn.dialog());
        // The HH7 document is marked P once completed.
        assertEquals("P", standIn.value("select STATUS from HH7_MAS where SRC_REC_KEY = 501"));
        assertEquals("8", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5011"));
        // 8 of 10 received, so the PO stays open with E.
        assertEquals("E", standIn.value("select STATUS_FLG from POMAS where REC_KEY = 501"));

        a = openPo("PO0001"); // the next receipt takes what is left; receiving it all closes the PO
        // 10 - 8 = 2 remains, so the source quantity now shows 2.
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        receive(a, "STK001", "2");
        receive(a, "STK002", "5");
        complete(a);
        assertEquals("10", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5011"));
        // STK001 reaches 10 and STK002 gets its 5, which closes the PO with F.
        assertEquals("F", standIn.value("select STATUS_FLG from POMAS where REC_KEY = 501"));
    }

    @Test
    public void poIsFoundByTheSalesOrderItBuysFor() {
        GrpoActivity a = standIn.start(GrpoActivity.class, "HH_TYPE", "HH7GRPO", "APP_CODE", "HAGRPO", "APP_NAME", "GR against PO");
        // The SO number leads to PO0002; the test checks both the document label and the 6
        // entered.
        standIn.scan((EditText) a.findViewById(R.id.txtSO), "SO0001");
        receive(a, "STK001", "6");
        assertEquals("PO0002 6", ((TextView) a.findViewById(R.id.lblSRC_DOC_ID)).getText() + " " + ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText());
    }

    @Test
    public void unknownPoIsNotFound() {
        openPo("PO9999");
        assertEquals("No document found", standIn.toast());
    }

    @Test
    public void completeWithNothingReceivedIsRefused() throws Exception {
        GrpoActivity a = openPo("PO0001");
        // A quantity of 0 counts as nothing received: the message names the document, and HH7_MAS
        // stays at A.
        receive(a, "STK001", "0");
        complete(a);
        assertEquals("Nothing scanned: document " + standIn.value("select DOC_ID from HH7_MAS") + " has no quantity to complete", standIn.dialog());
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));
    }

    @Test
    public void secondCompleteIsRefused() throws Exception {
        GrpoActivity a = openPo("PO0001");
        receive(a, "STK001", "8");
        complete(a);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back closes the message, the document stays on screen
        // Completing the same document again is refused, and POLINE keeps 8 rather than booking it
        // twice.
        complete(a);
        assertEquals("Document " + standIn.value("select DOC_ID from HH7_MAS") + " is already complete", standIn.dialog());
        assertEquals("8", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5011"));
    }

    @Test
    public void turningTheDeviceKeepsTheReceiptOnScreen() throws Exception {
        openPo("PO0001");
        // The activity openPo returned is replaced by the one recreated after the turn.
        GrpoActivity a = (GrpoActivity) standIn.rotate();
        receive(a, "STK001", "8");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (GrpoActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(a);
        assertEquals("8", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5011"));
    }

    @Test
    public void completeLeftWithBackLetsReceivingGoOn() throws Exception {
        GrpoActivity a = openPo("PO0001");
        receive(a, "STK001", "8");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back on the question
        standIn.settle();
        // The second quantity, 9, replaces the 8 rather than adding to it, since the line ends at
        // 9, not 17.
        receive(a, "STK001", "9");
        complete(a);
        assertEquals("9", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5011"));
    }

    @Test
    public void turningTheDeviceWhileAQuantityOrATickIsBookedKeepsTheReceiptGoing() throws Exception {
        GrpoActivity a = openPo("PO0001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        EditText qty = a.findViewById(R.id.txtSTK_QTY);
        qty.setText("8");
        // Enter is sent by hand with no settle, so the save is still pending at the turn.
        qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (GrpoActivity) standIn.rotate(); // while the quantity is booked
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        // The detail list shows the 8 booked before the turn.
        assertEquals("8", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.txtSTK_QTY)).getText().toString());
        // Ticks the second PO line, then turns the device before the tick is processed.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (GrpoActivity) standIn.rotate(); // while the tick is booked
        lines = a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(a);
        // The ticked line books its full 5 and the typed line its 8, joined in REC_KEY order.
        assertEquals("8 5", standIn.value("select listagg(GR_STK_QTY, ' ') within group (order by REC_KEY) from POLINE where MAS_REC_KEY = 501"));
    }
}
