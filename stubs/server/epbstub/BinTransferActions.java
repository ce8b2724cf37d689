// Stand-in for the EPB ERP server's bin actions (binTransferQuery, binTransfer; normalMethod STOCKBINENQUIRY_* and PUTAWAY_*)
// used by the bintransfer, binrep, stockbinenquiry and putaway jobs.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Bin stock is WH_SUMMARYS (one row a warehouse, bin, item and attribute/batch set); default bins
 * and min/max quantities are STKMAS_WH; received lines waiting for putaway are HH_PUTAWAY_BUF with
 * their confirmed bins in HH_PUTAWAY_BUF_DTL. A stock move takes from the source bin's rows in
 * order and adds the same attribute/batch set to the target bin.
 */
public final class BinTransferActions implements Actions {
    /** WH_SUMMARYS attribute and batch columns, as the requests name them. */
    private static final String[] ATTRS = {"STKATTR1", "STKATTR2", "STKATTR3", "STKATTR4", "STKATTR5",
            "BATCH_ID1", "BATCH_ID2", "BATCH_ID3", "BATCH_ID4", "SRN_ID"};

    @Override
    public void register(EpbServer server) {
        server.register("binTransferQuery", BinTransferActions::binTransferQuery);
        server.register("binTransfer", EpbServer.tx(BinTransferActions::binTransfer));
        NormalMethod.register(server, "STOCKBINENQUIRY_BIN_CHANGE", EpbServer.tx(BinTransferActions::binChange));
        NormalMethod.register(server, "STOCKBINENQUIRY_BIN_MODIFY", BinTransferActions::binModify);
        NormalMethod.register(server, "PUTAWAY_GETBILL", BinTransferActions::putawayGetBill);
        NormalMethod.register(server, "PUTAWAY_CONFIRM", BinTransferActions::putawayConfirm);
        NormalMethod.register(server, "PUTAWAY_COMPLETE", EpbServer.tx(BinTransferActions::putawayComplete));
        NormalMethod.register(server, "PUTAWAY_CANCEL", BinTransferActions::putawayCancel);
    }

    /**
     * {ORG_ID, WH_ID, BIN_ID, PLU_ID, STK_ID, SORT_TYPE}: the warehouse's stock by bin, in active
     * bins, for the bin, the item the PLU names and/or the stock codes holding STK_ID. An unknown
     * PLU answers status P (no such stock). Answers data.item[].
     */
    static JSONObject binTransferQuery(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID");
        String pluId = data.optString("PLU_ID", "").trim();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select coalesce(cast(? as varchar2(64)), (select min(P.PLU_ID) from PLUMASALL P where P.STK_ID = W.STK_ID)) as PLU_ID,"
                + " W.STK_ID, S.NAME, W.WHBIN_ID, W.STK_QTY, S.UOM_ID, U.NAME as UOM_ID_NAME,"
                + " W.STKATTR1, W.STKATTR2, W.STKATTR3, W.STKATTR4, W.STKATTR5, W.BATCH_ID1, W.BATCH_ID2, W.BATCH_ID3, W.BATCH_ID4, W.SRN_ID"
                + " from WH_SUMMARYS W join WHBINMAS B on B.WH_ID = W.WH_ID and B.WHBIN_ID = W.WHBIN_ID and B.STATUS_FLG = 'A'"
                + " join STKMAS S on S.STK_ID = W.STK_ID left join STKUOM U on U.UOM_ID = S.UOM_ID"
                + " where W.ORG_ID = ? and W.WH_ID = ? and W.STK_QTY > 0");
        params.add(pluId.isEmpty() ? null : pluId);
        params.add(org);
        params.add(data.optString("WH_ID"));
        if (!data.optString("BIN_ID", "").trim().isEmpty()) {
            sql.append(" and W.WHBIN_ID = ?");
            params.add(data.optString("BIN_ID").trim());
        }
        if (!data.optString("STK_ID", "").trim().isEmpty()) {
            sql.append(" and upper(W.STK_ID) like ?");
            params.add("%" + data.optString("STK_ID").trim().toUpperCase() + "%");
        }
        if (!pluId.isEmpty()) {
            JSONArray plu = s.query("select STK_ID from PLUMASALL where PLU_ID = ? and (ORG_ID = ? or ORG_ID is null)", pluId, org);
            if (plu.length() == 0) return answer("P", "", new JSONObject());
            sql.append(" and W.STK_ID = ?");
            params.add(plu.getJSONObject(0).getString("STK_ID"));
        }
        sql.append("STK_ID".equals(data.optString("SORT_TYPE")) ? " order by W.STK_ID, W.WHBIN_ID" : " order by W.WHBIN_ID, W.STK_ID");
        return EpbServer.ok(new JSONObject().put("item", s.query(sql.toString(), params.toArray())));
    }

    /**
     * {USER_ID, ORG_ID, LOC_ID, WH_ID, BIN_ID_FROM, BIN_ID_TO, STK_ID, STKATTR1..5, BATCH_ID1..4,
     * SRN_ID, STK_QTY}: moves the quantity of the item between two bins of the warehouse. An empty
     * attribute or batch matches any. Refused: no quantity, the same bin, an unknown target bin,
     * more than the source bin holds.
     */
    static JSONObject binTransfer(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID");
        String wh = data.optString("WH_ID");
        String from = data.optString("BIN_ID_FROM", "").trim();
        String to = data.optString("BIN_ID_TO", "").trim();
        BigDecimal qty = number(data.optString("STK_QTY"));
        if (qty == null || qty.signum() <= 0) return EpbServer.fail("Quantity must be more than zero");
        if (from.equals(to)) return EpbServer.fail("The target bin is the source bin " + from);
        String refused = checkBin(s, wh, to);
        if (refused != null) return EpbServer.fail(refused);
        String[] attrs = new String[ATTRS.length];
        for (int i = 0; i < ATTRS.length; i++) attrs[i] = data.optString(ATTRS[i], "");
        String over = move(s, org, wh, data.optString("STK_ID"), attrs, from, to, qty);
        return over == null ? EpbServer.ok(new JSONObject()) : EpbServer.fail(over);
    }

    /**
     * normalMethod STOCKBINENQUIRY_BIN_CHANGE {REC_KEY, WH_ID, STK_ID, BIN_ID_FROM, BIN_ID_TO,
     * MOVE_FLG}: makes BIN_ID_TO the item's default bin (STKMAS_WH row REC_KEY); MOVE_FLG Y also
     * moves all the item's stock in BIN_ID_FROM there.
     */
    static JSONObject binChange(JSONObject data, EpbServer s) throws Exception {
        String wh = data.optString("WH_ID");
        String to = data.optString("BIN_ID_TO", "").trim();
        String refused = checkBin(s, wh, to);
        if (refused != null) return EpbServer.fail(refused);
        JSONArray def = s.query("select ORG_ID from STKMAS_WH where REC_KEY = ?", data.optString("REC_KEY"));
        if (def.length() == 0) return EpbServer.fail("No default bin record " + data.optString("REC_KEY"));
        String org = def.getJSONObject(0).optString("ORG_ID");
        s.update("update STKMAS_WH set DEF_BIN_ID = ? where REC_KEY = ?", to, data.optString("REC_KEY"));
        String from = data.optString("BIN_ID_FROM", "").trim();
        if ("Y".equals(data.optString("MOVE_FLG")) && !from.isEmpty() && !from.equals(to)) {
            JSONArray held = s.query("select sum(STK_QTY) as QTY from WH_SUMMARYS where ORG_ID = ? and WH_ID = ? and WHBIN_ID = ?"
                    + " and STK_ID = ? and STK_QTY > 0", org, wh, from, data.optString("STK_ID"));
            BigDecimal qty = number(held.getJSONObject(0).optString("QTY", "0"));
            if (qty.signum() > 0) move(s, org, wh, data.optString("STK_ID"), new String[ATTRS.length], from, to, qty);
        }
        return EpbServer.ok(new JSONObject());
    }

    /** normalMethod STOCKBINENQUIRY_BIN_MODIFY {REC_KEY, MIN_QTY, MAX_QTY}: the item's min/max quantity in its default bin. */
    static JSONObject binModify(JSONObject data, EpbServer s) throws Exception {
        BigDecimal min = number(data.optString("MIN_QTY"));
        BigDecimal max = number(data.optString("MAX_QTY"));
        if (min == null || max == null || min.signum() < 0 || max.signum() < 0) return EpbServer.fail("Input correct number");
        if (min.compareTo(max) > 0) return EpbServer.fail("Min qty is more than max qty");
        int n = s.update("update STKMAS_WH set MIN_QTY = ?, MAX_QTY = ? where REC_KEY = ?", min, max, data.optString("REC_KEY"));
        return n == 0 ? EpbServer.fail("No default bin record " + data.optString("REC_KEY")) : EpbServer.ok(new JSONObject());
    }

    /**
     * normalMethod PUTAWAY_GETBILL {REC_KEY, WH_ID}: the buffer row as data.bill, with its
     * confirmed lines (lineList), the warehouse's bins holding the item (binList) and its stock in
     * the warehouse (ONHAND_QTY).
     */
    static JSONObject putawayGetBill(JSONObject data, EpbServer s) throws Exception {
        JSONObject bill = buffer(s, data.optString("REC_KEY"));
        if (bill == null) return EpbServer.fail("No such putaway line " + data.optString("REC_KEY"));
        String wh = data.optString("WH_ID", "").isEmpty() ? bill.optString("WH_ID") : data.optString("WH_ID");
        bill.put("lineList", s.query("select REC_KEY, TO_BIN_ID, STK_QTY from HH_PUTAWAY_BUF_DTL where MAS_REC_KEY = ? order by REC_KEY",
                bill.getString("REC_KEY")));
        JSONArray bins = s.query("select W.WHBIN_ID, sum(W.STK_QTY) as STK_QTY from WH_SUMMARYS W, WHBINMAS B"
                + " where W.WH_ID = B.WH_ID and W.WHBIN_ID = B.WHBIN_ID and B.STATUS_FLG = 'A' and W.ORG_ID = ? and W.WH_ID = ? and W.STK_ID = ?"
                + " group by W.WHBIN_ID having sum(W.STK_QTY) <> 0 order by W.WHBIN_ID", bill.optString("ORG_ID"), wh, bill.optString("STK_ID"));
        BigDecimal onhand = BigDecimal.ZERO;
        for (int i = 0; i < bins.length(); i++) onhand = onhand.add(new BigDecimal(bins.getJSONObject(i).getString("STK_QTY")));
        bill.put("binList", bins).put("ONHAND_QTY", onhand.stripTrailingZeros().toPlainString());
        return EpbServer.ok(new JSONObject().put("bill", bill));
    }

    /**
     * normalMethod PUTAWAY_CONFIRM {userId, WH_ID, MAS_REC_KEY, TO_BIN_ID, STK_QTY}: adds a line
     * putting the quantity into the bin; answers its data.REC_KEY. Refused: a done or unknown
     * buffer row, an unknown bin, no quantity, more than is left to put away.
     */
    static JSONObject putawayConfirm(JSONObject data, EpbServer s) throws Exception {
        JSONObject bill = buffer(s, data.optString("MAS_REC_KEY"));
        String refused = open(bill, data.optString("MAS_REC_KEY"));
        if (refused == null) refused = checkBin(s, data.optString("WH_ID"), data.optString("TO_BIN_ID", "").trim());
        if (refused != null) return EpbServer.fail(refused);
        BigDecimal qty = number(data.optString("STK_QTY"));
        if (qty == null || qty.signum() <= 0) return EpbServer.fail("Quantity must be more than zero");
        if (confirmed(s, bill).add(qty).compareTo(new BigDecimal(bill.getString("STK_QTY"))) > 0) {
            return EpbServer.fail("The quantity is more than is left to put away");
        }
        BigDecimal key = new BigDecimal(s.newKey());
        s.update("insert into HH_PUTAWAY_BUF_DTL (REC_KEY, MAS_REC_KEY, TO_BIN_ID, STK_QTY, USER_ID) values (?, ?, ?, ?, ?)",
                key, bill.getString("REC_KEY"), data.optString("TO_BIN_ID").trim(), qty, data.optString("userId"));
        return EpbServer.ok(new JSONObject().put("REC_KEY", key.toPlainString()));
    }

    /**
     * normalMethod PUTAWAY_COMPLETE {MAS_REC_KEY}: moves the stock from the receiving bin into the
     * confirmed bins and marks the buffer row done (C). Refused: done or unknown, no lines, lines
     * that do not add up to the received quantity.
     */
    static JSONObject putawayComplete(JSONObject data, EpbServer s) throws Exception {
        JSONObject bill = buffer(s, data.optString("MAS_REC_KEY"));
        String refused = open(bill, data.optString("MAS_REC_KEY"));
        if (refused != null) return EpbServer.fail(refused);
        JSONArray lines = s.query("select TO_BIN_ID, STK_QTY from HH_PUTAWAY_BUF_DTL where MAS_REC_KEY = ? order by REC_KEY", bill.getString("REC_KEY"));
        if (lines.length() == 0) return EpbServer.fail("Nothing put away");
        if (confirmed(s, bill).compareTo(new BigDecimal(bill.getString("STK_QTY"))) != 0) return EpbServer.fail("Qty is not enough");
        String[] attrs = new String[ATTRS.length];
        for (int i = 0; i < 5; i++) attrs[i] = bill.optString(ATTRS[i], "");
        for (int i = 0; i < lines.length(); i++) {
            String to = lines.getJSONObject(i).getString("TO_BIN_ID");
            if (to.equals(bill.optString("FROM_BIN_ID"))) continue;
            String over = move(s, bill.optString("ORG_ID"), bill.optString("WH_ID"), bill.optString("STK_ID"), attrs,
                    bill.optString("FROM_BIN_ID"), to, new BigDecimal(lines.getJSONObject(i).getString("STK_QTY")));
            if (over != null) return EpbServer.fail(over);
        }
        s.update("update HH_PUTAWAY_BUF set STATUS = 'C' where REC_KEY = ?", bill.getString("REC_KEY"));
        return EpbServer.ok(new JSONObject());
    }

    /** normalMethod PUTAWAY_CANCEL {MAS_REC_KEY}: drops the confirmed lines of an open buffer row. */
    static JSONObject putawayCancel(JSONObject data, EpbServer s) throws Exception {
        JSONObject bill = buffer(s, data.optString("MAS_REC_KEY"));
        String refused = open(bill, data.optString("MAS_REC_KEY"));
        if (refused != null) return EpbServer.fail(refused);
        s.update("delete from HH_PUTAWAY_BUF_DTL where MAS_REC_KEY = ?", bill.getString("REC_KEY"));
        return EpbServer.ok(new JSONObject());
    }

    private static JSONObject buffer(EpbServer s, String recKey) throws Exception {
        if (number(recKey) == null) return null;
        JSONArray rows = s.query("select * from HH_PUTAWAY_BUF where REC_KEY = ?", number(recKey));
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    private static String open(JSONObject bill, String recKey) {
        if (bill == null) return "No such putaway line " + recKey;
        return "A".equals(bill.optString("STATUS")) ? null : "The putaway line is completed";
    }

    private static BigDecimal confirmed(EpbServer s, JSONObject bill) throws Exception {
        JSONArray sum = s.query("select sum(STK_QTY) as QTY from HH_PUTAWAY_BUF_DTL where MAS_REC_KEY = ?", bill.getString("REC_KEY"));
        return new BigDecimal(sum.getJSONObject(0).optString("QTY", "0"));
    }

    /** Null when the bin is an active bin of the warehouse, else the refusal. */
    private static String checkBin(EpbServer s, String wh, String bin) throws Exception {
        if (bin.isEmpty()) return "Input bin id";
        JSONArray rows = s.query("select 1 from WHBINMAS where WH_ID = ? and WHBIN_ID = ? and STATUS_FLG = 'A'", wh, bin);
        return rows.length() == 0 ? "Bin " + bin + " is not an active bin of warehouse " + wh : null;
    }

    /**
     * Moves qty of the item from one bin to another (attrs: ATTRS values, null or empty matches
     * any); null when done, else the refusal (more than the bin holds), nothing moved.
     */
    private static String move(EpbServer s, String org, String wh, String stk, String[] attrs, String from, String to, BigDecimal qty) throws Exception {
        StringBuilder where = new StringBuilder(" where ORG_ID = ? and WH_ID = ? and WHBIN_ID = ? and STK_ID = ? and STK_QTY > 0");
        List<Object> params = new ArrayList<>(List.of(org, wh, from, stk));
        for (int i = 0; i < ATTRS.length; i++) {
            if (attrs[i] == null || attrs[i].isEmpty()) continue;
            where.append(" and ").append(ATTRS[i]).append(" = ?");
            params.add(attrs[i]);
        }
        JSONArray rows = s.query("select * from WH_SUMMARYS" + where + " order by " + String.join(", ", ATTRS), params.toArray());
        BigDecimal held = BigDecimal.ZERO;
        for (int i = 0; i < rows.length(); i++) held = held.add(new BigDecimal(rows.getJSONObject(i).getString("STK_QTY")));
        if (held.compareTo(qty) < 0) return "The quantity " + qty.toPlainString() + " is over the stock " + held.toPlainString() + " in bin " + from;
        BigDecimal left = qty;
        for (int i = 0; i < rows.length() && left.signum() > 0; i++) {
            JSONObject row = rows.getJSONObject(i);
            BigDecimal part = left.min(new BigDecimal(row.getString("STK_QTY")));
            left = left.subtract(part);
            Object[] key = new Object[ATTRS.length + 4];
            key[1] = org;
            key[2] = wh;
            key[3] = stk;
            for (int a = 0; a < ATTRS.length; a++) key[a + 4] = row.optString(ATTRS[a], null);
            String match = " where WHBIN_ID = ? and ORG_ID = ? and WH_ID = ? and STK_ID = ?";
            for (String a : ATTRS) match += " and " + a + " is not distinct from ?";
            key[0] = from;
            s.update("update WH_SUMMARYS set STK_QTY = STK_QTY - " + part.toPlainString() + match, key);
            key[0] = to;
            if (s.update("update WH_SUMMARYS set STK_QTY = STK_QTY + " + part.toPlainString() + match, key) == 0) {
                s.update("insert into WH_SUMMARYS (WHBIN_ID, ORG_ID, WH_ID, STK_ID, " + String.join(", ", ATTRS) + ", STK_QTY)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + part.toPlainString() + ")", key);
            }
        }
        return null;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JSONObject answer(String status, String message, JSONObject data) throws Exception {
        return new JSONObject().put("status", status).put("message", message).put("data", data);
    }
}
