/*
 * Lists batch stock-in documents that the host gets from a query, and opens one for editing when
 * it is tapped. The host builds the fragment through newInstance with the SQL text and a first
 * list of documents; refresh sends that SQL to the server's getData endpoint and reloads the
 * adapter. Tapping a row sends the document's id and record key to importHH7, turns the returned
 * bill into an HH7_MAS and swaps in a BatchStockinEditFragment on the back stack. The scan,
 * print-label, partial and source-code values are kept in this fragment, saved across recreation
 * and copied onto the edit fragment.
 */
package com.bririren.epb_handheld.batchstockin;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchStockinQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Flags kept through onSaveInstanceState and copied onto the edit fragment when a document is
	 * opened; nothing in this class sets them apart from restoring state.
	 */
	public boolean bSCAN_FLG = false;
	public boolean bPRINTLABLE = false;
	public boolean bPARTIAL = true;
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * Sent as ref1 in the importHH7 request; saved and restored together with the flags.
	 */
	public String sSRC_CODE = "";
	private EpbApplication epbApplication;
	private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Becomes true once the adapter has been filled from EpbDataList; kept in saved state so a
     * recreated view does not overwrite the restored rows.
     */
    private boolean blockInitialized = false;
    private OnFragmentInteractionListener mListener;

    /**
     * First rows handed in by newInstance, replaced by the parsed result after each successful
     * refresh; it is not in the arguments Bundle, so after recreation the rows come from saved
     * state instead.
     */
    private List<BatchStockinDocumentItem> EpbDataList;
    private EpbDataAdapter adapter;
    private QueryAsyncTask queryAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    /**
     * Query text that QueryAsyncTask sends to the server; it travels in the arguments so refresh
     * still works after recreation.
     */
    private String sql;

    public BatchStockinQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * The values go both into the arguments Bundle and straight into fields: the fields are ready
     * at once, while the Bundle lets onCreate restore the strings after the system recreates the
     * fragment through the empty constructor.
     */
    public static BatchStockinQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication,
    		List<BatchStockinDocumentItem> EpbDataList, String sql) {
    	BatchStockinQueryListFragment fragment = new BatchStockinQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;
        return fragment;
    }
    

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EpbDataAdapter adapter = getAdapter();
		 
		// The row position maps straight to the adapter item, because the ListView shows this same
		// adapter.
		BatchStockinDocumentItem epbData = adapter.getItem(position);
		beginEditFun(epbData);	
	}

    private void beginEditFun(BatchStockinDocumentItem epbData) {
		// Only one import request is kept: a tap while an earlier one is running cancels it, so
		// only the newest task should reach onPostExecute and open an edit screen.
		if (editStartAsyncTask != null) {
			editStartAsyncTask.cancel(true);
		}
		editStartAsyncTask = new EditStartAsyncTask(epbData);
		editStartAsyncTask.execute();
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
    
    private void back() {
    	// Pops the last back-stack entry of the activity's fragment manager, which leaves this
    	// list.
    	FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private void refresh() {
    	// Same single-task rule as beginEditFun: a new refresh cancels one still running.
    	if (queryAsyncTask != null) {
			queryAsyncTask.cancel(true);
		}
		queryAsyncTask = new QueryAsyncTask();
		queryAsyncTask.execute();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is read again here, because after recreation the reference passed
        // to newInstance is gone.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The field value is the default, so on a first start the arguments and the fields give
        // the same value.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        sql = getArguments().getString("sql", sql);
        if (savedInstanceState != null) {
			sSRC_CODE = savedInstanceState.getString("sSRC_CODE", sSRC_CODE);
			bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
			bPRINTLABLE = savedInstanceState.getBoolean("bPRINTLABLE", bPRINTLABLE);
			bPARTIAL = savedInstanceState.getBoolean("bPARTIAL", bPARTIAL);
			// The adapter is created here if needed and filled from the saved list before any view
			// exists; onCreateView then attaches the already filled adapter.
			List<BatchStockinDocumentItem> data = (List<BatchStockinDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
			if (data != null) {
				getAdapter().clear();
				getAdapter().addAll(data);
			}
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}  
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        
        Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ListView lvDocument = (ListView) view.findViewById(R.id.dataFragmentListView);
		lvDocument.setAdapter(getAdapter());
		lvDocument.setOnItemClickListener(this);
        // When the adapter is empty the ListView shows the empty-view container, whose children
        // adjustEmptyView switches.
        lvDocument.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
       
		// If new fragment, initialize it
		if (!blockInitialized) {
			// First creation only: the rows come from the list given to newInstance, and the flag
			// is then set so later view rebuilds keep whatever the adapter holds.
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);
			blockInitialized = true;
			// true shows the loading text and progress bar and hides the no-data text; the
			// restored path passes false so an empty list reads as "no data".
			adjustEmptyView(view, true);
		}
		else {
			adjustEmptyView(view, false);
		}
        
        return view;
    }
    
    /**
	 * Save current data sets from the adapter
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The adapter rows are copied into an ArrayList so they can go into the Bundle as a
		// Serializable; the items must be serializable as well for the state to be written.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
		outState.putString("sSRC_CODE", sSRC_CODE);
		outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
		outState.putBoolean("bPRINTLABLE", bPRINTLABLE);
		outState.putBoolean("bPARTIAL", bPARTIAL);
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
        // The host activity has to implement the callback interface, otherwise attaching fails at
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
        // Cleared so onButtonPressed does nothing while the fragment is not attached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    
    /**
	 * Get EpbDataAdapter
	 */
	private EpbDataAdapter getAdapter() {
		// Created lazily and then reused, so onCreate, onCreateView and the tasks all work on the
		// same adapter and rows.
		if (adapter != null) return adapter;
		adapter = new EpbDataAdapter();
		return adapter;
	}
	
	/**
	 * isLoading and the two loading views are always set opposite to the no-data text; any of the
	 * three views missing from the layout is skipped.
	 */
	private void adjustEmptyView(View view, boolean isLoading) {
		View noDataTextView = view.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}
		
		View loadDataTextView = view.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
		
		View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null) {
			loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Set the enable/disable of the document list
	 */
	private void setEnablement(boolean enable) {
		// Returns without doing anything once the fragment is detached, because the list is looked
		// up through the activity and not through a saved view.
		if (getActivity() == null) {
			return;
		}
		ListView lvEpb = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
		if (lvEpb != null) {
			lvEpb.setEnabled(enable);
		}
	}
	
	/**
	 * Get the document data list with the query sql
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			EpbReturnObject epbReturnObj = null;
			
			try {				
				// The endpoint is the configured base URL with "getData" added; the body has the
				// form {"data":{"sql":...}}.
				String requestUrl = epbApplication.m_epbSetting.m_url + "getData";
				
				JSONObject json = new JSONObject();
				JSONObject jsonData = new JSONObject();
				
				jsonData.put("sql", sql);
				
				json.put("data", jsonData);

				String jsonObjStr = HttpClient.invoke(requestUrl, json.toString());
				// A null or empty reply is turned into status "F" with the no-network message, so
				// onPostExecute never gets a null result.
				if (jsonObjStr != null && !"".equals(jsonObjStr)) {
					json = new JSONObject(jsonObjStr);
					
					String status = EpbFunction.getString(json.getString("status"));
					String message = EpbFunction.getString(json.getString("message"));

					epbReturnObj = new EpbReturnObject();
					epbReturnObj.status = status;
					epbReturnObj.message = message;
					// The whole parsed reply is kept so onPostExecute can read data.item from it.
					epbReturnObj.object = json;
				} 
				else {
					epbReturnObj = new EpbReturnObject();
					epbReturnObj.status = "F";
					epbReturnObj.message = getString(R.string.string_message_no_return_network);		
				}
			} catch (Throwable t) {
				String message = t.getMessage();
				
				epbReturnObj = new EpbReturnObject();
				epbReturnObj.status = "F";
				epbReturnObj.message = message;
			}
			
			return epbReturnObj;
		}

		@Override
		protected void onPreExecute() {
			
			ProgressDialogUtil.showProgressDialog(getActivity());
			// The list is disabled while the request runs; the finally block in onPostExecute
			// enables it again.
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				
				Context context = getActivity();
				// If the fragment has been detached in the meantime, the result is only logged and
				// nothing in the UI is touched.
				if (context == null) {
					Log.d(getClass().getName(), "context has been destroyed");
				} 
				else {
					// Only "S" counts as success; any other status shows the server's message and
					// leaves the current rows unchanged.
					if ("S".equals(result.status)) {
						JSONObject jsonMain = (JSONObject) result.object;
						JSONObject jsonData = jsonMain.getJSONObject("data");
						JSONArray listArray = jsonData.getJSONArray("item");
						
						List<BatchStockinDocumentItem> itemList = new ArrayList<BatchStockinDocumentItem>();
						
						int itemListLen = listArray.length();
						for (int i = 0; i < itemListLen; i++) {
							JSONObject jsonObj = listArray.getJSONObject(i);
							// Each element of data.item becomes a row; if one element fails to
							// parse, the catch below runs and the adapter keeps its old rows.
							itemList.add(BatchStockinDocumentItem.getDocumentItem(jsonObj));
						}
						
						// The new list replaces the old one before the adapter is reloaded, so
						// EpbDataList and the adapter hold the same rows after a successful
						// refresh.
						EpbDataList = itemList;
						
						getAdapter().clear();
						getAdapter().addAll(EpbDataList);
					} 
					else {
						Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Runs on every path, including the detached one, where setEnablement simply
				// returns.
				setEnablement(true);
			}
		}

	}

	private class EpbDataAdapter extends ArrayAdapter<BatchStockinDocumentItem> {
		
		/**
		 * Copies every item in adapter order into a new ArrayList; with no rows the result is an
		 * empty list.
		 */
		public ArrayList<BatchStockinDocumentItem> collectEpbDataList() {
			ArrayList<BatchStockinDocumentItem> data = new ArrayList<BatchStockinDocumentItem>();
			
			for (int i=0; i<getCount(); i++){
				data.add(getItem(i));
			}
			
			return data;
		}
		
		public EpbDataAdapter() {
			// Uses the activity as context, so the adapter can only be created while the fragment
			// is attached.
			super(getActivity(), R.layout.batchstockin_query_document_item, R.id.txtDOC_ID);
		}
		
		
		@Override   
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base ArrayAdapter fills txtDOC_ID with the item's toString; the lines below then
			// overwrite it with docId and put docDate in the second field.
			View view = super.getView(position, convertView, parent);
			
			BatchStockinDocumentItem epbData = getItem(position);
			
			TextView txtDocId = (TextView) view.findViewById(R.id.txtDOC_ID);
			TextView txtDocDate = (TextView) view.findViewById(R.id.txtDOC_DATE);
			
			txtDocId.setText(epbData.docId);	
			txtDocDate.setText(epbData.docDate);
			
			return view;
		}
	}
	
	private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final BatchStockinDocumentItem documentItem;

		private EditStartAsyncTask(BatchStockinDocumentItem documentItem) {
			this.documentItem = documentItem;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			EpbReturnObject epbReturnObj = null;

			try {				
				// The request asks the server to import the selected document under the
				// IMPORT_HHBSTOCKIN type, sending the logged-in user, organisation and location
				// together with the document's id and record key.
				String requestUrl = epbApplication.m_epbSetting.m_url + "importHH7";

				JSONObject json = new JSONObject();
				JSONObject jsonData = new JSONObject();

				jsonData.put("appCode", sAPP_CODE);
				jsonData.put("type", "IMPORT_HHBSTOCKIN");
				jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
				jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				jsonData.put("srcDocId", documentItem.docId);
				jsonData.put("srcRecKey", documentItem.recKey);
				// sSRC_CODE is sent as ref1; ref2 to ref4 are always empty strings.
				jsonData.put("ref1", sSRC_CODE);
				jsonData.put("ref2", "");
				jsonData.put("ref3", "");
				jsonData.put("ref4", "");

				json.put("data", jsonData);

				String jsonObjStr = HttpClient.invoke(requestUrl, json.toString());
				// Same reply handling as QueryAsyncTask: empty means status "F" with the network
				// message, otherwise the parsed JSON is kept for onPostExecute.
				if (jsonObjStr != null && !"".equals(jsonObjStr)) {
					json = new JSONObject(jsonObjStr);

					String status = EpbFunction.getString(json.getString("status"));
					String message = EpbFunction.getString(json.getString("message"));

					epbReturnObj = new EpbReturnObject();
					epbReturnObj.status = status;
					epbReturnObj.message = message;
					epbReturnObj.object = json;
		} 
				else {
					epbReturnObj = new EpbReturnObject();
					epbReturnObj.status = "F";
					epbReturnObj.message = getString(R.string.string_message_no_return_network);		
				}
			} catch (Throwable t) {
				String message = t.getMessage();

				epbReturnObj = new EpbReturnObject();
				epbReturnObj.status = "F";
				epbReturnObj.message = message;
			}

			return epbReturnObj;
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
					// Returns early here, but the finally block still runs and re-enables the list
					// if it can.
					return;
				}

				if ("S".equals(result.status)) {
					JSONObject jsonMain = (JSONObject) result.object;
					JSONObject jsonData = jsonMain.getJSONObject("data");
					JSONObject jsonBill = jsonData.getJSONObject("bill");

					// The edit screen is built from data.bill in the reply; a missing "data" or
					// "bill" key throws and is shown as a toast.
					HH7_MAS bill = HH7_MAS.getBill(jsonBill);

					BatchStockinEditFragment editFragment = BatchStockinEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
					// These three flags are copied field by field after newInstance, so the edit
					// screen gets the values this list holds at this moment.
					editFragment.bSCAN_FLG = bSCAN_FLG;
					editFragment.bPRINTLABLE = bPRINTLABLE;
					editFragment.bPARTIAL = bPARTIAL;
					
					FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.replace(R.id.batchstockinActivityRelativeLayout, editFragment, "editFragment");
					// Putting the transaction on the back stack lets back() in the edit screen, or
					// the system back key, bring this list back.
					transaction.addToBackStack(null);
					transaction.commit();
				} 
				else {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}

}

}
