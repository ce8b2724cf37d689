/*
 * Runs the bin replenishment screen: the query lists items whose bin stock has fallen below their
 * minimum, picking one lists its rows, and scanning a source bin and quantity moves stock into the
 * item's default bin. Both tests first raise STK001's MIN_QTY to 70 through standIn.server, so its
 * 60 in A-01-01 qualifies.
 */
package com.bririren.epb_handheld.binrep;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BinRepTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void itemBelowItsMinimumIsRefilledIntoItsDefaultBin() throws Exception {
        standIn.server.update("update STKMAS_WH set MIN_QTY = 70 where STK_ID = 'STK001'");
        BinRepActivity a = standIn.start(BinRepActivity.class, "HH_TYPE", "HABINREP", "APP_CODE", "HABINREP", "APP_NAME", "Bin Replenishment");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView items = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, items.getAdapter().getCount()); // STK001: 60 in A-01-01, below 70
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        standIn.settle();
        // Clicking the item replaces the list with one of two rows, so the list view is looked up
        // again rather than reusing items.
        assertEquals(2, ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter().getCount());

        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID_FROM), "B-01-01");
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY_TO), "30");
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // A-01-01 goes from 60 to 90 with the 30 taken from B-01-01.
        assertEquals("90", standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = 'A-01-01' and STK_ID = 'STK001'"));
    }

    @Test
    public void theRefillScreenStillWorksAfterTheDeviceIsTurned() throws Exception {
        standIn.server.update("update STKMAS_WH set MIN_QTY = 70 where STK_ID = 'STK001'");
        BinRepActivity a = standIn.start(BinRepActivity.class, "HH_TYPE", "HABINREP", "APP_CODE", "HABINREP", "APP_NAME", "Bin Replenishment");
        a.findViewById(R.id.btnQuery).performClick();
        standIn.settle();
        ListView items = (ListView) a.findViewById(R.id.dataFragmentListView);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        standIn.settle();

        // The turn comes after the item is picked, so the source bin and quantity are scanned on
        // the recreated activity b and must still produce the same 90.
        Activity b = standIn.rotate();
        standIn.scan((EditText) b.findViewById(R.id.txtBIN_ID_FROM), "B-01-01");
        standIn.scan((EditText) b.findViewById(R.id.txtSTK_QTY_TO), "30");
        assertEquals("90", standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = 'A-01-01' and STK_ID = 'STK001'"));
    }
}
