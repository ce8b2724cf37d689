/*
 * Displays the lines of one bill in a list and lets the user set a pick flag on one line or on all
 * lines, when the pickFlg setting allows it. Each change runs in two phases. A background task
 * asks the bill for an SQL string and posts it as {"data":{"sql":...}} to the server's "execute"
 * endpoint. Only after an "S" status does it call the bill's matching complete method. After a
 * successful change, the row colours and the two total labels are refreshed from the bill. Adapter
 * contents and the blockInitialized flag are saved and restored so a recreated fragment does not
 * reload the list.
 */
package com.bririren.epb_handheld.invtrn2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is its own button and list-item listener, and the host activity must implement
 * OnFragmentInteractionListener.
 */
public class Invtrn2DetailFragment extends Fragment implements
		View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private static final String KEY_BILL = "BILL";

	/**
	 * When false, onCreateView fills the adapter from EpbDataList. It becomes true after the first
	 * fill and is restored from saved state, so a restored list is not overwritten.
	 */
	private boolean blockInitialized = false;
	private HH7_MAS bill;
	/**
	 * Assigned only in newInstance, where it is the bill's own m_Line_List object, not a copy.
	 */
	private List<HH7_LINE> EpbDataList;

	/**
	 * Stores the bill both in the arguments bundle and directly on the fields. onCreate later
	 * reassigns bill from the arguments and epbApplication from the activity.
	 */
	public static Invtrn2DetailFragment newInstance(
			final EpbApplication epbApplication, final HH7_MAS bill) {
		Invtrn2DetailFragment fragment = new Invtrn2DetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_BILL, bill);
		fragment.setArguments(args);

		fragment.epbApplication = epbApplication;
		fragment.bill = bill;
		fragment.EpbDataList = bill.m_Line_List;
		return fragment;
	}

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Sends the pick flag change for a single line, then repaints only that line's row and the
	 * totals.
	 */
	private class ModifyPICK_FLGAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {

		private final String sPICK_FLG;
		private final HH7_LINE line;
		private final LinearLayout linearLayout;

		private ModifyPICK_FLGAsyncTask(final LinearLayout linearLayout,
				final HH7_LINE line, final boolean bPICK_FLG) {
			// The flag travels as "Y" or "N", the same values getView and showBackgroundColor read
			// back from sPICK_FLG.
			if (bPICK_FLG) {
				this.sPICK_FLG = "Y";
			} else {
				this.sPICK_FLG = "N";
			}
			this.line = line;
			this.linearLayout = linearLayout;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);
				JSONObject json1 = new JSONObject();
				JSONObject json2 = new JSONObject();
				json2.put("sql", sql);
				json1.put("data", json2);

				String postResult = HttpClient.invoke(url, json1.toString());
				// A null or empty reply becomes a failure ("F") carrying the no-network message
				// instead of reaching the JSON parser.
				if (null == postResult || "".equals(postResult)) {
					EpbReturnObject epbRetrunObject = new EpbReturnObject();
					epbRetrunObject.status = "F";
					epbRetrunObject.message = getString(R.string.string_message_no_return_network);
					return epbRetrunObject;
				}

				JSONObject jsonResult = new JSONObject(postResult);
				// getString throws if "status" or "message" is missing. That exception lands in
				// the catch below and also becomes an "F" result.
				String jsonResultStatus = jsonResult.getString("status");
				jsonResultStatus = EpbFunction.getString(jsonResultStatus);
				String jsonResultMessage = jsonResult.getString("message");
				jsonResultMessage = EpbFunction.getString(jsonResultMessage);

				EpbReturnObject epbRetrunObject = new EpbReturnObject();
				epbRetrunObject.status = jsonResultStatus;
				epbRetrunObject.message = jsonResultMessage;
				epbRetrunObject.object = jsonResult;

				return epbRetrunObject;
			} catch (Throwable throwable) {
				String message = throwable.getMessage();
				EpbReturnObject epbRetrunObject = new EpbReturnObject();
				epbRetrunObject.status = "F";
				epbRetrunObject.message = message;
				return epbRetrunObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			// Disables the list view while the request is in flight; the finally block in
			// onPostExecute turns it back on.
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// With no activity the UI cannot be touched, but a successful server change is
				// still committed to the bill so local state matches the server.
				if (getActivity() == null) {
					if ("S".equals(epbReturnObject.status))
						bill.completeModifyPICK_FLG(line);
					return;
				}

				// Only the exact status "S" counts as success; any other value shows the server's
				// message.
				if ("S".equals(epbReturnObject.status)) {
					boolean completeModifyPICK_FLG = bill
							.completeModifyPICK_FLG(line);
					if (completeModifyPICK_FLG) {
						// Repaints just the tapped row's layout. showInfo(null) reads the labels
						// through the activity because the view is already attached.
						showBackgroundColor(linearLayout, line);
						showInfo(null);
					} else {
						Toast.makeText(
								getActivity(),
								"Change Pick Flg error",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			} finally {
				// Runs on every path, including the early return; setEnablement itself does
				// nothing when the fragment is detached.
				setEnablement(true);
			}
		}
	}

	private OnFragmentInteractionListener mListener;
	private EpbApplication epbApplication;
	private EpbDataAdapter adapter;
	/**
	 * Only one task of each kind is remembered. A new request cancels the previous one with
	 * cancel(true), and a cancelled AsyncTask gets onCancelled instead of onPostExecute, so its
	 * complete step does not run.
	 */
	private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
	private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		epbApplication = (EpbApplication) getActivity().getApplication();
		bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);

		if (bundle != null) {
			List<HH7_LINE> savedEpbDataList = (List<HH7_LINE>) bundle
					.getSerializable(KEY_EP_DATA_LIST);
			if (null != savedEpbDataList) {
				getAdapter().clear();
				getAdapter().addAll(savedEpbDataList);
			}
			// Restoring this flag keeps onCreateView from replacing the restored items with
			// EpbDataList.
			this.blockInitialized = bundle.getBoolean(KEY_BLOCK_INITIALIZED,
					false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.invtrn2_fragment_detail,
				container, false);

		Button btnCheckAll = (Button) rootView.findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(this);

		Button btnUnCheckAll = (Button) rootView
				.findViewById(R.id.btnUnCheckAll);
		btnUnCheckAll.setOnClickListener(this);

		Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// Both bulk buttons follow the same pickFlg setting that enables each row's checkbox in
		// getView.
		btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
		btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

		// The root view is passed because it is not attached yet, so the activity's findViewById
		// would not find the labels.
		showInfo(rootView);
		
		ListView listView = (ListView) rootView
				.findViewById(R.id.dataFragmentListView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		listView.setEmptyView(rootView
				.findViewById(R.id.dataFragmentListEmptyView));

		/* 初始化資料 */
		if (!blockInitialized) {
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);
			blockInitialized = true;

			// Both branches show the no-data text and hide the loading indicators; the empty view
			// itself appears only while the adapter has no items.
			adjustEmptyView(rootView, false);
		} else {
			adjustEmptyView(rootView, false);
		}
		return rootView;
	}
		
	/**
	 * Writes two ratios from the bill as it stands at the call. For example, picked quantity 3 of
	 * source quantity 5 shows "3/5", and 2 picked items out of 4 lines shows "2/4".
	 */
	private void showInfo(View rootView) {
		
		TextView lblQTYINFO    = null;
		TextView lblINDEX      = null;

		if (rootView != null) {	
			lblQTYINFO    = (TextView) rootView.findViewById(R.id.lblQTYINFO);
			lblINDEX      = (TextView) rootView.findViewById(R.id.lblINDEX);					
		} else {		
			// A null root means a refresh after the view is attached, so the labels are found
			// through the activity.
			lblQTYINFO    = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
			lblINDEX      = (TextView) getActivity().findViewById(R.id.lblINDEX);	
		}
		
		String info;
		
		info = bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL;	
		lblQTYINFO.setText(info);
		
		info = bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size();
		lblINDEX.setText(info);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves a serializable ArrayList copy of the adapter items, which onCreate puts back into
		// the adapter.
		outState.putSerializable(KEY_EP_DATA_LIST,
				getAdapter().collectEpbDataList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	/**
	 * Forwards to the host only while attached; mListener is null after onDetach.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface fails fast with a RuntimeException at
		// attach time.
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

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * Dispatches by view id to back navigation or to a bulk flag change.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnBack: {
			this.back();
			break;
		}
		case R.id.btnCheckAll: {
			this.modifyAllPICK_FLG(true);
			break;
		}
		case R.id.btnUnCheckAll: {
			this.modifyAllPICK_FLG(false);
			break;
		}
		}
	}

	private void back() {
		// Returns to the previous screen by popping the activity's fragment back stack.
		getActivity().getFragmentManager().popBackStack();
	}
	
	/**
	 * Asks for confirmation first, with a message that depends on the direction. Only the positive
	 * button starts a task, and it cancels any earlier bulk task before starting.
	 */
	private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
		String alertTitle = null;
		String alertMessage = null;
		if (bPICK_FLG) {
			alertMessage = getString(R.string.string_message_want_check_all);
		} else {
			alertMessage = getString(R.string.string_message_want_uncheck_all);
		}

		alertTitle = getString(R.string.string_information);
		String alertPositiveButton = getString(R.string.string_yes);
		String alertNegativeButton = getString(R.string.string_no);

		DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (modifyAllPICK_FLGAsyncTask != null) {
					modifyAllPICK_FLGAsyncTask.cancel(true);
				}
				modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
				modifyAllPICK_FLGAsyncTask.execute();
			}
		};

		DialogInterface.OnClickListener negativeOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		};

		// The dialog cannot be dismissed by tapping outside, so the user must choose yes or no.
		new AlertDialog.Builder(getActivity())
				.setCancelable(false).setTitle(alertTitle)
				.setMessage(alertMessage).setIcon(R.drawable.question)
				.setPositiveButton(alertPositiveButton, positiveOnClickListener)
				.setNegativeButton(alertNegativeButton, negativeOnClickListener)
				.create().show();
	}

	/**
	 * Created lazily on first use from onCreate or onCreateView; it needs a non-null activity for
	 * its context.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter == null) {
			adapter = new EpbDataAdapter();
		}
		return adapter;
	}

	/**
	 * ArrayAdapter bound to the line item layout with txtSTK_ID as its text field. getView then
	 * overwrites every field from the HH7_LINE.
	 */
	private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
		public EpbDataAdapter() {
			super(getActivity(), R.layout.invtrn2_detail_line_item,
					R.id.txtSTK_ID);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView reuses convertView and puts the item's toString into txtSTK_ID; that
			// text is replaced below with sSTK_ID.
			View row = super.getView(position, convertView, parent);
			final HH7_LINE line = getItem(position);
			final LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.linenear);
			showBackgroundColor(linearLayout, line);

			TextView txtPLU_ID = (TextView) row.findViewById(R.id.txtPLU_ID);
			TextView txtSTK_ID = (TextView) row.findViewById(R.id.txtSTK_ID);
			TextView txtSTKATTR1 = (TextView) row.findViewById(R.id.txtSTKATTR1);
			TextView txtSTKATTR2 = (TextView) row.findViewById(R.id.txtSTKATTR2);
			TextView txtNAME = (TextView) row.findViewById(R.id.txtNAME);

			final CheckBox chkPICK_FLG = (CheckBox) row.findViewById(R.id.chkPICK_FLG);
			chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
			// A fresh listener is attached on every bind and captures this position's line and
			// layout, so a recycled row acts on the item it currently shows.
			chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A CheckBox toggles before its click listener runs, so isChecked already
					// holds the requested new state.
					boolean bPICK_FLG = chkPICK_FLG.isChecked();					
					
					if (modifyPICK_FLGAsyncTask != null) {						
						modifyPICK_FLGAsyncTask.cancel(true);
					}
					modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout,
							line, bPICK_FLG);
					modifyPICK_FLGAsyncTask.execute();					
				}
			});
			
			TextView txtSTK_QTY = (TextView) row.findViewById(R.id.txtSTK_QTY);
			TextView txtUOM_ID = (TextView) row.findViewById(R.id.txtUOM_ID);
			TextView txtSRC_STK_QTY = (TextView) row.findViewById(R.id.txtSRC_STK_QTY);

			txtPLU_ID.setText(line.sPLU_ID);
			txtSTK_ID.setText(line.sSTK_ID);
			txtSTKATTR1.setText(line.sSTKATTR1);
			txtSTKATTR2.setText(line.sSTKATTR2);
			txtNAME.setText(line.sNAME);
			
			// The checked state is taken from the line on every bind, not kept in the view,
			// because rows are recycled.
			if ("Y".equals(line.sPICK_FLG)) {
				chkPICK_FLG.setChecked(true);
			} else {
				chkPICK_FLG.setChecked(false);
			}
			
			txtSTK_QTY.setText(line.dSTK_QTY.toString());
			txtUOM_ID.setText(line.sUOM_ID);
			txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

			return row;
		}

		/**
		 * Copies the adapter's items in display order; an empty adapter yields an empty list.
		 */
		public ArrayList<HH7_LINE> collectEpbDataList() {
			ArrayList<HH7_LINE> epbDataList = new ArrayList<>();
			for (int i = 0; i < this.getCount(); ++i) {
				epbDataList.add(this.getItem(i));
			}
			return epbDataList;
		}
	}

	/**
	 * Bulk version of the single-line task. The SQL comes from startModifyAllPICK_FLG, and the
	 * outcome is shown in a dialog rather than a toast.
	 */
	private class ModifyAllPICK_FLGAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {

		private final String sPICK_FLG;

		private ModifyAllPICK_FLGAsyncTask(final boolean bPICK_FLG) {
			if (bPICK_FLG) {
				this.sPICK_FLG = "Y";
			} else {
				this.sPICK_FLG = "N";
			}
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
				JSONObject json1 = new JSONObject();
				JSONObject json2 = new JSONObject();
				json2.put("sql", sql);
				json1.put("data", json2);

				String postResult = HttpClient.invoke(url, json1.toString());
				if (null == postResult || "".equals(postResult)) {
					EpbReturnObject epbRetrunObject = new EpbReturnObject();
					epbRetrunObject.status = "F";
					epbRetrunObject.message = getString(R.string.string_message_no_return_network);
					return epbRetrunObject;
				}

				JSONObject jsonResult = new JSONObject(postResult);
				String jsonResultStatus = jsonResult.getString("status");
				jsonResultStatus = EpbFunction.getString(jsonResultStatus);
				String jsonResultMessage = jsonResult.getString("message");
				jsonResultMessage = EpbFunction.getString(jsonResultMessage);

				EpbReturnObject epbRetrunObject = new EpbReturnObject();
				epbRetrunObject.status = jsonResultStatus;
				epbRetrunObject.message = jsonResultMessage;
				epbRetrunObject.object = jsonResult;

				return epbRetrunObject;
			} catch (Throwable throwable) {
				String message = throwable.getMessage();
				EpbReturnObject epbRetrunObject = new EpbReturnObject();
				epbRetrunObject.status = "F";
				epbRetrunObject.message = message;
				return epbRetrunObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// As in the single-line task, a success is still applied to the bill when the
				// fragment has no activity.
				if (getActivity() == null) {
					if ("S".equals(epbReturnObject.status))
						bill.completeModifyAllPICK_FLG(sPICK_FLG);
					return;
				}
				String okButtonText = getString(R.string.string_ok);
				String alterTitle = getString(R.string.string_information);
				String alterMessage = null;

				if ("S".equals(epbReturnObject.status)) {
					boolean completeModifyAllPICK_FLG = bill
							.completeModifyAllPICK_FLG(sPICK_FLG);
					if (completeModifyAllPICK_FLG) {
						// Every line may have changed, so all visible rows are rebound, which
						// recomputes checkboxes and colours.
						adapter.notifyDataSetChanged();
						
						alterMessage = getString(R.string.string_success);
						// default Icon info, not question
						new AlertDialog.Builder(getActivity())
								.setCancelable(false).setTitle(alterTitle)
								.setMessage(alterMessage)
								.setIcon(R.drawable.info)
								.setPositiveButton(okButtonText, null).create()
								.show();
						
						showInfo(null);
					} else {						
						alterMessage = getString(R.string.string_message_save_failure);
						// default Icon info, not question
						new AlertDialog.Builder(getActivity())
								.setCancelable(false).setTitle(alterTitle)
								.setMessage(alterMessage)
								.setIcon(R.drawable.info)
								.setPositiveButton(okButtonText, null).create()
								.show();
					}
				} else {
					// Shows the server's message, or the exception text when the request failed
					// locally.
					alterMessage = epbReturnObject.message;
					new AlertDialog.Builder(getActivity()).setCancelable(false)
							.setTitle(alterTitle).setMessage(alterMessage)
							.setIcon(R.drawable.info)
							.setPositiveButton(okButtonText, null).create()
							.show();
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * With loading true, shows the loading text and progress bar and hides the no-data text; false
	 * does the reverse. Null checks let layouts omit any of these views.
	 */
	private void adjustEmptyView(View rootView, boolean loading) {
		View noDataTextView = rootView.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(loading ? View.GONE
					: View.VISIBLE);
		}
		View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(loading ? View.VISIBLE
					: View.GONE);
		}
		View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null) {
			loadDataProcessBar.setVisibility(loading ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Looks the list up through the activity, so it does nothing until the view is attached and
	 * nothing after detach.
	 */
	private void setEnablement(boolean enable) {
		if (getActivity() == null)
			return;
		ListView listView = (ListView) getActivity().findViewById(
				R.id.dataFragmentListView);
		listView.setEnabled(enable);
	}

	/**
	 * Row taps do nothing; only the checkbox inside a row changes data.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
	}

	/**
	 * Any flag other than "N", including null, is coloured by quantity. For example, stock
	 * quantity 3 against source quantity 5 gives yellow, and 5 against 5 gives green.
	 */
	private void showBackgroundColor(final LinearLayout linearLayout,
			final HH7_LINE line) {

		if ("N".equals(line.sPICK_FLG)) {
			// white
			linearLayout.setBackgroundColor(Color.WHITE);
		} else {
			if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
				// yellow
				linearLayout.setBackgroundColor(Color.YELLOW);
			} else {
				// green
				linearLayout.setBackgroundColor(Color.GREEN);
			}
		}
	}
}
