/*
 * Runs the line-entry screen for one handheld stock document: the user scans or types a PLU, then
 * edits quantity, remark, a reference field and stock attributes line by line. Lookups and edits
 * are sent as JSON over HttpClient to server endpoints, each from its own AsyncTask. A task's
 * onPostExecute applies the result to the shared HH7_MAS bill and redraws the screen with
 * showInfo. Edits that change the current line pass through the single running flag, so only one
 * such request is in flight at a time. The flag is set before a task starts and cleared in that
 * task's finally block or on each early return. Completing the document can first open a
 * list-of-values picker, whose choice comes back through onLovComplete, is saved to the master,
 * and then leads straight to the completion request.
 */
package com.bririren.epb_handheld.invin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button and checkbox wired in onCreateView. It is also the
 * LovInterface target handed to each LovFragment it opens, so picker results come back to
 * onLovComplete here.
 */
public class InvinEditFragment extends Fragment implements View.OnClickListener, LovInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which the whole HH7_MAS bill is written in onSaveInstanceState and read
     * back in onCreate. For that to work the bill must be Serializable.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Busy flag shared by the quantity, remark, reference, attribute, delete, clear and
     * direct-complete paths. Each path returns early while it is true. The code that sets it must
     * clear it either on its own early return or in the finally of the task it starts; otherwise
     * every later edit is silently ignored.
     */
    private boolean running = false;
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    /**
     * When true, a scan that finds an existing line adds one to that line's quantity instead of
     * moving focus to the quantity field. It mirrors chkSCANADDQTY and survives recreation through
     * the saved-state bundle.
     */
    public boolean bSCANADDQTY = false;
    private OnFragmentInteractionListener mListener;
    /**
     * The document being edited. m_Line is the current line and m_Line_List holds all lines.
     * Navigation, showInfo and every task read and change this one object, and detail() passes the
     * same object to InvinDetailFragment.
     */
    private HH7_MAS bill;
    private EpbApplication epbApplication;
    /**
     * One field per task kind keeps the last instance. Starting a new task of the same kind first
     * calls cancel(true) on the old one; under AsyncTask's contract, a cancelled task runs
     * onCancelled instead of onPostExecute.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyREFAsyncTask modifyREFAsyncTask = null;
    private Hh7ChangeStkAttrAsyncTask hh7ChangeStkAttrAsyncTask = null;
    private ModifyMasRef1AsyncTask modifyMasRef1AsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sAPP_CODE Parameter 1.
     * @param sHH_TYPE Parameter 2.
     * @return A new instance of fragment InvinEditFragment.
     */
    public static InvinEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        InvinEditFragment fragment = new InvinEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);
        // The app code and type go into the arguments so they can be read again after the
        // framework recreates the fragment. epbApplication and bill are only assigned to fields
        // here: on recreation onCreate takes the application from the activity and the bill from
        // the saved state.
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    public InvinEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString with a default makes a missing argument come back as an empty string, not
        // null. Later equals checks against app codes then simply fail to match.
        sAPP_CODE = getArguments().getString(ARG_PARAM1, "");
        sHH_TYPE = getArguments().getString(ARG_PARAM2, "");
        // This replaces whatever newInstance assigned, so the application object always comes from
        // the current host activity.
        epbApplication = (EpbApplication) getActivity().getApplication();

        // The bill is restored only when there is saved state. On first creation it stays as
        // newInstance set it, which may be null; navigation and showInfo check for that.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            bSCANADDQTY = savedInstanceState.getBoolean("SCANADDQTY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.invin_fragment_edit, container, false);

        // Scan/entry field. Select-all-on-focus lets the next scan overwrite the previous code
        // instead of appending to it.
        final EditText txtInput = (EditText) v.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the IME Send or Done action, or on an Enter key release from a hardware
                // keyboard. Returning true consumes the event so the field does not also process
                // Enter itself.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    findPLU();
                    return true;
                }

                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles Enter at the key level as well, because some input sources deliver it as
                // a raw key event rather than an editor action. Checking only ACTION_UP means one
                // press triggers one lookup, not one on down and one on up.
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    findPLU();
                    return true;
                }

                return false;
            }
        });

        EditText txtPLU_ID = (EditText) v.findViewById(R.id.txtPLU_ID);
        // The item fields only display data from bill.m_Line, so they are disabled. The stock
        // quantity, remark and reference fields stay editable.
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtSTKATTR1 = (EditText) v.findViewById(R.id.txtSTKATTR1);
        ControlUtil.setEditTextEnable(txtSTKATTR1, false);

        EditText txtSTKATTR2 = (EditText) v.findViewById(R.id.txtSTKATTR2);
        ControlUtil.setEditTextEnable(txtSTKATTR2, false);

        EditText txtNAME = (EditText) v.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final EditText txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Confirming the quantity field sends the typed value through modifySTK_QTY. That
                // method validates it and skips the request when the value matches the current
                // line.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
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

        EditText txtUOM_ID = (EditText) v.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtMODEL = (EditText) v.findViewById(R.id.txtMODEL);
        ControlUtil.setEditTextEnable(txtMODEL, false);

        final EditText txtREMARK = (EditText) v.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        // The remark is saved only when confirmed with an editor action or Enter, not on every
        // keystroke. An unchanged remark just moves focus back to the scan field.
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyREMARK();
                    return true;
                }

                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyREMARK();
                    return true;
                }

                return false;
            }
        });

        final EditText txtREF1 = (EditText) v.findViewById(R.id.txtREF1);
        txtREF1.setSelectAllOnFocus(true);
        txtREF1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Confirming REF1 calls modifyREF(1). On success focus moves on to REF2, so the
                // reference fields can be filled in order.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyREF(1);
                    return true;
                }

                return false;
            }
        });
        txtREF1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyREF(1);
                    return true;
                }

                return false;
            }
        });

        // All buttons share this fragment's onClick, which tells them apart by view id.
        Button btnSTKATTR1 = (Button) v.findViewById(R.id.btnSTKATTR1);
        btnSTKATTR1.setOnClickListener(this);

        Button btnSTKATTR2 = (Button) v.findViewById(R.id.btnSTKATTR2);
        btnSTKATTR2.setOnClickListener(this);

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

        Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        Button btnClear = (Button) v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        Button btnDetail = (Button) v.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnStockEnquiry = (Button) v.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        CheckBox chkSCANADDQTY = (CheckBox) v.findViewById(R.id.chkSCANADDQTY);
        chkSCANADDQTY.setOnClickListener(this);
        // The checkbox is set from the field, so a value restored in onCreate is shown again after
        // recreation.
        chkSCANADDQTY.setChecked(bSCANADDQTY);

        // Passes the freshly inflated view because it is not yet attached to the activity.
        // getActivity().findViewById would not find these widgets at this point.
        showInfo(v);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the bill and the scan-add flag are written here; the app code and type already live
        // in the arguments bundle.
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("SCANADDQTY", bSCANADDQTY);
    }

    /**
     * Forwards a Uri to the host activity, and does nothing when the fragment is detached and
     * mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement OnFragmentInteractionListener fails
        // immediately with a RuntimeException, not later when onButtonPressed runs.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach keeps onButtonPressed from calling into an activity the
        // fragment has left.
        mListener = null;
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

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        // Picker results arrive here, and the type string the picker was opened with selects the
        // action. The two completion pickers both save the chosen id as the master's first
        // reference. On success ModifyMasRef1AsyncTask then launches CompleteAsyncTask, so picking
        // a value is what actually completes the document for those app codes.
        if ("INVMOVE_OUT".equals(type)) {
            if (modifyMasRef1AsyncTask != null) {
                modifyMasRef1AsyncTask.cancel(true);
            }
            modifyMasRef1AsyncTask = new ModifyMasRef1AsyncTask(id);
            modifyMasRef1AsyncTask.execute();
        } else if ("INVTRNTYPE".equals(type)){
            if (modifyMasRef1AsyncTask != null) {
                modifyMasRef1AsyncTask.cancel(true);
            }
            modifyMasRef1AsyncTask = new ModifyMasRef1AsyncTask(id);
            modifyMasRef1AsyncTask.execute();
        } else if ("STKATTR1".equals(type)) {
            modifySTKATTR("STKATTR1", id);
        } else if ("STKATTR2".equals(type)) {
            modifySTKATTR("STKATTR2", id);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Ids not listed here fall through with no effect.
        int viewId = v.getId();

        if (viewId == R.id.btnBack) {
            back();
        } else if (viewId == R.id.btnFirst) {
            first();
        } else if (viewId == R.id.btnPrevious) {
            previous();
        } else if (viewId == R.id.btnNext) {
            next();
        } else if (viewId == R.id.btnLast) {
            last();
        } else if (viewId == R.id.chkSCANADDQTY) {
            // Reads the checkbox from the activity's view tree, not from the clicked view, and
            // copies its new checked state into bSCANADDQTY.
            CheckBox chkSCANADDQTY = (CheckBox) getActivity().findViewById(R.id.chkSCANADDQTY);
            bSCANADDQTY = chkSCANADDQTY.isChecked();
        } else if (viewId == R.id.btnComplete) {
            complete();
        } else if (viewId == R.id.btnUndo) {
            undo();
        } else if (viewId == R.id.btnDelete) {
            delete();
        } else if (viewId == R.id.btnClear) {
            clear();
        } else if (viewId == R.id.btnDetail) {
            detail();
        } else if (viewId == R.id.btnSTKATTR1) {
            // The attribute picker opens only when there is at least one line and the current line
            // has a non-empty STKATTR1_ID. Otherwise the click does nothing.
            if ((bill != null) && (bill.m_Line_List.size() > 0) && (!"".equals(bill.m_Line.sSTKATTR1_ID))) {
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "STKATTR1", "STKATTR1", "");
                // The current line's attribute id is handed to the picker before it is shown; the
                // picker's result returns through onLovComplete with type STKATTR1.
                lovFragment.STKATTR1_ID = bill.m_Line.sSTKATTR1_ID;
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Replacing the shared container and adding the transaction to the back stack lets
                // Back return to this screen with the same bill still held in the field.
                fragmentTransaction.replace(R.id.invinActivityRelativeLayout, lovFragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        } else if (viewId == R.id.btnSTKATTR2) {
            if ((bill != null) && (bill.m_Line_List.size() > 0) && (!"".equals(bill.m_Line.sSTKATTR2_ID))) {
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "STKATTR2", "STKATTR2", "");
                lovFragment.STKATTR2_ID = bill.m_Line.sSTKATTR2_ID;
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.invinActivityRelativeLayout, lovFragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        } else if (viewId == R.id.btnStockEnquiry) {
            // Stock enquiry opens a separate activity with the current line's PLU as the
            // PLU_ID_INPUT extra. Nothing is sent when there are no lines or the PLU is empty.
            if ((bill != null) && (bill.m_Line_List.size() > 0) && (!"".equals(bill.m_Line.sPLU_ID))) {
                Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                getActivity().startActivity(intent);
            }
        }
    }

    private void back() {
        // Pops the back stack, returning to whatever screen opened this editor; the bill is not
        // saved here.
        getActivity().getFragmentManager().popBackStack();
    }

    private void first() {
        if (bill != null) {
            // Each navigation button moves bill.m_Line through the bill's own method and then
            // redraws. Passing null to showInfo makes it look up widgets through the attached
            // activity.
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

    private void detail() {
        // The detail screen gets the same bill instance, so changes it makes to the bill's lines
        // are seen here after Back.
        InvinDetailFragment invinDetailFragment = InvinDetailFragment.newInstance(epbApplication, bill);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invinActivityRelativeLayout, invinDetailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showInfo(View v) {
        TextView lblSTORE;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtSTKATTR1;
        EditText txtSTKATTR2;
        EditText txtNAME;
        EditText txtSTK_QTY;
        EditText txtUOM_ID;
        EditText txtMODEL;
        Button btnSTKATTR1;
        Button btnSTKATTR2;
        EditText txtREMARK;

        // A non-null view is the one just inflated in onCreateView. Null means the fragment is
        // already on screen and its widgets can be found through the activity.
        if (v != null) {
            lblSTORE = (TextView) v.findViewById(R.id.lblSTORE);
            lblQTYINFO = (TextView) v.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) v.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) v.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) v.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) v.findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) v.findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) v.findViewById(R.id.txtUOM_ID);
            txtMODEL = (EditText) v.findViewById(R.id.txtMODEL);
            txtREMARK = (EditText) v.findViewById(R.id.txtREMARK);
            btnSTKATTR1 = (Button) v.findViewById(R.id.btnSTKATTR1);
            btnSTKATTR2 = (Button) v.findViewById(R.id.btnSTKATTR2);
        } else {
            lblSTORE = (TextView) getActivity().findViewById(R.id.lblSTORE);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtMODEL = (EditText) getActivity().findViewById(R.id.txtMODEL);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            btnSTKATTR1 = (Button) getActivity().findViewById(R.id.btnSTKATTR1);
            btnSTKATTR2 = (Button) getActivity().findViewById(R.id.btnSTKATTR2);
        }
        // Both attribute buttons start disabled and are enabled again below only when the current
        // line has the matching attribute id.
        btnSTKATTR1.setEnabled(false);
        btnSTKATTR2.setEnabled(false);

        // Every field is cleared first, so an empty bill or a null current line leaves a blank
        // screen rather than the previous line's values.
        lblSTORE.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        txtNAME.setText("");
        txtSTK_QTY.setText("");
        txtUOM_ID.setText("");
        txtMODEL.setText("");
        txtREMARK.setText("");

        if (bill != null) {
            String sSTORE = "";
            // Builds the store label from the two store ids. With both set it reads "S1/S2"; with
            // only one set, just that id is shown; with neither, it is empty.
            if (!"".equals(bill.sSTORE_ID1)) {
                sSTORE = bill.sSTORE_ID1;
            }
            if (!"".equals(bill.sSTORE_ID2)) {
                if (!"".equals(sSTORE)) {
                    sSTORE = sSTORE + "/" + bill.sSTORE_ID2;
                } else {
                    sSTORE = bill.sSTORE_ID2;
                }
            }
            lblSTORE.setText(sSTORE);
            // Shows the bill's running quantity total as kept by HH7_MAS; this screen only
            // displays it and never computes it.
            lblQTYINFO.setText(""+bill.dSTK_QTY_TOTAL);
            // The position label is the current line's 1-based index over the line count. For the
            // third of five lines, indexOf gives 2 and the label reads "3/5". With an empty list
            // it reads "0/0", since indexOf returns -1 for a line that is not in the list.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }
        if ((bill != null) && (bill.m_Line != null)) {
            // Each setText is queued with post, so it runs after the synchronous clearing above.
            // Because the runnable reads bill.m_Line when it runs, it shows whatever line is
            // current at that moment.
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
            txtSTKATTR1.post(new Runnable() {
                @Override
                public void run() {
                    txtSTKATTR1.setText(bill.m_Line.sSTKATTR1);
                }
            });
            txtSTKATTR2.post(new Runnable() {
                @Override
                public void run() {
                    txtSTKATTR2.setText(bill.m_Line.sSTKATTR2);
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
                    // dSTK_QTY is a BigDecimal, so toString keeps its scale; for example, 5.00 is
                    // shown as "5.00", not "5".
                    txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });
            txtMODEL.post(new Runnable() {
                @Override
                public void run() {
                    txtMODEL.setText(bill.m_Line.sMODEL);
                }
            });
            txtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK.setText(bill.m_Line.sREMARK);
                }
            });
            // A null or empty attribute id leaves the button disabled, which matches the gate in
            // onClick that also refuses to open the picker without an id.
            if ((bill.m_Line.sSTKATTR1_ID != null) && (!"".equals(bill.m_Line.sSTKATTR1_ID))) {
                btnSTKATTR1.setEnabled(true);
            }
            if ((bill.m_Line.sSTKATTR2_ID != null) && (!"".equals(bill.m_Line.sSTKATTR2_ID))) {
                btnSTKATTR2.setEnabled(true);
            }
        }
    }

    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

            // Leading and trailing spaces are trimmed before matching, so " 123 " and "123" look
            // up the same PLU.
            String sINPUT = txtInput.getText().toString().trim();

            // Enter on an empty scan field is treated as "move on": focus goes to the quantity
            // field when a current line exists, otherwise it stays on the scan field. No lookup is
            // made.
            if ("".equals(sINPUT)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // When bill.findPLU reports a match, the screen is refreshed without a server call.
            // The scan-add option then decides between adding one and asking for a typed quantity.
            if (bill.findPLU(sINPUT)) {
                showInfo(null);
                if (bSCANADDQTY) {
                    modifySTK_QTY_PLUS();
                } else {
                    // Without scan-add, the scan field is cleared for the next code and focus goes
                    // to the quantity field so the user can key in a quantity.
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } else {
                // With no match in the bill, the server is asked for the PLU. Any earlier lookup
                // still in flight is cancelled first, so only the latest scan's result is handled.
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(sINPUT);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    private void modifySTK_QTY_PLUS() {
        // A second call while a request is pending is dropped. When scan-add is on, rapid repeated
        // scans of the same code during one request add only one unit, not one per scan.
        if (running) {
            return;
        }
        running = true;

        // The new quantity is the current line's quantity plus one; a line at 4 is sent as 5.
        // OPERATE_QTY_PLUS makes the task return focus to the scan field and clear it afterwards.
        BigDecimal stk_qty = bill.m_Line.dSTK_QTY;
        stk_qty = stk_qty.add(BigDecimal.ONE);

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(EpbConstant.OPERATE_QTY_PLUS, stk_qty);
        modifyQtyAsyncTask.execute();
    }

    private void modifySTK_QTY() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        // With no lines there is nothing to change, so focus returns to the scan field and the
        // busy flag is released.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        // An empty quantity shows the input-quantity message, focused on the quantity field, and
        // sends nothing.
        if ("".equals(sSTK_QTY)) {
            String sMsg = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            running = false;
            return;
        }

        // The string length is checked before parsing, so a very long digit string is rejected as
        // too large without building a BigDecimal from it.
        if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMsg = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            running = false;
            return;
        }

        BigDecimal stk_qty = BigDecimal.ZERO;
        try {
            // BigDecimal parsing rejects text such as "abc" or "1,5", which leads to the
            // correct-number message. Values such as "2.5" or "1E2" are accepted.
            stk_qty = new BigDecimal(sSTK_QTY);
        } catch (Exception ex) {
            String sMsg = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            running = false;
            return;
        }
        // Negative quantities are refused. Zero passes this check, so a line can be set to 0.
        if (stk_qty.compareTo(BigDecimal.ZERO) < 0) {
            String sMsg = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            running = false;
            return;
        }
        // A parsed value above QTY_MAX_VALUE is also refused, which covers numbers short enough
        // for the length check but still too big.
        if (stk_qty.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMsg = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMsg, txtSTK_QTY);
            running = false;
            return;
        }

        // compareTo ignores scale, so typing "5" on a line holding 5.00 counts as unchanged, and
        // no request is sent.
        if (bill.m_Line.dSTK_QTY.compareTo(stk_qty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // OPERATE_QTY_MODIFY makes the task send focus back to the quantity field on failure, so
        // the user can correct the value.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(EpbConstant.OPERATE_QTY_MODIFY, stk_qty);
        modifyQtyAsyncTask.execute();
    }

    private void modifyREMARK() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // The remark is not trimmed, so adding or removing spaces counts as a change and is saved.
        String sREMARK = txtREMARK.getText().toString();
        if (sREMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    private void modifyREF(int iSEQ) {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
        EditText txtREF2 = (EditText) getActivity().findViewById(R.id.txtREF2);
        EditText txtREF3 = (EditText) getActivity().findViewById(R.id.txtREF3);
        EditText txtREF4 = (EditText) getActivity().findViewById(R.id.txtREF4);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String sREF = "";
        // Each case compares the field with the matching stored reference. An unchanged value just
        // moves focus to the next reference field, with REF4 leading back to the scan field, and
        // no request is made.
        switch (iSEQ) {
            case 1:
                sREF = txtREF1.getText().toString();
                if (sREF.equals(bill.m_Line.sREF1)) {
                    ControlUtil.editTextGetFocus(txtREF2);
                    running = false;
                    return;
                }
                break;
            case 2:
                sREF = txtREF2.getText().toString();
                if (sREF.equals(bill.m_Line.sREF2)) {
                    ControlUtil.editTextGetFocus(txtREF3);
                    running = false;
                    return;
                }
                break;
            case 3:
                sREF = txtREF3.getText().toString();
                if (sREF.equals(bill.m_Line.sREF3)) {
                    ControlUtil.editTextGetFocus(txtREF4);
                    running = false;
                    return;
                }
                break;
            case 4:
                sREF = txtREF4.getText().toString();
                if (sREF.equals(bill.m_Line.sREF4)) {
                    ControlUtil.editTextGetFocus(txtInput);
                    running = false;
                    return;
                }
                break;
        }

        if (modifyREFAsyncTask != null) {
            modifyREFAsyncTask.cancel(true);
        }
        // The sequence number goes with the text, so the task knows which of the bill's REF
        // methods to call and which field to focus afterwards.
        modifyREFAsyncTask = new ModifyREFAsyncTask(iSEQ, sREF);
        modifyREFAsyncTask.execute();
    }

    private void modifySTKATTR(String sSTKATTR_SEQ, String sID_New) {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        // An empty bill ends the call here without contacting the server.
        if (bill.m_Line_List.size() <= 0) {
            if (txtInput != null) {
                ControlUtil.editTextGetFocus(txtInput);
                running = false;
            }
            return;
        }

        if ("STKATTR1".equals(sSTKATTR_SEQ)) {
            // Choosing the value the line already holds ends the call with no request.
            if (sID_New.equals(bill.m_Line.sSTKATTR1)) {
                running = false;
                return;
            }
            // Before the change is sent, every line is checked for one that already has the same
            // stock id and would match the changed attribute set. A match stops the change,
            // because the edit would make two lines describe the same stock variant.
            for (int i = 0, size = bill.m_Line_List.size(); i < size; i++) {
                HH7_LINE line = bill.m_Line_List.get(i);
                if (line.sSTK_ID.equals(bill.m_Line.sSTK_ID) &&
                        line.sSTKATTR1.equals(sID_New) &&
                        line.sSTKATTR2.equals(bill.m_Line.sSTKATTR2) &&
                        line.sSTKATTR3.equals(bill.m_Line.sSTKATTR3) &&
                        line.sSTKATTR4.equals(bill.m_Line.sSTKATTR4) &&
                        line.sSTKATTR5.equals(bill.m_Line.sSTKATTR5)) {
                    // The clashing line is reported by its 1-based position; a clash with the
                    // first element of the list shows "[1]".
                    String sMsg = getString(R.string.string_message_item_exist) + " [" + (i + 1) + "]";
                    MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                    running = false;
                    return;
                }
            }
            if (hh7ChangeStkAttrAsyncTask != null) {
                hh7ChangeStkAttrAsyncTask.cancel(true);
            }
            // Only attribute 1 is replaced with the new id. The line's record key, the bill's org
            // and the other four attributes are passed unchanged, so the server receives the full
            // combination.
            hh7ChangeStkAttrAsyncTask = new Hh7ChangeStkAttrAsyncTask(bill.m_Line.sREC_KEY, bill.sORG_ID, bill.m_Line.sSTK_ID, sID_New, bill.m_Line.sSTKATTR2
                    , bill.m_Line.sSTKATTR3, bill.m_Line.sSTKATTR4, bill.m_Line.sSTKATTR5);
            hh7ChangeStkAttrAsyncTask.execute();
        } else {
            if (sID_New.equals(bill.m_Line.sSTKATTR2)) {
                running = false;
                return;
            }
            for (int i = 0, size = bill.m_Line_List.size(); i < size; i++) {
                HH7_LINE line = bill.m_Line_List.get(i);
                if (line.sSTK_ID.equals(bill.m_Line.sSTK_ID) &&
                        line.sSTKATTR1.equals(bill.m_Line.sSTKATTR1) &&
                        line.sSTKATTR2.equals(sID_New) &&
                        line.sSTKATTR3.equals(bill.m_Line.sSTKATTR3) &&
                        line.sSTKATTR4.equals(bill.m_Line.sSTKATTR4) &&
                        line.sSTKATTR5.equals(bill.m_Line.sSTKATTR5)) {
                    String sMsg = getString(R.string.string_message_item_exist) + " [" + (i + 1) + "]";
                    MessageUtil.showInfoMessage(getActivity(), sMsg, txtInput);
                    running = false;
                    return;
                }
            }
            if (hh7ChangeStkAttrAsyncTask != null) {
                hh7ChangeStkAttrAsyncTask.cancel(true);
            }
            // Same as above, with attribute 2 replaced and attribute 1 taken from the current
            // line.
            hh7ChangeStkAttrAsyncTask = new Hh7ChangeStkAttrAsyncTask(bill.m_Line.sREC_KEY, bill.sORG_ID, bill.m_Line.sSTK_ID, bill.m_Line.sSTKATTR1, sID_New
                    , bill.m_Line.sSTKATTR3, bill.m_Line.sSTKATTR4, bill.m_Line.sSTKATTR5);
            hh7ChangeStkAttrAsyncTask.execute();
        }
    }

    private void complete() {
        String sTitle = getString(R.string.string_information);
        String sOk = getString(R.string.string_ok);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        // fCompleteCheck1 returning 1 means the document cannot be completed, and only the no-item
        // message is shown. Any other result asks for confirmation.
        int iTEST = bill.fCompleteCheck1();
        if (iTEST == 1) {
            String sMsg = getString(R.string.string_message_no_item);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMsg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    }).create().show();
        } else {
            String sMsg = getString(R.string.string_message_want_complete);
            if (iTEST == 0) {
                sMsg = getString(R.string.string_message_want_complete);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMsg)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                        // Confirming leads to complete_yes, which either opens a picker or sends
                        // the completion directly, depending on the app code.
                        public void onClick(DialogInterface dialog, int arg1) {
                            complete_yes();
                        }
                    }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    private void complete_yes() {
        // For the three transfer app codes, completion goes through an INVTRNTYPE picker, and
        // HAINVOUT goes through an INVMOVE_OUT picker. In both cases the chosen value reaches
        // onLovComplete, is saved to the master and then triggers CompleteAsyncTask.
        if ("HAINVTRNR".equals(sAPP_CODE) || "HAINVTRNN".equals(sAPP_CODE)
                || "HAINVTRNI".equals(sAPP_CODE)) {
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, sAPP_CODE, "INVTRNTYPE", "");
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.invinActivityRelativeLayout, lovFragment, "lovFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if ("HAINVOUT".equals(sAPP_CODE)) {
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, sAPP_CODE, "INVMOVE_OUT", "");
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.invinActivityRelativeLayout, lovFragment, "lovFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            // On the direct path a pending request blocks completion with a "Running..." notice
            // rather than being dropped silently.
            if (running) {
                String sTitle = getString(R.string.string_information);
                String sOk = getString(R.string.string_ok);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage("Running...")
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        }).create().show();
                return;
            }
            running = true;
            if (completeAsyncTask != null) {
                completeAsyncTask.cancel(true);
            }
            // The task is given the bill reference now, and it reads recKey and appCode from it in
            // the background.
            completeAsyncTask = new CompleteAsyncTask(bill);
            completeAsyncTask.execute();
        }
    }

    private void undo() {
        String sTitle = getString(R.string.string_information);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        String sMsg = getString(R.string.string_message_want_undo);
        // Undo asks for confirmation first. Each confirmed undo cancels any earlier undo task
        // before starting a new one.
        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void delete() {
        // Delete acts on the current line, so with no current line the button does nothing and the
        // busy flag is never taken.
        if (bill.m_Line == null) {
            return;
        }
        if (running) {
            return;
        }
        running = true;

        String sTitle = getString(R.string.string_information);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        String sMsg = getString(R.string.string_message_want_delete);
        // The dialog cannot be dismissed with Back or an outside touch. That is needed because the
        // busy flag was already set: only the No button, or the delete task's finally, clears it
        // again.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        // Declining releases the busy flag that delete() took before showing the
                        // dialog.
                        running = false;
                    }
                }).create().show();
    }

    private void clear() {
        // Clearing an empty bill is skipped before the busy flag is set, so there is nothing to
        // release.
        if (bill.m_Line_List.size() <= 0) {
            return;
        }
        if (running) {
            return;
        }
        running = true;

        String sTitle = getString(R.string.string_information);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        String sMsg = getString(R.string.string_message_want_clear);
        // Non-cancelable for the same reason as delete: the flag set above is cleared only by No
        // or by ClearAsyncTask's finally.
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        running = false;
                    }
                }).create().show();
    }

    private void showString(String sINPUT) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sINPUT);

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invinActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean bEnabled) {

    }

    /**
     * Represents an asynchronous findPLU task.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The trimmed code the user scanned. After the lookup it becomes the new line's sPLU_ID,
         * so the line keeps the code that was actually entered.
         */
        private final String sPLU_ID;

        FindPLUAsyncTask(String sPLU_ID) {
            this.sPLU_ID = sPLU_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Joins the PLU master with the UOM table to get the unit's name in one query, and
                // keeps rows for the user's org or rows with no org. Single quotes in the org id
                // and PLU are doubled so a quote in the input stays inside the SQL string literal.
                String sql = "select A.*,B.NAME as UOM_ID_NAME from PLUMASALL A,STKUOM B" +
                        " where A.UOM_ID = B.UOM_ID and (A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or A.ORG_ID is null)" +
                        " and A.PLU_ID = '" + sPLU_ID.replaceAll("'", "''") + "'";

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                // A null or empty body from HttpClient becomes a failure result with the
                // no-network message, not a JSON parse error.
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                // The response is expected to carry status and message at its top level. The whole
                // object is kept in ro.object so onPostExecute can read its data section.
                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed at the start of onPostExecute and again
            // in its catch block.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Only status "S" counts as success. Anything else, including the local "F"
                // results, shows the returned message and puts focus back on the scan field.
                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonData = ((JSONObject) ro.object).getJSONObject("data");
                JSONArray jsonItemList = jsonData.getJSONArray("item");
                // An empty item array means the PLU is unknown for this org, so the user gets the
                // not-found message and can scan again.
                if (jsonItemList.length() < 1) {
                    String sMsg = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), sMsg, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // Only the first matching row is used; further rows returned by the query are
                // ignored.
                JSONObject jsonItem = jsonItemList.getJSONObject(0);
                // optString with an empty default means missing columns become empty strings,
                // never null, which the equals comparisons on attributes later rely on.
                String sSTK_ID = jsonItem.optString("STK_ID", "");
                String sNAME = jsonItem.optString("NAME", "");
                String sLINE_TYPE = jsonItem.optString("LINE_TYPE", "");
                String sMODEL = jsonItem.optString("MODEL", "");
                String sSTKATTR1_ID = jsonItem.optString("STKATTR1_ID", "");
                String sSTKATTR2_ID = jsonItem.optString("STKATTR2_ID", "");
                String sSTKATTR3_ID = jsonItem.optString("STKATTR3_ID", "");
                String sSTKATTR4_ID = jsonItem.optString("STKATTR4_ID", "");
                String sSTKATTR5_ID = jsonItem.optString("STKATTR5_ID", "");
                String sSTKATTR1 = jsonItem.optString("STKATTR1", "");
                String sSTKATTR2 = jsonItem.optString("STKATTR2", "");
                String sSTKATTR3 = jsonItem.optString("STKATTR3", "");
                String sSTKATTR4 = jsonItem.optString("STKATTR4", "");
                String sSTKATTR5 = jsonItem.optString("STKATTR5", "");
                String sUOM_ID = jsonItem.optString("UOM_ID", "");
                String sUOM_ID_NAME = jsonItem.optString("UOM_ID_NAME", "");

                // The PLU may map to a stock and attribute combination already in the bill under
                // another code. findSTK reports that case, and the existing line is used instead
                // of adding a duplicate.
                if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                    showInfo(null);
                    // For HAINVTRNRTMP a matched line just clears the scan field for the next
                    // code, ignoring the scan-add option.
                    if ("HAINVTRNRTMP".equals(sAPP_CODE)) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        if (bSCANADDQTY) {
                            modifySTK_QTY_PLUS();
                        } else {
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSTK_QTY));
                        }
                    }
                    return;
                }

                // A new line gets the bill's record key as both its main and master key, plus the
                // looked-up item data. It is added to the bill only after the server accepts it.
                HH7_LINE line = new HH7_LINE();
                line.sMAIN_REC_KEY = bill.sREC_KEY;
                line.sMAS_REC_KEY = bill.sREC_KEY;
                line.sPLU_ID = sPLU_ID;
                line.sSTK_ID = sSTK_ID;
                line.sNAME = sNAME;
                line.sLINE_TYPE = sLINE_TYPE;
                line.sMODEL = sMODEL;
                line.sSTKATTR1_ID = sSTKATTR1_ID;
                line.sSTKATTR1 = sSTKATTR1;
                line.sSTKATTR2_ID = sSTKATTR2_ID;
                line.sSTKATTR2 = sSTKATTR2;
                line.sSTKATTR3_ID = sSTKATTR3_ID;
                line.sSTKATTR3 = sSTKATTR3;
                line.sSTKATTR4_ID = sSTKATTR4_ID;
                line.sSTKATTR4 = sSTKATTR4;
                line.sSTKATTR5_ID = sSTKATTR5_ID;
                line.sSTKATTR5 = sSTKATTR5;
                // A new line starts at a quantity of one in a one-to-one unit with ratio one. So
                // with scan-add on, the first scan of an item already counts one unit, and repeat
                // scans add one each through modifySTK_QTY_PLUS.
                line.dUOM_QTY = BigDecimal.ONE;
                line.sUOM = sUOM_ID;
                line.dUOM_RATIO = BigDecimal.ONE;
                line.dSTK_QTY = BigDecimal.ONE;
                line.sUOM_ID = sUOM_ID;
                line.sUOM_ID_NAME = sUOM_ID_NAME;

                if (newItemAsyncTask != null) {
                    newItemAsyncTask.cancel(true);
                }
                // Creating the line on the server runs as a second task, started from this one's
                // onPostExecute on the UI thread.
                newItemAsyncTask = new NewItemAsyncTask(line);
                newItemAsyncTask.execute();
            } catch (Exception ex) {
                // Parse errors on the returned data end up here: the dialog is dismissed again,
                // the message is shown, and focus returns to the scan field when the field was
                // found.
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
     * An asynchronous newItem task
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The line built from the lookup. On success the task writes the server's record key into
         * it before adding it to the bill.
         */
        private final HH7_LINE line;

        NewItemAsyncTask(HH7_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Sends the line as JSON from HH7_LINE.getItemJson to newItemHH7, wrapped under
                // data.line, unlike the SQL-based edits that go to the execute endpoint.
                String url = epbApplication.m_epbSetting.m_url + "newItemHH7";

                JSONObject jsonItem = HH7_LINE.getItemJson(line);

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("line", jsonItem);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    // On failure the screen is redrawn from the unchanged bill so it does not show
                    // a line that was never added.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The record key assigned by the server is stored on the line before
                    // fDetail_AddToList. Later edits, such as the attribute change, send that key
                    // to identify the line.
                    String sREC_KEY = EpbFunction.getString(((JSONObject) ro.object).getJSONObject("data").getString("REC_KEY"));
                    line.sREC_KEY = sREC_KEY;
                    bill.fDetail_AddToList(line);

                    showInfo(null);
                    txtInput.setText("");
                    // After an add, focus goes to the scan field for HAINVTRNRTMP or when scan-add
                    // is on, so scanning can go on. Otherwise it goes to the quantity field to
                    // adjust the initial one.
                    if ("HAINVTRNRTMP".equals(sAPP_CODE)) {
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        if (bSCANADDQTY) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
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
     * An asynchronous modifyQty task
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The operate type chooses where focus lands after the request;
         * EpbConstant.OPERATE_QTY_MODIFY is the typed-entry path and the other value is the
         * scan-add path.
         */
        private final int operateType;
        private final BigDecimal qty;

        ModifyQtyAsyncTask(int operateType, BigDecimal qty) {
            this.operateType = operateType;
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds the SQL for the new quantity. Its completeModifySTK_QTY
                // counterpart is called only after the server reports "S".
                String sql = bill.startModifySTK_QTY(qty);

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;
            EditText txtSTK_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    // On failure a typed quantity keeps focus in the quantity field for
                    // correction, while a scan-add failure sends focus back to the scan field.
                    if (operateType == EpbConstant.OPERATE_QTY_MODIFY) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    // Only after server success does the bill apply the change to its in-memory
                    // line. Then showInfo redraws the quantity and the total.
                    bill.completeModifySTK_QTY();
                    showInfo(null);
                    if (operateType == EpbConstant.OPERATE_QTY_MODIFY) {
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // After a scan-add the scan field is emptied so the next code does not
                        // append to the previous one.
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (operateType == EpbConstant.OPERATE_QTY_MODIFY) {
                    if (txtSTK_QTY != null) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } else {
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
                // Clearing the busy flag here, in finally, releases it whether the request
                // succeeded, failed or threw.
                running = false;
            }
        }
    }

    /**
     * An asynchronous modifySTK_REMARK task
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // Same two-step pattern: startModifyREMARK produces the statement sent to execute,
                // and completeModifyREMARK runs only after success.
                String sql = bill.startModifyREMARK(remark);

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtREMARK = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else if (bill.completeModifyREMARK()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String sMsg = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMsg, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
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
     * An asynchronous modifySTK_REF task
     */
    private class ModifyREFAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final int type;
        private final String ref;

        ModifyREFAsyncTask(int iSEQ, String sREF) {
            this.type = iSEQ;
            this.ref = sREF;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = "";
                // The reference number picks which of the four REF builders on the bill produces
                // the statement. A number outside 1 to 4 leaves the SQL empty.
                switch (type) {
                    case 1:
                        sql = bill.startModifyREF1(ref);
                        break;
                    case 2:
                        sql = bill.startModifyREF2(ref);
                        break;
                    case 3:
                        sql = bill.startModifyREF3(ref);
                        break;
                    case 4:
                        sql = bill.startModifyREF4(ref);
                        break;
                }

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtREF1 = null;
            EditText txtREF2 = null;
            EditText txtREF3 = null;
            EditText txtREF4 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
                txtREF2 = (EditText) getActivity().findViewById(R.id.txtREF2);
                txtREF3 = (EditText) getActivity().findViewById(R.id.txtREF3);
                txtREF4 = (EditText) getActivity().findViewById(R.id.txtREF4);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    // On failure focus returns to the same reference field the user was editing.
                    switch (type) {
                        case 1:
                            ControlUtil.editTextGetFocus(txtREF1);
                            break;
                        case 2:
                            ControlUtil.editTextGetFocus(txtREF2);
                            break;
                        case 3:
                            ControlUtil.editTextGetFocus(txtREF3);
                            break;
                        case 4:
                            ControlUtil.editTextGetFocus(txtREF4);
                            break;
                    }
                } else {
                    bill.completeModifyREMARK();
                    // On success the matching completeModifyREFn records the value in the bill and
                    // focus steps to the next field. REF4 hands focus back to the scan field, and
                    // the screen is then redrawn.
                    switch (type) {
                        case 1:
                            bill.completeModifyREF1(ref);
                            ControlUtil.editTextGetFocus(txtREF2);
                            break;
                        case 2:
                            bill.completeModifyREF2(ref);
                            ControlUtil.editTextGetFocus(txtREF3);
                            break;
                        case 3:
                            bill.completeModifyREF3(ref);
                            ControlUtil.editTextGetFocus(txtREF4);
                            break;
                        case 4:
                            bill.completeModifyREF4(ref);
                            ControlUtil.editTextGetFocus(txtInput);
                            break;
                    }
                    showInfo(null);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                switch (type) {
                    case 1:
                        if (txtREF1 != null) {
                            ControlUtil.editTextGetFocus(txtREF1);
                        }
                        break;
                    case 2:
                        if (txtREF2 != null) {
                            ControlUtil.editTextGetFocus(txtREF2);
                        }
                        break;
                    case 3:
                        if (txtREF3 != null) {
                            ControlUtil.editTextGetFocus(txtREF3);
                        }
                        break;
                    case 4:
                        if (txtREF4 != null) {
                            ControlUtil.editTextGetFocus(txtREF4);
                        }
                        break;
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * An asynchronous modifySTKATTR task
     */
    private class Hh7ChangeStkAttrAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;
        private final String sORG_ID;
        private final String sSTK_ID;
        private final String sSTKATTR1;
        private final String sSTKATTR2;
        private final String sSTKATTR3;
        private final String sSTKATTR4;
        private final String sSTKATTR5;

        Hh7ChangeStkAttrAsyncTask(String sREC_KEY, String sORG_ID, String sSTK_ID, String sSTKATTR1, String sSTKATTR2
                , String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) {
            this.sREC_KEY = sREC_KEY;
            this.sORG_ID = sORG_ID;
            this.sSTK_ID = sSTK_ID;
            this.sSTKATTR1 = sSTKATTR1;
            this.sSTKATTR2 = sSTKATTR2;
            this.sSTKATTR3 = sSTKATTR3;
            this.sSTKATTR4 = sSTKATTR4;
            this.sSTKATTR5 = sSTKATTR5;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The attribute change goes to its own hh7ChangeStkAttr endpoint with named
                // fields, not as SQL through execute.
                String url = epbApplication.m_epbSetting.m_url + "hh7ChangeStkAttr";

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                // All five attributes are sent, not only the one that changed, so the server
                // receives the full combination for the line identified by REC_KEY.
                jsonObjectData.put("REC_KEY", sREC_KEY);
                jsonObjectData.put("ORG_ID", sORG_ID);
                jsonObjectData.put("STK_ID", sSTK_ID);
                jsonObjectData.put("STKATTR1", sSTKATTR1);
                jsonObjectData.put("STKATTR2", sSTKATTR2);
                jsonObjectData.put("STKATTR3", sSTKATTR3);
                jsonObjectData.put("STKATTR4", sSTKATTR4);
                jsonObjectData.put("STKATTR5", sSTKATTR5);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    JSONObject jsonData = ((JSONObject) ro.object).getJSONObject("data");
                    // The server's reply supplies the PLU that belongs to the new combination. The
                    // line takes that PLU and the attribute values from this task, and a missing
                    // PLU_ID leaves it empty.
                    bill.m_Line.sPLU_ID = jsonData.optString("PLU_ID", "");
                    bill.m_Line.sSTKATTR1 = sSTKATTR1;
                    bill.m_Line.sSTKATTR2 = sSTKATTR2;
                    bill.m_Line.sSTKATTR3 = sSTKATTR3;
                    bill.m_Line.sSTKATTR4 = sSTKATTR4;
                    bill.m_Line.sSTKATTR5 = sSTKATTR5;
                    showInfo(null);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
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
                running = false;
            }
        }
    }

    /**
     * An asynchronous modifyMasRef1 task
     */
    private class ModifyMasRef1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;

        ModifyMasRef1AsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startModifyMASREF1 builds the statement that saves the picker's choice on the
                // bill's master record.
                String sql = bill.startModifyMASREF1(this.value);

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else if (bill.completeModifyMASREF1(this.value)) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);

                    // Any earlier completion task still running is cancelled so only one
                    // completion request is handled.
                    if (completeAsyncTask != null) {
                        completeAsyncTask.cancel(true);
                    }
                    completeAsyncTask = new CompleteAsyncTask(bill);
                    completeAsyncTask.execute();
                } else {
                    String sMsg = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMsg, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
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
     * An asynchronous complete task
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                // The app code maps to the completion type the server expects. HAINVTRNRTMP shares
                // the HAINVTRNR type, and an app code not listed here sends no type at all.
                if ("HAINVTRNR".equals(sAPP_CODE) || "HAINVTRNRTMP".equals(sAPP_CODE)) {
                    jsonObjectData.put("type", "COMPLETE_HH7INVTRNR");
                } else if ("HAINVTRNI".equals(sAPP_CODE)) {
                    jsonObjectData.put("type", "COMPLETE_HH7INVTRNI");
                } else if ("HAINVTRNN".equals(sAPP_CODE)) {
                    jsonObjectData.put("type", "COMPLETE_HH7INVTRN");
                } else if ("HAINVOUT".equals(sAPP_CODE)) {
                    jsonObjectData.put("type", "COMPLETE_HH7INVOUT");
                } else if ("HAINVIN".equals(sAPP_CODE)) {
                    jsonObjectData.put("type", "COMPLETE_HH7INVIN");
                }
                // recKey and appCode come from the bill and userId from the logged-in user, so the
                // server can identify the document and who completed it.
                jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // A failed completion shows the server's message in a dialog rather than a toast,
                // and focus returns to the scan field once it is acknowledged.
                if (!"S".equals(ro.status)) {
                    String sTitle = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(ro.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    if (txtInput != null) {
                                        ControlUtil.editTextGetFocus(txtInput);
                                    }
                                }
                            }).create().show();
                } else {
                    // A document id in the reply is added to the success message; when it is
                    // missing, only the success text is shown.
                    String docId = ((JSONObject) ro.object).getJSONObject("data").optString("docId", "");
                    String sMsg = getString(R.string.string_success);
                    if ((docId != null) && (!"".equals(docId))) {
                        sMsg = sMsg + "," + getString(R.string.string_doc_id) + ":" + docId;
                    }

                    String sTitle = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMsg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    // Acknowledging success pops this editor off the back stack,
                                    // since the completed document is no longer edited here.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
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
     * An asynchronous undo task
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                // Undo uses the same completeHH7 endpoint as completion, told apart by the
                // UNDO_HH7MAS type.
                jsonObjectData.put("type", "UNDO_HH7MAS");
                jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    // A failed undo redraws the screen from the bill and leaves the user on this
                    // screen.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String sMsg = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sMsg, Toast.LENGTH_LONG).show();
                    // After a successful undo the editor closes by popping the back stack, right
                    // after the success toast.
                    getActivity().getFragmentManager().popBackStack();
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
     * An asynchronous delete task
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        DeleteAsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startDelete builds the statement for removing the current line, and
                // completeDelete later applies the removal to the bill.
                String sql = bill.startDelete();

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else if (bill.completeDelete()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String sMsg = getString(R.string.string_message_delete_failure);
                    Toast.makeText(getActivity(), sMsg, Toast.LENGTH_LONG).show();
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
                // Releases the flag that delete() set before its dialog, on every outcome.
                running = false;
            }
        }
    }

    /**
     * An asynchronous clear task
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        ClearAsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startClear builds the statement for removing all lines, and completeClear later
                // empties the bill in memory.
                String sql = bill.startClear();

                JSONObject jsonTopRequest = new JSONObject();

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);

                jsonTopRequest.put("data", jsonObjectData);

                String strJsonResponse = HttpClient.invoke(url, jsonTopRequest.toString());
                if ((strJsonResponse == null) || ("".equals(strJsonResponse))) {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }

                JSONObject jsonObj = new JSONObject(strJsonResponse);

                String sStatus = EpbFunction.getString(jsonObj.getString("status"));
                String sMessage = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = sStatus;
                ro.message = sMessage;
                ro.object = jsonObj;

                return ro;
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(ro.status)) {
                    Toast.makeText(getActivity(), ro.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else if (bill.completeClear()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String sMsg = getString(R.string.string_message_clear_failure);
                    Toast.makeText(getActivity(), sMsg, Toast.LENGTH_LONG).show();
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
                // Releases the flag set in clear() before its confirmation dialog.
                running = false;
            }
        }
    }
}
