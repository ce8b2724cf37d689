/*
 * Hosts the batch picklist screens. On first creation it reads HH_TYPE, APP_CODE and APP_NAME from
 * the launching intent and places a query fragment tagged "queryFragment" in the layout container.
 * On recreation it gives the app name back to the restored query fragment and finds the edit
 * fragment again by its tag. Key presses go to the edit fragment while it is visible. The activity
 * implements every fragment listener interface, so each fragment's onAttach check passes.
 */
package com.bririren.epb_handheld.batchpicklist;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class BatchPicklistActivity extends AppCompatActivity implements BatchPicklistDetailFragment.OnFragmentInteractionListener,
        BatchPicklistEditFragment.OnFragmentInteractionListener, BatchPicklistEditBatchFragment.OnFragmentInteractionListener,
        BatchPicklistQueryFragment.OnFragmentInteractionListener, BatchPicklistQueryListFragment.OnFragmentInteractionListener,
        BatchPicklistStkBinFragment.OnFragmentInteractionListener, LovFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";
    public BatchPicklistEditFragment editFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batchpicklist);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        sAPP_NAME = intent.getStringExtra("APP_NAME");
        // A null bundle means a first launch. Otherwise the FragmentManager has already restored
        // the fragments, and adding a new query fragment would put a second one in the container.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            ((BatchPicklistQueryFragment) getFragmentManager().findFragmentByTag("queryFragment")).sAPP_NAME = sAPP_NAME;
            // BatchPicklistQueryListFragment sets this reference when it commits the edit
            // fragment; finding it again by tag keeps key routing working after recreation.
            editFragment = (BatchPicklistEditFragment) getFragmentManager().findFragmentByTag("editFragment");
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is forwarded only when the edit layout is in the current view hierarchy and
        // the edit fragment is visible. It is still passed to super afterwards, so default key
        // handling runs as well.
        if (this.findViewById(R.id.fragment_batchpicklist_edit) != null) {
            if (editFragment != null && editFragment.isVisible()) {
                editFragment.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showFragment() {
        BatchPicklistQueryFragment queryFragment = BatchPicklistQueryFragment.newInstance(sAPP_CODE, sHH_TYPE);
        queryFragment.sAPP_NAME = sAPP_NAME;
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag "queryFragment" is what onCreate looks up after recreation. This transaction is
        // not added to the back stack.
        transaction.replace(R.id.batchpicklistActivityRelativeLayout, queryFragment, "queryFragment");
        transaction.commit();
    }

}
