/*
 * Provides the search screen that finds SOMAS documents with STATUS_FLG 'E' for the user's
 * location and opens one for editing. When the view is first built, GetSettingAsyncTask reads the
 * SCANFLG app setting into bSCAN_FLG, and any failure closes the activity. After that, the user
 * either enters a document ID or picks a date range. FindDocAsyncTask handles the ID: one match
 * chains into EditStartAsyncTask, which calls importHH7B and opens DosoEditFragment, while several
 * matches open DosoQueryListFragment. QueryAsyncTask handles the date range and always opens the
 * list. Every task posts {"data":{...}} to an endpoint under m_url, treats status "S" as success,
 * and passes bSCAN_FLG on to the next fragment.
 */
package com.bririren.epb_handheld.doso;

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
 * The fragment is its own click listener for the date, query and back buttons, and its own LOV
 * callback. The document-ID field has separate anonymous listeners.
 */
public class DosoQueryFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener, LovInterface {
    /**
     * Both fields are filled by newInstance and then again from the arguments bundle in
     * onCreateView. After the fragment is recreated, only the bundle copy still exists.
     */
    public String sHH_TYPE="";
    public String sAPP_CODE="";

    /**
     * This is assigned in onCreateView. Every task reads the server URL and the current user from
     * it, so no task may start before the view is created.
     */
    private EpbApplication epbApplication;

    //获取条件
    private boolean bInit=false;
    /**
     * This stays false until GetSettingAsyncTask reads SCANFLG equal to "Y". Each list or edit
     * fragment opened from here gets a copy of it.
     */
    private boolean bSCAN_FLG = false;

    //lov值
    private String deptId ="";
    /**
     * These code and name pairs are written only by onLovComplete, one pair per LOV type.
     */
    private String deptName ="";
    private String empId ="";
    private String empName ="";
    private String suppId ="";
    private String suppName ="";
    private String marking ="";

    /**
     * Stores the picked code and name by lovType. A type other than DEPT, EMP or SUPP is ignored,
     * as are page and the three custom values.
     */
    @Override
    public void onLovComplete(String page,
                              String lovType,
                              String lovCode,
                              String lovName,
                              String customValue1,
                              String customValue2,
                              String customValue3
    ) {
        // Compares with the literal first, so a null lovType simply matches nothing instead of
        // throwing.
        if("DEPT".equals(lovType)){
            deptId = lovCode;
            deptName = lovName;
        }else if("EMP".equals(lovType)){
            empId = lovCode;
            empName = lovName;
        }else if("SUPP".equals(lovType)){
            suppId = lovCode;
            suppName = lovName;
        }
    }

    /**
     * There is one field per request kind. Each starter cancels the previous task of the same kind
     * before creating a new one. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
     * so only the newest lookup of each kind updates the screen.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findSuppAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The codes go into the arguments Bundle and the fields at the same time. The framework
     * restores the Bundle when it re-creates the fragment, but the plain fields start empty again.
     */
    public static DosoQueryFragment newInstance(String sAPP_CODE,String sHH_TYPE) {
        DosoQueryFragment fragment = new DosoQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE=sAPP_CODE;
        fragment.sHH_TYPE=sHH_TYPE;
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so it must stay
     * public and empty. Setup belongs in newInstance and the arguments.
     */
    public DosoQueryFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the application class is EpbApplication.
        epbApplication=(EpbApplication)getActivity().getApplication();
        if(getArguments() != null){
            // The default argument keeps the current field value when the key is absent from the
            // bundle.
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        }
        View view= inflater.inflate(R.layout.doso_fragment_query, container, false);

        final EditText txtDOC_ID=(EditText)view.findViewById(R.id.txtDOC_ID);
        // All text is selected on focus, so a newly scanned or typed ID replaces the old one
        // instead of being appended to it.
        txtDOC_ID.setSelectAllOnFocus(true);

        // This handles the soft keyboard's Done or Send actions and a hardware Enter. A blank ID
        // starts no lookup, but the event is still consumed so focus does not move on.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The event is null for pure IME actions. The Enter branch checks for null and
                // reacts only to key-up, so one key press does not trigger twice within this
                // listener.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER ==event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())){
                    String sDocId = txtDOC_ID.getText().toString();
                    if(!sDocId.isEmpty()) {
                        findDocId(sDocId);
                    }
                    return true;
                }
                return false;
            }
        });

        // This catches Enter as a raw key event, the way hardware keyboards and scanners deliver
        // it. findDocId cancels any lookup still running before it starts another.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String sDocId = txtDOC_ID.getText().toString();
                    if(!sDocId.isEmpty()) {
                        findDocId(sDocId);
                    }
                    return true;
                }
                return false;
            }
        });

        EditText txtDOC_DATE_FROM=(EditText)view.findViewById(R.id.txtDOC_DATE_FROM);
        // Both date fields are disabled for typing. They change only through the date buttons,
        // which keeps their text in the format the query embeds.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);

        EditText txtDOC_DATE_TO=(EditText)view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // The initial range runs from EpbFunction.getTwoMonthDateStr to the current date, so
        // pressing Query straight away searches that window.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        Button btnDOC_DATE_FROM=(Button)view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);
        Button btnDOC_DATE_TO=(Button)view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);
        Button btnQuery=(Button)view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack=(Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // bInit turns true only after the setting loads successfully. When the view is rebuilt,
        // for example on returning from the back stack, the instance keeps bInit and no second
        // settings request is sent. Any older settings task is cancelled first.
        if(!bInit) {
            if (getSettingAsyncTask != null) getSettingAsyncTask.cancel(true);
            // The user's orgId and locId are captured now, when the task is built, not when it
            // runs.
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId,epbApplication.m_epbInfo.m_epbUser.locId,sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Routes each click by view ID. Clicks from any other view do nothing.
        int id = v.getId();
        if(id == R.id.btnDOC_DATE_FROM){
            setDocDateFrom();
        }else if(id == R.id.btnDOC_DATE_TO){
            setDocDateTo();
        }else if(id == R.id.btnQuery){
            //Query
            query();
        }else if(id == R.id.btnBack){
            back();
        }
    }

    /**
     * The picker always opens on today's date, not on the date already in the field. Calendar
     * months are zero-based: picking 5 March gives monthOfYear 2, and getDateStr receives (year,
     * 3, 5).
     */
    private void setDocDateFrom(){
        Calendar calendar = Calendar.getInstance();
        int iYEAR = calendar.get(Calendar.YEAR);
        int iMONTH = calendar.get(Calendar.MONTH);
        int iDAY = calendar.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The field is looked up through the activity, so the chosen date lands in
                // whichever txtDOC_DATE_FROM is currently attached.
                String sDate = EpbFunction.getDateStr(year,(monthOfYear + 1),dayOfMonth);
                ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).setText(sDate);
            }
        }, iYEAR,  iMONTH, iDAY).show();
    }

    /**
     * This works like setDocDateFrom but writes to txtDOC_DATE_TO. The two dates are not checked
     * against each other, so a start date after the end date simply returns no rows.
     */
    private void setDocDateTo(){
        Calendar calendar = Calendar.getInstance();
        int iYEAR = calendar.get(Calendar.YEAR);
        int iMONTH = calendar.get(Calendar.MONTH);
        int iDAY = calendar.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String sDate = EpbFunction.getDateStr(year,(monthOfYear + 1),dayOfMonth);
                ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).setText(sDate);
            }
        }, iYEAR,  iMONTH, iDAY).show();
    }

    /**
     * This closes the whole activity instead of popping a fragment, because this screen is where
     * the back stack starts for the flow.
     */
    private void back(){

        getActivity().finish();
    }

    /**
     * The date text is read from the activity's view hierarchy when the button is pressed. An
     * empty field means that side of the range has no bound.
     */
    private void query(){
        String docDateFrom = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String docDateTo = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        // Cancelling the previous query means a fast second tap replaces the first request instead
        // of opening two lists.
        if(queryAsyncTask != null){queryAsyncTask.cancel(true);}
        queryAsyncTask = new QueryAsyncTask(
                docDateFrom,
                docDateTo
        );
        queryAsyncTask.execute((Void) null);
    }

    /**
     * Department, employee and supplier lookups each have their own field, so one of them never
     * cancels another.
     */
    private void findDeptName(String deptId){
        if(findDeptAsyncTask != null){findDeptAsyncTask.cancel(true);}
        findDeptAsyncTask = new FindAsyncTask(deptId,"DEPT");
        findDeptAsyncTask.execute((Void) null);
    }

    private void findEmpName(String empId){
        if(findEmpAsyncTask != null){findEmpAsyncTask.cancel(true);}
        findEmpAsyncTask = new FindAsyncTask(empId,"EMP");
        findEmpAsyncTask.execute((Void) null);
    }

    private void findSuppName(String suppId){
        if(findSuppAsyncTask != null){findSuppAsyncTask.cancel(true);}
        findSuppAsyncTask = new FindAsyncTask(suppId,"SUPP");
        findSuppAsyncTask.execute((Void) null);
    }

    /**
     * Only one document-ID lookup runs at a time. A new scan cancels the pending one, and its
     * result is dropped.
     */
    private void findDocId(String docId){
        if(findDocAsyncTask != null){findDocAsyncTask.cancel(true);}
        findDocAsyncTask = new FindDocAsyncTask(docId);
        findDocAsyncTask.execute((Void) null);
    }

    /**
     * The fragment-level editor listener consumes only IME_ACTION_DONE and lets every other action
     * pass through.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    private void setEnablement(boolean enable)
    {
    }

    /**AsyncTask for query*/
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Both dates are kept as entered, in the text form produced by EpbFunction.getDateStr.
         */
        private final String docDateFrom;
        private final String docDateTo;
        /**
         * The built SQL is kept on the task so onPostExecute can hand the same text to
         * DosoQueryListFragment.
         */
        private String sql;

        private QueryAsyncTask(String docDateFrom, String docDateTo) {
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        /**
         * This runs off the UI thread. It builds the SQL, posts it to the getData endpoint and
         * packs status, message and the parsed reply into an EpbReturnObject. Any Throwable
         * becomes status "F" with the exception message, so onPostExecute always receives an
         * object.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObj = new EpbReturnObject();
            try {
                String sUrl=epbApplication.m_epbSetting.m_url+"getData";

                // The location ID has each single quote doubled before it is placed inside the
                // quoted literal; O'Neil becomes O''Neil. Only rows with STATUS_FLG 'E' are
                // selected.
                this.sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from SOMAS where LOC_ID = '"+epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''")+"' and STATUS_FLG = 'E'" ;

                // Each date bound is added only when its field is non-empty. Both bounds are
                // inclusive and are parsed by the database with the YYYY-MM-DD mask.
                if(!"".equals(this.docDateFrom)){sql += " and DOC_DATE >= to_date('"+docDateFrom+"','YYYY-MM-DD')";}
                if(!"".equals(this.docDateTo)){sql += " and DOC_DATE <= to_date('"+docDateTo+"','YYYY-MM-DD')";}


                // Results come newest first, and documents on the same date are ordered by DOC_ID.
                sql += "order by DOC_DATE desc ,DOC_ID";

                // The request body has the shape {"data":{"sql":...}}. getData reads the sql
                // field, so it must be called after the statement is complete.
                JSONObject root = new JSONObject();
                root.put("data", getData());
                String sParam = root.toString();
                String sRtnString= HttpClient.invoke(sUrl,sParam);

                // A null or empty reply is reported as a network problem with status "F" before
                // any JSON parsing is tried.
                if(sRtnString == null || "".equals(sRtnString)) {
                    returnObj.status = "F";
                    returnObj.message = getString(R.string.string_message_no_return_network);
                    return returnObj;
                }
                JSONObject jObject = new JSONObject(sRtnString);
                // getString throws when status or message is missing. The outer catch turns that
                // into status "F".
                String sStatus = EpbFunction.getString(jObject.getString("status"));
                String sMessage = EpbFunction.getString(jObject.getString("message"));

                returnObj.status = sStatus;
                returnObj.message = sMessage;
                returnObj.object = jObject;
                return returnObj;
            }catch (Throwable e) {
                returnObj.status = "F";
                returnObj.message = e.getMessage();
                return returnObj;
            }
        }

        /**
         * This wraps the current SQL as the "sql" member of the data object.
         */
        private JSONObject getData() throws Exception{
            JSONObject data = new JSONObject();
            data.put("sql",sql);
            return data;
        }

        /**
         * This runs on the UI thread before doInBackground and shows the shared progress dialog.
         */
        @Override
        protected void onPreExecute() {
            // 显示后台进程
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 设置无法点击
            setEnablement(false);
        }

        /**
         * The dialog is dismissed first, so it closes even if the fragment has detached. A null
         * activity ends the method early, before any view or resource access that needs it.
         */
        @Override
        protected void onPostExecute(final EpbReturnObject returnObj) {
            try{
                // 取消显示后台进程
                ProgressDialogUtil.dismissProgressDialog();
                // 如果已取消进程，终止继续执行
                if(getActivity() == null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // 判断返回值
                if ("S".equals(returnObj.status)) {
                    //返回成功

                    JSONObject jObject = (JSONObject)returnObj.object;
                    // A success reply must carry data.item as an array. If either is missing, the
                    // catch below shows the JSON error.
                    JSONArray items = jObject.getJSONObject("data").getJSONArray("item");

                    // An empty result shows the "no document" toast and leaves this screen as it
                    // is.
                    if(items.length()>= 1){
                        List<DosoDocumentItem> documentItems = new ArrayList<>();
                        for(int i = 0,len = items.length();i<len;i++){
                            DosoDocumentItem documentItem = DosoDocumentItem.getDocumentItem(items.getJSONObject(i));
                            documentItems.add(documentItem);
                        }

                        // Every row is converted with DosoDocumentItem.getDocumentItem and passed
                        // on, together with the SQL that produced the rows.
                        DosoQueryListFragment dosoQueryListFragment = DosoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, documentItems,sql);
                        dosoQueryListFragment.bSCAN_FLG = bSCAN_FLG;

                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.replace(R.id.dosoActivityRelativeLayout,dosoQueryListFragment,"queryListFragment");
                        // Adding the transaction to the back stack means Back from the list
                        // returns to this query screen with its fields kept.
                        ft.addToBackStack(null);
                        ft.commit();
                    }else{
                        String sMessage = getString(R.string.string_message_no_ducument);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // 返回失败
                    Toast.makeText(getActivity(), returnObj.message, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e) {
                // 如果有错误，先取消后台进程
                ProgressDialogUtil.dismissProgressDialog();
                // Errors thrown while handling the reply, such as JSON shape or view lookup
                // errors, end here as a toast. The finally block still runs.
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                //恢复可操作按钮
                setEnablement(true);
            }
        }
    }

    /**AsyncTask for starting the edit of a document*/
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * This is the row picked by FindDocAsyncTask. Its docId and recKey identify the source
         * document to import.
         */
        private final DosoDocumentItem documentItem;
        private EditStartAsyncTask(DosoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        /**
         * Posts the import request to importHH7B. This task does not check for an empty reply, so
         * a null or empty body makes the JSONObject constructor throw, and the catch turns that
         * into status "F" with the exception text.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObj = new EpbReturnObject();
            try {
                String sUrl = epbApplication.m_epbSetting.m_url+"importHH7B";

                JSONObject root = new JSONObject();
                root.put("data", getData());
                String sParam = root.toString();
                String sRtnString= HttpClient.invoke(sUrl, sParam);
                JSONObject jObject = new JSONObject(sRtnString);
                String sStatus = EpbFunction.getString(jObject.getString("status"));
                String sMessage = EpbFunction.getString(jObject.getString("message"));

                returnObj.status = sStatus;
                returnObj.message = sMessage;
                returnObj.object = jObject;
                return returnObj;
            }catch (Throwable e) {
                returnObj.status = "F";
                returnObj.message = e.getMessage();
                return returnObj;
            }
        }

        /**
         * Builds the import request: app code, the fixed type IMPORT_HH7DOSO, the user's ID, name,
         * org and location, and the source document keys. ref1 to ref4 are always sent empty.
         */
        private JSONObject getData() throws Exception{
            JSONObject data = new JSONObject();
            data.put("appCode",sAPP_CODE);
            data.put("type","IMPORT_HH7DOSO");
            data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
            data.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
            data.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
            data.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
            data.put("srcDocId",this.documentItem.docId);
            data.put("srcRecKey",this.documentItem.recKey);
            data.put("ref1","");
            data.put("ref2","");
            data.put("ref3","");
            data.put("ref4","");
            return data;
        }

        @Override
        protected void onPreExecute() {
            // 显示后台进程
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 设置无法点击
            setEnablement(false);
        }

        /**
         * On success, the reply's data.bill object becomes an HH7_MAS through HH7_MAS.getBill. The
         * edit fragment then replaces this one.
         */
        @Override
        protected void onPostExecute(final EpbReturnObject returnObj) {
            try{
                // 取消显示后台进程
                ProgressDialogUtil.dismissProgressDialog();
                // 如果已取消进程，终止继续执行
                if(getActivity() == null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // 判断返回值
                if ("S".equals(returnObj.status)) {
                    //返回成功
                    JSONObject jObject = (JSONObject)returnObj.object;
                    // A missing data or bill member throws here, and the catch shows it as a
                    // toast.
                    HH7_MAS document = HH7_MAS.getBill(jObject.getJSONObject("data").getJSONObject("bill"));
                    DosoEditFragment dosoEditFragment = DosoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, document);
                    dosoEditFragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.replace(R.id.dosoActivityRelativeLayout,dosoEditFragment,"editFragment");
                    ft.addToBackStack(null);
                    // Back from the edit screen returns to this query screen.
                    ft.commit();
                } else {
                    // 返回失败
                    Toast.makeText(getActivity(), returnObj.message, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e) {
                // 如果有错误，先取消后台进程
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                //恢复可操作按钮
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up a document by exact DOC_ID within the user's location, restricted to STATUS_FLG
     * 'E'. The number of matches decides whether editing starts directly or a list opens.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String docId;
        /**
         * The SQL is kept so the multi-match list receives the statement that produced it.
         */
        private String sql;
        private FindDocAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObj = new EpbReturnObject();
            try {
                String sUrl=epbApplication.m_epbSetting.m_url+"getData";
                // Both the location ID and the typed ID have their single quotes doubled before
                // they are placed inside the literals.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from SOMAS where LOC_ID = '"+epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") +
                        "' and DOC_ID = '"+ docId.replace("'","''") +"' and STATUS_FLG = 'E'" ;

                JSONObject root = new JSONObject();
                root.put("data", getData());
                String sParam = root.toString();
                String sRtnString= HttpClient.invoke(sUrl, sParam);
                // Unlike QueryAsyncTask, this task does not check for an empty reply first. An
                // empty reply fails in the JSONObject constructor and comes back as status "F".
                JSONObject jObject = new JSONObject(sRtnString);
                String sStatus = EpbFunction.getString(jObject.getString("status"));
                String sMessage = EpbFunction.getString(jObject.getString("message"));

                returnObj.status = sStatus;
                returnObj.message = sMessage;
                returnObj.object = jObject;
                return returnObj;
            }catch (Throwable e) {
                returnObj.status = "F";
                returnObj.message = e.getMessage();
                return returnObj;
            }
        }

        private JSONObject getData() throws Exception{
            JSONObject data = new JSONObject();
            data.put("sql",sql);
            return data;
        }

        @Override
        protected void onPreExecute() {
            // 显示后台进程
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 设置无法点击
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObj) {
            try{
                // 取消显示后台进程
                ProgressDialogUtil.dismissProgressDialog();
                // 如果已取消进程，终止继续执行
                if(getActivity() == null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // 判断返回值
                if ("S".equals(returnObj.status)) {
                    //返回成功

                    JSONObject jObject = (JSONObject)returnObj.object;
                    // The match count read from data.item chooses the branch below.
                    JSONArray items = jObject.getJSONObject("data").getJSONArray("item");

                    if(items.length()>= 1) {


                        ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).setText("");

                        List<DosoDocumentItem> documentItems = new ArrayList<>();

                        // With exactly one match, the list is skipped and the import starts. The
                        // early return still runs the finally block, so setEnablement(true) is
                        // called before EditStartAsyncTask's own onPreExecute disables things
                        // again.
                        if(items.length() == 1) {
                            DosoDocumentItem documentItem = DosoDocumentItem.getDocumentItem(items.getJSONObject(0));

                            //直接到编辑
                            if(editStartAsyncTask != null){editStartAsyncTask.cancel(true);}
                            editStartAsyncTask = new EditStartAsyncTask(documentItem);
                            editStartAsyncTask.execute((Void) null);

                            return;
                        }else{
                            // Two or more rows with the same DOC_ID open the same list screen that
                            // QueryAsyncTask uses.
                            for (int i = 0, len = items.length(); i < len; i++) {
                                DosoDocumentItem documentItem = DosoDocumentItem.getDocumentItem(items.getJSONObject(i));
                                documentItems.add(documentItem);
                            }

                            DosoQueryListFragment dosoQueryListFragment = DosoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, documentItems, sql);
                            dosoQueryListFragment.bSCAN_FLG = bSCAN_FLG;

                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.replace(R.id.dosoActivityRelativeLayout, dosoQueryListFragment, "queryListFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }else{

                        // When nothing matches, the ID is kept and the field gets focus back, so
                        // the user can correct it or scan again.
                        String sMessage = getString(R.string.string_message_no_ducument);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtDOC_ID));

                    }
                } else {
                    // 返回失败
                    Toast.makeText(getActivity(), returnObj.message, Toast.LENGTH_LONG).show();
                    // Server errors also return focus to the ID field for another try.
                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtDOC_ID));
                }
            }catch(Exception e) {
                // 如果有错误，先取消后台进程
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                //恢复可操作按钮
                setEnablement(true);
            }
        }
    }

    /**AsyncTask for find name*/
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * value is the code to resolve. type is DEPT, EMP or SUPP and chooses both the table and
         * the views to update.
         */
        private final String value;
        private final String type;

        private FindAsyncTask(String value,String type) {
            this.value = value;
            this.type= type;
        }

        /**
         * Builds a NAME lookup for the code within the user's org, limited to STATUS_FLG 'A'. With
         * any other type, sql stays null.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObj = new EpbReturnObject();
            try {
                String sUrl=epbApplication.m_epbSetting.m_url+"getData";
                String sql = null;
                if("DEPT".equals(this.type)){
                    // Both the org ID and the code have their single quotes doubled before they
                    // are placed inside the literals.
                    sql="select NAME from EP_DEPT where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''") +
                            "' and STATUS_FLG = 'A' and DEPT_ID = '"+ value.replace("'","''") +"'";
                }else if("EMP".equals(this.type)){
                    sql="select NAME from EP_EMP where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''") +
                            "' and STATUS_FLG = 'A' and EMP_ID = '"+ value.replace("'","''") +"'";
                }else if("SUPP".equals(this.type)){
                    sql="select NAME from supplier where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''") +
                            "' and STATUS_FLG = 'A' and SUPP_ID = '"+ value.replace("'","''") +"'";
                }

                JSONObject root = new JSONObject();
                root.put("data", getData(sql));
                String sParam = root.toString();
                String sRtnString= HttpClient.invoke(sUrl, sParam);
                // An empty reply throws in the JSONObject constructor and becomes status "F"
                // through the catch below.
                JSONObject jObject = new JSONObject(sRtnString);
                String sStatus = EpbFunction.getString(jObject.getString("status"));
                String sMessage = EpbFunction.getString(jObject.getString("message"));

                returnObj.status = sStatus;
                returnObj.message = sMessage;
                returnObj.object = jObject;
                return returnObj;
            }catch (Throwable e) {
                returnObj.status = "F";
                returnObj.message = e.getMessage();
                return returnObj;
            }
        }

        private JSONObject getData(String sql) throws Exception{
            JSONObject data = new JSONObject();
            data.put("sql",sql);
            return data;
        }

        @Override
        protected void onPreExecute() {
            // 显示后台进程
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 设置无法点击
            setEnablement(false);
        }

        /**
         * Updates the name field that matches the type. On a hit, focus moves along the chain
         * dept, then employee, then supplier. A miss or a failure shows a dialog whose OK button
         * returns focus to the input that was looked up.
         */
        @Override
        protected void onPostExecute(final EpbReturnObject returnObj) {
            try{
                // 取消显示后台进程
                ProgressDialogUtil.dismissProgressDialog();
                // 如果已取消进程，终止继续执行
                if(getActivity() == null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                String sInformation = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);
                // 判断返回值
                if("DEPT".equals(this.type)) {
                    // The input is held in a final local so the dialog's OK listener can refocus
                    // it after this method has returned.
                    final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                    if ("S".equals(returnObj.status)) {
                        //返回成功
                        JSONObject jObject = (JSONObject) returnObj.object;
                        JSONArray items = jObject.getJSONObject("data").getJSONArray("item");
                        if (items.length() >= 1) {
                            JSONObject item = items.getJSONObject(0);
                            // Only the first row is used. A row without NAME shows an empty name
                            // instead of throwing.
                            String sDeptName = item.optString("NAME", "");
                            ((TextView) getActivity().findViewById(R.id.txtDeptName)).setText(sDeptName);

                            //跳转至员工
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                        } else {
                            //没有资料
                            String sMessage = getString(R.string.string_message_no_dept);
                            new AlertDialog.Builder(getActivity()).setTitle(sInformation).setMessage(sMessage)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOK,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ControlUtil.editTextGetFocus(txtDept);
                                                }
                                            }).create().show();
                        }
                    } else {
                        // 返回失败
                        new AlertDialog.Builder(getActivity()).setTitle(sInformation).setMessage(returnObj.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtDept);
                                            }
                                        }).create().show();
                    }
                } else if("EMP".equals(this.type)) {
                    final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                    if ("S".equals(returnObj.status)) {
                        //返回成功
                        JSONObject jObject = (JSONObject) returnObj.object;
                        JSONArray items = jObject.getJSONObject("data").getJSONArray("item");
                        if (items.length() >= 1) {
                            JSONObject item = items.getJSONObject(0);
                            String sEmpName = item.optString("NAME", "");
                            ((TextView) getActivity().findViewById(R.id.txtEmpName)).setText(sEmpName);

                            //跳转至供应商
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtSupp));
                        } else {
                            //没有资料
                            String sMessage = getString(R.string.string_message_no_emp);
                            new AlertDialog.Builder(getActivity()).setTitle(sInformation).setMessage(sMessage)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOK,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ControlUtil.editTextGetFocus(txtEmp);
                                                }
                                            }).create().show();
                        }
                    } else {
                        // 返回失败
                        new AlertDialog.Builder(getActivity()).setTitle(sInformation).setMessage(returnObj.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtEmp);
                                            }
                                        }).create().show();
                    }
                } else if("SUPP".equals(this.type)) {
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                    if ("S".equals(returnObj.status)) {
                        //返回成功
                        JSONObject jObject = (JSONObject) returnObj.object;
                        JSONArray items = jObject.getJSONObject("data").getJSONArray("item");
                        // The supplier is the last field in the chain, so a hit only sets the name
                        // and leaves focus where it is.
                        if (items.length() >= 1) {
                            JSONObject item = items.getJSONObject(0);
                            String sSuppName = item.optString("NAME", "");
                            ((TextView) getActivity().findViewById(R.id.txtSuppName)).setText(sSuppName);
                        } else {
                            //没有资料
                            String sMessage = getString(R.string.string_message_no_supp);
                            new AlertDialog.Builder(getActivity()).setTitle(sInformation).setMessage(sMessage)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(sOK,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ControlUtil.editTextGetFocus(txtSupp);
                                                }
                                            }).create().show();
                        }
                    } else {
                        // 返回失败
                        new AlertDialog.Builder(getActivity()).setTitle(sInformation).setMessage(returnObj.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        }).create().show();
                    }
                }
            }catch(Exception e) {
                // 如果有错误，先取消后台进程
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                //恢复可操作按钮
                setEnablement(true);
            }
        }
    }

    /**
     * Reads the SCANFLG string setting for the given org, location and app through the
     * ep_sysutl.get_app_str_setting function, using the same getData endpoint. The result decides
     * bSCAN_FLG for everything opened from this screen.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String orgId;
        private final String locId;
        private final String appCode;
        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;			}

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObj = new EpbReturnObject();
            try {
                String sUrl=epbApplication.m_epbSetting.m_url+"getData";
                // replaceAll takes a regex, but a single quote has no special meaning in a regex,
                // so each one is doubled just as replace does.
                String sql="select ep_sysutl.get_app_str_setting('"
                        +orgId.replaceAll("'","''")+"','"
                        +locId.replaceAll("'","''")+"','"
                        +appCode.replaceAll("'","''")+"','SCANFLG') as SCANFLG from dual";

                JSONObject root = new JSONObject();
                root.put("data", getData(sql));
                String sParam = root.toString();
                String sRtnString= HttpClient.invoke(sUrl, sParam);

                // A null or empty reply is reported as a network failure before any JSON parsing.
                if(sRtnString == null || "".equals(sRtnString)) {
                    returnObj.status = "F";
                    returnObj.message = getString(R.string.string_message_no_return_network);
                    return returnObj;
                }
                JSONObject jObject = new JSONObject(sRtnString);
                String sStatus = EpbFunction.getString(jObject.getString("status"));
                String sMessage = EpbFunction.getString(jObject.getString("message"));

                returnObj.status = sStatus;
                returnObj.message = sMessage;
                returnObj.object = jObject;
                return returnObj;
            }catch (Throwable e) {
                returnObj.status = "F";
                returnObj.message = e.getMessage();
                return returnObj;
            }
        }

        private JSONObject getData(String sql) throws Exception{
            JSONObject data = new JSONObject();
            data.put("sql",sql);
            return data;
        }

        @Override
        protected void onPreExecute() {
            // 显示后台进程
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 设置无法点击
            setEnablement(false);
        }

        /**
         * Unlike the other tasks, this one has no finally block. setEnablement(true) is called
         * only on the success path, and every failure path closes the activity.
         */
        @Override
        protected void onPostExecute(final EpbReturnObject returnObj) {
            try{
                // 取消显示后台进程
                ProgressDialogUtil.dismissProgressDialog();
                // 如果已取消进程，终止继续执行
                if(getActivity() == null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // 判断返回值
                if ("S".equals(returnObj.status)) {
                    //返回成功
                    JSONObject jObject = (JSONObject)returnObj.object;
                    JSONArray items = jObject.getJSONObject("data").getJSONArray("item");
                    int itemLength = items.length();
                    // Each row overwrites the flag, so the last row decides it. A missing or
                    // non-"Y" SCANFLG gives false. If there are no rows, the default false stays.
                    for(int i = 0;i<itemLength;i++) {

                        JSONObject item = items.getJSONObject(i);
                        if ("Y".equals(item.optString("SCANFLG", ""))) {
                            bSCAN_FLG = true;
                        } else {
                            bSCAN_FLG = false;
                        }
                    }

                    setEnablement(true);
                    // This is set only after a successful load, so a later rebuild of the view
                    // skips the settings request.
                    bInit=true;
                } else {
                    // 返回失败
                    Toast.makeText(getActivity(), returnObj.message, Toast.LENGTH_LONG).show();
                    // A failed settings read closes the activity after the toast.
                    getActivity().finish();
                }
            }catch(Exception e) {
                // 如果有错误，先取消后台进程
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // A reply that cannot be parsed also closes the activity, after its message is
                // shown.
                getActivity().finish();
            }
        }
    }

}
