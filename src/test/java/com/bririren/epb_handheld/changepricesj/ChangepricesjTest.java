/*
 * Drives the change-price label screen. An item is scanned, an optional discount is picked from a
 * dialog, and a label is printed to the printer stored in the SETTING preferences. Each printed
 * label is also recorded in SJ_CHANGE_PRICE. The assertions read the static JQPrinter.log for what
 * reached the printer and query the server for what was stored. The tests also cover an unknown
 * item, no printer and nothing scanned, and check that one item's discount is not carried to the
 * next.
 */
package com.bririren.epb_handheld.changepricesj;

import android.content.Context;
import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangepricesjTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * JQPrinter.log is static and shared by every test in the run. Without this, a line printed by
     * one test could satisfy another test's assertion.
     */
    @Before
    public void clearPrinter() {
        JQPrinter.log.clear();
    }

    /**
     * Printing goes to the address stored under this key. A test that skips this call expects the
     * print to fail.
     */
    private void setPrinter() {
        standIn.app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putString("PRINTER_ADDRESS", "00:11:22:33:44:55").commit();
    }

    private String text(ChangepricesjActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scaleLabelMarkedDownIsPrintedAndRecorded() throws Exception {
        setPrinter();
        ChangepricesjActivity a = standIn.start(ChangepricesjActivity.class); // AppInvoke gives no extras
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "200000101500015801"); // 1.5 kg at 15.80
        assertEquals("Apples", text(a, R.id.txtNAME));
        // The net amount is weight times unit price: 1.5 × 15.80 = 23.70.
        assertEquals("23.70", text(a, R.id.txtRETAIL_NET_AMT));

        a.findViewById(R.id.btnDiscount).performClick();
        standIn.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEight).performClick();
        standIn.settle();
        // Key eight takes both figures to 80%: 23.70 × 0.8 = 18.96, and the unit price 15.80 × 0.8
        // = 12.64. The new price replaces 01580 with 01264 inside the barcode.
        assertEquals("18.96", text(a, R.id.txtRETAIL_NET_AMT));
        assertEquals("200000101500012641", text(a, R.id.txtBARCODE));

        ((EditText) a.findViewById(R.id.txtPRINT_COUNT)).setText("2");
        a.findViewById(R.id.btnPrint).performClick();
        standIn.settle();
        // A print count of 2 must put the barcode line in the log exactly twice, not once per
        // press.
        assertEquals(2, Collections.frequency(JQPrinter.log, "code128 CENTER 110 200000101500012641"));
        // One row is stored for the label. CURR_PRICE holds the discounted unit price. ORI_PRICE
        // reads back as 15.8, without a trailing zero.
        JSONObject label = standIn.server.query("select * from SJ_CHANGE_PRICE").getJSONObject(0);
        assertEquals("12.64", label.getString("CURR_PRICE"));
        assertEquals("15.8", label.getString("ORI_PRICE"));
    }

    @Test
    public void unknownCodeNoPrinterOrNothingScannedPrintsNoLabel() throws Exception {
        ChangepricesjActivity a = standIn.start(ChangepricesjActivity.class);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());

        // This is the same screen, and no printer address was ever stored in this test, so
        // printing a found item fails.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnPrint).performClick();
        standIn.settle();
        assertEquals("打印失败", standIn.toast()); // no printer set

        setPrinter();
        // A fresh screen with nothing scanned refuses to print even once a printer is set. No
        // label printed anywhere in this test, so no row is recorded.
        ChangepricesjActivity b = standIn.start(ChangepricesjActivity.class);
        b.findViewById(R.id.btnPrint).performClick();
        standIn.settle();
        assertEquals("nothing scanned", standIn.toast());
        assertEquals(0, standIn.server.query("select * from SJ_CHANGE_PRICE").length());
    }

    @Test
    public void theDiscountOfOneItemIsNotPrintedOnTheNext() {
        setPrinter();
        ChangepricesjActivity a = standIn.start(ChangepricesjActivity.class);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "200000101500015801");
        a.findViewById(R.id.btnDiscount).performClick();
        standIn.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEight).performClick();
        standIn.settle();
        // Scanning the next item must clear the discount chosen for the first one, so the STK001
        // label prints its undiscounted text.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnPrint).performClick();
        standIn.settle();
        assertTrue(JQPrinter.log.contains("text 80,0 10")); // 无折扣, as the screen shows
    }
}
