/*
 * Hosts the putaway screens: on first creation it puts the query fragment into the main layout,
 * passing along the HH_TYPE and APP_CODE values from the launching intent. Key presses are
 * forwarded to the input fragment while it is visible and then handled normally by the activity.
 * It implements the interaction-listener interfaces of the putaway fragments and the
 * list-of-values fragment so it can host them.
 */
package com.bririren.epb_handheld.putaway;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class PutawayActivity extends AppCompatActivity implements PutawayDetailFragment.OnFragmentInteractionListener,
        PutawayInputFragment.OnFragmentInteractionListener, PutawayEditFragment.OnFragmentInteractionListener,
        PutawayQueryFragment.OnFragmentInteractionListener,PutawayQueryListFragment.OnFragmentInteractionListener,
        LovFragment.OnFragmentInteractionListener
{
    private String sHH_TYPE="";
    private String sAPP_CODE="";
    /**
     * Looked up by the tag "inputFragment" after recreation; onKeyDown forwards keys to it only
     * while it is visible.
     */
    public  PutawayInputFragment inputFragment=null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The input fragment's view must be in the current layout; otherwise keys go straight to
        // the default handling.
        if (findViewById(R.id.fragment_putaway_input) != null)
        {
            if(inputFragment != null && inputFragment.isVisible())
            {
                inputFragment.onKeyDown(keyCode, event);
            }
        }
        // The key is always passed on to the default handling as well, so forwarding never
        // consumes it.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway);
        Intent intent = getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");
        // After recreation the fragment manager restores its fragments itself, so only the
        // reference to the input fragment needs recovering.
        if (savedInstanceState == null) {
            showFragment();
        } else {
            inputFragment = (PutawayInputFragment) getFragmentManager().findFragmentByTag("inputFragment");
        }
    }

    private void showFragment()
    {
        PutawayQueryFragment fragment = PutawayQueryFragment.newInstance(sAPP_CODE,sHH_TYPE);
        FragmentTransaction fragmentTransaction= getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replaces without adding to the back stack, so the query screen is the bottom of the
        // fragment stack.
        fragmentTransaction.replace(R.id.putawayActivityRelativeLayout,fragment,"queryFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
