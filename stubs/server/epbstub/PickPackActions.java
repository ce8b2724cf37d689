// Stand-in for the EPB ERP server's carton actions of the pick-pack job (HAPICKPACK): cartonCreate, cartonPack, cartonCreatePack, cartonPackDetail, cartonLineDelete, cartonMasDelete, cartonPrint,
// and its steps of importHH7B / completeHH7B (IMPORT_, COMPLETE_, UNDO_HH7PICKPACK and HH7PICKPACKPALLET).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A pick-pack document is an HH7 document (HH7_MAS, REF1 = the pick list, REF2/REF3 = the source
 * document's code and location) whose lines are packed into cartons: HH7_CARTON_MAS, a carton per
 * row, whose REC_KEY is also its CARTON_REC_KEY (the number on its label), and HH7_CARTON_LINE,
 * each line a quantity of one HH7_LINE. Packing adds to the HH7 line's STK_QTY, never beyond its
 * SRC_STK_QTY; deleting gives it back. Only a document in status A (open) can be packed. Completing
 * it (P) copies its cartons to the ERP's CARTONMAS/CARTONLINE under the same keys; the cartons are
 * then put on pallets, and the pallet complete books the pick list's lines as packed.
 */
public final class PickPackActions implements Actions {
    @Override
    public void register(EpbServer server) {
        server.register("cartonCreate", EpbServer.tx(PickPackActions::cartonCreate));
        server.register("cartonPack", EpbServer.tx(PickPackActions::cartonPack));
        server.register("cartonCreatePack", EpbServer.tx(PickPackActions::cartonCreatePack));
        server.register("cartonPackDetail", EpbServer.tx(PickPackActions::cartonPackDetail));
        server.register("cartonLineDelete", EpbServer.tx(PickPackActions::cartonLineDelete));
        server.register("cartonMasDelete", EpbServer.tx(PickPackActions::cartonMasDelete));
        server.register("cartonPrint", PickPackActions::cartonPrint);
        Hh7Actions.onImport(server, "IMPORT_HH7PICKPACK", PickPackActions::takeUp);
        Hh7Actions.onComplete(server, "COMPLETE_HH7PICKPACK", PickPackActions::packed);
        Hh7Actions.ownComplete(server, "COMPLETE_HH7PICKPACKPALLET", PickPackActions::palletComplete);
        Hh7Actions.ownComplete(server, "UNDO_HH7PICKPACKPALLET", PickPackActions::palletUndo);
    }

    /** The condition on HH7_MAS D: packed (P), and its pick lines not yet booked as packed (the pallets still to do). */
    private static final String ON_PALLETS = "D.STATUS = 'P' and exists (select 1 from HH7_LINE H, PICKLINE P"
            + " where H.MAS_REC_KEY = D.REC_KEY and P.REC_KEY = H.SRC_REC_KEY and P.PACK_COMPLETE_DATE is null)";

    /** {srcRecKey, ref1 (the pick list)}: the document of this source on this pick list still being packed or put on pallets, else null (a new one). */
    static JSONObject takeUp(JSONObject data, EpbServer s) throws Exception {
        JSONArray doc = s.query("select D.REC_KEY from HH7_MAS D where D.HH_TYPE = 'HH7PICKPACK' and D.SRC_REC_KEY = ? and D.REF1 = ?"
                + " and (D.STATUS = 'A' or " + ON_PALLETS + ") order by D.REC_KEY", data.optString("srcRecKey").trim(), data.optString("ref1"));
        return doc.length() == 0 ? null : EpbServer.ok(new JSONObject().put("bill", Hh7Actions.bill(s, doc.getJSONObject(0).getString("REC_KEY"))));
    }

    /**
     * COMPLETE_HH7PICKPACK {recKey, printFlg, printerName, orgId, locId, appCode}: the document's
     * cartons become the ERP's (same keys, not yet scanned); with printFlg Y their labels are printed
     * (answers printMessage).
     */
    static JSONObject packed(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("recKey").trim();
        s.update("insert into CARTONMAS (REC_KEY, PICKMAS_REC_KEY, SRC_CODE, SRC_LOC_ID, SRC_DOC_ID, SRC_REC_KEY, CARTON_CODE, SCAN_FLG)"
                + " select REC_KEY, PICKMAS_REC_KEY, SRC_CODE, SRC_LOC_ID, SRC_DOC_ID, SRC_REC_KEY, CARTON_CODE, 'N' from HH7_CARTON_MAS"
                + " where MAS_REC_KEY = ?", key);
        s.update("insert into CARTONLINE (REC_KEY, MAS_REC_KEY, PICKLINE_REC_KEY, PLU_ID, STK_ID, NAME, MODEL, STK_QTY, UOM_ID, STKATTR1,"
                + " STKATTR2, STKATTR3, STKATTR4, STKATTR5) select L.REC_KEY, L.MAS_REC_KEY, L.PICKLINE_REC_KEY, L.PLU_ID, L.STK_ID, L.NAME,"
                + " L.MODEL, L.STK_QTY, L.UOM_ID, L.STKATTR1, L.STKATTR2, L.STKATTR3, L.STKATTR4, L.STKATTR5 from HH7_CARTON_LINE L,"
                + " HH7_CARTON_MAS M where L.MAS_REC_KEY = M.REC_KEY and M.MAS_REC_KEY = ?", key);
        if (!"Y".equals(data.optString("printFlg"))) return EpbServer.ok(new JSONObject());
        JSONObject doc = s.query("select REF1, SRC_REC_KEY from HH7_MAS where REC_KEY = ?", key).getJSONObject(0);
        JSONObject printed = cartonPrint(new JSONObject().put("printerName", data.optString("printerName")).put("orgId", data.optString("orgId"))
                .put("locId", data.optString("locId")).put("appCode", data.optString("appCode")).put("PICKMAS_REC_KEY", doc.optString("REF1"))
                .put("SRC_REC_KEY", doc.optString("SRC_REC_KEY")), s);
        return EpbServer.ok(new JSONObject()).put("printMessage", printed.has("printMessage") ? printed.get("printMessage") : printed.get("message"));
    }

    /**
     * COMPLETE_HH7PICKPACKPALLET {recKey, userId}: every carton of the packed document on a pallet;
     * the pallets go to the ERP's cartons, the document's pick lines are booked as packed, and the
     * pick list once all its lines are.
     */
    static JSONObject palletComplete(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("recKey").trim();
        JSONObject doc = onPallets(s, key);
        if (s.query("select 1 from HH7_CARTON_MAS where MAS_REC_KEY = ? and PALLET_CODE is null", key).length() > 0) {
            throw new Refused("Some carton not pallet");
        }
        s.update("update CARTONMAS C set PALLET_CODE = (select H.PALLET_CODE from HH7_CARTON_MAS H where H.REC_KEY = C.REC_KEY)"
                + " where C.REC_KEY in (select REC_KEY from HH7_CARTON_MAS where MAS_REC_KEY = ?)", key);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String user = data.optString("userId");
        s.update("update PICKLINE set PACK_USER_ID = ?, PACK_COMPLETE_DATE = ? where REC_KEY in (select SRC_REC_KEY from HH7_LINE where MAS_REC_KEY = ?)",
                user, now, key);
        s.update("update PICKMAS M set PACK_DATE = ?, PACK_USER_ID = ?, PACK_COMPLETE_DATE = ? where to_char(REC_KEY) = ?"
                + " and not exists (select 1 from PICKLINE L where L.MAS_REC_KEY = M.REC_KEY and L.PACK_COMPLETE_DATE is null)",
                now, user, now, doc.optString("REF1"));
        return EpbServer.ok(new JSONObject().put("docId", doc.optString("DOC_ID")));
    }

    /** UNDO_HH7PICKPACKPALLET {recKey}: the packed document is open again (A), its cartons off their pallets and no longer the ERP's. */
    static JSONObject palletUndo(JSONObject data, EpbServer s) throws Exception {
        String key = data.optString("recKey").trim();
        onPallets(s, key);
        s.update("delete from CARTONLINE where MAS_REC_KEY in (select REC_KEY from HH7_CARTON_MAS where MAS_REC_KEY = ?)", key);
        s.update("delete from CARTONMAS where REC_KEY in (select REC_KEY from HH7_CARTON_MAS where MAS_REC_KEY = ?)", key);
        s.update("update HH7_CARTON_MAS set PALLET_CODE = null where MAS_REC_KEY = ?", key);
        s.update("update HH7_MAS set STATUS = 'A' where REC_KEY = ?", key);
        return EpbServer.ok(new JSONObject());
    }

    /** The document (DOC_ID, REF1), refused unless it is packed with its pallets still to do. */
    private static JSONObject onPallets(EpbServer s, String key) throws Exception {
        JSONArray doc = s.query("select D.DOC_ID, D.STATUS, D.REF1, case when " + ON_PALLETS + " then 'Y' else 'N' end as ON_PALLETS"
                + " from HH7_MAS D where D.REC_KEY = ? and D.HH_TYPE = 'HH7PICKPACK'", key);
        if (doc.length() == 0) throw new Refused("Document not found");
        JSONObject d = doc.getJSONObject(0);
        if (!"P".equals(d.optString("STATUS"))) throw new Refused("Document " + d.optString("DOC_ID") + " is not packed");
        if (!"Y".equals(d.optString("ON_PALLETS"))) throw new Refused("Document " + d.optString("DOC_ID") + " is already complete");
        return d;
    }

    /** Refused: the message the app shows. */
    private static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /** {HH7MAS_REC_KEY, PICKMAS_REC_KEY, SRC_CODE, SRC_LOC_ID, SRC_REC_KEY, SRC_DOC_ID}: an empty carton; answers its CARTON_CODE, CARTON_REC_KEY. */
    static JSONObject cartonCreate(JSONObject data, EpbServer s) throws Exception {
        openDocument(s, data.optString("HH7MAS_REC_KEY"));
        JSONObject carton = newCarton(s, data);
        return EpbServer.ok(carton);
    }

    /**
     * {MAIN_REC_KEY (the document), MAS_REC_KEY (the carton), HH7LINE_REC_KEY, STK_QTY}: packs the
     * quantity of the line into the carton; answers the carton line's REC_KEY.
     */
    static JSONObject cartonPack(JSONObject data, EpbServer s) throws Exception {
        String doc = data.optString("MAIN_REC_KEY");
        openDocument(s, doc);
        String carton = data.optString("MAS_REC_KEY");
        if (s.query("select 1 from HH7_CARTON_MAS where REC_KEY = ? and MAS_REC_KEY = ?", carton, doc).length() == 0) {
            throw new Refused("Carton not found");
        }
        String key = pack(s, doc, carton, data.optString("HH7LINE_REC_KEY"), quantity(data.optString("STK_QTY")));
        return EpbServer.ok(new JSONObject().put("REC_KEY", key));
    }

    /**
     * The document's carton fields and one line's HH7LINE_REC_KEY, STK_QTY_TOTAL and STK_QTY: packs
     * the total into new cartons of STK_QTY each (the last one the rest). Answers data.CARTONS[]
     * {CARTON_CODE, CARTON_REC_KEY, REC_KEY (the carton line), STK_QTY}.
     */
    static JSONObject cartonCreatePack(JSONObject data, EpbServer s) throws Exception {
        String doc = data.optString("HH7MAS_REC_KEY");
        openDocument(s, doc);
        BigDecimal each = quantity(data.optString("STK_QTY"));
        BigDecimal left = quantity(data.optString("STK_QTY_TOTAL"));
        JSONArray cartons = new JSONArray();
        while (left.signum() > 0) {
            BigDecimal qty = left.min(each);
            JSONObject carton = newCarton(s, data);
            carton.put("REC_KEY", pack(s, doc, carton.getString("CARTON_REC_KEY"), data.optString("HH7LINE_REC_KEY"), qty));
            carton.put("STK_QTY", EpbServer.text(qty));
            cartons.put(carton);
            left = left.subtract(qty);
        }
        return EpbServer.ok(new JSONObject().put("CARTONS", cartons));
    }

    /**
     * The document's carton fields and LINES[] {REC_KEY (an HH7 line), STK_QTY}: one new carton
     * holding each line's quantity. Answers CARTON_CODE, CARTON_REC_KEY and LINES[]
     * {HH7LINE_REC_KEY, REC_KEY (the carton line), STK_QTY}.
     */
    static JSONObject cartonPackDetail(JSONObject data, EpbServer s) throws Exception {
        String doc = data.optString("HH7MAS_REC_KEY");
        openDocument(s, doc);
        JSONArray lines = data.optJSONArray("LINES");
        if (lines == null || lines.length() == 0) throw new Refused("No item");
        JSONObject carton = newCarton(s, data);
        JSONArray packed = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            BigDecimal qty = quantity(line.optString("STK_QTY"));
            String key = pack(s, doc, carton.getString("CARTON_REC_KEY"), line.optString("REC_KEY"), qty);
            packed.put(new JSONObject().put("HH7LINE_REC_KEY", line.optString("REC_KEY")).put("REC_KEY", key)
                    .put("STK_QTY", EpbServer.text(qty)));
        }
        return EpbServer.ok(carton.put("LINES", packed));
    }

    /** {HH7MAS_REC_KEY, HH7CARTONMAS_REC_KEY, HH7CARTONLINE_REC_KEY}: takes the line out of the carton. */
    static JSONObject cartonLineDelete(JSONObject data, EpbServer s) throws Exception {
        String doc = data.optString("HH7MAS_REC_KEY");
        openDocument(s, doc);
        JSONArray line = s.query("select L.REC_KEY from HH7_CARTON_LINE L, HH7_CARTON_MAS M where L.REC_KEY = ?"
                + " and L.MAS_REC_KEY = ? and M.REC_KEY = L.MAS_REC_KEY and M.MAS_REC_KEY = ?",
                data.optString("HH7CARTONLINE_REC_KEY"), data.optString("HH7CARTONMAS_REC_KEY"), doc);
        if (line.length() == 0) throw new Refused("Carton line not found");
        unpack(s, "L.REC_KEY = ?", data.optString("HH7CARTONLINE_REC_KEY"));
        return EpbServer.ok(new JSONObject());
    }

    /** {HH7MAS_REC_KEY, HH7CARTONMAS_REC_KEY}: deletes the carton and takes its lines out. */
    static JSONObject cartonMasDelete(JSONObject data, EpbServer s) throws Exception {
        String doc = data.optString("HH7MAS_REC_KEY");
        openDocument(s, doc);
        String carton = data.optString("HH7CARTONMAS_REC_KEY");
        if (s.query("select 1 from HH7_CARTON_MAS where REC_KEY = ? and MAS_REC_KEY = ?", carton, doc).length() == 0) {
            throw new Refused("Carton not found");
        }
        unpack(s, "L.MAS_REC_KEY = ?", carton);
        s.update("delete from HH7_CARTON_MAS where REC_KEY = ?", carton);
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {CARTONMAS_REC_KEY} or {PICKMAS_REC_KEY, SRC_REC_KEY}, printerName (else the first of the
     * app's PRINTERNAME setting): prints the carton labels, the packed cartons (CARTONMAS) or, while
     * the document is still packed, its handheld cartons. Answers printMessage.
     */
    static JSONObject cartonPrint(JSONObject data, EpbServer s) throws Exception {
        String printer = data.optString("printerName", "").trim();
        if (printer.isEmpty()) {
            String setting = SqlFunctions.getAppStrSetting(s.db(), data.optString("orgId"), data.optString("locId"),
                    data.optString("appCode"), "PRINTERNAME");
            printer = setting == null ? "" : setting.split(";")[0].trim();
        }
        if (printer.isEmpty()) return EpbServer.fail("No printer");
        JSONArray cartons;
        if (!data.optString("CARTONMAS_REC_KEY").isEmpty()) {
            cartons = s.query("select CARTON_CODE from CARTONMAS where REC_KEY = ?", data.optString("CARTONMAS_REC_KEY"));
        } else {
            String pick = data.optString("PICKMAS_REC_KEY");
            String src = data.optString("SRC_REC_KEY");
            cartons = s.query("select CARTON_CODE from CARTONMAS where PICKMAS_REC_KEY = ? and SRC_REC_KEY = ?", pick, src);
            if (cartons.length() == 0) {
                cartons = s.query("select CARTON_CODE from HH7_CARTON_MAS where PICKMAS_REC_KEY = ? and SRC_REC_KEY = ?", pick, src);
            }
        }
        if (cartons.length() == 0) return EpbServer.fail("No carton");
        // Nothing is sent to a printer here: the stub only counts the carton labels it found and
        // answers with that count and the printer's name.
        return EpbServer.ok(new JSONObject()).put("printMessage", cartons.length() + " carton label(s) printed on " + printer);
    }

    private static void openDocument(EpbServer s, String recKey) throws Exception {
        JSONArray doc = s.query("select STATUS from HH7_MAS where REC_KEY = ?", recKey);
        if (doc.length() == 0) throw new Refused("Document not found");
        if (!"A".equals(doc.getJSONObject(0).optString("STATUS"))) throw new Refused("Document is not open for packing");
    }

    private static BigDecimal quantity(String text) throws Refused {
        BigDecimal qty;
        try {
            qty = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw new Refused("Please input correct number");
        }
        if (qty.signum() <= 0) throw new Refused("The quantity must be greater than zero");
        return qty;
    }

    /** An empty carton of the document: code SRC_DOC_ID-nnn, the first number not yet used. */
    private static JSONObject newCarton(EpbServer s, JSONObject data) throws Exception {
        String src = data.optString("SRC_DOC_ID");
        String code;
        int n = 1;
        do {
            code = String.format("%s-%03d", src, n++);
        } while (s.query("select 1 from HH7_CARTON_MAS where CARTON_CODE = ? union all select 1 from CARTONMAS where CARTON_CODE = ?",
                code, code).length() > 0);
        String key = s.newKey();
        String doc = data.optString("HH7MAS_REC_KEY", data.optString("MAIN_REC_KEY"));
        s.update("insert into HH7_CARTON_MAS (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, PICKMAS_REC_KEY, SRC_CODE, SRC_LOC_ID, SRC_DOC_ID,"
                + " SRC_REC_KEY, CARTON_CODE, CARTON_REC_KEY) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key, doc, doc, blankToNull(data.optString("PICKMAS_REC_KEY")), data.optString("SRC_CODE"), data.optString("SRC_LOC_ID"), src,
                blankToNull(data.optString("SRC_REC_KEY")), code, key);
        return new JSONObject().put("CARTON_CODE", code).put("CARTON_REC_KEY", key);
    }

    /** Packs qty of the document's line into the carton, refusing more than the line's source quantity; answers the carton line's key. */
    private static String pack(EpbServer s, String doc, String carton, String lineKey, BigDecimal qty) throws Exception {
        JSONArray lines = s.query("select * from HH7_LINE where REC_KEY = ? and MAS_REC_KEY = ?", lineKey, doc);
        if (lines.length() == 0) throw new Refused("Item not found in the document");
        JSONObject line = lines.getJSONObject(0);
        BigDecimal src = new BigDecimal(line.optString("SRC_STK_QTY", "0"));
        if (new BigDecimal(line.optString("STK_QTY", "0")).add(qty).compareTo(src) > 0) {
            throw new Refused("The quantity is over the allowed quantity [" + EpbServer.text(src) + "]");
        }
        String key = s.newKey();
        s.update("insert into HH7_CARTON_LINE (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, PICKLINE_REC_KEY, HH7LINE_REC_KEY, PLU_ID, STK_ID, NAME,"
                + " MODEL, STK_QTY, UOM_ID, UOM_ID_NAME, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key, carton, carton, line.opt("SRC_REC_KEY"), lineKey, line.opt("PLU_ID"), line.opt("STK_ID"), line.opt("NAME"),
                line.opt("MODEL"), qty, line.opt("UOM_ID"), line.opt("UOM_ID_NAME"), line.opt("STKATTR1"), line.opt("STKATTR2"),
                line.opt("STKATTR3"), line.opt("STKATTR4"), line.opt("STKATTR5"));
        s.update("update HH7_LINE set STK_QTY = nvl(STK_QTY, 0) + ? where REC_KEY = ?", qty, lineKey);
        return key;
    }

    /** Deletes the carton lines the condition (on L) names, giving their quantities back to the document's lines. */
    private static void unpack(EpbServer s, String where, String key) throws Exception {
        JSONArray lines = s.query("select L.REC_KEY, L.HH7LINE_REC_KEY, L.STK_QTY from HH7_CARTON_LINE L where " + where, key);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            s.update("update HH7_LINE set STK_QTY = STK_QTY - ? where REC_KEY = ?",
                    new BigDecimal(line.optString("STK_QTY", "0")), line.optString("HH7LINE_REC_KEY"));
            s.update("delete from HH7_CARTON_LINE where REC_KEY = ?", line.getString("REC_KEY"));
        }
    }

    private static String blankToNull(String v) {
        return v == null || v.isEmpty() ? null : v;
    }
}
