/*
 * Keeps one stock take in memory: header identifiers, an ordered list of CStockTakeLine rows, a
 * current-line cursor (m_Line) and the summed take quantity. getBill builds it from a JSON payload
 * and getItem builds single lines that callers add with fDetail_AddToList. The navigation, find
 * and delete methods all work by moving m_Line, so later calls act on whichever line was last
 * selected. Changes to stored rows come in pairs: a start method returns the SQL text for the
 * STKTAKETMP table, and the matching complete method then applies the same change to the in-memory
 * list and total.
 */
package com.bririren.epb_handheld.stocktake;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CStockTake implements Serializable {

    public String sORG_ID = "";
    public String sTAKE_ID = "";
    public String sSTORE_ID = "";
    public String sEMP_ID = "";
    public String sZONE_ID = "";

    /**
     * Sum of dTAKE_QTY over every line in m_Line_List, rebuilt by fCalulate after any change to
     * the list or to a line quantity.
     */
    BigDecimal dTAKE_QTY_TOTAL = new BigDecimal(0);

    /**
     * Current line cursor; null when the list is empty or a lookup failed, and it may also hold a
     * line built by fDetail_Addnew that is not yet in the list.
     */
    public CStockTakeLine m_Line;
    /**
     * Raw list whose elements are cast to CStockTakeLine everywhere, so anything else added here
     * makes those casts throw.
     */
    public ArrayList m_Line_List = new ArrayList();

    /**
     * Empties the list and drops the cursor without touching the header identifiers.
     */
    public boolean fInit() {
        try {
            m_Line_List.clear();
            m_Line = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    //region check

    public int fCompleteCheck() {

        if(m_Line_List.size() <= 0){
            return 1;

        }
        return 0;
    }

    //endregion

    //region calulate

    public boolean fCalulate() {

        int iListSize = m_Line_List.size();

        CStockTakeLine m_Line_I;
        BigDecimal dTAKE_QTY_I;

        dTAKE_QTY_I = BigDecimal.ZERO;

        for (int iI = 0; iI < iListSize; iI++) {
            m_Line_I = (CStockTakeLine) (m_Line_List.get(iI));
            dTAKE_QTY_I = dTAKE_QTY_I.add(m_Line_I.dTAKE_QTY);
        }

        dTAKE_QTY_TOTAL = dTAKE_QTY_I;

        return true;
    }

    //endregion

    //region detail

    public boolean fDetail_Addnew() {
        try {
            m_Line = new CStockTakeLine();
            m_Line.sORG_ID = sORG_ID;
            m_Line.sTAKE_ID = sTAKE_ID;
            m_Line.sSTORE_ID = sSTORE_ID;
            m_Line.sEMP_ID = sEMP_ID;

            return true;

        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * Inserts the current line at index 0, so the newest line is listed first and every existing
     * line shifts up by one. Their stored iSequence is not changed until they are selected again.
     * The insert happens before the total, so a false return can still leave the line in the list.
     */
    public boolean fDetail_AddToList() {
        try {
            m_Line_List.add(0, m_Line);
            if(fCalulate()){

                return true;

            }else{

                return false;

            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Same as the no-argument form, but the given line also becomes the current line.
     */
    public boolean fDetail_AddToList(CStockTakeLine m_LineTemp) {
        try {
            m_Line_List.add(0, m_LineTemp);
            m_Line = m_LineTemp;

            if(fCalulate()){

                return true;

            }else{

                return false;

            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes the line at iSequence, then selects a neighbour. Example: with 3 lines, deleting
     * index 2 leaves 2 lines, index 2 is now out of range, so index 1 is selected. Deleting the
     * only line leaves m_Line null. A bad index makes get throw, which returns false with nothing
     * removed. The total is not recomputed here.
     */
    public boolean fDetail_Delete(int iSequence) {
        try {
            m_Line = (CStockTakeLine) m_Line_List.get(iSequence);
            m_Line_List.remove(iSequence);

            //select the line now at this position, or the last line, or none
            if (iSequence >= 0 && iSequence < m_Line_List.size()) {
                fDetail_GetDtl(iSequence);
            } else if (m_Line_List.size() > 0) {
                fDetail_GetDtl(m_Line_List.size() - 1);

            } else {

                m_Line = null;
            }

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes the current line. Having no current line counts as success. indexOf compares by
     * identity because CStockTakeLine does not override equals, so a line that is equal in content
     * but not in the list gives false.
     */
    public boolean fDetail_Delete() {

        try {
            if(m_Line == null){
                return true;
            }

            int iSequence = m_Line_List.indexOf(m_Line);
            if (iSequence < 0) {
                return false;
            }

            return fDetail_Delete(iSequence);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Selects the line at iSequence and records that index on it. An out-of-range index clears the
     * cursor and returns false.
     */
    public boolean fDetail_GetDtl(int iSequence) {

        try {
            m_Line = (CStockTakeLine)(m_Line_List.get(iSequence));
            m_Line.iSequence = iSequence;
            return true;

        } catch (Exception ex) {

            m_Line = null;
            return false;
        }
    }

    /**
     * Returns the line at iSequence without moving the cursor, but still stamps its iSequence. An
     * out-of-range index propagates IndexOutOfBoundsException to the caller.
     */
    public CStockTakeLine fDetail_GetDtl2(int iSequence){

        try{
            CStockTakeLine m_LineTemp = (CStockTakeLine)(m_Line_List.get(iSequence));
            m_LineTemp.iSequence = iSequence;

            return m_LineTemp;

        }catch(Exception ex){
            throw ex;
        }
    }

    public boolean fDetail_GetDtl_First() {

        try {

            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            m_Line = (CStockTakeLine)(m_Line_List.get(0));
            m_Line.iSequence = 0;

            return true;

        } catch (Exception ex) {

            m_Line = null;

            return false;
        }
    }

    /**
     * Moves the cursor one line toward index 0 and stops at the first line. If the current line is
     * not found in the list (null or already removed), indexOf gives -1 and the first line is
     * chosen. Example: current at index 3 selects index 2; current at 0 stays at 0.
     */
    public boolean fDetail_GetDtl_Previous() {

        try {
            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            int iSequence = 0;

            //get iSequence
            iSequence = m_Line_List.indexOf(m_Line);
            if(iSequence < 0 || iSequence > m_Line_List.size() || iSequence==0){
                iSequence = 0;
            }else{
                iSequence = iSequence - 1;
            }

            //get record
            m_Line = (CStockTakeLine)(m_Line_List.get(iSequence));
            m_Line.iSequence = iSequence;

            return true;

        } catch (Exception ex) {

            m_Line = null;
            return false;
        }
    }

    /**
     * Mirror of the previous-line move. A line not found in the list, or already the last line,
     * selects the last line. Example: with 5 lines and the current line at index 2, index 3 is
     * selected; at index 4 it stays at 4.
     */
    public boolean fDetail_GetDtl_Next() {

        try {
            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            int iSequence = 0;

            //get iSequence
            iSequence = m_Line_List.indexOf(m_Line);
            if(iSequence < 0 || iSequence > m_Line_List.size() || iSequence==(m_Line_List.size()-1)){
                iSequence = m_Line_List.size()-1;
            }else{
                iSequence = iSequence + 1;
            }

            //get record
            m_Line = (CStockTakeLine)(m_Line_List.get(iSequence));
            m_Line.iSequence = iSequence;

            return true;

        } catch (Exception ex) {

            m_Line = null;
            return false;
        }
    }

    public boolean fDetail_GetDtl_Last() {

        try {

            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            int iSequence = 0;

            iSequence = m_Line_List.size()-1;

            m_Line = (CStockTakeLine)(m_Line_List.get(iSequence));
            m_Line.iSequence = iSequence;

            return true;

        } catch (Exception ex) {

            m_Line = null;

            return false;
        }
    }

    //endregion

    public static CStockTake getBill(JSONObject jObject)throws Exception{
        try{

            CStockTake m_Vou = new CStockTake();

            m_Vou.sORG_ID = jObject.optString("ORG_ID","");
            m_Vou.sTAKE_ID = jObject.optString("TAKE_ID","");
            m_Vou.sSTORE_ID = jObject.optString("STORE_ID","");
            m_Vou.sEMP_ID = jObject.optString("EMP_ID","");
            m_Vou.sZONE_ID = jObject.optString("ZONE_ID","");

            JSONArray jArray = jObject.getJSONArray("lineList");
            int iLength = jArray.length();
            for(int iI=0; iI<iLength; iI++){

                JSONObject jLine = jArray.getJSONObject(iI);

                CStockTakeLine m_Line = new CStockTakeLine();

                m_Line.sORG_ID = m_Vou.sORG_ID;
                m_Line.sTAKE_ID = m_Vou.sTAKE_ID;
                m_Line.sSTORE_ID = m_Vou.sSTORE_ID;
                m_Line.sEMP_ID = m_Vou.sEMP_ID;
                m_Line.sREC_KEY = jLine.optString("REC_KEY","");
                m_Line.iSequence = iI;
                m_Line.sPLU_ID = jLine.optString("PLU_ID","");
                m_Line.sSTK_ID = jLine.optString("STK_ID","");
                m_Line.sNAME = jLine.optString("NAME","");
                m_Line.sZONE_ID = jLine.optString("ZONE_ID","");
                m_Line.dTAKE_QTY = new BigDecimal(jLine.optString("TAKE_QTY","0"));
                m_Line.sUOM_ID = jLine.optString("UOM_ID","");
                m_Line.dLIST_PRICE = new BigDecimal(jLine.optString("RETAIL_LIST_PRICE","0"));

                m_Line.sSTKATTR1 = jLine.optString("STKATTR1","");
                m_Line.sSTKATTR2 = jLine.optString("STKATTR2","");
                m_Line.sSTKATTR3 = jLine.optString("STKATTR3","");
                m_Line.sSTKATTR4 = jLine.optString("STKATTR4","");
                m_Line.sSTKATTR5 = jLine.optString("STKATTR5","");

                m_Vou.m_Line_List.add(m_Line);
            }

            // The total is computed and the first line is selected only after every line is
            // loaded, so a parse failure partway through returns no object at all.
            m_Vou.fCalulate();
            m_Vou.fDetail_GetDtl_First();

            return m_Vou;


        } catch (Exception ex) {

            throw ex;
        }
    }

    /**
     * Maps one JSON line onto a new CStockTakeLine that shares the header ids of m_Vou. The line
     * is neither added to the list nor given a sequence, so the caller must add it, for example
     * with fDetail_AddToList(line).
     */
    public static CStockTakeLine getItem(CStockTake m_Vou, JSONObject jLine)throws Exception{
        try{

            CStockTakeLine m_Line = new CStockTakeLine();

            m_Line.sORG_ID = m_Vou.sORG_ID;
            m_Line.sTAKE_ID = m_Vou.sTAKE_ID;
            m_Line.sSTORE_ID = m_Vou.sSTORE_ID;
            m_Line.sEMP_ID = m_Vou.sEMP_ID;
            m_Line.sREC_KEY = jLine.optString("REC_KEY","");
            m_Line.sPLU_ID = jLine.optString("PLU_ID","");
            m_Line.sSTK_ID = jLine.optString("STK_ID","");
            m_Line.sNAME = jLine.optString("NAME","");
            m_Line.sZONE_ID = jLine.optString("ZONE_ID","");
            m_Line.dTAKE_QTY = new BigDecimal(jLine.optString("TAKE_QTY","0"));
            m_Line.sUOM_ID = jLine.optString("UOM_ID","");
            m_Line.dLIST_PRICE = new BigDecimal(jLine.optString("RETAIL_LIST_PRICE","0"));

            m_Line.sSTKATTR1 = jLine.optString("STKATTR1","");
            m_Line.sSTKATTR2 = jLine.optString("STKATTR2","");
            m_Line.sSTKATTR3 = jLine.optString("STKATTR3","");
            m_Line.sSTKATTR4 = jLine.optString("STKATTR4","");
            m_Line.sSTKATTR5 = jLine.optString("STKATTR5","");

            return m_Line;


        } catch (Exception ex) {

            throw ex;
        }
    }

    /**
     * Selects the first line, in list order, whose zone equals psZONE_ID and whose stock id or PLU
     * equals the scanned code. A null zone never matches, because equals(null) is false.
     */
    public boolean findPLU(String psZONE_ID, String psPLUorSTK)throws Exception{

        if(psPLUorSTK == null){
            return false;
        }

        try{

            int iListSize = m_Line_List.size();
            CStockTakeLine m_Line_I;

            for(int iI=0;iI<iListSize;iI++){
                m_Line_I = (CStockTakeLine)m_Line_List.get(iI);
                if(m_Line_I.sZONE_ID.equals(psZONE_ID) == false){
                    continue;
                }
                if(m_Line_I.sSTK_ID.equals(psPLUorSTK) || m_Line_I.sPLU_ID.equals(psPLUorSTK)) {
                    fDetail_GetDtl(iI);
                    return true;
                }
            }

            return false;

        }catch(Exception ex){
            throw  ex;
        }
    }

    /**
     * Like findPLU, but matches only on the stock id plus all five attribute values exactly; a
     * null attribute argument never matches.
     */
    public boolean findSTK(String psZONE_ID,
                           String psSTK,
                           String psSTKATTR1,
                           String psSTKATTR2,
                           String psSTKATTR3,
                           String psSTKATTR4,
                           String psSTKATTR5)throws Exception{

        if(psSTK == null){
            return false;
        }

        try{

            int iListSize = m_Line_List.size();
            CStockTakeLine m_Line_I;

            for(int iI=0;iI<iListSize;iI++){
                m_Line_I = (CStockTakeLine)m_Line_List.get(iI);
                if(m_Line_I .sZONE_ID.equals(psZONE_ID) == false){
                    continue;
                }
                if(m_Line_I.sSTK_ID.equals(psSTK)
                        && m_Line_I.sSTKATTR1.equals(psSTKATTR1)
                        && m_Line_I.sSTKATTR2.equals(psSTKATTR2)
                        && m_Line_I.sSTKATTR3.equals(psSTKATTR3)
                        && m_Line_I.sSTKATTR4.equals(psSTKATTR4)
                        && m_Line_I.sSTKATTR5.equals(psSTKATTR5)
                        ) {

                    fDetail_GetDtl(iI);
                    return true;
                }
            }

            return false;

        }catch(Exception ex){
            throw  ex;
        }
    }

    /**
     * Stages the new quantity on the current line and returns the UPDATE text. dTAKE_QTY is
     * unchanged until completeModifyTAKE_QTY runs. toPlainString keeps exponents out of the SQL,
     * e.g. 1E+3 is written as 1000. A null cursor or a non-numeric REC_KEY throws, but in the
     * second case only after the staged value is already set.
     */
    public String startModifyTAKE_QTY(BigDecimal pdTAKE_QTY_TEMP)throws Exception{

        if(pdTAKE_QTY_TEMP == null){
            throw new Exception("qty is null");
        }

        try {

            m_Line.dTAKE_QTY_TEMP = pdTAKE_QTY_TEMP;

            String sSql = "update STKTAKETMP set TAKE_QTY = " + m_Line.dTAKE_QTY_TEMP.toPlainString() + " where REC_KEY = " + recKeyLiteral(m_Line.sREC_KEY);

            return sSql;

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Copies the staged quantity into the current line and recomputes the total. It must follow
     * startModifyTAKE_QTY for the same line, or it copies whatever dTAKE_QTY_TEMP last held
     * (initially zero).
     */
    public boolean completeModifyTAKE_QTY()throws Exception{

        try{

            m_Line.dTAKE_QTY = m_Line.dTAKE_QTY_TEMP;
            fCalulate();

            return true;

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Returns the DELETE text for the current line's row; the list changes only in completeDelete.
     */
    public String startDelete()throws Exception{

        if(m_Line == null){
            throw new Exception("line is null");
        }

        try {

            String sSql = "delete STKTAKETMP where REC_KEY = " + recKeyLiteral(m_Line.sREC_KEY);

            return sSql;

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Renders REC_KEY as a plain unquoted number, e.g. " 00123 " becomes 123 and "12.50" stays
     * 12.50. Text that is not numeric throws NumberFormatException, so only a number is placed
     * into the statement.
     */
    private static String recKeyLiteral(String psREC_KEY) throws Exception {
        if (psREC_KEY == null) {
            throw new Exception("rec key is null");
        }
        return new BigDecimal(psREC_KEY.trim()).toPlainString();
    }

    /**
     * Removes the current line and selects a neighbour. It returns true even when fDetail_Delete
     * reports false.
     */
    public boolean completeDelete()throws Exception{

        try {

            fDetail_Delete();

            return true;

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Builds one DELETE covering all rows for this org, take, store and employee that have no
     * rec_key_ref; zone is not part of the filter. Each single quote in an id is doubled for the
     * SQL literal, e.g. O'Neil becomes O''Neil. An empty list throws before any SQL is built.
     */
    public String startClear()throws Exception{

        if(m_Line_List.size() <= 0){
            throw new Exception("No line");
        }

        try {

            String sSql = "delete from STKTAKETMP " +
                    "where ORG_ID = '" + sORG_ID.replaceAll("'","''") + "' " +
                    "and TAKE_ID = '" + sTAKE_ID.replaceAll("'","''") + "' " +
                    "and STORE_ID = '" + sSTORE_ID.replaceAll("'","''") + "' " +
                    "and EMP_ID = '" + sEMP_ID.replaceAll("'","''") + "' " +
                    "and rec_key_ref is null";

            return sSql;

        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Empties the in-memory list and cursor to match the cleared rows.
     */
    public boolean completeClear()throws Exception{

        try {

            fInit();

            return true;

        }catch(Exception ex){
            throw ex;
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

    public CStockTakeLine getM_Line() {
        return m_Line;
    }

    public void setM_Line(CStockTakeLine m_Line) {
        this.m_Line = m_Line;
    }

    public ArrayList getM_Line_List() {
        return m_Line_List;
    }

    /**
     * Replaces the list as given; the total and the cursor are not recalculated.
     */
    public void setM_Line_List(ArrayList m_Line_List) {
        this.m_Line_List = m_Line_List;
    }
}
