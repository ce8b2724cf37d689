/*
 * Keeps one stock-take header (organisation, take, store, employee and zone) with its lines in
 * m_Line_List, plus a selection, m_Line, pointing at one line. getBill builds it from a JSON bill
 * and selects the first line. The fDetail_ methods add, delete and move the selection, renumbering
 * the chosen line's iSequence, and findPLU and findSTK move the selection to a matching line.
 * Edits run in two steps. A start method returns SQL text for the caller to run against STKTAKETMP
 * and leaves the counted data alone. The matching complete method then applies the change in
 * memory.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockTakeOfflineMas implements Serializable {

    public String sORG_ID = "";
    public String sTAKE_ID = "";
    public String sSTORE_ID = "";
    public String sEMP_ID = "";
    public String sZONE_ID = "";

    /**
     * The selected line, or null when the list is empty or a selection failed. The modify and
     * delete steps act on this line.
     */
    public StockTakeOfflineLine m_Line = null;
    /**
     * Holds StockTakeOfflineLine objects. Lines added through fDetail_AddToList go in at index 0,
     * so they appear newest first.
     */
    public ArrayList m_Line_List = new ArrayList();

    /**
     * Clears the lines and the selection but keeps the header fields.
     */
    public boolean fInit(){
        try{
            this.m_Line_List.clear();
            this.m_Line = null;
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Returns 1 when there are no lines and 0 otherwise.
     */
    public int fCompleteCheck(){
        if(this.m_Line_List.size() <= 0 ) return 1;
        return 0;
    }

    public boolean fCalulate(){
        return true;
    }

    /**
     * Creates a new line prefilled with the four header keys, not the zone, and selects it. It
     * enters the list only through fDetail_AddToList.
     */
    public boolean fDetail_Addnew(){
        try{
            this.m_Line = new StockTakeOfflineLine();

            this.m_Line.sORG_ID = this.sORG_ID;
            this.m_Line.sTAKE_ID = this.sTAKE_ID;
            this.m_Line.sSTORE_ID = this.sSTORE_ID;
            this.m_Line.sEMP_ID = this.sEMP_ID;
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Inserts the selected line at the front, which shifts every existing line up one place. Their
     * stored iSequence values stay old until they are selected again: with [A,B], adding C gives
     * [C,A,B], while A still holds 0.
     */
    public boolean fDetail_AddToList(){

        try{
            this.m_Line_List.add(0, this.m_Line);
            this.fCalulate();
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Inserts the given line at the front and selects it, without updating its iSequence.
     */
    public boolean fDetail_AddToList(StockTakeOfflineLine line){
        try{
            this.m_Line_List.add(0, line);
            this.m_Line = line;
            this.fCalulate();
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Removes the line at index and then selects the line that moved into that slot. If the
     * removed line was last, the new last line is selected, and if the list is now empty the
     * selection is null. Example: with three lines, deleting index 2 leaves two lines, index 2 is
     * out of range, so index 1 is selected. An invalid index throws inside get before anything
     * changes, and the method returns false.
     */
    public boolean fDetail_Delete(int index){
        try{
            this.m_Line = (StockTakeOfflineLine)this.m_Line_List.get(index);

            this.m_Line_List.remove(index);

            if(index >= 0 && index < this.m_Line_List.size()){
                this.fDetail_GetDtl(index);
            }else if(this.m_Line_List.size() > 0){
                this.fDetail_GetDtl(this.m_Line_List.size() - 1);
            }else{
                this.m_Line = null;
            }
            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Deletes the selected line, found by indexOf, which matches by identity here because the line
     * class keeps Object.equals. Returns true when nothing is selected and false when the selected
     * line is not in the list.
     */
    public boolean fDetail_Delete(){
        try{
            if(this.m_Line == null) return true;

            int i = this.m_Line_List.indexOf(this.m_Line);
            if( i >= 0 ) return this.fDetail_Delete(i);
            return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Selects by position and records that position; for an invalid position, the selection
     * becomes null and false is returned.
     */
    public boolean fDetail_GetDtl(int iSequence){
        try{
            this.m_Line = (StockTakeOfflineLine)this.m_Line_List.get(iSequence);
            this.m_Line.iSequence = iSequence;
            return true;
        }catch(Exception e){
            this.m_Line = null;
            return false;
        }
    }
    /**
     * Same lookup as fDetail_GetDtl, but without changing the selection; an invalid position
     * throws to the caller.
     */
    public StockTakeOfflineLine fDetail_GetDtl2(int iSequence){
        try{
            StockTakeOfflineLine obj = (StockTakeOfflineLine)this.m_Line_List.get(iSequence);
            obj.iSequence = iSequence;
            return obj;
        }catch(Exception e){
            throw e;
        }
    }
    public boolean fDetail_GetDtl_First(){
        try{
            if(this.m_Line_List.size() <= 0){
                this.m_Line = null;
            }else{
                this.m_Line = (StockTakeOfflineLine)this.m_Line_List.get(0);
                this.m_Line.iSequence = 0;
            }
            return true;
        }catch(Exception e){
            this.m_Line = null;
            return false;
        }
    }
    /**
     * Moves the selection back one place. It stays at index 0 when already first, and goes to
     * index 0 when the selected line is not in the list (indexOf gives -1). Example: from 3 it
     * moves to 2, and from 0 it stays at 0.
     */
    public boolean fDetail_GetDtl_Previous(){
        try{
            if(this.m_Line_List.size() <= 0){
                this.m_Line = null;
                return true;
            }
            int iPosition = this.m_Line_List.indexOf(this.m_Line);
            int newPosition = 0;
            if(iPosition < 0 || iPosition > this.m_Line_List.size() || iPosition == 0) newPosition = 0;
            else newPosition = iPosition - 1;

            this.m_Line = (StockTakeOfflineLine)this.m_Line_List.get(newPosition);
            this.m_Line.iSequence = newPosition;
            return true;
        }catch(Exception e){
            this.m_Line = null;
            return false;
        }
    }
    /**
     * Moves the selection forward one place. It stays on the last line when already there, and
     * jumps to the last line when the selected line is not in the list. Example: with five lines,
     * 1 becomes 2 and 4 stays 4.
     */
    public boolean fDetail_GetDtl_Next(){
        try{
            if(this.m_Line_List.size() <= 0){
                this.m_Line = null;
                return true;
            }

            int iPosition = this.m_Line_List.indexOf(this.m_Line);
            int newPosition = 0;
            if(iPosition < 0 || iPosition > this.m_Line_List.size() || iPosition== this.m_Line_List.size() - 1){
                //last
                newPosition = this.m_Line_List.size() - 1;
            }else{
                newPosition = iPosition + 1;
            }
            this.m_Line = (StockTakeOfflineLine)this.m_Line_List.get(newPosition);
            this.m_Line.iSequence = newPosition;
            return true;
        }catch(Exception e){
            this.m_Line = null;
            return false;
        }
    }
    public boolean fDetail_GetDtl_Last(){
        try{
            if(this.m_Line_List.size() <= 0 ){
                this.m_Line = null;
            }else{
                int iLast = this.m_Line_List.size() - 1;
                this.m_Line = (StockTakeOfflineLine)this.m_Line_List.get(iLast);
                this.m_Line.iSequence = iLast;
            }
            return true;
        }catch(Exception e){
            this.m_Line = null;
            return false;
        }
    }

    /**
     * Builds a header and its lines from a bill. Missing header keys become empty strings, but a
     * missing "lineList" makes getJSONArray throw. Lines are appended in array order with
     * iSequence set to their index, which differs from the front insertion of fDetail_AddToList.
     * Each line takes the header keys, and its price comes from RETAIL_LIST_PRICE. After the loop,
     * the first line is selected, or null when the array is empty.
     */
    public static StockTakeOfflineMas getBill(JSONObject jBill) throws Exception {
        try {

            StockTakeOfflineMas mas = new StockTakeOfflineMas();
            mas.sORG_ID = jBill.optString("ORG_ID", "");
            mas.sTAKE_ID = jBill.optString("TAKE_ID", "");
            mas.sSTORE_ID = jBill.optString("STORE_ID", "");
            mas.sEMP_ID = jBill.optString("EMP_ID", "");
            mas.sZONE_ID = jBill.optString("ZONE_ID", "");

            JSONArray jLineArray = jBill.getJSONArray("lineList");

            int itemsSize = jLineArray.length();

            for (int i = 0; i < itemsSize; i++) {

                JSONObject jLine = jLineArray.getJSONObject(i);

                StockTakeOfflineLine line = new StockTakeOfflineLine();
                line.sORG_ID = mas.sORG_ID;
                line.sTAKE_ID = mas.sTAKE_ID;
                line.sSTORE_ID = mas.sSTORE_ID;
                line.sEMP_ID = mas.sEMP_ID;
                line.sREC_KEY = jLine.optString("REC_KEY", "");
                line.iSequence = i;

                line.sPLU_ID = jLine.optString("PLU_ID", "");
                line.sSTK_ID = jLine.optString("STK_ID", "");
                line.sNAME = jLine.optString("NAME", "");
                line.sZONE_ID = jLine.optString("ZONE_ID", "");
                // A missing quantity becomes "0". Text that is not a decimal number throws
                // NumberFormatException from the BigDecimal constructor, which aborts the whole
                // bill.
                line.dTAKE_QTY = new BigDecimal(jLine.optString("TAKE_QTY", "0"));
                line.sUOM_ID = jLine.optString("UOM_ID", "");
                line.dLIST_PRICE = new BigDecimal(jLine.optString("RETAIL_LIST_PRICE", "0"));

                line.sSTKATTR1 = jLine.optString("STKATTR1", "");
                line.sSTKATTR2 = jLine.optString("STKATTR2", "");
                line.sSTKATTR3 = jLine.optString("STKATTR3", "");
                line.sSTKATTR4 = jLine.optString("STKATTR4", "");
                line.sSTKATTR5 = jLine.optString("STKATTR5", "");

                mas.m_Line_List.add(line);
            }

            mas.fCalulate();
            mas.fDetail_GetDtl_First();

            return mas;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Maps one JSON line the same way getBill does, copying the header keys from mas. The line is
     * not added to the list, and its iSequence stays 0.
     */
    public static  StockTakeOfflineLine getItem(StockTakeOfflineMas mas, JSONObject jLine) throws Exception{
        try {

            StockTakeOfflineLine line = new StockTakeOfflineLine();
            line.sORG_ID = mas.sORG_ID;
            line.sTAKE_ID = mas.sTAKE_ID;
            line.sSTORE_ID = mas.sSTORE_ID;
            line.sEMP_ID = mas.sEMP_ID;
            line.sREC_KEY = jLine.optString("REC_KEY", "");

            line.sPLU_ID = jLine.optString("PLU_ID", "");
            line.sSTK_ID = jLine.optString("STK_ID", "");
            line.sNAME = jLine.optString("NAME", "");
            line.sZONE_ID = jLine.optString("ZONE_ID", "");
            line.dTAKE_QTY = new BigDecimal(jLine.optString("TAKE_QTY", "0"));
            line.sUOM_ID = jLine.optString("UOM_ID", "");
            line.dLIST_PRICE = new BigDecimal(jLine.optString("RETAIL_LIST_PRICE", "0"));

            line.sSTKATTR1 = jLine.optString("STKATTR1", "");
            line.sSTKATTR2 = jLine.optString("STKATTR2", "");
            line.sSTKATTR3 = jLine.optString("STKATTR3", "");
            line.sSTKATTR4 = jLine.optString("STKATTR4", "");
            line.sSTKATTR5 = jLine.optString("STKATTR5", "");

            return line;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Scans in list order and selects the first line in zoneId whose stock code or PLU equals
     * sValue. The same code in another zone does not match, and a null sValue returns false
     * without scanning.
     */
    public boolean findPLU(String zoneId, String sValue) throws Exception{
        if(sValue == null) return false;
        try{

            int itemsSize = this.m_Line_List.size();
            for (int i = 0; i < itemsSize; i++) {
                StockTakeOfflineLine line = (StockTakeOfflineLine)this.m_Line_List.get(i);
                if(line.sZONE_ID.equals(zoneId) && ( line.sSTK_ID.equals(sValue) || line.sPLU_ID.equals(sValue) )){
                    this.fDetail_GetDtl(i);
                    return true;
                }
            }
            return false;
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * A match needs the zone, the stock code and all five attributes to be equal. Because line
     * attributes default to "", callers pass "" for unused attributes, and a null argument never
     * matches since String.equals(null) is false.
     */
    public boolean findSTK(String zoneId, String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3,
                           String sSTKATTR4, String sSTKATTR5) throws Exception{
        if(sSTK_ID == null) return false;
        try{

            int itemsSize = this.m_Line_List.size();
            for (int i = 0; i < itemsSize; i++) {
                StockTakeOfflineLine line = (StockTakeOfflineLine)this.m_Line_List.get(i);
                if(line.sZONE_ID.equals(zoneId) && line.sSTK_ID.equals(sSTK_ID) && line.sSTKATTR1.equals(sSTKATTR1) &&
                        line.sSTKATTR2.equals(sSTKATTR2) && line.sSTKATTR3.equals(sSTKATTR3) &&
                        line.sSTKATTR4.equals(sSTKATTR4) && line.sSTKATTR5.equals(sSTKATTR5)){
                    this.fDetail_GetDtl(i);
                    return true;
                }
            }
            return false;
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Requires a selected line. It records qty as pending and returns the UPDATE text, while the
     * counted quantity stays unchanged until completeModifyTAKE_QTY runs. A null qty throws before
     * anything is recorded.
     */
    public String startModifyTAKE_QTY(BigDecimal qty) throws Exception{
        try{
            if(qty == null) throw new Exception("qty is null");

            this.m_Line.dTAKE_QTY_TEMP = qty;

            String statement = "update STKTAKETMP"
                    + " set TAKE_QTY = " + this.m_Line.dTAKE_QTY_TEMP
                    + " where REC_KEY = " + this.m_Line.sREC_KEY;

            return statement;
        }catch(Exception e){
            throw e;
        }
    }
    /**
     * Makes the pending quantity the counted one. It is meant to follow a successful run of the
     * statement from startModifyTAKE_QTY, so that memory matches the table.
     */
    public boolean completeModifyTAKE_QTY() throws Exception{
        try{
            this.m_Line.dTAKE_QTY = this.m_Line.dTAKE_QTY_TEMP;
            this.fCalulate();
            return true;
        }catch(Exception e){
            throw e;
        }
    }


    /**
     * Throws when nothing is selected. Otherwise it returns the delete text for the selected
     * line's REC_KEY and leaves the list untouched.
     */
    public String startDelete() throws Exception{
        try{
            if(this.m_Line == null) throw new Exception("line is null");

            String statement = "delete STKTAKETMP where REC_KEY = " + this.m_Line.sREC_KEY;

            return statement;
        }catch(Exception e){
            throw e;
        }
    }
    /**
     * Removes the selected line and moves the selection as fDetail_Delete does. Its boolean result
     * is not passed on, so this method returns true whenever nothing throws.
     */
    public boolean completeDelete() throws Exception{
        try{
            this.fDetail_Delete();
            return true;
        }catch(Exception e){
            throw e;
        }
    }


    /**
     * Throws "No line" when the list is empty. Otherwise it builds a delete limited to this
     * header's organisation, take, store and employee, with quotes doubled. The zone is not in the
     * filter, and only rows whose rec_key_ref is null are matched.
     */
    public String startClear() throws Exception{
        try{
            if(this.m_Line_List.size() <= 0) throw new Exception("No line");

            String statement = "delete from STKTAKETMP"
                    + " where ORG_ID = '" + this.sORG_ID.replaceAll("'", "''") + "'"
                    + " and TAKE_ID = '" + this.sTAKE_ID.replaceAll("'", "''") + "'"
                    + " and STORE_ID = '" + this.sSTORE_ID.replaceAll("'", "''") + "'"
                    + " and EMP_ID = '" + this.sEMP_ID.replaceAll("'", "''") + "'"
                    + " and rec_key_ref is null";

            return statement;
        }catch(Exception e){
            throw e;
        }
    }
    /**
     * Empties the lines and the selection once the clear statement has run.
     */
    public boolean completeClear() throws Exception{
        try{
            this.fInit();
            return true;
        }catch(Exception e){
            throw e;
        }
    }

    public String getsORG_ID() {
        return sORG_ID;
    }

    public void setsORG_ID(String sORG_ID) {
        this.sORG_ID = sORG_ID;
    }

    public String getsTAKE_ID() {
        return sTAKE_ID;
    }

    public void setsTAKE_ID(String sTAKE_ID) {
        this.sTAKE_ID = sTAKE_ID;
    }

    public String getsSTORE_ID() {
        return sSTORE_ID;
    }

    public void setsSTORE_ID(String sSTORE_ID) {
        this.sSTORE_ID = sSTORE_ID;
    }

    public String getsEMP_ID() {
        return sEMP_ID;
    }

    public void setsEMP_ID(String sEMP_ID) {
        this.sEMP_ID = sEMP_ID;
    }

    public String getsZONE_ID() {
        return sZONE_ID;
    }

    public void setsZONE_ID(String sZONE_ID) {
        this.sZONE_ID = sZONE_ID;
    }

    public StockTakeOfflineLine getM_Line() {
        return m_Line;
    }

    public void setM_Line(StockTakeOfflineLine m_Line) {
        this.m_Line = m_Line;
    }

    /**
     * Returns the list object itself, so changes made through it change this header's lines.
     */
    public ArrayList getM_Line_List() {
        return m_Line_List;
    }

    public void setM_Line_List(ArrayList m_Line_List) {
        this.m_Line_List = m_Line_List;
    }

}
