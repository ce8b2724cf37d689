/*
 * Drives the shelf-life screens end to end. SjShelfActivity runs in one of two modes: HASHELFSJ
 * checks existing SHELF_LIFE_TASK rows, and HASHELFINPUTSJ creates rows from a production date.
 * Each test feeds input through standIn.scan and button clicks, then reads the server's tables to
 * see what was written. After any click that goes to the server the test calls standIn.settle
 * before looking at the screen, and it answers confirmation questions with standIn.confirm. Tests
 * that turn the device use the activity returned by standIn.rotate from then on.
 */
package com.bririren.epb_handheld.sjshelf;

import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SjShelfTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Passes the same code as both HH_TYPE and APP_CODE, so the one argument is all that picks
     * between the checking and the input screens.
     */
    private SjShelfActivity start(String code) {
        return standIn.start(SjShelfActivity.class, "HH_TYPE", code, "APP_CODE", code, "APP_NAME", "Shelf");
    }

    @Test
    public void checkedShelfLifeTaskIsDoneAndTheOtherStaysOpen() throws Exception {
        SjShelfActivity a = start("HASHELFSJ");
        // The index label reads position over total of the loaded list, so 1/2 means the first of
        // two entries.
        assertEquals("1/2", ((android.widget.TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        assertEquals("STK002", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());

        // Opens the check list for STK002, which holds two tasks. The assertions below rely on
        // adapter row 0 being the task with the earlier expiry.
        a.findViewById(R.id.btnCheck).performClick();
        standIn.settle();
        ListView tasks = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(2, tasks.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row. Clicking its check box ticks row
        // 0 only and leaves row 1 unticked.
        tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.chkCHECK).performClick();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // Complete asks a question first, and the success dialog appears only after confirm
        // answers it.
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // Ordering by EXPIRE_DATE lines the result up with the screen's rows, so the ticked first
        // task reads Y and the untouched second stays N.
        JSONArray rows = standIn.server.query("select CHECK_FLG from SHELF_LIFE_TASK where STK_ID = 'STK002' order by EXPIRE_DATE");
        assertEquals("Y", rows.getJSONObject(0).getString("CHECK_FLG"));
        assertEquals("N", rows.getJSONObject(1).getString("CHECK_FLG"));
    }

    @Test
    public void productionDateEnteredStartsAShelfLifeTask() throws Exception {
        SjShelfActivity a = start("HASHELFINPUTSJ");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        assertEquals("Red notebook", ((EditText) a.findViewById(R.id.txtNAME)).getText().toString());
        // The production date is typed as yyyyMMdd, and scanning it submits at once with no
        // separate button.
        standIn.scan((EditText) a.findViewById(R.id.txtPRODUCTION_DATE), "20240301");
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // Adding 365 days to 2024-03-01 gives 2025-03-01. 2024's leap day falls before the start
        // date, so the year spanned has exactly 365 days and lands on the same calendar day.
        assertEquals("2025-03-01", standIn.value("select to_char(EXPIRE_DATE, 'YYYY-MM-DD') as D from SHELF_LIFE_TASK"
                + " where PRODUCTION_DATE = DATE '2024-03-01'")); // 365 days' shelf life
    }

    @Test
    public void wrongDateOrItemWithoutShelfLifeIsRefused() throws Exception {
        SjShelfActivity a = start("HASHELFINPUTSJ");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        // 20230231 has the right shape but names 31 February, so it is refused for its value, not
        // its length or digits.
        standIn.scan((EditText) a.findViewById(R.id.txtPRODUCTION_DATE), "20230231");
        assertEquals("请输入正确的日期格式", standIn.toast());
        // The date is computed from the clock at run time as now plus 86,400,000 ms (one day), so
        // the future-date case never goes stale. SimpleDateFormat formats it in the default time
        // zone.
        String tomorrow = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
        standIn.scan((EditText) a.findViewById(R.id.txtPRODUCTION_DATE), tomorrow);
        assertEquals("the production date is in the future", standIn.toast());

        // STK001 exists but carries no shelf life, so even a valid past date is refused for it.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtPRODUCTION_DATE), "20240301");
        assertEquals("item STK001 has no shelf life", standIn.toast());
        // The table still holds three rows afterwards, showing that none of the three refused
        // entries inserted a task.
        assertEquals(3, standIn.server.query("select * from SHELF_LIFE_TASK").length());
    }

    @Test
    public void aTaskTickedAfterTurningTheCheckListIsDone() throws Exception {
        SjShelfActivity a = start("HASHELFSJ");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        a.findViewById(R.id.btnCheck).performClick();
        standIn.settle();
        // rotate returns the recreated activity. The check list opened before the turn must still
        // be there, because row 0 is ticked on the new one.
        a = (SjShelfActivity) standIn.rotate();
        ListView tasks = (ListView) a.findViewById(R.id.dataFragmentListView);
        tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.chkCHECK).performClick();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("1", standIn.value("select count(*) as N from SHELF_LIFE_TASK where STK_ID = 'STK002' and CHECK_FLG = 'Y'"));
    }

    @Test
    public void anItemScannedBeforeTurningTheDeviceGetsItsShelfLifeTask() throws Exception {
        SjShelfActivity a = start("HASHELFINPUTSJ");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000028");
        // The item scanned on the old activity must still be known to the new one for the date to
        // produce a task for STK002.
        a = (SjShelfActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtPRODUCTION_DATE), "20240301");
        assertEquals("STK002", standIn.value("select STK_ID from SHELF_LIFE_TASK where PRODUCTION_DATE = DATE '2024-03-01'"));
    }

    @Test
    public void repliesArrivingAfterTheDeviceTurnedLeaveTheShelfLifeScreensWorking() throws Exception {
        List<Runnable> requests = new ArrayList<>();
        // Every AsyncTask the screen starts is added to requests instead of being run, so each
        // reply is delivered by answer only after the turn has happened.
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // the server answers only when told
        start("HASHELFSJ");
        SjShelfActivity a = (SjShelfActivity) standIn.rotate(); // the tasks are still loading
        // The load started on the old activity but its reply lands now, and the new activity must
        // still show the list as 1/2.
        answer(requests);
        assertEquals("1/2", ((android.widget.TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        a.findViewById(R.id.btnCheck).performClick();
        a = (SjShelfActivity) standIn.rotate(); // a check is opening
        answer(requests);
        assertEquals("1/2", ((android.widget.TextView) a.findViewById(R.id.lblINDEX)).getText().toString());

        // A second activity is started in the same test while tasks are still being captured, so
        // its lookups also wait for answer.
        SjShelfActivity b = start("HASHELFINPUTSJ");
        standIn.scan((EditText) b.findViewById(R.id.txtInput), "4710000000028");
        b = (SjShelfActivity) standIn.rotate(); // the item is being looked up
        answer(requests);
        // After the late reply from the old activity has been delivered, a fresh scan must still
        // start a lookup. Its reply, run by the next answer, fills the name.
        standIn.scan((EditText) b.findViewById(R.id.txtInput), "4710000000028");
        answer(requests);
        assertEquals("Red notebook", ((EditText) b.findViewById(R.id.txtNAME)).getText().toString());
    }

    /**
     * Runs a copy of the captured tasks and clears the list first, because a task run here can
     * queue new ones through the overridden executor. Those wait for the next call instead of
     * changing the list during the loop. settle then lets results posted back to the main thread
     * reach the screen.
     */
    private void answer(List<Runnable> requests) {
        List<Runnable> now = new ArrayList<>(requests);
        requests.clear();
        for (Runnable r : now) {
            r.run();
        }
        standIn.settle();
    }
}
