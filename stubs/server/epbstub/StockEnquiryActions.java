// Stand-in for the EPB ERP server's stock enquiry actions (pluEnquiry, stockEnquiry) used by the stockenquiry job.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class StockEnquiryActions implements Actions {
    @Override
    public void register(EpbServer server) {
        server.register("pluEnquiry", StockEnquiryActions::pluEnquiry);
        server.register("stockEnquiry", StockEnquiryActions::stockEnquiry);
        server.registerFile("stkPicture", StockEnquiryActions::picture);
    }

    /**
     * {ORG_ID, LOC_ID, STK_FLG, PLU_ID}: the org's PLUs whose code, item or name holds the text;
     * STK_FLG "Y" keeps only items with stock in the location's stores. Answers data.stock.stocklist[].
     */
    static JSONObject pluEnquiry(JSONObject data, EpbServer s) throws Exception {
        String like = "%" + data.optString("PLU_ID", "").trim().toUpperCase() + "%";
        String sql = "select P.PLU_ID, P.STK_ID, P.NAME from PLUMASALL P"
                + " where (P.ORG_ID = ? or P.ORG_ID is null) and (upper(P.PLU_ID) like ? or upper(P.STK_ID) like ? or upper(P.NAME) like ?)";
        if ("Y".equals(data.optString("STK_FLG"))) {
            sql += " and exists (select 1 from INVQTY Q, STOREMAS_LOC L where Q.STORE_ID = L.STORE_ID and L.LOC_ID = ?"
                    + " and Q.ORG_ID = ? and Q.STK_ID = P.STK_ID and Q.STK_QTY > 0)";
        }
        sql += " order by P.STK_ID, P.PLU_ID";
        String org = data.optString("ORG_ID");
        JSONArray list = "Y".equals(data.optString("STK_FLG"))
                ? s.query(sql, org, like, like, like, data.optString("LOC_ID"), org)
                : s.query(sql, org, like, like, like);
        return EpbServer.ok(new JSONObject().put("stock", new JSONObject().put("stocklist", list)));
    }

    /**
     * {ORG_ID, LOC_ID, USER_ID, ADMIN_FLG, PLU_ID}: the item the PLU (or stock code) names, its
     * prices, and its stock in each store the user may see (an admin: every store of the org; else
     * the stores of the user's locations). No reservations are kept here, so the available
     * quantities (ATP, ATD) equal the quantity on hand. data.result "0" when nothing matches.
     */
    static JSONObject stockEnquiry(JSONObject data, EpbServer s) throws Exception {
        String org = data.optString("ORG_ID");
        String code = data.optString("PLU_ID", "").trim();
        JSONArray items = s.query("select S.STK_ID, S.NAME, S.UOM_ID, nvl(S.RETAIL_NET_PRICE, 0) as RETAIL_NET_PRICE,"
                + " nvl(S.NET_PRICE, 0) as NET_PRICE, nvl(S.MIN_PRICE, 0) as MIN_PRICE from STKMAS S"
                + " where (S.ORG_ID = ? or S.ORG_ID is null) and (S.STK_ID = ? or S.STK_ID in"
                + " (select P.STK_ID from PLUMASALL P where P.PLU_ID = ? and (P.ORG_ID = ? or P.ORG_ID is null)))",
                org, code, code, org);
        if (items.length() == 0) return EpbServer.ok(new JSONObject().put("result", "0"));
        JSONObject stock = items.getJSONObject(0);
        String stores = "Y".equals(data.optString("ADMIN_FLG"))
                ? "select STORE_ID from STOREMAS where ORG_ID = ?"
                : "select L.STORE_ID from STOREMAS_LOC L, EP_USER_LOC U where L.LOC_ID = U.LOC_ID and U.USER_ID = ?";
        JSONArray list = s.query("select T.STORE_ID, T.NAME, sum(Q.STK_QTY) as ONHAND_QTY from STOREMAS T, INVQTY Q"
                + " where T.STORE_ID = Q.STORE_ID and Q.ORG_ID = ? and Q.STK_ID = ? and T.STORE_ID in (" + stores + ")"
                + " group by T.STORE_ID, T.NAME order by T.STORE_ID",
                org, stock.getString("STK_ID"), "Y".equals(data.optString("ADMIN_FLG")) ? org : data.optString("USER_ID"));
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            String onhand = row.optString("ONHAND_QTY", "0");
            row.put("ATP_QTY", onhand).put("ATD_QTY", onhand);
            total = total.add(new BigDecimal(onhand));
        }
        String sum = total.stripTrailingZeros().toPlainString();
        stock.put("ATP_QTY", sum).put("ATD_QTY", sum).put("stocklist", list);
        return EpbServer.ok(new JSONObject().put("result", "1").put("stock", stock));
    }

    /** STK_ID=...: the item's picture (STK_PICTURE), as the stock enquiry's picture screen fetches it. */
    static byte[] picture(EpbServer s, String query) throws Exception {
        String stkId = URLDecoder.decode(query.replaceFirst("^STK_ID=", ""), "UTF-8");
        try (PreparedStatement ps = s.db().prepareStatement("select PICTURE from STK_PICTURE where STK_ID = ?")) {
            ps.setString(1, stkId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("no picture of " + stkId);
                return rs.getBytes(1);
            }
        }
    }
}
