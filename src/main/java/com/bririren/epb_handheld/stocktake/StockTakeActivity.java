/*
 * Hosts the stock-take screens. It reads the HH_TYPE and APP_CODE extras from the launching intent
 * and, on first creation only, places the condition fragment into the activity layout. It also
 * serves as the interaction listener that the stock-take and LOV fragments require.
 */
package com.bririren.epb_handheld.stocktake;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class StockTakeActivity extends AppCompatActivity
        implements StockTakeConditionFragment.OnFragmentInteractionListener,StockTakeDetailFragment.OnFragmentInteractionListener,StockTakeEditFragment.OnFragmentInteractionListener,LovFragment.OnFragmentInteractionListener{

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stocktake);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so these fields can become null despite
        // their empty defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // On recreation the fragment manager restores the fragment it already had, so adding it
        // again here would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment();
        }

    }

    private void showFragment(){

        // newInstance takes APP_CODE first, then HH_TYPE.
        StockTakeConditionFragment stockTakeConditionFragment = StockTakeConditionFragment.newInstance(sAPP_CODE,sHH_TYPE);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag conditionFragments lets other code find this fragment again through
        // findFragmentByTag.
        fragmentTransaction.replace(R.id.stockTakeActivityRelativeLayout,stockTakeConditionFragment,"conditionFragments");
        fragmentTransaction.commit();

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


}
