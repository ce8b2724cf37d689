// Stand-in for the EPB ERP server's store operations actions: replenishment and price change documents
// (sjGetBill, sjNewItem, sjComplete), markdown labels (getChangePriceBarcode, saveChangePriceBarcode), scale
// labels (findPluWeighting), shelf-life checks (sjShelfInput, sjShelfCheck2) and the SKU enquiry (sjFindSkuInfo).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;

public final class StoreOpsActions implements Actions {
    private static final String REPLENISHMENT = "HAREPLENISHMENTSJ";
    private static final String MODIFY_PRICE = "HAMODIFYPRICESJ";

    @Override
    public void register(EpbServer server) {
        server.register("sjGetBill", StoreOpsActions::sjGetBill);
        server.register("sjNewItem", StoreOpsActions::sjNewItem);
        server.register("sjComplete", StoreOpsActions::sjComplete);
        server.register("getChangePriceBarcode", StoreOpsActions::findPluWeighting);
        server.register("findPluWeighting", StoreOpsActions::findPluWeighting);
        server.register("saveChangePriceBarcode", StoreOpsActions::saveChangePriceBarcode);
        server.register("sjShelfInput", StoreOpsActions::sjShelfInput);
        server.register("sjShelfCheck2", StoreOpsActions::sjShelfCheck2);
        server.register("sjFindSkuInfo", StoreOpsActions::sjFindSkuInfo);
    }

    /** {APP_CODE, ORG_ID, LOC_ID, USER_ID}: the user's open document of the app (a new one if none) as data.bill with its lineList. */
    static JSONObject sjGetBill(JSONObject data, EpbServer s) throws Exception {
        String app = data.optString("APP_CODE"), org = data.optString("ORG_ID"), loc = data.optString("LOC_ID"), user = data.optString("USER_ID");
        if (!REPLENISHMENT.equals(app) && !MODIFY_PRICE.equals(app)) return EpbServer.fail("unknown app code " + app);
        String sql = "select * from HH_SJ_MAS where APP_CODE = ? and ORG_ID = ? and LOC_ID = ? and USER_ID = ? and STATUS_FLG = 'A'";
        JSONArray mas = s.query(sql, app, org, loc, user);
        if (mas.length() == 0) {
            s.update("insert into HH_SJ_MAS (REC_KEY, APP_CODE, ORG_ID, LOC_ID, USER_ID, STATUS_FLG) values (?, ?, ?, ?, ?, 'A')", s.newKey(), app, org, loc, user);
            mas = s.query(sql, app, org, loc, user);
        }
        JSONObject bill = mas.getJSONObject(0);
        bill.put("lineList", s.query("select * from HH_SJ_LINE where MAS_REC_KEY = ? order by REC_KEY", bill.getString("REC_KEY")));
        return EpbServer.ok(new JSONObject().put("bill", bill));
    }

    /**
     * {REC_KEY, APP_CODE, ORG_ID, LOC_ID, PLU_ID, STK_ID}: adds the item to the open document with
     * no quantity or new price yet, and answers the line's key with the item's figures at the store.
     */
    static JSONObject sjNewItem(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID"), loc = data.optString("LOC_ID"), stk = data.optString("STK_ID");
        if (s.query("select 1 from HH_SJ_MAS where REC_KEY = ? and STATUS_FLG = 'A'", key(data.optString("REC_KEY"))).length() == 0) {
            return EpbServer.fail("document " + data.optString("REC_KEY") + " is not open");
        }
        JSONArray items = s.query("select S.NAME, S.UOM_ID, L.PACK_UOM as UOM, L.MOQ, L.INIT_QTY, L.DISPLAY_QTY, L.LOGISTICS_TYPE, L.LOGISTICS_QTY,"
                + " L.PO_QTY, L.PUR_PRICE, L.RETAIL_MIN_PRICE, L.RETAIL_MAX_PRICE, L.PROMO, nvl(L.RETAIL_NET_PRICE, S.RETAIL_NET_PRICE) as RETAIL_NET_PRICE"
                + " from STKMAS S, SJ_STK_LOC L where L.STK_ID = S.STK_ID and L.ORG_ID = ? and L.LOC_ID = ? and S.STK_ID = ?", org, loc, stk);
        if (items.length() == 0) return EpbServer.fail("item " + stk + " is not sold at " + loc);
        JSONObject line = items.getJSONObject(0);
        BigDecimal onhand = onhand(s, org, loc, stk);
        BigDecimal week = sold(s, org, loc, stk, 7, 1);
        BigDecimal avg = week.divide(BigDecimal.valueOf(7), 2, RoundingMode.HALF_UP);
        line.put("REC_KEY", s.newKey())
                .put("ONHAND_QTY", plain(onhand))
                .put("ORI_PRICE", line.optString("RETAIL_NET_PRICE", "0"))
                .put("TODAY_SOLD_QTY", plain(sold(s, org, loc, stk, 0, 0)))
                .put("YESTERDAY_SOLD_QTY", plain(sold(s, org, loc, stk, 1, 1)))
                .put("AVG_SOLDQTY_PERDAY", plain(avg))
                .put("DAY_TO_CLEAR", plain(avg.signum() == 0 ? BigDecimal.ZERO : onhand.divide(avg, 1, RoundingMode.HALF_UP)))
                .put("TODAY_REP_QTY", plain(replenished(s, loc, stk, 0, "STK_QTY")))
                .put("YESTERDAY_REP_PACK_QTY", plain(replenished(s, loc, stk, 1, "UOM_QTY")));
        s.update("insert into HH_SJ_LINE (REC_KEY, MAS_REC_KEY, PLU_ID, STK_ID, NAME, STK_QTY, UOM_ID, UOM, UOM_RATIO, UOM_QTY, NET_PRICE,"
                        + " ONHAND_QTY, PO_QTY, PUR_PRICE, ORI_PRICE, RETAIL_MAX_PRICE, RETAIL_MIN_PRICE, RETAIL_NET_PRICE, TODAY_SOLD_QTY,"
                        + " YESTERDAY_SOLD_QTY, MOQ, INIT_QTY, DISPLAY_QTY, TODAY_REP_QTY, AVG_SOLDQTY_PERDAY, DAY_TO_CLEAR, LOGISTICS_TYPE,"
                        + " LOGISTICS_QTY, YESTERDAY_REP_PACK_QTY) values (?, ?, ?, ?, ?, 0, ?, ?, ?, 0, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key(line.getString("REC_KEY")), key(data.optString("REC_KEY")), data.optString("PLU_ID"), stk, line.optString("NAME"),
                line.optString("UOM_ID"), line.optString("UOM"), num(line, "MOQ"), num(line, "ONHAND_QTY"), num(line, "PO_QTY"),
                num(line, "PUR_PRICE"), num(line, "ORI_PRICE"), num(line, "RETAIL_MAX_PRICE"), num(line, "RETAIL_MIN_PRICE"),
                num(line, "RETAIL_NET_PRICE"), num(line, "TODAY_SOLD_QTY"), num(line, "YESTERDAY_SOLD_QTY"), num(line, "MOQ"),
                num(line, "INIT_QTY"), num(line, "DISPLAY_QTY"), num(line, "TODAY_REP_QTY"), num(line, "AVG_SOLDQTY_PERDAY"),
                num(line, "DAY_TO_CLEAR"), line.optString("LOGISTICS_TYPE"), num(line, "LOGISTICS_QTY"), num(line, "YESTERDAY_REP_PACK_QTY"));
        return EpbServer.ok(line);
    }

    /**
     * {recKey, appCode, userId}: completes the open document. A replenishment needs a pack count on
     * every line; a price change needs each new price within the store's limits, and sets it as the
     * store's retail price. Answers data.docId.
     */
    static JSONObject sjComplete(JSONObject data, EpbServer s) throws Exception {
        BigDecimal recKey = key(data.optString("recKey"));
        JSONArray mas = s.query("select * from HH_SJ_MAS where REC_KEY = ? and STATUS_FLG = 'A'", recKey);
        if (mas.length() == 0) return EpbServer.fail("document " + data.optString("recKey") + " is not open");
        JSONObject bill = mas.getJSONObject(0);
        JSONArray lines = s.query("select * from HH_SJ_LINE where MAS_REC_KEY = ? order by REC_KEY", recKey);
        if (lines.length() == 0) return EpbServer.fail("no line");
        boolean price = MODIFY_PRICE.equals(bill.getString("APP_CODE"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (price) {
                BigDecimal net = num(line, "NET_PRICE");
                if (net.signum() <= 0 || net.compareTo(num(line, "RETAIL_MIN_PRICE")) < 0 || net.compareTo(num(line, "RETAIL_MAX_PRICE")) > 0) {
                    return EpbServer.fail(line.getString("STK_ID") + ": price " + plain(net) + " is outside the store's limits");
                }
            } else if (num(line, "UOM_QTY").signum() <= 0) {
                return EpbServer.fail(line.getString("STK_ID") + ": no quantity");
            }
        }
        if (price) {
            s.update("update SJ_STK_LOC L set RETAIL_NET_PRICE = (select max(H.NET_PRICE) from HH_SJ_LINE H where H.MAS_REC_KEY = ? and H.STK_ID = L.STK_ID)"
                    + " where L.ORG_ID = ? and L.LOC_ID = ? and L.STK_ID in (select STK_ID from HH_SJ_LINE where MAS_REC_KEY = ?)",
                    recKey, bill.getString("ORG_ID"), bill.getString("LOC_ID"), recKey);
        }
        String docId = (price ? "MP" : "RP") + recKey.toPlainString();
        s.update("update HH_SJ_MAS set STATUS_FLG = 'E', DOC_ID = ?, DOC_DATE = CURRENT_DATE where REC_KEY = ?", docId, recKey);
        return EpbServer.ok(new JSONObject().put("docId", docId));
    }

    /**
     * {ORG_ID, LOC_ID, PLU_ID}: the item a scanned code names, with quantity 1 and the store's
     * price; a scale label (laid out as the XPOS setting WEIGHTINGTYPE2 says: G item code,
     * Q quantity in thousandths, P unit price or A amount in cents) gives its own quantity and price.
     * data.FIND_FLG "N" when nothing matches. Shared by getChangePriceBarcode and the damage and
     * e-commerce screens.
     */
    static JSONObject findPluWeighting(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID"), loc = data.optString("LOC_ID"), code = data.optString("PLU_ID").trim();
        JSONObject item = item(s, org, loc, code);
        if (item != null) return EpbServer.ok(item.put("FIND_FLG", "Y").put("STK_QTY", "1"));
        String layout = SqlFunctions.getAppStrSetting(s.db(), org, loc, "XPOS", "WEIGHTINGTYPE2");
        if (layout != null && layout.length() == code.length() && code.matches("\\d+")) {
            StringBuilder g = new StringBuilder(), q = new StringBuilder(), p = new StringBuilder(), a = new StringBuilder();
            for (int i = 0; i < layout.length(); i++) {
                char c = layout.charAt(i);
                (c == 'G' ? g : c == 'Q' ? q : c == 'P' ? p : c == 'A' ? a : new StringBuilder()).append(code.charAt(i));
            }
            item = item(s, org, loc, g.toString());
            if (item != null && q.length() > 0 && new BigDecimal(q.toString()).signum() > 0) {
                BigDecimal qty = new BigDecimal(q.toString()).movePointLeft(3);
                BigDecimal unit = p.length() > 0 ? new BigDecimal(p.toString()).movePointLeft(2)
                        : new BigDecimal(a.length() > 0 ? a.toString() : "0").movePointLeft(2).divide(qty, 2, RoundingMode.HALF_UP);
                return EpbServer.ok(item.put("FIND_FLG", "Y").put("STK_QTY", plain(qty)).put("RETAIL_NET_PRICE", plain(unit)));
            }
        }
        return EpbServer.ok(new JSONObject().put("FIND_FLG", "N"));
    }

    /**
     * {ORG_ID, LOC_ID, USER_ID, PLU_ID, STK_ID, ORI_PRICE, ORI_QTY, UOM_ID, CURR_PRICE, CURR_AMT, QTY,
     * DISCOUNT_CODE}: records a printed markdown label. Refused for no item or an unknown one, no label code,
     * or a price above the original.
     */
    static JSONObject saveChangePriceBarcode(JSONObject data, EpbServer s) throws Exception {
        String stk = data.optString("STK_ID");
        if (stk.isEmpty()) return EpbServer.fail("nothing scanned");
        if (s.query("select 1 from STKMAS where STK_ID = ?", stk).length() == 0) return EpbServer.fail("unknown item " + stk);
        if (data.optString("DISCOUNT_CODE").isEmpty()) return EpbServer.fail("no label code");
        BigDecimal curr = num(data, "CURR_PRICE");
        if (curr.compareTo(num(data, "ORI_PRICE")) > 0) return EpbServer.fail("the new price is above the original");
        s.update("insert into SJ_CHANGE_PRICE values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", s.newKey(),
                data.optString("ORG_ID"), data.optString("LOC_ID"), data.optString("USER_ID"), data.optString("PLU_ID"), stk,
                data.optString("UOM_ID"), num(data, "ORI_PRICE"), num(data, "ORI_QTY"), curr, num(data, "CURR_AMT"), num(data, "QTY"),
                data.optString("DISCOUNT_CODE"));
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {stkId, PRODUCTION_DATE (yyyyMMdd), locId}: records a production date seen on the
     * shelf as a shelf-life task; it expires after the item's shelf life. Refused for an unknown
     * item, an item without a shelf life, or a date in the future.
     */
    static JSONObject sjShelfInput(JSONObject data, EpbServer s) throws Exception {
        String stk = data.optString("stkId"), loc = data.optString("locId");
        JSONArray items = s.query("select ORG_ID, WARRANTY_DURATION from STKMAS where STK_ID = ?", stk);
        if (items.length() == 0) return EpbServer.fail("unknown item " + stk);
        if (!items.getJSONObject(0).has("WARRANTY_DURATION")) return EpbServer.fail("item " + stk + " has no shelf life");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setLenient(false);
        java.sql.Date made = new java.sql.Date(f.parse(data.optString("PRODUCTION_DATE")).getTime());
        if (made.toLocalDate().isAfter(java.time.LocalDate.now())) return EpbServer.fail("the production date is in the future");
        BigDecimal days = num(items.getJSONObject(0), "WARRANTY_DURATION");
        s.update("insert into SHELF_LIFE_TASK (REC_KEY, LOC_ID, STK_ID, PRODUCTION_DATE, EXPIRE_DATE, SRC_QTY, CREATE_DATE)"
                        + " values (?, ?, ?, ?, ?, ?, CURRENT_DATE)", s.newKey(), loc, stk, made,
                java.sql.Date.valueOf(made.toLocalDate().plusDays(days.longValue())),
                onhand(s, items.getJSONObject(0).optString("ORG_ID"), loc, stk));
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {list: [{recKey, check}]}: a check of an item's shelf-life tasks. A checked task ("Y")
     * is done; one left unchecked ("N") stays open, marked as seen today.
     */
    static JSONObject sjShelfCheck2(JSONObject data, EpbServer s) throws Exception {
        JSONArray list = data.optJSONArray("list");
        if (list == null || list.length() == 0) return EpbServer.fail("nothing to check");
        for (int i = 0; i < list.length(); i++) {
            String recKey = list.getJSONObject(i).optString("recKey");
            if (s.query("select 1 from SHELF_LIFE_TASK where REC_KEY = ? and nvl(CHECK_FLG, 'N') <> 'Y'", key(recKey)).length() == 0) {
                return EpbServer.fail("no open shelf-life task " + recKey);
            }
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject one = list.getJSONObject(i);
            s.update("update SHELF_LIFE_TASK set CHECK_FLG = ?, INSPECTION_DATE = CURRENT_DATE where REC_KEY = ?",
                    "Y".equals(one.optString("check")) ? "Y" : "N", key(one.optString("recKey")));
        }
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {ORG_ID, LOC_ID, USER_ID, PLU_ID, QTY_FLG, PLACE_FLG, STATUS_FLG, ARRIVAL_FLG, ORDER_FLG,
     * DISPLAY_FLG}: a PLU or stock code answers FIND_FLG "Y" and the item's facts as title/value rows
     * (T, V) in LIST, each flag "Y" adding its rows; other text answers the items whose name holds it
     * as LIST of STK_ID, NAME with their COUNT.
     */
    static JSONObject sjFindSkuInfo(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID"), loc = data.optString("LOC_ID"), code = data.optString("PLU_ID").trim();
        JSONObject item = item(s, org, loc, code);
        if (item == null) {
            JSONArray list = s.query("select distinct STK_ID, NAME from PLUMASALL where (ORG_ID = ? or ORG_ID is null) and upper(NAME) like ? order by STK_ID",
                    org, "%" + code.toUpperCase() + "%");
            return EpbServer.ok(new JSONObject().put("FIND_FLG", "N").put("COUNT", list.length()).put("LIST", list));
        }
        String stk = item.getString("STK_ID");
        JSONObject store = first(s.query("select * from SJ_STK_LOC where ORG_ID = ? and LOC_ID = ? and STK_ID = ?", org, loc, stk));
        JSONArray rows = new JSONArray();
        row(rows, "Item", stk);
        row(rows, "Name", item.optString("NAME"));
        row(rows, "Unit", item.optString("UOM_ID"));
        row(rows, "Price", item.optString("RETAIL_NET_PRICE"));
        if ("Y".equals(data.optString("QTY_FLG"))) row(rows, "On hand", plain(onhand(s, org, loc, stk)));
        if ("Y".equals(data.optString("PLACE_FLG"))) {
            row(rows, "Position", store.optString("POSITION"));
            JSONObject bin = first(s.query("select DEF_BIN_ID from STKMAS_WH where ORG_ID = ? and STK_ID = ?", org, stk));
            row(rows, "Bin", bin.optString("DEF_BIN_ID"));
        }
        if ("Y".equals(data.optString("STATUS_FLG"))) row(rows, "Status", item.optString("STATUS_FLG"));
        if ("Y".equals(data.optString("ARRIVAL_FLG"))) {
            JSONObject in = first(s.query("select to_char(max(Q.ORI_IN_DATE), 'YYYY-MM-DD') as D from INVQTY Q, STOREMAS_LOC L"
                    + " where Q.STORE_ID = L.STORE_ID and L.LOC_ID = ? and Q.ORG_ID = ? and Q.STK_ID = ?", loc, org, stk));
            row(rows, "Last arrival", in.optString("D"));
        }
        if ("Y".equals(data.optString("ORDER_FLG"))) row(rows, "On order", store.optString("PO_QTY", "0"));
        if ("Y".equals(data.optString("DISPLAY_FLG"))) row(rows, "Display", store.optString("DISPLAY_QTY", "0"));
        return EpbServer.ok(new JSONObject().put("FIND_FLG", "Y").put("LIST", rows));
    }

    /** The item a PLU or stock code names, with the store's retail price; null if none. */
    private static JSONObject item(EpbServer s, String org, String loc, String code) throws Exception {
        JSONArray items = s.query("select P.STK_ID, P.NAME, P.MODEL, P.UOM_ID, P.LINE_TYPE, P.STKATTR1_ID, P.STKATTR1, P.STKATTR2_ID, P.STKATTR2,"
                + " P.STKATTR3_ID, P.STKATTR3, P.STKATTR4_ID, P.STKATTR4, P.STKATTR5_ID, P.STKATTR5, S.STATUS_FLG, nvl(S.WEIGHING_FLG, 'N') as WEIGHING_FLG,"
                + " nvl((select L.RETAIL_NET_PRICE from SJ_STK_LOC L where L.ORG_ID = ? and L.LOC_ID = ? and L.STK_ID = S.STK_ID), S.RETAIL_NET_PRICE) as RETAIL_NET_PRICE"
                + " from PLUMASALL P, STKMAS S where S.STK_ID = P.STK_ID and (P.ORG_ID = ? or P.ORG_ID is null) and (P.PLU_ID = ? or P.STK_ID = ?)"
                + " order by case when P.PLU_ID = ? then 0 else 1 end", org, loc, org, code, code, code);
        return items.length() == 0 ? null : items.getJSONObject(0);
    }

    /** Stock on hand in the location's stores. */
    private static BigDecimal onhand(EpbServer s, String org, String loc, String stk) throws Exception {
        return num(first(s.query("select sum(Q.STK_QTY) as QTY from INVQTY Q, STOREMAS_LOC L where Q.STORE_ID = L.STORE_ID and L.LOC_ID = ?"
                + " and Q.ORG_ID = ? and Q.STK_ID = ?", loc, org, stk)), "QTY");
    }

    /** Quantity sold at the location from `from` days ago to `to` days ago. */
    private static BigDecimal sold(EpbServer s, String org, String loc, String stk, int from, int to) throws Exception {
        return num(first(s.query("select sum(QTY) as QTY from SJ_SALES where ORG_ID = ? and LOC_ID = ? and STK_ID = ?"
                + " and SALES_DATE between CURRENT_DATE - cast(? as int) and CURRENT_DATE - cast(? as int)", org, loc, stk, from, to)), "QTY");
    }

    /** A column summed over the location's replenishments completed the given number of days ago. */
    private static BigDecimal replenished(EpbServer s, String loc, String stk, int daysAgo, String column) throws Exception {
        return num(first(s.query("select sum(H." + column + ") as QTY from HH_SJ_MAS M, HH_SJ_LINE H where H.MAS_REC_KEY = M.REC_KEY"
                + " and M.APP_CODE = ? and M.STATUS_FLG = 'E' and M.LOC_ID = ? and H.STK_ID = ? and M.DOC_DATE = CURRENT_DATE - cast(? as int)",
                REPLENISHMENT, loc, stk, daysAgo)), "QTY");
    }

    private static void row(JSONArray rows, String title, String value) throws Exception {
        rows.put(new JSONObject().put("T", title).put("V", value));
    }

    private static JSONObject first(JSONArray rows) throws Exception {
        return rows.length() == 0 ? new JSONObject() : rows.getJSONObject(0);
    }

    private static BigDecimal key(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.valueOf(-1);
        }
    }

    private static BigDecimal num(JSONObject o, String name) {
        String v = o.optString(name, "");
        return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }
}
