/*
 * Finds POMAS documents on the server and opens either a list of them or, for a single match, an
 * edit screen. Criteria come from a date range plus department, employee and supplier codes. Each
 * code is checked by a FindAsyncTask that fills in its name, or chosen through a LovFragment that
 * reports back via onLovComplete. Query sends a built SQL string to the getData endpoint through
 * QueryAsyncTask, while a number entered in txtPO goes through FindPOSOAsyncTask and then
 * EditStartAsyncTask. The six code and name fields carry input across the view being rebuilt, and
 * bSCAN_FLG, fetched once by GetSettingAsyncTask, is copied onto every screen opened from here.
 */
package com.bririren.epb_handheld.suhanggrpo;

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
 * Implements LovInterface so a LovFragment can hand a chosen code and description back. Every
 * background task is an inner class, so it can read epbApplication and the fragment's fields and
 * call getActivity() when it finishes.
 */
public class SuhangGrpoQueryFragment extends Fragment implements View.OnClickListener,TextView.OnEditorActionListener,LovInterface {

    /**
     * The system recreates fragments through this no-argument constructor, which is why
     * newInstance also stores its values in the arguments bundle.
     */
    public SuhangGrpoQueryFragment() {
    }

    /**
     * Builds the fragment with the app code and handheld type that are later handed to the list
     * and edit fragments.
     */
    public static SuhangGrpoQueryFragment newInstance(String appCode, String hhtype) {
        SuhangGrpoQueryFragment fragment = new SuhangGrpoQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", appCode);
        args.putString("sHH_TYPE", hhtype);
        fragment.setArguments(args);
        // The fields are also set directly, so they hold the values even before onCreateView reads
        // the bundle back.
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhtype;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The application object supplies the server base URL (m_epbSetting) and the signed-in
        // user's org, location and ids, which every request below uses.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The bundle wins and the field is only a fallback. After a system restore, the fields are
        // back to empty strings and only the bundle still carries the codes.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        View view = inflater.inflate(R.layout.suhanggrpo_fragment_query, container, false);
        final EditText txtPO = (EditText) view.findViewById(R.id.txtPO);
        txtPO.setSelectAllOnFocus(true);
        // Send, Done or a released Enter key starts a lookup by document number, always with app
        // code PON. The event is consumed even when the field is empty, in which case nothing is
        // sent.
        txtPO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    String poIdOrSoId = txtPO.getText().toString();
                    if (!poIdOrSoId.isEmpty()) {
                        findByPOSODocId("PON", poIdOrSoId);
                    }
                    return true;
                }
                return false;
            }
        });
        // Enter can also arrive as a raw key event instead of an editor action, so the same lookup
        // is wired here. If it is started twice, findByPOSODocId cancels the earlier task.
        txtPO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String poIdOrSoId = txtPO.getText().toString();
                    if (!poIdOrSoId.isEmpty()) {
                        findByPOSODocId("PON", poIdOrSoId);
                    }
                    return true;
                }
                return false;
            }
        });

        // The date fields are disabled, so only the picker buttons can change them.
        final EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);

        final EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // The defaults run from getTwoMonthDateStr to today. The query passes this text to to_date
        // with the mask YYYY-MM-DD, so these strings and getDateStr's output must have that
        // layout.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        Button btnDOC_DATE_FROM = (Button) (view.findViewById(R.id.btnDOC_DATE_FROM));
        btnDOC_DATE_FROM.setOnClickListener(this);

        Button btnDOC_DATE_TO = (Button) (view.findViewById(R.id.btnDOC_DATE_TO));
        btnDOC_DATE_TO.setOnClickListener(this);

        final EditText txtDept = (EditText) view.findViewById(R.id.txtDept);
        txtDept.setSelectAllOnFocus(true);

        final EditText txtDeptName = (EditText) view.findViewById(R.id.txtDeptName);
        ControlUtil.setEditTextEnable(txtDeptName,false);

        // The lookup runs only while the name is empty and the trimmed code is not. A code whose
        // name is already shown is not sent again, and an empty code is never sent.
        txtDept.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    String deptId = txtDept.getText().toString().trim();
                    if("".equals(txtDeptName.getText().toString()) &&
                            !"".equals(deptId)) {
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String deptId = txtDept.getText().toString().trim();
                    if("".equals(txtDeptName.getText().toString()) &&
                            !"".equals(deptId)) {
                        findDeptName(deptId);
                    }
                    return true;
                }
                return false;
            }
        });

        // Any edit that leaves text in the code field blanks the name, marking the code as not yet
        // checked; clearing the code to empty keeps the old name. For example, typing D1 over D0
        // blanks the name, so the next Enter or focus loss looks up D1.
        txtDept.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(0!=s.length()) {
                    txtDeptName.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Leaving the field is a third trigger, with the same guard, so tabbing past a typed code
        // still fills its name.
        txtDept.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String deptId = txtDept.getText().toString().trim();
                    if("".equals(txtDeptName.getText().toString()) &&
                            !"".equals(deptId)) {
                        findDeptName(deptId);
                    }
                }
            }
        });

        Button btnDept = (Button) (view.findViewById(R.id.btnDept));
        btnDept.setOnClickListener(this);

        final EditText txtEmp = (EditText) view.findViewById(R.id.txtEmp);
        txtEmp.setSelectAllOnFocus(true);

        final EditText txtEmpName = (EditText) view.findViewById(R.id.txtEmpName);
        ControlUtil.setEditTextEnable(txtEmpName,false);

        // Same trigger rules as the department field. A found employee moves focus on to the
        // supplier field.
        txtEmp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    String empId = txtEmp.getText().toString().trim();
                    if("".equals(txtEmpName.getText().toString()) &&
                            !"".equals(empId)) {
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String empId = txtEmp.getText().toString().trim();
                    if("".equals(txtEmpName.getText().toString()) &&
                            !"".equals(empId)) {
                        findEmpName(empId);
                    }
                    return true;
                }
                return false;
            }
        });

        // Blanks the employee name on any non-empty edit, so the guard above lets the new code be
        // looked up.
        txtEmp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(0!=s.length()) {
                    txtEmpName.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtEmp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String empId = txtEmp.getText().toString().trim();
                    if("".equals(txtEmpName.getText().toString()) &&
                            !"".equals(empId)) {
                        findEmpName(empId);
                    }
                }
            }
        });

        Button btnEmp = (Button) (view.findViewById(R.id.btnEmp));
        btnEmp.setOnClickListener(this);

        final EditText txtSupp = (EditText) view.findViewById(R.id.txtSupp);
        txtSupp.setSelectAllOnFocus(true);
        // The supplier name is fetched as a plain TextView and is not disabled like the other two
        // name fields.
        final TextView txtSuppName = (TextView) view.findViewById(R.id.txtSuppName);

        // Same trigger rules as the department and employee fields. A found supplier leaves focus
        // where it is.
        txtSupp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    String suppId = txtSupp.getText().toString().trim();
                    if("".equals(txtSuppName.getText().toString()) &&
                            !"".equals(suppId)) {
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String suppId = txtSupp.getText().toString().trim();
                    if("".equals(txtSuppName.getText().toString()) &&
                            !"".equals(suppId)) {
                        findSuppName(suppId);
                    }
                    return true;
                }
                return false;
            }
        });

        txtSupp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(0!=s.length()) {
                    txtSuppName.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtSupp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String suppId = txtSupp.getText().toString().trim();
                    if("".equals(txtSuppName.getText().toString()) &&
                            !"".equals(suppId)) {
                        findSuppName(suppId);
                    }
                }
            }
        });

        Button btnSupp = (Button) (view.findViewById(R.id.btnSupp));
        btnSupp.setOnClickListener(this);

        // These runnables put back the values saved by onClick or onLovComplete when the view is
        // rebuilt, for example on returning from a LovFragment. Each code is queued before its
        // name. Setting the code fires the TextWatcher, which blanks the name, and the name's
        // runnable then runs afterwards and fills it. Swapping the order would leave the name
        // empty, and the guard would then trigger a fresh server lookup.
        txtDept.post(new Runnable() {
            @Override
            public void run() {
                txtDept.setText(deptId);
            }
        });
        txtDeptName.post(new Runnable() {
            @Override
            public void run() {
                txtDeptName.setText(deptName);
            }
        });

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

        txtSupp.post(new Runnable() {
            @Override
            public void run() {
                txtSupp.setText(suppId);
            }
        });
        txtSuppName.post(new Runnable() {
            @Override
            public void run() {
                txtSuppName.setText(suppName);
            }
        });

        Button btnQuery = (Button) (view.findViewById(R.id.btnQuery));
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) (view.findViewById(R.id.btnBack));
        btnBack.setOnClickListener(this);

        // The setting is fetched only until one fetch succeeds. A rebuilt view, after a picker or
        // the list screen pops off the back stack, reuses the stored bSCAN_FLG. After a failure
        // the activity is finished, so bInit staying false is never seen.
        if(!bInit) {
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId,
                    sAPP_CODE);
            getSettingAsyncTask.execute();
        }

        return view;
    }

    /**
     * Consumes only the Done action. Every other action id returns false and falls through to
     * default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return i == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Saves all six code and name fields before acting. The LOV buttons replace this fragment's
     * view, and these fields are what the posted runnables restore when it comes back. Query and
     * the date buttons take the same snapshot harmlessly.
     */
    @Override
    public void onClick(View v) {
        // Views are looked up through the activity, so this needs the fragment's layout attached
        // to the activity's window.
        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);

        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);

        EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
        TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);

        empId = txtEmp.getText().toString();
        empName = txtEmpName.getText().toString();

        deptId = txtDept.getText().toString();
        deptName = txtDeptName.getText().toString();

        suppId = txtSupp.getText().toString();
        suppName = txtSuppName.getText().toString();

        switch (v.getId()) {
            case R.id.btnDOC_DATE_FROM:
                setDocDateFrom();
                break;

            case R.id.btnDOC_DATE_TO:
                setDocDateTo();
                break;

            // onLovComplete branches on the mode strings DEPT, EMP and SUPP, matching the ones
            // passed here. Adding the transaction to the back stack makes Back pop the picker and
            // rebuild this fragment's view.
            case R.id.btnDept:
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "DEPT", "DEPT", "");
                FragmentTransaction deptLovTransaction = getActivity().getFragmentManager().beginTransaction();
                deptLovTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                deptLovTransaction.replace(R.id.suhanggrpoActivityRelativeLayout, lovFragment, "lovFragment");
                deptLovTransaction.addToBackStack(null);
                deptLovTransaction.commit();
                break;

            case R.id.btnEmp:
                LovFragment empLovFragment = LovFragment.newInstance(this, epbApplication, "EMP", "EMP", "");
                FragmentTransaction empLovTransaction = getActivity().getFragmentManager().beginTransaction();
                empLovTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                empLovTransaction.replace(R.id.suhanggrpoActivityRelativeLayout, empLovFragment, "lovFragment");
                empLovTransaction.addToBackStack(null);
                empLovTransaction.commit();
                break;

            case R.id.btnSupp:
                LovFragment suppLovFragment = LovFragment.newInstance(this, epbApplication, "SUPP", "SUPP", "");
                FragmentTransaction suppLovTransaction = getActivity().getFragmentManager().beginTransaction();
                suppLovTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                suppLovTransaction.replace(R.id.suhanggrpoActivityRelativeLayout, suppLovFragment, "lovFragment");
                suppLovTransaction.addToBackStack(null);
                suppLovTransaction.commit();
                break;
            // Query reads the current field text itself, so the snapshot above plays no part in
            // it.
            case R.id.btnQuery:
                query();
                break;

            case R.id.btnBack:
                back();
                break;

            default:
                break;
        }
    }

    /**
     * Only stores the chosen code and description; they reach the screen when the view is rebuilt
     * and the runnables from onCreateView run. Because the name arrives together with the code,
     * the lookup guard finds the name filled and sends no request. An unrecognised mode changes
     * nothing.
     */
    @Override
    public void onLovComplete(String result, String mode, String code, String desc,
                              String paramHdr1, String paramHdr2, String paramHdr3) {
        if("DEPT".equals(mode)) {
             deptId=code;
             deptName=desc;
        } else if("EMP".equals(mode)) {
             empId=code;
             empName=desc;
        } else if("SUPP".equals(mode)) {
             suppId=code;
             suppName=desc;
        }
    }


    /**
     * Opens on today's date, whatever the field currently holds. DatePicker months are zero-based,
     * so choosing March gives monthOfYear 2, and getDateStr receives 3.
     */
    private void setDocDateFrom() {
        Calendar fDate = Calendar.getInstance();
        int mYear = fDate.get(Calendar.YEAR);
        int mMonth = fDate.get(Calendar.MONTH);
        int mDay = fDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String strDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                        // The view is looked up at pick time instead of being captured, so the
                        // text goes to whichever layout is attached when the date is set.
                        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                        txtDOC_DATE_FROM.setText(strDate);
                    }
                },
                mYear, mMonth, mDay);

        dialog.show();
    }

    /**
     * Same as setDocDateFrom, but writes the end of the range into txtDOC_DATE_TO.
     */
    private void setDocDateTo() {
        Calendar fDate = Calendar.getInstance();
        int mYear = fDate.get(Calendar.YEAR);
        int mMonth = fDate.get(Calendar.MONTH);
        int mDay = fDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String strDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                        txtDOC_DATE_TO.setText(strDate);
                    }
                },
                mYear, mMonth, mDay);

        dialog.show();
    }


    /**
     * Leaves the whole activity, not just this fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Any query still running is cancelled first. A cancelled AsyncTask does not call
     * onPostExecute, so only the latest result can open a list.
     */
    private void query() {
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
        EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);

        // Codes are taken as shown in the fields. The names are not consulted, so a code that
        // failed its lookup still filters the query.
        String txtEmpStr = txtEmp.getText().toString();
        String txtSuppStr = txtSupp.getText().toString();
        String txtDeptStr = txtDept.getText().toString();

        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String docDateFrom = txtDOC_DATE_FROM.getText().toString();

        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String docDateTo = txtDOC_DATE_TO.getText().toString();

        queryAsyncTask = new QueryAsyncTask(docDateFrom, docDateTo, txtDeptStr,txtEmpStr,txtSuppStr);
        queryAsyncTask.execute();
    }

    /**
     * The criteria are copied on the UI thread into final fields, so doInBackground reads no
     * views.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String deptId;
        private final String empId;
        private final String suppId;

        private final String docDateFrom;
        private final String docDateTo;

        private QueryAsyncTask(String docDateFrom,String docDateTo,String deptId,String empId,String suppId) {
            this.deptId = deptId;
            this.empId = empId;
            this.suppId = suppId;

            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // getData takes a JSON body of the form {"data":{"sql":...}} and answers with
                // status, message and data.item rows; the same shape is used by every lookup here.
                String url = epbApplication.m_epbSetting.m_url+ "getData";
                // The base filter keeps documents at the user's location with STATUS_FLG E. Every
                // value placed between quotes has each single quote doubled first, so a code O'N
                // becomes 'O''N' in the SQL text.
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,NAME from POMAS where LOC_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") + "' and STATUS_FLG = 'E'";

                // An empty criterion adds no condition at all. For example, with only the dates
                // filled, the where clause is location, status and the two DOC_DATE bounds.
                if (!"".equals(docDateFrom)) {
                    sql += " and DOC_DATE >= " + "to_date('" + docDateFrom.replace("'","''") + "','YYYY-MM-DD')";
                }

                if (!"".equals(docDateTo)) {
                    sql += " and DOC_DATE <= " + "to_date('" + docDateTo.replace("'","''") + "','YYYY-MM-DD')";
                }

                if (!"".equals(deptId)) {
                    sql += " and DEPT_ID = '" + deptId.replace("'","''") + "'";
                }

                if (!"".equals(empId)) {
                    sql += " and EMP_ID = '" + empId.replace("'","''") + "'";
                }

                if (!"".equals(suppId)) {
                    sql += " and SUPP_ID = '" + suppId.replace("'","''") + "'";
                }

                // Newest documents come first, with ties ordered by DOC_ID.
                sql +="order by DOC_DATE desc ,DOC_ID";

                //prepare parameter
                JSONObject json_parm = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                json_parm.put("data", data);

                String response = HttpClient.invoke(url, json_parm.toString());
                // A null or empty response becomes a failure with the no-network message, rather
                // than a JSON parse error.
                if (null != response && !"".equals(response)) {
                    JSONObject jsonObject = new JSONObject(response);

                    // Only status S counts as success in onPostExecute. Any other value shows
                    // message to the user.
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);

                    return returnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. Each onPostExecute dismisses this
            // dialog on every path, including the catch.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // getActivity() is null once the fragment is detached, for example after Back
                // during the request. The result is then dropped instead of touching views.
                if (null == getActivity()) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // On failure the message is shown and focus goes to the department field, the
                // first criterion.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                    return;
                }

                JSONObject jsonObject = (JSONObject) returnObject.object;
                JSONObject data = jsonObject.getJSONObject("data");
                // The rows arrive in data.item, and each is read with optString, so a missing
                // column becomes an empty string.
                JSONArray jsonArray = data.getJSONArray("item");

                if (jsonArray.length() >= 1) {

                    // Items keep the server's order, newest first.
                    List<SuhangGrpoDocumentItem> suhanggrpoDocumentItemList = new ArrayList<SuhangGrpoDocumentItem>();

                    int n = jsonArray.length();
                    for (int i = 0; i < n; ++i) {
                        JSONObject dataJson = jsonArray.getJSONObject(i);

                        SuhangGrpoDocumentItem suhanggrpoDocumentItem = new SuhangGrpoDocumentItem();
                        suhanggrpoDocumentItem.recKey = dataJson.optString("REC_KEY", "");
                        suhanggrpoDocumentItem.docId = dataJson.optString("DOC_ID", "");
                        suhanggrpoDocumentItem.docDate = dataJson.optString("DOC_DATE", "");
                        suhanggrpoDocumentItem.name = dataJson.optString("NAME", "");

                        suhanggrpoDocumentItemList.add(suhanggrpoDocumentItem);
                    }

                    SuhangGrpoQueryListFragment queryListFragment = SuhangGrpoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, suhanggrpoDocumentItemList);
                    // The scan flag is set on the new fragment after newInstance, so it must be
                    // copied here for each list opened.
                    queryListFragment.bSCAN_FLG=bSCAN_FLG;
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.suhanggrpoActivityRelativeLayout, queryListFragment, "queryListFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    // An empty result keeps this screen and its criteria as they are.
                    Toast.makeText(getActivity(), "No Document found",Toast.LENGTH_LONG).show();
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
     * Cancelling stops the older task's onPostExecute, so only the newest department lookup can
     * set the name or show an alert.
     */
    private void findDeptName(String deptId) {
        if (findDeptAsyncTask != null) {
            findDeptAsyncTask.cancel(true);
        }

        findDeptAsyncTask = new FindAsyncTask(deptId, "DEPT");
        findDeptAsyncTask.execute();
    }

    /**
     * The employee lookup has its own task handle, so it does not cancel a department or supplier
     * lookup.
     */
    private void findEmpName(String empId) {
        if (findEmpAsyncTask != null) {
            findEmpAsyncTask.cancel(true);
        }

        findEmpAsyncTask = new FindAsyncTask(empId, "EMP");
        findEmpAsyncTask.execute();
    }

    /**
     * Same pattern for suppliers, with a separate handle.
     */
    private void findSuppName(String suppId) {
        if (findSuppAsyncTask != null) {
            findSuppAsyncTask.cancel(true);
        }
        findSuppAsyncTask = new FindAsyncTask(suppId, "SUPP");
        findSuppAsyncTask.execute();
    }

    /**
     * One task class serves all three lookups. The type string chooses the table in doInBackground
     * and the views to update in onPostExecute.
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
                String url = epbApplication.m_epbSetting.m_url+ "getData";

                // Every caller passes DEPT, EMP or SUPP, so one of the branches below always sets
                // sql.
                String sql = null;
                if ("DEPT".equals(type)) {
                    // Only active records (STATUS_FLG A) in the user's org count as found.
                    sql = "select NAME from EP_DEPT where ORG_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''")
                            + "' and STATUS_FLG = 'A' and DEPT_ID = '" + value.replace("'","''") + "'";
                } else if ("EMP".equals(type)) {
                    sql = "select NAME from EP_EMP where ORG_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''")
                            + "' and STATUS_FLG = 'A' and EMP_ID = '" + value.replace("'","''") + "'";
                } else if ("SUPP".equals(type)) {
                    sql = "select NAME from supplier where ORG_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''")
                            + "' and STATUS_FLG = 'A' and SUPP_ID = '" + value.replace("'","''") + "'";
                }

                //prepare parameter
                JSONObject json_parm = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                json_parm.put("data", data);

                // A null or unparseable response makes the JSONObject constructor throw, and the
                // catch below turns that into status F.
                String response = HttpClient.invoke(url, json_parm.toString());

                JSONObject jsonObject = new JSONObject(response);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonObject;

                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (null == getActivity()) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // Both strings are read after the detach check because getString needs the
                // fragment attached.
                String title = getString(R.string.string_information);
                String okLabel = getString(R.string.string_ok);

                if ("DEPT".equals(type)){
                    final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);

                    // After a failure alert, OK puts focus back on the code so it can be
                    // corrected.
                    if (!"S".equals(returnObject.status)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtDept);
                                    }
                                })
                                .create().show();
                        return;
                    }

                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("item");

                    // Only the first row is used. Any further rows with the same code are ignored.
                    if (jsonArray.length() >= 1) {
                        JSONObject dataJson = jsonArray.getJSONObject(0);
                        String name = dataJson.optString("NAME", "");

                        TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                        txtDeptName.setText(name);
                        // A found department moves focus to the employee field, so keyboard entry
                        // flows from department to employee to supplier.
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                    } else {
                        // No matching active department leaves the name empty, so the next trigger
                        // looks the code up again.
                        String message = getString(R.string.string_message_no_dept);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtDept);
                                    }
                                })
                                .create().show();
                    }

                } else if ("EMP".equals(type)){
                    final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);

                    if (!"S".equals(returnObject.status)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtEmp);
                                    }
                                })
                                .create().show();
                        return;
                    }

                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("item");

                    if (jsonArray.length() >= 1) {
                        JSONObject dataJson = jsonArray.getJSONObject(0);
                        String name = dataJson.optString("NAME", "");

                        TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                        txtEmpName.setText(name);
                        // A found employee moves focus on to the supplier field.
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSupp));
                    } else {
                        String message = getString(R.string.string_message_no_emp);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtEmp);
                                    }
                                })
                                .create().show();
                    }
                } else if ("SUPP".equals(type)){
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);

                    if (!"S".equals(returnObject.status)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    }
                                })
                                .create().show();
                        return;
                    }

                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("item");

                    // A found supplier fills the name but does not move focus, since it is the
                    // last code field.
                    if (jsonArray.length() >= 1) {
                        JSONObject dataJson = jsonArray.getJSONObject(0);
                        String name = dataJson.optString("NAME", "");

                        TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                        txtSuppName.setText(name);
                    } else {
                        String message = getString(R.string.string_message_no_supp);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    }
                                })
                                .create().show();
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

    private void setEnablement(boolean bEnable) {
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * sHH_TYPE and sAPP_CODE are public so newInstance can set them, and they are passed on
     * unchanged to the list and edit fragments.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Becomes true only after GetSettingAsyncTask succeeds, and stops onCreateView from fetching
     * the setting again.
     */
    private boolean bInit = false;
    /**
     * True only when the server setting SCANFLG is Y. It is copied onto every list or edit
     * fragment opened from here.
     */
    private boolean bSCAN_FLG=false;

    private EpbApplication epbApplication;

    /**
     * These hold the last code and name values between view rebuilds. onClick and onLovComplete
     * write them, and the runnables posted in onCreateView read them.
     */
    private String deptId = "";
    private String deptName = "";
    private String empId = "";
    private String empName = "";
    private String suppId="";
    private String suppName="";
    private String marking="";

    /**
     * Each handle keeps the latest task of its kind, so starting a new one can cancel the old one
     * first.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findSuppAsyncTask = null;

    private QueryAsyncTask queryAsyncTask = null;
    private FindPOSOAsyncTask findPOSOAsyncTask=null;
    private EditStartAsyncTask editStartAsyncTask=null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Looks up documents by a number typed into txtPO. Code PON matches POMAS.DOC_ID directly. Any
     * other code matches documents having a POLINE whose source is an SON document with that id,
     * and distinct keeps one row per document even when several lines match. Every call shown
     * passes PON.
     */
    private class FindPOSOAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String appCode;
        private final String docId;

        private FindPOSOAsyncTask(String appCode, String docId) {
            this.appCode = appCode;
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url+ "getData";
                String sql ="";
                if("PON".equals(appCode)){
                    sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from POMAS where LOC_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''")
                            + "' and DOC_ID = '" + docId.replace("'","''") +"' and STATUS_FLG = 'E'";
                }else {

                    // The join keeps the same location and status filters as the direct branch,
                    // applied to the master table A.
                    sql = "select distinct A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE" +
                            " from POMAS A,POLINE B where A.REC_KEY=B.MAS_REC_KEY and  B.src_code = 'SON' and B.src_doc_id =  '" + docId.replace("'", "''") + "'" +
                            "    and A.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'" +
                            " and A.STATUS_FLG = 'E'";


                }

                JSONObject json_parm = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                json_parm.put("data", data);

                String response = HttpClient.invoke(url, json_parm.toString());
                // A null or unparseable response throws here and ends up as status F through the
                // catch.
                JSONObject jsonObject = new JSONObject(response);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonObject;

                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (null == getActivity()) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                String message = "";


                // On failure, focus and selection go back to txtPO, so the next entry replaces the
                // old text.
                if (!"S".equals(returnObject.status)) {
                    message = returnObject.message;
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    final EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
                    txtPO.requestFocus();
                    txtPO.selectAll();
                    return;
                }

                JSONObject jsonObject = (JSONObject) returnObject.object;
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("item");

                // Clearing txtPO on any match leaves the field empty for the next entry.
                if(jsonArray.length() >= 1) {
                    final EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
                    txtPO.setText("");

                    List<SuhangGrpoDocumentItem> suhanggrpoDocumentItemList = new ArrayList<SuhangGrpoDocumentItem>();

                    // a single match opens the document directly, several go to the list
                    if (jsonArray.length() == 1) {
                        JSONObject dataJson = jsonArray.getJSONObject(0);
                        SuhangGrpoDocumentItem suhanggrpoDocumentItem = new SuhangGrpoDocumentItem();
                        suhanggrpoDocumentItem.recKey = dataJson.optString("REC_KEY", "");
                        suhanggrpoDocumentItem.docId = dataJson.optString("DOC_ID", "");
                        suhanggrpoDocumentItem.docDate = dataJson.optString("DOC_DATE", "");
                        if (null != editStartAsyncTask) {
                            editStartAsyncTask.cancel(true);
                        }
                        editStartAsyncTask = new EditStartAsyncTask(suhanggrpoDocumentItem);
                        editStartAsyncTask.execute();

                    } else {

                        int n = jsonArray.length();
                        for (int i = 0; i < n; ++i) {
                            JSONObject dataJson = jsonArray.getJSONObject(i);

                            // NAME is not selected by this query, so these items leave name at its
                            // default.
                            SuhangGrpoDocumentItem suhanggrpoDocumentItem = new SuhangGrpoDocumentItem();
                            suhanggrpoDocumentItem.recKey = dataJson.optString("REC_KEY", "");
                            suhanggrpoDocumentItem.docId = dataJson.optString("DOC_ID", "");
                            suhanggrpoDocumentItem.docDate = dataJson.optString("DOC_DATE", "");

                            suhanggrpoDocumentItemList.add(suhanggrpoDocumentItem);
                        }

                        SuhangGrpoQueryListFragment queryListFragment = SuhangGrpoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, suhanggrpoDocumentItemList);
                        queryListFragment.bSCAN_FLG = bSCAN_FLG;
                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.suhanggrpoActivityRelativeLayout, queryListFragment, "queryListFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }



                } else{
                    // With no match the text stays selected, so the next entry overwrites it.
                    message = "No document found";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    final EditText txtPO = (EditText) getActivity().findViewById(R.id.txtPO);
                    txtPO.requestFocus();
                    txtPO.selectAll();
                }

            } catch (Exception e) {
                // Catches JSON errors in a success response and shows the exception message.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

    }

    /**
     * Sends the chosen document's id and record key, along with the user's ids, to the importHH7B
     * endpoint. It expects a bill under data.bill, which opens SuhangGrpoEditFragment.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final SuhangGrpoDocumentItem documentItem;

        private EditStartAsyncTask(SuhangGrpoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url+ "importHH7B";

                JSONObject jSONObject = new JSONObject();
                JSONObject data = new JSONObject();

                // The app code and type sent here are fixed strings, not sAPP_CODE, and ref1 to
                // ref4 always go as empty strings.
                data.put("appCode", "HAGRPO");
                data.put("type", "IMPORT_HH7GRPOSUHANG");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("srcDocId", documentItem.docId);
                data.put("srcRecKey", documentItem.recKey);
                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");
                jSONObject.put("data", data);

                // A null or unparseable response throws and becomes status F through the catch.
                String response = HttpClient.invoke(url, jSONObject.toString());
                JSONObject jsonObject = new JSONObject(response);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonObject;

                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (null == getActivity()) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // On failure the message is shown and this screen stays open. txtPO has already
                // been cleared by FindPOSOAsyncTask.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject jsonObject = (JSONObject) returnObject.object;
                JSONObject data = jsonObject.getJSONObject("data");
                JSONObject jsonObjectbill = data.getJSONObject("bill");

                // HH7_MAS.getBill turns the bill JSON into the object the edit fragment works on.
                HH7_MAS bill = HH7_MAS.getBill(jsonObjectbill);

                SuhangGrpoEditFragment editFragment = SuhangGrpoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                editFragment.bSCAN_FLG=bSCAN_FLG;
                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Added to the back stack, so Back from editing returns to this query screen with
                // its view rebuilt.
                transaction.replace(R.id.suhanggrpoActivityRelativeLayout, editFragment, "editFragment");
                transaction.addToBackStack(null);
                transaction.commit();

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }

        }
    }

    /**
     * Cancelling the previous task means a repeated Enter replaces the pending lookup instead of
     * stacking a second result.
     */
    private void findByPOSODocId(String appCode, String docId) {
        if (findPOSOAsyncTask != null) { findPOSOAsyncTask.cancel(true); }
        findPOSOAsyncTask = new FindPOSOAsyncTask(appCode, docId);
        findPOSOAsyncTask.execute();
    }

    /**
     * Reads the SCANFLG string setting for this org, location and app code through
     * ep_sysutl.get_app_str_setting, selected from dual.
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
                String url = epbApplication.m_epbSetting.m_url+ "getData";
                // replaceAll takes a regex, but a single quote is not special in either the
                // pattern or the replacement, so it doubles quotes just as replace does elsewhere.
                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'","''")
                        + "','" + locId.replaceAll("'","''")
                        + "','" + appCode.replaceAll("'","''") + "','SCANFLG') as SCANFLG from dual";

                JSONObject json_parm = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                json_parm.put("data", data);

                String response = HttpClient.invoke(url, json_parm.toString());
                // A null or empty response becomes a failure with the no-network message.
                if (null!=response && !"".equals(response)) {
                    JSONObject jsonObject = new JSONObject(response);

                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;

                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);

                    return returnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // Without the setting this screen does not continue. The message is shown and the
                // activity is finished.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }

                JSONObject jsonObject = (JSONObject) returnObject.object;
                JSONObject data = jsonObject.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("item");

                int n = jsonArray.length();
                // Each row overwrites the flag, so the last row decides. Only the exact string Y
                // gives true; anything else, including a missing column, gives false.
                for(int i = 0; i < n; ++i) {
                    JSONObject dataJson = jsonArray.getJSONObject(i);

                    if("Y".equals(dataJson.optString("SCANFLG", ""))) {
                        bSCAN_FLG = true;
                    } else {
                        bSCAN_FLG = false;
                    }
                }

                setEnablement(true);

                // Set only on this success path, so a later rebuild of the view does not fetch
                // again.
                bInit = true;
            } catch (Exception e) {
                // JSON errors in a success response also end the activity, just as a failed status
                // does.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
}
