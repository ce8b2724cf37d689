/*
 * Exercises the three screens of the ML stock-in job, each reached from a button on its first
 * screen. Stock in places a scanned barcode into the bin scanned before it. Stock move shows a
 * barcode's bin and moves it to a target bin. Change bin moves the barcodes of one bin to another.
 * Tests open a screen with open, type through scan and read the ENQML row back with bin, so each
 * check sees the booked BIN_ID and STATUS_FLG. Tests that rotate reassign a, because every helper
 * reads its fields from a.
 */
package com.bririren.epb_handheld.mlstockin;

import android.widget.EditText;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MlstockinTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by open and replaced after each rotate. scan and the field checks read from it, so open
     * has to run first.
     */
    private MlstockinActivity a;

    /** Opens the job as AppInvoke does and presses the given screen's button. */
    private void open(int button) {
        a = standIn.start(MlstockinActivity.class, "HH_TYPE", "HAMLSTOCKIN", "APP_CODE", "HAMLSTOCKIN", "APP_NAME", "ML stock in");
        a.findViewById(button).performClick();
        // Settling after the click lets the chosen screen come up before the first scan reaches
        // its fields.
        standIn.settle();
    }

    private void scan(int field, String text) {
        standIn.scan((EditText) a.findViewById(field), text);
    }

    private String bin(String barcode) throws Exception {
        // Returns the first matching row as a JSON string. The check after a refused ML0004 shows
        // that its null BIN_ID does not appear in that string.
        return standIn.server.query("select BIN_ID, STATUS_FLG from ENQML where ML_BARCODE = ?", barcode).getJSONObject(0).toString();
    }

    @Test
    public void scannedBarcodeGoesIntoTheBin() throws Exception {
        open(R.id.btnStockIn);
        scan(R.id.txtBIN_ID, "B-01-01");
        scan(R.id.txtBARCODE, "ML0001");
        // txtCount reads 1 once the first barcode is booked into the bin.
        assertEquals("1", ((TextView) a.findViewById(R.id.txtCount)).getText().toString());
        assertEquals("{\"BIN_ID\":\"B-01-01\",\"STATUS_FLG\":\"B\"}", bin("ML0001"));
    }

    @Test
    public void stockInRefusesNoBinUnknownBarcodeAndBarcodeInStock() throws Exception {
        open(R.id.btnStockIn);
        // A barcode scanned before any bin is asked for the bin first, through a dialog.
        scan(R.id.txtBARCODE, "ML0001");
        assertEquals(a.getString(R.string.string_input_bin_id), standIn.dialog());

        // An unknown bin is only reported with a toast, not a dialog.
        scan(R.id.txtBIN_ID, "NOBIN");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());

        scan(R.id.txtBIN_ID, "B-01-01");
        scan(R.id.txtBARCODE, "ML9999");
        assertEquals("Barcode ML9999 not found", standIn.dialog());
        // ML0002 is already held in A-01-01. It is refused with a message naming that bin, and the
        // next check shows it has not moved.
        scan(R.id.txtBARCODE, "ML0002");
        assertEquals("Barcode ML0002 is already in bin A-01-01", standIn.dialog());
        assertEquals("{\"BIN_ID\":\"A-01-01\",\"STATUS_FLG\":\"B\"}", bin("ML0002"));
    }

    @Test
    public void afterAStockInWithoutHoldBinTheNextBarcodeAsksForABin() throws Exception {
        // Resets ML0004 to status A with no warehouse or bin, so that it is a barcode open to
        // stock in.
        standIn.server.update("update ENQML set STATUS_FLG = 'A', WH_ID = null, BIN_ID = null where ML_BARCODE = 'ML0004'");
        open(R.id.btnStockIn);
        scan(R.id.txtBIN_ID, "B-01-01");
        scan(R.id.txtBARCODE, "ML0001");
        // After ML0001 is booked the bin is not kept, so the second barcode asks for a bin again
        // and ML0004 stays at status A.
        scan(R.id.txtBARCODE, "ML0004");
        assertEquals(a.getString(R.string.string_input_bin_id), standIn.dialog());
        assertEquals("{\"STATUS_FLG\":\"A\"}", bin("ML0004"));
    }

    @Test
    public void stockMoveShowsTheBarcodesBinAndMovesItToAnother() throws Exception {
        open(R.id.btnStockMove);
        // In a stock move the barcode is scanned first, and its current bin fills the from field.
        scan(R.id.txtBARCODE, "ML0002");
        assertEquals("A-01-01", ((EditText) a.findViewById(R.id.txtBIN_ID_FROM)).getText().toString());

        // Scanning the target bin books the move with no confirm step; txtCount reads 1 and ENQML
        // holds the new bin.
        scan(R.id.txtBIN_ID_TO, "B-01-01");
        assertEquals("1", ((TextView) a.findViewById(R.id.txtCount)).getText().toString());
        assertEquals("{\"BIN_ID\":\"B-01-01\",\"STATUS_FLG\":\"B\"}", bin("ML0002"));
    }

    @Test
    public void stockMoveRefusesABarcodeNotInStock() throws Exception {
        open(R.id.btnStockMove);
        scan(R.id.txtBARCODE, "ML0001");
        // ML0001 was never stocked in, so it cannot be moved and is refused with a toast.
        assertEquals(a.getString(R.string.string_item_not_scanned), standIn.toast());
    }

    @Test
    public void changeBinMovesAllTheBinHolds() throws Exception {
        open(R.id.btnChangeBin);
        scan(R.id.txtBIN_ID_FROM, "A-01-01");
        // Scanning the target bin moves both barcodes held in A-01-01, ML0002 and ML0003, in one
        // step.
        scan(R.id.txtBIN_ID_TO, "B-01-01");

        assertEquals("[{\"ML_BARCODE\":\"ML0002\"},{\"ML_BARCODE\":\"ML0003\"}]",
                standIn.server.query("select ML_BARCODE from ENQML where BIN_ID = 'B-01-01' order by 1").toString());
        // The from field is emptied after the move, ready for the next source bin.
        assertEquals("", ((EditText) a.findViewById(R.id.txtBIN_ID_FROM)).getText().toString());
    }

    @Test
    public void afterAChangeBinTheNextScanGoesToTheSourceBin() {
        open(R.id.btnChangeBin);
        scan(R.id.txtBIN_ID_FROM, "A-01-01");
        scan(R.id.txtBIN_ID_TO, "B-01-01");
        // Confirming the finished message puts the focus back on the from field for the next
        // change.
        standIn.confirm();
        assertTrue(a.findViewById(R.id.txtBIN_ID_FROM).isFocused());
    }

    @Test
    public void changeBinRefusesAnEmptyBin() throws Exception {
        open(R.id.btnChangeBin);
        // B-01-01 holds no stock, so changing it is refused with a message naming the bin.
        scan(R.id.txtBIN_ID_FROM, "B-01-01");
        scan(R.id.txtBIN_ID_TO, "A-01-02");
        assertEquals("Bin B-01-01 holds no stock", standIn.dialog());
    }

    @Test
    public void stockInGoesOnAfterTurningTheDevice() throws Exception {
        open(R.id.btnStockIn);
        // The screen is turned right after it opens, and both scans below go to the rebuilt
        // activity.
        a = (MlstockinActivity) standIn.rotate();
        scan(R.id.txtBIN_ID, "B-01-01");
        scan(R.id.txtBARCODE, "ML0001");
        assertEquals("{\"BIN_ID\":\"B-01-01\",\"STATUS_FLG\":\"B\"}", bin("ML0001"));
    }

    @Test
    public void aStockInBookedWhileTheDeviceTurnsStaysInTheList() throws Exception {
        open(R.id.btnStockIn);
        scan(R.id.txtBIN_ID, "B-01-01");
        ((EditText) a.findViewById(R.id.txtBARCODE)).setText("ML0001");
        // The text is set and Confirm is clicked with no settle before rotate, so the stock in is
        // still being booked when the activity turns.
        a.findViewById(R.id.btnConfirm).performClick();
        a = (MlstockinActivity) standIn.rotate();
        assertEquals("{\"BIN_ID\":\"B-01-01\",\"STATUS_FLG\":\"B\"}", bin("ML0001"));
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // The detail list of the rebuilt activity still shows the one barcode booked across the
        // turn.
        assertEquals("1", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
    }

    @Test
    public void changeBinGoesOnAfterTheDeviceTurnsWhileTheBinIsChecked() throws Exception {
        open(R.id.btnChangeBin);
        scan(R.id.txtBIN_ID_FROM, "A-01-01");
        ((EditText) a.findViewById(R.id.txtBIN_ID_TO)).setText("B-01-01");
        // The same pattern as the stock-in test: the activity turns while the entered bins are
        // still being checked.
        a.findViewById(R.id.btnConfirm).performClick();
        a = (MlstockinActivity) standIn.rotate();
        // Both bins are scanned again after turning, and the move still takes both barcodes to
        // B-01-01.
        scan(R.id.txtBIN_ID_FROM, "A-01-01");
        scan(R.id.txtBIN_ID_TO, "B-01-01");
        assertEquals("[{\"ML_BARCODE\":\"ML0002\"},{\"ML_BARCODE\":\"ML0003\"}]",
                standIn.server.query("select ML_BARCODE from ENQML where BIN_ID = 'B-01-01' order by 1").toString());
    }
}
