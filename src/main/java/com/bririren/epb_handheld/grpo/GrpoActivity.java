/*
 * Reads HH_TYPE and APP_CODE from the launching intent and, on first creation only, shows the
 * query fragment built from them, tagged "grQueryFragment", with a fade transition. It implements
 * the listener interfaces of the detail, edit, query, query-list and LOV fragments so they can
 * attach to it, and ignores every interaction they report.
 */
package com.bririren.epb_handheld.grpo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class GrpoActivity extends AppCompatActivity implements
        GrpoDetailFragment.OnFragmentInteractionListener,
        GrpoEditFragment.OnFragmentInteractionListener,
        GrpoQueryFragment.OnFragmentInteractionListener,
        GrpoQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE   = "";
    private String sAPP_CODE  = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grpo);

        Intent intent = getIntent();
        sHH_TYPE   = intent.getStringExtra("HH_TYPE");
        sAPP_CODE  = intent.getStringExtra("APP_CODE");

        // Skipped on recreation, so the fragment restored from saved state is not replaced by a
        // new query fragment.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        // The arguments go in the order APP_CODE, then HH_TYPE, and the transaction is not added
        // to the back stack.
        Fragment fragment = GrpoQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, fragment, "grQueryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
