/*
 * Runs the line-entry screen for one handheld inventory bill, an HH7_MAS held in the bill field
 * together with its list of HH7_LINE rows and a current line. A scanned or typed PLU is matched
 * first against lines already in the bill and then looked up on the server; a match moves the
 * current line, and an unknown item is posted to the server and appended. Quantity, remark and two
 * stock attributes of the current line are changed through server calls, and the bill is updated
 * locally only after a reply whose status is "S". Complete, undo, delete and clear each ask for
 * confirmation first, and the running flag stops edits from overlapping.
 */
package com.bririren.epb_handheld.invtrn1;

import android.app.AlertDialog;
import android.app.Fragment;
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
 * Takes every button and checkbox click through onClick and every pick-list result through
 * onLovComplete, so all user actions reach the bill through these two entry points.
 */
public class Invtrn1EditFragment extends Fragment implements View.OnClickListener,
        LovInterface {

    /**
     * Argument keys for the app code and the handheld type. Only these two strings are stored in
     * the arguments bundle, so they are the only values newInstance passes that survive recreation
     * that way.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the bill as a Serializable and onCreate
     * reads it back.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * Both codes start empty and are filled from the arguments in onCreate. sAPP_CODE selects the
     * pick list used on completion, the completion type sent to the server, and the focus
     * behaviour after a scan.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public Invtrn1EditFragment() {
        // Required empty public constructor
    }

    /**
     * Shared state for the whole screen: every AsyncTask reads and changes this bill. Its m_Line
     * acts as the cursor that showInfo displays and that all single-line edits target.
     */
    private HH7_MAS bill;
    /**
     * Re-entry guard for quantity, remark, attribute, delete and clear operations. It is set
     * before a request or dialog starts and cleared on every early return and in the finally block
     * of the matching task, so a second Enter press during a request is ignored.
     */
    private boolean running = false;

    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    /**
     * When true, a scan that lands on an existing line adds one to its quantity instead of moving
     * focus to the quantity field. It is mirrored from the checkbox and kept in the saved state.
     */
    public boolean bSCANADDQTY = false;

    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;

    /**
     * One reference per kind of request. Before each new request, the previous task of the same
     * kind is cancelled, and a cancelled AsyncTask does not run onPostExecute, so only the newest
     * reply of each kind changes the screen.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private Hh7ChangeStkAttrAsyncTask hh7ChangeStkAttrAsyncTask = null;
    private ModifyMasRef1AsyncTask modifyMasRef1AsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;

    /**
     * Receives the value picked in a LovFragment started by this fragment. The type says which
     * list it came from, and id carries the picked value.
     */
    public void onLovComplete(String source, String type,
                              String id, String name, String ref1, String ref2,
                              String ref3) {

        // A completion-type or move-out choice is first written to the bill through
        // ModifyMasRef1AsyncTask. Its success handler then starts CompleteAsyncTask, so picking a
        // value is the last step before completion.
        if ("INVMOVE_OUT".equals(type)) {
            if (modifyMasRef1AsyncTask != null) {
                modifyMasRef1AsyncTask.cancel(true);
            }
            modifyMasRef1AsyncTask = new ModifyMasRef1AsyncTask(id);
            modifyMasRef1AsyncTask.execute();
        } else if ("INVTRNTYPE".equals(type)) {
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

    /**
     * Creates the fragment with the bill and application passed in directly. The app code and
     * handheld type are also copied into the arguments so onCreate can restore them after the
     * system recreates the fragment.
     */
    public static Invtrn1EditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        Invtrn1EditFragment fragment = new Invtrn1EditFragment();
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
        // Read again from the hosting activity because the reference set in newInstance is lost
        // when the fragment is recreated.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The field value set by newInstance is used as the default, so a bundle that lacks the
        // key keeps that value.
        sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        // After recreation the bill comes only from the saved state. On a first start it stays as
        // newInstance set it.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            bSCANADDQTY = savedInstanceState.getBoolean("SCANADDQTY", bSCANADDQTY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.invtrn1_fragment_edit, container, false);

        // Scan and input field. Select-all on focus lets the next scan replace the last code
        // instead of appending to it.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);

        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles soft-keyboard Done or Send and an Enter release that arrives as an
                // editor action. Returning true consumes the event so it goes no further.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEND)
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

        // Handles a hardware Enter key as well. It fires only on ACTION_UP, so the key-down half
        // of the same press does not start a second lookup.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Fields filled from the current line are read-only. Only the quantity and remark fields
        // can be edited, and attributes change through their buttons.
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        EditText txtSTKATTR1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
        ControlUtil.setEditTextEnable(txtSTKATTR1, false);
        EditText txtSTKATTR2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
        ControlUtil.setEditTextEnable(txtSTKATTR2, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);

        ControlUtil.setEditTextEnable(txtNAME, false);

        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Enter or Done in the quantity field sends the typed value to the server through
        // modifySTK_QTY. The same two-listener pattern as the input field is used.
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEND)
                        || ((event != null)
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction()))) {
                    modifySTK_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });

        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtMODEL = (EditText) view.findViewById(R.id.txtMODEL);
        ControlUtil.setEditTextEnable(txtMODEL, false);

        // Enter or Done in the remark field saves the text through modifyREMARK. The two listeners
        // mirror those of the quantity field.
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_SEND)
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
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                } else {
                    return false;
                }
            }
        });

        Button btnSTKATTR1 = (Button) view.findViewById(R.id.btnSTKATTR1);
        btnSTKATTR1.setOnClickListener(this);

        Button btnSTKATTR2 = (Button) view.findViewById(R.id.btnSTKATTR2);
        btnSTKATTR2.setOnClickListener(this);

        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        Button btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnStockEnquiry = (Button) view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // The checkbox state is restored from bSCANADDQTY, which may have come from saved state,
        // before the view is shown.
        CheckBox chkSCANADDQTY = (CheckBox) view.findViewById(R.id.chkSCANADDQTY);
        chkSCANADDQTY.setOnClickListener(this);

        chkSCANADDQTY.setChecked(bSCANADDQTY);


        // Passes the new view because it is not attached to the activity yet, so activity-level
        // findViewById could not find its children.
        showInfo(view);

        return view;
    }

    /**
     * Keeps the bill and the scan-add flag so a rotation or process restore continues with the
     * same lines and current position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("SCANADDQTY", bSCANADDQTY);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Dispatches by view id. Navigation, detail and back act at once, while complete, undo, delete
     * and clear show a confirmation dialog first.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.btnBack) {
            back();
        } else if (v.getId() == R.id.btnFirst) {
            first();
        } else if (v.getId() == R.id.btnPrevious) {
            previous();
        } else if (v.getId() == R.id.btnNext) {
            next();
        } else if (v.getId() == R.id.btnLast) {
            last();
        } else if (v.getId() == R.id.chkSCANADDQTY) {
            // Reads the checkbox through the activity instead of casting v. Both refer to the same
            // control in this layout.
            CheckBox chkSCANADDQTY = (CheckBox) getActivity().findViewById(R.id.chkSCANADDQTY);
            bSCANADDQTY = chkSCANADDQTY.isChecked();
        } else if (v.getId() == R.id.btnComplete) {
            complete();
        } else if (v.getId() == R.id.btnUndo) {
            undo();
        } else if (v.getId() == R.id.btnDelete) {
            delete();
        } else if (v.getId() == R.id.btnClear) {
            clear();
        } else if (v.getId() == R.id.btnDetail) {
            detail();
        } else if (v.getId() == R.id.btnSTKATTR1) {
            // Attribute 1 can only be picked when the bill has lines and the current line's item
            // has an attribute-1 id. An empty id leaves the button doing nothing, matching
            // showInfo, which leaves it disabled.
            if (bill != null) {
                if (!(bill.m_Line_List.size() > 0)) {
                    return;
                }
                if (!"".equals(bill.m_Line.sSTKATTR1_ID)) {
                    // Opens the attribute list with this fragment as the callback, so the choice
                    // returns through onLovComplete with type "STKATTR1". The id is set on the
                    // fragment so the list can be limited to that attribute.
                    LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "STKATTR1", "STKATTR1", "");
                    lovFragment.STKATTR1_ID = bill.m_Line.sSTKATTR1_ID;

                    FragmentTransaction transaction = getActivity().getFragmentManager()
                            .beginTransaction();
                    transaction.setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replacing the whole container and adding to the back stack lets Back return
                    // to this screen with its state intact.
                    transaction.replace(R.id.invtrn1ActivityRelativeLayout, lovFragment, "lovFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    return;
                }
            }
        } else if (v.getId() == R.id.btnSTKATTR2) {
            if (bill != null) {
                if (!(bill.m_Line_List.size() > 0)) {
                    return;
                }
                if (!"".equals(bill.m_Line.sSTKATTR2_ID)) {
                    LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "STKATTR2", "STKATTR2", "");
                    lovFragment.STKATTR2_ID = bill.m_Line.sSTKATTR2_ID;

                    FragmentTransaction transaction = getActivity().getFragmentManager()
                            .beginTransaction();
                    transaction.setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.invtrn1ActivityRelativeLayout, lovFragment, "lovFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    return;
                }
            }
        } else if (v.getId() == R.id.btnStockEnquiry) {
            // Stock enquiry needs a current line with a non-empty PLU, which is passed to
            // StockEnquiryActivity as the PLU_ID_INPUT extra.
            if (bill != null) {
                if (!(bill.m_Line_List.size() > 0)) {
                    return;
                }

                if (!"".equals(bill.m_Line.sPLU_ID)) {
                    Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                    intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                    getActivity().startActivity(intent);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Leaves this screen by popping the top back-stack entry.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation methods move the bill's current line and redraw. They do nothing while
     * there is no bill, and bill handles the range limits itself.
     */
    private void first() {

        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_First();
        showInfo(null);
    }

    private void previous() {

        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_Previous();

        showInfo(null);
    }

    private void next() {

        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_Next();

        showInfo(null);
    }

    private void last() {

        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_Last();

        showInfo(null);
    }

    /**
     * Shows the bill's line list in Invtrn1DetailFragment, passing the same bill object, so
     * changes made there act on the state shared with this screen.
     */
    private void detail() {
        Invtrn1DetailFragment detailFragment = Invtrn1DetailFragment.newInstance(epbApplication, bill);

        FragmentTransaction transaction = getActivity().getFragmentManager()
                .beginTransaction();
        transaction.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrn1ActivityRelativeLayout, detailFragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws the screen from the bill and its current line. A non-null view is searched directly
     * during onCreateView; null means the view is attached and controls are found through the
     * activity.
     */
    private void showInfo(View view) {

        TextView lblSTORE = null;
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;

        EditText txtPLU_ID = null;
        EditText txtSTK_ID = null;
        EditText txtSTKATTR1 = null;
        EditText txtSTKATTR2 = null;
        EditText txtNAME = null;
        EditText txtSTK_QTY = null;
        EditText txtUOM_ID = null;
        EditText txtMODEL = null;
        EditText txtREMARK = null;

        Button btnSTKATTR1 = null;
        Button btnSTKATTR2 = null;

        if (view != null) {
            lblSTORE = (TextView) view.findViewById(R.id.lblSTORE);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtMODEL = (EditText) view.findViewById(R.id.txtMODEL);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            btnSTKATTR1 = (Button) view.findViewById(R.id.btnSTKATTR1);
            btnSTKATTR2 = (Button) view.findViewById(R.id.btnSTKATTR2);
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

        // Clears every field and disables both attribute buttons first, so with no bill or no
        // current line the screen ends up blank.
        btnSTKATTR1.setEnabled(false);
        btnSTKATTR2.setEnabled(false);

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

        // Store label joins the two store ids with a slash and skips empty ones. For example, "S1"
        // and "S2" give "S1/S2", and an empty first id with "S2" gives "S2".
        if (bill != null) {
            String sSTORE = "";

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

            // Total quantity text comes from the bill's running total via string concatenation.
            lblQTYINFO.setText(bill.dSTK_QTY_TOTAL + "");

            // Position label counts from one. The third of five lines shows "3/5"; when m_Line is
            // not in the list, indexOf gives -1 and the label reads "0/5".
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        // The line values are posted to each field's message queue, so they are applied after the
        // clears above have run. Each runnable reads bill.m_Line when it runs, not when it is
        // posted.
        if ((bill != null) && (bill.m_Line != null)) {

            final EditText txtPLU_ID1 = txtPLU_ID;
            txtPLU_ID.post(new Runnable() {
                public void run() {
                    txtPLU_ID1.setText(bill.m_Line.sPLU_ID);
                }
            });
            final EditText txtSTK_ID1 = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID1.setText(bill.m_Line.sSTK_ID);
                }
            });
            final EditText txtSTKATTR11 = txtSTKATTR1;
            txtSTKATTR1.post(new Runnable() {
                public void run() {
                    txtSTKATTR11.setText(bill.m_Line.sSTKATTR1);
                }
            });
            final EditText txtSTKATTR21 = txtSTKATTR2;
            txtSTKATTR2.post(new Runnable() {
                public void run() {
                    txtSTKATTR21.setText(bill.m_Line.sSTKATTR2);
                }
            });
            final EditText txtNAME1 = txtNAME;
            txtNAME.post(new Runnable() {
                public void run() {
                    txtNAME1.setText(bill.m_Line.sNAME);
                }
            });
            final EditText txtSTK_QTY1 = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                public void run() {
                    // dSTK_QTY is assumed non-null here; new lines are created with
                    // BigDecimal.ONE.
                    txtSTK_QTY1.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            final EditText txtUOM_ID1 = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_ID1.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });
            final EditText txtMODEL1 = txtMODEL;
            txtMODEL.post(new Runnable() {
                public void run() {
                    txtMODEL1.setText(bill.m_Line.sMODEL);
                }
            });
            final EditText txtREMARK1 = txtREMARK;
            txtREMARK.post(new Runnable() {
                public void run() {
                    txtREMARK1.setText(bill.m_Line.sREMARK);
                }
            });

            // An attribute button is enabled only when the line's item defines that attribute,
            // that is, when its id is neither null nor empty.
            if ((bill.m_Line.sSTKATTR1_ID != null) && (!"".equals(bill.m_Line.sSTKATTR1_ID))) {
                btnSTKATTR1.setEnabled(true);
            }
            if ((bill.m_Line.sSTKATTR2_ID != null) && (!"".equals(bill.m_Line.sSTKATTR2_ID))) {
                btnSTKATTR2.setEnabled(true);
            }

        }
    }

    /**
     * Looks up a PLU on the server when it is not already in the bill. When the stock item already
     * exists in the bill it reuses that line; otherwise it builds a new line and hands it to
     * NewItemAsyncTask.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Builds a query for the PLU in the user's organisation or with no organisation,
                // joined to its unit-of-measure name. Single quotes are doubled so a value stays
                // inside its SQL literal; for example, AB'C becomes AB''C.
                String sql = "select A.*,B.NAME as UOM_ID_NAME from PLUMASALL A,STKUOM B where A.UOM_ID = B.UOM_ID and (A.ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                        + "' or A.ORG_ID is null) and A.PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("sql", sql);
                postDataObject.put("data", dataObject);

                // Posts {"data":{"sql":...}} to the getData endpoint. A null or empty body is
                // reported as a failure with the no-network message.
                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                // Missing status or message keys make getString throw, and the catch below turns
                // that into an "F" result.
                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    // Any status other than "S" shows the server or error message and returns
                    // focus to the input field for the next scan.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    JSONObject responseObject = (JSONObject) epbReturnObject.object;
                    JSONArray item = responseObject.getJSONObject("data").getJSONArray("item");
                    // An empty item array means the PLU is unknown, which is shown as a not-found
                    // message instead of an error.
                    if (item.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Only the first returned row is used. Missing columns default to empty
                    // strings so the attribute comparisons below never see null.
                    JSONObject itemJSONObject = item.getJSONObject(0);

                    String sSTK_ID = itemJSONObject.optString("STK_ID", "");
                    String sNAME = itemJSONObject.optString("NAME", "");
                    String sLINE_TYPE = itemJSONObject.optString("LINE_TYPE", "");
                    String sMODEL = itemJSONObject.optString("MODEL", "");
                    String sSTKATTR1_ID = itemJSONObject.optString("STKATTR1_ID", "");
                    String sSTKATTR2_ID = itemJSONObject.optString("STKATTR2_ID", "");
                    String sSTKATTR3_ID = itemJSONObject.optString("STKATTR3_ID", "");
                    String sSTKATTR4_ID = itemJSONObject.optString("STKATTR4_ID", "");
                    String sSTKATTR5_ID = itemJSONObject.optString("STKATTR5_ID", "");
                    String sSTKATTR1 = itemJSONObject.optString("STKATTR1", "");
                    String sSTKATTR2 = itemJSONObject.optString("STKATTR2", "");
                    String sSTKATTR3 = itemJSONObject.optString("STKATTR3", "");
                    String sSTKATTR4 = itemJSONObject.optString("STKATTR4", "");
                    String sSTKATTR5 = itemJSONObject.optString("STKATTR5", "");
                    String sUOM_ID = itemJSONObject.optString("UOM_ID", "");
                    String sUOM_ID_NAME = itemJSONObject.optString("UOM_ID_NAME", "");

                    // The PLU may be a different barcode for a stock item and attribute
                    // combination already in the bill. findSTK matches on the stock id and all
                    // five attribute values, and on a match that line becomes current.
                    if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                        showInfo(null);
                        // For HAINVTRNRTMP a repeat scan only moves to the line and clears the
                        // input, ignoring the scan-add setting. Otherwise scan-add adds one, and
                        // without it focus goes to quantity.
                        if ("HAINVTRNRTMP".equals(sAPP_CODE)) {
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        } else if (bSCANADDQTY) {
                            modifySTK_QTY_PLUS();
                        } else {
                            txtInput.setText("");
                            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }

                        return;
                    }

                    // Builds the new line with the bill's rec key as both main and master key. It
                    // keeps the scanned PLU rather than a server value.
                    HH7_LINE line = new HH7_LINE();
                    line.sMAIN_REC_KEY = bill.sREC_KEY;
                    line.sMAS_REC_KEY = bill.sREC_KEY;
                    line.sPLU_ID = pluId;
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
                    // A new line starts at one unit with unit quantity, ratio and stock quantity
                    // all 1, so a first scan counts one item even in scan-add mode.
                    line.dUOM_QTY = BigDecimal.ONE;
                    line.sUOM = sUOM_ID;
                    line.dUOM_RATIO = BigDecimal.ONE;
                    line.dSTK_QTY = BigDecimal.ONE;
                    line.sUOM_ID = sUOM_ID;
                    line.sUOM_ID_NAME = sUOM_ID_NAME;

                    if (newItemAsyncTask != null) {
                        newItemAsyncTask.cancel(true);
                    }
                    newItemAsyncTask = new NewItemAsyncTask(line);
                    newItemAsyncTask.execute();
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                // Re-enabling always runs, even after the early returns above and after
                // exceptions.
                setEnablement(true);
            }
        }
    }

    /**
     * Starts handling a scan. It tries the bill's own lines before any server call, so repeat
     * scans of a known PLU cost no network round trip.
     */
    private void findPLU() {

        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String pluId = txtInput.getText().toString().trim();

            // An empty Enter press acts as navigation: focus goes to quantity when there is a
            // current line, otherwise it stays on the input field.
            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // bill.findPLU matches the PLU against lines already in the bill. On a hit the same
            // scan-add rule applies as in FindPLUAsyncTask, but without the HAINVTRNRTMP case.
            if (bill.findPLU(pluId)) {
                showInfo(null);
                if (bSCANADDQTY) {
                    modifySTK_QTY_PLUS();
                } else {
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }

            if (findPLUAsyncTask != null) {
                findPLUAsyncTask.cancel(true);
            }
            findPLUAsyncTask = new FindPLUAsyncTask(pluId);
            findPLUAsyncTask.execute();

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // On an exception here focus is taken away from the input instead of given to it,
            // unlike the task handlers.
            ControlUtil.editTextLostFocus(txtInput);
        }

    }

    /**
     * Inserts a new line on the server and, on success, appends it to the bill with the record key
     * the server assigned.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;

        private NewItemAsyncTask(HH7_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemHH7";

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                // The line is serialised by HH7_LINE.getItemJson and sent as {"data":{"line":...}}
                // to newItemHH7.
                JSONObject itemObject = HH7_LINE.getItemJson(line);
                dataObject.put("line", itemObject);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();

                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                    if ("S".equals(epbReturnObject.status)) {

                        JSONObject responseObject = (JSONObject) epbReturnObject.object;
                        responseObject = responseObject.getJSONObject("data");
                        // The server's REC_KEY is stored on the line before it is added, because
                        // later updates and deletes of this line are built from the bill's lines.
                        String REC_KEY = EpbFunction.getString(responseObject.getString("REC_KEY"));
                        line.sREC_KEY = REC_KEY;
                        // The line is added only after the server confirms it, so a failed insert
                        // leaves the local list unchanged.
                        bill.fDetail_AddToList(line);
                        showInfo(null);
                        txtInput.setText("");

                        // For HAINVTRNRTMP and in scan-add mode the next scan can follow at once.
                        // Otherwise the user is sent to the quantity field to enter a count.
                        if ("HAINVTRNRTMP".equals(sAPP_CODE)) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else if (bSCANADDQTY) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else {
                        // On failure the message is shown and the screen is redrawn from the
                        // unchanged bill.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Adds one to the current line's quantity on the server; for example, a quantity of 3 is sent
     * as 4. It uses the same running guard as the manual quantity edit.
     */
    private void modifySTK_QTY_PLUS() {

        if (running) {
            return;
        }
        running = true;

        BigDecimal qty = bill.m_Line.dSTK_QTY.add(BigDecimal.ONE);

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // OPERATE_QTY_PLUS tells ModifyQtyAsyncTask to clear the input field after success, ready
        // for the next scan.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(EpbConstant.OPERATE_QTY_PLUS, qty);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Validates the typed quantity and sends it to the server. Every rejection clears running
     * before returning, so the next Enter press is handled again.
     */
    private void modifySTK_QTY() {

        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        // With no lines there is nothing to change, so focus goes back to the input field.
        if (bill.m_Line_List.size() > 0) {
        } else {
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

        // Length is checked before parsing so an overlong string is reported as too large rather
        // than as a parse error.
        if (input.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }

        BigDecimal qty = BigDecimal.ZERO;

        try {
            // BigDecimal parsing rejects text such as "1,5" or "abc", which produces the
            // correct-number message and keeps focus on the quantity field.
            qty = new BigDecimal(input);
        } catch (Exception e) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }

        // Negative values are rejected; zero is allowed.
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }

        // Values above EpbConstant.QTY_MAX_VALUE are rejected with the same message as an overlong
        // input.
        if (qty.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }

        // An unchanged quantity sends nothing. compareTo ignores scale, so "2.50" against a stored
        // 2.5 counts as unchanged.
        if ((bill.m_Line.dSTK_QTY.compareTo(qty) == 0)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // OPERATE_QTY_MODIFY marks a manual edit, which changes where focus goes on success and on
        // failure.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(EpbConstant.OPERATE_QTY_MODIFY, qty);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Sends a quantity change for the current line and applies it locally on success. operateType
     * only decides the focus handling afterwards.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final int operateType;
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(int operateType, BigDecimal qty) {
            this.operateType = operateType;
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // The bill builds the update statement for the new quantity. completeModifySTK_QTY
                // is called only after the server returns "S", so this call must come first.
                String sql = bill.startModifySTK_QTY(qty);

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("sql", sql);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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

        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtInput = null;
            EditText txtSTK_QTY = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                    if ("S".equals(epbReturnObject.status)) {

                        // Applies the change prepared by startModifySTK_QTY to the local bill,
                        // then redraws.
                        bill.completeModifySTK_QTY();
                        showInfo(null);

                        // A manual edit returns to the input field while keeping its text. A
                        // scan-add also clears the text so the next scan starts empty.
                        if (operateType == EpbConstant.OPERATE_QTY_MODIFY) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // On failure a manual edit returns to the quantity field so the value can
                        // be corrected, and a scan-add returns to the input field.
                        if (operateType == EpbConstant.OPERATE_QTY_MODIFY) {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        } else {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (operateType == EpbConstant.OPERATE_QTY_MODIFY) {
                        if (txtSTK_QTY != null) {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else {
                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
            } finally {
                // Clears the guard set by modifySTK_QTY or modifySTK_QTY_PLUS. It runs on every
                // path that reaches onPostExecute.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Saves the remark of the current line when its text differs from the stored remark. The text
     * is not trimmed, so added spaces count as a change.
     */
    private void modifyREMARK() {

        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() > 0) {
        } else {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String remark = txtREMARK.getText().toString();

        if (remark.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Runs the remark update SQL from bill.startModifyREMARK and confirms it locally with
     * completeModifyREMARK.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(remark);

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("sql", sql);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtREMARK = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();

                    txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                    if ("S".equals(epbReturnObject.status)) {

                        // A server success can still fail locally. completeModifyREMARK returning
                        // false shows a save-failure message and keeps focus on the remark field.
                        if (bill.completeModifyREMARK()) {
                            showInfo(null);
                            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtREMARK);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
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
     * Changes attribute 1 or 2 of the current line to the picked value. popupID selects which one;
     * any value other than "STKATTR1" is treated as attribute 2.
     */
    private void modifySTKATTR(String popupID, String input) {

        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        // With no lines there is nothing to change, so focus goes back to the input field.
        if (bill.m_Line_List.size() > 0) {
        } else {
            if (txtInput != null) {
                ControlUtil.editTextGetFocus(txtInput);
            }
            running = false;
            return;
        }

        if ("STKATTR1".equals(popupID)) {

            // Picking the value the line already has sends nothing.
            if (input.equals(bill.m_Line.sSTKATTR1)) {
                running = false;
                return;
            }

            // Rejects the change when another line already has the same stock id and the same five
            // attributes after the change, because findSTK would then find two lines for one
            // combination. The current line cannot match itself here, since its attribute 1
            // differs from the new value.
            for (int i = 0, size = bill.m_Line_List.size(); i < size; i++) {
                HH7_LINE line = bill.m_Line_List.get(i);

                if (!line.sSTK_ID.equals(bill.m_Line.sSTK_ID)) {
                    continue;
                }
                if (!line.sSTKATTR1.equals(input)) {
                    continue;
                }
                if (!line.sSTKATTR2.equals(bill.m_Line.sSTKATTR2)) {
                    continue;
                }
                if (!line.sSTKATTR3.equals(bill.m_Line.sSTKATTR3)) {
                    continue;
                }
                if (!line.sSTKATTR4.equals(bill.m_Line.sSTKATTR4)) {
                    continue;
                }
                if (!line.sSTKATTR5.equals(bill.m_Line.sSTKATTR5)) {
                    continue;
                }

                // The reported position counts from one; a match at index 3 shows "[4]".
                String message = getString(R.string.string_message_item_exist) + " [" + (i + 1) + "]";
                MessageUtil.showInfoMessage(getActivity(), message, txtInput);
                running = false;
                return;
            }

            if (hh7ChangeStkAttrAsyncTask != null) {
                hh7ChangeStkAttrAsyncTask.cancel(true);
            }
            // Passes the full attribute set with attribute 1 replaced and the others taken from
            // the current line.
            hh7ChangeStkAttrAsyncTask = new Hh7ChangeStkAttrAsyncTask(bill.m_Line.sREC_KEY, bill.sORG_ID, bill.m_Line.sSTK_ID, input,
                    bill.m_Line.sSTKATTR2, bill.m_Line.sSTKATTR3, bill.m_Line.sSTKATTR4, bill.m_Line.sSTKATTR5);
            hh7ChangeStkAttrAsyncTask.execute();
        } else {
            // Same checks for attribute 2, with attribute 1 kept from the current line and
            // attribute 2 replaced by the picked value.
            if (input.equals(bill.m_Line.sSTKATTR2)) {
                running = false;
                return;
            }

            for (int i = 0, size = bill.m_Line_List.size(); i < size; i++) {
                HH7_LINE line = bill.m_Line_List.get(i);

                if (!line.sSTK_ID.equals(bill.m_Line.sSTK_ID)) {
                    continue;
                }
                if (!line.sSTKATTR1.equals(bill.m_Line.sSTKATTR1)) {
                    continue;
                }
                if (!line.sSTKATTR2.equals(input)) {
                    continue;
                }
                if (!line.sSTKATTR3.equals(bill.m_Line.sSTKATTR3)) {
                    continue;
                }
                if (!line.sSTKATTR4.equals(bill.m_Line.sSTKATTR4)) {
                    continue;
                }
                if (!line.sSTKATTR5.equals(bill.m_Line.sSTKATTR5)) {
                    continue;
                }

                String message = getString(R.string.string_message_item_exist) + " [" + (i + 1) + "]";
                MessageUtil.showInfoMessage(getActivity(), message, txtInput);
                running = false;
                return;
            }

            if (hh7ChangeStkAttrAsyncTask != null) {
                hh7ChangeStkAttrAsyncTask.cancel(true);
            }
            hh7ChangeStkAttrAsyncTask = new Hh7ChangeStkAttrAsyncTask(bill.m_Line.sREC_KEY, bill.sORG_ID, bill.m_Line.sSTK_ID,
                    bill.m_Line.sSTKATTR1, input, bill.m_Line.sSTKATTR3, bill.m_Line.sSTKATTR4, bill.m_Line.sSTKATTR5);
            hh7ChangeStkAttrAsyncTask.execute();
        }

    }

    /**
     * Asks the server to move a line to another attribute combination of the same stock item.
     * Field values are captured when the task is created, so later changes to m_Line do not affect
     * the request.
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

        private Hh7ChangeStkAttrAsyncTask(String sREC_KEY, String sORG_ID, String sSTK_ID, String sSTKATTR1,
                                          String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) {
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
                // Sends the line's record key, organisation, stock id and all five attributes as
                // flat fields under "data" to hh7ChangeStkAttr.
                String url = epbApplication.m_epbSetting.m_url + "hh7ChangeStkAttr";

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("REC_KEY", sREC_KEY);
                dataObject.put("ORG_ID", sORG_ID);
                dataObject.put("STK_ID", sSTK_ID);
                dataObject.put("STKATTR1", sSTKATTR1);
                dataObject.put("STKATTR2", sSTKATTR2);
                dataObject.put("STKATTR3", sSTKATTR3);
                dataObject.put("STKATTR4", sSTKATTR4);
                dataObject.put("STKATTR5", sSTKATTR5);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject dataObject = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                        // The server returns the PLU that belongs to the new combination, which
                        // replaces the line's PLU; an absent value becomes an empty string.
                        bill.m_Line.sPLU_ID = dataObject.optString("PLU_ID", "");
                        // The attributes are set from the values sent, not from the reply, and
                        // only after a status "S".
                        bill.m_Line.sSTKATTR1 = sSTKATTR1;
                        bill.m_Line.sSTKATTR2 = sSTKATTR2;
                        bill.m_Line.sSTKATTR3 = sSTKATTR3;
                        bill.m_Line.sSTKATTR4 = sSTKATTR4;
                        bill.m_Line.sSTKATTR5 = sSTKATTR5;

                        showInfo(null);
                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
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
     * Checks the bill before asking to complete it. A fCompleteCheck1 result of 1 only shows a
     * no-items notice, and any other value asks the user to confirm.
     */
    private void complete() {

        int status;

        String title = getString(R.string.string_information);
        String message = null;
        String ok = getString(R.string.string_ok);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        status = bill.fCompleteCheck1();
        if (status == 1) {
            message = getString(R.string.string_message_no_item);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message).setIcon(R.drawable.info)
                    .setPositiveButton(ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).create().show();
            return;
        }

        if (status == 0) {
            message = getString(R.string.string_message_want_complete);
        } else {
            message = getString(R.string.string_message_want_complete);
        }
        // Yes continues in complete_yes; No only closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        complete_yes();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Posts the completion request for a bill to completeHH7. It reports the resulting document
     * number, or the server's message when completion fails.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                // Maps the app code to the completion type the server expects, with HAINVTRNRTMP
                // sharing the HAINVTRNR type. Any other app code sends no type key.
                if ("HAINVTRNR".equals(sAPP_CODE) || "HAINVTRNRTMP".equals(sAPP_CODE)) {
                    dataObject.put("type", "COMPLETE_HH7INVTRNR");
                } else if ("HAINVTRNI".equals(sAPP_CODE)) {
                    dataObject.put("type", "COMPLETE_HH7INVTRNI");
                } else if ("HAINVTRNN".equals(sAPP_CODE)) {
                    dataObject.put("type", "COMPLETE_HH7INVTRN");
                } else if ("HAINVOUT".equals(sAPP_CODE)) {
                    dataObject.put("type", "COMPLETE_HH7INVOUT");
                }
                // The rec key and app code are read from the bill passed in, and the user id comes
                // from the logged-in user.
                dataObject.put("recKey", hh7MasBill.sREC_KEY);
                dataObject.put("appCode", hh7MasBill.sAPP_CODE);
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(epbReturnObject.status)) {
                    // The success message gets the document id appended only when the reply's data
                    // has a non-empty docId.
                    final String docId = ((JSONObject) epbReturnObject.object).getJSONObject("data").optString("docId", "");
                    String message = getString(R.string.string_success);
                    if ((docId != null) && (!"".equals(docId))) {
                        message += "," + getString(R.string.string_doc_id) + ":" + docId;
                    }

                    String title = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // Confirming the success dialog pops this screen, so a
                                            // completed bill is not edited further.
                                            getActivity().getFragmentManager().popBackStack();
                                        }
                                    }).create().show();
                } else {
                    String title = getString(R.string.string_information);
                    // A failed completion keeps the screen and returns focus to the input field
                    // when the dialog is closed.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(epbReturnObject.message).setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            if (txtInput != null) {
                                                ControlUtil.editTextGetFocus(txtInput);
                                            }
                                        }
                                    }).create().show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Picks the completion route by app code. Three codes first ask for a transfer type and
     * HAINVOUT first asks for a move-out choice; both return through onLovComplete, which saves
     * the choice and then completes.
     */
    private void complete_yes() {

        if ("HAINVTRNR".equals(sAPP_CODE)
                || "HAINVTRNN".equals(sAPP_CODE)
                || "HAINVTRNI".equals(sAPP_CODE)) {
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, sAPP_CODE, "INVTRNTYPE", "");

            FragmentTransaction transaction = getActivity().getFragmentManager()
                    .beginTransaction();
            transaction.setTransition(
                    FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.invtrn1ActivityRelativeLayout, lovFragment, "lovFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if ("HAINVOUT".equals(sAPP_CODE)) {
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, sAPP_CODE, "INVMOVE_OUT", "");

            FragmentTransaction transaction = getActivity().getFragmentManager()
                    .beginTransaction();
            transaction.setTransition(
                    FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.invtrn1ActivityRelativeLayout, lovFragment, "lovFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // All other codes, including HAINVTRNRTMP, complete at once without a pick list.
            if (completeAsyncTask != null) {
                completeAsyncTask.cancel(true);
            }
            completeAsyncTask = new CompleteAsyncTask(bill);
            completeAsyncTask.execute();
        }
    }

    /**
     * Saves the value chosen in the completion pick list on the bill through the execute endpoint.
     * It then starts CompleteAsyncTask, so completion happens only after the value is stored.
     */
    private class ModifyMasRef1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;

        private ModifyMasRef1AsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // startModifyMASREF1 builds the update and completeModifyMASREF1 applies it
                // locally. The second runs only after a server "S".
                String sql = bill.startModifyMASREF1(value);

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("sql", sql);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if ("S".equals(epbReturnObject.status)) {

                        if (bill.completeModifyMASREF1(value)) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);

                            // Completion is chained here instead of in onLovComplete so that a
                            // failed save never completes the bill.
                            if (completeAsyncTask != null) {
                                completeAsyncTask.cancel(true);
                            }
                            completeAsyncTask = new CompleteAsyncTask(bill);
                            completeAsyncTask.execute();
                        } else {
                            String message = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            if (txtInput != null) {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks for confirmation and then sends an undo request for the whole bill. The running guard
     * is not used here.
     */
    private void undo() {

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (undoAsyncTask != null) {
                                    undoAsyncTask.cancel(true);
                                }
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }

                        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Posts an UNDO_HH7MAS request for the bill to the same completeHH7 endpoint that completion
     * uses.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("type", "UNDO_HH7MAS");
                dataObject.put("recKey", hh7MasBill.sREC_KEY);
                dataObject.put("appCode", hh7MasBill.sAPP_CODE);
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {

            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if ("S".equals(epbReturnObject.status)) {
                        String message = getString(R.string.string_success);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        // A successful undo leaves this screen by popping the back stack.
                        getActivity().getFragmentManager().popBackStack();
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // On failure the screen is redrawn from the unchanged bill.
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current line after confirmation. running is set before the dialog, so repeated
     * taps cannot open several dialogs.
     */
    private void delete() {

        if (bill.m_Line == null) {
            return;
        }

        if (running) {
            return;
        }
        running = true;

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_delete);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (deleteAsyncTask != null) {
                                    deleteAsyncTask.cancel(true);
                                }
                                deleteAsyncTask = new DeleteAsyncTask();
                                deleteAsyncTask.execute();
                            }

                        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            // No and dismissing the dialog both clear running, because DeleteAsyncTask, which
            // would otherwise clear it, never starts.
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create().show();
    }

    /**
     * Runs the delete SQL built by bill.startDelete on the server and applies completeDelete
     * locally on success.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startDelete();

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("sql", sql);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if ("S".equals(epbReturnObject.status)) {

                        // A false result from completeDelete after a server success shows a
                        // delete-failure message. Either way the screen is redrawn or refocused on
                        // the input field.
                        if (bill.completeDelete()) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_delete_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
                // Clears the guard set in delete() once the request has finished.
                running = false;
            }


        }
    }

    /**
     * Removes all lines of the bill after confirmation. It does nothing when the list is empty and
     * uses the same running guard and dialog handling as delete.
     */
    private void clear() {
        if (bill.m_Line_List.size() <= 0) {
            return;
        }

        if (running) {
            return;
        }
        running = true;

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_clear);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (clearAsyncTask != null) {
                                    clearAsyncTask.cancel(true);
                                }
                                clearAsyncTask = new ClearAsyncTask();
                                clearAsyncTask.execute();
                            }

                        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create().show();
    }

    /**
     * Runs the clear SQL from bill.startClear on the server and applies completeClear locally on
     * success.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startClear();

                JSONObject dataObject = new JSONObject();
                JSONObject postDataObject = new JSONObject();
                dataObject.put("sql", sql);
                postDataObject.put("data", dataObject);

                String values = HttpClient.invoke(url, postDataObject.toString());

                if ((values == null) || ("".equals(values))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject response = new JSONObject(values);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = response;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if ("S".equals(epbReturnObject.status)) {

                        // completeClear decides between redrawing the now-empty screen and showing
                        // a clear-failure message.
                        if (bill.completeClear()) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_clear_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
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

    private void showString(String mString) {

        StringFragment stringFragment = StringFragment.newInstance(epbApplication, mString);

        FragmentTransaction transaction = getActivity().getFragmentManager()
                .beginTransaction();
        transaction.setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrn1ActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setEnablement(boolean b) {
    }
}
