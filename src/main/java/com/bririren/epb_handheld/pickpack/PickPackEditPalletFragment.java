/*
 * Lets an operator assign the cartons of one pick/pack bill to pallets. A pallet code is entered,
 * then a carton key, which is matched against the bill's carton list and sent to the server as an
 * update of that carton's pallet code. The cartons are listed and coloured by whether each has a
 * pallet, with an assigned count above the list. Complete, undo and reprint each ask for
 * confirmation, then run a background request. The running flag keeps confirm, complete and undo
 * from overlapping, and the bill's current carton links confirm's lookup to the task that updates
 * it.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for its five buttons and as the list's item listener; the host
 * activity must implement OnFragmentInteractionListener, as onAttach enforces.
 */
public class PickPackEditPalletFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Bundle keys under which onSaveInstanceState stores the adapter's rows and the initialised
	 * flag, so onCreate can restore them.
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private HH7_MAS bill;
	private String mParam1;
	private String mParam2;
	private String sAPP_CODE;
	private String sHH_TYPE;
	private OnFragmentInteractionListener mListener;
	private EpbApplication epbApplication;
	/**
	 * Stays false until the adapter is first filled from the bill's carton list. Once it is true,
	 * or restored as true, onCreateView keeps the rows already in the adapter instead of reloading
	 * them.
	 */
	private boolean blockInitialized = false;
	/**
	 * Same list object as bill.m_Carton_Mas_List, so pallet codes written to the bill's cartons
	 * show up when the adapter is refilled from it.
	 */
	private List<HH7_CARTON_MAS> EpbDataList;
	private CartonMasPalletAsyncTask cartonMasPalletAsyncTask = null;
	/**
	 * Set when confirm, complete or undo starts, and cleared when its dialog is declined or its
	 * task finishes. While it is true those three methods return at once, so repeated Enter
	 * presses or taps are dropped.
	 */
	private boolean running = false;
	private EpbDataAdapter adapter;
	private CommonInterface m_CommonInterface;
	private UndoAsyncTask undoAsyncTask = null;
	private CompleteAsyncTask completeAsyncTask = null;
	private ReprintAsyncTask reprintAsyncTask = null;

	/**
	 * Stores the app code and bill in the arguments so onCreate can rebuild them after recreation,
	 * and also sets the fields directly. When the callback is itself a fragment it becomes the
	 * target fragment, which onCreate uses to recover m_CommonInterface. hh7MasBill must be
	 * non-null, since its carton list is read here.
	 */
	public static PickPackEditPalletFragment newInstance(String sAPP_CODE, String sHH_TYPE, CommonInterface commonInterface,
														 EpbApplication epbApplication, HH7_MAS hh7MasBill) {
		PickPackEditPalletFragment fragment = new PickPackEditPalletFragment();
		Bundle args = new Bundle();
		args.putString("APP_CODE", sAPP_CODE);
		args.putSerializable("BILL", hh7MasBill);
		fragment.setArguments(args);
		if (commonInterface instanceof Fragment) {
			fragment.setTargetFragment((Fragment) commonInterface, 0);
		}
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		fragment.bill = hh7MasBill;
		fragment.EpbDataList = hh7MasBill.m_Carton_Mas_List;
		fragment.m_CommonInterface = commonInterface;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before getAdapter below, which reads padFlg from the application to pick the
		// row layout.
		epbApplication = (EpbApplication) getActivity().getApplication();
		// Argument values override what newInstance set, so a recreated fragment gets the same
		// bill from the bundle; the current field is only the default when APP_CODE is absent.
		sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
		bill = (HH7_MAS) getArguments().getSerializable("BILL");
		EpbDataList = bill.m_Carton_Mas_List;
		if (m_CommonInterface == null && getTargetFragment() instanceof CommonInterface) {
			m_CommonInterface = (CommonInterface) getTargetFragment();
		}
		// On recreation the adapter is filled from the saved rows and blockInitialized is
		// restored, so onCreateView does not replace those rows with the bill's list.
		if (savedInstanceState != null) {
			List<HH7_CARTON_MAS> list = (List<HH7_CARTON_MAS>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
			if (list != null) {
				getAdapter().clear();
				getAdapter().addAll(list);
			}
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		// padFlg chooses between the tablet and the handheld layout; both must provide the ids
		// looked up below.
		if (epbApplication.m_epbSetting.padFlg) {
			rootView = inflater.inflate(R.layout.pickpack_fragment_edit_pallet_pad, container, false);
		} else {
			rootView = inflater.inflate(R.layout.pickpack_fragment_edit_pallet, container, false);
		}

		EditText txtPALLET_CODE = (EditText) rootView.findViewById(R.id.txtPALLET_CODE);
		txtPALLET_CODE.setSelectAllOnFocus(true);
		// The pallet field gets focus first because a pallet must be entered before any carton.
		txtPALLET_CODE.requestFocus();
		// Both an IME send/done action and a raw Enter key-up are handled, covering soft keyboards
		// and devices that send Enter; either one only moves focus on to the carton field.
		txtPALLET_CODE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Boolean handled = false;
				if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {
					inputPallet();
					handled = true;
				}
				return handled;
			}
		});
		txtPALLET_CODE.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					inputPallet();
					return true;
				}
				return false;
			}
		});

		// Enter in the carton field submits the pallet/carton pair through confirm; the running
		// flag there drops a second call while the first request is pending.
		EditText cartonCodeText = (EditText) rootView.findViewById(R.id.txtCARTON_CODE);
		cartonCodeText.setSelectAllOnFocus(true);
		cartonCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Boolean handled = false;
				if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {
					confirm();
					handled = true;
				}
				return handled;
			}
		});
		cartonCodeText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					confirm();
					return true;
				}
				return false;
			}
		});

		Button btnComplete = (Button) rootView.findViewById(R.id.btnComplete);
		btnComplete.setOnClickListener(this);
		Button btnUndo = (Button) rootView.findViewById(R.id.btnUndo);
		btnUndo.setOnClickListener(this);

		Button btnReprint = (Button) rootView.findViewById(R.id.btnReprint);
		btnReprint.setOnClickListener(this);

		Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Button btnConfirm = (Button) rootView.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);

		// Passes the root view because the fragment's views are not yet attached to the activity,
		// so a lookup through the activity would not find lblINDEX here.
		showInfo(rootView);

		ListView dataFragmentListView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
		dataFragmentListView.setAdapter(getAdapter());
		dataFragmentListView.setOnItemClickListener(this);
		dataFragmentListView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
		// On first creation the bill's cartons are loaded; after a restore the adapter already
		// holds the saved rows from onCreate.
		if (!blockInitialized) {
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);
			blockInitialized = true;
			adjustEmptyView(rootView, true);
		} else {
			adjustEmptyView(rootView, false);
		}
		return rootView;
	}

	/**
	 * Finds its views through the activity, so it only works while this fragment's view is
	 * attached. With a blank pallet code focus stays on the pallet field; otherwise focus moves to
	 * the carton field for scanning.
	 */
	private void inputPallet() {
		EditText txtCARTON_CODE = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
		EditText txtPALLET_CODE = (EditText) getActivity().findViewById(R.id.txtPALLET_CODE);
		if ("".equals(txtPALLET_CODE.getText().toString().trim())) {
			Toast.makeText(getActivity(), "Please input pallet", Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtPALLET_CODE);
		} else {
			ControlUtil.editTextGetFocus(txtCARTON_CODE);
		}
	}

	/**
	 * Validates both fields, finds the carton and starts CartonMasPalletAsyncTask. Every early
	 * return clears running, while the success path leaves it set until the task's onPostExecute.
	 */
	private void confirm() {
		if (running) {
			return;
		}
		running = true;

		EditText txtCARTON_CODE = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
		EditText txtPALLET_CODE = (EditText) getActivity().findViewById(R.id.txtPALLET_CODE);

		String sPALLET_CODE = txtPALLET_CODE.getText().toString().trim();
		String sCARTON_CODE = txtCARTON_CODE.getText().toString().trim();

		if ("".equals(sPALLET_CODE)) {
			Toast.makeText(getActivity(), "Please input pallet", Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtPALLET_CODE);
			running = false;
			return;
		}

		if ("".equals(sCARTON_CODE)) {
			Toast.makeText(getActivity(), "Please input carton", Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtCARTON_CODE);
			running = false;
			return;
		}

		// Linear search comparing the entered text with each carton's sCARTON_REC_KEY, not its
		// sCARTON_CODE. After the call for index i, bill.m_Carton_Mas is read as that carton, and
		// a match breaks the loop so it stays selected for CartonMasPalletAsyncTask to update.
		// With an empty carton list nothing matches and the not-found toast shows.
		boolean bFound = false;
		int cnt = bill.m_Carton_Mas_List.size();
		for (int i = 0; i < cnt; i++) {
			bill.fCartonMas_GetCartonMas(i);
			if (sCARTON_CODE.equals(bill.m_Carton_Mas.sCARTON_REC_KEY)) {
				bFound = true;
				break;
			}
		}

		if (!bFound) {
			Toast.makeText(getActivity(), "Please input correct carton", Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtCARTON_CODE);
			running = false;
			return;
		}

		// Cancels any earlier pallet task before starting a new one. The new task receives the
		// pallet code as a value, so later edits to the field do not change what is sent.
		if (cartonMasPalletAsyncTask != null) {
			cartonMasPalletAsyncTask.cancel(true);
		}
		cartonMasPalletAsyncTask = new CartonMasPalletAsyncTask(sPALLET_CODE);
		cartonMasPalletAsyncTask.execute();
	}

	/**
	 * With a null rootView the label is found through the activity, which needs the view to be
	 * attached, as it is when UndoAsyncTask calls this.
	 */
	private void showInfo(View rootView) {
		TextView txtlbl;
		if (rootView != null) {
			txtlbl = (TextView) rootView.findViewById(R.id.lblINDEX);
		} else {
			txtlbl = (TextView) getActivity().findViewById(R.id.lblINDEX);
		}

		// Counts the cartons with a non-empty pallet code and shows that count against the number
		// of bill lines, not cartons. For example, 3 palletised cartons out of 5 on a bill with 4
		// lines gives "3/4".
		int nQTY = 0;
		int cnt = bill.m_Carton_Mas_List.size();
		for (int i = 0; i < cnt; i++) {
			if (!"".equals(bill.m_Carton_Mas_List.get(i).sPALLET_CODE)) {
				nQTY = nQTY + 1;
			}
		}

		txtlbl.setText(nQTY + "/" + bill.m_Line_List.size());
	}

	/**
	 * The positive button leaves running set and hands it to UndoAsyncTask, whose onPostExecute
	 * clears it. No, or cancelling the dialog with back or an outside tap, clears it here.
	 */
	private void undo() {
		if (running) {
			return;
		}
		running = true;
		String sTitle = this.getString(R.string.string_information);
		String sMsg = this.getString(R.string.string_message_want_undo);
		String sYes = this.getString(R.string.string_yes);
		String sNo = this.getString(R.string.string_no);

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(sMsg).setIcon(R.drawable.question)
				.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (undoAsyncTask != null) {
							undoAsyncTask.cancel(true);
						}
						undoAsyncTask = new UndoAsyncTask(bill);
						undoAsyncTask.execute();
					}
				}).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						running = false;
						return;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						running = false;
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * Refuses to go on while any carton has an empty pallet code: it shows an info dialog and
	 * clears running. Only when every carton is assigned does the confirmation appear, and its Yes
	 * leaves running set until CompleteAsyncTask finishes.
	 */
	private void complete() {
		if (running) {
			return;
		}
		running = true;
		String sTitle = getString(R.string.string_information);
		String sOK = getString(R.string.string_ok);
		int count = bill.m_Carton_Mas_List.size();
		for (int i = 0; i < count; i++) {
			if ("".equals(bill.m_Carton_Mas_List.get(i).sPALLET_CODE)) {
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage("Some carton not pallet")
						.setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				alertDialog.show();
				running = false;
				return;
			}
		}
		String sMsg = getString(R.string.string_message_want_complete);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(sMsg).setIcon(R.drawable.question)
				.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (completeAsyncTask != null) {
							completeAsyncTask.cancel(true);
						}
						completeAsyncTask = new CompleteAsyncTask(bill);
						completeAsyncTask.execute();
					}
				}).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						running = false;
						return;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						running = false;
					}
				}).create();
		alertDialog.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// collectEpbDataList copies the rows into an ArrayList, which is Serializable, so they can
		// go into the bundle and be read back in onCreate.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	/**
	 * Forwards to the host's listener while attached; after onDetach it does nothing.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * Any host that does not implement OnFragmentInteractionListener fails here with a
	 * RuntimeException at attach time.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnComplete:
				complete();
				break;
			case R.id.btnUndo:
				undo();
				break;
			case R.id.btnBack:
				back();
				break;
			case R.id.btnConfirm:
				confirm();
				break;
			case R.id.btnReprint:
				reprint();
				break;
			default:
				break;
		}
	}

	/**
	 * Pops only the top back-stack entry, then notifies the callback through onReturn.
	 * m_CommonInterface may be null if neither newInstance nor the target fragment supplied it.
	 */
	private void back() {
		getActivity().getFragmentManager().popBackStack();
		//only back with one step.
		if (m_CommonInterface != null) {
			m_CommonInterface.onReturn();
		}
	}

	/**
	 * Does not use the running flag. Yes sends bill.sREF1 as the PICKMAS_REC_KEY together with the
	 * bill's sSRC_REC_KEY.
	 */
	private void reprint() {
		String sTitle = getString(R.string.string_information);
		String sOK = getString(R.string.string_ok);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		String sMsg = "Do you want to reprint?";

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(sTitle)
				.setMessage(sMsg)
				.setIcon(R.drawable.question)
				.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (reprintAsyncTask != null) {
							reprintAsyncTask.cancel(true);
						}
						reprintAsyncTask = new ReprintAsyncTask(bill.sREF1, bill.sSRC_REC_KEY);
						reprintAsyncTask.execute();
					}
				})
				.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

					}
				})
				.create();
		alertDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Built lazily because onCreate may need it before onCreateView. The row layout follows
	 * padFlg, so epbApplication must already be set.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		}
		if (epbApplication.m_epbSetting.padFlg) {
			adapter = new EpbDataAdapter(R.layout.pickpack_fragment_edit_pallet_pad_item);
		} else {
			adapter = new EpbDataAdapter(R.layout.pickpack_fragment_edit_pallet_item);
		}
		return adapter;
	}

	/**
	 * Hides each of the three placeholder views that the inflated layout contains and skips any id
	 * it lacks; the list's empty view is set separately in onCreateView.
	 */
	private void adjustEmptyView(View rootView, boolean hasKeyIn) {
		View noDataTextView = rootView.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(View.GONE);
		}
		View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(View.GONE);
		}
		View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null) {
			loadDataProcessBar.setVisibility(View.GONE);
		}
	}

	/**
	 * ArrayAdapter over the bill's cartons. ArrayAdapter writes each item's toString into the
	 * field id passed to super, and getView then overwrites it with the carton code.
	 */
	private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_MAS> {
		public EpbDataAdapter(int layoutResourceId) {
			super(getActivity(), layoutResourceId, R.id.txtCARTON_CODE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses the row. The colour is set on every call because a
			// recycled row keeps the colour of the carton it showed before.
			View view = super.getView(position, convertView, parent);
			HH7_CARTON_MAS epbData = this.getItem(position);
			//color
			LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
			showBackgroundColor(linenear, epbData);
			//text.
			TextView txtCARTON_REC_KEY = (TextView) view.findViewById(R.id.txtCARTON_REC_KEY);
			TextView txtCARTON_CODE = (TextView) view.findViewById(R.id.txtCARTON_CODE);
			TextView txtPALLET_CODE = (TextView) view.findViewById(R.id.txtPALLET_CODE);
			txtCARTON_REC_KEY.setText(epbData.sCARTON_REC_KEY);
			txtCARTON_CODE.setText(epbData.sCARTON_CODE);
			txtPALLET_CODE.setText(epbData.sPALLET_CODE);

			return view;
		}

		/**
		 * Copies the current rows, in order, into a new ArrayList for onSaveInstanceState; an
		 * empty adapter gives an empty list.
		 */
		public ArrayList<HH7_CARTON_MAS> collectEpbDataList() {
			ArrayList<HH7_CARTON_MAS> epbDataList = new ArrayList<HH7_CARTON_MAS>();
			for (int i = 0; i < getCount(); i++) {
				epbDataList.add(getItem(i));
			}
			return epbDataList;
		}

	}

	/**
	 * White marks a carton with an empty pallet code and green one that has been assigned;
	 * showInfo and complete use the same empty-string test.
	 */
	private void showBackgroundColor(LinearLayout linenear, final HH7_CARTON_MAS epbData) {
		if ("".equals(epbData.sPALLET_CODE)) {
			linenear.setBackgroundColor(Color.WHITE);
		} else {
			linenear.setBackgroundColor(Color.GREEN);
		}
	}

	private void setEnablement(boolean enabled) {
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Asks the server to print the bill's cartons. It never sets running, so its onPostExecute
	 * leaves that flag alone.
	 */
	private class ReprintAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final String sPICKMAS_REC_KEY;
		private final String sSRC_REC_KEY;

		private ReprintAsyncTask(String PICKMAS_REC_KEY, String SRC_REC_KEY) {
			this.sPICKMAS_REC_KEY = PICKMAS_REC_KEY;
			this.sSRC_REC_KEY = SRC_REC_KEY;

		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				// The request body is a JSON object whose data member holds the fields. A printer
				// name is added only when PickPackActivity holds a non-empty one.
				String url = epbApplication.m_epbSetting.m_url + "cartonPrint";
				JSONObject jsonObjectParam = new JSONObject();
				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("appCode", sAPP_CODE);
				jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				jsonObjectData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				jsonObjectData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				jsonObjectData.put("PICKMAS_REC_KEY", sPICKMAS_REC_KEY);
				jsonObjectData.put("SRC_REC_KEY", sSRC_REC_KEY);
				if ((null != PickPackActivity.printerName) && !"".equals(PickPackActivity.printerName)) {
					jsonObjectData.put("printerName", PickPackActivity.printerName);
				}
				jsonObjectParam.put("data", jsonObjectData);
				// A null or empty response becomes a failure with the network message. status and
				// message are read with getString, which throws if they are missing; printMessage
				// is read with optString and may be absent.
				String jsonStringRespond = HttpClient.invoke(url, jsonObjectParam.toString());
				if ((jsonStringRespond == null) || "".equals(jsonStringRespond)) {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}

				JSONObject jsonObject = new JSONObject(jsonStringRespond);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));
				String printMessage = EpbFunction.getString(jsonObject.optString("printMessage"));

				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.printMessage = printMessage;
				epbReturnObject.object = jsonObject;

				return epbReturnObject;
			} catch (Throwable tr) {
				String message = tr.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = message;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) return;
				String sTitle = getString(R.string.string_information);
				String sOK = getString(R.string.string_ok);
				if (!("S".equals(epbReturnObject.status))) {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(epbReturnObject.message)
							.setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
					alertDialog.show();
				} else {
					String message = getString(R.string.string_success);
					MessageUtil.showInfoMessage(getActivity(), message);
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Marks the bill's pallet step complete on the server; complete starts it only after every
	 * carton has a pallet code.
	 */
	private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final HH7_MAS hh7MasBill;

		private CompleteAsyncTask(HH7_MAS hh7MasBill) {
			this.hh7MasBill = hh7MasBill;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "completeHH7B";
				JSONObject jsonObjectParam = new JSONObject();
				JSONObject jsonObjectData = new JSONObject();
				// The type value selects the action at the completeHH7B endpoint; UndoAsyncTask
				// calls the same endpoint with its own type.
				jsonObjectData.put("type", "COMPLETE_HH7PICKPACKPALLET");
				jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
				jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
				jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				jsonObjectData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				jsonObjectData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				jsonObjectParam.put("data", jsonObjectData);
				String jsonStringRespond = HttpClient.invoke(url, jsonObjectParam.toString());
				if ((jsonStringRespond == null) || "".equals(jsonStringRespond)) {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}

				JSONObject jsonObject = new JSONObject(jsonStringRespond);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = jsonObject;

				return epbReturnObject;
			} catch (Throwable tr) {
				String message = tr.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = message;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) return;
				String sTitle = getString(R.string.string_information);
				String sOK = getString(R.string.string_ok);
				if (!("S".equals(epbReturnObject.status))) {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(epbReturnObject.message)
							.setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
					alertDialog.show();
				} else {
					// On success the in-memory bill gets status P, and the dialog's OK pops the
					// back stack and calls onReturn, the same steps as back.
					bill.sSTATUS = "P";
					String message = getString(R.string.string_success);

					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(message)
							.setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									getActivity().getFragmentManager().popBackStack();
									if (m_CommonInterface != null) {
										m_CommonInterface.onReturn();
									}
								}
							}).create();
					alertDialog.show();
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// running is cleared in finally, so a later complete or undo works whether this
				// request succeeded, failed or threw.
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Reverses the bill's pallet step on the server; unlike complete, it sends only recKey,
	 * appCode and userId.
	 */
	private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final HH7_MAS hh7MasBill;

		private UndoAsyncTask(HH7_MAS hh7MasBill) {
			this.hh7MasBill = hh7MasBill;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {

			try {
				String url = epbApplication.m_epbSetting.m_url + "completeHH7B";
				JSONObject jsonObjectParam = new JSONObject();
				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("type", "UNDO_HH7PICKPACKPALLET");
				jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
				jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
				jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				jsonObjectParam.put("data", jsonObjectData);
				String jsonStringRespond = HttpClient.invoke(url, jsonObjectParam.toString());
				if ((jsonStringRespond == null) || "".equals(jsonStringRespond)) {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}

				JSONObject jsonObject = new JSONObject(jsonStringRespond);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = jsonObject;

				return epbReturnObject;

			} catch (Throwable tr) {
				String message = tr.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = message;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) return;
				// On failure the message is shown and the counter label is refreshed from the
				// unchanged bill.
				if (!("S".equals(epbReturnObject.status))) {
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					showInfo(null);
				} else {
					// On success the bill goes back to status A and every carton's pallet code is
					// blanked locally to match. The loop uses the same current-carton selection as
					// confirm, and then the fragment pops itself.
					bill.sSTATUS = "A";
					int cnt = bill.m_Carton_Mas_List.size();
					for (int i = 0; i < cnt; i++) {
						bill.fCartonMas_GetCartonMas(i);
						bill.m_Carton_Mas.sPALLET_CODE = "";
					}
					String message = getString(R.string.string_success);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					getActivity().getFragmentManager().popBackStack();
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Writes one pallet code to the carton that confirm left as bill.m_Carton_Mas, which must not
	 * be reselected between confirm and this task's completion.
	 */
	private class CartonMasPalletAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private String sPALLET_CODE;

		private CartonMasPalletAsyncTask(String sPALLET_CODE) {
			this.sPALLET_CODE = sPALLET_CODE;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {

			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				// Single quotes in the pallet code are doubled inside the SQL literal, so P'01
				// becomes 'P''01'. The carton's record key is appended without quotes.
				String sql = "update HH7_CARTON_MAS set PALLET_CODE='" + sPALLET_CODE.replaceAll("'", "''") + "' where REC_KEY="
						+ bill.m_Carton_Mas.sREC_KEY;
				JSONObject jsonObjectParam = new JSONObject();
				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("sql", sql);
				jsonObjectParam.put("data", jsonObjectData);
				String jsonStringRespond = HttpClient.invoke(url, jsonObjectParam.toString());
				if ((jsonStringRespond == null) || "".equals(jsonStringRespond)) {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}
				JSONObject jsonObject = new JSONObject(jsonStringRespond);
				String status = EpbFunction.getString(jsonObject.getString("status"));
				String message = EpbFunction.getString(jsonObject.getString("message"));

				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = jsonObject;

				return epbReturnObject;
			} catch (Throwable tr) {
				String message = tr.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = message;

				return epbReturnObject;
			}

		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);

		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				EditText txtCARTON_CODE = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
				// On failure the carton text is kept and focused so it can be corrected or sent
				// again.
				if (!("S".equals(epbReturnObject.status))) {
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtCARTON_CODE);
				} else {
					// The pallet code is written to the in-memory carton only after the server
					// reports S. Refilling the adapter from EpbDataList then redraws that row
					// green. Only the carton field is cleared, so more cartons can be scanned onto
					// the same pallet.
					bill.m_Carton_Mas.sPALLET_CODE = sPALLET_CODE;
					getAdapter().clear();
					getAdapter().addAll(EpbDataList);
					txtCARTON_CODE.setText("");
					ControlUtil.editTextGetFocus(txtCARTON_CODE);
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

			} finally {
				// Clearing running in finally ends the lock that confirm set, whatever the
				// outcome, including the early return when the activity is gone.
				setEnablement(true);
				running = false;
			}
		}
	}
}
