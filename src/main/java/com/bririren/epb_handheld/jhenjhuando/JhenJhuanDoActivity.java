/*
 * Hosts the screens of this flow: it reads the HH_TYPE, APP_CODE and APP_NAME extras from the
 * launching intent and starts on a query fragment built from them. It implements the listener
 * interface of each fragment it hosts, and the single callback does nothing.
 */
package com.bririren.epb_handheld.jhenjhuando;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class JhenJhuanDoActivity extends AppCompatActivity
        implements JhenJhuanDoDetailFragment.OnFragmentInteractionListener,
        JhenJhuanDoEditFragment.OnFragmentInteractionListener,
        JhenJhuanDoQueryFragment.OnFragmentInteractionListener,
        JhenJhuanDoQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "", sAPP_CODE = "", sAPP_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jhenjhuando);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        sAPP_NAME = intent.getStringExtra("APP_NAME");

        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment it already holds and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void showFragment() {
        JhenJhuanDoQueryFragment queryFragment = JhenJhuanDoQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        // The name is set straight on the fragment's field after newInstance, not passed as an
        // argument like the code and type.
        queryFragment.sAPP_NAME = sAPP_NAME;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes whatever is already in the container and tags the new fragment
        // "queryFragment".
        transaction.replace(R.id.jhenjhuandoActivityRelativeLayout, queryFragment, "queryFragment");
        transaction.commit();
    }
}
