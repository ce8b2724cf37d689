/*
 * Reads HH_TYPE and APP_CODE from the launching intent. On first creation it places the main
 * fragment, built from those two values, into the activity's layout with a fade transition. It
 * implements the listener interfaces of its fragments and of the LOV fragment so they can attach,
 * since the detail fragment's onAttach throws for a host without its listener. Its
 * onFragmentInteraction ignores every call.
 */
package com.bririren.epb_handheld.grnosrcsj;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import android.net.Uri;
import com.bririren.epb_handheld.lov.LovFragment;

public class GrnosrcsjActivity extends AppCompatActivity
        implements GrnosrcsjDetailFragment.OnFragmentInteractionListener,
        GrnosrcsjEditFragment.OnFragmentInteractionListener,
        GrnosrcsjMainFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE   = "";
    private String sAPP_CODE  = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grnosrcsj);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, which replaces the "" defaults.
        sHH_TYPE   = intent.getStringExtra("HH_TYPE");
        sAPP_CODE  = intent.getStringExtra("APP_CODE");

        // A recreated activity keeps the fragments restored from its saved state.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        // The arguments go in the order APP_CODE, then HH_TYPE.
        Fragment fragment = GrnosrcsjMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag lets the fragment be found later; this transaction is not added to the back
        // stack.
        fragmentTransaction.replace(R.id.grnosrcsjActivityRelativeLayout, fragment, "mainFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
