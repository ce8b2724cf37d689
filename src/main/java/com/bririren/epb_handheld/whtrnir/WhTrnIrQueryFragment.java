/*
 * Finds documents in table WHTRNRMAS that have STATUS_FLG 'E', and opens one for editing. The
 * first time the view is built, GetDefaultAsyncTask asks the server for the user's default store
 * and warehouse and keeps them in the sSTORE_* and sWH_* fields. Every later lookup filters on
 * that sWH_ID and passes all four values to the next fragment. The query button runs
 * QueryAsyncTask over a date range and shows the rows in WhTrnIrQueryListFragment. Entering a
 * document number runs FindDocAsyncTask, which opens a single match straight away through
 * EditStartAsyncTask and WhTrnIrEditFragment. Every server call posts a JSON body {"data":{...}}
 * through HttpClient and comes back as an EpbReturnObject whose status "S" means success.
 */
package com.bririren.epb_handheld.whtrnir;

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
 * Acts as the click listener for the four buttons wired in onCreateView. Each server call runs in
 * one of the inner AsyncTask classes, and each task is held in a field so that a repeat request of
 * the same kind can cancel the one still running.
 */
public class WhTrnIrQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Set by newInstance or by the caller. sAPP_CODE and sHH_TYPE are also stored in the arguments
     * Bundle; sAPP_NAME is not, so it holds only what a caller assigns to this instance.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    public String sAPP_NAME = "";

    private EpbApplication epbApplication;

    private boolean bInit = false;
    /**
     * Becomes true only after the default warehouse has been read. A view rebuilt on return from
     * the back stack therefore does not ask the server again. It stays false after a parse error,
     * so the next onCreateView tries again.
     */
    private boolean bDefault = false;
    /**
     * Default store and warehouse from getDefaultWH. They stay empty until that call succeeds, so
     * a lookup run before then filters WH_ID1 on an empty string.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * One field per task kind. A new task of the same kind first cancels the old one, and a
     * cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the newest result of
     * each kind reaches the screen.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    /**
     * Writes the values both into the arguments and into the fields. The arguments survive the
     * system recreating the fragment, when the fields start out empty again.
     */
    public static WhTrnIrQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {

        WhTrnIrQueryFragment fragment = new WhTrnIrQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        return fragment;
    }

    /**
     * Builds the screen: wires the document number field and the buttons, pre-fills the date range
     * and, once per fragment instance, starts loading the default warehouse.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        epbApplication = (EpbApplication) getActivity().getApplication();
        // Reads the arguments back, falling back to the current field value when a key is absent.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);

        View view = inflater.inflate(R.layout.whtrnir_fragment_query, container, false);

        TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
        // Shows sAPP_NAME as it was set on this instance; it is not restored from the arguments.
        txtAPP_NAME.setText(sAPP_NAME);

        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);

        // The send or done editor actions, or the release of Enter, trigger a lookup by the typed
        // number. Empty text starts nothing but is still reported as handled, so no further editor
        // action runs.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    String sText = txtDOC_ID.getText().toString();
                    if (!sText.isEmpty()) {
                        findByDocId(sText);
                    }

                    handled = true;
                }

                return handled;
            }
        });

        // Handles the release of a hardware Enter as a raw key event. If both listeners fire for
        // one press, findByDocId cancels the first lookup, so only the second result is shown.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String sText = txtDOC_ID.getText().toString();
                    if (!sText.isEmpty()) {
                        findByDocId(sText);
                    }
                    return true;
                }

                return false;
            }
        });

        // The date fields are passed false through ControlUtil.setEditTextEnable and are filled by
        // the picker buttons instead. QueryAsyncTask parses their text with the pattern
        // 'YYYY-MM-DD', so any value put here must keep that form.
        EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);

        EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // Pre-fills the range with values from EpbFunction, ending at the current date string.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);
        Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Skipped once the defaults are loaded, so returning to this fragment does not repeat the
        // request.
        if (!bDefault) {

            if (null != getDefaultAsyncTask) {
                getDefaultAsyncTask.cancel(true);
            }

            // orgId and locId are handed to the constructor, but doInBackground reads the user
            // fields again from epbApplication, and it also sends userId.
            getDefaultAsyncTask = new GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }

        return view;
    }

    @Override
    public void onClick(View v) {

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
     * The picker always opens on today's date, not on the date already in the field.
     */
    private void setDocDateFrom() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker reports a zero-based month, so March arrives as 2 and is passed on as
                // 3.
                String sDate = EpbFunction.getDateStr(year, month + 1, day);
                // The field is looked up through the activity at selection time, so the listener
                // keeps no reference to an older view.
                EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(sDate);
            }
        }, year, month, day);
        dpd.show();
    }

    /**
     * Same as setDocDateFrom, but writes the end of the range into txtDOC_DATE_TO.
     */
    private void setDocDateTo() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String sDate = EpbFunction.getDateStr(year, month + 1, day);
                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(sDate);
            }
        }, year, month, day);
        dpd.show();
    }

    /**
     * Finishes the whole host activity rather than popping a fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads both dates as shown. An empty date drops that bound from the SQL built in
     * QueryAsyncTask.
     */
    private void query() {

        String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        if (null != queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }

        queryAsyncTask = new QueryAsyncTask(sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Turns the document field and the query and back buttons on or off while a request runs; the
     * date buttons are left as they are. It returns early when the fragment is detached, or when
     * txtDOC_ID is no longer in the activity, for example after a replace transaction has removed
     * this view.
     */
    private void setEnablement(final boolean bEnable) {

        if (getActivity() == null) return;
        final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (txtDOC_ID == null) return;

        txtDOC_ID.setEnabled(bEnable);

        final Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(bEnable);
        final Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(bEnable);
    }

    /**
     * Cancels any lookup still running before starting the new one.
     */
    private void findByDocId(String sDocId) {

        if (null != findDocAsyncTask) {
            findDocAsyncTask.cancel(true);
        }

        findDocAsyncTask = new FindDocAsyncTask(sDocId);
        findDocAsyncTask.execute();
    }

    /**
     * Reports only IME_ACTION_DONE as handled; any other action returns false and falls through to
     * the default editor behavior.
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
     * Fetches the default store and warehouse for the current user from the getDefaultWH endpoint.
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

                EpbReturnObject entity = new EpbReturnObject();

                String sUrl = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonRequest.put("data", jsonData);

                String content = jsonRequest.toString();
                String jsonString = HttpClient.invoke(sUrl, content);
                // A null or empty reply is treated as a network failure and reported with the
                // localized no-return message.
                if (null == jsonString || "".equals(jsonString)) {
                    entity.status = "F";
                    entity.message = getString(R.string.string_message_no_return_network);
                    return entity;
                }
                JSONObject jsonResponse = new JSONObject(jsonString);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                entity.status = status;
                entity.message = message;
                entity.object = jsonResponse;

                return entity;
            } catch (Throwable ex) {
                EpbReturnObject entity = new EpbReturnObject();
                entity.status = "F";
                entity.message = ex.getMessage();
                return entity;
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

                // The task may finish after the fragment has left its activity; in that case
                // nothing is shown.
                if (getActivity() == null) {
                    return;
                }

                String status = result.status;

                // Any status other than "S" shows the server message and finishes the activity, so
                // the screen is never used without this call succeeding.
                if (!"S".equals(status)) {
                    String message = result.message;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }

                JSONObject jsonResponse = (JSONObject) result.object;
                JSONObject jsonData = jsonResponse.getJSONObject("data");

                // Missing keys become empty strings. A missing "data" object throws instead; the
                // catch shows the message and leaves bDefault false.
                sSTORE_ID = jsonData.optString("STORE_ID", "");
                sSTORE_NAME = jsonData.optString("STORE_NAME", "");
                sWH_ID = jsonData.optString("WH_ID", "");
                sWH_NAME = jsonData.optString("WH_NAME", "");

                bDefault = true;

            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Kept after doInBackground so that onPostExecute can hand the same statement to the list
         * fragment.
         */
        private String sql;
        private final String docDateFrom;
        private final String docDateTo;

        private QueryAsyncTask(String docDateFrom, String docDateTo) {
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                EpbReturnObject entity = new EpbReturnObject();

                String sUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Builds the statement as text for the generic getData endpoint. Every inserted
                // value has its single quotes doubled so it stays inside its literal; for example
                // O'Neil becomes 'O''Neil'. Only rows of the user's organization, with the default
                // warehouse as WH_ID1 and STATUS_FLG 'E', are selected.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,WH_ID1,WH_ID2" +
                        " from WHTRNRMAS" +
                        " where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'" +
                        " and WH_ID1 = '" + sWH_ID.replace("'", "''") + "'" +
                        " and STATUS_FLG = 'E'";

                // Each bound is added only when its text is non-empty, so clearing a field removes
                // the limit on that side.
                if (!"".equals(docDateFrom)) {
                    sql += " and DOC_DATE >= to_date('" + docDateFrom.replace("'", "''") + "','YYYY-MM-DD')";
                }

                if (!"".equals(docDateTo)) {
                    sql += " and DOC_DATE <= to_date('" + docDateTo.replace("'", "''") + "','YYYY-MM-DD')";
                }

                sql += "order by DOC_DATE desc ,DOC_ID";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                // The request body is {"data":{"sql":...}}; the rows come back in data.item of the
                // reply.
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String content = jsonRequest.toString();
                String jsonString = HttpClient.invoke(sUrl, content);
                if (null == jsonString || "".equals(jsonString)) {
                    entity.status = "F";
                    entity.message = getString(R.string.string_message_no_return_network);
                    return entity;
                }
                JSONObject jsonResponse = new JSONObject(jsonString);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                entity.status = status;
                entity.message = message;
                entity.object = jsonResponse;

                return entity;
            } catch (Throwable ex) {
                EpbReturnObject entity = new EpbReturnObject();
                entity.status = "F";
                entity.message = ex.getMessage();

                return entity;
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
                } else {

                    String status = result.status;

                    // On success each element of data.item becomes a WhTrnIrQueryListItem through
                    // getDocumentItem. An empty array only shows a toast and stays on this screen.
                    if ("S".equals(status)) {
                        JSONObject jsonResponse = (JSONObject) result.object;
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                        int iItem = jsonArrayItem.length();

                        if (iItem < 1) {
                            Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
                        } else {

                            List<WhTrnIrQueryListItem> listData = new ArrayList<>();
                            for (int i = 0; i < iItem; i++) {
                                JSONObject oItem = jsonArrayItem.getJSONObject(i);
                                listData.add(WhTrnIrQueryListItem.getDocumentItem(oItem));
                            }

                            // The list fragment receives the rows, the SQL text and the default
                            // store and warehouse. It then replaces this fragment in
                            // whtrnirActivityRelativeLayout under the tag "queryListFragment".
                            // Adding the transaction to the back stack lets Back return here, and
                            // this view is rebuilt through onCreateView.
                            WhTrnIrQueryListFragment fragment = WhTrnIrQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, listData, sql);
                            fragment.sSTORE_ID = sSTORE_ID;
                            fragment.sSTORE_NAME = sSTORE_NAME;
                            fragment.sWH_ID = sWH_ID;
                            fragment.sWH_NAME = sWH_NAME;
                            android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
                            android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.whtrnirActivityRelativeLayout, fragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        String message = result.message;
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        EditText editText = (EditText) getActivity().findViewById(R.id.txtDept);
                        ControlUtil.editTextGetFocus(editText);
                    }
                }

            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the detached case, where setEnablement returns
                // early.
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up a document by its exact DOC_ID, within the same organization, warehouse and status
     * filter as QueryAsyncTask.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private String sql;
        private final String docId;

        private FindDocAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                EpbReturnObject entity = new EpbReturnObject();

                String sUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Quotes are doubled as in QueryAsyncTask. The statement is kept in the field so
                // that the list screen gets the same text when several rows match.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,WH_ID1,WH_ID2" +
                        " from WHTRNRMAS" +
                        " where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'" +
                        " and WH_ID1 = '" + sWH_ID.replace("'", "''") + "'" +
                        " and DOC_ID = '" + docId.replace("'", "''") + "'" +
                        " and STATUS_FLG = 'E'";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String content = jsonRequest.toString();

                String jsonString = HttpClient.invoke(sUrl, content);
                if (null == jsonString || "".equals(jsonString)) {
                    entity.status = "F";
                    entity.message = getString(R.string.string_message_no_return_network);
                    return entity;
                }

                JSONObject jsonResponse = new JSONObject(jsonString);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                entity.status = status;
                entity.message = message;
                entity.object = jsonResponse;

                return entity;
            } catch (Throwable ex) {
                EpbReturnObject entity = new EpbReturnObject();
                entity.status = "F";
                entity.message = ex.getMessage();

                return entity;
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
                } else {

                    String status = result.status;

                    if ("S".equals(status)) {

                        JSONObject jsonResponse = (JSONObject) result.object;
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        JSONArray jsonArrayItem = jsonData.getJSONArray("item");

                        int iItem = jsonArrayItem.length();

                        // No match: shows the message and selects the typed text, so the next
                        // entry replaces it.
                        if (iItem < 1) {

                            String sErrMsg = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), sErrMsg, Toast.LENGTH_LONG).show();
                            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.requestFocus();
                            txtDOC_ID.selectAll();
                        } else {

                            EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            // Clears the number once something is found, so the field is empty
                            // when the user comes back.
                            txtDOC_ID.setText("");

                            List<WhTrnIrQueryListItem> listData = new ArrayList<>();
                            // Exactly one row skips the list and starts editing that document
                            // directly. Columns missing from the row become empty strings through
                            // optString.
                            if (1 == iItem) {
                                JSONObject oItem = jsonArrayItem.getJSONObject(0);

                                WhTrnIrQueryListItem item = new WhTrnIrQueryListItem();

                                item.recKey = oItem.optString("REC_KEY", "");
                                item.docId = oItem.optString("DOC_ID", "");
                                item.docDate = oItem.optString("DOC_DATE", "");
                                item.whId1 = oItem.optString("WH_ID1", "");
                                item.whId2 = oItem.optString("WH_ID2", "");

                                // Cancels an edit start still running, so only the newest document
                                // opens.
                                if (null != editStartAsyncTask) {
                                    editStartAsyncTask.cancel(true);
                                }

                                editStartAsyncTask = new EditStartAsyncTask(item);
                                editStartAsyncTask.execute();

                            } else {
                                // Several rows go to the list screen, built and pushed the same
                                // way as in QueryAsyncTask.
                                for (int i = 0; i < iItem; i++) {
                                    JSONObject oItem = jsonArrayItem.getJSONObject(i);

                                    WhTrnIrQueryListItem item = new WhTrnIrQueryListItem();

                                    item.recKey = oItem.optString("REC_KEY", "");
                                    item.docId = oItem.optString("DOC_ID", "");
                                    item.docDate = oItem.optString("DOC_DATE", "");
                                    item.whId1 = oItem.optString("WH_ID1", "");
                                    item.whId2 = oItem.optString("WH_ID2", "");

                                    listData.add(item);
                                }

                                WhTrnIrQueryListFragment fragment = WhTrnIrQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, listData, sql);
                                fragment.sSTORE_ID = sSTORE_ID;
                                fragment.sSTORE_NAME = sSTORE_NAME;
                                fragment.sWH_ID = sWH_ID;
                                fragment.sWH_NAME = sWH_NAME;
                                android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
                                android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                transaction.replace(R.id.whtrnirActivityRelativeLayout, fragment, "queryListFragment");
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }
                    } else {
                        String message = result.message;
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        // On a failed status the typed text is focused and selected again for a
                        // retry.
                        final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                }

            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables input on every path; setEnablement returns early if the fragment has
                // gone.
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the importHH7B endpoint to prepare the chosen document for editing, then opens the edit
     * screen with the result.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final WhTrnIrQueryListItem documentItem;

        private EditStartAsyncTask(WhTrnIrQueryListItem documentItem) {

            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                EpbReturnObject entity = new EpbReturnObject();

                String sUrl = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                // The request names the type IMPORT_HH7WHTRNIR, the user, the organization and
                // location, and the source document by number and record key. ref1 to ref4 are
                // sent as empty strings.
                jsonData.put("appCode", sAPP_CODE);
                jsonData.put("type", "IMPORT_HH7WHTRNIR");

                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);

                jsonData.put("srcDocId", documentItem.docId);
                jsonData.put("srcRecKey", documentItem.recKey);

                jsonData.put("ref1", "");
                jsonData.put("ref2", "");
                jsonData.put("ref3", "");
                jsonData.put("ref4", "");

                jsonRequest.put("data", jsonData);

                String content = jsonRequest.toString();
                String jsonString = HttpClient.invoke(sUrl, content);
                if (null == jsonString || "".equals(jsonString)) {
                    entity.status = "F";
                    entity.message = getString(R.string.string_message_no_return_network);
                    return entity;
                }
                JSONObject jsonResponse = new JSONObject(jsonString);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                entity.status = status;
                entity.message = message;
                entity.object = jsonResponse;

                return entity;
            } catch (Throwable ex) {
                EpbReturnObject entity = new EpbReturnObject();
                entity.status = "F";
                entity.message = ex.getMessage();

                return entity;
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
                } else {

                    String status = result.status;

                    if ("S".equals(status)) {
                        JSONObject jsonResponse = (JSONObject) result.object;
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        // The reply's data.bill object is parsed into an HH7_MAS by
                        // HH7_MAS.getBill. A missing "data" or "bill" key throws and ends in the
                        // catch with a toast.
                        JSONObject jsonBill = jsonData.getJSONObject("bill");

                        HH7_MAS bill = HH7_MAS.getBill(jsonBill);

                        // The edit fragment gets the bill plus the default store and warehouse. It
                        // is pushed onto the back stack under the tag "editFragment" and then
                        // stored in the host's editFragment field. That last step needs the host
                        // to be a WhTrnIrActivity; otherwise the cast throws and the catch shows
                        // the message.
                        WhTrnIrEditFragment fragment = WhTrnIrEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                        fragment.sSTORE_ID = sSTORE_ID;
                        fragment.sSTORE_NAME = sSTORE_NAME;
                        fragment.sWH_ID = sWH_ID;
                        fragment.sWH_NAME = sWH_NAME;
                        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
                        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.whtrnirActivityRelativeLayout, fragment, "editFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();

                        ((WhTrnIrActivity) getActivity()).editFragment = fragment;
                    } else {
                        // A failed status only shows the server message and leaves the query
                        // screen as it was.
                        String message = result.message;
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    @Override
    public void onLovComplete(String LOV_PK, String LOV_SK, String LOV_R1C1, String LOV_R1C2, String LOV_R2C1, String LOV_R2C2, String LOV_R3C2) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
