/*
 * Shows a searchable list of one customer's addresses and hands the tapped address back to the
 * fragment that opened this one. newInstance puts the customer id in the arguments and the caller
 * in as target fragment, so onCreate can recover both after the fragment is recreated; the other
 * settings live only in fields. A search, started from the button, the keyboard action or the
 * Enter key, runs QueryAsyncTask. It builds a SQL query, posts it to the server in the background
 * and, on the UI thread, parses the returned rows into SalesAddressItem objects in the shared
 * EpbDataAdapter. Tapping a row calls onLovComplete on the caller and pops the back stack, while
 * the rows and blockInitialized are carried across recreation through onSaveInstanceState.
 */
package com.bririren.epb_handheld.sales;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesAddressSelectFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * Bundle keys for the rows and the flag saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Becomes true after the first successful query and is carried across recreation with the
     * rows.
     */
    private boolean blockInitialized = false;
    private String sCUST_ID = "";
    private SalesAddressInterface salesAddressInterface;

    private EpbDataAdapter adapter;
    /**
     * Holds the task of the most recent search so that query() can cancel it before starting
     * another one.
     */
    private QueryAsyncTask queryAsyncTask;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public SalesAddressSelectFragment() {
        queryAsyncTask = null;
    }

    /**
     * The caller must be a Fragment that implements SalesAddressInterface, because it is cast and
     * stored as the target fragment. The customer id goes into the arguments because Bundle
     * arguments and the target fragment outlive recreation, while the plain fields set below do
     * not.
     */
    public static SalesAddressSelectFragment newInstance(String sAPP_CODE,String sHH_TYPE,EpbApplication epbApplication,SalesAddressInterface salesAddressInterface,String sCUST_ID) {
        SalesAddressSelectFragment fragment = new SalesAddressSelectFragment();
        Bundle args = new Bundle();
        args.putString("CUST_ID", sCUST_ID);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) salesAddressInterface, 0);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.sCUST_ID = sCUST_ID;
        fragment.epbApplication = epbApplication;
        fragment.salesAddressInterface = salesAddressInterface;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes straight into the adapter that backs the list view, so it always
        // matches the row that was tapped.
        SalesAddressItem entity = getAdapter().getItem(position);

        // The caller is told about the choice before this fragment pops itself off the back stack.
        salesAddressInterface.onLovComplete(entity);
        back();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the caller again from the target fragment, because the field set in newInstance is
        // lost when the system rebuilds the fragment.
        salesAddressInterface = (SalesAddressInterface) getTargetFragment();
        // Depends on the arguments written by newInstance; a fragment built any other way has no
        // arguments here.
        sCUST_ID = getArguments().getString("CUST_ID");

        // On recreation the saved rows go back into the adapter, so the list reappears without
        // querying the server again.
        if (savedInstanceState != null) {
            List<SalesAddressItem> epDataList = (List<SalesAddressItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again from the activity because the reference passed to newInstance does not
        // survive recreation, and doInBackground needs it for the server URL and the user's org
        // id.
        epbApplication = (EpbApplication) getActivity().getApplication();

        View fragmentView = inflater.inflate(R.layout.sales_fragment_address_select, container, false);

        EditText editText = (EditText) fragmentView.findViewById(R.id.txtUSER_ID);
        editText.setSelectAllOnFocus(true);
        // A search starts on the keyboard's Send or Done action, or on the key-up of an Enter key
        // event. Returning true consumes the event so it is not handled again.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null)
                        && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && (KeyEvent.ACTION_UP == event.getAction()))))) {
                    query();
                    return true;
                }
                return false;
            }
        });

        // Also catches an Enter key-up that arrives as a raw key event rather than as an editor
        // action.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (KeyEvent.ACTION_UP == event.getAction())) {
                    query();
                    return true;
                }
                return false;
            }
        });

        Button bSearch = (Button)fragmentView.findViewById(R.id.btnQuery);
        bSearch.setOnClickListener(this);

        Button btnBack = (Button)fragmentView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);


        ListView listView = (ListView) fragmentView.findViewById(R.id.dataFragmentListView);
        // The adapter is created lazily and only once per fragment, so a rebuilt view shows the
        // rows that were already loaded.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // While the adapter has no rows, the list shows this empty view in its place.
        listView.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));

        // Both branches show the idle "no data" state and hide the loading text and the progress
        // bar.
        if (!blockInitialized) {
            adjustEmptyView(fragmentView, false);
        } else {
            adjustEmptyView(fragmentView, false);
        }

        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons and tells them apart by view id.
        switch (v.getId()) {
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back() {
        // Popping the back stack returns to the fragment that opened this list.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private void query() {
        final String sVALUE;

        // The search box is looked up in the activity's view tree. If it is not found, the search
        // text is empty and every address of the customer is listed.
        EditText editText = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        sVALUE = (editText != null) ? editText.getText().toString() : "";

        // The earlier task is cancelled so that its onPostExecute never runs and a slower old
        // result cannot overwrite newer rows.
        if (null != queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }
        // A fresh task is made each time because an AsyncTask can only be executed once.
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE,sAPP_CODE, sVALUE);
        queryAsyncTask.execute();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the adapter rows into an ArrayList, which needs every SalesAddressItem to be
        // serializable for the bundle.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Passes the URI on to the host activity, but only while it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails with a RuntimeException.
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
     * Creates the adapter on first use and returns the same instance afterwards, so onCreate,
     * onCreateView and the query task all share one list.
     */
    private EpbDataAdapter getAdapter() {
        if (null != adapter) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * When processing is true, it shows the loading text and progress bar and hides the "no data"
     * text; when false it does the reverse. A view that is missing from the layout is skipped.
     */
    private void adjustEmptyView(View fragmentView, boolean processing) {
        View textView = fragmentView.findViewById(R.id.noDataTextView);
        if (null != textView) {
            textView.setVisibility(processing ? View.GONE : View.VISIBLE);
        }
        textView = fragmentView.findViewById(R.id.loadDataTextView);
        if (null != textView) {
            textView.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
        View progressBar = fragmentView.findViewById(R.id.loadDataProcessBar);
        if (null != progressBar) {
            progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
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
     * Each row uses the item layout. txtADDR_ID is the text view that ArrayAdapter fills by
     * default.
     */
    private class EpbDataAdapter extends ArrayAdapter<SalesAddressItem> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.sales_fragment_address_select_item, R.id.txtADDR_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and writes item.toString() into txtADDR_ID,
            // and the code below writes over that with the real fields.
            View view = super.getView(position, convertView, parent);

            SalesAddressItem item = getItem(position);

            TextView ADDR_ID = (TextView) view.findViewById(R.id.txtADDR_ID);
            TextView ADDR_NAME = (TextView) view.findViewById(R.id.txtADDR_NAME);
            TextView ATTN_TO = (TextView) view.findViewById(R.id.txtATTN_TO);
            TextView ADDRESS1 = (TextView) view.findViewById(R.id.txtADDRESS1);
            TextView ADDRESS2 = (TextView) view.findViewById(R.id.txtADDRESS2);
            TextView ADDRESS3 = (TextView) view.findViewById(R.id.txtADDRESS3);
            TextView ADDRESS4 = (TextView) view.findViewById(R.id.txtADDRESS4);
            TextView CITY_ID = (TextView) view.findViewById(R.id.txtCITY_ID);
            TextView CITY_NAME = (TextView) view.findViewById(R.id.txtCITY_NAME);
            TextView STATE_ID = (TextView) view.findViewById(R.id.txtSTATE_ID);
            TextView STATE_NAME = (TextView) view.findViewById(R.id.txtSTATE_NAME);
            TextView COUNTRY_ID = (TextView) view.findViewById(R.id.txtCOUNTRY_ID);
            TextView COUNTRY_NAME = (TextView) view.findViewById(R.id.txtCOUNTRY_NAME);
            TextView ZONE_ID = (TextView) view.findViewById(R.id.txtZONE_ID);
            TextView ZONE_NAME = (TextView) view.findViewById(R.id.txtZONE_NAME);
            TextView POSTALCODE = (TextView) view.findViewById(R.id.txtPOSTALCODE);
            TextView PHONE = (TextView) view.findViewById(R.id.txtPHONE);
            TextView FAX = (TextView) view.findViewById(R.id.txtFAX);

            ADDR_ID.setText(item.ADDR_ID);
            ADDR_NAME.setText(item.ADDR_NAME);
            ATTN_TO.setText(item.ATTN_TO);
            ADDRESS1.setText(item.ADDRESS1);
            ADDRESS2.setText(item.ADDRESS2);
            ADDRESS3.setText(item.ADDRESS3);
            ADDRESS4.setText(item.ADDRESS4);
            CITY_ID.setText(item.CITY_ID);
            CITY_NAME.setText(item.CITY_NAME);
            STATE_ID.setText(item.STATE_ID);
            STATE_NAME.setText(item.STATE_NAME);
            COUNTRY_ID.setText(item.COUNTRY_ID);
            COUNTRY_NAME.setText(item.COUNTRY_NAME);
            ZONE_ID.setText(item.ZONE_ID);
            ZONE_NAME.setText(item.ZONE_NAME);
            POSTALCODE.setText(item.POSTALCODE);
            PHONE.setText(item.PHONE);
            FAX.setText(item.FAX);


            return view;
        }

        /**
         * Copies the current rows, in display order, into a new list used for saved state.
         */
        public ArrayList<SalesAddressItem> collectEpbDataList() {
            ArrayList<SalesAddressItem> epbDataList = new ArrayList<SalesAddressItem>();
            for (int i = 0; i < getCount(); ++i) {
                epbDataList.add(getItem(i));
            }

            return epbDataList;
        }
    }

    /**
     * The search values are captured when the task is built, so later changes to the fragment's
     * fields do not affect a query that is already running.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sVALUE;

        private QueryAsyncTask(String sHH_TYPE,String sAPP_CODE, String sVALUE) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sVALUE = sVALUE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            /**** 背景執行,取得伺服器資料*************/
            try {
                // The query goes to the getData endpoint under the configured server base URL.
                String urlPath = epbApplication.m_epbSetting.m_url + "getData";
                String sql = "";
                // The (+) outer joins keep an address even when its city, state, country or zone
                // has no matching row, so those names simply come back empty. Rows are limited to
                // the user's org and the current customer, and any single quote is doubled inside
                // the literals: O'Brien becomes O''Brien.
                sql = "select A.REC_KEY,A.ADDR_ID,A.NAME as ADDR_NAME,A.ATTN_TO, A.ADDRESS1, A.ADDRESS2, A.ADDRESS3, A.ADDRESS4,A.CITY_ID,B.NAME as CITY_NAME,A.STATE_ID,C.NAME as STATE_NAME,A.COUNTRY_ID,D.NAME as COUNTRY_NAME,A.ZONE_ID,E.NAME as ZONE_NAME,A.POSTALCODE, A.PHONE, A.FAX from CUSTOMER_ADDR A,EP_CITY B,EP_STATE C,EP_COUNTRY D,EP_ZONE E where A.CITY_ID = B.CITY_ID(+) and A.STATE_ID = C.STATE_ID(+) and A.COUNTRY_ID = D.COUNTRY_ID(+) and A.ZONE_ID = E.ZONE_ID(+) and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and A.cust_id = '" + sCUST_ID.replace("'", "''") + "'";
                if (!"".equals(sVALUE)) {
                    // Case-insensitive substring match on the address id or name: typing "ab" adds
                    // like '%AB%' to both columns.
                    sql += " and ( upper(A.ADDR_ID) like '%" + sVALUE.toUpperCase().replace("'", "''") + "%' or upper(A.NAME) like '%" + sVALUE.toUpperCase().replace("'", "''") + "%' )";
                }
                sql += " order by A.ADDR_ID";

                JSONObject jObjectParameter = new JSONObject();
                JSONObject jData = new JSONObject();
                // The request body has the shape {"data":{"sql":"..."}}.
                jData.put("sql", sql);
                jObjectParameter.put("data", jData);

                String reponse = HttpClient.invoke(urlPath, jObjectParameter.toString());
                // A null or empty response becomes a failure with the no-network message, so the
                // UI always gets a result.
                if (null != reponse && !"".equals(reponse)) {
                    JSONObject jObject = new JSONObject(reponse);
                    // getString throws if status or message is missing, and the catch below turns
                    // that into a failure.
                    String status = EpbFunction.getString(jObject.getString("status"));
                    String message = EpbFunction.getString(jObject.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    // The whole response is kept so that onPostExecute can read the rows from it.
                    result.object = jObject;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the progress dialog is
            // visible for the whole request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // The dialog is dismissed before anything else, so it closes even when the
                // fragment is gone.
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached, there is no context to update and the
                // result is dropped.
                if (null == getActivity()) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only status "S" counts as success; the rows are then expected under data.item in
                // the response.
                if ("S".equals(result.status)) {

                    /***** 解析資料******/
                    JSONArray jList = ((JSONObject) result.object).getJSONObject("data").getJSONArray("item");
                    List<SalesAddressItem> epDataList = new ArrayList<SalesAddressItem>();
                    for (int i = 0, _lastIndex = jList.length(); i < _lastIndex; ++i) {
                        JSONObject jRow = jList.getJSONObject(i);
                        SalesAddressItem item = new SalesAddressItem();
                            // optString with a default means a missing column gives an empty field
                            // and not an exception.
                            item.REC_KEY = jRow.optString("REC_KEY", "");
                            item.ADDR_ID = jRow.optString("ADDR_ID", "");
                            item.ADDR_NAME = jRow.optString("ADDR_NAME", "");
                            item.ATTN_TO = jRow.optString("ATTN_TO", "");
                            item.ADDRESS1 = jRow.optString("ADDRESS1", "");
                            item.ADDRESS2 = jRow.optString("ADDRESS2", "");
                            item.ADDRESS3 = jRow.optString("ADDRESS3", "");
                            item.ADDRESS4 = jRow.optString("ADDRESS4", "");
                            item.CITY_ID = jRow.optString("CITY_ID", "");
                            item.CITY_NAME = jRow.optString("CITY_NAME", "");
                            item.STATE_ID = jRow.optString("STATE_ID", "");
                            item.STATE_NAME = jRow.optString("STATE_NAME", "");
                            item.COUNTRY_ID = jRow.optString("COUNTRY_ID", "");
                            item.COUNTRY_NAME = jRow.optString("COUNTRY_NAME", "");
                            item.ZONE_ID = jRow.optString("ZONE_ID", "");
                            item.ZONE_NAME = jRow.optString("ZONE_NAME", "");
                            item.POSTALCODE = jRow.optString("POSTALCODE", "");
                            item.PHONE = jRow.optString("PHONE", "");
                            item.FAX = jRow.optString("FAX", "");
                        epDataList.add(item);
                    }
                    /**** 顯示資料******/

                    getAdapter().clear();
                    // The rows are replaced rather than added, so each search shows only its own
                    // results; addAll also refreshes the list view.
                    getAdapter().addAll(epDataList);
                    blockInitialized = true;

                    // The view can be null if it was destroyed while the request was running.
                    View view = getView();
                    if (null != view) {
                        adjustEmptyView(view, false);
                    }
                } else {
                    // On failure the server or network message is shown to the user.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus ((EditText) getActivity().findViewById(R.id.txtDept));
                }
            } catch (Exception e) {
                // A malformed success response, for example one without data.item, is reported as
                // a toast rather than crashing.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, whether the result succeeded, failed or threw.
                setEnablement(true);
            }
        }
    }
}
