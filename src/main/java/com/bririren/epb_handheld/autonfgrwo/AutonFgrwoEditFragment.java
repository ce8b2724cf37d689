/*
 * Runs the handheld screen for checking one HH7_MAS bill line by line. A stock id, two batch ids
 * and a quantity, scanned as one code or keyed into four fields, are matched against the bill's
 * lines, posted to the server and then merged back into the in-memory bill. The bill object is the
 * shared state: the navigation buttons move its current line, and showInfo repaints every widget
 * from bill.m_Line. Each AsyncTask sends one JSON request to epbApplication.m_epbSetting.m_url
 * plus a method name and changes the bill only when the reply status is "S". Completing needs a
 * confirmation and then a date pick, undo needs one confirmation, and success of either leaves the
 * screen through the back stack.
 */
package com.bririren.epb_handheld.autonfgrwo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
 * Acts as its own View.OnClickListener, so the navigation, complete, undo, detail, back and batch
 * buttons and the pick checkbox all go through the single switch in onClick.
 */
public class AutonFgrwoEditFragment extends Fragment implements View.OnClickListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the whole bill, written as a Serializable in onSaveInstanceState and read
     * back in onCreate when the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * Argument keys for the app code and handheld type, which are the only values newInstance puts
     * into the arguments Bundle and so the only ones onCreate restores from it.
     */
    private static final String KEY_APP_CODE = "APP_CODE";
    private static final String KEY_HH_TYPE = "HH_TYPE";

    private String mParam1;
    private String mParam2;

    private boolean running = false;

    /**
     * Public so the hosting code can set it. It is read only after the pick flag changes without a
     * checkbox click: when it is false, focus goes to the stock-quantity field, and when it is
     * true, focus stays on the scan field.
     */
    public boolean bSCAN_FLG = false;

    private OnFragmentInteractionListener mListener;

    /**
     * Empty until newInstance or onCreate fills them. The handheld type and app code are passed
     * unchanged to the batch screen in showBatch.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Supplies the server base URL, the pickFlg setting and the user id sent with complete and
     * undo. newInstance may set it; otherwise onCreate takes it from the hosting activity.
     */
    private EpbApplication epbApplication;

    /**
     * The bill being edited. Every action reads and changes this one object in place, and the
     * detail and batch screens receive the same reference, so their edits are seen here.
     */
    private HH7_MAS bill;

    /**
     * There is one handle per request kind. Each handle is cancelled before a replacement starts,
     * and because AsyncTask skips onPostExecute for a cancelled task, only the newest request of a
     * kind updates the screen.
     */
    private FindStkBatchAsyncTask findStkBatchAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * The framework needs a no-argument constructor to recreate the fragment; the state then comes
     * back through onCreate rather than through newInstance.
     */
    public AutonFgrwoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment and stores all four values as fields. Only the two codes also go into
     * the arguments Bundle, so after recreation epbApplication comes from the activity and bill
     * from the saved state instead.
     */
    public static AutonFgrwoEditFragment newInstance(String sAPP_CODE
            , String sHH_TYPE
            , EpbApplication epbApplication
            , HH7_MAS bill) {
        AutonFgrwoEditFragment fragment = new AutonFgrwoEditFragment();
        Bundle args = new Bundle();
        args.putString(KEY_APP_CODE, sAPP_CODE);
        args.putString(KEY_HH_TYPE, sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist both for a fresh instance and for a recreated one, so the codes are read
        // back from them in either case.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(KEY_APP_CODE);
            sHH_TYPE = getArguments().getString(KEY_HH_TYPE);
        }
        // The application object is never put in the arguments, so a recreated fragment, whose
        // field is null, takes it from the hosting activity.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // Saved state exists only on recreation. A fresh fragment keeps the bill handed to
        // newInstance, and a recreated one replaces it with the serialized copy.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autonfgrwo_fragment_edit, container, false);
        //input
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan overwrite the previous one instead of
        // appending to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // TYPE_NULL stops the soft keyboard from opening, so text in this field arrives from
        // hardware keys or a scanner that types into it.
        txtInput.setInputType(InputType.TYPE_NULL);
        // Done, Send or an Enter key-up all trigger findPLU, whichever way the device delivers the
        // end of a scan. The key listener below catches the same Enter for devices that send raw
        // key events instead of editor actions.
        txtInput.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        //input stk_id
        EditText txtInputSTK_ID = (EditText)view.findViewById(R.id.txtInputSTK_ID);
        // The stock id, batch 1 and batch 2 fields form a chain. Each checks that it is not empty
        // and moves focus to the next, ending at the quantity field, whose Enter submits all four
        // through findPLU2.
        txtInputSTK_ID.setSelectAllOnFocus(true);
        txtInputSTK_ID.setInputType(InputType.TYPE_NULL);
        txtInputSTK_ID.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputSTK_ID();
                    return true;
                }
                return false;
            }
        });
        txtInputSTK_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputSTK_ID();
                    return true;
                }
                return false;
            }
        });

        //input batch1
        EditText txtInputBATCH_ID1 = (EditText)view.findViewById(R.id.txtInputBATCH_ID1);
        txtInputBATCH_ID1.setSelectAllOnFocus(true);
        txtInputBATCH_ID1.setInputType(InputType.TYPE_NULL);
        txtInputBATCH_ID1.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        //input batch2
        EditText txtInputBATCH_ID2 = (EditText)view.findViewById(R.id.txtInputBATCH_ID2);
        txtInputBATCH_ID2.setSelectAllOnFocus(true);
        txtInputBATCH_ID2.setInputType(InputType.TYPE_NULL);
        txtInputBATCH_ID2.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        //input qty
        EditText txtInputUOM_QTY = (EditText)view.findViewById(R.id.txtInputUOM_QTY);
        // Unlike the three fields before it, the quantity field keeps its layout input type, so a
        // number can be keyed in by hand.
        txtInputUOM_QTY.setSelectAllOnFocus(true);
        txtInputUOM_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU2();
                    return true;
                }
                return false;
            }
        });
        txtInputUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU2();
                    return true;
                }
                return false;
            }
        });

        //STK_ID
        EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        // The stock id, name, unit and source quantity fields are display-only and are filled by
        // showInfo from the current line.
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        //NAME
        EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        //STK_QTY
        EditText txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
        // The line's stock quantity is editable. Enter sends the new value through modifySTK_QTY,
        // which skips the request when the number is unchanged.
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        //UOM_ID
        EditText txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        //SRC_STK_QTY
        EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        //REMARK
        EditText txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
        // The remark is editable. Enter sends it through modifyREMARK, which compares it with the
        // stored remark before sending.
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });


        //BATCH_ID1
        EditText txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
        // The batch id displays are disabled here, and showInfo disables batch 1 again on every
        // redraw, so they only ever show the current detail row's values.
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        //BATCH_ID2
        EditText txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);

        //首筆
        Button btnFirst = (Button)view.findViewById(R.id.btnFirst);
        // The navigation buttons register this fragment as their listener, so their behaviour
        // lives in onClick.
        btnFirst.setOnClickListener(this);
        //上筆
        Button btnPrevious = (Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        //下筆
        Button btnNext = (Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        //末筆
        Button btnLast = (Button)view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);


        //複核
        Button btnComplete = (Button)view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);
        //復原
        Button btnUndo = (Button)view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        //品目
        Button btnDetail = (Button)view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        //返回
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        //BATCH
        Button btnBATCH = (Button)view.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);

        //PICK_FLG
        CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // The pick checkbox can be used only when the application setting pickFlg allows it;
        // showInfo applies the same rule again on every redraw.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        //show_Info
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the whole bill, including its current line and picked quantities, so that a
        // recreated fragment can restore the screen from it.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host when one is attached; mListener becomes null after onDetach, so
     * later calls do nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener. Any other context makes
        // attaching fail at once with a RuntimeException.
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
        // Dropping the reference prevents onButtonPressed from calling into an activity the
        // fragment has left.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; ids with no case are ignored.
        switch (v.getId()){
            case R.id.btnBack:
                back();
                break;
            case R.id.btnFirst:
                first();
                break;
            case R.id.btnPrevious:
                previous();
                break;
            case R.id.btnNext:
                next();
                break;
            case R.id.btnLast:
                last();
                break;
            case R.id.chkPICK_FLG:
                // By the time onClick runs, the checkbox has already toggled, so isChecked is the
                // state being requested. Passing bClick true keeps focus on the scan field
                // afterwards.
                CheckBox chkBox = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
                modifyPICK_FLG(chkBox.isChecked(), true);
                break;
            case R.id.btnComplete:
                complete();
                break;
            case R.id.btnUndo:
                undo();
                break;
            case R.id.btnDetail:
                detail();
                break;
            case R.id.btnBATCH:
                showBatch();
                break;
        }
    }

    private void setEnablement(boolean enable)
    {

    }

    private void back()
    {
        // Leaves this screen by popping the activity's back stack, returning to whatever
        // transaction added it.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The first, previous, next and last handlers each move the bill's current line and then
     * redraw with showInfo(null), which finds views through the activity because the layout is
     * attached by then. Without a bill they do nothing.
     */
    private void first()
    {
        if(bill != null){
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous()
    {
        if(bill != null){
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next()
    {
        if(bill != null){
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last()
    {
        if(bill != null){
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    private void detail()
    {
        // Opens the detail list for the same bill by replacing this fragment in the activity
        // container. addToBackStack lets Back return here with the bill in whatever state the
        // detail screen left it.
        AutonFgrwoDetailFragment fragment = AutonFgrwoDetailFragment.newInstance(epbApplication, bill);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        fragmentTransaction.replace(R.id.autonfgrwoActivityRelativeLayout, fragment,"detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showBatch(){
        // Opens the batch editor for the same bill and codes. It is reachable only when showInfo
        // has enabled btnBATCH for a batch-controlled line.
        AutonFgrwoEditBatchFragment fragment = AutonFgrwoEditBatchFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        fragmentTransaction.replace(R.id.autonfgrwoActivityRelativeLayout, fragment,"batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Repaints every widget from bill.m_Line. A non-null view comes only from onCreateView, where
     * the layout is not yet in the activity and must be searched directly. All later callers pass
     * null and search the activity.
     */
    private void showInfo(View view)
    {
        final TextView lblSRC_DOC_ID;
        final TextView lblQTYINFO;
        final TextView lblINDEX;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtBATCH_ID1;
        final EditText txtBATCH_ID2;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID;
        final EditText txtREMARK;
        final CheckBox chkPICK_FLG;
        final CheckBox chkBATCH_FLG;
        final Button btnBATCH;

        if(view != null){
            lblSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)view.findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox)view.findViewById(R.id.chkBATCH_FLG);
            btnBATCH = (Button)view.findViewById(R.id.btnBATCH);
        }else
        {
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox)getActivity().findViewById(R.id.chkBATCH_FLG);
            btnBATCH = (Button)getActivity().findViewById(R.id.btnBATCH);
        }

        // Everything is reset to blank first, so a missing bill or missing current line leaves an
        // empty screen instead of the previous line's values.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnBATCH.setEnabled(false);

        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");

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

        if(bill != null)
        {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows the picked total over the source total, for example "7/12" when 7 of 12 units
            // have been picked.
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows position, picked item count and line count. If the current line is the third
            // of 10 lines and 4 items are picked, the label reads "3/4/10". If indexOf returns -1,
            // the first part reads 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }

        if(bill != null && bill.m_Line != null){

            // Values are set through post, so each Runnable runs later on the UI thread and reads
            // bill.m_Line when it runs, not when it was posted.
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });

            txtNAME.post(new Runnable() {
                public void run() {
                    txtNAME.setText(bill.m_Line.sNAME);
                }
            });

            txtSTK_QTY.post(new Runnable() {
                public void run() {
                    txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });

            txtSRC_STK_QTY.post(new Runnable() {
                public void run() {
                    txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            txtUOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });

            txtREMARK.post(new Runnable() {
                public void run() {
                    txtREMARK.setText(bill.m_Line.sREMARK);
                }
            });

            // The background colour encodes state. A picked line whose quantity differs from the
            // source is yellow, a picked line that matches is green, and an unpicked line is
            // white. compareTo ignores scale, so 5.0 against 5.00 counts as equal and gives green.
            if("Y".equals(bill.m_Line.sPICK_FLG))
            {
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG.setChecked(true);
                    }
                });

                if(bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0){
                    if(view != null){
                        view.setBackgroundColor(Color.YELLOW);
                    }else{
                        // When no view was passed, the fragment's root is found in the activity by
                        // its layout id so its colour can be changed.
                        getActivity().findViewById(R.id.fragment_autonfgrwo_edit).setBackgroundColor(Color.YELLOW);
                    }

                }else{
                    if(view != null){
                        view.setBackgroundColor(Color.GREEN);
                    }else{
                        getActivity().findViewById(R.id.fragment_autonfgrwo_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            }else{
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG.setChecked(false);
                    }
                });

                if(view != null){
                    view.setBackgroundColor(Color.WHITE);
                }else{
                    getActivity().findViewById(R.id.fragment_autonfgrwo_edit).setBackgroundColor(Color.WHITE);
                }

            }

            // A "Y" in any of the five control flags marks the line as batch-controlled. The batch
            // button and the batch checkbox are then switched on; otherwise both stay off.
            if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)  || "Y".equals(bill.m_Line.sBATCH2_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH3_CONT_FLG)
                    || "Y".equals(bill.m_Line.sBATCH4_CONT_FLG) || "Y".equals(bill.m_Line.sSRN_CONT_FLG)){

                // With more than one detail row, the line quantity is the sum of several batches.
                // Direct editing of it is therefore turned off, and the quantities are changed per
                // batch instead.
                if(bill.m_Line.m_Line_Dtl_List.size() > 1){
                    ControlUtil.setEditTextEnable(txtSTK_QTY, false);
                }

                // Shows the batch ids of the line's current detail row, m_Line_Dtl, which the scan
                // handlers set when they match a row.
                if(bill.m_Line.m_Line_Dtl_List.size() >= 1){
                    txtBATCH_ID1.post(new Runnable() {
                        public void run() {
                            txtBATCH_ID1.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                        }
                    });

                    txtBATCH_ID2.post(new Runnable() {
                        public void run() {
                            txtBATCH_ID2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
                        }
                    });
                }

                btnBATCH.setEnabled(true);
                chkBATCH_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLG.setChecked(true);
                    }
                });
            }else{
                btnBATCH.setEnabled(false);
                chkBATCH_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLG.setChecked(false);
                    }
                });
            }
        }
    }

    /**
     * Handles the combined scan field. Empty input only moves focus: to the quantity field when a
     * line is current, otherwise back to the scan field.
     */
    private void findPLU()
    {
        EditText txtInput = null;

        try
        {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

            String sText = txtInput.getText().toString().trim();
            if("".equals(sText)){
                if(bill.m_Line != null){
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }else{
                    ControlUtil.editTextGetFocus(txtInput);
                }

                return;
            }

            // Scanned code: STK_ID^BATCH_ID1^BATCH_ID2^STK_QTY
            String[] sArray = sText.split("\\^");
            // The caret is escaped because split takes a regular expression. "A100^L1^L2^5" gives
            // four parts and passes. "A100^L1^5" gives three and is rejected. So is "A100^L1^L2^",
            // because split drops trailing empty strings.
            if(sArray.length != 4){
                String information = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String ok = getString(R.string.string_ok);

                // Each rejection shows an information dialog whose OK puts focus back on the scan
                // field, and it also refocuses the field straight away.
                final EditText txtInputFinal = (EditText)getActivity().findViewById(R.id.txtInput);

                new AlertDialog.Builder(getActivity()).setTitle(information)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new 	DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ControlUtil.editTextGetFocus(txtInputFinal);
                            }
                        }).create().show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sSTK_ID = sArray[0];
            String sBATCH_ID1 = sArray[1];
            String sBATCH_ID2 = sArray[2];
            String sSTK_QTY = sArray[3];

            // Both batch ids must be present. "A100^^L2^5" still splits into four parts but is
            // stopped here.
            if("".equals(sBATCH_ID1) || "".equals(sBATCH_ID2)){
                String information = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String ok = getString(R.string.string_ok);

                final EditText txtInputFinal = (EditText)getActivity().findViewById(R.id.txtInput);

                new AlertDialog.Builder(getActivity()).setTitle(information)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new 	DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ControlUtil.editTextGetFocus(txtInputFinal);
                            }
                        }).create().show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            BigDecimal dQTY = BigDecimal.ZERO;
            try{
                // Any text BigDecimal can parse is accepted, such as "5" or "2.5". Text like "5x"
                // throws and leads to the same check-input dialog.
                dQTY = new BigDecimal(sSTK_QTY);
            }catch(Exception ex)
            {
                String information = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String ok = getString(R.string.string_ok);

                final EditText txtInputFinal = (EditText)getActivity().findViewById(R.id.txtInput);

                new AlertDialog.Builder(getActivity()).setTitle(information)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new 	DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ControlUtil.editTextGetFocus(txtInputFinal);
                            }
                        }).create().show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // findSTK receives only the stock id, with empty strings for the other five arguments.
            // When it returns true, the code goes on to treat bill.m_Line as the matched line, and
            // the screen is redrawn before the batch search.
            if(bill.findSTK(sSTK_ID, "", "", "", "", ""))
            {
                showInfo(null);
                boolean bFind = false;
                // Looks for a detail row of the current line whose two batch ids both match
                // exactly. The first hit becomes the current row through fDetail_GetDtl.
                for(int i = 0, size = bill.m_Line.m_Line_Dtl_List.size(); i < size; i++)
                {
                    HH7_LINE_DTL lineDtl = (HH7_LINE_DTL)(bill.m_Line.m_Line_Dtl_List.get(i));
                    if(sBATCH_ID1.equals(lineDtl.sBATCH_ID1) && sBATCH_ID2.equals(lineDtl.sBATCH_ID2))
                    {
                        bill.m_Line.fDetail_GetDtl(lineDtl);
                        bFind = true;
                        break;
                    }
                }

                HH7_LINE_DTL lineDtl = null;
                if(bFind)
                {
                    // A matching row keeps its stored quantity. The scanned amount goes only into
                    // dSTK_QTY_TEMP and is added to the row after the server accepts it.
                    lineDtl = bill.m_Line.m_Line_Dtl;
                    lineDtl.dSTK_QTY_TEMP = dQTY;
                }else{
                    // With no match, a new detail row is built from the current line's keys, unit
                    // data and batch control flags. The scanned quantity is used as both the
                    // stored and the temporary quantity, and the row joins the list only after the
                    // server replies "S".
                    lineDtl = new HH7_LINE_DTL();

                    lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
                    lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                    lineDtl.iLINE_NO = 1;
                    lineDtl.dSTK_QTY = dQTY;
                    lineDtl.dSTK_QTY_TEMP = dQTY;
                    lineDtl.sUOM_ID = bill.m_Line.sUOM_ID;
                    lineDtl.sUOM = bill.m_Line.sUOM;
                    lineDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                    lineDtl.dUOM_QTY = bill.m_Line.dUOM_QTY;

                    lineDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
                    lineDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
                    lineDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
                    lineDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
                    lineDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;

                    lineDtl.sBATCH_ID1 = sBATCH_ID1;
                    lineDtl.sBATCH_ID2 = sBATCH_ID2;
                }

                // Type 1 marks the request as coming from the combined scan. This decides which
                // field is cleared and focused when the task finishes.
                if(findStkBatchAsyncTask != null) findStkBatchAsyncTask.cancel(true);
                findStkBatchAsyncTask = new FindStkBatchAsyncTask(1, lineDtl);
                findStkBatchAsyncTask.execute();

            }else
            {
                String information = getString(R.string.string_information);
                String message = getString(R.string.string_message_no_find_item);
                String ok = getString(R.string.string_ok);

                final EditText txtInputFinal = (EditText)getActivity().findViewById(R.id.txtInput);

                new AlertDialog.Builder(getActivity()).setTitle(information)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new 	DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ControlUtil.editTextGetFocus(txtInputFinal);
                            }
                        }).create().show();

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

        }catch (Exception ex) {
            // Any exception thrown along the way is reported as a toast, and focus is taken off
            // the scan field.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Does the same matching as findPLU, but the four values come from separate fields, each
     * trimmed and required to be non-empty. The first empty field gets a short toast and focus.
     */
    private void findPLU2()
    {
        EditText txtInputFinal = null;

        try
        {
            txtInputFinal = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
            EditText txtInputUOM_QTY = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
            EditText txtInputBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
            EditText txtInputBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);

            String sSTK_ID = txtInputFinal.getText().toString().trim();
            String sBATCH_ID1 = txtInputBATCH_ID1.getText().toString().trim();
            String sBATCH_ID2 = txtInputBATCH_ID2.getText().toString().trim();
            String sSTK_QTY =  txtInputUOM_QTY.getText().toString().trim();

            if(sSTK_ID == null || sSTK_ID.length() < 1){
                String message = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                ControlUtil.editTextGetFocus(txtInputFinal);
                return;
            }

            if(sBATCH_ID1 == null || sBATCH_ID1.length() < 1){
                String message = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
                return;
            }

            if(sBATCH_ID2 == null || sBATCH_ID2.length() < 1){
                String message = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                ControlUtil.editTextGetFocus(txtInputBATCH_ID2);
                return;
            }

            if(sSTK_QTY == null || sSTK_QTY.length() < 1){
                String message = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                ControlUtil.editTextGetFocus(txtInputUOM_QTY);
                return;
            }

            // This is the same stock id field as txtInputFinal, looked up again into a final
            // variable so the dialog listeners below can use it.
            final EditText txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);

            BigDecimal dQTY = BigDecimal.ZERO;
            try{
                dQTY = new BigDecimal(sSTK_QTY);
            }catch(Exception ex)
            {
                String information = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String ok = getString(R.string.string_ok);

                new AlertDialog.Builder(getActivity()).setTitle(information)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new 	DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ControlUtil.editTextGetFocus(txtInputSTK_ID);
                            }
                        }).create().show();

                ControlUtil.editTextGetFocus(txtInputFinal);
                return;
            }

            // From here on the flow matches findPLU: find the line, match a detail row by both
            // batch ids, or build a new row from the line's data.
            if(bill.findSTK(sSTK_ID, "", "", "", "", ""))
            {
                showInfo(null);
                boolean bFind = false;
                for(int i = 0, size = bill.m_Line.m_Line_Dtl_List.size(); i < size; i++)
                {
                    HH7_LINE_DTL lineDtl = (HH7_LINE_DTL)(bill.m_Line.m_Line_Dtl_List.get(i));
                    if(sBATCH_ID1.equals(lineDtl.sBATCH_ID1) && sBATCH_ID2.equals(lineDtl.sBATCH_ID2))
                    {
                        bill.m_Line.fDetail_GetDtl(lineDtl);
                        bFind = true;
                        break;
                    }
                }

                HH7_LINE_DTL lineDtl = null;
                if(bFind)
                {
                    lineDtl = bill.m_Line.m_Line_Dtl;
                    lineDtl.dSTK_QTY_TEMP = dQTY;
                }else{
                    lineDtl = new HH7_LINE_DTL();

                    lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
                    lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                    lineDtl.iLINE_NO = 1;
                    lineDtl.dSTK_QTY = dQTY;
                    lineDtl.dSTK_QTY_TEMP = dQTY;
                    lineDtl.sUOM_ID = bill.m_Line.sUOM_ID;
                    lineDtl.sUOM = bill.m_Line.sUOM;
                    lineDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                    lineDtl.dUOM_QTY = bill.m_Line.dUOM_QTY;

                    lineDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
                    lineDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
                    lineDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
                    lineDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
                    lineDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;

                    lineDtl.sBATCH_ID1 = sBATCH_ID1;
                    lineDtl.sBATCH_ID2 = sBATCH_ID2;
                }

                if(findStkBatchAsyncTask != null) findStkBatchAsyncTask.cancel(true);
                // Type 2 makes the task clear all four entry fields and return focus to the stock
                // id field after a successful reply.
                findStkBatchAsyncTask = new FindStkBatchAsyncTask(2, lineDtl);
                findStkBatchAsyncTask.execute();

            }else
            {
                String information = getString(R.string.string_information);
                String message = getString(R.string.string_message_no_find_item);
                String ok = getString(R.string.string_ok);

                new AlertDialog.Builder(getActivity()).setTitle(information)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new 	DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ControlUtil.editTextGetFocus(txtInputSTK_ID);
                            }
                        }).create().show();

                ControlUtil.editTextGetFocus(txtInputFinal);
                return;
            }

        }
        catch(Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

            // txtInputFinal may still be null if the first lookup itself threw, so focus is
            // changed only when it was found.
            if(txtInputFinal != null) ControlUtil.editTextLostFocus(txtInputFinal);
        }
    }

    /**
     * Moves focus to batch 1 only when the stock id is not empty. The text is not trimmed here, so
     * a lone space passes this step but is later trimmed away and rejected by findPLU2.
     */
    private void inputSTK_ID()
    {
        EditText txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
        EditText txtInputBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);

        //STK_ID
        String sText = txtInputSTK_ID.getText().toString();
        if(sText == null || sText.length() < 1){
            String message = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            txtInputSTK_ID.requestFocus();
            return;
        }
        txtInputBATCH_ID1.requestFocus();
    }

    /**
     * Like inputSTK_ID, checks batch 1 for emptiness and then moves focus to batch 2.
     */
    private void inputBATCH_ID1()
    {
        EditText txtInputBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
        EditText txtInputBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);

        //BATCH_ID1
        String sText = txtInputBATCH_ID1.getText().toString();
        if(sText == null || sText.length() < 1){
            String message = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            txtInputBATCH_ID1.requestFocus();
            return;
        }
        txtInputBATCH_ID2.requestFocus();
    }

    /**
     * Checks batch 2 and then moves focus to the quantity field, where Enter submits through
     * findPLU2.
     */
    private void inputBATCH_ID2()
    {
        EditText txtInputUOM_QTY = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
        EditText txtInputBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);

        //BATCH_ID2
        String sText = txtInputBATCH_ID2.getText().toString();
        if(sText == null || sText.length() < 1){
            String message = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            txtInputBATCH_ID2.requestFocus();
            return;
        }
        txtInputUOM_QTY.requestFocus();
    }

    /**
     * Validates the edited line quantity and sends it only when it differs from the stored one.
     */
    private void modifySTK_QTY()
    {
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        // With no lines in the bill there is nothing to change, so focus just returns to the scan
        // field.
        if(bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sText = txtSTK_QTY.getText().toString().trim();
        if("".equals(sText)){
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        BigDecimal dQTY = BigDecimal.ZERO;

        try{
            dQTY = new BigDecimal(sText);
        }catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        // compareTo ignores scale, so typing "5.00" over a stored 5 counts as unchanged and no
        // request is sent.
        if(bill.m_Line.dSTK_QTY.compareTo(dQTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if(modifyQtyAsyncTask != null) modifyQtyAsyncTask.cancel(true);
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dQTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * bFlg is the requested pick state, and bClick says whether the request came from a checkbox
     * click. Both are passed to the task, which uses them again to choose focus.
     */
    private void modifyPICK_FLG(boolean bFlg, boolean bClick)
    {
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        if(bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // When the line already holds the requested flag ("Y" with true, or "N" with false), no
        // request is made. A stored value that is neither "Y" nor "N" always leads to a request.
        if(("Y".equals(bill.m_Line.sPICK_FLG) && bFlg) || ("N".equals(bill.m_Line.sPICK_FLG) && !bFlg))
        {
            txtInput.setText("");

            // Focus goes to the quantity field only when neither a scan flag nor a click is
            // involved; in every other case it returns to the scan field.
            if(!bSCAN_FLG && !bClick){
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }else{
                ControlUtil.editTextGetFocus(txtInput);
            }

            return;
        }

        if(modifyPICK_FLGAsyncTask != null) modifyPICK_FLGAsyncTask.cancel(true);
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(bFlg, bClick);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Sends the remark only when its untrimmed text differs from the stored sREMARK. Adding a
     * trailing space therefore counts as a change.
     */
    private void modifyREMARK()
    {
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

        if(bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sText = txtREMARK.getText().toString();
        if(sText.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if(modifyRemarkAsyncTask != null) modifyRemarkAsyncTask.cancel(true);
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sText);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * fCompleteCheck2 returns a code. Codes 1 and 5 stop completion with an information dialog.
     * Codes 0, 2, 3 and 4, and any other value, each choose a confirmation message, and Yes
     * continues to complete2.
     */
    private void complete()
    {
        String sInformation = getString(R.string.string_information);
        String sOk = getString(R.string.string_ok);

        int iCompleteCheck = bill.fCompleteCheck2();
        if(iCompleteCheck == 1)
        {
            String message = getString(R.string.string_message_no_item_picked);

            new AlertDialog.Builder(getActivity()).setTitle(sInformation)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    }).create().show();

            return;
        }else if(iCompleteCheck == 5)
        {
            String message = getString(R.string.string_message_check_batch);

            new AlertDialog.Builder(getActivity()).setTitle(sInformation)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    }).create().show();

            return;
        }

        String sMessage = "";
        // Any code not listed falls back to the plain confirmation message, so an unexpected value
        // still allows completion.
        if(iCompleteCheck == 0)
            sMessage = getString(R.string.string_message_want_complete);//確認過帳?
        else if(iCompleteCheck == 2)
            sMessage = getString(R.string.string_message_no_pick_want_complete);//有項目未揀貨是否繼續過帳?
        else if(iCompleteCheck == 3)
            sMessage = getString(R.string.string_message_no_match_want_complete);//有項目不相等是否繼續過帳?
        else if(iCompleteCheck == 4)
            sMessage = getString(R.string.string_message_no_pick_match_want_complete);//有項目不相等及未揀貨是否繼續過帳?
        else
            sMessage = getString(R.string.string_message_want_complete);//確認過帳?

        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(sInformation)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        complete2();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    /**
     * Asks for the posting date with a picker that starts at today. Only choosing a date starts
     * CompleteAsyncTask; cancelling the picker sends nothing.
     */
    private void complete2()
    {
        Calendar calendar = Calendar.getInstance();
        int iYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, which matches what DatePickerDialog expects for its
        // initial month.
        int iMonth = calendar.get(Calendar.MONTH);
        int iDay = calendar.get(Calendar.DATE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker also reports zero-based months, so March arrives as 2 and is passed
                // as 3 to EpbFunction.getDateStr.
                String sDate = EpbFunction.getDateStr(year, monthOfYear+1, dayOfMonth);

                if(completeAsyncTask != null) completeAsyncTask.cancel(true);
                completeAsyncTask = new CompleteAsyncTask(bill, sDate);
                completeAsyncTask.execute();
            }
        }, iYear, iMonth, iDay);

        datePickerDialog.show();
    }

    /**
     * Asks for confirmation first. Only Yes cancels any earlier undo request and starts a new
     * UndoAsyncTask for the current bill.
     */
    private void undo()
    {
        String sInformation = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(sInformation)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(undoAsyncTask != null) undoAsyncTask.cancel(true);
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                }).create().show();


    }

    /**
     * Shows the given text in StringFragment, in the same container and on the back stack, so Back
     * returns to this screen.
     */
    private void showString(String sText) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, sText);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        fragmentTransaction.replace(R.id.autonfgrwoActivityRelativeLayout, fragment,"stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri that onButtonPressed forwards from this fragment.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Posts one detail row to the findStkBatchAuton method and, on success, merges it into the
     * current line and recomputes the line and bill totals.
     */
    private class FindStkBatchAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The row to send: either the matched existing row carrying a temporary quantity, or a new
         * row not yet in the list.
         */
        private final HH7_LINE_DTL lineDtl;
        /**
         * 1 when started from the combined scan field, 2 when started from the four separate
         * fields. It decides clearing and focus after the reply.
         */
        private final int type;

        private FindStkBatchAsyncTask(int type, HH7_LINE_DTL lineDtl) {
            this.type = type;
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url;
                String method = "findStkBatchAuton";
                url += method;

                // The row is serialized with getItemDtlJson, and STK_QTY_TEMP is added so the
                // server also sees the amount just scanned. The body has the form
                // {"data":{"lineDtl":{...}}}.
                JSONObject jsonObjectItemDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                jsonObjectItemDtl.put("STK_QTY_TEMP", lineDtl.dSTK_QTY_TEMP);

                JSONObject httpObject =new JSONObject();
                JSONObject httpData =new JSONObject();
                httpData.put("lineDtl", jsonObjectItemDtl);
                httpObject.put("data", httpData);

                String data = httpObject.toString();

                String result = HttpClient.invoke(url, data);
                // An empty or null reply is turned into status "F" with a local network message. A
                // parsed reply keeps its status and message, and the full JSON is kept for
                // onPostExecute.
                if(result != null && !"".equals(result)){
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = object;

                    return returnObject;
                }else{
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = ex.getMessage();

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. Each onPostExecute path dismisses this
            // progress dialog again.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtInput = null;
            EditText txtSTK_QTY = null;
            EditText txtInputSTK_ID = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);

                // On failure the server message is shown and the screen is redrawn from the
                // unchanged bill, which discards whatever the scan showed. Focus returns to the
                // field the request came from.
                if(!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();

                    showInfo(null);

                    if(type == 1)
                        ControlUtil.editTextGetFocus(txtInput);
                    else
                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                }else{
                    JSONObject object = (JSONObject)returnObject.object;
                    JSONObject dataObject = object.getJSONObject("data");
                    // The server's REC_KEY for the row is read from the reply's data object.
                    String sREC_KEY = EpbFunction.getString(dataObject.getString("REC_KEY"));

                    // A row with an empty sREC_KEY is new: it takes the server key and is appended
                    // to the current line. Otherwise the current row's temporary amount is added
                    // to it, so a stored 3 plus a scanned 2 gives 5, and its unit quantity is
                    // recomputed from the ratio.
                    if("".equals(lineDtl.sREC_KEY)){
                        lineDtl.sREC_KEY = sREC_KEY;
                        bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    }else{
                        bill.m_Line.m_Line_Dtl.dSTK_QTY = bill.m_Line.m_Line_Dtl.dSTK_QTY.add(bill.m_Line.m_Line_Dtl.dSTK_QTY_TEMP);
                        bill.m_Line.m_Line_Dtl.dUOM_QTY = NumberUtil.divide1(bill.m_Line.m_Line_Dtl.dSTK_QTY, bill.m_Line.m_Line_Dtl.dUOM_RATIO, 2);
                    }

                    // Any accepted scan marks the whole line as picked, which turns its background
                    // green or yellow on the next redraw.
                    bill.m_Line.sPICK_FLG = "Y";

                    // The line quantity is rebuilt as the sum of all its detail rows, so rows of 5
                    // and 4 give 9. The line's unit quantity is then 9 divided by its ratio
                    // through NumberUtil.divide1.
                    BigDecimal dSTK_QTY = BigDecimal.ZERO;
                    for(int i = 0, size = bill.m_Line.m_Line_Dtl_List.size(); i < size; i++){
                        HH7_LINE_DTL lineDtl = bill.m_Line.fDetail_Get2(i);
                        dSTK_QTY = dSTK_QTY.add(lineDtl.dSTK_QTY);
                    }

                    bill.m_Line.dSTK_QTY = dSTK_QTY;
                    bill.m_Line.dUOM_QTY = NumberUtil.divide1(bill.m_Line.dSTK_QTY, bill.m_Line.dUOM_RATIO, 2);
                    // The net line total is the net price times the unit quantity. A unit quantity
                    // of 4.5 at a net price of 10 gives 45. bill.fCalulate runs only after all
                    // line values are set.
                    bill.m_Line.dLINE_TOTAL_NET = bill.m_Line.dNET_PRICE.multiply(bill.m_Line.dUOM_QTY);

                    bill.fCalulate();

                    showInfo(null);

                    // A combined scan clears only its own field. A four-field entry clears all
                    // four and returns to the stock id field, ready for the next item.
                    if(type == 1){
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    }else{
                        EditText txtInputBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
                        EditText txtInputBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
                        EditText txtInputUOM_QTY = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);

                        txtInputSTK_ID.setText("");
                        txtInputBATCH_ID1.setText("");
                        txtInputBATCH_ID2.setText("");
                        txtInputUOM_QTY.setText("");

                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                    }
                }
            } catch (Exception ex) {
                // The dialog is dismissed again here because the exception may have come before
                // the first dismiss call.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if(type == 1){
                    if(txtInput != null) ControlUtil.editTextGetFocus(txtInput);
                }else{
                    if(txtInputSTK_ID != null) ControlUtil.editTextGetFocus(txtInputSTK_ID);
                }
            } finally {
                // Runs on every path, so the enable call always pairs with the disable call in
                // onPreExecute.
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the statements returned by bill.startModifyBATCH1_STK_QTY for the new quantity to the
     * executes method. bill.completeModifyBATCH1_STK_QTY runs only after an "S" reply.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal dQTY;

        private ModifyQtyAsyncTask(BigDecimal dQTY) {
            this.dQTY = dQTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url;
                String method = "executes";
                url += method;

                // The statements are built on the background thread from the bill's current state
                // when the task runs.
                String[] sSQL_Array = bill.startModifyBATCH1_STK_QTY(dQTY);

                JSONObject httpObject =new JSONObject();
                JSONObject httpData =new JSONObject();

                JSONArray sqlArray = new JSONArray();
                // Each statement is wrapped with a 1-based index, so three statements are sent as
                // indexes 1, 2 and 3 inside {"data":{"sqls":[...]}}.
                for(int i = 0, size = sSQL_Array.length; i < size; i++){
                    JSONObject sqlObject = new JSONObject();
                    sqlObject.put("sql", sSQL_Array[i]);
                    sqlObject.put("index", i + 1);

                    sqlArray.put(sqlObject);
                }

                httpData.put("sqls", sqlArray);
                httpObject.put("data", httpData);

                String data = httpObject.toString();

                String result = HttpClient.invoke(url, data);
                if(result != null && !"".equals(result)){
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = object;

                    return returnObject;
                }else{
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = ex.getMessage();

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
            EditText txtSTK_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                if(!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }else{
                    // A false result from the bill's completion step is reported as a save
                    // failure, and focus stays on the quantity field so the value can be sent
                    // again.
                    boolean bOK = bill.completeModifyBATCH1_STK_QTY();
                    if(bOK){
                        showInfo(null);

                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    }else{
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if(txtSTK_QTY != null) ControlUtil.editTextGetFocus(txtSTK_QTY);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the single statement from bill.startModifyREMARK to the execute method. The bill
     * applies the change through completeModifyREMARK only after an "S" reply.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sREMARK;

        private ModifyRemarkAsyncTask(String sREMARK) {
            this.sREMARK = sREMARK;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url;
                String method = "execute";
                url += method;

                String sSQL = bill.startModifyREMARK(sREMARK);

                JSONObject httpObject = new JSONObject();
                JSONObject httpData = new JSONObject();
                httpData.put("sql", sSQL);
                httpObject.put("data", httpData);

                String data = httpObject.toString();

                String result = HttpClient.invoke(url, data);
                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = object;

                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = ex.getMessage();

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
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    // On success the screen is redrawn and focus returns to the scan field. If the
                    // bill's completion step returns false, focus stays on the remark field.
                    boolean bOK = bill.completeModifyREMARK();
                    if (bOK) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if(txtREMARK != null) ControlUtil.editTextGetFocus(txtREMARK);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the pick-flag change for the current line and, after an "S" reply, lets the bill apply
     * it and redraws the screen.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final boolean bClick;

        private ModifyPICK_FLGAsyncTask(boolean bFlg, boolean bClick) {
            // The requested boolean is turned into "Y" or "N" once, when the task is created, so
            // later checkbox changes do not alter this request.
            if(bFlg)
                sPICK_FLG = "Y";
            else
                sPICK_FLG = "N";

            this.bClick = bClick;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url;
                String method = "execute";
                url += method;

                // The statement is built in the background against bill.m_Line as it is when the
                // task runs.
                String sSQL = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject httpObject =new JSONObject();
                JSONObject httpData =new JSONObject();
                httpData.put("sql", sSQL);
                httpObject.put("data", httpData);

                String data = httpObject.toString();

                String result = HttpClient.invoke(url, data);
                if(result != null && !"".equals(result)){
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = object;

                    return returnObject;
                }else{
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = ex.getMessage();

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
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                if(!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();

                    // On failure the screen is redrawn, which resets the checkbox to the line's
                    // stored flag.
                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);
                }else{
                    // The screen is redrawn whether or not the bill's completion step succeeds, so
                    // the checkbox always matches the stored flag afterwards.
                    boolean bOK = bill.completeModifyPICK_FLG(bill.m_Line);

                    showInfo(null);

                    if(bOK){
                        txtInput.setText("");

                        // The same focus rule as in modifyPICK_FLG: only a change made without a
                        // scan flag or a click moves focus to the quantity field.
                        if(!bSCAN_FLG && !bClick){
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }else{
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }else{
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if(txtInput != null) ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Posts the whole bill for completion to the completeHH7B method. The type is
     * COMPLETE_HAFGRWOAUTON, and the bill key, app code, user id and the chosen date are sent, the
     * date as ref1.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final String sDate;

        private CompleteAsyncTask(HH7_MAS hh7MasBill, String sDate) {
            this.hh7MasBill = hh7MasBill;
            this.sDate = sDate;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url;
                String method = "completeHH7B";
                url += method;

                JSONObject httpObject = new JSONObject();
                JSONObject httpData = new JSONObject();
                httpData.put("type", "COMPLETE_HAFGRWOAUTON");
                httpData.put("recKey", hh7MasBill.sREC_KEY);
                httpData.put("appCode", hh7MasBill.sAPP_CODE);
                httpData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                httpData.put("ref1", sDate);
                httpObject.put("data", httpData);

                String data = httpObject.toString();

                String result = HttpClient.invoke(url, data);
                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));
                    // printMessage is optional in the reply and becomes an empty string when
                    // absent, so the success message has an extra part only when the server sends
                    // one.
                    String printMessage = EpbFunction.getString(object.optString("printMessage", ""));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.printMessage = printMessage;
                    returnObject.object = object;

                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = ex.getMessage();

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

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String information = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);

                // On failure a dialog shows the server message, the screen stays as it is, and OK
                // returns focus to the scan field.
                if (!"S".equals(returnObject.status)) {
                    new AlertDialog.Builder(getActivity()).setTitle(information)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                } else {
                    JSONObject object = (JSONObject) returnObject.object;
                    JSONObject dataObject = object.getJSONObject("data");
                    // docId is optional. When present, it is appended to the success text; when
                    // absent, the plain success string is used.
                    String sDOC_ID = dataObject.optString("docId", "");

                    String message = "";
                    if ("".equals(sDOC_ID))
                        message = getString(R.string.string_success);//過帳成功
                    else
                        message = getString(R.string.string_message_success_doc_id) + sDOC_ID;//過帳成功(單號：XXXXXXXX)

                    // Any print message is added on a new line after a CRLF.
                    if (!"".equals(returnObject.printMessage))
                        message += "\r\n" + returnObject.printMessage;

                    new AlertDialog.Builder(getActivity()).setTitle(information)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The screen is left only when the user presses OK, so the
                                    // document number stays visible until then.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to undo the bill through the completeHH7 method with type UNDO_HH7MAS. It
     * sends the bill key, app code and user id but no date.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url;
                String method = "completeHH7";
                url += method;

                JSONObject httpObject = new JSONObject();
                JSONObject httpData = new JSONObject();
                httpData.put("type", "UNDO_HH7MAS");
                httpData.put("recKey", hh7MasBill.sREC_KEY);
                httpData.put("appCode", hh7MasBill.sAPP_CODE);
                httpData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                httpObject.put("data", httpData);

                String data = httpObject.toString();
                String result = HttpClient.invoke(url, data);
                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = object;

                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = ex.getMessage();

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
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On failure the screen is redrawn from the unchanged bill and focus returns to
                // the scan field.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();

                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_success);//復原成功
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    // On success the screen is left at once after the toast, with no dialog to
                    // confirm.
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if (txtInput != null) ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

}
