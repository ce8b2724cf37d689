/*
 * These Robolectric tests drive PickPackActivity the way a user would: they open the job, choose a
 * printer, scan pick list PK0001 and open its sales order, then pack cartons, complete the
 * document, put cartons on pallets, run enquiries and reprint labels. Most tests begin with open()
 * or openSo0001(), which set the field a that press, list and field read. Each click or press is
 * followed by standIn.settle(), so the work it starts has finished before an assertion reads the
 * screen. Results are checked both on screen and in the tables read through standIn.value and
 * standIn.server.query, so the screen and the stored data must agree.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PickPackTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Holds the activity currently on screen. After each rotate or confirmWhileTurning call it
     * must be reassigned from the returned instance, because the old instance's views are no
     * longer the ones being shown.
     */
    private PickPackActivity a;

    /** Opens the job as AppInvoke does and picks the second of the printers it offers at the start. */
    private void open() {
        // The extras are passed to start as name and value pairs, in that order.
        a = standIn.start(PickPackActivity.class, "HH_TYPE", "HH7PICKPACK", "APP_CODE", "HAPICKPACK", "APP_NAME", "Pick and pack");
        Dialog printers = ShadowDialog.getLatestDialog();
        // Row 1 is the second entry in the printer dialog; the completion message checked in
        // packAndComplete names PRN2 as the printer used.
        click((ListView) printers.findViewById(R.id.dataFragmentListView), 1);
    }

    /** Opens sales order SO0001 of pick list PK0001 for packing. */
    private void openSo0001() {
        open();
        standIn.scan(field(R.id.txtDOC_ID), "PK0001");
        click(list(), 0);
    }

    private void click(ListView list, int row) {
        // getView with a null convertView builds a fresh row view for the position, which
        // performItemClick needs. The row number is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        standIn.settle();
    }

    private void press(int button) {
        a.findViewById(button).performClick();
        standIn.settle();
    }

    private ListView list() {
        return (ListView) a.findViewById(R.id.dataFragmentListView);
    }

    private EditText field(int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * Returns the packed STK_QTY of the item's HH7_LINE row as text, so "0" means nothing of the
     * item is packed yet.
     */
    private String packed(String stkId) throws Exception {
        return standIn.value("select STK_QTY from HH7_LINE where STK_ID = ?", stkId);
    }

    @Test
    public void scannedQuantitiesArePackedIntoTheNewCarton() throws Exception {
        openSo0001();
        press(R.id.btnCartonNew);
        // The first new carton is numbered from the sales order: SO0001 becomes SO0001-001.
        assertEquals("SO0001-001", field(R.id.txtCARTON_CODE).getText().toString());

        standIn.scan(field(R.id.txtPACK_QTY), "6");
        standIn.scan(field(R.id.txtPACK_QTY), "4"); // the carton's line for the item grows
        // The two scans add up, 6 + 4 = 10, both on screen and in HH7_LINE.
        assertEquals("10", field(R.id.txtSTK_QTY).getText().toString());
        assertEquals("10", packed("STK001"));
        // The carton holds a single line of 10 rather than separate lines of 6 and 4.
        assertEquals("10", standIn.value("select L.STK_QTY from HH7_CARTON_LINE L, HH7_CARTON_MAS M"
                + " where L.MAS_REC_KEY = M.REC_KEY and M.CARTON_CODE = 'SO0001-001'"));
    }

    @Test
    public void packingOverThePickedQuantityIsRefused() throws Exception {
        openSo0001();
        press(R.id.btnCartonNew);
        // 11 is more than the 10 picked, so the message ends with the limit in brackets and
        // nothing is stored.
        standIn.scan(field(R.id.txtPACK_QTY), "11");
        assertEquals(a.getString(R.string.string_message_over_qty) + " [10]", standIn.dialog());
        assertEquals("0", packed("STK001"));
    }

    @Test
    public void packAllFillsNewCartonsOfTheTypedQuantity() throws Exception {
        openSo0001();
        // With 4 per carton, the 10 picked are split as 4, 4 and a remainder of 2. That makes
        // three cartons, SO0001-001 to SO0001-003, and all 10 end up packed.
        field(R.id.txtPACK_QTY).setText("4");
        press(R.id.btnCartonPackAll);
        standIn.confirm();
        assertEquals("3", ((TextView) a.findViewById(R.id.lblCARTON_QTY)).getText().toString());
        assertEquals("[{\"CARTON_CODE\":\"SO0001-001\",\"STK_QTY\":\"4\"},{\"CARTON_CODE\":\"SO0001-002\",\"STK_QTY\":\"4\"},"
                + "{\"CARTON_CODE\":\"SO0001-003\",\"STK_QTY\":\"2\"}]", standIn.server.query("select M.CARTON_CODE, L.STK_QTY"
                + " from HH7_CARTON_MAS M, HH7_CARTON_LINE L where L.MAS_REC_KEY = M.REC_KEY order by M.CARTON_CODE").toString());
        assertEquals("10", packed("STK001"));
    }

    @Test
    public void packAllOfNothingIsRefusedByTheServer() throws Exception {
        openSo0001();
        // A quantity of 0 passes the screen and is refused by the server, whose message arrives as
        // a toast; no carton master row is written.
        field(R.id.txtPACK_QTY).setText("0");
        press(R.id.btnCartonPackAll);
        standIn.confirm();
        assertEquals("The quantity must be greater than zero", standIn.toast());
        assertEquals(0, standIn.server.query("select * from HH7_CARTON_MAS").length());
    }

    @Test
    public void deletingTheLastCartonGivesItsQuantityBack() throws Exception {
        openSo0001();
        field(R.id.txtPACK_QTY).setText("3");
        // Pack One makes a single carton of the typed 3. The carton list is then opened, and the
        // delete button on its first row is clicked and confirmed.
        press(R.id.btnCartonPackOne);
        assertEquals("3", packed("STK001"));
        press(R.id.btnCartonMasHelp);
        list().getAdapter().getView(0, null, list()).findViewById(R.id.btnCartonMasDelete).performClick();
        standIn.confirm();
        assertEquals(0, list().getAdapter().getCount());
        // Once the only carton is deleted, the item's packed quantity returns to 0 and no carton
        // line rows are left.
        assertEquals("0", packed("STK001"));
        assertEquals(0, standIn.server.query("select * from HH7_CARTON_LINE").length());
    }

    @Test
    public void tickedLinesArePackedWholeIntoOneCartonAndALineCanBeTakenOut() throws Exception {
        openSo0001();
        // On the detail screen every line is ticked and packed whole (STK001 at 10, STK002 at 4)
        // into a single carton master row.
        press(R.id.btnCartonPackDetail);
        press(R.id.btnSelectAll);
        press(R.id.btnPack);
        assertEquals("10", packed("STK001"));
        assertEquals("4", packed("STK002"));
        assertEquals(1, standIn.server.query("select * from HH7_CARTON_MAS").length());

        press(R.id.btnCartonLineHelp);
        // Row 1 of the carton's lines holds STK002, since deleting it leaves one line and sets
        // STK002's packed quantity back to 0.
        list().getAdapter().getView(1, null, list()).findViewById(R.id.btnCartonLineDelete).performClick();
        standIn.confirm();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("0", packed("STK002"));
    }

    /** Packs all of SO0001 into one carton and completes the document (its labels printed): the pallet screen follows. */
    private String packAndComplete() throws Exception {
        openSo0001();
        press(R.id.btnCartonPackDetail);
        press(R.id.btnSelectAll);
        press(R.id.btnPack);
        assertEquals("14/14", ((TextView) a.findViewById(R.id.lblQTYINFO)).getText().toString()); // PK0001's lines only, each to pack
        press(R.id.btnComplete);
        // The first confirm answers the completion question and the second dismisses the success
        // message; only then does the pallet screen show.
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success) + "\r\n1 carton label(s) printed on PRN2", standIn.dialog());
        standIn.confirm();
        // The unscanned carton created for SO0001 in CARTONMAS; its REC_KEY is what the pallet
        // screen accepts as a carton code.
        return standIn.value("select REC_KEY from CARTONMAS where SRC_DOC_ID = 'SO0001' and SCAN_FLG = 'N'");
    }

    @Test
    public void completedCartonsArePutOnAPalletAndThePickListIsPacked() throws Exception {
        String carton = packAndComplete();
        // The pallet code is scanned first and then the carton; completing sets the carton's
        // PALLET_CODE and records the packing user and date on PK0001.
        standIn.scan(field(R.id.txtPALLET_CODE), "PL02");
        standIn.scan(field(R.id.txtCARTON_CODE), carton);
        press(R.id.btnComplete);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("PL02", standIn.value("select PALLET_CODE from CARTONMAS where REC_KEY = ?", carton));
        assertEquals("[{\"PACK_USER_ID\":\"ADMIN\"}]", standIn.server.query("select PACK_USER_ID from PICKMAS where PACK_COMPLETE_DATE is not null"
                + " and DOC_ID = 'PK0001'").toString());
    }

    @Test
    public void aPackedDocumentReopensOnItsPalletsAndUndoingThemOpensItAgain() throws Exception {
        packAndComplete();
        // Back leaves the pallet screen for the document list. Opening the packed document again
        // shows its pallet screen, where Undo removes its cartons.
        press(R.id.btnBack);
        click(list(), 0);
        press(R.id.btnUndo); // on the pallet screen again
        standIn.confirm();
        assertEquals(0, standIn.server.query("select * from CARTONMAS where SRC_DOC_ID = 'SO0001'").length());
        // After the undo, opening the document goes to packing again with the earlier carton code
        // still in place.
        click(list(), 0);
        assertEquals("SO0001-001", field(R.id.txtCARTON_CODE).getText().toString()); // packing again, its carton kept
    }

    @Test
    public void packedListShowsItsCartonsAndReprintsTheirLabels() {
        open();
        ((CheckBox) a.findViewById(R.id.chkPACK_FLG)).setChecked(true);
        standIn.scan(field(R.id.txtDOC_ID), "PK0002");
        assertEquals("Corner Shop", ((TextView) list().getAdapter().getView(0, null, list())
                .findViewById(R.id.txtSRC_CUST_NAME)).getText().toString());
        click(list(), 0);
        // PK0002's single carton is listed, and Reprint prints its labels after the confirm.
        assertEquals(1, list().getAdapter().getCount());
        press(R.id.btnReprint);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
    }

    @Test
    public void palletEnquiryListsItsCartonsAndTheirItems() {
        open();
        press(R.id.btnEnquiry);
        // Pallet PL01 holds one carton, SO0002-001, and that carton's first line has a quantity of
        // 5.
        standIn.scan(field(R.id.txtPALLET_CODE), "PL01");
        assertEquals(1, list().getAdapter().getCount());
        click(list(), 0);
        assertEquals("SO0002-001", field(R.id.txtCARTON_CODE).getText().toString());
        assertEquals("5", ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.txtSTK_QTY)).getText().toString());
    }

    @Test
    public void turningTheDeviceKeepsTheDocumentBeingPacked() throws Exception {
        openSo0001();
        // The device is turned once on the packing screen and once on the detail screen; packing
        // afterwards still books both items in full.
        a = (PickPackActivity) standIn.rotate();
        press(R.id.btnCartonPackDetail);
        a = (PickPackActivity) standIn.rotate();
        press(R.id.btnSelectAll);
        press(R.id.btnPack);
        assertEquals("10", packed("STK001"));
        assertEquals("4", packed("STK002"));
    }

    @Test
    public void completeLeftWithBackCanBeAskedAgain() throws Exception {
        openSo0001();
        press(R.id.btnComplete);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back on the question
        standIn.settle();
        // Cancelling the completion question must not block the button, so a second press shows
        // the question again.
        press(R.id.btnComplete);
        assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void thePrinterButtonWithNoPrintersSetUpLeavesTheQueryUsable() throws Exception {
        // With the PRINTERNAME setting removed, the job starts without the printer dialog being
        // answered. Pressing the printer button then only shows the setup message and leaves Query
        // and Back usable.
        standIn.server.update("delete from EP_APP_SETTING where SETTING_ID = 'PRINTERNAME'");
        a = standIn.start(PickPackActivity.class, "HH_TYPE", "HH7PICKPACK", "APP_CODE", "HAPICKPACK", "APP_NAME", "Pick and pack");
        press(R.id.btnPrinter);
        assertEquals("Please setup printer name in appliaction setting", standIn.dialog());
        assertEquals(true, a.findViewById(R.id.btnQuery).isEnabled());
        assertEquals(true, a.findViewById(R.id.btnBack).isEnabled());
    }

    @Test
    public void deletingACartonWhileTheDeviceTurnsGivesItsQuantityBack() throws Exception {
        openSo0001();
        field(R.id.txtPACK_QTY).setText("3");
        press(R.id.btnCartonPackOne);
        press(R.id.btnCartonMasHelp);
        list().getAdapter().getView(0, null, list()).findViewById(R.id.btnCartonMasDelete).performClick();
        standIn.settle();
        // The delete is confirmed while the device turns. Back on the packing screen, the counters
        // must show the quantity returned: 0 cartons and 0 of 14.
        a = (PickPackActivity) standIn.confirmWhileTurning();
        press(R.id.btnBack);
        assertEquals("0", ((TextView) a.findViewById(R.id.lblCARTON_QTY)).getText().toString());
        assertEquals("0/14", ((TextView) a.findViewById(R.id.lblQTYINFO)).getText().toString());
    }

    @Test
    public void theOnePrinterSetUpIsOffered() throws Exception {
        // With one printer name in the setting, that printer is the first row the dialog offers.
        standIn.server.update("update EP_APP_SETTING set SETTING_VALUE = 'PRN1' where SETTING_ID = 'PRINTERNAME'");
        a = standIn.start(PickPackActivity.class, "HH_TYPE", "HH7PICKPACK", "APP_CODE", "HAPICKPACK", "APP_NAME", "Pick and pack");
        press(R.id.btnPrinter);
        ListView printers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dataFragmentListView);
        assertEquals("PRN1", ((TextView) printers.getAdapter().getView(0, null, printers).findViewById(R.id.txtPRINTER)).getText().toString());
    }
}
