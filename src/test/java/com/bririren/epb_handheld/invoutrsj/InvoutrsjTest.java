/*
 * Tests packing the return transfer out IOR0001 into boxes. Each box is its own HH7_MAS document
 * whose SRC_DOC_ID is the box number, and items are scanned into it. Complete on a box closes that
 * box and asks for the next one. Complete on the document then books the packed quantities onto
 * INVOUTRLINE and closes INVOUTRMAS. Receive All fills a box only after an employee signs in, and
 * Undo drops the boxes. The @Before method opens the document for every test.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.Dialog;
import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InvoutrsjTest {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * The activity under test, used by all the helpers. rotate replaces it, so tests store the new
     * activity here before scanning or clicking again.
     */
    private InvoutrsjActivity a;

    /** The return transfer out IOR0001 opened, as its number is scanned. */
    @Before
    public void openDocument() {
        a = standIn.start(InvoutrsjActivity.class, "HH_TYPE", "HH7INVOUTRSJ", "APP_CODE", "HAINVOUTRSJ", "APP_NAME", "Return transfer out");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), "IOR0001");
    }

    /**
     * Start Pack opens a dialog for the box number, so the number is scanned into that dialog's
     * own input field, not the activity's.
     */
    private void openBox(String boxNo) {
        a.findViewById(R.id.btnStartPack).performClick();
        standIn.settle();
        Dialog box = ShadowDialog.getLatestDialog();
        standIn.scan((EditText) box.findViewById(R.id.txtInput), boxNo);
    }

    private void scan(String code) {
        standIn.scan((EditText) a.findViewById(R.id.txtInput), code);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        standIn.settle();
    }

    private String query(String sql) throws Exception {
        return standIn.server.query(sql).toString();
    }

    @Test
    public void packedBoxIsShippedWhenTheDocumentCompletes() throws Exception {
        openBox("B1");
        scan("4710000000011");
        scan("4710000000011");
        // Two barcode scans and one STK001 scan make 3 on STK001, as the final query shows.
        scan("STK001");
        click(R.id.btnComplete);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_message_success_doc_id)
                + standIn.value("select DOC_ID from HH7_MAS where SRC_DOC_ID = 'B1'"), standIn.dialog());
        standIn.confirm(); // back on the document, the next box is asked for
        // Back on the next-box dialog returns to the document without opening a second box.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBack).performClick();
        standIn.settle();

        click(R.id.btnComplete);
        standIn.confirm();
        // All three lines close with status E. STK002 and STK003 were never packed, so they ship
        // 0.
        assertEquals("[{\"STK_ID\":\"STK001\",\"OUT_STK_QTY\":\"3\",\"STATUS_FLG\":\"E\"},{\"STK_ID\":\"STK002\",\"OUT_STK_QTY\":\"0\",\"STATUS_FLG\":\"E\"},"
                + "{\"STK_ID\":\"STK003\",\"OUT_STK_QTY\":\"0\",\"STATUS_FLG\":\"E\"}]", query("select L.STK_ID, L.OUT_STK_QTY, M.STATUS_FLG"
                + " from INVOUTRLINE L join INVOUTRMAS M on M.REC_KEY = L.MAS_REC_KEY where M.DOC_ID = 'IOR0001' order by L.LINE_NO"));
    }

    @Test
    public void boxIsPackedAndTheNextAskedForAfterTheDeviceIsTurned() throws Exception {
        openBox("B1");
        a = (InvoutrsjActivity) standIn.rotate();
        scan("4710000000011");
        click(R.id.btnComplete);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_message_success_doc_id)
                + standIn.value("select DOC_ID from HH7_MAS where SRC_DOC_ID = 'B1'"), standIn.dialog());
        standIn.confirm();
        // After the turn, completing the box still ends on the dialog that asks for the next box.
        assertTrue(ShadowDialog.getLatestDialog() instanceof InvoutrsjDialogBox);
    }

    @Test
    public void receiveAllFillsTheBoxOnceAnEmployeeSignsIn() throws Exception {
        openBox("B1");
        click(R.id.btnDetail);
        click(R.id.btnReceiveAll);
        standIn.confirm();
        ((EditText) a.findViewById(R.id.userIdEditText)).setText("E001");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("9999");
        click(R.id.loginButton);
        assertEquals(a.getString(R.string.string_message_emp_password), standIn.toast());
        // After the wrong password 9999 the box lines still total 0, so nothing was received.
        assertEquals("[{\"Q\":\"0\"}]", query("select sum(STK_QTY) as Q from HH7_LINE L join HH7_MAS M on M.REC_KEY = L.MAS_REC_KEY where M.SRC_DOC_ID = 'B1'"));

        ((EditText) a.findViewById(R.id.passwordEditText)).setText("1234");
        click(R.id.loginButton);
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // A single group means every line in B1 is picked, and together they hold 6.
        assertEquals("[{\"PICK_FLG\":\"Y\",\"Q\":\"6\"}]", query("select PICK_FLG, sum(STK_QTY) as Q from HH7_LINE L"
                + " join HH7_MAS M on M.REC_KEY = L.MAS_REC_KEY where M.SRC_DOC_ID = 'B1' group by PICK_FLG"));
    }

    @Test
    public void employeeSignsInAfterTheDeviceTurnsOnTheSignInScreen() throws Exception {
        openBox("B1");
        click(R.id.btnDetail);
        click(R.id.btnReceiveAll);
        standIn.confirm();
        // The turn comes while the sign-in form is showing, and the new form must still accept the
        // login.
        a = (InvoutrsjActivity) standIn.rotate();
        ((EditText) a.findViewById(R.id.userIdEditText)).setText("E001");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("1234");
        click(R.id.loginButton);
        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("6", standIn.value("select sum(STK_QTY) from HH7_LINE L join HH7_MAS M on M.REC_KEY = L.MAS_REC_KEY where M.SRC_DOC_ID = 'B1'"));
    }

    @Test
    public void boxTakesOneSupplierAndNoMoreThanIsLeft() throws Exception {
        openBox("B1");
        scan("4710000000035"); // the tape goes back to SUP03
        scan("4710000000011"); // a pen goes back to SUP02
        // The pen is refused because the box already holds an item of SUP03, and the toast names
        // that supplier.
        assertEquals("当前商品属于另外一个供应商，不可以装在同一个箱子 [SUP03]", standIn.toast());
        scan("4710000000035");
        // A second tape is more than is left, so only one tape was outstanding.
        assertEquals(a.getString(R.string.string_message_over_qty), standIn.dialog());
        // Only STK003 is picked in B1, with 1; the refused pen never became a picked line.
        assertEquals("[{\"STK_ID\":\"STK003\",\"STK_QTY\":\"1\"}]", query("select STK_ID, STK_QTY from HH7_LINE L"
                + " join HH7_MAS M on M.REC_KEY = L.MAS_REC_KEY where M.SRC_DOC_ID = 'B1' and L.PICK_FLG = 'Y'"));
    }

    @Test
    public void nothingPackedIsNotCompletedAndUndoDropsTheBoxes() throws Exception {
        openBox("B1");
        click(R.id.btnComplete);
        // A box with nothing scanned is not completed.
        assertEquals(a.getString(R.string.string_message_no_item_picked), standIn.dialog());
        standIn.confirm();
        // Popping the back stack leaves the box screen for the document.
        a.getFragmentManager().popBackStack();
        standIn.settle();

        click(R.id.btnComplete);
        standIn.confirm();
        // With no box packed, completing the document leaves its HH7_MAS row at status A.
        assertEquals("[{\"STATUS\":\"A\"}]", query("select STATUS from HH7_MAS where HH_TYPE = 'HH7INVOUTRSJ'"));

        click(R.id.btnUndo);
        standIn.confirm();
        assertEquals(a.getString(R.string.string_success), standIn.toast());
        // Undo removes every HH7_MAS row, including the empty box.
        assertEquals("[{\"N\":\"0\"}]", query("select count(*) as N from HH7_MAS"));
    }
}
