/*
 * Starts the RNS screens by reading the HH_TYPE and APP_CODE extras from the launching intent and
 * passing them to RnsMainFragment. The main fragment is placed into the activity layout only on
 * first creation. The activity serves as the interaction listener for the detail, edit, main and
 * LOV fragments, and its onFragmentInteraction callback is empty.
 */
package com.bririren.epb_handheld.rns;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class RnsActivity extends AppCompatActivity implements RnsDetailFragment.OnFragmentInteractionListener,RnsEditFragment.OnFragmentInteractionListener,RnsMainFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE= "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rns);

        Intent intent = getIntent();
        // getStringExtra returns null for an absent extra, so these fields become null instead of
        // keeping their "" defaults.
        sHH_TYPE= intent.getStringExtra("HH_TYPE") ;
        sAPP_CODE=intent.getStringExtra("APP_CODE");
        // On recreation the FragmentManager restores the existing fragment itself, so adding it
        // again here would put a second copy on screen.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        RnsMainFragment fragment;
        fragment= RnsMainFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The fragment is not added to the back stack. The "mainFragment" tag lets it be found
        // later by tag.
        fragmentTransaction.replace(R.id.rnsActivityRelativeLayout, fragment,"mainFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {}
}
