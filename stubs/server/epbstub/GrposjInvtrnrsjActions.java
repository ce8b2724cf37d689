// Stand-in for the EPB ERP server's goods receipt by case (HAGRPOSJ) and return transfer in (HAINVTRNRSJ): the scan-by-scan
// receipt of a return transfer, photo uploads of a document line, and the completes' over-receipt check.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A return transfer is received in one HH7 document (IMPORT_HH7INVTRNRSJ, the HH7 import): either line by line on the
 * handheld, or scan by scan on the server (importScanHH7Invtrnrsj takes up that document, scanHH7Invtrnrsj adds one unit
 * of the scanned item to its line). A photo of a line (uploadFilesj) is kept as the line's attachment.
 */
public final class GrposjInvtrnrsjActions implements Actions {
    @Override
    public void register(EpbServer server) {
        server.register("importScanHH7Invtrnrsj", EpbServer.tx(GrposjInvtrnrsjActions::importScan));
        server.register("scanHH7Invtrnrsj", EpbServer.tx(GrposjInvtrnrsjActions::scan));
        server.register("uploadFilesj", GrposjInvtrnrsjActions::uploadFile);
        Hh7Actions.onComplete(server, "COMPLETE_HH7GRPOSJ", GrpoActions::overReceipt);
        Hh7Actions.onComplete(server, "COMPLETE_HH7INVTRNRSJ", GrposjInvtrnrsjActions::overReceipt);
    }

    /** {userId, orgId, locId, srcRecKey}: the transfer's open receipt (made by the HH7 import if there is none); answers bufMasRecKey. */
    static JSONObject importScan(JSONObject data, EpbServer s) throws Exception {
        JSONObject answer = Hh7Actions.importDoc(new JSONObject().put("type", "IMPORT_HH7INVTRNRSJ").put("appCode", "HAINVTRNRSJ")
                .put("userId", data.optString("userId")).put("userName", data.optString("userId")).put("orgId", data.optString("orgId"))
                .put("locId", data.optString("locId")).put("srcRecKey", data.optString("srcRecKey")), s);
        if (!"S".equals(answer.optString("status"))) return answer;
        return EpbServer.ok(new JSONObject().put("bufMasRecKey", answer.getJSONObject("data").getJSONObject("bill").getString("REC_KEY")));
    }

    /**
     * {bufMasRecKey, orgId, pluId}: one unit of the item (UOM_RATIO stock units) on its first line with room for it; answers the
     * line as hh7_line and OVER_QTY "Y" (nothing added, the message says why) when every line of the item is full.
     */
    static JSONObject scan(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("bufMasRecKey").trim();
        JSONArray doc = s.query("select DOC_ID, STATUS from HH7_MAS where REC_KEY = ?", key);
        if (doc.length() == 0) return EpbServer.fail("Document not found");
        if (!"A".equals(doc.getJSONObject(0).optString("STATUS"))) return EpbServer.fail("Document " + doc.getJSONObject(0).optString("DOC_ID") + " is already complete");
        String pluId = data.optString("pluId").trim();
        JSONArray plu = s.query("select STK_ID, nvl(STKATTR1, '*') A1, nvl(STKATTR2, '*') A2, nvl(STKATTR3, '*') A3, nvl(STKATTR4, '*') A4, nvl(STKATTR5, '*') A5"
                + " from PLUMASALL where (ORG_ID = ? or ORG_ID is null) and PLU_ID = ?", data.optString("orgId"), pluId);
        if (plu.length() == 0) return EpbServer.fail("Item " + pluId + " not found");
        JSONObject p = plu.getJSONObject(0);
        JSONArray lines = s.query("select REC_KEY, STK_QTY, UOM_RATIO, SRC_STK_QTY from HH7_LINE where MAS_REC_KEY = ? and STK_ID = ?"
                + " and nvl(STKATTR1, '*') = ? and nvl(STKATTR2, '*') = ? and nvl(STKATTR3, '*') = ? and nvl(STKATTR4, '*') = ? and nvl(STKATTR5, '*') = ?"
                + " order by LINE_NO", key, p.getString("STK_ID"), p.getString("A1"), p.getString("A2"), p.getString("A3"), p.getString("A4"), p.getString("A5"));
        if (lines.length() == 0) return EpbServer.fail("Item " + p.getString("STK_ID") + " is not on document " + doc.getJSONObject(0).optString("DOC_ID"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.has("SRC_STK_QTY") && new BigDecimal(line.optString("STK_QTY", "0")).add(new BigDecimal(line.getString("UOM_RATIO")))
                    .compareTo(new BigDecimal(line.getString("SRC_STK_QTY"))) > 0) continue;
            s.update("update HH7_LINE set STK_QTY = nvl(STK_QTY, 0) + UOM_RATIO, UOM_QTY = nvl(UOM_QTY, 0) + 1, PICK_FLG = 'Y' where REC_KEY = ?", line.getString("REC_KEY"));
            return EpbServer.ok(new JSONObject().put("hh7_line", line(s, key, line.getString("REC_KEY"))).put("OVER_QTY", "N"));
        }
        JSONObject full = lines.getJSONObject(0);
        return EpbServer.ok(new JSONObject().put("hh7_line", line(s, key, full.getString("REC_KEY"))).put("OVER_QTY", "Y"))
                .put("message", "Item " + p.getString("STK_ID") + " is over the quantity to receive [" + full.getString("SRC_STK_QTY") + "]");
    }

    /** The line as the bill has it (with its detail and attachment lists). */
    private static JSONObject line(EpbServer s, String docKey, String lineKey) throws Exception {
        JSONArray lines = Hh7Actions.bill(s, docKey).getJSONArray("lineList");
        for (int i = 0; i < lines.length(); i++) {
            if (lineKey.equals(lines.getJSONObject(i).getString("REC_KEY"))) return lines.getJSONObject(i);
        }
        throw new IllegalStateException("line " + lineKey + " not found");
    }

    /**
     * Multipart {mas_rec_key, line_rec_key, stk_id, local_file_name, file_name, file}: the photo of a line of an open document
     * becomes the line's attachment (FTP_FILE_NAME the name it is kept under); answers its REC_KEY.
     */
    static JSONObject uploadFile(JSONObject data, EpbServer s) throws Exception {
        if (data.optString("file").isEmpty() || data.optInt("fileSize") <= 0) return EpbServer.fail("No file uploaded");
        String masKey = data.optString("mas_rec_key").trim();
        String lineKey = data.optString("line_rec_key").trim();
        JSONArray doc = s.query("select M.STATUS from HH7_MAS M, HH7_LINE L where M.REC_KEY = ? and L.REC_KEY = ? and L.MAS_REC_KEY = M.REC_KEY", masKey, lineKey);
        if (doc.length() == 0) return EpbServer.fail("Document line not found");
        if (!"A".equals(doc.getJSONObject(0).optString("STATUS"))) return EpbServer.fail("Document is already complete");
        String recKey = s.newKey();
        s.update("insert into HH7_LINE_ATTACH (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, LINE_NO, FILE_NAME, FTP_FILE_NAME, STK_ID, LOCAL_FILE_NAME)"
                + " values (?, ?, ?, (select nvl(max(LINE_NO), 0) + 1 from HH7_LINE_ATTACH where MAS_REC_KEY = ?), ?, ?, ?, ?)",
                recKey, masKey, lineKey, lineKey, data.optString("file_name"), masKey + "/" + data.optString("file"), data.optString("stk_id"),
                data.optString("local_file_name"));
        return EpbServer.ok(new JSONObject().put("REC_KEY", recKey));
    }

    /** {recKey}: refused when a transfer line of the document's lines has received more than it holds. */
    static JSONObject overReceipt(JSONObject data, EpbServer s) throws Exception {
        JSONArray over = s.query("select distinct L.STK_ID from HH7_LINE H, INVTRNRLINE L where H.MAS_REC_KEY = ? and L.REC_KEY = H.SRC_REC_KEY"
                + " and nvl(L.IN_STK_QTY, 0) > L.STK_QTY order by L.STK_ID", data.optString("recKey").trim());
        if (over.length() > 0) {
            return EpbServer.fail("Item " + over.getJSONObject(0).getString("STK_ID") + ": received quantity is over the quantity to receive");
        }
        return EpbServer.ok(new JSONObject());
    }
}
