/*
 * Lists the current user's documents for one app code and opens one of them, or creates a new one,
 * by posting JSON to a server and then swapping in an InvinEditFragment. When the view is built,
 * two background tasks run. One loads the user's default store into sSTORE_ID and sSTORE_NAME. The
 * other reads the SCANADDQTY setting into bSCANADDQTY. If the server reports failure for either,
 * the activity is finished. Query, a list click and the New button each start an AsyncTask that
 * disables the controls in onPreExecute and turns them back on when it ends. New first shows a
 * store picker fragment, which calls back through onStoresComplete before the creation request is
 * sent. The list rows and blockInitialized survive fragment recreation through the saved-instance
 * bundle.
 */
package com.bririren.epb_handheld.invin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.bririren.epb_handheld.lov.StoreFragment;
import com.bririren.epb_handheld.lov.StoresFragment;
import com.bririren.epb_handheld.lov.StoresInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link InvinMainFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link InvinMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InvinMainFragment extends Fragment implements AdapterView.OnItemClickListener
        , View.OnClickListener,StoresInterface {
    /**
     * Argument keys: ARG_PARAM1 carries the app code and ARG_PARAM2 the handheld type. newInstance
     * writes both and onCreate reads them back, including after the system recreates the fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads. They carry the adapter rows
     * and the blockInitialized flag across recreation, for example an orientation change.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Handheld type and app code for this screen. sAPP_CODE filters the document query, picks
     * which store picker newMas shows and reaches the SCANADDQTY lookup. Both values go to new
     * documents and to the edit fragment.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * blockInitialized becomes true once a query has filled the list. bInit and bDefault are set
     * only when the setting task and the default-store task succeed. While either is false, every
     * onCreateView starts that task again.
     */
    private boolean blockInitialized = false;
    private boolean bInit = false;
    private boolean bDefault = false;

    /**
     * Default store from the getDefaultWH response. It stays empty until that task succeeds, and
     * newMas uses it to pre-fill the store picker.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";

    /**
     * Copied from the SCANADDQTY setting: true only when the server returned "Y". It is handed to
     * every InvinEditFragment this screen opens.
     */
    private boolean bSCANADDQTY = false;

    /**
     * Source of the server base URL (m_epbSetting.m_url) and of the logged-in user's org,
     * location, id and name, which every request uses.
     */
    private EpbApplication epbApplication;

    /**
     * Built lazily by getAdapter, so onCreate can restore saved rows into it before any ListView
     * exists.
     */
    private EpbDataAdapter adapter;

    /**
     * Latest instance of each background task. Each is kept so that starting another request of
     * the same kind can cancel the earlier one first.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;
    private GetMasTask getMasTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    private String mParam1;
    private String mParam2;

    /**
     * Host activity as listener. It is set in onAttach and cleared in onDetach, so onButtonPressed
     * forwards only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    public InvinMainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sAPP_CODE Application code.
     * @param sHH_TYPE Handheld type.
     * @return A new instance of fragment InvinMainFragment.
     */

    public static InvinMainFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        // The arguments bundle keeps both values across system recreation, when only the
        // no-argument constructor runs. The fields are also set directly so they hold the values
        // even before onCreate.
        InvinMainFragment fragment = new InvinMainFragment();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    // implement AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter, whose rows are the last query results. Only recKey is
        // passed on, and GetMasTask then fetches the whole document for editing.
        InvinDocumentItem epData = getAdapter().getItem(position);
        getMas(epData.recKey);
    }

    // implement StoresInterface
    @Override
    public void onStoresComplete(String sSTORE_ID1, String sSTORE_NAME1, String sSTORE_ID2,String sSTORE_NAME2) {
        // Called by the store picker once the user has chosen. The pair for store 1 and the pair
        // for store 2 go straight into the creation request.
        newMasCallback(sSTORE_ID1, sSTORE_NAME1, sSTORE_ID2,sSTORE_NAME2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be EpbApplication. getActivity is non-null
        // here because onCreate runs after onAttach.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (getArguments() != null) {
            // The "" defaults mean that a missing or null argument never leaves a null app code or
            // type for the later equals and replace calls.
            sAPP_CODE = getArguments().getString(ARG_PARAM1, "");
            sHH_TYPE = getArguments().getString(ARG_PARAM2, "");
        }
        if (savedInstanceState != null) {
            // The list written by collectEpbDataList is restored into the adapter here, before
            // onCreateView binds it. The rows therefore reappear without a new query.
            List<InvinDocumentItem> savedContent = (List<InvinDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedContent != null) {
                getAdapter().clear();
                getAdapter().addAll(savedContent);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.invin_fragment_main, container, false);

        // Optional user filter for the document query. Empty text makes QueryAsyncTask fall back
        // to the logged-in user's id.
        EditText txtUSER_ID = (EditText) view.findViewById(R.id.txtUSER_ID);
        txtUSER_ID.setSelectAllOnFocus(true);  // this to have the whole content selected (and allow the user to easily overwrite its content).
        // IME send or done runs the query. Keyboards that report a plain Enter key event instead
        // go through the second branch, which reacts only on key up so one press yields one query.
        txtUSER_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InvinMainFragment.this.query();
                    handled = true;
                } else if (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    InvinMainFragment.this.query();
                    handled = true;
                }
                return handled;
            }
        });
        // Catches Enter from a hardware keyboard. It acts only on ACTION_UP, so the key-down of
        // the same press does not also start a query.
        txtUSER_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    // Call when pressed enter on the hardware keyboard
                    InvinMainFragment.this.query();
                    return true;
                }
                return false;
            }
        });

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnNew = (Button) view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

        // The empty view is shown automatically whenever the adapter holds no rows.
        ListView listView = (ListView) view.findViewById(R.id.invinMainFragmentListView);
        listView.setAdapter(getAdapter());  // bind data to the ListView
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.invinMainFragmentListEmptyView));

        // Passing false shows the no-data text and hides the loading text and progress bar.
        if (blockInitialized) {
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        // The default store is requested until one request succeeds. bDefault is set only on
        // success, so rebuilding the view, for example on return from the edit fragment, retries
        // after a failure. An unfinished earlier task is cancelled first.
        if (!bDefault) {
            if (getDefaultAsyncTask != null)
                getDefaultAsyncTask.cancel(true);

            // The org and location ids are read here from the logged-in user, so the user must be
            // set on the application before this fragment's view is built.
            getDefaultAsyncTask = new InvinMainFragment.GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }
        if (!bInit) {
            if (getSettingAsyncTask != null)
                getSettingAsyncTask.cancel(true);

            // Reads the SCANADDQTY setting for the user's org, the location and this fragment's
            // app code. Like the default task, it runs only until it has succeeded once.
            getSettingAsyncTask = new InvinMainFragment.GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three buttons, so the button is told apart by its view id.
        int id = v.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnNew) {
            newMas();
        }
    }

    private void back() {
        // Back finishes the whole activity rather than popping the fragment back stack.
        getActivity().finish();
    }

    private void query() {
        // The text field is looked up through the activity, not this fragment's view, so the
        // layout must be attached to the activity when a query starts.
        String s_USER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();

        // A cancelled AsyncTask skips onPostExecute, so results from an older query can never
        // overwrite those of the newer one started below.
        if (queryAsyncTask != null)
            queryAsyncTask.cancel(true);

        queryAsyncTask = new InvinMainFragment.QueryAsyncTask(sHH_TYPE, sAPP_CODE, s_USER_ID);
        queryAsyncTask.execute();
    }

    private void newMas() {
        // For HAINVOUT, a single-store StoreFragment is shown with store 1 pre-filled. Every other
        // code gets the two-store StoresFragment.
        if ("HAINVOUT".equals(this.sAPP_CODE)){
            // This fragment is passed as the StoresInterface target, so the picker's choice comes
            // back through onStoresComplete.
            StoreFragment storeFragment = StoreFragment.newInstance(this, epbApplication);
            storeFragment.storeId1 = this.sSTORE_ID;
            storeFragment.storeName1 = this.sSTORE_NAME;
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Replacing the container and adding to the back stack lets Back return to this list.
            // This fragment's view is rebuilt then, so onCreateView runs again.
            transaction.replace(R.id.invinActivityRelativeLayout, storeFragment, "storeFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }else {
            StoresFragment storesFragment = StoresFragment.newInstance(this, epbApplication);
            // For the codes HAINVTRNR, HAINVTRNRTMP and HAINVTRNN, the default store pre-fills
            // store 2. For every other code it pre-fills store 1.
            if ("HAINVTRNR".equals(this.sAPP_CODE) || "HAINVTRNRTMP".equals(this.sAPP_CODE) || "HAINVTRNN".equals(this.sAPP_CODE)) {
                storesFragment.storeId2 = this.sSTORE_ID;
                storesFragment.storeName2 = this.sSTORE_NAME;
            } else {
                storesFragment.storeId1 = this.sSTORE_ID;
                storesFragment.storeName1 = this.sSTORE_NAME;
            }
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Same replace-and-back-stack pattern as above, tagged "storesFragment".
            transaction.replace(R.id.invinActivityRelativeLayout, storesFragment, "storesFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Starts the server-side creation with the stores chosen in the picker. Any creation request
     * still running is cancelled first.
     */
    private void newMasCallback(String sSTORE_ID1, String sSTORE_NAME1, String sSTORE_ID2,String sSTORE_NAME2) {
        if (newMasTask != null)
            newMasTask.cancel(true);

        newMasTask = new InvinMainFragment.NewMasTask(sHH_TYPE, sAPP_CODE, sSTORE_ID1, sSTORE_NAME1, sSTORE_ID2,sSTORE_NAME2);
        newMasTask.execute();
    }

    /**
     * Loads the document with this record key. An earlier load is cancelled so that only the last
     * tapped row opens.
     */
    private void getMas(String sREC_KEY) {
        if (getMasTask != null)
            getMasTask.cancel(true);

        getMasTask = new InvinMainFragment.GetMasTask(sREC_KEY);
        getMasTask.execute();
    }

    /**
     * Tasks can finish after the fragment is detached or before its layout is in the activity.
     * Both checks below turn the call into a no-op in those cases. If the text field is found, the
     * three buttons are assumed to be present too.
     */
    private void setEnablement(boolean enablement)
    {
        if (getActivity() == null) {
            return;
        }
        EditText txtUSER_ID = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        if (txtUSER_ID == null) {
            return;
        }
        txtUSER_ID.setEnabled(enablement);

        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enablement);

        Button btnNew = (Button) getActivity().findViewById(R.id.btnNew);
        btnNew.setEnabled(enablement);

        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enablement);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rows are copied into an ArrayList because the Bundle needs a Serializable value.
     * InvinDocumentItem must therefore be Serializable for saving to succeed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save adapter's content
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the uri to the host activity, and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Attaching to an activity that does not implement OnFragmentInteractionListener throws. This
     * fragment can therefore only live in such activities.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * The first call must happen while the fragment is attached, because the adapter constructor
     * uses getActivity. onCreate is the earliest caller.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }

    /**
     * loading true shows the loading text and progress bar and hides the no-data text; false does
     * the reverse. Each view is optional and is skipped when the layout lacks it.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        View emptyText = rootView.findViewById(R.id.noDataTextView);
        if (emptyText != null)
            emptyText.setVisibility(loading ? View.GONE : View.VISIBLE);
        emptyText = rootView.findViewById(R.id.loadDataTextView);
        if (emptyText != null)
            emptyText.setVisibility(loading ? View.VISIBLE : View.GONE);
        emptyText = rootView.findViewById(R.id.loadDataProcessBar);
        if (emptyText != null)
            emptyText.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * The base ArrayAdapter inflates invin_query_document_item and writes each item's toString
     * into txtDocId. getView then overwrites that field with the document id and fills in the
     * date.
     */
    private class EpbDataAdapter extends ArrayAdapter<InvinDocumentItem> {
        public EpbDataAdapter() {
            super(InvinMainFragment.this.getActivity(), R.layout.invin_query_document_item, R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            InvinDocumentItem epData = getItem(position);
            TextView textDocId = (TextView) v.findViewById(R.id.txtDocId);
            TextView textDocDate = (TextView) v.findViewById(R.id.txtDocDate);
            textDocId.setText(epData.docId);
            textDocDate.setText(epData.docDate);
            return v;
        }

        // need to serialize EpbData's data (like during orientation switch)
        public ArrayList<InvinDocumentItem> collectEpbDataList() {
            // Snapshot of every row in adapter order, used by onSaveInstanceState.
            ArrayList<InvinDocumentItem> epDataList = new ArrayList<InvinDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                epDataList.add(getItem(i));
            }
            return epDataList;
        }
    }

    /**
     * Posts the user's org, location and user id to getDefaultWH and reads STORE_ID and STORE_NAME
     * from the data object of the reply. A status other than "S" closes the activity.
     */
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended with no separator, so the configured base URL has
                // to end in one.
                String url = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonParam.put("data", jsonData);

                String stringHttpClientInvoke = HttpClient.invoke(url, jsonParam.toString());
                // A null or empty reply is treated as a network failure. It becomes status "F"
                // with a localized message.
                if (stringHttpClientInvoke != null && !"".equals(stringHttpClientInvoke)) {
                    // {"status":"S","message":"Success","data":{"KEY1":"value1"}}
                    // {"status":"F","message":"failure reason here...."}
                    JSONObject resultJsonObject = new JSONObject(stringHttpClientInvoke);
                    // getString throws if status or message is missing. The catch below turns
                    // that, or malformed JSON, into an "F" result.
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    // error, need to handle it
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                // Catching Throwable means onPostExecute always receives a non-null result, with
                // status "F" and the exception message for any failure.
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It shows a progress dialog and locks
            // the controls while the request is under way.
            ProgressDialogUtil.showProgressDialog(
                    InvinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                Activity context = InvinMainFragment.this.getActivity();
                // A null activity means the fragment is already detached, so the result is
                // dropped.
                if (context == null) {
                    // means we've exited the app, and this task is being destroyed...
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject resultJsonObject = (JSONObject) epbReturnObject.object;

                        JSONObject dataJsonObject = resultJsonObject.getJSONObject("data");

                        // optString returns "" for missing keys, so a reply without a default
                        // store leaves both fields empty but still counts as success.
                        sSTORE_ID = dataJsonObject.optString("STORE_ID", "");
                        sSTORE_NAME = dataJsonObject.optString("STORE_NAME", "");

                        bDefault = true;

                    } else {
                        Toast.makeText(InvinMainFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // A failed lookup closes the whole activity, not just this fragment.
                        InvinMainFragment.this.getActivity().finish();
                    }
                }
            } catch (Exception e) {
                // A processing error, such as a reply with no data object, only shows a toast
                // here. The activity stays open.
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(InvinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Sends an SQL query to the getData endpoint and reads the SCANADDQTY column from the item
     * rows in the data object of the reply. A failure status or processing error finishes the
     * activity.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // done at the client side => replace single quote ' by 2 single quote ''
                String sql;

                // Every single quote is doubled so the value stays inside its SQL string literal.
                // For example, O'K becomes 'O''K'.
                String processedAppCode = this.appCode.replaceAll("'", "''");
                String processedOrgId = this.orgId.replaceAll("'", "''");
                String processedlocId = this.locId.replaceAll("'", "''");
                // The query yields one row with a single column aliased SCANADDQTY, which
                // onPostExecute reads by that name.
                sql = "select ep_sysutl.get_app_str_setting('" + processedOrgId + "','" + processedlocId + "','" + processedAppCode + "','SCANADDQTY') as SCANADDQTY from dual";

                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);

                String stringHttpClientInvoke = HttpClient.invoke(url, jsonParam.toString());
                if (stringHttpClientInvoke != null && !"".equals(stringHttpClientInvoke)) {
                    // {"status":"S","message":"Success","data":{"KEY1":"value1"}}
                    // {"status":"F","message":"failure reason here...."}
                    JSONObject resultJsonObject = new JSONObject(stringHttpClientInvoke);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    // error, need to handle it
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(
                    InvinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                Activity context = InvinMainFragment.this.getActivity();
                if (context == null) {
                    // means we've exited the app, and this task is being destroyed...
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject resultJsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject dataJsonObject = resultJsonObject.getJSONObject("data");
                        JSONArray itemJsonArray = dataJsonObject.getJSONArray("item");
                        int length = itemJsonArray.length();

                        // Each row overwrites the flag, so the last row's value stands. Anything
                        // other than "Y", or a missing column (default "N"), gives false. An empty
                        // array leaves the flag unchanged.
                        for (int i = 0; i < length; i++) {
                            JSONObject jsonItem = itemJsonArray.getJSONObject(i);

                            if ("Y".equals(jsonItem.optString("SCANADDQTY", "N"))) {
                                bSCANADDQTY = true;
                            } else {
                                bSCANADDQTY = false;
                            }
                        }

                        // The controls come back on only here. Every failure path below finishes
                        // the activity instead.
                        setEnablement(true);
                        bInit = true;
                    } else {
                        Toast.makeText(InvinMainFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        InvinMainFragment.this.getActivity().finish();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(InvinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                // Unlike the other tasks, a processing error here also finishes the activity.
                InvinMainFragment.this.getActivity().finish();
            }
        }
    }

    /**
     * Builds an SQL select over HH7_MAS, filtered by the user's location, this app code and a user
     * id. Rows come back sorted newest DOC_DATE first, then by DOC_ID, and replace the adapter
     * contents.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(String sHH_TYPE, String sAPP_CODE, String sUSER_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // done at the client side => replace single quote ' by 2 single quote ''
                String sql;

                String processedUserId;
                String processedLocId;
                String processedAppCode;
                // Quotes are doubled as in the setting task. The location comes from the logged-in
                // user, not from the task's own fields.
                processedLocId = epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''");
                // DOC_DATE is formatted as YYYY-MM-DD text on the server, so the list shows it as
                // returned without any date parsing on the device.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from HH7_MAS where LOC_ID = '" + processedLocId + "'";

                processedAppCode = sAPP_CODE.replace("'", "''");
                sql = sql + " and APP_CODE = '" + processedAppCode + "'";

                // Empty text in the user field falls back to the logged-in user. With user U1 and
                // an empty field, the filter reads USER_ID = 'U1'.
                if ("".equals(sUSER_ID)) {
                    processedUserId = epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''");
                    sql = sql + " and USER_ID = '" + processedUserId + "'";
                } else {
                    processedUserId = sUSER_ID.replace("'", "''");
                    sql = sql + " and USER_ID = '" + processedUserId + "'";
                }
                sql = sql + "order by DOC_DATE desc ,DOC_ID";


                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);

                String stringHttpClientInvoke = HttpClient.invoke(url, jsonParam.toString());
                if (stringHttpClientInvoke != null && !"".equals(stringHttpClientInvoke)) {
                    // {"status":"S","message":"Success","data":{"KEY1":"value1"}}
                    // {"status":"F","message":"failure reason here...."}
                    JSONObject resultJsonObject = new JSONObject(stringHttpClientInvoke);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    // error, need to handle it
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(
                    InvinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                Activity context = InvinMainFragment.this.getActivity();
                if (context == null) {
                    // means we've exited the app, and this task is being destroyed...
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject resultJsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject dataJsonObject = resultJsonObject.getJSONObject("data");
                        JSONArray itemJsonArray = dataJsonObject.getJSONArray("item");
                        int length = itemJsonArray.length();

                        // Rows are collected first and handed to the adapter in one step below.
                        // The adapter is never left half filled if a later row throws.
                        List<InvinDocumentItem> m_lst = new ArrayList<InvinDocumentItem>();

                        for (int i = 0; i < length; i++) {
                            JSONObject jsonItem = itemJsonArray.getJSONObject(i);
                            InvinDocumentItem invinDocumentItem = new InvinDocumentItem();
                            // optString gives "" for missing columns, so a partial row still
                            // appears rather than failing the whole result.
                            invinDocumentItem.recKey = jsonItem.optString("REC_KEY", "");
                            invinDocumentItem.docId = jsonItem.optString("DOC_ID", "");
                            invinDocumentItem.docDate = jsonItem.optString("DOC_DATE", "");
                            m_lst.add(invinDocumentItem);
                        }
                        // The list is replaced wholesale. An empty result clears it, and the
                        // no-data view then shows.
                        getAdapter().clear();
                        getAdapter().addAll(m_lst);
                        // Marks that a query has completed. The flag is saved with the rows in
                        // onSaveInstanceState.
                        InvinMainFragment.this.blockInitialized = true;
                        View view = InvinMainFragment.this.getView();
                        if (view != null) {
                            InvinMainFragment.this.adjustEmptyView(view, false);
                        }
                    } else {
                        // On a failure status only a toast is shown. The previous rows stay in the
                        // list.
                        Toast.makeText(InvinMainFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(InvinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            } finally {
                // Runs on every path, including the detached case, where setEnablement returns
                // without doing anything.
                setEnablement(true);
            }
        }
    }

    /**
     * Posts the handheld type, app code, user identity and both chosen stores to newHH7. The
     * reply's data.bill object is turned into an HH7_MAS and opened in an InvinEditFragment.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSTORE_ID1;
        private final String sSTORE_NAME1;
        private final String sSTORE_ID2;
        private final String sSTORE_NAME2;

        private NewMasTask(String sHH_TYPE, String sAPP_CODE, String sSTORE_ID1, String sSTORE_NAME1, String sSTORE_ID2,String sSTORE_NAME2) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSTORE_ID1 = sSTORE_ID1;
            this.sSTORE_NAME1 = sSTORE_NAME1;
            this.sSTORE_ID2 = sSTORE_ID2;
            this.sSTORE_NAME2 = sSTORE_NAME2;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "newHH7";

                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("HH_TYPE", sHH_TYPE);
                jsonData.put("APP_CODE", sAPP_CODE);
                // User id, name, org and location are read on the worker thread from the
                // application's current user, not captured when the task was created.
                jsonData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("STORE_ID1", sSTORE_ID1);
                jsonData.put("STORE_NAME1", sSTORE_NAME1);
                jsonData.put("STORE_ID2", sSTORE_ID2);
                jsonData.put("STORE_NAME2", sSTORE_NAME2);
                jsonParam.put("data", jsonData);

                String stringHttpClientInvoke = HttpClient.invoke(url, jsonParam.toString());
                if (stringHttpClientInvoke != null && !"".equals(stringHttpClientInvoke)) {
                    // {"status":"S","message":"Success","data":{"KEY1":"value1"}}
                    // {"status":"F","message":"failure reason here...."}
                    JSONObject resultJsonObject = new JSONObject(stringHttpClientInvoke);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    // error, need to handle it
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(
                    InvinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (InvinMainFragment.this.getActivity() == null) {
                    // Returns once the fragment is detached, so no transaction is started on a
                    // missing activity. The finally block still runs.
                    return;
                }
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject resultJsonObject = (JSONObject) epbReturnObject.object;
                    JSONObject dataJsonObject = resultJsonObject.getJSONObject("data");
                    JSONObject bill = dataJsonObject.getJSONObject("bill");
                    // HH7_MAS.getBill builds the document from the bill object. A reply with no
                    // data or bill throws here and ends in the catch block's toast.
                    HH7_MAS hh7MAS = HH7_MAS.getBill(bill);
                    InvinEditFragment invinEditFragment = InvinEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7MAS);
                    // The flag is copied at this moment. If the setting task has not yet
                    // succeeded, the edit fragment gets the default false.
                    invinEditFragment.bSCANADDQTY = bSCANADDQTY;
                    FragmentTransaction transaction = InvinMainFragment.this.getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Tagged "editFragment" and added to the back stack, so Back returns to this
                    // list and rebuilds its view.
                    transaction.replace(R.id.invinActivityRelativeLayout, invinEditFragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(InvinMainFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(InvinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Loads an existing document by record key from getHH7. It then opens it the same way
     * NewMasTask opens a new one, expecting a data.bill object in the reply.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private GetMasTask(String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getHH7";

                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The key is taken from the tapped row. It is "" when the query row had no REC_KEY
                // column.
                jsonData.put("REC_KEY", this.sREC_KEY);
                jsonParam.put("data", jsonData);

                String stringHttpClientInvoke = HttpClient.invoke(url, jsonParam.toString());
                if (stringHttpClientInvoke != null && !"".equals(stringHttpClientInvoke)) {
                    // {"status":"S","message":"Success","data":{"KEY1":"value1"}}
                    // {"status":"F","message":"failure reason here...."}
                    JSONObject resultJsonObject = new JSONObject(stringHttpClientInvoke);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    // error, need to handle it
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(
                    InvinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Detached fragment: the loaded document is discarded and nothing is opened.
                if (InvinMainFragment.this.getActivity() == null) {
                    return;
                }
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject resultJsonObject = (JSONObject) epbReturnObject.object;
                    JSONObject dataJsonObject = resultJsonObject.getJSONObject("data");
                    JSONObject bill = dataJsonObject.getJSONObject("bill");
                    // The document is built from the bill object in the same way as after
                    // creation, so both paths give the edit fragment the same kind of HH7_MAS.
                    HH7_MAS hh7MAS = HH7_MAS.getBill(bill);
                    InvinEditFragment invinEditFragment = InvinEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7MAS);
                    // Same hand-off as for a new document: the edit fragment receives the
                    // SCANADDQTY flag as loaded so far.
                    invinEditFragment.bSCANADDQTY = bSCANADDQTY;
                    FragmentTransaction transaction = InvinMainFragment.this.getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.invinActivityRelativeLayout, invinEditFragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(InvinMainFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(InvinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            } finally {
                // Re-enables the controls whether the document opened or an error was shown.
                setEnablement(true);
            }
        }
    }

}
