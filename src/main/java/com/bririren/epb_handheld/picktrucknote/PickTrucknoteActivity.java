/*
 * Hosts the pick truck note screens. It reads the handheld type and app code from the launching
 * intent and passes them to the main fragment, which it puts into its layout only on first
 * creation. It is the callback target for every fragment listed in its implements clause.
 */
package com.bririren.epb_handheld.picktrucknote;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

/**
 * PickTrucknote Activity.
 */
public class PickTrucknoteActivity extends AppCompatActivity
    implements PickTrucknoteDetailFragment.OnFragmentInteractionListener
    , PickTrucknoteEditFragment.OnFragmentInteractionListener
    , PickTrucknoteMainFragment.OnFragmentInteractionListener
        , PickTrucknoteTrucknoteLineFragment.OnFragmentInteractionListener
        , LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picktrucknote);
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so these fields lose their
        // empty-string defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // After recreation the FragmentManager restores the fragments itself, so adding the main
        // fragment again would put a second one in the layout.
        if (savedInstanceState == null) {
            showFragment();
        }
    }
    private void showFragment() {
        PickTrucknoteMainFragment fragment = PickTrucknoteMainFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.picktrucknoteActivityRelativeLayout, fragment, "mainFragment");
        transaction.commit();
    }
    /**
     * One method satisfies all five listener interfaces, because each declares the same signature;
     * every call is ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
