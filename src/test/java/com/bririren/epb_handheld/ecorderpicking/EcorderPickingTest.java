/*
 * Picks an e-commerce order and prints its slip. The order number is scanned into DOC_ID, and
 * items are scanned against the ordered quantities, moving on with Next. Complete, after its
 * question, shows a delivery-choice dialog. It then stores the picked quantities, the order
 * status, the delivery type and the refund, and prints the slip to the stored printer. The tests
 * also cover the reprint query for picked orders, an order held by another user, and rotation with
 * the detail view open.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EcorderPickingTest {
    @Rule
    public StandIn standIn = new StandIn();

    private EcorderPickingActivity start() {
        return standIn.start(EcorderPickingActivity.class,
                "HH_TYPE", "HH7ECORDERPICK", "APP_CODE", "HAECORDERPICK", "APP_NAME", "E-Commerce Picking");
    }

    @Test
    public void pickedOrderIsCompletedAndItsSlipPrinted() throws Exception {
        EcorderPickingActivity a = start();
        // The printer address is stored before the order is scanned, so both the completion and
        // the reprint below can print.
        a.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putString("PRINTER_ADDRESS", "00:11:22:33:44:55").commit();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "EC2401000001");

        EditText input = (EditText) a.findViewById(R.id.txtInput);
        // Three scans fill the 3 ordered of STK001. A fourth is refused by a dialog that names the
        // 3.
        for (int i = 0; i < 3; i++) standIn.scan(input, "STK001");
        standIn.scan(input, "STK001"); // a 4th is more than ordered
        assertTrue(standIn.dialog().startsWith(a.getString(R.string.string_message_over_qty) + " [3]"));
        // Next moves on to the following line. One scan of STK002 then picks 1 of the 2 ordered.
        a.findViewById(R.id.btnNext).performClick();
        standIn.settle();
        standIn.scan(input, "STK002"); // 1 of 2: one short

        JQPrinter.log.clear();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        // This button in the delivery-choice dialog is what the stored DELIVERY_TYPE B below
        // follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOtherDelivery).performClick();
        standIn.settle();

        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        JSONArray lines = standIn.server.query("select PICK_QTY from ECORDERLINE where MAS_REC_KEY = 601 order by LINE_NO");
        assertEquals("3", lines.getJSONObject(0).getString("PICK_QTY"));
        assertEquals("1", lines.getJSONObject(1).getString("PICK_QTY"));
        // The whole row is compared as JSON text, so the key order and the string form of every
        // column must match.
        assertEquals("{\"STATUS_FLG\":\"E\",\"DELIVERY_TYPE\":\"B\",\"REFUND_AMOUNT\":\"25\"}", standIn.server.query(
                "select STATUS_FLG, DELIVERY_TYPE, REFUND_AMOUNT from ECORDERMAS where REC_KEY = 601").getJSONObject(0).toString());
        assertTrue(JQPrinter.log.contains("text 130,110 EC2401000001"));
        // The slip carries the order number, and the short STK002 line ends with the missing
        // quantity, 1.
        assertTrue(JQPrinter.log.stream().anyMatch(s -> s.endsWith(" [缺 1 PCS]")));
    }

    @Test
    public void pickedOrderIsFoundAndReprinted() {
        EcorderPickingActivity a = start();
        a.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putString("PRINTER_ADDRESS", "00:11:22:33:44:55").commit();
        ((CheckBox) a.findViewById(R.id.chkReprint)).setChecked(true);
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView orders = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, orders.getAdapter().getCount());
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        standIn.settle();
        assertEquals("Lin Tao", ((EditText) a.findViewById(R.id.txtDADDR_NAME)).getText().toString());

        JQPrinter.log.clear();
        a.findViewById(R.id.btnPrint).performClick();
        standIn.settle();
        // Printing asks first; the slip must carry that order's number.
        standIn.confirm();
        assertTrue(JQPrinter.log.contains("text 130,110 EC2401000002"));
    }

    @Test
    public void orderTakenByAnotherUserIsRefused() throws Exception {
        // The order is claimed on the server before the screen starts, so scanning it is refused
        // with the holder's id.
        standIn.server.update("update ECORDERMAS set PICK_USER_ID = 'USER1' where REC_KEY = 601");
        EcorderPickingActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "EC2401000001");
        assertEquals("The order is being picked by USER1", standIn.toast());
    }

    @Test
    public void theOrderAndItsDetailOutliveTurningTheDevice() {
        EcorderPickingActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "EC2401000001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        EcorderPickingActivity b = (EcorderPickingActivity) standIn.rotate();
        b.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        // The scan made after rotation and Back gives quantity 1, so the order loaded before
        // rotation was kept.
        standIn.scan((EditText) b.findViewById(R.id.txtInput), "STK001");
        assertEquals("1", ((EditText) b.findViewById(R.id.txtUOM_QTY)).getText().toString());
    }
}
