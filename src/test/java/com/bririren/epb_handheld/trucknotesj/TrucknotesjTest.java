/*
 * Covers the truck-note screen. A truck is found by its return code, boxes are scanned onto it,
 * and Complete writes TRUCKNOTEMAS and TRUCKNOTELINE rows with STATUS_FLG E and prints through
 * JQPrinter. The tests read the printer's static log. Before each case, setPrinter clears that log
 * and stores a printer address under SETTING so the print has a target. The load, yes and noteId
 * helpers are shared by every case.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Truck note (HATRUCKNOTESJ): the boxes loaded on the day's truck, completed into a printed truck note. */
@RunWith(RobolectricTestRunner.class)
public class TrucknotesjTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setPrinter() {
        // The log is static, so it is cleared here or text printed in an earlier case would
        // satisfy the contains checks.
        JQPrinter.log.clear();
        standIn.app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putString("PRINTER_ADDRESS", "00:11:22:33:44:55").commit();
    }

    /** A new truck note for the truck found by its return code, with the boxes scanned. */
    private TrucknotesjActivity load(String... boxes) {
        TrucknotesjActivity a = standIn.start(TrucknotesjActivity.class, "HH_TYPE", "HATRUCKNOTESJ", "APP_CODE", "HATRUCKNOTESJ", "APP_NAME", "Truck Note");
        // New is clicked once before the return code is entered and once more after the truck TK21
        // is shown, before any box is scanned.
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtPassword), "RC7788");
        assertEquals("TK21", ((android.widget.TextView) a.findViewById(R.id.txtTRUCK_ID)).getText().toString());
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        for (String box : boxes) standIn.scan((EditText) a.findViewById(R.id.txtInput), box);
        return a;
    }

    /**
     * Pass 0 to skip the click and only settle and confirm a question that an earlier action has
     * already raised.
     */
    private void yes(Activity a, int button) {
        if (button != 0) a.findViewById(button).performClick();
        standIn.settle();
        standIn.confirm();
    }

    private String noteId() throws Exception {
        // The query expects a single note with STATUS_FLG E, so each case may complete only one
        // note.
        return standIn.value("select DOC_ID from TRUCKNOTEMAS where STATUS_FLG = 'E'");
    }

    @Test
    public void boxesLoadedOnTheTruckArePrintedOnItsTruckNote() throws Exception {
        TrucknotesjActivity a = load("BOX-0101", "BOX-0102", "BOX-0103");
        assertEquals("找不到这个单据", standIn.toast()); // a transfer in transit is no box to load
        // The last accepted box shows IO0102, and only two boxes are loaded, because the third was
        // refused.
        assertEquals("IO0102", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());

        yes(a, R.id.btnComplete);
        assertEquals(a.getString(R.string.string_message_success_doc_id) + noteId(), standIn.dialog());
        assertEquals("TK21 Lee Driver 2", standIn.value("select M.TRUCK_ID || ' ' || M.DRIVER_NAME || ' ' || count(*) as N"
                + " from TRUCKNOTEMAS M, TRUCKNOTELINE L where L.MAS_REC_KEY = M.REC_KEY and M.STATUS_FLG = 'E' group by M.TRUCK_ID, M.DRIVER_NAME"));
        assertTrue(JQPrinter.log.contains("text 130,100 " + noteId()));
        // The expected line is matched as a whole string, so its column spacing must match the
        // printed layout exactly.
        assertTrue(JQPrinter.log.contains("text 5,385   2  BOX-0102                  D01            5"));
    }

    @Test
    public void aLoadedBoxGoesOnNoOtherTruckNoteAndTheNoteIsReprinted() throws Exception {
        // The first note takes BOX-0101; loading the same box on a second note is refused at
        // Complete.
        yes(load("BOX-0101"), R.id.btnComplete);
        TrucknotesjActivity a = load("BOX-0101");
        yes(a, R.id.btnComplete);
        assertEquals("Box BOX-0101 is already on a truck note", standIn.dialog());

        JQPrinter.log.clear();
        // Back is answered yes; then the reprint list is queried, its first row is picked, and
        // yes(a, 0) confirms the reprint.
        yes(a, R.id.btnBack);
        a.findViewById(R.id.btnReprint).performClick();
        standIn.settle();
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        yes(a, 0);
        // noteId still finds exactly one note, because the refused second note never reached E.
        assertTrue(JQPrinter.log.contains("text 130,100 " + noteId()));
    }

    @Test
    public void aTruckNoteTurnedOnItsDetailScreenIsStillLoadedAndCompleted() throws Exception {
        TrucknotesjActivity a = load("BOX-0102");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (TrucknotesjActivity) standIn.rotate();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "BOX-0101");
        yes(a, R.id.btnComplete);
        // The count of 2 is BOX-0102, scanned before the rotation, plus BOX-0101, scanned after
        // it.
        assertEquals("2", standIn.value("select count(*) as N from TRUCKNOTEMAS M, TRUCKNOTELINE L where L.MAS_REC_KEY = M.REC_KEY and M.STATUS_FLG = 'E'"));
    }
}
