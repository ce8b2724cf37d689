/*
 * Drives the line-by-line editing screen for one HH7_MAS document and keeps each change in step
 * with the server. Typed or scanned text goes to findPLU. findPLU first asks bill.findPLU for a
 * match in the loaded lines, then falls back to a server PLU lookup followed by bill.findSTK, and
 * a match leads to either marking the line picked or adding one to its quantity. Each change is
 * applied in two phases. A bill.startModify… call builds an SQL string that an AsyncTask posts to
 * the server's "execute" endpoint, and only a reply with status "S" leads to the matching
 * bill.completeModify… call and a redraw through showInfo. Every action works on the shared
 * bill.m_Line. The running flag keeps the quantity, remark, complete and undo actions from
 * overlapping.
 */
package com.bririren.epb_handheld.invtrn2;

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

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. The bill is
 * handed in through newInstance and is carried across recreation by onSaveInstanceState.
 */
public class Invtrn2EditFragment extends Fragment implements View.OnClickListener {

    // Input Parameters
    private static final String KEY_BILL = "BILL";

    // Others
    private OnFragmentInteractionListener mListener;
    /**
     * Supplies the server base URL, the pick-flag setting and the logged-in user. newInstance sets
     * it, and onCreate sets it again from the activity, so it is also present after the system
     * recreates the fragment.
     */
    private EpbApplication epbApplication;
    /**
     * The document being edited. m_Line_List holds its lines and m_Line is the current line that
     * navigation, display and every modify task act on.
     */
    private HH7_MAS bill;
    /**
     * Argument keys for APP_CODE and HH_TYPE. They live in the arguments bundle because plain
     * fields do not survive recreation.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Default to "" so that the getString calls in onCreate have a non-null fallback when an
     * argument is missing.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Only read in this file, when focus is chosen after a pick-flag change. It is saved and
     * restored under "SCAN_FLG" with the instance state.
     */
    public boolean bSCAN_FLG = false; // when true, the focus returns to txtInput after a pick
    /**
     * Toggled by the chkSCANADDQTY checkbox in onClick and restored from saved state. findPLU and
     * FindPLUAsyncTask read it to choose between modifySTK_QTY_PICK_FLG and modifyPICK_FLG.
     */
    public boolean bSCANADDQTY = false; // when true, scanning an item adds one to its picked quantity
    /**
     * Set by modifySTK_QTY, modifySTK_QTY_PICK_FLG, modifyREMARK, complete and undo, which return
     * at once while it is true. It is cleared on each of their early returns, by the "No" button
     * of a confirm dialog, or in the finally block of the matching task's onPostExecute. FindPLU
     * and ModifyPICK_FLG neither check it nor set it.
     */
    private boolean running = false;

    // AsyncTask
    private FindPLUAsyncTask findPLUAsyncTask = null;
    /**
     * Each task field, like findPLUAsyncTask above it, holds the latest task of its kind. Starting
     * a new one first calls cancel(true) on the old one, so only the newest request of a kind is
     * expected to deliver a result.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifySTK_QTY_PICK_FLGAsyncTask modifySTK_QTY_PICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * newInstance
     */
    public static Invtrn2EditFragment newInstance(String APP_CODE,
            String HH_TYPE,
            EpbApplication epbApplication,
            HH7_MAS bill) {
        // Builds the fragment. APP_CODE and HH_TYPE go into the arguments bundle, which the
        // framework keeps across recreation. epbApplication and bill are set straight on the
        // fields and are lost on recreation, which is why onCreate reloads one and restores the
        // other from saved state.
        Invtrn2EditFragment fragment = new Invtrn2EditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched from the activity because a fragment the system recreates does not pass through
        // newInstance and would otherwise have a null epbApplication.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The field value is the fallback, so a missing argument keeps whatever newInstance set,
        // or "" on a fresh object.
        sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        // Non-null only when the fragment is being recreated. The bill is then the serialized copy
        // saved in onSaveInstanceState, together with both scan flags, instead of the object from
        // newInstance.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) (savedInstanceState.getSerializable(KEY_BILL));
            bSCAN_FLG = savedInstanceState.getBoolean("SCAN_FLG", bSCAN_FLG);
            bSCANADDQTY = savedInstanceState.getBoolean("SCANADDQTY", bSCANADDQTY);
        }
    }

    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = null;
        EditText txtInput = null;
        EditText txtPLU_ID = null;
        EditText txtSTK_ID = null;
        EditText txtSTKATTR1 = null;
        EditText txtSTKATTR2 = null;
        EditText txtNAME = null;
        EditText txtSTK_QTY = null;
        EditText txtUOM_ID = null;
        EditText txtSRC_STK_QTY = null;
        EditText txtMODEL = null;
        EditText txtREMARK = null;
        Button btnFirst = null;
        Button btnPrevious = null;
        Button btnNext = null;
        Button btnLast = null;
        Button btnComplete = null;
        Button btnUndo = null;
        Button btnBack = null;
        Button btnDetail = null;
        Button btnStockEnquiry = null;
        CheckBox chkPICK_FLG = null;
        CheckBox chkSCANADDQTY = null;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = layoutInflater.inflate(R.layout.invtrn2_fragment_edit, viewGroup, false);
        txtInput = view.findViewById(R.id.txtInput);
        txtPLU_ID = view.findViewById(R.id.txtPLU_ID);
        txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
        txtSTKATTR1 = view.findViewById(R.id.txtSTKATTR1);
        txtSTKATTR2 = view.findViewById(R.id.txtSTKATTR2);
        txtNAME = view.findViewById(R.id.txtNAME);
        txtSTK_QTY = view.findViewById(R.id.txtSTK_QTY);
        txtUOM_ID = view.findViewById(R.id.txtUOM_ID);
        txtSRC_STK_QTY = view.findViewById(R.id.txtSRC_STK_QTY);
        txtMODEL = view.findViewById(R.id.txtMODEL);
        txtREMARK = view.findViewById(R.id.txtREMARK);
        btnFirst = view.findViewById(R.id.btnFirst);
        btnPrevious = view.findViewById(R.id.btnPrevious);
        btnNext = view.findViewById(R.id.btnNext);
        btnLast = view.findViewById(R.id.btnLast);
        btnComplete = view.findViewById(R.id.btnComplete);
        btnUndo = view.findViewById(R.id.btnUndo);
        btnBack = view.findViewById(R.id.btnBack);
        btnDetail = view.findViewById(R.id.btnDetail);
        btnStockEnquiry = view.findViewById(R.id.btnStockEnquiry);
        chkPICK_FLG = view.findViewById(R.id.chkPICK_FLG);
        chkSCANADDQTY = view.findViewById(R.id.chkSCANADDQTY);
        // Selecting all on focus lets the next scan overwrite the previous code instead of
        // appending to it.
        txtInput.setSelectAllOnFocus(true);
        // Focus starts on the input box so the first scan lands there.
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Accepts the soft keyboard's Send or Done action, or an Enter key-up delivered as
                // an editor action, as the end of an entry. Returning true consumes the event so
                // the keyboard does not act on it again.
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null)
                                && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                                && (KeyEvent.ACTION_UP == event.getAction()))) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Also catches Enter key-ups that arrive as raw key events rather than editor actions, as
        // a hardware keyboard or scanner may send them.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP))) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Identity fields are read-only. They are filled only by showInfo from bill.m_Line.
        ControlUtil.setEditTextEnable(txtPLU_ID, false);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        ControlUtil.setEditTextEnable(txtSTKATTR1, false);
        ControlUtil.setEditTextEnable(txtSTKATTR2, false);
        ControlUtil.setEditTextEnable(txtNAME, false);

        // The quantity field uses the same Send, Done or Enter handling as the input box, but
        // commits through modifySTK_QTY. Select-all on focus lets a typed number replace the old
        // one.
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null)
                                && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                                && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP))) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        // Unit and source quantity are display-only. The source quantity is the upper limit that
        // modifySTK_QTY and modifySTK_QTY_PICK_FLG enforce.
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        ControlUtil.setEditTextEnable(txtMODEL, false);

        txtNAME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        // The remark field commits through modifyREMARK on Send, Done or Enter, following the same
        // pattern as the quantity field.
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null)
                                && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                                && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP))) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // Register the onClick event handler
        btnFirst.setOnClickListener(this);
        // All buttons and both checkboxes share the onClick dispatcher below, which switches on
        // the view id.
        btnPrevious.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnLast.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnDetail.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnStockEnquiry.setOnClickListener(this);
        chkPICK_FLG.setOnClickListener(this); // The Checkbox supports onClick only
        // The pick checkbox can be toggled by hand only when the pickFlg setting is on. Otherwise
        // a line is marked picked only through a scan.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        chkSCANADDQTY.setOnClickListener(this);
        // Restores the checkbox from the field so that a recreated view shows the mode saved in
        // the instance state.
        chkSCANADDQTY.setChecked(bSCANADDQTY);

        // The freshly inflated view is passed in because it is not yet attached to the activity,
        // so the activity-level lookups in showInfo would not find its widgets yet.
        showInfo(view);

        return view;
    }

    /**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The whole bill, with any line changes already committed in memory, is serialized here.
        // This is what onCreate reads back after recreation.
        savedInstanceState.putSerializable(KEY_BILL, bill);
        savedInstanceState.putBoolean("SCAN_FLG", bSCAN_FLG);
        savedInstanceState.putBoolean("SCANADDQTY", bSCANADDQTY);
    }


    /**
     * Forwards the uri to the host activity while one is attached. After onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * onAttach
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host activity lacks the callback interface,
        // instead of failing later on a cast.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            String message =
                    context.toString() + " must implement OnFragmentInteractionListener";
            throw new RuntimeException(message);
        }
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment holds no reference to the detached activity and
        // onButtonPressed becomes a no-op.
        mListener = null;
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View view) {
        // Dispatches every registered click by view id. Ids not listed here are ignored.
        int id = view.getId();
        if (id == R.id.btnFirst) {
            first();
        } else if (id == R.id.btnPrevious) {
            previous();
        } else if (id == R.id.btnNext) {
            next();
        } else if (id == R.id.btnLast) {
            last();
        } else if (id == R.id.chkPICK_FLG) { // The Checkbox supports click method only
            // By the time onClick runs, the click has already toggled the checkbox, so isChecked
            // is the state the user wants. click=true makes focus return to the input box
            // afterwards instead of the quantity field.
            modifyPICK_FLG(((CheckBox) getActivity().findViewById(R.id.chkPICK_FLG)).isChecked(),
                    true);
        } else if (id == R.id.chkSCANADDQTY) {
            // Only changes the local mode. Nothing is sent to the server.
            bSCANADDQTY = ((CheckBox) getActivity().findViewById(R.id.chkSCANADDQTY)).isChecked();
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnStockEnquiry) {
            // Opens the stock enquiry only when the bill has lines and the current line's PLU_ID
            // is not an empty string. The PLU is passed to it as the "PLU_ID_INPUT" extra.
            if ((bill != null) && (bill.m_Line_List.size() > 0)) {
                if (!"".equals(bill.m_Line.sPLU_ID)) {
                    Intent intent = new Intent(getActivity().getBaseContext(),
                            StockEnquiryActivity.class);
                    intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Implement the basic functions
    // --------------------------------------------------------------------------------------------

    /**
     * back
     */
    private void back() {
        // Go back
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * first
     */
    private void first() {
        // Each navigation method asks the bill to move m_Line and then redraws with a null view,
        // so showInfo finds the widgets through the activity. With no bill the click does nothing.
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    /**
     * previous
     */
    private void previous() {
        // Moves to the previous line and redraws, following the same pattern as first().
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    /**
     * next
     */
    private void next() {
        // Moves to the next line and redraws, following the same pattern as first().
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    /**
     * last
     */
    private void last() {
        // Moves to the last line and redraws, following the same pattern as first().
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * detail
     */
    private void detail() {
        // Invtrn2DetailFragment
        final Invtrn2DetailFragment fragment =
                Invtrn2DetailFragment.newInstance(epbApplication, bill);
        // Replaces this screen in the activity's container and adds the change to the back stack,
        // so Back, or back() in the detail screen, returns here.
        FragmentTransaction fragmentTransaction =
                getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, fragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * showInfo
     */
    private void showInfo(View view) {
        // Redraws the header and the current line. The view parameter decides where widgets are
        // looked up: the given view while it is still being built in onCreateView, or the activity
        // afterwards.
        final TextView lblSRC_DOC_ID;
        final TextView lblQTYINFO;
        final TextView lblINDEX;
        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtSTKATTR1;
        final EditText txtSTKATTR2;
        final EditText txtNAME;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID;
        final EditText txtMODEL;
        final EditText txtREMARK;
        final CheckBox chkPICK_FLG;

        // A null view means the fragment's layout is already in the activity, so an activity-level
        // findViewById is enough. This only works while the fragment is attached.
        if (view != null) {
            lblSRC_DOC_ID = view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = view.findViewById(R.id.lblQTYINFO);
            lblINDEX = view.findViewById(R.id.lblINDEX);
            txtPLU_ID = view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = view.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = view.findViewById(R.id.txtSTKATTR2);
            txtNAME = view.findViewById(R.id.txtNAME);
            txtSTK_QTY = view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = view.findViewById(R.id.txtUOM_ID);
            txtMODEL = view.findViewById(R.id.txtMODEL);
            txtREMARK = view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = view.findViewById(R.id.chkPICK_FLG);
        } else {
            lblSRC_DOC_ID = getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = getActivity().findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = getActivity().findViewById(R.id.txtUOM_ID);
            txtMODEL = getActivity().findViewById(R.id.txtMODEL);
            txtREMARK = getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = getActivity().findViewById(R.id.chkPICK_FLG);
        }

        // Clear the old information
        lblSRC_DOC_ID.setText("");
        // Blanking every field first means that with no bill or no current line the screen ends
        // empty, with the checkbox unchecked, instead of showing the previous line.
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        txtNAME.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtMODEL.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);

        // Show the information
        if (bill != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Picked quantity over source quantity for the whole bill. For example, totals of 3
            // and 10 show "3/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // 1-based position, line count and picked-item count. For example, with m_Line third
            // of 12 lines and iPICK_ITEM_TOTAL of 5 this shows "3/12 [5]". If m_Line is null or
            // not in the list, indexOf returns -1 and the position shows as 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/"
                    + bill.m_Line_List.size() + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }

        if (bill != null) {
            if (bill.m_Line != null) {
                final EditText txtPLU_ID_ = txtPLU_ID;
                // The setText calls are posted to each view's message queue, so they run after the
                // current pass. Each Runnable reads bill.m_Line when it runs, not when it is
                // posted, and they land after the synchronous clearing above.
                txtPLU_ID.post(new Runnable() {
                    public void run() {
                        txtPLU_ID_.setText(bill.m_Line.sPLU_ID);
                    }
                });
                final EditText txtSTK_ID_ = txtSTK_ID;
                txtSTK_ID.post(new Runnable() {
                    public void run() {
                        txtSTK_ID_.setText(bill.m_Line.sSTK_ID);
                    }
                });
                final EditText txtSTKATTR1_ = txtSTKATTR1;
                txtSTKATTR1.post(new Runnable() {
                    public void run() {
                        txtSTKATTR1_.setText(bill.m_Line.sSTKATTR1);
                    }
                });
                final EditText txtSTKATTR2_ = txtSTKATTR2;
                txtSTKATTR2.post(new Runnable() {
                    public void run() {
                        txtSTKATTR2_.setText(bill.m_Line.sSTKATTR2);
                    }
                });
                final EditText txtNAME_ = txtNAME;
                txtNAME.post(new Runnable() {
                    public void run() {
                        txtNAME_.setText(bill.m_Line.sNAME);
                    }
                });
                final EditText txtSTK_QTY_ = txtSTK_QTY;
                txtSTK_QTY.post(new Runnable() {
                    public void run() {
                        txtSTK_QTY_.setText(bill.m_Line.dSTK_QTY.toString());
                    }
                });
                final EditText txtSRC_STK_QTY_ = txtSRC_STK_QTY;
                txtSRC_STK_QTY.post(new Runnable() {
                    public void run() {
                        txtSRC_STK_QTY_.setText(bill.m_Line.dSRC_STK_QTY.toString());
                    }
                });
                final EditText txtUOM_ID_ = txtUOM_ID;
                txtUOM_ID.post(new Runnable() {
                    public void run() {
                        txtUOM_ID_.setText(bill.m_Line.sUOM_ID_NAME);
                    }
                });
                final EditText txtMODEL_ = txtMODEL;
                txtMODEL.post(new Runnable() {
                    public void run() {
                        txtMODEL_.setText(bill.m_Line.sMODEL);
                    }
                });
                final EditText txtREMARK_ = txtREMARK;
                txtREMARK.post(new Runnable() {
                    public void run() {
                        txtREMARK_.setText(bill.m_Line.sREMARK);
                    }
                });
                // Background colour follows the pick state. A line that is not picked is white. A
                // picked line is green when its picked quantity equals the source quantity and
                // yellow otherwise. compareTo ignores scale, so 5 and 5.00 count as equal and give
                // green, while 4 against 5 gives yellow.
                if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                    final CheckBox chkPICK_FLG_ = chkPICK_FLG;
                    chkPICK_FLG.post(new Runnable() {
                        public void run() {
                            chkPICK_FLG_.setChecked(true);
                        }
                    });

                    if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                        if (view != null) {
                            view.setBackgroundColor(Color.YELLOW);
                        } else {
                            // With no view passed in, the fragment's root is found through the
                            // activity by the layout id fragment_invtrn2_edit.
                            getActivity().findViewById(R.id.fragment_invtrn2_edit)
                                    .setBackgroundColor(Color.YELLOW);
                        }
                    } else {
                        if (view != null) {
                            view.setBackgroundColor(Color.GREEN);
                        } else {
                            getActivity().findViewById(R.id.fragment_invtrn2_edit)
                                    .setBackgroundColor(Color.GREEN);
                        }
                    }
                } else {
                    final CheckBox chkPICK_FLG_ = chkPICK_FLG;
                    chkPICK_FLG.post(new Runnable() {
                        public void run() {
                            chkPICK_FLG_.setChecked(false);
                        }
                    });

                    if (view != null) {
                        view.setBackgroundColor(Color.WHITE);
                    } else {
                        getActivity().findViewById(R.id.fragment_invtrn2_edit)
                                .setBackgroundColor(Color.WHITE);
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // AsyncTask
    // --------------------------------------------------------------------------------------------

    /**
     * setEnablement
     */
    private void setEnablement(boolean enable) {
    }

    /**
     * findPLU
     */
    private void findPLU() {
        // Handles one entry from the input box. An empty entry only moves focus. A code found
        // among the loaded lines is applied at once, and any other code goes to the server lookup.
        String sPLU_ID = "";
        EditText txtInput = null;
        EditText txtSTK_QTY = null;

        try {
            // Widgets are looked up through the activity, so this must run while the fragment's
            // view is attached.
            txtInput = getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);

            sPLU_ID = txtInput.getText().toString().trim();
            // An empty entry, including one made only of spaces because of the trim, jumps to the
            // quantity field when a current line exists, so Enter can move from scanning to typing
            // a quantity. With no current line, focus stays on the input box.
            if ("".equals(sPLU_ID)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // A local match needs no network call. The redraw happens before the pick change, so
            // the screen shows the matched line while the request runs.
            if (bill.findPLU(sPLU_ID)) {
                showInfo(null);
                // The scan mode decides the effect of a match. In add-quantity mode one unit is
                // added and the flag is set in a single request. Otherwise only the pick flag is
                // set to "Y", with click=false.
                if (bSCANADDQTY) {
                    modifySTK_QTY_PICK_FLG();
                } else {
                    modifyPICK_FLG(true, false);
                }
            } else {
                /* Look up the PLU on the server */
                if (null != findPLUAsyncTask) {
                    // A lookup still in flight for an earlier code is cancelled, so its result is
                    // not applied after the newer one.
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
                findPLUAsyncTask.execute();
            }
        } catch (Exception exception) {
            // Any failure here, for example a null bill, is reported as a toast and focus leaves
            // the input box.
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * modifySTK_QTY
     */
    private void modifySTK_QTY() {
        // Validates the typed quantity in a fixed order and sends it only when it differs from the
        // stored value and is within range. Every rejection shows its message against the quantity
        // field and clears running. After a send, running stays true until ModifyQtyAsyncTask
        // finishes.
        if (running) {
            return;
        }

        running = true;

        EditText txtInput = getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);

        // With no lines there is nothing to update, so focus goes back to scanning.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        if ("".equals(sSTK_QTY))
        {
            MessageUtil.showInfoMessage(getActivity(), getString(R.string.string_message_input_qty),
                    txtSTK_QTY);
            running = false;
            return;
        }
        // The length check comes before parsing, so any string of QTY_MAX_LENGTH characters or
        // more is rejected even if it is a valid number.
        if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            MessageUtil.showInfoMessage(getActivity(),
                    getString(R.string.string_message_number_too_large), txtSTK_QTY);
            running = false;
            return;
        }

        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            // Parsing fails for text such as "1,5" or "abc", which then gets the correct-number
            // message.
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        } catch (Exception ex) {
            MessageUtil.showInfoMessage(getActivity(),
                    getString(R.string.string_message_correct_number), txtSTK_QTY);
            running = false;
            return;
        }

        // Only negative values are rejected here. Zero passes this check.
        if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            MessageUtil.showInfoMessage(getActivity(), getString(R.string.string_message_qty_zero),
                    txtSTK_QTY);
            running = false;
            return;
        }

        if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            MessageUtil.showInfoMessage(getActivity(),
                    getString(R.string.string_message_number_too_large), txtSTK_QTY);
            running = false;
            return;
        }

        // Check if changed
        if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // The picked quantity may not exceed the source quantity. For example, typing 12 for a
        // line with source 10 shows the over-quantity message followed by "[10]".
        if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY
                    + "]";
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

    /**
     * modifyPICK_FLG
     */
    private void modifyPICK_FLG(boolean yes, boolean click) {
        // Sets the current line's pick flag to "Y" when yes is true, or "N" when it is false.
        // click tells whether the user ticked the checkbox, as opposed to a scan match, which
        // decides where focus goes afterwards.
        EditText txtInput = getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);
        // An empty bill only sends focus back to scanning. running is not involved in this method.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // Check if we need change it
        if (("Y".equals(bill.m_Line.sPICK_FLG)) && yes || ("N".equals(bill.m_Line.sPICK_FLG) && !yes)) {
            // The input is cleared for the next scan. Focus goes back to the input box in scan
            // mode or after a checkbox click, and otherwise to the quantity field so a quantity
            // can be typed for the matched line.
            txtInput.setText("");
            if (bSCAN_FLG || click) {
                ControlUtil.editTextGetFocus(txtInput);
            } else {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }
            return;
        }

        // Any earlier flag request still in flight is cancelled before the new one starts.
        if (null != modifyPICK_FLGAsyncTask) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }

        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(yes, click);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * modifySTK_QTY_PICK_FLG
     */
    private void modifySTK_QTY_PICK_FLG() {
        // Scan-to-add path. It raises the current line's quantity by one and marks it picked in
        // one server request, guarded by running like the other quantity changes.
        if (running) {
            return;
        }

        running = true;

        EditText txtInput = getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // Add one to the picked quantity
        BigDecimal dSTK_QTY = bill.m_Line.dSTK_QTY.add(BigDecimal.ONE);
        if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY
                    + "]";
            MessageUtil.showInfoMessage(getActivity(), message, txtInput);
            running = false;
            return;
        } else {
            // Any earlier add-one request still in flight is cancelled before the new one starts.
            if (null != modifySTK_QTY_PICK_FLGAsyncTask) {
                modifySTK_QTY_PICK_FLGAsyncTask.cancel(true);
            }

            modifySTK_QTY_PICK_FLGAsyncTask = new ModifySTK_QTY_PICK_FLGAsyncTask(dSTK_QTY);
            modifySTK_QTY_PICK_FLGAsyncTask.execute();
        }
    }

    /**
     * modifyREMARK
     */
    private void modifyREMARK() {
        // Sends the remark only when it differs from the stored one. Unlike the quantity, it is
        // not trimmed, so added spaces count as a change.
        if (running) {
            return;
        }

        running = true;

        EditText txtInput = getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = getActivity().findViewById(R.id.txtREMARK);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String sREMARK = txtREMARK.getText().toString();
        // Check if changed
        if (sREMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // Any earlier remark request still in flight is cancelled before the new one starts.
        if (null != modifyRemarkAsyncTask) {
            modifyRemarkAsyncTask.cancel(true);
        }

        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Complete
     */
    private void complete() {
        // Check
        if (running) {
            return;
        }

        running = true;

        String sInformation = getString(R.string.string_information);
        String sOK = getString(R.string.string_ok);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        String message;
        // fCompleteCheck2 picks the dialog. Result 1 blocks completion with an information box.
        // Results 2, 3 and 4 and every other value ask for confirmation, each with its own
        // question.
        switch (bill.fCompleteCheck2()) {
            case 1:
                message = getString(R.string.string_message_no_item_picked);
                // Asks
                AlertDialog.Builder completeBuilder =
                        new AlertDialog.Builder(getActivity()).setCancelable(false)
                                .setTitle(sInformation).setMessage(message)
                                .setIcon(R.drawable.info);

                // Set up
                completeBuilder.setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                // Create and show the AlertDialog
                completeBuilder.create().show();

                // Nothing was started, so the guard is released right away.
                running = false;
                return;
            case 2:
                message = getString(R.string.string_message_no_pick_want_complete);
                break;
            case 3:
                message = getString(R.string.string_message_no_match_want_complete);
                break;
            case 4:
                message = getString(R.string.string_message_no_pick_match_want_complete);
                break;
            default:
                message = getString(R.string.string_message_want_complete);
                break;
        }

        // Asks
        AlertDialog.Builder completeBuilder = new AlertDialog.Builder(getActivity())
                .setCancelable(false).setTitle(sInformation).setMessage(message)
                .setIcon(R.drawable.question);

        // Set up
        completeBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            // Yes starts the completion request and leaves running set. CompleteAsyncTask clears
            // it in onPostExecute.
            public void onClick(DialogInterface dialog, int id) {
                // Complete
                if (null != completeAsyncTask) {
                    completeAsyncTask.cancel(true);
                }

                completeAsyncTask = new CompleteAsyncTask(bill);
                completeAsyncTask.execute();
            }
        });

        // No releases the guard without contacting the server.
        completeBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                running = false;
            }
        });

        // Create and show the AlertDialog
        completeBuilder.create().show();
    }

    /**
     * undo
     */
    private void undo() {
        // Check
        if (running) {
            // Asks before undoing, then lets UndoAsyncTask release running. The dialog cannot be
            // cancelled, which ensures that Yes or No decides how the guard is cleared.
            return;
        }

        running = true;

        String sInformation = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        String message = getString(R.string.string_message_want_undo);

        // Asks
        AlertDialog.Builder undoBuilder = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setTitle(sInformation).setMessage(message).setIcon(R.drawable.question);

        // Set up
        undoBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            // Yes starts the undo request, cancelling any earlier one still in flight.
            public void onClick(DialogInterface dialog, int id) {
                // Undo
                if (null != undoAsyncTask) {
                    undoAsyncTask.cancel(true);
                }

                undoAsyncTask = new UndoAsyncTask(bill);
                undoAsyncTask.execute();
            }
        });

        // No only dismisses the dialog and releases the guard.
        undoBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                running = false;
            }
        });

        // Create and show the AlertDialog
        undoBuilder.create().show();
    }

    /**
     * showString
     */
    private void showString(String string) {
        // StringFragment
        final StringFragment stringFragment =
                StringFragment.newInstance(epbApplication, string);
        // Shows a StringFragment in the same container as the detail screen and adds it to the
        // back stack so Back returns here.
        FragmentTransaction fragmentTransaction =
                getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invtrn2ActivityRelativeLayout, stringFragment,
                "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    // --------------------------------------------------------------------------------------------
    // Interfaces
    // --------------------------------------------------------------------------------------------

    /**
     * OnFragmentInteractionListener
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback that the host activity must implement. onAttach checks for it and
         * onButtonPressed uses it.
         */
        void onFragmentInteraction(Uri uri);
    }

    // ============================================================
    // FindPLUAsyncTask
    // ============================================================
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The scanned code that was not found among the bill's lines, to be resolved on the server
         * to a stock id and attributes.
         */
        private final String sPLU_ID;

        private FindPLUAsyncTask(final String iPLU_ID) {
            this.sPLU_ID = iPLU_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // Queries the "getData" endpoint. Single quotes in the organisation id and the PLU
                // are doubled so each stays inside its SQL literal. For example, a PLU O'K is sent
                // as 'O''K'. Rows with a null ORG_ID also match.
                final String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = "select * from PLUMASALL "
                        + "where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' "
                        + "or ORG_ID is null) "
                        + "and PLU_ID = '" + sPLU_ID.replaceAll("'", "''") + "'";

                // Request body shape: {"data":{"sql":"..."}}. The reply is expected to carry
                // "status" and "message", and on success a data.item array.
                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                requestJSONObject.put("data", jsonObject);

                // A null or empty reply becomes a failure with the no-network message, so
                // onPostExecute only has to branch on status.
                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The progress dialog stays until
            // onPostExecute dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, nothing on screen is
                // touched. The dialog has already been dismissed.
                if (getActivity() == null) {
                    return;
                }
                txtInput = getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject =
                            ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    // Only the first returned row is used. Zero rows means the code is unknown.
                    JSONArray jsonArray = jsonObject.getJSONArray("item");
                    int length = jsonArray.length();
                    if (length < 1) {
                        String string = "Can not find this item";
                        Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        jsonObject = jsonArray.getJSONObject(0);
                        // optString with "" keeps every attribute non-null even when the column is
                        // missing from the row, before it is passed to findSTK.
                        String sSTK_ID = jsonObject.optString("STK_ID", "");
                        String sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                        String sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                        String sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                        String sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                        String sSTKATTR5 = jsonObject.optString("STKATTR5", "");
                        // Check if exists in the bill
                        if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4,
                                sSTKATTR5)) {
                            showInfo(null);
                            if (bSCANADDQTY) {
                                modifySTK_QTY_PICK_FLG();
                            } else {
                                modifyPICK_FLG(true, false);
                            }
                        } else {
                            String string = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception exception) {
                // Dismissing again covers an exception thrown before the first dismiss call
                // completed.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    // ============================================================
    // ModifyQtyAsyncTask
    // ============================================================
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The validated new quantity from modifySTK_QTY, already checked to be from zero up to the
         * source quantity.
         */
        private final BigDecimal dSTK_QTY;

        private ModifyQtyAsyncTask(final BigDecimal iSTK_QTY) {
            this.dSTK_QTY = iSTK_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds the update SQL and stages the change. completeModifySTK_QTY
                // applies it only after the server reports "S".
                final String sSQL = bill.startModifySTK_QTY(dSTK_QTY);

                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sSQL);
                requestJSONObject.put("data", jsonObject);

                // Posts {"data":{"sql":...}} to the "execute" endpoint. The reply is handled the
                // same way as in the lookup task.
                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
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
                if (getActivity() == null) {
                    // Even when the screen is gone, a successful server update is committed to the
                    // bill, so the in-memory document matches the server.
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifySTK_QTY();
                    return;
                }
                txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);

                if ("S".equals(epbReturnObject.status)) {
                    // Server success can still fail locally, in which case the save-failure toast
                    // is shown and focus stays on the quantity for another try.
                    boolean ok = bill.completeModifySTK_QTY();
                    if (ok) {
                        showInfo(null);
                        EditText txtInput = getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String string = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On server failure the message is shown and focus stays on the quantity field
                    // so the value can be corrected.
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                setEnablement(true);
                // Releasing the guard in finally means that success, failure or an exception all
                // allow the next edit.
                running = false;
            }
        }
    }

    // ============================================================
    // ModifyRemarkAsyncTask
    // ============================================================
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The remark text exactly as typed, untrimmed.
         */
        private final String sREMARK;

        private ModifyRemarkAsyncTask(final String iREMARK) {
            this.sREMARK = iREMARK;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // Stages the remark in the bill and returns the SQL that the server is to execute.
                final String sSQL = bill.startModifyREMARK(sREMARK);

                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sSQL);
                requestJSONObject.put("data", jsonObject);

                // Same request and reply handling as the quantity task, against the "execute"
                // endpoint.
                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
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
            EditText txtREMARK = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // A successful update is committed to the bill even after the fragment is
                    // detached.
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyREMARK();
                    return;
                }
                txtREMARK = getActivity().findViewById(R.id.txtREMARK);

                if ("S".equals(epbReturnObject.status)) {
                    // A local commit failure after server success is reported as a save failure,
                    // and focus returns to the remark.
                    boolean ok = bill.completeModifyREMARK();
                    if (ok) {
                        showInfo(null);
                        EditText txtInput = getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String string = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On server failure focus stays on the remark so it can be resent.
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
                // running is released however the task ends, so the next edit can proceed.
                running = false;
            }
        }
    }

    // ============================================================
    // ModifyPICK_FLGAsyncTask
    // ============================================================
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean click;

        /**
         * The requested state is stored as "Y" or "N", the two values that modifyPICK_FLG compares
         * against.
         */
        private ModifyPICK_FLGAsyncTask(final boolean iPICK_FLG, final boolean ic) {
            if (iPICK_FLG) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
            this.click = ic;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // bill.m_Line is read here on the background thread, so the request targets
                // whichever line is current when the task runs.
                final String sSQL = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sSQL);
                requestJSONObject.put("data", jsonObject);

                // Posts the flag update to "execute" and wraps the reply the same way as the other
                // tasks.
                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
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
                if (getActivity() == null) {
                    // A successful flag change is committed to the bill even after the fragment is
                    // detached.
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyPICK_FLG(bill.m_Line);
                    return;
                }
                txtInput = getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);

                if ("S".equals(epbReturnObject.status)) {
                    // Set the value
                    bill.completeModifyPICK_FLG(bill.m_Line);
                    // Update
                    showInfo(null);
                    txtInput.setText("");
                    // Focus follows the same rule as the unchanged case in modifyPICK_FLG: the
                    // input box in scan mode or after a checkbox click, otherwise the quantity
                    // field.
                    if (bSCAN_FLG || click) {
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On failure the redraw puts the checkbox back to the bill's stored flag,
                    // undoing the toggle the user's click already made on screen.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Only the controls are re-enabled here. running is not cleared because
                // modifyPICK_FLG never sets it.
                setEnablement(true);
            }
        }
    }

    // ============================================================
    // ModifySTK_QTY_PICK_FLGAsyncTask
    // ============================================================
    private class ModifySTK_QTY_PICK_FLGAsyncTask
            extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The stored quantity plus one, already checked not to exceed the source quantity.
         */
        private final BigDecimal dSTK_QTY;

        private ModifySTK_QTY_PICK_FLGAsyncTask(final BigDecimal iSTK_QTY) {
            this.dSTK_QTY = iSTK_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // One statement sets the flag to "Y" and the quantity together, so a scan both
                // marks and counts the item.
                final String sSQL = bill.startModifySTK_QTY_PICK_FLG("Y", dSTK_QTY);

                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sSQL);
                requestJSONObject.put("data", jsonObject);

                // Posts the combined update to "execute". A missing reply becomes a no-network
                // failure.
                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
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
                if (getActivity() == null) {
                    // A successful update is committed even after the fragment is detached, so the
                    // bill still matches the server.
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifySTK_QTY_PICK_FLG();
                    return;
                }
                txtInput = getActivity().findViewById(R.id.txtInput);

                if ("S".equals(epbReturnObject.status)) {
                    // Set the value
                    bill.completeModifySTK_QTY_PICK_FLG();
                    // Update
                    showInfo(null);
                    // After a successful add, the input is cleared and focused so the next scan
                    // can follow straight away.
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On failure focus returns to the input box. The bill keeps its old quantity.
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                // Releases the guard set by modifySTK_QTY_PICK_FLG, on every path out of the task.
                running = false;
            }
        }
    }

    // ============================================================
    // CompleteAsyncTask
    // ============================================================
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The bill captured when Yes was pressed. Its key and app code identify the document to
         * the server.
         */
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(final HH7_MAS bill) {
            this.hh7MasBill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The "type" value depends on the fragment's APP_CODE, with one value for each of
                // the four known codes. Any other code sends the request without a "type" key.
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                if ("HAINVTRN-R".equals(sAPP_CODE)) {
                    jsonObject.put("type", "COMPLETE_HH7INVTRN-R");
                } else if ("HAINVTRNIR".equals(sAPP_CODE)) {
                    jsonObject.put("type", "COMPLETE_HH7INVTRNIR");
                } else if ("HAINVTRNTI".equals(sAPP_CODE)) {
                    jsonObject.put("type", "COMPLETE_HH7INVTRNTI");
                } else if ("HAINVTRNRSJ".equals(sAPP_CODE)) {
                    jsonObject.put("type", "COMPLETE_HH7INVTRNRSJ");
                }
                // recKey and appCode come from the bill itself, not from the fragment's sAPP_CODE.
                // The user id comes from the logged-in session.
                jsonObject.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                requestJSONObject.put("data", jsonObject);

                // Posts to the "completeHH7" endpoint, with the same reply handling as the other
                // tasks.
                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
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
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                final EditText txtInput = getActivity().findViewById(R.id.txtInput);

                if ("S".equals(epbReturnObject.status)) {
                    String sMessage = getString(R.string.string_success);
                    // The server may return a generated document id in data.docId. When it is
                    // present, the success text gets "," plus the document-id label, ":" and the
                    // id appended.
                    String sGRN_DOC_ID = ((JSONObject) epbReturnObject.object)
                            .getJSONObject("data")
                            .optString("docId", "");

                    if ((sGRN_DOC_ID != null) && !"".equals(sGRN_DOC_ID)) {
                        sMessage = sMessage + ","
                                + getString(R.string.string_doc_id)
                                + ":" + sGRN_DOC_ID;
                    }

                    String sInformation = getString(R.string.string_information);
                    // Asks
                    AlertDialog.Builder completeBuilder =
                            new AlertDialog.Builder(getActivity()).setCancelable(false)
                                    .setTitle(sInformation).setMessage(sMessage)
                                    .setIcon(R.drawable.info);

                    // Set up
                    completeBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                // After the success dialog, OK pops the back stack and leaves this
                                // screen, since the document is finished.
                                public void onClick(DialogInterface dialog, int id) {
                                    // Go back
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            });

                    // Create and show the AlertDialog
                    completeBuilder.create().show();
                } else {
                    String sInformation = getString(R.string.string_information);
                    // Asks
                    AlertDialog.Builder completeBuilder =
                            new AlertDialog.Builder(getActivity()).setCancelable(false)
                                    .setTitle(sInformation).setMessage(epbReturnObject.message)
                                    .setIcon(R.drawable.info);

                    // Set up
                    completeBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                // After a failure, OK returns focus to the input box and the user
                                // stays on the same document.
                                public void onClick(DialogInterface dialog, int id) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            });

                    // Create and show the AlertDialog
                    completeBuilder.create().show();
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                // Looks the input box up again because the one found in the try block is out of
                // scope here.
                EditText txtInput = getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                // Releases the guard set by complete() on every path, including the detached case.
                running = false;
            }
        }
    }

    // ============================================================
    // UndoAsyncTask
    // ============================================================
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(final HH7_MAS bill) {
            this.hh7MasBill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // Undo uses the same "completeHH7" endpoint with type "UNDO_HH7MAS". It also sends
                // the bill's hhType, which completion does not send.
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject requestJSONObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "UNDO_HH7MAS");
                jsonObject.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject.put("hhType", hh7MasBill.sHH_TYPE);
                jsonObject.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                requestJSONObject.put("data", jsonObject);

                final String responseString = HttpClient.invoke(url, requestJSONObject.toString());
                if ((responseString != null) && !"".equals(responseString)) {
                    JSONObject responeJSONObject = new JSONObject(responseString);
                    final String status = EpbFunction.getString(responeJSONObject.getString("status"));
                    final String message = EpbFunction.getString(responeJSONObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responeJSONObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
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
                if (getActivity() == null) {
                    return;
                }
                txtInput = getActivity().findViewById(R.id.txtInput);

                // On success a toast is shown and the back stack is popped, leaving the undone
                // document.
                if ("S".equals(epbReturnObject.status)) {
                    String sMessage = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();

                    // Go back
                    getActivity().getFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On failure the screen is redrawn from the bill and focus returns to the
                    // input box.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                // Releases the guard set by undo() however the request ends.
                running = false;
            }
        }
    }

}
