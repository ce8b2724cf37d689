// Stand-in for the EPB ERP server's stock take actions (stockTakeDefault, stockTakeStart, stockTakeFindPlu, newItemStockTake, stockTakeComplete, stockTakeUpload) used by the stocktake and stocktakeoffline jobs.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A count in progress is the STKTAKETMP rows of one plan, store and employee: the online screen
 * adds them one line at a time (newItemStockTake, then the app's own update/delete SQL), the
 * offline screen uploads a whole count at once (stockTakeUpload). Completing moves them into the
 * plan's counts (STKTAKELINE).
 */
public final class StockTakeActions implements Actions {
    private static final String LINE_COLUMNS = "ZONE_ID, PLU_ID, STK_ID, NAME, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, UOM_ID, TAKE_QTY, LIST_PRICE, CREATE_USER_ID";

    @Override
    public void register(EpbServer server) {
        server.register("stockTakeDefault", StockTakeActions::stockTakeDefault);
        server.register("stockTakeStart", StockTakeActions::stockTakeStart);
        server.register("stockTakeFindPlu", StockTakeActions::stockTakeFindPlu);
        server.register("newItemStockTake", StockTakeActions::newItemStockTake);
        server.register("stockTakeComplete", EpbServer.tx(StockTakeActions::stockTakeComplete));
        server.register("stockTakeUpload", EpbServer.tx(StockTakeActions::stockTakeUpload));
    }

    /**
     * {orgId, locId, userId}: the location's stock take settings (app STKTAKE: BINCONT, INPUTZONE;
     * "N" when unset) and its first store with that store's warehouse.
     */
    static JSONObject stockTakeDefault(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("orgId");
        String loc = data.optString("locId");
        JSONObject out = new JSONObject()
                .put("BINCONT", setting(s, org, loc, "BINCONT"))
                .put("INPUTZONE", setting(s, org, loc, "INPUTZONE"));
        JSONArray stores = s.query("select T.STORE_ID, T.NAME as STORE_NAME, W.WH_ID, W.NAME as WH_NAME from STOREMAS_LOC L"
                + " join STOREMAS T on T.STORE_ID = L.STORE_ID left join WHMAS W on W.STORE_ID = T.STORE_ID"
                + " where L.LOC_ID = ? and T.ORG_ID = ? and T.STATUS_FLG = 'A' order by T.STORE_ID, W.WH_ID", loc, org);
        if (stores.length() > 0) {
            JSONObject first = stores.getJSONObject(0);
            for (java.util.Iterator<String> keys = first.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, first.getString(key));
            }
        }
        return EpbServer.ok(out);
    }

    /**
     * {orgId, locId, userId, takeId, whId, empId}: opens the count of an open plan in a store (a
     * warehouse where bins are kept) by an employee. Answers data.bill with the lines counted so
     * far, newest first (the order the screen keeps them in).
     */
    static JSONObject stockTakeStart(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("orgId");
        String loc = data.optString("locId");
        String take = data.optString("takeId");
        String store = data.optString("whId");
        String emp = data.optString("empId");
        String refusal = planRefusal(s, org, take);
        if (refusal != null) return EpbServer.fail(refusal);
        boolean bins = "Y".equals(setting(s, org, loc, "BINCONT"));
        JSONArray found = bins
                ? s.query("select WH_ID from WHMAS where WH_ID = ? and ORG_ID = ?", store, org)
                : s.query("select A.STORE_ID from STOREMAS A, STOREMAS_LOC B where A.STORE_ID = B.STORE_ID and B.LOC_ID = ?"
                + " and A.STATUS_FLG = 'A' and A.STORE_ID = ? and A.ORG_ID = ?", loc, store, org);
        if (found.length() == 0) return EpbServer.fail("No such store: " + store);
        if (s.query("select EMP_ID from EP_EMP where ORG_ID = ? and EMP_ID = ? and STATUS_FLG = 'A'", org, emp).length() == 0) {
            return EpbServer.fail("No such employee: " + emp);
        }
        JSONArray lines = s.query("select REC_KEY, PLU_ID, STK_ID, NAME, ZONE_ID, TAKE_QTY, UOM_ID, LIST_PRICE as RETAIL_LIST_PRICE,"
                + " STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5 from STKTAKETMP"
                + " where ORG_ID = ? and TAKE_ID = ? and STORE_ID = ? and EMP_ID = ? order by REC_KEY desc", org, take, store, emp);
        JSONObject bill = new JSONObject().put("ORG_ID", org).put("TAKE_ID", take).put("STORE_ID", store).put("EMP_ID", emp)
                .put("lineList", lines);
        return EpbServer.ok(new JSONObject().put("bill", bill));
    }

    /**
     * {orgId, locId, takeId, pluId}: the item a scanned code names. FIND_FLG "N": no such code,
     * "M": the plan leaves the item out of its count, "Y": found, with the item's fields.
     */
    static JSONObject stockTakeFindPlu(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("orgId");
        JSONArray items = s.query("select P.STK_ID, S.NAME, S.MODEL, P.STKATTR1, P.STKATTR2, P.STKATTR3, P.STKATTR4, P.STKATTR5, S.UOM_ID,"
                + " S.RETAIL_LIST_PRICE as LIST_PRICE from PLUMASALL P, STKMAS S where P.STK_ID = S.STK_ID and P.PLU_ID = ?"
                + " and (P.ORG_ID = ? or P.ORG_ID is null) and S.STATUS_FLG = 'A'", data.optString("pluId", "").trim(), org);
        if (items.length() == 0) return EpbServer.ok(new JSONObject().put("FIND_FLG", "N"));
        JSONObject item = items.getJSONObject(0);
        boolean excluded = s.query("select STK_ID from STKTAKEPLAN_EXCL where ORG_ID = ? and TAKE_ID = ? and STK_ID = ?",
                org, data.optString("takeId"), item.getString("STK_ID")).length() > 0;
        return EpbServer.ok(excluded ? new JSONObject().put("FIND_FLG", "M") : item.put("FIND_FLG", "Y"));
    }

    /** {line: {ORG_ID, TAKE_ID, STORE_ID, EMP_ID, ZONE_ID, PLU_ID, STK_ID, ..., TAKE_QTY}}: adds a counted line; answers its REC_KEY. */
    static JSONObject newItemStockTake(JSONObject data, EpbServer s) throws Exception {
        JSONObject line = data.getJSONObject("line");
        String refusal = planRefusal(s, line.optString("ORG_ID"), line.optString("TAKE_ID"));
        if (refusal == null) refusal = lineRefusal(s, line);
        if (refusal != null) return EpbServer.fail(refusal);
        BigDecimal recKey = new BigDecimal(s.newKey());
        insertLine(s, recKey, null, line.optString("ORG_ID"), line.optString("TAKE_ID"), line.optString("STORE_ID"), line.optString("EMP_ID"), line);
        return EpbServer.ok(new JSONObject().put("REC_KEY", recKey.toPlainString()));
    }

    /** {userId, orgId, LocId, takeId, empId, storeId, recKeyRef}: moves the count's lines into the plan's counts. */
    static JSONObject stockTakeComplete(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("orgId");
        String take = data.optString("takeId");
        String refusal = planRefusal(s, org, take);
        if (refusal != null) return EpbServer.fail(refusal);
        Object[] count = {org, take, data.optString("storeId"), data.optString("empId")};
        String where = " from STKTAKETMP where ORG_ID = ? and TAKE_ID = ? and STORE_ID = ? and EMP_ID = ?";
        if (s.query("select REC_KEY" + where, count).length() == 0) return EpbServer.fail("Nothing counted");
        s.update("insert into STKTAKELINE (REC_KEY, ORG_ID, TAKE_ID, STORE_ID, EMP_ID, ZONE_ID, STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4,"
                + " STKATTR5, UOM_ID, TAKE_QTY, CREATE_USER_ID) select SEQ_REC_KEY.NEXTVAL, ORG_ID, TAKE_ID, STORE_ID, EMP_ID, ZONE_ID, STK_ID,"
                + " STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, UOM_ID, TAKE_QTY, CREATE_USER_ID" + where, count);
        s.update("delete" + where, count);
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {orgId, locId, userId, bill: {REC_KEY, TAKE_ID, STORE_ID, EMP_ID, LINE_LIST[]}}: an offline
     * count, added whole to the plan's count in progress, each line marked with the bill's REC_KEY.
     * One bad line refuses them all.
     */
    static JSONObject stockTakeUpload(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("orgId");
        JSONObject bill = data.getJSONObject("bill");
        JSONArray lines = bill.optJSONArray("LINE_LIST");
        String refusal = planRefusal(s, org, bill.optString("TAKE_ID"));
        if (refusal == null && (lines == null || lines.length() == 0)) refusal = "Nothing counted";
        for (int i = 0; refusal == null && i < lines.length(); i++) refusal = lineRefusal(s, lines.getJSONObject(i));
        if (refusal != null) return EpbServer.fail(refusal);
        BigDecimal ref = new BigDecimal(bill.getString("REC_KEY"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.optString("CREATE_USER_ID").isEmpty()) line.put("CREATE_USER_ID", data.optString("userId"));
            insertLine(s, new BigDecimal(s.newKey()), ref, org, bill.optString("TAKE_ID"), bill.optString("STORE_ID"), bill.optString("EMP_ID"), line);
        }
        return EpbServer.ok(new JSONObject());
    }

    /** Why the plan takes no counts (unknown, or no longer open), or null. */
    private static String planRefusal(EpbServer s, String org, String take) throws Exception {
        JSONArray plan = s.query("select STATUS_FLG from STKTAKEPLAN where ORG_ID = ? and TAKE_ID = ?", org, take);
        if (plan.length() == 0) return "No such stock take plan: " + take;
        if (!"A".equals(plan.getJSONObject(0).optString("STATUS_FLG"))) return "Stock take plan " + take + " is not open";
        return null;
    }

    /** Why a counted line can't be taken (unknown item, negative quantity), or null. */
    private static String lineRefusal(EpbServer s, JSONObject line) throws Exception {
        String stk = line.optString("STK_ID");
        if (s.query("select STK_ID from STKMAS where STK_ID = ?", stk).length() == 0) return "No such item: " + stk;
        if (new BigDecimal(line.optString("TAKE_QTY", "0")).signum() < 0) return "Quantity below zero: " + stk;
        return null;
    }

    private static void insertLine(EpbServer s, BigDecimal recKey, BigDecimal ref, String org, String take, String store, String emp, JSONObject line) throws Exception {
        Object[] values = {recKey, ref, org, take, store, emp, line.optString("ZONE_ID"), line.optString("PLU_ID"), line.optString("STK_ID"),
                line.optString("NAME"), line.optString("STKATTR1"), line.optString("STKATTR2"), line.optString("STKATTR3"), line.optString("STKATTR4"),
                line.optString("STKATTR5"), line.optString("UOM_ID"), new BigDecimal(line.optString("TAKE_QTY", "0")),
                new BigDecimal(line.optString("LIST_PRICE", "0")), line.optString("CREATE_USER_ID")};
        s.update("insert into STKTAKETMP (REC_KEY, REC_KEY_REF, ORG_ID, TAKE_ID, STORE_ID, EMP_ID, " + LINE_COLUMNS + ", CREATE_DATE)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, current_timestamp)", values);
    }

    private static String setting(EpbServer s, String org, String loc, String id) throws Exception {
        String v = SqlFunctions.getAppStrSetting(s.db(), org, loc, "STKTAKE", id);
        return v == null ? "N" : v;
    }
}
