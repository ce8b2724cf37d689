/*
 * Drives the GR-by-case screen under Robolectric, using the StandIn rule's helpers to start, scan,
 * settle, rotate, confirm and read values back with SQL. Each test checks both the screen fields
 * and the database rows. All tests except the last open a PO number through openPo. After that,
 * codes are scanned into txtInput and quantities go into the quantity fields. rotate and
 * confirmWhileTurning return a new activity, so a test that turns the device must look every view
 * up again on the returned instance, never on the old one.
 */
package com.bririren.epb_handheld.grposj;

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

/** GR by case (HAGRPOSJ): open the PO, scan or type what arrived, complete. */
@RunWith(RobolectricTestRunner.class)
public class GrposjTest {
    @Rule
    public StandIn standIn = new StandIn();

    private GrposjActivity openPo(String po) {
        // The extras are passed as alternating names and values; HH_TYPE and APP_CODE select this
        // screen's mode.
        GrposjActivity a = standIn.start(GrposjActivity.class, "HH_TYPE", "HH7GRPOSJ", "APP_CODE", "HAGRPOSJ", "APP_NAME", "GR");
        // The PO is opened by scanning its number into the document field; callers then work on
        // the activity returned here.
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), po);
        return a;
    }

    @Test
    public void scannedAndTypedQuantitiesAreBookedOnThePo() throws Exception {
        GrposjActivity a = openPo("POSJ001");
        // Two scans on the first line leave its stock quantity at 2, one per scan.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        // Typing 3 into the unit quantity for the second line shows 30 as stock quantity, so the
        // typed amount is converted rather than copied.
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "3");
        assertEquals("30", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());

        // Completing takes a click, a settle so the queued work runs, and a confirm of the prompt;
        // the success dialog ends with the DOC_ID stored in HH7_MAS.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals(a.getString(R.string.string_message_success_doc_id) + standIn.value("select DOC_ID from HH7_MAS"), standIn.dialog());
        // The lines of PO master 1701, in REC_KEY order, must hold 2 and 30 in GR_STK_QTY, and the
        // master status must become E.
        assertEquals("2 30", standIn.value("select listagg(GR_STK_QTY, ' ') within group (order by REC_KEY) from POLINE where MAS_REC_KEY = 1701"));
        assertEquals("E", standIn.value("select STATUS_FLG from POMAS where REC_KEY = 1701"));
    }

    @Test
    public void turningTheDeviceOnTheEditScreenKeepsThePo() throws Exception {
        // The first scan is made on the activity from openPo; after the rotation only the new
        // activity is used, and a second scan reaching 2 shows the count survived recreation.
        standIn.scan((EditText) openPo("POSJ001").findViewById(R.id.txtInput), "STK001");
        GrposjActivity a = (GrposjActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
    }

    @Test
    public void moreThanIsOutstandingIsRefused() throws Exception {
        GrposjActivity a = openPo("POSJ001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        // 13 is refused with the over-quantity message carrying the limit 12, and HH7_LINE keeps
        // STK_QTY 1 from the single scan, so a refused entry changes nothing.
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "13");
        assertEquals(a.getString(R.string.string_message_over_qty) + " [12]", standIn.dialog());
        assertEquals("1", standIn.value("select STK_QTY from HH7_LINE where STK_ID = 'STK001'"));
    }

    @Test
    public void unknownPoAndItemsNotOnThePoAreRefused() {
        // An unknown PO gives the no-document toast but leaves the document field usable, so a
        // valid PO can be scanned straight after.
        GrposjActivity a = openPo("PO9999");
        assertEquals(a.getString(R.string.string_message_no_ducument), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "POSJ001");
        // An unknown code and an item that exists but is not on the PO must give two different
        // toasts.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        assertEquals(a.getString(R.string.string_message_no_match_item), standIn.toast());
    }

    @Test
    public void turningTheDeviceWhileALineIsTickedKeepsThePoGoing() throws Exception {
        GrposjActivity a = openPo("POSJ001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        // getView with a null convertView builds a fresh row for position 1, which the test later
        // checks as STK002, and clicking its checkbox books the tick.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (GrposjActivity) standIn.rotate(); // while the tick is booked
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where STK_ID = 'STK002'"));
        lines = a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        // Going back after the rotation must rebuild the index label from the PO state that
        // survived it.
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        assertEquals("1/2 [1]", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
    }

    @Test
    public void turningTheDeviceWhileAPoFromTheListOpensKeepsTheListAndThePoCanBeOpened() throws Exception {
        GrposjActivity a = standIn.start(GrposjActivity.class, "HH_TYPE", "HH7GRPOSJ", "APP_CODE", "HAGRPOSJ", "APP_NAME", "GR");
        // No PO is scanned here; btnQuery opens the list of POs instead.
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView pos = a.findViewById(R.id.dataFragmentListView);
        // performItemClick gets a null view and id 0, so only the position reaches the list's
        // handler.
        pos.performItemClick(null, 0, 0);
        standIn.settle();
        // The open prompt is answered while the device turns, and the list must still be there on
        // the returned activity.
        a = (GrposjActivity) standIn.confirmWhileTurning();
        pos = a.findViewById(R.id.dataFragmentListView);
        // The PO is picked again on the new activity and confirmed; a single scan that shows 1
        // proves it opened with no leftover count.
        pos.performItemClick(null, 0, 0);
        standIn.confirm();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        assertEquals("1", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
    }
}
