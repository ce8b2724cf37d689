/*
 * Checks that the printer chosen on the printer setting screen is the one a later price label
 * opens. Two paired devices are set up and the second row is clicked. Its address must then show
 * on screen and be stored under PRINTER_ADDRESS in the SETTING preferences. The change-price
 * screen reads that stored address when it prints, so the print must open the chosen device.
 */
package com.bririren.epb_handheld.bluetoothprinter;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;
import com.bririren.epb_handheld.bluetoothdevice.Paired;
import com.bririren.epb_handheld.bluetoothprinter.jq.printer.JQPrinter;
import com.bririren.epb_handheld.bluetoothprinter.ui.PrinterSettingActivity;
import com.bririren.epb_handheld.changepricesj.ChangepricesjActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void chosenPrinterIsWhereALabelIsPrinted() {
        // The devices are given as name and address pairs. Only the second, JLP351, is a printer,
        // so the row clicked below is position 1.
        Paired.devices(standIn.app, "RFD8500-01", "00:11:22:33:44:01", "JLP351", "00:11:22:33:44:55");
        PrinterSettingActivity a = standIn.start(PrinterSettingActivity.class); // AppInvoke gives no extras
        ListView list = (ListView) a.findViewById(R.id.printersettingListView);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        standIn.settle();
        assertEquals("00:11:22:33:44:55", ((TextView) a.findViewById(R.id.lblPRINTER_ADDRESS)).getText().toString());
        assertEquals("00:11:22:33:44:55", standIn.app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getString("PRINTER_ADDRESS", ""));

        // The printer log is static and may already hold lines from the setting step. It is
        // emptied here so the check below sees only what the label print opened.
        JQPrinter.log.clear();
        ChangepricesjActivity c = standIn.start(ChangepricesjActivity.class);
        standIn.scan((EditText) c.findViewById(R.id.txtInput), "STK001");
        c.findViewById(R.id.btnPrint).performClick();
        standIn.settle();
        assertTrue(JQPrinter.log.contains("open JLP351 00:11:22:33:44:55"));
    }
}
