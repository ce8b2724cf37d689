/*
 * Hosts the invtrn1 screens. On first creation it reads the HH_TYPE and APP_CODE extras from the
 * launching intent and puts an Invtrn1MainFragment built from them, tagged "mainFragment", into
 * the layout container with a fade transition. When the activity is re-created from saved state it
 * adds nothing, so the FragmentManager's restored fragments are shown. Its onFragmentInteraction
 * callback does nothing.
 */
package com.bririren.epb_handheld.invtrn1;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class Invtrn1Activity extends AppCompatActivity
        implements Invtrn1DetailFragment.OnFragmentInteractionListener,
        Invtrn1EditFragment.OnFragmentInteractionListener,
        Invtrn1MainFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener{
    private String sHH_TYPE ="";
    private String sAPP_CODE ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invtrn1);
        Intent it = getIntent();
        sHH_TYPE = it.getStringExtra("HH_TYPE");
        sAPP_CODE = it.getStringExtra("APP_CODE");
        // Skipping this on restore stops a second main fragment from replacing the one the
        // FragmentManager has already put back.
        if (savedInstanceState == null) {
            showFragment();
        }

    }

    private void showFragment(){
        Fragment fragment = Invtrn1MainFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invtrn1ActivityRelativeLayout, fragment, "mainFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
