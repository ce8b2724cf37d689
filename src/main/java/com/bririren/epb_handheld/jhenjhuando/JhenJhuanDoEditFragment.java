/*
 * Drives an edit screen for one bill held in an HH7_MAS: it shows the bill's current line, lets
 * the user move between lines, and records picked quantities, pick flags and remarks against the
 * server. Quantities arrive either as one six-token scan string in txtInput (findPLU) or through a
 * chain of separate fields ending in txtInputUOM_QTY (findPLU2); both match a line through
 * bill.findSTK_JhenJhuan and then add to its quantity. Every change follows the same two-phase
 * order: a bill.start* call builds SQL on a background thread, the SQL is posted as JSON to the
 * server's "execute" endpoint, and only on status "S" does the matching bill.complete* call apply
 * it locally before showInfo redraws. Completing or undoing the whole bill goes to separate
 * endpoints and, on success, pops this fragment off the back stack. The shared state is the bill
 * and its current line m_Line, which navigation, scanning and the completion checks all move.
 */
package com.bririren.epb_handheld.jhenjhuando;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * A screen for editing one bill, which must be attached to an activity that implements
 * OnFragmentInteractionListener, or onAttach throws. It is its own click listener for the
 * navigation, action and pick-flag controls, and keeps one reference per kind of server task so
 * that a new request cancels the previous one of the same kind.
 */
public class JhenJhuanDoEditFragment extends Fragment implements View.OnClickListener{
    /**
     * Argument key for the app code, read back into sAPP_CODE in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for the HH type, read back into sHH_TYPE in onCreate.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Saved-state key under which the whole bill is stored by onSaveInstanceState and restored by
     * onCreate.
     */
    private static final String KEY_BILL = "BILL";
    private String mParam1;
    private String mParam2;
    /**
     * Set by newInstance and refreshed from the arguments in onCreate; kept in the arguments so
     * that it survives the fragment being recreated.
     */
    private String sHH_TYPE = "";
    /**
     * Decides which completion type CompleteAsyncTask sends; any code not matched there falls to
     * the last type.
     */
    private String sAPP_CODE = "";
    private OnFragmentInteractionListener mListener;
    /**
     * Supplies the server base URL, the pick-flag setting, the charset and the signed-in user id.
     * It is passed in by newInstance or, after recreation, taken from the activity in onCreate.
     */
    private EpbApplication epbApplication;
    /**
     * The bill being edited. Its m_Line is the current line that every handler reads and that
     * navigation, scanning and the completion check move.
     */
    private HH7_MAS bill;
    /**
     * Each task field holds the latest task of its kind, so that starting a new one can cancel the
     * one before it; null until the first request of that kind.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    /**
     * Fragments need a public no-argument constructor so that the framework can recreate them;
     * callers use newInstance instead.
     */
    public JhenJhuanDoEditFragment() {
    }
    /**
     * Builds the fragment. The app code and type go into the arguments so that they survive
     * recreation, while the application and the bill are only set on fields; after recreation
     * onCreate has to get them back from the activity and from the saved state.
     */
    public static JhenJhuanDoEditFragment newInstance(String sApp, String sType, EpbApplication epbApp, HH7_MAS hh_mas) {
        JhenJhuanDoEditFragment fragment = new JhenJhuanDoEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sApp);
        args.putString(ARG_PARAM2, sType);
        fragment.setArguments(args);
        // Also set directly so that the values are there even before onCreate reads the arguments.
        fragment.sAPP_CODE = sApp;
        fragment.sHH_TYPE = sType;
        fragment.epbApplication = epbApp;
        fragment.bill = hh_mas;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
            sHH_TYPE = getArguments().getString(ARG_PARAM2);
        }
        // When the system recreates the fragment, newInstance is not called and this field is
        // still null; the cast requires the app's Application class to be EpbApplication.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // Only a recreated fragment has saved state; the bill comes back as the Serializable
        // stored under KEY_BILL, replacing whatever was set before.
        if (savedInstanceState != null) {
            bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jhenjhuando_fragment_edit, container, false);
        // The scan field takes the whole six-token string that findPLU parses; it gets focus first
        // so that a scanner can type into it right away.
        final EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // The soft-keyboard route: Send, Done or an Enter release submits the scan, and returning
        // true consumes the event.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // The hardware-key route for the same field; only the release of Enter submits, so one
        // press triggers this listener once.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        findPLU();
                        return true;
                    }
                }
                return false;
            }
        });
        // First field of the manual entry chain STK_ID, BATCH_ID1 to BATCH_ID4, then UOM_QTY.
        // Enter in each field moves focus to the next, and Enter in the last field runs findPLU2.
        final EditText txtInputSTK_ID = (EditText)view.findViewById(R.id.txtInputSTK_ID);
        txtInputSTK_ID.setSelectAllOnFocus(true);
        txtInputSTK_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    inputSTK_ID();
                    return true;
                }
                return false;
            }
        });
        txtInputSTK_ID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        inputSTK_ID();
                        return true;
                    }
                }
                return false;
            }
        });
        // Batch fields never validate; they may be left empty and only move focus on.
        final EditText txtInputBATCH_ID1 = (EditText)view.findViewById(R.id.txtInputBATCH_ID1);
        txtInputBATCH_ID1.setSelectAllOnFocus(true);
        txtInputBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        inputBATCH_ID1();
                        return true;
                    }
                }
                return false;
            }
        });
        final EditText txtInputBATCH_ID2 = (EditText)view.findViewById(R.id.txtInputBATCH_ID2);
        txtInputBATCH_ID2.setSelectAllOnFocus(true);
        txtInputBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        inputBATCH_ID2();
                        return true;
                    }
                }
                return false;
            }
        });
        final EditText txtInputBATCH_ID3 = (EditText)view.findViewById(R.id.txtInputBATCH_ID3);
        txtInputBATCH_ID3.setSelectAllOnFocus(true);
        txtInputBATCH_ID3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    inputBATCH_ID3();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        inputBATCH_ID3();
                        return true;
                    }
                }
                return false;
            }
        });
        final EditText txtInputBATCH_ID4 = (EditText)view.findViewById(R.id.txtInputBATCH_ID4);
        txtInputBATCH_ID4.setSelectAllOnFocus(true);
        txtInputBATCH_ID4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    inputBATCH_ID4();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID4.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        inputBATCH_ID4();
                        return true;
                    }
                }
                return false;
            }
        });
        // End of the manual chain: Enter here reads all six manual fields and runs findPLU2.
        final EditText txtInputUOM_QTY = (EditText)view.findViewById(R.id.txtInputUOM_QTY);
        txtInputUOM_QTY.setSelectAllOnFocus(true);
        txtInputUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    findPLU2();
                    return true;
                }
                return false;
            }
        });
        txtInputUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        findPLU2();
                        return true;
                    }
                }
                return false;
            }
        });
        // Fields that only display the current line are made uneditable; showInfo fills them.
        final EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        final EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME,false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        final EditText txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtBATCH_ID1,false);
        final EditText txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtBATCH_ID2,false);
        // Unlike the scan paths, which add to the quantity, Enter in this field sets the current
        // line's quantity to the typed value through modifyUOM_QTY.
        final EditText txtUOM_QTY = (EditText)view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        modifyUOM_QTY();
                        return true;
                    }
                }
                return false;
            }
        });
        final EditText txtUOM = (EditText)view.findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM,false);
        final EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY,false);
        // Enter in the remark field saves it through modifyREMARK, which sends nothing when the
        // text is unchanged.
        final EditText txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        modifyREMARK();
                        return true;
                    }
                }
                return false;
            }
        });
        // All buttons share onClick, which dispatches on the view id.
        final Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        final Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        final Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        final Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        final Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);
        final Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);
        final Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        final Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // A click toggles the pick flag of the current line; onClick reads the new checked state
        // after the toggle.
        final CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // The checkbox can only be used when the pickFlg setting is on; the flag is still shown
        // either way.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
        // The fresh view is passed because it is not yet attached to the activity, so a lookup
        // through getActivity().findViewById would not find these widgets.
        showInfo(view);
        return view;
    }
    /**
     * Moves on from the stock-id field only when it is non-empty. getText().toString() yields an
     * empty string rather than null, so the length test is the one that matters.
     */
    private void inputSTK_ID(){
        EditText txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
        EditText txtInputBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
        String sSTK_ID = txtInputSTK_ID.getText().toString();
        if(sSTK_ID == null || sSTK_ID.length() < 1){
            String sMsg = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), sMsg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtInputSTK_ID);
            return;
        }
        // Moves focus to the first batch field so that the next scan or typing lands there.
        txtInputBATCH_ID1.requestFocus();
    }
    /**
     * Batch ids are optional, so each batch handler just passes focus along the chain.
     */
    private void inputBATCH_ID1(){
        EditText txtInputBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
        txtInputBATCH_ID2.requestFocus();
    }
    private void inputBATCH_ID2(){
        EditText txtInputBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID3);
        txtInputBATCH_ID3.requestFocus();
    }
    private void inputBATCH_ID3(){
        EditText txtInputBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID4);
        txtInputBATCH_ID4.requestFocus();
    }
    /**
     * Last batch field: focus moves to the quantity, whose Enter runs findPLU2.
     */
    private void inputBATCH_ID4(){
        EditText txtInputUOM_QTY = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
        txtInputUOM_QTY.requestFocus();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }
    /**
     * Forwards to the host's listener, which is null between onDetach and the next onAttach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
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
        // The listener reference is dropped so that the detached fragment holds no reference to
        // the old host.
        super.onDetach();
        mListener = null;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    @Override
    public void onClick(final View view) {
        if(view.getId() == R.id.btnBack){
            back();
        }else if(view.getId() == R.id.btnFirst){
            first();
        }else if(view.getId() == R.id.btnPrevious){
            previous();
        }else if(view.getId() == R.id.btnNext){
            next();
        }else if(view.getId() == R.id.btnLast){
            last();
        }else if(view.getId() == R.id.chkPICK_FLG){
            final CheckBox chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked());
        }else if(view.getId() == R.id.btnComplete){
            complete();
        }else if(view.getId() == R.id.btnUndo){
            undo();
        }else if(view.getId() == R.id.btnDetail){
            detail();
        }
    }
    /**
     * Returns to the previous screen by popping the fragment back stack; pending tasks are not
     * cancelled here.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }
    /**
     * Navigation methods ask the bill to move its current line and then redraw through
     * showInfo(null), which finds the widgets through the activity because the view is already
     * attached. A null bill makes them do nothing.
     */
    private void first() {
        if(null != bill){
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }
    private void previous() {
        if(null != bill){
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }
    private void next() {
        if(null != bill){
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }
    private void last() {
        if(null != bill){
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }
    /**
     * Opens the detail screen on the same bill object, replacing this fragment in the activity
     * container; the back-stack entry lets Back return here.
     */
    private void detail() {
        JhenJhuanDoDetailFragment detailFragment = JhenJhuanDoDetailFragment.newInstance(
                epbApplication,bill);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.jhenjhuandoActivityRelativeLayout, detailFragment, "detailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
    /**
     * Redraws every field from the bill. The widgets come from the given view during onCreateView,
     * and from the activity otherwise. All fields are cleared first, so a null bill or a null
     * current line leaves a blank screen rather than values from the line shown before.
     */
    private void showInfo(View view) {
        TextView txtSRC_DOC_ID = null;
        TextView txtQtyInfo = null;
        TextView txtIndex = null;
        EditText txtSTK_ID = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4 = null;
        EditText txtNAME = null;
        EditText txtUOM_QTY = null;
        EditText txtUOM = null;
        EditText txtSRC_STK_QTY = null;
        EditText txtREMARK = null;
        CheckBox chkPICK_FLG = null;
        if(null != view){
            txtSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            txtQtyInfo = (TextView)view.findViewById(R.id.lblQTYINFO);
            txtIndex = (TextView)view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText)view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)view.findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText)view.findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText)view.findViewById(R.id.txtBATCH_ID4);
            txtNAME  = (EditText)view.findViewById(R.id.txtNAME);
            txtUOM_QTY  = (EditText)view.findViewById(R.id.txtUOM_QTY);
            txtUOM  = (EditText)view.findViewById(R.id.txtUOM);
            txtSRC_STK_QTY  = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtREMARK  = (EditText)view.findViewById(R.id.txtREMARK);
            chkPICK_FLG =  (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        }else{
            txtSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            txtQtyInfo = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            txtIndex = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            txtNAME  = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY  = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
            txtUOM  = (EditText)getActivity().findViewById(R.id.txtUOM);
            txtSRC_STK_QTY  = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtREMARK  = (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG =  (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
        }
        txtSRC_DOC_ID.setText("");
        txtQtyInfo.setText("");
        txtIndex.setText("");
        txtSTK_ID.setText("");
        txtBATCH_ID1.setText("");
        txtBATCH_ID2.setText("");
        txtBATCH_ID3.setText("");
        txtBATCH_ID4.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtUOM.setText("");
        txtSRC_STK_QTY.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        if(null != bill){
            // Header values. The index shows the one-based position of m_Line, the line count and
            // iPICK_ITEM_TOTAL; for example, m_Line at list index 2 of 5 lines with 3 picked shows
            // "3/5 [3]", and a current line that is not in the list shows position 0.
            txtSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            txtQtyInfo.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            txtIndex.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size() + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }
        // Line fields are filled only when there is a current line. dUOM_QTY and dSRC_STK_QTY are
        // converted with toString, so they must be non-null.
        if(null != bill && null != bill.m_Line){
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtBATCH_ID1.setText(bill.m_Line.sBATCH_ID1);
            txtBATCH_ID2.setText(bill.m_Line.sBATCH_ID2);
            txtBATCH_ID3.setText(bill.m_Line.sBATCH_ID3);
            txtBATCH_ID4.setText(bill.m_Line.sBATCH_ID4);
            txtNAME.setText(bill.m_Line.sNAME);
            txtUOM_QTY.setText(bill.m_Line.dUOM_QTY.toString());
            txtUOM.setText(bill.m_Line.sUOM);
            txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
            txtREMARK.setText(bill.m_Line.sREMARK);
            // The background colour gives the line's state: a picked line whose dSTK_QTY equals
            // dSRC_STK_QTY is green, a picked line with a different quantity is yellow, and an
            // unpicked line is white. compareTo ignores scale, so 5 and 5.00 count as equal.
            if("Y".equals(bill.m_Line.sPICK_FLG)){
                final CheckBox chkPICK_FLG_Tmp = chkPICK_FLG;
                // The checked state is queued on the checkbox's message queue, so it is applied
                // after the clearing above and after any work already waiting on the UI thread.
                chkPICK_FLG_Tmp.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG_Tmp.setChecked(true);
                    }
                });
                if(bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0){
                    if(null != view){
                        view.setBackgroundColor(Color.YELLOW);
                    }else{
                        // Without a view, the background is set on the layout root found by its id
                        // in the activity.
                        getActivity().findViewById(R.id.jhenjhuando_fragment_edit)
                                .setBackgroundColor(Color.YELLOW);
                    }
                }else{
                    if(null != view){
                        view.setBackgroundColor(Color.GREEN);
                    }else{
                        getActivity().findViewById(R.id.jhenjhuando_fragment_edit)
                                .setBackgroundColor(Color.GREEN);
                    }
                }
            }else{
                final CheckBox chkPICK_FLG_Tmp = chkPICK_FLG;
                chkPICK_FLG_Tmp.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG_Tmp.setChecked(false);
                    }
                });
                if(null != view){
                    view.setBackgroundColor(Color.WHITE);
                }else{
                    getActivity().findViewById(R.id.jhenjhuando_fragment_edit)
                            .setBackgroundColor(Color.WHITE);
                }
            }
        }
    }
    /**
     * Handles the scan string. An empty scan only moves focus: to the quantity field when there is
     * a current line, otherwise back to the scan field. A valid scan is matched to a line and, if
     * the summed quantity fits, sent as a combined quantity and pick-flag update.
     */
    private void findPLU() {
        EditText editText = null;
        try {
            editText = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            String sInput = editText.getText().toString().trim();
            if("".equals(sInput)){
                if(null != bill.m_Line){
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }else{
                    ControlUtil.editTextGetFocus(editText);
                }
                return;
            }
            // Scanned input: STK_ID BATCH_ID1 BATCH_ID2 BATCH_ID3 BATCH_ID4 UOM_QTY, separated by spaces
            String[] asInput = sInput.split(" ");
            // Split is on single spaces, so exactly six tokens are needed; a double space makes an
            // empty token, for example "A100 B1  B3 B4 2" gives an empty second batch id. The
            // surrounding trim means trailing spaces never add tokens.
            if(asInput.length != 6){
                String message = getString(R.string.string_message_check_input);
                String sInformation = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);
                final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInput);
                // The dialog's OK puts focus back on the scan field; focus is also set right away
                // behind the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(sInformation)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOK,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(editText2);
                                    }
                                })
                        .create().show();
                ControlUtil.editTextGetFocus(editText);
                return;
            }
            String sSTK_ID = asInput[0];
            String sBATCH_ID1 = asInput[1];
            String sBATCH_ID2 = asInput[2];
            String sBATCH_ID3 = asInput[3];
            String sBATCH_ID4 = asInput[4];
            String sUOM_QTY = asInput[5];
            BigDecimal dUOM_QTY = BigDecimal.ZERO;
            // The quantity token must parse as a BigDecimal: "2" or "2.5" pass, while "2x" shows
            // the check-input dialog and sends nothing.
            try{
                dUOM_QTY = new BigDecimal(sUOM_QTY);
            }catch (Exception ex3){
                String message = getString(R.string.string_message_check_input);
                String sInformation = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);
                final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInput);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sInformation)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOK,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(editText2);
                                    }
                                })
                        .create().show();
                ControlUtil.editTextGetFocus(editText);
                return;
            }
            // On a match the code redraws and then treats bill.m_Line as the matched line for the
            // quantity arithmetic that follows.
            if(bill.findSTK_JhenJhuan(sSTK_ID, sBATCH_ID1, sBATCH_ID2, sBATCH_ID3, sBATCH_ID4, dUOM_QTY)){
                showInfo(null);
                // The scanned quantity is added to the line's current UOM quantity, then converted
                // to stock units as UOM quantity times dUOM_RATIO plus dCHANGE_QTY. For example, 3
                // already picked plus 2 scanned at ratio 12 with no change gives 60; against a
                // source of 48 that is over, so a dialog is shown and nothing is sent.
                BigDecimal dUOM_QTY_After = bill.m_Line.dUOM_QTY.add(dUOM_QTY);
                BigDecimal dSTK_QTY_After = dUOM_QTY_After.multiply(bill.m_Line.dUOM_RATIO)
                         .add( bill.m_Line.dCHANGE_QTY );
                if(dSTK_QTY_After.compareTo(bill.m_Line.dSRC_STK_QTY) > 0){
                    String message = getString(R.string.string_message_over_qty);
                    String sInformation = getString(R.string.string_information);
                    String sOK = getString(R.string.string_ok);
                    final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInput);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOK,
                                    new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(editText2);
                                        }
                                    })
                            .create().show();
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                // Any earlier combined update still pending is cancelled before the new one
                // starts. Type 1 tells onPostExecute to clear and refocus the scan field.
                if(null != modifyUOM_QTY_PICK_FLGAsyncTask)
                    modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
                modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(1, dUOM_QTY_After);
                modifyUOM_QTY_PICK_FLGAsyncTask.execute();
                return;
            }
            // Reached only when no line matched the six values.
            String message = getString(R.string.string_message_no_find_item);
            String sInformation = getString(R.string.string_information);
            String sOK = getString(R.string.string_ok);
            final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInput);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sInformation)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOK,
                            new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(editText2);
                                }
                            })
                    .create().show();
            ControlUtil.editTextGetFocus(editText);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(editText);
        }
    }
    /**
     * Same as findPLU, but the values come from the six manual fields. STK_ID and quantity are
     * required, the batch ids may be empty, and each value is trimmed. Type 2 makes the result
     * clear all six fields and return to STK_ID.
     */
    private void findPLU2() {
        EditText txtInputSTK_ID = null;
        try {
            txtInputSTK_ID = (EditText) getActivity().findViewById(R.id.txtInputSTK_ID);
            EditText txtInputUOM_QTY = (EditText) getActivity().findViewById(R.id.txtInputUOM_QTY);
            EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
            EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);
            EditText txtInputBATCH_ID3 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID3);
            EditText txtInputBATCH_ID4 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID4);
            String sInputSTK_ID = txtInputSTK_ID.getText().toString().trim();
            String sInputBATCH_ID1 = txtInputBATCH_ID1.getText().toString().trim();
            String sInputBATCH_ID2 = txtInputBATCH_ID2.getText().toString().trim();
            String sInputBATCH_ID3 = txtInputBATCH_ID3.getText().toString().trim();
            String sInputBATCH_ID4 = txtInputBATCH_ID4.getText().toString().trim();
            String sInputUOM_QTY = txtInputUOM_QTY.getText().toString().trim();
            String sSTK_ID = sInputSTK_ID;
            // getText never yields null, so in practice only an empty trimmed value stops here and
            // refocuses the stock-id field.
            if(sSTK_ID == null || sSTK_ID.length() < 1){
                String sMsg = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), sMsg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputSTK_ID);
                return;
            }
            String sUOM_QTY = sInputUOM_QTY;
            if(sUOM_QTY == null || sUOM_QTY.length() < 1){
                String sMsg = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), sMsg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputUOM_QTY);
                return;
            }
            String sBATCH_ID1 = sInputBATCH_ID1;
            String sBATCH_ID2 = sInputBATCH_ID2;
            String sBATCH_ID3 = sInputBATCH_ID3;
            String sBATCH_ID4 = sInputBATCH_ID4;
            BigDecimal dUOM_QTY = BigDecimal.ZERO;
            try{
                // A quantity that does not parse shows a dialog whose OK returns focus to the
                // stock-id field.
                dUOM_QTY = new BigDecimal(sUOM_QTY);
            }catch (Exception ex3){
                String message = getString(R.string.string_message_check_input);
                String sInformation = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);
                final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sInformation)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOK,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(editText2);
                                    }
                                })
                        .create().show();
                ControlUtil.editTextGetFocus(txtInputSTK_ID);
                return;
            }
            if(bill.findSTK_JhenJhuan(sSTK_ID, sBATCH_ID1, sBATCH_ID2, sBATCH_ID3, sBATCH_ID4, dUOM_QTY)){
                showInfo(null);
                // Same arithmetic as the scan path: the current UOM quantity plus the entered one,
                // times dUOM_RATIO, plus dCHANGE_QTY, must not exceed dSRC_STK_QTY.
                BigDecimal dUOM_QTY_After = bill.m_Line.dUOM_QTY.add(dUOM_QTY);
                BigDecimal dSTK_QTY_After = dUOM_QTY_After.multiply(bill.m_Line.dUOM_RATIO)
                        .add( bill.m_Line.dCHANGE_QTY );
                if(dSTK_QTY_After.compareTo(bill.m_Line.dSRC_STK_QTY) > 0){
                    String message = getString(R.string.string_message_over_qty);
                    String sInformation = getString(R.string.string_information);
                    String sOK = getString(R.string.string_ok);
                    final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOK,
                                    new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(editText2);
                                        }
                                    })
                            .create().show();
                    ControlUtil.editTextGetFocus(txtInputUOM_QTY);
                    return;
                }
                if(null != modifyUOM_QTY_PICK_FLGAsyncTask)
                    modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
                // Type 2 makes onPostExecute clear every manual field on success, ready for the
                // next item.
                modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(2, dUOM_QTY_After);
                modifyUOM_QTY_PICK_FLGAsyncTask.execute();
                return;
            }
            String message = getString(R.string.string_message_no_find_item);
            String sInformation = getString(R.string.string_information);
            String sOK = getString(R.string.string_ok);
            final EditText editText2 = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sInformation)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOK,
                            new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(editText2);
                                }
                            })
                    .create().show();
            ControlUtil.editTextGetFocus(txtInputSTK_ID);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            // The field may still be null if the lookup itself threw, hence the check.
            if(null != txtInputSTK_ID)
                ControlUtil.editTextLostFocus(txtInputSTK_ID);
        }
    }
    /**
     * Sets the current line's UOM quantity to the typed value. Checks run in order: the bill has
     * lines, the text is non-empty, it is shorter than QTY_MAX_LENGTH, it parses, it is not
     * negative (zero is allowed), it is within QTY_MAX_VALUE, it differs from the current value,
     * and the stock quantity does not exceed the source.
     */
    private void modifyUOM_QTY(){
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
        if(bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        String sUOM_QTY = txtUOM_QTY.getText().toString().trim();
        if("".equals(sUOM_QTY)){
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);
            return;
        }
        // Length is checked on the raw text, including any sign or decimal point, before parsing,
        // so very long input is rejected without building a huge BigDecimal.
        if(sUOM_QTY.length() >= EpbConstant.QTY_MAX_LENGTH){
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtUOM_QTY);
            return;
        }
        BigDecimal dUOM_QTY = BigDecimal.ZERO;
        try {
            dUOM_QTY = new BigDecimal(sUOM_QTY);
        }catch (Exception ex){
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);
            return;
        }
        if(dUOM_QTY.compareTo(BigDecimal.ZERO) < 0){
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);
            return;
        }
        if(dUOM_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0){
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);
            return;
        }
        // An unchanged quantity sends no request and just returns focus to the scan field.
        if(bill.m_Line.dUOM_QTY.compareTo(dUOM_QTY) == 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // Stock quantity is UOM quantity times dUOM_RATIO plus dCHANGE_QTY. With ratio 6, no
        // change and a source of 30, an input of 5 gives 30 and passes, while 6 gives 36 and is
        // rejected.
        if(dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO)
                .add(bill.m_Line.dCHANGE_QTY).compareTo(bill.m_Line.dSRC_STK_QTY) > 0){
            String message = getString(R.string.string_message_over_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);
            return;
        }
        if(null != modifyQtyAsyncTask)
            modifyQtyAsyncTask.cancel(true);
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dUOM_QTY);
        modifyQtyAsyncTask.execute();
    }
    /**
     * Sends the new checkbox state for the current line. When the line's flag already matches ("Y"
     * while checked, or "N" while unchecked), no request is made; the scan field is cleared and
     * focus goes to the quantity. A flag holding any other value always sends a request.
     */
    private void modifyPICK_FLG(boolean isChecked){
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
        if(bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if(("Y".equals(bill.m_Line.sPICK_FLG) && isChecked)
                || ("N".equals(bill.m_Line.sPICK_FLG) && !isChecked)){
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }
        if(null != modifyPICK_FLGAsyncTask)
            modifyPICK_FLGAsyncTask.cancel(true);
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(isChecked);
        modifyPICK_FLGAsyncTask.execute();
    }
    /**
     * Saves the remark exactly as typed, without trimming. Text equal to the line's remark sends
     * nothing; if the line's remark is null, equals is false and a request is sent.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
        if(bill.m_Line_List.size() <= 0){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        String sREMARK = txtREMARK.getText().toString();
        if(sREMARK.equals(bill.m_Line.sREMARK)){
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if(null != modifyRemarkAsyncTask)
            modifyRemarkAsyncTask.cancel(true);
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }
    /**
     * Checks every line in list order before offering completion. The first line that is not
     * picked, or whose dSTK_QTY differs from dSRC_STK_QTY, becomes the current line through
     * fDetail_GetDtl(i), is shown, and a dialog explains why. Only when all lines pass, which
     * includes a bill with no lines, is the user asked to confirm.
     */
    private void complete() {
        String sInformation = getString(R.string.string_information);
        String sOK = getString(R.string.string_ok);
        int iSize = bill.m_Line_List.size();
        for(int i = 0; i < iSize; i++) {
            HH7_LINE hh_line = bill.m_Line_List.get(i);
            if (!"Y".equals(hh_line.sPICK_FLG)) {
                bill.fDetail_GetDtl(i);
                showInfo(null);
                String sMsg = getString(R.string.string_message_item_not_picked);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sInformation)
                        .setMessage(sMsg)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOK,
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus((EditText)getActivity()
                                                .findViewById(R.id.txtInput));
                                    }
                                })
                        .create().show();
                return;
            }
            // compareTo ignores scale, so a picked 10.00 matches a source of 10.
            if (hh_line.dSTK_QTY.compareTo(hh_line.dSRC_STK_QTY) != 0) {
                bill.fDetail_GetDtl(i);
                showInfo(null);
                String sMsg = getString(R.string.string_message_qty_not_match);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sInformation)
                        .setMessage(sMsg)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus((EditText) getActivity()
                                                .findViewById(R.id.txtInput));
                                    }
                                })
                        .create().show();
                return;
            }
        }
        String sMsg = getString(R.string.string_message_want_complete);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(sInformation)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                               // Yes starts the completion request for the whole bill, cancelling
                               // any completion still pending.
                               @Override public void onClick(final DialogInterface dialog,
                                                             final int which) {
                                   if (null != completeAsyncTask)
                                       completeAsyncTask.cancel(true);
                                   completeAsyncTask = new CompleteAsyncTask(bill);
                                   completeAsyncTask.execute();
                               }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                               @Override public void onClick(final DialogInterface dialog,
                                                             final int which) {
                                   dialog.dismiss();
                               }
                })
                .create().show();
    }
    /**
     * Undo runs no checks on the lines; it only asks for confirmation before sending the request.
     */
    private void undo() {
        String sInformation = getString(R.string.string_information);
        String sMsg = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(sInformation)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                               @Override public void onClick(final DialogInterface dialog,
                                                             final int which) {
                                   if (null != undoAsyncTask)
                                       undoAsyncTask.cancel(true);
                                   undoAsyncTask = new UndoAsyncTask(bill);
                                   undoAsyncTask.execute();
                               }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                               @Override public void onClick(final DialogInterface dialog,
                                                             final int which) {
                                   dialog.dismiss();
                               }
                })
                .create().show();
    }
    private void setEnablement(boolean bEnabled){
    }
    /**
     * Sends an absolute UOM quantity for the current line. The SQL comes from
     * bill.startModifyUOM_QTY on the background thread, and the local change is applied through
     * bill.completeModifyUOM_QTY only after the server reports "S".
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;
        private ModifyQtyAsyncTask(final BigDecimal qty) {
            this.qty = qty;
        }
        /**
         * Posts {"data":{"sql":...}} to the base URL plus "execute". An empty or null response, or
         * any Throwable including a reply missing "status" or "message", becomes status "F" with a
         * message, so onPostExecute always receives a result.
         */
        @Override protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String sUrl = epbApplication.m_epbSetting.m_url + "execute";
                // The start call must come before the network request and the complete call after
                // it; the bill is expected to hold the pending change between the two.
                final String sql = bill.startModifyUOM_QTY(qty);
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                JSONObject json = new JSONObject();
                json.put("data", data);
                final String responseText =  HttpClient.invoke(sUrl, json.toString());
                if(null != responseText && !"".equals(responseText)){
                    JSONObject jsonObj = new JSONObject(responseText);
                    final String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObj.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                }else{
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
            }catch (Throwable throwable){
                final String sMessage = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        /**
         * Shows the progress dialog before the background work; every onPostExecute branch
         * dismisses it again.
         */
        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                // Any status other than exactly "S" counts as failure; the server's message is
                // shown and the local line is left unchanged.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    // The local apply can still fail after a server success; in that case the user
                    // is told and focus returns to the quantity field.
                    boolean bOK = bill.completeModifyUOM_QTY();
                    if (bOK) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity()
                                .findViewById(R.id.txtInput));
                    }else{
                        Toast.makeText(getActivity(), "Change Qty error", Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(null != txtUOM_QTY)
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
            } finally {
                setEnablement(true);
            }
        }
    }
    /**
     * Sends the pick flag for the current line, converting the checkbox state to "Y" or "N". The
     * line is read from bill.m_Line both when the SQL is built and when the change is applied.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private ModifyPICK_FLGAsyncTask(final boolean isChecked) {
            if(isChecked){
                sPICK_FLG = "Y";
            }else{
                sPICK_FLG = "N";
            }
        }
        @Override protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String sUrl = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                JSONObject json = new JSONObject();
                json.put("data", data);
                final String responseText =  HttpClient.invoke(sUrl, json.toString());
                if(null != responseText && !"".equals(responseText)){
                    JSONObject jsonObj = new JSONObject(responseText);
                    final String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObj.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                }else{
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable throwable){
                final String sMessage = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                // On failure the flag is never applied, so the redraw resets the checkbox to the
                // flag the line still holds, undoing the user's toggle on screen.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The redraw runs whether or not the local apply worked, so the screen always
                    // shows what the bill now holds.
                    boolean bOK = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (bOK){
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    }else{
                        String sMessage = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(null != txtInput)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }
    /**
     * Sends the summed quantity from a scan or from manual entry and always sets the pick flag to
     * "Y". inputType 1 means the scan field and 2 means the manual fields, which decides what is
     * cleared and focused afterwards.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;
        private final int inputType;
        private ModifyUOM_QTY_PICK_FLGAsyncTask(final int iType, final BigDecimal qty) {
            this.qty = qty;
            this.inputType = iType;
        }
        @Override protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String sUrl = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startModifyUOM_QTY_PICK_FLG("Y",qty);
                JSONObject data = new JSONObject();
                // Unlike the other updates, this request also carries the application's charset
                // next to the SQL.
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                JSONObject json = new JSONObject();
                json.put("data", data);
                final String responseText =  HttpClient.invoke(sUrl, json.toString());
                if(null != responseText && !"".equals(responseText)){
                    JSONObject jsonObj = new JSONObject(responseText);
                    final String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObj.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                }else{
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable throwable){
                final String sMessage = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            EditText txtInputSTK_ID = null;
            EditText txtInputBATCH_ID1 = null;
            EditText txtInputBATCH_ID2 = null;
            EditText txtInputBATCH_ID3 = null;
            EditText txtInputBATCH_ID4 = null;
            EditText txtInputUOM_QTY = null;
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
                txtInputBATCH_ID1 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID1);
                txtInputBATCH_ID2 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID2);
                txtInputBATCH_ID3 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID3);
                txtInputBATCH_ID4 = (EditText)getActivity().findViewById(R.id.txtInputBATCH_ID4);
                txtInputUOM_QTY = (EditText)getActivity().findViewById(R.id.txtInputUOM_QTY);
                txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
                // The failure dialog's OK does nothing; focus goes straight back to the field the
                // input came from.
                if (!"S".equals(epbReturnObject.status)) {
                    String sInformation = getString(R.string.string_information);
                    String sMessage = epbReturnObject.message;
                    String sOk = getString(R.string.string_ok);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(sMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                    })
                            .create().show();
                    if(inputType == 1){
                        ControlUtil.editTextGetFocus(txtInput);
                    }else{
                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                    }
                } else {
                    // On a successful apply the screen is redrawn and the used input is cleared.
                    // The clearing is queued on each field's message queue, so it runs after the
                    // current event has finished.
                    boolean bOK = bill.completeModifyUOM_QTY_PICK_FLG();
                    if (bOK){
                        showInfo(null);
                        if(inputType == 1) {
                            final EditText txtInput_Tmp = txtInput;
                            txtInput_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInput_Tmp.setText("");
                                }
                            });
                            ControlUtil.editTextGetFocus(txtInput);
                        }else{
                            final EditText txtInputSTK_ID_Tmp = txtInputSTK_ID;
                            txtInputSTK_ID_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInputSTK_ID_Tmp.setText("");
                                }
                            });
                            final EditText txtInputBATCH_ID1_Tmp = txtInputBATCH_ID1;
                            txtInputBATCH_ID1_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInputBATCH_ID1_Tmp.setText("");
                                }
                            });
                            final EditText txtInputBATCH_ID2_Tmp = txtInputBATCH_ID2;
                            txtInputBATCH_ID2_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInputBATCH_ID2_Tmp.setText("");
                                }
                            });
                            final EditText txtInputBATCH_ID3_Tmp = txtInputBATCH_ID3;
                            txtInputBATCH_ID3_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInputBATCH_ID3_Tmp.setText("");
                                }
                            });
                            final EditText txtInputBATCH_ID4_Tmp = txtInputBATCH_ID4;
                            txtInputBATCH_ID4_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInputBATCH_ID4_Tmp.setText("");
                                }
                            });
                            final EditText txtInputUOM_QTY_Tmp = txtInputUOM_QTY;
                            txtInputUOM_QTY_Tmp.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtInputUOM_QTY_Tmp.setText("");
                                }
                            });
                            ControlUtil.editTextGetFocus(txtInputSTK_ID);
                        }
                    }else{
                        String sInformation = getString(R.string.string_information);
                        String sMessage = getString(R.string.string_message_save_failure);
                        String sOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(sInformation)
                                .setMessage(sMessage)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOk,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .create().show();
                        if(inputType == 1){
                            ControlUtil.editTextGetFocus(txtInput);
                        }else{
                            ControlUtil.editTextGetFocus(txtInputSTK_ID);
                        }
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // The field is looked up again here because the lookup in the try block may not
                // have run before the exception.
                if(inputType == 1) {
                    txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                    if(null != txtInput)
                        ControlUtil.editTextGetFocus(txtInput);
                }else{
                    txtInputSTK_ID = (EditText)getActivity().findViewById(R.id.txtInputSTK_ID);
                    if(null != txtInputSTK_ID)
                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                }
            } finally {
                setEnablement(true);
            }
        }
    }
    /**
     * Sends the typed remark for the current line, using the same start, execute and complete
     * sequence as the quantity update.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;
        private ModifyRemarkAsyncTask(final String remark) {
            this.remark = remark;
        }
        @Override protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String sUrl = epbApplication.m_epbSetting.m_url  + "execute";
                final String sql = bill.startModifyREMARK(remark);
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                JSONObject json = new JSONObject();
                json.put("data", data);
                final String responseText =  HttpClient.invoke(sUrl, json.toString());
                if(null != responseText && !"".equals(responseText)){
                    JSONObject jsonObj = new JSONObject(responseText);
                    final String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObj.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                }else{
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
            }catch (Throwable throwable){
                final String sMessage = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                // On failure focus stays on the remark field so that the user can retry; the
                // bill's remark is unchanged.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    final boolean ok = bill.completeModifyREMARK();
                    if (ok) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity()
                                .findViewById(R.id.txtInput));
                    }else{
                        Toast.makeText(getActivity(), "Save Remark error", Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(null != txtREMARK)
                    ControlUtil.editTextGetFocus(txtREMARK);
            } finally {
                setEnablement(true);
            }
        }
    }
    /**
     * Asks the server to complete the whole bill through the base URL plus "completeHH7B". It
     * sends the type chosen from the fragment's app code, the bill's record key and app code, and
     * the user id. Success shows a dialog whose OK leaves this screen.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private CompleteAsyncTask(final HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }
        @Override protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String sUrl = epbApplication.m_epbSetting.m_url + "completeHH7B";
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                // The type follows the fragment's sAPP_CODE, while the "appCode" sent below comes
                // from the bill; any unmatched code gets the last type.
                if("HADOJJ".equals(sAPP_CODE)) {
                    data.put("type", "COMPLETE_HH7DOJJ");
                }else if("HAFGRJJ".equals(sAPP_CODE)) {
                    data.put("type", "COMPLETE_HH7FGRJJ");
                }else if("HAJOBJJ".equals(sAPP_CODE)) {
                    data.put("type", "COMPLETE_HH7JOBJJ");
                }else{
                    data.put("type", "COMPLETE_HH7MATIJJ");
                }
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", data);
                final String responseText =  HttpClient.invoke(sUrl, json.toString());
                if(null != responseText && !"".equals(responseText)){
                    JSONObject jsonObj = new JSONObject(responseText);
                    final String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObj.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                }else{
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
            }catch (Throwable throwable){
                final String sMessage = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // On failure the dialog's OK returns focus to the scan field and the bill is left
                // as it was.
                if (!"S".equals(epbReturnObject.status)) {
                    String sInformation = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                }else {
                    String sMessage = getString(R.string.string_success);
                    String sInformation = getString(R.string.string_information);
                    new AlertDialog.Builder( getActivity() )
                            .setTitle( sInformation )
                            .setMessage( sMessage )
                            .setIcon( R.drawable.info )
                            .setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
                                public void onClick( final DialogInterface dialog, final int whichButton )
                                {
                                    // Leaving happens only after the user acknowledges success.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if(null != txtInput)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }
    /**
     * Asks the server to undo the bill through the base URL plus "completeHH7" with type
     * UNDO_HH7MAS. Besides the record key, app code and user id it sends the bill's HH type.
     * Success leaves the screen at once.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private UndoAsyncTask(final HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }
        @Override protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String sUrl = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("type", "UNDO_HH7MAS");
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("hhType", hh7MasBill.sHH_TYPE);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", data);
                final String responseText =  HttpClient.invoke(sUrl, json.toString());
                if(null != responseText && !"".equals(responseText)){
                    JSONObject jsonObj = new JSONObject(responseText);
                    final String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObj.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObj;
                    return epbReturnObject;
                }else{
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
            }catch (Throwable throwable){
                final String sMessage = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }
        @Override protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // On failure the screen is redrawn from the unchanged bill and focus returns to
                // the scan field.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }else{
                    Toast.makeText(getActivity(), "Success", Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(null != txtInput)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }
    private void showString(String s) {
        StringFragment stringFragment = StringFragment.newInstance(
                epbApplication, s);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.jhenjhuandoActivityRelativeLayout, stringFragment, "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

}
