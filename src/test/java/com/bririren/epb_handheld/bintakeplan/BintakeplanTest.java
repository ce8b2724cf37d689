package com.bririren.epb_handheld.bintakeplan;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
    public void scannedBinListsItsOpenPlan() {
        BintakeplanActivity a = standIn.start(BintakeplanActivity.class,
                "HH_TYPE", "HABINTAKEPLAN", "APP_CODE", "HABINTAKEPLAN", "APP_NAME", "Bin Take Plan");
        standIn.scan((EditText) a.findViewById(R.id.txtBIN_ID), "B-01-01");

        ListView plans = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(1, plans.getAdapter().getCount());
        TextView date = (TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.txtDOC_DATE);
        assertEquals("2024-03-02", date.getText().toString());
    }
}
