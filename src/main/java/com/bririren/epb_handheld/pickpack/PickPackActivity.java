/*
 * Hosts the pick-and-pack screens. On first creation it puts a query fragment, tagged
 * "queryFragment", into pickpackActivityRelativeLayout and passes it the intent's app code,
 * handheld type and app name. A single empty onFragmentInteraction satisfies its fragments'
 * listener interfaces. Key presses go to the edit fragment when its container exists and it is
 * visible, and then to default handling.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class PickPackActivity extends AppCompatActivity
        implements PickPackDetailFragment.OnFragmentInteractionListener
        , PickPackEditFragment.OnFragmentInteractionListener
        , PickPackEditDetailFragment.OnFragmentInteractionListener
        , PickPackQueryFragment.OnFragmentInteractionListener
        , PickPackQueryListFragment.OnFragmentInteractionListener
        , PickPackQuerySrcDocumentListFragment.OnFragmentInteractionListener
        , PickPackEditCartonMasFragment.OnFragmentInteractionListener
        , PickPackEditCartonLineFragment.OnFragmentInteractionListener
        , PickPackEnquiryMainFragment.OnFragmentInteractionListener
        , PickPackEnquiryCartonFragment.OnFragmentInteractionListener
        , PickPackEnquiryPalletFragment.OnFragmentInteractionListener
        , PickPackEditPalletFragment.OnFragmentInteractionListener
        , PickPackQueryCartonListFragment.OnFragmentInteractionListener
        , PickPackQueryCartonDetailFragment.OnFragmentInteractionListener
        , LovFragment.OnFragmentInteractionListener {

    /**
     * Static, so there is one value for the whole process and it outlives any single activity
     * instance. PickPackDialogPrinter.onItemClick sets it.
     */
    public static String printerName = "";

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sAPP_NAME = "";
    /**
     * Read by onKeyDown. On recreation it is looked up again by the tag "editFragment" and is null
     * if no such fragment exists.
     */
    public  PickPackEditFragment editFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickpack);

        Intent intent = getIntent();

        // getStringExtra returns null for a missing extra, which replaces the "" defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        sAPP_NAME = intent.getStringExtra("APP_NAME");

        // Runs only on the first onCreate; a recreated activity keeps its restored fragments and
        // finds its query and edit fragments again by tag.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            PickPackQueryFragment queryFragment = (PickPackQueryFragment) getFragmentManager().findFragmentByTag("queryFragment");
            if (queryFragment != null) {
                // The app name is assigned to the restored query fragment again, just as
                // showFragment does on first creation.
                queryFragment.sAPP_NAME = sAPP_NAME;
            }
            editFragment = (PickPackEditFragment) getFragmentManager().findFragmentByTag("editFragment");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The container check and isVisible keep keys away from an absent or hidden edit fragment.
        // The edit fragment's result is ignored and super always runs, so default key handling
        // still happens.
        if (findViewById(R.id.fragment_pickpack_edit) != null){
            if(editFragment != null && editFragment.isVisible()) {
                editFragment.onKeyDown(keyCode,event);
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves the listener interfaces that declare this signature, such as
     * PickPackDetailFragment's; all interactions are ignored.
     */
    public void onFragmentInteraction(Uri uri) {
    }

    private void showFragment() {
        String fragmentTag ="queryFragment";
        PickPackQueryFragment fragment =
                PickPackQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        fragment.sAPP_NAME = this.sAPP_NAME;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes whatever the container held. The transaction is not added to the back
        // stack, so popBackStack does not remove the query screen.
        transaction.replace(R.id.pickpackActivityRelativeLayout, fragment,fragmentTag);
        transaction.commit();
    }
}
