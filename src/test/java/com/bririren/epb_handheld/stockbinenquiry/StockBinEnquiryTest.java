/*
 * Covers the bin enquiry for STK001. openItem looks the item up and picks it from the result list,
 * leaving two lists on screen: binListView with stock per bin, and whListView with the warehouse
 * row that holds the default bin. Buttons inside list rows are reached by building the row with
 * getView and clicking the child, then settling so the server call finishes. Results are read back
 * from WH_SUMMARYS for bin stock and from STKMAS_WH for the default bin and the min and max
 * quantities.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class StockBinEnquiryTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Looks STK001 up and opens its bins (A-01-01 60, B-01-01 40) and default bin (A-01-01). */
    private StockBinEnquiryActivity openItem() {
        StockBinEnquiryActivity a = standIn.start(StockBinEnquiryActivity.class, "HH_TYPE", "HASTOCKBINENQ", "APP_CODE", "HASTOCKBINENQ", "APP_NAME", "Stock Bin Enquiry");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        ListView items = (ListView) a.findViewById(R.id.dataFragmentListView);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        standIn.settle();
        return a;
    }

    /**
     * Takes the list id, the row index and the id of the button inside that row. The row is built
     * fresh by the adapter, so the clicked button is the one getView returns.
     */
    private void click(StockBinEnquiryActivity a, int list, int row, int button) {
        ListView lv = (ListView) a.findViewById(list);
        lv.getAdapter().getView(row, null, lv).findViewById(button).performClick();
        standIn.settle();
    }

    private JSONObject defaultBin() throws Exception {
        return standIn.server.query("select DEF_BIN_ID, MIN_QTY, MAX_QTY from STKMAS_WH where STK_ID = 'STK001'").getJSONObject(0);
    }

    @Test
    public void stockOfABinIsTransferred() throws Exception {
        StockBinEnquiryActivity a = openItem();
        // STK001 has two bins, and neither the no-data nor the loading text may stay visible once
        // they have arrived.
        assertEquals(2, ((ListView) a.findViewById(R.id.binListView)).getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.noDataTextView).getVisibility()); // no "No data" above the bins
        assertEquals(View.GONE, a.findViewById(R.id.loadDataTextView).getVisibility());
        // Row 1 is taken to be B-01-01 with 40, and moving 40 to A-01-02 is expected to leave
        // exactly 40 there.
        click(a, R.id.binListView, 1, R.id.btnTransfer);
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID_TO), "A-01-02");
        // Scanning the quantity submits the transfer, with no button click after it.
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY_TO), "40");
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("40", standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = 'A-01-02' and STK_ID = 'STK001'"));
    }

    @Test
    public void defaultBinIsChangedAndItsStockMoved() throws Exception {
        StockBinEnquiryActivity a = openItem();
        // Modify on the warehouse row opens the default-bin editor. Change-and-move then makes
        // A-01-02 the default and moves the old default's stock there.
        click(a, R.id.whListView, 0, R.id.btnModify);
        ((EditText) a.findViewById(R.id.txtBIN_ID_TO)).setText("A-01-02");
        a.findViewById(R.id.btnChangeMove).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("A-01-02", defaultBin().getString("DEF_BIN_ID"));
        // 60 is the whole stock of A-01-01, the previous default bin.
        assertEquals("60", standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = 'A-01-02' and STK_ID = 'STK001'"));
    }

    @Test
    public void minimumAboveMaximumIsRefusedAndAValidPairSaved() throws Exception {
        StockBinEnquiryActivity a = openItem();
        click(a, R.id.whListView, 0, R.id.btnModify);
        ((EditText) a.findViewById(R.id.txtMIN_QTY)).setText("90");
        ((EditText) a.findViewById(R.id.txtMAX_QTY)).setText("80");
        // 90 over 80 is refused. The same form is then reused with only the minimum changed, so 20
        // and 80 get saved.
        a.findViewById(R.id.btnModify).performClick();
        standIn.settle();
        assertEquals("Min qty is more than max qty", standIn.dialog());

        ((EditText) a.findViewById(R.id.txtMIN_QTY)).setText("20");
        a.findViewById(R.id.btnModify).performClick();
        standIn.settle();
        assertEquals("20", defaultBin().getString("MIN_QTY"));
        assertEquals("80", defaultBin().getString("MAX_QTY"));
    }

    @Test
    public void transferGoesThroughAfterTurningTheDevice() throws Exception {
        StockBinEnquiryActivity a = openItem();
        click(a, R.id.binListView, 1, R.id.btnTransfer);
        // The device turns while the transfer form is open, and the bin and quantity are entered
        // on the recreated activity.
        a = (StockBinEnquiryActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID_TO), "A-01-02");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY_TO), "40");
        assertEquals("40", standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = 'A-01-02' and STK_ID = 'STK001'"));
    }
}
