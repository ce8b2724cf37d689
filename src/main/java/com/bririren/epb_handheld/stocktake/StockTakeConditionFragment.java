/*
 * Collects the three conditions needed to start a stock take: a take plan, a warehouse or store,
 * and an employee. It then hands the bill that the server returns to StockTakeEditFragment. Each
 * ID field resolves its display name through FindAsyncTask when the user presses Enter or leaves
 * the field, or through a LovFragment pick that arrives in onLovComplete. The fragment's id/name
 * fields hold the chosen values while the view is rebuilt after a LOV fragment is popped off the
 * back stack. GetDefaultAsyncTask must succeed before bInit is set, and its BINCONT flag decides
 * whether warehouse lookups use WH or STORE_LOC.
 */
package com.bririren.epb_handheld.stocktake;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener and contain
 * stockTakeActivityRelativeLayout, because the LOV and edit fragments replace this one inside that
 * container.
 */
public class StockTakeConditionFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Supplies the server URL and the current user's orgId, locId and userId for every request
     * made by the tasks below.
     */
    private EpbApplication epbApplication;
    /**
     * Not read here except to be copied into the edit fragment, together with sAPP_CODE, once the
     * stock take has started.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Set only after a defaults reply with status S has been handled. onCreateView runs again each
     * time this fragment comes back from the back stack, and this flag stops the defaults request
     * from repeating. A failed request leaves it false, so the next onCreateView retries.
     */
    private boolean bInit = false;
    // 各種初始資料
    private String sBINCONT    = "N"; // 庫位功能flag
    /**
     * Filled from the defaults reply with a fallback of "N" and passed on unchanged to the edit
     * fragment.
     */
    private String sINPUTZONE  = "N";
    private String sDEF_STORE_ID   = ""; // 預設店別代號
    private String sDEF_STORE_NAME = ""; // 預設店別名稱
    private String sDEF_WH_ID   = ""; // 預設倉庫代號
    private String sDEF_WH_NAME = ""; // 預設倉庫名稱

    /**
     * Chosen id/name pairs that outlive the views. onLovComplete, a successful lookup and ok()
     * write them, and onCreateView writes them back into the rebuilt fields.
     */
    private String takeId;
    private String takeName;
    private String whId;
    private String whName;
    private String empId;
    private String empName;

    /**
     * One slot per kind of request. Starting a new one cancels the previous one of the same kind,
     * and a cancelled AsyncTask never reaches onPostExecute, so only the latest answer updates the
     * screen.
     */
    private FindAsyncTask findTakeAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findWhAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;
    private OKAsyncTask okAsyncTask = null;

    /**
     * All six start empty, so the first onCreateView writes blank text into the fields.
     */
    public StockTakeConditionFragment() {
        takeId = "";
        takeName = "";
        whId = "";
        whName = "";
        empId = "";
        empName = "";
    }

    /**
     * Only stores the pick. The views are not touched here, because onCreateView writes these
     * fields into them when this fragment's view is recreated after the LOV pops. WH and STORE_LOC
     * both fill the warehouse pair, matching the two LOV kinds that btnWH may open. Unknown types
     * are ignored, and the dates and userData are not used.
     */
    @Override
    public void onLovComplete(String method, String type, String id, String name, String startDate, String endDate, String userData){
        if("TAKE".equals(type)){
            takeId   = id;
            takeName = name;
        }else if("EMP".equals(type)){
            empId   = id;
            empName = name;
        }else if("WH".equals(type)){
            whId   = id;
            whName = name;
        }else if("STORE_LOC".equals(type)){
            whId   = id;
            whName = name;
        }
    }

    /**
     * The arguments Bundle is left empty. The two codes are kept in plain fields and later copied
     * into the edit fragment.
     */
    public static StockTakeConditionFragment newInstance(String _app_code, String _hh_type) {
      StockTakeConditionFragment fragment = new StockTakeConditionFragment();
      Bundle args = new Bundle();
      fragment.setArguments(args);
      fragment.sAPP_CODE = _app_code;
      fragment.sHH_TYPE = _hh_type;

      return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the application class is EpbApplication.
        epbApplication = (EpbApplication) this.getActivity().getApplication();
        View view = inflater.inflate(R.layout.stocktake_fragment_condition, container, false);

        final EditText txtTAKE_ID = (EditText) view.findViewById(R.id.txtTAKE_ID);
        txtTAKE_ID.setSelectAllOnFocus(true);
        final TextView txtTAKE_NAME = (TextView) view.findViewById(R.id.txtTAKE_NAME);
        // Fires on IME Done or Send, or on the release of an Enter key. A lookup starts only when
        // the name is empty and the trimmed ID is not, so an ID whose name is already shown is not
        // queried again. Returning true consumes the action.
        txtTAKE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                KeyEvent.ACTION_UP == event.getAction()) {
                    // Surrounding spaces are dropped before the lookup. The stored take ID later
                    // comes from this trimmed value.
                    String sTAKE_ID = txtTAKE_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtTAKE_NAME.getText().toString()) && !"".equals(sTAKE_ID)){
                        findTakeName(sTAKE_ID);
                    }

                    return true;
                }
                return false;
            }
        });
        // Catches a hardware Enter as well. If this listener and the editor action both fire for
        // one press, the second findTakeName cancels the first task, so the field is updated only
        // once.
        txtTAKE_ID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP ){
                    String sTAKE_ID = txtTAKE_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtTAKE_NAME.getText().toString()) && !"".equals(sTAKE_ID)){
                        findTakeName(sTAKE_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        // Any edit that leaves text in the field clears the name, which is what makes the next
        // Enter or focus loss look the ID up again. Deleting the whole ID leaves the old name in
        // place because of the length check.
        txtTAKE_ID.addTextChangedListener(new TextWatcher() {
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }
               public void onTextChanged(CharSequence s, int start, int before, int count) {
                   if(s.length() != 0) txtTAKE_NAME.setText("");
               }
               public void afterTextChanged(Editable s) {

               }
        });
        // Leaving the field runs the same lookup as Enter, so moving to another field also
        // resolves the name.
        txtTAKE_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    String sTAKE_ID = txtTAKE_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtTAKE_NAME.getText().toString()) && !"".equals(sTAKE_ID)){
                        findTakeName(sTAKE_ID);
                    }
                }
            }
        });
        // Opens the take LOV through onClick.
        Button btnTAKE = (Button) view.findViewById(R.id.btnTAKE);
        btnTAKE.setOnClickListener(this);

        // The employee field repeats the take field's pattern: Enter, a key release or focus loss
        // looks the name up through findEmpName, and any non-empty edit clears the name.
        final EditText txtEMP_ID = (EditText) view.findViewById(R.id.txtEMP_ID);
        txtEMP_ID.setSelectAllOnFocus(true);
        final TextView txtEMP_NAME = (TextView) view.findViewById(R.id.txtEMP_NAME);
        txtEMP_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                KeyEvent.ACTION_UP == event.getAction()) {
                    String sEMP_ID = txtEMP_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtEMP_NAME.getText().toString()) && !"".equals(sEMP_ID)){
                        findEmpName(sEMP_ID);
                    }

                    return true;
                }
                return false;
            }
        });
        txtEMP_ID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP ){
                    String sEMP_ID = txtEMP_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtEMP_NAME.getText().toString()) && !"".equals(sEMP_ID)){
                        findEmpName(sEMP_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        txtEMP_ID.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0) txtEMP_NAME.setText("");
            }
            public void afterTextChanged(Editable s) {

            }
        });
        txtEMP_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    String sEMP_ID = txtEMP_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtEMP_NAME.getText().toString()) && !"".equals(sEMP_ID)){
                        findEmpName(sEMP_ID);
                    }
                }
            }
        });
        Button btnEMP = (Button) view.findViewById(R.id.btnEMP);
        btnEMP.setOnClickListener(this);

        // The warehouse field follows the same pattern through findWhName, whose query type
        // depends on sBINCONT at the moment of the lookup.
        final EditText txtWH_ID = (EditText) view.findViewById(R.id.txtWH_ID);
        txtWH_ID.setSelectAllOnFocus(true);
        final TextView txtWH_NAME = (TextView) view.findViewById(R.id.txtWH_NAME);
        txtWH_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                KeyEvent.ACTION_UP == event.getAction()) {
                    String sWH_ID = txtWH_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtWH_NAME.getText().toString()) && !"".equals(sWH_ID)){
                        findWhName(sWH_ID);
                    }

                    return true;
                }
                return false;
            }
        });
        txtWH_ID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP ){
                    String sWH_ID = txtWH_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtWH_NAME.getText().toString()) && !"".equals(sWH_ID)){
                        findWhName(sWH_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        txtWH_ID.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0) txtWH_NAME.setText("");
            }
            public void afterTextChanged(Editable s) {

            }
        });
        txtWH_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    String sWH_ID = txtWH_ID.getText().toString().trim();
                    // 輸入的代號長度大於零，代表有輸入的代號
                    if("".equals(txtWH_NAME.getText().toString()) && !"".equals(sWH_ID)){
                        findWhName(sWH_ID);
                    }
                }
            }
        });
        Button btnWH = (Button) view.findViewById(R.id.btnWH);
        btnWH.setOnClickListener(this);

        // Posting runs these setText calls after layout, in this order. Each ID must be written
        // before its name, because setText on the ID fires the TextWatcher, which clears the name.
        // Example: takeId "T01" and takeName "Count A". The first runnable sets "T01" (length 3,
        // so the name is cleared), then the next sets "Count A". In the reverse order the name
        // would end up empty and ok() would refuse to continue.
        txtTAKE_ID.post(new Runnable() {
            public void run() {
                txtTAKE_ID.setText(takeId);
            }
        });
        txtTAKE_NAME.post(new Runnable() {
            public void run() {
                txtTAKE_NAME.setText(takeName);
            }
        });
        // Same ID-then-name order for the employee pair, for the same TextWatcher reason.
        txtEMP_ID.post(new Runnable() {
            public void run() {
                txtEMP_ID.setText(empId);
            }
        });
        txtEMP_NAME.post(new Runnable() {
            public void run() {
                txtEMP_NAME.setText(empName);
            }
        });
        // Same ID-then-name order for the warehouse pair.
        txtWH_ID.post(new Runnable() {
            public void run() {
                txtWH_ID.setText(whId);
            }
        });
        txtWH_NAME.post(new Runnable() {
            public void run() {
                txtWH_NAME.setText(whName);
            }
        });

        // OK and Back are both routed through onClick.
        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Runs only until a defaults reply with status S has been handled. A defaults task that is
        // still running is cancelled before the new one starts.
        if(!bInit){
            // 取得各種初始資料
            if(this.getDefaultAsyncTask != null) this.getDefaultAsyncTask.cancel(true);
            this.getDefaultAsyncTask = new GetDefaultAsyncTask(
                    this.epbApplication.m_epbInfo.m_epbUser.orgId,
                    this.epbApplication.m_epbInfo.m_epbUser.locId);
            this.getDefaultAsyncTask.execute();
        }

        return view;
    }

    /**
     * Dispatches by view id. Each LOV button replaces this fragment in
     * stockTakeActivityRelativeLayout and adds the transaction to the back stack. When the LOV
     * pops, this fragment returns and its view is rebuilt from the stored fields.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btnTAKE) {
            // This fragment is passed as the callback target, and the type string "TAKE" is what
            // onLovComplete matches on.
            LovFragment lovFragment = LovFragment.newInstance(
                    this, this.epbApplication, "TAKE", "TAKE", "");
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.stockTakeActivityRelativeLayout, lovFragment, "lovFragment");
            transaction.addToBackStack(null);//backstack
            transaction.commit();
        } else if (id == R.id.btnEMP) {
            LovFragment lovFragment = LovFragment.newInstance(this, this.epbApplication, "EMP", "EMP", "");
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.stockTakeActivityRelativeLayout, lovFragment, "lovFragment");
            transaction.addToBackStack(null);//backstack
            transaction.commit();
        } else if (id == R.id.btnWH) {
            // The LOV type follows sBINCONT in the same way as findWhName, so a picked ID and a
            // typed ID are checked against the same source.
            LovFragment lovFragment = null;
            if("Y".equals(this.sBINCONT)){ // 使用庫位功能
                lovFragment = LovFragment.newInstance(this, this.epbApplication, "WH", "WH", "");
            }else{
                lovFragment = LovFragment.newInstance(this, this.epbApplication, "STORE_LOC", "STORE_LOC", "");
            }

            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.stockTakeActivityRelativeLayout, lovFragment, "lovFragment");
            transaction.addToBackStack(null);//backstack
            transaction.commit();
        }else if(id == R.id.btnOK){
            ok();
        }else if(id == R.id.btnBack){
            back();
        }
    }

    /**
     * Closes the whole hosting activity rather than popping a fragment.
     */
    private void back(){
        getActivity().finish();
    }

    /**
     * Copies the current text of all six views into the fields, then checks the names in the order
     * take, warehouse, employee. It stops at the first empty name with a dialog whose OK button
     * puts focus on that ID. Names are checked, not IDs, so a typed ID counts only once a lookup
     * or LOV pick has filled its name. When all three pass, OKAsyncTask starts the take on the
     * server.
     */
    private void ok(){
        // The views are found through the activity, so this fragment's view must be the one
        // currently shown.
        final EditText txtEMP_ID    = (EditText) getActivity().findViewById(R.id.txtEMP_ID);
        final TextView txtEMP_NAME  = (TextView) getActivity().findViewById(R.id.txtEMP_NAME);
        final EditText txtTAKE_ID   = (EditText) getActivity().findViewById(R.id.txtTAKE_ID);
        final TextView txtTAKE_NAME = (TextView) getActivity().findViewById(R.id.txtTAKE_NAME);
        final EditText txtWH_ID     = (EditText) getActivity().findViewById(R.id.txtWH_ID);
        final TextView txtWH_NAME   = (TextView) getActivity().findViewById(R.id.txtWH_NAME);

        // The fields are overwritten before validation, so typed values are kept even when a check
        // fails and the method returns early.
        this.empId = txtEMP_ID.getText().toString();
        this.empName = txtEMP_NAME.getText().toString();
        this.takeId = txtTAKE_ID.getText().toString();
        this.takeName = txtTAKE_NAME.getText().toString();
        this.whId = txtWH_ID.getText().toString();
        this.whName = txtWH_NAME.getText().toString();

        String infoTitle = getString(R.string.string_information);
        String btnYesCaption = getString(R.string.string_ok);

        // Example: the ID "T01" was typed but its lookup found no row. The name stays empty, this
        // dialog appears, and OK returns focus to the take ID.
        if("".equals(this.takeName)){
            // 請輸入現場盤點編號!
            String infoMsg = getString(R.string.string_message_input_take_id);
            new AlertDialog.Builder(getActivity())
                    .setTitle(infoTitle).setMessage(infoMsg).setIcon(R.drawable.info)
                    .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            ControlUtil.editTextGetFocus(txtTAKE_ID);
                        }
                    }).create().show();
            return;
        }

        if("".equals(this.whName)){
            // 請輸入盤點庫別!
            String infoMsg = getString(R.string.string_message_input_wh_id);
            new AlertDialog.Builder(getActivity())
                    .setTitle(infoTitle).setMessage(infoMsg).setIcon(R.drawable.info)
                    .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            ControlUtil.editTextGetFocus(txtWH_ID);
                        }
                    }).create().show();
            return;
        }

        if("".equals(this.empName)){
            // 請輸入盤點人員!
            String infoMsg = getString(R.string.string_message_input_emp_id);
            new AlertDialog.Builder(getActivity())
                    .setTitle(infoTitle).setMessage(infoMsg).setIcon(R.drawable.info)
                    .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            ControlUtil.editTextGetFocus(txtEMP_ID);
                        }
                    }).create().show();
            return;
        }

        // An OK task that is still running is cancelled, so only the newest start request's result
        // opens the edit screen.
        if(this.okAsyncTask != null) this.okAsyncTask.cancel(true);
        // The constructor takes its arguments in the order take, warehouse, employee.
        this.okAsyncTask = new OKAsyncTask(this.takeId, this.whId, this.empId);
        this.okAsyncTask.execute();
    }

    /**
     * Enables or disables every input and button of the form. The tasks call it from their
     * callbacks whenever those complete, so it first checks that the fragment is attached and that
     * its take field is present in the activity.
     */
    private void setEnablement(boolean bEnable){
        if(getActivity() == null) return;
        final EditText txtTAKE_ID = (EditText) getActivity().findViewById(R.id.txtTAKE_ID);
        // The take field is missing while another fragment has replaced this one in the container,
        // and then nothing is changed.
        if(txtTAKE_ID == null) return;

        txtTAKE_ID.setEnabled(bEnable);
        Button btnTAKE = (Button) getActivity().findViewById(R.id.btnTAKE);
        btnTAKE.setEnabled(bEnable);

        final EditText txtEMP_ID = (EditText) getActivity().findViewById(R.id.txtEMP_ID);
        txtEMP_ID.setEnabled(bEnable);
        Button btnEMP = (Button) getActivity().findViewById(R.id.btnEMP);
        btnEMP.setEnabled(bEnable);

        final EditText txtWH_ID = (EditText) getActivity().findViewById(R.id.txtWH_ID);
        txtWH_ID.setEnabled(bEnable);
        Button btnWH = (Button) getActivity().findViewById(R.id.btnWH);
        btnWH.setEnabled(bEnable);

        Button btnOK = (Button) getActivity().findViewById(R.id.btnOK);
        btnOK.setEnabled(bEnable);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(bEnable);

    }

    /**
     * Throws a RuntimeException when the host activity lacks OnFragmentInteractionListener, so a
     * wrong host fails at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Cancels any take lookup still running, then starts one for the given ID.
     */
    private void findTakeName(String takeId) {
        if (this.findTakeAsyncTask != null) this.findTakeAsyncTask.cancel(true);
        this.findTakeAsyncTask = new FindAsyncTask(takeId, "TAKE");
        this.findTakeAsyncTask.execute();
    }

    private void findEmpName(String empId) {
        if (this.findEmpAsyncTask != null) this.findEmpAsyncTask.cancel(true);
        this.findEmpAsyncTask = new FindAsyncTask(empId, "EMP");
        this.findEmpAsyncTask.execute();
    }

    /**
     * Chooses the lookup type from sBINCONT. "Y" gives WH. Any other value, including the initial
     * "N" before the defaults arrive, gives STORE_LOC.
     */
    private void findWhName(String whId) {
        if (this.findWhAsyncTask != null) this.findWhAsyncTask.cancel(true);
        if("Y".equals(this.sBINCONT)) this.findWhAsyncTask = new FindAsyncTask(whId, "WH");
        else this.findWhAsyncTask = new FindAsyncTask(whId, "STORE_LOC");
        this.findWhAsyncTask.execute();
    }

    /**
     * Consumes only IME Done. The ID fields use their own anonymous listeners.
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
     * The host contract that onAttach checks.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // 取得各種初始資料
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        /**
         * Posts {"data":{orgId, locId, userId}} to the stockTakeDefault endpoint. A null or empty
         * reply becomes status F with the network message. Any exception, such as malformed JSON
         * or a missing status or message key, becomes status F with the exception's message, which
         * may be null. Otherwise the status, the message and the whole reply object are returned
         * for onPostExecute.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try{
                // 0. url
                String url = epbApplication.m_epbSetting.m_url + "stockTakeDefault";
                // 1. parameter
                JSONObject jsonObject  = new JSONObject();
                JSONObject dataNode = new JSONObject();
                dataNode.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataNode.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataNode.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", dataNode);
                String parameters = jsonObject.toString();
                // 2. request
                String returnText = HttpClient.invoke(url, parameters);
                // 3. parsing
                if(returnText == null || "".equals(returnText)){
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }else{
                    JSONObject returnObj = new JSONObject(returnText);
                    String status = EpbFunction.getString(returnObj.getString("status"));
                    String message = EpbFunction.getString(returnObj.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = returnObj;

                    return returnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sMessage;
                return returnObject;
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
                // getActivity() returns null once the fragment is detached. The result is then
                // only logged.
                if(getActivity()!= null){
                    if("S".equals(result.status)){
                        JSONObject dataObj = ((JSONObject) result.object).getJSONObject("data");

                        // Missing keys fall back: BINCONT and INPUTZONE to "N", and the store and
                        // warehouse defaults to empty strings.
                        sBINCONT   = dataObj.optString("BINCONT", "N");
                        sINPUTZONE = dataObj.optString("INPUTZONE", "N");
                        sDEF_STORE_ID   = dataObj.optString("STORE_ID", "");
                        sDEF_STORE_NAME = dataObj.optString("STORE_NAME", "");
                        sDEF_WH_ID   = dataObj.optString("WH_ID", "");
                        sDEF_WH_NAME = dataObj.optString("WH_NAME", "");

                        setEnablement(true);
                        bInit = true;
                    }else{
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        final EditText txtTAKE_ID = (EditText) getActivity().findViewById(R.id.txtTAKE_ID);
                        ControlUtil.editTextGetFocus(txtTAKE_ID);
                    }
                }else{
                    Log.d(getClass().getName(), "context has been destroyed");
                }
            } catch (Exception e) {
                // A reply without a data object ends here, and its exception message is shown as a
                // toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally{
                setEnablement(true);
            }
        }
    }

    /**
     * Starts the stock take on the server and opens the edit screen for the bill that comes back.
     */
    private class OKAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String takeId;
        private final String empId;
        private final String whId;

        /**
         * Argument order is take, warehouse, employee, which is how ok() passes them.
         */
        private OKAsyncTask(String takeId, String whId, String empId) {
            this.takeId = takeId;
            this.empId = empId;
            this.whId = whId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try{
                // 0. url
                String url = epbApplication.m_epbSetting.m_url + "stockTakeStart";
                // 1. parameter
                JSONObject jsonObject  = new JSONObject();
                JSONObject dataNode = new JSONObject();
                dataNode.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataNode.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataNode.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataNode.put("takeId", this.takeId);
                dataNode.put("whId", this.whId);
                dataNode.put("empId", this.empId);
                jsonObject.put("data", dataNode);
                String parameters = jsonObject.toString();
                // 2. request
                String returnText = HttpClient.invoke(url, parameters);
                // 3. parsing
                if(returnText == null || "".equals(returnText)){
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }else{
                    JSONObject returnObj = new JSONObject(returnText);
                    String status = EpbFunction.getString(returnObj.getString("status"));
                    String message = EpbFunction.getString(returnObj.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = returnObj;

                    return returnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sMessage;
                return returnObject;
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
                if(getActivity()!= null){
                    if("S".equals(result.status)){
                        // The reply must contain data.bill. Otherwise getJSONObject throws, and
                        // the catch shows the message as a toast.
                        CStockTake stocktake = CStockTake.getBill(((JSONObject) result.object).getJSONObject("data").getJSONObject("bill"));
                        StockTakeEditFragment editFragment = StockTakeEditFragment.newInstance(epbApplication, stocktake);
                        editFragment.sHH_TYPE    = sHH_TYPE;
                        editFragment.sAPP_CODE   = sAPP_CODE;
                        editFragment.sBINCONT    = sBINCONT;
                        editFragment.sINPUTZONE  = sINPUTZONE;

                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.stockTakeActivityRelativeLayout, editFragment, "editFragment");
                        transaction.addToBackStack(null);//backstack
                        transaction.commit();
                    }else{
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        final EditText txtTAKE_ID = (EditText) getActivity().findViewById(R.id.txtTAKE_ID);
                        ControlUtil.editTextGetFocus(txtTAKE_ID);
                    }
                }else{
                    Log.d(getClass().getName(), "context has been destroyed");
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally{
                // Re-enables the form on every path. When this view is no longer in the activity,
                // setEnablement returns without changing anything.
                setEnablement(true);
            }
        }
    }

    /**
     * Resolves one ID to its NAME by sending SQL text to the getData endpoint. value is the
     * trimmed ID, and type is TAKE, EMP, WH or STORE_LOC.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try{
                // 0. url
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // 1. parameter
                String sql = null;
                // Each type gets its own query. TAKE and EMP are limited to the user's org and to
                // rows with STATUS_FLG 'A'. TAKE also matches the user's location or rows with no
                // location. WH matches on WH_ID alone. STORE_LOC joins active stores to the user's
                // location. Single quotes in inserted values are doubled inside the SQL literals.
                // For any other type sql stays null.
                if("TAKE".equals(this.type)){
                    sql = "select NAME from STKTAKEPLAN " +
                          "where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' " +
                          "AND (LOC_ID IS NULL OR LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "') " +
                          "and TAKE_ID = '" + this.value.replaceAll("'", "''") + "' and STATUS_FLG = 'A'";
                }else if("EMP".equals(this.type)){
                    sql = "select NAME from EP_EMP " +
                          "where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' " +
                          "and STATUS_FLG = 'A' " +
                          "and EMP_ID = '" + this.value.replaceAll("'", "''") + "'";
                }else if("WH".equals(this.type)){
                    sql = "select NAME from WHMAS where WH_ID = '" + this.value.replaceAll("'", "''") + "'";
                }else if("STORE_LOC".equals(this.type)){
                    sql = "select A.NAME from STOREMAS A,STOREMAS_LOC B where A.STORE_ID = B.STORE_ID AND B.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "' " +
                            "and A.STATUS_FLG = 'A' " +
                            "and A.STORE_ID = '" + this.value.replaceAll("'", "''") + "'";
                }
                JSONObject jsonObject  = new JSONObject();
                JSONObject dataNode = new JSONObject();
                dataNode.put("sql", sql);
                jsonObject.put("data", dataNode);
                String parameters = jsonObject.toString();
                // 2. request
                String returnText = HttpClient.invoke(url, parameters);
                // 3. parsing
                JSONObject returnObj = new JSONObject(returnText);
                String status = EpbFunction.getString(returnObj.getString("status"));
                String message = EpbFunction.getString(returnObj.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = returnObj;

                return returnObject;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sMessage;
                return returnObject;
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
                // Returns early when detached. The finally block still calls setEnablement, which
                // checks for the activity itself.
                if(getActivity()== null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if("TAKE".equals(type)){ // [現場盤點編號]
                    final EditText txtTAKE_ID = (EditText) getActivity().findViewById(R.id.txtTAKE_ID);
                    if(!"S".equals(result.status)){
                        String infoTitle = getString(R.string.string_information);
                        String btnYesCaption = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(infoTitle).setMessage(result.message).setIcon(R.drawable.info)
                                .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        ControlUtil.editTextGetFocus(txtTAKE_ID);
                                    }
                                }).create().show();
                    }else{
                        JSONObject dataObj = ((JSONObject) result.object).getJSONObject("data");
                        JSONArray itemArray = dataObj.getJSONArray("item");
                        // The server answered S but no row matched the ID.
                        if(itemArray.length() < 1){
                            String infoTitle = getString(R.string.string_information);
                            String btnYesCaption = getString(R.string.string_ok);
                            String infoMsg = getString(R.string.string_message_no_take_id);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(infoTitle).setMessage(infoMsg).setIcon(R.drawable.info)
                                    .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            ControlUtil.editTextGetFocus(txtTAKE_ID);
                                        }
                                    }).create().show();
                        }else{
                            // Only the first row is used when several come back.
                            JSONObject row = itemArray.getJSONObject(0);
                            String name = row.optString("NAME", "");

                            TextView txtTAKE_NAME = (TextView) getActivity().findViewById(R.id.txtTAKE_NAME);
                            txtTAKE_NAME.setText(name);

                            // The stored ID is the trimmed text that was looked up, not the raw
                            // field text.
                            takeId = this.value;
                            takeName = name;

                            // A resolved take moves focus on to the warehouse field, keeping the
                            // take, warehouse, employee entry order.
                            final EditText txtWH_ID = (EditText) getActivity().findViewById(R.id.txtWH_ID);
                            ControlUtil.editTextGetFocus(txtWH_ID);
                        }
                    }
                }else if("STORE_LOC".equals(type) || "WH".equals(type)){ // [庫別]
                    final EditText txtWH_ID = (EditText) getActivity().findViewById(R.id.txtWH_ID);
                    if(!"S".equals(result.status)){
                        String infoTitle = getString(R.string.string_information);
                        String btnYesCaption = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(infoTitle).setMessage(result.message).setIcon(R.drawable.info)
                                .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        ControlUtil.editTextGetFocus(txtWH_ID);
                                    }
                                }).create().show();
                    }else{
                        JSONObject dataObj = ((JSONObject) result.object).getJSONObject("data");
                        JSONArray itemArray = dataObj.getJSONArray("item");
                        if(itemArray.length() < 1){
                            String infoTitle = getString(R.string.string_information);
                            String btnYesCaption = getString(R.string.string_ok);
                            String infoMsg = getString(R.string.string_message_no_warehouse);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(infoTitle).setMessage(infoMsg).setIcon(R.drawable.info)
                                    .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            ControlUtil.editTextGetFocus(txtWH_ID);
                                        }
                                    }).create().show();
                        }else{
                            JSONObject row = itemArray.getJSONObject(0);
                            String name = row.optString("NAME", "");

                            TextView txtWH_NAME = (TextView) getActivity().findViewById(R.id.txtWH_NAME);
                            txtWH_NAME.setText(name);

                            // Both lookup types fill the same warehouse pair that ok() later sends
                            // as whId.
                            whId = this.value;
                            whName = name;

                            // A resolved warehouse moves focus on to the employee field.
                            final EditText txtEMP_ID = (EditText) getActivity().findViewById(R.id.txtEMP_ID);
                            ControlUtil.editTextGetFocus(txtEMP_ID);
                        }
                    }
                }else if("EMP".equals(type)){ // [盤點人員]
                    final EditText txtEMP_ID = (EditText) getActivity().findViewById(R.id.txtEMP_ID);
                    if(!"S".equals(result.status)){
                        String infoTitle = getString(R.string.string_information);
                        String btnYesCaption = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(infoTitle).setMessage(result.message).setIcon(R.drawable.info)
                                .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        ControlUtil.editTextGetFocus(txtEMP_ID);
                                    }
                                }).create().show();
                    }else{
                        JSONObject dataObj = ((JSONObject) result.object).getJSONObject("data");
                        JSONArray itemArray = dataObj.getJSONArray("item");
                        if(itemArray.length() < 1){
                            String infoTitle = getString(R.string.string_information);
                            String btnYesCaption = getString(R.string.string_ok);
                            String infoMsg = getString(R.string.string_message_no_emp);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(infoTitle).setMessage(infoMsg).setIcon(R.drawable.info)
                                    .setPositiveButton(btnYesCaption, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            ControlUtil.editTextGetFocus(txtEMP_ID);
                                        }
                                    }).create().show();
                        }else{
                            JSONObject row = itemArray.getJSONObject(0);
                            String name = row.optString("NAME", "");

                            TextView txtEMP_NAME = (TextView) getActivity().findViewById(R.id.txtEMP_NAME);
                            txtEMP_NAME.setText(name);

                            // The employee is the last field, so focus does not move after it
                            // resolves.
                            empId = this.value;
                            empName = name;
                        }
                    }
                }
            } catch (Exception e) {
                // A reply without data or item, or a row that is not an object, ends here as a
                // toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally{
                setEnablement(true);
            }
        }
    }
}
