/*
 * Hosts the trucknotesj screens: it reads the app type and code from the launching intent and, on
 * first creation, places the main fragment in its container. It implements the interaction
 * listener of each of its eight fragments, because a fragment such as the box detail screen throws
 * in onAttach when its host lacks that interface.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import android.net.Uri;

public class TrucknotesjActivity extends AppCompatActivity
        implements TrucknotesjBoxDetailFragment.OnFragmentInteractionListener,
        TrucknotesjBoxListFragment.OnFragmentInteractionListener,
        TrucknotesjDetailFragment.OnFragmentInteractionListener,
        TrucknotesjEditFragment.OnFragmentInteractionListener,
        TrucknotesjMainFragment.OnFragmentInteractionListener,
        TrucknotesjQueryListFragment.OnFragmentInteractionListener,
        TrucknotesjSourceDetailFragment.OnFragmentInteractionListener,
        TrucknotesjTruckFragment.OnFragmentInteractionListener {
    //APP資訊
    private String sHH_TYPE = "";//APP類型
    private String sAPP_CODE = "";//APP代號

    //////////////////////////////////////////////////////////////////////////////////////////////函式
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trucknotesj);

        Intent intent = getIntent();
        //特定資訊
        this.sHH_TYPE = intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE = intent.getStringExtra("APP_CODE");

        // After recreation the fragment manager restores the fragments itself, so adding the main
        // fragment again would place a second copy.
        if (savedInstanceState == null) {
            showFragment();
        }

    }

    private void showFragment() {
        TrucknotesjMainFragment fragment = TrucknotesjMainFragment.newInstance(sAPP_CODE, sHH_TYPE);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Not added to the back stack, so back from the main screen leaves the activity.
        fragmentTransaction.replace(R.id.trucknotesjActivityRelativeLayout, fragment, "mainFragment");
        fragmentTransaction.commit();
    }

    /**
     * Interactions sent by the fragments are accepted and ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
