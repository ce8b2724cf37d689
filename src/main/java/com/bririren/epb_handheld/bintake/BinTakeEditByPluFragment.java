/*
 * Lets a handheld user record counted stock for one item, bin by bin, as lines of the
 * HH_BINTRANS_MAS held in bill, which keeps the line list, the current line and a running total. A
 * scanned bin and optional batch IDs either select an existing matching line or, after the server
 * confirms the bin through checkBin and creates the line through binTransNewItem, add a new one.
 * Quantity, original-in-date, delete and clear edits ask the bill for SQL, post it to the execute
 * endpoint, and change the bill locally only when the reply status is "S". The shared running flag
 * keeps these edits from overlapping, and showInfo redraws every field from the bill after each
 * change.
 */
package com.bririren.epb_handheld.bintake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.bririren.epb_handheld.common.AppUtil;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.common.StringUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_BINTRANS_DTL;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BinTakeEditByPluFragment extends Fragment implements View.OnClickListener, CommonInterface {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Host activity cast in onAttach and dropped in onDetach; only onButtonPressed reads it, and
	 * that checks for null because it is cleared on detach.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Only the exact string "Y" makes the original-in-date field editable, both in onCreateView
	 * and in showInfo. The value is also sent with every new-line request. Apart from state
	 * restore this class never assigns it, so any other value must be set on the public field from
	 * outside.
	 */
	public String sORI_IN_DATE_FLG = "N";
	/**
	 * Set only by newInstance and not written to the saved state, so a fragment recreated by the
	 * system holds the empty default here.
	 */
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * Warehouse sent to checkBin and binTransNewItem and placed into the confirmation query. It is
	 * public, never assigned here except on restore, and kept across recreation by
	 * onSaveInstanceState.
	 */
	public String sWH_ID = "";

	/**
	 * Tells findBin which field fired Enter. That decides whether focus moves on to the next
	 * enabled batch field or the bin/batch combination is searched.
	 */
	private static final int INPUT_BIN = 1;
	private static final int INPUT_BATCH1 = 2;
	private static final int INPUT_BATCH2 = 3;

    /**
     * The bill is the one shared state of this screen. Navigation moves its current line m_Line,
     * the async tasks call its start/complete pairs, and showInfo reads it. It must be non-null
     * before onCreateView, which reads its batch flags directly.
     */
    private HH_BINTRANS_MAS bill;

    private static final String KEY_BILL = "BILL";
    /**
     * Source of the server base URL, charset and user id for every request. newInstance sets it,
     * and onCreate replaces it with the activity's Application, so it is set again after the
     * fragment is recreated.
     */
    private EpbApplication epbApplication;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them. All real
	 * setup goes through newInstance and the saved state.
	 */
	public BinTakeEditByPluFragment() {
	}

	/**
	 * CommonInterface return hook; it behaves like the Back button and pops this screen off the
	 * fragment back stack.
	 */
	@Override
	public void onReturn() {
		back();
	}

	/**
	 * This is not a Fragment callback, so it runs only when a caller forwards key events to it. F1
	 * steps to the previous line and F2 to the next. A null event or any other key does nothing.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		if( (event != null) && (keyCode == KeyEvent.KEYCODE_F1)) {
			previous();
		}
		else if ((event != null) && (keyCode == KeyEvent.KEYCODE_F2)) {
			next();
		}
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment BinTakeEditByPluFragment.
	 */
	public static BinTakeEditByPluFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH_BINTRANS_MAS bill) {
		// The arguments Bundle stays empty; every value goes straight into fields. Only bill,
		// WH_ID and ORI_IN_DATE_FLG are written back out in onSaveInstanceState.
		BinTakeEditByPluFragment fragment = new BinTakeEditByPluFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;

		fragment.epbApplication = epbApplication;
		fragment.bill = bill;

		return fragment;
	}

	/**
	 * Restores the bill and both flags before onCreateView reads them. The getString defaults keep
	 * the current field values when a key is missing from the bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
            bill = (HH_BINTRANS_MAS) savedInstanceState.getSerializable(KEY_BILL);
            sWH_ID = savedInstanceState.getString("WH_ID", sWH_ID);
            sORI_IN_DATE_FLG = savedInstanceState.getString("ORI_IN_DATE_FLG", sORI_IN_DATE_FLG);
        }
		// Requires an attached activity. Taking the Application here means the value no longer
		// depends on what newInstance received.
		epbApplication = (EpbApplication) getActivity().getApplication();
	}

	/**
	 * Each editable input gets two listeners that lead to the same handler. One handles the soft
	 * keyboard's Send/Done action or an Enter key-up delivered as an editor action. The other
	 * handles a raw Enter key-up from a hardware keypad. Both return true, so the event is
	 * consumed once it has been handled.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.bintake_fragment_edit_byplu, container, false);

		EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
		txtInput.setSelectAllOnFocus(true);
		txtInput.requestFocus();
		txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions may arrive with a null KeyEvent, so the event is checked for null
				// before reading its key code. Only ACTION_UP counts, so one press triggers the
				// handler once, not on both down and up.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
					findBin(INPUT_BIN);
					return true;
				}
				return false;
			}
		});
		txtInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Key-down is ignored and only key-up triggers, so one hardware Enter press runs
				// findBin once.
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
					findBin(INPUT_BIN);
					return true;
				}
				return false;
			}
		});

		EditText txtInputBatch1 = (EditText) view.findViewById(R.id.txtInputBatch1);
		// Batch 1 input is live only when the bill's sBATCH1_CONT_FLG is "Y". Otherwise the field
		// is disabled, so findBin can never receive INPUT_BATCH1 and its text stays empty for the
		// line match.
		if ("Y".equals(bill.sBATCH1_CONT_FLG)) {
			txtInputBatch1.setSelectAllOnFocus(true);
			txtInputBatch1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
						findBin(INPUT_BATCH1);
						return true;
					}
					return false;
				}
			});
			txtInputBatch1.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
						findBin(INPUT_BATCH1);
						return true;
					}
					return false;
				}
			});
		}
		else {
			ControlUtil.setEditTextEnable(txtInputBatch1, false);
		}

		EditText txtInputBatch2 = (EditText) view.findViewById(R.id.txtInputBatch2);
		// Same rule for batch 2, driven by sBATCH2_CONT_FLG. When it is disabled, findBin searches
		// as soon as the earlier required inputs are filled.
		if ("Y".equals(bill.sBATCH2_CONT_FLG)) {
			txtInputBatch2.setSelectAllOnFocus(true);
			txtInputBatch2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
						findBin(INPUT_BATCH2);
						return true;
					}
					return false;
				}
			});
			txtInputBatch2.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
						findBin(INPUT_BATCH2);
						return true;
					}
					return false;
				}
			});
		}
		else {
			ControlUtil.setEditTextEnable(txtInputBatch2, false);
		}

		// Display-only fields are disabled so the user cannot change them. showInfo fills them
		// from the current line.
		EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
		ControlUtil.setEditTextEnable(txtSTK_ID, false);

		EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
		ControlUtil.setEditTextEnable(txtNAME, false);
		txtNAME.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Quantity is the main value the user edits. Enter saves it through modifySTK_QTY, which
		// validates it and sends the change to the server.
		EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
		txtSTK_QTY.setSelectAllOnFocus(true);
		txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
					modifySTK_QTY();
					return true;
				}
				return false;
			}
		});
		txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
					modifySTK_QTY();
					return true;
				}
				return false;
			}
		});

		EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
		ControlUtil.setEditTextEnable(txtUOM_ID, false);

		EditText txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
		ControlUtil.setEditTextEnable(txtBIN_ID, false);

		EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
		ControlUtil.setEditTextEnable(txtBATCH_ID1, false);

		EditText txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
		ControlUtil.setEditTextEnable(txtBATCH_ID2, false);

		EditText txtORI_IN_DATE = (EditText) view.findViewById(R.id.txtORI_IN_DATE);
		// Editable only with flag "Y". showInfo still disables this field on every redraw and
		// enables it again only when the flag is "Y" and a current line exists.
		if (!"Y".equals(sORI_IN_DATE_FLG)) {
			ControlUtil.setEditTextEnable(txtORI_IN_DATE, false);
		}
		else {
			txtORI_IN_DATE.setSelectAllOnFocus(true);
			txtORI_IN_DATE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
						modifyORI_IN_DATE();
						return true;
					}
					return false;
				}
			});
			txtORI_IN_DATE.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
						modifyORI_IN_DATE();
						return true;
					}
					return false;
				}
			});
		}

		EditText txtCAT1_NAME = (EditText) view.findViewById(R.id.txtCAT1_NAME);
		ControlUtil.setEditTextEnable(txtCAT1_NAME, false);

		EditText txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
		ControlUtil.setEditTextEnable(txtWARRANTY_DURATION, false);

		// Every button uses this fragment as its listener; onClick picks the action by view id.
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

		Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
		btnUndo.setOnClickListener(this);

		Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);

		Button btnClear = (Button) view.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);

		Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(this);

		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Button btnCalc = (Button) view.findViewById(R.id.btnCalc);
		btnCalc.setOnClickListener(this);

		Button btnPaste = (Button) view.findViewById(R.id.btnPaste);
		btnPaste.setOnClickListener(this);

		// The freshly inflated view is passed in because it is not attached to the activity yet,
		// so getActivity().findViewById could not find these fields.
		showInfo(view);

		return view;
	}

	/**
	 * Serializes the whole bill plus the two string fields under the same keys that onCreate
	 * reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(KEY_BILL, bill);
		outState.putString("WH_ID", sWH_ID);
		outState.putString("ORI_IN_DATE_FLG", sORI_IN_DATE_FLG);
	}

	/**
	 * Forwards to the host listener; does nothing while detached.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * The host must implement OnFragmentInteractionListener. If it does not, a RuntimeException is
	 * thrown and attaching fails.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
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
		mListener = null;
	}

	/**
	 * Routes every button to its action by id. Ids not listed here are ignored.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.btnBack) {
			back();
		}
		else if (id == R.id.btnCalc) {
			calc();
		}
		else if (id == R.id.btnPaste) {
			paste();
		}
		else if (id == R.id.btnFirst) {
			first();
		}
		else if (id == R.id.btnPrevious) {
			previous();
		}
		else if (id == R.id.btnNext) {
			next();
		}
		else if (id == R.id.btnLast) {
			last();
		}
		else if (id == R.id.btnComplete) {
			complete();
		}
		else if (id == R.id.btnUndo) {
			undo();
		}
		else if (id == R.id.btnDelete) {
			delete();
		}
		else if (id == R.id.btnClear) {
			clear();
		}
		else if (id == R.id.btnDetail) {
			detail();
		}
	}

	/**
	 * Pops the top entry of the activity's fragment back stack, leaving this screen without saving
	 * anything further.
	 */
	private void back() {
		Activity parentActivity = this.getActivity();
		parentActivity.getFragmentManager().popBackStack();
	}

	private void calc() {
		AppUtil.openCalc(getActivity());
	}

	/**
	 * Puts the first clipboard item's text into the quantity field and saves it at once through
	 * modifySTK_QTY, so pasted values pass the same checks as typed ones. A missing service, no
	 * clip, an item without text, or empty text all show the same cannot-paste toast.
	 */
	private void paste() {
		ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		String sMessage = getString(R.string.string_message_cannot_paste);
		if (clipboardManager == null) {
			Activity activity = this.getActivity();
			Toast.makeText(activity, sMessage, Toast.LENGTH_SHORT).show();
			return;
		}

		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData == null) {
			Activity activity = this.getActivity();
			Toast.makeText(activity, sMessage, Toast.LENGTH_SHORT).show();
			return;
		}

		ClipData.Item item = clipData.getItemAt(0);
		// Non-text clips (e.g. a URI) carry no text
		if (item == null || item.getText() == null) {
			Activity activity = this.getActivity();
			Toast.makeText(activity, sMessage, Toast.LENGTH_SHORT).show();
			return;
		}

		String sClipboardText = item.getText().toString();
		if ((sClipboardText == null) || "".equals(sClipboardText)) {
			Activity activity = this.getActivity();
			Toast.makeText(activity, sMessage, Toast.LENGTH_SHORT).show();
			return;
		}

		// Uses the activity lookup, so the fragment's view must already be attached, which it is
		// whenever a button can be clicked.
		EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
		txtSTK_QTY.setText(sClipboardText);
		ControlUtil.editTextGetFocus(txtSTK_QTY);
		this.modifySTK_QTY();
	}

	/**
	 * The four navigation methods share one pattern: the bill moves its current line, then
	 * showInfo(null) redraws from the attached views. They do nothing while bill is null.
	 */
	private void first() {
		if (bill != null) {
			bill.fDetail_GetDtl_First();
			showInfo(null);
		}
	}

	private void previous() {
		if (bill != null) {
			bill.fDetail_GetDtl_Previous();
			showInfo(null);
		}
	}

	private void next() {
		if (bill != null) {
			bill.fDetail_GetDtl_Next();
			showInfo(null);
		}
	}

	private void last() {
		if (bill != null) {
			bill.fDetail_GetDtl_Last();
			showInfo(null);
		}
	}

	/**
	 * Replaces this screen with the detail list for the same bill and adds the change to the back
	 * stack. Back comes here again, and onCreateView then redraws from the bill.
	 */
	private void detail() {
		BinTakeDetailByPluFragment binTakeDetailByPluFragment = BinTakeDetailByPluFragment.newInstance(epbApplication, bill);
		FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.binTakeActivityRelativeLayout, binTakeDetailByPluFragment, "detailFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Takes its views from the given root during onCreateView, or from the activity afterwards. It
	 * clears every field, then fills them from the current line.
	 */
	private void showInfo(View view) {
		TextView lblQTYINFO = null;
		TextView lblINDEX = null;
		EditText txtPLU_ID = null;
		EditText txtSTK_ID = null;
		EditText txtNAME = null;
		EditText txtSTK_QTY = null;
		EditText txtUOM_ID = null;
		EditText txtBIN_ID = null;
		EditText txtBATCH_ID1 = null;
		EditText txtBATCH_ID2 = null;
		EditText txtORI_IN_DATE = null;
		EditText txtCAT1_NAME = null;
		EditText txtWARRANTY_DURATION = null;
		CheckBox chkBATCH_FLG = null;

		if (view != null) {
			lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
			lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText) view.findViewById(R.id.txtNAME);
			txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
			txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
			txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
			txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
			txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
			txtORI_IN_DATE = (EditText) view.findViewById(R.id.txtORI_IN_DATE);
			txtCAT1_NAME = (EditText) view.findViewById(R.id.txtCAT1_NAME);
			txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
			chkBATCH_FLG = (CheckBox) view.findViewById(R.id.chkBATCH_FLG);
		}
		else {
			lblQTYINFO = (TextView) this.getActivity().findViewById(R.id.lblQTYINFO);
			lblINDEX = (TextView) this.getActivity().findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText) this.getActivity().findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText) this.getActivity().findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText) this.getActivity().findViewById(R.id.txtNAME);
			txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
			txtUOM_ID = (EditText) this.getActivity().findViewById(R.id.txtUOM_ID);
			txtBIN_ID = (EditText) this.getActivity().findViewById(R.id.txtBIN_ID);
			txtBATCH_ID1 = (EditText) this.getActivity().findViewById(R.id.txtBATCH_ID1);
			txtBATCH_ID2 = (EditText) this.getActivity().findViewById(R.id.txtBATCH_ID2);
			txtORI_IN_DATE = (EditText) this.getActivity().findViewById(R.id.txtORI_IN_DATE);
			txtCAT1_NAME = (EditText) this.getActivity().findViewById(R.id.txtCAT1_NAME);
			txtWARRANTY_DURATION = (EditText) this.getActivity().findViewById(R.id.txtWARRANTY_DURATION);
			chkBATCH_FLG = (CheckBox) this.getActivity().findViewById(R.id.chkBATCH_FLG);
		}

		// Clearing first means a null bill or null current line leaves blank fields instead of
		// stale values from an earlier line.
		lblQTYINFO.setText("");
		lblINDEX.setText("");
		txtPLU_ID.setText("");
		txtSTK_ID.setText("");
		txtNAME.setText("");
		txtSTK_QTY.setText("");
		txtUOM_ID.setText("");
		txtBIN_ID.setText("");
		txtBATCH_ID1.setText("");
		txtBATCH_ID2.setText("");
		txtORI_IN_DATE.setText("");
		// Disabled on every redraw; it is enabled again at the end only when the flag is "Y" and a
		// current line exists.
		txtORI_IN_DATE.setEnabled(false);
		txtCAT1_NAME.setText("");
		txtWARRANTY_DURATION.setText("");
		chkBATCH_FLG.setChecked(false);

		// Header shows the total and "position/count". For example, the third of five lines gives
		// "3/5". indexOf returns -1 when m_Line is null or not in the list, which shows "0/5"; an
		// empty list shows "0/0".
		if (bill != null) {
			lblQTYINFO.setText(bill.dSTK_QTY_TOTAL + "");
			lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
		}

		// Field values are queued with post(), so they are applied on a later pass of the main
		// thread, after the clearing above and after the rest of the current callback.
		if ((bill != null) && (bill.m_Line != null)) {
			final EditText txtPLU_ID_Final = txtPLU_ID;
			txtPLU_ID.post(new Runnable() {
				public void run() {
					// The Runnable reads bill.m_Line when it runs, not when it is posted. If the
					// current line changes in between, the newer line's values are the ones shown.
					txtPLU_ID_Final.setText(bill.m_Line.sPLU_ID);
				}
			});

			final EditText txtSTK_ID_Final = txtSTK_ID;
			txtSTK_ID.post(new Runnable() {
				public void run() {
					txtSTK_ID_Final.setText(bill.m_Line.sSTK_ID);
				}
			});

			final EditText txtNAME_Final = txtNAME;
			txtNAME.post(new Runnable() {
				public void run() {
					txtNAME_Final.setText(bill.m_Line.sNAME);
				}
			});

			final EditText txtSTK_QTY_Final = txtSTK_QTY;
			txtSTK_QTY.post(new Runnable() {
				public void run() {
					// Uses BigDecimal.toString, so the stored scale shows as is; for example, a
					// quantity held with scale 2 appears as 5.00.
					txtSTK_QTY_Final.setText(bill.m_Line.dSTK_QTY.toString());
				}
			});

			final EditText txtUOM_ID_Final = txtUOM_ID;
			txtUOM_ID.post(new Runnable() {
				public void run() {
					// Shows the unit's display name (sUOM_ID_NAME), not its id.
					txtUOM_ID_Final.setText(bill.m_Line.sUOM_ID_NAME);
				}
			});

			final EditText txtBIN_ID_Final = txtBIN_ID;
			txtBIN_ID.post(new Runnable() {
				public void run() {
					txtBIN_ID_Final.setText(bill.m_Line.sBIN_ID);
				}
			});

			final EditText txtBATCH_ID1_Final = txtBATCH_ID1;
			txtBATCH_ID1.post(new Runnable() {
				public void run() {
					txtBATCH_ID1_Final.setText(bill.m_Line.sBATCH_ID1);
				}
			});

			final EditText txtBATCH_ID2_Final = txtBATCH_ID2;
			txtBATCH_ID2.post(new Runnable() {
				public void run() {
					txtBATCH_ID2_Final.setText(bill.m_Line.sBATCH_ID2);
				}
			});

			final EditText txtORI_IN_DATE_Final = txtORI_IN_DATE;
			txtORI_IN_DATE.post(new Runnable() {
				public void run() {
					txtORI_IN_DATE_Final.setText(bill.m_Line.sORI_IN_DATE);
				}
			});

			final EditText txtCAT1_NAME_Final = txtCAT1_NAME;
			txtCAT1_NAME.post(new Runnable() {
				public void run() {
					txtCAT1_NAME_Final.setText(bill.m_Line.sCAT1_NAME);
				}
			});

			final EditText txtWARRANTY_DURATION_Final = txtWARRANTY_DURATION;
			txtWARRANTY_DURATION.post(new Runnable() {
				public void run() {
					txtWARRANTY_DURATION_Final.setText(bill.m_Line.sWARRANTY_DURATION);
				}
			});

			// The checkbox follows the current line's own sBATCH1_CONT_FLG, which new lines copy
			// from the bill.
			if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
				final CheckBox chkBATCH_FLG_Final = chkBATCH_FLG;
				chkBATCH_FLG.post(new Runnable() {
					public void run() {
						chkBATCH_FLG_Final.setChecked(true);
					}
				});
			}
			else {
				final CheckBox chkBATCH_FLG_Final = chkBATCH_FLG;
				chkBATCH_FLG.post(new Runnable() {
					public void run() {
						chkBATCH_FLG_Final.setChecked(false);
					}
				});
			}

			// Final step that turns the date field back on. This happens only after the line
			// values above have been queued.
			if ("Y".equals(sORI_IN_DATE_FLG)) {
				txtORI_IN_DATE.setEnabled(true);
			}
		}
	}

	/**
	 * Runs as a small step machine over the bin and batch fields, and searches only when every
	 * enabled input is filled. For example, with both batch flags "Y": Enter in the bin field
	 * moves focus to batch 1; Enter there with "B1" moves to batch 2; Enter there with "B2"
	 * searches for bin plus "B1" plus "B2". All inputs are trimmed first.
	 */
	private void findBin(int iType) {
		EditText txtInput = null;

		try {
			txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
			EditText txtInputBatch1 = (EditText) this.getActivity().findViewById(R.id.txtInputBatch1);
			EditText txtInputBatch2 = (EditText) this.getActivity().findViewById(R.id.txtInputBatch2);
			EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
			String sBIN_ID = txtInput.getText().toString().trim();

			String sBATCH_ID1 = txtInputBatch1.getText().toString().trim();
			String sBATCH_ID2 = txtInputBatch2.getText().toString().trim();

			// An empty bin entry means "done scanning". Focus goes to the quantity field if a line
			// is selected, otherwise back to the bin input.
			if ("".equals(sBIN_ID)) {
				if (bill.m_Line != null) {
					ControlUtil.editTextGetFocus(txtSTK_QTY);
					return;
				}
				else {
					ControlUtil.editTextGetFocus(txtInput);
					return;
				}
			}
			else {
				// From the bin field, focus moves to the first enabled batch field. If neither
				// batch is enabled, control falls through to the search.
				if (iType == INPUT_BIN) {
					if ("Y".equals(bill.sBATCH1_CONT_FLG)) {
						ControlUtil.editTextGetFocus(txtInputBatch1);
						return;
					}
					else if ("Y".equals(bill.sBATCH2_CONT_FLG)) {
						ControlUtil.editTextGetFocus(txtInputBatch2);
						return;
					}
				}
				else if (iType == INPUT_BATCH1) {
					// A blank batch 1 is refused with a message. A filled one moves on to batch 2
					// when that is enabled, otherwise falls through to the search.
					if ("".equals(sBATCH_ID1)) {
						String messageText = "Please input batch1";
						MessageUtil.showInfoMessage(this.getActivity(), messageText, txtInputBatch1);
						return;
					}
					else if ("Y".equals(bill.sBATCH2_CONT_FLG)) {
						ControlUtil.editTextGetFocus(txtInputBatch2);
						return;
					}
				}
				else {
					// Reached only for INPUT_BATCH2, where a blank value is refused. Bin and batch
					// 1 were already checked by the earlier Enter presses.
					if ("".equals(sBATCH_ID2)) {
						String messageText = "Please input batch2";
						MessageUtil.showInfoMessage(this.getActivity(), messageText, txtInputBatch2);
						return;
					}
				}
			}

			// Local search first. The first line whose bin, batch 1 and batch 2 all equal the
			// inputs exactly becomes current, the inputs are cleared, and focus goes to quantity.
			// No request is sent in this case, because the line already exists.
			int count = bill.m_Line_List.size();
			for (int i = 0; i < count; i++) {
				HH_BINTRANS_DTL line = bill.m_Line_List.get(i);
				if (!sBIN_ID.equals(line.sBIN_ID)) {
					continue;
				}

				if (!sBATCH_ID1.equals(line.sBATCH_ID1)) {
					continue;
				}

				if (!sBATCH_ID2.equals(line.sBATCH_ID2)) {
					continue;
				}

				bill.fDetail_GetDtl(i);
				txtInput.setText("");
				txtInputBatch1.setText("");
				txtInputBatch2.setText("");
				showInfo(null);
				ControlUtil.editTextGetFocus(txtSTK_QTY);
				return;
			}

			// No local match, so the server is asked whether the bin exists. A still-pending
			// earlier search is cancelled; a cancelled AsyncTask skips onPostExecute. The new task
			// gets snapshots of the inputs.
			if (findBinAsyncTask != null) {
				findBinAsyncTask.cancel(true);
			}
			findBinAsyncTask = new FindBinAsyncTask(sWH_ID, sBIN_ID, sBATCH_ID1, sBATCH_ID2);
			findBinAsyncTask.execute();
		} catch (Exception ex) {
			Toast.makeText(this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			ControlUtil.editTextLostFocus(txtInput);
		}
	}

	/**
	 * One guard shared by the quantity, date, complete, delete and clear actions. Each sets it at
	 * the start and must clear it on every early return, in its dialog's No/cancel handlers, or in
	 * the finally block of the task it starts. While it is true those actions do nothing.
	 */
	private boolean running = false;

	/**
	 * Checks run in a fixed order: not empty, length below QTY_MAX_LENGTH (so overlong text never
	 * reaches the parser), a valid BigDecimal, not negative, not above QTY_MAX_VALUE. For example,
	 * "12.5" passes, "-1" gets the quantity message, and "abc" gets the correct-number message.
	 */
	private void modifySTK_QTY() {
		if (running == true) {
			return;
		}
		running = true;

		EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
		EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);

		// With no lines there is nothing to update, so focus returns to the bin input.
		if (bill.m_Line_List.size() <= 0) {
			ControlUtil.editTextGetFocus(txtInput);
			running = false;
			return;
		}

		BigDecimal dSTK_QTY = BigDecimal.ZERO;
		String sSTK_QTY = txtSTK_QTY.getText().toString().trim();

		if ("".equals(sSTK_QTY)) {
			String messageText = getString(R.string.string_message_input_qty);
			MessageUtil.showInfoMessage(this.getActivity(), messageText, txtSTK_QTY);
			running = false;
			return;
		}
		if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
			String messageText = getString(R.string.string_message_number_too_large);
			MessageUtil.showInfoMessage(this.getActivity(), messageText, txtSTK_QTY);
			running = false;
			return;
		}

		try {
			dSTK_QTY = new BigDecimal(sSTK_QTY);
		} catch (Exception ex) {
			String messageText = getString(R.string.string_message_correct_number);
			MessageUtil.showInfoMessage(this.getActivity(), messageText, txtSTK_QTY);
			running = false;
			return;
		}

		if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
			String messageText = getString(R.string.string_message_qty_zero);
			MessageUtil.showInfoMessage(this.getActivity(), messageText, txtSTK_QTY);
			running = false;
			return;
		}
		if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
			String messageText = getString(R.string.string_message_number_too_large);
			MessageUtil.showInfoMessage(this.getActivity(), messageText, txtSTK_QTY);
			running = false;
			return;
		}

		// compareTo ignores scale, so typing "5" over a stored 5.00 counts as unchanged. No
		// request is sent, and focus goes back to the bin input for the next scan.
		if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
			ControlUtil.editTextGetFocus(txtInput);
			running = false;
			return;
		}

		// From here running stays true until ModifyQtyAsyncTask's onPostExecute clears it in its
		// finally block.
		if (modifyQtyAsyncTask != null) {
			modifyQtyAsyncTask.cancel(true);
		}
		modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
		modifyQtyAsyncTask.execute();
	}

	/**
	 * fCompleteCheck1 decides whether completion may start. Code 1 shows the no-item dialog and
	 * stops; any other code goes on to the summary query, whose task clears running when it
	 * finishes.
	 */
	private void complete() {
		if (running == true) {
			return;
		}
		running = true;

		//判断是否要检查
		int iCheckCode = bill.fCompleteCheck1();
		String sInformation = getString(R.string.string_information);
		String sMsg = "";
		String sOK = getString(R.string.string_ok);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);

		if (iCheckCode == 1) {
			sMsg = getString(R.string.string_message_no_item);

			(new AlertDialog.Builder(this.getActivity())).setTitle(sInformation).setMessage(sMsg).setIcon(R.drawable.info)
					.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			running = false;
			return;
		}

		// The fragment itself is passed along so the confirmation screen it opens receives a
		// reference back to this one.
		if (queryConfirmDetailAsyncTask != null) {
			queryConfirmDetailAsyncTask.cancel(true);
		}
		queryConfirmDetailAsyncTask = new QueryConfirmDetailAsyncTask(this);
		queryConfirmDetailAsyncTask.execute();
	}

	/**
	 * Asks for confirmation, then sends an undo for the whole bill. On success UndoAsyncTask
	 * leaves this screen; No just closes the dialog.
	 */
	private void undo() {
		String sInformation = getString(R.string.string_information);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		String sMsg = getString(R.string.string_message_want_undo);

		(new AlertDialog.Builder(this.getActivity())).setTitle(sInformation).setMessage(sMsg).setIcon(R.drawable.question)
				.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (undoAsyncTask != null) {
							undoAsyncTask.cancel(true);
						}
						undoAsyncTask = new UndoAsyncTask(bill);
						undoAsyncTask.execute();
					}
				})
				.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	/**
	 * Needs a current line to delete. Yes starts DeleteAsyncTask, whose finally clears running. No
	 * and dialog cancel (back key or outside touch) clear it directly, so the guarded actions are
	 * not left blocked.
	 */
	private void delete() {
		if (running == true) {
			return;
		}
		running = true;

		if (bill.m_Line == null) {
			running = false;
			return;
		}

		String sInformation = getString(R.string.string_information);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		String sMsg = getString(R.string.string_message_want_delete);

		(new AlertDialog.Builder(this.getActivity())).setTitle(sInformation).setMessage(sMsg).setIcon(R.drawable.question)
				.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (deleteAsyncTask != null) {
							deleteAsyncTask.cancel(true);
						}
						deleteAsyncTask = new DeleteAsyncTask();
						deleteAsyncTask.execute();
					}
				})
				.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						running = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						running = false;
					}
				})
				.create().show();
	}

	/**
	 * Needs at least one line. The flag handling matches delete: the task's finally, No, or cancel
	 * each clear running.
	 */
	private void clear() {
		if (running == true) {
			return;
		}
		running = true;

		if (bill.m_Line_List.size() <= 0) {
			running = false;
			return;
		}

		String sInformation = getString(R.string.string_information);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		String sMsg = getString(R.string.string_message_want_clear);

		(new AlertDialog.Builder(this.getActivity())).setTitle(sInformation).setMessage(sMsg).setIcon(R.drawable.question)
				.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (clearAsyncTask != null) {
							clearAsyncTask.cancel(true);
						}
						clearAsyncTask = new ClearAsyncTask();
						clearAsyncTask.execute();
					}
				})
				.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						running = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						running = false;
					}
				})
				.create().show();
	}

	private void showString(String sName) {
		StringFragment stringFragment = StringFragment.newInstance(epbApplication, sName);
		FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.binTakeActivityRelativeLayout, stringFragment, "stringFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * The text is compared untrimmed with the stored value; when they are equal no request is
	 * made. It must also parse as a yyMMdd date per StringUtil.isValidDate. On a bad date, the
	 * dialog's OK returns focus to the date field.
	 */
	private void modifyORI_IN_DATE() {
		if (running == true) {
			return;
		}
		running = true;

		EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
		final EditText txtORI_IN_DATE = (EditText) this.getActivity().findViewById(R.id.txtORI_IN_DATE);

		if (bill.m_Line_List.size() <= 0) {
			ControlUtil.editTextGetFocus(txtInput);
			running = false;
			return;
		}

		final String sORI_IN_DATE = txtORI_IN_DATE.getText().toString();

		if (sORI_IN_DATE.equals(bill.m_Line.sORI_IN_DATE)) {
			ControlUtil.editTextGetFocus(txtInput);
			running = false;
			return;
		}

		if (!StringUtil.isValidDate("yyMMdd", sORI_IN_DATE)) {
			String sOK = getString(R.string.string_ok);
			String sMessageText = getString(R.string.string_message_correct_date);
			String sInformation = getString(R.string.string_information);

			(new AlertDialog.Builder(this.getActivity())).setTitle(sInformation).setMessage(sMessageText).setIcon(R.drawable.info)
					.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ControlUtil.editTextGetFocus(txtORI_IN_DATE);
						}
					}).create().show();
			running = false;
			return;
		}

		// running stays true until ModifyORI_IN_DATEAsyncTask finishes and clears it.
		if (modifyORI_IN_DATEAsyncTask != null) {
			modifyORI_IN_DATEAsyncTask.cancel(true);
		}
		modifyORI_IN_DATEAsyncTask = new ModifyORI_IN_DATEAsyncTask(sORI_IN_DATE);
		modifyORI_IN_DATEAsyncTask.execute();
	}

	/**
	 * One field per task type, so starting a request of one type first cancels any still-pending
	 * request of that same type.
	 */
	private FindBinAsyncTask findBinAsyncTask = null;
	private NewItemAsyncTask newItemAsyncTask = null;
	private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
	private CompleteAsyncTask completeAsyncTask = null;
	private UndoAsyncTask undoAsyncTask = null;
	private DeleteAsyncTask deleteAsyncTask = null;
	private ClearAsyncTask clearAsyncTask = null;
	private ModifyORI_IN_DATEAsyncTask modifyORI_IN_DATEAsyncTask = null;
	private QueryConfirmDetailAsyncTask queryConfirmDetailAsyncTask = null;

	private void setEnablement(boolean blnEnable) {
	}

	/**
	 * Builds the summary for the confirmation screen through the getData endpoint. The query
	 * returns one row per bin/batch group with counted, system and picked quantities and their
	 * difference.
	 */
	private class QueryConfirmDetailAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private BinTakeEditByPluFragment binTakeEditByPluFragment;

		private QueryConfirmDetailAsyncTask(BinTakeEditByPluFragment binTakeEditByPluFragment) {
			this.binTakeEditByPluFragment = binTakeEditByPluFragment;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				//构造SQL
				String sURL = epbApplication.m_epbSetting.m_url + "getData";

				// The bill's lines are left outer joined (Oracle (+)) to ENQBIN rows for the
				// warehouse. Nulls in attribute, batch and serial columns become '*' on both sides
				// so they still match. nvl(sum,0) turns unmatched bins into 0. DIFF_QTY = counted
				// − (bin − picked); for example, 10 counted, 12 in bin and 3 picked gives 10 − 9 =
				// 1. Quotes in WH_ID are doubled for the SQL literal.
				String sSQL = "select BIN_ID,BATCH_ID1,BATCH_ID2,ACT_BIN_QTY,BIN_QTY,PICK_QTY,DIFF_QTY from ( "
							+ "select A.BIN_ID,A.BATCH_ID1,A.BATCH_ID2,nvl(sum(A.STK_QTY),0) as ACT_BIN_QTY,nvl(sum(B.STK_QTY),0) as BIN_QTY,nvl(sum(B.PICK_QTY),0) as PICK_QTY,nvl(sum(A.STK_QTY),0) - (nvl(sum(B.STK_QTY),0) - nvl(sum(B.PICK_QTY),0)) as DIFF_QTY from ("
							+ "select MAS_REC_KEY,BIN_ID,PLU_ID,STK_ID,NAME,nvl(STKATTR1,'*') as STKATTR1,nvl(STKATTR2,'*') as STKATTR2,nvl(STKATTR3,'*') as STKATTR3, "
							+ "nvl(STKATTR4,'*') as STKATTR4,nvl(STKATTR5,'*') as STKATTR5,nvl(BATCH_ID1,'*') as BATCH_ID1,nvl(BATCH_ID2,'*') as BATCH_ID2,nvl(BATCH_ID3,'*') as BATCH_ID3,"
							+ "nvl(BATCH_ID4,'*') as BATCH_ID4,nvl(SRN_ID,'*') as SRN_ID,STK_QTY,UOM_ID,UOM_ID_NAME from HH_BINTRANS_DTL"
							+ ") A, "
							+ " (select WHBIN_ID,STK_ID,nvl(STKATTR1,'*') as STKATTR1,nvl(STKATTR2,'*') as STKATTR2,nvl(STKATTR3,'*') as STKATTR3,"
							+ "nvl(STKATTR4,'*') as STKATTR4,nvl(STKATTR5,'*') as STKATTR5,nvl(BATCH_ID1,'*') as BATCH_ID1,nvl(BATCH_ID2,'*') as BATCH_ID2,nvl(BATCH_ID3,'*') as BATCH_ID3,"
							+ "nvl(BATCH_ID4,'*') as BATCH_ID4,nvl(SRN_ID,'*') as SRN_ID,STK_QTY,PICK_QTY from ENQBIN where WH_ID = '" + sWH_ID.replaceAll("'", "''") + "') "
							+ " B "
							+ " where A.MAS_REC_KEY = " + bill.sREC_KEY
							+ " and A.BIN_ID = B.WHBIN_ID(+) and A.STK_ID = B.STK_ID(+) "
							+ "and A.STKATTR1 =  B.STKATTR1(+) and A.STKATTR2 = B.STKATTR2(+) and A.STKATTR3 = B.STKATTR3(+) "
							+ "and A.STKATTR4 = B.STKATTR4(+) and A.STKATTR5 = B.STKATTR5(+) "
							+ "and A.BATCH_ID1 = B.BATCH_ID1(+) and A.BATCH_ID2 = B.BATCH_ID2(+) "
							+ "and A.BATCH_ID3 = B.BATCH_ID3(+) and A.BATCH_ID4 = B.BATCH_ID4(+) "
							+ "and A.SRN_ID = B.SRN_ID(+) "
							+ "group by A.BIN_ID,A.STK_ID,A.NAME,A.STKATTR1,A.STKATTR2,A.STKATTR3,A.STKATTR4,A.STKATTR5,A.BATCH_ID1,A.BATCH_ID2,A.BATCH_ID3,A.BATCH_ID4,A.SRN_ID,A.PLU_ID,A.UOM_ID )";

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sSQL);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				// A null or empty reply is reported as status "F" with the no-network message.
				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				// getString throws if a key is missing. The catch below then turns that into
				// status "F" with the exception's message.
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts. The dialog is dismissed
			// first thing in onPostExecute.
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();

				// After the fragment is detached there is no activity for the UI work below, so
				// the result is dropped.
				if (BinTakeEditByPluFragment.this.getActivity() == null) {
					Log.d(this.getClass().getName(), "context has been destroyed");
					return;
				}

				if ("S".equals(epbReturnObject.status)) {

					JSONObject jsonObject = (JSONObject) epbReturnObject.object;
					// Each item becomes a BinTakeLine whose values stay strings; optString gives
					// "" for any missing column.
					JSONObject jsonData = jsonObject.getJSONObject("data");
					JSONArray jsonArray = jsonData.getJSONArray("item");

					// Build the list for the confirmation page
					List<BinTakeLine> tempList = new ArrayList<BinTakeLine>();

					int count = jsonArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject jsonItem = jsonArray.getJSONObject(i);
						BinTakeLine binTakeLine = new BinTakeLine();

						binTakeLine.sBIN_ID = jsonItem.optString("BIN_ID", "");
						binTakeLine.sBATCH_ID1 = jsonItem.optString("BATCH_ID1", "");
						binTakeLine.sBATCH_ID2 = jsonItem.optString("BATCH_ID2", "");
						binTakeLine.sACT_BIN_QTY = jsonItem.optString("ACT_BIN_QTY", "");
						binTakeLine.sBIN_QTY = jsonItem.optString("BIN_QTY", "");
						binTakeLine.sPICK_QTY = jsonItem.optString("PICK_QTY", "");
						binTakeLine.sDIFF_QTY = jsonItem.optString("DIFF_QTY", "");
						tempList.add(binTakeLine);

					}
					// Opens the confirmation screen with this fragment, the bill and the summary
					// rows, and adds it to the back stack.
					BinTakeConfirmByPluFragment binTakeConfirmByPluFragment = BinTakeConfirmByPluFragment.newInstance(binTakeEditByPluFragment, epbApplication, bill, tempList);	
					FragmentTransaction ft = BinTakeEditByPluFragment.this.getActivity().getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.binTakeActivityRelativeLayout, binTakeConfirmByPluFragment, "detailFragment");
					ft.addToBackStack(null);
					ft.commit();
					
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

					ControlUtil.editTextGetFocus((EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtDept));
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Clears the running flag that complete() set, on success, failure or exception
				// alike.
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Holds copies of the inputs taken when findBin created it. Later edits to the fields do not
	 * change this request or the line built from it. The sWH_ID field here hides the fragment's
	 * field of the same name.
	 */
	private class FindBinAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final String sWH_ID;
		private final String sBIN_ID;
		private final String sBATCH_ID1;
		private final String sBATCH_ID2;

		private FindBinAsyncTask(String sWH_ID, String sBIN_ID, String sBATCH_ID1, String sBATCH_ID2) {
			this.sWH_ID = sWH_ID;
			this.sBIN_ID = sBIN_ID;
			this.sBATCH_ID1 = sBATCH_ID1;
			this.sBATCH_ID2 = sBATCH_ID2;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				// Only warehouse and bin are sent; the batch IDs are used just to build the new
				// line if the bin is found.
				String sURL = epbApplication.m_epbSetting.m_url + "checkBin";

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();

				jsonData.put("WH_ID", sWH_ID);
				jsonData.put("BIN_ID", sBIN_ID);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtInput = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);

				if ("S".equals(epbReturnObject.status)) {
					JSONObject jsonObject = (JSONObject) epbReturnObject.object;
					JSONObject jsonData = jsonObject.getJSONObject("data");

					// FIND_FLG "Y" means the bin exists. A new line is built with number count+1
					// (four lines give 5), item data copied from the bill, zero quantity, and the
					// scanned batch IDs. Then NewItemAsyncTask starts and shows its own progress
					// dialog.
					if ("Y".equals(jsonData.optString("FIND_FLG"))) {
						HH_BINTRANS_DTL newLine = new HH_BINTRANS_DTL();
						newLine.sMAIN_REC_KEY = bill.sREC_KEY;
						newLine.sMAS_REC_KEY = bill.sREC_KEY;
						newLine.iLINE_NO = bill.m_Line_List.size() + 1;
						newLine.sBIN_ID = sBIN_ID;
						newLine.sPLU_ID = bill.sPLU_ID;
						newLine.sSTK_ID = bill.sSTK_ID;
						newLine.sNAME = bill.sNAME;
						newLine.sLINE_TYPE = bill.sLINE_TYPE;
						newLine.sMODEL = bill.sMODEL;
						newLine.sSTKATTR1_ID = bill.sSTKATTR1_ID;
						newLine.sSTKATTR1 = bill.sSTKATTR1;
						newLine.sSTKATTR2_ID = bill.sSTKATTR2_ID;
						newLine.sSTKATTR2 = bill.sSTKATTR2;
						newLine.sSTKATTR3_ID = bill.sSTKATTR3_ID;
						newLine.sSTKATTR3 = bill.sSTKATTR3;
						newLine.sSTKATTR4_ID = bill.sSTKATTR4_ID;
						newLine.sSTKATTR4 = bill.sSTKATTR4;
						newLine.sSTKATTR5_ID = bill.sSTKATTR5_ID;
						newLine.sSTKATTR5 = bill.sSTKATTR5;
						newLine.sUOM_ID = bill.sUOM_ID;
						newLine.sUOM_ID_NAME = bill.sUOM_ID_NAME;
						newLine.dSTK_QTY = BigDecimal.ZERO;
						newLine.sBATCH1_CONT_FLG = bill.sBATCH1_CONT_FLG;
						newLine.sBATCH2_CONT_FLG = bill.sBATCH2_CONT_FLG;
						newLine.sBATCH3_CONT_FLG = bill.sBATCH3_CONT_FLG;
						newLine.sBATCH4_CONT_FLG = bill.sBATCH4_CONT_FLG;
						newLine.sSRN_CONT_FLG = bill.sSRN_CONT_FLG;
						newLine.sBATCH_ID1 = sBATCH_ID1;
						newLine.sBATCH_ID2 = sBATCH_ID2;

						if (newItemAsyncTask != null) {
							newItemAsyncTask.cancel(true);
						}
						newItemAsyncTask = new NewItemAsyncTask(newLine);
						newItemAsyncTask.execute();
					} else {
						// The bin is unknown: a toast is shown and focus returns to the bin input
						// for another scan.
						String sMessage = getString(R.string.string_message_no_bin_id);
						Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
						ControlUtil.editTextGetFocus(txtInput);
					}
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Creates the line on the server. It sends the line's JSON plus the warehouse and the
	 * original-in-date flag to binTransNewItem.
	 */
	private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final HH_BINTRANS_DTL line;

		private NewItemAsyncTask(HH_BINTRANS_DTL line) {
			this.line = line;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String sURL = epbApplication.m_epbSetting.m_url + "binTransNewItem";

				JSONObject itemJson = HH_BINTRANS_DTL.getItemJson(line);
				itemJson.put("WH_ID", sWH_ID);
				itemJson.put("ORI_IN_DATE_FLG", sORI_IN_DATE_FLG);

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("line", itemJson);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtInput = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);
				EditText txtInputBatch1 = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInputBatch1);
				EditText txtInputBatch2 = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInputBatch2);
				EditText txtSTK_QTY = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtSTK_QTY);

				if ("S".equals(epbReturnObject.status)) {
					JSONObject jsonObject = (JSONObject) epbReturnObject.object;
					JSONObject jsonData = jsonObject.getJSONObject("data");

					// The server assigns the line's REC_KEY and ORI_IN_DATE, and both are stored
					// before the line is added. The line joins the bill only after success, so a
					// failed request leaves the local list unchanged.
					String sREC_KEY = EpbFunction.getString(jsonData.getString("REC_KEY"));
					String sORI_IN_DATE = EpbFunction.getString(jsonData.getString("ORI_IN_DATE"));

					line.sREC_KEY = sREC_KEY;
					line.sORI_IN_DATE = sORI_IN_DATE;
					bill.fDetail_AddToList(line);
					showInfo(null);
					txtInput.setText("");
					txtInputBatch1.setText("");
					txtInputBatch2.setText("");
					// Focus goes to quantity so the user can type the counted amount for the line
					// just created.
					ControlUtil.editTextGetFocus(txtSTK_QTY);
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					showInfo(null);
					ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Two-phase save. startModifySTK_QTY builds SQL in the background and it is posted to execute.
	 * completeModifySTK_QTY applies the change to the bill only after status "S", so a server
	 * failure leaves the bill unchanged.
	 */
	private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final BigDecimal qty;

		private ModifyQtyAsyncTask(BigDecimal qty) {
			this.qty = qty;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				//构造SQL
				String sURL = epbApplication.m_epbSetting.m_url + "execute";

				String sSQL = bill.startModifySTK_QTY(qty);

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sSQL);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtSTK_QTY = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtSTK_QTY = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtSTK_QTY);

				if ("S".equals(epbReturnObject.status)) {
					// A false result means the server accepted the change but the bill could not
					// apply it locally, so a save-failure message is shown and focus stays on
					// quantity.
					boolean blnSuccess = bill.completeModifySTK_QTY();

					if (blnSuccess) {
						showInfo(null);
						EditText txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);
						ControlUtil.editTextGetFocus(txtInput);
					} else {
						String sMessage = getString(R.string.string_message_save_failure);
						Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtSTK_QTY);
					}
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtSTK_QTY);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtSTK_QTY != null) {
					ControlUtil.editTextGetFocus(txtSTK_QTY);
				}
			} finally {
				setEnablement(true);
				// Clears the guard set by modifySTK_QTY, or by paste through it, once the save
				// ends either way.
				running = false;
			}
		}
	}

	/**
	 * Posts the charset, the bill's record key and the user id to binTransComplete. On success it
	 * reports the returned docId when one exists, and the dialog's OK pops this screen.
	 */
	private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final HH_BINTRANS_MAS hh7MasBill;

		private CompleteAsyncTask(HH_BINTRANS_MAS hh7MasBill) {
			this.hh7MasBill = hh7MasBill;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String sURL = epbApplication.m_epbSetting.m_url + "binTransComplete";

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("charset", epbApplication.charset);
				jsonData.put("recKey", hh7MasBill.sREC_KEY);
				jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				String sOK = getString(R.string.string_ok);
				final EditText txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);

				if ("S".equals(epbReturnObject.status)) {
					JSONObject jsonObject = (JSONObject) epbReturnObject.object;
					JSONObject jsonData = jsonObject.getJSONObject("data");
					String sDOC_ID = jsonData.optString("docId", "");
					String sMessage = getString(R.string.string_success);
					// optString already turns a missing docId into "", so the message only gets
					// the document part when the server returned a non-empty id.
					if ((sDOC_ID != null) && !("".equals(sDOC_ID))) {
						sMessage += "," + getString(R.string.string_doc_id) + ":" + sDOC_ID;
					}
					String sInformation = getString(R.string.string_information);

					(new AlertDialog.Builder(BinTakeEditByPluFragment.this.getActivity())).setTitle(sInformation).setMessage(sMessage).setIcon(R.drawable.info)
							.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									BinTakeEditByPluFragment.this.getActivity().getFragmentManager().popBackStack();
								}
							}).create().show();
				} else {
					String sInformation = getString(R.string.string_information);
					(new AlertDialog.Builder(BinTakeEditByPluFragment.this.getActivity())).setTitle(sInformation).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
							.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ControlUtil.editTextGetFocus(txtInput);
								}
							}).create().show();
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				EditText txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Sends type UNDO_HH7MAS with the record key and user id to binTransUndo. On success it shows
	 * a toast and pops this screen. On failure it redraws and returns focus to the bin input.
	 */
	private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final HH_BINTRANS_MAS hh7MasBill;

		private UndoAsyncTask(HH_BINTRANS_MAS hh7MasBill) {
			this.hh7MasBill = hh7MasBill;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String sURL = epbApplication.m_epbSetting.m_url + "binTransUndo";

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("type", "UNDO_HH7MAS");
				jsonData.put("recKey", hh7MasBill.sREC_KEY);
				jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtInput = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);

				if ("S".equals(epbReturnObject.status)) {
					String sSuccess = getString(R.string.string_success);
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), sSuccess, Toast.LENGTH_LONG).show();
					BinTakeEditByPluFragment.this.getActivity().getFragmentManager().popBackStack();
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					showInfo(null);
					ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * startDelete supplies the SQL for the current line and completeDelete applies the removal
	 * locally after status "S". The redraw then shows whichever line the bill makes current.
	 */
	private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				//构造SQL
				String sURL = epbApplication.m_epbSetting.m_url + "execute";

				String sSQL = bill.startDelete();

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sSQL);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtInput = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);

				if ("S".equals(epbReturnObject.status)) {
					boolean blnSuccess = bill.completeDelete();

					if (blnSuccess) {
						showInfo(null);
						ControlUtil.editTextGetFocus(txtInput);
					} else {
						String sMessage = getString(R.string.string_message_delete_failure);
						Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtInput);
					}
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Same two-phase pattern for removing every line: startClear's SQL runs on the server first,
	 * then completeClear updates the bill.
	 */
	private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				//构造SQL
				String sURL = epbApplication.m_epbSetting.m_url + "execute";

				String sSQL = bill.startClear();

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sSQL);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtInput = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);

				if ("S".equals(epbReturnObject.status)) {
					boolean blnSuccess = bill.completeClear();

					if (blnSuccess) {
						showInfo(null);
						ControlUtil.editTextGetFocus(txtInput);
					} else {
						String sMessage = getString(R.string.string_message_clear_failure);
						Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtInput);
					}
				} else { 
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Saves the validated date string. The same value is passed to startModifyORI_IN_DATE for the
	 * SQL and to completeModifyORI_IN_DATE for the local update.
	 */
	private class ModifyORI_IN_DATEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final String value;

		private ModifyORI_IN_DATEAsyncTask(String value) {
			this.value = value;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				//构造SQL
				String sURL = epbApplication.m_epbSetting.m_url + "execute";

				String sSQL = bill.startModifyORI_IN_DATE(value);

				//构造JSon参数
				JSONObject jsonRequest = new JSONObject();

				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sSQL);

				jsonRequest.put("data", jsonData);

				String response = HttpClient.invoke(sURL, jsonRequest.toString());

				if ((response == null) || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObject = new JSONObject(response);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObject;
				return returnObject;
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BinTakeEditByPluFragment.this.getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			EditText txtORI_IN_DATE = null;

			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (BinTakeEditByPluFragment.this.getActivity() == null) return;

				txtORI_IN_DATE = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtORI_IN_DATE);

				if ("S".equals(epbReturnObject.status)) {
					boolean blnSuccess = bill.completeModifyORI_IN_DATE(value);

					if (blnSuccess) {
						showInfo(null);
						EditText txtInput = (EditText) BinTakeEditByPluFragment.this.getActivity().findViewById(R.id.txtInput);
						ControlUtil.editTextGetFocus(txtInput);
					} else {
						String sMessage = getString(R.string.string_message_save_failure);
						Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
						// A false result from the local update gives a save-failure message and
						// keeps focus on the date field for another try.
						ControlUtil.editTextGetFocus(txtORI_IN_DATE);
					}
				} else {
					Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtORI_IN_DATE);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(BinTakeEditByPluFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				if (txtORI_IN_DATE != null) {
					ControlUtil.editTextGetFocus(txtORI_IN_DATE);
				}
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Contract the host activity must implement; onAttach refuses any other host.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

}
