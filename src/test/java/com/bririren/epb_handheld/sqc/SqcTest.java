/*
 * These tests drive SqcActivity, where each line of a check document is confirmed with its defect
 * or damage quantities. Confirming a line writes a row to HH_PUTAWAY_BUF for the good quantity,
 * and posting from the detail screen sets SQCMAS row 501 to status E. The helper one returns the
 * first row of a query as a JSON string, so its assertions also depend on the order of the
 * selected columns; it throws if the query returns no rows.
 */
package com.bririren.epb_handheld.sqc;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SqcTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Opens document SQC2401001 on its first line (Blue pen, 10). */
    private SqcActivity open() {
        SqcActivity a = standIn.start(SqcActivity.class, "HH_TYPE", "HASQC", "APP_CODE", "HASQC", "APP_NAME", "SQC");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "SQC2401001");
        return a;
    }

    private void click(SqcActivity a, int id) {
        a.findViewById(id).performClick();
        standIn.settle();
    }

    private String one(String sql) throws Exception {
        return standIn.server.query(sql).getJSONObject(0).toString();
    }

    @Test
    public void checkedLinesGoToPutAwayAndTheDocumentIsPosted() throws Exception {
        SqcActivity a = open();
        standIn.scan((EditText) a.findViewById(R.id.txtDEFECT_QTY), "2");
        // The good quantity is the line's 10 less the 2 defects, giving 8.
        assertEquals("8", ((EditText) a.findViewById(R.id.txtGOOD_QTY)).getText().toString());
        click(a, R.id.btnConfirm);
        standIn.confirm();
        assertEquals("{\"STK_ID\":\"STK001\",\"WH_ID\":\"WH1\",\"DEF_BIN_ID\":\"A-01-01\",\"STK_QTY\":\"8\"}",
                one("select STK_ID, WH_ID, DEF_BIN_ID, STK_QTY from HH_PUTAWAY_BUF where SRC_LINE_REC_KEY = 511"));

        // The second line is confirmed as well, because posting needs every line confirmed.
        click(a, R.id.btnNext);
        click(a, R.id.btnConfirm);
        standIn.confirm();
        click(a, R.id.btnDetail);
        click(a, R.id.btnPost);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // OPEN counts the document's lines whose PUTAWAY_FLG is not C; 0 means every line reached
        // put-away.
        assertEquals("{\"STATUS_FLG\":\"E\",\"OPEN\":\"0\"}", one("select STATUS_FLG, (select count(*) from SQCLINE"
                + " where MAS_REC_KEY = 501 and PUTAWAY_FLG <> 'C') as OPEN from SQCMAS where REC_KEY = 501"));
    }

    @Test
    public void exceptionsBeyondTheQuantityAndPostingUncheckedLinesAreRefused() throws Exception {
        SqcActivity a = open();
        // Damage of 11 exceeds the line's 10, so it is refused and the line keeps 0 damaged and 10
        // good.
        standIn.scan((EditText) a.findViewById(R.id.txtDAMAGE_QTY), "11");
        assertEquals(a.getString(R.string.string_message_over_qty2), standIn.dialog());
        assertEquals("{\"DEMAGE_QTY\":\"0\",\"GOOD_QTY\":\"10\"}", one("select DEMAGE_QTY, GOOD_QTY from SQCLINE where REC_KEY = 511"));

        click(a, R.id.btnDetail);
        // Posting while a line is still unconfirmed is refused, and the document stays at A.
        click(a, R.id.btnPost);
        assertEquals("Some item do not confirm", standIn.dialog());
        assertEquals("{\"STATUS_FLG\":\"A\"}", one("select STATUS_FLG from SQCMAS where REC_KEY = 501"));
    }

    @Test
    public void aCheckOutlivesTurningTheDeviceOnEachOfItsScreens() throws Exception {
        standIn.start(SqcActivity.class, "HH_TYPE", "HASQC", "APP_CODE", "HASQC", "APP_NAME", "SQC");
        SqcActivity a = (SqcActivity) standIn.rotate();
        assertEquals("SQC", ((TextView) a.findViewById(R.id.txtAPP_NAME)).getText().toString());
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "STK001"); // the documents holding the item
        a = (SqcActivity) standIn.rotate();
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        a = (SqcActivity) standIn.rotate();
        standIn.scan((EditText) a.findViewById(R.id.txtDEFECT_QTY), "2");
        click(a, R.id.btnConfirm);
        standIn.confirm();
        // F2 moves to the next line in the same way as the Next button.
        a.onKeyDown(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)); // next line
        standIn.settle();
        click(a, R.id.btnConfirm);
        standIn.confirm();
        click(a, R.id.btnDetail);
        a = (SqcActivity) standIn.rotate();
        click(a, R.id.btnPost);
        standIn.confirm();
        standIn.confirm(); // OK on the success message leaves the detail and edit screens
        assertEquals("{\"STATUS_FLG\":\"E\",\"STK_QTY\":\"8\",\"WH_ID\":\"WH1\"}", one("select STATUS_FLG, (select STK_QTY from HH_PUTAWAY_BUF"
                + " where SRC_LINE_REC_KEY = 511) as STK_QTY, (select WH_ID from HH_PUTAWAY_BUF where SRC_LINE_REC_KEY = 511) as WH_ID from SQCMAS where REC_KEY = 501"));
        // Once posted, the screen shows the list of documents again, holding one row.
        assertEquals(1, ((ListView) a.findViewById(R.id.dataFragmentListView)).getAdapter().getCount());
    }

    @Test
    public void confirmWhereTheChosenStatusHasNoLinesDoesNothing() throws Exception {
        SqcActivity a = open();
        click(a, R.id.btnStatus);
        // The status dialog's Confirm choice limits the lines to confirmed ones, and none exist
        // yet.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick(); // no line is confirmed yet
        standIn.settle();
        // With no lines under that status, Confirm raises no question.
        click(a, R.id.btnConfirm);
        click(a, R.id.btnStatus);
        // Once All is chosen, Confirm has a line to act on and asks its question.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAll).performClick();
        standIn.settle();
        click(a, R.id.btnConfirm);
        assertEquals("Do you want to confirm?", standIn.dialog());
    }

    @Test
    public void aLineTappedAfterTurningTheDetailIsTheOneChecked() throws Exception {
        SqcActivity a = open();
        click(a, R.id.btnDetail);
        a = (SqcActivity) standIn.rotate();
        ((EditText) a.findViewById(R.id.txtInput)).setText("notebook");
        ListView list = (ListView) a.findViewById(R.id.dataFragmentListView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("STK002", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());
        click(a, R.id.btnConfirm);
        standIn.confirm();
        assertEquals("STK002", standIn.value("select STK_ID from HH_PUTAWAY_BUF where SRC_LINE_REC_KEY = ?", 512));
    }
}
