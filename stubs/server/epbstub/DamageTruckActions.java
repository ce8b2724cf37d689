// Stand-in for the EPB ERP server: damage (HH7DAMAGESJ), GR inspection without source (HH7GRSJ) and the store's truck note (HATRUCKNOTESJ).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Damage and GR inspection are HH7 documents without a source (newHH7). Completing a damage takes
 * its lines out of the location's store (refused when the store holds less); completing a GR
 * inspection puts them in. A line's photo (uploadFilesj) is kept as its attachment. A truck note
 * is an HH7 document whose lines are the boxes (stock-out documents, INVOUTMAS) loaded on a truck;
 * completing it (completeTrucknotesj) makes the truck note (TRUCKNOTEMAS, STATUS_FLG 'E') and
 * answers what its printout shows, as trucknotesjPrint does for a reprint.
 */
public final class DamageTruckActions implements Actions {
    private static final String TRUCKNOTE = "HATRUCKNOTESJ";

    @Override
    public void register(EpbServer server) {
        server.register("getOnhandQty2", (data, s) -> EpbServer.ok(new JSONObject().put("ONHAND_QTY",
                onhand(s, data.optString("orgId"), data.optString("locId"), data.optString("stkId")).toPlainString())));
        server.register("sjFindPluSupp", DamageTruckActions::findPluSupp);
        server.register("completeTrucknotesj", EpbServer.tx(DamageTruckActions::completeTrucknote));
        server.register("trucknotesjPrint", (data, s) -> {
            JSONObject print = print(s, data.optString("recKey").trim());
            return print == null ? EpbServer.fail("Truck note not found") : EpbServer.ok(new JSONObject().put("print", print));
        });
        Hh7Actions.onComplete(server, "COMPLETE_HH7DAMAGESJ", (data, s) -> book(s, data, -1));
        Hh7Actions.onComplete(server, "COMPLETE_HH7GRSJ", (data, s) -> book(s, data, 1));
        // The truck note's newItemHH7 sends the line alone (no HH_TYPE): the line's document type decides.
        Hh7Actions.onNewItem(server, TRUCKNOTE, DamageTruckActions::newBox);
    }

    /** The location's stock of the item (its stores' INVQTY). */
    private static BigDecimal onhand(EpbServer s, String org, String loc, String stk) throws Exception {
        JSONObject q = s.query("select nvl(sum(Q.STK_QTY), 0) as QTY from INVQTY Q, STOREMAS_LOC L where Q.STORE_ID = L.STORE_ID"
                + " and L.LOC_ID = ? and Q.ORG_ID = ? and Q.STK_ID = ?", loc, org, stk).getJSONObject(0);
        return new BigDecimal(q.getString("QTY"));
    }

    /**
     * {ORG_ID, LOC_ID, PLU_ID, SUPP_ID, SHELFLIFE}: the scanned item (FIND_FLG), whether the supplier
     * supplies it (FIND_SUPP_FLG) at what price (PUR_PRICE), and with SHELFLIFE "Y" its shelf life in days.
     * Also findPluSupp (StockInOutActions), the returns to supplier.
     */
    static JSONObject findPluSupp(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID");
        JSONArray plu = s.query("select P.STK_ID, P.NAME, P.LINE_TYPE, P.MODEL, P.UOM_ID, P.STKATTR1_ID, P.STKATTR1, P.STKATTR2_ID, P.STKATTR2,"
                + " P.STKATTR3_ID, P.STKATTR3, P.STKATTR4_ID, P.STKATTR4, P.STKATTR5_ID, P.STKATTR5, S.WARRANTY_DURATION from PLUMASALL P, STKMAS S"
                + " where S.STK_ID = P.STK_ID and P.PLU_ID = ? and (P.ORG_ID = ? or P.ORG_ID is null) and nvl(P.STATUS_FLG, 'A') = 'A'",
                data.optString("PLU_ID").trim(), org);
        if (plu.length() == 0) return EpbServer.ok(new JSONObject().put("FIND_FLG", "N"));
        JSONObject item = plu.getJSONObject(0);
        for (String c : new String[] {"NAME", "LINE_TYPE", "MODEL", "UOM_ID"}) item.put(c, item.optString(c));
        Object warranty = item.remove("WARRANTY_DURATION");
        if ("Y".equals(data.optString("SHELFLIFE")) && warranty != null) item.put("WARRANTY_DURATION", warranty);
        JSONArray supp = s.query("select PUR_PRICE from STKSUPP where ORG_ID = ? and SUPP_ID = ? and STK_ID = ?",
                org, data.optString("SUPP_ID"), item.getString("STK_ID"));
        if (supp.length() > 0) item.put("PUR_PRICE", supp.getJSONObject(0).optString("PUR_PRICE", "0"));
        return EpbServer.ok(item.put("FIND_FLG", "Y").put("FIND_SUPP_FLG", supp.length() > 0 ? "Y" : "N"));
    }

    /** Books the document's lines on the location's first store: sign -1 takes them out (refused beyond its stock), 1 puts them in. */
    private static JSONObject book(EpbServer s, JSONObject data, int sign) throws Exception {
        JSONObject doc = s.query("select ORG_ID, LOC_ID from HH7_MAS where REC_KEY = ?", data.optString("recKey").trim()).getJSONObject(0);
        String org = doc.optString("ORG_ID");
        JSONArray store = s.query("select STORE_ID from STOREMAS_LOC where LOC_ID = ? order by STORE_ID", doc.optString("LOC_ID"));
        if (store.length() == 0) return EpbServer.fail("No store set for location " + doc.optString("LOC_ID"));
        String storeId = store.getJSONObject(0).getString("STORE_ID");
        JSONArray lines = s.query("select STK_ID, sum(STK_QTY) as STK_QTY from HH7_LINE where MAS_REC_KEY = ? and STK_QTY > 0 group by STK_ID order by STK_ID",
                data.optString("recKey").trim());
        for (int i = 0; i < lines.length(); i++) {
            String stk = lines.getJSONObject(i).getString("STK_ID");
            BigDecimal qty = new BigDecimal(lines.getJSONObject(i).getString("STK_QTY"));
            if (sign > 0) {
                if (s.update("update INVQTY set STK_QTY = STK_QTY + ? where _ROWID_ = (select min(_ROWID_) from INVQTY where ORG_ID = ? and STORE_ID = ? and STK_ID = ?)",
                        qty, org, storeId, stk) == 0) {
                    s.update("insert into INVQTY (ORG_ID, STORE_ID, STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, BATCH_ID1, BATCH_ID2, BATCH_ID3,"
                            + " BATCH_ID4, SRN_ID, ORI_IN_DATE, STK_QTY) values (?, ?, ?, '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', current_date, ?)", org, storeId, stk, qty);
                }
                continue;
            }
            JSONArray rows = s.query("select _ROWID_ as R, STK_QTY from INVQTY where ORG_ID = ? and STORE_ID = ? and STK_ID = ? and STK_QTY > 0 order by ORI_IN_DATE",
                    org, storeId, stk);
            for (int r = 0; r < rows.length() && qty.signum() > 0; r++) {
                BigDecimal take = qty.min(new BigDecimal(rows.getJSONObject(r).getString("STK_QTY")));
                s.update("update INVQTY set STK_QTY = STK_QTY - ? where _ROWID_ = ?", take, Long.valueOf(rows.getJSONObject(r).getString("R")));
                qty = qty.subtract(take);
            }
            if (qty.signum() > 0) return EpbServer.fail("Item " + stk + ": store " + storeId + " holds less than the quantity damaged");
        }
        return EpbServer.ok(new JSONObject());
    }

    /** newItemHH7 of a truck note: a box (its stock-out document) goes on the note. */
    static JSONObject newBox(JSONObject data, EpbServer s) throws Exception {
        JSONObject line = data.getJSONObject("line");
        JSONArray doc = s.query("select STATUS from HH7_MAS where REC_KEY = ?", line.optString("MAS_REC_KEY").trim());
        if (!"A".equals(doc.getJSONObject(0).optString("STATUS"))) return EpbServer.fail("Document is already complete");
        String masKey = line.getString("MAS_REC_KEY").trim();
        JSONArray box = s.query("select DOC_ID, REF3 from INVOUTMAS where REC_KEY = ? and STATUS_FLG = 'A'", line.optString("SRC_REC_KEY").trim());
        if (box.length() == 0) return EpbServer.fail("Stock-out document not found");
        String recKey = s.newKey();
        s.update("insert into HH7_LINE (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, LINE_NO, SRC_REC_KEY, PLU_ID, STK_ID, NAME, STK_QTY, UOM_QTY, UOM_RATIO)"
                + " values (?, ?, ?, (select nvl(max(LINE_NO), 0) + 1 from HH7_LINE where MAS_REC_KEY = ?), ?, ?, ?, ?, 1, 1, 1)",
                recKey, masKey, masKey, masKey, line.getString("SRC_REC_KEY").trim(), box.getJSONObject(0).optString("REF3"),
                box.getJSONObject(0).getString("DOC_ID"), line.optString("NAME"));
        return EpbServer.ok(new JSONObject().put("REC_KEY", recKey));
    }

    /**
     * {type COMPLETE_HH7TRUCKNOTESJ, recKey, appCode, userId}: the open truck note's boxes become a
     * truck note (TRUCKNOTEMAS/TRUCKNOTELINE). Refused with no box, or a box already on a truck note.
     * Answers docId and print.
     */
    static JSONObject completeTrucknote(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("recKey").trim();
        JSONArray docs = s.query("select * from HH7_MAS where REC_KEY = ? and HH_TYPE = ?", key, TRUCKNOTE);
        if (docs.length() == 0) return EpbServer.fail("Document not found");
        JSONObject doc = docs.getJSONObject(0);
        if (!"A".equals(doc.optString("STATUS"))) return EpbServer.fail("Document " + doc.optString("DOC_ID") + " is already complete");
        JSONArray lines = s.query("select L.SRC_REC_KEY, O.DOC_ID, O.REF3, (select max(T.MAS_REC_KEY) from TRUCKNOTELINE T where T.SRC_REC_KEY = L.SRC_REC_KEY) as ON_NOTE"
                + " from HH7_LINE L, INVOUTMAS O where O.REC_KEY = L.SRC_REC_KEY and L.MAS_REC_KEY = ? order by L.LINE_NO", key);
        if (lines.length() == 0) return EpbServer.fail("Nothing scanned: no box is loaded");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.has("ON_NOTE")) return EpbServer.fail("Box " + line.optString("REF3") + " is already on a truck note");
        }
        String noteKey = s.newKey();
        String docId = "TN" + noteKey;
        s.update("insert into TRUCKNOTEMAS (REC_KEY, DOC_ID, DOC_DATE, LOC_ID, STATUS_FLG, TRUCK_ID, DRIVER_ID, DRIVER_NAME, TRUCK_REF, LOAD_DATE, LOAD_USER_ID)"
                + " values (?, ?, current_date, ?, 'E', ?, ?, ?, ?, ?, ?)", noteKey, docId, doc.optString("LOC_ID"), doc.optString("STORE_ID2"),
                doc.optString("STORE_ID1"), doc.optString("STORE_NAME1"), doc.optString("REF1"), new Timestamp(System.currentTimeMillis()), data.optString("userId"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            s.update("insert into TRUCKNOTELINE (REC_KEY, MAS_REC_KEY, LINE_NO, SRC_DOC_ID, SRC_REC_KEY, REF3) values (?, ?, ?, ?, ?, ?)",
                    s.newKey(), noteKey, i + 1, line.getString("DOC_ID"), line.getString("SRC_REC_KEY"), line.optString("REF3"));
        }
        s.update("update HH7_MAS set STATUS = 'P' where REC_KEY = ?", key);
        return EpbServer.ok(new JSONObject().put("docId", docId).put("print", print(s, noteKey)));
    }

    /** What a truck note's printout shows (TrucknotesjPrint), or null when there is no such truck note. */
    private static JSONObject print(EpbServer s, String noteKey) throws Exception {
        JSONArray note = s.query("select DOC_ID, to_char(DOC_DATE, 'YYYY-MM-DD') as DOC_DATE, to_char(LOAD_DATE, 'YYYY-MM-DD HH24:MI:SS') as LOADING_TIME,"
                + " TRUCK_ID, DRIVER_NAME, TRUCK_REF as REF1 from TRUCKNOTEMAS where REC_KEY = ? and STATUS_FLG = 'E'", noteKey);
        if (note.length() == 0) return null;
        return note.getJSONObject(0).put("PRINT_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("ITEMLIST", s.query("select T.REF3, O.DEPT_ID as V_TO, O.TOTAL_STK_QTY as VOLUMN from TRUCKNOTELINE T, INVOUTMAS O"
                        + " where O.REC_KEY = T.SRC_REC_KEY and T.MAS_REC_KEY = ? order by T.LINE_NO", noteKey));
    }
}
