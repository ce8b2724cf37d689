/*
 * Hosts the bin replacement screens. It reads the HH_TYPE and APP_CODE extras from the launching
 * intent and, on first creation only, puts a query fragment built from them into the layout
 * container. It is the listener for the edit, query, detail and lov fragments, but it ignores
 * their callbacks.
 */
package com.bririren.epb_handheld.binreplacement;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BinReplacementActivity extends AppCompatActivity implements BinReplacementEditFragment.OnFragmentInteractionListener,
                                                                         BinReplacementQueryFragment.OnFragmentInteractionListener,
                                                                         BinReplacementDetailFragment.OnFragmentInteractionListener,
                                                                         LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binreplacement);
        Intent it = getIntent();
        // getStringExtra returns null when the extra is absent, which replaces the "" defaults
        // above.
        this.sHH_TYPE = it.getStringExtra("HH_TYPE");
        this.sAPP_CODE = it.getStringExtra("APP_CODE");
        // Skipped when restoring, because the fragment manager brings back the existing fragment
        // and a second replace would build a new query fragment.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void showFragment(){
        BinReplacementQueryFragment fragment = BinReplacementQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag lets the query fragment be looked up later by name as well as by container.
        ft.replace(R.id.binreplacementActivityRelativeLayout, fragment, "queryFragment");
        ft.commit();
    }
}
