/*
 * Hosts the outbound screens. On first creation it puts InvoutrsjQueryFragment, tagged
 * "queryFragment", into the container with a fade, passing no data.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;
import android.net.Uri;
import com.bririren.epb_handheld.login.LoginEmpFragment;

/**
 * InvoutrsjBoxsDetailFragment's onAttach throws a RuntimeException unless the host implements its
 * listener, so this list must cover every fragment placed here.
 */
public class InvoutrsjActivity extends AppCompatActivity
        implements InvoutrsjBoxsDetailFragment.OnFragmentInteractionListener,
        InvoutrsjBoxsFragment.OnFragmentInteractionListener,
        InvoutrsjDetailFragment.OnFragmentInteractionListener,
        InvoutrsjEditFragment.OnFragmentInteractionListener,
        InvoutrsjQueryListFragment.OnFragmentInteractionListener,
        InvoutrsjSourceDetailFragment.OnFragmentInteractionListener,
        LoginEmpFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoutrsj);
        // A restored activity keeps its fragments from the saved state instead of replacing them.
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        InvoutrsjQueryFragment invoutrsjQueryFragment =
                InvoutrsjQueryFragment.newInstance();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, invoutrsjQueryFragment, "queryFragment");
        fragmentTransaction.commit();
    }

    /**
     * Interaction events from every fragment arrive here and are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
