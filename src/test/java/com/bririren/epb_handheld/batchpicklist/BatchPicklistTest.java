package com.bririren.epb_handheld.batchpicklist;

import android.app.AlertDialog;
import android.widget.EditText;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.StandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

/** Batch picking (HABPICKLIST): open a pick list, scan what is picked, complete. */
@RunWith(RobolectricTestRunner.class)
public class BatchPicklistTest {
    @Rule
    public StandIn standIn = new StandIn();

    private BatchPicklistActivity open(String doc) {
        BatchPicklistActivity a = standIn.start(BatchPicklistActivity.class, "HH_TYPE", "HH7BPICKLIST", "APP_CODE", "HABPICKLIST", "APP_NAME", "Batch Picking");
        standIn.scan((EditText) a.findViewById(R.id.txtDOC_ID), doc);
        return a;
    }

    private void complete(BatchPicklistActivity a) {
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        a.findViewById(R.id.btnComplete).performClick();
        standIn.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        standIn.settle();
    }

    private String value(String sql) throws Exception {
        JSONArray rows = standIn.server.query(sql);
        return rows.getJSONObject(0).optString(rows.getJSONObject(0).keys().next());
    }

    @Test
    public void pickedQuantitiesAreBookedOnThePickList() throws Exception {
        BatchPicklistActivity a = open("PK0101");
        assertEquals("6", ((EditText) a.findViewById(R.id.txtSRC_STK_QTY)).getText().toString());
        standIn.scan((EditText) a.findViewById(R.id.txtInput), "4710000000011");
        assertEquals("Y", value("select PICK_STATUS from WHQTY where SRC_LINE_REC_KEY = 91011"));
        standIn.scan((EditText) a.findViewById(R.id.txtSTK_QTY), "5");
        complete(a);

        assertEquals(a.getString(R.string.string_success), standIn.dialog());
        assertEquals("5", value("select PICK_QTY from PICKLINE where REC_KEY = 91011"));
        assertEquals("0", value("select PICK_QTY from PICKLINE where REC_KEY = 91012"));
        assertEquals("L", value("select STATUS_FLG from PICKMAS where REC_KEY = 91001"));
    }
}
