/*
 * Tests the putaway screen under Robolectric against the server held by the StandIn rule. Each
 * test opens the first of the two seeded open lines, puts its received quantity into bins, and
 * then checks the screen, a toast or dialog, or the rows the server holds. Every click or scan is
 * followed by settle before anything is read, and completing is answered with confirm. Results are
 * read back through SQL, either through binQty for a bin's STK001 quantity or through value for
 * one field.
 */
package com.bririren.epb_handheld.putaway;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PutawayTest {
    /**
     * A fresh rule per test supplies the activity launcher, the server, scanning, rotation, and
     * readers for toasts and dialogs; every helper below goes through it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** Lists the location's open putaway lines and opens the first (STK001, 10 received into B-01-01). */
    private PutawayActivity openFirstLine() {
        // Intent extras are passed as key/value pairs, so the arguments must stay paired.
        PutawayActivity a = standIn.start(PutawayActivity.class, "HH_TYPE", "HAPUTAWAY", "APP_CODE", "HAPUTAWAY", "APP_NAME", "Putaway");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        // Every test depends on the seed giving exactly two open lines, so a change to that seed
        // fails all of them here first.
        assertEquals(2, lines.getAdapter().getCount());
        // Row 0 is the STK001 line that the later assertions expect: 10 received into B-01-01.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        standIn.settle();
        return a;
    }

    /**
     * Sets the bin by plain setText and scans only the quantity, so the bin is already in its
     * field when the quantity entry is taken.
     */
    private void putInto(Activity a, String bin, String qty) {
        ((EditText) a.findViewById(R.id.txtTO_BIN_ID)).setText(bin);
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), qty);
    }

    /**
     * Returns the STK001 summary quantity of one bin as a string, which is the form the assertions
     * compare against.
     */
    private String binQty(String bin) throws Exception {
        return standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = ? and STK_ID = 'STK001'", bin);
    }

    @Test
    public void receivedQuantityIsPutIntoTwoBinsAndCompleted() throws Exception {
        PutawayActivity a = openFirstLine();
        // The field reads left/received, and it starts with all 10 still left.
        assertEquals("10/10", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        putInto(a, "A-01-01", "6");
        putInto(a, "A-01-02", "4");
        // 10 - 6 - 4 = 0 is left, which is the state that lets Complete go through.
        assertEquals("0/10", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());

        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("C", standIn.value("select STATUS from HH_PUTAWAY_BUF where REC_KEY = 2601"));
        // A-01-01 ends at 66 after 6 were put in, so 60 were there already. A-01-02 holds exactly
        // the 4 put in.
        assertEquals("66", binQty("A-01-01"));
        assertEquals("4", binQty("A-01-02"));
        assertEquals("30", binQty("B-01-01"));
    }

    @Test
    public void moreThanIsLeftIsRefusedAndAShortPutawayCannotComplete() throws Exception {
        PutawayActivity a = openFirstLine();
        // 11 is more than the 10 left, so only a toast follows and nothing is taken. The 4 that
        // follows leaves 6 unplaced, so Complete is refused and the buffer status stays A.
        putInto(a, "A-01-01", "11");
        assertEquals("Qty more than source", standIn.toast());
        putInto(a, "A-01-01", "4");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals("Qty is not enough", standIn.dialog());
        assertEquals("A", standIn.value("select STATUS from HH_PUTAWAY_BUF where REC_KEY = 2601"));
    }

    @Test
    public void unknownBinIsRefused() throws Exception {
        PutawayActivity a = openFirstLine();
        putInto(a, "Z-99", "4");
        assertEquals("Bin Z-99 is not an active bin of warehouse WH1", standIn.dialog());
        // A refused bin must write no detail row at all.
        assertEquals(0, standIn.server.query("select * from HH_PUTAWAY_BUF_DTL").length());
    }

    @Test
    public void aConfirmedLinesQuantityIsEdited() throws Exception {
        PutawayActivity a = openFirstLine();
        putInto(a, "A-01-01", "6");
        // Edit reopens the confirmed line, and the 8 scanned next replaces the earlier 6 in its
        // single detail row instead of adding to it.
        a.findViewById(R.id.btnEdit).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "8");
        assertEquals("8", standIn.value("select STK_QTY from HH_PUTAWAY_BUF_DTL"));
    }

    @Test
    public void aLineWhoseDetailDidNotLoadSurvivesABinCompleteDetailAndEdit() throws Exception {
        PutawayActivity a = standIn.start(PutawayActivity.class, "HH_TYPE", "HAPUTAWAY", "APP_CODE", "HAPUTAWAY", "APP_NAME", "Putaway");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        // The server stops after the list has loaded, so opening the line fails its detail fetch.
        // The following bin scan and the Complete, Detail and Edit clicks must still work from the
        // list row's data.
        standIn.server.stop();
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_no_return_network), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtTO_BIN_ID), "A-01-01");
        a.findViewById(R.id.btnComplete).performClick();
        a.findViewById(R.id.btnDetail).performClick();
        a.findViewById(R.id.btnEdit).performClick();
        standIn.settle();
        assertEquals("STK001", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());
    }

    @Test
    public void aPutawayHalfDoneOutlivesTurningTheDevice() throws Exception {
        PutawayActivity a = openFirstLine();
        putInto(a, "A-01-01", "6");
        // rotate hands back the recreated activity, and every later step goes through that new
        // reference. The 6 already put away must still count toward completion.
        Activity b = standIn.rotate();
        putInto(b, "A-01-02", "4");
        b.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("C", standIn.value("select STATUS from HH_PUTAWAY_BUF where REC_KEY = 2601"));
        assertEquals("4", binQty("A-01-02"));
    }
}
