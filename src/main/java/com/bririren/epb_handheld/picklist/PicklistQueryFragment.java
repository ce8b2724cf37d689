/*
 * Drives the pick-list search screen. It loads per-app settings and the user's default store and
 * warehouse from the server, then lets the user filter by document number, date range, sale type
 * and warehouse owner. Depending on the result it opens a result list or, for a single scanned
 * match, an import call followed by the edit screen. Each server call is an AsyncTask inner class
 * that posts JSON to m_url plus an endpoint name and wraps the reply in EpbReturnObject, where "S"
 * means success. The fragment's fields are the shared state: the two startup tasks fill them, the
 * search tasks read them to build SQL, and every fragment opened from here gets copies of them
 * through its public fields.
 */
package com.bririren.epb_handheld.picklist;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import com.bririren.epb_handheld.common.MessageUtil;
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
 * The fragment is its own click listener, so every button is routed through onClick by view id. It
 * also implements LovInterface, so a LovFragment started with this instance can hand the chosen
 * row back through onLovComplete.
 */
public class PicklistQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Set in onCreateView from the host activity's Application object. Every task reads the server
     * URL and the logged-in user through it, so no task can run before the first onCreateView.
     */
    private EpbApplication epbApplication;
    /**
     * Set by newInstance and forwarded unchanged to the list and edit fragments.
     */
    public String sHH_TYPE = "";
    /**
     * Used as the app code in the settings SQL and in the importHH7 request, and forwarded to the
     * fragments opened from here.
     */
    public String sAPP_CODE = "";
    /**
     * Displayed in txtAPP_NAME each time the view is built; nothing in this class assigns it
     * beyond its initial value.
     */
    public String sAPP_NAME = "";
    /**
     * Set to true only when GetSettingAsyncTask succeeds. The fragment instance survives on the
     * back stack while its view is rebuilt, so this flag keeps onCreateView from reloading
     * settings each time the user returns. A load that never completes leaves it false, so the
     * load is tried again on the next rebuild.
     */
    private boolean bInit = false;
    /**
     * Same role as bInit, for GetDefaultAsyncTask: it becomes true once the store and warehouse
     * defaults have been stored.
     */
    private boolean bDefault = false;
    /**
     * Public; GetSettingAsyncTask sets it to true only when the PICKQTY1 setting reads exactly
     * "N". It is then copied into the list and edit fragments.
     */
    public boolean bOVERQTY = false;
    /**
     * Only the exact value "B" changes which SQL the query, doc-lookup and sales-order-lookup
     * tasks build. Every other value, including the "N" default, takes the other branch.
     */
    private String sCROSSWHCONT = "N";
    /**
     * When this is exactly "Y", four things follow. query() and findByDocId refuse to run until an
     * owner has been chosen, the owner LOV button works, and the SQL joins WHBINMAS so that only
     * pick lines in bins of that owner count.
     */
    private String sWHOWNERCONT = "N";
    /**
     * Filled from the REFWH setting and only passed on to the list and edit fragments.
     */
    private String sREF_WH_ID = "";
    /**
     * This group of flags is filled by GetSettingAsyncTask. Apart from bALARM, none of them is
     * read here: they are copied into PicklistQueryListFragment and PicklistEditFragment at the
     * moment those are created.
     */
    private boolean bSCAN_FLG = false;
    private boolean bSCAN_NEXT = false;
    private boolean bSCANFIND = false;
    private boolean bCASEINPUT = false;
    private boolean bSCANADDQTY = false;
    /**
     * The three PICKFLG flags start true, which matches the parsing below, where only an exact "N"
     * turns them off.
     */
    private boolean bPICKFLG1 = true;
    private boolean bPICKFLG2 = true;
    private boolean bPICKFLG3 = true;
    /**
     * Decides whether GetSettingAsyncTask schedules the repeating AlarmBroadcastReceiver broadcast
     * or cancels it.
     */
    private boolean bALARM = false;
    /**
     * Written by onLovComplete, cleared by btnSALETYPE_CLEAR and re-read from txtSALETYPE_ID in
     * query(). Those paths keep the field and the text box equal.
     */
    private String sSALETYPE_ID = "";
    /**
     * The owner id sent in the SQL filters and as ref1 to importHH7. query() also overwrites it
     * from txtWHOWNER_ID.
     */
    private String sWHOWNER_ID = "";
    /**
     * Only onLovComplete fills it and only btnWHOWNER_CLEAR empties it. query() and findByDocId
     * test this name, not the id, to decide whether an owner has been picked.
     */
    private String sWHOWNER_NAME = "";
    /**
     * The four store and warehouse values come from GetDefaultAsyncTask and are forwarded to the
     * next fragments. sWH_ID is also written into the SQL of most search branches and onto the
     * imported bill.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";
    // AsyncTask
    private FindAsyncTask findDeptAsyncTask = null;
    /**
     * One reference per task kind lets each starter cancel a still-running task of the same kind
     * before launching a new one. A cancelled AsyncTask skips onPostExecute, so a stale reply
     * never replaces the screen.
     */
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findSuppAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private FindDocSoAsyncTask findDocSoAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    // Define LOV interface
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        // Only the type argument is examined. "SALETYPE" keeps the id, "WHOWNER" keeps the id and
        // name, and any other type is ignored. Only fields change here, because this fragment's
        // view is replaced while the LOV shows; the EditTexts pick up the values through the
        // runnables posted in onCreateView when the back stack pops.
        if ("SALETYPE".equals(type)) {
            sSALETYPE_ID = id;
        } else if ("WHOWNER".equals(type)) {
            sWHOWNER_ID = id;
            sWHOWNER_NAME = name;
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so the
     * one-argument path lives in newInstance instead.
     */
    public PicklistQueryFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with an empty argument Bundle and writes the app code and handheld type
     * straight into the public fields. The values are not kept in the Bundle.
     */
    public static PicklistQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        PicklistQueryFragment fragment = new PicklistQueryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    /**
     * Runs every time this fragment's view is built, including on return from the LOV and list
     * fragments. It wires the listeners, seeds the date range, re-shows the stored LOV values and
     * starts the two startup tasks unless they already succeeded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        epbApplication = (EpbApplication) getActivity().getApplication();
        View view = null;
        // Both layouts must define the same view ids, because every findViewById result below is
        // used without a null check.
        if (epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.picklist_fragment_query_pad, container, false);
        } else {
            view = inflater.inflate(R.layout.picklist_fragment_query, container, false);
        }

        TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(sAPP_NAME);

        // Declared final because both anonymous listeners below read the text at event time.
        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        //Select all
        txtDOC_ID.setSelectAllOnFocus(true);
        // Show softKeyboard
        ControlUtil.editTextGetFocus(txtDOC_ID);
        // Set OnEditorActionListener for EditText txtDOC_ID (For Numeric keypad)
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event goes on unless it is a Send or Done IME action, or an Enter key event
                // in its key-up phase. For example, a numeric keypad's Done gives actionId
                // IME_ACTION_DONE and passes. A hardware Enter key-down has ACTION_DOWN and
                // returns false, leaving it to other handlers.
                if (actionId != EditorInfo.IME_ACTION_SEND
                        && actionId != EditorInfo.IME_ACTION_DONE
                        && (event == null || KeyEvent.KEYCODE_ENTER != event.getKeyCode() || KeyEvent.ACTION_UP != event.getAction())) {
                    return false;
                }
                String sKeyIn = txtDOC_ID.getText().toString();
                // Empty input is still consumed (true is returned), so pressing Enter on a blank
                // field starts no lookup.
                if (!sKeyIn.isEmpty()) {
                    findByDocId(sKeyIn);
                }
                return true;
            }
        });
        // Set OnKeyListener for EditText txtDOC_ID (For QWERTY keyboard)
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one physical Enter press start one lookup; the
                // key-down returns false and falls through to default handling.
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    String sKeyIn = txtDOC_ID.getText().toString();
                    if (!sKeyIn.isEmpty()) {
                        findByDocId(sKeyIn);
                    }
                    return true;
                }
                return false;
            }
        });
        // set EditText Enable
        EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // The date boxes are not editable, so their text only comes from the seeding below and
        // from the date pickers. QueryAsyncTask parses both values with to_date(...,
        // 'YYYY-MM-DD').
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // Set Date FROM and TO
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());
        // Set button OnClick event listener
        Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);
        Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);
        // set EditText Enable
        final EditText txtSALETYPE_ID = (EditText) view.findViewById(R.id.txtSALETYPE_ID);
        // The sale type box is display-only; its value comes from the LOV through onLovComplete or
        // is emptied by the clear button.
        ControlUtil.setEditTextEnable(txtSALETYPE_ID, false);
        // Set button OnClick event listener
        Button btnSALETYPE_CLEAR = (Button) view.findViewById(R.id.btnSALETYPE_CLEAR);
        btnSALETYPE_CLEAR.setOnClickListener(this);
        Button btnSALETYPE = (Button) view.findViewById(R.id.btnSALETYPE);
        btnSALETYPE.setOnClickListener(this);
        // set EditText Enable
        final EditText txtWHOWNER_ID = (EditText) view.findViewById(R.id.txtWHOWNER_ID);
        // Display-only like the sale type box, filled from the owner LOV.
        ControlUtil.setEditTextEnable(txtWHOWNER_ID, false);
        // Set button OnClick event listener
        Button btnWHOWNER_CLEAR = (Button) view.findViewById(R.id.btnWHOWNER_CLEAR);
        btnWHOWNER_CLEAR.setOnClickListener(this);
        Button btnWHOWNER = (Button) view.findViewById(R.id.btnWHOWNER);
        btnWHOWNER.setOnClickListener(this);
        // Set button OnClick event listener
        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // Set txtSALETYPE_ID value   
        txtSALETYPE_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSALETYPE_ID.setText(sSALETYPE_ID);
            }
        });
        // Set txtWHOWNER_ID value   
        txtWHOWNER_ID.post(new Runnable() {
            @Override
            public void run() {
                txtWHOWNER_ID.setText(sWHOWNER_ID);
            }
        });
        // Any earlier settings task is cancelled so only the newest one can write the fields and
        // enable the controls.
        if (!bInit) {
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }
            // The settings SQL is keyed by the logged-in user's orgId and locId plus this screen's
            // app code.
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        // Runs alongside the settings load on the first build. Both onPreExecute calls disable the
        // controls before either reply arrives.
        if (!bDefault) {
            if (getDefaultAsyncTask != null) {
                getDefaultAsyncTask.cancel(true);
            }
            // The two ids passed here are stored by the task, which builds its request from the
            // user in epbApplication.
            getDefaultAsyncTask = new GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }
        return view;
    }

    /**
     * Dispatches every button of this screen by view id; ids not listed fall through with no
     * action.
     */
    @Override
    public void onClick(View v) {
        int iID = v.getId();
        if (iID == R.id.btnDOC_DATE_FROM) {
            setDocDateFrom();
        } else if (iID == R.id.btnDOC_DATE_TO) {
            setDocDateTo();
        } else if (iID == R.id.btnSALETYPE) {
            // Opens the sale type LOV in the activity's container and adds the swap to the back
            // stack. Back, or a pick in the LOV, then returns to this same fragment instance,
            // whose fields onLovComplete has updated.
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "SALETYPE", "SALETYPE", "");
            ft.replace(R.id.picklistActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (iID == R.id.btnSALETYPE_CLEAR) {
            // Clears both the visible box and the field, so the next query() reads an empty sale
            // type and adds no sale type filter.
            EditText txtSALETYPE_ID = (EditText) getActivity().findViewById(R.id.txtSALETYPE_ID);
            txtSALETYPE_ID.setText("");
            sSALETYPE_ID = "";
        } else if (iID == R.id.btnWHOWNER) {
            // The owner LOV only opens when WHOWNERCONT is "Y"; with any other setting the button
            // does nothing.
            if (!"Y".equals(sWHOWNERCONT)) {
                return;
            }
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "WHOWNER", "WHOWNER", "");
            ft.replace(R.id.picklistActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (iID == R.id.btnWHOWNER_CLEAR) {
            // Clears id and name together; an empty name makes query() and findByDocId demand a
            // new owner while WHOWNERCONT is "Y".
            EditText txtWHOWNER_ID = (EditText) getActivity().findViewById(R.id.txtWHOWNER_ID);
            txtWHOWNER_ID.setText("");
            sWHOWNER_ID = "";
            sWHOWNER_NAME = "";
        } else if (iID == R.id.btnQuery) {
            query();
        } else if (iID == R.id.btnBack) {
            back();
        }
    }

    /**
     * The picker always opens on today's date, not on the date already in the box. DatePicker
     * months are zero-based, hence the +1. For example, picking the third month gives monthOfYear
     * 2, and getDateStr receives 3.
     */
    private void setDocDateFrom() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int iYear = c.get(Calendar.YEAR);
        int iMonth = c.get(Calendar.MONTH);
        int iDay = c.get(Calendar.DAY_OF_MONTH);
        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(this.getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Display Selected date in txtDOC_DATE_FROM        
                        String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                        // The view is looked up through the activity when the date is set, so the
                        // result goes into whichever txtDOC_DATE_FROM is current at that moment.
                        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                        txtDOC_DATE_FROM.setText(sDate);
                    }
                }, iYear, iMonth, iDay);
        dpd.show();
    }

    /**
     * Works like setDocDateFrom, but fills the upper bound of the document date range.
     */
    private void setDocDateTo() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int iYear = c.get(Calendar.YEAR);
        int iMonth = c.get(Calendar.MONTH);
        int iDay = c.get(Calendar.DAY_OF_MONTH);
        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(this.getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Display Selected date in txtDOC_DATE_TO        
                        String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                        txtDOC_DATE_TO.setText(sDate);
                    }
                }, iYear, iMonth, iDay);
        dpd.show();
    }

    /**
     * Finishes the whole hosting activity instead of popping a back-stack entry, so Back from this
     * screen leaves the pick-list activity.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Runs the filtered search. It checks the owner requirement first, then takes a snapshot of
     * every filter from the views and hands it to a fresh QueryAsyncTask.
     */
    private void query() {
        // With WHOWNERCONT "Y" and no owner picked, sWHOWNER_NAME is "". An info message is shown
        // and no request is sent.
        if ("Y".equals(sWHOWNERCONT) && "".equals(sWHOWNER_NAME)) {
            String sMessage = getString(R.string.string_message_input_whowner);
            MessageUtil.showInfoMessage(getActivity(), sMessage);
            return;
        }
        // Cancelling the previous query keeps a slow older result from opening a second list
        // fragment over the new one.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        // The document number is trimmed; an empty result adds no document filter. The two dates
        // are taken as shown.
        String sDOC_ID = txtDOC_ID.getText().toString().trim();
        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String sDOC_DATE_FORM = txtDOC_DATE_FROM.getText().toString();
        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String sDOCDATE_TO = txtDOC_DATE_TO.getText().toString();
        EditText txtSALETYPE_ID = (EditText) getActivity().findViewById(R.id.txtSALETYPE_ID);
        // The fields are refreshed from the boxes so they match what is sent, even after the clear
        // buttons have been used.
        sSALETYPE_ID = txtSALETYPE_ID.getText().toString().trim();
        EditText txtWHOWNER_ID = (EditText) getActivity().findViewById(R.id.txtWHOWNER_ID);
        sWHOWNER_ID = txtWHOWNER_ID.getText().toString().trim();
        // The task gets its own copies of these values, so later edits on screen do not change a
        // query already running.
        queryAsyncTask = new QueryAsyncTask(sDOC_ID, sDOC_DATE_FORM, sDOCDATE_TO, sSALETYPE_ID, sWHOWNER_ID);
        queryAsyncTask.execute();
    }

    //Adjust Enablement  
    private void setEnablement(boolean bFlags) {
        // Called from task callbacks that can arrive after the fragment has left its activity or
        // its view has been replaced. In those cases it does nothing.
        if (getActivity() == null) {
            return;
        }
        View txtDOC_ID = getActivity().findViewById(R.id.txtDOC_ID);
        // While another fragment, such as the LOV or the list, fills the container, txtDOC_ID is
        // not found and findViewById returns null. The instanceof test is then false, and no other
        // view is touched.
        if (!(txtDOC_ID instanceof EditText)) {
            return;
        }
        // Only the document box, Query and Back are switched. The date, sale type and owner
        // buttons stay usable while a task runs.
        txtDOC_ID.setEnabled(bFlags);
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(bFlags);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(bFlags);
    }

    //Get department name
    private void findDeptName(String deptId) {
        // Cancels any running department lookup, then starts a FindAsyncTask of type "DEPT". Its
        // result is shown through txtDeptName.
        if (findDeptAsyncTask != null) {
            findDeptAsyncTask.cancel(true);
        }
        findDeptAsyncTask = new FindAsyncTask(deptId, "DEPT");
        findDeptAsyncTask.execute();
    }

    //Get suppier name
    private void findSuppName(String suppId) {
        // Same pattern as findDeptName with type "SUPP", showing the name in txtSuppName.
        if (findSuppAsyncTask != null) {
            findSuppAsyncTask.cancel(true);
        }
        findSuppAsyncTask = new FindAsyncTask(suppId, "SUPP");
        findSuppAsyncTask.execute();
    }

    /**
     * Looks up one scanned or typed pick-list number, with the same owner requirement as query().
     * A FindDocAsyncTask replaces any lookup still running.
     */
    private void findByDocId(String sDocID) {
        if ("Y".equals(sWHOWNERCONT) && "".equals(sWHOWNER_NAME)) {
            String sMessage = getString(R.string.string_message_input_whowner);
            MessageUtil.showInfoMessage(getActivity(), sMessage);
            return;
        }
        if (findDocAsyncTask != null) {
            findDocAsyncTask.cancel(true);
        }
        // The text is passed as entered and compared with = in the SQL, so it must equal DOC_ID
        // exactly.
        findDocAsyncTask = new FindDocAsyncTask(sDocID, sWHOWNER_ID);
        findDocAsyncTask.execute();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Claims only the IME Done action and returns false for all others so they keep their
        // default handling.
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Fetches the user's default store and warehouse through the getDefaultWH endpoint and keeps
     * them in the fragment fields. Every later search that filters by warehouse depends on those
     * fields.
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
            // The request body is {"data":{orgId, locId, userId}} built from the logged-in user in
            // epbApplication.
            try {
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                String url = sUrl + "getDefaultWH";
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    // status and message are read with getString, which throws JSONException when
                    // a key is missing. The catch below turns that into an "F" result carrying the
                    // exception text.
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    // A null or empty reply is treated as a network failure. getString on a
                    // fragment no longer attached throws, which also ends in the catch.
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                // Catching Throwable means every failure, errors included, returns an "F" result
                // to onPostExecute instead of ending the background thread.
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog and locks the input controls until a reply comes
            // in.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // The dialog is dismissed before the activity check so it never stays up after the
                // fragment has been detached.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // The payload is the "data" object of the reply kept in result.object. A missing
                // "data" throws JSONException and ends in the catch.
                if ("S".equals(result.status)) {
                    // Create json data
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    sSTORE_ID = jsonObject.optString("STORE_ID", "");
                    sSTORE_NAME = jsonObject.optString("STORE_NAME", "");
                    sWH_ID = jsonObject.optString("WH_ID", "");
                    sWH_NAME = jsonObject.optString("WH_NAME", "");
                    // Marked done only on success, so a later rebuild of the view does not repeat
                    // the call.
                    bDefault = true;
                } else {
                    // Show message
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // Without a default warehouse the screen cannot build its searches, so a
                    // failed reply closes the whole activity after showing the message. This
                    // branch does not re-enable the controls; GetSettingAsyncTask's success does
                    // that.
                    getActivity().finish();
                }
            } catch (Exception e) {
                // A parse failure only shows the exception text; the activity stays open and
                // bDefault stays false.
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads this screen's settings in a single SQL round trip through getData. It turns each
     * returned value into a fragment flag, then schedules or cancels the pick-list alarm. Its
     * success is also the point where the controls are first enabled.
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
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                String url = sUrl + "getData";
                // Construct SQL
                String sSQL = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','SCANFIND') as SCANFIND";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','SCANNEXT') as SCANNEXT";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','SCANADDQTY') as SCANADDQTY";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','CASEINPUT') as CASEINPUT";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','REFWH') as REFWH";
                // CROSSWHCONT is read under the fixed app code 'WHMAS', not under sAPP_CODE.
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','WHMAS','CROSSWHCONT') as CROSSWHCONT";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','WHOWNERCONT') as WHOWNERCONT";
                // PICKQTY1 is read under the fixed app code 'PICKLISTN'; the other keys use this
                // screen's app code.
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','PICKLISTN','PICKQTY1') as PICKQTY1";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','PICKFLG1') as PICKFLG1";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','PICKFLG2') as PICKFLG2";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','PICKFLG3') as PICKFLG3";
                sSQL += ",ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','ALARM') as ALARM";
                // Selecting from dual yields exactly one row, so the loop below normally runs
                // once. If several rows arrived, the last one's values would win.
                sSQL += " from dual";
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The getData endpoint receives the SQL text as data.sql and returns its rows in
                // data.item, as the parsing below and in the other tasks expects.
                jsonData.put("sql", sSQL);
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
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
                    // Logs and stops when the fragment has no activity, since every step below
                    // needs it.
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status)) {
                    // Create json data
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    // Each value is read from the row with optString, so a missing column falls
                    // back to the default written in each call.
                    JSONArray jsonArray = jsonObject.getJSONArray("item");
                    int iCount = jsonArray.length();
                    for (int i = 0; i < iCount; i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        if ("Y".equals(jsonObject.optString("SCANFLG", ""))) {
                            bSCAN_FLG = true;
                        } else {
                            bSCAN_FLG = false;
                        }
                        // Two parsing rules are used. SCANNEXT, SCANADDQTY and ALARM are true only
                        // for an exact "Y", while SCANFIND, CASEINPUT and PICKFLG1 to PICKFLG3 are
                        // true unless exactly "N". For example, a lowercase "y" leaves SCANNEXT
                        // false but SCANFIND true.
                        if ("Y".equals(jsonObject.optString("SCANNEXT", "N"))) {
                            bSCAN_NEXT = true;
                        } else {
                            bSCAN_NEXT = false;
                        }
                        if ("N".equals(jsonObject.optString("SCANFIND", "Y"))) {
                            bSCANFIND = false;
                        } else {
                            bSCANFIND = true;
                        }
                        if ("N".equals(jsonObject.optString("CASEINPUT", "Y"))) {
                            bCASEINPUT = false;
                        } else {
                            bCASEINPUT = true;
                        }
                        if ("Y".equals(jsonObject.optString("SCANADDQTY", "N"))) {
                            bSCANADDQTY = true;
                        } else {
                            bSCANADDQTY = false;
                        }
                        // These three strings are kept as returned, so the later "B" and "Y"
                        // comparisons are case-sensitive on the server's values.
                        sCROSSWHCONT = jsonObject.optString("CROSSWHCONT", "N");
                        sWHOWNERCONT = jsonObject.optString("WHOWNERCONT", "N");
                        sREF_WH_ID = jsonObject.optString("REFWH", "");
                        // Inverted mapping: PICKQTY1 equal to "N" sets bOVERQTY true, and any
                        // other value, including a missing one, sets it false.
                        if ("N".equals(jsonObject.optString("PICKQTY1", "Y"))) {
                            bOVERQTY = true;
                        } else {
                            bOVERQTY = false;
                        }
                        if ("N".equals(jsonObject.optString("PICKFLG1", "Y"))) {
                            bPICKFLG1 = false;
                        } else {
                            bPICKFLG1 = true;
                        }
                        if ("N".equals(jsonObject.optString("PICKFLG2", "Y"))) {
                            bPICKFLG2 = false;
                        } else {
                            bPICKFLG2 = true;
                        }
                        if ("N".equals(jsonObject.optString("PICKFLG3", "Y"))) {
                            bPICKFLG3 = false;
                        } else {
                            bPICKFLG3 = true;
                        }
                        if ("Y".equals(jsonObject.optString("ALARM", "N"))) {
                            bALARM = true;
                        } else {
                            bALARM = false;
                        }
                    }
                    // The controls are enabled and bInit is set only on this success path. A
                    // failure or exception closes the activity instead.
                    setEnablement(true);
                    bInit = true;
                    //ALARM
                    if (bALARM) {
                        // Battery.addWhiteList is called with the activity before the alarm is
                        // scheduled.
                        Battery.addWhiteList(getActivity());
                        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
                        Intent intent = new Intent(getActivity(), AlarmBroadcastReceiver.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setAction("Action.Picklist");
                        // The request code 0, the explicit AlarmBroadcastReceiver class and the
                        // action "Action.Picklist" make up the PendingIntent's identity. The
                        // cancel branch builds an equal PendingIntent, so AlarmManager.cancel
                        // finds the alarm set here, and FLAG_UPDATE_CURRENT reuses the existing
                        // one.
                        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // On API 23 and later, setAlarmClock fires once, 20000 ms (20 seconds)
                        // after now.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 20000, alarmIntent);
                            alarmMgr.setAlarmClock(alarmClockInfo, alarmIntent);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // On API 19 to 22, setExact with RTC_WAKEUP fires once, 20000 ms after
                            // now.
                            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, alarmIntent);
                        } else {
                            // Before API 19 a repeating alarm starts now and then repeats every
                            // 20000 ms, until the cancel branch runs on a later load with ALARM
                            // off.
                            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, alarmIntent);
                        }
                    } else {
                        // With ALARM off, any alarm left by an earlier load is cancelled, so the
                        // setting takes effect on the next start of this screen.
                        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
                        Intent intent = new Intent(getActivity(), AlarmBroadcastReceiver.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setAction("Action.Picklist");
                        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmMgr.cancel(alarmIntent);
                    }
                } else {
                    // Show message
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // Without settings the screen is closed after the message; the same happens in
                    // the catch below for a malformed reply.
                    getActivity().finish();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Looks up a display name by id for three input types, "DEPT", "EMP" and "SUPP". It writes the
     * name into the matching name view and moves the focus along the data-entry chain. The type
     * chosen at construction selects both the SQL and the views updated.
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
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                String url = sUrl + "getData";
                // Construct SQL
                String sSQL = null;
                // Both queries keep only active rows (STATUS_FLG 'A') of the user's org. Quotes in
                // the id are doubled before it is put in the literal.
                if ("DEPT".equals(type)) {
                    sSQL = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'";
                    sSQL += " and STATUS_FLG = 'A' and DEPT_ID = '" + value.replace("'", "''") + "'";
                } else if ("SUPP".equals(type)) {
                    sSQL = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'";
                    sSQL += " and STATUS_FLG = 'A' and SUPP_ID = '" + value.replace("'", "''") + "'";
                }
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sSQL);
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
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
                // Each type follows the same three outcomes. A failed request shows its message,
                // no matching row shows a type-specific "not found" message, and otherwise the
                // first row's NAME is displayed. The dialogs cannot be cancelled, and their OK
                // button puts the focus back into the input that was looked up.
                String sTitle = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                if ("DEPT".equals(type)) {
                    // Declared final because the dialog's OK listener reads it after this method
                    // has returned.
                    final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                    if (!"S".equals(result.status)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setTitle(sTitle);
                        alertDialogBuilder.setMessage(result.message);
                        alertDialogBuilder.setIcon(R.drawable.info);
                        alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Show softKeyboard
                                ControlUtil.editTextGetFocus(txtDept);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Create json data
                        JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                        JSONArray jsonArr = jsonObject.getJSONArray("item");
                        // Only the first row is read; with the org and id both fixed, more than
                        // one row is not expected.
                        if (jsonArr.length() >= 1) {
                            // Get json object
                            jsonObject = jsonArr.getJSONObject(0);
                            String name = jsonObject.optString("NAME", "");
                            // Display Name
                            TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                            txtDeptName.setText(name);
                            // Show softKeyboard
                            EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                            ControlUtil.editTextGetFocus(txtEmp);
                        } else {
                            String sMessage = getString(R.string.string_message_no_dept);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setTitle(sTitle);
                            alertDialogBuilder.setMessage(sMessage);
                            alertDialogBuilder.setIcon(R.drawable.info);
                            alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Show softKeyboard
                                    ControlUtil.editTextGetFocus(txtDept);
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                } else if ("EMP".equals(type)) {
                    // The employee branch shows the name in txtEmpName, and a found employee moves
                    // the focus on to the supplier box.
                    final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                    if (!"S".equals(result.status)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setTitle(sTitle);
                        alertDialogBuilder.setMessage(result.message);
                        alertDialogBuilder.setIcon(R.drawable.info);
                        alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Show softKeyboard
                                ControlUtil.editTextGetFocus(txtEmp);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Create json data
                        JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                        JSONArray jsonArr = jsonObject.getJSONArray("item");
                        if (jsonArr.length() >= 1) {
                            // Get json object
                            jsonObject = jsonArr.getJSONObject(0);
                            String name = jsonObject.optString("NAME", "");
                            // Display Name
                            TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                            txtEmpName.setText(name);
                            // Show softKeyboard
                            EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                            ControlUtil.editTextGetFocus(txtSupp);
                        } else {
                            String sMessage = getString(R.string.string_message_no_emp);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setTitle(sTitle);
                            alertDialogBuilder.setMessage(sMessage);
                            alertDialogBuilder.setIcon(R.drawable.info);
                            alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Show softKeyboard
                                    ControlUtil.editTextGetFocus(txtEmp);
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                } else if ("SUPP".equals(type)) {
                    // The supplier is the last step, so a found name is shown but the focus does
                    // not move.
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                    if (!"S".equals(result.status)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setTitle(sTitle);
                        alertDialogBuilder.setMessage(result.message);
                        alertDialogBuilder.setIcon(R.drawable.info);
                        alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Show softKeyboard
                                ControlUtil.editTextGetFocus(txtSupp);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Create json data
                        JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                        JSONArray jsonArr = jsonObject.getJSONArray("item");
                        if (jsonArr.length() >= 1) {
                            // Get json object
                            jsonObject = jsonArr.getJSONObject(0);
                            String name = jsonObject.optString("NAME", "");
                            // Display Name
                            TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                            txtSuppName.setText(name);
                        } else {
                            String sMessage = getString(R.string.string_message_no_supp);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setTitle(sTitle);
                            alertDialogBuilder.setMessage(sMessage);
                            alertDialogBuilder.setIcon(R.drawable.info);
                            alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Show softKeyboard
                                    ControlUtil.editTextGetFocus(txtSupp);
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the exception path, so the controls disabled in
                // onPreExecute are turned back on.
                setEnablement(true);
            }
        }
    }

    /**
     * Runs the filtered document search and opens PicklistQueryListFragment with the rows. The
     * sSALETYPE_ID and sWHOWNER_ID fields shadow the fragment's fields of the same names, so
     * inside this task those names mean the values captured by query().
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String docId;
        private final String docDateFrom;
        private final String docDateTo;
        /**
         * Kept as a field so that, after doInBackground has built it, onPostExecute can pass the
         * same SQL text to the list fragment.
         */
        private String sql;
        private final String sSALETYPE_ID;
        private final String sWHOWNER_ID;

        private QueryAsyncTask(String docId, String docDateFrom, String docDateTo, String sSALETYPE_ID, String sWHOWNER_ID) {
            this.docId = docId;
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
            this.sSALETYPE_ID = sSALETYPE_ID;
            this.sWHOWNER_ID = sWHOWNER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                String url = sUrl + "getData";
                // Construct SQL
                if ("B".equals(sCROSSWHCONT)) {
                    if ("Y".equals(sWHOWNERCONT)) {
                        // Lists open headers (STATUS_FLG 'L') of the default warehouse that still
                        // have an unfinished pick line in a bin owned by the chosen owner.
                        // PICK_DATE and PICK_USER_ID come from one such line.
                        sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,";
                        sql += "to_char(A.DLY_DATE,'YYYY-MM-DD') as DLY_DATE,A.ACC_NAME,";
                        sql += "A.SALETYPE_ID,C.NAME as SALETYPE_NAME,A.SRC_DOC_ID,";
                        // ROWNUM <= 1 takes whichever matching line the database returns first.
                        // With several lines, the date and user shown come from one line picked
                        // without any ordering.
                        sql += "(select to_char(AA.PICK_DATE,'MM-DD HH24:MI') from PICKLINE AA,WHBINMAS BB where AA.MAS_REC_KEY = A.REC_KEY and AA.WH_ID = BB.WH_ID and AA.BIN_ID = BB.WHBIN_ID and AA.WH_ID = '" + sWH_ID.replace("'", "''") + "' and BB.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and ROWNUM <= 1) as PICK_DATE,";
                        sql += "(select AA.PICK_USER_ID from PICKLINE AA,WHBINMAS BB where AA.MAS_REC_KEY = A.REC_KEY and AA.WH_ID = BB.WH_ID and AA.BIN_ID = BB.WHBIN_ID and AA.WH_ID = '" + sWH_ID.replace("'", "''") + "' and BB.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and ROWNUM <= 1) as PICK_USER_ID ";
                        sql += "from PICKMAS A,SALETYPE C ";
                        sql += "where A.SALETYPE_ID = C.SALETYPE_ID(+) ";
                        sql += "and A.STATUS_FLG = 'L' and exists (select 1 from PICKLINE AA,WHBINMAS BB ";
                        sql += "where A.REC_KEY = AA.MAS_REC_KEY and AA.WH_ID = BB.WH_ID and AA.BIN_ID = BB.WHBIN_ID and AA.WH_ID = '" + sWH_ID.replace("'", "''") + "' and BB.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and AA.PICK_COMPLETE_DATE is null)";
                    } else {
                        // No owner: headers qualify when any line in the default warehouse still
                        // has no PICK_COMPLETE_DATE, with no bin join.
                        sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,";
                        sql += "to_char(A.DLY_DATE,'YYYY-MM-DD') as DLY_DATE,A.ACC_NAME,";
                        sql += "A.SALETYPE_ID,C.NAME as SALETYPE_NAME,A.SRC_DOC_ID,";
                        sql += "(select to_char(PICK_DATE,'MM-DD HH24:MI') from PICKLINE ";
                        sql += " where MAS_REC_KEY = A.REC_KEY and WH_ID = '" + sWH_ID.replace("'", "''") + "' and ROWNUM <= 1) as PICK_DATE,";
                        sql += "(select PICK_USER_ID from PICKLINE ";
                        sql += " where MAS_REC_KEY = A.REC_KEY and WH_ID = '" + sWH_ID.replace("'", "''") + "' and ROWNUM <= 1) as PICK_USER_ID ";
                        sql += "from PICKMAS A,SALETYPE C ";
                        sql += "where A.SALETYPE_ID = C.SALETYPE_ID(+) ";
                        sql += "and A.STATUS_FLG = 'L' and exists (select 1 from PICKLINE";
                        sql += " where A.REC_KEY = MAS_REC_KEY and WH_ID = '" + sWH_ID.replace("'", "''") + "' and PICK_COMPLETE_DATE is null)";
                    }
                } else {
                    if ("Y".equals(sWHOWNERCONT)) {
                        sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,";
                        sql += "to_char(A.DLY_DATE,'YYYY-MM-DD') as DLY_DATE,A.ACC_NAME,";
                        sql += "A.SALETYPE_ID,C.NAME as SALETYPE_NAME,A.SRC_DOC_ID,";
                        sql += "(select to_char(AA.PICK_DATE,'MM-DD HH24:MI') from PICKLINE AA,WHBINMAS BB where AA.MAS_REC_KEY = A.REC_KEY and AA.WH_ID = BB.WH_ID and AA.BIN_ID = BB.WHBIN_ID and AA.WH_ID = '" + sWH_ID.replace("'", "''") + "' and BB.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and ROWNUM <= 1) as PICK_DATE,";
                        sql += "(select AA.PICK_USER_ID from PICKLINE AA,WHBINMAS BB where AA.MAS_REC_KEY = A.REC_KEY and AA.WH_ID = BB.WH_ID and AA.BIN_ID = BB.WHBIN_ID and AA.WH_ID = '" + sWH_ID.replace("'", "''") + "' and BB.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and ROWNUM <= 1) as PICK_USER_ID ";
                        sql += "from PICKMAS A,SALETYPE C ";
                        sql += "where A.SALETYPE_ID = C.SALETYPE_ID(+) ";
                        sql += "and A.STATUS_FLG = 'L' and exists (select 1 from PICKLINE AA,WHBINMAS BB ";
                        sql += "where A.REC_KEY = AA.MAS_REC_KEY and AA.WH_ID = BB.WH_ID and AA.BIN_ID = BB.WHBIN_ID and AA.WH_ID = '" + sWH_ID.replace("'", "''") + "' and BB.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and AA.PICK_COMPLETE_DATE is null)";
                    } else {
                        // Here the pick date, time and user come from the header itself. BIN_ID
                        // and SRC_CODE come from the EP_HANDHELD functions, and the header's own
                        // PICK_COMPLETE_DATE decides whether it is still open.
                        sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,";
                        sql += "to_char(A.DLY_DATE,'YYYY-MM-DD') as DLY_DATE,A.ACC_NAME,";
                        sql += "A.SALETYPE_ID,C.NAME as SALETYPE_NAME,A.SRC_DOC_ID,";
                        sql += "to_char(A.PICK_DATE,'MM-DD') || ' ' || A.PICK_TIME as PICK_DATE,";
                        sql += "A.PICK_USER_ID,";
                        sql += "EP_HANDHELD.get_first_bin_id(A.REC_KEY) as BIN_ID,";
                        sql += "EP_HANDHELD.get_first_src_code(A.REC_KEY) as SRC_CODE ";
                        sql += "from PICKMAS A,SALETYPE C ";
                        sql += "where A.SALETYPE_ID = C.SALETYPE_ID(+) ";
                        // The user's locId limits this variant to headers of the user's location.
                        sql += "and A.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' ";
                        sql += "and A.STATUS_FLG = 'L' and A.PICK_COMPLETE_DATE is null";
                    }
                }
                // Empty filter values add no condition. Both date bounds are inclusive and must be
                // in YYYY-MM-DD form, as to_date parses them.
                if (!"".equals(docDateFrom)) {
                    sql += " and A.DOC_DATE >= to_date('" + docDateFrom.replace("'", "''") + "','YYYY-MM-DD')";
                }
                if (!"".equals(docDateTo)) {
                    sql += " and A.DOC_DATE <= to_date('" + docDateTo.replace("'", "''") + "','YYYY-MM-DD')";
                }
                if (!"".equals(docId)) {
                    // The document number is matched as a substring; for example, typing 123 adds
                    // DOC_ID like '%123%', which also matches longer ids that contain it.
                    sql += " and A.DOC_ID like '%" + docId.replace("'", "''") + "%'";
                }
                if (!"".equals(sSALETYPE_ID)) {
                    // The sale type is matched exactly against the header's SALETYPE_ID.
                    sql += " and A.SALETYPE_ID = '" + sSALETYPE_ID.replace("'", "''") + "'";
                }
                // Newest document date first, then by document id within the same date.
                sql += "order by A.DOC_DATE desc,A.DOC_ID";
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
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
                // Any status other than "S" is shown as a toast, and the user stays on this
                // screen.
                if ("S".equals(result.status)) {
                    // Create json data
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    JSONArray jsonArr = jsonObject.getJSONArray("item");
                    if (jsonArr.length() >= 1) {
                        // Every row becomes a PicklistQueryListItem through
                        // PicklistQueryListItem.getDocumentItem, in the order the SQL returned.
                        List<PicklistQueryListItem> listDocument = new ArrayList<PicklistQueryListItem>();
                        int iCount = jsonArr.length();
                        for (int i = 0; i < iCount; i++) {
                            // Get json object
                            jsonObject = jsonArr.getJSONObject(i);
                            listDocument.add(PicklistQueryListItem.getDocumentItem(jsonObject));
                        }
                        // Launch List Fragment
                        FragmentManager fm = getActivity().getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // The list fragment gets the rows and the SQL through newInstance. All
                        // settings and defaults go into its public fields before the commit,
                        // because it has no other path to this fragment's state.
                        PicklistQueryListFragment queryListFragment = PicklistQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, listDocument, sql);
                        queryListFragment.sREF_WH_ID = sREF_WH_ID;
                        queryListFragment.bSCAN_FLG = bSCAN_FLG;
                        queryListFragment.bSCAN_NEXT = bSCAN_NEXT;
                        queryListFragment.bSCANFIND = bSCANFIND;
                        queryListFragment.bCASEINPUT = bCASEINPUT;
                        queryListFragment.bSCANADDQTY = bSCANADDQTY;
                        queryListFragment.bOVERQTY = bOVERQTY;
                        queryListFragment.bPICKFLG1 = bPICKFLG1;
                        queryListFragment.bPICKFLG2 = bPICKFLG2;
                        queryListFragment.bPICKFLG3 = bPICKFLG3;
                        queryListFragment.sSTORE_ID = sSTORE_ID;
                        queryListFragment.sSTORE_NAME = sSTORE_NAME;
                        queryListFragment.sWH_ID = sWH_ID;
                        queryListFragment.sWH_NAME = sWH_NAME;
                        // This is the task's own snapshot of the owner id, taken when query() ran.
                        queryListFragment.sWHOWNER_ID = sWHOWNER_ID;
                        ft.replace(R.id.picklistActivityRelativeLayout, queryListFragment, "queryListFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        // An empty result set keeps the user on the filter screen with a plain
                        // toast.
                        Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Show message
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // The controls come back on whatever the outcome, including after the list
                // fragment has replaced this view, when setEnablement returns early.
                setEnablement(true);
            }
        }
    }

    /**
     * Resolves a single scanned number. An exact pick-list DOC_ID match opens the document
     * directly, several matches open the list, and no match hands the same text to
     * FindDocSoAsyncTask as a source sales order number.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String docId;
        private String sql;
        private final String sWHOWNER_ID;

        private FindDocAsyncTask(String docId, String sWHOWNER_ID) {
            this.docId = docId;
            this.sWHOWNER_ID = sWHOWNER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                String url = sUrl + "getData";
                // Construct SQL
                if ("B".equals(sCROSSWHCONT)) {
                    if ("Y".equals(sWHOWNERCONT)) {
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where DOC_ID = '" + docId.replace("'", "''") + "'";
                        sql += " and STATUS_FLG = 'L' and exists (select 1 from PICKLINE A,WHBINMAS B where PICKMAS.REC_KEY = A.MAS_REC_KEY and A.WH_ID = B.WH_ID and A.BIN_ID = B.WHBIN_ID";
                        sql += " and A.WH_ID = '" + sWH_ID.replace("'", "''") + "' and B.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and A.PICK_COMPLETE_DATE is null)";
                    } else {
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where DOC_ID = '" + docId.replace("'", "''") + "'";
                        sql += " and STATUS_FLG = 'L' and exists (select 1 from PICKLINE where PICKMAS.REC_KEY = MAS_REC_KEY and WH_ID = '" + sWH_ID.replace("'", "''") + "' and PICK_COMPLETE_DATE is null)";
                    }
                } else {
                    if ("Y".equals(sWHOWNERCONT)) {
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where DOC_ID = '" + docId.replace("'", "''") + "'";
                        sql += " and STATUS_FLG = 'L' and exists (select 1 from PICKLINE A,WHBINMAS B where PICKMAS.REC_KEY = A.MAS_REC_KEY and A.WH_ID = B.WH_ID and A.BIN_ID = B.WHBIN_ID and A.WH_ID = '" + sWH_ID.replace("'", "''") + "' and B.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and A.PICK_COMPLETE_DATE is null)";
                    } else {
                        // Without "B" and without an owner, the header is filtered by the user's
                        // location and by its own PICK_COMPLETE_DATE, not by its lines.
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'";
                        sql += " and DOC_ID = '" + docId.replace("'", "''") + "' and STATUS_FLG = 'L' and PICK_COMPLETE_DATE is null";
                    }
                }
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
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
                if ("S".equals(result.status)) {
                    // Create json data
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    JSONArray jsonArr = jsonObject.getJSONArray("item");
                    // A match was found, so the scan box is emptied right away, ready for the next
                    // scan after the user returns.
                    if (jsonArr.length() >= 1) {
                        // Clear
                        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.setText("");
                        List<PicklistQueryListItem> listDocument = new ArrayList<PicklistQueryListItem>();
                        int iCount = jsonArr.length();
                        // A single match skips the list: an item is filled from the six selected
                        // columns and the import starts at once through EditStartAsyncTask.
                        if (iCount == 1) {
                            // Get json object
                            jsonObject = jsonArr.getJSONObject(0);
                            PicklistQueryListItem document = new PicklistQueryListItem();
                            document.recKey = jsonObject.optString("REC_KEY", "");
                            document.docId = jsonObject.optString("DOC_ID", "");
                            document.docDate = jsonObject.optString("DOC_DATE", "");
                            document.SRC_DOC_ID = jsonObject.optString("SRC_DOC_ID", "");
                            document.accName = jsonObject.optString("ACC_NAME", "");
                            document.SALETYPE_ID = jsonObject.optString("SALETYPE_ID", "");
                            // Cancelling a running import keeps two edit fragments from being
                            // pushed for one scan.
                            if (editStartAsyncTask != null) {
                                editStartAsyncTask.cancel(true);
                            }
                            editStartAsyncTask = new EditStartAsyncTask(document);
                            editStartAsyncTask.execute();
                        } else {
                            // Several headers can share one DOC_ID when their lines satisfy the
                            // filter, so the user chooses from the list.
                            for (int i = 0; i < iCount; i++) {
                                // Get json object
                                jsonObject = jsonArr.getJSONObject(i);
                                listDocument.add(PicklistQueryListItem.getDocumentItem(jsonObject));
                            }
                            // Launch Query List Fragment
                            FragmentManager fm = getActivity().getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // Opened the same way as in QueryAsyncTask, except that the SQL passed
                            // along is this exact-match lookup.
                            PicklistQueryListFragment queryListFragment = PicklistQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, listDocument, sql);
                            queryListFragment.sREF_WH_ID = sREF_WH_ID;
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;
                            queryListFragment.bSCAN_NEXT = bSCAN_NEXT;
                            queryListFragment.bSCANFIND = bSCANFIND;
                            queryListFragment.bCASEINPUT = bCASEINPUT;
                            queryListFragment.bSCANADDQTY = bSCANADDQTY;
                            queryListFragment.bOVERQTY = bOVERQTY;
                            queryListFragment.bPICKFLG1 = bPICKFLG1;
                            queryListFragment.bPICKFLG2 = bPICKFLG2;
                            queryListFragment.bPICKFLG3 = bPICKFLG3;
                            queryListFragment.sSTORE_ID = sSTORE_ID;
                            queryListFragment.sSTORE_NAME = sSTORE_NAME;
                            queryListFragment.sWH_ID = sWH_ID;
                            queryListFragment.sWH_NAME = sWH_NAME;
                            queryListFragment.sWHOWNER_ID = sWHOWNER_ID;
                            ft.replace(R.id.picklistActivityRelativeLayout, queryListFragment, "queryListFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    } else {
                        // Nothing found by pick list number, try by source sales order
                        if (findDocSoAsyncTask != null) {
                            // The same raw text and owner snapshot are used, so the fallback
                            // applies the same owner restriction as the first lookup.
                            findDocSoAsyncTask.cancel(true);
                        }
                        findDocSoAsyncTask = new FindDocSoAsyncTask(docId, sWHOWNER_ID);
                        findDocSoAsyncTask.execute();
                    }
                } else {
                    // Show message
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // Refocus and select input
                    EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                    // Refocusing and selecting the text means the next scan overwrites the
                    // rejected number instead of appending to it.
                    txtDOC_ID.requestFocus();
                    txtDOC_ID.selectAll();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Runs the fallback lookup. It finds open headers through their lines, on lines whose SRC_CODE
     * is 'SON' and whose SRC_DOC_ID equals the scanned text. One match, several matches and no
     * match are dispatched as in FindDocAsyncTask.
     */
    private class FindDocSoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private String sql;
        private final String docId;
        private final String sWHOWNER_ID;

        private FindDocSoAsyncTask(String docId, String sWHOWNER_ID) {
            this.docId = docId;
            this.sWHOWNER_ID = sWHOWNER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                String url = sUrl + "getData";
                // Construct SQL
                if ("B".equals(sCROSSWHCONT)) {
                    if ("Y".equals(sWHOWNERCONT)) {
                        // The owner variants are identical for both CROSSWHCONT values and require
                        // the line in the default warehouse, in a bin of the chosen owner, and not
                        // yet fully picked.
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where STATUS_FLG = 'L' and exists (select 1 from PICKLINE A,WHBINMAS B where PICKMAS.REC_KEY = A.MAS_REC_KEY and A.SRC_CODE = 'SON'";
                        sql += " and A.SRC_DOC_ID = '" + docId.replace("'", "''") + "' and A.WH_ID = B.WH_ID and A.BIN_ID = B.WHBIN_ID and A.WH_ID = '" + sWH_ID.replace("'", "''") + "' and B.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and A.PICK_COMPLETE_DATE is null)";
                    } else {
                        // "B" without an owner requires only that the matching line be in the
                        // default warehouse and not yet fully picked.
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where STATUS_FLG = 'L' and exists (select 1 from PICKLINE A where PICKMAS.REC_KEY = A.MAS_REC_KEY and A.SRC_CODE = 'SON'";
                        sql += " and A.SRC_DOC_ID = '" + docId.replace("'", "''") + "' and A.WH_ID = '" + sWH_ID.replace("'", "''") + "' and A.PICK_COMPLETE_DATE is null)";
                    }
                } else {
                    if ("Y".equals(sWHOWNERCONT)) {
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where STATUS_FLG = 'L' and exists (select 1 from PICKLINE A,WHBINMAS B where PICKMAS.REC_KEY = A.MAS_REC_KEY and A.SRC_CODE = 'SON'";
                        sql += " and A.SRC_DOC_ID = '" + docId.replace("'", "''") + "' and A.WH_ID = B.WH_ID and A.BIN_ID = B.WHBIN_ID and A.WH_ID = '" + sWH_ID.replace("'", "''") + "' and B.WHOWNER_ID = '" + sWHOWNER_ID.replace("'", "''") + "' and A.PICK_COMPLETE_DATE is null)";
                    } else {
                        // The remaining variant places no warehouse condition on the line and
                        // limits the header to the user's location instead.
                        sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,ACC_NAME,SALETYPE_ID,SRC_DOC_ID from PICKMAS where STATUS_FLG = 'L' and exists (select 1 from PICKLINE A where PICKMAS.REC_KEY = A.MAS_REC_KEY and A.SRC_CODE = 'SON'";
                        sql += " and A.SRC_DOC_ID = '" + docId.replace("'", "''") + "' and A.PICK_COMPLETE_DATE is null)";
                        sql += " and PICKMAS.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'";
                    }
                }
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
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
                if ("S".equals(result.status)) {
                    // Create json data
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    JSONArray jsonArr = jsonObject.getJSONArray("item");
                    if (jsonArr.length() >= 1) {
                        // Clear
                        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.setText("");
                        List<PicklistQueryListItem> listDocument = new ArrayList<PicklistQueryListItem>();
                        int iCount = jsonArr.length();
                        // One match goes straight to the import, and several open the list with
                        // this fallback SQL.
                        if (iCount == 1) {
                            // Get json object
                            jsonObject = jsonArr.getJSONObject(0);
                            PicklistQueryListItem document = new PicklistQueryListItem();
                            document.recKey = jsonObject.optString("REC_KEY", "");
                            document.docId = jsonObject.optString("DOC_ID", "");
                            document.docDate = jsonObject.optString("DOC_DATE", "");
                            document.SRC_DOC_ID = jsonObject.optString("SRC_DOC_ID", "");
                            document.accName = jsonObject.optString("ACC_NAME", "");
                            document.SALETYPE_ID = jsonObject.optString("SALETYPE_ID", "");
                            if (editStartAsyncTask != null) {
                                editStartAsyncTask.cancel(true);
                            }
                            editStartAsyncTask = new EditStartAsyncTask(document);
                            editStartAsyncTask.execute();
                        } else {
                            for (int i = 0; i < iCount; i++) {
                                // Get json object
                                jsonObject = jsonArr.getJSONObject(i);
                                listDocument.add(PicklistQueryListItem.getDocumentItem(jsonObject));
                            }
                            // Launch Query List Fragment
                            FragmentManager fm = getActivity().getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            PicklistQueryListFragment queryListFragment = PicklistQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, listDocument, sql);
                            queryListFragment.sREF_WH_ID = sREF_WH_ID;
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;
                            queryListFragment.bSCAN_NEXT = bSCAN_NEXT;
                            queryListFragment.bSCANFIND = bSCANFIND;
                            queryListFragment.bCASEINPUT = bCASEINPUT;
                            queryListFragment.bSCANADDQTY = bSCANADDQTY;
                            queryListFragment.bOVERQTY = bOVERQTY;
                            queryListFragment.bPICKFLG1 = bPICKFLG1;
                            queryListFragment.bPICKFLG2 = bPICKFLG2;
                            queryListFragment.bPICKFLG3 = bPICKFLG3;
                            queryListFragment.sSTORE_ID = sSTORE_ID;
                            queryListFragment.sSTORE_NAME = sSTORE_NAME;
                            queryListFragment.sWH_ID = sWH_ID;
                            queryListFragment.sWH_NAME = sWH_NAME;
                            queryListFragment.sWHOWNER_ID = sWHOWNER_ID;
                            ft.replace(R.id.picklistActivityRelativeLayout, queryListFragment, "queryListFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    } else {
                        // Neither the pick-list number nor the source order matched anything, so
                        // the "no document" message is shown and the input is selected for a
                        // rescan.
                        String sMessage = getString(R.string.string_message_no_ducument);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        // Refocus and select input
                        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                } else {
                    // Show message
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // Refocus and select input
                    EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                    txtDOC_ID.requestFocus();
                    txtDOC_ID.selectAll();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import one pick-list document through importHH7. It then opens
     * PicklistEditFragment on the returned bill and registers that fragment with the host
     * activity.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final PicklistQueryListItem documentItem;

        private EditStartAsyncTask(PicklistQueryListItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Construct Dynamic url
                String sUrl = epbApplication.m_epbSetting.m_url;
                // The request identifies the user, the app code and the fixed type
                // "IMPORT_PICKLIST7A". It sends the selected header's DOC_ID as srcDocId and its
                // REC_KEY as srcRecKey.
                String url = sUrl + "importHH7";
                // Construct parameter
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("appCode", sAPP_CODE);
                jsonData.put("type", "IMPORT_PICKLIST7A");
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("srcDocId", documentItem.docId);
                jsonData.put("srcRecKey", documentItem.recKey);
                // This task has no shadowing field, so ref1 is the fragment's sWHOWNER_ID, last
                // set by the owner LOV, the clear button or query(). ref2 to ref4 are sent empty.
                jsonData.put("ref1", sWHOWNER_ID);
                jsonData.put("ref2", "");
                jsonData.put("ref3", "");
                jsonData.put("ref4", "");
                jsonParam.put("data", jsonData);
                // Invoke HTTP
                String sReturn = HttpClient.invoke(url, jsonParam.toString());
                // Return
                if (sReturn != null && !"".equals(sReturn)) {
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = status;
                    ero.message = message;
                    ero.object = jsonObject;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = e.getMessage();
                return ero;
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
                // Any other status is shown as a toast, and the user stays on this screen.
                if ("S".equals(result.status)) {
                    // Create json data
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    // Get json object
                    jsonObject = jsonObject.getJSONObject("bill");
                    // The bill is read from data.bill. A missing key throws JSONException, which
                    // the catch shows as a toast.
                    HH7_MAS hh7Mas = HH7_MAS.getBill(jsonObject);
                    // ----Set default values----
                    hh7Mas.sWH_ID = sWH_ID;
                    // Launch Edit Fragment
                    PicklistEditFragment editFragment = PicklistEditFragment.newInstance(sAPP_CODE, sHH_TYPE, null, epbApplication, hh7Mas);
                    // The edit fragment gets the settings flags and the store and warehouse
                    // defaults through its public fields. The bill's own sWH_ID was overwritten
                    // with the default warehouse just above.
                    editFragment.sREF_WH_ID = sREF_WH_ID;
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    editFragment.bSCAN_NEXT = bSCAN_NEXT;
                    editFragment.bSCANFIND = bSCANFIND;
                    editFragment.bCASEINPUT = bCASEINPUT;
                    editFragment.bSCANADDQTY = bSCANADDQTY;
                    editFragment.bOVERQTY = bOVERQTY;
                    editFragment.bPICKFLG1 = bPICKFLG1;
                    editFragment.bPICKFLG2 = bPICKFLG2;
                    editFragment.bPICKFLG3 = bPICKFLG3;
                    editFragment.sSTORE_ID = sSTORE_ID;
                    editFragment.sSTORE_NAME = sSTORE_NAME;
                    editFragment.sWH_ID = sWH_ID;
                    editFragment.sWH_NAME = sWH_NAME;
                    // The edit fragment replaces this one on the back stack, so Back returns here.
                    // After the commit the host is cast to PicklistActivity to record the edit
                    // fragment. Any other host type throws ClassCastException, which the catch
                    // turns into a toast.
                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.picklistActivityRelativeLayout, editFragment, "editFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    ((PicklistActivity) getActivity()).editFragment = editFragment;
                } else {
                    // Show message
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                // Show message
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs after the edit fragment has replaced this view, when setEnablement finds no
                // txtDOC_ID and returns early.
                setEnablement(true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
