// Stand-in for the EPB ERP server's handheld document (HH7) actions that most document screens share.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handheld's working documents: HH7_MAS with its lines (HH7_LINE), their detail rows
 * (HH7_LINE_DTL: batch, serial, bin; MAS_REC_KEY = the line's REC_KEY) and attachments. A document
 * is made from a source document (importHH7, importHH7B, importHH7C: the type's row in HH7_SRC_TYPE
 * says where its source is) or empty (newHH7), filled by the app's own SQL and by newItemHH7 /
 * newItemDtlHH7, and finished by completeHH7 / completeHH7B. STATUS 'A' is open, 'P' complete (the
 * app's handheld status letters). The bill answered is what HH7_MAS.getBill reads.
 */
public final class Hh7Actions implements Actions {
    private static final Map<EpbServer, Map<String, Action>> HOOKS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EpbServer, Map<String, Action>> OWN = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public void register(EpbServer server) {
        for (String name : new String[] {"importHH7", "importHH7B", "importHH7C"}) server.register(name, EpbServer.tx(Hh7Actions::importDoc));
        server.register("newHH7", EpbServer.tx(Hh7Actions::newDoc));
        server.register("newItemHH7", EpbServer.tx(Hh7Actions::newItem));
        server.register("newItemDtlHH7", EpbServer.tx(Hh7Actions::newItemDtl));
        server.register("getHH7", (data, s) -> {
            JSONObject bill = bill(s, data.optString("REC_KEY"));
            return bill == null ? EpbServer.fail("Document not found") : EpbServer.ok(new JSONObject().put("bill", bill));
        });
        server.register("deleteHH7", EpbServer.tx(Hh7Actions::deleteDoc));
        server.register("completeHH7", EpbServer.tx(Hh7Actions::complete));
        server.register("completeHH7B", EpbServer.tx(Hh7Actions::complete));
        server.register("getDefaultWH", Hh7Actions::defaultWh);
        server.register("checkBin", (data, s) -> EpbServer.ok(new JSONObject().put("FIND_FLG",
                s.query("select 1 from WHBINMAS where WH_ID = ? and WHBIN_ID = ? and STATUS_FLG = 'A'",
                        data.optString("WH_ID"), data.optString("BIN_ID")).length() > 0 ? "Y" : "N")));
        server.register("hh7ChangeStkAttr", Hh7Actions::changeStkAttr);
    }

    /**
     * A part's own booking for its type, run by completeHH7(B) inside the same transaction after the
     * generic checks and source booking (key: the request's type, e.g. COMPLETE_HH7INVIN). A failing
     * answer rolls the whole complete back.
     */
    public static void onComplete(EpbServer server, String type, Action hook) {
        HOOKS.computeIfAbsent(server, k -> new HashMap<>()).put(type, hook);
    }

    /**
     * A part's own choice of the document an import takes up again (key: IMPORT_<code>), run first
     * in the import's transaction: a non-null answer (the bill, or a refusal) is the import's; null
     * makes a new document. A type with this hook has no generic take-up of its open document.
     */
    public static void onImport(EpbServer server, String type, Action hook) {
        HOOKS.computeIfAbsent(server, k -> new HashMap<>()).put(type, hook);
    }

    /** newItemHH7 of a document type whose lines are the part's own (e.g. a pallet with no item): the hook alone runs. */
    public static void onNewItem(EpbServer server, String hhType, Action hook) {
        onImport(server, "NEWITEM_" + hhType, hook);
    }

    /** A completeHH7(B) type that is the part's own (e.g. a second step on a complete document): the hook alone runs, in one transaction. */
    public static void ownComplete(EpbServer server, String type, Action hook) {
        OWN.computeIfAbsent(server, k -> new HashMap<>()).put(type, hook);
    }

    /** {appCode, type IMPORT_<code>, userId, userName, orgId, locId, srcDocId, srcRecKey | LIST[{srcDocId, srcRecKey}], ref1-4}. */
    static JSONObject importDoc(JSONObject data, EpbServer s) throws Exception {
        String type = data.optString("type");
        JSONObject t = srcType(s, type.replaceFirst("^IMPORT_", ""));
        if (t == null) {
            // A part's own import of a document that is not an HH7_MAS (e.g. a bin take plan).
            Action own = hook(s, type);
            return own != null ? own.handle(data, s) : EpbServer.fail("Unknown document type " + type);
        }
        JSONArray sources = data.optJSONArray("LIST");
        if (sources == null) sources = new JSONArray().put(data);
        if (sources.length() == 0) return EpbServer.fail("No source document given");
        String masTable = t.getString("MAS_TABLE");
        List<JSONObject> masters = new ArrayList<>();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject src = sources.getJSONObject(i);
            String recKey = src.optString("srcRecKey").trim();
            String docId = src.optString("srcDocId").trim();
            String cols = t.has("MAS_COLS") ? ", " + t.getString("MAS_COLS") : "";
            JSONArray m = s.query("select M.REC_KEY, M.DOC_ID" + cols + " from " + masTable + " M where "
                    + (recKey.isEmpty() ? "M.DOC_ID = ?" : "M.REC_KEY = ?"), recKey.isEmpty() ? docId : recKey);
            if (m.length() == 0) return EpbServer.fail("Source document " + docId + " not found");
            JSONObject master = m.getJSONObject(0);
            if (t.has("MAS_OPEN") && s.query("select 1 from " + masTable + " M where M.REC_KEY = ? and (" + t.getString("MAS_OPEN") + ")",
                    master.getString("REC_KEY")).length() == 0) {
                return EpbServer.fail("Source document " + master.optString("DOC_ID") + " is not open");
            }
            masters.add(master);
        }
        String hhType = t.optString("HH_TYPE", t.getString("TYPE_CODE"));
        String srcKey = masters.get(0).getString("REC_KEY");
        Action hook = hook(s, type);
        if (hook != null) {
            JSONObject answer = hook.handle(data, s);
            if (answer != null) return answer;
        } else {
            // the open document of this source is taken up again where it was left
            JSONArray open = s.query("select REC_KEY from HH7_MAS where HH_TYPE = ? and SRC_REC_KEY = ? and STATUS = 'A' order by REC_KEY", hhType, srcKey);
            if (open.length() > 0) return EpbServer.ok(new JSONObject().put("bill", bill(s, open.getJSONObject(0).getString("REC_KEY"))));
        }

        String qty = "(" + t.getString("LINE_QTY") + ")";
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject master : masters) {
            JSONArray rows = query(s, data, "select L.REC_KEY as HH7_SRC_LINE, " + qty + " as HH7_SRC_QTY, " + t.getString("LINE_COLS")
                    + " from " + t.getString("LINE_TABLE") + " L, " + masTable + " M where L.MAS_REC_KEY = M.REC_KEY and M.REC_KEY = ? and "
                    + qty + " > 0 order by L.REC_KEY", master.getString("REC_KEY"));
            for (int i = 0; i < rows.length(); i++) lines.add(rows.getJSONObject(i).put("SRC_DOC_DOC_ID", master.optString("DOC_ID")));
        }
        if (lines.isEmpty()) return EpbServer.fail("Source document " + masters.get(0).optString("DOC_ID") + " has nothing outstanding");

        String key = s.newKey();
        Map<String, Object> mas = new LinkedHashMap<>();
        JSONObject first = masters.get(0);
        for (Iterator<String> it = first.keys(); it.hasNext(); ) {
            String c = it.next();
            mas.put(c, first.get(c));
        }
        mas.put("REC_KEY", key);
        mas.put("HH_TYPE", hhType);
        mas.put("APP_CODE", data.optString("appCode"));
        mas.put("SRC_APP_CODE", t.opt("SRC_APP_CODE"));
        mas.put("SRC_DOC_ID", first.optString("DOC_ID"));
        mas.put("SRC_REC_KEY", srcKey);
        mas.put("ORG_ID", data.optString("orgId"));
        mas.put("LOC_ID", data.optString("locId"));
        mas.put("USER_ID", data.optString("userId"));
        mas.put("USER_NAME", data.optString("userName"));
        for (int i = 1; i <= 4; i++) {
            if (!data.optString("ref" + i).isEmpty()) mas.put("REF" + i, data.optString("ref" + i));
        }
        insertDoc(s, mas);
        int lineNo = 0;
        for (JSONObject row : lines) {
            Map<String, Object> line = new LinkedHashMap<>();
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String c = it.next();
                line.put(c, row.get(c));
            }
            line.put("SRC_REC_KEY", row.getString("HH7_SRC_LINE"));
            line.put("SRC_STK_QTY", row.getString("HH7_SRC_QTY"));
            if (!line.containsKey("STK_QTY")) line.put("STK_QTY", row.getString("HH7_SRC_QTY"));
            line.putIfAbsent("PICK_FLG", "N");
            line.put("LINE_NO", ++lineNo);
            insertLine(s, key, line);
        }
        return EpbServer.ok(new JSONObject().put("bill", bill(s, key)));
    }

    /** {HH_TYPE, APP_CODE, USER_ID, USER_NAME, ORG_ID, LOC_ID, STORE_ID1/NAME1, STORE_ID2/NAME2, REF1, SRC_APP_CODE, SRC_DOC_ID}: an empty document. */
    static JSONObject newDoc(JSONObject data, EpbServer s) throws Exception {
        if (data.optString("HH_TYPE").isEmpty()) return EpbServer.fail("Document type is missing");
        Map<String, Object> mas = new LinkedHashMap<>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String c = it.next();
            if (!c.startsWith("SRC_REC") && !data.optString(c).isEmpty()) mas.put(c, data.get(c));
        }
        String key = s.newKey();
        mas.put("REC_KEY", key);
        insertDoc(s, mas);
        return EpbServer.ok(new JSONObject().put("bill", bill(s, key)));
    }

    /** {line: HH7_LINE.getItemJson, MAS_REC_KEY its document}: a scanned line; answers its REC_KEY. */
    static JSONObject newItem(JSONObject data, EpbServer s) throws Exception {
        JSONObject line = data.getJSONObject("line");
        String hhType = data.optString("HH_TYPE");
        if (hhType.isEmpty()) { // some callers send the line alone: the type is its document's
            JSONArray doc = s.query("select HH_TYPE from HH7_MAS where REC_KEY = ?", key(line.optString("MAS_REC_KEY", line.optString("MAIN_REC_KEY"))));
            if (doc.length() > 0) hhType = doc.getJSONObject(0).optString("HH_TYPE");
        }
        Action own = hook(s, "NEWITEM_" + hhType);
        if (own != null) return own.handle(data, s);
        String masKey = key(line.optString("MAS_REC_KEY", line.optString("MAIN_REC_KEY")));
        JSONObject refusal = openDoc(s, masKey);
        if (refusal != null) return refusal;
        if (s.query("select 1 from STKMAS where STK_ID = ?", line.optString("STK_ID")).length() == 0) {
            return EpbServer.fail("Item " + line.optString("STK_ID") + " not found");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Iterator<String> it = line.keys(); it.hasNext(); ) {
            String c = it.next();
            values.put(c, line.get(c));
        }
        values.put("LINE_NO", nextLineNo(s, "HH7_LINE", masKey));
        return EpbServer.ok(new JSONObject().put("REC_KEY", insertLine(s, masKey, values)));
    }

    /**
     * {lineDtl: HH7_LINE_DTL.getItemDtlJson (MAS_REC_KEY = the line), LINE_QTY_FLG}: a detail row
     * (batch, serial, bin); with LINE_QTY_FLG "Y" its quantity is added to the line's. Answers its REC_KEY.
     */
    static JSONObject newItemDtl(JSONObject data, EpbServer s) throws Exception {
        JSONObject dtl = data.getJSONObject("lineDtl");
        JSONArray line = s.query("select MAS_REC_KEY, UOM_RATIO from HH7_LINE where REC_KEY = ?", key(dtl.optString("MAS_REC_KEY")));
        if (line.length() == 0) return EpbServer.fail("Document line not found");
        String docKey = line.getJSONObject(0).getString("MAS_REC_KEY");
        JSONObject refusal = openDoc(s, docKey);
        if (refusal != null) return refusal;
        Map<String, Object> values = new LinkedHashMap<>();
        for (Iterator<String> it = dtl.keys(); it.hasNext(); ) {
            String c = it.next();
            values.put(c, dtl.get(c));
        }
        String recKey = s.newKey();
        values.put("REC_KEY", recKey);
        values.put("MAIN_REC_KEY", docKey);
        values.put("MAS_REC_KEY", key(dtl.optString("MAS_REC_KEY")));
        values.put("LINE_NO", nextLineNo(s, "HH7_LINE_DTL", key(dtl.optString("MAS_REC_KEY"))));
        for (String c : new String[] {"BATCH_ID1", "BATCH_ID2", "BATCH_ID3", "BATCH_ID4", "SRN_ID"}) {
            if ("".equals(values.get(c)) || values.get(c) == null) values.put(c, "*");
        }
        insert(s, "HH7_LINE_DTL", values);
        if ("Y".equals(data.optString("LINE_QTY_FLG"))) {
            s.update("update HH7_LINE set STK_QTY = nvl(STK_QTY, 0) + ?, UOM_QTY = round((nvl(STK_QTY, 0) + ?) / nvl(UOM_RATIO, 1), 2)"
                    + " where REC_KEY = ?", dtl.optString("STK_QTY", "0"), dtl.optString("STK_QTY", "0"), key(dtl.optString("MAS_REC_KEY")));
        }
        return EpbServer.ok(new JSONObject().put("REC_KEY", recKey));
    }

    /** {REC_KEY}: an open document and all its rows go. */
    static JSONObject deleteDoc(JSONObject data, EpbServer s) throws Exception {
        String key = key(data.optString("REC_KEY"));
        JSONObject refusal = openDoc(s, key);
        if (refusal != null) return refusal;
        remove(s, key);
        return EpbServer.ok(new JSONObject());
    }

    /**
     * {type COMPLETE_<code> | UNDO_..., recKey, appCode, userId, (printFlg, orgId, locId, ref1)}.
     * Complete: the document must be open and hold a quantity to book (lines picked, or any line of
     * a document without source); each booked line's STK_QTY is added to its source line
     * (HH7_SRC_TYPE.LINE_DONE), a source left with nothing outstanding is closed (MAS_CLOSE), the
     * part's hook runs, the document becomes complete ('P'). Answers docId, the document's number,
     * and the hook's printMessage. Undo: an open document is dropped. A type of ownComplete runs its hook alone.
     */
    static JSONObject complete(JSONObject data, EpbServer s) throws Exception {
        String type = data.optString("type");
        Map<String, Action> own = OWN.get(s);
        if (own != null && own.containsKey(type)) return own.get(type).handle(data, s);
        String key = key(data.optString("recKey"));
        JSONObject refusal = openDoc(s, key);
        if (refusal != null) return refusal;
        if (type.startsWith("UNDO_")) {
            remove(s, key);
            return EpbServer.ok(new JSONObject());
        }
        JSONObject doc = s.query("select DOC_ID, SRC_REC_KEY, REF1, REF2, REF3, REF4 from HH7_MAS where REC_KEY = ?", key).getJSONObject(0);
        JSONArray booked = s.query("select REC_KEY, SRC_REC_KEY, STK_QTY from HH7_LINE where MAS_REC_KEY = ? and STK_QTY > 0"
                + (doc.has("SRC_REC_KEY") ? " and PICK_FLG = 'Y'" : ""), key);
        if (booked.length() == 0) return EpbServer.fail("Nothing scanned: document " + doc.optString("DOC_ID") + " has no quantity to complete");
        JSONObject t = srcType(s, type.replaceFirst("^COMPLETE_", ""));
        if (t != null && t.has("LINE_DONE")) {
            String lineTable = t.getString("LINE_TABLE");
            String done = t.getString("LINE_DONE");
            Set<String> sources = new LinkedHashSet<>();
            for (int i = 0; i < booked.length(); i++) {
                JSONObject line = booked.getJSONObject(i);
                if (!line.has("SRC_REC_KEY")) continue;
                s.update("update " + lineTable + " set " + done + " = nvl(" + done + ", 0) + ? where REC_KEY = ?",
                        new BigDecimal(line.getString("STK_QTY")), line.getString("SRC_REC_KEY"));
                JSONArray m = s.query("select MAS_REC_KEY from " + lineTable + " where REC_KEY = ?", line.getString("SRC_REC_KEY"));
                if (m.length() > 0) sources.add(m.getJSONObject(0).getString("MAS_REC_KEY"));
            }
            if (t.has("MAS_CLOSE")) {
                for (String src : sources) {
                    if (query(s, doc, "select 1 from " + lineTable + " L where L.MAS_REC_KEY = ? and (" + t.getString("LINE_QTY") + ") > 0", src).length() == 0) {
                        s.update("update " + t.getString("MAS_TABLE") + " set " + t.getString("MAS_CLOSE") + " where REC_KEY = ?", src);
                    }
                }
            }
        }
        Action hook = hook(s, type);
        JSONObject answer = hook == null ? new JSONObject() : hook.handle(data, s);
        if (hook != null && !"S".equals(answer.optString("status"))) return answer;
        s.update("update HH7_MAS set STATUS = 'P' where REC_KEY = ?", key);
        return EpbServer.ok(new JSONObject().put("docId", doc.optString("DOC_ID"))).put("printMessage", answer.opt("printMessage"));
    }

    private static Action hook(EpbServer s, String type) {
        Map<String, Action> hooks = HOOKS.get(s);
        return hooks == null ? null : hooks.get(type);
    }

    /**
     * Runs a type's SQL whose text may name the request's (or the document's) ref1-ref4 as :ref1-:ref4
     * (e.g. LINE_QTY limited to the pick list sent as ref1); the other marks take params in order.
     */
    private static JSONArray query(EpbServer s, JSONObject refs, String sql, Object... params) throws Exception {
        List<Object> values = new ArrayList<>();
        int n = 0;
        Matcher m = Pattern.compile("\\?|:ref([1-4])").matcher(sql);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            values.add(m.group(1) == null ? params[n++] : refs.optString("ref" + m.group(1), refs.optString("REF" + m.group(1))));
            m.appendReplacement(text, "?");
        }
        m.appendTail(text);
        return s.query(text.toString(), values.toArray());
    }

    /** {orgId, locId, userId}: the location's store and its warehouse (no locId: the user's first location). */
    static JSONObject defaultWh(JSONObject data, EpbServer s) throws Exception {
        String loc = data.optString("locId");
        if (loc.isEmpty()) {
            JSONArray l = s.query("select LOC_ID from EP_USER_LOC where USER_ID = ? order by LOC_ID", data.optString("userId"));
            if (l.length() > 0) loc = l.getJSONObject(0).getString("LOC_ID");
        }
        JSONArray wh = s.query("select S.STORE_ID, S.NAME as STORE_NAME, W.WH_ID, W.NAME as WH_NAME from STOREMAS_LOC L"
                + " join STOREMAS S on S.STORE_ID = L.STORE_ID left join WHMAS W on W.STORE_ID = S.STORE_ID"
                + " where L.LOC_ID = ? order by S.STORE_ID, W.WH_ID", loc);
        return wh.length() == 0 ? EpbServer.fail("No store set for location " + loc) : EpbServer.ok(wh.getJSONObject(0));
    }

    /** {REC_KEY (a line), ORG_ID, STK_ID, STKATTR1-5}: the line takes the item's PLU with those attributes; answers PLU_ID. */
    static JSONObject changeStkAttr(JSONObject data, EpbServer s) throws Exception {
        List<Object> params = new ArrayList<>();
        params.add(data.optString("STK_ID"));
        params.add(data.optString("ORG_ID"));
        StringBuilder sql = new StringBuilder("select PLU_ID from PLUMASALL where STK_ID = ? and (ORG_ID = ? or ORG_ID is null)");
        for (int i = 1; i <= 5; i++) {
            sql.append(" and nvl(STKATTR").append(i).append(", '*') = ?");
            params.add(attr(data.optString("STKATTR" + i)));
        }
        JSONArray plu = s.query(sql + " order by PLU_ID", params.toArray());
        if (plu.length() == 0) return EpbServer.fail("Item " + data.optString("STK_ID") + " has no PLU with these attributes");
        String pluId = plu.getJSONObject(0).getString("PLU_ID");
        s.update("update HH7_LINE set PLU_ID = ?, STKATTR1 = ?, STKATTR2 = ?, STKATTR3 = ?, STKATTR4 = ?, STKATTR5 = ? where REC_KEY = ?",
                pluId, params.get(2), params.get(3), params.get(4), params.get(5), params.get(6), key(data.optString("REC_KEY")));
        return EpbServer.ok(new JSONObject().put("PLU_ID", pluId));
    }

    /** The bill as HH7_MAS.getBill reads it, or null when there is no such document. */
    static JSONObject bill(EpbServer s, String recKey) throws Exception {
        JSONArray mas = key(recKey).isEmpty() ? new JSONArray() : s.query("select * from HH7_MAS where REC_KEY = ?", key(recKey));
        if (mas.length() == 0) return null;
        JSONObject bill = mas.getJSONObject(0);
        JSONArray lines = s.query("select * from HH7_LINE where MAS_REC_KEY = ? order by LINE_NO, REC_KEY", bill.getString("REC_KEY"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            line.put("lineDtlList", s.query("select * from HH7_LINE_DTL where MAS_REC_KEY = ? order by LINE_NO, REC_KEY", line.getString("REC_KEY")));
            line.put("lineAttachList", s.query("select * from HH7_LINE_ATTACH where MAS_REC_KEY = ? order by REC_KEY", line.getString("REC_KEY")));
        }
        bill.put("lineList", lines);
        JSONArray cartons = s.query("select * from HH7_CARTON_MAS where MAS_REC_KEY = ? order by REC_KEY", bill.getString("REC_KEY"));
        for (int i = 0; i < cartons.length(); i++) {
            JSONObject carton = cartons.getJSONObject(i);
            carton.put("cartonLineList", s.query("select * from HH7_CARTON_LINE where MAS_REC_KEY = ? order by REC_KEY", carton.getString("REC_KEY")));
        }
        return bill.put("cartonMasList", cartons);
    }

    /** The refusal for a document that is not there or no longer open, else null. */
    private static JSONObject openDoc(EpbServer s, String recKey) throws Exception {
        JSONArray doc = recKey.isEmpty() ? new JSONArray() : s.query("select DOC_ID, STATUS from HH7_MAS where REC_KEY = ?", recKey);
        if (doc.length() == 0) return EpbServer.fail("Document not found");
        if ("P".equals(doc.getJSONObject(0).optString("STATUS"))) {
            return EpbServer.fail("Document " + doc.getJSONObject(0).optString("DOC_ID") + " is already complete");
        }
        return null;
    }

    private static void insertDoc(EpbServer s, Map<String, Object> mas) throws Exception {
        mas.put("DOC_ID", mas.get("REC_KEY"));
        mas.put("DOC_DATE", new Timestamp(System.currentTimeMillis()));
        mas.put("CREATE_DATE", mas.get("DOC_DATE"));
        mas.put("STATUS", "A");
        insert(s, "HH7_MAS", mas);
    }

    /** A line of document masKey from the given values, the rest as the item's masters have it; answers its REC_KEY. */
    private static String insertLine(EpbServer s, String masKey, Map<String, Object> v) throws Exception {
        v.values().removeIf(x -> x == null || "".equals(x) || JSONObject.NULL.equals(x));
        String recKey = s.newKey();
        v.put("REC_KEY", recKey);
        v.put("MAIN_REC_KEY", masKey);
        v.put("MAS_REC_KEY", masKey);
        JSONArray stk = s.query("select NAME, MODEL, UOM_ID, LINE_TYPE, BATCH1_CONT_FLG, BATCH2_CONT_FLG, BATCH3_CONT_FLG, BATCH4_CONT_FLG"
                + " from STKMAS where STK_ID = ?", String.valueOf(v.get("STK_ID")));
        if (stk.length() > 0) {
            JSONObject item = stk.getJSONObject(0);
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String c = it.next();
                v.putIfAbsent(c, item.get(c));
            }
        }
        v.putIfAbsent("PLU_ID", v.get("STK_ID"));
        v.putIfAbsent("UOM", v.get("UOM_ID"));
        if (v.get("UOM_ID") != null && !v.containsKey("UOM_ID_NAME")) {
            JSONArray uom = s.query("select NAME from STKUOM where UOM_ID = ?", String.valueOf(v.get("UOM_ID")));
            if (uom.length() > 0) v.put("UOM_ID_NAME", uom.getJSONObject(0).getString("NAME"));
        }
        for (int i = 1; i <= 5; i++) v.putIfAbsent("STKATTR" + i, "*");
        for (int i = 1; i <= 4; i++) v.putIfAbsent("BATCH_ID" + i, "*");
        BigDecimal ratio = new BigDecimal(String.valueOf(v.getOrDefault("UOM_RATIO", "1")));
        if (ratio.signum() == 0) ratio = BigDecimal.ONE;
        v.put("UOM_RATIO", ratio);
        BigDecimal qty = new BigDecimal(String.valueOf(v.getOrDefault("STK_QTY", "0")));
        v.put("STK_QTY", qty);
        v.putIfAbsent("UOM_QTY", qty.divide(ratio, 2, RoundingMode.HALF_UP));
        v.putIfAbsent("CHANGE_QTY", BigDecimal.ZERO);
        v.putIfAbsent("LINE_TOTAL_NET", new BigDecimal(String.valueOf(v.getOrDefault("NET_PRICE", "0")))
                .multiply(new BigDecimal(String.valueOf(v.get("UOM_QTY")))));
        insert(s, "HH7_LINE", v);
        return recKey;
    }

    /** Inserts the values whose names are columns of the table (the others are left out). */
    private static void insert(EpbServer s, String table, Map<String, Object> values) throws Exception {
        Set<String> cols = columns(s, table);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (!cols.contains(e.getKey()) || v == null || JSONObject.NULL.equals(v) || "".equals(v)) continue;
            names.append(names.length() == 0 ? "" : ", ").append(e.getKey());
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v);
        }
        s.update("insert into " + table + " (" + names + ") values (" + marks + ")", params.toArray());
    }

    private static Set<String> columns(EpbServer s, String table) throws Exception {
        Set<String> cols = new LinkedHashSet<>();
        try (Statement st = s.db().createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.add(md.getColumnLabel(i).toUpperCase());
        }
        return cols;
    }

    private static void remove(EpbServer s, String key) throws Exception {
        s.update("delete from HH7_CARTON_LINE where MAS_REC_KEY in (select REC_KEY from HH7_CARTON_MAS where MAS_REC_KEY = ?)", key);
        s.update("delete from HH7_CARTON_MAS where MAS_REC_KEY = ?", key);
        for (String table : new String[] {"HH7_LINE_DTL", "HH7_LINE_ATTACH", "HH7_LINE"}) {
            s.update("delete from " + table + " where MAIN_REC_KEY = ? or MAS_REC_KEY = ?", key, key);
        }
        s.update("delete from HH7_MAS where REC_KEY = ?", key);
    }

    private static JSONObject srcType(EpbServer s, String code) throws Exception {
        JSONArray t = s.query("select * from HH7_SRC_TYPE where TYPE_CODE = ?", code);
        return t.length() == 0 ? null : t.getJSONObject(0);
    }

    private static int nextLineNo(EpbServer s, String table, String masKey) throws Exception {
        return s.query("select nvl(max(LINE_NO), 0) + 1 as N from " + table + " where MAS_REC_KEY = ?", masKey).getJSONObject(0).getInt("N");
    }

    /** A key as the app sends it (" 123 ", "1E+3"): plain digits, or "" when blank or not a number. */
    private static String key(String k) {
        try {
            return new BigDecimal(k.trim()).toPlainString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** An attribute as the tables keep it: '*' for none. */
    private static String attr(String a) {
        return a == null || a.trim().isEmpty() ? "*" : a.trim();
    }

}
