/*
 * Hosts the Rnsrnsr screens: it reads HH_TYPE and APP_CODE from the launching intent and, on first
 * creation, shows a query fragment built from them. It implements each fragment's listener
 * interface because the detail fragment throws on attach to a host without one; the shared
 * callback does nothing.
 */
package com.bririren.epb_handheld.rnsrnsr;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class RnsrnsrActivity extends AppCompatActivity implements RnsrnsrDetailFragment.OnFragmentInteractionListener, RnsrnsrEditFragment.OnFragmentInteractionListener, RnsrnsrQueryFragment.OnFragmentInteractionListener, RnsrnsrQueryListFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rnsrnsr);
        Intent intent = getIntent();
        this.sHH_TYPE = intent.getStringExtra("HH_TYPE");
        this.sAPP_CODE = intent.getStringExtra("APP_CODE");
        // Only on first creation: after recreation the fragment manager restores the fragment
        // already shown, and replacing it here would throw away that restored state.
        if (savedInstanceState == null) {
            this.showFragment();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void showFragment() {
        // The factory takes the app code first and the HH type second, the reverse of the field
        // order above.
        RnsrnsrQueryFragment fragment = RnsrnsrQueryFragment.newInstance(this.sAPP_CODE, sHH_TYPE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rnsrnsrActivityRelativeLayout, fragment, "queryFragment");
        transaction.commit();
    }
}
