/*
 * Models one bin-transfer document as a header with a list of detail lines and a current-line
 * cursor, for a handheld client that sends its own SQL elsewhere. getBill builds the header and
 * lines from JSON, recalculates the header totals and puts the cursor on the first line. The
 * navigation and find methods only move the cursor (m_Line) and stamp the chosen line's iSequence
 * with its list index. Edits come in pairs: a start method returns an SQL string for the caller to
 * run, and the matching complete method then applies the same change in memory, so the two must be
 * called in that order for the same current line.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Header fields are public and mutable; most methods work on the shared m_Line_List and m_Line
 * pair, so callers must not keep stale indexes across adds or deletes.
 */
public class HH_BINTRANS_MAS implements Serializable {

    /**
     * Copied into new lines as their master key, and passed through toSqlNumber in startClear, so
     * it must parse as a number by the time that runs.
     */
    public String sREC_KEY = "";
    public String sHH_TYPE = "";
    public String sORG_ID = "";
    public String sLOC_ID = "";
    public String sUSER_ID = "";
    public String sUSER_NAME = "";
    
    public String sSRC_APP_CODE = "";
    public String sSRC_DOC_ID = "";
    public String sSRC_REC_KEY = "";
    public String sDOC_ID = "";
    public String sDOC_DATE = "";
    public String sSTATUS = "";
    public String sREMARK = "";

    public String sBIN_ID = "";
    public String sLINE_TYPE = "";
    public String sPLU_ID = "";
    public String sSTK_ID = "";
    public String sNAME = "";
    public String sMODEL = "";
    public String sUOM_ID = "";
    public String sUOM_ID_NAME = "";
    public String sDEF_BIN_ID = "";
    public String sSTKATTR1_ID = "";
    public String sSTKATTR1 = "";
    public String sSTKATTR2_ID = "";
    public String sSTKATTR2 = "";
    public String sSTKATTR3_ID = "";
    public String sSTKATTR3 = "";
    public String sSTKATTR4_ID = "";
    public String sSTKATTR4 = "";
    public String sSTKATTR5_ID = "";
    public String sSTKATTR5 = "";
    
    /**
     * "N" is the default here and also the fallback getBill uses when a flag key is absent, so
     * both paths agree.
     */
    public String sBATCH1_CONT_FLG = "N";
    public String sBATCH2_CONT_FLG = "N";
    public String sBATCH3_CONT_FLG = "N";
    public String sBATCH4_CONT_FLG = "N";
    public String sSRN_CONT_FLG = "N";
    
    /**
     * The four totals and iPICK_ITEM_TOTAL are written only by fCalulate and clone; any value set
     * directly is overwritten at the next recalculation.
     */
    public BigDecimal dSRC_STK_QTY_TOTAL = BigDecimal.ZERO;
    public BigDecimal dSTK_QTY_TOTAL = BigDecimal.ZERO;
    public BigDecimal dPICK_STK_QTY_TOTAL =BigDecimal.ZERO;
    public BigDecimal dTOTAL = BigDecimal.ZERO;
    public int iPICK_ITEM_TOTAL = 0;
    /**
     * Ordered detail lines; list positions are the indexes that the navigation, delete and find
     * methods use and store in each line's iSequence.
     */
    public ArrayList<HH_BINTRANS_DTL> m_Line_List = new ArrayList<HH_BINTRANS_DTL>();
    /**
     * Current line cursor; it may be null (empty list or after a failed lookup) or, right after
     * fDetail_Addnew, a line that is not yet in the list.
     */
    public HH_BINTRANS_DTL m_Line;
    
    /**
     * Drops every line and the cursor but leaves header fields and totals unchanged; completeClear
     * relies on this.
     */
    public boolean fInit(){
        try {
            m_Line_List.clear();
            m_Line = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies header fields and totals into a new instance; the copy starts with its own empty line
     * list and a null cursor, and the BigDecimal totals can be shared because BigDecimal is
     * immutable.
     */
    @Override
    public HH_BINTRANS_MAS clone(){
            HH_BINTRANS_MAS m = new HH_BINTRANS_MAS();

            m.sREC_KEY = this.sREC_KEY;
            m.sHH_TYPE = this.sHH_TYPE;
            m.sORG_ID = this.sORG_ID;
            m.sLOC_ID = this.sLOC_ID;
            m.sUSER_ID = this.sUSER_ID;
            m.sUSER_NAME = this.sUSER_NAME;
            m.sSRC_APP_CODE = this.sSRC_APP_CODE;
            m.sSRC_DOC_ID = this.sSRC_DOC_ID;
            m.sSRC_REC_KEY = this.sSRC_REC_KEY;

            m.sDOC_ID = this.sDOC_ID;
            m.sDOC_DATE = this.sDOC_DATE;
            m.sREMARK = this.sREMARK;
            m.sSTATUS = this.sSTATUS;

            m.sBIN_ID = this.sBIN_ID;
            m.sLINE_TYPE = this.sLINE_TYPE;
            m.sPLU_ID = this.sPLU_ID;
            m.sSTK_ID = this.sSTK_ID;
            m.sNAME = this.sNAME;
            m.sMODEL = this.sMODEL;
            m.sUOM_ID = this.sUOM_ID;
            m.sUOM_ID_NAME = this.sUOM_ID_NAME;
            m.sDEF_BIN_ID = this.sDEF_BIN_ID;
            m.sSTKATTR1_ID = this.sSTKATTR1_ID;
            m.sSTKATTR1 = this.sSTKATTR1;
            m.sSTKATTR2_ID = this.sSTKATTR2_ID;
            m.sSTKATTR2 = this.sSTKATTR2;
            m.sSTKATTR3_ID = this.sSTKATTR3_ID;
            m.sSTKATTR3 = this.sSTKATTR3;
            m.sSTKATTR4_ID = this.sSTKATTR4_ID;
            m.sSTKATTR4 = this.sSTKATTR4;
            m.sSTKATTR5_ID = this.sSTKATTR5_ID;
            m.sSTKATTR5 = this.sSTKATTR5;

            m.sBATCH1_CONT_FLG = this.sBATCH1_CONT_FLG;
            m.sBATCH2_CONT_FLG = this.sBATCH2_CONT_FLG;
            m.sBATCH3_CONT_FLG = this.sBATCH3_CONT_FLG;
            m.sBATCH4_CONT_FLG = this.sBATCH4_CONT_FLG;
            m.sSRN_CONT_FLG = this.sSRN_CONT_FLG;
           

            m.dSRC_STK_QTY_TOTAL =dSRC_STK_QTY_TOTAL;
            m.dSTK_QTY_TOTAL = dSTK_QTY_TOTAL;
            m.dPICK_STK_QTY_TOTAL = dPICK_STK_QTY_TOTAL;
            m.dTOTAL = dTOTAL;
            m.iPICK_ITEM_TOTAL = iPICK_ITEM_TOTAL;

            return m;
    }
    
    /**
     * Returns 1 when the document has no lines and 0 otherwise.
     */
    public int fCompleteCheck1(){
        if(m_Line_List.size() <= 0){
            return 1;
        }
        return 0;
    }
    
    /**
     * Returns 0 for any input state, as does fCompleteCheck3.
     */
    public int fCompleteCheck2(){
         
        return 0;
    }
    
    public int fCompleteCheck3(){
         
        return 0;
    }
    
    /**
     * Returns 1 for any input state.
     */
    public int fCompleteCheckPackBox(){
        return 1;
    }

     /**
      * Rebuilds the header totals from the lines: each line is counted once and its dSTK_QTY is
      * added to both the pick total and the stock total, while the source total and dTOTAL are
      * reset to zero. For example, lines with quantities 2 and 3.5 give iPICK_ITEM_TOTAL 2, both
      * quantity totals 5.5, and 0 for the other two.
      */
     public boolean fCalulate(){

        BigDecimal temp_dSRC_STK_QTY_TOTAL =BigDecimal.ZERO;
        BigDecimal temp_dSTK_QTY_TOTAL =BigDecimal.ZERO;
        BigDecimal temp_dPICK_STK_QTY_TOTAL =BigDecimal.ZERO;
        BigDecimal temp_dTOTAL = BigDecimal.ZERO;
        int temp_iPICK_ITEM_TOTAL = 0;
        
        HH_BINTRANS_DTL line;

        int dtl_size = m_Line_List.size();

        for (int iIndex = 0; iIndex < dtl_size; iIndex++) {

            line = m_Line_List.get(iIndex);
            // Each line runs its own calculation before its quantity is read, so the sum uses the
            // line's values after that call.
            line.fCaculate();
            temp_iPICK_ITEM_TOTAL++;
            temp_dPICK_STK_QTY_TOTAL = temp_dPICK_STK_QTY_TOTAL.add(line.dSTK_QTY);
            
            temp_dSTK_QTY_TOTAL = temp_dSTK_QTY_TOTAL.add(line.dSTK_QTY);
            
        }
        
        // Totals are assigned only after the loop; there is no catch here, so if a line throws
        // midway the exception reaches the caller and the header keeps its previous totals.
        this.dPICK_STK_QTY_TOTAL = temp_dPICK_STK_QTY_TOTAL;
        this.iPICK_ITEM_TOTAL = temp_iPICK_ITEM_TOTAL;
        this.dSTK_QTY_TOTAL = temp_dSTK_QTY_TOTAL;
        this.dSRC_STK_QTY_TOTAL = temp_dSRC_STK_QTY_TOTAL;
        this.dTOTAL = temp_dTOTAL;

        return true;
    }

    /**
     * Creates a blank line keyed to this header and makes it the cursor without adding it to the
     * list; fDetail_AddToList() must follow to store it.
     */
    public boolean fDetail_Addnew(){

        try{

            HH_BINTRANS_DTL Line = new HH_BINTRANS_DTL();

            // Both key fields of the new line take the header's REC_KEY, so it must be set before
            // this call.
            Line.sMAIN_REC_KEY = this.sREC_KEY;
            Line.sMAS_REC_KEY = this.sREC_KEY;

            this.m_Line = Line;

            return true;
        }

        catch(Exception e){

            return false;
        }
    }  

    /**
     * Appends whatever the cursor holds (normally the line from fDetail_Addnew) and recalculates
     * totals; the cursor stays on that line.
     */
    public boolean fDetail_AddToList(){

        try {
            m_Line_List.add(m_Line);
            this.fCalulate();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends the given line, makes it the cursor and recalculates; completeNewItem goes through
     * this overload.
     */
    public boolean fDetail_AddToList(HH_BINTRANS_DTL oLine){

        try {
            m_Line_List.add(oLine);
            m_Line = oLine;
            this.fCalulate();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the line at the index, recalculates, then moves the cursor to the line that slid
     * into that index, or to the new last line, or to null when the list is empty. With three
     * lines, deleting index 1 selects the former index 2; deleting index 2 selects index 1. An
     * out-of-range index throws from get and returns false with the list unchanged.
     */
    public boolean fDetail_Delete(int iLine){

        try{  
            // get runs before remove so an invalid index fails before anything is removed.
            m_Line = m_Line_List.get(iLine);
            m_Line_List.remove(iLine);
            this.fCalulate();

            // The check uses the size after removal, so the index now names the following line
            // when one exists.
            if(iLine >= 0 && iLine < m_Line_List.size()){
                fDetail_GetDtl(iLine);
            }
            else if (m_Line_List.size() > 0){
                fDetail_GetDtl(m_Line_List.size() - 1);
            } else {
                m_Line = null;
            }

            return true;

        }
        catch (Exception e){
            return false;
        }

    } 

    /**
     * Deletes the cursor line by locating it in the list; a null cursor counts as success, while a
     * cursor not found in the list returns false.
     */
    public boolean fDetail_Delete(){

        try{

            if (m_Line == null){

                return true;
            }

            int iLine = m_Line_List.indexOf(m_Line);

            if (iLine >= 0){

                return this.fDetail_Delete(iLine);

            }

            else{

                return false;
            }

        }
        catch (Exception e) {
            return false;
        }
    }  

    /**
     * Moves the cursor to the index and writes that index into the line's iSequence; an invalid
     * index clears the cursor and returns false.
     */
    public boolean fDetail_GetDtl(int iLine){

        try{

            m_Line = m_Line_List.get(iLine);
            m_Line.iSequence = iLine;

            return true;
        }
        catch(Exception e){
            m_Line = null;
            return false;
        }
    }  

    /**
     * Finds the given line with indexOf and selects it; when not found it returns false and leaves
     * the cursor as it was.
     */
    public boolean fDetail_GetDtl(HH_BINTRANS_DTL oLine){

        try{

            int iLine = m_Line_List.indexOf(oLine);

            if (iLine >= 0){

                return this.fDetail_GetDtl(iLine);
            }

            else{

                return false;
            }
        }
        catch (Exception e) {
            m_Line = null;
            return false;
        }
    }  
    
    /**
     * Returns the line at the index and stamps its iSequence, but does not move the cursor; an
     * invalid index rethrows the list's exception.
     */
    public HH_BINTRANS_DTL fDetail_GetDtl2(int iLine){

        try{

            HH_BINTRANS_DTL line  = m_Line_List.get(iLine);
            line.iSequence = iLine;

            return line;
        }
        catch(Exception e){     
            throw e;
        }
    } 

    /**
     * An empty list counts as success with a null cursor, so callers must check m_Line rather than
     * the return value.
     */
    public boolean fDetail_GetDtl_First(){

        try{

            if(m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            m_Line = m_Line_List.get(0);
            m_Line.iSequence = 0;

            return true;
        }

        catch(Exception e){
            m_Line = null;
            return false;
        }
    } 

    /**
     * Steps the cursor back one line. With three lines and the cursor at index 2, it moves to 1;
     * at index 0 it stays at 0.
     */
    public boolean fDetail_GetDtl_Previous(){

        try{

            if (m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            int iLine = m_Line_List.indexOf(m_Line);

            // A cursor that is null or not in the list gets index -1 here and falls back to the
            // first line instead of failing.
            if (iLine < 0 || iLine > m_Line_List.size() || iLine == 0){
                iLine = 0;
            }
            else {
                iLine--;
            }

            m_Line = m_Line_List.get(iLine);
            m_Line.iSequence = iLine;

            return true;
        }

        catch(Exception e){
                m_Line = null;
                return false;
        }
    } 

    /**
     * Steps the cursor forward one line. With three lines and the cursor at 1, it moves to 2; at 2
     * it stays on the last line.
     */
    public boolean fDetail_GetDtl_Next(){

        try{

            if (m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            int iLine = m_Line_List.indexOf(m_Line);

            // A cursor not found in the list falls back to the last line, mirroring the
            // previous-line case.
            if (iLine < 0 || iLine > m_Line_List.size() || iLine == m_Line_List.size() - 1){
                    iLine =  m_Line_List.size() - 1;
            }
            else {
                iLine++;
            }

            m_Line = m_Line_List.get(iLine);
            m_Line.iSequence = iLine;

            return true;
        }

        catch(Exception e){
                m_Line = null;
                return false;
        }
    } 

    /**
     * An empty list returns true with a null cursor; otherwise it selects index size - 1.
     */
    public boolean fDetail_GetDtl_Last(){

        try{

            if (m_Line_List.size() <= 0){
                m_Line = null;
                return true;
            }

            int iLine = m_Line_List.size() - 1;

            m_Line = m_Line_List.get(iLine);
            m_Line.iSequence = iLine;

            return true;
        }

        catch(Exception e){
                m_Line = null;
                return false;
        }
    } 
    
    
    
    
    
    /**
     * Builds a document from JSON: header keys absent from the object become "" (or "N" for the
     * flags), each element of lineList becomes a detail line, and then totals are recalculated and
     * the first line is selected. Parse errors from the JSON library or BigDecimal propagate to
     * the caller.
     */
    public static HH_BINTRANS_MAS getBill(JSONObject object) throws Exception {
        try {

            HH_BINTRANS_MAS result = new HH_BINTRANS_MAS();

            result.sREC_KEY = object.optString("REC_KEY", "");
            result.sHH_TYPE = object.optString("HH_TYPE", "");

            result.sSRC_APP_CODE = object.optString("SRC_APP_CODE", "");
            result.sSRC_DOC_ID = object.optString("SRC_DOC_ID", "");
            result.sSRC_REC_KEY = object.optString("SRC_REC_KEY", "");

            result.sORG_ID = object.optString("ORG_ID", "");
            result.sLOC_ID = object.optString("LOC_ID", "");
            result.sUSER_ID = object.optString("USER_ID", "");
            result.sUSER_NAME = object.optString("USER_NAME", "");

            result.sDOC_ID = object.optString("DOC_ID", "");
            result.sDOC_DATE = object.optString("DOC_DATE", "");
            result.sSTATUS = object.optString("STATUS", "");
            result.sREMARK = object.optString("REMARK", "");

            result.sBIN_ID = object.optString("BIN_ID", "");
            result.sLINE_TYPE = object.optString("LINE_TYPE", "");
            result.sPLU_ID = object.optString("PLU_ID", "");
            result.sSTK_ID = object.optString("STK_ID", "");
            result.sNAME = object.optString("NAME", "");
            result.sMODEL = object.optString("MODEL", "");
            result.sUOM_ID = object.optString("UOM_ID", "");
            result.sUOM_ID_NAME = object.optString("UOM_ID_NAME", "");
            result.sDEF_BIN_ID = object.optString("DEF_BIN_ID", "");
            result.sSTKATTR1_ID = object.optString("STKATTR1_ID", "");
            result.sSTKATTR1 = object.optString("STKATTR1", "");
            // A "*" attribute value is stored as "", so the find methods compare these attributes
            // against "" rather than "*".
            if ("*".equals(result.sSTKATTR1)) {
                result.sSTKATTR1 = "";
            }
            result.sSTKATTR2_ID = object.optString("STKATTR2_ID", "");
            result.sSTKATTR2 = object.optString("STKATTR2", "");
            if ("*".equals(result.sSTKATTR2)) {
                result.sSTKATTR2 = "";
            }
            result.sSTKATTR3_ID = object.optString("STKATTR3_ID", "");
            result.sSTKATTR3 = object.optString("STKATTR3", "");
            if ("*".equals(result.sSTKATTR3)) {
                result.sSTKATTR3 = "";
            }
            result.sSTKATTR4_ID = object.optString("STKATTR4_ID", "");
            result.sSTKATTR4 = object.optString("STKATTR4", "");
            if ("*".equals(result.sSTKATTR4)) {
                result.sSTKATTR4 = "";
            }
            result.sSTKATTR5_ID = object.optString("STKATTR5_ID", "");
            result.sSTKATTR5 = object.optString("STKATTR5", "");
            if ("*".equals(result.sSTKATTR5)) {
                result.sSTKATTR5 = "";
            }
           
            result.sBATCH1_CONT_FLG = object.optString("BATCH1_CONT_FLG", "N");
            result.sBATCH2_CONT_FLG = object.optString("BATCH2_CONT_FLG", "N");
            result.sBATCH3_CONT_FLG = object.optString("BATCH3_CONT_FLG", "N");
            result.sBATCH4_CONT_FLG = object.optString("BATCH4_CONT_FLG", "N");
            result.sSRN_CONT_FLG = object.optString("SRN_CONT_FLG", "N");
            
            
            // getJSONArray makes lineList mandatory; a missing key throws, although an empty array
            // gives a document with no lines.
            JSONArray billLines = object.getJSONArray("lineList");
            int length = billLines.length();
            HH_BINTRANS_DTL line;
            JSONObject jsonLine;
            for (int i = 0; i < length; i++) {
                jsonLine = billLines.getJSONObject(i);
                line = new HH_BINTRANS_DTL();

                line.sMAS_REC_KEY = jsonLine.optString("MAS_REC_KEY", "");
                line.sREC_KEY = jsonLine.optString("REC_KEY", "");
                line.sSRC_REC_KEY = jsonLine.optString("SRC_REC_KEY", "");
                // LINE_NO is read with getInt, so a line without it makes the whole parse throw.
                line.iLINE_NO = jsonLine.getInt("LINE_NO");

                line.sFROM_BIN_ID = jsonLine.optString("FROM_BIN_ID", "");
                line.sBIN_ID = jsonLine.optString("BIN_ID", "");
                line.sLINE_TYPE = jsonLine.optString("LINE_TYPE", "");
                line.sPLU_ID = jsonLine.optString("PLU_ID", "");
                line.sSTK_ID = jsonLine.optString("STK_ID", "");
                line.sNAME = jsonLine.optString("NAME", "");
                line.sMODEL = jsonLine.optString("MODEL", "");
                // The quantity is read as a string and parsed by BigDecimal; an absent key becomes
                // zero and a non-numeric value throws NumberFormatException.
                line.dSTK_QTY = new BigDecimal(jsonLine.optString("STK_QTY", "0"));
                line.sUOM_ID = jsonLine.optString("UOM_ID", "");
                line.sUOM_ID_NAME = jsonLine.optString("UOM_ID_NAME", "");
                // An empty unit name falls back to the unit id, so there is always something to
                // display when a unit id exists.
                if ("".equals(line.sUOM_ID_NAME)) {
                    line.sUOM_ID_NAME = line.sUOM_ID;
                }
                line.sDEF_BIN_ID = jsonLine.optString("DEF_BIN_ID", "");

                line.sSTKATTR1_ID = jsonLine.optString("STKATTR1_ID", "");
                line.sSTKATTR1 = jsonLine.optString("STKATTR1", "");     
                if ("*".equals(line.sSTKATTR1)) {
                    line.sSTKATTR1 = "";
                }
                
                line.sSTKATTR2_ID = jsonLine.optString("STKATTR2_ID", "");
                line.sSTKATTR2 = jsonLine.optString("STKATTR2", "");
                if ("*".equals(line.sSTKATTR2)) {
                    line.sSTKATTR2 = "";
                }
                
                line.sSTKATTR3_ID = jsonLine.optString("STKATTR3_ID", "");
                line.sSTKATTR3 = jsonLine.optString("STKATTR3", "");      
                if ("*".equals(line.sSTKATTR3)) {
                    line.sSTKATTR3 = "";
                }
                
                line.sSTKATTR4_ID = jsonLine.optString("STKATTR4_ID", "");
                line.sSTKATTR4 = jsonLine.optString("STKATTR4", "");    
                if ("*".equals(line.sSTKATTR4)) {
                    line.sSTKATTR4 = "";
                }
                
                line.sSTKATTR5_ID = jsonLine.optString("STKATTR5_ID", "");
                line.sSTKATTR5 = jsonLine.optString("STKATTR5", "");           
                if ("*".equals(line.sSTKATTR5)) {
                    line.sSTKATTR5 = "";
                }
                
                

                line.sREMARK = jsonLine.optString("REMARK", "");
                
                line.sBATCH1_CONT_FLG = jsonLine.optString("BATCH1_CONT_FLG", "N");
                line.sBATCH2_CONT_FLG = jsonLine.optString("BATCH2_CONT_FLG", "N");
                line.sBATCH3_CONT_FLG = jsonLine.optString("BATCH3_CONT_FLG", "N");
                line.sBATCH4_CONT_FLG = jsonLine.optString("BATCH4_CONT_FLG", "N");
                line.sSRN_CONT_FLG = jsonLine.optString("SRN_CONT_FLG", "N");

                line.sBATCH_ID1 = jsonLine.optString("BATCH_ID1", "");
                line.sBATCH_ID2 = jsonLine.optString("BATCH_ID2", "");
                line.sBATCH_ID3 = jsonLine.optString("BATCH_ID3", "");
                line.sBATCH_ID4 = jsonLine.optString("BATCH_ID4", "");
                line.sSRN_ID = jsonLine.optString("SRN_ID", "");

                line.sORI_IN_DATE = jsonLine.optString("ORI_IN_DATE", "");

                // CAT1_NAME and WARRANTY_DURATION are read here but not by getBillLine.
                line.sCAT1_NAME = jsonLine.optString("CAT1_NAME", "");

                line.sWARRANTY_DURATION = jsonLine.optString("WARRANTY_DURATION", "");

                result.m_Line_List.add(line);
            }
            // Totals are computed once after all lines are added, and the cursor starts on the
            // first line, or null when lineList is empty.
            result.fCalulate();

            result.fDetail_GetDtl_First();

            return result;
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Parses a single detail line with the same rules as the loop in getBill (required LINE_NO,
     * "*" attributes cleared, unit-name fallback); the line is returned unattached, so pass it to
     * completeNewItem to store it.
     */
    public static HH_BINTRANS_DTL getBillLine(JSONObject object) throws Exception {
        try {
            HH_BINTRANS_DTL result = new HH_BINTRANS_DTL();
            
            result.sMAS_REC_KEY = object.optString("MAS_REC_KEY", "");
            result.sREC_KEY = object.optString("REC_KEY", "");
            result.sSRC_REC_KEY = object.optString("SRC_REC_KEY", "");
            result.iLINE_NO = object.getInt("LINE_NO");

            result.sFROM_BIN_ID = object.optString("FROM_BIN_ID", "");
            result.sBIN_ID = object.optString("BIN_ID", "");
            result.sLINE_TYPE = object.optString("LINE_TYPE", "");
            result.sPLU_ID = object.optString("PLU_ID", "");
            result.sSTK_ID = object.optString("STK_ID", "");
            result.sNAME = object.optString("NAME", "");
            result.sMODEL = object.optString("MODEL", "");
            result.dSTK_QTY = new BigDecimal(object.optString("STK_QTY", "0"));
            result.sUOM_ID = object.optString("UOM_ID", "");
            result.sUOM_ID_NAME = object.optString("UOM_ID_NAME", "");
            if ("".equals(result.sUOM_ID_NAME)) {
                result.sUOM_ID_NAME = result.sUOM_ID;
            }
            result.sDEF_BIN_ID = object.optString("DEF_BIN_ID", "");

            result.sSTKATTR1_ID = object.optString("STKATTR1_ID", "");
            result.sSTKATTR1 = object.optString("STKATTR1", "");
            if ("*".equals(result.sSTKATTR1)) {
                result.sSTKATTR1 = "";
            }

            result.sSTKATTR2_ID = object.optString("STKATTR2_ID", "");
            result.sSTKATTR2 = object.optString("STKATTR2", "");
            if ("*".equals(result.sSTKATTR2)) {
                result.sSTKATTR2 = "";
            }

            result.sSTKATTR3_ID = object.optString("STKATTR3_ID", "");
            result.sSTKATTR3 = object.optString("STKATTR3", "");
            if ("*".equals(result.sSTKATTR3)) {
                result.sSTKATTR3 = "";
            }

            result.sSTKATTR4_ID = object.optString("STKATTR4_ID", "");
            result.sSTKATTR4 = object.optString("STKATTR4", "");
            if ("*".equals(result.sSTKATTR4)) {
                result.sSTKATTR4 = "";
            }

            result.sSTKATTR5_ID = object.optString("STKATTR5_ID", "");
            result.sSTKATTR5 = object.optString("STKATTR5", "");
            if ("*".equals(result.sSTKATTR5)) {
                result.sSTKATTR5 = "";
            }

            result.sREMARK = object.optString("REMARK", "");

            result.sBATCH1_CONT_FLG = object.optString("BATCH1_CONT_FLG", "N");
            result.sBATCH2_CONT_FLG = object.optString("BATCH2_CONT_FLG", "N");
            result.sBATCH3_CONT_FLG = object.optString("BATCH3_CONT_FLG", "N");
            result.sBATCH4_CONT_FLG = object.optString("BATCH4_CONT_FLG", "N");
            result.sSRN_CONT_FLG = object.optString("SRN_CONT_FLG", "N");

            result.sBATCH_ID1 = object.optString("BATCH_ID1", "");
            result.sBATCH_ID2 = object.optString("BATCH_ID2", "");
            result.sBATCH_ID3 = object.optString("BATCH_ID3", "");
            result.sBATCH_ID4 = object.optString("BATCH_ID4", "");
            result.sSRN_ID = object.optString("SRN_ID", "");
            result.sORI_IN_DATE = object.optString("ORI_IN_DATE", "");

            return result;
        } catch (Exception e) {
            throw e;
        }
    }
    
    
    /**
     * Linear search for the first line whose name equals the argument exactly; a match moves the
     * cursor and stamps iSequence, and a null argument returns false at once.
     */
    public boolean findName(String name) throws Exception {
        if (name == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line  = m_Line_List.get(iIndex);

                // equals is called on the line's field, so a null field throws and the exception
                // is rethrown to the caller.
                if (line.sNAME.equals(name)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    }


    /**
     * Selects the first line whose destination bin id equals the argument; it does not look at
     * sFROM_BIN_ID.
     */
    public boolean findBin(String sBIN_ID) throws Exception {
        if (sBIN_ID == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line = m_Line_List.get(iIndex);

                if (line.sBIN_ID.equals(sBIN_ID)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    } 


    /**
     * A scanned code matches either a line's stock id or its PLU id, and the first line satisfying
     * either wins.
     */
    public boolean findPLU(String sPLU_ID) throws Exception {
        if (sPLU_ID == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line = m_Line_List.get(iIndex);

                if (line.sSTK_ID.equals(sPLU_ID)||line.sPLU_ID.equals(sPLU_ID)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    } 
    
    /**
     * Same stock-or-PLU match as findPLU, and the line's first batch id must also equal
     * sBATCH_ID1; a null batch argument never matches.
     */
    public boolean findPLUBatch1(String sPLU_ID,String sBATCH_ID1) throws Exception {
        if (sPLU_ID == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line = m_Line_List.get(iIndex);

                if ((line.sSTK_ID.equals(sPLU_ID)||line.sPLU_ID.equals(sPLU_ID))&&
                        line.sBATCH_ID1.equals(sBATCH_ID1)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    } 

    /**
     * All six values must match exactly; pass "" for unused attributes, since getBill stores "*"
     * as "".
     */
    public boolean findSTK(String sSTK_ID,
            String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,
            String sSTKATTR4,String sSTKATTR5) throws Exception {
        if (sSTK_ID == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line = m_Line_List.get(iIndex);

                if (line.sSTK_ID.equals(sSTK_ID)&& line.sSTKATTR1.equals(sSTKATTR1)
                 && line.sSTKATTR2.equals(sSTKATTR2)&& line.sSTKATTR3.equals(sSTKATTR3)
                 && line.sSTKATTR4.equals(sSTKATTR4)&& line.sSTKATTR5.equals(sSTKATTR5)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    }
    
    /**
     * Extends findSTK to all four batch ids and the serial id; every argument must equal the
     * line's value for the line to be selected.
     */
    public boolean findSTK_BATCH(String sSTK_ID,
            String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,
            String sSTKATTR4,String sSTKATTR5,String sBATCH1,
            String sBATCH2,String sBATCH3,String sBATCH4,String sSRN_ID)
            throws Exception {
        if (sSTK_ID == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line = m_Line_List.get(iIndex);

                if (line.sSTK_ID.equals(sSTK_ID)&& line.sSTKATTR1.equals(sSTKATTR1)
                 && line.sSTKATTR2.equals(sSTKATTR2)&& line.sSTKATTR3.equals(sSTKATTR3)
                 && line.sSTKATTR4.equals(sSTKATTR4)&& line.sSTKATTR5.equals(sSTKATTR5)
                 && line.sBATCH_ID1.equals(sBATCH1)&& line.sBATCH_ID2.equals(sBATCH2)
                 && line.sBATCH_ID3.equals(sBATCH3)&& line.sBATCH_ID4.equals(sBATCH4)
                 && line.sSRN_ID.equals(sSRN_ID)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    }
    
     /**
      * Like findSTK_BATCH but checks only the first batch id.
      */
     public boolean findSTK_BATCH1(String sSTK_ID,
            String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,
            String sSTKATTR4,String sSTKATTR5,String sBATCH1)
            throws Exception {
        if (sSTK_ID == null){
            return false;
        }

        try {

            HH_BINTRANS_DTL line ;

            int dtl_size = m_Line_List.size();

            for (int iIndex = 0; iIndex < dtl_size; iIndex++) {
                line = m_Line_List.get(iIndex);

                if (line.sSTK_ID.equals(sSTK_ID)&& line.sSTKATTR1.equals(sSTKATTR1)
                 && line.sSTKATTR2.equals(sSTKATTR2)&& line.sSTKATTR3.equals(sSTKATTR3)
                 && line.sSTKATTR4.equals(sSTKATTR4)&& line.sSTKATTR5.equals(sSTKATTR5)
                 && line.sBATCH_ID1.equals(sBATCH1)){

                    this.fDetail_GetDtl(iIndex);
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    }
    
    /**
     * Compares only the current line with the given stock id and attributes, without scanning the
     * list or moving the cursor; it returns false when there is no cursor.
     */
    public boolean mappingSTK(String sSTK_ID,
            String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,
            String sSTKATTR4,String sSTKATTR5) throws Exception {
        if (sSTK_ID == null){
            return false;
        }

        try {
      
            if (m_Line_List.size() > 0 && m_Line != null){
                if(m_Line.sSTK_ID.equals(sSTK_ID)
                        && m_Line.sSTKATTR1.equals(sSTKATTR1)
                        && m_Line.sSTKATTR2.equals(sSTKATTR2)
                        && m_Line.sSTKATTR3.equals(sSTKATTR3)
                        && m_Line.sSTKATTR4.equals(sSTKATTR4)
                        && m_Line.sSTKATTR5.equals(sSTKATTR5)){
                    return true;
                }
            }

            return false;
        }

        catch(Exception e) {
            throw e;
        }
    }
    
    /**
     * First half of a quantity edit: the new quantity is parked in the cursor line's dSTK_QTY_TEMP
     * and an update statement for that line's REC_KEY is returned; dSTK_QTY and the totals are
     * unchanged until completeModifySTK_QTY runs.
     */
    public String startModifySTK_QTY(BigDecimal sSTK_QTY) throws Exception {
        try {
            if(sSTK_QTY == null){throw new Exception("qty is null");}
            
            this.m_Line.dSTK_QTY_TEMP = sSTK_QTY;
            
            // The quantity uses BigDecimal's string form, and the key goes through toSqlNumber, so
            // a non-numeric key throws here.
            String sql = "update HH_BINTRANS_DTL set STK_QTY = " + this.m_Line.dSTK_QTY_TEMP + " where REC_KEY = " + toSqlNumber(this.m_Line.sREC_KEY);

            return sql;

        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Second half of the quantity edit: copies the parked quantity into dSTK_QTY and recalculates
     * the header totals; it must follow startModifySTK_QTY on the same cursor line.
     */
    public boolean completeModifySTK_QTY() throws Exception {
        try {       
            m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
            
            this.fCalulate();
            
            return true;
        } catch (Exception e) {
            throw e;
        }
    } 
     
     /**
      * Adds the line, makes it current and recalculates; it returns true even when
      * fDetail_AddToList reports false.
      */
     public boolean completeNewItem(HH_BINTRANS_DTL oLine) throws Exception {
        try {
            this.fDetail_AddToList(oLine);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }
     
     /**
      * Returns a delete statement for the cursor line, keyed by its numeric REC_KEY; a null cursor
      * throws.
      */
     public String startDelete() throws Exception {
        try {

            if(m_Line == null){
                throw new Exception("line is null");
            }

            String sql;

            sql  = "delete from HH_BINTRANS_DTL";
            sql += " where REC_KEY = " + toSqlNumber(m_Line.sREC_KEY);

            return sql;
        } catch (Exception e) {
            throw e;
        }
    }
     
     /**
      * Removes the cursor line in memory after the delete statement has run; it returns true
      * whatever fDetail_Delete reports.
      */
     public boolean completeDelete() throws Exception {
        try {
      
            this.fDetail_Delete();

            return true;

        } catch (Exception e) {
            throw e;
        }
    }
     
     
     /**
      * Returns a statement that deletes every detail row whose MAS_REC_KEY is this header's key;
      * an empty list throws "No line".
      */
     public String startClear() throws Exception {
        try {

            if(this.m_Line_List.size() <= 0){
                throw new Exception("No line");
            }

            String sql  = "delete from HH_BINTRANS_DTL where MAS_REC_KEY = " + toSqlNumber(sREC_KEY);

            return sql;
        } catch (Exception e) {
            throw e;
        }
    }
     
     /**
      * Clears the in-memory lines and cursor after the clear statement has run; header fields and
      * totals keep their values.
      */
     public boolean completeClear() throws Exception {
        try {
            
            this.fInit();

            return true;

        } catch (Exception e) {
            throw e;
        }
    }
     
     /**
      * Builds an update of the cursor line's ORI_IN_DATE as a quoted string literal; null becomes
      * an empty string.
      */
     public String startModifyORI_IN_DATE(String sORI_IN_DATE) throws Exception {
        try {
            if (sORI_IN_DATE == null) {
                sORI_IN_DATE = "";
            }
            // Each single quote is doubled for the SQL literal, so a'b becomes a''b.
            sORI_IN_DATE = sORI_IN_DATE.replaceAll("'", "''");

            return "update HH_BINTRANS_DTL set ORI_IN_DATE = '" + sORI_IN_DATE + "' where REC_KEY = " + toSqlNumber(m_Line.sREC_KEY);
        } catch (Exception e) {
            throw e;
        }
    }

     /**
      * Trims the key and reformats it as a plain decimal, so " 00120 " becomes "120" and "1E+3"
      * becomes "1000"; a null or non-numeric value throws.
      */
     private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }
     
     /**
      * Stores the value as passed, without the quote doubling used for the SQL, so a null argument
      * stays null on the line.
      */
     public boolean completeModifyORI_IN_DATE(String sORI_IN_DATE) throws Exception {
        try {
            m_Line.sORI_IN_DATE = sORI_IN_DATE;
            return true;
        } catch (Exception e) {
            throw e;
        }
    }
}
