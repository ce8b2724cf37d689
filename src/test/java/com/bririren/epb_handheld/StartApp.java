/*
 * Launches the app the way a device would and reports what it shows. It replaces m_epbInfo,
 * dropping the user that StandIn signed in, so the launcher starts with no one signed in. It then
 * asks the package manager for the launcher intent and builds that activity. If start.user is set,
 * it fills the login fields and clicks login. Last, it walks the visible views, printing each
 * text, and renders the decor view to a PNG; settle() after each step lets server replies reach
 * the screen first.
 */
package com.bririren.epb_handheld;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the server stand-in on 127.0.0.1 and the launcher activity that the
 * manifest names, under Robolectric as the app's host. Prints what the screen shows and writes
 * target/start.png. With -Dstart.user and -Dstart.password it signs in first, as a user would.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        standIn.app.m_epbInfo = new com.bririren.epb_handheld.entity.EpbInfo();
        Intent launcher = standIn.app.getPackageManager().getLaunchIntentForPackage(standIn.app.getPackageName());
        // The class is loaded by the component's name, and asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launcher).setup().get();
        standIn.settle();
        String user = System.getProperty("start.user");
        if (user != null) {
            ((EditText) a.findViewById(R.id.userIdEditText)).setText(user);
            ((EditText) a.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
            a.findViewById(R.id.loginButton).performClick();
            standIn.settle();
        }
        System.out.println("EPB server stand-in at " + standIn.server.url() + ", " + cls.getSimpleName() + " shows:");
        print(a.getWindow().getDecorView());
        View root = a.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out, and NATIVE graphics mode
        // lets draw() produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Shows the text, else the hint in brackets, else nothing; e.g. an empty EditText with
            // hint "User" prints "(User)". Buttons print too, being TextViews.
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!text.isEmpty()) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
