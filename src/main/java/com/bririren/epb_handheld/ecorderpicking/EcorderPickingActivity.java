/*
 * Hosts the e-order picking flow. On first creation it reads HH_TYPE and APP_CODE from the
 * launching intent and passes them to an EcorderPickingQueryFragment, which is faded into the
 * activity's layout container under the tag "queryFragment". It implements the listener interfaces
 * of the query-list, edit, detail, reprint and LOV fragments with one method body that takes no
 * action. The detail fragment throws at attach time if its host lacks its listener.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class EcorderPickingActivity extends AppCompatActivity
        implements EcorderPickingQueryListFragment.OnFragmentInteractionListener
        , EcorderPickingEditFragment.OnFragmentInteractionListener
        , EcorderPickingDetailFragment.OnFragmentInteractionListener
        , EcorderPickingReprintFragment.OnFragmentInteractionListener
        , LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecorderpicking);

        Intent intent = getIntent();
        // If the intent lacks an extra, getStringExtra returns null. That null replaces the
        // empty-string default and is then handed on to the query fragment.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment(){
        EcorderPickingQueryFragment queryFragment = EcorderPickingQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.ecorderpickingActivityRelativeLayout, queryFragment, "queryFragment");
        fragmentTransaction.commit();
    }

    public void onFragmentInteraction(Uri uri) {
    }
}
