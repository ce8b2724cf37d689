/*
 * Hosts the RNSSJ screens. onCreate reads the HH_TYPE and APP_CODE extras from the launching
 * Intent and, on a fresh start, places a RnssjMainFragment built from them in
 * rnssjActivityRelativeLayout. The activity implements each hosted fragment's listener interface,
 * which RnssjDetailFragment's onAttach requires, and ignores the callbacks.
 */
package com.bririren.epb_handheld.rnssj;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class RnssjActivity extends AppCompatActivity implements RnssjMainFragment.OnFragmentInteractionListener,
        RnssjEditFragment.OnFragmentInteractionListener, RnssjDetailFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rnssj);

        Intent oIntent = getIntent();
        // getStringExtra returns null when an extra is absent, so these fields can end up null
        // instead of their "" defaults.
        sHH_TYPE = oIntent.getStringExtra("HH_TYPE");
        sAPP_CODE = oIntent.getStringExtra("APP_CODE");

        if (savedInstanceState == null) {
            showFragment();
        }
    }
    /**
     * Runs on the first onCreate only; on recreation the restored fragments stay.
     */
    private void showFragment() {
        RnssjMainFragment oFragment = RnssjMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction oFragmentTransaction = getFragmentManager().beginTransaction();
        oFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The "mainFragment" tag lets this fragment be found later through findFragmentByTag.
        oFragmentTransaction.replace(R.id.rnssjActivityRelativeLayout, oFragment, "mainFragment");
        oFragmentTransaction.commit();
    }

    /**
     * Callbacks from every hosted fragment arrive here and do nothing.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {}
}
