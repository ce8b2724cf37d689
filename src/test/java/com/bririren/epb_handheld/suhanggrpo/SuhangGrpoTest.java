/*
 * Robolectric tests of the goods-receipt-against-PO screen: a PO is opened, an item is scanned,
 * quantity, price and production date are typed, and Complete is checked on the server's POLINE,
 * HH7_MAS and HH7_LINE rows through standIn.value. The field a holds the activity on screen and is
 * replaced after every rotate, so the helpers type and complete act on the current one. Refusals
 * for a price over the PO, a bad or missing date, more than ordered and an unknown item are
 * checked by their toast or dialog text and by the rows left unchanged. One test books line-list
 * ticks while the device turns.
 */
package com.bririren.epb_handheld.suhanggrpo;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GR against PO, Non-SKU: an item's barcode picks its PO line; quantity, price and production date are typed. */
@RunWith(RobolectricTestRunner.class)
public class SuhangGrpoTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by openPo or by a rotate; type and complete read views from it, so one of those must
     * have run first.
     */
    private SuhangGrpoActivity a;

    /**
     * Starts the screen with the HAGRPOSUHANG extras and scans the PO number into txtPO, leaving
     * the new activity in a.
     */
    private void openPo(String po) {
        a = standIn.start(SuhangGrpoActivity.class, "HH_TYPE", "HAGRPOSUHANG", "APP_CODE", "HAGRPOSUHANG", "APP_NAME", "GR against PO (Non-SKU)");
        standIn.scan((EditText) a.findViewById(R.id.txtPO), po);
    }

    /**
     * Scans text into the field with the given id on the current activity.
     */
    private void type(int field, String text) {
        standIn.scan((EditText) a.findViewById(field), text);
    }

    /**
     * Clicks Complete, settles, then inspects the latest alert dialog; a question is answered yes
     * and settled again, while a message is left open for standIn.dialog to read.
     */
    private void complete() {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE) { // the question, not a message
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            standIn.settle();
        }
    }

    @Test
    public void scannedItemIsReceivedWithItsQuantityPriceAndProductionDate() throws Exception {
        openPo("PO0001");
        type(R.id.txtInput, "4710000000028");
        assertEquals("Red notebook", ((EditText) a.findViewById(R.id.txtNAME)).getText().toString());
        type(R.id.txtUOM_QTY, "3");
        assertEquals("0.60", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString()); // packages of 5
        type(R.id.txtNET_PRICE, "20");
        type(R.id.txtPRODUCTION_DATE, "250301");
        complete();

        // The receipt header is found by its source PO record key, and the success dialog must end
        // with that header's document id.
        String docId = standIn.value("select DOC_ID from HH7_MAS where SRC_REC_KEY = 501");
        assertEquals(a.getString(R.string.string_message_success_doc_id) + docId, standIn.dialog());
        assertEquals("3", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5012"));
        assertEquals("0", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5011"));
        // The typed production date is stored in the receipt line's BIN_ID, next to the typed net
        // price.
        assertEquals("250301 20", standIn.value("select BIN_ID || ' ' || NET_PRICE from HH7_LINE where SRC_REC_KEY = 5012"));
    }

    @Test
    public void aReceiptOutlivesTurningTheDeviceOnEachOfItsScreens() throws Exception {
        // The screen is started without a PO, then rotated on the query list, after choosing the
        // PO, on the entry screen and on the detail screen.
        standIn.start(SuhangGrpoActivity.class, "HH_TYPE", "HAGRPOSUHANG", "APP_CODE", "HAGRPOSUHANG", "APP_NAME", "GR against PO (Non-SKU)");
        a = (SuhangGrpoActivity) standIn.rotate();
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        a = (SuhangGrpoActivity) standIn.rotate();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        int row = 0;
        while (!"PO0001".equals(((SuhangGrpoDocumentItem) list.getAdapter().getItem(row)).docId)) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        standIn.settle();
        a = (SuhangGrpoActivity) standIn.rotate();
        type(R.id.txtInput, "4710000000028");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a = (SuhangGrpoActivity) standIn.rotate();
        // Back returns from the detail to the entry fields, which are typed on the rotated
        // activity.
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        type(R.id.txtUOM_QTY, "3");
        type(R.id.txtNET_PRICE, "20");
        type(R.id.txtPRODUCTION_DATE, "250301");
        complete();
        assertEquals("3", standIn.value("select GR_STK_QTY from POLINE where REC_KEY = 5012"));
    }

    @Test
    public void priceAboveThePoAndNoProductionDateAreRefused() throws Exception {
        openPo("PO0001");
        type(R.id.txtInput, "STK002");
        // 26 is refused by a toast, and the line keeps its price of 25, as the last check shows.
        type(R.id.txtNET_PRICE, "26");
        assertEquals("价格不可以超过原价格", standIn.toast());
        // 251399 gives month 13 under the yyMMdd format the dialog names, so it is refused.
        type(R.id.txtPRODUCTION_DATE, "251399");
        assertEquals("请输入正确的日期格式(年年月月日日/yyMMdd)", standIn.dialog());
        // With no valid date, Complete stops at the date prompt and leaves the line at 25 with
        // status A.
        complete();
        assertEquals("请输入保质期", standIn.dialog());
        assertEquals("25 A", standIn.value("select NET_PRICE || ' ' || STATUS from HH7_LINE L, HH7_MAS M where M.REC_KEY = L.MAS_REC_KEY and L.SRC_REC_KEY = 5012"));
    }

    @Test
    public void receivingMoreThanOrderedIsRefused() throws Exception {
        openPo("PO0001");
        type(R.id.txtInput, "STK001");
        // 11 is more than STK001's ordered quantity; Complete shows the item's over-quantity
        // dialog, and both GR_STK_QTY 0 and status A stay.
        type(R.id.txtUOM_QTY, "11");
        type(R.id.txtPRODUCTION_DATE, "250301");
        complete();
        assertEquals("Item STK001: received quantity is over the quantity ordered", standIn.dialog());
        assertEquals("0 A", standIn.value("select GR_STK_QTY || ' ' || (select STATUS from HH7_MAS) from POLINE where REC_KEY = 5011"));
    }

    @Test
    public void unknownItemIsNotFound() {
        openPo("PO0001");
        type(R.id.txtInput, "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
    }

    @Test
    public void ticksBookedOnTheLineListWhileTheDeviceTurnsReachTheRebuiltList() throws Exception {
        openPo("PO0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The checkbox is clicked on a row view fresh from getView, and the rotate comes before
        // any settle.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (SuhangGrpoActivity) standIn.rotate(); // while the tick is booked
        // The tick has reached the server, and the rebuilt list shows it checked.
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where SRC_REC_KEY = 5011"));
        lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertTrue(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnUnCheckAll).performClick();
        // confirmWhileTurning answers the un-check-all question and hands back the rebuilt
        // activity.
        a = (SuhangGrpoActivity) standIn.confirmWhileTurning(); // while the un-check-all is booked
        assertEquals("0", standIn.value("select count(*) from HH7_LINE where PICK_FLG = 'Y'"));
        lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertFalse(((CheckBox) lines.getAdapter().getView(0, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        assertEquals("1/0/2", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString()); // none ticked on the receipt
        assertEquals("0/15", ((TextView) a.findViewById(R.id.lblQTYINFO)).getText().toString());
    }
}
