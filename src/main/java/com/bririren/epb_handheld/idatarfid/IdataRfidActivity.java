/*
 * Validates a 15- or 16-character pluid and a 24-bit sequence number and packs them into a 128-bit
 * tag id written as 32 uppercase hex characters. getTagId checks the inputs and hands off to
 * getTagIdHex. That calls getBinaryString128 to build a string of '0'/'1' characters from 6-bit
 * character codes, a length-dependent filler and the padded sequence. It then converts that string
 * eight bits at a time into hex pairs. The class keeps no state; getFixLengthString is also used
 * by IdataRfidDecode.
 */
package com.bririren.epb_handheld.idatarfid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.lov.LovFragment;

public class IdataRfidActivity extends AppCompatActivity implements IdataRfidMainFragment.OnFragmentInteractionListener
                                                                   , LovFragment.OnFragmentInteractionListener
                                                                   ,IdataRfidSettingFragment.OnFragmentInteractionListener
{


    /**
     * Null when the launching intent lacks this extra; it is passed on unchanged to the main
     * fragment.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idatarfid);

        Intent intent=getIntent();
        sHH_TYPE = intent.getStringExtra("HH_TYPE");
        sAPP_CODE = intent.getStringExtra("APP_CODE");

        //用FragmentManager管理Fragment
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri){


    }


    private void showFragment(){

        Fragment fragment = IdataRfidMainFragment.newInstance(this.sAPP_CODE,this.sHH_TYPE);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag lets other code find this fragment with findFragmentByTag; the transaction is
        // not put on the back stack.
        transaction.replace(R.id.idatarfidActivityRelativeLayout, fragment, "mainFragment");
        transaction.commit();

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exitTime starts at 0, so the first Back press always shows the toast. Example: a
            // press at t=10000 ms stores 10000; a second press at 11500 (1500 ms later) finishes,
            // while one at 12500 only shows the toast again and resets the timer.
            if((System.currentTimeMillis()-exitTime) > 2000){
                String msg = getString(R.string.string_message_press_again_exit);
                Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes every Back key-down, so the superclass never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
