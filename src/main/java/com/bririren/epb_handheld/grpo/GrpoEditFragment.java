/*
 * Lets a handheld user work through the lines of a goods-receipt bill (HH7_MAS): move between
 * lines, scan or type a PLU to jump to the matching line, and change the line's quantity, remark
 * and pick flag. Each edit runs as an AsyncTask. On a worker thread it asks the bill for an SQL
 * statement and posts it to the server's execute endpoint. Back on the main thread it tells the
 * bill to commit only when the reply status is "S", then redraws through showInfo. Complete and
 * Undo post a typed request to the completeHH7 endpoint and leave the screen on success. One
 * shared running flag keeps edits, completion and undo from overlapping: each entry point sets it,
 * and each exit path clears it.
 */
package com.bririren.epb_handheld.grpo;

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

public class GrpoEditFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the bill, written in onSaveInstanceState and read back in onCreate, so the
     * bill being edited survives when the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Set by newInstance. When the system recreates the fragment through the empty constructor
     * this is null, so onCreate takes it from the activity's application instead.
     */
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;
    /**
     * One handle per kind of request. Before starting a new request of the same kind, the old one
     * is cancelled through its handle.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    /**
     * Bill being edited. m_Line is the current line and m_Line_List holds all lines. Navigation,
     * scanning and completed edits change this object in place, and showInfo reads everything it
     * displays from it.
     */
    private HH7_MAS bill;
    /**
     * Guard shared by modifySTK_QTY, modifyREMARK, modifyPICK_FLG, complete and undo. It is set on
     * entry and cleared on every early return, in each task's finally block, or by the No and
     * cancel handlers of the confirm dialogs. While it is true, any of these calls returns at
     * once. For example, a pick-flag update triggered by a scan during a quantity save is dropped.
     */
    private boolean running = false;

    /**
     * Public, so it is set from outside this fragment. When true, focus returns to the input field
     * after a pick-flag change instead of moving to the quantity field.
     */
    public boolean bSCAN_FLG = false;

    public GrpoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into fields, not into the argument Bundle, which stays empty. After the system
     * recreates the fragment, only the bill (from saved state) and epbApplication (from the
     * activity) are restored. sAPP_CODE and sHH_TYPE keep their empty defaults.
     */
    public static GrpoEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        GrpoEditFragment fragment = new GrpoEditFragment();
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
        // Restoring here, before onCreateView runs, means the first showInfo already shows the
        // saved bill.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    /**
     * Inflates the layout and connects every listener, then draws the current line with
     * showInfo(view). It passes the inflated root because the new views are not yet attached to
     * the activity, so getActivity().findViewById would not find them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.grpo_fragment_edit, container, false);


        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Select-all on focus makes the next scan or typed code replace the old text instead of
        // adding to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Covers the soft keyboard's Done and Send actions and an Enter key event. For Enter it
        // acts only on key release, so the key-down does not also start a lookup.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (null != event &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                                (event.getAction() == KeyEvent.ACTION_UP))) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Catches Enter from key input that does not raise an editor action. It also acts only on
        // ACTION_UP.
        txtInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // The line's descriptive fields are display-only. Only the input, quantity and remark
        // fields (and the pick checkbox) can be edited.
        final EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        final EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        final EditText txtSTKATTR1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
        ControlUtil.setEditTextEnable(txtSTKATTR1, false);

        final EditText txtSTKATTR2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
        ControlUtil.setEditTextEnable(txtSTKATTR2, false);

        final EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener (new View.OnClickListener()  {
            public void onClick(View v) {

            }
        });

        final EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        // Enter in the quantity field submits it through modifySTK_QTY, which checks the text
        // before anything is sent.
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (null != event &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                                (event.getAction() == KeyEvent.ACTION_UP))) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        final EditText txtNET_PRICE = (EditText) view.findViewById(R.id.txtNET_PRICE);
        ControlUtil.setEditTextEnable(txtNET_PRICE, false);

        final EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        final EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        final EditText txtMODEL = (EditText) view.findViewById(R.id.txtMODEL);
        ControlUtil.setEditTextEnable(txtMODEL, false);

        final EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        // Enter in the remark field submits it through modifyREMARK. Unlike the quantity, the
        // remark is not trimmed or range-checked.
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (null != event &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                                (event.getAction() == KeyEvent.ACTION_UP))) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // Every button and the pick checkbox use this fragment as their listener, and onClick
        // tells them apart by view id.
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

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnStockEnquiry = (Button) view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // Whether the user may tick or untick the pick flag by hand depends on the pickFlg
        // setting. A scan still sets the flag through modifyPICK_FLG even when the box is
        // disabled.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Passes the freshly inflated root so showInfo finds its views before attachment.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the bill, which must be Serializable, under KEY_BILL for onCreate to restore.
        outState.putSerializable(KEY_BILL, this.bill);
    }

    /**
     * Forwards a URI to the host activity, but only while the fragment is attached and mListener
     * is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Attaching this fragment
        // to any other context throws at once instead of failing later.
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
     * Routes every button and the checkbox by view id to the matching action.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
		if (id == R.id.btnBack){
            back();
        } else if (id == R.id.btnFirst){
            first();
        } else if (id == R.id.btnPrevious){
            previous();
        } else if (id == R.id.btnNext){
            next();
        } else if (id == R.id.btnLast){
            last();
        } else if (id == R.id.chkPICK_FLG){
            // By the time the click listener runs, Android has already toggled the box, so
            // isChecked() is the state the user wants. Passing click=true sends focus back to the
            // input field afterwards. If the server rejects the change, showInfo resets the box
            // from the bill.
            CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked(), true);
        } else if (id == R.id.btnComplete){
            complete();
        } else if (id == R.id.btnUndo){
            undo();
        } else if (id == R.id.btnDetail){
            detail();
        } else if (id == R.id.btnStockEnquiry){
            // Opens stock enquiry only when a bill with at least one line is loaded and the
            // current line has a PLU. The PLU goes in the PLU_ID_INPUT extra.
            if (null != this.bill && this.bill.m_Line_List.size() > 0 && !"".equals(this.bill.m_Line.sPLU_ID)) {
                Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT", this.bill.m_Line.sPLU_ID);
                GrpoEditFragment.this.getActivity().startActivity(intent);
            }
        }
    }

    private void back () {
        // Leaves this screen by popping the fragment back stack, back to whatever was shown before
        // it.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * first, previous, next and last move the bill's current-line cursor and then redraw. They
     * pass null because the view is attached by then and can be looked up through the activity.
     */
    private void first () {
        if (null != this.bill) {
            this.bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous () {
        if (null != this.bill) {
            this.bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next () {
        if (null != this.bill) {
            this.bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last () {
        if (null != this.bill) {
            this.bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    private void detail () {
        // Swaps in the detail list for the same bill object. Because the transaction is added to
        // the back stack, Back returns to this fragment.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        GrpoDetailFragment grDetailFragment = GrpoDetailFragment.newInstance(epbApplication, this.bill);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.grpoActivityRelativeLayout, grDetailFragment, "grDetailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Fills every field from the bill's current line. view is the inflated root when called from
     * onCreateView, or null to look the views up through the activity. All fields are cleared
     * first, so a missing bill or line shows blanks rather than the previous line's values.
     */
    private void showInfo(View view) {
        final TextView lblSrcDocId;
        final TextView lblQtyInfo;
        final TextView lblIndex;

        final EditText txtPluId;
        final EditText txtStkId;
        final EditText txtStkAttr1;
        final EditText txtStkAttr2;
        final EditText txtName;
        final EditText txtNetPrice;
        final EditText txtStkQty;
        final EditText txtSrcStkQty;
        final EditText txtUomId;
        final EditText txtModel;
        final EditText txtRemark;
        final CheckBox chkPickFlg;

        if (null != view) {
            lblSrcDocId = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) view.findViewById(R.id.lblINDEX);

            txtPluId = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtStkId = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtStkAttr1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
            txtStkAttr2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
            txtName = (EditText) view.findViewById(R.id.txtNAME);
            txtNetPrice = (EditText) view.findViewById(R.id.txtNET_PRICE);
            txtStkQty = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSrcStkQty = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUomId = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtModel = (EditText) view.findViewById(R.id.txtMODEL);
            txtRemark = (EditText) view.findViewById(R.id.txtREMARK);
            chkPickFlg = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        } else {
            lblSrcDocId = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQtyInfo = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) getActivity().findViewById(R.id.lblINDEX);

            txtPluId = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtStkId = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtStkAttr1 = (EditText) getActivity().findViewById(R.id.txtSTKATTR1);
            txtStkAttr2 = (EditText) getActivity().findViewById(R.id.txtSTKATTR2);
            txtName = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtNetPrice = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
            txtStkQty = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSrcStkQty = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUomId = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtModel = (EditText) getActivity().findViewById(R.id.txtMODEL);
            txtRemark = (EditText) getActivity().findViewById(R.id.txtREMARK);
            chkPickFlg = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }

        lblSrcDocId.setText("");
        lblQtyInfo.setText("");
        lblIndex.setText("");
        txtPluId.setText("");
        txtStkId.setText("");
        txtStkAttr1.setText("");
        txtStkAttr2.setText("");
        txtName.setText("");
        txtNetPrice.setText("");
        txtStkQty.setText("");
        txtSrcStkQty.setText("");
        txtUomId.setText("");
        txtModel.setText("");
        txtRemark.setText("");
        // Cleared right away. The final checked state is set later through a posted Runnable.
        chkPickFlg.setChecked(false);

        if (null != this.bill) {
            lblSrcDocId.setText(this.bill.sSRC_DOC_ID);
            // Shows picked quantity over source quantity for the whole bill, for example 12/20.
            lblQtyInfo.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            // Shows the 1-based position of the current line, iPICK_ITEM_TOTAL, and the number of
            // lines. Example: third of ten lines with four picked gives 3/4/10. When m_Line is not
            // in the list, indexOf returns -1 and the position shows as 0.
            lblIndex.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1) + "/" + this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
        }
        if (null != this.bill && null != this.bill.m_Line) {
            txtPluId.setText(this.bill.m_Line.sPLU_ID);
            txtStkId.setText(this.bill.m_Line.sSTK_ID);
            txtStkAttr1.setText(this.bill.m_Line.sSTKATTR1);
            txtStkAttr2.setText(this.bill.m_Line.sSTKATTR2);
            txtName.setText(this.bill.m_Line.sNAME);
            // Two decimals in the default locale, so 12.5 shows as 12.50. Some locales use a comma
            // as the separator.
            txtNetPrice.setText(String.format("%.2f", this.bill.m_Line.dNET_PRICE));
            // BigDecimal.toString keeps the scale, so a quantity stored as 5.000 is shown that
            // way.
            txtStkQty.setText(this.bill.m_Line.dSTK_QTY.toString());
            txtSrcStkQty.setText(this.bill.m_Line.dSRC_STK_QTY.toString());
            txtUomId.setText(this.bill.m_Line.sUOM_ID);
            txtModel.setText(this.bill.m_Line.sMODEL);
            txtRemark.setText(this.bill.m_Line.sREMARK);

            // Background colour sums up the line. Picked with quantity equal to source quantity is
            // green. Picked with a different quantity is yellow. Not picked is white. compareTo
            // ignores scale, so 5 and 5.00 count as equal and give green.
            if ("Y".equals(this.bill.m_Line.sPICK_FLG)) {
                // Posted to the checkbox's message queue, so the checked state is applied after
                // the current pass has finished, not in the middle of it.
                chkPickFlg.post(new Runnable() {
                    public void run() {
                        chkPickFlg.setChecked(true);
                    }
                });
                if (this.bill.m_Line.dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (null != view) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        // When called without a root, the fragment's root is looked up by its
                        // layout id to change the colour.
                        getActivity().findViewById(R.id.fragment_grpo_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (null != view) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_grpo_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                chkPickFlg.post(new Runnable() {
                    public void run() {
                        chkPickFlg.setChecked(false);
                    }
                });
                if (null != view) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_grpo_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Handles a submitted code. Empty input only moves focus: to the quantity field if there is a
     * current line, otherwise back to the input. A code is first matched locally against the bill.
     * Only when that fails is the server asked to translate it to a stock id and attributes. Any
     * exception is shown as a toast.
     */
    private void findPLU () {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String sPLU_ID_INPUT = txtInput.getText().toString().trim();
            if ("".equals(sPLU_ID_INPUT)) {
                if (null != this.bill.m_Line) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            // A local hit makes the matched line current. It is then shown and marked picked with
            // click=false, so focus goes to the quantity field unless bSCAN_FLG is set.
            if (this.bill.findPLU(sPLU_ID_INPUT)) {
                showInfo(null);
                modifyPICK_FLG (true, false);
            } else {
                // A lookup still running for an earlier code is cancelled so its result cannot
                // overwrite the newer one.
                if (null != this.findPLUAsyncTask) {
                    findPLUAsyncTask.cancel(true);
                }
                this.findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID_INPUT);
                this.findPLUAsyncTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Resolves a PLU that is not in the bill. On a worker thread it reads the PLU's stock id and
     * five attributes from PLUMASALL through the getData endpoint. On the main thread it asks the
     * bill to find a line with exactly those values. It does not touch running, so if another edit
     * holds the guard when it finishes, the follow-up pick update is skipped.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPLU_ID_INPUT;
        private FindPLUAsyncTask(String sPLU_ID_INPUT) {
            this.sPLU_ID_INPUT = sPLU_ID_INPUT;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s_url = epbApplication.m_epbSetting.m_url;
                String s_topic = "getData";
                String url = s_url + s_topic;
                String org_id = epbApplication.m_epbInfo.m_epbUser.orgId;

                // Single quotes are doubled inside the literals, so a code such as AB'1 is sent as
                // AB''1. Rows match the user's organisation or have no organisation.
                String SQL = "select * from PLUMASALL where (ORG_ID = '" + org_id.replaceAll("'", "''") + "' or ORG_ID is null) and PLU_ID = '" + sPLU_ID_INPUT.replaceAll("'", "''") + "'";
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", SQL);
                jsonSend.put("data", jsonData);
                // A null or empty reply is treated as no network response and reported with status
                // F.
                String result = HttpClient.invoke(url, jsonSend.toString());
                if (null == result || "".equals(result)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                } else {
                    // The reply must carry status and message fields. getString throws if either
                    // is missing, and the catch below turns that into status F. The whole JSON is
                    // kept so onPostExecute can read the data part.
                    JSONObject jsonRes = new JSONObject(result);
                    String status = jsonRes.getString("status");
                    status = EpbFunction.getString(status);
                    String message = jsonRes.getString("message");
                    message = EpbFunction.getString(message);
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = status;
                    object.message = message;
                    object.object = jsonRes;
                    return object;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        /**
         * Runs on the main thread before doInBackground and shows the progress dialog that
         * onPostExecute dismisses.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Any status other than "S" shows the server's message and puts focus back on the
                // input for another try.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject jsonRes = (JSONObject) epbReturnObject.object;
                    JSONObject jsonData = jsonRes.getJSONObject("data");
                    JSONArray jsonArray = jsonData.getJSONArray("item");
                    // An empty item array means the PLU is unknown to the server.
                    if (jsonArray.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // Only the first returned row is used, even if several organisations' rows
                        // match.
                        JSONObject jsonObject =  jsonArray.getJSONObject(0);
                        String sSTK_ID = jsonObject.optString("STK_ID", "");
                        String sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                        String sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                        String sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                        String sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                        String sSTKATTR5 = jsonObject.optString("STKATTR5", "");
                        // findSTK makes the matching line current. If no line of the bill has that
                        // stock id and attribute set, the user sees a no-match message instead.
                        if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                            showInfo(null);
                            modifyPICK_FLG (true, false);
                        } else {
                            String message = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                if (null != getActivity()) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Checks the quantity text in order. Empty text gets an input prompt. Text at or beyond
     * QTY_MAX_LENGTH characters is rejected before parsing. Text that does not parse gets a number
     * prompt. Negatives are rejected. Values above QTY_MAX_VALUE are rejected. Zero is allowed. A
     * value equal to the line's quantity sends nothing: 7.50 against a stored 7.5 compares equal,
     * so focus just returns to the input.
     */
    private void modifySTK_QTY () {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        // With no lines there is nothing to edit, so focus returns to the input.
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        if (sSTK_QTY.equals("")) {
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            this.running = false;
            return;
        } else {
            // Length is checked on the raw text before parsing, so very long input never reaches
            // BigDecimal.
            if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
                String message = getString(R.string.string_message_number_too_large);
                MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
                this.running = false;
                return;
            }
        }
        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            // BigDecimal accepts exponent forms as well, so 1E3 parses to 1000 and is then
            // range-checked like any other value.
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        } catch (Exception e) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            this.running = false;
            return;
        }
        if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            this.running = false;
            return;
        } else {
            if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
                String message = getString(R.string.string_message_number_too_large);
                MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
                this.running = false;
                return;
            }
        }
        // compareTo ignores scale, so an unchanged value written with a different number of
        // decimals does not start a save.
        if (this.bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        // running stays true from here until the new task's finally block clears it.
        if (null != this.modifyQtyAsyncTask) {
            modifyQtyAsyncTask.cancel(true);
        }
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        this.modifyQtyAsyncTask.execute();
    }

    /**
     * Two-step quantity save. startModifySTK_QTY, run on the worker thread, returns the SQL posted
     * to execute. completeModifySTK_QTY is called on the main thread only after the server replies
     * "S", and its boolean result decides between redrawing and a save-failure message.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dSTK_QTY;
        private ModifyQtyAsyncTask(BigDecimal dSTK_QTY) {
            this.dSTK_QTY = dSTK_QTY;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s_url = epbApplication.m_epbSetting.m_url;
                String s_topic = "execute";
                String url = s_url + s_topic;
                // The bill builds the statement on the worker thread, using its current line at
                // that moment.
                String SQL = bill.startModifySTK_QTY(dSTK_QTY);
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", SQL);
                jsonSend.put("data", jsonData);
                String result = HttpClient.invoke(url, jsonSend.toString());
                if (null == result || "".equals(result)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                } else {
                    JSONObject jsonRes = new JSONObject(result);
                    String status = jsonRes.getString("status");
                    status = EpbFunction.getString(status);
                    String message = jsonRes.getString("message");
                    message = EpbFunction.getString(message);
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = status;
                    object.message = message;
                    object.object = jsonRes;
                    return object;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement (false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtSTK_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached during the request, a successful save is still
                // committed to the bill so it matches the server. Only the screen updates are
                // skipped, and finally still clears running.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.completeModifySTK_QTY();
                    }
                    return;
                }
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    // A false result from the bill is reported as a save failure even though the
                    // server accepted the statement, and focus stays on the quantity field.
                    if (bill.completeModifySTK_QTY()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtSTK_QTY) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                setEnablement (true);
                // Clearing the guard in finally releases it even when an exception was caught
                // above.
                running = false;
            }
        }
    }

    /**
     * The remark is compared untrimmed with the line's current remark. Identical text sends
     * nothing, and an empty remark is a valid change. The same running discipline as the quantity
     * edit applies.
     */
    private void modifyREMARK () {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        String sREMARK = txtREMARK.getText().toString();
        if (sREMARK.equals(this.bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        if (null != this.modifyRemarkAsyncTask) {
            modifyRemarkAsyncTask.cancel(true);
        }
        this.modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        this.modifyRemarkAsyncTask.execute();
    }

    /**
     * Same two-step pattern as the quantity save, using startModifyREMARK for the SQL and
     * completeModifyREMARK to commit after an "S" reply.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREMARK;
        private ModifyRemarkAsyncTask(String sREMARK) {
            this.sREMARK = sREMARK;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s_url = epbApplication.m_epbSetting.m_url;
                String s_topic = "execute";
                String url = s_url + s_topic;
                // The bill builds the update from the new remark text on the worker thread.
                String SQL = bill.startModifyREMARK(sREMARK);
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", SQL);
                jsonSend.put("data", jsonData);
                String result = HttpClient.invoke(url, jsonSend.toString());
                if (null == result || "".equals(result)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                } else {
                    JSONObject jsonRes = new JSONObject(result);
                    String status = jsonRes.getString("status");
                    status = EpbFunction.getString(status);
                    String message = jsonRes.getString("message");
                    message = EpbFunction.getString(message);
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = status;
                    object.message = message;
                    object.object = jsonRes;
                    return object;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement (false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When detached, a successful save is still committed so the bill stays in step
                // with the server.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.completeModifyREMARK();
                    }
                    return;
                }
                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    // On commit the screen is redrawn and focus goes to the input, ready for the
                    // next scan.
                    if (bill.completeModifyREMARK()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtREMARK) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement (true);
                running = false;
            }
        }
    }

    /**
     * checked is the wanted pick state. click is true for a checkbox tap and false for a scan.
     * When the line already has the wanted flag, nothing is sent: the input is cleared and focus
     * moves as after a save. Example: scanning a line already marked Y only resets the input.
     */
    private void modifyPICK_FLG (boolean checked, boolean click) {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        // && binds tighter than ||, so this means (Y and checked) or (N and not checked). A flag
        // that is neither Y nor N always goes to the server.
        if ("Y".equals(this.bill.m_Line.sPICK_FLG) && checked || "N".equals(this.bill.m_Line.sPICK_FLG) && !checked) {
            txtInput.setText("");
            // After a tap, or when bSCAN_FLG is set, focus goes back to the input. After a scan
            // otherwise, it moves to the quantity field so the count can be entered.
            if (this.bSCAN_FLG || click) {
                ControlUtil.editTextGetFocus(txtInput);
            } else {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }
            this.running = false;
            return;
        }
        if (null != this.modifyPICK_FLGAsyncTask) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        this.modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(checked, click);
        this.modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Turns the wanted state into the Y or N value stored on the line. It keeps click so focus can
     * be placed the same way as in modifyPICK_FLG once the save finishes.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean click;
        private ModifyPICK_FLGAsyncTask(boolean checked, boolean click) {
            if (checked) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
            this.click = click;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s_url = epbApplication.m_epbSetting.m_url;
                String s_topic = "execute";
                String url = s_url + s_topic;
                // Passes whichever line is current when the worker runs. completeModifyPICK_FLG
                // later receives the current line again.
                String SQL = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", SQL);
                jsonSend.put("data", jsonData);
                String result = HttpClient.invoke(url, jsonSend.toString());
                if (null == result || "".equals(result)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                } else {
                    JSONObject jsonRes = new JSONObject(result);
                    String status = jsonRes.getString("status");
                    status = EpbFunction.getString(status);
                    String message = jsonRes.getString("message");
                    message = EpbFunction.getString(message);
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = status;
                    object.message = message;
                    object.object = jsonRes;
                    return object;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement (false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Detached fragment: a successful change is still committed to the bill and the
                // screen work is skipped.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.completeModifyPICK_FLG(bill.m_Line);
                    }
                    return;
                }
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                // On rejection, showInfo resets the checkbox and colour from the bill's unchanged
                // flag, undoing the tap on screen.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The screen is redrawn whether or not the commit succeeds, so colour and
                    // counters follow the bill.
                    boolean bComplete = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (bComplete) {
                        txtInput.setText("");
                        if (bSCAN_FLG || click) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement (true);
                running = false;
            }
        }
    }

    /**
     * Asks the bill how complete it is through fCompleteCheck2. Status 1 shows an information
     * dialog with the nothing-picked message and stops. Statuses 2, 3 and 4 each choose their own
     * confirmation text. Status 0 and any other value use the plain confirmation. running stays
     * set while the question is open. Yes hands it to CompleteAsyncTask, and No or cancelling the
     * dialog clears it.
     */
    private void complete () {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }
        String message;
        String title = getString(R.string.string_information);
        String sPositive = getString(R.string.string_ok);
        int istatus = bill.fCompleteCheck2();
        if (istatus == 1) {
            message = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
            this.running = false;
            return;
        }
        if (istatus == 0) {
            message = getString(R.string.string_message_want_complete);
        } else if (istatus == 2) {
            message = getString(R.string.string_message_no_pick_want_complete);
        } else if (istatus == 3) {
            message = getString(R.string.string_message_no_match_want_complete);
        } else if (istatus == 4) {
            message = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            message = getString(R.string.string_message_want_complete);
        }
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces any earlier completion task before posting a new one.
                        if (null != completeAsyncTask) {
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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
     * Asks the server to complete the bill. Instead of SQL it posts a COMPLETE_HH7GRPO request to
     * completeHH7 with the bill's rec key, its app code and the user id. On success the returned
     * document id is shown and OK leaves the screen.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS xBill;
        private CompleteAsyncTask(HH7_MAS bill) { this.xBill = bill; }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s_url = epbApplication.m_epbSetting.m_url;
                String s_topic = "completeHH7";
                String url = s_url + s_topic;
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "COMPLETE_HH7GRPO");
                jsonData.put("recKey", xBill.sREC_KEY);
                jsonData.put("appCode", xBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonSend.put("data", jsonData);
                String result = HttpClient.invoke(url, jsonSend.toString());
                if (null == result || "".equals(result)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                } else {
                    JSONObject jsonRes = new JSONObject(result);
                    String status = jsonRes.getString("status");
                    status = EpbFunction.getString(status);
                    String message = jsonRes.getString("message");
                    message = EpbFunction.getString(message);
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = status;
                    object.message = message;
                    object.object = jsonRes;
                    return object;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement (false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached, the result is dropped. finally still
                // clears running.
                if (getActivity() == null) return;
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                String title = getString(R.string.string_information);
                String sPositive = getString(R.string.string_ok);
                if (!"S".equals(epbReturnObject.status)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sPositive, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                    running = false;
                } else {
                    JSONObject jsonRes = (JSONObject) epbReturnObject.object;
                    JSONObject jsonData = jsonRes.getJSONObject("data");
                    // optString gives an empty string when docId is absent, so the success text
                    // then ends without a document number.
                    String sDocId = jsonData.optString("docId", "");
                    String message = getString(R.string.string_message_success_doc_id) + sDocId;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sPositive, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leaves the edit screen only after the user has acknowledged
                                    // the new document id.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                    running = false;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                running = false;
            } finally {
                setEnablement (true);
                running = false;
            }
        }
    }

    /**
     * Asks for confirmation before undoing the bill. The running flag stays set while the dialog
     * is open and is cleared by No, by cancel, or when UndoAsyncTask finishes.
     */
    private void undo () {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces any earlier undo task before posting a new one.
                        if (null != undoAsyncTask) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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
     * Same request shape as completion but with type UNDO_HH7MAS. Success shows a toast and pops
     * the back stack. Failure shows the server message and redraws the current line.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS xBill;
        private UndoAsyncTask(HH7_MAS bill) { this.xBill = bill; }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s_url = epbApplication.m_epbSetting.m_url;
                String s_topic = "completeHH7";
                String url = s_url + s_topic;
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "UNDO_HH7MAS");
                jsonData.put("recKey", xBill.sREC_KEY);
                jsonData.put("appCode", xBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonSend.put("data", jsonData);
                String result = HttpClient.invoke(url, jsonSend.toString());
                if (null == result || "".equals(result)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                } else {
                    JSONObject jsonRes = new JSONObject(result);
                    String status = jsonRes.getString("status");
                    status = EpbFunction.getString(status);
                    String message = jsonRes.getString("message");
                    message = EpbFunction.getString(message);
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = status;
                    object.message = message;
                    object.object = jsonRes;
                    return object;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement (false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Drops the result when detached. finally still clears running.
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    // After a successful undo the bill is no longer edited here, so the screen is
                    // left at once.
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement (true);
                running = false;
            }
        }
    }

    private void showString(String strDesc) {
        // Shows a text in a StringFragment placed in the same container, added to the back stack
        // so Back returns here.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment odFragment = StringFragment.newInstance(epbApplication, strDesc);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.grpoActivityRelativeLayout, odFragment, "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setEnablement (final boolean enabled) {
    }

    /**
     * Contract the host activity must implement. onAttach enforces it and onButtonPressed calls
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
