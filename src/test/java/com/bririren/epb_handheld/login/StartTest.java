/*
 * Walks the main activity from the login screen through location choice, the grouped app menu and
 * the options menu, and also the offline login against the device database. Each test starts
 * signed out because signedOut replaces the user first. The screens are fragments inside
 * mainActivityRelativeLayout, read back through shown. List rows are clicked through tap. Server
 * settings are changed with standIn.server.update before the login that has to see them.
 */
package com.bririren.epb_handheld.login;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.entity.EpbUser;
import com.bririren.epb_handheld.grpo.GrpoActivity;
import com.bririren.epb_handheld.stocktakeoffline.DatabaseManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void signedOut() {
        // A fresh EpbUser means no signed-in state is left for this test to start from.
        standIn.app.m_epbInfo.m_epbUser = new EpbUser();
    }

    /**
     * Fills user and password and presses login; the caller reads whichever fragment or list
     * follows.
     */
    private MainActivity login(String user, String password) {
        MainActivity a = standIn.start(MainActivity.class);
        ((EditText) a.findViewById(R.id.userIdEditText)).setText(user);
        ((EditText) a.findViewById(R.id.passwordEditText)).setText(password);
        a.findViewById(R.id.loginButton).performClick();
        standIn.settle();
        return a;
    }

    /**
     * The fragment found here tells which screen the login flow has reached.
     */
    private Fragment shown(MainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.mainActivityRelativeLayout);
    }

    private void tap(ListView list, int position) {
        // The row view is built by the adapter for the click, and the position also serves as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        standIn.settle();
    }

    @Test
    public void loginPicksALocationAndTheMenuOpensAnApp() {
        MainActivity a = login("ADMIN", "1234");
        ListView locations = (ListView) a.findViewById(R.id.locationFragmentListView);
        // ADMIN has two locations, so the list is shown; tapping the first sets HQ and marks the
        // user logined.
        assertEquals(2, locations.getAdapter().getCount());
        tap(locations, 0);
        assertEquals("HQ", standIn.app.getInfo().m_epbUser.locId);
        assertTrue(standIn.app.getInfo().m_epbUser.logined);

        ListView menu = (ListView) a.findViewById(R.id.menuFragmentListView);
        assertEquals(7, menu.getAdapter().getCount()); // six groups and Exit
        tap(menu, 0);
        ListView receiving = (ListView) a.findViewById(R.id.menuFragmentListView);
        assertEquals(15, receiving.getAdapter().getCount()); // 14 apps and Back
        // Row text is the app code, two spaces, then the app name.
        assertEquals("HAGRPOAUTON  GRPO (Auto-Numbering)", ((TextView) receiving.getAdapter().getView(1, null, receiving).findViewById(R.id.itemAppNameTextView)).getText().toString());
        tap(receiving, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GrpoActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries HH_TYPE HH7GRPO and APP_CODE HAGRPO, which differ, so a menu row has
        // to hold both.
        assertEquals("HH7GRPO", started.getStringExtra("HH_TYPE"));
        assertEquals("HAGRPO", started.getStringExtra("APP_CODE"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        MainActivity a = login("ADMIN", "bad");
        // The toast shows the server's own message and the login screen stays.
        assertEquals("Incorrect user or password", standIn.toast());
        assertTrue(shown(a) instanceof LoginFragment);
    }

    @Test
    public void oneLocationGoesStraightToTheUsersOwnMenu() throws Exception {
        // With SYS_HHCHECKPRI at Y the menu comes from USER1's own apps, and USER1's single
        // location skips the list and sets HQ.
        standIn.server.update("update EP_SYS_SETTING set SETTING_VALUE = 'Y' where SETTING_ID = 'SYS_HHCHECKPRI'");
        MainActivity a = login("USER1", "1234");
        assertEquals("HQ", standIn.app.m_epbInfo.m_epbUser.locId);
        ListView menu = (ListView) a.findViewById(R.id.menuFragmentListView);
        assertEquals(3, menu.getAdapter().getCount()); // Receiving, Inventory, Exit
        tap(menu, 0);
        // The privilege is removed after the Receiving list is shown; the tap is still refused, so
        // the check is made when an app is opened and not only when the list is built.
        standIn.server.update("delete from EP_USER_APP where APP_CODE = 'HAGRPO'");
        tap((ListView) a.findViewById(R.id.menuFragmentListView), 0);
        assertEquals(a.getString(R.string.string_no_privilige), standIn.dialog());
        // No activity was started after the refusal.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void theLastLoginIsRememberedOnTheLoginScreen() {
        login("USER1", "1234");
        // The user is reset without a logout, and the next start fills both fields from the last
        // login, password included.
        standIn.app.m_epbInfo.m_epbUser = new EpbUser(); // a later start, signed out
        MainActivity a = standIn.start(MainActivity.class);
        assertEquals("USER1", ((EditText) a.findViewById(R.id.userIdEditText)).getText().toString());
        assertEquals("1234", ((EditText) a.findViewById(R.id.passwordEditText)).getText().toString());
    }

    @Test
    public void loginLocationAndMenuSurviveTurningTheDevice() {
        standIn.start(MainActivity.class);
        // Rotated on the login, location and menu screens in turn, each tap going to the activity
        // rotate returned; the Receiving group still lists 15 rows.
        MainActivity a = (MainActivity) standIn.rotate();
        ((EditText) a.findViewById(R.id.userIdEditText)).setText("ADMIN");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("1234");
        a.findViewById(R.id.loginButton).performClick();
        standIn.settle();
        a = (MainActivity) standIn.rotate();
        tap((ListView) a.findViewById(R.id.locationFragmentListView), 0);
        a = (MainActivity) standIn.rotate();
        tap((ListView) a.findViewById(R.id.menuFragmentListView), 0);
        assertEquals(15, ((ListView) a.findViewById(R.id.menuFragmentListView)).getAdapter().getCount());
    }

    @Test
    public void serverSettingIsCheckedAndSaved() {
        MainActivity a = standIn.start(MainActivity.class);
        shadowOf(a).clickMenuItem(R.id.menu_setting);
        standIn.settle();
        EditText url = (EditText) a.findViewById(R.id.urlEditText);
        // Port 1 on the loopback address cannot be reached, giving the no-network toast; the
        // server's real URL is then stored as m_url.
        url.setText("http://127.0.0.1:1/EPB_HANDHELD_EPB/handheld/");
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        assertEquals(a.getString(R.string.string_message_no_return_network), standIn.toast());

        url.setText(standIn.server.url());
        a.findViewById(R.id.btnOK).performClick();
        standIn.settle();
        assertEquals(standIn.server.url(), standIn.app.getSetting().m_url);
    }

    @Test
    public void newerServerVersionOffersTheUpdate() throws Exception {
        // Raising HH_VER_NUM on the server makes the login end on PatchFragment, which shows
        // btnUpdate.
        standIn.server.update("update EP_SYS_SETTING set SETTING_VALUE = '458' where SETTING_ID = 'HH_VER_NUM'");
        MainActivity a = login("ADMIN", "1234");
        assertTrue(shown(a) instanceof PatchFragment);
        assertNotNull(a.findViewById(R.id.btnUpdate));
    }

    @Test
    public void logoutReturnsToLoginAndForgetsTheUser() {
        MainActivity a = login("USER1", "1234");
        shadowOf(a).clickMenuItem(R.id.menu_logout);
        // Logout goes back to LoginFragment and blanks userId; exit then finishes the activity.
        standIn.settle();
        assertTrue(shown(a) instanceof LoginFragment);
        assertEquals("", standIn.app.getInfo().m_epbUser.userId);
        shadowOf(a).clickMenuItem(R.id.menu_exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsBothVersionsAndLoginInfoTheSignedInUser() {
        MainActivity a = login("USER1", "1234");
        shadowOf(a).clickMenuItem(R.id.menu_about);
        standIn.settle();
        // Each dialog is read with getLatestDialog, so it is checked right after its menu item
        // opens it.
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Server version:  4.57", ((TextView) about.findViewById(R.id.txtServerVersion)).getText().toString());
        assertEquals("Client version:  4.57.B", ((TextView) about.findViewById(R.id.txtClientVersion)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.menu_login_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("USER1", ((TextView) info.findViewById(R.id.txtUSER_ID)).getText().toString());
        assertEquals("HQ", ((TextView) info.findViewById(R.id.txtLOC_ID)).getText().toString());
    }

    @Test
    public void offlineLoginUsesTheDownloadedUsersAndShowsTheOfflineMenu() {
        SQLiteDatabase db = DatabaseManager.getInstance(standIn.app).db;
        // Only the device database is used; EP_USER and EP_USER_LOC are emptied so USER1, with its
        // one login location HQ, is the only offline user.
        db.execSQL("delete from EP_USER");
        db.execSQL("delete from EP_USER_LOC");
        db.execSQL("insert into EP_USER (REC_KEY, USER_ID, USER_PWD, NAME, ADMIN_FLG) values (1, 'USER1', '7110eda4d09e062aa5e4a390b0a572ac0d2c0220', 'Warehouse user', 'N')");
        // EP_ORG and EP_LOC use insert or replace, so a row already held under REC_KEY 1 is
        // overwritten instead of failing the insert.
        db.execSQL("insert or replace into EP_ORG (REC_KEY, ORG_ID, NAME, CURR_ID) values (1, '01', 'Head office', 'HKD')");
        db.execSQL("insert or replace into EP_LOC (REC_KEY, LOC_ID, ORG_ID, NAME) values (1, 'HQ', '01', 'Head quarter')");
        db.execSQL("insert into EP_USER_LOC (REC_KEY, USER_ID, LOC_ID, LOGIN_FLG) values (1, 'USER1', 'HQ', 'Y')");
        MainActivity a = standIn.start(MainActivity.class);
        ((CheckBox) a.findViewById(R.id.chkOffline)).setChecked(true);
        ((EditText) a.findViewById(R.id.userIdEditText)).setText("USER1");
        ((EditText) a.findViewById(R.id.passwordEditText)).setText("1234");
        // With chkOffline ticked the login uses these tables and ends on MenuOfflineFragment with
        // two rows.
        a.findViewById(R.id.loginButton).performClick();
        standIn.settle();
        assertTrue(shown(a) instanceof MenuOfflineFragment);
        assertEquals(2, ((ListView) a.findViewById(R.id.menuFragmentListView)).getAdapter().getCount());
        a = standIn.start(MainActivity.class); // the next start goes straight to the offline menu
        assertTrue(shown(a) instanceof MenuOfflineFragment);
        // The user is flagged loginedOffline and not logined, which is the state the second start
        // shows the offline menu with.
        assertTrue(standIn.app.getInfo().m_epbUser.loginedOffline);
        assertFalse(standIn.app.getInfo().m_epbUser.logined);
    }
}
