/*
 * Hosts the pallet-pack screens: it reads HH_TYPE and APP_CODE from the launching Intent and, on a
 * fresh start, places the condition fragment in the main layout. It implements each fragment's
 * interaction listener so those fragments can attach to it, though the shared callback does
 * nothing.
 */
package com.bririren.epb_handheld.palletpack;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class PalletpackActivity extends AppCompatActivity
        implements PalletpackConditionFragment.OnFragmentInteractionListener,
        PalletpackDetailFragment.OnFragmentInteractionListener,
        PalletpackEditFragment.OnFragmentInteractionListener,
        PalletpackEnquiryFragment.OnFragmentInteractionListener,
        PalletpackSelectFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palletpack);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        // Skipped on restore, since the fragment manager brings back the fragment that was already
        // shown.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        // The codes are passed in the order app code, then handheld type.
        PalletpackConditionFragment fragment = PalletpackConditionFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.palletpackActivityRelativeLayout, fragment, "palletpackConditionFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
