package com.bririren.epb_handheld.autonfgrwo2;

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

/** FG received against WO (auto-numbering 2): one receipt from several WOs; a WO number, then its label, is scanned. */
@RunWith(RobolectricTestRunner.class)
public class AutonFgrwo2Test {
    @Rule
    public StandIn standIn = new StandIn();

    private AutonFgrwo2Activity open() {
        return standIn.start(AutonFgrwo2Activity.class, "HH_TYPE", "HH7FGRWO2AUTON", "APP_CODE", "HAFGRWO2AUTON", "APP_NAME", "FG received against WO 2");
    }

    /**
     * OK is pressed after both scans, and settle() lets its reply arrive, so later label scans
     * find both WOs on the receipt.
     */
    private AutonFgrwo2Activity openWithTwoWos() {
        AutonFgrwo2Activity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "WO0101");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "WO0102");
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        return a;
    }

    /**
     * Order matters here: the WO number chosen first decides which WO the following label is
     * booked against.
     */
    private void label(AutonFgrwo2Activity a, String wo, String label) {
        standIn.scan((EditText) a.findViewById(R.id.txtInputDocId), wo);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), label);
    }

    @Test
    public void labelsOfTwoWosOnOneReceiptAreReceived() throws Exception {
        AutonFgrwo2Activity a = openWithTwoWos();
        // WO0102 gets 6 of STK001 and WO0101 gets only 5 of STK002, which leaves WO0101 short.
        label(a, "WO0102", "STK001^W2402^01^6");
        label(a, "WO0101", "STK002^W2401^01^5");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm(); // complete although WO0101 is short
        standIn.confirm(); // the receipt date picked
        assertTrue(standIn.dialog(), standIn.dialog().startsWith(a.getString(R.string.string_message_success_doc_id)));
        // WO0102 with 6 ends at F, while WO0101 with 5 is left at E; the single-WO test received
        // 10 on that same line and got F.
        assertEquals("6", standIn.value("select FG_STK_QTY from WOLINE where REC_KEY = 14121"));
        assertEquals("F", standIn.value("select STATUS_FLG from WOMAS where REC_KEY = 1412"));
        assertEquals("5", standIn.value("select FG_STK_QTY from WOLINE where REC_KEY = 14111"));
        assertEquals("E", standIn.value("select STATUS_FLG from WOMAS where REC_KEY = 1411"));
        // Stock of STK001 batch W2402 is the 6 just received.
        assertEquals("6", standIn.value("select STK_QTY from INVQTY where STK_ID = 'STK001' and BATCH_ID1 = 'W2402'"));
        assertEquals("0", standIn.value("select count(*) from HH7_MAS")); // the next start begins a new receipt
    }

    @Test
    public void aWoNotOnTheReceiptIsRefusedAndTheOpenReceiptIsTakenUpAgain() throws Exception {
        AutonFgrwo2Activity a = openWithTwoWos();
        label(a, "WO0102", "STK001^W2402^01^2");
        // WO9999 is not on the receipt, so the label step is refused with the no-document dialog.
        standIn.scan((EditText) a.findViewById(R.id.txtInputDocId), "WO9999");
        assertEquals(a.getString(R.string.string_message_find_no_document), standIn.dialog());

        // Starting again without completing takes up the receipt still open: WO0102 is scanned at
        // once with no OK step, and its 4 adds to the earlier 2, making 6.
        AutonFgrwo2Activity again = open();
        standIn.scan((EditText) again.findViewById(R.id.txtInputDocId), "WO0102");
        standIn.scan((EditText) again.findViewById(R.id.txtInput), "STK001^W2402^01^4");
        assertEquals("6", ((EditText) again.findViewById(R.id.txtSTK_QTY)).getText().toString());
        // Only one header exists, so the second start made no new receipt.
        assertEquals("1", standIn.value("select count(*) from HH7_MAS"));
    }

    @Test
    public void turningTheDeviceKeepsTheWosAndTheReceiptOnScreen() throws Exception {
        // One WO is scanned before a turn and the other after it, then OK and another turn; both
        // must survive recreation for the labels below to be accepted.
        standIn.scan((EditText) open().findViewById(R.id.txtDOC_ID), "WO0101");
        AutonFgrwo2Activity a = (AutonFgrwo2Activity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "WO0102");
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        a = (AutonFgrwo2Activity) standIn.rotate();
        label(a, "WO0102", "STK001^W2402^01^6");
        // The batch and detail screens are each opened, turned while showing, then left with Back.
        for (int button : new int[] {R.id.btnBATCH, R.id.btnDetail}) {
            a.findViewById(button).performClick();
            standIn.settle();
            a = (AutonFgrwo2Activity) standIn.rotate();
            a.findViewById(R.id.btnBack).performClick();
            standIn.settle();
        }
        label(a, "WO0101", "STK002^W2401^01^5");
        // 6 on WO0102 plus 5 on WO0101 gives 11 across the receipt's lines.
        assertEquals("11", standIn.value("select sum(STK_QTY) from HH7_LINE"));
    }

    @Test
    public void turningTheDeviceWhileATickIsSavedThenCompletingClearsTheWos() throws Exception {
        AutonFgrwo2Activity a = openWithTwoWos();
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        // The tick's reply is still queued when the activity is recreated, yet the line shows
        // ticked after the turn.
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkPICK_FLG).performClick();
        a = (AutonFgrwo2Activity) standIn.rotate(); // the reply comes after the turn
        list = a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        label(a, "WO0102", "STK001^W2402^01^6");
        label(a, "WO0101", "STK002^W2401^01^5");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // After Complete, three dialogs are answered in order: the question, the receipt date,
        // then the success message.
        standIn.confirm(); // complete
        standIn.confirm(); // the receipt date picked
        standIn.confirm(); // the success message
        assertEquals("6", standIn.value("select FG_STK_QTY from WOLINE where REC_KEY = 14121"));
        // Completion clears the WOs from the screen, so the list view has no rows left.
        assertEquals(0, ((ListView) a.findViewById(R.id.dataFragmentListView)).getCount());
    }
}
