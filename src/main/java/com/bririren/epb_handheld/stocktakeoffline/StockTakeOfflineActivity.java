/*
 * Hosts the offline stock-take screens: it reads the HH_TYPE and APP_CODE extras and shows the
 * main stock-take fragment in the activity's layout. It implements the listener interfaces of the
 * stock-take and LOV fragments through one onFragmentInteraction method, which does nothing.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovOfflineFragment;

public class StockTakeOfflineActivity extends AppCompatActivity
        implements StockTakeOfflineMainFragment.OnFragmentInteractionListener,
        StockTakeOfflineDownloadFragment.OnFragmentInteractionListener,
        StockTakeOfflineConditionFragment.OnFragmentInteractionListener,
        StockTakeOfflineStoreFragment.OnFragmentInteractionListener,
        StockTakeOfflineDetailFragment.OnFragmentInteractionListener,
        StockTakeOfflineEditFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener, LovOfflineFragment.OnFragmentInteractionListener{
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktakeoffline);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // On recreation the framework restores the fragments itself, so the main fragment is only
        // created on the first start.
        if (savedInstanceState == null) {
            showFragment();
        }
    }
    private void showFragment(){
        StockTakeOfflineMainFragment fragment = StockTakeOfflineMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag lets other code find the main fragment through the fragment manager.
        ft.replace(R.id.stockTakeOfflineActivityRelativeLayout, fragment, "stockTakeOfflineMainFragment");
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
