/*
 * Exercises the mail screen: writing a new mail to a picked user, replying to an inbox mail,
 * refusing a mail with no recipient, and keeping drafts and sends across rotations. Tests read
 * EP_MAIL through standIn.server.query, which returns a JSONArray of rows whose fields are read by
 * column name. The click and pick helpers settle after acting, so queued work has run before
 * anything is checked. type moves focus off the field once the text is set.
 */
package com.bririren.epb_handheld.haemail;

import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HaEmailTest {
    @Rule
    public StandIn standIn = new StandIn();

    private HaEmailActivity start() {
        // The extras are alternating names and values that select the mail app.
        return standIn.start(HaEmailActivity.class, "HH_TYPE", "HAEMAIL", "APP_CODE", "HAEMAIL", "APP_NAME", "Email");
    }

    private void click(HaEmailActivity a, int id) {
        // The settle after the click lets any work the click queued finish before the test goes
        // on.
        a.findViewById(id).performClick();
        standIn.settle();
    }

    private void pick(HaEmailActivity a, int listId, int position) {
        ListView list = (ListView) a.findViewById(listId);
        // The row view is built for the position and passed along with the position and id 0, as a
        // tapped row would deliver them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        standIn.settle();
    }

    /** Types into the field and leaves it for the next one. */
    private void type(HaEmailActivity a, int id, String text, int next) {
        EditText field = (EditText) a.findViewById(id);
        // Focus goes on the field before setText and on next after it, so anything that acts when
        // the field loses focus sees the new text.
        field.requestFocus();
        field.setText(text);
        a.findViewById(next).requestFocus();
    }

    @Test
    public void mailToAPickedUserReachesTheirInbox() throws Exception {
        HaEmailActivity a = start();
        click(a, R.id.btnNew);
        click(a, R.id.btnTO);
        pick(a, R.id.listView, 1); // ADMIN, USER1, group WH
        // Subject and message are each left by moving focus to the other field.
        type(a, R.id.txtSUBJECT, "Truck late", R.id.txtMESSAGE);
        type(a, R.id.txtMESSAGE, "Arrives at 3", R.id.txtSUBJECT);
        click(a, R.id.btnSend);

        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        // Exactly one mail must reach USER1. It must come from ADMIN and carry the typed message,
        // and its TO_LIST must hold the user id followed by the bracketed description.
        JSONArray mail = standIn.server.query("select FROM_USER_ID, TO_LIST, MESSAGE from EP_MAIL where TO_USER_ID = 'USER1'");
        assertEquals(1, mail.length());
        assertEquals("ADMIN", mail.getJSONObject(0).getString("FROM_USER_ID"));
        assertEquals("USER1[Warehouse user]", mail.getJSONObject(0).getString("TO_LIST"));
        assertEquals("Arrives at 3", mail.getJSONObject(0).getString("MESSAGE"));
    }

    @Test
    public void replyToAnInboxMailGoesToItsSender() throws Exception {
        HaEmailActivity a = start();
        // Picking the first inbox row loads that mail, with subject Stock count, into the edit
        // fields.
        pick(a, R.id.haemailMainFragmentListView, 0);
        assertEquals("Stock count", ((EditText) a.findViewById(R.id.txtSUBJECT)).getText().toString());
        click(a, R.id.btnReply);
        // Reply must fill txtTO with the sender and its bracketed name.
        assertEquals("ADMIN[Administrator]", ((EditText) a.findViewById(R.id.txtTO)).getText().toString());
        click(a, R.id.btnSend);

        // Index 1 of ADMIN's mails in REC_KEY order is the new reply, after the mail already
        // there, and its subject gets the RE: prefix.
        assertEquals("RE:Stock count", standIn.server.query("select SUBJECT from EP_MAIL where TO_USER_ID = 'ADMIN' order by REC_KEY")
                .getJSONObject(1).getString("SUBJECT"));
    }

    @Test
    public void mailWithoutRecipientIsNotSent() throws Exception {
        HaEmailActivity a = start();
        click(a, R.id.btnNew);
        click(a, R.id.btnSend);
        // The message is compared verbatim, and EP_MAIL must still hold only its one starting row.
        assertEquals("Please select some contacts", standIn.dialog());
        assertEquals(1, standIn.server.query("select 1 from EP_MAIL").length());
    }

    @Test
    public void replyIsKeptWhenTheDeviceTurns() throws Exception {
        // The mail is opened and the device turns before Reply and again before Send, so both the
        // open mail and the reply draft must survive recreation.
        pick(start(), R.id.haemailMainFragmentListView, 0);
        HaEmailActivity a = (HaEmailActivity) standIn.rotate();
        click(a, R.id.btnReply);
        a = (HaEmailActivity) standIn.rotate();
        click(a, R.id.btnSend);

        assertEquals("RE:Stock count", standIn.server.query("select SUBJECT from EP_MAIL where TO_USER_ID = 'ADMIN' order by REC_KEY")
                .getJSONObject(1).getString("SUBJECT"));
    }

    @Test
    public void textStillBeingTypedIsSentAndKeptWhenTheDeviceTurns() throws Exception {
        HaEmailActivity a = start();
        click(a, R.id.btnNew);
        click(a, R.id.btnTO);
        pick(a, R.id.listView, 1);
        type(a, R.id.txtSUBJECT, "Truck late", R.id.txtMESSAGE);
        ((EditText) a.findViewById(R.id.txtMESSAGE)).setText("Arrives at 3");
        // The message was set with focus still on it and the device turns at once. Then the
        // subject is changed while it has focus, so the send must take both texts as they stand in
        // the fields.
        a = (HaEmailActivity) standIn.rotate();
        ((EditText) a.findViewById(R.id.txtSUBJECT)).requestFocus();
        ((EditText) a.findViewById(R.id.txtSUBJECT)).setText("Truck very late");
        click(a, R.id.btnSend);

        // Subject and message are joined with a bar so that one value checks both.
        assertEquals("Truck very late|Arrives at 3", standIn.value("select SUBJECT || '|' || MESSAGE from EP_MAIL where TO_USER_ID = 'USER1'"));
    }

    @Test
    public void mailSentWhileTheDeviceTurnsArrives() throws Exception {
        HaEmailActivity a = start();
        click(a, R.id.btnNew);
        click(a, R.id.btnTO);
        pick(a, R.id.listView, 1);
        type(a, R.id.txtSUBJECT, "Truck late", R.id.txtMESSAGE);
        // Send is clicked without a settle and the device turns at once, yet the mail must still
        // reach EP_MAIL with the typed subject.
        a.findViewById(R.id.btnSend).performClick();
        standIn.rotate(); // while the mail is sent

        assertEquals("Truck late", standIn.value("select SUBJECT from EP_MAIL where TO_USER_ID = 'USER1'"));
    }
}
