/*
 * Runs a search screen for POMAS documents on a handheld. The user either types or scans a PO or
 * SO number for a direct lookup, or filters by a date range plus optional department, employee,
 * supplier and marking. When the view is first built, GetSettingAsyncTask fetches the SCANFLG
 * setting while the inputs stay disabled, and the resulting flag is passed on to every list or
 * edit fragment this screen opens. Every server call is an AsyncTask: it posts
 * {"data":{"sql":...}} or an import request to the configured URL through HttpClient.invoke, wraps
 * status, message and the parsed JSON in an EpbReturnObject, and onPostExecute then reads the
 * data.item rows. A single PO/SO match goes straight to EditStartAsyncTask and GrpoEditFragment,
 * while several matches or any filter result open GrpoQueryListFragment. The form fields hold the
 * entered values while a LOV fragment has replaced this view, and onCreateView writes them back.
 */
package com.bririren.epb_handheld.grpo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LovInterface so that LovFragment, opened from the Dept, Emp and Supp buttons, can
 * hand a picked code and name back through onLovComplete; as OnClickListener it serves the date,
 * LOV, Query and Back buttons registered in onCreateView.
 */
public class GrpoQueryFragment extends Fragment
        implements View.OnClickListener, TextView.OnEditorActionListener,LovInterface {
    /**
     * Both values are set directly by newInstance and again from the arguments in onCreateView,
     * and are forwarded unchanged to GrpoQueryListFragment and GrpoEditFragment; sAPP_CODE is also
     * the appCode in the settings query.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Becomes true only after the SCANFLG setting has loaded successfully, so later onCreateView
     * calls on the same instance, such as after returning from a LOV or list fragment through the
     * back stack, do not query the setting again.
     */
    private boolean bInit = false;

    /**
     * True only when the last SCANFLG row returned "Y"; it is copied onto the list and edit
     * fragments before they are shown, so it must be loaded before any navigation, which the
     * disabled inputs during loading ensure.
     */
    private boolean bSCAN_FLG = false;

    /**
     * Snapshot of the form that survives the view being destroyed: onClick fills it from the
     * widgets, onLovComplete overwrites the chosen pair, and onCreateView posts it back into the
     * widgets; the empty defaults leave the boxes blank on first display.
     */
    private String deptId = "";
    private String deptName = "";
    private String empId = "";
    private String empName = "";
    private String suppId = "";
    private String suppName = "";
    private String marking = "";

    /**
     * One reference per kind of request, so starting a new request of a kind can cancel the one
     * still running; AsyncTask skips onPostExecute for a cancelled task, so only the newest result
     * of each kind reaches the screen. Dept, employee and supplier have separate references so
     * they never cancel each other.
     */
    private GrpoQueryFragment.FindAsyncTask findDeptAsyncTask = null;
    private GrpoQueryFragment.FindAsyncTask findEmpAsyncTask = null;
    private GrpoQueryFragment.FindAsyncTask findSuppAsyncTask = null;
    private GrpoQueryFragment.QueryAsyncTask queryAsyncTask = null;
    private GrpoQueryFragment.FindPOSOAsyncTask findPOSOAsyncTask = null;
    private GrpoQueryFragment.EditStartAsyncTask editStartAsyncTask = null;
    private GrpoQueryFragment.GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Assigned in onCreateView; every task reads the server base URL from m_epbSetting and the
     * signed-in user's ids from m_epbInfo through it, so no task may run before onCreateView.
     */
    private EpbApplication epbApplication;

    /**
     * Public no-argument constructor needed by the framework when it recreates the fragment;
     * callers use newInstance so the app code and type also go into the arguments.
     */
    public GrpoQueryFragment() {}

    /**
     * Only stores the pick in the fields and does not touch widgets, because while the LOV is
     * shown this fragment's view has been replaced; the values reach the screen when onCreateView
     * runs again and posts them. A type other than DEPT, EMP or SUPP is ignored, and only type, id
     * and name are read.
     */
    @Override
    public void onLovComplete(String source,String type,String id,String name, String ref1 , String ref2, String ref3) {
        if("DEPT".equals(type)) {
            deptId = id;
            deptName = name;
        }else if("EMP".equals(type)) {
            empId = id;
            empName = name;
        }else if("SUPP".equals(type)) {
            suppId = id;
            suppName = name;
        }
    }
    /**
     * Stores the values both in the argument Bundle, which the framework keeps when it recreates
     * the fragment, and directly in the fields, which makes them usable even before onCreateView
     * reads the arguments.
     */
    public static GrpoQueryFragment newInstance(String AppCode,String qType) {
        GrpoQueryFragment fragment = new GrpoQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", AppCode);
        args.putString("sHH_TYPE", qType);
        fragment.setArguments(args);

        fragment.sAPP_CODE = AppCode;
        fragment.sHH_TYPE = qType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host activity's Application to be an EpbApplication; any other
        // class throws ClassCastException here.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (getArguments() != null) {
            // The current field value is the default, so a missing key keeps what newInstance
            // already set.
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        }
        final View view = inflater.inflate(R.layout.grpo_fragment_query, container, false);

        // PO number box: a completed entry starts a "PON" lookup, which searches POMAS directly by
        // DOC_ID.
        final EditText txtPO = (EditText) view.findViewById(R.id.txtPO);
        txtPO.setSelectAllOnFocus(true);
        txtPO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the soft keyboard's Done or Send action, or an Enter key event on its
                // key-up; a null event, as sent by some soft keyboards, only matches through the
                // action id.
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_SEND||
                   ((event != null)&&(KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                    && (KeyEvent.ACTION_UP == event.getAction()))) {
                    String PO = txtPO.getText().toString();
                    // An empty box starts nothing, but the event is still consumed below so the
                    // Enter key has no other effect.
                    if (!PO.isEmpty()) {
                        findByPOSODocId("PON",PO);
                    }
                    return true;
                }
                return false;
            }
        });
        // The key listener catches a hardware Enter, as a scanner ending its input may send; if
        // both listeners fire for one entry, the second findByPOSODocId cancels the first task, so
        // only one lookup delivers a result.
        txtPO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String PO = txtPO.getText().toString();
                    if (!PO.isEmpty()) {
                        findByPOSODocId("PON", PO);
                    }
                    return true;
                }
                return false;
            }
        });

        // SO number box: works like the PO box but starts a "SON" lookup, which finds POMAS
        // headers through POLINE rows that reference this SO.
        final EditText txtSO = (EditText) view.findViewById(R.id.txtSO);
        txtSO.setSelectAllOnFocus(true);
        txtSO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_SEND||
                   ((event != null)&&(KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                    && (KeyEvent.ACTION_UP == event.getAction()))) {
                    String SO = txtSO.getText().toString();
                    if (!SO.isEmpty()) {
                        findByPOSODocId("SON",SO);
                    }
                    return true;
                }
                return false;
            }
        });
        txtSO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String SO = txtSO.getText().toString();
                    if (!SO.isEmpty()) {
                        findByPOSODocId("SON", SO);
                    }
                    return true;
                }
                return false;
            }
        });

        EditText txtDocDateFrom = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // The date boxes are read-only and change only through the date picker buttons, which
        // keeps their text in the form EpbFunction.getDateStr produces; QueryAsyncTask puts it
        // into to_date(...,'YYYY-MM-DD') unmodified.
        ControlUtil.setEditTextEnable(txtDocDateFrom,false);
        EditText txtDocDateTo = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDocDateTo,false);

        // Every time the view is built, the range is reset to the default from getTwoMonthDateStr
        // through today.
        txtDocDateFrom.setText(EpbFunction.getTwoMonthDateStr());
        txtDocDateTo.setText(EpbFunction.getCurrentDateStr());

        Button btnDocDateFrom = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDocDateFrom.setOnClickListener(this);

        Button btnDocDateTo = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDocDateTo.setOnClickListener(this);

        // Department code box with a read-only name box beside it; the name is filled only by a
        // successful FindAsyncTask lookup or by a LOV pick.
        final EditText txtDept = (EditText) view.findViewById(R.id.txtDept);
        txtDept.setSelectAllOnFocus(true);
        final EditText txtDeptName = (EditText) view.findViewById(R.id.txtDeptName);
        ControlUtil.setEditTextEnable(txtDeptName,false);

        txtDept.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_SEND||
                   ((event != null)&&(KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                    && (KeyEvent.ACTION_UP == event.getAction()))) {
                    String deptId = txtDept.getText().toString().trim();
                    // A lookup runs only when a code is present and no name is shown yet; a shown
                    // name means the code is already resolved, so repeated Enter presses or focus
                    // changes do not query again.
                    if (("".equals(txtDeptName.getText().toString()))&&!("".equals(deptId))) {
                        findDeptName(deptId);
                    }
                    return true;
                }
                return false;
            }
        });
        txtDept.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String deptId = txtDept.getText().toString().trim();
                    if (("".equals(txtDeptName.getText().toString()))&&!("".equals(deptId))) {
                        findDeptName(deptId);
                    }
                    return true;
                }
                return false;
            }
        });
        // Any edit that leaves the code non-empty clears the name, so a name never stays next to a
        // different code, and the empty name re-enables the lookup above. Clearing the code to
        // empty leaves the old name as it is.
        txtDept.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0)
                    txtDeptName.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Leaving the box with focus also resolves the code, so the name is looked up even if the
        // user never presses Enter.
        txtDept.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String deptId = txtDept.getText().toString().trim();
                    if (("".equals(txtDeptName.getText().toString()))&&!("".equals(deptId))) {
                        findDeptName(deptId);
                    }
                }
            }
        });

        Button btnDept = (Button) view.findViewById(R.id.btnDept);
        btnDept.setOnClickListener(this);

        // Employee code box; it behaves like the department box and is the focus target after a
        // department is resolved.
        final EditText txtEmp = (EditText) view.findViewById(R.id.txtEmp);
        txtEmp.setSelectAllOnFocus(true);
        final EditText txtEmpName = (EditText) view.findViewById(R.id.txtEmpName);
        ControlUtil.setEditTextEnable(txtEmpName,false);

        txtEmp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_SEND||
                    ((event != null)&&(KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                    && (KeyEvent.ACTION_UP == event.getAction()))) {
                    String empId = txtEmp.getText().toString().trim();
                    // Looks up the employee name only when a code is entered and no name is shown
                    // yet.
                    if (("".equals(txtEmpName.getText().toString()))&&!("".equals(empId))) {
                        findEmpName(empId);
                    }
                    return true;
                }
                return false;
            }
        });
        txtEmp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String empId = txtEmp.getText().toString().trim();
                    if (("".equals(txtEmpName.getText().toString()))&&!("".equals(empId))) {
                        findEmpName(empId);
                    }
                    return true;
                }
                return false;
            }
        });
        // Clears the shown employee name on any non-empty edit, so a stale name never sits beside
        // a changed code.
        txtEmp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0)
                    txtEmpName.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Resolves the employee code when focus leaves the box.
        txtEmp.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String empId = txtEmp.getText().toString().trim();
                    if (("".equals(txtEmpName.getText().toString()))&&!("".equals(empId))) {
                        findEmpName(empId);
                    }
                }
            }
        });

        Button btnEmp = (Button) view.findViewById(R.id.btnEmp);
        btnEmp.setOnClickListener(this);

        // Supplier code box; a successful supplier lookup leaves focus where it is, since no
        // further box follows in the chain.
        final EditText txtSupp = (EditText) view.findViewById(R.id.txtSupp);
        txtSupp.setSelectAllOnFocus(true);
        // Unlike the other name boxes this is a plain TextView, so it is not passed to
        // ControlUtil.setEditTextEnable.
        final TextView txtSuppName = (TextView) view.findViewById(R.id.txtSuppName);

        txtSupp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE||actionId == EditorInfo.IME_ACTION_SEND||
                   ((event != null)&&(KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                    && (KeyEvent.ACTION_UP == event.getAction()))) {
                    String suppId = txtSupp.getText().toString().trim();
                    // Same rule as for department and employee: query only when a code exists and
                    // no name is shown.
                    if (("".equals(txtSuppName.getText().toString()))&&!("".equals(suppId))) {
                        findSuppName(suppId);
                    }
                    return true;
                }
                return false;
            }
        });
        txtSupp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String suppId = txtSupp.getText().toString().trim();
                    if (("".equals(txtSuppName.getText().toString()))&&!("".equals(suppId))) {
                        findSuppName(suppId);
                    }
                    return true;
                }
                return false;
            }
        });
        // Clears the supplier name whenever the code changes to something non-empty.
        txtSupp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0)
                    txtSuppName.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Resolves the supplier code when focus leaves the box.
        txtSupp.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    String suppId = txtSupp.getText().toString().trim();
                    if (("".equals(txtSuppName.getText().toString()))&&!("".equals(suppId))) {
                        findSuppName(suppId);
                    }
                }
            }
        });

        Button btnSupp = (Button) view.findViewById(R.id.btnSupp);
        btnSupp.setOnClickListener(this);

        final EditText txtMarking = (EditText) view.findViewById(R.id.txtMarking);
        txtMarking.setSelectAllOnFocus(true);

        // The saved values are posted rather than set directly, so they are applied after
        // onCreateView has returned. The order matters: all posts go to the same main-thread queue
        // and run in sequence, so the code is set first and its TextWatcher clears the name, then
        // the next runnable writes the saved name back.
        txtDept.post(new Runnable() {
            public void run() {
                txtDept.setText(deptId);
            }
        });

        // Runs after the department code runnable, restoring the name its TextWatcher has just
        // cleared.
        txtDeptName.post(new Runnable() {
            public void run() {
                txtDeptName.setText(deptName);
            }
        });

        // The same ordered pair for the employee code and name.
        txtEmp.post(new Runnable() {
            public void run() {
                txtEmp.setText(empId);
            }
        });

        txtEmpName.post(new Runnable() {
            public void run() {
                txtEmpName.setText(empName);
            }
        });

        // The same ordered pair for the supplier code and name.
        txtSupp.post(new Runnable() {
            public void run() {
                txtSupp.setText(suppId);
            }
        });

        txtSuppName.post(new Runnable() {
            public void run() {
                txtSuppName.setText(suppName);
            }
        });

        // The marking has no name box and no watcher, so it is simply restored.
        txtMarking.post(new Runnable() {
            public void run() {
                txtMarking.setText(marking);
            }
        });

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The setting is fetched until one load succeeds; on failure GetSettingAsyncTask finishes
        // the activity, so a half-initialised screen does not stay open.
        if(!bInit) {
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }

            // The settings query uses the signed-in user's org and location together with this
            // screen's app code.
            getSettingAsyncTask = new GrpoQueryFragment.GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId,
                                                                            epbApplication.m_epbInfo.m_epbUser.locId,
                                                                            sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        return view;
    }

    /**
     * Before any button action, the current widget values are copied into the fields, so that if a
     * LOV fragment replaces this view, onCreateView can put them back on return. The widgets are
     * found through the activity, which works because this fragment's view is part of the
     * activity's layout.
     */
    @Override
    public void onClick(View v) {
        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
        EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
        TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
        EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);

        empId = txtEmp.getText().toString();
        empName = txtEmpName.getText().toString();
        deptId = txtDept.getText().toString();
        deptName = txtDeptName.getText().toString();
        suppId = txtSupp.getText().toString();
        suppName = txtSuppName.getText().toString();
        marking = txtMarking.getText().toString();

        if (v.getId() == R.id.btnDOC_DATE_FROM) {
            setDocDateFrom();
        } else if (v.getId() == R.id.btnDOC_DATE_TO) {
            setDocDateTo();
        } else if (v.getId() == R.id.btnDept) {
            // Replaces the whole grpoActivityRelativeLayout container and adds the change to the
            // back stack, so Back returns here and onCreateView runs again on this same instance,
            // restoring the saved fields; this instance is given to the LOV so it can call
            // onLovComplete.
            LovFragment lovFragment = LovFragment.newInstance(this,epbApplication,"DEPT","DEPT","");
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, lovFragment,"lovFragment").addToBackStack(null).commit();
        } else if (v.getId() == R.id.btnEmp) {
            LovFragment lovFragment = LovFragment.newInstance(this,epbApplication,"EMP","EMP","");
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, lovFragment,"lovFragment").addToBackStack(null).commit();
        } else if (v.getId() == R.id.btnSupp) {
            LovFragment lovFragment = LovFragment.newInstance(this,epbApplication,"SUPP","SUPP","");
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, lovFragment,"lovFragment").addToBackStack(null).commit();
        } else if (v.getId() == R.id.btnQuery) {
            // Query runs the filter search; Back closes the activity.
            query();
        } else if (v.getId() == R.id.btnBack) {
            back();
        }
    }
    /**
     * The picker always opens on today's date, not on the date in the box. DatePicker months are
     * zero-based, so month + 1 is passed to getDateStr: picking 5 March gives month 2, sent as 3.
     */
    private void setDocDateFrom() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day= cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String date = EpbFunction.getDateStr(year, month + 1, dayOfMonth);

                // The box is looked up through the activity at the moment a date is picked, since
                // the listener only holds a reference to this fragment.
                EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(date);
            }
        }, year, month, day);
        datePickerDialog.show();
    }
    /**
     * Same as setDocDateFrom, writing to the end-date box; nothing checks that the end date is
     * after the start date.
     */
    private void setDocDateTo() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day= cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String date = EpbFunction.getDateStr(year, month + 1, dayOfMonth);

                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(date);
            }
        }, year, month, day);
        datePickerDialog.show();
    }
    /**
     * Finishes the whole activity instead of popping the fragment back stack.
     */
    private void back(){
        getActivity().finish();
    }
    /**
     * Cancels any running filter search and starts a new one from the values currently in the
     * widgets; empty strings are passed as they are and mean that no filter is applied to that
     * column.
     */
    private void query() {
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);

        EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
        EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);

        String empId = txtEmp.getText().toString();
        String suppId = txtSupp.getText().toString();
        String marking = txtMarking.getText().toString();
        String deptId = txtDept.getText().toString();

        EditText txtDocDateFrom = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String docDateFrom = txtDocDateFrom.getText().toString();

        EditText txtDocDateTo = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String docDateTo = txtDocDateTo.getText().toString();

        queryAsyncTask = new GrpoQueryFragment.QueryAsyncTask(docDateFrom,
                                                              docDateTo,
                                                              deptId,
                                                              empId,
                                                              suppId,
                                                              marking);
        queryAsyncTask.execute();
    }
    /**
     * Called with false by every task's onPreExecute and with true on completion. It returns
     * quietly when the fragment is detached or when txtSO is absent, as happens while a LOV, list
     * or edit fragment fills the container; when txtSO is found, the other widgets are assumed
     * present with it. The date buttons are never disabled.
     */
    private void setEnablement(boolean enablement) {
        if (getActivity() == null)
            return;
        EditText txtSO = (EditText) getActivity().findViewById(R.id.txtSO);
        if(txtSO == null)
            return;

        txtSO.setEnabled(enablement);

        EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
        txtPO.setEnabled(enablement);

        EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);
        txtMarking.setEnabled(enablement);

        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        txtDept.setEnabled(enablement);

        Button btnDept = (Button) getActivity().findViewById(R.id.btnDept);
        btnDept.setEnabled(enablement);

        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        txtEmp.setEnabled(enablement);

        Button btnEmp = (Button) getActivity().findViewById(R.id.btnEmp);
        btnEmp.setEnabled(enablement);

        EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
        txtSupp.setEnabled(enablement);

        Button btnSupp = (Button) getActivity().findViewById(R.id.btnSupp);
        btnSupp.setEnabled(enablement);

        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enablement);

        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enablement);
    }
    /**
     * Cancels only a still-running department lookup; employee and supplier lookups keep their own
     * tasks.
     */
    private void findDeptName(String deptId){
        if (findDeptAsyncTask != null) {
            findDeptAsyncTask.cancel(true);
        }
        findDeptAsyncTask = new GrpoQueryFragment.FindAsyncTask(deptId,"DEPT");
        findDeptAsyncTask.execute();
    }
    private void findEmpName(String empId) {
        if (findEmpAsyncTask != null) {
            findEmpAsyncTask.cancel(true);
        }
        findEmpAsyncTask = new GrpoQueryFragment.FindAsyncTask(empId,"EMP");
        findEmpAsyncTask.execute();
    }
    private void findSuppName(String suppId) {
        if (findSuppAsyncTask != null) {
            findSuppAsyncTask.cancel(true);
        }
        findSuppAsyncTask = new GrpoQueryFragment.FindAsyncTask(suppId,"SUPP");
        findSuppAsyncTask.execute();
    }
    /**
     * The type, "PON" or "SON", is stored in the task's appCode field and chooses between the two
     * SQL forms.
     */
    private void findByPOSODocId(String type,String docId) {
        if (findPOSOAsyncTask != null) {
            findPOSOAsyncTask.cancel(true);
        }
        findPOSOAsyncTask = new GrpoQueryFragment.FindPOSOAsyncTask(type,docId);
        findPOSOAsyncTask.execute();
    }
    /**
     * Consumes only the IME Done action and lets every other action fall through; the boxes built
     * in onCreateView have their own listeners.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Reads the SCANFLG string setting for the given org, location and app code through
     * ep_sysutl.get_app_str_setting; its completion decides whether the screen becomes usable.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;
        private GetSettingAsyncTask(String orgId,String locId,String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url, sql;
                url = epbApplication.m_epbSetting.m_url + "getData";

                // Each single quote is doubled so the value stays inside its SQL literal; for
                // example an id O'B becomes 'O''B'.
                sql = "select ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'", "''")+"','"+
                      locId.replaceAll("'", "''")+"','"+
                      appCode.replaceAll("'", "''")+"','SCANFLG') as SCANFLG from dual";

                JSONObject jsonSubDom = new JSONObject();
                JSONObject jsonDom = new JSONObject();
                jsonSubDom.put("sql", sql);

                jsonDom.put("data", jsonSubDom);

                String result = HttpClient.invoke(url, jsonDom.toString());

                // A null or empty response becomes status "F" with the no-network message instead
                // of a JSON parse error.
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObj = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;

                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    // getString needs the fragment to be attached; if it is detached, the
                    // exception is caught below and also ends as status "F".
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable t) {
                String errorMsg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog and disabled inputs stop the user from querying before bSCAN_FLG
            // is known.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the activity has gone, the result is only logged; bInit stays false, so a
                // later onCreateView fetches the setting again.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(result.status)) {
                        JSONObject jsonObj = (JSONObject) result.object;
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        JSONArray jsonItems = jsonData.getJSONArray("item");

                        // Each row overwrites the flag, so the last row wins; a select from dual
                        // returns exactly one row, so in practice the one SCANFLG value decides
                        // it, and only "Y" turns it on.
                        for (int itemCnt = 0, len = jsonItems.length(); itemCnt < len; itemCnt++) {
                            JSONObject jsonItem = jsonItems.getJSONObject(itemCnt);

                            if( "Y".equals(jsonItem.optString("SCANFLG",""))) {
                                bSCAN_FLG = true;
                            }else{
                                bSCAN_FLG = false;
                            }
                        }
                        // Inputs are enabled and bInit set only on this success path.
                        setEnablement(true);
                        bInit = true;
                    } else {
                        // Without the setting the screen cannot work, so the message is shown and
                        // the activity is closed.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
    /**
     * Resolves one code to its NAME. The type picks the table, EP_DEPT, EP_EMP or supplier, and
     * each query is limited to the user's org and to STATUS_FLG 'A'. For any other type sql stays
     * null.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;
        private FindAsyncTask(String value,String type) {
            this.value = value;
            this.type  = type;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url, sql = null;
                url = epbApplication.m_epbSetting.m_url + "getData";
                if("DEPT".equals(type)) {
                    sql = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and " +
                            "STATUS_FLG = 'A' and DEPT_ID = '" + value.replace("'", "''") + "'";
                }else if("EMP".equals(type)) {
                    sql = "select NAME from EP_EMP where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and " +
                            "STATUS_FLG = 'A' and EMP_ID = '" + value.replace("'", "''") + "'";
                }else if("SUPP".equals(type)) {
                    sql = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and " +
                            "STATUS_FLG = 'A' and SUPP_ID = '" + value.replace("'", "''") + "'";
                }
                JSONObject jsonSubDom = new JSONObject();
                JSONObject jsonDom = new JSONObject();
                jsonSubDom.put("sql", sql);
                jsonDom.put("data", jsonSubDom);

                String result = HttpClient.invoke(url, jsonDom.toString());

                // There is no empty-response check here; a null or empty result makes the
                // JSONObject constructor throw, and the catch turns that into status "F" with the
                // exception message.
                JSONObject jsonObj = new JSONObject(result);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;

            } catch (Throwable t) {
                String errorMsg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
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
                    // The three type branches share one pattern: on a failed status an information
                    // dialog shows the server message and returns focus to the code box when
                    // dismissed; with at least one row the first NAME is shown; with no rows a
                    // "not found" dialog is shown.
                    String sInformaiton = getString(R.string.string_information);
                    String sOK = getString(R.string.string_ok);
                    if("DEPT".equals(type)) {
                        final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                        if (!"S".equals(result.status)) {
                            AlertDialog alertDlg = new AlertDialog.Builder(getActivity())
                                    .setTitle(sInformaiton)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    }).create();
                            alertDlg.show();
                        } else {
                            JSONObject jsonObj = (JSONObject) result.object;
                            JSONObject jsonData = jsonObj.getJSONObject("data");
                            JSONArray jsonItems = jsonData.getJSONArray("item");
                            if (jsonItems.length() >= 1) {
                                JSONObject jsonItem = jsonItems.getJSONObject(0);
                                String name = jsonItem.optString("NAME", "");
                                TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                                txtDeptName.setText(name);
                                // After a department is resolved, focus moves to the employee box,
                                // chaining entry from department to employee to supplier.
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                            } else {
                                String sMessageNoDept = getString(R.string.string_message_no_dept);
                                AlertDialog alertDlg = new AlertDialog.Builder(getActivity())
                                        .setTitle(sInformaiton)
                                        .setMessage(sMessageNoDept)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtDept);
                                            }
                                        }).create();
                                alertDlg.show();
                            }
                        }
                    }else if("EMP".equals(type)) {
                        final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                        if (!"S".equals(result.status)) {
                            AlertDialog alertDlg = new AlertDialog.Builder(getActivity())
                                    .setTitle(sInformaiton)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    }).create();
                            alertDlg.show();
                        } else {
                            JSONObject jsonObj = (JSONObject) result.object;
                            JSONObject jsonData = jsonObj.getJSONObject("data");
                            JSONArray jsonItems = jsonData.getJSONArray("item");
                            if (jsonItems.length() >= 1) {
                                JSONObject jsonItem = jsonItems.getJSONObject(0);
                                String name = jsonItem.optString("NAME", "");
                                TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                                txtEmpName.setText(name);
                                // After an employee is resolved, focus moves on to the supplier
                                // box.
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSupp));
                            } else {
                                String sMessageNoEmp = getString(R.string.string_message_no_emp);
                                AlertDialog alertDlg = new AlertDialog.Builder(getActivity())
                                        .setTitle(sInformaiton)
                                        .setMessage(sMessageNoEmp)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        }).create();
                                alertDlg.show();
                            }
                        }
                    }else if("SUPP".equals(type)) {
                        final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                        if (!"S".equals(result.status)) {
                            AlertDialog alertDlg = new AlertDialog.Builder(getActivity())
                                    .setTitle(sInformaiton)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    }).create();
                            alertDlg.show();
                        } else {
                            JSONObject jsonObj = (JSONObject) result.object;
                            JSONObject jsonData = jsonObj.getJSONObject("data");
                            JSONArray jsonItems = jsonData.getJSONArray("item");
                            if (jsonItems.length() >= 1) {
                                JSONObject jsonItem = jsonItems.getJSONObject(0);
                                String name = jsonItem.optString("NAME", "");
                                TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                                txtSuppName.setText(name);
                            } else {
                                String sMessageNoSupp = getString(R.string.string_message_no_supp);
                                AlertDialog alertDlg = new AlertDialog.Builder(getActivity())
                                        .setTitle(sInformaiton)
                                        .setMessage(sMessageNoSupp)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        }).create();
                                alertDlg.show();
                            }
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
     * Finds POMAS headers for a scanned PO or SO number. The appCode field holds the document
     * type, "PON" or "SON", not an application code. The sql field is kept so the exact query can
     * be passed to GrpoQueryListFragment along with the rows.
     */
    private class FindPOSOAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;
        private final String appCode;
        private String sql;
        private FindPOSOAsyncTask(String appCode,String docId) {
            this.appCode = appCode;
            this.docId = docId;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url;
                url = epbApplication.m_epbSetting.m_url + "getData";
                // PON: an exact DOC_ID match on POMAS, limited to locations the user is linked to
                // in EP_USER_LOC and to STATUS_FLG 'E'.
                if("PON".equals(appCode)) {
                    sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from POMAS " +
                          "where LOC_ID IN (select LOC_ID from EP_USER_LOC where USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "') and " +
                          "DOC_ID = '" + docId.replace("'", "''") + "' and STATUS_FLG = 'E'";
                }else {
                    // Any other type: POMAS headers with a POLINE row whose src_code is 'SON' and
                    // whose src_doc_id is the scanned number. DISTINCT collapses the duplicates
                    // produced when several lines of one PO refer to the same SO.
                    sql = "select distinct A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE from POMAS A,POLINE B " +
                          "where A.REC_KEY=B.MAS_REC_KEY and  B.src_code = 'SON' and B.src_doc_id =  '" + docId.replace("'","''") + "'" +
                          "    and A.LOC_ID IN (select LOC_ID from EP_USER_LOC where USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "') and " +
                          "A.STATUS_FLG = 'E'";
                }
                JSONObject jsonSubDom = new JSONObject();
                JSONObject jsonDom = new JSONObject();
                jsonSubDom.put("sql", sql);
                jsonDom.put("data", jsonSubDom);

                String result = HttpClient.invoke(url, jsonDom.toString());

                JSONObject jsonObj = new JSONObject(result);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;

            } catch (Throwable t) {
                String errorMsg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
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
                    // On failure the input box gets focus with its text selected, so the next scan
                    // replaces it.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        if("PON".equals(appCode)) {
                            EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
                            txtPO.requestFocus();
                            txtPO.selectAll();
                        }else {
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSO));
                        }
                    } else {
                        JSONObject jsonObj = (JSONObject) result.object;
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        JSONArray jsonItems = jsonData.getJSONArray("item");
                        if (jsonItems.length() >= 1) {
                            // Any match clears the scanned number, so the box is empty when the
                            // user comes back to this screen.
                            if("PON".equals(appCode)) {
                                EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
                                txtPO.setText("");
                            }else {
                                EditText txtSO = (EditText) getActivity().findViewById(R.id.txtSO);
                                txtSO.setText("");
                            }

                            List<GrpoDocumentItem> items = new ArrayList<>();
                            int len = jsonItems.length();
                            // Exactly one header goes straight to EditStartAsyncTask; two or more,
                            // for example an SO referenced by two POs, open the list so the user
                            // can choose.
                            if(len == 1) {
                                JSONObject jsonItem = jsonItems.getJSONObject(0);
                                GrpoDocumentItem documentItem = GrpoDocumentItem.getDocumentItem(jsonItem);

                                if (editStartAsyncTask != null) {
                                    editStartAsyncTask.cancel(true);
                                }
                                editStartAsyncTask = new GrpoQueryFragment.EditStartAsyncTask(documentItem);
                                editStartAsyncTask.execute();
                            }else {
                                for (int itemCnt = 0; itemCnt < len; itemCnt++) {
                                    JSONObject jsonItem = jsonItems.getJSONObject(itemCnt);
                                    GrpoDocumentItem documentItem = GrpoDocumentItem.getDocumentItem(jsonItem);
                                    items.add(documentItem);
                                }

                                GrpoQueryListFragment queryListFragment = GrpoQueryListFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, items,sql);
                                // The scan flag is copied before the commit, so the list fragment
                                // has it when it builds its view.
                                queryListFragment.bSCAN_FLG = bSCAN_FLG;
                                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, queryListFragment,"queryListFragment").addToBackStack(null).commit();
                            }
                        } else {
                            // No matching header: the user is told, and the input is focused again
                            // for a new scan.
                            Toast.makeText(getActivity(),"No document found", Toast.LENGTH_LONG).show();
                            if("PON".equals(appCode)) {
                                EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
                                txtPO.requestFocus();
                                txtPO.selectAll();
                            }else {
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSO));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs even when EditStartAsyncTask has just been started above, so the inputs are
                // re-enabled while that import is still in progress.
                setEnablement(true);
            }
        }
    }
    /**
     * Filter search on POMAS; the built SQL is kept in a field so it can be passed to
     * GrpoQueryListFragment with the results.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String empId;
        private final String suppId;
        private final String marking;
        private final String deptId;
        private final String docDateFrom;
        private final String docDateTo;
        private String sql;
        private QueryAsyncTask(String docDateFrom, String docDateTo,
                               String deptId, String empId,
                               String suppId, String marking) {
            this.deptId = deptId;
            this.empId = empId;
            this.suppId = suppId;
            this.marking = marking;
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url;
                url = epbApplication.m_epbSetting.m_url + "getData";

                // Base query: POMAS headers with STATUS_FLG 'E' at the user's locations from
                // EP_USER_LOC; each non-empty filter adds one "and" clause. For example, with the
                // default dates and only supplier S01 entered, it adds the two DOC_DATE bounds and
                // SUPP_ID = 'S01'.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from POMAS where " +
                      "LOC_ID IN (select LOC_ID from EP_USER_LOC where USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "') and STATUS_FLG = 'E'";

                if(!"".equals(docDateFrom)) {
                    // The date text is inserted into to_date with the 'YYYY-MM-DD' mask; the boxes
                    // are read-only, so their text always comes from the defaults or the picker.
                    sql = sql + " and DOC_DATE >= to_date('"+docDateFrom+"','YYYY-MM-DD')";
                }

                if(!"".equals(docDateTo)) {
                    sql = sql + " and DOC_DATE <= to_date('"+docDateTo+"','YYYY-MM-DD')";
                }

                if(!"".equals(deptId)) {
                    sql = sql + " and DEPT_ID = '" + deptId.replace("'", "''") + "'";
                }

                if(!"".equals(empId)) {
                    sql = sql + " and EMP_ID = '" + empId.replace("'", "''") + "'";
                }
                if(!"".equals(suppId)) {
                    sql = sql + " and SUPP_ID = '" + suppId.replace("'", "''") + "'";
                }
                if(!"".equals(marking)) {
                    sql = sql + " and MARKING = '" + marking.replace("'", "''") + "'";
                }

                // Appended straight after the last clause, which always ends in a quote or a
                // closing parenthesis; rows come newest date first, with ties ordered by DOC_ID.
                sql = sql + "order by DOC_DATE desc ,DOC_ID";

                JSONObject jsonSubDom = new JSONObject();
                JSONObject jsonDom = new JSONObject();
                jsonSubDom.put("sql", sql);

                jsonDom.put("data", jsonSubDom);

                String result = HttpClient.invoke(url, jsonDom.toString());

                // As in GetSettingAsyncTask, an empty response is turned into status "F" with the
                // no-network message.
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObj = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;

                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable t) {
                String errorMsg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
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
                    // On failure the message is shown and focus goes to the department box, the
                    // first filter field.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                    } else {
                        JSONObject jsonObj = (JSONObject) result.object;
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        JSONArray jsonItems = jsonData.getJSONArray("item");
                        // Unlike the PO/SO lookup, any number of rows, even a single one, opens
                        // the list fragment rather than the edit screen.
                        if (jsonItems.length() >= 1) {
                            List<GrpoDocumentItem> items = new ArrayList<>();
                            int len = jsonItems.length();
                            for (int itemCnt = 0; itemCnt < len; itemCnt++) {
                                JSONObject jsonItem = jsonItems.getJSONObject(itemCnt);
                                GrpoDocumentItem documentItem = GrpoDocumentItem.getDocumentItem(jsonItem);
                                items.add(documentItem);
                            }

                            GrpoQueryListFragment queryListFragment = GrpoQueryListFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, items,sql);
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;
                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, queryListFragment,"queryListFragment").addToBackStack(null).commit();
                        } else {
                            // An empty result keeps the user on this screen with the current
                            // filters.
                            Toast.makeText(getActivity(),"No Document found", Toast.LENGTH_LONG).show();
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
     * Imports the chosen document through the importHH7 endpoint and opens the edit screen with
     * the bill the server returns.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final GrpoDocumentItem documentItem;

        private EditStartAsyncTask(GrpoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = "";

                url = epbApplication.m_epbSetting.m_url + "importHH7";

                JSONObject jsonSubDom = new JSONObject();
                JSONObject jsonDom = new JSONObject();
                // The app code and type are fixed strings, not sAPP_CODE; the source document is
                // identified by the item's docId and recKey, and the four ref fields are always
                // sent empty.
                jsonSubDom.put("appCode", "HAGRPO");
                jsonSubDom.put("type", "IMPORT_HH7GRPO");
                jsonSubDom.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonSubDom.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonSubDom.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonSubDom.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonSubDom.put("srcDocId", documentItem.docId);
                jsonSubDom.put("srcRecKey", documentItem.recKey);
                jsonSubDom.put("ref1", "");
                jsonSubDom.put("ref2", "");
                jsonSubDom.put("ref3", "");
                jsonSubDom.put("ref4", "");

                jsonDom.put("data", jsonSubDom);

                String result = HttpClient.invoke(url, jsonDom.toString());

                // A null or empty response makes the JSONObject constructor throw, and the catch
                // reports it as status "F".
                JSONObject jsonObj = new JSONObject(result);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;
            } catch (Throwable t) {
                String errorMsg = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;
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
                    if ("S".equals(result.status)) {
                        JSONObject jsonObj = (JSONObject) result.object;
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        // The success response must carry data.bill; a missing key throws and is
                        // reported in the catch as a toast.
                        JSONObject jsonItem = jsonData.getJSONObject("bill");

                        HH7_MAS poBill = HH7_MAS.getBill(jsonItem);

                        GrpoEditFragment editFragment = GrpoEditFragment.newInstance(sAPP_CODE,
                                                                                    sHH_TYPE,
                                                                                    epbApplication,
                                                                                    poBill);
                        // The scan flag is copied onto the edit fragment before the transaction
                        // commits, the same way the list fragment receives it.
                        editFragment.bSCAN_FLG = bSCAN_FLG;
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Added to the back stack, so Back from the edit screen returns to this
                        // query screen and onCreateView restores the saved fields.
                        fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, editFragment,"editFragment").addToBackStack(null).commit();

                    }else {
                        // On a failed import the message is shown and the user stays on this
                        // screen.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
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
}
