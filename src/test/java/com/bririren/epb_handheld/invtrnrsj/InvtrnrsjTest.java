/*
 * Covers the return-transfer-in screen in its two ways of working, chosen after the document
 * number is scanned: pick mode, which receives lines and completes, and scan mode, which counts
 * each scan and can attach camera photos to a line. Other tests cover undo behind an employee
 * password, rotation on the choice, edit and line-list screens, and stepping through a line's
 * photos. Results are read from HH7_LINE, HH7_MAS, HH7_LINE_ATTACH and INVTRNRLINE through
 * standIn.value.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Return transfer in (HAINVTRNRSJ): receive line by line and complete, or scan by scan on the server with photos. */
@RunWith(RobolectricTestRunner.class)
public class InvtrnrsjTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Finds the transfer by its number and picks the way to receive it (btnStartPick or btnStartScan). */
    private InvtrnrsjActivity open(String docId, int option) {
        InvtrnrsjActivity a = standIn.start(InvtrnrsjActivity.class, "HH_TYPE", "HH7INVTRNRSJ", "APP_CODE", "HAINVTRNRSJ", "APP_NAME", "Return Stock Transfer In");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), docId);
        // option is a button id, clicked only after the document scan so that the transfer is
        // already found.
        a.findViewById(option).performClick();
        standIn.settle();
        return a;
    }

    /**
     * Takes any Activity and a view id, so it serves every screen of the test.
     */
    private void scan(Activity a, int field, String text) {
        standIn.scan((EditText) a.findViewById(field), text);
    }

    @Test
    public void shortLineNeedsAProjectThenTheReceiptIsBooked() throws Exception {
        InvtrnrsjActivity a = open("TRR0001", R.id.btnStartPick);
        scan(a, R.id.txtInput, "4710000000011");
        // One line is received at 5 and the other is left untouched.
        scan(a, R.id.txtUOM_QTY, "5");
        a.findViewById(R.id.btnComplete).performClick();
        // Completing with a short line asks for a project first instead of booking.
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_input_proj), standIn.dialog());

        scan(a, R.id.txtPROJ_ID, "PJ01"); // the red notebooks not received go to the project
        // The project id lands in STORE_ID of the short STK002 line.
        assertEquals("PJ01", standIn.value("select STORE_ID from HH7_LINE where STK_ID = 'STK002'"));
        // With the project set, completing books the receipt after the confirm.
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals(a.getString(R.string.string_message_success_doc_id) + standIn.value("select DOC_ID from HH7_MAS"), standIn.dialog());
        // The lines of transfer 1711 in REC_KEY order get IN_STK_QTY 5 and 0, and the HH7_MAS
        // STATUS becomes P.
        assertEquals("5 0", standIn.value("select listagg(IN_STK_QTY, ' ') within group (order by REC_KEY) from INVTRNRLINE where MAS_REC_KEY = 1711"));
        assertEquals("P", standIn.value("select STATUS from HH7_MAS"));
    }

    @Test
    public void scansAreCountedOnTheServerUpToTheTransferQuantity() throws Exception {
        InvtrnrsjActivity a = open("TRR0001", R.id.btnStartScan);
        scan(a, R.id.txtInput, "4710000000028");
        scan(a, R.id.txtInput, "STK002");
        // After two scans the quantity field shows 2.
        assertEquals("2", ((EditText) a.findViewById(R.id.txtSTK_QTY)).getText().toString());
        scan(a, R.id.txtInput, "STK002");
        // A third STK002 scan is refused with a dialog naming the limit 2.
        assertEquals("Item STK002 is over the quantity to receive [2]", standIn.dialog());
        scan(a, R.id.txtInput, "STK003");
        // An item not on the document gives a toast naming the document's DOC_ID.
        assertEquals("Item STK003 is not on document " + standIn.value("select DOC_ID from HH7_MAS"), standIn.toast());
        // HH7_LINE keeps STK002 at quantity 2 with PICK_FLG Y after the refusals.
        assertEquals("2 Y", standIn.value("select STK_QTY || ' ' || PICK_FLG from HH7_LINE where STK_ID = 'STK002'"));

        a.findViewById(R.id.btnPhoto).performClick(); // the camera writes the photo where the app asked
        // The camera intent is taken from the shadow instead of being run, and a small JPEG is
        // written under EXTRA_OUTPUT's last path segment in external storage.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // RESULT_OK arrives with null data, so only the file at the requested place carries the
        // photo.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        standIn.settle();
        // HH7_LINE_ATTACH must record that file name against STK002, the line scanned last.
        assertEquals(out.getLastPathSegment() + " STK002", standIn.value("select FILE_NAME || ' ' || STK_ID from HH7_LINE_ATTACH"));
    }

    @Test
    public void receiptGoesOnAfterTheDeviceIsTurnedOnTheChoiceAndEditScreens() throws Exception {
        InvtrnrsjActivity a = standIn.start(InvtrnrsjActivity.class, "HH_TYPE", "HH7INVTRNRSJ", "APP_CODE", "HAINVTRNRSJ", "APP_NAME", "Return Stock Transfer In");
        scan(a, R.id.txtDOC_ID, "TRR0001");
        // The device turns after the document scan and again after pick mode is chosen, before any
        // line is entered.
        a = (InvtrnrsjActivity) standIn.rotate();
        a.findViewById(R.id.btnStartPick).performClick();
        standIn.settle();
        a = (InvtrnrsjActivity) standIn.rotate();
        scan(a, R.id.txtInput, "4710000000011");
        scan(a, R.id.txtUOM_QTY, "5");

        // The quantity typed after both rotations must still reach HH7_LINE for STK001.
        assertEquals("5", standIn.value("select STK_QTY from HH7_LINE where STK_ID = 'STK001'"));
    }

    @Test
    public void undoAsksForTheEmployeesPassword() throws Exception {
        InvtrnrsjActivity a = open("TRR0001", R.id.btnStartPick);
        a.findViewById(R.id.btnUndo).performClick();
        standIn.settle();
        // Undo asks for a confirm first, then shows the employee login.
        standIn.confirm();
        // The first password is refused with the password toast, and the one HH7_MAS row stays.
        scan(a, R.id.userIdEditText, "E001");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("9999");
        a.findViewById(R.id.loginButton).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_emp_password), standIn.toast());
        assertEquals("1", standIn.value("select count(*) from HH7_MAS"));

        ((EditText) a.findViewById(R.id.passwordEditText)).setText("1234");
        // The second password is accepted with the success toast, and the undo deletes the HH7_MAS
        // row.
        a.findViewById(R.id.loginButton).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_success), standIn.toast());
        assertEquals("0", standIn.value("select count(*) from HH7_MAS"));
    }

    @Test
    public void turningTheDeviceWhileALineIsTickedKeepsTheTick() throws Exception {
        InvtrnrsjActivity a = open("TRR0001", R.id.btnStartPick);
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        ListView lines = a.findViewById(R.id.dataFragmentListView);
        // Ticks the row at position 1, checked below as STK002, then turns the device before the
        // tick settles.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG).performClick();
        a = (InvtrnrsjActivity) standIn.rotate(); // while the tick is booked
        lines = a.findViewById(R.id.dataFragmentListView);
        // The new activity's list must show the tick, and HH7_LINE must hold Y.
        assertTrue(((CheckBox) lines.getAdapter().getView(1, null, lines).findViewById(R.id.chkPICK_FLG)).isChecked());
        assertEquals("Y", standIn.value("select PICK_FLG from HH7_LINE where STK_ID = 'STK002'"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the viewer decodes the photos
    public void previousAndNextStepThroughTheLinesPhotos() throws Exception {
        InvtrnrsjActivity a = open("TRR0001", R.id.btnStartScan);
        scan(a, R.id.txtInput, "STK002");
        for (int width = 8; width <= 10; width++) { // three photos, told apart by their width
            a.findViewById(R.id.btnPhoto).performClick();
            Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
            Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()))) {
                // Each pass writes a JPEG of the loop's width under the requested name and
                // delivers the result.
                Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
            }
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
            standIn.settle();
        }
        // The viewer opens on the line's photos; two Previous clicks from there must land on the
        // first photo, width 8.
        a.findViewById(R.id.btnPhotoShow).performClick();
        standIn.settle();
        ImageView photo = a.findViewById(R.id.imageviewPhoto);
        a.findViewById(R.id.btnPrevious).performClick();
        a.findViewById(R.id.btnPrevious).performClick();
        assertEquals(8, photo.getDrawable().getIntrinsicWidth());
        // Next then moves one step on, to width 9.
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(9, photo.getDrawable().getIntrinsicWidth());
    }
}
