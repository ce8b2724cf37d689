/*
 * Shows a list of warehouse transfer documents in a ListView, lets the user rerun the server query
 * that produced them, and opens a tapped document for editing. The rows handed to newInstance fill
 * the adapter the first time the view is built. Refresh runs QueryAsyncTask, which posts the
 * stored SQL to the server's getData endpoint and replaces the rows with the reply. Tapping a row
 * runs EditStartAsyncTask, which asks the importHH7B endpoint for a bill and puts a
 * WhTrnTiEditFragment on the back stack. Both tasks disable the list and show a progress dialog
 * while they run, and the adapter rows and blockInitialized are carried through saved state.
 */
package com.bririren.epb_handheld.whtrnti;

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
 * {@link WhTrnTiQueryListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WhTrnTiQueryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhTrnTiQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys under which onSaveInstanceState stores the adapter rows and the initialization
     * flag, and from which onCreate reads them back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Query text sent unchanged to getData on every refresh; it is kept both here and in the
     * arguments, so it comes back after the system recreates the fragment.
     */
    private String sql;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Store and warehouse values set by the caller after construction; EditStartAsyncTask copies
     * all four onto the edit fragment, and only sWH_ID is written to the saved state.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";


    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;

    private EpbDataAdapter adapter;
    /**
     * Rows supplied by newInstance, then replaced by each successful refresh; the screen and the
     * saved state both read the adapter, not this list.
     */
    private List<WhTrnTiQueryListItem> EpbDataList;

    /**
     * Set once the adapter has been filled, so later onCreateView calls keep the adapter rows
     * instead of reloading EpbDataList; this covers a return from the edit fragment through the
     * back stack and a restore from saved state.
     */
    private boolean blockInitialized = false;

    private OnFragmentInteractionListener mListener;

    /**
     * At most one task of each kind is kept, and starting a new one cancels the previous one; a
     * cancelled AsyncTask skips onPostExecute, so its late reply never reaches the screen.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    public WhTrnTiQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WhTrnTiQueryListFragment.
     */
    public static WhTrnTiQueryListFragment newInstance(String APP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<WhTrnTiQueryListItem> epDataList, String sql) {
        // Only sAPP_CODE and sql go into the arguments Bundle, so only those two are read back in
        // onCreate after recreation; sHH_TYPE, the application and the row list are set straight
        // on the instance.
        WhTrnTiQueryListFragment fragment = new WhTrnTiQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", APP_CODE);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = epDataList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which holds the rows now shown; for example, tapping
        // the third row edits getItem(2).
        WhTrnTiQueryListItem obj = getAdapter().getItem(position);
        beginEditFun(obj);
    }

    private void beginEditFun(WhTrnTiQueryListItem item) {
        if(editStartAsyncTask != null) { editStartAsyncTask.cancel(true); }
        editStartAsyncTask = new EditStartAsyncTask(item);
        editStartAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Back pops this fragment off the activity's back stack, and Refresh reruns the server
        // query.
        switch(v.getId()) {
            case R.id.btnBack: {
                {
                    back();
                }
                break;
            }
            case R.id.btnRefresh:
                refresh();
                break;
        }
    }

    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh(){
        if(queryAsyncTask != null) { queryAsyncTask.cancel(true); }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is taken from the activity again, so it is set even when the fragment
        // was recreated without newInstance; each argument read falls back to the current field
        // value when its key is missing.
        epbApplication = (EpbApplication) getActivity().getApplication();
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sql = getArguments().getString("sql", sql);

        // On restore, the saved rows go straight into the adapter; the saved blockInitialized is
        // true once a view had been built, and it stops onCreateView from overwriting those rows
        // with EpbDataList.
        if(savedInstanceState != null) {
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
            List<WhTrnTiQueryListItem> tempEpbDataList = (List<WhTrnTiQueryListItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(tempEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(tempEpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        Button btnRefresh = (Button) fragmentView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        Button btnBack = (Button) fragmentView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView resultList = (ListView)fragmentView.findViewById(R.id.dataFragmentListView);
        // The list uses the fragment's long-lived adapter, so the rows outlive the view when it is
        // destroyed and rebuilt.
        resultList.setAdapter(getAdapter());
        resultList.setOnItemClickListener(this);
        // The ListView shows this empty view only while the adapter has no rows.
        resultList.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));

        // Both branches put the empty view in its no-data state; only the first creation copies
        // EpbDataList into the adapter.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            adjustEmptyView(fragmentView, false);
        } else {
            adjustEmptyView(fragmentView, false);
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The rows are copied from the adapter into a Serializable ArrayList, so the Bundle holds
        // exactly what is on screen, refreshed rows included.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putString("sWH_ID", sWH_ID);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails with
        // a RuntimeException.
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
     * Created on first use, which must happen while attached because the constructor passes the
     * activity as context; onCreate is the first caller.
     */
    private EpbDataAdapter getAdapter() {
        if(this.adapter != null)
            return this.adapter;
        else
            return this.adapter = new EpbDataAdapter();
    }

    /**
     * With isLoading true it shows the loading text and progress bar and hides the no-data text,
     * and false does the reverse; any view missing from the layout is skipped.
     */
    private void adjustEmptyView(View fragmentView, boolean isLoading) {
        View noDataTextView = fragmentView.findViewById(R.id.noDataTextView);
        if(noDataTextView != null)
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        View loadDataTextView = fragmentView.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null)
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        View loadDataProcessBar = fragmentView.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null)
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void setEnablement(boolean isEnabled) {
        // the activity may already be gone when a task finishes
        if(getActivity() == null)
            return;
        // The list is looked up through the activity rather than the fragment view, and a missing
        // view is ignored.
        ListView dataListView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        if(dataListView != null)
            dataListView.setEnabled(isEnabled);
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The request body is a JSON object whose data member holds the sql string, posted
                // to the configured base URL plus getData.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject jsonObjSend = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                jsonObjSend.put("data", data);
                String httpResponse = HttpClient.invoke(url, jsonObjSend.toString());
                // A null or empty reply is not parsed; it becomes a failure result with the
                // no-network message.
                if(httpResponse == null || "".equals(httpResponse)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }else {
                    JSONObject jsonObjReturn = new JSONObject(httpResponse);
                    // The reply must contain both status and message, because a missing key throws
                    // and ends in the catch below.
                    String status = EpbFunction.getString(jsonObjReturn.getString("status"));
                    String message = EpbFunction.getString(jsonObjReturn.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    // The whole reply is kept so onPostExecute can read data.item from it.
                    returnObject.object = jsonObjReturn;
                    return returnObject;
                }

            } catch (Throwable throwable) {
                // Any failure, such as bad JSON or a network error, becomes status F with the
                // exception's message, which may be null, so onPostExecute has a single error
                // path.
                String throwableMessage = throwable.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = throwableMessage;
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
                // If the fragment was detached while the request ran, the result is only logged
                // and dropped.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Only status S counts as success; anything else, including the F built in
                    // doInBackground, shows the message instead.
                    if("S".equals(result.status)) {
                        JSONObject JObj = (JSONObject) result.object;
                        JSONObject JData = JObj.getJSONObject("data");
                        // Each element of data.item becomes one row through getDocumentItem; an
                        // empty array leaves the adapter empty, so the no-data view shows.
                        JSONArray JItems = JData.getJSONArray("item");
                        List<WhTrnTiQueryListItem> pList = new ArrayList<>();
                        int nLength = JItems.length();
                        for (int i = 0; i < nLength; i++) {
                            WhTrnTiQueryListItem obj = WhTrnTiQueryListItem.getDocumentItem(JItems.getJSONObject(i));
                            pList.add(obj);
                        }
                        // EpbDataList and the adapter are replaced together, so the rows match the
                        // latest reply.
                        EpbDataList = pList;
                        getAdapter().clear();
                        getAdapter().addAll(EpbDataList);
                    }else {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        // After a failure, focus moves to the txtDept field, which is found
                        // through the activity.
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                    }
                }
            } catch(Exception ex) {
                // A missing data or item key ends up here; the dialog is dismissed again and the
                // exception message is shown.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }finally {
                // Runs on every outcome, so the list is enabled again even after an error.
                setEnablement(true);
            }
        }
    }


    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The tapped row; its docId and recKey identify the source document for the import.
         */
        private final WhTrnTiQueryListItem documentItem;

        private EditStartAsyncTask(WhTrnTiQueryListItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The request posts to importHH7B: appCode, the fixed type IMPORT_HH7WHTRNTI, the
                // signed-in user's id, name, org and location, the row's docId and recKey, and
                // four empty ref fields.
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject jsonObjSend = new JSONObject();
                JSONObject data = new JSONObject();

                String appCode = sAPP_CODE;
                String type = "IMPORT_HH7WHTRNTI";
                String userId = epbApplication.m_epbInfo.m_epbUser.userId;
                String userName = epbApplication.m_epbInfo.m_epbUser.userName;
                String orgId = epbApplication.m_epbInfo.m_epbUser.orgId;
                String locId = epbApplication.m_epbInfo.m_epbUser.locId;
                String srcDocId = documentItem.docId;
                String srcRecKey = documentItem.recKey;
                String ref1 = "";
                String ref2 = "";
                String ref3 = "";
                String ref4 = "";

                data.put("appCode", appCode);
                data.put("type", type);
                data.put("userId", userId);
                data.put("userName", userName);
                data.put("orgId", orgId);
                data.put("locId", locId);
                data.put("srcDocId", srcDocId);
                data.put("srcRecKey", srcRecKey);
                data.put("ref1", ref1);
                data.put("ref2", ref2);
                data.put("ref3", ref3);
                data.put("ref4", ref4);
                jsonObjSend.put("data", data);

                String httpResponse = HttpClient.invoke(url, jsonObjSend.toString());
                // Replies are handled as in QueryAsyncTask: an empty reply becomes F with the
                // no-network message; otherwise status and message are read and the full reply is
                // kept so data.bill can be read later.
                if(httpResponse == null || "".equals(httpResponse)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }else {
                    JSONObject jsonObjReturn = new JSONObject(httpResponse);
                    String status = EpbFunction.getString(jsonObjReturn.getString("status"));
                    String message = EpbFunction.getString(jsonObjReturn.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObjReturn;
                    return returnObject;
                }

            } catch (Throwable throwable) {
                String throwableMessage = throwable.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = throwableMessage;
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
                // When the fragment is detached, the result is dropped without a message.
                if (getActivity() == null) return;
                if("S".equals(result.status)) {

                    JSONObject JObj = (JSONObject) result.object;
                    JSONObject JData = JObj.getJSONObject("data");
                    // data.bill is parsed by HH7_MAS.getBill into the document that the edit
                    // fragment works on.
                    JSONObject JBill = JData.getJSONObject("bill");
                    HH7_MAS hH7_mas = HH7_MAS.getBill(JBill);

                    WhTrnTiEditFragment fragment = WhTrnTiEditFragment.newInstance(
                            sAPP_CODE
                            , sHH_TYPE
                            , epbApplication
                            , hH7_mas
                    );

                    // The store and warehouse fields are set on the new fragment directly, because
                    // its newInstance does not take them.
                    fragment.sSTORE_ID = sSTORE_ID;
                    fragment.sSTORE_NAME = sSTORE_NAME;
                    fragment.sWH_ID = sWH_ID;
                    fragment.sWH_NAME = sWH_NAME;

                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // The edit fragment replaces whatever fills whtrntiActivityRelativeLayout,
                    // under the tag editFragment; addToBackStack lets Back return to this list,
                    // whose rows are kept through blockInitialized.
                    fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, fragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    ((WhTrnTiActivity)getActivity()).editFragment = fragment;

                }else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch(Exception ex) {
                // A missing data or bill key ends up here; the dialog is dismissed again and the
                // exception message is shown.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }finally {
                setEnablement(true);
            }
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<WhTrnTiQueryListItem> {

        public EpbDataAdapter() {
            // txtDOC_ID is the text view that ArrayAdapter fills with the item's toString();
            // getView then overwrites it with docId.
            super(WhTrnTiQueryListFragment.this.getActivity(), R.layout.whtrnti_fragment_query_list_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row layout, so only the four text fields need
            // setting.
            View view = super.getView(position, convertView, parent);

            WhTrnTiQueryListItem item = getItem(position);

            TextView txtDocId = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDocDate = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txtWhId1 = (TextView) view.findViewById(R.id.txtWH_ID1);
            TextView txtWhId2 = (TextView) view.findViewById(R.id.txtWH_ID2);

            txtDocId.setText(item.docId);
            txtDocDate.setText(item.docDate);
            txtWhId1.setText(item.whId1);
            txtWhId2.setText(item.whId2);

            return view;
        }

        /**
         * Copies the adapter rows in display order into a new ArrayList for the saved state; an
         * empty adapter gives an empty list.
         */
        public ArrayList<WhTrnTiQueryListItem> collectEpbDataList() {
            ArrayList<WhTrnTiQueryListItem> returnList = new ArrayList<>();
            for(int i = 0; i < this.getCount(); i ++) {
                returnList.add(this.getItem(i));
            }
            return returnList;
        }
    }
}
