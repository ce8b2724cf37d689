// Stand-in for the EPB ERP server's batch stock in (HABSTOCKIN) and JJ order (HAFGRJJ, HAMATIJJ, HAJOBJJ) document types.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Batch stock in imports and completes one type, HHBSTOCKIN, for three sources: the request's ref1
 * (PON, SPN, RNCRN; kept as the document's REF1) names the HH7_SRC_TYPE row HHBSTOCKIN<ref1> that the
 * generic HH7 import and complete then run. Any of these completes, and those of the JJ orders, is
 * refused when a source line would end up with more than it asked for.
 */
public final class BatchStockinJjActions implements Actions {
    private static final String[] TYPES = {"HHBSTOCKINPON", "HHBSTOCKINSPN", "HHBSTOCKINRNCRN", "HH7FGRJJ", "HH7MATIJJ", "HH7JOBJJ"};

    @Override
    public void register(EpbServer server) {
        Hh7Actions.onImport(server, "IMPORT_HHBSTOCKIN", (data, s) -> data.optString("ref1").isEmpty()
                ? EpbServer.fail("No source type given") : Hh7Actions.importDoc(data.put("type", "IMPORT_HHBSTOCKIN" + data.optString("ref1")), s));
        Hh7Actions.ownComplete(server, "COMPLETE_HHBSTOCKIN", (data, s) -> {
            JSONArray doc = s.query("select REF1 from HH7_MAS where REC_KEY = ? and REF1 is not null", data.optString("recKey").trim());
            if (doc.length() == 0) return EpbServer.fail("Document not found");
            return Hh7Actions.complete(data.put("type", "COMPLETE_HHBSTOCKIN" + doc.getJSONObject(0).getString("REF1")), s);
        });
        for (String type : TYPES) {
            Hh7Actions.onComplete(server, "COMPLETE_" + type, (data, s) -> overBooked(type, data, s));
        }
    }

    /** {recKey}: refused when a source line of the document's lines has booked more than its quantity. */
    static JSONObject overBooked(String type, JSONObject data, EpbServer s) throws Exception {
        JSONObject t = s.query("select LINE_TABLE, LINE_QTY from HH7_SRC_TYPE where TYPE_CODE = ?", type).getJSONObject(0);
        JSONArray over = s.query("select distinct L.STK_ID from HH7_LINE H, " + t.getString("LINE_TABLE") + " L where H.MAS_REC_KEY = ?"
                + " and L.REC_KEY = H.SRC_REC_KEY and (" + t.getString("LINE_QTY") + ") < 0 order by L.STK_ID", data.optString("recKey").trim());
        if (over.length() > 0) {
            return EpbServer.fail("Item " + over.getJSONObject(0).getString("STK_ID") + ": quantity is over the quantity of the source document");
        }
        return EpbServer.ok(new JSONObject());
    }
}
