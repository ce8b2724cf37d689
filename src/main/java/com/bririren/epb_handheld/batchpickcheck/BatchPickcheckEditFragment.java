/*
 * Drives the line-by-line pick check screen for one HH7_MAS document. It shows the line the bill's
 * cursor (m_Line) points to and lets the user move that cursor. Scanning a PLU finds a line and
 * marks it picked, and the user can edit the quantity, remark, first batch id and its REF1. Every
 * edit follows the same path: a check on the UI thread against the in-memory line, then an
 * AsyncTask that gets statement text from the bill (or builds a JSON body) and posts it to a
 * server endpoint, then, only on status S, a complete... call that updates the model, followed by
 * showInfo to redraw and a focus move. The shared running flag lets only one such edit run at a
 * time, and every exit from an edit path must clear it. Complete and undo confirm with a dialog
 * first and leave the screen by popping the back stack on success.
 */
package com.bririren.epb_handheld.batchpickcheck;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and the pick checkbox; the text fields get
 * anonymous editor and key listeners set up in onCreateView.
 */
public class BatchPickcheckEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the serialized bill and onCreate reads it
     * back.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * The document being checked: m_Line is the current line and m_Line_List holds all lines. The
     * handlers, the redraw and the background tasks all read and change this one object. Several
     * tasks read bill.m_Line when they run rather than when they were created, so moving the
     * cursor while a request is out changes which line they act on.
     */
    private HH7_MAS bill;
    /**
     * Single busy flag shared by the edit paths (batch id, REF1, quantity, pick flag, remark,
     * complete, undo). Each path sets it before starting and returns at once if it is already set,
     * so a second Enter or click while a request is out is dropped. Every early return, dialog
     * dismissal and task completion must clear it, or all later edits stay blocked. PLU lookup
     * neither checks nor sets it.
     */
    private boolean running = false;
    /**
     * When true, focus always goes back to the scan field after a line is marked picked, instead
     * of moving on to the batch id or quantity field.
     */
    public boolean bSCAN_FLG = false;
    /**
     * Whether the quantity field may be edited. When false, onCreateView disables the field,
     * showInfo never re-enables it, and an empty scan does not move focus to it.
     */
    public boolean bCHANGE_QTY_FLG = true;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Store and warehouse values are not used on this screen except to hand them to the batch
     * fragment in showBatch; of these four, only sSTORE_ID is saved and restored with the instance
     * state.
     */
    public  String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * Comes from newInstance, or from the activity's application in onCreateView when the
     * framework rebuilt the fragment without it. Supplies the server base URL, the current user
     * and the pickFlg setting.
     */
    private EpbApplication epbApplication;

    /**
     * The last instance of each task type is kept so that a new request of the same type first
     * cancels the previous one; AsyncTask then calls onCancelled instead of onPostExecute for the
     * cancelled task.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;
    private ModifyBatchRef1AsyncTask modifyBatchRef1AsyncTask = null;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The values go straight into fields, not into the arguments bundle, so they are lost if the
     * framework recreates the fragment. onCreate restores only what onSaveInstanceState wrote, and
     * onCreateView re-fetches epbApplication.
     */
    public static BatchPickcheckEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        BatchPickcheckEditFragment fragment = new BatchPickcheckEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    public BatchPickcheckEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, restores the bill and the flags. Each getBoolean/getString default is the
        // current field value, so a missing key leaves the field unchanged.
        if (savedInstanceState != null) {
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            bCHANGE_QTY_FLG = savedInstanceState.getBoolean("bCHANGE_QTY_FLG", bCHANGE_QTY_FLG);
            sSTORE_ID = savedInstanceState.getString("sSTORE_ID", sSTORE_ID);
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.batchpickcheck_fragment_edit, container, false);

        // Scan field: it takes focus first and selects its whole text on focus, so the next scan
        // replaces the previous code instead of appending to it.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Both the soft keyboard's Done/Send action and an Enter key release run findPLU.
        // Returning true consumes the event so no newline is inserted; any other key returns false
        // and is handled normally.
        txtInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    findPLU();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The descriptive fields are display-only; showInfo fills them from the current line.
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // The quantity field starts disabled when changes are not allowed. showInfo also locks it
        // for a line that has more than one batch detail.
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        if (!bCHANGE_QTY_FLG) {
            ControlUtil.setEditTextEnable(txtSTK_QTY, false);
        } else {
            txtSTK_QTY.setSelectAllOnFocus(true);
        }
        // Done/Send or Enter in the quantity field runs modifySTK_QTY, which validates the value
        // and saves it.
        txtSTK_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    modifySTK_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        EditText txtEXCESS_QTY = (EditText) view.findViewById(R.id.txtEXCESS_QTY);
        ControlUtil.setEditTextEnable(txtEXCESS_QTY, false);

        EditText txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
        ControlUtil.setEditTextEnable(txtBIN_ID, false);

        EditText txtPACK_QTY = (EditText) view.findViewById(R.id.txtPACK_QTY);
        ControlUtil.setEditTextEnable(txtPACK_QTY, false);

        // Remark, batch id and REF1 each save on Done/Send or Enter release, through modifyREMARK,
        // findBATCH_ID1 and modifyBATCH_REF1 respectively.
        final EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyREMARK();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Editable only in the single-batch-id case that showInfo detects. Entering a value here
        // either creates the line's first batch detail or changes the existing one.
        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        txtBATCH_ID1.setSelectAllOnFocus(true);
        txtBATCH_ID1.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    findBATCH_ID1();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findBATCH_ID1();
                    return true;
                } else {
                    return false;
                }
            }
        });

        EditText txtREF1 = (EditText) view.findViewById(R.id.txtREF1);
        txtREF1.setSelectAllOnFocus(true);
        txtREF1.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_REF1();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtREF1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_REF1();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // All navigation and action buttons route to onClick below.
        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnBATCH = (Button) view.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);

        Button btnStockEnquiry = (Button) view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // The pick checkbox is clickable only when the application's pickFlg setting is on;
        // otherwise the pick flag changes only through a matching scan.
        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // Must run before the line below reads m_epbSetting, because a fragment rebuilt by the
        // framework never went through newInstance.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Passes the inflated view because it is not yet attached to the activity, so lookups
        // through getActivity() would not find its children.
        showInfo(view);
        return view;
    }

    /**
     * Writes the bill, both flags and sSTORE_ID, which is exactly what onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
        outState.putBoolean("bCHANGE_QTY_FLG", bCHANGE_QTY_FLG);
        outState.putString("sSTORE_ID", sSTORE_ID);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; any other host makes attach
     * throw a RuntimeException.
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnFirst) {
            first();
        } else if (id == R.id.btnPrevious) {
            previous();
        } else if (id == R.id.btnNext) {
            next();
        } else if (id == R.id.btnLast) {
            last();
        } else if (id == R.id.chkPICK_FLG) {
            // The checkbox has already toggled when the click arrives, so isChecked gives the
            // requested new state. Passing clickFlg true makes focus return to the scan field
            // afterwards.
            CheckBox chkPICK_FLG = ((CheckBox) getActivity().findViewById(R.id.chkPICK_FLG));
            modifyPICK_FLG(chkPICK_FLG.isChecked(), true);
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        } else if (id == R.id.btnBATCH) {
            showBatch();
        } else if (id == R.id.btnStockEnquiry) {
            // Stock enquiry opens only when the bill has lines and the current line has a
            // non-empty PLU id, which is passed to the new activity as PLU_ID_INPUT.
            if (bill != null && bill.m_Line_List.size() > 0 &&
                    !"".equals(bill.m_Line.sPLU_ID)) {
                Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Pops this fragment off the back stack, returning to the screen shown before it.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation methods move the bill's cursor and redraw using the activity's views;
     * with no bill they do nothing. What happens at either end of the list is decided inside
     * HH7_MAS.
     */
    private void first() {
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Replaces the activity container with the detail list for the same bill and adds the step to
     * the back stack, so Back returns here.
     */
    private void detail() {
        BatchPickcheckDetailFragment fragment = BatchPickcheckDetailFragment.newInstance(epbApplication, bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpickcheckActivityRelativeLayout, fragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Works like detail but opens the batch editor, and also forwards the store and warehouse
     * fields, which that fragment's newInstance does not take.
     */
    private void showBatch() {
        BatchPickcheckEditBatchFragment fragment = BatchPickcheckEditBatchFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
        fragment.sSTORE_ID = sSTORE_ID;
        fragment.sSTORE_NAME = sSTORE_NAME;
        fragment.sWH_ID = sWH_ID;
        fragment.sWH_NAME = sWH_NAME;
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpickcheckActivityRelativeLayout, fragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws the whole screen from bill.m_Line. With a view, it looks up children in that view
     * (used during onCreateView); with null, it looks them up in the activity (every later call).
     * It first blanks every field and disables the batch editors, then fills them for the current
     * line, so nothing from the previously shown line is left on screen.
     */
    private void showInfo(View v) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;

        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtEXCESS_QTY;
        EditText txtUOM_ID;
        EditText txtBIN_ID;
        EditText txtPACK_QTY;
        EditText txtREMARK;
        CheckBox chkPICK_FLG;
        CheckBox chkBATCH_FLG;
        Button btnBATCH;

        EditText txtBATCH_ID1;
        EditText txtREF1;

        if (v != null) {
            lblSRC_DOC_ID = (TextView) v.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) v.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) v.findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) v.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) v.findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText) v.findViewById(R.id.txtBATCH_ID1);
            txtREF1 = (EditText) v.findViewById(R.id.txtREF1);
            txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) v.findViewById(R.id.txtSRC_STK_QTY);
            txtEXCESS_QTY = (EditText) v.findViewById(R.id.txtEXCESS_QTY);
            txtUOM_ID = (EditText) v.findViewById(R.id.txtUOM_ID);
            txtBIN_ID = (EditText) v.findViewById(R.id.txtBIN_ID);
            txtPACK_QTY = (EditText) v.findViewById(R.id.txtPACK_QTY);
            txtREMARK = (EditText) v.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) v.findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) v.findViewById(R.id.chkBATCH_FLG);
            btnBATCH = (Button) v.findViewById(R.id.btnBATCH);

        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtEXCESS_QTY = (EditText) getActivity().findViewById(R.id.txtEXCESS_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            txtPACK_QTY = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) getActivity().findViewById(R.id.chkBATCH_FLG);
            btnBATCH = (Button) getActivity().findViewById(R.id.btnBATCH);
        }

        // Resets to a neutral state. The batch button, the batch fields and the quantity lock are
        // turned back on below only when the current line needs them.
        btnBATCH.setEnabled(false);
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");

        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        txtBATCH_ID1.setText("");
        ControlUtil.setEditTextEnable(txtREF1, false);
        txtREF1.setText("");
        txtSTK_QTY.setText("");
        // Lifts any quantity lock left by a previous multi-detail line; when quantity changes are
        // off, the field stays disabled.
        if (bCHANGE_QTY_FLG) {
            ControlUtil.setEditTextEnable(txtSTK_QTY, true);
        }
        txtSRC_STK_QTY.setText("");
        txtEXCESS_QTY.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID.setText("");
        txtPACK_QTY.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        chkBATCH_FLG.setChecked(false);

        if (bill != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // The header shows the picked total over the source total, for example 7/10 when 7 of
            // 10 units have been picked across the document.
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" +
                    bill.dSRC_STK_QTY_TOTAL);
            // Shows position/picked count/line count. With the cursor on the third of 12 lines and
            // iPICK_ITEM_TOTAL at 5, this reads 3/5/12. A cursor that is not in the list makes
            // indexOf return -1, so the position shows 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }

        if (bill != null && bill.m_Line != null) {
            final EditText txtPLU_ID_FINAL = txtPLU_ID;
            // Field values are posted to each view's queue rather than set directly, so they apply
            // after the blanking above. Each runnable reads bill.m_Line when it runs, not when it
            // was posted, so it shows whichever line is current at that moment.
            txtPLU_ID.post(new Runnable() {
                public void run() {
                    txtPLU_ID_FINAL.setText(bill.m_Line.sPLU_ID);
                }
            });
            final EditText txtSTK_ID_FINAL = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID_FINAL.setText(bill.m_Line.sSTK_ID);
                }
            });
            final EditText txtNAME_FINAL = txtNAME;
            txtNAME.post(new Runnable() {
                public void run() {
                    txtNAME_FINAL.setText(bill.m_Line.sNAME);
                }
            });
            final EditText txtSTK_QTY_FINAL = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                public void run() {
                    txtSTK_QTY_FINAL.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            final EditText txtSRC_STK_QTY_FINAL = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                public void run() {
                    txtSRC_STK_QTY_FINAL.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            final EditText txtEXCESS_QTY_FINAL = txtEXCESS_QTY;
            txtEXCESS_QTY.post(new Runnable() {
                public void run() {
                    txtEXCESS_QTY_FINAL.setText(bill.m_Line.dEXCESS_QTY.toString());
                }
            });
            final EditText txtUOM_ID_FINAL = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_ID_FINAL.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });
            final EditText txtBIN_ID_FINAL = txtBIN_ID;
            txtBIN_ID.post(new Runnable() {
                public void run() {
                    txtBIN_ID_FINAL.setText(bill.m_Line.sBIN_ID);
                }
            });
            final EditText txtPACK_QTY_FINAL = txtPACK_QTY;
            txtPACK_QTY.post(new Runnable() {
                public void run() {
                    // A zero pack quantity leaves the field blank instead of showing 0.
                    if (bill.m_Line.dPACK_QTY.compareTo(BigDecimal.ZERO) != 0) {
                        txtPACK_QTY_FINAL.setText(bill.m_Line.dPACK_QTY.toString());
                    }
                }
            });
            final EditText txtREMARK_FINAL = txtREMARK;
            txtREMARK.post(new Runnable() {
                public void run() {
                    txtREMARK_FINAL.setText(bill.m_Line.sREMARK);
                }
            });

            // Picked lines are coloured yellow when the picked quantity differs from the source
            // quantity (for example 8 against 10) and green when they are equal; unpicked lines
            // are white. compareTo is used, so 10 and 10.00 count as equal.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLG_FINAL;
                chkPICK_FLG_FINAL = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG_FINAL.setChecked(true);
                    }
                });
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (v != null) {
                        v.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_batchpickcheck_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (v != null) {
                        v.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_batchpickcheck_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                final CheckBox chkPICK_FLG_FINAL = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG_FINAL.setChecked(false);
                    }
                });
                if (v != null) {
                    v.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_batchpickcheck_edit).setBackgroundColor(Color.WHITE);
                }
            }

            // A line is batch-controlled when any of the four batch flags or the serial flag is Y;
            // for such a line the batch button and the batch checkbox are turned on.
            if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH2_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH3_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH4_CONT_FLG) || "Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                final CheckBox chkBATCH_FLG_FINAL = chkBATCH_FLG;
                // Only the pure batch-1 case (batch 1 Y and the others exactly N) allows editing
                // the batch id on this screen. With no detail yet, a new id can be typed; with
                // exactly one detail, the id and its REF1 can both be changed. A null flag fails
                // the N test, so such a line leaves both fields locked.
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) && "N".equals(bill.m_Line.sBATCH2_CONT_FLG) && "N".equals(bill.m_Line.sBATCH3_CONT_FLG) && "N".equals(bill.m_Line.sBATCH4_CONT_FLG) && "N".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    if (bill.m_Line.m_Line_Dtl_List.size() == 0 ||
                            bill.m_Line.m_Line_Dtl_List.size() == 1) {
                        ControlUtil.setEditTextEnable(txtBATCH_ID1, true);
                    }
                    if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                        ControlUtil.setEditTextEnable(txtREF1, true);
                    }
                }
                // With several batch details, the quantity field is locked on this screen whatever
                // bCHANGE_QTY_FLG says.
                if (bill.m_Line.m_Line_Dtl_List.size() > 1) {
                    ControlUtil.setEditTextEnable(txtSTK_QTY, false);
                }

                // Shows the batch id and REF1 of the line's current detail, m_Line_Dtl.
                if (bill.m_Line.m_Line_Dtl_List.size() >= 1) {
                    final EditText txtBATCH_ID1_FINAL = txtBATCH_ID1;
                    txtBATCH_ID1.post(new Runnable() {
                        public void run() {
                            txtBATCH_ID1_FINAL.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                        }
                    });
                    final EditText txtREF1_FINAL = txtREF1;
                    txtREF1.post(new Runnable() {
                        public void run() {
                            txtREF1_FINAL.setText(bill.m_Line.m_Line_Dtl.sREF1);
                        }
                    });
                }
                btnBATCH.setEnabled(true);

                chkBATCH_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLG_FINAL.setChecked(true);
                    }
                });
            } else {
                btnBATCH.setEnabled(false);

                final CheckBox chkBATCH_FLG_FINAL = chkBATCH_FLG;
                chkBATCH_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLG_FINAL.setChecked(false);
                    }
                });
            }
        }
    }

    /**
     * Handles a scanned or typed PLU. Empty input only moves focus: to quantity when a line is
     * shown and changes are allowed, otherwise back to the scan field. Otherwise the bill's own
     * lines are searched first; on a hit the cursor moves there, the screen is redrawn and the
     * line is marked picked. A miss goes to the server to resolve the PLU to a stock item. Any
     * exception, including one from a null bill, is shown as a toast and focus leaves the scan
     * field.
     */
    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

            String sPLU_ID_Input = txtInput.getText().toString().trim();
            if ("".equals(sPLU_ID_Input)) {
                if (bill.m_Line != null) {
                    if (bCHANGE_QTY_FLG) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } else {
                if (bill.findPLU(sPLU_ID_Input)) {
                    showInfo(null);
                    // If another edit still holds running, this call returns without marking the
                    // line.
                    modifyPICK_FLG(true, false);
                } else {
                    // Neither checks nor sets running, so a lookup can start while another edit is
                    // in flight; a lookup still pending is cancelled and replaced.
                    if (findPLUAsyncTask != null) {
                        findPLUAsyncTask.cancel(true);
                    }
                    findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID_Input);
                    findPLUAsyncTask.execute();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Saves the first batch id typed for the current line. Empty input, or having no current line,
     * only returns focus to the scan field. A line with no batch details gets a new detail created
     * on the server; otherwise batch id 1 of the current detail is changed. running stays set
     * until the task's onPostExecute clears it.
     */
    private void findBATCH_ID1() {
        EditText txtInput = null;

        try {
            if (running) {
                return;
            }
            running = true;

            EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            String sBATCH_ID1 = txtBATCH_ID1.getText().toString().trim();
            if ("".equals(sBATCH_ID1)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                }
            } else {
                // Clears the typed text, because there is no line for it to belong to.
                if (bill.m_Line == null) {
                    txtBATCH_ID1.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                } else if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                    // The new detail copies the line's quantity, unit and batch-control flags and
                    // is numbered 1, since the list is empty. Its REC_KEY is filled in from the
                    // server reply in NewItemDtlAsyncTask.
                    HH7_LINE_DTL lineDtl = new HH7_LINE_DTL();
                    lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
                    lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                    lineDtl.iLINE_NO = 1;
                    lineDtl.dSTK_QTY = bill.m_Line.dSTK_QTY;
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
                    if (newItemDtlAsyncTask != null) {
                        newItemDtlAsyncTask.cancel(true);
                    }
                    newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl);
                    newItemDtlAsyncTask.execute();
                } else {
                    if (modifyBatchAsyncTask != null) {
                        modifyBatchAsyncTask.cancel(true);
                    }
                    // Batch type 1 selects batch id 1 in the line's
                    // startModifyBATCH_ID/completeModifyBATCH_ID pair.
                    modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 1, sBATCH_ID1);
                    modifyBatchAsyncTask.execute();
                }
            }
        } catch (Exception e) {
            // No task was started on this path, so running must be cleared here.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
            running = false;
        }
    }

    /**
     * Saves REF1 of the line's only batch detail. Having zero or several details, or entering a
     * value equal to the stored one, skips the server and just returns focus. The text is not
     * trimmed, so added spaces count as a change.
     */
    private void modifyBATCH_REF1() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

        if (bill.m_Line == null ||
                bill.m_Line.m_Line_Dtl_List.size() != 1) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String sREF1_Input = txtREF1.getText().toString();
        if (sREF1_Input.equals(bill.m_Line.m_Line_Dtl.sREF1)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        if (modifyBatchRef1AsyncTask != null) {
            modifyBatchRef1AsyncTask.cancel(true);
        }
        modifyBatchRef1AsyncTask = new ModifyBatchRef1AsyncTask(sREF1_Input);
        modifyBatchRef1AsyncTask.execute();

    }

    /**
     * Validates the typed quantity and saves it. The checks run in this order: empty, too long,
     * not a number, negative, above QTY_MAX_VALUE, unchanged, above the line's source quantity.
     * Each failure shows a message, keeps focus on the field and clears running.
     */
    private void modifySTK_QTY() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        // A non-empty list is taken to mean m_Line is set; m_Line is read without a null check
        // further down.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();

        if ("".equals(sSTK_QTY)) {
            String sMESSAGE = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMESSAGE, txtSTK_QTY);
            running = false;
            return;
        } else if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMESSAGE = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMESSAGE, txtSTK_QTY);
            running = false;
            return;
        }

        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        } catch (Exception e) {
            String sMESSAGE = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMESSAGE, txtSTK_QTY);
            running = false;
            return;
        }

        // Only negative values are rejected, so 0 is accepted.
        if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String sMESSAGE = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMESSAGE, txtSTK_QTY);
            running = false;
            return;
        } else if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMESSAGE = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMESSAGE, txtSTK_QTY);
            running = false;
            return;
        }

        // Re-entering the current quantity sends nothing and returns to the scan field; compareTo
        // treats 5 and 5.0 as equal here.
        if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // For example, with source quantity 10, typing 12 shows the over-quantity message followed
        // by [10], while 10 or less goes on to the server.
        if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String sMESSAGE = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), sMESSAGE, txtSTK_QTY);
            running = false;
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        modifyQtyAsyncTask.execute();

    }

    /**
     * Sets the current line's pick flag to Y (chkFlg true) or N. clickFlg is true for a checkbox
     * click and false for a scan match. When the line already has the requested flag, no request
     * is made; the scan field is only cleared and focus moved. A stored flag other than Y or N
     * never matches, so it always goes to the server.
     */
    private void modifyPICK_FLG(boolean chkFlg, boolean clickFlg) {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (("Y".equals(bill.m_Line.sPICK_FLG) && chkFlg) ||
                ("N".equals(bill.m_Line.sPICK_FLG) && !chkFlg)) {
            txtInput.setText("");
            // Focus after marking: scan mode or a checkbox click returns to the scan field.
            // Otherwise a pure batch-1 line goes to the batch id field when it has no detail yet,
            // to quantity (if editable) with one detail, and back to scanning with more. Other
            // batch-controlled lines go back to scanning, and lines without batch control go to
            // quantity.
            if (bSCAN_FLG || clickFlg) {
                ControlUtil.editTextGetFocus(txtInput);
            } else {
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH2_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH3_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH4_CONT_FLG) || "Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) && "N".equals(bill.m_Line.sBATCH2_CONT_FLG) && "N".equals(bill.m_Line.sBATCH3_CONT_FLG) && "N".equals(bill.m_Line.sBATCH4_CONT_FLG) && "N".equals(bill.m_Line.sSRN_CONT_FLG)) {
                        //BATCH ID 1
                        if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                        } else if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                            if (bCHANGE_QTY_FLG) {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            } else {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        } else {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        //BATCH
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    //STK_QTY
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            running = false;
            return;
        }
        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(chkFlg, clickFlg);
        modifyPICK_FLGAsyncTask.execute();

    }

    /**
     * Saves the remark exactly as typed, without trimming. An empty bill, or a remark equal to the
     * stored one, sends nothing; a null stored remark never equals the text, so in that case the
     * remark is always sent.
     */
    private void modifyREMARK() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String sREMARK = txtREMARK.getText().toString();

        if (sREMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();

    }

    /**
     * Asks the bill for a completion check code. Codes 1 and 5 block completion with an
     * information dialog. Codes 0, 2, 3 and 4 each choose the wording of a yes/no confirmation,
     * and any other code uses the plain confirmation. running stays set while a dialog is open.
     */
    private void complete() {
        if (running) {
            return;
        }
        running = true;

        String sTitle = getString(R.string.string_information);
        String sOk = getString(R.string.string_ok);

        int iCode = bill.fCompleteCheck2();
        // Code 1 shows the nothing-picked message and refuses completion.
        if (iCode == 1) {
            String sMessage = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create().show();
            running = false;
            return;
        } else if (iCode == 5) {
            String sMessage = getString(R.string.string_message_check_batch);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create().show();
            running = false;
            return;
        }

        String sMessage;
        if (iCode == 0) {
            sMessage = getString(R.string.string_message_want_complete);
        } else if (iCode == 2) {
            sMessage = getString(R.string.string_message_no_pick_want_complete);
        } else if (iCode == 3) {
            sMessage = getString(R.string.string_message_no_match_want_complete);
        } else if (iCode == 4) {
            sMessage = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            sMessage = getString(R.string.string_message_want_complete);
        }

        String CommonstrYES = getString(R.string.string_yes);
        String CommonstrNO = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(CommonstrYES,
                        new DialogInterface.OnClickListener() {
                            // Yes keeps running set; CompleteAsyncTask clears it in its finally
                            // block.
                            public void onClick(DialogInterface dialog, int which) {
                                if (completeAsyncTask != null) {
                                    completeAsyncTask.cancel(true);
                                }
                                completeAsyncTask = new CompleteAsyncTask(bill);
                                completeAsyncTask.execute();
                            }
                        })
                .setNegativeButton(CommonstrNO,
                        new DialogInterface.OnClickListener() {
                            // No dismisses the dialog and releases running without sending
                            // anything.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                running = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back, or a touch outside the dialog, also releases running; without this,
                    // every edit would stay blocked.
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create().show();
    }

    /**
     * Confirms, then posts an undo for the whole document. running is cleared by No, by cancelling
     * the dialog, or when UndoAsyncTask finishes.
     */
    private void undo() {
        if (running) {
            return;
        }
        running = true;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String CommonstrYES = getString(R.string.string_yes);
        String CommonstrNO = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(CommonstrYES,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (undoAsyncTask != null) {
                                    undoAsyncTask.cancel(true);
                                }
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }
                        })
                .setNegativeButton(CommonstrNO,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                running = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create().show();
    }

    private void setEnablement(boolean enabled) {
    }

    private void showString(String sINPUT) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, sINPUT);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpickcheckActivityRelativeLayout, fragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Creates the line's first batch detail on the server. HH7_LINE_DTL.getItemDtlJson serializes
     * the detail, which is posted as data.lineDtl to newItemDtlHH7. On success, the server's
     * data.REC_KEY is stored in the detail before the detail is added to the current line.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_LINE_DTL lineDtl;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        /**
         * Reply handling shared by every task here: the server answers with JSON holding status
         * and message, and status S means success. A null or empty reply becomes status F with the
         * no-network message. Any Throwable, including a JSON parse error, becomes F with its
         * message, so onPostExecute always receives a result object.
         */
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";
                JSONObject jsonLineDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                JSONObject jsonParam = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("lineDtl", jsonLineDtl);

                jsonParam.put("data", jsonData);

                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        /**
         * Shows the progress dialog before the request; onPostExecute dismisses it on every path,
         * including the catch.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtInput = null;
            EditText txtBATCH_ID1 = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);

                // On failure the screen is redrawn, so the batch field shows the stored state
                // again instead of the rejected text.
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                } else {
                    JSONObject jsonReturn = (JSONObject) rtnObj.object;
                    JSONObject jsonData = jsonReturn.getJSONObject("data");
                    String sRetREC_KEY = EpbFunction.getString(jsonData.getString("REC_KEY"));

                    lineDtl.sREC_KEY = sRetREC_KEY;

                    // The detail joins the line's list only after the server accepted it and
                    // returned its key.
                    bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                }
            } catch (Exception e) {
                running = false;
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtBATCH_ID1 != null) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Changes batch id 1 (batchType 1) of the current detail. The statement comes from
     * startModifyBATCH_ID and runs through the execute endpoint. On S, completeModifyBATCH_ID
     * applies the value to the model and focus moves on to quantity; a false return is shown as a
     * save failure, with focus back on the batch id.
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
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // Reads bill.m_Line on the worker thread, so it acts on whichever line is current
                // when the task runs.
                String sql = bill.m_Line.startModifyBATCH_ID(batchType, value);
                JSONObject jsonParam = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);
                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                rtnObj.iValue = batchType;
                rtnObj.sValue = value;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtBATCH_ID1 = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    running = false;
                } else {
                    if (bill.m_Line.completeModifyBATCH_ID(batchType, value)) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                        running = false;
                    } else {
                        String sFailure = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sFailure, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                        running = false;
                    }
                }
            } catch (Exception e) {
                running = false;
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtBATCH_ID1 != null) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Resolves a PLU that the bill's lines did not contain. Queries PLUMASALL through getData for
     * rows with that PLU id whose ORG_ID is the user's org or null, then uses the first row's
     * stock id and five attributes to find a matching line with bill.findSTK.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {

                // getData returns the matching rows under data.item.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = "select * from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                JSONObject jsonParam = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonParam.put("data", jsonData);

                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject jsonReturn = (JSONObject) rtnObj.object;
                    JSONObject data = jsonReturn.getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("item");
                    // No rows means the server does not know the PLU.
                    if (jsonArray.length() < 1) {
                        String sMESSAGE = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                        String sSTK_ID = jsonObj.optString("STK_ID", "");
                        String sSTKATTR1 = jsonObj.optString("STKATTR1", "");
                        String sSTKATTR2 = jsonObj.optString("STKATTR2", "");
                        String sSTKATTR3 = jsonObj.optString("STKATTR3", "");
                        String sSTKATTR4 = jsonObj.optString("STKATTR4", "");
                        String sSTKATTR5 = jsonObj.optString("STKATTR5", "");
                        // A hit moves the cursor and marks the line picked, as a direct scan
                        // would. A PLU the server knows but that is not on this document shows the
                        // no-match message.
                        if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                            showInfo(null);
                            modifyPICK_FLG(true, false);
                        } else {
                            String sMESSAGE = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a new quantity. startModifyBATCH1_STK_QTY returns several statements, which are sent
     * together to the executes endpoint. On S, completeModifyBATCH1_STK_QTY updates the model and
     * focus returns to scanning; if the request or the update fails, focus stays on quantity.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                String[] sqls = bill.startModifyBATCH1_STK_QTY(qty);
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                JSONArray jsonSqls = new JSONArray();
                // Each statement is wrapped as {sql, index}, with index counting from 1 in array
                // order; for example, two statements are sent as indexes 1 and 2.
                int iIndex = 0;
                for (String sql : sqls) {
                    JSONObject jSql = new JSONObject();
                    jSql.put("sql", sql);
                    jSql.put("index", ++iIndex);
                    jsonSqls.put(jSql);
                }
                jsonData.put("sqls", jsonSqls);
                jsonParam.put("data", jsonData);
                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtSTK_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    if (bill.completeModifyBATCH1_STK_QTY()) {
                        showInfo(null);
                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sFailure = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sFailure, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                // running is cleared in finally, so every path, including an exception, releases
                // it.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves the remark with one statement from startModifyREMARK through the execute endpoint;
     * completeModifyREMARK updates the model only after S.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyREMARK(remark);
                JSONObject jsonParam = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);
                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtREMARK = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    if (bill.completeModifyREMARK()) {
                        showInfo(null);
                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sFailure = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sFailure, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Writes the pick flag for the current line; the constructor turns chkFlg into Y or N.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final boolean clickFlg;

        private ModifyPICK_FLGAsyncTask(boolean chkFlg, boolean clickFlg) {
            if (chkFlg) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
            this.clickFlg = clickFlg;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The statement is built from bill.m_Line at run time.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject jsonParam = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);
                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The screen is redrawn before the focus decision, so the checkbox and
                    // background colour reflect the model even when the update reports failure.
                    boolean bFlag = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (bFlag) {
                        txtInput.setText("");
                        // Focus after a successful change: scan mode or a click returns to the
                        // scan field. A pure batch-1 line goes to the batch id with no detail, to
                        // quantity with one, and to the scan field with more; other batch lines go
                        // to the scan field, and non-batch lines go to quantity.
                        if (bSCAN_FLG || clickFlg) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH2_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH3_CONT_FLG) || "Y".equals(bill.m_Line.sBATCH4_CONT_FLG) || "Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) && "N".equals(bill.m_Line.sBATCH2_CONT_FLG) && "N".equals(bill.m_Line.sBATCH3_CONT_FLG) && "N".equals(bill.m_Line.sBATCH4_CONT_FLG) && "N".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                    //BATCH ID 1
                                    if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                    } else if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                                    } else {
                                        ControlUtil.editTextGetFocus(txtInput);
                                    }
                                } else {
                                    //BATCH
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            } else {
                                //STK_QTY
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            }
                        }
                    } else {
                        String sFailure = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sFailure, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Posts the completion request for the whole document to completeHH7B with the bill's key and
     * app code, the user id and printFlg N. On success, a dialog shows the success text, plus the
     * server's printMessage on a new line when it is not empty, and its OK pops this screen. On
     * failure, a dialog shows the server message and its OK returns focus to scanning.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "COMPLETE_HH7PICKCHECK");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("printFlg", "N");
                jsonParam.put("data", jsonData);
                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                // optString yields an empty string when printMessage is absent, which keeps the
                // success dialog to a single line.
                String printMessage = EpbFunction.getString(jsonStatus.optString("printMessage"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.printMessage = printMessage;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                String sInformation = getString(R.string.string_information);
                String sOk = getString(R.string.string_ok);
                if (!"S".equals(rtnObj.status)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(rtnObj.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    })
                            .create().show();
                } else {
                    String sMESSAGE = getString(R.string.string_success);
                    if (!"".equals(rtnObj.printMessage)) {
                        sMESSAGE += "\r\n" + rtnObj.printMessage;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(sMESSAGE)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().getFragmentManager().popBackStack();
                                        }
                                    })
                            .create().show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Posts UNDO_HH7MAS for the document to completeHH7. On S it shows a success toast and pops
     * this screen; otherwise it redraws and returns focus to scanning.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "UNDO_HH7MAS");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonParam.put("data", jsonData);
                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String sMESSAGE = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves REF1 of the current line's single detail through startModifyBATCH_REF1 and the execute
     * endpoint, and applies it locally with completeModifyBATCH_REF1 only after S.
     */
    private class ModifyBatchRef1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String ref1;

        private ModifyBatchRef1AsyncTask(String ref1) {
            this.ref1 = ref1;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.m_Line.startModifyBATCH_REF1(ref1);
                JSONObject jsonParam = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);

                String rtnStr = HttpClient.invoke(url, jsonParam.toString());
                if (rtnStr == null || "".equals(rtnStr)) {
                    EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }
                JSONObject jsonStatus = new JSONObject(rtnStr);
                String status = EpbFunction.getString(jsonStatus.getString("status"));
                String message = EpbFunction.getString(jsonStatus.getString("message"));
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = jsonStatus;
                return rtnObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = message;
                return rtnObj;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            EditText txtREF1 = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                if (!"S".equals(rtnObj.status)) {
                    Toast.makeText(getActivity(), rtnObj.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREF1);
                } else {
                    if (bill.m_Line.completeModifyBATCH_REF1(ref1)) {
                        showInfo(null);
                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sMESSAGE = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMESSAGE, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREF1);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREF1 != null) {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity must provide; onAttach rejects any host that does not.
         */
        void onFragmentInteraction(Uri uri);
    }
}
