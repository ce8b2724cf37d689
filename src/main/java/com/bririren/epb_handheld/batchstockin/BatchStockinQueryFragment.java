/*
 * Drives the query screen of the batch stock-in flow. The user picks a source (PON, SPN or RNCRN)
 * in a spinner, then either scans or types a document ID or queries by a document-date range. When
 * the view is first built, the screen loads per-source settings from the server once. These decide
 * whether a scanned ID must carry a source-and-location prefix, and they supply the print-label
 * and partial flags handed to the next screen. Every server call runs in an AsyncTask that sends a
 * JSON body to a path under epbApplication.m_epbSetting.m_url and wraps the reply in an
 * EpbReturnObject, where status "S" means success; the UI is touched only while the fragment is
 * still attached. Matches open BatchStockinQueryListFragment, or, for a single scanned document,
 * an import call followed by BatchStockinEditFragment, each replacing this fragment on the back
 * stack.
 */
package com.bririren.epb_handheld.batchstockin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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
 * Serves as click listener for the two date buttons, Query and Back, and as the receiver of
 * list-of-values picks. The nested AsyncTask classes read and write this fragment's fields
 * directly, so the source code, the settings flags and the pending-task references are shared
 * state across all of them.
 */
public class BatchStockinQueryFragment extends Fragment implements View.OnClickListener
        , TextView.OnEditorActionListener, LovInterface {
    /**
     * Never read here except to pass it on unchanged to the list and edit fragments; it is set by
     * newInstance and restored from the arguments bundle in onCreateView.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Shown in the txtAPP_NAME label; nothing in this class assigns it, so the label is empty
     * unless this public field is set before the view is built.
     */
    public String sAPP_NAME = "";
    /**
     * Current source code. It starts as "PON", matching the first spinner entry, and is rewritten
     * by spinner selection and again by query(). It decides the table searched, the scan prefix
     * checked and which flag pair is forwarded to the next screen.
     */
    public String sSRC_CODE = "PON";

    private EpbApplication epbApplication;

    /**
     * Turns true only after the settings reply has been applied. onCreateView checks it, so a view
     * rebuilt on the same instance, for example when the back stack pops back to this screen, does
     * not fetch the settings again.
     */
    private boolean bInit = false;

    /**
     * Assigned only by this initializer and forwarded as is to the list and edit fragments.
     */
    private boolean bSCAN_FLG = false;

    /**
     * Per-source settings filled by GetSettingAsyncTask. SCANFORMAT makes findByDocId require and
     * strip a "<src>-<locId>-" prefix, while PRINTLABLE and PARTIAL are only forwarded to the next
     * fragment. PARTIAL starts true and is turned off only by an explicit "N" from the server.
     */
    private boolean bPON_SCANFORMAT = false;
    private boolean bPON_PRINTLABLE = false;
    private boolean bPON_PARTIAL = true;

    private boolean bSPN_SCANFORMAT = false;
    private boolean bSPN_PRINTLABLE = false;
    private boolean bSPN_PARTIAL = true;

    private boolean bRNCRN_SCANFORMAT = false;
    private boolean bRNCRN_PRINTLABLE = false;
    private boolean bRNCRN_PARTIAL = true;

    /**
     * Set by onLovComplete from list-of-values picks; the code shown here only stores them.
     */
    private String deptId = "";
    private String deptName = "";
    private String suppId = "";
    private String suppName = "";

    /**
     * Each request kind keeps its last task so a new request of that kind can cancel one still
     * running. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a reply
     * finishing after cancel does not reach the views.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findSuppAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        // Stores the id and name of a DEPT or SUPP pick. Any other type is ignored, as are source
        // and the three ref values. Only fields change here, not the views.
        if ("DEPT".equals(type)) {
            deptId = id;
            deptName = name;
        } else if ("SUPP".equals(type)) {
            suppId = id;
            suppName = name;
        }
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; state then
     * comes back through the arguments bundle.
     */
    public BatchStockinQueryFragment() {

    }

    /**
     * Puts both codes into the arguments bundle, which survives recreation, and into the fields as
     * well, so they are set even before onCreateView reads the bundle back.
     */
    public static BatchStockinQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        BatchStockinQueryFragment fragment = new BatchStockinQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The application object supplies the server base URL and the logged-in user's org,
        // location and user ids that every request below uses.
        epbApplication = (EpbApplication)getActivity().getApplication();
        // Reads the bundled values back, falling back to the current field value when a key is
        // absent.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.batchstockin_fragment_query, container, false);
        //Set Module Name
        TextView txtApp = (TextView)rootView.findViewById(R.id.txtAPP_NAME);
        txtApp.setText(sAPP_NAME);

        // Builds the source choices in the fixed order PON, SPN, RNCRN. These codes must match the
        // string comparisons in findByDocId and in every task, and the first one must match the
        // default of sSRC_CODE.
        Spinner spiner_src = (Spinner) rootView.findViewById(R.id.spinnerSRC);
        List<SrcEntity> srcList = new ArrayList<SrcEntity>();
        String po = getString(R.string.string_purchase_order);
        String sp = getString(R.string.string_shipment_planning);
        String rncrn = getString(R.string.string_customer_return_request);
        srcList.add(new SrcEntity("PON",po));
        srcList.add(new SrcEntity("SPN",sp));
        srcList.add(new SrcEntity("RNCRN",rncrn));

        // MyAdapter shows each entry's display name but returns the SrcEntity itself, which the
        // listener below and query() both cast back.
        spiner_src.setAdapter(new MyAdapter(getActivity(), srcList));
        spiner_src.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                SrcEntity srcEntitys = (SrcEntity) parent.getItemAtPosition(position);
                // Keeps sSRC_CODE in step with the spinner, so a scan made right after changing
                // the source uses the new code.
                sSRC_CODE = srcEntitys.getSrcCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText txtDOC_ID = (EditText)rootView.findViewById(R.id.txtDOC_ID);
        // Selecting all on focus lets the next scan or typed ID replace the previous one instead
        // of appending to it.
        txtDOC_ID.setSelectAllOnFocus(true);
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Reacts to the soft keyboard's Send or Done action and to a hardware Enter
                // release. The event is consumed even for blank input, but blank input starts no
                // lookup.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    String docId = txtDOC_ID.getText().toString();
                    if (!docId.isEmpty()) {
                        findByDocId(sSRC_CODE,docId);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Also catches a hardware Enter release directly on the field. The down event is ignored,
        // so one key press gives at most one lookup from this listener.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String docId = txtDOC_ID.getText().toString();
                    if (!docId.isEmpty()) {
                        // Any lookup already running is cancelled inside findByDocId, so only the
                        // latest request reaches the UI.
                        findByDocId(sSRC_CODE,docId);
                    }
                    return true;
                }
                return false;
            }
        });

        final EditText txtDocDateFrom = (EditText)rootView.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDocDateFrom,false);
        final EditText txtDocDateTo = (EditText)rootView.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDocDateTo,false);
        // Sets the initial range: the start text from EpbFunction.getTwoMonthDateStr and the end
        // text from getCurrentDateStr. QueryAsyncTask parses both with the 'YYYY-MM-DD' mask, so
        // these helpers and the pickers must produce that form.
        txtDocDateFrom.setText(EpbFunction.getTwoMonthDateStr());
        txtDocDateTo.setText(EpbFunction.getCurrentDateStr());

        Button btnDocDateFrom = (Button)rootView.findViewById(R.id.btnDOC_DATE_FROM);
        // The fragment itself is the click listener for all four buttons; onClick tells them apart
        // by view id.
        btnDocDateFrom.setOnClickListener(this);
        Button btnDocDateTo = (Button)rootView.findViewById(R.id.btnDOC_DATE_TO);
        btnDocDateTo.setOnClickListener(this);
        Button btnQuery = (Button)rootView.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button)rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Settings are fetched only while bInit is false. Any settings task still pending is
        // cancelled first, so only the newest reply sets the flags.
        if(!bInit){
            if(getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }
            // Reads org and location from the logged-in user, so m_epbInfo.m_epbUser must be
            // filled before this fragment is shown.
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a click from any other view that has this listener does nothing.
        int id = view.getId();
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
     * Opens a picker preset to today, not to the date already in the box. DatePicker reports a
     * zero-based month, hence month + 1: a picked month index of 2 becomes 3 in getDateStr.
     */
    private void setDocDateFrom() {
        final Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String dateStr = EpbFunction.getDateStr(year, month + 1, day);
                // Finds the box through the activity at the moment the date is confirmed, so the
                // fragment must still be attached then.
                EditText txtDocDateFrom = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDocDateFrom.setText(dateStr);
            }
        },
                year,
                month,
                day);
        datePickerDialog.show();
    }

    /**
     * Works like setDocDateFrom but writes the end-of-range box, with the same zero-based month
     * shift and the same preset to today.
     */
    private void setDocDateTo() {
        final Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String dateStr = EpbFunction.getDateStr(year, month + 1, day);
                EditText txtDocDateTo = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDocDateTo.setText(dateStr);
            }
        },
                year,
                month,
                day);
        datePickerDialog.show();
    }

    /**
     * Finishes the whole hosting activity, not only this fragment.
     */
    private void back() {
        getActivity().finish();
    }

    private void query() {
        // Cancels a query still in flight, so two quick taps on Query lead to one list screen.
        if(queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        // Rereads the spinner's current item instead of trusting sSRC_CODE alone, so the query
        // always matches what is shown.
        Spinner sSrc = (Spinner)getActivity().findViewById(R.id.spinnerSRC);
        SrcEntity srcEntity = (SrcEntity) sSrc.getSelectedItem();
        sSRC_CODE = srcEntity.getSrcCode();

        // The dates are passed as raw text; an empty box drops that bound from the SQL.
        String docDateFrom = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String docDateTo = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        queryAsyncTask = new QueryAsyncTask(sSRC_CODE, docDateFrom, docDateTo);
        queryAsyncTask.execute();
    }

    private void findDeptName(String deptId) {
        if(findDeptAsyncTask != null) {
            findDeptAsyncTask.cancel(true);
        }
        // FindAsyncTask's DEPT branch writes its result into txtDept and txtDeptName, found
        // through the activity, so those views must exist in the current layout or the lookup ends
        // in the error toast.
        findDeptAsyncTask = new FindAsyncTask(deptId, "DEPT");
        findDeptAsyncTask.execute();
    }

    private void findSuppName(String suppId) {
        if(findSuppAsyncTask != null) {
            findSuppAsyncTask.cancel(true);
        }
        // Same pattern for suppliers; the reply fills txtSuppName.
        findSuppAsyncTask = new FindAsyncTask(suppId, "SUPP");
        findSuppAsyncTask.execute();
    }

    private void findByDocId(String srcCode, String docId) {
        // Scan format applies only to the source being looked up. With source "PON" and locId
        // "L1", the scanned text "PON-L1-12345" loses its 7-character prefix and "12345" is
        // searched. Text without that prefix only shows a blocking dialog and starts no lookup.
        // With scan format off, the text is searched exactly as entered.
        if(("PON".equals(srcCode) && bPON_SCANFORMAT)
                || ("SPN".equals(srcCode) && bSPN_SCANFORMAT)
                ||("RNCRN".equals(srcCode) && bRNCRN_SCANFORMAT)) {
            if(docId.startsWith(srcCode+"-"+epbApplication.m_epbInfo.m_epbUser.locId+"-")){
                docId = docId.substring((srcCode+"-"+epbApplication.m_epbInfo.m_epbUser.locId+"-").length());
                if (findDocAsyncTask != null) {
                    findDocAsyncTask.cancel(true);
                }
                findDocAsyncTask = new FindDocAsyncTask(srcCode, docId);
                findDocAsyncTask.execute();
            }else {
                // The dialog cannot be dismissed by Back or by touching outside it; only OK closes
                // it, and OK refocuses the ID box ready for the next scan.
                final EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                String title = getString(R.string.string_information);
                String message = getString(R.string.string_check_scan_format);
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                ControlUtil.editTextGetFocus(txtDOC_ID);
                            }
                        }).create().show();
            }
        } else {
            if (findDocAsyncTask != null) {
                findDocAsyncTask.cancel(true);
            }
            // With scan format off there is no prefix rule, so even an ID that happens to start
            // with "<src>-<locId>-" is searched whole.
            findDocAsyncTask = new FindDocAsyncTask(srcCode, docId);
            findDocAsyncTask.execute();
        }
    }

    private void setEnablement(boolean isEnable) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes only the IME Done action so the keyboard's default handling is skipped for it;
        // every other action is left to the system.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the NAME of one active record by id. Type "DEPT" reads EP_DEPT and "SUPP" reads
     * supplier, both filtered by the user's ORG_ID and STATUS_FLG 'A'. onPostExecute also handles
     * an "EMP" type for the employee fields. The found name goes straight into the matching
     * TextView, and focus moves on to the next input.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String execPath = epbApplication.m_epbSetting.m_url + "getData";
                String strSql = null;
                // Single quotes are doubled so the values sit inside SQL string literals: D'1
                // becomes D''1.
                if ("DEPT".equals(type)) {
                    strSql  =  "select NAME from EP_DEPT where ORG_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and DEPT_ID = '" +
                            value.replace("'", "''") + "'";
                } else if ("SUPP".equals(type)) {
                    strSql  =  "select NAME from supplier where ORG_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and SUPP_ID = '" +
                            value.replace("'", "''") + "'";
                }

                // The request body is {"data":{"sql":...}} sent to the getData endpoint; every
                // query task in this class uses the same shape.
                JSONObject data = new JSONObject();
                data.put("sql",strSql);

                JSONObject jObj = new JSONObject();
                jObj.put("data",data);

                String ret = HttpClient.invoke(execPath, jObj.toString());
                // A null or empty reply becomes status "F" with the no-network message, so
                // onPostExecute never has to parse it.
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                // The whole reply is kept in object, and status and message are copied out. A
                // reply missing either key throws and lands in the catch below.
                JSONObject jsonObject = new JSONObject(ret);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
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
            // Shows the shared progress dialog. Each onPostExecute dismisses it first, before the
            // attachment check, so it also goes away when the fragment has been detached in the
            // meantime.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran; in that case the
                // reply is only logged and dropped.
                if(getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    String title = getString(R.string.string_information);
                    String okText = getString(R.string.string_ok);
                    if ("DEPT".equals(type)) {
                        final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                        TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                        // A non-success reply shows the server's message, and acknowledging it
                        // returns focus to the department box.
                        if(!"S".equals(result.status)){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    }).create().show();
                            return;
                        }
                        JSONObject object = (JSONObject)result.object;
                        // Rows are expected under data.item. Only the first row's NAME is used,
                        // and a missing NAME gives an empty label.
                        JSONArray jsonArray = object.getJSONObject("data").getJSONArray("item");
                        if (jsonArray.length() < 1) {
                            String message = getString(R.string.string_message_no_dept);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okText,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    }).create().show();
                            return;
                        } else {
                            JSONObject recObj = jsonArray.getJSONObject(0);
                            String name = recObj.optString("NAME","");
                            txtDeptName.setText(name);
                            // On success, focus moves on to the employee box. Employee success
                            // then moves it to the supplier box, giving an entry order of
                            // department, employee, supplier.
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtEmp));
                            return;
                        }
                    } else if ("EMP".equals(type)) {
                        // The "EMP" reply is handled like DEPT but uses txtEmp and txtEmpName,
                        // with its own not-found message.
                        final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                        TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                        if(!"S".equals(result.status)){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okText,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    }).create().show();
                            return;
                        }
                        JSONObject object = (JSONObject)result.object;
                        JSONArray jsonArray = object.getJSONObject("data").getJSONArray("item");
                        if (jsonArray.length() < 1) {
                            String message = getString(R.string.string_message_no_emp);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okText,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    }).create().show();
                            return;
                        } else {
                            JSONObject recObj = jsonArray.getJSONObject(0);
                            String name = recObj.optString("NAME","");
                            txtEmpName.setText(name);
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtSupp));
                            return;
                        }
                    } else if ("SUPP".equals(type)) {
                        // Supplier is the last box in the chain, so success sets the name without
                        // moving focus.
                        final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                        TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                        if(!"S".equals(result.status)){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okText,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    }).create().show();
                            return;
                        }
                        JSONObject object = (JSONObject)result.object;
                        JSONArray jsonArray = object.getJSONObject("data").getJSONArray("item");
                        if (jsonArray.length() < 1) {
                            String message = getString(R.string.string_message_no_supp);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okText,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    }).create().show();
                            return;
                        } else {
                            JSONObject recObj = jsonArray.getJSONObject(0);
                            String name = recObj.optString("NAME","");
                            txtSuppName.setText(name);
                            return;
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
     * Lists documents of the chosen source that belong to the user's organisation and have
     * STATUS_FLG 'E', optionally bounded by document date, ordered newest first and then by
     * DOC_ID. The SQL text is kept in strSql so it can be handed to the list fragment together
     * with the rows.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String srcCode;
        private final String docDateFrom;
        private final String docDateTo;
        private String strSql;

        private QueryAsyncTask(String srcCode, String docDateFrom, String docDateTo) {
            this.srcCode = srcCode;
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String execPath = epbApplication.m_epbSetting.m_url + "getData";
                String tableName;
                // Any source code other than PON or SPN maps to RNCRMAS.
                if ("PON".equals(srcCode)) {
                    tableName = "POMAS";
                } else if ("SPN".equals(srcCode)) {
                    tableName = "SPMAS";
                } else {
                    tableName = "RNCRMAS";
                }

                strSql  =  "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from " +
                        tableName + " where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") +
                        "' and STATUS_FLG = 'E'";
                // Each bound is added only when its box is non-empty, and both bounds are
                // inclusive; the text is converted server-side with to_date and the 'YYYY-MM-DD'
                // mask.
                if (!"".equals(docDateFrom)) {
                    strSql  =  strSql + " and DOC_DATE >= to_date('" + docDateFrom + "','YYYY-MM-DD')";
                }
                if (!"".equals(docDateTo)) {
                    strSql  =  strSql + " and DOC_DATE <= to_date('" + docDateTo + "','YYYY-MM-DD')";
                }
                strSql  =  strSql + "order by DOC_DATE desc ,DOC_ID";

                JSONObject data = new JSONObject();
                data.put("sql",strSql);

                JSONObject jObj = new JSONObject();
                jObj.put("data",data);

                // HttpClient.invoke blocks, which is why it runs here in doInBackground and not on
                // the UI thread.
                String ret = HttpClient.invoke(execPath, jObj.toString());
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(ret);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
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
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // A failure shows the server message as a toast and leaves the user on this
                    // screen.
                    if(!"S".equals(result.status)){
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    JSONObject object = (JSONObject)result.object;
                    JSONArray jsonArray = object.getJSONObject("data").getJSONArray("item");
                    // Each row becomes a BatchStockinDocumentItem through getDocumentItem; a reply
                    // with no rows only shows a toast.
                    if (jsonArray.length() >= 1) {
                        List<BatchStockinDocumentItem> list = new ArrayList<BatchStockinDocumentItem>();
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            list.add(BatchStockinDocumentItem.getDocumentItem(jsonArray.getJSONObject(i)));

                        }
                        // The list fragment receives the rows, the SQL that produced them, and the
                        // flag pair chosen by srcCode, the source this query ran for; sSRC_CODE is
                        // copied from the field.
                        BatchStockinQueryListFragment fragment = BatchStockinQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, list, strSql);
                        fragment.sSRC_CODE = sSRC_CODE;
                        fragment.bSCAN_FLG = bSCAN_FLG;
                        if("PON".equals(srcCode)) {
                            fragment.bPRINTLABLE = bPON_PRINTLABLE;
                            fragment.bPARTIAL = bPON_PARTIAL;
                        }else if("SPN".equals(srcCode)){
                            fragment.bPRINTLABLE = bSPN_PRINTLABLE;
                            fragment.bPARTIAL = bSPN_PARTIAL;
                        }else{
                            fragment.bPRINTLABLE = bRNCRN_PRINTLABLE;
                            fragment.bPARTIAL = bRNCRN_PARTIAL;
                        }
                        // Replaces this fragment in the activity container and adds the step to
                        // the back stack, so Back returns to this query screen on the same
                        // instance.
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, fragment, "queryListFragment");
                        fragmentTransaction.addToBackStack(null);fragmentTransaction.commit();
                        return;
                    } else {
                        Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
                        return;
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
     * Reads nine app settings in one round trip. Each column calls ep_sysutl.get_app_str_setting
     * with org, location, app code and a setting key, and selecting from dual yields a single row.
     * The columns are named after the keys so onPostExecute can read them by name.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId, String locId, String appCode){
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String execPath = epbApplication.m_epbSetting.m_url + "getData";

                // replaceAll with a bare quote pattern doubles quotes just as replace would, since
                // neither the pattern nor the replacement contains regex or group characters.
                String strSql = "select "+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','PON_SCANFORMAT') as PON_SCANFORMAT,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','PON_PRINTLABLE') as PON_PRINTLABLE,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','PON_PARTIAL') as PON_PARTIAL,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','SPN_SCANFORMAT') as SPN_SCANFORMAT,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','SPN_PRINTLABLE') as SPN_PRINTLABLE,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','SPN_PARTIAL') as SPN_PARTIAL,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','RNCRN_SCANFORMAT') as RNCRN_SCANFORMAT,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','RNCRN_PRINTLABLE') as RNCRN_PRINTLABLE,"+
                        "ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+locId.replaceAll("'", "''")+"','"+appCode.replaceAll("'", "''")+"','RNCRN_PARTIAL') as RNCRN_PARTIAL"+
                        " from dual";

                JSONObject data = new JSONObject();
                data.put("sql",strSql );

                JSONObject jObj = new JSONObject();
                jObj.put("data", data);

                String ret = HttpClient.invoke(execPath, jObj.toString());
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(ret);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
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
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // Without settings the screen cannot decide on scan format, so a failure
                    // closes the whole activity after the toast.
                    if(!"S".equals(result.status)){
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                        return;
                    }

                    JSONObject jObj = (JSONObject)result.object;
                    JSONObject data = jObj.getJSONObject("data");

                    JSONArray jsonArray = data.getJSONArray("item");
                    int len = jsonArray.length();
                    // Every row rewrites all nine flags. With the one row from dual that row
                    // decides; with no rows the defaults stay in place.
                    for(int i = 0;i<len;i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        // SCANFORMAT and PRINTLABLE are true only for exactly "Y", while PARTIAL
                        // is false only for exactly "N". A setting that comes back empty therefore
                        // gives scan format off, print label off and partial on.
                        String sSCANFORMAT = item.optString("PON_SCANFORMAT","");
                        if("Y".equals(sSCANFORMAT)){
                            bPON_SCANFORMAT = true;
                        }else{
                            bPON_SCANFORMAT = false;
                        }
                        String sPRINTLABLE = item.optString("PON_PRINTLABLE","");
                        if("Y".equals(sPRINTLABLE)){
                            bPON_PRINTLABLE = true;
                        }else{
                            bPON_PRINTLABLE = false;
                        }
                        String sPARTIAL =  item.optString("PON_PARTIAL","");
                        if("N".equals(sPARTIAL)){
                            bPON_PARTIAL = false;
                        }else{
                            bPON_PARTIAL = true;
                        }

                        sSCANFORMAT = item.optString("SPN_SCANFORMAT","");
                        if("Y".equals(sSCANFORMAT)){
                            bSPN_SCANFORMAT = true;
                        }else{
                            bSPN_SCANFORMAT = false;
                        }
                        sPRINTLABLE = item.optString("SPN_PRINTLABLE","");
                        if("Y".equals(sPRINTLABLE)){
                            bSPN_PRINTLABLE = true;
                        }else{
                            bSPN_PRINTLABLE = false;
                        }
                        sPARTIAL =  item.optString("SPN_PARTIAL","");
                        if("N".equals(sPARTIAL)){
                            bSPN_PARTIAL = false;
                        }else{
                            bSPN_PARTIAL = true;
                        }

                        sSCANFORMAT = item.optString("RNCRN_SCANFORMAT","");
                        if("Y".equals(sSCANFORMAT)){
                            bRNCRN_SCANFORMAT = true;
                        }else{
                            bRNCRN_SCANFORMAT = false;
                        }
                        sPRINTLABLE = item.optString("RNCRN_PRINTLABLE","");
                        if("Y".equals(sPRINTLABLE)){
                            bRNCRN_PRINTLABLE = true;
                        }else{
                            bRNCRN_PRINTLABLE = false;
                        }
                        sPARTIAL =  item.optString("RNCRN_PARTIAL","");
                        if("N".equals(sPARTIAL)){
                            bRNCRN_PARTIAL = false;
                        }else{
                            bRNCRN_PARTIAL = true;
                        }
                    }
                    setEnablement(true);
                    // bInit is set only here, after every flag is in place. A reply dropped
                    // because the fragment was detached leaves it false, and the fetch is repeated
                    // the next time the view is created.
                    bInit = true;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
    /**
     * Looks up a document by its exact DOC_ID within the user's location and STATUS_FLG 'E', in
     * the table for srcCode. This filters by LOC_ID, whereas the date query filters by ORG_ID.
     * strSql is kept so the list screen receives the same SQL when there are several matches.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String srcCode;
        private final String docId;
        private String strSql;

        private FindDocAsyncTask(String srcCode, String docId) {
            this.srcCode = srcCode;
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String execPath = epbApplication.m_epbSetting.m_url + "getData";
                if ("PON".equals(srcCode)) {
                    // The three branches differ only in the table name, with the same fall-through
                    // to RNCRMAS for any other code that QueryAsyncTask uses.
                    strSql  =  "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from POMAS where LOC_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and DOC_ID = '" +
                            docId.replace("'", "''") + "' and STATUS_FLG = 'E'";
                } else if ("SPN".equals(srcCode)) {
                    strSql  =  "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from SPMAS where LOC_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and DOC_ID = '" +
                            docId.replace("'", "''") + "' and STATUS_FLG = 'E'";
                } else {
                    strSql  =  "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from RNCRMAS where LOC_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and DOC_ID = '" +
                            docId.replace("'", "''") + "' and STATUS_FLG = 'E'";
                }

                JSONObject data = new JSONObject();
                data.put("sql",strSql);

                JSONObject jObj = new JSONObject();
                jObj.put("data",data);

                String ret = HttpClient.invoke(execPath, jObj.toString());
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(ret);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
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
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // On failure the ID box is refocused with its text selected, so the next scan
                    // or keystroke replaces it.
                    if(!"S".equals(result.status)){
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        EditText txtDocId = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                        txtDocId.requestFocus();
                        txtDocId.selectAll();
                        return;
                    }

                    JSONObject object = (JSONObject)result.object;
                    JSONArray jsonArray = object.getJSONObject("data").getJSONArray("item");
                    // The box is cleared once at least one match exists, before choosing between
                    // the single-match and multiple-match paths.
                    if (jsonArray.length() >= 1) {
                        ((EditText)getActivity().findViewById(R.id.txtDOC_ID)).setText("");
                        List<BatchStockinDocumentItem> list = new ArrayList<BatchStockinDocumentItem>();
                        int len = jsonArray.length();
                        // A single match skips the list: EditStartAsyncTask imports the document
                        // and opens the edit screen, and any earlier import still pending is
                        // cancelled.
                        if (len == 1) {
                            BatchStockinDocumentItem docItem = BatchStockinDocumentItem.getDocumentItem(jsonArray.getJSONObject(0));
                            if(editStartAsyncTask != null) {
                                editStartAsyncTask.cancel(true);
                            }
                            editStartAsyncTask = new EditStartAsyncTask(docItem);
                            editStartAsyncTask.execute();
                            return;
                        } else {
                            // Several rows with the same DOC_ID for this location open the list
                            // screen, just as a date query would.
                            for (int i = 0; i < len; i++) {
                                list.add(BatchStockinDocumentItem.getDocumentItem(jsonArray.getJSONObject(i)));
                            }
                            BatchStockinQueryListFragment fragment = BatchStockinQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, list, strSql);
                            fragment.bSCAN_FLG = bSCAN_FLG;
                            fragment.sSRC_CODE = sSRC_CODE;
                            // The flag pair follows srcCode, the source this lookup was run
                            // against.
                            if("PON".equals(srcCode)) {
                                fragment.bPRINTLABLE = bPON_PRINTLABLE;
                                fragment.bPARTIAL = bPON_PARTIAL;
                            }else if("SPN".equals(srcCode)){
                                fragment.bPRINTLABLE = bSPN_PRINTLABLE;
                                fragment.bPARTIAL = bSPN_PARTIAL;
                            }else{
                                fragment.bPRINTLABLE = bRNCRN_PRINTLABLE;
                                fragment.bPARTIAL = bRNCRN_PARTIAL;
                            }
                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, fragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);fragmentTransaction.commit();
                            return;
                        }
                    } else {
                        // No matching row leaves the scanned text in place but selected, so a
                        // rescan overwrites it.
                        Toast.makeText(getActivity(), "No document found", Toast.LENGTH_LONG).show();
                        EditText txtDocId = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                        txtDocId.requestFocus();
                        txtDocId.selectAll();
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
     * Calls the importHH7 endpoint with type IMPORT_HHBSTOCKIN, the user's identity, sSRC_CODE as
     * ref1, and the document's DOC_ID and REC_KEY; empty ref2 to ref4 are sent explicitly. A
     * success reply carries the record under data.bill, which HH7_MAS.getBill turns into the model
     * for BatchStockinEditFragment.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BatchStockinDocumentItem documentItem;

        private EditStartAsyncTask(BatchStockinDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String execPath = epbApplication.m_epbSetting.m_url + "importHH7";
                JSONObject data = new JSONObject();
                data.put("appCode",sAPP_CODE);
                data.put("type","IMPORT_HHBSTOCKIN");
                // ref1 reads the sSRC_CODE field when the task runs.
                data.put("ref1",sSRC_CODE);
                data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("srcDocId",documentItem.docId);
                data.put("srcRecKey",documentItem.recKey);
                data.put("ref2","");
                data.put("ref3","");
                data.put("ref4","");

                JSONObject jObj = new JSONObject();
                jObj.put("data", data);

                String ret = HttpClient.invoke(execPath, jObj.toString());
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(ret);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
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
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // Only status "S" opens the edit screen; otherwise the server message is shown
                    // and the user stays here with the ID box already cleared.
                    if ("S".equals(result.status)) {
                        JSONObject object = (JSONObject)result.object;
                        JSONObject data = object.getJSONObject("data");
                        // A success reply without data.bill throws a JSON error, which the catch
                        // turns into a toast.
                        JSONObject item = data.getJSONObject("bill");
                        HH7_MAS hh7MAS = HH7_MAS.getBill(item);
                        BatchStockinEditFragment fragment = BatchStockinEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7MAS);
                        fragment.bSCAN_FLG = bSCAN_FLG;
                        // Picks the flag pair by the sSRC_CODE field, with the same fall-through
                        // to the RNCRN pair for any other code.
                        if("PON".equals(sSRC_CODE)) {
                            fragment.bPRINTLABLE = bPON_PRINTLABLE;
                            fragment.bPARTIAL = bPON_PARTIAL;
                        }else if("SPN".equals(sSRC_CODE)){
                            fragment.bPRINTLABLE = bSPN_PRINTLABLE;
                            fragment.bPARTIAL = bSPN_PARTIAL;
                        }else{
                            fragment.bPRINTLABLE = bRNCRN_PRINTLABLE;
                            fragment.bPARTIAL = bRNCRN_PARTIAL;
                        }
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // The edit screen is tagged "editFragment" and put on the back stack, so
                        // Back from editing returns here.
                        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, fragment, "editFragment");
                        fragmentTransaction.addToBackStack(null);fragmentTransaction.commit();
                        return;
                    } else {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        return;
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
     * Callback shape for a host that receives a Uri; nothing in this class calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Spinner adapter over the fixed SrcEntity list. Each row shows getName, while getItem hands
     * back the SrcEntity itself so listeners can read its code.
     */
    public class MyAdapter extends BaseAdapter {
        private List<SrcEntity> list = null;
        private Context context = null;

        public MyAdapter(Context context, List<SrcEntity> list) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; because the list never changes, ids stay stable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView lv = null;
            LayoutInflater lif = LayoutInflater.from(this.context);
            // Recycled rows reuse the ListItemView holder stored in the view tag, so findViewById
            // runs only when a row is first inflated. Inflating with a null parent ignores any
            // layout parameters set on the root of spinner_src_item.
            if (convertView == null) {
                convertView = lif.inflate(R.layout.spinner_src_item,
                        null);
                lv = new ListItemView();
                lv.txtNAME = (TextView) convertView.findViewById(R.id.txtNAME);

                convertView.setTag(lv);
            } else {
                lv = (ListItemView) convertView.getTag();
            }

            lv.txtNAME.setText(list.get(position).getName());
            return convertView;
        }

        /**
         * Holder for the single name TextView of a spinner row.
         */
        public final class ListItemView {
            public TextView txtNAME;
        }
    }

}
