/*
 * Hosts the invtrn2 screens. On first creation it reads the HH_TYPE and APP_CODE extras from the
 * launching intent and puts an Invtrn2QueryFragment built from them, tagged "queryFragment", into
 * the layout container with a fade transition. When re-created from saved state it adds nothing,
 * leaving the FragmentManager's restored fragments in place. It implements the listener interfaces
 * of the detail, edit, query, query-list and list-of-values fragments, and its
 * onFragmentInteraction callback does nothing.
 */
package com.bririren.epb_handheld.invtrn2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class Invtrn2Activity extends AppCompatActivity
        implements Invtrn2DetailFragment.OnFragmentInteractionListener,
        Invtrn2EditFragment.OnFragmentInteractionListener,
        Invtrn2QueryFragment.OnFragmentInteractionListener,
        Invtrn2QueryListFragment.OnFragmentInteractionListener ,
        LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE ="";
    private String sAPP_CODE ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invtrn2);
        Intent it = getIntent();
        // If an extra is missing, getStringExtra returns null, which replaces the empty-string
        // default.
        sHH_TYPE = it.getStringExtra("HH_TYPE");
        sAPP_CODE = it.getStringExtra("APP_CODE");
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment(){
        Fragment fragment = Invtrn2QueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The transaction is not added to the back stack, so pressing Back on this first screen
        // leaves the activity.
        fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, fragment,"queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
