/*
 * Runs a handheld screen for one HH7_MAS bill: the user steps through its lines, finds a line by a
 * typed or scanned code, and saves that line's quantity, remark and pick flag to a server. Input
 * comes in through editor actions, key listeners and onClick. Each action checks the input locally
 * and then starts an AsyncTask that posts JSON to a path under m_epbSetting.m_url. When the reply
 * has status "S", the task calls the bill's matching complete method, and showInfo redraws the
 * form from bill.m_Line. The running flag is shared by the quantity, remark, pick-flag, complete
 * and undo paths, so only one of them is in flight at a time. Each early return and each task's
 * finally block clears it. A successful complete or undo pops this fragment off the back stack.
 */
package com.bririren.epb_handheld.rnsrnsr;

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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class RnsrnsrEditFragment extends Fragment implements View.OnClickListener { 
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the bill. onSaveInstanceState writes under it and onCreate reads it back, so
     * both sides must use the same key.
     */
    private static final String KEY_BILL = "BILL";
    
    /**
     * Host activity, cast in onAttach and cleared in onDetach. Only onButtonPressed forwards to
     * it.
     */
    private OnFragmentInteractionListener mListener;
    
    private String mParam1;
    private String mParam2;
    
    /**
     * Gives the server base URL, the user's org and user IDs, and the pickFlg setting. newInstance
     * sets it, and onCreate reads it again from the activity.
     */
    private EpbApplication epbApplication;
    /**
     * When true, focus goes back to the scan input after a pick-flag change rather than to the
     * quantity field. It is saved and restored with the bill.
     */
    public boolean bSCAN_FLG = false;
    
    /**
     * The document being worked on. m_Line is the current line and m_Line_List holds every line.
     * All screen actions read or change this one object, and it is the model state saved across
     * re-creation.
     */
    private HH7_MAS bill;
    /**
     * Set only by newInstance and never saved, so a fragment that the system re-creates keeps
     * these empty defaults.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Busy guard shared by modifySTK_QTY, modifyPICK_FLG, modifyREMARK, complete and undo. Each of
     * them returns at once while it is set. It is cleared on every early return, in the dialog No
     * and cancel handlers, and in the finally of the tasks those paths start.
     */
    private boolean running = false;
    
    /**
     * One reference per task kind, so starting a new request of a kind can cancel the earlier one
     * of the same kind. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its
     * result is dropped.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    
    /**
     * The framework re-creates fragments through this no-argument constructor, so after
     * re-creation the state must come back through onCreate and not through newInstance.
     */
    public RnsrnsrEditFragment() {
        // Required empty public constructor
    }
    
    /**
     * Builds the fragment and puts its inputs straight into fields. Only bill (through the saved
     * bundle) and epbApplication (from the activity) are rebuilt if the system re-creates it.
     */
    public static RnsrnsrEditFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                EpbApplication epbApplication, HH7_MAS bill) {
        RnsrnsrEditFragment fragment = new RnsrnsrEditFragment();
        // An empty arguments bundle is attached. The real inputs travel as fields, so they belong
        // to this instance alone and are not part of any restored arguments.
        fragment.setArguments(new Bundle());
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only on re-creation. In that case the bill and scan flag come from the bundle
        // written by onSaveInstanceState, because the fields start out as their defaults.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
            this.bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
        }
        // Read from the activity every time, because after re-creation newInstance was never
        // called and the field would otherwise stay null.
        this.epbApplication = (EpbApplication)getActivity().getApplication();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.rnsrnsr_fragment_edit, container, false);
        
        // Entry field for a code. Selecting all text on focus lets the next scan replace the
        // previous code instead of adding to it.
        final EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // A soft-keyboard Send or Done, or a hardware Enter released during editing, starts a
        // lookup. Any other action returns false and is left to the default handling.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || 
                                (actionId == EditorInfo.IME_ACTION_DONE)) {
                    findPLU();
                } else if ((event != null ) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && 
                                (event.getAction() == KeyEvent.ACTION_UP)) {
                    findPLU();
                } else {
                    return false;
                }
                return true;
            }
        });
        // Also catches Enter on key-up, for keyboards whose Enter reaches the view as a key event
        // and not as an editor action. Key-down returns false and passes through.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && 
                                (event.getAction() == KeyEvent.ACTION_UP)) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        
        // Line details are shown read-only. Only the input, quantity and remark fields take edits.
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtPLU_ID), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTK_ID), false);
        
        EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        EditText txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        // Committing the quantity with Send, Done or a released Enter runs modifySTK_QTY. That
        // method checks the value and saves it only if it differs from the line's current
        // quantity.
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || 
                                (actionId == EditorInfo.IME_ACTION_DONE)) {
                    modifySTK_QTY();
                } else if ((event != null ) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && 
                                (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifySTK_QTY();
                } else {
                    return false;
                }
                return true;
            }
        });
        // Catches a hardware Enter on key-up for the quantity field as well. Key-down falls
        // through unhandled.
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && 
                                (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtNET_PRICE), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtMODEL), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSRC_STK_QTY), false);
        
        EditText txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        // Committing the remark runs modifyREMARK. It sends a request only when the text differs
        // from the line's stored remark.
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || 
                                (actionId == EditorInfo.IME_ACTION_DONE)) {
                    modifyREMARK();
                } else if ((event != null ) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && 
                                (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyREMARK();
                } else {
                    return false;
                }
                return true;
            }
        });
        // Catches a hardware Enter on key-up for the remark field. Other keys return false and
        // reach the default handler.
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && 
                                (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        
        ((Button)view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnLast)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnDetail)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnStockEnquiry)).setOnClickListener(this);
        
        // The checkbox reports through onClick and not through a checked-change listener, so the
        // setChecked calls in showInfo never start a save. It is enabled only when
        // m_epbSetting.pickFlg is true.
        CheckBox box = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        box.setOnClickListener(this);
        box.setEnabled(epbApplication.m_epbSetting.pickFlg);
        
        // The fresh view is passed in because it is not attached to the activity yet, so an
        // activity-level findViewById could not reach its children here.
        showInfo(view);
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // HH7_MAS is stored whole as a Serializable. bSCAN_FLG uses the literal key that onCreate
        // reads back.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
    }
    
    /**
     * Forwards to the host only while attached. After onDetach mListener is null and the call is
     * dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Any other host fails at attach time with a
        // RuntimeException that names it.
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
     * Single dispatcher, keyed by view id, for every button and the pick checkbox registered in
     * onCreateView. Ids not listed here are ignored.
     */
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
        } else if (iId == R.id.chkPICK_FLG) {
            // The checkbox has already toggled when the click arrives, so isChecked is the
            // requested new flag. Passing cbClick as true sends focus back to the scan input
            // afterwards.
            CheckBox cbPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(cbPICK_FLG.isChecked(), true);
        } else if (iId == R.id.btnComplete) {
            complete();
        } else if (iId == R.id.btnUndo) {
            undo();
        } else if (iId == R.id.btnDetail) {
            detail();
        } else if (iId == R.id.btnStockEnquiry) {
            // Opens the stock enquiry screen only when a bill exists, it has lines, and the
            // current line has a non-empty PLU_ID. That id goes as the PLU_ID_INPUT extra.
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
     * Pops the top back-stack entry, which returns to whatever screen added this fragment.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }
    
    /**
     * Moves bill.m_Line to the first line and redraws. Without a bill nothing happens. previous,
     * next and last below follow the same pattern, each with its own bill method.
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
     * Replaces the activity container with the detail list for the same bill. Adding the
     * transaction to the back stack means Back returns to this editor.
     */
    private void detail() {
        RnsrnsrDetailFragment fragment = RnsrnsrDetailFragment.newInstance(epbApplication, bill);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rnsrnsrActivityRelativeLayout, fragment, "grDetailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * Redraws every label and field from bill and bill.m_Line, and colours the background by pick
     * state. A null view means the fragment is already on screen, so controls are looked up
     * through the activity.
     */
    private void showInfo(View view) {
        TextView tvSRC_DOC_ID;
        TextView tvQTYINFO;
        TextView tvINDEX;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtNET_PRICE;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtMODEL;
        EditText txtREMARK;
        CheckBox chkPICK_FLG;
        // The onCreateView call passes its not-yet-attached root. Every later call passes null and
        // relies on the activity's view tree.
        if (view != null) {
            tvSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            tvQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            tvINDEX = (TextView)view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText)view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)view.findViewById(R.id.txtNAME);
            txtNET_PRICE = (EditText)view.findViewById(R.id.txtNET_PRICE);
            txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
            txtMODEL = (EditText)view.findViewById(R.id.txtMODEL);
            txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        } else {
            tvSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            tvQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            tvINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText)getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtNET_PRICE = (EditText)getActivity().findViewById(R.id.txtNET_PRICE);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtMODEL = (EditText)getActivity().findViewById(R.id.txtMODEL);
            txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
        }
        // Everything is cleared first, so a missing bill or missing current line leaves blanks
        // instead of the previous line's values.
        tvSRC_DOC_ID.setText("");
        tvQTYINFO.setText("");
        tvINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtNET_PRICE.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtMODEL.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        
        if (bill != null) {
            tvSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows picked total over source total. For example, 7 picked of 10 shows "7/10".
            tvQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows position of the current line, then picked-item count, then total lines. The
            // third line of ten with four items picked shows "3/4/10".
            tvINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL +
                            "/" + bill.m_Line_List.size());
        }
        if ((bill != null) && (bill.m_Line != null)) {
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtNAME.setText(bill.m_Line.sNAME);
            // Two decimals in the default locale, so a price of 12.5 shows as "12.50" and 3.14159
            // as "3.14".
            txtNET_PRICE.setText(String.format("%.2f", bill.m_Line.dNET_PRICE));
            txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
            txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
            txtMODEL.setText(bill.m_Line.sMODEL);
            txtREMARK.setText(bill.m_Line.sREMARK);
            // Only "Y" counts as picked. Any other value, including null, takes the unpicked
            // branch with a white background.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLG1 = chkPICK_FLG;
                // The check is set through post, so it runs after the synchronous
                // setChecked(false) above and after the framework restores any saved checkbox
                // state into a newly created view.
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG1.setChecked(true);
                    }
                });
                // A picked line turns yellow when its quantity differs from the source quantity
                // and green when they match. compareTo ignores BigDecimal scale, so 5.00 against 5
                // is green.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_rnsrnsr_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_rnsrnsr_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                final CheckBox chkPICK_FLG1 = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG1.setChecked(false);
                    }
                });
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_rnsrnsr_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }
    
    /**
     * Resolves the typed code to a line. It first asks the bill to match it locally, and only on a
     * miss does it query the server. A match makes that line current and marks it picked.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            String sInput = txtInput.getText().toString().trim();
            // Blank input does not search. Focus moves to the quantity field if a line is current,
            // so Enter on an empty scan lets the user type a count. Otherwise focus stays on the
            // input.
            if ("".equals(sInput)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            // A local hit skips the network. Passing false for cbClick means focus then follows
            // bSCAN_FLG: back to scan or on to quantity.
            if (bill.findPLU(sInput)) {
                showInfo(null);
                modifyPICK_FLG(true, false);
            } else {
                // Cancels an earlier lookup that is still running, so only the newest code's
                // result is applied.
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(sInput);
                findPLUAsyncTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }
    
    /**
     * Checks the quantity text in order: it must not be blank, not too long, must parse as a
     * number, must not be negative, must not exceed the maximum, and must differ from the current
     * value. Only then does it start a save. Every rejection clears running and returns.
     */
    private void modifySTK_QTY() {
        if (running) {
            return;
        }
        running = true;
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        // An empty bill has nothing to update, so focus goes back to the scan input.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String quantity = txtSTK_QTY.getText().toString().trim();
        if ("".equals(quantity)) {
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // The length check runs before parsing, so an overlong string is rejected without building
        // a BigDecimal. Sign and decimal point count toward the length, so "-1.5" is four
        // characters.
        if (quantity.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        BigDecimal qty = BigDecimal.ZERO;
        try {
            qty = new BigDecimal(quantity);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // Zero passes this check. Only values below zero are rejected.
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        if (qty.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // An unchanged quantity sends nothing. Because compareTo ignores scale, typing 5.00 when
        // the line holds 5 counts as unchanged.
        if (bill.m_Line.dSTK_QTY.compareTo(qty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // running stays true from here until ModifyQtyAsyncTask's finally clears it.
        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
        modifyQtyAsyncTask.execute();
    }
    
    /**
     * Sets the current line's pick flag to cbFlag. cbClick tells whether the request came from
     * tapping the checkbox (true) or from a successful lookup (false), which decides where focus
     * goes afterwards.
     */
    private void modifyPICK_FLG(boolean cbFlag, boolean cbClick) {
        if (running) {
            return;
        }
        running = true;
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // Nothing is sent when the stored flag already matches. "Y" with true, or "N" with false,
        // only clears the input and moves focus. A flag that is neither "Y" nor "N" always leads
        // to a request.
        if (("Y".equals(bill.m_Line.sPICK_FLG) && cbFlag) || ("N".equals(bill.m_Line.sPICK_FLG) && !cbFlag)) {
            txtInput.setText("");
            // After a checkbox tap or in scan mode, focus returns to the scan input for the next
            // code. Otherwise it goes to the quantity field, so a manual lookup can be followed by
            // typing a count.
            if (bSCAN_FLG || cbClick) {
                ControlUtil.editTextGetFocus(txtInput);
            } else {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }
            running = false;
            return;
        }
        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(cbFlag, cbClick);
        modifyPICK_FLGAsyncTask.execute();
    }
    
    /**
     * Saves the remark field to the current line when its text differs from the stored remark. The
     * same running guard applies as for quantity and pick flag.
     */
    private void modifyREMARK() {
        if (running) {
            return;
        }
        running = true;
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // Not trimmed, unlike the quantity, so adding or removing trailing spaces counts as a
        // change and is sent.
        String remark = txtREMARK.getText().toString();
        // If the stored remark is null, equals returns false and even an empty field is sent.
        if (remark.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
        modifyRemarkAsyncTask.execute();
    }
    
    /**
     * Asks the bill how complete it is, then confirms with the user before posting the completion
     * request. fCompleteCheck2 returning 1 blocks completion outright.
     */
    private void complete() {
        if (running) {
            return;
        }
        running = true;
        String title = getString(R.string.string_information);
        String yes = getString(R.string.string_ok);
        String message;
        int type = bill.fCompleteCheck2();
        // Type 1 only shows an information dialog. Its OK button does nothing further, and running
        // is cleared at once because the dialog does not wait for the user.
        if (type == 1) {
            message = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    
                                                }
                                            }).create().show();
            running = false;
            return;
        }
        // Types 0, 2, 3 and 4 each choose a different confirmation wording. Any other value, for
        // example 5, falls back to the plain want-complete text.
        if (type == 0) {
            message = getString(R.string.string_message_want_complete);
        } else if (type == 2) {
            message = getString(R.string.string_message_no_pick_want_complete);
        } else if (type == 3) {
            message = getString(R.string.string_message_no_match_want_complete);
        } else if (type == 4) {
            message = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            message = getString(R.string.string_message_want_complete);
        }
        // The earlier OK label is replaced with Yes for the confirmation dialog.
        yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.question)
                        .setPositiveButton(yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Yes starts the request. running stays set until
                                                // CompleteAsyncTask's finally clears it.
                                                if (completeAsyncTask != null) {
                                                    completeAsyncTask.cancel(true);
                                                }
                                                completeAsyncTask = new CompleteAsyncTask(bill);
                                                completeAsyncTask.execute();
                                            }
                                        })
                        .setNegativeButton(no,
                                        new DialogInterface.OnClickListener() {
                                            // The No button dismisses without firing the cancel
                                            // listener, so it clears running itself.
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
    
    /**
     * Confirms and then asks the server to undo the bill. running is cleared by No, by cancel, or
     * by UndoAsyncTask's finally after Yes.
     */
    private void undo() {
        if (running) {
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
                        .setPositiveButton(yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (undoAsyncTask != null) {
                                                    undoAsyncTask.cancel(true);
                                                }
                                                undoAsyncTask = new UndoAsyncTask(bill);
                                                undoAsyncTask.execute();
                                            }
                                        })
                        .setNegativeButton(no,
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
    
    private void showString(String sInput) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, sInput);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rnsrnsrActivityRelativeLayout, fragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    private void setEnablement(boolean bEnable) {
        
    }
    
    /**
     * Server lookup used when the bill cannot match the code locally. It reads the first matching
     * row's STK_ID and five attributes and asks the bill to find a line with them.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sInput;
        
        private FindPLUAsyncTask(String sInput) {
            this.sInput = sInput;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Reads go to the getData endpoint. The modify tasks write through execute
                // instead.
                String sURL = epbApplication.m_epbSetting.m_url + "getData";
                
                // Keeps rows for the user's org and rows with a null ORG_ID. Each single quote is
                // doubled, the SQL way to write a quote inside a string literal, so AB'1 becomes
                // 'AB''1'.
                String sSQL = "select * from PLUMASALL where (ORG_ID = '" + 
                                epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + 
                                "' or ORG_ID is null) and PLU_ID = '" + 
                                sInput.replaceAll("'", "''") + "'";
                // Request body is {"data":{"sql":...}}. The reply is parsed below for status,
                // message and data.item.
                JSONObject jrequest = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("sql", sSQL);
                jrequest.put("data", jdata);
                String sParam = jrequest.toString();
                String sResult = HttpClient.invoke(sURL, sParam);
                // A null or empty reply becomes status "F" with the network message. getString
                // throws if status or message is missing, and that also ends as "F" through the
                // catch.
                if ((sResult != null) && !("".equals(sResult))) {
                    JSONObject jresult = new JSONObject(sResult);
                    String status = EpbFunction.getString(jresult.getString("status"));
                    String message = EpbFunction.getString(jresult.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jresult;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog on the UI thread before the background call.
            // onPostExecute dismisses it on every path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has left its activity, the result is dropped. A lookup changes
                // nothing on the server, so nothing needs applying.
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                // Only "S" counts as success. For any other status the server's or the exception's
                // message is shown.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                } else {
                    JSONArray jsonArray = null;
                    // On success the rows are expected under data.item. A missing key throws and
                    // is reported by the catch below.
                    JSONObject jresult = (JSONObject)result.object;
                    JSONObject jdata = jresult.getJSONObject("data");
                    jsonArray = jdata.getJSONArray("item");
                    if (jsonArray.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    } else {
                        String sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5;
                        // Only the first row is used, even if the code matches several. Absent
                        // fields default to "" through optString.
                        JSONObject jObject = jsonArray.getJSONObject(0);
                        sSTK_ID = jObject.optString("STK_ID", "");
                        sSTKATTR1 = jObject.optString("STKATTR1", "");
                        sSTKATTR2 = jObject.optString("STKATTR2", "");
                        sSTKATTR3 = jObject.optString("STKATTR3", "");
                        sSTKATTR4 = jObject.optString("STKATTR4", "");
                        sSTKATTR5 = jObject.optString("STKATTR5", "");
                        // The item exists but may not be on this bill. findSTK decides whether a
                        // line matches all six values.
                        boolean bFind = bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, 
                                        sSTKATTR4, sSTKATTR5);
                        // A found line becomes current and is marked picked, the same as a local
                        // match in findPLU.
                        if (bFind) {
                            showInfo(null);
                            modifyPICK_FLG(true, false);
                            return;
                        } else {
                            String message = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Dismissed again here because an exception may come before the first dismiss has
                // run.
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
     * Sends the SQL the bill builds for the new quantity to the execute endpoint. It calls
     * completeModifySTK_QTY only after the server reports "S".
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;
        
        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "execute";
                
                // startModifySTK_QTY runs on the background thread and returns the statement text.
                // The bill's completeModifySTK_QTY is called later on the UI thread, once the
                // server has accepted it.
                String sSQL = bill.startModifySTK_QTY(qty);
                JSONObject jrequest = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("sql", sSQL);
                jrequest.put("data", jdata);
                String sParam = jrequest.toString();
                String sResult = HttpClient.invoke(sURL, sParam);
                if ((sResult != null) && !("".equals(sResult))) {
                    JSONObject jresult = new JSONObject(sResult);
                    String status = EpbFunction.getString(jresult.getString("status"));
                    String message = EpbFunction.getString(jresult.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jresult;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Even with the screen gone, a server-side success is still passed to the bill, so
                // the in-memory bill keeps pace with the server. finally still clears running.
                if (getActivity() == null) {
                    if ("S".equals(result.status)) bill.completeModifySTK_QTY();
                    return;
                }
                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                // On a server failure nothing is applied to the bill, and focus returns to the
                // quantity field for correction.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                } else {
                    // The bill's own result decides the outcome. true redraws the form and returns
                    // to scanning. false shows a save-failure toast and keeps focus on the
                    // quantity.
                    if (bill.completeModifySTK_QTY()) {
                        showInfo(null);
                        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
                // Runs on every path, including the early return for a detached fragment, so the
                // busy guard never stays set after this task finishes.
                setEnablement(true);
                running = false;
            }
        }
    }
    
    /**
     * Same request-and-complete flow as the quantity task, using startModifyREMARK and
     * completeModifyREMARK and focusing the remark field on failure.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;
        
        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "execute";
                
                String sSQL = bill.startModifyREMARK(remark);
                JSONObject jrequest = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("sql", sSQL);
                jrequest.put("data", jdata);
                String sParam = jrequest.toString();
                String sResult = HttpClient.invoke(sURL, sParam);
                if ((sResult != null) && !("".equals(sResult))) {
                    JSONObject jresult = new JSONObject(sResult);
                    String status = EpbFunction.getString(jresult.getString("status"));
                    String message = EpbFunction.getString(jresult.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jresult;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // With no activity, an accepted change is still passed to the bill so the
                    // in-memory remark stays in line with the server.
                    if ("S".equals(result.status)) bill.completeModifyREMARK();
                    return;
                }
                txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                    return;
                } else {
                    // After a good save the form is redrawn and focus goes back to the scan input.
                    // Otherwise the remark field stays focused for another try.
                    if (bill.completeModifyREMARK()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
     * Posts the SQL built by startModifyPICK_FLG for the current line, then calls
     * completeModifyPICK_FLG. The focus rules match the no-change path in modifyPICK_FLG.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean cbClick;
        
        /**
         * Converts the boolean into the "Y"/"N" string stored on lines. true gives "Y" and false
         * gives "N".
         */
        private ModifyPICK_FLGAsyncTask(boolean bPICK_FLG, boolean cbClick) {
            if (bPICK_FLG) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
            this.cbClick = cbClick;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "execute";
                
                // bill.m_Line is read when the task runs, so the flag is built for whichever line
                // is current at that moment.
                String sSQL = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject jrequest = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("sql", sSQL);
                jrequest.put("data", jdata);
                String sParam = jrequest.toString();
                String sResult = HttpClient.invoke(sURL, sParam);
                if ((sResult != null) && !("".equals(sResult))) {
                    JSONObject jresult = new JSONObject(sResult);
                    String status = EpbFunction.getString(jresult.getString("status"));
                    String message = EpbFunction.getString(jresult.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jresult;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // A detached fragment still passes an accepted flag to the bill for its
                    // current line.
                    if ("S".equals(result.status)) bill.completeModifyPICK_FLG(bill.m_Line);
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                // On failure, showInfo redraws from the bill, which puts the checkbox back to the
                // line's stored flag after the user's tap toggled it.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                } else {
                    // The form is redrawn whatever the bill returns, so the colour and checkbox
                    // always reflect the bill's state after the call.
                    boolean bUpdate = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (bUpdate) {
                        txtInput.setText("");
                        // Same focus rule as modifyPICK_FLG: the scan input in scan mode or after
                        // a tap, otherwise the quantity field so a count can follow a lookup.
                        if (bSCAN_FLG || cbClick) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
     * Posts the bill's record key, app code and user id to completeHH7B. On success it shows the
     * returned document id and leaves the screen when the user taps OK.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        
        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "completeHH7B";
                
                JSONObject jrequest = new JSONObject();
                JSONObject jdata = new JSONObject();
                // The type string tells the endpoint which completion to run. Only recKey, appCode
                // and userId travel with it, and the lines themselves are not sent.
                jdata.put("type", "COMPLETE_HH7RNSRNSR");
                jdata.put("recKey", hh7MasBill.sREC_KEY);
                jdata.put("appCode", hh7MasBill.sAPP_CODE);
                jdata.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jrequest.put("data", jdata);
                String sParam = jrequest.toString();
                String sResult = HttpClient.invoke(sURL, sParam);
                if ((sResult != null) && !("".equals(sResult))) {
                    JSONObject jresult = new JSONObject(sResult);
                    String status = EpbFunction.getString(jresult.getString("status"));
                    String message = EpbFunction.getString(jresult.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jresult;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // A detached fragment skips the dialogs. finally still clears running.
                if (getActivity() == null) return;
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                // On failure the server's message appears in a dialog, and OK returns focus to the
                // scan input so work can go on.
                if (!"S".equals(result.status)) {
                    new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(result.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ControlUtil.editTextGetFocus(txtInput);
                                                        }
                                                    }).create().show();
                    return;
                } else {
                    // The new document id is read from data.docId. If absent it is "", and the
                    // dialog shows only the success prefix.
                    JSONObject jData = ((JSONObject)result.object).getJSONObject("data");
                    String sDOC_ID;
                    sDOC_ID = jData.optString("docId", "");
                    String sDoc = getString(R.string.string_message_success_doc_id);
                    new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(sDoc + sDOC_ID)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok,
                                                    new DialogInterface.OnClickListener() {
                                                        // Leaving happens only when the user taps OK, so the
                                                        // document id stays on screen until it has been
                                                        // read.
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            RnsrnsrEditFragment.this
                                                                            .getActivity()
                                                                            .getFragmentManager()
                                                                            .popBackStack();
                                                        }
                                                    }).create().show();
                }
            } catch (Exception e) {
                // Shows the error as a toast and returns focus to the scan input.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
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
     * Posts an UNDO_HH7MAS request for the bill to the completeHH7 endpoint. On success it toasts
     * and leaves the screen. On failure it redraws and stays.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        
        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Undo uses completeHH7, while completion uses completeHH7B.
                String sURL = epbApplication.m_epbSetting.m_url + "completeHH7";
                
                JSONObject jrequest = new JSONObject();
                JSONObject jdata = new JSONObject();
                jdata.put("type", "UNDO_HH7MAS");
                jdata.put("recKey", hh7MasBill.sREC_KEY);
                jdata.put("appCode", hh7MasBill.sAPP_CODE);
                jdata.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jrequest.put("data", jdata);
                String sParam = jrequest.toString();
                String sResult = HttpClient.invoke(sURL, sParam);
                if ((sResult != null) && !("".equals(sResult))) {
                    JSONObject jresult = new JSONObject(sResult);
                    String status = EpbFunction.getString(jresult.getString("status"));
                    String message = EpbFunction.getString(jresult.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jresult;
                    return result;
                } else {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                } else {
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    // After a successful undo the fragment pops itself at once, with no
                    // confirmation dialog.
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
     * Callback the host activity must implement. onAttach enforces this, and onButtonPressed is
     * the only caller.
     */
    public interface OnFragmentInteractionListener { 
                    void onFragmentInteraction(Uri uri);
    }
}
