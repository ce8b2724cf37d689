/*
 * Shows a list of source documents, lets the user reload it from the server with a stored query,
 * and, when a row is tapped, asks the server to import that document as a bill that then opens in
 * an edit fragment. The list starts from the items passed to newInstance. It is held in one array
 * adapter and is saved to and restored from the instance-state bundle when the fragment is
 * recreated. Refresh and row taps each run an AsyncTask that posts a JSON body whose "data" object
 * holds the request fields. Each task reads a "status"/"message" reply in which "S" means success,
 * and any failure is shown as a toast.
 */
package com.bririren.epb_handheld.rnsrnsr;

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

public class RnsrnsrQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys for the displayed rows and for whether the adapter has already been filled from
     * the list passed in.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";


    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Copied onto the edit fragment opened from a row, and kept across recreation under the key
     * "bSCAN_FLG".
     */
    public boolean bSCAN_FLG = false;

    /**
     * These strings are set directly by newInstance and are read back from the arguments bundle in
     * onCreate when the fragment is recreated.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    /**
     * Holds the items given to newInstance and is replaced by each successful refresh; it is not
     * restored on recreation, so the rows then come from the saved bundle instead.
     */
    private List<RnsrnsrDocumentItem> EpbDataList;
    private String sql;
    /**
     * Makes onCreateView fill the adapter from EpbDataList only the first time a view is built;
     * later rebuilds, such as a return from the back stack, keep the adapter's current rows.
     */
    private boolean blockInitialized = false;

    /**
     * Only the latest task of each kind is kept, and starting a new one cancels the previous one.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask=null;

    public RnsrnsrQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sAPP_CODE App code.
     * @param sHH_TYPE Handheld type.
     * @return A new instance of fragment RnsrnsrQueryListFragment.
     */
    public static RnsrnsrQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication app, List<RnsrnsrDocumentItem> documentItemList, String sql) {
        RnsrnsrQueryListFragment fragment = new RnsrnsrQueryListFragment();
        // The strings go into the arguments bundle so they survive recreation; the application
        // object and the list cannot go there and are set straight on the fields.
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = app;
        fragment.EpbDataList = documentItemList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Handles the two buttons wired in onCreateView; any other id is ignored.
        switch (v.getId()) {
            case R.id.btnRefresh:
                refresh();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back() {
        // Pops the top entry of the activity's back stack, returning to the screen that added this
        // one.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() {
        // A cancelled AsyncTask does not reach onPostExecute, so an earlier query that has not
        // finished cannot overwrite the newer result.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    /**
     * Posts the stored sql to the server's getData endpoint and replaces the adapter contents with
     * the returned rows.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(RnsrnsrQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject jsonParam = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("sql", sql);
                // The request body has the form {"data":{"sql":...}}.
                jsonParam.put("data", jdata);

                String response = HttpClient.invoke(url, jsonParam.toString());
                // A null or empty reply becomes a failure carrying the no-network message instead
                // of a JSON parse error.
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    // getString throws if status or message is missing, and the catch below turns
                    // that into status "F" with the exception text.
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole parsed reply is kept so onPostExecute can pull the rows out of it.
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = RnsrnsrQueryListFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
                // The activity may be gone if the user left while the request ran; the toasts and
                // adapter calls need it, so the result is dropped.
                if (RnsrnsrQueryListFragment.this.getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    // Rows are read from data.item; a missing key throws and is shown as a toast
                    // by the catch below.
                    JSONArray jItem = jsonObject.getJSONObject("data").getJSONArray("item");
                    List<RnsrnsrDocumentItem> items = new ArrayList<>();
                    // The new list is built in full before the adapter is touched, so a row that
                    // fails to convert leaves the old rows on screen.
                    for(int i = 0, l = jItem.length(); i < l; i++) {
                        items.add(RnsrnsrDocumentItem.getDocumentItem(jItem.getJSONObject(i)));
                    }
                    RnsrnsrQueryListFragment.this.EpbDataList = items;
                    // Clear then addAll swaps the whole list; an empty item array leaves the
                    // adapter empty, so the ListView shows its empty view.
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                } else {
                    Toast.makeText(RnsrnsrQueryListFragment.this.getActivity()
                            , epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(RnsrnsrQueryListFragment.this.getActivity()
                        , ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return for a destroyed activity.
                setEnablement(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's item is looked up in the adapter by its position.
        RnsrnsrDocumentItem epbData = getAdapter().getItem(position);
        beginEditFun(epbData);
    }

    /**
     * Asks the server to import the chosen source document as a bill and, on success, opens that
     * bill in the edit fragment.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The row is captured when the task is created, so the request uses it even if the list is
         * refreshed in the meantime.
         */
        private final RnsrnsrDocumentItem documentItem;

        private EditStartAsyncTask (RnsrnsrDocumentItem documentItem) {
            super();
            this.documentItem = documentItem;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(RnsrnsrQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {

                // The import endpoint is used with a fixed type string for this kind of document.
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject jsonParam = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("appCode", RnsrnsrQueryListFragment.this.sAPP_CODE);
                jdata.put("type", "IMPORT_HH7RNSRNSR");
                // User, organisation and location come from the application's current user info.
                jdata.put("userId", RnsrnsrQueryListFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);
                jdata.put("userName", RnsrnsrQueryListFragment.this.epbApplication.m_epbInfo.m_epbUser.userName);
                jdata.put("orgId", RnsrnsrQueryListFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId);
                jdata.put("locId", RnsrnsrQueryListFragment.this.epbApplication.m_epbInfo.m_epbUser.locId);
                // The source document is identified by both its document id and its record key;
                // the four ref fields are always sent empty.
                jdata.put("srcDocId", documentItem.docId);
                jdata.put("srcRecKey", documentItem.recKey);
                jdata.put("ref1", "");
                jdata.put("ref2", "");
                jdata.put("ref3", "");
                jdata.put("ref4", "");
                jsonParam.put("data", jdata);

                String response = HttpClient.invoke(url, jsonParam.toString());
                if (response != null && !("").equals(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = RnsrnsrQueryListFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
                if (RnsrnsrQueryListFragment.this.getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    // The new bill is read from data.bill and converted by HH7_MAS.getBill; a
                    // missing key ends in the catch toast.
                    JSONObject jbill = jsonObject.getJSONObject("data").getJSONObject("bill");
                    HH7_MAS hh7Mas = HH7_MAS.getBill(jbill);

                    RnsrnsrEditFragment newEditFragment =
                            RnsrnsrEditFragment.newInstance(sAPP_CODE,sHH_TYPE, epbApplication, hh7Mas);
                    // Set after newInstance so the edit screen starts with the same scan flag as
                    // this list.
                    newEditFragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the content of the activity's container with the edit fragment,
                    // tagged "editFragment"; because the transaction is on the back stack, going
                    // back returns to this list and rebuilds its view.
                    transaction.replace(R.id.rnsrnsrActivityRelativeLayout, newEditFragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(RnsrnsrQueryListFragment.this.getActivity()
                            , epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(RnsrnsrQueryListFragment.this.getActivity()
                        , ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    private void beginEditFun(RnsrnsrDocumentItem documentItem) {
        // A second tap cancels an import that is still in flight, the same rule that refresh
        // follows.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(documentItem);
        editStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation, when the fields that newInstance set directly are lost; they
        // are rebuilt from the arguments, the activity's application and the saved bundle.
        if (savedInstanceState != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE");
            sHH_TYPE = getArguments().getString("sHH_TYPE");
            sql = getArguments().getString("sql");
            epbApplication = (EpbApplication) getActivity().getApplication();
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            // Unchecked cast; onSaveInstanceState stores an ArrayList of the adapter's rows under
            // this key.
            List<RnsrnsrDocumentItem> epbDataList = (List<RnsrnsrDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (null != epbDataList) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            // When this is true, onCreateView keeps the restored rows rather than reading
            // EpbDataList, which is not restored.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        ((Button)view.findViewById(R.id.btnRefresh)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);


        // The adapter outlives view rebuilds, so a return from the back stack shows the same rows.
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The ListView shows the empty view by itself whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view only, the list from newInstance is copied into the adapter;
        // EpbDataList must not be null here, because addAll iterates it.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches make adjustEmptyView hide the no-data text, the loading text and the
            // progress bar.
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Rows are copied out of the adapter rather than EpbDataList, so the saved state matches
        // what is on screen.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
    }

    /**
     * Passes a Uri to the host activity; mListener is null between onDetach and the next onAttach,
     * so nothing is sent then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the interface fails at once with a RuntimeException.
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
     * Creates one adapter per fragment instance on first use; its constructor calls getActivity(),
     * so the first call must come after attach, as it does in onCreate or onCreateView.
     */
    private EpbDataAdapter getAdapter() {
        if (null != adapter) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * Each of the three views is hidden only if the layout contains it.
     */
    private void adjustEmptyView(View fragmentView, boolean initialized) {
        View emptyView;

        emptyView = fragmentView.findViewById(R.id.noDataTextView);
        if (null != emptyView) {
            emptyView.setVisibility(View.GONE);
        }

        emptyView = fragmentView.findViewById(R.id.loadDataTextView);
        if (null != emptyView) {
            emptyView.setVisibility(View.GONE);
        }

        emptyView = fragmentView.findViewById(R.id.loadDataProcessBar);
        if (null != emptyView) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {

    }

    /**
     * Rows use a layout whose txtDOC_ID is the text view that ArrayAdapter fills with toString();
     * getView then overwrites it with docId and also sets the date.
     */
    private class EpbDataAdapter extends ArrayAdapter<RnsrnsrDocumentItem> {
        public EpbDataAdapter() {
            super(RnsrnsrQueryListFragment.this.getActivity(), R.layout.rnsrnsr_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView may reuse convertView, so both text views are set every time to
            // replace the values of an older row.
            View view = super.getView(position, convertView, parent);
            RnsrnsrDocumentItem epbData = getItem(position);
            TextView txtDOC_ID = (TextView)view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView)view.findViewById(R.id.txtDOC_DATE);
            txtDOC_ID.setText(epbData.docId);
            txtDOC_DATE.setText(epbData.docDate);
            return  view;
        }

        /**
         * Copies the adapter rows in order into a new ArrayList, which can be stored in the state
         * bundle as a Serializable.
         */
        public ArrayList<RnsrnsrDocumentItem> collectEpbDataList() {
            ArrayList<RnsrnsrDocumentItem> epbDataList = new ArrayList<>();
            for (int i = 0, l = getCount(); i < l; i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
