/*
 * Drives a handheld screen for picking the lines of one bill held in an HH7_MAS object. A scanned
 * or typed code selects a line and marks it picked, the current line's quantity, remark and pick
 * flag can be edited, and buttons move between lines. Each edit is checked on the UI thread, then
 * an AsyncTask posts JSON to an endpoint under the configured base URL. The bill's matching
 * complete call runs only when the reply status is "S", before showInfo repaints the screen from
 * the bill. Lookups try the bill's own lines first and fall back to a server query that maps the
 * code to a stock id and attributes. The running flag is shared by the quantity, remark and
 * complete actions so only one of them runs at a time, while pick flag changes, lookups and undo
 * do not check it.
 */
package com.bririren.epb_handheld.doso;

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
 * <p>
 * This fragment allows you to input/change source stocks
 * </p>
 */
public class DosoEditFragment extends Fragment implements View.OnClickListener {

    /** the fragment arguments representing the parameter1 */
    private static final String ARG_PARAM1 = "param1";
    /** the fragment arguments representing the parameter2 */
    private static final String ARG_PARAM2 = "param2";
    /** the HH7 MAS key.*/
    private static final String KEY_BILL = "BILL";

    /** the parameter1.*/
    private String mParam1;
    /** the parameter2.*/
    private String mParam2;
    /**
     * Set in onAttach from the host activity and cleared in onDetach, so onButtonPressed checks it
     * for null before forwarding.
     */
    private OnFragmentInteractionListener mListener;

    /** If true, means in scanning mode, otherwise in input mode.*/
    public boolean bSCAN_FLG = false;
    /** the hand held type.*/
    private String sHH_TYPE = "";
    /** the application code.*/
    private String sAPP_CODE = "";
    /** the hand held 7 MAS as POJO*/
    private HH7_MAS bill;
    /** If true, an action of this fragment is in progress.*/
    private boolean running = false;
    /** the epbApplication.*/
    private EpbApplication epbApplication;
    /** the AsyncTask to find PLU.*/
    private FindPLUAsyncTask findPLUAsyncTask = null;
    /** the AsyncTask to modify the stock quantity.*/
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    /** the AsyncTask to modify the remark.*/
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    /** the AsyncTask to modify the pick flag.*/
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    /** the AsyncTask to complete the HH7 bill.*/
    private CompleteAsyncTask completeAsyncTask = null;
    /** the AsyncTask to undo the HH7 bill.*/
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * The framework rebuilds a restored fragment through this empty constructor, not through
     * newInstance. In that case the fields newInstance assigns are not set again, and onCreate
     * restores only the bill, the scan flag and epbApplication; sAPP_CODE and sHH_TYPE keep their
     * empty defaults.
     */
    public DosoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param sAPP_CODE the application code
     * @param sHH_TYPE the hand held type
     * @param epbApplication the epbApplication
     * @param bill the HH7 MAS
     * @return A new instance of fragment DosoEditFragment.
     */
    public static DosoEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        // The inputs are written straight into fields rather than into the arguments Bundle. Only
        // the bill, via onSaveInstanceState, and epbApplication, via onCreate, come back after the
        // fragment is recreated.
        DosoEditFragment fragment = new DosoEditFragment();
        // An empty Bundle is attached so getArguments() returns a Bundle rather than null, even
        // though no argument keys are stored in it.
        fragment.setArguments(new Bundle());
        // now set fragment's fields
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // epbApplication is read again from the host's Application object on every create. It is
        // therefore set even when the fragment was recreated without newInstance, and onCreateView
        // depends on it to read m_epbSetting.pickFlg.
        epbApplication = (EpbApplication) getActivity().getApplication();

        // restore the bill if it was saved
        if (savedInstanceState != null) {
            // Reads back the bill and scan flag under the same keys that onSaveInstanceState
            // writes. Changing a key on one side and not the other would silently lose the value
            // after a rotation or process restore.
            this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            // The second argument keeps the current field value when the key is absent from the
            // saved Bundle.
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
        }
    }

    /**
     * Inflates the layout and wires the input, quantity and remark fields to commit on Enter or
     * Done. It makes the display-only fields read-only, routes every button and the pick checkbox
     * to onClick, and paints the current line with showInfo(view).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.doso_fragment_edit, container, false);
        // using PDA scanner, when you scan, this txtInput will receive enter/done
        final EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        // Selecting the whole text on focus means the next scan or keystroke replaces the previous
        // code instead of being appended to it.
        txtInput.setSelectAllOnFocus(true);
        // get focus
        ControlUtil.editTextGetFocus(txtInput);
        // Accepts an IME Send or Done action, or an Enter key event, as "submit". Only the key-up
        // of Enter counts, so one key press does not trigger two lookups for its down and up
        // events.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // next action
                if( actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ( event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode() && KeyEvent.ACTION_UP==event.getAction()) ){
                    // find PLU
                    findPLU();
                    // consumed
                    return true;
                }

                return false;
            }
        });
        // Covers Enter delivered as a raw key event instead of an editor action. Returning true
        // consumes the key so the field does not also insert a newline or move focus.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER==keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    // find PLU
                    findPLU();
                    // consumed
                    return true;
                }
                // not consume
                return false;
            }
        });

        // disable PLU ID EditText
        EditText txtPLU_ID = (EditText)view.findViewById(R.id.txtPLU_ID);
        // The PLU, stock id and attribute fields are display-only. showInfo fills them from the
        // bill's current line, so they are not typed into.
        ControlUtil.setEditTextEnable(txtPLU_ID, false);
        // disable STK ID EditText
        EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        // disable STKATTR1 EditText
        EditText txtSTKATTR1 = (EditText)view.findViewById(R.id.txtSTKATTR1);
        ControlUtil.setEditTextEnable(txtSTKATTR1, false);
        // disable STKATTR2 EditText
        EditText txtSTKATTR2 = (EditText)view.findViewById(R.id.txtSTKATTR2);
        ControlUtil.setEditTextEnable(txtSTKATTR2, false);

        // disable NAME EditText
        EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore click event of NAME
            }
        });

        // input STK_QTY
        EditText txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
        // The quantity is committed through modifySTK_QTY when Enter or Done arrives. Until then,
        // typing only changes the field and not the bill.
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // next action
                if( actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || ( event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode() && KeyEvent.ACTION_UP==event.getAction()) ){
                    // modify quantity
                    modifySTK_QTY();
                    // consumed
                    return true;
                }
                // Any other editor action is left for the system to handle.
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER==keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    // modify quantity
                    modifySTK_QTY();
                    // consumed;
                    return true;
                }

                return false;
            }
        });

        // disable NET_PRICE EditText
        EditText txtNET_PRICE = (EditText)view.findViewById(R.id.txtNET_PRICE);
        // Price, unit and source quantity are display-only values taken from the current line by
        // showInfo.
        ControlUtil.setEditTextEnable(txtNET_PRICE, false);
        // disable UOM_ID EditText
        EditText txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        // disable SRC_STK_QTY EditText
        EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        // input REMARK
        EditText txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
        // The remark is committed through modifyREMARK on Enter or Done, and until then edits stay
        // in the field only.
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // next action
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ( event!=null
                        && KeyEvent.KEYCODE_ENTER==event.getKeyCode()
                        && KeyEvent.ACTION_UP==event.getAction())
                        )
                {
                    // modify remark
                    modifyREMARK();
                    // consumed
                    return true;
                }

                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER==keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    // modify remark
                    modifyREMARK();
                    // consumed
                    return true;
                }
                // not consumed
                return false;
            }
        });

        // setup button first
        Button btnFirst = (Button)view.findViewById(R.id.btnFirst);
        // set the listener to button
        btnFirst.setOnClickListener(this);
        // setup button previous
        Button btnPrevious = (Button)view.findViewById(R.id.btnPrevious);
        // set the listener to button
        btnPrevious.setOnClickListener(this);
        // setup button next
        Button btnNext = (Button)view.findViewById(R.id.btnNext);
        // set the listener to button
        btnNext.setOnClickListener(this);
        // setup button last
        Button btnLast = (Button)view.findViewById(R.id.btnLast);
        // set the listener to button
        btnLast.setOnClickListener(this);
        // setup button complete
        Button btnComplete = (Button)view.findViewById(R.id.btnComplete);
        // set the listener to button
        btnComplete.setOnClickListener(this);
        // setup button undo
        Button btnUndo = (Button)view.findViewById(R.id.btnUndo);
        // set the listener to button
        btnUndo.setOnClickListener(this);
        // setup button detail
        Button btnDetail = (Button)view.findViewById(R.id.btnDetail);
        // set the listener to button
        btnDetail.setOnClickListener(this);
        // setup button back
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        // set the listener to button
        btnBack.setOnClickListener(this);
        // setup button stock enquiry
        Button btnStockEnquiry = (Button)view.findViewById(R.id.btnStockEnquiry);
        // set the listener to button
        btnStockEnquiry.setOnClickListener(this);

        // The pick checkbox reports to this fragment's onClick. By the time the click arrives the
        // box has already toggled, so its isChecked value is the state the user asked for.
        CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        // set the listener to button
        chkPICK_FLG.setOnClickListener(this);
        // set it according to the setting
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // show information
        showInfo(view);
        return view;
    }

    /**
     * Saves the bill and the scan flag under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // store the bill data for late use
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
    }

    /**
     * Forwards a Uri to the host activity if it is still attached; mListener is null after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Attaching to any other
     * context throws a RuntimeException instead of continuing without a listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Dispatches by view id. Ids that are not listed fall through every branch and do nothing.
     */
    @Override
    public void onClick(View view) {
         if (view.getId()==R.id.btnBack){
             // back
             back();
         }else if(view.getId()==R.id.btnFirst){
             // get first
             first();
         }else if(view.getId()==R.id.btnPrevious){
             // get previous
             previous();
         }else if(view.getId()==R.id.btnNext){
             // get next
             next();
         }else if(view.getId()==R.id.btnLast){
             // get last
             last();
         }else if(view.getId()==R.id.chkPICK_FLG){
             // modify pick flag
             modifyPICK_FLG(((CheckBox)getActivity().findViewById(R.id.chkPICK_FLG)).isChecked(), true);
         }else if(view.getId()==R.id.btnComplete){
             // complete
             complete();
         }else if(view.getId()==R.id.btnUndo){
             // undo
             undo();
         }else if(view.getId()==R.id.btnDetail){
             // show detail
             detail();
         }else if(view.getId()==R.id.btnStockEnquiry){
             // show stock enquiry
             if(bill != null && bill.m_Line_List.size() > 0 && !"".equals(bill.m_Line.sPLU_ID)){
                 // Stock enquiry opens only when there is a bill with at least one line and the
                 // current line has a non-empty PLU id. That PLU id is handed over as the
                 // PLU_ID_INPUT extra.
                 Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                 intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                 getActivity().startActivity(intent);
             }
         }
    }

    /**
     * This method will perform the back button click.
     */
    private void back(){
        // Pops this fragment off the activity's back stack, returning to whatever transaction
        // added it.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * This method will perform the first button click.
     */
    private void first(){
        // Each navigation button moves the bill's current line and then repaints from the bill.
        // With no bill loaded it does nothing.
        if(bill!=null){
            // get first detail
            bill.fDetail_GetDtl_First();
            // show information
            showInfo(null);
        }
    }
    /**
     * This method will perform the previous button click.
     */
    private void previous(){
        // Moves to the line before the current one and repaints; showInfo reads bill.m_Line, so
        // what is shown follows wherever the bill leaves it.
        if(bill!=null){
            // get previous detail
            bill.fDetail_GetDtl_Previous();
            // show information
            showInfo(null);
        }
    }
    /**
     * This method will perform the next button click.
     */
    private void next(){
        // Moves to the following line and repaints the fields, label and background colour for it.
        if(bill!=null){
            // get next detail
            bill.fDetail_GetDtl_Next();
            // show information
            showInfo(null);
        }
    }
    /**
     * This method will perform the last button click.
     */
    private void last(){
        // Jumps to the final line and repaints.
        if(bill!=null){
            // get last detail
            bill.fDetail_GetDtl_Last();
            // show information
            showInfo(null);
        }
    }
    /**
     * This method will perform the detail button click.
     */
    private void detail(){
        // new DosoDetailFragment Instance
        DosoDetailFragment fragment = DosoDetailFragment.newInstance(epbApplication, bill);
        // load DosoDetailFragment
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        // Replaces this fragment inside dosoActivityRelativeLayout with the detail fragment, which
        // is given the current bill.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.dosoActivityRelativeLayout, fragment,"grDetailFragment");
        // Adding to the back stack lets Back, or a popBackStack from the detail screen, bring this
        // edit screen back.
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * This method will show the latest information from POJO to view.
     * @param parentView  the parent view
     */
    private void showInfo(View parentView){
        // get view components
        TextView lblSRC_DOC_ID;
        // The widgets are looked up on every call rather than kept in fields, so each repaint
        // reads the current view tree.
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtSTKATTR1;
        EditText txtSTKATTR2;
        EditText txtNAME;
        EditText txtNET_PRICE;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtREMARK;
        CheckBox chkPICK_FLG;

        // parentView is non-null only from onCreateView. There the freshly inflated view is not
        // yet attached to the activity, so getActivity().findViewById would not find its children.
        // Later calls pass null and search the attached activity.
        if(parentView != null){
            // get components in doso edit
            lblSRC_DOC_ID = (TextView)parentView.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)parentView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)parentView.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText)parentView.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)parentView.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText)parentView.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText)parentView.findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText)parentView.findViewById(R.id.txtNAME);
            txtNET_PRICE = (EditText)parentView.findViewById(R.id.txtNET_PRICE);
            txtSTK_QTY = (EditText)parentView.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)parentView.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)parentView.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)parentView.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)parentView.findViewById(R.id.chkPICK_FLG);
        }else {
            // get components in doso edit
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText)getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText)getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText)getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtNET_PRICE = (EditText)getActivity().findViewById(R.id.txtNET_PRICE);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
        }

        // assign empty string
        lblSRC_DOC_ID.setText("");
        // Every field is blanked first so that, with no bill or no current line, nothing from a
        // previously shown line remains on screen.
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        txtNAME.setText("");
        txtNET_PRICE.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);

        // load from POJO
        if(bill != null){
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows picked total over source total for the whole bill; for example, 7 picked of 12
            // shows as "7/12".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows position/picked items/line count. For example, the third of ten lines with
            // four picked shows "3/4/10". If m_Line is not in the list, indexOf gives -1 and the
            // position shows as 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
        }

        // load from POJO
        if(bill!=null && bill.m_Line!=null){
            // The per-line fields are filled only when a current line exists; otherwise they stay
            // blank and the background colour is left unchanged.
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtSTKATTR1.setText(bill.m_Line.sSTKATTR1);
            txtSTKATTR2.setText(bill.m_Line.sSTKATTR2);
            txtNAME.setText(bill.m_Line.sNAME);
            // Formats the price with two decimals using the device's default locale. For example,
            // 3.456 shows as 3.46, and some locales use a comma as the separator.
            txtNET_PRICE.setText(String.format("%.2f",bill.m_Line.dNET_PRICE));
            // BigDecimal.toString keeps the scale, so a stored 5.00 shows as "5.00" and not "5".
            txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
            txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
            txtREMARK.setText(bill.m_Line.sREMARK);
            // Only the exact value "Y" counts as picked; any other value, including null, takes
            // the not-picked branch.
            if("Y".equals(bill.m_Line.sPICK_FLG)){
                final CheckBox finalChkPICK_FLG = chkPICK_FLG;
                // The check state is applied through post, so it runs on the UI thread after the
                // current pass. It therefore lands after the setChecked(false) reset above and
                // after any layout work of that pass.
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        finalChkPICK_FLG.setChecked(true);
                    }
                });
                // compareTo ignores scale, so a picked line with 5 against a source of 5.00 is
                // green. A picked line with 4 against 5 turns yellow to flag the mismatch.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY)!=0){
                    if(parentView != null){
                        parentView.setBackgroundColor(Color.YELLOW);
                    }else {
                        // When no parentView is given, the colour goes on the fragment's root
                        // view, found by its id in the activity.
                        getActivity().findViewById(R.id.fragment_doso_edit).setBackgroundColor(Color.YELLOW);
                    }
                }else{
                    if(parentView != null){
                        parentView.setBackgroundColor(Color.GREEN);
                    }else {
                        getActivity().findViewById(R.id.fragment_doso_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            }else{
                // A line that is not picked is shown with the box cleared and a white background,
                // whatever its quantities.
                final CheckBox finalChkPICK_FLG = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        finalChkPICK_FLG.setChecked(false);
                    }
                });
                if(parentView != null){
                    parentView.setBackgroundColor(Color.WHITE);
                }else {
                    getActivity().findViewById(R.id.fragment_doso_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * This method will perform find PLU, auto complete the field.
     */
    private void findPLU(){
        // Resolves the scanned or typed code to a line of the bill. It tries the bill's own lines
        // first, then a server lookup, and on a match marks that line picked as an automatic, not
        // manual, change.
        EditText txtInput  = null;
        EditText txtSTK_QTY;
        try{
            txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            String sPLU_ID = txtInput.getText().toString().trim();
            // An empty submit acts as "move on": it jumps to the quantity field when there is a
            // current line to edit, and otherwise back to the input.
            if("".equals(sPLU_ID)){
                if(bill.m_Line != null){
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }else {
                // A local match repaints the newly selected line, then asks for its pick flag to
                // be set to Y with bByManual false. That flag governs where focus goes afterwards.
                if(bill.findPLU(sPLU_ID)){
                    showInfo(null);
                    modifyPICK_FLG(true, false);
                }else {
                    // A lookup still in flight is cancelled first. AsyncTask then calls
                    // onCancelled instead of onPostExecute for it, so only the newest code can
                    // change the selected line.
                    if (findPLUAsyncTask != null) {
                        findPLUAsyncTask.cancel(true);
                    }
                    findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
                    findPLUAsyncTask.execute();
                }
            }
        }catch (Exception ex){
            // Any exception, for example from a missing bill, is shown as a toast and focus is
            // taken off the input.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }
    /**
     * This method will perform modify quantity.
     */
    private void modifySTK_QTY(){
        // check for avoid click again
        if(running == true){
            return;
        }else {
            // running is set before any check so a second Enter during validation or the server
            // call returns at once. Every early return below clears it again, and so does
            // ModifyQtyAsyncTask's finally block.
            running = true;
        }
        EditText txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        // With no lines there is nothing to change, so focus goes back to the scan input.
        if (bill.m_Line_List.size() <= 0)
        {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
        // A blank quantity is rejected with a prompt, and the message util is given the quantity
        // field.
        if("".equals(sSTK_QTY)){
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // The text length is checked before parsing so very long strings are rejected early. A
        // string exactly QTY_MAX_LENGTH long is refused too, because the test is >=.
        if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH)
        {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // new BigDecimal accepts forms such as "12.5" or "1E3", which is 1000. It throws on text
        // like "12,5" or "abc", and that case is reported as an incorrect number.
        BigDecimal decimal_SRC_STK_QTY = BigDecimal.ZERO;
        try {
            // do convert
            decimal_SRC_STK_QTY = new BigDecimal(sSTK_QTY);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // Negative quantities are refused, while zero passes and can be saved.
        if (decimal_SRC_STK_QTY.compareTo(BigDecimal.ZERO)<0){
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }  else if (decimal_SRC_STK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE)>0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running = false;
            return;
        }
        // compareTo ignores scale, so typing "12.50" when the line already holds 12.5 counts as
        // unchanged and sends no request.
        if (bill.m_Line.dSTK_QTY.compareTo(decimal_SRC_STK_QTY)==0){
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }else{
            // Any earlier quantity task is cancelled before a new one starts with the parsed
            // value.
            if (modifyQtyAsyncTask != null)
            {
                modifyQtyAsyncTask.cancel(true);
            }
            modifyQtyAsyncTask = new ModifyQtyAsyncTask(decimal_SRC_STK_QTY);
            modifyQtyAsyncTask.execute();
        }
    }
    /**
     * This method will perform modify pick flag.
     * @param blnCheckedStatus If true, the pick flag
     *                          will be set to Y; otherwise
     *                          N.
     * @param bByManual If true, means checked by manual,
     *                  if false, means auto add PLU.
     */
    private void modifyPICK_FLG(boolean blnCheckedStatus, boolean bByManual){
        // Sets the current line's pick flag to the requested state, sending a server update only
        // when the state actually changes. The focus that follows depends on scan mode and on
        // whether the change came from the checkbox.
        EditText txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        if (bill.m_Line_List.size() <= 0)
        {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // When the flag already matches, nothing is sent. The input is still cleared and focus is
        // moved as if an update had succeeded.
        if(("Y".equals(bill.m_Line.sPICK_FLG) && blnCheckedStatus == true)
                || ("N".equals(bill.m_Line.sPICK_FLG) && blnCheckedStatus == false)){
            // same status, no need any action
            // clear input
            txtInput.setText("");
            // In input mode after an automatic pick, focus goes to the quantity so the user can
            // type a count for the line just found. Scan mode, or a manual checkbox click, returns
            // focus to the scan input.
            if(bSCAN_FLG == false && bByManual == false){
                // focus to quantity
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }else {
                // focus to input
                ControlUtil.editTextGetFocus(txtInput);
            }
        }else{
            // Any earlier pick flag task is cancelled so only the latest requested state is
            // applied from a reply.
            if (modifyPICK_FLGAsyncTask != null)
            {
                modifyPICK_FLGAsyncTask.cancel(true);
            }
            modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(blnCheckedStatus, bByManual);
            modifyPICK_FLGAsyncTask.execute();
        }
    }
    /**
     * This method will perform modify remark.
     */
    private void modifyREMARK(){
        // check for avoid click again
        if(running == true){
            return;
        }else {
            running = true;
        }
        // Same guard as the quantity edit: running stays set until ModifyRemarkAsyncTask finishes,
        // or until one of the early returns below clears it.
        EditText txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
        if (bill.m_Line_List.size() <= 0)
        {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // The remark is not trimmed, so a trailing space makes it differ from the stored remark
        // and sends an update.
        String remark = txtREMARK.getText().toString();
        // An unchanged remark sends nothing and just returns focus to the scan input.
        if (remark.equals(bill.m_Line.sREMARK)){
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }else{
            if (modifyRemarkAsyncTask != null)
            {
                modifyRemarkAsyncTask.cancel(true);
            }
            // The remark text is captured now, so later typing in the field does not change what
            // this task saves.
            modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
            modifyRemarkAsyncTask.execute();
        }
    }

    /**
     * This method will perform complete the picking
     */
    private void complete(){
        // check for avoid click again
        if(running == true){
            return;
        }else {
            running = true;
        }
        // Checks the bill before completing. A result of 1 stops with a "no item picked" notice;
        // 0, 2, 3 and 4 pick the wording of the confirmation, and any other value falls back to
        // the plain confirmation.
        String sINFORMATION = getString(R.string.string_information);
        String sOK = getString(R.string.string_ok);
        // running is already true at this point; the result-1 path and both ways of declining the
        // dialog set it back to false.
        int iCheckResult = bill.fCompleteCheck2();
        if( iCheckResult == 1){
            String sMsgError = getString(R.string.string_message_no_item_picked);
            // show the no item picked
            new AlertDialog.Builder(getActivity()).setTitle(sINFORMATION).setMessage(sMsgError).setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
            // Completion is refused here, so the guard is released immediately.
            running = false;
            return;
        }
        String sMessage = "";
        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        if( iCheckResult == 0){
            sMessage = getString(R.string.string_message_want_complete);
        }else if( iCheckResult == 2){
            sMessage = getString(R.string.string_message_no_pick_want_complete);
        }else if( iCheckResult == 3){
            sMessage = getString(R.string.string_message_no_match_want_complete);
        }else if( iCheckResult == 4){
            sMessage = getString(R.string.string_message_no_pick_match_want_complete);
        }else{
            sMessage = getString(R.string.string_message_want_complete);
        }
        // confirm for the complete action
        new AlertDialog.Builder(getActivity()).setTitle(sINFORMATION).setMessage(sMessage).setIcon(R.drawable.question).setPositiveButton(sYES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // confirm to complete
                if (completeAsyncTask != null)
                {
                    completeAsyncTask.cancel(true);
                }
                // The task receives the bill object that is current at this moment. running stays
                // true until the task's finally block clears it.
                completeAsyncTask = new CompleteAsyncTask(bill);
                completeAsyncTask.execute();
            }
        }).setNegativeButton(sNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel to complete
                dialog.dismiss();
                // Answering No releases the guard so Complete can be pressed again.
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Dismissing the dialog with Back or a touch outside it fires onCancel rather than
            // either button, so the guard is released here as well.
            @Override
            public void onCancel(DialogInterface dialog) {
                // dismissed without choosing, cancel to complete
                running = false;
            }
        }).create().show();
    }

    /**
     * This method will perform undo the picking
     */
    private void undo(){
        // Undo asks for confirmation but does not use the running guard. A second confirmed undo
        // cancels the first task and starts again.
        String sINFORMATION = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        // confirm for the undo action
        new AlertDialog.Builder(getActivity()).setTitle(sINFORMATION).setMessage(sMessage).setIcon(R.drawable.question).setPositiveButton(sYES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // confirm to undo
                if (undoAsyncTask != null)
                {
                    undoAsyncTask.cancel(true);
                }
                // A confirmed undo posts the bill's record key; success closes this screen through
                // popBackStack in onPostExecute.
                undoAsyncTask = new UndoAsyncTask(bill);
                undoAsyncTask.execute();
            }
        }).setNegativeButton(sNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel to undo
                dialog.dismiss();
            }
        }).create().show();
    }
    /**
     * This method will show input string.
     * @param sInput the input string.
     */
    private void showString(String sInput){
        // new StringFragment Instance
        StringFragment fragment = StringFragment.newInstance(epbApplication, sInput);
        // load StringFragment
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        // Shows the given text in a StringFragment placed over this screen in the same container,
        // kept on the back stack so Back returns here.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.dosoActivityRelativeLayout, fragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setEnablement(boolean enabled){
    }

    /**
     * The AsyncTask to undo the hand held 7 MAS bill.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /** the HH 7 MAS POJO*/
        private final HH7_MAS hh7MasBill;

        /**
         *
         * This constructor will assign the HH7 MAS POJO for latter use.
         * @param hh7MasBill the HH7 MAS POJO
         */
        private UndoAsyncTask(HH7_MAS hh7MasBill){
            // Keeps the bill given at confirmation time, so the request uses that object's record
            // key and app code.
            this.hh7MasBill = hh7MasBill;
        }

        /**
         * Posts {"data":{type, recKey, appCode, userId}} to the completeHH7 endpoint with type
         * UNDO_HH7MAS. It turns the reply into an EpbReturnObject carrying status, message and the
         * whole JSON reply.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject;
            String jsonResult, status, message;
            JSONObject jsonObject;
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject dataset = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("type", "UNDO_HH7MAS");
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataset.put("data", data);

                // HttpClient.invoke runs on the background thread; a null or empty reply is
                // treated as a network failure with status "F".
                jsonResult = HttpClient.invoke(url, dataset.toString());
                if (jsonResult != null && !"".equals(jsonResult)) {
                    jsonObject = new JSONObject(jsonResult);
                    // getString throws if status or message is absent, and that case ends in the
                    // catch below as a failed result.
                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                // Any Throwable, including JSON parse errors, becomes status "F" carrying the
                // exception's message, so onPostExecute always gets a result object.
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        /**
         * Runs on the UI thread before the request, showing the shared progress dialog that
         * onPostExecute dismisses.
         */
        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable all controls
            setEnablement(false);
        }

        /**
         * Dismisses the progress dialog first on every path, including the exception path, so a
         * failure does not leave it on screen.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput  = null;
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached there is no activity to update, so the
                // result is dropped.
                if (getActivity() == null) {
                    return;
                }

                txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
                // Status "S" means the undo was accepted; the edit screen is closed by popping the
                // back stack.
                if ("S".equals(epbReturnObject.status)) {
                    String sSUCCESS = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sSUCCESS, Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                } else {
                    // A failed undo shows the server or network message, repaints from the bill
                    // and returns focus to the scan input.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }catch (Exception ex){
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();

                // Exceptions in the UI update are shown as a toast, and focus returns to the input
                // only if it was found before the failure.
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // focus
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally {
                // enable all controls
                setEnablement(true);
            }
        }
    }

    /**
     * The AsyncTask to complete the hand held 7 MAS bill.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /** the HH 7 MAS POJO*/
        private final HH7_MAS hh7MasBill;

        /**
         *
         * This constructor will assign the HH7 MAS POJO for latter use.
         * @param hh7MasBill the HH7 MAS POJO
         */
        private CompleteAsyncTask(HH7_MAS hh7MasBill){
            // Keeps the bill passed in from the confirmation dialog; the request reads its record
            // key and app code.
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject;
            String jsonResult, status, message;
            JSONObject jsonObject;
            try {
                // do invoke to complete data
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";
                // Posts to completeHH7B with type COMPLETE_HH7DOSO. Besides the record key, app
                // code and user id that undo also sends, it adds the user's organisation and
                // location.
                JSONObject dataset = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("type", "COMPLETE_HH7DOSO");
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataset.put("data", data);

                // The reply is handled exactly as in the undo task: empty means network failure,
                // and any thrown error becomes status "F".
                jsonResult = HttpClient.invoke(url, dataset.toString());
                if (jsonResult != null && !"".equals(jsonResult))
                {
                    jsonObject = new JSONObject(jsonResult);
                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                }
                else
                {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable all controls
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // The finally block below re-enables controls and clears running on every path,
            // including the early return for a detached fragment, so Complete becomes usable
            // again.
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                final EditText txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
                String sMessage = "";
                String sINFORMATION = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);
                if ("S".equals(epbReturnObject.status)) {
                    // success
                    String sSUCCESS = getString(R.string.string_message_success_doc_id);
                    // The success text is the prefix string followed by data.docId from the reply.
                    // If docId is absent, optString yields an empty string and only the prefix is
                    // shown; a missing data object throws into the catch.
                    sSUCCESS += ((JSONObject)epbReturnObject.object).getJSONObject("data").optString("docId", "");
                    sMessage = sSUCCESS;
                    // show success message
                    new AlertDialog.Builder(getActivity()).setTitle(sINFORMATION).setMessage(sMessage).setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaving the screen waits for the user to acknowledge the success
                            // dialog, and only then is this fragment popped.
                            getActivity().getFragmentManager().popBackStack();
                        }
                    }).create().show();
                }else{
                    // fail
                    sMessage = epbReturnObject.message;
                    // show fail message
                    new AlertDialog.Builder(getActivity()).setTitle(sINFORMATION).setMessage(sMessage).setIcon(R.drawable.info).setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After a failure notice the user stays on this screen and focus
                            // returns to the scan input.
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }).create().show();
                }
            }catch (Exception ex){
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // Exceptions while showing the result become a toast, and the input is looked up
                // again here because the earlier lookup is out of scope.
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // focus
                EditText txtInput_ex = (EditText)getActivity().findViewById(R.id.txtInput);
                if(txtInput_ex != null){
                    ControlUtil.editTextGetFocus(txtInput_ex);
                }
            }finally {
                // enable all controls
                setEnablement(true);
                // reset running status
                running = false;
            }
        }
    }

    /**
     * The AsyncTask to modify pick flag of the hand held 7 MAS bill.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /** the pick flag*/
        private final String sPICK_FLG;
        /** if true, click event on checkbox for status check.
         *  if false, the modify action will put focus on Input or quantity
         * According to the focus strategy. */
        private final boolean clickFlg;

        /**
         *
         * This constructor will assign the boolean pick flag and click flag for latter use.
         * @param blnCheckedStatus the boolean pick flag
         * @param clickFlg the click flag.
         */
        private ModifyPICK_FLGAsyncTask(boolean blnCheckedStatus, boolean clickFlg){
            // The checkbox or scan state is turned into the stored text flag: true gives "Y",
            // false gives "N".
            if(blnCheckedStatus){
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }
            this.clickFlg = clickFlg;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject;
            String jsonResult, status, message;
            JSONObject jsonObject;
            try {
                // Posts to the execute endpoint with a statement that bill.startModifyPICK_FLG
                // builds for the current line. That call happens on the background thread, before
                // the request.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // update the SQL
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject dataset = new JSONObject();
                JSONObject data = new JSONObject();
                // Only the statement is sent, wrapped as {"data":{"sql": ...}}, and the reply is
                // read like the other tasks.
                data.put("sql", sql);
                dataset.put("data", data);

                jsonResult = HttpClient.invoke(url, dataset.toString());
                if (jsonResult!=null && !"".equals(jsonResult)) {
                    jsonObject = new JSONObject(jsonResult);
                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable all controls
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            EditText txtSTK_QTY = null;
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // Even when detached, a successful update is still applied to the bill, so the
                // bill matches the server when the screen is shown again.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyPICK_FLG(bill.m_Line);
                    return;
                }

                txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                if ("S".equals(epbReturnObject.status))
                {
                    // The bill's local copy is updated only after the server reports "S". Its
                    // boolean result decides whether this counts as fully done or as a local
                    // failure.
                    boolean blnUI = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (blnUI)
                    {
                        // clear txtInput
                        txtInput.setText("");
                        // The focus rule matches modifyPICK_FLG's unchanged-flag case: quantity
                        // after an automatic pick in input mode, otherwise the scan input.
                        if(bSCAN_FLG == false && clickFlg == false){
                            // put focus on the quantity
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }else {
                            // put focus on txtInput
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }else {
                        // save remotely succeeds but UI failed
                        String sMessage_error = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage_error, Toast.LENGTH_LONG).show();
                        // focus on txtInput for the next PLU
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                else
                {
                    // On failure the screen is repainted from the bill. The checkbox and colours
                    // then show the bill's state rather than the user's unconfirmed click.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }catch (Exception ex){
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // Exceptions become a toast, and focus goes back to the input when it was found
                // before the failure.
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // focus
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally {
                // enable all controls
                setEnablement(true);
            }
        }
    }

    /**
     * The AsyncTask to modify remark of the PLU in the hand held 7 MAS bill.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /** the remark*/
        private final String remark;

        /**
         *
         * This constructor will assign the remark for latter use.
         * @param remark the remark
         */
        private ModifyRemarkAsyncTask(String remark){
            // Stores the remark text taken from the field when the task was created.
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject;
            String jsonResult, status, message;
            JSONObject jsonObject;
            try {
                // Posts the statement from bill.startModifyREMARK to the execute endpoint. The
                // bill's remark is changed only later, through completeModifyREMARK on success.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // update the SQL
                String sql = bill.startModifyREMARK(remark);
                JSONObject dataset = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                dataset.put("data", data);

                jsonResult = HttpClient.invoke(url, dataset.toString());
                if (jsonResult!=null && !"".equals(jsonResult)) {
                    jsonObject = new JSONObject(jsonResult);
                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable all controls
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtREMARK  = null;
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // A detached fragment still applies a successful save to the bill so it stays in
                // step with the server.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifyREMARK();
                    return;
                }

                txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
                if ("S".equals(epbReturnObject.status))
                {
                    // After a successful save the bill takes the new remark. If its update reports
                    // true the screen repaints and focus moves on to the next scan.
                    boolean blnUI =  bill.completeModifyREMARK();
                    if (blnUI)
                    {
                        showInfo(null);
                        // focus on txtInput for the next PLU
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    }else {
                        // save remotely succeed but UI failed
                        String sMessage_error = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage_error, Toast.LENGTH_LONG).show();
                        // focus on txtREMARK keep editing
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
                else
                {
                    // A failed save leaves the bill's remark as it was and keeps focus in the
                    // remark field so the user can retry.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }catch (Exception ex){
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // focus
                if(txtREMARK != null){
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }finally {
                // enable all controls
                setEnablement(true);
                // reset running status
                running = false;
            }
        }
    }

    /**
     * The AsyncTask to modify quantity of the PLU in the hand held 7 MAS bill.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /** the quantity*/
        private final BigDecimal qty;

        /**
         *
         * This constructor will assign the quantity for latter use.
         * @param qty the quantity
         */
        private ModifyQtyAsyncTask(BigDecimal qty){
            // Stores the validated, non-negative quantity within the allowed maximum, parsed by
            // modifySTK_QTY.
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject;
            String jsonResult, status, message;
            JSONObject jsonObject;
            try {
                // Posts the statement from bill.startModifySTK_QTY to the execute endpoint. The
                // bill's quantity changes only on success, through completeModifySTK_QTY.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // update SQL
                String sql = bill.startModifySTK_QTY(qty);
                JSONObject dataset = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                dataset.put("data", data);

                jsonResult = HttpClient.invoke(url, dataset.toString());
                if (jsonResult!=null && !"".equals(jsonResult)) {
                    jsonObject = new JSONObject(jsonResult);
                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable all controls
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtSTK_QTY = null;
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // As with the other edits, a successful reply is applied to the bill even when no
                // screen is attached.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status))
                        bill.completeModifySTK_QTY();
                    return;
                }

                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                if ("S".equals(epbReturnObject.status))
                {
                    // The repaint after success updates the quantity, totals and background
                    // colour. For example, a picked line changed to match its source quantity
                    // turns green.
                    boolean blnUI =  bill.completeModifySTK_QTY();
                    if (blnUI){
                        showInfo(null);
                        // focus on txtInput for the next PLU
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    }else {
                        // save remotely succeeds but UI failed
                        String sMessage_error = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage_error, Toast.LENGTH_LONG).show();
                        // focus on txtSTK_QTY keep editing
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
                else
                {
                    // On failure the field keeps the rejected value and focus, while the bill
                    // still holds the old quantity until a later success.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }catch (Exception ex){
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // focus
                if(txtSTK_QTY != null){
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }finally {
                // enable all controls
                setEnablement(true);
                // reset running status
                running = false;
            }
        }
    }

    /**
     * The AsyncTask to find the PLU in the hand held 7 MAS bill.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /** the PLU ID*/
        private final String pluId;

        /**
         *
         * This constructor will assign the PLU ID for latter use.
         * @param pluId the PLU ID
         */
        private FindPLUAsyncTask(String pluId){
            // Stores the trimmed code that did not match any line of the bill locally.
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject epbReturnObject;
            String jsonResult, status, message;
            JSONObject jsonObject;
            try {
                // Queries PLUMASALL through the getData endpoint for rows with this PLU id and
                // either the user's organisation or no organisation.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes are doubled inside both literals, so a code such as A'B is sent as
                // 'A''B'.
                String sql = "select * from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "'" + " or ORG_ID is null)" + " and PLU_ID = '" + pluId.replaceAll("'","''") + "'";
                JSONObject dataset = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                dataset.put("data", data);

                // The reply is wrapped in an EpbReturnObject like the other tasks; any error
                // becomes status "F".
                jsonResult = HttpClient.invoke(url, dataset.toString());
                if (jsonResult!=null && !"".equals(jsonResult)) {
                    jsonObject = new JSONObject(jsonResult);
                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable all controls
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput  = null;
            try {
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtInput  = (EditText)getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    // Rows come back under data.item; a reply missing either key throws and is
                    // reported by the catch below.
                    JSONArray jsonArray = ((JSONObject)epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                    // No row means the code is unknown to the server; the user is told and focus
                    // returns to the scan input.
                    if (jsonArray.length() < 1) {
                        String sMessage_Info = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), sMessage_Info, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // Only the first row is used, even when the query returns several, for
                        // example one for the user's organisation and one with no organisation.
                        JSONObject dto = jsonArray.getJSONObject(0);

                        // Missing keys become empty strings, so bill.findSTK always receives six
                        // non-null values.
                        String sSTK_ID = dto.optString("STK_ID", "");
                        String sSTKATTR1 = dto.optString("STKATTR1", "");
                        String sSTKATTR2 = dto.optString("STKATTR2", "");
                        String sSTKATTR3 = dto.optString("STKATTR3", "");
                        String sSTKATTR4 = dto.optString("STKATTR4", "");
                        String sSTKATTR5 = dto.optString("STKATTR5", "");

                        // find the stock
                        if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                            // The stock matched a line of the bill, so that line is shown and
                            // marked picked, exactly as for a local code match.
                            showInfo(null);
                            // pick flag check the box
                            modifyPICK_FLG(true, false);
                        }else {
                            // no match
                            String sMessage_Info = getString(R.string.string_message_no_match_item);
                            // The code exists on the server but its stock id and attributes match
                            // no line of this bill.
                            Toast.makeText(getActivity(), sMessage_Info, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
                else
                {
                    // A failed query shows the server or network message and focus returns to the
                    // scan input.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }catch (Exception ex){
                // dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // focus
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }finally {
                // enable all controls
                setEnablement(true);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the given Uri while the fragment is attached.
         */
        void onFragmentInteraction(Uri uri);
    }

}
