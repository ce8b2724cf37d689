/*
 * Lets a handheld user find pick lists whose STATUS_FLG is 'L', either by scanning or typing a
 * document id or by querying a date range, and then opens one for editing. Creating the view
 * starts two background tasks: one reads four app settings through a SQL select sent to the
 * server's getData endpoint, the other fetches the user's default store and warehouse from
 * getDefaultWH. A typed id goes to FindDocAsyncTask, which falls back to FindDocSoAsyncTask when
 * no pick list carries that id. A single hit goes straight to EditStartAsyncTask; several hits
 * open BatchPicklistQueryListFragment. Every task disables the controls and shows a progress
 * dialog before it runs, and each launcher first cancels the previous task of the same kind.
 */
package com.bririren.epb_handheld.batchpicklist;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosted in the activity container batchpicklistActivityRelativeLayout; every screen it opens
 * replaces it in that container and is pushed on the back stack, so Back returns here with this
 * instance and its loaded settings kept.
 */
public class BatchPicklistQueryFragment extends Fragment implements
        View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    /**
     * Set by newInstance and re-read from the arguments in onCreateView; both codes are forwarded
     * unchanged to the list and edit fragments, and sAPP_CODE also selects two of the four
     * settings read at startup.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Shown in the title text view when the view is built; nothing in this class assigns it, so it
     * stays empty unless the caller sets it before onCreateView runs.
     */
    public String sAPP_NAME = "";
    /**
     * Derived from the PICKQTY1 setting: only the exact value "N" makes it false, and a missing
     * value is read as "N".
     */
    public boolean bOVERQTY = false;
    /**
     * Becomes true only after the settings load succeeds; onCreateView checks it, so rebuilding
     * the view after returning from the back stack does not query the settings again.
     */
    private boolean bInit = false;
    /**
     * Same guard for the default store and warehouse; it is set only on a successful getDefaultWH
     * reply, so a failed parse lets the next onCreateView retry.
     */
    private boolean bDefault = false;
    /**
     * Not changed by this class; it is copied onto every list and edit fragment this screen opens.
     */
    private boolean bSCAN_FLG = false;
    /**
     * True only when the SCANNEXT setting is exactly "Y"; a missing value counts as "N".
     */
    private boolean bSCAN_NEXT = false;
    /**
     * Starts true and only a BATCHCONT setting of exactly "N" turns it off; a missing value is
     * read as "Y".
     */
    private boolean bBATCHCONT = true;
    /**
     * Raw setting text, not a flag; the value "B" switches every document query from filtering by
     * the login location to filtering by the default warehouse through PICKLINE.WH_ID. It is "N"
     * before settings load and becomes "Y" when the setting is missing from the reply.
     */
    public String sCROSSWHCONT = "N";

    /**
     * Filled only by onLovComplete when a department or supplier is picked from the LOV screen.
     */
    private String deptId = "";
    private String deptName = "";
    private String suppId = "";
    private String suppName = "";

    /**
     * Captured in onCreateView; every task reads the server URL and the logged-in user from it, so
     * no task may be built before the view is created.
     */
    private EpbApplication epbApplication;
    /**
     * One field per task kind, so starting a new request of that kind can cancel the one still
     * running.
     */
    private FindAsyncTask findSuppAsyncTask = null;
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private FindDocSoAsyncTask findDocSoAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    /**
     * Default store and warehouse from getDefaultWH; empty until that reply arrives. sWH_ID is the
     * warehouse filter in every "B" mode query, and all four are copied to the list and edit
     * fragments.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * Called back by LovFragment when the user picks a row; only fieldId "DEPT" and "SUPP" are
     * stored, each keeping value1 as the id and value2 as the name, and any other fieldId and the
     * remaining values are ignored.
     */
    @Override
    public void onLovComplete(String lovKey, String fieldId, String value1,
                              String value2, String value3, String value4, String value5) {
        if ("DEPT".equals(fieldId)) {
            deptId = value1;
            deptName = value2;
        } else if ("SUPP".equals(fieldId)) {
            suppId = value1;
            suppName = value2;
        }
    }

    /**
     * Stores both codes in the arguments bundle and in the fields; the bundle is what survives
     * when the framework recreates the fragment through the empty constructor, and onCreateView
     * reads it back.
     */
    public static BatchPicklistQueryFragment newInstance(String sAPP_CODE,
                                                         String sHH_TYPE) {
        BatchPicklistQueryFragment fragment = new BatchPicklistQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-instantiate them;
     * setup happens in newInstance and onCreateView instead.
     */
    public BatchPicklistQueryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        // getString with the current field as default keeps the value set by newInstance if a key
        // is absent from the bundle.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        }
        View view = inflater.inflate(
                R.layout.batchpicklist_fragment_query, container, false);
        TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(sAPP_NAME);

        // Final so the two anonymous listeners below can read the scanned text.
        final EditText txtDOC_ID = (EditText) view
                .findViewById(R.id.txtDOC_ID);
        // Selecting all on focus lets the next scan or typed id overwrite the previous one instead
        // of appending to it.
        txtDOC_ID.setSelectAllOnFocus(true);
        // Soft-keyboard path: Send, Done, or an Enter key release starts the lookup. Empty text is
        // consumed but does nothing, so a stray Enter on an empty field starts no request.
        txtDOC_ID.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty()) {
                        findByDocId(sDOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        // Hardware path for Enter key releases that reach the view as raw key events. If both
        // listeners fire for one press, the second findByDocId call cancels the first task if it
        // is still running.
        txtDOC_ID.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    String sDOC_ID = txtDOC_ID.getText().toString();
                    if (!sDOC_ID.isEmpty()) {
                        findByDocId(sDOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        EditText txtDOC_DATE_FROM = (EditText) view
                .findViewById(R.id.txtDOC_DATE_FROM);
        // The date fields are not editable; only the picker buttons change them, which keeps the
        // text in the form the picker callbacks write.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) view
                .findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // Default range for the date query; the query inserts this text into
        // to_date(...,'YYYY-MM-DD'), so the helpers must produce that format.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);
        Button btnDOC_DATE_TO  = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);
        Button btnQuery  = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack  = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Loads the settings only while bInit is false, so returning to this screen reuses values
        // already loaded; any earlier settings task is cancelled first.
        if (!bInit) {
            if (this.getSettingAsyncTask != null) {
                this.getSettingAsyncTask.cancel(true);
            }
            this.getSettingAsyncTask = new GetSettingAsyncTask(
                    epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId,
                    sAPP_CODE);
            this.getSettingAsyncTask.execute();
        }

        // Same pattern for the default store and warehouse, guarded by bDefault.
        if (!bDefault) {
            if (this.getDefaultAsyncTask != null) {
                this.getDefaultAsyncTask.cancel(true);
            }
            this.getDefaultAsyncTask = new GetDefaultAsyncTask(
                    epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId);
            this.getDefaultAsyncTask.execute();
        }

        return view;
    }

    /**
     * Reads the user's default store and warehouse; the request body is built from the
     * application's current user, including userId.
     */
    private class GetDefaultAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // Posts {"data":{orgId,locId,userId}} to the server URL plus "getDefaultWH" and
                // wraps the reply in an EpbReturnObject with the reply's status, message and whole
                // JSON.
                String path = "getDefaultWH";
                String url = epbApplication.m_epbSetting.m_url + path;

                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("orgId",
                        epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId",
                        epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("userId",
                        epbApplication.m_epbInfo.m_epbUser.userId);
                obj.put("data", data);

                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                // A null or empty reply becomes status "F" with the no-network message, so
                // onPostExecute takes its failure path without parsing anything.
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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

        /**
         * Runs on the main thread as execute() is called: shows the progress dialog and disables
         * the id field and buttons. This task does not re-enable them; GetSettingAsyncTask does
         * that on success.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                // If the fragment has been detached while the request ran, the result is dropped
                // and nothing else is touched.
                if (context == null) {
                    return;
                }

                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject) result.object;
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // optString with "" defaults means missing keys leave empty ids, which later
                    // make the "B" mode queries match no warehouse.
                    sSTORE_ID = dataObject.optString("STORE_ID", "");
                    sSTORE_NAME = dataObject.optString("STORE_NAME", "");
                    sWH_ID = dataObject.optString("WH_ID", "");
                    sWH_NAME = dataObject.optString("WH_NAME", "");

                    bDefault = true;

                } else {
                    // Any non-"S" status shows the server message and closes the whole activity,
                    // since the screen cannot work without these defaults.
                    Toast.makeText(getActivity(),
                            result.message,
                            Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }

            } catch (Exception e) {
                // A parse failure only shows the error; the activity stays open and bDefault stays
                // false, so the next onCreateView retries.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Reads four string settings in one round trip and stores them as the flags the list and edit
     * fragments receive.
     */
    private class GetSettingAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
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
                String path = "getData";
                String url = epbApplication.m_epbSetting.m_url + path;
                // Selects one row from dual, each column computed by
                // ep_sysutl.get_app_str_setting(org, loc, group, key); CROSSWHCONT and PICKQTY1
                // come from the fixed groups WHMAS and PICKLISTN, SCANNEXT and BATCHCONT from the
                // app's own code. Single quotes in the ids are doubled for the SQL literal, so an
                // id O'K is sent as 'O''K'.
                String sql =
                        "select ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','WHMAS','CROSSWHCONT') as CROSSWHCONT," +
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','PICKLISTN','PICKQTY1') as PICKQTY1," +
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','SCANNEXT') as SCANNEXT," +
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','BATCHCONT') as BATCHCONT from dual";

                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                // The getData endpoint takes the statement as data.sql and returns the rows as
                // data.item, one JSON object per row keyed by column alias.
                data.put("sql", sql);
                obj.put("data", data);
                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("S".equals(result.status)) {

                    JSONObject jsonObject = (JSONObject) result.object;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = dataObject.getJSONArray("item");

                    // The select from dual yields one row. With zero rows the flags keep their
                    // current values, yet bInit is still set to true below; with several rows the
                    // last one wins.
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);

                        String SCANNEXT = itemObject.optString("SCANNEXT", "N");
                        if ("Y".equals(SCANNEXT)) {
                            bSCAN_NEXT = true;
                        } else {
                            bSCAN_NEXT = false;
                        }

                        // Unlike the others this keeps the raw text; a missing column gives "Y",
                        // which is not "B", so the queries then filter by location.
                        sCROSSWHCONT = itemObject.optString("CROSSWHCONT", "Y");

                        // Example: "Y" gives true, "N" or a missing column gives false.
                        String PICKQTY1 = itemObject.optString("PICKQTY1", "N");
                        if ("N".equals(PICKQTY1)) {
                            bOVERQTY = false;
                        } else {
                            bOVERQTY = true;
                        }
                        String BATCHCONT = itemObject.optString("BATCHCONT", "Y");
                        if ("N".equals(BATCHCONT)) {
                            bBATCHCONT = false;
                        } else {
                            bBATCHCONT = true;
                        }
                    }

                    // The only place the startup sequence turns the controls back on, so they stay
                    // disabled until the settings have loaded.
                    setEnablement(true);

                    bInit = true;

                } else {
                    // A non-"S" status shows the server message and closes the activity.
                    String message = result.message;
                    Toast.makeText(getActivity(),
                            message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }

            } catch (Exception e) {
                // Unlike the defaults task, a parse failure here also closes the activity, because
                // the flags would be unknown.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }

    }

    /**
     * Dispatches clicks by view id. Only the date, Query and Back buttons are registered in
     * onCreateView. Each LOV case replaces this fragment with a LovFragment on the back stack, and
     * the pick is reported back through onLovComplete.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDOC_DATE_FROM:
                setDocDateFrom();
                break;
            case R.id.btnDOC_DATE_TO:
                setDocDateTo();
                break;
            case R.id.btnDept:
                // This fragment is passed as the callback and "DEPT" as both the LOV key and the
                // fieldId that onLovComplete switches on.
                LovFragment lovFragment1 = LovFragment.newInstance(
                        BatchPicklistQueryFragment.this, epbApplication,
                        "DEPT", "DEPT", "");
                final FragmentManager fragmentManager1 = getActivity()
                        .getFragmentManager();
                final FragmentTransaction fragmentTransaction1 = fragmentManager1
                        .beginTransaction();
                fragmentTransaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction1.replace(
                        R.id.batchpicklistActivityRelativeLayout,
                        lovFragment1, "lovFragment");
                fragmentTransaction1.addToBackStack(null);
                fragmentTransaction1.commit();
                break;
            case R.id.btnEmp:
                LovFragment lovFragment2 = LovFragment.newInstance(
                        BatchPicklistQueryFragment.this, epbApplication,
                        "EMP", "EMP", "");
                final FragmentManager fragmentManager2 = getActivity()
                        .getFragmentManager();
                final FragmentTransaction fragmentTransaction2 = fragmentManager2
                        .beginTransaction();
                fragmentTransaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction2.replace(
                        R.id.batchpicklistActivityRelativeLayout,
                        lovFragment2, "lovFragment");
                fragmentTransaction2.addToBackStack(null);
                fragmentTransaction2.commit();
                break;
            case R.id.btnSupp:
                LovFragment lovFragment3 = LovFragment.newInstance(
                        BatchPicklistQueryFragment.this, epbApplication,
                        "SUPP", "SUPP", "");
                final FragmentManager fragmentManager3 = getActivity()
                        .getFragmentManager();
                final FragmentTransaction fragmentTransaction3 = fragmentManager3
                        .beginTransaction();
                fragmentTransaction3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction3.replace(
                        R.id.batchpicklistActivityRelativeLayout,
                        lovFragment3, "lovFragment");
                fragmentTransaction3.addToBackStack(null);
                fragmentTransaction3.commit();
                break;
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    /**
     * Opens a picker preset to today, not to the date already in the field, and writes the chosen
     * date into the start field.
     */
    private void setDocDateFrom() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {

                // DatePicker months are zero-based, so one is added; picking March gives
                // monthOfYear 2 and getDateStr receives 3.
                String str = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                // The field is looked up through the activity because the callback holds no view
                // reference; this works only while this fragment's view is attached.
                EditText txtDOC_DATE_FROM = (EditText) getActivity()
                        .findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(str);
            }
        }, year, month, day);
        dateDialog.show();
    }

    /**
     * Same as setDocDateFrom but writes the end field.
     */
    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                String str = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                EditText txtDOC_DATE_TO = (EditText) getActivity()
                        .findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(str);
            }
        }, year, month, day);
        dateDialog.show();
    }

    /**
     * Closes the whole activity instead of popping the back stack, since this is the first screen
     * of the flow.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Cancels any running list query, then starts a new one with the current text of both date
     * fields, empty text included.
     */
    private void query() {
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String sDOC_DATE_FROM = txtDOC_DATE_FROM.getText().toString();
        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String sDOC_DATE_TO = txtDOC_DATE_TO.getText().toString();
        // Dates are passed as text; an empty field drops that bound from the query.
        queryAsyncTask = new QueryAsyncTask(sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Turns the id field and the Query and Back buttons on or off. It returns quietly when the
     * fragment is detached or its view is not in the activity, for example after another fragment
     * has replaced it, because tasks call this as they finish.
     */
    private void setEnablement(boolean isEnable) {
        if (getActivity() == null) {
            return;
        }
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (txtDOC_ID == null) {
            return;
        }
        txtDOC_ID.setEnabled(isEnable);

        // No null check here; these buttons come from the same layout as txtDOC_ID, which was just
        // found.
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(isEnable);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(isEnable);
    }

    /**
     * Starts a name lookup for the given department id, cancelling any running department lookup
     * first.
     */
    private void findDeptName(String deptId) {
        if (this.findDeptAsyncTask != null) {
            this.findDeptAsyncTask.cancel(true);
        }
        this.findDeptAsyncTask = new FindAsyncTask(deptId, "DEPT");
        this.findDeptAsyncTask.execute();
    }

    /**
     * Same for a supplier id, using the supplier task field.
     */
    private void findSuppName(String suppId) {
        if (this.findSuppAsyncTask != null) {
            this.findSuppAsyncTask.cancel(true);
        }
        this.findSuppAsyncTask = new FindAsyncTask(suppId, "SUPP");
        this.findSuppAsyncTask.execute();
    }

    /**
     * Cancels an unfinished id lookup so only the newest scan reaches onPostExecute, then starts a
     * lookup of the pick list by its own document id.
     */
    private void findByDocId(String sDOC_ID) {
        if (this.findDocAsyncTask != null) {
            this.findDocAsyncTask.cancel(true);
        }
        this.findDocAsyncTask = new FindDocAsyncTask(sDOC_ID);
        this.findDocAsyncTask.execute();
    }

    /**
     * Looks up pick lists by their own DOC_ID. The statement is kept in a field because it is
     * handed to the list fragment together with the rows.
     */
    private class FindDocAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;
        private String sql;

        private FindDocAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String path = "getData";
                String url = epbApplication.m_epbSetting.m_url + path;

                // "B" mode ignores the login location and instead requires at least one PICKLINE
                // row in the default warehouse; with an empty sWH_ID no row matches.
                if ("B".equals(sCROSSWHCONT)){
                    sql =
                        "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME " +
                            "from PICKMAS " +
                            "where DOC_ID = '" + docId.replace("'", "''") + "' " +
                            "and STATUS_FLG = 'L' " +
                            "and exists (select 1 from PICKLINE where PICKMAS.REC_KEY = MAS_REC_KEY and WH_ID = '"+sWH_ID.replace("'", "''")+"')";
                }else{
                    // Otherwise the pick list must belong to the user's login location. Both forms
                    // require STATUS_FLG 'L'.
                    sql =
                        "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME " +
                            "from PICKMAS " +
                            "where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' " +
                            "and DOC_ID = '" + docId.replace("'", "''") + "' " +
                            "and STATUS_FLG = 'L'";
                }

                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                obj.put("data", data);
                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject) result.object;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = dataObject.getJSONArray("item");
                    // At least one match: the id field is cleared first so the next scan starts
                    // blank.
                    if (jsonArray.length() >= 1) {
                        EditText txtDOC_ID = (EditText) getActivity()
                                .findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.setText("");

                        List<BatchPicklistDocumentItem> billItems = new ArrayList<BatchPicklistDocumentItem>();
                        int length = jsonArray.length();

                        // Exactly one match skips the list and goes straight to importing that
                        // pick list for editing, with no CommonInterface callback.
                        if (length == 1) {
                            JSONObject itemObject = jsonArray
                                    .getJSONObject(0);
                            BatchPicklistDocumentItem documentItem = BatchPicklistDocumentItem.getDocumentItem(itemObject);
                            if (editStartAsyncTask != null) {
                                editStartAsyncTask.cancel(true);
                            }
                            editStartAsyncTask = new EditStartAsyncTask(
                                    null, documentItem);
                            editStartAsyncTask.execute();
                        } else {
                            // Several matches are converted to BatchPicklistDocumentItem rows and
                            // shown in the list fragment for the user to choose.
                            for (int i = 0; i < length; i++) {
                                JSONObject itemObject = jsonArray
                                        .getJSONObject(i);
                                BatchPicklistDocumentItem documentItem = BatchPicklistDocumentItem.getDocumentItem(itemObject);
                                billItems.add(documentItem);
                            }

                            BatchPicklistQueryListFragment queryListFragment = BatchPicklistQueryListFragment
                                    .newInstance(sAPP_CODE, sHH_TYPE,
                                            epbApplication, billItems, sql);
                            // The settings and defaults travel as public fields set before commit,
                            // not through the newInstance arguments.
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;
                            queryListFragment.bSCAN_NEXT = bSCAN_NEXT;
                            queryListFragment.bBATCHCONT = bBATCHCONT;
                            queryListFragment.bOVERQTY = bOVERQTY;
                            queryListFragment.sSTORE_ID = sSTORE_ID;
                            queryListFragment.sSTORE_NAME = sSTORE_NAME;
                            queryListFragment.sWH_ID = sWH_ID;
                            queryListFragment.sWH_NAME = sWH_NAME;
                            final FragmentManager fragmentManager
                                    = getActivity().getFragmentManager();
                            final FragmentTransaction fragmentTransaction
                                    = fragmentManager.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // Replaces this screen and adds it to the back stack, so Back from the
                            // list returns here.
                            fragmentTransaction.replace(
                                    R.id.batchpicklistActivityRelativeLayout,
                                    queryListFragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    } else {
                        // No pick list with this ID; look it up by source sales order instead
                        if (findDocSoAsyncTask != null) {
                            findDocSoAsyncTask.cancel(true);
                        }
                        // Same id, now matched against source sales order numbers on the pick list
                        // lines.
                        findDocSoAsyncTask = new FindDocSoAsyncTask(docId);
                        findDocSoAsyncTask.execute();
                    }
                } else {
                    // A failed request shows the message, then refocuses and selects the id text
                    // so the next scan overwrites it.
                    String message = result.message;
                    Toast.makeText(getActivity(),
                            message,
                            Toast.LENGTH_LONG).show();
                    EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                    txtDOC_ID.requestFocus();
                    txtDOC_ID.selectAll();
                }

            } catch (Exception e) {
                // Any exception is reported as a toast; the finally block then re-enables the
                // controls whichever path was taken.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

    }

    /**
     * Second-stage lookup: finds pick lists whose lines came from a sales order with the scanned
     * number, shown when the id matches no pick list directly.
     */
    private class FindDocSoAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;
        private String sql;

        private FindDocSoAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String path = "getData";
                String url = epbApplication.m_epbSetting.m_url + path;

                if ("B".equals(sCROSSWHCONT)){
                    // Joins header and lines on REC_KEY = MAS_REC_KEY, keeps lines with SRC_CODE
                    // 'SON' and SRC_DOC_ID equal to the scanned id, and here also requires the
                    // line's WH_ID to be the default warehouse. DISTINCT collapses lines, so a
                    // pick list with three lines from the same order appears once.
                    sql =
                        "select distinct A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME " +
                        "from PICKMAS A,PICKLINE B " +
                        "where A.REC_KEY=B.MAS_REC_KEY " +
                        "and B.SRC_CODE = 'SON' " +
                            "and B.SRC_DOC_ID = '" + docId.replace("'", "''") + "' " +
                            "and A.STATUS_FLG = 'L' " +
                            "and B.WH_ID = '"+sWH_ID.replace("'", "''")+"'";
                }else{
                    // Location form: the header must be in the login location; the line's
                    // warehouse is not checked.
                    sql =
                        "select distinct A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME " +
                            "from PICKMAS A,PICKLINE B " +
                            "where A.REC_KEY=B.MAS_REC_KEY " +
                            "and A.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' " +
                            "and B.SRC_CODE = 'SON' " +
                            "and B.SRC_DOC_ID = '" + docId.replace("'", "''") + "' " +
                            "and A.STATUS_FLG = 'L'";
                }

                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                obj.put("data", data);
                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject) result.object;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = dataObject.getJSONArray("item");
                    // Match handling mirrors FindDocAsyncTask: clear the id, import directly on
                    // one hit, list on several.
                    if (jsonArray.length() >= 1) {
                        EditText txtDOC_ID = (EditText) getActivity()
                                .findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.setText("");

                        List<BatchPicklistDocumentItem> billItems = new ArrayList<BatchPicklistDocumentItem>();
                        int length = jsonArray.length();

                        if (length == 1) {
                            JSONObject itemObject = jsonArray
                                    .getJSONObject(0);
                            BatchPicklistDocumentItem documentItem = BatchPicklistDocumentItem.getDocumentItem(itemObject);
                            if (editStartAsyncTask != null) {
                                editStartAsyncTask.cancel(true);
                            }
                            editStartAsyncTask = new EditStartAsyncTask(
                                    null, documentItem);
                            editStartAsyncTask.execute();
                        } else {
                            for (int i = 0; i < length; i++) {
                                JSONObject itemObject = jsonArray
                                        .getJSONObject(i);
                                BatchPicklistDocumentItem item = BatchPicklistDocumentItem.getDocumentItem(itemObject);
                                billItems.add(item);
                            }

                            BatchPicklistQueryListFragment queryListFragment = BatchPicklistQueryListFragment
                                    .newInstance(sAPP_CODE, sHH_TYPE,
                                            epbApplication, billItems, sql);
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;
                            queryListFragment.bSCAN_NEXT = bSCAN_NEXT;
                            queryListFragment.bBATCHCONT = bBATCHCONT;
                            queryListFragment.bOVERQTY = bOVERQTY;
                            queryListFragment.sSTORE_ID = sSTORE_ID;
                            queryListFragment.sSTORE_NAME = sSTORE_NAME;
                            queryListFragment.sWH_ID = sWH_ID;
                            queryListFragment.sWH_NAME = sWH_NAME;
                            final FragmentManager fragmentManager
                                    = getActivity().getFragmentManager();
                            final FragmentTransaction fragmentTransaction
                                    = fragmentManager.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(
                                    R.id.batchpicklistActivityRelativeLayout,
                                    queryListFragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        }
                    } else {
                        // Neither the pick list id nor the sales order number matched, so the
                        // not-found message is shown and the id is selected for a rescan.
                        String message = getString(R.string.string_message_no_ducument);
                        Toast.makeText(getActivity(),
                                message,
                                Toast.LENGTH_LONG).show();
                        EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                } else {
                    // Request failure: show the server message and select the id text again.
                    String message = result.message;
                    Toast.makeText(getActivity(),
                            message,
                            Toast.LENGTH_LONG).show();
                    EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                    txtDOC_ID.requestFocus();
                    txtDOC_ID.selectAll();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Controls are re-enabled whether the lookup succeeded, failed or threw.
                setEnablement(true);
            }
        }

    }


    /**
     * Lists all pick lists with STATUS_FLG 'L' for the location or the default warehouse,
     * optionally bounded by document date.
     */
    private class QueryAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
        private final String docDateFrom;
        private final String docDateTo;
        private String sql;

        private QueryAsyncTask(String docDateFrom, String docDateTo) {
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String path = "getData";
                String url = epbApplication.m_epbSetting.m_url + path;

                // Same two filtering modes as the id lookups: "B" checks for any PICKLINE row in
                // the default warehouse, otherwise LOC_ID must be the login location.
                if ("B".equals(sCROSSWHCONT))
                {
                    sql =
                        "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME " +
                            "from PICKMAS " +
                            "where STATUS_FLG = 'L' and exists (select 1 from PICKLINE where PICKMAS.REC_KEY = MAS_REC_KEY and WH_ID = '"+sWH_ID.replace("'", "''")+"')";
                    // Each bound is added only when its text is non-empty; with both fields blank
                    // only the status and the location or warehouse filter apply. The text goes
                    // into to_date with format YYYY-MM-DD and both bounds are inclusive.
                    if (!"".equals(docDateFrom)) {
                        sql += " and DOC_DATE >= to_date('" + docDateFrom + "','YYYY-MM-DD')";
                    }
                    if (!"".equals(docDateTo)) {
                        sql += " and DOC_DATE <= to_date('" + docDateTo + "','YYYY-MM-DD')";
                    }
                    // Newest documents come first, and DOC_ID breaks ties within a date.
                    sql += "order by DOC_DATE desc ,DOC_ID";
                } else {
                    sql =
                        "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME " +
                            "from PICKMAS " +
                            "where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' " +
                            "and STATUS_FLG = 'L'";
                    // Same optional date bounds for the location form.
                    if (!"".equals(docDateFrom)) {
                        sql += " and DOC_DATE >= to_date('" + docDateFrom + "','YYYY-MM-DD')";
                    }
                    if (!"".equals(docDateTo)) {
                        sql += " and DOC_DATE <= to_date('" + docDateTo + "','YYYY-MM-DD')";
                    }
                    sql += "order by DOC_DATE desc ,DOC_ID";
                }

                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                obj.put("data", data);
                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject) result.object;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = dataObject.getJSONArray("item");
                    // Unlike the id lookups, even a single row opens the list rather than going
                    // straight to editing.
                    if (jsonArray.length() >= 1) {

                        List<BatchPicklistDocumentItem> documentItems = new ArrayList<BatchPicklistDocumentItem>();
                        int length = jsonArray.length();


                        for (int i = 0; i < length; i++){
                            JSONObject itemObject = jsonArray
                                    .getJSONObject(i);
                            BatchPicklistDocumentItem documentItem = BatchPicklistDocumentItem.getDocumentItem(itemObject);
                            documentItems.add(documentItem);
                        }

                        // The statement is passed with the rows to the list fragment.
                        final BatchPicklistQueryListFragment queryListFragment = BatchPicklistQueryListFragment
                                .newInstance(sAPP_CODE,
                                        sHH_TYPE,
                                        epbApplication,
                                        documentItems,
                                        sql);
                        // Copies the same settings and defaults as the id lookup paths before the
                        // transaction commits.
                        queryListFragment.bSCAN_FLG = bSCAN_FLG;
                        queryListFragment.bSCAN_NEXT = bSCAN_NEXT;
                        queryListFragment.bBATCHCONT = bBATCHCONT;
                        queryListFragment.bOVERQTY = bOVERQTY;
                        queryListFragment.sSTORE_ID = sSTORE_ID;
                        queryListFragment.sSTORE_NAME = sSTORE_NAME;
                        queryListFragment.sWH_ID = sWH_ID;
                        queryListFragment.sWH_NAME = sWH_NAME;
                        final FragmentManager fragmentManager = getActivity().getFragmentManager();
                        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(
                                R.id.batchpicklistActivityRelativeLayout,
                                queryListFragment,
                                "queryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        // An empty result leaves this screen in place and only shows a toast.
                        Toast.makeText(getActivity(),
                                "No Document found",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A failed request shows the server message and moves focus to txtDept.
                    String message = result.message;
                    Toast.makeText(getActivity(),
                            message, Toast.LENGTH_LONG).show();
                    EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                    ControlUtil.editTextGetFocus(txtDept);
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the id field and buttons on every outcome.
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import the chosen pick list and opens the edit screen with the bill it
     * returns.
     */
    private class EditStartAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
        private final BatchPicklistDocumentItem documentItem;
        /**
         * Both callers here pass null; it is handed unchanged to the edit fragment.
         */
        private final CommonInterface commonInterface;

        private EditStartAsyncTask(CommonInterface commonInterface,
                                   BatchPicklistDocumentItem documentItem) {
            this.commonInterface = commonInterface;
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // Posts to "importHH7" with type IMPORT_PICKLIST7, the user and location, and the
                // chosen pick list's docId and recKey as the source; the four ref fields are sent
                // empty.
                String path = "importHH7";
                String url = epbApplication.m_epbSetting.m_url + path;
                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("appCode", sAPP_CODE);
                data.put("type", "IMPORT_PICKLIST7");
                data.put("userId",
                        epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName",
                        epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId",
                        epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId",
                        epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("srcDocId", documentItem.docId);
                data.put("srcRecKey", documentItem.recKey);

                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");

                obj.put("data", data);
                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // On success the reply's data.bill object is parsed by HH7_MAS.getBill into the
                // bill the edit fragment works on.
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = (JSONObject) result.object;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONObject importObject = dataObject.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(importObject);
                    BatchPicklistEditFragment editFragment = BatchPicklistEditFragment.newInstance(
                            sAPP_CODE, sHH_TYPE, commonInterface,
                            epbApplication, bill);
                    // The edit fragment receives the same settings and defaults as the list
                    // fragment.
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    editFragment.bSCAN_NEXT = bSCAN_NEXT;
                    editFragment.bSCAN_NEXT = bSCAN_NEXT;
                    editFragment.bBATCHCONT = bBATCHCONT;
                    editFragment.bOVERQTY = bOVERQTY;
                    editFragment.sSTORE_ID = sSTORE_ID;
                    editFragment.sSTORE_NAME = sSTORE_NAME;
                    editFragment.sWH_ID = sWH_ID;
                    editFragment.sWH_NAME = sWH_NAME;
                    final FragmentManager fragmentManager = getActivity()
                            .getFragmentManager();
                    final FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces this screen with the edit fragment on the back stack, so Back from
                    // editing returns to the query screen.
                    fragmentTransaction.replace(
                            R.id.batchpicklistActivityRelativeLayout,
                            editFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    // After commit the host activity keeps a reference to the edit fragment; this
                    // cast needs the host to be BatchPicklistActivity, and a ClassCastException
                    // would be caught below and shown as a toast.
                    fragmentTransaction.commit();

                    ((BatchPicklistActivity) getActivity()).editFragment = editFragment;

                } else {
                    // Import failure only shows the server message; the id field is not refocused
                    // here.
                    String message = result.message;
                    Toast.makeText(getActivity(), message,
                            Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs after every outcome, so the query screen's controls come back on even after
                // the edit fragment has replaced it, if they are still found in the activity.
                setEnablement(true);
            }
        }

    }

    /**
     * Looks up a display name for an id and then moves focus along the department, employee and
     * supplier fields; type selects both the query and the fields updated.
     */
    private class FindAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {
        private final String id;
        private final String type;

        private FindAsyncTask(String id, String type) {
            this.id = id;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String path = "getData";
                String url = epbApplication.m_epbSetting.m_url + path;

                String sql = null;
                // Only "DEPT" and "SUPP" build a statement; for any other type sql stays null.
                if ("DEPT".equals(type)) {
                    // Department must be in the user's org with STATUS_FLG 'A'; the id is
                    // quote-escaped like the other literals.
                    sql =
                            "select NAME from EP_DEPT " +
                                    "where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' " +
                                    "and STATUS_FLG = 'A' " +
                                    "and DEPT_ID = '" + id.replace("'", "''") + "'";
                } else if ("SUPP".equals(type)) {
                    // Same filter against the supplier table by SUPP_ID.
                    sql =
                            "select NAME from supplier " +
                                    "where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' " +
                                    "and STATUS_FLG = 'A' " +
                                    "and SUPP_ID = '" + id.replace("'", "''") + "'";
                }

                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                obj.put("data", data);
                String json = obj.toString();
                String respons = HttpClient.invoke(url, json);
                if (respons != null && !"".equals(respons)) {
                    JSONObject jsonObject = new JSONObject(respons);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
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
            ProgressDialogUtil.showProgressDialog(getActivity());
            BatchPicklistQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // In case the context has been destroyed
                Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Title and button text are read only after the detach check, because getString
                // needs an attached fragment.
                final String informationMsg = getString(R.string.string_information);
                final String strOk = getString(R.string.string_ok);

                // Department: a failed request shows a dialog that cannot be cancelled and returns
                // focus to txtDept; a hit writes the first row's NAME and moves focus to txtEmp;
                // zero rows shows the no-department dialog.
                if ("DEPT".equals(type)) {
                    final EditText txtDept = (EditText) getActivity()
                            .findViewById(R.id.txtDept);

                    if (!"S".equals(result.status)) {
                        new AlertDialog.Builder(getActivity()).setCancelable(false)
                                .setTitle(informationMsg)
                                .setMessage(result.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ControlUtil.editTextGetFocus(txtDept);
                                    }
                                })
                                .create().show();
                    } else {
                        JSONObject jsonObject = (JSONObject) result.object;
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("item");
                        if (jsonArray.length() >= 1) {
                            JSONObject object = jsonArray.getJSONObject(0);
                            String DEPT_NAME = object.optString("NAME", "");
                            TextView txtDeptName = (TextView) getActivity()
                                    .findViewById(R.id.txtDeptName);
                            txtDeptName.setText(DEPT_NAME);

                            // Moving focus to the employee field chains data entry to the next
                            // field.
                            EditText txtEmp = (EditText) getActivity()
                                    .findViewById(R.id.txtEmp);
                            ControlUtil.editTextGetFocus(txtEmp);
                        } else {
                            String message = getString(R.string.string_message_no_dept);
                            new AlertDialog.Builder(getActivity()).setCancelable(false)
                                    .setTitle(informationMsg)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(
                                            strOk,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    ControlUtil.editTextGetFocus(txtDept);
                                                }
                                            }).create().show();
                        }
                    }
                } else if ("EMP".equals(type)) {
                    // Employee branch follows the same pattern: a hit fills txtEmpName and moves
                    // focus on to txtSupp, and zero rows shows the no-employee dialog.
                    final EditText txtEmp = (EditText) getActivity()
                            .findViewById(R.id.txtEmp);

                    if (!"S".equals(result.status)) {
                        new AlertDialog.Builder(getActivity()).setCancelable(false)
                                .setTitle(informationMsg)
                                .setMessage(result.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        })
                                .create().show();
                    } else {
                        JSONObject jsonObject = (JSONObject) result.object;
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("item");
                        if (jsonArray.length() >= 1) {
                            JSONObject object = jsonArray.getJSONObject(0);
                            String EMP_NAME = object.optString("NAME", "");
                            TextView txtEmpName = (TextView) getActivity()
                                    .findViewById(R.id.txtEmpName);
                            txtEmpName.setText(EMP_NAME);

                            EditText txtSupp = (EditText) getActivity()
                                    .findViewById(R.id.txtSupp);
                            ControlUtil.editTextGetFocus(txtSupp);
                        } else {
                            String message = getString(R.string.string_message_no_emp);
                            new AlertDialog.Builder(getActivity()).setCancelable(false)
                                    .setTitle(informationMsg)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(
                                            strOk,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    ControlUtil.editTextGetFocus(txtEmp);
                                                }
                                            }).create().show();
                        }
                    }
                } else if ("SUPP".equals(type)) {
                    // Supplier branch: a hit fills txtSuppName and moves focus nowhere, since it
                    // is the last field; zero rows shows the no-supplier dialog.
                    final EditText txtSupp = (EditText) getActivity()
                            .findViewById(R.id.txtSupp);

                    if (!"S".equals(result.status)) {
                        new AlertDialog.Builder(getActivity()).setCancelable(false)
                                .setTitle(informationMsg)
                                .setMessage(result.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        }).create().show();
                    } else {
                        JSONObject jsonObject = (JSONObject) result.object;
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObject.getJSONArray("item");
                        if (jsonArray.length() >= 1) {
                            JSONObject object = jsonArray.getJSONObject(0);
                            String SUPP_NAME = object.optString("NAME", "");
                            TextView txtSuppName = (TextView) getActivity()
                                    .findViewById(R.id.txtSuppName);
                            txtSuppName.setText(SUPP_NAME);
                        } else {
                            String message = getString(R.string.string_message_no_supp);
                            new AlertDialog.Builder(getActivity()).setCancelable(false)
                                    .setTitle(informationMsg)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(
                                            strOk,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    ControlUtil.editTextGetFocus(txtSupp);
                                                }
                                            }).create().show();
                        }
                    }
                }
            } catch (Exception e) {
                // An exception is only toasted; the finally block still re-enables the controls.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),
                        e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

    }

    /**
     * Fragment-level editor listener: reports the event as handled only for IME_ACTION_DONE, so
     * any other action gets the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return (actionId == EditorInfo.IME_ACTION_DONE);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
