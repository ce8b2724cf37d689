/*
 * Hosts the inbound screens. On first creation it reads HH_TYPE and APP_CODE from the launching
 * intent and puts InvinMainFragment into the container with a fade. It implements the fragments'
 * listener interfaces and ignores their callbacks.
 */
package com.bririren.epb_handheld.invin;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class InvinActivity extends AppCompatActivity
        implements
        InvinDetailFragment.OnFragmentInteractionListener,
        InvinEditFragment.OnFragmentInteractionListener,
        InvinMainFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invin);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which overwrites the empty-string
        // defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // On re-creation the fragment manager restores the existing fragment, so a new one is
        // built only the first time.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    /**
     * Show the invin main fragment.
     */
    private void showFragment() {
        // The arguments go in the order app code, then type.
        InvinMainFragment invinMainFragment =
                InvinMainFragment.newInstance(sAPP_CODE,sHH_TYPE);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invinActivityRelativeLayout,
                invinMainFragment, "mainFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
