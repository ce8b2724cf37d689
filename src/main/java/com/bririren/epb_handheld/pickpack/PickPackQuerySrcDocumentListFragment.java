/*
 * Shows the source documents of one pick/pack master as a tappable list and opens the next screen
 * for the chosen document. Rows come first from the list given to newInstance, and later from
 * posting the stored SQL text to the server's getData call. A tap branches on the pack flag: with
 * "N" it starts an edit through importHH7B and opens an edit fragment; otherwise it loads the
 * document's cartons through getDatas and opens a carton list. The three server calls run as
 * AsyncTasks that share one progress dialog and report every failure as an EpbReturnObject with
 * status "F". The adapter holds the rows on screen and is what gets saved when the fragment is
 * recreated.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickPackQuerySrcDocumentListFragment extends Fragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, CommonInterface {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Bundle keys for onSaveInstanceState and onCreate: the adapter's rows and whether the first
	 * fill has already happened.
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

	private String mParam1;
	private String mParam2;
	/**
	 * Set only by newInstance and not stored in the argument bundle, so a fragment the system
	 * rebuilds from its empty constructor keeps this empty default.
	 */
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * Query text that refresh posts to getData as is; restored from the arguments in onCreate.
	 */
	private String sql;
	/**
	 * "N" makes a tap start editing and makes back() notify the caller; any other value, null
	 * included, makes a tap open the carton list.
	 */
	private String sPACK_FLG;
	/**
	 * Written onto every row that QueryAsyncTask loads, replacing whatever getDocumentItem set, so
	 * later edit and carton requests carry this master's key.
	 */
	private String PICKMAS_REC_KEY;

	private EpbApplication epbApplication = null;

	/**
	 * Becomes true once EpbDataList has been copied into the adapter. It is saved and restored so
	 * that a rebuilt view does not replace the rows on screen with the list given at creation.
	 */
	private boolean blockInitialized = false;
	/**
	 * Caller that back() notifies in "N" mode. The edit fragments get this fragment as their
	 * callback instead, so they reach onReturn here.
	 */
	private CommonInterface m_commonInterface = null;
	/**
	 * Source of the first fill in onCreateView; replaced by each successful query.
	 */
	private List<PickPackQuerySrcDocumentItem> EpbDataList;
	private EpbDataAdapter adapter;

	/**
	 * Called by the edit fragments this screen opens, so the list is reloaded from the server
	 * after returning from an edit.
	 */
	@Override
	public void onReturn() {
		refresh();
	}

	/**
	 * ArrayAdapter that uses txtSRC_DOC_ID as its text field. The rows' layout comes from
	 * getAdapter, which picks it from padFlg.
	 */
	private class EpbDataAdapter extends ArrayAdapter<PickPackQuerySrcDocumentItem> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses the row and writes the item's toString into
			// txtSRC_DOC_ID; that text is overwritten a few lines below.
			View view = super.getView(position, convertView, parent);
			// Get the data item for this position
			PickPackQuerySrcDocumentItem documentItem = getItem(position);
			LinearLayout epbListItemBackground = (LinearLayout) view.findViewById(R.id.linenear);
			// The colour is set on every call because a reused row would otherwise keep the colour
			// of the item it showed before.
			showBackgroundColor(epbListItemBackground, documentItem);
			TextView txtSRC_DOC_ID = (TextView) view.findViewById(R.id.txtSRC_DOC_ID);
			TextView txtSRC_CUST_ID = (TextView) view.findViewById(R.id.txtSRC_CUST_ID);
			TextView txtSRC_CUST_NAME = (TextView) view.findViewById(R.id.txtSRC_CUST_NAME);
			TextView txtSRC_CODE = (TextView) view.findViewById(R.id.txtSRC_CODE);
			TextView txtPICK_USER_ID = (TextView) view.findViewById(R.id.txtPICK_USER_ID);
			txtSRC_DOC_ID.setText(documentItem.sSRC_DOC_ID);
			txtSRC_CODE.setText(documentItem.sSRC_CODE);
			txtSRC_CUST_ID.setText(documentItem.sSRC_CUST_ID);
			// The pick-user column shows sPACK_USER_ID, the same field that decides the yellow
			// highlight.
			txtPICK_USER_ID.setText(documentItem.sPACK_USER_ID);
			txtSRC_CUST_NAME.setText(documentItem.sSRC_CUST_NAME);
			return view;
		}

		/**
		 * Copies the current rows into an ArrayList so they can be put into the Bundle as a
		 * Serializable; the list is new, but it holds the same item objects.
		 */
		public ArrayList<PickPackQuerySrcDocumentItem> collectEpbDataList() {
			ArrayList<PickPackQuerySrcDocumentItem> cloneList = new ArrayList<>();
			for (int i = 0; i < getCount(); i++) {
				cloneList.add(getItem(i));
			}
			return cloneList;
		}

		public EpbDataAdapter(int layout) {
			super(getActivity(), layout, R.id.txtSRC_DOC_ID);
		}

	}

	/**
	 * Yellow when a pack user is set, white when the field is null or empty. For example "U01"
	 * gives yellow and "" gives white.
	 */
	private static void showBackgroundColor(LinearLayout epbListItemBackground,
			PickPackQuerySrcDocumentItem transferItem) {
		if (transferItem.sPACK_USER_ID != null && !transferItem.sPACK_USER_ID.equals("")) {
			epbListItemBackground.setBackgroundColor(Color.YELLOW);
		} else {
			epbListItemBackground.setBackgroundColor(Color.WHITE);
		}

	}

	private OnFragmentInteractionListener mListener;

	/**
	 * The system uses this constructor when it recreates the fragment, so only the values in the
	 * argument bundle come back in that case.
	 */
	public PickPackQuerySrcDocumentListFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 *
	 * @return A new instance of fragment PickPackQuerySrcDocumentListFragment.
	 */
	public static PickPackQuerySrcDocumentListFragment newInstance(String APP_CODE, String HH_TYPE,
			CommonInterface m_commonInterface, EpbApplication epbApplication,
			List<PickPackQuerySrcDocumentItem> mEpbDataLists, String sql, String sPACK_FLG,
			String PICKMAS_REC_KEY) {
		// Only APP_CODE, sql, PACK_FLG and PICKMAS_REC_KEY go into the arguments for onCreate to
		// reload. HH_TYPE, the application and the initial list are kept in fields only.
		PickPackQuerySrcDocumentListFragment fragment = new PickPackQuerySrcDocumentListFragment();
		Bundle args = new Bundle();
		args.putString("APP_CODE", APP_CODE);
		args.putString("sql", sql);
		args.putString("PACK_FLG", sPACK_FLG);
		args.putString("PICKMAS_REC_KEY", PICKMAS_REC_KEY);
		fragment.setArguments(args);
		// Registering the caller as target fragment lets onCreate recover it after recreation; a
		// caller that is not a Fragment is kept only in the field.
		if (m_commonInterface instanceof Fragment) {
			fragment.setTargetFragment((Fragment) m_commonInterface, 0);
		}
		fragment.sAPP_CODE = APP_CODE;
		fragment.sHH_TYPE = HH_TYPE;
		fragment.m_commonInterface = m_commonInterface;
		fragment.epbApplication = epbApplication;
		fragment.EpbDataList = mEpbDataLists;
		fragment.sql = sql;
		fragment.sPACK_FLG = sPACK_FLG;
		fragment.PICKMAS_REC_KEY = PICKMAS_REC_KEY;
		return fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The item is read from the adapter rather than EpbDataList, so the position always
		// matches the row shown.
		final PickPackQuerySrcDocumentItem transferItem = getAdapter().getItem(i);
		if ("N".equals(sPACK_FLG)) {
			beginEditFun(transferItem);
		} else {
			queryCartonmas(transferItem);
		}
	}

	private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final CommonInterface commonInterface;
		private final PickPackQuerySrcDocumentItem documentItem;

		private EditStartAsyncTask(CommonInterface commonInterface, PickPackQuerySrcDocumentItem documentItem) {
			this.commonInterface = commonInterface;
			this.documentItem = documentItem;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... avoid) {
			try {
				// Builds the import request from the logged-in user's ids and the document's keys.
				// ref1 to ref3 carry the pick master key, the source code and the source location.
				String call = epbApplication.m_epbSetting.m_url + "importHH7B";
				JSONObject json = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("appCode", sAPP_CODE);
				data.put("type", "IMPORT_HH7PICKPACK");
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
				data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				data.put("srcDocId", documentItem.sSRC_DOC_ID);
				data.put("srcRecKey", documentItem.sSRC_REC_KEY);
				data.put("ref1", documentItem.sPICKMAS_REC_KEY);
				data.put("ref2", documentItem.sSRC_CODE);
				data.put("ref3", documentItem.sSRC_LOC_ID);
				data.put("ref4", "");
				data.put("cartonFlg", "Y");

				json.put("data", data);
				String response = HttpClient.invoke(call, json.toString());
				// A null or empty reply becomes a network-failure message rather than a JSON parse
				// error.
				if (response == null || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject result = new JSONObject(response);
				// getString throws when the key is missing. The catch below turns that into status
				// "F" with the exception's message.
				String status = EpbFunction.getString(result.getString("status"));
				String message = EpbFunction.getString(result.getString("message"));
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = result;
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
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// If the fragment has been detached, it stops after closing the dialog; the
				// finally block still runs.
				if (getActivity() == null) return;
				if ("S".equals(result.status)) {
					JSONObject object = (JSONObject) result.object;
					JSONObject data = object.getJSONObject("data");
					JSONObject bill = data.getJSONObject("bill");
					HH7_MAS hh7Mas = HH7_MAS.getBill(bill);
					// Bill status "A" opens PickPackEditFragment and records it on the activity's
					// editFragment field. Any other status opens the pallet edit fragment, which
					// is not recorded.
					if ("A".equals(hh7Mas.sSTATUS)) {
						final PickPackEditFragment pickPackEditFragment = PickPackEditFragment.newInstance(
								sAPP_CODE, sHH_TYPE, commonInterface, epbApplication, hh7Mas);
						FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackEditFragment, "editFragment");
						transaction.addToBackStack(null);
						transaction.commit();
						// This cast expects the host activity to be PickPackActivity.
						PickPackActivity pickPackActivity = (PickPackActivity) getActivity();
						pickPackActivity.editFragment = pickPackEditFragment;
					} else {
						final PickPackEditPalletFragment pickPackEditPalletFragment = PickPackEditPalletFragment.newInstance(
								sAPP_CODE, sHH_TYPE, commonInterface, epbApplication, hh7Mas);
						FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackEditPalletFragment,
								"pickPackEditPalletFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				} else {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}
	
	/**
	 * Cancels any earlier edit task before starting a new one. A cancelled AsyncTask skips
	 * onPostExecute, so only the latest tap opens a screen.
	 */
	private void beginEditFun(final PickPackQuerySrcDocumentItem transferItem) {
		if (editStartAsyncTask != null) {
			editStartAsyncTask.cancel(true);
		}
		editStartAsyncTask = new EditStartAsyncTask(this, transferItem);
		editStartAsyncTask.execute();
	}

	/**
	 * Same single-task pattern as beginEditFun, for the carton lookup.
	 */
	private void queryCartonmas(PickPackQuerySrcDocumentItem pickPackQuerySrcDocumentItem) {
		if (enquiryCartonAsyncTask != null) {
			enquiryCartonAsyncTask.cancel(true);
		}
		enquiryCartonAsyncTask = new EnquiryCartonAsyncTask(pickPackQuerySrcDocumentItem);
		enquiryCartonAsyncTask.execute();
	}

	/**
	 * One slot for each kind of request, so each kind has at most one task that has not been
	 * cancelled.
	 */
	private EditStartAsyncTask editStartAsyncTask = null;
	private QueryAsyncTask queryAsyncTask = null;
	private EnquiryCartonAsyncTask enquiryCartonAsyncTask = null;

	private class EnquiryCartonAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		final PickPackQuerySrcDocumentItem pickPackQuerySrcDocumentItem;

		private EnquiryCartonAsyncTask(PickPackQuerySrcDocumentItem pickPackQuerySrcDocumentItem) {
			this.pickPackQuerySrcDocumentItem = pickPackQuerySrcDocumentItem;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... avoid) {
			try {
				// getDatas takes an array of queries, each tagged with its index. onPostExecute
				// reads the rows back under "item0", which matches index 0.
				String call = epbApplication.m_epbSetting.m_url + "getDatas";
				String[] str = new String[] {
						"select REC_KEY,CARTON_CODE,PALLET_CODE from CARTONMAS where PICKMAS_REC_KEY=" + pickPackQuerySrcDocumentItem.sPICKMAS_REC_KEY + " and SRC_REC_KEY="
								+ pickPackQuerySrcDocumentItem.sSRC_REC_KEY,
				};
				JSONObject json = new JSONObject();
				JSONObject data = new JSONObject();
				JSONArray sqls = new JSONArray();
				JSONObject object;
				for (int i = 0; i < str.length; i++) {
					object = new JSONObject();
					object.put("sql", str[i]);
					object.put("index", i);
					sqls.put(object);
				}
				data.put("sqls", sqls);
				json.put("data", data);
				String response = HttpClient.invoke(call, json.toString());
				if (response == null || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject result = new JSONObject(response);
				String status = EpbFunction.getString(result.getString("status"));
				String message = EpbFunction.getString(result.getString("message"));
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = result;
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
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");

				} else if ("S".equals(result.status)) {
					JSONObject object = (JSONObject) result.object;
					JSONObject data = object.getJSONObject("data");
					JSONArray jsonArray = data.getJSONArray("item0");
					// An empty result shows "Can not find carton" and stays on this screen.
					if (jsonArray.length() >= 1) {
						List<HH7_CARTON_MAS> cartonMasList = new ArrayList<>();
						int n = jsonArray.length();
						for (int i = 0; i < n; i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							HH7_CARTON_MAS one = new HH7_CARTON_MAS();
							// Each carton takes its master and document keys from the tapped row.
							// Only REC_KEY, CARTON_CODE and PALLET_CODE come from the server, and
							// a missing one becomes "".
							one.sPICKMAS_REC_KEY = pickPackQuerySrcDocumentItem.sPICKMAS_REC_KEY;
							one.sSRC_REC_KEY = pickPackQuerySrcDocumentItem.sSRC_REC_KEY;
							one.sSRC_CODE = pickPackQuerySrcDocumentItem.sSRC_CODE;
							one.sSRC_DOC_ID = pickPackQuerySrcDocumentItem.sSRC_DOC_ID;
							one.sREC_KEY = item.optString("REC_KEY", "");
							one.sCARTON_CODE = item.optString("CARTON_CODE", "");
							one.sPALLET_CODE = item.optString("PALLET_CODE", "");
							cartonMasList.add(one);
						}
						PickPackQueryCartonListFragment pickPackQueryCartonListFragment = PickPackQueryCartonListFragment
								.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,
										pickPackQuerySrcDocumentItem.sPICKMAS_REC_KEY,
										pickPackQuerySrcDocumentItem.sSRC_REC_KEY, cartonMasList);
						FragmentTransaction transaction = getActivity().getFragmentManager()
								.beginTransaction();
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackQueryCartonListFragment,
								"pickPackQueryCartonListFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					} else {
						Toast.makeText(getActivity(), "Can not find carton", Toast.LENGTH_LONG).show();

					}
				} else {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnRefresh) {
			refresh();
		} else if (id == R.id.btnBack) {
			back();
		}
	}

	/**
	 * Leaves this screen, then in "N" mode asks the caller to reload. In carton mode the caller is
	 * not notified.
	 */
	private void back() {
		getActivity().getFragmentManager().popBackStack();
		if(m_commonInterface!=null && "N".equals(sPACK_FLG)){
			m_commonInterface. onReturn();
		}
	}

	/**
	 * Cancels a query still running, so a late, older reply cannot overwrite the list.
	 */
	private void refresh() {
		if (queryAsyncTask != null) {
			queryAsyncTask.cancel(true);
		}
		queryAsyncTask = new QueryAsyncTask();
		queryAsyncTask.execute();
	}

	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		@Override
		protected EpbReturnObject doInBackground(Void... avoid) {
			try {
				// getData runs the single stored query, and onPostExecute reads the rows from
				// data.item.
				String call = epbApplication.m_epbSetting.m_url + "getData";
				JSONObject json = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("sql", sql);
				json.put("data", data);
				String response = HttpClient.invoke(call, json.toString());
				if (response == null || "".equals(response)) {
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}
				JSONObject result = new JSONObject(response);
				String status = EpbFunction.getString(result.getString("status"));
				String message = EpbFunction.getString(result.getString("message"));
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = result;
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
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");

				} else if ("S".equals(result.status)) {
					JSONObject object = (JSONObject) result.object;
					JSONObject data = object.getJSONObject("data");
					JSONArray jsonArray = data.getJSONArray("item");
					List<PickPackQuerySrcDocumentItem> items = new ArrayList<>();
					PickPackQuerySrcDocumentItem documentItem;
					for (int i = 0, n = jsonArray.length(); i < n; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						documentItem = PickPackQuerySrcDocumentItem.getDocumentItem(item);
						documentItem.sPICKMAS_REC_KEY = PICKMAS_REC_KEY;
						items.add(documentItem);
					}
					// Both the field and the adapter are replaced. A reply with zero rows empties
					// the list, and the ListView then shows its empty view.
					EpbDataList = items;
					getAdapter().clear();
					getAdapter().addAll(EpbDataList);
				} else {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		epbApplication = (EpbApplication) getActivity().getApplication();
		// Each value falls back to what newInstance put in the field, so a missing argument does
		// not erase it.
		sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
		sql = getArguments().getString("sql", sql);
		sPACK_FLG = getArguments().getString("PACK_FLG", sPACK_FLG);
		PICKMAS_REC_KEY = getArguments().getString("PICKMAS_REC_KEY", PICKMAS_REC_KEY);
		// Recovers the callback from the target fragment only when no callback is set, which is
		// the case after the system recreates the fragment.
		if (m_commonInterface == null && getTargetFragment() instanceof CommonInterface) {
			m_commonInterface = (CommonInterface) getTargetFragment();
		}
		// Saved rows go into the adapter, which is created here if needed, so the view created
		// next shows them.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			List<PickPackQuerySrcDocumentItem> itemList =
					(List<PickPackQuerySrcDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
			if (itemList != null) {
				getAdapter().clear();
				getAdapter().addAll(itemList);
			}
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view;
		// padFlg chooses the tablet layout. getAdapter uses the same flag for the row layout.
		if (epbApplication.m_epbSetting.padFlg) {
			view = inflater.inflate(R.layout.public_fragment_query_list_pad, container, false);
		} else {
			view = inflater.inflate(R.layout.public_fragment_query_list, container, false);
		}
		Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		View emptyViewLayout = view.findViewById(R.id.dataFragmentListEmptyView);
		listView.setEmptyView(emptyViewLayout);

		// Skipped when the rows were restored, or when the view is rebuilt after coming back from
		// the back stack, so refreshed rows are kept.
		if (!blockInitialized) {
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);
			blockInitialized = true;
		}
		// Hides the no-data text, the loading text and the progress bar. The ListView still
		// switches its empty view on by itself when there are no rows.
		adjustEmptyView(view, true);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the rows shown, which may differ from the initial EpbDataList after a refresh.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * The host activity must implement OnFragmentInteractionListener; otherwise attaching throws.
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
	 * Created once and then reused; the first call fixes the row layout. It needs epbApplication,
	 * so it is first called in onCreate or later.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		}
		final int resource;
		if (epbApplication.m_epbSetting.padFlg) {
			resource = R.layout.pickpack_query_src_document_item_pad;
		} else {
			resource = R.layout.pickpack_query_src_document_item;
		}
		return adapter = new EpbDataAdapter(resource);
	}

	private void setEnablement(boolean enabled) {
	}

	/**
	 * Each of the three views is optional in the layout and is hidden only if present.
	 */
	private void adjustEmptyView(View view, @SuppressWarnings("UnusedParameters") boolean enabled) {
		View noDataTextView = view.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(View.GONE);
		}
		View loadDataTextView = view.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(View.GONE);
		}
		View progressBar = view.findViewById(R.id.loadDataProcessBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
