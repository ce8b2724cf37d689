/*
 * Builds the search screen for RNSRMAS documents and turns the user's filters into SQL that is
 * sent as JSON to the server's "getData" endpoint. On first creation it loads the SCANFLG setting
 * and closes the activity if that load fails. Typing or scanning department, employee or supplier
 * ids looks up their names, and a document id scanned on its own opens that document directly. A
 * search shows a list fragment, and one matching document is imported through "importHH7B" and
 * shown in an edit fragment. Each request runs in an AsyncTask held in a field, and starting a new
 * one cancels the one of the same kind, so only the newest result reaches the screen. Field values
 * are copied into instance fields before another fragment replaces this one and are written back
 * when the view is rebuilt.
 */
package com.bririren.epb_handheld.rnsrnsr;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
 * Acts as its own click handler for the buttons and as the LOV callback target. The fragment
 * object stays alive on the back stack while its view is destroyed and rebuilt, so instance fields
 * carry state from one onCreateView to the next.
 */
public class RnsrnsrQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    /**
     * App code and HH type from newInstance; they are restored from the arguments bundle in
     * onCreateView and passed on to the list and edit fragments.
     */
    public String sHH_TYPE="";
    public String sAPP_CODE="";
    
    private EpbApplication epbApplication;   
    /**
     * Set to true only after the SCANFLG setting loads successfully, so returning from the back
     * stack does not load it again.
     */
    private boolean bInit=false;//是否已经初始化完成
    
    /**
     * Filled from the SCANFLG setting, where only the value "Y" gives true, and copied onto every
     * list or edit fragment this screen opens.
     */
    private boolean bSCAN_FLG = false;
    
    /**
     * Snapshot of the filter fields and their looked-up names. onClick and onLovComplete write
     * them, and the posted runnables in onCreateView put them back into the rebuilt view. The date
     * fields are not part of the snapshot.
     */
    private String deptId = "";//DEPT ID
    private String deptName = "";//DEPT NAME
    private String empId = "";//EMP ID
    private String empName = "";//EMP NAME
    private String suppId = "";//SUPP ID
    private String suppName = "";//SUPP NAME
    private String marking = "";//MARKING
    
    /**
     * Held so that a rebuilt view can cancel a settings load that is still running before it
     * starts a new one.
     */
    private GetSettingAsyncTask getSettingAsyncTask = null;
    /**
     * Import request for a single document found by id; FindDocAsyncTask cancels any earlier one
     * before it starts another.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    
    /**
     * Called by LovFragment with the chosen row while this fragment's view is not shown, so only
     * the fields are set. The id and name appear when onCreateView runs again and its posted
     * runnables copy them into the widgets. Types other than DEPT, EMP and SUPP are ignored, and
     * source and the ref values are not used.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2,String ref3) {
        if("DEPT".equals(type))
        {   
            this.deptId = id;
            this.deptName = name;         
        }
        else if("EMP".equals(type))
        {
            this.empId = id;
            this.empName = name;
        }
        else
        if("SUPP".equals(type))
        {
            this.suppId = id;
            this.suppName = name;
        }
        
    }
    
    /**
     * Puts both codes in the arguments bundle, which the framework keeps when it re-creates the
     * fragment, and also sets the fields directly so they hold values before onCreateView runs.
     */
    public static RnsrnsrQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        RnsrnsrQueryFragment fragment = new RnsrnsrQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        
        fragment.sAPP_CODE=sAPP_CODE;
        fragment.sHH_TYPE=sHH_TYPE;
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication)this.getActivity().getApplication();
        // The field values act as defaults, so a key missing from the bundle leaves the value set
        // by newInstance.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        
        View view = inflater.inflate(R.layout.rnsrnsr_fragment_query, container, false);

        //DocId 
        final EditText txtDOC_ID = (EditText)view.findViewById(R.id.txtDOC_ID);
        // Selecting all on focus lets the next scan or typed id replace the old text instead of
        // being added to it.
        txtDOC_ID.setSelectAllOnFocus(true);
        // Sends the doc id on IME Send or Done, or when the Enter key is released, and consumes
        // the event. An empty id is consumed but starts no search.
        txtDOC_ID.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_DONE  ||
                        (event!=null && KeyEvent.KEYCODE_ENTER== event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) )
                {
                    String strDOC_ID = txtDOC_ID.getText().toString();
                    if(!strDOC_ID.isEmpty())                        
                    {
                        findDocId(strDOC_ID);
                        
                    }                    
                    return true;
                }
                
                return false;
            }
        });
        
        // Covers Enter from hardware keys or scanners that do not reach the editor-action
        // callback. If both listeners fire for one press, findDocId cancels the first task, so one
        // result is shown.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER== keyCode && event.getAction() == KeyEvent.ACTION_UP)
                {
                    String strDOC_ID = txtDOC_ID.getText().toString();
                    if(!strDOC_ID.isEmpty())                        
                    {
                        findDocId(strDOC_ID);
                        
                    }                                        
                    return true;
                }
                return false;
            }
        });//txtDOC_ID        
             
        //DocDateFrom 
        final EditText txtDOC_DATE_FROM = (EditText)view.findViewById(R.id.txtDOC_DATE_FROM);
        // The date fields are read-only and are changed only through the date picker buttons.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);//ReadOnly        
        
        //DocDateTo 
        final EditText txtDOC_DATE_TO = (EditText)view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);//ReadOnly       
                
        //获取系统当前时间,
        String strDOC_DATE_FROM=EpbFunction.getTwoMonthDateStr();//Two month                
        String strDOC_DATE_TO=EpbFunction.getCurrentDateStr();//Today        
        // These defaults are written every time the view is built. Dates picked earlier are
        // therefore lost when the user comes back from the list, LOV or edit fragment.
        txtDOC_DATE_FROM.setText(strDOC_DATE_FROM);
        txtDOC_DATE_TO.setText(strDOC_DATE_TO);
        
        (view.findViewById(R.id.btnDOC_DATE_FROM)).setOnClickListener(this);
        (view.findViewById(R.id.btnDOC_DATE_TO)).setOnClickListener(this);
        //Dept
        final EditText txtDept = (EditText)view.findViewById(R.id.txtDept);
        // The department field follows the same pattern as employee and supplier: select all on
        // focus, look up on Enter or on losing focus, and clear the name when the id is edited.
        txtDept.setSelectAllOnFocus(true);
        //DeptName
        final EditText txtDeptName = (EditText)view.findViewById(R.id.txtDeptName);
        ControlUtil.setEditTextEnable(txtDeptName, false);//ReadOnly    
       
        txtDept.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_DONE
                        || (event!=null && KeyEvent.KEYCODE_ENTER== event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))
                {
                    String strDept=txtDept.getText().toString().trim();
                    // The lookup runs only when the name is still empty and the trimmed id is not.
                    // A name already filled by an earlier lookup or the LOV blocks a repeat
                    // request. The text watcher clears the name when the id is edited, which makes
                    // a new lookup possible.
                    if("".equals(txtDeptName.getText().toString()) && !"".equals(strDept))
                    {
                        findDeptName(strDept);
                    } 
                    
                    return true;
                }
                
                return false;
            }
        });//txtDept
        
        // Same guarded lookup as the editor action, for Enter key events delivered directly to the
        // view.
        txtDept.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
               if (KeyEvent.KEYCODE_ENTER== keyCode && event.getAction() == KeyEvent.ACTION_UP)
               {
                   String strDept=txtDept.getText().toString().trim();
                   if("".equals(txtDeptName.getText().toString()) && !"".equals(strDept))
                   {
                       findDeptName(strDept);
                   } 
                   
                   return true;
               } 
               
               return false;
           }
        });//txtDept
               
        // Any edit that leaves text in the id clears the shown name. Clearing the id to empty
        // leaves the old name in place.
        txtDept.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start,int before, int count) {            
               if(sequence.length()!=0)
               {
                   txtDeptName.setText("");                                                
               }           
            }
            
            @Override
            public void beforeTextChanged(CharSequence sequence, int arg1,int arg2, int arg3) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });//txtDept
        
        // Leaving the field with an id and no name also starts a lookup, so tabbing away works
        // like pressing Enter.
        txtDept.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
                    String strDept=txtDept.getText().toString().trim();
                    if("".equals(txtDeptName.getText().toString()) && !"".equals(strDept))
                    {
                        findDeptName(strDept);
                    } 
                }
            }
        });
        
        ((Button)view.findViewById(R.id.btnDept)).setOnClickListener(this);
                
        //Emp
        final EditText txtEmp = (EditText)view.findViewById(R.id.txtEmp);
        // The employee field repeats the department pattern. A successful department lookup moves
        // focus here, and a successful employee lookup moves it on to the supplier field.
        txtEmp.setSelectAllOnFocus(true);
        //EmpName
        final EditText txtEmpName = (EditText)view.findViewById(R.id.txtEmpName);
        ControlUtil.setEditTextEnable(txtEmpName, false);//ReadOnly  
        
        txtEmp.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_DONE
                        || (event!=null && KeyEvent.KEYCODE_ENTER== event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))
                {
                    String strEmp=txtEmp.getText().toString().trim();
                    if("".equals(txtEmpName.getText().toString()) && !"".equals(strEmp))
                    {
                        findEmpName(strEmp);
                    } 
                    
                    return true;
                }
                
                return false;
            }
        });//txtEmp
        
        txtEmp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
               if (KeyEvent.KEYCODE_ENTER== keyCode && event.getAction() == KeyEvent.ACTION_UP)
               {
                   String strEmp=txtEmp.getText().toString().trim();
                   if("".equals(txtEmpName.getText().toString()) && !"".equals(strEmp))
                   {
                       findEmpName(strEmp);
                   } 
                   
                   return true;
               } 
               
               return false;
           }
        });//txtEmp
               
        txtEmp.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start,int before, int count) {            
               if(sequence.length()!=0)
               {
                   txtEmpName.setText("");                                                
               }           
            }
            
            @Override
            public void beforeTextChanged(CharSequence sequence, int arg1,int arg2, int arg3) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });//txtEmp
        
        txtEmp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
                    String strEmp=txtEmp.getText().toString().trim();
                    if("".equals(txtEmpName.getText().toString()) && !"".equals(strEmp))
                    {
                        findEmpName(strEmp);
                    } 
                }
            }
        });
        
        ((Button)view.findViewById(R.id.btnEmp)).setOnClickListener(this);
        
                
        //Supp
        final EditText txtSupp = (EditText)view.findViewById(R.id.txtSupp);
        // The supplier name view is a plain TextView, so it is not passed through
        // setEditTextEnable as the other name fields are.
        txtSupp.setSelectAllOnFocus(true);
        //SuppName
        final TextView txtSuppName = (TextView)view.findViewById(R.id.txtSuppName);
        
        txtSupp.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_DONE
                        || (event!=null && KeyEvent.KEYCODE_ENTER== event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))
                {
                    String strSupp=txtSupp.getText().toString().trim();
                    if("".equals(txtSuppName.getText().toString()) && !"".equals(strSupp))
                    {
                        findSuppName(strSupp);
                    } 
                    
                    return true;
                }
                
                return false;
            }
        });//txtSupp
        
        txtSupp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
               if (KeyEvent.KEYCODE_ENTER== keyCode && event.getAction() == KeyEvent.ACTION_UP)
               {
                   String strSupp=txtSupp.getText().toString().trim();
                   if("".equals(txtSuppName.getText().toString()) && !"".equals(strSupp))
                   {
                       findSuppName(strSupp);
                   } 
                   
                   return true;
               } 
               
               return false;
           }
        });//txtSupp
               
        txtSupp.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start,int before, int count) {            
               if(sequence.length()!=0)
               {
                   txtSuppName.setText("");                                                
               }           
            }
            
            @Override
            public void beforeTextChanged(CharSequence sequence, int arg1,int arg2, int arg3) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });//txtSupp
        
        txtSupp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
                    String strSupp=txtSupp.getText().toString().trim();
                    if("".equals(txtSuppName.getText().toString()) && !"".equals(strSupp))
                    {
                        findSuppName(strSupp);
                    } 
                }
            }
        });
        
        ((Button)view.findViewById(R.id.btnSupp)).setOnClickListener(this);
                
        // Marking has no lookup. Its text is used as an exact-match filter in the query and is
        // saved with the other fields in onClick.
        final EditText txtMarking = (EditText)view.findViewById(R.id.txtMarking);
        txtMarking.setSelectAllOnFocus(true);
		      
        
        //Fragment返回到本Fragment,回显数据
        txtDept.post(new Runnable() {
            // Posting delays the write until the view is attached, so the values saved before the
            // fragment was replaced show up when it returns.
            @Override
            public void run() {
                txtDept.setText(deptId);
            }
        });
        
        // Queued after the id write. Setting a non-empty department id fires the text watcher,
        // which clears the name, so the name must be written afterwards to survive; txtEmp and
        // txtSupp rely on the same order.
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
        
        txtMarking.post(new Runnable() {
            @Override
            public void run() {
                // The saved marking text is written back the same way; no watcher or lookup
                // depends on it.
                txtMarking.setText(marking);;
            }
        });
        
        ((Button)view.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);
        // Runs only until a settings load succeeds. When the view is rebuilt from the back stack
        // with bInit already true, no request is sent.
        if(!bInit)
        {
            //线程
            if(this.getSettingAsyncTask!=null)
            {
                // Cancelling stops onPostExecute from running for the old task, so a stale result
                // cannot finish the activity or overwrite bSCAN_FLG.
                this.getSettingAsyncTask.cancel(true);
                this.getSettingAsyncTask=null;
            }
            
            // The org and location come from the logged-in user held by EpbApplication, and the
            // app code from the arguments.
            this.getSettingAsyncTask=new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId,epbApplication.m_epbInfo.m_epbUser.locId,sAPP_CODE);
            this.getSettingAsyncTask.execute();                        
        }
        
        return view;
    }    
            
    /**
     * Every button first copies the current filter fields into instance fields, and the switch
     * then acts on the clicked button. This copy is what lets the values survive when a LOV or
     * list fragment replaces this one.
     */
    @Override
    public void onClick(View v) {
        //先保存界面相应的变量,以便RnsrnsrQueryListFragment返回后,回显
        final EditText txtEmp = (EditText)getActivity().findViewById(R.id.txtEmp);
        final TextView txtEmpName = (TextView)getActivity().findViewById(R.id.txtEmpName);
        
        final EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);
        final TextView txtDeptName = (TextView)getActivity().findViewById(R.id.txtDeptName);
                     
        final EditText txtSupp = (EditText)getActivity().findViewById(R.id.txtSupp);
        final TextView txtSuppName = (TextView)getActivity().findViewById(R.id.txtSuppName);
             
        final EditText txtMarking = (EditText)getActivity().findViewById(R.id.txtMarking);
        
        // The views are found through the activity, so this works only while this fragment's
        // layout is attached. Dates are not saved here.
        this.empId = txtEmp.getText().toString();
        this.empName = txtEmpName.getText().toString();
        this.deptId = txtDept.getText().toString();
        this.deptName = txtDeptName.getText().toString();
        this.suppId = txtSupp.getText().toString();
        this.suppName = txtSuppName.getText().toString();
        this.marking = txtMarking.getText().toString();
        
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        LovFragment lovFragment = null;
       
        switch (v.getId()) {
            case R.id.btnDOC_DATE_FROM:{
                this.setDocDateFrom();
            }
            break;
            case R.id.btnDOC_DATE_TO:{
                this.setDocDateTo();
            }
            break;
            case R.id.btnDept:{    
                // Opens the LovFragment with this fragment as the callback and "DEPT" as the type;
                // the type is what onLovComplete later matches to choose which fields to fill.
                lovFragment = LovFragment.newInstance(this, epbApplication, "DEPT", "DEPT","");
                
                fragmentManager = getActivity().getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Replacing and adding to the back stack destroys this view but keeps the
                // fragment, so Back brings it back through onCreateView with the saved fields.
                fragmentTransaction.replace(R.id.rnsrnsrActivityRelativeLayout, lovFragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                // Commit the transaction
                fragmentTransaction.commit();
                
            }
            break;
            case R.id.btnEmp:{    
                // Same LOV flow for employees; the "EMP" type routes the chosen row to empId and
                // empName.
                lovFragment = LovFragment.newInstance(this, epbApplication, "EMP", "EMP", "");
                
                fragmentManager = getActivity().getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.rnsrnsrActivityRelativeLayout, lovFragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                // Commit the transaction
                fragmentTransaction.commit();
                
            }
            break;
            case R.id.btnSupp:{    
                // Same LOV flow for suppliers; the "SUPP" type routes the chosen row to suppId and
                // suppName.
                lovFragment = LovFragment.newInstance(this, epbApplication, "SUPP", "SUPP", "");
                
                fragmentManager = getActivity().getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.rnsrnsrActivityRelativeLayout, lovFragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                // Commit the transaction
                fragmentTransaction.commit();
                
            }
            break;
            case R.id.btnQuery:{                
                // Runs after the save above, so the stored fields match what is sent in the query.
                this.query();
            }
            break;
            case R.id.btnBack:{
                this.back();
            }
            break;
            default:{}
            break;
        }
    }
    
    private void setEnablement(boolean bEnable) {
    }
    
    /**
     * Opens a date picker set to today rather than to the field's current value, and writes the
     * chosen date into the from field.
     */
    private void setDocDateFrom() {
        //获取系统的日期
        //年
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        //月
        int month = c.get(Calendar.MONTH);
        //日
        int day = c.get(Calendar.DAY_OF_MONTH);
        //弹出日期选择框
        new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
            // DatePicker months start at 0, so one is added before formatting; picking March gives
            // monthOfYear_selected 2, which is passed as 3.
            @Override
            public void onDateSet(DatePicker view, int year_selected, int monthOfYear_selected, int dayOfMonth_selected) {
                //处理日期选择后的结果
                String selectedDate=EpbFunction.getDateStr(year_selected, monthOfYear_selected+1, dayOfMonth_selected);                        
                final EditText txtDOC_DATE_FROM = (EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(selectedDate);
            }
        }, year, month, day).show();
    }
    
    /**
     * Same as setDocDateFrom but writes into the to field.
     */
    private void setDocDateTo() {
        //获取系统的日期
        //年
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        //月
        int month = c.get(Calendar.MONTH);
        //日
        int day = c.get(Calendar.DAY_OF_MONTH);
        //弹出日期选择框
        new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year_selected, int monthOfYear_selected, int dayOfMonth_selected) {
                //处理日期选择后的结果
                String selectedDate=EpbFunction.getDateStr(year_selected, monthOfYear_selected+1, dayOfMonth_selected); 
                
                final EditText txtDOC_DATE_TO = (EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(selectedDate);
            }
        }, year, month, day).show();
    }    
    
    /**
     * Finishes the whole activity instead of popping a fragment, because this screen sits at the
     * bottom of the back stack.
     */
    private void back() {
        getActivity().finish();
    }
    
    /**
     * Held so a second Query press cancels the first search and only the newest result opens a
     * list.
     */
    private QueryAsyncTask queryAsyncTask = null;
    /**
     * Reads the filter values untrimmed straight from the widgets and starts a new search task. An
     * empty field means that filter is left out of the SQL.
     */
    private void query() {
        final EditText txtEmp = (EditText)getActivity().findViewById(R.id.txtEmp);
        final EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);
        final EditText txtSupp = (EditText)getActivity().findViewById(R.id.txtSupp);
        final EditText txtMarking = (EditText)getActivity().findViewById(R.id.txtMarking);
        
        String strEmp=txtEmp.getText().toString();
        String strSupp=txtSupp.getText().toString();
        String strMarking=txtMarking.getText().toString();
        String strDept=txtDept.getText().toString();
        
        final EditText txtDOC_DATE_FROM = (EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        final EditText txtDOC_DATE_TO = (EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String strDOC_DATE_FROM=txtDOC_DATE_FROM.getText().toString();
        String strDOC_DATE_TO=txtDOC_DATE_TO.getText().toString();                
        if(this.queryAsyncTask!=null){
            this.queryAsyncTask.cancel(true);
            this.queryAsyncTask=null;
        }
        
        queryAsyncTask = new QueryAsyncTask(strDOC_DATE_FROM,strDOC_DATE_TO,strDept,strEmp,strSupp,strMarking);
        queryAsyncTask.execute();
    }
    
    /**
     * Each lookup type has its own task field, so a department lookup never cancels a running
     * employee or supplier lookup.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    /**
     * A newer department lookup cancels the previous one, so only the latest reply fills the name
     * field.
     */
    private void findDeptName(String sDEPT_ID){
        if(this.findDeptAsyncTask!=null){
            this.findDeptAsyncTask.cancel(true);
            this.findDeptAsyncTask=null;
        }
        
        findDeptAsyncTask = new FindAsyncTask(sDEPT_ID,"DEPT");
        findDeptAsyncTask.execute();
    }
    
    private FindAsyncTask findEmpAsyncTask = null;
    /**
     * Employee counterpart of findDeptName, with its own task so it runs alongside the other
     * lookups.
     */
    private void findEmpName(String sEmpId){
        if(this.findEmpAsyncTask!=null){
            this.findEmpAsyncTask.cancel(true);
            this.findEmpAsyncTask=null;
        }
        
        findEmpAsyncTask = new FindAsyncTask(sEmpId, "EMP");
        findEmpAsyncTask.execute();
    }
    
    private FindAsyncTask findSuppAsyncTask = null;
    /**
     * Supplier counterpart of findDeptName, with its own task so it runs alongside the other
     * lookups.
     */
    private void findSuppName(String sSuppId){
        if(this.findSuppAsyncTask!=null){
            this.findSuppAsyncTask.cancel(true);
            this.findSuppAsyncTask=null;
        }
        
        findSuppAsyncTask = new FindAsyncTask(sSuppId,"SUPP");
        findSuppAsyncTask.execute();
    }
    
    private FindDocAsyncTask findDocAsyncTask = null;
    /**
     * Starts a search for exactly this document id. A repeat call, for example from both Enter
     * listeners, cancels the earlier task.
     */
    private void findDocId(String sDOC_ID){
        if(this.findDocAsyncTask!=null){
            this.findDocAsyncTask.cancel(true);
            this.findDocAsyncTask=null;
        }
        
        findDocAsyncTask = new FindDocAsyncTask(sDOC_ID);
        findDocAsyncTask.execute();
    }
    
    /**
     * Reads the SCANFLG app setting for the user's org and location. The server evaluates
     * ep_sysutl.get_app_str_setting in a select from dual and returns one row with a SCANFLG
     * column.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId,String locId,String appCode)
        {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                final String url=epbApplication.m_epbSetting.m_url+"getData";
                // Single quotes in each value are doubled so it stays inside its quoted SQL
                // literal, for example O'Neil becomes O''Neil. The replacement "''" holds no $ or
                // backslash, so replaceAll here acts the same as replace.
                final String sql="select ep_sysutl.get_app_str_setting('"+ this.orgId.replaceAll("'", "''") +"','" + this.locId.replaceAll("'", "''") + "','" + this.appCode.replaceAll("'", "''") + "','SCANFLG') as SCANFLG from dual";
                
                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("sql",sql);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data",dataJSONObject);

                // The request body has the shape {"data":{"sql":...}}, and the reply is expected
                // to hold status, message and data.item.
                final String strJSON = HttpClient.invoke(url, jsonObject.toString());
                // A null or empty reply becomes status "F" with the no-network message instead of
                // a JSON parse error.
                if(strJSON!=null && !"".equals(strJSON))
                {
                    final JSONObject json = new JSONObject(strJSON); 
                    
                    String sStatus=EpbFunction.getString(json.getString("status"));//status
                    String sMessage=EpbFunction.getString(json.getString("message"));//message
                    
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = json;//data
                    return epbReturnObject;
                }
                else
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);//网络未返回信息
                    return epbReturnObject;
                } 
            }catch (final Throwable e){
                // Any failure, including malformed JSON or a missing status key, is turned into an
                // "F" result so onPostExecute has a single failure path.
                final String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the request, so the progress dialog is up while the
            // network call runs in the background.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The dialog is dismissed first so it never stays up. If the fragment is detached
                // from its activity, the result is dropped, because every step below needs
                // getActivity().
                if(getActivity()==null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                
                // Without the setting the screen does not open: any status other than "S" shows
                // the message and finishes the activity.
                if (!"S".equals(result.status))
                {
                    //显示失败信息
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }
                else
                {
                    JSONObject jsonObject=(JSONObject)result.object;//object
                    JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                    
                    JSONArray jsonArray=dataJSONObject.getJSONArray("item");
                    int iArrayLength=jsonArray.length();
                    // Each row overwrites bSCAN_FLG, so with several rows the last one decides,
                    // and with none the flag keeps its current value.
                    for(int i = 0; i < iArrayLength; i++)
                    {
                        JSONObject tmpJSONObject=jsonArray.getJSONObject(i);                        
                        String scanFlg=tmpJSONObject.optString("SCANFLG","");
                        if("Y".equals(scanFlg))
                        {
                            bSCAN_FLG=true;
                        }
                        else
                        {
                            bSCAN_FLG=false;
                        }
                    }//for
                    //启用界面控件
                    setEnablement(true);
                    // Set only here, after a successful parse, so a failed or cancelled load is
                    // tried again the next time the view is built.
                    bInit=true;
                }  
                                                                 
                
            }catch(Exception e){
                // A parse error in the reply is treated like a failed load: the message is shown
                // and the activity is closed.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }                                    
        }
    }//GetSettingAsyncTask
    
    /**
     * Builds a filtered select on RNSRMAS from the captured values and opens a list of the
     * matches. The values are copied in the constructor on the UI thread, so the background thread
     * never reads the widgets.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String deptId;
        private final String empId;
        private final String suppId;
        private final String marking;
        
        private final String docDateFrom;
        private final String docDateTo;        
        /**
         * Kept after doInBackground so the exact SQL text can be handed to the list fragment.
         */
        private String sql;
        
        private QueryAsyncTask(String docDateFrom, String docDateTo, String deptId, String empId, String suppId, String marking){
            this.deptId=deptId;
            this.empId=empId;
            this.suppId=suppId;            
            this.marking=marking;
            
            this.docDateFrom=docDateFrom;
            this.docDateTo=docDateTo;                      
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                //url
                final String url=epbApplication.m_epbSetting.m_url+"getData";
                
                // The base filter limits rows to the user's location with STATUS_FLG 'E', and
                // DOC_DATE comes back as YYYY-MM-DD text.
                sql="select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from RNSRMAS where LOC_ID = '"+ epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") +"' and STATUS_FLG = 'E'";

                // Each non-empty filter adds one "and" clause. With from "2024-01-01", department
                // "D1" and the rest empty, the SQL gains " and DOC_DATE >=
                // to_date('2024-01-01','YYYY-MM-DD') and DEPT_ID = 'D1'". Because of the
                // YYYY-MM-DD mask, the date text must be in that form for the server to accept it.
                if(!"".equals(docDateFrom))//Doc Date(from)
                {
                    sql= sql + " and DOC_DATE >= to_date('"+docDateFrom.replace("'", "''")+"','YYYY-MM-DD')";
                }
                
                if(!"".equals(docDateTo))//Doc Date(to)
                {
                    sql= sql + " and DOC_DATE <= to_date('"+docDateTo.replace("'", "''")+"','YYYY-MM-DD')";
                }
                
                if(!"".equals(deptId))//Dept
                {
                    sql= sql + " and DEPT_ID = '"+ deptId.replace("'", "''") +"'";
                }

                if(!"".equals(empId))//Emp
                {
                    sql= sql + " and EMP_ID = '"+ empId.replace("'", "''") +"'";
                }

                if(!"".equals(suppId))//Supp
                {
                    sql= sql + " and SUPP_ID = '"+ suppId.replace("'", "''") +"'";
                }

                // Marking must match exactly; there is no wildcard or partial match.
                if(!"".equals(marking))//Marking
                {
                    sql= sql + " and MARKING = '"+ marking.replace("'", "''") +"'";
                }
                
                // Rows are returned newest date first, and documents on the same date are sorted
                // by id.
                sql=sql+"order by DOC_DATE desc ,DOC_ID";
                
                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("sql",sql);
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data",dataJSONObject);
                
                // Same request format and empty-reply handling as GetSettingAsyncTask.
                final String strJSON = HttpClient.invoke(url, jsonObject.toString());
                if(strJSON!=null && !"".equals(strJSON))
                {
                    final JSONObject json = new JSONObject(strJSON); 
                    
                    String sStatus=EpbFunction.getString(json.getString("status"));//status
                    String sMessage=EpbFunction.getString(json.getString("message"));//message
                    
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = json;//data
                    return epbReturnObject;
                }
                else
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);//网络未返回信息
                    return epbReturnObject;
                } 
            }catch (final Throwable e){
                final String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        
        @Override
        protected void onPreExecute()
        {
             ProgressDialogUtil.showProgressDialog(getActivity());
             setEnablement(false);        	
        }
        
        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try {                
                ProgressDialogUtil.dismissProgressDialog();                        
                if(getActivity()==null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Unlike the settings load, a failed search only shows a toast and leaves the
                // screen open so the user can change the filters.
                if (!"S".equals(result.status))
                {
                    //显示失败信息
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    JSONObject jsonObject=(JSONObject)result.object;//object
                    JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                    JSONArray jsonArray=dataJSONObject.getJSONArray("item");
                    
                    int iArrayLength=jsonArray.length();
                    // One or more rows always go to the list, even a single match; only
                    // FindDocAsyncTask opens a lone match directly.
                    if(iArrayLength>=1)//0,empty;N..N,detail
                    {
                        List<RnsrnsrDocumentItem> documentItems=new ArrayList<RnsrnsrDocumentItem>();
                        for(int i = 0; i < iArrayLength; i++)
                        {
                            JSONObject tmpJSONObject=jsonArray.getJSONObject(i);
                            // RnsrnsrDocumentItem.getDocumentItem turns each row into an item, in
                            // the server's sort order.
                            documentItems.add(RnsrnsrDocumentItem.getDocumentItem(tmpJSONObject));
                        }
                        
                        //跳转到下一个Fragment
                        RnsrnsrQueryListFragment rnsrnsrQueryListFragment = RnsrnsrQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE,epbApplication,documentItems,sql);
                        // The scan flag is set on the new fragment's field after newInstance, so
                        // it must be assigned before the commit.
                        rnsrnsrQueryListFragment.bSCAN_FLG=bSCAN_FLG;
                        
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // The list replaces this fragment under the tag "queryListFragment", and
                        // Back returns here with the saved filters.
                        fragmentTransaction.replace(R.id.rnsrnsrActivityRelativeLayout, rnsrnsrQueryListFragment,"queryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        // Commit the transaction
                        fragmentTransaction.commit();
                    }                     
                    else                    
                    { 
                        // Zero rows gives a toast and no navigation.
                        String sNoDetailMessage=getString(R.string.string_message_no_ducument);
                                
                        Toast.makeText(getActivity(), sNoDetailMessage, Toast.LENGTH_LONG).show();//showToast                      
                    }                         
                }
            }catch(Exception e){
                // A JSON error while reading the rows is shown as a toast and the screen stays
                // open.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);	
            }
        }
    }
    
    /**
     * Asks the server to import the chosen RNSRMAS document under type IMPORT_HH7RNSRNSR and opens
     * the returned bill for editing.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> 
    {
        private final RnsrnsrDocumentItem documentItem;
        
        private EditStartAsyncTask(RnsrnsrDocumentItem documentItem)
        {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) 
        {
            try
            {
                // This task posts to the "importHH7B" endpoint, not to "getData", and sends no
                // SQL.
                final String url=epbApplication.m_epbSetting.m_url+"importHH7B";//importHH7B

                JSONObject dataJSONObject=new JSONObject();
                //appCode
                dataJSONObject.put("appCode", sAPP_CODE);
                // The body carries the app code, the fixed import type and the logged-in user, org
                // and location, so the server knows who imports what.
                dataJSONObject.put("type", "IMPORT_HH7RNSRNSR");
                dataJSONObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);//User Id
                dataJSONObject.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);//User Name
                dataJSONObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);//Org Id
                dataJSONObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);//LOC Id
                // The source document is identified by both its doc id and its REC_KEY from the
                // search row; ref1 to ref4 are sent empty.
                dataJSONObject.put("srcDocId", this.documentItem.docId);//srcDocId
                dataJSONObject.put("srcRecKey", this.documentItem.recKey);//srcRecKey
                dataJSONObject.put("ref1", "");//ref1
                dataJSONObject.put("ref2", "");//ref2
                dataJSONObject.put("ref3", "");//ref3
                dataJSONObject.put("ref4", "");//ref4
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data",dataJSONObject);
          

                final String strJSON = HttpClient.invoke(url, jsonObject.toString());
                // There is no empty-reply check here; a reply that cannot be parsed ends in the
                // catch below as status "F" with the exception message.
                final JSONObject json = new JSONObject(strJSON);
                
                String sStatus=EpbFunction.getString(json.getString("status"));//status
                String sMessage=EpbFunction.getString(json.getString("message"));//message
                
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = json;//data
                
                
                return epbReturnObject;
            }catch (final Throwable e){
                final String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity()==null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                
                // On failure only a toast is shown and the screen stays as it is.
                if (!"S".equals(result.status))
                {
                    //显示失败信息
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    JSONObject jsonObject=(JSONObject)result.object;//object
                    JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                    // The reply must contain data.bill; a missing key throws and is shown as a
                    // toast by the catch block.
                    JSONObject billJSONObject=dataJSONObject.getJSONObject("bill");
                    
                    FragmentManager fragmentManager;
                    FragmentTransaction fragmentTransaction;
                                            
                    // HH7_MAS.getBill builds the bill from the reply JSON, and
                    // RnsrnsrEditFragment.newInstance receives it together with the codes.
                    HH7_MAS hh7_mas = HH7_MAS.getBill(billJSONObject);
                    RnsrnsrEditFragment rnsrnsrEditFragment = RnsrnsrEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, hh7_mas);
                    
                    // The scan flag travels to the edit fragment the same way as to the list
                    // fragment.
                    rnsrnsrEditFragment.bSCAN_FLG=bSCAN_FLG;
                    
                    fragmentManager = getActivity().getFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // The edit fragment is pushed under the tag "editFragment", so Back returns to
                    // this query screen.
                    fragmentTransaction.replace(R.id.rnsrnsrActivityRelativeLayout, rnsrnsrEditFragment,"editFragment");
                    fragmentTransaction.addToBackStack(null);
                    // Commit the transaction
                    fragmentTransaction.commit();                                                               
                }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);
            }
        }
    }
        
    /**
     * Looks up the NAME of an active (STATUS_FLG 'A') department, employee or supplier in the
     * user's org and fills the matching name field. The type string selects both the SQL and the
     * UI branch in onPostExecute.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String value;
        private final String type;
        
        private FindAsyncTask(String value,String type){
            this.value=value;
            this.type=type;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                final String url=epbApplication.m_epbSetting.m_url+"getData";
                String sql= null;
                
                // Each type reads a different table: EP_DEPT, EP_EMP or supplier, filtered on the
                // matching id column.
                if ("DEPT".equals(type))
                { //find Dept
                    sql="select NAME from EP_DEPT where ORG_ID = '"+ epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") +"' and STATUS_FLG = 'A' and DEPT_ID = '"+ value.replace("'", "''") +"'";
                }
                else if("EMP".equals(type))
                {
                     //find Emp
                    sql="select NAME from EP_EMP where ORG_ID = '"+ epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") +"' and STATUS_FLG = 'A' and EMP_ID = '"+ value.replace("'", "''") +"'";
                    
                }
                else if("SUPP".equals(type))
                { //find Supp
                    sql="select NAME from supplier where ORG_ID = '"+ epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") +"' and STATUS_FLG = 'A' and SUPP_ID = '"+ value.replace("'", "''") +"'";
                }
                
                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("sql",sql);
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data",dataJSONObject);
                // Without an empty-reply check, a missing reply ends in the catch as status "F"
                // and is shown through the alert path.
                final String strJSON = HttpClient.invoke(url, jsonObject.toString());                    
                                                      
                final JSONObject json = new JSONObject(strJSON); 
                
                String sStatus=EpbFunction.getString(json.getString("status"));//status
                String sMessage=EpbFunction.getString(json.getString("message"));//message
                
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = json;//data
                return epbReturnObject;
            }catch (final Throwable e){
                final String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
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
                // Results arriving after detach are dropped, because the widgets are found through
                // the activity.
                if(getActivity()==null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                
                // Errors are shown in an alert instead of a toast so the user must press OK, which
                // returns focus to the field being checked.
                String title = getString(R.string.string_information);
                String positiveButton = getString(R.string.string_ok);
                
                if ("DEPT".equals(type)){
                    final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                    // A server failure shows its message, and OK puts focus back in the department
                    // field so the user can correct it.
                    if (!"S".equals(result.status)){
                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int i) {
                              ControlUtil.editTextGetFocus(txtDept);
                          }
                        }).create().show();                    
                    }else{
                        JSONObject jsonObject=(JSONObject)result.object;//object
                        JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                        
                        JSONArray jsonArray=dataJSONObject.getJSONArray("item");
                        int iArrayLength=jsonArray.length();
                        // Only the first row is used. Zero rows means the id is unknown or not
                        // active, which is reported with an alert.
                        if(iArrayLength>=1)//0,empty
                        {
                            JSONObject tmpJSONObject=jsonArray.getJSONObject(0);
                            String sDept_DESC=tmpJSONObject.optString("NAME","");
                            final TextView txtDeptName = (TextView)getActivity().findViewById(R.id.txtDeptName);
                            // After a department is found, focus moves to the employee field,
                            // which steps a scanner user through the form.
                            txtDeptName.setText(sDept_DESC);
                            //refresh
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtEmp));
                        }else{
                            String sNoDeptMessage=getString(R.string.string_message_no_dept);
                            
                            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(sNoDeptMessage).setIcon(R.drawable.info).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    ControlUtil.editTextGetFocus(txtDept);
                                }
                            }).create().show();
                        }                        
                    }                    
                }
                else if ("EMP".equals(type))
                {
                    // Employee branch, same as the department branch except that success moves
                    // focus to the supplier field.
                    final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                    if (!"S".equals(result.status))
                    {
                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                ControlUtil.editTextGetFocus(txtEmp);
                            }
                        }).create().show();                    
                    }
                    else
                    {
                        JSONObject jsonObject=(JSONObject)result.object;//object
                        JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                        
                        JSONArray jsonArray=dataJSONObject.getJSONArray("item");
                        int iArrayLength=jsonArray.length();
                        if(iArrayLength>=1)//0,empty
                        {
                            JSONObject tmpJSONObject=jsonArray.getJSONObject(0);
                            String sEMP_DESC=tmpJSONObject.optString("NAME","");
                            final TextView txtEmpName = (TextView)getActivity().findViewById(R.id.txtEmpName);
                            // The employee name is filled from the first row before focus moves on
                            // to the supplier field.
                            txtEmpName.setText(sEMP_DESC);
                            //refresh
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtSupp));
                        }else{
                            String sNoEmpMessage=getString(R.string.string_message_no_emp);
                            
                            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(sNoEmpMessage).setIcon(R.drawable.info).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    ControlUtil.editTextGetFocus(txtEmp);
                                }
                            }).create().show();
                        }                        
                    }                    
                }
                else
                if ("SUPP".equals(type))
                {
                    // Supplier branch; on success it only fills the name and does not move focus.
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                    if (!"S".equals(result.status))
                    {
                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                ControlUtil.editTextGetFocus(txtSupp);
                            }
                        }).create().show();                    
                    }
                    else
                    {
                        JSONObject jsonObject=(JSONObject)result.object;//object
                        JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                        
                        JSONArray jsonArray=dataJSONObject.getJSONArray("item");
                        int iArrayLength=jsonArray.length();
                        if(iArrayLength>=1)//0,empty
                        {
                            JSONObject tmpJSONObject=jsonArray.getJSONObject(0);
                            String sSUPP_DESC=tmpJSONObject.optString("NAME","");
                            final TextView txtSuppName = (TextView)getActivity().findViewById(R.id.txtSuppName);
                            // The supplier name view is the TextView found through the activity.
                            txtSuppName.setText(sSUPP_DESC);
                        }else{
                            String sNoSUPPMessage=getString(R.string.string_message_no_supp);
                            
                            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(sNoSUPPMessage).setIcon(R.drawable.info).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    ControlUtil.editTextGetFocus(txtSupp);
                                }
                            }).create().show();
                        }                        
                    }                    
                }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);
            }
        }
    }
    
    /**
     * Looks up one document by exact DOC_ID within the user's location and opens it directly when
     * there is one match.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String docId;
        /**
         * Kept so the list fragment receives the SQL that found these rows.
         */
        private String sql;
        
        private FindDocAsyncTask(String docId){            
            this.docId=docId;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                // Uses the same location and STATUS_FLG 'E' filters as QueryAsyncTask, with DOC_ID
                // matched exactly in place of the other filters.
                final String url=epbApplication.m_epbSetting.m_url+"getData";
                //RNSRMAS
                sql="select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from RNSRMAS where LOC_ID = '"+ epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") +"' and DOC_ID = '"+ docId.replace("'", "''") +"' and STATUS_FLG = 'E'";
                
                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("sql",sql);
                
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data",dataJSONObject);
                
                final String strJSON = HttpClient.invoke(url, jsonObject.toString());                    
                                                      
                // A missing or malformed reply throws here and comes back as status "F".
                final JSONObject json = new JSONObject(strJSON); 
                
                String sStatus=EpbFunction.getString(json.getString("status"));//status
                String sMessage=EpbFunction.getString(json.getString("message"));//message
                
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = json;//data
                return epbReturnObject;
            }catch (final Throwable e){
                final String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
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
                if(getActivity()==null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                                                   
                // On failure the message is toasted and focus goes back to the doc id field so the
                // user can scan again.
                if(!"S".equals(result.status))
                {
                    //显示失败信息
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    
                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtDOC_ID));
                }
                else
                {//S
                    JSONObject jsonObject=(JSONObject)result.object;//object
                    JSONObject dataJSONObject=jsonObject.getJSONObject("data");
                    JSONArray jsonArray=dataJSONObject.getJSONArray("item");
                    
                    int iArrayLength=jsonArray.length();
                    // Found rows clear the doc id field so the next scan starts empty; zero rows
                    // keep the text and refocus it.
                    if(iArrayLength>=1)//0,empty;N..N,detail
                    {                       
                        EditText txtDOC_ID = (EditText)RnsrnsrQueryFragment.this.getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.setText("");
                                                
                        List<RnsrnsrDocumentItem> documentItems=new ArrayList<RnsrnsrDocumentItem>();
                        // Exactly one match skips the list and goes straight to the import and
                        // edit step.
                        if(iArrayLength==1)                        
                        {
                            JSONObject tmpJSONObject=jsonArray.getJSONObject(0);
                            
                            RnsrnsrDocumentItem documentItem= RnsrnsrDocumentItem.getDocumentItem(tmpJSONObject);
                            
                            // Any import still running for an earlier scan is cancelled, so only
                            // the latest document opens.
                            if(editStartAsyncTask!=null){
                                editStartAsyncTask.cancel(true);
                                editStartAsyncTask=null;
                            }
                            editStartAsyncTask=new EditStartAsyncTask(documentItem);
                            editStartAsyncTask.execute();
                        }
                        else  if(iArrayLength>1)
                        {
                            // More than one row with the same DOC_ID in the location is listed for
                            // the user to pick, the same way QueryAsyncTask shows its results.
                            for(int i=0;i<iArrayLength;i++){
                                JSONObject tmpJSONObject=jsonArray.getJSONObject(i);
                                documentItems.add(RnsrnsrDocumentItem.getDocumentItem(tmpJSONObject));
                            }
                            
                            
                            //跳转到下一个Fragment
                            RnsrnsrQueryListFragment rnsrnsrQueryListFragment = RnsrnsrQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE,epbApplication,documentItems,sql);
                            // The list fragment gets the scan flag and this task's SQL, just as a
                            // filter search would pass them.
                            rnsrnsrQueryListFragment.bSCAN_FLG=bSCAN_FLG;
                            FragmentManager fragmentManager = getActivity().getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.rnsrnsrActivityRelativeLayout, rnsrnsrQueryListFragment,"queryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            // Commit the transaction
                            fragmentTransaction.commit();
                        }
                    }                     
                    else                    
                    { 
                        // Zero rows gives the same no-document message as a filter search, and
                        // focus goes back to the doc id field.
                        String sNoDetailMessage=getString(R.string.string_message_no_ducument);
                                
                        Toast.makeText(getActivity(), sNoDetailMessage, Toast.LENGTH_LONG).show();//showToast                      
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtDOC_ID));
                    }                         
              }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);
            }
        }
    }
    
    /**
     * Fragment-level editor callback: it consumes only IME_ACTION_DONE and leaves every other
     * action to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }
    
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
       
}
