// Stand-in for the EPB ERP server: stock in/out, store transfers and returns to supplier (findPluSupp and the stock each complete books).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * These jobs work on HH7 documents made by newHH7 (no source document). Completing one books its
 * lines on the store stock (INVQTY) in the same transaction as the generic complete:
 * stock in (HH7INVIN) adds to STORE_ID1; a transfer (HH7INVTRN, HH7INVTRNR, HH7INVTRNI) takes from
 * STORE_ID1 and adds to STORE_ID2; a stock out (HH7INVOUT) takes from STORE_ID1; a return to the
 * supplier (HH7RNS, HH7RNSSJ; the supplier is kept in STORE_ID1) takes from the location's store.
 * Taking more than the store holds is refused.
 */
public final class StockInOutActions implements Actions {
    private static final String ATTRS = "STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5";
    private static final String BATCHES = "BATCH_ID1, BATCH_ID2, BATCH_ID3, BATCH_ID4";

    @Override
    public void register(EpbServer server) {
        server.register("findPluSupp", DamageTruckActions::findPluSupp);
        Hh7Actions.onComplete(server, "COMPLETE_HH7INVIN", (data, s) -> book(s, data, null, "STORE_ID1"));
        for (String type : new String[] {"COMPLETE_HH7INVTRN", "COMPLETE_HH7INVTRNR", "COMPLETE_HH7INVTRNI"}) {
            Hh7Actions.onComplete(server, type, (data, s) -> book(s, data, "STORE_ID1", "STORE_ID2"));
        }
        Hh7Actions.onComplete(server, "COMPLETE_HH7INVOUT", (data, s) -> book(s, data, "STORE_ID1", null));
        Hh7Actions.onComplete(server, "COMPLETE_HH7RNS", (data, s) -> book(s, data, "", null));
        Hh7Actions.onComplete(server, "COMPLETE_HH7RNSSJ", (data, s) -> book(s, data, "", null));
    }

    /**
     * Books the document's lines: out of the store named by the HH7_MAS column from ("": the
     * location's store), into the store named by column to; null: no such side.
     */
    private static JSONObject book(EpbServer s, JSONObject data, String from, String to) throws Exception {
        JSONObject doc = s.query("select * from HH7_MAS where REC_KEY = ?", new BigDecimal(data.optString("recKey").trim())).getJSONObject(0);
        String org = doc.optString("ORG_ID");
        String out = from == null ? null : from.isEmpty() ? locationStore(s, doc.optString("LOC_ID")) : doc.optString(from);
        String in = to == null ? null : doc.optString(to);
        if ("".equals(out) || "".equals(in)) return EpbServer.fail("Document " + doc.optString("DOC_ID") + " has no store");
        JSONArray lines = s.query("select STK_ID, " + ATTRS + ", " + BATCHES + ", sum(STK_QTY) as STK_QTY from HH7_LINE"
                + " where MAS_REC_KEY = ? and STK_QTY > 0 group by STK_ID, " + ATTRS + ", " + BATCHES + " order by STK_ID", doc.getString("REC_KEY"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            BigDecimal qty = new BigDecimal(line.getString("STK_QTY"));
            if (out != null) {
                JSONObject refusal = take(s, org, out, line, qty);
                if (refusal != null) return refusal;
            }
            if (in != null) put(s, org, in, line, qty);
        }
        return EpbServer.ok(new JSONObject());
    }

    /** Takes qty of the line's item out of the store, oldest stock first; a refusal when the store holds less. */
    private static JSONObject take(EpbServer s, String org, String store, JSONObject line, BigDecimal qty) throws Exception {
        StringBuilder where = new StringBuilder(" where ORG_ID = ? and STORE_ID = ? and STK_ID = ?");
        List<Object> params = new ArrayList<>(Arrays.asList(org, store, line.getString("STK_ID")));
        for (String c : (ATTRS + ", " + BATCHES).split(", ")) {
            String v = line.optString(c, "*");
            if (c.startsWith("STKATTR") || !"*".equals(v)) {
                where.append(" and nvl(").append(c).append(", '*') = ?");
                params.add(v);
            }
        }
        JSONArray rows = s.query("select _ROWID_ as R, STK_QTY from INVQTY" + where + " and STK_QTY > 0 order by ORI_IN_DATE", params.toArray());
        BigDecimal held = BigDecimal.ZERO;
        for (int i = 0; i < rows.length(); i++) held = held.add(new BigDecimal(rows.getJSONObject(i).getString("STK_QTY")));
        if (held.compareTo(qty) < 0) {
            return EpbServer.fail("Item " + line.getString("STK_ID") + ": " + qty.toPlainString() + " to take, store " + store
                    + " holds " + held.stripTrailingZeros().toPlainString());
        }
        BigDecimal left = qty;
        for (int i = 0; i < rows.length() && left.signum() > 0; i++) {
            JSONObject row = rows.getJSONObject(i);
            BigDecimal part = left.min(new BigDecimal(row.getString("STK_QTY")));
            s.update("update INVQTY set STK_QTY = STK_QTY - ? where _ROWID_ = ?", part, row.getString("R"));
            left = left.subtract(part);
        }
        return null;
    }

    /** Adds qty of the line's item to the store's stock of the same attributes and batch. */
    private static void put(EpbServer s, String org, String store, JSONObject line, BigDecimal qty) throws Exception {
        String[] cols = (ATTRS + ", " + BATCHES + ", SRN_ID").split(", ");
        Object[] params = new Object[cols.length + 4];
        params[0] = qty;
        params[1] = org;
        params[2] = store;
        params[3] = line.getString("STK_ID");
        StringBuilder match = new StringBuilder(" where ORG_ID = ? and STORE_ID = ? and STK_ID = ?");
        for (int i = 0; i < cols.length; i++) {
            match.append(" and nvl(").append(cols[i]).append(", '*') = ?");
            params[i + 4] = line.optString(cols[i], "*");
        }
        if (s.update("update INVQTY set STK_QTY = STK_QTY + ?" + match, params) == 0) {
            s.update("insert into INVQTY (STK_QTY, ORG_ID, STORE_ID, STK_ID, " + String.join(", ", cols) + ", ORI_IN_DATE)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, current_date)", params);
        }
    }

    private static String locationStore(EpbServer s, String loc) throws Exception {
        JSONArray store = s.query("select STORE_ID from STOREMAS_LOC where LOC_ID = ? order by STORE_ID", loc);
        return store.length() == 0 ? "" : store.getJSONObject(0).getString("STORE_ID");
    }
}
