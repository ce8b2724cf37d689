/*
 * Holds the steps shared by the stock in, transfer and return tests. pick opens a list of values
 * and chooses a row by the id it shows. complete taps Complete and confirms the prompt. onHand
 * sums a store's stock of an item in INVQTY.
 */
package com.bririren.epb_handheld.invtrn1;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;

/** Steps the stock in/out, transfer and return tests share. */
public final class StockDocs {
    private StockDocs() {
    }

    /** Taps a view, then the row of the list of values that shows the given id. */
    public static void pick(StandIn standIn, Activity a, int button, String id) {
        a.findViewById(button).performClick();
        standIn.settle();
        choose(standIn, a, id);
    }

    /** Taps the row of the list of values on screen that shows the given id. */
    public static void choose(StandIn standIn, Activity a, String id) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Each row is built fresh from the adapter with no view to reuse, so ids are read even for
        // rows that are not on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (id.equals(((TextView) row.findViewById(R.id.txtId)).getText().toString())) {
                // The position is passed as the row id as well.
                list.performItemClick(row, i, i);
                standIn.settle();
                return;
            }
        }
        // Failing here names the missing id, rather than letting the test go on without a click.
        throw new AssertionError(id + " is not in the list");
    }

    /** Taps Complete and answers Yes. */
    public static void complete(StandIn standIn, Activity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
    }

    /** The store's stock of the item. */
    public static String onHand(StandIn standIn, String store, String item) throws Exception {
        JSONArray rows = standIn.server.query("select sum(STK_QTY) as Q from INVQTY where STORE_ID = ? and STK_ID = ?", store, item);
        // When the row carries no Q value, the method returns "0".
        return rows.getJSONObject(0).optString("Q", "0");
    }
}
