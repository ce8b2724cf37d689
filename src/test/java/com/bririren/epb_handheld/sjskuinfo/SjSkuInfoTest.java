/*
 * Checks the item-information screen, where a scanned code, or an item picked from a name search,
 * fills a query list of title and value rows. The rows helper reads that list back as strings.
 * start ticks chkQTY_FLG, so every test expects an On hand row, and the search and rotation tests
 * check that this option is still applied after the detour through the result list.
 */
package com.bririren.epb_handheld.sjskuinfo;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SjSkuInfoTest {
    @Rule
    public StandIn standIn = new StandIn();

    private SjSkuInfoActivity start() {
        SjSkuInfoActivity a = standIn.start(SjSkuInfoActivity.class, "HH_TYPE", "HASKUINFOSJ", "APP_CODE", "HASKUINFOSJ", "APP_NAME", "SKU Information");
        ((CheckBox) a.findViewById(R.id.chkQTY_FLG)).setChecked(true);
        return a;
    }

    /** The query screen's rows as "title=value". */
    private List<String> rows(SjSkuInfoActivity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            SjSkuInfoQueryItem item = (SjSkuInfoQueryItem) adapter.getItem(i);
            // Joining as title=value lets one contains check match a row's title and value
            // together. The list's toString doubles as the failure message.
            rows.add(item.title + "=" + item.value);
        }
        return rows;
    }

    @Test
    public void scannedItemShowsItsFactsAndTheStockAsked() {
        SjSkuInfoActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        List<String> rows = rows(a);
        assertTrue(rows.toString(), rows.contains("Name=Blue pen") && rows.contains("On hand=100"));
        // With only the quantity option ticked, the Display row for the pen must not appear.
        assertTrue(rows.toString(), !rows.contains("Display=36"));
    }

    @Test
    public void itemPickedFromANameSearchKeepsTheOptionsAsked() {
        SjSkuInfoActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        // An unmatched code produces a toast, and the screen keeps accepting input, as the next
        // scan shows.
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());

        // Text that is not a code goes to a name search. Its list holds SjSkuInfoQueryItemStk
        // entries, and picking one runs the item query.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "notebook");
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals("STK002", ((SjSkuInfoQueryItemStk) list.getAdapter().getItem(0)).STK_ID);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        // On hand 50 for STK002 shows the quantity ticked at start was still applied after going
        // through the search list.
        assertTrue(rows(a).toString(), rows(a).contains("On hand=50"));
    }

    @Test
    public void itemPickedAfterTurningTheDeviceOnTheNameSearchList() {
        start();
        // The device is turned both before the search and on its result list, so the list, the
        // pick and the ticked option all have to survive recreation.
        SjSkuInfoActivity a = (SjSkuInfoActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "notebook");
        a = (SjSkuInfoActivity) standIn.rotate();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertTrue(rows(a).toString(), rows(a).contains("On hand=50"));
    }
}
