/*
 * Hosts the stock bin enquiry screens. It reads HH_TYPE and APP_CODE from the launching intent
 * and, on a fresh start, puts the query fragment into the layout container with those two values.
 * It also acts as the interaction listener its fragments require, through a callback that does
 * nothing.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class StockBinEnquiryActivity extends AppCompatActivity
        implements StockBinEnquiryBinTransferFragment.OnFragmentInteractionListener, StockBinEnquiryBinModifyFragment.OnFragmentInteractionListener
        , StockBinEnquiryQueryFragment.OnFragmentInteractionListener, StockBinEnquiryQueryListFragment.OnFragmentInteractionListener
        , LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stockbinenquiry);
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, so the empty-string defaults of
        // both fields are replaced by null in that case.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // On recreation the fragment manager restores the earlier fragments by itself, so adding
        // the query fragment again would stack a second copy over them.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        StockBinEnquiryQueryFragment fragment = StockBinEnquiryQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.stockbinenquiryActivityRelativeLayout, fragment, "queryFragment");
        transaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
