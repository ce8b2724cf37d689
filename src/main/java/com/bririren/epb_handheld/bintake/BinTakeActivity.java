/*
 * Hosts the bin-take screens. On first creation it reads HH_TYPE and APP_CODE from the launching
 * intent and puts the query fragment into the layout container. On recreation the FragmentManager
 * restores the fragments instead. Each key press is passed to whichever edit fragment is present
 * and visible, and then to normal activity handling. The activity is the listener for all the
 * bin-take fragments, and its interaction callback does nothing.
 */
package com.bririren.epb_handheld.bintake;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryFragmentPlu;

public class BinTakeActivity extends AppCompatActivity implements BinTakeDetailByBinFragment.OnFragmentInteractionListener,
        BinTakeDetailByPluFragment.OnFragmentInteractionListener,
        BinTakeEditByBinFragment.OnFragmentInteractionListener,
        BinTakeEditByPluFragment.OnFragmentInteractionListener,
        BinTakeQueryFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener,
        BinTakeConfirmByPluFragment.OnFragmentInteractionListener,
        BinTakeConfirmByBinFragment.OnFragmentInteractionListener,
        StockEnquiryFragmentPlu.OnFragmentInteractionListener {
    /**
     * Either value can be null if the intent lacks the extra, because onCreate overwrites these
     * defaults with getStringExtra.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Only read in this class: onKeyDown forwards keys to each of these when it is non-null, its
     * layout exists and it is visible.
     */
    public BinTakeEditByPluFragment editByPluFragment = null;
    public BinTakeEditByBinFragment editByBinFragment = null;

    /**
     * The two checks are independent, so both fragments can receive the same key. Their return
     * values are ignored, and the result always comes from the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (findViewById(R.id.fragment_bintake_edit_byplu) != null) {
            if(editByPluFragment!= null){
                if (editByPluFragment.isVisible())editByPluFragment.onKeyDown(keyCode,event);
            }
        }

        if (findViewById(R.id.fragment_bintake_edit_bybin) != null) {
            if(editByBinFragment!= null){
                if (editByBinFragment.isVisible())editByBinFragment.onKeyDown(keyCode,event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bintake);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // Skipped on restore so a second query fragment is not stacked over the one the
        // FragmentManager recreates.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
    private void showFragment(){
        BinTakeQueryFragment f = BinTakeQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentManager fManager = getFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace clears whatever occupies the container, and the tag lets the fragment be found
        // later. The transaction is not added to the back stack.
        transaction.replace(R.id.binTakeActivityRelativeLayout, f,"queryFragment");
        transaction.commit();
    }
}
