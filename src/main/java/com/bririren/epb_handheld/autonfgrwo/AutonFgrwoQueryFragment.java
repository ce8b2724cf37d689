/*
 * Searches work-order records at the user's location and opens the chosen one. It first loads one
 * app setting, then lets the user search by date range and partial document ID, or look up an
 * exact document ID. The result leads to a result list or straight into editing. Every server call
 * is an AsyncTask that posts a JSON body to an endpoint built from the application's base URL and
 * reads back a status, a message and a data object. Each task shows the progress dialog and
 * disables input before it runs, then dismisses the dialog and re-enables input when it ends. The
 * bSCAN_FLG value loaded by the settings task is passed to whichever list or edit fragment opens
 * next, and bInit stops the setting being fetched again when the view is rebuilt.
 */
package com.bririren.epb_handheld.autonfgrwo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.entity.SrcEntity;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookup results from LovInterface arrive through onLovComplete, and button clicks are routed
 * through the single onClick below.
 */
public class AutonFgrwoQueryFragment extends Fragment
        implements OnClickListener, OnEditorActionListener, LovInterface {
    /**
     * Set by newInstance and re-read from the arguments in onCreateView. Passed unchanged to the
     * list and edit fragments this screen opens.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Filled only when the arguments carry an "sAPP_NAME" key, which newInstance does not put, so
     * it otherwise keeps the empty string and txtAPP_NAME shows nothing.
     */
    public String sAPP_NAME = "";

    /**
     * Assigned in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    /**
     * Becomes true only after GetSettingAsyncTask succeeds. Because it lives on the instance
     * rather than the view, a view rebuilt when returning from the back stack skips the settings
     * request.
     */
    private boolean bInit = false;
    /**
     * Holds the last SCANFLG value read by GetSettingAsyncTask ("Y" gives true). It is copied into
     * the next list or edit fragment before its transaction commits.
     */
    private boolean bSCAN_FLG = false; //SCAN_FLG

    //LOV
    private String deptId = "";
    /**
     * deptId, deptName, suppId and suppName are written only by onLovComplete, from the first two
     * components of a DEPT or SUPP result.
     */
    private String deptName = "";
    private String suppId = "";
    private String suppName = "";

    //ASYNCTASK
    private FindAsyncTask findDeptAsyncTask = null;
    /**
     * Each field keeps the latest task of its kind so that starting a new request can cancel the
     * previous one first. Dept and supp lookups have separate fields and can run side by side.
     */
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findSuppAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Writes the values both into the arguments bundle and straight into the fields. The bundle
     * survives when the framework re-creates the fragment through the empty constructor, while the
     * fields would fall back to "".
     */
    public static AutonFgrwoQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        AutonFgrwoQueryFragment fragment = new AutonFgrwoQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework calls when it re-instantiates the fragment
     * after a configuration change or process restore.
     */
    public AutonFgrwoQueryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taken first because the settings task started at the end of this method reads the user's
        // org and location from it.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Each argument is read with the current field value as its default, so a missing key
        // keeps whatever newInstance already set.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
            sAPP_NAME = getArguments().getString("sAPP_NAME", sAPP_NAME);
        }
        View view = inflater.inflate(R.layout.autonfgrwo_fragment_query, container, false);
        TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(sAPP_NAME);
        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        // Selecting all text on focus makes the next scan or typed ID replace the previous one
        // instead of being appended to it.
        txtDOC_ID.setSelectAllOnFocus(true);
        txtDOC_ID.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the soft keyboard's send or done action, or a hardware Enter on key-up.
                // The event is null for soft-keyboard actions, so it is null-checked before use.
                // Empty text is still consumed by returning true, but it starts no lookup.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                KeyEvent.ACTION_UP == event.getAction())) {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty()) {
                        findByDocId(sDOC_ID);
                    }
                    return true;
                }

                return false;
            }
        });
        // Covers Enter delivered as raw key events. Only ACTION_UP acts, so the down and up of one
        // press do not both start a lookup.
        txtDOC_ID.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty()) {
                        findByDocId(sDOC_ID);
                    }
                    return true;
                }

                return false;
            }
        });

        final EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // Both date fields are passed false through ControlUtil.setEditTextEnable, and their text
        // is changed only by the defaults below and the picker callbacks. The query reads them
        // through to_date with the mask YYYY-MM-DD, so any text placed here must follow that form.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        final EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // The starting range comes from EpbFunction helpers: the lower bound from
        // getTwoMonthDateStr and the upper bound from getCurrentDateStr.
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

        // The setting is fetched only while bInit is false, so returning from the list or edit
        // fragment keeps the bSCAN_FLG already loaded. A settings task still in flight is
        // cancelled before a new one starts.
        if (!bInit) {
            if (getSettingAsyncTask != null) getSettingAsyncTask.cancel(true);
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks from any other view fall through and do nothing.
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
     * The picker always opens on today's date, not on the date already shown in the field.
     */
    private void setDocDateFrom() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {

                        // Calendar.MONTH and DatePicker both count months from zero, hence the +1.
                        // Picking March gives selectedMonth 2, and getDateStr receives 3.
                        String sDate = EpbFunction.getDateStr(selectedYear, selectedMonth + 1, selectedDay);

                        // The field is looked up through the activity when the callback runs, so
                        // the fragment must still be attached at that moment for getActivity() to
                        // be non-null.
                        EditText txtDOC_DATE_FROM = (EditText) (getActivity().findViewById(R.id.txtDOC_DATE_FROM));
                        txtDOC_DATE_FROM.setText(sDate);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same as setDocDateFrom but writes the upper bound of the range into txtDOC_DATE_TO.
     */
    private void setDocDateTo() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {

                        String sDate = EpbFunction.getDateStr(selectedYear, selectedMonth + 1, selectedDay);

                        EditText txtDOC_DATE_TO = (EditText) (getActivity().findViewById(R.id.txtDOC_DATE_TO));
                        txtDOC_DATE_TO.setText(sDate);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Finishes the whole hosting activity instead of popping a fragment from the back stack.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads all three fields as they are now. An empty ID or an empty date simply leaves that
     * filter out of the SQL.
     */
    private void query() {
        EditText txtDOC_ID = (EditText) (getActivity().findViewById(R.id.txtDOC_ID));
        String sDOC_ID = txtDOC_ID.getText().toString();
        EditText txtDOC_DATE_FROM = (EditText) (getActivity().findViewById(R.id.txtDOC_DATE_FROM));
        String sDOC_DATE_FROM = txtDOC_DATE_FROM.getText().toString();
        EditText txtDOC_DATE_TO = (EditText) (getActivity().findViewById(R.id.txtDOC_DATE_TO));
        String sDOC_DATE_TO = txtDOC_DATE_TO.getText().toString();
        // Cancelling the older task means only the newer one's onPostExecute runs, because
        // AsyncTask calls onCancelled instead for a cancelled task.
        if (queryAsyncTask != null) queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask(sDOC_ID, sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Returns early when the fragment is detached or the ID field is not in the activity's view
     * hierarchy. It toggles only the ID field and the query and back buttons, so the date buttons
     * stay usable during a request.
     */
    private void setEnablement(boolean b) {
        if (getActivity() == null) return;
        EditText txtDOC_ID = (EditText) (getActivity().findViewById(R.id.txtDOC_ID));
        if (txtDOC_ID == null) return;
        txtDOC_ID.setEnabled(b);
        Button btnQuery = (Button) (getActivity().findViewById(R.id.btnQuery));
        btnQuery.setEnabled(b);
        Button btnBack = (Button) (getActivity().findViewById(R.id.btnBack));
        btnBack.setEnabled(b);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails at once with a RuntimeException naming the context.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Starts a name lookup for a department code. The result is written into txtDeptName by
     * FindAsyncTask.onPostExecute.
     */
    private void findDeptName(String sDEPT_ID) {
        if (findDeptAsyncTask != null) findDeptAsyncTask.cancel(true);
        findDeptAsyncTask = new FindAsyncTask(sDEPT_ID, "DEPT");
        findDeptAsyncTask.execute();
    }

    /**
     * Starts a name lookup for a supplier code. The result is written into txtSuppName by
     * FindAsyncTask.onPostExecute.
     */
    private void findSuppName(String sSUPP_ID) {
        if (findSuppAsyncTask != null) findSuppAsyncTask.cancel(true);
        findSuppAsyncTask = new FindAsyncTask(sSUPP_ID, "SUPP");
        findSuppAsyncTask.execute();
    }

    /**
     * Starts an exact-match lookup of the scanned or typed document ID. It is reached from both
     * Enter handlers on txtDOC_ID.
     */
    private void findByDocId(String sDOC_ID) {
        if (findDocAsyncTask != null) findDocAsyncTask.cancel(true);
        findDocAsyncTask = new FindDocAsyncTask(sDOC_ID);
        findDocAsyncTask.execute();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes only the done action by returning true. Every other action returns false and is
        // left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }

    @Override
    public void onLovComplete(String sFUNC_CODE, String sFLAG, String sCOMP1, String sCOMP2, String sCOMP3, String sCOMP4, String sCOMP5) {
        // Only the DEPT and SUPP flags are stored, and only sCOMP1 and sCOMP2 are kept. Any other
        // flag leaves all four fields unchanged.
        if ("DEPT".equals(sFLAG)) {
            deptId = sCOMP1;
            deptName = sCOMP2;
        } else if ("SUPP".equals(sFLAG)) {
            suppId = sCOMP1;
            suppName = sCOMP2;
        }
    }

    /**
     * The search criteria are copied into final fields when the task is built, so later edits to
     * the screen do not change a request already running.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sDOC_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;

        private QueryAsyncTask(String sDOC_ID, String sDOC_DATE_FROM, String sDOC_DATE_TO) {
            this.sDOC_ID = sDOC_ID;
            this.sDOC_DATE_FROM = sDOC_DATE_FROM;
            this.sDOC_DATE_TO = sDOC_DATE_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //BUILD URL
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";
                //BUILD SQL
                String sSql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE" +
                        " from WOMAS" +
                        " where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'" +
                        " and STATUS_FLG = 'E'";

                // Each filter is appended only when its text is non-empty. With both dates empty
                // and sDOC_ID "12", only the LIKE clause is added, matching IDs such as "WO123" or
                // "12A".
                if (!("".equals(sDOC_DATE_FROM))) {
                    sSql += " and DOC_DATE >= to_date('" + sDOC_DATE_FROM + "','YYYY-MM-DD')";
                }

                if (!("".equals(sDOC_DATE_TO))) {
                    sSql += " and DOC_DATE <= to_date('" + sDOC_DATE_TO + "','YYYY-MM-DD')";
                }

                if (!("".equals(sDOC_ID))) {
                    // Single quotes are doubled so the value stays inside the quoted literal: O'B
                    // becomes O''B. The % on both sides makes it a contains match rather than an
                    // exact one.
                    sSql += " and DOC_ID like '%" + sDOC_ID.replace("'", "''") + "%'";
                }
                // Newest documents come first, and documents from the same date are ordered by
                // DOC_ID.
                sSql += "order by DOC_DATE desc ," +
                        "DOC_ID";
                //BUILD PARAMETER DATA
                JSONObject jsonObject = new JSONObject();
                JSONObject jData = new JSONObject();
                // The request body has the shape {"data":{"sql":...}}, the same shape every
                // getData call in this class uses.
                jData.put("sql", sSql);
                jsonObject.put("data", jData);
                //START REQUEST
                String sResultJson = HttpClient.invoke(sUrl, jsonObject.toString());
                // A null or empty reply becomes an "F" result carrying the no-network string.
                // JSONObject.getString throws when "status" or "message" is absent, and that lands
                // in the catch below.
                if (sResultJson != null && !"".equals(sResultJson)) {
                    //RESULT JSON
                    JSONObject jResultHhBill = new JSONObject(sResultJson);
                    String sResultStatus = EpbFunction.getString(jResultHhBill.getString("status"));
                    String sResultMessage = EpbFunction.getString(jResultHhBill.getString("message"));
                    //RETURN RESULT OBJECT
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResultStatus;
                    epbReturnObject.message = sResultMessage;
                    epbReturnObject.object = jResultHhBill;
                    return epbReturnObject;
                }
                //RETURN RESULT OBJECT
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable t) {
                //RETURN RESULT OBJECT
                String sResultMessage = t.getMessage();
                // Any Throwable, including JSON parse errors, becomes an "F" result with the
                // exception's message. This way onPostExecute always receives a non-null object.
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sResultMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog and the disabled state
            // are in place before the request is sent.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // Dismissed before the activity check so the dialog is closed even when the result
                // is then dropped.
                ProgressDialogUtil.dismissProgressDialog();

                // A null activity means the fragment was detached while the request ran, so the
                // result is only logged.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    //STATUS
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jResultHhBill = (JSONObject) epbReturnObject.object;
                        // A success reply must carry data.item as an array. A missing key throws
                        // JSONException, which is reported by the toast in the catch.
                        JSONObject jData = jResultHhBill.getJSONObject("data");
                        JSONArray jItems = jData.getJSONArray("item");
                        if (jItems.length() >= 1) {
                            List<AutonFgrwoDocumentItem> autonFgrwoDocumentItemList = new ArrayList<>();
                            int iCount = jItems.length();
                            for (int i = 0; i < iCount; i++) {
                                JSONObject jItem = jItems.getJSONObject(i);
                                AutonFgrwoDocumentItem autonFgrwoDocumentItem = new AutonFgrwoDocumentItem();
                                // optString with "" defaults turns a missing column into an empty
                                // string instead of throwing.
                                autonFgrwoDocumentItem.recKey = jItem.optString("REC_KEY", "");
                                autonFgrwoDocumentItem.docId = jItem.optString("DOC_ID", "");
                                autonFgrwoDocumentItem.docDate = jItem.optString("DOC_DATE", "");
                                autonFgrwoDocumentItemList.add(autonFgrwoDocumentItem);
                            }
                            // The list fragment replaces this one in the activity container under
                            // the tag "queryListFragment". Because the transaction is added to the
                            // back stack, back returns here with bInit still true.
                            AutonFgrwoQueryListFragment fr = AutonFgrwoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,
                                    autonFgrwoDocumentItemList);
                            fr.bSCAN_FLG = bSCAN_FLG;

                            FragmentManager fm = getActivity().getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            ft.replace(R.id.autonfgrwoActivityRelativeLayout, fr, "queryListFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            // A success with zero rows reports "No Document found" and stays on
                            // this screen.
                            Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
                        }//if (jItems.length() >= 1)
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }//if ("S".equals(epbReturnObject.status))
                }//if (getActivity() == null)
            } catch (Exception ex) {
                // Parsing or navigation errors are shown as a toast with the exception message.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs in every case, including the detached case, where setEnablement returns
                // early without touching any view.
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up the NAME for a code. The flag chooses the table in doInBackground and the widgets
     * updated in onPostExecute. The constructor takes the value first and the flag second.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sFlag;
        private final String sValue;

        private FindAsyncTask(String sValue, String sFlag) {
            this.sFlag = sFlag;
            this.sValue = sValue;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //BUILD URL
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";
                //BUILD SQL
                String sSql = null;
                // Both lookups filter by the user's org, STATUS_FLG 'A' and an exact code, and
                // return a single NAME column. Quotes are doubled in the org and the value.
                if ("DEPT".equals(sFlag)) {
                    sSql = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and DEPT_ID = '" + sValue.replace("'", "''") + "'";
                } else if ("SUPP".equals(sFlag)) {
                    sSql = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and SUPP_ID = '" + sValue.replace("'", "''") + "'";
                }
                //BUILD PARAMETER DATA
                JSONObject jsonObject = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("sql", sSql);
                jsonObject.put("data", jData);
                //START REQUEST
                String sResultJson = HttpClient.invoke(sUrl, jsonObject.toString());
                if (sResultJson != null && !"".equals(sResultJson)) {
                    //RESULT JSON
                    JSONObject jResultHhBill = new JSONObject(sResultJson);
                    String sResultStatus = EpbFunction.getString(jResultHhBill.getString("status"));
                    String sResultMessage = EpbFunction.getString(jResultHhBill.getString("message"));
                    //RETURN RESULT OBJECT
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResultStatus;
                    epbReturnObject.message = sResultMessage;
                    epbReturnObject.object = jResultHhBill;
                    return epbReturnObject;
                }
                //RETURN RESULT OBJECT
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable t) {
                //RETURN RESULT OBJECT
                String sResultMessage = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sResultMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Title and button text shared by every dialog in the three branches below.
                    String sTitle = getString(R.string.string_information);
                    String sOk = getString(R.string.string_ok);
                    // For EMP, a success with a row fills txtEmpName and moves focus on to
                    // txtSupp. A failure or an empty result shows a dialog whose OK returns focus
                    // to txtEmp.
                    if ("EMP".equals(sFlag)) {
                        final EditText txtEmp = (EditText) (getActivity().findViewById(R.id.txtEmp));
                        if (!"S".equals(epbReturnObject.status)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(sTitle)
                                    .setMessage(epbReturnObject.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Returns focus to the employee field so the user can
                                            // correct the code.
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    })
                                    .create().show();
                        } else {
                            JSONObject jResultHhBill = (JSONObject) epbReturnObject.object;
                            JSONObject jData = jResultHhBill.getJSONObject("data");
                            JSONArray jItems = jData.getJSONArray("item");
                            if (jItems.length() >= 1) {
                                // Only the first row is used, even if the server returns more.
                                JSONObject jItem = jItems.getJSONObject(0);
                                String name = jItem.optString("NAME", "");
                                TextView txtEmpName = (TextView) (getActivity().findViewById(R.id.txtEmpName));
                                txtEmpName.setText(name);
                                final EditText txtSupp = (EditText) (getActivity().findViewById(R.id.txtSupp));
                                ControlUtil.editTextGetFocus(txtSupp);
                            } else {
                                String sMessageNoEmp = getString(R.string.string_message_no_emp);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(sTitle)
                                        .setMessage(sMessageNoEmp)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        })
                                        .create().show();
                            }
                        }//if (!"S".equals(epbReturnObject.status))
                    } else if ("DEPT".equals(sFlag)) {
                        // For DEPT, a success fills txtDeptName and moves focus on to txtEmp, so
                        // codes are entered in the order department, employee, supplier.
                        final EditText txtDept = (EditText) (getActivity().findViewById(R.id.txtDept));
                        if (!"S".equals(epbReturnObject.status)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(sTitle)
                                    .setMessage(epbReturnObject.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // OK returns focus to the department field after a
                                            // failed lookup.
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    })
                                    .create().show();
                        } else {
                            JSONObject jResultHhBill = (JSONObject) epbReturnObject.object;
                            JSONObject jData = jResultHhBill.getJSONObject("data");
                            JSONArray jItems = jData.getJSONArray("item");
                            if (jItems.length() >= 1) {
                                JSONObject jItem = jItems.getJSONObject(0);
                                String name = jItem.optString("NAME", "");
                                TextView txtDeptName = (TextView) (getActivity().findViewById(R.id.txtDeptName));
                                txtDeptName.setText(name);
                                final EditText txtEmp = (EditText) (getActivity().findViewById(R.id.txtEmp));
                                ControlUtil.editTextGetFocus(txtEmp);
                            } else {
                                // A success with zero rows uses the no-dept string instead of the
                                // server message.
                                String sMessageNoDept = getString(R.string.string_message_no_dept);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(sTitle)
                                        .setMessage(sMessageNoDept)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtDept);
                                            }
                                        })
                                        .create().show();
                            }
                        }//if (!"S".equals(epbReturnObject.status))
                    } else if ("SUPP".equals(sFlag)) {
                        // For SUPP, a success fills txtSuppName but, unlike the other branches,
                        // moves focus nowhere.
                        final EditText txtSupp = (EditText) (getActivity().findViewById(R.id.txtSupp));
                        if (!"S".equals(epbReturnObject.status)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(sTitle)
                                    .setMessage(epbReturnObject.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    })
                                    .create().show();
                        } else {
                            JSONObject jResultHhBill = (JSONObject) epbReturnObject.object;
                            JSONObject jData = jResultHhBill.getJSONObject("data");
                            JSONArray jItems = jData.getJSONArray("item");
                            if (jItems.length() >= 1) {
                                JSONObject jItem = jItems.getJSONObject(0);
                                String name = jItem.optString("NAME", "");
                                TextView txtSuppName = (TextView) (getActivity().findViewById(R.id.txtSuppName));
                                txtSuppName.setText(name);
                            } else {
                                // A success with zero rows uses the no-supp string and returns
                                // focus to txtSupp when OK is pressed.
                                String sMessageNoSupp = getString(R.string.string_message_no_supp);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(sTitle)
                                        .setMessage(sMessageNoSupp)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        })
                                        .create().show();
                            }
                        }//if (!"S".equals(epbReturnObject.status))
                    }
                }//if (getActivity() == null)
            } catch (Exception ex) {
                // Any exception while updating views, such as a missing data.item, is reported as
                // a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up a document by its full ID. It uses the same location and STATUS_FLG 'E' filters as
     * the date-range query, with = on DOC_ID instead of LIKE.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sDOC_ID;

        private FindDocAsyncTask(String sDOC_ID) {
            this.sDOC_ID = sDOC_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //BUILD URL
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";
                //BUILD SQL
                String sSql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE" +
                        " from WOMAS" +
                        " where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'" +
                        " and DOC_ID = '" + sDOC_ID.replace("'", "''") + "'" +
                        " and STATUS_FLG = 'E'";
                //BUILD PARAMETER DATA
                JSONObject jsonObject = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("sql", sSql);
                jsonObject.put("data", jData);
                //START REQUEST
                String sResultJson = HttpClient.invoke(sUrl, jsonObject.toString());
                if (sResultJson != null && !"".equals(sResultJson)) {
                    //RESULT JSON
                    JSONObject jResultHhBill = new JSONObject(sResultJson);
                    // Same reply handling as the other tasks: status and message must be present,
                    // otherwise the catch turns the error into an "F" result.
                    String sResultStatus = EpbFunction.getString(jResultHhBill.getString("status"));
                    String sResultMessage = EpbFunction.getString(jResultHhBill.getString("message"));
                    //RETURN RESULT OBJECT
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResultStatus;
                    epbReturnObject.message = sResultMessage;
                    epbReturnObject.object = jResultHhBill;
                    return epbReturnObject;
                }
                //RETURN RESULT OBJECT
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable t) {
                //RETURN RESULT OBJECT
                String sResultMessage = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sResultMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Disables input so another Enter cannot be acted on through the disabled field while
            // this lookup runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // On failure the server message is toasted and the ID text is selected, so the
                    // next scan overwrites it.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        final EditText txtDOC_ID = (EditText) (getActivity().findViewById(R.id.txtDOC_ID));
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    } else {
                        JSONObject jResultHhBill = (JSONObject) epbReturnObject.object;
                        JSONObject jData = jResultHhBill.getJSONObject("data");
                        JSONArray jItems = jData.getJSONArray("item");
                        if (jItems.length() >= 1) {
                            EditText txtDOC_ID = (EditText) (getActivity().findViewById(R.id.txtDOC_ID));
                            // Cleared only when at least one row matched, before choosing between
                            // opening the document directly and showing a list.
                            txtDOC_ID.setText("");
                            List<AutonFgrwoDocumentItem> autonFgrwoDocumentItemList = new ArrayList<>();
                            // Exactly one row opens the document straight away through
                            // EditStartAsyncTask. Two or more rows go to the same list fragment
                            // the date query uses.
                            if (jItems.length() == 1) {
                                JSONObject jItem = jItems.getJSONObject(0);
                                AutonFgrwoDocumentItem autonFgrwoDocumentItem = new AutonFgrwoDocumentItem();
                                autonFgrwoDocumentItem.recKey = jItem.optString("REC_KEY", "");
                                autonFgrwoDocumentItem.docId = jItem.optString("DOC_ID", "");
                                autonFgrwoDocumentItem.docDate = jItem.optString("DOC_DATE", "");
                                // Any earlier open request still pending is cancelled before the
                                // new one starts.
                                if (editStartAsyncTask != null) editStartAsyncTask.cancel(true);
                                editStartAsyncTask = new EditStartAsyncTask(autonFgrwoDocumentItem);
                                editStartAsyncTask.execute();
                            } else {
                                int iCount = jItems.length();
                                for (int i = 0; i < iCount; i++) {
                                    JSONObject jItem = jItems.getJSONObject(i);
                                    AutonFgrwoDocumentItem autonFgrwoDocumentItem = new AutonFgrwoDocumentItem();
                                    autonFgrwoDocumentItem.recKey = jItem.optString("REC_KEY", "");
                                    autonFgrwoDocumentItem.docId = jItem.optString("DOC_ID", "");
                                    autonFgrwoDocumentItem.docDate = jItem.optString("DOC_DATE", "");
                                    autonFgrwoDocumentItemList.add(autonFgrwoDocumentItem);
                                }
                                // The list fragment receives the scan flag and sits on the back
                                // stack, as in QueryAsyncTask.
                                AutonFgrwoQueryListFragment fr = AutonFgrwoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,
                                        autonFgrwoDocumentItemList);
                                fr.bSCAN_FLG = bSCAN_FLG;

                                FragmentManager fm = getActivity().getFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                ft.replace(R.id.autonfgrwoActivityRelativeLayout, fr, "queryListFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        } else {
                            // Zero rows keeps the typed ID and hands focus back to the field
                            // through ControlUtil.editTextGetFocus.
                            Toast.makeText(getActivity(), "No document found", Toast.LENGTH_LONG).show();
                            final EditText txtDOC_ID = (EditText) (getActivity().findViewById(R.id.txtDOC_ID));
                            ControlUtil.editTextGetFocus(txtDOC_ID);
                        }//if (jItems.length() >= 1)
                    }//if (!"S".equals(epbReturnObject.status))
                }//if (getActivity() == null)
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the chosen document to the importHH7B endpoint together with the user's identity, org
     * and location. A successful reply carries the bill that the edit screen works on.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final AutonFgrwoDocumentItem documentItem;

        private EditStartAsyncTask(AutonFgrwoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //BUILD URL
                String sUrl = epbApplication.m_epbSetting.m_url + "importHH7B";
                //BUILD PARAMETER DATA
                JSONObject jsonObject = new JSONObject();
                JSONObject jData = new JSONObject();
                // appCode comes from the fragment, the type string is fixed, and the source
                // document is identified by both its ID and its REC_KEY.
                jData.put("appCode", sAPP_CODE);
                jData.put("type", "IMPORT_HAFGRWOAUTON");
                jData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jData.put("srcDocId", documentItem.docId);
                jData.put("srcRecKey", documentItem.recKey);
                // ref2, ref3 and ref4 are always sent as empty strings.
                jData.put("ref2", "");
                jData.put("ref3", "");
                jData.put("ref4", "");
                jsonObject.put("data", jData);
                //START REQUEST
                String sResultJson = HttpClient.invoke(sUrl, jsonObject.toString());
                // A null or empty reply is reported with the no-network string, as in the other
                // tasks.
                if (sResultJson != null && !"".equals(sResultJson)) {
                    //RESULT JSON
                    JSONObject jResultHhBill = new JSONObject(sResultJson);
                    String sResultStatus = EpbFunction.getString(jResultHhBill.getString("status"));
                    String sResultMessage = EpbFunction.getString(jResultHhBill.getString("message"));
                    //RETURN RESULT OBJECT
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResultStatus;
                    epbReturnObject.message = sResultMessage;
                    epbReturnObject.object = jResultHhBill;
                    return epbReturnObject;
                }
                //RETURN RESULT OBJECT
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable t) {
                //RETURN RESULT OBJECT
                String sResultMessage = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sResultMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog and disables input before the import request is sent.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    //STATUS
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jResultHhBill = (JSONObject) epbReturnObject.object;
                        JSONObject jData = jResultHhBill.getJSONObject("data");
                        // A success reply must carry data.bill as an object. HH7_MAS.getBill
                        // converts it into the bill passed to the edit fragment.
                        JSONObject jBill = jData.getJSONObject("bill");
                        HH7_MAS bill = HH7_MAS.getBill(jBill);

                        // The edit fragment receives the scan flag and replaces this screen under
                        // the tag "editFragment". It is on the back stack, so back returns to the
                        // query.
                        AutonFgrwoEditFragment fr = AutonFgrwoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                        fr.bSCAN_FLG = bSCAN_FLG;

                        FragmentManager fm = getActivity().getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.replace(R.id.autonfgrwoActivityRelativeLayout, fr, "editFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        // A non-success reply shows the server message and stays on this screen.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }//if ("S".equals(epbReturnObject.status)) {
                }//if (getActivity() == null)
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * List adapter that shows the name of each SrcEntity in a row built from spinner_src_item.
     */
    public class MyAdapter extends BaseAdapter {
        private List<SrcEntity> list;
        private Context context;

        public MyAdapter(Context context, List<SrcEntity> list) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the list straight from the field, so the list given to the constructor must
            // not be null.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself as the row id, so ids are not stable if the list changes
            // order.
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            ListItemView listItemView = null;
            // A fresh row is inflated only when no recycled view is given. The holder stored in
            // the tag lets recycled rows skip findViewById.
            if (null == convertView) {
                convertView = layoutInflater.inflate(R.layout.spinner_src_item, null);
                listItemView = new ListItemView();
                listItemView.txtNAME = (TextView) convertView.findViewById(R.id.txtNAME);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            //txtNAME
            SrcEntity src = list.get(position);
            // Text comes from SrcEntity.getName for the item at this position.
            listItemView.txtNAME.setText(src.getName());
            return convertView;
        }

        /**
         * Holder for the one TextView a row needs, attached to each row view as its tag.
         */
        public final class ListItemView {
            public TextView txtNAME;
        }
    }

    /**
     * Reads the SCANFLG app setting for the user's org, location and app code through a single-row
     * select from dual. Its result decides bSCAN_FLG and finishes initialisation.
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
                //BUILD URL
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";
                //BUILD SQL
                String sSql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "'" +
                        ",'" + locId.replaceAll("'", "''") + "'" +
                        ",'" + appCode.replaceAll("'", "''") + "'" +
                        ",'SCANFLG') as SCANFLG" +
                        " from dual";
                //BUILD PARAMETER DATA
                JSONObject jsonObject = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("sql", sSql);
                jsonObject.put("data", jData);
                //START REQUEST
                String sResultJson = HttpClient.invoke(sUrl, jsonObject.toString());
                if (sResultJson != null && !"".equals(sResultJson)) {
                    //RESULT JSON
                    JSONObject jResultHhBill = new JSONObject(sResultJson);
                    String sResultStatus = EpbFunction.getString(jResultHhBill.getString("status"));
                    String sResultMessage = EpbFunction.getString(jResultHhBill.getString("message"));
                    //RETURN RESULT OBJECT
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResultStatus;
                    epbReturnObject.message = sResultMessage;
                    epbReturnObject.object = jResultHhBill;
                    return epbReturnObject;
                }
                //RETURN RESULT OBJECT
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable t) {
                //RETURN RESULT OBJECT
                String sResultMessage = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sResultMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Input stays disabled until this task succeeds, because only the success path below
            // re-enables it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Without the setting the screen does not continue: a failure toasts the
                    // message and closes the hosting activity.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    } else {
                        JSONObject epbArrayJsonObject;
                        epbArrayJsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject epbArrayData = epbArrayJsonObject.getJSONObject("data");
                        JSONArray epbArraySettings = epbArrayData.getJSONArray("item");
                        int iCount = epbArraySettings.length();
                        // Each row overwrites bSCAN_FLG, so the last row decides. Any value other
                        // than "Y", including a missing column, gives false.
                        for (int i = 0; i < iCount; i++) {
                            JSONObject epbArrayControl = epbArraySettings.getJSONObject(i);
                            String sSCANFLG = epbArrayControl.optString("SCANFLG", "");
                            if (("Y").equals(sSCANFLG)) {
                                bSCAN_FLG = true;
                            } else {
                                bSCAN_FLG = false;
                            }
                        }
                        // Input is re-enabled and bInit set only here. This task has no finally
                        // block, so a failed or thrown load leaves input disabled while the
                        // activity finishes.
                        setEnablement(true);
                        bInit = true;
                    }//if (!"S".equals(epbReturnObject.status)) {
                }//if (getActivity() == null)
            } catch (Exception ex) {
                // An exception while reading the reply is also treated as fatal: it is toasted,
                // then the activity is finished.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }


}
