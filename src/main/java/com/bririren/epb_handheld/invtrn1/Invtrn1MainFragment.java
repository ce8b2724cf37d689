/*
 * Lists stock-document headers for the current location, app code and user, and opens one for
 * editing or creates a new one after the user picks stores. Every server call is an AsyncTask that
 * posts {"data":{...}} as JSON to the application's base URL plus an endpoint name, and wraps the
 * reply in an EpbReturnObject whose status "S" means success. When the view is created, two tasks
 * fetch the default store and the SCANADDQTY setting into fields; newMas later uses the store and
 * the edit fragment gets the flag. Each task disables the controls and shows a progress dialog
 * while it runs. Opening or creating a document replaces this fragment with Invtrn1EditFragment on
 * the back stack.
 */
package com.bririren.epb_handheld.invtrn1;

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
 * Item clicks open an existing document, button clicks go to onClick, and StoresInterface receives
 * the store picker's result for a new document.
 */
public class Invtrn1MainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, StoresInterface {
    /**
     * Bundle key for the serialized adapter rows, so the list survives recreation without a new
     * query.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";

    /**
     * Set in onAttach, which throws when the host does not implement the interface, and cleared in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Argument keys for the app code and the HH type; onCreate reads them back so a recreated
     * fragment keeps both values.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Both values are sent to the server by the tasks and passed on to the edit fragment; they
     * stay "" if no arguments were given.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    private String mParam1;
    private String mParam2;

    //Block Init
    private boolean blockInitialized = false;

    /**
     * Becomes true only after the settings task succeeds; onCreateView skips the settings fetch
     * once it is set.
     */
    private boolean bInit = false;
    /**
     * Becomes true only after the default-store task succeeds; onCreateView skips that fetch once
     * it is set.
     */
    private boolean bDefault = false;
    /**
     * Default store from getDefaultWH ("" when the reply lacks it); newMas puts it into one slot
     * of the store picker.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    /**
     * True only when the SCANADDQTY setting is exactly "Y"; copied into each edit fragment this
     * class opens, and still false if the settings task has not finished.
     */
    private boolean bSCANADDQTY = false;

    /**
     * Each launcher cancels the previous task of its kind before starting a new one, so at most
     * one of each kind is pending.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;
    private GetMasTask getMasTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * The framework recreates fragments through this no-argument constructor, so state must come
     * from arguments or saved state.
     */
    public Invtrn1MainFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the values both as arguments, which survive recreation, and directly in the fields,
     * so they are set before onCreate runs.
     */
    public static Invtrn1MainFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        Invtrn1MainFragment fragment = new Invtrn1MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        return fragment;
    }


    /**
     * Uses the tapped row's recKey to load the full document through GetMasTask.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Invtrn1DocumentItem epbData = getAdapter().getItem(position);
        getMas(epbData.recKey);
    }

    /**
     * Called by the store picker with two id/name pairs; newMasCallback sends all four to the
     * server to create a document.
     */
    @Override
    public void onStoresComplete(String sSTORE_ID1, String sSTORE_NAME1, String sSTORE_ID2, String sSTORE_NAME2) {
        newMasCallback(sSTORE_ID1,sSTORE_NAME1,sSTORE_ID2,sSTORE_NAME2);
    }


    /**
     * The application object must be cached here, before onCreateView, because the tasks started
     * there read its URL and user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.epbApplication = (EpbApplication) getActivity().getApplication();
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
            sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        }
        if (savedInstanceState != null) {
            // onSaveInstanceState stores an ArrayList of rows under this key; the adapter is
            // created lazily here, so the activity must already be attached.
            List<Invtrn1DocumentItem> recoveredEpbDataList = (List<Invtrn1DocumentItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (recoveredEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(recoveredEpbDataList);
            }
            // Defaults to false when the key is missing.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }

    }

    /**
     * Builds the search field, the buttons and the list, then starts the one-time default-store
     * and settings fetches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.invtrn1_fragment_main, container, false);
        // Select-all on focus lets a new entry replace the previous user id instead of being
        // appended to it.
        final EditText entryEditText = (EditText)view.findViewById(R.id.txtUSER_ID);
        entryEditText.setSelectAllOnFocus(true);
        entryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Send, Done, or an Enter key release all run the query; the key-down event is
                // ignored so one press fires only once here.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    query();
                    handled = true;
                }
                return handled;
            }
        });
        // Catches Enter key releases that reach the view as raw key events rather than editor
        // actions.
        entryEditText.setOnKeyListener(
                new View.OnKeyListener() {

                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                            query();
                            handled = true;
                        }
                        return handled;
                    }
                }
        );

        // All three buttons share this fragment's onClick, which dispatches on the view id.
        Button btnQuery = (Button)view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        Button btnNew = (Button)view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

        // The empty view is shown automatically whenever the adapter has no rows.
        ListView listView = (ListView)view.findViewById(R.id.invtrn1MainFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = view.findViewById(R.id.invtrn1MainFragmentListEmptyView);
        listView.setEmptyView(emptyView);

        // Both branches start with the "no data" text visible and the loading text and progress
        // bar hidden.
        if (!blockInitialized) {
            this.adjustEmptyView(view, false);
        } else {
            this.adjustEmptyView(view, false);
        }

        // Any pending default-store task is cancelled before a new one starts, so only the newest
        // result is kept.
        if (!bDefault) {
            if (getDefaultAsyncTask != null) {
                getDefaultAsyncTask.cancel(true);
            }
            // The task reads org, location and user from the application when it runs, not from
            // these arguments.
            getDefaultAsyncTask = new GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }
        //SETTING
        if (!bInit) {
            // The settings task re-enables the controls when it succeeds, after the default-store
            // task has disabled them.
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }

        return view;
    }

    /**
     * Dispatches on the clicked view's id; ids that match none of the three buttons are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnNew) {
            newMas();
        }
    }

    /**
     * Closes the host activity instead of popping a fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the filter from the activity's view tree; an empty entry makes the query use the
     * logged-in user's id.
     */
    private void query() {
        EditText entryEditText = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        String sUSER_ID = entryEditText.getText().toString();

        //query
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE,sAPP_CODE, sUSER_ID);
        queryAsyncTask.execute();
    }

    /**
     * For app code "HAINVOUT" a single-store picker opens with the default store in slot 1. Other
     * codes get a two-store picker: "HAINVTRNR", "HAINVTRNRTMP" and "HAINVTRNN" prefill slot 2,
     * all others slot 1. The picker replaces this fragment on the back stack, so Back returns
     * here, and its result comes back through onStoresComplete.
     */
    private void newMas() {
        if ("HAINVOUT".equals(sAPP_CODE)) {
            StoreFragment storeFragment = StoreFragment.newInstance(this, epbApplication);
            storeFragment.storeId1 = sSTORE_ID;
            storeFragment.storeName1 = sSTORE_NAME;
            FragmentTransaction tx = getActivity().getFragmentManager().beginTransaction();
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tx.replace(R.id.invtrn1ActivityRelativeLayout, storeFragment, "storeFragment");
            tx.addToBackStack(null);
            tx.commit();
        } else {
            StoresFragment storesFragment = StoresFragment.newInstance(this, epbApplication);
            if (!"HAINVTRNR".equals(sAPP_CODE) && !"HAINVTRNRTMP".equals(sAPP_CODE) && !"HAINVTRNN".equals(sAPP_CODE)) {
                storesFragment.storeId1 = sSTORE_ID;
                storesFragment.storeName1 = sSTORE_NAME;
            } else {
                storesFragment.storeId2 = sSTORE_ID;
                storesFragment.storeName2 = sSTORE_NAME;
            }
            FragmentTransaction tx = getActivity().getFragmentManager().beginTransaction();
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tx.replace(R.id.invtrn1ActivityRelativeLayout, storesFragment, "storesFragment");
            tx.addToBackStack(null);
            tx.commit();
        }
    }

    /**
     * Starts NewMasTask, cancelling any earlier one, with the picked stores plus this fragment's
     * HH type and app code.
     */
    private void newMasCallback(String sSTORE_ID1, String sSTORE_NAME1, String sSTORE_ID2, String sSTORE_NAME2) {
        if (newMasTask != null) {
            newMasTask.cancel(true);
        }
        newMasTask = new NewMasTask(sHH_TYPE,sAPP_CODE,sSTORE_ID1,sSTORE_NAME1,sSTORE_ID2,sSTORE_NAME2);
        newMasTask.execute();
    }

    /**
     * Starts GetMasTask for one record key, cancelling any earlier one.
     */
    private void getMas(String sREC_KEY) {
        if (getMasTask != null) {
            getMasTask.cancel(true);
        }
        getMasTask = new GetMasTask(sREC_KEY);
        getMasTask.execute();
    }

    /**
     * Set in onCreate; supplies the server base URL and the current user's org, location, id and
     * name.
     */
    private EpbApplication epbApplication;

    /**
     * Controls are found through the activity, so when the fragment is detached or its view is no
     * longer in the activity's layout (txtUSER_ID not found) nothing happens.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        EditText txtUSER_ID =  (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        if (txtUSER_ID == null) {
            return;
        }
        txtUSER_ID.setEnabled(enabled);

        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enabled);
        Button btnNew = (Button) getActivity().findViewById(R.id.btnNew);
        btnNew.setEnabled(enabled);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves a copy of the current rows and the query flag so onCreate can refill the adapter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the URI to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails with a
        // RuntimeException naming the context.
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
     * Host callback that onButtonPressed uses to pass a URI up to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private EpbDataAdapter adapter;

    /**
     * Lazy creation lets onCreate fill the adapter before any view exists; the adapter keeps the
     * activity context that was current when it was created.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * With loading true the loading text and progress bar are shown and the "no data" text is
     * hidden; with false it is the reverse. Any of the three views may be absent.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        final View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        final View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        final View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fetches the document headers (record key, document id, date as YYYY-MM-DD) for the current
     * location, this app code and one user, then replaces the list contents.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(String sHH_TYPE, String sAPP_CODE,String sUSER_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The SQL text goes to the generic getData endpoint. Each literal has its single
                // quotes doubled so the value stays inside its quotes, e.g. A'B becomes 'A''B'.
                String queryUrl = epbApplication.m_epbSetting.m_url + "getData";
                StringBuilder sql = new StringBuilder();
                sql.append("select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from HH7_MAS");
                sql.append(" where LOC_ID = '").append(epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''")).append("'");
                sql.append(" and APP_CODE = '").append(sAPP_CODE.replace("'", "''")).append("'");
                // A blank filter falls back to the logged-in user's id, so the list is always
                // limited to one user.
                if (!"".equals(sUSER_ID)) {
                    sql.append(" and USER_ID = '").append(sUSER_ID.replace("'", "''")).append("'");
                } else {
                    sql.append(" and USER_ID = '").append(epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''")).append("'");
                }
                // Sorts the newest document dates first, then by document id within a date.
                sql.append("order by DOC_DATE desc ,DOC_ID");

                JSONObject jsonObjectParam = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql.toString());
                jsonObjectParam.put("data", jsonObjectData);

                String responseJson = HttpClient.invoke(queryUrl, jsonObjectParam.toString());

                // A null or empty reply becomes a failure with the localized no-network message,
                // the same as in the other tasks.
                if ((responseJson != null) && (!("".equals(responseJson)))) {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    // getString throws when "status" or "message" is missing; the catch below
                    // turns that into status "F".
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // If the fragment was detached meanwhile, the result is dropped; the finally block
                // still calls setEnablement, which then returns early.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Expects the rows under data.item; a missing column becomes "" instead of an
                    // error.
                    if ("S".equals(result.status) ) {
                        JSONObject jsonObject = (JSONObject)(result.object);
                        JSONObject jsonObjectMasData = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = jsonObjectMasData.getJSONArray("item");

                        List<Invtrn1DocumentItem> epbDataList = new ArrayList<Invtrn1DocumentItem>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObjectMas = jsonArray.getJSONObject(i);
                            Invtrn1DocumentItem documentItem = new Invtrn1DocumentItem();
                            documentItem.recKey = jsonObjectMas.optString("REC_KEY", "");
                            documentItem.docId = jsonObjectMas.optString("DOC_ID", "");
                            documentItem.docDate = jsonObjectMas.optString("DOC_DATE", "");
                            epbDataList.add(documentItem);
                        }

                        // Replaces rather than appends, so repeated queries never duplicate rows;
                        // blockInitialized records that a query has succeeded.
                        getAdapter().clear();
                        getAdapter().addAll(epbDataList);
                        blockInitialized = true;

                        View rootView = getView();
                        if (rootView != null) {
                            adjustEmptyView(rootView, false);
                        }
                     } else {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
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
     * Asks the newHH7 endpoint to create a document for the current user with the picked stores,
     * then opens it in Invtrn1EditFragment.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSTORE_ID1;
        private final String sSTORE_NAME1;
        private final String sSTORE_ID2;
        private final String sSTORE_NAME2;

        private NewMasTask(String sHH_TYPE, String sAPP_CODE,
                           String sSTORE_ID1, String sSTORE_NAME1,
                           String sSTORE_ID2, String sSTORE_NAME2) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSTORE_ID1 = sSTORE_ID1;
            this.sSTORE_NAME1 = sSTORE_NAME1;
            this.sSTORE_ID2 = sSTORE_ID2;
            this.sSTORE_NAME2 = sSTORE_NAME2;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String mobileUrl = epbApplication.m_epbSetting.m_url + "newHH7";

                JSONObject jsonObjectParam = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("HH_TYPE", sHH_TYPE);
                jsonObjectData.put("APP_CODE", sAPP_CODE);
                // User, org and location come from the logged-in user; the store values come from
                // the picker.
                jsonObjectData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjectData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectData.put("STORE_ID1", sSTORE_ID1);
                jsonObjectData.put("STORE_NAME1", sSTORE_NAME1);
                jsonObjectData.put("STORE_ID2", sSTORE_ID2);
                jsonObjectData.put("STORE_NAME2", sSTORE_NAME2);
                jsonObjectParam.put("data", jsonObjectData);

                String responseJson = HttpClient.invoke(mobileUrl, jsonObjectParam.toString());

                if ((responseJson != null) && (!("".equals(responseJson)))) {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));


                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                // On success the new document is read from data.bill; any other status only shows
                // the server's message and this fragment stays in place.
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject)(result.object);
                    JSONObject jsonObjectData =  jsonObject.getJSONObject("data");
                    HH7_MAS hh7Mas = HH7_MAS.getBill(jsonObjectData.getJSONObject("bill"));

                    // The edit fragment gets the SCANADDQTY flag that was current when the server
                    // replied.
                    Invtrn1EditFragment editFragment = Invtrn1EditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,hh7Mas);
                    editFragment.bSCANADDQTY = bSCANADDQTY;

                    // Replacing on the back stack lets Back return to this list.
                    FragmentTransaction tx = getActivity().getFragmentManager().beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    tx.replace(R.id.invtrn1ActivityRelativeLayout, editFragment, "editFragment");
                    tx.addToBackStack(null);
                    tx.commit();

                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }  finally {
                setEnablement(true);
            }
        }
    }

    /**
     * ArrayAdapter fills txtDocId with each item's toString(); getView then overwrites it with
     * docId and also sets the date.
     */
    private class EpbDataAdapter extends ArrayAdapter<Invtrn1DocumentItem> {

        public EpbDataAdapter() {
            // Needs an attached activity for its context, which is why getAdapter is first called
            // in onCreate.
            super(getActivity(), R.layout.invtrn1_query_document_item, R.id.txtDocId);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View rootView = super.getView(position, convertView, parent);

            final Invtrn1DocumentItem documentItem = getItem(position);

            final TextView txtDocId = (TextView)rootView.findViewById(R.id.txtDocId);
            final TextView txtDocDate = (TextView)rootView.findViewById(R.id.txtDocDate);

            txtDocId.setText(documentItem.docId);
            txtDocDate.setText(documentItem.docDate);

            return rootView;
        }

        /**
         * Copies the rows in display order into an ArrayList so onSaveInstanceState can put them
         * in the bundle.
         */
        public ArrayList<Invtrn1DocumentItem> collectEpbDataList() {
            final ArrayList<Invtrn1DocumentItem> epbDataList = new ArrayList<Invtrn1DocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                final Invtrn1DocumentItem epbData = getItem(i);
                epbDataList.add(epbData);
            }
            return epbDataList;
        }
    }

    /**
     * Loads the full document for one record key from getHH7 and opens it in the edit fragment,
     * handling success and failure the same way NewMasTask does.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sREC_KEY;

        private GetMasTask(String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String mobileUrl = epbApplication.m_epbSetting.m_url + "getHH7";

                JSONObject jsonObjectParam = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("REC_KEY", sREC_KEY);
                jsonObjectParam.put("data", jsonObjectData);

                String responseJson = HttpClient.invoke(mobileUrl, jsonObjectParam.toString());

                if ((responseJson != null) && (!("".equals(responseJson)))) {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));


                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject)(result.object);
                    JSONObject jsonObjectData =  jsonObject.getJSONObject("data");
                    HH7_MAS hh7Mas = HH7_MAS.getBill(jsonObjectData.getJSONObject("bill"));

                    Invtrn1EditFragment editFragment = Invtrn1EditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,hh7Mas);
                    editFragment.bSCANADDQTY = bSCANADDQTY;

                    FragmentTransaction tx = getActivity().getFragmentManager().beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    tx.replace(R.id.invtrn1ActivityRelativeLayout, editFragment, "editFragment");
                    tx.addToBackStack(null);
                    tx.commit();

                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }  finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the user's default store from getDefaultWH. On success it fills sSTORE_ID and
     * sSTORE_NAME and sets bDefault; on a failure status it shows the message and closes the
     * activity.
     */
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtil.showProgressDialog(getActivity());
            // This task never re-enables the controls; the settings task does that when it
            // succeeds.
            Invtrn1MainFragment.this.setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String mobileUrl = epbApplication.m_epbSetting.m_url + "getDefaultWH";
                JSONObject jsonObjectParam = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonObjectParam.put("data", jsonObjectData);

                String responseJson = HttpClient.invoke(mobileUrl, jsonObjectParam.toString());

                if ((responseJson != null) && (!("".equals(responseJson)))) {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));


                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // Returns quietly if the fragment was detached while the request ran.
                if (getActivity() == null) {
                    return;
                }
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject)(result.object);
                    JSONObject data = jsonObject.getJSONObject("data");
                    // A missing field gives an empty store, so the picker then starts with no
                    // prefilled store.
                    sSTORE_ID = data.optString("STORE_ID","");
                    sSTORE_NAME = data.optString("STORE_NAME","");
                    bDefault = true;
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the SCANADDQTY application setting for this org, location and app code through getData
     * and stores it in bSCANADDQTY.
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
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtil.showProgressDialog(getActivity());
            Invtrn1MainFragment.this.setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String mobileUrl = epbApplication.m_epbSetting.m_url + "getData";

                StringBuilder sql = new StringBuilder();
                // Calls a server-side function from dual, so the reply holds one row with a single
                // SCANADDQTY column; quotes in each argument are doubled to keep them inside the
                // literals.
                sql.append("select ep_sysutl.get_app_str_setting('")
                        .append(orgId.replaceAll("'","''"))
                        .append("','")
                        .append(locId.replaceAll("'","''"))
                        .append("','")
                        .append(appCode.replaceAll("'","''"))
                        .append("','SCANADDQTY') as SCANADDQTY from dual");

                JSONObject jsonObjectParam = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql.toString());
                jsonObjectParam.put("data", jsonObjectData);

                String responseJson = HttpClient.invoke(mobileUrl, jsonObjectParam.toString());

                if ((responseJson != null) && (!("".equals(responseJson)))) {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));


                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject)(result.object);
                    JSONObject jsonObjectMasData = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = jsonObjectMasData.getJSONArray("item");

                    // If more than one row came back, the last one decides; a missing column
                    // counts as "N", and any value except "Y" gives false.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectMas = jsonArray.getJSONObject(i);
                        String sCANADDQTY =  jsonObjectMas.optString("SCANADDQTY", "N");
                        if ("Y".equals(sCANADDQTY)) {
                            bSCANADDQTY = true;
                        } else {
                            bSCANADDQTY = false;
                        }
                    }
                    // Re-enables the controls that both startup tasks disabled, and marks the
                    // settings as loaded so a new view does not fetch them again.
                    setEnablement(true);
                    bInit = true;
                } else {
                    // Without the setting the screen cannot go on, so both a failure status and a
                    // parse error close the activity.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
}
