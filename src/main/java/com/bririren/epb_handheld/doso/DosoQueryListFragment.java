/*
 * Shows a list of documents, lets the user reload it from the server and, on a row tap, asks the
 * server to import that document and then opens the edit screen with the bill it returns. A
 * refresh posts the stored SQL string to the getData endpoint; a tap posts the row's ids to
 * importHH7B. Both calls run in AsyncTasks that show a progress dialog and disable the list while
 * running, then wrap the JSON reply in an EpbReturnObject whose status "S" means success. The rows
 * live in one lazily built adapter, first filled from the list given to newInstance. The rows, the
 * scan flag and the initialized marker survive recreation through the saved state, and the hosting
 * activity must implement OnFragmentInteractionListener or attaching fails.
 */
package com.bririren.epb_handheld.doso;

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

public class DosoQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Kept in the saved state and copied onto the edit fragment when a document is opened.
     */
    public boolean bSCAN_FLG = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private EpbApplication epbApplication;
    private String mParam1;
    private String mParam2;
    /**
     * Start empty and are overwritten by newInstance, or restored from the arguments bundle after
     * recreation.
     */
    private String sHH_TYPE = "", sAPP_CODE = "";

    private EpbDataAdapter adapter;
    /**
     * Stops onCreateView from refilling the adapter from EpbDataList once it has been filled. It
     * is saved and restored, so a recreated fragment keeps the rows from its saved state instead.
     */
    private boolean blockInitialized = false;

    /**
     * Only the latest edit task is held; a new tap cancels the previous one.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    /**
     * Set by newInstance and replaced by each successful query; it is not restored after
     * recreation, where the saved rows go straight into the adapter.
     */
    private List<DosoDocumentItem> EpbDataList;
    private String sql;

    /**
     * Only the strings go into the arguments bundle; the application and the document list are set
     * on fields. After recreation, onCreate therefore takes the application from the activity and
     * the rows from the saved state.
     */
    public static DosoQueryListFragment newInstance(String appCode, String hhType, EpbApplication epbApp, List<DosoDocumentItem> DocumentList, String sql) {
        DosoQueryListFragment fragment = new DosoQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", appCode);
        args.putString("sHH_TYPE", hhType);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;
        fragment.epbApplication = epbApp;
        fragment.EpbDataList = DocumentList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is mapped to its row through the same adapter the list displays.
        beginEditFun(getAdapter().getItem(position));
    }

    private OnFragmentInteractionListener mListener;
    private QueryAsyncTask queryAsyncTask = null;

    private void beginEditFun(DosoDocumentItem EpbData) {
        // A cancelled AsyncTask does not run onPostExecute, so only the latest tap can open the
        // editor.
        if (editStartAsyncTask != null) editStartAsyncTask.cancel(true);
        editStartAsyncTask = new EditStartAsyncTask(EpbData);
        editStartAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Both buttons get this listener in onCreateView and are told apart by view id.
        switch (v.getId()) {
            case R.id.btnRefresh:
                refresh();
                break;
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    private void back() {
        // Pops the back stack, returning to whatever was shown before this fragment was added.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() {
        // As with editing, a running query is cancelled so only the newest result refills the
        // list.
        if (queryAsyncTask != null) queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation; on first creation the fields already hold what newInstance set.
        // The current field values serve as defaults when an argument is absent.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
            sql = getArguments().getString("sql");
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            // Unchecked cast of the ArrayList written by onSaveInstanceState.
            List<DosoDocumentItem> epbDataList = (List<DosoDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        ((Button) view.findViewById(R.id.btnRefresh)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // The first view creation fills the adapter from EpbDataList and shows the loading text
        // and progress bar. Later creations, such as returning from the edit screen, keep the
        // adapter's rows and show the no-data text instead.
        if (!this.blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Rows are read from the adapter rather than EpbDataList, so rows loaded by a refresh are
        // the ones saved.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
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
        // The host activity must implement the listener; any other context throws at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

    /**
     * Built on first use and then reused, so onCreate, onCreateView and both tasks all work on the
     * same adapter across view recreations.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * With true, the loading text and progress bar are shown and the no-data text hidden; with
     * false, the reverse. Each view is null-checked, so the layout may omit any of them.
     */
    private void adjustEmptyView(View view, boolean isShowLoadDataTextView) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            int viewVisibility = isShowLoadDataTextView ? View.GONE : View.VISIBLE;
            noDataTextView.setVisibility(viewVisibility);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            int viewVisibility = isShowLoadDataTextView ? View.VISIBLE : View.GONE;
            loadDataTextView.setVisibility(viewVisibility);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            int viewVisibility = isShowLoadDataTextView ? View.VISIBLE : View.GONE;
            loadDataProcessBar.setVisibility(viewVisibility);
        }
    }

    /**
     * Looks the list up in the activity's view tree and does nothing once the fragment is
     * detached, which covers tasks finishing after the screen is gone.
     */
    private void setEnablement(boolean value) {
        if (getActivity() == null) {
            return;
        }
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(value);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Rows use doso_query_document_item, with txtDOC_ID as the text view that ArrayAdapter fills
     * by default.
     */
    private class EpbDataAdapter extends ArrayAdapter<DosoDocumentItem> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.doso_query_document_item, R.id.txtDOC_ID);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call recycles convertView and writes the item's toString into txtDOC_ID,
            // which the next lines overwrite with the document id and date.
            View view = super.getView(position, convertView, parent);
            DosoDocumentItem EpbData = getItem(position);
            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            txtDOC_ID.setText(EpbData.docId);
            txtDOC_DATE.setText(EpbData.docDate);
            return view;
        }

        /**
         * Copies the rows in display order into an ArrayList, the form putSerializable is given in
         * onSaveInstanceState.
         */
        public ArrayList<DosoDocumentItem> collectEpbDataList() {
            ArrayList<DosoDocumentItem> result = new ArrayList<DosoDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                DosoDocumentItem data = getItem(i);
                result.add(data);
            }
            return result;
        }
    }

    /**
     * Posts the stored SQL to the server and replaces the list rows with the documents in the
     * reply.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended to the base URL from the application settings.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                // Request body shape: {"data":{"sql":...}}.
                data.put("sql", sql);
                jsonObject.put("data", data);

                String retJson = HttpClient.invoke(url, jsonObject.toString());

                // A null or empty reply becomes a failure "F" with the no-network message, so
                // onPostExecute always receives a result object.
                if (retJson == null || "".equals(retJson)) {
                    EpbReturnObject res = new EpbReturnObject();
                    res.status = "F";
                    res.message = getString(R.string.string_message_no_return_network);
                    res.object = null;
                    return res;
                }

                JSONObject jObject = new JSONObject(retJson);
                // getString throws if "status" or "message" is missing; the catch below turns that
                // into a failure result.
                String retstatus = EpbFunction.getString(jObject.getString("status"));
                String retmessage = EpbFunction.getString(jObject.getString("message"));
                EpbReturnObject res = new EpbReturnObject();
                res.status = retstatus;
                res.message = retmessage;
                // The whole reply is kept so onPostExecute can read data.item from it.
                res.object = jObject;
                return res;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject res = new EpbReturnObject();
                res.status = "F";
                res.message = message;
                res.object = null;
                return res;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background call, so the list cannot be tapped while
            // the query runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // 刪除進度條
                ProgressDialogUtil.dismissProgressDialog();
                // 沒有Activity,返回
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // 若查詢成功,以返回的單據刷新列表
                if ("S".equals(epbReturnObject.status)) {

                    // The reply must have the shape {"data":{"item":[...]}}; a missing key throws,
                    // the catch shows the message as a toast, and the list stays unchanged.
                    JSONObject returnObject = (JSONObject) epbReturnObject.object;
                    JSONObject jObject = returnObject.getJSONObject("data");
                    JSONArray jSONArray = jObject.getJSONArray("item");
                    List<DosoDocumentItem> DocumentList = new ArrayList<DosoDocumentItem>();
                    int length = jSONArray.length();
                    for (int i = 0; i < length; i++) {
                        DosoDocumentItem item = DosoDocumentItem.getDocumentItem(jSONArray.getJSONObject(i));
                        DocumentList.add(item);
                    }
                    // Keeps the field in step with what the adapter shows.
                    EpbDataList = DocumentList;

                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return when the activity is gone, where
                // setEnablement does nothing.
                setEnablement(true);
            }
        }

    }

    /**
     * Asks the server to import the tapped document and, on success, opens the edit screen with
     * the bill it returns.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Captured at tap time, so later list refreshes do not change which document is imported.
         */
        private final DosoDocumentItem documentItem;

        private EditStartAsyncTask(DosoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();

                // The request carries the app code, a fixed import type, the logged-in user's
                // identity and location, and the source document's id and record key; the ref
                // fields are sent empty.
                data.put("appCode", sAPP_CODE);
                data.put("type", "IMPORT_HH7DOSO");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("srcDocId", documentItem.docId);
                data.put("srcRecKey", documentItem.recKey);
                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");
                jsonObject.put("data", data);

                String retJson = HttpClient.invoke(url, jsonObject.toString());

                // Failure mapping is the same as in the query task: an empty reply or any
                // exception becomes status "F".
                if (retJson == null || "".equals(retJson)) {
                    EpbReturnObject res = new EpbReturnObject();
                    res.status = "F";
                    res.message = getString(R.string.string_message_no_return_network);
                    res.object = null;
                    return res;
                }

                JSONObject jObject = new JSONObject(retJson);
                String retstatus = EpbFunction.getString(jObject.getString("status"));
                String retmessage = EpbFunction.getString(jObject.getString("message"));
                EpbReturnObject res = new EpbReturnObject();
                res.status = retstatus;
                res.message = retmessage;
                res.object = jObject;
                return res;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject res = new EpbReturnObject();
                res.status = "F";
                res.message = message;
                res.object = null;
                return res;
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
                // 刪除進度條
                ProgressDialogUtil.dismissProgressDialog();
                // 沒有Activity,返回
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // 若導入成功,打開編輯頁面
                if ("S".equals(epbReturnObject.status)) {

                    JSONObject returnObject = (JSONObject) epbReturnObject.object;
                    JSONObject jObject = returnObject.getJSONObject("data");
                    // The reply must contain data.bill, which is parsed into the HH7_MAS handed to
                    // the edit fragment.
                    JSONObject mObject = jObject.getJSONObject("bill");

                    HH7_MAS bill = HH7_MAS.getBill(mObject);

                    final DosoEditFragment editFragment = DosoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                    // The scan flag is handed on so the edit screen starts in the same scan mode.
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentTransaction transaction = getActivity()
                            .getFragmentManager()
                            .beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replacing the container destroys this fragment's view but not the fragment,
                    // and the back-stack entry returns here. onCreateView then finds
                    // blockInitialized true and keeps the current rows.
                    transaction.replace(R.id.dosoActivityRelativeLayout, editFragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }


}
