/*
 * Covers counting against a bin take plan: scanning a bin narrows the plan list, a plan is opened
 * from it, items are counted and Complete posts the counts to WH_SUMMARYS and closes the plan.
 */
package com.bririren.epb_handheld.bintakeplan;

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
public class BintakeplanTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void aPlanIsCountedAndCompletedIntoTheBinsStock() throws Exception {
        BintakeplanActivity a = standIn.start(BintakeplanActivity.class,
                "HH_TYPE", "HABINTAKEPLAN", "APP_CODE", "HABINTAKEPLAN", "APP_NAME", "Bin Take Plan");
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "A-01-02");
        ListView plans = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, plans.getAdapter().getCount()); // the plan of that bin only
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        standIn.settle();

        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        // STK002 counted at 47 becomes the bin's stock after completion, and plan 2501 is expected
        // at status C.
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "47");
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();

        assertEquals("47", standIn.value("select STK_QTY from WH_SUMMARYS where WH_ID = 'WH1' and WHBIN_ID = 'A-01-02'"
                + " and STK_ID = 'STK002'"));
        assertEquals("C", standIn.value("select STATUS_FLG from WHBIN_TAKE_PLAN where REC_KEY = 2501"));
    }

    @Test
    public void aBatchScannedWithAnItemThatHasNoBatchesIsNotStored() throws Exception {
        BintakeplanActivity a = standIn.start(BintakeplanActivity.class,
                "HH_TYPE", "HABINTAKEPLAN", "APP_CODE", "HABINTAKEPLAN", "APP_NAME", "Bin Take Plan");
        // The same plan is opened as in the first test before the item and batch are entered.
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "A-01-02");
        ListView plans = (ListView) a.findViewById(R.id.dataFragmentListView);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        standIn.settle();

        ((EditText) a.findViewById(R.id.txtInput)).setText("STK002");
        // The item is only set as text, without standIn.scan, so the batch scan is the one scan
        // made for this line.
        standIn.scan((EditText) a.findViewById(R.id.txtInputBatch), "LOT1");
        // STK002 keeps no batches: its detail row is flagged N and carries * rather than the
        // scanned LOT1.
        assertEquals("N", standIn.value("select BATCH1_CONT_FLG from HH_BINTRANS_DTL where STK_ID = 'STK002'"));
        assertEquals("*", standIn.value("select BATCH_ID1 from HH_BINTRANS_DTL where STK_ID = 'STK002'"));
    }
}
