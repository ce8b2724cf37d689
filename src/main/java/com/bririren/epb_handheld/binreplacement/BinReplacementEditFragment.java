/*
 * Drives an edit screen for one bin-replacement bill held in memory: it shows the bill's current
 * line, pages through the lines, confirms the item by a PLU code and the target bin by a bin ID,
 * edits quantities, and sends a finished line to the server. Every handler reads and changes the
 * shared bill and its current line (bill.m_Line), then calls showInfo to redraw all fields from
 * that line. A line can be completed only once its pick flag is "Y", which findPLU, findBIN_ID and
 * the pick checkbox set. Server work runs in two AsyncTasks whose results are applied on the UI
 * thread: a PLU lookup, used when the bill cannot map the code locally, and the completion upload.
 */
package com.bririren.epb_handheld.binreplacement;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick handles every button and the pick checkbox by
 * view id.
 */
public class BinReplacementEditFragment extends Fragment implements View.OnClickListener{
	/**
	 * Bundle key under which onSaveInstanceState stores the bill and onCreate reads it back, so
	 * the bill survives recreation of the fragment.
	 */
	private final static String KEY_BILL = "BILL";
	
	private EpbApplication epbApplication;
	/**
	 * Bill being edited. m_Line_List holds its lines and m_Line is the one on screen. The
	 * navigation calls move m_Line, and every editing method changes that line in place.
	 */
	private HH_BINREPLACMENT_MAS bill;
	
	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;
	
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	
	/**
	 * Set by complete() so that a second completion cannot start while one is being confirmed or
	 * uploaded. It is cleared on every early exit, on No or cancel, and in the finally block of
	 * CompleteAsyncTask.
	 */
	private boolean running = false;
	
    /**
     * Builds the fragment with an empty arguments bundle and passes the values through fields
     * instead. Of these, only the bill is saved and restored across recreation, and onCreate
     * re-reads epbApplication from the activity.
     */
    public static BinReplacementEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH_BINREPLACMENT_MAS bill) {
        
    	BinReplacementEditFragment fragment = new BinReplacementEditFragment();
        
    	Bundle args = new Bundle();
        fragment.setArguments(args);
        
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        
        return fragment;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs only on recreation; a fresh instance keeps the bill that newInstance gave it.
        if(savedInstanceState!=null){
        	this.bill = (HH_BINREPLACMENT_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
        // Always taken from the hosting activity and replaces the instance from newInstance, so
        // the field is set even after the framework recreates the fragment.
        epbApplication = (EpbApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       
    	View view = inflater.inflate(R.layout.binreplacement_fragment_edit, container, false);
    	
		// Entry field for PLU codes. It takes focus first and selects its whole text on focus, so
		// the next entry overwrites the previous one.
		final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
    	txtInput.setSelectAllOnFocus(true);
    	txtInput.requestFocus();
    	txtInput.setOnEditorActionListener(new EditText.OnEditorActionListener()
    	{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Reacts to the soft keyboard's Send or Done action, or to an Enter key event
				// reported through the editor. A key event counts only on key-up, not key-down.
				if(actionId==EditorInfo.IME_ACTION_SEND
						|| actionId==EditorInfo.IME_ACTION_DONE
						|| (event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode()
						&& KeyEvent.ACTION_UP==event.getAction()))
				{
					findPLU();
					
					return true;
				}
				return false;
			}
		});
      
      	// Catches an Enter key that reaches the view as a plain key event instead of an editor
      	// action. Like the listener above, it acts on key-up only.
      	txtInput.setOnKeyListener(new EditText.OnKeyListener() {
      		public boolean onKey(View v, int keyCode, KeyEvent event)
    		{
        		if ((KeyEvent.KEYCODE_ENTER==keyCode) && event.getAction()==KeyEvent.ACTION_UP)
        		{
        			findPLU();
        			
        			return true;
        		}
        		return false;
        	}
    	});
      	
      	// Bin check field: pressing Enter compares the entered bin with the line's default bin in
      	// findBIN_ID.
      	final EditText txtBIN_ID_CHECK = (EditText) view.findViewById(R.id.txtBIN_ID_CHECK);
      	txtBIN_ID_CHECK.setSelectAllOnFocus(true);
		txtBIN_ID_CHECK.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId==EditorInfo.IME_ACTION_SEND
					|| actionId==EditorInfo.IME_ACTION_DONE
					|| (event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode()
					&& KeyEvent.ACTION_UP==event.getAction()))
				{
					findBIN_ID();
					
					return true;
				}

				return false;
			}
		});
      
		txtBIN_ID_CHECK.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((KeyEvent.KEYCODE_ENTER==keyCode) && event.getAction()==KeyEvent.ACTION_UP)
				{
					findBIN_ID();
					
					return true;
				}

				return false;
			}
		});
		
		// These fields only display the current line and cannot be typed into. The editable fields
		// are the PLU input, the bin check and the two quantity fields.
		ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPLU_ID), false);
		ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
		final EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
		ControlUtil.setEditTextEnable(txtNAME, false);
		txtNAME.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
			}
		});
		// Quantity in packs; Enter recomputes the line's stock quantity in modifyUOM_QTY.
		final EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
		txtUOM_QTY.setSelectAllOnFocus(true);
		txtUOM_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId==EditorInfo.IME_ACTION_SEND
					|| actionId==EditorInfo.IME_ACTION_DONE
					|| (event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode()
					&& KeyEvent.ACTION_UP==event.getAction()))
				{
					modifyUOM_QTY();
					
					return true;
				}
				return false;
			}
		});
      
		txtUOM_QTY.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((KeyEvent.KEYCODE_ENTER==keyCode) && event.getAction()==KeyEvent.ACTION_UP)
				{
					modifyUOM_QTY();
					
					return true;
				}
				return false;
			}
		});
			
		// Extra quantity added on top of the pack total; Enter recomputes the stock quantity in
		// modifyCHANGE_QTY.
		final EditText txtCHANGE_QTY = (EditText) view.findViewById(R.id.txtCHANGE_QTY);
		txtCHANGE_QTY.setSelectAllOnFocus(true);
		txtCHANGE_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId==EditorInfo.IME_ACTION_SEND
					|| actionId==EditorInfo.IME_ACTION_DONE
					|| (event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode()
					&& KeyEvent.ACTION_UP==event.getAction()))
				{
					modifyCHANGE_QTY();
					
					return true;
				}					
				return false;
			}
		});
      
		txtCHANGE_QTY.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((KeyEvent.KEYCODE_ENTER==keyCode) && event.getAction()==KeyEvent.ACTION_UP)
				{
					modifyCHANGE_QTY();
					
					return true;
				}					
				return false;
			}
		});
			
		ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_QTY), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBIN_ID_FROM), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBATCH_ID1), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBIN_ID_TO), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtCAT1_NAME), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtWARRANTY_DURATION), false);
	    ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtORI_IN_DATE), false);
		
		// The navigation buttons move the bill's current line and then redraw.
		Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
		btnFirst.setOnClickListener(this);
		Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(this);
		Button btnNext = (Button) view.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		Button btnLast = (Button) view.findViewById(R.id.btnLast);
		btnLast.setOnClickListener(this);
		
		Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
		btnComplete.setOnClickListener(this);
		Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// The pick checkbox is enabled only when the setting pickFlg is true.
		CheckBox chkPickFlg = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
		chkPickFlg.setOnClickListener(this);
		chkPickFlg.setEnabled(epbApplication.m_epbSetting.pickFlg);
		
		// Passes the freshly inflated view because it is not yet attached to the activity, so
		// looking fields up through getActivity() would not find them at this point.
		showInfo(view);
		
      	return view;
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the bill, which must be Serializable for this to work, so that onCreate can
		// restore it.
		outState.putSerializable(KEY_BILL, bill);
	}
	
	public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack)
		{
			back();
		}
		else if (id == R.id.btnFirst)
		{
			first();
		}
		else if (id == R.id.btnPrevious)
		{
			previous();
		}
		else if (id == R.id.btnNext)
		{
			next();
		}
		else if (id == R.id.btnLast)
		{
			last();
		}
		else if (id == R.id.chkPICK_FLG)
		{
			// Read after the click has already toggled the box, so isChecked gives the new state
			// the user chose.
			CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
			modifyPICK_FLG(chkPICK_FLG.isChecked(), true);
		}
		else if (id == R.id.btnComplete)
		{
			complete();
		}
		else if (id == R.id.btnDelete)
		{
			delete();
		}
		else if (id == R.id.btnDetail)
		{
			detail();
		}
	}
	
	private void back() {
		
		// Returns to whatever screen lies below on the back stack.
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		fragmentManager.popBackStack();
    }
	
	private void first() {
		
		// Each navigation method asks the bill to move m_Line and then redraws; with no bill, it
		// does nothing.
		if(bill!=null){
			bill.fDetail_GetDtl_First();
			showInfo(null);
		}
	}
	
	private void previous() {
		
		if(bill!=null)
		{
			bill.fDetail_GetDtl_Previous();
			showInfo(null);
		}
	}
	
	private void next() {
		
		if(bill!=null)
		{
			bill.fDetail_GetDtl_Next();
			showInfo(null);
		}
	}
	
	private void last() {
		
		if(bill!=null)
		{
			bill.fDetail_GetDtl_Last();
			showInfo(null);
		}
	}
	
	private void detail(){
		
		// Opens the detail screen for the same bill in place of this fragment. Adding it to the
		// back stack lets back() or the back key return here, and onCreateView then runs again and
		// redraws the current line.
		BinReplacementDetailFragment binReplacementDetailFragment = BinReplacementDetailFragment.newInstance(epbApplication, bill);
		FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.binreplacementActivityRelativeLayout, binReplacementDetailFragment, "detailFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * Redraws every field from bill.m_Line. It clears all fields first, so a null line leaves a
	 * blank screen, and then fills them. The view argument is the inflated layout during
	 * onCreateView and null on later calls, which find the fields through the activity.
	 */
	private void showInfo(View view)
	{
		TextView lblSRC_DOC_ID = null;
		TextView lblINDEX = null;
		EditText txtPLU_ID = null;
		EditText txtSTK_ID = null;
		EditText txtNAME = null;
		EditText txtUOM_QTY = null;
		EditText txtUOM = null;
		EditText txtCHANGE_QTY = null;
		EditText txtSTK_QTY = null;
		EditText txtSRC_STK_QTY = null;
		EditText txtUOM_ID = null;
		EditText txtBIN_ID_FROM = null;
		EditText txtBIN_ID_TO = null;
		EditText txtBATCH_ID1 = null;
		CheckBox chkPickFlg = null;
		EditText txtCAT1_NAME = null;
		EditText txtWARRANTY_DURATION = null;
		EditText txtORI_IN_DATE = null;

		if(view!=null){
			
			lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
			lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText) view.findViewById(R.id.txtNAME);
			txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
			txtUOM = (EditText) view.findViewById(R.id.txtUOM);
			txtCHANGE_QTY = (EditText) view.findViewById(R.id.txtCHANGE_QTY);
			txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
			txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
			txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
			txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
			txtBIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
			txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
			chkPickFlg = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
			txtCAT1_NAME = (EditText) view.findViewById(R.id.txtCAT1_NAME);
			txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
			txtORI_IN_DATE = (EditText) view.findViewById(R.id.txtORI_IN_DATE);
			
		}else{
			
			lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
			lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
			txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
			txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
			txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
			txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
			txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
			txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
			txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
			txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
			txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
			chkPickFlg = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
			txtCAT1_NAME = (EditText) getActivity().findViewById(R.id.txtCAT1_NAME);
			txtWARRANTY_DURATION = (EditText) getActivity().findViewById(R.id.txtWARRANTY_DURATION);
			txtORI_IN_DATE = (EditText) getActivity().findViewById(R.id.txtORI_IN_DATE);
		}
		
		// Final copies so the Runnables below can use these fields.
		final EditText txtUOM_QTY_ = txtUOM_QTY;
		final EditText txtUOM_ = txtUOM;
		final EditText txtSRC_STK_QTY_ = txtSRC_STK_QTY;
		
		lblSRC_DOC_ID.setText("");
		lblINDEX.setText("");
		txtPLU_ID.setText("");
		txtSTK_ID.setText("");
		txtNAME.setText("");
		txtUOM_QTY.setText("");
		txtUOM.setText("");
		txtCHANGE_QTY.setText("");
		txtSTK_QTY.setText("");
		txtSRC_STK_QTY.setText("");
		txtUOM_ID.setText("");
		txtBIN_ID_FROM.setText("");
		txtBIN_ID_TO.setText("");
		txtBATCH_ID1.setText("");
		chkPickFlg.setChecked(false);
		txtCAT1_NAME.setText("");
		txtWARRANTY_DURATION.setText("");
		txtORI_IN_DATE.setText("");
		
		if(bill != null)
		{
			// Shows the position as a one-based index over the list size: the third of five lines
			// reads "3/5". When m_Line is null, indexOf returns -1 and the label reads "0/5".
			lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) +"/" +bill.m_Line_List.size());
		}
		
		if(bill !=null && bill.m_Line != null)
		{
			lblSRC_DOC_ID.setText(bill.m_Line.sDOC_ID);

			final EditText txtPLU_ID_ = txtPLU_ID;
			// Values are posted rather than set directly. Each Runnable runs on the UI thread
			// after the clearing above, and it reads bill.m_Line only when it runs. So if the line
			// changes in the meantime, the newer line's value is shown.
			txtPLU_ID.post(new Runnable() {
				
				@Override
				public void run() {
					txtPLU_ID_.setText(bill.m_Line.sPLU_ID);
				}
			});
			
			final EditText txtSTK_ID_ = txtSTK_ID;
			txtSTK_ID.post(new Runnable() {
				
				@Override
				public void run() {
					txtSTK_ID_.setText(bill.m_Line.sSTK_ID);
				}
			});
			
			final EditText txtNAME_ = txtNAME;
			txtNAME.post(new Runnable() {
				
				@Override
				public void run() {
					txtNAME_.setText(bill.m_Line.sNAME);
				}
			});
			
			txtUOM_QTY_.post(new Runnable() {

				@Override
				public void run() {
					// BigDecimal values are shown with toString, so 2.50 keeps its scale. These
					// quantities must not be null when the Runnable runs.
					txtUOM_QTY_.setText(bill.m_Line.dUOM_QTY.toString());
				}
			});

			txtUOM_.post(new Runnable() {

				@Override
				public void run() {
					// Shown as the ratio followed by the pack label: a ratio of 12 gives "12/"
					// plus the string_pack text.
					txtUOM_.setText(bill.m_Line.dUOM_RATIO.toString() +"/" +getString(R.string.string_pack));
				}
			});
			
			final EditText txtCHANGE_QTY_ = txtCHANGE_QTY;
			txtCHANGE_QTY.post(new Runnable() {
				
				@Override
				public void run() {
					txtCHANGE_QTY_.setText(bill.m_Line.dCHANGE_QTY.toString());
				}
			});
			
			final EditText txtSTK_QTY_ = txtSTK_QTY;
			txtSTK_QTY.post(new Runnable() {
				
				@Override
				public void run() {
					txtSTK_QTY_.setText(bill.m_Line.dSTK_QTY.toString());
				}
			});
			
			txtSRC_STK_QTY_.post(new Runnable() {
				
				@Override
				public void run() {
					txtSRC_STK_QTY_.setText(bill.m_Line.dSRC_STK_QTY.toString());
				}
			});
			
			final EditText txtUOM_ID_ = txtUOM_ID;
			txtUOM_ID.post(new Runnable() {
				
				@Override
				public void run() {
					txtUOM_ID_.setText(bill.m_Line.sUOM_ID_NAME);
				}
			});
			
			final EditText txtBIN_ID_FROM_ = txtBIN_ID_FROM;
			txtBIN_ID_FROM.post(new Runnable() {
				
				@Override
				public void run() {
					txtBIN_ID_FROM_.setText(bill.m_Line.sBIN_ID_FROM);
				}
			});
			
			final EditText txtBIN_ID_TO_ = txtBIN_ID_TO;
			txtBIN_ID_TO.post(new Runnable() {
				
				@Override
				public void run() {
					txtBIN_ID_TO_.setText(bill.m_Line.sBIN_ID_TO);
				}
			});
			
			final EditText txtBATCH_ID1_ = txtBATCH_ID1;
			txtBATCH_ID1_.post(new Runnable() {

				@Override
				public void run() {
					txtBATCH_ID1_.setText(bill.m_Line.sBATCH_ID1);
				}
			});
			
			final EditText txtCAT1_NAME_ = txtCAT1_NAME;
			txtCAT1_NAME_.post(new Runnable() {

				@Override
				public void run() {
					txtCAT1_NAME_.setText(bill.m_Line.sCAT1_NAME);
				}
			});
			
			final EditText txtWARRANTY_DURATION_ = txtWARRANTY_DURATION;
			txtWARRANTY_DURATION_.post(new Runnable() {

				@Override
				public void run() {
					txtWARRANTY_DURATION_.setText(bill.m_Line.sWARRANTY_DURATION);
				}
			});
			
			final EditText txtORI_IN_DATE_ = txtORI_IN_DATE;
			txtORI_IN_DATE_.post(new Runnable() {

				@Override
				public void run() {
					txtORI_IN_DATE_.setText(bill.m_Line.sORI_IN_DATE);
				}
			});
			
			// The background shows the line's state. It is white when the line is not picked. When
			// picked, it is green if the stock quantity equals the source stock quantity and
			// yellow otherwise.
			if("Y".equals(bill.m_Line.sPICK_FLG))
			{
				final CheckBox chkPICK_FLG = chkPickFlg;
				chkPICK_FLG.post(new Runnable() {

					@Override
					public void run() {
						chkPICK_FLG.setChecked(true);
					}
				});

				// compareTo ignores scale, so 5.0 and 5.00 count as equal (green). STK_QTY 38
				// against SRC_STK_QTY 40 gives yellow.
				if(bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY)!=0)
				{
					if(view!=null){
						view.setBackgroundColor(Color.YELLOW);
					}else{
						getActivity().findViewById(R.id.fragment_binreplacement_edit).setBackgroundColor(Color.YELLOW);
					}
				}
				else
				{
					if(view!=null){
						view.setBackgroundColor(Color.GREEN);
					}else{
						getActivity().findViewById(R.id.fragment_binreplacement_edit).setBackgroundColor(Color.GREEN);
					}
				}
			}
			else
			{
				final CheckBox chkPICK_FLG = chkPickFlg;
				chkPICK_FLG.post(new Runnable() {

					@Override
					public void run() {
						chkPICK_FLG.setChecked(false);
					}
				});
				
				if(view!=null){
					view.setBackgroundColor(Color.WHITE);
				}else{
					getActivity().findViewById(R.id.fragment_binreplacement_edit).setBackgroundColor(Color.WHITE);
				}
			}
		}
	}
	
	/**
	 * Handles a scanned or typed PLU code. An empty entry only moves focus: to the quantity field
	 * when a line is selected, otherwise back to the input. Otherwise the bill tries to match the
	 * code among its lines, and only when that fails is the server asked through FindPLUAsyncTask.
	 */
	private void findPLU()
	{
		EditText txtInput = null;
		
		try
		{
			txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
			EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
			
			String sPLU_ID = txtInput.getText().toString().trim();
			
			if("".equals(sPLU_ID))
			{
				if(bill.m_Line != null)
				{
					ControlUtil.editTextGetFocus(txtUOM_QTY);
				}
				else
				{
					ControlUtil.editTextGetFocus(txtInput);
				}	
				return;
			}
			else
			{
				
				// On a local match, the code below updates bill.m_Line as the matched line and
				// moves focus to its pack quantity.
				if(bill.mappingPLU(sPLU_ID))
				{
					bill.m_Line.sPLU_FLG = "Y";
					
					// A line becomes picked only when both its item and its bin are confirmed.
					// findBIN_ID applies the same rule from the bin side, so the two scans can
					// happen in either order.
					if("Y".equals(bill.m_Line.sBIN_FLG))
					{
						bill.m_Line.sPICK_FLG = "Y";
					}
					
					txtInput.setText("");
					
					showInfo(null);
					
					ControlUtil.editTextGetFocus(txtUOM_QTY);
				}
				else
				{
					// Only one lookup is kept in flight: a pending one is cancelled before the new
					// one starts.
					if(findPLUAsyncTask!=null)
					{
						findPLUAsyncTask.cancel(true);
					}
			
					findPLUAsyncTask =  new FindPLUAsyncTask(sPLU_ID);
					findPLUAsyncTask.execute();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception above is shown as a toast, and focus leaves the input.
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			ControlUtil.editTextLostFocus(txtInput);
		}
	}
	
	/**
	 * Confirms the target bin for the current line. If the line's sDEF_BIN_ID is the empty string,
	 * any non-empty entry is accepted and stored as sBIN_ID_TO. Otherwise the trimmed entry must
	 * equal the default bin exactly, case included, or an information dialog appears and focus
	 * returns to the bin field.
	 */
	private void findBIN_ID(){
		
		EditText txtBIN_ID_CHECK = (EditText) getActivity().findViewById(R.id.txtBIN_ID_CHECK);
		
		try
		{
			EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
			
			String sBIN_ID = txtBIN_ID_CHECK.getText().toString().trim();
			
			if("".equals(sBIN_ID))
			{
				ControlUtil.editTextGetFocus(txtInput);
			}
			else
			{
				// With no current line there is nothing to confirm, so the entry is discarded.
				if(bill.m_Line == null)
				{
					ControlUtil.editTextGetFocus(txtInput);
					txtBIN_ID_CHECK.setText("");
				}
				else
				{
					// Only the empty string counts as "no default bin". A null sDEF_BIN_ID matches
					// no entry and leads to the dialog.
					if("".equals(bill.m_Line.sDEF_BIN_ID) || sBIN_ID.equals(bill.m_Line.sDEF_BIN_ID))
					{
						if("".equals(bill.m_Line.sDEF_BIN_ID))
						{
							bill.m_Line.sBIN_ID_TO = sBIN_ID;
						}
						
						// Same two-flag rule as in findPLU: the line becomes picked only if its
						// item was already confirmed.
						bill.m_Line.sBIN_FLG = "Y";
						
						if("Y".equals(bill.m_Line.sPLU_FLG))
						{
							bill.m_Line.sPICK_FLG = "Y";
						}
						
						txtBIN_ID_CHECK.setText("");
						
						showInfo(null);
						
						ControlUtil.editTextGetFocus(txtInput);
					}
					else
					{
						final EditText txtBIN_ID_CHECK_ = txtBIN_ID_CHECK;
						final String sTITLE = getString(R.string.string_information);
						final String sBUTTON = getString(R.string.string_ok);
						final String sMESSAGE = getString(R.string.string_message_bin_no_match);
						
						AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
					        .setTitle(sTITLE)
					        .setMessage(sMESSAGE)
					        .setIcon(R.drawable.info)
					        .setPositiveButton(sBUTTON, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) { 
					            	
					            	ControlUtil.editTextGetFocus(txtBIN_ID_CHECK_);
					            }
					        })
					        .create();
						
				        alertDialog.show();
					}
				}
			}
		}
		catch (Exception e)
		{
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			ControlUtil.editTextLostFocus(txtBIN_ID_CHECK);
		}
	}
	
	/**
	 * Applies the pack quantity to the current line and recomputes STK_QTY = UOM_QTY × UOM_RATIO +
	 * CHANGE_QTY. For example, 3 packs at a ratio of 12 plus a change quantity of 2 gives 38.
	 * Focus then moves on to the bin check field.
	 */
	private void modifyUOM_QTY()
	{
		EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
		EditText txtBIN_ID_CHECK = (EditText) getActivity().findViewById(R.id.txtBIN_ID_CHECK);
		EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

		// With an empty bill there is no line to edit, so focus returns to the PLU input.
		if(bill.m_Line_List.size() <= 0)
		{
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		String sQTY = txtUOM_QTY.getText().toString().trim();
		
		if( "".equals(sQTY) )
		{
			String sMESSAGE = getString(R.string.string_message_input_qty);		
			Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
			
			ControlUtil.editTextGetFocus(txtUOM_QTY);
		}
		else
		{
			BigDecimal dQTY = BigDecimal.ZERO;
			
			try{
				
				// Any text that BigDecimal cannot parse, such as "1,5", ends here with a toast,
				// and focus stays on the field. Negative values are accepted.
				dQTY = new BigDecimal(sQTY);
				
			}catch(Exception ex){
				
				String sMESSAGE = getString(R.string.string_message_correct_number);		
				Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
				
				ControlUtil.editTextGetFocus(txtUOM_QTY);
				
				return;
			}
			
			// An unchanged value skips the recompute and only moves focus on. compareTo is used,
			// so "2" and "2.0" count as the same.
			if(bill.m_Line.dUOM_QTY.compareTo(dQTY)==0)
			{
				ControlUtil.editTextGetFocus(txtBIN_ID_CHECK);
				return;
			}
			
			bill.m_Line.dUOM_QTY = dQTY;
			bill.m_Line.dSTK_QTY =  bill.m_Line.dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY);
			
			showInfo(null);
			
			ControlUtil.editTextGetFocus(txtBIN_ID_CHECK);
		}
	}
	
	/**
	 * Same flow as modifyUOM_QTY, but for the change quantity. It feeds the same STK_QTY formula,
	 * so an edit to either field keeps the stock quantity in line with both.
	 */
	private void modifyCHANGE_QTY()
	{
		EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
		EditText txtBIN_ID_CHECK = (EditText) getActivity().findViewById(R.id.txtBIN_ID_CHECK);
		EditText txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);

		if(bill.m_Line_List.size() <= 0)
		{
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		String sQTY = txtCHANGE_QTY.getText().toString().trim();
		
		if( "".equals(sQTY) )
		{
			String sMESSAGE = getString(R.string.string_message_input_qty);		
			Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
			
			ControlUtil.editTextGetFocus(txtCHANGE_QTY);
		}
		else
		{
			BigDecimal dQTY = BigDecimal.ZERO;
			try{
				
				dQTY = new BigDecimal(sQTY);
				
			}catch(Exception ex){
				
				String sMESSAGE = getString(R.string.string_message_correct_number);		
				Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
				
				ControlUtil.editTextGetFocus(txtCHANGE_QTY);
				
				return;
			}
			
			if(bill.m_Line.dCHANGE_QTY.compareTo(dQTY)==0)
			{
				ControlUtil.editTextGetFocus(txtBIN_ID_CHECK);
				return;
			}
			
			bill.m_Line.dCHANGE_QTY = dQTY;
			bill.m_Line.dSTK_QTY =  bill.m_Line.dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY);
			
			showInfo(null);
			
			ControlUtil.editTextGetFocus(txtBIN_ID_CHECK);
		}
	}
	
	/**
	 * Sets the pick state from the checkbox. Checking forces the item, bin and pick flags all to
	 * "Y", as if both scans were done. Unchecking clears only the pick flag, so a later scan of
	 * either code sets it again when the other flag is still "Y".
	 */
	private void modifyPICK_FLG(boolean check, boolean change){
		
		EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
		EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
	
		if(bill.m_Line_List.size() <= 0)
		{
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		if(check)
		{
			bill.m_Line.sPLU_FLG = "Y";
			bill.m_Line.sBIN_FLG = "Y";
			bill.m_Line.sPICK_FLG = "Y";
		}
		else
		{
			bill.m_Line.sPICK_FLG = "N";
		}
		
		// The redraw also brings the checkbox and background back in line with the line's flags.
		showInfo(null);
		ControlUtil.editTextGetFocus(txtInput);
	}
	
	/**
	 * At most one task of each kind is referenced; starting a new one cancels the previous one.
	 */
	private FindPLUAsyncTask findPLUAsyncTask = null;
	private CompleteAsyncTask completeAsyncTask = null;
	
	/**
	 * Validates the current line and, after a yes/no confirmation, uploads it with
	 * CompleteAsyncTask. The checks run in order: the line must be picked, a target bin must be
	 * known, and the stock quantity must be above zero. Each failed check shows a dialog and
	 * clears running.
	 */
	private void complete()
	{
		if(running)
			return;
		
		running = true;
	
		final String sTITLE = getString(R.string.string_information);
		final String sBUTTON = getString(R.string.string_ok);
	
		if(bill.m_Line==null)
		{
			running = false;
			return;
		}
		else
		{
			if(!"Y".equals(bill.m_Line.sPICK_FLG))
			{
				String sMESSAGE = getString(R.string.string_message_check_plu_bin);
				
				AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
			        .setTitle(sTITLE)
			        .setMessage(sMESSAGE)
			        .setIcon(R.drawable.info)
			        .setPositiveButton(sBUTTON, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) { 
			            	//ignore
			            }
			        })
			        .create();
				
			    alertDialog.show();				
			    
			    running = false;
			    
				return;
			}
			else
			{
				// With no default bin, the target bin is taken from the bin-to field, which shows
				// what findBIN_ID stored as of the last redraw.
				if("".equals(bill.m_Line.sDEF_BIN_ID))
				{
					EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
				
					bill.m_Line.sBIN_ID_TO = txtBIN_ID_TO.getText().toString();
				}
				
				// Reached only when there is neither a default bin nor a target bin.
				if("".equals(bill.m_Line.sDEF_BIN_ID) && "".equals(bill.m_Line.sBIN_ID_TO))
				{
					String sMESSAGE = getString(R.string.string_message_input_bin_id);
					
					AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
			        .setTitle(sTITLE)
			        .setMessage(sMESSAGE)
			        .setIcon(R.drawable.info)
			        .setPositiveButton(sBUTTON, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) { 
			            	//ignore
			            }
			        })
			        .create();
		
			        alertDialog.show();
			        
			        running = false;
			        
					return;
				}
				else
				{
					// Zero and negative totals are refused. Examples: 0 packs with change quantity
					// 0, or 1 pack at a ratio of 12 with change quantity −12.
					if(bill.m_Line.dSTK_QTY.compareTo(BigDecimal.ZERO)<=0)
					{
						String sMESSAGE = getString(R.string.string_message_qty_zero2);
						
						AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
				        .setTitle(sTITLE)
				        .setMessage(sMESSAGE)
				        .setIcon(R.drawable.info)
				        .setPositiveButton(sBUTTON, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				            	//ignore
				            }
				        })
				        .create();
				
				        alertDialog.show();
				        
				        running = false;
				        
				        return;
					}
					else
					{
						final String sMESSAGE = getString(R.string.string_message_want_complete);
						final String sPOSITIVE = getString(R.string.string_yes);
						final String sNEGATIVE = getString(R.string.string_no);
						
						AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
				        .setTitle(sTITLE)
				        .setMessage(sMESSAGE)
				        .setIcon(R.drawable.question)
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				            public void onCancel(DialogInterface dialog) {
				            	
				                running = false;
				            }
				        })
				        .setPositiveButton(sPOSITIVE, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				            	
				            	if(completeAsyncTask!=null)
								{
				            		completeAsyncTask.cancel(true);
								}
				        
				            	// Yes leaves running set, and CompleteAsyncTask clears it when it
				            	// finishes. The line reference is taken now, so paging to another
				            	// line during the upload does not change what is sent.
				            	completeAsyncTask =  new CompleteAsyncTask(bill.m_Line);
				            	completeAsyncTask.execute();
				            }
				        })
				        .setNegativeButton(sNEGATIVE, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				            	
				                dialog.dismiss();
				                
				                running = false;
				            }
				        })
				        .create();
				
				        alertDialog.show();
					}
				}
			}
		}
	}
	
	private void delete()
	{
		// Without a current line there is nothing to delete.
		if(bill.m_Line==null)
		{
			return;
		}
		
		final String sTITLE = getString(R.string.string_information);
		
		final String sPOSITIVE = getString(R.string.string_yes);
		final String sNEGATIVE = getString(R.string.string_no);
		final String sMESSAGE = getString(R.string.string_message_want_delete);
		
		AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
        .setTitle(sTITLE)
        .setMessage(sMESSAGE)
        .setIcon(R.drawable.question)
        .setPositiveButton(sPOSITIVE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	
            	// Calls fDetail_Delete on the bill and redraws whichever line is current
            	// afterwards; nothing is sent to the server here.
            	bill.fDetail_Delete();
				
				showInfo(null);
            }
        })
        .setNegativeButton(sNEGATIVE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	
                dialog.dismiss();
            }
        })
        .create();
		
        alertDialog.show();
	}
	
	private void showString(String sString)
	{
		// Shows the given text in StringFragment in place of this screen; the back stack entry
		// returns here.
		StringFragment stringFragment = StringFragment.newInstance(epbApplication, sString);
		FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.binreplacementActivityRelativeLayout, stringFragment, "stringFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	private void setEnablement(boolean enable)
	{
		
	}
	
	/**
	 * Looks a PLU code up on the server when the bill cannot map it locally. It then maps the
	 * returned stock item and its attributes onto a line of the bill.
	 */
	private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
	{
		private final String pluId;
		
		private FindPLUAsyncTask(String pluId)
		{
			this.pluId = pluId;
		}
		
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			
			try
			{
				String url = epbApplication.m_epbSetting.m_url + "getData";
				// Queries PLUMASALL for the code, limited to rows of the user's organisation or
				// rows with no organisation. Single quotes in both values are doubled, so A'B is
				// sent as A''B.
				String sql = "select * from PLUMASALL where (ORG_ID = '"+ epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("\\'", "''") +"' or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("\\'", "''") +"'";
				
				
				JSONObject inJSONObject = new JSONObject();
				
				JSONObject data = new JSONObject();
				data.put("sql", sql);
				inJSONObject.put("data", data);
				
				// The query travels as data.sql in a JSON body to the getData endpoint.
				String sReturnString = HttpClient.invoke(url, inJSONObject.toString());
				
				// A null or empty reply becomes status "F" with the no-network message. Any
				// exception, such as unparsable JSON or a missing status or message key, becomes
				// "F" with its own message. Either way, onPostExecute always receives a result.
				if(sReturnString!=null && !"".equals(sReturnString))
				{
					JSONObject resultObject = new JSONObject(sReturnString);
					
					String status = EpbFunction.getString(resultObject.getString("status"));
					String message = EpbFunction.getString(resultObject.getString("message"));
					
					EpbReturnObject result = new EpbReturnObject();
					result.status = status;
					result.message = message;
					result.object = resultObject;
					
					return result;
				}
				else
				{
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = BinReplacementEditFragment.this.getString(R.string.string_message_no_return_network);
					
					return result;
				}
			}
			catch (Throwable e)
			{
				String sException = e.getMessage();
				
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = sException;
					
				return result;
			}
		}

		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread before doInBackground and shows the progress dialog for the
			// duration of the request.
			ProgressDialogUtil.showProgressDialog(getActivity());
			BinReplacementEditFragment.this.setEnablement(false);
		}
			
		@Override
		protected void onPostExecute(EpbReturnObject result) {
			
			EditText txtInput = null; 
			
			try
			{
				// Dismissed first, so the progress dialog closes even when the fragment is already
				// gone.
				ProgressDialogUtil.dismissProgressDialog();
					
				// The fragment may have been detached while the request ran; the finally block
				// still runs after this return.
				if(getActivity()==null)
				{
					return;
				}
				
				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				
				// Only status "S" counts as success; any other status is shown as a toast with the
				// server's message.
				if(!"S".equals(result.status)){
					
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
					
					ControlUtil.editTextGetFocus(txtInput);
					
				}
				else
				{
					JSONObject obj = (JSONObject) result.object;
					JSONObject objData = obj.getJSONObject("data");
					JSONArray objItem = objData.getJSONArray("item");
					
					if(objItem.length()<1){
						
						String sMESSAGE = getString(R.string.string_message_no_find_item);
						Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
						
						ControlUtil.editTextGetFocus(txtInput);
					}
					else 
					{
						// Only the first returned row is used. Its stock ID and five attributes,
						// empty when absent, are matched against the bill's lines by mappingSTK.
						JSONObject objItemFirst = objItem.getJSONObject(0);
						
						String sSTK_ID = objItemFirst.optString("STK_ID", "");
						String sSTKATTR1 = objItemFirst.optString("STKATTR1", "");
						String sSTKATTR2 = objItemFirst.optString("STKATTR2", "");
						String sSTKATTR3 = objItemFirst.optString("STKATTR3", "");
						String sSTKATTR4 = objItemFirst.optString("STKATTR4", "");
						String sSTKATTR5 = objItemFirst.optString("STKATTR5", "");
						
						if(bill.mappingSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5))
						{
							EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
							
							// Same flag rule as the local match in findPLU.
							bill.m_Line.sPLU_FLG = "Y";
							
							if("Y".equals(bill.m_Line.sBIN_FLG))
							{
								bill.m_Line.sPICK_FLG = "Y";
							}
							
							txtInput.setText("");
							
							showInfo(null);
							
							ControlUtil.editTextGetFocus(txtUOM_QTY);
						}
						else
						{
							String sMESSAGE = getString(R.string.string_message_no_match);
							Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
							
							ControlUtil.editTextGetFocus(txtInput);
						}
					}
				}
			}
			catch (Exception e)
			{
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				
				if(txtInput!=null)
				{
					ControlUtil.editTextGetFocus(txtInput);
				}
			}
			finally
			{
				BinReplacementEditFragment.this.setEnablement(true);
			}
		}
	}
	
	/**
	 * Sends one completed line to the binReplacementComplete endpoint. On success it removes the
	 * line from the bill, and leaves this screen once the user acknowledges.
	 */
	private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
	{
		private final HH_BINREPLACEMENT_LINE line;
		
		private CompleteAsyncTask(HH_BINREPLACEMENT_LINE line)
		{
			this.line = line;
		}
		
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			
			try
			{
				// The body carries the charset, the user ID, the record keys of the bill and the
				// line, the quantity and both bin IDs under data.
				String url = epbApplication.m_epbSetting.m_url + "binReplacementComplete";
				
				JSONObject inJSONObject = new JSONObject();
				
				JSONObject data = new JSONObject();
				
				data.put("charset", epbApplication.charset);
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				
				data.put("REC_KEY", line.sREC_KEY);
				data.put("LINE_REC_KEY", line.sLINE_REC_KEY);
				// Stock quantity is sent in its string form, for example "38".
				data.put("STK_QTY", line.dSTK_QTY+ "");
				data.put("DEF_BIN_ID", line.sDEF_BIN_ID);
				data.put("BIN_ID_TO", line.sBIN_ID_TO);
				
				inJSONObject.put("data", data);
				
				String sReturnString = HttpClient.invoke(url, inJSONObject.toString());
				
				if(sReturnString!=null && !"".equals(sReturnString))
				{
					JSONObject resultObject = new JSONObject(sReturnString);
					
					String status = EpbFunction.getString(resultObject.getString("status"));
					String message = EpbFunction.getString(resultObject.getString("message"));
					
					EpbReturnObject result = new EpbReturnObject();
					result.status = status;
					result.message = message;
					result.object = resultObject;
					
					return result;
				}
				else
				{
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = BinReplacementEditFragment.this.getString(R.string.string_message_no_return_network);
					
					return result;
				}
			}
			catch (Throwable e)
			{
				String sException = e.getMessage();
				
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = sException;
					
				return result;
			}
		}

		@Override
		protected void onPreExecute() {
			
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}
			
		@Override
		protected void onPostExecute(EpbReturnObject result) {
			
			
			try
			{
				ProgressDialogUtil.dismissProgressDialog();
					
				// If the fragment was detached, nothing is shown; the finally block still resets
				// running.
				if(getActivity()==null)
				{
					return;
				}
				
				final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				final String sTITLE = getString(R.string.string_information);
				final String sBUTTON = getString(R.string.string_ok);
				
				// On failure the line stays in the bill and can be completed again.
				if(!"S".equals(result.status)){
					
					AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
			        .setTitle(sTITLE)
			        .setMessage(result.message)
			        .setIcon(R.drawable.info)
			        .setPositiveButton(sBUTTON, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) { 
			    
			            	ControlUtil.editTextGetFocus(txtInput);
			            }
			        })
			        .create();
			
			        alertDialog.show();
									
				}
				else
				{	
					final String sMESSAGE = getString(R.string.string_success);
					
					AlertDialog alertDialog =  new AlertDialog.Builder(getActivity())
			        .setTitle(sTITLE)
			        .setMessage(sMESSAGE)
			        .setIcon(R.drawable.info)
			        .setPositiveButton(sBUTTON, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) { 
			
			            	// Acknowledging success leaves this screen. By then the bill has
			            	// already been updated below.
			            	getActivity().getFragmentManager().popBackStack();
			            }
			        })
			        .create();

			        alertDialog.show();
					
					// The completed line is deleted from the bill, and whichever line becomes
					// current is drawn while the success dialog is still open.
					bill.fDetail_Delete();
					showInfo(null);
					
					ControlUtil.editTextGetFocus(txtInput);
				}
			}
			catch (Exception e)
			{
				// The catch block looks fields up through getActivity() again.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				
				EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				
				if(txtInput!=null)
				{
					ControlUtil.editTextGetFocus(txtInput);
				}
			}
			finally{
				
				setEnablement(true);
				
				// Reset here so that every outcome (success, failure, detachment or exception)
				// allows another completion.
				running = false;
			}
		}
	}
}
