package com.bririren.epb_handheld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.EditText;

import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.entity.EpbUser;
import com.bririren.epb_handheld.stocktakeoffline.DatabaseManager;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import epbstub.EpbServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule shared by the parts: starts the server stand-in on a free loopback port, points the
 * app at it, signs in the seeded user (ADMIN at org 01, location HQ) as a login would, and runs
 * AsyncTasks in line so that settle() brings every reply onto the screen.
 */
public class StandIn extends ExternalResource {
    private ActivityController<? extends Activity> controller;
    public EpbServer server;
    public EpbApplication app;

    @Override
    protected void before() throws Throwable {
        server = EpbServer.start(0);
        app = (EpbApplication) RuntimeEnvironment.getApplication();
        app.m_epbSetting.m_url = server.url();
        EpbUser user = app.m_epbInfo.m_epbUser;
        user.userId = "ADMIN";
        user.userName = "Administrator";
        user.orgId = "01";
        user.locId = "HQ";
        user.adminFlg = true;
        user.logined = true;
        // and the settings the menu reads at sign-in
        app.m_epbSetting.m_picture_url = new JSONObject(HttpClient.invoke(server.url() + "getSetting", ""))
                .getJSONObject("data").getString("picture_url");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device database is a process-wide singleton: each test gets its own, as a new
        // install would.
        Field db = DatabaseManager.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        // So is FileProvider's cache of its roots, which lie in each test's own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Starts an activity with the extras AppInvoke gives its code (extras: name, value, ...). */
    public <T extends Activity> T start(Class<T> cls, String... extras) {
        Intent intent = new Intent(app, cls);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<T> started = Robolectric.buildActivity(cls, intent).setup();
        controller = started;
        settle();
        return started.get();
    }

    /** Turns the device: the activity started last is destroyed and made again from its saved state. */
    public Activity rotate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** Runs what the main thread has queued: replies of the tasks, fragment changes, dialogs. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text and presses Enter, as a scanner does. */
    public void scan(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Presses the positive button of the dialog showing last (Yes, OK) and lets it run. */
    public void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Presses Yes on the dialog showing last and turns the device while the request it sends is on its way. */
    public Activity confirmWhileTurning() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // Yes is handled, its reply not yet
        return rotate();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog showing last, or null. */
    public String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The first column of the stand-in's first row for the query ("" for NULL). */
    public String value(String sql, Object... params) throws Exception {
        JSONObject row = server.query(sql, params).getJSONObject(0);
        return row.length() == 0 ? "" : row.getString(row.keys().next());
    }
}
