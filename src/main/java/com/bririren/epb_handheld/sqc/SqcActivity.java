/*
 * An Android screen that hosts the SQC query, list, edit and detail fragments. It reads the app
 * code, app name and handheld type from its launch intent. On first creation it shows the query
 * fragment; after recreation it reattaches the app name to the restored query fragment and finds
 * the edit fragment again. Key presses are passed to the edit fragment while it is visible.
 */
package com.bririren.epb_handheld.sqc;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class SqcActivity extends AppCompatActivity implements
        SqcDetailFragment.OnFragmentInteractionListener,
        SqcEditFragment.OnFragmentInteractionListener,
        SqcQueryFragment.OnFragmentInteractionListener,
        SqcQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener {

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";

    public SqcEditFragment editFragment=null;


    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        View f = findViewById(R.id.fragment_sqc_edit);
        // Keys go to the edit fragment only when its view is in the current layout and the
        // fragment is visible.
        if(f!=null && editFragment!=null && editFragment.isVisible()){
                editFragment.onKeyDown(keyCode,event);
        }

        // The default key handling still runs after the fragment has seen the key.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sqc);

        final Intent i = getIntent();
        // getStringExtra gives null for any extra the intent lacks.
        sHH_TYPE = i.getStringExtra("HH_TYPE");
        sAPP_CODE = i.getStringExtra("APP_CODE");
        sAPP_NAME = i.getStringExtra("APP_NAME");

        if (savedInstanceState == null) {
            showFragment();
        } else {
            ((SqcQueryFragment) getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = sAPP_NAME;
            editFragment = (SqcEditFragment) getFragmentManager().findFragmentByTag("editFragment");
        }
    }

    private void showFragment() {
        SqcQueryFragment fragment = SqcQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        fragment.sAPP_NAME = sAPP_NAME;

        FragmentTransaction transction = getFragmentManager().beginTransaction();

        transction.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // This tag is the one onCreate uses to find the fragment after recreation.
        transction.replace(R.id.sqcActivityRelativeLayout, fragment, "queryFragment");
        transction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri){

    }
}
