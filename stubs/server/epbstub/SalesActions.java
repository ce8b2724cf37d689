// Stand-in for the EPB ERP server's mobile sales (HAMSALES) and handheld mail (HAEMAIL) actions.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Mobile sales documents live in HH_SALE_MAS / HH_SALE_DTL (see 23-sales.sql); the app edits their
 * lines itself through execute(s) and calls these actions to open, add to, look up and complete
 * them. The PLU search of the sales screen (pluEnquiry) is the stock enquiry's, same request.
 * Mail is kept in EP_MAIL, one row per recipient user, which is what the handheld inbox reads.
 */
public final class SalesActions implements Actions {
    /** Header fields the condition screen saves (SAVE2) and completes with (GEN_*). */
    private static final List<String> CONDITION = Arrays.asList("TAR_LOC_ID", "TAR_LOC_NAME", "CUST_ID", "CUST_NAME",
            "EMP_ID2", "EMP_NAME2", "SALETYPE_ID", "SALETYPE_NAME", "DLY_DATE", "DADDR_REC_KEY", "DADDR_ID", "DADDR_NAME",
            "DADDRESS1", "DADDRESS2", "DADDRESS3", "DADDRESS4", "DCITY_ID", "DCITY_NAME", "DSTATE_ID", "DSTATE_NAME",
            "DCOUNTRY_ID", "DCOUNTRY_NAME", "DZONE_ID", "DZONE_NAME", "DPOSTALCODE", "DPHONE", "DFAX", "DATTN_TO",
            "REF1", "TERM_ID", "TERM_NAME", "POST_FLG", "REMARK");
    /** Header fields the POS screen saves (SAVE1, PICK2, TRFR2). */
    private static final List<String> POS = Arrays.asList("CUST_ID", "CUST_NAME", "REF1");

    @Override
    public void register(EpbServer server) {
        server.register("newHHSALES", SalesActions::newHHSALES);
        server.register("getHHSALES", (data, s) -> bill(s, data.optString("REC_KEY")));
        server.register("newItemHHSALES", SalesActions::newItemHHSALES);
        server.register("deleteHHSALES", SalesActions::deleteHHSALES);
        server.register("completeHHSALES", SalesActions::completeHHSALES);
        server.register("findPluSales", SalesActions::findPluSales);
        server.register("getAtp", SalesActions::getAtp);
        server.register("emailSend", SalesActions::emailSend);
    }

    /** {HH_TYPE, USER_ID, USER_NAME, ORG_ID, LOC_ID}: a new active document of the user; answers data.bill. */
    static JSONObject newHHSALES(JSONObject data, EpbServer s) throws Exception {
        long key = Long.parseLong(s.newKey());
        s.update("insert into HH_SALE_MAS (REC_KEY, HH_TYPE, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, USER_ID, USER_NAME, STATUS,"
                        + " SALE_TOTAL, UOM_QTY_TOTAL, STK_QTY_TOTAL, POST_FLG) values (?, ?, ?, ?, ?, current_date, ?, ?, 'A', 0, 0, 0, 'N')",
                key, data.optString("HH_TYPE"), data.optString("ORG_ID"), data.optString("LOC_ID"), String.format("HS-%06d", key),
                data.optString("USER_ID"), data.optString("USER_NAME"));
        return bill(s, String.valueOf(key));
    }

    /** The document with its lines as data.bill{..., lineList[]}; refused when there is none. */
    static JSONObject bill(EpbServer s, String recKey) throws Exception {
        JSONArray mas = s.query("select * from HH_SALE_MAS where REC_KEY = ?", recKey);
        if (mas.length() == 0) return EpbServer.fail("Document not found");
        JSONObject bill = mas.getJSONObject(0);
        bill.put("lineList", s.query("select * from HH_SALE_DTL where MAS_REC_KEY = ? order by LINE_NO", recKey));
        return EpbServer.ok(new JSONObject().put("bill", bill));
    }

    /** {line{MAS_REC_KEY, PLU_ID, STK_ID, ..., UOM_QTY, NET_PRICE, ...}}: adds it as the next line of an active document; answers data.REC_KEY. */
    static JSONObject newItemHHSALES(JSONObject data, EpbServer s) throws Exception {
        JSONObject line = data.getJSONObject("line");
        String mas = line.optString("MAS_REC_KEY");
        String refused = refusal(s, mas, "A");
        if (refused != null) return EpbServer.fail(refused);
        if (s.query("select 1 from STKMAS where STK_ID = ?", line.optString("STK_ID")).length() == 0) {
            return EpbServer.fail("Item not found: " + line.optString("STK_ID"));
        }
        long key = Long.parseLong(s.newKey());
        BigDecimal uomQty = new BigDecimal(line.optString("UOM_QTY", "1"));
        BigDecimal ratio = new BigDecimal(line.optString("UOM_RATIO", "1"));
        BigDecimal net = new BigDecimal(line.optString("NET_PRICE", "0"));
        s.update("insert into HH_SALE_DTL (REC_KEY, MAS_REC_KEY, LINE_NO, LINE_TYPE, PLU_ID, STK_ID, NAME, MODEL, STK_QTY, UOM_ID, UOM_RATIO, UOM,"
                        + " UOM_QTY, LIST_PRICE, DISC_NUM, DISC_CHR, NET_PRICE, LINE_TOTAL_NET, STKATTR1_ID, STKATTR1, STKATTR2_ID, STKATTR2,"
                        + " STKATTR3_ID, STKATTR3, STKATTR4_ID, STKATTR4, STKATTR5_ID, STKATTR5, PICK_FLG, REMARK)"
                        + " values (?, ?, (select nvl(max(LINE_NO), 0) + 1 from HH_SALE_DTL where MAS_REC_KEY = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key, mas, mas, line.optString("LINE_TYPE"), line.optString("PLU_ID"), line.optString("STK_ID"), line.optString("NAME"),
                line.optString("MODEL"), uomQty.multiply(ratio), line.optString("UOM_ID"), ratio, line.optString("UOM"), uomQty,
                new BigDecimal(line.optString("LIST_PRICE", "0")), new BigDecimal(line.optString("DISC_NUM", "0")), line.optString("DISC_CHR"),
                net, net.multiply(uomQty), line.optString("STKATTR1_ID"), attr(line, "STKATTR1"), line.optString("STKATTR2_ID"),
                attr(line, "STKATTR2"), line.optString("STKATTR3_ID"), attr(line, "STKATTR3"), line.optString("STKATTR4_ID"),
                attr(line, "STKATTR4"), line.optString("STKATTR5_ID"), attr(line, "STKATTR5"), line.optString("PICK_FLG", "N"),
                line.optString("REMARK"));
        total(s, mas);
        return EpbServer.ok(new JSONObject().put("REC_KEY", String.valueOf(key)));
    }

    /** {REC_KEY}: removes the document and its lines. */
    static JSONObject deleteHHSALES(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("REC_KEY");
        if (s.update("delete from HH_SALE_MAS where REC_KEY = ?", key) == 0) return EpbServer.fail("Document not found");
        s.update("delete from HH_SALE_DTL where MAS_REC_KEY = ?", key);
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {TYPE, APP_CODE, USER_ID, bill{REC_KEY, header...}}. TYPE: RETAIL_PRICE, POS_MIN_PRICE,
     * LIST_PRICE reprice every line from the item master; TRANSFER hands the document to
     * bill.TO_USER_ID; PICK1/PICK2 mark it picked (D), TRFR1/TRFR2 transferred (B); SAVE1 and SAVE2
     * save the POS or condition screen's header fields; GEN_QUOT, GEN_SO, GEN_DN complete it (P)
     * under a new target document id, answered as DOC_ID; PRINT only checks the document.
     */
    static JSONObject completeHHSALES(JSONObject data, EpbServer s) throws Exception {
        String type = data.optString("TYPE");
        JSONObject bill = data.getJSONObject("bill");
        String key = bill.optString("REC_KEY");
        boolean gen = type.startsWith("GEN_");
        String refused = refusal(s, key, gen || "SAVE2".equals(type) ? "ABD" : "PRINT".equals(type) ? null : "A");
        if (refused != null) return EpbServer.fail(refused);
        if (!"SAVE1".equals(type) && !"SAVE2".equals(type) && !"TRANSFER".equals(type)
                && s.query("select 1 from HH_SALE_DTL where MAS_REC_KEY = ?", key).length() == 0) {
            return EpbServer.fail("No item");
        }
        if (gen || type.startsWith("SAVE") || type.endsWith("2")) {
            String cust = bill.optString("CUST_ID");
            if ((gen || !cust.isEmpty()) && s.query("select 1 from CUSTOMER where ORG_ID = (select ORG_ID from HH_SALE_MAS where REC_KEY = ?)"
                    + " and CUST_ID = ? and STATUS_FLG = 'A'", key, cust).length() == 0) {
                return EpbServer.fail("Customer not found: " + cust);
            }
            for (String column : gen || "SAVE2".equals(type) ? CONDITION : POS) {
                s.update("update HH_SALE_MAS set " + column + " = ? where REC_KEY = ?", bill.optString(column), key);
            }
        }
        JSONObject answer = EpbServer.ok(new JSONObject());
        switch (type) {
            case "RETAIL_PRICE":
            case "POS_MIN_PRICE":
            case "LIST_PRICE":
                String price = "RETAIL_PRICE".equals(type) ? "RETAIL_NET_PRICE" : "POS_MIN_PRICE".equals(type) ? "MIN_PRICE" : "RETAIL_LIST_PRICE";
                s.update("update HH_SALE_DTL D set DISC_NUM = 0, DISC_CHR = '0%',"
                        + " LIST_PRICE = (select nvl(" + price + ", 0) from STKMAS where STK_ID = D.STK_ID) * UOM_RATIO,"
                        + " NET_PRICE = (select nvl(" + price + ", 0) from STKMAS where STK_ID = D.STK_ID) * UOM_RATIO,"
                        + " LINE_TOTAL_NET = (select nvl(" + price + ", 0) from STKMAS where STK_ID = D.STK_ID) * UOM_RATIO * UOM_QTY"
                        + " where MAS_REC_KEY = ?", key);
                total(s, key);
                break;
            case "TRANSFER":
                JSONArray to = s.query("select USER_ID, NAME from EP_USER where USER_ID = ? and STATUS_FLG = 'A'", bill.optString("TO_USER_ID"));
                if (to.length() == 0) return EpbServer.fail("User not found: " + bill.optString("TO_USER_ID"));
                s.update("update HH_SALE_MAS set FROM_USER_ID = USER_ID, FROM_USER_NAME = USER_NAME, USER_ID = ?, USER_NAME = ? where REC_KEY = ?",
                        to.getJSONObject(0).getString("USER_ID"), to.getJSONObject(0).optString("NAME"), key);
                break;
            case "PICK1":
            case "PICK2":
                s.update("update HH_SALE_MAS set STATUS = 'D' where REC_KEY = ?", key);
                break;
            case "TRFR1":
            case "TRFR2":
                s.update("update HH_SALE_MAS set STATUS = 'B' where REC_KEY = ?", key);
                break;
            case "GEN_QUOT":
            case "GEN_SO":
            case "GEN_DN":
                String target = type.substring(4);
                String docId = String.format("%s-%06d", target, Long.parseLong(s.newKey()));
                s.update("update HH_SALE_MAS set STATUS = 'P', TAR_APP_CODE = ?, TAR_DOC_ID = ? where REC_KEY = ?",
                        "DN".equals(target) ? "DO" : target, docId, key);
                answer.put("DOC_ID", docId);
                break;
            case "SAVE1":
            case "SAVE2":
            case "PRINT":
                break;
            default:
                return EpbServer.fail("Unknown type " + type);
        }
        return answer;
    }

    /** {orgId, pluId}: the active item the PLU names, with its retail prices, as data.item[]; empty when none. */
    static JSONObject findPluSales(JSONObject data, EpbServer s) throws Exception {
        JSONArray items = s.query("select P.STK_ID, P.NAME, P.LINE_TYPE, P.MODEL, P.UOM_ID, P.STKATTR1_ID, P.STKATTR1, P.STKATTR2_ID, P.STKATTR2,"
                + " P.STKATTR3_ID, P.STKATTR3, P.STKATTR4_ID, P.STKATTR4, P.STKATTR5_ID, P.STKATTR5,"
                + " nvl(S.RETAIL_LIST_PRICE, 0) as LIST_PRICE, nvl(S.RETAIL_NET_PRICE, 0) as NET_PRICE from PLUMASALL P, STKMAS S"
                + " where P.STK_ID = S.STK_ID and P.PLU_ID = ? and (P.ORG_ID = ? or P.ORG_ID is null) and P.STATUS_FLG = 'A' and S.STATUS_FLG = 'A'",
                data.optString("pluId").trim(), data.optString("orgId"));
        return EpbServer.ok(new JSONObject().put("item", items));
    }

    /**
     * {ORG_ID, STORE_ID, STK_ID, STKATTR1..5}: the quantity the store can still promise, as data.ATP:
     * its stock on hand less what the active, picked and transferred sales documents of the
     * store's locations already hold. An empty attribute matches any.
     */
    static JSONObject getAtp(JSONObject data, EpbServer s) throws Exception {
        StringBuilder attrs = new StringBuilder();
        List<Object> params = new ArrayList<>(Arrays.asList(data.optString("ORG_ID"), data.optString("STORE_ID"), data.optString("STK_ID")));
        for (int i = 1; i <= 5; i++) {
            if (data.optString("STKATTR" + i).isEmpty()) continue;
            attrs.append(" and STKATTR").append(i).append(" = ?");
            params.add(data.optString("STKATTR" + i));
        }
        BigDecimal qty = sum(s.query("select sum(STK_QTY) as QTY from INVQTY where ORG_ID = ? and STORE_ID = ? and STK_ID = ?" + attrs,
                params.toArray()));
        BigDecimal held = sum(s.query("select sum(D.STK_QTY) as QTY from HH_SALE_DTL D, HH_SALE_MAS M where D.MAS_REC_KEY = M.REC_KEY"
                + " and M.STATUS in ('A', 'D', 'B') and M.ORG_ID = ? and M.LOC_ID in (select LOC_ID from STOREMAS_LOC where STORE_ID = ?)"
                + " and D.STK_ID = ?" + attrs.toString().replace("STKATTR", "D.STKATTR"), params.toArray()));
        return EpbServer.ok(new JSONObject().put("ATP", qty.subtract(held).stripTrailingZeros().toPlainString()));
    }

    /**
     * {TO, CC, SUBJECT, MESSAGE, USER_ID}: TO and CC are comma lists of "USER_ID[Name]" or a user
     * group id; each user they name (a group: each of its users) gets the mail in EP_MAIL.
     */
    static JSONObject emailSend(JSONObject data, EpbServer s) throws Exception {
        Set<String> users = new LinkedHashSet<>();
        for (String entry : (data.optString("TO") + "," + data.optString("CC")).split(",")) {
            String id = entry.contains("[") ? entry.substring(0, entry.indexOf('[')).trim() : entry.trim();
            if (id.isEmpty()) continue;
            JSONArray found = s.query("select USER_ID from EP_USER where USER_ID = ? and STATUS_FLG = 'A'"
                    + " union select G.USER_ID from EP_USER_GROUP_DTL G, EP_USER_GROUP U where G.USER_GROUP_ID = U.USER_GROUP_ID and U.USER_GROUP_ID = ?", id, id);
            if (found.length() == 0) return EpbServer.fail("Unknown recipient: " + id);
            for (int i = 0; i < found.length(); i++) users.add(found.getJSONObject(i).getString("USER_ID"));
        }
        if (users.isEmpty()) return EpbServer.fail("Please select some contacts");
        for (String user : users) {
            s.update("insert into EP_MAIL (REC_KEY, FROM_USER_ID, TO_USER_ID, TO_LIST, CC_LIST, SUBJECT, MESSAGE, CREATE_DATE, STATUS_FLG)"
                            + " values (?, ?, ?, ?, ?, ?, ?, current_timestamp, 'N')", s.newKey(), data.optString("USER_ID"), user,
                    data.optString("TO"), data.optString("CC"), data.optString("SUBJECT"), data.optString("MESSAGE"));
        }
        return EpbServer.ok(new JSONObject());
    }

    /** Why the document can't be worked on: missing, or (states not null) not in one of the states. */
    private static String refusal(EpbServer s, String recKey, String states) throws Exception {
        JSONArray mas = s.query("select STATUS from HH_SALE_MAS where REC_KEY = ?", recKey);
        if (mas.length() == 0) return "Document not found";
        if (states != null && states.indexOf(mas.getJSONObject(0).optString("STATUS", "?").charAt(0)) < 0) {
            return "This document is not " + ("A".equals(states) ? "active" : "Active Picked Transfer");
        }
        return null;
    }

    private static void total(EpbServer s, String mas) throws Exception {
        s.update("update HH_SALE_MAS set SALE_TOTAL = (select nvl(sum(LINE_TOTAL_NET), 0) from HH_SALE_DTL where MAS_REC_KEY = ?),"
                + " UOM_QTY_TOTAL = (select nvl(sum(UOM_QTY), 0) from HH_SALE_DTL where MAS_REC_KEY = ?),"
                + " STK_QTY_TOTAL = (select nvl(sum(STK_QTY), 0) from HH_SALE_DTL where MAS_REC_KEY = ?) where REC_KEY = ?", mas, mas, mas, mas);
    }

    /** The app sends an unused attribute as ""; the tables keep it as '*'. */
    private static String attr(JSONObject line, String name) {
        String v = line.optString(name);
        return v.isEmpty() ? "*" : v;
    }

    private static BigDecimal sum(JSONArray rows) throws Exception {
        return new BigDecimal(rows.getJSONObject(0).optString("QTY", "0"));
    }
}
