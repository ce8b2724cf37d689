/*
 * Hosts the DOSO screens. On first creation it reads the HH_TYPE and APP_CODE extras from the
 * launching intent and puts a query fragment built from them into the layout container under the
 * tag "queryFragment". On recreation the fragment manager restores whichever fragment was showing.
 * The activity implements every child fragment's interaction listener, which their onAttach checks
 * require, but the shared callback does nothing.
 */
package com.bririren.epb_handheld.doso;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class DosoActivity extends AppCompatActivity implements DosoDetailFragment.OnFragmentInteractionListener
        , DosoEditFragment.OnFragmentInteractionListener
        , DosoQueryFragment.OnFragmentInteractionListener
        , DosoQueryListFragment.OnFragmentInteractionListener
        ,LovFragment.OnFragmentInteractionListener{

    /**
     * Both start empty, but onCreate overwrites them with getStringExtra, which gives null when
     * the extra is absent.
     */
    private String hhType = "";
    private String appCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doso);

        Intent startIntent = this.getIntent();
        hhType = startIntent.getStringExtra("HH_TYPE");
        appCode = startIntent.getStringExtra("APP_CODE");
        // Runs only on a fresh start; after a configuration change the restored fragment would
        // otherwise be covered by a second query fragment.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        DosoQueryFragment queryFragment = DosoQueryFragment.newInstance(this.appCode,this.hhType);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes any fragment already in the container, and no back stack entry is added
        // here.
        fragmentTransaction.replace(R.id.dosoActivityRelativeLayout,queryFragment,"queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
