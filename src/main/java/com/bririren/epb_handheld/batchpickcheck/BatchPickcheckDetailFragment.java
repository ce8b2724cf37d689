/*
 * Shows the lines of one batch pick-check document in a list and lets the user set or clear the
 * pick flag of one line, or of all lines at once, by posting SQL built by the document object to
 * the server's "execute" endpoint. Rows come from a single lazily created adapter. It is filled
 * from the document's line list once, guarded by blockInitialized, and is otherwise restored from
 * saved state. Each change runs an AsyncTask: the document builds the SQL, the task posts it, and
 * only on status "S" does the document's matching complete method apply the change before row
 * colours and the totals labels are refreshed. A new task of the same kind cancels the previous
 * one, and the list is disabled while a task is running.
 */
package com.bririren.epb_handheld.batchpickcheck;

import android.app.Activity;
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

public class BatchPickcheckDetailFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Bundle keys under which onSaveInstanceState stores the adapter rows and the fill guard, read
	 * back in onCreate.
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

	private OnFragmentInteractionListener mListener;

	/**
	 * The document being checked; its line list supplies the rows, its totals feed showInfo, and
	 * its start and complete methods build and apply every pick-flag change.
	 */
	private HH7_MAS bill;
	/**
	 * Assigned only by newInstance; onCreateView reads it only while blockInitialized is false, so
	 * a restored fragment whose saved guard is true never touches it.
	 */
	private List<HH7_LINE> EpbDataList;
	private EpbApplication epbApplication;
	/**
	 * Created on first use by getAdapter; ModifyAllPICK_FLGAsyncTask reads this field directly,
	 * which works because onCreate or onCreateView has already called getAdapter.
	 */
	private EpbDataAdapter adapter;

	/**
	 * Becomes true after the first fill from EpbDataList and is saved, so returning from the back
	 * stack or recreation keeps the adapter's current rows instead of refilling them.
	 */
	private boolean blockInitialized = false;

	public BatchPickcheckDetailFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param epbApplication the application holding the settings.
	 * @param bill           the document whose lines are shown.
	 * @return A new instance of fragment BatchPickcheckDetailFragment.
	 */
	public static BatchPickcheckDetailFragment newInstance(
			EpbApplication epbApplication, HH7_MAS bill) {
		BatchPickcheckDetailFragment fragment = new BatchPickcheckDetailFragment();
		Bundle args = new Bundle();
		// The bill also goes into the arguments because onCreate reassigns bill from them and
		// takes epbApplication from the activity, so an instance recreated by the system without
		// this method still gets both.
		args.putSerializable("bill", bill);
		fragment.setArguments(args);
		fragment.epbApplication = epbApplication;
		fragment.bill = bill;
		fragment.EpbDataList = bill.m_Line_List;
		return fragment;
	}


	/**
	 * Row adapter over the line_item layout; txtSTK_ID is the text view ArrayAdapter fills from
	 * the item's toString, which getView then overwrites with the stock id.
	 */
	private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

		public EpbDataAdapter() {
			super(getActivity(), R.layout.batchpickcheck_detail_line_item,
					R.id.txtSTK_ID);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The base class reuses convertView when given, so every field set below must be set
			// on each bind or a recycled row would show a previous line's values.
			View v = super.getView(position, convertView, parent);

			final HH7_LINE line = getItem(position);

			final LinearLayout linearLayout = (LinearLayout) v
					.findViewById(R.id.linenear);

			// Recomputed on every bind because a recycled row keeps the background colour of
			// whatever line it showed before.
			showBackgroundColor(linearLayout, line);

			final TextView txtPLU_ID = (TextView) v
					.findViewById(R.id.txtPLU_ID);
			final TextView txtSTK_ID = (TextView) v
					.findViewById(R.id.txtSTK_ID);
			final TextView txtNAME = (TextView) v.findViewById(R.id.txtNAME);
			final CheckBox chkPICK_FLG = (CheckBox) v
					.findViewById(R.id.chkPICK_FLG);

			// Single-line toggling is only possible when the setting's pickFlg is true; the
			// check-all buttons follow the same switch.
			chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

			// The listener is attached again on each bind so it captures this row's line and
			// layout rather than those of the line the recycled view showed earlier.
			chkPICK_FLG.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After the click the checkbox already shows the new state; the line's own
					// sPICK_FLG is changed only later, by completeModifyPICK_FLG, once the server
					// answers "S".
					boolean newPickFlg = chkPICK_FLG.isChecked();

					// Cancelling with true interrupts a running request, and a cancelled AsyncTask
					// does not deliver onPostExecute, so only the latest click updates the bill
					// and the row.
					if (modifyPICK_FLGAsyncTask != null) {
						modifyPICK_FLGAsyncTask.cancel(true);
					}
					modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(
							linearLayout, line, newPickFlg);
					modifyPICK_FLGAsyncTask.execute();
				}
			});

			final TextView txtSTK_QTY = (TextView) v
					.findViewById(R.id.txtSTK_QTY);
			final TextView txtUOM_ID = (TextView) v
					.findViewById(R.id.txtUOM_ID);
			final TextView txtEXCESS_QTY = (TextView) v
					.findViewById(R.id.txtEXCESS_QTY);
			final TextView txtSRC_STK_QTY = (TextView) v
					.findViewById(R.id.txtSRC_STK_QTY);
			final TextView txtBIN_ID = (TextView) v.findViewById(R.id.txtBIN_ID);

			txtPLU_ID.setText(line.sPLU_ID);
			txtSTK_ID.setText(line.sSTK_ID);
			txtNAME.setText(line.sNAME);
			// Only the exact value "Y" checks the box; "N", null or any other value leaves it
			// unchecked.
			if (("Y".equals(line.sPICK_FLG))) {
				chkPICK_FLG.setChecked(true);
			} else {
				chkPICK_FLG.setChecked(false);
			}
			// The three quantity fields must be non-null, since toString is called on each of
			// them.
			txtSTK_QTY.setText(line.dSTK_QTY.toString());
			txtUOM_ID.setText(line.sUOM_ID_NAME);
			txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
			txtEXCESS_QTY.setText(line.dEXCESS_QTY.toString());
			txtBIN_ID.setText(line.sBIN_ID);

			return v;
		}

		/**
		 * Copies the rows into an ArrayList so they can be stored as one Serializable value in the
		 * saved-state bundle.
		 */
		public ArrayList<HH7_LINE> collectEpbDataList() {
			ArrayList<HH7_LINE> data = new ArrayList<HH7_LINE>();
			int count = getCount();
			for (int i = 0; i < count; i++) {
				data.add(getItem(i));
			}

			return data;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a row hands that line to the bill's fDetail_GetDtl and then pops this fragment
		// off the back stack.
		HH7_LINE item = getAdapter().getItem(position);
		bill.fDetail_GetDtl(item);
		back();
	}

	/**
	 * event change Pick Flag [no all line]
	 */
	private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;

	/**
	 * event change Pick Flag [all line]
	 */
	private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		epbApplication = (EpbApplication) getActivity().getApplication();
		bill = (HH7_MAS) getArguments().getSerializable("bill");

		if (savedInstanceState != null) {
			List<HH7_LINE> data = (List<HH7_LINE>) savedInstanceState
					.getSerializable(KEY_EP_DATA_LIST);
			if (data != null) {
				// Restored rows replace whatever the adapter holds before any view exists;
				// getAdapter creates the adapter here if needed.
				getAdapter().clear();
				getAdapter().addAll(data);
			}

			// Defaults to false when the key is absent, which makes onCreateView fill from
			// EpbDataList again.
			blockInitialized = savedInstanceState.getBoolean(
					KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.batchpickcheck_fragment_detail,
				container, false);

		// initial button event
		Button button = (Button) v.findViewById(R.id.btnCheckAll);
		button.setOnClickListener(this);
		Button btnUnCheckAll = (Button) v.findViewById(R.id.btnUnCheckAll);
		btnUnCheckAll.setOnClickListener(this);
		Button btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		button.setEnabled(epbApplication.m_epbSetting.pickFlg);
		btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

		// get and show data
		showInfo(v);

		final ListView listView = (ListView) v
				.findViewById(R.id.dataFragmentListView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		final View emptyView = v.findViewById(R.id.dataFragmentListEmptyView);
		listView.setEmptyView(emptyView);
		// On first creation the adapter is filled from the bill's line list; for example, opening
		// a document with 12 lines adds those 12 rows once, and later views reuse them.
		if (!blockInitialized) {
			EpbDataAdapter epbDataAdapter = getAdapter();
			epbDataAdapter.clear();
			epbDataAdapter.addAll(EpbDataList);
			blockInitialized = true;
			// These indicators sit inside the list's empty view, so they appear only when the
			// adapter is empty: an empty document shows the loading text and bar on first display
			// and the no-data text on any later one.
			adjustEmptyView(v, true);
		} else {
			adjustEmptyView(v, false);
		}

		return v;
	}

	/**
	 * A null view means the labels are looked up in the activity's current layout, which the tasks
	 * rely on after the view is attached. For example, picked quantity 7 of 20 and 3 of 5 lines
	 * picked shows "7/20" and "3/5".
	 */
	private void showInfo(View view) {
		TextView lblQTYINFO = view == null ? (TextView) getActivity()
				.findViewById(R.id.lblQTYINFO) : (TextView) view
				.findViewById(R.id.lblQTYINFO);
		TextView lblINDEX = view == null ? (TextView) getActivity()
				.findViewById(R.id.lblINDEX) : (TextView) view
				.findViewById(R.id.lblINDEX);

		lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/"
				+ bill.dSTK_QTY_TOTAL);
		lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the adapter's current rows, not EpbDataList, so flags changed during this session
		// are restored.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter()
				.collectEpbDataList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; attaching to any other context throws
		// immediately.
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
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			back();
		} else if (id == R.id.btnCheckAll) {
			modifyAllPICK_FLG(true);
		} else if (id == R.id.btnUnCheckAll) {
			modifyAllPICK_FLG(false);
		}
	}

	/**
	 * return to list view
	 */
	private void back() {

		// Requires an attached activity; getActivity() is null after detach.
		getActivity().getFragmentManager().popBackStack();
	}

	/**
	 * event change Pick Flag
	 */
	private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
		// Both the message and the task depend on bPICK_FLG; nothing is sent unless the user
		// presses the Yes button.
		String message = bPICK_FLG ? this
				.getString(R.string.string_message_want_check_all) : this
				.getString(R.string.string_message_want_uncheck_all);
		String title = this.getString(R.string.string_information);
		String btnOKLabel = this.getString(R.string.string_yes);
		String btnCancelLabel = this.getString(R.string.string_no);

		final AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.question)
				.setPositiveButton(btnOKLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int whichButton) {

								// A pending check-all or uncheck-all request is cancelled so only
								// the last confirmed choice reaches onPostExecute.
								if (modifyAllPICK_FLGAsyncTask != null) {
									modifyAllPICK_FLGAsyncTask.cancel(true);
								}
								modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(
										bPICK_FLG);
								modifyAllPICK_FLGAsyncTask.execute();
							}
						})
				.setNegativeButton(btnCancelLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();

		ad.show();
	}

	/**
	 * Change the pick flag of one line asynchronously
	 */
	private class ModifyPICK_FLGAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		private final String sPICK_FLG;
		private final HH7_LINE line;
		private final LinearLayout linearLayout;

		private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout,
				HH7_LINE line, boolean bPICK_FLG) {

			// The server-side flag uses "Y" for picked and "N" for not picked, the same values
			// getView and showBackgroundColor test.
			this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
			this.line = line;
			this.linearLayout = linearLayout;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {

			try {
				// The request body has the form {"data":{"sql":...}}, with the SQL statement
				// produced by the bill for this line and flag.
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);

				JSONObject jsonPost = new JSONObject();
				JSONObject jsonData = new JSONObject();

				jsonData.put("sql", sql);
				jsonPost.put("data", jsonData);

				String result = HttpClient.invoke(url, jsonPost.toString());
				// A null or empty reply becomes status "F" with a fixed message instead of a parse
				// attempt.
				if (result != null && !("".equals(result))) {
					JSONObject j = new JSONObject(result);

					// The reply must contain both "status" and "message"; a missing key throws
					// JSONException, which the catch below turns into status "F".
					String status = EpbFunction.getString(j
							.getString("status"));
					String message = EpbFunction.getString(j
							.getString("message"));

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					epbReturnObject.object = j;
					return epbReturnObject;
				} else {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = "No get return value";
					return epbReturnObject;
				}
			} catch (Throwable e) {
				// Every failure, including network and JSON errors, is reported as status "F"; the
				// message may be null when the throwable has none.
				String errorMessage = e.getMessage();

				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(BatchPickcheckDetailFragment.this.getActivity());
			setEnablement(false);
		}

		/**
		 * This still overrides AsyncTask.onPostExecute and runs on the main thread, though it
		 * carries no annotation.
		 */
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = result.status;
				// When the fragment is detached, a successful change is still applied to the bill
				// so it matches the server, but no UI is touched.
				if (getActivity() == null) {
					if ("S".equals(status)) {
						bill.completeModifyPICK_FLG(line);
					}
					return;
				}

				if ("S".equals(status)) {
					// completeModifyPICK_FLG reports with its boolean whether it applied the
					// change; only then are the row colour and totals refreshed.
					boolean successModify = bill.completeModifyPICK_FLG(line);
					if (successModify) {
						// Only this row's background is recoloured, since its checkbox already
						// shows the new state.
						showBackgroundColor(linearLayout, line);
						showInfo(null);

					} else {

						Toast.makeText(getActivity(),
								"Change Pick Flg error", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception ex) {
				// The progress dialog is dismissed again here in case the exception came before
				// the first dismissal.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
			} finally {
				// The list is re-enabled on every path, including the detached early return, where
				// setEnablement does nothing.
				setEnablement(true);
			}
		}
	}

	/**
	 * Change the pick flag of all lines asynchronously
	 */
	private class ModifyAllPICK_FLGAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		private final String sPICK_FLG;

		private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {

			// Same "Y" or "N" encoding as the single-line task, passed to both
			// startModifyAllPICK_FLG and completeModifyAllPICK_FLG.
			this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {

			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				// One SQL statement from the bill covers all lines, sent in the same
				// {"data":{"sql":...}} body as the single-line request.
				String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

				JSONObject jsonPost = new JSONObject();
				JSONObject jsonData = new JSONObject();

				jsonData.put("sql", sql);
				jsonPost.put("data", jsonData);

				String result = HttpClient.invoke(url, jsonPost.toString());
				if (result != null && !("".equals(result))) {
					JSONObject j = new JSONObject(result);

					String status = EpbFunction.getString(j
							.getString("status"));
					String message = EpbFunction.getString(j
							.getString("message"));

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					epbReturnObject.object = j;
					return epbReturnObject;
				} else {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = "No get return value";
					return epbReturnObject;
				}
			} catch (Throwable e) {
				String errorMessage = e.getMessage();

				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = result.status;
				// As in the single-line task, a detached fragment still applies a successful
				// change to the bill but shows nothing.
				if (getActivity() == null) {
					if ("S".equals(status)) {
						bill.completeModifyAllPICK_FLG(sPICK_FLG);
					}
					return;
				}

				final String btnOKLabel = BatchPickcheckDetailFragment.this
						.getString(R.string.string_ok);
				final String title = BatchPickcheckDetailFragment.this
						.getString(R.string.string_information);
				if ("S".equals(status)) {
					boolean successModify = bill
							.completeModifyAllPICK_FLG(sPICK_FLG);
					if (successModify) {
						// Every visible row is rebound, so each checkbox and background picks up
						// the new flags through getView.
						adapter.notifyDataSetChanged();
						showInfo(null);
						String message = BatchPickcheckDetailFragment.this
								.getString(R.string.string_success);
						// All three result dialogs only show a message; their OK handlers do
						// nothing beyond closing.
						new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setIcon(R.drawable.info)
								.setPositiveButton(btnOKLabel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create().show();
					} else {
						String message = BatchPickcheckDetailFragment.this
								.getString(R.string.string_message_save_failure);
						new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setIcon(R.drawable.info)
								.setPositiveButton(btnOKLabel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create().show();
					}
				} else {
					String message = result.message;
					new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)
							.setIcon(R.drawable.info)
							.setPositiveButton(btnOKLabel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create().show();
				}

			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Returns the one shared adapter, creating it on first call; the constructor uses
	 * getActivity(), so the first call must happen while the fragment is attached.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		}

		adapter = new EpbDataAdapter();
		return adapter;
	}

	/**
	 * started true shows the loading text and progress bar and hides the no-data text; false does
	 * the reverse. Views missing from the layout are skipped.
	 */
	private void adjustEmptyView(View root, boolean started) {
		final View noDataTextView = root.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(started ? View.GONE : View.VISIBLE);
		}

		final View loadDataTextView = root.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(started ? View.VISIBLE : View.GONE);
		}

		final View loadDataProcessBar = root.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null) {
			loadDataProcessBar.setVisibility(started ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks the list up through the activity rather than a stored view, returning quietly when the
	 * fragment is detached.
	 */
	private void setEnablement(boolean enabled) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final ListView listView = (ListView) activity
				.findViewById(R.id.dataFragmentListView);
		listView.setEnabled(enabled);
	}

	/**
	 * "N" gives white; any other flag, including null, gives yellow when the quantity differs from
	 * the source quantity and green when they match. For example, a flag of "Y" with quantity 5
	 * against source quantity 8 gives yellow.
	 */
	private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {
		if ("N".equals(line.sPICK_FLG)) {
			linearLayout.setBackgroundColor(Color.WHITE);
		} else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
			linearLayout.setBackgroundColor(Color.YELLOW);
		} else {
			linearLayout.setBackgroundColor(Color.GREEN);
		}
	}
}
