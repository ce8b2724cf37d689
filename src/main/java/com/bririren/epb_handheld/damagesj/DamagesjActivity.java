/*
 * An activity that reads the HH_TYPE and APP_CODE extras and, on first creation, puts the main
 * fragment into its layout container. It implements the interaction interfaces its fragments
 * require, because at least DamagesjDetailFragment throws in onAttach when the host lacks them.
 */
package com.bririren.epb_handheld.damagesj;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import android.net.Uri;
import com.bririren.epb_handheld.lov.LovFragment;

public class DamagesjActivity extends AppCompatActivity
        implements DamagesjDetailFragment.OnFragmentInteractionListener,
        DamagesjEditFragment.OnFragmentInteractionListener,
        DamagesjMainFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    /**
     * getStringExtra returns null for a missing extra, so these fields can end up null despite
     * their "" defaults.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damagesj);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // savedInstanceState is null only on first creation. Skipping this on recreation avoids
        // adding a second main fragment over the restored one.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        // newInstance takes the app code first and the type second.
        Fragment fragment = DamagesjMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Nothing is added to the back stack, so Back leaves the activity. On recreation the
        // restored fragments are kept.
        fragmentTransaction.replace(R.id.damagesjActivityRelativeLayout,fragment,"mainFragment");
        fragmentTransaction.commit();
    }

    /**
     * Intentionally empty. It exists only to satisfy the listener check in the fragments'
     * onAttach.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
