/*
 * Hosts the SKU info screen: it reads the HH_TYPE and APP_CODE extras from the launching intent
 * and puts the query fragment into the layout container, where that fragment later swaps in a list
 * fragment. It must serve as the interaction listener that both fragments require when they
 * attach.
 */
package com.bririren.epb_handheld.sjskuinfo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class SjSkuInfoActivity extends AppCompatActivity
        implements SjSkuInfoQueryFragment.OnFragmentInteractionListener,
        SjSkuInfoQueryListFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sjskuinfo);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // On a restore the fragment manager re-adds the saved fragments itself, so adding one here
        // again would stack a duplicate query screen.
        if (savedInstanceState == null) {
            this.showFragment();
        }
    }

    private void showFragment() {
        Fragment mainFragment = SjSkuInfoQueryFragment.newInstance( sAPP_CODE );
        FragmentTransaction mainFragmentTransaction = getFragmentManager().beginTransaction();
        mainFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mainFragmentTransaction.replace(R.id.sjskuinfoActivityRelativeLayout, mainFragment, "mainFragment");
        mainFragmentTransaction.commit();
    }

    public void onFragmentInteraction(Uri uri) {
    }
}
