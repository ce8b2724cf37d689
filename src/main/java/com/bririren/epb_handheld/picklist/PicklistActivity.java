/*
 * Hosts the pick-list screens. It takes HH_TYPE, APP_CODE and APP_NAME from the launching intent,
 * shows the query fragment on a fresh start, and passes key presses to the edit fragment while
 * that fragment is visible. Fragments call back through the listener interfaces it implements,
 * whose shared callback does nothing here.
 */
package com.bririren.epb_handheld.picklist;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class PicklistActivity extends AppCompatActivity implements PicklistDetailFragment.OnFragmentInteractionListener, PicklistEditFragment.OnFragmentInteractionListener, PicklistQueryFragment.OnFragmentInteractionListener, PicklistQueryListFragment.OnFragmentInteractionListener, PicklistStkBinFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    public PicklistEditFragment editFragment = null;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_picklist);

        Intent intent = this.getIntent();
        this.sHH_TYPE = intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE = intent.getStringExtra("APP_CODE");
        this.sAPP_NAME = intent.getStringExtra("APP_NAME");

        // On a fresh start the query fragment is created; after recreation the fragment manager
        // restores it, but its plain sAPP_NAME and sAPP_CODE fields are set again from the intent,
        // and editFragment is found again by tag.
        if (savedInstanceState == null) {
            this.showFragment();
        } else {
            ((PicklistQueryFragment) this.getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = this.sAPP_NAME;
            ((PicklistQueryFragment) this.getFragmentManager().findFragmentByTag("queryFragment")).sAPP_CODE = this.sAPP_CODE;
            this.editFragment = (PicklistEditFragment) this.getFragmentManager().findFragmentByTag("editFragment");
        }

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        //上下左右等键处理
        if (this.findViewById(R.id.fragment_picklist_edit) != null && this.editFragment != null && this.editFragment.isVisible()) {
            // The edit fragment's return value is ignored, so the activity's default key handling
            // always runs as well.
            this.editFragment.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFragment() {
        // The query fragment gets APP_CODE and HH_TYPE through newInstance and APP_NAME as a
        // field, and its tag queryFragment is what onCreate uses to find it after recreation.
        PicklistQueryFragment queryFragment = PicklistQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        queryFragment.sAPP_NAME = this.sAPP_NAME;
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.picklistActivityRelativeLayout, queryFragment, "queryFragment");
        transaction.commit();
    }

    @Override
    public void onFragmentInteraction(final Uri uri) {
    }
}
