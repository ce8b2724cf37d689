/*
 * Opens the stock enquiry screen: onCreate reads the HH_TYPE, APP_CODE and PLU_ID_INPUT extras
 * from the starting intent. On first creation only, it puts a StockEnquiryFragmentStk into the
 * layout container and passes those values into the fragment's public fields. The activity is also
 * the host that the fragment listener interfaces require.
 */
package com.bririren.epb_handheld.stockenquiry;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class StockEnquiryActivity extends AppCompatActivity implements StockEnquiryFragmentStk.OnFragmentInteractionListener, StockEnquiryFragmentPlu.OnFragmentInteractionListener, StockEnquiryFragmentPicture.OnFragmentInteractionListener {
    /**
     * These defaults are replaced in onCreate, and getStringExtra returns null for a missing
     * extra, so the fields may hold null afterwards.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sPLU_ID_INPUT = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_enquiry);

        Intent it = getIntent();
        this.sHH_TYPE = it.getStringExtra("HH_TYPE");
        this.sAPP_CODE = it.getStringExtra("APP_CODE");
        this.sPLU_ID_INPUT = it.getStringExtra("PLU_ID_INPUT");

        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        StockEnquiryFragmentStk fragment = StockEnquiryFragmentStk.newInstance();
        // The values reach the fragment by direct field assignment, before the transaction
        // commits, rather than through an arguments bundle.
        fragment.sAPP_CODE = this.sAPP_CODE;
        fragment.sHH_TYPE = this.sHH_TYPE;
        fragment.sPLU_ID_INPUT = this.sPLU_ID_INPUT;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // This replace is not added to the back stack, so Back leaves the activity. It runs only
        // on the first onCreate, so a recreated activity keeps its restored fragments.
        transaction.replace(R.id.storeEnquiryActivityRelativeLayout, fragment, "stockEnquiryFragment");
        transaction.commit();
    }


    /**
     * This single empty method implements onFragmentInteraction(Uri) for the fragment listener
     * interfaces, so calls such as the Plu fragment's onButtonPressed end here with no effect.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
