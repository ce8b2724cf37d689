/*
 * Implements a handheld screen for scanning and editing the batch detail rows under the current
 * line of an HH7_MAS bill, and sends every change to a server before applying it to the in-memory
 * bill. Input arrives either as one space-separated scan in txtInput (findBatch) or as separate
 * batch fields plus a quantity (findBatch2). Both paths check the scan against the current line's
 * batch-control flags and source quantity, then either raise the quantity of a matching detail
 * through ModifyQtyAsyncTask or create a new detail through NewItemDtlAsyncTask. Detail fields can
 * also be edited in place, and buttons page through, add or delete details. The volatile bRunning
 * flag, set by the input handlers and cleared in each task's onPostExecute, keeps one scan or
 * quantity edit running at a time, and showInfo repaints every field from bill after each change.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import android.app.Fragment;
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
import com.bririren.epb_handheld.common.NumberUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment shown inside the batch-do activity. It receives the bill from newInstance or from saved
 * state and acts as the click listener for its own navigation buttons.
 */
public class JhenJhuanBatchDoEditBatchFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle key under which onSaveInstanceState stores the whole bill, so that onCreate can
     * restore it when the fragment is rebuilt.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Tag passed to the async tasks so that onPostExecute knows which field should get focus back:
     * the combined scan field, the first manual batch field, or the editable quantity field.
     */
    private static final int INPUT_TYPE_SCAN1 = 0;
    private static final int INPUT_TYPE_SCAN2 = 0;
    /**
     * Tag for edits made directly on the detail fields and for rows added with the New button.
     * NewItemDtlAsyncTask reacts to it by focusing the first batch field the line requires, so the
     * user can fill the new row in.
     */
    private static final int INPUT_TYPE_MODIFY = 1;

    public boolean bSCAN_FLG = false;

    /**
     * Set by newInstance and, after a rebuild, read back from the arguments bundle in onCreate.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";

    /**
     * Supplies the server base URL (m_epbSetting.m_url) that every async task appends its endpoint
     * name to. After a rebuild it is taken from the hosting activity's Application.
     */
    private EpbApplication epbApplication;

    /**
     * Shared model for the whole screen. m_Line is the current line and m_Line.m_Line_Dtl the
     * current detail, and every handler and task reads or mutates these in place on the UI thread.
     */
    private HH7_MAS bill;

    /**
     * Busy flag for scan and quantity submissions. It is set before validation starts and cleared
     * on every early return and in each task's finally block, so a repeated Enter cannot start a
     * second request while one is still pending.
     */
    private volatile boolean bRunning = false;

    /**
     * Each task reference is kept so that a new request of the same kind can cancel the previous
     * one before replacing it.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;


    public JhenJhuanBatchDoEditBatchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditBatchFragment.
     */
    public static JhenJhuanBatchDoEditBatchFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        JhenJhuanBatchDoEditBatchFragment fragment = new JhenJhuanBatchDoEditBatchFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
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
        // Runs only when the fragment is being rebuilt; on a fresh start the fields were already
        // set by newInstance. The cast of the stored value works because putSerializable in
        // onSaveInstanceState requires HH7_MAS to be Serializable.
        if(savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            if (getArguments() != null) {
                sAPP_CODE = getArguments().getString(ARG_PARAM1);
                sHH_TYPE = getArguments().getString(ARG_PARAM2);
            }
            if (epbApplication == null) {
                epbApplication = (EpbApplication) getActivity().getApplication();
            }
        }
    }

    /**
     * Inflates the layout and wires every input field to its handler. Each field gets both an
     * editor-action listener (Send, Done or Enter key-up) and a key listener for Enter key-up, so
     * a hardware Enter and a soft-keyboard action both reach the same method. It ends by calling
     * showInfo with the new view, because getActivity().findViewById cannot yet see views that are
     * not attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.jhenjhuanbatchdo_fragment_edit_batch, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Select-all-on-focus means the next scan overwrites the previous text instead of being
        // appended to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks the action as consumed, so the framework does not also run
                // its default handling, such as moving focus on Done.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findBatch();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findBatch();
                    return true;
                }
                return false;
            }
        });

        // The four manual batch fields form a focus chain: Enter in field 1 moves to field 2, then
        // to 3, then to 4, then to the quantity field. Enter in the quantity field submits
        // everything through findBatch2.
        EditText txtInputBATCH_ID1 = (EditText) view.findViewById(R.id.txtInputBATCH_ID1);
        txtInputBATCH_ID1.setSelectAllOnFocus(true);
        txtInputBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        EditText txtInputBATCH_ID2 = (EditText) view.findViewById(R.id.txtInputBATCH_ID2);
        txtInputBATCH_ID2.setSelectAllOnFocus(true);
        txtInputBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        EditText txtInputBATCH_ID3 = (EditText) view.findViewById(R.id.txtInputBATCH_ID3);
        txtInputBATCH_ID3.setSelectAllOnFocus(true);
        txtInputBATCH_ID3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID3();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID3();
                    return true;
                }
                return false;
            }
        });

        EditText txtInputBATCH_ID4 = (EditText) view.findViewById(R.id.txtInputBATCH_ID4);
        txtInputBATCH_ID4.setSelectAllOnFocus(true);
        txtInputBATCH_ID4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID4();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID4();
                    return true;
                }
                return false;
            }
        });

        EditText txtInputUOM_QTY = (EditText) view.findViewById(R.id.txtInputUOM_QTY);
        txtInputUOM_QTY.setSelectAllOnFocus(true);
        txtInputUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findBatch2();
                    return true;
                }
                return false;
            }
        });
        txtInputUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findBatch2();
                    return true;
                }
                return false;
            }
        });

        // The stock ID, unit and source-quantity fields only display values from the current line,
        // so they are disabled. Only the quantity and batch fields of the current detail can be
        // edited.
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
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

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);
        // The txtBATCH_ID1 to txtBATCH_ID4 fields show the current detail's batch IDs. Pressing
        // Enter in one of them saves a changed value through modifyBATCH_ID1 to modifyBATCH_ID4.
        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        txtBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        EditText txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        txtBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        EditText txtBATCH_ID3 = (EditText) view.findViewById(R.id.txtBATCH_ID3);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        txtBATCH_ID3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID3();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_ID3();
                    return true;
                }
                return false;
            }
        });

        EditText txtBATCH_ID4 = (EditText) view.findViewById(R.id.txtBATCH_ID4);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        txtBATCH_ID4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyBATCH_ID4();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBATCH_ID4();
                    return true;
                }
                return false;
            }
        });

        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        Button btnNew = (Button) view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);
        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Fills the fields from bill for the first time. The freshly inflated view is passed
        // because the fragment's views are not yet part of the activity's hierarchy.
        showInfo(view);

        return view;
    }

    /**
     * Saves only the bill. The strings come back from the arguments bundle and the application
     * from the activity, so onCreate can rebuild the rest.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(KEY_BILL, bill);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host activity does not implement
     * OnFragmentInteractionListener, so mListener is never a wrong type while the fragment is
     * attached.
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
     * Routes each button to its handler by view ID; clicks from views with any other ID are
     * ignored.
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
        } else if (id == R.id.btnNew) {
            newBatch();
        } else if (id == R.id.btnDelete) {
            deleteBatch();
        }
    }

    /**
     * Returns to the previous screen by popping this fragment's back-stack entry.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * first, previous, next and last move the current-detail pointer of bill.m_Line and then
     * repaint. They do nothing when there is no current line.
     */
    private void first() {
        if(this.bill.m_Line != null) {
            this.bill.m_Line.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if(this.bill.m_Line != null) {
            this.bill.m_Line.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if(this.bill.m_Line != null) {
            this.bill.m_Line.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if(this.bill.m_Line != null) {
            this.bill.m_Line.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Adds an empty detail under the current line: quantity zero, blank batch IDs, and unit and
     * batch-control flags copied from the line. Because it is tagged INPUT_TYPE_MODIFY, a
     * successful insert moves focus to the first required batch field so the user can type the new
     * row's IDs. With no current line it only returns focus to the scan field.
     */
    private void newBatch() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if(this.bill.m_Line == null) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            HH7_LINE_DTL newDtl = new HH7_LINE_DTL();
            newDtl.sMAIN_REC_KEY = this.bill.sREC_KEY;

            newDtl.sMAS_REC_KEY = this.bill.m_Line.sREC_KEY; //存放m_Line的rec_key
            newDtl.iLINE_NO = 1; //因為是new insert，沒有rec_key，所以只要幫他編一個流水號
            // The quantity starts at zero so that the line total stays unchanged:
            // NewItemDtlAsyncTask adds the new detail's dSTK_QTY to the line on success.
            newDtl.dSTK_QTY = BigDecimal.ZERO;
            newDtl.sUOM_ID = this.bill.m_Line.sUOM_ID;
            newDtl.sUOM = this.bill.m_Line.sUOM;
            newDtl.dUOM_RATIO = this.bill.m_Line.dUOM_RATIO;
            newDtl.dUOM_QTY = BigDecimal.ZERO;
            newDtl.sBATCH1_CONT_FLG = this.bill.m_Line.sBATCH1_CONT_FLG;
            newDtl.sBATCH2_CONT_FLG = this.bill.m_Line.sBATCH2_CONT_FLG;
            newDtl.sBATCH3_CONT_FLG = this.bill.m_Line.sBATCH3_CONT_FLG;
            newDtl.sBATCH4_CONT_FLG = this.bill.m_Line.sBATCH4_CONT_FLG;
            newDtl.sSRN_CONT_FLG = this.bill.m_Line.sSRN_CONT_FLG;

            // Cancelling the previous insert before starting a new one keeps at most one
            // NewItemDtlAsyncTask referenced by the fragment.
            if (this.newItemDtlAsyncTask != null) {
                this.newItemDtlAsyncTask.cancel(true);
            }
            this.newItemDtlAsyncTask = new NewItemDtlAsyncTask(INPUT_TYPE_MODIFY, newDtl);
            this.newItemDtlAsyncTask.execute();
        } catch(Exception exception) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Deletes the current detail on the server and then in memory. It needs both a current line
     * and a current detail; without them it only refocuses the scan field. The actual statements
     * come from bill.startDeleteBATCH inside the task.
     */
    private void deleteBatch() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if(this.bill.m_Line == null || this.bill.m_Line.m_Line_Dtl == null) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            if (this.deleteItemDtlAsyncTask != null) {
                this.deleteItemDtlAsyncTask.cancel(true);
            }
            this.deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(bill.m_Line.m_Line_Dtl);
            this.deleteItemDtlAsyncTask.execute();
        } catch(Exception exception) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Clears every display field and refills it from bill. It looks views up in the given view
     * when one is passed (first build) or in the activity otherwise. The text of the EditTexts is
     * set inside View.post runnables. Runnables posted to the same queue run in the order they
     * were posted, so each field's clearing runnable always runs before the one that refills it.
     */
    private void showInfo(View view) {
        TextView textViewSRC_DOC_ID;
        TextView textViewQTYINFO;
        TextView textViewINDEX;
        EditText txtSTK_ID;
        EditText txtBATCH_ID1;
        EditText txtBATCH_ID2;
        EditText txtBATCH_ID3;
        EditText txtBATCH_ID4;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        if(view != null) {
            textViewSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            textViewQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            textViewINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) view.findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) view.findViewById(R.id.txtBATCH_ID4);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        }
        else {
            textViewSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            textViewQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            textViewINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
        }

        textViewSRC_DOC_ID.setText("");
        textViewQTYINFO.setText("");
        textViewINDEX.setText("");
        // Anonymous Runnables can only capture effectively-final locals, and these variables are
        // assigned in two branches, so a final copy is made for each field.
        final EditText txtSTK_ID2 = txtSTK_ID;
        txtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_ID2.setText("");
            }
        });
        final EditText txtBATCH_ID1_2 = txtBATCH_ID1;
        txtBATCH_ID1.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID1_2.setText("");
            }
        });
        final EditText txtBATCH_ID2_2 = txtBATCH_ID2;
        txtBATCH_ID2.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID2_2.setText("");
            }
        });
        final EditText txtBATCH_ID3_2 = txtBATCH_ID3;
        txtBATCH_ID3.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID3_2.setText("");
            }
        });
        final EditText txtBATCH_ID4_2 = txtBATCH_ID4;
        txtBATCH_ID4.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID4_2.setText("");
            }
        });
        final EditText txtSTK_QTY2 = txtSTK_QTY;
        txtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_QTY2.setText("");
            }
        });
        // Re-enables the quantity field on every repaint, whatever state it was in before.
        ControlUtil.setEditTextEnable(txtSTK_QTY, true);
        final EditText txtSRC_STK_QTY2 = txtSRC_STK_QTY;
        txtSRC_STK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSRC_STK_QTY2.setText("");
            }
        });
        final EditText txtUOM_ID2 = txtUOM_ID;
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID2.setText("");
            }
        });
        // Line-level values are shown only when a current line exists; otherwise the fields stay
        // blank.
        if(this.bill != null && this.bill.m_Line != null) {
            textViewSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
            // Shows picked against source totals for the whole bill, for example "8/10" when 8 of
            // 10 units have been picked.
            textViewQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            // Shows the one-based position of the current detail. If no detail is current, indexOf
            // returns -1 and the label reads, for example, "0/3" for a list of three.
            textViewINDEX.setText((this.bill.m_Line.m_Line_Dtl_List.indexOf(this.bill.m_Line.m_Line_Dtl) + 1) + "/" + this.bill.m_Line.m_Line_Dtl_List.size());
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID2.setText(bill.m_Line.sSTK_ID);
                }
            });
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the line's own picked and source quantities, for example "5/12". This
                    // is the same pair that the over-quantity checks in findBatch, findBatch2 and
                    // modifySTK_QTY compare.
                    txtSRC_STK_QTY2.setText(bill.m_Line.dSTK_QTY.toString() + "/" + bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID2.setText(bill.m_Line.sUOM_ID);
                }
            });
        }
        // The batch IDs and the editable quantity are filled only when a current detail exists, so
        // after a delete that leaves none they stay blank.
        if(this.bill != null && this.bill.m_Line != null && this.bill.m_Line.m_Line_Dtl != null) {
            txtBATCH_ID1.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID1_2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                }
            });
            txtBATCH_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID2_2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
                }
            });
            txtBATCH_ID3.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID3_2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID3);
                }
            });
            txtBATCH_ID4.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID4_2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID4);
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY2.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
                }
            });
        }
    }

    /**
     * inputBATCH_ID1 to inputBATCH_ID4 only move focus to the next manual-entry field. Nothing is
     * checked until findBatch2 runs from the quantity field.
     */
    private void inputBATCH_ID1() {
        EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);
        txtInputBATCH_ID2.requestFocus();
    }

    private void inputBATCH_ID2() {
        EditText txtInputBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID3);
        txtInputBATCH_ID3.requestFocus();
    }

    private void inputBATCH_ID3() {
        EditText txtInputBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID4);
        txtInputBATCH_ID4.requestFocus();
    }

    private void inputBATCH_ID4() {
        EditText txtInputUOM_QTY = (EditText) getActivity().findViewById(R.id.txtInputUOM_QTY);
        txtInputUOM_QTY.requestFocus();
    }

    /**
     * Handles one combined scan of the form "STK_ID BATCH1 BATCH2 BATCH3 BATCH4 QTY". It checks
     * the scan against the current line and then either adds the scanned quantity to the detail
     * whose batch IDs match, or creates a new detail. bRunning stays true on the success paths
     * until the started task finishes; every early return clears it.
     */
    private void findBatch() {
        EditText txtInput = null;

        try {
            if (bRunning)
                return;
            else
                bRunning = true;

            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

            String sInput = txtInput.getText().toString().trim();

            // Enter on an empty scan field is a shortcut: focus goes to the quantity field of the
            // current detail, or stays in the scan field when there is no detail to edit.
            if ("".equals(sInput)) {
                if (this.bill.m_Line == null || this.bill.m_Line.m_Line_Dtl == null) {
                    ControlUtil.editTextGetFocus(txtInput);
                    bRunning = false;
                    return;
                }

                ControlUtil.editTextGetFocus(txtSTK_QTY);
                bRunning = false;
                return;
            }

            // expected: STK_ID BATCH_ID1 BATCH_ID2 BATCH_ID3 BATCH_ID4 QTY
            String[] inputArray = sInput.split(" ");
            // split(" ") keeps empty tokens between consecutive spaces but drops trailing ones. So
            // "S1 L1  B3 B4 5" gives six tokens with an empty BATCH2 and is accepted if batch 2 is
            // not controlled. A scan ending in a space has fewer than six tokens and is rejected.
            if (inputArray.length != 6) { //the data format is wrong
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }

            String sSTK_ID = (inputArray[0]);
            String sBATCH_ID1 = inputArray[1];
            String sBATCH_ID2 = inputArray[2];
            String sBATCH_ID3 = inputArray[3];
            String sBATCH_ID4 = inputArray[4];
            String sSTK_QTY = inputArray[5];

            // A batch level whose control flag is "Y" must have a non-empty token. Levels without
            // the flag may be empty, and findBatch_JhenJhuan ignores their values anyway.
            if("Y".equals(this.bill.m_Line.sBATCH1_CONT_FLG) && "".equals(sBATCH_ID1)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }
            if("Y".equals(this.bill.m_Line.sBATCH2_CONT_FLG) && "".equals(sBATCH_ID2)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }
            if("Y".equals(this.bill.m_Line.sBATCH3_CONT_FLG) && "".equals(sBATCH_ID3)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }
            if("Y".equals(this.bill.m_Line.sBATCH4_CONT_FLG) && "".equals(sBATCH_ID4)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }
            if("".equals(sSTK_QTY)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }

            BigDecimal qty = BigDecimal.ZERO;
            // A quantity that BigDecimal cannot parse, such as "5x", shows the same check-input
            // message as the other format errors.
            try { qty = new BigDecimal(sSTK_QTY); } catch(Exception ex) {
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }

            // The scanned stock ID must equal the current line's sSTK_ID exactly (case-sensitive).
            // A scan can only add to the line that is already selected, never to another line.
            if(!sSTK_ID.equals(this.bill.m_Line.sSTK_ID)) {
                String sMsg = getString(R.string.string_message_no_match);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }

            // The line's picked quantity plus the scanned quantity may not exceed the line's
            // source quantity. For example, picked 8 and source 10: a scan of 2 gives 10 and is
            // accepted, a scan of 3 gives 11 and is rejected.
            BigDecimal dOverQTY = this.bill.m_Line.dSTK_QTY.add(qty);
            if(dOverQTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) > 0) {
                String sMsg = getString(R.string.string_message_over_qty);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                bRunning = false;
                return;
            }

            // When findBatch_JhenJhuan finds a detail with the same batch IDs, that detail becomes
            // current. The task is then given the detail's new absolute quantity: a detail holding
            // 4 and a scan of 2 send 6.
            if(this.findBatch_JhenJhuan(sBATCH_ID1, sBATCH_ID2, sBATCH_ID3, sBATCH_ID4)) {
                //modify QTY
                showInfo(null);
                BigDecimal dQty = this.bill.m_Line.m_Line_Dtl.dSTK_QTY.add(qty);
                if (this.modifyQtyAsyncTask != null) {
                    this.modifyQtyAsyncTask.cancel(true);
                }
                this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(INPUT_TYPE_SCAN1, dQty);
                this.modifyQtyAsyncTask.execute();
            }
            else {
                //newDtl
                HH7_LINE_DTL newDtl = new HH7_LINE_DTL();
                newDtl.sMAIN_REC_KEY = this.bill.sREC_KEY;

                newDtl.sMAS_REC_KEY = this.bill.m_Line.sREC_KEY; //存放m_Line的rec_key
                // The new detail's line number is one past the current count, so a list of three
                // details gives 4.
                newDtl.iLINE_NO = this.bill.m_Line.m_Line_Dtl_List.size() + 1; //因為是new insert，沒有rec_key，所以只要幫他編一個流水號
                newDtl.dSTK_QTY = qty;
                newDtl.sUOM_ID = this.bill.m_Line.sUOM_ID;
                newDtl.sUOM = this.bill.m_Line.sUOM;
                newDtl.dUOM_RATIO = this.bill.m_Line.dUOM_RATIO;
                // The unit quantity is set to the same value as the stock quantity here, without
                // applying dUOM_RATIO.
                newDtl.dUOM_QTY = qty;
                newDtl.sBATCH1_CONT_FLG = this.bill.m_Line.sBATCH1_CONT_FLG;
                newDtl.sBATCH2_CONT_FLG = this.bill.m_Line.sBATCH2_CONT_FLG;
                newDtl.sBATCH3_CONT_FLG = this.bill.m_Line.sBATCH3_CONT_FLG;
                newDtl.sBATCH4_CONT_FLG = this.bill.m_Line.sBATCH4_CONT_FLG;
                newDtl.sSRN_CONT_FLG = this.bill.m_Line.sSRN_CONT_FLG;

                newDtl.sBATCH_ID1 = sBATCH_ID1;
                newDtl.sBATCH_ID2 = sBATCH_ID2;
                newDtl.sBATCH_ID3 = sBATCH_ID3;
                newDtl.sBATCH_ID4 = sBATCH_ID4;
                // The serial-number field is always sent empty from this screen.
                newDtl.sSRN_ID = "";

                if (this.newItemDtlAsyncTask != null) {
                    this.newItemDtlAsyncTask.cancel(true);
                }
                this.newItemDtlAsyncTask = new NewItemDtlAsyncTask(INPUT_TYPE_SCAN1, newDtl);
                this.newItemDtlAsyncTask.execute();
            }
        }  catch(Exception ex) {
            MessageUtil.showInfoMessage(getActivity(), ex.getMessage(), txtInput);

            bRunning = false;
            return;
        }
    }

    /**
     * Same flow as findBatch, but the batch IDs and quantity come from the separate manual fields
     * instead of a split scan. There is no stock-ID check, because the scanned item is taken to be
     * the current line. Each error message focuses the field that caused it.
     */
    private void findBatch2() {
        try {
            if (bRunning)
                return;
            else
                bRunning = true;

            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
            EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);
            EditText txtInputBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID3);
            EditText txtInputBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID4);
            EditText txtInputUOM_QTY = (EditText) getActivity().findViewById(R.id.txtInputUOM_QTY);

            String sBATCH_ID1 = txtInputBATCH_ID1.getText().toString().trim();
            String sBATCH_ID2 = txtInputBATCH_ID2.getText().toString().trim();
            String sBATCH_ID3 = txtInputBATCH_ID3.getText().toString().trim();
            String sBATCH_ID4 = txtInputBATCH_ID4.getText().toString().trim();
            String sSTK_QTY = txtInputUOM_QTY.getText().toString().trim();

            // A missing controlled batch ID shows the input-batch message and puts the cursor in
            // that field, so the user can type the value and press Enter again.
            if("Y".equals(this.bill.m_Line.sBATCH1_CONT_FLG) && "".equals(sBATCH_ID1)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_input_batch);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputBATCH_ID1);
                bRunning = false;
                return;
            }
            if("Y".equals(this.bill.m_Line.sBATCH2_CONT_FLG) && "".equals(sBATCH_ID2)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_input_batch);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputBATCH_ID2);
                bRunning = false;
                return;
            }
            if("Y".equals(this.bill.m_Line.sBATCH3_CONT_FLG) && "".equals(sBATCH_ID3)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_input_batch);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputBATCH_ID3);
                bRunning = false;
                return;
            }
            if("Y".equals(this.bill.m_Line.sBATCH4_CONT_FLG) && "".equals(sBATCH_ID4)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_input_batch);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputBATCH_ID4);
                bRunning = false;
                return;
            }
            if("".equals(sSTK_QTY)) { //the data format is wrong
                String sMsg = getString(R.string.string_message_input_qty);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputUOM_QTY);
                bRunning = false;
                return;
            }

            BigDecimal qty = BigDecimal.ZERO;
            try { qty = new BigDecimal(sSTK_QTY); } catch(Exception ex) {
                String sMsg = getString(R.string.string_message_check_input);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputUOM_QTY);
                bRunning = false;
                return;
            }
            // The over-quantity rule is the same as in findBatch: line picked quantity plus the
            // new quantity must not exceed the line's source quantity.
            BigDecimal dOverQTY = this.bill.m_Line.dSTK_QTY.add(qty);
            if (dOverQTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) > 0) {
                String sMsg = getString(R.string.string_message_over_qty);
                MessageUtil.showInfoMessage(getActivity(), sMsg, txtInputUOM_QTY);
                bRunning = false;
                return;
            }
            // On a match, the new absolute quantity is the matched detail's quantity plus the
            // typed quantity. Otherwise a new detail is numbered one past the current list size.
            if(this.findBatch_JhenJhuan(sBATCH_ID1, sBATCH_ID2, sBATCH_ID3, sBATCH_ID4)) {
                //modify QTY
                showInfo(null);
                BigDecimal dQty = this.bill.m_Line.m_Line_Dtl.dSTK_QTY.add(qty);
                if (this.modifyQtyAsyncTask != null) {
                    this.modifyQtyAsyncTask.cancel(true);
                }
                this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(INPUT_TYPE_SCAN2, dQty);
                this.modifyQtyAsyncTask.execute();
            } else {
                //newDtl
                HH7_LINE_DTL newDtl = new HH7_LINE_DTL();
                newDtl.sMAIN_REC_KEY = this.bill.sREC_KEY;
                newDtl.sMAS_REC_KEY = this.bill.m_Line.sREC_KEY; //存放m_Line的rec_key
                newDtl.iLINE_NO = this.bill.m_Line.m_Line_Dtl_List.size() + 1; //因為是new insert，沒有rec_key，所以只要幫他編一個流水號
                newDtl.dSTK_QTY = qty;
                newDtl.sUOM_ID = this.bill.m_Line.sUOM_ID;
                newDtl.sUOM = this.bill.m_Line.sUOM;
                newDtl.dUOM_RATIO = this.bill.m_Line.dUOM_RATIO;
                newDtl.dUOM_QTY = qty;
                newDtl.sBATCH1_CONT_FLG = this.bill.m_Line.sBATCH1_CONT_FLG;
                newDtl.sBATCH2_CONT_FLG = this.bill.m_Line.sBATCH2_CONT_FLG;
                newDtl.sBATCH3_CONT_FLG = this.bill.m_Line.sBATCH3_CONT_FLG;
                newDtl.sBATCH4_CONT_FLG = this.bill.m_Line.sBATCH4_CONT_FLG;
                newDtl.sSRN_CONT_FLG = this.bill.m_Line.sSRN_CONT_FLG;

                newDtl.sBATCH_ID1 = sBATCH_ID1;
                newDtl.sBATCH_ID2 = sBATCH_ID2;
                newDtl.sBATCH_ID3 = sBATCH_ID3;
                newDtl.sBATCH_ID4 = sBATCH_ID4;
                newDtl.sSRN_ID = "";

                if (this.newItemDtlAsyncTask != null) {
                    this.newItemDtlAsyncTask.cancel(true);
                }
                this.newItemDtlAsyncTask = new NewItemDtlAsyncTask(INPUT_TYPE_SCAN2, newDtl);
                this.newItemDtlAsyncTask.execute();
            }
        }  catch(Exception ex) {
            // The view is looked up again here because the local from the try block is not in
            // scope inside the catch.
            EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
            MessageUtil.showInfoMessage(getActivity(), ex.getMessage(), txtInputBATCH_ID1);
            bRunning = false;
            return;
        }
    }

    /**
     * Searches the current line's details for one whose batch IDs equal the given ones, and on a
     * match makes it the current detail through fDetail_GetDtl(index). Callers then read
     * bill.m_Line.m_Line_Dtl as the matched row. It returns false for an empty list or when
     * nothing matches.
     */
    private boolean findBatch_JhenJhuan(String sBATCH_ID1, String sBATCH_ID2, String sBATCH_ID3, String sBATCH_ID4) throws Exception {
        boolean findFlg = false;
        try {
            // Levels that the line does not control are compared as empty strings on both sides.
            // For example, with only batch 1 controlled, the input "L7","X","","" becomes
            // "L7","","","" and matches any detail whose sBATCH_ID1 is "L7", whatever its other
            // IDs are.
            if(!"Y".equals(bill.m_Line.sBATCH1_CONT_FLG))
                sBATCH_ID1 = "";
            if(!"Y".equals(bill.m_Line.sBATCH2_CONT_FLG))
                sBATCH_ID2 = "";
            if(!"Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                sBATCH_ID3 = "";
            if(!"Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                sBATCH_ID4 = "";

            int index = 0, cnt = bill.m_Line.m_Line_Dtl_List.size();
            HH7_LINE_DTL dtl;
            while(index < cnt) {
                dtl = (HH7_LINE_DTL) this.bill.m_Line.m_Line_Dtl_List.get(index);
                // The match flag is checked at the start of the next pass, so the loop ends right
                // after the first matching detail. Later duplicates with the same IDs are never
                // selected.
                if(findFlg == true)
                    break;

                String dtl_sBATCH_ID1 = "", dtl_sBATCH_ID2 = "", dtl_sBATCH_ID3 = "", dtl_sBATCH_ID4 = "";
                // The detail's stored IDs take part in the comparison only for levels whose flag
                // is "Y". Otherwise an empty string is compared, matching the blanking of the
                // input above.
                if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG))
                    dtl_sBATCH_ID1 = dtl.sBATCH_ID1;
                if("Y".equals(dtl.sBATCH2_CONT_FLG))
                    dtl_sBATCH_ID2 = dtl.sBATCH_ID2;
                if("Y".equals(dtl.sBATCH3_CONT_FLG))
                    dtl_sBATCH_ID3 = dtl.sBATCH_ID3;
                if("Y".equals(dtl.sBATCH4_CONT_FLG))
                    dtl_sBATCH_ID4 = dtl.sBATCH_ID4;

                if (dtl_sBATCH_ID1.equals(sBATCH_ID1) &&
                    dtl_sBATCH_ID2.equals(sBATCH_ID2) &&
                    dtl_sBATCH_ID3.equals(sBATCH_ID3) &&
                    dtl_sBATCH_ID4.equals(sBATCH_ID4)) {

                    this.bill.m_Line.fDetail_GetDtl(index);
                    findFlg = true;
                }

                index += 1;
            }
            return findFlg;
        }
        catch(Exception ex) {
            throw ex;
        }
    }

    /**
     * Saves a new BATCH_ID1 typed into the current detail's field. An empty field keeps focus
     * there. A value equal to the stored one sends nothing and only moves focus on to the next
     * controlled batch field, or to the quantity field when no later level is controlled. Any
     * other value goes to ModifyBatchAsyncTask with batch type 1.
     */
    private void modifyBATCH_ID1() {
        EditText txtInput;
        EditText txtSTK_QTY;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2;
        EditText txtBATCH_ID3;
        EditText txtBATCH_ID4;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);

            // With no line or no details there is nothing to edit, so the typed text is discarded
            // and focus goes back to the scan field.
            if(this.bill.m_Line == null || this.bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID1.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID1 = txtBATCH_ID1.getText().toString().trim();
            if("".equals(sBATCH_ID1)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            }

            if(sBATCH_ID1.equals(this.bill.m_Line.m_Line_Dtl.sBATCH_ID1)) {
                if ("Y".equals(this.bill.m_Line.sBATCH2_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                } else if ("Y".equals(this.bill.m_Line.sBATCH3_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                } else if ("Y".equals(this.bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }
            if (this.modifyBatchAsyncTask != null) {
                this.modifyBatchAsyncTask.cancel(true);
            }
            this.modifyBatchAsyncTask = new ModifyBatchAsyncTask(this.bill.m_Line.m_Line_Dtl, 1, sBATCH_ID1);
            this.modifyBatchAsyncTask.execute();
        } catch(Exception exception) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            if(txtBATCH_ID1 != null)
                ControlUtil.editTextLostFocus(txtBATCH_ID1);
        }
    }

    /**
     * Same flow as modifyBATCH_ID1 for level 2. When the value is unchanged, focus skips to level
     * 3, then level 4, then the quantity field, depending on which flags are "Y".
     */
    private void modifyBATCH_ID2() {
        EditText txtInput;
        EditText txtSTK_QTY;
        EditText txtBATCH_ID1;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3;
        EditText txtBATCH_ID4;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);

            if(this.bill.m_Line == null || this.bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID2.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID2 = txtBATCH_ID2.getText().toString().trim();
            if("".equals(sBATCH_ID2)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                return;
            }

            if(sBATCH_ID2.equals(this.bill.m_Line.m_Line_Dtl.sBATCH_ID2)) {
                if ("Y".equals(this.bill.m_Line.sBATCH3_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                } else if ("Y".equals(this.bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }
            if (this.modifyBatchAsyncTask != null) {
                this.modifyBatchAsyncTask.cancel(true);
            }
            this.modifyBatchAsyncTask = new ModifyBatchAsyncTask(this.bill.m_Line.m_Line_Dtl, 2, sBATCH_ID2);
            this.modifyBatchAsyncTask.execute();
        } catch(Exception exception) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            if(txtBATCH_ID2 != null)
                ControlUtil.editTextLostFocus(txtBATCH_ID2);
        }
    }

    /**
     * Same flow for level 3. An unchanged value moves focus to level 4 if that level is
     * controlled, otherwise to the quantity field.
     */
    private void modifyBATCH_ID3() {
        EditText txtInput;
        EditText txtSTK_QTY;
        EditText txtBATCH_ID1;
        EditText txtBATCH_ID2;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);

            if(this.bill.m_Line == null || this.bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID3.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID3 = txtBATCH_ID3.getText().toString().trim();
            if("".equals(sBATCH_ID3)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID3);
                return;
            }

            if(sBATCH_ID3.equals(this.bill.m_Line.m_Line_Dtl.sBATCH_ID3)) {
                if ("Y".equals(this.bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }
            if (this.modifyBatchAsyncTask != null) {
                this.modifyBatchAsyncTask.cancel(true);
            }
            this.modifyBatchAsyncTask = new ModifyBatchAsyncTask(this.bill.m_Line.m_Line_Dtl, 3, sBATCH_ID3);
            this.modifyBatchAsyncTask.execute();
        } catch(Exception exception) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            if(txtBATCH_ID3 != null)
                ControlUtil.editTextLostFocus(txtBATCH_ID3);
        }
    }

    /**
     * Same flow for level 4, the last level, so an unchanged value always moves focus to the
     * quantity field.
     */
    private void modifyBATCH_ID4() {
        EditText txtInput;
        EditText txtSTK_QTY;
        EditText txtBATCH_ID1;
        EditText txtBATCH_ID2;
        EditText txtBATCH_ID3;
        EditText txtBATCH_ID4 = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);

            if(this.bill.m_Line == null || this.bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID4.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID4 = txtBATCH_ID4.getText().toString().trim();
            if("".equals(sBATCH_ID4)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID4);
                return;
            }

            if(sBATCH_ID4.equals(this.bill.m_Line.m_Line_Dtl.sBATCH_ID4)) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }
            if (this.modifyBatchAsyncTask != null) {
                this.modifyBatchAsyncTask.cancel(true);
            }
            this.modifyBatchAsyncTask = new ModifyBatchAsyncTask(this.bill.m_Line.m_Line_Dtl, 4, sBATCH_ID4);
            this.modifyBatchAsyncTask.execute();
        }
        catch(Exception exception) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            if(txtBATCH_ID4 != null)
                ControlUtil.editTextLostFocus(txtBATCH_ID4);
        }
    }

    /**
     * Sets the current detail's quantity to the typed absolute value. The value must be non-empty,
     * shorter than EpbConstant.QTY_MAX_LENGTH characters, parseable, not negative and not above
     * EpbConstant.QTY_MAX_VALUE. The line total must also stay within the source quantity. Unlike
     * the batch edits, it takes the bRunning lock, which ModifyQtyAsyncTask releases.
     */
    private void modifySTK_QTY() {
        if (bRunning)
            return;
        else
            bRunning = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        // Requires both a non-empty line list and at least one detail on the current line;
        // otherwise focus returns to the scan field.
        if(this.bill.m_Line_List.size() <= 0 || this.bill.m_Line.m_Line_Dtl_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            bRunning = false;
            return;
        }

        String sQty = txtSTK_QTY.getText().toString().trim();
        if("".equals(sQty)) {
            String sMsg = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            bRunning = false;
            return;
        }
        // The length check runs before parsing, so an overly long string is rejected without being
        // converted.
        if(sQty.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMsg = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            bRunning = false;
            return;
        }

        BigDecimal dQty;
        try { dQty = new BigDecimal(sQty); }
        catch (Exception exception) {
            String sMsg = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            bRunning = false;
            return;
        }

        // Zero passes this check; only negative values are refused.
        if(dQty.compareTo(BigDecimal.ZERO) < 0) {
            String sMsg = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            bRunning = false;
            return;
        }
        if(dQty.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMsg = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            bRunning = false;
            return;
        }

        BigDecimal dSTK_QTY = this.bill.m_Line.m_Line_Dtl.dSTK_QTY;
        // compareTo ignores scale, so typing "5.0" for a stored 5 counts as unchanged and sends no
        // request.
        if(dSTK_QTY.compareTo(dQty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            bRunning = false;
            return;
        }

        // Adds up every detail's quantity on the line through fDetail_Get2 rather than using the
        // line's dSTK_QTY, so the limit check reflects the detail rows themselves.
        int index = 0, cnt = this.bill.m_Line.m_Line_Dtl_List.size();
        BigDecimal dSumQty = BigDecimal.ZERO;
        while (index < cnt) {
            HH7_LINE_DTL dtl = this.bill.m_Line.fDetail_Get2(index);
            dSumQty = dSumQty.add(dtl.dSTK_QTY);
            index += 1;
        }

        // Replaces the current detail's share of the total with the new value. For example,
        // details 4 and 3 give a sum of 7; changing the 3 to 5 gives 7 - 3 + 5 = 9, which passes
        // when the source quantity is 10 and fails at 8.
        BigDecimal dTotalQty = dSumQty.subtract(this.bill.m_Line.m_Line_Dtl.dSTK_QTY).add(dQty); // dSumQty - dSTK_QTY + dQty;
        if(dTotalQty.compareTo(this.bill.m_Line.dSRC_STK_QTY) > 0) {
            // The limit is added to the message so the user can see the maximum allowed for the
            // line.
            String sMsg = getString(R.string.string_message_over_qty) + " [" + this.bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            bRunning = false;
            return;
        }

        if (this.modifyQtyAsyncTask != null) {
            this.modifyQtyAsyncTask.cancel(true);
        }
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(INPUT_TYPE_MODIFY, dQty);
        this.modifyQtyAsyncTask.execute();
    }

    private void setEnablement(boolean enabled) {
    }

    /**
     * Replaces the activity's main container with a StringFragment showing the message. The
     * transaction is added to the back stack, so Back returns to this screen.
     */
    private void showString(String sMsg) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sMsg);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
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
     * Saves a detail's new absolute quantity. bill.startModifyBATCH_STK_QTY(qty) supplies the SQL
     * statements, which are posted together to the "executes" endpoint. Only after the server
     * answers with status "S" does bill.completeModifyBATCH_STK_QTY() apply the change locally.
     * This two-step start/complete order keeps the in-memory bill unchanged when the server
     * refuses the update.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final int inputType;
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(int inputType, BigDecimal qty) {
            this.inputType = inputType;
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "executes";
                String[] sSqls = bill.startModifyBATCH_STK_QTY(qty);
                JSONObject sendJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                JSONArray jaSqls = new JSONArray();
                for(String sSql: sSqls) {
                    JSONObject joSql = new JSONObject();
                    joSql.put("sql", sSql);
                    // Each statement is numbered from 1 before it is appended, because the array
                    // length is read before put. Two statements are therefore sent as
                    // {"sql":...,"index":1} and {"sql":...,"index":2} inside data.sqls.
                    int index = jaSqls.length() + 1;
                    joSql.put("index", index);
                    jaSqls.put(joSql);
                }
                dataJson.put("sqls", jaSqls);
                sendJson.put("data", dataJson);
                String data = HttpClient.invoke(sURL, sendJson.toString());
                if (data != null && !"".equals(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = getString(R.string.string_message_no_return_network);
                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is visible for
            // the whole request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtInput = null;
            EditText txtInputBATCH_ID1 = null;
            EditText txtSTK_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // Any status other than "S", including the "F" produced locally for network
                // errors, shows the message and leaves bill unchanged. Focus goes back to the
                // field the request came from, chosen by inputType.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    if(inputType == INPUT_TYPE_SCAN1)
                        ControlUtil.editTextGetFocus(txtInput);
                    else if(inputType == INPUT_TYPE_SCAN2)
                        ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
                    else
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }

                //modifyQty
                if (bill.completeModifyBATCH_STK_QTY()) {
                    showInfo(null); //display
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The server accepted the statements but the local completion returned false,
                    // so the save-failure message is shown.
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    if(inputType == INPUT_TYPE_SCAN1)
                        ControlUtil.editTextGetFocus(txtInput);
                    else if(inputType == INPUT_TYPE_SCAN2)
                        ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
                    else
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if(inputType == INPUT_TYPE_SCAN1) {
                    if (txtInput != null)
                        ControlUtil.editTextGetFocus(txtInput);
                }
                else if(inputType == INPUT_TYPE_SCAN2) {
                    if (txtInputBATCH_ID1 != null)
                        ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
                }
                else {
                    if (txtSTK_QTY != null)
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }
            finally {
                setEnablement(true);
                bRunning = false;
            }
        }
    }

    /**
     * Inserts one new detail through the "newItemDtlHH7" endpoint, sending the detail as JSON
     * under data.lineDtl together with LINE_QTY_FLG "Y". On success the server's REC_KEY is stored
     * on the detail, the detail is added to the current line, and the line's quantities are raised
     * by its quantity.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final int inputType;
        private NewItemDtlAsyncTask(int inputType, HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
            this.inputType = inputType;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";
                JSONObject lineDtlJO = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                JSONObject sendJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                dataJson.put("lineDtl", lineDtlJO);
                dataJson.put("LINE_QTY_FLG", "Y");
                sendJson.put("data", dataJson);
                String data = HttpClient.invoke(sURL, sendJson.toString());
                if (data != null && !"".equals(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = getString(R.string.string_message_no_return_network);
                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);

                EditText txtBATCH_ID1_Dtl = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtBATCH_ID2_Dtl = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
                EditText txtBATCH_ID3_Dtl = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
                EditText txtBATCH_ID4_Dtl = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);

                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null); //display
                    if(txtInput != null)
                        ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // The key is read from data.REC_KEY of the reply. A reply without that object
                // throws, which the catch below reports, and in that case the detail is not added
                // to the line.
                String sData = EpbFunction.getString(((JSONObject)returnObject.object).getJSONObject("data").getString("REC_KEY"));
                lineDtl.sREC_KEY = sData;

                //add
                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);

                //modify stkqty
                bill.m_Line.dSTK_QTY = bill.m_Line.dSTK_QTY.add(lineDtl.dSTK_QTY);
                // The line's unit quantity is recomputed from the new stock total and dUOM_RATIO
                // through NumberUtil.divide1, with 2 as its last argument.
                bill.m_Line.dUOM_QTY = NumberUtil.divide1(bill.m_Line.dSTK_QTY, bill.m_Line.dUOM_RATIO, 2);

                showInfo(null); //display

                if(txtInput != null)
                    txtInput.setText("");

                // Scan inserts return focus to where the next scan is typed. Inserts from the New
                // button (INPUT_TYPE_MODIFY) focus the first batch field the line controls, so the
                // blank row can be filled in, or the scan field when no batch level is controlled.
                if(inputType == INPUT_TYPE_SCAN1) {
                    //add dtl
                    if (txtInput != null)
                        ControlUtil.editTextGetFocus(txtInput);
                }
                else if(inputType == INPUT_TYPE_SCAN2) {
                    //add dtl
                    if (txtInputBATCH_ID1 != null)
                        ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
                }
                else {
                    //add dtl or modify dtl
                    if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1_Dtl);
                    }
                    else if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2_Dtl);
                    }
                    else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3_Dtl);
                    }
                    else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4_Dtl);
                    }
                    else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            finally {
                setEnablement(true);
                bRunning = false;
            }
        }
    }

    /**
     * Deletes the current detail. bill.startDeleteBATCH() supplies the statements, which are sent
     * to the "executes" endpoint with the same 1-based numbering as the quantity update.
     * bill.completeDeleteBATCH() removes the detail from memory only after an "S" reply, and then
     * the screen is repainted.
     */
    private class DeleteItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;

        private DeleteItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "executes";
                String[] sSqls = bill.startDeleteBATCH();
                JSONObject sendJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                JSONArray jaSqls = new JSONArray();
                for(String sSql: sSqls) {
                    JSONObject joSql = new JSONObject();
                    joSql.put("sql", sSql);
                    int index = jaSqls.length() + 1;
                    joSql.put("index", index);
                    jaSqls.put(joSql);
                }
                dataJson.put("sqls", jaSqls);
                sendJson.put("data", dataJson);
                String data = HttpClient.invoke(sURL, sendJson.toString());
                if (data != null && !"".equals(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = getString(R.string.string_message_no_return_network);
                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // On failure the screen is repainted from the unchanged bill and focus returns to
                // the scan field.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null); //display
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                if (bill.completeDeleteBATCH()) {
                    showInfo(null); //display
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            finally {
                setEnablement(true);
                bRunning = false;
            }
        }
    }

    /**
     * Saves one changed batch ID of the current detail. bill.m_Line.startModifyBATCH_ID(batchType,
     * value) supplies a single SQL statement, which is sent as data.sql to the "execute" endpoint.
     * bill.m_Line.completeModifyBATCH_ID applies the value locally after an "S" reply.
     */
    private class ModifyBatchAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        private final String value;

        /**
         * Only the values 1 to 4 have a focus branch in onPostExecute; any other value leaves
         * focus where it is.
         */
        private final int batchType; //1:batch_id1; 2:batch_id2; 3:batch_id3; 4:batch_id4

        private ModifyBatchAsyncTask(HH7_LINE_DTL lineDtl, int batchType, String sValue) {
            this.lineDtl = lineDtl;
            this.batchType = batchType;
            this.value = sValue;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "execute";
                String sSql = bill.m_Line.startModifyBATCH_ID(batchType, value);
                JSONObject sendJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                dataJson.put("sql", sSql);
                sendJson.put("data", dataJson);
                String data = HttpClient.invoke(sURL, sendJson.toString());
                if (data != null && !"".equals(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = getString(R.string.string_message_no_return_network);
                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtBATCH_ID1 = null;
            EditText txtBATCH_ID2 = null;
            EditText txtBATCH_ID3 = null;
            EditText txtBATCH_ID4 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
                txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
                txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);

                // A failed save keeps focus in the batch field that was edited, so the user can
                // correct the value and press Enter again.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    if(batchType == 1)
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    else if(batchType == 2)
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    else if(batchType == 3)
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    else if(batchType == 4)
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    return;
                }

                //modify batch id
                if (bill.m_Line.completeModifyBATCH_ID(batchType, value)) {
                    showInfo(null); //display
                    if(batchType == 1) {
                        if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID2);
                        }
                        else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID3);
                        }
                        else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if(batchType == 2) {
                        if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID3);
                        }
                        else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if(batchType == 3) {
                        if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if(batchType == 4)
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    if(batchType == 1)
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    else if(batchType == 2)
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    else if(batchType == 3)
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    else if(batchType == 4)
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    return;
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if(batchType == 1) {
                    if(txtBATCH_ID1 != null)
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                }
                else if(batchType == 2) {
                    if(txtBATCH_ID2 != null)
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                }
                else if(batchType == 3) {
                    if(txtBATCH_ID3 != null)
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                }
                else if(batchType == 4) {
                    if(txtBATCH_ID4 != null)
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                return;
            }
            finally {
                // This task is started by the batch edits, which never set bRunning. Clearing it
                // here still releases the lock of any scan that finished in the meantime.
                setEnablement(true);
                bRunning = false;
            }
        }
    }

}
