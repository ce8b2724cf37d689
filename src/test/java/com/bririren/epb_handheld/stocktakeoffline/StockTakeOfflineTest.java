/*
 * Robolectric tests of the offline stock-take screen: masters are downloaded into the device's
 * SQLite store, counts are kept there against a store, and Complete sends them to the server's
 * STKTAKETMP table. Each test starts StockTakeOfflineActivity through the StandIn rule with the
 * same three extra pairs, drives it by clicks and scans, and checks both the local database from
 * DatabaseManager and rows read through standIn.server. The main test follows the order download,
 * start, count, complete, and then finds the local lines emptied. Other tests rotate the device on
 * each screen, clear the store id after its lookup, stop the server mid-download and pick a bin
 * after a rotate.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StockTakeOfflineTest {
    /**
     * A fresh StandIn for each test; starting screens, scans, dialogs, toasts and server reads all
     * go through it.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Performs the click on the view found by id in the given activity, then calls standIn.settle
     * before returning, so callers check state only after settle has run.
     */
    private void click(StockTakeOfflineActivity a, int id) {
        a.findViewById(id).performClick();
        standIn.settle();
    }

    /**
     * longForQuery returns the first column of the first row as a long and takes no bind arguments
     * here; every caller passes a count(*) query.
     */
    private static long count(SQLiteDatabase db, String sql) {
        return android.database.DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void downloadedMastersCountOfflineAndTheCountIsUploaded() throws Exception {
        StockTakeOfflineActivity a = standIn.start(StockTakeOfflineActivity.class,
                "HH_TYPE", "HASTOCKTAKEOFFLINE", "APP_CODE", "HASTOCKTAKEOFFLINE", "APP_NAME", "Stock take offline");
        // Download is clicked twice and then confirmed; success is asserted only after the
        // confirm, and the local PLUMAS table then holds three rows.
        click(a, R.id.btnDownload);
        click(a, R.id.btnDownload);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // The local store checked below is the db field of the activity's DatabaseManager
        // instance.
        SQLiteDatabase db = DatabaseManager.getInstance(a).db;
        assertEquals(3, count(db, "select count(*) from PLUMAS"));
        click(a, R.id.btnBack);

        // Starting a count needs a store: S01 is scanned and accepted with OK before any item can
        // be scanned.
        click(a, R.id.btnStockTakeStart);
        standIn.scan((EditText) a.findViewById(R.id.txtWH_ID), "S01");
        click(a, R.id.btnOK);
        EditText input = (EditText) a.findViewById(R.id.txtInput);
        EditText add = (EditText) a.findViewById(R.id.txtTAKE_QTY_ADD);
        // An unknown code only toasts; each of the next two pairs scans a code and then its added
        // quantity, once by PLU and once by item code.
        standIn.scan(input, "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        standIn.scan(input, "4710000000011"); // a PLU
        standIn.scan(add, "4");
        standIn.scan(input, "STK002"); // an item code
        standIn.scan(add, "2");
        // Two local lines but no server rows yet: nothing reaches STKTAKETMP before Complete.
        assertEquals(2, count(db, "select count(*) from HH_STKTAKE_LINE"));
        assertEquals(0, standIn.server.query("select REC_KEY from STKTAKETMP").length());

        // Complete asks a question first; after the confirm, the take id and employee id are
        // scanned and OK uploads.
        click(a, R.id.btnComplete);
        standIn.confirm();
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_ID), "TK001");
        standIn.scan((EditText) a.findViewById(R.id.txtEMP_ID), "E001");
        click(a, R.id.btnOK);
        // Only rows of this take, store and employee with REC_KEY_REF set are counted; ordering by
        // STK_ID puts STK001, reached through the PLU, first with 4, and the item-code line second
        // with 2.
        JSONArray rows = standIn.server.query("select STK_ID, TAKE_QTY from STKTAKETMP"
                + " where TAKE_ID = 'TK001' and STORE_ID = 'S01' and EMP_ID = 'E001' and REC_KEY_REF is not null order by STK_ID");
        assertEquals(2, rows.length());
        assertEquals("STK001", rows.getJSONObject(0).getString("STK_ID"));
        assertEquals("4", rows.getJSONObject(0).getString("TAKE_QTY"));
        assertEquals("2", rows.getJSONObject(1).getString("TAKE_QTY"));
        // After the upload the local count lines are removed.
        assertEquals(0, count(db, "select count(*) from HH_STKTAKE_LINE"));
    }

    @Test
    public void aCountTurnedOnEveryScreenIsStillUploaded() throws Exception {
        StockTakeOfflineActivity a = standIn.start(StockTakeOfflineActivity.class,
                "HH_TYPE", "HASTOCKTAKEOFFLINE", "APP_CODE", "HASTOCKTAKEOFFLINE", "APP_NAME", "Stock take offline");
        click(a, R.id.btnDownload);
        click(a, R.id.btnDownload);
        standIn.confirm();
        click(a, R.id.btnBack);
        click(a, R.id.btnStockTakeStart);
        // Each rotate hands back a new activity, and views are read from it afterwards; rotation
        // happens on the store screen, the count screen and the complete screen.
        a = (StockTakeOfflineActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtWH_ID), "S01");
        click(a, R.id.btnOK);
        a = (StockTakeOfflineActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_QTY_ADD), "4");
        click(a, R.id.btnComplete);
        standIn.confirm();
        a = (StockTakeOfflineActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtTAKE_ID), "TK001");
        standIn.scan((EditText) a.findViewById(R.id.txtEMP_ID), "E001");
        click(a, R.id.btnOK);
        assertEquals("4", standIn.value("select TAKE_QTY from STKTAKETMP where TAKE_ID = 'TK001' and STORE_ID = 'S01' and STK_ID = 'STK001'"));
    }

    @Test
    public void aStoreIdClearedAfterItsLookupStartsNoCount() throws Exception {
        StockTakeOfflineActivity a = standIn.start(StockTakeOfflineActivity.class,
                "HH_TYPE", "HASTOCKTAKEOFFLINE", "APP_CODE", "HASTOCKTAKEOFFLINE", "APP_NAME", "Stock take offline");
        click(a, R.id.btnStockTakeStart);
        EditText store = (EditText) a.findViewById(R.id.txtWH_ID);
        standIn.scan(store, "S01");
        // The field is emptied after S01 was scanned, so OK must judge the field as it stands: the
        // store prompt appears and no HH_STKTAKE_MAS row is written.
        store.setText("");
        click(a, R.id.btnOK);
        assertEquals(a.getString(R.string.string_message_input_wh_id), standIn.dialog());
        assertEquals(0, count(DatabaseManager.getInstance(a).db, "select count(*) from HH_STKTAKE_MAS"));
    }

    @Test
    public void aDownloadThatCannotReachTheServerLeavesTheScreenUsable() throws Exception {
        StockTakeOfflineActivity a = standIn.start(StockTakeOfflineActivity.class,
                "HH_TYPE", "HASTOCKTAKEOFFLINE", "APP_CODE", "HASTOCKTAKEOFFLINE", "APP_NAME", "Stock take offline");
        click(a, R.id.btnDownload);
        // The server is stopped between the two download clicks, so the confirmed download cannot
        // reach it; the latest dialog must then no longer be showing.
        standIn.server.stop();
        click(a, R.id.btnDownload);
        standIn.confirm();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog
    }

    @Test
    public void aBinPickedAfterTheDeviceTurnedFillsTheZoneField() throws Exception {
        // BINCONT is set to Y on the server before the screen starts; the test then expects the
        // zone button to open a list whose first row fills txtZONE_ID.
        standIn.server.update("update EP_APP_SETTING set SETTING_VALUE = 'Y' where SETTING_ID = 'BINCONT'");
        StockTakeOfflineActivity a = standIn.start(StockTakeOfflineActivity.class,
                "HH_TYPE", "HASTOCKTAKEOFFLINE", "APP_CODE", "HASTOCKTAKEOFFLINE", "APP_NAME", "Stock take offline");
        click(a, R.id.btnDownload);
        click(a, R.id.btnDownload);
        standIn.confirm();
        click(a, R.id.btnBack);
        click(a, R.id.btnStockTakeStart);
        standIn.scan((EditText) a.findViewById(R.id.txtWH_ID), "WH1");
        click(a, R.id.btnOK);
        click(a, R.id.btnZONE);
        // The rotate comes while the bin list is open, so the pick and the zone field are both
        // read from the rebuilt activity.
        a = (StockTakeOfflineActivity) standIn.rotate();
        ListView list = (ListView) a.findViewById(R.id.listView);
        // The row view comes fresh from the adapter's getView for position 0, passed with position
        // 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("A-01-01", ((EditText) a.findViewById(R.id.txtZONE_ID)).getText().toString());
    }
}
