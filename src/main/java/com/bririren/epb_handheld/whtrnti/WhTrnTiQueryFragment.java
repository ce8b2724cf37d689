/*
 * Runs the search screen for documents in WHTRNIMAS that have STATUS_FLG 'E', belong to the user's
 * organisation and have the default warehouse as WH_ID2. When the view is first built,
 * GetDefaultAsyncTask asks the server for the user's default store and warehouse and keeps them in
 * fields; a failed lookup closes the activity. From there, a date-range search (QueryAsyncTask) or
 * an exact document-id lookup (FindDocAsyncTask) sends raw SQL to the getData endpoint. Several
 * matches open WhTrnTiQueryListFragment. A single id match starts EditStartAsyncTask, which calls
 * importHH7B and opens WhTrnTiEditFragment with the returned bill. Each task shows a progress
 * dialog and disables the main controls while it runs, and the store and warehouse fields are
 * copied into whichever fragment comes next.
 */
package com.bririren.epb_handheld.whtrnti;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides its own click and editor-action callbacks, the class implements the LOV callback with an
 * empty body. The document-id field gets separate anonymous listeners that do the real work.
 */
public class WhTrnTiQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    /**
     * Cast from the activity's application in onCreateView. It supplies the server base URL and
     * the logged-in user's org, location, id and name to every request built here.
     */
    private EpbApplication epbApplication;
    /**
     * These are public so newInstance can assign them directly. onCreateView then reloads them
     * from the argument bundle, which the framework keeps when it recreates the fragment.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Read only in onCreateView to fill txtAPP_NAME. Nothing in this class assigns it, so the
     * label shows whatever a caller set before the view was built, otherwise an empty string.
     */
    public String sAPP_NAME = "";
    private boolean bInit = false;
    /**
     * Set to true only after GetDefaultAsyncTask succeeds. onCreateView checks it, so rebuilding
     * the view, for example when returning from the back stack, does not repeat the
     * default-warehouse request.
     */
    private boolean bDefault = false;

    /**
     * Filled by GetDefaultAsyncTask. sWH_ID filters both searches through WH_ID2, and all four
     * values are copied into the list or edit fragment opened next.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * One reference per task kind. Starting a new request of a kind first cancels the previous
     * one, and a cancelled AsyncTask skips onPostExecute, so only the newest result reaches the
     * screen.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    /**
     * Stores the codes both in the argument bundle and in the public fields. The fields are usable
     * straight away, and the bundle lets onCreateView restore them after the framework recreates
     * the fragment with the empty constructor.
     */
    public static WhTrnTiQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE){
        WhTrnTiQueryFragment f = new WhTrnTiQueryFragment();
        Bundle b = new Bundle();
        b.putString("sAPP_CODE", sAPP_CODE);
        b.putString("sHH_TYPE", sHH_TYPE);
        f.setArguments(b);
        f.sAPP_CODE = sAPP_CODE;
        f.sHH_TYPE = sHH_TYPE;
        return f;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so state must
     * come from the arguments set in newInstance.
     */
    public WhTrnTiQueryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Passing the current field as the default keeps the value newInstance assigned if the
        // bundle lacks the key.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);

        View view = inflater.inflate(R.layout.whtrnti_fragment_query, container, false);

        TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(this.sAPP_NAME);

        // Declared final because both anonymous listeners below read it.
        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        // Selecting all on focus lets a fresh scan or typed id replace the previous id instead of
        // appending to it.
        txtDOC_ID.setSelectAllOnFocus(true);

        // Handles the soft keyboard's Done or Send action and a hardware Enter key-up. It returns
        // true even when the field is empty, so an empty Enter is consumed and starts no lookup.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (
                    (actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == EditorInfo.IME_ACTION_SEND)
                    || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())
                )
                {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty())
                    {
                        findByDocId(sDOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });

        // Catches Enter from hardware keys that reach the view as key events. Whichever listener
        // fires, findByDocId cancels any pending lookup before starting another, so a repeated
        // trigger leaves one lookup running.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up is acted on. Returning false for every other event leaves the
                // key-down and ordinary typing to the EditText.
                if(KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction())
                {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty())
                    {
                        findByDocId(sDOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });

        // The date fields cannot be typed into. Their text only changes through the picker
        // buttons, which keeps it in the form produced by EpbFunction.getDateStr.
        EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // The default range runs from EpbFunction.getTwoMonthDateStr() to today. QueryAsyncTask
        // parses both strings with to_date(...,'YYYY-MM-DD'), so these helpers must produce that
        // layout.
        String sDateFrom = EpbFunction.getTwoMonthDateStr();
        txtDOC_DATE_FROM.setText(sDateFrom);
        String sDateTo = EpbFunction.getCurrentDateStr();
        txtDOC_DATE_TO.setText(sDateTo);

        Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);

        Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The default store and warehouse are requested only until a request succeeds. Any earlier
        // pending request is cancelled first, so rebuilding the view repeatedly keeps one lookup
        // in flight.
        if (!bDefault) {
            if (getDefaultAsyncTask != null) {
                getDefaultAsyncTask.cancel(true);
            }
            // Built with the user's org and location. doInBackground reads the org, location and
            // user id again from epbApplication when it builds the request body.
            getDefaultAsyncTask = new GetDefaultAsyncTask(
                    epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Routes by view id. Every button registered with this as its listener in onCreateView has
        // a branch here.
        int id = v.getId();
        if (id == R.id.btnDOC_DATE_FROM) {
            setDocDateFrom();
        } else if (id == R.id.btnDOC_DATE_TO) {
            setDocDateTo();
        } else if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        }
    }

    /**
     * The picker always opens on today's date, not on the field's current value. DatePicker
     * reports a zero-based month, so picking 5 March gives monthOfYear 2, and 3 is passed to
     * getDateStr.
     */
    private void setDocDateFrom(){
        Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                // The field is looked up through the activity when the date is chosen. The
                // fragment must still be attached at that moment, or getActivity() returns null.
                EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(sDate);
            }
        }, year, month, day);
        dlg.show();
    }

    private void setDocDateTo(){
        Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(sDate);
            }
        }, year, month, day);
        dlg.show();
    }

    /**
     * Finishes the whole activity rather than popping a fragment, because this query screen is the
     * start of the flow.
     */
    private void back(){
        getActivity().finish();
    }

    /**
     * Reads the dates exactly as shown. An empty string drops that bound in QueryAsyncTask.
     */
    private void query() {
        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String sDOC_DATE_FROM = txtDOC_DATE_FROM.getText().toString();
        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String sDOC_DATE_TO = txtDOC_DATE_TO.getText().toString();

        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Blocks a second request while one runs. It is called from each task's finally, possibly
     * after this fragment's layout has been replaced, so it returns early when the fragment is
     * detached or txtDOC_ID is no longer found.
     */
    private void setEnablement(boolean bEnable)
    {
        if (getActivity() == null) return;
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (txtDOC_ID == null) return;
        txtDOC_ID.setEnabled(bEnable);

        // Once txtDOC_ID has been found, btnQuery and btnBack are expected in the same layout and
        // are used without null checks.
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(bEnable);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(bEnable);
    }

    /**
     * Cancels any lookup still pending so that only the id entered last produces a result.
     */
    private void findByDocId(String sDOC_ID){
        if (findDocAsyncTask != null) {
            findDocAsyncTask.cancel(true);
        }
        findDocAsyncTask = new FindDocAsyncTask(sDOC_ID);
        findDocAsyncTask.execute();
    }

    /**
     * The fragment's own editor callback. It reports IME_ACTION_DONE as handled and does nothing
     * else; the document-id lookup is handled by the anonymous listeners in onCreateView.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
        }
        return handled;
    }

    /**
     * Every LOV result is ignored.
     */
    @Override
    public void onLovComplete(String id, String code, String name, String tag, String langName, String lovName, String length){
    }

    /**
     * Date-range search. It builds a SELECT on WHTRNIMAS from the dates and the default warehouse,
     * posts it to getData and, on success, shows the rows in WhTrnTiQueryListFragment.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String docDateFrom;
        private final String docDateTo;
        /**
         * Kept as a field rather than a local because onPostExecute passes the finished statement
         * to the list fragment.
         */
        String sql = "";
        private QueryAsyncTask(String docDateFrom, String docDateTo) {
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try{
                // The endpoint is the configured base URL with getData appended.
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";

                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,"
                        + "WH_ID1,WH_ID2 "
                        + "from WHTRNIMAS ";
                // Each value placed in a SQL literal has its single quotes doubled, so a value
                // such as O'Neil becomes O''Neil and stays inside the quotes.
                sql += "where ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''")
                        + "' ";
                // sWH_ID comes from GetDefaultAsyncTask. Until that task succeeds it is the empty
                // string, and the filter becomes WH_ID2 = ''.
                sql += "and WH_ID2 = '"
                        + sWH_ID.replace("'", "''")
                        + "' ";
                sql += "and STATUS_FLG = 'E'";
                // Each bound is added only when its text is non-empty. With both empty, every date
                // matches.
                if (!"".equals(docDateFrom)) {
                    sql += " and DOC_DATE >= to_date('"
                            + docDateFrom.replace("'", "''")
                            + "','YYYY-MM-DD')" ;
                }
                if (!"".equals(docDateTo)) {
                    sql += " and DOC_DATE <= to_date('"
                            + docDateTo.replace("'", "''")
                            + "','YYYY-MM-DD')" ;
                }
                // Sorts newest documents first, then by DOC_ID within one date.
                sql += "order by DOC_DATE desc ,DOC_ID";

                // The request body has the form {"data":{"sql":"..."}}.
                JSONObject jsonReq = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                jsonReq.put("data", data);
                String result = HttpClient.invoke(sUrl, jsonReq.toString());
                // A null or empty reply becomes status F with the no-network message. Any
                // exception, including a missing status or message key, for which
                // JSONObject.getString throws, becomes status F with the exception's message,
                // which may be null.
                if (result != null && !"".equals(result))
                {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole parsed reply is kept so onPostExecute can read data.item from it.
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }else
                {
                    EpbReturnObject epbReturnObject  = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch(Throwable t){
                String msg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;

            }
        }

        /**
         * Runs on the UI thread before the background work. The dialog and disabled controls shown
         * here are undone in onPostExecute by the dismiss call and by the finally block.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WhTrnTiQueryFragment.this.getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // The dialog is dismissed first so it closes even when the fragment has been
                // detached.
                ProgressDialogUtil.dismissProgressDialog();

                // When the fragment is detached, the result is only logged and dropped. The
                // finally block still runs, and setEnablement returns early there.
                if (getActivity() == null) {
                        Log.d(this.getClass().getName(), "context has been destroyed");

                } else {
                    String status = epbReturnObject.status;
                    // Only status S proceeds. The reply must then contain data.item as an array; a
                    // missing key throws JSONException, which the catch below shows as a toast.
                    if ("S".equals(status))
                    {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject jsondata = jsonObject.getJSONObject("data");
                        JSONArray jsonItems = jsondata.getJSONArray("item");
                        // With zero rows the user gets a toast and stays on this screen with the
                        // same dates.
                        if (jsonItems.length() >= 1)
                        {
                            List<WhTrnTiQueryListItem> itemList = new ArrayList<WhTrnTiQueryListItem>();
                            int iSize = jsonItems.length();
                            for (int i = 0; i < iSize; i++) {
                                JSONObject json = jsonItems.getJSONObject(i);
                                // Each row is converted by WhTrnTiQueryListItem.getDocumentItem,
                                // unlike FindDocAsyncTask, which reads the columns itself.
                                WhTrnTiQueryListItem item = WhTrnTiQueryListItem.getDocumentItem(json);
                                itemList.add(item);
                            }
                            // The list fragment receives the codes, the application, the rows and
                            // the SQL. The four default fields are then copied in so it works with
                            // the same store and warehouse.
                            WhTrnTiQueryListFragment queryListFragment = WhTrnTiQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, itemList, sql);
                            queryListFragment.sSTORE_ID = sSTORE_ID;
                            queryListFragment.sSTORE_NAME = sSTORE_NAME;
                            queryListFragment.sWH_ID = sWH_ID;
                            queryListFragment.sWH_NAME = sWH_NAME;
                            FragmentManager fragmentManager = WhTrnTiQueryFragment.this.getActivity().getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // Replaces the content of the activity's container and adds the change
                            // to the back stack, so Back returns to this query screen.
                            fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, queryListFragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }else
                        {
                            Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), "No Document found", Toast.LENGTH_LONG).show();
                        }
                    }else
                    {
                        // On failure the message from the server or from doInBackground is shown,
                        // and focus is requested on txtDept.
                        String message = epbReturnObject.message;
                        Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                        ControlUtil.editTextGetFocus(txtDept);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Exact lookup by DOC_ID, using the same organisation, warehouse and status filters as the
     * date search. One match goes straight to EditStartAsyncTask; several matches open the list
     * screen.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;
        String sql = "";
        private FindDocAsyncTask(String docId) {
            this.docId = docId;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";

                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,"
                        + "WH_ID1,WH_ID2 "
                        + "from WHTRNIMAS ";
                sql += "where ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''")
                        + "' ";
                sql += "and WH_ID2 = '"
                        + sWH_ID.replace("'", "''")
                        + "' ";
                // The typed or scanned id is quoted the same way as the other values, so an id
                // containing an apostrophe still forms one literal.
                sql += "and DOC_ID = '"
                        + docId.replace("'", "''")
                        + "' ";
                sql += "and STATUS_FLG = 'E'";

                JSONObject jsonReq = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                jsonReq.put("data", data);
                String result = HttpClient.invoke(sUrl, jsonReq.toString());
                if (result != null && !"".equals(result))
                {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }else
                {
                    EpbReturnObject epbReturnObject  = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch(Throwable t){
                String msg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;

            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WhTrnTiQueryFragment.this.getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");

                } else {
                    String status = epbReturnObject.status;
                    if ("S".equals(status))
                    {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject jsondata = jsonObject.getJSONObject("data");
                        JSONArray jsonItems = jsondata.getJSONArray("item");
                        if (jsonItems.length() >= 1)
                        {
                            // The entry is cleared once at least one match exists, so the next
                            // scan starts with an empty field.
                            EditText txtDOC_ID = (EditText) WhTrnTiQueryFragment.this.getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.setText("");

                            List<WhTrnTiQueryListItem> itemList = new ArrayList<WhTrnTiQueryListItem>();
                            int iSize = jsonItems.length();
                            // a single match opens the document directly
                            if (iSize == 1)
                            {
                                // Columns are read with optString and an empty default, so a
                                // missing column gives "" instead of throwing.
                                JSONObject json = jsonItems.getJSONObject(0);
                                WhTrnTiQueryListItem item = new WhTrnTiQueryListItem();
                                item.recKey = json.optString("REC_KEY","");
                                item.docId = json.optString("DOC_ID","");
                                item.docDate = json.optString("DOC_DATE","");
                                item.whId1 = json.optString("WH_ID1","");
                                item.whId2 = json.optString("WH_ID2","");

                                // Any import request still pending is cancelled before the new one
                                // starts.
                                if (editStartAsyncTask != null) {
                                    editStartAsyncTask.cancel(true);
                                }
                                editStartAsyncTask = new EditStartAsyncTask(item);
                                editStartAsyncTask.execute();

                                // The return still passes through the finally block below. execute
                                // has already run the new task's onPreExecute, so its progress
                                // dialog is showing when setEnablement(true) is called.
                                return;
                            }

                            // With two or more matches, the same list screen as the date search is
                            // built from these rows.
                            for (int i = 0; i < iSize; i++) {
                                JSONObject json = jsonItems.getJSONObject(i);
                                WhTrnTiQueryListItem item = new WhTrnTiQueryListItem();
                                item.recKey = json.optString("REC_KEY","");
                                item.docId = json.optString("DOC_ID","");
                                item.docDate = json.optString("DOC_DATE","");
                                item.whId1 = json.optString("WH_ID1","");
                                item.whId2 = json.optString("WH_ID2","");
                                itemList.add(item);
                            }
                            // The stored sql is this exact-id statement, not a date-range query.
                            WhTrnTiQueryListFragment queryListFragment = WhTrnTiQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, itemList, sql);
                            queryListFragment.sSTORE_ID = sSTORE_ID;
                            queryListFragment.sSTORE_NAME = sSTORE_NAME;
                            queryListFragment.sWH_ID = sWH_ID;
                            queryListFragment.sWH_NAME = sWH_NAME;
                            FragmentManager fragmentManager = WhTrnTiQueryFragment.this.getActivity().getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, queryListFragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }else
                        {
                            // With no match the user sees a toast, and focus returns to the id
                            // field, which still holds the rejected id so it can be corrected or
                            // replaced.
                            String sMessage = getString(R.string.string_message_no_ducument);
                            Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            ControlUtil.editTextGetFocus(txtDOC_ID);
                        }
                    }else
                    {
                        // A non-S status shows the message and returns focus to the id field, as
                        // the no-match branch does.
                        String message = epbReturnObject.message;
                        Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        ControlUtil.editTextGetFocus(txtDOC_ID);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import one source document and return its bill, then opens the edit
     * screen for that bill.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final WhTrnTiQueryListItem documentItem;

        private EditStartAsyncTask(WhTrnTiQueryListItem documentItem) {
            this.documentItem = documentItem;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint is the base URL with importHH7B appended.
                String sUrl = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject jsonReq = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The body carries the app code, the fixed type IMPORT_HH7WHTRNTI, the user's
                // identity, and the source document's id and record key. ref1 to ref4 are always
                // sent empty.
                jsonData.put("appCode", sAPP_CODE);
                jsonData.put("type", "IMPORT_HH7WHTRNTI");
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("srcDocId", this.documentItem.docId);
                jsonData.put("srcRecKey", this.documentItem.recKey);
                jsonData.put("ref1", "");
                jsonData.put("ref2", "");
                jsonData.put("ref3", "");
                jsonData.put("ref4", "");
                jsonReq.put("data", jsonData);
                String result = HttpClient.invoke(sUrl, jsonReq.toString());
                if (result != null && !"".equals(result))
                {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }else
                {
                    EpbReturnObject epbReturnObject  = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch(Throwable t){
                String msg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;

            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WhTrnTiQueryFragment.this.getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");

                } else {
                    // Only status S opens the editor. Any other status leaves the user on the
                    // current screen with the message shown.
                    String status = epbReturnObject.status;
                    if ("S".equals(status))
                    {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject jsondata = jsonObject.getJSONObject("data");
                        // The reply must contain data.bill, which HH7_MAS.getBill turns into the
                        // bill the editor works on.
                        JSONObject jsonbill = jsondata.getJSONObject("bill");
                        HH7_MAS hh7mas = HH7_MAS.getBill(jsonbill);

                        // The edit fragment receives the bill and the same default store and
                        // warehouse as this screen.
                        WhTrnTiEditFragment editFragment = WhTrnTiEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7mas);
                        editFragment.sSTORE_ID = sSTORE_ID;
                        editFragment.sSTORE_NAME = sSTORE_NAME;
                        editFragment.sWH_ID = sWH_ID;
                        editFragment.sWH_NAME = sWH_NAME;
                        FragmentManager fragmentManager = WhTrnTiQueryFragment.this.getActivity().getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, editFragment, "editFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                        // The activity is given the new editor. The cast requires the host to be
                        // WhTrnTiActivity; otherwise the ClassCastException is caught below after
                        // the transaction has already been committed.
                        WhTrnTiActivity mainActivity = (WhTrnTiActivity) WhTrnTiQueryFragment.this.getActivity();
                        mainActivity.editFragment = editFragment;
                    }else
                    {
                        String message = epbReturnObject.message;
                        Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the user's default store and warehouse. Both searches need sWH_ID, so this runs from
     * onCreateView until it succeeds.
     */
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try{
                // Posts the org, location and user id read from epbApplication to the getDefaultWH
                // endpoint.
                String sUrl = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                JSONObject jsonReq = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonReq.put("data", data);
                String result = HttpClient.invoke(sUrl, jsonReq.toString());
                if (result != null && !"".equals(result))
                {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }else
                {
                    EpbReturnObject epbReturnObject  = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch(Throwable t){
                String msg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;

            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WhTrnTiQueryFragment.this.getActivity());
            setEnablement(false);
        }

        /**
         * There is no finally block here, so the setEnablement(false) from onPreExecute is not
         * undone by this task.
         */
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // When the fragment is detached, the result is dropped and bDefault stays false,
                // so the next onCreateView asks again.
                if (getActivity() == null) {
                    return;
                } else {
                    String status = epbReturnObject.status;
                    if ("S".equals(status))
                    {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject jsondata = jsonObject.getJSONObject("data");
                        // Missing keys become empty strings through optString, so a reply without
                        // WH_ID leaves sWH_ID as "" even though the status was S.
                        sSTORE_ID = jsondata.optString("STORE_ID", "");
                        sSTORE_NAME = jsondata.optString("STORE_NAME", "");
                        sWH_ID = jsondata.optString("WH_ID", "");
                        sWH_NAME = jsondata.optString("WH_NAME", "");

                        // Marks the defaults as loaded so later view rebuilds skip this request.
                        bDefault = true;
                    }else
                    {
                        // A non-S status shows the message and finishes the activity, so the
                        // screen is not used without a warehouse from the server.
                        String message = epbReturnObject.message;
                        Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(WhTrnTiQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callback type with one method taking a Uri, declared for host activities to implement.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
