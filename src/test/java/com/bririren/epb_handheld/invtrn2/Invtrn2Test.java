/*
 * Covers one transfer activity in three modes chosen by the HH_TYPE and APP_CODE extras: return
 * transfer out (HH7INVTRN-R), transfer in (HH7INVTRNIR) and batch transfer in (HH7INVTRNTI). Each
 * test opens a document by number and scans items into txtInput, sometimes typing quantities,
 * ticking lines or turning the device. It then completes and reads the master and its lines back
 * with SQL. The row helper returns the first result row as JSON text, so expected strings carry
 * every value quoted as a string.
 */
package com.bririren.epb_handheld.invtrn2;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Invtrn2Test {
    @Rule
    public StandIn standIn = new StandIn();

    private Invtrn2Activity open(String hhType, String appCode, String docId) {
        // The mode comes in as arguments because the same activity serves every mode.
        Invtrn2Activity a = standIn.start(Invtrn2Activity.class, "HH_TYPE", hhType, "APP_CODE", appCode, "APP_NAME", "Transfer");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), docId);
        return a;
    }

    private void scan(Invtrn2Activity a, String code) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), code);
    }

    private void complete(Invtrn2Activity a) {
        // Click, settle, then confirm the prompt; each test then checks dialogs or tables.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    private String row(String sql, Object... params) throws Exception {
        // Only the first row is used; an empty result makes getJSONObject(0) throw a
        // JSONException, which fails the test.
        JSONArray rows = standIn.server.query(sql, params);
        return rows.getJSONObject(0).toString();
    }

    @Test
    public void returnTransferOutShipsTheScannedLinesAndClosesTheTransfer() throws Exception {
        Invtrn2Activity a = open("HH7INVTRN-R", "HAINVTRN-R", "TRO0001");
        scan(a, "4710000000011");
        scan(a, "STK002");
        // After two scans, completing must close TRO0001 with status F and a total OUT_STK_QTY of
        // 5 across its lines.
        complete(a);

        assertEquals("{\"STATUS_FLG\":\"F\",\"Q\":\"5\"}", row("select M.STATUS_FLG, sum(L.OUT_STK_QTY) as Q from INVTRNRMAS M"
                + " join INVTRNRLINE L on L.MAS_REC_KEY = M.REC_KEY where M.DOC_ID = 'TRO0001' group by M.STATUS_FLG"));
    }

    @Test
    public void returnTransferOutGoesOnAfterTheDeviceIsTurned() throws Exception {
        Invtrn2Activity a = open("HH7INVTRN-R", "HAINVTRN-R", "TRO0001");
        scan(a, "4710000000011");
        // The rotation falls between the two scans, and the result must match the test above, so
        // the first scan survives recreation.
        a = (Invtrn2Activity) standIn.rotate();
        scan(a, "STK002");
        complete(a);

        assertEquals("{\"STATUS_FLG\":\"F\",\"Q\":\"5\"}", row("select M.STATUS_FLG, sum(L.OUT_STK_QTY) as Q from INVTRNRMAS M"
                + " join INVTRNRLINE L on L.MAS_REC_KEY = M.REC_KEY where M.DOC_ID = 'TRO0001' group by M.STATUS_FLG"));
    }

    @Test
    public void transferInTakesTheQuantityTypedAndLeavesTheRestOpen() throws Exception {
        Invtrn2Activity a = open("HH7INVTRNIR", "HAINVTRNIR", "TRO0001");
        scan(a, "STK001");
        EditText qty = (EditText) a.findViewById(R.id.txtSTK_QTY);
        // 4 for STK001 is refused with the over-quantity dialog carrying the limit 3; the later 2
        // is accepted.
        standIn.scan(qty, "4");
        assertEquals(a.getString(R.string.string_message_over_qty) + " [3]", standIn.dialog());
        standIn.scan(qty, "2");
        complete(a);

        // The line gets IN_STK_QTY 2 and the master stays at E, short of a full receipt.
        assertEquals("{\"STATUS_FLG\":\"E\",\"IN_STK_QTY\":\"2\"}", row("select M.STATUS_FLG, L.IN_STK_QTY from INVTRNRMAS M"
                + " join INVTRNRLINE L on L.MAS_REC_KEY = M.REC_KEY where M.DOC_ID = 'TRO0001' and L.STK_ID = 'STK001'"));
    }

    @Test
    public void batchTransferInReceivesTheTransfer() throws Exception {
        Invtrn2Activity a = open("HH7INVTRNTI", "HAINVTRNTI", "TRI0001");
        scan(a, "STK001");
        // A single scan of STK001 must complete TRI0001 to F with IN_STK_QTY 6.
        complete(a);

        assertEquals("{\"STATUS_FLG\":\"F\",\"IN_STK_QTY\":\"6\"}", row("select M.STATUS_FLG, L.IN_STK_QTY from INVTRNIMAS M"
                + " join INVTRNILINE L on L.MAS_REC_KEY = M.REC_KEY where M.DOC_ID = 'TRI0001'"));
    }

    @Test
    public void itemsNotOnTheTransferAndUnknownCodesAreRefused() throws Exception {
        Invtrn2Activity a = open("HH7INVTRNTI", "HAINVTRNTI", "TRI0001");
        // A barcode for an item not on the transfer gives the no-match toast, and an unknown code
        // gives a toast compared verbatim.
        scan(a, "4710000000028");
        assertEquals(a.getString(R.string.string_message_no_match_item), standIn.toast());
        scan(a, "NOSUCH");
        assertEquals("Can not find this item", standIn.toast());
        // Completing with nothing picked is refused with the no-item-picked dialog, and the master
        // stays E.
        complete(a);
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
        assertEquals("E", standIn.value("select STATUS_FLG from INVTRNIMAS where DOC_ID = 'TRI0001'"));
    }

    @Test
    public void unknownDocumentIsReported() {
        // TRO0001 opens in the return-out and transfer-in modes above but is unknown in batch
        // transfer in, whose lines come from INVTRNIMAS.
        Invtrn2Activity a = open("HH7INVTRNTI", "HAINVTRNTI", "TRO0001");
        assertEquals(a.getString(R.string.string_message_no_ducument), standIn.toast());
    }

    @Test
    public void returnTransferOutShipsWhatIsTickedWhileTheDeviceTurnsOnTheLineList() throws Exception {
        Invtrn2Activity a = open("HH7INVTRN-R", "HAINVTRN-R", "TRO0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // Check-all is booked and then confirmed while the device turns.
        a.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        a = (Invtrn2Activity) standIn.confirmWhileTurning(); // while check-all is booked
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        // Row 1 is then unticked, and the device turns again before the untick settles.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (Invtrn2Activity) standIn.rotate(); // while the untick of the second line is booked
        lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertFalse(((CheckBox) lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        // Back on the edit screen, completing ships only what stayed ticked: a total of 3, with
        // the master left at E.
        complete(a);
        assertEquals("{\"STATUS_FLG\":\"E\",\"Q\":\"3\"}", row("select M.STATUS_FLG, sum(L.OUT_STK_QTY) as Q from INVTRNRMAS M"
                + " join INVTRNRLINE L on L.MAS_REC_KEY = M.REC_KEY where M.DOC_ID = 'TRO0001' group by M.STATUS_FLG"));
    }

    @Test
    public void returnTransferOutShipsAQuantityAndATickBookedWhileTheDeviceTurns() throws Exception {
        Invtrn2Activity a = open("HH7INVTRN-R", "HAINVTRN-R", "TRO0001");
        scan(a, "STK001");
        EditText qty = (EditText) a.findViewById(R.id.txtSTK_QTY);
        // The text is set and an Enter key-up is sent instead of using the scan helper, so the
        // rotation follows while the quantity is still being booked.
        qty.setText("2");
        qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (Invtrn2Activity) standIn.rotate(); // while the quantity is booked
        // The typed 2 must still be in the quantity field on the new activity.
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        EditText input = (EditText) a.findViewById(R.id.txtInput);
        input.setText("STK002");
        // STK002 is entered the same way, and the device turns again before its tick settles.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (Invtrn2Activity) standIn.rotate(); // while the tick is booked
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The line list must show row 1 ticked after the rotation.
        assertTrue(((CheckBox) lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(a);
        // Completing ships 4 in total, and the master stays at E.
        assertEquals("{\"STATUS_FLG\":\"E\",\"Q\":\"4\"}", row("select M.STATUS_FLG, sum(L.OUT_STK_QTY) as Q from INVTRNRMAS M"
                + " join INVTRNRLINE L on L.MAS_REC_KEY = M.REC_KEY where M.DOC_ID = 'TRO0001' group by M.STATUS_FLG"));
    }
}
