/*
 * Edits the detail rows under the current line of a bill (HH7_MAS): it shows the current row's
 * batch ids and quantity, steps between rows, adds and deletes rows, and changes a row's batch ids
 * or quantity. Every change follows the same path: a key press or button click runs a modify or
 * new or delete method, which checks the input and starts an AsyncTask. The task builds SQL or
 * JSON from the bill and posts it with HttpClient to a path under
 * epbApplication.m_epbSetting.m_url. Only when the reply status is "S" does the matching complete
 * method update the bill in memory, after which showInfo redraws the screen. The bill is the
 * shared state for all of this; it survives recreation through the saved instance state.
 */
package com.bririren.epb_handheld.autonfgrwo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosting activity must implement OnFragmentInteractionListener, or onAttach throws. The
 * navigation and the edit buttons all come back to onClick through this class.
 */
public class AutonFgrwoEditBatchFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the bill and onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * NewItemDtlAsyncTask resets this to false on every exit from its onPostExecute, whether or
     * not the request succeeded.
     */
    private boolean running = false;
    public boolean bSCAN_FLG = false;
    /**
     * Supplies m_epbSetting.m_url, the base address every request here is built on. newInstance
     * sets it directly; onCreate takes it from the activity when the system recreated the fragment
     * through the no-arg constructor.
     */
    private EpbApplication epbApplication;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * The document being edited. m_Line is its current line, m_Line.m_Line_Dtl_List holds that
     * line's detail rows, and m_Line.m_Line_Dtl is the current row; every handler below reads and
     * changes the bill through these.
     */
    private HH7_MAS bill;
    private OnFragmentInteractionListener mListener;

    /**
     * Holds one task per kind of request. Starting a new request of the same kind first calls
     * cancel(true) on the previous task, so only the latest of each kind is meant to finish.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;

    /**
     * APP_CODE and HH_TYPE go both into the arguments bundle, which survives recreation, and
     * straight into the fields. epbApplication and bill are only set on the instance, so after
     * recreation they come from the activity and the saved state instead.
     */
    public static AutonFgrwoEditBatchFragment newInstance(String APP_CODE, String HH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        AutonFgrwoEditBatchFragment fragment = new AutonFgrwoEditBatchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment. Any setup
     * must therefore go through newInstance or the lifecycle methods.
     */
    public AutonFgrwoEditBatchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read back on every creation, so the codes are restored even when the
        // fields set by newInstance are lost.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
            sHH_TYPE = getArguments().getString(ARG_PARAM2);
        }
        // The field is null only when the system built this fragment without newInstance; the
        // application object of the host activity then stands in.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }

        // On first creation there is no saved state, and the bill passed to newInstance is kept.
        // After recreation the saved copy replaces it.
        if (savedInstanceState != null){
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autonfgrwo_fragment_edit_batch, container, false);

        // txtSTK_ID is display only; showInfo fills it from the current line.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        // Done, Send, or a hardware Enter key-up in the quantity field all submit it through
        // modifySTK_QTY. Returning true consumes the action so the keyboard does not also act on
        // it.
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRet = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    modifySTK_QTY();
                    bRet = true;
                } else if (actionId == EditorInfo.IME_ACTION_SEND) {
                    modifySTK_QTY();
                    bRet = true;
                } else if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                    modifySTK_QTY();
                    bRet = true;
                }
                return bRet;
            }
        });

        // Also catches an Enter that arrives as a raw key event rather than an editor action. Only
        // ACTION_UP submits, so the key-down of the same press does not trigger a second call.
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bRet = false;

                if (KeyEvent.KEYCODE_ENTER == keyCode &&  event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    bRet = true;
                }
                return bRet;
            }
        });

        // Unit and source-quantity fields are read-only; their text comes from the current line in
        // showInfo.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);

        // Same submit rules as the quantity field, but calling modifyBATCH_ID1. showInfo leaves
        // this field disabled unless the line's sBATCH1_CONT_FLG is "Y" and a current row exists.
        EditText txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
        txtBATCH_ID1.setSelectAllOnFocus(true);
        txtBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRet = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    modifyBATCH_ID1();
                    bRet = true;
                } else if (actionId == EditorInfo.IME_ACTION_SEND) {
                    modifyBATCH_ID1();
                    bRet = true;
                } else if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                    modifyBATCH_ID1();
                    bRet = true;
                }
                return bRet;
            }
        });

        txtBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bRet = false;

                if (KeyEvent.KEYCODE_ENTER == keyCode &&  event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_ID1();
                    bRet = true;
                }
                return bRet;
            }
        });

        // Mirrors the first batch field for the second batch id; showInfo enables it only when
        // sBATCH2_CONT_FLG is "Y".
        EditText txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
        txtBATCH_ID2.setSelectAllOnFocus(true);
        txtBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRet = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    modifyBATCH_ID2();
                    bRet = true;
                } else if (actionId == EditorInfo.IME_ACTION_SEND) {
                    modifyBATCH_ID2();
                    bRet = true;
                } else if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                    modifyBATCH_ID2();
                    bRet = true;
                }
                return bRet;
            }
        });

        txtBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bRet = false;

                if (KeyEvent.KEYCODE_ENTER == keyCode &&  event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_ID2();
                    bRet = true;
                }
                return bRet;
            }
        });

        // All seven buttons share this fragment as listener; onClick tells them apart by view id.
        Button btnFirst = (Button)view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button)view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnNew = (Button)view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

        Button btnDelete = (Button)view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The new view is not yet attached to the activity at this point, so
        // getActivity().findViewById would not find its fields. showInfo therefore gets the view
        // to search in.
        showInfo(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Stores the whole bill, including its current line and row pointers, so a recreated
        // fragment resumes on the same row.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards the uri to the host activity only while attached, because mListener is null before
     * onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so the listener is never missing later in the fragment's
        // life.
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
        // Drops the reference so the detached activity is no longer called.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Each known button id runs one action; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        int iId = view.getId();

        if (iId == R.id.btnBack) {
            back();
        } else if (iId == R.id.btnFirst) {
            first();
        } else if (iId == R.id.btnPrevious) {
            previous();
        } else if (iId == R.id.btnNext) {
            next();
        } else if (iId == R.id.btnLast) {
            last();
        } else if (iId == R.id.btnNew) {
            newBatch();
        } else if (iId == R.id.btnDelete) {
            deleteBatch();
        }
    }

    private void setEnablement(boolean enable) {
    }

    /**
     * Pops the top back-stack entry of the activity's fragment manager, which returns to the
     * screen that added this one.
     */
    private void back() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * With no current line there are no rows to move through, so nothing happens. Otherwise the
     * line moves its current-row pointer and showInfo(null) redraws from the new m_Line_Dtl,
     * looking up the fields through the attached activity.
     */
    private void first() {
        if (null == bill.m_Line) return;

        bill.m_Line.fDetail_GetDtl_First();
        showInfo(null);
    }

    /**
     * Same guard as first; the line steps its pointer back one row before the redraw.
     */
    private void previous() {
        if (null == bill.m_Line) return;

        bill.m_Line.fDetail_GetDtl_Previous();
        showInfo(null);
    }

    /**
     * Same guard as first; the line steps its pointer forward one row before the redraw.
     */
    private void next() {
        if (null == bill.m_Line) return;

        bill.m_Line.fDetail_GetDtl_Next();
        showInfo(null);
    }

    /**
     * Same guard as first; the line moves its pointer to the last row before the redraw.
     */
    private void last() {
        if (null == bill.m_Line) return;

        bill.m_Line.fDetail_GetDtl_Last();
        showInfo(null);
    }

    /**
     * Builds a new detail row for the current line and asks the server to create it. The row joins
     * m_Line_Dtl_List only after the server returns its REC_KEY, in
     * NewItemDtlAsyncTask.onPostExecute.
     */
    private void newBatch() {
        EditText txtBATCH_ID1 = null;

        try {
            txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);

            // Without a current line there is nothing to attach a row to; focus returns to the
            // first batch field instead.
            if (null == bill.m_Line) {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            }

            HH7_LINE_DTL newDtl = new HH7_LINE_DTL();

            // Links the row to the bill through sMAIN_REC_KEY and to the current line through
            // sMAS_REC_KEY.
            newDtl.sMAIN_REC_KEY = bill.sREC_KEY;
            newDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;

            newDtl.iLINE_NO = 1;

            // A new row starts with zero quantity and copies the unit fields from its line, so
            // later quantity edits use the line's unit.
            newDtl.dSTK_QTY = BigDecimal.ZERO;

            newDtl.sUOM_ID = bill.m_Line.sUOM_ID;
            newDtl.sUOM = bill.m_Line.sUOM;
            newDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
            newDtl.dUOM_QTY = BigDecimal.ZERO;

            // Copies the line's batch and serial control flags onto the row, so the row follows
            // the same field rules as its line.
            newDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
            newDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
            newDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
            newDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
            newDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;

            if (newItemDtlAsyncTask != null) {
                newItemDtlAsyncTask.cancel(true);
            }
            // Passes findNew as false.
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(newDtl, false);
            newItemDtlAsyncTask.execute();
        }
        catch(Exception e) {
            // Any failure while building the row shows its message and takes focus away from the
            // batch field.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            ControlUtil.editTextLostFocus(txtBATCH_ID1);
        }
    }

    /**
     * Deletes the current row of the current line, and does nothing when there is no line or no
     * current row. The SQL comes from bill.startDeleteBATCH(), and the in-memory removal waits for
     * the server in DeleteItemDtlAsyncTask.
     */
    private void deleteBatch() {
        try {
            if (null == bill.m_Line) return;
            if (bill.m_Line.m_Line_Dtl == null) return;

            if (deleteItemDtlAsyncTask != null) {
                deleteItemDtlAsyncTask.cancel(true);
            }
            deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(bill.m_Line.m_Line_Dtl);
            deleteItemDtlAsyncTask.execute();
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Redraws every field from the bill. Fields are looked up in the given view during
     * onCreateView, or through the activity once attached. All fields are first cleared and both
     * batch fields disabled, then the line-level values are filled, then the current row's values.
     * A stale value therefore never remains when there is no line or no current row.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID = null;
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;
        EditText txtSTK_ID = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtSTK_QTY = null;
        EditText txtSRC_STK_QTY = null;
        EditText txtUOM_ID = null;

        if (view != null) {
            lblSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);

            txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
        }
        else {
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
        }

        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        txtBATCH_ID1.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);
        txtBATCH_ID2.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");

		/*
		 * MAS
		 */
        if (bill != null && bill.m_Line != null) {
            // Line-level values need only a current line; row-level values below also need a
            // current row.
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);

            // Shows picked total over source total; with dPICK_STK_QTY_TOTAL 3 and
            // dSRC_STK_QTY_TOTAL 10 the label reads "3/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);

            // One-based position of the current row in the list. Row at index 1 of four rows gives
            // "2/4"; if m_Line_Dtl is not in the list, indexOf returns -1 and the label reads
            // "0/4".
            lblINDEX.setText(String.valueOf(bill.m_Line.m_Line_Dtl_List.indexOf(bill.m_Line.m_Line_Dtl) + 1) + "/" + bill.m_Line.m_Line_Dtl_List.size());

            txtSTK_ID.setText(bill.m_Line.sSTK_ID);

            // Line quantity over the line's source quantity, using each BigDecimal's toString, so
            // a scale such as "5.00" shows as stored.
            txtSRC_STK_QTY.setText(bill.m_Line.dSTK_QTY.toString() + "/" + bill.m_Line.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
        }

		/*
		 * DTL
		 */
        if (bill != null && bill.m_Line != null && bill.m_Line.m_Line_Dtl != null) {
            // Batch fields become editable only when rows exist and the line's control flag for
            // that batch is exactly "Y"; any other flag value leaves them disabled.
            if (bill.m_Line.m_Line_Dtl_List.size() > 0) {
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
                    ControlUtil.setEditTextEnable(txtBATCH_ID1, true);
                }
                if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                    ControlUtil.setEditTextEnable(txtBATCH_ID2, true);
                }
            }

            // The quantity field shows the row's dSTK_QTY, which modifySTK_QTY later compares
            // against the typed value.
            txtBATCH_ID1.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
            txtBATCH_ID2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
            txtSTK_QTY.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
        }
    }

    /**
     * Sends a changed first batch id for the current row. Blank input keeps focus here, and an
     * unchanged value only moves focus onward; any other value starts ModifyBatchAsyncTask with
     * batch type 1.
     */
    private void modifyBATCH_ID1() {
        EditText txtBATCH_ID1 = null;

        try {
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);

            // With no line or no rows there is no row to update, so the typed text is wiped.
            if (null == bill.m_Line || 0 == bill.m_Line.m_Line_Dtl_List.size()) {
                txtBATCH_ID1.setText("");
                return;
            }

            String value = txtBATCH_ID1.getText().toString().trim();
            if ("".equals(value)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            }
            // An unchanged value is not resent. Focus moves on by the same rule used after a
            // successful save: to the second batch field when sBATCH2_CONT_FLG is "Y", otherwise
            // to the quantity field.
            if (value.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID1)) {
                if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }

            // A change still in flight for either batch field is cancelled, because both fields
            // share this one task slot.
            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            int BATCH_TYPE = 1;
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, BATCH_TYPE, value);
            modifyBatchAsyncTask.execute();
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            // The field may still be null if the lookup itself failed, hence the check before
            // removing focus.
            if (txtBATCH_ID1 != null) ControlUtil.editTextLostFocus(txtBATCH_ID1);
        }
    }

    /**
     * Same flow as modifyBATCH_ID1 for the second batch id, sent as batch type 2. Quantity is the
     * only field after it, so an unchanged value goes straight there.
     */
    private void modifyBATCH_ID2() {
        EditText txtBATCH_ID2 = null;
        try {
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);

            // With no line or no rows the typed text is cleared and nothing is sent.
            if (null == bill.m_Line || 0 == bill.m_Line.m_Line_Dtl_List.size()) {
                txtBATCH_ID2.setText("");
                return;
            }

            String value = txtBATCH_ID2.getText().toString().trim();
            if("".equals(value)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                return;
            }
            if(value.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID2)) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }

            // Shares the task slot with modifyBATCH_ID1, so this cancels a pending first-batch
            // change too.
            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            int BATCH_TYPE = 2;
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, BATCH_TYPE, value);
            modifyBatchAsyncTask.execute();
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            if (txtBATCH_ID2 != null) ControlUtil.editTextLostFocus(txtBATCH_ID2);
        }
    }

    /**
     * Sends a new quantity for the current row. It returns silently when the bill has no lines,
     * the line has no rows or there is no current row. Blank or non-numeric text shows a message
     * and keeps focus in the field.
     */
    private void modifySTK_QTY() {
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        if (0 == bill.m_Line_List.size()) return;
        if (0 == bill.m_Line.m_Line_Dtl_List.size()) return;
        if (bill.m_Line.m_Line_Dtl == null) return;

        String value = txtSTK_QTY.getText().toString().trim();
        if("".equals(value)) {
            String sMSG = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), sMSG, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }
        BigDecimal bigValue = BigDecimal.ZERO;
        try {
            // BigDecimal accepts forms such as "12", "1.50" or "1E3". Text like "abc" throws, and
            // the catch below reports it as an incorrect number.
            bigValue = new BigDecimal(value);
        }
        catch(Exception e) {
            String sMSG = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), sMSG, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        // compareTo ignores scale, so typing "2.0" over a stored 2 counts as no change and sends
        // nothing, whereas equals would treat them as different.
        if (bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(bigValue) == 0) return;

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // The typed value goes into the task; the SQL is built later by
        // bill.startModifyBATCH_STK_QTY on the worker thread.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(bigValue);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Replaces the content of batchstockinActivityRelativeLayout with a StringFragment showing the
     * message. It is added to the back stack, so Back returns to the screen that was there before.
     */
    private void showString(String sMessage) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sMessage);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Saves a row quantity in two phases. bill.startModifyBATCH_STK_QTY supplies the statements,
     * which are posted together to the executes path. Only after an "S" reply does
     * bill.completeModifyBATCH_STK_QTY apply the change in memory.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The base URL is followed directly by "executes", so m_url must end with whatever
                // separator the server expects.
                String epbUrl = epbApplication.m_epbSetting.m_url + "executes";

                // Runs on the worker thread, so anything the bill changes while building the
                // statements happens off the main thread.
                String[] sqls = bill.startModifyBATCH_STK_QTY(qty);

                JSONObject jinput = new JSONObject();
                JSONObject jdata = new JSONObject();
                JSONArray jsqls = new JSONArray();

                // Each statement is wrapped with a one-based index in array order. length() is
                // read before put, so the first statement gets 1 and the second 2.
                for (String sql: sqls) {
                    JSONObject jsql = new JSONObject();
                    jsql.put("sql", sql);
                    jsql.put("index", jsqls.length() + 1);
                    jsqls.put(jsql);
                }

                jdata.put("sqls", jsqls);
                jinput.put("data", jdata);

                String httpResult = HttpClient.invoke(epbUrl, jinput.toString());
                // A null or empty reply becomes a failure carrying the no-network message, rather
                // than an attempt to parse nothing.
                if (httpResult == null || "".equals(httpResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                // org.json's getString throws if "status" or "message" is missing. The catch below
                // turns that into a failure result with the exception's message.
                JSONObject joutput = new JSONObject(httpResult);
                String status = joutput.getString("status");
                status = EpbFunction.getString(status);

                String errmsg = joutput.getString("message");
                errmsg = EpbFunction.getString(errmsg);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = errmsg;
                epbReturnObject.object = joutput;

                return epbReturnObject;
            }
            catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request; the dialog is dismissed first thing in
            // onPostExecute and again in its catch.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            EditText txtSTK_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                // Any status other than exactly "S" counts as failure. The server's message is
                // shown, the bill is not completed and focus stays on the quantity field for
                // another try.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }

                // The in-memory update happens only after the server confirmed. A false return
                // shows the save-failure message even though the server reported success.
                boolean success = bill.completeModifyBATCH_STK_QTY();
                if (success) {
                    showInfo(null);
                }
                else {
                    String sMSG = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMSG, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Creates a row on the server through the newItemDtlHH7 path. The reply's data.REC_KEY becomes
     * the row's key before it is added to the current line.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final boolean findNew;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl, boolean findNew) {
            this.lineDtl = lineDtl;
            this.findNew = findNew;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String epbUrl = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";

                // The row's JSON comes from HH7_LINE_DTL.getItemDtlJson. STK_QTY_TEMP is added
                // beside it from the row's dSTK_QTY_TEMP.
                JSONObject jlineDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                jlineDtl.put("STK_QTY_TEMP", lineDtl.dSTK_QTY_TEMP);

                JSONObject jinput = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("lineDtl", jlineDtl);
                jinput.put("data", jdata);

                String httpResult = HttpClient.invoke(epbUrl, jinput.toString());
                // An empty reply is reported with the same no-network message as the other tasks.
                if (httpResult == null || "".equals(httpResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject joutput = new JSONObject(httpResult);
                String status = joutput.getString("status");
                status = EpbFunction.getString(status);
                String errmsg = joutput.getString("message");
                errmsg = EpbFunction.getString(errmsg);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = errmsg;
                epbReturnObject.object = joutput;

                return epbReturnObject;
            }
            catch (Throwable e) {
                String sMessage = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                // On failure the screen is redrawn from the unchanged bill and the new row is
                // dropped, so the list stays as it was.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    running = false;
                    return;
                }

                // A successful reply must carry data.REC_KEY. If it is missing, getJSONObject or
                // getString throws, the catch shows the message and the row is never added.
                JSONObject joutput = (JSONObject)result.object;
                JSONObject jData = joutput.getJSONObject("data");
                String sNewRecKey = jData.getString("REC_KEY");
                sNewRecKey = EpbFunction.getString(sNewRecKey);

                lineDtl.sREC_KEY = sNewRecKey;
                // The row is added before bill.fCalulate() runs, and showInfo follows both, so the
                // redraw reads the totals after the new row is included.
                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                bill.fCalulate();

                showInfo(null);
                running = false;
            }
            catch(Exception e) {
                running = false;

                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current row. The SQL comes from bill.startDeleteBATCH() and is posted as an
     * indexed batch to the executes path; bill.completeDeleteBATCH() removes it in memory only
     * after an "S" reply.
     */
    private class DeleteItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;

        private DeleteItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String epbUrl = epbApplication.m_epbSetting.m_url + "executes";

                // Statements come from the bill itself, not from the row held by this task, so
                // they reflect whatever row is current when the worker runs.
                String[] sqls = bill.startDeleteBATCH();

                JSONObject jinput = new JSONObject();
                JSONObject jdata = new JSONObject();
                JSONArray jsqls = new JSONArray();

                // Same one-based index numbering as in ModifyQtyAsyncTask.
                for (String sql: sqls) {
                    JSONObject jsql = new JSONObject();
                    jsql.put("sql", sql);
                    jsql.put("index", jsqls.length() + 1);
                    jsqls.put(jsql);
                }

                jdata.put("sqls", jsqls);
                jinput.put("data", jdata);

                String httpResult = HttpClient.invoke(epbUrl, jinput.toString());
                if (httpResult == null || "".equals(httpResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject joutput = new JSONObject(httpResult);
                String status = joutput.getString("status");
                status = EpbFunction.getString(status);

                String errmsg = joutput.getString("message");
                errmsg = EpbFunction.getString(errmsg);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = errmsg;
                epbReturnObject.object = joutput;

                return epbReturnObject;
            }
            catch (Throwable e) {
                String sMessage = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // On failure the screen is redrawn from the unchanged bill so the row still shows.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    return;
                }

                // A false return after a successful server reply shows the save-failure message
                // and leaves the screen as drawn.
                boolean success = bill.completeDeleteBATCH();
                if (success) {
                    showInfo(null);
                }
                else {
                    String sMSG = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMSG, Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Changes one batch id of a row. batchType picks the field (this fragment sends only 1 or 2)
     * and value is the trimmed new text. Unlike the other tasks, a single statement goes to the
     * execute path.
     */
    private class ModifyBatchAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final int batchType;
        private final String value;

        private ModifyBatchAsyncTask(HH7_LINE_DTL lineDtl, int batchType, String value) {
            this.lineDtl = lineDtl;
            this.batchType = batchType;
            this.value = value;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String epbUrl = epbApplication.m_epbSetting.m_url + "execute";

                // The line, not the bill, builds the statement, and completeModifyBATCH_ID on the
                // same line applies it after success.
                String sql = bill.m_Line.startModifyBATCH_ID(batchType, value);

                JSONObject jinput = new JSONObject();
                JSONObject jdata = new JSONObject();
                // The lone statement goes under data.sql as a plain string, not wrapped in an
                // indexed array as on the executes path.
                jdata.put("sql", sql);
                jinput.put("data", jdata);

                String httpResult = HttpClient.invoke(epbUrl, jinput.toString());
                if (httpResult == null || "".equals(httpResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject joutput = new JSONObject(httpResult);
                String status = joutput.getString("status");
                status = EpbFunction.getString(status);
                String errmsg = joutput.getString("message");
                errmsg = EpbFunction.getString(errmsg);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = errmsg;
                epbReturnObject.object = joutput;

                return epbReturnObject;
            }
            catch (Throwable e) {
                String sMessage = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject result) {
            EditText txtSTK_QTY = null;
            EditText txtBATCH_ID1 = null;
            EditText txtBATCH_ID2 = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
                txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);

                // On failure focus goes back to the field that was edited, so the user can correct
                // it; any other batchType leaves focus alone.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    if (1 == batchType) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                    else if (2 == batchType) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                    return;
                }

                // On success the screen is redrawn first, because showInfo resets the batch
                // fields' enablement, and focus is moved only after that.
                boolean success = bill.m_Line.completeModifyBATCH_ID(batchType, value);
                if (success) {
                    showInfo(null);

                    // 1 and 2 are the batch fields, 3 and 4 further batches, 5 the serial number
                    switch (batchType) {
                        // Matches the unchanged-value rule in modifyBATCH_ID1: the second batch
                        // field comes next only when its flag is "Y".
                        case 1:
                            if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                            }
                            else {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            }
                            break;
                        case 2:
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                            break;
                        // Types 3 and 4 leave focus where it is.
                        case 3:
                            break;
                        case 4:
                            break;
                        case 5:
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                            break;
                    }
                }
                else {
                    // The server accepted the change but the line did not apply it. The message is
                    // shown and focus returns to the edited field.
                    String sMSG = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMSG, Toast.LENGTH_LONG).show();
                    if (1 == batchType) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                    else if (2 == batchType) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                }
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                // The fields may still be null if the exception came before their lookup, hence
                // the checks before refocusing.
                if (1 == batchType) {
                    if (txtBATCH_ID1 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                }
                else if (2 == batchType) {
                    if (txtBATCH_ID2 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }
}
