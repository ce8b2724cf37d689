/*
 * Runs the line-by-line edit screen for one HH7_MAS bill. The user scans a code into txtInput, the
 * matching line becomes bill.m_Line and is flagged picked, then a bin and a quantity are entered
 * for it, and at the end the whole bill is completed or undone on the server. Every change takes
 * the same path: a guard method checks the input and the running flag, an AsyncTask sends JSON to
 * a server endpoint, and its onPostExecute applies the change to bill and redraws through
 * showInfo. bill, its current line and running are shared by all of these steps, and running stops
 * a second edit from starting before the first returns.
 */
package com.bririren.epb_handheld.whtrnti;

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
 * Implements View.OnClickListener so every button and the pick checkbox share one dispatcher,
 * onClick. Views are never kept in fields. Each method looks them up again by id: through the
 * inflated root while onCreateView runs, and through getActivity() afterwards. They can therefore
 * only be reached while the fragment's view is in the activity.
 */
public class WhTrnTiEditFragment extends Fragment implements View.OnClickListener{

	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores bill and onCreate reads it back. Both must
     * use the same key, or a recreated screen starts with bill null.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity callback. It is set in onAttach and cleared in onDetach, and onButtonPressed
     * forwards to it only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The bill being edited. bill.m_Line is the current line and bill.m_Line_List holds all lines.
     * Navigation, scanning and every task read or change them, and showInfo redraws from them. The
     * same reference is handed to the detail and batch fragments.
     */
    private HH7_MAS bill;

    /**
     * Busy flag for edits. findBIN_ID, modifySTK_QTY, modifyPICK_FLG, modifyREMARK, complete and
     * undo return at once while it is true, and otherwise set it on entry. Every early return,
     * every dialog No or cancel path and every task onPostExecute clears it again. While it is
     * set, a scan that matches a line still redraws, but its modifyPICK_FLG call returns without
     * sending anything.
     */
    private boolean running = false;
    private EpbApplication epbApplication;

    /**
     * Only passed on to WhTrnTiEditBatchFragment and WhTrnTiStkBinFragment. They are set by
     * newInstance and are not saved in the instance state.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Filled in by the caller after newInstance, the same way showBatch fills them on its own
     * child fragment. sWH_ID is sent with every checkBin request and filters the stock-bin query.
     * It is the only one of the four that is saved and restored across recreation.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";

    /**
     * Each field holds the last task started for one kind of request. Starting a new request of
     * that kind first cancels the previous one, and AsyncTask.cancel(true) keeps the cancelled
     * task's onPostExecute from running, so only the newest result is applied.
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

    // F1 / F2 keys step to the previous / next line
    public void onKeyDown(int keyCode, KeyEvent event) {
        // Acts only when a real event is passed. The method returns nothing, so a caller cannot
        // tell whether the key was used. Both branches end in showInfo(null), which needs the view
        // to be attached to the activity.
        if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
            previous();
        } else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
            next();
        }
    }

    /**
     * Stores everything directly on fields and leaves the arguments Bundle empty. If the system
     * recreates the fragment, only bill and sWH_ID come back through onCreate. sAPP_CODE, sHH_TYPE
     * and the store and sWH_NAME fields fall back to their empty initial values.
     */
    public static WhTrnTiEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        WhTrnTiEditFragment fragment = new WhTrnTiEditFragment();
        Bundle args = new Bundle();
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
        // Read again from the activity so the field is set even when the system recreated the
        // fragment without newInstance. The cast requires the app's Application class to be
        // EpbApplication.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // A saved state is the only thing that overrides what newInstance set. getString with
        // sWH_ID as the default keeps the current value if the key is absent.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whtrnti_fragment_edit, container, false);

        final EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        // Select-all on focus means a new scan replaces the previous code instead of being
        // appended to it. The quantity, remark and bin fields below use the same setting.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // The soft keyboard's Send or Done action, or an Enter key-up delivered through the
        // editor, starts the lookup. Returning true marks the action as handled, so the default
        // IME action is not also performed.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) &&
                                KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Hardware Enter, as sent by keyboards and scanners, is caught here on key-up only. The
        // matching key-down passes through, so this listener calls findPLU once per press.
        txtInput.setOnKeyListener(new TextView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Fields that only display the current line are disabled, and showInfo fills them.
        final EditText txtDEF_BIN_ID = (EditText)view.findViewById(R.id.txtDEF_BIN_ID);
        ControlUtil.setEditTextEnable(txtDEF_BIN_ID, false);

        final EditText txtPLU_ID = (EditText)view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        final EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        final EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Enter on the quantity field saves it through modifySTK_QTY, which validates the text
        // before any request is sent.
        final EditText txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) &&
                                KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new TextView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        final EditText txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        final EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        // Enter on the remark field saves it through modifyREMARK. An unchanged remark sends
        // nothing.
        final EditText txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) &&
                                KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new TextView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // Enter on the bin field starts findBIN_ID, which checks the bin with the server before
        // attaching it to the current line.
        final EditText txtBIN_ID = (EditText)view.findViewById(R.id.txtBIN_ID);
        txtBIN_ID.setSelectAllOnFocus(true);
        txtBIN_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) &&
                                KeyEvent.ACTION_UP == event.getAction())) {
                    findBIN_ID();
                    return true;
                }
                return false;
            }
        });
        txtBIN_ID.setOnKeyListener(new TextView.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findBIN_ID();
                    return true;
                }
                return false;
            }
        });

        // All navigation, action and tool buttons route to onClick.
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

        Button btnCalc = (Button)view.findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(this);

        Button btnPaste = (Button)view.findViewById(R.id.btnPaste);
        btnPaste.setOnClickListener(this);

        Button btnBATCH = (Button)view.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnSTKBIN)).setOnClickListener(this);

        Button btnStockEnquiry = (Button)view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // The checkbox can only be used when the pickFlg setting is on. A click toggles it first,
        // and onClick then asks modifyPICK_FLG to make the line's flag match the new state.
        CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The root view is passed because the new view is not yet attached to the activity, so
        // getActivity().findViewById would not find its children at this point.
        showInfo(view);

        return view;
    }

    /**
     * putSerializable requires HH7_MAS to be Serializable. Together with sWH_ID, this is all the
     * state that survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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
        // Rejects any host that does not implement OnFragmentInteractionListener, so mListener is
        // non-null while the fragment is attached.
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
        // Dispatches on the view id. Ids not listed here are ignored.
        int id = v.getId();
        if (id == R.id.btnBack) {
            this.back();
        } else if (id == R.id.btnCalc) {
            this.calc();
        } else if (id == R.id.btnPaste) {
            this.paste();
        } else if (id == R.id.btnFirst) {
            this.first();
        } else if (id == R.id.btnPrevious) {
            this.previous();
        } else if (id == R.id.btnNext) {
            this.next();
        } else if (id == R.id.btnLast) {
            this.last();
        } else if (id == R.id.chkPICK_FLG) {
            // Passes the checkbox state after the click has toggled it. clickFlg is true, so focus
            // returns to txtInput afterwards instead of moving to the bin field.
            this.modifyPICK_FLG(((CheckBox) this.getActivity().findViewById(R.id.chkPICK_FLG)).isChecked(), true);
        } else if (id == R.id.btnComplete) {
            this.complete();
        } else if (id == R.id.btnUndo) {
            this.undo();
        } else if (id == R.id.btnDetail) {
            this.detail();
        } else if (id == R.id.btnBATCH) {
            this.showBatch();
        } else if (id == R.id.btnSTKBIN) {
            this.showStkBin();
        } else if (id == R.id.btnStockEnquiry) {
            // Stock enquiry opens only when there is a bill with at least one line and the current
            // line has a non-empty sPLU_ID. That value is handed over as the PLU_ID_INPUT extra.
            if (this.bill != null) {
                if (this.bill.m_Line_List.size() > 0) {
                    if (!"".equals(this.bill.m_Line.sPLU_ID)) {
                        Intent intent = new Intent(this.getActivity().getBaseContext(), StockEnquiryActivity.class);
                        intent.putExtra("PLU_ID_INPUT", this.bill.m_Line.sPLU_ID);
                        getActivity().startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Pops this fragment off the back stack, returning to whatever screen added it.
     */
    private void back() {
        this.getActivity().getFragmentManager().popBackStack();
    }

    private void calc() {
        AppUtil.openCalc(this.getActivity());
    }

    /**
     * Clipboard text is treated as a quantity. It is put into txtSTK_QTY and saved through
     * modifySTK_QTY, so it goes through the same checks as a typed value. Every way of finding no
     * text, including an empty string, shows the same cannot-paste toast.
     */
    private void paste() {
        ClipboardManager clipboardManager = (ClipboardManager) this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String sMessage = this.getString(R.string.string_message_cannot_paste);
        if (clipboardManager == null) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData.Item item = clipData.getItemAt(0);
        if (clipData == null) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        // getText is null for clips without text, so it is converted only when present. A clip
        // holding " 7 " reaches modifySTK_QTY, which trims it to "7".
        CharSequence clipText = item.getText();
        String sP = clipText == null ? null : clipText.toString();
        if (sP == null || "".equals(sP)) {
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setText(sP);
        ControlUtil.editTextGetFocus(txtSTK_QTY);
        this.modifySTK_QTY();
    }

    /**
     * first, previous, next and last each let bill move its current line, then redraw with
     * showInfo(null), which reads bill.m_Line. With no bill they do nothing.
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
     * Replaces the activity's container with the detail list for the same bill and adds the
     * transaction to the back stack, so Back returns here. The view is rebuilt on return, and
     * onCreateView's showInfo redraws it from bill.
     */
    private void detail() {
        WhTrnTiDetailFragment whTrnTiDetailFragment = WhTrnTiDetailFragment.newInstance(this.epbApplication, this.bill);
        FragmentTransaction fragmentTransaction = this.getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, whTrnTiDetailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The batch fragment's newInstance takes no store or sWH_ID values, so they are copied onto
     * its public fields before the transaction commits.
     */
    private void showBatch() {
        WhTrnTiEditBatchFragment whTrnTiEditBatchFragment = WhTrnTiEditBatchFragment.newInstance(this.sAPP_CODE, this.sHH_TYPE, this.epbApplication, this.bill);
        whTrnTiEditBatchFragment.sSTORE_ID = this.sSTORE_ID;
        whTrnTiEditBatchFragment.sSTORE_NAME = this.sSTORE_NAME;
        whTrnTiEditBatchFragment.sWH_ID = this.sWH_ID;
        whTrnTiEditBatchFragment.sWH_NAME = this.sWH_NAME;
        FragmentTransaction fragmentTransaction = this.getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, whTrnTiEditBatchFragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws the screen from bill. root is the freshly inflated view during onCreateView and null
     * afterwards, when views are found through the activity. Everything is cleared first and the
     * bin and quantity fields are disabled. A bill without a current line therefore leaves an
     * empty, read-only form.
     */
    private void showInfo(View root) {
        final TextView lblSRC_DOC_ID;
        final TextView lblQTYINFO;
        final TextView lblINDEX;
        final EditText txtDEF_BIN_ID;
        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtBIN_ID;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID;
        final EditText txtREMARK;
        final CheckBox chkPICK_FLG;
        final Button btnBATCH;

        if (root != null) {
            lblSRC_DOC_ID = (TextView)root.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)root.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)root.findViewById(R.id.lblINDEX);
            txtDEF_BIN_ID = (EditText)root.findViewById(R.id.txtDEF_BIN_ID);
            txtPLU_ID = (EditText)root.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)root.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)root.findViewById(R.id.txtNAME);
            txtBIN_ID = (EditText)root.findViewById(R.id.txtBIN_ID);
            txtSTK_QTY = (EditText)root.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)root.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)root.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)root.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)root.findViewById(R.id.chkPICK_FLG);
            btnBATCH = (Button)root.findViewById(R.id.btnBATCH);
        } else {
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtDEF_BIN_ID = (EditText)getActivity().findViewById(R.id.txtDEF_BIN_ID);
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

        // The batch button stays disabled unless a current line exists. It is re-enabled at the
        // end of the line branch.
        btnBATCH.setEnabled(false);
        
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtDEF_BIN_ID.setText("");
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

        // Header values need only a bill, not a current line.
        if (bill != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Picked total over source total. For example, dPICK_STK_QTY_TOTAL 7 and
            // dSRC_STK_QTY_TOTAL 10 show as "7/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows the 1-based position of the current line, then iPICK_ITEM_TOTAL, then the line
            // count. The third of 12 lines with 5 picked shows "3/5/12". If m_Line is not in the
            // list, indexOf returns -1 and the position shows 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }

        if (bill != null && bill.m_Line != null) {
            // Line values are applied through posted Runnables, so they appear after the current
            // event finishes and after the clearing above. Code that reads these fields straight
            // after showInfo returns still sees empty text. Each Runnable reads bill.m_Line when
            // it runs, not when it was posted.
            txtDEF_BIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtDEF_BIN_ID.setText(bill.m_Line.sDEF_BIN_ID);
                }
            });
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtPLU_ID.setText(bill.m_Line.sPLU_ID);
                }
            });
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME.setText(bill.m_Line.sNAME);
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Remaining over source quantity. dSRC_STK_QTY 10 with dSTK_QTY 4 shows
                    // "6/10".
                    txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.subtract(bill.m_Line.dSTK_QTY).toString() +
                            "/" +
                            bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });
            txtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK.setText(bill.m_Line.sREMARK);
                }
            });
            // The background colour gives the line's state. A line not picked is white. A picked
            // line is green when its quantity equals the source quantity, and yellow when it
            // differs in either direction.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(true);
                    }
                });
                // compareTo ignores scale, so dSTK_QTY 5.0 against dSRC_STK_QTY 5 counts as equal
                // and gives green.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (root != null)
                        root.setBackgroundColor(Color.YELLOW);
                    else {
                        getActivity().findViewById(R.id.fragment_whtrnti_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (root != null)
                        root.setBackgroundColor(Color.GREEN);
                    else {
                        getActivity().findViewById(R.id.fragment_whtrnti_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG.setChecked(false);
                    }
                });
                if (root != null)
                    root.setBackgroundColor(Color.WHITE);
                else {
                    getActivity().findViewById(R.id.fragment_whtrnti_edit).setBackgroundColor(Color.WHITE);
                }
            }

            // Editing depends on how many bin details the line has. With none or one, the bin can
            // be entered. With exactly one, the quantity can also be edited. With more than one,
            // both stay disabled as set above. A line with no detail therefore gets a bin first,
            // which creates the detail and unlocks the quantity.
            int iDetail_Count = bill.m_Line.m_Line_Dtl_List.size();
            if (iDetail_Count == 0 || iDetail_Count == 1) {
                ControlUtil.setEditTextEnable(txtBIN_ID, true);
            }

            if (iDetail_Count == 1) {
                ControlUtil.setEditTextEnable(txtSTK_QTY, true);
            }

            // With no detail the bin shows empty. Otherwise it shows the bin of m_Line_Dtl, the
            // detail the line currently holds.
            if (iDetail_Count < 1) {
                txtBIN_ID.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBIN_ID.setText("");
                    }
                });
            } else {
                txtBIN_ID.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBIN_ID.setText(bill.m_Line.m_Line_Dtl.sBIN_ID);
                    }
                });
            }

            btnBATCH.setEnabled(true);
        }
    }

    /**
     * Handles a scanned or typed code. Empty input moves focus on: to the bin field when a line is
     * current, and back to txtInput otherwise. A code is first matched against the lines already
     * in bill, and the server lookup runs only when that fails. Either way, a match is flagged
     * picked through modifyPICK_FLG(true, false).
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
            String sPLU_ID = txtInput.getText().toString().trim();
            if ("".equals(sPLU_ID)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            // bill.findPLU decides the match locally. On success, showInfo redraws the line it
            // selected before the flag is set.
            boolean bFind = bill.findPLU(sPLU_ID);
            if (bFind) {
                showInfo(null);
                modifyPICK_FLG(true, false);
            } else {
                // On a local miss, FindPLUAsyncTask resolves the code to a stock id and
                // attributes, replacing any lookup still in flight.
                if (findPLUAsyncTask != null) findPLUAsyncTask.cancel(true);
                findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }

    }

    /**
     * Attaches a bin to the current line. running is set before anything else and stays set while
     * the check and the follow-up create or update run. Every path that ends without a request
     * clears it.
     */
    private void findBIN_ID() {
        EditText txtBIN_ID = null;
        try {
            if (running) return;
            running = true;

            txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
            EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

            String sBIN_ID = txtBIN_ID.getText().toString().trim();
            // Empty bin text sends focus back to txtInput whether or not a line is current.
            if ("".equals(sBIN_ID)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                }
                return;
            }
            // A bin entered without a current line is discarded, and focus returns to txtInput.
            if (bill.m_Line == null) {
                txtBIN_ID.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                running = false;
                return;
            }
            // Re-entering the bin the current detail already has skips the server and moves
            // straight to the quantity. For example, a detail with bin A-01 and input A-01 does
            // this.
            if (bill.m_Line != null && bill.m_Line.m_Line_Dtl != null &&
                    sBIN_ID.equals(bill.m_Line.m_Line_Dtl.sBIN_ID)) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                running = false;
                return;
            }
            // Any other bin is checked by FindBIN_IDAsyncTask, whose onPostExecute clears running.
            if (findBIN_IDAsyncTask != null) findBIN_IDAsyncTask.cancel(true);
            findBIN_IDAsyncTask = new FindBIN_IDAsyncTask(sBIN_ID);
            findBIN_IDAsyncTask.execute();
        } catch (Exception ex) {
            Toast.makeText(this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtBIN_ID);
            running = false;
        }

    }

    /**
     * Validates and saves the quantity for the current line. Checks run in this order: no lines,
     * empty text, text too long, unparsable text, a negative value, and a value above
     * QTY_MAX_VALUE. Each failure shows a message through MessageUtil against txtSTK_QTY and
     * clears running. Zero passes, so a picked quantity can be set back to 0.
     */
    private void modifySTK_QTY() {
        if (running) return;
        running = true;

        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        String sMessage;
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        if ("".equals(sSTK_QTY)) {
            sMessage = this.getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(this.getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }
        // Length is tested before parsing, so an overlong string is rejected without building a
        // BigDecimal. Because the test is >=, a string exactly QTY_MAX_LENGTH characters long is
        // already refused. Signs and the decimal point count toward the length.
        if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            sMessage = this.getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(this.getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }
        BigDecimal dQTY = BigDecimal.ZERO;
        try {
            dQTY = new BigDecimal(sSTK_QTY);
        } catch (Exception ex) {
            sMessage = this.getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(this.getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }
        if (dQTY.compareTo(BigDecimal.ZERO) < 0) {
            sMessage = this.getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(this.getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }
        if (dQTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            sMessage = this.getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(this.getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        }

        // Compares against the current line. The same value, by compareTo so 4.0 equals 4, sends
        // nothing and returns to txtInput. A value above dSRC_STK_QTY is refused with that
        // quantity in brackets. Anything else is sent. With dSRC_STK_QTY 10 and dSTK_QTY 4, "4"
        // does nothing, "12" shows the over message with [10], and "6" starts ModifyQtyAsyncTask.
        if (bill.m_Line.dSTK_QTY.compareTo(dQTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
        } else if (dQTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            sMessage = this.getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(this.getActivity(), sMessage, txtSTK_QTY);
            running = false;
            return;
        } else {
            if (modifyQtyAsyncTask != null) modifyQtyAsyncTask.cancel(true);
            modifyQtyAsyncTask = new ModifyQtyAsyncTask(dQTY);
            modifyQtyAsyncTask.execute();
        }
    }

    /**
     * Sets the current line's sPICK_FLG to "Y" when bCheck is true and "N" otherwise. clickFlg is
     * true when the checkbox was clicked and false when a scan triggered the call. It only changes
     * where focus goes afterwards.
     */
    private void modifyPICK_FLG(boolean bCheck, boolean clickFlg) {
        if (running) return;
        running = true;

        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // No request is sent when the flag already matches. Only the exact values Y and N are
        // recognised, so any other stored value is always sent. txtInput is cleared so the next
        // scan starts fresh.
        if (("Y".equals(bill.m_Line.sPICK_FLG) && bCheck) || ("N".equals(bill.m_Line.sPICK_FLG) && !bCheck)) {
            txtInput.setText("");
            // After a click, focus returns to txtInput. After a scan, it goes to the bin field
            // when the line has at most one detail, so bin entry follows the scan, and back to
            // txtInput when the line has several.
            if (clickFlg) {
                ControlUtil.editTextGetFocus(txtInput);
            } else {
                int iDetail_Count = bill.m_Line.m_Line_Dtl_List.size();
                if (iDetail_Count > 1) {
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }
            }
            running = false;
            return;
        }
        if (modifyPICK_FLGAsyncTask != null) modifyPICK_FLGAsyncTask.cancel(true);
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(bCheck, clickFlg);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Saves the remark of the current line. The text is not trimmed, so added trailing spaces
     * count as a change and are sent, while identical text sends nothing.
     */
    private void modifyREMARK() {
        if (running) return;
        running = true;

        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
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
        if (modifyRemarkAsyncTask != null) modifyRemarkAsyncTask.cancel(true);
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Finishes the bill. Before asking, every picked line with dSTK_QTY above zero must have at
     * least one bin detail. The first line without one is made current and shown, and the user is
     * told to check the bin. Then bill.fCompleteCheck2 decides: 1 and 5 stop with a message, 0, 2,
     * 3 and 4 each pick the wording of a Yes/No confirmation, and any other value falls back to
     * the plain confirmation.
     */
    private void complete() {
        if (running) return;
        running = true;

        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        String sTitle = this.getString(R.string.string_information);
        String sMessage;
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);
        String sOK = this.getString(R.string.string_ok);
        HH7_LINE line;
        int iLineCount = bill.m_Line_List.size();
        for (int i = 0; i < iLineCount; i++) {
            line = bill.m_Line_List.get(i);
            if ("Y".equals(line.sPICK_FLG) && line.dSTK_QTY.compareTo(BigDecimal.ZERO) > 0) {
                if (line.m_Line_Dtl_List.size() <= 0) {
                    // fDetail_GetDtl(i) is called before showInfo so the dialog appears over the
                    // line that needs the bin.
                    bill.fDetail_GetDtl(i);
                    showInfo(null);
                    sMessage = this.getString(R.string.string_message_check_bin);
                    new AlertDialog.Builder(this.getActivity())
                            .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create().show();
                    // running is cleared as the dialog opens, not when OK is pressed.
                    running = false;
                    return;
                }
            }
        }
        int iC = bill.fCompleteCheck2();
        if (iC == 1) {
            sMessage = this.getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.info)
                    .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    })
                    .create().show();
            running = false;
            return;
        }
        if (iC == 5) {
            sMessage = this.getString(R.string.string_message_check_bin);
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.info)
                    .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    })
                    .create().show();
            running = false;
            return;
        }
        if (iC == 0) {
            sMessage = this.getString(R.string.string_message_want_complete);
        } else if (iC == 2) {
            sMessage = this.getString(R.string.string_message_no_pick_want_complete);
        } else if (iC == 3) {
            sMessage = this.getString(R.string.string_message_no_match_want_complete);
        } else if (iC == 4) {
            sMessage = this.getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            sMessage = this.getString(R.string.string_message_want_complete);
        }

        // Yes starts CompleteAsyncTask with running still set, and its onPostExecute clears it.
        // No, or a cancelled dialog such as one closed with the back key, clears it here.
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completeAsyncTask != null) completeAsyncTask.cancel(true);
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ControlUtil.editTextGetFocus(txtInput);
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create().show();
    }

    /**
     * Asks before sending the undo request for the whole bill. running follows the same rules as
     * in complete and stays set through Yes until UndoAsyncTask finishes.
     */
    private void undo() {
        if (running) return;
        running = true;

        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        String sTitle = this.getString(R.string.string_information);
        String sMessage = this.getString(R.string.string_message_want_undo);
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) undoAsyncTask.cancel(true);
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ControlUtil.editTextGetFocus(txtInput);
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create().show();
    }

    /**
     * Shows sData full-screen in a StringFragment on the back stack, so Back returns here.
     */
    private void showString(String sData) {
        StringFragment fragment = StringFragment.newInstance(this.epbApplication, sData);
        FragmentTransaction fragmentTransaction = this.getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, fragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean bEnable) {

    }

    /**
     * The contract the host activity must fulfil. onAttach throws if it does not.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Looks up a code that the bill's lines did not match. The query selects PLUMASALL rows for
     * the code that belong to the user's orgId or have no ORG_ID. Single quotes in both values are
     * doubled before they go into the SQL text, so O'K becomes O''K.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = "select * from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") +
                        "' or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                // The request body is {"data":{"sql":...}}, sent to the getData endpoint. The
                // response's status, message and whole JSON go into an EpbReturnObject. An empty
                // or null reply becomes status "F" with the no-network message, and any Throwable
                // becomes "F" with its message. Every task below uses this same envelope and
                // failure mapping.
                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("sql", sql);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // A progress dialog covers the screen during the request. Each onPostExecute dismisses
            // it first, before checking whether the fragment is still attached.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // getActivity() is null once the fragment has been detached during the request.
                // The result is then dropped without touching views.
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                String sStatus;
                String sMessage;
                sStatus = rtnObject.status;
                sMessage = rtnObject.message;
                // Only status "S" counts as success. Any other status shows the server's message
                // or the mapped failure message.
                if ("S".equals(sStatus)) {
                    JSONObject jsonObj = (JSONObject) rtnObject.object;
                    // Only the first row of data.item is used. Its STK_ID and five attributes,
                    // each "" when absent, are matched against the bill's lines by bill.findSTK. A
                    // match is shown and flagged picked, just as a local match would be.
                    JSONArray jsonArray = jsonObj.getJSONObject("data").getJSONArray("item");
                    if (jsonArray.length() >= 1) {
                        JSONObject jsonItemObj = jsonArray.getJSONObject(0);
                        String sSTK_ID = jsonItemObj.optString("STK_ID", "");
                        String sSTKATTR1 = jsonItemObj.optString("STKATTR1", "");
                        String sSTKATTR2 = jsonItemObj.optString("STKATTR2", "");
                        String sSTKATTR3 = jsonItemObj.optString("STKATTR3", "");
                        String sSTKATTR4 = jsonItemObj.optString("STKATTR4", "");
                        String sSTKATTR5 = jsonItemObj.optString("STKATTR5", "");
                        boolean bFind = bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5);
                        if (bFind) {
                            showInfo(null);
                            modifyPICK_FLG(true, false);
                        } else {
                            sMessage = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        sMessage = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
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
     * Asks the checkBin endpoint whether BIN_ID exists in sWH_ID. If data.FIND_FLG is "Y", the bin
     * is attached. A line without details gets a new first detail through NewItemDtlAsyncTask, and
     * otherwise the current detail is moved to the bin through ModifyBinAsyncTask. Any other
     * FIND_FLG shows a no-bin dialog whose OK returns focus to the bin field.
     */
    private class FindBIN_IDAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final String value;

        private FindBIN_IDAsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "checkBin";
                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("WH_ID", sWH_ID);
                httpJsonDataData.put("BIN_ID", value);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                final EditText txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
                String sStatus;
                String sMessage;
                sStatus = rtnObject.status;
                sMessage = rtnObject.message;
                if ("S".equals(sStatus)) {
                    JSONObject jsonObject = (JSONObject) rtnObject.object;
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    String sFIND_FLG = jsonData.optString("FIND_FLG");
                    if ("Y".equals(sFIND_FLG)) {
                        // The new detail takes its keys from the bill and the line and copies the
                        // line's quantity and unit fields, so a quantity already on the line moves
                        // onto the first bin. A line with dSTK_QTY 4 gets detail 1 with 4. The
                        // detail's own REC_KEY is filled in only when the server answers.
                        if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
                            HH7_LINE_DTL dtl = new HH7_LINE_DTL();
                            dtl.sMAIN_REC_KEY = bill.sREC_KEY;
                            dtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                            dtl.iLINE_NO = 1;
                            dtl.dSTK_QTY = bill.m_Line.dSTK_QTY;
                            dtl.sUOM_ID = bill.m_Line.sUOM_ID;
                            dtl.sUOM = bill.m_Line.sUOM;
                            dtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                            dtl.dUOM_QTY = bill.m_Line.dUOM_QTY;
                            dtl.sBIN_ID = value;
                            if (newItemDtlAsyncTask != null) newItemDtlAsyncTask.cancel(true);
                            newItemDtlAsyncTask = new NewItemDtlAsyncTask(dtl);
                            newItemDtlAsyncTask.execute();
                        } else {
                            if (modifyBinAsyncTask != null) modifyBinAsyncTask.cancel(true);
                            modifyBinAsyncTask = new ModifyBinAsyncTask(bill.m_Line.m_Line_Dtl, value);
                            modifyBinAsyncTask.execute();
                        }
                    } else {
                        final String sTitle = getString(R.string.string_information);
                        sMessage = getString(R.string.string_message_no_bin_id);
                        final String sOK = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.info)
                                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtBIN_ID);
                                    }
                                })
                                .create().show();
                        // running is cleared as the dialog opens, so the bin field is usable again
                        // as soon as it regains focus.
                        running = false;
                    }
                } else {
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtBIN_ID);

                    running = false;
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
                if (txtBIN_ID != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }
                running = false;
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves a new quantity. bill.startModifyBATCH1_STK_QTY builds the SQL statements, which go to
     * the executes endpoint as a list. The local change is applied by
     * bill.completeModifyBATCH1_STK_QTY only after status "S".
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                String[] sqls = bill.startModifyBATCH1_STK_QTY(qty);
                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (String sql : sqls) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("sql", sql);
                    // Each statement is wrapped with a 1-based index in list order, so two
                    // statements go out as index 1 and index 2.
                    jsonObj.put("index", jsonArray.length() + 1);
                    jsonArray.put(jsonObj);
                }
                httpJsonDataData.put("sqls", jsonArray);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtSTK_QTY = null;
            // The outer finally runs even after the early return for a detached fragment, so
            // running is cleared once the result arrives.
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                    String sStatus;
                    String sMessage;
                    sStatus = rtnObject.status;
                    sMessage = rtnObject.message;
                    if ("S".equals(sStatus)) {
                        // A false result after a successful request shows a save-failure toast and
                        // keeps focus on the quantity. On true, the screen redraws and focus
                        // returns to txtInput for the next scan.
                        boolean bR = bill.completeModifyBATCH1_STK_QTY();
                        if (bR) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                        } else {
                            sMessage = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else {
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtSTK_QTY != null) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves the remark with one SQL statement from bill.startModifyREMARK, sent to the execute
     * endpoint. bill.completeModifyREMARK applies it locally only after status "S", and the outer
     * finally clears running as in the quantity task.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyREMARK(remark);
                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("sql", sql);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtREMARK = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                    String sStatus;
                    String sMessage;
                    sStatus = rtnObject.status;
                    sMessage = rtnObject.message;
                    if ("S".equals(sStatus)) {
                        boolean bR = bill.completeModifyREMARK();
                        if (bR) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                        } else {
                            sMessage = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtREMARK);
                        }
                    } else {
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtREMARK != null) {
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves the pick flag of the current line, as "Y" or "N", using the startModifyPICK_FLG and
     * completeModifyPICK_FLG pair on bill.m_Line. bill.m_Line is read when the request is built
     * and again when the result arrives.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean clickFlg;

        private ModifyPICK_FLGAsyncTask(boolean bCheck, boolean clickFlg) {
            // true maps to "Y" and false to "N", the same values modifyPICK_FLG compares against.
            if (bCheck) sPICK_FLG = "Y";
            else sPICK_FLG = "N";
            this.clickFlg = clickFlg;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("sql", sql);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
                    String sStatus;
                    String sMessage;
                    sStatus = rtnObject.status;
                    sMessage = rtnObject.message;
                    // showInfo runs before bR is checked, so the checkbox and colour always
                    // reflect what bill holds after completeModifyPICK_FLG.
                    if ("S".equals(sStatus)) {
                        boolean bR = bill.completeModifyPICK_FLG(bill.m_Line);
                        showInfo(null);
                        if (bR) {
                            txtInput.setText("");
                            // The focus rule matches modifyPICK_FLG's no-change path. A click goes
                            // to txtInput, and a scan goes to the bin field unless the line has
                            // more than one detail.
                            if (clickFlg) {
                                ControlUtil.editTextGetFocus(txtInput);
                            } else {
                                int iDetail_Count = bill.m_Line.m_Line_Dtl_List.size();
                                if (iDetail_Count > 1) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                } else {
                                    ControlUtil.editTextGetFocus(txtBIN_ID);
                                }
                            }
                        } else {
                            sMessage = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        // When the request is refused, the redraw resets the checkbox from the
                        // line's stored flag, undoing the toggle made by the click.
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Sends the completion of the whole bill to completeHH7B. The request carries type
     * COMPLETE_HH7WHTRNTI, the bill's own sREC_KEY and sAPP_CODE, the user id and printFlg "N".
     * printMessage is read with optString, which gives "" when the key is absent.
     */
    private class CompleteAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("type", "COMPLETE_HH7WHTRNTI");
                httpJsonDataData.put("recKey", hh7MasBill.sREC_KEY);
                httpJsonDataData.put("appCode", hh7MasBill.sAPP_CODE);
                httpJsonDataData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                httpJsonDataData.put("printFlg", "N");
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();

                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));
                    String sPrinterMsg = EpbFunction.getString(httpJsonOut.optString("printMessage"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.printMessage = sPrinterMsg;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }

            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                String sTitle = getString(R.string.string_information);
                String sMessage;
                String sOK = getString(R.string.string_ok);
                String sStatus = rtnObject.status;

                if ("S".equals(sStatus)) {
                    sMessage = getString(R.string.string_success);
                    // The print message is appended on its own line only when it is non-empty. OK
                    // on the success dialog pops this fragment, leaving the completed bill.
                    if (! "".equals(rtnObject.printMessage)) {
                        sMessage = sMessage + "\r\n" + rtnObject.printMessage;
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create().show();
                } else {
                    // A failed completion keeps the screen and shows the server's message. OK
                    // returns focus to txtInput.
                    sMessage = rtnObject.message;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle).setMessage(sMessage).setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create().show();
                }
            } catch (Exception ex) {
                // If the result cannot be shown, the error is toasted, focus returns to txtInput
                // and the screen stays.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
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
     * Undoes the bill through the completeHH7 endpoint with type UNDO_HH7MAS. Unlike completion,
     * success leaves the screen at once with a toast instead of a dialog. Failure redraws the
     * screen and stays on it.
     */
    private class UndoAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("type", "UNDO_HH7MAS");
                httpJsonDataData.put("recKey", hh7MasBill.sREC_KEY);
                httpJsonDataData.put("appCode", hh7MasBill.sAPP_CODE);
                httpJsonDataData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();

                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }

            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                    String sStatus = rtnObject.status;
                    String sMessage;
                    if ("S".equals(sStatus)) {
                        sMessage = getString(R.string.string_success);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        getActivity().getFragmentManager().popBackStack();
                    } else {
                        sMessage = rtnObject.message;
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Creates the first bin detail for the current line through newItemDtlHH7, sending
     * HH7_LINE_DTL.getItemDtlJson(lineDtl) as lineDtl. The detail is added to the line only after
     * status "S", with the REC_KEY taken from data.REC_KEY. A failure leaves the line without
     * details, so showInfo clears the bin field.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";
                JSONObject jsonRootDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);

                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("lineDtl", jsonRootDtl);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();

                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtBIN_ID = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                    txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
                    EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                    String sStatus = rtnObject.status;
                    if ("S".equals(sStatus)) {
                        JSONObject jsonObj = (JSONObject) rtnObject.object;
                        JSONObject jsonObjData = jsonObj.getJSONObject("data");
                        String sREC_KEY = EpbFunction.getString(jsonObjData.getString("REC_KEY"));
                        lineDtl.sREC_KEY = sREC_KEY;
                        // After the add the line has one detail, so showInfo enables txtSTK_QTY
                        // and focus can move to it.
                        bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                        running = false;
                    } else {
                        Toast.makeText(getActivity(), rtnObject.message, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                        running = false;
                    }
                } catch (Exception ex) {
                    running = false;
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtBIN_ID != null) {
                        ControlUtil.editTextGetFocus(txtBIN_ID);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Moves the current line's detail to another bin. bill.m_Line.startModifyBIN_ID(value) builds
     * the SQL for the execute endpoint, and completeModifyBIN_ID(value) applies the change locally
     * only after status "S". On a reply, the bin is also returned as sValue.
     */
    private class ModifyBinAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final String value;

        private ModifyBinAsyncTask(HH7_LINE_DTL lineDtl, String value) {
            this.lineDtl = lineDtl;
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.m_Line.startModifyBIN_ID(value);
                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("sql", sql);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;
                    rtnObject.sValue = value;
                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            EditText txtBIN_ID = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
                    EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                    String sStatus = rtnObject.status;
                    String sMessage;
                    if ("S".equals(sStatus)) {
                        // On success the screen redraws with the new bin and focus goes to the
                        // quantity. A false local result or a refused request keeps focus on the
                        // bin field.
                        boolean bR = bill.m_Line.completeModifyBIN_ID(value);
                        if (bR) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                            running = false;
                        } else {
                            sMessage = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtBIN_ID);
                            running = false;
                        }
                    } else {
                        Toast.makeText(getActivity(), rtnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtBIN_ID);
                        running = false;
                    }
                } catch (Exception ex) {
                    running = false;
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtBIN_ID != null) {
                        ControlUtil.editTextGetFocus(txtBIN_ID);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Lists stock per bin for the current line's item. It requires a current line with a non-empty
     * sSTK_ID. sWH_ID and the five attributes are copied into the task at this moment. The running
     * flag is neither checked nor set.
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
     * Queries wh_summary for rows with non-zero STK_QTY for one STK_ID, in the user's orgId and
     * the given sWH_ID, sorted by WHBIN_ID and then the batch ids. The rows are shown in
     * WhTrnTiStkBinFragment. Its fields shadow the fragment's sWH_ID, so the value captured by
     * showStkBin is used.
     */
    private class QueryStkBinAsyncTask extends AsyncTask<Void , Void, EpbReturnObject> {
        private final String sWH_ID;
        private final String sSTK_ID;
        private final String sSTKATTR1;
        private final String sSTKATTR2;
        private final String sSTKATTR3;
        private final String sSTKATTR4;
        private final String sSTKATTR5;

        private QueryStkBinAsyncTask(String sWH_ID, String sSTK_ID,
                                     String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) {
            this.sWH_ID = sWH_ID;
            this.sSTK_ID = sSTK_ID;
            this.sSTKATTR1 = sSTKATTR1;
            this.sSTKATTR2 = sSTKATTR2;
            this.sSTKATTR3 = sSTKATTR3;
            this.sSTKATTR4 = sSTKATTR4;
            this.sSTKATTR5 = sSTKATTR5;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = "select WHBIN_ID,STK_QTY,BATCH_ID1,BATCH_ID2 from wh_summary where STK_ID = '" + sSTK_ID.replace("'", "''") + "'" +
                        " and ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'"
                        +
                        " and WH_ID = '" + sWH_ID.replace("'", "''") + "'";

                // An attribute filter is added only when that attribute is non-empty, so empty
                // attributes match any value. STKATTR1 "RED" with the rest empty adds just "and
                // STKATTR1 = 'RED'". replace doubles single quotes the same way replaceAll does in
                // the lookup above.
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

                sql = sql + " and STK_QTY <> 0 order by WHBIN_ID,BATCH_ID1,BATCH_ID2";

                JSONObject httpJsonInData = new JSONObject();
                JSONObject httpJsonDataData = new JSONObject();
                httpJsonDataData.put("sql", sql);
                httpJsonInData.put("data", httpJsonDataData);
                String httpJsonInContent = httpJsonInData.toString();
                String httpJsonOutContent = HttpClient.invoke(url, httpJsonInContent);
                if (httpJsonOutContent != null && !"".equals(httpJsonOutContent)) {
                    JSONObject httpJsonOut = new JSONObject(httpJsonOutContent);
                    String sStatus = EpbFunction.getString(httpJsonOut.getString("status"));
                    String sMessage = EpbFunction.getString(httpJsonOut.getString("message"));

                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = sStatus;
                    rtnObject.message = sMessage;
                    rtnObject.object = httpJsonOut;

                    return rtnObject;
                } else {
                    EpbReturnObject rtnObject = new EpbReturnObject();
                    rtnObject.status = "F";
                    rtnObject.message = getString(R.string.string_message_no_return_network);
                    return rtnObject;
                }
            } catch (Throwable ex) {
                String sMessage = ex.getMessage();

                EpbReturnObject rtnObject = new EpbReturnObject();
                rtnObject.status = "F";
                rtnObject.message = sMessage;
                return rtnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // A detached fragment only logs, and nothing is shown.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    String sStatus = rtnObject.status;
                    if ("S".equals(sStatus)) {
                        JSONObject jsonObj = (JSONObject) rtnObject.object;
                        JSONObject jsonObjData = jsonObj.getJSONObject("data");
                        JSONArray jsonArray = jsonObjData.getJSONArray("item");
                        // Every row becomes a WhTrnTiStkBinItem. A batch id of "*" is shown as
                        // empty, and STK_QTY is kept as text. An empty result shows a toast and
                        // stays on this screen.
                        if (jsonArray.length() >= 1) {
                            List<WhTrnTiStkBinItem> item_List = new ArrayList<WhTrnTiStkBinItem>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonItemObj = jsonArray.getJSONObject(i);
                                WhTrnTiStkBinItem item = new WhTrnTiStkBinItem();
                                item.WHBIN_ID = jsonItemObj.optString("WHBIN_ID", "");
                                item.BATCH_ID1 = jsonItemObj.optString("BATCH_ID1", "");
                                if ("*".equals(item.BATCH_ID1)) {
                                    item.BATCH_ID1 = "";
                                }
                                item.BATCH_ID2 = jsonItemObj.optString("BATCH_ID2", "");
                                if ("*".equals(item.BATCH_ID2)) {
                                    item.BATCH_ID2 = "";
                                }
                                item.STK_QTY = jsonItemObj.optString("STK_QTY", "");

                                item_List.add(item);
                            }
                            // The list screen replaces this one on the back stack, so Back returns
                            // to the edit screen.
                            WhTrnTiStkBinFragment whTrnTiStkBinFragment = WhTrnTiStkBinFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, item_List);
                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.replace(R.id.whtrntiActivityRelativeLayout, whTrnTiStkBinFragment, "batchPicklistStkBinFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        } else {
                            Toast.makeText(getActivity(), "No Data found", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), rtnObject.message, Toast.LENGTH_LONG).show();
                        EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);
                        ControlUtil.editTextGetFocus(txtDept);
                    }
                }
            } catch (Exception ex) {
                // Errors while reading the rows or opening the list only show a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }
}
