/*
 * Reads HH_TYPE, APP_CODE and APP_NAME from the launching intent and, only on a fresh start, puts
 * the query fragment into the activity's layout. The detail, edit, batch, query, query-list and
 * LOV fragments this activity can host call back through the listener interfaces it implements.
 * All of those interfaces share one callback signature, which is empty here.
 */
package com.bririren.epb_handheld.autonfgrwo;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class AutonFgrwoActivity extends AppCompatActivity
        implements AutonFgrwoDetailFragment.OnFragmentInteractionListener,
        AutonFgrwoEditFragment.OnFragmentInteractionListener, AutonFgrwoEditBatchFragment.OnFragmentInteractionListener,
        AutonFgrwoQueryFragment.OnFragmentInteractionListener,AutonFgrwoQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener{

    /**
     * These fields are filled from intent extras in onCreate; getStringExtra returns null for a
     * missing extra, which replaces the empty default.
     */
    private String sHH_TYPE ="";
    private String sAPP_CODE ="";
    private String sAPP_NAME ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autonfgrwo);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");

        sAPP_CODE = intent.getStringExtra("APP_CODE");

        sAPP_NAME = intent.getStringExtra("APP_NAME");

        // On recreation the fragment manager restores the fragment it already holds, so adding the
        // query fragment again would stack a duplicate.
        if (savedInstanceState == null) {
            this.showFragment();
        }

    }

    private void showFragment() {
        // Values set as plain fields are lost when the fragment is recreated, while the argument
        // bundle survives; APP_NAME is therefore also written into the arguments.
        AutonFgrwoQueryFragment autonfgrwoQueryFragment = AutonFgrwoQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        autonfgrwoQueryFragment.sHH_TYPE=sHH_TYPE;
        autonfgrwoQueryFragment.sAPP_CODE=sAPP_CODE;
        autonfgrwoQueryFragment.sAPP_NAME=sAPP_NAME;
        autonfgrwoQueryFragment.getArguments().putString("sAPP_NAME", sAPP_NAME);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replace swaps out whatever the container holds, and the "queryFragment" tag lets the
        // fragment be found again by tag.
        transaction.replace(R.id.autonfgrwoActivityRelativeLayout, autonfgrwoQueryFragment
                ,"queryFragment"
        );
        transaction.commit();
    }


    /**
     * One empty method satisfies every listener interface above, because they all declare this
     * same signature.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
