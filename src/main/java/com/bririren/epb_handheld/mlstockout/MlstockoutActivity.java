/*
 * Reads HH_TYPE and APP_CODE from the launching intent and, on first creation only, places a query
 * fragment built from those two values into the layout's container. The activity also serves as
 * the host listener that the list, edit and detail fragments require on attach, but its shared
 * callback body is empty, so their interactions have no effect here.
 */
package com.bririren.epb_handheld.mlstockout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class MlstockoutActivity extends AppCompatActivity
        implements MlstockoutQueryListFragment.OnFragmentInteractionListener,
        MlstockoutEditFragment.OnFragmentInteractionListener,
        MlstockoutDetailFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mlstockout);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // Skipped when state is being restored, because the fragment manager re-creates the
        // existing query fragment itself and a second replace would discard it.
        if (savedInstanceState == null) {
            showFragment();
        }
    }


    private void showFragment(){
        // Argument order is app code first, then handheld type, matching the newInstance signature
        // as called here.
        Fragment fragment = MlstockoutQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag lets this fragment be located later with findFragmentByTag; replace removes
        // whatever occupied the container first.
        fragmentTransaction.replace(R.id.mlstockoutActivityRelativeLayout, fragment, "queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
