// Stand-in for the EPB ERP server's actions of picking (HAPICKLIST) and of the pick truck note (HAPICKTRUCK): the pick list's complete, pickTruckLineClear, pickTruckLineDelete and the pallet scan (newItemHH7 of HAPICKTRUCK).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Picking: an HH7 document imported from a pick list (type PICKLIST7A, see 19-picklist.sql); its
 * complete adds the picked quantities to the pick lines (generic) and stamps who picked and when
 * on the list and on each line picked in full.
 *
 * Pick truck note: an empty HH7 document (newHH7, HH_TYPE HAPICKTRUCK; STORE_ID1/STORE_ID2 = the
 * truck and the driver) whose lines are pallets: a line's PLU_ID is the pallet code, its STK_QTY
 * the number of cartons on it. The first pallet scanned ties the document to the truck note that
 * lists it (SRC_REC_KEY, SRC_DOC_ID); each later pallet must be on that truck note and not loaded.
 * The complete loads the scanned pallets: their truck note lines get LOAD_FLG Y, the truck note
 * the truck, the driver, who loaded it and when.
 */
public final class PicklistActions implements Actions {
    private static final String PICK_TRUCK = "HAPICKTRUCK";

    @Override
    public void register(EpbServer server) {
        Hh7Actions.onComplete(server, "COMPLETE_PICKLIST7A", PicklistActions::completePicklist);
        Hh7Actions.onComplete(server, "COMPLETE_HH7PICKTRUCK", PicklistActions::completePickTruck);
        server.register("pickTruckLineClear", EpbServer.tx(PicklistActions::pickTruckLineClear));
        server.register("pickTruckLineDelete", EpbServer.tx(PicklistActions::pickTruckLineDelete));
        // A pallet line has no item, so the pick truck note's lines are its own.
        Hh7Actions.onNewItem(server, PICK_TRUCK, PicklistActions::newPallet);
    }

    /** Refused: the message the app shows. */
    private static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /** COMPLETE_PICKLIST7A {recKey, userId}: who picked the list and when; each pick line picked in full is done. */
    static JSONObject completePicklist(JSONObject data, EpbServer s) throws Exception {
        JSONObject doc = s.query("select SRC_REC_KEY from HH7_MAS where REC_KEY = ?", data.optString("recKey").trim()).getJSONObject(0);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String user = data.optString("userId");
        s.update("update PICKMAS set PICK_DATE = ?, PICK_TIME = ?, PICK_USER_ID = ? where REC_KEY = ?",
                now, new SimpleDateFormat("HH:mm").format(now), user, doc.optString("SRC_REC_KEY"));
        s.update("update PICKLINE set PICK_DATE = ?, PICK_USER_ID = ?,"
                + " PICK_COMPLETE_DATE = case when nvl(PICK_QTY, 0) >= STK_QTY then ? end where REC_KEY in"
                + " (select SRC_REC_KEY from HH7_LINE where MAS_REC_KEY = ? and PICK_FLG = 'Y' and STK_QTY > 0)",
                now, user, now, data.optString("recKey").trim());
        return EpbServer.ok(new JSONObject());
    }

    /** newItemHH7 of HAPICKTRUCK {line: PLU_ID = the pallet code, MAS_REC_KEY}: the pallet goes on the document; answers its REC_KEY. */
    static JSONObject newPallet(JSONObject data, EpbServer s) throws Exception {
        JSONObject line = data.getJSONObject("line");
        JSONObject doc = openDocument(s, line.optString("MAS_REC_KEY"));
        String pallet = line.optString("PLU_ID").trim();
        JSONArray on = s.query("select L.MAS_REC_KEY, M.DOC_ID, count(*) as CARTONS, max(case when L.LOAD_FLG = 'Y' then 1 else 0 end) as LOADED"
                + " from TRUCKNOTELINE L, TRUCKNOTEMAS M where L.MAS_REC_KEY = M.REC_KEY and L.PALLET_CODE = ?"
                + " group by L.MAS_REC_KEY, M.DOC_ID order by L.MAS_REC_KEY", pallet);
        if (on.length() == 0) throw new Refused("Pallet " + pallet + " is not on any truck note");
        JSONObject note = on.getJSONObject(0);
        if (doc.has("SRC_REC_KEY") && !doc.getString("SRC_REC_KEY").equals(note.getString("MAS_REC_KEY"))) {
            throw new Refused("Pallet " + pallet + " is on truck note " + note.optString("DOC_ID") + ", not " + doc.optString("SRC_DOC_ID"));
        }
        if ("1".equals(note.getString("LOADED"))) throw new Refused("Pallet " + pallet + " is already loaded");
        if (s.query("select 1 from HH7_LINE where MAS_REC_KEY = ? and PLU_ID = ?", doc.getString("REC_KEY"), pallet).length() > 0) {
            throw new Refused("Pallet " + pallet + " is already scanned");
        }
        s.update("update HH7_MAS set SRC_REC_KEY = ?, SRC_DOC_ID = ? where REC_KEY = ?",
                note.getString("MAS_REC_KEY"), note.optString("DOC_ID"), doc.getString("REC_KEY"));
        String recKey = s.newKey();
        s.update("insert into HH7_LINE (REC_KEY, MAIN_REC_KEY, MAS_REC_KEY, LINE_NO, SRC_DOC_DOC_ID, PLU_ID, STK_QTY, UOM_QTY, UOM_RATIO, PICK_FLG)"
                + " select ?, ?, ?, nvl(max(LINE_NO), 0) + 1, ?, ?, ?, ?, 1, 'Y' from HH7_LINE where MAS_REC_KEY = ?",
                recKey, doc.getString("REC_KEY"), doc.getString("REC_KEY"), note.optString("DOC_ID"), pallet,
                note.getString("CARTONS"), note.getString("CARTONS"), doc.getString("REC_KEY"));
        return EpbServer.ok(new JSONObject().put("REC_KEY", recKey));
    }

    /** {USER_ID, HH7MAS_REC_KEY, HH7LINE_REC_KEY}: the pallet comes off the open document. */
    static JSONObject pickTruckLineDelete(JSONObject data, EpbServer s) throws Exception {
        JSONObject doc = openDocument(s, data.optString("HH7MAS_REC_KEY"));
        if (s.update("delete from HH7_LINE where REC_KEY = ? and MAS_REC_KEY = ?", data.optString("HH7LINE_REC_KEY").trim(), doc.getString("REC_KEY")) == 0) {
            throw new Refused("Pallet line not found");
        }
        untieWhenEmpty(s, doc.getString("REC_KEY"));
        return EpbServer.ok(new JSONObject());
    }

    /** {USER_ID, HH7MAS_REC_KEY}: every pallet comes off the open document. */
    static JSONObject pickTruckLineClear(JSONObject data, EpbServer s) throws Exception {
        JSONObject doc = openDocument(s, data.optString("HH7MAS_REC_KEY"));
        s.update("delete from HH7_LINE where MAS_REC_KEY = ?", doc.getString("REC_KEY"));
        untieWhenEmpty(s, doc.getString("REC_KEY"));
        return EpbServer.ok(new JSONObject());
    }

    /** A document without pallets is tied to no truck note: the next pallet scanned chooses one. */
    private static void untieWhenEmpty(EpbServer s, String docKey) throws Exception {
        s.update("update HH7_MAS set SRC_REC_KEY = null, SRC_DOC_ID = null where REC_KEY = ?"
                + " and not exists (select 1 from HH7_LINE where MAS_REC_KEY = ?)", docKey, docKey);
    }

    /** COMPLETE_HH7PICKTRUCK {recKey, userId}: the scanned pallets are loaded on the document's truck with its driver. */
    static JSONObject completePickTruck(JSONObject data, EpbServer s) throws Exception {
        JSONObject doc = s.query("select REC_KEY, SRC_REC_KEY, STORE_ID1, STORE_ID2 from HH7_MAS where REC_KEY = ?",
                data.optString("recKey").trim()).getJSONObject(0);
        if (!doc.has("SRC_REC_KEY")) return EpbServer.fail("No pallet scanned");
        s.update("update TRUCKNOTELINE set LOAD_FLG = 'Y' where MAS_REC_KEY = ? and PALLET_CODE in (select PLU_ID from HH7_LINE where MAS_REC_KEY = ?)",
                doc.getString("SRC_REC_KEY"), doc.getString("REC_KEY"));
        s.update("update TRUCKNOTEMAS set TRUCK_ID = ?, DRIVER_ID = ?, LOAD_DATE = ?, LOAD_USER_ID = ? where REC_KEY = ?",
                doc.optString("STORE_ID1"), doc.optString("STORE_ID2"), new Timestamp(System.currentTimeMillis()), data.optString("userId"),
                doc.getString("SRC_REC_KEY"));
        return EpbServer.ok(new JSONObject());
    }

    /** The open HH7 document of that key, or a refusal. */
    private static JSONObject openDocument(EpbServer s, String recKey) throws Exception {
        JSONArray doc = recKey.trim().isEmpty() ? new JSONArray()
                : s.query("select REC_KEY, DOC_ID, STATUS, SRC_REC_KEY, SRC_DOC_ID from HH7_MAS where REC_KEY = ?", recKey.trim());
        if (doc.length() == 0) throw new Refused("Document not found");
        if (!"A".equals(doc.getJSONObject(0).optString("STATUS"))) throw new Refused("Document " + doc.getJSONObject(0).optString("DOC_ID") + " is already complete");
        return doc.getJSONObject(0);
    }
}
