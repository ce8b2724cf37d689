// Stand-in for the EPB ERP server's wastage transfers (HAWHTRNIR, HAWHTRNTI): what their complete books beyond the source lines.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

/**
 * The HH7 complete of a return (COMPLETE_HH7WHTRNIR) or a transfer in (COMPLETE_HH7WHTRNTI) adds each
 * line's quantity to its source line (DONE_STK_QTY, 15-wastage.sql); this hook refuses a source line
 * done beyond its quantity, then moves the stock of each bin row scanned: a return takes it out of
 * its warehouse WH_ID1, a transfer in puts it into its warehouse WH_ID2 (bin stock WH_SUMMARYS and
 * the warehouse's store stock INVQTY).
 */
public final class WastageActions implements Actions {
    private static final String[] ATTRS = {"STKATTR1", "STKATTR2", "STKATTR3", "STKATTR4", "STKATTR5",
            "BATCH_ID1", "BATCH_ID2", "BATCH_ID3", "BATCH_ID4", "SRN_ID"};

    @Override
    public void register(EpbServer server) {
        Hh7Actions.onComplete(server, "COMPLETE_HH7WHTRNIR", (data, s) -> book(data, s, "WHTRNRMAS", "WHTRNRLINE", "WH_ID1", false));
        Hh7Actions.onComplete(server, "COMPLETE_HH7WHTRNTI", (data, s) -> book(data, s, "WHTRNIMAS", "WHTRNILINE", "WH_ID2", true));
    }

    /** {recKey}: the document's bin rows out of (in: false) or into (in: true) the source's warehouse column whCol. */
    static JSONObject book(JSONObject data, EpbServer s, String masTable, String lineTable, String whCol, boolean in) throws Exception {
        BigDecimal key = new BigDecimal(data.optString("recKey").trim());
        JSONArray over = s.query("select distinct T.STK_ID from HH7_LINE H, " + lineTable + " T where H.MAS_REC_KEY = ? and T.REC_KEY = H.SRC_REC_KEY"
                + " and nvl(T.DONE_STK_QTY, 0) > T.STK_QTY order by T.STK_ID", key);
        if (over.length() > 0) {
            return EpbServer.fail("Item " + over.getJSONObject(0).getString("STK_ID") + ": quantity is over the quantity to transfer");
        }
        JSONArray wh = s.query("select M.ORG_ID, W.WH_ID, W.STORE_ID from HH7_MAS H, " + masTable + " M, WHMAS W"
                + " where H.REC_KEY = ? and M.REC_KEY = H.SRC_REC_KEY and W.WH_ID = M." + whCol, key);
        if (wh.length() == 0) return EpbServer.fail("The transfer's warehouse is not found");
        String org = wh.getJSONObject(0).getString("ORG_ID");
        String whId = wh.getJSONObject(0).getString("WH_ID");
        String store = wh.getJSONObject(0).getString("STORE_ID");
        JSONArray rows = s.query("select L.STK_ID, L.STKATTR1, L.STKATTR2, L.STKATTR3, L.STKATTR4, L.STKATTR5, D.BIN_ID, D.BATCH_ID1, D.BATCH_ID2,"
                + " D.BATCH_ID3, D.BATCH_ID4, D.SRN_ID, D.STK_QTY from HH7_LINE L, HH7_LINE_DTL D where L.MAS_REC_KEY = ? and L.PICK_FLG = 'Y'"
                + " and D.MAS_REC_KEY = L.REC_KEY and D.STK_QTY > 0 order by L.LINE_NO, D.LINE_NO", key);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("BIN_ID").isEmpty()) return EpbServer.fail("Item " + row.getString("STK_ID") + " has no bin");
            BigDecimal qty = new BigDecimal(row.getString("STK_QTY"));
            String refusal = move(s, "WH_SUMMARYS", new String[] {"WH_ID", "WHBIN_ID"}, new Object[] {whId, row.getString("BIN_ID")}, org, row, qty, in);
            if (refusal == null) refusal = move(s, "INVQTY", new String[] {"STORE_ID"}, new Object[] {store}, org, row, qty, in);
            if (refusal != null) return EpbServer.fail(refusal);
        }
        return EpbServer.ok(new JSONObject());
    }

    /**
     * Adds qty to the first stock row of the item at the place (a new row when there is none), or
     * takes it from the rows in turn, oldest first; answers the refusal when they hold less.
     */
    private static String move(EpbServer s, String table, String[] place, Object[] placeIds, String org, JSONObject item, BigDecimal qty, boolean in)
            throws Exception {
        StringBuilder where = new StringBuilder(" where ORG_ID = ? and " + String.join(" = ? and ", place) + " = ? and STK_ID = ?");
        Object[] params = new Object[placeIds.length + 2 + ATTRS.length];
        params[0] = org;
        System.arraycopy(placeIds, 0, params, 1, placeIds.length);
        params[placeIds.length + 1] = item.getString("STK_ID");
        for (int a = 0; a < ATTRS.length; a++) {
            where.append(" and nvl(").append(ATTRS[a]).append(", '*') = ?");
            params[placeIds.length + 2 + a] = item.optString(ATTRS[a], "*");
        }
        String order = "INVQTY".equals(table) ? " order by ORI_IN_DATE" : "";
        JSONArray held = s.query("select _ROWID_ as RID, STK_QTY from " + table + where + order, params);
        if (in) {
            if (held.length() > 0) {
                s.update("update " + table + " set STK_QTY = STK_QTY + ? where _ROWID_ = ?", qty, held.getJSONObject(0).getString("RID"));
                return null;
            }
            String cols = "ORG_ID, " + String.join(", ", place) + ", STK_ID, " + String.join(", ", ATTRS) + ", STK_QTY";
            String marks = String.join(", ", Collections.nCopies(params.length + 1, "?"));
            if ("INVQTY".equals(table)) {
                cols += ", ORI_IN_DATE";
                marks += ", current_date";
            }
            Object[] values = Arrays.copyOf(params, params.length + 1);
            values[params.length] = qty;
            s.update("insert into " + table + " (" + cols + ") values (" + marks + ")", values);
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < held.length(); i++) total = total.add(new BigDecimal(held.getJSONObject(i).getString("STK_QTY")));
        if (total.compareTo(qty) < 0) {
            return "Item " + item.getString("STK_ID") + ": quantity " + qty.toPlainString() + " is over the stock " + total.toPlainString()
                    + ("INVQTY".equals(table) ? " in the store" : " in bin " + placeIds[1]);
        }
        BigDecimal left = qty;
        for (int i = 0; i < held.length() && left.signum() > 0; i++) {
            BigDecimal part = left.min(new BigDecimal(held.getJSONObject(i).getString("STK_QTY")));
            s.update("update " + table + " set STK_QTY = STK_QTY - ? where _ROWID_ = ?", part, held.getJSONObject(i).getString("RID"));
            left = left.subtract(part);
        }
        return null;
    }
}
