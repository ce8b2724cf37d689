/*
 * Covers the pallet packing job. condition enters department, marking and pallet type; New opens a
 * pallet; scanned barcodes become its lines; and Complete closes it. Pallet reopens an existing
 * pallet from a list, and Enquiry lists a pallet's barcodes. The helpers share a, which each
 * rotation replaces. press always settles after the click, so the next scan or check sees the
 * resulting screen. Checks read PALLETMAS and PALLETLINE joined on MAS_REC_KEY and pick the pallet
 * by REF1.
 */
package com.bririren.epb_handheld.palletpack;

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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PalletpackTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by condition or by a direct start, and replaced after rotate. Every helper reads its
     * views from it.
     */
    private PalletpackActivity a;

    /** Opens the job as AppInvoke does and enters department D01, marking MK1 and the pallet type. */
    private void condition(String palletType) {
        a = standIn.start(PalletpackActivity.class, "HH_TYPE", "HAPALLETPACK", "APP_CODE", "HAPALLETPACK", "APP_NAME", "Pallet pack");
        scan(R.id.txtDept, "D01");
        scan(R.id.txtMarking, "MK1");
        scan(R.id.txtPalletType, palletType);
    }

    private void scan(int field, String text) {
        standIn.scan((EditText) a.findViewById(field), text);
    }

    private void press(int button) {
        a.findViewById(button).performClick();
        standIn.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedBarcodesArePackedOnANewPallet() throws Exception {
        condition("STD");
        press(R.id.btnNew);
        assertEquals("MLD001/MK1", text(R.id.lblSTORE));
        assertEquals("2", text(R.id.lblQTYINFO)); // PL601 is the marking's first pallet

        scan(R.id.txtInput, "ML0002");
        assertEquals("STK001", text(R.id.txtSTK_ID));
        // One barcode on the pallet, so lblINDEX reads 1/1.
        assertEquals("1/1", text(R.id.lblINDEX));
        press(R.id.btnComplete);
        standIn.confirm();

        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // REF1 2 is the number lblQTYINFO showed for the new pallet. After completion its header
        // has status C and its one line holds ML0002 with 12 units.
        assertEquals("{\"STATUS_FLG\":\"C\",\"ML_BARCODE\":\"ML0002\",\"STK_QTY\":\"12\"}", standIn.server.query("select M.STATUS_FLG, L.ML_BARCODE, L.STK_QTY"
                + " from PALLETMAS M, PALLETLINE L where L.MAS_REC_KEY = M.REC_KEY and M.REF1 = '2'").getJSONObject(0).toString());
    }

    @Test
    public void packingGoesOnAfterTheDeviceIsTurned() throws Exception {
        condition("STD");
        press(R.id.btnNew);
        scan(R.id.txtInput, "ML0002");
        // The second barcode is scanned on the rebuilt activity and still joins the same pallet: 2
        // lines on screen and 2 rows in PALLETLINE.
        a = (PalletpackActivity) standIn.rotate();
        scan(R.id.txtInput, "ML0003");
        assertEquals("2/2", text(R.id.lblINDEX));
        assertEquals("2", standIn.value("select count(*) from PALLETLINE L, PALLETMAS M where L.MAS_REC_KEY = M.REC_KEY and M.REF1 = '2'"));
    }

    @Test
    public void deleteCanBeAskedAgainAfterItsQuestionIsDismissed() {
        condition("STD");
        press(R.id.btnNew);
        scan(R.id.txtInput, "ML0002");
        press(R.id.btnDelete);
        // The delete question is cancelled without an answer. The second press of Delete has to
        // show it again.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        press(R.id.btnDelete);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void openPalletTakesMoreBarcodesButNotOneOnAnotherPallet() throws Exception {
        condition("STD");
        press(R.id.btnPallet);
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        // Opens the first pallet in the list, which already holds one barcode, so lblINDEX reads
        // 1/1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("1/1", text(R.id.lblINDEX));

        scan(R.id.txtInput, "ML0003");
        assertEquals("2/2", text(R.id.lblINDEX));
        scan(R.id.txtInput, "ML0004"); // already on this pallet: shown again
        // The index jumps back to the existing line, and the line count stays at 2.
        assertEquals("1/2", text(R.id.lblINDEX));

        // Back asks a question, which is confirmed. A second Back and then New start another
        // pallet on the same condition.
        press(R.id.btnBack);
        standIn.confirm();
        press(R.id.btnBack);
        press(R.id.btnNew);
        scan(R.id.txtInput, "ML0003");
        // ML0003 was just added to PL601, so the new pallet refuses it with a toast naming that
        // pallet.
        assertEquals("Barcode ML0003 is already on pallet PL601", standIn.toast());
        scan(R.id.txtInput, "ML9999");
        assertEquals("Barcode ML9999 not found", standIn.toast());
    }

    @Test
    public void quantityIsAtMostWhatTheBarcodeHolds() throws Exception {
        condition("STD");
        press(R.id.btnNew);
        scan(R.id.txtInput, "ML0003");
        // 11 is more than the 10 that ML0003 holds, so it is refused with both numbers in the
        // toast. The following 4 is accepted and written to PALLETLINE.
        scan(R.id.txtUOM_QTY, "11");
        assertEquals("Quantity 11 is more than the barcode holds (10)", standIn.toast());
        scan(R.id.txtUOM_QTY, "4");
        assertEquals("4", standIn.value("select UOM_QTY from PALLETLINE where ML_BARCODE = 'ML0003'"));
    }

    @Test
    public void containerPalletNeedsAContainer() {
        // Pallet type CTN needs a container id: New is refused until txtContainerId is scanned.
        condition("CTN");
        press(R.id.btnNew);
        assertEquals("Please input container", standIn.toast());
        scan(R.id.txtContainerId, "CT01");
        press(R.id.btnNew);
        assertEquals("MLD001/MK1", text(R.id.lblSTORE));
    }

    @Test
    public void enquiryListsAPalletsBarcodes() {
        // Enquiry needs no condition, so the activity is started directly instead of through
        // condition.
        a = standIn.start(PalletpackActivity.class, "HH_TYPE", "HAPALLETPACK", "APP_CODE", "HAPALLETPACK", "APP_NAME", "Pallet pack");
        press(R.id.btnEnquiry);
        scan(R.id.txtFilter, "PL601");
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The list items are PALLETLINE objects. PL601 holds one barcode, ML0004.
        assertEquals("ML0004", ((PALLETLINE) list.getAdapter().getItem(0)).sML_BARCODE);
    }

    @Test
    public void enquiryResultStaysAfterTheDeviceIsTurned() {
        a = standIn.start(PalletpackActivity.class, "HH_TYPE", "HAPALLETPACK", "APP_CODE", "HAPALLETPACK", "APP_NAME", "Pallet pack");
        press(R.id.btnEnquiry);
        scan(R.id.txtFilter, "PL601");
        // The turn comes after the filter is scanned, and the list on the rebuilt activity still
        // holds that result.
        a = (PalletpackActivity) standIn.rotate();
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ML0004", ((PALLETLINE) list.getAdapter().getItem(0)).sML_BARCODE);
    }
}
