/*
 * Holds one document header and its lines, with m_Line acting as a cursor onto the current line in
 * m_Line_List. getBill builds the object from JSON, adding price or replenishment figures by app
 * code, then puts the cursor on the first line. Navigation, find and delete methods move the
 * cursor, and index-based selection writes the index into the line's iSequence. Edits run in two
 * steps: a start method stages values and returns SQL for the caller to run, then the matching
 * complete method applies the change in memory.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HH_SJ_MAS implements Serializable{
    public String sREC_KEY                  = "";
    public String sAPP_CODE                 = "";
    public String sORG_ID                   = "";
    public String sLOC_ID                   = "";
    public String sUSER_ID                  = "";
    public String sREMARK                   = "";
    /**
     * Current line, or null when the list is empty or a lookup failed. The edit and delete methods
     * act on it, so it must be set first.
     */
    public HH_SJ_LINE m_Line;
    public ArrayList<HH_SJ_LINE> m_Line_List = new ArrayList<>();

    public HH_SJ_MAS() {
    }

    /**
     * Drops every line and the cursor but keeps the header fields.
     */
    public boolean init() {
        try{
            m_Line_List.clear();
            m_Line = null;
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Creates a blank line tied to this header's key and makes it current. It is not put in the
     * list; fDetail_AddToList does that.
     */
    public boolean fDetail_Addnew() {
        try{
            m_Line = new HH_SJ_LINE();
            m_Line.sMAS_REC_KEY = sREC_KEY;
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Appends whatever m_Line holds, even null or a line already listed, so call fDetail_Addnew
     * first.
     */
    public boolean fDetail_AddToList() {
        try{
            m_Line_List.add(m_Line);
            fCalulate();
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public boolean fDetail_AddToList(HH_SJ_LINE _oDTL) {
        try{
            m_Line_List.add(_oDTL);
            m_Line = _oDTL;
            fCalulate();
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Removes the line at the index and selects a neighbour: the line that slides into the same
     * index, or the new last line when the last one was removed. Example: with three lines,
     * deleting index 2 selects index 1, and deleting index 0 selects the old index 1, now at 0. An
     * out-of-range index throws in get and returns false with list and cursor unchanged.
     */
    public boolean fDetail_Delete(int _iSequence) {
        boolean t_bOK;
        try{
            m_Line = m_Line_List.get(_iSequence);
            m_Line_List.remove(_iSequence);
            if (_iSequence < 0 || _iSequence >= m_Line_List.size()) {
                if (m_Line_List.size() > 0) {
                    fDetail_GetDtl(m_Line_List.size()-1);
                }else {
                    m_Line = null;
                }
            }else {
                fDetail_GetDtl(_iSequence);
            }
            t_bOK = true;
        }catch (Exception e){
            t_bOK = false;
        }
        return t_bOK;
    }


    /**
     * Deletes the current line. No cursor counts as success, and a cursor not found in the list
     * returns false.
     */
    public boolean fDetail_Delete() {
        boolean t_bOK;
        try{
            if(m_Line == null) return true;
            int iSequence = m_Line_List.indexOf(m_Line);
            if(iSequence >= 0) return fDetail_Delete(iSequence);
            t_bOK = false;
        }catch (Exception e){
            t_bOK = false;
        }
        return t_bOK;

    }

    /**
     * Selects by index and stamps the index into iSequence; an out-of-range index clears the
     * cursor and returns false.
     */
    public boolean fDetail_GetDtl(int iSequence) {
        try{
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            return true;
        }catch (Exception e){
            m_Line = null;
            return false;
        }
    }

    /**
     * HH_SJ_LINE does not override equals, so indexOf finds this exact object. A line not in the
     * list returns false and leaves the cursor as it was.
     */
    public boolean fDetail_GetDtl(HH_SJ_LINE line) {
        try{
            int iSequence = m_Line_List.indexOf(line);
            if(iSequence >= 0) {
                return fDetail_GetDtl(iSequence);
            }else{
                return false;
            }
        }catch (Exception e){
            m_Line = null;
            return false;
        }
    }

    /**
     * Returns the line at the index and stamps its iSequence without moving the cursor; a bad
     * index throws to the caller.
     */
    public HH_SJ_LINE fDetail_GetDtl2(int iSequence) {
        try{
            HH_SJ_LINE line = m_Line_List.get(iSequence);
            line.iSequence = iSequence;
            return line;
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * An empty list is not an error: the cursor becomes null and the result is true. The previous,
     * next and last moves do the same.
     */
    public boolean fDetail_GetDtl_First() {
        try{
            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }
            int iSequence = 0;
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            return true;
        }catch (Exception e){
            m_Line = null;
            return false;
        }
    }

    /**
     * Steps back one line and stops at the first; a cursor not found in the list restarts at index
     * 0. Example: index 2 moves to 1, index 0 stays at 0.
     */
    public boolean fDetail_GetDtl_Previous() {
        try{
            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }
            int iSequence = m_Line_List.indexOf(m_Line);
            if(iSequence < 0  || iSequence > m_Line_List.size()){
                iSequence = 0;
            }else{
                if(iSequence != 0){
                    iSequence = iSequence -1;
                }else{
                    iSequence = 0;
                }
            }
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            return true;
        }catch (Exception e){
            m_Line = null;
            return false;
        }
    }

    /**
     * Steps forward and stops at the last line; a cursor not found in the list jumps to the last
     * line. Example: with four lines, index 1 moves to 2, index 3 stays.
     */
    public boolean fDetail_GetDtl_Next() {
        try{
            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }
            int iSequence = m_Line_List.indexOf(m_Line);
            if(iSequence < 0  || iSequence > m_Line_List.size()){
                iSequence = m_Line_List.size() - 1;
            }else{
                if(iSequence != (m_Line_List.size() - 1)){
                    iSequence = iSequence + 1;
                }else{
                    iSequence = m_Line_List.size() - 1;
                }
            }
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            return true;
        }catch (Exception e){
            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Last() {
        try{
            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }
            int iSequence = m_Line_List.size() - 1;
            m_Line = m_Line_List.get(iSequence);
            m_Line.iSequence = iSequence;
            return true;
        }catch (Exception e){
            m_Line = null;
            return false;
        }
    }

    /**
     * A missing "lineList" array, or numeric text that BigDecimal cannot parse, throws to the
     * caller. Absent numeric keys read as "0" and an absent UOM_RATIO reads as "1".
     */
    public static HH_SJ_MAS getBill(JSONObject _obj) throws Exception{
        HH_SJ_MAS oBill;
        try {
            oBill  = new HH_SJ_MAS();
            oBill.sREC_KEY      = _obj.optString("REC_KEY","");
            oBill.sAPP_CODE     = _obj.optString("APP_CODE","");
            oBill.sORG_ID       = _obj.optString("ORG_ID","");
            oBill.sLOC_ID       = _obj.optString("LOC_ID","");
            oBill.sUSER_ID      = _obj.optString("USER_ID","");
            oBill.sREMARK       = _obj.optString("REMARK","");

            JSONArray lineArray = _obj.getJSONArray("lineList");
            int iLineCount = lineArray.length();
            for (int j = 0;j<iLineCount;j++){
                JSONObject jsono = lineArray.getJSONObject(j);
                HH_SJ_LINE m_line = new HH_SJ_LINE();
                m_line.sMAS_REC_KEY =  jsono.optString("MAS_REC_KEY","");
                m_line.sREC_KEY     =  jsono.optString("REC_KEY","");
                m_line.sPLU_ID      =  jsono.optString("PLU_ID","");
                m_line.sSTK_ID      =  jsono.optString("STK_ID","");
                m_line.sNAME        =  jsono.optString("NAME","");
                m_line.dSTK_QTY     =  new BigDecimal(jsono.optString("STK_QTY","0"));
                m_line.sUOM_ID      =  jsono.optString("UOM_ID","");
                m_line.dUOM_RATIO   =  new BigDecimal(jsono.optString("UOM_RATIO","1"));

                m_line.sUOM         =  jsono.optString("UOM","");
                m_line.dUOM_QTY     =  new BigDecimal(jsono.optString("UOM_QTY","0"));
                m_line.dNET_PRICE   =  new BigDecimal(jsono.optString("NET_PRICE","0"));
                m_line.sREMARK      =  jsono.optString("REMARK","");
                oBill.m_Line_List.add(m_line);
                // For this app code the line also gets stock, price and sales figures and a margin
                // text; the other codes keep these at their defaults.
                if("HAMODIFYPRICESJ".equals(oBill.sAPP_CODE)){
                    m_line.dONHAND_QTY = new BigDecimal(jsono.optString("ONHAND_QTY","0"));
                    m_line.dPO_QTY = new BigDecimal(jsono.optString("PO_QTY","0"));
                    m_line.dPUR_PRICE = new BigDecimal(jsono.optString("PUR_PRICE","0"));
                    m_line.dORI_PRICE = new BigDecimal(jsono.optString("ORI_PRICE","0"));
                    m_line.dRETAIL_MAX_PRICE = new BigDecimal(jsono.optString("RETAIL_MAX_PRICE","0"));
                    m_line.dRETAIL_MIN_PRICE = new BigDecimal(jsono.optString("RETAIL_MIN_PRICE","0"));
                    m_line.dRETAIL_NET_PRICE = new BigDecimal(jsono.optString("RETAIL_NET_PRICE","0"));
                    m_line.dTODAY_SOLD_QTY = new BigDecimal(jsono.optString("TODAY_SOLD_QTY","0"));
                    m_line.dYESTERDAY_SOLD_QTY = new BigDecimal(jsono.optString("YESTERDAY_SOLD_QTY","0"));
                    m_line.sRATE = "0%";
                    // A zero net or purchase price keeps "0%", which also avoids dividing by a
                    // zero purchase price.
                    if((m_line.dNET_PRICE.compareTo(BigDecimal.ZERO) == 0)||(m_line.dPUR_PRICE.compareTo(BigDecimal.ZERO) == 0)){

                    }else{
                        // Six decimals, rounded half-up. Example: NET 13 and PUR 8 give
                        // 5 / 8 = 0.625000, times 100, shown as "62.500000%".
                        m_line.sRATE = m_line.dNET_PRICE.subtract(m_line.dPUR_PRICE)
                                .divide(m_line.dPUR_PRICE, 6, RoundingMode.HALF_UP).multiply(new BigDecimal("100").setScale(0, RoundingMode.HALF_UP)).toString() + "%";
                    }
                }else if("HAREPLENISHMENTSJ".equals(oBill.sAPP_CODE)){
                    // Replenishment app code: loads stock, order, display and sales quantities and
                    // the logistics type; sRATE stays empty.
                    m_line.dONHAND_QTY = new BigDecimal(jsono.optString("ONHAND_QTY","0"));
                    m_line.dPO_QTY = new BigDecimal(jsono.optString("PO_QTY","0"));
                    m_line.dMOQ = new BigDecimal(jsono.optString("MOQ","0"));
                    m_line.dINIT_QTY = new BigDecimal(jsono.optString("INIT_QTY","0"));
                    m_line.dDISPLAY_QTY = new BigDecimal(jsono.optString("DISPLAY_QTY","0"));
                    m_line.dTODAY_REP_QTY = new BigDecimal(jsono.optString("TODAY_REP_QTY","0"));
                    m_line.dAVG_SOLDQTY_PERDAY = new BigDecimal(jsono.optString("AVG_SOLDQTY_PERDAY","0"));
                    m_line.dDAY_TO_CLEAR = new BigDecimal(jsono.optString("DAY_TO_CLEAR","0"));
                    m_line.sLOGISTICS_TYPE = jsono.optString("LOGISTICS_TYPE","");
                    m_line.dYESTERDAY_SOLD_QTY = new BigDecimal(jsono.optString("YESTERDAY_SOLD_QTY","0"));
                    m_line.dYESTERDAY_REP_PACK_QTY = new BigDecimal(jsono.optString("YESTERDAY_REP_PACK_QTY","0"));
                    m_line.dLOGISTICS_QTY = new BigDecimal(jsono.optString("LOGISTICS_QTY","0"));
                }


            }

            // Recalculation runs once after all lines are read, then the cursor goes to the first
            // line, or to null if there are none.
            oBill.fCalulate();
            oBill.fDetail_GetDtl_First();

        } catch (Exception e) {
            throw e;
        }
        return oBill;
    }

    /**
     * Returns true without touching any field; getBill, the add methods and the complete-edit
     * methods call it after changing lines.
     */
    public boolean fCalulate() {
        return true;
    }

    /**
     * Selects the first line whose STK_ID or PLU_ID equals the code, scanning in list order. A
     * null code returns false, and no match leaves the cursor unchanged.
     */
    public boolean findPLU(String _plu) throws Exception {
        if(_plu == null) return false;
        try {
            HH_SJ_LINE ln;
            int iLineCount = m_Line_List.size();
            for(int i=0;i<iLineCount;i++){
                ln = m_Line_List.get(i);
                if(ln.sSTK_ID.equals(_plu) || ln.sPLU_ID.equals(_plu)){
                    fDetail_GetDtl(i);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Same search as findPLU, but it compares the stock ID only.
     */
    public boolean findSTK(String _stk) throws Exception {
        if(_stk == null) return false;
        try {
            HH_SJ_LINE ln;
            int iLineCount = m_Line_List.size();
            for(int i=0;i<iLineCount;i++){
                ln = m_Line_List.get(i);
                if(ln.sSTK_ID.equals(_stk)){
                    fDetail_GetDtl(i);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stages a quantity in units of measure and derives the stock quantity from it. Example: qty 3
     * with UOM_RATIO 12 stages STK_QTY 36. The caller runs the returned SQL, then calls
     * completeModifyUOM_QTY. A null cursor or a non-numeric REC_KEY throws.
     */
    public String startModifyUOM_QTY(BigDecimal qty) throws Exception {
        try {
            if(qty == null) throw new Exception("qty is null");
            m_Line.dUOM_QTY_TEMP = qty;
            m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO);
            return "update HH_SJ_LINE set STK_QTY = "+ m_Line.dSTK_QTY_TEMP + ",UOM_QTY = "+ m_Line.dUOM_QTY_TEMP + " where REC_KEY = " + toKeyLiteral(m_Line.sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
    }




    /**
     * Copies whatever the temp fields hold, so calling it without a start step applies earlier or
     * initial staged values.
     */
    public boolean completeModifyUOM_QTY() throws Exception {
        try {
            m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
            m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the price update SQL without staging the price, so completeModifyNET_PRICE must be
     * given the same value. It also recomputes the staged stock quantity from the staged UOM
     * quantity.
     */
    public String startModifyNET_PRICE(BigDecimal dNET_PRICE) throws Exception {
        try {
            if(dNET_PRICE == null) throw new Exception("dNET_PRICE is null");
            m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO);
            return "update HH_SJ_LINE set NET_PRICE = "+ dNET_PRICE.toString() + " where REC_KEY = " + toKeyLiteral(m_Line.sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Writes the price to the current line; sRATE is recomputed only by caculateRate.
     */
    public boolean completeModifyNET_PRICE(BigDecimal dNET_PRICE) throws Exception {
        try {
            m_Line.dNET_PRICE = dNET_PRICE;
            fCalulate();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Returns SQL that removes the current line by its key; the in-memory line stays until
     * completeDelete runs.
     */
    public String startDelete() throws Exception {
        try {
            if(m_Line == null) throw new Exception("line is null");
            return "delete from HH_SJ_LINE where REC_KEY = " + toKeyLiteral(m_Line.sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes the current line and moves the cursor as fDetail_Delete does, and returns true
     * whatever that call reports.
     */
    public boolean completeDelete() throws Exception {
        try {
            fDetail_Delete();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Returns SQL that removes every line of this header; an empty list throws instead.
     */
    public String startClear() throws Exception {
        try {
            if(m_Line_List.size() <= 0) throw new Exception("No line");
            return "delete from HH_SJ_LINE where MAS_REC_KEY = " + toKeyLiteral(sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Renders a key as plain numeric text, so the SQL holds a bare number. Example: " 0012 " gives
     * "12" and "1E3" gives "1000". Non-numeric text throws NumberFormatException, and so does
     * null.
     */
    private static String toKeyLiteral(String key) {
        if (key == null) throw new NumberFormatException("key is null");
        return new BigDecimal(key.trim()).toPlainString();
    }

    /**
     * Clears the lines and cursor once the clear SQL has run; header fields such as sREC_KEY are
     * kept.
     */
    public boolean completeClear() throws Exception {
        try {
            init();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Recomputes the current line's margin text with the same formula and zero rule as getBill;
     * with no cursor nothing changes.
     */
    public void caculateRate() {
        if(m_Line == null)
            return;
        m_Line.sRATE = "0%";
        if((m_Line.dNET_PRICE.compareTo(BigDecimal.ZERO) == 0)||(m_Line.dPUR_PRICE.compareTo(BigDecimal.ZERO) == 0)){
        }else{
            m_Line.sRATE = m_Line.dNET_PRICE.subtract(m_Line.dPUR_PRICE)
                    .divide(m_Line.dPUR_PRICE, 6, RoundingMode.HALF_UP).multiply(new BigDecimal("100").setScale(0, RoundingMode.HALF_UP)).toString() + "%";
        }
    }
}
