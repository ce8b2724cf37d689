/*
 * Hosts the bin take plan screens: it reads HH_TYPE and APP_CODE from the launching intent and, on
 * a fresh start only, puts the query fragment into the activity's container. It implements each
 * fragment's interaction listener so that the fragments' attach-time checks pass, and the shared
 * callback does nothing.
 */
package com.bririren.epb_handheld.bintakeplan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BintakeplanActivity extends AppCompatActivity
        implements BintakeplanDetailByBinFragment.OnFragmentInteractionListener,
        BintakeplanEditByBinFragment.OnFragmentInteractionListener,
        BintakeplanQueryFragment.OnFragmentInteractionListener,
        BintakeplanQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public BintakeplanActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bintakeplan);

        Intent intent = getIntent();
        // getStringExtra returns null when the launcher did not supply the extra, so both fields
        // can end up null rather than empty.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // On recreation the fragment manager restores the fragment that was already showing, so
        // adding it again would stack a second query fragment.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        Fragment fragment = BintakeplanQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace is committed without addToBackStack, so the query fragment is the bottom screen
        // and pressing Back from it leaves the activity.
        fragmentTransaction.replace(R.id.bintakeplanActivityRelativeLayout, fragment,
                "queryFragment");
        fragmentTransaction.commit();
    }

    /**
     * The callback is shared by every fragment listener this activity implements.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
