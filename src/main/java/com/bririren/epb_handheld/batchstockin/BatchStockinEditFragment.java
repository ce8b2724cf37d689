/*
 * Drives the line-by-line edit screen for a batch stock-in bill held in an HH7_MAS. The screen
 * shows the current line, lets the operator scan a PLU to find a line and mark it picked, and
 * edits its quantity, remark, first batch ID and REF1 label count. Each edit is checked on the UI
 * thread and then sent by an AsyncTask that posts JSON to an endpoint under m_epbSetting.m_url.
 * Only when that task gets status "S" back does it apply the change to the shared bill and redraw
 * through showInfo. The running flag keeps most edits, complete and undo from overlapping, and
 * each kind of task cancels its previous instance before it starts. Complete runs local checks in
 * a fixed order before asking the server to finish the bill, and undo asks the server to reverse
 * it; both pop the screen on success.
 */
package com.bririren.epb_handheld.batchstockin;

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
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment instance stays alive while detail() or showBatch() replaces it on the back stack,
 * so its fields survive, but its view is destroyed and later rebuilt by onCreateView.
 */
public class BatchStockinEditFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the serializable bill and onCreate reads
     * it back.
     */
    private static final String KEY_BILL = "BILL";
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach from the hosting activity and cleared in onDetach, so it is null while the
     * fragment is detached; onButtonPressed checks for that.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Source of the server base URL, the pickFlg setting and the signed-in user's orgId and
     * userId. newInstance sets it and onCreate sets it again from the activity's Application
     * object, so a fragment recreated without newInstance still has it.
     */
    private EpbApplication epbApplication;
    /**
     * The bill being edited, with m_Line as the current line and m_Line_List as all lines. The
     * same object goes to the detail and batch fragments, so whatever they change appears here
     * when showInfo runs again.
     */
    private HH7_MAS bill;
    /**
     * Reentrancy guard for findBATCH_ID1, modifyBATCH_REF1, modifySTK_QTY, modifyREMARK, complete
     * and undo. Each sets it on entry, clears it on every early return, and otherwise relies on
     * its task's onPostExecute or the dialog's No/cancel handler to clear it. findPLU and
     * modifyPICK_FLG neither read nor set it.
     */
    private boolean running = false;
    /**
     * When false, complete() refuses to finish unless every line is picked with STK_QTY at least
     * equal to SRC_STK_QTY.
     */
    public boolean bPARTIAL = true;
    /**
     * When true, navigation and PLU scans also require bill.checkBatchRef1(), complete() requires
     * a positive integer REF1 on the details of picked batch-controlled lines, and a saved batch
     * ID moves focus to REF1 instead of the quantity field. showBatch passes it on to the batch
     * fragment.
     */
    public boolean bPRINTLABLE = true;
    /**
     * When true, marking a line picked always returns focus to the scan input instead of moving on
     * to the batch or quantity field.
     */
    public boolean bSCAN_FLG = false;
    /**
     * Set only by newInstance and only passed on to BatchStockinEditBatchFragment;
     * onSaveInstanceState does not save it.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public BatchStockinEditFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment by assigning the app code, handheld type, application and bill straight
     * to its fields. These values live only on this instance; of them, only the bill (with the
     * three flags) is later written to saved state.
     */
    public static BatchStockinEditFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                                       EpbApplication epbApplication, HH7_MAS bill) {
        BatchStockinEditFragment fragment = new BatchStockinEditFragment();
        Bundle args = new Bundle();
        // The arguments bundle is attached empty; none of the values passed in are stored in it.
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * Rebinds epbApplication from the hosting activity and, after recreation, restores the bill
     * and the three flags saved by onSaveInstanceState. Each getBoolean falls back to the field's
     * current value, so a missing key keeps the default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        // savedInstanceState is null on a fresh start, and the values newInstance assigned are
        // then kept unchanged.
        if(savedInstanceState != null){
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            bPRINTLABLE = savedInstanceState.getBoolean("bPRINTLABLE", bPRINTLABLE);
            bPARTIAL = savedInstanceState.getBoolean("bPARTIAL", bPARTIAL);
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    /**
     * Inflates the edit layout and wires every input so that a soft-keyboard Send/Done action or a
     * hardware Enter key-up runs that field's handler. Read-only display fields are disabled here,
     * and the final showInfo(v) fills the views from the bill. Because the view is inflated again
     * each time the fragment comes back from the back stack, this is also where the screen is
     * redrawn after the detail or batch screens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.batchstockin_fragment_edit, container, false);

        // The scan/entry field for a PLU. Select-all-on-focus lets the next scan replace the
        // previous code, and it takes focus first.
        EditText txtInput = (EditText) v.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Editor actions Send or Done, or an Enter key-up event passed with the action, trigger
        // findPLU. Returning true consumes the action so the keyboard does not also move focus.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // The key listener sees hardware Enter before the view's own key handling. Only the key-up
        // half is acted on and consumed, so the key-down passes through untouched.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // PLU and stock IDs are shown for the current line only and cannot be typed over.
        ControlUtil.setEditTextEnable((EditText) v.findViewById(R.id.txtPLU_ID), false);
        ControlUtil.setEditTextEnable((EditText) v.findViewById(R.id.txtSTK_ID), false);

        EditText txtNAME = (EditText) v.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Quantity entry for the current line; confirming it runs modifySTK_QTY. showInfo may
        // disable this field again when the line has more than one batch detail.
        EditText txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        // Unit and source quantity come from the bill and stay read-only; SRC_STK_QTY is the upper
        // limit modifySTK_QTY enforces.
        ControlUtil.setEditTextEnable((EditText) v.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) v.findViewById(R.id.txtSRC_STK_QTY), false);

        // Remark entry; confirming it runs modifyREMARK, which sends the text unchanged, including
        // surrounding spaces.
        EditText txtREMARK = (EditText) v.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // First batch ID entry; confirming it runs findBATCH_ID1. showInfo decides whether the
        // field is enabled for the current line.
        EditText txtBATCH_ID1 = (EditText) v.findViewById(R.id.txtBATCH_ID1);
        txtBATCH_ID1.setSelectAllOnFocus(true);
        txtBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    findBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        // REF1 entry, used as the label count when bPRINTLABLE is set; confirming it runs
        // modifyBATCH_REF1. showInfo enables it only when the line has exactly one batch detail.
        EditText txtREF1 = (EditText) v.findViewById(R.id.txtREF1);
        txtREF1.setSelectAllOnFocus(true);
        txtREF1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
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
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    modifyBATCH_REF1();
                    return true;
                }
                return false;
            }
        });

        // Stock attributes are display-only, filled by showInfo from the current line.
        ControlUtil.setEditTextEnable((EditText) v.findViewById(R.id.txtSTKATTR1), false);
        ControlUtil.setEditTextEnable((EditText) v.findViewById(R.id.txtSTKATTR2), false);

        // All buttons and the pick checkbox share this fragment's onClick, which dispatches by
        // view ID.
        Button btnFirst = (Button) v.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) v.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) v.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) v.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) v.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) v.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnBATCH = (Button) v.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);

        Button btnStockEnquiry = (Button) v.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // Toggling the checkbox runs modifyPICK_FLG with the checkbox's new state.
        CheckBox chkPICK_FLG = (CheckBox) v.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // Whether the operator may tick the pick flag by hand follows the application's pickFlg
        // setting; scans still mark lines picked through findPLU either way.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The inflated view is passed in because it is not attached yet, so
        // getActivity().findViewById could not find these widgets at this point.
        showInfo(v);

        return v;
    }

    /**
     * Saves the bill and the three flags so onCreate can restore them after recreation. sAPP_CODE,
     * sHH_TYPE and the running flag are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
        outState.putBoolean("bPRINTLABLE", bPRINTLABLE);
        outState.putBoolean("bPARTIAL", bPARTIAL);
    }

    /**
     * Forwards a URI to the hosting activity only while attached; mListener is null before
     * onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The hosting activity must implement OnFragmentInteractionListener; attaching to anything
     * else throws a RuntimeException at once.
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
     * Dispatches clicks from all buttons and the pick checkbox by view ID. IDs not listed here do
     * nothing.
     */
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
            // By the time onClick runs the checkbox has already toggled, so isChecked() is the
            // state the operator asked for. clickFlg true makes modifyPICK_FLG return focus to the
            // scan input afterwards.
            CheckBox chk = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chk.isChecked(), true);
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        } else if (id == R.id.btnBATCH) {
            showBatch();
        } else if (id == R.id.btnStockEnquiry) {
            // Opens stock enquiry for the current line's PLU only when there is a bill with at
            // least one line and the current PLU ID is not the empty string. The PLU is passed
            // under the extra key PLU_ID_INPUT.
            if (bill != null) {
                if (bill.m_Line_List.size() > 0) {
                    if (!"".equals(bill.m_Line.sPLU_ID)) {
                        Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                        intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                        getActivity().startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Pops the top back-stack entry; what appears depends on what the hosting activity pushed
     * before this fragment.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Moves to the first line, but only once the current line passes the same two checks as
     * previous, next, last and a PLU scan. A failed check shows an information dialog and leaves
     * the current line in place. Nothing happens when bill is null.
     */
    private void first() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            // A false result from checkMoveBatch blocks the move and shows the enter-batch
            // message. Focus goes to the batch ID field if it is enabled, otherwise to the scan
            // input.
            if (!bill.checkMoveBatch()) {
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                String message = getString(R.string.string_message_input_batch);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (txtBATCH_ID1 != null
                                                && txtBATCH_ID1.isEnabled()) {
                                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                        } else {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    }
                                }
                        )
                        .create()
                        .show();
                // Focus is set at once and again from the dialog's OK handler, because the dialog
                // holds focus while it is shown.
                if (txtBATCH_ID1 != null
                        && txtBATCH_ID1.isEnabled()) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // The label-count check runs only with bPRINTLABLE and only after the batch check has
            // passed, so the batch message always takes priority.
            if (bPRINTLABLE) {
                if (!bill.checkBatchRef1()) {
                    final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    String message = getString(R.string.string_message_input_lable_count);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (txtREF1 != null
                                                    && txtREF1.isEnabled()) {
                                                ControlUtil.editTextGetFocus(txtREF1);
                                            } else {
                                                ControlUtil.editTextGetFocus(txtInput);
                                            }
                                        }
                                    }
                            )
                            .create()
                            .show();
                    if (txtREF1 != null
                            && txtREF1.isEnabled()) {
                        ControlUtil.editTextGetFocus(txtREF1);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }

            // The move only runs after both checks pass; showInfo(null) then redraws from the new
            // current line, looking views up through the activity.
            bill.fDetail_GetDtl_First();
            showInfo(null);
            ControlUtil.editTextGetFocus(txtInput);
        }
    }

    /**
     * Same two checks and focus handling as first(), then moves back one line through
     * fDetail_GetDtl_Previous.
     */
    private void previous() {
        if (bill != null) {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if (!bill.checkMoveBatch()) {
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                String message = getString(R.string.string_message_input_batch);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (txtBATCH_ID1 != null
                                                && txtBATCH_ID1.isEnabled()) {
                                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                        } else {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    }
                                }
                        )
                        .create()
                        .show();
                if (txtBATCH_ID1 != null
                        && txtBATCH_ID1.isEnabled()) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            if (bPRINTLABLE) {
                if (!bill.checkBatchRef1()) {
                    final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    String message = getString(R.string.string_message_input_lable_count);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (txtREF1 != null
                                                    && txtREF1.isEnabled()) {
                                                ControlUtil.editTextGetFocus(txtREF1);
                                            } else {
                                                ControlUtil.editTextGetFocus(txtInput);
                                            }
                                        }
                                    }
                            )
                            .create()
                            .show();
                    if (txtREF1 != null
                            && txtREF1.isEnabled()) {
                        ControlUtil.editTextGetFocus(txtREF1);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }

            // The bill decides what happens at the first line; this code only redraws whatever
            // line is current afterwards.
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
            ControlUtil.editTextGetFocus(txtInput);
        }
    }

    /**
     * Same checks as first(), then advances one line through fDetail_GetDtl_Next and redraws.
     */
    private void next() {
        if (bill != null) {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if (!bill.checkMoveBatch()) {
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                String message = getString(R.string.string_message_input_batch);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (txtBATCH_ID1 != null
                                                && txtBATCH_ID1.isEnabled()) {
                                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                        } else {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    }
                                }
                        )
                        .create()
                        .show();
                if (txtBATCH_ID1 != null
                        && txtBATCH_ID1.isEnabled()) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            if (bPRINTLABLE) {
                if (!bill.checkBatchRef1()) {
                    final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    String message = getString(R.string.string_message_input_lable_count);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (txtREF1 != null
                                                    && txtREF1.isEnabled()) {
                                                ControlUtil.editTextGetFocus(txtREF1);
                                            } else {
                                                ControlUtil.editTextGetFocus(txtInput);
                                            }
                                        }
                                    }
                            )
                            .create()
                            .show();
                    if (txtREF1 != null
                            && txtREF1.isEnabled()) {
                        ControlUtil.editTextGetFocus(txtREF1);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }

            bill.fDetail_GetDtl_Next();
            showInfo(null);
            ControlUtil.editTextGetFocus(txtInput);
        }
    }

    /**
     * Same checks as first(), then jumps to the last line through fDetail_GetDtl_Last and redraws.
     */
    private void last() {
        if (bill != null) {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if (!bill.checkMoveBatch()) {
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                String message = getString(R.string.string_message_input_batch);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (txtBATCH_ID1 != null
                                                && txtBATCH_ID1.isEnabled()) {
                                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                        } else {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    }
                                }
                        )
                        .create()
                        .show();
                if (txtBATCH_ID1 != null
                        && txtBATCH_ID1.isEnabled()) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            if (bPRINTLABLE) {
                if (!bill.checkBatchRef1()) {
                    final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    String message = getString(R.string.string_message_input_lable_count);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (txtREF1 != null
                                                    && txtREF1.isEnabled()) {
                                                ControlUtil.editTextGetFocus(txtREF1);
                                            } else {
                                                ControlUtil.editTextGetFocus(txtInput);
                                            }
                                        }
                                    }
                            )
                            .create()
                            .show();
                    if (txtREF1 != null
                            && txtREF1.isEnabled()) {
                        ControlUtil.editTextGetFocus(txtREF1);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }

            bill.fDetail_GetDtl_Last();
            showInfo(null);
            ControlUtil.editTextGetFocus(txtInput);
        }
    }

    /**
     * Replaces this fragment with the detail list for the same bill and pushes the change on the
     * back stack. Back therefore returns here, and onCreateView redraws from the shared bill.
     */
    private void detail() {
        BatchStockinDetailFragment detailFragment = BatchStockinDetailFragment.newInstance(epbApplication, bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, detailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Opens the batch editor for the same bill. bPRINTLABLE is copied over after newInstance
     * because newInstance has no parameter for it. The fragment is pushed on the back stack under
     * the tag batchFragment.
     */
    private void showBatch() {
        BatchStockinEditBatchFragment editBatchFragment = BatchStockinEditBatchFragment.newInstance(sAPP_CODE, sHH_TYPE,
                epbApplication, bill);
        editBatchFragment.bPRINTLABLE = bPRINTLABLE;
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, editBatchFragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws the whole screen from the bill. v is the freshly inflated view during onCreateView
     * and null afterwards, when widgets are found through the activity. Every field is cleared and
     * the batch controls reset first, so nothing from the previous line survives a line change.
     * The header and current line are then filled in, along with the background colour and which
     * batch fields are editable.
     */
    private void showInfo(View v) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;

        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtSTKATTR1;
        EditText txtSTKATTR2;
        EditText txtNAME;
        EditText txtBATCH_ID1;
        EditText txtREF1;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtREMARK;

        CheckBox chkPICK_FLG;
        CheckBox chkBATCH_FLG;

        Button btnBATCH;

        // With a non-null v the widgets are looked up inside it. The else branch needs the
        // fragment's view to be attached to the activity already.
        if (v != null) {
            lblSRC_DOC_ID = (TextView) v.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) v.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) v.findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) v.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) v.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) v.findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) v.findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText) v.findViewById(R.id.txtBATCH_ID1);
            txtREF1 = (EditText) v.findViewById(R.id.txtREF1);
            txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) v.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) v.findViewById(R.id.txtUOM_ID);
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
            txtSTKATTR1 = (EditText) getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) getActivity().findViewById(R.id.chkBATCH_FLG);

            btnBATCH = (Button) getActivity().findViewById(R.id.btnBATCH);
        }

        // Default state before filling: batch button off, batch ID and REF1 fields disabled and
        // empty, and quantity enabled. The code below only enables what the current line allows.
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
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        chkBATCH_FLG.setChecked(false);

        // QTYINFO reads picked total over source total. For example, the third of ten lines with
        // four lines picked gives an index of 3/4/10. When m_Line is null or not in the list,
        // indexOf returns -1 and the first number shows 0.
        if (bill != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // current line / picked items / total lines
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/"
                                + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }
        // Line fields are filled only when there is a current line; otherwise they stay as cleared
        // above.
        if (bill != null && bill.m_Line != null) {
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtSTKATTR1.setText(bill.m_Line.sSTKATTR1);
            txtSTKATTR2.setText(bill.m_Line.sSTKATTR2);
            txtNAME.setText(bill.m_Line.sNAME);
            // Posting defers the assignment until the view is attached and the current pass
            // finishes, so the bill's value lands after anything else done to the field in this
            // pass.
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
            txtREMARK.setText(bill.m_Line.sREMARK);
            // Only the exact string "Y" counts as picked; any other value, including null, shows
            // unpicked with a white background.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(true);
                    }
                });
                // BigDecimal.compareTo ignores scale, so 5.00 against 5 counts as equal and gives
                // green. A picked line with 3 of 5 gives yellow.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (v != null) {
                        v.setBackgroundColor(Color.YELLOW);
                    } else {
                        // Without an inflated view the background is set on the fragment's root
                        // layout, found through the activity by its ID.
                        getActivity().findViewById(R.id.fragment_batchstockin_edit)
                                .setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (v != null) {
                        v.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_batchstockin_edit)
                                .setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(false);
                    }
                });
                if (v != null) {
                    v.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_batchstockin_edit)
                            .setBackgroundColor(Color.WHITE);
                }
            }

            // A line is batch-controlled when any of the four batch flags or the serial flag is
            // exactly "Y". When none is, the batch button stays disabled and the batch checkbox is
            // cleared.
            if (!"Y".equals(bill.m_Line.sBATCH1_CONT_FLG)
                    && !"Y".equals(bill.m_Line.sBATCH2_CONT_FLG)
                    && !"Y".equals(bill.m_Line.sBATCH3_CONT_FLG)
                    && !"Y".equals(bill.m_Line.sBATCH4_CONT_FLG)
                    && !"Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                btnBATCH.setEnabled(false);
                chkBATCH_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkBATCH_FLG.setChecked(false);
                    }
                });
            } else {
                // Single-batch mode needs BATCH1 "Y" and the other four exactly "N", so a null
                // flag leaves the line out of this mode. In it, the batch ID can be typed while
                // there are zero or one details, and REF1 only once there is exactly one detail to
                // store it on.
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)
                        && "N".equals(bill.m_Line.sBATCH2_CONT_FLG)
                        && "N".equals(bill.m_Line.sBATCH3_CONT_FLG)
                        && "N".equals(bill.m_Line.sBATCH4_CONT_FLG)
                        && "N".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    if (bill.m_Line.m_Line_Dtl_List.size() == 0
                            || bill.m_Line.m_Line_Dtl_List.size() == 1) {
                        ControlUtil.setEditTextEnable(txtBATCH_ID1, true);
                    }
                    if (bill.m_Line.m_Line_Dtl_List.size() == 1) {
                        ControlUtil.setEditTextEnable(txtREF1, true);
                    }
                }

                // With several batch details the line's quantity cannot be edited here.
                if (bill.m_Line.m_Line_Dtl_List.size() > 1) {
                    ControlUtil.setEditTextEnable(txtSTK_QTY, false);
                }
                // Shows the batch ID and REF1 of the line's current detail, m_Line_Dtl, whenever
                // at least one detail exists, even when the fields stay disabled.
                if (bill.m_Line.m_Line_Dtl_List.size() >= 1) {
                    txtBATCH_ID1.post(new Runnable() {
                        @Override
                        public void run() {
                            txtBATCH_ID1.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                        }
                    });
                    txtREF1.post(new Runnable() {
                        @Override
                        public void run() {
                            txtREF1.setText(bill.m_Line.m_Line_Dtl.sREF1);
                        }
                    });
                }
                // Any batch-controlled line enables the batch button and ticks the batch checkbox,
                // whatever its detail count.
                btnBATCH.setEnabled(true);
                chkBATCH_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkBATCH_FLG.setChecked(true);
                    }
                });
            }
        }
    }

    /**
     * Handles a scanned or typed PLU. Blank input just moves focus: to quantity when there is a
     * current line, otherwise back to the input. The batch and label-count checks used for
     * navigation come next. A PLU already present in the bill is resolved locally; otherwise
     * FindPLUAsyncTask asks the server to map it to a stock item. Any exception raised here is
     * shown as a toast and focus is taken off the input.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String pluId = txtInput.getText().toString().trim();
            // The input is trimmed first, so a scan made only of spaces counts as blank.
            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // Scanning would change the current line, so it is held to the same rules as the
            // navigation buttons.
            if (!bill.checkMoveBatch()) {
                final EditText txtInput2 = (EditText) getActivity().findViewById(R.id.txtInput);
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                String message = getString(R.string.string_message_input_batch);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (txtBATCH_ID1 != null
                                                && txtBATCH_ID1.isEnabled()) {
                                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                        } else {
                                            ControlUtil.editTextGetFocus(txtInput2);
                                        }
                                    }
                                }
                        )
                        .create()
                        .show();
                if (txtBATCH_ID1 != null
                        && txtBATCH_ID1.isEnabled()) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                } else {
                    ControlUtil.editTextGetFocus(txtInput2);
                }
                return;
            }

            if (bPRINTLABLE) {
                if (!bill.checkBatchRef1()) {
                    final EditText txtInput2 = (EditText) getActivity().findViewById(R.id.txtInput);
                    final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    String message = getString(R.string.string_message_input_lable_count);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (txtREF1 != null
                                                    && txtREF1.isEnabled()) {
                                                ControlUtil.editTextGetFocus(txtREF1);
                                            } else {
                                                ControlUtil.editTextGetFocus(txtInput2);
                                            }
                                        }
                                    }
                            )
                            .create()
                            .show();
                    if (txtREF1 != null
                            && txtREF1.isEnabled()) {
                        ControlUtil.editTextGetFocus(txtREF1);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }

            // A local match redraws and then marks that line picked with clickFlg false, so focus
            // may move on to the batch or quantity field.
            if (bill.findPLU(pluId)) {
                showInfo(null);
                modifyPICK_FLG(true, false);
                return;
            }
            // Any lookup still running is cancelled so only the latest scan's result is used; a
            // cancelled AsyncTask does not run onPostExecute.
            if (findPLUAsyncTask != null) {
                findPLUAsyncTask.cancel(true);
            }
            findPLUAsyncTask = new FindPLUAsyncTask(pluId);
            findPLUAsyncTask.execute();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Holds the most recent lookup so the next scan can cancel it.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;

    /**
     * Resolves a PLU that is not in the bill through the server's getData endpoint. It then
     * matches the returned stock ID and five attributes against the bill's lines.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Endpoint names are appended directly to m_url, so the configured URL must
                // already end where a path segment can follow.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Selects the PLU row for the user's organisation or one with no organisation.
                // Single quotes in both values are doubled so each value stays inside its SQL
                // string literal; for example, A'B becomes A''B.
                String sql = "select * from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'" +
                        " or ORG_ID is null)" +
                        " and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonBody.put("data", jsonObject);
                // The request body has the shape {"data":{"sql":...}}, the same as the other
                // single-statement tasks here.
                String returnJsonStr = HttpClient.invoke(url, jsonBody.toString());
                // A null or empty reply becomes status "F" with the no-network message. Otherwise
                // the status and message come from the reply and the whole parsed reply is kept in
                // object for onPostExecute.
                if (!(returnJsonStr == null || "".equals(returnJsonStr))) {
                    JSONObject returnData = new JSONObject(returnJsonStr);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        /**
         * Shows the shared progress dialog before the request starts; each onPostExecute path
         * dismisses it again.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Runs on the UI thread. Unless the status is "S", the server or error message is shown
         * and focus returns to the input.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has lost its activity, the result is dropped; a lookup changes
                // nothing in the bill, so there is nothing to apply.
                if (getActivity() == null) return;

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // A successful reply carries its rows in data.item. No rows gives the
                    // not-found message.
                    JSONObject jsonObject = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    JSONArray jsonItem = jsonObject.getJSONArray("item");
                    if (jsonItem.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // Only the first row is used, even if several PLU rows match.
                        jsonObject = jsonItem.getJSONObject(0);
                        String sSTK_ID = jsonObject.optString("STK_ID", "");
                        String sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                        String sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                        String sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                        String sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                        String sSTKATTR5 = jsonObject.optString("STKATTR5", "");
                        // Missing columns default to "", so the bill is matched on exact stock ID
                        // plus five attributes. When no line matches, the no-match message is
                        // shown.
                        if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                            showInfo(null);
                            modifyPICK_FLG(true, false);
                        } else {
                            String message = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the scanned or typed first batch ID for the current line. A line with no details gets
     * a new detail created on the server by NewItemDtlAsyncTask. Otherwise the current detail's
     * batch ID is updated through ModifyBatchAsyncTask. running stays set until that task
     * finishes.
     */
    private void findBATCH_ID1() {
        EditText txtBATCH_ID1 = null;
        try {
            // A second Enter while a batch save is in progress is ignored.
            if (running) {
                return;
            }
            running = true;
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);

            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            String batchId = txtBATCH_ID1.getText().toString().trim();
            // An empty batch ID keeps focus on the batch field when a line is current, otherwise
            // sends it back to the scan input.
            if ("".equals(batchId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    running = false;
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                }
                return;
            }
            // Without a current line there is nothing to attach a batch to, so the typed value is
            // discarded.
            if (bill.m_Line == null) {
                txtBATCH_ID1.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                running = false;
                return;
            }
            // The first batch for a line: the detail copies the line's quantity, units and
            // batch-control flags, so at first it carries the whole line quantity.
            if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                HH7_LINE_DTL lineDtl = new HH7_LINE_DTL();
                lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
                lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                // Always line number 1, because this branch only runs when the line has no details
                // yet.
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
                lineDtl.sBATCH_ID1 = batchId;
                if (newItemDtlAsyncTask != null) {
                    newItemDtlAsyncTask.cancel(true);
                }
                newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl);
                newItemDtlAsyncTask.execute();
            } else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }
                // The 1 selects the first batch ID, matching the field this method reads.
                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 1, batchId);
                modifyBatchAsyncTask.execute();
            }
        } catch (Exception ex) {
            running = false;
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            if (txtBATCH_ID1 != null
                    && txtBATCH_ID1.isEnabled()) {
                ControlUtil.editTextLostFocus(txtBATCH_ID1);
            }
        }
    }

    /**
     * Holds the most recent detail creation so a newer one can cancel it.
     */
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;

    /**
     * Creates a batch detail on the server through newItemDtlHH7, then adds it to the current line
     * only after the server returns its REC_KEY.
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

                // HH7_LINE_DTL.getItemDtlJson turns the detail into the JSON the newItemDtlHH7
                // endpoint reads under data.lineDtl.
                JSONObject jsonLineDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);

                JSONObject jsonBody = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lineDtl", jsonLineDtl);
                jsonBody.put("data", jsonObject);
                String returnJsonStr = HttpClient.invoke(url, jsonBody.toString());
                if (!(returnJsonStr == null || "".equals(returnJsonStr))) {
                    JSONObject returnData = new JSONObject(returnJsonStr);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Unlike the other tasks, this one does not check getActivity() for null first; if the
         * activity is gone, the catch handles the resulting exception.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            EditText txtBATCH_ID1 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // On failure showInfo redraws from the unchanged bill, so the typed batch ID is
                // cleared from view.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                } else {
                    JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    // The server's REC_KEY is stored on the detail before it is added, so later
                    // updates to this detail can address the saved row.
                    String sREC_KEY = EpbFunction.getString(jsonData.getString("REC_KEY"));
                    lineDtl.sREC_KEY = sREC_KEY;
                    // Adding the detail changes the detail count that showInfo reads, so with one
                    // detail REF1 becomes editable in single-batch mode.
                    bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    showInfo(null);
                    // Focus moves to quantity when showInfo left it enabled, otherwise to the scan
                    // input.
                    if (txtSTK_QTY.isEnabled()) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    running = false;
                }
            } catch (Exception ex) {
                running = false;
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtBATCH_ID1 != null) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Holds the most recent batch ID update so a newer one can cancel it.
     */
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;

    /**
     * Updates one batch ID of an existing detail. batchType chooses which batch ID; this screen
     * always passes 1.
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
                // startModifyBATCH_ID is called on the worker thread and supplies the SQL; the
                // matching completeModifyBATCH_ID on the UI thread applies the change to the bill
                // only after the server reports success.
                String sql = bill.m_Line.startModifyBATCH_ID(batchType, value);
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonBody.put("data", jsonObject);
                String returnJsonStr = HttpClient.invoke(url, jsonBody.toString());
                if (!(returnJsonStr == null || "".equals(returnJsonStr))) {
                    JSONObject returnData = new JSONObject(returnJsonStr);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    // The batch type and value are echoed in the result; onPostExecute itself uses
                    // the task's own fields.
                    epbReturnObject.iValue = batchType;
                    epbReturnObject.sValue = value;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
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
                // If the activity is gone but the server saved the value, the bill is still
                // updated so it matches the server, and nothing is drawn.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.m_Line.completeModifyBATCH_ID(batchType, value);
                    }
                    return;
                }
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    running = false;
                } else {
                    // completeModifyBATCH_ID can still return false after a successful server
                    // call; that case shows the save-failure message and keeps focus on the batch
                    // field.
                    if (bill.m_Line.completeModifyBATCH_ID(batchType, value)) {
                        showInfo(null);
                        // With label printing the next thing needed is the label count in REF1;
                        // without it, the quantity.
                        if (bPRINTLABLE) {
                            ControlUtil.editTextGetFocus(txtREF1);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                        running = false;
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                        running = false;
                    }
                }
            } catch (Exception ex) {
                running = false;
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtBATCH_ID1 != null) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the REF1 label count on the current line's only batch detail. It skips the server call
     * when the text has not changed, and keeps running set until ModifyBatchRef1AsyncTask
     * finishes.
     */
    private void modifyBATCH_REF1() {
        if (running) {
            return;
        }
        running = true;

        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
        // REF1 can only be saved when the current line has exactly one detail; with zero or
        // several, focus just returns to the scan input.
        if (bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() != 1) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // The text is not trimmed, so " 3" is sent as typed. complete() later parses it with
        // Integer.parseInt, which rejects surrounding spaces.
        String ref1 = txtREF1.getText().toString();
        // Comparing against the detail's current REF1 avoids a server round trip when Enter is
        // pressed on an unchanged value.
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
     * Holds the most recent REF1 update so a newer one can cancel it.
     */
    private ModifyBatchRef1AsyncTask modifyBatchRef1AsyncTask = null;

    /**
     * Sends the REF1 change through the execute endpoint. startModifyBATCH_REF1 supplies the SQL
     * on the worker thread and completeModifyBATCH_REF1 applies it after a successful reply.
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
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonBody.put("data", jsonObject);
                String returnJsonStr = HttpClient.invoke(url, jsonBody.toString());
                if (!(returnJsonStr == null || "".equals(returnJsonStr))) {
                    JSONObject returnData = new JSONObject(returnJsonStr);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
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
                // As with the batch ID task, a server success is still applied to the bill when
                // the activity is gone, so the two stay in step.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.m_Line.completeModifyBATCH_REF1(ref1);
                    }
                    return;
                }
                txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREF1);
                } else {
                    // After a successful save the screen is redrawn and focus returns to the scan
                    // input, ready for the next item.
                    if (bill.m_Line.completeModifyBATCH_REF1(ref1)) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREF1);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREF1 != null) {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
            } finally {
                // running is cleared in finally here, so every path, including the early return
                // when the activity is gone, releases the guard.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Validates and saves the quantity typed for the current line. Checks run in order: empty, too
     * many characters, not a number, negative, above QTY_MAX_VALUE, unchanged, above the source
     * quantity. Each failure shows a message anchored on the quantity field and releases running.
     */
    private void modifySTK_QTY() {
        if (running) {
            return;
        }
        running = true;

        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        // Only an empty line list is checked here; the later steps read bill.m_Line directly.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // The length check runs on the raw trimmed text before parsing, so an overlong number is
        // rejected even if it would parse.
        final String value = txtSTK_QTY.getText().toString().trim();
        if ("".equals(value)) {
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        } else if (value.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }

        // new BigDecimal accepts forms such as "1.5" or "1E2" and throws on anything else, which
        // is reported as not a correct number.
        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            dSTK_QTY = new BigDecimal(value);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // Only negative values are rejected, so zero is accepted here.
        if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }

        // compareTo ignores scale, so typing 10.00 when the line holds 10 counts as unchanged and
        // only moves focus back to the scan input.
        if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        } else if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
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
     * Holds the most recent quantity update so a newer one can cancel it.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;

    /**
     * Sends the quantity change as several SQL statements in one call to the executes endpoint.
     * startModifyBATCH1_STK_QTY builds the statements and completeModifyBATCH1_STK_QTY applies the
     * change after success.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty){
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params){
            try{
                String url = epbApplication.m_epbSetting.m_url + "executes";
                // completeModifyBATCH1_STK_QTY takes no quantity, so the value it applies can only
                // come from state that startModifyBATCH1_STK_QTY left on the bill; the two calls
                // have to stay paired.
                String[] sqls = bill.startModifyBATCH1_STK_QTY(qty);
                JSONObject jsonData = new JSONObject();
                JSONObject jsonBody = new JSONObject();
                JSONArray sqlArray = new JSONArray();
                int i = 0;
                // Each statement is numbered from 1 in array order, so two statements go out with
                // index 1 and 2.
                for(String sql:sqls){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sql", sql);
                    jsonObject.put("index", ++i);
                    sqlArray.put(jsonObject);
                }
                // The body has the shape {"data":{"sqls":[{"sql":...,"index":n}]}}, unlike the
                // single-statement {"data":{"sql":...}} used elsewhere.
                jsonBody.put("sqls", sqlArray);
                jsonData.put("data", jsonBody);
                String returnJsonString = HttpClient.invoke(url, jsonData.toString());
                if(!(returnJsonString == null || "".equals(returnJsonString))){
                    JSONObject returnData = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable ex){
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute(){
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject){
            EditText txtSTK_QTY = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // A server success is still applied to the bill when the activity is gone; running
                // is released by the finally block either way.
                if(getActivity() == null){
                    if("S".equals(epbReturnObject.status)){
                        bill.completeModifyBATCH1_STK_QTY();
                    }
                    return;
                }
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if(!"S".equals(epbReturnObject.status)){
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }

                // On success the whole screen is redrawn, since the line's quantity also changes
                // the header totals and the background colour.
                if(bill.completeModifyBATCH1_STK_QTY()){
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }catch (Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtSTK_QTY != null){
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }finally {
                // running is cleared in finally so every path releases the guard taken in
                // modifySTK_QTY.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Sets the current line's pick flag to pick. When the flag is already "Y" for pick or "N" for
     * unpick, no server call is made: the input is cleared and focus moves on. Otherwise
     * ModifyPICK_FLGAsyncTask saves it. clickFlg is true for a checkbox click and false after a
     * scan.
     */
    private void modifyPICK_FLG(boolean pick, boolean clickFlg){
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
        final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        // An empty bill has no line to flag.
        if(bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // A flag that is neither "Y" nor "N", such as null, always goes to the server.
        if(("Y".equals(bill.m_Line.sPICK_FLG) && pick) || ("N".equals(bill.m_Line.sPICK_FLG) && !pick)){
            txtInput.setText("");
            // After a checkbox click, or in scan mode, focus goes straight back to the scan input.
            if(bSCAN_FLG ||  clickFlg){
                ControlUtil.editTextGetFocus(txtInput);
            }else{
                // Otherwise focus moves to the next field the operator must fill. In single-batch
                // mode that is the batch ID with no detail, the quantity with one detail, and the
                // input with several. For other batch-controlled lines it is the input, and for
                // lines without batch control it is the quantity.
                if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)
                        || "Y".equals(bill.m_Line.sBATCH2_CONT_FLG)
                        || "Y".equals(bill.m_Line.sBATCH3_CONT_FLG)
                        || "Y".equals(bill.m_Line.sBATCH4_CONT_FLG)
                        || "Y".equals(bill.m_Line.sSRN_CONT_FLG)){
                    if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)
                            && "N".equals(bill.m_Line.sBATCH2_CONT_FLG)
                            && "N".equals(bill.m_Line.sBATCH3_CONT_FLG)
                            && "N".equals(bill.m_Line.sBATCH4_CONT_FLG)
                            && "N".equals(bill.m_Line.sSRN_CONT_FLG)){
                        if(bill.m_Line.m_Line_Dtl_List.size() <= 0){
                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                        } else if(bill.m_Line.m_Line_Dtl_List.size() == 1){
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        } else {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }else{
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            return;
        }
        // An earlier pick-flag save that is still running is cancelled.
        if(modifyPICK_FLGAsyncTask != null){
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(pick, clickFlg);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Holds the most recent pick-flag save so a newer one can cancel it.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;

    /**
     * Saves the pick flag through the execute endpoint. startModifyPICK_FLG supplies the SQL for
     * the current line and completeModifyPICK_FLG applies it after a successful reply.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String sPICK_FLG;
        private final boolean clickFlg;

        /**
         * The boolean is stored as the "Y"/"N" string the bill and showInfo compare against.
         */
        private ModifyPICK_FLGAsyncTask(boolean pick, boolean clickFlg){
            if(pick){
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
            this.clickFlg = clickFlg;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params){
            try{
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // bill.m_Line is read again on the worker thread rather than captured when the
                // task was created.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonBody.put("data", jsonObject);
                String returnJsonString = HttpClient.invoke(url, jsonBody.toString());
                if(!(returnJsonString == null || "".equals(returnJsonString))){
                    JSONObject returnData = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable ex){
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute(){
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject){
            EditText txtInput = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // A server success is still applied to the current line when the activity is gone.
                if(getActivity() == null){
                    if("S".equals(epbReturnObject.status)){
                        bill.completeModifyPICK_FLG(bill.m_Line);
                    }
                    return;
                }
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // On failure showInfo redraws from the unchanged bill, which resets a checkbox the
                // operator had already toggled.
                if(!"S".equals(epbReturnObject.status)){
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // The screen is redrawn whether or not completeModifyPICK_FLG succeeds, so the
                // checkbox, colour and header totals always reflect the bill.
                boolean completed = bill.completeModifyPICK_FLG(bill.m_Line);
                showInfo(null);
                if(completed){
                    txtInput.setText("");
                    // The focus rules match those in modifyPICK_FLG for a flag that was already
                    // set, so a scan behaves the same with or without a server call.
                    if(bSCAN_FLG || clickFlg){
                        ControlUtil.editTextGetFocus(txtInput);
                    }else{
                        if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)
                                || "Y".equals(bill.m_Line.sBATCH2_CONT_FLG)
                                || "Y".equals(bill.m_Line.sBATCH3_CONT_FLG)
                                || "Y".equals(bill.m_Line.sBATCH4_CONT_FLG)
                                || "Y".equals(bill.m_Line.sSRN_CONT_FLG)){
                            if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)
                                    && "N".equals(bill.m_Line.sBATCH2_CONT_FLG)
                                    && "N".equals(bill.m_Line.sBATCH3_CONT_FLG)
                                    && "N".equals(bill.m_Line.sBATCH4_CONT_FLG)
                                    && "N".equals(bill.m_Line.sSRN_CONT_FLG)){
                                if(bill.m_Line.m_Line_Dtl_List.size() <= 0){
                                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                                } else if(bill.m_Line.m_Line_Dtl_List.size() == 1){
                                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                                } else {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }else {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }else{
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }catch (Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the current line's remark when it differs from the stored one. running stays set until
     * ModifyRemarkAsyncTask finishes, and an unchanged remark just returns focus to the scan
     * input.
     */
    private void modifyREMARK(){
        if(running){
          return;
        }
        running = true;

        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        if(bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String value = txtREMARK.getText().toString();
        // The comparison is exact and the text is not trimmed, so adding a trailing space counts
        // as a change.
        if(value.equals(bill.m_Line.sREMARK)){
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        if(modifyRemarkAsyncTask != null){
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(value);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Holds the most recent remark save so a newer one can cancel it.
     */
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;

    /**
     * Sends the remark through the execute endpoint. startModifyREMARK supplies the SQL and
     * completeModifyREMARK, which takes no argument, applies it after success.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String remark;

        private ModifyRemarkAsyncTask(String remark){
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params){
            try{
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyREMARK(remark);
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonBody.put("data", jsonObject);
                String returnJsonString = HttpClient.invoke(url, jsonBody.toString());
                if(!(returnJsonString == null || "".equals(returnJsonString))){
                    JSONObject returnData = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable ex){
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute(){
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject){
            EditText txtREMARK = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // A server success is still applied when the activity is gone; running is released
                // by the finally block.
                if(getActivity() == null){
                    if("S".equals(epbReturnObject.status)){
                        bill.completeModifyREMARK();
                    }
                    return;
                }
                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                if(!"S".equals(epbReturnObject.status)){
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                    return;
                }

                // On success focus returns to the scan input; a false result from
                // completeModifyREMARK keeps focus on the remark field with the save-failure
                // message.
                if(bill.completeModifyREMARK()){
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }catch (Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtREMARK != null){
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Runs the local completion checks in a fixed order and asks for confirmation before
     * CompleteAsyncTask is started. The order is: label counts when bPRINTLABLE, full picking when
     * bPARTIAL is false, then fCompleteCheck2. Each blocking check shows an information dialog,
     * releases running and returns at the first failing line.
     */
    private void complete(){
        if(running){
            return;
        }
        running = true;
        String title = getString(R.string.string_information);
        String ok = getString(R.string.string_ok);
        // Only lines that are picked, have a positive quantity and are batch-controlled need batch
        // details and label counts.
        if(bPRINTLABLE){
            int iLineCount = bill.m_Line_List.size();
            for(int iLine = 0; iLine < iLineCount; iLine++){
                HH7_LINE line = bill.m_Line_List.get(iLine);
                if("Y".equals(line.sPICK_FLG)
                        && line.dSTK_QTY.compareTo(BigDecimal.ZERO) > 0
                        && ("Y".equals(line.sBATCH1_CONT_FLG)
                        || "Y".equals(line.sBATCH2_CONT_FLG)
                        || "Y".equals(line.sBATCH3_CONT_FLG)
                        || "Y".equals(line.sBATCH4_CONT_FLG)
                        || "Y".equals(line.sSRN_CONT_FLG))){
                    // A qualifying line with no batch detail blocks completion with the
                    // check-batch message. Its index is passed to bill.fDetail_GetDtl before the
                    // dialog appears.
                    if(line.m_Line_Dtl_List.size() <= 0){
                        bill.fDetail_GetDtl(iLine);
                        String message = getString(R.string.string_message_check_batch);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                )
                                .create()
                                .show();
                        running = false;
                        return;
                    }

                    int iLineDtlCount = line.m_Line_Dtl_List.size();
                    for(int iLineDtl = 0; iLineDtl < iLineDtlCount; iLineDtl++){
                        // Every detail of the line must carry a label count greater than zero in
                        // REF1.
                        HH7_LINE_DTL lineDtl = (HH7_LINE_DTL) line.m_Line_Dtl_List.get(iLineDtl);
                        try {
                            // Integer.parseInt accepts "3" but rejects "0", "-1" and anything
                            // non-numeric. The last case throws, and the catch below shows the
                            // same label-count message.
                            if(Integer.parseInt(lineDtl.sREF1) <= 0){
                                bill.fDetail_GetDtl(iLine);
                                String message = getString(R.string.string_message_input_lable_count);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }
                                        )
                                        .create()
                                        .show();
                                running = false;
                                return;
                            }
                        } catch (Exception ex){
                            bill.fDetail_GetDtl(iLine);
                            String message = getString(R.string.string_message_input_lable_count);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }
                                    )
                                    .create()
                                    .show();
                            running = false;
                            return;
                        }
                    }
                }
            }
        }
        // Without partial stock-in, every line must be picked and hold at least its source
        // quantity. For example, a picked line with 8 of 10 blocks completion, while 10 of 10
        // passes.
        if(!bPARTIAL){
            int iLineCount = bill.m_Line_List.size();
            for(int iLine = 0; iLine < iLineCount; iLine++){
                HH7_LINE line = bill.m_Line_List.get(iLine);
                if(!("Y".equals(line.sPICK_FLG)
                        && line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) >= 0 )){
                    bill.fDetail_GetDtl(iLine);
                    String message = getString(R.string.string_message_not_allow_partial);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }
                            )
                            .create()
                            .show();
                    running = false;
                    return;
                }
            }
        }

        // Codes 1 and 5 block completion outright. Codes 0, 2, 3 and 4 choose the text of the
        // confirmation question, and any other value falls back to the plain confirmation message.
        int iCHECK = bill.fCompleteCheck2();
        // ret:1未拣货 2非完整拣货 3数量不符 4都不符 5批号未维护
        if(iCHECK == 1){
            String message = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    )
                    .create()
                    .show();
            running = false;
            return;
        } else if(iCHECK == 5){
            String message = getString(R.string.string_message_check_batch);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    )
                    .create()
                    .show();
            running = false;
            return;
        }

        String message = (iCHECK == 0)
                ? getString(R.string.string_message_want_complete)
                : (iCHECK == 2)
                ? getString(R.string.string_message_no_pick_want_complete)
                : (iCHECK == 3)
                ? getString(R.string.string_message_no_match_want_complete)
                : (iCHECK == 4)
                ? getString(R.string.string_message_no_pick_match_want_complete)
                : getString(R.string.string_message_want_complete);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        // Yes starts CompleteAsyncTask and leaves running set until that task finishes. No, or
        // cancelling the dialog with back or an outside tap, releases running at once.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A completion request still in flight is cancelled before the new
                                // one starts.
                                if(completeAsyncTask != null){
                                    completeAsyncTask.cancel(true);
                                }
                                completeAsyncTask = new CompleteAsyncTask(bill);
                                completeAsyncTask.execute();
                            }
                        }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                running = false;
                            }
                        }
                )
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                running = false;
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Holds the most recent completion request so a newer one can cancel it.
     */
    private CompleteAsyncTask completeAsyncTask = null;

    /**
     * Asks the completeHH7 endpoint to finish the bill. On success it shows the resulting document
     * ID and any print message, and pops the screen once the operator confirms.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill){
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params){
            try{
                // The request identifies the bill by REC_KEY and app code, and always sends
                // printFlg "Y".
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "COMPLETE_HHBSTOCKIN");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("printFlg", "Y");
                jsonBody.put("data", jsonData);
                String returnJsonStr = HttpClient.invoke(url, jsonBody.toString());
                if(!(returnJsonStr == null || "".equals(returnJsonStr))){
                    JSONObject returnData = new JSONObject(returnJsonStr);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    // printMessage is optional in the reply and defaults to "", which
                    // onPostExecute uses to decide whether to append it.
                    String printMessage = EpbFunction.getString(returnData.optString("printMessage", ""));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.printMessage = printMessage;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable ex){
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute(){
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject){
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // If the activity is gone the result is dropped; this task applies nothing to the
                // bill.
                if (getActivity() == null) return;
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                // A failure is shown in a dialog rather than a toast, and focus returns to the
                // scan input when it is dismissed.
                if(!"S".equals(epbReturnObject.status)){
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    }
                            )
                            .create()
                            .show();
                    return;
                }
                // An empty docId gives the plain success text; otherwise the success-with-document
                // text is followed by the ID.
                String docId = ((JSONObject) epbReturnObject.object).getJSONObject("data").optString("docId", "");
                String message = ("".equals(docId))
                        ? getString(R.string.string_success)
                        : getString(R.string.string_message_success_doc_id) + docId;
                // A non-empty print message is added on a new line after the success text.
                if(!"".equals(epbReturnObject.printMessage)){
                    message += "\r\n" + epbReturnObject.printMessage;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The screen is popped only when OK is pressed, so the
                                        // operator always sees the result first.
                                        getActivity().getFragmentManager().popBackStack();
                                    }
                                }
                        )
                        .create()
                        .show();
            }catch (Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally {
                setEnablement(true);
                // running is cleared in finally, releasing the guard complete() took before its
                // confirmation dialog.
                running = false;
            }
        }
    }

    /**
     * Asks for confirmation, then starts UndoAsyncTask. As in complete(), running stays set until
     * the task finishes, or is released at once on No or cancel.
     */
    private void undo(){
        if(running){
            return;
        }
        running = true;
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(undoAsyncTask != null){
                                    undoAsyncTask.cancel(true);
                                }
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }
                        }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                running = false;
                            }
                        }
                )
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                running = false;
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Holds the most recent undo request so a newer one can cancel it.
     */
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Asks the completeHH7 endpoint to undo the bill, using the same request shape as completion
     * without printFlg, and pops the screen on success.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill){
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params){
            try{
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The type value is what tells the shared completeHH7 endpoint to undo rather than
                // complete.
                jsonData.put("type", "UNDO_HH7MAS");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonBody.put("data", jsonData);
                String returnJsonStr = HttpClient.invoke(url, jsonBody.toString());
                if(!(returnJsonStr == null || "".equals(returnJsonStr))){
                    JSONObject returnData = new JSONObject(returnJsonStr);
                    String status = EpbFunction.getString(returnData.getString("status"));
                    String message = EpbFunction.getString(returnData.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnData;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable ex){
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = ex.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute(){
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject){
            EditText txtInput = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // If the activity is gone the result is dropped and only the finally block runs.
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On failure the screen is redrawn from the unchanged bill and focus returns to
                // the scan input.
                if(!"S".equals(epbReturnObject.status)){
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
                String message = getString(R.string.string_success);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                // On success the screen is popped at once, after a short success toast and without
                // a dialog.
                getActivity().getFragmentManager().popBackStack();
            }catch (Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    private void showString(String data){
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, data);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchstockinActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean enabled){

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
