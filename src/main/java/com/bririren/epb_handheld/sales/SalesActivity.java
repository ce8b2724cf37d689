/*
 * Hosts the sales screens. onCreate reads the HH_TYPE and APP_CODE extras from the launching
 * Intent and, only on a fresh start, places a SalesMainFragment built from them in
 * salesActivityRelativeLayout under the tag "mainFragment". The activity implements the
 * interaction listener of each sales fragment and of LovFragment so it can host them, and ignores
 * every callback.
 */
package com.bririren.epb_handheld.sales;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class SalesActivity extends AppCompatActivity implements SalesDetailFragment.OnFragmentInteractionListener, SalesEditFragment.OnFragmentInteractionListener, SalesMainFragment.OnFragmentInteractionListener, SalesPosFragment.OnFragmentInteractionListener, SalesConditionFragment.OnFragmentInteractionListener, SalesAddressFragment.OnFragmentInteractionListener, SalesAddressSelectFragment.OnFragmentInteractionListener, SalesFunctionFragment.OnFragmentInteractionListener, SalesEditFragmentPlu.OnFragmentInteractionListener, SalesEditFragmentUom.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales);

        Intent oIntent = getIntent();
        // getStringExtra returns null when an extra is missing, which replaces the "" defaults.
        sHH_TYPE = oIntent.getStringExtra("HH_TYPE");
        sAPP_CODE = oIntent.getStringExtra("APP_CODE");

        // savedInstanceState is null only on a first launch. On recreation the fragment manager
        // restores the fragments itself, so adding another would put a duplicate on top.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    /**
     * Runs on the first onCreate only; on recreation the restored fragments are kept.
     */
    private void showFragment() {
        // APP_CODE is passed before HH_TYPE, in the same order RnssjActivity uses.
        SalesMainFragment oFragment = SalesMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction oFragmentTransaction = getFragmentManager().beginTransaction();
        oFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        oFragmentTransaction.replace(R.id.salesActivityRelativeLayout, oFragment, "mainFragment");
        // commit is asynchronous, so the fragment is added on a later pass of the main thread, not
        // within this call.
        oFragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
