/*
 * Tests delivery against a sales order: the SO number is scanned, its items are scanned or ticked,
 * and Complete books the delivered quantities on SOLINE. A part delivery leaves SOMAS at E, and a
 * full one moves it to F. The helpers keep the order: scan the document, scan the items, then
 * complete and confirm. The later tests turn the device on the detail screen, and while a
 * check-all, tick, remark or quantity is still being saved. They then check that the result still
 * reaches the SO.
 */
package com.bririren.epb_handheld.doso;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DO against SO: the SO found by its number, its items scanned, the delivery completed. */
@RunWith(RobolectricTestRunner.class)
public class DosoTest {
    @Rule
    public StandIn standIn = new StandIn();

    private DosoActivity open(String so) {
        // Each call starts a fresh activity, so open can be called twice in one test.
        DosoActivity a = standIn.start(DosoActivity.class, "HH_TYPE", "HADOSO", "APP_CODE", "HADOSO", "APP_NAME", "DO and SO");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), so);
        return a;
    }

    private void complete(DosoActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void deliveredQuantityIsBookedOnTheSoLine() throws Exception {
        DosoActivity a = open("SO0001");
        assertEquals("6", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        EditText input = a.findViewById(R.id.txtInput);
        standIn.scan(input, "4710000000011");
        assertTrue(input.hasFocus()); // scan mode (SCANFLG): the next scan follows
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        complete(a);

        // HH7_MAS is read without a filter because this test creates a single document.
        assertEquals(a.getString(R.string.string_message_success_doc_id) + standIn.value("select DOC_ID from HH7_MAS"), standIn.dialog());
        assertEquals("5", standIn.value("select DLY_STK_QTY from SOLINE where REC_KEY = 11011"));
        assertEquals("0", standIn.value("select DLY_STK_QTY from SOLINE where REC_KEY = 11012"));
        assertEquals("E", standIn.value("select STATUS_FLG from SOMAS where REC_KEY = 1101"));
    }

    @Test
    public void checkAllInTheDetailDeliversTheWholeSo() throws Exception {
        DosoActivity a = open("SO0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // Check all asks for confirmation, which is answered before going back to the main screen.
        a.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        standIn.confirm();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(a);

        assertEquals("6", standIn.value("select DLY_STK_QTY from SOLINE where REC_KEY = 11011"));
        assertEquals("4", standIn.value("select DLY_STK_QTY from SOLINE where REC_KEY = 11012"));
        // Every line delivered in full, 6 and 4, closes the SO with F.
        assertEquals("F", standIn.value("select STATUS_FLG from SOMAS where REC_KEY = 1101"));
    }

    @Test
    public void closedOrUnknownSoIsNotFound() {
        // A closed SO and an unknown one give the same toast; the second open starts a new
        // activity, but the message text is read through the first.
        DosoActivity a = open("SO0002");
        assertEquals(a.getString(R.string.string_message_no_ducument), standIn.toast());
        open("SO9999");
        assertEquals(a.getString(R.string.string_message_no_ducument), standIn.toast());
    }

    @Test
    public void itemNotOnTheSoOrUnknownIsRefused() throws Exception {
        DosoActivity a = open("SO0001");
        // STK003 is a known item but is not on SO0001, which gets a different message from an
        // unknown item.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        assertEquals(a.getString(R.string.string_message_no_match_item), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        // Neither refused scan ticks any HH7 line.
        assertEquals("0", standIn.value("select count(*) from HH7_LINE where PICK_FLG = 'Y'"));
    }

    @Test
    public void theSoAndItsDetailOutliveTurningTheDevice() throws Exception {
        DosoActivity a = open("SO0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // Turns the device on the detail screen; the rest of the flow runs on the recreated
        // activity b.
        DosoActivity b = (DosoActivity) standIn.rotate();
        b.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        standIn.confirm();
        b.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(b);
        assertEquals("F", standIn.value("select STATUS_FLG from SOMAS where REC_KEY = 1101"));
    }

    @Test
    public void checkAllWhileTheDeviceTurnsDeliversTheWholeSo() throws Exception {
        DosoActivity a = open("SO0001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a.findViewById(R.id.btnCheckAll).performClick();
        standIn.settle();
        // Presses Yes directly instead of calling confirm, and skips settle, so the check-all
        // reply is still pending at the turn.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a = (DosoActivity) standIn.rotate(); // while the check-all reply is on its way
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        complete(a);
        assertEquals("F", standIn.value("select STATUS_FLG from SOMAS where REC_KEY = 1101"));
    }

    /**
     * Focuses the field, types and sends Enter without settling, so the caller can turn the device
     * before the save is processed.
     */
    private void enter(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void aTickRemarkAndQuantityBookedWhileTheDeviceTurnsAreDelivered() throws Exception {
        DosoActivity a = open("SO0001");
        a.findViewById(R.id.chkPICK_FLG).performClick();
        a = (DosoActivity) standIn.rotate(); // while the tick is booked
        enter((EditText) a.findViewById(R.id.txtREMARK), "short");
        a = (DosoActivity) standIn.rotate(); // while the remark is booked
        enter((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        a = (DosoActivity) standIn.rotate(); // while the quantity is booked
        // The tick, the remark and the quantity all survive the three turns on screen before
        // Complete.
        assertEquals("short", ((EditText) a.findViewById(R.id.txtREMARK)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.chkPICK_FLG)).isChecked());
        complete(a);
        assertEquals("5", standIn.value("select DLY_STK_QTY from SOLINE where REC_KEY = 11011"));
        assertEquals("short", standIn.value("select REMARK from HH7_LINE where STK_ID = (select STK_ID from SOLINE where REC_KEY = 11011)"));
    }
}
