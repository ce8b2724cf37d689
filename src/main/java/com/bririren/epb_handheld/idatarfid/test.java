/*
 * Drives a UHF reader module through the UHFManager singleton. It powers the module on, reads the
 * power, sets it to 30, logs whether that worked and reads it again, all before checking whether
 * power-on succeeded. When power-on fails it logs "fail" and returns. Otherwise it sets inventory
 * mode 3, starts inventory and starts a background thread that logs each non-null batch read from
 * the tag buffer. Every exception in start is caught and discarded.
 */
package com.bririren.epb_handheld.idatarfid;

import android.util.Log;

import com.daltavel.base.UHFManager;
import com.daltavel.base.UHFModuleType;

public class test {

    public void start(){

        try {

            final UHFManager uhfmanager = UHFManager.getUHFImplSigleInstance(UHFModuleType.UM_MODULE);

            boolean power1 = uhfmanager.powerOn();

            int power2 =  uhfmanager.powerGet();

            boolean power3 =  uhfmanager.powerSet(30);

            if(power3) {
                Log.i("EPB", "true");
            } else {
                Log.i("EPB", "false");
            }
            power2 =  uhfmanager.powerGet();


            if (!power1) {  // Init Error
                System.out.println("fail");
                Log.i("EPB", "fail");
                return;
            }



            uhfmanager.slrInventoryModeSet(3);

            // The result of starting inventory is not checked; polling starts either way.
            boolean inv = uhfmanager.startInventoryTag();

            // Polls the tag buffer forever and logs every batch read
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        String[] data = uhfmanager.readTagFromBuffer();
                        if (data != null) {
                            String mm = "";
                            for (String m : data) {
                                // Each entry is prefixed with " / ". Example: ["A", "B"] logs " /
                                // A / B".
                                mm = mm + " / " + m;
                            }


                            Log.i("EPB", mm);
                        }
                    }
                }
            }).start();

        }catch (Exception ex){
        }


    }
}
