/*
 * Hosts the bin transfer screens in binTransferActivityRelativeLayout. On first creation it reads
 * HH_TYPE and APP_CODE from the starting intent and shows a query fragment built with them. It
 * implements the interaction listener of each fragment it may host; the shared callback does
 * nothing.
 */
package com.bririren.epb_handheld.bintransfer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BinTransferActivity extends AppCompatActivity implements BinTransferEditFragment.OnFragmentInteractionListener,BinTransferQueryFragment.OnFragmentInteractionListener
        , BinTransferQueryListFragment.OnFragmentInteractionListener
        , BinTransferFragmentPlu.OnFragmentInteractionListener
        , LovFragment.OnFragmentInteractionListener {


    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bintransfer);

        Intent myIntent = getIntent();
        // getStringExtra returns null for an absent extra, which replaces the empty-string
        // defaults.
        sHH_TYPE = myIntent.getStringExtra("HH_TYPE");
        sAPP_CODE = myIntent.getStringExtra("APP_CODE");

        // Runs only on first creation; on recreation the manager restores the fragment that was
        // showing.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        BinTransferQueryFragment fragment = BinTransferQueryFragment.newInstance(this.sAPP_CODE, this.sHH_TYPE);
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Not added to the back stack, so Back from this first screen leaves the activity.
        fragmentTransaction.replace(R.id.binTransferActivityRelativeLayout, fragment, "queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
