/*
 * Tests the picking job on pick list PK0101. The query screen lists open pick lists with their
 * first bin, and opening one loads its lines. Scanning an item ticks that line's WHQTY picking
 * task with Y and books a quantity on HH7_LINE. Completing writes PICK_QTY and the user to
 * PICKLINE. Several tests rotate while work is still running, then check on the returned activity
 * that the job, the open list and the job's settings carried over. Opening the job also schedules
 * an alarm that looks for newer pick lists and schedules itself again.
 */
package com.bririren.epb_handheld.picklist;

import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.entity.EpbGlobalInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicklistTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by open and replaced after each rotate. field and press both read their views from it.
     */
    private PicklistActivity a;

    /** Opens the job as AppInvoke does. */
    private void open() {
        // HH_TYPE is HH7PICKLIST while APP_CODE is HAPICKLIST; the APP_CODE is what HH7_MAS
        // records, as the settings test checks after turning.
        a = standIn.start(PicklistActivity.class, "HH_TYPE", "HH7PICKLIST", "APP_CODE", "HAPICKLIST", "APP_NAME", "Picking");
    }

    /** Opens the job and scans pick list PK0101. */
    private void openPk0101() {
        open();
        standIn.scan(field(R.id.txtDOC_ID), "PK0101");
    }

    private EditText field(int id) {
        return (EditText) a.findViewById(id);
    }

    private void press(int button) {
        a.findViewById(button).performClick();
        standIn.settle();
    }

    private String pickLine(String column, String stkId) throws Exception {
        // The column name is joined into the SQL while the item id is bound. Rows are limited to
        // MAS_REC_KEY 91001, the header the PK0101 tests book against.
        return standIn.value("select " + column + " from PICKLINE where MAS_REC_KEY = 91001 and STK_ID = ?", stkId);
    }

    @Test
    public void pickedQuantityIsBookedOnThePickList() throws Exception {
        open();
        press(R.id.btnQuery); // the open pick lists of HQ, each with its first bin
        ListView lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        View first = lists.getAdapter().getView(0, null, lists);
        assertEquals("PK0101 A-01-01", ((TextView) first.findViewById(R.id.txtDOC_ID)).getText() + " " + ((TextView) first.findViewById(R.id.txtBIN_ID)).getText());
        lists.performItemClick(first, 0, 0);
        standIn.settle();
        standIn.scan(field(R.id.txtInput), "4710000000011"); // the barcode of the blue pen
        assertEquals("STK001", field(R.id.txtSTK_ID).getText().toString());
        // Scanning the item ticks its line's picking task (SRC_LINE_REC_KEY 91011) with Y.
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91011"));
        standIn.scan(field(R.id.txtSTK_QTY), "4");
        press(R.id.btnComplete);
        // Only after the second press of Complete does the question appear that the picked
        // quantities do not match the list. Confirming it completes anyway.
        press(R.id.btnComplete);
        assertEquals(a.getString(R.string.string_message_no_pick_match_want_complete), standIn.dialog());
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // STK001 gets the 4 picked, and STK002, never scanned, gets 0.
        assertEquals("4", pickLine("PICK_QTY", "STK001"));
        assertEquals("0", pickLine("PICK_QTY", "STK002"));
        assertEquals("ADMIN", pickLine("PICK_USER_ID", "STK001"));
        assertEquals("", pickLine("PICK_COMPLETE_DATE", "STK001")); // one short: the list stays open
        // The header status is P after completion.
        assertEquals("P", standIn.value("select STATUS from HH7_MAS where SRC_REC_KEY = 91001"));
    }

    @Test
    public void tickingALineInTheDetailMarksThatLinesPickingTask() throws Exception {
        openPk0101(); // the current line is the first, the blue pen
        press(R.id.btnDetail);
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        // Ticking the second line moves the picking task: task 91012 becomes Y and the first
        // line's task 91011 goes back to N.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        standIn.settle();
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91012"));
        assertEquals("N", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91011"));
    }

    @Test
    public void turningTheDeviceOnTheDetailScreenKeepsThePickList() throws Exception {
        openPk0101();
        press(R.id.btnDetail);
        a = (PicklistActivity) standIn.rotate();
        // After turning on the detail screen, Back returns to the edit screen. A scan there still
        // ticks the first line's task.
        press(R.id.btnBack);
        standIn.scan(field(R.id.txtInput), "4710000000011");
        assertEquals("STK001", field(R.id.txtSTK_ID).getText().toString());
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91011"));
    }

    @Test
    public void turningTheDeviceOnThePickListsKeepsTheJobsSettings() throws Exception {
        open();
        press(R.id.btnQuery);
        a = (PicklistActivity) standIn.rotate();
        ListView lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The list is opened on the rebuilt activity, and the job's settings from the start extras
        // still apply: the scan ticks the task and HH7_MAS records HAPICKLIST.
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        standIn.settle();
        standIn.scan(field(R.id.txtInput), "4710000000011"); // the blue pen, in WH1
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91011"));
        assertEquals("HAPICKLIST", standIn.value("select APP_CODE from HH7_MAS where SRC_REC_KEY = 91001"));
    }

    @Test
    public void completingAfterTurningTheDeviceOnTheLineListReturnsToTheRefreshedPickLists() throws Exception {
        open();
        press(R.id.btnQuery);
        ListView lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        // The count is taken before completing, so the refreshed list can be checked to hold one
        // pick list fewer.
        int count = lists.getAdapter().getCount();
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        standIn.settle();
        press(R.id.btnDetail);
        a = (PicklistActivity) standIn.rotate();
        // Check All and Complete each raise two questions, and each question is confirmed.
        press(R.id.btnCheckAll);
        standIn.confirm();
        standIn.confirm();
        press(R.id.btnComplete);
        standIn.confirm();
        standIn.confirm();
        lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertNotNull(lists); // back on the pick lists, not on the completed one
        assertEquals(count - 1, lists.getAdapter().getCount());
    }

    @Test
    public void pickingMoreThanTheListAsksIsRefused() throws Exception {
        openPk0101();
        standIn.scan(field(R.id.txtInput), "STK001");
        standIn.scan(field(R.id.txtSTK_QTY), "6");
        // Picking 6 is refused with the list's quantity appended, [5], and HH7_LINE holds 5.
        assertEquals(a.getString(R.string.string_message_over_qty) + " [5]", standIn.dialog());
        assertEquals("5", standIn.value("select STK_QTY from HH7_LINE where STK_ID = 'STK001'"));
    }

    @Test
    public void anItemNotOnTheListIsNotPicked() throws Exception {
        openPk0101();
        standIn.scan(field(R.id.txtInput), "STK003");
        // STK003 is a known item that is not on this list, so it gets the no-match toast. NOSUCH
        // is unknown, so it gets the no-find toast.
        assertEquals(a.getString(R.string.string_message_no_match_item), standIn.toast());
        standIn.scan(field(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
    }

    @Test
    public void completingWithNothingPickedIsRefused() throws Exception {
        openPk0101();
        press(R.id.btnDetail);
        press(R.id.btnComplete);
        // Complete pressed from the detail list with nothing picked is refused with a dialog.
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
    }

    @Test
    public void theAlarmTheQueryScreenSetsRingsForNewPickLists() throws Exception {
        // PICKMAS_LAST is a static field, so it is reset before opening. That way only the alarm's
        // query can set the value checked below.
        EpbGlobalInfo.PICKMAS_LAST = "";
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the scheduled PendingIntent runs the alarm's work at once, and settle lets its
        // query finish.
        alarm.operation.send();
        standIn.settle();
        assertEquals("240301091500", EpbGlobalInfo.PICKMAS_LAST); // the newest pick list handed to HQ
        assertNotNull(alarms.getNextScheduledAlarm()); // and it rings again later
    }

    @Test
    public void aSalesOrderScanOpensOnlyThisLocationsPickList() throws Exception {
        open();
        standIn.scan(field(R.id.txtDOC_ID), "SO0203"); // its pick list PK0203 belongs to shop SH1
        assertEquals(a.getString(R.string.string_message_no_ducument), standIn.toast());
        // A refused sales order opens no edit fragment. SO0101's pick list does open one.
        assertNull(a.getFragmentManager().findFragmentByTag("editFragment"));
        standIn.scan(field(R.id.txtDOC_ID), "SO0101");
        assertNotNull(a.getFragmentManager().findFragmentByTag("editFragment"));
    }

    @Test
    public void turningTheDeviceWhileARequestRunsKeepsTheJobGoing() throws Exception {
        openPk0101();
        standIn.scan(field(R.id.txtInput), "4710000000011");
        field(R.id.txtSTK_QTY).setText("4");
        // The Enter key-up books the quantity with no settle, so the rotate below happens while
        // the booking is still running.
        field(R.id.txtSTK_QTY).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        a = (PicklistActivity) standIn.rotate(); // while the quantity is booked
        assertEquals("4", standIn.value("select STK_QTY from HH7_LINE where STK_ID = 'STK001'"));
        press(R.id.btnDetail);
        ListView lines = (ListView) a.findViewById(R.id.dataFragmentListView);
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (PicklistActivity) standIn.rotate(); // while the tick is booked
        assertEquals("Y", standIn.value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91012"));
        press(R.id.btnBack);
        press(R.id.btnBack);
        press(R.id.btnQuery);
        ListView lists = (ListView) a.findViewById(R.id.dataFragmentListView);
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        // The turn happens while PK0101 is still opening. btnRefresh on the rebuilt activity shows
        // the pick-list screen is still in place.
        a = (PicklistActivity) standIn.rotate(); // while PK0101 opens
        assertNotNull(a.findViewById(R.id.btnRefresh)); // the list is still there
    }
}
