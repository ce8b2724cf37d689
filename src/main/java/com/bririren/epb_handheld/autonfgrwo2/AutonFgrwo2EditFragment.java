/*
 * Runs a picking screen for one HH7_MAS bill. It shows the bill's current line, lets the user step
 * through the lines, and records picked quantities per batch. A quantity comes either from one
 * caret-separated string in txtInput or from four separate entry fields. Each change goes to the
 * server through an AsyncTask, and its onPostExecute updates the in-memory bill only after a
 * status of "S", then redraws through showInfo. Quantity, remark and pick-flag edits wrap the
 * request in a start/complete pair of bill calls, while batch entries rebuild the line totals
 * locally from the details. Completion asks for a confirmation and a date, undo for a
 * confirmation, and both leave the screen through the back stack on success.
 */
package com.bririren.epb_handheld.autonfgrwo2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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
import com.bririren.epb_handheld.common.NumberUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the bill, the listener and the settings object in plain fields rather than in the argument
 * bundle. After recreation they come back only through onCreate: the bill from saved state, the
 * listener from the target fragment and the settings from the activity's application. Each kind of
 * server call has its own AsyncTask field, so a new request of the same kind cancels the previous
 * one before it starts.
 */
public class AutonFgrwo2EditFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the bill and onCreate reads it back after
     * the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Builds the fragment by assigning fields directly and leaves the argument bundle empty. The
     * listener is also registered as the target fragment, which is how onCreate finds it again
     * after recreation. Because of the cast, the listener passed in must be a Fragment, otherwise
     * this throws ClassCastException. epbApplication must be non-null because onCreateView reads
     * its settings. A null bill only leaves the screen blank and the navigation buttons inert.
     */
    public static AutonFgrwo2EditFragment newInstance(AutonFgrwo2Interface autonFgrwo2Listener, String sAPP_CODE,
                                                      String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        AutonFgrwo2EditFragment fragment = new AutonFgrwo2EditFragment();
        Bundle args = new Bundle();
        fragment.mAutonFgrwo2Listener = autonFgrwo2Listener;
        fragment.setTargetFragment((Fragment) autonFgrwo2Listener, 0);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * Receives onComplete after the server accepts a completion. It is restored from the target
     * fragment when the fragment is recreated.
     */
    private AutonFgrwo2Interface mAutonFgrwo2Listener;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private boolean running = false;
    /**
     * When true, a pick-flag change that needs no server call, or one that succeeds, sends focus
     * to txtInput instead of the quantity field. It is public and only read within this class.
     */
    public boolean bSCAN_FLG = false;
    /**
     * These two values are handed on unchanged to the batch editor by showBatch and are not
     * otherwise used here. onCreate does not restore them, so after recreation they hold their
     * empty-string defaults.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * The latest task of each kind is kept so that starting another can cancel it. cancel(true)
     * requests interruption, and AsyncTask then runs onCancelled instead of onPostExecute for that
     * task, so its result is never applied to the bill.
     */
    private FindStkBatchAsyncTask findStkBatchAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private EpbApplication epbApplication;

    /**
     * The bill being worked on. Its m_Line field is the current line that every screen value and
     * server action applies to, and m_Line_List holds all of its lines.
     */
    private HH7_MAS bill;

    public AutonFgrwo2EditFragment() {
    }

    /**
     * Only on recreation, when the state is non-null, this restores what newInstance assigned
     * directly. The bill comes from the bundle, the application object from the activity and the
     * listener from the target fragment. On a first creation the fields set by newInstance are
     * used as they are.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
            epbApplication = (EpbApplication) getActivity().getApplication();
            mAutonFgrwo2Listener = (AutonFgrwo2Interface) getTargetFragment();
        }
    }

    /**
     * Inflates the layout and wires each entry field to its handler. Text fields use
     * InputType.TYPE_NULL, so their text arrives through key events rather than a soft keyboard.
     * Each field listens both for editor actions and for an Enter key-up, so either route runs the
     * same handler. The inflated view is passed to showInfo because it is not yet attached to the
     * activity, and activity-level findViewById would not reach these controls yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autonfgrwo2_fragment_edit, container, false);
        EditText txtInputDocId = (EditText)view.findViewById(R.id.txtInputDocId);
        txtInputDocId.setSelectAllOnFocus(true);
        // The document-id field gets the first focus, because findPLU and findPLU2 both refuse to
        // run until a document id has been entered.
        txtInputDocId.requestFocus();
        txtInputDocId.setInputType(InputType.TYPE_NULL);
        txtInputDocId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                    @Override
                                                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                        // Done, Send or an Enter key-up all count as
                                                        // submitting. Matching only ACTION_UP keeps one key
                                                        // press from running inputDocId twice, once on the
                                                        // way down and once on the way up.
                                                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                                actionId == EditorInfo.IME_ACTION_SEND ||
                                                                (keyEvent != null &&
                                                                        KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                        KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                            inputDocId();
                                                            return true;
                                                        }
                                                        return false;
                                                    }
                                                }
        );
        // Enter key-up is caught here as well. Returning true consumes the event, so the view does
        // not go on to process the same key again.
        txtInputDocId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    inputDocId();
                    return true;
                }
                return false;
            }
        });

        // The caret-separated entry field: Enter runs findPLU, which parses stock id, two batch
        // ids and a quantity from one string and sends the detail to the server.
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.setInputType(InputType.TYPE_NULL);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                               @Override
                                               public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                   if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                           actionId == EditorInfo.IME_ACTION_SEND ||
                                                           (keyEvent != null &&
                                                                   KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                   KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                       findPLU();
                                                       return true;
                                                   }
                                                   return false;
                                               }
                                           }
        );
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Manual-entry chain. Stock id, batch id 1 and batch id 2 each only check their own text
        // and move focus on. The UOM quantity field further down runs findPLU2, which validates
        // all four values together.
        EditText txtInputStkId = (EditText)view.findViewById(R.id.txtInputSTK_ID);
        txtInputStkId.setSelectAllOnFocus(true);
        txtInputStkId.setInputType(InputType.TYPE_NULL);
        txtInputStkId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                    @Override
                                                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                                actionId == EditorInfo.IME_ACTION_SEND ||
                                                                (keyEvent != null &&
                                                                        KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                        KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                            inputSTK_ID();
                                                            return true;
                                                        }
                                                        return false;
                                                    }
                                                }
        );
        txtInputStkId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    inputSTK_ID();
                    return true;
                }
                return false;
            }
        });

        EditText txtInputBatchId1 = (EditText)view.findViewById(R.id.txtInputBATCH_ID1);
        txtInputBatchId1.setSelectAllOnFocus(true);
        txtInputBatchId1.setInputType(InputType.TYPE_NULL);
        txtInputBatchId1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                       @Override
                                                       public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                           if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                                   actionId == EditorInfo.IME_ACTION_SEND ||
                                                                   (keyEvent != null &&
                                                                           KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                           KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                               inputBATCH_ID1();
                                                               return true;
                                                           }
                                                           return false;
                                                       }
                                                   }
        );
        txtInputBatchId1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });


        EditText txtInputBatchId2 = (EditText)view.findViewById(R.id.txtInputBATCH_ID2);
        txtInputBatchId2.setSelectAllOnFocus(true);
        txtInputBatchId2.setInputType(InputType.TYPE_NULL);
        txtInputBatchId2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                       @Override
                                                       public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                           if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                                   actionId == EditorInfo.IME_ACTION_SEND ||
                                                                   (keyEvent != null &&
                                                                           KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                           KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                               inputBATCH_ID2();
                                                               return true;
                                                           }
                                                           return false;
                                                       }
                                                   }
        );
        txtInputBatchId2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        // Unlike the fields above, this one is not given TYPE_NULL, so the quantity can be typed
        // on the soft keyboard.
        EditText txtInputUomQty = (EditText)view.findViewById(R.id.txtInputUOM_QTY);
        txtInputUomQty.setSelectAllOnFocus(true);
        txtInputUomQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                     @Override
                                                     public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                         if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                                 actionId == EditorInfo.IME_ACTION_SEND ||
                                                                 (keyEvent != null &&
                                                                         KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                         KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                             findPLU2();
                                                             return true;
                                                         }
                                                         return false;
                                                     }
                                                 }
        );
        txtInputUomQty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU2();
                    return true;
                }
                return false;
            }
        });

        // The display-only fields of the current line are disabled. Their values are filled only
        // by showInfo.
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTK_ID), false);

        EditText txtName = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtName, false);
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
            }
        });

        // The line quantity can be edited directly, and Enter saves it through modifySTK_QTY.
        // showInfo disables it again whenever the current line has more than one batch detail.
        EditText txtStkQty = (EditText)view.findViewById(R.id.txtSTK_QTY);
        txtStkQty.setSelectAllOnFocus(true);
        txtStkQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                            actionId == EditorInfo.IME_ACTION_SEND ||
                                                            (keyEvent != null &&
                                                                    KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                    KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                        modifySTK_QTY();
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            }
        );
        txtStkQty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtUOM_ID), false);

        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSRC_STK_QTY), false);

        // Enter saves the remark through modifyREMARK, which skips the server when the text equals
        // the stored remark.
        EditText txtRemark = (EditText)view.findViewById(R.id.txtREMARK);
        txtRemark.setSelectAllOnFocus(true);
        txtRemark.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                                                            actionId == EditorInfo.IME_ACTION_SEND ||
                                                            (keyEvent != null &&
                                                                    KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                                                                    KeyEvent.ACTION_UP == keyEvent.getAction())) {
                                                        modifyREMARK();
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            }
        );
        txtRemark.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtBATCH_ID1), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtBATCH_ID2), false);

        // Every button and the pick checkbox route through this fragment's onClick, which
        // dispatches on the view id.
        Button btnFirst = (Button)view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button)view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button)view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button)view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button)view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnBATCH = (Button)view.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);

        CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // The pick checkbox is usable only when the application setting allows it, so
        // epbApplication must already be set when the view is built.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Passing the freshly inflated view lets showInfo find its controls before the view is
        // attached to the activity.
        showInfo(view);

        return view;
    }

    /**
     * Only the bill is saved. putSerializable requires HH7_MAS to be Serializable. The listener
     * and the application object are rebuilt in onCreate from other sources.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Any other host gets a
     * RuntimeException as soon as the fragment attaches.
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

    /**
     * Drops the reference to the activity so the detached fragment no longer calls into it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Dispatches on the view id. For the checkbox, Android has already toggled it before the click
     * callback runs, so isChecked gives the value the user just chose. The true argument marks the
     * change as coming from the checkbox.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.btnBack){
            back();
        }
        else if(id == R.id.btnFirst){
            first();
        }
        else if(id == R.id.btnPrevious){
            previous();
        }
        else if(id == R.id.btnNext){
            next();
        }
        else if(id == R.id.btnLast){
            last();
        }
        else if(id == R.id.chkPICK_FLG){
            boolean bPICK_FLG = ((CheckBox)getActivity().findViewById(R.id.chkPICK_FLG)).isChecked();
            modifyPICK_FLG(bPICK_FLG, true);
        }
        else if(id == R.id.btnComplete){
            complete();
        }
        else if(id == R.id.btnUndo){
            undo();
        }
        else if(id == R.id.btnDetail){
            detail();
        }
        else if(id == R.id.btnBATCH){
            showBatch();
        }
    }

    /**
     * Closes the whole activity, not just this fragment.
     */
    private void back(){
        getActivity().finish();
    }

    /**
     * first, previous, next and last each move the bill's current line through the matching bill
     * method and redraw the screen from it. Each does nothing when no bill is loaded.
     */
    private void first(){
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous(){
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next(){
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last(){
        if (bill!= null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Replaces this fragment with the detail view inside the activity container and adds the
     * transaction to the back stack. Back then returns here, and the view is rebuilt through
     * onCreateView, which redraws from the bill.
     */
    private void detail(){
        AutonFgrwo2DetailFragment detailFragment = AutonFgrwo2DetailFragment.newInstance(epbApplication, bill);
        android.app.FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.autonfgrwo2ActivityRelativeLayout, detailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Uses the same replace-and-back-stack steps as detail to open the batch editor for the
     * current bill. It passes along the app code and type this fragment was given.
     */
    private void showBatch(){
        AutonFgrwo2EditBatchFragment autonFgrwo2EditBatchFragment = AutonFgrwo2EditBatchFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
        android.app.FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.autonfgrwo2ActivityRelativeLayout, autonFgrwo2EditBatchFragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws the screen from bill in two phases. First every control is cleared at once, then the
     * current line's values are set through post() Runnables that run later on the UI thread. v is
     * the root view while onCreateView is running and null otherwise, in which case controls are
     * found through the activity.
     */
    private void showInfo(View v){
        TextView lblQtyInfo = null;
        TextView lblIndex = null;
        EditText txtSRC_DOC_DOC_ID= null;
        EditText txtSTK_ID= null;
        EditText txtNAME= null;
        EditText txtBATCH_ID1= null;
        EditText txtBATCH_ID2= null;
        EditText txtSTK_QTY= null;
        EditText txtSRC_STK_QTY= null;
        EditText txtUOM_ID= null;
        EditText txtREMARK= null;
        CheckBox chkPICK_FLG= null;
        CheckBox chkBATCH_FLG= null;
        Button btnBATCH= null;

        if(v!=null){
            lblQtyInfo = (TextView)v.findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView)v.findViewById(R.id.lblINDEX);
            txtSRC_DOC_DOC_ID= (EditText)v.findViewById(R.id.txtSRC_DOC_DOC_ID);
            txtSTK_ID= (EditText)v.findViewById(R.id.txtSTK_ID);
            txtNAME= (EditText)v.findViewById(R.id.txtNAME);
            txtBATCH_ID1= (EditText)v.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2= (EditText)v.findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY= (EditText)v.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY= (EditText)v.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID= (EditText)v.findViewById(R.id.txtUOM_ID);
            txtREMARK= (EditText)v.findViewById(R.id.txtREMARK);
            chkPICK_FLG= (CheckBox)v.findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG= (CheckBox)v.findViewById(R.id.chkBATCH_FLG);
            btnBATCH= (Button)v.findViewById(R.id.btnBATCH);
        }
        else{
            // With v null the controls are looked up through the activity, so the fragment's view
            // must already be attached. That holds for the click handlers and task callbacks that
            // call this way.
            lblQtyInfo = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtSRC_DOC_DOC_ID= (EditText)getActivity().findViewById(R.id.txtSRC_DOC_DOC_ID);
            txtSTK_ID= (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME= (EditText)getActivity().findViewById(R.id.txtNAME);
            txtBATCH_ID1= (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2= (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY= (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY= (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID= (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK= (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG= (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG= (CheckBox)getActivity().findViewById(R.id.chkBATCH_FLG);
            btnBATCH= (Button)getActivity().findViewById(R.id.btnBATCH);
        }

        // Resets to the defaults: batch button off, quantity field enabled and both checkboxes
        // cleared. The branches below switch them back on only for lines that need it.
        btnBATCH.setEnabled(false);
        lblQtyInfo.setText("");
        lblIndex.setText("");
        txtSRC_DOC_DOC_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        txtBATCH_ID1.setText("");
        txtBATCH_ID2.setText("");
        txtSTK_QTY.setText("");
        ControlUtil.setEditTextEnable(txtSTK_QTY, true);
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        chkBATCH_FLG.setChecked(false);

        if (bill!=null){
            // Bill-level progress shown as picked total over source total, for example 12/20 when
            // 12 of 20 units have been picked.
            String sNo = bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL;
            lblQtyInfo.setText(sNo);
            // The index label reads position/picked items/line count. With m_Line at index 2 of 10
            // lines and 5 items picked it shows 3/5/10. If m_Line is null or not in the list,
            // indexOf gives -1 and the position shows as 0.
            lblIndex.setText((bill.m_Line_List.indexOf(bill.m_Line)+1) + "/"
                    +bill.iPICK_ITEM_TOTAL+"/"+bill.m_Line_List.size());
        }

        // Values are set through post() rather than directly. Each Runnable reads bill.m_Line when
        // it runs, not when it is posted, so it shows whatever line is current at that moment,
        // after the clearing above.
        if (bill!=null && bill.m_Line!=null){
            final EditText txtSRC_DOC_DOC_IDCopy = txtSRC_DOC_DOC_ID;
            txtSRC_DOC_DOC_ID.post(new Runnable() {
                public void run() {
                    txtSRC_DOC_DOC_IDCopy.setText(bill.m_Line.sSRC_DOC_DOC_ID);
                }
            });

            final EditText txtSTK_IDCopy = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_IDCopy.setText(bill.m_Line.sSTK_ID);
                }
            });
            final EditText txtNAMECopy = txtNAME;
            txtNAME.post(new Runnable() {
                public void run() {
                    txtNAMECopy.setText(bill.m_Line.sNAME);
                }
            });
            final EditText txtSTK_QTYCopy = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                public void run() {
                    // dSTK_QTY and dSRC_STK_QTY of the line must be non-null, since toString is
                    // called on them inside these Runnables.
                    txtSTK_QTYCopy.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            final EditText txtSRC_STK_QTYCopy = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                public void run() {
                    txtSRC_STK_QTYCopy.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            final EditText txtUOM_IDCopy = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_IDCopy.setText(bill.m_Line.sUOM_ID);
                }
            });
            final EditText txtREMARKCopy = txtREMARK;
            txtREMARK.post(new Runnable() {
                public void run() {
                    txtREMARKCopy.setText(bill.m_Line.sREMARK);
                }
            });

            // The background shows the line state. Picked with a quantity equal to the source is
            // green, picked with a different quantity is yellow, and not picked is white. Any
            // sPICK_FLG other than "Y", including null, counts as not picked.
            if("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLGCopy = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLGCopy.setChecked(true);
                    }
                });
                // compareTo ignores scale, so a picked 5.0 against a source of 5.00 counts as
                // equal and gives green, where BigDecimal.equals would have said they differ.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0 ) {
                    if (v != null)
                        v.setBackgroundColor(Color.YELLOW);
                    else
                        getActivity().findViewById(R.id.fragment_autonfgrwo2_edit).setBackgroundColor(Color.YELLOW);
                }
                else {
                    if (v != null)
                        v.setBackgroundColor(Color.GREEN);
                    else
                        getActivity().findViewById(R.id.fragment_autonfgrwo2_edit).setBackgroundColor(Color.GREEN);
                }
            } else {
                final CheckBox chkPICK_FLGCopy = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLGCopy.setChecked(false);
                    }
                });
                if (v != null)
                    v.setBackgroundColor(Color.WHITE);
                else
                    getActivity().findViewById(R.id.fragment_autonfgrwo2_edit).setBackgroundColor(Color.WHITE);
            }

            // A line under batch or serial control, with any of the five flags set to "Y", enables
            // the batch button and ticks the batch checkbox. Otherwise both stay off and the batch
            // ids stay blank.
            if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) ||
                    "Y".equals(bill.m_Line.sBATCH2_CONT_FLG) ||
                    "Y".equals(bill.m_Line.sBATCH3_CONT_FLG) ||
                    "Y".equals(bill.m_Line.sBATCH4_CONT_FLG) ||
                    "Y".equals(bill.m_Line.sSRN_CONT_FLG)){
                // more than one batch line: quantity is edited per batch
                if(bill.m_Line.m_Line_Dtl_List.size()>1) {
                    ControlUtil.setEditTextEnable(txtSTK_QTY, false);
                }
                // With at least one detail, the batch ids shown are those of the line's current
                // detail m_Line_Dtl, which must then be non-null. It is not necessarily the first
                // detail in the list.
                if(bill.m_Line.m_Line_Dtl_List.size()>=1) {
                    final EditText txtBATCH_ID1Copy = txtBATCH_ID1;
                    txtBATCH_ID1.post(new Runnable() {
                        public void run() {
                            txtBATCH_ID1Copy.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                        }
                    });
                    final EditText txtBATCH_ID2Copy = txtBATCH_ID2;
                    txtBATCH_ID2.post(new Runnable() {
                        public void run() {
                            txtBATCH_ID2Copy.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
                        }
                    });
                }

                btnBATCH.setEnabled(true);
                final CheckBox chkBATCH_FLGCopy = chkBATCH_FLG;
                chkBATCH_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLGCopy.setChecked(true);
                    }
                });
            }
            else{
                btnBATCH.setEnabled(false);
                final CheckBox chkBATCH_FLGCopy = chkBATCH_FLG;
                chkBATCH_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLGCopy.setChecked(false);
                    }
                });
            }
        }
    }

    /**
     * Checks that the trimmed document id matches the sSRC_DOC_DOC_ID of at least one line
     * exactly, case included. It only validates and does not change the current line. A match
     * moves focus on to txtInput. No match shows a dialog and keeps focus on the document-id
     * field. Empty input only refocuses the field.
     */
    private void inputDocId(){
        EditText txtInputDocId = null;

        try{
            txtInputDocId = (EditText)getActivity().findViewById(R.id.txtInputDocId);
            EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            String sDocId1 = txtInputDocId.getText().toString().trim();
            if("".equals(sDocId1)){
                ControlUtil.editTextGetFocus(txtInputDocId);
                return;
            }

            // The search is linear and stops at the first match. A bill with no lines always ends
            // in the not-found dialog.
            boolean bFIND = false;
            int size = bill.m_Line_List.size();
            for(int i=0 ; i<size ; i++) {
                String sSRC_DOC_DOC_ID = bill.m_Line_List.get(i).sSRC_DOC_DOC_ID;
                if(sDocId1.equals(sSRC_DOC_DOC_ID)){
                    bFIND = true;
                    break;
                }
            }
            if(!bFIND){
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_find_no_document);
                String sOk = getString(R.string.string_ok);
                final EditText txtInputDocId_ = (EditText)getActivity().findViewById(R.id.txtInputDocId);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    // OK refocuses the document-id field once more after the
                                    // dialog closes, so the next entry can go straight into it.
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInputDocId_);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInputDocId);
            }
            else{
                ControlUtil.editTextGetFocus(txtInput);
            }
        }
        catch(Exception ex){
            // Any exception here, for example from a null bill, is reported as a toast carrying
            // its message.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInputDocId);
        }
    }

    /**
     * Handles one entry of the form stock^batch1^batch2^qty for the document id already typed.
     * Each validation failure shows a dialog and returns without contacting the server. After
     * validation, findSTK_AUTONFGRWO2 makes the matching line current. The detail for the batch
     * pair is then picked or created and handed to FindStkBatchAsyncTask with type 1.
     */
    private void findPLU(){
        EditText txtInputDocId = null;

        try{
            txtInputDocId = (EditText)getActivity().findViewById(R.id.txtInputDocId);
            EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
            String sDocId1 = txtInputDocId.getText().toString().trim();
            // With no document id yet, focus goes to txtUOM_QTY if a line is already current, and
            // to the document-id field otherwise.
            if("".equals(sDocId1)) {
                if (bill.m_Line != null)
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                else
                    ControlUtil.editTextGetFocus(txtInputDocId);
                return;
            }
            String sInput = txtInput.getText().toString().trim();
            if("".equals(sInput)){
                if (bill.m_Line != null)
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                else
                    ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // split takes a regular expression, so the caret is escaped. Trailing empty parts are
            // dropped, so "ST01^B1^B2^" gives 3 parts and is rejected, while "ST01^B1^B2^5" gives
            // ST01, B1, B2 and 5. More than three carets also fails the count of 4.
            String[] inputs = sInput.split("\\^");
            if(inputs.length!=4){
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_check_input);
                String sOk = getString(R.string.string_ok);
                final EditText txtInput_ = (EditText)getActivity().findViewById(R.id.txtInput);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInput_);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            String sSTK_ID = inputs[0];
            String sBAT_ID1 = inputs[1];
            String sBAT_ID2 = inputs[2];
            String sSTK_QTY = inputs[3];
            // Both batch ids must be non-empty, so "ST01^^B2^5" is rejected. The stock id part is
            // passed on as it is.
            if("".equals(sBAT_ID1) || "".equals(sBAT_ID2)){
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_check_input);
                String sOk = getString(R.string.string_ok);
                final EditText txtInput_ = (EditText)getActivity().findViewById(R.id.txtInput);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInput_);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // The quantity part must parse as a BigDecimal. "5" and "2.5" pass, while "5pcs" shows
            // the check-input dialog and returns.
            BigDecimal dbSTK_QTY = BigDecimal.ZERO;
            try{
                dbSTK_QTY = new BigDecimal(sSTK_QTY);
            }catch(Exception ex){
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_check_input);
                String sOk = getString(R.string.string_ok);
                final EditText txtInput_ = (EditText)getActivity().findViewById(R.id.txtInput);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInput_);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // The last five arguments are empty strings, so only the document id and stock id are
            // given as search values. The code below reads bill.m_Line right after a true result,
            // so it depends on this call having made the matched line current.
            boolean exists = bill.findSTK_AUTONFGRWO2(sDocId1, sSTK_ID, "", "", "", "", "");
            if(exists){
                // Redraws first, so the screen shows the line just found while the server call is
                // pending.
                showInfo(null);

                // Looks for a detail of this line whose two batch ids both match exactly. The
                // first match is passed to fDetail_GetDtl and the loop stops.
                boolean bFound = false;
                HH7_LINE_DTL dtl = null;
                int size = bill.m_Line.m_Line_Dtl_List.size();
                for(int i=0 ; i<size ; i++) {
                    dtl = (HH7_LINE_DTL)bill.m_Line.m_Line_Dtl_List.get(i);
                    if(sBAT_ID1.equals(dtl.sBATCH_ID1) && sBAT_ID2.equals(dtl.sBATCH_ID2)){
                        bill.m_Line.fDetail_GetDtl(dtl);
                        bFound = true;
                        break;
                    }
                }

                // For an existing detail the new amount goes only into dSTK_QTY_TEMP.
                // onPostExecute adds it to the stored quantity once the server accepts, so 10
                // already recorded plus 5 becomes 15. dtl is taken back from m_Line_Dtl, the same
                // field onPostExecute updates.
                if(bFound){
                    dtl = bill.m_Line.m_Line_Dtl;
                    dtl.dSTK_QTY_TEMP = dbSTK_QTY;
                }
                else{
                    dtl = new HH7_LINE_DTL();
                    dtl.sMAIN_REC_KEY = bill.sREC_KEY;
                    dtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                    dtl.iLINE_NO = 1;
                    dtl.dSTK_QTY = dbSTK_QTY;
                    dtl.dSTK_QTY_TEMP = dbSTK_QTY;
                    dtl.sUOM_ID = bill.m_Line.sUOM_ID;
                    dtl.sUOM = bill.m_Line.sUOM;
                    dtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                    dtl.dUOM_QTY = bill.m_Line.dUOM_QTY;
                    dtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
                    dtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
                    dtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
                    dtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
                    dtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;
                    dtl.sBATCH_ID1 = sBAT_ID1;
                    dtl.sBATCH_ID2 = sBAT_ID2;
                }

                // Cancelling the previous lookup means a superseded request never reaches
                // onPostExecute, so only the latest entry's result is merged into the line.
                if(findStkBatchAsyncTask!=null){
                    findStkBatchAsyncTask.cancel(true);
                }
                findStkBatchAsyncTask = new FindStkBatchAsyncTask(1, dtl);
                findStkBatchAsyncTask.execute();
            }
            else{
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_no_find_item);
                String sOk = getString(R.string.string_ok);
                final EditText txtInput_ = (EditText)getActivity().findViewById(R.id.txtInput);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInput_);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInputDocId);
            }
        }
        catch(Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInputDocId);
        }
    }

    /**
     * Manual-entry counterpart of findPLU. The four values come from separate trimmed fields
     * instead of one string. Each empty field is reported by a short toast and focused. The task
     * runs with type 2 so the manual fields are reset afterwards. Matching, detail creation and
     * the temp-quantity rule follow findPLU.
     */
    private void findPLU2(){
        EditText txtInputStkId = null;

        try{
            EditText txtInputDocId = (EditText)getActivity().findViewById(R.id.txtInputDocId);
            String sDocId1 = txtInputDocId.getText().toString().trim();
            if("".equals(sDocId1)){
                ControlUtil.editTextGetFocus(txtInputDocId);
                return;
            }

            txtInputStkId = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
            EditText txtInputUomQty = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
            EditText txtInputBatchId1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
            EditText txtInputBatchId2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
            String sSTK_ID = txtInputStkId.getText().toString().trim();
            String sBATCH_ID1 = txtInputBatchId1.getText().toString().trim();
            String sBATCH_ID2 = txtInputBatchId2.getText().toString().trim();
            String sUomQty = txtInputUomQty.getText().toString().trim();

            // Checked in field order, so the first empty field gets the focus. Values of only
            // spaces count as empty after trimming.
            if(sSTK_ID==null || sSTK_ID.length()<1){
                String sMessage = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputStkId);
                return;
            }

            if(sBATCH_ID1==null || sBATCH_ID1.length()<1){
                String sMessage = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputBatchId1);
                return;
            }

            if(sBATCH_ID2==null || sBATCH_ID2.length()<1){
                String sMessage = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputBatchId2);
                return;
            }

            if(sUomQty==null || sUomQty.length()<1){
                String sMessage = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputUomQty);
                return;
            }

            BigDecimal dbSTK_QTY = BigDecimal.ZERO;
            try{
                dbSTK_QTY = new BigDecimal(sUomQty);
            }catch(Exception ex){
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_check_input);
                String sOk = getString(R.string.string_ok);
                final EditText txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInputStkId);
                return;
            }

            // Same lookup as in findPLU, with empty strings for the remaining search arguments.
            boolean exists = bill.findSTK_AUTONFGRWO2(sDocId1, sSTK_ID, "", "", "", "", "");
            if(exists){
                showInfo(null);

                boolean bFound = false;
                HH7_LINE_DTL dtl = null;
                int size = bill.m_Line.m_Line_Dtl_List.size();
                for(int i=0 ; i<size ; i++) {
                    dtl = (HH7_LINE_DTL)bill.m_Line.m_Line_Dtl_List.get(i);
                    if(sBATCH_ID1.equals(dtl.sBATCH_ID1) && sBATCH_ID2.equals(dtl.sBATCH_ID2)){
                        bill.m_Line.fDetail_GetDtl(dtl);
                        bFound = true;
                        break;
                    }
                }

                // As in findPLU, an existing detail only receives the new amount in dSTK_QTY_TEMP
                // until the server answers.
                if(bFound){
                    dtl = bill.m_Line.m_Line_Dtl;
                    dtl.dSTK_QTY_TEMP = dbSTK_QTY;
                }
                else{
                    dtl = new HH7_LINE_DTL();
                    dtl.sMAIN_REC_KEY = bill.sREC_KEY;
                    dtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                    dtl.iLINE_NO = 1;
                    dtl.dSTK_QTY = dbSTK_QTY;
                    dtl.dSTK_QTY_TEMP = dbSTK_QTY;
                    dtl.sUOM_ID = bill.m_Line.sUOM_ID;
                    dtl.sUOM = bill.m_Line.sUOM;
                    dtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                    dtl.dUOM_QTY = bill.m_Line.dUOM_QTY;
                    dtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
                    dtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
                    dtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
                    dtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
                    dtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;
                    dtl.sBATCH_ID1 = sBATCH_ID1;
                    dtl.sBATCH_ID2 = sBATCH_ID2;
                }

                if(findStkBatchAsyncTask!=null){
                    findStkBatchAsyncTask.cancel(true);
                }
                // type 2 tells onPostExecute to clear and refocus the manual-entry fields rather
                // than the document-id and txtInput fields.
                findStkBatchAsyncTask = new FindStkBatchAsyncTask(2, dtl);
                findStkBatchAsyncTask.execute();
            }
            else{
                String sTitle = getString(R.string.string_information);
                String sMessage = getString(R.string.string_message_no_find_item);
                String sOk = getString(R.string.string_ok);
                final EditText txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
                AlertDialog alertDialog = new AlertDialog
                        .Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                sOk,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which){
                                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                                    }
                                }
                        ).create();
                alertDialog.show();

                ControlUtil.editTextGetFocus(txtInputStkId);
            }
        }
        catch(Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            // txtInputStkId is still null if the failure happened before its lookup, hence the
            // check.
            if(txtInputStkId!=null) ControlUtil.editTextLostFocus(txtInputStkId);
        }
    }

    /**
     * Only checks that the stock-id field is non-empty and moves focus to batch id 1; nothing is
     * looked up. The text is not trimmed here, so spaces alone pass this step but are rejected
     * later by findPLU2.
     */
    private void inputSTK_ID(){
        EditText txtInputStkId = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
        EditText txtInputBatchId1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
        String sStkId = txtInputStkId.getText().toString();
        if(sStkId==null || sStkId.length()<1){
            String sMessage = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            txtInputStkId.requestFocus();
        }
        else{
            txtInputBatchId1.requestFocus();
        }
    }

    /**
     * The same step for batch id 1, moving on to batch id 2 when it is non-empty.
     */
    private void inputBATCH_ID1(){
        EditText txtInputBatchId1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
        EditText txtInputBatchId2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
        String sBatchId1 = txtInputBatchId1.getText().toString();
        if(sBatchId1==null || sBatchId1.length()<1){
            String sMessage = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            txtInputBatchId1.requestFocus();
        }
        else{
            txtInputBatchId2.requestFocus();
        }
    }

    /**
     * Last step of the chain: a non-empty batch id 2 moves focus to the UOM quantity field, whose
     * Enter runs findPLU2.
     */
    private void inputBATCH_ID2(){
        EditText txtInputUomQty = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
        EditText txtInputBatchId2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
        String sBatchId2 = txtInputBatchId2.getText().toString();
        if(sBatchId2==null || sBatchId2.length()<1){
            String sMessage = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            txtInputBatchId2.requestFocus();
        }
        else{
            txtInputUomQty.requestFocus();
        }
    }

    /**
     * Sends one line detail, with its pending dSTK_QTY_TEMP, to the findStkBatchAuton endpoint. On
     * an "S" reply it merges the detail into the current line and recomputes the line and bill
     * totals. type is 1 for the caret-string path and 2 for manual entry, and only decides which
     * fields are cleared and focused afterwards.
     */
    private class FindStkBatchAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final int type;
        private final HH7_LINE_DTL lineDtl;

        private FindStkBatchAsyncTask(int type, HH7_LINE_DTL lineDtl){
            this.type = type;
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                // The request body is {"data":{"lineDtl":{...}}}, where the detail JSON from
                // getItemDtlJson gets an extra STK_QTY_TEMP entry.
                String url = epbApplication.m_epbSetting.m_url + "findStkBatchAuton";

                JSONObject jDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                jDtl.put("STK_QTY_TEMP", lineDtl.dSTK_QTY_TEMP);
                JSONObject jBody = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("lineDtl", jDtl);
                jBody.put("data", jData);

                // A null or empty reply becomes an "F" result with the network message. Together
                // with the catch below, this means onPostExecute always receives a non-null
                // result.
                String response = HttpClient.invoke(url, jBody.toString());
                if(response==null || "".equals(response)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject object = new JSONObject(response);
                // getString throws when status or message is missing from the reply. That lands in
                // the catch and becomes an "F" result carrying the exception message.
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = object;
                return result;
            }
            catch(Throwable tx){
                String message = tx.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. It shows the progress dialog that
            // onPostExecute dismisses on both its normal and exception paths.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInputStkId = null;
            EditText txtInputDocId = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                txtInputDocId = (EditText)getActivity().findViewById(R.id.txtInputDocId);
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                txtInputStkId = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);

                // Any status other than "S" leaves the bill untouched. The screen is redrawn, and
                // focus returns to the first field of the path that started the call.
                if(!"S".equals(result.status)){
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    if(type==1)
                        ControlUtil.editTextGetFocus(txtInputDocId);
                    else
                        ControlUtil.editTextGetFocus(txtInputStkId);
                }
                else{
                    JSONObject object = (JSONObject)result.object;
                    JSONObject data = object.getJSONObject("data");
                    // The record key is read from data.REC_KEY of the reply. getString throws if
                    // data or REC_KEY is missing, which lands in the catch below.
                    String sREC_KEY = EpbFunction.getString(data.getString("REC_KEY"));

                    // An empty sREC_KEY marks a detail built in findPLU or findPLU2 that the
                    // server has just created. It takes the returned key and is appended to the
                    // line's detail list with its quantity as entered.
                    boolean isNew = "".equals(lineDtl.sREC_KEY);
                    if(isNew){
                        lineDtl.sREC_KEY = sREC_KEY;
                        bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    }
                    else{
                        bill.m_Line.m_Line_Dtl.dSTK_QTY = bill.m_Line.m_Line_Dtl.dSTK_QTY.add(bill.m_Line.m_Line_Dtl.dSTK_QTY_TEMP);
                        bill.m_Line.m_Line_Dtl.dUOM_QTY = NumberUtil.divide1(bill.m_Line.m_Line_Dtl.dSTK_QTY, bill.m_Line.m_Line_Dtl.dUOM_RATIO, 2);
                    }
                    // Any accepted batch entry marks the whole line as picked, which turns its
                    // background green or yellow on the redraw.
                    bill.m_Line.sPICK_FLG = "Y";
                    // The line quantity is rebuilt as the sum of all its details rather than
                    // adjusted by the new amount. Details of 5 and 7 therefore give 12, whatever
                    // the line held before.
                    int size = bill.m_Line.m_Line_Dtl_List.size();
                    BigDecimal dbSTK_QTY = BigDecimal.ZERO;
                    for(int i=0 ; i<size ; i++) {
                        HH7_LINE_DTL line_dtl = bill.m_Line.fDetail_Get2(i);
                        dbSTK_QTY = dbSTK_QTY.add(line_dtl.dSTK_QTY);
                    }
                    bill.m_Line.dSTK_QTY = dbSTK_QTY;
                    // The line's UOM quantity and net total follow from the new sum. A net price
                    // of 3.50 times a UOM quantity of 2 gives 7.00. fCalulate then runs on the
                    // updated line before the redraw.
                    bill.m_Line.dUOM_QTY = NumberUtil.divide1(bill.m_Line.dSTK_QTY, bill.m_Line.dUOM_RATIO, 2);
                    bill.m_Line.dLINE_TOTAL_NET = bill.m_Line.dNET_PRICE.multiply(bill.m_Line.dUOM_QTY);

                    bill.fCalulate();
                    showInfo(null);

                    // Only on success, the entry fields of the path used are cleared, so the next
                    // entry starts from empty fields.
                    if(type == 1){
                        txtInputDocId.setText("");
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInputDocId);
                    }
                    else{
                        EditText txtInputBatchId1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
                        EditText txtInputBatchId2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
                        EditText txtInputUomQty = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);

                        txtInputStkId.setText("");
                        txtInputBatchId1.setText("");
                        txtInputBatchId2.setText("");
                        txtInputUomQty.setText("");
                        ControlUtil.editTextGetFocus(txtInputStkId);
                    }
                }
            }
            catch(Exception ex){
                // The exception path also dismisses the dialog and returns focus according to
                // type. Either field reference may still be null if the failure came before its
                // lookup.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(type==1){
                    if(txtInputDocId!=null) ControlUtil.editTextGetFocus(txtInputDocId);
                }
                else{
                    if(txtInputStkId!=null) ControlUtil.editTextGetFocus(txtInputStkId);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a typed line quantity. It returns without a server call when the bill has no lines,
     * when the text is empty or not a number (both reported by toast), or when the value equals
     * the current line quantity. Otherwise ModifyQtyAsyncTask sends the change.
     */
    private void modifySTK_QTY(){
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        // An empty field is reported with the input-quantity message instead of being read as
        // zero.
        if("".equals(sSTK_QTY)){
            String sMessage = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        BigDecimal dbSTK_QTY = BigDecimal.ZERO;
        try{
            dbSTK_QTY = new BigDecimal(sSTK_QTY);
        }catch(Exception ex){
            String sMessage = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        // compareTo ignores scale, so typing 5.00 over a stored 5 counts as unchanged and only
        // moves focus back to txtInput.
        if(bill.m_Line.dSTK_QTY.compareTo(dbSTK_QTY)==0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // A newer edit cancels the pending one, so only the latest quantity reaches the bill
        // through onPostExecute.
        if(modifyQtyAsyncTask!=null){
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dbSTK_QTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Writes a new line quantity in two phases. startModifyBATCH1_STK_QTY produces the SQL
     * statements to send. completeModifyBATCH1_STK_QTY is called only after the server reports
     * "S", so the in-memory change is finished only for an accepted request.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty){
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String url = epbApplication.m_epbSetting.m_url + "executes";

                // Runs on the background thread. Statements are sent in array order, each with a
                // 1-based index, so two statements go as index 1 and 2 inside
                // {"data":{"sqls":[...]}} to the executes endpoint.
                String[] sqls = bill.startModifyBATCH1_STK_QTY(qty);
                JSONObject jBody = new JSONObject();
                JSONObject jData = new JSONObject();
                JSONArray jArray = new JSONArray();
                int i = 1;
                for(String sql : sqls){
                    JSONObject jSql = new JSONObject();
                    jSql.put("sql", sql);
                    jSql.put("index", i++);

                    jArray.put(jSql);
                }
                jData.put("sqls", jArray);
                jBody.put("data", jData);

                String response = HttpClient.invoke(url, jBody.toString());
                if(response==null || "".equals(response)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = object;
                return result;
            }
            catch(Throwable tx){
                String message = tx.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtSTK_QTY = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has lost its activity, an accepted change is still completed on
                // the bill so it matches the server, but nothing is drawn.
                if(getActivity() == null){
                    if("S".equals(result.status)){
                        bill.completeModifyBATCH1_STK_QTY();
                    }
                    return;
                }
                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                if(!"S".equals(result.status)){
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                else{
                    // completeModifyBATCH1_STK_QTY returning false after an "S" reply is reported
                    // as a save failure, and focus stays on the quantity field.
                    boolean success = bill.completeModifyBATCH1_STK_QTY();
                    if(success){
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    }
                    else{
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtSTK_QTY!=null) ControlUtil.editTextGetFocus(txtSTK_QTY);
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the remark field when it differs from the current line's remark. The text is not
     * trimmed, so adding a trailing space counts as a change. With no lines, or with unchanged
     * text, it only refocuses txtInput.
     */
    private void modifyREMARK(){
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sREMARK = txtREMARK.getText().toString();
        // If the stored remark is null, equals returns false and the request is sent, even for
        // empty text.
        if(sREMARK.equals(bill.m_Line.sREMARK)){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if(modifyRemarkAsyncTask!=null){
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Follows the same start/complete pattern as the quantity task. It sends a single SQL
     * statement from startModifyREMARK to the execute endpoint as {"data":{"sql":...}}.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String remark;

        private ModifyRemarkAsyncTask(String remark){
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(remark);
                JSONObject jBody = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("sql", sql);
                jBody.put("data", jData);

                String response = HttpClient.invoke(url, jBody.toString());
                if(response==null || "".equals(response)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = object;
                return result;
            }
            catch(Throwable tx){
                String message = tx.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtREMARK = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // An accepted remark is still completed on the bill when the activity is gone,
                // keeping the bill in step with the server.
                if(getActivity() == null){
                    if("S".equals(result.status)){
                        bill.completeModifyREMARK();
                    }
                    return;
                }
                txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
                if(!"S".equals(result.status)){
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
                else{
                    boolean success = bill.completeModifyREMARK();
                    if(success){
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    }
                    else{
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtREMARK!=null) ControlUtil.editTextGetFocus(txtREMARK);
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sets the current line's pick flag to match bCHECKED. When the stored flag already agrees
     * ("Y" with checked, "N" with unchecked) it only clears txtInput and moves focus, with no
     * server call. Any other stored value, such as null, always goes to the server.
     * bClickOnCheckBox, like bSCAN_FLG, sends focus to txtInput rather than the quantity field.
     */
    private void modifyPICK_FLG(boolean bCHECKED, boolean bClickOnCheckBox){

        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if("Y".equals(bill.m_Line.sPICK_FLG) && bCHECKED ||
                "N".equals(bill.m_Line.sPICK_FLG) && !bCHECKED){

            txtInput.setText("");
            if(bSCAN_FLG || bClickOnCheckBox)
                ControlUtil.editTextGetFocus(txtInput);
            else
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        // As with the other edits, a newer toggle cancels the pending one before its result is
        // applied.
        if(modifyPICK_FLGAsyncTask!=null){
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(bCHECKED, bClickOnCheckBox);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Maps the boolean to "Y" or "N" and runs the start/complete pair on bill.m_Line. The line is
     * read each time those calls run, not captured when the task is created. clickFlg carries the
     * checkbox origin through to the focus choice after success.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final boolean clickFlg;

        private ModifyPICK_FLGAsyncTask(boolean pickflg, boolean clickFlg){
            if(pickflg == true) sPICK_FLG="Y";
            else sPICK_FLG="N";
            this.clickFlg = clickFlg;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject jBody = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("sql", sql);
                jBody.put("data", jData);

                String response = HttpClient.invoke(url, jBody.toString());
                if(response==null || "".equals(response)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = object;
                return result;
            }
            catch(Throwable tx){
                String message = tx.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null){
                    if("S".equals(result.status)){
                        bill.completeModifyPICK_FLG(bill.m_Line);
                    }
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                if(!"S".equals(result.status)){
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // On failure the redraw resets the checkbox from the stored flag. This
                    // reverses the tick Android already applied when the box was clicked.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else{
                    // showInfo runs whether or not completeModifyPICK_FLG reports success, so
                    // after an accepted request the screen always reflects the bill's state.
                    boolean success = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if(success){
                        txtInput.setText("");
                        if(bSCAN_FLG || clickFlg)
                            ControlUtil.editTextGetFocus(txtInput);
                        else
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                    else{
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtInput!=null) ControlUtil.editTextGetFocus(txtInput);
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks fCompleteCheck2 whether the bill can be completed. Results 1 (nothing picked) and 5
     * (batch check) block with an information dialog. Results 0, 2, 3 and 4 choose the wording of
     * a yes/no confirmation, and any other value falls back to the plain confirm-complete text.
     * Yes continues to the date picker in complete2.
     */
    private void complete(){
        final String sTitle = getString(R.string.string_information);
        String sOk = getString(R.string.string_ok);

        int iRet = bill.fCompleteCheck2();
        if(iRet==1){
            String sMessage = getString(R.string.string_message_no_item_picked);
            AlertDialog alertDialog = new AlertDialog
                    .Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(
                            sOk,
                            new DialogInterface.OnClickListener(){
                                public void onClick(
                                        DialogInterface dialog,
                                        int which){
                                }
                            }
                    ).create();
            alertDialog.show();

            return;
        }
        else if(iRet==5){
            String sMessage = getString(R.string.string_message_check_batch);
            AlertDialog alertDialog = new AlertDialog
                    .Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(
                            sOk,
                            new DialogInterface.OnClickListener(){
                                public void onClick(
                                        DialogInterface dialog,
                                        int which){
                                }
                            }
                    ).create();
            alertDialog.show();

            return;
        }

        String sMessage = getString(R.string.string_message_want_complete);
        if(iRet==0)
            sMessage = getString(R.string.string_message_want_complete);
        else if(iRet==2)
            sMessage = getString(R.string.string_message_no_pick_want_complete);
        else if(iRet==3)
            sMessage = getString(R.string.string_message_no_match_want_complete);
        else if(iRet==4)
            sMessage = getString(R.string.string_message_no_pick_match_want_complete);

        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        AlertDialog alertDialog = new AlertDialog
                .Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        sYES,
                        new DialogInterface.OnClickListener(){
                            public void onClick(
                                    DialogInterface dialog,
                                    int which){
                                complete2();
                            }
                        }
                ).setNegativeButton(
                        sNO,
                        new DialogInterface.OnClickListener(){
                            public void onClick(
                                    DialogInterface dialog,
                                    int which){
                                dialog.dismiss();
                            }
                        }
                ).create();
        alertDialog.show();
    }

    /**
     * Shows a date picker preset to today, and the chosen date is sent as ref1 with the
     * completion. DatePicker months are zero-based, hence mm+1: choosing 5 March delivers mm 2,
     * which is passed on as 3. A new choice cancels any completion still pending.
     */
    private void complete2(){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int yy, int mm, int dd) {
                        String sDate = EpbFunction.getDateStr(yy, mm+1, dd);
                        if(completeAsyncTask!=null){
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill, sDate);
                        completeAsyncTask.execute();
                    }
                },
                year, month, day);

        datePickerDialog.show();
    }

    /**
     * Posts the completion of the bill to completeHH7B. The request carries the bill's record key
     * and app code, the logged-in user's id and the chosen date as ref1.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final String sDate;

        private CompleteAsyncTask(HH7_MAS hh7MasBill, String sDate){
            this.hh7MasBill = hh7MasBill;
            this.sDate = sDate;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject jBody = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("type", "COMPLETE_HAFGRWO2AUTON");
                jData.put("recKey", hh7MasBill.sREC_KEY);
                jData.put("appCode", hh7MasBill.sAPP_CODE);
                jData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jData.put("ref1", sDate);
                jBody.put("data", jData);

                String response = HttpClient.invoke(url, jBody.toString());
                if(response==null || "".equals(response)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));
                // optString with a default lets a reply without printMessage still succeed. status
                // and message, read with getString, must be present.
                String printMessage = EpbFunction.getString(object.optString("printMessage", ""));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.printMessage = printMessage;
                result.object = object;
                return result;
            }
            catch(Throwable tx){
                String message = tx.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // With no activity there is nothing to show, and unlike the edit tasks no bill
                // state here waits on the reply.
                if (getActivity() == null) return;
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                final EditText txtInput_ = txtInput;
                final String sTitle = getString(R.string.string_information);
                String sOk = getString(R.string.string_ok);
                if(!"S".equals(result.status)){
                    AlertDialog alertDialog = new AlertDialog
                            .Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(
                                    sOk,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which){
                                            ControlUtil.editTextGetFocus(txtInput_);
                                        }
                                    }
                            ).create();
                    alertDialog.show();
                }
                else{
                    // The document id is optional. Without it the plain success text is shown;
                    // with it the id follows the success-with-id text.
                    JSONObject jsonResult = (JSONObject)result.object;
                    JSONObject data = jsonResult.getJSONObject("data");
                    String docId = data.optString("docId", "");

                    // The listener is told before the dialog appears, so it is notified even if
                    // the user never presses OK.
                    if(mAutonFgrwo2Listener!=null){
                        mAutonFgrwo2Listener.onComplete();
                    }

                    String sMessage = "";
                    if("".equals(docId))
                        sMessage = getString(R.string.string_success);
                    else
                        sMessage = getString(R.string.string_message_success_doc_id) + docId;

                    // printMessage, when non-empty, is appended after a \r\n line break below the
                    // success text.
                    if(!"".equals(result.printMessage))
                        sMessage += "\r\n" + result.printMessage;

                    AlertDialog alertDialog = new AlertDialog
                            .Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(
                                    sOk,
                                    new DialogInterface.OnClickListener(){
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which){
                                            // OK pops the back stack to leave this screen once the
                                            // completion is acknowledged.
                                            getActivity().getFragmentManager().popBackStack();
                                        }
                                    }
                            ).create();
                    alertDialog.show();
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if(txtInput!=null) ControlUtil.editTextGetFocus(txtInput);
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks for confirmation before sending the undo. Yes cancels any pending undo task and starts
     * a new one for the current bill, while No only closes the dialog.
     */
    private void undo(){
        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        AlertDialog alertDialog = new AlertDialog
                .Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        sYES,
                        new DialogInterface.OnClickListener(){
                            public void onClick(
                                    DialogInterface dialog,
                                    int which){
                                if(undoAsyncTask!=null){
                                    undoAsyncTask.cancel(true);
                                }
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }
                        }
                ).setNegativeButton(
                        sNO,
                        new DialogInterface.OnClickListener(){
                            public void onClick(
                                    DialogInterface dialog,
                                    int which){
                                dialog.dismiss();
                            }
                        }
                ).create();
        alertDialog.show();
    }

    /**
     * Posts type UNDO_HH7MAS for the bill to the completeHH7 endpoint, a different endpoint from
     * completion. On "S" it shows a success toast and pops the back stack at once. Otherwise it
     * shows the server message and redraws the screen.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill){
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jBody = new JSONObject();
                JSONObject jData = new JSONObject();
                jData.put("type", "UNDO_HH7MAS");
                jData.put("recKey", hh7MasBill.sREC_KEY);
                jData.put("appCode", hh7MasBill.sAPP_CODE);
                jData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jBody.put("data", jData);

                String response = HttpClient.invoke(url, jBody.toString());
                if(response==null || "".equals(response)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject object = new JSONObject(response);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = object;
                return result;
            }
            catch(Throwable tx){
                String message = tx.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if(!"S".equals(result.status)){
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else{
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtInput!=null) ControlUtil.editTextGetFocus(txtInput);
            }
            finally {
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enable){
    }

    private void showString(String sText){
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sText);
        android.app.FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.autonfgrwo2ActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Callback the host activity must implement. onAttach enforces this, and onButtonPressed
     * forwards a Uri to it while the fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
