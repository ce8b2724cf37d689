/*
 * Tests the mobile sales screen against the StandIn server. Tests either start a new sale and scan
 * items, or open the first saved sale, REC_KEY 1, from the query list. From there they complete it
 * as a pick or a sales order, delete lines, apply prices or units, or hand it to another user.
 * Each click is settled through the click helper before anything is read. Results are read as the
 * last row of a server query through row, so the queries sort where more than one row could come
 * back.
 */
package com.bririren.epb_handheld.sales;

import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Logs in as the sales screen. The queries below assume the sale belongs to user ADMIN.
     */
    private SalesActivity start() {
        return standIn.start(SalesActivity.class, "HH_TYPE", "HHSALE", "APP_CODE", "HAMSALES", "APP_NAME", "Mobile Sales");
    }

    /**
     * Performs the click and then settles, so no step reads the screen before the click's work has
     * run.
     */
    private void click(SalesActivity a, int id) {
        a.findViewById(id).performClick();
        standIn.settle();
    }

    /**
     * Returns the last row of the query. An empty result makes getJSONObject(-1) throw a
     * JSONException, which fails the test.
     */
    private JSONObject row(String sql, Object... params) throws Exception {
        JSONArray rows = standIn.server.query(sql, params);
        return rows.getJSONObject(rows.length() - 1);
    }

    @Test
    public void newSaleScansAnItemAndSetsItsQuantity() throws Exception {
        SalesActivity a = start();
        click(a, R.id.btnNew);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "3");

        // Joins each line to its sale and takes the newest ADMIN sale's line by sorting on the
        // master REC_KEY.
        JSONObject line = row("select D.STK_ID, D.STK_QTY, D.LINE_TOTAL_NET, M.SALE_TOTAL from HH_SALE_DTL D, HH_SALE_MAS M"
                + " where D.MAS_REC_KEY = M.REC_KEY and M.USER_ID = 'ADMIN' order by M.REC_KEY");
        assertEquals("STK001", line.getString("STK_ID"));
        assertEquals("3", line.getString("STK_QTY"));
        // 3 units at 12 each give a sale total of 36. The price of 12 matches the 144 charged for
        // a box of 12 further down.
        assertEquals("36", line.getString("SALE_TOTAL"));
        // 100 on hand in the HQ store S01, less the 3 this sale holds
        assertEquals("97", ((EditText) a.findViewById(R.id.txtATP)).getText().toString());
        click(a, R.id.btnATP); // the item's stock in every store
        // The ATP button starts another activity, and the scanned item's code travels in its
        // PLU_ID_INPUT extra.
        assertEquals("STK001", shadowOf(a).getNextStartedActivity().getStringExtra("PLU_ID_INPUT"));
    }

    @Test
    public void unknownItemAddsNoLine() throws Exception {
        SalesActivity a = start();
        click(a, R.id.btnNew);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        // The seed already holds one detail row, so the count stays at 1 when the unknown item
        // adds nothing.
        assertEquals(1, standIn.server.query("select * from HH_SALE_DTL").length());
    }

    /**
     * Runs the query and opens row 0, the saved sale REC_KEY 1 that later tests read back.
     */
    private void openSavedSale(SalesActivity a) {
        click(a, R.id.btnQuery);
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
    }

    @Test
    public void savedSaleIsPicked() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        assertEquals("Red notebook", ((EditText) a.findViewById(R.id.txtNAME)).getText().toString());
        // Complete offers the ways to finish, and Pick with its confirmation sets the master
        // status to D.
        click(a, R.id.btnComplete);
        click(a, R.id.btnPick);
        standIn.confirm();
        assertEquals("D", row("select STATUS from HH_SALE_MAS where REC_KEY = 1").getString("STATUS"));
    }

    @Test
    public void saleNoLongerActiveOnTheServerIsNotPicked() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        // The status is changed on the server behind the open screen. Pick checks the server
        // again, refuses with a dialog, and leaves the status at E.
        standIn.server.update("update HH_SALE_MAS set STATUS = 'E' where REC_KEY = 1");
        click(a, R.id.btnComplete);
        click(a, R.id.btnPick);
        standIn.confirm();
        assertEquals("This document is not active", standIn.dialog());
        assertEquals("E", row("select STATUS from HH_SALE_MAS where REC_KEY = 1").getString("STATUS"));
    }

    @Test
    public void pickedCustomerGetsASalesOrder() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        click(a, R.id.btnComplete);
        click(a, R.id.btnSO);
        click(a, R.id.btnCUST);
        ListView customers = (ListView) a.findViewById(R.id.listView);
        // Picking row 0 chooses customer C001, which brings its term C30 and its delivery address
        // onto the sale.
        customers.performItemClick(customers.getAdapter().getView(0, null, customers), 0, 0);
        standIn.settle();
        click(a, R.id.btnOK);
        standIn.confirm();

        JSONObject mas = row("select STATUS, CUST_ID, TERM_ID, DADDRESS1, TAR_DOC_ID from HH_SALE_MAS where REC_KEY = 1");
        assertEquals("P", mas.getString("STATUS"));
        assertEquals("C001", mas.getString("CUST_ID"));
        assertEquals("C30", mas.getString("TERM_ID"));
        assertEquals("1 Main Road", mas.getString("DADDRESS1"));
        // The success dialog reads success, comma, document id, colon, and then the sales order
        // number stored in TAR_DOC_ID.
        assertEquals(a.getString(R.string.string_success) + "," + a.getString(R.string.string_doc_id) + ":" + mas.getString("TAR_DOC_ID"),
                standIn.dialog());
    }

    @Test
    public void salesOrderIsMadeWhenTheDeviceTurnsOnTheConditionAndCustomerScreens() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        click(a, R.id.btnComplete);
        click(a, R.id.btnSO);
        // Rotates on the order condition screen and again on the customer list. The chosen
        // customer must still reach the master.
        a = (SalesActivity) standIn.rotate();
        click(a, R.id.btnCUST);
        a = (SalesActivity) standIn.rotate();
        ListView customers = (ListView) a.findViewById(R.id.listView);
        customers.performItemClick(customers.getAdapter().getView(0, null, customers), 0, 0);
        standIn.settle();
        click(a, R.id.btnOK);
        standIn.confirm();
        JSONObject mas = row("select STATUS, CUST_ID from HH_SALE_MAS where REC_KEY = 1");
        assertEquals("P", mas.getString("STATUS"));
        assertEquals("C001", mas.getString("CUST_ID"));
    }

    @Test
    public void salesOrderTakesTheDeliveryDateShownAndTheAddressTyped() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        click(a, R.id.btnComplete);
        click(a, R.id.btnSO);
        click(a, R.id.btnCUST);
        ListView customers = (ListView) a.findViewById(R.id.listView);
        customers.performItemClick(customers.getAdapter().getView(0, null, customers), 0, 0);
        standIn.settle();
        // Keeps the delivery date the screen shows so it can be compared with the stored one after
        // the address dialog and a rotation.
        String shown = ((EditText) a.findViewById(R.id.txtDLY_DATE)).getText().toString();
        click(a, R.id.btnDLY_ADDR);
        a = (SalesActivity) standIn.rotate();
        ((EditText) a.findViewById(R.id.txtADDRESS1)).setText("9 Harbour Street");
        // Two OK clicks follow, as the existing comments mark, and the typed address has to
        // survive the rotation to reach DADDRESS1.
        click(a, R.id.btnOK); // the address
        click(a, R.id.btnOK); // the sales order
        standIn.confirm();
        JSONObject mas = row("select STATUS, DLY_DATE, DADDRESS1 from HH_SALE_MAS where REC_KEY = 1");
        assertEquals("P", mas.getString("STATUS"));
        assertEquals(shown, mas.optString("DLY_DATE"));
        assertEquals("9 Harbour Street", mas.optString("DADDRESS1"));
    }

    @Test
    public void lineIsStillDeletedAfterBackOnTheFirstDeleteQuestion() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        int lines = standIn.server.query("select * from HH_SALE_DTL where MAS_REC_KEY = 1").length();
        click(a, R.id.btnDelete);
        // Back on the first delete question must not use it up: a second Delete asks again, and
        // confirming removes exactly one line.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        standIn.settle();
        click(a, R.id.btnDelete);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // asked again
        standIn.confirm();
        assertEquals(lines - 1, standIn.server.query("select * from HH_SALE_DTL where MAS_REC_KEY = 1").length());
    }

    @Test
    public void minimumPriceIsAppliedToEveryLine() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        click(a, R.id.btnFunction);
        // After confirmation the minimum price replaces the net price on every line, the shown
        // line reads 22.00, and the master total is recomputed to 44.
        click(a, R.id.btnPOS_MIN_PRICE);
        standIn.confirm();
        assertEquals("22.00", ((EditText) a.findViewById(R.id.txtNET_PRICE)).getText().toString());
        assertEquals("44", row("select SALE_TOTAL from HH_SALE_MAS where REC_KEY = 1").getString("SALE_TOTAL"));
    }

    @Test
    public void sellingByTheBoxCountsTwelvePieces() throws Exception {
        SalesActivity a = start();
        click(a, R.id.btnNew);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        click(a, R.id.btnUOM);
        ListView uoms = (ListView) a.findViewById(R.id.dataFragmentListView);
        // Row 1 of the unit list is BOX. Choosing it makes the quantity 12 pieces and the net
        // price 144, which is 12 at 12.
        uoms.performItemClick(uoms.getAdapter().getView(1, null, uoms), 1, 0);
        standIn.settle();
        JSONObject line = row("select UOM, STK_QTY, NET_PRICE from HH_SALE_DTL order by REC_KEY");
        assertEquals("BOX", line.getString("UOM"));
        assertEquals("12", line.getString("STK_QTY"));
        assertEquals("144", line.getString("NET_PRICE"));
    }

    @Test
    public void saleIsHandedToAnotherUser() throws Exception {
        SalesActivity a = start();
        openSavedSale(a);
        click(a, R.id.btnFunction);
        click(a, R.id.btnTRANSFER);
        // The first confirmation opens the user list, and the second one, after a user is picked,
        // completes the handover.
        standIn.confirm();
        ListView users = (ListView) a.findViewById(R.id.listView);
        users.performItemClick(users.getAdapter().getView(1, null, users), 1, 0); // ADMIN, USER1
        standIn.settle();
        standIn.confirm();
        JSONObject mas = row("select USER_ID, FROM_USER_ID from HH_SALE_MAS where REC_KEY = 1");
        assertEquals("USER1", mas.getString("USER_ID"));
        // USER_ID moves to the user picked and FROM_USER_ID keeps the user the sale came from.
        assertEquals("ADMIN", mas.getString("FROM_USER_ID"));
    }

    @Test
    public void itemFoundByNameIsAddedToTheSale() throws Exception {
        SalesActivity a = start();
        click(a, R.id.btnNew);
        click(a, R.id.btnPLU);
        // With PLU search on, the text scanned is searched for as a name, and the first hit,
        // Packing tape, adds an STK003 line.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "tape");
        ListView plus = (ListView) a.findViewById(R.id.dataFragmentListView);
        plus.performItemClick(plus.getAdapter().getView(0, null, plus), 0, 0);
        standIn.settle();
        assertEquals("Packing tape", ((EditText) a.findViewById(R.id.txtNAME)).getText().toString());
        assertEquals("STK003", row("select STK_ID from HH_SALE_DTL order by REC_KEY").getString("STK_ID"));
    }
}
