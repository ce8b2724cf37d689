/*
 * Shows the pick-pack search screen and turns what the user enters into SQL text that is sent as
 * JSON to the server's getData endpoint; the replies decide which screen comes next. A document id
 * entered with Enter runs an exact lookup: one match goes straight to its source documents,
 * several matches open a result list. The Query button runs a filtered search by date range,
 * partial document id, sale type and the pack checkbox. Each request runs in its own AsyncTask,
 * which shows a progress dialog, disables the main controls, and restores them when it finishes.
 * On first creation the configured printers are fetched and a chooser may be shown.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LovInterface so the sale-type list screen can hand its choice back through
 * onLovComplete. The click and editor listeners are this fragment itself.
 */
public class PickPackQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
        LovInterface {

    /**
     * Set directly by newInstance. Only APP_CODE is also stored in the arguments bundle, so
     * sHH_TYPE is carried only by this field.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Written into the header text view each time the view is created; this class only reads it.
     */
    public String sAPP_NAME = "";

    private EpbApplication epbApplication;


    /**
     * Stays false until a printer lookup finishes successfully. While it is false, every
     * onCreateView starts a printer lookup. Once it is true, coming back from the back stack skips
     * the lookup.
     */
    private boolean bInit = false;
    private boolean bDefault = false;


    /**
     * Current sale type filter. It lives on the fragment instance, so it outlasts the view when a
     * child fragment replaces this one. It is copied into the text box when the view is built, and
     * query() reads it back from the box.
     */
    private String sSALETYPE_ID = "";
    /**
     * One task reference per lookup kind, so starting a lookup cancels only an earlier lookup of
     * the same kind.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findSuppAsyncTask = null;

    /**
     * Each reference is kept so the next start of the same kind can cancel a still-running task. A
     * cancelled AsyncTask does not reach onPostExecute, so the newer task is the one that
     * dismisses the progress dialog and re-enables the controls.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private QueryPickSrcDocAsyncTask queryPickSrcDocAsyncTask = null;
    private GetPrinterAsyncTask getPrinterAsyncTask = null;


    /**
     * Only results of type SALETYPE are used; other types are ignored. Only the field is set here,
     * because this fragment's view is replaced by the list screen when the callback fires. The
     * text box picks up the value when onCreateView runs again.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1,
                              String ref2, String ref3) {
        if ("SALETYPE".equals(type)) {
            sSALETYPE_ID = id;
        }
    }

    /**
     * APP_CODE goes both into the arguments bundle and into the field, so onCreateView can fall
     * back to the field if the bundle lacks it.
     */
    public static PickPackQueryFragment newInstance(String APP_CODE, String HH_TYPE) {
        PickPackQueryFragment fragment = new PickPackQueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", APP_CODE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // Needs the fragment to be attached. The shared application object supplies the server
        // URL, the pad flag and the logged-in user's org and location.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The two-argument getString keeps the current field value when the bundle has no APP_CODE
        // key.
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        // padFlg chooses the layout. Both layouts must define every id looked up below, because
        // the results are used without null checks.
        if (epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.pickpack_fragment_query_pad, container, false);
        } else {
            view = inflater.inflate(R.layout.pickpack_fragment_query, container, false);
        }


        TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(sAPP_NAME);

        // Selecting all text on focus lets a new scan or typed id replace the previous one, which
        // stays in the box after a failed lookup.
        final EditText txtDocId = (EditText) view.findViewById(R.id.txtDOC_ID);
        txtDocId.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtDocId);
        txtDocId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's Send or Done action, or a hardware Enter on key-up.
                // Returning true consumes the event so the keyboard does not also act on it.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findByDocId();
                    return true;
                }
                return false;
            }
        });

        // A key listener as well, for hardware Enter that reaches the view as a raw key event. If
        // both listeners fire for one press, the second findByDocId call cancels the task started
        // by the first and starts its own.
        txtDocId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findByDocId();
                    return true;
                }
                return false;
            }
        });

        // The date boxes are disabled so they change only through the date picker buttons. This
        // keeps their text in the form that the SQL to_date calls expect.
        EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // Prefilled from EpbFunction helpers each time the view is built, so picked dates do not
        // carry over when the view is recreated.
        txtDOC_DATE_FROM.setText(EpbFunction.getOneMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        ((Button) view.findViewById(R.id.btnDOC_DATE_FROM)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDOC_DATE_TO)).setOnClickListener(this);

        // Disabled for the same reason: the value comes only from the list picker or is emptied by
        // the clear button.
        final EditText txtSALETYPE_ID = (EditText) view.findViewById(R.id.txtSALETYPE_ID);
        ControlUtil.setEditTextEnable(txtSALETYPE_ID, false);

        ((Button) view.findViewById(R.id.btnSALETYPE_CLEAR)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnSALETYPE)).setOnClickListener(this);

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnEnquiry = (Button) view.findViewById(R.id.btnEnquiry);
        btnEnquiry.setOnClickListener(this);

        Button btnPrinter = (Button) view.findViewById(R.id.btnPrinter);
        btnPrinter.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Posting the write defers it until the current view setup is done. The box then shows the
        // value onLovComplete stored, even after the view was recreated.
        txtSALETYPE_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSALETYPE_ID.setText(sSALETYPE_ID);
            }
        });

        // Guarded by bInit so the printer check runs only until one lookup succeeds.
        if (!bInit) {
            final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            // Loads the saved printer into a static field on PickPackActivity, shared with other
            // pick-pack screens. An empty default means none has been saved.
            PickPackActivity.printerName = prefs.getString("PICKPACK_PRINTER", "");

            if (getPrinterAsyncTask != null) {
                getPrinterAsyncTask.cancel(true);
            }
            // check=true: the chooser appears only when no printer is saved, or when the saved one
            // is not in the configured list.
            getPrinterAsyncTask = new GetPrinterAsyncTask(true, epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getPrinterAsyncTask.execute();
        }

        return view;
    }

    /**
     * Called from the Printer button. It runs the lookup with check=false, so the chooser opens
     * whenever at least one printer is configured.
     */
    private void printer(boolean bSkip) {
        if (getPrinterAsyncTask != null) {
            getPrinterAsyncTask.cancel(true);
        }
        getPrinterAsyncTask = new GetPrinterAsyncTask(false, epbApplication.m_epbInfo.m_epbUser.orgId,
                epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
        getPrinterAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Only buttons registered in onCreateView reach here.
        int i = v.getId();
        if (i == R.id.btnDOC_DATE_FROM) {
            setDocDateFrom();

        } else if (i == R.id.btnDOC_DATE_TO) {
            setDocDateTo();

        } else if (i == R.id.btnSALETYPE) {

            // This fragment is passed as the callback and SALETYPE as the type. That type is the
            // only one onLovComplete acts on.
            Fragment fragment = LovFragment.newInstance(this, epbApplication, "SALETYPE", "SALETYPE", "");

            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Replaces the whole activity container and adds the change to the back stack.
            // Pressing back returns here and rebuilds the view through onCreateView.
            fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, fragment, "lovFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (i == R.id.btnSALETYPE_CLEAR) {
            // Clears both the box and the field. query() reads the box, so both must be empty for
            // the next query to drop the sale type filter.
            final EditText txtSALETYPE_ID = (EditText) getActivity().findViewById(R.id.txtSALETYPE_ID);
            txtSALETYPE_ID.setText("");
            sSALETYPE_ID = "";
        } else if (i == R.id.btnQuery) {
            query();
        } else if (i == R.id.btnEnquiry) {
            enquiry();
        } else if (i == R.id.btnPrinter) {
            printer(false);
        } else if (i == R.id.btnBack) {
            back();
        }
    }

    /**
     * The dialog always opens on today's date, not on the date already in the box.
     */
    private void setDocDateFrom() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, so the +1 is needed. Picking March gives
                // monthOfYear 2, which is passed to getDateStr as 3.
                final String selectedDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                // The view is looked up through the activity when the date is chosen, because the
                // local from onCreateView is not in scope here.
                EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(selectedDate);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final String selectedDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                // Same conversion as the from date. The result must suit the YYYY-MM-DD mask used
                // in QueryAsyncTask.
                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(selectedDate);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Finishes the whole activity instead of popping one back-stack entry.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Collects the filters from the current view. Document id and sale type are trimmed; the date
     * texts are passed unchanged.
     */
    private void query() {
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        EditText txtSALETYPE_ID = (EditText) getActivity().findViewById(R.id.txtSALETYPE_ID);
        CheckBox chkPACK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPACK_FLG);

        String sDOC_ID = txtDOC_ID.getText().toString().trim();
        String sDOC_DATE_FROM = txtDOC_DATE_FROM.getText().toString();
        String sDOC_DATE_TO = txtDOC_DATE_TO.getText().toString();
        // Refreshes the field from the box, so the box is what the query uses.
        sSALETYPE_ID = txtSALETYPE_ID.getText().toString().trim();
        // The checkbox becomes Y or N. With N, only picks without a pack completion date are
        // searched; with Y, no pack filter is added.
        String sPACK_FLG = (chkPACK_FLG.isChecked()) ? "Y" : "N";
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        // The filters are copied into the task when it is built, so later edits to the screen do
        // not affect a query already running.
        queryAsyncTask = new QueryAsyncTask(sDOC_ID, sDOC_DATE_FROM, sDOC_DATE_TO, sSALETYPE_ID, sPACK_FLG);
        queryAsyncTask.execute();
    }

    /**
     * Toggles the document id box and the Query and Back buttons together. Tasks call it with
     * false before they run and with true when they finish.
     */
    private void setEnablement(boolean flg) {
        // A task may finish after the fragment is detached, when there is no activity to search.
        if (getActivity() == null) return;

        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        // The box is missing once another fragment has replaced this view. In that case the method
        // returns before the button lookups, which would otherwise fail.
        if (txtDOC_ID == null) return;
        txtDOC_ID.setEnabled(flg);

        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(flg);

        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(flg);
    }

    /**
     * Opens the enquiry screen in the same container and adds it to the back stack, like the list
     * screens.
     */
    private void enquiry() {

        Fragment fragment = PickPackEnquiryMainFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, fragment, "pickPackEnquiryMainFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Reached from the document id box's Enter handling. An empty or all-space id does nothing, so
     * no request is sent.
     */
    private void findByDocId() {
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        CheckBox chkPACK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPACK_FLG);
        String sDOC_ID = txtDOC_ID.getText().toString().trim();


        if (sDOC_ID.isEmpty()) {
            return;
        }
        String sPACK_FLG = (chkPACK_FLG.isChecked()) ? "Y" : "N";
        if (findDocAsyncTask != null) {
            findDocAsyncTask.cancel(true);
        }
        findDocAsyncTask = new FindDocAsyncTask(sDOC_ID, sPACK_FLG);
        findDocAsyncTask.execute();
    }

    /**
     * The fragment's own editor-action handler reports only Done as handled. The document id box
     * has its own anonymous listener instead.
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
     * Looks up the NAME of a department or supplier within the user's org and writes it beside the
     * matching input. On success it moves focus to the next input; on failure it shows a dialog
     * that returns focus to the input.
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

            EpbReturnObject epbReturnObject = null;
            try {
                // Every task posts to the same getData endpoint with a body of the form
                // {"data":{"sql":"..."}}. The reply must hold status and message keys.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;

                // type selects the table. Single quotes are doubled so a value keeps its quotes
                // inside the SQL literal: O'Brien becomes O''Brien.
                if ("DEPT".equals(type)) {
                    sql = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") +
                            "' and STATUS_FLG = 'A' and DEPT_ID = '" + value.replace("'", "''") + "'";

                } else if ("SUPP".equals(type)) {
                    sql = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") +
                            "' and STATUS_FLG = 'A' and SUPP_ID = '" + value.replace("'", "''") + "'";

                }

                JSONObject jsonDATA = new JSONObject();
                jsonDATA.put("sql", sql);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", jsonDATA);
                String invokeRet = HttpClient.invoke(url, jsonRequest.toString());
                // If no return from network
                if (invokeRet == null || "".equals(invokeRet)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject objRet = new JSONObject(invokeRet);
                // getString throws when the key is absent. The catch below then turns that into a
                // failure status carrying the exception text.
                String status = EpbFunction.getString(objRet.getString("status"));
                String message = EpbFunction.getString(objRet.getString("message"));

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = objRet;

            } catch (Throwable e) {
                // Catching Throwable means network, JSON and any other errors all come back as
                // status F with the exception message, never as a thrown error.
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the dialog and disabled
            // controls appear before any network work.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                // Dismissed first so that no branch below leaves the dialog on screen.
                ProgressDialogUtil.dismissProgressDialog();

                // if Main Activity had been destroyed then do nothing
                if (getActivity() == null) {
                    // With no activity there are no views or dialogs to update, so the result is
                    // dropped. The finally block still calls setEnablement, which returns early.
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    final String mess = getString(R.string.string_information);
                    final String ok = getString(R.string.string_ok);

                    // Only the DEPT, EMP and SUPP results are handled; any other type only
                    // re-enables the controls.
                    if ("DEPT".equals(type)) {

                        final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                        // Any status other than S counts as failure. The dialog cannot be
                        // dismissed by tapping outside it, so the user must press OK, which puts
                        // focus back on the department box.
                        if (!"S".equals(epbReturnObject.status)) {
                            new android.app.AlertDialog.Builder(getActivity()).setCancelable(false).
                                    setTitle(mess).setMessage(epbReturnObject.message).setIcon(R.drawable.info).
                                    setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    }).create().show();
                        } else {
                            // Rows arrive in data.item. Only the first row's NAME is used, and it
                            // falls back to empty when the column is missing.
                            JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                            // If dept in ep_dept exists
                            if (jsonArray.length() >= 1) {
                                String deptName = jsonArray.getJSONObject(0).optString("NAME", "");
                                TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                                txtDeptName.setText(deptName);
                                // A found department moves focus to the employee box, continuing
                                // the department, employee, supplier entry order.
                                ControlUtil.editTextGetFocus(((EditText) getActivity().findViewById(R.id.txtEmp)));
                                // else if to say dept doesn't exists in ep_dept
                            } else {
                                // A successful reply with zero rows means the code does not exist,
                                // which is reported separately from a server failure.
                                String noDeptMess = getString(R.string.string_message_no_dept);
                                new android.app.AlertDialog.Builder(getActivity()).setCancelable(false).
                                        setTitle(mess).setMessage(noDeptMess).setIcon(R.drawable.info).
                                        setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtDept);
                                            }
                                        }).create().show();
                            }
                        }

                    } else if ("EMP".equals(type)) {
                        // Same pattern as DEPT. A found employee moves focus on to the supplier
                        // box.
                        final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                        if (!"S".equals(epbReturnObject.status)) {
                            new android.app.AlertDialog.Builder(getActivity()).setCancelable(false).
                                    setTitle(mess).setMessage(epbReturnObject.message).setIcon(R.drawable.info).
                                    setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    }).create().show();
                        } else {
                            JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                            // If emp exists
                            if (jsonArray.length() >= 1) {
                                String empName = jsonArray.getJSONObject(0).optString("NAME", "");
                                TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                                txtEmpName.setText(empName);
                                ControlUtil.editTextGetFocus(((EditText) getActivity().findViewById(R.id.txtSupp)));
                                // else if to say emp doesn't exist
                            } else {
                                String noEmpMess = getString(R.string.string_message_no_emp);
                                new android.app.AlertDialog.Builder(getActivity()).setCancelable(false).
                                        setTitle(mess).setMessage(noEmpMess).setIcon(R.drawable.info).
                                        setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        }).create().show();
                            }

                        }
                    } else if ("SUPP".equals(type)) {
                        // Same pattern, except that a found supplier is the last input, so focus
                        // does not move.
                        final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                        if (!"S".equals(epbReturnObject.status)) {
                            new android.app.AlertDialog.Builder(getActivity()).setCancelable(false).
                                    setTitle(mess).setMessage(epbReturnObject.message).setIcon(R.drawable.info).
                                    setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    }).create().show();
                        } else {
                            JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                            // If supp in supplier exists
                            if (jsonArray.length() >= 1) {
                                String suppName = jsonArray.getJSONObject(0).optString("NAME", "");
                                TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                                txtSuppName.setText(suppName);
                                // else if to say supp doesn't exists in supplier
                            } else {
                                String noSuppMess = getString(R.string.string_message_no_supp);
                                new android.app.AlertDialog.Builder(getActivity()).setCancelable(false).
                                        setTitle(mess).setMessage(noSuppMess).setIcon(R.drawable.info).
                                        setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        }).create().show();
                            }
                        }

                    }

                }
            } catch (Exception e) {
                // A missing view or bad JSON lands here. The dismiss is repeated because the
                // exception may come after the first one.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // finally re-enables the controls on every path through onPostExecute, including
                // after an exception.
                setEnablement(true);
            }
        }
    }

    /**
     * Runs the Query button search. On success it passes the rows, the SQL text and the pack flag
     * to the query list screen.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;
        private final String docDateFrom;
        private final String docDateTo;
        private final String sSALETYPE_ID;
        private final String sPACK_FLG;
        /**
         * Kept as a field so onPostExecute can pass the exact SQL text to the list screen along
         * with the rows.
         */
        private String sql = "";

        private QueryAsyncTask(String docId, String docDateFrom, String docDateTo, String sSALETYPE_ID, String sPACK_FLG) {
            this.docId = docId;
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
            this.sSALETYPE_ID = sSALETYPE_ID;
            this.sPACK_FLG = sPACK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            EpbReturnObject epbReturnObject = null;
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Base filter: picks at the user's location, with status L or E, and a pick
                // completion date set. SALETYPE is outer-joined with (+), so a pick whose sale
                // type has no row still appears, with an empty SALETYPE_NAME.
                sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,to_char(A.DLY_DATE,'YYYY-MM-DD') as DLY_DATE," +
                        "A.ACC_NAME,A.SALETYPE_ID,C.NAME as SALETYPE_NAME,A.SRC_DOC_ID,to_char(A.PACK_DATE,'YYYY-MM-DD HH24:MI') as PACK_DATE,A.PACK_USER_ID," +
                        "to_char(A.PICK_COMPLETE_DATE,'YYYY-MM-DD HH24:MI') as PICK_COMPLETE_DATE from PICKMAS A,SALETYPE C where A.SALETYPE_ID = C.SALETYPE_ID(+) and A.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' " +
                        "and A.STATUS_FLG in ('L','E') and A.PICK_COMPLETE_DATE is not null";

                // if PACK_FLG = N
                if ("N".equals(sPACK_FLG)) {
                    // When the flag is Y nothing is added, so both packed and unpacked picks are
                    // returned.
                    sql += " and A.PACK_COMPLETE_DATE is null";
                }

                // Both date bounds are inclusive, and an empty box skips that bound. A range
                // 2024-01-01 to 2024-01-31 keeps documents dated on either end day.
                if (!"".equals(docDateFrom)) {
                    sql += " and A.DOC_DATE >= to_date('" + docDateFrom.replace("'", "''") + "','YYYY-MM-DD')";
                }

                if (!"".equals(docDateTo)) {
                    sql += " and A.DOC_DATE <= to_date('" + docDateTo.replace("'", "''") + "','YYYY-MM-DD')";
                }

                // A partial match. Entering 123 matches document ids such as SO-1234, unlike the
                // exact match that FindDocAsyncTask uses.
                if (!"".equals(docId)) {
                    sql += " and A.DOC_ID like '%" + docId.replace("'", "''") + "%'";
                }

                if (!"".equals(sSALETYPE_ID)) {
                    sql += " and A.SALETYPE_ID = '" + sSALETYPE_ID.replace("'", "''") + "'";
                }

                // Newest documents first; documents on the same date are ordered by id.
                sql += "order by A.DOC_DATE desc,A.DOC_ID";

                JSONObject jsonDATA = new JSONObject();
                jsonDATA.put("sql", sql);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", jsonDATA);
                String invokeRet = HttpClient.invoke(url, jsonRequest.toString());
                // If no return from network
                if (invokeRet == null || "".equals(invokeRet)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject objRet = new JSONObject(invokeRet);
                String status = EpbFunction.getString(objRet.getString("status"));
                String message = EpbFunction.getString(objRet.getString("message"));

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = objRet;

            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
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

                // if Main Activity had been destroyed then do nothing
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // On failure the message is toasted and focus goes to the txtDept box, through
                    // ControlUtil, the helper that puts focus on an edit text.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(((EditText) getActivity().findViewById(R.id.txtDept)));
                    } else {
                        // Each row is turned into a list item by
                        // PickPackQueryDocumentItem.getDocumentItem, in server order.
                        JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                        // if Records find
                        if (jsonArray.length() >= 1) {

                            List<PickPackQueryDocumentItem> lstQueryDocItem = new ArrayList<>();
                            int length = jsonArray.length();
                            for (int x = 0; x < length; x++) {
                                JSONObject jsonDoc = jsonArray.getJSONObject(x);
                                PickPackQueryDocumentItem queryDocumentItem = PickPackQueryDocumentItem.getDocumentItem(jsonDoc);
                                lstQueryDocItem.add(queryDocumentItem);
                            }
                            // The SQL and pack flag are passed on with the rows to the list
                            // screen.
                            Fragment fragment = PickPackQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, lstQueryDocItem, sql, sPACK_FLG);

                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, fragment, "queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        } else {
                            // Zero rows leaves this screen open, with only a toast.
                            Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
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
     * Runs the exact document id lookup from the Enter key. One match goes on to the
     * source-document query, several open the list, and none reports not found.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;

        private String sql;
        /**
         * Passed on to the list screen, or to QueryPickSrcDocAsyncTask when there is a single
         * match.
         */
        private String sPACK_FLG;

        private FindDocAsyncTask(String docId, String sPACK_FLG) {
            this.docId = docId;
            this.sPACK_FLG = sPACK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            EpbReturnObject epbReturnObject = null;
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Exact DOC_ID match, with the same location, status and pick-completion filters
                // as the Query search, but without the sale type join.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE," +
                        "ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' " +
                        "and DOC_ID = '" + docId.replace("'", "''") + "' " +
                        "and STATUS_FLG in ('L','E') and PICK_COMPLETE_DATE is not null";


                // As in the Query search, N hides picks that are already packed and Y adds no pack
                // filter.
                if ("N".equals(sPACK_FLG)) {
                    sql += " and PACK_COMPLETE_DATE is null";
                }

                JSONObject jsonDATA = new JSONObject();
                jsonDATA.put("sql", sql);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", jsonDATA);
                String invokeRet = HttpClient.invoke(url, jsonRequest.toString());
                // If no return from network
                if (invokeRet == null || "".equals(invokeRet)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject objRet = new JSONObject(invokeRet);
                String status = EpbFunction.getString(objRet.getString("status"));
                String message = EpbFunction.getString(objRet.getString("message"));

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = objRet;

            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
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

                // if Main Activity had been destroyed then do nothing
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // On failure or no match, focus returns to the box with its text selected, so
                    // the next scan replaces it.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    } else {
                        JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                        // if Records find
                        if (jsonArray.length() >= 1) {

                            // Cleared only when at least one match is found, ready for the next
                            // scan when the user comes back.
                            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.setText("");

                            // If Only one item
                            if (jsonArray.length() == 1) {
                                JSONObject jsonDoc = jsonArray.getJSONObject(0);
                                // Only the six selected columns are copied. recKey is what the
                                // source-document query needs.
                                PickPackQueryDocumentItem queryDocumentItem = new PickPackQueryDocumentItem();
                                queryDocumentItem.recKey = jsonDoc.optString("REC_KEY", "");
                                queryDocumentItem.docId = jsonDoc.optString("DOC_ID", "");
                                queryDocumentItem.docDate = jsonDoc.optString("DOC_DATE", "");
                                queryDocumentItem.SRC_DOC_ID = jsonDoc.optString("SRC_DOC_ID", "");
                                queryDocumentItem.accName = jsonDoc.optString("ACC_NAME", "");
                                queryDocumentItem.SALETYPE_ID = jsonDoc.optString("SALETYPE_ID", "");
                                // Get QueryPickSrcDocAsyncTask
                                if (queryPickSrcDocAsyncTask != null) {
                                    queryPickSrcDocAsyncTask.cancel(true);
                                }
                                queryPickSrcDocAsyncTask = new QueryPickSrcDocAsyncTask(queryDocumentItem, sPACK_FLG);
                                queryPickSrcDocAsyncTask.execute();
                            } else {

                                // Several matches are shown in the same list screen the Query
                                // search uses, with this task's SQL.
                                List<PickPackQueryDocumentItem> lstQueryDocItem = new ArrayList<>();
                                int length = jsonArray.length();
                                for (int x = 0; x < length; x++) {
                                    JSONObject jsonDoc = jsonArray.getJSONObject(x);
                                    PickPackQueryDocumentItem queryDocumentItem = PickPackQueryDocumentItem.getDocumentItem(jsonDoc);
                                    lstQueryDocItem.add(queryDocumentItem);
                                }
                                Fragment fragment = PickPackQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, lstQueryDocItem, sql, sPACK_FLG);

                                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, fragment, "queryListFragment");
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();

                            }

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.string_message_find_no_document), Toast.LENGTH_LONG).show();
                            EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.requestFocus();
                            txtDOC_ID.selectAll();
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
     * Lists the source documents behind one pick, keyed by the pick's recKey, and opens the source
     * document list screen for them.
     */
    private class QueryPickSrcDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private PickPackQueryDocumentItem documentItem;
        private String sql = "";
        /**
         * The default N is always overwritten by the constructor argument.
         */
        private String sPACK_FLG = "N";

        private QueryPickSrcDocAsyncTask(PickPackQueryDocumentItem documentItem, String sPACK_FLG) {
            this.documentItem = documentItem;
            this.sPACK_FLG = sPACK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            EpbReturnObject epbReturnObject = null;
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Groups pickline rows by source document and pack user, so each source document
                // appears once for each pack user. The outer-joined EP_LOC supplies the org, and
                // the outer-joined CUSTOMER supplies the customer NAME, which stays empty when
                // there is no match.
                sql = "select AA.*,DD.NAME from " +
                        "(select A.*,B.ORG_ID from (select SRC_CUST_ID,SRC_CODE,SRC_DOC_ID,SRC_REC_KEY,SRC_LOC_ID,PACK_USER_ID from pickline where MAS_REC_KEY = " + documentItem.recKey + " @PACK_FLG@ group by SRC_CUST_ID,SRC_CODE,SRC_DOC_ID,SRC_REC_KEY,SRC_LOC_ID,PACK_USER_ID) A,EP_LOC B where A.SRC_LOC_ID = B.LOC_ID(+) ) AA,CUSTOMER DD where AA.ORG_ID=DD.ORG_ID(+) and AA.SRC_CUST_ID = DD.CUST_ID(+) " +
                        "order by AA.SRC_DOC_ID";

                // Fills the @PACK_FLG@ placeholder. Y keeps only packed lines; any other value
                // keeps only unpacked lines. This differs from the other searches, where Y adds no
                // pack filter. The placeholder contains no regex metacharacters, so replaceAll
                // matches it literally.
                if ("Y".equals(sPACK_FLG)) {
                    sql = sql.replaceAll("@PACK_FLG@", "and PACK_COMPLETE_DATE is not null");
                } else {
                    sql = sql.replaceAll("@PACK_FLG@", "and PACK_COMPLETE_DATE is null");
                }
                JSONObject jsonDATA = new JSONObject();
                jsonDATA.put("sql", sql);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", jsonDATA);
                String invokeRet = HttpClient.invoke(url, jsonRequest.toString());
                // If no return from network
                if (invokeRet == null || "".equals(invokeRet)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject objRet = new JSONObject(invokeRet);
                String status = EpbFunction.getString(objRet.getString("status"));
                String message = EpbFunction.getString(objRet.getString("message"));

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = objRet;

            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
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

                // if Main Activity had been destroyed then do nothing
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Failure only toasts; unlike FindDocAsyncTask, focus is not reset.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                    } else {
                        JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                        // if Records find
                        if (jsonArray.length() >= 1) {
                            List<PickPackQuerySrcDocumentItem> lstQueryDocItem = new ArrayList<>();
                            int length = jsonArray.length();
                            for (int x = 0; x < length; x++) {
                                JSONObject jsonDoc = jsonArray.getJSONObject(x);
                                PickPackQuerySrcDocumentItem queryDocumentItem = PickPackQuerySrcDocumentItem.getDocumentItem(jsonDoc);
                                // Each item is stamped with the parent pick's key, which the
                                // source row itself does not carry.
                                queryDocumentItem.sPICKMAS_REC_KEY = documentItem.recKey;
                                lstQueryDocItem.add(queryDocumentItem);
                            }
                            // Passes the rows, SQL, flag and parent key on. The third argument is
                            // given as null.
                            Fragment fragment = PickPackQuerySrcDocumentListFragment.newInstance(sAPP_CODE, sHH_TYPE, null, epbApplication, lstQueryDocItem, sql, sPACK_FLG, documentItem.recKey);

                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, fragment, "querySrcListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        } else {
                            Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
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
     * Reads the configured printer list for the user's org, location and app code. With check set
     * it prompts only when needed; otherwise it always offers the list. A failed lookup closes the
     * activity.
     */
    private class GetPrinterAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String locId;
        private final String orgId;
        private final boolean check;
        private final String appCode;

        /**
         * checkRecord=true is used on first view creation and false for the Printer button.
         */
        private GetPrinterAsyncTask(boolean checkRecord, String orgId, String locId, String appCode) {
            // checkRecord: only prompt when no printer is saved or the saved one is not configured
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
            this.check = checkRecord;

        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject epbReturnObject;
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // A single-value select from dual that calls a server-side settings function for
                // the PRINTERNAME key. Each argument has its single quotes doubled.
                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" +
                        appCode.replaceAll("'", "''") + "','PRINTERNAME') as PRINTERNAME from dual";

                JSONObject jsonDATA = new JSONObject();
                jsonDATA.put("sql", sql);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", jsonDATA);
                String invokeRet = HttpClient.invoke(url, jsonRequest.toString());
                // If no return from network
                if (invokeRet == null || "".equals(invokeRet)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject objRet = new JSONObject(invokeRet);
                String status = EpbFunction.getString(objRet.getString("status"));
                String message = EpbFunction.getString(objRet.getString("message"));
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = objRet;
                // Returns from inside the try; the return after the catch is reached only through
                // the failure path.
                return epbReturnObject;

            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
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

                // if Main Activity had been destroyed then do nothing
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Without a printer setting the screen cannot continue, so a failed lookup
                    // closes the activity.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // close this activity and neglect current task
                        getActivity().finish();
                    } else {
                        JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                        // If several rows came back, the last row's value wins.
                        String printerName = "";
                        int length = jsonArray.length();
                        for (int x = 0; x < length; x++) {
                            JSONObject jsonDoc = jsonArray.getJSONObject(x);
                            printerName = jsonDoc.optString("PRINTERNAME", "");
                        }
                        // Split the configured printer names
                        List<PickPackQueryDocumentItem> printerItems = new ArrayList<>();
                        // The setting is a semicolon-separated list. The value LP1;LP2 gives two
                        // items whose docId fields hold LP1 and LP2. An empty setting gives no
                        // items.
                        if (!"".equals(printerName)) {
                            String[] printers = printerName.split(";");
                            int len = printers.length;
                            if (len > 0) {
                                for (String prt : printers) {

                                    PickPackQueryDocumentItem item = new PickPackQueryDocumentItem();
                                    item.docId = prt;
                                    printerItems.add(item);
                                }
                            }
                        }

                        // Check mode prompts in two cases: printers are configured but none is
                        // saved, or a saved name is not found in the setting. When nothing is
                        // configured and nothing is saved, no prompt appears and the screen opens
                        // as usual.
                        if (check) {
                            if (printerItems.size() > 0 && "".equals(PickPackActivity.printerName)) {
                                PickPackDialogPrinter pickPackDialogPrinter = new PickPackDialogPrinter(getActivity(), epbApplication, printerItems);
                                pickPackDialogPrinter.show();
                            } else if (!"".equals(PickPackActivity.printerName) && printerName.indexOf(PickPackActivity.printerName) < 0) {
                                PickPackDialogPrinter pickPackDialogPrinter = new PickPackDialogPrinter(getActivity(), epbApplication, printerItems);
                                pickPackDialogPrinter.show();
                            }
                        } else {
                            // The Printer button always opens the chooser when at least one
                            // printer is configured, whatever is already saved.
                            if (printerItems.size() > 0) {
                                PickPackDialogPrinter pickPackDialogPrinter = new PickPackDialogPrinter(getActivity(), epbApplication, printerItems);
                                pickPackDialogPrinter.show();
                            } else {
                                // Returns before bInit is set. On the first-creation path bInit is
                                // always set, because that path uses check=true.
                                MessageUtil.showInfoMessage(getActivity(), "Please setup printer name in appliaction setting");
                                setEnablement(true);
                                return;
                            }
                        }
                        // The progress dialog is dismissed at the top of this method. Here the
                        // controls are re-enabled and bInit is set, so later view rebuilds skip
                        // the printer check.
                        setEnablement(true);
                        bInit = true;
                    }
                }
            } catch (Exception epbException) {
                // Any error while reading the reply also closes the activity, as a failed status
                // does.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), epbException.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }


    /**
     * Declares a single callback that takes a Uri, for a host to implement.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
