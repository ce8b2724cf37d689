/*
 * Lists batch picklist documents, lets the user re-run the list query, and on a tap imports the
 * chosen document and opens it for editing. The starting list and query text come from newInstance
 * and go into the adapter the first time the view is built. Refresh posts the stored SQL to the
 * server's getData endpoint and replaces the adapter contents with the rows it returns. A tap
 * posts the document to importHH7, builds an HH7_MAS bill from the reply, and swaps in a
 * BatchPicklistEditFragment that inherits this fragment's scan, store and warehouse settings. Both
 * server calls show a progress dialog and disable the list until they finish, and the list plus
 * most settings are carried across recreation through saved instance state.
 */
package com.bririren.epb_handheld.batchpicklist;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BatchPicklistQueryListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BatchPicklistQueryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BatchPicklistQueryListFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, CommonInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Supplies the server base URL and the logged-in user fields used in requests. It is set by
     * newInstance and then taken again from the host activity in onCreate.
     */
    private EpbApplication epbApplication;

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed forwards only while attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Starting rows passed to newInstance and replaced after each successful query. It is not put
     * in the arguments bundle, so after recreation the adapter is filled from saved state instead.
     */
    private List<BatchPicklistDocumentItem> EpbDataList;

    private EpbDataAdapter adapter;

    /**
     * Query text sent as-is to getData on every refresh. It is kept in the arguments so it
     * survives recreation.
     */
    private String sql;

    /**
     * These flags and the store and warehouse values are copied onto the edit fragment when a
     * document opens. Only the four booleans, sWH_ID and sSTORE_ID are written to saved state, so
     * the two name fields return to "" after recreation.
     */
    public boolean bSCAN_FLG = false;
    public boolean bSCAN_NEXT = false;
    public boolean bBATCHCONT = true;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public boolean bOVERQTY = false;
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";

    /**
     * The edit fragment receives this fragment as its CommonInterface, so its callback re-runs the
     * list query here.
     */
    @Override
    public void onReturn() {
        this.refresh();
    }

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Makes sure the starting EpbDataList goes into the adapter only once. Later onCreateView
     * calls, such as returning from the back stack, keep the current rows instead of resetting
     * them.
     */
    private boolean blockInitialized = false;

    /**
     * Tracked so that a new tap or refresh can cancel the request still running.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    private QueryAsyncTask queryAsyncTask = null;

    /**
     * The three strings go into the arguments bundle so they survive recreation. They are also set
     * directly on the fields, together with the application object and list, which the bundle does
     * not hold.
     */
    public static BatchPicklistQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<BatchPicklistDocumentItem> EpbDataList, String sql) {
        BatchPicklistQueryListFragment fragment = new BatchPicklistQueryListFragment();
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

    public BatchPicklistQueryListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes the adapter's current rows, which may come from the starting list, restored
        // state or the latest query.
        BatchPicklistDocumentItem item = getAdapter().getItem(pos);
        beginEditFun(item);
    }

    /**
     * cancel(true) asks the earlier task to stop, and a cancelled AsyncTask does not run
     * onPostExecute. Only the latest tap can therefore navigate to an edit screen.
     */
    private void beginEditFun(BatchPicklistDocumentItem item) {
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }

        editStartAsyncTask = new EditStartAsyncTask(this, item);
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

    /**
     * Removes the top back-stack entry of the activity's fragment manager, returning to whatever
     * screen was there before.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Uses the same cancel-then-replace pattern as beginEditFun, so overlapping refreshes do not
     * both rewrite the list.
     */
    private void refresh() {
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument lookups fall back to the current field values, so a key missing from the
        // bundle keeps what newInstance set.
        epbApplication = (EpbApplication) getActivity().getApplication();
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        sql = getArguments().getString("sql", sql);

        if (savedInstanceState != null) {
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            bSCAN_NEXT = savedInstanceState.getBoolean("bSCAN_NEXT", bSCAN_NEXT);
            bBATCHCONT = savedInstanceState.getBoolean("bBATCHCONT", bBATCHCONT);
            bOVERQTY = savedInstanceState.getBoolean("bOVERQTY", bOVERQTY);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
            sSTORE_ID = savedInstanceState.getString("sSTORE_ID", sSTORE_ID);
            // getAdapter builds the adapter here with getActivity(), which is available because
            // onAttach runs before onCreate.
            List epDataList = (List) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // Restored so that onCreateView does not overwrite the restored rows with EpbDataList,
            // which is not kept across recreation.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view_ = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        Button refreshButton = (Button) view_.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);

        Button backButton = (Button) view_.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        ListView dataFragmentListView = (ListView) view_.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        // The list shows this view whenever the adapter holds no rows, such as after a query
        // returns an empty item array.
        dataFragmentListView.setEmptyView(view_.findViewById(R.id.dataFragmentListEmptyView));

        // True after the first build or after restoring from saved state, so in both cases the
        // adapter keeps its current contents.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
        }

        // Hides every placeholder inside the empty area, whatever the flag passed.
        adjustEmptyView(view_, false);

        return view_;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores a copy of the adapter's rows in display order, so every BatchPicklistDocumentItem
        // must be Serializable for the bundle write to work.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
        outState.putBoolean("bSCAN_NEXT", bSCAN_NEXT);
        outState.putBoolean("bBATCHCONT", bBATCHCONT);
        outState.putBoolean("bOVERQTY", bOVERQTY);
        outState.putString("sWH_ID", sWH_ID);
        outState.putString("sSTORE_ID", sSTORE_ID);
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
        // A host activity that does not implement the listener fails at attach time with a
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Creates the adapter lazily, once per fragment instance. The same object is shared by the
     * state restore, the ListView and the query task.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        adapter = new EpbDataAdapter();

        return adapter;
    }

    // Hides all placeholder views of the empty list area
    private void adjustEmptyView(View view_, boolean loading) {

        View noDataTextView = view_.findViewById(R.id.noDataTextView);
        if (noDataTextView != null)
            noDataTextView.setVisibility(View.GONE);

        View loadDataTextView = view_.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null)
            loadDataTextView.setVisibility(View.GONE);

        View loadDataProcessBar = view_.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null)
            loadDataProcessBar.setVisibility(View.GONE);

    }

    /**
     * Finds the list through the activity's view tree, not the fragment's own view. It returns
     * quietly if the fragment is detached or the list is not found.
     */
    private void setEnablement(final boolean enabled) {

        if (getActivity() == null)
            return;
        ListView dataFragmentListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (dataFragmentListView != null)
            dataFragmentListView.setEnabled(enabled);
    }

    /**
     * Binds each row with the document item layout. super.getView handles view recycling and first
     * fills txtDOC_ID from the item's toString, then getView below overwrites it with the four
     * fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<BatchPicklistDocumentItem> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.batchpicklist_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            BatchPicklistDocumentItem epbDataItem = getItem(position);

            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txtOUR_REF = (TextView) view.findViewById(R.id.txtOUR_REF);
            TextView txtACC_NAME = (TextView) view.findViewById(R.id.txtACC_NAME);

            txtDOC_ID.setText(epbDataItem.docId);
            txtDOC_DATE.setText(epbDataItem.docDate);
            txtOUR_REF.setText(epbDataItem.ourRef);
            txtACC_NAME.setText(epbDataItem.accName);
            return view;
        }

        /**
         * Copies the current items into a new ArrayList so the bundle gets a Serializable list. An
         * empty adapter gives an empty list.
         */
        public ArrayList<BatchPicklistDocumentItem> collectEpbDataList() {
            ArrayList<BatchPicklistDocumentItem> re = new ArrayList<BatchPicklistDocumentItem>();

            for (int i = 0; i < this.getCount(); i++) {
                re.add(this.getItem(i));
            }
            return re;
        }
    }

    /**
     * Holds the CommonInterface passed on to the edit fragment, so closing the edit can trigger
     * onReturn here.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final CommonInterface commonInterface;
        private final BatchPicklistDocumentItem documentItem;

        private EditStartAsyncTask(CommonInterface commonInterface, BatchPicklistDocumentItem documentItem) {
            this.commonInterface = commonInterface;
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended directly, so the stored base URL must already end
                // with its path separator.
                String url = epbApplication.m_epbSetting.m_url + "importHH7";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The request wraps these fields under a top-level "data" key, and the four ref
                // fields are always sent empty.
                jsonData.put("appCode", sAPP_CODE);
                jsonData.put("type", "IMPORT_PICKLIST7");
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("srcDocId", documentItem.docId);
                jsonData.put("srcRecKey", documentItem.recKey);
                jsonData.put("ref1", "");
                jsonData.put("ref2", "");
                jsonData.put("ref3", "");
                jsonData.put("ref4", "");
                jsonRequest.put("data", jsonData);

                String jsonDataString = jsonRequest.toString();
                String jsonReturn = HttpClient.invoke(url, jsonDataString);
                // A null or empty reply becomes status "F" with the network-failure string, so
                // onPostExecute always receives a result.
                if (jsonReturn != null && !"".equals(jsonReturn)) {
                    JSONObject jsonReturnObj = new JSONObject(jsonReturn);
                    // getString throws if "status" or "message" is missing. The catch below turns
                    // that into an "F" result carrying the exception message.
                    String status = EpbFunction.getString(jsonReturnObj.getString("status"));
                    String message = EpbFunction.getString(jsonReturnObj.getString("message"));
                    EpbReturnObject re = new EpbReturnObject();
                    re.status = status;
                    re.message = message;
                    re.object = jsonReturnObj;
                    return re;
                } else {
                    EpbReturnObject re = new EpbReturnObject();
                    re.status = "F";
                    re.message = getString(R.string.string_message_no_return_network);
                    return re;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject re = new EpbReturnObject();
                re.status = "F";
                re.message = message;
                return re;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the dialog is up and the list disabled
            // before any reply can arrive.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // Skips navigation if the fragment lost its activity while waiting. The finally
                // block still runs, and setEnablement tolerates a null activity.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Only status "S" counts as success, and any other status shows the server's
                // message as a toast.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    // Expects the reply shape data.bill. A missing key throws into the catch,
                    // which shows the JSON error as a toast instead of opening the editor.
                    JSONObject jsonObject_ = jsonObject.getJSONObject("data");
                    JSONObject billJsonObject = jsonObject_.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(billJsonObject);

                    // The settings are assigned after newInstance because they are set as plain
                    // fields rather than passed as arguments.
                    BatchPicklistEditFragment editFragment = BatchPicklistEditFragment.newInstance(sAPP_CODE, sHH_TYPE, commonInterface, epbApplication, bill);
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    editFragment.bSCAN_NEXT = bSCAN_NEXT;
                    editFragment.bBATCHCONT = bBATCHCONT;
                    editFragment.bOVERQTY = bOVERQTY;
                    editFragment.sSTORE_ID = sSTORE_ID;
                    editFragment.sSTORE_NAME = sSTORE_NAME;
                    editFragment.sWH_ID = sWH_ID;
                    editFragment.sWH_NAME = sWH_NAME;

                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    // Replaces whatever is in the activity container and records the step on the
                    // back stack. Back then returns to this list with its rows intact, because
                    // blockInitialized is already true.
                    transaction.replace(R.id.batchpicklistActivityRelativeLayout, editFragment, "editFragment");

                    transaction.addToBackStack(null);
                    transaction.commit();

                    ((BatchPicklistActivity) getActivity()).editFragment = editFragment;
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Dismisses again because an exception could come from the first dismiss call
                // itself, before anything else ran.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list on every path, including the early return for a detached
                // fragment.
                setEnablement(true);
            }
        }
    }

    /**
     * Re-runs the stored SQL through the getData endpoint and replaces the list with the rows it
     * returns.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String jsonDataString = jsonRequest.toString();
                String jsonReturn = HttpClient.invoke(url, jsonDataString);
                // Same empty-reply fallback as the import task, so the UI step always has a status
                // to check.
                if (jsonReturn != null && !"".equals(jsonReturn)) {
                    JSONObject jsonReturnObj = new JSONObject(jsonReturn);
                    String status = EpbFunction.getString(jsonReturnObj.getString("status"));
                    String message = EpbFunction.getString(jsonReturnObj.getString("message"));
                    EpbReturnObject re = new EpbReturnObject();
                    re.status = status;
                    re.message = message;
                    re.object = jsonReturnObj;
                    return re;
                } else {
                    EpbReturnObject re = new EpbReturnObject();
                    re.status = "F";
                    re.message = getString(R.string.string_message_no_return_network);
                    return re;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject re = new EpbReturnObject();
                re.status = "F";
                re.message = message;
                return re;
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

                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // A successful reply must hold data.item as an array. Each element goes
                    // through getDocumentItem in order, so three elements give three rows in the
                    // same order.
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject jsonObject_ = jsonObject.getJSONObject("data");
                        JSONArray re = jsonObject_.getJSONArray("item");
                        List epbdataList = new ArrayList<BatchPicklistDocumentItem>();
                        int size = re.length();
                        for (int i = 0; i < size; i++) {
                            BatchPicklistDocumentItem epbDataItem = BatchPicklistDocumentItem.getDocumentItem(re.getJSONObject(i));
                            epbdataList.add(epbDataItem);
                        }

                        // Updates the field as well as the adapter, so EpbDataList matches what is
                        // shown. An empty array clears the list and brings up the empty view.
                        EpbDataList = epbdataList;
                        getAdapter().clear();
                        getAdapter().addAll(EpbDataList);
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // After a failed query, focus moves to the txtDept field looked up in the
                        // activity's view tree.
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list whether the query succeeded, failed or threw.
                setEnablement(true);
            }
        }
    }

}
