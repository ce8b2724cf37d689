/*
 * Hosts the stock-in screens. It reads HH_TYPE and APP_CODE from the launching intent and places
 * the main fragment in the layout container on first creation. It also serves as the interaction
 * listener that the four fragment types declare.
 */
package com.bririren.epb_handheld.mlstockin;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class MlstockinActivity extends AppCompatActivity
        implements MlstockinStockinFragment.OnFragmentInteractionListener,
        MlstockinStockmoveFragment.OnFragmentInteractionListener,
        MlstockinChangbinFragment.OnFragmentInteractionListener,
        MlstockinDetailFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mlstockin);

        //取得Intent物件
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, so these fields can end up null
        // despite their "" defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // On a restore the fragment manager re-creates the fragment it already holds, so a second
        // replace would throw that one away for a fresh instance.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        MlstockinMainFragment mlstockinMainFragment = MlstockinMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.mlstockinActivityRelativeLayout, mlstockinMainFragment,"mainFragment");
        transaction.commit();
    }

    /**
     * Intentionally does nothing with the Uri a fragment passes.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
