/*
 * Shows a searchable pick list made of a filter box, query and back buttons, and a list of rows
 * loaded from a server. Each query cancels any running QueryAsyncTask and builds a SQL statement
 * chosen by the type string and narrowed by the filter text. It posts that statement as JSON to
 * the server's getData endpoint and, on success, refills the one shared adapter. Tapping a row
 * pops this fragment off the back stack and passes the row's fields, with source and type, to the
 * LovInterface listener. The adapter rows, the initialized flag and the filter text survive
 * recreation through the saved-instance bundle.
 */
package com.bririren.epb_handheld.lov;

import android.app.Fragment;
import android.content.Context;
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

public class LovFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constants.
     */
    private static final String KEY_EP_DATA_LIST = "epbDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_FILTER = "filter";
    /**
     * Created lazily by getAdapter, which reads padFlg from epbApplication, so epbApplication must
     * be set before the first call.
     */
    private EpbDataAdapter adapter;
    /**
     * Holds the latest query only; query() cancels it before starting a new one, so an older
     * result never replaces a newer one.
     */
    private QueryAsyncTask queryAsyncTask;
    /**
     * Set by the listener factory; onCreate falls back to the activity's application when the
     * system recreates the fragment and this field is still null.
     */
    private EpbApplication epbApplication;

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * Callers set these public fields before a query runs: whId feeds the BIN and WHZONE
     * statements, shopId feeds SHOPEMP, and STKATTR1_ID and STKATTR2_ID feed STKATTR1 and
     * STKATTR2.
     */
    public String whId = "";
    public String shopId = "";
    public String STKATTR1_ID="";
    public String STKATTR2_ID="";
    /**
     * source is only echoed back to the listener, while type selects the SQL statement; both are
     * also kept in the arguments so they outlive recreation.
     */
    private String source = "";
    private String type = "";
    /**
     * Starting filter text, replaced by the saved text on restore; query() reads it only when it
     * cannot find the txtFilter view.
     */
    private String filter = "";
    /**
     * Receives the chosen row. It is not kept in the arguments, so after recreation onCreate can
     * recover it only from the target fragment.
     */
    private LovInterface listener = null;

    /**
     * When false, the empty view shows the loading text and progress bar; when true, it shows the
     * no-data text.
     */
    private boolean blockInitialized = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LovFragment.
     */
    public static LovFragment newInstance(String param1, String param2) {
        LovFragment fragment = new LovFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fields are assigned directly on the new instance; only source and type go into the arguments
     * bundle.
     */
    public static LovFragment newInstance(LovInterface listener,EpbApplication epbApplication,
                                          String source, String type, String filter) {
        LovFragment fragment = new LovFragment();
        Bundle args = new Bundle();
        args.putString("source", source);
        args.putString("type", type);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.source = source;
        fragment.type = type;
        fragment.filter = filter;
        fragment.listener = listener;
        // Registering a Fragment listener as target lets onCreate find it again after the system
        // recreates this fragment; the request code 0 is not read in this code.
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }
        return fragment;
    }

    public LovFragment() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter directly because no header views are added to the list.
        LovItem epbKeyValue = getAdapter().getItem(position);
        // The pop is requested before the listener runs, so the listener cannot stop this fragment
        // from closing.
        getActivity().getFragmentManager().popBackStack();
        if (listener != null) {
            // ref3 is forwarded as LovItem holds it; onPostExecute in this code fills only id,
            // name, ref1 and ref2.
            listener.onLovComplete(source, type,epbKeyValue.id, epbKeyValue.name,epbKeyValue.ref1,epbKeyValue.ref2,epbKeyValue.ref3);
        }
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // epbApplication must be non-null before getAdapter or onCreateView read m_epbSetting.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (getArguments() != null) {
            source = getArguments().getString("source", source);
            type = getArguments().getString("type", type);
        }
        // Only a target fragment that implements LovInterface can become the listener; otherwise
        // row taps notify no one.
        if (listener == null && getTargetFragment() instanceof LovInterface) {
            listener = (LovInterface) getTargetFragment();
        }
        // Set before the saved-state check so a fresh fragment counts as initialized; a restored
        // bundle overrides it, and a missing key yields false.
        blockInitialized = true;
		if (savedInstanceState != null) {
            // Unchecked cast; the bundle holds the ArrayList that collectEpbDataList produced in
            // onSaveInstanceState.
            List<LovItem> collectionList = (List<LovItem>) savedInstanceState
                    .getSerializable(LovFragment.KEY_EP_DATA_LIST);
            if (collectionList != null) {
                getAdapter().clear();
                getAdapter().addAll(collectionList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            filter = savedInstanceState.getString(KEY_FILTER, "");
		}	
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // padFlg chooses the tablet layout; both layouts must contain every id looked up below, or
        // the casts and setters fail.
        if (epbApplication.m_epbSetting.padFlg){
            rootView = inflater.inflate(R.layout.lov_fragment_lov_pad, container, false);
        }else{
            rootView = inflater.inflate(R.layout.lov_fragment_lov, container, false);
        }

        EditText editText = (EditText) rootView.findViewById(R.id.txtFilter);
        ControlUtil.editTextGetFocus(editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Fires on IME send or done, or on a hardware Enter key only at ACTION_UP, so a
                // down-and-up press does not run two queries.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    query();
                    return true;
                }
                return false;
            }
        });
        // Covers Enter keys delivered as key events; if both listeners react to one press, the
        // second query() cancels the first task, so only one result is applied.
        editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
					query();
					return true;
				}
				return false;
			}
		});
		
		Button button = (Button) rootView.findViewById(R.id.btnQuery);
		button.setOnClickListener(this);
        button = (Button) rootView.findViewById(R.id.btnBack);
        button.setOnClickListener(this);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View noDataView = rootView.findViewById(R.id.listEmptyView);
        listView.setEmptyView(noDataView);
        // After a restore with the flag false, the loading text and bar stay visible until a query
        // succeeds.
        if (!blockInitialized) {
            adjustEmptyView(rootView, true);
        }else{
            adjustEmptyView(rootView, false);
            // During onCreateView the root view may not yet be attached, so query() below can fail
            // to find txtFilter through the activity and then uses the filter field restored here.
            editText.setText(filter);
        }
        setHasOptionsMenu(true); // 項目中能夠存在menu
        // A query runs on every view creation, including after restore, so restored rows are
        // replaced once that query succeeds.
        query();
		return rootView;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Rows are stored as an ArrayList through putSerializable, which needs LovItem to be
		// Serializable.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
		// The filter text is read through the activity, so the view must still be present when
		// state is saved.
		outState.putString(KEY_FILTER,((EditText) getActivity().findViewById(R.id.txtFilter)).getText().toString());
    }

    public void onButtonPressed(Uri uri) {
        // Forwards to the hosting activity; nothing in this code calls this method.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener or attaching throws, even
        // when a LovInterface listener was supplied.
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
     * Looks controls up through the activity, so it acts on whichever txtFilter, btnQuery and
     * btnBack views the activity currently shows.
     */
    private void setEnablement(boolean flg) {
        EditText editText = (EditText) getActivity().findViewById(
                R.id.txtFilter);
        editText.setEnabled(flg);
        Button button = (Button) getActivity().findViewById(R.id.btnQuery);
        button.setEnabled(flg);
        button = (Button) getActivity().findViewById(R.id.btnBack);
        button.setEnabled(flg);
    }

    /**
     * Returns one lazily built instance that the list view, saved state and query results all
     * share; the padFlg value at first call fixes the row layout.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        if (epbApplication.m_epbSetting.padFlg) {
            adapter = new EpbDataAdapter(R.layout.lov_item_pad);
        } else {
            adapter = new EpbDataAdapter(R.layout.lov_item);
        }
        return adapter;
    }

    /**
     * For example, a true argument hides noDataTextView and shows loadDataTextView and
     * loadDataProcessBar, while false does the reverse; each view is skipped if the layout lacks
     * it.
     */
    private void adjustEmptyView(View rootView, boolean blockProgressBar) {
        View textView = rootView.findViewById(R.id.noDataTextView);
        if (textView != null) {
            textView.setVisibility(blockProgressBar ? View.GONE : View.VISIBLE);
        }
        textView = rootView.findViewById(R.id.loadDataTextView);
        if (textView != null) {
            textView.setVisibility(blockProgressBar ? View.VISIBLE : View.GONE);
        }
        textView = rootView.findViewById(R.id.loadDataProcessBar);
        if (textView != null) {
            textView.setVisibility(blockProgressBar ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Click Event
     */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnQuery){
		    query();
		}else if (id == R.id.btnBack){
			back();
		}	
	}
    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }
	
	private void query(){
        if (queryAsyncTask != null){
            // cancel(true) makes AsyncTask skip the old task's onPostExecute, so its rows never
            // reach the adapter.
            queryAsyncTask.cancel(true);
        }
        EditText editText = (EditText) getActivity().findViewById(R.id.txtFilter);
        // Prefers the live filter box; if it is not found, the filter field is used, and a null
        // filter becomes an empty string.
        String value = (editText != null) ? editText.getText().toString() : (filter == null ? "" : filter);
        // The task copies type and the filter text when it is built, so later edits do not change
        // a query that is already running.
        queryAsyncTask = new QueryAsyncTask(type, value);
        queryAsyncTask.execute();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Consumes only IME_ACTION_DONE and returns false for every other action.
		if(actionId == EditorInfo.IME_ACTION_DONE){
			return true;
		}
		return false;
	}

    private class EpbDataAdapter extends ArrayAdapter<LovItem> {
        public EpbDataAdapter(int resource) {
            // R.id.txtId is the text view ArrayAdapter fills with the item's toString; getView
            // then overwrites it with the id.
            super(LovFragment.this.getActivity(), resource, R.id.txtId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super handles view recycling; all four text fields are set on every call, so a
            // recycled row never keeps the previous item's text.
            View view = super.getView(position, convertView, parent);
            LovItem item = getItem(position);
            TextView txtId = (TextView) view.findViewById(R.id.txtId);
            TextView txtName = (TextView) view.findViewById(R.id.txtName);
            TextView txtRef1 = (TextView) view.findViewById(R.id.txtRef1);
            TextView txtRef2 = (TextView) view.findViewById(R.id.txtRef2);
            txtId.setText(item.id);
            txtName.setText(item.name);
            txtRef1.setText(item.ref1);
            txtRef2.setText(item.ref2);
            return view;
        }

        /**
         * Copies the items into a new ArrayList in adapter order; an empty adapter yields an empty
         * list.
         */
        public ArrayList<LovItem> collectEpbDataList() {
            ArrayList<LovItem> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }

            return list;
        }
    }
    /**
     * Builds and sends the request on a background thread, then applies the answer on the UI
     * thread; the BigDecimal parameters are not read.
     */
    private class QueryAsyncTask extends AsyncTask<BigDecimal, Void, EpbReturnObject> {
        private String value = "";
        private String type = "";

        private QueryAsyncTask(String type, String value) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(BigDecimal... params) {
            try {
                // The endpoint is the configured base URL with getData appended, so m_url must end
                // where that suffix belongs.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                String result = null;
                // Every branch aliases the key column to ID and the display column to NAME, and
                // some add REF1 or REF2, because onPostExecute reads those keys. Single quotes in
                // the filter are doubled so the text stays inside one literal: O'Brien becomes
                // '%O''Brien%', which matches any id or name containing O'Brien.
                if ("DEPT".equals(type)) {
                    result = "select DEPT_ID as ID,NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and (DEPT_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by DEPT_ID";
                } else if ("EMP".equals(type)) {
                    result = "select EMP_ID as ID,NAME from EP_EMP where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and (EMP_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by EMP_ID";
                } else if ("SHOPEMP".equals(type)) {
                    // Joins the shop's employee list to the employee table, so shopId must be set
                    // before a SHOPEMP query.
                    result = "select B.EMP_ID as ID,B.NAME from POS_SHOP_EMP A,EP_EMP B where A.ORG_ID = B.ORG_ID and A.EMP_ID = B.EMP_ID and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and A.SHOP_ID = '" + shopId.replace("'", "''") + "' and B.STATUS_FLG = 'A' and (B.EMP_ID like '%" + value.replace("'","''") + "%' or B.NAME like '%" + value.replace("'","''") + "%') order by B.EMP_ID";
                } else if ("SUPP".equals(type)) {
                    result = "select SUPP_ID as ID,NAME from supplier where status_flg = 'A' and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and (SUPP_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by SUPP_ID";
                } else if ("SUPPSJRNS".equals(type)) {
                    result = "select SUPP_ID as ID,NAME from supplier where status_flg = 'A' and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and (SUPP_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') and REF1 = 'Y' order by SUPP_ID";
                } else if ("STORE".equals(type)) {
                    result = "select STORE_ID as ID,NAME from STOREMAS where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and (STORE_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by STORE_ID";
                } else if ("STORE_LOC".equals(type)) {
                    // Filters by the user's locId through STOREMAS_LOC, not by organization;
                    // STORE1 adds the STORE_TYPE exclusion on the same join.
                    result = "select A.STORE_ID as ID,A.NAME from STOREMAS A,STOREMAS_LOC B where A.STORE_ID = B.STORE_ID"
                            + " AND  B.LOC_ID = '"+ epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") + "' and A.STATUS_FLG = 'A' and (A.STORE_ID like '%" + value.replace("'","''") + "%' or A.NAME like '%" + value.replace("'","''") + "%') order by A.STORE_ID";
                } else if ("STORE1".equals(type)) {
                    result = "select A.STORE_ID as ID,A.NAME from STOREMAS A,STOREMAS_LOC B where A.STORE_ID = B.STORE_ID"
                            + " AND  B.LOC_ID = '"+ epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") + "' and A.STATUS_FLG = 'A' AND A.STORE_TYPE <> 'I' and (A.STORE_ID like '%" + value.replace("'","''") + "%' or A.NAME like '%" + value.replace("'","''") + "%') order by A.STORE_ID";
                } else if ("STORE2".equals(type)) {
                    result = "select STORE_ID as ID,NAME from STOREMAS where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' AND STORE_TYPE <> 'I' and (STORE_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by STORE_ID";
                } else if ("TAKE".equals(type)) {
                    // Uppercases both the columns and the filter, so matching ignores case: a
                    // filter of ab becomes '%AB%' and matches across six columns, with the date
                    // compared as YYYY-MM-DD text.
                    result = "SELECT TAKE_ID as ID,NAME,REMARK,TAKE_TYPE,TO_CHAR(LOCK_DATE,'YYYY-MM-DD'),LOCK_USER_ID FROM STKTAKEPLAN WHERE (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' AND (LOC_ID IS NULL OR LOC_ID = '' OR LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "') AND STATUS_FLG = 'A' ) AND (UPPER(TAKE_ID)  LIKE '%" + value.toUpperCase().replace("'", "''") + "%' OR UPPER(NAME)  LIKE '%" + value.toUpperCase().replace("'", "''") + "%' OR UPPER(REMARK)  LIKE '%" + value.toUpperCase().replace("'", "''") + "%' OR UPPER(TAKE_TYPE)  LIKE '%" + value.toUpperCase().replace("'", "''") + "%' OR UPPER(TO_CHAR(LOCK_DATE,'YYYY-MM-DD'))  LIKE '%" + value.toUpperCase().replace("'", "''") + "%' OR UPPER(LOCK_USER_ID)  LIKE '%" + value.toUpperCase().replace("'", "''") + "%' ) and STATUS_FLG = 'A' ORDER BY TAKE_ID ASC";
                } else if ("WH".equals(type)) {
                    result = "SELECT WH_ID as ID,NAME FROM WHMAS where (WH_ID like '%" + value.replace("'","''") + "%'" + " or NAME like '%" + value.replace("'","''") + "%') order by WH_ID";
                } else if ("ZONE".equals(type)) {
                    result = "SELECT ZONE_ID as ID,NAME FROM EP_ZONE where (ZONE_ID like '%" + value.replace("'","''") + "%'" + " or NAME like '%" + value.replace("'","''") + "%') order by ZONE_ID";
                } else if ("BIN".equals(type)) {
                    // Uses WHBIN_ID for both ID and NAME, so the list shows the bin code twice;
                    // whId restricts the bins to one warehouse.
                    result = "SELECT WHBIN_ID as ID,WHBIN_ID as NAME FROM WHBINMAS where WHBIN_ID like '%" + value.replace("'","''") + "%'" + " and WH_ID = '" + whId.replace("'","''") + "' and STATUS_FLG = 'A' order by WHBIN_ID";
                } else if ("WHOWNER".equals(type)) {
                    result = "SELECT WHOWNER_ID as ID,NAME FROM WHOWNER where WHOWNER_ID like '%" + value.replace("'","''") + "%' order by WHOWNER_ID";
                } else if ("WHZONE".equals(type)) {
                    result = "SELECT WHZONE_ID as ID,NAME FROM WHZONEMAS where WHZONE_ID like '%" + value.replace("'","''") + "%'" + " and WH_ID = '" + whId.replace("'","''") + "' order by WHZONE_ID";
                } else if ("PURTYPE".equals(type)) {
                    result = "select PURTYPE_ID as ID,NAME from PURTYPE where (ORG_ID is null or ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "') and (PURTYPE_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by PURTYPE_ID";
                } else if ("PROJ".equals(type)) {
                    result = "select PROJ_ID as ID,NAME from PROJMAS where (ORG_ID is null or ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "') and (PROJ_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by PROJ_ID";
                } else if ("PALLETTYPE".equals(type)) {
                    result = "select PALLET_TYPE as ID,NAME,CONTAINER_FLG as REF1 from PALLETTYPE where (PALLET_TYPE like '%" + value.replace("'","''") + "%'" + " or NAME like '%" + value.replace("'","''") + "%') order by PALLET_TYPE";
                } else if ("CONTAINER".equals(type)) {
                    result = "select CONTAINER_ID as ID,DESCRIPTION as NAME from CONTAINER where STATUS_FLG = 'A' and (CONTAINER_ID like '%" + value.replace("'","''") + "%'" + " or DESCRIPTION like '%" + value.replace("'","''") + "%') order by CONTAINER_ID";
                } else if ("GLANAID01".equals(type)) {
                    result = "select code as ID,NAME from glana_dtl where glana_id = 'GLANAID01' and (code like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by code";
                } else if ("GLANAID02".equals(type)) {
                    result = "select code as ID,NAME from glana_dtl where glana_id = 'GLANAID02' and (code like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by code";
                } else if ("SALETYPE".equals(type)) {
                    // SALETYPE, INVMOVE_OUT and INVTRNTYPE ignore the filter text and always
                    // return their full list.
                    result = "select SALETYPE_ID as ID,NAME from SALETYPE where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' order by SALETYPE_ID";
                } else if ("INVMOVE_OUT".equals(type)) {
                    result = "select INVMOVE_ID as ID,NAME from INVMOVE where MOVE_FLG = 'O' and SYS_FLG = 'N' order by INVMOVE_ID";
                } else if ("INVTRNTYPE".equals(type)) {
                    result = "select INVTRNTYPE_ID as ID,NAME from INVTRNTYPE where (ORG_ID is null or ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "')" + " order by INVTRNTYPE_ID";
                } else if ("CUST".equals(type)) {
                    result = "select CUST_ID as ID,NAME from CUSTOMER where status_flg = 'A' and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and (CUST_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by CUST_ID";
                } else if ("USER_LOC".equals(type)) {
                    // The user id Admin or a set adminFlg lists every location with its
                    // organization in REF1 and REF2; other users see only locations linked to them
                    // in ep_user_loc. Neither statement uses the filter.
                    if("Admin".equals(epbApplication.m_epbInfo.m_epbUser.userId)||epbApplication.m_epbInfo.m_epbUser.adminFlg){
                        result = "select a.LOC_ID as ID,a.NAME,b.ORG_ID as REF1,b.name AS REF2 from EP_LOC a,EP_ORG b where a.org_ID= b.org_ID ";
                    }else{
                        result = "select a.LOC_ID as ID,a.NAME,b.ORG_ID as REF1,b.name AS REF2 " + "from "
                                + "EP_LOC a,"
                                + "EP_ORG b,"
                                + "ep_user_loc c where "
                                + "a.org_ID= b.org_ID "
                                + "and a.loc_id = c.loc_id and c.user_id='"+epbApplication.m_epbInfo.m_epbUser.userId.replaceAll("'","''")+"'";
                    }
                } else if ("USER".equals(type)) {
                    result = "select USER_ID as ID,NAME from EP_USER where status_flg = 'A' and (USER_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by USER_ID";
                } else if ("EMAIL_USER".equals(type)) {
                    // Combines active users marked U with user groups marked G into one list; REF1
                    // carries that marker so the caller can tell them apart.
                    result = "select USER_ID as ID,NAME,TYPE as REF1 from (" +
                            "SELECT USER_ID, NAME, 'U' as TYPE FROM EP_USER WHERE STATUS_FLG = 'A'" +
                            " UNION ALL " +
                            "SELECT USER_GROUP_ID as USER_ID, NAME,'G' as TYPE FROM EP_USER_GROUP) where (upper(USER_ID) like '%" + value.toUpperCase().replace("'", "''") + "%' or upper(NAME) like '%" + value.toUpperCase().replace("'", "''") + "%') order by USER_ID";
                }else if ("STKATTR1".equals(type)) {
                    result = "select STKATTR1 as ID,NAME from STKATTR1_DTL where STKATTR1_ID = '" + STKATTR1_ID.replace("'","''") + "' and (upper(STKATTR1) like '%" + value.toUpperCase().replace("'","''") + "%' or upper(NAME) like '%" + value.toUpperCase().replace("'","''") + "%') order by STKATTR1";
                }else if ("STKATTR2".equals(type)) {
                    result = "select STKATTR2 as ID,NAME from STKATTR2_DTL where STKATTR2_ID = '" + STKATTR2_ID.replace("'","''") + "' and (upper(STKATTR2) like '%" + value.toUpperCase().replace("'","''") + "%' or upper(NAME) like '%" + value.toUpperCase().replace("'","''") + "%') order by STKATTR2";
                }
                // TRUCK and DRIVER are separate if statements; since one type equals at most one
                // string, they act as further branches. A type matching no branch leaves result
                // null.
                if ("TRUCK".equals(type)) {
                    result = "select TRUCK_ID as ID,NAME from TRUCKMAS where (TRUCK_ID like '%" + value.replace("'","''") + "%' or NAME like '%" + value.replace("'","''") + "%') order by TRUCK_ID";
                }
                if ("DRIVER".equals(type)) {
                    result = "select DRIVER_ID as ID,NAME from DRIVERMAS where (DRIVER_ID like '%" + value.replace("'", "''") + "%' or NAME like '%" + value.replace("'", "''") + "%') order by DRIVER_ID";
                }

                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", result);
                root.put("data",data);
                // The body has the shape {"data":{"sql":...}}, and the reply is parsed below as
                // JSON.
                String response = HttpClient.invoke(url, root.toString());
                // A null or empty reply becomes status F with the network message, without any
                // parsing.
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(response);
                // getString throws a JSONException when status or message is missing, and the
                // catch below turns it into status F.
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown here on the UI thread and dismissed first thing in onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // Dismissed before the detach check so the dialog does not stay up after the
                // fragment leaves.
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is detached, UI updates are skipped and the finally block's own
                // check also skips setEnablement.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only status S counts as success. Each element of data.item becomes a LovItem,
                // and a missing ID, NAME, REF1 or REF2 key becomes an empty string.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject)epbReturnObject.object;
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray arrayItem = data.getJSONArray("item");
                    List<LovItem> list = new ArrayList<LovItem>();
                    int size = arrayItem.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject itemJson = arrayItem.getJSONObject(i);
                        LovItem epbKeyValue = new LovItem();
                        epbKeyValue.id = itemJson.optString("ID", "");
                        epbKeyValue.name = itemJson.optString("NAME", "");
                        epbKeyValue.ref1 = itemJson.optString("REF1", "");
                        epbKeyValue.ref2 = itemJson.optString("REF2", "");
                        list.add(epbKeyValue);
                    }
                    // The whole list is replaced rather than appended to, so an empty item array
                    // clears the rows.
                    getAdapter().clear();
                    getAdapter().addAll(list);

                    // After the first success, an empty result shows the no-data text instead of
                    // the loading bar.
                    blockInitialized = true;
                    View rootView = getView();
                    if (rootView != null) {
                        adjustEmptyView(rootView, false);
                    }
                } else {
                    // On failure the previous rows stay in place; the message is shown and focus
                    // returns to the filter box for another try.
                    Toast.makeText(getActivity(), epbReturnObject.message,
                            Toast.LENGTH_LONG).show();
                    EditText editText = (EditText) getActivity().findViewById(
                            R.id.txtFilter);
                    if (editText != null) {
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
            } catch (Exception ex) {
                // Reached when a success reply lacks data or item, or has a malformed element; the
                // rows already in the adapter stay as they were.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG).show();
            } finally {
                // the activity may already be gone when the task finishes
                if (getActivity() != null) {
                    // Runs after success, failure and exceptions alike, so the filter and buttons
                    // are always re-enabled while the fragment is attached.
                    setEnablement(true);
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The host activity must implement this, because onAttach throws otherwise.
         */
        void onFragmentInteraction(Uri uri);
    }
}
