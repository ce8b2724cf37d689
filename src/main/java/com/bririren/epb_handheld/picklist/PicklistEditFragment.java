/*
 * Runs the picking screen for one picklist bill. A scanned or typed PLU code is matched against
 * the bill's lines, first locally and then by a server lookup. The matched line is then either
 * marked picked or has its picked quantity raised by one. Every change runs in an AsyncTask: it
 * asks the HH7_MAS bill for the SQL to send, posts it to the server URL from the application
 * settings, and only on an "S" status has the bill apply the change locally before showInfo
 * redraws the current line. The bill's current line (m_Line) is the state every handler reads, the
 * navigation buttons move it, and the running flag stops quantity edits, +1 scans and undo from
 * overlapping.
 */
package com.bririren.epb_handheld.picklist;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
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
 * Acts as the click listener for every button and checkbox wired up in onCreateView, and
 * implements CommonInterface so onReturn can close this screen and pass the return on to the
 * screen that opened it.
 */
public class PicklistEditFragment extends Fragment implements View.OnClickListener, CommonInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach from the host activity and cleared in onDetach; only onButtonPressed uses
     * it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Re-entry guard shared by modifySTK_QTY, modifySTK_QTY_PICK_FLG and undo. Each sets it before
     * starting and clears it on every early return, in the No and cancel handlers of the undo
     * dialog, or in the finally block of the matching task's onPostExecute.
     */
    private boolean running = false;
    /**
     * Supplies the server base URL, the user's org and user id, and the pad-layout flag; when the
     * system recreates the fragment it is fetched again in onCreate.
     */
    private EpbApplication epbApplication;
    /**
     * The picklist being picked: m_Line is the line shown, m_Line_List holds all lines, and the
     * totals feed the header labels; it is saved and restored under KEY_BILL.
     */
    private HH7_MAS bill;
    private static final String KEY_BILL = "BILL";
    //常規
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * When false, both a typed quantity and a +1 scan that would exceed the line's source quantity
     * are refused with a message.
     */
    public boolean bOVERQTY = false;//是否允許超量
    /**
     * When non-empty, the stock-bin lookup matches rows in this warehouse as well as in sWH_ID;
     * when empty, only sWH_ID is queried.
     */
    public String sREF_WH_ID = "";//參考庫別
    /**
     * Used only when bSCAN_NEXT is off: if false, a scan that leaves the line marked sends focus
     * to the quantity field instead of back to the scan input.
     */
    public boolean bSCAN_FLG = false;//產品掃描記錄
    /**
     * When true, a pick-flag change that succeeds, or that was already in place, moves straight to
     * the next line instead of moving focus.
     */
    public boolean bSCAN_NEXT = false;//產品掃描下筆
    /**
     * Chooses bill.findPLU / findSTK when true and bill.mappingPLU / mappingSTK when false, both
     * for the local match and for the match after the server lookup.
     */
    public boolean bSCANFIND = false;//產品掃描自動找尋(不需比對)
    public boolean bCASEINPUT = false;//輸入是否需全部大寫
    /**
     * Decides what a matched scan does: true adds one to the picked quantity, false only sets the
     * pick flag to Y. The chkSCANADDQTY checkbox shows and changes it.
     */
    public boolean bSCANADDQTY = false;//產品掃描自動累加數量
    /**
     * Enables or disables the pick checkbox on this screen and is copied to the detail screen;
     * bPICKFLG2 and bPICKFLG3 are only copied there.
     */
    public boolean bPICKFLG1 = true;//編輯挑貨
    public boolean bPICKFLG2 = true;//挑貨拆分
    public boolean bPICKFLG3 = true;//賣單選項
    public String sSTORE_ID = "";//儲值庫別
    public String sSTORE_NAME = "";//儲值庫別名稱
    /**
     * Warehouse that the stock-bin query always includes.
     */
    public String sWH_ID = "";//庫別
    public String sWH_NAME = "";//庫別名稱

    /**
     * Receives onReturn after this fragment pops itself. newInstance also sets it as the target
     * fragment, so onCreate can recover it after the fragment is recreated.
     */
    private CommonInterface commonInterface = null;

    //Master
    private FindPLUAsyncTask findPLUAsyncTask = null;

    //Detail
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    /**
     * The latest task of each kind is kept so a new request can cancel the one before it. A
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest task
     * updates the screen.
     */
    private ModifySTK_QTY_PICK_FLGAsyncTask modifySTK_QTY_PICK_FLGAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private QueryStkBinAsyncTask queryStkBinAsyncTask = null;

    /**
     * Builds the fragment with its collaborators set straight on the fields; the arguments bundle
     * stays empty, so after recreation the values come only from onCreate's recovery and the saved
     * state.
     */
    public static PicklistEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, CommonInterface commonInterface, EpbApplication epbApplication, HH7_MAS bill) {
        PicklistEditFragment fragment = new PicklistEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.commonInterface = commonInterface;
        // The cast needs the listener to be a Fragment (a non-null object of another type throws
        // ClassCastException); the target link is what onCreate uses to find it again.
        fragment.setTargetFragment((Fragment) commonInterface, 0);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * Pops this screen off the back stack first, then forwards the return to the screen that
     * opened it, if one was given.
     */
    @Override
    public void onReturn() {
        this.back();
        if (this.commonInterface != null) {
            this.commonInterface.onReturn();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null epbApplication means the system recreated the fragment without newInstance, so
        // the application and the listener are taken from the activity and the target fragment.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            commonInterface = (CommonInterface) getTargetFragment();
        }
        // Restores the bill and the scan and pick options written by onSaveInstanceState; each
        // read falls back to the current field value when its key is missing.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            this.sWH_ID = savedInstanceState.getString("sWH_ID", this.sWH_ID);
            this.sREF_WH_ID = savedInstanceState.getString("sREF_WH_ID", this.sREF_WH_ID);
            this.bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", this.bSCAN_FLG);
            this.bSCAN_NEXT = savedInstanceState.getBoolean("bSCAN_NEXT", this.bSCAN_NEXT);
            this.bSCANFIND = savedInstanceState.getBoolean("bSCANFIND", this.bSCANFIND);
            this.bSCANADDQTY = savedInstanceState.getBoolean("bSCANADDQTY", this.bSCANADDQTY);
            this.bOVERQTY = savedInstanceState.getBoolean("bOVERQTY", this.bOVERQTY);
            this.bPICKFLG1 = savedInstanceState.getBoolean("bPICKFLG1", this.bPICKFLG1);
            this.bPICKFLG2 = savedInstanceState.getBoolean("bPICKFLG2", this.bPICKFLG2);
            this.bPICKFLG3 = savedInstanceState.getBoolean("bPICKFLG3", this.bPICKFLG3);
        }
    }

    /**
     * F1 moves to the previous line and F2 to the next; other keys and a null event are ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
            this.previous();
        } else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
            this.next();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null;
        // The pad setting selects a different layout; both layouts must provide every view id
        // looked up below and in showInfo.
        if (this.epbApplication.m_epbSetting.padFlg) {
            rootView = inflater.inflate(R.layout.picklist_fragment_edit_pad, container, false);
        } else {
            rootView = inflater.inflate(R.layout.picklist_fragment_edit, container, false);
        }

        // Select-all on focus lets the next scan replace the previous code without clearing it by
        // hand.
        EditText txtInput = ((EditText) rootView.findViewById(R.id.txtInput));
        txtInput.setSelectAllOnFocus(true);
        //執行SCAN
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft-keyboard Done or Send, or an Enter key-up delivered through the editor
                // action, starts the PLU lookup; returning true consumes the action.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEND)
                        || ((event != null)
                            && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                            && (KeyEvent.ACTION_UP == event.getAction()))) {
                    PicklistEditFragment.this.findPLU();
                    return true;
                }

                return false;
            }
        });
        // Also catches the Enter key-up as a raw key event, for input that arrives as key presses
        // (such as a hardware scanner's Enter), so the lookup runs on either path.
        txtInput.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    PicklistEditFragment.this.findPLU();
                    return true;
                }
                return false;
            }
        });

        // The line's identity fields are display-only; showInfo fills them from the current line.
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtSTK_ID)), false);
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtSTKATTR1)), false);
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtSTKATTR2)), false);
        EditText txtNAME = ((EditText) rootView.findViewById(R.id.txtNAME));
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The quantity field accepts a typed picked quantity; Enter or Done submits it to
        // modifySTK_QTY, which checks it before anything is sent.
        EditText txtSTK_QTY = ((EditText) rootView.findViewById(R.id.txtSTK_QTY));
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEND)
                        || ((event != null)
                            && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                            && (KeyEvent.ACTION_UP == event.getAction()))) {
                    PicklistEditFragment.this.modifySTK_QTY();
                    return true;
                }

                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    PicklistEditFragment.this.modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtUOM_ID)), false);
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtSRC_STK_QTY)), false);
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtBIN_ID)), false);
        ControlUtil.setEditTextEnable(((EditText) rootView.findViewById(R.id.txtMODEL)), false);
        ((Button) rootView.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnLast)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnDetail)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnCalc)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnPaste)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnSTKBIN)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnStockEnquiry)).setOnClickListener(this);
        ((CheckBox) rootView.findViewById(R.id.chkPICK_FLG)).setOnClickListener(this);
        ((CheckBox) rootView.findViewById(R.id.chkPICK_FLG)).setEnabled(this.bPICKFLG1);
        ((CheckBox) rootView.findViewById(R.id.chkSCANADDQTY)).setOnClickListener(this);
        ((CheckBox) rootView.findViewById(R.id.chkSCANADDQTY)).setChecked(this.bSCANADDQTY);

        // Passes the freshly inflated root because the views are not yet attached to the activity,
        // so the getActivity().findViewById lookups used elsewhere would not find them.
        this.showInfo(rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read in onCreate, or restored values silently fall back
        // to their defaults.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putString("sWH_ID", this.sWH_ID);
        outState.putString("sREF_WH_ID", this.sREF_WH_ID);
        outState.putBoolean("bSCAN_FLG", this.bSCAN_FLG);
        outState.putBoolean("bSCAN_NEXT", this.bSCAN_NEXT);
        outState.putBoolean("bSCANFIND", this.bSCANFIND);
        outState.putBoolean("bSCANADDQTY", this.bSCANADDQTY);
        outState.putBoolean("bOVERQTY", this.bOVERQTY);
        outState.putBoolean("bPICKFLG1", this.bPICKFLG1);
        outState.putBoolean("bPICKFLG2", this.bPICKFLG2);
        outState.putBoolean("bPICKFLG3", this.bPICKFLG3);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host fails
        // fast with a RuntimeException at attach time.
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
        // Dispatches on the clicked view's id; ids not listed are ignored.
        if (v.getId() == R.id.btnBack) {
            this.back();
        } else if (v.getId() == R.id.btnCalc) {
            this.calc();
        } else if (v.getId() == R.id.btnPaste) {
            this.paste();
        } else if (v.getId() == R.id.btnFirst) {
            this.first();
        } else if (v.getId() == R.id.btnPrevious) {
            this.previous();
        } else if (v.getId() == R.id.btnNext) {
            this.next();
        } else if (v.getId() == R.id.btnLast) {
            this.last();
        } else if (v.getId() == R.id.chkPICK_FLG) {
            // The click has already toggled the checkbox, so its new state is the requested flag;
            // clickFlg true marks the change as coming from a tap rather than a scan.
            CheckBox checkPICK_FLG = getActivity().findViewById(R.id.chkPICK_FLG);
            this.modifyPICK_FLG(checkPICK_FLG.isChecked(), true);
        } else if (v.getId() == R.id.chkSCANADDQTY) {
            CheckBox checkSCANADDQTY = getActivity().findViewById(R.id.chkSCANADDQTY);
            // Only changes the local option; nothing is sent to the server.
            this.bSCANADDQTY = checkSCANADDQTY.isChecked();
        } else if (v.getId() == R.id.btnComplete) {
            this.complete();
        } else if (v.getId() == R.id.btnUndo) {
            this.undo();
        } else if (v.getId() == R.id.btnDetail) {
            this.detail();
        } else if (v.getId() == R.id.btnSTKBIN) {
            this.showStkBin();
        } else if (v.getId() == R.id.btnStockEnquiry) {
            // Opens stock enquiry for the current line's PLU, but only when the bill has at least
            // one line and that PLU is not empty.
            if(this.bill != null && this.bill.m_Line_List.size() > 0 && !"".equals(this.bill.m_Line.sPLU_ID)) {
                Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT",this.bill.m_Line.sPLU_ID);
                getActivity().startActivity(intent);
            }
        }
    }

    private void back() {
        // Leaving is a back-stack pop, so whichever fragment was below this one becomes visible
        // again.
        this.getActivity().getFragmentManager().popBackStack();
    }

    private void calc() {
        AppUtil.openCalc(this.getActivity());
    }

    /**
     * Takes a quantity from the clipboard and submits it as if it had been typed. Each missing
     * piece (service, clip, first item's text, empty text) ends with the same "cannot paste"
     * toast.
     */
    private void paste() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String sMessage = this.getString(R.string.string_message_cannot_paste);
        if (clipboard == null) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first clipboard item is used; further items are ignored.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null || item.getText() == null) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        String qty = item.getText().toString();
        if (qty == null || "".equals(qty)) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        EditText txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);
        // Any text is accepted here; modifySTK_QTY does the number checks, so pasted non-numeric
        // text gets the "correct number" message.
        txtSTK_QTY.setText(qty);
        //執行找焦點動作
        ControlUtil.editTextGetFocus(txtSTK_QTY);
        // Goes through the same checks and server update as pressing Enter in the quantity field.
        this.modifySTK_QTY();
    }

    private void first() {
        if(this.bill != null) {
            // The bill moves its own current line; showInfo(null) then redraws from the activity's
            // views because the screen is already shown. A null bill makes the button do nothing.
            this.bill.fDetail_GetDtl_First();
            this.showInfo(null);
        }
    }

    private void previous() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_Previous();
            this.showInfo(null);
        }
    }

    private void next() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_Next();
            this.showInfo(null);
        }
    }

    private void last() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_Last();
            this.showInfo(null);
        }
    }

    /**
     * Completing only opens the detail list; no server call is made from here.
     */
    private void complete() {
        this.detail();
    }

    private void detail() {
        // The detail screen gets this fragment, the same bill object and the overquantity and pick
        // options.
        PicklistDetailFragment picklistDetailFragment = PicklistDetailFragment.newInstance(this, this.epbApplication, this.bill);
        picklistDetailFragment.bOVERQTY = this.bOVERQTY;
        picklistDetailFragment.bPICKFLG1 = this.bPICKFLG1;
        picklistDetailFragment.bPICKFLG2 = this.bPICKFLG2;
        picklistDetailFragment.bPICKFLG3 = this.bPICKFLG3;

        FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replaces this screen in the shared container and adds the change to the back stack, so
        // Back on the detail screen returns here.
        ft.replace(R.id.picklistActivityRelativeLayout, picklistDetailFragment, "detailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showStkBin() {
        // The bin lookup needs a bill, a current line and a non-empty stock id; otherwise the
        // button does nothing.
        if(this.bill == null) return;
        if(this.bill.m_Line == null) return;
        if("".equals(this.bill.m_Line.sSTK_ID)) return;
        if(this.queryStkBinAsyncTask != null) {
            queryStkBinAsyncTask.cancel(true);
        }

        // Takes the warehouses and the stock id with all five attributes of the current line at
        // the time of the tap; later navigation does not change the query already started.
        queryStkBinAsyncTask = new QueryStkBinAsyncTask(this.sWH_ID, this.sREF_WH_ID, this.bill.m_Line.sSTK_ID, this.bill.m_Line.sSTKATTR1, this.bill.m_Line.sSTKATTR2, this.bill.m_Line.sSTKATTR3, this.bill.m_Line.sSTKATTR4, this.bill.m_Line.sSTKATTR5);
        queryStkBinAsyncTask.execute();
    }

    /**
     * Redraws the header labels, the current line's fields, the pick checkbox and the background
     * colour. Pass the root view while the view is still being built, and null once it is attached
     * to the activity.
     */
    private void showInfo(View rootView) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        final EditText txtSTK_ID;
        final EditText txtSTKATTR1;
        final EditText txtSTKATTR2;
        final EditText txtNAME;
        final EditText txtMODEL;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID; // 单位名
        final EditText txtBIN_ID;
        final CheckBox chkPICK_FLG;

        // Same views from two sources: the inflated root before attachment, the activity
        // afterwards.
        if (rootView != null) {
            lblSRC_DOC_ID = rootView.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = rootView.findViewById(R.id.lblINDEX);
            txtSTK_ID = rootView.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = rootView.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = rootView.findViewById(R.id.txtSTKATTR2);
            txtNAME = rootView.findViewById(R.id.txtNAME);
            txtMODEL = rootView.findViewById(R.id.txtMODEL);
            txtSTK_QTY = rootView.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = rootView.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = rootView.findViewById(R.id.txtUOM_ID);
            txtBIN_ID = rootView.findViewById(R.id.txtBIN_ID);
            chkPICK_FLG = rootView.findViewById(R.id.chkPICK_FLG);
        } else {
            lblSRC_DOC_ID = this.getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = this.getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = this.getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = this.getActivity().findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = this.getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = this.getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = this.getActivity().findViewById(R.id.txtNAME);
            txtMODEL = this.getActivity().findViewById(R.id.txtMODEL);
            txtSTK_QTY = this.getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = this.getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = this.getActivity().findViewById(R.id.txtUOM_ID);
            txtBIN_ID = this.getActivity().findViewById(R.id.txtBIN_ID);
            chkPICK_FLG = this.getActivity().findViewById(R.id.chkPICK_FLG);
        }
        // Everything is cleared first, so a null bill or a null current line leaves a blank screen
        // instead of values from the previous line.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        txtMODEL.setText("");
        txtNAME.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID.setText("");
        chkPICK_FLG.setChecked(false);
        if (this.bill != null) {
            lblSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
            // Picked total over source total of the whole bill, e.g. "7/12" when 7 of 12 units are
            // picked.
            lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            // Shows position / picked-item count / line count; e.g. the third of 10 lines with 4
            // items picked reads "3/4/10". If m_Line is not in the list, indexOf gives -1 and the
            // position shows 0.
            lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1) + "/" + this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
        }
        if (this.bill != null && this.bill.m_Line != null) {
            // The line values are posted to each view's message queue, so they are set after the
            // clearing above and after work already queued for that view.
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText(PicklistEditFragment.this.bill.m_Line.sSTK_ID);
                }
            });
            txtSTKATTR1.post(new Runnable() {
                @Override
                public void run() {
                    txtSTKATTR1.setText(PicklistEditFragment.this.bill.m_Line.sSTKATTR1);
                }
            });
            txtSTKATTR2.post(new Runnable() {
                @Override
                public void run() {
                    txtSTKATTR2.setText(PicklistEditFragment.this.bill.m_Line.sSTKATTR2);
                }
            });
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME.setText(PicklistEditFragment.this.bill.m_Line.sNAME);
                }
            });
            txtMODEL.post(new Runnable() {
                @Override
                public void run() {
                    txtMODEL.setText(PicklistEditFragment.this.bill.m_Line.sMODEL);
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText(PicklistEditFragment.this.bill.m_Line.dSTK_QTY.toString());
                }
            });
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY.setText(PicklistEditFragment.this.bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(PicklistEditFragment.this.bill.m_Line.sUOM_ID_NAME);
                }
            });
            txtBIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtBIN_ID.setText(PicklistEditFragment.this.bill.m_Line.sBIN_ID);
                }
            });
            // The background only shows the picked state: white when the line is not flagged Y,
            // otherwise coloured by how the picked quantity compares with the source quantity.
            if ("Y".equals(this.bill.m_Line.sPICK_FLG)) {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(true);
                    }
                });
                // compareTo ignores scale, so 5.0 picked against 5 ordered counts as equal and
                // turns the screen green; 6 against 5 turns it red and 3 against 5 yellow.
                if (this.bill.m_Line.dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) == 0) {
                    if (rootView != null) {
                        rootView.setBackgroundColor(Color.GREEN);
                    } else {
                        this.getActivity().findViewById(R.id.fragment_picklist_edit).setBackgroundColor(Color.GREEN);
                    }
                } else if (this.bill.m_Line.dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) > 0) {
                    //已經挑貨數量大於要出貨數量
                    if (rootView != null) {
                        rootView.setBackgroundColor(Color.RED);
                    } else {
                        this.getActivity().findViewById(R.id.fragment_picklist_edit).setBackgroundColor(Color.RED);
                    }
                } else {
                    if (rootView != null) {
                        rootView.setBackgroundColor(Color.YELLOW);
                    } else {
                        this.getActivity().findViewById(R.id.fragment_picklist_edit).setBackgroundColor(Color.YELLOW);
                    }
                }
            } else {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(false);
                    }
                });
                //執行更新顏色
                if (rootView != null) {
                    rootView.setBackgroundColor(Color.WHITE);
                } else {
                    this.getActivity().findViewById(R.id.fragment_picklist_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Handles one scan. Empty input only moves focus, and an empty bill clears the input. A local
     * match on the bill is used directly, and anything else goes to the server lookup, whose
     * result is matched by stock id and attributes.
     */
    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);

            EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
            String pluId = txtInput.getText().toString().trim();

            // An empty Enter moves focus to the quantity field when there is a current line, so
            // the user can type a quantity; otherwise focus stays on the scan field.
            if ("".equals(pluId)) {
                if (this.bill.m_Line != null) {
                    //執行找焦點動作
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // A bill with no lines cannot match anything, so the code is cleared and nothing is
            // sent.
            if(bill.m_Line_List.size() <= 0) {
                txtInput.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            //1.1 本地端是否有這商品
            if (this.bSCANFIND ? this.bill.findPLU(pluId) : this.bill.mappingPLU(pluId)) {
                this.showInfo(null);
                // The chosen action also decides which task runs next: +1 goes through the running
                // guard, marking Y goes through modifyPICK_FLG's no-change shortcut.
                if (bSCANADDQTY) {
                    //行為 +1 然後跳掃事件
                    this.modifySTK_QTY_PICK_FLG();
                } else {
                    //行為 Y 然後跳掃事件
                    this.modifyPICK_FLG(true, false);
                }
                return;
            }

            //2.1 伺服器取出server端資料
            if (this.findPLUAsyncTask != null) {
                this.findPLUAsyncTask.cancel(true);
            }

            // Only codes that did not match locally reach the server; the task's result is matched
            // against the bill again in onPostExecute.
            this.findPLUAsyncTask = new FindPLUAsyncTask(pluId);
            this.findPLUAsyncTask.execute();
        } catch (Exception e) {
            // Any exception in the steps above, including a missing bill or view, is shown as a
            // toast and focus leaves the scan field.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Checks the typed quantity in order: empty, too many characters, not a number, negative,
     * above the maximum value, unchanged, above the source quantity without overquantity allowed.
     * Only a quantity that passes every check is sent by ModifyQtyAsyncTask.
     */
    private void modifySTK_QTY() {
        // A second Enter while an update is still running is dropped.
        if(this.running) return;

        this.running = true;
        EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
        //執行line是否為空
        if(bill.m_Line_List.size() <= 0) {
            //執行找焦點動作
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        if("".equals(sSTK_QTY)) {
            String sMESSAGE = this.getString(R.string.string_message_input_qty);
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtSTK_QTY);
            this.running = false;
            return;
        }
        // Length is checked on the raw text before parsing, so very long input is refused without
        // building a BigDecimal.
        if(sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMESSAGE = this.getString(R.string.string_message_number_too_large);
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtSTK_QTY);
            this.running = false;
            return;
        }
        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            // BigDecimal parsing accepts forms such as "1.5" or "1E2"; anything it rejects gets
            // the "correct number" message.
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        } catch (Exception e) {
            String sMESSAGE = this.getString(R.string.string_message_correct_number);
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtSTK_QTY);
            this.running = false;
            return;
        }
        // Only negative values are refused here; zero passes and is sent as a picked quantity of
        // 0.
        if(dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String sMESSAGE = this.getString(R.string.string_message_qty_zero);
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtSTK_QTY);
            this.running = false;
            return;
        }
        if(dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMESSAGE = this.getString(R.string.string_message_number_too_large);
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtSTK_QTY);
            this.running = false;
            return;
        }
        // Re-entering the current quantity (compared by value, so 2.0 equals 2) sends nothing and
        // just returns focus to the scan field.
        if(this.bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            //執行找焦點動作
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        //檢查是否超出來源數量(未允許超量時)
        if(dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) > 0 && !this.bOVERQTY) {
            String sMESSAGE = this.getString(R.string.string_message_over_qty) + " [" + this.bill.m_Line.dSRC_STK_QTY + "]";
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtSTK_QTY);
            this.running = false;
            return;
        }

        if(this.modifyQtyAsyncTask != null) {
            this.modifyQtyAsyncTask.cancel(true);
        }

        // The task captures the checked quantity; running stays true until its onPostExecute
        // finishes.
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        this.modifyQtyAsyncTask.execute();
    }

    /**
     * Sets the current line's pick flag to Y (checkFlg true) or N. When the flag already has that
     * value nothing is sent and only focus moves; otherwise ModifyPICK_FLGAsyncTask sends the
     * change.
     */
    private void modifyPICK_FLG(boolean checkFlg, boolean clickFlg) {
        EditText txtInput = this.getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = this.getActivity().findViewById(R.id.txtSTK_QTY);
        if(this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // && binds tighter than ||, so this reads as already Y and asked for Y, or already N and
        // asked for N; a flag holding any other value always goes to the server.
        if ("Y".equals(this.bill.m_Line.sPICK_FLG) && checkFlg || "N".equals(this.bill.m_Line.sPICK_FLG) && !checkFlg) {
            // The scan input is cleared even when nothing changes, so a repeated scan of the same
            // item leaves the field ready for the next code.
            txtInput.setText("");

            //執行找焦點動作
            if (this.bSCAN_NEXT) {
                // With bSCAN_NEXT the screen moves to the next line and no focus call follows;
                // otherwise a scan (not a tap) with bSCAN_FLG off goes to the quantity field and
                // every other case returns to the scan input.
                this.next();
            } else if (this.bSCAN_FLG == false && !clickFlg) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            } else {
                ControlUtil.editTextGetFocus(txtInput);
            }
            return;

        }
        if(this.modifyPICK_FLGAsyncTask != null) {
            this.modifyPICK_FLGAsyncTask.cancel(true);
        }

        this.modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(checkFlg, clickFlg);
        this.modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Adds one to the current line's picked quantity and flags it Y in a single server update,
     * refusing the step when it would pass the source quantity and overquantity is not allowed.
     */
    private void modifySTK_QTY_PICK_FLG() {
        if(this.running) return;

        this.running = true;
        EditText txtInput = this.getActivity().findViewById(R.id.txtInput);
        // An empty bill leaves nothing to increment.
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        //+1
        BigDecimal dSTK_QTY = this.bill.m_Line.dSTK_QTY.add(BigDecimal.ONE);

        //檢查是否超出來源數量(未允許超量時)
        if(dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) > 0 && !this.bOVERQTY) {
            // Example: picked 10 of a source 10 gives 11; with bOVERQTY false the scan is refused
            // with " [10]" added, and focus goes to the scan input so scanning can go on.
            String sMESSAGE = this.getString(R.string.string_message_over_qty) + " [" + this.bill.m_Line.dSRC_STK_QTY + "]";
            //執行異常訊息動作
            MessageUtil.showInfoMessage(this.getActivity(), sMESSAGE, txtInput);
            this.running = false;
            return;
        }

        if(this.modifySTK_QTY_PICK_FLGAsyncTask != null) {
            this.modifySTK_QTY_PICK_FLGAsyncTask.cancel(true);
        }

        // The task carries the new total, not the increment, so the server receives the result of
        // the +1 (e.g. 10, not 1).
        this.modifySTK_QTY_PICK_FLGAsyncTask = new ModifySTK_QTY_PICK_FLGAsyncTask(dSTK_QTY);
        this.modifySTK_QTY_PICK_FLGAsyncTask.execute();
    }

    /**
     * Asks for confirmation before sending an undo of the whole bill; running stays set while the
     * dialog is open, so a second Undo tap is ignored.
     */
    private void undo() {
        //還原事件
        if(this.running) return;

        this.running = true;
        String sTitle = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes leaves running set; UndoAsyncTask clears it when its onPostExecute
                        // finishes.
                        if(PicklistEditFragment.this.undoAsyncTask != null) {
                            PicklistEditFragment.this.undoAsyncTask.cancel(true);
                        }

                        PicklistEditFragment.this.undoAsyncTask = new UndoAsyncTask(PicklistEditFragment.this.bill);
                        PicklistEditFragment.this.undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // No and cancelling the dialog (Back or tapping outside) both clear
                        // running, since no task will do it.
                        PicklistEditFragment.this.running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        PicklistEditFragment.this.running = false;
                    }
                }).create();
        dlg.show();
    }

    private void showString(String string) {
        StringFragment stringFragment = StringFragment.newInstance(this.epbApplication, string);
        FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.picklistActivityRelativeLayout, stringFragment, "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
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

//    .............................Master..................................................

    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Looks up a scanned code on the server's PLU table when it matches no line on the bill,
         * then matches the returned stock id and attributes against the bill.
         */
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = PicklistEditFragment.this.epbApplication.m_epbSetting.m_url + "getData";
                // Matches rows for the user's org or with no org; single quotes in both values are
                // doubled so they stay inside their SQL string literals.
                String sql = "select * from PLUMASALL where (ORG_ID = '"
                        + PicklistEditFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'"
                        + " or ORG_ID is null) and PLU_ID = '" + this.pluId.replaceAll("'", "''") + "'";
                JSONObject data = new JSONObject();
                data.put("sql", sql);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", data);
                String ret = HttpClient.invoke(url, jsonObj.toString());
                // A null or empty reply becomes status "F" with the no-network message; otherwise
                // the reply's own status and message are passed on with the whole reply as the
                // object.
                if (ret != null && !"".equals(ret)) {
                    JSONObject retValue = new JSONObject(ret);
                    String status = EpbFunction.getString(retValue.getString("status"));
                    String message = EpbFunction.getString(retValue.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = retValue;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PicklistEditFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch(Throwable e) {
                // Any exception or error, including a malformed reply, becomes status "F" with the
                // exception's message, so onPostExecute always gets a result object.
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        /**
         * Runs on the UI thread before the request and shows the shared progress dialog; every
         * outcome in onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PicklistEditFragment.this.getActivity());
            PicklistEditFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;

                try {
                    ProgressDialogUtil.dismissProgressDialog();

                    txtInput = (EditText) PicklistEditFragment.this.getActivity().findViewById(R.id.txtInput);

                    // Any status other than "S" shows the server or error message and returns
                    // focus to the scan field for another try.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject retData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                        JSONArray arrayItem = retData.getJSONArray("item");
                        // No row for the code means it is unknown on the server, which differs
                        // from a known code that matches no line (the toast further down).
                        if (arrayItem.length() < 1) {
                            String message = PicklistEditFragment.this.getString(R.string.string_message_no_find_item);
                            Toast.makeText(PicklistEditFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            // Only the first returned row is used; missing columns become empty
                            // strings, so the bill match receives no nulls.
                            JSONObject item = arrayItem.getJSONObject(0);
                            String sSTK_ID = item.optString("STK_ID", "");
                            String sSTKATTR1 = item.optString("STKATTR1", "");
                            String sSTKATTR2 = item.optString("STKATTR2", "");
                            String sSTKATTR3 = item.optString("STKATTR3", "");
                            String sSTKATTR4 = item.optString("STKATTR4", "");
                            String sSTKATTR5 = item.optString("STKATTR5", "");
                            // Same choice between find and mapping as the local match; a match
                            // makes that line current before showInfo and the pick action.
                            if (bSCANFIND ? PicklistEditFragment.this.bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5) : PicklistEditFragment.this.bill.mappingSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                                PicklistEditFragment.this.showInfo(null);//如找到 刷新畫面
                                //執行判斷更新數量或1
                                if (PicklistEditFragment.this.bSCANADDQTY) {
                                    //行為 +1 然後跳掃事件
                                    PicklistEditFragment.this.modifySTK_QTY_PICK_FLG();
                                } else {
                                    //行為 Y 然後跳掃事件
                                    PicklistEditFragment.this.modifyPICK_FLG(true, false);
                                }
                            } else {
                                String message = PicklistEditFragment.this.getString(R.string.string_message_no_match_item);
                                Toast.makeText(PicklistEditFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                    }
                } catch(Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();

                    if(PicklistEditFragment.this.getActivity() != null) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if(txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                // Runs on every path, including the exception path above.
                PicklistEditFragment.this.setEnablement(true);
            }
        }
    }


//    .............................Detail..................................................

    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Saves a typed picked quantity. The bill builds the SQL on the background thread, and
         * completeModifySTK_QTY applies the change locally only after the server reports success.
         */
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // startModifySTK_QTY must come before completeModifySTK_QTY, which runs only after
                // a successful reply; a failed reply never reaches the complete step.
                String url = PicklistEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";

                //數據轉變
                String sql = PicklistEditFragment.this.bill.startModifySTK_QTY(qty);

                JSONObject data = new JSONObject();
                data.put("sql", sql);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", data);
                String ret = HttpClient.invoke(url, jsonObj.toString());
                if (ret != null && !"".equals(ret)) {
                    JSONObject retValue = new JSONObject(ret);
                    String status = EpbFunction.getString(retValue.getString("status"));
                    String message = EpbFunction.getString(retValue.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = retValue;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PicklistEditFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch(Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PicklistEditFragment.this.getActivity());
            PicklistEditFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                EditText txtSTK_QTY = null;

                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    // If the activity is gone, the return still passes through the finally block,
                    // so running is cleared.
                    if(PicklistEditFragment.this.getActivity() == null) return;
                    txtSTK_QTY = (EditText)PicklistEditFragment.this.getActivity().findViewById(R.id.txtSTK_QTY);
                    if(!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else {
                        //數據轉變
                        if (PicklistEditFragment.this.bill.completeModifySTK_QTY()) {//不成功返回false
                            // On success the redrawn line shows the saved quantity, and focus goes
                            // back to the scan input, not the quantity field.
                            PicklistEditFragment.this.showInfo(null);
                            ControlUtil.editTextGetFocus((EditText)PicklistEditFragment.this.getActivity().findViewById(R.id.txtInput));
                        } else {
                            // The server accepted the update but the bill did not apply it
                            // locally; the user gets a save-failure message and focus returns to
                            // the quantity field.
                            String message = PicklistEditFragment.this.getString(R.string.string_message_save_failure);
                            Toast.makeText(PicklistEditFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                } catch(Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PicklistEditFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if(txtSTK_QTY != null) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } finally {
                PicklistEditFragment.this.setEnablement(true);
                // Clearing running here, after the result is handled, is what lets the next
                // quantity edit or +1 scan through.
                PicklistEditFragment.this.running = false;
            }
        }
    }

    /**
     * Sends the +1 result together with a Y pick flag in one statement from
     * startModifySTK_QTY_PICK_FLG, and applies it to the bill through
     * completeModifySTK_QTY_PICK_FLG after an "S" reply.
     */
    private class ModifySTK_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifySTK_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = PicklistEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";

                // The flag is always "Y": a +1 scan also marks the line picked.
                String sql = PicklistEditFragment.this.bill.startModifySTK_QTY_PICK_FLG("Y",qty);

                JSONObject data = new JSONObject();
                data.put("sql", sql);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", data);
                String ret = HttpClient.invoke(url, jsonObj.toString());
                if (ret != null && !"".equals(ret)) {
                    JSONObject retValue = new JSONObject(ret);
                    String status = EpbFunction.getString(retValue.getString("status"));
                    String message = EpbFunction.getString(retValue.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = retValue;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PicklistEditFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch(Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PicklistEditFragment.this.getActivity());
            PicklistEditFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;

                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if(PicklistEditFragment.this.getActivity() == null) return;
                    txtInput = (EditText)PicklistEditFragment.this.getActivity().findViewById(R.id.txtInput);
                    if(!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        //數據轉變
                        if(PicklistEditFragment.this.bill.completeModifySTK_QTY_PICK_FLG()) {
                            // After a successful +1 the screen is redrawn and the scan input is
                            // cleared and focused, ready for the next scan of the same or another
                            // item.
                            PicklistEditFragment.this.showInfo(null);
                            txtInput.setText("");
                            //執行return焦點動作
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = PicklistEditFragment.this.getString(R.string.string_message_save_failure);
                            Toast.makeText(PicklistEditFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch(Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PicklistEditFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if(txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                PicklistEditFragment.this.setEnablement(true);
                PicklistEditFragment.this.running = false;
            }
        }
    }

    /**
     * Sends the pick-flag change for the current line as several SQL statements in one request,
     * then applies it to the bill and moves focus the same way as modifyPICK_FLG's no-change path.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean clickFlg;

        /**
         * The boolean becomes the stored flag values "Y" or "N".
         */
        private ModifyPICK_FLGAsyncTask(boolean checkFlg, boolean clickFlg) {
            if(checkFlg) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
            this.clickFlg = clickFlg;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts to the batch endpoint because the bill returns an array of statements
                // instead of a single one.
                String url = PicklistEditFragment.this.epbApplication.m_epbSetting.m_url + "executes";

                //數據轉變
                String sqls[] = PicklistEditFragment.this.bill.startModifyPICK_FLG_Picklist(PicklistEditFragment.this.bill.m_Line, this.sPICK_FLG);

                JSONObject data = new JSONObject();

                JSONArray arraySql = new JSONArray();
                // Each statement is wrapped with a 1-based index; two statements become [{sql,
                // index 1}, {sql, index 2}].
                for(int i = 0; i < sqls.length; i++) {
                    JSONObject sql = new JSONObject();
                    sql.put("sql", sqls[i]);
                    sql.put("index", (i + 1));
                    arraySql.put(sql);
                }
                data.put("sqls", arraySql);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", data);
                String ret = HttpClient.invoke(url, jsonObj.toString());
                if (ret != null && !"".equals(ret)) {
                    JSONObject retValue = new JSONObject(ret);
                    String status = EpbFunction.getString(retValue.getString("status"));
                    String message = EpbFunction.getString(retValue.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = retValue;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PicklistEditFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch(Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PicklistEditFragment.this.getActivity());
            PicklistEditFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;

                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if(PicklistEditFragment.this.getActivity() == null) return;
                    txtInput = (EditText)PicklistEditFragment.this.getActivity().findViewById(R.id.txtInput);
                    EditText txtSTK_QTY = (EditText) PicklistEditFragment.this.getActivity().findViewById(R.id.txtSTK_QTY);
                    if(!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                        // On failure the redraw resets the checkbox from the bill's unchanged
                        // flag, undoing the toggle the user's tap already made.
                        PicklistEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        //數據轉變
                        boolean bModifyPICK_FLG = PicklistEditFragment.this.bill.completeModifyPICK_FLG(bill.m_Line);
                        // The bill's result is saved first so the redraw reflects whatever the
                        // bill now holds, whether or not the local update succeeded.
                        PicklistEditFragment.this.showInfo(null);

                        if (bModifyPICK_FLG) {
                            txtInput.setText("");
                            //執行return焦點動作
                            if (PicklistEditFragment.this.bSCAN_NEXT) {
                                // Mirrors the focus choice in modifyPICK_FLG, with clickFlg
                                // carried in the task so taps and scans are told apart after the
                                // reply.
                                PicklistEditFragment.this.next();
                            } else if (PicklistEditFragment.this.bSCAN_FLG == false && !clickFlg) {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            } else {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        } else {
                            String message = PicklistEditFragment.this.getString(R.string.string_message_save_failure);
                            Toast.makeText(PicklistEditFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch(Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PicklistEditFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if(txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                PicklistEditFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to undo picking for the whole bill by record key, app code and user id, and
     * closes this screen on success.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Unlike the other tasks it sends no SQL: the type "UNDO_PICKLIST7A" with the bill
                // keys goes to the completeHH7 endpoint.
                String url = PicklistEditFragment.this.epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject data = new JSONObject();
                data.put("type", "UNDO_PICKLIST7A");
                data.put("recKey", this.hh7MasBill.sREC_KEY);
                data.put("appCode", this.hh7MasBill.sAPP_CODE);
                data.put("userId", PicklistEditFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", data);
                String ret = HttpClient.invoke(url, jsonObj.toString());
                if (ret != null && !"".equals(ret)) {
                    JSONObject retValue = new JSONObject(ret);
                    String status = EpbFunction.getString(retValue.getString("status"));
                    String message = EpbFunction.getString(retValue.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = retValue;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PicklistEditFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch(Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PicklistEditFragment.this.getActivity());
            PicklistEditFragment.this.setEnablement(false);

        }

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;

                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if(PicklistEditFragment.this.getActivity() == null) return;
                    txtInput = (EditText) PicklistEditFragment.this.getActivity().findViewById(R.id.txtInput);
                    if(!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                        // On failure the screen is redrawn from the bill unchanged, and focus
                        // returns to the scan input.
                        PicklistEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = PicklistEditFragment.this.getString(R.string.string_success);
                        Toast.makeText(PicklistEditFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();

                        // On success this screen is popped, so the next screen shown is whatever
                        // was below it on the back stack.
                        PicklistEditFragment.this.getActivity().getFragmentManager().popBackStack();
                    }
                } catch(Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PicklistEditFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if(txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                PicklistEditFragment.this.setEnablement(true);
                // Clears the guard set in undo, on success, failure or exception.
                PicklistEditFragment.this.running = false;
            }
        }
    }

    /**
     * Lists the warehouse bins that hold stock of the current line's item, then opens
     * PicklistStkBinFragment with the rows.
     */
    private class QueryStkBinAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sWH_ID;
        private final String sREF_WH_ID;
        private final String sSTK_ID;
        private final String sSTKATTR1;
        private final String sSTKATTR2;
        private final String sSTKATTR3;
        private final String sSTKATTR4;
        private final String sSTKATTR5;

        private QueryStkBinAsyncTask(String sWH_ID, String sREF_WH_ID, String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) {
            this.sWH_ID = sWH_ID;
            this.sREF_WH_ID = sREF_WH_ID;
            this.sSTK_ID = sSTK_ID;
            this.sSTKATTR1 = sSTKATTR1;
            this.sSTKATTR2 = sSTKATTR2;
            this.sSTKATTR3 = sSTKATTR3;
            this.sSTKATTR4 = sSTKATTR4;
            this.sSTKATTR5 = sSTKATTR5;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = PicklistEditFragment.this.epbApplication.m_epbSetting.m_url + "getData";
                // Filters by stock id and the user's org, doubling single quotes so each value
                // stays inside its literal.
                String sql = "select WH_ID,WHBIN_ID,STK_QTY from wh_summary where STK_ID = '" + this.sSTK_ID.replace("'", "''") + "' and ORG_ID = '" + PicklistEditFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'";
                // With no reference warehouse only sWH_ID is matched; otherwise rows in either
                // warehouse qualify.
                if(this.sREF_WH_ID == null || "".equals(this.sREF_WH_ID)) {
                    sql += " and WH_ID = '" + this.sWH_ID.replace("'", "''") + "'";
                } else {
                    sql += " and (WH_ID = '" + this.sWH_ID.replace("'", "''") + "' or WH_ID = '" + this.sREF_WH_ID.replace("'", "''") + "')";
                }
                // Each attribute narrows the query only when non-empty. Example: warehouse A,
                // reference B, STKATTR1 RED gives "... and (WH_ID = 'A' or WH_ID = 'B') and
                // STKATTR1 = 'RED' and STK_QTY <> 0 order by WH_ID,WHBIN_ID".
                if (!"".equals(this.sSTKATTR1)) {
                    sql += " and STKATTR1 = '" + this.sSTKATTR1.replace("'", "''") + "'";
                }
                if (!"".equals(this.sSTKATTR2)) {
                    sql += " and STKATTR2 = '" + this.sSTKATTR2.replace("'", "''") + "'";
                }
                if (!"".equals(this.sSTKATTR3)) {
                    sql += " and STKATTR3 = '" + this.sSTKATTR3.replace("'", "''") + "'";
                }
                if (!"".equals(this.sSTKATTR4)) {
                    sql += " and STKATTR4 = '" + this.sSTKATTR4.replace("'", "''") + "'";
                }
                if (!"".equals(this.sSTKATTR5)) {
                    sql += " and STKATTR5 = '" + this.sSTKATTR5.replace("'", "''") + "'";
                }
                // Bins with a zero quantity are left out, and rows are ordered by warehouse and
                // then by bin.
                sql += " and STK_QTY <> 0 order by WH_ID,WHBIN_ID";

                JSONObject data = new JSONObject();
                data.put("sql", sql);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data", data);
                String ret = HttpClient.invoke(url, jsonObj.toString());
                if (ret != null && !"".equals(ret)) {
                    JSONObject retValue = new JSONObject(ret);
                    String status = EpbFunction.getString(retValue.getString("status"));
                    String message = EpbFunction.getString(retValue.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = retValue;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PicklistEditFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch(Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PicklistEditFragment.this.getActivity());
            PicklistEditFragment.this.setEnablement(false);

        }

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    // If the activity is gone, the result is only logged; no toast or fragment
                    // change is attempted.
                    if(PicklistEditFragment.this.getActivity() == null) {
                        Log.d(this.getClass().getName(), "context has been destroyed");
                    } else if(!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(PicklistEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject retData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                        JSONArray arrayItem = retData.getJSONArray("item");
                        // An empty result only shows a toast; the bin screen opens only when at
                        // least one row came back.
                        if (arrayItem.length() < 1) {
                            Toast.makeText(PicklistEditFragment.this.getActivity(), "No Data found", Toast.LENGTH_LONG).show();
                        } else {
                            // Each row keeps warehouse, bin and quantity as strings, with missing
                            // columns as empty strings.
                            List<PicklistStkBinItem> data = new ArrayList<PicklistStkBinItem>();
                            for(int i = 0, iLen = arrayItem.length(); i < iLen; i++) {
                                JSONObject item = arrayItem.getJSONObject(i);
                                PicklistStkBinItem stkBinItem = new PicklistStkBinItem();
                                stkBinItem.WH_ID = item.optString("WH_ID", "");
                                stkBinItem.WHBIN_ID = item.optString("WHBIN_ID", "");
                                stkBinItem.STK_QTY = item.optString("STK_QTY", "");
                                data.add(stkBinItem);
                            }

                            // The bin list replaces this screen in the same container and goes on
                            // the back stack, so Back returns to the picking screen.
                            PicklistStkBinFragment picklistStkBinFragment = PicklistStkBinFragment.newInstance(sAPP_CODE, sHH_TYPE, PicklistEditFragment.this.epbApplication, data);
                            FragmentTransaction ft = PicklistEditFragment.this.getActivity().getFragmentManager().beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.replace(R.id.picklistActivityRelativeLayout, picklistStkBinFragment, "picklistStkBinFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                } catch(Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PicklistEditFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } finally {
                PicklistEditFragment.this.setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean boolEnable) {
    }
}
