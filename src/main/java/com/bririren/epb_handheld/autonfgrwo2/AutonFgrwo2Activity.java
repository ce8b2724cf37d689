/*
 * Hosts the AutonFgrwo2 screens: it reads HH_TYPE, APP_CODE and APP_NAME from the launching intent
 * and, on first creation only, places an AutonFgrwo2Main fragment tagged "queryFragment" in its
 * container.
 */
package com.bririren.epb_handheld.autonfgrwo2;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;

public class AutonFgrwo2Activity extends AppCompatActivity implements AutonFgrwo2DetailFragment.OnFragmentInteractionListener, AutonFgrwo2EditFragment.OnFragmentInteractionListener, AutonFgrwo2EditBatchFragment.OnFragmentInteractionListener, AutonFgrwo2Main.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";
    private EpbApplication epbApplication = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autonfgrwo2);
        final Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        sAPP_NAME = intent.getStringExtra("APP_NAME");
        epbApplication = (EpbApplication) getApplication();
        // A non-null savedInstanceState means the system restores the earlier fragments itself, so
        // adding a new one here would put a second fragment in the container.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        Fragment fragment;
        // newInstance takes no name, so the three fields are also assigned directly on the new
        // instance.
        fragment = AutonFgrwo2Main.newInstance(sAPP_CODE, sHH_TYPE, epbApplication);
        ((AutonFgrwo2Main) fragment).sHH_TYPE = sHH_TYPE;
        ((AutonFgrwo2Main) fragment).sAPP_CODE = sAPP_CODE;
        ((AutonFgrwo2Main) fragment).sAPP_NAME = sAPP_NAME;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The fragment is not added to the back stack, so Back leaves the activity.
        // This runs only when savedInstanceState is null, so after rotation the restored
        // fragment is kept.
        transaction.replace(R.id.autonfgrwo2ActivityRelativeLayout, fragment, "queryFragment");
        transaction.commit();
    }

    /**
     * Calls to this callback from the attached fragments have no effect.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
