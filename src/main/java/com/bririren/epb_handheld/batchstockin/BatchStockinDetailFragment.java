/*
 * Shows the lines of one stock-in bill in a list and lets the user set the pick flag of a single
 * line, or of every line at once, on a server. The list is backed by one lazily created
 * ArrayAdapter. It is filled from the bill's line list on the first view creation, or from a saved
 * copy after a state restore. Each flag change runs an AsyncTask that asks the bill for an SQL
 * statement and posts it as JSON to the configured URL plus "execute". On status "S" it calls the
 * bill's matching complete method, then repaints rows and the totals labels. While a task runs, a
 * progress dialog is shown and the list is disabled until the task's finally block enables it
 * again.
 */
package com.bririren.epb_handheld.batchstockin;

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
 * Serves as click listener for the back, check-all and uncheck-all buttons, and as item listener
 * for the list, whose item handler does nothing.
 */
public class BatchStockinDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Bundle keys under which onSaveInstanceState stores the adapter's lines and the
	 * initialization flag, read back in onCreate.
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	private EpbApplication epbApplication;
	/**
	 * Becomes true once the adapter has been filled, and is saved with the instance state, so a
	 * recreated view does not refill the adapter from EpbDataList.
	 */
	private boolean blockInitialized = false;
	private EpbDataAdapter adapter;
	/**
	 * At most one task of each kind is tracked, and starting a new one cancels the one stored
	 * here.
	 */
	private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
	private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
	private HH7_MAS bill;
	/**
	 * Assigned only in newInstance, from the bill's own line list.
	 */
	private List<HH7_LINE> EpbDataList;

	/**
	 * Creates a new instance of this fragment showing the lines of the given bill.
	 *
	 * @param epbApplication The application holding the settings.
	 * @param bill The bill whose lines are shown.
	 * @return A new instance of fragment BatchStockinDetailFragment.
	 */
	public static BatchStockinDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
		// The bill goes into the arguments as a Serializable so onCreate can read it back. The
		// direct field assignments below are the only place EpbDataList gets a value.
		BatchStockinDetailFragment fragment = new BatchStockinDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("bill", bill);
		fragment.setArguments(args);

		fragment.epbApplication = epbApplication;
		fragment.bill = bill;
		fragment.EpbDataList = bill.m_Line_List;

		return fragment;
	}

	public BatchStockinDetailFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the application object to be an EpbApplication, otherwise the cast throws.
		epbApplication = (EpbApplication) getActivity().getApplication();
		bill = (HH7_MAS) getArguments().getSerializable("bill");

		// On a restore, the adapter is refilled from the saved list and blockInitialized is read
		// back, so onCreateView keeps these lines instead of reloading EpbDataList.
		if (savedInstanceState != null) {
			List<HH7_LINE> savedList = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);

			if (savedList != null) {
				getAdapter().clear();
				getAdapter().addAll(savedList);
			}

			//調整 blockInitialized 數值
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.batchstockin_fragment_detail, container, false);

		final Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
		btnCheckAll.setOnClickListener(this);
		final Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
		btnUnCheckAll.setOnClickListener(this);
		final Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		// Bulk buttons follow the same pickFlg setting that enables each row's checkbox, so with
		// the setting off no flag can be changed.
		btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
		btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

		// Passes the freshly inflated view because it is not yet attached to the activity, where
		// showInfo(null) would look.
		showInfo(view);

		// Set the adapter
		final ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
		listView.setAdapter(getAdapter());

		listView.setOnItemClickListener(this);

		listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

		// On first creation the adapter gets the bill's lines and the loading text and bar are
		// shown with the no-data text hidden. Later creations show the no-data text and hide the
		// loading views instead.
		if (!blockInitialized) {
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);

			blockInitialized = true;
			adjustEmptyView(view, true);
		} else {
			adjustEmptyView(view, false);
		}
		return view;
	}

	/**
	 * Labels read "picked quantity total/stock quantity total" and "picked item count/line count",
	 * so a bill with 3 of 10 lines picked shows "3/10" in lblINDEX. With a null view the labels
	 * are found through the activity, as the task callbacks do.
	 */
	private void showInfo(View view) {
		TextView lblQTYINFO;
		TextView lblINDEX;

		if (view != null) {
			lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
			lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
		}
		else {
			lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
			lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
		}
		lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL);
		lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// collectEpbDataList builds a new ArrayList, which is Serializable, from whatever the
		// adapter currently holds.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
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
		// Attaching to a context that does not implement OnFragmentInteractionListener fails at
		// once with a RuntimeException.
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
		// Dropped on detach so onButtonPressed makes no call into a detached context.
		mListener = null;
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

	private void back() {
		// Going back pops the top entry of the activity's fragment back stack.
		getActivity().getFragmentManager().popBackStack();
	}

	/**
	 * Asks for confirmation first. The dialog cannot be cancelled, so only Yes starts the bulk
	 * task and No just closes it.
	 */
	private void modifyAllPICK_FLG(final boolean bPICK_FLG) {

		String message = "";
		if (bPICK_FLG) {
			message = getString(R.string.string_message_want_check_all);
		}
		else {
			message = getString(R.string.string_message_want_uncheck_all);
		}

		String title = getString(R.string.string_information);
		String btnOK = getString(R.string.string_yes);
		String btnCancel = getString(R.string.string_no);
		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.question)
				.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an
						// older bulk request never applies its result to the bill.
						if (modifyAllPICK_FLGAsyncTask != null) {
							modifyAllPICK_FLGAsyncTask.cancel(true);
						}
						modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
						modifyAllPICK_FLGAsyncTask.execute();
					}
				})
				.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				})
				.create()
				.show();
	}


	/**
	 * One adapter is shared by onCreate and onCreateView. It is created on first use, which needs
	 * getActivity() to be non-null because the constructor passes it as context.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		}

		return adapter = new EpbDataAdapter();
	}

	/**
	 * Each of the three indicator views is looked up by id and skipped when the layout lacks it.
	 * isLoading true shows the loading text and bar and hides the no-data text, and false does the
	 * reverse.
	 */
	private void adjustEmptyView(View view, boolean isLoading) {
		final View noDataView = view.findViewById(R.id.noDataTextView);

		if (noDataView != null) {
			noDataView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}

		final View loadDataView = view.findViewById(R.id.loadDataTextView);

		if (loadDataView != null) {
			loadDataView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}

		final View loadDataBar = view.findViewById(R.id.loadDataProcessBar);

		if (loadDataBar != null) {
			loadDataBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}

	}

	private void setEnablement(boolean enablement) {
		// Returns quietly when the fragment is detached, which the tasks' finally blocks rely on
		// after an early return.
		if (getActivity() == null) return;
		ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);

		listView.setEnabled(enablement);
	}

	/**
	 *
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Rows use the item layout with txtSTK_ID as the text view ArrayAdapter fills with the item's
	 * toString, which getView then overwrites with sSTK_ID.
	 */
	private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

		public EpbDataAdapter() {
			super(getActivity(), R.layout.batchstockin_detail_line_item, R.id.txtSTK_ID);
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates a row or reuses convertView, so every field, colour and
			// listener below is set again on each call for the current line.
			final View view = super.getView(position, convertView, parent);

			final HH7_LINE line = this.getItem(position);
			final LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linenear);
			showBackgroundColor(linearLayout, line);
			final TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
			final TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
			final TextView txtSTKATTR1 = (TextView) view.findViewById(R.id.txtSTKATTR1);
			final TextView txtSTKATTR2 = (TextView) view.findViewById(R.id.txtSTKATTR2);
			final TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
			final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
			// The click listener is replaced on each binding, so a recycled row's checkbox always
			// refers to the line it currently shows.
			chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
			chkPICK_FLG.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The checkbox has already toggled when onClick runs, so isChecked
							// gives the new state that is sent to the server.
							final boolean bPICK_FLG = chkPICK_FLG.isChecked();

							// Starting a change cancels any running single-line task, even one for
							// a different line.
							if (modifyPICK_FLGAsyncTask != null) {
								modifyPICK_FLGAsyncTask.cancel(true);
							}
							modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);

							modifyPICK_FLGAsyncTask.execute();
						}
					}
			);
			final TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
			final TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
			final TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

			txtPLU_ID.setText(line.sPLU_ID);
			txtSTK_ID.setText(line.sSTK_ID);
			txtSTKATTR1.setText(line.sSTKATTR1);
			txtSTKATTR2.setText(line.sSTKATTR2);
			txtNAME.setText(line.sNAME);
			// Only the exact value "Y" shows as checked; "N", null or any other value leaves the
			// box unchecked.
			if ("Y".equals(line.sPICK_FLG)) {
				chkPICK_FLG.setChecked(true);
			}
			else {
				chkPICK_FLG.setChecked(false);
			}
			// Both quantities must be non-null, since toString is called on them directly.
			txtSTK_QTY.setText(line.dSTK_QTY.toString());
			txtUOM_ID.setText(line.sUOM_ID);
			txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

			return view;
		}

		/**
		 * Copies the adapter's items in display order into a new list.
		 */
		public ArrayList<HH7_LINE> collectEpbDataList() {
			final ArrayList<HH7_LINE> result = new ArrayList<HH7_LINE>();

			for (int i = 0; i < getCount(); i++) {

				result.add(this.getItem(i));

			}
			return result;
		}
	}

	private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void , EpbReturnObject> {
		private final String sPICK_FLG;

		private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
			// The boolean becomes the "Y"/"N" text used in the lines' sPICK_FLG.
			if (bPICK_FLG) {
				sPICK_FLG = "Y";
			}
			else {
				sPICK_FLG = "N";
			}
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				// The request body has the form {"data":{"sql":...}}, with the SQL built by the
				// bill on the background thread.
				final String url = epbApplication.m_epbSetting.m_url + "execute";
				final String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
				final JSONObject jsonObject = new JSONObject();
				final JSONObject dataObject = new JSONObject();
				dataObject.put("sql", sql);
				jsonObject.put("data", dataObject);

				String httpResult = HttpClient.invoke(url, jsonObject.toString());

				// A null or empty reply and any thrown Throwable, including a JSONException from a
				// missing "status" or "message", all become status "F", so onPostExecute always
				// gets a non-null result.
				if (httpResult != null && !"".equals(httpResult)) {
					final JSONObject returnObject = new JSONObject(httpResult);
					final String status = EpbFunction.getString(returnObject.getString("status"));
					final String message = EpbFunction.getString(returnObject.getString("message"));

					final EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					epbReturnObject.object = returnObject;

					return epbReturnObject;

				}
				else {
					final EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = "No get return value";

					return epbReturnObject;
				}
			}

			catch (Throwable throwable) {
				final String message = throwable.getMessage();

				final EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = message;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog and the disabled
			// list are in place before the request starts.
			ProgressDialogUtil.showProgressDialog(getActivity());

			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// When the fragment has been detached, a successful result is still applied to the
				// bill but no dialog or view is touched.
				if (getActivity() == null) {
					if ("S".equals(epbReturnObject.status)) {
						bill.completeModifyAllPICK_FLG(sPICK_FLG);
					}
					return;
				}

				String title = getString(R.string.string_information);
				String btnOK = getString(R.string.string_ok);
				String message = "";

				// Any status other than "S" shows the server's message, or the local failure text,
				// in an information dialog.
				if (!"S".equals(epbReturnObject.status)) {

					message = epbReturnObject.message;
					new AlertDialog.Builder(getActivity())
							.setCancelable(false)
							.setTitle(title)
							.setMessage(message)
							.setIcon(R.drawable.info)
							.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							})
							.create()
							.show();
				} else {

					// The server update only counts once completeModifyAllPICK_FLG returns true.
					// The rows and totals are then redrawn, otherwise a save-failure dialog is
					// shown.
					if (bill.completeModifyAllPICK_FLG(sPICK_FLG)) {

						// Uses the adapter field directly, which the fragment's view creation has
						// already set.
						adapter.notifyDataSetChanged();

						showInfo(null);
						message = getString(R.string.string_success);
						new AlertDialog.Builder(getActivity())
								.setCancelable(false)
								.setTitle(title)
								.setMessage(message)
								.setIcon(R.drawable.info)
								.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.create()
								.show();
					} else {
						message = getString(R.string.string_message_save_failure);
						new AlertDialog.Builder(getActivity())
								.setCancelable(false)
								.setTitle(title)
								.setMessage(message)
								.setIcon(R.drawable.info)
								.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.create()
								.show();
					}
				}
			}
			catch (Exception e) {
				// An exception while building the UI is shown as a toast; the dialog is dismissed
				// again in case the first dismiss was not reached.
				ProgressDialogUtil.dismissProgressDialog();

				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally {

				// Runs on every path, including the detached early return, where setEnablement
				// does nothing.
				setEnablement(true);
			}
		}
	}

	/**
	 * Keeps the row's layout so only that row is recoloured after the server accepts the change.
	 */
	private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void , EpbReturnObject> {
		private final String sPICK_FLG;
		private final HH7_LINE line;
		private final LinearLayout linearLayout;

		private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
			if (bPICK_FLG) {
				sPICK_FLG = "Y";
			}
			else {
				sPICK_FLG = "N";
			}

			this.line = line;
			this.linearLayout = linearLayout;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				final String url = epbApplication.m_epbSetting.m_url + "execute";
				// completeModifyPICK_FLG later receives only the line, so this call is the only
				// place the new flag value is given to the bill.
				final String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);
				final JSONObject jsonObject = new JSONObject();
				final JSONObject dataObject = new JSONObject();
				dataObject.put("sql", sql);
				jsonObject.put("data", dataObject);

				String httpResult = HttpClient.invoke(url, jsonObject.toString());

				if (httpResult != null && !"".equals(httpResult)) {
					final JSONObject returnObject = new JSONObject(httpResult);
					final String status = EpbFunction.getString(returnObject.getString("status"));
					final String message = EpbFunction.getString(returnObject.getString("message"));

					final EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					epbReturnObject.object = returnObject;

					return epbReturnObject;

				}
				else {
					final EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = "No get return value";

					return epbReturnObject;
				}
			}

			catch (Throwable throwable) {
				final String message = throwable.getMessage();

				final EpbReturnObject epbReturnObject = new EpbReturnObject();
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
				// Same detached handling as the bulk task: the bill is updated on success, but the
				// UI is skipped.
				if (getActivity() == null) {
					if ("S".equals(epbReturnObject.status)) {
						bill.completeModifyPICK_FLG(line);
					}
					return;
				}


				if (!"S".equals(epbReturnObject.status)) {

					// Failures of a single line are reported with a toast rather than a dialog.
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

				} else {
					if (bill.completeModifyPICK_FLG(line)) {

						// Recolours the stored row and refreshes the totals labels without
						// redrawing the whole list.
						showBackgroundColor(linearLayout, line);
						showInfo(null);

					} else {
						Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
					}
				}
			}
			catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();

				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally {

				setEnablement(true);
			}
		}
	}

	// White when not picked, yellow when the quantity differs from the source, green otherwise
	private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {
		if ("N".equals(line.sPICK_FLG)) {
			linearLayout.setBackgroundColor(Color.WHITE);

		} else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
			linearLayout.setBackgroundColor(Color.YELLOW);

		} else {
			linearLayout.setBackgroundColor(Color.GREEN);
		}
	}

	/**
	 * Row taps do nothing; flag changes come only from the checkbox and the two bulk buttons.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {

	}
}
