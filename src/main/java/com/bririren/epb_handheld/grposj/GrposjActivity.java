/*
 * Hosts the grposj screens in one activity: it reads the HH_TYPE and APP_CODE extras from the
 * launching intent and, on first creation only, puts a GrposjQueryFragment built from them into
 * the layout container. It implements the fragments' listener interfaces so those fragments can
 * attach to it.
 */
package com.bririren.epb_handheld.grposj;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import android.net.Uri;
import com.bririren.epb_handheld.lov.LovFragment;

public class GrposjActivity extends AppCompatActivity
        implements GrposjDetail2Fragment.OnFragmentInteractionListener,
        GrposjDetail2PalletFragment.OnFragmentInteractionListener,
        GrposjDetailFragment.OnFragmentInteractionListener,
        GrposjEdit2Fragment.OnFragmentInteractionListener,
        GrposjEditFragment.OnFragmentInteractionListener,
        GrposjQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grposj);

        Intent i = getIntent();
        sHH_TYPE = i.getStringExtra("HH_TYPE");
        sAPP_CODE = i.getStringExtra("APP_CODE");

        // The fragment manager restores the fragments already shown after a recreation, so the
        // query fragment is created and placed only when there is no saved state.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment(){
        GrposjQueryFragment grposjQueryFragment = GrposjQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The replace is not added to the back stack, so pressing back from the query screen
        // leaves the activity rather than returning to an empty container.
        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjQueryFragment, "queryFragment");
        fragmentTransaction.commit();
    }

    /**
     * The body is empty; the method exists so the activity passes attach checks such as
     * GrposjDetail2Fragment's onAttach, which throws unless the host implements the listener.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
