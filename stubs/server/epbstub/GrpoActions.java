// Stand-in for the EPB ERP server's goods receipt against purchase orders (HAGRPO, HAGRPOAUTON, HAGRPOSUHANG): the complete's over-receipt check.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A receipt's complete books each line's quantity on its PO line (the HH7 complete, POLINE.GR_STK_QTY);
 * this hook then refuses the whole receipt when a PO line has received more than it ordered.
 */
public final class GrpoActions implements Actions {
    @Override
    public void register(EpbServer server) {
        for (String type : new String[] {"COMPLETE_HH7GRPO", "COMPLETE_HH7GRPOAUTON", "COMPLETE_HH7GRPOSUHANG"}) {
            Hh7Actions.onComplete(server, type, GrpoActions::overReceipt);
        }
    }

    /** {recKey}: refused when a PO line of the document's lines has GR_STK_QTY above STK_QTY. */
    static JSONObject overReceipt(JSONObject data, EpbServer s) throws Exception {
        JSONArray over = s.query("select distinct P.STK_ID from HH7_LINE H, POLINE P where H.MAS_REC_KEY = ? and P.REC_KEY = H.SRC_REC_KEY"
                + " and nvl(P.GR_STK_QTY, 0) > P.STK_QTY order by P.STK_ID", data.optString("recKey").trim());
        if (over.length() > 0) {
            return EpbServer.fail("Item " + over.getJSONObject(0).getString("STK_ID") + ": received quantity is over the quantity ordered");
        }
        return EpbServer.ok(new JSONObject());
    }
}
