/*
 * Shows the user's handheld documents stored in HH7_MAS for the current location and app code, and
 * lets the user open one or create one for a supplier chosen from the SUPPSJRNS list of values.
 * When the view is built, GetSettingAsyncTask reads the GRN SHELFLIFE setting into bSHELFLIFE, and
 * every edit screen opened later receives that flag. Query fills the shared adapter through
 * QueryAsyncTask. A list click runs GetMasTask, and New opens LovFragment, whose result comes back
 * through onLovComplete into NewMasTask. Each task posts {"data":{...}} to the configured service
 * URL plus an endpoint name and wraps the reply in an EpbReturnObject, where "S" means success.
 * While a task runs, the progress dialog is shown and the input controls are disabled.
 */
package com.bririren.epb_handheld.grnosrcsj;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for three things: list clicks open a document, button clicks are routed
 * by id in onClick, and LOV results create a document.
 */
public class GrnosrcsjMainFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, LovInterface {
	/**
	 * Bundle keys for the arguments; newInstance stores APP_CODE under param1 and HH_TYPE under
	 * param2.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Host activity callback, set in onAttach and cleared in onDetach; onButtonPressed forwards
	 * only while it is non-null.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Created lazily by getAdapter and holds the rows of the last query that returned data;
	 * onSaveInstanceState saves it under KEY_EP_DATA_LIST and onCreate restores it.
	 */
	private EpbDataAdapter adapter;
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

	private EpbApplication epbApplication;

	/**
	 * Set by newInstance and read again from the arguments in onCreate, so the values are still
	 * there after the framework recreates the fragment through the empty constructor.
	 */
	private String sHH_TYPE = "", sAPP_CODE = "";
	/**
	 * blockInitialized becomes true once a query returns rows and is kept across state saves;
	 * bInit becomes true after the settings load succeeds and stops onCreateView from requesting
	 * them again; bSHELFLIFE stays false unless the setting is "Y".
	 */
	private boolean blockInitialized = false,bInit=false, bSHELFLIFE= false;

	/**
	 * One reference per task kind, so starting a new request of a kind first cancels the one still
	 * running; a task cancelled with AsyncTask.cancel never reaches onPostExecute.
	 */
	private QueryAsyncTask queryAsyncTask = null;
	private NewMasTask newMasTask = null;
	private GetMasTask getMasTask = null;
	private DeleteMasTask deleteMasTask = null;
	private GetSettingAsyncTask getSettingAsyncTask = null;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param APP_CODE
	 *            Application code.
	 * @param HH_TYPE
	 *            Handheld document type.
	 * @return A new instance of fragment GrnosrcsjMainFragment.
	 */
	public static GrnosrcsjMainFragment newInstance(String APP_CODE,
			String HH_TYPE) {
		GrnosrcsjMainFragment fragment = new GrnosrcsjMainFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, APP_CODE);
		args.putString(ARG_PARAM2, HH_TYPE);
		fragment.setArguments(args);
		// The fields are also set directly so they hold values before onCreate runs; onCreate
		// falls back to them if an argument key is missing.
		fragment.sAPP_CODE = APP_CODE;
		fragment.sHH_TYPE = HH_TYPE;
		return fragment;
	}

	public GrnosrcsjMainFragment() {
		// Required empty public constructor
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions match the adapter rows, and recKey carries the REC_KEY column that
		// QueryAsyncTask read for that row.
		GrnosrcsjDocumentItem docItem = getAdapter().getItem(position);
		getMas(docItem.recKey);
	}

	@Override
	public void onLovComplete(String result, String lovName, String rtnValue1,
			String rtnVleu2, String rtnValue3, String rtnValue4,
			String rtnValue5) {
		// Only the SUPPSJRNS lookup is handled, and other LOV names are ignored; the first and
		// second return values are the supplier id and name, which NewMasTask sends as STORE_ID1
		// and STORE_NAME1.
		if ("SUPPSJRNS".equals(lovName)) {
			newMasCallback(rtnValue1, rtnVleu2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// The second argument is the default, so an absent key keeps the value newInstance
			// already placed in the field.
			sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
			sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
		}

		if (savedInstanceState != null) {
			Serializable serializable = savedInstanceState
					.getSerializable(KEY_EP_DATA_LIST);
			if (serializable != null) {
				// onSaveInstanceState writes an ArrayList of GrnosrcsjDocumentItem under this key,
				// so the unchecked cast holds for state written by this fragment; onAttach has
				// already run, so the adapter created here can use the activity.
				@SuppressWarnings("unchecked")
				List<GrnosrcsjDocumentItem> grnosrcsjDocumentItemList = (List<GrnosrcsjDocumentItem>) serializable;
				getAdapter().clear();
				getAdapter().addAll(grnosrcsjDocumentItemList);
			}

			blockInitialized = savedInstanceState.getBoolean(
					KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every task reads the user, location and service URL from this object, and all of them
		// start only after the view exists, so it is assigned by then.
		epbApplication = (EpbApplication) getActivity().getApplication();

		View view = inflater.inflate(R.layout.grnosrcsj_fragment_main,
				container, false);

		EditText txtUSER_ID = (EditText) view.findViewById(R.id.txtUSER_ID);
		txtUSER_ID.setSelectAllOnFocus(true);
		txtUSER_ID
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v, int actionId,
							KeyEvent event) {
						// Runs the query for the IME send or done action, or for a hardware Enter
						// reported on key release, and returns true to consume the event so the
						// field does not act on it again.
						if ((actionId == EditorInfo.IME_ACTION_SEND)
								|| (actionId == EditorInfo.IME_ACTION_DONE)
								|| ((event != null)
								&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (KeyEvent.ACTION_UP == event
								.getAction()))) {
							query();
							return true;
						} else {
							return false;
						}
					}
				});
		txtUSER_ID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode,
					final KeyEvent event) {
				// Reacting only to ACTION_UP means one Enter press starts one query rather than
				// one for the key down and another for the key up.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (KeyEvent.ACTION_UP == event.getAction())) {
					query();
					return true;
				} else
					return false;
			}
		});

		Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(this);

		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Button btnNew = (Button) view.findViewById(R.id.btnNew);
		btnNew.setOnClickListener(this);

		ListView grnosrcsjMainFragmentListView = (ListView) view
				.findViewById(R.id.grnosrcsjMainFragmentListView);
		grnosrcsjMainFragmentListView.setAdapter(getAdapter());
		grnosrcsjMainFragmentListView.setOnItemClickListener(this);
		// The ListView swaps in this view by itself whenever the adapter has no rows.
		grnosrcsjMainFragmentListView.setEmptyView(view
				.findViewById(R.id.grnosrcsjMainFragmentListEmptyView));
		// Both branches put the empty view in its no-data state: the no-data text is visible and
		// the loading text and progress bar are hidden.
		if (!blockInitialized) {
			adjustEmptyView(view, false);
		} else {
			adjustEmptyView(view, false);
		}

		setHasOptionsMenu(true);

		// Settings are fetched only until one load succeeds; when the view is rebuilt on the same
		// instance, for example after returning from the edit screen through the back stack, bInit
		// is already true and no request is made.
		if (bInit == false) {
			if (getSettingAsyncTask != null)
				getSettingAsyncTask.cancel(true);
			// The organisation and location come from the logged-in user, and the app code from
			// the fragment arguments.
			getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
			getSettingAsyncTask.execute();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnQuery) {
			query();
		} else if (id == R.id.btnBack) {
			back();
		} else if (id == R.id.btnNew) {
			newMas();
		}
	}

	private void back() {
		// Back closes the whole hosting activity, not just this fragment.
		getActivity().finish();
	}

	private void query() {
		// The field is found through the activity's view tree; when it is left blank,
		// QueryAsyncTask falls back to the logged-in user's id.
		EditText txtUSER_ID = (EditText) getActivity().findViewById(
				R.id.txtUSER_ID);
		String sUSER_ID = txtUSER_ID.getText().toString();

		if (queryAsyncTask != null)
			queryAsyncTask.cancel(true);
		queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sUSER_ID);
		queryAsyncTask.execute();
	}

	private void newMas() {
		// The LOV screen replaces this fragment in the activity container and is put on the back
		// stack, so Back returns here; this fragment is passed as the LovInterface that receives
		// the choice in onLovComplete.
		LovFragment lovFragment = LovFragment.newInstance(this, epbApplication,
				"SUPPSJRNS", "SUPPSJRNS", "");
		FragmentTransaction fragmentTransaction = getActivity()
				.getFragmentManager().beginTransaction();
		fragmentTransaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.grnosrcsjActivityRelativeLayout,
				lovFragment, "lovFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void newMasCallback(String sSUPP_ID, String sSUPP_NAME) {
		if (newMasTask != null)
			newMasTask.cancel(true);
		// Any creation request still running is cancelled first, so only the latest supplier
		// choice can open an edit screen.
		newMasTask = new NewMasTask(sHH_TYPE, sAPP_CODE, sSUPP_ID, sSUPP_NAME);
		newMasTask.execute();
	}

	private void getMas(String sREC_KEY) {
		if (getMasTask != null)
			getMasTask.cancel(true);
		// Cancelling a load still in progress keeps a slower earlier reply from opening a second
		// edit screen over the one for the latest click.
		getMasTask = new GetMasTask(sREC_KEY);
		getMasTask.execute();
	}

	@SuppressWarnings("unused")
	private void deleteMas() {
		if (deleteMasTask != null)
			deleteMasTask.cancel(true);
		deleteMasTask = new DeleteMasTask("1");
		deleteMasTask.execute();
	}

	private void setEnablement(boolean enablement) {
		// Returns quietly when the fragment is detached or the layout is gone, which can happen
		// when a task finishes after the user has left the screen.
		if (getActivity() == null) {
			return;
		}
		EditText txtUSER_ID = (EditText) getActivity().findViewById(
				R.id.txtUSER_ID);
		if (txtUSER_ID == null) {
			return;
		}

		txtUSER_ID.setEnabled(enablement);

		Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
		btnQuery.setEnabled(enablement);

		Button btnNew = (Button) getActivity().findViewById(R.id.btnNew);
		btnNew.setEnabled(enablement);

		Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
		btnBack.setEnabled(enablement);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores a copy of the current rows so the list reappears after recreation without a new
		// query.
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
		// The host activity must implement OnFragmentInteractionListener; attaching to any other
		// context throws at once.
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
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Creates the adapter on first use so the ListView, the state restore in onCreate and the
	 * tasks all share the same instance.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		} else {
			adapter = new EpbDataAdapter();
			return adapter;
		}
	}

	/**
	 * With querying true, the loading text and progress bar are shown and the no-data text is
	 * hidden; with false, the reverse. Views missing from the layout are skipped.
	 */
	private void adjustEmptyView(View contentView, boolean querying) {
		View noDataTextView = contentView.findViewById(R.id.noDataTextView);
		if (noDataTextView != null)
			noDataTextView.setVisibility(querying ? View.GONE : View.VISIBLE);

		View loadDataTextView = contentView
				.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null)
			loadDataTextView.setVisibility(querying ? View.VISIBLE : View.GONE);

		View loadDataProcessBar = contentView
				.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null)
			loadDataProcessBar.setVisibility(querying ? View.VISIBLE
					: View.GONE);
	}

	/**
	 * The base ArrayAdapter inflates grnosrcsj_query_document_item and reuses recycled rows;
	 * getView then fills in the four columns.
	 */
	private class EpbDataAdapter extends ArrayAdapter<GrnosrcsjDocumentItem> {
		public EpbDataAdapter() {
			super(getActivity(), R.layout.grnosrcsj_query_document_item,
					R.id.txtDocId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The super call also writes the item's toString into txtDocId, which the document id
			// overwrites below.
			View view = super.getView(position, convertView, parent);

			GrnosrcsjDocumentItem documentItem = getItem(position);

			TextView txtDocId = (TextView) view.findViewById(R.id.txtDocId);
			TextView txtDocDate = (TextView) view.findViewById(R.id.txtDocDate);
			TextView txtSUPP_ID = (TextView) view.findViewById(R.id.txtSUPP_ID);
			TextView txtSUPP_NAME = (TextView) view
					.findViewById(R.id.txtSUPP_NAME);

			txtDocId.setText(documentItem.docId);
			txtDocDate.setText(documentItem.docDate);
			txtSUPP_ID.setText(documentItem.suppId);
			txtSUPP_NAME.setText(documentItem.suppName);

			return view;
		}

		/**
		 * Copies the rows into an ArrayList, which is Serializable and can go into the saved-state
		 * Bundle.
		 */
		public ArrayList<GrnosrcsjDocumentItem> collectEpbDataList() {
			ArrayList<GrnosrcsjDocumentItem> epbDataList = new ArrayList<GrnosrcsjDocumentItem>();
			for (int index = 0; index < getCount(); index++) {
				epbDataList.add(getItem(index));
			}
			return epbDataList;
		}
	}

	/**
	 * Lists the document headers for the user's location and app code through the generic getData
	 * SQL endpoint.
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final String sHH_TYPE;
		private final String sAPP_CODE;
		private final String sUSER_ID;

		private QueryAsyncTask(String HH_TYPE, String APP_CODE, String USER_ID) {
			this.sHH_TYPE = HH_TYPE;
			this.sAPP_CODE = APP_CODE;
			this.sUSER_ID = USER_ID;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... arg0) {
			try {
				JSONObject jsonObjectSend = new JSONObject();

				JSONObject jsonObjectData = new JSONObject();

				// Single quotes in each value are doubled so the value stays inside its SQL string
				// literal; for example, the location A'B becomes 'A''B'.
				String sSQL = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,STORE_ID1,STORE_NAME1"
						+ " from HH7_MAS where LOC_ID = '"
						+ epbApplication.m_epbInfo.m_epbUser.locId.replace(
						"'", "''") + "' and APP_CODE = '"
						+ sAPP_CODE.replace("'", "''") + "'";
				// An empty user id field restricts the list to the logged-in user's own documents;
				// any other text filters on that user id instead.
				if (!"".equals(sUSER_ID)) {
					sSQL += " and USER_ID = '" + sUSER_ID.replace("'", "''")
							+ "'";
				} else {
					sSQL += " and USER_ID = '"
							+ epbApplication.m_epbInfo.m_epbUser.userId
							.replace("'", "''") + "'";
				}
				// The newest document date comes first, and rows on the same date are ordered by
				// document id.
				sSQL += "order by DOC_DATE desc ,DOC_ID";

				jsonObjectData.put("sql", sSQL);

				jsonObjectSend.put("data", jsonObjectData);

				String sFULL_URL_SERVICE = epbApplication.m_epbSetting.m_url
						+ "getData";

				String sReturn = HttpClient.invoke(sFULL_URL_SERVICE,
						jsonObjectSend.toString());

				// A null or empty reply becomes status "F" with the no-network message. A reply
				// without status or message makes getString throw, and the catch below turns that
				// into "F" carrying the exception message, which may be null.
				if (sReturn != null && !"".equals(sReturn)) {
					// convert string to json object
					JSONObject retObject = new JSONObject(sReturn);

					String sStatus = EpbFunction.getString(retObject.getString("status"));
					String sMessage = EpbFunction.getString(retObject.getString("message"));

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = sStatus;
					epbReturnObject.message = sMessage;
					epbReturnObject.object = retObject;

					return epbReturnObject;
				} else {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);

					return epbReturnObject;
				}
			} catch (Throwable t) {
				String sMessage = t.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sMessage;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// Controls stay disabled until the finally block in onPostExecute turns them back on.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			JSONArray jsonArItem;
			JSONObject jsonObjectDataItem;

			GrnosrcsjDocumentItem grnosrcsjDocumentItem;

			try {

				// hide progress dialog
				ProgressDialogUtil.dismissProgressDialog();
				// When the fragment has been detached during the request, the reply is dropped;
				// the finally block still runs, but setEnablement returns at once without an
				// activity.
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
				} else {
					if ("S".equals(result.status)) {
						// A successful reply must hold data.item as an array of rows keyed by the
						// selected column names; a different shape throws and is reported by the
						// catch as a toast.
						jsonArItem = ((JSONObject) result.object)
								.getJSONObject("data").getJSONArray("item");

						String sMassage = getString(R.string.string_message_no_ducument);

						// With zero rows, the user gets a toast and focus goes back to the user id
						// field, and the adapter keeps the rows from the previous query.
						if (jsonArItem.length() >= 1) {
							List<GrnosrcsjDocumentItem> grnosrcsjDocumentItemList = new ArrayList<GrnosrcsjDocumentItem>();
							for (int intCnt = 0; intCnt < jsonArItem.length(); intCnt++) {
								jsonObjectDataItem = jsonArItem
										.getJSONObject(intCnt);

								grnosrcsjDocumentItem = new GrnosrcsjDocumentItem();

								// optString supplies an empty string for any missing column, so a
								// partial row still shows in the list.
								grnosrcsjDocumentItem.recKey = jsonObjectDataItem
										.optString("REC_KEY", "");
								grnosrcsjDocumentItem.docId = jsonObjectDataItem
										.optString("DOC_ID", "");
								grnosrcsjDocumentItem.docDate = jsonObjectDataItem
										.optString("DOC_DATE", "");
								grnosrcsjDocumentItem.suppId = jsonObjectDataItem
										.optString("STORE_ID1", "");
								grnosrcsjDocumentItem.suppName = jsonObjectDataItem
										.optString("STORE_NAME1", "");

								grnosrcsjDocumentItemList
										.add(grnosrcsjDocumentItem);
							}

							// The rows are replaced as a whole rather than appended, so the list
							// always shows exactly one result.
							getAdapter().clear();
							getAdapter().addAll(grnosrcsjDocumentItemList);

							blockInitialized = true;
							View contentView = getView();
							if (contentView != null) {
								adjustEmptyView(contentView, false);
							}
						} else {
							Toast.makeText(getActivity(), sMassage,
									Toast.LENGTH_LONG).show();
							ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtUSER_ID));
						}
					} else {
						Toast.makeText(getActivity(), result.message,
								Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtUSER_ID));
					}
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
	 * Asks the newHH7 service to create a document header for the chosen supplier. The second
	 * store pair is sent empty, and the user, organisation and location come from the logged-in
	 * user.
	 */
	private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final String sHH_TYPE;
		private final String sAPP_CODE;
		private final String sSUPP_ID;
		private final String sSUPP_NAME;

		private NewMasTask(String HH_TYPE, String APP_CODE, String SUPP_ID,
						   String SUPP_NAME) {
			this.sHH_TYPE = HH_TYPE;
			this.sAPP_CODE = APP_CODE;
			this.sSUPP_ID = SUPP_ID;
			this.sSUPP_NAME = SUPP_NAME;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			EpbReturnObject epbReturnObject;
			try {
				JSONObject jsonObjectSend = new JSONObject();

				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("HH_TYPE", sHH_TYPE);
				jsonObjectData.put("APP_CODE", sAPP_CODE);
				jsonObjectData.put("USER_ID",
						epbApplication.m_epbInfo.m_epbUser.userId);
				jsonObjectData.put("USER_NAME",
						epbApplication.m_epbInfo.m_epbUser.userName);
				jsonObjectData.put("ORG_ID",
						epbApplication.m_epbInfo.m_epbUser.orgId);
				jsonObjectData.put("LOC_ID",
						epbApplication.m_epbInfo.m_epbUser.locId);
				jsonObjectData.put("STORE_ID1", sSUPP_ID);
				jsonObjectData.put("STORE_NAME1", sSUPP_NAME);
				jsonObjectData.put("STORE_ID2", "");
				jsonObjectData.put("STORE_NAME2", "");

				jsonObjectSend.put("data", jsonObjectData);

				String sFULL_URL_SERVICE = epbApplication.m_epbSetting.m_url
						+ "newHH7";

				String sReturn = HttpClient.invoke(sFULL_URL_SERVICE,
						jsonObjectSend.toString());

				if (sReturn != null && !"".equals(sReturn)) {
					// convert string to json object
					JSONObject retObject = new JSONObject(sReturn);

					String sStatus = EpbFunction.getString(retObject.getString("status"));
					String sMessage = EpbFunction.getString(retObject.getString("message"));

					epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = sStatus;
					epbReturnObject.message = sMessage;
					epbReturnObject.object = retObject;

					return epbReturnObject;
				} else {
					epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);

					return epbReturnObject;
				}
			} catch (Throwable t) {
				String sMessage = t.getMessage();
				epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sMessage;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {

			JSONObject jsonObjectBill;

			GrnosrcsjEditFragment editFragment;

			// This check sits outside the try, so when the fragment is detached the dialog is
			// dismissed and the finally block does not run.
			if (getActivity() == null) {
				ProgressDialogUtil.dismissProgressDialog();
				return;
			}

			try {

				// hide progress dialog
				ProgressDialogUtil.dismissProgressDialog();
				if ("S".equals(result.status)) {
					// A successful reply carries the new header at data.bill; HH7_MAS.getBill
					// converts it, and the result goes to the edit screen together with the
					// shelf-life flag.
					jsonObjectBill = ((JSONObject) result.object)
							.getJSONObject("data").getJSONObject("bill");

					HH7_MAS hh7mas = HH7_MAS.getBill(jsonObjectBill);

					editFragment = GrnosrcsjEditFragment.newInstance(sAPP_CODE,
							sHH_TYPE, epbApplication, hh7mas,bSHELFLIFE);
					FragmentTransaction fragmentTransaction = getActivity()
							.getFragmentManager().beginTransaction();
					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// The edit screen replaces this list in the same container and goes on the
					// back stack, so Back returns to the list.
					fragmentTransaction.replace(
							R.id.grnosrcsjActivityRelativeLayout,
							editFragment, "editFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} else {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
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
	 * Loads an existing header by REC_KEY from getHH7 and opens it in GrnosrcsjEditFragment the
	 * same way NewMasTask does.
	 */
	private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final String sREC_KEY;

		private GetMasTask(String REC_KEY) {
			this.sREC_KEY = REC_KEY;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			EpbReturnObject epbReturnObject;
			try {
				JSONObject jsonObjectSend = new JSONObject();

				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("REC_KEY", sREC_KEY);

				jsonObjectSend.put("data", jsonObjectData);

				String sFULL_URL_SERVICE = epbApplication.m_epbSetting.m_url
						+ "getHH7";

				String sReturn = HttpClient.invoke(sFULL_URL_SERVICE,
						jsonObjectSend.toString());

				if (sReturn != null && !"".equals(sReturn)) {
					// convert string to json object
					JSONObject retObject = new JSONObject(sReturn);

					String sStatus = EpbFunction.getString(retObject.getString("status"));
					String sMessage = EpbFunction.getString(retObject.getString("message"));

					epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = sStatus;
					epbReturnObject.message = sMessage;
					epbReturnObject.object = retObject;

					return epbReturnObject;
				} else {
					epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);

					return epbReturnObject;
				}
			} catch (Throwable t) {
				String sMessage = t.getMessage();
				epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sMessage;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {

			JSONObject jsonObjectBill;

			GrnosrcsjEditFragment editFragment;
			// As in NewMasTask, a detached fragment only dismisses the dialog and skips the
			// finally block.
			if (getActivity() == null) {
				ProgressDialogUtil.dismissProgressDialog();
				return;
			}
			try {

				// hide progress dialog
				ProgressDialogUtil.dismissProgressDialog();
				if ("S".equals(result.status)) {
					jsonObjectBill = ((JSONObject) result.object)
							.getJSONObject("data").getJSONObject("bill");

					HH7_MAS hh7mas = HH7_MAS.getBill(jsonObjectBill);

					editFragment = GrnosrcsjEditFragment.newInstance(sAPP_CODE,
							sHH_TYPE, epbApplication, hh7mas,bSHELFLIFE);
					FragmentTransaction fragmentTransaction = getActivity()
							.getFragmentManager().beginTransaction();
					fragmentTransaction
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragmentTransaction.replace(
							R.id.grnosrcsjActivityRelativeLayout,
							editFragment, "editFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} else {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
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
	 * Posts a REC_KEY to deleteHH7. On success it only shows a toast, and the adapter keeps its
	 * rows until the next query.
	 */
	private class DeleteMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final String sREC_KEY;

		private DeleteMasTask(String REC_KEY) {
			this.sREC_KEY = REC_KEY;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			EpbReturnObject epbReturnObject;
			try {
				JSONObject jsonObjectSend = new JSONObject();

				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("REC_KEY", sREC_KEY);

				jsonObjectSend.put("data", jsonObjectData);

				String sFULL_URL_SERVICE = epbApplication.m_epbSetting.m_url
						+ "deleteHH7";

				String sReturn = HttpClient.invoke(sFULL_URL_SERVICE,
						jsonObjectSend.toString());

				if (sReturn != null && !"".equals(sReturn)) {
					// convert string to json object
					JSONObject retObject = new JSONObject(sReturn);

					String sStatus = EpbFunction.getString(retObject.getString("status"));
					String sMessage = EpbFunction.getString(retObject.getString("message"));

					epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = sStatus;
					epbReturnObject.message = sMessage;
					epbReturnObject.object = retObject;

					return epbReturnObject;
				} else {
					epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);

					return epbReturnObject;
				}
			} catch (Throwable t) {
				String sMessage = t.getMessage();
				epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sMessage;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// The dialog is dismissed before this check; the finally block still runs, and
				// setEnablement ignores the missing activity.
				if (getActivity() == null) {
					return;
				}

				if ("S".equals(result.status)) {
					String sMessage = getString(R.string.string_success);
					Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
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
	 * Reads the application string setting SHELFLIFE of module GRN for the user's organisation and
	 * location, using a single-row select from dual through getData.
	 */
	private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final String orgId;
		private final String locId;
		private final String appCode;

		private GetSettingAsyncTask(String orgId, String locId, String appCode) {
			this.orgId = orgId;
			this.locId = locId;
			this.appCode = appCode;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... arg0) {
			try {
				String sFULL_URL_SERVICE = epbApplication.m_epbSetting.m_url
						+ "getData";

				// replaceAll treats the pattern as a regular expression, but a single quote has no
				// special meaning there, so each quote is doubled just as replace does in
				// QueryAsyncTask.
				String sValueSQL = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','GRN','SHELFLIFE') as SHELFLIFE"
						+ " from dual";
				JSONObject jsonObjectSend = new JSONObject();
				JSONObject jsonObjectData = new JSONObject();
				jsonObjectData.put("sql", sValueSQL);
				jsonObjectSend.put("data", jsonObjectData);
				String sReturn = HttpClient.invoke(sFULL_URL_SERVICE, jsonObjectSend.toString());

				if (sReturn != null && !"".equals(sReturn)) {
					// convert string to json object
					JSONObject retObject = new JSONObject(sReturn);

					String sStatus = EpbFunction.getString(retObject.getString("status"));
					String sMessage = EpbFunction.getString(retObject.getString("message"));

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = sStatus;
					epbReturnObject.message = sMessage;
					epbReturnObject.object = retObject;

					return epbReturnObject;
				} else {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);

					return epbReturnObject;
				}
			} catch (Throwable t) {
				String sMessage = t.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sMessage;

				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			JSONObject retObject;
			JSONArray jsonArData;
			JSONObject jsonObjectData;
			String bSHELFLIFEValue;

			try {
				// hide progress dialog
				ProgressDialogUtil.dismissProgressDialog();

				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
				} else {

					// A failed settings load closes the activity, so the screen is never used
					// without the shelf-life setting.
					if (!"S".equals(result.status)) {
						Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
						getActivity().finish();
					} else {
						retObject = (JSONObject) result.object;
						jsonObjectData = retObject.getJSONObject("data");
						jsonArData = jsonObjectData.getJSONArray("item");

						// Each row overwrites the flag, so the last row decides. A missing column
						// reads as "N", and anything but an exact "Y" gives false; for example,
						// "y" gives false.
						for (int index = 0; index < jsonArData.length(); index++) {
							bSHELFLIFEValue = jsonArData.getJSONObject(index).optString("SHELFLIFE", "N");
							if ("Y".equals(bSHELFLIFEValue)) {
								bSHELFLIFE = true;
							} else {
								bSHELFLIFE = false;
							}
						}

						// This task has no finally block, so the controls are re-enabled only on
						// success; both failure paths close the activity instead.
						setEnablement(true);
						bInit = true;
					}
				}
			} catch (Exception ex) {
				// Any parsing failure, such as a reply without data.item, is shown as a toast and
				// closes the activity like a failed status.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		}
	}
}
