/*
 * Edits the lines of one stock-take bill while offline: a code typed or scanned into the input
 * field is matched against the bill's own lines and, failing that, resolved through the local
 * SQLite tables PLUMAS and STKMAS, after which the code either picks an existing line or inserts a
 * new HH_STKTAKE_LINE row and adds it to the bill. Quantities then change in one of three modes:
 * set a value, add a typed amount, or add one per scan. Each of these ends in the bill's
 * modifyTAKE_QTY call. The fragment and the LOV, detail and condition fragments it opens share the
 * bill object, the database handle and the zoneId field. The bill's current line (m_Line) decides
 * what showInfo displays and what delete and the quantity methods change. After the view is
 * created, every lookup goes through getActivity().findViewById, so those methods assume this
 * fragment's view is attached to the activity.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.LovOfflineFragment;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

/**
 * The host activity must implement OnFragmentInteractionListener, which onAttach enforces. This
 * class also receives LOV results through LovInterface.
 */
public class StockTakeOfflineEditFragment extends Fragment implements View.OnClickListener, LovInterface {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * The bundle key for the bill in saved state. The other saved keys are string literals that
	 * must match between onSaveInstanceState and onCreate.
	 */
	private static final String KEY_BILL = "BILL";
	
	/**
	 * These public fields are set by the caller after construction. sHH_TYPE and sAPP_CODE are
	 * only handed on to the condition fragment in complete_yes.
	 */
	public String sHH_TYPE = "";
	public String sAPP_CODE = "";
	/**
	 * When this is "Y", the zone field is checked as a bin of the bill's store, and a bin must be
	 * entered before any scan is accepted.
	 */
	public String sBINCONT = "N";
	/**
	 * Only consulted when sBINCONT is not "Y". A "Y" here makes the zone field check against
	 * EP_ZONE and lets the zone button open the zone LOV.
	 */
	public String sINPUTZONE = "N";
	
	private String mParam1;
	private String mParam2;
	private OnFragmentInteractionListener mListener;
	private EpbApplication epbApplication;
	private HH_STKTAKE_MAS bill;
	public SQLiteDatabase db;
	/**
	 * Holds the radio selection so that onCreateView can restore it when the view is rebuilt.
	 * findPLU reads the radio buttons' checked state directly instead of this field.
	 */
	private int qtyType = ADD_QTY;
	/**
	 * MODIFY_QTY replaces the line's quantity with the typed value, ADD_QTY adds the typed amount,
	 * and PLUS_QTY adds one per scan. The same constants tell modifyTAKE_QTY(int, BigDecimal)
	 * where to move focus afterwards.
	 */
	private static final int MODIFY_QTY = 1;
	private static final int ADD_QTY = 2;
	private static final int PLUS_QTY = 3;
	
	/**
	 * The zone or bin that new lines get and that the bill's findPLU and findSTK match on. It is
	 * set by the LOV, by a successful findBinZoneName lookup, and by findPLU copying the zone
	 * field's text. It is kept across recreation through saved state.
	 */
	private String zoneId = "";
	
	/**
	 * Called by the LOV fragment. For "ZONE" the chosen value arrives in id and becomes zoneId.
	 * When this fragment's view is rebuilt, showInfo writes zoneId back into the zone field.
	 */
	public void onLovComplete(String source,String type,String id,String name,String ref1,String ref2,String ref3) {
		// Only a result whose source is "ZONE" updates the zone. Other sources still reach the
		// type check below.
		if ("ZONE".equals(source)) {
			zoneId = id;
		}
		
		// A "COMPLETE" result pops the LOV off the back stack, which rebuilds this fragment's view
		// with the new zoneId.
		if ("COMPLETE".equals(type)) {
			back();
		}
	}
	
	public StockTakeOfflineEditFragment() {
	}

	/**
	 * The database, application and bill are kept in plain fields. When the system recreates the
	 * fragment, the bill, flags and zone come back from saved state, the others in onCreate.
	 */
	public static StockTakeOfflineEditFragment newInstance(String param1, String param2, SQLiteDatabase sqLite, EpbApplication epbApplication, HH_STKTAKE_MAS bill) {
		// The arguments bundle is set but left empty. Everything the fragment needs is assigned
		// straight into fields below.
		StockTakeOfflineEditFragment fragment = new StockTakeOfflineEditFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    
	    fragment.epbApplication = epbApplication;
	    fragment.bill = bill;
	    fragment.db = sqLite;
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is read before the null checks below, because the bill and flags survive
		// recreation while the database and application references do not.
		if (savedInstanceState != null) {
			bill = (HH_STKTAKE_MAS)savedInstanceState.getSerializable(KEY_BILL);
			sBINCONT = savedInstanceState.getString("BINCONT", sBINCONT);
			sINPUTZONE = savedInstanceState.getString("INPUTZONE", sINPUTZONE);
			zoneId = savedInstanceState.getString("ZONE_ID", zoneId);
		}
		// After system recreation newInstance never ran, so the application comes from the
		// activity and the database from the DatabaseManager singleton.
		if (epbApplication == null) {
			epbApplication = (EpbApplication)getActivity().getApplication();
		}
		if (db == null) {
			db = DatabaseManager.getInstance(getActivity()).db;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.stocktakeoffline_fragment_edit, container, false);
		
		RadioButton rdbModifyQTY = (RadioButton)rootView.findViewById(R.id.rdbModifyQTY);
		rdbModifyQTY.setOnClickListener(this);
		
		RadioButton rdbAddQTY = (RadioButton)rootView.findViewById(R.id.rdbAddQTY);
		rdbAddQTY.setOnClickListener(this);
		
		RadioButton rdbPlusQTY = (RadioButton)rootView.findViewById(R.id.rdbPlusQTY);
		rdbPlusQTY.setOnClickListener(this);
		
		// All three buttons are cleared first, and at most one is checked again from qtyType. With
		// the default ADD_QTY, the add button starts checked.
		rdbModifyQTY.setChecked(false);
		rdbAddQTY.setChecked(false);
		rdbPlusQTY.setChecked(false);
		
		if (qtyType==MODIFY_QTY) {
			rdbModifyQTY.setChecked(true);
			rdbAddQTY.setChecked(false);
			rdbPlusQTY.setChecked(false);
		} else if (qtyType==ADD_QTY) {
			rdbModifyQTY.setChecked(false);
			rdbAddQTY.setChecked(true);
			rdbPlusQTY.setChecked(false);
		} 
		
		if (qtyType==PLUS_QTY) {
			rdbModifyQTY.setChecked(false);
			rdbAddQTY.setChecked(false);
			rdbPlusQTY.setChecked(true);
		}
		
		final EditText txtZONE_ID = (EditText)rootView.findViewById(R.id.txtZONE_ID);
		txtZONE_ID.setSelectAllOnFocus(true);
		
		// Reacts to the soft keyboard's Send or Done action, or to an Enter key-up delivered as an
		// editor event. An empty trimmed field is consumed without any lookup.
		txtZONE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null
						&& KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {
					
					Log.e("A()","findBinZoneName()");
					
					String sZONE_ID = txtZONE_ID.getText().toString().trim();
					
					if (!"".equals(sZONE_ID)) {
						findBinZoneName(sZONE_ID);
					}
					
					return true;
				}
				
				return false;
			}
		});
		
		// Handles Enter arriving as a raw key event, as from a hardware keyboard. It applies the
		// same rule as the editor listener: only non-empty trimmed text triggers the zone lookup.
		txtZONE_ID.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
					&& event.getAction()==KeyEvent.ACTION_UP) {
					
					Log.e("B()","findBinZoneName()");
					
					String sZONE_ID = txtZONE_ID.getText().toString().trim();
					
					if (!"".equals(sZONE_ID)) {
						findBinZoneName(sZONE_ID);
					}
					
					return true;
				}
				
				return false;
			}
		});
		
		txtZONE_ID.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		// Leaving the zone field also validates its text, so tapping straight into another field
		// still checks the zone.
		txtZONE_ID.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String sZONE_ID = txtZONE_ID.getText().toString().trim();
					if (!"".equals(sZONE_ID)) {
						findBinZoneName(sZONE_ID);
					}
				}		
			}
		});
		
		Button btnZONE = (Button)rootView.findViewById(R.id.btnZONE);
		btnZONE.setOnClickListener(this);
		
		EditText txtInput = (EditText)rootView.findViewById(R.id.txtInput);
		txtInput.setSelectAllOnFocus(true);
		
		// In bin mode with no bin chosen yet, focus starts on the zone field, because findPLU
		// refuses a scan without a bin. Otherwise focus goes to the scan field.
		if ("Y".equals(sBINCONT)) {
			if ("".equals(zoneId)) {
				ControlUtil.editTextGetFocus(txtZONE_ID);
			} else {
				ControlUtil.editTextGetFocus(txtInput);
			}
		} else {
			ControlUtil.editTextGetFocus(txtInput);
		}
		
		// Enter in the scan field runs findPLU, which resolves the code and then moves focus
		// according to the checked quantity mode.
		txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null
						&& KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {
					
					Log.e("A()","findPLU()");
					findPLU();
					
					return true;
				}
								
				return false;
			}
		});
		
		txtInput.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
					&& event.getAction()==KeyEvent.ACTION_UP) {
					
					Log.e("B()","findPLU()");
					findPLU();
					
					return true;
				}
				
				return false;
			}
		});
		
		// These fields only display the current line. They are disabled and filled by showInfo.
		EditText txtPLU_ID = (EditText)rootView.findViewById(R.id.txtPLU_ID);
		ControlUtil.setEditTextEnable(txtPLU_ID, false);
		EditText txtSTK_ID = (EditText)rootView.findViewById(R.id.txtSTK_ID);
		ControlUtil.setEditTextEnable(txtSTK_ID, false);
		EditText txtNAME = (EditText)rootView.findViewById(R.id.txtNAME);
		ControlUtil.setEditTextEnable(txtNAME, false);
		txtNAME.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		});
		
		EditText txtTAKE_QTY = (EditText)rootView.findViewById(R.id.txtTAKE_QTY);
		txtTAKE_QTY.setSelectAllOnFocus(true);
		// Enter in the quantity field replaces the current line's quantity with the typed value,
		// using MODIFY_QTY.
		txtTAKE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null
						&& KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {
					
					Log.e("A()","modifyTAKE_QTY()");
		        	modifyTAKE_QTY();
		        	
					return true;
				}
								
				return false;
			}
		});
		
		txtTAKE_QTY.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction()==KeyEvent.ACTION_UP) {
					
					Log.e("B()","modifyTAKE_QTY()");
		        	modifyTAKE_QTY();
		        	
					return true;
				}
				
				return false;
			}
		});
		
		EditText txtTAKE_QTY_ADD = (EditText)rootView.findViewById(R.id.txtTAKE_QTY_ADD);
		txtTAKE_QTY_ADD.setSelectAllOnFocus(true);
		// Enter in the add field adds the typed amount to the current line's quantity, using
		// ADD_QTY.
		txtTAKE_QTY_ADD.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null
						&& KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {
					
					Log.e("A()","modifyTAKE_QTY_ADD()");
		        	modifyTAKE_QTY_ADD();
		        	
					return true;
				}
								
				return false;
			}
		});
		
		txtTAKE_QTY_ADD.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction()==KeyEvent.ACTION_UP) {
					
					Log.e("B()","modifyTAKE_QTY_ADD()");
		        	modifyTAKE_QTY_ADD();
		        	
					return true;
				}
				
				return false;
			}
		});
		
		// This field shows the zone stored on the current line. txtZONE_ID, by contrast, holds the
		// zone that the next scan will use.
		EditText txtZONE_ID2 = (EditText)rootView.findViewById(R.id.txtZONE_ID2);
		ControlUtil.setEditTextEnable(txtZONE_ID2, false);
		EditText txtLIST_PRICE = (EditText)rootView.findViewById(R.id.txtLIST_PRICE);
		ControlUtil.setEditTextEnable(txtLIST_PRICE, false);
		EditText txtUOM_ID = (EditText)rootView.findViewById(R.id.txtUOM_ID);
		ControlUtil.setEditTextEnable(txtUOM_ID, false);
		
		Button btnFirst = (Button)rootView.findViewById(R.id.btnFirst);
		btnFirst.setOnClickListener(this);
		Button btnPrevious = (Button)rootView.findViewById(R.id.btnPrevious);
		btnPrevious.setOnClickListener(this);
		Button btnNext = (Button)rootView.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		Button btnLast = (Button)rootView.findViewById(R.id.btnLast);
		btnLast.setOnClickListener(this);
		Button btnComplete = (Button)rootView.findViewById(R.id.btnComplete);
		btnComplete.setOnClickListener(this);
		
		Button btnDelete = (Button)rootView.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
		Button btnClear = (Button)rootView.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		
		Button btnDetail = (Button)rootView.findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(this);
		
		Button btnBack = (Button)rootView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		TextView lblZONE_ID = (TextView)rootView.findViewById(R.id.lblZONE_ID);
		TextView lblZONE_ID2 = (TextView)rootView.findViewById(R.id.lblZONE_ID2);
		
		// Any value other than "N" gives bin labels here, while the lookup and LOV code test
		// sBINCONT for "Y".
		if ("N".equals(sBINCONT)) {
			lblZONE_ID.setText(getString(R.string.string_zone));
			lblZONE_ID2.setText(getString(R.string.string_zone));
		} else {
			lblZONE_ID.setText(getString(R.string.string_bin));
			lblZONE_ID2.setText("Bin");
		}
		
		// The root view is passed because the new view is not yet attached to the activity, so an
		// activity-wide findViewById would not find these fields.
		showInfo(rootView);
		
		return rootView;
	}
	
	/**
	 * The bill goes in with putSerializable, so HH_STKTAKE_MAS must be Serializable. The zone
	 * saved is zoneId, not the zone field's text.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable(KEY_BILL, bill);
		savedInstanceState.putString("BINCONT", sBINCONT);
		savedInstanceState.putString("INPUTZONE", sINPUTZONE);
		savedInstanceState.putString("ZONE_ID", zoneId);
	}

	/**
	 * Forwards to the host activity only while attached. mListener is null between onDetach and
	 * the next onAttach.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to an activity that lacks the listener interface fails at once with a
		// RuntimeException, rather than later at the first callback.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Dispatches every button and radio click of this view by its id. Ids not listed fall through
	 * without effect.
	 */
	public void onClick(View v) {
		int ViewId = v.getId();
		
		if (ViewId==R.id.btnZONE) {
			// In bin mode the LOV lists bins and is limited to the bill's store through whId. In
			// zone mode it lists zones. With neither flag set to "Y", the zone button does
			// nothing.
			if ("Y".equals(sBINCONT)) {
				LovOfflineFragment lovFragment = LovOfflineFragment.newInstance(this, db, epbApplication,"ZONE","BIN","");
				lovFragment.whId = bill.sSTORE_ID;
				FragmentManager fragmentManager = getActivity().getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    // The replace is added to the back stack so that back() from the LOV returns here.
			    // That return runs onCreateView again, and showInfo puts the chosen zoneId into
			    // the field.
			    fragmentTransaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, lovFragment, "lovFragment");
			    fragmentTransaction.addToBackStack(null);
			    fragmentTransaction.commit();
			} else if ("Y".equals(sINPUTZONE)) {
				LovOfflineFragment lovFragment = LovOfflineFragment.newInstance(this, db, epbApplication,"ZONE","ZONE","");
				FragmentManager fragmentManager = getActivity().getFragmentManager();
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    fragmentTransaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, lovFragment, "lovFragment");
			    fragmentTransaction.addToBackStack(null);
			    fragmentTransaction.commit();
			}
		} else if (ViewId==R.id.btnBack) {
			back();
		} else if (ViewId==R.id.btnFirst) {
			first();
		} else if (ViewId==R.id.btnPrevious) {
			previous();
		} else if (ViewId==R.id.btnNext) {
			next();
		} else if (ViewId==R.id.btnLast) {
			last();
		} else if (ViewId==R.id.btnComplete) {
			complete();
		} else if (ViewId==R.id.btnDelete) {
			delete();
		} else if (ViewId==R.id.btnClear) {
			clear();
		} else if (ViewId==R.id.btnDetail) {
			detail();
		} else if (ViewId==R.id.rdbModifyQTY) {
			// Radio clicks only record the mode. The quantity methods themselves look at which
			// button is checked.
			qtyType = MODIFY_QTY;
		} else if (ViewId==R.id.rdbAddQTY) {
			qtyType = ADD_QTY;
		} else if (ViewId==R.id.rdbPlusQTY) {
			qtyType = PLUS_QTY;
		}
	}
	
	/**
	 * Pops the newest back stack entry, which returns from whatever fragment was pushed over the
	 * previous screen.
	 */
	private void back() {
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		fragmentManager.popBackStack();
	}
	
	/**
	 * Each navigation method moves the bill's current line through the bill and then redraws from
	 * the new m_Line. With no bill, nothing happens.
	 */
	private void first() {
		if (bill!=null) {
			bill.fDetail_GetDtl_First();
			showInfo(null);
		}
	}
	
	private void previous() {
		if (bill!=null) {
			bill.fDetail_GetDtl_Previous();
			showInfo(null);
		}
	}
	
	private void next() {
		if (bill!=null) {
			bill.fDetail_GetDtl_Next();
			showInfo(null);
		}
	}
	
	private void last() {
		if (bill!=null) {
			bill.fDetail_GetDtl_Last();
			showInfo(null);
		}
	}
	
	/**
	 * The detail fragment receives the same bill object, so changes made there are visible here
	 * after returning.
	 */
	private void detail() {
		StockTakeOfflineDetailFragment detailFragment = StockTakeOfflineDetailFragment.newInstance(epbApplication, bill);
		FragmentManager fragmentManager = getActivity().getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    fragmentTransaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, detailFragment, "detailFragment");
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}
	
	/**
	 * Fills the screen from the bill's current line. With a null rootView, the fields are found
	 * through the activity, so the view must already be attached.
	 */
	private void showInfo(View rootView) {
		
		TextView lblINDEX;
		EditText txtPLU_ID;
		EditText txtSTK_ID;
		EditText txtNAME;
		EditText txtTAKE_QTY;
		EditText txtZONE_ID;
		EditText txtZONE_ID2;
		EditText txtLIST_PRICE;
		EditText txtUOM_ID;
		
		if (rootView!=null) {
			lblINDEX = (TextView)rootView.findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText)rootView.findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText)rootView.findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText)rootView.findViewById(R.id.txtNAME);
			txtTAKE_QTY = (EditText)rootView.findViewById(R.id.txtTAKE_QTY);
			txtZONE_ID = (EditText)rootView.findViewById(R.id.txtZONE_ID);
			txtZONE_ID2 = (EditText)rootView.findViewById(R.id.txtZONE_ID2);
			txtLIST_PRICE = (EditText)rootView.findViewById(R.id.txtLIST_PRICE);
			txtUOM_ID = (EditText)rootView.findViewById(R.id.txtUOM_ID);
		} else {
			lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText)getActivity().findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
			txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
			txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
			txtZONE_ID2 = (EditText)getActivity().findViewById(R.id.txtZONE_ID2);
			txtLIST_PRICE = (EditText)getActivity().findViewById(R.id.txtLIST_PRICE);
			txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
		}
		
		// Every field is blanked first, so a null bill or a null current line leaves an empty
		// screen instead of the previous line's values.
		lblINDEX.setText("");
		txtPLU_ID.setText("");
		txtSTK_ID.setText("");
		txtNAME.setText("");
		txtTAKE_QTY.setText("");
		txtUOM_ID.setText("");
		txtLIST_PRICE.setText("");
		final EditText eText = txtZONE_ID;
		// The zone text is written in a posted runnable, so it lands only after the current call
		// has returned. Code later in the same call still sees the field's earlier text.
		txtZONE_ID.post(new Runnable() {
            public void run() {
            	eText.setText(zoneId);
            }
		});
		txtZONE_ID2.setText("");
		txtUOM_ID.setText("");
		
		if (bill!=null) {
			// The index label reads position/count/total quantity. For example, with the current
			// line third of 10 and a total of 25, it shows "3/10/25". When m_Line is null or not
			// in the list, indexOf gives -1 and the position shows as 0.
			lblINDEX.setText(String.valueOf(bill.m_Line_List.indexOf(bill.m_Line)+1)+"/"+String.valueOf(bill.m_Line_List.size())+"/"+bill.dTAKE_QTY_TOTAL.toString());
		}
		
		if (bill!=null
				&& bill.m_Line!=null) {
			
			txtPLU_ID.setText(bill.m_Line.sPLU_ID);
			txtSTK_ID.setText(bill.m_Line.sSTK_ID);
			txtNAME.setText(bill.m_Line.sNAME);
			txtTAKE_QTY.setText(bill.m_Line.dTAKE_QTY.toString());
			// Formats the price with two decimals in the default locale, so a list price of 12.5
			// shows as "12.50".
			txtLIST_PRICE.setText(String.format("%.2f", bill.m_Line.dLIST_PRICE));
			txtUOM_ID.setText(bill.m_Line.sUOM_ID);
			txtZONE_ID2.setText(bill.m_Line.sZONE_ID);
		}
	}
	
	/**
	 * Turns on or off every entry field and action button of the screen together. The views are
	 * found through the activity, so the view must be attached.
	 */
	private void setEnablement(boolean enable) {
		EditText txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
		txtZONE_ID.setEnabled(enable);
		Button btnZONE = (Button)getActivity().findViewById(R.id.btnZONE);
		btnZONE.setEnabled(enable);
		EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
		txtInput.setEnabled(enable);
		
		EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
		txtTAKE_QTY.setEnabled(enable);
		EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
		txtTAKE_QTY_ADD.setEnabled(enable);
		
		Button btnFirst = (Button)getActivity().findViewById(R.id.btnFirst);
		btnFirst.setEnabled(enable);
		Button btnPrevious = (Button)getActivity().findViewById(R.id.btnPrevious);
		btnPrevious.setEnabled(enable);
		Button btnNext = (Button)getActivity().findViewById(R.id.btnNext);
		btnNext.setEnabled(enable);
		Button btnLast = (Button)getActivity().findViewById(R.id.btnLast);
		btnLast.setEnabled(enable);
		Button btnComplete = (Button)getActivity().findViewById(R.id.btnComplete);
		btnComplete.setEnabled(enable);
		Button btnDelete = (Button)getActivity().findViewById(R.id.btnDelete);
		btnDelete.setEnabled(enable);
		Button btnClear = (Button)getActivity().findViewById(R.id.btnClear);
		btnClear.setEnabled(enable);
		Button btnDetail = (Button)getActivity().findViewById(R.id.btnDetail);
		btnDetail.setEnabled(enable);
		Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
		btnBack.setEnabled(enable);
	}
	
	/**
	 * Resolves the scanned code in a fixed order. It first looks in the bill's lines by code, then
	 * in PLUMAS backed by STKMAS, then in STKMAS by stock id, then by BAR_CODE1 and finally by
	 * BAR_CODE2. The first hit wins; after that come the bill's lines by stock id and attributes,
	 * and only then is a new line inserted.
	 */
	private void findPLU() {
		EditText txtInput = null;
		
		try {
			txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
			EditText txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
			EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
			EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
			
			RadioButton rdbModifyQTY = (RadioButton)getActivity().findViewById(R.id.rdbModifyQTY);
			RadioButton rdbAddQTY = (RadioButton)getActivity().findViewById(R.id.rdbAddQTY);
			RadioButton rdbPlusQTY = (RadioButton)getActivity().findViewById(R.id.rdbPlusQTY);
			
			String sInput = txtInput.getText().toString();
			// zoneId is overwritten with the zone field's untrimmed text, so whatever the field
			// shows at scan time is what matching and new lines use.
			zoneId = txtZONE_ID.getText().toString();
			String sPLU_ID = sInput.trim();
			
			// An empty scan does not look anything up. It only moves focus to the quantity field
			// for the current mode, or back to the scan field when there is no current line or the
			// mode is plus.
			if ("".equals(sPLU_ID)) {
				if (bill.m_Line!=null) {
					if (rdbModifyQTY.isChecked()) {
						ControlUtil.editTextGetFocus(txtTAKE_QTY);
					} else if (rdbAddQTY.isChecked()){
						ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
					} else {
						ControlUtil.editTextGetFocus(txtInput);
					}					
				} else {
					ControlUtil.editTextGetFocus(txtInput);
				}
				
				return;
			}
			
			// In bin mode a scan is refused until a bin is entered, and the message leaves focus
			// on the zone field.
			if ("Y".equals(sBINCONT)) {
				if ("".equals(zoneId)) {
					String sMessage = getString(R.string.string_message_input_bin_id);

					MessageUtil.showInfoMessage(getActivity(), sMessage, txtZONE_ID);
					return;
				}
			}
			
			// A code already on the bill for this zone selects that line. In plus mode the scan
			// text is kept here, and the add of one clears it through modifyTAKE_QTY(PLUS_QTY,
			// ...).
			if (bill.findPLU(zoneId, sPLU_ID)) {
				showInfo(null);
				if (rdbModifyQTY.isChecked()) {
					txtInput.setText("");
					ControlUtil.editTextGetFocus(txtTAKE_QTY);
				} else if (rdbAddQTY.isChecked()){
					txtInput.setText("");
					ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
				} else {
					ControlUtil.editTextGetFocus(txtInput);
					
					this.modifyTAKE_QTY_PLUS(BigDecimal.ONE);
				}
				
				return;
			}
			
			String sSTK_ID = "";
			String sNAME = "";
			String sUOM_ID = "";
			String sSTKATTR1="";
			String sSTKATTR2="";
			String sSTKATTR3="";
			String sSTKATTR4="";
			String sSTKATTR5="";
			BigDecimal dLIST_PRICE = BigDecimal.ZERO;
			boolean bFind = false;
			
			// Single quotes are doubled to form a valid SQL literal, so a code such as AB'1 is
			// sent as 'AB''1'. The PLU must belong to the user's organisation.
			String sLineSql = "select STK_ID,STKATTR1,STKATTR2,STKATTR3,STKATTR4,STKATTR5,RETAIL_LIST_PRICE from PLUMAS where PLU_ID = '" + sPLU_ID.replaceAll("'","''") + "' and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "'";
			Cursor cursor = db.rawQuery(sLineSql, null);	
			
			if (cursor.moveToNext()) {
				sSTK_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STK_ID")));
				sSTKATTR1 = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STKATTR1")));
				sSTKATTR2 = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STKATTR2")));
				sSTKATTR3 = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STKATTR3")));
				sSTKATTR4 = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STKATTR4")));
				sSTKATTR5 = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STKATTR5")));
				String sRETAIL_LIST_PRICE = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("RETAIL_LIST_PRICE")));
					
				// A price text that is not a number makes the BigDecimal constructor throw. The
				// outer catch then shows the exception message, and no line is added.
				dLIST_PRICE = new BigDecimal(sRETAIL_LIST_PRICE);
				
				// the PLU only counts as found when its stock master record exists too
				String sStkMas = "select NAME,UOM_ID from STKMAS where STK_ID = '" + sSTK_ID.replaceAll("'","''") + "'";
				Cursor stkCursor = db.rawQuery(sStkMas, null);
				
				if (stkCursor.moveToNext()) {
					sNAME = EpbFunction.getString(stkCursor.getString(stkCursor.getColumnIndex("NAME")));
					sUOM_ID = EpbFunction.getString(stkCursor.getString(stkCursor.getColumnIndex("UOM_ID")));
					bFind = true;
				}
				
				stkCursor.close();
			}
			
			cursor.close();
			
			String sMessage = "";
			
			if (bFind==false) {
				// The second attempt treats the code itself as a stock id. It accepts stock of the
				// user's organisation or stock with an empty or null organisation. Attributes are
				// reset to empty because STKMAS supplies none here.
				String sStkMas = "select STK_ID,NAME,UOM_ID,RETAIL_LIST_PRICE from STKMAS where STK_ID = '" + sPLU_ID.replaceAll("'","''") + "' and (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "' or ORG_ID = '' or ORG_ID is null)";
				
				cursor = db.rawQuery(sStkMas, null);
				
				if (cursor.moveToNext()) {
					sSTK_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STK_ID")));
					sNAME = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("NAME")));
					sUOM_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("UOM_ID")));
					String sRETAIL_LIST_PRICE = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("RETAIL_LIST_PRICE")));
					dLIST_PRICE = new BigDecimal(sRETAIL_LIST_PRICE);
					sSTKATTR1 = "";
					sSTKATTR2 = "";
					sSTKATTR3 = "";
					sSTKATTR4 = "";
					sSTKATTR5 = "";
					bFind = true;
				}
				
				cursor.close();
			}
			
			if (bFind==false) {
				// The third attempt matches the code against BAR_CODE1. It is reached only when
				// neither the PLU nor the stock id matched.
				String sStkMas = "select STK_ID,NAME,UOM_ID,RETAIL_LIST_PRICE from STKMAS where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "' or ORG_ID = '' or ORG_ID is null) and BAR_CODE1 = '" + sPLU_ID.replaceAll("'","''") + "'";
				
				cursor = db.rawQuery(sStkMas, null);
				
				if (cursor.moveToNext()) {
					sSTK_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STK_ID")));
					sNAME = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("NAME")));
					sUOM_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("UOM_ID")));
					String sRETAIL_LIST_PRICE = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("RETAIL_LIST_PRICE")));
					dLIST_PRICE = new BigDecimal(sRETAIL_LIST_PRICE);
					sSTKATTR1 = "";
					sSTKATTR2 = "";
					sSTKATTR3 = "";
					sSTKATTR4 = "";
					sSTKATTR5 = "";
					bFind = true;
				}
				
				cursor.close();
			}
			
			if (bFind==false) {
				// The last attempt matches the code against BAR_CODE2 with the same organisation
				// rule.
				String sStkMas = "select STK_ID,NAME,UOM_ID,RETAIL_LIST_PRICE from STKMAS where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "' or ORG_ID = '' or ORG_ID is null) and BAR_CODE2 = '" + sPLU_ID.replaceAll("'","''") + "'";
				
				cursor = db.rawQuery(sStkMas, null);
				
				if (cursor.moveToNext()) {
					sSTK_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("STK_ID")));
					sNAME = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("NAME")));
					sUOM_ID = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("UOM_ID")));
					String sRETAIL_LIST_PRICE = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("RETAIL_LIST_PRICE")));
					dLIST_PRICE = new BigDecimal(sRETAIL_LIST_PRICE);
					sSTKATTR1 = "";
					sSTKATTR2 = "";
					sSTKATTR3 = "";
					sSTKATTR4 = "";
					sSTKATTR5 = "";
					bFind = true;
				}
				
				cursor.close();
			}
			
			// When nothing matched, a toast is shown and focus returns to the scan field. Nothing
			// is written.
			if (bFind==false) {
				sMessage = getString(R.string.string_message_no_find_item);
				Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
				ControlUtil.editTextGetFocus(txtInput);
				return;
			}
			
			// A different code can map to stock that is already on the bill for this zone with the
			// same attributes. In that case the existing line is selected instead of adding a
			// duplicate.
			if (bill.findSTK(zoneId, sSTK_ID,sSTKATTR1,sSTKATTR2,sSTKATTR3,sSTKATTR4,sSTKATTR5)) {
				showInfo(null);
				if (rdbModifyQTY.isChecked()) {
					txtInput.setText("");
					ControlUtil.editTextGetFocus(txtTAKE_QTY);
				} else if (rdbAddQTY.isChecked()){
					txtInput.setText("");
					ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
				} else {
					txtInput.setText("");
					ControlUtil.editTextGetFocus(txtInput);
					
					this.modifyTAKE_QTY_PLUS(BigDecimal.ONE);
				}
				
				return;
			}

			// A new line is keyed to the bill through the bill's local key and gets its own local
			// key from HH_STKTAKE_MAS.getLineRecKey.
			HH_STKTAKE_LINE line = new HH_STKTAKE_LINE();
			line.sMAS_REC_KEY_LOCAL = bill.sREC_KEY_LOCAL;
			line.sREC_KEY_LOCAL = HH_STKTAKE_MAS.getLineRecKey(db);
			line.sZONE_ID = zoneId;
			line.sPLU_ID = sPLU_ID;
			line.sSTK_ID = sSTK_ID;
			line.sNAME = sNAME;
			line.sUOM_ID = sUOM_ID;
			line.sSTKATTR1 = sSTKATTR1;
			line.sSTKATTR2 = sSTKATTR2;
			line.sSTKATTR3 = sSTKATTR3;
			line.sSTKATTR4 = sSTKATTR4;
			line.sSTKATTR5 = sSTKATTR5;
			
			// In add mode a new line starts at zero, so the amount typed next becomes its total.
			// In modify and plus modes the scan itself counts as one.
			if (rdbAddQTY.isChecked()) {
				line.dTAKE_QTY = BigDecimal.ZERO;
			} else {
				line.dTAKE_QTY = BigDecimal.ONE;
			}			
			line.dLIST_PRICE = dLIST_PRICE;
			
			line.sCREATE_USER_ID = epbApplication.m_epbInfo.m_epbUser.userId;
			
			// The row is written to the database before it joins the bill's list. If execSQL
			// throws, the list stays unchanged and the catch below reports the error.
			String sInsertSql = line.getInsertSql();
			
			db.execSQL(sInsertSql);
			
			bill.fDetail_AddToList(line);
			showInfo(null);
			
			if (rdbModifyQTY.isChecked()) {
				txtInput.setText("");
				ControlUtil.editTextGetFocus(txtTAKE_QTY);
			} else if (rdbAddQTY.isChecked()){
				txtInput.setText("");
				ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
			} else {
				txtInput.setText("");
				ControlUtil.editTextGetFocus(txtInput);	
			}
			
		} catch (Exception ex) {
			Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			ControlUtil.editTextLostFocus(txtInput);
		}
	}
	
	/**
	 * Validates the typed quantity before replacing the current line's quantity. A value that is
	 * empty, too long, not a number, negative or above the maximum shows a message and keeps focus
	 * on the field. Zero is accepted.
	 */
	private void modifyTAKE_QTY() {
		EditText txtInput ;
		EditText txtTAKE_QTY ;
		
		txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
		txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
		
		if (bill.m_Line_List.size()<=0) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		String sTemp = txtTAKE_QTY.getText().toString().trim();
		
		if ("".equals(sTemp)) {
			String sMessage = getString(R.string.string_message_input_qty);
			MessageUtil.showInfoMessage(getActivity(), sMessage, txtTAKE_QTY);
			return;
		}
		
		// The length is checked before parsing, so an over-long string never reaches the
		// BigDecimal constructor.
		if (sTemp.length()>=EpbConstant.QTY_MAX_LENGTH) {
			String sMessage = getString(R.string.string_message_number_too_large);
			MessageUtil.showInfoMessage(getActivity(), sMessage, txtTAKE_QTY);
			return;
		}
		
		BigDecimal dModifyQTY = BigDecimal.ZERO;
		
		try {
			dModifyQTY = new BigDecimal(sTemp);
		} catch (Exception ex) {
			String sMessage = getString(R.string.string_message_correct_number);
			MessageUtil.showInfoMessage(getActivity(), sMessage, txtTAKE_QTY);
			return;
		}
		
		if (dModifyQTY.compareTo(BigDecimal.ZERO)<0) {
			String sMessage = getString(R.string.string_message_qty_zero);
			MessageUtil.showInfoMessage(getActivity(), sMessage, txtTAKE_QTY);
			return;
		}
		if (dModifyQTY.compareTo(EpbConstant.QTY_MAX_VALUE)>0) {
			String sMessage = getString(R.string.string_message_number_too_large);
			MessageUtil.showInfoMessage(getActivity(), sMessage, txtTAKE_QTY);
			return;
		}
		
		// compareTo ignores scale, so typing "5.0" over a current 5 counts as unchanged. Nothing
		// is written, and focus goes back to scanning.
		if (bill.m_Line.dTAKE_QTY.compareTo(dModifyQTY)==0) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		modifyTAKE_QTY(MODIFY_QTY,dModifyQTY);
	}
	
	/**
	 * Adds the typed amount to the current line. Errors here use dialogs whose OK button puts
	 * focus back on the add field. An empty field simply returns focus to the scan field.
	 */
	private void modifyTAKE_QTY_ADD() {
		EditText txtInput ;
		EditText txtTAKE_QTY_ADD ;
		
		txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
		txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
		
		if (bill.m_Line_List.size()<=0) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		String sTemp = txtTAKE_QTY_ADD.getText().toString().trim();
		
		if ("".equals(sTemp)) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		String sTitle = getString(R.string.string_information);
		String sButton = getString(R.string.string_ok);
		
		if (sTemp.length()>=EpbConstant.QTY_MAX_LENGTH) {
			String sMessage = getString(R.string.string_message_number_too_large);
			
			new AlertDialog.Builder(getActivity())
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setIcon(R.drawable.info)
			.setPositiveButton(sButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
				}
			})
			.create()
			.show();
			return;
		}
		
		BigDecimal dModifyQTY = BigDecimal.ZERO;
		
		try {
			dModifyQTY = new BigDecimal(sTemp);
		} catch (Exception ex) {
			String sMessage = getString(R.string.string_message_correct_number);
			
			new AlertDialog.Builder(getActivity())
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setIcon(R.drawable.info)
			.setPositiveButton(sButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
				}
			})
			.create()
			.show();
			return;
		}
		
		// An amount of zero changes nothing. The field is cleared and scanning resumes without
		// touching the database.
		if (BigDecimal.ZERO.compareTo(dModifyQTY)==0) {
			txtTAKE_QTY_ADD.setText("");
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		// The maximum is tested against the typed amount, not the resulting total. A negative
		// amount passes these checks and lowers the quantity.
		if (dModifyQTY.compareTo(EpbConstant.QTY_MAX_VALUE)>0) {
			String sMessage = getString(R.string.string_message_number_too_large);
			
			new AlertDialog.Builder(getActivity())
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setIcon(R.drawable.info)
			.setPositiveButton(sButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
				}
			})
			.create()
			.show();
			return;
		}
		
		// For example, a current quantity of 3 with 2 typed gives 5, which is passed on as the new
		// total.
		BigDecimal dNewQTY = bill.m_Line.dTAKE_QTY.add(dModifyQTY);

		modifyTAKE_QTY(ADD_QTY,dNewQTY);
	}
	
	/**
	 * Adds dPlus to the current line's quantity. findPLU passes one, so a line at 4 becomes 5
	 * after a scan in plus mode.
	 */
	private void modifyTAKE_QTY_PLUS(BigDecimal dPlus) {
		EditText txtInput ;

		txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
		if (bill.m_Line_List.size()<=0) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		
		BigDecimal dNewQTY = bill.m_Line.dTAKE_QTY.add(dPlus);
		
		modifyTAKE_QTY(PLUS_QTY,dNewQTY);
	}
	
	/**
	 * Writes the new total through the bill, then redraws. On success focus returns to scanning.
	 * On failure the message shows the exception, and focus goes back to the field the value came
	 * from, so the user can retry.
	 */
	private void modifyTAKE_QTY(int modifyType,BigDecimal modifyQTY) {

		try {
			
			bill.modifyTAKE_QTY(db, modifyQTY);
			
			showInfo(null);
			
			EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
			EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
			EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
			
			if (modifyType==MODIFY_QTY) {
				ControlUtil.editTextGetFocus(txtInput);
			} else if (modifyType==ADD_QTY) {
				// Add mode empties the add field, so the next amount starts fresh. Plus mode
				// empties the scan field, ready for the next code.
				txtTAKE_QTY_ADD.setText("");
				ControlUtil.editTextGetFocus(txtInput);
			} else {
				txtInput.setText("");
				ControlUtil.editTextGetFocus(txtInput);
			}
		} catch (Exception ex) {
			MessageUtil.showInfoMessage(getActivity(), ex.toString());
			EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
			EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
			EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
			
			if (modifyType==MODIFY_QTY) {
				ControlUtil.editTextGetFocus(txtTAKE_QTY);
			} else if (modifyType==ADD_QTY) {
				ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
			} else {
				ControlUtil.editTextGetFocus(txtInput);
			}
		}
	}
	
	/**
	 * fCompleteCheck returning 1 stops with a notice and nothing else happens. Any other result
	 * asks for confirmation, and only Yes moves on to the condition screen.
	 */
	private void complete() {
		String sTitle = getString(R.string.string_information);
		String sButton = getString(R.string.string_ok);
		
		int result = bill.fCompleteCheck();
		
		if (result==1) {
			String sMessage = getString(R.string.string_message_no_item);
			
			new AlertDialog.Builder(getActivity())
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setIcon(R.drawable.info)
			.setPositiveButton(sButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
				}
			})
			.create()
			.show();
			return;
		}
		
		String sMessage = "";
		
		if (result==0) {
			sMessage = getString(R.string.string_message_want_complete);
		} else {
			sMessage = getString(R.string.string_message_want_complete);
		}
		
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		
		new AlertDialog.Builder(getActivity())
		.setTitle(sTitle)
		.setMessage(sMessage)
		.setIcon(R.drawable.question)
		.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				complete_yes();
			}
		})
		.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				dialog.dismiss();
			}
		})
		.create()
		.show();
		
	}
	
	/**
	 * The condition fragment gets this fragment, the codes, the database, both flags and the
	 * shared bill. It is pushed on the back stack, so back returns to editing.
	 */
	private void complete_yes() {
		StockTakeOfflineConditionFragment conditionFragment = StockTakeOfflineConditionFragment.newInstance(this, sAPP_CODE, sHH_TYPE, db, sBINCONT, sINPUTZONE, bill);
		FragmentManager fragmentManager = getActivity().getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    fragmentTransaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, conditionFragment, "stockTakeOfflineConditionFragment");
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}
	
	/**
	 * Needs a current line. Deletion happens only after the user confirms with Yes.
	 */
	private void delete() {
		if (bill.m_Line==null) {
			return;
		}
		
		String sTitle = getString(R.string.string_information);
		String sMessage = getString(R.string.string_message_want_delete);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		
		new AlertDialog.Builder(getActivity())
		.setTitle(sTitle)
		.setMessage(sMessage)
		.setIcon(R.drawable.question)
		.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				delete_yes();
			}
		})
		.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * The line's local key is written into the SQL without quotes. The row is removed from the
	 * database before the bill drops the line from its list, and the screen then shows whatever
	 * line the bill makes current.
	 */
	private void delete_yes() {
		String sSql = "delete from HH_STKTAKE_LINE where REC_KEY_LOCAL = " + bill.m_Line.sREC_KEY_LOCAL;
		db.execSQL(sSql);
		bill.fDetail_Delete();
		showInfo(null);
	}
	
	/**
	 * With no lines there is nothing to clear, so no dialog is shown.
	 */
	private void clear() {
		if (bill.m_Line_List.size()<=0) {
			return;
		}
		
		String sTitle = getString(R.string.string_information);
		String sMessage = getString(R.string.string_message_want_clear);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		
		new AlertDialog.Builder(getActivity())
		.setTitle(sTitle)
		.setMessage(sMessage)
		.setIcon(R.drawable.question)
		.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				clear_yes();
			}
		})
		.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Removes every line row whose master key is this bill's local key, then resets the bill
	 * through init and redraws the now empty screen.
	 */
	private void clear_yes() {
		String sSql = "delete from HH_STKTAKE_LINE where MAS_REC_KEY_LOCAL = " + bill.sREC_KEY_LOCAL;
		db.execSQL(sSql);
		bill.init();
		showInfo(null);
	}
	
	/**
	 * Shows the given text in a StringFragment placed in the invtrn1ActivityRelativeLayout
	 * container, with a back stack entry.
	 */
	private void showString(String sText) {
		StringFragment stringFragment = StringFragment.newInstance(epbApplication, sText);
		FragmentManager fragmentManager = getActivity().getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    fragmentTransaction.replace(R.id.invtrn1ActivityRelativeLayout, stringFragment, "stringFragment");
	    fragmentTransaction.addToBackStack(null);
	    fragmentTransaction.commit();
	}
	
	/**
	 * Checks that the entered id exists. In bin mode it must be an active WHBINMAS bin of the
	 * bill's store. In zone mode it must be an EP_ZONE of the user's organisation or of none. With
	 * neither flag set, focus just moves to the scan field.
	 */
	private void findBinZoneName(String sZoneID) {
		
		try {
			
			String sSql = "";
			String sType = "";
			
			if ("Y".equals(sBINCONT)) {
				sSql = "select WHBIN_ID as NAME from WHBINMAS where WH_ID = '" + bill.sSTORE_ID.replaceAll("'", "''") + "' and STATUS_FLG = 'A' and WHBIN_ID = '" + sZoneID.replaceAll("'", "''") + "'";
				sType = "BIN";
			} else if ("Y".equals(sINPUTZONE)) {
				sSql = "select NAME from EP_ZONE where (ORG_ID is null OR ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "') and ZONE_ID = '" + sZoneID.replaceAll("'", "''") + "'";
				sType = "ZONE";
			} else {
				ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
				return;
			}
			
			Cursor cursor = db.rawQuery(sSql, null);
			
			String sTemp = "";
			
			if (cursor.moveToNext()) {
				// Only the first column of the first row is read. A match whose name is empty or
				// null therefore counts as not found.
				sTemp = EpbFunction.getString(cursor.getString(0));
			}
			
			cursor.close();
			
			EditText txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
			
			// On a miss, zoneId keeps its previous value. The message names a bin or a zone to
			// match the mode, and focus stays on the zone field.
			if ("".equals(sTemp)) {
				String sMessage = "";
				
				if ("BIN".equals(sType)) {
					sMessage = getString(R.string.string_message_no_bin_id);
				} else {
					sMessage = getString(R.string.string_message_no_zone_id);
				}
				
				MessageUtil.showInfoMessage(getActivity(), sMessage);
				
				ControlUtil.editTextGetFocus(txtZONE_ID);
				return;
			}
			
			// The id is stored exactly as passed, which is already trimmed by the listeners, and
			// scanning can begin.
			zoneId = sZoneID;
			ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
		} catch (Exception ex) {
			// A database or lookup error is shown as an error message, and focus moves on to the
			// scan field.
			MessageUtil.showErrorMessage(getActivity(), ex.toString());
			
			ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
		}
	}
	
	/**
	 * The host activity implements this interface to receive onButtonPressed calls.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
