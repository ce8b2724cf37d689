/*
 * Hosts the change-price label screen. onCreate reads the HH_TYPE and APP_CODE extras from the
 * launching intent, and showFragment then hands them to a new ChangepricesjFragment placed in the
 * activity's layout. The fields are set on the fragment before the transaction commits, so the
 * fragment already holds them when it starts running.
 */
package com.bririren.epb_handheld.changepricesj;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class ChangepricesjActivity extends AppCompatActivity
        implements ChangepricesjFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepricesj);

        Intent intent =getIntent();
        // getStringExtra returns null when an extra is absent, and that null replaces the
        // empty-string defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE= intent.getStringExtra("APP_CODE");

        showFragment();

    }

    private void showFragment() {
        ChangepricesjFragment changepricesjFragment = ChangepricesjFragment.newInstance();
        changepricesjFragment.sAPP_CODE=sAPP_CODE;
        changepricesjFragment.sHH_TYPE=sHH_TYPE;


        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replace rather than add, so a second call swaps in a fresh fragment under the same tag
        // instead of stacking another one.
        fragmentTransaction.replace(R.id.changepricesjActivityRelativeLayout, changepricesjFragment, "changepricesjFragment");
        fragmentTransaction.commit();
    }

    /**
     * The fragment's listener interface requires this method; interactions are ignored here.
     */
    public void onFragmentInteraction(Uri uri) {
    }
}
