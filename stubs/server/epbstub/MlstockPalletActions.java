// Stand-in for the EPB ERP server's actions of multi-level stock (HAMLSTOCKIN, HAMLSTOCKOUT) and pallet packing (HAPALLETPACK): the ML completes of completeHH7, newPallet, getPallet, importPalletLine, modifyPalletQty and the pallet's complete.
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Multi-level stock: ENQML holds each labelled carton (ML barcode) with its item, quantity, bin and
 * status ('A' labelled, 'B' in stock, 'C' delivered; see 16-mlstock-pallet.sql). The stock-in
 * screen's completeHH7 puts one barcode into a bin (COMPLETE_ML_STOCKIN: recKey the barcode,
 * docDate the bin), the stock move moves one barcode to another bin (COMPLETE_ML_STOCKMOVE, same
 * fields), the change of bin moves all that a bin holds (COMPLETE_ML_CHANGEBIN: recKey the new bin,
 * docDate the old one). None of these is an HH7 document: they are completes of their own.
 *
 * Stock out: an HH7 document imported from a delivery (type ML_STOCKOUT); its complete refuses a
 * barcode not scanned or no longer in stock and takes the barcodes out of stock.
 *
 * Pallets: PALLETMAS/PALLETLINE, made by newPallet, filled by importPalletLine (one barcode a
 * line, a barcode on one pallet only), completed by completeHH7 COMPLETE_PALLET.
 */
public final class MlstockPalletActions implements Actions {

    @Override
    public void register(EpbServer server) {
        Hh7Actions.ownComplete(server, "COMPLETE_ML_STOCKIN", MlstockPalletActions::stockIn);
        Hh7Actions.ownComplete(server, "COMPLETE_ML_STOCKMOVE", MlstockPalletActions::stockMove);
        Hh7Actions.ownComplete(server, "COMPLETE_ML_CHANGEBIN", MlstockPalletActions::changeBin);
        Hh7Actions.onComplete(server, "COMPLETE_ML_STOCKOUT", MlstockPalletActions::stockOut);
        Hh7Actions.ownComplete(server, "COMPLETE_PALLET", MlstockPalletActions::completePallet);
        server.register("newPallet", MlstockPalletActions::newPallet);
        server.register("getPallet", (data, s) -> {
            JSONObject pallet = openPallet(s, data.optString("REC_KEY"));
            return pallet.has("status") ? pallet : EpbServer.ok(new JSONObject().put("bill", bill(s, pallet.getString("REC_KEY"))));
        });
        server.register("importPalletLine", MlstockPalletActions::importPalletLine);
        server.register("modifyPalletQty", MlstockPalletActions::modifyPalletQty);
    }

    /** {recKey: barcode, docDate: bin}: a labelled barcode goes into stock in the bin. */
    static JSONObject stockIn(JSONObject data, EpbServer s) throws Exception {
        JSONObject ml = barcode(s, data.optString("recKey"));
        if (ml.has("status")) return ml;
        if ("B".equals(ml.optString("STATUS_FLG"))) {
            return EpbServer.fail("Barcode " + ml.getString("ML_BARCODE") + " is already in bin " + ml.optString("BIN_ID"));
        }
        if (!"A".equals(ml.optString("STATUS_FLG"))) return EpbServer.fail("Barcode " + ml.getString("ML_BARCODE") + " is no longer in use");
        return toBin(s, data.optString("docDate"), "ML_BARCODE = ?", ml.getString("ML_BARCODE"));
    }

    /** {recKey: barcode, docDate: bin}: a barcode in stock moves to the bin. */
    static JSONObject stockMove(JSONObject data, EpbServer s) throws Exception {
        JSONObject ml = barcode(s, data.optString("recKey"));
        if (ml.has("status")) return ml;
        if (!"B".equals(ml.optString("STATUS_FLG"))) return EpbServer.fail("Barcode " + ml.getString("ML_BARCODE") + " is not in stock");
        return toBin(s, data.optString("docDate"), "ML_BARCODE = ?", ml.getString("ML_BARCODE"));
    }

    /** {recKey: new bin, docDate: old bin}: every barcode in the old bin moves to the new one. */
    static JSONObject changeBin(JSONObject data, EpbServer s) throws Exception {
        String from = data.optString("docDate").trim();
        if (s.query("select 1 from ENQML where BIN_ID = ? and STATUS_FLG = 'B'", from).length() == 0) {
            return EpbServer.fail("Bin " + from + " holds no stock");
        }
        return toBin(s, data.optString("recKey"), "BIN_ID = ? and STATUS_FLG = 'B'", from);
    }

    /** The barcodes the condition selects go into stock in the bin (and its warehouse). */
    private static JSONObject toBin(EpbServer s, String bin, String where, String param) throws Exception {
        JSONArray b = s.query("select WH_ID from WHBINMAS where WHBIN_ID = ? and STATUS_FLG = 'A' order by WH_ID", bin.trim());
        if (b.length() == 0) return EpbServer.fail("Bin " + bin + " not found");
        s.update("update ENQML set WH_ID = ?, BIN_ID = ?, STATUS_FLG = 'B' where " + where, b.getJSONObject(0).getString("WH_ID"), bin.trim(), param);
        return EpbServer.ok(new JSONObject());
    }

    /** COMPLETE_ML_STOCKOUT {recKey}: every barcode scanned (UOM 'C') and in stock goes out. */
    static JSONObject stockOut(JSONObject data, EpbServer s) throws Exception {
        JSONArray lines = s.query("select L.PLU_ID, L.UOM, E.STATUS_FLG from HH7_LINE L left join ENQML E on E.ML_BARCODE = L.PLU_ID"
                + " where L.MAS_REC_KEY = ? order by L.LINE_NO", data.optString("recKey").trim());
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (!"C".equals(line.optString("UOM"))) return EpbServer.fail("Barcode " + line.optString("PLU_ID") + " is not scanned");
            if (!"B".equals(line.optString("STATUS_FLG"))) return EpbServer.fail("Barcode " + line.optString("PLU_ID") + " is not in stock");
            s.update("update ENQML set STATUS_FLG = 'C', WH_ID = null, BIN_ID = null where ML_BARCODE = ?", line.optString("PLU_ID"));
        }
        return EpbServer.ok(new JSONObject());
    }

    /** {USER_ID, USER_NAME, ORG_ID, LOC_ID, DEPT_ID, PALLET_TYPE, MARKING, CONTAINER_ID, REMARK}: an empty pallet; answers its bill. */
    static JSONObject newPallet(JSONObject data, EpbServer s) throws Exception {
        String marking = data.optString("MARKING");
        if (s.query("select 1 from EP_DEPT where ORG_ID = ? and DEPT_ID = ? and STATUS_FLG = 'A'", data.optString("ORG_ID"), data.optString("DEPT_ID")).length() == 0) {
            return EpbServer.fail("Department " + data.optString("DEPT_ID") + " not found");
        }
        if (s.query("select 1 from MARKING where MARKING = ? and STATUS_FLG = 'A'", marking).length() == 0) return EpbServer.fail("Marking " + marking + " not found");
        JSONArray type = s.query("select CONTAINER_FLG from PALLETTYPE where PALLET_TYPE = ?", data.optString("PALLET_TYPE"));
        if (type.length() == 0) return EpbServer.fail("Pallet type " + data.optString("PALLET_TYPE") + " not found");
        if ("Y".equals(type.getJSONObject(0).optString("CONTAINER_FLG"))
                && s.query("select 1 from CONTAINER where CONTAINER_ID = ? and STATUS_FLG = 'A'", data.optString("CONTAINER_ID")).length() == 0) {
            return EpbServer.fail("Container " + data.optString("CONTAINER_ID") + " not found");
        }
        String key = s.newKey();
        String palletNo = s.query("select count(*) + 1 as N from PALLETMAS where MARKING = ?", marking).getJSONObject(0).getString("N");
        JSONArray mld = s.query("select DOC_ID from MLDMAS where LOC_ID = ? and MARKING = ? and STATUS_FLG = 'A' order by DOC_ID", data.optString("LOC_ID"), marking);
        s.update("insert into PALLETMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, DEPT_ID, MARKING, PALLET_TYPE, CONTAINER_ID, REMARK, USER_ID, USER_NAME,"
                + " REF1, REF2, STATUS_FLG) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'A')", key, data.optString("ORG_ID"), data.optString("LOC_ID"),
                "PL" + key, new Timestamp(System.currentTimeMillis()), data.optString("DEPT_ID"), marking, data.optString("PALLET_TYPE"),
                data.optString("CONTAINER_ID"), data.optString("REMARK"), data.optString("USER_ID"), data.optString("USER_NAME"), palletNo,
                mld.length() == 0 ? null : mld.getJSONObject(0).getString("DOC_ID"));
        return EpbServer.ok(new JSONObject().put("bill", bill(s, key)));
    }

    /** {MAS_REC_KEY, ML_BARCODE}: the barcode's carton goes on the pallet; answers the line. */
    static JSONObject importPalletLine(JSONObject data, EpbServer s) throws Exception {
        JSONObject pallet = openPallet(s, data.optString("MAS_REC_KEY"));
        if (pallet.has("status")) return pallet;
        JSONObject ml = barcode(s, data.optString("ML_BARCODE"));
        if (ml.has("status")) return ml;
        JSONArray on = s.query("select M.DOC_ID from PALLETLINE L, PALLETMAS M where L.MAS_REC_KEY = M.REC_KEY and L.ML_BARCODE = ?", ml.getString("ML_BARCODE"));
        if (on.length() > 0) return EpbServer.fail("Barcode " + ml.getString("ML_BARCODE") + " is already on pallet " + on.getJSONObject(0).getString("DOC_ID"));
        String key = s.newKey();
        s.update("insert into PALLETLINE (REC_KEY, MAS_REC_KEY, ITEM_NO, ML_BARCODE, STK_ID, NAME, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY)"
                + " select ?, ?, (select nvl(max(ITEM_NO), 0) + 1 from PALLETLINE where MAS_REC_KEY = ?), ML_BARCODE, STK_ID, NAME, UOM_ID, UOM,"
                + " UOM_RATIO, UOM_QTY, STK_QTY from ENQML where ML_BARCODE = ?", key, pallet.getString("REC_KEY"), pallet.getString("REC_KEY"), ml.getString("ML_BARCODE"));
        return EpbServer.ok(new JSONObject().put("line", s.query("select * from PALLETLINE where REC_KEY = ?", key).getJSONObject(0)));
    }

    /** {MAS_REC_KEY, REC_KEY (a line), QTY in the line's unit}: the line's quantity, at most what its barcode holds. */
    static JSONObject modifyPalletQty(JSONObject data, EpbServer s) throws Exception {
        JSONObject pallet = openPallet(s, data.optString("MAS_REC_KEY"));
        if (pallet.has("status")) return pallet;
        JSONArray line = s.query("select L.UOM_RATIO, E.UOM_QTY from PALLETLINE L left join ENQML E on E.ML_BARCODE = L.ML_BARCODE"
                + " where L.REC_KEY = ? and L.MAS_REC_KEY = ?", data.optString("REC_KEY").trim(), pallet.getString("REC_KEY"));
        if (line.length() == 0) return EpbServer.fail("Pallet line not found");
        BigDecimal qty = new BigDecimal(data.optString("QTY", "0"));
        if (qty.signum() <= 0) return EpbServer.fail("Quantity must be more than 0");
        BigDecimal most = new BigDecimal(line.getJSONObject(0).optString("UOM_QTY", "0"));
        if (qty.compareTo(most) > 0) return EpbServer.fail("Quantity " + qty.toPlainString() + " is more than the barcode holds (" + most.toPlainString() + ")");
        s.update("update PALLETLINE set UOM_QTY = ?, STK_QTY = ? * UOM_RATIO where REC_KEY = ?", qty, qty, data.optString("REC_KEY").trim());
        return EpbServer.ok(new JSONObject());
    }

    /** COMPLETE_PALLET {recKey}: an open pallet holding lines is complete. */
    static JSONObject completePallet(JSONObject data, EpbServer s) throws Exception {
        JSONObject pallet = openPallet(s, data.optString("recKey"));
        if (pallet.has("status")) return pallet;
        if (s.query("select 1 from PALLETLINE where MAS_REC_KEY = ?", pallet.getString("REC_KEY")).length() == 0) {
            return EpbServer.fail("Nothing scanned: pallet " + pallet.optString("DOC_ID") + " is empty");
        }
        s.update("update PALLETMAS set STATUS_FLG = 'C' where REC_KEY = ?", pallet.getString("REC_KEY"));
        return EpbServer.ok(new JSONObject().put("docId", pallet.optString("DOC_ID")));
    }

    /** The barcode's row, or the refusal (status F) for an unknown one. */
    private static JSONObject barcode(EpbServer s, String code) throws Exception {
        JSONArray ml = s.query("select * from ENQML where ML_BARCODE = ?", code.trim());
        return ml.length() == 0 ? EpbServer.fail("Barcode " + code.trim() + " not found") : ml.getJSONObject(0);
    }

    /** The open pallet's row, or the refusal (status F) for one not there or complete. */
    private static JSONObject openPallet(EpbServer s, String recKey) throws Exception {
        JSONArray p = s.query("select REC_KEY, DOC_ID, STATUS_FLG from PALLETMAS where to_char(REC_KEY) = ?", recKey.trim());
        if (p.length() == 0) return EpbServer.fail("Pallet not found");
        if (!"A".equals(p.getJSONObject(0).optString("STATUS_FLG"))) return EpbServer.fail("Pallet " + p.getJSONObject(0).optString("DOC_ID") + " is already complete");
        return p.getJSONObject(0);
    }

    /** The pallet as PALLETMAS.getBill reads it. */
    private static JSONObject bill(EpbServer s, String recKey) throws Exception {
        JSONObject bill = s.query("select REC_KEY, DOC_ID, DOC_DATE, REF1, REF2, MARKING from PALLETMAS where REC_KEY = ?", recKey).getJSONObject(0);
        return bill.put("lineList", s.query("select * from PALLETLINE where MAS_REC_KEY = ? order by ITEM_NO", recKey));
    }
}
