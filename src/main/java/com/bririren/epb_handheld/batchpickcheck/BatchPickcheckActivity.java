/*
 * Hosts the batch pick-check screens. It reads the handheld type, app code and app name from the
 * launching intent and, on first creation, puts a query fragment in its container. It implements
 * each listed fragment's interaction interface with one empty callback.
 */
package com.bririren.epb_handheld.batchpickcheck;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BatchPickcheckActivity extends AppCompatActivity
        implements BatchPickcheckDetailFragment.OnFragmentInteractionListener
        ,BatchPickcheckEditFragment.OnFragmentInteractionListener
        ,BatchPickcheckEditBatchFragment.OnFragmentInteractionListener
        , BatchPickcheckQueryFragment.OnFragmentInteractionListener
        , BatchPickcheckQueryListFragment.OnFragmentInteractionListener
        , LovFragment.OnFragmentInteractionListener{
    private String sHH_TYPE="";
    private String sAPP_CODE="";
    private String sAPP_NAME="";
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batchpickcheck);
        Intent intent= getIntent();
        this.sHH_TYPE=intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE=intent.getStringExtra("APP_CODE");
        this.sAPP_NAME=intent.getStringExtra("APP_NAME");
        // The fragment manager restores fragments itself after recreation, so a new query fragment
        // is added only on first creation.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            ((BatchPickcheckQueryFragment) getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = sAPP_NAME;
        }
    }

    /**
     * Shared by all six listener interfaces; every fragment interaction is ignored.
     */
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Runs on the first onCreate only. replace swaps out any fragment already in the container, and no back
     * stack entry is added, so Back leaves the activity.
     */
    private void showFragment(){
        BatchPickcheckQueryFragment fragment = BatchPickcheckQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        fragment.sAPP_NAME=this.sAPP_NAME;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.batchpickcheckActivityRelativeLayout,fragment, "queryFragment");
        transaction.commit();
    }
}
