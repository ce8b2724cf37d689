/*
 * Shows a list of stock-out documents, lets the user reload it by posting a stored query to the
 * server, and opens a tapped document by asking the server to import it and then switching to
 * MlstockoutEditFragment. newInstance hands over the starting list, the application object and the
 * query. onCreateView copies that list into the adapter only once, guarded by blockInitialized,
 * and onSaveInstanceState and onCreate carry the adapter rows across recreation. Both async tasks
 * follow the same pattern: show a progress dialog and disable the list, make a blocking HTTP call
 * in the background, then re-enable the list whatever the outcome. The host activity must
 * implement OnFragmentInteractionListener, or attaching the fragment throws.
 */
package com.bririren.epb_handheld.mlstockout;

import android.app.Activity;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MlstockoutQueryListFragment extends Fragment  implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate to restore the rows and
     * the initialization flag.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Query text posted unchanged by QueryAsyncTask; it is also stored in the arguments so it
     * survives recreation.
     */
    private String sql;
    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private String mParam1;
    private String mParam2;
    /**
     * Set by newInstance; after the system recreates the fragment it is not in the Bundle, so
     * onCreate takes it from the activity's application instead.
     */
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;
    /**
     * Rows passed in by newInstance and later replaced by each successful query; the adapter, not
     * this field, is what gets saved.
     */
    private List<MlstockoutDocumentItem> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * Becomes true once EpbDataList has been copied into the adapter, so a later onCreateView
     * keeps refreshed or restored rows instead of reloading the original list.
     */
    private boolean blockInitialized = false;
    /**
     * At most one task of each kind is tracked; starting a new one cancels the previous one.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;



    public MlstockoutQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment showing the given document list.
     */
    public static MlstockoutQueryListFragment newInstance(String sAPP_CODE,String sHH_TYPE,EpbApplication epbApplication, List<MlstockoutDocumentItem> EpbDataList,String sql) {
        MlstockoutQueryListFragment fragment = new MlstockoutQueryListFragment();
        // Only the two codes and the query go into the arguments; the application object and the
        // list are set on fields directly, so they exist only in this instance.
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.btnRefresh:
                refresh();
                break;
            case R.id.btnBack:
                back();
                break;

        }
    }

    /**
     * Pops the top back stack entry, returning to whatever screen pushed this list.
     */
    private void back() {
        Activity activity = getActivity();
        activity.getFragmentManager().popBackStack();
    }
    /**
     * Cancelling the older query means it never reaches onPostExecute, because a cancelled
     * AsyncTask calls onCancelled instead, so only the newest reply fills the adapter.
     */
    private void refresh(){
        if(queryAsyncTask !=null){
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly to the adapter because no header views are added to this
        // list.
        MlstockoutDocumentItem item = getAdapter().getItem(position);
        beginEditFun(item);
    }

    /**
     * Cancelling any earlier request ensures only the last tapped document can open the edit
     * screen, unless the earlier task had already finished.
     */
    private void beginEditFun(final MlstockoutDocumentItem item) {
        if(editStartAsyncTask !=null){
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(item);
        editStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These values come from the arguments, so they repeat what newInstance set and are still
        // present after recreation.
        sAPP_CODE = getArguments().getString("sAPP_CODE");
        sHH_TYPE = getArguments().getString("sHH_TYPE");
        sql = getArguments().getString("sql");
        if(epbApplication == null){
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // On recreation the saved rows refill the adapter, and the restored flag stops
        // onCreateView from replacing them with EpbDataList.
        if(savedInstanceState !=null){
            List<MlstockoutDocumentItem> savedEpbDataList = (List<MlstockoutDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(savedEpbDataList !=null){
                getAdapter().clear();
                getAdapter().addAll(savedEpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);
        }
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        Button btnRefresh=(Button)view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        Button btnBack=(Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On the first view only the handed-over list is loaded. Later views, such as the one
        // created when returning from the edit screen's back stack entry, keep the adapter's
        // current rows.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // true shows the loading text and bar in the empty view and hides the no-data text;
            // false does the reverse.
            adjustEmptyView(view, true);
        }else{
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshot of what is currently displayed; the cast works because collectEpbDataList
        // returns an ArrayList, and writing the Bundle also requires every element to be
        // serializable.
        List<MlstockoutDocumentItem> epbDataToPreserve = getAdapter().collectEpbDataList();
        outState.putSerializable(KEY_EP_DATA_LIST, (Serializable)epbDataToPreserve);
        outState.putBoolean(KEY_BLOCK_INITIALIZED,blockInitialized);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Forwards to the host activity and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later, when onButtonPressed would need the listener.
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
        // Drops the activity reference so a detached fragment does not call into it.
        mListener = null;
    }

    private class EpbDataAdapter extends ArrayAdapter<MlstockoutDocumentItem> {
        /**
         * super.getView inflates mlstockout_query_document_item and writes the item's toString
         * into txtDocId; that text is then overwritten with docId, and docDate is filled
         * separately.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position,convertView,parent);
            MlstockoutDocumentItem item = getItem(position);
            TextView textView_docid = (TextView)row.findViewById(R.id.txtDocId);
            TextView textView_docdate = (TextView)row.findViewById(R.id.txtDocDate);
            textView_docid.setText(item.docId);
            textView_docdate.setText(item.docDate);
            return row;
        }

        /**
         * Copies the rows in display order into a new list, so later adapter changes do not alter
         * the saved copy.
         */
        public ArrayList<MlstockoutDocumentItem> collectEpbDataList() {
            ArrayList<MlstockoutDocumentItem> result = new ArrayList<MlstockoutDocumentItem>();
            for(int i = 0; i < getCount(); i++) {
                MlstockoutDocumentItem item = getItem(i);
                result.add(item);
            }
            return result;
        }

        /**
         * ArrayAdapter needs a Context from getActivity(), so the adapter can only be built while
         * the fragment is attached, as it is in onCreate and onCreateView.
         */
        public EpbDataAdapter() {
            super(getActivity(),
                    R.layout.mlstockout_query_document_item,
                    R.id.txtDocId);
        }
    }

    /**
     * Lazily creates a single adapter, so restored rows, initial rows and query results all go
     * into the same list the ListView shows.
     */
    private EpbDataAdapter getAdapter() {
        if(adapter !=null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * isQuerying switches the empty-view placeholders between the loading state and the no-data
     * state; any view missing from the layout is skipped.
     */
    private void adjustEmptyView(View view,boolean isQuerying){
        View noDataTextView = view.findViewById( R.id.noDataTextView );
        if(noDataTextView !=null) {
            noDataTextView.setVisibility(isQuerying ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if(loadDataTextView !=null) {
            loadDataTextView.setVisibility(isQuerying ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar !=null){
            loadDataProcessBar.setVisibility(isQuerying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the list up through the activity, not the fragment's own view, and returns silently
     * when detached, for example when a task finishes after the user has left.
     */
    private void setEnablement(boolean isEnabled){
        Activity activity = getActivity();
        if(activity == null){
            return;
        }
        ListView listView = (ListView) activity.findViewById( R.id.dataFragmentListView );
        if(listView !=null){
            listView.setEnabled(isEnabled);
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            // Every failure path, whether an empty reply or a thrown exception, ends in status "F"
            // with a message, so onPostExecute handles a single kind of result.
            EpbReturnObject result = new EpbReturnObject();
            String URL = "";
            String connStatus = "";
            String message = "";
            JSONObject jsonObject;
            JSONObject dataSet;

            try {
                // Request shape: POST to the base URL plus "getData" with a body like
                // {"data":{"sql":"<query>"}}.
                URL = epbApplication.m_epbSetting.m_url+"getData";

                dataSet = new JSONObject();
                dataSet.put("sql",sql);
                jsonObject = new JSONObject();
                jsonObject.put("data",dataSet);
                // HttpClient.invoke blocks until the reply arrives, which is why it runs in
                // doInBackground.
                String resultStr = HttpClient.invoke(URL,jsonObject.toString());
                if (resultStr == null || "".equals(resultStr)) {
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject resultObject = new JSONObject(resultStr);
                    // getString throws when "status" or "message" is missing; the catch below
                    // turns that into status "F".
                    connStatus = EpbFunction.getString(resultObject.getString("status"));
                    message = EpbFunction.getString(resultObject.getString("message"));

                    result.status = connStatus;
                    result.message = message;
                    result.object = resultObject;
                }
            }catch(Throwable ex){
                message = ex.getMessage();
                result.status = "F";
                result.message = message;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the list cannot be
            // tapped during the request.
            ProgressDialogUtil.showProgressDialog( getActivity() );
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the activity is gone, the reply is only logged and dropped, because Toast and
                // the adapter need a live context.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // On "S" the reply must contain data.item as an array of objects, each
                    // converted by getDocumentItem; a missing key throws into the catch, which
                    // shows the exception message.
                    if ("S".equals(result.status)) {

                        JSONObject object = (JSONObject) result.object;
                        JSONObject dataSet = object.getJSONObject("data");
                        JSONArray itemSets = dataSet.getJSONArray("item");

                        List<MlstockoutDocumentItem> dataList = new ArrayList<>();
                        for (int i = 0, n = itemSets.length(); i < n; i++) {
                            JSONObject item = itemSets.getJSONObject(i);
                            MlstockoutDocumentItem billitem = MlstockoutDocumentItem.getDocumentItem(item);
                            dataList.add(billitem);
                        }
                        // Both the field and the adapter are replaced, and clear plus addAll makes
                        // the adapter notify the ListView to redraw.
                        EpbDataList = dataList;
                        getAdapter().clear();
                        getAdapter().addAll(EpbDataList);
                    } else {
                        // Any status other than "S" shows the message, whether it came from the
                        // server or was set locally for a failure.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    }
                }
            }catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
            } finally {
                // Runs after parse errors as well, so the list is never left disabled.
                setEnablement(true);
            }



        }
    }
    private class EditStartAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{
        /**
         * The tapped row; its docId and recKey identify the source document in the request.
         */
        private final MlstockoutDocumentItem documentItem;

        private EditStartAsyncTask(MlstockoutDocumentItem documentItem){
            super();
            this.documentItem = documentItem;
        }


        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = new EpbReturnObject();
            String URL = "";
            String connStatus = "";
            String message = "";
            JSONObject jsonObject;
            JSONObject dataSet;

            try {
                // Request shape: POST to the base URL plus "importHH7" with {"data":{appCode, type
                // "IMPORT_ML_STOCKOUT", the logged-in user's id, name, org and location, srcDocId,
                // srcRecKey, ref1 to ref4 empty}}.
                URL = epbApplication.m_epbSetting.m_url + "importHH7";

                dataSet = new JSONObject();
                dataSet.put("appCode",sAPP_CODE);
                dataSet.put("type","IMPORT_ML_STOCKOUT");
                // If the user record is null here, the exception is logged and reported through
                // the catch below as status "F".
                dataSet.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                dataSet.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                dataSet.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                dataSet.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
                dataSet.put("srcDocId",documentItem.docId);
                dataSet.put("srcRecKey",documentItem.recKey);
                dataSet.put("ref1","");
                dataSet.put("ref2","");
                dataSet.put("ref3","");
                dataSet.put("ref4","");
                jsonObject = new JSONObject();
                jsonObject.put("data", dataSet);
                String resultStr = HttpClient.invoke(URL, jsonObject.toString());
                if (resultStr == null || "".equals(resultStr)) {
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject resultObject = new JSONObject(resultStr);
                    connStatus = EpbFunction.getString(resultObject.getString("status"));
                    message = EpbFunction.getString(resultObject.getString("message"));

                    result.status = connStatus;
                    result.message = message;
                    result.object = resultObject;
                }
            }catch(Throwable ex){
                message = ex.getMessage();
                Log.e(this.getClass().getName(), "error loading data", ex);
                result.status = "F";
                result.message = message;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog( getActivity() );
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // On "S" the reply must hold data.bill, which HH7_MAS.getBill turns into the bill
                // passed to the edit screen.
                if ("S".equals(result.status)) {

                    JSONObject object = (JSONObject) result.object;
                    JSONObject dataSet = object.getJSONObject("data");
                    JSONObject item = dataSet.getJSONObject("bill");

                    HH7_MAS bill = HH7_MAS.getBill(item);
                    // The edit fragment replaces this one in the activity's container. Adding the
                    // transaction to the back stack lets Back return to this list with its adapter
                    // intact.
                    Fragment targetFragment = MlstockoutEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, bill);
                    // If the fragment has been detached, getActivity() returns null, and the
                    // resulting exception goes to the catch below, which then shows no toast.
                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.mlstockoutActivityRelativeLayout, targetFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                }
            }catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } finally {
                // Re-enables the list on every path, including failed replies and exceptions.
                setEnablement(true);
            }
        }
    }
}
