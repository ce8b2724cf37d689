/*
 * Tests the price change screen. A scanned item shows its current store price, and a new net price
 * shows its margin and is checked against the store's lower and upper limits. Completing from the
 * detail list writes the listed price into SJ_STK_LOC. storePrice reads STK001's price at location
 * HQ. The staged list lives in HH_SJ_LINE, which the clearing test counts. Every flow runs scan,
 * price, detail, complete and confirm in that order.
 */
package com.bririren.epb_handheld.modifypricesj;

import android.widget.EditText;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModifyPricesjTest {
    @Rule
    public StandIn standIn = new StandIn();

    private ModifyPricesjActivity start() {
        return standIn.start(ModifyPricesjActivity.class, "HH_TYPE", "HAMODIFYPRICESJ", "APP_CODE", "HAMODIFYPRICESJ", "APP_NAME", "Modify Prices");
    }

    private String storePrice() throws Exception {
        return standIn.value("select RETAIL_NET_PRICE from SJ_STK_LOC where LOC_ID = 'HQ' and STK_ID = 'STK001'");
    }

    @Test
    public void newPriceShowsItsMarginAndBecomesTheStorePrice() throws Exception {
        ModifyPricesjActivity a = start();
        // Barcode 4710000000011 finds STK001, whose original price shows as 12.00.
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        assertEquals("12.00", ((EditText) a.findViewById(R.id.txtORI_PRICE)).getText().toString());

        standIn.scan((EditText) a.findViewById(R.id.txtNET_PRICE), "13");
        // Margin is (13 − 8) / 8 = 0.625, shown as 62.500000% with six decimals.
        assertEquals("62.500000%", ((EditText) a.findViewById(R.id.txtRATE)).getText().toString()); // bought at 8

        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertTrue(standIn.dialog().startsWith(a.getString(R.string.string_success)));
        assertEquals("13", storePrice());
    }

    @Test
    public void priceOutsideTheStoresLimitsOrMissingIsRefused() throws Exception {
        ModifyPricesjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtNET_PRICE), "9");
        // A price of 9 is refused with the message that the price is below the lower limit.
        assertEquals("输入价格小于下限", standIn.dialog());
        standIn.scan((EditText) a.findViewById(R.id.txtNET_PRICE), "16");
        // A price of 16 is refused with the message that the price is above the upper limit.
        assertEquals("输入价格大于上限", standIn.dialog());

        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        // With both prices refused, completing shows the message that a price cannot be zero or
        // negative. SJ_STK_LOC is not updated.
        assertEquals("价格不能为零或负数", standIn.dialog());
        assertEquals("", storePrice());
    }

    @Test
    public void priceListSurvivesTurningTheDevice() throws Exception {
        ModifyPricesjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtNET_PRICE), "13");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // The rotated activity b is used for completing, because a belongs to the activity that
        // was torn down.
        android.app.Activity b = standIn.rotate();
        b.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("13", storePrice());
    }

    @Test
    public void clearingWhileTheDeviceTurnsEmptiesTheList() throws Exception {
        ModifyPricesjActivity a = start();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtNET_PRICE), "13");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();
        // Clear asks a question. confirmWhileTurning answers it across a rotation and returns the
        // rebuilt activity, which replaces a.
        a.findViewById(R.id.btnClear).performClick();
        standIn.settle();
        a = (ModifyPricesjActivity) standIn.confirmWhileTurning();
        a.findViewById(R.id.btnBack).performClick();
        standIn.settle();
        // lblINDEX reads 0/0 and HH_SJ_LINE has no rows, so the clear took effect on both the
        // screen and the staging table.
        assertEquals("0/0", ((TextView) a.findViewById(R.id.lblINDEX)).getText().toString());
        assertEquals("0", standIn.value("select count(*) from HH_SJ_LINE"));
    }
}
