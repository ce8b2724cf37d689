package com.bririren.epb_handheld.autongrpo;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** GR against PO, auto-numbered: labels STK_ID^BATCH_ID1^BATCH_ID2^UOM_QTY scanned onto the PO's batch lines. */
@RunWith(RobolectricTestRunner.class)
public class AutongrpoTest {
    @Rule
    public StandIn standIn = new StandIn();

    private AutongrpoActivity open() {
        return standIn.start(AutongrpoActivity.class, "HH_TYPE", "HH7GRPOAUTON", "APP_CODE", "HAGRPOAUTON", "APP_NAME", "GR against PO (auto-numbering)");
    }

    @Test
    public void labelsScannedOnAPoPickedFromTheListAreReceived() throws Exception {
        AutongrpoActivity a = open();
        ((EditText) a.findViewById(R.id.txtUSER_ID)).setText("USER1");
        // With USER1 in the user field the query lists a single PO, so row 0 is clicked without
        // searching.
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();

        // The label's UOM_QTY of 1 on batch L2402 shows as a stock quantity of 10, and the same 10
        // reaches POLINE below.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002^L2402^B^1");
        assertEquals("10", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001^L2401^A^6");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm(); // complete although a line is short
        standIn.confirm(); // the receipt date picked
        // The generated document number is read from PO 502's HH7_MAS header, so the success
        // message can be compared in full.
        String docId = standIn.value("select DOC_ID from HH7_MAS where SRC_REC_KEY = 502 and HH_TYPE = 'HH7GRPOAUTON'");
        assertEquals(a.getString(R.string.string_success) + "," + a.getString(R.string.string_doc_id) + ":" + docId, standIn.dialog());
        assertEquals("6", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5021"));
        assertEquals("10", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5022"));
        assertEquals("E", standIn.value("select STATUS_FLG from POMAS where REC_KEY = 502"));
    }

    @Test
    public void labelsOverTheOrderOrOfNoLineAreRefused() throws Exception {
        AutongrpoActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "PO0002");
        EditText input = a.findViewById(R.id.txtInput);
        // UOM_QTY 3 on the L2402 line goes over the order, so a dialog refuses it.
        standIn.scan(input, "STK002^L2402^B^3");
        assertEquals(a.getString(R.string.string_message_over_qty), standIn.dialog());
        // Batch L2401 with second batch B matches no line of the PO.
        standIn.scan(input, "STK002^L2401^B^1");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.dialog());
        // A label of three fields instead of four fails the input check.
        standIn.scan(input, "STK002^L2402^1");
        assertEquals(a.getString(R.string.string_message_check_input), standIn.dialog());
        // None of the refused scans booked anything, so the total stays 0.
        assertEquals("0", standIn.value("select sum(STK_QTY) from HH7_LINE"));
    }

    @Test
    public void unknownPoIsNotFound() {
        AutongrpoActivity a = open();
        // An unknown PO number is reported by toast, not by dialog.
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "PO9999");
        assertEquals("No document found", standIn.toast());
    }

    @Test
    public void turningTheDeviceKeepsThePoOnScreen() throws Exception {
        standIn.scan((EditText) open().findViewById(R.id.txtDOC_ID), "PO0002");
        AutongrpoActivity a = (AutongrpoActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001^L2401^A^6");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (AutongrpoActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002^L2402^B^1");
        // 6 of STK001 plus the STK002 label counted as 10 gives 16, so the PO and its lines
        // survived both turns.
        assertEquals("16", standIn.value("select sum(STK_QTY) from HH7_LINE"));
    }

    @Test
    public void turningTheDeviceWhileALineIsTickedKeepsThePoGoing() throws Exception {
        AutongrpoActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "PO0002");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        // The tick's save is still on its way when the device turns.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (AutongrpoActivity) standIn.rotate(); // while the tick is booked
        assertEquals("1", standIn.value("select count(*) from HH7_LINE where PICK_FLG = 'Y'"));
        lines = a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
    }
}
