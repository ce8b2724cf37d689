/*
 * Runs a document query screen for a handheld app. The user either scans or types a document
 * number, or sets a user and a date range. The fragment builds an SQL text, posts it to the
 * server's getData endpoint and routes the result. A scanned number that matches exactly one
 * document goes straight to an import call whose returned bill opens the edit fragment, carrying
 * the default store and warehouse; any other non-empty result opens the list fragment with the
 * same SQL. When the view is created, two background tasks load app settings and the default store
 * and warehouse, and a server failure in either closes the activity.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import android.app.DatePickerDialog;
import android.app.Fragment;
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
import com.bririren.epb_handheld.entity.EpbConstant;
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
 * Implements LovInterface so a lookup dialog can hand back a department or supplier through
 * onLovComplete. The three background tasks share this fragment's fields and its views, which they
 * reach through getActivity().
 */
public class JhenJhuanBatchDoQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    private EpbApplication epbApplication;

    /**
     * Set both by newInstance and again from the arguments bundle in onCreateView, then passed to
     * every task and to the list and edit fragments.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    public String sAPP_NAME = "";
    /**
     * Written by GetSettingAsyncTask: false only when the PICKQTY1 setting reads "N" or is
     * missing, true for any other value, and left false when the settings result has no rows.
     */
    public boolean bOVERQTY = false;

    /**
     * Becomes true only after the settings load succeeds, so a later onCreateView on the same
     * instance does not load them again; bDefault plays the same role for the default store and
     * warehouse.
     */
    private boolean bInit = false;
    private boolean bDefault = false;

    /**
     * Assigned nowhere after this initializer, so the edit fragment always receives false from
     * EditStartAsyncTask.
     */
    private boolean bSCAN_FLG = false;

    /**
     * The department and supplier pairs are written only by onLovComplete, according to the lookup
     * type it receives.
     */
    private String deptId = "";
    private String deptName = "";
    private String suppId = "";
    private String suppName = "";

    public String sCROSSWHCONT = "N";

    // 預設店別倉別
    private String sSTORE_ID = "";
    /**
     * These four values are filled from the getDefaultWH response and copied into the edit
     * fragment when a document is opened; they stay empty strings until that response arrives.
     */
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * Each field holds the latest instance of its task so that a new launch can cancel the
     * previous one first. A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a
     * stale result does not drive navigation.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    public JhenJhuanBatchDoQueryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment JhenJhuanBatchDoQueryFragment.
     */
    public static JhenJhuanBatchDoQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        // Stores the codes both in the arguments bundle and in the fields. The system recreates
        // fragments through the empty constructor, which leaves the fields at their defaults, so
        // only the bundle copy survives recreation.
        JhenJhuanBatchDoQueryFragment fragment = new JhenJhuanBatchDoQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host application must be an EpbApplication or this cast throws; the tasks read the
        // server URL and the user's org, location and id from it.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (getArguments() != null) {
            // Each read falls back to the field's current value. newInstance never stores
            // sAPP_NAME, so the name is empty unless a caller put it in the bundle; writing it
            // back ensures the key is present afterwards.
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
            sAPP_NAME = getArguments().getString("sAPP_NAME", sAPP_NAME);
            getArguments().putString("sAPP_NAME", sAPP_NAME);
        }
        View view = inflater.inflate(R.layout.jhenjhuanbatchdo_fragment_query, container, false);
        TextView textView = (TextView) view.findViewById(R.id.txtAPP_NAME);
        textView.setText(sAPP_NAME);

        // Declared final so the two anonymous listeners below can read the field's text.
        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);

        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's Send or Done action, or to a hardware Enter key
                // release. An empty field starts no query, but the event is still consumed so the
                // keyboard does not move focus.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {

                    if (!txtDOC_ID.getText().toString().isEmpty()) {
                        query(EpbConstant.QUERY_FIND_DOC);
                    }

                    return true;
                }
                return false;
            }
        });

        // Also catches the Enter release at the key level. If both listeners react to one press,
        // query() cancels the first task before starting the second, so only one result is
        // handled.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {

                    if (!txtDOC_ID.getText().toString().isEmpty()) {
                        query(EpbConstant.QUERY_FIND_DOC);
                    }

                    return true;
                }
                return false;
            }
        });

        EditText editText = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // The date fields cannot be typed into, only set by the picker buttons. The query SQL
        // parses their text with 'YYYY-MM-DD', so their text must keep that form.
        ControlUtil.setEditTextEnable(editText, false);
        editText = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(editText, false);

        editText = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // The default range runs from the date EpbFunction.getTwoMonthDateStr returns up to today.
        editText.setText(EpbFunction.getTwoMonthDateStr());
        editText = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        editText.setText(EpbFunction.getCurrentDateStr());

        Button button = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.btnQuery);
        button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.btnBack);
        button.setOnClickListener(this);

        // 讀取設定值
        if (!bInit) {
            // The settings task is started only while bInit is false; any earlier instance still
            // held is cancelled before the new one is created.
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }
            // The task uses the signed-in user's org and location plus this screen's app code.
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }

        // 讀取預設店別倉別
        if (!bDefault) {
            // Runs at the same time as the settings task; each one shows the progress dialog and
            // disables the controls on start.
            if (getDefaultAsyncTask != null) {
                getDefaultAsyncTask.cancel(true);
            }
            getDefaultAsyncTask = new GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The Query button runs the filtered search (QUERY_QUERY_DOC), whereas Enter in the
        // document field runs the exact lookup (QUERY_FIND_DOC).
        switch (view.getId()) {
            case R.id.btnDOC_DATE_FROM:
                setDocDateFrom();
                break;
            case R.id.btnDOC_DATE_TO:
                setDocDateTo();
                break;
            case R.id.btnQuery:
                query(EpbConstant.QUERY_QUERY_DOC);
                break;
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    private void setDocDateFrom() {
        // The picker always opens at today's date, not at the date already in the field.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker reports months from zero, so picking March gives month 2, which is
                // passed on as 3. The field is found through the activity because the listener
                // runs after this method returns.
                String str = EpbFunction.getDateStr(year, month + 1, day);
                EditText editText = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                editText.setText(str);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), onDateSetListener, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String str = EpbFunction.getDateStr(year, month + 1, day);
                EditText editText = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                editText.setText(str);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), onDateSetListener, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Finishes the whole activity rather than popping the fragment back stack.
     */
    private void back() {
        getActivity().finish();
    }

    private void query(int nQUERY_TYPE) {
        // Reads all filters through the activity's view tree, so this fragment's view must be
        // attached. The user field has no default and is empty unless typed.
        String sDOC_ID = ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
        String sUSER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        // Cancels any query still running, so only the newest one can open a list or an edit
        // screen.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        // Passes a snapshot of the current values, so editing the fields while the task runs does
        // not change its SQL.
        queryAsyncTask = new QueryAsyncTask(nQUERY_TYPE, sHH_TYPE, sAPP_CODE, sDOC_ID, sUSER_ID, sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Returns quietly when the fragment is detached or its view is no longer in the activity, for
     * example after a list or edit fragment has replaced it. Only the document field and the Query
     * and Back buttons are toggled; the date buttons and user field stay enabled.
     */
    private void setEnablement(boolean bEnable) {
        if (getActivity() == null) {
            return;
        }
        EditText editText = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (editText == null) {
            return;
        }
        editText.setEnabled(bEnable);

        Button button = (Button) getActivity().findViewById(R.id.btnQuery);
        button.setEnabled(bEnable);
        button = (Button) getActivity().findViewById(R.id.btnBack);
        button.setEnabled(bEnable);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            return true;
        }
        return false;
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        if ("DEPT".equals(type)) {
            deptId = id;
            deptName = name;
        } else if ("SUPP".equals(type)) {
            suppId = id;
            suppName = name;
        }
    }

    /**
     * Builds the document query SQL, sends it to getData, then either opens the matching document
     * for editing or shows the list of matches.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final int nQUERY_TYPE;
        private final String sAPP_CODE;
        private final String sHH_TYPE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;
        /**
         * Kept as a field because onPostExecute passes the same SQL text to the list fragment.
         */
        private String sql;

        private QueryAsyncTask(
                int nQUERY_TYPE,
                String sHH_TYPE,
                String sAPP_CODE,
                String sDOC_ID,
                String sUSER_ID,
                String sDOC_DATE_FROM,
                String sDOC_DATE_TO)
        {
            this.nQUERY_TYPE = nQUERY_TYPE;
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sDOC_ID = sDOC_ID;
            this.sUSER_ID = sUSER_ID;
            this.sDOC_DATE_FROM = sDOC_DATE_FROM;
            this.sDOC_DATE_TO = sDOC_DATE_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"getData";

                // Every query is limited to documents with STATUS_FLG 'L' at the user's location.
                // Single quotes in values are doubled, so O'Brien becomes O''Brien inside the
                // literal.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE" +
                        " from DOMAS" +
                        " where STATUS_FLG = \'L\'" +
                        " and LOC_ID = \'"+epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'","''")+"\'";

                // 掃描單號時精確查詢，否則依條件篩選
                if(nQUERY_TYPE == EpbConstant.QUERY_FIND_DOC)
                {
                    // The exact lookup matches only the typed number and ignores the user and date
                    // filters.
                    sql += " and DOC_ID = \'" + sDOC_ID.replace("'", "''") + "\'";
                }
                else
                {
                    // Each empty filter is skipped. For example, with no user typed, a from-date
                    // and a to-date set, and DOC_ID "123", the query keeps both date bounds and
                    // matches DOC_ID like '%123%', which also finds "A1234".
                    if(!"".equals(sUSER_ID))
                        sql += " and USER_ID = \'"+sUSER_ID.replace("'","''")+"\'";

                    if(!"".equals(sDOC_DATE_FROM))
                        sql += " and DOC_DATE >= to_date(\'"+sDOC_DATE_FROM.replace("'","''")+"\','YYYY-MM-DD')";

                    if(!"".equals(sDOC_DATE_TO))
                        sql += " and DOC_DATE <= to_date(\'"+sDOC_DATE_TO.replace("'","''")+"\','YYYY-MM-DD')";

                    if(!"".equals(sDOC_ID))
                        sql += " and DOC_ID like \'%"+sDOC_ID.replace("'","''")+"%\'";

                    // Ordering applies only on the filtered path, newest date first, then by
                    // document number.
                    sql += "order by DOC_DATE desc ,DOC_ID";
                }

                // The request body has the shape {"data":{"sql":...}}.
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String sRESULT_JSON = HttpClient.invoke(url,jsonObject.toString());
                // A null or empty reply is reported as a failure with the app's no-network
                // message.
                if(sRESULT_JSON == null || "".equals(sRESULT_JSON))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObjectTemp = new JSONObject(sRESULT_JSON);
                // Both keys must be present; getString throws JSONException when one is missing,
                // and the catch below turns that into status "F". The whole reply is kept so
                // onPostExecute can read its data.
                String sSTATUS = EpbFunction.getString(jsonObjectTemp.getString("status"));
                String sMESSAGE = EpbFunction.getString(jsonObjectTemp.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sSTATUS;
                epbReturnObject.message = sMESSAGE;
                epbReturnObject.object = jsonObjectTemp;
                return epbReturnObject;
            }
            catch (Throwable e)
            {
                // The exception message becomes the toast text shown by onPostExecute, and it may
                // be null.
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the dialog and the
            // disabled controls are in place first.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // If the fragment has been detached, the dialog is still dismissed so it does not
                // stay on screen.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    ProgressDialogUtil.dismissProgressDialog();
                    return;
                }
                // Any status other than "S" shows the server's or the exception's message and
                // leaves this screen as it is.
                if (!"S".equals(result.status)) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject jsonObject = (JSONObject) result.object;
                jsonObject = jsonObject.getJSONObject("data");

                // The reply must carry data.item as an array; a missing key throws and is reported
                // through the catch below.
                JSONArray jsonArray = jsonObject.getJSONArray("item");
                if (jsonArray.length() >= 1) {

                    List<JhenJhuanBatchDoDocumentItem> list = new ArrayList<JhenJhuanBatchDoDocumentItem>();
                    int nCount = jsonArray.length();
                    for (int i = 0; i < nCount; i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        JhenJhuanBatchDoDocumentItem documentItem = JhenJhuanBatchDoDocumentItem.getDocumentItem(jsonObject);
                        list.add(documentItem);
                    }
                    // 掃描單號且只有一筆時直接進入編輯
                    if(nQUERY_TYPE == EpbConstant.QUERY_FIND_DOC && nCount == 1)
                    {
                        JhenJhuanBatchDoDocumentItem documentItem = list.get(0);

                        // Clears the number so the next scan starts from an empty field.
                        EditText editText = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        editText.setText("");

                        if(editStartAsyncTask!=null)
                        {
                            editStartAsyncTask.cancel(true);
                        }
                        editStartAsyncTask = new EditStartAsyncTask(documentItem);
                        editStartAsyncTask.execute();
                    }
                    else
                    {
                        ProgressDialogUtil.dismissProgressDialog();
                        // Several matches, or any result of the filtered search, open the list
                        // fragment in the activity's container. Adding it to the back stack lets
                        // system Back return to this query screen.
                        JhenJhuanBatchDoQueryListFragment fragment = JhenJhuanBatchDoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, list, sql);
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, fragment, "queryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                } else {
                    ProgressDialogUtil.dismissProgressDialog();
                    // An empty item array only shows a toast and leaves the filters in place.
                    Toast.makeText(getActivity(), "No document found", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                // Runs on every path, including failures, so the controls never stay disabled
                // after the query task returns.
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import the chosen source document as a new handheld bill and opens that
     * bill in the edit fragment.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final JhenJhuanBatchDoDocumentItem documentItem;

        private EditStartAsyncTask(JhenJhuanBatchDoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void...voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"importHH7B";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                // The payload names the import type IMPORT_HH7DOJJ, identifies the user, org and
                // location, and points at the source by document id and record key; the four ref
                // values are sent empty.
                jsonObjectData.put("appCode",sAPP_CODE);
                jsonObjectData.put("type","IMPORT_HH7DOJJ");
                jsonObjectData.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjectData.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectData.put("srcDocId",documentItem.docId);
                jsonObjectData.put("srcRecKey",documentItem.recKey);
                jsonObjectData.put("ref1","");
                jsonObjectData.put("ref2","");
                jsonObjectData.put("ref3","");
                jsonObjectData.put("ref4","");
                jsonObject.put("data", jsonObjectData);


                // A null or empty reply and any exception are turned into status "F" in the same
                // way as in QueryAsyncTask.
                String sRESULT_JSON = HttpClient.invoke(url,jsonObject.toString());
                if(sRESULT_JSON == null || "".equals(sRESULT_JSON))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonObjectTemp = new JSONObject(sRESULT_JSON);
                String sSTATUS = EpbFunction.getString(jsonObjectTemp.getString("status"));
                String sMESSAGE = EpbFunction.getString(jsonObjectTemp.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sSTATUS;
                epbReturnObject.message = sMESSAGE;
                epbReturnObject.object = jsonObjectTemp;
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
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try
            {
                // Dismisses the dialog first, since every path below ends this task's visible
                // work.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(result.status))
                    {
                        JSONObject jsonObject = (JSONObject) result.object;
                        // A successful reply must contain data.bill; HH7_MAS.getBill turns that
                        // object into the bill handed to the edit fragment.
                        jsonObject = jsonObject.getJSONObject("data");
                        jsonObject = jsonObject.getJSONObject("bill");
                        HH7_MAS hh7_mas = HH7_MAS.getBill(jsonObject);

                        JhenJhuanBatchDoEditFragment fragment = JhenJhuanBatchDoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7_mas);

                        // 帶入店別倉別預設值
                        fragment.bSCAN_FLG = bSCAN_FLG;
                        fragment.sSTORE_ID = sSTORE_ID;
                        fragment.sSTORE_NAME = sSTORE_NAME;
                        fragment.sWH_ID = sWH_ID;
                        fragment.sWH_NAME = sWH_NAME;

                        // Replaces this screen with the edit fragment under the tag "editFragment"
                        // and adds it to the back stack. After commit the fragment is recorded on
                        // the host, which must be a JhenJhuanBatchDoActivity or the cast throws.
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, fragment, "editFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        ((JhenJhuanBatchDoActivity) getActivity()).editFragment = fragment;
                    } else {
                        // A failed import only shows the message and stays on the query screen.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Loads app settings once per fragment instance; bOVERQTY is the only field this task changes.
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
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //設定值呼叫方式 GET_APP_STR_SETTING
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // A single-row query from dual calls ep_sysutl.get_app_str_setting twice, reading
                // the CROSSWHCONT and PICKQTY1 settings for the user's org and location, with
                // quotes doubled as in the document query.
                String sql =
                        "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'","''") + "','"+locId.replaceAll("'","''")+"','WHMAS','CROSSWHCONT') as CROSSWHCONT," +
                                "ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'","''") + "','"+locId.replaceAll("'","''")+"','PICKLISTN','PICKQTY1') as PICKQTY1" +
                                " from dual";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();

                jsonObjectData.put("sql", sql);

                jsonObject.put("data", jsonObjectData);

                String sRESULT_JSON = HttpClient.invoke(url, jsonObject.toString());
                if (sRESULT_JSON == null || "".equals(sRESULT_JSON)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObjectTemp = new JSONObject(sRESULT_JSON);
                String sSTATUS = EpbFunction.getString(jsonObjectTemp.getString("status"));
                String sMESSAGE = EpbFunction.getString(jsonObjectTemp.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sSTATUS;
                epbReturnObject.message = sMESSAGE;
                epbReturnObject.object = jsonObjectTemp;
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
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Without the settings the screen cannot continue, so a failure shows the message
                // and closes the activity.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }
                JSONObject jsonObject = (JSONObject) result.object;
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("item");

                int nJsonArrayLen = jsonArray.length();
                // The query returns one row from dual; if several rows ever arrived, the last
                // row's PICKQTY1 would decide bOVERQTY.
                for(int i = 0; i < nJsonArrayLen; i++){
                    jsonObject = jsonArray.getJSONObject(i);
                    jsonObject.optString("CROSSWHCONT","Y");
                    // 撥出上限設定是否允許超撥
                    if ("N".equals(jsonObject.optString("PICKQTY1","N"))) {
                        bOVERQTY = false;
                    } else {
                        bOVERQTY = true;
                    }
                }

                // Controls are re-enabled and bInit is set only on this success path.
                setEnablement(true);
                bInit = true;
            } catch (Exception e) {
                // A malformed reply closes the activity just like a server failure.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Loads the user's default store and warehouse; the result is kept in fields until a document
     * is opened for editing.
     */
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // Posts {"data":{"orgId","locId","userId"}} to getDefaultWH, with all three read
                // from the signed-in user.
                String url = epbApplication.m_epbSetting.m_url + "getDefaultWH";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();

                jsonObjectData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonObject.put("data", jsonObjectData);

                String sRESULT_JSON = HttpClient.invoke(url, jsonObject.toString());
                if (sRESULT_JSON == null || "".equals(sRESULT_JSON)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObjectTemp = new JSONObject(sRESULT_JSON);
                String sSTATUS = EpbFunction.getString(jsonObjectTemp.getString("status"));
                String sMESSAGE = EpbFunction.getString(jsonObjectTemp.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sSTATUS;
                epbReturnObject.message = sMESSAGE;
                epbReturnObject.object = jsonObjectTemp;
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
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // A detached fragment ignores the result; bDefault stays false.
                if (getActivity() == null) {
                    return;
                }
                // A server failure closes the activity, as a failed settings load does.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }

                JSONObject jsonObject = (JSONObject) result.object;
                jsonObject = jsonObject.getJSONObject("data");

                // Keys missing from data become empty strings, which EditStartAsyncTask then
                // copies into the edit fragment.
                sSTORE_ID = jsonObject.optString("STORE_ID", "");
                sSTORE_NAME = jsonObject.optString("STORE_NAME", "");
                sWH_ID = jsonObject.optString("WH_ID", "");
                sWH_NAME = jsonObject.optString("WH_NAME", "");

                //默認值
                bDefault = true;
            } catch (Exception e) {
                // A malformed reply only shows a toast. bDefault stays false, so the next
                // onCreateView on this instance tries again.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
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
}
