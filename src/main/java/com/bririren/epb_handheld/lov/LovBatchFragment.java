/*
 * Shows a pick-list of stock batches for one store, stock item and five stock attributes, and
 * hands the chosen batch back to the caller. The factory stores the query criteria both in fields
 * and in the arguments bundle, and onCreate reads them back from the bundle. onCreateView builds
 * the UI and always calls query(). query() starts a QueryAsyncTask that posts an SQL text to the
 * server's getData endpoint and loads the parsed rows into the shared adapter. Tapping a row pops
 * this fragment off the back stack and then calls LovBatchInterface.onLovBatchComplete; rows,
 * filter text and blockInitialized survive recreation through the saved-instance bundle.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LovBatchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LovBatchFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Keys for the saved-instance bundle: onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private static final String KEY_EP_DATA_LIST = "epbDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_FILTER = "filter";

    /**
     * Argument keys that mirror the fields below, so the query criteria come back from the bundle
     * when the framework recreates the fragment through the empty constructor.
     */
    private static final String ARG_SOURCE = "source";
    private static final String ARG_STORE_ID = "storeId";
    private static final String ARG_STK_ID = "stkId";
    private static final String ARG_STKATTR1 = "stkattr1";
    private static final String ARG_STKATTR2 = "stkattr2";
    private static final String ARG_STKATTR3 = "stkattr3";
    private static final String ARG_STKATTR4 = "stkattr4";
    private static final String ARG_STKATTR5 = "stkattr5";
    private static final String ARG_FILTER = "filter";

    /**
     * Holds the rows on screen and the rows saved in instance state; always reach it through
     * getAdapter(), which creates it lazily.
     */
    private EpbDataAdapter adapter;
    /**
     * The latest task started by query(), kept so that the next call can cancel it before starting
     * another one.
     */
    private QueryAsyncTask queryAsyncTask;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Set only by the full factory or, failing that, in onAttach from the application context;
     * doInBackground reads the server URL and organisation id from it.
     */
    private EpbApplication epbApplication;

    //*** get from parent activity
    private String source = "";
    /**
     * Text put into the filter box when the view is built; it comes from the arguments and a saved
     * state overrides it.
     */
    private String filter = "";

    //*** get from parent activity
    private String sSTORE_ID = "";
    /**
     * Each criterion is compared for equality against the INVQTY column of the same name; a null
     * attribute is matched through nvl against '*'.
     */
    private String sSTK_ID = "";
    private String sSTKATTR1 = "";
    private String sSTKATTR2 = "";
    private String sSTKATTR3 = "";
    private String sSTKATTR4 = "";
    private String sSTKATTR5 = "";

    /**
     * Receives the selected batch; set directly by the factory and looked up again from the target
     * fragment in onCreate after recreation.
     */
    private LovBatchInterface listener = null;

    /**
     * True shows the no-data message and restores the filter text in onCreateView, false shows the
     * loading message; onCreate sets it true, and a saved state can set it back.
     */
    private boolean blockInitialized = false;

    public LovBatchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LovBatchFragment.
     */
    public static LovBatchFragment newInstance(String param1, String param2) {
        // Stores only the two plain parameters, so the fragment runs its query with empty
        // criteria.
        LovBatchFragment fragment = new LovBatchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The application object and the listener cannot go into a Bundle, so they live only in
     * fields; the strings go both into fields and into the arguments.
     */
    public static LovBatchFragment newInstance(LovBatchInterface listener, EpbApplication epbApplication, String source, String sSTORE_ID, String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5, String filter) {
        LovBatchFragment fragment = new LovBatchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE, source);
        args.putString(ARG_STORE_ID, sSTORE_ID);
        args.putString(ARG_STK_ID, sSTK_ID);
        args.putString(ARG_STKATTR1, sSTKATTR1);
        args.putString(ARG_STKATTR2, sSTKATTR2);
        args.putString(ARG_STKATTR3, sSTKATTR3);
        args.putString(ARG_STKATTR4, sSTKATTR4);
        args.putString(ARG_STKATTR5, sSTKATTR5);
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.source = source;

        fragment.sSTORE_ID = sSTORE_ID;
        fragment.sSTK_ID = sSTK_ID;
        fragment.sSTKATTR1 = sSTKATTR1;
        fragment.sSTKATTR2 = sSTKATTR2;
        fragment.sSTKATTR3 = sSTKATTR3;
        fragment.sSTKATTR4 = sSTKATTR4;
        fragment.sSTKATTR5 = sSTKATTR5;
        fragment.filter = filter;

        fragment.listener = listener;
        // Registering a Fragment listener as target lets onCreate recover it after recreation; a
        // listener that is not a Fragment is kept only in the field.
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row is read before the fragment is popped, while the adapter still holds the current
        // results.
        LovBatchItem epbData = getAdapter().getItem(position);

        //*** hide lov fragment from ui
        getActivity().getFragmentManager().popBackStack();

        //*** call back to activity
        if (listener != null) {
            // source is passed back unchanged, so a caller that opens several batch LOVs can tell
            // which one returned.
            listener.onLovBatchComplete(
                    this.source,
                    epbData.sBATCH_ID1,
                    epbData.sBATCH_ID2,
                    epbData.sBATCH_ID3,
                    epbData.sBATCH_ID4,
                    epbData.sSRN_ID
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blockInitialized = true;

        Bundle args = getArguments();
        if (args != null) {
            // The current field value serves as the default, so a key missing from the arguments
            // keeps what the factory set.
            source = args.getString(ARG_SOURCE, source);
            sSTORE_ID = args.getString(ARG_STORE_ID, sSTORE_ID);
            sSTK_ID = args.getString(ARG_STK_ID, sSTK_ID);
            sSTKATTR1 = args.getString(ARG_STKATTR1, sSTKATTR1);
            sSTKATTR2 = args.getString(ARG_STKATTR2, sSTKATTR2);
            sSTKATTR3 = args.getString(ARG_STKATTR3, sSTKATTR3);
            sSTKATTR4 = args.getString(ARG_STKATTR4, sSTKATTR4);
            sSTKATTR5 = args.getString(ARG_STKATTR5, sSTKATTR5);
            filter = args.getString(ARG_FILTER, filter);
        }
        // Only a target fragment that implements LovBatchInterface is accepted; otherwise listener
        // stays null and a tap only closes the list.
        if (listener == null && getTargetFragment() instanceof LovBatchInterface) {
            listener = (LovBatchInterface) getTargetFragment();
        }

        if (savedInstanceState != null) {
            List<LovBatchItem> epbDataList = null;
            // onSaveInstanceState stores an ArrayList of LovBatchItem, so this unchecked cast
            // matches what was saved.
            epbDataList = (List<LovBatchItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            // A missing key gives "", which replaces the filter taken from the arguments.
            filter = savedInstanceState.getString(KEY_FILTER, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lov_fragment_lov_batch, container, false);

        // get reference to the string part EditText
        EditText txtPartialName = (EditText) v.findViewById(R.id.txtFilter);

        // put cursor into the string part EditText
        ControlUtil.editTextGetFocus(txtPartialName);

        // Done, Send or the release of the Enter key all run the same query.
        txtPartialName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_SEND) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {
                    query();
                    return true;
                }
                return false;
            }
        });

        // Also catches hardware Enter releases; if both listeners fire, query() cancels the first
        // task and keeps the second.
        txtPartialName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });

        // get reference to the btnQuery Button
        ((Button) v.findViewById(R.id.btnQuery)).setOnClickListener(this);
        // get reference to the btnBack Button
        ((Button) v.findViewById(R.id.btnBack)).setOnClickListener(this);

        // get reference to the ListView
        ListView listView = (ListView) v.findViewById(R.id.listView);
        // assign adapter to the ListView
        listView.setAdapter(getAdapter());
        // register onItemClickListener
        listView.setOnItemClickListener(this);

        // List View Empty View
        listView.setEmptyView(v.findViewById(R.id.listEmptyView));
        // Chooses the loading or the no-data message before the first results arrive.
        if (!blockInitialized) {
            adjustEmptyView(v, true);
        } else {
            adjustEmptyView(v, false);
            // The filter text is put back before query() so that the query can read it from the
            // box.
            txtPartialName.setText(filter);
        }

        // let this fragment handle menu event
        setHasOptionsMenu(true);

        // Runs on every view creation, including recreation, so restored rows are replaced by
        // fresh results when the task succeeds.
        query();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save mEpbDataList
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        // save block initialized status
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);

        // The filter box is looked up through the activity, not through this fragment's own view.
        EditText txtFilter = (EditText) getActivity().findViewById(R.id.txtFilter);
        String txt = txtFilter.getText().toString();
        // save filter string
        outState.putString(KEY_FILTER, txt);
    }

    /**
     * Forwards the Uri to the host activity, and does nothing after onDetach has cleared
     * mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After recreation this field is null because only the factory sets it, so the application
        // context is used instead when it is an EpbApplication.
        if (epbApplication == null) {
            Object app = context.getApplicationContext();
            if (app instanceof EpbApplication) {
                epbApplication = (EpbApplication) app;
            }
        }
        // The host activity must implement the interaction listener, otherwise attaching throws.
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
     * Turns the filter box and both buttons on or off together; onPostExecute calls it with true
     * in its finally block.
     */
    private void setEnablement(boolean status) {
        // the fragment may already be detached from its activity
        if (getActivity() == null) {
            return;
        }

        // get reference to the String Part
        EditText strPartial = (EditText) getActivity().findViewById(R.id.txtFilter);
        strPartial.setEnabled(status);

        // get reference to the Query Button
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(status);

        // get reference to the Back Button
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(status);
    }

    /**
     * The first call needs an attached activity, because the adapter's constructor takes
     * getActivity() as its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<LovBatchItem> {
        public EpbDataAdapter() {
            // super.getView inflates lov_item_batch and fills txtBATCH_ID1 from the item's
            // toString(); getView then overwrites that text.
            super(LovBatchFragment.this.getActivity(), R.layout.lov_item_batch, R.id.txtBATCH_ID1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // let super class populate the default views first
            View v = super.getView(position, convertView, parent);
            // get item from the adapter
            LovBatchItem epbData = getItem(position);
            // get sub-views from the populated list_item
            TextView txtBATCH_ID1 = (TextView) v.findViewById(R.id.txtBATCH_ID1);
            // Every view is looked up again for each row, with no holder caching.
            TextView txtBATCH_ID2 = (TextView) v.findViewById(R.id.txtBATCH_ID2);
            TextView txtBATCH_ID3 = (TextView) v.findViewById(R.id.txtBATCH_ID3);
            TextView txtBATCH_ID4 = (TextView) v.findViewById(R.id.txtBATCH_ID4);
            TextView txtSRN_ID = (TextView) v.findViewById(R.id.txtSRN_ID);
            TextView txtSTK_QTY = (TextView) v.findViewById(R.id.txtSTK_QTY);

            // populate sub-views
            txtBATCH_ID1.setText(epbData.sBATCH_ID1);
            // Empty strings from the item leave the matching column blank.
            txtBATCH_ID2.setText(epbData.sBATCH_ID2);
            txtBATCH_ID3.setText(epbData.sBATCH_ID3);
            txtBATCH_ID4.setText(epbData.sBATCH_ID4);
            txtSRN_ID.setText(epbData.sSRN_ID);
            txtSTK_QTY.setText(epbData.sSTK_QTY);

            return v;
        }

        /**
         * Copies the rows into an ArrayList, which is Serializable, for the saved-instance bundle;
         * an empty adapter gives an empty list.
         */
        public ArrayList<LovBatchItem> collectEpbDataList() {
            ArrayList<LovBatchItem> epbDataList = new ArrayList<LovBatchItem>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * hideNoData true shows the loading text and hides the no-data text, and false does the
     * reverse; either view may be missing from the layout.
     */
    private void adjustEmptyView(View view, boolean hideNoData) {
        // adjust empty view message
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(hideNoData ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(hideNoData ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Clicks from any other view are ignored.
        if (id == R.id.btnQuery) {
            this.query();
        } else if (id == R.id.btnBack) {
            this.back();
        }
    }

    private void back() {
        // Leaves without calling the listener, so the caller receives no result.
        getActivity().getFragmentManager().popBackStack();
    }

    private void query() {
        // cancel(true) only asks the old task to stop; a result that has already been computed is
        // still delivered.
        if (this.queryAsyncTask != null) {
            this.queryAsyncTask.cancel(true);
        }
        EditText partialNameEditText = (EditText) getActivity().findViewById(R.id.txtFilter);
        String partialName = null;
        // If no filter box is found, the query runs with an empty filter, which lists every batch.
        if (partialNameEditText == null) {
            partialName = "";
        } else {
            partialName = partialNameEditText.getText().toString();
        }
        this.queryAsyncTask = new QueryAsyncTask(partialName);
        queryAsyncTask.execute();
    }

    /**
     * doInBackground runs off the UI thread and only builds a result object; onPreExecute and
     * onPostExecute run on the UI thread and handle the dialog and the adapter.
     */
    private class QueryAsyncTask extends AsyncTask<BigDecimal, Void, EpbReturnObject> {
        /**
         * Filter text captured when the task is created; an empty value means no batch filter.
         */
        private String value = "";

        public QueryAsyncTask() {
            super();
        }

        private QueryAsyncTask(String value) {
            super();
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(BigDecimal... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                //*** get server url
                String urlServer = epbApplication.m_epbSetting.m_url + "getData";

                String sql = "";
                // Each '*' placeholder in a batch or SRN column comes back to the list as an empty
                // string.
                sql += "select STK_QTY,case when BATCH_ID1='*' then '' else BATCH_ID1 end as BATCH_ID1,case when BATCH_ID2='*' then '' else BATCH_ID2 end as BATCH_ID2,case when BATCH_ID3='*' then '' else BATCH_ID3 end as BATCH_ID3,case when BATCH_ID4='*' then '' else BATCH_ID4 end as BATCH_ID4,case when SRN_ID='*' then '' else SRN_ID end as SRN_ID,to_char(ORI_IN_DATE,'YYYY-MM-DD') as ORI_IN_DATE from INVQTY";
                // Single quotes are doubled inside each quoted literal, so O'B is sent as 'O''B'.
                sql += " where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "'";
                sql += " and STORE_ID = '" + sSTORE_ID.replaceAll("'","''") + "'";
                sql += " and STK_ID = '" + sSTK_ID.replaceAll("'","''") + "'";
                // nvl turns a null literal into '*', which is matched against the stored
                // attribute.
                sql += " and STKATTR1 = nvl('" + sSTKATTR1.replaceAll("'","''") + "','*')";
                sql += " and STKATTR2 = nvl('" + sSTKATTR2.replaceAll("'","''") + "','*')";
                sql += " and STKATTR3 = nvl('" + sSTKATTR3.replaceAll("'","''") + "','*')";
                sql += " and STKATTR4 = nvl('" + sSTKATTR4.replaceAll("'","''") + "','*')";
                sql += " and STKATTR5 = nvl('" + sSTKATTR5.replaceAll("'","''") + "','*')";

                // This is an exact match: typing A1 returns only rows whose BATCH_ID1 equals A1.
                if (!"".equals(value)) {
                    sql += " and BATCH_ID1 = '" + value.replaceAll("'","''") + "'";
                }

                // Oldest ORI_IN_DATE first.
                sql += " order by ORI_IN_DATE";

                //*** create request data object
                JSONObject jsonObject = new JSONObject();

                // The request body has the form {"data":{"sql":"select ..."}}.
                JSONObject jsonDataObject = new JSONObject();
                jsonDataObject.put("sql", sql);

                jsonObject.put("data", jsonDataObject);

                //*** call server side
                String results = HttpClient.invoke(urlServer, jsonObject.toString());

                // A null or empty response becomes status "F" with the no-network message.
                if (results != null && !"".equals(results)) {
                    // parse the result as JSON
                    JSONObject resultObject = new JSONObject(results);

                    // getString throws if status or message is missing, and the catch below turns
                    // that into status "F".
                    String status = EpbFunction.getString(resultObject.getString("status"));
                    String message = EpbFunction.getString(resultObject.getString("message"));

                    // create the return object
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole response is kept so that onPostExecute can read data.item from it.
                    epbReturnObject.object = resultObject;
                } else {
                    // create the return object
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                }

            } catch (Throwable e) {
                // catch exceptions
                final String message = e.getMessage();
                // create the return object
                epbReturnObject = new EpbReturnObject();
                // Any Throwable, including a JSON error or a null field, becomes status "F" with
                // the exception's message, which may be null.
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(LovBatchFragment.this.getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // based on the return data
                final Context context = LovBatchFragment.this.getActivity();
                // The fragment has left its activity, so the results are dropped and only a log
                // line is written.
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // Only status "S" counts as success; anything else shows the message.
                    if ("S".equals(epbReturnObject.status)) {

                        //*** extract data from json
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        // The expected shape is {"data":{"item":[{...},...]}}; a missing key
                        // throws into the catch below.
                        jsonObject = jsonObject.getJSONObject("data");

                        JSONArray jsonArray = jsonObject.getJSONArray("item");

                        List<LovBatchItem> epbDataList = new ArrayList<>();

                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            // create an object to hold the value
                            LovBatchItem epbData = new LovBatchItem();
                            //*** do mapping
                            epbData.sBATCH_ID1 = item.optString("BATCH_ID1", "");
                            epbData.sBATCH_ID2 = item.optString("BATCH_ID2", "");
                            epbData.sBATCH_ID3 = item.optString("BATCH_ID3", "");
                            epbData.sBATCH_ID4 = item.optString("BATCH_ID4", "");
                            epbData.sSRN_ID = item.optString("SRN_ID", "");
                            epbData.sSTK_QTY = item.optString("STK_QTY", "");
                            // add into the data list
                            epbDataList.add(epbData);
                        }

                        // clear the old data list
                        LovBatchFragment.this.getAdapter().clear();
                        // add the new data list into the adapter
                        LovBatchFragment.this.getAdapter().addAll(epbDataList);

                        // set block initialized
                        LovBatchFragment.this.blockInitialized = true;

                        // adjust empty view
                        View rootView = getView();
                        if (rootView != null) {
                            adjustEmptyView(rootView, false);
                        }
                    } else {
                        // On failure, the server or exception message is shown and focus goes back
                        // to the filter box for another try.
                        Toast.makeText(context, epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // get reference to the String Part
                        EditText strPartial = (EditText) getActivity().findViewById(R.id.txtFilter);
                        if (strPartial != null) {
                            ControlUtil.editTextGetFocus(strPartial);
                        }
                    }
                }
            } catch (Exception ex) {
                // Parsing errors land here: the dialog is dismissed again and the exception
                // message is shown in a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(LovBatchFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // enable the controls again
                LovBatchFragment.this.setEnablement(true);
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
         * Implemented by the host activity; onAttach throws when it is missing.
         */
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reports IME_ACTION_DONE as handled without running a query; every other action returns
        // false.
        boolean handledResult = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handledResult = true;
        }
        return handledResult;
    }
}
