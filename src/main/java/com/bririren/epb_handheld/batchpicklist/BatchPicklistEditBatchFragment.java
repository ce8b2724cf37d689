/*
 * Lets a handheld user work through the batch detail rows of the current line of a bill: scan a
 * value into txtInput, step between rows, add or delete rows, and edit the selected row's
 * BATCH_ID1 to BATCH_ID4, SRN_ID, REF1 and quantity. The bill object is the shared state.
 * bill.m_Line is the current line, m_Line.m_Line_Dtl is the selected row, and showInfo redraws
 * every widget from them after each change. Each edit starts an AsyncTask that gets SQL or JSON
 * from bill or m_Line, posts it to the server, and calls the matching complete method to apply the
 * change locally only when the reply status is "S".
 */
package com.bririren.epb_handheld.batchpicklist;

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
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovBatchFragment;
import com.bririren.epb_handheld.lov.LovBatchInterface;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button wired in onCreateView. It is also the
 * LovBatchInterface callback that LovBatchFragment uses to return a chosen batch combination
 * through onLovBatchComplete.
 */
public class BatchPicklistEditBatchFragment extends Fragment implements View.OnClickListener, LovBatchInterface {

    // Object Constant
    private static final String KEY_BILL = "BILL";

    // Intent Parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String sHH_TYPE;
    private EpbApplication epbApplication;

    public boolean bSCAN_FLG;
    /**
     * Store used in two places: as a filter in the stock query of FindBATCH_ID1AsyncTask and as an
     * argument to the batch value list. It is public so the host can set it, and it survives
     * re-creation through the saved instance state.
     */
    public String sSTORE_ID;
    public String sSTORE_NAME;
    public String sWH_ID;
    public String sWH_NAME;
    private String sAPP_CODE;
    /**
     * When false, modifySTK_QTY refuses a quantity that would push the sum of the line's detail
     * rows above the line's dSRC_STK_QTY. When true, that check is skipped. It is saved and
     * restored with the instance state.
     */
    public boolean bOVERQTY;

    // Asynchronous Task
    private FindBATCH_ID1AsyncTask findBATCH_ID1AsyncTask;
    /**
     * There is one field per task kind. Every place that starts a task first cancels the previous
     * task of the same kind. A task cancelled this way gets onCancelled instead of onPostExecute,
     * so only the newest result of each kind is applied to bill and the screen.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask;
    private NewItemDtlAsyncTask newItemDtlAsyncTask;
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask;
    private ModifyBatchAsyncTask modifyBatchAsyncTask;
    private ModifyBatchRef1AsyncTask modifyBatchRef1AsyncTask;

    // Object
    private HH7_MAS bill;

    private String mParam1;
    private String mParam2;

    // Interface
    private OnFragmentInteractionListener mListener;

    /**
     * Strings start as empty and flags as false, so code that reads them has a value even before
     * the host or newInstance sets them. An example is the quote doubling applied to sSTORE_ID in
     * the stock query.
     */
    public BatchPicklistEditBatchFragment() {
        // Required empty public constructor
        this.bSCAN_FLG = false;
        this.sHH_TYPE = "";
        this.sAPP_CODE = "";
        this.bOVERQTY = false;
        this.sSTORE_ID = "";
        this.sSTORE_NAME = "";
        this.sWH_ID = "";
        this.sWH_NAME = "";

        this.findBATCH_ID1AsyncTask = null;
        this.modifyQtyAsyncTask = null;
        this.newItemDtlAsyncTask = null;
        this.deleteItemDtlAsyncTask = null;
        this.modifyBatchAsyncTask = null;
        this.modifyBatchRef1AsyncTask = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sAPP_CODE Application code.
     * @param sHH_TYPE Handheld type.
     * @return A new instance of fragment BatchPicklistEditBatchFragment.
     */
    public static BatchPicklistEditBatchFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                                             EpbApplication epbApplication, HH7_MAS bill) {
        // Values go straight into fields, not into the arguments Bundle, which stays empty. When
        // Android re-creates the fragment through the empty constructor, only what
        // onSaveInstanceState stored comes back: bill, sSTORE_ID and bOVERQTY. sAPP_CODE and
        // sHH_TYPE fall back to empty strings, and epbApplication is read again in onCreate.
        BatchPicklistEditBatchFragment fragment = new BatchPicklistEditBatchFragment();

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
        // Read from the host activity so the reference is set even after re-creation, when
        // newInstance did not run.
        epbApplication = (EpbApplication) getActivity().getApplication();

        // Restoring uses the current field values as defaults, so a missing key leaves the
        // constructor or newInstance value in place instead of clearing it.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
            this.sSTORE_ID = savedInstanceState.getString("sSTORE_ID", this.sSTORE_ID);
            this.bOVERQTY = savedInstanceState.getBoolean("bOVERQTY", this.bOVERQTY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.batchpicklist_fragment_edit_batch, container, false);

        // txtInput is the scan field. Select-all on focus lets the next scan replace the previous
        // text. Requesting focus puts the cursor here when the screen opens, so the first scan
        // lands in this field.
        EditText editText = (EditText)rootView.findViewById(R.id.txtInput);
        editText.setSelectAllOnFocus(true);
        editText.requestFocus();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Confirms on the keyboard's Send or Done action, or on an Enter key event at
                // ACTION_UP. The event is null for plain IME actions, hence the null check before
                // reading it. Returning true consumes the action so the default editor handling
                // does not also run.
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    findBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Covers Enter arriving as a raw key event, such as from a hardware key. Only
                // ACTION_UP triggers the lookup, so one press does not run it for both the down
                // and the up event.
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    findBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        // The stock id is display only; showInfo fills it from bill.m_Line.sSTK_ID.
        EditText txtSTK_ID = (EditText)rootView.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        // The quantity field stays editable, and confirming it runs the validation and save in
        // modifySTK_QTY. Select-all on focus lets a new number replace the old one in one entry.
        editText = (EditText)rootView.findViewById(R.id.txtSTK_QTY);
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        // The unit and the source quantity are display only; showInfo fills both from the current
        // line.
        editText = (EditText)rootView.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(editText, false);

        editText = (EditText)rootView.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(editText, false);

        // Each field from here down to txtSRN_ID confirms into its own modify method. That method
        // compares the typed value with the selected detail row and sends a save only when the
        // value changed.
        editText = (EditText)rootView.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifyBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        editText = (EditText)rootView.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifyBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        editText = (EditText)rootView.findViewById(R.id.txtBATCH_ID3);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifyBATCH_ID3();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID3();
                    return true;
                }
                return false;
            }
        });

        editText = (EditText)rootView.findViewById(R.id.txtBATCH_ID4);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifyBATCH_ID4();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID4();
                    return true;
                }
                return false;
            }
        });

        editText = (EditText)rootView.findViewById(R.id.txtSRN_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifySRN_ID();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifySRN_ID();
                    return true;
                }
                return false;
            }
        });

        editText = (EditText)rootView.findViewById(R.id.txtREF1);
        // REF1 also selects all on focus. showInfo enables it only while a detail row is selected
        // and the line's row list is not empty.
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || ((null != event) && ((KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction())))) {
                    modifyBATCH_REF1();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_REF1();
                    return true;
                }
                return false;
            }
        });

        // The navigation, new, delete, back and batch-list buttons all share onClick, which picks
        // the action by view id.
        Button button = (Button)rootView.findViewById(R.id.btnFirst);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnPrevious);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnNext);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnLast);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnNew);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnDelete);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnBack);
        button.setOnClickListener(this);
        button = (Button)rootView.findViewById(R.id.btnBATCH);
        button.setOnClickListener(this);

        // Fills the widgets through rootView because the view is not yet attached to the activity
        // at this point. getActivity().findViewById would not find these widgets yet.
        showInfo(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the three values that onCreate reads back, under the same keys.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putString("sSTORE_ID", this.sSTORE_ID);
        outState.putBoolean("bOVERQTY", this.bOVERQTY);
    }

    /**
     * Forwards a Uri to the host through the listener. Does nothing while the fragment is detached
     * and mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host activity does not implement OnFragmentInteractionListener,
        // so mListener is set whenever the fragment is attached.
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
        // Cleared on detach so the fragment keeps no reference to the old activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the clicked view's id. An id not listed here is ignored.
        int id = v.getId();
        if(id == R.id.btnBack) {
            back();
        }
        else if(id == R.id.btnFirst) {
            first();
        }
        else if(id == R.id.btnPrevious) {
            previous();
        }
        else if(id == R.id.btnNext) {
            next();
        }
        else if(id == R.id.btnLast) {
            last();
        }
        else if(id == R.id.btnNew) {
            newBatch();
        }
        else if(id == R.id.btnDelete) {
            deleteBatch();
        }
        else if(id == R.id.btnBATCH) {
            batch();
        }
    }

    /**
     * Leaves the screen only if every detail row of the current line has a quantity above zero.
     * The loop stops at the first row with zero or less, makes it current through fDetail_GetDtl,
     * redraws and shows a message. Example: rows with quantities 5, 0 and 3 stop at index 1, so
     * the second row is shown and the fragment stays.
     */
    private void back() {
        EditText editText = (EditText)getActivity().findViewById(R.id.txtInput);
        int iCount = bill.m_Line.m_Line_Dtl_List.size();
        for(int i = 0; i < iCount; i++) {
            if(bill.m_Line.fDetail_Get2(i).dSTK_QTY.compareTo(BigDecimal.ZERO) <= 0) {
                bill.m_Line.fDetail_GetDtl(i);
                showInfo(null);
                String sMessage = getString(R.string.string_message_qty_zero2);
                MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
                return;
            }
        }

        FragmentManager fm = getActivity().getFragmentManager();
        // Pops this fragment off the back stack, returning to the screen that added it.
        fm.popBackStack();
    }

    /**
     * first, previous, next and last only move m_Line's selected detail row through the matching
     * fDetail_GetDtl_ method and then redraw through the activity. They do nothing while no line
     * is current.
     */
    private void first() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Adds an empty detail row to the current line. The row has quantity zero and no batch IDs,
     * and copies the unit fields and the four batch and SRN control flags from the line. The row
     * enters the local list only after the server returns its REC_KEY in NewItemDtlAsyncTask.
     */
    private void newBatch() {
        EditText editText = null;
        try {
            editText = (EditText)getActivity().findViewById(R.id.txtInput);
            // With no current line there is nothing to add a row to, so focus simply goes back to
            // the scan field.
            if (bill.m_Line == null) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            HH7_LINE_DTL dtl = new HH7_LINE_DTL();
            dtl.sMAIN_REC_KEY = this.bill.sREC_KEY;
            dtl.sMAS_REC_KEY = this.bill.m_Line.sREC_KEY;

            // The line number is one past the current row count. For example, a line already
            // holding 3 rows gives the new row number 4.
            dtl.iLINE_NO = this.bill.m_Line.m_Line_Dtl_List.size() + 1;
            dtl.dSTK_QTY = BigDecimal.ZERO;
            dtl.sUOM_ID = this.bill.m_Line.sUOM_ID;
            dtl.sUOM = this.bill.m_Line.sUOM;
            dtl.dUOM_RATIO = this.bill.m_Line.dUOM_RATIO;
            dtl.dUOM_QTY = BigDecimal.ZERO;
            dtl.sBATCH1_CONT_FLG = this.bill.m_Line.sBATCH1_CONT_FLG;
            dtl.sBATCH2_CONT_FLG = this.bill.m_Line.sBATCH2_CONT_FLG;
            dtl.sBATCH3_CONT_FLG = this.bill.m_Line.sBATCH3_CONT_FLG;
            dtl.sBATCH4_CONT_FLG = this.bill.m_Line.sBATCH4_CONT_FLG;
            dtl.sSRN_CONT_FLG = this.bill.m_Line.sSRN_CONT_FLG;

            if (newItemDtlAsyncTask != null) {
                newItemDtlAsyncTask.cancel(true);
            }

            // bSelect true sends focus back to the scan field after the save, instead of to the
            // first batch field.
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(true, dtl);
            newItemDtlAsyncTask.execute();
        }
        catch(Exception e) {
            // Any exception while building or starting the task is shown as a toast, and the scan
            // field gives up focus.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(editText);
        }
    }

    /**
     * Deletes the selected detail row through DeleteItemDtlAsyncTask. It needs both a current line
     * and a selected row; otherwise focus just returns to the scan field.
     */
    private void deleteBatch() {
        EditText editText = null;
        try {
            editText = (EditText)getActivity().findViewById(R.id.txtInput);
            if (bill.m_Line == null || bill.m_Line.m_Line_Dtl == null) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            if (deleteItemDtlAsyncTask != null) {
                deleteItemDtlAsyncTask.cancel(true);
            }

            deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(this.bill.m_Line.m_Line_Dtl);
            deleteItemDtlAsyncTask.execute();
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(editText);
        }
    }

    /**
     * Opens LovBatchFragment to pick a batch combination. It passes the current store, the line's
     * stock id and five attributes, and this fragment as the callback. The list replaces this
     * fragment in the activity container and goes on the back stack, so Back returns here. The
     * choice arrives in onLovBatchComplete.
     */
    private void batch() {
        EditText editText = null;
        try {
            editText = (EditText)getActivity().findViewById(R.id.txtInput);
            if (bill.m_Line == null) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            Fragment fragment = LovBatchFragment.newInstance(this, this.epbApplication,
                    "BATCH",
                    this.sSTORE_ID,
                    this.bill.m_Line.sSTK_ID,
                    this.bill.m_Line.sSTKATTR1,
                    this.bill.m_Line.sSTKATTR2,
                    this.bill.m_Line.sSTKATTR3,
                    this.bill.m_Line.sSTKATTR4,
                    this.bill.m_Line.sSTKATTR5,
                    "");

            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.batchpicklistActivityRelativeLayout, fragment, "lovBatchFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(editText);
        }
    }

    /**
     * Receives the batch IDs and SRN_ID picked in the value list. When m_Line.findBATCH_ID reports
     * a row with these values, only the screen is redrawn. Otherwise a new zero-quantity row
     * carrying them is posted with bSelect true. Exceptions here are caught and dropped, so a
     * failure leaves the screen unchanged.
     */
    @Override
    public void onLovBatchComplete(String name, String sBATCH_ID1, String sBATCH_ID2, String sBATCH_ID3, String sBATCH_ID4, String sSRN_ID) {
        try {
            if(bill.m_Line.findBATCH_ID(sBATCH_ID1, sBATCH_ID2, sBATCH_ID3, sBATCH_ID4, sSRN_ID)) {
                // showInfo(null) looks widgets up through the activity, so it is skipped while the
                // fragment has no activity.
                if (getActivity() != null) {
                    showInfo(null);
                }
            }
            else {
                // Same row setup as in newBatch, with the chosen batch IDs and SRN_ID added.
                HH7_LINE_DTL dtl = new HH7_LINE_DTL();
                dtl.sMAIN_REC_KEY = this.bill.sREC_KEY;
                dtl.sMAS_REC_KEY = this.bill.m_Line.sREC_KEY;

                dtl.iLINE_NO = this.bill.m_Line.m_Line_Dtl_List.size() + 1;
                dtl.dSTK_QTY = BigDecimal.ZERO;
                dtl.sUOM_ID = this.bill.m_Line.sUOM_ID;
                dtl.sUOM = this.bill.m_Line.sUOM;
                dtl.dUOM_RATIO = this.bill.m_Line.dUOM_RATIO;
                dtl.dUOM_QTY = BigDecimal.ZERO;
                dtl.sBATCH1_CONT_FLG = this.bill.m_Line.sBATCH1_CONT_FLG;
                dtl.sBATCH2_CONT_FLG = this.bill.m_Line.sBATCH2_CONT_FLG;
                dtl.sBATCH3_CONT_FLG = this.bill.m_Line.sBATCH3_CONT_FLG;
                dtl.sBATCH4_CONT_FLG = this.bill.m_Line.sBATCH4_CONT_FLG;
                dtl.sSRN_CONT_FLG = this.bill.m_Line.sSRN_CONT_FLG;
                dtl.sBATCH_ID1 = sBATCH_ID1;
                dtl.sBATCH_ID2 = sBATCH_ID2;
                dtl.sBATCH_ID3 = sBATCH_ID3;
                dtl.sBATCH_ID4 = sBATCH_ID4;
                dtl.sSRN_ID = sSRN_ID;

                if (newItemDtlAsyncTask != null) {
                    newItemDtlAsyncTask.cancel(true);
                }

                newItemDtlAsyncTask = new NewItemDtlAsyncTask(true, dtl);
                newItemDtlAsyncTask.execute();
            }
        }
        catch(Exception ignored) {
        }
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

    /**
     * Redraws every widget from bill. The two branches do the same work and differ only in where
     * widgets are found. The view branch serves onCreateView, before the view is attached; the
     * activity branch serves every later refresh. Each branch clears all fields, fills line fields
     * when there is a current line, then fills row fields when a row is selected.
     */
    private void showInfo(View view) {
        TextView    lblSRC_DOC_ID;

        if(view != null) {
            lblSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            final TextView lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            final TextView lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
            final EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
            final EditText txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
            final EditText txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
            final EditText txtBATCH_ID3 = (EditText)view.findViewById(R.id.txtBATCH_ID3);
            final EditText txtBATCH_ID4 = (EditText)view.findViewById(R.id.txtBATCH_ID4);
            final EditText txtSRN_ID = (EditText)view.findViewById(R.id.txtSRN_ID);
            final EditText txtREF1 = (EditText)view.findViewById(R.id.txtREF1);
            final EditText txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
            final EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            final EditText txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);

            // Labels change at once, but EditText changes are posted to each view's queue and run
            // later on the UI thread, in posting order. So every clearing Runnable here runs
            // before the filling Runnable posted below for the same view, and the filled value is
            // what remains.
            lblSRC_DOC_ID.setText("");
            lblQTYINFO.setText("");
            lblINDEX.setText("");
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText("");
                }
            });
            txtBATCH_ID1.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID1.setText("");
                }
            });
            txtBATCH_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID2.setText("");
                }
            });
            txtBATCH_ID3.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID3.setText("");
                }
            });
            txtBATCH_ID4.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID4.setText("");
                }
            });
            txtSRN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSRN_ID.setText("");
                }
            });
            // REF1 starts disabled and is enabled further down only when a row is selected. The
            // quantity field is always re-enabled.
            ControlUtil.setEditTextEnable(txtREF1, false);
            txtREF1.post(new Runnable() {
                @Override
                public void run() {
                    txtREF1.setText("");
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText("");
                }
            });
            ControlUtil.setEditTextEnable(txtSTK_QTY, true);
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY.setText("");
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText("");
                }
            });

            if (this.bill != null) {
                if (this.bill.m_Line != null) {
                    lblSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
                    // Bill-wide totals shown as picked over source, for example 12/20.
                    lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
                    // Shows the selected row's one-based position over the row count, so the third
                    // of five rows shows 3/5. If m_Line_Dtl is not in the list, indexOf gives -1
                    // and the label reads 0/5.
                    lblINDEX.setText((this.bill.m_Line.m_Line_Dtl_List.indexOf(this.bill.m_Line.m_Line_Dtl) + 1) + "/" + this.bill.m_Line.m_Line_Dtl_List.size());
                    txtSTK_ID.post(new Runnable() {
                        @Override
                        public void run() {
                            // These Runnables read bill when they run, not when they are posted,
                            // so they show the values current at that moment.
                            txtSTK_ID.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.sSTK_ID);
                        }
                    });
                    txtSRC_STK_QTY.post(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the line's quantity over the line's source quantity, for
                            // example 8/10.
                            txtSRC_STK_QTY.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.dSTK_QTY.toString() + "/" + BatchPicklistEditBatchFragment.this.bill.m_Line.dSRC_STK_QTY.toString());
                        }
                    });
                    txtUOM_ID.post(new Runnable() {
                        @Override
                        public void run() {
                            txtUOM_ID.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.sUOM_ID);
                        }
                    });
                }
            }

            if (this.bill != null && this.bill.m_Line != null && this.bill.m_Line.m_Line_Dtl != null) {
                // REF1 becomes editable only when the line has at least one row in its list.
                if(this.bill.m_Line.m_Line_Dtl_List.size() > 0) {
                    ControlUtil.setEditTextEnable(txtREF1, true);
                }
                txtBATCH_ID1.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID1.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                    }
                });
                txtBATCH_ID2.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID2.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID2);
                    }
                });
                txtBATCH_ID3.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID3.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID3);
                    }
                });
                txtBATCH_ID4.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID4.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID4);
                    }
                });
                txtSRN_ID.post(new Runnable() {
                    @Override
                    public void run() {
                        txtSRN_ID.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sSRN_ID);
                    }
                });
                txtREF1.post(new Runnable() {
                    @Override
                    public void run() {
                        txtREF1.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sREF1);
                    }
                });
                txtSTK_QTY.post(new Runnable() {
                    @Override
                    public void run() {
                        txtSTK_QTY.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
                    }
                });
            }
        }
        else {
            // Same steps as the branch above, with widgets found through the activity. This is the
            // path for every refresh after the view is attached.
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            TextView lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            TextView lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            final EditText txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            final EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            final EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            final EditText txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            final EditText txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            final EditText txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            final EditText txtREF1 = (EditText)getActivity().findViewById(R.id.txtREF1);
            final EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            final EditText txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            final EditText txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);

            lblSRC_DOC_ID.setText("");
            lblQTYINFO.setText("");
            lblINDEX.setText("");
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText("");
                }
            });
            txtBATCH_ID1.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID1.setText("");
                }
            });
            txtBATCH_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID2.setText("");
                }
            });
            txtBATCH_ID3.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID3.setText("");
                }
            });
            txtBATCH_ID4.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID4.setText("");
                }
            });
            txtSRN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSRN_ID.setText("");
                }
            });
            ControlUtil.setEditTextEnable(txtREF1, false);
            txtREF1.post(new Runnable() {
                @Override
                public void run() {
                    txtREF1.setText("");
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText("");
                }
            });
            ControlUtil.setEditTextEnable(txtSTK_QTY, true);
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY.setText("");
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText("");
                }
            });

            if (this.bill != null) {
                if (this.bill.m_Line != null) {
                    lblSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
                    lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
                    lblINDEX.setText((this.bill.m_Line.m_Line_Dtl_List.indexOf(this.bill.m_Line.m_Line_Dtl) + 1) + "/" + this.bill.m_Line.m_Line_Dtl_List.size());
                    txtSTK_ID.post(new Runnable() {
                        @Override
                        public void run() {
                            txtSTK_ID.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.sSTK_ID);
                        }
                    });
                    txtSRC_STK_QTY.post(new Runnable() {
                        @Override
                        public void run() {
                            txtSRC_STK_QTY.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.dSTK_QTY.toString() + "/" + BatchPicklistEditBatchFragment.this.bill.m_Line.dSRC_STK_QTY.toString());
                        }
                    });
                    txtUOM_ID.post(new Runnable() {
                        @Override
                        public void run() {
                            txtUOM_ID.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.sUOM_ID);
                        }
                    });
                }
            }

            if (this.bill != null && this.bill.m_Line != null && this.bill.m_Line.m_Line_Dtl != null) {
                if(this.bill.m_Line.m_Line_Dtl_List.size() > 0) {
                    ControlUtil.setEditTextEnable(txtREF1, true);
                }
                txtBATCH_ID1.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID1.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                    }
                });
                txtBATCH_ID2.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID2.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID2);
                    }
                });
                txtBATCH_ID3.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID3.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID3);
                    }
                });
                txtBATCH_ID4.post(new Runnable() {
                    @Override
                    public void run() {
                        txtBATCH_ID4.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sBATCH_ID4);
                    }
                });
                txtSRN_ID.post(new Runnable() {
                    @Override
                    public void run() {
                        txtSRN_ID.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sSRN_ID);
                    }
                });
                txtREF1.post(new Runnable() {
                    @Override
                    public void run() {
                        txtREF1.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.sREF1);
                    }
                });
                txtSTK_QTY.post(new Runnable() {
                    @Override
                    public void run() {
                        txtSTK_QTY.setText(BatchPicklistEditBatchFragment.this.bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
                    }
                });
            }
        }
    }

    /**
     * Handles a scan in txtInput by matching its text against BATCH_ID1. An empty scan only moves
     * focus: to the scan field when no row is selected, otherwise to the quantity field. If
     * m_Line.findBATCH_ID1 finds the value, the scan field is cleared, the screen redrawn and
     * focus moved to quantity. Otherwise server stock is queried.
     */
    private void findBATCH_ID1() {
        EditText editText = null;
        try {
            editText = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

            // Leading and trailing spaces are trimmed before the value is matched or sent.
            String sBATCH_ID1 = editText.getText().toString().trim();
            if("".equals(sBATCH_ID1)) {
                if (bill.m_Line == null || bill.m_Line.m_Line_Dtl == null) {
                    ControlUtil.editTextGetFocus(editText);
                }
                else {
                    ControlUtil.editTextGetFocus(defaultEditText);
                }
                return;
            }

            if (bill.m_Line.findBATCH_ID1(sBATCH_ID1)) {
                editText.setText("");
                showInfo(null);
                ControlUtil.editTextGetFocus(defaultEditText);
            }
            else {
                if (findBATCH_ID1AsyncTask != null) {
                    findBATCH_ID1AsyncTask.cancel(true);
                }

                // The store id is captured now, so a later change to sSTORE_ID does not alter the
                // query already running.
                findBATCH_ID1AsyncTask = new FindBATCH_ID1AsyncTask(this.sSTORE_ID, sBATCH_ID1);
                findBATCH_ID1AsyncTask.execute();
            }
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(editText);
        }
    }

    /**
     * Saves a new BATCH_ID1 for the selected row. With no line or no rows, the field is cleared
     * and focus returns to the scan field; an empty value keeps focus here. An unchanged value
     * moves focus to the first later field with flag "Y": BATCH_ID2, BATCH_ID3, BATCH_ID4, then
     * SRN_ID, else quantity. Flags N, Y, N, N go to BATCH_ID3.
     */
    private void modifyBATCH_ID1() {
        EditText editText = null;
        try {
            EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            editText = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            if(bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                editText.setText("");
                ControlUtil.editTextGetFocus(defaultEditText);
                return;
            }

            String sBATCH_ID1 = editText.getText().toString().trim();
            if("".equals(sBATCH_ID1)) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            // The trimmed text is compared with the value stored on the selected row. A changed
            // value starts ModifyBatchAsyncTask with type 1.
            if(sBATCH_ID1.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID1)) {
                if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                }
                else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                }
                else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }

                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 1, sBATCH_ID1);
                modifyBatchAsyncTask.execute();
            }
        }
        catch(Exception e) {
            // editText is assigned only after two activity lookups, so it can still be null here,
            // hence the check.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if(editText != null) {
                ControlUtil.editTextLostFocus(editText);
            }
        }
    }

    /**
     * Same rules as modifyBATCH_ID1, applied to BATCH_ID2. An unchanged value moves focus on
     * through BATCH_ID3, BATCH_ID4 and SRN_ID by their flags, then quantity. A changed value is
     * saved with type 2.
     */
    private void modifyBATCH_ID2() {
        EditText editText = null;
        try {
            EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            editText = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            if(bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                editText.setText("");
                ControlUtil.editTextGetFocus(defaultEditText);
                return;
            }

            String sBATCH_ID2 = editText.getText().toString().trim();
            if("".equals(sBATCH_ID2)) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            if(sBATCH_ID2.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID2)) {
                if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                }
                else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }

                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 2, sBATCH_ID2);
                modifyBatchAsyncTask.execute();
            }
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if(editText != null) {
                ControlUtil.editTextLostFocus(editText);
            }
        }
    }

    /**
     * Same rules applied to BATCH_ID3. An unchanged value moves focus to BATCH_ID4 or SRN_ID by
     * their flags, else quantity. A changed value is saved with type 3.
     */
    private void modifyBATCH_ID3() {
        EditText editText = null;
        try {
            EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            editText = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            if(bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                editText.setText("");
                ControlUtil.editTextGetFocus(defaultEditText);
                return;
            }

            String sBATCH_ID3 = editText.getText().toString().trim();
            if("".equals(sBATCH_ID3)) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            if(sBATCH_ID3.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID3)) {
                if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }

                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 3, sBATCH_ID3);
                modifyBatchAsyncTask.execute();
            }
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if(editText != null) {
                ControlUtil.editTextLostFocus(editText);
            }
        }
    }

    /**
     * Same rules applied to BATCH_ID4. An unchanged value moves focus to SRN_ID when its flag is
     * "Y", else quantity. A changed value is saved with type 4.
     */
    private void modifyBATCH_ID4() {
        EditText editText = null;
        try {
            EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            editText = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            if(bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                editText.setText("");
                ControlUtil.editTextGetFocus(defaultEditText);
                return;
            }

            String sBATCH_ID4 = editText.getText().toString().trim();
            if("".equals(sBATCH_ID4)) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            if(sBATCH_ID4.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID4)) {
                if("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }

                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 4, sBATCH_ID4);
                modifyBatchAsyncTask.execute();
            }
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if(editText != null) {
                ControlUtil.editTextLostFocus(editText);
            }
        }
    }

    /**
     * SRN_ID ends the chain. An unchanged value sends focus straight to quantity, and a changed
     * one is saved with type 5.
     */
    private void modifySRN_ID() {
        EditText editText = null;
        try {
            EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            editText = (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            if(bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                editText.setText("");
                ControlUtil.editTextGetFocus(defaultEditText);
                return;
            }

            String sSRN_ID = editText.getText().toString().trim();
            if("".equals(sSRN_ID)) {
                ControlUtil.editTextGetFocus(editText);
                return;
            }

            if(sSRN_ID.equals(bill.m_Line.m_Line_Dtl.sSRN_ID)) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }
            else {
                if (modifyBatchAsyncTask != null) {
                    modifyBatchAsyncTask.cancel(true);
                }

                modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 5, sSRN_ID);
                modifyBatchAsyncTask.execute();
            }
        }
        catch(Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if(editText != null) {
                ControlUtil.editTextLostFocus(editText);
            }
        }
    }

    /**
     * Saves REF1 for the selected row. Unlike the batch fields, the text is neither trimmed nor
     * required to be non-empty. So surrounding spaces count as part of the value, and clearing
     * REF1 is a real change that gets saved. An unchanged value sends no request and returns focus
     * to the scan field.
     */
    private void modifyBATCH_REF1() {
        EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText editText = (EditText)getActivity().findViewById(R.id.txtREF1);
        // With no line or no rows there is no row to update, so focus goes back to the scan field.
        if(bill.m_Line == null || bill.m_Line.m_Line_Dtl_List.size() == 0) {
            ControlUtil.editTextGetFocus(defaultEditText);
            return;
        }

        String sREF1 = editText.getText().toString();
        if(sREF1.equals(bill.m_Line.m_Line_Dtl.sREF1)) {
            ControlUtil.editTextGetFocus(defaultEditText);
        }
        else {
            if (modifyBatchRef1AsyncTask != null) {
                modifyBatchRef1AsyncTask.cancel(true);
            }

            modifyBatchRef1AsyncTask = new ModifyBatchRef1AsyncTask(sREF1);
            modifyBatchRef1AsyncTask.execute();
        }
    }

    /**
     * Validates and saves the selected row's quantity, stopping at the first failed check with a
     * message on the field. Rejected: empty text, text of QTY_MAX_LENGTH characters or more, text
     * BigDecimal cannot parse, a negative value, or a value above QTY_MAX_VALUE. Zero is accepted.
     * A value equal to the stored one by compareTo, such as 5.00 against 5, sends nothing.
     */
    private void modifySTK_QTY() {
        EditText defaultEditText = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText editText = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        // Needs the bill to hold lines and the current line to hold rows; otherwise focus returns
        // to the scan field.
        if(bill.m_Line_List.size() <= 0 || bill.m_Line.m_Line_Dtl_List.size() <= 0) {
            ControlUtil.editTextGetFocus(defaultEditText);
            return;
        }

        String sSTK_QTY = editText.getText().toString().trim();
        if("".equals(sSTK_QTY)) {
            String sMessage = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
            return;
        }

        // The length check runs before parsing, so oversized text is rejected without building a
        // BigDecimal. The count includes any sign and decimal point, so "-1.5" counts as four
        // characters.
        if((sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH)) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
            return;
        }

        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        }
        catch(Exception e) {
            String sMessage = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
            return;
        }

        if(dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String sMessage = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
            return;
        }
        else if(dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
            return;
        }

        if(bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(defaultEditText);
            return;
        }

        // Works out the line total after the change: the sum of every row, minus the selected
        // row's old quantity, plus the new one. Example: rows 4, 3 (selected) and 2 with a new
        // quantity of 6 give 9 - 3 + 6 = 12.
        int iCount = bill.m_Line.m_Line_Dtl_List.size();
        BigDecimal dStkQty = BigDecimal.ZERO;
        for(int i = 0; i < iCount; i++) {
            dStkQty = dStkQty.add(this.bill.m_Line.fDetail_Get2(i).dSTK_QTY);
        }
        dStkQty = dStkQty.subtract(this.bill.m_Line.m_Line_Dtl.dSTK_QTY).add(dSTK_QTY);

        // With a dSRC_STK_QTY of 10, the total of 12 above is refused unless bOVERQTY is true, and
        // the message shows the limit as [10]. A total exactly equal to the limit passes, because
        // only a compareTo result above zero blocks it.
        if(dStkQty.compareTo(bill.m_Line.dSRC_STK_QTY) > 0 && !this.bOVERQTY) {
            final String sMessage = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), sMessage, editText);
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }

        // The parsed BigDecimal, not the raw text, goes to the task.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Shows a message in StringFragment in place of this fragment, on the back stack so Back
     * returns here.
     */
    private void showString(String sMessage) {
        Fragment fragment = StringFragment.newInstance(this.epbApplication, sMessage);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpicklistActivityRelativeLayout, fragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean value) {
    }

    /**
     * Looks up server stock for a scanned BATCH_ID1 that is not yet on the line. When a match is
     * found, it creates a detail row from the first match through NewItemDtlAsyncTask.
     */
    private class FindBATCH_ID1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sSTORE_ID;
        private final String sBATCH_ID1;

        private FindBATCH_ID1AsyncTask(String sSTORE_ID, String sBATCH_ID1) {
            this.sSTORE_ID = sSTORE_ID;
            this.sBATCH_ID1 = sBATCH_ID1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                // The endpoint is the configured base URL plus getData, and the request body is a
                // JSON object whose data member holds the sql text.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Selects INVQTY rows for the user's org, the store, the line's stock id and five
                // attributes, and the scanned BATCH_ID1, each compared through nvl(...,'*'). A
                // stored '*' in batch or SRN columns returns as an empty string. Rows are ordered
                // by ORI_IN_DATE, formatted YYYY-MM-DD, so the earliest date comes first. Each
                // value's single quotes are doubled, so AB'C is sent as 'AB''C'.
                String sql = "select "
                        + "STK_QTY,"
                        + "case "
                        + "when " + "BATCH_ID1" + "='*' then '' "
                        + "else " + "BATCH_ID1" + " "
                        + "end as " + "BATCH_ID1" + ","
                        + "case "
                        + "when " + "BATCH_ID2" + "='*' then '' "
                        + "else " + "BATCH_ID2" + " "
                        + "end as " + "BATCH_ID2" + ","
                        + "case "
                        + "when " + "BATCH_ID3" + "='*' then '' "
                        + "else " + "BATCH_ID3" + " "
                        + "end as " + "BATCH_ID3" + ","
                        + "case "
                        + "when " + "BATCH_ID4" + "='*' then '' "
                        + "else " + "BATCH_ID4" + " "
                        + "end as " + "BATCH_ID4" + ","
                        + "case "
                        + "when " + "SRN_ID" + "='*' then '' "
                        + "else " + "SRN_ID" + " "
                        + "end as " + "SRN_ID" + ","
                        + "to_char(" + "ORI_IN_DATE" + ",'YYYY-MM-DD') "
                        + "as " + "ORI_IN_DATE" + " "
                        + "from " + "INVQTY" + " "
                        + "where " + "ORG_ID" + " = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' "
                        + "and " + "STORE_ID" + " = '" + this.sSTORE_ID.replaceAll("'", "''") + "' "
                        + "and " + "STK_ID" + " = '" + bill.m_Line.sSTK_ID.replaceAll("'", "''") + "' "
                        + "and " + "STKATTR1" + " = nvl('" + bill.m_Line.sSTKATTR1.replaceAll("'", "''") + "','*') "
                        + "and " + "STKATTR2" + " = nvl('" + bill.m_Line.sSTKATTR2.replaceAll("'", "''") + "','*') "
                        + "and " + "STKATTR3" + " = nvl('" + bill.m_Line.sSTKATTR3.replaceAll("'", "''") + "','*') "
                        + "and " + "STKATTR4" + " = nvl('" + bill.m_Line.sSTKATTR4.replaceAll("'", "''") + "','*') "
                        + "and " + "STKATTR5" + " = nvl('" + bill.m_Line.sSTKATTR5.replaceAll("'", "''") + "','*') "
                        + "and " + "BATCH_ID1" + " = nvl('" + this.sBATCH_ID1.replaceAll("'", "''") + "','*') "
                        + "order by " + "ORI_IN_DATE";

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();

                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String returnString = HttpClient.invoke(url, jsonObject1.toString());
                // A null or empty reply becomes status F with the no-network message. A parsed
                // reply keeps the server's status and message, plus the whole JSON for
                // onPostExecute.
                if(returnString != null && !"".equals(returnString)) {
                    jsonObject1 = new JSONObject(returnString);

                    String status = EpbFunction.getString(jsonObject1.getString("status"));
                    String message = EpbFunction.getString(jsonObject1.getString("message"));

                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject1;
                }
                else {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                // Any Throwable in the background, from the network or from JSON, becomes status F
                // with the exception's message, so onPostExecute always receives an object.
                String message = e.getMessage();

                returnObject.status = "F";
                returnObject.message = message;
            }

            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The dialog is dismissed at the start of
            // onPostExecute, and again in its catch in case the first dismiss was skipped.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                editText = (EditText)getActivity().findViewById(R.id.txtInput);

                // Only status S reads data.item from the reply. Any other status shows the server
                // or network message and puts focus back in the scan field.
                if("S".equals(returnObject.status)) {
                    JSONArray jsonArray = ((JSONObject)returnObject.object).getJSONObject("data").getJSONArray("item");
                    // Only the first item, the earliest by ORI_IN_DATE, is used. It becomes a new
                    // zero-quantity row with that item's batch IDs and SRN_ID, and missing keys
                    // default to empty strings through optString.
                    if(jsonArray.length() >= 1) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String sBATCH_ID1 = jsonObject.optString("BATCH_ID1", "");
                        String sBATCH_ID2 = jsonObject.optString("BATCH_ID2", "");
                        String sBATCH_ID3 = jsonObject.optString("BATCH_ID3", "");
                        String sBATCH_ID4 = jsonObject.optString("BATCH_ID4", "");
                        String sSRN_ID = jsonObject.optString("SRN_ID", "");

                        HH7_LINE_DTL dtl = new HH7_LINE_DTL();
                        dtl.sMAIN_REC_KEY = bill.sREC_KEY;
                        dtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;

                        dtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size() + 1;
                        dtl.dSTK_QTY = BigDecimal.ZERO;
                        dtl.sUOM_ID = bill.m_Line.sUOM_ID;
                        dtl.sUOM = bill.m_Line.sUOM;
                        dtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                        dtl.dUOM_QTY = BigDecimal.ZERO;
                        dtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
                        dtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
                        dtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
                        dtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
                        dtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;
                        dtl.sBATCH_ID1 = sBATCH_ID1;
                        dtl.sBATCH_ID2 = sBATCH_ID2;
                        dtl.sBATCH_ID3 = sBATCH_ID3;
                        dtl.sBATCH_ID4 = sBATCH_ID4;
                        dtl.sSRN_ID = sSRN_ID;

                        if (newItemDtlAsyncTask != null) {
                            newItemDtlAsyncTask.cancel(true);
                        }

                        // bSelect is false here, so after the save focus moves to the first batch
                        // field whose flag is "Y" instead of back to the scan field.
                        newItemDtlAsyncTask = new NewItemDtlAsyncTask(false, dtl);
                        newItemDtlAsyncTask.execute();
                    }
                    else {
                        // An empty result means no stock matched the scanned value; the user is
                        // told and can scan again.
                        String sMessage = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            catch(final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a new quantity for the selected row. bill.startModifyBATCH_STK_QTY builds the
     * statements, and they are posted together to executes. bill.completeModifyBATCH_STK_QTY
     * applies the change locally only after status S. If it returns false, the save-failure
     * message is shown and focus stays on the quantity field.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                // executes takes a list of statements, unlike execute, which the single-statement
                // tasks use.
                String url = epbApplication.m_epbSetting.m_url + "executes";

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();

                // Each statement is wrapped with a one-based index in list order, so three
                // statements go as indexes 1, 2 and 3.
                String[] sqls = bill.startModifyBATCH_STK_QTY(this.qty);

                int index = 0;
                JSONArray jsonArray = new JSONArray();
                for (String sql : sqls) {
                    JSONObject jsonObject3 = new JSONObject();
                    jsonObject3.put("sql", sql);
                    jsonObject3.put("index", ++index);
                    jsonArray.put(jsonObject3);
                }
                jsonObject2.put("sqls", jsonArray);
                jsonObject1.put("data", jsonObject2);

                String returnString = HttpClient.invoke(url, jsonObject1.toString());
                if(returnString != null && !"".equals(returnString)) {
                    jsonObject1 = new JSONObject(returnString);

                    String status = EpbFunction.getString(jsonObject1.getString("status"));
                    String message = EpbFunction.getString(jsonObject1.getString("message"));

                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject1;
                }
                else {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                returnObject.status = "F";
                returnObject.message = message;
            }

            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                editText = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);

                // On success focus goes back to the scan field for the next row. On every failure
                // path it stays on the quantity field for correction.
                if("S".equals(returnObject.status)) {
                    if(bill.completeModifyBATCH_STK_QTY()) {
                        showInfo(null);
                        editText = (EditText)getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(editText);
                    }
                    else {
                        String sMessage = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            catch(final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Creates a detail row on the server. After status S, it stores the returned data.REC_KEY on
     * the row and adds the row to the line's list. bSelect decides where focus goes afterwards.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final boolean bSelect;

        private NewItemDtlAsyncTask(boolean bSelect, HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
            this.bSelect = bSelect;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";

                // The row is serialised by HH7_LINE_DTL.getItemDtlJson, placed under data.lineDtl
                // and posted to newItemDtlHH7.
                JSONObject jsonObject1 = HH7_LINE_DTL.getItemDtlJson(this.lineDtl);
                JSONObject jsonObject2 = new JSONObject();
                JSONObject jsonObject3 = new JSONObject();

                jsonObject3.put("lineDtl", jsonObject1);
                jsonObject2.put("data", jsonObject3);

                String returnString = HttpClient.invoke(url, jsonObject2.toString());
                if(returnString != null && !"".equals(returnString)) {
                    jsonObject1 = new JSONObject(returnString);

                    String status = EpbFunction.getString(jsonObject1.getString("status"));
                    String message = EpbFunction.getString(jsonObject1.getString("message"));

                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject1;
                }
                else {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                returnObject.status = "F";
                returnObject.message = message;
            }

            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                editText = (EditText)getActivity().findViewById(R.id.txtInput);

                EditText txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
                EditText txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
                EditText txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
                EditText txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);

                if("S".equals(returnObject.status)) {
                    JSONObject jsonObject2 = (JSONObject)returnObject.object;
                    JSONObject jsonObject3 = jsonObject2.getJSONObject("data");
                    String sREC_KEY = EpbFunction.getString(jsonObject3.getString("REC_KEY"));
                    // The key is set before fDetail_Dtl_AddToList, so the row held locally carries
                    // the server's REC_KEY from the moment it enters the list.
                    this.lineDtl.sREC_KEY = sREC_KEY;
                    bill.m_Line.fDetail_Dtl_AddToList(this.lineDtl);

                    showInfo(null);

                    if(editText != null) {
                        editText.setText("");
                    }

                    // With bSelect true, focus returns to the scan field. Otherwise it goes to the
                    // first field whose flag is "Y", in the order BATCH_ID1 to BATCH_ID4 then
                    // SRN_ID, or to the scan field when none is "Y". Flags N, Y, N, N, N go to
                    // BATCH_ID2.
                    if(this.bSelect) {
                        if(editText != null) {
                            ControlUtil.editTextGetFocus(editText);
                        }
                    }
                    else if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                    else if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                    else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                    else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                    else if("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                    else {
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
                else {
                    // On failure the row is not added to the list. The screen is redrawn and focus
                    // returns to the scan field.
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    if(editText != null) {
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
            }
            catch(final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the selected row. bill.startDeleteBATCH builds the statements, which are posted to
     * executes with one-based indexes. bill.completeDeleteBATCH updates the local data only after
     * status S, and a false result shows the save-failure message.
     */
    private class DeleteItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;

        private DeleteItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();

                String[] sqls = bill.startDeleteBATCH();

                int index = 0;
                JSONArray jsonArray = new JSONArray();
                for (String sql : sqls) {
                    JSONObject jsonObject3 = new JSONObject();
                    jsonObject3.put("sql", sql);
                    jsonObject3.put("index", ++index);
                    jsonArray.put(jsonObject3);
                }
                jsonObject2.put("sqls", jsonArray);
                jsonObject1.put("data", jsonObject2);

                String returnString = HttpClient.invoke(url, jsonObject1.toString());
                if(returnString != null && !"".equals(returnString)) {
                    jsonObject1 = new JSONObject(returnString);

                    String status = EpbFunction.getString(jsonObject1.getString("status"));
                    String message = EpbFunction.getString(jsonObject1.getString("message"));

                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject1;
                }
                else {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                returnObject.status = "F";
                returnObject.message = message;
            }

            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                editText = (EditText)getActivity().findViewById(R.id.txtInput);

                // Focus returns to the scan field in every outcome. After a server failure the
                // screen is also redrawn, so it matches the unchanged data.
                if("S".equals(returnObject.status)) {
                    if(bill.completeDeleteBATCH()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(editText);
                    }
                    else {
                        String sMessage = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            catch(final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves one batch field of the selected row, chosen by batchType, with a single statement from
     * m_Line.startModifyBATCH_ID sent to execute. After status S, m_Line.completeModifyBATCH_ID
     * applies it locally, and focus moves on by the same flag chain the modifyBATCH_ID methods
     * use. On failure focus goes back to the edited field.
     */
    private class ModifyBatchAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final int batchType; // 1: BATCH_ID1, 2: BATCH_ID2, 3: BATCH_ID3, 4: BATCH_ID4, 5: SRN_ID
        private final String value;

        private ModifyBatchAsyncTask(HH7_LINE_DTL lineDtl, int batchType, String value) {
            this.lineDtl = lineDtl;
            this.batchType = batchType;
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // Unlike the quantity and delete tasks, this sends one statement and no index.
                String sql = bill.m_Line.startModifyBATCH_ID(this.batchType, value);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();

                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String returnString = HttpClient.invoke(url, jsonObject1.toString());
                if(returnString != null && !"".equals(returnString)) {
                    jsonObject1 = new JSONObject(returnString);

                    String status = EpbFunction.getString(jsonObject1.getString("status"));
                    String message = EpbFunction.getString(jsonObject1.getString("message"));

                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject1;
                }
                else {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                returnObject.status = "F";
                returnObject.message = message;
            }

            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            // Declared outside the try so the catch can still refocus whichever field was found
            // before the failure. Each one is null-checked there.
            EditText txtBATCH_ID1 = null;
            EditText txtBATCH_ID2 = null;
            EditText txtBATCH_ID3 = null;
            EditText txtBATCH_ID4 = null;
            EditText txtSRN_ID = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
                txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
                txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
                txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
                txtSRN_ID = (EditText)getActivity().findViewById(R.id.txtSRN_ID);

                if("S".equals(returnObject.status)) {
                    // Even with status S, a false result here shows the save-failure message and
                    // returns focus to the edited field.
                    if(bill.m_Line.completeModifyBATCH_ID(this.batchType, this.value)) {
                        showInfo(null);

                        // Focus moves to the next field after the edited one whose flag is "Y",
                        // ending at quantity. Example: after type 2 with BATCH3 "N" and BATCH4
                        // "Y", focus goes to BATCH_ID4; type 5 goes straight to quantity.
                        if (this.batchType == 1) { // BATCH_ID1
                            if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                            } else if ("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID3);
                            } else if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID4);
                            } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtSRN_ID);
                            } else {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            }
                        }
                        else if (this.batchType == 2) { // BATCH_ID2
                            if ("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID3);
                            } else if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID4);
                            } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtSRN_ID);
                            } else {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            }
                        }
                        else if (this.batchType == 3) { // BATCH_ID3
                            if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtBATCH_ID4);
                            } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtSRN_ID);
                            } else {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            }
                        }
                        else if (this.batchType == 4) { // BATCH_ID4
                            if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtSRN_ID);
                            } else {
                                ControlUtil.editTextGetFocus(txtSTK_QTY);
                            }
                        }
                        else if (this.batchType == 5) { // SRN_ID
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else {
                        String sMessage = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        if (this.batchType == 1) { // BATCH_ID1
                            ControlUtil.editTextGetFocus(txtBATCH_ID1);
                        }
                        else if (this.batchType == 2) { // BATCH_ID2
                            ControlUtil.editTextGetFocus(txtBATCH_ID2);
                        }
                        else if (this.batchType == 3) { // BATCH_ID3
                            ControlUtil.editTextGetFocus(txtBATCH_ID3);
                        }
                        else if (this.batchType == 4) { // BATCH_ID4
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else if (this.batchType == 5) { // SRN_ID
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    if (this.batchType == 1) { // BATCH_ID1
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                    else if (this.batchType == 2) { // BATCH_ID2
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                    else if (this.batchType == 3) { // BATCH_ID3
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                    else if (this.batchType == 4) { // BATCH_ID4
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                    else if (this.batchType == 5) { // SRN_ID
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                }
            }
            catch(final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (this.batchType == 1) { // BATCH_ID1
                    if(txtBATCH_ID1 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                }
                else if (this.batchType == 2) { // BATCH_ID2
                    if(txtBATCH_ID2 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                }
                else if (this.batchType == 3) { // BATCH_ID3
                    if(txtBATCH_ID3 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                }
                else if (this.batchType == 4) { // BATCH_ID4
                    if(txtBATCH_ID4 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                }
                else if (this.batchType == 5) { // SRN_ID
                    if(txtSRN_ID != null) {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves REF1 of the selected row with one statement from m_Line.startModifyBATCH_REF1, sent to
     * execute. m_Line.completeModifyBATCH_REF1 applies it locally after status S, and a false
     * result shows the save-failure message.
     */
    private class ModifyBatchRef1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String ref1;

        private ModifyBatchRef1AsyncTask(String ref1) {
            this.ref1 = ref1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.m_Line.startModifyBATCH_REF1(this.ref1);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();

                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String returnString = HttpClient.invoke(url, jsonObject1.toString());
                if(returnString != null && !"".equals(returnString)) {
                    jsonObject1 = new JSONObject(returnString);

                    String status = EpbFunction.getString(jsonObject1.getString("status"));
                    String message = EpbFunction.getString(jsonObject1.getString("message"));

                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject1;
                }
                else {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                returnObject.status = "F";
                returnObject.message = message;
            }

            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                editText = (EditText)getActivity().findViewById(R.id.txtREF1);

                // Success returns focus to the scan field. Any failure, including a false complete
                // result, leaves focus on REF1 so the text can be corrected.
                if("S".equals(returnObject.status)) {
                    if(bill.m_Line.completeModifyBATCH_REF1(this.ref1)) {
                        showInfo(null);

                        editText = (EditText)getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(editText);
                    }
                    else {
                        String sMessage = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
                else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            catch(final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }
}
