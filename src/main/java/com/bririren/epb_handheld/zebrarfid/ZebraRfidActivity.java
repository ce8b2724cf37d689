/*
 * Hosts the RFID screen. It reads the HH_TYPE and APP_CODE extras, shows ZebraRfidMainFragment
 * with them, and closes only when the back key is pressed twice within two seconds.
 */
package com.bririren.epb_handheld.zebrarfid;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class ZebraRfidActivity extends AppCompatActivity implements ZebraRfidMainFragment.OnFragmentInteractionListener, ZebraRfidSettingFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zebrarfid);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // On recreation the FragmentManager restores the existing fragment, so the fragment is
        // created only on first launch.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        ZebraRfidMainFragment fragment = ZebraRfidMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace swaps out whatever is in the container. The tag "mainFragment" lets the fragment
        // be found by tag later.
        fragmentTransaction.replace(R.id.zebrarfidActivityRelativeLayout, fragment, "mainFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // exitTime starts at 0, so the first back press always shows the toast and records the
        // time; a second press within 2000 ms finishes the activity. Returning true consumes the
        // event, so the default back handling never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis()-exitTime) > 2000){
                String message = getString(R.string.string_message_press_again_exit);
                Toast.makeText(getApplicationContext(), message , Toast.LENGTH_SHORT).show();                                exitTime = System.currentTimeMillis();
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
