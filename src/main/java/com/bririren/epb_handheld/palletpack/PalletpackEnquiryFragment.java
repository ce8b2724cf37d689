/*
 * Shows the pallet lines of one pallet document whose number is typed into the filter field, read
 * from the server through a SQL query. A query starts on Enter, Done or Send in the field, on the
 * query button, or by itself when the view is first created. query() cancels the previous task,
 * reads the filter and runs QueryAsyncTask, whose onPostExecute replaces the adapter's rows and
 * sets blockInitialized. onSaveInstanceState stores the rows and that flag, so onCreate can
 * restore them and onCreateView skips the automatic query. The back button pops the fragment back
 * stack.
 */
package com.bririren.epb_handheld.palletpack;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*****************************************************************************************************************************************************************************************************************************************************************************************************************************************
 * Pallet enquiry fragment: lists the pallet lines of the pallet document
 * entered in the filter field.
 * PalletpackEnquiryFragment.newInstance(sAPP_CODE,sHH_TYPE, epbApplication);
 * 		epbApplication: system run model ,setting data
 *
 * The host activity must implement
 * PalletpackEnquiryFragment.OnFragmentInteractionListener.
 *
 *****************************************************************************************************************************************************************************************************************************************************************************************************************************************/

public class PalletpackEnquiryFragment extends Fragment implements //
		View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Set by newInstance, or taken from the activity's application in onCreate when null, as in a
	 * fragment rebuilt through the empty constructor.
	 */
	private EpbApplication epbApplication;
	/**
	 * sAPP_CODE and sHH_TYPE are set only by newInstance and are not put into the arguments
	 * bundle, so a rebuilt fragment keeps these empty strings.
	 */
	private String sAPP_CODE = "";
	private String sHH_TYPE = "";


	/**
	 * Host activity, set in onAttach and cleared in onDetach; onButtonPressed does nothing while
	 * it is null.
	 */
	private OnFragmentInteractionListener mListener;

	private EpbDataAdapter adapter;
	/**
	 * The latest query task; query() cancels it before starting the next one.
	 */
	private QueryAsyncTask queryAsyncTask;

	// Whether the adapter holds a loaded result set. If false, the empty view
	// shows the loading indicator.
	// NOTE: Even if the result set is 0 rows, the view should still consider
	// itself initialized.
	private boolean blockInitialized = false;

	/**
	 * Bundle keys written by onSaveInstanceState; onCreate reads back the row list and the flag.
	 */
	private static final String KEY_EP_DATA_LIST = "epbDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private static final String KEY_FILTER = "filter";

	private String mParam1;
	private String mParam2;

	/**
	 * The values go straight into fields, and the arguments bundle stays empty.
	 */
	public static PalletpackEnquiryFragment newInstance(String sAPP_CODE,
			String sHH_TYPE, EpbApplication epbApplication) {
		PalletpackEnquiryFragment fragment = new PalletpackEnquiryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		return fragment;
	}

	public static PalletpackEnquiryFragment newInstance(EpbApplication epbApplication) {
		PalletpackEnquiryFragment fragment = new PalletpackEnquiryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.epbApplication = epbApplication;
		return fragment;
	}

	public PalletpackEnquiryFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (epbApplication == null) {
			epbApplication = (EpbApplication) getActivity().getApplication();
		}
		// A new fragment counts as initialized, so its empty view shows "no data" rather than the
		// loading indicator; a restored one takes the saved flag, which defaults to false.
		blockInitialized = true;
		if (savedInstanceState != null) {
			// The saved value is the ArrayList built by collectEpbDataList, hence the unchecked
			// cast.
			List<PALLETLINE> epbDataList = (List<PALLETLINE>) savedInstanceState
					.getSerializable(KEY_EP_DATA_LIST);
			if (epbDataList != null) {
				// Clearing first keeps a restore from adding the saved rows on top of existing
				// ones.
				getAdapter().clear();
				getAdapter().addAll(epbDataList);
			}
			blockInitialized = savedInstanceState.getBoolean(
					KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(
				R.layout.palletpack_fragment_enquiry, container, false);
		final EditText txtFilter = (EditText) view.findViewById(R.id.txtFilter);
		txtFilter.requestFocus();
		txtFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Runs a query for the Send or Done IME action, or for an Enter key event on key
				// up; returning true consumes the action.
				if ((actionId == EditorInfo.IME_ACTION_SEND)
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| ((event != null)
								&& (KeyEvent.KEYCODE_ENTER == event
										.getKeyCode()) && (KeyEvent.ACTION_UP == event
								.getAction()))) {
					query();
					return true;
				}
				return false;
			}
		});
		// Also catches a hardware Enter key on key up, which may not come through as an editor
		// action.
		txtFilter.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP) {
					query();
					return true;
				}
				return false;
			}
		});

		final Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(this);

		final Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		final ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		// The empty view appears whenever the adapter has no rows; adjustEmptyView picks which of
		// its parts are visible.
		listView.setEmptyView(view.findViewById(R.id.listEmptyView));

		if (!blockInitialized) {
			adjustEmptyView(view, true);
		} else {
			adjustEmptyView(view, false);
		}

		setHasOptionsMenu(true);
		// Only the first creation queries by itself; after recreation the rows restored in
		// onCreate are shown instead.
		if (savedInstanceState == null) query();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		final EpbDataAdapter adapter = getAdapter();
		// Stores the adapter's rows so onCreate can refill the adapter without going back to the
		// server.
		outState.putSerializable(KEY_EP_DATA_LIST,
				adapter.collectEpbDataList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
		// The filter text is read from the activity's view hierarchy, so this needs the fragment's
		// view to be attached.
		outState.putString(
				KEY_FILTER,
				((EditText) getActivity().findViewById(R.id.txtFilter))
						.getText().toString());
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that does not implement the listener fails at once with a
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
		mListener = null;
	}

	/**
	 * Creates the adapter lazily; its constructor calls getActivity(), so the first call must come
	 * after onAttach.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		} else {
			return (adapter = new EpbDataAdapter());
		}
	}

	/**
	 * true shows the loading text and progress bar and hides the "no data" text; false does the
	 * reverse. Views missing from the layout are skipped.
	 */
	private void adjustEmptyView(View view, boolean isLoadingData) {

		View v = view.findViewById(R.id.noDataTextView);
		if (v != null) {
			v.setVisibility(isLoadingData ? View.GONE : View.VISIBLE);
		}

		v = view.findViewById(R.id.loadDataTextView);
		if (v != null) {
			v.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
		}

		v = view.findViewById(R.id.loadDataProcessBar);
		if (v != null) {
			v.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btnQuery) {
			query();
		} else if (viewId == R.id.btnBack) {
			back();
		}
	}

	/**
	 * Callback interface the host activity has to implement.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	private void back() {
		getActivity().getFragmentManager().popBackStack();
	}

	private void query() {
		if (queryAsyncTask != null) {
			queryAsyncTask.cancel(true);
		}
		final EditText txtFilter = (EditText) getActivity().findViewById(
				R.id.txtFilter);
		// When the field is missing, the query runs with an empty document number and matches
		// DOC_ID = ''.
		final String value = txtFilter == null ? "" : txtFilter.getText()
				.toString();
		queryAsyncTask = new QueryAsyncTask(value);
		queryAsyncTask.execute();
	}

	private void setEnablement(boolean enablement) {
	}

	private class QueryAsyncTask extends
			AsyncTask<BigDecimal, Void, EpbReturnObject> {

		private String value = "";

		public QueryAsyncTask() {
		}

		private QueryAsyncTask(String value) {
			this.value = value;
		}

		@Override
		protected EpbReturnObject doInBackground(BigDecimal... params) {
			try {
				// Server base URL from the application's settings with "getData" appended.
				String url = epbApplication.m_epbSetting.m_url + "getData";

				StringBuffer sb = new StringBuffer();
				// Single quotes are doubled before being placed inside SQL literals; for example,
				// a document number A'1 becomes 'A''1'. Rows are joined on MAS_REC_KEY, limited to
				// the user's location and the document number, and ordered by ITEM_NO.
				sb.append(
						"select B.STK_ID,B.NAME,B.UOM_QTY,B.UOM,B.ML_BARCODE")
						.append(" from PALLETMAS A, PALLETLINE B")
						.append(" where A.REC_KEY = B.MAS_REC_KEY")
						.append(" and A.LOC_ID = '")
						.append(epbApplication.m_epbInfo.m_epbUser.locId
								.replaceAll("'", "''"))
						.append("' and A.DOC_ID = '")
						.append(value.replaceAll("'", "''"))
						.append("' order by B.ITEM_NO");

				// Request body has the form {"data":{"sql":"select ..."}}.
				JSONObject json = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("sql", sb.toString());
				json.put("data", data);

				String result = HttpClient.invoke(url, json.toString());
				// A null or empty response becomes a failure result with status "F" and the
				// network message.
				if (result == null || "".equals(result)) {
					final EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObj = new JSONObject(result);
				// getString throws when "status" or "message" is missing; the catch below turns
				// that into a failure result.
				String status = EpbFunction.getString(jsonObj.getString("status"));
				String message = EpbFunction
						.getString(jsonObj.getString("message"));

				final EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = jsonObj;
				return returnObject;
			} catch (Throwable e) {
				final String error = e.getMessage();
				final EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = error;
				return returnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog shown here is dismissed at the start of onPostExecute.
			ProgressDialogUtil
					.showProgressDialog(PalletpackEnquiryFragment.this
							.getActivity());
		}

		@Override
		protected void onPostExecute(EpbReturnObject returnObject) {
			try {

				ProgressDialogUtil.dismissProgressDialog();

				// When the fragment is no longer attached, only the dialog is closed and the
				// result is dropped.
				if (getActivity() == null)
					return;

				// Only status "S" is success; its rows are read from data.item of the server
				// reply.
				if ("S".equals(returnObject.status)) {

					JSONObject jsonObj = (JSONObject) returnObject.object;
					JSONObject data = jsonObj.getJSONObject("data");
					JSONArray jsonArray = data.getJSONArray("item");
					final List<PALLETLINE> list = new ArrayList<PALLETLINE>();
					for (int i = 0, j = jsonArray.length(); i < j; i++) {
						jsonObj = jsonArray.getJSONObject(i);
					final PALLETLINE lineData = new PALLETLINE();


						lineData.sSTK_ID = jsonObj.optString("STK_ID", "");
						lineData.sNAME = jsonObj.optString("NAME", "");
						// A missing UOM_QTY becomes 0; a non-numeric value throws
						// NumberFormatException, which the catch shows as a toast and leaves the
						// adapter unchanged.
						lineData.dUOM_QTY = new BigDecimal(jsonObj.optString("UOM_QTY", "0"));
						lineData.sUOM = jsonObj.optString("UOM", "");
						lineData.sML_BARCODE = jsonObj.optString("ML_BARCODE", "");

						list.add(lineData);
					}
					// The adapter's old rows are replaced with the new ones, and the empty view
					// now shows "no data" when the list is empty.
					getAdapter().clear();
					getAdapter().addAll(list);
					blockInitialized = true;

					final View view = getView();
					if (view != null) {
						adjustEmptyView(view, false);
					}

				} else {

					// On failure the server or error message is shown and focus returns to the
					// filter so the user can enter another number.
					Toast.makeText(PalletpackEnquiryFragment.this.getActivity(),
							returnObject.message, Toast.LENGTH_LONG)
							.show();
					EditText txtFilter = (EditText) getActivity().findViewById(
							R.id.txtFilter);
					if (txtFilter != null) {
						ControlUtil.editTextGetFocus(txtFilter);
					}

				}
			} catch (Exception ex) {
				// Parsing errors land here; the dialog is dismissed again because the exception
				// may come before the earlier dismiss call.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(PalletpackEnquiryFragment.this.getActivity(),
						ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}

	}

	private class EpbDataAdapter extends ArrayAdapter<PALLETLINE> {

		public EpbDataAdapter() {
			// Rows use palletpack_detail_line_item, and ArrayAdapter writes the item's toString()
			// into txtSTK_ID, which getView then overwrites.
			super(getActivity(), R.layout.palletpack_detail_line_item, R.id.txtSTK_ID);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Always make sure super.getView is called first!!!
            View rv = super.getView(position, convertView, parent);

            PALLETLINE item = getItem(position);

            TextView txtSTK_ID = (TextView) rv.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) rv.findViewById(R.id.txtNAME);
			TextView txtUOM_QTY = (TextView) rv.findViewById(R.id.txtUOM_QTY);
			TextView txtUOM = (TextView) rv.findViewById(R.id.txtUOM);
			TextView txtML_BARCODE = (TextView) rv.findViewById(R.id.txtML_BARCODE);

            txtSTK_ID.setText(item.sSTK_ID);
			txtNAME.setText(item.sNAME);
			// BigDecimal.toString keeps the scale, so a quantity of 12.50 shows as "12.50".
			txtUOM_QTY.setText(item.dUOM_QTY.toString());
			txtUOM.setText(item.sUOM);
			txtML_BARCODE.setText(item.sML_BARCODE);

            return rv;
        }


		/**
		 * Copies the adapter's rows into an ArrayList, which is Serializable, for the saved-state
		 * bundle.
		 */
		public ArrayList<PALLETLINE> collectEpbDataList() {
			final ArrayList<PALLETLINE> list = new ArrayList<PALLETLINE>();
			for (int i = 0, j = this.getCount(); i < j; i++) {
				final PALLETLINE lineData = this.getItem(i);
				list.add(lineData);
			}
			return list;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Consumes only the Done action; every other action is passed on.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
}
