/*
 * Hosts the replenishment screens. It reads HH_TYPE and APP_CODE from the launching intent, and on
 * first creation only, places an edit fragment built from the app code into the layout container.
 * On recreation the fragment manager restores the fragment already there, so skipping showFragment
 * when there is saved state avoids stacking a second copy.
 */
package com.bririren.epb_handheld.replenishmentsj;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class ReplenishmentsjActivity extends AppCompatActivity
        implements ReplenishmentsjEditFragment.OnFragmentInteractionListener,
        ReplenishmentsjDetailFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replenishmentsj);
        // get "HH_TYPE" and "APP_CODE" parameter values from intent
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so the empty-string defaults do
        // not survive a missing extra.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        ReplenishmentsjEditFragment fragment = ReplenishmentsjEditFragment.newInstance(sAPP_CODE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The fragment is not added to the back stack, so Back leaves the activity rather than
        // emptying the container.
        transaction.replace(R.id.replenishmentsjActivityRelativeLayout, fragment, "mainFragment");
        transaction.commit();
    }

    /**
     * Required by both listener interfaces. The Uri is ignored.
     */
    public void onFragmentInteraction(Uri uri) {
    }
}
