/*
 * Shows a list of SQC documents, reloads it from the server and opens the edit screen for a tapped
 * document. newInstance fills the fields and the arguments. onCreateView loads the adapter from
 * EpbDataList once, and onSaveInstanceState / onCreate carry the rows across re-creation. A
 * refresh posts the stored sql text to "getData" and rebuilds the rows from the reply. A tap posts
 * "SQC_CALCULATE" with the row's record key to "normalMethod". Only on status "S" does it replace
 * the activity's layout with an SqcEditFragment on the back stack. Both tasks share the progress
 * dialog and disable the list while they run.
 */
package com.bririren.epb_handheld.sqc;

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
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SqcQueryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SqcQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * sHH_TYPE and sAPP_CODE are set only through newInstance, not stored in the arguments, and
     * are passed unchanged to SqcEditFragment.newInstance when a document is opened.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Public so the host can set it; EditStartAsyncTask copies it onto each SqcEditFragment it
     * creates.
     */
    public  boolean bSCAN_FLG = false;
    /**
     * Kept both as a field and in the arguments under "sWH_ID", so onCreate can read it back after
     * re-creation.
     */
    public String sWH_ID = "";
    /**
     * Created lazily by getAdapter; read it through that method, never directly.
     */
    private EpbDataAdapter adapter;
    /**
     * Starts as the list given to newInstance and is replaced by the freshly parsed list after
     * each successful refresh.
     */
    private List<SqcDocumentItem> EpbDataList;
    /**
     * The running tasks are kept so beginEditFun and refresh can cancel the previous one before
     * starting another.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    /**
     * Supplies the server base URL and the user, org and location ids; set by newInstance and
     * re-read from the activity's Application on restore.
     */
    private EpbApplication epbApplication;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    /**
     * Query text sent to the server as data.sql on every refresh; also kept in the arguments under
     * "sql".
     */
    private String sql;
    /**
     * Becomes true once the adapter has been filled, either from EpbDataList or from saved state,
     * so onCreateView does not overwrite those rows when the view is rebuilt.
     */
    private boolean blockInitialized = false;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public SqcQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SqcQueryListFragment.
     */
    public static SqcQueryListFragment newInstance(String sAPP_CODE,String sHH_TYPE, EpbApplication epbApplication,String sWH_ID, List<SqcDocumentItem> EpbDataList, String sql) {
        // The arguments Bundle carries only sWH_ID and sql; every other value is written straight
        // into fields of the new instance.
        SqcQueryListFragment fragment = new SqcQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sWH_ID", sWH_ID);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.sWH_ID = sWH_ID;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row only starts the server check; the edit screen opens later, and only if
        // that check reports "S".
        beginEditFun(getAdapter().getItem(position));
    }

    private void beginEditFun(SqcDocumentItem sqcDocumentItem) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the most
        // recently tapped document can open an edit screen.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(sqcDocumentItem);
        editStartAsyncTask.execute();
    }


    @Override
    public void onClick(View v) {
        // Both buttons share this listener, which is wired in onCreateView, so the choice is made
        // by view id.
        if (v.getId() == R.id.btnRefresh) {
            refresh();
        } else if (v.getId() == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Pops the top entry of the activity's fragment back stack, returning to the screen below
        // this one.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() {
        // Same cancel-then-start pattern as beginEditFun, so a late reply from an earlier refresh
        // never replaces newer rows.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Runs only on re-creation. The restored rows go into the adapter before onCreateView, and
        // blockInitialized comes back true, so onCreateView keeps them instead of reloading
        // EpbDataList.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            sWH_ID = getArguments().getString("sWH_ID", sWH_ID);
            sql = getArguments().getString("sql", sql);
            // Written by onSaveInstanceState as the ArrayList from collectEpbDataList, hence the
            // unchecked cast back to a List.
            List<SqcDocumentItem> epbDataList = (List<SqcDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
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
        View view = inflater.inflate(R.layout.public_fragment_query_list, container, false);

        Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view this copies EpbDataList into the adapter. Example: the user refreshes
        // to 3 rows, opens a document and presses back. onCreateView runs again with
        // blockInitialized true, and the adapter still holds those 3 rows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;
            // Passing false shows the no-data text and hides the loading widgets; the ListView
            // shows its empty view only while the adapter has no rows.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a snapshot of the rows as an ArrayList; the items go into the Bundle, so
        // SqcDocumentItem has to be serializable.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    /**
     * Forwards to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the interface; any other context makes attaching throw
        // at once.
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
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The adapter's constructor uses getActivity() as its Context, so the first call must come
     * after the fragment is attached; onCreate and onCreateView both qualify.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();

        return this.adapter;
    }

    /**
     * Binds each SqcDocumentItem to one row of sqc_query_document_item.
     */
    private class EpbDataAdapter extends ArrayAdapter<SqcDocumentItem> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.sqc_query_document_item, R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses or inflates the row and writes the item's toString() into
            // txtDocId; the setText calls below then overwrite every field, txtDocId included.
            View rowView = super.getView(position, convertView, parent);
            SqcDocumentItem sqcDocumentItem = getItem(position);
            TextView txtDocId = (TextView) rowView.findViewById(R.id.txtDocId);
            TextView txtDocDate = (TextView) rowView.findViewById(R.id.txtDocDate);
            TextView txtUSER_ID = (TextView) rowView.findViewById(R.id.txtUSER_ID);
            TextView txtUSER_NAME = (TextView) rowView.findViewById(R.id.txtUSER_NAME);
            TextView txtSUPP_ID = (TextView) rowView.findViewById(R.id.txtSUPP_ID);
            TextView txtNAME = (TextView) rowView.findViewById(R.id.txtNAME);
            TextView txtCONTAINER_NO = (TextView) rowView.findViewById(R.id.txtCONTAINER_NO);
            TextView txtSEAL_NO = (TextView) rowView.findViewById(R.id.txtSEAL_NO);

            txtDocId.setText(sqcDocumentItem.sDOC_ID);
            txtDocDate.setText(sqcDocumentItem.sDOC_DATE);
            txtUSER_ID.setText(sqcDocumentItem.sUSER_ID);
            txtUSER_NAME.setText(sqcDocumentItem.sUSER_NAME);
            txtSUPP_ID.setText(sqcDocumentItem.sSUPP_ID);
            txtNAME.setText(sqcDocumentItem.sNAME);
            txtCONTAINER_NO.setText(sqcDocumentItem.sCONTAINER_NO);
            txtSEAL_NO.setText(sqcDocumentItem.sSEAL_NO);



            return rowView;
        }

        /**
         * Copies the rows, in adapter order, into a new ArrayList, the serializable type
         * putSerializable needs; an empty adapter yields an empty list.
         */
        public ArrayList<SqcDocumentItem> collectEpbDataList() {
            ArrayList<SqcDocumentItem> epbDataList = new ArrayList<SqcDocumentItem>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * loading true shows the loading text and progress bar and hides the no-data text, and false
     * does the reverse. Each view may be missing from the layout, hence the null checks.
     */
    private void adjustEmptyView(View fragmentView, boolean loading) {
        View noDataTextView = fragmentView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = fragmentView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = fragmentView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
        // The activity may already be gone when a task finishes
        if (getActivity() == null) {
            return;
        }
        // Looks the list up through the activity rather than this fragment's view; disabling it
        // blocks further taps while a request is in flight.
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enabled);
        }
    }

    /**
     * Reloads the document list from the server using the sql field and swaps the adapter's rows
     * on success.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected void onPreExecute() {
            // The shared progress dialog opens here and is dismissed in onPostExecute, whose
            // finally block always re-enables the list.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {
                // Endpoint is the configured base URL plus "getData"; the body is
                // {"data":{"sql":...}}.
                final String sServerMethodUrl = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject jsonPost = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonPost.put("data", jsonData);
                String sParam = jsonPost.toString();

                String sResult = HttpClient.invoke(sServerMethodUrl, sParam);
                // A null or empty reply becomes a local "F" result with the no-network message
                // instead of a JSON parse error.
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject json_Data = new JSONObject(sResult);
                    // A reply without "status" or "message" makes getString throw; the catch below
                    // turns that into an "F" result carrying the exception text.
                    String sStatus = EpbFunction.getString(json_Data.getString("status"));
                    String sMessage = EpbFunction.getString(json_Data.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    // The whole reply is kept so onPostExecute can read data.item on the UI
                    // thread.
                    epbReturnObject.object = json_Data;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String errorMsg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // The fragment may have lost its activity while the request ran; the dialog is
                // dismissed first, then all UI work is skipped.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only status "S" counts as success; any other status shows the server's message
                // as a toast and leaves the current rows alone.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject object = (JSONObject) epbReturnObject.object;
                    // The expected reply is {"status":"S","data":{"item":[...]}}, and each element
                    // goes through SqcDocumentItem.getDocumentItem. An empty array clears the
                    // list, so the empty view appears.
                    JSONArray jsonArrayItem = object.getJSONObject("data").getJSONArray("item");
                    List<SqcDocumentItem> newEpbDataList = new ArrayList<SqcDocumentItem>();
                    int itemArrayLength = jsonArrayItem.length();

                    for (int i = 0;  i< itemArrayLength; i++)
                    {
                        JSONObject itemObject = jsonArrayItem.getJSONObject(i);
                        SqcDocumentItem documentItem = SqcDocumentItem.getDocumentItem(itemObject);
                        newEpbDataList.add(documentItem);
                    }

                    // The field and the adapter are replaced together, so EpbDataList and the
                    // shown rows stay the same.
                    EpbDataList = newEpbDataList;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                } else {
                    String sMessage = epbReturnObject.message;
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ex) {
                // A success reply missing "data" or "item", or an item that fails to convert,
                // lands here and its message is shown as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early returns above, so the list is never left
                // disabled.
                setEnablement(true);
            }

        }
    }


    /**
     * Asks the server to run SQC_CALCULATE for one document and, on success, opens the edit screen
     * for it.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Captured at tap time, so the request and the edit screen use that row even if the
         * adapter changes meanwhile.
         */
        private final SqcDocumentItem documentItem;

        private EditStartAsyncTask(SqcDocumentItem documentItem) {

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
                // Posts to the base URL plus "normalMethod"; the user, org and location come from
                // the logged-in user in epbApplication, and srcRecKey identifies the document.
                final String sServerMethodUrl = epbApplication.m_epbSetting.m_url + "normalMethod";
                JSONObject jsonPost = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("method", "SQC_CALCULATE");
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("srcRecKey", documentItem.sREC_KEY);

                jsonPost.put("data", jsonData);
                String sParam = jsonPost.toString();

                String sResult = HttpClient.invoke(sServerMethodUrl, sParam);
                // As in the refresh task, an empty reply is reported as a network failure rather
                // than parsed.
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject json_Data = new JSONObject(sResult);
                    String sStatus = EpbFunction.getString(json_Data.getString("status"));
                    String sMessage = EpbFunction.getString(json_Data.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = json_Data;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String errorMsg = e.getMessage();
                // Unlike the refresh task, this one logs the exception before returning the "F"
                // result.
                Log.e(getClass().getName(), "error loading data", e);
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject object = (JSONObject) epbReturnObject.object;

                    // The edit fragment gets the same app code, type, warehouse and document, and
                    // inherits bSCAN_FLG.
                    SqcEditFragment editFragment = SqcEditFragment.newInstance(sAPP_CODE, sHH_TYPE,epbApplication,sWH_ID, documentItem);
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the content of sqcActivityRelativeLayout under the tag
                    // "editFragment". addToBackStack lets back() or the back key return to this
                    // list with its adapter rows intact.
                    transaction.replace(R.id.sqcActivityRelativeLayout, editFragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    ((SqcActivity) getActivity()).editFragment = editFragment;
                } else {
                    String sMessage = epbReturnObject.message;
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ex) {
                // Any failure while building the edit screen shows its message instead of
                // navigating.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }

        }
    }
}
