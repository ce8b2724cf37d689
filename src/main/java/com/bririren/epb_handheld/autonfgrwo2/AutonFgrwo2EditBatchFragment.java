/*
 * Edits the batch details of one stock line on a handheld goods document and saves each edit to a
 * server over HTTP. The shared `bill` holds a current line (`bill.m_Line`) and that line's current
 * batch detail (`m_Line_Dtl`). Buttons move through the details, add a blank one or delete the
 * current one, and Enter in the batch or quantity fields saves that field. Every save follows the
 * same path: a background task sends SQL or JSON and reads back a status of "S" or "F". On "S" the
 * matching `bill`/`m_Line` complete call or list update runs, and `showInfo` redraws the screen
 * from the model.
 */
package com.bririren.epb_handheld.autonfgrwo2;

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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects the host activity to implement `OnFragmentInteractionListener`, which `onAttach`
 * enforces. The `bill` model must be supplied through `newInstance` or restored from saved state
 * before the view is built.
 */
public class AutonFgrwo2EditBatchFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The only bundle key the fragment writes: `bill` is the only state saved and restored across
     * recreation.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    /**
     * Shared document model: `m_Line` is the line being edited, `m_Line.m_Line_Dtl` its current
     * batch detail, and `m_Line.m_Line_Dtl_List` all of that line's details. Every task and
     * handler here reads and mutates it in place.
     */
    private HH7_MAS bill;

    private boolean running = false;

    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public AutonFgrwo2EditBatchFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the values straight into the new instance's fields and leaves the argument bundle
     * empty. After the system recreates the fragment, only `bill` comes back, through `onCreate`'s
     * saved state, and `epbApplication` is taken again from the activity.
     */
    public static AutonFgrwo2EditBatchFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        AutonFgrwo2EditBatchFragment fragment = new AutonFgrwo2EditBatchFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

// to manage asynchronous methods
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    /**
     * One reference per kind of request. Each starter cancels the previous task of the same kind
     * before making a new one, so only the newest task of each kind updates the screen.
     */
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Covers the recreated case, where the field set by `newInstance` is gone, by taking the
        // application object from the host activity.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }

        // Replaces any `bill` with the serialized copy written by `onSaveInstanceState`. The
        // restored object is a copy, separate from any instance the activity still holds.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    /**
     * Builds the form, wires Enter/Done on the quantity and both batch fields to their save
     * methods, and routes every button to `onClick`. It then fills the fields from the model,
     * using the inflated view because it is not attached to the activity yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autonfgrwo2_fragment_edit_batch, container, false);

        // The stock id, unit and source quantity fields are display-only; only the quantity and
        // the two batch ids accept input.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);

        EditText txtSTK_QTY = ((EditText) view.findViewById(R.id.txtSTK_QTY));
        // Selecting all on focus lets a scan or new entry overwrite the old value instead of being
        // appended to it.
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId, KeyEvent event) {
                // `&&` binds tighter than `||`, so DONE or SEND fires at once. The ACTION_UP check
                // applies only to the Enter-key branch, and a null event skips that branch through
                // the `event != null` test.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_SEND) ||
                        (event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifySTK_QTY();
                    return true;

                }
                return false;

            }
        });
        // A second path for hardware or scanner Enter keys that arrive as key events rather than
        // editor actions. Returning true consumes the key.
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((KeyEvent.KEYCODE_ENTER == keyCode) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {

                    modifySTK_QTY();
                    return true;
                }

                return false;
            }
        });

        // The unit and source-quantity fields are filled only by `showInfo` and stay read-only.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);

        // The first batch field is enabled or disabled later by `showInfo`, according to the
        // line's batch control flag; its handlers only save.
        EditText txtBATCH_ID1 = ((EditText) view.findViewById(R.id.txtBATCH_ID1));
        txtBATCH_ID1.setSelectAllOnFocus(true);
        txtBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_SEND) ||
                        (event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_ID1();
                    return true;

                }
                return false;

            }
        });
        txtBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((KeyEvent.KEYCODE_ENTER == keyCode) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {

                    modifyBATCH_ID1();
                    return true;
                }

                return false;
            }
        });
        EditText txtBATCH_ID2 = ((EditText) view.findViewById(R.id.txtBATCH_ID2));
        txtBATCH_ID2.setSelectAllOnFocus(true);
        txtBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_SEND) ||
                        (event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifyBATCH_ID2();
                    return true;

                }
                return false;

            }
        });
        txtBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((KeyEvent.KEYCODE_ENTER == keyCode) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {

                    modifyBATCH_ID2();
                    return true;
                }

                return false;
            }
        });

        ((Button) view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnLast)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnNew)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDelete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        // Passes the inflated view because `getActivity().findViewById` cannot see this layout
        // until it is attached.
        showInfo(view);

        return view;
    }

    /**
     * Stores `bill` under `KEY_BILL` for `onCreate` to read back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a URI to the host only while attached; after `onDetach` clears `mListener` the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a `RuntimeException` when the host activity does not implement the listener
     * interface.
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
     * Dispatches by view id; ids not listed fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                return;
            case R.id.btnFirst:
                first();
                return;
            case R.id.btnPrevious:
                previous();
                return;
            case R.id.btnNext:
                next();
                return;
            case R.id.btnLast:
                last();
                return;
            case R.id.btnNew:
                newBatch();
                return;
            case R.id.btnDelete:
                deleteBatch();
                return;
        }
    }

    /**
     * Pops the fragment back stack, returning to whatever screen pushed this fragment.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation methods move the line's current detail with the matching
     * `fDetail_GetDtl_*` call and redraw. They do nothing when there is no current line.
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
     * Builds a blank detail for the current line, with quantity 0, the line's unit and the line's
     * batch control flags, and asks the server to create it. The detail reaches the local list
     * only after the server returns a `REC_KEY`.
     */
    private void newBatch() {
        EditText txtBATCH_ID1 = null;

        try {
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            // With no current line there is nothing to attach a batch to, so focus goes to the
            // first batch field and no request is made.
            if (bill.m_Line == null) {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            }

            // Links the detail to its parent records: `sMAIN_REC_KEY` to the document and
            // `sMAS_REC_KEY` to the line.
            HH7_LINE_DTL lineDtl = new HH7_LINE_DTL();
            lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
            lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
            // Every new detail starts with line number 1 and zero stock and unit quantities. The
            // user sets the real quantity afterwards through `modifySTK_QTY`.
            lineDtl.iLINE_NO = 1;

            lineDtl.dSTK_QTY = BigDecimal.ZERO;

            lineDtl.sUOM_ID = bill.m_Line.sUOM_ID;
            lineDtl.sUOM = bill.m_Line.sUOM;
            lineDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
            lineDtl.dUOM_QTY = BigDecimal.ZERO;

            // Copying the control flags lets later screens decide per detail which batch fields
            // apply, without going back to the line.
            lineDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
            lineDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
            lineDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
            lineDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
            lineDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;

            // Cancelling stops the older task's `onPostExecute` from running, so a double tap
            // cannot add two details to the list locally.
            if (newItemDtlAsyncTask != null) {
                newItemDtlAsyncTask.cancel(true);
            }
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl, false);
            newItemDtlAsyncTask.execute();

        } catch (Exception ex) {
            // Any exception while building the detail is shown as a toast, and the first batch
            // field loses focus.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtBATCH_ID1);
        }
    }

    /**
     * Deletes the current detail of the current line on the server, then removes it locally
     * through `bill.completeDeleteBATCH`.
     */
    private void deleteBatch() {
        try {
            // Nothing to delete when there is no line or no current detail.
            if ((bill.m_Line == null) || (bill.m_Line.m_Line_Dtl == null)) { return; }

            // The stored detail only fills the task's field; the SQL itself comes from
            // `bill.startDeleteBATCH()` inside the task.
            if (deleteItemDtlAsyncTask != null) {
                deleteItemDtlAsyncTask.cancel(true);
            }
            deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(bill.m_Line.m_Line_Dtl);
            deleteItemDtlAsyncTask.execute();

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws every field from `bill`. With a view it searches that view, used before attachment;
     * with null it searches the activity, used after navigation or a save.
     */
    private void showInfo(View v) {
        TextView lblSRC_DOC_ID; TextView lblQTYINFO; TextView lblINDEX; EditText txtSTK_ID; EditText txtBATCH_ID1; EditText txtBATCH_ID2; EditText txtSTK_QTY; EditText txtSRC_STK_QTY; EditText txtUOM_ID;
        // Both lookup paths assign the same set of widgets, so the code below can treat them the
        // same way.
        if (v != null) {
            lblSRC_DOC_ID = (TextView) v.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) v.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) v.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText) v.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) v.findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) v.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) v.findViewById(R.id.txtUOM_ID);
        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
        }

        // Clears every field and disables both batch fields first, so a missing line or detail
        // leaves a blank, locked form rather than stale values.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        txtBATCH_ID1.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);
        txtBATCH_ID2.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");

        // Line-level fields need only a current line; detail-level fields need a current detail as
        // well (see below).
        if ((bill != null) && (bill.m_Line != null)) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows document progress as picked over source total, for example "3/10" when 3 of 10
            // units are picked.
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // 1-based position of the current detail. At index 2 in a list of 5 it reads "3/5". If
            // the current detail is not in the list, `indexOf` gives -1 and the label reads "0/5".
            lblINDEX.setText(bill.m_Line.m_Line_Dtl_List.indexOf(bill.m_Line.m_Line_Dtl) + 1 + "/" + bill.m_Line.m_Line_Dtl_List.size());
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            // Line quantity over source quantity, for example "4/10", built from the `BigDecimal`
            // `toString` of each.
            txtSRC_STK_QTY.setText(bill.m_Line.dSTK_QTY.toString() + "/" + bill.m_Line.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
        }

        // The batch and quantity fields show the current detail's values and are filled only when
        // one exists.
        if ((bill != null) && (bill.m_Line != null) && (bill.m_Line.m_Line_Dtl != null)) {

            // A batch field is unlocked only when the line has at least one detail and that
            // field's control flag is exactly "Y"; any other value leaves it read-only.
            if (bill.m_Line.m_Line_Dtl_List.size() > 0) {
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
                    ControlUtil.setEditTextEnable(txtBATCH_ID1, true);
                }
                if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                    ControlUtil.setEditTextEnable(txtBATCH_ID2, true);
                }
            }
            // Both batch ids are always shown, even when their field stays disabled.
            txtBATCH_ID1.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
            txtBATCH_ID2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
            txtSTK_QTY.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
        }

    }

    /**
     * Saves the first batch id of the current detail. Empty input keeps the cursor in place, and
     * an unchanged value just moves focus on. Only a real change goes to the server as batch type
     * 1.
     */
    private void modifyBATCH_ID1() {
        EditText txtBATCH_ID1 = null; EditText txtBATCH_ID2 = null; EditText txtSTK_QTY = null;
        try {
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);

            // With no line or no details the typed text is discarded, since there is no record to
            // update.
            if ((bill.m_Line == null) || (bill.m_Line.m_Line_Dtl_List.size() == 0)) {
                txtBATCH_ID1.setText("");
                return;
            }

            // Whitespace is trimmed, so "  A1 " is compared and saved as "A1".
            String sNEW_BATCH_ID1 = txtBATCH_ID1.getText().toString().trim();
            if ("".equals(sNEW_BATCH_ID1)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            } else if (sNEW_BATCH_ID1.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID1)) {
                // An unchanged id skips the request but still advances focus the same way a
                // successful save does: to batch 2 when the line controls it ("Y"), otherwise to
                // the quantity.
                if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                } else {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                return;
            }

            // Replaces any pending batch update; the new task carries the detail, the field number
            // 1 and the new value.
            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            // The detail passed here is stored in the task, but the SQL is built from
            // `bill.m_Line` inside `doInBackground`.
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 1, sNEW_BATCH_ID1);
            modifyBatchAsyncTask.execute();

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            if (txtBATCH_ID1 != null) {
                ControlUtil.editTextLostFocus(txtBATCH_ID1);
            }
        }
    }
    /**
     * Same flow as `modifyBATCH_ID1` for the second batch id, sent as batch type 2. Focus always
     * moves on to the quantity field.
     */
    private void modifyBATCH_ID2() {
        EditText txtSTK_QTY = null; EditText txtBATCH_ID1 = null; EditText txtBATCH_ID2 = null;
        try {
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);

            if ((bill.m_Line == null) || (bill.m_Line.m_Line_Dtl_List.size() == 0)) {
                txtBATCH_ID2.setText("");
                return;
            }

            String sNEW_BATCH_ID2 = txtBATCH_ID2.getText().toString().trim();
            if ("".equals(sNEW_BATCH_ID2)) {
                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                return;
            } else if (sNEW_BATCH_ID2.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID2)) {
                // An unchanged second batch id needs no request, so focus moves straight to the
                // quantity field.
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }

            if (modifyBatchAsyncTask != null) {
                modifyBatchAsyncTask.cancel(true);
            }
            modifyBatchAsyncTask = new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl, 2, sNEW_BATCH_ID2);
            modifyBatchAsyncTask.execute();

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            if (txtBATCH_ID2 != null) {
                ControlUtil.editTextLostFocus(txtBATCH_ID2);
            }
        }
    }


    /**
     * Parses and saves the current detail's stock quantity. Empty or non-numeric input shows a
     * message and keeps focus; a value numerically equal to the current one sends nothing.
     */
    private void modifySTK_QTY() {
        EditText txtSTK_QTY = null;
        txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        // Needs at least one line, at least one detail and a current detail; otherwise the key
        // press does nothing.
        if ((bill.m_Line_List.size() == 0) || (bill.m_Line.m_Line_Dtl_List.size() == 0)
                || (bill.m_Line.m_Line_Dtl == null)) {
            return;
        }

        String sNEW_STK_QTY = txtSTK_QTY.getText().toString().trim();
        String sMessage;
        // An empty field shows the input-quantity prompt rather than being treated as zero.
        if ("".equals(sNEW_STK_QTY)) {
            sMessage = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        BigDecimal dNEW_STK_QTY = BigDecimal.ZERO;
        try {
            // `BigDecimal` rejects text such as "1,5" or "abc" with an exception; that path shows
            // the correct-number message.
            dNEW_STK_QTY = new BigDecimal(sNEW_STK_QTY);
        } catch (Exception ex) {
            sMessage = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_QTY);
            return;
        }

        // `compareTo` ignores scale, so typing "5.00" when the stored value is 5 counts as
        // unchanged and sends no request.
        if (bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(dNEW_STK_QTY) == 0) {
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // The parsed value is sent as is; this method places no sign or range limit on it.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dNEW_STK_QTY);
        modifyQtyAsyncTask.execute();

    }

    private void showString(String s) {

        StringFragment stringFragment = StringFragment.newInstance(epbApplication, s);

        FragmentTransaction f = getActivity().getFragmentManager().beginTransaction();
        f.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        f.replace(R.id.batchstockinActivityRelativeLayout, stringFragment,"stringFragment");
        f.addToBackStack(null);
        f.commit();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The single callback a host activity must provide to receive URIs from `onButtonPressed`.
         */
        void onFragmentInteraction(Uri uri);
    }

    private void setEnablement(boolean b) {
    }

    // asynchronous Methods
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * New quantity, already parsed and different from the current detail's value.
         */
        private final BigDecimal qty;
        private ModifyQtyAsyncTask(BigDecimal dNEW_STK_QTY) {
            qty = dNEW_STK_QTY;
        }
        /**
         * Runs off the UI thread. It asks `bill` for the SQL statements of the quantity change,
         * posts them as a batch, and turns any outcome, including exceptions, into an
         * `EpbReturnObject` with a status.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The "executes" endpoint takes several statements in one request, unlike the
                // single-statement "execute" used for batch ids.
                String sURL = epbApplication.m_epbSetting.m_url + "executes";

                // Must run before `completeModifyBATCH_STK_QTY` in `onPostExecute`; the two calls
                // bracket one quantity change on `bill`.
                String[] sql = bill.startModifyBATCH_STK_QTY(qty);
                JSONObject jsonData;
                JSONArray jsonSql = new JSONArray();
                // Builds `{"data":{"sqls":[{"sql":...,"index":1},...]}}`, with a 1-based index per
                // statement, so two statements get indices 1 and 2 in array order.
                for (int i=0;i<sql.length;i++) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("sql",sql[i]);
                    jsonObj.put("index",i+1);
                    jsonSql.put(jsonObj);
                }
                jsonData = new JSONObject();
                jsonData.put("sqls",jsonSql);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("data",jsonData);

                // Blocking HTTP call, which is why it lives in `doInBackground`.
                String sResult = HttpClient.invoke(sURL, jsonParam.toString());
                // The status and message are copied from the reply, and the whole reply JSON is
                // kept in `object` for callers that need more fields.
                if (sResult != null && !"".equals(sResult)) {
                    JSONObject jsonResult = new JSONObject(sResult);
                    EpbReturnObject rtn = new EpbReturnObject();
                    rtn.status = EpbFunction.getString(jsonResult.getString("status"));
                    rtn.message = EpbFunction.getString(jsonResult.getString("message"));
                    rtn.object = jsonResult;
                    return rtn;
                }
                // A null or empty reply is reported as failure "F" with the no-network message.
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = getString(R.string.string_message_no_return_network);
                return rtn;

            }
            catch (Throwable t) {
                // Any throwable becomes status "F" carrying its message, so `onPostExecute` always
                // receives a non-null result.
                String message = t.getMessage();
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = message;
                return rtn;
            }
        }

        /**
         * Runs on the UI thread before the request and shows the shared progress dialog.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Runs on the UI thread with the server result. On "S" it completes the local change and
         * redraws; otherwise it shows the message and returns focus to the quantity field.
         */
        @Override
        protected void onPostExecute(EpbReturnObject rtn) {
            EditText txtSTK_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The request may return after the fragment has left its activity; with no
                // activity there is no screen to update.
                if (getActivity() == null) {
                    return;
                }
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // Any status other than "S", including "F" from the network or exception paths,
                // leaves the local model unchanged.
                if (!"S".equals(rtn.status)) {
                    Toast.makeText(getActivity(), rtn.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }
                // Applies the change locally only after the server confirmed it. A false result
                // shows the save-failure message.
                if (bill.completeModifyBATCH_STK_QTY()) {
                    showInfo(null);
                } else {
                    String sMessage = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                setEnablement(true);
            }

        }
    }

    /**
     * Creates a new detail record on the server, then adds it to the current line's list with the
     * server-assigned key and recalculates the document totals.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_LINE_DTL lineDtl;
        private final boolean findNew;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl,boolean findNew) {
            this.lineDtl = lineDtl;
            this.findNew = findNew;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Unlike the other tasks, this one posts the detail as JSON to a dedicated
                // endpoint instead of sending SQL built on the client.
                String sURL = epbApplication.m_epbSetting.m_url + "newItemDtlHH7";

                JSONObject jsonLineDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                // `STK_QTY_TEMP` is added next to the fields produced by `getItemDtlJson`.
                jsonLineDtl.put("STK_QTY_TEMP", lineDtl.dSTK_QTY_TEMP);

                JSONObject jsonParam = new JSONObject();
                JSONObject jsonArgs = new JSONObject();
                jsonArgs.put("lineDtl", jsonLineDtl);
                jsonParam.put("data", jsonArgs);

                // The body has the shape `{"data":{"lineDtl":{...}}}`.
                String sResult = HttpClient.invoke(sURL, jsonParam.toString());
                if (sResult != null && !"".equals(sResult)) {
                    JSONObject jsonResult = new JSONObject(sResult);
                    EpbReturnObject rtn = new EpbReturnObject();
                    rtn.status = EpbFunction.getString(jsonResult.getString("status"));
                    rtn.message = EpbFunction.getString(jsonResult.getString("message"));
                    rtn.object = jsonResult;
                    return rtn;
                }
                // An empty reply is treated as a network failure, as in the other tasks.
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = getString(R.string.string_message_no_return_network);
                return rtn;
            }
            catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = message;
                return rtn;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * On success the detail receives the `REC_KEY` from the reply, is added to the line's list
         * and is shown. On failure the form is redrawn unchanged.
         */
        @Override
        protected void onPostExecute(EpbReturnObject rtn) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // The detail was never added locally, so a failure only needs a message and a
                // redraw.
                if (! "S".equals(rtn.status)) {
                    Toast.makeText(getActivity(), rtn.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    running = false;
                    return;
                }
                // Expects the success reply to hold `data.REC_KEY`. A missing key throws
                // `JSONException`, which the catch below shows as a toast.
                JSONObject js = (JSONObject) rtn.object;
                JSONObject data = js.getJSONObject("data");
                String rec_key = EpbFunction.getString(data.getString("REC_KEY"));

                // The key must be set before the detail enters the list, because later updates and
                // deletes address it by this key.
                lineDtl.sREC_KEY = rec_key;
                // Adds the new detail to the line's list through `fDetail_Dtl_AddToList`.
                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                // Recalculates the document's figures after the new detail has been added.
                bill.fCalulate();
                showInfo(null);
                running = false;

            } catch (Exception ex) {
                running = false;
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current detail on the server through SQL produced by `bill`, then removes it
     * locally and redraws.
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

                // Pairs with `completeDeleteBATCH` in `onPostExecute`; the local removal happens
                // only after the server reports "S".
                String[] sql = bill.startDeleteBATCH();
                JSONObject jsonData;
                JSONArray jsonSql = new JSONArray();
                // Builds the same numbered `sqls` array as the quantity task.
                for (int i=0;i<sql.length;i++) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("sql",sql[i]);
                    jsonObj.put("index",i+1);
                    jsonSql.put(jsonObj);
                }
                jsonData = new JSONObject();
                jsonData.put("sqls",jsonSql);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("data",jsonData);

                String sResult = HttpClient.invoke(sURL, jsonParam.toString());
                if (sResult != null && !"".equals(sResult)) {
                    JSONObject jsonResult = new JSONObject(sResult);
                    EpbReturnObject rtn = new EpbReturnObject();
                    rtn.status = EpbFunction.getString(jsonResult.getString("status"));
                    rtn.message = EpbFunction.getString(jsonResult.getString("message"));
                    rtn.object = jsonResult;
                    return rtn;
                }
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = getString(R.string.string_message_no_return_network);
                return rtn;
            }
            catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = message;
                return rtn;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Failure leaves the detail in place and redraws. Success removes it through
         * `completeDeleteBATCH`, and a false return shows the save-failure message.
         */
        @Override
        protected void onPostExecute(EpbReturnObject rtn) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The redraw on failure restores the form from the unchanged model.
                if (!"S".equals(rtn.status)) {
                    Toast.makeText(getActivity(), rtn.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    return;
                }
                // After removal, `showInfo` reflects whichever detail `bill` now treats as
                // current.
                if (bill.completeDeleteBATCH()) {
                    showInfo(null);
                } else {
                    String sMessage = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves one batch id of the current detail with a single SQL statement from `bill.m_Line`.
     * After success it updates the model and moves focus to the next field that needs input.
     */
    private class ModifyBatchAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;
        /**
         * Which batch field changed: this fragment only sends 1 or 2, but `onPostExecute` also
         * handles 3 to 5.
         */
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
                // The singular "execute" endpoint takes one statement as `{"data":{"sql":...}}`.
                String sURL = epbApplication.m_epbSetting.m_url + "execute";

                // 上方HH7_LINE_DTL 直接參考bill上的m_Line的值動作
                String sql = bill.m_Line.startModifyBATCH_ID(batchType,value);

                // One statement only, so no numbered array is needed here.
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql",sql);
                jsonParam.put("data",jsonData);

                String sResult = HttpClient.invoke(sURL, jsonParam.toString());
                if (sResult != null && !"".equals(sResult)) {
                    JSONObject jsonResult = new JSONObject(sResult);
                    EpbReturnObject rtn = new EpbReturnObject();
                    rtn.status = EpbFunction.getString(jsonResult.getString("status"));
                    rtn.message = EpbFunction.getString(jsonResult.getString("message"));
                    rtn.object = jsonResult;
                    return rtn;
                }
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = getString(R.string.string_message_no_return_network);
                return rtn;
            }
            catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject rtn = new EpbReturnObject();
                rtn.status = "F";
                rtn.message = message;
                return rtn;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * On failure focus returns to the field just edited so the user can retry. On success
         * focus moves on in the same order as the unchanged-value shortcut in
         * `modifyBATCH_ID1`/`modifyBATCH_ID2`.
         */
        @Override
        protected void onPostExecute(EpbReturnObject rtn) {
            EditText txtSTK_QTY = null;
            EditText txtBATCH_ID1 = null;
            EditText txtBATCH_ID2 = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
                txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);

                // A failure status leaves `bill.m_Line` unchanged; the user keeps the typed value
                // and can press Enter again.
                if (!"S".equals(rtn.status)) {
                    Toast.makeText(getActivity(), rtn.message, Toast.LENGTH_LONG).show();
                    if (batchType == 1) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    } else if (batchType == 2) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                    return;
                }

                // Writes the value into the model for the given batch type only after the server
                // accepted it.
                if (bill.m_Line.completeModifyBATCH_ID(this.batchType, this.value)) {

                    showInfo(null);

                    // Type 1 goes on to batch 2 when the line controls it ("Y"), otherwise to the
                    // quantity. Types 2 and 5 go to the quantity, and types 3 and 4 leave focus
                    // where it is.
                    if (batchType == 1) {
                        if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG)) {
                            ControlUtil.editTextGetFocus(txtBATCH_ID2);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else if (batchType == 2) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else if (batchType == 3) {

                    } else if (batchType == 4) {

                    } else if (batchType == 5) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } else {
                    // The server accepted the change but the local update returned false, so the
                    // user is told the save failed and sent back to the field.
                    String sMessage = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    if (batchType == 1) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    } else if (batchType == 2) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                }
            } catch (Exception ex) {
                // The widgets may still be null if the lookup itself threw, so each is checked
                // before focus is moved.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (batchType == 1) {
                    if (txtBATCH_ID1 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                } else if (batchType == 2) {
                    if (txtBATCH_ID2 != null) {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

}
