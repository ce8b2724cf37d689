/*
 * Checks the supplier list of values opened from the GRPO screen's btnSupp. Text typed into
 * txtFilter narrows the list, and tapping a row writes its supplier code into txtSupp. The second
 * test rotates between opening the list and filtering, so the picker has to come back on the new
 * activity and still hand its choice to it.
 */
package com.bririren.epb_handheld.lov;

import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.grpo.GrpoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LovTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void supplierPickedFromTheListFillsTheQueryField() {
        GrpoActivity a = standIn.start(GrpoActivity.class, "HH_TYPE", "HH7GRPO", "APP_CODE", "HAGRPO", "APP_NAME", "GRPO");
        a.findViewById(R.id.btnSupp).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtFilter), "SUP01");
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Filtering on SUP01 leaves one row, and tapping it fills txtSupp with SUP01.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("SUP01", ((EditText) a.findViewById(R.id.txtSupp)).getText().toString());
    }

    @Test
    public void thePickerStillSearchesAndPicksAfterTurningTheDevice() {
        GrpoActivity a = standIn.start(GrpoActivity.class, "HH_TYPE", "HH7GRPO", "APP_CODE", "HAGRPO", "APP_NAME", "GRPO");
        a.findViewById(R.id.btnSupp).performClick();
        standIn.settle();
        // Rotated before any filter; the search and the pick are done on the activity rotate
        // returned.
        a = (GrpoActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtFilter), "SUP01");
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("SUP01", ((EditText) a.findViewById(R.id.txtSupp)).getText().toString());
    }
}
