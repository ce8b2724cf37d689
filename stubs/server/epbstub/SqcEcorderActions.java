// Stand-in for the EPB ERP server's SQC (supplier quality check) methods (normalMethod SQC_*) and its
// e-commerce order actions (ecorder*), used by the sqc, ecorderpicking and ecorderdelivery jobs.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

public final class SqcEcorderActions implements Actions {
    private static final String PICK_HH_TYPE = "HH7ECORDERPICK";

    @Override
    public void register(EpbServer server) {
        NormalMethod.register(server, "SQC_CALCULATE", SqcEcorderActions::sqcCalculate);
        NormalMethod.register(server, "SQC_IMPORT_PUTAWAY_FROM_SQC", SqcEcorderActions::sqcImportPutaway);
        NormalMethod.register(server, "SQC_POST", SqcEcorderActions::sqcPost);
        server.register("ecorderStartPick", SqcEcorderActions::ecorderStartPick);
        server.register("ecorderCompletePick", SqcEcorderActions::ecorderCompletePick);
        server.register("ecorderPrint", SqcEcorderActions::ecorderPrint);
        server.register("ecorderPrintFind", SqcEcorderActions::ecorderPrintFind);
        server.register("ecorderFind", SqcEcorderActions::ecorderFind);
        server.register("ecorderStartDelivery", SqcEcorderActions::ecorderStartDelivery);
        server.register("ecorderCompleteDelivery", SqcEcorderActions::ecorderCompleteDelivery);
    }

    private static final String GOOD_QTY = "STK_QTY - nvl(DEFECT_QTY, 0) - nvl(DEMAGE_QTY, 0) - nvl(SHORTAGE_QTY, 0)"
            + " + nvl(EXCESS_QTY, 0) - nvl(INVESTIGATION_QTY, 0) - nvl(OTHER_QTY, 0)";

    /** {orgId, srcRecKey}: before checking, each unconfirmed line's good quantity is what its exceptions leave. */
    static JSONObject sqcCalculate(JSONObject data, EpbServer s) throws Exception {
        JSONObject mas = one(s, "select STATUS_FLG from SQCMAS where REC_KEY = ? and ORG_ID = ?",
                key(data.optString("srcRecKey")), data.optString("orgId"));
        String refused = openSqc(mas);
        if (refused != null) return EpbServer.fail(refused);
        s.update("update SQCLINE set PUTAWAY_FLG = 'N' where MAS_REC_KEY = ? and PUTAWAY_FLG is null", key(data.optString("srcRecKey")));
        s.update("update SQCLINE set GOOD_QTY = " + GOOD_QTY + " where MAS_REC_KEY = ? and PUTAWAY_FLG = 'N'", key(data.optString("srcRecKey")));
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {userId, userName, orgId, locId, v_wh_id, v_rec_key, v_line_rec_key}: confirms one checked line;
     * its good quantity joins the put-away queue of the warehouse, at the item's default bin.
     */
    static JSONObject sqcImportPutaway(JSONObject data, EpbServer s) throws Exception {
        JSONObject mas = one(s, "select STATUS_FLG, DOC_ID from SQCMAS where REC_KEY = ?", key(data.optString("v_rec_key")));
        String refused = openSqc(mas);
        if (refused != null) return EpbServer.fail(refused);
        JSONObject line = one(s, "select SQCLINE.*, " + GOOD_QTY + " as CALC_GOOD_QTY from SQCLINE where REC_KEY = ? and MAS_REC_KEY = ?",
                key(data.optString("v_line_rec_key")), key(data.optString("v_rec_key")));
        if (line == null) return EpbServer.fail("SQC line not found");
        if ("Y".equals(line.optString("PUTAWAY_FLG"))) return EpbServer.fail("This item confirmed");
        if ("C".equals(line.optString("PUTAWAY_FLG"))) return EpbServer.fail("This item completed");
        String whId = data.optString("v_wh_id").trim();
        if (whId.isEmpty() || one(s, "select WH_ID from WHMAS where WH_ID = ? and ORG_ID = ?", whId, data.optString("orgId")) == null) {
            return EpbServer.fail("No warehouse to put the goods away in");
        }
        BigDecimal good = new BigDecimal(line.optString("GOOD_QTY", line.optString("CALC_GOOD_QTY", "0")));
        if (good.signum() > 0) {
            String stkId = line.optString("STK_ID");
            s.update("insert into HH_PUTAWAY_BUF (REC_KEY, SRC_APP_CODE, SRC_DOC_ID, SRC_REC_KEY, SRC_LINE_REC_KEY, ORG_ID, LOC_ID, WH_ID,"
                    + " LINE_NO, LINE_TYPE, PLU_ID, STK_ID, NAME, MODEL, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, DEF_BIN_ID,"
                    + " STK_QTY, UOM_ID, STATUS, QC_USER_ID, QC_USER_NAME)"
                    + " values (SEQ_REC_KEY.nextval, 'SQC', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'A', ?, ?)",
                    mas.optString("DOC_ID"), key(data.optString("v_rec_key")), key(line.optString("REC_KEY")), data.optString("orgId"),
                    data.optString("locId"), whId, line.optString("LINE_NO"), line.optString("LINE_TYPE"), line.optString("PLU_ID"), stkId,
                    line.optString("NAME"), line.optString("MODEL"), line.optString("STKATTR1", "*"), line.optString("STKATTR2", "*"),
                    line.optString("STKATTR3", "*"), line.optString("STKATTR4", "*"), line.optString("STKATTR5", "*"),
                    SqlFunctions.getDefBinId(s.db(), data.optString("orgId"), whId, stkId), good, line.optString("UOM_ID"),
                    data.optString("userId"), data.optString("userName"));
        }
        s.update("update SQCLINE set PUTAWAY_FLG = 'Y' where REC_KEY = ?", key(line.optString("REC_KEY")));
        return EpbServer.ok(new JSONObject());
    }

    /** {v_rec_key}: posts the document once every line is confirmed; its lines are then completed. */
    static JSONObject sqcPost(JSONObject data, EpbServer s) throws Exception {
        BigDecimal recKey = key(data.optString("v_rec_key"));
        String refused = openSqc(one(s, "select STATUS_FLG from SQCMAS where REC_KEY = ?", recKey));
        if (refused != null) return EpbServer.fail(refused);
        if (one(s, "select REC_KEY from SQCLINE where MAS_REC_KEY = ? and PUTAWAY_FLG = 'N'", recKey) != null) {
            return EpbServer.fail("Some item do not confirm");
        }
        s.update("update SQCLINE set PUTAWAY_FLG = 'C' where MAS_REC_KEY = ? and PUTAWAY_FLG = 'Y'", recKey);
        s.update("update SQCMAS set STATUS_FLG = 'E' where REC_KEY = ?", recKey);
        return EpbServer.ok(new JSONObject());
    }

    private static String openSqc(JSONObject mas) {
        if (mas == null) return "SQC document not found";
        String status = mas.optString("STATUS_FLG");
        return "A".equals(status) || "L".equals(status) ? null : "The SQC document is not open";
    }

    /**
     * {appCode, userId, userName, orgId, locId, srcDocId, srcRecKey}: the user takes an order to pick;
     * its lines are copied into a handheld document (HH7_MAS/HH7_LINE, nothing picked yet), or the
     * user's unfinished one is answered again. data.bill; STORE_ID1 carries the order's delivery type,
     * STORE_NAME1/2 its delivery window.
     */
    static JSONObject ecorderStartPick(JSONObject data, EpbServer s) throws Exception {
        String userId = data.optString("userId");
        JSONObject order = one(s, "select * from ECORDERMAS where REC_KEY = ? and ORG_ID = ? and LOC_ID = ?",
                key(data.optString("srcRecKey")), data.optString("orgId"), data.optString("locId"));
        if (order == null) return EpbServer.fail("Order not found");
        if (!"A".equals(order.optString("STATUS_FLG"))) return EpbServer.fail("The order is not waiting to be picked");
        String picker = order.optString("PICK_USER_ID");
        if (!picker.isEmpty() && !picker.equals(userId)) return EpbServer.fail("The order is being picked by " + picker);
        BigDecimal orderKey = key(order.getString("REC_KEY"));
        JSONObject open = one(s, "select REC_KEY from HH7_MAS where SRC_REC_KEY = ? and HH_TYPE = ? and USER_ID = ? and STATUS is null",
                orderKey, PICK_HH_TYPE, userId);
        BigDecimal masKey;
        if (open != null) {
            masKey = key(open.getString("REC_KEY"));
        } else {
            masKey = new BigDecimal(s.newKey());
            s.update("insert into HH7_MAS (REC_KEY, HH_TYPE, APP_CODE, SRC_APP_CODE, SRC_DOC_ID, SRC_REC_KEY, ORG_ID, LOC_ID, USER_ID, USER_NAME,"
                    + " DOC_DATE, REMARK, STORE_ID1, STORE_NAME1, STORE_NAME2, CREATE_DATE)"
                    + " select ?, ?, ?, 'ECORDER', DOC_ID, REC_KEY, ORG_ID, LOC_ID, ?, ?, CURRENT_DATE, REMARK, DELIVERY_TYPE,"
                    + " to_char(DLY_DATE, 'YYYY-MM-DD') || ' ' || DLY_TIME, to_char(END_DLY_DATE, 'YYYY-MM-DD') || ' ' || END_DLY_TIME,"
                    + " CURRENT_TIMESTAMP from ECORDERMAS where REC_KEY = ?",
                    masKey, PICK_HH_TYPE, data.optString("appCode"), userId, data.optString("userName"), orderKey);
            JSONArray orderLines = s.query("select * from ECORDERLINE where MAS_REC_KEY = ? order by LINE_NO", orderKey);
            for (int i = 0; i < orderLines.length(); i++) {
                JSONObject l = orderLines.getJSONObject(i);
                s.update("insert into HH7_LINE (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, LINE_NO, SRC_DOC_DOC_ID, SRC_REC_KEY, LINE_TYPE, PLU_ID, STK_ID,"
                        + " NAME, MODEL, SRC_STK_QTY, STK_QTY, UOM_ID, UOM_RATIO, UOM, UOM_QTY, CHANGE_QTY, NET_PRICE, LINE_TOTAL_NET,"
                        + " STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, PICK_FLG)"
                        + " select ?, ?, ?, ?, ?, ?, 'S', S.STK_ID, S.STK_ID, ?, S.MODEL, ?, 0, ?, 1, ?, 0, 0, ?, 0, '*', '*', '*', '*', '*', 'N'"
                        + " from STKMAS S where S.STK_ID = ?",
                        s.newKey(), masKey, masKey, l.optString("LINE_NO"), order.optString("DOC_ID"), key(l.getString("REC_KEY")),
                        l.optString("NAME"), l.optString("STK_QTY", "0"), l.optString("UOM_ID"), l.optString("UOM_ID"),
                        l.optString("NET_PRICE", "0"), l.optString("STK_ID"));
            }
            s.update("update ECORDERMAS set PICK_USER_ID = ? where REC_KEY = ?", userId, orderKey);
        }
        return EpbServer.ok(new JSONObject().put("bill", Hh7Actions.bill(s, masKey.toPlainString())));
    }

    /**
     * {recKey, appCode, deliveryType, empId, userId}: each order line takes the quantity picked on
     * the handheld document; the order is done (its POS sale made, the stock-out refunded) and
     * goes out by the delivery type given (A: by the shop's employee empId). data.docId, data.print.
     */
    static JSONObject ecorderCompletePick(JSONObject data, EpbServer s) throws Exception {
        JSONObject mas = one(s, "select * from HH7_MAS where REC_KEY = ? and HH_TYPE = ?", key(data.optString("recKey")), PICK_HH_TYPE);
        if (mas == null) return EpbServer.fail("Document not found");
        BigDecimal orderKey = key(mas.getString("SRC_REC_KEY"));
        JSONObject order = one(s, "select * from ECORDERMAS where REC_KEY = ?", orderKey);
        if (order == null || !"A".equals(order.optString("STATUS_FLG")) || !mas.optString("STATUS").isEmpty()) {
            return EpbServer.fail("The order is already picked");
        }
        String empId = data.optString("empId");
        if ("A".equals(data.optString("deliveryType")) && empId.isEmpty()) return EpbServer.fail("Choose the employee who delivers");
        s.update("update ECORDERLINE E set PICK_QTY = (select nvl(sum(H.STK_QTY), 0) from HH7_LINE H where H.MAS_REC_KEY = ?"
                + " and H.SRC_REC_KEY = E.REC_KEY and H.PICK_FLG = 'Y') where E.MAS_REC_KEY = ?", key(mas.getString("REC_KEY")), orderKey);
        s.update("update ECORDERMAS set STATUS_FLG = 'E', DELIVERY_TYPE = ?, EMP_ID = ?, PICK_USER_ID = ?, POS_DOC_DATE = CURRENT_DATE,"
                + " REFUND_AMOUNT = (select nvl(sum((STK_QTY - PICK_QTY) * NET_PRICE), 0) from ECORDERLINE where MAS_REC_KEY = ?)"
                + " where REC_KEY = ?", data.optString("deliveryType"), empId.isEmpty() ? null : empId, data.optString("userId"), orderKey, orderKey);
        s.update("update HH7_MAS set STATUS = 'C' where REC_KEY = ?", key(mas.getString("REC_KEY")));
        return EpbServer.ok(new JSONObject().put("docId", order.optString("DOC_ID")).put("print", order(s, orderKey)));
    }

    /** {ecorderRecKey, userId}: the order's picking slip again (data.print). */
    static JSONObject ecorderPrint(JSONObject data, EpbServer s) throws Exception {
        JSONObject print = order(s, key(data.optString("ecorderRecKey")));
        return print == null ? EpbServer.fail("Order not found") : EpbServer.ok(new JSONObject().put("print", print));
    }

    /** {orgId, locId, docId}: FIND_FLG, the order's STATUS_FLG and its picking slip (print). */
    static JSONObject ecorderPrintFind(JSONObject data, EpbServer s) throws Exception {
        return find(data, s, "print");
    }

    /** {orgId, locId, docId}: FIND_FLG, the order's STATUS_FLG and the order with its lines (ECORDER). */
    static JSONObject ecorderFind(JSONObject data, EpbServer s) throws Exception {
        return find(data, s, "ECORDER");
    }

    private static JSONObject find(JSONObject data, EpbServer s, String name) throws Exception {
        JSONObject found = one(s, "select REC_KEY from ECORDERMAS where DOC_ID = ? and ORG_ID = ? and LOC_ID = ?",
                data.optString("docId").trim(), data.optString("orgId"), data.optString("locId"));
        if (found == null) return EpbServer.ok(new JSONObject().put("FIND_FLG", "N"));
        JSONObject order = order(s, key(found.getString("REC_KEY")));
        return EpbServer.ok(new JSONObject().put("FIND_FLG", "Y").put("STATUS_FLG", order.optString("STATUS_FLG")).put(name, order));
    }

    /** {recKey, orgId, locId, userId, empId}: a picked order goes out with the shop's employee. */
    static JSONObject ecorderStartDelivery(JSONObject data, EpbServer s) throws Exception {
        BigDecimal recKey = key(data.optString("recKey"));
        JSONObject order = one(s, "select * from ECORDERMAS where REC_KEY = ? and ORG_ID = ? and LOC_ID = ?",
                recKey, data.optString("orgId"), data.optString("locId"));
        if (order == null) return EpbServer.fail("Order not found");
        if (!"E".equals(order.optString("STATUS_FLG"))) return EpbServer.fail("The order is not picked");
        if (order.has("END_DISPATCH_DATE")) return EpbServer.fail("The order is already delivered");
        if (one(s, "select A.EMP_ID from POS_SHOP_EMP A, EP_EMP B where A.ORG_ID = B.ORG_ID and A.EMP_ID = B.EMP_ID and A.ORG_ID = ?"
                + " and A.SHOP_ID = ? and A.EMP_ID = ? and B.STATUS_FLG = 'A'", data.optString("orgId"), data.optString("locId"),
                data.optString("empId")) == null) {
            return EpbServer.fail("No such employee in the shop");
        }
        s.update("update ECORDERMAS set EMP_ID = ?, DISPATCH_DATE = CURRENT_TIMESTAMP where REC_KEY = ?", data.optString("empId"), recKey);
        return EpbServer.ok(new JSONObject());
    }

    /** {recKey, userId}: the employee has delivered the order. */
    static JSONObject ecorderCompleteDelivery(JSONObject data, EpbServer s) throws Exception {
        BigDecimal recKey = key(data.optString("recKey"));
        JSONObject order = one(s, "select * from ECORDERMAS where REC_KEY = ?", recKey);
        if (order == null) return EpbServer.fail("Order not found");
        if (order.has("END_DISPATCH_DATE")) return EpbServer.fail("The order is already delivered");
        if (!order.has("DISPATCH_DATE")) return EpbServer.fail("The delivery has not started");
        s.update("update ECORDERMAS set END_DISPATCH_DATE = CURRENT_TIMESTAMP where REC_KEY = ?", recKey);
        return EpbServer.ok(new JSONObject());
    }

    /** The order as the app's ECORDERMAS and its picking slip read it: header, totals, ITEMLIST, PRINT_FLG (Y once its POS sale is made). */
    private static JSONObject order(EpbServer s, BigDecimal recKey) throws Exception {
        JSONObject o = one(s, "select M.REC_KEY, M.STATUS_FLG, M.DOC_ID, M.ORDER_NO, to_char(M.DOC_DATE, 'YYYY-MM-DD') as DOC_DATE,"
                + " M.EMP_ID, E.NAME as EMP_NAME, M.DADDR_NAME, M.DADDRESS1, M.DPHONE, M.DELIVERY_TYPE, M.REMARK, M.TOTAL_AMOUNT,"
                + " M.DISC_AMOUNT, M.SALE_AMOUNT, M.REFUND_AMOUNT, M.DISPATCH_DATE, M.END_DISPATCH_DATE, L.NAME as SHOP_NAME,"
                + " to_char(M.DLY_DATE, 'YYYY-MM-DD') || ' ' || M.DLY_TIME as DLY_TIME,"
                + " to_char(M.END_DLY_DATE, 'YYYY-MM-DD') || ' ' || M.END_DLY_TIME as END_DLY_TIME,"
                + " to_char(M.POS_DOC_DATE, 'YYYY-MM-DD') as POS_DOC_DATE, to_char(M.POS_DOC_DATE, 'YYYYMMDD') as POS_DOC_DATE_SHORT,"
                + " (select sum(STK_QTY) from ECORDERLINE where MAS_REC_KEY = M.REC_KEY) as QTY_TOTAL,"
                + " (select sum(PICK_QTY) from ECORDERLINE where MAS_REC_KEY = M.REC_KEY) as QTY_TOTAL_PICK"
                + " from ECORDERMAS M left join EP_EMP E on E.ORG_ID = M.ORG_ID and E.EMP_ID = M.EMP_ID"
                + " left join EP_LOC L on L.LOC_ID = M.LOC_ID where M.REC_KEY = ?", recKey);
        if (o == null) return null;
        JSONArray items = s.query("select STK_ID, NAME, NET_PRICE, STK_QTY, PICK_QTY, STK_QTY - PICK_QTY as STOCKOUT_QTY, UOM_ID,"
                + " NET_PRICE * STK_QTY as LINE_TOTAL from ECORDERLINE where MAS_REC_KEY = ? order by LINE_NO", recKey);
        return o.put("ITEMLIST", items).put("PRINT_FLG", o.has("POS_DOC_DATE") ? "Y" : "N");
    }

    private static JSONObject one(EpbServer s, String sql, Object... params) throws Exception {
        JSONArray rows = s.query(sql, params);
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** A record key as the app sends it (text); not a number: no row has it. */
    private static BigDecimal key(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.valueOf(-1);
        }
    }
}
