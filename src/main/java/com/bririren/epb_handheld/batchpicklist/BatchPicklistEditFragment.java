/*
 * Drives the edit screen of a batch pick list: it shows the current line of an HH7_MAS bill and
 * lets the user scan a PLU to mark a line picked, and edit that line's picked quantity, remark,
 * first batch id and reference. Most edits validate on the UI thread, take SQL from the bill or
 * its line, send it in an AsyncTask, and only after status S call the matching complete method and
 * redraw through showInfo. The bill's current line is shared state, and buttons, F1/F2 keys and
 * scans move it. A running flag stops the batch, reference, quantity and undo actions from
 * starting twice.
 */
package com.bririren.epb_handheld.batchpicklist;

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
import android.util.Log;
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
import com.bririren.epb_handheld.common.AppUtil;
import com.bririren.epb_handheld.common.CommonInterface;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be hosted by an activity that implements OnFragmentInteractionListener (onAttach throws
 * otherwise) and that holds the batchpicklistActivityRelativeLayout container, which every screen
 * opened from here replaces. It also serves as the CommonInterface of the detail screen it opens.
 */
public class BatchPicklistEditFragment extends Fragment implements View.OnClickListener, CommonInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState serializes the bill and onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
     * while it is set.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Pick list being edited. The bill tracks its own current line (m_Line) and that line's
     * current detail (m_Line_Dtl), which every action and task here reads or changes. Navigation
     * and showInfo skip their work when it is null.
     */
    private HH7_MAS bill;
    private EpbApplication epbApplication;

    /**
     * Re-entry guard for findBATCH_ID1, modifyBATCH_REF1, modifySTK_QTY and undo. It is set before
     * the work starts and cleared on early returns or when the started task finishes, so a second
     * Enter or tap is ignored while a request is pending. findPLU, modifyPICK_FLG and modifyREMARK
     * do not check it.
     */
    private boolean running = false;
    /**
     * When true, a successful pick sends focus back to the scan input instead of to the quantity
     * or batch field.
     */
    public boolean bSCAN_FLG = false;
    /**
     * When true, a successful pick advances to the next line; it is checked before bSCAN_FLG.
     */
    public boolean bSCAN_NEXT = false;
    /**
     * Gates the batch controls in showInfo: when false, batch id, reference and the batch button
     * stay disabled whatever the line's batch flags say.
     */
    public boolean bBATCHCONT = true;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Allows a picked quantity above the line's source quantity in modifySTK_QTY; it is copied to
     * the detail and batch screens when they open.
     */
    public boolean bOVERQTY = false;

    /**
     * Store and warehouse context. sWH_ID filters the stock-bin query and, like sSTORE_ID,
     * survives recreation; all four values are handed to the batch screen.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * Caller that onReturn notifies; onCreate restores it from the target fragment when the caller
     * was a Fragment.
     */
    private CommonInterface commonInterface = null;

    /**
     * Holds the last task started of each kind, so starting a new one cancels the previous one of
     * the same kind. A cancelled AsyncTask does not run onPostExecute, so only the latest result
     * reaches the screen.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;
    private ModifyBatchRef1AsyncTask modifyBatchRef1AsyncTask = null;
    private QueryStkBinAsyncTask queryStkBinAsyncTask = null;

    /**
     * The framework recreates fragments through this constructor, so state after recreation comes
     * from onCreate and the saved bundle rather than from newInstance.
     */
    public BatchPicklistEditFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment by assigning fields directly instead of through the arguments bundle, so
     * these values exist only in this instance. When the caller is a Fragment it also becomes the
     * target fragment, which lets onCreate find the CommonInterface again after recreation; the
     * bill comes back from the saved state.
     */
    public static BatchPicklistEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, CommonInterface commonInterface, EpbApplication epbApplication, HH7_MAS bill) {
        BatchPicklistEditFragment fragment = new BatchPicklistEditFragment();
        fragment.setArguments(new Bundle());
        if (commonInterface instanceof Fragment) {
            fragment.setTargetFragment((Fragment) commonInterface, 0);
        }
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.commonInterface = commonInterface;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * Called by a screen that was given this fragment as its CommonInterface. It pops the top
     * back-stack entry, then passes the return on to this fragment's own caller, if there is one.
     */
    @Override
    public void onReturn() {
        back();
        if (commonInterface != null) {
            commonInterface.onReturn();
        }
    }

    /**
     * Reads the application object from the activity so that epbApplication is set even after
     * recreation. Only the scan flags, bOVERQTY, sWH_ID, sSTORE_ID and the bill come back from
     * saved state; the app code, handheld type and store and warehouse names keep their initial
     * empty values in a recreated instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (commonInterface == null && getTargetFragment() instanceof CommonInterface) {
            commonInterface = (CommonInterface) getTargetFragment();
        }
        if (savedInstanceState != null) {
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            bSCAN_NEXT = savedInstanceState.getBoolean("bSCAN_NEXT", bSCAN_NEXT);
            bBATCHCONT = savedInstanceState.getBoolean("bBATCHCONT", bBATCHCONT);
            bOVERQTY = savedInstanceState.getBoolean("bOVERQTY", bOVERQTY);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
            sSTORE_ID = savedInstanceState.getString("sSTORE_ID", sSTORE_ID);
            // Overrides the bill that newInstance assigned with the serialized copy.
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    /**
     * Maps the F1 and F2 keys to the previous and next line; other keys and a null event do
     * nothing. Fragment has no key callback of its own, so this runs only when something calls it.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
            previous();
        } else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
            next();
        }
    }

    /**
     * Inflates the layout and wires each editable field so that Enter submits it, whether it
     * arrives as the soft keyboard's Send or Done action or as a hardware Enter key-up. Read-only
     * fields are disabled, buttons go to onClick, and the screen is filled from the bill. The scan
     * input takes focus first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.batchpicklist_fragment_edit, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Enter on the scan input looks up the typed PLU. Both the editor-action listener and the
        // key listener route here, so either form of Enter is handled.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }

                return false;
            }
        });

        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up half of Enter submits; the key-down event returns false and
                // falls through to normal handling.
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        findPLU();
                        return true;
                    }
                }
                return false;
            }
        });

        // Item identity fields are display-only; showInfo fills them from the current line.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPLU_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTKATTR1), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTKATTR2), false);

        final EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Enter on the quantity field saves it through modifySTK_QTY. Select-all on focus lets a
        // new number replace the old one in a single entry.
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }

                return false;
            }
        });

        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modifySTK_QTY();
                        return true;
                    }
                }
                return false;
            }
        });

        // Unit, source quantity, bin and pack quantity are display-only.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBIN_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPACK_QTY), false);

        // Enter on the remark saves it when it differs from the line's stored remark.
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                }

                return false;
            }
        });

        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modifyREMARK();
                        return true;
                    }
                }
                return false;
            }
        });

        // Enter on batch id 1 creates or updates the current line's batch detail. showInfo enables
        // this field only for lines whose only batch flag is batch 1.
        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        txtBATCH_ID1.setSelectAllOnFocus(true);
        txtBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    findBATCH_ID1();
                    return true;
                }

                return false;
            }
        });

        txtBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        findBATCH_ID1();
                        return true;
                    }
                }
                return false;
            }
        });

        // Enter on the reference saves it to the current detail. showInfo enables this field only
        // when the line has exactly one detail.
        EditText txtREF1 = (EditText) view.findViewById(R.id.txtREF1);
        txtREF1.setSelectAllOnFocus(true);
        txtREF1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_REF1();
                    return true;
                }

                return false;
            }
        });

        txtREF1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modifyBATCH_REF1();
                        return true;
                    }
                }
                return false;
            }
        });

        ((Button) view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnLast)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDetail)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCalc)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBATCH)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnSTKBIN)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnStockEnquiry)).setOnClickListener(this);

        // The pick checkbox is editable only when the setting pickFlg allows it. A tap goes
        // through onClick to modifyPICK_FLG.
        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Fills from the inflated view because the fragment's views are not yet in the activity's
        // hierarchy, where later showInfo(null) calls look them up.
        showInfo(view);

        return view;
    }

    /**
     * Saves the bill, which must be Serializable for putSerializable, together with the flags and
     * ids that onCreate restores; the keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
        outState.putBoolean("bSCAN_NEXT", bSCAN_NEXT);
        outState.putBoolean("bBATCHCONT", bBATCHCONT);
        outState.putBoolean("bOVERQTY", bOVERQTY);
        outState.putString("sWH_ID", sWH_ID);
        outState.putString("sSTORE_ID", sSTORE_ID);
    }

    /**
     * Passes the uri to the host activity; it does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Throws a RuntimeException when the host does not implement OnFragmentInteractionListener.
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
     * Single dispatcher for every button and for the pick checkbox, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnCalc) {
            calc();
        } else if (id == R.id.btnFirst) {
            first();
        } else if (id == R.id.btnPrevious) {
            previous();
        } else if (id == R.id.btnNext) {
            next();
        } else if (id == R.id.btnLast) {
            last();
        } else if (id == R.id.chkPICK_FLG) {
            // By the time the click arrives the checkbox has already toggled, so isChecked is the
            // state the user asked for. The second argument, true, marks the change as a manual
            // click for focus routing.
            CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked(), true);
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        } else if (id == R.id.btnBATCH) {
            showBatch();
        } else if (id == R.id.btnSTKBIN) {
            showStkBin();
        } else if (id == R.id.btnStockEnquiry) {
            // Opens stock enquiry only when the bill has lines and the current line's PLU is not
            // empty; the PLU travels in the PLU_ID_INPUT extra.
            if (bill != null && bill.m_Line_List.size() > 0 && !"".equals(bill.m_Line.sPLU_ID)) {
                Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Pops the top back-stack entry, which returns to the screen shown before this one was added.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void calc() {
        AppUtil.openCalc(getActivity());
    }

    /**
     * Each navigation method asks the bill to move its current line, then redraws the screen; with
     * no bill, nothing happens.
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
     * Completion is handled on the detail screen, so this only opens it.
     */
    private void complete() {
        detail();
    }

    /**
     * Replaces this fragment in the activity container with the detail screen and records the
     * change on the back stack, so Back or onReturn returns here. The detail screen gets the same
     * bill object, this fragment as its CommonInterface, and the over-quantity rule.
     */
    private void detail() {
        BatchPicklistDetailFragment fragment = BatchPicklistDetailFragment.newInstance(this, epbApplication, bill);
        fragment.bOVERQTY = this.bOVERQTY;
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpicklistActivityRelativeLayout, fragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Opens the batch editor on the same bill and copies over the over-quantity rule and the store
     * and warehouse ids and names. showInfo enables the button only for batch-controlled lines
     * when bBATCHCONT is on.
     */
    private void showBatch() {
        BatchPicklistEditBatchFragment fragment = BatchPicklistEditBatchFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
        fragment.bOVERQTY = this.bOVERQTY;
        fragment.sSTORE_ID = this.sSTORE_ID;
        fragment.sSTORE_NAME = this.sSTORE_NAME;
        fragment.sWH_ID = this.sWH_ID;
        fragment.sWH_NAME = this.sWH_NAME;
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpicklistActivityRelativeLayout, fragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Needs a bill with a current line whose stock id is not empty; otherwise the button does
     * nothing. The warehouse id, the stock id and the five attributes are captured in the task as
     * they stand now.
     */
    private void showStkBin() {
        if (bill == null || bill.m_Line == null || "".equals(bill.m_Line.sSTK_ID)) {
            return;
        }

        if (queryStkBinAsyncTask != null) {
            queryStkBinAsyncTask.cancel(true);
        }
        queryStkBinAsyncTask = new QueryStkBinAsyncTask(sWH_ID, bill.m_Line.sSTK_ID,
                bill.m_Line.sSTKATTR1, bill.m_Line.sSTKATTR2, bill.m_Line.sSTKATTR3,
                bill.m_Line.sSTKATTR4, bill.m_Line.sSTKATTR5);
        queryStkBinAsyncTask.execute();
    }

    /**
     * Redraws the screen from bill.m_Line. Given a view, it works on the freshly inflated layout;
     * given null, it looks up the same ids in the activity, so the null form needs the fragment's
     * view to be attached. It first clears every field and disables batch input, then fills and
     * enables what the current line allows.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtPLU_ID;
        final EditText txtSTK_ID;
        EditText txtSTKATTR1;
        EditText txtSTKATTR2;
        final EditText txtNAME;
        EditText txtBATCH_ID1;
        EditText txtREF1;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtBIN_ID;
        final EditText txtPACK_QTY;
        final EditText txtREMARK;
        final CheckBox chkPICK_FLG;
        final CheckBox chkBATCH_FLG;
        Button btnBATCH;

        if (view == null) {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            txtPACK_QTY = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) getActivity().findViewById(R.id.chkBATCH_FLG);
            btnBATCH = (Button) getActivity().findViewById(R.id.btnBATCH);
        } else {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
            txtREF1 = (EditText) view.findViewById(R.id.txtREF1);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
            txtPACK_QTY = (EditText) view.findViewById(R.id.txtPACK_QTY);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) view.findViewById(R.id.chkBATCH_FLG);
            btnBATCH = (Button) view.findViewById(R.id.btnBATCH);
        }

        // Everything is reset first so that no value from the previous line survives when the new
        // line lacks that value or when no line is current.
        btnBATCH.setEnabled(false);

        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        txtNAME.setText("");

        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        txtBATCH_ID1.setText("");
        ControlUtil.setEditTextEnable(txtREF1, false);
        txtREF1.setText("");

        txtSTK_QTY.setText("");
        ControlUtil.setEditTextEnable(txtSTK_QTY, true);
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID.setText("");
        txtPACK_QTY.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        chkBATCH_FLG.setChecked(false);

        if (bill != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows the picked total over the source total for the whole bill; for example 12/30
            // when 12 of 30 units are picked.
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // The index label reads position/picked items/line count, so the third of 10 lines
            // with 4 lines picked shows 3/4/10. indexOf returns -1 when the current line is not in
            // the list, which shows as 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }

        // Field values are posted to each view's message queue, so they are applied after this
        // method returns. The runnables read bill.m_Line when they run, not when they are posted,
        // so a line change in between shows the newer line.
        if (bill != null && bill.m_Line != null) {
            final EditText txtPLU_ID_TEMP = txtPLU_ID;
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtPLU_ID_TEMP.setText(bill.m_Line.sPLU_ID);
                }
            });

            final EditText txtSTK_ID_TEMP = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID_TEMP.setText(bill.m_Line.sSTK_ID);
                }
            });

            final EditText txtSTKATTR1_TEMP = txtSTKATTR1;
            txtSTKATTR1.post(new Runnable() {
                @Override
                public void run() {
                    txtSTKATTR1_TEMP.setText(bill.m_Line.sSTKATTR1);
                }
            });

            final EditText txtSTKATTR2_TEMP = txtSTKATTR2;
            txtSTKATTR2.post(new Runnable() {
                @Override
                public void run() {
                    txtSTKATTR2_TEMP.setText(bill.m_Line.sSTKATTR2);
                }
            });

            final EditText txtNAME_TEMP = txtNAME;
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME_TEMP.setText(bill.m_Line.sNAME);
                }
            });

            final EditText txtSTK_QTY_TEMP = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY_TEMP.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });

            final EditText txtSRC_STK_QTY_TEMP = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY_TEMP.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            final EditText txtUOM_ID_TEMP = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID_TEMP.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });

            final EditText txtBIN_ID_TEMP = txtBIN_ID;
            txtBIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtBIN_ID_TEMP.setText(bill.m_Line.sBIN_ID);
                }
            });

            final EditText txtPACK_QTY_TEMP = txtPACK_QTY;
            txtPACK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // A zero pack quantity is left blank instead of showing 0. compareTo is used,
                    // so 0.00 also counts as zero.
                    if (bill.m_Line.dPACK_QTY.compareTo(BigDecimal.ZERO) != 0)
                        txtPACK_QTY_TEMP.setText(bill.m_Line.dPACK_QTY.toString());
                }
            });

            final EditText txtREMARK_TEMP = txtREMARK;
            txtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK_TEMP.setText(bill.m_Line.sREMARK);
                }
            });

            // The background shows the pick state: white when the line is not picked, green when
            // it is picked with quantity equal to the source quantity, and yellow when it is
            // picked with a different quantity (5 picked of 8 gives yellow). compareTo ignores
            // scale, so 8 and 8.00 count as equal.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(true);
                    }
                });

                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_batchpicklist_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_batchpicklist_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(false);
                    }
                });

                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_batchpicklist_edit).setBackgroundColor(Color.WHITE);
                }
            }

            // Batch controls apply only when bBATCHCONT is on and at least one of the four batch
            // flags or sSRN_CONT_FLG is Y.
            if (bBATCHCONT &&
                    ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) ||
                            "Y".equals(bill.m_Line.sBATCH2_CONT_FLG) ||
                            "Y".equals(bill.m_Line.sBATCH3_CONT_FLG) ||
                            "Y".equals(bill.m_Line.sBATCH4_CONT_FLG) ||
                            "Y".equals(bill.m_Line.sSRN_CONT_FLG))) {
                // Direct batch-id entry is offered only when batch 1 is Y and every other flag is
                // exactly N. With no detail yet, a batch id can be typed to create one; with
                // exactly one detail, the batch id and its reference can be edited; with more,
                // both stay disabled.
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) &&
                        "N".equals(bill.m_Line.sBATCH2_CONT_FLG) &&
                        "N".equals(bill.m_Line.sBATCH3_CONT_FLG) &&
                        "N".equals(bill.m_Line.sBATCH4_CONT_FLG) &&
                        "N".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    if (bill.m_Line.m_Line_Dtl_List.size() == 0 || bill.m_Line.m_Line_Dtl_List.size() == 1) {
                        ControlUtil.setEditTextEnable(txtBATCH_ID1, true);
                    }

                    if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                        ControlUtil.setEditTextEnable(txtREF1, true);
                    }
                }

                // With more than one detail, the line quantity is disabled as well.
                if (bill.m_Line.m_Line_Dtl_List.size() > 1) {
                    ControlUtil.setEditTextEnable(txtSTK_QTY, false);
                }

                // Shows the batch id and reference of m_Line_Dtl, the line's current detail.
                if (bill.m_Line.m_Line_Dtl_List.size() >= 1) {
                    final EditText txtBATCH_ID1_TEMP = txtBATCH_ID1;
                    txtBATCH_ID1.post(new Runnable() {
                        @Override
                        public void run() {
                            txtBATCH_ID1_TEMP.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                        }
                    });

                    final EditText txtREF1_TEMP = txtREF1;
                    txtREF1.post(new Runnable() {
                        @Override
                        public void run() {
                            txtREF1_TEMP.setText(bill.m_Line.m_Line_Dtl.sREF1);
                        }
                    });
                }

                btnBATCH.setEnabled(true);

                chkBATCH_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkBATCH_FLG.setChecked(true);
                    }
                });
            } else {
                btnBATCH.setEnabled(false);

                chkBATCH_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkBATCH_FLG.setChecked(false);
                    }
                });
            }
        }
    }

    /**
     * Handles a scan. An empty input moves focus on: to quantity when a line is current, otherwise
     * back to the input. A PLU that bill.findPLU matches among the lines is shown and marked
     * picked at once. Otherwise FindPLUAsyncTask resolves the PLU to a stock item on the server
     * and matches that. Exceptions, including those from a null bill, become a toast.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String pluId = txtInput.getText().toString().trim();
            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            if (bill.findPLU(pluId)) {
                showInfo(null);
                // The value false marks this as a scan rather than a checkbox tap, so
                // modifyPICK_FLG may route focus to the quantity or batch field.
                modifyPICK_FLG(true, false);
                return;
            }

            if (findPLUAsyncTask != null) {
                findPLUAsyncTask.cancel(true);
            }
            findPLUAsyncTask = new FindPLUAsyncTask(pluId);
            findPLUAsyncTask.execute();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    private void findBATCH_ID1() {
        EditText txtInput = null;
        try {
            if (running) return;
            running = true;

            EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            String strBATCH_ID1 = txtBATCH_ID1.getText().toString().trim();
            if ("".equals(strBATCH_ID1)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                running = false;
                return;
            }

            if (bill.m_Line == null) {
                txtBATCH_ID1.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                running = false;
                return;
            }

            // The new detail carries the line's full quantity, unit and batch flags. Its record
            // key stays empty until the server returns one in NewItemDtlAsyncTask.
            if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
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
                lineDtl.sBATCH_ID1 = strBATCH_ID1;
                if (newItemDtlAsyncTask != null) {
                    newItemDtlAsyncTask.cancel(true);
                }
                newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl);
                newItemDtlAsyncTask.execute();
            } else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }
                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 1, strBATCH_ID1);
                modifyBatchAsyncTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
            running = false;
        }
    }

    /**
     * Saves the reference of the line's only detail. It runs only when the line has exactly one
     * detail, the same condition under which showInfo enables the field, and sends nothing when
     * the text equals the stored reference. Unlike quantity and batch id, the text is not trimmed.
     */
    private void modifyBATCH_REF1() {
        if (running) return;
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

        if (bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() != 1) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String ref1 = txtREF1.getText().toString();
        if (ref1.equals(bill.m_Line.m_Line_Dtl.sREF1)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyBatchRef1AsyncTask != null) {
            modifyBatchRef1AsyncTask.cancel(true);
        }
        modifyBatchRef1AsyncTask = new ModifyBatchRef1AsyncTask(ref1);
        modifyBatchRef1AsyncTask.execute();
    }

    /**
     * Validates the typed quantity in this order: empty, too many characters (checked before
     * parsing), not a number, negative, above QTY_MAX_VALUE, unchanged, and above the source
     * quantity unless bOVERQTY is set. Each rejection shows a message tied to the quantity field
     * and clears the guard. Zero is accepted.
     */
    private void modifySTK_QTY() {
        if (running) return;
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String strSTK_QTY = txtSTK_QTY.getText().toString().trim();
        if ("".equals(strSTK_QTY)) {
            String sMessage = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        if (strSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        BigDecimal dQTY = BigDecimal.ZERO;
        try {
            dQTY = new BigDecimal(strSTK_QTY);
        } catch (Exception e) {
            String sMessage = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        if (dQTY.compareTo(BigDecimal.ZERO) < 0) {
            String sMessage = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        if (dQTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        // An unchanged quantity sends nothing. compareTo ignores scale, so typing 10.0 over a
        // stored 10 counts as unchanged.
        if (bill.m_Line.dSTK_QTY.compareTo(dQTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // With a source quantity of 10 and input 12, bOVERQTY false shows the over-quantity
        // message followed by [10]; with bOVERQTY true the request is sent.
        if (dQTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0 && !bOVERQTY) {
            String sMessage = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dQTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Sets the current line's pick flag to Y or N. If the line already has that flag, nothing is
     * sent and focus moves on as after a save; otherwise ModifyPICK_FLGAsyncTask saves the flag
     * and does the same routing on success. bChkPICK_FLG is true for a checkbox tap and false for
     * a scan.
     */
    private void modifyPICK_FLG(boolean bPICK_FLG, boolean bChkPICK_FLG) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // A line flag that is neither Y nor N never matches, so in that case the request is always
        // sent.
        if (("Y".equals(bill.m_Line.sPICK_FLG) && bPICK_FLG) || ("N".equals(bill.m_Line.sPICK_FLG) && !bPICK_FLG)) {
            txtInput.setText("");

            // Focus routing, mirrored in ModifyPICK_FLGAsyncTask.onPostExecute, so change both
            // together. bSCAN_NEXT moves to the next line; bSCAN_FLG or a checkbox tap goes to the
            // scan input. Otherwise a line with no Y flag goes to quantity. A batch-1-only line
            // goes to batch id with no detail, to quantity with one detail and to the scan input
            // with more. Any other combination goes to the scan input.
            if (bSCAN_NEXT) {
                next();
            } else {
                if (bSCAN_FLG || bChkPICK_FLG) {
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    if (!"Y".equals(bill.m_Line.sBATCH1_CONT_FLG) &&
                            !"Y".equals(bill.m_Line.sBATCH2_CONT_FLG) &&
                            !"Y".equals(bill.m_Line.sBATCH3_CONT_FLG) &&
                            !"Y".equals(bill.m_Line.sBATCH4_CONT_FLG) &&
                            !"Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) &&
                            "N".equals(bill.m_Line.sBATCH2_CONT_FLG) &&
                            "N".equals(bill.m_Line.sBATCH3_CONT_FLG) &&
                            "N".equals(bill.m_Line.sBATCH4_CONT_FLG) &&
                            "N".equals(bill.m_Line.sSRN_CONT_FLG)) {

                        if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                        } else if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        } else {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            }
            return;
        }

        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(bPICK_FLG, bChkPICK_FLG);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Saves the remark as typed, untrimmed, when it differs from the stored remark; unchanged text
     * only returns focus to the scan input. The running guard is not used here; a repeat cancels
     * the earlier task instead.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String remark = txtREMARK.getText().toString();
        if (remark.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Asks for confirmation before undoing the pick list on the server. The guard is set before
     * the dialog opens, so repeated taps show no second dialog. No and cancel clear it, while Yes
     * leaves it set until UndoAsyncTask finishes.
     */
    private void undo() {
        if (running) return;
        running = true;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        sYes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if (undoAsyncTask != null) {
                                    undoAsyncTask.cancel(true);
                                }
                                // The task receives the bill reference held when Yes is pressed.
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }
                        })
                .setNegativeButton(
                        sNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                running = false;
                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                running = false;
                            }
                        }).create().show();
    }

    /**
     * Shows the given text on a StringFragment placed over this screen, with a back-stack entry.
     */
    private void showString(String string) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, string);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpicklistActivityRelativeLayout, fragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean enabled) {
    }

    /**
     * Looks up a PLU in PLUMASALL for the user's organisation, or for rows with no organisation.
     * It then matches the first returned row's stock id and five attributes against the bill's
     * lines.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes in the organisation id and the PLU are doubled before going into
                // the SQL literals, so O'K becomes O''K.
                String sql = "select * from PLUMASALL" +
                        " where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'" +
                        " or ORG_ID is null)" +
                        " and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                // A null or empty body becomes a local failure carrying the network message, so
                // onPostExecute handles it like a server error.
                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                // getString throws when status or message is missing, and the catch below then
                // reports the exception text as a failure.
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed at the start of onPostExecute and again
            // in its catch.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment is no longer attached, the result is dropped; a lookup changes
                // nothing on the bill.
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Failures keep focus on the scan input for another try.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonResponse = (JSONObject) epbReturnObject.object;
                // Rows arrive under data.item; when several match, only the first is used.
                JSONArray jsonArray = jsonResponse.getJSONObject("data").getJSONArray("item");

                if (jsonArray.length() < 1) {
                    String message = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String stkId = jsonObject.optString("STK_ID", "");
                String stkAttr1 = jsonObject.optString("STKATTR1", "");
                String stkAttr2 = jsonObject.optString("STKATTR2", "");
                String stkAttr3 = jsonObject.optString("STKATTR3", "");
                String stkAttr4 = jsonObject.optString("STKATTR4", "");
                String stkAttr5 = jsonObject.optString("STKATTR5", "");

                // When bill.findSTK reports a match, the screen is redrawn and the current line is
                // marked picked as a scan.
                if (bill.findSTK(stkId, stkAttr1, stkAttr2, stkAttr3, stkAttr4, stkAttr5)) {
                    showInfo(null);
                    modifyPICK_FLG(true, false);
                } else {
                    String message = getString(R.string.string_message_no_match_item);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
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
     * Saves a new picked quantity. The bill supplies the SQL statements, which are sent together
     * to the executes endpoint; only on status S does completeModifyBATCH1_STK_QTY apply the
     * change to the bill.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                String[] sqls = bill.startModifyBATCH1_STK_QTY(qty);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Statements are numbered from 1 in the index field, in array order; two
                // statements go out as index 1 and index 2.
                for (int i = 0, length = sqls.length; i < length; i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sql", sqls[i]);
                    jsonObject.put("index", (i + 1));
                    jsonArray.put(jsonObject);
                }
                jsonData.put("sqls", jsonArray);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtSTK_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When the screen is gone but the server accepted the change, the bill is still
                // completed so that it matches the server; only the UI update is skipped.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyBATCH1_STK_QTY();
                    return;
                }

                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if ("S".equals(epbReturnObject.status)) {
                    // If completeModifyBATCH1_STK_QTY returns false, a save failure is shown even
                    // though the server answered S.
                    if (bill.completeModifyBATCH1_STK_QTY()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                // The guard is cleared in finally, so it is released on every path, including the
                // early return for a detached fragment.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves Y or N as the current line's pick flag. clickFlg records whether the change came from
     * the checkbox, which decides where focus goes afterwards.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean clickFlg;

        private ModifyPICK_FLGAsyncTask(boolean pickFlg, boolean clickFlg) {
            if (pickFlg) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
            this.clickFlg = clickFlg;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                // The SQL is built from bill.m_Line as it is when the background work runs, not
                // when the task was created.
                String[] sqls = bill.startModifyPICK_FLG_BatchPicklist(bill.m_Line, sPICK_FLG);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0, length = sqls.length; i < length; i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sql", sqls[i]);
                    jsonObject.put("index", (i + 1));
                    jsonArray.put(jsonObject);
                }
                jsonData.put("sqls", jsonArray);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyPICK_FLG(bill.m_Line);
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On failure, showInfo redraws from the bill so the checkbox and colour
                    // reflect the bill's flag again.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // The bill is completed before showInfo so that the redraw shows the new flag and
                // background colour.
                boolean completeFlg = bill.completeModifyPICK_FLG(bill.m_Line);
                showInfo(null);

                // Same routing as modifyPICK_FLG uses when the flag was already set, with clickFlg
                // in the role of bChkPICK_FLG.
                if (completeFlg) {
                    txtInput.setText("");

                    if (bSCAN_NEXT) {
                        next();
                    } else {
                        if (bSCAN_FLG || clickFlg) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            if (!"Y".equals(bill.m_Line.sBATCH1_CONT_FLG) &&
                                    !"Y".equals(bill.m_Line.sBATCH2_CONT_FLG) &&
                                    !"Y".equals(bill.m_Line.sBATCH3_CONT_FLG) &&
                                    !"Y".equals(bill.m_Line.sBATCH4_CONT_FLG) &&
                                    !"Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            } else if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG) &&
                                    "N".equals(bill.m_Line.sBATCH2_CONT_FLG) &&
                                    "N".equals(bill.m_Line.sBATCH3_CONT_FLG) &&
                                    "N".equals(bill.m_Line.sBATCH4_CONT_FLG) &&
                                    "N".equals(bill.m_Line.sSRN_CONT_FLG)) {

                                if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                } else if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                                } else {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            } else {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                    }
                } else {
                    // If completeModifyPICK_FLG returns false after the server accepted, a save
                    // failure is shown.
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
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
     * Saves a remark with one statement sent to the execute endpoint. completeModifyREMARK updates
     * the bill only after status S, even when the screen has gone away.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyREMARK(remark);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyREMARK();
                    return;
                }

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                // On failure, focus stays on the remark field with the text still there, so the
                // user can retry.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                    return;
                }

                if (bill.completeModifyREMARK()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the completeHH7 endpoint to undo the pick list. It sends the type UNDO_PICKLIST7, the
     * bill's record key and app code, the user id and the application charset. Its own bill field
     * shadows the fragment's inside doInBackground.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS bill;

        private UndoAsyncTask(HH7_MAS bill) {
            this.bill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "UNDO_PICKLIST7");
                jsonData.put("recKey", bill.sREC_KEY);
                jsonData.put("appCode", bill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("charset", epbApplication.charset);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On failure, the screen is redrawn from the bill and the scan input gets focus.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                String message = getString(R.string.string_success);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                // After a successful undo, this screen is left by popping the back stack.
                getActivity().getFragmentManager().popBackStack();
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
     * Creates the first batch detail of the current line at the newItemDtlHH7 endpoint. The server
     * returns the new record key under data.REC_KEY; the detail takes that key and is then added
     * to the current line's detail list.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_LINE_DTL lineDtl;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";
                JSONObject jsonLineDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("lineDtl", jsonLineDtl);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtBATCH_ID1 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // Even with the screen gone, a created detail is added to the line, so the
                    // bill keeps the record the server now has.
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonResponse = (JSONObject) epbReturnObject.object;
                        lineDtl.sREC_KEY = EpbFunction.getString(jsonResponse.getJSONObject("data").getString("REC_KEY"));
                        bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    }
                    return;
                }

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);

                if (!"S".equals(epbReturnObject.status)) {
                    // On failure, showInfo clears the typed batch id and refills it from the
                    // line's stored state, and focus returns to the scan input.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                    return;
                }

                JSONObject jsonResponse = (JSONObject) epbReturnObject.object;
                String REC_KEY = EpbFunction.getString(jsonResponse.getJSONObject("data").getString("REC_KEY"));
                lineDtl.sREC_KEY = REC_KEY;
                // fDetail_Dtl_AddToList is called on bill.m_Line at completion time, so the detail
                // joins whichever line is current then.
                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                showInfo(null);
                ControlUtil.editTextGetFocus(txtInput);
                running = false;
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
     * Changes one batch id of the current line's detail, with batchType choosing which one;
     * findBATCH_ID1 passes 1. The SQL comes from bill.m_Line.startModifyBATCH_ID, and
     * completeModifyBATCH_ID applies the change in memory only after status S.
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

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.m_Line.startModifyBATCH_ID(batchType, value);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;
                epbReturnObject.iValue = batchType;
                epbReturnObject.sValue = value;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtBATCH_ID1 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.m_Line.completeModifyBATCH_ID(batchType, value);
                    return;
                }

                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // A server failure leaves the typed batch id in place and refocuses it for
                // correction.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    running = false;
                    return;
                }

                boolean completeFlg = bill.m_Line.completeModifyBATCH_ID(batchType, value);
                if (completeFlg) {
                    showInfo(null);
                    // After a batch id is saved, focus moves to the quantity field for the next
                    // entry.
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    running = false;
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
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
     * Saves the current detail's reference through bill.m_Line.startModifyBATCH_REF1 and, after
     * status S, completeModifyBATCH_REF1; on success focus returns to the scan input.
     */
    private class ModifyBatchRef1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String ref1;

        private ModifyBatchRef1AsyncTask(String ref1) {
            this.ref1 = ref1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.m_Line.startModifyBATCH_REF1(ref1);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtREF1 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.m_Line.completeModifyBATCH_REF1(ref1);
                    return;
                }

                txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

                // A server failure keeps the typed reference and refocuses it; the guard is still
                // released in finally.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREF1);
                    return;
                }

                boolean completeFlg = bill.m_Line.completeModifyBATCH_REF1(ref1);
                if (completeFlg) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREF1);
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
     * Lists the stock of one item by bin and batch within one warehouse, then opens a bin-list
     * screen. Its fields shadow the fragment's sWH_ID and hold the values captured in showStkBin.
     */
    private class QueryStkBinAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sWH_ID;
        private final String sSTK_ID;
        private final String sSTKATTR1;
        private final String sSTKATTR2;
        private final String sSTKATTR3;
        private final String sSTKATTR4;
        private final String sSTKATTR5;

        private QueryStkBinAsyncTask(String sWH_ID, String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) {
            this.sWH_ID = sWH_ID;
            this.sSTK_ID = sSTK_ID;
            this.sSTKATTR1 = sSTKATTR1;
            this.sSTKATTR2 = sSTKATTR2;
            this.sSTKATTR3 = sSTKATTR3;
            this.sSTKATTR4 = sSTKATTR4;
            this.sSTKATTR5 = sSTKATTR5;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Queries wh_summary. Stock id, organisation and warehouse always filter, while
                // each attribute filters only when it is not empty, so a line without attributes
                // matches rows with any attribute values. Rows with zero quantity are excluded,
                // and the rest are ordered by bin, then batch 1, then batch 2.
                String sql = "select WHBIN_ID,STK_QTY,BATCH_ID1,BATCH_ID2 from wh_summary where STK_ID = '" + sSTK_ID.replace("'", "''") + "'" +
                        " and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'" +
                        " and WH_ID = '" + sWH_ID.replace("'", "''") + "'";
                if (!"".equals(sSTKATTR1)) {
                    sql = sql + " and STKATTR1 = '" + sSTKATTR1.replace("'", "''") + "'";
                }
                if (!"".equals(sSTKATTR2)) {
                    sql = sql + " and STKATTR2 = '" + sSTKATTR2.replace("'", "''") + "'";
                }
                if (!"".equals(sSTKATTR3)) {
                    sql = sql + " and STKATTR3 = '" + sSTKATTR3.replace("'", "''") + "'";
                }
                if (!"".equals(sSTKATTR4)) {
                    sql = sql + " and STKATTR4 = '" + sSTKATTR4.replace("'", "''") + "'";
                }
                if (!"".equals(sSTKATTR5)) {
                    sql = sql + " and STKATTR5 = '" + sSTKATTR5.replace("'", "''") + "'";
                }
                sql = sql + " and STK_QTY <> 0" + " order by WHBIN_ID,BATCH_ID1,BATCH_ID2";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResponse = new JSONObject(response);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A detached fragment cannot open the next screen, so the result is only logged.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject jsonResponse = (JSONObject) epbReturnObject.object;
                JSONArray jsonArray = jsonResponse.getJSONObject("data").getJSONArray("item");
                // An empty result shows a toast and opens nothing.
                if (jsonArray.length() < 1) {
                    Toast.makeText(getActivity(), "No Data found", Toast.LENGTH_LONG).show();
                    return;
                }

                List<BatchPicklistStkBinItem> dataList = new ArrayList<BatchPicklistStkBinItem>();
                for (int i = 0, length = jsonArray.length(); i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    BatchPicklistStkBinItem item = new BatchPicklistStkBinItem();
                    item.WHBIN_ID = jsonObject.optString("WHBIN_ID", "");

                    item.BATCH_ID1 = jsonObject.optString("BATCH_ID1", "");
                    // A batch value of * is shown as blank on the bin list.
                    if ("*".equals(item.BATCH_ID1)) {
                        item.BATCH_ID1 = "";
                    }

                    item.BATCH_ID2 = jsonObject.optString("BATCH_ID2", "");
                    if ("*".equals(item.BATCH_ID2)) {
                        item.BATCH_ID2 = "";
                    }

                    // Quantity is kept as the text the server sent, or empty if absent.
                    item.STK_QTY = jsonObject.optString("STK_QTY", "");

                    dataList.add(item);
                }

                // The bin list replaces this screen with a back-stack entry, so Back returns here.
                BatchPicklistStkBinFragment fragment = BatchPicklistStkBinFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, dataList);
                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.batchpicklistActivityRelativeLayout, fragment, "batchPicklistStkBinFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

}
