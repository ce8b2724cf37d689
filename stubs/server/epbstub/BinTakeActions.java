// Stand-in for the EPB ERP server's bin take and bin replacement actions (binTakeStart, binTransNewItem, binTransUndo, binTransComplete, binReplacementQuery, binReplacementComplete) used by the bintake, bintakeplan and binreplacement jobs.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bin take is an HH_BINTRANS_MAS document with its counted lines (HH_BINTRANS_DTL): started for
 * a bin or for an item (binTakeStart), filled by binTransNewItem and the app's own SQL, and on
 * complete each counted bin, item and batch takes the counted quantity as its stock (the book
 * stock less what is picked, ENQBIN, is corrected by the difference in WH_SUMMARYS and INVQTY).
 * A bin take plan's take is the same document, for the plan's bin (planImport).
 * A bin replacement moves an open replacement line's stock from its bin to the item's default bin.
 */
public final class BinTakeActions implements Actions {
    private static final String[] KEY_COLS = {"STKATTR1", "STKATTR2", "STKATTR3", "STKATTR4", "STKATTR5", "BATCH_ID1", "BATCH_ID2", "BATCH_ID3", "BATCH_ID4", "SRN_ID"};

    @Override
    public void register(EpbServer server) {
        server.register("binTakeStart", EpbServer.tx(BinTakeActions::binTakeStart));
        server.register("binTransNewItem", EpbServer.tx(BinTakeActions::newItem));
        server.register("binTransUndo", EpbServer.tx(BinTakeActions::undo));
        server.register("binTransComplete", EpbServer.tx(BinTakeActions::complete));
        server.register("binReplacementQuery", BinTakeActions::replacementQuery);
        server.register("binReplacementComplete", EpbServer.tx(BinTakeActions::replacementComplete));
        // The bin take plan posts the HH7 endpoints with the key of its own HH_BINTRANS_MAS take.
        Hh7Actions.onImport(server, "IMPORT_BINTAKEPLAN", BinTakeActions::planImport);
        Hh7Actions.ownComplete(server, "COMPLETE_BINTAKEPLAN", BinTakeActions::complete);
        Hh7Actions.ownComplete(server, "UNDO_BINTAKEPLAN", BinTakeActions::undo);
    }

    /**
     * {USER_ID, ORG_ID, LOC_ID, WH_ID, BIN_ID | PLU_ID}: the user's open take of that bin (or item)
     * in the warehouse, else a new one. Answers data.bill as HH_BINTRANS_MAS.getBill reads it.
     */
    static JSONObject binTakeStart(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID");
        String wh = data.optString("WH_ID");
        String user = data.optString("USER_ID");
        String bin = data.optString("BIN_ID").trim();
        String plu = data.optString("PLU_ID").trim();
        if (s.query("select 1 from WHMAS where WH_ID = ?", wh).length() == 0) return EpbServer.fail("No warehouse set for this location");
        JSONObject item = null;
        if (!bin.isEmpty()) {
            if (s.query("select 1 from WHBINMAS where WH_ID = ? and WHBIN_ID = ? and STATUS_FLG = 'A'", wh, bin).length() == 0) {
                return EpbServer.fail("Bin " + bin + " not found in warehouse " + wh);
            }
        } else {
            JSONArray found = s.query("select A.PLU_ID, A.STK_ID, A.NAME, A.MODEL, A.LINE_TYPE, A.UOM_ID, B.NAME as UOM_ID_NAME,"
                    + " A.STKATTR1_ID, A.STKATTR1, A.STKATTR2_ID, A.STKATTR2, A.STKATTR3_ID, A.STKATTR3, A.STKATTR4_ID, A.STKATTR4,"
                    + " A.STKATTR5_ID, A.STKATTR5, S.BATCH1_CONT_FLG, S.BATCH2_CONT_FLG, S.BATCH3_CONT_FLG, S.BATCH4_CONT_FLG, S.SRN_CONT_FLG"
                    + " from PLUMASALL A join STKMAS S on S.STK_ID = A.STK_ID left join STKUOM B on B.UOM_ID = A.UOM_ID"
                    + " where A.PLU_ID = ? and (A.ORG_ID = ? or A.ORG_ID is null)", plu, org);
            if (plu.isEmpty() || found.length() == 0) return EpbServer.fail("Item " + plu + " not found");
            item = found.getJSONObject(0);
        }
        JSONArray open = s.query("select REC_KEY from HH_BINTRANS_MAS where HH_TYPE = 'BINTAKE' and STATUS = 'A' and USER_ID = ? and WH_ID = ? and "
                + (item == null ? "BIN_ID = ? and STK_ID is null" : "STK_ID = ? and BIN_ID is null") + " order by REC_KEY",
                user, wh, item == null ? bin : item.getString("STK_ID"));
        String key;
        if (open.length() > 0) {
            key = open.getJSONObject(0).getString("REC_KEY");
        } else {
            key = s.newKey();
            JSONArray who = s.query("select NAME from EP_USER where USER_ID = ?", user);
            s.update("insert into HH_BINTRANS_MAS (REC_KEY, HH_TYPE, ORG_ID, LOC_ID, WH_ID, USER_ID, USER_NAME, DOC_ID, DOC_DATE, STATUS, BIN_ID)"
                    + " values (?, 'BINTAKE', ?, ?, ?, ?, ?, ?, ?, 'A', ?)", key, org, data.optString("LOC_ID"), wh, user,
                    who.length() > 0 ? who.getJSONObject(0).optString("NAME") : null, key, new Timestamp(System.currentTimeMillis()),
                    item == null ? bin : null);
            if (item != null) {
                List<Object> values = new ArrayList<>();
                StringBuilder set = new StringBuilder();
                for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                    String c = it.next();
                    set.append(set.length() == 0 ? "" : ", ").append(c).append(" = ?");
                    values.add(item.get(c));
                }
                values.add(key);
                s.update("update HH_BINTRANS_MAS set " + set + " where REC_KEY = ?", values.toArray());
            }
        }
        return EpbServer.ok(new JSONObject().put("bill", bill(s, key)));
    }

    /**
     * {line: HH_BINTRANS_DTL.getItemJson (bin take: with WH_ID, ORI_IN_DATE_FLG)}: a counted line of
     * an open take, of a known item in a bin of the take's warehouse. Answers REC_KEY and ORI_IN_DATE (yyMMdd, the
     * oldest in-date of that stock in the warehouse's store, "" when none).
     */
    static JSONObject newItem(JSONObject data, EpbServer s) throws Exception {
        JSONObject line = data.getJSONObject("line");
        String mas = line.optString("MAS_REC_KEY").trim();
        JSONObject refusal = openDoc(s, mas);
        if (refusal != null) return refusal;
        String wh = s.query("select WH_ID from HH_BINTRANS_MAS where REC_KEY = ?", mas).getJSONObject(0).getString("WH_ID");
        String stk = line.optString("STK_ID");
        if (s.query("select 1 from STKMAS where STK_ID = ?", stk).length() == 0) return EpbServer.fail("Item " + stk + " not found");
        String bin = line.optString("BIN_ID");
        if (s.query("select 1 from WHBINMAS where WH_ID = ? and WHBIN_ID = ? and STATUS_FLG = 'A'", wh, bin).length() == 0) {
            return EpbServer.fail("Bin " + bin + " not found in warehouse " + wh);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder("select to_char(min(Q.ORI_IN_DATE), 'YYMMDD') as D from INVQTY Q, WHMAS W"
                + " where W.WH_ID = ? and Q.STORE_ID = W.STORE_ID and Q.STK_ID = ?");
        params.add(wh);
        params.add(stk);
        for (String c : KEY_COLS) {
            where.append(" and nvl(Q.").append(c).append(", '*') = ?");
            params.add(star(line.optString(c)));
        }
        JSONObject inDate = s.query(where.toString(), params.toArray()).getJSONObject(0);
        String key = s.newKey();
        String lineNo = s.query("select nvl(max(LINE_NO), 0) + 1 as N from HH_BINTRANS_DTL where MAS_REC_KEY = ?", mas).getJSONObject(0).getString("N");
        JSONArray uom = s.query("select NAME from STKUOM where UOM_ID = ?", line.optString("UOM_ID"));
        s.update("insert into HH_BINTRANS_DTL (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, LINE_NO, BIN_ID, LINE_TYPE, PLU_ID, STK_ID, NAME, MODEL,"
                + " STK_QTY, UOM_ID, UOM_ID_NAME, STKATTR1_ID, STKATTR1, STKATTR2_ID, STKATTR2, STKATTR3_ID, STKATTR3, STKATTR4_ID, STKATTR4,"
                + " STKATTR5_ID, STKATTR5, BATCH1_CONT_FLG, BATCH2_CONT_FLG, BATCH3_CONT_FLG, BATCH4_CONT_FLG, SRN_CONT_FLG,"
                + " BATCH_ID1, BATCH_ID2, BATCH_ID3, BATCH_ID4, SRN_ID, ORI_IN_DATE)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key, mas, mas, lineNo, bin, line.optString("LINE_TYPE"), line.optString("PLU_ID"), stk, line.optString("NAME"),
                line.optString("MODEL"), new BigDecimal(line.optString("STK_QTY", "0")), line.optString("UOM_ID"),
                uom.length() > 0 ? uom.getJSONObject(0).optString("NAME") : null,
                line.optString("STKATTR1_ID"), star(line.optString("STKATTR1")), line.optString("STKATTR2_ID"), star(line.optString("STKATTR2")),
                line.optString("STKATTR3_ID"), star(line.optString("STKATTR3")), line.optString("STKATTR4_ID"), star(line.optString("STKATTR4")),
                line.optString("STKATTR5_ID"), star(line.optString("STKATTR5")), line.optString("BATCH1_CONT_FLG", "N"),
                line.optString("BATCH2_CONT_FLG", "N"), line.optString("BATCH3_CONT_FLG", "N"), line.optString("BATCH4_CONT_FLG", "N"),
                line.optString("SRM_CONT_FLG", "N"), star(line.optString("BATCH_ID1")), star(line.optString("BATCH_ID2")),
                star(line.optString("BATCH_ID3")), star(line.optString("BATCH_ID4")), star(line.optString("SRN_ID")), inDate.optString("D", ""));
        return EpbServer.ok(new JSONObject().put("REC_KEY", key).put("ORI_IN_DATE", inDate.optString("D", "")));
    }

    /**
     * importHH7B {type IMPORT_BINTAKEPLAN, appCode, userId, userName, orgId, locId, srcRecKey}: the
     * take of an open plan's bin (the user's open one taken up again), the plan marked started (B).
     * completeHH7B COMPLETE_BINTAKEPLAN and UNDO_BINTAKEPLAN {recKey} are complete and undo below.
     */
    static JSONObject planImport(JSONObject data, EpbServer s) throws Exception {
        JSONArray plan = s.query("select REC_KEY, WH_ID, WHBIN_ID from WHBIN_TAKE_PLAN where REC_KEY = ? and ORG_ID = ? and LOC_ID = ?"
                + " and STATUS_FLG in ('A', 'B')", data.optString("srcRecKey").trim(), data.optString("orgId"), data.optString("locId"));
        if (plan.length() == 0) return EpbServer.fail("Bin take plan " + data.optString("srcRecKey") + " not found or not open");
        JSONObject p = plan.getJSONObject(0);
        JSONArray open = s.query("select REC_KEY from HH_BINTRANS_MAS where SRC_REC_KEY = ? and USER_ID = ? and STATUS = 'A'",
                p.getString("REC_KEY"), data.optString("userId"));
        String key = open.length() > 0 ? open.getJSONObject(0).getString("REC_KEY") : s.newKey();
        if (open.length() == 0) {
            s.update("insert into HH_BINTRANS_MAS (REC_KEY, HH_TYPE, ORG_ID, LOC_ID, WH_ID, USER_ID, USER_NAME, SRC_APP_CODE, SRC_REC_KEY,"
                    + " DOC_ID, DOC_DATE, STATUS, BIN_ID) values (?, 'BINTAKEPLAN', ?, ?, ?, ?, ?, ?, ?, ?, ?, 'A', ?)", key, data.optString("orgId"),
                    data.optString("locId"), p.getString("WH_ID"), data.optString("userId"), data.optString("userName"), data.optString("appCode"),
                    p.getString("REC_KEY"), key, new Timestamp(System.currentTimeMillis()), p.getString("WHBIN_ID"));
            s.update("update WHBIN_TAKE_PLAN set STATUS_FLG = 'B' where REC_KEY = ?", p.getString("REC_KEY"));
        }
        return EpbServer.ok(new JSONObject().put("bill", bill(s, key)));
    }

    /** {recKey, userId}: an open take and its lines are dropped. */
    static JSONObject undo(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("recKey").trim();
        JSONObject refusal = openDoc(s, key);
        if (refusal != null) return refusal;
        s.update("delete from HH_BINTRANS_DTL where MAS_REC_KEY = ?", key);
        s.update("delete from HH_BINTRANS_MAS where REC_KEY = ?", key);
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {recKey, userId}: an open take with lines; each counted bin, item and batch is booked to the
     * counted quantity (difference to the book stock less picked) and the take becomes complete,
     * with its plan, if any (C). Answers docId.
     */
    static JSONObject complete(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("recKey").trim();
        JSONObject refusal = openDoc(s, key);
        if (refusal != null) return refusal;
        JSONObject doc = s.query("select DOC_ID, ORG_ID, WH_ID from HH_BINTRANS_MAS where REC_KEY = ?", key).getJSONObject(0);
        String keyCols = "BIN_ID, STK_ID, " + String.join(", ", KEY_COLS);
        JSONArray counts = s.query("select " + keyCols + ", sum(STK_QTY) as QTY from HH_BINTRANS_DTL where MAS_REC_KEY = ? group by " + keyCols, key);
        if (counts.length() == 0) return EpbServer.fail("Nothing counted: take " + doc.optString("DOC_ID") + " has no line");
        String wh = doc.getString("WH_ID");
        String store = s.query("select STORE_ID from WHMAS where WH_ID = ?", wh).getJSONObject(0).getString("STORE_ID");
        for (int i = 0; i < counts.length(); i++) {
            JSONObject c = counts.getJSONObject(i);
            List<Object> keyValues = new ArrayList<>();
            StringBuilder match = new StringBuilder();
            for (String col : KEY_COLS) {
                match.append(" and nvl(").append(col).append(", '*') = ?");
                keyValues.add(star(c.optString(col)));
            }
            List<Object> p = new ArrayList<>(List.of(wh, c.getString("BIN_ID"), c.getString("STK_ID")));
            p.addAll(keyValues);
            JSONObject book = s.query("select nvl(sum(STK_QTY), 0) as BOOK, nvl(sum(PICK_QTY), 0) as PICKED from ENQBIN"
                    + " where WH_ID = ? and WHBIN_ID = ? and STK_ID = ?" + match, p.toArray()).getJSONObject(0);
            BigDecimal diff = new BigDecimal(c.getString("QTY")).subtract(new BigDecimal(book.getString("BOOK")).subtract(new BigDecimal(book.getString("PICKED"))));
            if (diff.signum() == 0) continue;
            book(s, "WH_SUMMARYS", "WH_ID = ? and WHBIN_ID = ?", List.of(wh, c.getString("BIN_ID")), "ORG_ID, WH_ID, WHBIN_ID",
                    List.of(doc.optString("ORG_ID"), wh, c.getString("BIN_ID")), c.getString("STK_ID"), keyValues, diff);
            book(s, "INVQTY", "STORE_ID = ?", List.of(store), "ORG_ID, STORE_ID", List.of(doc.optString("ORG_ID"), store),
                    c.getString("STK_ID"), keyValues, diff);
        }
        s.update("update HH_BINTRANS_MAS set STATUS = 'P' where REC_KEY = ?", key);
        s.update("update WHBIN_TAKE_PLAN set STATUS_FLG = 'C' where REC_KEY = (select SRC_REC_KEY from HH_BINTRANS_MAS where REC_KEY = ?)", key);
        return EpbServer.ok(new JSONObject().put("docId", doc.optString("DOC_ID")));
    }

    /**
     * {ORG_ID, LOC_ID, ZONE_ID, BIN_ID_FROM, BIN_ID_TO, PLU_ID}: the open replacement lines of the
     * location's warehouses whose bin lies in the zone and bin range and whose item is the PLU's
     * (each filter only when given), with their outstanding quantity and the item's default bin.
     * Lines whose bin holds none of the item are left out; status P (no stock) when that leaves
     * none of the lines found.
     */
    static JSONObject replacementQuery(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID");
        List<Object> params = new ArrayList<>(List.of(org, data.optString("LOC_ID")));
        StringBuilder sql = new StringBuilder("select L.REC_KEY as LINE_REC_KEY, M.REC_KEY, M.DOC_ID, M.WH_ID, L.WHBIN_ID, L.PLU_ID, L.STK_ID, K.NAME,"
                + " K.UOM_ID, U.NAME as UOM_ID_NAME, L.STK_QTY - nvl(L.DONE_QTY, 0) as STK_QTY, L.PACK_QTY, L.STKATTR1, L.STKATTR2, L.STKATTR3,"
                + " L.STKATTR4, L.STKATTR5, L.BATCH_ID1, D.DEF_BIN_ID,"
                + " (select nvl(sum(Q.STK_QTY), 0) from WH_SUMMARYS Q where Q.WH_ID = M.WH_ID and Q.WHBIN_ID = L.WHBIN_ID and Q.STK_ID = L.STK_ID"
                + " and nvl(Q.STKATTR1, '*') = nvl(L.STKATTR1, '*') and nvl(Q.STKATTR2, '*') = nvl(L.STKATTR2, '*') and nvl(Q.STKATTR3, '*') = nvl(L.STKATTR3, '*')"
                + " and nvl(Q.STKATTR4, '*') = nvl(L.STKATTR4, '*') and nvl(Q.STKATTR5, '*') = nvl(L.STKATTR5, '*')"
                + " and nvl(Q.BATCH_ID1, '*') = nvl(L.BATCH_ID1, '*')) as BIN_QTY"
                + " from WHBIN_REPL_MAS M join WHBIN_REPL_LINE L on L.MAS_REC_KEY = M.REC_KEY join STKMAS K on K.STK_ID = L.STK_ID"
                + " left join STKUOM U on U.UOM_ID = K.UOM_ID left join STKMAS_WH D on D.STK_ID = L.STK_ID and D.DEF_WH_ID = M.WH_ID and D.ORG_ID = M.ORG_ID"
                + " join WHBINMAS B on B.WH_ID = M.WH_ID and B.WHBIN_ID = L.WHBIN_ID"
                + " where M.ORG_ID = ? and M.LOC_ID = ? and M.STATUS_FLG = 'A' and L.STK_QTY - nvl(L.DONE_QTY, 0) > 0");
        if (!data.optString("ZONE_ID").trim().isEmpty()) {
            sql.append(" and B.WHZONE_ID = ?");
            params.add(data.optString("ZONE_ID").trim());
        }
        if (!data.optString("BIN_ID_FROM").trim().isEmpty()) {
            sql.append(" and L.WHBIN_ID >= ?");
            params.add(data.optString("BIN_ID_FROM").trim());
        }
        if (!data.optString("BIN_ID_TO").trim().isEmpty()) {
            sql.append(" and L.WHBIN_ID <= ?");
            params.add(data.optString("BIN_ID_TO").trim());
        }
        if (!data.optString("PLU_ID").trim().isEmpty()) {
            sql.append(" and L.STK_ID in (select STK_ID from PLUMASALL where PLU_ID = ? and (ORG_ID = ? or ORG_ID is null))");
            params.add(data.optString("PLU_ID").trim());
            params.add(org);
        }
        JSONArray lines = s.query(sql + " order by L.WHBIN_ID, M.DOC_ID, L.LINE_NO", params.toArray());
        JSONArray stocked = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (new BigDecimal(line.getString("BIN_QTY")).signum() > 0) stocked.put(line);
        }
        if (lines.length() > 0 && stocked.length() == 0) {
            return new JSONObject().put("status", "P").put("message", "No stock in the bins asked for").put("data", new JSONObject());
        }
        return EpbServer.ok(new JSONObject().put("item", stocked));
    }

    /**
     * {REC_KEY, LINE_REC_KEY, STK_QTY, DEF_BIN_ID, BIN_ID_TO, userId}: moves the quantity of an open
     * replacement line from its bin to BIN_ID_TO (else the default bin); the line's bin must hold
     * it. The order is done when no line is outstanding.
     */
    static JSONObject replacementComplete(JSONObject data, EpbServer s) throws Exception {
        JSONArray found = s.query("select M.ORG_ID, M.WH_ID, M.STATUS_FLG, L.* from WHBIN_REPL_LINE L join WHBIN_REPL_MAS M on M.REC_KEY = L.MAS_REC_KEY"
                + " where L.REC_KEY = ? and M.REC_KEY = ?", data.optString("LINE_REC_KEY").trim(), data.optString("REC_KEY").trim());
        if (found.length() == 0) return EpbServer.fail("Replacement line not found");
        JSONObject line = found.getJSONObject(0);
        if (!"A".equals(line.optString("STATUS_FLG"))) return EpbServer.fail("Replacement " + data.optString("REC_KEY") + " is already done");
        BigDecimal qty;
        try {
            qty = new BigDecimal(data.optString("STK_QTY").trim());
        } catch (NumberFormatException e) {
            return EpbServer.fail("Quantity " + data.optString("STK_QTY") + " is not a number");
        }
        if (qty.signum() <= 0) return EpbServer.fail("Quantity must be more than zero");
        String to = data.optString("BIN_ID_TO").trim().isEmpty() ? data.optString("DEF_BIN_ID").trim() : data.optString("BIN_ID_TO").trim();
        String wh = line.getString("WH_ID");
        if (to.isEmpty()) return EpbServer.fail("No bin to move to");
        if (s.query("select 1 from WHBINMAS where WH_ID = ? and WHBIN_ID = ? and STATUS_FLG = 'A'", wh, to).length() == 0) {
            return EpbServer.fail("Bin " + to + " not found in warehouse " + wh);
        }
        List<Object> keyValues = new ArrayList<>();
        for (String c : KEY_COLS) keyValues.add(star(line.optString(c)));
        StringBuilder match = new StringBuilder();
        for (String c : KEY_COLS) match.append(" and nvl(").append(c).append(", '*') = ?");
        List<Object> p = new ArrayList<>(List.of(wh, line.getString("WHBIN_ID"), line.getString("STK_ID")));
        p.addAll(keyValues);
        BigDecimal held = new BigDecimal(s.query("select nvl(sum(STK_QTY), 0) as Q from WH_SUMMARYS where WH_ID = ? and WHBIN_ID = ? and STK_ID = ?" + match,
                p.toArray()).getJSONObject(0).getString("Q"));
        if (qty.compareTo(held) > 0) {
            return EpbServer.fail("Bin " + line.getString("WHBIN_ID") + " holds only " + held.stripTrailingZeros().toPlainString() + " of " + line.getString("STK_ID"));
        }
        String org = line.optString("ORG_ID");
        book(s, "WH_SUMMARYS", "WH_ID = ? and WHBIN_ID = ?", List.of(wh, line.getString("WHBIN_ID")), "ORG_ID, WH_ID, WHBIN_ID",
                List.of(org, wh, line.getString("WHBIN_ID")), line.getString("STK_ID"), keyValues, qty.negate());
        book(s, "WH_SUMMARYS", "WH_ID = ? and WHBIN_ID = ?", List.of(wh, to), "ORG_ID, WH_ID, WHBIN_ID", List.of(org, wh, to),
                line.getString("STK_ID"), keyValues, qty);
        s.update("update WHBIN_REPL_LINE set DONE_QTY = nvl(DONE_QTY, 0) + ? where REC_KEY = ?", qty, line.getString("REC_KEY"));
        if (s.query("select 1 from WHBIN_REPL_LINE where MAS_REC_KEY = ? and STK_QTY - nvl(DONE_QTY, 0) > 0", line.getString("MAS_REC_KEY")).length() == 0) {
            s.update("update WHBIN_REPL_MAS set STATUS_FLG = 'F' where REC_KEY = ?", line.getString("MAS_REC_KEY"));
        }
        return EpbServer.ok(new JSONObject());
    }

    /** The take as HH_BINTRANS_MAS.getBill reads it: its columns and lineList. */
    private static JSONObject bill(EpbServer s, String key) throws Exception {
        JSONObject bill = s.query("select * from HH_BINTRANS_MAS where REC_KEY = ?", key).getJSONObject(0);
        return bill.put("lineList", s.query("select * from HH_BINTRANS_DTL where MAS_REC_KEY = ? order by LINE_NO, REC_KEY", key));
    }

    /** The refusal for a take that is not there or no longer open, else null. */
    private static JSONObject openDoc(EpbServer s, String key) throws Exception {
        JSONArray doc = key.isEmpty() ? new JSONArray() : s.query("select DOC_ID, STATUS from HH_BINTRANS_MAS where REC_KEY = ?", key);
        if (doc.length() == 0) return EpbServer.fail("Bin take not found");
        if (!"A".equals(doc.getJSONObject(0).optString("STATUS"))) return EpbServer.fail("Bin take " + doc.getJSONObject(0).optString("DOC_ID") + " is already complete");
        return null;
    }

    /**
     * Adds qty to the stock row of table for the place (where on it, with its values for a new row),
     * item and attributes/batches (KEY_COLS values); a row is made when there is none.
     */
    private static void book(EpbServer s, String table, String place, List<Object> placeValues, String placeCols, List<Object> newPlace,
                             String stk, List<Object> keyValues, BigDecimal qty) throws Exception {
        StringBuilder match = new StringBuilder();
        for (String c : KEY_COLS) match.append(" and nvl(").append(c).append(", '*') = ?");
        List<Object> p = new ArrayList<>();
        p.add(qty);
        p.addAll(placeValues);
        p.add(stk);
        p.addAll(keyValues);
        String where = " where " + place + " and STK_ID = ?" + match;
        if (s.update("update " + table + " set STK_QTY = nvl(STK_QTY, 0) + ?" + where, p.toArray()) == 0) {
            List<Object> v = new ArrayList<>(newPlace);
            v.add(stk);
            v.addAll(keyValues);
            v.add(qty);
            s.update("insert into " + table + " (" + placeCols + ", STK_ID, " + String.join(", ", KEY_COLS) + ", STK_QTY) values ("
                    + "?, ".repeat(v.size() - 1) + "?)", v.toArray());
        }
    }

    /** A key column as the stock tables keep it: '*' for none. */
    private static String star(String v) {
        return v == null || v.trim().isEmpty() ? "*" : v.trim();
    }

}
