/*
 * Checks the stock enquiry screen. A barcode or item code fills the item fields and a per-store
 * stock list. The help button switches to a PLU search whose pick feeds back into the enquiry, and
 * the picture button loads an image of the item. The tests also cover an unknown item, a stopped
 * server, and a device turn while the PLU list is shown. Unlike the other screens, this activity
 * is started with no extra values.
 */
package com.bririren.epb_handheld.stockenquiry;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StockEnquiryTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void scannedBarcodeShowsTheItemsStockPerStore() {
        StockEnquiryActivity a = standIn.start(StockEnquiryActivity.class);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");

        assertEquals("STK001", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());
        assertEquals("120", ((EditText) a.findViewById(R.id.txtATP_QTY)).getText().toString());
        // The per-store list has its own id, separate from dataFragmentListView, which the PLU
        // search uses.
        ListView stores = (ListView) a.findViewById(R.id.stockEnqueiryFragmentListView);
        assertEquals(2, stores.getAdapter().getCount());
    }

    @Test
    public void pluSearchPicksAnItemForTheEnquiry() {
        StockEnquiryActivity a = standIn.start(StockEnquiryActivity.class);
        // After help, the next scan is treated as a PLU name search, not an item lookup.
        a.findViewById(R.id.btnHelp).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "notebook");
        ListView plus = (ListView) a.findViewById(R.id.dataFragmentListView);
        assertEquals(2, plus.getAdapter().getCount()); // its PLU and its barcode

        // Both rows belong to STK002, so picking row 0 fills in the Red notebook.
        plus.performItemClick(plus.getAdapter().getView(0, null, plus), 0, 0);
        standIn.settle();
        assertEquals("Red notebook", ((EditText) a.findViewById(R.id.txtNAME)).getText().toString());
    }

    @Test
    public void pictureOfTheItemIsShown() throws Exception {
        StockEnquiryActivity a = standIn.start(StockEnquiryActivity.class);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnPicture).performClick();
        standIn.settle();
        ImageView picture = (ImageView) a.findViewById(R.id.imgPicture);
        // Polls up to 100 times at 50 ms each, about 5 seconds, settling each time so the image
        // posted back can be set. It stops as soon as a drawable appears.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) { // fetched on a thread of its own
            Thread.sleep(50);
            standIn.settle();
        }
        // The width shows that a decoded bitmap 16 pixels wide reached the view.
        assertEquals(16, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void unknownItemIsReported() {
        StockEnquiryActivity a = standIn.start(StockEnquiryActivity.class);
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "NOSUCH");
        // An unknown item leaves the code field empty.
        assertEquals("", ((EditText) a.findViewById(R.id.txtSTK_ID)).getText().toString());
    }

    @Test
    public void serverDownShowsTheNoNetworkMessage() {
        StockEnquiryActivity a = standIn.start(StockEnquiryActivity.class);
        // Stopping the server before the scan makes the lookup fail, which must show the
        // no-network toast rather than an item message.
        standIn.server.stop();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        assertEquals(a.getString(R.string.string_message_no_return_network), standIn.toast());
    }

    @Test
    public void pluPickedAfterTurningTheDeviceIsEnquired() {
        StockEnquiryActivity a = standIn.start(StockEnquiryActivity.class);
        a.findViewById(R.id.btnHelp).performClick();
        standIn.settle();
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "notebook");
        // The device turns while the PLU list is shown, and the pick made on the new activity must
        // still fill the enquiry.
        a = (StockEnquiryActivity) standIn.rotate();
        ListView plus = (ListView) a.findViewById(R.id.dataFragmentListView);
        plus.performItemClick(plus.getAdapter().getView(0, null, plus), 0, 0);
        standIn.settle();
        assertEquals("Red notebook", ((EditText) a.findViewById(R.id.txtNAME)).getText().toString());
    }
}
