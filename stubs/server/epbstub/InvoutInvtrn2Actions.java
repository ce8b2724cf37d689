// Stand-in for the EPB ERP server's boxes of a return transfer out (HAINVOUTRSJ) on the HH7 document actions.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A return transfer out (HH7INVOUTRSJ, imported from INVOUTRMAS) is packed box by box: a box is an
 * HH7 document of its own (HH7INVOUTRPACKSJ) whose SRC_DOC_ID is the box number and REC_KEY_REF the
 * packed document; its lines are what the packed document still has to pack. A completed box adds
 * its packed quantities to the packed document's lines; the packed document completes once no box
 * is left open, and an undo drops it with its boxes. The optional transfers (invtrn2) need nothing beyond their HH7_SRC_TYPE rows.
 */
public final class InvoutInvtrn2Actions implements Actions {
    private static final String DOC = "HH7INVOUTRSJ";
    private static final String BOX = "HH7INVOUTRPACKSJ";

    @Override
    public void register(EpbServer server) {
        Hh7Actions.onImport(server, "IMPORT_" + BOX, InvoutInvtrn2Actions::openBox);
        Hh7Actions.onComplete(server, "COMPLETE_" + BOX, InvoutInvtrn2Actions::completeBox);
        Hh7Actions.onComplete(server, "COMPLETE_" + DOC, (data, s) -> {
            JSONArray open = s.query("select SRC_DOC_ID from HH7_MAS where HH_TYPE = ? and REC_KEY_REF = ? and STATUS = 'A' order by REC_KEY",
                    BOX, data.optString("recKey").trim());
            return open.length() > 0 ? EpbServer.fail("Box " + open.getJSONObject(0).optString("SRC_DOC_ID") + " is still open")
                    : EpbServer.ok(new JSONObject());
        });
        Hh7Actions.ownComplete(server, "UNDO_" + DOC, (data, s) -> {
            String key = data.optString("recKey").trim();
            JSONObject deleted = Hh7Actions.deleteDoc(new JSONObject().put("REC_KEY", key), s);
            if (!"S".equals(deleted.optString("status"))) return deleted;
            String boxes = "select REC_KEY from HH7_MAS where HH_TYPE = ? and REC_KEY_REF = ?";
            s.update("delete from HH7_LINE_DTL where MAIN_REC_KEY in (" + boxes + ")", BOX, key);
            s.update("delete from HH7_LINE where MAS_REC_KEY in (" + boxes + ")", BOX, key);
            s.update("delete from HH7_MAS where HH_TYPE = ? and REC_KEY_REF = ?", BOX, key);
            return EpbServer.ok(new JSONObject());
        });
    }

    /** {srcDocId: the box number, srcRecKey: the packed document, appCode, userId, userName, orgId, locId}: the box, opened or taken up again. */
    static JSONObject openBox(JSONObject data, EpbServer s) throws Exception {
        String docKey = data.optString("srcRecKey").trim();
        String boxNo = data.optString("srcDocId").trim();
        JSONArray doc = s.query("select REC_KEY, DOC_ID, STATUS, STORE_ID1, STORE_NAME1 from HH7_MAS where REC_KEY = ? and HH_TYPE = ?", docKey, DOC);
        if (doc.length() == 0) return EpbServer.fail("Document not found");
        JSONObject mas = doc.getJSONObject(0);
        if ("P".equals(mas.optString("STATUS"))) return EpbServer.fail("Document " + mas.optString("DOC_ID") + " is already complete");
        if (boxNo.isEmpty()) return EpbServer.fail("No box number given");
        JSONArray box = s.query("select REC_KEY, STATUS from HH7_MAS where HH_TYPE = ? and REC_KEY_REF = ? and SRC_DOC_ID = ?", BOX, docKey, boxNo);
        if (box.length() > 0) {
            if ("P".equals(box.getJSONObject(0).optString("STATUS"))) return EpbServer.fail("Box " + boxNo + " is already packed");
            return EpbServer.ok(new JSONObject().put("bill", Hh7Actions.bill(s, box.getJSONObject(0).getString("REC_KEY"))));
        }
        JSONArray lines = s.query("select REC_KEY, SRC_DOC_DOC_ID, PLU_ID, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, BIN_ID,"
                + " STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5, SRC_STK_QTY - nvl(STK_QTY, 0) as LEFT_QTY from HH7_LINE"
                + " where MAS_REC_KEY = ? and SRC_STK_QTY - nvl(STK_QTY, 0) > 0 order by LINE_NO", docKey);
        if (lines.length() == 0) return EpbServer.fail("Document " + mas.optString("DOC_ID") + " has nothing left to pack");

        JSONObject opened = Hh7Actions.newDoc(new JSONObject().put("HH_TYPE", BOX).put("APP_CODE", data.optString("appCode"))
                .put("USER_ID", data.optString("userId")).put("USER_NAME", data.optString("userName")).put("ORG_ID", data.optString("orgId"))
                .put("LOC_ID", data.optString("locId")).put("STORE_ID1", mas.optString("STORE_ID1")).put("STORE_NAME1", mas.optString("STORE_NAME1"))
                .put("SRC_DOC_ID", boxNo).put("REC_KEY_REF", docKey), s);
        String key = opened.getJSONObject("data").getJSONObject("bill").getString("REC_KEY");
        s.update("update HH7_MAS set SRC_REC_KEY = ? where REC_KEY = ?", docKey, key);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            line.put("SRC_REC_KEY", line.remove("REC_KEY")).put("SRC_STK_QTY", line.remove("LEFT_QTY"))
                    .put("STK_QTY", "0").put("PICK_FLG", "N").put("MAS_REC_KEY", key);
            JSONObject added = Hh7Actions.newItem(new JSONObject().put("line", line), s);
            if (!"S".equals(added.optString("status"))) return added;
        }
        return EpbServer.ok(new JSONObject().put("bill", Hh7Actions.bill(s, key)));
    }

    /** {recKey: the box}: its packed lines are added to the packed document's lines, none beyond what they have to pack. */
    static JSONObject completeBox(JSONObject data, EpbServer s) throws Exception {
        JSONArray packed = s.query("select L.SRC_REC_KEY, L.STK_QTY, L.STK_ID from HH7_LINE L where L.MAS_REC_KEY = ? and L.PICK_FLG = 'Y' and L.STK_QTY > 0",
                data.optString("recKey").trim());
        for (int i = 0; i < packed.length(); i++) {
            JSONObject line = packed.getJSONObject(i);
            JSONArray src = s.query("select SRC_STK_QTY - nvl(STK_QTY, 0) as LEFT_QTY from HH7_LINE where REC_KEY = ?", line.optString("SRC_REC_KEY"));
            BigDecimal qty = new BigDecimal(line.getString("STK_QTY"));
            if (src.length() == 0) return EpbServer.fail("Item " + line.optString("STK_ID") + " is not on the document");
            if (qty.compareTo(new BigDecimal(src.getJSONObject(0).getString("LEFT_QTY"))) > 0) {
                return EpbServer.fail("Over quantity: item " + line.optString("STK_ID") + " has only "
                        + src.getJSONObject(0).getString("LEFT_QTY") + " left to pack");
            }
            s.update("update HH7_LINE set STK_QTY = nvl(STK_QTY, 0) + ?, UOM_QTY = (nvl(STK_QTY, 0) + ?) / nvl(UOM_RATIO, 1), PICK_FLG = 'Y'"
                    + " where REC_KEY = ?", qty, qty, line.getString("SRC_REC_KEY"));
        }
        return EpbServer.ok(new JSONObject());
    }
}
