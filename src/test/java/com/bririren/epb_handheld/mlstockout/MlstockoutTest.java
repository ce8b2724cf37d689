/*
 * Drives the ML stock-out screen through Robolectric with the StandIn rule. StandIn starts the
 * activity with the job's extras, feeds scans into fields, and lets the tests read the server's
 * tables. Each test opens a delivery by scanning its number into the document field, scans ML
 * barcodes into the input field, and presses Complete or Undo. It then checks the dialog or toast
 * StandIn caught and the rows of ENQML, MLDMAS and HH7_MAS. The field a is replaced after every
 * rotate, so later view lookups reach the recreated activity.
 */
package com.bririren.epb_handheld.mlstockout;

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

@RunWith(RobolectricTestRunner.class)
public class MlstockoutTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by open or start in each test and reassigned after a rotation; scan and complete find
     * their views through it.
     */
    private MlstockoutActivity a;

    /** Opens the job as AppInvoke does and the delivery by its number. */
    private void open(String docId) {
        // The three extra pairs name the job type, app code and title, the same values the
        // query-list test passes when it starts without a document.
        a = standIn.start(MlstockoutActivity.class, "HH_TYPE", "HAMLSTOCKOUT", "APP_CODE", "HAMLSTOCKOUT", "APP_NAME", "ML stock out");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), docId);
    }

    private void scan(String barcode) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), barcode);
    }

    private void complete() {
        // Complete raises a question. settle lets the click's work finish before confirm answers
        // it; the refusal test does the click and settle itself and never confirms.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void scannedBarcodesGoOutOfStock() throws Exception {
        open("MLD001");
        scan("ML0003");
        scan("ML0004");
        complete();

        // The success text ends with the new document number. Stripping trailing digits turns,
        // say, "...:123" into "...:" so the check does not depend on which number was given.
        assertEquals(a.getString(R.string.string_success) + "," + a.getString(R.string.string_doc_id) + ":",
                standIn.dialog().replaceAll("[0-9]+$", ""));
        // Only rows with no bin above ML0001 are listed, and they must be exactly the two scanned
        // barcodes, each with status C.
        assertEquals("[{\"ML_BARCODE\":\"ML0003\",\"STATUS_FLG\":\"C\"},{\"ML_BARCODE\":\"ML0004\",\"STATUS_FLG\":\"C\"}]",
                standIn.server.query("select ML_BARCODE, STATUS_FLG from ENQML where BIN_ID is null and ML_BARCODE > 'ML0001' order by 1").toString());
        // MLDMAS status F marks the delivery done, against the A that stays when completion is
        // refused below.
        assertEquals("F", standIn.value("select STATUS_FLG from MLDMAS where DOC_ID = 'MLD001'"));
    }

    @Test
    public void scanningGoesOnAfterTheDeviceIsTurned() throws Exception {
        open("MLD001");
        scan("ML0003");
        // rotate returns the recreated activity; ML0003, scanned before turning, must still count,
        // or Complete would report a barcode not scanned.
        a = (MlstockoutActivity) standIn.rotate();
        scan("ML0004");
        complete();
        assertEquals("F", standIn.value("select STATUS_FLG from MLDMAS where DOC_ID = 'MLD001'"));
    }

    @Test
    public void completeWaitsForEveryBarcode() throws Exception {
        open("MLD001");
        scan("ML0003");
        // With ML0004 still unscanned, Complete answers straight away with the not-scanned dialog,
        // so no confirm follows.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_item_not_scan), standIn.dialog());
        assertEquals("A", standIn.value("select STATUS_FLG from MLDMAS where DOC_ID = 'MLD001'"));
    }

    @Test
    public void barcodeNotInStockOrNotOnTheDeliveryIsRefused() {
        open("MLD002");
        // ML0001 exists but is not in stock, while ML0002 is not on MLD002; each gets its own
        // toast.
        scan("ML0001");
        assertEquals(a.getString(R.string.string_item_statu_not_stock), standIn.toast());
        scan("ML0002");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
    }

    @Test
    public void deliveryPickedFromTheQueryListCanBeUndone() throws Exception {
        a = standIn.start(MlstockoutActivity.class, "HH_TYPE", "HAMLSTOCKOUT", "APP_CODE", "HAMLSTOCKOUT", "APP_NAME", "ML stock out");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The query list offers two deliveries, and row 0 is MLD001, as the source label confirms
        // after the click.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("MLD001", ((TextView) a.findViewById(R.id.lblSRC_DOC_ID)).getText().toString());

        // Undo asks first; after confirm a success toast appears.
        a.findViewById(R.id.btnUndo).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.toast());
        // Undo leaves no HH7_MAS row for the HAMLSTOCKOUT job type.
        assertEquals(0, standIn.server.query("select 1 from HH7_MAS where HH_TYPE = 'HAMLSTOCKOUT'").length());
    }
}
