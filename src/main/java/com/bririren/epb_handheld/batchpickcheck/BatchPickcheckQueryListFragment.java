/*
 * Shows a list of batch pick-check documents, lets the user reload that list from the server, and
 * opens a tapped document for editing. The starting list and query text arrive through
 * newInstance, and onCreateView loads the list into the adapter only once. Refresh runs
 * QueryAsyncTask, which posts the stored SQL to "getData" and replaces the adapter rows. Tapping a
 * row runs EditStartAsyncTask, which posts an import request to "importHH7B", builds an HH7_MAS
 * from the reply and swaps in BatchPickcheckEditFragment on the back stack. Both tasks show a
 * progress dialog and disable the list while they run, and the adapter contents survive recreation
 * through onSaveInstanceState.
 */
package com.bririren.epb_handheld.batchpickcheck;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchPickcheckQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle keys for the saved adapter rows and for the flag that stops the passed-in list from
     * being loaded a second time.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Argument keys: param1 holds the app code and param2 holds the HH type, as newInstance stores
     * them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_SQL = "sql";

    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private EpbApplication epbApplication;
    /**
     * Starting rows handed to newInstance, read only by onCreateView on first creation; a
     * successful refresh also replaces it.
     */
    private List<BatchPickcheckDocumentItem> EpbDataList;
    private String sql;
    private EpbDataAdapter adapter;

    /**
     * Both flags and sSTORE_ID are written in onSaveInstanceState, read back in onCreate and
     * copied into the edit fragment when a document is opened.
     */
    public boolean bSCAN_FLG = false;
    public boolean bCHANGE_QTY_FLG = true;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Public store and warehouse values are set from outside this class and passed unchanged to
     * the edit fragment.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";


    /**
     * Becomes true once the passed-in list has been put into the adapter. After recreation it is
     * restored as true, so the restored rows are not overwritten by EpbDataList, which is not
     * saved.
     */
    private boolean blockInitialized = false;

    /**
     * Each task is kept so that a new request can cancel the running one first; a cancelled
     * AsyncTask never reaches onPostExecute, so only the newest result is applied.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    public BatchPickcheckQueryListFragment() {
    }

    /**
     * The strings go into the arguments Bundle so they survive recreation. The application object
     * and the list are set straight on fields and are lost then, which is why onCreate falls back
     * to the activity's application.
     */
    public static BatchPickcheckQueryListFragment newInstance(String App_Code, String HH_Type, EpbApplication epbApplication, List<BatchPickcheckDocumentItem> EpbDataList, String sql) {
        BatchPickcheckQueryListFragment fragment = new BatchPickcheckQueryListFragment ();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, App_Code);
        args.putString(ARG_PARAM2, HH_Type);
        args.putString(ARG_SQL, sql);
        fragment.setArguments(args);

        fragment.sAPP_CODE = App_Code;
        fragment.sHH_TYPE = HH_Type;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position maps directly to the adapter item, because the adapter is the
        // ListView's only data source.
        BatchPickcheckDocumentItem epbData = getAdapter().getItem(position);
        beginEditFun(epbData);
    }

    private void beginEditFun(final BatchPickcheckDocumentItem epbData) {
        // Cancels a still-running open request so that two edit fragments cannot be pushed for
        // quick double taps.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(epbData);
        editStartAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnRefresh) {
            refresh();
        } else if (viewId == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Pops the activity's back stack, which returns to whatever transaction added this list.
        getActivity().getFragmentManager().popBackStack();
    }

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
        Bundle args = getArguments();
        if (args != null) {
            // The defaults are the values newInstance already set, so a missing key leaves them
            // unchanged.
            sAPP_CODE = args.getString(ARG_PARAM1, sAPP_CODE);
            sHH_TYPE = args.getString(ARG_PARAM2, sHH_TYPE);
            sql = args.getString(ARG_SQL, sql);
        }
        // Null after the system recreates the fragment, because newInstance's direct field
        // assignment is not kept.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            bCHANGE_QTY_FLG = savedInstanceState.getBoolean("bCHANGE_QTY_FLG", bCHANGE_QTY_FLG);
            sSTORE_ID = savedInstanceState.getString("sSTORE_ID", sSTORE_ID);
            // Unchecked cast; the value was stored as the ArrayList built by collectEpbDataList.
            // Calling getAdapter here creates the adapter early, using the activity that is
            // already attached.
            List<BatchPickcheckDocumentItem> epbDataList = (List<BatchPickcheckDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        Button btnRefresh = (Button) v.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView dataFragmentListView = (ListView) v.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);

        // The empty view appears only while the adapter has no rows, so the indicators set by
        // adjustEmptyView are seen only for an empty list.
        dataFragmentListView.setEmptyView(v.findViewById(R.id.dataFragmentListEmptyView));
        // First creation: load the passed rows and show the loading text and bar. On later views,
        // for example after returning from the edit fragment, the adapter keeps its rows, and an
        // empty list shows the no-data text instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(v, true);

        } else {
            adjustEmptyView(v, false);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter contents rather than EpbDataList, so rows loaded by a refresh are what
        // gets restored.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
        outState.putBoolean("bCHANGE_QTY_FLG", bCHANGE_QTY_FLG);
        outState.putString("sSTORE_ID", sSTORE_ID);
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Passes the URI to the host activity while attached; after onDetach the listener is null and
     * the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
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
     * Creates the adapter lazily on first use, so it takes the activity current at that moment; it
     * must first be called after the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        adapter = new EpbDataAdapter();

        return adapter;
    }

    /**
     * With init true it shows the loading text and progress bar and hides the no-data text; with
     * init false it does the reverse. Each view is looked up and skipped if the layout does not
     * have it.
     */
    private void adjustEmptyView(View v, boolean init) {
        View viewEmpty = v.findViewById(R.id.noDataTextView);
        if (viewEmpty != null) {
            viewEmpty.setVisibility(init ? View.GONE : View.VISIBLE);
        }

        viewEmpty = v.findViewById(R.id.loadDataTextView);
        if (viewEmpty != null) {
            viewEmpty.setVisibility(init ? View.VISIBLE : View.GONE);
        }

        viewEmpty = v.findViewById(R.id.loadDataProcessBar);
        if (viewEmpty != null) {
            viewEmpty.setVisibility(init ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity rather than this fragment's root view, and returns
     * silently when the fragment is detached.
     */
    private void setEnablement(boolean enable) {
        if (getActivity() == null) {
            return;
        }
        ListView dataFragmentListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (dataFragmentListView != null) {
            dataFragmentListView.setEnabled(enable);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class EpbDataAdapter extends ArrayAdapter<BatchPickcheckDocumentItem> {
        public EpbDataAdapter() {
            // txtDOC_ID is the text view the base adapter fills with the item's toString();
            // getView then overwrites it with docId.
            super(getActivity(), R.layout.batchpickcheck_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates the row layout or reuses convertView and returns it.
            View v = super.getView(position, convertView, parent);

            BatchPickcheckDocumentItem epbData = getItem(position);

            TextView txtDOC_ID;
            txtDOC_ID = (TextView) v.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE;
            txtDOC_DATE = (TextView) v.findViewById(R.id.txtDOC_DATE);
            TextView txtOUR_REF;
            txtOUR_REF = (TextView) v.findViewById(R.id.txtOUR_REF);
            TextView txtACC_NAME;
            txtACC_NAME = (TextView) v.findViewById(R.id.txtACC_NAME);


            txtDOC_ID.setText(epbData.docId);
            txtDOC_DATE.setText(epbData.docDate);
            txtOUR_REF.setText(epbData.ourRef);
            txtACC_NAME.setText(epbData.accName);


            return v;
        }

        /**
         * Copies the rows into an ArrayList because putSerializable needs a Serializable value; an
         * empty adapter gives an empty list, not null.
         */
        public ArrayList<BatchPickcheckDocumentItem> collectEpbDataList() {

            ArrayList<BatchPickcheckDocumentItem> epbDataList = new ArrayList<BatchPickcheckDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(getItem(i));
            }

            return epbDataList;
        }
    }

    /**
     * Runs the stored SQL on the server and replaces the list with the returned rows.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                JSONObject jsonObjectData = new JSONObject();
                // The request body has the form {"data":{"sql":...}}.
                jsonObjectData.put("sql", sql);

                // Add your data
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", jsonObjectData);

                String responseBody = HttpClient.invoke(url, jsonObj.toString());

                // An empty or null reply becomes status "F" with the no-network message instead of
                // being parsed.
                if ((responseBody == null) || ("".equals(responseBody))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                // A reply without "status" or "message" throws a JSONException here, which the
                // catch below turns into status "F".
                JSONObject jsonObject = new JSONObject(responseBody);
                // JSON結果資訊
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;

            } catch (Throwable ex) {
                String exMessage = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = exMessage;

                return epbReturnObject;

            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the list stays disabled until the finally
            // block in onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // The activity may have gone while the request ran; then the result is only
                // logged.
                Context context = BatchPickcheckQueryListFragment.this.getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // Success ("S") expects data.item to be an array, and each element is
                    // converted by getDocumentItem. Zero items empties the adapter and leaves the
                    // empty view showing.
                    if ("S".equals(result.status)) {
                        JSONObject resultObject = (JSONObject) result.object;
                        JSONObject dataObject = resultObject.getJSONObject("data");
                        JSONArray itemArray = dataObject.getJSONArray("item");

                        List<BatchPickcheckDocumentItem> EpbDataList = new ArrayList<BatchPickcheckDocumentItem>();
                        int itemCount = itemArray.length();
                        for (int i = 0; i < itemCount; i++) {
                            JSONObject itemObject = itemArray.getJSONObject(i);
                            EpbDataList.add(BatchPickcheckDocumentItem.getDocumentItem(itemObject));
                        }

                        // Keeps the field in step with the adapter, though onCreateView reads it
                        // only before blockInitialized is set.
                        BatchPickcheckQueryListFragment.this.EpbDataList = EpbDataList;

                        // Clear and then addAll replaces every row rather than adding to the old
                        // ones.
                        getAdapter().clear();
                        getAdapter().addAll(EpbDataList);
                    } else {
                        Toast.makeText(BatchPickcheckQueryListFragment.this.getActivity(), result.message,
                                Toast.LENGTH_LONG).show();
                        // On failure, focus moves to the txtDept field found in the activity
                        // layout.
                        EditText txtDept = (EditText) BatchPickcheckQueryListFragment.this.getActivity().findViewById(R.id.txtDept);
                        ControlUtil.editTextGetFocus(txtDept);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, so the list is enabled again whether the reply succeeded or
                // failed.
                setEnablement(true);
            }
        }

    }

    /**
     * Asks the server to import the tapped document and, if that works, opens it in the edit
     * fragment.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BatchPickcheckDocumentItem documentItem;

        private EditStartAsyncTask(BatchPickcheckDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("appCode",  sAPP_CODE);
                // The request type is fixed. User, organisation and location come from the
                // logged-in user, the source is identified by the row's docId and recKey, and ref1
                // to ref4 are sent empty.
                jsonObjectData.put("type", "IMPORT_HH7PICKCHECK");
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjectData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectData.put("srcDocId", documentItem.docId);
                jsonObjectData.put("srcRecKey", documentItem.recKey);
                jsonObjectData.put("ref1", "");
                jsonObjectData.put("ref2", "");
                jsonObjectData.put("ref3", "");
                jsonObjectData.put("ref4", "");

                // Add your data
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", jsonObjectData);

                String responseBody = HttpClient.invoke(url, jsonObj.toString());

                // A null or empty reply is reported as a network failure, in the same way as in
                // QueryAsyncTask.
                if ((responseBody == null) || ("".equals(responseBody))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(responseBody);
                // JSON結果資訊
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;

            } catch (Throwable ex) {
                // As in the query task, any failure, including JSON parsing, becomes status "F"
                // with the exception message.
                String exMessage = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = exMessage;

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

                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    // Returning inside try still runs finally; setEnablement then returns at once
                    // because the activity is null.
                    return;
                }

                // Success expects data.bill to be an object, which HH7_MAS.getBill turns into the
                // bill passed to the edit fragment.
                if ("S".equals(result.status)) {
                    JSONObject resultObject = (JSONObject) result.object;
                    JSONObject dataObject = resultObject.getJSONObject("data");
                    JSONObject billObject = dataObject.getJSONObject("bill");

                    HH7_MAS bill = HH7_MAS.getBill(billObject);

                    BatchPickcheckEditFragment fragment = BatchPickcheckEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                    // newInstance does not take these values, so they are copied onto the new
                    // fragment before it is shown.
                    fragment.bSCAN_FLG = bSCAN_FLG;
                    fragment.bCHANGE_QTY_FLG = bCHANGE_QTY_FLG;
                    fragment.sSTORE_ID = sSTORE_ID;
                    fragment.sSTORE_NAME = sSTORE_NAME;
                    fragment.sWH_ID = sWH_ID;
                    fragment.sWH_NAME = sWH_NAME;

                    FragmentManager fragmentManager = BatchPickcheckQueryListFragment.this.getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the activity container under the tag "editFragment". The
                    // transaction is added to the back stack so that going back restores this list
                    // with its current rows.
                    fragmentTransaction.replace(R.id.batchpickcheckActivityRelativeLayout, fragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                } else {
                    Toast.makeText(BatchPickcheckQueryListFragment.this.getActivity(), result.message,
                            Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                // Reached when the success reply does not have the expected shape; the message is
                // shown and the list is enabled again in finally.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

    }
}
