/*
 * Tests loading pallets onto a truck. A document is started with a truck and a driver chosen from
 * help lists, and each scanned pallet code is checked against TRUCKNOTELINE before it becomes an
 * HH7_LINE row. Complete marks the note's lines loaded and writes truck, driver and loading user
 * to TRUCKNOTEMAS. newDocument picks truck TK02 and driver DR01, in that order, before New; press
 * and click settle after each action, and query returns a server result as JSON text. Other tests
 * cover refused pallets, delete and clear, reopening a saved document, turning on the detail
 * screen and a dismissed delete question.
 */
package com.bririren.epb_handheld.picktrucknote;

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

@RunWith(RobolectricTestRunner.class)
public class PickTrucknoteTest {
    @Rule
    public StandIn standIn = new StandIn();

    private PickTrucknoteActivity a;

    /** Opens the job as AppInvoke does and starts a document for truck TK02 (second in the list) with driver DR01. */
    private void newDocument() {
        a = standIn.start(PickTrucknoteActivity.class, "HH_TYPE", "HAPICKTRUCK", "APP_CODE", "HAPICKTRUCK", "APP_NAME", "Pick truck note");
        press(R.id.btnTruckHelp);
        // Both help buttons fill the same listView; row 1 is TK02 and row 0 is DR01.
        click((ListView) a.findViewById(R.id.listView), 1);
        press(R.id.btnDriverHelp);
        click((ListView) a.findViewById(R.id.listView), 0);
        press(R.id.btnNew);
    }

    private void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        standIn.settle();
    }

    private void press(int button) {
        a.findViewById(button).performClick();
        standIn.settle();
    }

    private void scan(String pallet) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), pallet);
    }

    private String query(String sql) throws Exception {
        return standIn.server.query(sql).toString();
    }

    @Test
    public void scannedPalletsAreLoadedOnTheTruck() throws Exception {
        newDocument();
        assertEquals("TK02/Lorry 2", ((TextView) a.findViewById(R.id.lblTruck)).getText().toString());
        scan("PL02");
        scan("PL01");
        scan("PL02"); // already on the document: shown again, not added
        // Re-scanning PL02 moves to its line, the first of two, rather than adding a third.
        assertEquals("1/2", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        press(R.id.btnComplete);
        standIn.confirm();
        // After confirm the note TN0001 carries the chosen truck, driver and user, and three
        // TRUCKNOTELINE rows from the two scanned pallets are marked loaded.
        assertEquals(true, standIn.dialog().startsWith(a.getString(R.string.string_success)));
        assertEquals("[{\"TRUCK_ID\":\"TK02\",\"DRIVER_ID\":\"DR01\",\"LOAD_USER_ID\":\"ADMIN\"}]",
                query("select TRUCK_ID, DRIVER_ID, LOAD_USER_ID from TRUCKNOTEMAS where DOC_ID = 'TN0001'"));
        assertEquals("[{\"N\":\"3\"}]", query("select count(*) as N from TRUCKNOTELINE where LOAD_FLG = 'Y'"));
    }

    @Test
    public void aPalletOnNoTruckNoteOrLoadedAlreadyIsRefused() throws Exception {
        // PL01 is marked loaded before the job starts, so its scan meets the already-loaded check,
        // while PL09 is on no note at all.
        standIn.server.update("update TRUCKNOTELINE set LOAD_FLG = 'Y' where PALLET_CODE = 'PL01'");
        newDocument();
        scan("PL09");
        assertEquals("Pallet PL09 is not on any truck note", standIn.toast());
        scan("PL01");
        assertEquals("Pallet PL01 is already loaded", standIn.toast());
        // Neither refused pallet added a line.
        assertEquals("[]", query("select * from HH7_LINE"));
    }

    @Test
    public void deletedAndClearedPalletsComeOffTheDocument() throws Exception {
        newDocument();
        scan("PL01");
        scan("PL02");
        // Delete removes the current line, the last scanned PL02, leaving PL01.
        press(R.id.btnDelete);
        standIn.confirm();
        assertEquals("[{\"PLU_ID\":\"PL01\"}]", query("select PLU_ID from HH7_LINE"));
        press(R.id.btnClear);
        standIn.confirm();
        assertEquals("[]", query("select * from HH7_LINE"));
        // Clear empties the lines but keeps the single HH7_MAS row, which now has no SRC_DOC_ID
        // and prints as an empty object.
        assertEquals("[{}]", query("select SRC_DOC_ID from HH7_MAS"));
    }

    @Test
    public void aReopenedDocumentShowsTheCartonsOfItsPallet() throws Exception {
        newDocument();
        scan("PL02");
        press(R.id.btnBack);
        // Back leads to the document list; after an empty user id is entered, TN0001 shows as row
        // 0.
        standIn.scan((EditText) a.findViewById(R.id.txtUSER_ID), "");
        ListView documents = (ListView) a.findViewById(R.id.picktrucknoteMainFragmentListView);
        assertEquals("TN0001", ((TextView) documents.getAdapter().getView(0, null, documents).findViewById(R.id.txtLIST_SRC_DOC_ID)).getText().toString());
        click(documents, 0);
        press(R.id.btnHelpPallet);
        ListView cartons = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The pallet help lists PL02's two cartons, and row 1 is SO0003-002.
        assertEquals(2, cartons.getAdapter().getCount());
        assertEquals("SO0003-002", ((TextView) cartons.getAdapter().getView(1, null, cartons).findViewById(R.id.txtCARTON)).getText().toString());
    }

    @Test
    public void aDocumentTurnedOnItsDetailScreenIsStillLoaded() throws Exception {
        newDocument();
        scan("PL02");
        press(R.id.btnDetail);
        // Turned on the detail screen, Back must return to the same document, so PL01 joins PL02
        // and completing still loads three lines.
        a = (PickTrucknoteActivity) standIn.rotate();
        press(R.id.btnBack);
        scan("PL01");
        press(R.id.btnComplete);
        standIn.confirm();
        assertEquals("[{\"N\":\"3\"}]", query("select count(*) as N from TRUCKNOTELINE where LOAD_FLG = 'Y'"));
    }

    @Test
    public void aDeleteQuestionDismissedWithBackLeavesThePalletsClearable() throws Exception {
        newDocument();
        scan("PL01");
        scan("PL02");
        press(R.id.btnDelete);
        // The cancelled delete removes nothing, and Clear must still work afterwards, emptying
        // every line.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        press(R.id.btnClear);
        standIn.confirm();
        assertEquals("[]", query("select * from HH7_LINE"));
    }
}
