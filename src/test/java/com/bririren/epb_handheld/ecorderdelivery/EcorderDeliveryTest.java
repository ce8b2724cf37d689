/*
 * Runs the delivery of an e-commerce order. An order that is already picked is scanned, delivery
 * is started by choosing an employee from a filtered list, and then delivery is completed. The
 * result is read from ECORDERMAS row 602: the employee and both dispatch dates. The tests also
 * cover an order that is not posted, and rotation, where a completion asked for too early must
 * still be refused.
 */
package com.bririren.epb_handheld.ecorderdelivery;

import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EcorderDeliveryTest {
    @Rule
    public StandIn standIn = new StandIn();

    private EcorderDeliveryActivity start() {
        return standIn.start(EcorderDeliveryActivity.class,
                "HH_TYPE", "HAECORDERDELIVERYs", "APP_CODE", "HAECORDERDELIVERY", "APP_NAME", "E-Commerce Delivery");
    }

    /**
     * Clicks a button, lets the screen settle, and then answers its question. Both start and
     * complete go through this.
     */
    private void click(EcorderDeliveryActivity a, int id) {
        a.findViewById(id).performClick();
        standIn.settle();
        standIn.confirm();
    }

    @Test
    public void pickedOrderIsDeliveredByTheShopsEmployee() throws Exception {
        EcorderDeliveryActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "EC2401000002");
        assertEquals("Lin Tao", ((EditText) a.findViewById(R.id.txtDADDR_NAME)).getText().toString());

        // Delivery has not been started yet, so completion is refused with a toast.
        click(a, R.id.btnCompleteDelivery); // not out yet
        assertEquals("The delivery has not started", standIn.toast());

        click(a, R.id.btnStartDelivery);
        // The employee list is filtered by E001, and its first row is chosen as the deliverer.
        standIn.scan((EditText) a.findViewById(R.id.txtFilter), "E001");
        ListView emps = (ListView) a.findViewById(R.id.listView);
        emps.performItemClick(emps.getAdapter().getView(0, null, emps), 0, 0);
        standIn.settle();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());

        click(a, R.id.btnCompleteDelivery);
        // Only the presence of the two dates is checked, because their values depend on when the
        // test runs.
        JSONObject order = standIn.server.query(
                "select EMP_ID, DISPATCH_DATE, END_DISPATCH_DATE from ECORDERMAS where REC_KEY = 602").getJSONObject(0);
        assertEquals("E001", order.getString("EMP_ID"));
        assertTrue(order.has("DISPATCH_DATE") && order.has("END_DISPATCH_DATE"));
    }

    @Test
    public void orderNotPickedYetIsNotShown() {
        EcorderDeliveryActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "EC2401000001");
        // EC2401000001 is not posted, so it is refused and the DOC_ID field stays empty.
        assertEquals("这个单据不是过账状态", standIn.toast());
        assertEquals("", ((EditText) a.findViewById(R.id.txtDOC_ID)).getText().toString());
    }

    @Test
    public void theOrderOutlivesTurningTheDevice() {
        EcorderDeliveryActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "EC2401000002");
        // The order survives rotation but has still not started, so completion is refused again.
        EcorderDeliveryActivity b = (EcorderDeliveryActivity) standIn.rotate();
        assertEquals("Lin Tao", ((EditText) b.findViewById(R.id.txtDADDR_NAME)).getText().toString());
        click(b, R.id.btnCompleteDelivery);
        assertEquals("The delivery has not started", standIn.toast());
    }
}
