/*
 * Lets an operator view and edit the batch detail records under the current line of a pick-check
 * bill, one detail at a time, on a handheld screen. A scan or key press in the input field either
 * matches a batch already on the line or queries inventory on the server, and a new detail is
 * created on the server before it joins the line's list. Edits to batch fields, REF1 and quantity
 * are sent as SQL built by the bill or line, and the matching complete method is called only after
 * the server answers with status S. Every path shares the bill object, whose current line and
 * current detail act as a cursor that the navigation buttons move and that showInfo redraws after
 * each change. Leaving through the back button is refused while any detail still has a quantity of
 * zero or less.
 */
package com.bririren.epb_handheld.batchpickcheck;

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
 * Serves as the click listener for the navigation and action buttons and as the LovBatchInterface
 * callback that receives the batch picked in LovBatchFragment. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
public class BatchPickcheckEditBatchFragment extends Fragment
        implements View.OnClickListener, LovBatchInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Store that filters both the inventory query and the batch list of values. It is one of only
     * two values written to the saved state, so it survives recreation while the store name and
     * warehouse fields next to it do not.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * Bundle key under which bill is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * Every handler reads the bill's current line (m_Line), that line's detail list
     * (m_Line_Dtl_List) and its current detail (m_Line_Dtl), so changing which detail is current
     * changes what every later edit applies to. It is set by newInstance or restored in onCreate.
     */
    private HH7_MAS bill;

    /**
     * Supplies the server base URL (m_epbSetting.m_url) for every request and the user's
     * organisation id for the inventory query. newInstance sets it, and onCreate replaces it with
     * the activity's application object.
     */
    private EpbApplication epbApplication;

    private String mParam1;
    private String mParam2;

    /**
     * Host activity captured in onAttach and cleared in onDetach; onButtonPressed is the only
     * caller.
     */
    private OnFragmentInteractionListener mListener;

    public BatchPickcheckEditBatchFragment() {
    }

    /**
     * Receives the combination chosen in the batch list of values. If the line's findBATCH_ID
     * already matches the four batch ids and the SRN id, the method only redraws and stops.
     * Otherwise it builds a zero-quantity detail that carries the chosen ids plus the line's unit
     * and control flags, and creates it on the server.
     */
    @Override
    public void onLovBatchComplete(String sLOV_TYPE, String sBATCH_ID1, String sBATCH_ID2, String sBATCH_ID3, String sBATCH_ID4, String sSRN_ID) {

        try {
            if(bill.m_Line.findBATCH_ID(sBATCH_ID1,sBATCH_ID2,sBATCH_ID3,sBATCH_ID4,sSRN_ID)){
                // The redraw is skipped while the fragment has no activity, because showInfo(null)
                // finds every view through getActivity().
                if (getActivity() != null)
                    showInfo(null);
                return;
            }


            HH7_LINE_DTL recDtl = new HH7_LINE_DTL();
            recDtl.sMAIN_REC_KEY = bill.sREC_KEY;
            recDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
            // The line number is one past the current count; a line with three details gives the
            // new one 4.
            recDtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size() + 1;
            recDtl.dSTK_QTY = BigDecimal.ZERO;
            recDtl.sUOM_ID = bill.m_Line.sUOM_ID;
            recDtl.sUOM = bill.m_Line.sUOM;
            recDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
            recDtl.dUOM_QTY = BigDecimal.ZERO;
            recDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
            recDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
            recDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
            recDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
            recDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;


            recDtl.sBATCH_ID1 = sBATCH_ID1;
            recDtl.sBATCH_ID2 = sBATCH_ID2;
            recDtl.sBATCH_ID3 = sBATCH_ID3;
            recDtl.sBATCH_ID4 = sBATCH_ID4;
            recDtl.sSRN_ID = sSRN_ID;


            // Cancelling a held task of the same kind makes AsyncTask call onCancelled instead of
            // onPostExecute, so only the newest create updates the list and the screen. Passing
            // true as bSelect returns focus to the input field afterwards.
            if (newItemDtlAsyncTask != null) {
                newItemDtlAsyncTask.cancel(true);
            }
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(true, recDtl);
            newItemDtlAsyncTask.execute();


        } catch (Exception ex) {
        }
    }

    /**
     * Creates the fragment with an empty arguments bundle and sets the app code, type, application
     * and bill directly on the instance. Only bill and the store id are later written to saved
     * state, so the other values set here exist only on this instance.
     */
    public static BatchPickcheckEditBatchFragment newInstance(String sAPP_CODE,String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        BatchPickcheckEditBatchFragment fragment = new BatchPickcheckEditBatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * Holds one reference per request kind. Each caller cancels the held task of its kind before
     * starting a new one, so at most one request of each kind is live.
     */
    private FindBATCH_ID1AsyncTask findBATCH_ID1AsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;

    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;
    private ModifyBatchRef1AsyncTask modifyBatchRef1AsyncTask = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is taken from the activity, so the fragment must already be
        // attached when this runs.
        epbApplication = (EpbApplication) getActivity().getApplication();

        // On recreation, bill and the store id are read back from what onSaveInstanceState wrote.
        // A missing store id falls back to the current field value.
        if (savedInstanceState != null) {
            sSTORE_ID = savedInstanceState.getString("sSTORE_ID", sSTORE_ID);
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires every field and button, then fills the fields from bill.
        View view = inflater.inflate(R.layout.batchpickcheck_fragment_edit_batch, container, false);

        // The input field receives scanned or typed batch ids. Select-all on focus lets a new scan
        // replace the previous text, and the field takes the initial focus.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // The editor action covers the soft keyboard's Done and Send and an Enter release reported
        // through the editor. The key listener below covers an Enter release delivered as a plain
        // key event. Both routes end in findBATCH_ID1 and return true, which consumes the event.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    findBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    findBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        // Stock id, unit and source quantity are shown but cannot be edited; showInfo fills them
        // from the line, not from the detail.
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);


        // Enter or Done in the quantity field submits the typed value through modifySTK_QTY, which
        // validates it before any server call.
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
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


        // Each batch field, and the SRN field below, submits its own value on Enter or Done
        // through the matching modify method. That method either moves focus along when the value
        // is unchanged or sends an update for that single field.
        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        txtBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        EditText txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        txtBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        EditText txtBATCH_ID3 = (EditText) view.findViewById(R.id.txtBATCH_ID3);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        txtBATCH_ID3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyBATCH_ID3();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_ID3();
                    return true;
                }
                return false;
            }
        });

        EditText txtBATCH_ID4 = (EditText) view.findViewById(R.id.txtBATCH_ID4);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        txtBATCH_ID4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyBATCH_ID4();
                    return true;
                }
                return false;
            }
        });
        txtBATCH_ID4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_ID4();
                    return true;
                }
                return false;
            }
        });

        EditText txtSRN_ID = (EditText) view.findViewById(R.id.txtSRN_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        txtSRN_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifySRN_ID();
                    return true;
                }
                return false;
            }
        });
        txtSRN_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifySRN_ID();
                    return true;
                }
                return false;
            }
        });

        // REF1 submits through modifyBATCH_REF1. showInfo enables this field only while a current
        // detail exists.
        EditText txtREF1 = (EditText) view.findViewById(R.id.txtREF1);
        txtREF1.setSelectAllOnFocus(true);
        txtREF1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)
                        || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyBATCH_REF1();
                    return true;
                }
                return false;
            }
        });
        txtREF1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_REF1();
                    return true;
                }
                return false;
            }
        });

        // All buttons share this fragment's onClick, which dispatches on the view id.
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

        Button btnBATCH = (Button) view.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);

        // The inflated view is passed because it is not yet attached to the activity, so
        // getActivity().findViewById could not find its children at this point.
        showInfo(view);
        return view;
    }

    /**
     * Writes bill as a Serializable together with the store id. These are exactly the two values
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(KEY_BILL, bill);
        savedInstanceState.putString("sSTORE_ID", sSTORE_ID);
    }

    /**
     * Forwards a Uri to the host while one is attached; after onDetach the listener is null and
     * the call is skipped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * OnFragmentInteractionListener.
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
     * Routes each button by view id to its handler; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnFirst:
                first();
                break;
            case R.id.btnPrevious:
                previous();
                break;
            case R.id.btnNext:
                next();
                break;
            case R.id.btnLast:
                last();
                break;
            case R.id.btnNew:
                newBatch();
                break;
            case R.id.btnDelete:
                deleteBatch();
                break;
            case R.id.btnBATCH:
                batch();
                break;
        }
    }


    /**
     * Refuses to leave while any detail of the current line has a quantity of zero or less. It
     * scans the details in list order, stops at the first one that qualifies, redraws and shows
     * the qty-zero message anchored to the input field. For example, quantities 2, 0 and 5 stop at
     * the second detail. The back stack is popped only when no detail qualifies, which includes an
     * empty detail list.
     */
    private void back() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        String sErr = "";

        int iRowCount = bill.m_Line.m_Line_Dtl_List.size();
        for (int iRow=0;iRow < iRowCount;iRow++){
            HH7_LINE_DTL recDtl = bill.m_Line.fDetail_Get2(iRow);
            if ((recDtl.dSTK_QTY.compareTo(BigDecimal.ZERO)) <= 0) {
                // move to the detail with no quantity before showing the message
                bill.m_Line.fDetail_GetDtl(iRow);
                showInfo(null);
                sErr = getString(R.string.string_message_qty_zero2);
                MessageUtil.showInfoMessage(getActivity(),sErr,txtInput);
                return;
            }

        }

        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation handlers share one pattern. Without a current line they do nothing;
     * otherwise they call the line's positioning method and redraw, so the index label and fields
     * follow the new current detail.
     */
    private void first() {

        if (null == bill.m_Line) return;
        bill.m_Line.fDetail_GetDtl_First();
        showInfo(null);
    }

    private void previous() {

        if (null == bill.m_Line) return;
        bill.m_Line.fDetail_GetDtl_Previous();
        showInfo(null);
    }

    private void next() {

        if (null == bill.m_Line) return;
        bill.m_Line.fDetail_GetDtl_Next();
        showInfo(null);
    }

    private void last() {

        if (null == bill.m_Line) return;
        bill.m_Line.fDetail_GetDtl_Last();
        showInfo(null);
    }

    /**
     * Adds a detail with no batch ids and with zero stock and unit quantities. Unit, unit ratio
     * and the five control flags are copied from the current line. Without a current line it only
     * refocuses the input field. The create goes through NewItemDtlAsyncTask with bSelect true, so
     * the detail joins the list only after the server returns its record key.
     */
    private void newBatch() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if (null == bill.m_Line) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            HH7_LINE_DTL recDtl = new HH7_LINE_DTL();
            recDtl.sMAIN_REC_KEY = bill.sREC_KEY;
            recDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
            recDtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size() + 1;
            recDtl.dSTK_QTY = BigDecimal.ZERO;
            recDtl.sUOM_ID = bill.m_Line.sUOM_ID;
            recDtl.sUOM = bill.m_Line.sUOM;
            recDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
            recDtl.dUOM_QTY = BigDecimal.ZERO;
            recDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
            recDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
            recDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
            recDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
            recDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;

            if (newItemDtlAsyncTask != null) {
                newItemDtlAsyncTask.cancel(true);
            }
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(true, recDtl);
            newItemDtlAsyncTask.execute();
        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Requires both a current line and a current detail. The delete statements come from
     * bill.startDeleteBATCH inside DeleteItemDtlAsyncTask, and bill.completeDeleteBATCH is called
     * only after the server reports success.
     */
    private void deleteBatch() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            if (null == bill.m_Line || null == bill.m_Line.m_Line_Dtl) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            if (deleteItemDtlAsyncTask != null) {
                deleteItemDtlAsyncTask.cancel(true);
            }
            deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(bill.m_Line.m_Line_Dtl);
            deleteItemDtlAsyncTask.execute();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Opens LovBatchFragment in the activity's container with this fragment as the callback, the
     * store id, and the line's stock id and five attributes. Adding the transaction to the back
     * stack lets the user return here, and a chosen entry comes back through onLovBatchComplete.
     */
    private void batch() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            if (null == bill.m_Line) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            LovBatchFragment lovBatchFragment = LovBatchFragment.newInstance(this,epbApplication,"BATCH",sSTORE_ID,
                    bill.m_Line.sSTK_ID,bill.m_Line.sSTKATTR1,bill.m_Line.sSTKATTR2,bill.m_Line.sSTKATTR3,bill.m_Line.sSTKATTR4,bill.m_Line.sSTKATTR5,"");
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.batchpickcheckActivityRelativeLayout, lovBatchFragment, "lovBatchFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }



    /**
     * Redraws every label and field from bill in two phases. First everything is cleared; then
     * line-level values are filled when a current line exists, and detail-level values are filled
     * when a current detail also exists. With a non-null view, children are looked up in that view
     * for use before attachment; with null, the activity is searched.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;

        EditText edtSTK_ID;
        EditText edtBATCH_ID1;
        EditText edtBATCH_ID2;
        EditText edtBATCH_ID3;
        EditText edtBATCH_ID4;
        EditText edtSRN_ID;
        EditText edtREF1;
        EditText edtSTK_QTY;
        EditText edtSRC_STK_QTY;
        EditText edtUOM_ID;

        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

            edtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            edtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
            edtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
            edtBATCH_ID3 = (EditText) view.findViewById(R.id.txtBATCH_ID3);
            edtBATCH_ID4 = (EditText) view.findViewById(R.id.txtBATCH_ID4);
            edtSRN_ID = (EditText) view.findViewById(R.id.txtSRN_ID);
            edtREF1 = (EditText) view.findViewById(R.id.txtREF1);
            edtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            edtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            edtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            edtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            edtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            edtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            edtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            edtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            edtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);
            edtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
            edtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            edtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            edtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
        }

        // Labels are set directly, while edit texts are cleared and filled through posted
        // Runnables. Posts on a view run in the order they are queued, so each fill queued further
        // down runs after the clear queued here and the filled value is the one left showing.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");


        final EditText txtSTK_ID = edtSTK_ID;
        edtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_ID.setText("");
            }
        });

        final EditText txtBATCH_ID1 = edtBATCH_ID1;
        edtBATCH_ID1.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID1.setText("");
            }
        });

        final EditText txtBATCH_ID2 = edtBATCH_ID2;
        edtBATCH_ID2.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID2.setText("");
            }
        });

        final EditText txtBATCH_ID3 = edtBATCH_ID3;
        edtBATCH_ID3.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID3.setText("");
            }
        });

        final EditText txtBATCH_ID4 = edtBATCH_ID4;
        edtBATCH_ID4.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID4.setText("");
            }
        });

        final EditText txtSRN_ID = edtSRN_ID;
        edtSRN_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSRN_ID.setText("");
            }
        });

        // REF1 starts disabled on every redraw. It is re-enabled further down only when a current
        // detail exists and the detail list is not empty; quantity, by contrast, is always
        // enabled.
        ControlUtil.setEditTextEnable(edtREF1,false);
        final EditText txtREF1 = edtREF1;
        edtREF1.post(new Runnable() {
            @Override
            public void run() {
                txtREF1.setText("");
            }
        });


        final EditText txtSTK_QTY = edtSTK_QTY;
        edtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_QTY.setText("");
            }
        });
        ControlUtil.setEditTextEnable(edtSTK_QTY,true);

        final EditText txtSRC_STK_QTY = edtSRC_STK_QTY;
        edtSRC_STK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSRC_STK_QTY.setText("");
            }
        });

        final EditText txtUOM_ID = edtUOM_ID;
        edtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID.setText("");
            }
        });


        if (bill != null && bill.m_Line != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows the bill's picked total over its source total, for example "7/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows the 1-based position of the current detail over the list size. The int
            // addition happens before string concatenation, so the third of five details reads
            // "3/5". If the current detail is not found in the list, indexOf gives -1 and the
            // label reads "0/5".
            lblINDEX.setText(bill.m_Line.m_Line_Dtl_List.indexOf(bill.m_Line.m_Line_Dtl) + 1 + "/" + bill.m_Line.m_Line_Dtl_List.size());


            edtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });

            edtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Shows line-level quantity over line-level source quantity; the quantity
                    // field below shows only the current detail's quantity.
                    txtSRC_STK_QTY.setText(bill.m_Line.dSTK_QTY.toString() + "/" + bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            edtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });

        }

        // Detail fields are filled only when a current detail exists; otherwise they stay empty
        // from the clearing phase.
        if (bill != null && bill.m_Line != null && bill.m_Line.m_Line_Dtl != null) {

            if (bill.m_Line.m_Line_Dtl_List.size() > 0){
                ControlUtil.setEditTextEnable(edtREF1,true);
            }
            edtBATCH_ID1.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID1.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
                }
            });
            edtBATCH_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
                }
            });
            edtBATCH_ID3.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID3.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID3);
                }
            });
            edtBATCH_ID4.post(new Runnable() {
                @Override
                public void run() {
                    txtBATCH_ID4.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID4);
                }
            });
            edtSRN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSRN_ID.setText(bill.m_Line.m_Line_Dtl.sSRN_ID);
                }
            });
            edtREF1.post(new Runnable() {
                @Override
                public void run() {
                    txtREF1.setText(bill.m_Line.m_Line_Dtl.sREF1);
                }
            });

            edtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
                }
            });

        }
    }

    /**
     * Handles a value entered in the input field. An empty entry only moves focus: to quantity
     * when a current detail exists, otherwise back to the input. A non-empty value is first
     * matched with the line's findBATCH_ID1; on a match the input is cleared, the screen redrawn
     * and focus moved to quantity with no server call. Only unmatched values start the inventory
     * lookup.
     */
    private void findBATCH_ID1() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String sBATCH_ID1 = txtInput.getText().toString().trim();
            if ("".equals(sBATCH_ID1)) {
                if (null == bill.m_Line || null == bill.m_Line.m_Line_Dtl) {
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }
            }

            if (bill.m_Line.findBATCH_ID1(sBATCH_ID1)) {
                txtInput.setText("");
                showInfo(null);
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }

            // The typed value stays in the input field during the lookup. It is cleared only when
            // the follow-up create succeeds, so a failed scan remains there for retry.
            if (findBATCH_ID1AsyncTask != null) {
                findBATCH_ID1AsyncTask.cancel(true);
            }
            findBATCH_ID1AsyncTask = new FindBATCH_ID1AsyncTask(sSTORE_ID, sBATCH_ID1);
            findBATCH_ID1AsyncTask.execute();

        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Submits a new first batch id for the current detail. With no line, or an empty detail list,
     * the field is cleared and focus returns to the input. A blank value keeps focus here. A
     * changed value is sent by ModifyBatchAsyncTask with batch type 1.
     */
    private void modifyBATCH_ID1() {
        EditText txtBATCH_ID1 = null;

        try {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);
            if (null == bill.m_Line || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID1.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID1 = txtBATCH_ID1.getText().toString().trim();
            if ("".equals(sBATCH_ID1)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            }

            // An unchanged value sends nothing and moves focus forward to the first field whose
            // flag is "Y", checking batch 2, 3, 4, then SRN, else quantity. For example, with only
            // the batch 3 flag set, focus skips batch 2. A null stored id never equals the text,
            // so the value is sent.
            if (sBATCH_ID1.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID1)) {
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
                return;
            }


            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 1, sBATCH_ID1);
            modifyBatchAsyncTask.execute();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            if (txtBATCH_ID1 != null) {
                ControlUtil.editTextLostFocus(txtBATCH_ID1);
            }
        }
    }

    /**
     * Same flow as the first batch id, using batch type 2. Its forward focus chain starts at batch
     * 3, because the chain only moves toward later fields.
     */
    private void modifyBATCH_ID2() {
        EditText txtBATCH_ID2 = null;

        try {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);
            if (null == bill.m_Line || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID2.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID2 = txtBATCH_ID2.getText().toString().trim();
            if ("".equals(sBATCH_ID2)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                return;
            }

            if (sBATCH_ID2.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID2)) {
                if ("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                } else if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }


            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 2, sBATCH_ID2);
            modifyBatchAsyncTask.execute();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            if (txtBATCH_ID2 != null) {
                ControlUtil.editTextLostFocus(txtBATCH_ID2);
            }
        }
    }

    /**
     * Same flow using batch type 3. The forward chain checks batch 4, then SRN, and otherwise
     * lands on quantity.
     */
    private void modifyBATCH_ID3() {
        EditText txtBATCH_ID3 = null;

        try {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);
            if (null == bill.m_Line || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID3.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID3 = txtBATCH_ID3.getText().toString().trim();
            if ("".equals(sBATCH_ID3)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID3);
                return;
            }

            if (sBATCH_ID3.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID3)) {
                if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }


            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 3, sBATCH_ID3);
            modifyBatchAsyncTask.execute();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            if (txtBATCH_ID3 != null) {
                ControlUtil.editTextLostFocus(txtBATCH_ID3);
            }
        }
    }

    /**
     * Same flow using batch type 4. The forward chain checks only the SRN flag before falling back
     * to quantity.
     */
    private void modifyBATCH_ID4() {
        EditText txtBATCH_ID4 = null;

        try {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            EditText txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);
            if (null == bill.m_Line || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtBATCH_ID4.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sBATCH_ID4 = txtBATCH_ID4.getText().toString().trim();
            if ("".equals(sBATCH_ID4)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID4);
                return;
            }

            if (sBATCH_ID4.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID4)) {
                if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }


            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 4, sBATCH_ID4);
            modifyBatchAsyncTask.execute();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            if (txtBATCH_ID4 != null) {
                ControlUtil.editTextLostFocus(txtBATCH_ID4);
            }
        }
    }

    /**
     * Same flow for the SRN id using batch type 5. Because SRN is the last controlled field, an
     * unchanged value goes straight to quantity.
     */
    private void modifySRN_ID() {
        EditText txtSRN_ID = null;

        try {
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            EditText txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            EditText txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
            EditText txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);
            if (null == bill.m_Line || bill.m_Line.m_Line_Dtl_List.size() == 0) {
                txtSRN_ID.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            String sSRN_ID = txtSRN_ID.getText().toString().trim();
            if ("".equals(sSRN_ID)) {
                ControlUtil.editTextGetFocus(txtSRN_ID);
                return;
            }

            if (sSRN_ID.equals(bill.m_Line.m_Line_Dtl.sSRN_ID)) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }


            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 5, sSRN_ID);
            modifyBatchAsyncTask.execute();


        } catch (Exception ex) {
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            if (txtSRN_ID != null) {
                ControlUtil.editTextLostFocus(txtSRN_ID);
            }
        }
    }

    /**
     * Unlike the batch ids, REF1 is not trimmed and may be empty; an empty value is compared and
     * sent like any other. With no line or no details, or when the value is unchanged, focus
     * returns to the input without a call. Otherwise ModifyBatchRef1AsyncTask sends the value.
     */
    private void modifyBATCH_REF1() {

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
        if (null == bill.m_Line || bill.m_Line.m_Line_Dtl_List.size() == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sREF1 = txtREF1.getText().toString();
        // If the stored REF1 is null, equals is false even for an empty field, so the value is
        // sent.
        if (sREF1.equals(bill.m_Line.m_Line_Dtl.sREF1)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }


        if (modifyBatchRef1AsyncTask != null) {
            modifyBatchRef1AsyncTask.cancel(true);
        }
        modifyBatchRef1AsyncTask = new ModifyBatchRef1AsyncTask(sREF1);
        modifyBatchRef1AsyncTask.execute();


    }


    /**
     * Validates the typed quantity in a fixed order, and each failure shows a message with focus
     * kept on the quantity field. The order is: required, text length below
     * EpbConstant.QTY_MAX_LENGTH, parseable as BigDecimal, not negative, not above
     * EpbConstant.QTY_MAX_VALUE. Zero passes here, although back later refuses to leave while a
     * detail holds zero.
     */
    private void modifySTK_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        // The guard requires both the bill's line list and the current line's detail list to be
        // non-empty.
        if (bill.m_Line_List.size() <= 0 || bill.m_Line.m_Line_Dtl_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        String sErr = "";
        if ("".equals(sSTK_QTY)) {
            sErr = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(),sErr,txtSTK_QTY);
            return;
        }
        // The length check runs on the raw text before parsing, so an overly long entry is
        // rejected without building a BigDecimal.
        if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            sErr = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(),sErr,txtSTK_QTY);
            return;
        }

        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        } catch (Exception ex) {
            sErr = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(),sErr,txtSTK_QTY);
            return;
        }
        if ((dSTK_QTY.compareTo(BigDecimal.ZERO)) < 0) {
            sErr = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(),sErr,txtSTK_QTY);
            return;
        }
        if ((dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE)) > 0) {
            sErr = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(),sErr,txtSTK_QTY);
            return;
        }
        // compareTo is used rather than equals, so "5" and "5.00" count as unchanged and no call
        // is made.
        if ((bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(dSTK_QTY)) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // Sums every detail's quantity, including the current one, so the check below subtracts
        // the current detail's old quantity and adds the new value. Example: details 4, 3
        // (current) and 2 sum to 9 against a source of 10. Entering 5 gives 9 - 3 + 5 = 11 and is
        // refused with the source quantity in the message. Entering 4 gives exactly 10 and passes,
        // because only a total above the source fails.
        BigDecimal dPICK_STK_QTY = BigDecimal.ZERO;
        int iRowCount = bill.m_Line.m_Line_Dtl_List.size();
        for (int iRow=0;iRow < iRowCount;iRow++){
            HH7_LINE_DTL recDtl = bill.m_Line.fDetail_Get2(iRow);
            dPICK_STK_QTY = dPICK_STK_QTY.add(recDtl.dSTK_QTY);
        }


        // the new total over all details may not exceed the source quantity
        if ((dPICK_STK_QTY.subtract(bill.m_Line.m_Line_Dtl.dSTK_QTY).add(dSTK_QTY).compareTo(bill.m_Line.dSRC_STK_QTY)) > 0) {
            String sTitle = getString(R.string.string_information);
            sErr = getString(R.string.string_message_over_qty) +" ["+bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(),sErr,txtSTK_QTY);
            return;
        }


        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // If an earlier quantity update is still held, cancelling it means its onPostExecute never
        // runs, so only this value is applied to the screen.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        modifyQtyAsyncTask.execute();


    }


    /**
     * Shows a StringFragment with the given text in the activity's container, on the back stack so
     * that back returns here.
     */
    private void showString(String sSTRING) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication,sSTRING);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.batchpickcheckActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean b) {
    }


    /**
     * Contract the host activity must implement; onAttach throws when it is missing.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Looks up inventory for a first batch id not yet on the line and, when found, creates a
     * detail for it. The store and batch id are captured at construction, while the stock id and
     * attributes are read from bill.m_Line in the background.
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
            try {


                // Selects inventory rows for the user's organisation, the given store, the line's
                // stock id and attributes, and the typed first batch id, returning a stored '*' as
                // an empty string and ordering by original in-date. Each value has its single
                // quotes doubled before it goes inside a quoted literal, and nvl compares against
                // '*' when a literal is null.
                String sURL = epbApplication.m_epbSetting.m_url + "getData";
                String sSQL = "select STK_QTY,case when BATCH_ID1='*' then '' else BATCH_ID1 end as BATCH_ID1,case when BATCH_ID2='*' then '' else BATCH_ID2 end as BATCH_ID2,case when BATCH_ID3='*' then '' else BATCH_ID3 end as BATCH_ID3,case when BATCH_ID4='*' then '' else BATCH_ID4 end as BATCH_ID4,case when SRN_ID='*' then '' else SRN_ID end as SRN_ID,to_char(ORI_IN_DATE,'YYYY-MM-DD') as ORI_IN_DATE from INVQTY" +
                        " where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("\'", "\'\'") + "'" +
                        " and STORE_ID = '" + sSTORE_ID.replaceAll("\'", "\'\'") + "'" +
                        " and STK_ID = '" + bill.m_Line.sSTK_ID.replaceAll("\'", "\'\'") + "'" +
                        " and STKATTR1 = nvl('" + bill.m_Line.sSTKATTR1.replaceAll("\'", "\'\'") + "','*')" +
                        " and STKATTR2 = nvl('" + bill.m_Line.sSTKATTR2.replaceAll("\'", "\'\'") + "','*')" +
                        " and STKATTR3 = nvl('" + bill.m_Line.sSTKATTR3.replaceAll("\'", "\'\'") + "','*')" +
                        " and STKATTR4 = nvl('" + bill.m_Line.sSTKATTR4.replaceAll("\'", "\'\'") + "','*')" +
                        " and STKATTR5 = nvl('" + bill.m_Line.sSTKATTR5.replaceAll("\'", "\'\'") + "','*')" +
                        " and BATCH_ID1 = nvl('" + sBATCH_ID1.replaceAll("\'", "\'\'") + "','*')" +
                        " order by ORI_IN_DATE";


                // The request body has the shape {"data":{"sql":...}} and is posted to getData.
                // The reply carries status and message and, on success, the rows under data.item.
                JSONObject jAddData = new JSONObject();
                JSONObject jObject = new JSONObject();
                jAddData.put("sql", sSQL);
                jObject.put("data", jAddData);


                String sResult = HttpClient.invoke(sURL, jObject.toString());
                // The background step never throws. A null or empty reply becomes status F with
                // the network message. A parsed reply keeps its status and message, with the whole
                // JSON in object. Any Throwable becomes status F with its message. onPostExecute
                // treats only status "S" as success.
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    String s1 =getString(R.string.string_message_no_return_network);
                    epbReturnObject.message = s1;
                    return epbReturnObject;
                }
                // getString throws when status or message is missing from the reply, and the catch
                // below turns that into status F.
                JSONObject jsonObject = new JSONObject(sResult);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        /**
         * Shows the progress dialog on the UI thread before the request starts; onPostExecute
         * dismisses it, including on its catch path.
         */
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
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);


                // Any non-S status, whether from the server or from the background fallbacks, is
                // shown as a toast and focus returns to the input.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                // A reply without data.item makes getJSONObject or getJSONArray throw. The catch
                // then shows the exception message and the line stays unchanged.
                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONArray itemArray = dataObject.getJSONArray("item");
                // No matching inventory row: the item-not-found message is shown and the line is
                // left unchanged.
                if (itemArray.length() < 1) {
                    String sMessage = getString(R.string.string_message_no_find_item);
                    Toast toast = Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // Only the first row is used, which by the query's ordering has the earliest
                // original in-date. Missing columns default to empty strings.
                JSONObject dataRow = itemArray.getJSONObject(0);
                final String sBATCH_ID1 = dataRow.optString("BATCH_ID1", "");
                final String sBATCH_ID2 = dataRow.optString("BATCH_ID2", "");
                final String sBATCH_ID3 = dataRow.optString("BATCH_ID3", "");
                final String sBATCH_ID4 = dataRow.optString("BATCH_ID4", "");
                final String sSRN_ID = dataRow.optString("SRN_ID", "");


                // The new detail is built like the one in newBatch, but it carries the batch ids
                // and SRN id of the found row.
                final HH7_LINE_DTL recDtl = new HH7_LINE_DTL();
                recDtl.sMAIN_REC_KEY = bill.sREC_KEY;
                recDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                recDtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size() + 1;
                recDtl.dSTK_QTY = BigDecimal.ZERO;
                recDtl.sUOM_ID = bill.m_Line.sUOM_ID;
                recDtl.sUOM = bill.m_Line.sUOM;
                recDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                recDtl.dUOM_QTY = BigDecimal.ZERO;
                recDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
                recDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
                recDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
                recDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
                recDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;


                recDtl.sBATCH_ID1 = sBATCH_ID1;
                recDtl.sBATCH_ID2 = sBATCH_ID2;
                recDtl.sBATCH_ID3 = sBATCH_ID3;
                recDtl.sBATCH_ID4 = sBATCH_ID4;
                recDtl.sSRN_ID = sSRN_ID;


                if (newItemDtlAsyncTask != null) {
                    newItemDtlAsyncTask.cancel(true);
                }
                // With bSelect false, the create's completion moves focus to the first field whose
                // control flag is "Y" instead of back to the input.
                newItemDtlAsyncTask = new NewItemDtlAsyncTask(false, recDtl);
                newItemDtlAsyncTask.execute();


            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }


    /**
     * Creates one detail on the server. After success it stores the returned record key on the
     * detail and adds it to the current line's list. bSelect decides focus afterwards: true
     * returns to the input, false moves to the first field whose flag is "Y", in the order batch 1
     * to 4, SRN, else input.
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
            try {


                // The detail is converted by HH7_LINE_DTL.getItemDtlJson and posted as
                // data.lineDtl to newItemDtlHH7.
                String sURL = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";
                JSONObject joLineDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);

                JSONObject jAddData = new JSONObject();
                JSONObject jObject = new JSONObject();
                jAddData.put("lineDtl", joLineDtl);
                jObject.put("data", jAddData);


                String sResult = HttpClient.invoke(sURL, jObject.toString());
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    String s1 = getString(R.string.string_message_no_return_network);
                    epbReturnObject.message = s1;
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(sResult);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                final EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                final EditText txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
                final EditText txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
                final EditText txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
                final EditText txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);

                // On failure the detail is never added, and the redraw shows the unchanged current
                // state.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    showInfo(null);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }

                JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                JSONObject dataObject = jsonObject.getJSONObject("data");
                // getString throws when REC_KEY is missing, which lands in the catch before the
                // add. A detail therefore reaches the list only together with a server key.
                String REC_KEY = EpbFunction.getString(dataObject.getString("REC_KEY"));
                lineDtl.sREC_KEY = REC_KEY;
                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);

                showInfo(null);
                // The input is cleared only after a successful create, so a failed scan stays in
                // the field.
                if (txtInput != null) {
                    txtInput.setText("");
                }

                if(bSelect){
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    // For example, a line whose only "Y" flag is SRN sends focus straight to the
                    // SRN field.
                    if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    } else if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    } else if ("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    } else if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                return;
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current detail around a single server call. bill.startDeleteBATCH builds the
     * statements in the background, and bill.completeDeleteBATCH is called only after status S. A
     * false result from the complete call is reported as a save failure.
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
                String aSQL[] = bill.startDeleteBATCH();


                JSONObject jAddData = new JSONObject();
                JSONObject jObject = new JSONObject();

                // Statements are sent to executes as data.sqls, each entry holding the SQL and a
                // 1-based index; two statements go out with indexes 1 and 2.
                JSONArray sqlJsonArray = new JSONArray();
                for (int iIndex = 0; iIndex < aSQL.length; iIndex++) {
                    JSONObject sqlJSONObject = new JSONObject();
                    sqlJSONObject.put("sql", aSQL[iIndex]);
                    sqlJSONObject.put("index", (iIndex + 1));
                    sqlJsonArray.put(sqlJSONObject);
                }
                jAddData.put("sqls", sqlJsonArray);
                jObject.put("data", jAddData);


                String sResult = HttpClient.invoke(sURL, jObject.toString());
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    String s1 = getString(R.string.string_message_no_return_network);
                    epbReturnObject.message = s1;
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(sResult);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // Redraws after completion so the index label and fields follow whichever detail
                // bill leaves current.
                if (bill.completeDeleteBATCH()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
                String sMessage = getString(R.string.string_message_save_failure);
                Toast toast = Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG);
                toast.show();
                ControlUtil.editTextGetFocus(txtInput);
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }


    /**
     * Sends the validated quantity through the same build, send, complete sequence.
     * bill.startModifyBATCH_STK_QTY builds the statement array, and
     * bill.completeModifyBATCH_STK_QTY runs only after status S. Success redraws and returns focus
     * to the input; any failure keeps focus on the quantity field.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {


                String sURL = epbApplication.m_epbSetting.m_url + "executes";
                String aSQL[] = bill.startModifyBATCH_STK_QTY(qty);


                JSONObject jAddData = new JSONObject();
                JSONObject jObject = new JSONObject();

                JSONArray sqlJsonArray = new JSONArray();
                for (int iIndex = 0; iIndex < aSQL.length; iIndex++) {
                    JSONObject sqlJSONObject = new JSONObject();
                    sqlJSONObject.put("sql", aSQL[iIndex]);
                    sqlJSONObject.put("index", (iIndex + 1));
                    sqlJsonArray.put(sqlJSONObject);
                }
                jAddData.put("sqls", sqlJsonArray);
                jObject.put("data", jAddData);


                String sResult = HttpClient.invoke(sURL, jObject.toString());
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    String s1 = getString(R.string.string_message_no_return_network);
                    epbReturnObject.message = s1;
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(sResult);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
                // The quantity field is the focus target for every failure path in this task, so
                // the value can be corrected and resent.
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }

                if (bill.completeModifyBATCH_STK_QTY()) {
                    showInfo(null);
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
                String sMessage = getString(R.string.string_message_save_failure);
                Toast toast = Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG);
                toast.show();
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Updates a single batch field of the current detail. batchType selects the field: 1 to 4 are
     * batch ids 1 to 4, and 5 is the SRN id, matching the callers. The SQL comes from
     * bill.m_Line.startModifyBATCH_ID and is sent alone to execute. completeModifyBATCH_ID runs
     * only after status S.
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


                String sURL = epbApplication.m_epbSetting.m_url + "execute";
                String sSQL = bill.m_Line.startModifyBATCH_ID(batchType, value);


                JSONObject jAddData = new JSONObject();
                JSONObject jObject = new JSONObject();
                jAddData.put("sql", sSQL);
                jObject.put("data", jAddData);


                String sResult = HttpClient.invoke(sURL, jObject.toString());
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    String s1 = getString(R.string.string_message_no_return_network);
                    epbReturnObject.message = s1;
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(sResult);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
            EditText txtBATCH_ID2 = null;
            EditText txtBATCH_ID3 = null;
            EditText txtBATCH_ID4 = null;
            EditText txtSRN_ID = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
                txtBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID3);
                txtBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID4);
                txtSRN_ID = (EditText) getActivity().findViewById(R.id.txtSRN_ID);

                // On any failure, focus returns to the field that was being edited, chosen by
                // batchType.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    if (batchType == 1) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    } else if (batchType == 2) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    } else if (batchType == 3) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    } else if (batchType == 4) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    } else if (batchType == 5) {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                    return;
                }

                if (bill.m_Line.completeModifyBATCH_ID(batchType, value)) {
                    showInfo(null);

                    // After success, focus moves to the next field whose flag is "Y", using the
                    // same chain the modify methods use for an unchanged value. A changed entry
                    // and an unchanged entry therefore lead to the same next field.
                    if (batchType == 1) {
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
                    } else if (batchType == 2) {
                        if ("Y".equals(bill.m_Line.sBATCH3_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID3);
                        } else if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else if (batchType == 3) {
                        if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        } else if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else if (batchType == 4) {
                        if ("Y".equals(bill.m_Line.sSRN_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else if (batchType == 5) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                    return;
                }
                String sMessage = getString(R.string.string_message_save_failure);
                Toast toast = Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG);
                toast.show();
                if (batchType == 1) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID1);
                } else if (batchType == 2) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                } else if (batchType == 3) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                } else if (batchType == 4) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                } else if (batchType == 5) {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                return;
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();

                // The field references may still be null if the exception came before they were
                // looked up, which is why each one is checked before use.
                if (batchType == 1) {
                    if (txtBATCH_ID1 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                } else if (batchType == 2) {
                    if (txtBATCH_ID2 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                } else if (batchType == 3) {
                    if (txtBATCH_ID3 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                } else if (batchType == 4) {
                    if (txtBATCH_ID4 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                } else if (batchType == 5) {
                    if (txtSRN_ID != null) {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                }
                return;
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the new REF1, built by bill.m_Line.startModifyBATCH_REF1, to execute, and calls
     * completeModifyBATCH_REF1 only after status S. Success redraws and returns focus to the
     * input; failure keeps focus on REF1.
     */
    private class ModifyBatchRef1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String ref1;

        private ModifyBatchRef1AsyncTask(String ref1) {
            this.ref1 = ref1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {


                String sURL = epbApplication.m_epbSetting.m_url + "execute";
                String sSQL = bill.m_Line.startModifyBATCH_REF1(ref1);


                JSONObject jAddData = new JSONObject();
                JSONObject jObject = new JSONObject();
                jAddData.put("sql", sSQL);
                jObject.put("data", jAddData);


                String sResult = HttpClient.invoke(sURL, jObject.toString());
                if (sResult == null || "".equals(sResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    String s1 = getString(R.string.string_message_no_return_network);
                    epbReturnObject.message = s1;
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(sResult);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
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
                txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(txtREF1);
                    return;
                }

                if (bill.m_Line.completeModifyBATCH_REF1(ref1)) {
                    showInfo(null);
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
                String sMessage = getString(R.string.string_message_save_failure);
                Toast toast = Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG);
                toast.show();
                ControlUtil.editTextGetFocus(txtREF1);
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                if (txtREF1 != null) {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
            } finally {
                setEnablement(true);
            }
        }
    }


}
