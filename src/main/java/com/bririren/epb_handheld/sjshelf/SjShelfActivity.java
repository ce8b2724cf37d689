/*
 * Hosts the shelf screens. It reads the APP_CODE and HH_TYPE extras from the launching intent and,
 * on first creation, places either the edit fragment or the input fragment in the main layout. It
 * also serves as the interaction listener that each of the four shelf fragments requires of its
 * host.
 */
package com.bririren.epb_handheld.sjshelf;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class SjShelfActivity extends AppCompatActivity
        implements SjShelfEditFragment.OnFragmentInteractionListener,
        SjShelfEdit2Fragment.OnFragmentInteractionListener,
        SjShelfDetailFragment.OnFragmentInteractionListener,
        SjShelfInputFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sjshelf);

        Intent newIntent = getIntent();
        // getStringExtra returns null for a missing extra, which replaces the empty-string
        // defaults.
        sHH_TYPE = newIntent.getStringExtra("HH_TYPE");
        sAPP_CODE = newIntent.getStringExtra("APP_CODE");

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and showing another would replace it.
        if (savedInstanceState == null) {
            showFragment();
        }

    }

    /**
     * Only APP_CODE "HASHELFSJ" opens the edit fragment; any other value, including a missing
     * extra, opens the input fragment. Both use the tag "mainFragment".
     */
    private void showFragment(){
        if ("HASHELFSJ".equals(sAPP_CODE)) {
            SjShelfEditFragment sjShelfEditFragment = SjShelfEditFragment.newInstance(sAPP_CODE);
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            trans.replace(R.id.sjshelfActivityRelativeLayout, sjShelfEditFragment, "mainFragment");
            trans.commit();
        } else {
            SjShelfInputFragment sjShelfInputFragment = SjShelfInputFragment.newInstance(sAPP_CODE);
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            trans.replace(R.id.sjshelfActivityRelativeLayout, sjShelfInputFragment, "mainFragment");
            trans.commit();
        }
    }

    /**
     * Shared callback for all four fragment listener interfaces; it ignores the uri.
     */
    public void onFragmentInteraction(Uri uri) {
    }
}
