/*
 * Shows a list of source documents for an inventory-transfer app code, lets the user reload it
 * from a server query, and opens a chosen document for editing. newInstance hands over the codes,
 * the SQL and the first rows; the arguments bundle carries codes and SQL across re-creation, and
 * onSaveInstanceState saves the rows and scan flags. Refresh runs QueryAsyncTask, which posts the
 * SQL to the "getData" endpoint and replaces the adapter's rows. Tapping a row runs
 * EditStartAsyncTask, which posts the document to "importHH7" and, on status "S", swaps in
 * Invtrn2EditFragment on the back stack with the scan flags copied over.
 */
package com.bririren.epb_handheld.invtrn2;

import android.app.Fragment;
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

public class Invtrn2QueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * sAPP_CODE picks the import "type" sent to the server; both codes are passed on to the edit
     * fragment.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Public so the caller can set them after newInstance; saved and restored with instance state
     * and copied onto the edit fragment.
     */
    public boolean bSCAN_FLG = false;
    public boolean bSCANADDQTY = false;
    /**
     * Created lazily by getAdapter so onCreate and onCreateView share one instance.
     */
    private EpbDataAdapter adapter;   
    private EpbApplication epbApplication;
    /**
     * First rows supplied by the caller, later replaced by each successful query; only set through
     * newInstance or a query, so it is not in the arguments bundle.
     */
    private List<Invtrn2DocumentItem> EpbDataList;
    /**
     * Sent unchanged as the "sql" field of every refresh request.
     */
    private String sql;
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    
	/**
	 * True once the adapter has been seeded from EpbDataList; saved so a re-created fragment keeps
	 * its restored rows instead of seeding again.
	 */
	private boolean blockInitialized = false;
    
    /**
     * Each task reference holds the latest run, so a new start can cancel the one before it.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    // factory method
    public static Invtrn2QueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<Invtrn2DocumentItem> EpbDataList, String sql) 
    {
        // Codes and SQL go into the arguments so the framework can rebuild them after re-creation;
        // the application and list are set only on this instance.
        Invtrn2QueryListFragment fragment = new Invtrn2QueryListFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("HH_TYPE", sHH_TYPE);
        args.putString("SQL", sql);
        fragment.setArguments(args);	
        
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        
		fragment.EpbDataList = EpbDataList;
		fragment.sql = sql;
		
        return fragment;
    }

	@Override
	public void onClick(View v) 
	{
        switch(v.getId()) 
        {
        	case R.id.btnRefresh:
        		refresh();
        	break;
        	case R.id.btnBack:
        		back();
        	break;       	
        }
	}

    private void back() 
    {
    	// Pops the back stack, returning to whatever fragment was shown before this list.
    	getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() 
    {
		// Cancelling means the older task's onPostExecute does not run, so a late result cannot
		// overwrite the rows from the newer query.
		if (null != queryAsyncTask) 
		{
			queryAsyncTask.cancel(true);
		}

		queryAsyncTask = new QueryAsyncTask();
		queryAsyncTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // The list position maps straight to the adapter item, since the ListView has no header
        // rows.
        EpbDataAdapter itemsAdapter = getAdapter();
        Invtrn2DocumentItem item = itemsAdapter.getItem(position);
        beginEditFun(item);
    }
    
    private void beginEditFun(Invtrn2DocumentItem item) {
		// Same pattern as refresh: a second tap cancels the pending import so only the latest
		// selection opens an edit screen.
		if (null != editStartAsyncTask) {
		    editStartAsyncTask.cancel(true);
		}
		editStartAsyncTask = new EditStartAsyncTask(item);
		editStartAsyncTask.execute();
    }
    
    /**
     * The framework re-creates fragments through this no-argument constructor; all state then
     * comes from the arguments and the saved bundle.
     */
    public Invtrn2QueryListFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Read from the activity rather than relying on newInstance, because after re-creation
        // that field would not be set.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The current field value is the default, so a missing key leaves the field as it was.
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);
        sql = getArguments().getString("SQL", sql);

        if (null != savedInstanceState)
        {       	
            bSCAN_FLG = savedInstanceState.getBoolean("SCAN_FLG", bSCAN_FLG);
            bSCANADDQTY = savedInstanceState.getBoolean("SCANADDQTY", bSCANADDQTY);
        	// Restored rows are loaded into the adapter here; getAdapter needs the activity, which
        	// is attached by onCreate.
        	@SuppressWarnings("unchecked")
			List<Invtrn2DocumentItem> savedDataList = (List<Invtrn2DocumentItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (null != savedDataList) {
            	getAdapter().clear();
                getAdapter().addAll(savedDataList);
            }

           // Restoring this flag stops onCreateView from overwriting the restored rows with
           // EpbDataList.
           blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView  = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        Button btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
		
        // Set the adapter
        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        // The same adapter is reused for every view this fragment creates, so rows outlive view
        // destruction.
        listView.setAdapter(getAdapter());  
        listView.setOnItemClickListener(this);

        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
        
        // Only the first view is seeded from EpbDataList; later views, for example after popping
        // back from the edit screen, keep the adapter's current rows, including refreshed ones.
        if (!blockInitialized)
        {
	        getAdapter().clear();
	        getAdapter().addAll(EpbDataList);
	        blockInitialized = true;
	        
	        // Hides the no-data and loading placeholders so only the list or its empty view shows.
	        adjustEmptyView(rootView, true);
        }
        else
        {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	// Saves a fresh copy of the adapter rows in display order; because it goes through
    	// putSerializable, the item type must be serializable for the state to be written.
    	outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putBoolean("SCAN_FLG", bSCAN_FLG);
        outState.putBoolean("SCANADDQTY", bSCANADDQTY);
    }

    /**
     * Forwards to the host only while attached; mListener is null before onAttach and after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails with a RuntimeException.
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
     * The first call must come while attached, since the adapter constructor uses getActivity.
     */
    private EpbDataAdapter getAdapter() 
    {
    	if (adapter != null) {
    		return adapter;
    	} 
    	return adapter = new EpbDataAdapter();
    }

    private class EpbDataAdapter extends ArrayAdapter<Invtrn2DocumentItem> 
    {
        public EpbDataAdapter() 
        {
            // ArrayAdapter inflates each row layout and writes the item's toString into txtDocId;
            // getView then overwrites that text with the real fields.
            super(getActivity(), R.layout.invtrn2_query_document_item, R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // The superclass handles row recycling through convertView, so only the texts need
            // setting here.
            View rootView = super.getView(position, convertView, parent);

            Invtrn2DocumentItem item = getItem(position);
            TextView docId = (TextView) rootView.findViewById(R.id.txtDocId);
            TextView docDate = (TextView) rootView.findViewById(R.id.txtDocDate);
            TextView STORE_ID1 = (TextView) rootView.findViewById(R.id.txtSTORE_ID1);
            TextView INVTRNTYPE_NAME = (TextView) rootView.findViewById(R.id.txtINVTRNTYPE_NAME);           
               
            docId.setText(item.docId);
            docDate.setText(item.docDate);
        	STORE_ID1.setText(item.STORE_ID1);
        	INVTRNTYPE_NAME.setText(item.INVTRNTYPE_NAME);
            
            return rootView;
        }

        /**
         * Builds a plain ArrayList copy of the rows, which onSaveInstanceState can store as a
         * Serializable.
         */
        public ArrayList<Invtrn2DocumentItem> collectEpbDataList() 
        {
            ArrayList<Invtrn2DocumentItem> epDataList = new ArrayList<Invtrn2DocumentItem>();
            for (int position = 0; position < getCount(); position++) 
            {
            	Invtrn2DocumentItem item = getItem(position);
            	epDataList.add(item);
            }

            return epDataList;
        }
    }

    /**
     * Asks the server to import the selected source document and, on success, opens the edit
     * screen with the returned bill.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> 
    {
        private final Invtrn2DocumentItem documentItem;

        private EditStartAsyncTask(Invtrn2DocumentItem item) {
            this.documentItem = item;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) 
        {
             try {
                // Endpoint is the configured base URL with "importHH7" appended.
                String url = epbApplication.m_epbSetting.m_url + "importHH7";
                JSONObject params2 = new JSONObject();
                JSONObject paramsData = new JSONObject();
                paramsData.put("appCode", sAPP_CODE);   
                // Maps the four known app codes to an import type; any other code sends no "type"
                // field.
                if("HAINVTRN-R".equals(sAPP_CODE))
                {
                	paramsData.put("type", "IMPORT_HH7INVTRN-R"); 
                }
                else if("HAINVTRNIR".equals(sAPP_CODE))
                {                
                	paramsData.put("type", "IMPORT_HH7INVTRNIR");
                }                
                else if("HAINVTRNTI".equals(sAPP_CODE))
                {                
                	paramsData.put("type", "IMPORT_HH7INVTRNTI");  
                }                
                else if("HAINVTRNRSJ".equals(sAPP_CODE))
                {                
                	paramsData.put("type", "IMPORT_HH7INVTRNRSJ");  
                }                
                
                // User, organisation and location come from the application's logged-in session
                // info.
                paramsData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                paramsData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                paramsData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                paramsData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId); 
                
				// Identifies the chosen source document to the server by both document id and
				// record key.
				paramsData.put("srcDocId", documentItem.docId);
				paramsData.put("srcRecKey", documentItem.recKey);
				
                paramsData.put("ref1", "");
                paramsData.put("ref2", "");
                paramsData.put("ref3", "");
                paramsData.put("ref4", "");  
                
                // Request body has the shape {"data": {...}}, the same wrapper the query task
                // uses.
                params2.put("data", paramsData);
                               
                String results = HttpClient.invoke(url, params2.toString());
                // A null or empty response becomes status "F" with the no-network message string.
                if (results != null && !"".equals(results))
                {
                	JSONObject jsonObject = new JSONObject(results);
                    // getString throws if "status" or "message" is missing, which lands in the
                    // catch below as a failed result.
                    String status = EpbFunction.getString(jsonObject.getString("status"));                	
                    String resultMessage = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = resultMessage;
                    returnObject.object = jsonObject;
                    return returnObject;       
                }
                else
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;                    
                }
            } catch (Throwable t) {
            	String errorMessage = t.getMessage();
            	Log.e(getClass().getName(), "error loading data", t);
            	
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = errorMessage;
                return returnObject;     
            } 
        }

        @Override
        protected void onPreExecute() {
            // Dialog goes up on the UI thread before the request starts, and setEnablement(false)
            // is paired with setEnablement(true) in onPostExecute's finally.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
              	// Dismissed first so the dialog closes on every path, including when the activity
              	// is gone.
              	ProgressDialogUtil.dismissProgressDialog();
              	
                // If the fragment has lost its activity the result is dropped; the finally block
                // still runs.
                if (getActivity() == null)
                {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                String status = returnObject.status;
                // Only status "S" counts as success; anything else shows the server or error
                // message as a toast.
                if ("S".equals(status))
                {
    	            JSONObject resultObject = (JSONObject)returnObject.object;
    	           	// Expects {"data": {"bill": {...}}}; a missing key throws and is reported by
    	           	// the catch as a toast.
    	           	JSONObject resultExtraData = resultObject.getJSONObject("data");                            	
                						
    				JSONObject jsonObjectBill = resultExtraData.getJSONObject("bill");
    				HH7_MAS tempBill = HH7_MAS.getBill(jsonObjectBill);
					
                 	Invtrn2EditFragment editFragment = Invtrn2EditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, tempBill);
                 	// Carries the scan settings into the edit screen.
                 	editFragment.bSCAN_FLG = bSCAN_FLG;
                 	editFragment.bSCANADDQTY = bSCANADDQTY;

                 	FragmentTransaction fragmentTransaction;
                 	fragmentTransaction = getActivity().getFragmentManager().beginTransaction(); 
					
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                 	// Replaces the list in the activity container and adds the change to the back
                 	// stack, so Back returns here with the adapter rows kept.
                 	fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, editFragment, "editFragment");
                 	fragmentTransaction.addToBackStack(null);                	
                 	fragmentTransaction.commit(); 
                }
                else
                {
                	Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();                	
                }
            }
            catch (Exception ex)
            {
            	ProgressDialogUtil.dismissProgressDialog();
            	// Parsing or transaction errors are shown to the user rather than crashing the
            	// callback.
            	Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
            	// Runs on every path, so controls are switched back on after success, failure or
            	// an exception.
            	setEnablement(true);
            }
        }
    }
    
	
    /**
     * Reloads the list by sending the stored SQL to the server and replacing the adapter rows with
     * the returned items.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> 
    {
        @Override
        protected EpbReturnObject doInBackground(Void... params) 
        {
            try 
            {
            	// Endpoint is the base URL with "getData"; the body is {"data": {"sql": sql}}.
            	String url = epbApplication.m_epbSetting.m_url + "getData";
        		JSONObject params2 = new JSONObject();
        		JSONObject paramsData = new JSONObject();
        		paramsData.put("sql", sql);
        		params2.put("data", paramsData);
                               
                String results = HttpClient.invoke(url, params2.toString());
                if (results != null && !"".equals(results))
                {
                	JSONObject jsonObject = new JSONObject(results);
            		String status = EpbFunction.getString(jsonObject.getString("status"));
            		String resultMessage = EpbFunction.getString(jsonObject.getString("message"));
                    
        	        EpbReturnObject returnObject = new EpbReturnObject();
        	        returnObject.status = status;
        	        returnObject.message = resultMessage;
        	        returnObject.object = jsonObject;
        	        return returnObject;    
                }
                else
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;                    
                }
            } 
            catch (Throwable t) 
            {
            	// Any exception, including JSON parsing errors, turns into an "F" result carrying
            	// its message.
            	String errorMessage = t.getMessage();
            	
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = errorMessage;
                return returnObject;     
            } 
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
            	ProgressDialogUtil.dismissProgressDialog();
            	
            	// With no activity the result is ignored; the dialog has already been dismissed.
            	if (getActivity() == null)
                {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                }
                else
                {	            
		            String status = returnObject.status;
		            if ("S".equals(status))		           
		            {
		            	JSONObject resultObject = (JSONObject)returnObject.object;
		            	JSONObject resultExtraData = resultObject.getJSONObject("data");
		            	// Rows come from data.item; each element is converted with
		            	// getDocumentItem, so three objects give three rows in server order.
		            	JSONArray jsonArrayItem = resultExtraData.getJSONArray("item");
		            	
		                List<Invtrn2DocumentItem> itemList = new ArrayList<Invtrn2DocumentItem>(); 
		                int size = jsonArrayItem.length();  
		                for(int i=0; i < size; i++){  
		                	JSONObject obj = jsonArrayItem.getJSONObject(i);  		                	
		                	Invtrn2DocumentItem item = Invtrn2DocumentItem.getDocumentItem(obj);
		                	itemList.add(item);  
		                }  
		
		                // The field and adapter are both replaced, so an empty array clears the
		                // list and the ListView shows its empty view.
		                EpbDataList = itemList;
		            	getAdapter().clear();
		            	getAdapter().addAll(EpbDataList); 
		            }	            	
		            else
                    {
                     	Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();                	
                    }
                }
            }
            catch (Exception ex)
            {
            	ProgressDialogUtil.dismissProgressDialog();
            	Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
            	setEnablement(true);
            }
        }
    }
    
    /**
     * Hides the no-data text, loading text and progress bar inside the given view; an id not found
     * in the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean shouldShowNoData) 
    {
    	View noDataTextView = view.findViewById(R.id.noDataTextView);
    	if (noDataTextView != null) 
    	{
    		noDataTextView.setVisibility(View.GONE);
    	}

    	View loadDataTextView = view.findViewById(R.id.loadDataTextView);
    	if (loadDataTextView != null) 
    	{
    		loadDataTextView.setVisibility(View.GONE);
    	}
    	
    	View loadDataProgressBar = view.findViewById(R.id.loadDataProcessBar);
    	if (loadDataProgressBar != null) 
    	{
    		loadDataProgressBar.setVisibility(View.GONE);
    	}
    }

	
    /**
     * Called with false before each background task starts and with true when it finishes.
     */
    private void setEnablement(boolean enabled) 
    {
    }

}
