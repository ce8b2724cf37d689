/*
 * Hosts the price-modification screen. It reads the HH_TYPE and APP_CODE extras from the launching
 * intent. On first creation only, it places the edit fragment built from APP_CODE into the
 * layout's container. It also acts as the interaction listener for both fragments, because their
 * onAttach throws unless the host implements their interfaces.
 */
package com.bririren.epb_handheld.modifypricesj;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class ModifyPricesjActivity extends AppCompatActivity
        implements ModifyPricesjEditFragment.OnFragmentInteractionListener,
        ModifyPricesjDetailFragment.OnFragmentInteractionListener {
    private String sHH_TYPE="";
    private String sAPP_CODE="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifypricesj);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // Only on a fresh start. After recreation the fragment manager has already restored the
        // fragment in the container, and replacing it again would throw away the restored fragment
        // and its state.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    /**
     * 显示Fragment
     */
    private void showFragment() {
        ModifyPricesjEditFragment editFragment = ModifyPricesjEditFragment.newInstance(sAPP_CODE);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The "mainFragment" tag lets the fragment be found again through the fragment manager.
        transaction.replace(R.id.modifypricesjActivityRelativeLayout, editFragment, "mainFragment");
        transaction.commit();
    }

    public void onFragmentInteraction(Uri uri) {
    }
}
