// Stand-in for the EPB ERP server's JJ delivery (HADOJJ) and finished goods received against work orders (HAFGRWOAUTON, HAFGRWO2AUTON).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * findStkBatchAuton: a scanned work order label (STK_ID^BATCH_ID1^BATCH_ID2^qty) onto a line of an
 * FG receipt; the completes of the receipt put the received batches into stock (HAFGRWO2AUTON's then drops its
 * working copy, see register); the complete of a
 * JJ delivery refuses a batch-controlled line whose batches do not add up to its quantity.
 */
public final class JjdoFgwoActions implements Actions {
    @Override
    public void register(EpbServer server) {
        server.register("findStkBatchAuton", EpbServer.tx(JjdoFgwoActions::findStkBatch));
        Hh7Actions.onComplete(server, "COMPLETE_HAFGRWOAUTON", JjdoFgwoActions::stockIn);
        Hh7Actions.onComplete(server, "COMPLETE_HAFGRWO2AUTON", (data, s) -> {
            JSONObject answer = stockIn(data, s);
            // The screen takes up any receipt of its type that the user has at the location (AutonFgrwo2Main.FindHH7,
            // no status asked), so a booked receipt's working copy goes: the next start begins a new one.
            for (String table : new String[] {"HH7_LINE_DTL", "HH7_LINE"}) s.update("delete from " + table + " where MAIN_REC_KEY = ?", key(data.optString("recKey")));
            s.update("delete from HH7_MAS where REC_KEY = ?", key(data.optString("recKey")));
            return answer;
        });
        Hh7Actions.onComplete(server, "COMPLETE_HH7DOJJ", JjdoFgwoActions::batchesComplete);
    }

    /**
     * {lineDtl: HH7_LINE_DTL.getItemDtlJson (MAS_REC_KEY the line, REC_KEY the batch row or "") and STK_QTY_TEMP, the label's quantity}.
     * The label must be one printed for the line's work order and not be received past its quantity (over all documents).
     * A new batch row is written, or the row's quantity grows; the line takes the sum of its rows and is picked. Answers REC_KEY.
     */
    static JSONObject findStkBatch(JSONObject data, EpbServer s) throws Exception {
        JSONObject dtl = data.getJSONObject("lineDtl");
        JSONArray found = s.query("select L.STK_ID, L.MAS_REC_KEY, L.UOM_RATIO, nvl(L.NET_PRICE, 0) as NET_PRICE, M.STATUS, W.MAS_REC_KEY as WO_KEY,"
                + " O.DOC_ID as WO_ID from HH7_LINE L join HH7_MAS M on M.REC_KEY = L.MAS_REC_KEY left join WOLINE W on W.REC_KEY = L.SRC_REC_KEY"
                + " left join WOMAS O on O.REC_KEY = W.MAS_REC_KEY where L.REC_KEY = ?", key(dtl.optString("MAS_REC_KEY")));
        if (found.length() == 0) return EpbServer.fail("Document line not found");
        JSONObject line = found.getJSONObject(0);
        if ("P".equals(line.optString("STATUS"))) return EpbServer.fail("Document is already complete");
        if (!line.has("WO_KEY")) return EpbServer.fail("Item " + line.optString("STK_ID") + " is not of a work order");
        String stkId = line.getString("STK_ID");
        String batch1 = dtl.optString("BATCH_ID1").trim();
        String batch2 = dtl.optString("BATCH_ID2").trim();
        BigDecimal qty = new BigDecimal(dtl.optString("STK_QTY_TEMP", "0"));
        if (qty.signum() <= 0) return EpbServer.fail("Quantity must be more than 0");
        JSONArray label = s.query("select STK_QTY from WOBATCH where MAS_REC_KEY = ? and STK_ID = ? and BATCH_ID1 = ? and BATCH_ID2 = ?",
                line.getString("WO_KEY"), stkId, batch1, batch2);
        if (label.length() == 0) {
            return EpbServer.fail("Label " + stkId + " " + batch1 + "/" + batch2 + " is not of work order " + line.optString("WO_ID"));
        }
        BigDecimal taken = sum(s.query("select sum(D.STK_QTY) as Q from HH7_LINE_DTL D join HH7_LINE L on L.REC_KEY = D.MAS_REC_KEY"
                + " where L.SRC_REC_KEY in (select REC_KEY from WOLINE where MAS_REC_KEY = ?) and L.STK_ID = ? and D.BATCH_ID1 = ? and D.BATCH_ID2 = ?",
                line.getString("WO_KEY"), stkId, batch1, batch2));
        BigDecimal labelQty = new BigDecimal(label.getJSONObject(0).getString("STK_QTY"));
        if (taken.add(qty).compareTo(labelQty) > 0) {
            return EpbServer.fail("Label " + stkId + " " + batch1 + "/" + batch2 + ": over the label's quantity " + labelQty.toPlainString()
                    + " (" + taken.toPlainString() + " received)");
        }
        BigDecimal ratio = new BigDecimal(line.optString("UOM_RATIO", "1"));
        if (ratio.signum() == 0) ratio = BigDecimal.ONE;
        String lineKey = key(dtl.optString("MAS_REC_KEY"));
        String recKey = key(dtl.optString("REC_KEY"));
        if (recKey.isEmpty()) {
            recKey = s.newKey();
            s.update("insert into HH7_LINE_DTL (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, LINE_NO, STK_QTY, UOM_ID, UOM, UOM_RATIO, UOM_QTY,"
                    + " BATCH_ID1, BATCH_ID2, BATCH_ID3, BATCH_ID4, SRN_ID, BATCH1_CONT_FLG, BATCH2_CONT_FLG, BATCH3_CONT_FLG, BATCH4_CONT_FLG, SRN_CONT_FLG)"
                    + " select ?, L.MAS_REC_KEY, L.REC_KEY, (select nvl(max(LINE_NO), 0) + 1 from HH7_LINE_DTL where MAS_REC_KEY = L.REC_KEY),"
                    + " ?, L.UOM_ID, L.UOM, ?, ?, ?, ?, '*', '*', '*', L.BATCH1_CONT_FLG, L.BATCH2_CONT_FLG, L.BATCH3_CONT_FLG, L.BATCH4_CONT_FLG, 'N'"
                    + " from HH7_LINE L where L.REC_KEY = ?", recKey, qty, ratio, qty.divide(ratio, 2, RoundingMode.HALF_UP), batch1, batch2, lineKey);
        } else if (s.update("update HH7_LINE_DTL set STK_QTY = STK_QTY + ?, UOM_QTY = round((STK_QTY + ?) / ?, 2) where REC_KEY = ? and MAS_REC_KEY = ?",
                qty, qty, ratio, recKey, lineKey) == 0) {
            return EpbServer.fail("Batch row not found");
        }
        s.update("update HH7_LINE set STK_QTY = (select sum(STK_QTY) from HH7_LINE_DTL where MAS_REC_KEY = ?), PICK_FLG = 'Y' where REC_KEY = ?",
                lineKey, lineKey);
        s.update("update HH7_LINE set UOM_QTY = round(STK_QTY / ?, 2), LINE_TOTAL_NET = ? * round(STK_QTY / ?, 2) where REC_KEY = ?",
                ratio, new BigDecimal(line.getString("NET_PRICE")), ratio, lineKey);
        return EpbServer.ok(new JSONObject().put("REC_KEY", recKey));
    }

    /** {recKey, ref1: the receipt date}: each received batch row goes into the stock of the document's store (STORE_ID1, the work order's). */
    static JSONObject stockIn(JSONObject data, EpbServer s) throws Exception {
        String docKey = key(data.optString("recKey"));
        JSONArray rows = s.query("select M.ORG_ID, M.STORE_ID1, L.STK_ID, D.BATCH_ID1, D.BATCH_ID2, D.STK_QTY from HH7_MAS M"
                + " join HH7_LINE L on L.MAS_REC_KEY = M.REC_KEY join HH7_LINE_DTL D on D.MAS_REC_KEY = L.REC_KEY"
                + " where M.REC_KEY = ? and L.PICK_FLG = 'Y' and D.STK_QTY > 0 order by D.REC_KEY", docKey);
        String date = data.optString("ref1").trim();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            Object[] where = {r.optString("ORG_ID"), r.optString("STORE_ID1"), r.getString("STK_ID"), r.optString("BATCH_ID1", "*"), r.optString("BATCH_ID2", "*")};
            String match = " where ORG_ID = ? and STORE_ID = ? and STK_ID = ? and BATCH_ID1 = ? and BATCH_ID2 = ? and STKATTR1 = '*'"
                    + " and STKATTR2 = '*' and STKATTR3 = '*' and STKATTR4 = '*' and STKATTR5 = '*' and BATCH_ID3 = '*' and BATCH_ID4 = '*' and SRN_ID = '*'";
            BigDecimal qty = new BigDecimal(r.getString("STK_QTY"));
            if (s.update("update INVQTY set STK_QTY = STK_QTY + ?" + match, prepend(qty, where)) == 0) {
                s.update("insert into INVQTY (ORG_ID, STORE_ID, STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, BATCH_ID1, BATCH_ID2,"
                        + " BATCH_ID3, BATCH_ID4, SRN_ID, ORI_IN_DATE, STK_QTY) values (?, ?, ?, '*', '*', '*', '*', '*', ?, ?, '*', '*', '*',"
                        + " nvl(to_date(?, 'YYYY-MM-DD'), current_date), ?)", where[0], where[1], where[2], where[3], where[4], date.isEmpty() ? null : date, qty);
            }
        }
        return EpbServer.ok(new JSONObject());
    }

    /** {recKey}: refused when a picked batch-controlled line's batch rows do not add up to its quantity. */
    static JSONObject batchesComplete(JSONObject data, EpbServer s) throws Exception {
        JSONArray short_ = s.query("select L.STK_ID from HH7_LINE L where L.MAS_REC_KEY = ? and L.PICK_FLG = 'Y' and L.STK_QTY > 0"
                + " and 'Y' in (L.BATCH1_CONT_FLG, L.BATCH2_CONT_FLG, L.BATCH3_CONT_FLG, L.BATCH4_CONT_FLG)"
                + " and L.STK_QTY <> (select nvl(sum(D.STK_QTY), 0) from HH7_LINE_DTL D where D.MAS_REC_KEY = L.REC_KEY) order by L.LINE_NO",
                key(data.optString("recKey")));
        if (short_.length() > 0) {
            return EpbServer.fail("Item " + short_.getJSONObject(0).getString("STK_ID") + ": the batches do not add up to the quantity");
        }
        return EpbServer.ok(new JSONObject());
    }

    private static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static BigDecimal sum(JSONArray rows) throws Exception {
        return rows.length() == 0 || !rows.getJSONObject(0).has("Q") ? BigDecimal.ZERO : new BigDecimal(rows.getJSONObject(0).getString("Q"));
    }

    /** A key as the app sends it (" 123 "): plain digits, or "" when blank or not a number. */
    private static String key(String k) {
        try {
            return new BigDecimal(k.trim()).toPlainString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
