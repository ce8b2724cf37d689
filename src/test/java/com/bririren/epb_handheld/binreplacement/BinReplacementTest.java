/*
 * Checks bin replacement, which moves STK001 between bins A-01-01 and B-01-01 against a
 * replacement line, by reading WH_SUMMARYS and WHBIN_REPL_LINE after each run. moveBluePens
 * replays the whole sequence of barcode, item, pack count, Complete and its confirmation, so each
 * test only chooses the number of packs.
 */
package com.bririren.epb_handheld.binreplacement;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BinReplacementTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Opens the Blue pen's replacement line, scans the item and moves packs of 10. */
    private BinReplacementActivity moveBluePens(String packs) {
        BinReplacementActivity a = standIn.start(BinReplacementActivity.class,
                "HH_TYPE", "HABINREPLACEMENT", "APP_CODE", "HABINREPLACEMENT", "APP_NAME", "Bin Replacement");
        // The barcode goes in the PLU field and the item scan follows it; the pack count is
        // entered only after both.
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        standIn.scan((EditText) a.findViewById(R.id.txtUOM_QTY), packs);
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        return a;
    }

    private String binQty(String bin) throws Exception {
        // The bin is bound as a query parameter; the item is fixed to STK001.
        return standIn.value("select STK_QTY from WH_SUMMARYS where WHBIN_ID = ? and STK_ID = 'STK001'", bin);
    }

    @Test
    public void replacementMovesStockToTheDefaultBin() throws Exception {
        moveBluePens("2");
        assertEquals("20", binQty("B-01-01"));
        assertEquals("80", binQty("A-01-01"));
        assertEquals("20", standIn.value("select DONE_QTY from WHBIN_REPL_LINE where REC_KEY = 2512"));
    }

    @Test
    public void moreThanTheBinHoldsIsRefused() throws Exception {
        // Five packs are 50, more than the 40 in B-01-01, so the move is refused and the bin keeps
        // its 40.
        moveBluePens("5");
        assertEquals("Bin B-01-01 holds only 40 of STK001", standIn.dialog());
        assertEquals("40", binQty("B-01-01"));
    }

    @Test
    public void itemWithoutStockInTheBinIsReported() {
        BinReplacementActivity a = standIn.start(BinReplacementActivity.class,
                "HH_TYPE", "HABINREPLACEMENT", "APP_CODE", "HABINREPLACEMENT", "APP_NAME", "Bin Replacement");
        // STK002 entered in the PLU field finds no stock, and a toast rather than a dialog reports
        // it.
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "STK002");
        assertEquals(a.getString(R.string.string_message_no_find_stock), standIn.toast());
    }

    @Test
    public void aLinePickedFromTheDetailListAfterTheDeviceIsTurnedIsReplaced() throws Exception {
        BinReplacementActivity a = standIn.start(BinReplacementActivity.class,
                "HH_TYPE", "HABINREPLACEMENT", "APP_CODE", "HABINREPLACEMENT", "APP_NAME", "Bin Replacement");
        standIn.scan((EditText) a.findViewById(R.id.txtPLU_ID), "4710000000011");
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "STK001");
        a.findViewById(R.id.btnDetail).performClick();
        standIn.settle();

        // The turn happens while the detail list is shown; its first line is then picked on the
        // recreated activity b, and 2 packs move 20 exactly as in
        // replacementMovesStockToTheDefaultBin.
        Activity b = standIn.rotate();
        ListView lines = (ListView) b.findViewById(R.id.dataFragmentListView);
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        standIn.settle();
        standIn.scan((EditText) b.findViewById(R.id.txtUOM_QTY), "2");
        b.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        standIn.confirm();
        assertEquals("20", binQty("B-01-01"));
    }
}
