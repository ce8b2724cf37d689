/*
 * Runs one screen that hosts a set of fragments, starting from a query fragment. It reads the
 * HH_TYPE, APP_CODE and APP_NAME extras from the launching intent. On first creation it puts a
 * query fragment into the layout container under the tag "queryFragment". On recreation it finds
 * the restored query and edit fragments by tag instead. Key presses are passed to the edit
 * fragment when it is showing, and the activity then handles them as usual.
 */
package com.bririren.epb_handheld.whtrnti;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class WhTrnTiActivity extends AppCompatActivity implements WhTrnTiDetailFragment.OnFragmentInteractionListener, WhTrnTiEditFragment.OnFragmentInteractionListener, WhTrnTiEditBatchFragment.OnFragmentInteractionListener, WhTrnTiQueryFragment.OnFragmentInteractionListener, WhTrnTiQueryListFragment.OnFragmentInteractionListener, WhTrnTiStkBinFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";
    /**
     * The key goes to editFragment only when the edit container is in the current layout and
     * editFragment is set and visible. The fragment's result is ignored, and super's result is
     * returned in every case.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(findViewById(R.id.fragment_whtrnti_edit) != null) {
            if (!(editFragment == null)) {
                if (editFragment.isVisible()) {
                    editFragment.onKeyDown(keyCode, event);
                }
            }
        }
     return super.onKeyDown(keyCode, event);
    }

    /**
     * Stays null until it is assigned; in this class only onCreate's restore branch sets it, from
     * the "editFragment" tag.
     */
    public WhTrnTiEditFragment editFragment = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whtrnti);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        sAPP_NAME = intent.getStringExtra("APP_NAME");
        // Runs only on the first onCreate; on recreation the restored fragments stay.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            ((WhTrnTiQueryFragment) getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = sAPP_NAME;
            editFragment = (WhTrnTiEditFragment) getFragmentManager().findFragmentByTag("editFragment");
        }
    }

    private void showFragment(){
        WhTrnTiQueryFragment queryFragment = WhTrnTiQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        queryFragment.sAPP_NAME = sAPP_NAME;
        FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes whatever the container held, and nothing is added to the back stack, so
        // Back from the query screen leaves the activity.
        fragTransaction.replace(R.id.whtrntiActivityRelativeLayout, queryFragment, "queryFragment");
        fragTransaction.commit();
    }

    /**
     * The seven listener interfaces declare the same signature, so this one empty method satisfies
     * all of them.
     */
    public void onFragmentInteraction(Uri uri) {

    }
}
