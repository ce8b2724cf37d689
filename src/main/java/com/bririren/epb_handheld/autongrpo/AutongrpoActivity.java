/*
 * Hosts the auto-pick screen for one application code and handheld type and opens it on a query
 * fragment. `onCreate` copies the `HH_TYPE`, `APP_CODE` and `APP_NAME` extras from the starting
 * intent into fields. Those values are then handed to `AutongrpoQueryFragment`, which fills the
 * layout container.
 */
package com.bririren.epb_handheld.autongrpo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

/**
 * Implementing every fragment's listener interface is what lets those fragments attach here;
 * `AutongrpoDetailFragment.onAttach`, for one, throws if its context lacks its interface.
 */
public class AutongrpoActivity extends AppCompatActivity
        implements AutongrpoDetailFragment.OnFragmentInteractionListener,
            AutongrpoEditFragment.OnFragmentInteractionListener,
                AutongrpoQueryFragment.OnFragmentInteractionListener,
                AutongrpoQueryListFragment.OnFragmentInteractionListener,
                LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autongrpo);
        Intent intent = getIntent();
        this.sHH_TYPE = intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE = intent.getStringExtra("APP_CODE");
        this.sAPP_NAME = intent.getStringExtra("APP_NAME");
        // On recreation the fragment manager restores the existing query fragment, so a new one is
        // added only on a first launch; otherwise two would stack in the container.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        Fragment fragment = AutongrpoQueryFragment.newInstance(this.sAPP_CODE,this.sHH_TYPE);
        ((AutongrpoQueryFragment)fragment).sAPP_NAME = this.sAPP_NAME;
        // Assumes `getArguments()` is non-null; the bundle copy is kept by the fragment across
        // recreation, while the field set above is not.
        fragment.getArguments().putString("sAPP_NAME", this.sAPP_NAME);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.autongrpoActivityRelativeLayout, fragment, "queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
