/*
 * Holds the lines of a putaway job in m_Line_List together with a cursor, m_Line, that marks the
 * line being worked on. Lookup by stock or PLU code, navigation (first, previous, next, last) and
 * deletion all move the cursor through fDetail_GetDtl(int), which also writes the line's current
 * list index into its iSequence. Lines are added in one of two ways: create one with
 * fDetail_Addnew and then call fDetail_AddToList(), or pass a ready line to
 * fDetail_AddToList(line). Status "A" marks a line still open and "C" a completed one; fCalulate
 * counts completed lines and fCompleteCheck reports when none are open.
 */
package com.bririren.epb_handheld.putaway;

import java.io.Serializable;
import java.util.ArrayList;

public class HH_PUTAWAY_MAS implements Serializable
{
    /**
     * Current selection; lookups, navigation and deletes reassign it, and it is null when the list
     * is empty or a read by index fails.
     */
    public HH_PUTAWAY_LINE      m_Line;                  //Class Line For Edit Mode;
    public ArrayList<HH_PUTAWAY_LINE>     m_Line_List=new ArrayList<HH_PUTAWAY_LINE>();
    /**
     * Number of lines with status "C", recomputed only by fCalulate, which both fDetail_AddToList
     * overloads call; deletes and fInit leave it unchanged.
     */
    public int                  m_Complete_Count = 0;                     //Complete Line Count
    
    public HH_PUTAWAY_MAS(){
        //Nothing
    }

    /**
     * Empties the list and clears the selection; returns false only if clearing throws.
     */
    public boolean fInit()
    {
        try
        {
            //Reset Data................................................
            m_Line_List.clear();    
            m_Line          = null;
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    /**
     * Selects the first line whose stock ID or PLU ID equals the code and whose status is "A". If
     * lines match but none is active, the first match of any status is selected instead. Example:
     * matches at index 2 (status "C") and index 5 (status "A") select index 5, while a single
     * match at index 2 selects index 2. Returns false with the selection unchanged when nothing
     * matches, and rethrows exceptions to the caller.
     */
    public boolean findPLU(String PLU) throws Exception
    {
        if(PLU == null) return false;
        
        try
        {
            int nIdx = 0;
            int nTmp = -1;
            int nCnt = m_Line_List.size();
            
            for(nIdx=0;nIdx<nCnt;nIdx++)
            {    
                HH_PUTAWAY_LINE ln = m_Line_List.get(nIdx);
                if(ln.sSTK_ID.equals(PLU) || ln.sPLU_ID.equals(PLU))
                {
                    // Remember the earliest match as the fallback for when no active match exists.
                    if(nTmp == -1) nTmp = nIdx; 
                    if("A".equals(ln.sSTATUS))   //1st Active Line
                    {
                        fDetail_GetDtl(nIdx);
                        return true;
                    }    
                }    
            }    
            
            //Get InActive Line
            if(nTmp != -1)
            {
                fDetail_GetDtl(nTmp);
                return true;
            }    
            
            return false;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }   
    
    /**
     * Same selection order as findPLU (first active match, else first match), but a line matches
     * only when its stock ID and all five stock attributes equal the arguments.
     */
    public boolean findSTK(String STK,String ATTR1,String ATTR2,String ATTR3,String ATTR4,String ATTR5) throws Exception
    {
        if(STK == null) return false;
        
        try
        {    
            int nIdx = 0;
            int nTmp = -1;
            int nCnt = m_Line_List.size();
        
            for(nIdx=0;nIdx<nCnt;nIdx++)
            {    
                HH_PUTAWAY_LINE ln = m_Line_List.get(nIdx);
                if(ln.sSTK_ID.equals(STK) &&
                   ln.sSTKATTR1.equals(ATTR1) &&
                   ln.sSTKATTR2.equals(ATTR2) &&
                   ln.sSTKATTR3.equals(ATTR3) &&
                   ln.sSTKATTR4.equals(ATTR4) &&
                   ln.sSTKATTR5.equals(ATTR5))
                {
                    if(nTmp == -1) nTmp = nIdx; 
                    if("A".equals(ln.sSTATUS))   //1st Active Line
                    {
                        fDetail_GetDtl(nIdx);
                        return true;
                    }    
                }    
            }    
            
            //Get InActive Line
            if(nTmp != -1)
            {
                fDetail_GetDtl(nTmp);
                return true;
            }    
            
            return false;
        }    
        catch (Exception ex)
        {
            throw ex;
        }
    }    
    
    /**
     * True when no line has status "A", which includes an empty list; lines of any other status
     * count as finished.
     */
    public boolean fCompleteCheck()
    {
        int nIdx =0;
        int nCnt = m_Line_List.size();
        for(nIdx=0;nIdx<nCnt;nIdx++)
        {
            if("A".equals(m_Line_List.get(nIdx).sSTATUS))
            {
                return false;
            }    
        }    
        return true;
    }
    
    /**
     * Counts lines with status "C" into m_Complete_Count; for example, statuses A, C, C give 2.
     * Always returns true.
     */
    public boolean fCalulate()
    {
        //Re-Calulate
        int nIdx =0;
        int nCpt = 0;
        int nCnt = m_Line_List.size();
        for(nIdx=0;nIdx<nCnt;nIdx++)
        {
            if("C".equals(m_Line_List.get(nIdx).sSTATUS))
            {
                nCpt++;
            }    
        }    
        m_Complete_Count = nCpt;
        return true;
    }    
    
    
    //Line.....................................................................
    public boolean fDetail_Addnew()
    {
        try
        {    
            // Starts a fresh line in the selection; it joins the list only when
            // fDetail_AddToList() is called afterwards.
            m_Line = new HH_PUTAWAY_LINE();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
   
    //Add the new Line to the list from m_Line 
    public boolean fDetail_AddToList()
    {
        try
        {    
            // Appends the line prepared by fDetail_Addnew; its iSequence is set only later, when
            // it is read back through fDetail_GetDtl.
            m_Line_List.add(m_Line);
            fCalulate();    //Re-check the Counter
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    public boolean fDetail_AddToList(HH_PUTAWAY_LINE ln)
    {
        try
        {    
            m_Line_List.add(ln);
            // Unlike the no-argument overload, this one also makes the added line the selection.
            m_Line = ln;    //Add Link to Pointer
            fCalulate();    //Re-check the Counter
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    /**
     * Removes the line at the index and selects a neighbour: the line that moved into the same
     * index, else the new last line, else nothing. Example with four lines: deleting index 1
     * selects the line formerly at 2 (now at 1), and deleting index 3 selects index 2. An
     * out-of-range index makes get throw before removal, so false is returned with the list
     * untouched. m_Complete_Count is not recomputed.
     */
    public boolean fDetail_Delete(int iSequence)  
    {
        try
        {
            //Get the New Line With Sequence
            m_Line = m_Line_List.get(iSequence);
            m_Line_List.remove(iSequence);
           
            //Select Nearest Line By Sequence
            if(iSequence >= 0 && iSequence < m_Line_List.size())
            {
                fDetail_GetDtl(iSequence);
            }
            else
            {    
                if(m_Line_List.size() > 0)
                {
                    fDetail_GetDtl(m_Line_List.size()-1);
                }    
                else
                {    
                    //Nothing To Select*********************************
                    m_Line = null;
                }
            }    
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
        
    /**
     * Deletes the selected line by locating it with indexOf, which finds the first element equal
     * to m_Line. Returns true with nothing done when there is no selection, and false when the
     * line is not in the list.
     */
    public boolean fDetail_Delete()
    {
        try
        {    
            //Delete the current data
            if(m_Line == null) return true;
            int iSearchIndex = m_Line_List.indexOf(m_Line);
            if(iSearchIndex >= 0) 
            {    
                return fDetail_Delete(iSearchIndex);
            }    
            return false;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    
    //Get Method................................................................
    public boolean fDetail_GetDtl(int iSequence)     //Read by Sequence
    {
        try
        {
            // Selects by index and stamps iSequence with it, so a line read after earlier
            // deletions reports its current position rather than an older one. An out-of-range
            // index clears the selection and returns false.
            m_Line = m_Line_List.get(iSequence);
            //Add Sequence
            m_Line.iSequence = iSequence;
            return true;
        }
        catch (Exception ex)
        {
            m_Line = null;
            return false;
        }
    }
    
    /**
     * Selects a given line by finding its index; returns false without changing the selection when
     * the line is not in the list.
     */
    public boolean fDetail_GetDtl(HH_PUTAWAY_LINE ln) //Read by Pointer
    {
        try
        {
            int iSearchIndex = m_Line_List.indexOf(ln);
            if(iSearchIndex >= 0) return  fDetail_GetDtl(iSearchIndex);
            return false;
        }    
        catch (Exception ex)
        {
            m_Line = null;
            return false;
        }
    };
    
    /**
     * Returns the line at the index and stamps its iSequence, but leaves m_Line unchanged; an
     * out-of-range index throws to the caller.
     */
    public HH_PUTAWAY_LINE fDetail_GetDtl2(int iSequence)     //Read by Sequence
    {
        try
        {    
            HH_PUTAWAY_LINE ln= m_Line_List.get(iSequence);
            //Add Sequence
            ln.iSequence = iSequence;
            return ln;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }
    
    /**
     * Selects index 0. An empty list clears the selection and still returns true, as do Previous,
     * Next and Last.
     */
    public boolean fDetail_GetDtl_First()                                                  //First
    {
        try
        {
            if(m_Line_List.size() <= 0)
            {
                m_Line = null;
                return true;
            }    
            else return fDetail_GetDtl(0);   
        }    
        catch (Exception ex)
        {
            m_Line=null;
            return false;
        }   
    }
    
    public boolean fDetail_GetDtl_Previous()                                               //Previous
    {
        try
        {
            if(m_Line_List.size() <= 0)
            {
                m_Line = null;
                return true;
            }    
            int iSeq;

            // Example: a selection at index 3 moves to 2, one at index 0 stays at 0, and a
            // selection not found in the list (index -1) falls back to 0.
            iSeq = m_Line_List.indexOf(m_Line);
            if(iSeq >= 0 && iSeq <= m_Line_List.size() && iSeq != 0)
            {
                iSeq = iSeq-1;
            }    
            else  iSeq=0;

            return fDetail_GetDtl(iSeq);
        }    
        catch (Exception ex)
        {
            m_Line=null;
            return false;
        }
    }
    
    public boolean fDetail_GetDtl_Next()                                                   //Next   
    {
        try
        {
            if(m_Line_List.size() <= 0)
            {
                m_Line = null;
                return true;
            }    

            int iSeq;
            // Example with five lines: a selection at 1 moves to 2, one at 4 stays at 4, and a
            // selection not found in the list jumps to the last index, 4.
            iSeq = m_Line_List.indexOf(m_Line);
            if(iSeq >= 0 && iSeq <= m_Line_List.size() && iSeq != m_Line_List.size() - 1) 
            {
                iSeq = iSeq+1;
            }    
            else  iSeq = m_Line_List.size() - 1; 

            return fDetail_GetDtl(iSeq);
        }    
        catch (Exception ex)
        {
            m_Line=null;
            return false;
        }
    }   

    /**
     * Selects the last index, which is the size minus one.
     */
    public boolean fDetail_GetDtl_Last()                                                   //Last    
    {
        try
        {
            if(m_Line_List.size() <= 0)
            {
                m_Line = null;
                return true;
            }    
            else return fDetail_GetDtl(m_Line_List.size()-1);  
        }    
        catch (Exception ex)
        {
            m_Line=null;
            return false;
        }
    }   
}
