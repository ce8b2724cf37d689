/*
 * Receives a supplier's delivery without a source document. New shows a list of values, and the
 * supplier row is chosen. Items are then scanned, and only that supplier's items are accepted, at
 * their supplier price. Complete, after its question, adds the quantities to store S01's stock.
 * When an EP_APP_SETTING row turns on shelf life, a warranty date must be entered first. Stock is
 * read back from INVQTY, where STK001 starts at 100 and STK002 at 50.
 */
package com.bririren.epb_handheld.grnosrcsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** GR inspection (HAGRSJ): a supplier's delivery received item by item into the location's store. */
@RunWith(RobolectricTestRunner.class)
public class GrnosrcsjTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** A new receipt for the supplier, picked from the list of values. */
    private GrnosrcsjActivity newReceipt(String suppId) {
        GrnosrcsjActivity a = standIn.start(GrnosrcsjActivity.class, "HH_TYPE", "HH7GRSJ", "APP_CODE", "HAGRSJ", "APP_NAME", "GR Inspection");
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        // Each row view is built fresh from the adapter to read its id, and only the row matching
        // suppId is clicked. If no row matches, the receipt has no supplier.
        ListView list = (ListView) a.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (suppId.equals(((TextView) row.findViewById(R.id.txtId)).getText().toString())) {
                list.performItemClick(row, i, i);
                standIn.settle();
            }
        }
        return a;
    }

    private String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private String stock(String stkId) throws Exception {
        // The item id is bound as a query parameter, so one helper serves both items.
        return standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and STK_ID = ?", stkId);
    }

    private void complete(Activity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A one-button message means complete was refused. It is left open for standIn.dialog() to
        // read; only a question gets answered.
        if (d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
            standIn.confirm();
        }
    }

    @Test
    public void suppliersItemsAreReceivedAtTheirPriceIntoTheStore() throws Exception {
        GrnosrcsjActivity a = newReceipt("SUP21");
        EditText input = (EditText) a.findViewById(R.id.txtInput);
        // The barcode and the code both find STK001, giving 2, priced at the supplier's 8.50.
        standIn.scan(input, "4710000000011");
        standIn.scan(input, "STK001");
        assertEquals("2", text(a, R.id.txtUOM_QTY));
        assertEquals("8.50", text(a, R.id.txtNET_PRICE));

        complete(a);
        // Only the completed receipt for SUP21 has STATUS P, so its DOC_ID is the one the message
        // names.
        String docId = standIn.value("select DOC_ID from HH7_MAS where STATUS = 'P' and STORE_ID1 = 'SUP21'");
        assertEquals(a.getString(R.string.string_message_success_doc_id) + docId, standIn.dialog());
        // 100 + 2 = 102.
        assertEquals("102", stock("STK001"));
    }

    @Test
    public void itemNotOfTheSupplierOrUnknownIsRefused() throws Exception {
        GrnosrcsjActivity a = newReceipt("SUP21");
        // STK003 is a known item but not SUP21's, and NOSUCH is unknown. Neither adds a line, so
        // complete refuses an empty receipt.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK003");
        assertEquals(a.getString(R.string.string_message_no_find_supp_item), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        complete(a);
        assertEquals(a.getString(R.string.string_message_no_item), standIn.dialog());
    }

    @Test
    public void datedItemNeedsItsDateBeforeTheReceiptCompletes() throws Exception {
        // This setting row turns on shelf life for GRN, which makes a date required for STK002.
        standIn.server.update("insert into EP_APP_SETTING (ORG_ID, APP_CODE, SETTING_ID, SETTING_VALUE) values ('01', 'GRN', 'SHELFLIFE', 'Y')");
        GrnosrcsjActivity a = newReceipt("SUP21");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        complete(a);
        assertEquals("请输入保质期", standIn.dialog());
        // The refusal leaves stock at 50.
        assertEquals("50", stock("STK002"));

        a.findViewById(R.id.btnWARRANTY).performClick();
        standIn.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 0 is January. The field then shows the date
        // in year-month-day form.
        picker.getDatePicker().updateDate(2026, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        standIn.settle();
        assertEquals("2026-01-15", text(a, R.id.txtWARRANTY));
        complete(a);
        // 50 + 1 = 51 once the date is set.
        assertEquals("51", stock("STK002"));
    }

    @Test
    public void turningTheDeviceKeepsTheReceiptBeingScanned() throws Exception {
        newReceipt("SUP21");
        // The rotation happens right after the supplier is chosen. The single scan then books 100
        // + 1 = 101, so the open receipt was kept.
        Activity a = standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        complete(a);
        assertEquals("101", stock("STK001"));
    }

    @Test
    public void deletedLineNoLongerCountsInTheTotal() throws Exception {
        GrnosrcsjActivity a = newReceipt("SUP21");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        // Two lines of one each total 2. Deleting one and confirming must bring the shown total
        // down to 1.
        a.findViewById(R.id.btnDelete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("1", ((TextView) a.findViewById(R.id.lblQTYINFO)).getText().toString());
    }
}
