/*
 * Hosts the warehouse-transfer screens. On a fresh start it places the query fragment in the
 * layout's container under the tag "queryFragment", and passes along the launch extras HH_TYPE,
 * APP_CODE and APP_NAME. It is the interaction listener that every child fragment requires in
 * onAttach, with an empty callback. It also relays hardware key presses to the edit fragment held
 * in editFragment while that fragment is visible.
 */
package com.bririren.epb_handheld.whtrnir;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class WhTrnIrActivity extends AppCompatActivity implements WhTrnIrDetailFragment.OnFragmentInteractionListener,
        WhTrnIrEditFragment.OnFragmentInteractionListener,
        WhTrnIrEditBatchFragment.OnFragmentInteractionListener,
        WhTrnIrQueryFragment.OnFragmentInteractionListener,
        WhTrnIrQueryListFragment.OnFragmentInteractionListener,
        WhTrnIrStkBinFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    /**
     * These are the three launch extras; getStringExtra yields null for an extra the Intent lacks,
     * which replaces these empty defaults.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME="";

    public WhTrnIrEditFragment editFragment = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are forwarded only when the edit container is in the current layout and the edit
        // fragment is shown. The event still reaches the default handling afterwards, whatever the
        // fragment did with it.
        if (findViewById(R.id.fragment_whtrnir_edit) != null) {

            if(editFragment != null)
                if (editFragment.isVisible())
                    editFragment.onKeyDown(keyCode, event);

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_whtrnir);

        Intent intent = this.getIntent();

        sHH_TYPE = intent.getStringExtra("HH_TYPE");

        sAPP_CODE = intent.getStringExtra("APP_CODE");

        sAPP_NAME = intent.getStringExtra("APP_NAME");


        // On recreation the framework restores the fragments itself, so no second query fragment
        // is added. sAPP_NAME is a plain field, not an argument, so it is set again on the
        // restored query fragment. editFragment is looked up by tag because the field starts null
        // in the new activity.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            ((WhTrnIrQueryFragment) getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = sAPP_NAME;
            editFragment = (WhTrnIrEditFragment) getFragmentManager().findFragmentByTag("editFragment");
        }
    }

    private void showFragment() {

        WhTrnIrQueryFragment queryFragment = WhTrnIrQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        queryFragment.sAPP_NAME = sAPP_NAME;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.whtrnirActivityRelativeLayout, queryFragment,"queryFragment");
        transaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
