/*
 * Shows a list of documents (doc id and date), lets the user re-query the list from the server,
 * and opens a tapped document for editing. The first list comes from newInstance and goes into an
 * ArrayAdapter when the view is first created; after that, the adapter's rows are kept across
 * recreation through the saved-state bundle. Refresh runs QueryAsyncTask, which posts the stored
 * sql to the getData endpoint and replaces the rows with the returned items. A row tap runs
 * EditStartAsyncTask, which posts that row's doc id and rec key to importHH7B; on status "S" it
 * swaps in a JhenJhuanBatchDoEditFragment built from the returned bill. Both tasks show a progress
 * dialog and disable the list while they run.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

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

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 * EditStartAsyncTask also casts the host to JhenJhuanBatchDoActivity when it opens the edit
 * screen.
 */
public class JhenJhuanBatchDoQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_APP_CODE = "appCode";
    private static final String KEY_HH_TYPE = "hhType";
    private static final String KEY_SQL = "sql";
    /**
     * The caller sets these public fields after newInstance. bSCAN_FLG and the store and warehouse
     * fields are copied to the edit fragment each time a document is opened.
     */
    public boolean bSCAN_FLG = false;
    public boolean bOVERQTY = false;
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    /**
     * Holds the list given to newInstance and is replaced by each successful refresh. It is not
     * put in the bundle, so after the system recreates the fragment it is null, and the rows come
     * from saved state instead.
     */
    private List<JhenJhuanBatchDoDocumentItem> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * Ensures EpbDataList is copied into the adapter only on the first onCreateView. It is saved
     * so that a recreated fragment does not try to reload from the null EpbDataList and does not
     * overwrite rows restored in onCreate.
     */
    private boolean blockInitialized = false;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String sql;

    /**
     * Each task reference is kept so that starting a new request of the same kind can cancel the
     * one still running.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * Only the three strings go into the arguments bundle and so survive recreation. The
     * application and the list are set only as fields and are lost when the system rebuilds the
     * fragment; onCreate and the saved state make up for that.
     */
    public static JhenJhuanBatchDoQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<JhenJhuanBatchDoDocumentItem> EpbDataList, String sql) {

        JhenJhuanBatchDoQueryListFragment fragment = new JhenJhuanBatchDoQueryListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_APP_CODE, sAPP_CODE);
        args.putString(KEY_HH_TYPE, sHH_TYPE);
        args.putString(KEY_SQL, sql);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;

        return fragment;
    }

    public JhenJhuanBatchDoQueryListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Each string defaults to the value already in the field, so a value set directly by
            // newInstance is kept if its key is absent.
            sAPP_CODE = args.getString(KEY_APP_CODE, sAPP_CODE);
            sHH_TYPE = args.getString(KEY_HH_TYPE, sHH_TYPE);
            sql = args.getString(KEY_SQL, sql);
        }
        // After recreation epbApplication is null because it is never stored in the bundle, so it
        // is taken from the activity's Application, which must be an EpbApplication.
        if (epbApplication == null && getActivity() != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            // This is an unchecked cast of the ArrayList that onSaveInstanceState stored through
            // collectEpbDataList.
            List<JhenJhuanBatchDoDocumentItem> epDataList =
                    (List<JhenJhuanBatchDoDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                // recovery data from saved state.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // When restored as true, this flag stops onCreateView from replacing the rows just
            // restored with EpbDataList.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dataView = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        Button button = (Button) dataView.findViewById(R.id.btnRefresh);
        button.setOnClickListener(this);
        button = (Button) dataView.findViewById(R.id.btnBack);
        button.setOnClickListener(this);

        ListView listView = (ListView) dataView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(dataView.findViewById(R.id.dataFragmentListEmptyView));

        // On the first pass, the empty view shows the loading text and progress bar. On later
        // passes it shows the no-data text instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(dataView, true);
        } else {
            adjustEmptyView(dataView, false);
        }

        return dataView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // This saves the adapter's current rows, not EpbDataList, so rows from a refresh survive
        // too. Writing the bundle requires every JhenJhuanBatchDoDocumentItem to be Serializable.
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener fails at once with a RuntimeException, not
        // later at use.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        beginEditFun(getAdapter().getItem(position));
    }

    /**
     * Cancelling with interruption means a superseded task's onPostExecute never runs, so only the
     * latest tap can open an edit screen.
     */
    private void beginEditFun(JhenJhuanBatchDoDocumentItem itemToEdit) {
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(itemToEdit);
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
        // Pops the activity's fragment back stack, returning to whatever screen was shown before
        // this list.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() {
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    /**
     * The adapter is created lazily on first use, which can be in onCreate before any view exists.
     * Its constructor calls getActivity(), so this needs the fragment to be attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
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

    private class EpbDataAdapter extends ArrayAdapter<JhenJhuanBatchDoDocumentItem> {

        public EpbDataAdapter() {
            // The framework fills txtDOC_ID with each item's toString(); getView then overwrites
            // that text with docId.
            super(getActivity(), R.layout.jhenjhuanbatchdo_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView handles view recycling and inflation, so only the two text views are
            // set here. The cast assumes the row layout contains both ids.
            View mainView = super.getView(position, convertView, parent);
            JhenJhuanBatchDoDocumentItem epbData = getItem(position);

            TextView textViewDOC_ID = (TextView) mainView.findViewById(R.id.txtDOC_ID);
            TextView textViewDOC_DATE = (TextView) mainView.findViewById(R.id.txtDOC_DATE);

            textViewDOC_ID.setText(epbData.docId);
            textViewDOC_DATE.setText(epbData.docDate);


            return mainView;
        }


        /**
         * Copies the rows into an ArrayList because putSerializable needs a Serializable type,
         * which the List interface does not guarantee. An empty adapter gives an empty list, not
         * null.
         */
        public ArrayList<JhenJhuanBatchDoDocumentItem> collectEpbDataList() {
            ArrayList<JhenJhuanBatchDoDocumentItem> dataList = new ArrayList<JhenJhuanBatchDoDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                dataList.add(getItem(i));
            }
            return dataList;
        }

    }

    /**
     * The loading indicators and the no-data text are always shown in opposite states. Any of the
     * three views missing from the layout is skipped.
     */
    private void adjustEmptyView(View rootView, boolean isLoadingData) {
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
        }
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isLoadingData ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called with false before each task and with true after it, so the user cannot tap another
     * row while a request is in flight.
     */
    private void setEnablement(boolean isEnable) {
        // the activity may already be gone when a task finishes
        if (getActivity() == null) {
            return;
        }
        // The list is looked up through the activity's view hierarchy, not the fragment's own
        // view, so the first view with this id in the activity is the one toggled.
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(isEnable);
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final JhenJhuanBatchDoDocumentItem documentItem;

        private EditStartAsyncTask(JhenJhuanBatchDoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        /**
         * Runs off the UI thread and turns every failure, including network and JSON errors, into
         * status "F" instead of throwing, so onPostExecute always receives a result. A Throwable
         * with no message gives a null message.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended to the base URL from the application settings, and
                // the payload is wrapped as {"data": {...}}.
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject jsonObjData = new JSONObject();
                jsonObjData.put("appCode", sAPP_CODE);
                jsonObjData.put("type", "IMPORT_HH7DOJJ");
                jsonObjData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // srcDocId and srcRecKey identify the chosen row to the server; the four ref
                // fields are always sent empty.
                jsonObjData.put("srcDocId", documentItem.docId);
                jsonObjData.put("srcRecKey", documentItem.recKey);
                jsonObjData.put("ref1", "");
                jsonObjData.put("ref2", "");
                jsonObjData.put("ref3", "");
                jsonObjData.put("ref4", "");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", jsonObjData);

                String responseData = HttpClient.invoke(url, jsonObj.toString());

                // A null or empty response counts as a network failure, not a parse error.
                if (responseData != null && !"".equals(responseData)) {
                    JSONObject responseObject = new JSONObject(responseData);
                    // getString throws if status or message is absent, and the catch below reports
                    // this as status "F" with the exception's message.
                    String status = EpbFunction.getString(responseObject.getString("status"));
                    String message = EpbFunction.getString(responseObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = responseObject;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    // Fragment.getString needs the fragment to be attached; if it has been
                    // detached, the resulting exception is caught and its message is returned
                    // instead.
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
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
            // Runs on the UI thread before doInBackground starts, so the dialog and the disabled
            // list are in place for the whole request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the activity is gone, all UI work is skipped; the finally block still runs,
                // but setEnablement then returns early.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only the exact status "S" counts as success. Any other status, including the "F"
                // built in doInBackground, is shown as a long toast.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    // A successful reply must contain data.bill. A missing key throws
                    // JSONException, which the catch below shows as a toast.
                    JSONObject root = (JSONObject) result.object;
                    JSONObject data = root.getJSONObject("data");
                    JSONObject bill = data.getJSONObject("bill");
                    HH7_MAS objBill = HH7_MAS.getBill(bill);

                    // newInstance does not take the scan, store and warehouse values, so they are
                    // copied onto the new fragment before it is committed.
                    JhenJhuanBatchDoEditFragment fragment = JhenJhuanBatchDoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, objBill);
                    fragment.bSCAN_FLG = bSCAN_FLG;
                    fragment.sSTORE_ID = sSTORE_ID;
                    fragment.sSTORE_NAME = sSTORE_NAME;
                    fragment.sWH_ID = sWH_ID;
                    fragment.sWH_NAME = sWH_NAME;

                    FragmentTransaction transaction = getActivity().getFragmentManager()
                            .beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the content of the activity container with the edit fragment tagged
                    // "editFragment". Adding it to the back stack lets back() or the system Back
                    // key return to this list.
                    transaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    ((JhenJhuanBatchDoActivity) getActivity()).editFragment = fragment;
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list on every path, including the early return and the exception
                // path.
                setEnablement(true);
            }
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Sends the sql string kept from the arguments, so a refresh still works after the
                // fragment has been recreated.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject jsonObjData = new JSONObject();
                jsonObjData.put("sql", sql);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", jsonObjData);

                String responseData = HttpClient.invoke(url, jsonObj.toString());
                // A null or empty response, or any thrown error, becomes status "F", as in
                // EditStartAsyncTask.
                if (responseData != null && !"".equals(responseData)) {
                    JSONObject responseObject = new JSONObject(responseData);
                    String status = EpbFunction.getString(responseObject.getString("status"));
                    String message = EpbFunction.getString(responseObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = responseObject;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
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
                    return;
                }
                // A status other than "S" leaves the current rows unchanged and only shows the
                // message.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    JSONObject root = (JSONObject) result.object;
                    JSONObject data = root.getJSONObject("data");
                    // Each element of data.item becomes one row through getDocumentItem. For
                    // example, three elements give three rows, and an empty array clears the list
                    // so the empty view shows.
                    JSONArray jsonArray = data.getJSONArray("item");
                    List<JhenJhuanBatchDoDocumentItem> epDataList = new ArrayList<JhenJhuanBatchDoDocumentItem>();
                    JSONObject jsonObject;
                    JhenJhuanBatchDoDocumentItem documentItem;
                    for (int i = 0, len = jsonArray.length(); i < len; i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        documentItem = JhenJhuanBatchDoDocumentItem.getDocumentItem(jsonObject);

                        epDataList.add(documentItem);
                    }

                    // The field is updated together with the adapter so both hold the same rows;
                    // clear and addAll on the ArrayAdapter notify the ListView to redraw.
                    EpbDataList = epDataList;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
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
