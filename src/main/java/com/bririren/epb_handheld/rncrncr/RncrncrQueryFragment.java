/*
 * Runs a search screen for RNCRMAS documents. The user either enters a document id for a direct
 * lookup, or fills optional date, department, employee, customer and marking filters and runs a
 * query. Each server call runs in its own AsyncTask, which posts a JSON body to the getData or
 * importHH7B endpoint under epbApplication.m_epbSetting.m_url. Results replace this fragment
 * inside R.id.rncrncrActivityRelativeLayout with a list, edit or LOV fragment on the back stack.
 * The view is rebuilt when the back stack returns here, so filter texts live in instance fields
 * that onClick fills and onCreateView posts back. SCANFLG is fetched once on first view creation
 * and handed to every list or edit fragment opened from here.
 */
package com.bririren.epb_handheld.rncrncr;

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
 * Acts as its own click listener for every button and as the LovInterface callback for the DEPT,
 * EMP and CUST pickers it opens, so all of them report back into this same instance and its
 * fields.
 */
public class RncrncrQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    /**
     * Handheld type, passed unchanged to the list and edit fragments; newInstance writes it both
     * here and into the arguments bundle.
     */
    public String sHH_TYPE = "";
    /**
     * Application code; it keys the SCANFLG setting lookup, is sent as appCode in the import
     * request and is passed to every child fragment.
     */
    public String sAPP_CODE = "";
    private EpbApplication epbApplication;
    /**
     * Becomes true only after GetSettingAsyncTask reads the setting successfully; onCreateView
     * checks it, so rebuilding the view after returning from a child fragment does not fetch the
     * setting again.
     */
    private boolean bInit = false;
    /**
     * Set from the SCANFLG setting ("Y" gives true, anything else false) and copied onto each
     * RncrncrQueryListFragment and RncrncrEditFragment opened here; it stays false until the
     * setting arrives.
     */
    private boolean bSCAN_FLG = false;
    /**
     * Saved filter texts. onClick copies the current field texts here before any action that may
     * replace the view, and onLovComplete overwrites the pair for the list that was picked.
     * onCreateView then posts them back into the rebuilt fields.
     */
    private String deptId = "";
    private String deptName = "";
    private String empId = "";
    private String empName = "";
    private String custId = "";
    private String custName = "";
    private String marking = "";
    /**
     * The latest task of each kind is kept so that a new request can cancel the one still running.
     * A cancelled AsyncTask skips onPostExecute, so a late answer cannot overwrite a newer one.
     * Department, employee and customer lookups each have their own slot, so one kind of lookup
     * never cancels another.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findCustAsyncTask = null;
    /**
     * Holds the running filtered query, or the last finished one; query() cancels it before
     * starting the next.
     */
    private QueryAsyncTask queryAsyncTask = null;
    /**
     * Document id searches replace each other through this slot in the same way.
     */
    private FindDocAsyncTask findDocAsyncTask = null;
    /**
     * Import started from a single-row document match; a new match cancels any import still
     * pending here.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    /**
     * Settings read started by onCreateView; a new view creation before success cancels the
     * earlier read.
     */
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Stores the chosen code and description for the list named by lOV_TYPE; any other type is
     * ignored. Only the fields change here. The views get the values when onCreateView runs again
     * for this fragment and posts the fields into the rebuilt inputs.
     */
    @Override
    public void onLovComplete(String cALLING_TYPE, String lOV_TYPE, String sVALUE, String sDESC, String sRETURN1, String sRETURN2, String sRETURN3) {
        if ("DEPT".equals(lOV_TYPE)) {
            deptId = sVALUE;
            deptName = sDESC;
        } else if ("EMP".equals(lOV_TYPE)) {
            empId = sVALUE;
            empName = sDESC;
        } else if ("CUST".equals(lOV_TYPE)) {
            custId = sVALUE;
            custName = sDESC;
        }
    }

    /**
     * Writes both codes into the arguments bundle, which the system keeps when it recreates the
     * fragment. It also sets the fields, so they hold the values before onCreateView runs.
     * onCreateView prefers the bundle values and falls back to the fields only for a missing key.
     */
    public static RncrncrQueryFragment newInstance(String pAPP_CODE,String pHH_TYPE) {
        RncrncrQueryFragment fragment = new RncrncrQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", pAPP_CODE);
        args.putString("sHH_TYPE", pHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = pAPP_CODE;
        fragment.sHH_TYPE = pHH_TYPE;
        return fragment;
    }

    public RncrncrQueryFragment() {
        // Required empty public constructor
    }



    /**
     * Runs every time this fragment's view is built, including on return from the LOV, list or
     * edit fragment through the back stack. All listener wiring is therefore repeated on fresh
     * views, while instance fields such as deptId and bInit keep their values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Arguments win over the fields; the current field value is used only as the default when
        // a key is absent.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        View v = inflater.inflate(R.layout.rncrncr_fragment_query, container, false);
        final EditText txtDOC_ID = (EditText) v.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Soft keyboards report Send or Done by action id with a possibly null keyEvent,
                // hence the null guard before the Enter test. Matching actions are consumed by
                // returning true even when the field is empty and no search starts.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() && KeyEvent.ACTION_UP == keyEvent.getAction())) {
                    String codeGet = txtDOC_ID.getText().toString();
                    if (!codeGet.isEmpty()) {
                        findDocId(codeGet);
                    }
                    return true;
                }
                return false;
            }

        });
        // Enter that arrives as a plain key event is handled here as well. Only ACTION_UP
        // triggers, so one press starts one search rather than one on press and another on
        // release.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_ENTER == i && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String codeGet = txtDOC_ID.getText().toString();
                    if (!codeGet.isEmpty()) findDocId(codeGet);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Both date fields are made non-editable through ControlUtil, so the buttons' date pickers
        // are the way to change them. QueryAsyncTask feeds these texts to to_date with the
        // YYYY-MM-DD mask, so anything written into them must use that form.
        EditText txtDOC_DATE_FROM = (EditText) v.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) v.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // These defaults are written on every view creation, so a date picked earlier is replaced
        // after returning from a child fragment. Only the dept, emp, cust and marking texts are
        // saved and restored.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());
        Button btnDOC_DATE_FROM = (Button) v.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);
        Button btnDOC_DATE_TO = (Button) v.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);
        final EditText txtDept = (EditText) v.findViewById(R.id.txtDept);
        txtDept.setSelectAllOnFocus(true);
        final EditText txtDeptName = (EditText) v.findViewById(R.id.txtDeptName);
        ControlUtil.setEditTextEnable(txtDeptName, false);
        // Same submit keys as the document id field, but here the action resolves the department
        // code to its name.
        txtDept.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null &&
                                KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                KeyEvent.ACTION_UP == keyEvent.getAction())) {
                    String txtDeptStr = txtDept.getText().toString().trim();
                    String txtDeptNameStr = txtDeptName.getText().toString();
                    // The name is looked up only when the name field is empty and the trimmed code
                    // is not. A name already shown, for example after a LOV pick or an earlier
                    // lookup, is therefore not fetched again, and surrounding spaces never reach
                    // the query.
                    if ("".equals(txtDeptNameStr) && !"".equals(txtDeptStr)) {
                        findDeptName(txtDeptStr);
                    }
                    return true;
                }
                return false;
            }

        });
        // Enter delivered as a key release takes the same path as the editor action above, with
        // the same empty-name check.
        txtDept.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_ENTER == i && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String txtDeptStr = txtDept.getText().toString().trim();
                    String txtDeptNameStr = txtDeptName.getText().toString();
                    if ("".equals(txtDeptNameStr) && !"".equals(txtDeptStr)) {
                        findDeptName(txtDeptStr);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtDept.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit that leaves text in the code field clears the shown name, which re-arms
                // the empty-name check for the next submit or focus loss. Deleting the code
                // completely skips the clear, because the length is 0, so the previous name stays
                // visible.
                if (charSequence.length() != 0) {
                    txtDeptName.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        txtDept.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field also resolves the code, so moving on without pressing Enter
                // still fills the name; gaining focus does nothing.
                if (!hasFocus) {
                    String txtDeptStr = txtDept.getText().toString().trim();
                    String txtDeptNameStr = txtDeptName.getText().toString();
                    if ("".equals(txtDeptNameStr) && !"".equals(txtDeptStr)) {
                        findDeptName(txtDeptStr);
                    }

                }
            }
        });

        // Like every button here, btnDept goes through this fragment's onClick, which saves the
        // filter texts before the LOV replaces this view.
        final Button btnDept = (Button) v.findViewById(R.id.btnDept);
        btnDept.setOnClickListener(this);
        //EMP
        final EditText txtEmp = (EditText) v.findViewById(R.id.txtEmp);
        // The employee field repeats the department pattern: submit keys, Enter release and focus
        // loss look up the name when it is empty, and editing the code clears it. A found employee
        // moves focus on to the customer field.
        txtEmp.setSelectAllOnFocus(true);
        final EditText txtEmpName = (EditText) v.findViewById(R.id.txtEmpName);
        ControlUtil.setEditTextEnable(txtEmpName, false);
        txtEmp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null &&
                                KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                KeyEvent.ACTION_UP == keyEvent.getAction())) {
                    String txtEmpStr = txtEmp.getText().toString().trim();
                    String txtEmpNameStr = txtEmpName.getText().toString();
                    if ("".equals(txtEmpNameStr) && !"".equals(txtEmpStr)) {
                        findEmpName(txtEmpStr);
                    }
                    return true;
                }
                return false;
            }

        });
        txtEmp.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_ENTER == i && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String txtEmpStr = txtEmp.getText().toString().trim();
                    String txtEmpNameStr = txtEmpName.getText().toString();
                    if ("".equals(txtEmpNameStr) && !"".equals(txtEmpStr)) {
                        findEmpName(txtEmpStr);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtEmp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (charSequence.length() != 0) {
                    txtEmpName.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        txtEmp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String txtEmpStr = txtEmp.getText().toString().trim();
                    String txtEmpNameStr = txtEmpName.getText().toString();
                    if ("".equals(txtEmpNameStr) && !"".equals(txtEmpStr)) {
                        findEmpName(txtEmpStr);
                    }

                }
            }
        });
        final Button btnEmp = (Button) v.findViewById(R.id.btnEmp);
        btnEmp.setOnClickListener(this);
        //CUST
        final EditText txtCust = (EditText) v.findViewById(R.id.txtCust);
        txtCust.setSelectAllOnFocus(true);
        // The customer name is a TextView, not an EditText, and is not passed to
        // ControlUtil.setEditTextEnable. Lookup rules match department and employee, except that a
        // found customer name does not move focus anywhere.
        final TextView txtCustName = (TextView) v.findViewById(R.id.txtCustName);
        txtCust.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null &&
                                KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                KeyEvent.ACTION_UP == keyEvent.getAction())) {
                    String txtCustStr = txtCust.getText().toString().trim();
                    String txtCustNameStr = txtCustName.getText().toString();
                    if ("".equals(txtCustNameStr) && !"".equals(txtCustStr)) {
                        findCustName(txtCustStr);
                    }
                    return true;
                }
                return false;
            }

        });
        txtCust.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_ENTER == i && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    String txtCustStr = txtCust.getText().toString().trim();
                    String txtCustNameStr = txtCustName.getText().toString();
                    if ("".equals(txtCustNameStr) && !"".equals(txtCustStr)) {
                        findCustName(txtCustStr);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtCust.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (charSequence.length() != 0) {
                    txtCustName.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        txtCust.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String txtCustStr = txtCust.getText().toString().trim();
                    String txtCustNameStr = txtCustName.getText().toString();
                    if ("".equals(txtCustNameStr) && !"".equals(txtCustStr)) {
                        findCustName(txtCustStr);
                    }
                }
            }
        });
        final Button btnCust = (Button) v.findViewById(R.id.btnCust);
        btnCust.setOnClickListener(this);
        // Marking has no lookup; its text goes into the query as an exact-match filter.
        final EditText txtMarking = (EditText) v.findViewById(R.id.txtMarking);
        txtMarking.setSelectAllOnFocus(true);
        // Posting defers each setText until the view's message queue runs it, after onCreateView
        // has returned. The posts run in the order they are queued. The TextWatcher on txtDept is
        // already installed, so writing a non-empty deptId clears txtDeptName before the next post
        // writes deptName back.
        txtDept.post(new Runnable() {
            @Override
            public void run() {
                txtDept.setText(deptId);
            }
        });
        // Must stay queued after the code's post. If the order were swapped, the code's
        // TextWatcher would wipe the restored name whenever the code is non-empty.
        txtDeptName.post(new Runnable() {
            @Override
            public void run() {
                txtDeptName.setText(deptName);
            }
        });
        // The employee and customer pairs are queued code first, then name, for the same reason as
        // the department pair.
        txtEmp.post(new Runnable() {
            @Override
            public void run() {
                txtEmp.setText(empId);
            }
        });
        txtEmpName.post(new Runnable() {
            @Override
            public void run() {
                txtEmpName.setText(empName);
            }
        });
        txtCust.post(new Runnable() {
            @Override
            public void run() {
                txtCust.setText(custId);
            }
        });
        txtCustName.post(new Runnable() {
            @Override
            public void run() {
                txtCustName.setText(custName);
            }
        });
        // Marking has no TextWatcher, so the position of this post does not matter.
        txtMarking.post(new Runnable() {
            @Override
            public void run() {
                txtMarking.setText(marking);
            }
        });
        final Button btnQuery = (Button) v.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // The setting is fetched only until the first success. A read still running from an
        // earlier view is cancelled before a new one starts. The logged-in user's orgId and locId
        // together with sAPP_CODE select the setting.
        if(!bInit) {
            if (getSettingAsyncTask != null) getSettingAsyncTask.cancel(true);
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId,epbApplication.m_epbInfo.m_epbUser.locId,sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        return v;
    }

    /**
     * Before acting on any button, copies the current code, name and marking texts into the
     * instance fields, because the LOV and query actions may replace this view and onCreateView
     * restores only from those fields. The views are found through getActivity().findViewById, so
     * this fragment's view must be attached to the activity when a click arrives.
     */
    @Override
    public void onClick(View v) {
        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
        EditText txtCust = (EditText) getActivity().findViewById(R.id.txtCust);
        TextView txtCustName = (TextView) getActivity().findViewById(R.id.txtCustName);
        EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);
        empId = txtEmp.getText().toString();
        empName = txtEmpName.getText().toString();
        deptId = txtDept.getText().toString();
        deptName = txtDeptName.getText().toString();
        custId = txtCust.getText().toString();
        custName = txtCustName.getText().toString();
        marking = txtMarking.getText().toString();
        if(v.getId()==R.id.btnDOC_DATE_FROM)
            setDocDateFrom();
        else if(v.getId()==R.id.btnDOC_DATE_TO)
            setDocDateTo();
        else if(v.getId()==R.id.btnDept){
            // Opens the department LOV in place of this fragment and adds it to the back stack, so
            // Back returns here. Passing this makes the fragment the receiver of onLovComplete.
            // The EMP and CUST branches differ only in the list type string.
            LovFragment dialog = LovFragment.newInstance(this,epbApplication,"DEPT","DEPT","");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.rncrncrActivityRelativeLayout, dialog, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        }else  if(v.getId()==R.id.btnEmp){
            LovFragment dialog = LovFragment.newInstance(this,epbApplication,"EMP","EMP","");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.rncrncrActivityRelativeLayout, dialog, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        }else  if(v.getId()==R.id.btnCust){
            LovFragment dialog = LovFragment.newInstance(this,epbApplication,"CUST","CUST","");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.rncrncrActivityRelativeLayout, dialog, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
        else if(v.getId()==R.id.btnQuery)
            query();
        else if(v.getId()==R.id.btnBack)
            back();
    }
    /**
     * The picker always opens on today's date rather than on the date already shown in the field.
     * The listener looks the field up through the activity when a date is chosen, not when the
     * dialog opens.
     */
    private void setDocDateFrom() {
        final Calendar c = Calendar.getInstance();
        int year;
        int month;
        int day;
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar.MONTH and the picker's monthOfYear are both zero-based, so the month
                // gets +1 before formatting; picking the fifth day of March gives monthOfYear 2
                // and getDateStr(year, 3, 5).
                String strDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).setText(strDate);
            }
        }, year, month, day);
        dialog.show();
    }
    /**
     * Mirror of setDocDateFrom that writes into txtDOC_DATE_TO, with the same today-based start
     * and the same month adjustment.
     */
    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        int year;
        int month;
        int day;
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String strDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).setText(strDate);
            }
        }, year, month, day);
        dialog.show();
    }
    /**
     * Finishes the whole host activity instead of popping a back stack entry, so this button
     * leaves the screen entirely.
     */
    private void back() {
        getActivity().finish();
    }
    /**
     * Reads the filters straight from the views at click time. An empty string means no filter,
     * and QueryAsyncTask adds a clause only for non-empty values. A query still running is
     * cancelled, so only the newest result opens a list.
     */
    private void query() {
        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        EditText txtCust = (EditText) getActivity().findViewById(R.id.txtCust);
        EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);
        String sEMP_ID = txtEmp.getText().toString();
        String sCUST_ID = txtCust.getText().toString();
        String sMARKING = txtMarking.getText().toString();
        String sDEPT_ID = txtDept.getText().toString();
        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String sDOC_DATE_FROM = txtDOC_DATE_FROM.getText().toString();
        String sDOC_DATE_TO = txtDOC_DATE_TO.getText().toString();
        if (queryAsyncTask != null) queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask(sDOC_DATE_FROM, sDOC_DATE_TO, sDEPT_ID, sEMP_ID, sCUST_ID, sMARKING);
        queryAsyncTask.execute();
    }
    /**
     * The three lookup helpers share FindAsyncTask and differ only in the type string that picks
     * the table. Each cancels only the earlier lookup of its own kind.
     */
    private void findDeptName(String sDEPT_ID) {
        if (findDeptAsyncTask != null) findDeptAsyncTask.cancel(true);
        findDeptAsyncTask = new FindAsyncTask(sDEPT_ID, "DEPT");
        findDeptAsyncTask.execute();
    }
    private void findEmpName(String sEMP_ID) {
        if (findEmpAsyncTask != null) findEmpAsyncTask.cancel(true);
        findEmpAsyncTask = new FindAsyncTask(sEMP_ID, "EMP");
        findEmpAsyncTask.execute();
    }
    private void findCustName(String sCUST_ID) {
        if (findCustAsyncTask != null) findCustAsyncTask.cancel(true);
        findCustAsyncTask = new FindAsyncTask(sCUST_ID, "CUST");
        findCustAsyncTask.execute();
    }
    /**
     * A new document search cancels any earlier one still running. The id is passed as typed,
     * without the trim that the code lookups apply.
     */
    private void findDocId(String sDOC_ID) {
        if (findDocAsyncTask != null) findDocAsyncTask.cancel(true);
        findDocAsyncTask = new FindDocAsyncTask(sDOC_ID);
        findDocAsyncTask.execute();
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
        }
        return handled;
    }
    private void setEnablement(boolean bEnable) {

    }
    /**
     * Resolves one code to its NAME column through the getData endpoint. The type selects EP_DEPT,
     * EP_EMP or CUSTOMER, each restricted to the user's org and to rows whose STATUS_FLG is 'A'.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value, type;
        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject em = new EpbReturnObject();
            try {
                String bURL = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;
                if ("DEPT".equals(type)) {
                    // Single quotes in the values are doubled before they go inside SQL literals,
                    // so a code typed as O'B appears in the statement as 'O''B'.
                    sql = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and DEPT_ID = '" + value.replace("'", "''") + "'";
                } else if ("EMP".equals(type)) {
                    sql = "select NAME from EP_EMP where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and EMP_ID = '" + value.replace("'", "''") + "'";
                } else if ("CUST".equals(type)) {
                    sql = "select NAME from CUSTOMER where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and CUST_ID = '" + value.replace("'", "''") + "'";
                }
                // The request body has the shape data → sql. The reply is read for status and
                // message at the top level and for rows under data.item.
                JSONObject input = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("sql", sql);
                input.put("data", dataObject);
                String jsonString = input.toString();
                String response = HttpClient.invoke(bURL, jsonString);
                JSONObject object = new JSONObject(response);
                // status and message are copied into the EpbReturnObject and the whole reply is
                // kept in object for onPostExecute. A missing key makes getString throw, which the
                // catch below turns into status F.
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));
                em.status = status;
                em.message = message;
                em.object = object;
            } catch (Throwable e) {
                String message = e.getMessage();
                em.status = "F";
                em.message = message;
            }
            return em;
        }

        @Override
        protected void onPreExecute() {
            // The shared progress dialog covers the request and is dismissed first thing in
            // onPostExecute, whatever the outcome.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The activity can be gone by the time the reply arrives; the result is then only
                // logged, because the branches below need a live activity for getString and
                // findViewById.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    String titleString = getString(R.string.string_information);
                    String okString = getString(R.string.string_ok);
                    if ("DEPT".equals(type)) {
                        final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                        // Any status other than S shows the server or exception message; OK
                        // returns focus to the department code so it can be corrected.
                        if (!"S".equals(result.status)) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(titleString)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    })
                                    .create();

                            alertDialog.show();
                        } else {
                            // result.object holds the whole reply; rows sit under data.item, keyed
                            // by the selected column name, here NAME.
                            JSONObject root = (JSONObject) result.object;
                            JSONObject data = root.getJSONObject("data");
                            JSONArray itemArray = data.getJSONArray("item");
                            // Only row 0 is used even if several match. A found department moves
                            // focus to the employee field, and with the employee-to-customer move
                            // that gives a dept, emp, cust entry order.
                            if (itemArray.length() >= 1) {
                                JSONObject itemObject = itemArray.getJSONObject(0);
                                // A row without NAME yields an empty name. That leaves the
                                // empty-name check open, so the next submit or focus loss queries
                                // again.
                                String DEPT_NAME = itemObject.optString("NAME", "");
                                ((TextView) getActivity().findViewById(R.id.txtDeptName)).setText(DEPT_NAME);
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                            } else {
                                // An empty item array means no department with this code and
                                // STATUS_FLG 'A' exists in the user's org.
                                String notFoundMessage = getString(R.string.string_message_no_dept);
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(titleString)
                                        .setMessage(notFoundMessage)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtDept);
                                            }
                                        })
                                        .create();

                                alertDialog.show();
                            }
                        }
                    } else if ("EMP".equals(type)) {
                        // Same handling as DEPT, with the no-employee message, and focus moving to
                        // txtCust after a successful lookup.
                        final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                        if (!"S".equals(result.status)) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(titleString)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    })
                                    .create();

                            alertDialog.show();
                        } else {
                            JSONObject root = (JSONObject) result.object;
                            JSONObject data = root.getJSONObject("data");
                            JSONArray itemArray = data.getJSONArray("item");
                            if (itemArray.length() >= 1) {
                                JSONObject itemObject = itemArray.getJSONObject(0);
                                String EMP_NAME = itemObject.optString("NAME", "");
                                ((TextView) getActivity().findViewById(R.id.txtEmpName)).setText(EMP_NAME);
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtCust));
                            } else {
                                String notFoundMessage = getString(R.string.string_message_no_emp);
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(titleString)
                                        .setMessage(notFoundMessage)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        })
                                        .create();

                                alertDialog.show();
                            }
                        }

                    } else if ("CUST".equals(type)) {
                        // Customer is the last field in the lookup chain, so a found name is shown
                        // without moving focus.
                        final EditText txtCust = (EditText) getActivity().findViewById(R.id.txtCust);
                        if (!"S".equals(result.status)) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(titleString)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ControlUtil.editTextGetFocus(txtCust);
                                        }
                                    })
                                    .create();

                            alertDialog.show();
                        } else {
                            JSONObject root = (JSONObject) result.object;
                            JSONObject data = root.getJSONObject("data");
                            JSONArray itemArray = data.getJSONArray("item");
                            if (itemArray.length() >= 1) {
                                JSONObject itemObject = itemArray.getJSONObject(0);
                                String CUST_NAME = itemObject.optString("NAME", "");
                                ((TextView) getActivity().findViewById(R.id.txtCustName)).setText(CUST_NAME);
                            } else {
                                String notFoundMessage = getString(R.string.string_message_no_cust);
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(titleString)
                                        .setMessage(notFoundMessage)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtCust);
                                            }
                                        })
                                        .create();

                                alertDialog.show();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Reading data.item or a row on the success path can throw a JSONException. It
                // lands here and is shown as a toast after the dialog dismissal is repeated.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }
    /**
     * Builds one filtered SELECT over RNCRMAS for the user's location and rows with STATUS_FLG
     * 'E', then opens the result list. sql is a field because the list fragment receives the exact
     * statement that produced its rows.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private String sql;
        private final String deptId, empId,custId,marking,docDateFrom, docDateTo;

        private QueryAsyncTask(String docDateFrom, String docDateTo,String deptId, String empId,String custId,String marking) {
            this.deptId = deptId;
            this.empId = empId;
            this.custId = custId;
            this.marking = marking;
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject em = new EpbReturnObject();
            try {
                String bURL = epbApplication.m_epbSetting.m_url + "getData";
                // DOC_DATE comes back as text through to_char with the same YYYY-MM-DD mask that
                // the date filters use.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE "
                        +"from RNCRMAS where LOC_ID = '"+ epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''")+"' "
                        +"and STATUS_FLG = 'E'"
                        ;
                // Each filter is appended only when its text is non-empty, with quotes doubled.
                // For example, deptId D1 with both dates filled and empty emp, cust and marking
                // adds the two DOC_DATE bounds and DEPT_ID = 'D1' and nothing else. Both date
                // bounds are inclusive.
                if(!"".equals(docDateFrom))
                    sql+=" and DOC_DATE >= to_date('"+docDateFrom.replace("'", "''")+"','YYYY-MM-DD')";
                if(!"".equals(docDateTo))
                    sql+=" and DOC_DATE <= to_date('"+docDateTo.replace("'", "''")+"','YYYY-MM-DD')";
                if (!"".equals(deptId)) {
                    sql += " and DEPT_ID = '" + deptId.replace("'", "''") + "'";
                }
                if (!"".equals(empId)) {
                    sql += " and EMP_ID = '" + empId.replace("'", "''") + "'";
                }
                if (!"".equals(custId)) {
                    sql += " and CUST_ID = '"+custId.replace("'", "''")+"'";
                }
                if (!"".equals(marking)) {
                    sql += " and MARKING = '"+marking.replace("'", "''")+"'";
                }
                // Rows are ordered newest DOC_DATE first and by DOC_ID within a date, which is the
                // order the list receives.
                sql+="order by DOC_DATE desc ,DOC_ID";
                JSONObject input = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("sql", sql);
                input.put("data", dataObject);
                String jsonString = input.toString();
                String response = HttpClient.invoke(bURL, jsonString);
                // A null or empty reply is turned into status F with the no-network message
                // instead of being parsed.
                if (response != null && !"".equals(response)) {
                    JSONObject object = new JSONObject(response);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));
                    em.status = status;
                    em.message = message;
                    em.object = object;
                } else {
                    em.status = "F";
                    em.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                em.status = "F";
                em.message = message;
            }
            return em;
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
                    // On success every row in data.item becomes an RncrncrDocumentItem, kept in
                    // server order. Zero rows only shows the no-document toast, and the screen
                    // stays on the filters.
                    if ("S".equals(result.status)) {
                        JSONObject root = (JSONObject) result.object;
                        JSONObject data = root.getJSONObject("data");
                        JSONArray itemArray = data.getJSONArray("item");
                        if (itemArray.length() >= 1) {
                            List<RncrncrDocumentItem> list = new ArrayList<RncrncrDocumentItem>();
                            int iCount = itemArray.length();
                            for(int i=0;i<iCount;i++){
                                JSONObject itemObject = itemArray.getJSONObject(i);
                                RncrncrDocumentItem pItem = RncrncrDocumentItem.getDocumentItem(itemObject);
                                list.add(pItem);
                            }
                            // The list replaces this fragment on the back stack, so Back returns
                            // to these filters. bSCAN_FLG is copied onto the list after creation,
                            // as loaded at this moment.
                            RncrncrQueryListFragment dialog = RncrncrQueryListFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,list, sql);
                            dialog.bSCAN_FLG = bSCAN_FLG;
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.replace(R.id.rncrncrActivityRelativeLayout, dialog, "queryListFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A failed query shows its message as a toast and leaves the filters
                        // untouched.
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
    /**
     * Looks up documents by exact DOC_ID in the user's location, limited to STATUS_FLG 'E' like
     * the filtered query. The number of rows returned decides which screen opens next.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private String sql;
        private final String docId;
        private FindDocAsyncTask(String docId) {
            this.docId = docId;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject em = new EpbReturnObject();
            try {
                String bURL = epbApplication.m_epbSetting.m_url + "getData";
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from RNCRMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and DOC_ID = '" + docId.replace("'", "''") + "' and STATUS_FLG = 'E'";
                JSONObject input = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("sql", sql);
                input.put("data", dataObject);
                String jsonString = input.toString();

                String response = HttpClient.invoke(bURL, jsonString);
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));
                em.status = status;
                em.message = message;
                em.object = object;
            } catch (Throwable e) {
                String message = e.getMessage();
                em.status = "F";
                em.message = message;
            }
            return em;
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
                    // On failure the message is shown and focus returns to the id field, which
                    // keeps its text for correction.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        ControlUtil.editTextGetFocus(txtDOC_ID);
                    } else {
                        JSONObject root = (JSONObject) result.object;
                        JSONObject data = root.getJSONObject("data");
                        JSONArray itemArray = data.getJSONArray("item");
                        // When at least one row matches, the id field is cleared before branching,
                        // so it is empty whether the edit screen or the list opens next.
                        if (itemArray.length() >= 1) {
                            (((EditText) getActivity().findViewById(R.id.txtDOC_ID))).setText("");
                            List<RncrncrDocumentItem> list = new ArrayList<RncrncrDocumentItem>();
                            int iCount = itemArray.length();
                            if(iCount==1){
                                JSONObject itemObject = itemArray.getJSONObject(0);
                                RncrncrDocumentItem pItem = RncrncrDocumentItem.getDocumentItem(itemObject);
                                // a single match opens the document for editing directly
                                if (editStartAsyncTask != null) editStartAsyncTask.cancel(true);
                                // The cancel just above keeps a single import in flight, so only
                                // this document's result opens an edit screen.
                                editStartAsyncTask = new EditStartAsyncTask(pItem);
                                editStartAsyncTask.execute();
                            }else{
                                for(int i=0;i<iCount;i++){
                                    JSONObject itemObject = itemArray.getJSONObject(i);
                                    RncrncrDocumentItem pItem = RncrncrDocumentItem.getDocumentItem(itemObject);
                                    list.add(pItem);
                                }
                                RncrncrQueryListFragment dialog = RncrncrQueryListFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,list, sql);
                                dialog.bSCAN_FLG = bSCAN_FLG;
                                FragmentTransaction ft =getActivity().getFragmentManager().beginTransaction();
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.replace(R.id.rncrncrActivityRelativeLayout, dialog, "queryListFragment");
                                ft.addToBackStack(null);
                                ft.commit();
                            }
                        } else {
                            // No rows: the toast reports that no document was found, and focus
                            // returns to the id field with the typed text still there.
                            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtDOC_ID);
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
     * Asks the importHH7B endpoint to build a bill of type IMPORT_HH7RNCRNCR from the chosen
     * source document, then opens the edit screen on it. In this fragment it is started only after
     * a single-row document id match.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final RncrncrDocumentItem documentItem;

        private EditStartAsyncTask(RncrncrDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject em = new EpbReturnObject();
            try {
                // This call goes to importHH7B rather than getData and carries no SQL. The source
                // document is identified by srcDocId and srcRecKey from the matched row, together
                // with the user, org and location.
                String bURL = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject input = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("appCode", sAPP_CODE);
                dataObject.put("type", "IMPORT_HH7RNCRNCR");
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObject.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                dataObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataObject.put("srcDocId", documentItem.docId);
                dataObject.put("srcRecKey", documentItem.recKey);
                // ref1 to ref4 are always sent as empty strings from this screen.
                dataObject.put("ref1", "");
                dataObject.put("ref2", "");
                dataObject.put("ref3", "");
                dataObject.put("ref4", "");
                input.put("data", dataObject);
                String jsonString = input.toString();
                String response = HttpClient.invoke(bURL, jsonString);
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));
                em.status = status;
                em.message = message;
                em.object = object;
            } catch (Throwable e) {
                String message = e.getMessage();
                em.status = "F";
                em.message = message;
            }
            return em;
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
                    // On success, data.bill is converted by HH7_MAS.getBill and handed to
                    // RncrncrEditFragment, which replaces this fragment on the back stack with the
                    // scan flag copied on. Any other status shows the message and stays on this
                    // screen.
                    if ("S".equals(result.status)) {
                        JSONObject root = (JSONObject) result.object;
                        JSONObject data = root.getJSONObject("data");
                        JSONObject billJson = data.getJSONObject("bill");
                        HH7_MAS obj = HH7_MAS.getBill(billJson);
                        RncrncrEditFragment dialog = RncrncrEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, obj);
                        dialog.bSCAN_FLG = bSCAN_FLG;
                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.replace(R.id.rncrncrActivityRelativeLayout, dialog, "editFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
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
    /**
     * Reads the SCANFLG application setting for this org, location and app code through
     * ep_sysutl.get_app_str_setting and stores the answer in bSCAN_FLG. The screen does not
     * continue without it, so a failure closes the activity.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId,locId,appCode;

        private GetSettingAsyncTask(String orgId,String locId,String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject em = new EpbReturnObject();
            try {
                String bURL = epbApplication.m_epbSetting.m_url + "getData";
                // replaceAll takes a regex, but a single quote has no special meaning in a
                // pattern, and the replacement contains no $ or backslash. It therefore doubles
                // quotes exactly as replace does elsewhere: O'B becomes O''B. Selecting from dual
                // yields a single row.
                String sql = "select ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'","''")+"','"+locId.replaceAll("'","''")+"','"+appCode.replaceAll("'","''")+"','SCANFLG') as SCANFLG from dual";
                JSONObject input = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("sql", sql);
                input.put("data", dataObject);
                String jsonString = input.toString();

                String response = HttpClient.invoke(bURL, jsonString);
                // A null or empty reply becomes status F with the no-network message, which leads
                // to the activity being closed below.
                if (response != null && !"".equals(response)) {
                    JSONObject object = new JSONObject(response);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));
                    em.status = status;
                    em.message = message;
                    em.object = object;
                } else {
                    em.status = "F";
                    em.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                em.status = "F";
                em.message = message;
            }
            return em;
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
                    if ("S".equals(result.status)) {
                        JSONObject root = (JSONObject) result.object;
                        JSONObject data = root.getJSONObject("data");
                        JSONArray itemArray = data.getJSONArray("item");
                        int iLen = itemArray.length();
                        // Each row overwrites bSCAN_FLG, so the last row decides. A row without
                        // SCANFLG reads as an empty string and sets the flag to false.
                        for(int i=0;i<iLen;i++){
                            JSONObject item = itemArray.getJSONObject(i);
                            String sSCANFLG = item.optString("SCANFLG","");
                            if ("Y".equals(sSCANFLG)) {
                                bSCAN_FLG = true;
                            }else{
                                bSCAN_FLG = false;
                            }
                        }
                        // bInit is set only here, after a successful read. Together with the check
                        // in onCreateView, this makes the fetch happen once per fragment instance.
                        setEnablement(true);
                        bInit=true;
                    } else {
                        // A reported failure shows the message and finishes the host activity
                        // rather than continuing with the default false flag.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }

            } catch (Exception e) {
                // A reply that fails to parse ends the same way as a reported failure: toast, then
                // finish. Unlike the other tasks, this one has no finally block.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
