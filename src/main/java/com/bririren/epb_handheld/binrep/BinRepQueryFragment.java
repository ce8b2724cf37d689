/*
 * Lists the stock items in the user's default warehouse whose default bin holds less than the
 * item's minimum while other bins in that warehouse still hold stock, and opens an edit screen for
 * a tapped item. When the view is first created, GetDefaultWhAsyncTask fetches the default
 * warehouse and store for the user's organisation and location and keeps them in fields. query()
 * then reads the filter text and the sort radio button and starts QueryAsyncTask, which sends SQL
 * built around the saved warehouse id to the server's getData endpoint and refills the adapter.
 * Tapping a row runs EditStartAsyncTask, which loads that item's non-zero bin quantities, attaches
 * them to the item and swaps in BinRepEditFragment on the back stack. onReturn re-runs the query.
 * Each task type cancels its previous instance before a new one starts.
 */
package com.bririren.epb_handheld.binrep;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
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
 * Acts as its own button, list-item and editor listener, and is handed to BinRepEditFragment as
 * the CommonInterface whose onReturn refreshes the list.
 */
public class BinRepQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, LovInterface,CommonInterface {

    private static final String KEY_EP_DATA_LIST         = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED    = "blockInitialized";
    /**
     * Set by newInstance and restored from the arguments bundle in onCreateView, so the values
     * survive when Android re-creates the fragment.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    private boolean bInit = false;
    /**
     * Becomes true only after the default warehouse has loaded successfully; onCreateView checks
     * it so a re-created view, for example after popping the edit screen, does not fetch the
     * warehouse again.
     */
    private boolean bInitWH = false;
    private boolean bSCAN_FLG = false;
    /**
     * Empty until GetDefaultWhAsyncTask succeeds; QueryAsyncTask puts it into every warehouse
     * condition of its SQL and copies it into each BinRepItem.
     */
    private String sWH_ID = "";
    private String sWH_NAME = "";
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    /**
     * The last filter text and sort type used; query() falls back to these when the input views
     * cannot be found, so a refresh repeats the previous search.
     */
    private String m_STK_ID = "";
    private String m_SORT_TYPE = "";
    private boolean blockInitialized = false;
    private List<BinRepItem> EpbDataList = new ArrayList<BinRepItem>();
    /**
     * Each running task is kept in a field so a new request of the same kind can cancel it first.
     */
    private QueryAsyncTask queryAsyncTask;
    private GetDefaultWhAsyncTask getDefaultWhAsyncTask;
    /**
     * Created lazily and kept across view re-creation, so the last result list is shown again
     * without a new query.
     */
    private EpbDataAdapter adapter;
    private EditStartAsyncTask editStartAsyncTask;

    @Override
    public void onReturn() {
        query();
    }

    /**
     * Android re-creates fragments through this public no-argument constructor, which is why
     * newInstance also puts its values into the arguments bundle.
     */
    public BinRepQueryFragment() {
        this.queryAsyncTask = null;
        this.getDefaultWhAsyncTask = null;
        this.editStartAsyncTask = null;
    }

    /**
     * Stores the codes both in the arguments, for re-creation, and directly in the fields, for
     * immediate use.
     */
    public static BinRepQueryFragment newInstance (String sAPP_CODE, String sHH_TYPE) {
        BinRepQueryFragment fragment = new BinRepQueryFragment ();
        Bundle args = new Bundle ();
        args.putString ("APP_CODE", sAPP_CODE);
        args.putString ("HH_TYPE", sHH_TYPE);
        fragment.setArguments (args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application object holds the server URL and the logged-in user's orgId and locId
        // that every task below reads.
        this.epbApplication = ((EpbApplication) getActivity().getApplication());
        if (getArguments () != null) {
            // getString with a default keeps the current field value when a key is missing from
            // the bundle.
            this.sAPP_CODE = getArguments ().getString ("APP_CODE", this.sAPP_CODE);
            this.sHH_TYPE = getArguments ().getString ("HH_TYPE", this.sHH_TYPE);
        }
        final View rootView = inflater.inflate(R.layout.binrep_fragment_query, container, false);
        final EditText txtInput = (EditText)rootView.findViewById(R.id.txtInput);
        // Selecting all on focus lets the next scanned or typed code replace the previous one.
        txtInput.setSelectAllOnFocus (true);
        txtInput.setOnEditorActionListener (new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRet = false;
                do {
                    if(!(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))) {
                        break;
                    }
                    query();
                    bRet = true;
                } while(false);
                return bRet;
            }
        });
        txtInput.setOnKeyListener (new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bRet = false;
                do {
                    if(!(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP)) {
                        break;
                    }
                    query();
                    bRet = true;
                } while(false);
                return bRet;
            }
        });
        Button btnQuery = (Button)rootView.findViewById (R.id.btnQuery);
        btnQuery.setOnClickListener (this);
        Button btnBack = (Button)rootView.findViewById (R.id.btnBack);
        btnBack.setOnClickListener (this);
        final ListView listView = (ListView)rootView.findViewById (R.id.dataFragmentListView);
        // getAdapter returns the existing adapter if one exists, so rows from an earlier query
        // reappear when the view is rebuilt.
        listView.setAdapter (this.getAdapter());
        listView.setOnItemClickListener (this);
        // The ListView shows this view whenever the adapter has no rows.
        listView.setEmptyView (rootView.findViewById (R.id.dataFragmentListEmptyView));
        // The first creation marks the block initialized; both branches hide the loading and
        // no-data indicators inside the empty view.
        if (!this.blockInitialized) {
            this.blockInitialized = true;
            this.adjustEmptyView (rootView, true);
        } else {
            this.adjustEmptyView (rootView, false);
        }
        // The warehouse is fetched only until one fetch succeeds; a failed fetch closes the
        // activity, so nothing retries from here.
        if (!bInitWH) {
            if (this.getDefaultWhAsyncTask != null) {
                this.getDefaultWhAsyncTask.cancel (true);
            }
            // The user's org and location identify which default warehouse the server returns.
            this.getDefaultWhAsyncTask = new GetDefaultWhAsyncTask(this.epbApplication.m_epbInfo.m_epbUser.orgId, this.epbApplication.m_epbInfo.m_epbUser.locId);
            this.getDefaultWhAsyncTask.execute();
        }
        return rootView;
    }

    @Override
    public void onClick (View v) {
        // Routes the two buttons registered in onCreateView; other view ids are ignored.
        switch (v.getId()) {
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void setDocDateFrom () {
        Calendar cal = Calendar.getInstance();
        int mYear = cal.get (Calendar.YEAR);
        int mMonth = cal.get (Calendar.MONTH);
        int mDay = cal.get (Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog (getActivity (), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet (DatePicker view, int year, int month, int dayOfMonth) {
                String dateTxt = EpbFunction.getDateStr (year, month + 1, dayOfMonth);
                ((EditText)getActivity ().findViewById (R.id.txtDOC_DATE_FROM)).setText (dateTxt);
            }
        }, mYear, mMonth, mDay);
        dpd.show ();
    }

    private void setDocDateTo () {
        Calendar cal = Calendar.getInstance();
        int mYear = cal.get (Calendar.YEAR);
        int mMonth = cal.get (Calendar.MONTH);
        int mDay = cal.get (Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog (getActivity (), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet (DatePicker view, int year, int month, int dayOfMonth) {
                String dateTxt = EpbFunction.getDateStr (year, month + 1, dayOfMonth);
                ((EditText)getActivity ().findViewById (R.id.txtDOC_DATE_TO)).setText (dateTxt);
            }
        }, mYear, mMonth, mDay);
        dpd.show ();
    }

    /**
     * Finishes the whole activity rather than popping a fragment.
     */
    private void back () {
        getActivity ().finish ();
    }

    /**
     * Local variables shadow the fields of the same name; the fields are updated only when the
     * matching view is found. Example: with rdbOrderStkId checked the sort type is "STK_ID",
     * otherwise "BIN_ID", which QueryAsyncTask treats like any non-"STK_ID" value and orders by
     * default bin, then stock id.
     */
    private void query () {
        String m_STK_ID = "";
        String m_SORT_TYPE = "";
        // Views are looked up through the activity rather than this fragment's view, so they
        // resolve against the whole activity hierarchy.
        EditText txtInput = (EditText)getActivity ().findViewById (R.id.txtInput);
        RadioButton rdbOrderStkId = (RadioButton)getActivity ().findViewById (R.id.rdbOrderStkId);
        if(txtInput == null) {
            m_STK_ID = this.m_STK_ID;
        }
        else {
            m_STK_ID = txtInput.getText ().toString();
            this.m_STK_ID = m_STK_ID;
        }
        if(rdbOrderStkId == null) {
            m_SORT_TYPE = this.m_SORT_TYPE;
        }
        else {
            if(rdbOrderStkId.isChecked ()) {
                m_SORT_TYPE = "STK_ID";
            }
            else {
                m_SORT_TYPE = "BIN_ID";
            }
            this.m_SORT_TYPE = m_SORT_TYPE;
        }
        // cancel(true) may interrupt the running request, and AsyncTask does not call
        // onPostExecute for a cancelled task, so only the newest query fills the list.
        if (this.queryAsyncTask != null) {
            this.queryAsyncTask.cancel (true);
        }
        // The filter and sort are fixed in the task at creation, so editing the input while a
        // request runs does not change it.
        this.queryAsyncTask = new QueryAsyncTask(this.getView (), this,this.sHH_TYPE, this.sAPP_CODE, m_STK_ID, m_SORT_TYPE);
        this.queryAsyncTask.execute();
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the adapter directly, since the list has no header rows.
        BinRepItem item = this.getAdapter().getItem (position);
        this.beginEditFun(item);
    }

    private void beginEditFun (BinRepItem item) {
        // Cancelling a pending start means only the most recent tap opens the edit screen.
        if (this.editStartAsyncTask != null) {
            this.editStartAsyncTask.cancel (true);
        }
        this.editStartAsyncTask = new EditStartAsyncTask(this,item);
        this.editStartAsyncTask.execute ();
    }

    /**
     * The first call must happen while the fragment is attached, because the adapter's constructor
     * takes the activity as its context.
     */
    private EpbDataAdapter getAdapter () {
        if (this.adapter != null) {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    /**
     * Hides the no-data text, the loading text and the progress bar; each lookup is null-checked
     * so a layout lacking one of them still works.
     */
    private void adjustEmptyView (View rootView, boolean isChanging) {
        View emptyText = rootView.findViewById (R.id.noDataTextView);
        if (emptyText != null) {
            emptyText.setVisibility (View.GONE);
        }
        emptyText = rootView.findViewById (R.id.loadDataTextView);
        if (emptyText != null) {
            emptyText.setVisibility (View.GONE);
        }
        View progressBar = rootView.findViewById (R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility (View.GONE);
        }
    }

    private void setEnablement (boolean isEnabled) {
    }

    @Override
    public void onLovComplete (String source, String type, String id, String name, String ref1, String ref2, String ref3) {
    }

    @Override
    public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
        boolean bRet = false;
        do {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                bRet = true;
                break;
            }
        } while(false);
        return bRet;
    }

    /**
     * The base ArrayAdapter writes each item's toString into txtSTK_ID; getView then overwrites
     * that and the other columns with the item's fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<BinRepItem> {
        public EpbDataAdapter () {
            super(BinRepQueryFragment.this.getActivity (), R.layout.binrep_query_document_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView (int position, View view, ViewGroup parent) {
            // super.getView inflates or recycles the row from binrep_query_document_item, so the
            // lookups below always find that layout's views.
            View rowView = super.getView (position, view, parent);
            final BinRepItem item = this.getItem (position);

            TextView txtINDEX = (TextView)rowView.findViewById (R.id.txtINDEX);
            TextView txtSTK_ID = (TextView)rowView.findViewById (R.id.txtSTK_ID);
            TextView txtNAME = (TextView)rowView.findViewById (R.id.txtNAME);
            TextView txtDEF_BIN_ID = (TextView)rowView.findViewById (R.id.txtDEF_BIN_ID);
            TextView txtMIN_QTY = (TextView)rowView.findViewById (R.id.txtMIN_QTY);
            TextView txtMAX_QTY = (TextView)rowView.findViewById (R.id.txtMAX_QTY);
            TextView txtSTK_QTY = (TextView)rowView.findViewById (R.id.txtSTK_QTY);
            TextView txtSTK_QTY_TOTAL = (TextView)rowView.findViewById (R.id.txtSTK_QTY_TOTAL);

            // Shows a 1-based row number: position 0 is displayed as "1".
            txtINDEX.setText ("" + (position + 1));
            // The fields hold the raw strings from the JSON response, empty where the server sent
            // no value.
            txtSTK_ID.setText (item.STK_ID);
            txtNAME.setText (item.NAME);
            txtDEF_BIN_ID.setText (item.DEF_BIN_ID);
            txtMIN_QTY.setText (item.MIN_QTY);
            txtMAX_QTY.setText(item.MAX_QTY);
            txtSTK_QTY.setText(item.STK_QTY);
            if("".equals(txtSTK_QTY_TOTAL)){
                txtSTK_QTY_TOTAL.setText("0");
            }else{
                txtSTK_QTY_TOTAL.setText(item.STK_QTY_TOTAL);
            }
            return rowView;
        }

        /**
         * Copies the adapter's current items, in display order, into a new list; changing that
         * list does not change the adapter, although the items themselves are shared.
         */
        public ArrayList<BinRepItem> collectEpbDataList () {
            ArrayList<BinRepItem> retList = new ArrayList<BinRepItem>();
            for(int i = 0; i < this.getCount (); i++) {
                BinRepItem item = this.getItem (i);
                retList.add (item);
            }
            return retList;
        }
    }

    /**
     * Carries the filter, sort and codes fixed when the query started; the root view is used only
     * to reset the empty view after results arrive.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final View fragmentRootView;
        private final CommonInterface commonlistener;
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSTK_ID;
        private final String sSORT_TYPE;

        private QueryAsyncTask (View fragmentRootView, CommonInterface commonlistener, String sHH_TYPE, String sAPP_CODE, String sSTK_ID, String sSORT_TYPE) {
            super ();
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSTK_ID = sSTK_ID;
            this.sSORT_TYPE = sSORT_TYPE;
            this.commonlistener = commonlistener;
            this.fragmentRootView = fragmentRootView;
        }

        @Override
        protected EpbReturnObject doInBackground (Void... params) {
            EpbReturnObject retObj = null;
            try {
                String rsJson = "";
                String apiUrl = BinRepQueryFragment.this.epbApplication.m_epbSetting.m_url + "getData";
                // AA lists items whose default warehouse is sWH_ID, with default bin, min/max and
                // UOM name. BB sums stock per item and bin over active bins of that warehouse,
                // excluding TRF and IN-TRANSIT; CC sums the same per item. Oracle (+) outer joins
                // keep items with no stock in the default bin, and nvl makes that 0. Example:
                // MIN_QTY 10, default bin 3, total 20 is listed; with total 3 it is dropped, since
                // 3 < 3 fails. Single quotes are doubled inside literals.
                String sql = "select AA.STK_ID," +
                        "AA.NAME," +
                        "AA.UOM_ID," +
                        "AA.UOM_NAME," +
                        "AA.DEF_BIN_ID," +
                        "AA.MIN_QTY," +
                        "AA.MAX_QTY," +
                        "nvl(BB.STK_QTY,0) as STK_QTY," +
                        "CC.STK_QTY as STK_QTY_TOTAL " +
                        "from (select A.STK_ID," +
                        "A.NAME," +
                        "B.DEF_BIN_ID," +
                        "B.MIN_QTY," +
                        "B.MAX_QTY," +
                        "A.UOM_ID," +
                        "C.NAME as UOM_NAME " +
                        "from stkmas A, stkmas_wh B,STKUOM C " +
                        "where A.STK_ID = B.STK_ID " +
                        "and A.UOM_ID =C.UOM_ID " +
                        "and B.DEF_WH_ID = '" + BinRepQueryFragment.this.sWH_ID.replaceAll ("'", "''") + "') AA," +
                        " (select A.stk_id,A.WHBIN_ID, sum(A.stk_qty) as stk_qty " +
                        "from wh_summarys A,whbinmas B where A.WH_ID=B.WH_ID and A.WHBIN_ID=B.WHBIN_ID and B.STATUS_FLG='A' " +
                        "and A.wh_id = '" + BinRepQueryFragment.this.sWH_ID.replaceAll ("'", "''") + "' " +
                        "and A.WHBIN_ID <> 'TRF' and A.WHBIN_ID <> 'IN-TRANSIT' " +
                        "group by A.stk_id,A.WHBIN_ID " +
                        ") BB, (select A.stk_id, sum(A.stk_qty) as stk_qty " +
                        "from wh_summarys A,whbinmas B where A.WH_ID=B.WH_ID and A.WHBIN_ID=B.WHBIN_ID and B.STATUS_FLG='A' " +
                        "and A.wh_id = '" + BinRepQueryFragment.this.sWH_ID.replaceAll ("'", "''") + "' " +
                        "and A.WHBIN_ID <> 'TRF' and A.WHBIN_ID <> 'IN-TRANSIT' " +
                        "group by A.stk_id " +
                        ") CC where AA.STK_ID = BB.STK_ID(+) " +
                        "and AA.DEF_BIN_ID=BB.WHBIN_ID(+)  " +
                        "and AA.STK_ID = CC.STK_ID(+) " +
                        "and AA.MIN_QTY > 0 " +
                        "and AA.MIN_QTY > nvl(BB.STK_QTY,0) " +
                        "and nvl(BB.STK_QTY,0) < CC.STK_QTY " +
                        "and CC.STK_QTY > 0";
                // An empty filter skips the condition; otherwise it is a substring match, so "A1"
                // matches "XA12".
                if(!"".equals(this.sSTK_ID)) {
                    sql += " and AA.STK_ID like '%" + this.sSTK_ID.replaceAll ("'", "''") + "%'";
                }
                // Any sort value other than "STK_ID" orders by default bin, then stock id.
                if("STK_ID".equals(this.sSORT_TYPE)){
                    sql += " order by AA.STK_ID";
                }else{
                    sql += " order by AA.DEF_BIN_ID,AA.STK_ID";
                }
                // The request body has the form {"data":{"sql":...}}.
                JSONObject rsDATA = new JSONObject();
                JSONObject data1 = new JSONObject();
                data1.put ("sql", sql);
                rsDATA.put ("data", data1);
                rsJson = rsDATA.toString();
                // HttpClient.invoke returns the response body as text; null or empty is treated as
                // no network reply.
                rsJson = HttpClient.invoke (apiUrl, rsJson);
                do {
                    if(rsJson == null || "".equals (rsJson)) {
                        String message = BinRepQueryFragment.this.getString (R.string.string_message_no_return_network);
                        retObj = new EpbReturnObject();
                        // "F" marks failure; onPostExecute treats anything other than "S" as an
                        // error and shows the message.
                        retObj.status = "F";
                        retObj.message = message;
                        break;
                    }
                    rsDATA = new JSONObject(rsJson);
                    // getString throws if "status" or "message" is missing, which the catch turns
                    // into an "F" result; the whole response is kept so onPostExecute can read
                    // data.item.
                    String status = EpbFunction.getString (rsDATA.getString ("status"));
                    String message = EpbFunction.getString (rsDATA.getString ("message"));
                    retObj = new EpbReturnObject();
                    retObj.status = status;
                    retObj.message = message;
                    retObj.object = rsDATA;
                } while(false);
            }
            catch(Throwable th) {
                String message = th.getMessage ();
                retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
            }
            return retObj;
        }

        @Override
        protected void onPreExecute () {
            // Runs on the UI thread before the request, so the progress dialog is up while the
            // background work runs.
            ProgressDialogUtil.showProgressDialog (BinRepQueryFragment.this.getActivity ());
            BinRepQueryFragment.this.setEnablement (false);
        }

        @Override
        protected void onPostExecute (EpbReturnObject retObj) {
            try {
                // The dialog is dismissed first, so it closes even when the fragment has already
                // been detached.
                ProgressDialogUtil.dismissProgressDialog ();
                Context context = BinRepQueryFragment.this.getActivity ();
                do {
                    // A null activity means the fragment was detached while the request ran, so
                    // the UI is left alone.
                    if(context == null) {
                        Log.d (this.getClass ().getName (), "context has been destroyed");
                        break;
                    }
                    if(!"S".equals (retObj.status)) {
                        Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), retObj.message, Toast.LENGTH_LONG);
                        toast.show ();
                        break;
                    }
                    JSONObject rsDATA = (JSONObject)retObj.object;
                    // A successful response must contain data.item as an array; a missing key
                    // throws and is reported by the catch below.
                    rsDATA = rsDATA.getJSONObject ("data");
                    JSONArray jsonArr = rsDATA.getJSONArray ("item");
                    do {
                        // Zero rows only shows a toast and continues, so the code below still
                        // clears the list and the empty view appears.
                        if(jsonArr.length () < 1) {
                            String message = BinRepQueryFragment.this.getString (R.string.string_message_no_data);
                            Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), message, Toast.LENGTH_LONG);
                            toast.show ();
                            break;
                        }
                    } while(false);
                    List<BinRepItem> dataList = new ArrayList<BinRepItem>();
                    for(int i = 0, len = jsonArr.length (); i < len; i++) {
                        JSONObject json = jsonArr.getJSONObject (i);
                        BinRepItem data = new BinRepItem();
                        // WH_ID comes from the fragment's current warehouse, not from the row;
                        // EditStartAsyncTask later queries bins by it.
                        data.WH_ID = BinRepQueryFragment.this.sWH_ID;
                        data.DEF_BIN_ID = json.optString ("DEF_BIN_ID", "");
                        data.STK_ID = json.optString("STK_ID","");
                        data.NAME = json.optString("NAME","");
                        data.STK_QTY = json.optString("STK_QTY","");
                        data.MIN_QTY = json.optString("MIN_QTY","");
                        data.MAX_QTY = json.optString("MAX_QTY","");
                        data.STK_QTY_TOTAL = json.optString("STK_QTY_TOTAL","");
                        data.UOM_ID = json.optString("UOM_ID","");
                        data.UOM_NAME = json.optString("UOM_NAME","");
                        dataList.add (data);
                    }
                    // Clearing and then adding replaces the whole list, and ArrayAdapter notifies
                    // the ListView of each change.
                    BinRepQueryFragment.this.getAdapter().clear ();
                    BinRepQueryFragment.this.getAdapter().addAll (dataList);
                    BinRepQueryFragment.this.blockInitialized = true;
                    if(this.fragmentRootView != null) {
                        BinRepQueryFragment.this.adjustEmptyView (this.fragmentRootView, false);
                    }
                    // Focus returns to the input so the next code can be scanned straight away.
                    EditText txtInput = (EditText)BinRepQueryFragment.this.getActivity ().findViewById (R.id.txtInput);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus (txtInput);
                    }
                } while(false);
            }
            catch(Exception e) {
                // JSON errors while reading the result end here and are shown as a toast with the
                // exception message.
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), e.getMessage(), Toast.LENGTH_LONG);
                toast.show ();
                EditText txtInput = (EditText)BinRepQueryFragment.this.getActivity ().findViewById (R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus (txtInput);
                }
            }
            finally {
                BinRepQueryFragment.this.setEnablement (true);
            }
        }
    }

    /**
     * Runs once per fragment until it succeeds; a failure closes the activity, since query() needs
     * the warehouse id.
     */
    private class GetDefaultWhAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultWhAsyncTask (String orgId, String locId) {
            super ();
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground (Void... params) {
            EpbReturnObject retObj = null;
            try {
                String rsJson = "";
                // Posts charset, orgId and locId under "data" to the getDefaultWH endpoint; the
                // response is shaped like getData's.
                String apiUrl = BinRepQueryFragment.this.epbApplication.m_epbSetting.m_url + "getDefaultWH";
                JSONObject rsDATA = new JSONObject();
                JSONObject data1 = new JSONObject();
                data1.put ("charset",BinRepQueryFragment.this.epbApplication.charset);
                data1.put ("orgId",BinRepQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId);
                data1.put ("locId",BinRepQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.locId);
                rsDATA.put ("data", data1);
                rsJson = rsDATA.toString();
                rsJson = HttpClient.invoke (apiUrl, rsJson);
                do {
                    if(rsJson == null || "".equals (rsJson)) {
                        String message = BinRepQueryFragment.this.getString (R.string.string_message_no_return_network);
                        retObj = new EpbReturnObject();
                        retObj.status = "F";
                        retObj.message = message;
                        break;
                    }
                    rsDATA = new JSONObject(rsJson);
                    String status = EpbFunction.getString (rsDATA.getString ("status"));
                    String message = EpbFunction.getString (rsDATA.getString ("message"));
                    retObj = new EpbReturnObject();
                    retObj.status = status;
                    retObj.message = message;
                    retObj.object = rsDATA;
                } while(false);
            }
            catch(Throwable th) {
                String message = th.getMessage ();
                retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
            }
            return retObj;
        }

        @Override
        protected void onPreExecute () {
            ProgressDialogUtil.showProgressDialog (BinRepQueryFragment.this.getActivity ());
            BinRepQueryFragment.this.setEnablement (false);
        }

        @Override
        protected void onPostExecute (EpbReturnObject retObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog ();
                Context context = BinRepQueryFragment.this.getActivity ();
                do {
                    if(context == null) {
                        break;
                    }
                    // On success the store and warehouse ids and names are saved and bInitWH is
                    // set; later queries read sWH_ID.
                    if("S".equals (retObj.status)) {
                        JSONObject rsDATA = (JSONObject)retObj.object;
                        rsDATA = rsDATA.getJSONObject ("data");
                        BinRepQueryFragment.this.sSTORE_ID = rsDATA.optString ("STORE_ID", "");
                        BinRepQueryFragment.this.sSTORE_NAME = rsDATA.optString ("STORE_NAME", "");
                        BinRepQueryFragment.this.sWH_ID = rsDATA.optString ("WH_ID", "");
                        BinRepQueryFragment.this.sWH_NAME = rsDATA.optString ("WH_NAME", "");
                        BinRepQueryFragment.this.bInitWH = true;
                        break;
                    }
                    // Without a default warehouse the screen cannot work, so close it
                    Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), retObj.message, Toast.LENGTH_LONG);
                    toast.show ();
                    BinRepQueryFragment.this.getActivity ().finish ();
                } while(false);
            }
            catch(Exception e) {
                // A malformed response also closes the activity, just as a failed lookup does.
                ProgressDialogUtil.dismissProgressDialog ();
                Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), e.getMessage(), Toast.LENGTH_LONG);
                toast.show ();
                BinRepQueryFragment.this.getActivity ().finish ();
            }
        }
    }

    /**
     * Loads the bin quantities for one tapped item, then opens the edit screen with that item.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BinRepItem item;
        private CommonInterface commonlistener;

        private EditStartAsyncTask (CommonInterface commonlistener, BinRepItem item) {
            super ();
            this.item = item;
            this.commonlistener = commonlistener;
        }

        @Override
        protected EpbReturnObject doInBackground (Void... params) {
            EpbReturnObject retObj = null;
            try {
                String apiUrl = BinRepQueryFragment.this.epbApplication.m_epbSetting.m_url + "getData";
                // Selects active bins in the item's warehouse, for the user's organisation and the
                // item, with a non-zero quantity and not TRF or IN-TRANSIT, ordered by bin id.
                // Unlike the list query it also returns bins holding negative quantities.
                String sql = "SELECT A.WHBIN_ID,A.STK_QTY FROM wh_summarys A,whbinmas B " +
                        "WHERE A.WH_ID = b.WH_ID " +
                        "and A.WHBIN_ID = B.WHBIN_ID " +
                        "and B.STATUS_FLG = 'A' " +
                        "and A.ORG_ID = '" + BinRepQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "' " +
                        "and A.WH_ID = '" + this.item.WH_ID.replaceAll ("'", "''") + "' " +
                        "and A.STK_ID = '" + this.item.STK_ID.replaceAll ("'", "''") + "' " +
                        "and A.STK_QTY <> 0 " +
                        "and A.WHBIN_ID <> 'TRF' and A.WHBIN_ID <> 'IN-TRANSIT' " +
                        "order by A.whbin_id";
                String rsJson = "";
                JSONObject rsDATA = new JSONObject();
                JSONObject data1 = new JSONObject();
                data1.put ("sql", sql);
                rsDATA.put ("data", data1);
                rsJson = rsDATA.toString();
                rsJson = HttpClient.invoke (apiUrl, rsJson);
                do {
                    if(rsJson == null || "".equals (rsJson)) {
                        String message = BinRepQueryFragment.this.getString (R.string.string_message_no_return_network);
                        retObj = new EpbReturnObject();
                        retObj.status = "F";
                        retObj.message = message;
                        break;
                    }
                    rsDATA = new JSONObject(rsJson);
                    String status = EpbFunction.getString (rsDATA.getString ("status"));
                    String message = EpbFunction.getString (rsDATA.getString ("message"));
                    retObj = new EpbReturnObject();
                    retObj.status = status;
                    retObj.message = message;
                    retObj.object = rsDATA;
                } while(false);
            }
            catch(Throwable th) {
                // Any failure becomes an "F" result carrying the exception message.
                String message = th.getMessage ();
                retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
            }
            return retObj;
        }

        @Override
        protected void onPreExecute () {
            ProgressDialogUtil.showProgressDialog (BinRepQueryFragment.this.getActivity ());
            BinRepQueryFragment.this.setEnablement (false);
        }

        @Override
        protected void onPostExecute (EpbReturnObject retObj) {
            try {
                // The dialog is dismissed before the attachment check, so it never stays open.
                ProgressDialogUtil.dismissProgressDialog ();
                Context context = BinRepQueryFragment.this.getActivity ();
                do {
                    if(context == null) {
                        Log.d (this.getClass ().getName (), "context has been destroyed");
                        break;
                    }
                    // On failure the toast is shown and no navigation happens.
                    if(!"S".equals (retObj.status)) {
                        Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), retObj.message, Toast.LENGTH_LONG);
                        toast.show ();
                        break;
                    }
                    JSONObject rsDATA = (JSONObject)retObj.object;
                    rsDATA = rsDATA.getJSONObject ("data");
                    JSONArray jsonArr = rsDATA.getJSONArray ("item");
                    // Each row becomes a BinRepBin holding the bin id and quantity as strings.
                    ArrayList<BinRepBin> dataList = new ArrayList<BinRepBin>();
                    for(int i = 0, len = jsonArr.length (); i < len; i++) {
                        JSONObject json = jsonArr.getJSONObject (i);
                        BinRepBin data = new BinRepBin();
                        data.sWHBIN_ID = json.optString("WHBIN_ID","");
                        data.sSTK_QTY = json.optString("STK_QTY","");
                        dataList.add (data);
                    }
                    // ArrayAdapter.getItem returns the stored object, so the row in the list now
                    // carries this bin list as well.
                    item.m_Bin_List = dataList;
                    // The listener passed is this fragment, whose onReturn re-runs query().
                    BinRepEditFragment binRepFragment = BinRepEditFragment.newInstance (this.commonlistener,
                            BinRepQueryFragment.this.sAPP_CODE,
                            BinRepQueryFragment.this.sHH_TYPE,
                            BinRepQueryFragment.this.epbApplication,
                            item);
                    FragmentTransaction ft = BinRepQueryFragment.this.getActivity ().getFragmentManager ().beginTransaction ();
                    ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // The list fragment is replaced inside the activity's container;
                    // addToBackStack lets Back return to it, which rebuilds its view through
                    // onCreateView with bInitWH already true.
                    ft.replace (R.id.binrepActivityRelativeLayout, binRepFragment, "binRepEditFragment");
                    ft.addToBackStack (null);
                    // commit after the activity has saved its state throws IllegalStateException,
                    // which the catch below shows as a toast.
                    ft.commit ();
                } while(false);
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText (BinRepQueryFragment.this.getActivity (), e.getMessage(), Toast.LENGTH_LONG);
                toast.show ();
            }
            finally {
                BinRepQueryFragment.this.setEnablement (true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction (Uri uri);
    }
}
