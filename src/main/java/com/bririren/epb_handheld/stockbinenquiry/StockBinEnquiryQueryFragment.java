/*
 * Drives a stock lookup screen. Typing or scanning into the input field, pressing the query
 * button, or an onReturn callback all lead to query(), which starts a QueryAsyncTask; that task
 * posts a SELECT to the server's getData endpoint and refills the list adapter with matching stock
 * rows. On first view creation, GetDefaultWhAsyncTask loads the user's default store and warehouse
 * into fields, and the host activity is closed if that load fails. Tapping a row starts
 * EditStartAsyncTask, which fetches bin balances and warehouse settings for that stock item; if
 * either returns rows, it swaps in StockBinEnquiryQueryListFragment on the back stack. Each task
 * cancels any earlier instance of its own kind before it starts.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.bintransfer.BinTransferActivity;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CommonInterface so it can hand itself to the detail fragment as a listener, and
 * LovInterface with an empty onLovComplete. The fragment instance outlives its view while the
 * detail fragment is on top, so fields such as the adapter, m_STK_ID and the warehouse values
 * carry over when the user comes back.
 */
public class StockBinEnquiryQueryFragment extends Fragment
        implements View.OnClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, LovInterface, CommonInterface {

    private EpbApplication epbApplication;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Created lazily by getAdapter() and never replaced, so list rows survive the view being
     * destroyed and rebuilt.
     */
    private EpbDataAdapter adapter;
    private boolean bInit = false;
    /**
     * Becomes true only after a successful default-warehouse load. While it is false, every
     * onCreateView starts a new GetDefaultWhAsyncTask.
     */
    private boolean bInitWH = false;
    private boolean bSCAN_FLG = false;
    /**
     * These four warehouse and store values are filled from the getDefaultWH response. sWH_ID goes
     * into the bin query and into every detail row built in EditStartAsyncTask.
     */
    private String sWH_ID = "";
    private String sWH_NAME = "";
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    /**
     * Holds the last text read from the input field. query() falls back to it when the field
     * cannot be found in the activity's view tree.
     */
    private String m_STK_ID = "";
    private String m_SORT_TYPE = "";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Set true by the first onCreateView. adjustEmptyView hides the same views whatever this flag
     * is.
     */
    private boolean blockInitialized = false;
    private List<StockBinEnquiryQueryItem> EpbDataList = new ArrayList<StockBinEnquiryQueryItem>();
    /**
     * Each running task is kept so the next start of the same kind can cancel it. Only one query,
     * one warehouse load and one row-open request is ever in flight per kind.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private GetDefaultWhAsyncTask getDefaultWhAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;

    /**
     * CommonInterface callback. It re-runs query() with the current input, or with m_STK_ID if the
     * input field is not in the view tree, so the list is refreshed with the last search.
     */
    @Override
    public void onReturn() {
        query();
    }

    /**
     * The app code and HH type are written straight into fields. The arguments bundle is attached
     * but left empty.
     */
    public static StockBinEnquiryQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        StockBinEnquiryQueryFragment fragment = new StockBinEnquiryQueryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to re-create a fragment.
     */
    public StockBinEnquiryQueryFragment() {
    }

    /**
     * Builds the view, wires the input, buttons and list, and starts the default-warehouse load if
     * it has not yet succeeded. This runs again each time the user comes back from the detail
     * fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.stockbinenquiry_fragment_query, container, false);

        EditText txtInput = (EditText) rootView.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan or entry overwrite the previous code.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Handles soft-keyboard DONE and SEND, and an Enter key-up that arrives with a KeyEvent. A
        // repeated trigger is harmless because query() cancels any running QueryAsyncTask before
        // starting a new one.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (
                        actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_SEND
                                || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())
                        ) {
                    query();
                    return true;
                }
                return false;
            }
        });
        // Catches Enter key-up delivered as a raw key event rather than as an editor action. Only
        // ACTION_UP counts, so a single press runs query() once from this listener.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    query();
                    return true;
                }
                return false;
            }
        });

        Button btnQuery = (Button) rootView.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        Button btnBinTrans = (Button) rootView.findViewById(R.id.btnBinTrans);
        btnBinTrans.setOnClickListener(this);

        // Get fragment components
        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        // Reusing the stored adapter means rows from the last search are shown again when the view
        // is rebuilt.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // Set empty view for data ListView.
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));


        // adjustEmptyView receives true only on the first view creation.
        if (!blockInitialized) {
            blockInitialized = true;
            adjustEmptyView(rootView, true);
        } else {
            adjustEmptyView(rootView, false);
        }

        // Retries the warehouse load on every view creation until one succeeds. Any pending
        // attempt is cancelled first so two cannot race to write the warehouse fields.
        if (!this.bInitWH) {
            if (this.getDefaultWhAsyncTask != null) {
                this.getDefaultWhAsyncTask.cancel(true);
            }
            // The task keeps these ids, but its request body reads orgId and locId from
            // epbApplication again.
            this.getDefaultWhAsyncTask = new GetDefaultWhAsyncTask(this.epbApplication.m_epbInfo.m_epbUser.orgId, this.epbApplication.m_epbInfo.m_epbUser.locId);
            this.getDefaultWhAsyncTask.execute();
        }

        return rootView;

    }

    /**
     * Opens BinTransferActivity with both extras set to the same fixed code, whatever this
     * screen's sAPP_CODE and sHH_TYPE are.
     */
    public void gotoBinTrans() {
        Activity activity = this.getActivity();
        Intent intent = new Intent(activity.getBaseContext(), BinTransferActivity.class);
        intent.putExtra("HH_TYPE", "HABINTRANS");
        intent.putExtra("APP_CODE", "HABINTRANS");
        activity.startActivity(intent);
    }

    /**
     * Dispatches by view id. Ids other than the three buttons are ignored.
     */
    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == R.id.btnQuery) {
            query();
        } else if (vid == R.id.btnBack) {
            back();
        } else if (vid == R.id.btnBinTrans) {
            gotoBinTrans();
        }
    }

    /**
     * Opens a date picker that starts on today. DatePicker months are zero-based, so the month is
     * increased by one before formatting; picking March gives month 2, which is passed as 3. The
     * result is written to txtDOC_DATE_FROM, looked up through the activity.
     */
    private void setDocDateFrom() {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int date) {
                        String selectedDate = EpbFunction.getDateStr(year, (month + 1), date);
                        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                        txtDOC_DATE_FROM.setText(selectedDate);
                    }
                },
                year,
                month,
                day
        );
        datePickerDialog.show();
    }

    /**
     * Same as setDocDateFrom, except the chosen date is written to txtDOC_DATE_TO.
     */
    private void setDocDateTo() {
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int date) {
                        String selectedDate = EpbFunction.getDateStr(year, (month + 1), date);
                        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                        txtDOC_DATE_TO.setText(selectedDate);
                    }
                },
                year,
                month,
                day
        );
        datePickerDialog.show();
    }

    /**
     * Finishes the whole host activity rather than popping the fragment back stack.
     */
    private void back() {
        this.getActivity().finish();
    }

    /**
     * Reads the filter from the input field, remembers it in m_STK_ID, and starts a fresh
     * QueryAsyncTask. Typing "ab" sets both the filter and m_STK_ID to "ab".
     */
    private void query() {
        EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
        RadioButton rdbOrderStkId = (RadioButton) getActivity().findViewById(R.id.rdbOrderStkId);

        String sFilter = "";

        // The field is looked up through the activity, so it can be missing while another fragment
        // has replaced this one. In that case the remembered m_STK_ID is reused.
        if (txtInput == null) {
            sFilter = m_STK_ID;
        } else {
            sFilter = txtInput.getText().toString();
            m_STK_ID = sFilter;
        }

        // An empty filter starts no request, and the list keeps whatever rows it already shows.
        if ("".equals(sFilter)) {
            return;
        }

        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(getView(), StockBinEnquiryQueryFragment.this, this.sHH_TYPE, this.sAPP_CODE, sFilter);
        queryAsyncTask.execute();
    }

    /**
     * The tapped position indexes straight into the adapter, and that row's item is passed to
     * beginEditFun.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        EpbDataAdapter adapter = getAdapter();
        StockBinEnquiryQueryItem item = adapter.getItem(index);
        beginEditFun(item);
    }

    /**
     * Cancels an earlier row-open request so a fast second tap replaces the first one instead of
     * opening two detail screens.
     */
    private void beginEditFun(StockBinEnquiryQueryItem item) {
        if (this.editStartAsyncTask != null) {
            this.editStartAsyncTask.cancel(true);
        }
        this.editStartAsyncTask = new EditStartAsyncTask(StockBinEnquiryQueryFragment.this, item);
        this.editStartAsyncTask.execute();
    }

    /**
     * Lazy getter shared by onCreateView, onItemClick and QueryAsyncTask, so all of them work on
     * the same adapter.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        } else {
            this.adapter = new EpbDataAdapter();
            return this.adapter;
        }
    }

    /**
     * ArrayAdapter over the row layout, with txtSTK_ID as the text view the base class fills.
     * getView then writes the three displayed fields itself.
     */
    private class EpbDataAdapter extends ArrayAdapter<StockBinEnquiryQueryItem> {


        /**
         * Copies the current rows into a new list in display order. An empty adapter gives an
         * empty list.
         */
        public ArrayList<StockBinEnquiryQueryItem> collectEpbDataList() {
            ArrayList<StockBinEnquiryQueryItem> list = new ArrayList<StockBinEnquiryQueryItem>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }

        public EpbDataAdapter() {
            super(getActivity(), R.layout.stockbinenquiry_fragment_query_item, R.id.txtSTK_ID);
        }

        /**
         * The base class handles view recycling and sets txtSTK_ID from the item's toString. The
         * code then overwrites that text with STK_ID and also fills NAME and UOM_ID.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Display item content.
            View view = super.getView(position, convertView, parent);

            StockBinEnquiryQueryItem item = getItem(position);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtSTK_ID.setText(item.STK_ID);
            txtNAME.setText(item.NAME);
            txtUOM_ID.setText(item.UOM_ID);
            return view;
        }

    }

    /**
     * Hides the no-data text, the loading text and the progress bar in every case. Each lookup is
     * null-checked, so a layout without one of these views is tolerated.
     */
    private void adjustEmptyView(View rootView, boolean initialLoad) {
        View textView = rootView.findViewById(R.id.noDataTextView);
        if (textView != null)
            textView.setVisibility(View.GONE);
        textView = rootView.findViewById(R.id.loadDataTextView);
        if (textView != null)
            textView.setVisibility(View.GONE);

        View progressBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

    }

    /**
     * The fragment's own editor-action handler only reports DONE as consumed. The input field uses
     * the anonymous listener set in onCreateView instead.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return (actionId == EditorInfo.IME_ACTION_DONE);
    }

    private void setEnablement(boolean enablement) {
    }

    /**
     * Runs the stock search on a background thread and replaces the adapter contents with the
     * result on the UI thread. Every outcome reaches onPostExecute as an EpbReturnObject, with
     * status "S" treated as success and "F" set locally for failures.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sFilter;
        private CommonInterface commonlistener;
        private final View fragmentRootView;

        private QueryAsyncTask(View view, CommonInterface listener, String sHH_TYPE, String sAPP_CODE, String sFilter) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sFilter = sFilter;
            this.commonlistener = listener;
            this.fragmentRootView = view;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {

                // The request goes to the configured server base URL with "getData" appended.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // distinct collapses repeated STK_ID, NAME and UOM_ID combinations into one row.
                // Only rows with no ORG_ID or the user's ORG_ID are returned.
                String sSQL = "SELECT distinct STK_ID,NAME,UOM_ID FROM PLUMASALL ";
                sSQL = sSQL + "WHERE (ORG_ID is null or ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "')";

                // query() never passes an empty filter, so this clause is always added from there.
                // The filter matches PLU_ID exactly or any STK_ID containing it, ignoring case:
                // filter "ab12" matches PLU_ID 'ab12' or STK_ID like '%AB12%'.
                if (!"".equals(sFilter)) {
                    sSQL = sSQL + " and (PLU_ID ='" + sFilter.replaceAll("'", "''") + "'" + " or upper(STK_ID) like '%" + sFilter.toUpperCase().replaceAll("'", "''") + "%')";
                }

                sSQL = sSQL + " order by STK_ID";

                JSONObject params = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sSQL);

                params.put("data", data);

                // This call blocks, which is why it runs in doInBackground. A null or empty reply
                // becomes status "F" with the no-network message.
                String result = HttpClient.invoke(url, params.toString());

                if (result != null && !"".equals(result)) {

                    JSONObject jResultObj = new JSONObject(result);
                    // getString throws when "status" or "message" is absent. That lands in the
                    // catch below and becomes an "F" result carrying the exception text.
                    String status = EpbFunction.getString(jResultObj.getString("status"));
                    String message = EpbFunction.getString(jResultObj.getString("message"));

                    EpbReturnObject resultObject = new EpbReturnObject();
                    resultObject.status = status;
                    resultObject.message = message;
                    resultObject.object = jResultObj;
                    return resultObject;

                } else {

                    EpbReturnObject resultObject = new EpbReturnObject();
                    resultObject.status = "F";
                    resultObject.message = getString(R.string.string_message_no_return_network);
                    return resultObject;

                }
            } catch (Throwable anyException) {
                EpbReturnObject resultObject = new EpbReturnObject();
                resultObject.status = "F";
                resultObject.message = anyException.getMessage();
                return resultObject;
            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The dialog it shows is dismissed at the
            // start of onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject resultObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // A null activity means the fragment is no longer attached. The result is dropped,
                // because toasts and view lookups below need the activity.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                } else if ("S".equals(resultObject.status)) {

                    JSONObject jResultObject = (JSONObject) resultObject.object;
                    JSONObject jData = jResultObject.getJSONObject("data");
                    // A success reply must contain data.item as an array. If it is missing, an
                    // exception is thrown and shown as a toast by the catch.
                    JSONArray jArraySQL = jData.getJSONArray("item");

                    // An empty result shows the no-data toast but still falls through, so the
                    // clear below removes the previous rows.
                    if (jArraySQL.length() < 1) {
                        String result = getString(R.string.string_message_no_data);
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                    List<StockBinEnquiryQueryItem> dataListItems = new ArrayList<StockBinEnquiryQueryItem>();
                    for (int i = 0, size = jArraySQL.length(); i < size; i++) {
                        JSONObject jObj = jArraySQL.getJSONObject(i);

                        StockBinEnquiryQueryItem item = new StockBinEnquiryQueryItem();
                        // optString with "" as the fallback keeps a missing column from throwing.
                        item.STK_ID = jObj.optString("STK_ID", "");
                        item.UOM_ID = jObj.optString("UOM_ID", "");
                        item.NAME = jObj.optString("NAME", "");
                        dataListItems.add(item);
                    }
                    // clear then addAll replaces the whole list. ArrayAdapter notifies the
                    // ListView, and the empty view appears if no rows were added.
                    getAdapter().clear();
                    getAdapter().addAll(dataListItems);
                    // Focus goes back to the input so the next code can be entered or scanned
                    // straight away.
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                } else {
                    Toast.makeText(getActivity(), resultObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // The dialog is dismissed again here in case the failure happened before the first
                // dismiss completed.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }

            } finally {
                // Runs after every branch, including the early return for a detached fragment.
                setEnablement(true);
            }
        }
    }

    /**
     * Loads the user's default store and warehouse into the fragment's fields. Success sets
     * bInitWH; any failure closes the host activity.
     */
    private class GetDefaultWhAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultWhAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {

                String url = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                // Prepare data.
                JSONObject params = new JSONObject();
                JSONObject data = new JSONObject();
                // The request carries the application charset together with the user's org and
                // location ids.
                data.put("charset", epbApplication.charset);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);

                params.put("data", data);
                String result = HttpClient.invoke(url, params.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject jResultObj = new JSONObject(result);
                    String status = EpbFunction.getString(jResultObj.getString("status"));
                    String message = EpbFunction.getString(jResultObj.getString("message"));

                    EpbReturnObject resultObject = new EpbReturnObject();
                    resultObject.status = status;
                    resultObject.message = message;
                    resultObject.object = jResultObj;
                    return resultObject;

                } else {
                    EpbReturnObject resultObject = new EpbReturnObject();
                    resultObject.status = "F";
                    resultObject.message = getString(R.string.string_message_no_return_network);
                    return resultObject;

                }
            } catch (Throwable anyException) {
                EpbReturnObject resultObject = new EpbReturnObject();
                resultObject.status = "F";
                resultObject.message = anyException.getMessage();
                return resultObject;
            }

        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject resultObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is detached, the task returns without setting bInitWH, so the
                // next onCreateView tries the load again.
                if (getActivity() == null) {
                    return;
                } else if ("S".equals(resultObject.status)) {

                    JSONObject jResultObject = (JSONObject) resultObject.object;
                    JSONObject jData = jResultObject.getJSONObject("data");

                    // Missing keys become "", so a success reply without these fields still sets
                    // bInitWH.
                    sSTORE_ID = jData.optString("STORE_ID", "");
                    sSTORE_NAME = jData.optString("STORE_NAME", "");
                    sWH_ID = jData.optString("WH_ID", "");
                    sWH_NAME = jData.optString("WH_NAME", "");

                    // From now on onCreateView does not start this load again.
                    bInitWH = true;

                } else {
                    // Any status other than "S" shows the server message and finishes the host
                    // activity.
                    Toast.makeText(getActivity(), resultObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();

                }

            } catch (Exception e) {
                // Parse errors also finish the activity, in the same way as a non-"S" status.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();

            }
        }
    }

    /**
     * Fetches, for the tapped stock item, its bin balances in the default warehouse and its
     * warehouse settings in one batch request. If either list is non-empty, it opens the detail
     * fragment with both lists.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final StockBinEnquiryQueryItem item;
        private CommonInterface commonlistener;

        private EditStartAsyncTask(CommonInterface listener, StockBinEnquiryQueryItem item) {
            this.item = item;
            this.commonlistener = listener;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {

                // getDatas takes a list of statements, each tagged with an index. The replies are
                // read back as data.item0 and data.item1, matching the index values 0 and 1 sent
                // below.
                String url = epbApplication.m_epbSetting.m_url + "getDatas";

                // The first statement returns per-bin quantities with attributes, skipping
                // zero-quantity bins and ordering by bin id. The second returns the
                // warehouse-settings rows for the same stock item within the user's org.
                String[] arrySQL = {
                        "SELECT WHBIN_ID,STK_QTY,STKATTR1,STKATTR2,STKATTR3,STKATTR4,STKATTR5 FROM wh_summarys "
                                        + "WHERE ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'"
                                        + " and WH_ID = '" + sWH_ID.replaceAll("'", "''") + "'"
                                        + " and STK_ID = '" + item.STK_ID.replaceAll("'", "''") + "'"
                                        + " and STK_QTY <> 0 order by whbin_id",
                        "SELECT REC_KEY,DEF_STORE_ID,DEF_WH_ID,DEF_ZONE_ID,DEF_BIN_ID,MIN_QTY,MAX_QTY FROM STKMAS_WH "
                                        + "WHERE ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'"
                                        + " and STK_ID = '" + item.STK_ID.replaceAll("'", "''") + "'",

                };

                // Prepare data.
                JSONObject params = new JSONObject();
                JSONObject data = new JSONObject();

                JSONArray jarray = new JSONArray();

                JSONObject sqldata0 = new JSONObject();
                sqldata0.put("sql", arrySQL[0]);
                sqldata0.put("index", 0);
                jarray.put(sqldata0);

                JSONObject sqldata1 = new JSONObject();
                sqldata1.put("sql", arrySQL[1]);
                sqldata1.put("index", 1);
                jarray.put(sqldata1);

                data.put("sqls", jarray);

                params.put("data", data);
                String result = HttpClient.invoke(url, params.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject jResultObj = new JSONObject(result);
                    String status = EpbFunction.getString(jResultObj.getString("status"));
                    String message = EpbFunction.getString(jResultObj.getString("message"));

                    EpbReturnObject resultObject = new EpbReturnObject();
                    resultObject.status = status;
                    resultObject.message = message;
                    resultObject.object = jResultObj;
                    return resultObject;

                } else {

                    EpbReturnObject resultObject = new EpbReturnObject();
                    resultObject.status = "F";
                    resultObject.message = getString(R.string.string_message_no_return_network);
                    return resultObject;

                }
            } catch (Throwable anyException) {
                EpbReturnObject resultObject = new EpbReturnObject();
                resultObject.status = "F";
                resultObject.message = anyException.getMessage();
                return resultObject;
            }

        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject resultObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                } else if ("S".equals(resultObject.status)) {

                    JSONObject jResultObject = (JSONObject) resultObject.object;
                    JSONObject jData = jResultObject.getJSONObject("data");

                    JSONArray jArraySQL = null;

                    // Builds one bin row per result. LINE_NO is the 1-based position, so the third
                    // row gets 3. WH_ID and STK_ID come from the fragment's fields and the tapped
                    // item, not from the reply.
                    jArraySQL = jData.getJSONArray("item0");
                    ArrayList<StockBinEnquiryQueryListBin> dataListItemsBin = new ArrayList<StockBinEnquiryQueryListBin>();
                    for (int i = 0, size = jArraySQL.length(); i < size; i++) {
                        JSONObject jObj = jArraySQL.getJSONObject(i);

                        StockBinEnquiryQueryListBin itemBin = new StockBinEnquiryQueryListBin();
                        itemBin.LINE_NO = i + 1;
                        itemBin.WH_ID = sWH_ID;
                        itemBin.WHBIN_ID = jObj.optString("WHBIN_ID", "");
                        itemBin.STK_ID = item.STK_ID;
                        itemBin.STKATTR1 = jObj.optString("STKATTR1", "");
                        itemBin.STKATTR2 = jObj.optString("STKATTR2", "");
                        itemBin.STKATTR3 = jObj.optString("STKATTR3", "");
                        itemBin.STKATTR4 = jObj.optString("STKATTR4", "");
                        itemBin.STKATTR5 = jObj.optString("STKATTR5", "");
                        itemBin.STK_QTY = jObj.optString("STK_QTY", "");
                        dataListItemsBin.add(itemBin);
                    }

                    // Builds one settings row per result. WH_ID is set from sWH_ID for every row,
                    // while DEF_WH_ID carries each row's own value.
                    jArraySQL = jData.getJSONArray("item1");
                    ArrayList<StockBinEnquiryQueryListWh> dataListItemsWh = new ArrayList<StockBinEnquiryQueryListWh>();
                    for (int i = 0, size = jArraySQL.length(); i < size; i++) {
                        JSONObject jObj = jArraySQL.getJSONObject(i);

                        StockBinEnquiryQueryListWh itemWh = new StockBinEnquiryQueryListWh();

                        itemWh.WH_ID = sWH_ID;
                        itemWh.STK_ID = item.STK_ID;

                        itemWh.REC_KEY = jObj.optString("REC_KEY", "");
                        itemWh.DEF_STORE_ID = jObj.optString("DEF_STORE_ID", "");
                        itemWh.DEF_STORE_ID = jObj.optString("DEF_STORE_ID", "");
                        itemWh.DEF_WH_ID = jObj.optString("DEF_WH_ID", "");
                        itemWh.DEF_ZONE_ID = jObj.optString("DEF_ZONE_ID", "");
                        itemWh.DEF_BIN_ID = jObj.optString("DEF_BIN_ID", "");
                        itemWh.MIN_QTY = jObj.optString("MIN_QTY", "");
                        itemWh.MAX_QTY = jObj.optString("MAX_QTY", "");

                        dataListItemsWh.add(itemWh);
                    }

                    // The detail screen opens if either list has rows. For example, zero bins with
                    // one settings row still opens it.
                    if (dataListItemsBin.size() > 0 || dataListItemsWh.size() > 0) {
                        // This fragment is passed as commonlistener, so the detail fragment holds
                        // a CommonInterface reference back to it along with both lists and the
                        // warehouse context.
                        StockBinEnquiryQueryListFragment queryDetailFragment = StockBinEnquiryQueryListFragment.newInstance(
                                commonlistener,
                                sAPP_CODE,
                                sHH_TYPE,
                                sSTORE_ID,
                                sWH_ID,
                                epbApplication,
                                item,
                                dataListItemsBin,
                                dataListItemsWh);

                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Replaces this fragment inside the activity's container under a fixed
                        // tag. addToBackStack lets Back restore this fragment, whose view is then
                        // rebuilt through onCreateView.
                        fragmentTransaction.replace(R.id.stockbinenquiryActivityRelativeLayout, queryDetailFragment, "stockBinEnquiryQueryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    } else {

                        // Neither statement returned rows, so the screen stays put and focus goes
                        // back to the input.
                        String result = getString(R.string.string_message_no_data);
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }

                } else {
                    // A non-"S" status only shows the server message. The current list is left as
                    // it is.
                    Toast.makeText(getActivity(), resultObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Parse or transaction errors are shown as a toast. The finally block still runs
                // afterwards.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            } finally {
                setEnablement(true);
            }
        }
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
