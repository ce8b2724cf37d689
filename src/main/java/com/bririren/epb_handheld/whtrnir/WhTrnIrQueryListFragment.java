/*
 * Shows a list of document rows (doc id, date and two warehouse ids), re-runs a stored SQL query
 * against the server on Refresh, and on a row tap asks the server to import that document before
 * opening an edit screen. newInstance hands over the first list and the query text, and
 * onCreateView copies that list into the lazily built adapter once, guarded by blockInitialized.
 * onSaveInstanceState and onCreate carry the adapter rows across recreation. QueryAsyncTask and
 * EditStartAsyncTask both post JSON to endpoints under the configured base URL, and both disable
 * the list while running and re-enable it when done. The edit screen replaces this fragment on the
 * back stack, so Back from there returns here.
 */
package com.bririren.epb_handheld.whtrnir;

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

public class WhTrnIrQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public boolean bSCAN_FLG = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Starts as the rows passed to newInstance and is replaced by each successful query;
     * onCreateView copies it into the adapter only on the first view creation.
     */
    private List<WhTrnIrQueryListItem> EpbDataList;
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    /**
     * Holds the running query so a new Refresh can cancel it before starting another.
     */
    private QueryAsyncTask queryAsyncTask;
    /**
     * Holds the running import so a second row tap cancels the first and only the latest tap can
     * navigate.
     */
    private EditStartAsyncTask editStartAsyncTask;
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Public so the owning screen can set store and warehouse context; EditStartAsyncTask copies
     * all four values onto the edit fragment, and sWH_ID is also kept in the saved state.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * Query text sent unchanged to the getData endpoint on each refresh; it is also stored in the
     * arguments so onCreate can read it back after recreation.
     */
    private String sql = "";

    /**
     * True once the first list has been copied into the adapter; it is saved in the state Bundle
     * so a recreated fragment keeps its restored rows instead of reloading EpbDataList.
     */
    private boolean blockInitialized = false;

    /**
     * Only sAPP_CODE and sql go into the arguments Bundle, which onCreate reads back; sHH_TYPE,
     * the application object and the list are set only on the instance fields.
     */
    public static WhTrnIrQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<WhTrnIrQueryListItem> EpbDataList, String sql) {
        WhTrnIrQueryListFragment fragment = new WhTrnIrQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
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
        // The position indexes the adapter, which backs the ListView, so it maps to the row that
        // was drawn.
        WhTrnIrQueryListItem epbData = getAdapter().getItem(position);
        beginEditFun(epbData);
    }

    private void beginEditFun(WhTrnIrQueryListItem EpbData){
        // cancel(true) on an AsyncTask makes it call onCancelled instead of onPostExecute, so an
        // older import cannot open an edit screen after a newer tap.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(EpbData);
        editStartAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the handler picks the action by view id.
        int viewId = v.getId();
        if (viewId == R.id.btnBack) {
            back();
        } else if (viewId == R.id.btnRefresh) {
            refresh();
        }
    }

    private void back() {
        // Pops the last back-stack entry, returning to the screen that added this one.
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
     * The framework needs a public no-argument constructor to rebuild the fragment; fields then
     * come from the arguments and the saved state.
     */
    public WhTrnIrQueryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again from the activity so the field is set even when the fragment was rebuilt by
        // the framework rather than by newInstance.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The current field value is the default, so a missing key leaves what newInstance set.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sql = getArguments().getString("sql", sql);

        // Rows saved by onSaveInstanceState go into the adapter here, and a restored
        // blockInitialized of true stops onCreateView from overwriting them with EpbDataList.
        if (savedInstanceState != null) {
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
            // The stored value is the ArrayList built by collectEpbDataList, so the unchecked cast
            // matches what was saved.
            List<WhTrnIrQueryListItem> EpbDataList = (List<WhTrnIrQueryListItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (EpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(EpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        final Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);


        final Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        final ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        // getAdapter returns the same adapter for the fragment's lifetime, so a recreated view
        // still shows the rows already loaded.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);

        final View screenView = view.findViewById(R.id.dataFragmentListEmptyView);
        // The ListView shows this view in place of rows whenever the adapter is empty.
        listView.setEmptyView(screenView);

        // Runs once per fragment instance. For example, three items passed to newInstance become
        // three rows, and later view creations keep whatever the adapter holds.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches pass false, which shows noDataTextView and hides the loading text and
            // progress bar; the list's empty view then decides whether any of it is seen.
            adjustEmptyView(view, false);
        }else {
            adjustEmptyView(view, false);
        }
            return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter contents rather than EpbDataList, so the state matches what is on
        // screen; the items are Serializable.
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
        // The host activity must implement the callback interface, so attaching to any other
        // activity fails at once.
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
        // Clears the host reference so onButtonPressed does nothing after detach.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * ArrayAdapter inflates the row layout and writes each item's toString into txtDOC_ID; getView
     * then overwrites that and fills the other three fields from the item.
     */
    private class EpbDataAdapter extends ArrayAdapter<WhTrnIrQueryListItem> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass handles inflation and reuse of convertView, so each row view is
            // reused rather than rebuilt.
            View view = super.getView(position, convertView, parent);

            WhTrnIrQueryListItem epbData = getItem(position);

            //存放Mas 資料
            TextView txtDocId = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDocDate = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txtWhId1 = (TextView) view.findViewById(R.id.txtWH_ID1);
            TextView txtWhId2 = (TextView) view.findViewById(R.id.txtWH_ID2);

            txtDocId.setText(epbData.docId);
            txtDocDate.setText(epbData.docDate);
            txtWhId1.setText(epbData.whId1);
            txtWhId2.setText(epbData.whId2);

            return view;
        }

        /**
         * Copies the items in display order into a new ArrayList, which putSerializable can store.
         */
        public ArrayList<WhTrnIrQueryListItem> collectEpbDataList() {
            ArrayList<WhTrnIrQueryListItem> EpbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                EpbDataList.add(getItem(i));
            }
            return EpbDataList;
        }

        public EpbDataAdapter() {
            // getActivity() is used as the Context, so the adapter must be built while the
            // fragment is attached; onCreate and onCreateView both run after attach.
            super(getActivity(), R.layout.whtrnir_fragment_query_list_item, R.id.txtDOC_ID);
        }
    }

    /**
     * Lazily builds one adapter and reuses it, so onCreate can fill it before any view exists.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * Runs the stored query on a background thread and replaces the list with the result rows, or
     * shows the server or error message.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            // Disables the list so no row can be tapped while the query runs; onPostExecute
            // re-enables it in its finally block.
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The endpoint is the configured base URL with "getData" appended.
                String action = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject jsonObject = new JSONObject();
                // The request body has the form {"data":{"sql":...}}.
                JSONObject data =new JSONObject();
                data.put("sql",sql);
                jsonObject.put("data", data);
                String result = HttpClient.invoke(action, jsonObject.toString());
                // A null or empty reply becomes a failure object with the no-network message,
                // skipping JSON parsing.
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jo = new JSONObject(result);
                // jo.getString throws if status or message is absent, and the catch below turns
                // that into a failure object.
                String status = EpbFunction.getString(jo.getString("status"));
                String message = EpbFunction.getString(jo.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jo;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has lost its activity, it stops after dismissing the dialog; the
                // finally block still runs, and setEnablement returns early on a null activity.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                String status = epbReturnObject.status;
                // Only status "S" is read as success. The reply must hold data.item as an array,
                // and each element becomes one row: an array of three objects gives three rows in
                // place of the old ones.
                if ("S".equals(status)) {
                    JSONObject jInfo = (JSONObject) epbReturnObject.object;
                    JSONObject dataObject = jInfo.getJSONObject("data");
                    JSONArray jsonArray = dataObject.getJSONArray("item");
                    List<WhTrnIrQueryListItem> EpbDataList = new ArrayList<WhTrnIrQueryListItem>();
                    for (int i = 0, iln = jsonArray.length(); i < iln; ++i) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        WhTrnIrQueryListItem epbData = WhTrnIrQueryListItem.getDocumentItem(jsonObject);
                        EpbDataList.add(epbData);
                    }
                    // Also stored in the field, so EpbDataList matches the newly shown rows.
                    WhTrnIrQueryListFragment.this.EpbDataList = EpbDataList;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                } else {
                    // Any status other than "S" shows the message returned by doInBackground.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));

                }
            } catch (Exception e) {
                // JSON errors while reading the reply, or any other exception here, are shown as a
                // toast rather than thrown.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return, so the list is never left
                // disabled.
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import the tapped document, then opens WhTrnIrEditFragment on the
     * returned bill.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final WhTrnIrQueryListItem documentItem;

        private EditStartAsyncTask(WhTrnIrQueryListItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The endpoint is the configured base URL with "importHH7B" appended.
                String action = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                // The request carries the app code, a fixed import type and the logged-in user's
                // id, name, org and location.
                data.put("appCode", sAPP_CODE);
                data.put("type", "IMPORT_HH7WHTRNIR");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // The tapped row is identified to the server by both its document id and its
                // record key.
                data.put("srcDocId", this.documentItem.docId);
                data.put("srcRecKey", this.documentItem.recKey);
                // The four ref fields are always sent as empty strings.
                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");
                jsonObject.put("data", data);
                String result = HttpClient.invoke(action, jsonObject.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                // The reply is read the same way as in QueryAsyncTask: status and message are
                // required, and the whole reply is kept for onPostExecute.
                JSONObject jo = new JSONObject(result);
                String status = EpbFunction.getString(jo.getString("status"));
                String message = EpbFunction.getString(jo.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jo;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                String status = epbReturnObject.status;
                if ("S".equals(status)) {
                    JSONObject jInfo = (JSONObject) epbReturnObject.object;
                    JSONObject data = jInfo.getJSONObject("data");
                    // On success, the reply must hold data.bill, which HH7_MAS.getBill turns into
                    // the bill handed to the edit screen.
                    JSONObject billObject = data.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(billObject);
                    WhTrnIrEditFragment editFragment = WhTrnIrEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);

                    // The edit fragment receives the same store and warehouse context this screen
                    // was given.
                    editFragment.sSTORE_ID = sSTORE_ID;
                    editFragment.sSTORE_NAME = sSTORE_NAME;
                    editFragment.sWH_ID = sWH_ID;
                    editFragment.sWH_NAME = sWH_NAME;

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the content of whtrnirActivityRelativeLayout and tags the new
                    // fragment "editFragment"; addToBackStack lets Back return to this list.
                    fragmentTransaction.replace(R.id.whtrnirActivityRelativeLayout, editFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    // commit schedules the transaction on the main thread rather than running it
                    // at once; the next line also stores the edit fragment on the host activity,
                    // cast to WhTrnIrActivity.
                    fragmentTransaction.commit();
                    ((WhTrnIrActivity)getActivity()).editFragment = editFragment;


                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * With afterInitialized true, it hides the no-data text and shows the loading text and
     * progress bar; with false, the reverse. Each view is looked up and null-checked, so a layout
     * lacking one still works.
     */
    private void adjustEmptyView(View ancestor, boolean afterInitialized) {
        View noDataTextView = ancestor.findViewById(R.id.noDataTextView);
        if(noDataTextView != null) {
            noDataTextView.setVisibility(afterInitialized ? View.GONE: View.VISIBLE);
        }
        View loadDataTextView = ancestor.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null) {
            loadDataTextView.setVisibility(afterInitialized ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = ancestor.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(afterInitialized ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enablement) {
        Activity activity = getActivity();
        // the fragment may already be detached when a task finishes
        if (activity == null) {
            return;
        }
        // Looks the list up in the activity's view hierarchy, not in this fragment's own view.
        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enablement);
        }
    }
}
