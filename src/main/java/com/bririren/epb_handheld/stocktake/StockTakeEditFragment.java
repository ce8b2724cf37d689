/*
 * Drives the editing of one stock-take bill on a handheld. The user picks a bin or zone, scans or
 * types a PLU, and the counted quantity of the current line is then replaced, increased or bumped,
 * depending on which radio mode is checked. Every lookup and write runs in an AsyncTask subclass
 * that posts JSON to an endpoint under the configured base URL. Many of those tasks send SQL text
 * built by the CStockTake bill, and only after a success status does the bill's matching complete
 * step update its in-memory lines and showInfo redraw the screen. State shared across handlers is
 * the bill, the current zoneId, the quantity mode and a running flag. That flag lets only one
 * quantity, delete, clear or complete action be in flight at a time. Views are found through the
 * activity on each call, so these handlers need the fragment's layout to be attached.
 */
package com.bririren.epb_handheld.stocktake;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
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
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise. The fragment swaps itself for lookup and detail fragments in the
 * stockTakeActivityRelativeLayout container and adds each swap to the back stack, so Back returns
 * here and onCreateView rebuilds the screen.
 */
public class StockTakeEditFragment extends Fragment implements View.OnClickListener, LovInterface {
    
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * "Y" puts the screen into bin mode. The zone button opens a bin lookup, the zone labels read
     * as bin, entered ids are checked against warehouse bins, and findPLU refuses a code until a
     * bin id is filled in. The default is "N", and the value survives recreation through the saved
     * state bundle.
     */
    public String sBINCONT = "N";
    /**
     * When "Y", and only if sBINCONT is not "Y", the zone button and the zone field look up and
     * validate zone ids instead of bins. When both flags are "Y", the bin branch wins everywhere
     * it is tested.
     */
    public String sINPUTZONE = "N";
    
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which the whole bill is saved and read back. putSerializable requires
     * CStockTake to be Serializable.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * Quantity input modes. MODIFY replaces the current line's count with the typed value, ADD
     * adds the typed amount to it, and PLUS adds the scanned item's quantity on every scan. The
     * same values are passed to ModifyQtyAsyncTask so that its reply knows which field to refocus.
     */
    private static final int MODIFY_QTY = 1;
    private static final int ADD_QTY = 2;
    private static final int PLUS_QTY = 3;

    private String mParam1;
    private String mParam2;
    
    private EpbApplication epbApplication;    
    /**
     * Guard set before a quantity change, delete, clear or complete starts. It is cleared on each
     * early return, on No or cancel in a confirm dialog, and in the finally block of the task that
     * the action started. While it is true, those entry points return at once, so a repeated Enter
     * press does not send a second request.
     */
    private boolean running = false;    
    private OnFragmentInteractionListener mListener;    
    /**
     * The stock take being edited. It holds the line list m_Line_List, the current line m_Line and
     * the running total dTAKE_QTY_TOTAL. The same instance is handed to the detail fragment and
     * read by the lookup tasks.
     */
    private CStockTake bill;
    /**
     * The default is ADD, so a freshly created fragment starts with the add radio checked. The
     * value is not written to the saved state, so a recreated instance starts in ADD again.
     */
    private int qtyType = ADD_QTY;
    
    /**
     * Bin or zone id applied to lines created from scans. findPLU reloads it from the zone field
     * on every scan, and a successful FindAsyncTask lookup or onLovComplete can also set it.
     * showInfo writes it back into the field whenever the screen is redrawn.
     */
    private String zoneId = "";

    /**
     * Creates a new instance of this fragment bound to the given application and bill.
     *
     * @param epbApplication the application.
     * @param bill the stock take bill.
     * @return A new instance of fragment StockTakeEditFragment.
     */
    public static StockTakeEditFragment newInstance(EpbApplication epbApplication, CStockTake bill) {
        StockTakeEditFragment fragment = new StockTakeEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The application and the bill are set as plain fields and not put into the arguments
        // bundle. After the system recreates the fragment, only onCreate's saved-state read
        // restores the bill, and the application is taken from the activity instead.
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    public StockTakeEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the bill, both mode flags and the zone id come back from the bundle
        // written by onSaveInstanceState. On first creation, the values already set by newInstance
        // or by the caller are kept.
        if(savedInstanceState != null) {
            bill = (CStockTake)savedInstanceState.getSerializable(KEY_BILL);
            sBINCONT = savedInstanceState.getString("BINCONT", sBINCONT);
            sINPUTZONE = savedInstanceState.getString("INPUTZONE", sINPUTZONE);
            zoneId = savedInstanceState.getString("ZONE_ID", zoneId);
        }
        // Applies when the system built the fragment through the empty constructor, so newInstance
        // never assigned the application.
        if(epbApplication == null) {
            epbApplication = (EpbApplication)getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.stocktake_fragment_edit, container, false);
        
        RadioButton rdbModifyQty = (RadioButton)view.findViewById(R.id.rdbModifyQTY);
        rdbModifyQty.setOnClickListener(this);
        RadioButton rdbAddQty = (RadioButton)view.findViewById(R.id.rdbAddQTY);
        rdbAddQty.setOnClickListener(this);
        RadioButton rdbPlusQty = (RadioButton)view.findViewById(R.id.rdbPlusQTY);
        rdbPlusQty.setOnClickListener(this);
        
        // All three radios are cleared first, and then exactly one is checked to match qtyType.
        // This keeps the mode when the view is rebuilt after returning from a lookup or detail
        // screen. For example, PLUS_QTY checks only rdbPlusQty. Later handlers read isChecked() on
        // the radios rather than qtyType.
        rdbModifyQty.setChecked(false);
        rdbAddQty.setChecked(false);
        rdbPlusQty.setChecked(false);
        
        if(qtyType == MODIFY_QTY){
            rdbModifyQty.setChecked(true);
            rdbAddQty.setChecked(false);
            rdbPlusQty.setChecked(false);
        } else if(qtyType == ADD_QTY){
            rdbModifyQty.setChecked(false);
            rdbAddQty.setChecked(true);
            rdbPlusQty.setChecked(false);
        }
        if(qtyType == PLUS_QTY){
            rdbModifyQty.setChecked(false);
            rdbAddQty.setChecked(false);
            rdbPlusQty.setChecked(true);
        }
        
        // The zone field is validated through findBinZoneName on three triggers: a soft-keyboard
        // action, a hardware Enter key, and losing focus. Each trigger trims the text and skips
        // empty text, so clearing the field never starts a lookup.
        final EditText txtZONE_ID = (EditText)view.findViewById(R.id.txtZONE_ID);
        txtZONE_ID.setSelectAllOnFocus(true);
        txtZONE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards report Send or Done through actionId with event null, which is
                // why event is null-checked before the Enter test. Returning true consumes the
                // action, so focus does not jump to the next view before the lookup moves it.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("A()", "findBinZoneName()");
                    final String value = txtZONE_ID.getText().toString().trim();
                    if(!"".equals(value)) {
                        findBinZoneName(value);
                    }
                    return true;
                }
                return false;
            }
        });
        // Catches Enter from hardware keys or scanners that do not raise an editor action. Only
        // ACTION_UP triggers a lookup, so the key's down event does not also start one. If two
        // triggers fire for one press, the second lookup cancels the first through
        // findZoneAsyncTask.
        txtZONE_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "findBinZoneName()");
                    final String value = txtZONE_ID.getText().toString().trim();
                    if(!"".equals(value)) {
                        findBinZoneName(value);
                    }
                    return true;
                }
                return false;
            }
        });
        txtZONE_ID.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }
        });
        // Leaving the field also validates its text, so an id typed and then tapped away from is
        // still checked against the server.
        txtZONE_ID.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final String value = txtZONE_ID.getText().toString().trim();
                    if(!"".equals(value)) {
                        findBinZoneName(value);
                    }
                }
            }
        });
        ((Button)view.findViewById(R.id.btnZONE)).setOnClickListener(this);
        
        final EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        // In bin mode with an empty zone field, focus starts on the zone field, because findPLU
        // rejects codes until a bin is given. Otherwise focus starts on the PLU input. This test
        // reads the freshly inflated field, before the setText that showInfo posts puts zoneId
        // back.
        if("Y".equals(sBINCONT)) {
            if("".equals(txtZONE_ID.getText().toString())) {
                ControlUtil.editTextGetFocus(txtZONE_ID);
            } else {
                ControlUtil.editTextGetFocus(txtInput);
            }
        } else {
            ControlUtil.editTextGetFocus(txtInput);
        }
        // Enter on the PLU input runs findPLU, which either updates a line already in the bill or
        // asks the server about the code.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("A()", "findPLU()");
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "findPLU()");
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        
        // These fields only display the current line. showInfo fills them, and they are disabled
        // for direct editing.
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtPLU_ID), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTK_ID), false);
        final EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // Enter in the count field runs modifyTAKE_QTY, which validates the text and sends it as
        // the line's new absolute count.
        final EditText txtTAKE_QTY = (EditText)view.findViewById(R.id.txtTAKE_QTY);
        txtTAKE_QTY.setSelectAllOnFocus(true);
        txtTAKE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("A()", "modifyTAKE_QTY()");
                    modifyTAKE_QTY();
                    return true;
                }
                return false;
            }
        });
        txtTAKE_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "modifyTAKE_QTY()");
                    modifyTAKE_QTY();
                    return true;
                }
                return false;
            }
        });
        
        // Enter in the add field runs modifyTAKE_QTY_ADD, which adds the typed amount to the
        // current count before sending it.
        final EditText txtTAKE_QTY_ADD = (EditText)view.findViewById(R.id.txtTAKE_QTY_ADD);
        txtTAKE_QTY_ADD.setSelectAllOnFocus(true);
        txtTAKE_QTY_ADD.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("A()", "modifyTAKE_QTY_ADD()");
                    modifyTAKE_QTY_ADD();
                    return true;
                }
                return false;
            }
        });
        txtTAKE_QTY_ADD.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "modifyTAKE_QTY_ADD()");
                    modifyTAKE_QTY_ADD();
                    return true;
                }
                return false;
            }
        });
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtZONE_ID2), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtLIST_PRICE), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTKATTR1), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTKATTR2), false);
        
        ((Button)view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnLast)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnDelete)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnClear)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnDetail)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnStockEnquiry)).setOnClickListener(this);
        
        //for bin zone
        TextView lblZONE_ID = (TextView)view.findViewById(R.id.lblZONE_ID);
        TextView lblZONE_ID2 = (TextView)view.findViewById(R.id.lblZONE_ID2);
        // Only "N" shows zone wording. Any other value of sBINCONT shows bin wording, and the
        // second label uses a literal instead of a string resource.
        if("N".equals(sBINCONT)) {
            lblZONE_ID.setText(getString(R.string.string_zone));
            lblZONE_ID2.setText(getString(R.string.string_zone));
        } else {
            lblZONE_ID.setText(getString(R.string.string_bin));
            lblZONE_ID2.setText("Bin");
        }
        
        // The new view is passed in because getActivity().findViewById cannot see this layout
        // until it has been attached.
        showInfo(view);
       
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same four values that onCreate reads back. The quantity mode and the text
        // typed into the input fields are not included.
        outState.putSerializable(KEY_BILL, bill);
        outState.putString("BINCONT", sBINCONT);
        outState.putString("INPUTZONE", sINPUTZONE);
        outState.putString("ZONE_ID", zoneId);
    }

    /**
     * Forwards the URI to the host only while the fragment is attached, because mListener is null
     * before onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host activity cannot receive interaction callbacks.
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
    
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnZONE:
            // Bin mode takes priority over zone mode, and when neither flag is "Y" the button does
            // nothing. The lookup fragment gets this fragment as its LovInterface and the bill's
            // store id as whId. Its choice comes back through onLovComplete, and the transaction
            // is added to the back stack so that closing the lookup rebuilds this screen.
            if("Y".equals(sBINCONT)) {
                final LovFragment fragment1 = LovFragment.newInstance(StockTakeEditFragment.this, epbApplication, "ZONE", "BIN", "");
                fragment1.whId = bill.sSTORE_ID;
                FragmentTransaction transaction1 = getActivity().getFragmentManager().beginTransaction();
                transaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction1.replace(R.id.stockTakeActivityRelativeLayout, fragment1, "lovFragment");
                transaction1.addToBackStack(null);
                transaction1.commit();
            }else if("Y".equals(sINPUTZONE)) {
                final LovFragment fragment1 = LovFragment.newInstance(StockTakeEditFragment.this, epbApplication, "ZONE", "ZONE", "");
                fragment1.whId = bill.sSTORE_ID;
                FragmentTransaction transaction1 = getActivity().getFragmentManager().beginTransaction();
                transaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction1.replace(R.id.stockTakeActivityRelativeLayout, fragment1, "lovFragment");
                transaction1.addToBackStack(null);
                transaction1.commit();
            }
            break;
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
        case R.id.btnComplete:
            complete();
            break;
        case R.id.btnDelete:
            delete();
            break;
        case R.id.btnClear:
            clear();
            break;
        case R.id.btnDetail:        
            detail();
            break;
        case R.id.rdbModifyQTY:        
            qtyType = MODIFY_QTY;
            break;
        case R.id.rdbAddQTY:        
            qtyType = ADD_QTY;
            break;
        case R.id.rdbPlusQTY:        
            qtyType = PLUS_QTY;
            break;
        case R.id.btnStockEnquiry:
            // Needs a non-empty line list and a non-empty PLU on the current line. In that case
            // the PLU id is passed to StockEnquiryActivity under the extra key it reads.
            if(bill!=null&&bill.m_Line_List.size()>0){
                if(!"".equals(bill.m_Line.sPLU_ID)){
                    final Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                    intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                    getActivity().startActivity(intent);
                }
            }
            break;
        }
    }
    
    @Override
    public void onLovComplete(final String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        // Only a pick whose source is "ZONE" is used. The id is stored without a FindAsyncTask
        // check, and the field shows it once the view is rebuilt and showInfo's posted setText
        // runs.
        if("ZONE".equals(source)){
            zoneId = id;
        }
    }
    
    private void back() {
        // Pops the top back-stack entry, which returns to the screen that opened this fragment.
        getActivity().getFragmentManager().popBackStack();
    }
    
    /**
     * The four navigation methods leave cursor movement to the bill and then redraw.
     * showInfo(null) looks the views up through the activity, which works because the view is
     * already attached when a button is clicked.
     */
    private void first() {
        if (bill != null) {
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
        // Passes the same bill instance, so the detail screen and this screen read one shared line
        // list. When the detail screen is popped, onCreateView runs again and redraws from the
        // bill.
        final StockTakeDetailFragment fragment = StockTakeDetailFragment.newInstance(epbApplication, bill);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.stockTakeActivityRelativeLayout, fragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * Redraws the screen from bill.m_Line. Every field is blanked first, so a null current line
     * leaves them empty, and they are filled only when a line exists. The views come from the view
     * argument during onCreateView and from the activity otherwise, so callers passing null need
     * the layout attached.
     */
    private void showInfo(View view) {
        final TextView lblIndex;
        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtTAKE_QTY;
        final EditText txtZONE_ID;
        final EditText txtZONE_ID2;
        final EditText txtLIST_PRICE;
        final EditText txtUOM_ID;
        final EditText txtSTKATTR1;
        final EditText txtSTKATTR2;
        if(view != null) {
            lblIndex = (TextView)view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText)view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)view.findViewById(R.id.txtNAME);
            txtTAKE_QTY = (EditText)view.findViewById(R.id.txtTAKE_QTY);
            txtZONE_ID = (EditText)view.findViewById(R.id.txtZONE_ID);
            txtZONE_ID2 = (EditText)view.findViewById(R.id.txtZONE_ID2);
            txtLIST_PRICE = (EditText)view.findViewById(R.id.txtLIST_PRICE);
            txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
            txtSTKATTR1 = (EditText)view.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText)view.findViewById(R.id.txtSTKATTR2);
        } else {
            lblIndex = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText)getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
            txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
            txtZONE_ID2 = (EditText)getActivity().findViewById(R.id.txtZONE_ID2);
            txtLIST_PRICE = (EditText)getActivity().findViewById(R.id.txtLIST_PRICE);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtSTKATTR1 = (EditText)getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText)getActivity().findViewById(R.id.txtSTKATTR2);
        }
        lblIndex.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtTAKE_QTY.setText("");
        txtUOM_ID.setText("");
        txtLIST_PRICE.setText("");
        // The zone field is not blanked like the others but restored from zoneId, so the chosen
        // bin or zone carries over from one scanned item to the next. The write is posted to run
        // after the current message, which lets it land after the freshly inflated view is set up.
        txtZONE_ID.post(new Runnable() {
            @Override
            public void run() {
                txtZONE_ID.setText(zoneId);
            }
        });
        txtZONE_ID2.setText("");
        txtUOM_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        
        if(bill != null){
            // The label reads position/count/total. For example, with the current line third of 10
            // and a total of 42 it shows "3/10/42". indexOf returns -1 when m_Line is null or not
            // in the list, which gives "0/10/42".
            lblIndex.setText(String.valueOf(bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + String.valueOf(bill.m_Line_List.size()) + "/" + bill.dTAKE_QTY_TOTAL.toString());
        }
        if(bill != null&&bill.m_Line != null){
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtNAME.setText(bill.m_Line.sNAME);
            txtTAKE_QTY.setText(bill.m_Line.dTAKE_QTY.toString());
            // The BigDecimal price is formatted to two decimals using the default locale. For
            // example, 12.5 becomes "12.50".
            txtLIST_PRICE.setText(String.format("%.2f",bill.m_Line.dLIST_PRICE));
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
            // This second zone field shows the zone stored on the current line, which can differ
            // from the zone currently typed in the upper field.
            txtZONE_ID2.setText(bill.m_Line.sZONE_ID);
            txtSTKATTR1.setText(bill.m_Line.sSTKATTR1);
            txtSTKATTR2.setText(bill.m_Line.sSTKATTR2);
        }
    }
    
    /**
     * Handles one entered or scanned code. An empty entry only moves focus, a code found in the
     * local bill is updated without a network call, and any other code is sent to the server
     * through FindPLUAsyncTask. The quantity step that follows depends on which radio is checked.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            final EditText txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
            final EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
            final EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
            final RadioButton rdbModifyQty = (RadioButton)getActivity().findViewById(R.id.rdbModifyQTY);
            final RadioButton rdbAddQty = (RadioButton)getActivity().findViewById(R.id.rdbAddQTY);
            final RadioButton rdbPlusQty = (RadioButton)getActivity().findViewById(R.id.rdbPlusQTY);
            String value = txtInput.getText().toString();
            // zoneId is reloaded from the field on every scan, so text in the zone field is used
            // even if no lookup has confirmed it.
            zoneId = txtZONE_ID.getText().toString();
            value = value.trim();
            if ("".equals(value)) {
                // An empty Enter with a current line jumps to the quantity field of the active
                // mode: the count field for modify, the add field for add. In PLUS mode, or with
                // no current line, focus stays on the input.
                if (bill.m_Line != null){
                    if(rdbModifyQty.isChecked()){
                        ControlUtil.editTextGetFocus(txtTAKE_QTY);
                    }else if(rdbAddQty.isChecked()){
                        ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                    }else{
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }else{
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            else {
                //if mandator input BIN or ZONE, check here
                if("Y".equals(sBINCONT)&&"".equals(zoneId)){
                    final String message = getString(R.string.string_message_input_bin_id);
                    MessageUtil.showInfoMessage(getActivity(),message,txtZONE_ID);
                    return;
                }
                // When the bill's findPLU returns true, the code is handled locally and showInfo
                // redraws the bill's current line. Modify and add clear the input and move to the
                // quantity field, waiting for the user to type a number.
                if(bill.findPLU(zoneId, value)) {
                    showInfo(null);
                    // 輸入模式為  “修改”
                    if(rdbModifyQty.isChecked()) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtTAKE_QTY);
                    }else if(rdbAddQty.isChecked()){
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                    }
                    // 輸入模式為  “材行 + 1”
                    else{
                        // In PLUS mode the input keeps its text, and select-all on focus lets the
                        // next scan overwrite it. One unit is added at once. The call returns
                        // without effect if another update is still running.
                        ControlUtil.editTextGetFocus(txtInput);
                        modifyTAKE_QTY_PLUS(BigDecimal.ONE);
                    }
                } else {
                    // A lookup still pending is cancelled before the new one starts. A cancelled
                    // AsyncTask gets onCancelled instead of onPostExecute, so only the newest
                    // reply acts on the screen.
                    if (findPLUAsyncTask != null) {
                        findPLUAsyncTask.cancel(true);
                    }
                    findPLUAsyncTask = new FindPLUAsyncTask(zoneId, bill.sTAKE_ID, value);
                    findPLUAsyncTask.execute();
                }
            }
        }
        catch (Exception ex) {
            // Any exception, for example from a null bill or a missing view, is shown as a toast
            // and focus leaves the input.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }
    
    /**
     * Validates the count field and sends it as the line's new absolute count. The checks run in
     * order: empty, too many characters, not a number, negative, above QTY_MAX_VALUE, and
     * unchanged. Each failure releases the running guard before returning, so the next Enter is
     * accepted.
     */
    private void modifyTAKE_QTY() {
        if(running) { return; }
        running = true;
        EditText txtInput = null;
        EditText txtTAKE_QTY = null;
        txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
        // With no lines there is nothing to change, and focus returns to the PLU input. Later
        // steps read bill.m_Line without a null check, so they rely on a non-empty list having a
        // current line.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // check input
        String value = txtTAKE_QTY.getText().toString();
        value = value.trim();
        if ("".equals(value)) {
            final String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(),message,txtTAKE_QTY);
            running = false;
            return;
        }
        // The length is tested before parsing, so an overly long string is rejected before any
        // BigDecimal is built from it.
        if (value.length() >= EpbConstant.QTY_MAX_LENGTH) {
            final String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(),message,txtTAKE_QTY);
            running = false;
            return;
        }
        BigDecimal value2 = BigDecimal.ZERO;
        try {
            value2 = new BigDecimal(value);
        }
        catch (Exception ex) {
            final String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(),message,txtTAKE_QTY);
            running = false;
            return;
        }
        // Only negative values are rejected here, so zero is accepted and sets the line's count to
        // nothing.
        if (value2.compareTo(BigDecimal.ZERO) < 0) {
            final String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(),message,txtTAKE_QTY);
            running = false;
            return;
        }
        if (value2.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            final String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(),message,txtTAKE_QTY);
            running = false;
            return;
        }
        // compareTo ignores scale. For example, a current count of 5 and a typed "5.00" compare
        // equal, so no request is sent and focus just returns to the input.
        if (bill.m_Line.dTAKE_QTY.compareTo(value2) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        if(modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // The validated value itself is sent, because in modify mode the typed number is the new
        // count.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(MODIFY_QTY, value2);
        modifyQtyAsyncTask.execute();
    }
    
    /**
     * Adds the typed amount to the current line's count. Unlike modify mode, an empty field just
     * returns focus to the input, and an amount of zero clears the field without a request. Errors
     * are shown in dialogs whose OK button puts focus back on the add field for correction.
     */
    private void modifyTAKE_QTY_ADD() {
        if(running) { return; }
        running = true;
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // check input
        final String value = txtTAKE_QTY_ADD.getText().toString().trim();
        if ("".equals(value)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        final String title = getString(R.string.string_information);
        final String ok = getString(R.string.string_ok);
        // The length and QTY_MAX_VALUE checks apply to the typed amount, not to the count after
        // adding.
        if (value.length() >= EpbConstant.QTY_MAX_LENGTH) {
            final String message = getString(R.string.string_message_number_too_large);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                        }
                    })
                    .create()
                    .show();
            running = false;
            return;
        }
        BigDecimal value2 = BigDecimal.ZERO;
        try {
            value2 = new BigDecimal(value);
        }
        catch (Exception ex) {
            final String message = getString(R.string.string_message_correct_number);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                        }
                    })
                    .create()
                    .show();
            running = false;
            return;
        }
        // Zero adds nothing, so the request is skipped. A negative amount passes this check and
        // lowers the count, for example 7 + (-2) = 5.
        if (BigDecimal.ZERO.compareTo(value2) == 0) {
            txtTAKE_QTY_ADD.setText("");
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        if (value2.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            final String message = getString(R.string.string_message_number_too_large);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                        }
                    })
                    .create()
                    .show();
            running = false;
            return;
        }
        if(modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // The server receives the resulting absolute count, not the increment. For example, a
        // current count of 7 and a typed 3 sends 10.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(ADD_QTY, bill.m_Line.dTAKE_QTY.add(value2));
        modifyQtyAsyncTask.execute();
    }
    
    /**
     * Adds value to the current line's count with no validation. It is reached from PLUS mode
     * after a scan hit: with 1 for a local match, or with the server's QTY for a stock match.
     */
    private void modifyTAKE_QTY_PLUS(final BigDecimal value) {
        if(running) { return; }
        running = true;
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        if(modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        // As in the other modes, the absolute sum is sent. For example, 3 + 1 sends 4.
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(PLUS_QTY, bill.m_Line.dTAKE_QTY.add(value));
        modifyQtyAsyncTask.execute();
    }
    
    private void complete() {
        if(running) { return; }
        running = true;
        final String title = getString(R.string.string_information);
        final String ok = getString(R.string.string_ok);
        // fCompleteCheck is a local check on the bill. Only result 1 stops here, and every other
        // value goes on to the confirmation dialog.
        final int result = bill.fCompleteCheck();
        // 1: no item to complete
        if (result == 1) {
            final String message = getString(R.string.string_message_no_item);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create()
                    .show();
            // Nothing is sent in this case, so the guard is released right away.
            running = false;
            return;
        }
        else {
            String message = "";
            if (result == 0) {
                message = getString(R.string.string_message_want_complete);
            }
            else {
                message = getString(R.string.string_message_want_complete);
            }
            final String yes = getString(R.string.string_yes);
            final String no = getString(R.string.string_no);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        // Yes leaves running set. It is released in the finally block of
                        // CompleteAsyncTask once the server answers.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(completeAsyncTask != null) {
                                completeAsyncTask.cancel(true);
                            }
                            completeAsyncTask = new CompleteAsyncTask(bill);
                            completeAsyncTask.execute();
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            running = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            running = false;
                        }
                    })
                    .create()
                    .show();
        }
    }
    
    private void delete() {
        // Needs a current line to delete. This is tested before the guard is taken, so returning
        // here does not leave running set.
        if (bill.m_Line == null) { return; }
        if(running) { return; }
        running = true;
        final String title = getString(R.string.string_information);
        final String message = getString(R.string.string_message_want_delete);
        final String yes = getString(R.string.string_yes);
        final String no = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    // The delete request uses the bill's current line at the time the task runs.
                    // The guard stays set until DeleteAsyncTask finishes.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss(); 
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create()
                .show();
    }
    
    private void clear() {
        // An empty bill has nothing to clear, so no dialog is shown and the guard is not taken.
        if (bill.m_Line_List.size() <= 0) { return; }
        if(running) { return; }
        running = true;
        final String title = getString(R.string.string_information);
        final String message = getString(R.string.string_message_want_clear);
        final String yes = getString(R.string.string_yes);
        final String no = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    // The guard stays set until ClearAsyncTask finishes, and the bill is changed
                    // only if the server reports success.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss(); 
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create()
                .show();
    }
    
    /**
     * Shows the given text in a StringFragment, pushed onto the back stack so Back returns here.
     */
    private void showString(final String message) {
        final StringFragment fragment = StringFragment.newInstance(epbApplication, message);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.invtrn1ActivityRelativeLayout, fragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * Picks how an entered zone id is checked: against warehouse bins in bin mode, against zones
     * when zone input is on, and not at all otherwise. In the last case focus simply moves on to
     * the PLU input, and findPLU later uses the field text as entered.
     */
    private void findBinZoneName(String value) {
        if("Y".equals(sBINCONT)){
            if (findZoneAsyncTask != null) {
                findZoneAsyncTask.cancel(true);
            }
            findZoneAsyncTask = new FindAsyncTask(value, "BIN");
            findZoneAsyncTask.execute();
        }else if("Y".equals(sINPUTZONE)){
            if (findZoneAsyncTask != null) {
                findZoneAsyncTask.cancel(true);
            }
            findZoneAsyncTask = new FindAsyncTask(value, "ZONE");
            findZoneAsyncTask.execute();
        } else {
            final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            ControlUtil.editTextGetFocus(txtInput);
        }
    }
    
    private void setEnablement(final boolean b) {
    }
    
    /**
     * One handle per kind of task, so that starting a request of one kind cancels the pending
     * request of the same kind. Tasks of different kinds are never cancelled against each other.
     */
    private FindAsyncTask findZoneAsyncTask = null;
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Sends an undo request for the user to the completeHH7 endpoint with type UNDO_HH7MAS. On
     * success it shows a toast and pops this screen off the back stack. On failure it shows the
     * message and redraws.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final CStockTake bill;
        private UndoAsyncTask(final CStockTake bill) {
            this.bill = bill;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("type", "UNDO_HH7MAS");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", data);
                final String s = HttpClient.invoke(url, json.toString());
                // The same reply handling appears in most tasks below. An empty or null reply
                // becomes status "F" with the no-network message. Any throwable becomes "F" with
                // its own message. Otherwise status and message are read from the reply, and the
                // whole JSON object is kept for onPostExecute.
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    // getString throws if the reply lacks the key. The throwable is caught below
                    // and turned into a failure, so a malformed reply never reaches onPostExecute
                    // as success.
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                }
                else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            }
            catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // getActivity() is null if the fragment was detached while the request ran. The
                // progress dialog is dismissed before this test so it does not stay on screen
                // either way.
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if ("S".equals(result.status)) {
                    final String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                }
                else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                if(txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }
    
    /**
     * Completes the stock take on the server. The header ids and the current line's REC_KEY are
     * sent to stockTakeComplete, and a success leaves the screen once the user confirms. The bill
     * is captured when the task is built, at the moment Yes is pressed in complete().
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final CStockTake bill;
        private CompleteAsyncTask(final CStockTake bill) {
            this.bill = bill;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "stockTakeComplete";
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("orgId", bill.sORG_ID);
                // JSON keys are case-sensitive, so "LocId" here and "locId" in FindPLUAsyncTask
                // are different keys.
                data.put("LocId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("takeId", bill.sTAKE_ID);
                data.put("empId", bill.sEMP_ID);
                data.put("storeId", bill.sSTORE_ID);
                // bill.m_Line must be non-null here. A null current line throws, and the throwable
                // is returned as status "F" like any other failure.
                data.put("recKeyRef", bill.m_Line.sREC_KEY);
                json.put("data", data);
                final String s = HttpClient.invoke(url, json.toString());
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                }
                else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            }
            catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                // On success an information dialog is shown, and its OK button pops this fragment.
                // A failure shows the server's message, and OK returns focus to the PLU input.
                if ("S".equals(result.status)) {
                    final JSONObject o = (JSONObject)result.object;
                    final String title = getString(R.string.string_information);
                    final String ok = getString(R.string.string_ok);
                    final String message = getString(R.string.string_success);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    final String title = getString(R.string.string_information);
                    final String ok = getString(R.string.string_ok);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if(txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
                // The finally block also runs after the early return for a detached fragment, so
                // the guard is always released and complete can be tried again after a failure.
                running = false;
            }
        }
    }
    
    /**
     * Two-phase clear. The bill builds the SQL with startClear, which runs on the worker thread,
     * and the statement goes to the execute endpoint. Only when the server answers "S" does
     * completeClear apply the change to the local lines. If completeClear returns false, a failure
     * toast is shown while the server has already executed the statement.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startClear();
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                json.put("data", data);
                final String s = HttpClient.invoke(url, json.toString());                
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                } else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            } catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if ("S".equals(result.status)) {
                    // showInfo redraws from whatever line the bill keeps as current after
                    // clearing. With an empty bill the index label shows "0/0/" followed by the
                    // total.
                    if (bill.completeClear()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    else {
                        final String message = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                if(txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Deletes the current line with the same two phases as clear: startDelete builds the
     * statement, and completeDelete updates the local list only after the server reports success.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startDelete();
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                json.put("data", data);
                final String s = HttpClient.invoke(url, json.toString());
                
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                }
                else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            }
            catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if ("S".equals(result.status)) {
                    // After a successful delete, the bill decides the new current line and
                    // showInfo redraws it, with the index label showing the shorter count.
                    if (bill.completeDelete()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    else {
                        final String message = getString(R.string.string_message_delete_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                if(txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Sends a new absolute count for the current line. type tells the reply which field should
     * take focus next, and qty is the count to store. All three quantity modes end here.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final int type;
        private final BigDecimal qty;
        private ModifyQtyAsyncTask(final int type, final BigDecimal qty) {
            this.type = type;
            this.qty = qty;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds the statement for qty on the worker thread. It is told to commit
                // the change locally through completeModifyTAKE_QTY only after a success status.
                final String sql = bill.startModifyTAKE_QTY(qty);
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                json.put("data", data);
                final String s = HttpClient.invoke(url, json.toString());
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                }
                else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            }
            catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            EditText txtTAKE_QTY = null;
            EditText txtTAKE_QTY_ADD = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
                txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
                if ("S".equals(result.status)) {
                    // After a successful save, focus goes back to the PLU input for the next scan.
                    // When the save fails, focus goes to the field of the mode that started it, so
                    // the user can retry the same entry.
                    if (bill.completeModifyTAKE_QTY()) {
                        showInfo(null);
                        // 輸入模式為  “修改”
                        if (type == MODIFY_QTY) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                        // 輸入模式為  “增加”
                        else if(type == ADD_QTY) {
                            // The add field is cleared so the next item starts without a leftover
                            // amount. In modify mode the new count stays visible in its own field.
                            txtTAKE_QTY_ADD.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                        // 輸入模式為  “材行 + 1”
                        else {
                            // In PLUS mode the scanned code was left in the input by findPLU and
                            // is cleared only now that the count has been saved.
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                    else {
                        final String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        // 輸入模式為  “修改”
                        if (type == MODIFY_QTY) {
                            ControlUtil.editTextGetFocus(txtTAKE_QTY);
                        }
                        // 輸入模式為  “增加”
                        else if(type == ADD_QTY) {
                            ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                        }
                        // 輸入模式為  “材行 + 1”
                        else {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // 輸入模式為  “修改”
                    if (type == MODIFY_QTY) {
                        ControlUtil.editTextGetFocus(txtTAKE_QTY);
                    }
                    // 輸入模式為  “增加”
                    else if(type == ADD_QTY) {
                        ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                    }
                    // 輸入模式為  “材行 + 1”
                    else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                // 輸入模式為  “修改”
                if (type == MODIFY_QTY) {
                    if(txtTAKE_QTY != null) {
                        ControlUtil.editTextGetFocus(txtTAKE_QTY);
                    }
                }
                // 輸入模式為  “增加”
                else if(type == ADD_QTY) {
                    if(txtTAKE_QTY_ADD != null) {
                        ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                    }
                }
                // 輸入模式為  “材行 + 1”
                else {
                    if(txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }
    
    /**
     * Saves a line for an item the bill did not have yet. The line's JSON goes to
     * newItemStockTake, and the REC_KEY from the reply is stored on the line before it is added to
     * the bill. The line's starting count was already set by FindPLUAsyncTask. This task does not
     * take or release the running guard.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final CStockTakeLine line;
        private NewItemAsyncTask(final CStockTakeLine line) {
            this.line = line;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "newItemStockTake";
                final JSONObject json = CStockTakeLine.getItemJson(line);
                final JSONObject data = new JSONObject();
                data.put("line", json);
                final JSONObject json2 = new JSONObject();
                json2.put("data", data);
                final String s = HttpClient.invoke(url, json2.toString());
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                }
                else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            }
            catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                final EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
                final RadioButton rdbModifyQty = (RadioButton)getActivity().findViewById(R.id.rdbModifyQTY);
                final RadioButton rdbAddQty = (RadioButton)getActivity().findViewById(R.id.rdbAddQTY);
                final EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
                if ("S".equals(result.status)) {
                    final JSONObject data = (JSONObject)result.object;
                    // A reply without data.REC_KEY throws here, so the line is never added, and
                    // the catch shows the error.
                    this.line.sREC_KEY = EpbFunction.getString(data.getJSONObject("data").getString("REC_KEY"));
                    bill.fDetail_AddToList(this.line);
                    showInfo(null);
                    txtInput.setText("");
                    // 輸入模式為  “修改”
                    if(rdbModifyQty.isChecked()){
                        ControlUtil.editTextGetFocus(txtTAKE_QTY);
                    }
                    // 輸入模式為  “增加”
                    else if(rdbAddQty.isChecked()){
                        ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                    }
                    // 輸入模式為  “材行 + 1”
                    else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                else{
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                if(txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server about a code the local bill did not match. Depending on FIND_FLG and on
     * whether the stock item is already counted, it reports the code as not found or excluded,
     * updates an existing line, or creates a new one. The zone is copied into the task when it
     * starts, so a zone change while the request runs does not affect the new line.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String zoneId;
        private final String takeId;
        private final String pluId;
        private FindPLUAsyncTask(final String zoneId, final String takeId, final String pluId) {
            this.pluId = pluId;
            this.takeId = takeId;
            this.zoneId = zoneId;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "stockTakeFindPlu";
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("takeId", takeId);
                data.put("pluId", pluId);
                json.put("data", data);
                final String s = HttpClient.invoke(url, json.toString());
                if (s != null && !"".equals(s)) {
                    final JSONObject o1 = new JSONObject(s);
                    final String status = EpbFunction.getString(o1.getString("status"));
                    final String message = EpbFunction.getString(o1.getString("message"));
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = o1;
                    return result;
                }
                else {
                    final EpbReturnObject result2 = new EpbReturnObject();
                    result2.status = "F";
                    result2.message = getString(R.string.string_message_no_return_network);
                    return result2;
                }
            }
            catch (Throwable t) {
                final EpbReturnObject result3 = new EpbReturnObject();
                result3.status = "F";
                result3.message = t.getMessage();
                return result3;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if ("S".equals(result.status)) {
                    final JSONObject response = (JSONObject)result.object;
                    final JSONObject data = response.getJSONObject("data");
                    // FIND_FLG "N", also used when the key is missing, means not found. "M" means
                    // excluded from the stock take. Any other value means found, and the item
                    // fields below are read.
                    final String flag = data.optString("FIND_FLG", "N");
                    // not find
                    if ("N".equals(flag)) {
                        final String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    // exclude
                    else if ("M".equals(flag)) {
                        final String message = getString(R.string.string_message_exclude_stocktake);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    //成功傳到這裡
                    else{
                        final RadioButton rdbModifyQty = (RadioButton)getActivity().findViewById(R.id.rdbModifyQTY);
                        final RadioButton rdbAddQty = (RadioButton)getActivity().findViewById(R.id.rdbAddQTY);
                        final RadioButton rdbPlusQty = (RadioButton)getActivity().findViewById(R.id.rdbPlusQTY);
                        final String STK_ID = data.optString("STK_ID", "");
                        final String NAME = data.optString("NAME", "");
                        final String MODEL = data.optString("MODEL", "");
                        final String STKATTR1 = data.optString("STKATTR1", "");
                        final String STKATTR2 = data.optString("STKATTR2", "");
                        final String STKATTR3 = data.optString("STKATTR3", "");
                        final String STKATTR4 = data.optString("STKATTR4", "");
                        final String STKATTR5 = data.optString("STKATTR5", "");
                        final String UOM_ID = data.optString("UOM_ID", "");
                        // LIST_PRICE defaults to "0" and QTY to "1". A non-numeric value makes the
                        // BigDecimal constructor throw, and the catch below shows it as a toast.
                        final BigDecimal LIST_PRICE = new BigDecimal(data.optString("LIST_PRICE", "0"));
                        final BigDecimal QTY = new BigDecimal(data.optString("QTY", "1"));
                        // When the bill's findSTK returns true for this zone, stock id and five
                        // attributes, the existing line is reused instead of creating a new one.
                        // This covers a code that the local PLU search missed but that belongs to
                        // a stock item already counted.
                        if (bill.findSTK(zoneId, STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5)) {
                            //find
                            final EditText txtTAKE_QTY = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY);
                            final EditText txtTAKE_QTY_ADD = (EditText)getActivity().findViewById(R.id.txtTAKE_QTY_ADD);
                            showInfo(null);
                            // 輸入模式為  “修改”
                            if(rdbModifyQty.isChecked()){
                                txtInput.setText("");
                                ControlUtil.editTextGetFocus(txtTAKE_QTY);
                            }
                            // 輸入模式為  “增加”
                            else if(rdbAddQty.isChecked()){
                                txtInput.setText("");
                                ControlUtil.editTextGetFocus(txtTAKE_QTY_ADD);
                            }
                            // 輸入模式為  “材行 + 1”
                            else {
                                ControlUtil.editTextGetFocus(txtInput);                           
                                // In PLUS mode the server's QTY is added. For example, QTY 12 on a
                                // line already at 3 sends 15.
                                modifyTAKE_QTY_PLUS(QTY);
                            }
                        }
                        else {
                            // The new line takes the bill's header ids, the zone captured when
                            // this lookup started, the scanned PLU, and the item details from the
                            // reply.
                            final CStockTakeLine line = new CStockTakeLine();
                            line.sORG_ID = bill.sORG_ID;
                            line.sTAKE_ID = bill.sTAKE_ID;
                            line.sSTORE_ID = bill.sSTORE_ID;
                            line.sEMP_ID = bill.sEMP_ID;
                            line.sZONE_ID = zoneId;
                            line.sPLU_ID = pluId;
                            line.sSTK_ID = STK_ID;
                            line.sNAME = NAME;
                            line.sSTKATTR1 = STKATTR1;
                            line.sSTKATTR2 = STKATTR2;
                            line.sSTKATTR3 = STKATTR3;
                            line.sSTKATTR4 = STKATTR4;
                            line.sSTKATTR5 = STKATTR5;
                            //-- add
                            if(rdbAddQty.isChecked()){
                                // In add mode the line starts at zero because the user types the
                                // amount next. Modify mode starts at QTY so it can be edited, and
                                // PLUS mode starts at QTY so this scan is already counted.
                                line.dTAKE_QTY = BigDecimal.ZERO;
                            }
                            // not add
                            else {
                                line.dTAKE_QTY = QTY;
                            }
                            line.dLIST_PRICE = LIST_PRICE;
                            line.sUOM_ID = UOM_ID;
                            line.sCREATE_USER_ID = epbApplication.m_epbInfo.m_epbUser.userId;
                            if(newItemAsyncTask != null) {
                                newItemAsyncTask.cancel(true);
                            }
                            newItemAsyncTask = new NewItemAsyncTask(line);
                            newItemAsyncTask.execute();
                        }    
                    }
                }
                else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
                if(txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Checks an entered bin or zone id by running a select through the getData endpoint. A match
     * makes it the current zoneId. A miss or an error shows a dialog whose OK button returns focus
     * to the zone field.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;
        private FindAsyncTask(final String value,final String type) {
            this.value = value;
            this.type = type;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String s = null;
                final String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;
                if ("BIN".equals(type)) {
                    // Single quotes in the ids are doubled so each value stays inside its SQL
                    // string literal; for example O'B is written as 'O''B'. A bin matches only
                    // within the bill's store and with STATUS_FLG 'A'.
                    sql = "select WHBIN_ID as NAME from WHBINMAS where WHBIN_ID = '" + value.replaceAll("'", "''") +"'";
                    sql += " and WH_ID = '" + bill.sSTORE_ID.replaceAll("'", "''") + "' and STATUS_FLG = 'A'";
                } else if ("ZONE".equals(type)) {
                    // A zone matches if it has no ORG_ID or the user's ORG_ID.
                    sql = "select NAME from EP_ZONE where ZONE_ID = '" + value.replaceAll("'", "''") + "' and (ORG_ID is null OR ORG_ID = '";
                    sql += epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "')";
                }
                final JSONObject json = new JSONObject();
                final JSONObject data = new JSONObject();
                data.put("sql", sql);
                json.put("data", data);
                // There is no empty-reply branch here. A null or empty reply makes the JSONObject
                // constructor throw, and the catch turns that into status "F".
                s = HttpClient.invoke(url, json.toString());
                final JSONObject o = new JSONObject(s);
                final String status = EpbFunction.getString(o.getString("status"));
                final String message = EpbFunction.getString(o.getString("message"));
                final EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = o;
                return result;
            }
            catch (Throwable t) {
                final EpbReturnObject result2 = new EpbReturnObject();
                result2.status = "F";
                result2.message = t.getMessage();
                return result2;
            }
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                // findBinZoneName only ever passes "BIN" or "ZONE", so this test always holds for
                // tasks it starts.
                if ("BIN".equals(type) || "ZONE".equals(type)) {
                    final EditText txtZONE_ID = (EditText)getActivity().findViewById(R.id.txtZONE_ID);
                    if ("S".equals(result.status)) {
                        final JSONObject o = (JSONObject)result.object;
                        final JSONArray items = o.getJSONObject("data").getJSONArray("item");
                        // Any returned row counts as a match. Only then does the typed value
                        // become zoneId, and focus moves to the PLU input.
                        if (items.length() >= 1) {                            
                            final JSONObject item = items.getJSONObject(0);
                            final String name = item.optString("NAME", "");
                            zoneId = value;
                            ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                        }
                        else {
                            // With no matching row, zoneId is left unchanged. The dialog names a
                            // bin or a zone depending on the mode.
                            final String title = getString(R.string.string_information);
                            final String ok = getString(R.string.string_ok);
                            String message = "";
                            if("BIN".equals(type)){
                                message = getString(R.string.string_message_no_bin_id);
                            } else {
                                message = getString(R.string.string_message_no_zone_id);
                            }
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ControlUtil.editTextGetFocus(txtZONE_ID);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                    else {
                        final String title = getString(R.string.string_information);
                        final String ok = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(result.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ControlUtil.editTextGetFocus(txtZONE_ID);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }
            catch (Exception ex) {
                // Errors while reading the reply, such as a missing data or item key, end up here.
                // Focus is not moved.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            finally {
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
        public void onFragmentInteraction(Uri uri);
    }
}
