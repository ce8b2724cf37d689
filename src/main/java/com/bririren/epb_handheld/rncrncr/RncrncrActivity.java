/*
 * Reads the HH_TYPE and APP_CODE extras from the launching Intent and, on first creation only,
 * places a query fragment built from them into the layout container. When the activity is
 * recreated, the fragment manager restores the fragments itself, so none is added again. The
 * single onFragmentInteraction method serves every listener interface declared here that has that
 * signature.
 */
package com.bririren.epb_handheld.rncrncr;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class RncrncrActivity extends AppCompatActivity implements RncrncrDetailFragment.OnFragmentInteractionListener, RncrncrEditFragment.OnFragmentInteractionListener, RncrncrQueryFragment.OnFragmentInteractionListener, RncrncrQueryListFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rncrncr);
        Intent myIntent = getIntent();
        // getStringExtra returns null when the extra is absent, so a missing extra replaces the ""
        // default with null.
        this.sHH_TYPE = myIntent.getStringExtra("HH_TYPE"); //取出caller傳送過來的訊息  get the message that sent by caller.
        this.sAPP_CODE = myIntent.getStringExtra("APP_CODE"); // get the app code

        // A non-null bundle means the system is recreating the activity and has already restored
        // the query fragment; adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment(){
        // The app code is passed first and the type second, the reverse of the order the extras
        // are read in.
        RncrncrQueryFragment queryFragment = RncrncrQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // The tag "queryFragment" lets other code find this fragment by tag; replace removes
        // whatever the container already held.
        ft.replace(R.id.rncrncrActivityRelativeLayout, queryFragment, "queryFragment");
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
