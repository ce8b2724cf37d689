/*
 * Lets a user step through the lines of one bill held in `bill`, scan an item code to select a
 * line, and set that line's bin, picked quantity, remark and pick flag before completing or
 * undoing the bill. A code is matched locally by bill.findPLU, or else resolved by a server query
 * whose stock id and attributes go to bill.findSTK; a match sets the pick flag. Each server call
 * is an AsyncTask that posts JSON to the configured URL. For edits, status "S" updates the bill
 * and showInfo redraws from bill.m_Line. The `running` flag keeps the edit, complete and undo
 * paths from overlapping.
 */
package com.bririren.epb_handheld.whtrnir;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The buttons and the pick-flag checkbox all register this fragment as their listener, so onClick
 * dispatches on the clicked view's id rather than each control holding its own handler.
 */
public class WhTrnIrEditFragment extends Fragment implements Button.OnClickListener {
    /**
     * Bundle key for the serialized bill in onSaveInstanceState; onCreate reads it back so the
     * bill and its current line survive re-creation. sWH_ID is saved beside it under its own
     * literal key.
     */
    private static final String KEY_BILL = "BILL";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * newInstance fills this, and onCreate replaces it with the host activity's application. It
     * supplies the server base URL (m_epbSetting.m_url), the pickFlg setting that enables the
     * checkbox, and the user's org id and user id sent in queries and requests.
     */
    private EpbApplication epbApplication = null;

    private String mParam1;
    private String mParam2;
    /**
     * Held between onAttach and onDetach; onButtonPressed forwards to it only while it is
     * non-null.
     */
    private OnFragmentInteractionListener mListener;
    
    /**
     * Set only through newInstance, and passed on to the batch and stock-bin screens this fragment
     * opens.
     */
    private String sAPP_CODE = "";
    private String sHH_TYPE = "";

    /**
     * Busy guard shared by findBIN_ID, modifySTK_QTY, modifyREMARK, modifyPICK_FLG, complete and
     * undo: each returns at once while it is true, sets it before starting, and clears it on every
     * early return or in the task that finishes the work. When a bin check chains into a second
     * task, the flag stays set until that second task ends.
     */
    private boolean running = false;

    /**
     * Set by the caller after newInstance. sWH_ID is the warehouse sent to the checkBin request
     * and the stock-bin query; all four are copied onto the batch screen.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";

    /**
     * The bill being edited. m_Line_List holds its lines and m_Line is the current one;
     * navigation, item matching and complete() move m_Line, and showInfo draws whatever m_Line is
     * at the time.
     */
    private HH7_MAS bill = null;

    /**
     * One reference per task kind, so starting a new request of that kind first cancels the
     * previous one. With cancel(true) the framework calls onCancelled instead of onPostExecute, so
     * a cancelled task neither updates the bill nor clears `running`; the replacement task does
     * both.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private FindBIN_IDAsyncTask findBIN_IDAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private ModifyBinAsyncTask modifyBinAsyncTask = null;
    private QueryStkBinAsyncTask queryStkBinAsyncTask = null;

    /**
     * Key down event
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        // F1 moves to the previous line and F2 to the next. Fragment has no key callback of its
        // own, so these keys act only when the host passes its key events to this method.
        if (null != event && keyCode == KeyEvent.KEYCODE_F1) {
            previous();
        }
        else if (null != event && keyCode == KeyEvent.KEYCODE_F2) {
            next();
        }
    }
    
    /**
     * Values go straight into fields, not into the arguments Bundle, so the framework does not
     * restore them on re-creation; onCreate recovers only bill and sWH_ID from the saved state.
     */
    public static WhTrnIrEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        WhTrnIrEditFragment fragment = new WhTrnIrEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        fragment.epbApplication = epbApplication;

        fragment.bill = bill;
        
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment after a
     * configuration change or process restore.
     */
    public WhTrnIrEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the application from the activity keeps this reference valid even when the
        // fragment was re-created without going through newInstance.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // savedInstanceState is non-null only on re-creation. The current sWH_ID is the fallback
        // when the key is absent.
        if (null != savedInstanceState) {
            this.bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.whtrnir_fragment_edit, container, false);

        // The scan or typed item code is entered here; Enter or an IME action runs findPLU.
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);

        // Select-all on focus means the next scan replaces the previous code instead of appending
        // to it.
        txtInput.setSelectAllOnFocus(true);

        // Focus starts here so the first scan goes straight into the item code field.
        ControlUtil.editTextGetFocus(txtInput);

        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Covers soft-keyboard SEND/DONE actions and an Enter key-up delivered as an
                // editor action. The key listener below handles an Enter key-up that reaches the
                // view as a raw key event.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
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

        EditText txtPLU_ID = (EditText)view.findViewById(R.id.txtPLU_ID);
        // Item identity fields only display the current line, so they are disabled for input.
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Picked quantity for the current line. Committing it runs modifySTK_QTY; showInfo enables
        // the field only when the line has exactly one detail row.
        EditText txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);

        txtSTK_QTY.setSelectAllOnFocus(true);

        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    // Enter or an IME action validates the typed quantity and, if it differs from
                    // the stored one, sends it to the server.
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

        EditText txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        // Shows remaining/source quantity, derived in showInfo, so it is display only.
        EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        // Remark text is committed through modifyREMARK, which sends nothing when the text equals
        // the stored remark.
        EditText txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);

        txtREMARK.setSelectAllOnFocus(true);

        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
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

        // Bin entry: committing it runs findBIN_ID, which checks the bin on the server before
        // creating or changing the line's detail row.
        EditText txtBIN_ID = (EditText)view.findViewById(R.id.txtBIN_ID);

        txtBIN_ID.setSelectAllOnFocus(true);

        txtBIN_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findBIN_ID();

                    return true;
                }

                return false;
            }
        });

        txtBIN_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findBIN_ID();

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
        ((Button)view.findViewById(R.id.btnCalc)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnPaste)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBATCH)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnSTKBIN)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnStockEnquiry)).setOnClickListener(this);

        // The checkbox toggles the current line's pick flag through onClick. It can only be
        // clicked when the pickFlg setting is on, although item matching still sets the flag in
        // code.
        CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Passes the newly inflated view because it is not yet attached to the activity, so
        // getActivity().findViewById would not find these controls yet.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bill object must be Serializable for putSerializable. The framework calls this
        // before the fragment may be destroyed.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putString("sWH_ID", sWH_ID);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws, so this screen cannot be hosted elsewhere.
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
        final int id = v.getId();

        // Routes every registered control by its view id; ids not listed here fall through and do
        // nothing.
        if (id == R.id.btnBack) {
            back();
        }
        else if (id == R.id.btnCalc) {
            calc();
        }
        else if (id == R.id.btnPaste) {
            paste();
        }
        else if (id == R.id.btnFirst) {
            first();
        }
        else if (id == R.id.btnPrevious) {
            previous();
        }
        else if (id == R.id.btnNext) {
            next();
        }
        else if (id == R.id.btnLast) {
            last();
        }
        else if (id == R.id.chkPICK_FLG) {
            // CheckBox toggles its checked state before calling the click listener, so isChecked
            // is already the new value the user wants. The true second argument marks the change
            // as coming from a click, which decides where focus goes afterwards.
            CheckBox chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);

            modifyPICK_FLG(chkPICK_FLG.isChecked(), true);
        }
        else if (id == R.id.btnComplete) {
            complete();
        }
        else if (id == R.id.btnUndo) {
            undo();
        }
        else if (id == R.id.btnDetail) {
            detail();
        }
        else if (id == R.id.btnBATCH) {
            showBatch();
        }
        else if (id == R.id.btnSTKBIN) {
            showStkBin();
        }
        else if (id == R.id.btnStockEnquiry) {
            // Stock enquiry opens only when the bill has lines and the current line has a
            // non-empty PLU id, which is passed to the enquiry activity as PLU_ID_INPUT.
            if (null != bill && bill.m_Line_List.size() > 0 && !"".equals(bill.m_Line.sPLU_ID)) {
                Intent iStockEnquiry = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);

                iStockEnquiry.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);

                getActivity().startActivity(iStockEnquiry);
            }
        }
    }

    /**
     * returns.
     */
    private void back() {
        // Pops this screen off the activity's fragment back stack, returning to whatever was shown
        // before.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * open calculator.
     */
    private void calc() {
        AppUtil.openCalc(getActivity());
    }

    /**
     * paste clipboard.
     */
    private void paste() {
        // Each check below shows the same "cannot paste" toast and stops, whether the service, the
        // clip, its first item or the item's text is missing, or the text is empty.
        ClipboardManager cbManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        String msg = getString(R.string.string_message_cannot_paste);

        if (null == cbManager) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            return;
        }

        ClipData cData = cbManager.getPrimaryClip();

        if (null == cData) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            return;
        }

        // Only the clip's first item is used; any other items are ignored.
        ClipData.Item dataItem = cData.getItemAt(0);

        if (null == dataItem || null == dataItem.getText()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            return;
        }

        String text = dataItem.getText().toString();

        if (null == text || "".equals(text)) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            return;
        }

        // The pasted text goes into the quantity field and runs through the same validation as
        // typed input. For example, "abc" gets the invalid-number message and "7" is sent as the
        // new quantity.
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        txtSTK_QTY.setText(text);

        ControlUtil.editTextGetFocus(txtSTK_QTY);

        modifySTK_QTY();
    }

    /**
     * go to first.
     */
    private void first() {
        // Each navigation method asks the bill to move m_Line and then redraws from the activity's
        // views. With no bill, nothing happens.
        if (null != bill) {
            bill.fDetail_GetDtl_First();

            showInfo(null);
        }
    }

    /**
     * go to previous.
     */
    private void previous() {
        if (null != bill) {
            bill.fDetail_GetDtl_Previous();

            showInfo(null);
        }
    }

    /**
     * go to next.
     */
    private void next() {
        if (null != bill) {
            bill.fDetail_GetDtl_Next();

            showInfo(null);
        }
    }

    /**
     * go to last.
     */
    private void last() {
        if (null != bill) {
            bill.fDetail_GetDtl_Last();

            showInfo(null);
        }
    }

    /**
     * show detail.
     */
    private void detail() {
        // Replaces the activity's container with the detail screen and adds the change to the back
        // stack, so Back returns to this editor.
        Fragment newFragment = WhTrnIrDetailFragment.newInstance(epbApplication, bill);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        fragmentTransaction.replace(R.id.whtrnirActivityRelativeLayout, newFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * show batch.
     */
    private void showBatch() {
        // newInstance on the batch screen does not take the store and warehouse, so they are
        // copied onto its public fields before the transaction commits.
        WhTrnIrEditBatchFragment newFragment = WhTrnIrEditBatchFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);

        newFragment.sSTORE_ID = sSTORE_ID;
        newFragment.sSTORE_NAME = sSTORE_NAME;
        newFragment.sWH_ID = sWH_ID;
        newFragment.sWH_NAME = sWH_NAME;

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        fragmentTransaction.replace(R.id.whtrnirActivityRelativeLayout, newFragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * show info.
     */
    private void showInfo(View v) {
        // showInfo first resets every control, then fills them from bill.m_Line. v is the root
        // view during onCreateView; later calls pass null and look the views up in the activity.
        TextView lblSRC_DOC_ID = null;
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;

        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        EditText txtBIN_ID;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID;
        final EditText txtREMARK;
        final CheckBox chkPICK_FLG;
        Button btnBATCH;

        if (null != v) {
            lblSRC_DOC_ID = (TextView)v.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)v.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)v.findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText)v.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)v.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)v.findViewById(R.id.txtNAME);
            txtBIN_ID = (EditText)v.findViewById(R.id.txtBIN_ID);
            txtSTK_QTY = (EditText)v.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)v.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)v.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)v.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)v.findViewById(R.id.chkPICK_FLG);
            btnBATCH = (Button)v.findViewById(R.id.btnBATCH);
        }
        else {
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText)getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            btnBATCH = (Button)getActivity().findViewById(R.id.btnBATCH);
        }

        // The batch button, the bin field and the quantity field start disabled and are enabled
        // below only when a current line exists and the detail-row count allows it.
        btnBATCH.setEnabled(false);

        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");

        txtPLU_ID.setText("");

        txtSTK_ID.setText("");

        txtNAME.setText("");

        ControlUtil.setEditTextEnable(txtBIN_ID, false);
        txtBIN_ID.setText("");

        txtSTK_QTY.setText("");
        ControlUtil.setEditTextEnable(txtSTK_QTY, false);

        txtSRC_STK_QTY.setText("");

        txtUOM_ID.setText("");

        txtBIN_ID.setText("");

        txtREMARK.setText("");

        chkPICK_FLG.setChecked(false);

        if (null != bill) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows picked total over source total; for example, 3 picked of 10 reads "3/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows position/picked-count/line-count. If the current line is third of 12 and 5
            // lines are picked, it reads "3/5/12". indexOf gives -1 when m_Line is null or not in
            // the list, which shows position 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }

        if (null != bill && null != bill.m_Line) {
            // Field values are set through post(), so they are queued on the UI thread and land
            // after the synchronous resets above instead of being cleared by them.
            txtPLU_ID.post(new Runnable() {
                public void run() {
                    txtPLU_ID.setText(bill.m_Line.sPLU_ID);
                }
            });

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
                    // Remaining quantity is source minus picked. With source 10 and picked 4, the
                    // field reads "6/10".
                    txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.subtract(bill.m_Line.dSTK_QTY).toString() + "/" + bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            txtUOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });

            txtREMARK.post(new Runnable() {
                public void run() {
                    txtREMARK.setText(bill.m_Line.sREMARK);
                }
            });

            // Background colour encodes line state. Pick flag Y with picked equal to source gives
            // green, Y with a different quantity gives yellow, and any other flag gives white.
            // compareTo ignores scale, so 5.00 and 5 count as equal.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG.setChecked(true);
                    }
                });

                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (null != v) {
                        v.setBackgroundColor(Color.YELLOW);
                    }
                    else {
                        // With no view passed, the fragment's root is found in the activity by its
                        // layout id.
                        getActivity().findViewById(R.id.fragment_whtrnir_edit).setBackgroundColor(Color.YELLOW);
                    }
                }
                else {
                    if (null != v) {
                        v.setBackgroundColor(Color.GREEN);
                    }
                    else {
                        getActivity().findViewById(R.id.fragment_whtrnir_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            }
            else {
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG.setChecked(false);
                    }
                });

                if (null != v) {
                    v.setBackgroundColor(Color.WHITE);
                }
                else {
                    getActivity().findViewById(R.id.fragment_whtrnir_edit).setBackgroundColor(Color.WHITE);
                }
            }

            // Detail-row count decides editing. With 0 rows the bin is editable and blank and the
            // quantity is locked. With 1 row both are editable and the bin shows that row. With
            // more rows neither is editable, and the bin shows m_Line_Dtl's bin.
            int iLINE_DTL_SIZE = bill.m_Line.m_Line_Dtl_List.size();

            if (iLINE_DTL_SIZE == 0 || iLINE_DTL_SIZE == 1) {
                ControlUtil.setEditTextEnable(txtBIN_ID, true);
            }

            if (iLINE_DTL_SIZE == 1) {
                ControlUtil.setEditTextEnable(txtSTK_QTY, true);
            }

            if (iLINE_DTL_SIZE < 1) {
                txtBIN_ID.post(new Runnable() {
                    public void run() {
                        txtBIN_ID.setText("");
                    }
                });
            }
            else {
                txtBIN_ID.post(new Runnable() {
                    public void run() {
                        txtBIN_ID.setText(bill.m_Line.m_Line_Dtl.sBIN_ID);
                    }
                });
            }

            btnBATCH.setEnabled(true);
        }
    }

    /**
     * find item by PLU input.
     */
    private void findPLU() {
        // findPLU handles a scan. Blank input sends focus to the bin field if a line is current,
        // otherwise back to the input. A local match on bill.findPLU redraws and sets the pick
        // flag to Y. Otherwise the code is resolved on the server. Any exception, such as a null
        // bill, becomes a toast.
        EditText txtInput = null;

        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

            EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

            String input = txtInput.getText().toString().trim();

            if ("".equals(input)) {
                if (null != bill.m_Line) {
                    ControlUtil.editTextGetFocus(txtBIN_ID);

                    return;
                }

                ControlUtil.editTextGetFocus(txtInput);

                return;
            }

            boolean findFlg = bill.findPLU(input);

            if (findFlg) {
                showInfo(null);

                // A matched line is marked picked; the false flag sends focus to the bin field
                // when the line has at most one detail row. If another request holds `running`,
                // this call returns without changing the flag.
                modifyPICK_FLG(true, false);

                return;
            }

            // A new lookup replaces any still-pending one, so only the latest scan's result is
            // applied.
            if (null != findPLUAsyncTask) {
                findPLUAsyncTask.cancel(true);
            }

            findPLUAsyncTask = new FindPLUAsyncTask(input);

            findPLUAsyncTask.execute();
        }
        catch(Exception e) {
            Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

            t.show();

            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Finds the code in PLUMASALL for the user's org or for rows with no org. Single
                // quotes are doubled to stay inside the SQL literal, so input AB'C becomes
                // 'AB''C'.
                String sql = "select * from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                // A null or empty reply becomes a failure result carrying the no-network message
                // instead of a JSON parse error.
                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                // The reply must carry both status and message. getString throws when either is
                // missing, and the Throwable handler below turns that into status "F".
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opened here is dismissed first thing in onPostExecute and again
            // in its catch block.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // getActivity is null once the fragment is detached. The lookup result is then
                // dropped, since it changes nothing in the bill.
                if (getActivity() == null) return;

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                // The server returns rows under data.item. Only the first row's stock id and five
                // attributes are used to find the line.
                JSONObject data = ((JSONObject)result.object).getJSONObject("data");

                JSONArray items = data.getJSONArray("item");

                if (items.length() < 1) {
                    String message = getString(R.string.string_message_no_find_item);

                    Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                JSONObject itemObject = items.getJSONObject(0);

                String sSTK_ID = itemObject.optString("STK_ID", "");
                String sSTKATTR1 = itemObject.optString("STKATTR1", "");
                String sSTKATTR2 = itemObject.optString("STKATTR2", "");
                String sSTKATTR3 = itemObject.optString("STKATTR3", "");
                String sSTKATTR4 = itemObject.optString("STKATTR4", "");
                String sSTKATTR5 = itemObject.optString("STKATTR5", "");

                // findSTK matches a bill line by stock id plus the five attribute values, so a
                // code that resolves to a stock absent from the bill gets the no-match message.
                boolean findFlg = bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5);

                if (findFlg) {
                    showInfo(null);

                    modifyPICK_FLG(true, false);

                    return;
                }

                String message = getString(R.string.string_message_no_match_item);

                Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                t.show();

                ControlUtil.editTextGetFocus(txtInput);
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * check bin input.
     */
    private void findBIN_ID() {
        // findBIN_ID checks a typed bin. Blank input, or no current line, returns focus to the
        // item input. If the bin equals the current detail row's bin, focus moves to quantity
        // without a request. Otherwise the bin is checked on the server.
        EditText txtBIN_ID = null;

        try {
            if (running) {
                return;
            }

            running = true;

            txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

            EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

            String input = txtBIN_ID.getText().toString().trim();

            if ("".equals(input)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtInput);

                    running = false;

                    return;
                }

                ControlUtil.editTextGetFocus(txtInput);

                running = false;

                return;
            }

            // With no current line a bin cannot be stored, so the entry is cleared.
            if (null == bill.m_Line) {
                txtBIN_ID.setText("");

                ControlUtil.editTextGetFocus(txtInput);

                running = false;

                return;
            }

            // The empty branch lets a changed bin, or a line without a detail row, fall through to
            // the server check. The else branch skips the round trip when nothing changed.
            if (bill.m_Line == null || bill.m_Line.m_Line_Dtl == null || !input.equals(bill.m_Line.m_Line_Dtl.sBIN_ID)) {
                ;
            }
            else {
                ControlUtil.editTextGetFocus(txtSTK_QTY);

                running = false;

                return;
            }

            // `running` stays true here; the check task, or the task it chains to, clears it.
            if (null != findBIN_IDAsyncTask) {
                findBIN_IDAsyncTask.cancel(true);
            }

            findBIN_IDAsyncTask = new FindBIN_IDAsyncTask(input);

            findBIN_IDAsyncTask.execute();
        }
        catch(Exception e) {
            Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

            t.show();

            ControlUtil.editTextLostFocus(txtBIN_ID);

            running = false;
        }
    }

    private class FindBIN_IDAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;

        private FindBIN_IDAsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "checkBin";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                // checkBin is asked whether BIN_ID exists in warehouse sWH_ID; the answer comes
                // back as data.FIND_FLG.
                jsonData.put("WH_ID", sWH_ID);
                jsonData.put("BIN_ID", value);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
                // When detached, the task returns before any chained request is started.
                if (getActivity() == null) return;

                final EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtBIN_ID);

                    running = false;

                    return;
                }

                JSONObject data = ((JSONObject)result.object).getJSONObject("data");

                String sFIND_FLG = data.optString("FIND_FLG");

                // Only FIND_FLG "Y" lets the bin be stored. Any other value, including a missing
                // flag, shows the unknown-bin dialog and releases `running`.
                if ("Y".equals(sFIND_FLG)) {
                    ;
                }
                else {
                    String title = getString(R.string.string_information);
                    String message = getString(R.string.string_message_no_bin_id);
                    String ok = getString(R.string.string_ok);

                    AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtBIN_ID);
                        }
                    });

                    aBox.create().show();

                    running = false;

                    return;
                }

                // A line with no detail rows gets its first row, numbered 1, copying the line's
                // quantity and unit fields plus the new bin, and is created on the server. A line
                // that has rows gets the current row's bin changed instead. `running` is left set
                // for the chained task to clear.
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
                    lineDtl.sBIN_ID = value;

                    if (null != newItemDtlAsyncTask) {
                        newItemDtlAsyncTask.cancel(true);
                    }

                    newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl);

                    newItemDtlAsyncTask.execute();
                }
                else {
                    if (null != modifyBinAsyncTask) {
                        modifyBinAsyncTask.cancel(true);
                    }

                    modifyBinAsyncTask = new ModifyBinAsyncTask(bill.m_Line.m_Line_Dtl, value);

                    modifyBinAsyncTask.execute();
                }
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

                if (null != txtBIN_ID) {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }

                running = false;
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * modify STK_QTY.
     */
    private void modifySTK_QTY() {
        // modifySTK_QTY validates the quantity in order: bill has lines, not blank, shorter than
        // QTY_MAX_LENGTH, parses as a number, not negative, at most QTY_MAX_VALUE, different from
        // the stored value, and at most the source quantity. Every rejection clears `running` and
        // focuses the field.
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

        String input = txtSTK_QTY.getText().toString().trim();

        if ("".equals(input)) {
            String message = getString(R.string.string_message_input_qty);

            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);

            running = false;

            return;
        }

        // The length check runs before parsing, so an overlong string is rejected without building
        // a BigDecimal. A string exactly QTY_MAX_LENGTH characters long is also rejected.
        if (input.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String message = getString(R.string.string_message_number_too_large);

            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);

            running = false;

            return;
        }

        BigDecimal dSTK_QTY = BigDecimal.ZERO;

        try {
            dSTK_QTY = new BigDecimal(input);
        }
        catch(Exception e) {
            String message = getString(R.string.string_message_correct_number);

            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);

            running = false;

            return;
        }

        // Only negatives are refused; zero passes and can be saved as the picked quantity.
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

        // An unchanged value sends nothing. compareTo treats "5.00" and 5 as equal, so re-entering
        // the same amount only moves focus to the item input.
        if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);

            running = false;

            return;
        }

        // The picked quantity may not exceed the line's source quantity. With source 10, entering
        // 12 shows the over-quantity message ending " [10]".
        if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";

            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);

            running = false;

            return;
        }

        if (null != modifyQtyAsyncTask) {
            modifyQtyAsyncTask.cancel(true);
        }

        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);

        modifyQtyAsyncTask.execute();
    }

    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";

                // The bill builds the update statements for the new quantity.
                // completeModifyBATCH1_STK_QTY applies it in memory only after the server reports
                // "S", so a failed request leaves the bill as it was.
                String[] sqls = bill.startModifyBATCH1_STK_QTY(qty);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();

                JSONArray sqlArray = new JSONArray();

                int i = 0;

                for (String sql : sqls)
                {
                    JSONObject sqlObject = new JSONObject();

                    sqlObject.put("sql", sql);
                    // Statements are numbered from 1 in send order, so three statements carry
                    // index 1, 2 and 3.
                    sqlObject.put("index", ++i);

                    sqlArray.put(sqlObject);
                }

                jsonData.put("sqls", sqlArray);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
                if (getActivity() == null) {
                    // Even when detached, a successful save is applied to the bill so the
                    // in-memory copy matches the server.
                    if ("S".equals(result.status)) bill.completeModifyBATCH1_STK_QTY();
                    return;
                }

                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtSTK_QTY);

                    return;
                }

                // A false return from the bill after a server success shows the save-failure toast
                // and keeps focus on the quantity field.
                boolean ret = bill.completeModifyBATCH1_STK_QTY();

                if (ret) {
                    showInfo(null);

                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                }
                else {
                    String message = getString(R.string.string_message_save_failure);

                    Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtSTK_QTY) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            finally {
                setEnablement(true);

                // `running` is cleared in finally, so any outcome of the quantity save, including
                // an exception, frees the other edit paths.
                running = false;
            }
        }
    }

    /**
     * modify REMARK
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

        // The remark is not trimmed, so added spaces count as a change. An exact match with the
        // stored remark sends nothing and returns focus to the item input.
        String input = txtREMARK.getText().toString();

        if (input.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);

            running = false;

            return;
        }

        if (null != modifyRemarkAsyncTask) {
            modifyRemarkAsyncTask.cancel(true);
        }

        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(input);

        modifyRemarkAsyncTask.execute();
    }

    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                // The "execute" endpoint takes a single sql string, while the quantity save uses
                // "executes" with an indexed array.
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(remark);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
                    // As with quantity, a successful remark save is still applied to the bill
                    // after the fragment has detached.
                    if ("S".equals(result.status)) bill.completeModifyREMARK();
                    return;
                }

                txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtREMARK);

                    return;
                }

                boolean ret = bill.completeModifyREMARK();

                if (ret) {
                    showInfo(null);

                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                }
                else {
                    String message = getString(R.string.string_message_save_failure);

                    Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtREMARK) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }
            finally {
                setEnablement(true);

                running = false;
            }
        }
    }

    /**
     * modify PICK_FLG.
     */
    private void modifyPICK_FLG(boolean bPICK_FLG, boolean clickFlg) {
        // modifyPICK_FLG is called from the checkbox (clickFlg true) and after an item match
        // (false). If the line already holds the wanted flag, "Y" for true or "N" for false, it
        // clears the input, sets focus and sends nothing. A flag that is neither value is always
        // sent.
        if (running) {
            return;
        }

        running = true;

        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

        EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            running = false;

            return;
        }

        if (("Y".equals(bill.m_Line.sPICK_FLG) && bPICK_FLG) || ("N".equals(bill.m_Line.sPICK_FLG) && !bPICK_FLG)) {
            txtInput.setText("");

            // After a click focus returns to the item input. After a scan it goes to the bin field
            // when the line has at most one detail row, since showInfo leaves the bin editable
            // only then.
            if (clickFlg) {
                ControlUtil.editTextGetFocus(txtInput);
            }
            else {
                if (bill.m_Line.m_Line_Dtl_List.size() > 1) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }
            }

            running = false;

            return;
        }

        if (null != modifyPICK_FLGAsyncTask) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }

        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(bPICK_FLG, clickFlg);

        modifyPICK_FLGAsyncTask.execute();
    }

    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean clickFlg;

        /**
         * Maps the boolean to the stored flag values: true gives "Y" and false gives "N".
         */
        private ModifyPICK_FLGAsyncTask(boolean bPICK_FLG, boolean clickFlg) {
            if (bPICK_FLG) {
                this.sPICK_FLG = "Y";
            }
            else {
                this.sPICK_FLG = "N";
            }

            this.clickFlg = clickFlg;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // The statement is built against bill.m_Line as it is when the background work
                // runs, and the same line is passed to completeModifyPICK_FLG afterwards.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
                    if ("S".equals(result.status)) bill.completeModifyPICK_FLG(bill.m_Line);
                    return;
                }

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    // On failure, redrawing resets the checkbox to the line's stored flag, undoing
                    // the toggle the user just made.
                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                boolean ret = bill.completeModifyPICK_FLG(bill.m_Line);

                // The screen is redrawn before the result is checked, so the checkbox and
                // background colour reflect the bill whether or not the local update succeeded.
                showInfo(null);

                if (ret) {
                    txtInput.setText("");

                    if (clickFlg) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    else {
                        if (bill.m_Line.m_Line_Dtl_List.size() > 1) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                        else {
                            ControlUtil.editTextGetFocus(txtBIN_ID);
                        }
                    }

                    return;
                }

                String message = getString(R.string.string_message_save_failure);

                Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                t.show();

                ControlUtil.editTextGetFocus(txtInput);
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);

                running = false;
            }
        }
    }

    /**
     * complete.
     */
    private void complete() {
        // complete runs the checks before the confirm dialog. `running` stays set while the dialog
        // is open, and is cleared by No, by cancel, or when the complete task ends.
        if (running) {
            return;
        }

        running = true;

        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        String ok = getString(R.string.string_ok);

        int iLine_Size = bill.m_Line_List.size();

        for (int i = 0; i < iLine_Size; i++) {
            HH7_LINE line = bill.m_Line_List.get(i);

            // Any line marked picked with a positive quantity but no detail row has no bin yet.
            // For example, if the second line (index 1) is Y with quantity 2 and no rows, m_Line
            // moves to it, the screen redraws and the check-bin dialog stops the completion.
            if ("Y".equals(line.sPICK_FLG) && line.dSTK_QTY.compareTo(BigDecimal.ZERO) > 0 && line.m_Line_Dtl_List.size() <= 0) {
                bill.fDetail_GetDtl(i);

                showInfo(null);

                String message = getString(R.string.string_message_check_bin);

                AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                });

                aBox.create().show();

                running = false;

                return;
            }
        }

        // fCompleteCheck2 returns a code. 1 (nothing picked) and 5 (bin problem) block completion.
        // 0, 2, 3, 4 and any other value reach the confirm dialog, and the code only picks its
        // wording.
        int iTmp = bill.fCompleteCheck2();

        if (iTmp == 1) {
            String message = getString(R.string.string_message_no_item_picked);

            AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            });

            aBox.create().show();

            running = false;

            return;
        }

        if (iTmp == 5) {
            String message = getString(R.string.string_message_check_bin);

            AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            });

            aBox.create().show();

            running = false;

            return;
        }

        String message;

        if      (iTmp == 0) message = getString(R.string.string_message_want_complete);
        else if (iTmp == 2) message = getString(R.string.string_message_no_pick_want_complete);
        else if (iTmp == 3) message = getString(R.string.string_message_no_match_want_complete);
        else if (iTmp == 4) message = getString(R.string.string_message_no_pick_match_want_complete);
        else                message = getString(R.string.string_message_want_complete);

        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        // Yes starts the complete request and leaves `running` set for that task to clear. No and
        // cancel both release it.
        AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.question).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (null != completeAsyncTask) {
                    completeAsyncTask.cancel(true);
                }

                completeAsyncTask = new CompleteAsyncTask(bill);

                completeAsyncTask.execute();
            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ControlUtil.editTextGetFocus(txtInput);

                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        });

        aBox.create().show();
    }

    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();

                // The whole bill is completed on the server by record key and app code for this
                // user, with printFlg "N".
                jsonData.put("type", "COMPLETE_HH7WHTRNIR");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("printFlg", "N");

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                // printMessage is optional in the reply, so optString is used for it instead of
                // the throwing getString used for status and message.
                String printMessage = EpbFunction.getString(jsonObject.optString("printMessage"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.printMessage = printMessage;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
                if (getActivity() == null) return;

                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);

                if (!"S".equals(result.status)) {
                    AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    });

                    aBox.create().show();

                    return;
                }

                String message = getString(R.string.string_success);

                // A non-empty print message is appended on its own line after the success text.
                if (!"".equals(result.printMessage)) {
                    message += "\r\n" + result.printMessage;
                }

                AlertDialog.Builder aBox =
                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // After a successful completion, OK leaves this screen by popping
                                // the back stack.
                                getActivity().getFragmentManager().popBackStack();
                            }
                        });

                aBox.create().show();
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);

                running = false;
            }
        }
    }

    /**
     * undo.
     */
    private void undo()
    {
        // undo asks for confirmation, then sends UNDO_HH7MAS for the whole bill. `running` is held
        // while the dialog is open and released by No, by cancel, or by the undo task's finally
        // block.
        if (running) {
            return;
        }

        running = true;

        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        AlertDialog.Builder aBox = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.question).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (null != undoAsyncTask) {
                    undoAsyncTask.cancel(true);
                }

                undoAsyncTask = new UndoAsyncTask(bill);

                undoAsyncTask.execute();
            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ControlUtil.editTextGetFocus(txtInput);

                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        });

        aBox.create().show();
    }

    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                // Undo uses the completeHH7 endpoint with type UNDO_HH7MAS, while completion uses
                // completeHH7B.
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();

                jsonData.put("type", "UNDO_HH7MAS");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    // A failed undo redraws the current line and returns focus to the item input.
                    // Success shows a toast and pops this screen.
                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                String message = getString(R.string.string_success);

                Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                t.show();

                getActivity().getFragmentManager().popBackStack();
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);

                running = false;
            }
        }
    }

    private void showString(String message) {
        Fragment newFragment = StringFragment.newInstance(epbApplication, message);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        fragmentTransaction.replace(R.id.whtrnirActivityRelativeLayout, newFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Creates a line's first detail row on the server. The reply's data.REC_KEY is stored on the
     * row before it is added to the current line, so later bin changes refer to the server's key.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";

                JSONObject lineDtlJson = HH7_LINE_DTL.getItemDtlJson(lineDtl);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("lineDtl", lineDtlJson);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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
            EditText txtBIN_ID = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        lineDtl.sREC_KEY = EpbFunction.getString(((JSONObject)result.object).getJSONObject("data").getString("REC_KEY"));

                        // If detached, a created row is still added to the line so memory matches
                        // the server.
                        bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    }

                    return;
                }

                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);

                    running = false;

                    return;
                }

                JSONObject data = ((JSONObject)result.object).getJSONObject("data");

                lineDtl.sREC_KEY = EpbFunction.getString(data.getString("REC_KEY"));

                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);

                // With one detail row now present, showInfo enables the quantity field, and focus
                // moves there for the next entry.
                showInfo(null);

                ControlUtil.editTextGetFocus(txtSTK_QTY);

                running = false;
            }
            catch(Exception e) {
                running = false;

                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtBIN_ID) {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }
            }
            finally {
                setEnablement(true);

                running = false;
            }
        }
    }

    private class ModifyBinAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final String value;

        private ModifyBinAsyncTask(HH7_LINE_DTL lineDtl, String value) {
            this.lineDtl = lineDtl;
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // The statement comes from the current line rather than the lineDtl captured at
                // construction. completeModifyBIN_ID is called with the same bin only after status
                // "S".
                String sql = bill.m_Line.startModifyBIN_ID(value);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;
                // sValue carries the submitted bin back with the result.
                result.sValue = value;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";

                result.message = errorMessage;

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
            EditText txtBIN_ID = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(result.status)) bill.m_Line.completeModifyBIN_ID(value);
                    return;
                }

                txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);

                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    ControlUtil.editTextGetFocus(txtBIN_ID);

                    running = false;

                    return;
                }

                // On a confirmed change the screen is redrawn and focus moves to quantity. A false
                // return from the line shows the save-failure toast and keeps focus on the bin.
                boolean ret = bill.m_Line.completeModifyBIN_ID(value);

                if (ret) {
                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtSTK_QTY);

                    running = false;

                    return;
                }

                String message = getString(R.string.string_message_save_failure);

                Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                t.show();

                ControlUtil.editTextGetFocus(txtBIN_ID);

                running = false;
            }
            catch(Exception e) {
                running = false;

                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();

                if (null != txtBIN_ID) {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }
            }
            finally {
                setEnablement(true);

                running = false;
            }
        }
    }

    /**
     * The stock-bin view needs a current line with a stock id; otherwise the button does nothing.
     * It does not check or set `running`.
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
            EpbReturnObject result = null;

            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Lists this stock's non-zero balances in the user's org and this warehouse,
                // ordered by bin and then the two batch ids. Attribute filters are added only for
                // non-empty values; for example, STKATTR1 "RED" with the rest empty adds one
                // clause.
                String sql = "select WHBIN_ID,STK_QTY,BATCH_ID1,BATCH_ID2 from wh_summary where STK_ID = '" + sSTK_ID.replace("'", "''") + "' and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and WH_ID = '" + sWH_ID.replace("'", "''") + "'";

                if (!"".equals(sSTKATTR1)) {
                    sql += " and STKATTR1 = '" + sSTKATTR1.replace("'", "''") + "'";
                }

                if (!"".equals(sSTKATTR2)) {
                    sql += " and STKATTR2 = '" + sSTKATTR2.replace("'", "''") + "'";
                }

                if (!"".equals(sSTKATTR3)) {
                    sql += " and STKATTR3 = '" + sSTKATTR3.replace("'", "''") + "'";
                }

                if (!"".equals(sSTKATTR4)) {
                    sql += " and STKATTR4 = '" + sSTKATTR4.replace("'", "''") + "'";
                }

                if (!"".equals(sSTKATTR5)) {
                    sql += " and STKATTR5 = '" + sSTKATTR5.replace("'", "''") + "'";
                }

                sql += " and STK_QTY <> 0 order by WHBIN_ID,BATCH_ID1,BATCH_ID2";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String ret = HttpClient.invoke(url, jsonRequest.toString());

                if (null == ret || "".equals(ret)) {
                    result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject jsonObject = new JSONObject(ret);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = jsonObject;

                return result;
            }
            catch(Throwable t) {
                String errorMessage = t.getMessage();

                result = new EpbReturnObject();

                result.status = "F";
                result.message = errorMessage;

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

                // A result arriving after the fragment detached is logged and dropped.
                if (getActivity() == null) {
                    Log.d(getClass().getName(),"context has been destroyed");

                    return;
                }

                if (!"S".equals(result.status)) {
                    Toast t = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);

                    t.show();

                    EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);

                    ControlUtil.editTextGetFocus(txtDept);

                    return;
                }

                JSONObject data = ((JSONObject)result.object).getJSONObject("data");

                JSONArray items = data.getJSONArray("item");

                // An empty result shows a toast and stays on this screen instead of opening an
                // empty list.
                if (items.length() < 1) {
                    Toast t = Toast.makeText(getActivity(), "No Data found", Toast.LENGTH_LONG);

                    t.show();

                    return;
                }

                List<WhTrnIrStkBinItem> stkBinItemList = new ArrayList<WhTrnIrStkBinItem>();

                for (int i = 0, cnt = items.length(); i < cnt; i++) {
                    JSONObject itemObject = items.getJSONObject(i);

                    WhTrnIrStkBinItem item = new WhTrnIrStkBinItem();

                    item.WHBIN_ID = itemObject.optString("WHBIN_ID", "");
                    item.BATCH_ID1 = itemObject.optString("BATCH_ID1", "");
                    // A batch id of "*" is shown as blank in the list.
                    if ("*".equals(item.BATCH_ID1)) {
                        item.BATCH_ID1 = "";
                    }
                    item.BATCH_ID2 = itemObject.optString("BATCH_ID2", "");
                    if ("*".equals(item.BATCH_ID2)) {
                        item.BATCH_ID2 = "";
                    }
                    // Quantities are kept as the strings the server returned, with no numeric
                    // parsing.
                    item.STK_QTY = itemObject.optString("STK_QTY", "");

                    stkBinItemList.add(item);
                }

                // The parsed rows go to the stock-bin screen, which replaces the container on the
                // back stack, so Back returns here.
                Fragment newFragment = WhTrnIrStkBinFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, stkBinItemList);

                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                fragmentTransaction.replace(R.id.whtrnirActivityRelativeLayout, newFragment, "batchPicklistStkBinFragment");
                fragmentTransaction.addToBackStack(null);

                fragmentTransaction.commit();
            }
            catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast t = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);

                t.show();
            }
            finally {
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enabled)
    {
    }

    /**
     * The host activity implements this to receive URIs from onButtonPressed; onAttach requires
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
