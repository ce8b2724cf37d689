/*
 * Drives the JJ order screen under Robolectric for the order codes HAFGRJJ, HAMATIJJ and HAJOBJJ.
 * Each test opens the activity with one code, scans a document id and then scans labels into the
 * input field. It then completes the order or checks a refusal, and reads the resulting dialog and
 * database rows back through the StandIn rule. The helpers fix the order of calls every test
 * relies on: open first, then scan, then complete. Each order code books into its own FGR, MATI or
 * JOB tables, so each test checks the tables of the code it opened.
 */
package com.bririren.epb_handheld.jhenjhuando;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** JJ orders (HAFGRJJ, HAMATIJJ, HAJOBJJ): an order's labels scanned (item, batches, units) until each line is whole, then completed. */
@RunWith(RobolectricTestRunner.class)
public class JhenJhuanDoTest {
    /**
     * The rule provides what every test here uses: starting and rotating the activity, scanning
     * into fields, settling pending work, answering dialogs and querying the database.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The same code is passed as HH_TYPE, APP_CODE and APP_NAME. The document id is scanned into
     * txtDOC_ID before returning, so the order's lines are loaded before any label is scanned.
     */
    private JhenJhuanDoActivity open(String code, String docId) {
        JhenJhuanDoActivity a = standIn.start(JhenJhuanDoActivity.class, "HH_TYPE", code, "APP_CODE", code, "APP_NAME", code);
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), docId);
        return a;
    }

    private void scan(JhenJhuanDoActivity a, String label) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), label);
    }

    /**
     * Settle lets the Complete button's work run before confirm answers the question it raised.
     * orderWithALineNotWholeIsNotCompleted presses the button without confirming, because there
     * the dialog is the refusal message.
     */
    private void complete(JhenJhuanDoActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void finishedGoodsReceiptIsScannedAndCompleted() throws Exception {
        JhenJhuanDoActivity a = open("HAFGRJJ", "FGR0013");
        scan(a, "STK001     1");
        scan(a, "STK001     1");
        // Two scans of the same STK001 label add up: the unit field reads 2, one per scan, while
        // the source stock quantity field reads 24.
        assertEquals("24", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        assertEquals("2", ((EditText) a.findViewById(R.id.txtUOM_QTY)).getText().toString());
        scan(a, "STK003 T01    3");
        complete(a);
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // Done quantities are listed in REC_KEY order: 24 for the STK001 line from its two labels,
        // then 3 for the STK003 line with batch T01. The header status becomes F.
        assertEquals("24 3", standIn.value("select listagg(DONE_STK_QTY, ' ') within group (order by REC_KEY) from FGRLINE where MAS_REC_KEY = 1311"));
        assertEquals("F", standIn.value("select STATUS_FLG from FGRMAS where REC_KEY = 1311"));
    }

    @Test
    public void materialIssueAndJobOrdersBookTheirOwnLines() throws Exception {
        // Each code is opened, given one label and completed in turn. The two queries below then
        // confirm that each booking landed in its own line and header tables.
        complete(openAndScan("HAMATIJJ", "MATI0013", "STK002     5"));
        complete(openAndScan("HAJOBJJ", "JOB0013", "STK001     4"));
        // The done quantity and the header status are concatenated, so one value checks both the
        // line and its master row.
        assertEquals("5 F", standIn.value("select L.DONE_STK_QTY || ' ' || M.STATUS_FLG from MATILINE L, MATIMAS M where M.REC_KEY = L.MAS_REC_KEY and L.REC_KEY = 13121"));
        assertEquals("4 F", standIn.value("select L.DONE_STK_QTY || ' ' || M.STATUS_FLG from JOBLINE L, JOBMAS M where M.REC_KEY = L.MAS_REC_KEY and L.REC_KEY = 13131"));
    }

    private JhenJhuanDoActivity openAndScan(String code, String docId, String label) {
        JhenJhuanDoActivity a = open(code, docId);
        scan(a, label);
        return a;
    }

    @Test
    public void turningTheDeviceKeepsTheOrderOpen() throws Exception {
        open("HAFGRJJ", "FGR0013");
        // rotate returns a rebuilt activity, and the scan has to go to that one rather than the
        // activity open returned.
        JhenJhuanDoActivity a = (JhenJhuanDoActivity) standIn.rotate();
        scan(a, "STK001     1");
        // A unit count of 1 on the new activity shows that the order loaded before turning is
        // still open.
        assertEquals("1", ((EditText) a.findViewById(R.id.txtUOM_QTY)).getText().toString());
    }

    @Test
    public void turningTheDeviceOnTheLineListWhileALineIsTickedKeepsTheTickAndTheList() throws Exception {
        JhenJhuanDoActivity a = open("HAFGRJJ", "FGR0013");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        // Ticks the second line of the detail list (STK003). Rotate follows with no settle in
        // between, so the tick is still being booked when the activity is rebuilt.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (JhenJhuanDoActivity) standIn.rotate(); // while the tick is booked
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where STK_ID = 'STK003'"));
        lines = a.findViewById(R.id.dataFragmentListView);
        // After turning, the list still has both lines and the second one still shows its tick.
        assertEquals(2, lines.getCount());
        assertTrue(((CheckBox) lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        standIn.settle();
        // Ticking the first line as well makes lblINDEX read 2/2.
        assertEquals("2/2", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where STK_ID = 'STK001'"));
    }

    @Test
    public void scanOverTheOrderWrongBatchOrBadLabelIsRefused() throws Exception {
        JhenJhuanDoActivity a = open("HAFGRJJ", "FGR0013");
        // A count of 3 on STK001 is refused as over quantity, while a count of 2 is accepted in
        // orderWithALineNotWholeIsNotCompleted.
        scan(a, "STK001     3");
        assertEquals(a.getString(R.string.string_message_over_qty), standIn.dialog());
        // Batch T99 is not on the order, so the label matches no line.
        scan(a, "STK003 T99    1");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.dialog());
        // A label with a single space between item and count is refused with the check-input
        // message.
        scan(a, "STK001 2");
        assertEquals(a.getString(R.string.string_message_check_input), standIn.dialog());
        // None of the three refused labels is booked, so the STK_QTY column of HH7_LINE sums to 0.
        assertEquals("0", standIn.value("select sum(STK_QTY) from HH7_LINE"));
    }

    @Test
    public void orderWithALineNotWholeIsNotCompleted() throws Exception {
        JhenJhuanDoActivity a = open("HAFGRJJ", "FGR0013");
        // Two units of STK001 are accepted, but the line is still not whole. Complete therefore
        // shows the not-picked message and the header stays at status A.
        scan(a, "STK001     2");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_item_not_picked), standIn.dialog());
        assertEquals("A", standIn.value("select STATUS_FLG from FGRMAS where REC_KEY = 1311"));
    }
}
