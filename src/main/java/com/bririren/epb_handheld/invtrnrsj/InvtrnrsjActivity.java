/*
 * Entry screen for this document flow. It reads the HH_TYPE and APP_CODE intent extras and, on a
 * fresh start, puts the query fragment into the activity's container, where later screens replace
 * one another. It implements the listeners of the flow's fragments so that a fragment casting its
 * host, as the list fragment does in onAttach, accepts it. The shared callback does nothing.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import android.net.Uri;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.login.LoginEmpFragment;

public class InvtrnrsjActivity extends AppCompatActivity
        implements InvtrnrsjDetailFragment.OnFragmentInteractionListener,
        InvtrnrsjEditFindFragment.OnFragmentInteractionListener,
        InvtrnrsjEditFragment.OnFragmentInteractionListener,
        InvtrnrsjQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener,
        LoginEmpFragment.OnFragmentInteractionListener {

    /**
     * Both hold the extras read in onCreate. getStringExtra returns null for an absent extra,
     * which replaces these empty defaults.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invtrnrsj);

        Intent it = getIntent();
        sHH_TYPE = it.getStringExtra("HH_TYPE");
        sAPP_CODE = it.getStringExtra("APP_CODE");

        // After re-creation the fragment manager restores the fragments itself, so the query
        // fragment is added only on a fresh start and the restored one stays in place.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        InvtrnrsjQueryFragment queryFragment = InvtrnrsjQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, queryFragment, "queryFragment");
        // This transaction is not added to the back stack, so the query fragment is the bottom
        // screen of the flow.
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
