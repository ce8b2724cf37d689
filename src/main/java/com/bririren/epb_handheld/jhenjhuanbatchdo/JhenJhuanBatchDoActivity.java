/*
 * Hosts the batch delivery-order screens. It reads HH_TYPE, APP_CODE and APP_NAME from the
 * launching intent. On a fresh start it places a query fragment in the layout container. After
 * re-creation it only finds the edit fragment again by its tag, so key presses can be passed to
 * it. It implements each hosted fragment's listener interface, which the detail fragment's
 * onAttach requires.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class JhenJhuanBatchDoActivity extends AppCompatActivity
        implements JhenJhuanBatchDoDetailFragment.OnFragmentInteractionListener,
                JhenJhuanBatchDoEditFragment.OnFragmentInteractionListener,
                JhenJhuanBatchDoEditBatchFragment.OnFragmentInteractionListener ,
                JhenJhuanBatchDoQueryFragment.OnFragmentInteractionListener,
                JhenJhuanBatchDoQueryListFragment.OnFragmentInteractionListener ,
                LovFragment.OnFragmentInteractionListener{

    /**
     * Replaced in onCreate by the intent extras. getStringExtra gives null for an absent extra, so
     * these empty defaults do not survive a missing value.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jhenjhuanbatchdo);

        Intent intent = getIntent();
        this.sHH_TYPE = intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE = intent.getStringExtra("APP_CODE");
        this.sAPP_NAME = intent.getStringExtra("APP_NAME");

        // After re-creation the fragment manager restores the fragments itself, so only the
        // editFragment reference has to be looked up again.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            // editFragment is a plain field and is lost on re-creation; looking it up by tag
            // restores key forwarding. It is null if no edit fragment was ever added under that
            // tag.
            editFragment = (JhenJhuanBatchDoEditFragment) getFragmentManager().findFragmentByTag("editFragment");
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are forwarded only while the edit fragment's container is in the current layout and
        // the fragment is visible. The event always reaches super as well, so the return value
        // never reflects what the fragment did with it.
        if (null != findViewById(R.id.fragment_jhenjhuanbatchdo_edit) ) {
            if(null!=editFragment) {
                if(editFragment.isVisible()) {
                    editFragment.onKeyDown(keyCode, event);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFragment(){

        JhenJhuanBatchDoQueryFragment queryFragment = JhenJhuanBatchDoQueryFragment.newInstance(
                sAPP_CODE,
                sHH_TYPE);
        // The app name is set straight on the fragment's field, not through newInstance, so it is
        // not part of the fragment's argument bundle.
        queryFragment.sAPP_NAME=this.sAPP_NAME;


        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag "queryFragment" lets the fragment be found again with findFragmentByTag. replace
        // removes whatever the container held before.
        fragmentTransaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, queryFragment, "queryFragment");
        fragmentTransaction.commit();
    }

    /**
     * Public so it can be assigned from outside this class. onKeyDown reads it, and onCreate
     * refills it by tag after re-creation.
     */
    public JhenJhuanBatchDoEditFragment editFragment=null;
}
