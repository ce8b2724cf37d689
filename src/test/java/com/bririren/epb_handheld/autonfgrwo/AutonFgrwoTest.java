package com.bririren.epb_handheld.autonfgrwo;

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

/** FG received against WO, auto-numbered: labels STK_ID^BATCH_ID1^BATCH_ID2^qty of the WO scanned onto its FG lines. */
@RunWith(RobolectricTestRunner.class)
public class AutonFgrwoTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Extras go in name/value pairs, the way StandIn.start reads them in steps of two.
     */
    private AutonFgrwoActivity open() {
        return standIn.start(AutonFgrwoActivity.class, "HH_TYPE", "HH7FGRWOAUTON", "APP_CODE", "HAFGRWOAUTON", "APP_NAME", "FG received against WO");
    }

    @Test
    public void labelsScannedOnAWoPickedFromTheListAreReceivedIntoStock() throws Exception {
        AutonFgrwoActivity a = open();
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        assertEquals(2, list.getCount());
        // The query returns two WOs in an order the test does not fix, so the row holding WO0101
        // is looked up rather than assumed to be first.
        int row = "WO0101".equals(((AutonFgrwoDocumentItem) list.getItemAtPosition(0)).docId) ? 0 : 1;
        // performItemClick needs a view, so one is built from the adapter and the list's listener
        // gets the same position and id a tap would give.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        standIn.settle();

        EditText input = a.findViewById(R.id.txtInput);
        // Two labels of 5 each on batches 01 and 02 of the same WO, so the running quantity shown
        // is their sum, 5 + 5 = 10.
        standIn.scan(input, "STK002^W2401^01^5");
        standIn.scan(input, "STK002^W2401^02^5");
        assertEquals("10", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // Two dialogs follow Complete in turn, and each confirm() presses the positive button of
        // the one showing, then settles.
        standIn.confirm(); // complete
        standIn.confirm(); // the receipt date picked
        assertTrue(standIn.dialog(), standIn.dialog().startsWith(a.getString(R.string.string_message_success_doc_id)));
        // After completion the WO line's FG quantity is 10, the WO's status flag is F, and batch
        // 02 alone holds 5 in store S01.
        assertEquals("10", standIn.value("select FG_STK_QTY from WOLINE where REC_KEY = 14111"));
        assertEquals("F", standIn.value("select STATUS_FLG from WOMAS where REC_KEY = 1411"));
        assertEquals("5", standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and STK_ID = 'STK002' and BATCH_ID1 = 'W2401' and BATCH_ID2 = '02'"));
    }

    @Test
    public void labelsOfAnotherWoOrOverTheirQuantityAreRefused() throws Exception {
        AutonFgrwoActivity a = open();
        // Scanning the WO number into txtDOC_ID opens it directly, without the list query.
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "WO0101");
        EditText input = a.findViewById(R.id.txtInput);
        // Batch W2402 is not of WO0101, so the label is refused with a toast naming both.
        standIn.scan(input, "STK002^W2402^01^5");
        assertEquals("Label STK002 W2402/01 is not of work order WO0101", standIn.toast());
        // The same label is scanned twice at 3: the first is taken, the second would make 6
        // against the label's 5 and is refused.
        standIn.scan(input, "STK002^W2401^01^3");
        standIn.scan(input, "STK002^W2401^01^3");
        assertEquals("Label STK002 W2401/01: over the label's quantity 5 (3 received)", standIn.toast());
        // STK001 matches no FG line, and that case is reported by dialog, not toast; the HH7_LINE
        // sum shows only the first 3 was booked.
        standIn.scan(input, "STK001^W2402^01^1");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.dialog());
        assertEquals("3", standIn.value("select sum(STK_QTY) from HH7_LINE"));
    }

    @Test
    public void turningTheDeviceKeepsTheWoOnScreen() throws Exception {
        standIn.scan((EditText) open().findViewById(R.id.txtDOC_ID), "WO0101");
        AutonFgrwoActivity a = (AutonFgrwoActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002^W2401^01^5");
        // The batch and detail screens are each opened, turned while showing, then left with Back,
        // so the saved state of both is exercised.
        for (int button : new int[] {R.id.btnBATCH, R.id.btnDetail}) {
            a.findViewById(button).performClick();
            standIn.settle();
            a = (AutonFgrwoActivity) standIn.rotate();
            a.findViewById(R.id.btnBack).performClick();
            standIn.settle();
        }
        // After all the turns the second label still adds onto the first: 5 + 5 = 10 on screen and
        // in HH7_LINE.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002^W2401^02^5");
        assertEquals("10", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        assertEquals("10", standIn.value("select sum(STK_QTY) from HH7_LINE"));
    }

    @Test
    public void turningTheDeviceWhileATickIsSavedKeepsTheList() throws Exception {
        AutonFgrwoActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "WO0101");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView list = a.findViewById(R.id.dataFragmentListView);
        // The click starts a save whose reply is still queued when rotate() recreates the
        // activity.
        list.getAdapter().getView(0, null, list).findViewById(R.id.chkPICK_FLG).performClick();
        a = (AutonFgrwoActivity) standIn.rotate(); // the reply comes after the turn
        // The server holds the tick, and the recreated list still has its one line, shown ticked.
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE"));
        list = a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, list.getCount());
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chkPICK_FLG)).isChecked());
    }
}
