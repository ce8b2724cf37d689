// Stand-in for the EPB ERP server's RFID action (rfidUpload) used by the Zebra and iData RFID jobs.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;

/**
 * The readers send the EPCs they read; the ERP decodes each (the PLU in 6-bit characters, its
 * length in bits 102-103, a 24-bit serial at the end), finds the PLU's item and counts the tag in
 * RFID_TAG (see 29-devices.sql). A cancelled tag is answered as it is and not counted; a tag that
 * does not decode or names no known PLU is answered with status E and its message.
 */
public final class RfidActions implements Actions {
    @Override
    public void register(EpbServer server) {
        server.register("rfidUpload", RfidActions::rfidUpload);
    }

    /** {charset, userId, locId, LIST[{TAG_ID}]}: answers data.LIST, one row a tag, in the order sent. */
    static JSONObject rfidUpload(JSONObject data, EpbServer s) throws Exception {
        JSONArray tags = data.optJSONArray("LIST");
        if (tags == null || tags.length() == 0) return EpbServer.fail("No tag uploaded");
        String user = data.optString("userId");
        if (s.query("select 1 from EP_USER where USER_ID = ?", user).length() == 0) return EpbServer.fail("Unknown user " + user);
        JSONArray loc = s.query("select ORG_ID from EP_LOC where LOC_ID = ?", data.optString("locId"));
        if (loc.length() == 0) return EpbServer.fail("Unknown location " + data.optString("locId"));
        String org = loc.getJSONObject(0).getString("ORG_ID");
        JSONArray list = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            String tagId = tags.getJSONObject(i).optString("TAG_ID").trim().toUpperCase();
            JSONObject row = new JSONObject().put("TAG_ID", tagId);
            list.put(row);
            String[] plu = decode(tagId);
            if (plu == null) {
                row.put("STATUS_FLG", "E").put("ERR_MSG", "TagId invalid");
                continue;
            }
            row.put("PLU_ID", plu[0]).put("SEQ_NO", plu[1]);
            JSONArray item = s.query("select STK_ID, STKATTR1, STKATTR2 from PLUMASALL where PLU_ID = ? and (ORG_ID = ? or ORG_ID is null)", plu[0], org);
            if (item.length() == 0) {
                row.put("STATUS_FLG", "E").put("ERR_MSG", "PLU not found: " + plu[0]);
                continue;
            }
            JSONObject old = s.query("select STATUS_FLG, COUNT_NO from RFID_TAG where TAG_ID = ?", tagId).optJSONObject(0);
            if (old == null) {
                JSONObject p = item.getJSONObject(0);
                s.update("insert into RFID_TAG (TAG_ID, ORG_ID, PLU_ID, STK_ID, STKATTR1, STKATTR2, SEQ_NO, COUNT_NO, STATUS_FLG, LOC_ID, USER_ID, LASTUPDATE)"
                        + " values (?, ?, ?, ?, ?, ?, ?, 1, 'A', ?, ?, current_timestamp)", tagId, org, plu[0], p.getString("STK_ID"),
                        p.optString("STKATTR1", null), p.optString("STKATTR2", null), plu[1], data.optString("locId"), user);
            } else if ("A".equals(old.optString("STATUS_FLG"))) {
                s.update("update RFID_TAG set COUNT_NO = COUNT_NO + 1, LOC_ID = ?, USER_ID = ?, LASTUPDATE = current_timestamp where TAG_ID = ?",
                        data.optString("locId"), user, tagId);
            }
            JSONObject rec = s.query("select STK_ID, STKATTR1, STKATTR2, COUNT_NO, STATUS_FLG from RFID_TAG where TAG_ID = ?", tagId).getJSONObject(0);
            for (java.util.Iterator<String> k = rec.keys(); k.hasNext(); ) {
                String key = k.next();
                row.put(key, rec.get(key));
            }
            if (!"A".equals(rec.getString("STATUS_FLG"))) row.put("ERR_MSG", "Tag cancelled");
        }
        return EpbServer.ok(new JSONObject().put("LIST", list));
    }

    /** {PLU, serial} of a 32-digit EPC, or null when it is not one. */
    static String[] decode(String tagId) {
        if (!tagId.matches("[0-9A-F]{32}")) return null;
        String bits = String.format("%128s", new BigInteger(tagId, 16).toString(2)).replace(' ', '0');
        String kind = bits.substring(102, 104);
        int len = "00".equals(kind) ? 15 : "01".equals(kind) ? 16 : 0;
        if (len == 0) return null;
        StringBuilder plu = new StringBuilder();
        for (int i = 0; i < len; i++) plu.append((char) (Integer.parseInt(bits.substring(i * 6, i * 6 + 6), 2) + 32));
        return new String[]{plu.toString(), String.valueOf(Integer.parseInt(bits.substring(104), 2))};
    }
}
