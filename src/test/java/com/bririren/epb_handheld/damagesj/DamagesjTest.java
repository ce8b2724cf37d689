/*
 * Runs a damage document through its screens. Pressing New opens a document. Scanning the item by
 * barcode or by code adds quantity to a line, and scanning a reason code into the PROJ_ID field
 * sets the reason. A photo taken through the camera intent is attached to the line. Complete
 * answers a question and, when the document passes its checks, takes the quantity out of store
 * S01's stock. Stock, lines and attachments are read back from the server. The tests also cover a
 * missing reason, quantity over stock, reopening an open document, and rotation.
 */
package com.bririren.epb_handheld.damagesj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Damage (HADAMAGESJ): items scanned with a reason and a photo; the complete takes them out of the store. */
@RunWith(RobolectricTestRunner.class)
public class DamagesjTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The screen is started with HH_TYPE and APP_CODE extras and New is pressed, so a document is
     * open before anything is scanned.
     */
    private DamagesjActivity newDamage() {
        DamagesjActivity a = standIn.start(DamagesjActivity.class, "HH_TYPE", "HH7DAMAGESJ", "APP_CODE", "HADAMAGESJ"); // AppInvoke gives no APP_NAME
        a.findViewById(R.id.btnNew).performClick();
        standIn.settle();
        return a;
    }

    private String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Store S01 holds 100 of STK001 before any damage; the assertions below compare against that
     * figure.
     */
    private String stock() throws Exception {
        return standIn.value("select STK_QTY from INVQTY where STORE_ID = 'S01' and STK_ID = 'STK001'");
    }

    /** Complete, answering yes to its question. */
    private void complete(Activity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Complete shows either a question with a No button or a one-button message when it
        // refuses. Only the question is answered here, so a refusal message stays open for
        // standIn.dialog() to read.
        if (d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE) {
            standIn.confirm();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void damagedItemsWithReasonAndPhotoLeaveTheStore() throws Exception {
        DamagesjActivity a = newDamage();
        EditText input = (EditText) a.findViewById(R.id.txtInput);
        // The barcode finds STK001, and the BIN_ID field shows the store's 100. Scanning the same
        // item again by its code adds to the line, giving 2.
        standIn.scan(input, "4710000000011");
        assertEquals("STK001", text(a, R.id.txtSTK_ID));
        assertEquals("100", text(a, R.id.txtBIN_ID)); // the store's stock
        standIn.scan(input, "STK001");
        assertEquals("2", text(a, R.id.txtUOM_QTY));
        // Scanning R01 into the PROJ_ID field sets the reason, and its name is filled in next to
        // it.
        standIn.scan((EditText) a.findViewById(R.id.txtPROJ_ID), "R01");
        assertEquals("Broken in store", text(a, R.id.txtPROJ_NAME));

        a.findViewById(R.id.btnPhoto).performClick(); // the camera writes the photo where the app asked
        // The screen starts the camera for a result. The file it wants is named by the
        // EXTRA_OUTPUT Uri in that intent.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 8×8 bitmap compressed as JPEG at quality 90 gives the show step below a file it can
        // decode, under the name taken from the Uri.
        try (FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The result carries no data, so the screen must work from the file it named itself. The
        // attachment row then links that file name to STK001.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        standIn.settle();
        assertEquals(out.getLastPathSegment() + " STK001",
                standIn.value("select FILE_NAME || ' ' || STK_ID as F from HH7_LINE_ATTACH"));
        a.findViewById(R.id.btnPhotoShow).performClick();
        standIn.settle();
        // A drawable in the photo view shows the file written above was read back.
        assertNotNull(((ImageView) a.findViewById(R.id.imageviewPhoto)).getDrawable());
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();

        complete(a);
        // Only the completed document has STATUS P, so its DOC_ID is the one the success message
        // names.
        String docId = standIn.value("select DOC_ID from HH7_MAS where STATUS = 'P'");
        assertEquals(a.getString(R.string.string_success) + "," + a.getString(R.string.string_doc_id) + ":" + docId, standIn.dialog());
        // Stock drops by the damaged quantity: 100 − 2 = 98. The line keeps the reason code in its
        // STORE_ID column next to quantity 2.
        assertEquals("98", stock());
        assertEquals("R01 2", standIn.value("select STORE_ID || ' ' || STK_QTY as L from HH7_LINE"));
    }

    @Test
    public void noReasonOrMoreThanTheStockIsNotCompleted() throws Exception {
        DamagesjActivity a = newDamage();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        // Only an item was scanned and no reason was given, so complete refuses with the reason
        // prompt.
        complete(a);
        assertEquals("请输入原因", standIn.dialog());

        standIn.scan((EditText) a.findViewById(R.id.txtPROJ_ID), "R02");
        // 101 is more than the 100 held, so complete refuses. Stock stays 100, and the document
        // keeps status A.
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), "101");
        complete(a);
        assertEquals("Item STK001: store S01 holds less than the quantity damaged", standIn.dialog());
        assertEquals("100", stock());
        assertEquals("A", standIn.value("select STATUS from HH7_MAS"));

        // A second screen is started without New. Its query lists the one open document, and
        // clicking the row reloads the line with the 101 entered before.
        DamagesjActivity b = standIn.start(DamagesjActivity.class, "HH_TYPE", "HH7DAMAGESJ", "APP_CODE", "HADAMAGESJ");
        b.findViewById(R.id.btnQuery).performClick(); // the open damage is listed and taken up again
        standIn.settle();
        ListView list = (ListView) b.findViewById(R.id.damagesjMainFragmentListView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        standIn.settle();
        assertEquals("101", text(b, R.id.txtUOM_QTY));
    }

    @Test
    public void unknownItemOrReasonIsReported() {
        DamagesjActivity a = newDamage();
        // An unknown item is reported by toast. An unknown reason such as R99 is reported by
        // dialog, with the same text.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.toast());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK002");
        standIn.scan((EditText) a.findViewById(R.id.txtPROJ_ID), "R99");
        assertEquals(a.getString(R.string.string_message_no_find_item), standIn.dialog());
    }

    @Test
    public void theDamageAndItsDetailOutliveTurningTheDevice() {
        DamagesjActivity a = newDamage();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // The rotation happens with the detail view open. Back and a further scan then give 2,
        // which proves the line scanned before rotation was kept.
        Activity b = standIn.rotate();
        b.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        standIn.scan((EditText) b.findViewById(R.id.txtInput), "STK001");
        assertEquals("2", text(b, R.id.txtUOM_QTY));
    }
}
