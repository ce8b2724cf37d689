/*
 * Holds one handheld document header with its lines and carton records in memory, loads it from
 * JSON, and keeps a selected line (m_Line) and a selected carton (m_Carton_Mas) as cursors. Most
 * edits work in two phases: a start method stages new values in the selected line's *_TEMP fields
 * and returns UPDATE or DELETE text, and the matching complete method copies the staged values
 * into the live fields and reruns fCalulate so the header totals follow. Navigation, lookup and
 * delete methods move the cursors, and the start/complete methods act on whatever m_Line holds at
 * that moment, so a line must be selected before editing. Completion checks and sorted views
 * compare the pick flag "Y"/"N" and picked against source quantities.
 */
package com.bririren.epb_handheld.entity;

import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.NumberUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HH7_MAS implements Serializable
{
	/**
	 * Sort modes accepted by getSortLineList; any other value makes it return the live line list
	 * itself.
	 */
	public final static int SORT_NO = 1;
	public final static int SORT_ALL = 2;
	public final static int SORT_PICK_NO = 3;
	public final static int SORT_PICK_YES = 4;
	public final static int SORT_PICK_YES_QTY = 5;
	//data member
	public String sREC_KEY = "";
	public String sHH_TYPE = "";
	public String sAPP_CODE = "";
	public String sORG_ID = "";
	public String sLOC_ID = "";
	public String sUSER_ID = "";
	public String sUSER_NAME = "";
    public String sSRC_APP_CODE = "";
    public String sSRC_DOC_ID = "";
    public String sSRC_REC_KEY = "";
	public String sDOC_ID = "";
	public String sDOC_DATE = "";
	public String sREMARK = "";
	/**
	 * A new object starts with status "A", but getBill overwrites it with the JSON STATUS, or with
	 * "" when that key is absent.
	 */
	public String sSTATUS = "A";
	public String sREF1 = "";
	public String sREF2 = "";
	public String sREF3 = "";
	public String sREF4 = "";
	public String sSTORE_ID1 = "";
	public String sSTORE_NAME1 = "";
	public String sSTORE_ID2 = "";
	public String sSTORE_NAME2 = "";
	public String sWH_ID = "";
	/**
	 * Header totals derived by fCalulate from m_Line_List; getBill never reads them from JSON, so
	 * they are only current after fCalulate has run.
	 */
	public BigDecimal dTOTAL = BigDecimal.ZERO;
	public BigDecimal dSRC_STK_QTY_TOTAL = BigDecimal.ZERO;
	public BigDecimal dSTK_QTY_TOTAL = BigDecimal.ZERO;
	public BigDecimal dPICK_STK_QTY_TOTAL = BigDecimal.ZERO;
	/**
	 * Counts lines whose PICK_FLG is "Y", whatever their quantity.
	 */
	public int iPICK_ITEM_TOTAL = 0;
    public boolean initSrcDoc = false;
	//child object
	public ArrayList<HH7_SRC_DOC> m_Src_Doc_List = new ArrayList<HH7_SRC_DOC>();
	/**
	 * All lines of the document in load order; list positions are the indexes used by navigation,
	 * iSequence and the index-based delete.
	 */
	public ArrayList<HH7_LINE> m_Line_List = new ArrayList<HH7_LINE>();
	//Detail object
	public HH7_LINE m_Line;
	/**
	 * Carton records; deleting a carton or a carton line subtracts its quantities back from the
	 * matching lines in m_Line_List.
	 */
	public ArrayList<HH7_CARTON_MAS> m_Carton_Mas_List = new ArrayList<HH7_CARTON_MAS>();
	/**
	 * Currently selected carton, moved by the fCartonMas_* methods and set to each carton as it is
	 * added.
	 */
	public HH7_CARTON_MAS m_Carton_Mas;
	//function
	public boolean fInit()
	{
		// Clears only the lines and the line selection; the carton list, header fields and totals
		// keep their values. Returns false only if clearing throws.
		try
		{
			m_Line_List.clear();
			m_Line = null;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	/**
	 * Normalises a numeric key before it is placed into SQL: the text is trimmed and reprinted by
	 * BigDecimal, so " 00123 " becomes "123" and "1E3" becomes "1000". Non-numeric text throws
	 * NumberFormatException and null throws NullPointerException, so the caller never gets its
	 * statement.
	 */
	private static String sqlKey(String sKey)
	{
		return new BigDecimal(sKey.trim()).toPlainString();
	}
	/**
	 * Copies the header fields and totals assigned below; the copy gets fresh empty line and
	 * carton lists and no selected line or carton, and shares the immutable String and BigDecimal
	 * values.
	 */
	@Override
	public HH7_MAS clone()
	{
		HH7_MAS tmp = new HH7_MAS();
		tmp.sREC_KEY = sREC_KEY;
		tmp.sHH_TYPE = sHH_TYPE;
		tmp.sAPP_CODE = sAPP_CODE;
		tmp.sORG_ID = sORG_ID;
		tmp.sLOC_ID = sLOC_ID;
		tmp.sUSER_ID = sUSER_ID;
		tmp.sUSER_NAME = sUSER_NAME;
		tmp.sSRC_APP_CODE = sSRC_APP_CODE;
		tmp.sSRC_DOC_ID = sSRC_DOC_ID;
		tmp.sSRC_REC_KEY = sSRC_REC_KEY;
		tmp.sDOC_ID = sDOC_ID;
		tmp.sDOC_DATE = sDOC_DATE;
		tmp.sREMARK = sREMARK;
		tmp.sSTATUS = sSTATUS;
		tmp.sREF1 = sREF1;
		tmp.sREF2 = sREF2;
		tmp.sREF3 = sREF3;
		tmp.sREF4 = sREF4;
		tmp.sSTORE_ID1 = sSTORE_ID1;
		tmp.sSTORE_NAME1 = sSTORE_NAME1;
		tmp.sSTORE_ID2 = sSTORE_ID2;
		tmp.sSTORE_NAME2 = sSTORE_NAME2;
		tmp.dSRC_STK_QTY_TOTAL = dSRC_STK_QTY_TOTAL;
		tmp.dSTK_QTY_TOTAL = dSTK_QTY_TOTAL;
		tmp.dPICK_STK_QTY_TOTAL = dPICK_STK_QTY_TOTAL;
		tmp.dTOTAL = dTOTAL;
		tmp.iPICK_ITEM_TOTAL = iPICK_ITEM_TOTAL;
		return tmp;
	}
	/**
	 * Returns 1 when the document has no lines at all and 0 otherwise; pick flags and quantities
	 * are not looked at.
	 */
	public int fCompleteCheck1()
	{
		if(m_Line_List.size()<=0)
		{
			return 1; //沒刷任何明細
		}
		return 0;
	}
	/**
	 * Scans every line once and returns the first matching code: 5 (with that line selected) as
	 * soon as a picked line with positive quantity has a batch or serial control flag but no
	 * details, then 1 when nothing is picked, 4 for both unpicked and quantity-mismatched picked
	 * lines, 2 for unpicked only, 3 for mismatch only, else 0. Example without control flags: (Y,
	 * 5 of 5), (N), (Y, 4 of 5) give picked 2, unpicked 1, mismatch 1, so 4.
	 */
	public int fCompleteCheck2()
	{
		int iPickCount = 0;
		int iNoPickCount = 0;
		int iDiffPickCount = 0;
		int iNum = m_Line_List.size();
		for(int i=0;i<iNum;i++)
		{
			HH7_LINE tmp = m_Line_List.get(i);
			if("Y".equals(tmp.sPICK_FLG))
			{
				iPickCount++;
			}
			// Code 5 fires during the scan, so a flagged line without details returns 5 even when
			// other lines are unpicked; fDetail_GetDtl(i) makes that line m_Line so it is the one
			// shown next.
			if("Y".equals(tmp.sPICK_FLG) && tmp.dSTK_QTY.compareTo(BigDecimal.ZERO)>0
					&& ("Y".equals(tmp.sBATCH1_CONT_FLG) || "Y".equals(tmp.sBATCH2_CONT_FLG) || "Y".equals(tmp.sBATCH3_CONT_FLG) || "Y".equals(tmp.sBATCH4_CONT_FLG) || "Y".equals(tmp.sSRN_CONT_FLG))
					&& tmp.m_Line_Dtl_List.size()<=0)
			{
				fDetail_GetDtl(i);
				return 5;
			}
			// A flag that is neither "Y" nor "N" counts in neither tally.
			if("N".equals(tmp.sPICK_FLG))
			{
				iNoPickCount++;
			}
			// compareTo ignores scale, so 5 and 5.00 count as equal; only picked lines are
			// compared.
			if("Y".equals(tmp.sPICK_FLG) && tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY)!=0)
			{
				iDiffPickCount++;
			}
		}
		
		if(iPickCount<=0) 
	    {
		    return 1; //沒刷任何明細
	    }
		
		// The combined case is tested before the single ones, so code 4 takes precedence over 2
		// and 3.
		if(iNoPickCount>0  && iDiffPickCount>0)
	    {
		    return 4; 
	    } 
		
	    else if(iNoPickCount>0)
	    {
		    return 2; //有沒揀的明細
	    }
	    else if(iDiffPickCount>0)
	    {
		    return 3; //數量不符合來源單據
	    }
	    else
	    {
		    return 0;
	    }
		
		
	}
	
	/**
	 * Same pick tally as fCompleteCheck2 without quantity or batch checks: 1 when no line is
	 * picked, 2 when any line is "N", otherwise 0. Example: (Y), (Y), (N) gives 2.
	 */
	public int fCompleteCheck3()
	{
		int iPickCount = 0;
		int iNoPickCount = 0;
		int iNum = m_Line_List.size();
		for(int i=0;i<iNum;i++)
		{
			HH7_LINE tmp = m_Line_List.get(i);
			if("Y".equals(tmp.sPICK_FLG))
			{
				iPickCount++;
			}
			if("N".equals(tmp.sPICK_FLG))
			{
				iNoPickCount++;
			}
		}
		
		if(iPickCount<=0) return 1; //沒刷任何明細
	    else if(iNoPickCount>0) return 2; //有沒揀的明細
	    else return 0;
	}
	
	/**
	 * 包材結檔檢查
	 * @return
	 */
	public int fCompleteCheckPackBox()
	{
		// Returns 0 as soon as one line is picked with a quantity above zero, and 1 otherwise,
		// including for an empty list.
		int iNum = m_Line_List.size();
		for(int i=0;i<iNum;i++)
		{
			HH7_LINE tmp = m_Line_List.get(i);
			if("Y".equals(tmp.sPICK_FLG) && tmp.dSTK_QTY.compareTo(BigDecimal.ZERO) > 0)
			{
				return 0;
			}
		}
		return 1;
	}
	/**
	 * Recomputes the header totals from scratch: source quantity, stock quantity and net total are
	 * summed over all lines, while picked quantity and item count use only "Y" lines. Example,
	 * with values as they stand after each line's fCaculate: (Y, stock 4, source 5, net 20) and
	 * (N, stock 0, source 3, net 0) give items 1, picked 4, stock 4, source 8, total 20.
	 */
	public boolean fCalulate()
	{
		BigDecimal dSRC_STK_QTY = BigDecimal.ZERO;
		BigDecimal dSTK_QTY = BigDecimal.ZERO;
		BigDecimal dPICK_STK_QTY = BigDecimal.ZERO;
		BigDecimal dTOTAL = BigDecimal.ZERO;
		int iPICK_ITEM = 0;
		int iNum = m_Line_List.size();
		for(int i=0;i<iNum;i++)
		{
			HH7_LINE tmp = m_Line_List.get(i);
			// The line's own fCaculate runs before its values are read, so anything it changes on
			// the line is included in the sums.
			tmp.fCaculate();
			if("Y".equals(tmp.sPICK_FLG))
			{
				iPICK_ITEM++;
				dPICK_STK_QTY = dPICK_STK_QTY.add(tmp.dSTK_QTY);
			}
			dSRC_STK_QTY = dSRC_STK_QTY.add(tmp.dSRC_STK_QTY);
			dSTK_QTY = dSTK_QTY.add(tmp.dSTK_QTY);
			dTOTAL = dTOTAL.add(tmp.dLINE_TOTAL_NET);
		}
		// The local dTOTAL shadows the field of the same name, so the explicit this. prefix is
		// what stores the results.
		this.dPICK_STK_QTY_TOTAL = dPICK_STK_QTY;
		this.iPICK_ITEM_TOTAL = iPICK_ITEM;
		this.dSTK_QTY_TOTAL = dSTK_QTY;
		this.dSRC_STK_QTY_TOTAL = dSRC_STK_QTY;
		this.dTOTAL = dTOTAL;
		return true;
	}
	public boolean fDetail_Addnew()
	{
		try
		{
			// Creates a blank line keyed to this header and makes it m_Line, but does not add it
			// to m_Line_List; fDetail_AddToList() does that.
			m_Line = new HH7_LINE();
			m_Line.sMAIN_REC_KEY = sREC_KEY;
			m_Line.sMAS_REC_KEY = sREC_KEY;
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public boolean fDetail_AddToList()
	{
		try
		{
			// Appends whatever m_Line holds and refreshes the totals; pair it with fDetail_Addnew
			// so m_Line is the new line.
			m_Line_List.add(m_Line);
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public boolean fDetail_AddToList(HH7_LINE line)
	{
		try
		{
			// Appends the given line, makes it the selection and refreshes totals; completeNewItem
			// goes through this method.
			m_Line_List.add(line);
			m_Line = line;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public boolean fDetail_Delete(int index)
	{
		try
		{
			// Captures the line before removal and recalculates totals afterwards. Selection then
			// moves to the line that slid into the same index, else the new last line, else null.
			// Example: with 3 lines, deleting index 2 leaves 2 lines, so index 1 is selected. An
			// out-of-range index throws inside get and returns false.
			m_Line = m_Line_List.get(index);
			m_Line_List.remove(index);
			fCalulate();
			if(index>=0 && index < m_Line_List.size())
			{
				fDetail_GetDtl(index);
			}
			else if(m_Line_List.size()>0)
			{
				fDetail_GetDtl(m_Line_List.size()-1);
			}
			else
			{
				m_Line = null;
			}
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public boolean fDetail_Delete()
	{
		try
		{
			// No selection counts as success with nothing removed; a selection that is no longer
			// in the list returns false. indexOf uses equals, so the first equal line is the one
			// removed.
			if(m_Line==null) return true;
			int index = m_Line_List.indexOf(m_Line);
			if(index>=0)
			{
				return fDetail_Delete(index);
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public boolean fDetail_GetDtl(int iSequence)
	{
		try
		{
			// Selects the line at iSequence, records that position on the line and calls its
			// fDetail_GetDtl_First and fDetail_GetAttach_First; any failure, such as an index out
			// of range, clears m_Line and returns false.
			m_Line = m_Line_List.get(iSequence);
			m_Line.iSequence = iSequence;
			m_Line.fDetail_GetDtl_First();
            m_Line.fDetail_GetAttach_First();
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	public boolean fDetail_GetDtl(HH7_LINE line)
	{
		try
		{
			// Looks the line up by equals and then selects it by index; a line not in the list
			// returns false and leaves m_Line unchanged.
			int index = m_Line_List.indexOf(line);
			if(index>=0)
			{
				return fDetail_GetDtl(index);
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	public HH7_LINE fDetail_GetDtl2(int index)
	{
		try
		{
			// Same preparation as fDetail_GetDtl(int), but returns the line without changing
			// m_Line, and an out-of-range index propagates as an exception instead of returning
			// false.
			HH7_LINE line = m_Line_List.get(index);
			line.iSequence = index;
			line.fDetail_GetDtl_First();
            line.fDetail_GetAttach_First();
			return line;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	public boolean fDetail_GetDtl_First()
	{
		try
		{
			// An empty list clears the selection and still counts as success; otherwise index 0 is
			// selected and prepared.
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			int index = 0;
			m_Line = m_Line_List.get(index);
			m_Line.iSequence = index;
			m_Line.fDetail_GetDtl_First();
			m_Line.fDetail_GetAttach_First();
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	public boolean fDetail_GetDtl_Previous()
	{
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			int index = 0;
			// When m_Line is at index 0 or not in the list (indexOf gives -1), index stays 0, so
			// Previous never wraps and falls back to the first line.
			int iCurrent = m_Line_List.indexOf(m_Line);
			if(iCurrent>=0 && iCurrent <= m_Line_List.size() && iCurrent != 0)
			{
				index = iCurrent-1;
			}
			m_Line = m_Line_List.get(index);
			m_Line.iSequence = index;
			m_Line.fDetail_GetDtl_First();
			m_Line.fDetail_GetAttach_First();
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	public boolean fDetail_GetDtl_Next()
	{
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			int index = 0;
			int iCurrent = m_Line_List.indexOf(m_Line);
			// At the last line, or when m_Line is not in the list, the else branch picks the last
			// line, so Next never wraps past the end.
			if(iCurrent>=0 && iCurrent <= m_Line_List.size() && iCurrent != m_Line_List.size()-1)
			{
				index = iCurrent+1;
			}
			else
			{
				index = m_Line_List.size()-1;
			}
			m_Line = m_Line_List.get(index);
			m_Line.iSequence = index;
			m_Line.fDetail_GetDtl_First();
			m_Line.fDetail_GetAttach_First();
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	public boolean fDetail_GetDtl_Last()
	{
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			// Selects index size-1 and prepares it the same way as the other cursor moves.
			int index = m_Line_List.size()-1;
			m_Line = m_Line_List.get(index);
			m_Line.iSequence = index;
			m_Line.fDetail_GetDtl_First();
			m_Line.fDetail_GetAttach_First();
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	/**
	 * 依出貨
	 * @return
	 */
	public boolean fDetail_GetDtl_First_Pack()
	{
		// Selects the first line whose stock quantity differs from its source quantity (compareTo,
		// so scale is ignored). If every line matches, m_Line stays as it was and the method still
		// returns true.
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			int size = m_Line_List.size();
			int index = 0;
			boolean bExist = false;
			for (index=0;index<size;index++){
				HH7_LINE tmp = m_Line_List.get(index);
				if (tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY) != 0){
					bExist = true;
					break;
				}
			}
			if (bExist) {
				m_Line = m_Line_List.get(index);
				m_Line.iSequence = index;
				m_Line.fDetail_GetDtl_First();
				m_Line.fDetail_GetAttach_First();
			}
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	/**
	 * 依出貨
	 * @return
	 */
	public boolean fDetail_GetDtl_Previous_Pack()
	{
		// Starts one step before the current line and scans backwards for a line whose stock and
		// source quantities differ. When the current line is first or not in the list the scan
		// starts at 0, so the current line itself can be reselected; with no differing line the
		// selection is unchanged.
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			boolean bExist = false;
			int index = 0;
			int iCurrent = m_Line_List.indexOf(m_Line);
			if(iCurrent>=0 && iCurrent <= m_Line_List.size() && iCurrent != 0) {
				index = iCurrent-1;
			}
			for (int i=index;i>=0 ;i-- ) {
				HH7_LINE tmp = m_Line_List.get(i);
				if (tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY) != 0){
					bExist = true;
					index = i;
					break;
				}
			}
			if (bExist) {
				m_Line = m_Line_List.get(index);
				m_Line.iSequence = index;
				m_Line.fDetail_GetDtl_First();
				m_Line.fDetail_GetAttach_First();
			}
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	/**
	 * 依出貨
	 * @return
	 */
	public boolean fDetail_GetDtl_Next_Pack()
	{
		// Starts one step after the current line and scans forward for a line whose stock and
		// source quantities differ. At the last line, or with no current line in the list, only
		// the last index is examined; if nothing differs the selection is unchanged.
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			boolean bExist = false;
			int index = 0;
			int iCurrent = m_Line_List.indexOf(m_Line);
			if(iCurrent>=0 && iCurrent <= m_Line_List.size() && iCurrent != m_Line_List.size()-1) {
				index = iCurrent+1;
			} else {
				index = m_Line_List.size()-1;
			}
			int size = m_Line_List.size();
			for (int i=index;i<size ;i++ ) {
				HH7_LINE tmp = m_Line_List.get(i);
				if (tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY) != 0){
					bExist = true;
					index = i;
					break;
				}
			}
			if (bExist) {
				m_Line = m_Line_List.get(index);
				m_Line.iSequence = index;
				m_Line.fDetail_GetDtl_First();
				m_Line.fDetail_GetAttach_First();
			}
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	/**
	 * 依出貨
	 * @return
	 */
	public boolean fDetail_GetDtl_Last_Pack()
	{
		// Scans from the last line backwards and selects the nearest line whose stock and source
		// quantities differ; if all match, m_Line is left alone and true is returned.
		try
		{
			if(m_Line_List.size()<=0)
			{
				m_Line = null;
				return true;
			}
			boolean bExist = false;
			int index = m_Line_List.size()-1;
			for (int i=index;i>=0 ;i-- ) {
				HH7_LINE tmp = m_Line_List.get(i);
				if (tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY) != 0){
					bExist = true;
					index = i;
					break;
				}
			}
			if (bExist) {
				m_Line = m_Line_List.get(index);
				m_Line.iSequence = index;
				m_Line.fDetail_GetDtl_First();
				m_Line.fDetail_GetAttach_First();
			}
			return true;
		}
		catch(Exception ex)
		{
			m_Line = null;
			return false;
		}
	}
	/**
	 * Builds a whole document from one JSON object: header fields, then each entry of the required
	 * lineList with its required lineDtlList and lineAttachList, then the optional cartonMasList
	 * with each carton's required cartonLineList. A missing required array or LINE_NO makes the
	 * JSON library throw, and a quantity that is not a number makes new BigDecimal throw
	 * NumberFormatException; both propagate to the caller.
	 */
	public static HH7_MAS getBill(JSONObject jsonobject)throws Exception
	{
		try
		{
			HH7_MAS mas = new HH7_MAS();
			mas.sREC_KEY = jsonobject.optString("REC_KEY","");
			mas.sHH_TYPE = jsonobject.optString("HH_TYPE","");
            mas.sSRC_APP_CODE = jsonobject.optString("SRC_APP_CODE","");
            mas.sSRC_DOC_ID = jsonobject.optString("SRC_DOC_ID","");
            mas.sSRC_REC_KEY = jsonobject.optString("SRC_REC_KEY","");
			mas.sORG_ID = jsonobject.optString("ORG_ID","");
			mas.sLOC_ID = jsonobject.optString("LOC_ID","");
			mas.sUSER_ID = jsonobject.optString("USER_ID","");
			mas.sUSER_NAME = jsonobject.optString("USER_NAME","");
			mas.sDOC_ID = jsonobject.optString("DOC_ID","");
			mas.sDOC_DATE = jsonobject.optString("DOC_DATE","");
			mas.sREMARK = jsonobject.optString("REMARK","");
			mas.sSTATUS = jsonobject.optString("STATUS","");
			mas.sREF1 = jsonobject.optString("REF1","");
			mas.sREF2 = jsonobject.optString("REF2","");
			mas.sREF3 = jsonobject.optString("REF3","");
			mas.sREF4 = jsonobject.optString("REF4","");
			mas.sAPP_CODE = jsonobject.optString("APP_CODE","");
			mas.sSTORE_ID1 = jsonobject.optString("STORE_ID1","");
			mas.sSTORE_NAME1 = jsonobject.optString("STORE_NAME1","");
			mas.sSTORE_ID2 = jsonobject.optString("STORE_ID2","");
			mas.sSTORE_NAME2 = jsonobject.optString("STORE_NAME2","");
			
			JSONArray jsonLineArray = jsonobject.getJSONArray("lineList");
			int iLineCount = jsonLineArray.length();
			for(int i=0;i<iLineCount;i++)
			{
				JSONObject jsonLine = jsonLineArray.getJSONObject(i);
				HH7_LINE line = new HH7_LINE();
				line.sMAIN_REC_KEY = jsonLine.optString("MAIN_REC_KEY","");
				line.sMAS_REC_KEY = jsonLine.optString("MAS_REC_KEY","");
				line.sREC_KEY = jsonLine.optString("REC_KEY","");
				line.iLINE_NO = jsonLine.getInt("LINE_NO");
				line.sSRC_DOC_DOC_ID = jsonLine.optString("SRC_DOC_DOC_ID","");
				line.sSRC_REC_KEY = jsonLine.optString("SRC_REC_KEY","");
				line.sLINE_TYPE = jsonLine.optString("LINE_TYPE","");
				line.sPLU_ID = jsonLine.optString("PLU_ID","");
				line.sSTK_ID = jsonLine.optString("STK_ID","");
				line.sNAME = jsonLine.optString("NAME","");
				line.sMODEL = jsonLine.optString("MODEL","");
				// Numeric fields default to "0" when absent and are parsed with new BigDecimal, so
				// their scale follows the JSON text; "5.00" keeps two decimals.
				line.dSRC_STK_QTY = new BigDecimal(jsonLine.optString("SRC_STK_QTY","0"));
				line.dSTK_QTY = new BigDecimal(jsonLine.optString("STK_QTY","0"));
				line.sUOM_ID = jsonLine.optString("UOM_ID","");
				line.sUOM_ID_NAME = jsonLine.optString("UOM_ID_NAME","");
				line.dUOM_RATIO = new BigDecimal(jsonLine.optString("UOM_RATIO","0"));
				line.sUOM = jsonLine.optString("UOM","");
				line.sUOM_NAME = jsonLine.optString("UOM_NAME","");
				line.dUOM_QTY = new BigDecimal(jsonLine.optString("UOM_QTY","0"));
				line.dLIST_PRICE = new BigDecimal(jsonLine.optString("LIST_PRICE","0"));
				line.dDISC_NUM = new BigDecimal(jsonLine.optString("DISC_NUM","0"));
				line.sDISC_CHR = jsonLine.optString("DISC_CHR","");
				line.dNET_PRICE = new BigDecimal(jsonLine.optString("NET_PRICE","0"));
				line.dLINE_TOTAL_NET = new BigDecimal(jsonLine.optString("LINE_TOTAL_NET","0"));
				line.sSTKATTR1_ID = jsonLine.optString("STKATTR1_ID","");
				line.sSTKATTR1 = jsonLine.optString("STKATTR1","");
				// A lone "*" in an attribute or batch value is stored as "", so lookups such as
				// findSTK compare against "" for that attribute.
				if("*".equals(line.sSTKATTR1)) line.sSTKATTR1 = "";
				line.sSTKATTR2_ID = jsonLine.optString("STKATTR2_ID","");
				line.sSTKATTR2 = jsonLine.optString("STKATTR2","");
				if("*".equals(line.sSTKATTR2)) line.sSTKATTR2 = "";
				line.sSTKATTR3_ID = jsonLine.optString("STKATTR3_ID","");
				line.sSTKATTR3 = jsonLine.optString("STKATTR3","");
				if("*".equals(line.sSTKATTR3)) line.sSTKATTR3 = "";
				line.sSTKATTR4_ID = jsonLine.optString("STKATTR4_ID","");
				line.sSTKATTR4 = jsonLine.optString("STKATTR4","");
				if("*".equals(line.sSTKATTR4)) line.sSTKATTR4 = "";
				line.sSTKATTR5_ID = jsonLine.optString("STKATTR5_ID","");
				line.sSTKATTR5 = jsonLine.optString("STKATTR5","");
				if("*".equals(line.sSTKATTR5)) line.sSTKATTR5 = "";
				line.sBIN_ID = jsonLine.optString("BIN_ID","");
                line.sDEF_BIN_ID = jsonLine.optString("DEF_BIN_ID","");
				line.sBATCH1_CONT_FLG = jsonLine.optString("BATCH1_CONT_FLG","");
				line.sBATCH2_CONT_FLG = jsonLine.optString("BATCH2_CONT_FLG","");
				line.sBATCH3_CONT_FLG = jsonLine.optString("BATCH3_CONT_FLG","");
				line.sBATCH4_CONT_FLG = jsonLine.optString("BATCH4_CONT_FLG","");
				line.sBATCH_ID1 = jsonLine.optString("BATCH_ID1","");
				if("*".equals(line.sBATCH_ID1)) line.sBATCH_ID1 = "";
				line.sBATCH_ID2 = jsonLine.optString("BATCH_ID2","");
				if("*".equals(line.sBATCH_ID2)) line.sBATCH_ID2 = "";
				line.sBATCH_ID3 = jsonLine.optString("BATCH_ID3","");
				if("*".equals(line.sBATCH_ID3)) line.sBATCH_ID3 = "";
				line.sBATCH_ID4 = jsonLine.optString("BATCH_ID4","");
				if("*".equals(line.sBATCH_ID4)) line.sBATCH_ID4 = "";
				line.sPICK_FLG = jsonLine.optString("PICK_FLG","");
				line.sREMARK = jsonLine.optString("REMARK","");
				line.sREF1 = jsonLine.optString("REF1","");
				line.sREF2 = jsonLine.optString("REF2","");
				line.sREF3 = jsonLine.optString("REF3","");
				line.sREF4 = jsonLine.optString("REF4","");
				//新增明細數量
				line.dDEFECT_QTY = new BigDecimal(jsonLine.optString("DEFECT_QTY","0"));
				line.dDEMAGE_QTY = new BigDecimal(jsonLine.optString("DEMAGE_QTY","0"));
				line.dSHORTAGE_QTY = new BigDecimal(jsonLine.optString("SHORTAGE_QTY","0"));
				line.dEXCESS_QTY = new BigDecimal(jsonLine.optString("EXCESS_QTY","0"));
				line.dINVESTIGATION_QTY = new BigDecimal(jsonLine.optString("INVESTIGATION_QTY","0"));
				line.dOTHER_QTY = new BigDecimal(jsonLine.optString("OTHER_QTY","0"));
				line.sSTORE_ID = jsonLine.optString("STORE_ID","");
				line.sSTORE_NAME = jsonLine.optString("STORE_NAME","");
				line.sPOSITION = jsonLine.optString("POSITION","");
				// PACK_QTY is optional; empty text after EpbFunction.getString gives zero instead
				// of a parse failure.
				String sPACK_QTY = EpbFunction.getString(jsonLine.optString("PACK_QTY",""));
				if(!"".equals(sPACK_QTY))
				{
					line.dPACK_QTY = new BigDecimal(sPACK_QTY);
				}
				else
				{
					line.dPACK_QTY = BigDecimal.ZERO;
				}
				//add lineDtlList
				JSONArray jsonLineDtlArray = jsonLine.getJSONArray("lineDtlList");
				int iLineDtlCount = jsonLineDtlArray.length();
				for(int j=0;j<iLineDtlCount;j++)
				{
					JSONObject jsonLineDtl = jsonLineDtlArray.getJSONObject(j);
					HH7_LINE_DTL linedtl = new HH7_LINE_DTL();
					linedtl.sMAIN_REC_KEY = jsonLineDtl.optString("MAIN_REC_KEY","");
					linedtl.sMAS_REC_KEY = jsonLineDtl.optString("MAS_REC_KEY","");
					linedtl.sREC_KEY = jsonLineDtl.optString("REC_KEY","");
					linedtl.iLINE_NO = jsonLineDtl.getInt("LINE_NO");
					linedtl.dUOM_QTY = new BigDecimal(jsonLineDtl.optString("UOM_QTY","0"));
					linedtl.sUOM = jsonLineDtl.optString("UOM","");
					linedtl.dUOM_RATIO = new BigDecimal(jsonLineDtl.optString("UOM_RATIO","0"));
					linedtl.dSTK_QTY = new BigDecimal(jsonLineDtl.optString("STK_QTY","0"));
					linedtl.sUOM_ID = jsonLineDtl.optString("UOM_ID","");
					linedtl.sBIN_ID = jsonLineDtl.optString("BIN_ID","");
					linedtl.sBATCH_ID1 = jsonLineDtl.optString("BATCH_ID1","");
					if("*".equals(linedtl.sBATCH_ID1)) linedtl.sBATCH_ID1 = "";
					linedtl.sBATCH_ID2 = jsonLineDtl.optString("BATCH_ID2","");
					if("*".equals(linedtl.sBATCH_ID2)) linedtl.sBATCH_ID2 = "";
					linedtl.sBATCH_ID3 = jsonLineDtl.optString("BATCH_ID3","");
					if("*".equals(linedtl.sBATCH_ID3)) linedtl.sBATCH_ID3 = "";
					linedtl.sBATCH_ID4 = jsonLineDtl.optString("BATCH_ID4","");
					if("*".equals(linedtl.sBATCH_ID4)) linedtl.sBATCH_ID4 = "";
					linedtl.sSRN_ID = jsonLineDtl.optString("SRN_ID","");
					if("*".equals(linedtl.sSRN_ID)) linedtl.sSRN_ID = "";
					linedtl.sBATCH1_CONT_FLG = jsonLineDtl.optString("BATCH1_CONT_FLG","");
					linedtl.sBATCH2_CONT_FLG = jsonLineDtl.optString("BATCH2_CONT_FLG","");
					linedtl.sBATCH3_CONT_FLG = jsonLineDtl.optString("BATCH3_CONT_FLG","");
					linedtl.sBATCH4_CONT_FLG = jsonLineDtl.optString("BATCH4_CONT_FLG","");
					linedtl.sSRN_CONT_FLG = jsonLineDtl.optString("SRN_CONT_FLG","");
					linedtl.sREF1 = jsonLineDtl.optString("REF1","");
					linedtl.sREMARK = jsonLineDtl.optString("REMARK","");
					line.m_Line_Dtl_List.add(linedtl);
				}
				//add lineAttachList
                JSONArray jsonLineAttachArray = jsonLine.getJSONArray("lineAttachList");
                int iLineAttachCount = jsonLineAttachArray.length();
                for(int j=0;j<iLineAttachCount;j++)
                {
                    JSONObject jsonLineAttach = jsonLineAttachArray.getJSONObject(j);
                    HH7_LINE_ATTACH lineAttach = new HH7_LINE_ATTACH();
                    lineAttach.sMAIN_REC_KEY = jsonLineAttach.optString("MAIN_REC_KEY", "");
                    lineAttach.sMAS_REC_KEY = jsonLineAttach.optString("MAS_REC_KEY", "");
                    lineAttach.sREC_KEY = jsonLineAttach.optString("REC_KEY", "");
                    lineAttach.sFILE_NAME = jsonLineAttach.optString("FILE_NAME", "");
                    lineAttach.sFTP_FILE_NAME = jsonLineAttach.optString("FTP_FILE_NAME", "");
                    lineAttach.sDOCTYPE_ID = jsonLineAttach.optString("DOCTYPE_ID", "");
                    lineAttach.sSTK_ID = jsonLineAttach.optString("STK_ID", "");
                    lineAttach.sLOCAL_FILE_NAME = jsonLineAttach.optString("LOCAL_FILE_NAME", "");
                    line.m_Line_Attach_List.add(lineAttach);
                }
                
				mas.m_Line_List.add(line);
			}
			
			//add cartonMasList
			JSONArray jsonCartonMasArray = jsonobject.optJSONArray("cartonMasList");
			if (jsonCartonMasArray != null) {
				int iCartonMasCount = jsonCartonMasArray.length();
				for(int i=0;i<iCartonMasCount;i++)
				{
					JSONObject jsonCartonMas = jsonCartonMasArray.getJSONObject(i);
					HH7_CARTON_MAS cartonMas = new HH7_CARTON_MAS();
					// Carton keys come from the header's REC_KEY, not from the JSON, and
					// fCartonMas_AddToList sets them again.
					cartonMas.sMAIN_REC_KEY = mas.sREC_KEY;
					cartonMas.sMAS_REC_KEY = mas.sREC_KEY;
					cartonMas.sREC_KEY = jsonCartonMas.optString("REC_KEY","");
					cartonMas.sCARTON_CODE = jsonCartonMas.optString("CARTON_CODE","");
					cartonMas.sCARTON_REC_KEY = jsonCartonMas.optString("CARTON_REC_KEY","");
					cartonMas.sPICKMAS_REC_KEY = jsonCartonMas.optString("PICKMAS_REC_KEY","");
					cartonMas.sSRC_CODE = jsonCartonMas.optString("SRC_CODE","");
					cartonMas.sSRC_LOC_ID = jsonCartonMas.optString("SRC_LOC_ID","");
					cartonMas.sSRC_REC_KEY = jsonCartonMas.optString("SRC_REC_KEY","");
                    cartonMas.sSRC_DOC_ID = jsonCartonMas.optString("SRC_DOC_ID","");
                    cartonMas.sPALLET_CODE = jsonCartonMas.optString("PALLET_CODE","");

					JSONArray jsonCartonLineArray = jsonCartonMas.getJSONArray("cartonLineList");
					int iCartonLineCount = jsonCartonLineArray.length();
					for(int j=0;j<iCartonLineCount;j++)
					{
						JSONObject jsonCartonLine = jsonCartonLineArray.getJSONObject(j);
						HH7_CARTON_LINE line = new HH7_CARTON_LINE();
						line.sMAIN_REC_KEY = jsonCartonLine.optString("MAIN_REC_KEY","");
						line.sMAS_REC_KEY = jsonCartonLine.optString("MAS_REC_KEY","");
						line.sREC_KEY = jsonCartonLine.optString("REC_KEY","");
						line.sPICKLINE_REC_KEY = jsonCartonLine.optString("PICKLINE_REC_KEY","");
						line.sHH7LINE_REC_KEY = jsonCartonLine.optString("HH7LINE_REC_KEY","");
						line.sPLU_ID = jsonCartonLine.optString("PLU_ID","");
						line.sSTK_ID = jsonCartonLine.optString("STK_ID","");
						line.sNAME = jsonCartonLine.optString("NAME","");
						line.sMODEL = jsonCartonLine.optString("MODEL","");
						line.dSTK_QTY = new BigDecimal(jsonCartonLine.optString("STK_QTY","0"));
						line.sUOM_ID = jsonCartonLine.optString("UOM_ID","");
						line.sUOM_ID_NAME = jsonCartonLine.optString("UOM_ID_NAME","");
						line.sSTKATTR1 = jsonCartonLine.optString("STKATTR1","");
						if("*".equals(line.sSTKATTR1)) line.sSTKATTR1 = "";
						line.sSTKATTR2 = jsonCartonLine.optString("STKATTR2","");
						if("*".equals(line.sSTKATTR2)) line.sSTKATTR2 = "";
						line.sSTKATTR3 = jsonCartonLine.optString("STKATTR3","");
						if("*".equals(line.sSTKATTR3)) line.sSTKATTR3 = "";
						line.sSTKATTR4 = jsonCartonLine.optString("STKATTR4","");
						if("*".equals(line.sSTKATTR4)) line.sSTKATTR4 = "";
						line.sSTKATTR5 = jsonCartonLine.optString("STKATTR5","");
						if("*".equals(line.sSTKATTR5)) line.sSTKATTR5 = "";
						
						// Each carton line is added through the carton's own fCartonLine_AddToList
						// before the carton itself is added to the header.
						cartonMas.fCartonLine_AddToList(line);
					}
					mas.fCartonMas_AddToList(cartonMas);
				}
			}
			
			mas.fCalulate();
			mas.fDetail_GetDtl_First();
			mas.fCartonMas_Last();
			return mas;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Parses one line object like the loop in getBill, including the "*" clean-up, PACK_QTY and
	 * lineAttachList, but reads no lineDtlList, so the returned line has no details; it is not
	 * added to any header.
	 */
	public static HH7_LINE getBillLine(JSONObject jsonLine)throws Exception
	{
		try
		{
			HH7_LINE line = new HH7_LINE();
			line.sMAIN_REC_KEY = jsonLine.optString("MAIN_REC_KEY","");
			line.sMAS_REC_KEY = jsonLine.optString("MAS_REC_KEY","");
			line.sREC_KEY = jsonLine.optString("REC_KEY","");
			line.iLINE_NO = jsonLine.getInt("LINE_NO");
			line.sSRC_DOC_DOC_ID = jsonLine.optString("SRC_DOC_DOC_ID","");
			line.sSRC_REC_KEY = jsonLine.optString("SRC_REC_KEY","");
			line.sLINE_TYPE = jsonLine.optString("LINE_TYPE","");
			line.sPLU_ID = jsonLine.optString("PLU_ID","");
			line.sSTK_ID = jsonLine.optString("STK_ID","");
			line.sNAME = jsonLine.optString("NAME","");
			line.sMODEL = jsonLine.optString("MODEL","");
			line.dSRC_STK_QTY = new BigDecimal(jsonLine.optString("SRC_STK_QTY","0"));
			line.dSTK_QTY = new BigDecimal(jsonLine.optString("STK_QTY","0"));
			line.sUOM_ID = jsonLine.optString("UOM_ID","");
			line.sUOM_ID_NAME = jsonLine.optString("UOM_ID_NAME","");
			line.dUOM_RATIO = new BigDecimal(jsonLine.optString("UOM_RATIO","0"));
			line.sUOM = jsonLine.optString("UOM","");
			line.sUOM_NAME = jsonLine.optString("UOM_NAME","");
			line.dUOM_QTY = new BigDecimal(jsonLine.optString("UOM_QTY","0"));
			line.dLIST_PRICE = new BigDecimal(jsonLine.optString("LIST_PRICE","0"));
			line.dDISC_NUM = new BigDecimal(jsonLine.optString("DISC_NUM","0"));
			line.sDISC_CHR = jsonLine.optString("DISC_CHR","");
			line.dNET_PRICE = new BigDecimal(jsonLine.optString("NET_PRICE","0"));
			line.dLINE_TOTAL_NET = new BigDecimal(jsonLine.optString("LINE_TOTAL_NET","0"));
			line.sSTKATTR1_ID = jsonLine.optString("STKATTR1_ID","");
			line.sSTKATTR1 = jsonLine.optString("STKATTR1","");
			if("*".equals(line.sSTKATTR1)) line.sSTKATTR1 = "";
			line.sSTKATTR2_ID = jsonLine.optString("STKATTR2_ID","");
			line.sSTKATTR2 = jsonLine.optString("STKATTR2","");
			if("*".equals(line.sSTKATTR2)) line.sSTKATTR2 = "";
			line.sSTKATTR3_ID = jsonLine.optString("STKATTR3_ID","");
			line.sSTKATTR3 = jsonLine.optString("STKATTR3","");
			if("*".equals(line.sSTKATTR3)) line.sSTKATTR3 = "";
			line.sSTKATTR4_ID = jsonLine.optString("STKATTR4_ID","");
			line.sSTKATTR4 = jsonLine.optString("STKATTR4","");
			if("*".equals(line.sSTKATTR4)) line.sSTKATTR4 = "";
			line.sSTKATTR5_ID = jsonLine.optString("STKATTR5_ID","");
			line.sSTKATTR5 = jsonLine.optString("STKATTR5","");
			if("*".equals(line.sSTKATTR5)) line.sSTKATTR5 = "";
			line.sBIN_ID = jsonLine.optString("BIN_ID","");
                line.sDEF_BIN_ID = jsonLine.optString("DEF_BIN_ID","");
			line.sBATCH1_CONT_FLG = jsonLine.optString("BATCH1_CONT_FLG","");
			line.sBATCH2_CONT_FLG = jsonLine.optString("BATCH2_CONT_FLG","");
			line.sBATCH3_CONT_FLG = jsonLine.optString("BATCH3_CONT_FLG","");
			line.sBATCH4_CONT_FLG = jsonLine.optString("BATCH4_CONT_FLG","");
			line.sBATCH_ID1 = jsonLine.optString("BATCH_ID1","");
			if("*".equals(line.sBATCH_ID1)) line.sBATCH_ID1 = "";
			line.sBATCH_ID2 = jsonLine.optString("BATCH_ID2","");
			if("*".equals(line.sBATCH_ID2)) line.sBATCH_ID2 = "";
			line.sBATCH_ID3 = jsonLine.optString("BATCH_ID3","");
			if("*".equals(line.sBATCH_ID3)) line.sBATCH_ID3 = "";
			line.sBATCH_ID4 = jsonLine.optString("BATCH_ID4","");
			if("*".equals(line.sBATCH_ID4)) line.sBATCH_ID4 = "";
			line.sPICK_FLG = jsonLine.optString("PICK_FLG","");
			line.sREMARK = jsonLine.optString("REMARK","");
			line.sREF1 = jsonLine.optString("REF1","");
			line.sREF2 = jsonLine.optString("REF2","");
			line.sREF3 = jsonLine.optString("REF3","");
			line.sREF4 = jsonLine.optString("REF4","");
			//新增明細數量
			line.dDEFECT_QTY = new BigDecimal(jsonLine.optString("DEFECT_QTY","0"));
			line.dDEMAGE_QTY = new BigDecimal(jsonLine.optString("DEMAGE_QTY","0"));
			line.dSHORTAGE_QTY = new BigDecimal(jsonLine.optString("SHORTAGE_QTY","0"));
			line.dEXCESS_QTY = new BigDecimal(jsonLine.optString("EXCESS_QTY","0"));
			line.dINVESTIGATION_QTY = new BigDecimal(jsonLine.optString("INVESTIGATION_QTY","0"));
			line.dOTHER_QTY = new BigDecimal(jsonLine.optString("OTHER_QTY","0"));
			line.sSTORE_ID = jsonLine.optString("STORE_ID","");
			line.sSTORE_NAME = jsonLine.optString("STORE_NAME","");
			line.sPOSITION = jsonLine.optString("POSITION","");
			String sPACK_QTY = EpbFunction.getString(jsonLine.optString("PACK_QTY",""));
			if(!"".equals(sPACK_QTY))
			{
				line.dPACK_QTY = new BigDecimal(sPACK_QTY);
			}
			else
			{
				line.dPACK_QTY = BigDecimal.ZERO;
			}
			//add lineAttachList
			JSONArray jsonLineAttachArray = jsonLine.getJSONArray("lineAttachList");
			int iLineAttachCount = jsonLineAttachArray.length();
			for (int j = 0; j < iLineAttachCount; j++) {
				JSONObject jsonLineAttach = jsonLineAttachArray.getJSONObject(j);
				HH7_LINE_ATTACH attach = new HH7_LINE_ATTACH();
				attach.sMAIN_REC_KEY = jsonLineAttach.optString("MAIN_REC_KEY", "");
				attach.sMAS_REC_KEY = jsonLineAttach.optString("MAS_REC_KEY", "");
				attach.sREC_KEY = jsonLineAttach.optString("REC_KEY", "");
				attach.sFILE_NAME = jsonLineAttach.optString("FILE_NAME", "");
				attach.sFTP_FILE_NAME = jsonLineAttach.optString("FTP_FILE_NAME", "");
				attach.sDOCTYPE_ID = jsonLineAttach.optString("DOCTYPE_ID", "");
				attach.sSTK_ID = jsonLineAttach.optString("STK_ID", "");
				attach.sLOCAL_FILE_NAME = jsonLineAttach.optString("LOCAL_FILE_NAME", "");
				line.m_Line_Attach_List.add(attach);
			}
			return line;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Builds a lighter line than getBillLine: "*" values are kept as given, and SRC_DOC_DOC_ID,
	 * the UOM names, POSITION, PACK_QTY and attachments are not read, so those fields keep the
	 * defaults of a new line.
	 */
	public static HH7_LINE getItem(JSONObject jsonLine)throws Exception
	{
		try
		{
			HH7_LINE line = new HH7_LINE();
			line.sMAIN_REC_KEY = jsonLine.optString("MAIN_REC_KEY","");
			line.sMAS_REC_KEY = jsonLine.optString("MAS_REC_KEY","");
			line.sREC_KEY = jsonLine.optString("REC_KEY","");
			line.iLINE_NO = jsonLine.getInt("LINE_NO");
			line.sSRC_REC_KEY = jsonLine.optString("SRC_REC_KEY","");
			line.sLINE_TYPE = jsonLine.optString("LINE_TYPE","");
			line.sPLU_ID = jsonLine.optString("PLU_ID","");
			line.sSTK_ID = jsonLine.optString("STK_ID","");
			line.sNAME = jsonLine.optString("NAME","");
			line.sMODEL = jsonLine.optString("MODEL","");
			line.dSRC_STK_QTY = new BigDecimal(jsonLine.optString("SRC_STK_QTY","0"));
			line.dSTK_QTY = new BigDecimal(jsonLine.optString("STK_QTY","0"));
			line.sUOM_ID = jsonLine.optString("UOM_ID","");
			line.dUOM_RATIO = new BigDecimal(jsonLine.optString("UOM_RATIO","0"));
			line.sUOM = jsonLine.optString("UOM","");
			line.dUOM_QTY = new BigDecimal(jsonLine.optString("UOM_QTY","0"));
			line.dLIST_PRICE = new BigDecimal(jsonLine.optString("LIST_PRICE","0"));
			line.dDISC_NUM = new BigDecimal(jsonLine.optString("DISC_NUM","0"));
			line.sDISC_CHR = jsonLine.optString("DISC_CHR","");
			line.dNET_PRICE = new BigDecimal(jsonLine.optString("NET_PRICE","0"));
			line.dLINE_TOTAL_NET = new BigDecimal(jsonLine.optString("LINE_TOTAL_NET","0"));
			line.sSTKATTR1_ID = jsonLine.optString("STKATTR1_ID","");
			line.sSTKATTR1 = jsonLine.optString("STKATTR1","");
			line.sSTKATTR2_ID = jsonLine.optString("STKATTR2_ID","");
			line.sSTKATTR2 = jsonLine.optString("STKATTR2","");
			line.sSTKATTR3_ID = jsonLine.optString("STKATTR3_ID","");
			line.sSTKATTR3 = jsonLine.optString("STKATTR3","");
			line.sSTKATTR4_ID = jsonLine.optString("STKATTR4_ID","");
			line.sSTKATTR4 = jsonLine.optString("STKATTR4","");
			line.sSTKATTR5_ID = jsonLine.optString("STKATTR5_ID","");
			line.sSTKATTR5 = jsonLine.optString("STKATTR5","");
			line.sBIN_ID = jsonLine.optString("BIN_ID","");
                line.sDEF_BIN_ID = jsonLine.optString("DEF_BIN_ID","");
			line.sBATCH_ID1 = jsonLine.optString("BATCH_ID1","");
			line.sBATCH_ID2 = jsonLine.optString("BATCH_ID2","");
			line.sBATCH_ID3 = jsonLine.optString("BATCH_ID3","");
			line.sBATCH_ID4 = jsonLine.optString("BATCH_ID4","");
			line.sBATCH1_CONT_FLG = jsonLine.optString("BATCH1_CONT_FLG","");
			line.sBATCH2_CONT_FLG = jsonLine.optString("BATCH2_CONT_FLG","");
			line.sBATCH3_CONT_FLG = jsonLine.optString("BATCH3_CONT_FLG","");
			line.sBATCH4_CONT_FLG = jsonLine.optString("BATCH4_CONT_FLG","");
			line.sPICK_FLG = jsonLine.optString("PICK_FLG","");
			line.sREMARK = jsonLine.optString("REMARK","");
			line.sREF1 = jsonLine.optString("REF1","");
			line.sREF2 = jsonLine.optString("REF2","");
			line.sREF3 = jsonLine.optString("REF3","");
			line.sREF4 = jsonLine.optString("REF4","");
			//新增明細數量
			line.dDEFECT_QTY = new BigDecimal(jsonLine.optString("DEFECT_QTY","0"));
			line.dDEMAGE_QTY = new BigDecimal(jsonLine.optString("DEMAGE_QTY","0"));
			line.dSHORTAGE_QTY = new BigDecimal(jsonLine.optString("SHORTAGE_QTY","0"));
			line.dEXCESS_QTY = new BigDecimal(jsonLine.optString("EXCESS_QTY","0"));
			line.dINVESTIGATION_QTY = new BigDecimal(jsonLine.optString("INVESTIGATION_QTY","0"));
			line.dOTHER_QTY = new BigDecimal(jsonLine.optString("OTHER_QTY","0"));
			line.sSTORE_ID = jsonLine.optString("STORE_ID","");
			line.sSTORE_NAME = jsonLine.optString("STORE_NAME","");
			
			return line;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Matches on exact NAME; the first unpicked ("N") match is selected at once, otherwise the
	 * first match of any flag. Returns false only when no line has that name; null input returns
	 * false without searching.
	 */
	public boolean findName(String sNAME)throws Exception
	{
		if(sNAME==null) return false;
		try
		{
			int index = -1;
			int iNum = m_Line_List.size();
			for(int i=0;i<iNum;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
				if(tmp.sNAME.equals(sNAME))
				{
					if(index==-1) 
					{
						index = i;
					}
					if("N".equals(tmp.sPICK_FLG))
					{
						fDetail_GetDtl(i);
						return true;
					}
				}
			}
			if(index!=-1)
			{
				fDetail_GetDtl(index);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Prefers the first unpicked line with the PLU. Without one, index starts at the first match
	 * and moves to each later picked line whose stock is below source, so the last short line
	 * wins. Example: matches at 0 (Y, 5 of 5), 1 (Y, 3 of 5) and 2 (Y, 4 of 5) select index 2.
	 */
	public boolean findPLU(String sPLU_ID) throws Exception
	{
		if(sPLU_ID==null) return false;
		try
		{
			int index = -1;
			int iNum = m_Line_List.size();
			for(int i=0;i<iNum;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
				if(tmp.sPLU_ID.equals(sPLU_ID))
				{
					//優先未揀
					if("N".equals(tmp.sPICK_FLG))
					{
						fDetail_GetDtl(i);
						return true;
					}
					else
					{
						if(index==-1) index = i;
						if("Y".equals(tmp.sPICK_FLG) && tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY)<0)
						{
							index = i;
						}
					}
				}
			}
			if(index!=-1)
			{
				fDetail_GetDtl(index);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Checks only the selected line: true when the scanned code equals its STK_ID or its PLU_ID,
	 * false when nothing is selected or the list is empty. The selection is not moved.
	 */
	public boolean mappingPLU(String sPLU_ID) throws Exception
	{
		if(sPLU_ID==null) return false;
		try
		{
			boolean result = false;
			if(m_Line_List.size()>0 && m_Line!=null)
			{
				if(m_Line.sSTK_ID.equals(sPLU_ID) 
						|| m_Line.sPLU_ID.equals(sPLU_ID))
				{
					result = true;
				}
			}
			return result;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Same priority as findPLU, but a match needs STK_ID and all five attributes equal; "*"
	 * attributes were stored as "", so callers pass "" for them. A null attribute argument never
	 * matches, since String.equals(null) is false.
	 */
	public boolean findSTK(String sSTK_ID, String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,String sSTKATTR4, String sSTKATTR5) throws Exception
	{
		if(sSTK_ID==null) return false;
		try
		{
			int index = -1;
			int iNum = m_Line_List.size();
			for(int i=0;i<iNum;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
				if(tmp.sSTK_ID.equals(sSTK_ID) 
					&& tmp.sSTKATTR1.equals(sSTKATTR1) 
					&& tmp.sSTKATTR2.equals(sSTKATTR2)
					&& tmp.sSTKATTR3.equals(sSTKATTR3) 
					&& tmp.sSTKATTR4.equals(sSTKATTR4) 
					&& tmp.sSTKATTR5.equals(sSTKATTR5))
				{
					if("N".equals(tmp.sPICK_FLG))
					{
						fDetail_GetDtl(i);
						return true;
					}
					else
					{
						if(index==-1) index = i;
						if("Y".equals(tmp.sPICK_FLG) && tmp.dSTK_QTY.compareTo(tmp.dSRC_STK_QTY)<0)
						{
							index = i;
						}
					}
				}
			}
			if(index!=-1)
			{
				fDetail_GetDtl(index);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * 自動序號BOM建立
	 * @param sSTK_ID
	 * @param sBATCH_ID1
	 * @param sBATCH_ID2
	 * @param dQty
	 * @return
	 * @throws Exception
	 */
	public boolean findSTK_AUTON(String sSTK_ID, String sBATCH_ID1, String sBATCH_ID2,BigDecimal dQty)throws Exception
	{
		// Matches STK_ID and the first two batch ids. The first match that can take dQty more
		// without exceeding source stock, (UOM_QTY + dQty) × UOM_RATIO + CHANGE_QTY ≤ SRC_STK_QTY,
		// is selected at once; UOM 1, dQty 1, ratio 12, change 0 give 24, which fits a source of
		// 24. Otherwise the first unpicked over-capacity match wins, else the first match.
		if(sSTK_ID==null) return false;
		try
		{
			int index = -1;
			int iNum = m_Line_List.size();
			for(int i=0;i<iNum;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
				if(tmp.sSTK_ID.equals(sSTK_ID)
						 && tmp.sBATCH_ID1.equals(sBATCH_ID1)
						 && tmp.sBATCH_ID2.equals(sBATCH_ID2)
						)
				{
					if (tmp.dUOM_QTY.add(dQty)
								.multiply(tmp.dUOM_RATIO)
								.add(tmp.dCHANGE_QTY)
								.compareTo(tmp.dSRC_STK_QTY)<=0) 
					{
						fDetail_GetDtl(i);
						return true;
					}
					else 
					{
						// index keeps the first over-capacity match as the fallback for when no
						// line fits and none is unpicked.
						if(index==-1) index = i;
						if("N".equals(tmp.sPICK_FLG))
						{
							fDetail_GetDtl(i);
							return true;
						}
					}
				}
			}
			if(index!=-1)
			{
				fDetail_GetDtl(index);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

    /**
     * 成品報工掃條碼建立BOM
     * @param sSRC_DOC_DOC_ID
     * @param sSTK_ID
     * @param sSTKATTR1
     * @param sSTKATTR2
     * @param sSTKATTR3
     * @param sSTKATTR4
     * @param sSTKATTR5
     * @return
     * @throws Exception
     */
    public boolean findSTK_AUTONFGRWO2(String sSRC_DOC_DOC_ID,String  sSTK_ID, String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,String sSTKATTR4, String sSTKATTR5)throws Exception
    {
        // Matches source document id, STK_ID and all five attributes. The first unpicked match is
        // selected; otherwise the first match of any flag, with quantities not considered. Returns
        // false when nothing matches.
        if(sSTK_ID==null) return false;
        try
        {
            int index = -1;
            int iNum = m_Line_List.size();
            
            //明細已有檢查
            for(int i=0;i<iNum;i++)
            {
                HH7_LINE tmp = m_Line_List.get(i);
                if(tmp.sSRC_DOC_DOC_ID.equals(sSRC_DOC_DOC_ID) && //來源單號相同
                        tmp.sSTK_ID.equals(sSTK_ID) &&//物料料號相同
                        tmp.sSTKATTR1.equals(sSTKATTR1) && //屬性一相同
                        tmp.sSTKATTR2.equals(sSTKATTR2) && //屬性二相同
                        tmp.sSTKATTR3.equals(sSTKATTR3) && //屬性三相同
                        tmp.sSTKATTR4.equals(sSTKATTR4) && //屬性四相同
					    tmp.sSTKATTR5.equals(sSTKATTR5)) //屬性五相同
                {
                    if(index==-1) index = i;
                    if("N".equals(tmp.sPICK_FLG))
                    {
                        fDetail_GetDtl(i);
                        return true;
                    }
                }
            }
            
            if(index!=-1)
            {
                fDetail_GetDtl(index);
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
	
	/**
	 * 依批號建立BOM
	 * @param sSTK_ID
	 * @param sSTKATTR1
	 * @param sSTKATTR2
	 * @param sSTKATTR3
	 * @param sSTKATTR4
	 * @param dQty
	 * @return
	 * @throws Exception
	 */
	public boolean findSTK_JhenJhuan(String sSTK_ID, String sSTKATTR1,String sSTKATTR2,String sSTKATTR3,String sSTKATTR4, BigDecimal dQty)throws Exception
	{
		if(sSTK_ID==null) return false;
		try
		{
			int index = -1;
			int iNum = m_Line_List.size();
			for(int i=0;i<iNum;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
					
					// A batch id only takes part when its control flag is "Y"; uncontrolled ones
					// compare as "", so the caller passes "" for them. Example: flags Y,N,N,N with
					// batch ids A,B,C,D match the arguments A,"","","".
					String T_ATTR1 = "Y".equals(tmp.sBATCH1_CONT_FLG)?tmp.sBATCH_ID1:"";
					String T_ATTR2 = "Y".equals(tmp.sBATCH2_CONT_FLG)?tmp.sBATCH_ID2:"";
					String T_ATTR3 = "Y".equals(tmp.sBATCH3_CONT_FLG)?tmp.sBATCH_ID3:"";
					String T_ATTR4 = "Y".equals(tmp.sBATCH4_CONT_FLG)?tmp.sBATCH_ID4:"";

					if(tmp.sSTK_ID.equals(sSTK_ID) 
						&& T_ATTR1.equals(sSTKATTR1) 
						&& T_ATTR2.equals(sSTKATTR2)
						&& T_ATTR3.equals(sSTKATTR3) 
						&& T_ATTR4.equals(sSTKATTR4) 
						)
					{
						// 加上數量後未超過來源數量
						if (tmp.dUOM_QTY.add(dQty).multiply(tmp.dUOM_RATIO).add(tmp.dCHANGE_QTY).compareTo(tmp.dSRC_STK_QTY)<=0) 
						{
							fDetail_GetDtl(i);
							return true;
						}
						else 
						{
							// Same fallback order as findSTK_AUTON: the first unpicked
							// over-capacity match, else the first over-capacity match.
							if(index==-1) index = i;
							if("N".equals(tmp.sPICK_FLG))
							{
								fDetail_GetDtl(i);
								return true;
							}
						}
					}
			}
			if(index!=-1)
			{
				fDetail_GetDtl(index);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Checks only the selected line against STK_ID and the five attributes; it never changes
	 * m_Line and returns false when nothing is selected.
	 */
	public boolean mappingSTK(String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5)throws Exception
	{
		if(sSTK_ID==null) return false;
		try
		{
			boolean result = false;
			if(m_Line_List.size()>0 && m_Line!=null)
			{
				if(m_Line.sSTK_ID.equals(sSTK_ID)
						&& m_Line.sSTKATTR1.equals(sSTKATTR1)
						&& m_Line.sSTKATTR2.equals(sSTKATTR2)
						&& m_Line.sSTKATTR3.equals(sSTKATTR3)
						&& m_Line.sSTKATTR4.equals(sSTKATTR4)
						&& m_Line.sSTKATTR5.equals(sSTKATTR5))
				{
					result = true;
				}
			}
			return result;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag UOM_QTY Start
	public String startModifyUOM_QTY_PICK_FLG(String sPICK_FLG, BigDecimal dUOM_QTY)throws Exception
	{
		// Stages flag and unit quantity on m_Line and derives stock = UOM_QTY × UOM_RATIO +
		// CHANGE_QTY and line total = NET_PRICE × UOM_QTY. Example: unit 2, ratio 12, change 3,
		// price 5 give stock 27 and total 10. completeModifyUOM_QTY_PICK_FLG commits the staged
		// values; with no selected line this throws NullPointerException.
		try
		{
			if(dUOM_QTY==null) throw new Exception("qty is null");
			
			m_Line.sPICK_FLG_TEMP = sPICK_FLG;
			m_Line.dUOM_QTY_TEMP = dUOM_QTY;
			m_Line.dCHANGE_QTY_TEMP = m_Line.dCHANGE_QTY;
			m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO)
					.add(m_Line.dCHANGE_QTY_TEMP);
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			// Quotes in the flag are doubled for the SQL literal, quantities enter through
			// BigDecimal.toString, and the key through sqlKey.
			String sql = "update HH7_LINE set PICK_FLG = '"
				+ (m_Line.sPICK_FLG_TEMP).replaceAll("'","''")
				+ "',STK_QTY = "
				+ m_Line.dSTK_QTY_TEMP
				+ ",UOM_QTY = "
				+ m_Line.dUOM_QTY_TEMP
				+ ",CHANGE_QTY = "
				+ m_Line.dCHANGE_QTY_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Copies every staged value of the UOM_QTY_PICK_FLG edit to the live fields and recalculates
	 * totals; it copies whatever TEMP values the line holds, so it belongs right after the
	 * matching start call.
	 */
	public boolean completeModifyUOM_QTY_PICK_FLG() throws Exception
	{
		try
		{
			m_Line.sPICK_FLG = m_Line.sPICK_FLG_TEMP;
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dCHANGE_QTY = m_Line.dCHANGE_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Same derivation as startModifyUOM_QTY_PICK_FLG without touching PICK_FLG; the current
	 * CHANGE_QTY is restaged unchanged.
	 */
	public String startModifyUOM_QTY(BigDecimal dUOM_QTY)throws Exception
	{
		try
		{
			if(dUOM_QTY==null) throw new Exception("qty is null");
			
			m_Line.dUOM_QTY_TEMP = dUOM_QTY;
			m_Line.dCHANGE_QTY_TEMP = m_Line.dCHANGE_QTY;
			m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO)
					.add(m_Line.dCHANGE_QTY_TEMP);
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			String sql = "update HH7_LINE set STK_QTY = "
				+ m_Line.dSTK_QTY_TEMP
				+ ",UOM_QTY = "
				+ m_Line.dUOM_QTY_TEMP
				+ ",CHANGE_QTY = "
				+ m_Line.dCHANGE_QTY_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged unit, change, stock and total values of startModifyUOM_QTY and refreshes
	 * header totals; PICK_FLG is left as it was.
	 */
	public boolean completeModifyUOM_QTY() throws Exception
	{
		try
		{
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dCHANGE_QTY = m_Line.dCHANGE_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag UOM_QTY End
	
	//Start_Completer_Tr_Tag STK_QTY Start
	public String startModifySTK_QTY_PICK_FLG(String sPICK_FLG, BigDecimal dSTK_QTY)throws Exception
	{
		// Stages a new stock quantity and flag and derives unit quantity and line total from it,
		// the reverse direction of startModifyUOM_QTY_PICK_FLG.
		try
		{
			if(dSTK_QTY==null) throw new Exception("qty is null");
			
			m_Line.sPICK_FLG_TEMP = sPICK_FLG;
			m_Line.dSTK_QTY_TEMP = dSTK_QTY;
			m_Line.dCHANGE_QTY_TEMP = m_Line.dCHANGE_QTY;
			// Unit quantity is derived back from stock and rounded half-up to 2 decimals. For
			// example, STK 27, change 3 and ratio 12 give (27-3)/12 = 2.00. A zero UOM_RATIO makes
			// divide throw ArithmeticException, and getBill defaults a missing ratio to 0.
			m_Line.dUOM_QTY_TEMP = (m_Line.dSTK_QTY_TEMP.subtract(m_Line.dCHANGE_QTY_TEMP))
					.divide(m_Line.dUOM_RATIO,2,BigDecimal.ROUND_HALF_UP);
			// The total uses the rounded unit quantity, so price 5 with unit 2.00 gives 10.00.
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			String sql = "update HH7_LINE set PICK_FLG = '"
				+ (m_Line.sPICK_FLG_TEMP).replaceAll("'","''")
				+ "',STK_QTY = "
				+ m_Line.dSTK_QTY_TEMP
				+ ",UOM_QTY = "
				+ m_Line.dUOM_QTY_TEMP
				+ ",CHANGE_QTY = "
				+ m_Line.dCHANGE_QTY_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged flag and the stock-driven quantities, then recalculates totals.
	 */
	public boolean completeModifySTK_QTY_PICK_FLG() throws Exception
	{
		try
		{
			m_Line.sPICK_FLG = m_Line.sPICK_FLG_TEMP;
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dCHANGE_QTY = m_Line.dCHANGE_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Same stock-to-unit derivation as startModifySTK_QTY_PICK_FLG with PICK_FLG untouched; a zero
	 * UOM_RATIO throws before any SQL is built.
	 */
	public String startModifySTK_QTY(BigDecimal dSTK_QTY)throws Exception
	{
		try
		{
			if(dSTK_QTY==null) throw new Exception("qty is null");
			
			m_Line.dSTK_QTY_TEMP = dSTK_QTY;
			m_Line.dCHANGE_QTY_TEMP = m_Line.dCHANGE_QTY;
			m_Line.dUOM_QTY_TEMP = (m_Line.dSTK_QTY_TEMP.subtract(m_Line.dCHANGE_QTY_TEMP))
					.divide(m_Line.dUOM_RATIO,2,BigDecimal.ROUND_HALF_UP);
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			String sql = "update HH7_LINE set STK_QTY = "
				+ m_Line.dSTK_QTY_TEMP
				+ ",UOM_QTY = "
				+ m_Line.dUOM_QTY_TEMP
				+ ",CHANGE_QTY = "
				+ m_Line.dCHANGE_QTY_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged values of startModifySTK_QTY and refreshes the header totals.
	 */
	public boolean completeModifySTK_QTY() throws Exception
	{
		try
		{
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dCHANGE_QTY = m_Line.dCHANGE_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag STK_QTY End
	
	//Start_Completer_Tr_Tag BATCH1_STK_QTY Start
	public String[] startModifyBATCH1_STK_QTY(BigDecimal dSTK_QTY)throws Exception
	{
		// Stages a stock quantity for the line without using CHANGE_QTY, deriving the unit
		// quantity through NumberUtil.divide1 and the total from that. The result holds one
		// statement, or two when the line has exactly one detail, in which case the detail keyed
		// by m_Line.m_Line_Dtl gets the same quantities.
		try
		{
			if(dSTK_QTY==null) throw new Exception("qty is null");
			m_Line.dSTK_QTY_TEMP = dSTK_QTY;
			m_Line.dUOM_QTY_TEMP = NumberUtil.divide1(m_Line.dSTK_QTY_TEMP, m_Line.dUOM_RATIO, 2);
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			String[] sql;
			// The array length tells the caller whether a detail update is included.
			if(m_Line.m_Line_Dtl_List.size()==1)
			{
				sql = new String[2];
			}
			else
			{
				sql = new String[1];
			}
			
			String sqlLine = "update HH7_LINE set STK_QTY = "
					+ m_Line.dSTK_QTY_TEMP
					+ ",UOM_QTY = "
					+ m_Line.dUOM_QTY_TEMP
					+ ",LINE_TOTAL_NET = "
					+ m_Line.dLINE_TOTAL_NET_TEMP
					+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			sql[0] = sqlLine;
			if(m_Line.m_Line_Dtl_List.size()==1)
			{
				String sqlDtl = "update HH7_LINE_DTL set STK_QTY = "
						+ m_Line.dSTK_QTY_TEMP
						+ ",UOM_QTY = "
						+ m_Line.dUOM_QTY_TEMP
						+ " where REC_KEY = " + sqlKey(m_Line.m_Line_Dtl.sREC_KEY);
				sql[1] = sqlDtl;
			}
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag BATCH_STK_QTY Start
    /**
     * EpicServer 表頭明細數量同步修改
     * @param dSTK_QTY
     * @return
     * @throws Exception
     */
    public String[] startModifyBATCH_STK_QTY(BigDecimal dSTK_QTY)throws Exception
    {
        // Recomputes the line quantity as the sum of all detail quantities with the selected
        // detail's old quantity replaced by the new one. Example: details 5, 3 and 2 with the
        // selected 3 changed to 4 give 10 − 3 + 4 = 11. Returns the line update first and the
        // detail update second; completeModifyBATCH_STK_QTY commits both.
        try
        {
            //數量檢查
            if(dSTK_QTY==null) throw new Exception("qty is null");
            
            int iCount = m_Line.m_Line_Dtl_List.size();
            //累計明細合計量
            BigDecimal totalQty = BigDecimal.ZERO;
            for(int i=0;i<iCount;i++)
            {
                HH7_LINE_DTL dtl = m_Line.fDetail_Get2(i);
                totalQty = totalQty.add(dtl.dSTK_QTY);
            }
            
            //表頭數量修改
            totalQty = totalQty.subtract(m_Line.m_Line_Dtl.dSTK_QTY); // 扣除目前量
            totalQty = totalQty.add(dSTK_QTY); // 再加上修改量
            m_Line.dSTK_QTY_TEMP = totalQty;
            m_Line.dUOM_QTY_TEMP = NumberUtil.divide1(m_Line.dSTK_QTY_TEMP, m_Line.dUOM_RATIO, 2);
            m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
            
            //明細數量 Set
            m_Line.m_Line_Dtl.dSTK_QTY_TEMP = dSTK_QTY;
            m_Line.m_Line_Dtl.dUOM_QTY_TEMP = NumberUtil.divide1(m_Line.m_Line_Dtl.dSTK_QTY_TEMP, m_Line.dUOM_RATIO, 2);
            
            //表頭更新字串
            String sqlLine = "update HH7_LINE set STK_QTY = "
                    + m_Line.dSTK_QTY_TEMP
                    + ",UOM_QTY = "
                    + m_Line.dUOM_QTY_TEMP
                    + ",LINE_TOTAL_NET = "
                    + m_Line.dLINE_TOTAL_NET_TEMP
                    + " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
            
            //明細更新字串
            String sqlDtl = "update HH7_LINE_DTL set STK_QTY = "
                    + m_Line.m_Line_Dtl.dSTK_QTY_TEMP
                    + ",UOM_QTY = "
                    + m_Line.m_Line_Dtl.dUOM_QTY_TEMP
                    + " where REC_KEY = "
                    + sqlKey(m_Line.m_Line_Dtl.sREC_KEY);
            
            String[] sql = new String[2];
            sql[0] = sqlLine;
            sql[1] = sqlDtl;
            return sql;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
	
	//Start_Completer_Tr_Tag BATCH_DEL Start
    /**
     * EpicServer 刪除串號時，數量計算
     * @return
     * @throws Exception
     */
    public String[] startDeleteBATCH()throws Exception
    {
        // Stages the line quantity as the detail sum minus the selected detail, so details 5, 3
        // and 2 with 3 selected give 7, and returns the line update followed by a DELETE of that
        // detail. Throws before building SQL when no detail is selected.
        try
        {
            //數量檢查
            if(m_Line.m_Line_Dtl==null) throw new Exception("m_Line.m_Line_Dtl is null");
            
            int iCount = m_Line.m_Line_Dtl_List.size();
            //累計明細合計量
            BigDecimal totalQty = BigDecimal.ZERO;
            for(int i=0;i<iCount;i++)
            {
                HH7_LINE_DTL dtl = m_Line.fDetail_Get2(i);
                totalQty = totalQty.add(dtl.dSTK_QTY);
            }
           
            //表頭數量修改
            totalQty = totalQty.subtract(m_Line.m_Line_Dtl.dSTK_QTY); // 扣除目前量
            m_Line.dSTK_QTY_TEMP = totalQty;
            m_Line.dUOM_QTY_TEMP = NumberUtil.divide1(m_Line.dSTK_QTY_TEMP, m_Line.dUOM_RATIO, 2);
            m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
            
            //表頭更新字串
            String sqlLine = "update HH7_LINE set STK_QTY = "
                    + m_Line.dSTK_QTY_TEMP
                    + ",UOM_QTY = "
                    + m_Line.dUOM_QTY_TEMP
                    + ",LINE_TOTAL_NET = "
                    + m_Line.dLINE_TOTAL_NET_TEMP
                    + " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);

            //明細刪除字串
            String sqlDtl = "delete HH7_LINE_DTL where REC_KEY = "
					+ sqlKey(m_Line.m_Line_Dtl.sREC_KEY);
            
            String[] sql = new String[2];
            sql[0] = sqlLine;
            sql[1] = sqlDtl;
            return sql;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }

    /**
     * EpicServer 串號清除，數量計算
     * @return
     * @throws Exception
     */
    public String[] startClearBATCH()throws Exception
    {
        // Stages zero stock, unit and total for the selected line and returns its update plus a
        // DELETE of every detail whose MAS_REC_KEY is that line's REC_KEY; completeClearBATCH
        // mirrors this in memory.
        try
        {
            //數量檢查
        	if(m_Line==null) throw new Exception("m_Line is null");

            //表頭單身數量修改為0
            m_Line.dSTK_QTY_TEMP = BigDecimal.ZERO;
            m_Line.dUOM_QTY_TEMP = BigDecimal.ZERO;
            m_Line.dLINE_TOTAL_NET_TEMP = BigDecimal.ZERO;

            //表頭更新字串
            String sqlLine = "update HH7_LINE set STK_QTY = "
                    + m_Line.dSTK_QTY_TEMP
                    + ",UOM_QTY = "
                    + m_Line.dUOM_QTY_TEMP
                    + ",LINE_TOTAL_NET = "
                    + m_Line.dLINE_TOTAL_NET_TEMP
                    + " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
            
            //明細刪除字串
            String sqlDtl = "delete HH7_LINE_DTL where MAS_REC_KEY = "
					+ sqlKey(m_Line.sREC_KEY);
            
            String[] sql = new String[2];
            sql[0] = sqlLine;
            sql[1] = sqlDtl;
            return sql;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
	//Start_Completer_Tr_Tag BATCH_DEL
	public boolean completeClearBATCH() throws Exception
	{
		// Commits the zeroed quantities, empties the line's detail list and detail selection, then
		// recalculates the header totals.
		try
		{
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			//清除明細
			m_Line.m_Line_Dtl_List.clear();
			m_Line.m_Line_Dtl = null;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged quantities from startDeleteBATCH, then calls the line's own
	 * fDetail_Delete before recalculating totals.
	 */
	public boolean completeDeleteBATCH() throws Exception
	{
		try
		{
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			//刪除明細
			m_Line.fDetail_Delete();
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged quantities of startModifyBATCH1_STK_QTY; when the line has exactly one
	 * detail, the selected detail receives the same unit and stock quantities, matching the
	 * optional second statement.
	 */
	public boolean completeModifyBATCH1_STK_QTY() throws Exception
	{
		try
		{
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			if(m_Line.m_Line_Dtl_List.size()==1)
			{
				m_Line.m_Line_Dtl.dUOM_QTY = m_Line.dUOM_QTY;
				m_Line.m_Line_Dtl.dSTK_QTY = m_Line.dSTK_QTY;
			}
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag BATCH_STK_QTY
    /**
     * EpicServer 修改明細數量
     * @return
     * @throws Exception
     */
    public boolean completeModifyBATCH_STK_QTY() throws Exception
    {
        // Commits the line quantities and, when at least one detail exists, the selected detail's
        // staged quantities, then refreshes totals.
        try
        {
            //表頭數量處理
            m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
            m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
            m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
            
            if(m_Line.m_Line_Dtl_List.size()>=1)
            {
                //明細數量處理
                m_Line.m_Line_Dtl.dUOM_QTY = m_Line.m_Line_Dtl.dUOM_QTY_TEMP;
                m_Line.m_Line_Dtl.dSTK_QTY = m_Line.m_Line_Dtl.dSTK_QTY_TEMP;
            }
            fCalulate();
            return true;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
	//Start_Completer_Tr_Tag BATCH_STK_QTY
	//Start_Completer_Tr_Tag BATCH1_STK_QTY End
	
	//Start_Completer_Tr_Tag CHANGE_QTY Start
	public String startModifyCHANGE_QTY_PICK_FLG(String sPICK_FLG, BigDecimal dCHANGE_QTY)throws Exception
	{
		// Keeps the current unit quantity and stages a new CHANGE_QTY and flag; stock = UOM_QTY ×
		// UOM_RATIO + new change, so unit 2, ratio 12, change 5 give 29. The line total uses only
		// the unit quantity, so it does not move with the change quantity.
		try
		{
			if(dCHANGE_QTY==null) throw new Exception("qty is null");
			
			m_Line.sPICK_FLG_TEMP = sPICK_FLG;
			m_Line.dUOM_QTY_TEMP = m_Line.dUOM_QTY;
			m_Line.dCHANGE_QTY_TEMP = dCHANGE_QTY;
			m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO)
					.add(m_Line.dCHANGE_QTY_TEMP);
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			String sql = "update HH7_LINE set PICK_FLG = '"
				+ (m_Line.sPICK_FLG_TEMP).replaceAll("'","''")
				+ "',STK_QTY = "
				+ m_Line.dSTK_QTY_TEMP
				+ ",UOM_QTY = "
				+ m_Line.dUOM_QTY_TEMP
				+ ",CHANGE_QTY = "
				+ m_Line.dCHANGE_QTY_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Same as startModifyCHANGE_QTY_PICK_FLG but leaves PICK_FLG out of both the staged values and
	 * the UPDATE.
	 */
	public String startModifyCHANGE_QTY(BigDecimal dCHANGE_QTY)throws Exception
	{
		try
		{
			if(dCHANGE_QTY==null) throw new Exception("qty is null");
			
			m_Line.dUOM_QTY_TEMP = m_Line.dUOM_QTY;
			m_Line.dCHANGE_QTY_TEMP = dCHANGE_QTY;
			m_Line.dSTK_QTY_TEMP = m_Line.dUOM_QTY_TEMP.multiply(m_Line.dUOM_RATIO)
					.add(m_Line.dCHANGE_QTY_TEMP);
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE.multiply(m_Line.dUOM_QTY_TEMP);
			
			String sql = "update HH7_LINE set STK_QTY = "
				+ m_Line.dSTK_QTY_TEMP
				+ ",UOM_QTY = "
				+ m_Line.dUOM_QTY_TEMP
				+ ",CHANGE_QTY = "
				+ m_Line.dCHANGE_QTY_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged values of startModifyCHANGE_QTY and recalculates header totals.
	 */
	public boolean completeModifyCHANGE_QTY() throws Exception
	{
		try
		{
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dCHANGE_QTY = m_Line.dCHANGE_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Also copies the staged flag, so it pairs with startModifyCHANGE_QTY_PICK_FLG.
	 */
	public boolean completeModifyCHANGE_QTY_PICK_FLG() throws Exception
	{
		try
		{
			m_Line.sPICK_FLG = m_Line.sPICK_FLG_TEMP;
			m_Line.dUOM_QTY = m_Line.dUOM_QTY_TEMP;
			m_Line.dCHANGE_QTY = m_Line.dCHANGE_QTY_TEMP;
			m_Line.dSTK_QTY = m_Line.dSTK_QTY_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag CHANGE_QTY End
	//Start_Completer_Tr_Tag NET_PRICE Start
	public String startModifyNET_PRICE(BigDecimal dNET_PRICE)throws Exception
	{
		// Stages a new net price and a total of price × current unit quantity, e.g. 7.5 × 2 =
		// 15.0. Only price and total are written; quantities are untouched.
		try
		{
			if(dNET_PRICE==null) throw new Exception("NET_PRICE is null");
			
			m_Line.dNET_PRICE_TEMP = dNET_PRICE;
			m_Line.dLINE_TOTAL_NET_TEMP = m_Line.dNET_PRICE_TEMP.multiply(m_Line.dUOM_QTY);
			
			String sql = "update HH7_LINE set NET_PRICE = "
				+ m_Line.dNET_PRICE_TEMP
				+ ",LINE_TOTAL_NET = "
				+ m_Line.dLINE_TOTAL_NET_TEMP
				+ " where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged price and total, then recalculates so the header dTOTAL includes the new
	 * line total.
	 */
	public boolean completeModifyNET_PRICE() throws Exception
	{
		try
		{
			m_Line.dNET_PRICE = m_Line.dNET_PRICE_TEMP;
			m_Line.dLINE_TOTAL_NET = m_Line.dLINE_TOTAL_NET_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag NET_PRICE End
	
	//Start_Completer_Tr_Tag BIN_ID Start
	public String startModifyLINE_BIN_ID(String sBIN_ID)throws Exception
	{
		// Builds the BIN_ID update with quotes doubled; null becomes "". Nothing is staged, so
		// completeModifyLINE_BIN_ID takes the value again.
		try
		{
			if(sBIN_ID==null) sBIN_ID = "";
			
			String sql = "update HH7_LINE set BIN_ID = '"
				+ sBIN_ID.replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Stores the given bin on the selected line as passed, without the start method's null-to-""
	 * step, and does not recalculate totals.
	 */
	public boolean completeModifyLINE_BIN_ID(String sBIN_ID) throws Exception
	{
		try
		{
			m_Line.sBIN_ID = sBIN_ID;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag BIN_ID End
	
	//Start_Completer_Tr_Tag BATCH_ID1 Start
	public String startModifyLINE_BATCH_ID1(String sBATCH_ID1)throws Exception
	{
		// Same pattern as the bin update for BATCH_ID1: null becomes "", quotes are doubled, and
		// the value is not staged.
		try
		{
			if(sBATCH_ID1==null) sBATCH_ID1 = "";
			
			String sql = "update HH7_LINE set BATCH_ID1 = '"
				+ sBATCH_ID1.replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Writes the passed value straight to the selected line, so it needs the same value that was
	 * given to the start method.
	 */
	public boolean completeModifyLINE_BATCH_ID1(String sBATCH_ID1) throws Exception
	{
		try
		{
			m_Line.sBATCH_ID1 = sBATCH_ID1;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag BATCH_ID1 End
	//Start_Completer_Tr_Tag REMARK Start
	public String startModifyREMARK(String sREMARK)throws Exception
	{
		// Stages the remark in sREMARK_TEMP so completeModifyREMARK needs no argument; null
		// becomes "".
		try
		{
			if(sREMARK==null) sREMARK = "";
			
			m_Line.sREMARK_TEMP = sREMARK;
			
			String sql = "update HH7_LINE set REMARK = '"
				+ (m_Line.sREMARK_TEMP).replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Copies the staged remark; totals are not affected, so nothing is recalculated.
	 */
	public boolean completeModifyREMARK() throws Exception
	{
		try
		{
			m_Line.sREMARK = m_Line.sREMARK_TEMP;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag REMARK End
	//Start_Completer_Tr_Tag STORE Start
	public String startModifySTORE(String sSTORE_ID, String sSTORE_NAME)throws Exception
	{
		// Stages store id and name together, each null turned into "", and writes both columns in
		// one UPDATE.
		try
		{
			if(sSTORE_ID==null) sSTORE_ID = "";
			if(sSTORE_NAME==null) sSTORE_NAME = "";
			
			m_Line.sSTORE_ID_TEMP = sSTORE_ID;
			m_Line.sSTORE_NAME_TEMP = sSTORE_NAME;
			
			String sql = "update HH7_LINE set STORE_ID = '"
				+ (m_Line.sSTORE_ID_TEMP).replaceAll("'","''")
				+ "',STORE_NAME = '"
				+ (m_Line.sSTORE_NAME_TEMP).replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits both staged store fields to the selected line.
	 */
	public boolean completeModifySTORE() throws Exception
	{
		try
		{
			m_Line.sSTORE_ID = m_Line.sSTORE_ID_TEMP;
			m_Line.sSTORE_NAME = m_Line.sSTORE_NAME_TEMP;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag STORE End
	//Start_Completer_Tr_Tag REF1 Start
	public String startModifyREF1(String sREF1)throws Exception
	{
		// REF1 follows the unstaged pattern: null becomes "", quotes are doubled, and the complete
		// method receives the value again.
		try
		{
			if(sREF1==null) sREF1 = "";
			
			String sql = "update HH7_LINE set REF1 = '"
				+ sREF1.replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Sets the selected line's REF1 to the argument as given.
	 */
	public boolean completeModifyREF1(String sREF1) throws Exception
	{
		try
		{
			m_Line.sREF1 = sREF1;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag REF1 End
	//Start_Completer_Tr_Tag REF2 Start
	public String startModifyREF2(String sREF2)throws Exception
	{
		// Same unstaged pattern as REF1, for the REF2 column.
		try
		{
			if(sREF2==null) sREF2 = "";
			
			String sql = "update HH7_LINE set REF2 = '"
				+ sREF2.replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Sets the selected line's REF2 to the argument as given.
	 */
	public boolean completeModifyREF2(String sREF2) throws Exception
	{
		try
		{
			m_Line.sREF2 = sREF2;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag REF2 End
	
	//Start_Completer_Tr_Tag REF3 Start
	public String startModifyREF3(String sREF3)throws Exception
	{
		// Same unstaged pattern as REF1, for the REF3 column.
		try
		{
			if(sREF3==null) sREF3 = "";
			
			String sql = "update HH7_LINE set REF3 = '"
				+ sREF3.replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Sets the selected line's REF3 to the argument as given.
	 */
	public boolean completeModifyREF3(String sREF3) throws Exception
	{
		try
		{
			m_Line.sREF3 = sREF3;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag REF3 End
	
	//Start_Completer_Tr_Tag REF4 Start
	public String startModifyREF4(String sREF4)throws Exception
	{
		// Same unstaged pattern as REF1, for the REF4 column.
		try
		{
			if(sREF4==null) sREF4 = "";
			
			String sql = "update HH7_LINE set REF4 = '"
				+ sREF4.replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Sets the selected line's REF4 to the argument as given.
	 */
	public boolean completeModifyREF4(String sREF4) throws Exception
	{
		try
		{
			m_Line.sREF4 = sREF4;
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	//Start_Completer_Tr_Tag REF4 End
	
	//Start_Completer_Tr_Tag PICK_FLG Start
	public String[] startModifyPICK_FLG_BatchPicklist(HH7_LINE line,String sPICK_FLG)throws Exception
	{
		// Stages the flag on the given line, or on m_Line when null, and returns two statements:
		// the line update and a WHQTY PICK_STATUS update keyed by the line's own SRC_REC_KEY,
		// which sqlKey requires to be numeric text.
		try
		{
			if(line==null) line =m_Line;
			if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
			line.sPICK_FLG_TEMP = sPICK_FLG;
			
			String[] sql = new String[2];
			
			//單身
			String sqlLine = "";
			sqlLine = "update HH7_LINE set PICK_FLG = '"
					+ (line.sPICK_FLG_TEMP).replaceAll("'","''")
					+ "' where REC_KEY = " + sqlKey(line.sREC_KEY);
			sql[0] = sqlLine;
			
			//逆向拋轉
			String sqlWhqty = "update WHQTY set PICK_STATUS = '"
					+ sPICK_FLG.replaceAll("'", "''")
					+ "' where SRC_LINE_REC_KEY  = "
					+ sqlKey(line.sSRC_REC_KEY);
				sql[1] = sqlWhqty;
			
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Like the batch variant, but the WHQTY rows are found through PICKLINE rows under the
	 * header's sSRC_REC_KEY that share the line's STK_ID and BIN_ID and have a warehouse that is
	 * null or equal to sWH_ID.
	 */
	public String[] startModifyPICK_FLG_Picklist(HH7_LINE line,String sPICK_FLG)throws Exception
	{
		try
		{
			if(line==null) line =m_Line;
			if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
			line.sPICK_FLG_TEMP = sPICK_FLG;
			
			String[] sql = new String[2];
			
			//單身
			String sqlLine = "";
			sqlLine = "update HH7_LINE set PICK_FLG = '"
					+ (line.sPICK_FLG_TEMP).replaceAll("'","''")
					+ "' where REC_KEY = " + sqlKey(line.sREC_KEY);
			sql[0] = sqlLine;
			
			//逆向拋轉
			String sqlWhqty = "update WHQTY set PICK_STATUS = '"
				+ sPICK_FLG.replaceAll("'","''")
				+ "' where SRC_LINE_REC_KEY in (select rec_key from PICKLINE where MAS_REC_KEY = "
				+ sqlKey(sSRC_REC_KEY)
				+ " and (WH_ID is null or WH_ID = '" + sWH_ID.replaceAll("'","''") + "') and STK_ID = '" 
				+ line.sSTK_ID.replaceAll("'","''")
				+ "' and BIN_ID = '" + line.sBIN_ID.replaceAll("'","''")
				+ "' )";
			sql[1] = sqlWhqty;
			
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Stages the flag on the given line, or on m_Line when null, and returns only the HH7_LINE
	 * update; a null flag throws.
	 */
	public String startModifyPICK_FLG(HH7_LINE line,String sPICK_FLG)throws Exception
	{
		try
		{
			if(line==null) line =m_Line;
			if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
			line.sPICK_FLG_TEMP = sPICK_FLG;
			
			String sql = "update HH7_LINE set PICK_FLG = '"
				+ (line.sPICK_FLG_TEMP).replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Commits the staged flag on the given line or m_Line and recalculates, which changes the
	 * picked count and picked quantity totals.
	 */
	public boolean completeModifyPICK_FLG(HH7_LINE line) throws Exception
	{
		try
		{
			if(line==null) line =m_Line;
			line.sPICK_FLG = line.sPICK_FLG_TEMP;
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * 撿貨PALM拋轉逆向修改
	 * @param sPICK_FLG
	 * @return
	 * @throws Exception
	 */
	public String[] startModifyAllPICK_FLG_BatchPicklist(String sPICK_FLG)throws Exception
	{
		// Sets the flag on every line of this header in SQL and updates the WHQTY rows whose
		// SRC_LINE_REC_KEY is the src_rec_key of any of those lines. Nothing is staged;
		// completeModifyAllPICK_FLG takes the flag again.
		try
		{
			if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
			
			String[] sql = new String[2];
			//單身
			String sqlLine = "";
			sqlLine = "update HH7_LINE set PICK_FLG = '"
					+ sPICK_FLG.replaceAll("'", "''")
					+ "' where MAS_REC_KEY = "
					+ sqlKey(sREC_KEY);
			sql[0] = sqlLine;
			
			//逆向拋轉
			String sqlWhqty = "update WHQTY set PICK_STATUS = '"
					+ sPICK_FLG.replaceAll("'", "''")
					+ "' where SRC_LINE_REC_KEY in (select src_rec_key from HH7_LINE where MAS_REC_KEY = "
					+ sqlKey(sREC_KEY)
					+ ")";
			sql[1] = sqlWhqty;
			
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Header-wide form of startModifyPICK_FLG_Picklist: WHQTY rows are chosen through PICKLINE
	 * rows under sSRC_REC_KEY that share STK_ID and BIN_ID with any line of this header, filtered
	 * by warehouse.
	 */
	public String[] startModifyAllPICK_FLG_Picklist(String sPICK_FLG)throws Exception
	{
		try
		{
			if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
			
			String[] sql = new String[2];
			//單身
			String sqlLine = "";
			sqlLine = "update HH7_LINE set PICK_FLG = '"
					+ sPICK_FLG.replaceAll("'", "''")
					+ "' where MAS_REC_KEY = "
					+ sqlKey(sREC_KEY);
			sql[0] = sqlLine;
			
			//逆向拋轉
			String sqlWhqty = "update WHQTY set PICK_STATUS = '"
					+ sPICK_FLG.replaceAll("'", "''")
					+ "' where SRC_LINE_REC_KEY in (select distinct A.rec_key from PICKLINE A,HH7_LINE B where A.MAS_REC_KEY = "
					+ sqlKey(sSRC_REC_KEY)
					+ " and B.MAS_REC_KEY = "
					+ sqlKey(sREC_KEY)
					+ " and A.STK_ID = B.STK_ID and A.BIN_ID = B.BIN_ID and (A.WH_ID is null or A.WH_ID = '"
					+ sWH_ID.replaceAll("'", "''") + "') )";
			sql[1] = sqlWhqty;
			
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * A single UPDATE of the flag for all lines under this header's key; quotes in the flag are
	 * doubled.
	 */
	public String startModifyAllPICK_FLG(String sPICK_FLG)throws Exception
	{
		try
		{
			if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
			
			String sql = "update HH7_LINE set PICK_FLG = '"
				+ sPICK_FLG.replaceAll("'","''")
				+ "' where MAS_REC_KEY = " + sqlKey(sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Applies the flag to every in-memory line and recalculates; it pairs with any of the
	 * startModifyAllPICK_FLG variants.
	 */
	public boolean completeModifyAllPICK_FLG(String sPICK_FLG) throws Exception
	{
		try
		{
			int iCount = m_Line_List.size();
			for(int i=0;i<iCount;i++)
			{
				m_Line_List.get(i).sPICK_FLG = sPICK_FLG;
			}
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * "Y" marks every line picked and copies source stock into both UOM_QTY and STK_QTY; any other
	 * value sets the flag to 'N' and both quantities to 0. CHANGE_QTY is not touched.
	 */
	public String startModifyEcorderPickAllReceive(String sPICK_FLG) throws Exception{
		if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
		String sql = "";
		if("Y".equals(sPICK_FLG)){
			sql= "update HH7_LINE set PICK_FLG = 'Y',UOM_QTY = SRC_STK_QTY,STK_QTY = SRC_STK_QTY where MAS_REC_KEY = " + sqlKey(sREC_KEY);
		}
		else{
			sql= "update HH7_LINE set PICK_FLG = 'N',UOM_QTY = 0,STK_QTY = 0 where MAS_REC_KEY = " + sqlKey(sREC_KEY);
		}
		return sql;

	}

	/**
	 * In-memory side of startModifyEcorderPickAllReceive: stores the passed flag on each line and,
	 * for "Y", copies source stock into unit and stock quantities; any other flag zeroes both.
	 */
	public boolean completeEcorderPickModifyAllReceive(String sPICK_FLG) throws Exception
	{
		try
		{
			int iCount = m_Line_List.size();
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
				tmp.sPICK_FLG = sPICK_FLG;
				if("Y".equals(sPICK_FLG))
				{
					tmp.dUOM_QTY = tmp.dSRC_STK_QTY;
					tmp.dSTK_QTY = tmp.dSRC_STK_QTY;
				}
				else
				{
					tmp.dUOM_QTY = BigDecimal.ZERO;
					tmp.dSTK_QTY = BigDecimal.ZERO;
				}
			}
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * "Y" splits source stock into whole units and remainder in SQL: with source 27 and ratio 12,
	 * UOM_QTY = trunc(27/12) = 2 and CHANGE_QTY = mod(27,12) = 3, while STK_QTY = 27. Otherwise
	 * all three become 0 and the flag 'N'.
	 */
	public String startModifyAllReceive(String sPICK_FLG) throws Exception{
		if(sPICK_FLG==null) throw new Exception("sPICK_FLG is null");
		String sql = "";
		if("Y".equals(sPICK_FLG)){
			sql= "update HH7_LINE set PICK_FLG = 'Y',UOM_QTY = trunc(SRC_STK_QTY/UOM_RATIO),CHANGE_QTY = mod(SRC_STK_QTY,UOM_RATIO),STK_QTY = SRC_STK_QTY where MAS_REC_KEY = " + sqlKey(sREC_KEY);
		}
		else{
			sql= "update HH7_LINE set PICK_FLG = 'N',UOM_QTY = 0,CHANGE_QTY = 0,STK_QTY = 0 where MAS_REC_KEY = " + sqlKey(sREC_KEY);
		}
		return sql;
	}
	public boolean completeModifyAllReceive(String sPICK_FLG) throws Exception
	{
		try
		{
			int iCount = m_Line_List.size();
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE tmp = m_Line_List.get(i);
				tmp.sPICK_FLG = sPICK_FLG;
				if("Y".equals(sPICK_FLG))
				{
					// divideAndRemainder gives the same split as the SQL, [2, 3] for 27 and 12. A
					// zero ratio throws ArithmeticException after earlier lines have already been
					// changed, and the exception propagates.
					BigDecimal[] safeDecimal = tmp.dSRC_STK_QTY.divideAndRemainder(tmp.dUOM_RATIO);
					tmp.dUOM_QTY = safeDecimal[0];
					tmp.dCHANGE_QTY = safeDecimal[1];
					tmp.dSTK_QTY = tmp.dSRC_STK_QTY;
				}
				else
				{
					tmp.dUOM_QTY = BigDecimal.ZERO;
					tmp.dCHANGE_QTY = BigDecimal.ZERO;
					tmp.dSTK_QTY = BigDecimal.ZERO;
				}
			}
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	//增加自己手動輸入的料號
	public String startNewItem(HH7_LINE line)throws Exception
	{
		// Returns an UPDATE of the line's PICK_FLG from sPICK_FLG_TEMP, which has to be set on the
		// line beforehand; the line is not added until completeNewItem.
		try
		{
			if(line==null) throw new Exception("line is null");
			
			String sql = "update HH7_LINE set PICK_FLG = '"
				+ (line.sPICK_FLG_TEMP).replaceAll("'","''")
				+ "' where REC_KEY = " + sqlKey(line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Appends the line, selects it and recalculates via fDetail_AddToList; that call's boolean is
	 * ignored, so this returns true unless an exception escapes.
	 */
	public boolean completeNewItem(HH7_LINE line) throws Exception
	{
		try
		{
			fDetail_AddToList(line);
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	//刪除HH7_LINE 單筆DATA
	
	public String startDelete()throws Exception
	{
		// Builds a DELETE for the selected line only; throws when nothing is selected.
		try
		{
			if(m_Line==null) throw new Exception("line is null");		
			String sql = "delete from HH7_LINE where REC_KEY = " + sqlKey(m_Line.sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Removes the selected line from memory and moves the selection to a neighbour via
	 * fDetail_Delete(); that call's return value is not passed on.
	 */
	public boolean completeDelete() throws Exception
	{
		try
		{
			fDetail_Delete();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	//刪除單頭下全部 HH7_LINE DATA
	
	public String startClear()throws Exception
	{
		// Refuses to build the DELETE when no lines are loaded; otherwise the statement removes
		// every line of this header.
		try
		{
			int iCount = m_Line_List.size();
			if(iCount<=0) throw new Exception("No line");
	
			String sql = "delete from HH7_LINE where MAS_REC_KEY = " + sqlKey(sREC_KEY);
			return sql;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	/**
	 * Clears the in-memory lines and selection through fInit; header totals are not recalculated
	 * here.
	 */
	public boolean completeClear() throws Exception
	{
		try
		{
			fInit();
			return true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	//排序聯級
	public ArrayList getSortLineList(int iType)
	{
		// Returns a new list for each known sort type, but m_Line_List itself for unknown types,
		// so changing that result changes the document. Lines whose flag is neither "Y" nor "N"
		// appear only under SORT_NO and the default.
		int iCount = m_Line_List.size();
		//不排
		if(iType==SORT_NO) 
		{
			ArrayList lst = new ArrayList();
			for(int i=0;i<iCount;i++)
			{
				lst.add(m_Line_List.get(i));
			}
			return lst;
		}
		else if(iType==SORT_ALL) //未揀優先
		{
			// SORT_ALL keeps list order within three groups: unpicked first, then picked with
			// stock differing from source, then picked with matching stock.
			ArrayList lst = new ArrayList();
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE line = m_Line_List.get(i);
				if("N".equals(line.sPICK_FLG)) 
				{
					lst.add(line);
				}
			}
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE line = m_Line_List.get(i);
				if("Y".equals(line.sPICK_FLG) && line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)!=0) 
				{
					lst.add(line);
				}
			}
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE line = m_Line_List.get(i);
				if("Y".equals(line.sPICK_FLG) && line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)==0) 
				{
					lst.add(line);
				}
			}
			return lst;
		}
		else if(iType==SORT_PICK_NO)
		{
			ArrayList lst = new ArrayList();
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE line = m_Line_List.get(i);
				if("N".equals(line.sPICK_FLG)) 
				{
					lst.add(line);
				}
			}
			return lst;
		}
		else if(iType==SORT_PICK_YES)
		{
			ArrayList lst = new ArrayList();
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE line = m_Line_List.get(i);
				if("Y".equals(line.sPICK_FLG)) 
				{
					lst.add(line);
				}
			}
			return lst;
		}
		else if(iType==SORT_PICK_YES_QTY)
		{
			// Keeps only picked lines whose stock equals source by compareTo, so 5 and 5.00 match.
			ArrayList lst = new ArrayList();
			for(int i=0;i<iCount;i++)
			{
				HH7_LINE line = m_Line_List.get(i);
				if("Y".equals(line.sPICK_FLG) && line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)==0) 
				{
					lst.add(line);
				}
			}
			return lst;
		}
		else
		{
			return m_Line_List;
		}
	}
	
	/**
	 * 有串號控管的已揀明細必須有串號
	 * @return
	 */
	public Boolean checkMoveBatch(){
		// Checks only the selected line: false when it is picked with non-zero stock, has any
		// batch or serial control flag and has no details; true otherwise, including for an empty
		// document.
		int iCount = m_Line_List.size();
		Boolean status = true;
		if(iCount<=0) return status;
		
		if("Y".equals(m_Line.sPICK_FLG) && 
				m_Line.dSTK_QTY.compareTo(BigDecimal.ZERO) != 0 &&
				("Y".equals(m_Line.sBATCH1_CONT_FLG) ||
				"Y".equals(m_Line.sBATCH2_CONT_FLG) ||
				"Y".equals(m_Line.sBATCH3_CONT_FLG) ||
				"Y".equals(m_Line.sBATCH4_CONT_FLG) ||
				"Y".equals(m_Line.sSRN_CONT_FLG)))
		{
			if(m_Line.m_Line_Dtl_List.size()<=0)
			{
				status = false;
			}
		}
		return status;
	}
	/**
	 * 拍照驗證：儲位起始號卡控 start
	 * @return
	 */
	public Boolean checkBatchRef1(){
		// Checks only the selected line: when it is picked, has a control flag and has details,
		// its selected detail's REF1 must parse as a positive int; a non-number or a value of 0 or
		// less gives false. Lines without details pass.
		int iCount = m_Line_List.size();
		Boolean status = true;
		if(iCount<=0) return status;
		if("Y".equals(m_Line.sPICK_FLG) && 
				("Y".equals(m_Line.sBATCH1_CONT_FLG) ||
				"Y".equals(m_Line.sBATCH2_CONT_FLG) ||
				"Y".equals(m_Line.sBATCH3_CONT_FLG) ||
				"Y".equals(m_Line.sBATCH4_CONT_FLG) ||
				"Y".equals(m_Line.sSRN_CONT_FLG)))
		{
			if(m_Line.m_Line_Dtl_List.size()<=0)
			{
				return status;
			}
			else //有串號判斷 ref1
			{
				try //判斷是否int
				{
					//儲位起始號 > 0
		    		if(Integer.parseInt(m_Line.m_Line_Dtl.sREF1) <= 0)
		    		{
		    			status = false;
		    		}
				}
		    	catch (Exception ex)
		    	{
			    	status = false;
		    	}
			}
		}
		return status;
	}
	//拍照驗證：儲位起始號卡控 end
	
	//更新 REF1 單頭DATA
	
		public String startModifyMASREF1(String sREF1)throws Exception
		{
			// Builds an UPDATE of the header row's REF1, not a line's; null becomes "" and quotes
			// are doubled.
			try
			{
				if(sREF1==null) sREF1 = "";
				
				String sql = "update HH7_MAS set REF1 = '"
					+ sREF1.replaceAll("'","''")
					+ "' where REC_KEY = " + sqlKey(sREC_KEY);
				return sql;
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
		/**
		 * Sets the header's REF1 to the argument as given.
		 */
		public boolean completeModifyMASREF1(String sREF1) throws Exception
		{
			try
			{
				this.sREF1 = sREF1;
				return true;
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
		
	//包材結檔
	public boolean fCartonMas_GetCartonMas(int index)
	{
		// Selects the carton at index and records the position on it; an out-of-range index clears
		// the selection and returns false.
		try
		{
			m_Carton_Mas = m_Carton_Mas_List.get(index);
			m_Carton_Mas.iSequence = index;
			return true;
		}
		catch(Exception ex)
		{
			m_Carton_Mas = null;
			return false;
		}
	}

	/**
	 * Finds the carton by equals and selects it; a carton not in the list returns false without
	 * changing the selection.
	 */
	public boolean fCartonMas_GetCartonMas(HH7_CARTON_MAS mas)
	{
		try
		{
			int index = m_Carton_Mas_List.indexOf(mas);
			if(index>=0)
			{
				return fCartonMas_GetCartonMas(index);
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			m_Carton_Mas = null;
			return false;
		}
	}
	/**
	 * Stamps the carton with this header's key before adding it, and makes it the selected carton.
	 */
	public boolean fCartonMas_AddToList(HH7_CARTON_MAS mas)
	{
		try
		{
			mas.sMAIN_REC_KEY = sREC_KEY;
			mas.sMAS_REC_KEY = sREC_KEY;
			m_Carton_Mas_List.add(mas);
			m_Carton_Mas = mas;
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	/**
	 * An empty list clears the carton selection and returns true; otherwise index 0 is selected.
	 */
	public boolean fCartonMas_First()
	{
		try
		{
			if(m_Carton_Mas_List.size()<=0)
			{
				m_Carton_Mas = null;
				return true;
			}
			int index = 0;
			m_Carton_Mas = m_Carton_Mas_List.get(index);
			m_Carton_Mas.iSequence = index;
			return true;
		}
		catch(Exception ex)
		{
			m_Carton_Mas = null;
			return false;
		}
	}
	/**
	 * Steps back one carton; at the first carton, or when the selection is not in the list, index
	 * 0 is selected.
	 */
	public boolean fCartonMas_Previous()
	{
		try
		{
			if(m_Carton_Mas_List.size()<=0)
			{
				m_Carton_Mas = null;
				return true;
			}
			int index = 0;
			int iCurrent = m_Carton_Mas_List.indexOf(m_Carton_Mas);
			if(iCurrent>=0 && iCurrent <= m_Carton_Mas_List.size() && iCurrent != 0)
			{
				index = iCurrent-1;
			}
			m_Carton_Mas = m_Carton_Mas_List.get(index);
			m_Carton_Mas.iSequence = index;
			return true;
		}
		catch(Exception ex)
		{
			m_Carton_Mas = null;
			return false;
		}
	}
	/**
	 * Steps forward one carton; at the last carton, or with no valid selection, the last carton is
	 * selected.
	 */
	public boolean fCartonMas_Next()
	{
		try
		{
			if(m_Carton_Mas_List.size()<=0)
			{
				m_Carton_Mas = null;
				return true;
			}
			int index = 0;
			int iCurrent = m_Carton_Mas_List.indexOf(m_Carton_Mas);
			if(iCurrent>=0 && iCurrent <= m_Carton_Mas_List.size() && iCurrent != m_Carton_Mas_List.size()-1)
			{
				index = iCurrent+1;
			}
			else
			{
				index = m_Carton_Mas_List.size()-1;
			}
			m_Carton_Mas = m_Carton_Mas_List.get(index);
			m_Carton_Mas.iSequence = index;
			return true;
		}
		catch(Exception ex)
		{
			m_Carton_Mas = null;
			return false;
		}
	}
	/**
	 * Selects the last carton, as getBill does after loading.
	 */
	public boolean fCartonMas_Last()
	{
		try
		{
			if(m_Carton_Mas_List.size()<=0)
			{
				m_Carton_Mas = null;
				return true;
			}
			int index = m_Carton_Mas_List.size()-1;
			m_Carton_Mas = m_Carton_Mas_List.get(index);
			m_Carton_Mas.iSequence = index;
			return true;
		}
		catch(Exception ex)
		{
			m_Carton_Mas = null;
			return false;
		}
	}
	/**
	 * Before the carton is removed, each of its lines subtracts its stock quantity from every
	 * document line whose REC_KEY equals its HH7LINE_REC_KEY; a line at 10 with a carton line of 4
	 * drops to 6. The selection then moves as in fDetail_Delete and totals are recalculated.
	 */
	public boolean fCartonMas_Delete(int index)
	{
		try
		{
			m_Carton_Mas = m_Carton_Mas_List.get(index);
			int iMasLineCount = m_Line_List.size();
			int iLineCount = m_Carton_Mas.m_Carton_Line_List.size(); 
			for(int i = 0;i<iLineCount; i++)
			{
				HH7_CARTON_LINE line = (HH7_CARTON_LINE) m_Carton_Mas.m_Carton_Line_List.get(i);
				//還原明細數量
				for(int j=0;j<iMasLineCount;j++)
				{
					HH7_LINE masLine = m_Line_List.get(j);
					if(line.sHH7LINE_REC_KEY.equals(masLine.sREC_KEY))
					{
						masLine.dSTK_QTY = masLine.dSTK_QTY.subtract(line.dSTK_QTY);
					}
				}
			}
			m_Carton_Mas_List.remove(index);
			if(index>=0 && index < m_Carton_Mas_List.size())
			{
				fCartonMas_GetCartonMas(index);
			}
			else if(m_Carton_Mas_List.size()>0)
			{
				fCartonMas_GetCartonMas(m_Carton_Mas_List.size()-1);
			}
			else
			{
				m_Carton_Mas = null;
			}
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * A null carton counts as success; a carton not in the list, or any exception, returns false.
	 */
	public boolean fCartonMas_Delete(HH7_CARTON_MAS mas)
	{
		try
		{
			if(mas==null) return true;
			int index = m_Carton_Mas_List.indexOf(mas);
			if(index>=0)
			{
				return fCartonMas_Delete(index);
			}
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}
	/**
	 * Returns false when the carton line is not in the given carton. Otherwise its stock is
	 * subtracted from the matching document lines, it is removed and totals are recalculated; the
	 * carton selection is not changed.
	 */
	public boolean fCartonLine_Delete(HH7_CARTON_MAS mas,HH7_CARTON_LINE cartonLine)
	{
		try
		{
			int index = mas.m_Carton_Line_List.indexOf(cartonLine);
			if(index<0) return false;
			int iMasLineCount = m_Line_List.size();
			//還原明細數量
			for(int j=0;j<iMasLineCount;j++)
			{
				HH7_LINE masLine = m_Line_List.get(j);
				if(cartonLine.sHH7LINE_REC_KEY.equals(masLine.sREC_KEY))
				{
					masLine.dSTK_QTY = masLine.dSTK_QTY.subtract(cartonLine.dSTK_QTY);
				}
			}
			mas.m_Carton_Line_List.remove(index);
			fCalulate();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
