/*
 * Hosts the Bluetooth device screen: it reads the HH_TYPE and APP_CODE extras from the launching
 * intent and places a BluetoothDeviceMainFragment built from them into the layout's container.
 */
package com.bririren.epb_handheld.bluetoothdevice;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririren.epb_handheld.R;

public class BluetoothDeviceActivity extends AppCompatActivity
        implements BluetoothDeviceMainFragment.OnFragmentInteractionListener {
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice);

        Intent intent = getIntent();
        // Missing extras give null here, replacing the empty-string defaults.
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        showFragment();
    }

    private void showFragment() {
        // Create and commit a new fragment transaction
        BluetoothDeviceMainFragment queryFragment = BluetoothDeviceMainFragment.newInstance(sAPP_CODE, sHH_TYPE);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The replace runs on every onCreate and is not added to the back stack, so a recreated
        // activity gets a new fragment in place of any restored one.
        transaction.replace(R.id.bluetoothdeviceActivityRelativeLayout, queryFragment, "mainFragment");
        transaction.commit();

    }

    /**
     * Required by the fragment's listener interface; interactions are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
