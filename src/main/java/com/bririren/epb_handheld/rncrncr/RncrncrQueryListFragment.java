/*
 * Lists source documents from a server query and opens the chosen one for editing. newInstance
 * seeds the list and settings; the Refresh button re-runs the stored SQL through QueryAsyncTask,
 * which refills the single shared adapter. Tapping a row runs EditStartAsyncTask, which posts an
 * import request for that document and swaps in RncrncrEditFragment on the back stack. The
 * adapter, the blockInitialized flag and the scan flag are shared by the view callbacks and both
 * tasks. The list is saved in onSaveInstanceState and restored in onCreate, so a recreated
 * fragment keeps its rows without querying again.
 */
package com.bririren.epb_handheld.rncrncr;

import android.app.Activity;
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

/**
 * Serves as the click listener for both buttons and the row click listener for the list, so
 * onClick and onItemClick receive every user action on this screen.
 */
public class RncrncrQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Public so the creator can set it after newInstance; it is saved and restored with the
     * instance state and copied onto the edit fragment when a document is opened.
     */
    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "", sAPP_CODE = "";
    private String sql;
    private EpbApplication epbApplication;

    /**
     * Holds the list handed in by newInstance and is replaced by each successful query; the
     * adapter, not this field, is what gets saved across recreation.
     */
    private List<RncrncrDocumentItem> EpbDataList = null;

    private EpbDataAdapter adapter;

    /**
     * Set once the initial list has been loaded into the adapter, so later view recreations, such
     * as coming back from the edit fragment, keep the current rows instead of resetting them to
     * the initial list.
     */
    private boolean blockInitialized = false;
    /**
     * Kept so that a second tap cancels the previous import before starting a new one; a cancelled
     * AsyncTask skips onPostExecute, so only the latest tap can open an edit fragment.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;

    private QueryAsyncTask queryAsyncTask = null;

    /**
     * The three strings go into the arguments so they survive recreation, while the application
     * and the initial list are set directly on fields and are lost then; onCreate restores the
     * strings from the arguments and takes the application from the activity.
     */
    public static RncrncrQueryListFragment newInstance(String APP_CODE, String HH_TYPE, EpbApplication app, List<RncrncrDocumentItem> documentItems, String SQL) {
        RncrncrQueryListFragment fragment = new RncrncrQueryListFragment();

        Bundle args = new Bundle();
        args.putString("sAPP_CODE", APP_CODE);
        args.putString("sHH_TYPE", HH_TYPE);
        args.putString("sql", SQL);
        fragment.setArguments(args);

        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = app;
        fragment.EpbDataList = documentItems;
        fragment.sql = SQL;

        return fragment;
    }

    @Override
    public void onClick(View v) {
        int iID = v.getId();
        if (iID == R.id.btnRefresh) {
            refresh();
        }
        else if (iID == R.id.btnBack) {
            back();
        }
    }

    /**
     * Pops the top back stack entry of the activity's fragment manager, returning to whatever
     * transaction put this fragment on screen.
     */
    private void back() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private void refresh() {
        // Cancelling the previous query means a slower, older response cannot overwrite the list
        // after a newer refresh has started.
        if (queryAsyncTask != null) queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The position indexes the same adapter the list view is bound to, so it picks the row
        // that was tapped.
        EpbDataAdapter adapter = getAdapter();
        RncrncrDocumentItem documentItem = adapter.getItem(position);
        beginEditFun(documentItem);
    }

    private void beginEditFun(RncrncrDocumentItem documentItem) {
        if (editStartAsyncTask != null) editStartAsyncTask.cancel(true);
        editStartAsyncTask = new EditStartAsyncTask(documentItem);
        editStartAsyncTask.execute();
    }

    //region Async Task
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected void onPreExecute() {
            //Progress start
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts {"data":{"sql":...}} to the base URL followed by "getData"; the SQL is the
                // one given to newInstance or restored from the arguments.
                String webService = epbApplication.m_epbSetting.m_url + "getData";

                JSONObject data = new JSONObject();
                JSONObject dataDetail = new JSONObject();
                dataDetail.put("sql", sql);
                data.put("data", dataDetail);

                String responseData = HttpClient.invoke(webService, data.toString());

                // A null or empty response is turned into a failure with status "F", the same
                // shape as a server-side failure, so onPostExecute handles both in its toast
                // branch.
                if (responseData == null || "".equals(responseData)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                JSONObject returnData = new JSONObject(responseData);
                // getString throws if "status" or "message" is missing; the catch below converts
                // that into an "F" result carrying the exception message.
                String status = EpbFunction.getString(returnData.getString("status"));
                String message = EpbFunction.getString(returnData.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = returnData;

                return returnObject;

            } catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                //Progress stop
                ProgressDialogUtil.dismissProgressDialog();

                // The dialog is dismissed before this check so it never stays up when the fragment
                // has been detached while the request ran; the finally block still runs after the
                // early return.
                Activity activity = getActivity();
                if (activity == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Only "S" counts as success; the response must hold data.item as an array, and
                // each element becomes one RncrncrDocumentItem. A missing key throws and is shown
                // as a toast by the catch.
                if ("S".equals(returnObject.status)) {
                    JSONObject parentObject = (JSONObject) returnObject.object;
                    JSONObject dataObject = parentObject.getJSONObject("data");
                    JSONArray itemArray = dataObject.getJSONArray("item");

                    List<RncrncrDocumentItem> list = new ArrayList<RncrncrDocumentItem>();
                    int count = itemArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = itemArray.getJSONObject(i);
                        RncrncrDocumentItem documentItem = RncrncrDocumentItem.getDocumentItem(item);
                        list.add(documentItem);
                    }

                    // The adapter is cleared and then refilled with the new list; an empty array
                    // leaves the list showing its empty view.
                    EpbDataList = list;

                    EpbDataAdapter adapter = getAdapter();
                    adapter.clear();
                    adapter.addAll(EpbDataList);
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                //Processing failed, stop progress
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final RncrncrDocumentItem documentItem;

        private EditStartAsyncTask(RncrncrDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected void onPreExecute() {
            //Progress start
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Sends the user identity from the application's current user, plus the tapped
                // row's document id and record key, with the type "IMPORT_HH7RNCRNCR" and ref1 to
                // ref4 left empty.
                String webService = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject data = new JSONObject();
                JSONObject dataDetail = new JSONObject();
                dataDetail.put("appCode", sAPP_CODE);
                dataDetail.put("type", "IMPORT_HH7RNCRNCR");
                dataDetail.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataDetail.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                dataDetail.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataDetail.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataDetail.put("srcDocId", documentItem.docId);
                dataDetail.put("srcRecKey", documentItem.recKey);
                dataDetail.put("ref1", "");
                dataDetail.put("ref2", "");
                dataDetail.put("ref3", "");
                dataDetail.put("ref4", "");
                data.put("data", dataDetail);

                String responseData = HttpClient.invoke(webService, data.toString());

                if (responseData == null || "".equals(responseData)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                JSONObject returnData = new JSONObject(responseData);
                String status = EpbFunction.getString(returnData.getString("status"));
                String message = EpbFunction.getString(returnData.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = returnData;

                return returnObject;

            } catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                //Progress stop
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // On success the response must carry data.bill, which becomes the HH7_MAS record
                // passed to the edit fragment.
                if ("S".equals(returnObject.status)) {

                    JSONObject parentObject = (JSONObject) returnObject.object;
                    JSONObject dataObject = parentObject.getJSONObject("data");
                    JSONObject billJson = dataObject.getJSONObject("bill");

                    HH7_MAS rncrncr = HH7_MAS.getBill(billJson);

                    RncrncrEditFragment editFragment = RncrncrEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, rncrncr);
                    // newInstance does not take the scan flag, so it is copied onto the new
                    // fragment here.
                    editFragment.bSCAN_FLG = bSCAN_FLG;

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replacing the container and adding to the back stack keeps this fragment's
                    // instance, so Back restores it with its rows; only its view is destroyed and
                    // rebuilt.
                    fragmentTransaction.replace(R.id.rncrncrActivityRelativeLayout, editFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                //Processing failed, stop progress
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only runs on recreation; a fresh instance built by newInstance already has these fields
        // set.
        if (savedInstanceState != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE");
            sHH_TYPE = getArguments().getString("sHH_TYPE");
            sql = getArguments().getString("sql");
            // onCreate runs after onAttach, so getActivity is available here to recover the
            // application object that newInstance would otherwise have supplied.
            epbApplication = (EpbApplication) getActivity().getApplication();
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            //在這邊恢復儲存的EpbDataList
            List<RncrncrDocumentItem> dataList = (List<RncrncrDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (dataList != null) {
                // This is where the shared adapter is first built after a recreation, before any
                // view exists.
                EpbDataAdapter adapter = getAdapter();
                adapter.clear();
                adapter.addAll(dataList);
            }

            //在這邊恢復儲存的blockInitialized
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

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        // getAdapter always returns the same instance, so rows loaded in onCreate or by a query
        // appear in every view this fragment inflates.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view creation the initial list from newInstance fills the adapter. On later
        // creations, or after a restore where the saved flag was true, the adapter keeps its
        // existing rows.
        if (!blockInitialized) {
            EpbDataAdapter adapter = getAdapter();
            adapter.clear();
            adapter.addAll(EpbDataList);
            blockInitialized = true;

            adjustEmptyView(view, true);
        }
        else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //在這邊儲存EpbDataList
        EpbDataAdapter adapter = getAdapter();
        // Saves a copy of what the adapter currently shows, which after a refresh is the query
        // result and not the initial list; the items must be serializable for the bundle to be
        // written.
        outState.putSerializable(KEY_EP_DATA_LIST, adapter.collectEpbDataList());

        //在這邊儲存blockInitialized
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException rather than later when onButtonPressed is called.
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
     * Lazily creates the one adapter shared by onCreate, onCreateView, both tasks and
     * onSaveInstanceState.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<RncrncrDocumentItem> {

        public EpbDataAdapter() {
            // The row layout and the txtDOC_ID view are given to ArrayAdapter, which fills that
            // view with the item's toString(); getView then overwrites it with docId.
            super(getActivity(), R.layout.rncrncr_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Calling super reuses convertView when one is recycled, so only the two text fields
            // are set for each row.
            View itemView = super.getView(position, convertView, parent);

            RncrncrDocumentItem item = getItem(position);

            TextView txtDOC_ID = (TextView) itemView.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) itemView.findViewById(R.id.txtDOC_DATE);

            txtDOC_ID.setText(item.docId);
            txtDOC_DATE.setText(item.docDate);

            return itemView;
        }

        /**
         * Copies the rows into a new ArrayList so the saved state holds a plain serializable list
         * independent of the adapter.
         */
        public ArrayList<RncrncrDocumentItem> collectEpbDataList() {
            ArrayList<RncrncrDocumentItem> itemList = new ArrayList<RncrncrDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                RncrncrDocumentItem bill = getItem(i);
                itemList.add(bill);
            }
            return itemList;
        }
    }

    private void setEnablement(boolean enable) {
    }

    /**
     * Each view is looked up and hidden only if the layout contains it, so a layout lacking any of
     * them does not cause a null dereference.
     */
    private void adjustEmptyView(View view, boolean showLoadDataText) {
        //noDataTextView
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }

        //loadDataTextView
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(View.GONE);
        }

        //loadDataProgressBar
        View loadDataProgressBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProgressBar != null) {
            loadDataProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Must be implemented by the hosting activity, as onAttach enforces; onButtonPressed forwards
     * a Uri through it while the fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
