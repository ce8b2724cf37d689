/*
 * Lets a handheld user review and correct the lines of one document. It loads the document's lines
 * from a server into an SQC_MAS, shows one line at a time, and sends edits of the exception
 * quantities, the remark and a confirm request back to the server. Every server call is an
 * AsyncTask that sends a JSON body holding SQL or a method name, then reads back a status, a
 * message and data. The quantity, remark and confirm requests share the running flag: the method
 * that starts the request sets it, and the task's onPostExecute clears it, so only one of them
 * runs at a time. After every change, showInfo repaints the current line from bill.
 */
package com.bririren.epb_handheld.sqc;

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
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shown inside the host activity's sqcActivityRelativeLayout container, and the host activity must
 * implement OnFragmentInteractionListener. The state kept across a rebuild of the view is bill and
 * m_firstTime, which onSaveInstanceState stores and onCreate restores. Widgets are not held in
 * fields; each method looks them up again by id.
 */
public class SqcEditFragment extends Fragment implements View.OnClickListener,SqcInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the loaded bill as a Serializable and
     * onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Codes naming the quantity field an edit came from. modify_QTY and ModifyQtyAsyncTask use
     * them to pick which EditText to read, which line value to replace and where focus goes next.
     * Each code hands focus to the next one, and OTHER_QTY hands it back to txtInput.
     */
    private static final int DEFECT_QTY = 2;
    private static final int DAMAGE_QTY = 3;
    private static final int SHORTAGE_QTY = 4;
    private static final int EXCESS_QTY = 5;
    private static final int INVESTIGATION_QTY = 6;    
    private static final int OTHER_QTY = 7;

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public boolean bSCAN_FLG = false;
    /**
     * Warehouse id from newInstance. GetBillAsyncTask passes it to the default-bin function, and
     * ConfirmAsyncTask sends it as v_wh_id.
     */
    public String sWH_ID = "";

    /**
     * Source of the server base URL (m_epbSetting.m_url) and of the user's org, location, id and
     * name used in requests. newInstance sets it, and when the fragment is recreated onCreate
     * takes it from the activity's Application.
     */
    private EpbApplication epbApplication;
    /**
     * Header of the document being edited. Its sREC_KEY selects the lines to load, and its header
     * fields are copied into each new bill that GetBillAsyncTask builds.
     */
    private SqcDocumentItem documentItem;

    /**
     * Callback from SqcInterface. It closes this screen the same way the Back button does, by
     * popping the fragment back stack.
     */
    @Override
    public void onPostResult() {
        this.back();
    }

    /**
     * Opens SqcDialogStatus so the user can reload the lines filtered by put-away flag. ALL loads
     * every line, while N, Y and C keep only lines whose PUTAWAY_FLG equals that letter; Back just
     * closes the dialog. Each reload builds a fresh bill, so navigation afterwards covers only the
     * filtered lines.
     */
    private void selectStatus(){

        SqcDialogStatus dialog = new SqcDialogStatus(getActivity());

        /* ALL */
        dialog.setAllOnclickListener(new SqcDialogStatus.AllOnclickListener() {
            @Override
            public void onClick() {

                dialog.dismiss();

                // cancel(true) stops the previous load's onPostExecute from running, so a slower
                // earlier request cannot overwrite the bill built for the newly chosen filter.
                if(null != getBillAsyncTask)
                    getBillAsyncTask.cancel(true);

                // ALL adds no PUTAWAY_FLG condition to the query built in GetBillAsyncTask.
                getBillAsyncTask = new GetBillAsyncTask(documentItem, "ALL", m_firstTime);

                getBillAsyncTask.execute();

            }
        });


        /* N */
        dialog.setNoConfirmOnclickListener(new SqcDialogStatus.NoConfirmOnclickListener() {
            @Override
            public void onClick() {

                dialog.dismiss();

                if(null != getBillAsyncTask)
                    getBillAsyncTask.cancel(true);

                // Only lines whose PUTAWAY_FLG is N are loaded.
                getBillAsyncTask = new GetBillAsyncTask(documentItem, "N", m_firstTime);
                getBillAsyncTask.execute();
            }
        });

        /* Y */
        dialog.setConfirmOnclickListener(new SqcDialogStatus.ConfirmOnclickListener() {
            @Override
            public void onClick() {

                dialog.dismiss();

                if(null != getBillAsyncTask)
                    getBillAsyncTask.cancel(true);

                // Only lines flagged Y are loaded; Y is the flag ConfirmAsyncTask sets on the
                // in-memory line after a successful confirm.
                getBillAsyncTask = new GetBillAsyncTask(documentItem, "Y", m_firstTime);
                getBillAsyncTask.execute();

            }
        });


        /* C */
        dialog.setCompleteOnclickListener(new SqcDialogStatus.CompleteOnclickListener() {
            @Override
            public void onClick() {

                dialog.dismiss();

                if(null != getBillAsyncTask)
                    getBillAsyncTask.cancel(true);

                // Only lines flagged C are loaded; showInfo paints such lines yellow and locks
                // their quantity fields.
                getBillAsyncTask = new GetBillAsyncTask(documentItem, "C", m_firstTime);
                getBillAsyncTask.execute();
            }
        });

        /* BACK */
        dialog.setBackOnclickListener(new SqcDialogStatus.BackOnclickListener() {
            @Override
            public void onClick() {
                // Back leaves the current bill and any running load untouched.
                dialog.dismiss();
            }
        });


        dialog.show();
    }
    /**
     * Lets F1 and F2 step to the previous and next line. Both tests need a non-null event, so a
     * call with a null event does nothing, and other keys are ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
            previous();
        } else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
            next();
        }
    }

    /**
     * Builds the fragment with everything it needs. sWH_ID and documentItem go into the arguments
     * Bundle, so onCreate can recover them after recreation, and also into fields for immediate
     * use. sAPP_CODE, sHH_TYPE and epbApplication are set only on the fields.
     */
    public static SqcEditFragment newInstance(final String sAPP_CODE, final String sHH_TYPE,  final EpbApplication epbApplication,
                                              final String sWH_ID, final SqcDocumentItem documentItem) {
        SqcEditFragment fragment = new SqcEditFragment();
        Bundle args = new Bundle();
        args.putString("sWH_ID", sWH_ID);
        args.putSerializable("documentItem", documentItem);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.sWH_ID = sWH_ID;
        fragment.documentItem = documentItem;

        return fragment;
    }
    /**
     * Needed so the framework can re-instantiate the fragment. Such an instance starts with the
     * field defaults until onCreate fills what it can from the Bundles.
     */
    public SqcEditFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the fragment is being restored. A fresh instance from newInstance already
        // has its fields set, so nothing is read from the Bundles in that case.
        if(null != savedInstanceState){
            // The Application is cast to EpbApplication, so the host app must run with that
            // Application class.
            this.epbApplication = (EpbApplication) getActivity().getApplication();
            this.sWH_ID = getArguments().getString("sWH_ID", this.sWH_ID);
            this.documentItem = (SqcDocumentItem) getArguments().getSerializable("documentItem");
            // bill may be null here if no load had finished before the state was saved. In that
            // case m_firstTime is still true, so onCreateView starts the load again.
            this.bill=(SQC_MAS) savedInstanceState.getSerializable(KEY_BILL);
            this.m_firstTime = savedInstanceState.getBoolean("m_firstTime", this.m_firstTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wires every widget each time the view is created. The view is rebuilt whenever the
        // fragment returns from the back stack, for example after detail(), so the listeners are
        // set again each time.
        final View view=inflater.inflate(R.layout.sqc_fragment_edit, container, false);

        // ===================================================================================
        final EditText txtInput= (EditText)view.findViewById(R.id.txtInput);
        // Select-all on focus lets a new scan or typed code replace the previous entry instead of
        // being appended to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // The editor-action listener covers soft-keyboard Send and Done, and an Enter key-up that
        // arrives as an editor action. The key listener below catches Enter key-up from hardware
        // keys. Either way findPLU runs, and it cancels any earlier FindPLUAsyncTask before
        // starting a new one.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    findPLU();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled and consumed; the key-down of Enter returns false and
                // goes on through normal handling.
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        findPLU();
                        return true;
                    }
                }
                return false;
            }
        });

        // Stock id, name, stock quantity, good quantity, default bin and UOM are display-only;
        // showInfo fills them from the current line.
        final EditText txtSTK_ID=(EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        // =====================================================================================
        EditText txtNAME= (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //=======================================================================================
        EditText txtSTK_QTY= (EditText)view.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY, false);
        //======================================================================================
        EditText txtGOOD_QTY= (EditText)view.findViewById(R.id.txtGOOD_QTY);
        // Good quantity is never typed. modify_QTY derives it from the stock quantity and the six
        // exception quantities.
        ControlUtil.setEditTextEnable(txtGOOD_QTY, false);
        // ====================================================================================
        EditText txtDEFECT_QTY= (EditText)view.findViewById(R.id.txtDEFECT_QTY);
        // Each exception-quantity field submits on Enter through modify_QTY with its own code. The
        // editor-action and key listeners can both react to one Enter, so the running flag in
        // modify_QTY drops any call made while a previous save is still in progress.
        txtDEFECT_QTY.setSelectAllOnFocus(true);
        txtDEFECT_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modify_QTY(DEFECT_QTY);
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtDEFECT_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modify_QTY(DEFECT_QTY);
                        return true;
                    }
                }
                return false;
            }
        });
        // ====================================================================================
        EditText txtDAMAGE_QTY= (EditText)view.findViewById(R.id.txtDAMAGE_QTY);
        // Same wiring as the defect field, with DAMAGE_QTY as the source; a successful save moves
        // focus on to the shortage field.
        txtDAMAGE_QTY.setSelectAllOnFocus(true);
        txtDAMAGE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modify_QTY(DAMAGE_QTY);
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtDAMAGE_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modify_QTY(DAMAGE_QTY);
                        return true;
                    }
                }
                return false;
            }
        });
        // ====================================================================================
        EditText txtSHORTAGE_QTY= (EditText)view.findViewById(R.id.txtSHORTAGE_QTY);
        // A successful shortage save moves focus on to the excess field.
        txtSHORTAGE_QTY.setSelectAllOnFocus(true);
        txtSHORTAGE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modify_QTY(SHORTAGE_QTY);
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtSHORTAGE_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modify_QTY(SHORTAGE_QTY);
                        return true;
                    }
                }
                return false;
            }
        });
        // ====================================================================================
        EditText txtEXCESS_QTY= (EditText)view.findViewById(R.id.txtEXCESS_QTY);
        // Excess is the one exception quantity that raises the derived good quantity instead of
        // lowering it.
        txtEXCESS_QTY.setSelectAllOnFocus(true);
        txtEXCESS_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modify_QTY(EXCESS_QTY);
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtEXCESS_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modify_QTY(EXCESS_QTY);
                        return true;
                    }
                }
                return false;
            }
        });
        // ====================================================================================
        EditText txtINVESTIGATION_QTY= (EditText)view.findViewById(R.id.txtINVESTIGATION_QTY);
        // A successful investigation save moves focus on to the other-quantity field.
        txtINVESTIGATION_QTY.setSelectAllOnFocus(true);
        txtINVESTIGATION_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modify_QTY(INVESTIGATION_QTY);
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtINVESTIGATION_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modify_QTY(INVESTIGATION_QTY);
                        return true;
                    }
                }
                return false;
            }
        });
        // ====================================================================================
        EditText txtOTHER_QTY= (EditText)view.findViewById(R.id.txtOTHER_QTY);
        // The last field in the chain. After a successful save, focus returns to txtInput for the
        // next scan.
        txtOTHER_QTY.setSelectAllOnFocus(true);
        txtOTHER_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modify_QTY(OTHER_QTY);
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtOTHER_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        modify_QTY(OTHER_QTY);
                        return true;
                    }
                }
                return false;
            }
        });
        // ====================================================================================
        final EditText txtDEF_BIN_ID=(EditText)view.findViewById(R.id.txtDEF_BIN_ID);
        ControlUtil.setEditTextEnable(txtDEF_BIN_ID, false);
        //==================================================================================
        final EditText txtUOM_ID=(EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        //======================================================================================
        EditText txtREMARK= (EditText)view.findViewById(R.id.txtREMARK);
        // The remark submits on Enter through modifyREMARK, which skips the server call when the
        // text equals the line's stored remark.
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyREMARK();
                    return true;
                } else {
                    return false;
                }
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
        //======================================================================================
        Button btnFirst= (Button)view.findViewById(R.id.btnFirst);
        // All buttons share this fragment as their click listener, and onClick dispatches on the
        // view id.
        btnFirst.setOnClickListener(this);
        Button btnPrevious= (Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext= (Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast= (Button)view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        //======================================================================================
        Button btnConfirm= (Button)view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        Button btnStatus= (Button)view.findViewById(R.id.btnStatus);
        btnStatus.setOnClickListener(this);
        Button btnDetail= (Button)view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        //======================================================================================
        Button btnBack= (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        //======================================================================================
        Button btnCalc= (Button)view.findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(this);
        //======================================================================================
        Button btnStockEnquiry= (Button)view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // The first time the view is built, the lines are fetched with no status filter.
        // m_firstTime becomes false only after a successful load, so when the view is recreated
        // later, for instance on return from the detail screen, the bill already in memory is
        // kept.
        if(m_firstTime){
            if(null != getBillAsyncTask)
                getBillAsyncTask.cancel(true);

            getBillAsyncTask = new GetBillAsyncTask(documentItem, "ALL", m_firstTime);
            getBillAsyncTask.execute();
        }
        // The freshly inflated view is passed in because it is not yet part of the activity's
        // hierarchy, so getActivity().findViewById would not find these widgets at this point.
        // With bill still null, this call only clears the fields.
        this.showInfo(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only bill and m_firstTime are stored here. The document header and warehouse come back
        // from the arguments Bundle in onCreate.
        outState.putSerializable(KEY_BILL,bill);
        outState.putBoolean("m_firstTime", m_firstTime);
    }

    /**
     * Forwards a Uri to the host activity's listener while attached. After onDetach has cleared
     * the listener it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnFragmentInteractionListener; attaching to any other
        // context throws a RuntimeException naming that context.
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
        // Cleared so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }
    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids not listed below are ignored.
        int id = view.getId();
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
        } else if (id == R.id.btnConfirm) {
            confirm();
        } else if (id == R.id.btnDetail) {
            detail();
        } else if (id == R.id.btnStatus) {
            selectStatus();
        } else if (id == R.id.btnStockEnquiry) {
            // Stock enquiry opens only when lines are loaded and the current line has a non-empty
            // PLU. That PLU is passed to StockEnquiryActivity as the PLU_ID_INPUT extra.
            if(null != bill && bill.m_Line_List.size() > 0 && !("").equals(bill.m_Line.sPLU_ID)) {
                final Intent intent_stock_enquiry = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent_stock_enquiry.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                getActivity().startActivity(intent_stock_enquiry);
            }
        }
    }

    private void back(){
        // Pops the top entry of the activity's fragment back stack, the same action that
        // onPostResult uses.
        getActivity().getFragmentManager().popBackStack();
    }

    private void calc(){
        // Opens a calculator through AppUtil; nothing from it is written back into the fields
        // here.
        AppUtil.openCalc(getActivity());
    }

    /**
     * Reads the primary clip from the system clipboard service. It shows the cannot-paste toast
     * when the service or the primary clip is null, or when the first item's text is empty.
     */
    private void paste(){

        ClipboardManager clipboard = (ClipboardManager)(getActivity().getSystemService(Context.CLIPBOARD_SERVICE));
        String msg = getString(R.string.string_message_cannot_paste);
        if(null == clipboard) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();

        if(null == clip) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipData.Item item = clip.getItemAt(0);

        if(null == clip) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return;
        }

        String text = item.getText().toString();

        if(null==text || "".equals(text)) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * first, previous, next and last move the bill's current-line cursor, then repaint through
     * showInfo(null), which finds the widgets through the activity. With no bill loaded they do
     * nothing.
     */
    private void first(){
        if(null != bill) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }
    private void previous(){
        if(null != bill) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }
    private void next(){
        if(null != bill) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }
    private void last(){
        if(null != bill){
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Opens SqcDetailFragment for the whole bill in place of this screen, passing this fragment as
     * its callback. The transaction goes on the back stack, so popping it brings this screen back
     * with the same fragment instance and its bill.
     */
    private void detail(){
        if(null == bill){
            return;
        }
        SqcDetailFragment fragment = SqcDetailFragment.newInstance(this, this.epbApplication, bill);
        final android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        final android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.sqcActivityRelativeLayout, fragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Repaints the screen for bill's current line. Widgets come from pView when one is given
     * (during onCreateView) and from the activity otherwise. If txtSTK_ID cannot be found, for
     * example because another fragment has replaced this view, the method returns without touching
     * anything.
     */
    private void showInfo(View pView){

        TextView lblSRC_DOC_ID;
        TextView lblINDEX;

        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtSTK_QTY;
        final EditText txtUOM_ID;
        final EditText txtDEF_BIN_ID;
        final EditText txtREMARK;

        final EditText txtGOOD_QTY;
        final EditText txtDEFECT_QTY;
        final EditText txtDAMAGE_QTY;
        final EditText txtSHORTAGE_QTY;
        final EditText txtEXCESS_QTY;
        final EditText txtINVESTIGATION_QTY;
        final EditText txtOTHER_QTY;

        if(null != pView) {

            lblSRC_DOC_ID = (TextView)pView.findViewById(R.id.lblSRC_DOC_ID);
            lblINDEX = (TextView)pView.findViewById(R.id.lblINDEX);

            txtSTK_ID = (EditText)pView.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)pView.findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText)pView.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText)pView.findViewById(R.id.txtUOM_ID);
            txtDEF_BIN_ID = (EditText)pView.findViewById(R.id.txtDEF_BIN_ID);
            txtREMARK = (EditText)pView.findViewById(R.id.txtREMARK);

            txtGOOD_QTY = (EditText)pView.findViewById(R.id.txtGOOD_QTY);
            txtDEFECT_QTY = (EditText)pView.findViewById(R.id.txtDEFECT_QTY);
            txtDAMAGE_QTY = (EditText)pView.findViewById(R.id.txtDAMAGE_QTY);
            txtSHORTAGE_QTY = (EditText)pView.findViewById(R.id.txtSHORTAGE_QTY);
            txtEXCESS_QTY = (EditText)pView.findViewById(R.id.txtEXCESS_QTY);

            txtINVESTIGATION_QTY = (EditText)pView.findViewById(R.id.txtINVESTIGATION_QTY);
            txtOTHER_QTY = (EditText)pView.findViewById(R.id.txtOTHER_QTY);

        }else{
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);

            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtDEF_BIN_ID = (EditText)getActivity().findViewById(R.id.txtDEF_BIN_ID);
            txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

            txtGOOD_QTY = (EditText)getActivity().findViewById(R.id.txtGOOD_QTY);
            txtDEFECT_QTY = (EditText)getActivity().findViewById(R.id.txtDEFECT_QTY);
            txtDAMAGE_QTY = (EditText)getActivity().findViewById(R.id.txtDAMAGE_QTY);
            txtSHORTAGE_QTY = (EditText)getActivity().findViewById(R.id.txtSHORTAGE_QTY);
            txtEXCESS_QTY = (EditText)getActivity().findViewById(R.id.txtEXCESS_QTY);

            txtINVESTIGATION_QTY = (EditText)getActivity().findViewById(R.id.txtINVESTIGATION_QTY);
            txtOTHER_QTY = (EditText)getActivity().findViewById(R.id.txtOTHER_QTY);
        }


        // ====================================================================================
        if(null == txtSTK_ID) {
            return;
        }

        // The labels are cleared directly rather than posted, and are refilled below as soon as a
        // bill exists.
        lblSRC_DOC_ID.setText("");
        lblINDEX.setText("");

        // Field texts are set through post, which queues each change on the view's message queue.
        // These clearing runnables are queued before the ones further down that write the line's
        // values, so on the same view they run in that order and the values end up shown.
        txtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_ID.setText("");
            }
        });
        txtNAME.post(new Runnable() {
            @Override
            public void run() {
                txtNAME.setText("");
            }
        });
        txtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_QTY.setText("");
            }
        });
        txtDEF_BIN_ID.post(new Runnable() {
            @Override
            public void run() {
                txtDEF_BIN_ID.setText("");
            }
        });
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID.setText("");
            }
        });
        txtREMARK.post(new Runnable() {
            @Override
            public void run() {
                txtREMARK.setText("");
            }
        });

        txtGOOD_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtGOOD_QTY.setText("");
            }
        });
        txtDEFECT_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtDEFECT_QTY.setText("");
            }
        });
        txtDAMAGE_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtDAMAGE_QTY.setText("");
            }
        });
        txtSHORTAGE_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSHORTAGE_QTY.setText("");
            }
        });
        txtEXCESS_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtEXCESS_QTY.setText("");
            }
        });

        txtINVESTIGATION_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtINVESTIGATION_QTY.setText("");
            }
        });
        txtOTHER_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtOTHER_QTY.setText("");
            }
        });

        //================================================================================
        if(null != bill ){
            lblSRC_DOC_ID.setText(bill.sDOC_ID);
            // Shows the 1-based position of the current line and the line count: with m_Line at
            // list index 2 of 5 lines, the label reads 3/5. If m_Line is not in the list, indexOf
            // gives -1 and the label shows 0/size.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        if(null != pView) {
            // White is the default background; the flag checks below turn it green or yellow.
            pView.setBackgroundColor(Color.WHITE);
        }else{
            getActivity().findViewById(R.id.fragment_sqc_edit).setBackgroundColor(Color.WHITE);
        }

        //================================================================================
        if(null != bill && null != bill.m_Line) {

            // Without a current line, the fields stay cleared and the quantity fields keep
            // whatever enabled state they had before.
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
                    // BigDecimal.toString keeps the scale that came from the server, so 5.00 is
                    // shown as 5.00, not 5.
                    txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });

            txtDEF_BIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtDEF_BIN_ID.setText(bill.m_Line.sDEF_BIN_ID);
                }
            });

            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });

            txtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK.setText(bill.m_Line.sREMARK);
                }
            });

            //========================================================================================
            txtGOOD_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtGOOD_QTY.setText(bill.m_Line.dGOOD_QTY.toString());
                }
            });

            txtDEFECT_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtDEFECT_QTY.setText(bill.m_Line.dDEFECT_QTY.toString());
                }
            });

            txtDAMAGE_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtDAMAGE_QTY.setText(bill.m_Line.dDAMAGE_QTY.toString());
                }
            });

            txtSHORTAGE_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSHORTAGE_QTY.setText(bill.m_Line.dSHORTAGE_QTY.toString());
                }
            });

            txtEXCESS_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtEXCESS_QTY.setText(bill.m_Line.dEXCESS_QTY.toString());
                }
            });

            txtINVESTIGATION_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtINVESTIGATION_QTY.setText(bill.m_Line.dINVESTIGATION_QTY.toString());
                }
            });

            txtOTHER_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtOTHER_QTY.setText(bill.m_Line.dOTHER_QTY.toString());
                }
            });

            //========================================================================================
            if("Y".equals(bill.m_Line.sPUTAWAY_FLG)) {

                // A line flagged Y, which ConfirmAsyncTask sets, has all six exception quantities
                // locked and a green background.
                ControlUtil.setEditTextEnable(txtDEFECT_QTY, false);
                ControlUtil.setEditTextEnable(txtDAMAGE_QTY, false);
                ControlUtil.setEditTextEnable(txtSHORTAGE_QTY, false);
                ControlUtil.setEditTextEnable(txtEXCESS_QTY, false);
                ControlUtil.setEditTextEnable(txtINVESTIGATION_QTY, false);
                ControlUtil.setEditTextEnable(txtOTHER_QTY, false);

                if(null != pView) {
                    pView.setBackgroundColor(Color.GREEN);
                }else{
                    getActivity().findViewById(R.id.fragment_sqc_edit).setBackgroundColor(Color.GREEN);
                }

            }else if("C".equals(bill.m_Line.sPUTAWAY_FLG)) {

                // Flag C also locks the six quantities, on a yellow background.
                ControlUtil.setEditTextEnable(txtDEFECT_QTY, false);
                ControlUtil.setEditTextEnable(txtDAMAGE_QTY, false);
                ControlUtil.setEditTextEnable(txtSHORTAGE_QTY, false);
                ControlUtil.setEditTextEnable(txtEXCESS_QTY, false);
                ControlUtil.setEditTextEnable(txtINVESTIGATION_QTY, false);
                ControlUtil.setEditTextEnable(txtOTHER_QTY, false);

                if(null != pView) {
                    pView.setBackgroundColor(Color.YELLOW);
                }else{
                    getActivity().findViewById(R.id.fragment_sqc_edit).setBackgroundColor(Color.YELLOW);
                }

            }else{

                // Any other flag, including the empty default used when the column was absent,
                // re-enables the fields. This matters because the same widgets may have been
                // locked for the previously shown line.
                ControlUtil.setEditTextEnable(txtDEFECT_QTY, true);
                ControlUtil.setEditTextEnable(txtDAMAGE_QTY, true);
                ControlUtil.setEditTextEnable(txtSHORTAGE_QTY, true);
                ControlUtil.setEditTextEnable(txtEXCESS_QTY, true);
                ControlUtil.setEditTextEnable(txtINVESTIGATION_QTY, true);
                ControlUtil.setEditTextEnable(txtOTHER_QTY, true);
            }


            /*=======================================================================*/
        }

    }
    /* ============================================================================ */
    /*                            Async Task                                        */
    /* ============================================================================ */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Code the user scanned or typed, already trimmed by findPLU. This task only runs after
         * bill.findPLU failed to match the code among the loaded lines.
         */
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId=pluId;
        }


        /**
         * Runs off the UI thread. It looks the code up in PLUMASALL for rows of the user's
         * organisation or rows with no organisation. The result is status F with the network
         * message on an empty reply, the server's status and message (with the parsed reply as
         * object) otherwise, and F with the exception text if anything throws.
         */
        protected EpbReturnObject doInBackground(Void... pVoid) {

            EpbReturnObject ro;
            try{

                String URL = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes in the organisation id and the code are doubled so each value
                // stays inside its SQL string literal; a code of AB'C becomes 'AB''C'.
                String SQL =
                        "select * from "
                                + "PLUMASALL "
                                + "where "
                                + "(ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) and "
                                + "PLU_ID = '" + pluId.replaceAll("'", "''")
                                + "'";

                // The request body is {"data":{"sql":...}}, the shape every getData and execute
                // call in this fragment uses.
                JSONObject jsonData=new JSONObject();
                jsonData.put("sql", SQL);

                JSONObject jsonReq=new JSONObject();
                jsonReq.put("data", jsonData);

                String sResponse= HttpClient.invoke(URL, jsonReq.toString());
                // An empty or null reply is treated as a network failure and is not parsed.
                if(null==sResponse || "".equals(sResponse)){

                    ro=new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);

                }else{

                    JSONObject jsonObj=new JSONObject(sResponse);

                    // getString on the reply throws if status or message is absent; that lands in
                    // the catch below and becomes status F.
                    final String status=EpbFunction.getString(jsonObj.getString("status"));
                    final String message=EpbFunction.getString(jsonObj.getString("message"));

                    ro=new EpbReturnObject();
                    ro.status=status;
                    ro.message=message;
                    ro.object=jsonObj;

                }

                return ro;

            }catch(Throwable e){
                // Catching Throwable turns every error into an F result, so onPostExecute receives
                // a non-null object on each path.
                final String message=e.getMessage();
                ro=new EpbReturnObject();
                ro.status="F";
                ro.message=message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog; onPostExecute dismisses it first thing.
            ProgressDialogUtil.showProgressDialog(getActivity());
            SqcEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran. With no activity to
                // show results in, the result is dropped, though the finally block still runs.
                if(null == getActivity()){
                    return;
                }

                txtInput = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtInput);
                // Any status other than S is shown as a toast, with focus back on the input for
                // another try.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {

                    JSONObject jsonObject = (JSONObject) result.object;
                    // Rows arrive under data.item, and only the first row is used.
                    JSONArray jsonItemArray = jsonObject.getJSONObject("data").getJSONArray("item");
                    if (jsonItemArray.length() < 1) {
                        Toast.makeText(getActivity(), "Can not find this item", Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {

                        JSONObject jsonItem = jsonItemArray.getJSONObject(0);
                        String P_STK_ID = jsonItem.optString("STK_ID", "");
                        String P_STKATTR1 = jsonItem.optString("STKATTR1", "");
                        String P_STKATTR2 = jsonItem.optString("STKATTR2", "");
                        String P_STKATTR3 = jsonItem.optString("STKATTR3", "");
                        String P_STKATTR4 = jsonItem.optString("STKATTR4", "");
                        String P_STKATTR5 = jsonItem.optString("STKATTR5", "");

                        // The stock id and its five attributes from the matched record go to
                        // bill.findSTK, which decides whether a loaded line matches. On a match
                        // the screen switches to that line; otherwise the no-match message is
                        // shown.
                        if (bill.findSTK(P_STK_ID, P_STKATTR1, P_STKATTR2, P_STKATTR3, P_STKATTR4, P_STKATTR5)) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {

                            String msg = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }

                    }
                }

            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
                if(null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally{
                // Runs on every exit, including the early return when the activity is gone. This
                // task never sets running, so it does not clear it.
                SqcEditFragment.this.setEnablement(true);
            }
        }

    }
    /**
     * Saves one changed exception quantity for the current line. It carries the whole set of seven
     * quantities, with dGOOD_QTY already recomputed by modify_QTY, so the SQL and the later local
     * update receive the same values.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The quantity code the edit came from; it decides which field gets focus after the result
         * arrives.
         */
        private final int source;
        private final BigDecimal dGOOD_QTY;
        private final BigDecimal dDEFECT_QTY;
        private final BigDecimal dDAMAGE_QTY;
        private final BigDecimal dSHORTAGE_QTY;
        private final BigDecimal dEXCESS_QTY;
        private final BigDecimal dINVESTIGATION_QTY;
        private final BigDecimal dOTHER_QTY;

        private ModifyQtyAsyncTask(final int source,

                                   final BigDecimal dGOOD_QTY,
                                   final BigDecimal dDEFECT_QTY,
                                   final BigDecimal dDAMAGE_QTY,
                                   final BigDecimal dSHORTAGE_QTY,
                                   final BigDecimal dEXCESS_QTY,
                                   final BigDecimal dINVESTIGATION_QTY,
                                   final BigDecimal dOTHER_QTY
        ) {

            this.source=source;
            this.dGOOD_QTY=dGOOD_QTY;
            this.dDEFECT_QTY=dDEFECT_QTY;
            this.dDAMAGE_QTY=dDAMAGE_QTY;
            this.dSHORTAGE_QTY=dSHORTAGE_QTY;
            this.dEXCESS_QTY=dEXCESS_QTY;
            this.dINVESTIGATION_QTY=dINVESTIGATION_QTY;
            this.dOTHER_QTY=dOTHER_QTY;
        }


        /**
         * Sends to the execute endpoint instead of getData; the reply shape and failure handling
         * match the other tasks.
         */
        protected EpbReturnObject doInBackground(Void... pVoid) {

            EpbReturnObject ro;
            try{

                String URL = epbApplication.m_epbSetting.m_url + "execute";
                // bill builds the update statement for the current line. completeModify_QTY
                // applies the same values locally, and only after the server has reported S.
                String SQL = bill.startModify_QTY(this.dGOOD_QTY, this.dDEFECT_QTY, this.dDAMAGE_QTY, this.dSHORTAGE_QTY,
                        this.dEXCESS_QTY,this.dINVESTIGATION_QTY,this.dOTHER_QTY);

                JSONObject jsonData=new JSONObject();
                jsonData.put("sql", SQL);

                JSONObject jsonReq=new JSONObject();
                jsonReq.put("data", jsonData);

                String sResponse= HttpClient.invoke(URL, jsonReq.toString());
                if(null==sResponse || "".equals(sResponse)){

                    ro=new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);

                }else{

                    JSONObject jsonObj=new JSONObject(sResponse);

                    final String status=EpbFunction.getString(jsonObj.getString("status"));
                    final String message=EpbFunction.getString(jsonObj.getString("message"));

                    ro=new EpbReturnObject();
                    ro.status=status;
                    ro.message=message;
                    ro.object=jsonObj;

                }

                return ro;

            }catch(Throwable e){
                final String message=e.getMessage();
                ro=new EpbReturnObject();
                ro.status="F";
                ro.message=message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog and setEnablement(false) are paired with dismissProgressDialog
            // and setEnablement(true) in onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            SqcEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // After detachment the result is dropped, but the finally block still clears
                // running, so later edits are not blocked.
                if(null == getActivity()){
                    return;
                }

                EditText txtInput = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtInput);
                EditText txtDEFECT_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtDEFECT_QTY);
                EditText txtDAMAGE_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtDAMAGE_QTY);
                EditText txtSHORTAGE_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtSHORTAGE_QTY);
                EditText txtEXCESS_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtEXCESS_QTY);
                EditText txtINVESTIGATION_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtINVESTIGATION_QTY);
                EditText txtOTHER_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtOTHER_QTY);

                // Focus depends on the outcome: on success it moves to the next field in the
                // chain, and on any failure it returns to the field that was edited so the user
                // can retype.
                if("S".equals(result.status)){
                    // After the server accepted the update, completeModify_QTY applies the values
                    // to the current line; when it returns false, the save-failure message is
                    // shown instead.
                    if (bill.completeModify_QTY(this.dGOOD_QTY, this.dDEFECT_QTY, this.dDAMAGE_QTY, this.dSHORTAGE_QTY,
                            this.dEXCESS_QTY,this.dINVESTIGATION_QTY,this.dOTHER_QTY)) {
                        showInfo(null);
                        // For example, a saved defect quantity moves focus to the damage field,
                        // and after OTHER_QTY focus returns to txtInput.
                        if(source == DEFECT_QTY){
                            ControlUtil.editTextGetFocus(txtDAMAGE_QTY);
                        }else if(source == DAMAGE_QTY){
                            ControlUtil.editTextGetFocus(txtSHORTAGE_QTY);
                        }else if(source == SHORTAGE_QTY){
                            ControlUtil.editTextGetFocus(txtEXCESS_QTY);
                        }else if(source == EXCESS_QTY){
                            ControlUtil.editTextGetFocus(txtINVESTIGATION_QTY);
                        }else if(source == INVESTIGATION_QTY){
                            ControlUtil.editTextGetFocus(txtOTHER_QTY);
                        }else if(source == OTHER_QTY){
                            ControlUtil.editTextGetFocus(txtInput);
                        }

                    } else {
                        final String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        if(source == DEFECT_QTY){
                            ControlUtil.editTextGetFocus(txtDEFECT_QTY);
                        }else if(source == DAMAGE_QTY){
                            ControlUtil.editTextGetFocus(txtDAMAGE_QTY);
                        }else if(source == SHORTAGE_QTY){
                            ControlUtil.editTextGetFocus(txtSHORTAGE_QTY);
                        }else if(source == EXCESS_QTY){
                            ControlUtil.editTextGetFocus(txtEXCESS_QTY);
                        }else if(source == INVESTIGATION_QTY){
                            ControlUtil.editTextGetFocus(txtINVESTIGATION_QTY);
                        }else if(source == OTHER_QTY){
                            ControlUtil.editTextGetFocus(txtOTHER_QTY);
                        }

                    }

                }else{
                    // Server-side failure: the server's own message is shown and the line in bill
                    // is left as it was.
                    Toast.makeText(getActivity(),result.message, Toast.LENGTH_LONG).show();
                    if(source == DEFECT_QTY){
                        ControlUtil.editTextGetFocus(txtDEFECT_QTY);
                    }else if(source == DAMAGE_QTY){
                        ControlUtil.editTextGetFocus(txtDAMAGE_QTY);
                    }else if(source == SHORTAGE_QTY){
                        ControlUtil.editTextGetFocus(txtSHORTAGE_QTY);
                    }else if(source == EXCESS_QTY){
                        ControlUtil.editTextGetFocus(txtEXCESS_QTY);
                    }else if(source == INVESTIGATION_QTY){
                        ControlUtil.editTextGetFocus(txtINVESTIGATION_QTY);
                    }else if(source == OTHER_QTY){
                        ControlUtil.editTextGetFocus(txtOTHER_QTY);
                    }
                }

            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();

                EditText txtDEFECT_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtDEFECT_QTY);
                EditText txtDAMAGE_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtDAMAGE_QTY);
                EditText txtSHORTAGE_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtSHORTAGE_QTY);
                EditText txtEXCESS_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtEXCESS_QTY);
                EditText txtINVESTIGATION_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtINVESTIGATION_QTY);
                EditText txtOTHER_QTY = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtOTHER_QTY);

                // Errors while handling the result also send focus back to the edited field.
                if(source == DEFECT_QTY){
                    ControlUtil.editTextGetFocus(txtDEFECT_QTY);
                }else if(source == DAMAGE_QTY){
                    ControlUtil.editTextGetFocus(txtDAMAGE_QTY);
                }else if(source == SHORTAGE_QTY){
                    ControlUtil.editTextGetFocus(txtSHORTAGE_QTY);
                }else if(source == EXCESS_QTY){
                    ControlUtil.editTextGetFocus(txtEXCESS_QTY);
                }else if(source == INVESTIGATION_QTY){
                    ControlUtil.editTextGetFocus(txtINVESTIGATION_QTY);
                }else if(source == OTHER_QTY){
                    ControlUtil.editTextGetFocus(txtOTHER_QTY);
                }

            }finally{
                SqcEditFragment.this.setEnablement(true);
                // Releases the flag that modify_QTY set before starting this task, which lets
                // quantity, remark and confirm actions run again.
                SqcEditFragment.this.running = false;
            }
        }

    }

    /**
     * Saves the remark of the current line, using the same request and result pattern as the
     * quantity task.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String remark;

        private ModifyRemarkAsyncTask(final String remark) {
            this.remark = remark;
        }


        protected EpbReturnObject doInBackground(Void... pVoid) {

            EpbReturnObject ro;
            try{

                String URL = epbApplication.m_epbSetting.m_url + "execute";
                // The statement comes from bill.startModifyREMARK; this task does not put the
                // remark text into SQL itself.
                String SQL = bill.startModifyREMARK(this.remark);

                JSONObject jsonData=new JSONObject();
                jsonData.put("sql", SQL);

                JSONObject jsonReq=new JSONObject();
                jsonReq.put("data", jsonData);

                String sResponse= HttpClient.invoke(URL, jsonReq.toString());
                if(null==sResponse || "".equals(sResponse)){

                    ro=new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);

                }else{

                    JSONObject jsonObj=new JSONObject(sResponse);

                    final String status=EpbFunction.getString(jsonObj.getString("status"));
                    final String message=EpbFunction.getString(jsonObj.getString("message"));

                    ro=new EpbReturnObject();
                    ro.status=status;
                    ro.message=message;
                    ro.object=jsonObj;

                }

                return ro;

            }catch(Throwable e){
                final String message=e.getMessage();
                ro=new EpbReturnObject();
                ro.status="F";
                ro.message=message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            SqcEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtREMARK = null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if(null == getActivity()){
                    return;
                }

                txtREMARK = (EditText)SqcEditFragment.this.getActivity().findViewById(R.id.txtREMARK);

                if("S".equals(result.status)){
                    // completeModifyREMARK stores the remark locally once the server accepts it.
                    // On success, focus leaves the remark and goes back to txtInput.
                    if (bill.completeModifyREMARK(this.remark)) {
                        showInfo(null);
                        EditText txtInput = (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);

                    } else {
                        final String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);

                    }

                }else{
                    // On failure, focus stays on the remark so it can be edited again.
                    Toast.makeText(getActivity(),result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }

            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
                if(null != txtREMARK) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }

            }finally{
                SqcEditFragment.this.setEnablement(true);
                // Clears the running flag that modifyREMARK set.
                SqcEditFragment.this.running = false;
            }
        }

    }

    /**
     * Confirms the current line by calling the server method SQC_IMPORT_PUTAWAY_FROM_SQC on the
     * normalMethod endpoint, not by sending SQL. It is started only from the Yes button in
     * confirm().
     */
    private class ConfirmAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        protected EpbReturnObject doInBackground(Void... pVoid) {

            EpbReturnObject ro;
            try{

                // Reply handling below matches the other tasks: an empty reply or any throw
                // becomes status F.
                String URL = epbApplication.m_epbSetting.m_url + "normalMethod";

                JSONObject jsonData=new JSONObject();

                jsonData.put("method","SQC_IMPORT_PUTAWAY_FROM_SQC");

                // The user's id, name, organisation and location from the application session go
                // with the confirm call.
                jsonData.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);

                // v_rec_key identifies the document and v_line_rec_key the line that is current
                // when doInBackground runs; both are sent with the warehouse.
                jsonData.put("v_wh_id",sWH_ID);
                jsonData.put("v_rec_key",bill.sREC_KEY);
                jsonData.put("v_line_rec_key",bill.m_Line.sREC_KEY);

                JSONObject jsonReq=new JSONObject();
                jsonReq.put("data", jsonData);

                String sResponse= HttpClient.invoke(URL, jsonReq.toString());
                if(null==sResponse || "".equals(sResponse)){

                    ro=new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);

                }else{

                    JSONObject jsonObj=new JSONObject(sResponse);

                    final String status=EpbFunction.getString(jsonObj.getString("status"));
                    final String message=EpbFunction.getString(jsonObj.getString("message"));

                    ro=new EpbReturnObject();
                    ro.status=status;
                    ro.message=message;
                    ro.object=jsonObj;

                }

                return ro;

            }catch(Throwable e){
                final String message=e.getMessage();
                ro=new EpbReturnObject();
                ro.status="F";
                ro.message=message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            SqcEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if(null == getActivity()){
                    return;
                }

                final EditText txtInput= (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtInput);

                if("S".equals(result.status)){

                    JSONObject jsonObj= (JSONObject)result.object;

                    // Only the in-memory line is updated and no reload is done. showInfo then
                    // locks the quantity fields and turns the screen green.
                    bill.m_Line.sPUTAWAY_FLG = "Y";

                    showInfo(null);

                    final String message=getString(R.string.string_success);
                    final String title= getString(R.string.string_information);
                    // setCancelable(false) makes the user press OK; on success, OK does nothing
                    // further.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();

                }else{

                    final String message=result.message;
                    final String title= getString(R.string.string_information);
                    // On failure, the dialog's OK puts focus back on the input field.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                }

            }catch(Exception e){

                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();

                EditText txtInput= (EditText) SqcEditFragment.this.getActivity().findViewById(R.id.txtInput);
                if(null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }

            }finally{
                SqcEditFragment.this.setEnablement(true);
                // Releases the flag that confirm() left set when the user pressed Yes.
                SqcEditFragment.this.running = false;
            }
        }

    }
    /**
     * Loads the document's lines, optionally filtered by put-away flag, and on success replaces
     * bill with a new SQC_MAS built from them. status is ALL or a flag value such as N, Y or C.
     */
    private class GetBillAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final SqcDocumentItem documentItem;
        private final String status;
        private final boolean firstTime;

        private GetBillAsyncTask(final SqcDocumentItem documentItem, final String status, final boolean firstTime) {
            this.documentItem=documentItem;
            this.status=status;
            this.firstTime = firstTime;
        }

        protected EpbReturnObject doInBackground(Void... pVoid) {

            EpbReturnObject ro;
            try{

                String URL = epbApplication.m_epbSetting.m_url + "getData";

                // Stays empty for ALL; otherwise it holds the PUTAWAY_FLG condition added below.
                String SQL_STATUS = "";

                // Reads only rows of LINE_TYPE S that belong to the document. The document key is
                // trimmed and parsed as a BigDecimal so it goes in as an unquoted number: " 00123
                // " becomes 123, and a non-numeric key throws into the catch as status F.
                // DEF_BIN_ID comes from EP_HANDHELD.get_def_bin_id, given the organisation, this
                // fragment's warehouse and each row's STK_ID.
                String SQL =
                        "select "
                        + "REC_KEY,"
                        + "CONTAINER_NO,"
                        + "PLU_ID,"
                        + "STK_ID,"
                        + "NAME,"
                        + "MODEL,"
                        + "UOM_QTY,"
                        + "UOM,"
                        + "UOM_RATIO,"
                        + "STK_QTY,"
                        + "UOM_ID,"
                        + "GOOD_QTY,"
                        + "DEFECT_QTY,"
                        + "DEMAGE_QTY,"
                        + "SHORTAGE_QTY,"
                        + "OTHER_QTY,"
                        + "INVESTIGATION_QTY, "
                        + "EXCESS_QTY,"
                        + "STKATTR1,"
                        + "STKATTR2,"
                        + "STKATTR3,"
                        + "STKATTR4,"
                        + "STKATTR5,"
                        + "PUTAWAY_FLG,"
                        + "REMARK,"
                        + "EP_HANDHELD.get_def_bin_id('" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "','" + sWH_ID.replaceAll("'", "''") + "',STK_ID) DEF_BIN_ID "
                        + "from "
                        + "SQCLINE "
                        + "where "
                        + "mas_rec_key = " + new BigDecimal(documentItem.sREC_KEY.trim()).toPlainString() + " and LINE_TYPE = 'S'"
                        ;

                // For example, status N gives a query ending in LINE_TYPE = 'S' and PUTAWAY_FLG =
                // 'N' order by LINE_NO.
                if(!"ALL".equals(status)){
                    SQL_STATUS = SQL_STATUS + " and PUTAWAY_FLG = '"+status.replaceAll("'", "''")+"'";
                }

                SQL = SQL + SQL_STATUS;

                // Ordering by LINE_NO fixes the list order that first, previous, next and last
                // walk through.
                SQL = SQL + " order by LINE_NO"
                        ;

                JSONObject jsonData=new JSONObject();
                jsonData.put("sql", SQL);

                JSONObject jsonReq=new JSONObject();
                jsonReq.put("data", jsonData);

                String sResponse= HttpClient.invoke(URL, jsonReq.toString());
                if(null==sResponse || "".equals(sResponse)){

                    ro=new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);

                }else{

                    JSONObject jsonObj=new JSONObject(sResponse);

                    // This local shadows the task's status field. The filter was already used
                    // above, so from here on status means the server's reply status.
                    final String status=EpbFunction.getString(jsonObj.getString("status"));
                    final String message=EpbFunction.getString(jsonObj.getString("message"));

                    ro=new EpbReturnObject();
                    ro.status=status;
                    ro.message=message;
                    ro.object=jsonObj;

                }

                return ro;

            }catch(Throwable e){
                final String message=e.getMessage();
                ro=new EpbReturnObject();
                ro.status="F";
                ro.message=message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            SqcEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try{
                ProgressDialogUtil.dismissProgressDialog();

                // If the fragment was detached in the meantime, the result is only logged and then
                // discarded.
                if(null == getActivity()){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if("S".equals(result.status)){

                    JSONObject jsonObj= (JSONObject)result.object;
                    JSONArray itemJSONArray=jsonObj.getJSONObject("data").getJSONArray("item");

                    // A new bill replaces the old one instead of being merged, so a filtered
                    // reload leaves only the returned lines. The header comes from documentItem,
                    // not from the reply.
                    bill = new SQC_MAS();

                    bill.sREC_KEY = this.documentItem.sREC_KEY;
                    bill.sDOC_ID = this.documentItem.sDOC_ID;
                    bill.sDOC_DATE = this.documentItem.sDOC_DATE;
                    bill.sUSER_ID = this.documentItem.sUSER_ID;
                    bill.sUSER_NAME = this.documentItem.sUSER_NAME;
                    bill.sSUPP_ID = this.documentItem.sSUPP_ID;
                    bill.sNAME = this.documentItem.sNAME;
                    bill.sCONTAINER_NO = this.documentItem.sCONTAINER_NO;
                    bill.sSEAL_NO = this.documentItem.sSEAL_NO;

                    // Each row becomes one SQC_LINE, appended in reply order through
                    // fDetail_AddToList.
                    for (int i = 0, size = itemJSONArray.length(); i < size; i++) {
                        JSONObject jsonItem = itemJSONArray.getJSONObject(i);

                        SQC_LINE line = new SQC_LINE();

                        /*===============================================================*/
                        line.iLINE_NO = ( i + 1);
                        // iLINE_NO, set just above, is the 1-based position in this reply, so
                        // after a filtered reload it need not equal the table's LINE_NO.
                        line.sREC_KEY = jsonItem.optString("REC_KEY","");
                        line.sCONTAINER_NO = jsonItem.optString("CONTAINER_NO","");

                        line.sPLU_ID = jsonItem.optString("PLU_ID","");

                        line.sSTK_ID = jsonItem.optString("STK_ID","");
                        line.sNAME = jsonItem.optString("NAME","");
                        line.sMODEL = jsonItem.optString("MODEL","");

                        // Quantity columns default to 0 when absent. A value that is not a valid
                        // number makes new BigDecimal throw into the catch below, which shows the
                        // exception text.
                        final String sUOM_QTY = jsonItem.optString("UOM_QTY","0");
                        line.dUOM_QTY = new BigDecimal(sUOM_QTY);
                        line.sUOM = jsonItem.optString("UOM","");

                        final String sUOM_RATIO = jsonItem.optString("UOM_RATIO","0");
                        line.dUOM_RATIO = new BigDecimal(sUOM_RATIO);

                        final String sSTK_QTY = jsonItem.optString("STK_QTY","0");
                        line.dSTK_QTY = new BigDecimal(sSTK_QTY);

                        line.sUOM_ID = jsonItem.optString("UOM_ID","");

                        line.sDEF_BIN_ID = jsonItem.optString("DEF_BIN_ID","");

                        //===============================================================*/
                        final String sGOOD_QTY = jsonItem.optString("GOOD_QTY","0");
                        line.dGOOD_QTY = new BigDecimal(sGOOD_QTY);

                        /*===============================================================*/
                        final String sDEFECT_QTY = jsonItem.optString("DEFECT_QTY","0");
                        line.dDEFECT_QTY = new BigDecimal(sDEFECT_QTY);
                        // The DEMAGE_QTY column, as named in the query, is read into dDAMAGE_QTY.
                        final String sDEMAGE_QTY = jsonItem.optString("DEMAGE_QTY","0");
                        line.dDAMAGE_QTY = new BigDecimal(sDEMAGE_QTY);
                        final String sSHORTAGE_QTY = jsonItem.optString("SHORTAGE_QTY","0");
                        line.dSHORTAGE_QTY = new BigDecimal(sSHORTAGE_QTY);

                        /*===============================================================*/
                        final String sOTHER_QTY = jsonItem.optString("OTHER_QTY","0");
                        line.dOTHER_QTY = new BigDecimal(sOTHER_QTY);
                        final String sINVESTIGATION_QTY = jsonItem.optString("INVESTIGATION_QTY","0");
                        line.dINVESTIGATION_QTY = new BigDecimal(sINVESTIGATION_QTY);
                        final String sEXCESS_QTY = jsonItem.optString("EXCESS_QTY","0");
                        line.dEXCESS_QTY = new BigDecimal(sEXCESS_QTY);

                        /*===============================================================*/
                        line.sSTKATTR1 = jsonItem.optString("STKATTR1","");
                        line.sSTKATTR2 = jsonItem.optString("STKATTR2","");
                        line.sSTKATTR3 = jsonItem.optString("STKATTR3","");
                        line.sSTKATTR4 = jsonItem.optString("STKATTR4","");
                        line.sSTKATTR5 = jsonItem.optString("STKATTR5","");
                        /*===============================================================*/
                        line.sPUTAWAY_FLG = jsonItem.optString("PUTAWAY_FLG","");
                        line.sREMARK = jsonItem.optString("REMARK","");

                        /*===============================================================*/
                        bill.fDetail_AddToList(line);

                    }

                    // The cursor starts on the first line. m_firstTime turns false only here,
                    // after a successful load.
                    bill.fDetail_GetDtl_First();
                    m_firstTime = false;

                    //=================================================
                    showInfo(null);
                    //=================================================

                }else{
                    // On failure, the previous bill, if any, stays in place.
                    Toast.makeText(getActivity(),result.message, Toast.LENGTH_LONG).show();
                    final EditText txtInput = (EditText)SqcEditFragment.this.getActivity().findViewById(R.id.txtInput);
                    if(null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }

            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            }finally{
                // This task does not touch running, so the running flag does not block a load and
                // a load does not block quantity, remark or confirm actions.
                SqcEditFragment.this.setEnablement(true);
            }
        }

    }

    /**
     * Handles a code submitted from txtInput. An empty entry moves focus to the defect field when
     * a line is shown, or back to the input otherwise. A code is first matched against the loaded
     * lines by bill.findPLU, with no server round trip; only when that fails does FindPLUAsyncTask
     * look it up in PLUMASALL and match by stock id and attributes.
     */
    private void findPLU(){
        EditText txtInput = null;
        try{
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtDEFECT_QTY= (EditText)getActivity().findViewById(R.id.txtDEFECT_QTY);
            final String pluId = txtInput.getText().toString().trim();
            if("".equals(pluId)){
                if(null != bill && null != bill.m_Line) {
                    ControlUtil.editTextGetFocus(txtDEFECT_QTY);
                    return;
                }
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            if(bill.findPLU(pluId)){
                showInfo(null);
                return;
            }
            if(null != findPLUAsyncTask)
                findPLUAsyncTask.cancel(true);
            findPLUAsyncTask = new FindPLUAsyncTask(pluId);
            findPLUAsyncTask.execute();
        }catch(Exception e){
            // Errors show as a toast, and the input is passed to ControlUtil.editTextLostFocus.
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }
    /**
     * Validates the value typed into the field named by source and, if it changed, starts
     * ModifyQtyAsyncTask. The checks run in order: empty, too long, not a number, above
     * QTY_MAX_VALUE, unchanged, and a resulting good quantity below zero. Every early return
     * clears running itself; only the path that starts the task leaves it set, for the task's
     * finally block to clear.
     */
    private void modify_QTY(final int source){
        //========================================================================
        if(this.running){
            // Another save or a confirm is already in progress, so this call is dropped, as can
            // happen when one Enter press reaches both listeners.
            return;
        }
        this.running = true;
        //========================================================================
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtDEFECT_QTY= (EditText)getActivity().findViewById(R.id.txtDEFECT_QTY);
        EditText txtDAMAGE_QTY= (EditText)getActivity().findViewById(R.id.txtDAMAGE_QTY);
        EditText txtSHORTAGE_QTY= (EditText)getActivity().findViewById(R.id.txtSHORTAGE_QTY);
        EditText txtEXCESS_QTY= (EditText)getActivity().findViewById(R.id.txtEXCESS_QTY);
        EditText txtINVESTIGATION_QTY= (EditText)getActivity().findViewById(R.id.txtINVESTIGATION_QTY);
        EditText txtOTHER_QTY= (EditText)getActivity().findViewById(R.id.txtOTHER_QTY);

        // Without loaded lines there is nothing to edit, so focus returns to the input.
        if(null == bill || bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        String sQty = "";
        // Reads the text of the field that raised the event. An unknown source leaves sQty empty,
        // so the method returns at the empty check without showing a message.
        if(source == DEFECT_QTY){
            sQty = txtDEFECT_QTY.getText().toString();
        }else if(source == DAMAGE_QTY){
            sQty = txtDAMAGE_QTY.getText().toString();
        }else if(source == SHORTAGE_QTY){
            sQty = txtSHORTAGE_QTY.getText().toString();
        }else if(source == EXCESS_QTY){
            sQty = txtEXCESS_QTY.getText().toString();
        }else if(source == INVESTIGATION_QTY){
            sQty = txtINVESTIGATION_QTY.getText().toString();
        }else if(source == OTHER_QTY){
            sQty = txtOTHER_QTY.getText().toString();
        }
        sQty = sQty.trim();
        if ("".equals(sQty)) {
            final String message = getString(R.string.string_message_input_qty);
            if(source == DEFECT_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtDEFECT_QTY);
            }else if(source == DAMAGE_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtDAMAGE_QTY);
            }else if(source == SHORTAGE_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtSHORTAGE_QTY);
            }else if(source == EXCESS_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtEXCESS_QTY);
            }else if(source == INVESTIGATION_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtINVESTIGATION_QTY);
            }else if(source == OTHER_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtOTHER_QTY);
            }
            this.running = false;
            return;
        }
        // The length check runs on the raw text before parsing, so signs, decimal points and
        // leading zeros all count: with a limit of n, any entry of n or more characters is
        // rejected.
        if(sQty.length() >= EpbConstant.QTY_MAX_LENGTH){
            final String message = getString(R.string.string_message_number_too_large);
            if(source == DEFECT_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtDEFECT_QTY);
            }else if(source == DAMAGE_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtDAMAGE_QTY);
            }else if(source == SHORTAGE_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtSHORTAGE_QTY);
            }else if(source == EXCESS_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtEXCESS_QTY);
            }else if(source == INVESTIGATION_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtINVESTIGATION_QTY);
            }else if(source == OTHER_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtOTHER_QTY);
            }
            this.running = false;
            return;
        }
        BigDecimal dQty = BigDecimal.ZERO;
        // Parsing accepts whatever BigDecimal accepts, including a leading sign and exponent
        // notation such as 1E2, which gives 100.
        try {
            dQty = new BigDecimal(sQty);
        }catch(Exception e){
            final String message = this.getString(R.string.string_message_correct_number);
            if(source == DEFECT_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtDEFECT_QTY);
            }else if(source == DAMAGE_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtDAMAGE_QTY);
            }else if(source == SHORTAGE_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtSHORTAGE_QTY);
            }else if(source == EXCESS_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtEXCESS_QTY);
            }else if(source == INVESTIGATION_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtINVESTIGATION_QTY);
            }else if(source == OTHER_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtOTHER_QTY);
            }
            this.running = false;
            return;
        }
        // Values above EpbConstant.QTY_MAX_VALUE are rejected even when they are short enough to
        // pass the length check.
        if(dQty.compareTo(EpbConstant.QTY_MAX_VALUE)>0){
            final String message = getString(R.string.string_message_number_too_large);
            if(source == DEFECT_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtDEFECT_QTY);
            }else if(source == DAMAGE_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtDAMAGE_QTY);
            }else if(source == SHORTAGE_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtSHORTAGE_QTY);
            }else if(source == EXCESS_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtEXCESS_QTY);
            }else if(source == INVESTIGATION_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtINVESTIGATION_QTY);
            }else if(source == OTHER_QTY){
                MessageUtil.showInfoMessage(getActivity(), message, txtOTHER_QTY);
            }
            this.running = false;
            return;
        }

        BigDecimal dOLD_QTY = BigDecimal.ZERO;
        // An unchanged value needs no server call, so focus simply moves on to the next field, as
        // it would after a save. compareTo ignores scale, so 5 and 5.00 count as equal.
        if(source == DEFECT_QTY){
            if(bill.m_Line.dDEFECT_QTY.compareTo(dQty) == 0){
                ControlUtil.editTextGetFocus(txtDAMAGE_QTY);
                this.running = false;
                return;
            }
        }else if(source == DAMAGE_QTY){
            if(bill.m_Line.dDAMAGE_QTY.compareTo(dQty) == 0){
                ControlUtil.editTextGetFocus(txtSHORTAGE_QTY);
                this.running = false;
                return;
            }
        }else if(source == SHORTAGE_QTY){
            if(bill.m_Line.dSHORTAGE_QTY.compareTo(dQty) == 0){
                ControlUtil.editTextGetFocus(txtEXCESS_QTY);
                this.running = false;
                return;
            }
        }else if(source == EXCESS_QTY){
            if(bill.m_Line.dEXCESS_QTY.compareTo(dQty) == 0){
                ControlUtil.editTextGetFocus(txtINVESTIGATION_QTY);
                this.running = false;
                return;
            }
        }else if(source == INVESTIGATION_QTY){
            if(bill.m_Line.dINVESTIGATION_QTY.compareTo(dQty) == 0){
                ControlUtil.editTextGetFocus(txtOTHER_QTY);
                this.running = false;
                return;
            }
        }else if(source == OTHER_QTY){
            if(bill.m_Line.dOTHER_QTY.compareTo(dQty) == 0){
                ControlUtil.editTextGetFocus(txtInput);
                this.running = false;
                return;
            }
        }

        //=======================================================================
        BigDecimal dGOOD_QTY = bill.m_Line.dGOOD_QTY;
        // Starts from the line's current values so that only the edited quantity changes; the
        // others are sent back as they are.
        BigDecimal dDEFECT_QTY = bill.m_Line.dDEFECT_QTY;
        BigDecimal dDAMAGE_QTY = bill.m_Line.dDAMAGE_QTY;
        BigDecimal dSHORTAGE_QTY = bill.m_Line.dSHORTAGE_QTY;
        BigDecimal dEXCESS_QTY = bill.m_Line.dEXCESS_QTY;
        BigDecimal dINVESTIGATION_QTY = bill.m_Line.dINVESTIGATION_QTY;
        BigDecimal dOTHER_QTY = bill.m_Line.dOTHER_QTY;

        //=======================================================================
        if(source == DEFECT_QTY){
            dDEFECT_QTY = dQty;
        }else if(source == DAMAGE_QTY){
            dDAMAGE_QTY = dQty;
        }else if(source == SHORTAGE_QTY){
            dSHORTAGE_QTY = dQty;
        }else if(source == EXCESS_QTY){
            dEXCESS_QTY = dQty;
        }else if(source == INVESTIGATION_QTY){
            dINVESTIGATION_QTY = dQty;
        }else if(source == OTHER_QTY){
            dOTHER_QTY = dQty;
        }

        //=======================================================================
        // new good qty: stock qty less every exception qty, plus excess
        BigDecimal dCHANGE = bill.m_Line.dSTK_QTY.subtract(dDEFECT_QTY)
                .subtract(dDAMAGE_QTY)
                .subtract(dSHORTAGE_QTY)
                .add(dEXCESS_QTY)
                .subtract(dINVESTIGATION_QTY)
                .subtract(dOTHER_QTY);

        // A negative good quantity is refused. With stock 10, defect 4, damage 3 and a new
        // shortage of 5, the result is 10 - 4 - 3 - 5 = -2 and the over-quantity message appears.
        // With stock 100, defect 5, damage 3, shortage 2, excess 4 and other 1, the result is 93,
        // which is sent as the new good quantity.
        if(dCHANGE.compareTo(BigDecimal.ZERO)<0) {
            final String message = this.getString(R.string.string_message_over_qty2);
            if(source == DEFECT_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtDEFECT_QTY);
            }else if(source == DAMAGE_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtDAMAGE_QTY);
            }else if(source == SHORTAGE_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtSHORTAGE_QTY);
            }else if(source == EXCESS_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtEXCESS_QTY);
            }else if(source == INVESTIGATION_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtINVESTIGATION_QTY);
            }else if(source == OTHER_QTY){
                MessageUtil.showInfoMessage(this.getActivity(), message, txtOTHER_QTY);
            }
            this.running = false;
            return;
        }
        //=======================================================================
        //=======================================================================
        if(null != modifyQtyAsyncTask)
            modifyQtyAsyncTask.cancel(true);
        // dCHANGE is passed as the new good quantity, so both startModify_QTY and
        // completeModify_QTY receive it with the six exception quantities.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(source, dCHANGE,
                dDEFECT_QTY, dDAMAGE_QTY,dSHORTAGE_QTY,dEXCESS_QTY,dINVESTIGATION_QTY, dOTHER_QTY
        );
        modifyQtyAsyncTask.execute();

    }
    /**
     * Saves the remark field when it differs from the current line's remark. The comparison uses
     * the text as typed, with no trimming, so adding only a trailing space counts as a change. It
     * shares the running flag with the quantity and confirm actions and clears it on every early
     * return.
     */
    private void modifyREMARK(){
        //========================================================================
        if(this.running){
            return;
        }
        this.running = true;
        //========================================================================
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK= (EditText)getActivity().findViewById(R.id.txtREMARK);

        if(null == bill || bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        final String sREMARK = txtREMARK.getText().toString();
        if(sREMARK.equals(bill.m_Line.sREMARK)){
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        //=======================================================================
        if(null != modifyRemarkAsyncTask)
            modifyRemarkAsyncTask.cancel(true);
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Asks to confirm the current line and, on Yes, starts ConfirmAsyncTask. Lines already flagged
     * Y or C only get an information dialog. running stays set while the Yes/No question is open
     * and until the task finishes, so no quantity or remark save can start in between; No clears
     * it.
     */
    private void confirm(){
        //========================================================================
        if(this.running){
            return;
        }
        this.running = true;
        //========================================================================

        final String title= getString(R.string.string_information);
        final String okString=getString(R.string.string_ok);
        final String yesString=getString(R.string.string_yes);
        final String noString=getString(R.string.string_no);

        if(null == bill || null == bill.m_Line){
            this.running = false;
            return;
        }

        // Y and C lines are not sent again; the dialog explains the state, and running is cleared
        // right after it is shown.
        if("Y".equals(bill.m_Line.sPUTAWAY_FLG)){
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage("This item confirmed")
                    .setIcon(R.drawable.info)
                    .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
            this.running = false;
            return;
        }else if("C".equals(bill.m_Line.sPUTAWAY_FLG)){
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage("This item completed")
                    .setIcon(R.drawable.info)
                    .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
            this.running = false;
            return;
        }else {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage("Do you want to confirm?")
                    .setIcon(R.drawable.question)
                    .setPositiveButton(yesString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // running is still true here; ConfirmAsyncTask's finally block clears
                            // it.
                            if(null != confirmAsyncTask)
                                confirmAsyncTask.cancel(true);
                            confirmAsyncTask = new ConfirmAsyncTask();
                            confirmAsyncTask.execute();

                        }
                    })
                    .setNegativeButton(noString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SqcEditFragment.this.running = false;
                        }
                    })
                    .create()
                    .show();
        }

    }

    /**
     * Shows the given text in a StringFragment that replaces this screen in the same container, on
     * the back stack so that Back returns here.
     */
    private void showString(final String value){
        StringFragment fragment = StringFragment.newInstance(epbApplication, value);
        final android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        final android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.sqcActivityRelativeLayout, fragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    private void setEnablement(boolean enabled){
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Latest instance of each kind of task. The previous one is cancelled before a new one starts,
     * so an older task of the same kind that has not finished will not deliver its result.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask=null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask=null;
    private ConfirmAsyncTask confirmAsyncTask=null;
    private GetBillAsyncTask getBillAsyncTask=null;
    private FindPLUAsyncTask findPLUAsyncTask=null;


    /**
     * Set by modify_QTY, modifyREMARK and confirm, and cleared by their early returns or by the
     * task they start. While it is true, those three methods return at once.
     */
    private boolean running = false;
    /**
     * The loaded document with its lines and current-line cursor. It is null until the first
     * GetBillAsyncTask succeeds and is replaced as a whole on every successful load.
     */
    private SQC_MAS bill = null;

    /**
     * True until a load succeeds. onCreateView loads only while it is true, and it is saved with
     * the instance state.
     */
    private boolean m_firstTime = true;


}
