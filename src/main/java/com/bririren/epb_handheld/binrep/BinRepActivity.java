/*
 * Hosts the BinRep screens. It reads the HH_TYPE and APP_CODE extras from the launching intent and
 * puts a BinRepQueryFragment built from them into the activity's layout container. It implements
 * the callback interfaces of the edit, query and LOV fragments with a single empty callback, which
 * the fragments' onAttach checks require.
 */
package com.bririren.epb_handheld.binrep;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BinRepActivity extends AppCompatActivity
        implements BinRepEditFragment.OnFragmentInteractionListener,
        BinRepQueryFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {


    /**
     * Set from the intent extras in onCreate; getStringExtra gives null when an extra was not
     * supplied.
     */
    private String sHH_TYPE= "";
    private String sAPP_CODE="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binrep);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // Only on first creation; on recreation the fragment manager restores its fragments, and
        // replacing again would discard the restored one.
        if (savedInstanceState == null) {
            showFragment();
        }
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    private void showFragment() {

        // Arguments go in APP_CODE, HH_TYPE order, the reverse of the field declarations.
        BinRepQueryFragment fragment = BinRepQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentTransaction t = this.getFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        t.replace(R.id.binrepActivityRelativeLayout, fragment,
                "queryFragment");

        t.commit();

    }

}
