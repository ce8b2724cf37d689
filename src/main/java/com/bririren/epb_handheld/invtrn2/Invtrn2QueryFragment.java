/*
 * Provides the search screen for stock-transfer documents, which always queries the server through
 * an HTTP "getData" endpoint that takes a SQL string and returns JSON rows. When the view is first
 * built it loads three per-app settings (SCANFLG, SCANADDQTY, DEFSTOREFLG) into fields that later
 * requests read. A document id confirmed with Enter runs an exact lookup: one match goes to an
 * "importHH7" call and then to the edit screen, and several matches open the list screen. The
 * Query button builds a filtered search and opens the list screen. Every request shows a progress
 * dialog and disables the form until its result arrives.
 */
package com.bririren.epb_handheld.invtrn2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
 * Handles the four form buttons through onClick. Each server call runs in one of the inner
 * AsyncTask classes. Each task builds its JSON request in doInBackground and turns every outcome
 * into an EpbReturnObject whose status "S" alone means success. onPostExecute then runs on the UI
 * thread and decides which fragment replaces this one inside R.id.invtrn2ActivityRelativeLayout.
 */
public class Invtrn2QueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    /**
     * Both codes are set by newInstance and read back from the arguments bundle in onCreateView.
     * The app code decides the master table, the row scope and the import type sent to the server.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    /**
     * Stays false until GetSettingAsyncTask succeeds. While it is false, every onCreateView sends
     * the settings request again.
     */
    private boolean bInit = false;
    /**
     * bSCAN_FLG and bSCANADDQTY are copied into the list or edit fragment this screen opens.
     * bDEFSTOREFLG picks the store table used in the STORE_ID2 filter.
     */
    private boolean bSCAN_FLG = false;
    private boolean bSCANADDQTY = false;
    private boolean bDEFSTOREFLG = false;
    /**
     * Each field keeps the last task of its kind, so a new request first cancels the earlier one.
     * By AsyncTask rules, a cancelled task gets onCancelled instead of onPostExecute, so its
     * screen change and its re-enable step never run.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Writes the codes both into the arguments bundle and straight into the fields. The bundle
     * copy matters when the framework rebuilds the fragment with the empty constructor, because
     * then only the arguments carry the codes.
     */
    public static Invtrn2QueryFragment newInstance(String p_APP_CODE, String p_HH_TYPE) {
        Invtrn2QueryFragment fragment = new Invtrn2QueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", p_APP_CODE);
        args.putString("HH_TYPE", p_HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = p_APP_CODE;
        fragment.sHH_TYPE = p_HH_TYPE;
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to rebuild the fragment, and
     * onCreateView then restores the codes from getArguments().
     */
    public Invtrn2QueryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached for all the tasks: it provides the server base URL (m_epbSetting.m_url) and the
        // signed-in user's id, name, org, location and admin flag.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The current field value is the default, so a missing key leaves whatever newInstance
        // stored.
        if (null != getArguments()) {
            sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);
        }
        View rootView = inflater.inflate(R.layout.invtrn2_fragment_query, container, false);
        final EditText txtDOC_ID = (EditText) rootView.findViewById(R.id.txtDOC_ID);
        // Selecting all on focus means the next typed or scanned id replaces the old text instead
        // of being appended to it.
        txtDOC_ID.setSelectAllOnFocus(true);
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts soft-keyboard Send or Done, or a hardware Enter on key release. The
                // event is consumed even when the field is empty, so an empty Enter does nothing.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty()) {
                        findDoc(sAPP_CODE, sDOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        // Handles Enter arriving as a raw key event, which the editor-action path may not receive.
        // findDoc cancels any lookup already running, so a second trigger replaces the first
        // rather than adding a second request.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP avoids running once per key-down and once per
                // auto-repeat while the key is held.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty()) {
                        findDoc(sAPP_CODE, sDOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        EditText txtDOC_DATE_FROM  = (EditText) rootView.findViewById(R.id.txtDOC_DATE_FROM);
        // Both date fields are made non-editable, so their text comes only from the defaults below
        // or from the picker buttons. query() passes that text to to_date with the mask
        // 'YYYY-MM-DD', so the text has to be in that form.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) rootView.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // By default the range runs from the value of EpbFunction.getTwoMonthDateStr() up to
        // today's date string.
        txtDOC_DATE_FROM .setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());
        ((Button)rootView.findViewById(R.id.btnDOC_DATE_FROM)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.btnDOC_DATE_TO)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button)rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
        // Once settings have loaded, returning to this fragment from the back stack rebuilds the
        // view without asking for them again. Any earlier settings request is cancelled before a
        // new one starts.
        if (!bInit) {
            if (null != getSettingAsyncTask) {
                getSettingAsyncTask.cancel(true);
            }
            // Settings are looked up by the user's org, the user's location and this screen's app
            // code.
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        return rootView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuery:{
                query();
                break;
            }
            case R.id.btnBack:{
                back();
                break;
            }
            case R.id.btnDOC_DATE_FROM:{
                setDocDateFrom();
                break;
            }
            case R.id.btnDOC_DATE_TO:{
                setDocDateTo();
                break;
            }
        }
    }

    /**
     * The picker always opens at today's date, not at the date already in the field. DatePicker
     * reports months from zero, so month + 1 is passed to getDateStr; for example, March arrives
     * as 2 and is passed as 3.
     */
    private void setDocDateFrom() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The field is found through the activity rather than a saved view reference, so
                // the lookup hits this fragment's layout only while it is shown.
                String sDateStr  = EpbFunction.getDateStr(year, month + 1, day);
                ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM)).setText(sDateStr);
            }
        }, mYear, mMonth, mDay);
        dialog.show();
    }

    /**
     * Same as setDocDateFrom, but it writes the chosen date into the upper bound of the range.
     */
    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String sDateStr  = EpbFunction.getDateStr(year, month + 1, day);
                ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO)).setText(sDateStr);
            }
        }, mYear, mMonth, mDay);
        dialog.show();
    }

    /**
     * Closes the whole hosting activity instead of popping a fragment from the back stack.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the form values when the button is pressed and hands the task copies, so edits made
     * while the query runs do not change it. A query already running is cancelled first.
     */
    private void query() {
        String sDOC_ID = ((EditText)getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
        String sUSER_ID = ((EditText)getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        String sDOC_DATE_FROM = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String sDOC_DATE_TO = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();
        if (null != queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sDOC_ID, sUSER_ID, sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * The fields shadow the outer sHH_TYPE and sAPP_CODE with a snapshot. sql is kept on the task
     * so that onPostExecute can pass the finished statement to the list fragment.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;
        private String sql;

        private QueryAsyncTask(String p_HH_TYPE, String p_APP_CODE, String p_DOC_ID, String p_USER_ID, String p_DOC_DATE_FROM, String p_DOC_DATE_TO) {
            sHH_TYPE = p_HH_TYPE;
            sAPP_CODE = p_APP_CODE;
            sDOC_ID = p_DOC_ID;
            sUSER_ID = p_USER_ID;
            sDOC_DATE_FROM = p_DOC_DATE_FROM;
            sDOC_DATE_TO = p_DOC_DATE_TO;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"getData";
                sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,A.STORE_ID1,B.NAME AS INVTRNTYPE_NAME from ";
                // Picks the master table from the app code: HAINVTRN-R and HAINVTRNIR read
                // INVTRNRMAS, and HAINVTRNTI reads INVTRNIMAS.
                sql += ("HAINVTRN-R".equals(sAPP_CODE) || "HAINVTRNIR".equals(sAPP_CODE))?"INVTRNRMAS":("HAINVTRNTI".equals(sAPP_CODE))?"INVTRNIMAS":"";
                // The (+) makes an outer join on the type table, so rows whose type has no match
                // are still returned with a null INVTRNTYPE_NAME. Only rows with STATUS_FLG 'E'
                // are listed.
                sql += " A,INVTRNTYPE B where A.INVTRNTYPE_ID = B.INVTRNTYPE_ID(+) and A.STATUS_FLG = 'E'";
                // Admins, meaning user id "Admin" or adminFlg set, see the whole org. Other users
                // see the whole org for HAINVTRNTI and HAINVTRN-R and only their own location for
                // other codes. For example, a non-admin on HAINVTRNIR gets an A.LOC_ID filter.
                if ("Admin".equals(epbApplication.m_epbInfo.m_epbUser.userId) || epbApplication.m_epbInfo.m_epbUser.adminFlg) {
                    // Doubling single quotes keeps the value inside the SQL literal; for example,
                    // O'B becomes 'O''B'.
                    sql += " and A.ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''")+"'";
                }else {
                    if ("HAINVTRNTI".equals(sAPP_CODE) || "HAINVTRN-R".equals(sAPP_CODE)) {
                        sql += " and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'";
                    } else {
                        sql += " and A.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'";
                    }
                }
                // For these two codes, the rows are further limited to those whose STORE_ID2 is
                // one of the stores tied to the user's location. bDEFSTOREFLG, loaded from
                // settings, decides whether that store list comes from EP_LOC or from
                // STOREMAS_LOC.
                if ("HAINVTRNTI".equals(sAPP_CODE) || "HAINVTRN-R".equals(sAPP_CODE)) {
                    if (bDEFSTOREFLG) {
                        sql += " and A.STORE_ID2 in (select STORE_ID from EP_LOC where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "')";
                    } else {
                        sql += " and A.STORE_ID2 in (select STORE_ID from STOREMAS_LOC where LOC_ID =  '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "')";
                    }
                }
                // An empty user id adds no user filter.
                if (!"".equals(sUSER_ID)) {
                    sql += " and A.USER_ID = '"+sUSER_ID.replace("'","''")+"'";
                }
                // Both date bounds are inclusive, and an empty bound is left out. For example,
                // from 2 months ago to today keeps rows with DOC_DATE between those two days,
                // including both.
                if (!"".equals(sDOC_DATE_FROM)) {
                    sql += " and A.DOC_DATE >= to_date('"+sDOC_DATE_FROM+"','YYYY-MM-DD')";
                }
                if (!"".equals(sDOC_DATE_TO)) {
                    sql += " and A.DOC_DATE <= to_date('"+sDOC_DATE_TO+"','YYYY-MM-DD')";
                }
                // Lists the newest documents first and sorts by DOC_ID within the same date.
                sql += "order by A.DOC_DATE desc ,A.DOC_ID";
                // The server expects a body of the form {"data":{"sql":...}}.
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String sReturnBody = HttpClient.invoke(url, json.toString());
                // A null or empty reply becomes status "F" with the no-network message. Otherwise
                // the server's status and message are copied, and the whole parsed reply is kept
                // in result.object for onPostExecute.
                if (sReturnBody != null && !"".equals(sReturnBody)) {
                    JSONObject jsonRoot = new JSONObject(sReturnBody);
                    String status = EpbFunction.getString(jsonRoot.getString("status"));
                    String message = EpbFunction.getString(jsonRoot.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonRoot;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have left its activity by the time the reply arrives. In that
                // case only a log line is written and the screen is left alone.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    } else {
                        // On success the rows are expected under data.item. A missing key throws
                        // and is reported by the catch below.
                        JSONObject jsonData = ((JSONObject)result.object).getJSONObject("data");
                        JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                        // One or more rows open the list fragment in place of this form. Adding it
                        // to the back stack lets Back return to this form with its fields and
                        // loaded settings kept.
                        if (jsonArrayItem.length() >= 1) {
                            List<Invtrn2DocumentItem> billList = new ArrayList<Invtrn2DocumentItem>();
                            for (int i = 0; i < jsonArrayItem.length(); i++) {
                                JSONObject jsonObjectItem = jsonArrayItem.getJSONObject(i);
                                billList.add(Invtrn2DocumentItem.getDocumentItem(jsonObjectItem));
                            }
                            // The SQL is passed on with the rows, and the two scan flags are set
                            // directly on the new fragment before the transaction commits.
                            Invtrn2QueryListFragment myFragment = Invtrn2QueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, billList, sql);
                            myFragment.bSCAN_FLG = bSCAN_FLG;
                            myFragment.bSCANADDQTY = bSCANADDQTY;
                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, myFragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        } else {
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed success reply lands here. The progress dialog is dismissed again in
                // case the exception came before the first dismiss.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path through onPostExecute, so the form is never left disabled
                // after a reply is handled.
                setEnablement(true);
            }
        }
    }

    /**
     * Does nothing when the fragment is detached, or when txtDOC_ID is not found in the activity's
     * current views. Only that one view is checked, and the four buttons are then assumed to be
     * present too.
     */
    private void setEnablement(boolean bEnable) {
        if (null == getActivity()) {
            return;
        }
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (null == txtDOC_ID) {
            return;
        }
        txtDOC_ID.setEnabled(bEnable);
        ((Button)getActivity().findViewById(R.id.btnQuery)).setEnabled(bEnable);
        ((Button)getActivity().findViewById(R.id.btnBack)).setEnabled(bEnable);
        ((Button)getActivity().findViewById(R.id.btnDOC_DATE_FROM)).setEnabled(bEnable);
        ((Button)getActivity().findViewById(R.id.btnDOC_DATE_TO)).setEnabled(bEnable);
    }

    /**
     * Cancels a lookup that is still pending, so only the most recent document id is looked up.
     */
    private void findDoc(String p_APP_CODE, String p_DOC_ID) {
        if (null != findDocAsyncTask) {
            findDocAsyncTask.cancel(true);
        }
        findDocAsyncTask = new FindDocAsyncTask(p_APP_CODE, p_DOC_ID);
        findDocAsyncTask.execute();
    }

    /**
     * Looks up one document id exactly. The SQL is built from the fragment's sAPP_CODE, and the
     * table and scope rules are the same as in QueryAsyncTask. There is no type join and no user
     * or date filter.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String appCode;
        private final String docId;
        private String sql;

        private FindDocAsyncTask(String p_appCode, String p_docId) {
            appCode = p_appCode;
            docId = p_docId;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"getData";
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from ";
                sql += ("HAINVTRN-R".equals(sAPP_CODE) || "HAINVTRNIR".equals(sAPP_CODE))?"INVTRNRMAS":("HAINVTRNTI".equals(sAPP_CODE))?"INVTRNIMAS":"";
                // Matches the full id exactly and only among rows with STATUS_FLG 'E'. The id is
                // quoted by doubling its single quotes.
                sql += " where DOC_ID = '"+docId.replace("'","''")+"' and STATUS_FLG = 'E'";
                // The same admin, org, location and store-table rules as in QueryAsyncTask decide
                // which rows the lookup can see.
                if ("Admin".equals(epbApplication.m_epbInfo.m_epbUser.userId) || epbApplication.m_epbInfo.m_epbUser.adminFlg){
                    sql += " and ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''")+"'";
                } else {
                    if ("HAINVTRNTI".equals(sAPP_CODE) || "HAINVTRN-R".equals(sAPP_CODE)) {
                        sql += " and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'";
                    } else {
                        sql += " and LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'";
                    }
                }
                if ("HAINVTRNTI".equals(sAPP_CODE) || "HAINVTRN-R".equals(sAPP_CODE)) {
                    if (bDEFSTOREFLG) {
                        sql += " and STORE_ID2 in (select STORE_ID from EP_LOC where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "')";
                    } else {
                        sql += " and STORE_ID2 in (select STORE_ID from STOREMAS_LOC where LOC_ID =  '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "')";
                    }
                }
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String sReturnBody = HttpClient.invoke(url, json.toString());
                if (sReturnBody != null && !"".equals(sReturnBody)) {
                    JSONObject jsonRoot = new JSONObject(sReturnBody);
                    String status = EpbFunction.getString(jsonRoot.getString("status"));
                    String message = EpbFunction.getString(jsonRoot.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonRoot;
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
                    // On failure the toast is shown and focus returns to the id field, so the user
                    // can scan again straight away.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                    } else {
                        JSONObject jsonData = ((JSONObject)result.object).getJSONObject("data");
                        JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                        // Clearing the field once something is found means the next scan starts
                        // from empty text.
                        if (jsonArrayItem.length() >= 1) {
                            ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).setText("");
                            List<Invtrn2DocumentItem> billList = new ArrayList<Invtrn2DocumentItem>();
                            // Exactly one match skips the list and goes straight on to the import
                            // call that opens the edit screen. Two or more rows with the same
                            // DOC_ID in scope fill billList and open the list screen. billList is
                            // filled only on that second path.
                            if (jsonArrayItem.length() == 1) {
                                JSONObject jsonObjectItem = jsonArrayItem.getJSONObject(0);
                                Invtrn2DocumentItem item = Invtrn2DocumentItem.getDocumentItem(jsonObjectItem);
                                if (null != editStartAsyncTask) {
                                    editStartAsyncTask.cancel(true);
                                }
                                editStartAsyncTask = new EditStartAsyncTask(item);
                                editStartAsyncTask.execute();
                            } else {
                                for (int i = 0; i < jsonArrayItem.length(); i++) {
                                    JSONObject jsonObjectItem = jsonArrayItem.getJSONObject(i);
                                    billList.add(Invtrn2DocumentItem.getDocumentItem(jsonObjectItem));
                                }
                                // The list fragment receives this lookup's SQL instead of a
                                // Query-button statement.
                                Invtrn2QueryListFragment myFragment = Invtrn2QueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, billList, sql);
                                myFragment.bSCAN_FLG = bSCAN_FLG;
                                myFragment.bSCANADDQTY = bSCANADDQTY;
                                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, myFragment, "queryListFragment");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        } else {
                            // No row within scope for that id: a toast is shown and focus returns
                            // to the field.
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                        }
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
     * Asks the server to prepare the chosen document for editing. It posts to the "importHH7"
     * endpoint with the document's id and record key, then opens the edit fragment built from the
     * returned bill.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final Invtrn2DocumentItem documentItem;

        private EditStartAsyncTask(Invtrn2DocumentItem p_DocumentItem) {
            documentItem = p_DocumentItem;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"importHH7";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("appCode", sAPP_CODE);
                // Maps the app code to the import type. For example, HAINVTRN-R sends
                // IMPORT_HH7INVTRN-R and HAINVTRNTRSJ sends IMPORT_HH7INVTRNRSJ. Any other code
                // sends no "type" key.
                if ("HAINVTRN-R".equals(sAPP_CODE)) {
                    jsonData.put("type", "IMPORT_HH7INVTRN-R");
                } else if ("HAINVTRNIR".equals(sAPP_CODE)) {
                    jsonData.put("type", "IMPORT_HH7INVTRNIR");
                } else if ("HAINVTRNTI".equals(sAPP_CODE)) {
                    jsonData.put("type", "IMPORT_HH7INVTRNTI");
                } else if ("HAINVTRNTRSJ".equals(sAPP_CODE)) {
                    jsonData.put("type", "IMPORT_HH7INVTRNRSJ");
                }
                // The signed-in user's id, name, org and location identify who the import is done
                // for.
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // The source document is identified by both its DOC_ID and its REC_KEY, taken from
                // the matched row.
                jsonData.put("srcDocId", documentItem.docId);
                jsonData.put("srcRecKey", documentItem.recKey);
                // The four reference fields are always sent as empty strings.
                jsonData.put("ref1", "");
                jsonData.put("ref2", "");
                jsonData.put("ref3", "");
                jsonData.put("ref4", "");
                json.put("data", jsonData);
                String sReturnBody = HttpClient.invoke(url, json.toString());
                if (sReturnBody != null && !"".equals(sReturnBody)) {
                    JSONObject jsonRoot = new JSONObject(sReturnBody);
                    String status = EpbFunction.getString(jsonRoot.getString("status"));
                    String message = EpbFunction.getString(jsonRoot.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonRoot;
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
                    // On failure only a toast is shown, and the form stays on screen for another
                    // try.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    } else {
                        // The reply's data.bill object is parsed by HH7_MAS.getBill. A missing
                        // bill throws and is reported by the catch below.
                        JSONObject jsonData = ((JSONObject)result.object).getJSONObject("data");
                        JSONObject jsonBill = jsonData.getJSONObject("bill");
                        HH7_MAS billMas = HH7_MAS.getBill(jsonBill);
                        // The edit fragment replaces this form under the tag "editFragment".
                        // Because it is added to the back stack, Back returns here.
                        Invtrn2EditFragment myFragment = Invtrn2EditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, billMas);
                        myFragment.bSCAN_FLG = bSCAN_FLG;
                        myFragment.bSCANADDQTY = bSCANADDQTY;
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, myFragment, "editFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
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
     * Loads the three app settings in a single request. Its results set the flags that every later
     * search, lookup and opened fragment depends on.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String p_orgId, String p_locId, String p_appCode) {
            orgId = p_orgId;
            locId = p_locId;
            appCode = p_appCode;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Selects from dual with one ep_sysutl.get_app_str_setting call per setting name,
                // so the reply is one row with the columns SCANFLG, SCANADDQTY and DEFSTOREFLG.
                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','SCANFLG') as SCANFLG";
                sql += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','SCANADDQTY') as SCANADDQTY";
                sql += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','DEFSTOREFLG') as DEFSTOREFLG";
                sql += " from dual";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String sReturnBody = HttpClient.invoke(url, json.toString());
                if (sReturnBody != null && !"".equals(sReturnBody)) {
                    JSONObject jsonRoot = new JSONObject(sReturnBody);
                    String status = EpbFunction.getString(jsonRoot.getString("status"));
                    String message = EpbFunction.getString(jsonRoot.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonRoot;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            // Controls stay disabled until the settings arrive, so no search can run with the
            // flags still at their false defaults.
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // Without settings the screen cannot work, so a failure shows the message and
                    // closes the activity.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    } else {
                        JSONObject jsonData = ((JSONObject)result.object).getJSONObject("data");
                        JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                        // Each row overwrites all three flags, so with the expected single row
                        // that row decides them. If more rows came back, the last one would win.
                        for (int i = 0; i < jsonArrayItem.length(); i++) {
                            JSONObject jsonObject = jsonArrayItem.getJSONObject(i);
                            // Only the exact value "Y" turns a flag on. A missing column falls
                            // back to "" or "N" and so leaves the flag false.
                            if ("Y".equals(jsonObject.optString("SCANFLG", ""))) {
                                bSCAN_FLG = true;
                            } else {
                                bSCAN_FLG = false;
                            }
                            if ("Y".equals(jsonObject.optString("SCANADDQTY", "N"))) {
                                bSCANADDQTY = true;
                            } else {
                                bSCANADDQTY = false;
                            }
                            if ("Y".equals(jsonObject.optString("DEFSTOREFLG", ""))) {
                                bDEFSTOREFLG = true;
                            } else {
                                bDEFSTOREFLG = false;
                            }
                        }
                        // This task has no finally block, so this is the only place it re-enables
                        // the form; its failure paths close the activity instead.
                        setEnablement(true);
                        // Marked only after a successful load, so a failed or cancelled load
                        // leaves the next onCreateView to ask again.
                        bInit = true;
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // An unreadable settings reply is handled the same way as a failed status: the
                // message is shown and the activity is closed.
                getActivity().finish();
            }
        }
    }

    /**
     * The class-level handler reports Done as handled and leaves every other action to default
     * handling. txtDOC_ID uses its own anonymous listener.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Looks up a display name in the user's org for a department, an employee or a supplier id. On
     * success it writes the name beside the matching field and moves focus to the next field.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;

        private FindAsyncTask(String p_value, String p_type) {
            value = p_value;
            type = p_type;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"getData";
                String sql=null;
                // Department and supplier lookups require STATUS_FLG 'A'. The employee lookup has
                // no status filter.
                if("DEPT".equals(type)) {
                    sql = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''")+"' and STATUS_FLG = 'A' and DEPT_ID = '"+value.replace("'","''")+"'";
                }else if("EMP".equals(type)) {
                    sql = "select NAME from EP_EMP where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and EMP_ID = '" + value.replace("'", "''") + "'";
                }else if("SUPP".equals(type)) {
                    sql = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and SUPP_ID = '" + value.replace("'", "''") + "'";
                }
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String sReturnBody = HttpClient.invoke(url, json.toString());
                if(sReturnBody != null && !"".equals(sReturnBody)) {
                    JSONObject jsonRoot = new JSONObject(sReturnBody);
                    String status = EpbFunction.getString(jsonRoot.getString("status"));
                    String message = EpbFunction.getString(jsonRoot.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonRoot;
                    return result;
                }else {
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // Failure and not-found results both show an information dialog. Its OK button
                    // puts focus back on the field that was looked up, so the user can correct it.
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    if ("DEPT".equals(type)) {
                        final EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);
                        if (!"S".equals(result.status)) {
                            AlertDialog progressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info)
                                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    }).create();
                            progressDialog.show();
                        } else {
                            JSONObject jsonData = ((JSONObject) result.object).getJSONObject("data");
                            JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                            if (jsonArrayItem.length() >= 1) {
                                // Takes NAME from the first row only, or an empty string if that
                                // column is missing.
                                String name = jsonArrayItem.getJSONObject(0).optString("NAME", "");
                                ((TextView)getActivity().findViewById(R.id.txtDeptName)).setText(name);
                                // A found department moves focus to the employee field, and a
                                // found employee moves it on to the supplier field.
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                            } else {
                                String message = getString(R.string.string_message_no_dept);
                                AlertDialog progressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtDept);
                                            }
                                        }).create();
                                progressDialog.show();
                            }
                        }
                    } else if ("EMP".equals(type)) {
                        final EditText txtEmp = (EditText)getActivity().findViewById(R.id.txtEmp);
                        if (!"S".equals(result.status)) {
                            AlertDialog progressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info)
                                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    }).create();
                            progressDialog.show();
                        } else {
                            JSONObject jsonData = ((JSONObject) result.object).getJSONObject("data");
                            JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                            if (jsonArrayItem.length() >= 1) {
                                String name = jsonArrayItem.getJSONObject(0).optString("NAME", "");
                                ((TextView)getActivity().findViewById(R.id.txtEmpName)).setText(name);
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSupp));
                            } else {
                                String message = getString(R.string.string_message_no_emp);
                                AlertDialog progressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        }).create();
                                progressDialog.show();
                            }
                        }
                    } else if ("SUPP".equals(type)) {
                        final EditText txtSupp = (EditText)getActivity().findViewById(R.id.txtSupp);
                        if (!"S".equals(result.status)) {
                            AlertDialog progressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info)
                                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    }).create();
                            progressDialog.show();
                        } else {
                            JSONObject jsonData = ((JSONObject) result.object).getJSONObject("data");
                            JSONArray jsonArrayItem = jsonData.getJSONArray("item");
                            if (jsonArrayItem.length() >= 1) {
                                // The supplier is the last field in this chain, so a found name is
                                // shown without moving focus.
                                String name = jsonArrayItem.getJSONObject(0).optString("NAME", "");
                                ((TextView)getActivity().findViewById(R.id.txtSuppName)).setText(name);
                            } else {
                                String message = getString(R.string.string_message_no_supp);
                                AlertDialog progressDialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        }).create();
                                progressDialog.show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // As in the other tasks, the form is re-enabled whatever the outcome.
                setEnablement(true);
            }
        }
    }

    /**
     * Required by LovInterface. A value picked from a list of values is ignored on this screen.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {}

    /**
     * A callback type taking a Uri, declared for a host activity to implement.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
