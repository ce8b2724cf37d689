/*
 * Hosts the batch stock-in screens, taking HH_TYPE, APP_CODE and APP_NAME from the launching
 * Intent. On first creation it places a query fragment in the container under the tag
 * "queryFragment". On recreation the fragment manager restores that fragment, and onCreate only
 * sets its app name again, because that name is set on a field rather than passed to newInstance.
 * The activity implements the listener interfaces of the stock-in fragments and LovFragment so
 * they can attach, and its callback does nothing.
 */
package com.bririren.epb_handheld.batchstockin;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BatchStockinActivity extends AppCompatActivity
        implements BatchStockinDetailFragment.OnFragmentInteractionListener,
        BatchStockinEditFragment.OnFragmentInteractionListener,
        BatchStockinEditBatchFragment.OnFragmentInteractionListener,
        BatchStockinQueryFragment.OnFragmentInteractionListener,
        BatchStockinQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener{

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batchstockin);

        Intent intent = getIntent();
        // getStringExtra returns null for an absent extra, replacing the empty-string defaults.
        this.sHH_TYPE = intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE = intent.getStringExtra("APP_CODE");
        this.sAPP_NAME = intent.getStringExtra("APP_NAME");

        // The bundle is null only on first launch; otherwise the restored query fragment is found
        // by the tag used in showFragment.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            ((BatchStockinQueryFragment) getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = sAPP_NAME;
        }
    }

    private void showFragment(){
        // App code and handheld type go through newInstance; the app name is assigned on the next
        // line.
        BatchStockinQueryFragment queryFragment = BatchStockinQueryFragment.newInstance(this.sAPP_CODE,this.sHH_TYPE);
        queryFragment.sAPP_NAME = this.sAPP_NAME;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Runs on first creation only. replace keeps one fragment in the container, and since it is not
        // on the back stack, Back leaves the activity.
        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, queryFragment, "queryFragment");
        fragmentTransaction.commit();
    }

    /**
     * Required by the implemented interfaces; interaction events from the fragments are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }


}
