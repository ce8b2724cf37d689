/*
 * Hosts the e-mail screens: it reads the launch parameters from the intent and places one starting
 * fragment in the haEmailActivityRelativeLayout container, which the fragments then replace as the
 * user moves on. An OPERATE of "NEW" opens the compose fragment, prefilled with the intent's
 * recipients, subject and message. Any other value opens the main fragment, passing only the app
 * code and HH_TYPE.
 */
package com.bririren.epb_handheld.haemail;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class HaEmailActivity extends AppCompatActivity
        implements HaEmailEditFragment.OnFragmentInteractionListener,
        HaEmailMainFragment.OnFragmentInteractionListener,
        HaEmailFromFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    /**
     * Each field is overwritten in onCreate by its intent extra, and getStringExtra returns null
     * when an extra is absent, so these "" defaults do not survive a launch that omits one.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sOPERATE = "";
    private String sTO = "";
    private String sCC = "";
    private String sSUBJECT = "";
    private String sMESSAGE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haemail);

        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        sOPERATE = intent.getStringExtra("OPERATE");
        sTO = intent.getStringExtra("TO");
        sCC = intent.getStringExtra("CC");
        sSUBJECT = intent.getStringExtra("SUBJECT");
        sMESSAGE = intent.getStringExtra("MESSAGE");

        // After a recreation the fragment manager restores the fragment it already holds, so
        // adding one again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            showFragment(sOPERATE);
        }
    }

    /**
     * The parameter shadows the field of the same name. Example: "NEW" gives HaEmailEditFragment
     * tagged "editFragment", while null, "" or "EDIT" all give HaEmailMainFragment tagged
     * "mainFragment". No back-stack entry is added, so this fragment is the bottom of the screen's
     * stack.
     */
    private void showFragment(String sOPERATE) {
        Fragment myFragment = null;
        FragmentTransaction fragmentTransaction = null;
        if ("NEW".equals(sOPERATE)) {
            myFragment = HaEmailEditFragment.newInstance(sAPP_CODE, sHH_TYPE, sOPERATE, sTO, sCC, sSUBJECT, sMESSAGE);
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.haEmailActivityRelativeLayout, myFragment, "editFragment");
            fragmentTransaction.commit();
        } else {
            myFragment = HaEmailMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.haEmailActivityRelativeLayout, myFragment, "mainFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Required by the listener interfaces the activity implements, and takes no action on the
     * callback.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
