/*
 * Hosts the fragments of this flow. It reads HH_TYPE and APP_CODE from the launching intent and
 * hands them to the query fragment, which it places in the layout container. It implements every
 * fragment's interaction interface so that their onAttach checks pass, but it does nothing with
 * the callbacks.
 */
package com.bririren.epb_handheld.suhanggrpo;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class SuhangGrpoActivity extends AppCompatActivity implements SuhangGrpoDetailFragment.OnFragmentInteractionListener, SuhangGrpoEditFragment.OnFragmentInteractionListener, SuhangGrpoQueryFragment.OnFragmentInteractionListener, SuhangGrpoQueryListFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE ="";
    private String sAPP_CODE ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suhanggrpo);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // The query fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the fragment that was showing, and adding another would stack a
        // duplicate over it.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        SuhangGrpoQueryFragment suhangGrpoQueryFragment = SuhangGrpoQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.suhanggrpoActivityRelativeLayout, suhangGrpoQueryFragment, "queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
