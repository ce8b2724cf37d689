/*
 * Runs the handheld screen for counting stock in one bin. The user scans a PLU, may enter one or
 * two batch ids, and the counted line is found in, or added to, the shared bill; the current
 * line's quantity and original in-date can then be edited. Every server call is an AsyncTask that
 * posts {"data": {...}} through HttpClient.invoke and wraps the reply in an EpbReturnObject with
 * status "S" or "F". Edits are two-phase: a bill start method builds the SQL for the "execute"
 * endpoint, and the matching complete method runs only after the server reports success. The
 * running flag keeps these actions from overlapping.
 */
package com.bririren.epb_handheld.bintake;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.bririren.epb_handheld.common.AppUtil;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.common.StringUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_BINTRANS_DTL;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen fragment for one bin-take bill. It handles every button through its own onClick, and
 * through CommonInterface it lets the host ask it to leave the screen with onReturn. Screen state
 * lives in the bill object and in the item fields filled by the last PLU lookup, so both must be
 * valid before the batch or quantity steps run.
 */
public class BinTakeEditByBinFragment extends Fragment implements View.OnClickListener, CommonInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle key for the bill in onSaveInstanceState and onCreate. Both sides must use the same
     * key, or a recreated fragment starts with a null bill.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;
    /**
     * Host callback. It is set in onAttach and cleared in onDetach, so onButtonPressed forwards a
     * Uri only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    
    private EpbApplication epbApplication;
    
    /**
     * The bin-take master, holding m_Line_List and the current line m_Line. Every navigation,
     * lookup and edit on this screen reads or changes it. It comes from newInstance, or from saved
     * state after recreation.
     */
    private HH_BINTRANS_MAS bill;

    /**
     * "Y" makes the original in-date field editable (checked in onCreateView and at the end of
     * showInfo) and is sent as ORI_IN_DATE_FLG with each new line. Any other value keeps the field
     * read-only. It is public and survives recreation through the saved state.
     */
    public String sORI_IN_DATE_FLG = "N";
    /**
     * Warehouse id. The confirm query uses it to pick ENQBIN rows for this bin, and it goes out as
     * WH_ID with each new line. It is public and saved across recreation.
     */
    public String sWH_ID = "";    
    /**
     * Tells findPLU which field's Enter started it. INPUT_PLU starts a server lookup of the
     * scanned code. The two batch types build a line from the item cached by the last successful
     * lookup.
     */
    private static final int INPUT_PLU = 1;
    private static final int INPUT_BATCH1 = 2;
    private static final int INPUT_BATCH2 = 3;    
    /**
     * Set only by newInstance. They are not in the saved state, so after recreation both are back
     * to "".
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Busy flag shared by modifySTK_QTY, modifyORI_IN_DATE, delete, clear and complete. While it
     * is true, those five return at once. Each early return in them resets it. Otherwise it is
     * reset in the finally block of the task they start, or by the No button or cancel of their
     * confirm dialog. The PLU lookup, new-item and undo paths never read or set it.
     */
    private boolean running = false;
    /**
     * Snapshot of the item from the last successful FindPLUAsyncTask. findPLU copies these values
     * into a new line when a batch id is entered, so a PLU must be looked up before batch input
     * means anything. The batch flags start at "N", which here means that no batch input is
     * required.
     */
    private String sLINE_TYPE = "";
    private String sPLU_ID = "";
    private String sSTK_ID = "";
    private String sNAME = "";
    private String sMODEL = "";
    private String sUOM_ID = "";
    private String sUOM_ID_NAME = "";
    private String sSTKATTR1_ID = "";
    private String sSTKATTR1 = "";
    private String sSTKATTR2_ID = "";
    private String sSTKATTR2 = "";
    private String sSTKATTR3_ID = "";
    private String sSTKATTR3 = "";
    private String sSTKATTR4_ID = "";
    private String sSTKATTR4 = "";
    private String sSTKATTR5_ID = "";
    private String sSTKATTR5 = "";
    private String sBATCH1_CONT_FLG = "N";
    private String sBATCH2_CONT_FLG = "N";
    private String sBATCH3_CONT_FLG = "N";
    private String sBATCH4_CONT_FLG = "N";
    private String sSRN_CONT_FLG = "N";
    private String sDEF_BIN_ID = "";
    
    /**
     * The latest task of each kind. Before starting a new one, the code cancels the previous one
     * with cancel(true). A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a
     * reply from a superseded request never redraws the screen.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;
    private ModifyORI_IN_DATEAsyncTask modifyORI_IN_DATEAsyncTask = null;
    private QueryConfirmDetailAsyncTask queryConfirmDetailAsyncTask = null;    
    
    /**
     * CommonInterface callback. It does the same as the Back button: it pops the fragment back
     * stack.
     */
    @Override
    public void onReturn() {
        back();
    }
        
    /**
     * This is not a Fragment override, so it runs only when the hosting code passes key events to
     * it. F1 moves to the previous line and F2 to the next. A null event is ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
            previous();
        } else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
            next();
        }
    }
    
    /**
     * The values are stored straight on the fields, and the arguments Bundle stays empty. After
     * the system recreates the fragment, only what onSaveInstanceState wrote comes back (bill,
     * WH_ID and ORI_IN_DATE_FLG), and onCreate reads epbApplication again from the activity.
     */
    public static BinTakeEditByBinFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH_BINTRANS_MAS bill) {
        BinTakeEditByBinFragment fragment = new BinTakeEditByBinFragment();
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
        // Restores the values saved in onSaveInstanceState. The second argument of getString keeps
        // the current field value when a key is missing.
        if (savedInstanceState != null) {
            this.bill = (HH_BINTRANS_MAS) savedInstanceState.getSerializable(KEY_BILL);
            this.sWH_ID = savedInstanceState.getString("WH_ID", sWH_ID);
            this.sORI_IN_DATE_FLG = savedInstanceState.getString("ORI_IN_DATE_FLG", sORI_IN_DATE_FLG);
        }
        // Always taken from the hosting activity, replacing the value given to newInstance, so it
        // is set after recreation as well.
        this.epbApplication = (EpbApplication) getActivity().getApplication();
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
        View view = inflater.inflate(R.layout.bintake_fragment_edit_bybin, container, false);
        
        // txtInput
        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Select-all on focus makes the next scan replace the previous code instead of being
        // appended to it. A soft-keyboard Send or Done, or an Enter release, starts a lookup
        // through findPLU(INPUT_PLU).
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU(INPUT_PLU);
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_UP of a hardware Enter triggers, so one key press starts one
                // lookup instead of one on key down and another on key up.
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU(INPUT_PLU);
                    return true;
                }
                return false;
            }
        });
        
        // txtInputBatch1
        final EditText txtInputBatch1 = (EditText) view.findViewById(R.id.txtInputBatch1);
        // Batch 1 entry. It starts disabled, and FindPLUAsyncTask enables it only when the item it
        // found requires batch 1. Enter here calls findPLU(INPUT_BATCH1), which still reads the
        // PLU field first.
        txtInputBatch1.setSelectAllOnFocus(true);
        txtInputBatch1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU(INPUT_BATCH1);
                    return true;
                }
                return false;
            }
        });
        txtInputBatch1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU(INPUT_BATCH1);
                    return true;
                }
                return false;
            }
        });        
        ControlUtil.setEditTextEnable(txtInputBatch1, false);
        
        // txtInputBatch2
        final EditText txtInputBatch2 = (EditText) view.findViewById(R.id.txtInputBatch2);
        // Batch 2 entry. It works like batch 1: it is disabled until a lookup finds an item that
        // requires batch 2, and Enter calls findPLU(INPUT_BATCH2).
        txtInputBatch2.setSelectAllOnFocus(true);
        txtInputBatch2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU(INPUT_BATCH2);
                    return true;
                }
                return false;
            }
        });
        txtInputBatch2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU(INPUT_BATCH2);
                    return true;
                }
                return false;
            }
        });
        ControlUtil.setEditTextEnable(txtInputBatch2, false);
        
        // txtPLU_ID
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);
        
        // txtSTK_ID
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);        
        
        // txtNAME
        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // txtSTK_QTY
        final EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        // The counted quantity for the current line. Select-all means a typed value replaces the
        // shown one. Enter, Send or Done sends it through modifySTK_QTY.
        txtSTK_QTY.setSelectAllOnFocus(true);        
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        
        // txtUOM_ID
        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        
        // txtBIN_ID
        EditText txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
        ControlUtil.setEditTextEnable(txtBIN_ID, false);

        // txtBATCH_ID1
        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        
        // txtBATCH_ID2
        EditText txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);
        
        // txtORI_IN_DATE
        final EditText txtInDate = (EditText) view.findViewById(R.id.txtORI_IN_DATE);
        // The flag is read once, when the view is built. When it is not "Y", the field is disabled
        // and no listeners are attached, so Enter there never reaches modifyORI_IN_DATE.
        if (! "Y".equals(sORI_IN_DATE_FLG)) {
            // Not allow to modify ORI_IN_DATE
            ControlUtil.setEditTextEnable(txtInDate, false);
        } else {
            txtInDate.setSelectAllOnFocus(true);
            txtInDate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                        modifyORI_IN_DATE();
                        return true;
                    }
                    return false;
                }
            });
            txtInDate.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                        modifyORI_IN_DATE();
                        return true;
                    }
                    return false;
                }
            });
        }
        
        // txtCAT1_NAME
        EditText txtCAT1_NAME = (EditText) view.findViewById(R.id.txtCAT1_NAME);
        ControlUtil.setEditTextEnable(txtCAT1_NAME, false);
        
        // txtWARRANTY_DURATION
        EditText txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
        ControlUtil.setEditTextEnable(txtWARRANTY_DURATION, false);

        // Every navigation and action button goes to this fragment's onClick, which dispatches on
        // the view id.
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
        
        Button btnCalc = (Button) view.findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(this);
        
        Button btnPaste = (Button) view.findViewById(R.id.btnPaste);
        btnPaste.setOnClickListener(this);       
                
        // The inflated view is passed in because it is not attached to the activity yet, so
        // getActivity().findViewById could not find these fields at this point.
        showInfo(view);
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the three values that onCreate reads back, under the same keys.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putString("WH_ID", sWH_ID);
        outState.putString("ORI_IN_DATE_FLG", sORI_IN_DATE_FLG);
    }

    /**
     * Forwards a Uri to the host only while mListener is set, which is between onAttach and
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }    

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // throws a RuntimeException and the screen never opens.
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
     * Maps each button id to its action. Ids not listed here do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnCalc) {
            calc();
        } else if (id == R.id.btnPaste) {
            paste();
        } else if (id == R.id.btnFirst) {
            first();
        } else if (id == R.id.btnPrevious) {
            previous();
        } else if (id == R.id.btnNext) {
            next();
        } else if (id == R.id.btnLast) {
            last();
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDelete) {
            delete();
        } else if (id == R.id.btnClear) {
            clear();
        } else if (id == R.id.btnDetail) {
            detail();
        }
    }
    
    /**
     * Leaves the screen by popping the back stack. The bill object keeps whatever was changed in
     * memory.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }
    
    private void calc() {
        AppUtil.openCalc(getActivity());
    }
    
    /**
     * Uses clipboard text as the counted quantity. If there is no clipboard service, no clip, no
     * text on the first item, or the text is empty, a cannot-paste toast is shown and nothing
     * changes. Otherwise the text goes into the quantity field and through modifySTK_QTY, so the
     * same checks apply as for typed input; for example, "12abc" gets the correct-number message.
     */
    private void paste() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String message_cannot_paste = getString(R.string.string_message_cannot_paste);
        
        if (clipboard == null) {
            Toast.makeText(getActivity(), message_cannot_paste, Toast.LENGTH_SHORT).show();
            return;
        } 
        
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) {
            Toast.makeText(getActivity(), message_cannot_paste, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Only the first clip item is used. Any further items are ignored.
        ClipData.Item item = clip.getItemAt(0);
        if (item == null || item.getText() == null) {
            Toast.makeText(getActivity(), message_cannot_paste, Toast.LENGTH_SHORT).show();
            return;
        }        
        
        CharSequence charSequence = item.getText();
        String pasteQty = charSequence.toString();
        if (pasteQty == null || "".equals(pasteQty)) {
            Toast.makeText(getActivity(), message_cannot_paste, Toast.LENGTH_SHORT).show();
            return;
        }
        
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setText(pasteQty);
        ControlUtil.editTextGetFocus(txtSTK_QTY);
        
        modifySTK_QTY();
    }    
    
    /**
     * The four navigation methods move the bill's current line through the matching
     * fDetail_GetDtl_ call, then redraw with showInfo(null), which finds the fields through the
     * activity. They do nothing when there is no bill.
     */
    private void first() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }     
    
    private void previous() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }
    
    private void next() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }    
    
    private void last() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }
    
    /**
     * Replaces this screen in the activity container with BinTakeDetailByBinFragment, which shares
     * the same bill object, and adds the change to the back stack. Going back rebuilds this view,
     * and onCreateView draws the current line again.
     */
    private void detail() {
        BinTakeDetailByBinFragment binTakeEditDetailFragment = BinTakeDetailByBinFragment.newInstance(this.epbApplication, this.bill);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.binTakeActivityRelativeLayout, binTakeEditDetailFragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }    
    
    /**
     * Redraws the screen from the bill. parentView is the newly inflated view when called from
     * onCreateView and null afterwards. Every field is blanked first, so with no bill, or no
     * current line, the screen is left empty apart from the header.
     */
    private void showInfo(View parentView) {
        TextView lblQTYINFO = null;
        TextView lblINDEX = null; 
        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtSTK_QTY;
        final EditText txtUOM_ID;
        final EditText txtBIN_ID;
        final EditText txtBATCH_ID1;
        final EditText txtBATCH_ID2;
        final EditText txtORI_IN_DATE;
        final EditText txtCAT1_NAME;
        final EditText txtWARRANTY_DURATION;
        final CheckBox chkBATCH_FLG;
        if (parentView != null) {
            lblQTYINFO = (TextView) parentView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) parentView.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) parentView.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) parentView.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) parentView.findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) parentView.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) parentView.findViewById(R.id.txtUOM_ID);
            txtBIN_ID = (EditText) parentView.findViewById(R.id.txtBIN_ID);
            txtBATCH_ID1 = (EditText) parentView.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) parentView.findViewById(R.id.txtBATCH_ID2);
            txtORI_IN_DATE = (EditText) parentView.findViewById(R.id.txtORI_IN_DATE);
            txtCAT1_NAME = (EditText) parentView.findViewById(R.id.txtCAT1_NAME);
            txtWARRANTY_DURATION = (EditText) parentView.findViewById(R.id.txtWARRANTY_DURATION);
            chkBATCH_FLG = (CheckBox) parentView.findViewById(R.id.chkBATCH_FLG);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);            
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtORI_IN_DATE = (EditText) getActivity().findViewById(R.id.txtORI_IN_DATE);
            txtCAT1_NAME = (EditText) getActivity().findViewById(R.id.txtCAT1_NAME);
            txtWARRANTY_DURATION = (EditText) getActivity().findViewById(R.id.txtWARRANTY_DURATION);
            chkBATCH_FLG = (CheckBox) getActivity().findViewById(R.id.chkBATCH_FLG);
        }
        
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");        
        txtSTK_QTY.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID.setText("");
        txtBATCH_ID1.setText("");
        txtBATCH_ID2.setText("");
        txtORI_IN_DATE.setText("");
        txtORI_IN_DATE.setEnabled(false);
        txtCAT1_NAME.setText("");
        txtWARRANTY_DURATION.setText("");
        chkBATCH_FLG.setChecked(false);
        
        if (this.bill != null) {
            // Header: the bill's total counted quantity and the current position as k/n. For
            // example, m_Line at index 2 of 5 lines shows "3/5". With no current line, indexOf
            // returns -1 and the label shows "0/5".
            lblQTYINFO.setText((this.bill.dSTK_QTY_TOTAL) + "");
            lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1) + "/" + this.bill.m_Line_List.size());
        }        
        
        if (this.bill == null || this.bill.m_Line == null) {
            return;
        }
        
        // The field texts are set through post, so they run later on the UI thread's queue. Each
        // Runnable reads bill.m_Line when it runs, not when it was posted, so the fields show the
        // current line as it is at that moment.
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
        txtNAME.post(new Runnable() {
            @Override
            public void run() {
                txtNAME.setText(bill.m_Line.sNAME);
            }
        });
        txtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
            }
        });
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
            }
        });
        txtBIN_ID.post(new Runnable() {
            @Override
            public void run() {
                txtBIN_ID.setText(bill.m_Line.sBIN_ID);
            }
        });
        txtBATCH_ID1.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID1.setText(bill.m_Line.sBATCH_ID1);
            }
        });
        txtBATCH_ID2.post(new Runnable() {
            @Override
            public void run() {
                txtBATCH_ID2.setText(bill.m_Line.sBATCH_ID2);
            }
        });
        txtORI_IN_DATE.post(new Runnable() {
            @Override
            public void run() {
                txtORI_IN_DATE.setText(bill.m_Line.sORI_IN_DATE);
            }
        });
        txtCAT1_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtCAT1_NAME.setText(bill.m_Line.sCAT1_NAME);
            }
        });
        txtWARRANTY_DURATION.post(new Runnable() {
            @Override
            public void run() {
                txtWARRANTY_DURATION.setText(bill.m_Line.sWARRANTY_DURATION);
            }
        });
        // Checked only when the current line's batch 1 flag is exactly "Y".
        if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG)) {
            chkBATCH_FLG.post(new Runnable() {
                @Override
                public void run() {
                    chkBATCH_FLG.setChecked(true);
                }
            });
        } else {
            chkBATCH_FLG.post(new Runnable() {
                @Override
                public void run() {
                    chkBATCH_FLG.setChecked(false);
                }
            });
        }
        // The date field was disabled above on every redraw. It is enabled again only when the
        // screen allows in-date editing, and only when there is a current line, because the method
        // returns earlier without one.
        if ("Y".equals(sORI_IN_DATE_FLG)) {
            txtORI_IN_DATE.setEnabled(true);
        }
    } 
    
    /**
     * Shared by the PLU and both batch fields. The PLU field is always read first. If it is blank,
     * focus moves to the quantity field when there is a current line, or back to the input field
     * otherwise, and nothing else happens, even when Enter came from a batch field. A PLU entry
     * starts FindPLUAsyncTask. A batch entry works from the item cached by the last lookup.
     */
    private void findPLU(int inputType) {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtInputBatch1 = (EditText) getActivity().findViewById(R.id.txtInputBatch1);
            EditText txtInputBatch2 = (EditText) getActivity().findViewById(R.id.txtInputBatch2);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            
            String input = txtInput.getText().toString();
            String batch_1_input = txtInputBatch1.getText().toString();
            String batch_2_input = txtInputBatch2.getText().toString();

            String sPLU_ID = input.trim();
            String sBATCH_ID1 = batch_1_input.trim();
            String sBATCH_ID2 = batch_2_input.trim();
            
            // check if empty
            if ("".equals(sPLU_ID)) {       
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            
            if (inputType == INPUT_PLU) {          
                // find the item
                if (this.findPLUAsyncTask != null) {
                    this.findPLUAsyncTask.cancel(true);
                }
                this.findPLUAsyncTask = new FindPLUAsyncTask(inputType, sPLU_ID);
                this.findPLUAsyncTask.execute();
                return;
            }
            
            // When batch 1 is entered for an item that also needs batch 2, focus moves to batch 2
            // and the line waits. Enter in batch 2 then continues below with both ids. An item
            // that needs only batch 2 comes straight here as INPUT_BATCH2.
            if (inputType == INPUT_BATCH1 && "Y".equals(sBATCH2_CONT_FLG)) {
                // batch 2 is still required
                ControlUtil.editTextGetFocus(txtInputBatch2);
                return;
            }
            
            // check if it has existed in the detail
            boolean isFind = bill.findSTK_BATCH(this.sSTK_ID, this.sSTKATTR1, this.sSTKATTR2, this.sSTKATTR3, this.sSTKATTR4, this.sSTKATTR5, sBATCH_ID1, sBATCH_ID2, "", "", "");
            if (isFind) {
                showInfo(null);
                txtInput.setText("");
                txtInputBatch1.setText("");
                txtInputBatch2.setText("");
                ControlUtil.setEditTextEnable(txtInputBatch1, false);
                ControlUtil.setEditTextEnable(txtInputBatch2, false);
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }
    
            // The new line is tied to the bill through both rec key fields. Its line number is one
            // past the current count; for example, 4 lines gives 5. It starts at quantity 1, so
            // each new scan counts one unit. It is added to the bill only after NewItemAsyncTask
            // gets a key back from the server.
            HH_BINTRANS_DTL line = new HH_BINTRANS_DTL();
            line.sMAIN_REC_KEY = bill.sREC_KEY;
            line.sMAS_REC_KEY = bill.sREC_KEY;
            line.iLINE_NO = bill.m_Line_List.size() + 1;
            line.sBIN_ID = bill.sBIN_ID;
            line.sPLU_ID = this.sPLU_ID;
            line.sSTK_ID = this.sSTK_ID;
            line.sNAME = this.sNAME;
            line.sLINE_TYPE = this.sLINE_TYPE;
            line.sMODEL = this.sMODEL;
            line.sSTKATTR1_ID = this.sSTKATTR1_ID;
            line.sSTKATTR1 = this.sSTKATTR1;
            line.sSTKATTR2_ID = this.sSTKATTR2_ID;
            line.sSTKATTR2 = this.sSTKATTR2;
            line.sSTKATTR3_ID = this.sSTKATTR3_ID;
            line.sSTKATTR3 = this.sSTKATTR3;
            line.sSTKATTR4_ID = this.sSTKATTR4_ID;
            line.sSTKATTR4 = this.sSTKATTR4;
            line.sSTKATTR5_ID = this.sSTKATTR5_ID;
            line.sSTKATTR5 = this.sSTKATTR5;
            line.sUOM_ID = this.sUOM_ID;
            line.sUOM_ID_NAME = this.sUOM_ID_NAME;
            line.sBATCH1_CONT_FLG = this.sBATCH1_CONT_FLG;
            line.sBATCH2_CONT_FLG = this.sBATCH2_CONT_FLG;
            line.sBATCH3_CONT_FLG = this.sBATCH3_CONT_FLG;
            line.sBATCH4_CONT_FLG = this.sBATCH4_CONT_FLG;
            line.sSRN_CONT_FLG = this.sSRN_CONT_FLG;
            line.sBATCH_ID1 = sBATCH_ID1;
            line.sBATCH_ID2 = sBATCH_ID2;
            line.sBATCH_ID3 = "";
            line.sBATCH_ID4 = "";
            line.sSRN_ID = "";
            line.dSTK_QTY = BigDecimal.ONE;
    
            if (this.newItemAsyncTask != null) {
                this.newItemAsyncTask.cancel(true);
            }
            this.newItemAsyncTask = new NewItemAsyncTask(line);
            this.newItemAsyncTask.execute();

        } catch (Exception e) {
            // Any exception in the steps above is shown as a long toast, and focus is taken off
            // the input field.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }
    
    /**
     * The checks run in this order: empty, too long, not a number, negative, above QTY_MAX_VALUE,
     * unchanged. Each failure shows its message anchored on the quantity field and resets running.
     * Zero passes, because only values below zero are rejected. When every check passes, running
     * stays true until ModifyQtyAsyncTask finishes.
     */
    private void modifySTK_QTY() {
        if (running == true) {
            return;
        }
        running = true;
        
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        
        // With no lines there is nothing to edit, so focus goes back to the scan input.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        
        // check qty
        String sQty = txtSTK_QTY.getText().toString().trim();
        if ("".equals(sQty)) {
            String qty_empty_message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), qty_empty_message, txtSTK_QTY);
            running = false;
            return;
        }
        // The length check runs before parsing, so an over-long string is reported as too large
        // without being parsed. Because the test is >=, a string exactly QTY_MAX_LENGTH characters
        // long is already rejected.
        if (sQty.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String qty_large_message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), qty_large_message, txtSTK_QTY);
            running = false;
            return;
        }
        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            dSTK_QTY = new BigDecimal(sQty);
        } catch (Exception e) {
            String number_incorrect_message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), number_incorrect_message, txtSTK_QTY);
            running = false;
            return;
        }
        if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String qty_zero_message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), qty_zero_message, txtSTK_QTY);
            running = false;
            return;
        }
        if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String qty_large_message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), qty_large_message, txtSTK_QTY);
            running = false;
            return;
        }
        
        // check input
        if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        
        // modify
        if (this.modifyQtyAsyncTask != null) {
            this.modifyQtyAsyncTask.cancel(true);
        }
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        this.modifyQtyAsyncTask.execute();
    }
    
    private void setEnablement(boolean isEnable) {
    }
    
    /**
     * fCompleteCheck1 returning 1 shows the no-item dialog and frees running. Any other code goes
     * on to the confirm query, and running stays true until QueryConfirmDetailAsyncTask finishes.
     */
    private void complete() {
        if (running == true) {
            return;
        }
        running = true;
        
        int rtnCode = bill.fCompleteCheck1();
        
        String title = getString(R.string.string_information);
        String okLabel = getString(R.string.string_ok);
        String msg = "";
        String yesLabel = getString(R.string.string_yes);
        String noLabel = getString(R.string.string_no);
        
        if (rtnCode == 1) {
            msg = getString(R.string.string_message_no_item);
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg)
                    .setIcon(R.drawable.info).setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            dlg.show();
            running = false;
            return;
        }
                
        // Query confirm detail
        if (this.queryConfirmDetailAsyncTask != null) {
            this.queryConfirmDetailAsyncTask.cancel(true);
        }
        this.queryConfirmDetailAsyncTask = new QueryConfirmDetailAsyncTask(this);
        this.queryConfirmDetailAsyncTask.execute();
    }    

    /**
     * Asks first. Yes starts UndoAsyncTask for the bill as it is at that moment. No only closes
     * the dialog. This path neither checks nor sets running.
     */
    private void undo() {
        String title = getString(R.string.string_information);
        String msg = getString(R.string.string_message_want_undo);
        
        String yesLabel = getString(R.string.string_yes);
        String noLabel = getString(R.string.string_no);
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg)
                .setIcon(R.drawable.question).setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (undoAsyncTask != null) {
                    undoAsyncTask.cancel(true);
                }
                undoAsyncTask = new UndoAsyncTask(bill);
                undoAsyncTask.execute();
            }
        }).setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dlg.show();        
    }    
    
    /**
     * With no current line there is nothing to delete. This check comes before running is set, so
     * that early return needs no reset. After Yes, running stays true until DeleteAsyncTask's
     * finally block. No, or cancelling the dialog, frees it at once.
     */
    private void delete() {
        if (bill.m_Line == null) {
            return;
        }
        
        if (running == true) {
            return;
        }
        running = true;
        
        String title = getString(R.string.string_information);
        String msg = getString(R.string.string_message_want_delete);
        String yesLabel = getString(R.string.string_yes);
        String noLabel = getString(R.string.string_no);
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg)
                .setIcon(R.drawable.question).setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (deleteAsyncTask != null) {
                    deleteAsyncTask.cancel(true);
                }
                deleteAsyncTask = new DeleteAsyncTask();
                deleteAsyncTask.execute();
            }
        }).setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create();
        dlg.show();        
    }    
    
    /**
     * An empty list frees running and returns without asking. Otherwise a confirm dialog follows,
     * with the same handling of running as in delete: Yes keeps it until ClearAsyncTask ends, and
     * No or cancel resets it.
     */
    private void clear() {
        if (running == true) {
            return;
        }
        running = true;
        
        if (bill.m_Line_List.size() <= 0) {
            running = false;
            return;
        }
        
        String title = getString(R.string.string_information);
        String msg = getString(R.string.string_message_want_clear);
        String yesLabel = getString(R.string.string_yes);
        String noLabel = getString(R.string.string_no);
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg)
                .setIcon(R.drawable.question).setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (clearAsyncTask != null) {
                    clearAsyncTask.cancel(true);
                }
                clearAsyncTask = new ClearAsyncTask();
                clearAsyncTask.execute();
            }
        }).setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create();
        dlg.show();        
    }    
    
    /**
     * Shows the message in a StringFragment that replaces this screen in the container, on the
     * back stack, so Back returns here.
     */
    private void showString(String message) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, message);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.binTakeActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();        
    }    
    
    /**
     * The date text is used as typed, without trimming. If it equals the current line's value,
     * focus simply returns to the scan input. Otherwise it must match the yyMMdd pattern
     * (two-digit year, month, day) checked by StringUtil.isValidDate. On a bad value, OK in the
     * dialog puts focus back in the date field.
     */
    private void modifyORI_IN_DATE() {
        if (running == true) {
            return;
        }
        running = true;
        
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtORI_IN_DATE = (EditText) getActivity().findViewById(R.id.txtORI_IN_DATE);
        
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        
        // check input
        String newDate = txtORI_IN_DATE.getText().toString();
        if (newDate.equals(bill.m_Line.sORI_IN_DATE)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        
        // check date format
        if (false == StringUtil.isValidDate("yyMMdd", newDate)) {
            String title = getString(R.string.string_information);
            String msg = getString(R.string.string_message_correct_date);
            String yesLabel = getString(R.string.string_ok);
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg)
                    .setIcon(R.drawable.info).setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ControlUtil.editTextGetFocus(txtORI_IN_DATE);
                }
            }).create();
            dlg.show();
            running = false;
            return;
        }
        
        // modify
        if (this.modifyORI_IN_DATEAsyncTask != null) {
            this.modifyORI_IN_DATEAsyncTask.cancel(true);
        }
        this.modifyORI_IN_DATEAsyncTask = new ModifyORI_IN_DATEAsyncTask(newDate);
        this.modifyORI_IN_DATEAsyncTask.execute();
    }
    
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    
    /**
     * Looks up the scanned PLU through the "getData" endpoint. pluId is kept in the task, so the
     * result is stored against the code that was scanned even if the input field has changed
     * since.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String pluId;
        private final int inputType;

        private FindPLUAsyncTask(int inputType, String pluId) {
            this.inputType = inputType;
            this.pluId = pluId;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Selects PLUMASALL rows for the user's org or with no org. They are outer-joined
                // with Oracle (+) to STKUOM, so an item without a unit row still comes back with a
                // null UOM name. The batch 1 and 2 flags come from server-side functions per stock
                // id and org. Apostrophes are doubled, so a PLU O'K becomes 'O''K' inside the
                // literal.
                String sql = "select A.*,B.NAME as UOM_ID_NAME,ep_misc.get_batch1_cont_flg(A.STK_ID,'" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") +"') as BATCH1_CONT_FLG,"
                            + "ep_misc.get_batch2_cont_flg(A.STK_ID,'" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") +"') as BATCH2_CONT_FLG "
                            + "from PLUMASALL A,STKUOM B where A.UOM_ID = B.UOM_ID(+) "
                            + "and (A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or A.ORG_ID is null) ";
                    sql += "and A.PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                // A null or empty reply becomes status "F" with the no-network message. Any
                // Throwable, JSON errors included, becomes "F" with its own message. So
                // onPostExecute always gets a non-null object.
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
            // The progress dialog opens here, and every path through onPostExecute dismisses it
            // first.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // The outer finally also runs on the early return taken when the fragment is detached.
            // The inner catch handles JSON errors, such as a missing "data" or "item", by
            // dismissing the progress dialog again and showing the message.
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    // getActivity() returns null once the fragment is detached, so all screen work
                    // is skipped.
                    if (getActivity() == null) {
                        Log.d(this.getClass().getName(), "context has been destroyed");
                        return;
                    }

                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    
                    String retStatus = epbReturnObject.status;
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();                        
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject j_object = (JSONObject) epbReturnObject.object;
                        JSONObject data = j_object.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int itemLength = item.length();
                        // No rows: a not-found toast is shown and focus returns to the input. The
                        // cached item fields keep the values from the previous lookup.
                        if (itemLength < 1) {
                            String message = getString(R.string.string_message_no_find_item);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            // When several rows match, for example one for the org and one with no
                            // org, only the first returned row is used. Missing columns become "",
                            // and missing flags become "N".
                            JSONObject itemObject = item.getJSONObject(0);
                            sPLU_ID = pluId;
                            sSTK_ID = itemObject.optString("STK_ID", "");
                            sNAME = itemObject.optString("NAME", "");
                            sLINE_TYPE = itemObject.optString("LINE_TYPE", "");
                            sMODEL = itemObject.optString("MODEL", "");
                            sSTKATTR1_ID = itemObject.optString("STKATTR1_ID", "");
                            sSTKATTR2_ID = itemObject.optString("STKATTR2_ID", "");
                            sSTKATTR3_ID = itemObject.optString("STKATTR3_ID", "");
                            sSTKATTR4_ID = itemObject.optString("STKATTR4_ID", "");
                            sSTKATTR5_ID = itemObject.optString("STKATTR5_ID", "");
                            sSTKATTR1 = itemObject.optString("STKATTR1", "");
                            sSTKATTR2 = itemObject.optString("STKATTR2", "");
                            sSTKATTR3 = itemObject.optString("STKATTR3", "");
                            sSTKATTR4 = itemObject.optString("STKATTR4", "");
                            sSTKATTR5 = itemObject.optString("STKATTR5", "");
                            sUOM_ID = itemObject.optString("UOM_ID", "");
                            sUOM_ID_NAME = itemObject.optString("UOM_ID_NAME", "");
                            sBATCH1_CONT_FLG = itemObject.optString("BATCH1_CONT_FLG", "N");
                            sBATCH2_CONT_FLG = itemObject.optString("BATCH2_CONT_FLG", "N");
                            sBATCH3_CONT_FLG = itemObject.optString("BATCH3_CONT_FLG", "N");
                            sBATCH4_CONT_FLG = itemObject.optString("BATCH4_CONT_FLG", "N");
                            sSRN_CONT_FLG = itemObject.optString("SRN_CONT_FLG", "N");
                            
                            // Check if require batch id input
                            final EditText txtInputBatch1 = (EditText) getActivity().findViewById(R.id.txtInputBatch1);
                            final EditText txtInputBatch2 = (EditText) getActivity().findViewById(R.id.txtInputBatch2);
                            // The batch 1 field follows the flag both ways. The batch 2 field is
                            // only ever enabled here, because it is disabled when the view is
                            // built and again after each added or found line.
                            if ("Y".equals(sBATCH1_CONT_FLG)) {
                            	ControlUtil.setEditTextEnable(txtInputBatch1, true);
                            } else {
                            	// BATCH1 not required
                            	ControlUtil.setEditTextEnable(txtInputBatch1, false);
                            }
                            if ("Y".equals(sBATCH2_CONT_FLG)) {
                            	ControlUtil.setEditTextEnable(txtInputBatch2, true);
                            }
                            
                            // Next step: wait in batch 1 if it is required, otherwise wait in
                            // batch 2 if that is required. With no batch needed, the code goes
                            // straight on to find or add the line.
                            if ("Y".equals(sBATCH1_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtInputBatch1);
                            } else if ("Y".equals(sBATCH2_CONT_FLG)) {
                                ControlUtil.editTextGetFocus(txtInputBatch2);
                            } else {
                                // newItem
                                boolean isFindSTK = bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5);
                                if (isFindSTK) {
                                    showInfo(null);
                                    txtInput.setText("");
                                    final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                                    return;
                                }
                                
                                // Unlike the line built in findPLU, only the key, identity,
                                // attribute and unit fields are copied here. The batch fields stay
                                // as HH_BINTRANS_DTL sets them on creation. The quantity starts at
                                // 1.
                                HH_BINTRANS_DTL line = new HH_BINTRANS_DTL();
                                line.sMAIN_REC_KEY = bill.sREC_KEY;
                                line.sMAS_REC_KEY = bill.sREC_KEY;
                                line.iLINE_NO = bill.m_Line_List.size() + 1;
                                line.sBIN_ID = bill.sBIN_ID;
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
                                line.sUOM_ID = sUOM_ID;
                                line.sUOM_ID_NAME = sUOM_ID_NAME;
                                line.dSTK_QTY = BigDecimal.ONE;
                                if (newItemAsyncTask != null) {
                                    newItemAsyncTask.cancel(true);
                                }
                                newItemAsyncTask = new NewItemAsyncTask(line);
                                newItemAsyncTask.execute();
                            }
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
                // Runs on every path, including the detached-fragment return. The lookup never
                // touches running.
                setEnablement(true);
            }
        }
    }    
    
    /**
     * Sends one new line to the "binTransNewItem" endpoint. The reply supplies the line's REC_KEY
     * and ORI_IN_DATE.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH_BINTRANS_DTL line;

        private NewItemAsyncTask(HH_BINTRANS_DTL line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "binTransNewItem";
                JSONObject newLineJson = HH_BINTRANS_DTL.getItemJson(line);
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("line", newLineJson);
                // These puts come after the line object was placed in jsonData. JSONObject keeps
                // the reference, so WH_ID and ORI_IN_DATE_FLG still appear in the serialised
                // request.
                newLineJson.put("WH_ID", sWH_ID);
                newLineJson.put("ORI_IN_DATE_FLG", sORI_IN_DATE_FLG);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtInputBatch1 = (EditText) getActivity().findViewById(R.id.txtInputBatch1);
                    EditText txtInputBatch2 = (EditText) getActivity().findViewById(R.id.txtInputBatch2);
                    EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                    
                    String retStatus = epbReturnObject.status;
                    // On failure the line is not added. The screen is redrawn from the bill, and
                    // the input fields keep their text so the scan can be retried.
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject j_object = (JSONObject) epbReturnObject.object;
                        JSONObject data = j_object.getJSONObject("data");
                        // The server's REC_KEY and ORI_IN_DATE are copied onto the line before
                        // fDetail_AddToList, so the in-memory line carries the server's values.
                        // The inputs are then cleared, the batch fields disabled, and focus moved
                        // to the quantity so the default of 1 can be overwritten.
                        String newRecKey = EpbFunction.getString(data.getString("REC_KEY"));
                        String oriInDate = EpbFunction.getString(data.getString("ORI_IN_DATE"));
                        line.sREC_KEY = newRecKey;
                        line.sORI_IN_DATE = oriInDate;
                        bill.fDetail_AddToList(line);
                        showInfo(null);
                        txtInput.setText("");
                        txtInputBatch1.setText("");
                        txtInputBatch2.setText("");
                        ControlUtil.setEditTextEnable(txtInputBatch1, false);
                        ControlUtil.setEditTextEnable(txtInputBatch2, false);
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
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
     * Sends a quantity change for the current line. running was set by modifySTK_QTY and is reset
     * in this task's finally block.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startModifySTK_QTY runs on the background thread and returns the SQL sent to
                // "execute". completeModifySTK_QTY is called on the UI thread only when the status
                // is "S".
                String sql = bill.startModifySTK_QTY(qty);
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                EditText txtSTK_QTY = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                    String retStatus = epbReturnObject.status;
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else {
                        // A false result from completeModifySTK_QTY shows the save-failure toast
                        // and keeps focus on the quantity. A true result redraws the screen,
                        // updating the total, and moves focus to the scan input for the next item.
                        boolean saveFlag = bill.completeModifySTK_QTY();
                        if (saveFlag) {
                            showInfo(null);
                            final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtSTK_QTY != null) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } finally {
                // Frees the busy flag that modifySTK_QTY set, whether the change succeeded or not.
                setEnablement(true);
                running = false;
            }
        }
    }    
    
    /**
     * Same two-phase edit for the original in-date. The same value goes to startModifyORI_IN_DATE
     * in the background and to completeModifyORI_IN_DATE after success.
     */
    private class ModifyORI_IN_DATEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String value;

        private ModifyORI_IN_DATEAsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyORI_IN_DATE(value);
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                EditText txtORI_IN_DATE = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtORI_IN_DATE = (EditText) getActivity().findViewById(R.id.txtORI_IN_DATE);
                    String retStatus = epbReturnObject.status;
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtORI_IN_DATE);
                    } else {
                        // completeModifyORI_IN_DATE runs only on status "S". A false result shows
                        // the save-failure toast and returns focus to the date field.
                        boolean saveFlag = bill.completeModifyORI_IN_DATE(value);
                        if (saveFlag) {
                            showInfo(null);
                            final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtORI_IN_DATE);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtORI_IN_DATE != null) {
                        ControlUtil.editTextGetFocus(txtORI_IN_DATE);
                    }
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }
    
    /**
     * Runs before completing a bill. It fetches counted and system quantities for each line and
     * opens the confirm screen. It keeps a reference to this fragment to pass on to
     * BinTakeConfirmByBinFragment.
     */
    private class QueryConfirmDetailAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private BinTakeEditByBinFragment binTakeEditByBinFragment;
        
        private QueryConfirmDetailAsyncTask(BinTakeEditByBinFragment binTakeEditByBinFragment) {
            this.binTakeEditByBinFragment = binTakeEditByBinFragment;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // A is this bill's counted lines; B is the ENQBIN rows for the warehouse and bin.
                // Null attributes, batch ids and serials become '*' on both sides, so blank keys
                // can match. The outer join keeps counted lines that have no stock row, and nvl
                // turns their sums into 0. DIFF_QTY = counted − (on hand − picked). For example,
                // counted 10, on hand 12 and picked 3 gives 1; counted 5 with no stock row gives
                // 5. The bill key goes in unquoted, as a number.
                String sql = "select PLU_ID,STK_ID,NAME,BATCH_ID1,BATCH_ID2,ACT_BIN_QTY,BIN_QTY,PICK_QTY,DIFF_QTY from ( "
                            + "select A.PLU_ID,A.STK_ID,A.NAME,A.BATCH_ID1,A.BATCH_ID2,nvl(sum(A.STK_QTY),0) as ACT_BIN_QTY,nvl(sum(B.STK_QTY),0) as BIN_QTY,nvl(sum(B.PICK_QTY),0) as PICK_QTY,"
                            + "nvl(sum(A.STK_QTY),0) - (nvl(sum(B.STK_QTY),0) - nvl(sum(B.PICK_QTY),0)) as DIFF_QTY "
                            + "from (select MAS_REC_KEY,PLU_ID,STK_ID,NAME,nvl(STKATTR1,'*') as STKATTR1,nvl(STKATTR2,'*') as STKATTR2,nvl(STKATTR3,'*') as STKATTR3, "
                            + "nvl(STKATTR4,'*') as STKATTR4,nvl(STKATTR5,'*') as STKATTR5,nvl(BATCH_ID1,'*') as BATCH_ID1,nvl(BATCH_ID2,'*') as BATCH_ID2,nvl(BATCH_ID3,'*') as BATCH_ID3,"
                            + "nvl(BATCH_ID4,'*') as BATCH_ID4,nvl(SRN_ID,'*') as SRN_ID,STK_QTY,UOM_ID from HH_BINTRANS_DTL) A, "
                            + " (select STK_ID,nvl(STKATTR1,'*') as STKATTR1,nvl(STKATTR2,'*') as STKATTR2,"
                            + "nvl(STKATTR3,'*') as STKATTR3,nvl(STKATTR4,'*') as STKATTR4,nvl(STKATTR5,'*') as STKATTR5,"
                            + "nvl(BATCH_ID1,'*') as BATCH_ID1,nvl(BATCH_ID2,'*') as BATCH_ID2,nvl(BATCH_ID3,'*') as BATCH_ID3,"
                            + "nvl(BATCH_ID4,'*') as BATCH_ID4,nvl(SRN_ID,'*') as SRN_ID,STK_QTY,PICK_QTY from ENQBIN where WH_ID = '" 
                            + sWH_ID.replaceAll("'", "''") + "' and  WHBIN_ID = '" + bill.sBIN_ID.replaceAll("'", "''") + "' )  B  " + "" 
                            + "where A.MAS_REC_KEY = " + bill.sREC_KEY + " and A.STK_ID = B.STK_ID(+) and A.STKATTR1 =  B.STKATTR1(+) " 
                            + "and A.STKATTR2 = B.STKATTR2(+) and A.STKATTR3 = B.STKATTR3(+) and A.STKATTR4 = B.STKATTR4(+) and A.STKATTR5 = B.STKATTR5(+) "
                            + "and A.BATCH_ID1 = B.BATCH_ID1(+) and A.BATCH_ID2 = B.BATCH_ID2(+) and A.BATCH_ID3 = B.BATCH_ID3(+) and A.BATCH_ID4 = B.BATCH_ID4(+) "
                            + "and A.SRN_ID = B.SRN_ID(+) "
                            + "group by A.STK_ID,A.NAME,A.STKATTR1,A.STKATTR2,A.STKATTR3,A.STKATTR4,A.STKATTR5,A.BATCH_ID1,A.BATCH_ID2,A.BATCH_ID3,A.BATCH_ID4,A.SRN_ID,A.PLU_ID,A.UOM_ID "
                            + ")";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        Log.d(this.getClass().getName(), "context has been destroyed");
                        return;
                    }                    
                    
                    String retStatus = epbReturnObject.status;
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject j_object = (JSONObject) epbReturnObject.object;
                        JSONObject data = j_object.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int jsonLength = item.length();
                        // Each result row becomes a BinTakeLine, with quantities kept as strings
                        // and missing columns as "". An empty result still opens the confirm
                        // screen, with no rows.
                        List<BinTakeLine> binTakeLineList = new ArrayList<BinTakeLine>();
                        for (int i = 0; i < jsonLength; i++) {
                            JSONObject itemJson = item.getJSONObject(i);
                            BinTakeLine binTakeLine = new BinTakeLine();
                            binTakeLine.sPLU_ID = itemJson.optString("PLU_ID", "");
                            binTakeLine.sSTK_ID = itemJson.optString("STK_ID", "");
                            binTakeLine.sBATCH_ID1 = itemJson.optString("BATCH_ID1", "");
                            binTakeLine.sBATCH_ID2 = itemJson.optString("BATCH_ID2", "");
                            binTakeLine.sNAME = itemJson.optString("NAME", "");
                            binTakeLine.sACT_BIN_QTY = itemJson.optString("ACT_BIN_QTY", "");
                            binTakeLine.sBIN_QTY = itemJson.optString("BIN_QTY", "");
                            binTakeLine.sPICK_QTY = itemJson.optString("PICK_QTY", "");
                            binTakeLine.sDIFF_QTY = itemJson.optString("DIFF_QTY", "");
                            binTakeLineList.add(binTakeLine);
                        }
                        // Show confirm view
                        BinTakeConfirmByBinFragment binTakeConfirmByBinFragment = BinTakeConfirmByBinFragment.newInstance(this.binTakeEditByBinFragment, epbApplication, bill, binTakeLineList);
                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.binTakeActivityRelativeLayout, binTakeConfirmByBinFragment, "detailFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } finally {
                setEnablement(true);
                // running is freed here, even though the confirm screen has replaced this one.
                running = false;
            }
        }
    }
    
    /**
     * Deletes the current line. The SQL from startDelete goes to "execute", and completeDelete
     * runs only on status "S". After a successful delete, the redraw shows whichever line the bill
     * now has as current. A false result shows the delete-failure toast.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startDelete();
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    String retStatus = epbReturnObject.status;
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        boolean saveFlag = bill.completeDelete();
                        if (saveFlag) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_delete_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
     * Clears the bill's lines in the same two phases: startClear builds the SQL and completeClear
     * runs after status "S". A false result shows the clear-failure toast. Either way, focus
     * returns to the scan input.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startClear();
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    String retStatus = epbReturnObject.status;
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        boolean saveFlag = bill.completeClear();
                        if (saveFlag) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_clear_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
     * Undoes the whole bill through the "binTransUndo" endpoint. It sends the bill's key, the
     * application charset and the user id, and builds no SQL here. The bill is captured when Yes
     * is pressed.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH_BINTRANS_MAS hh7MasBill;

        private UndoAsyncTask(HH_BINTRANS_MAS bill) {
            this.hh7MasBill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {           
                String url = epbApplication.m_epbSetting.m_url + "binTransUndo";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", jsonData);
                String responseMessage = HttpClient.invoke(url, json.toString());
                if (responseMessage != null && !"".equals(responseMessage)) {
                    JSONObject j_object = new JSONObject(responseMessage);
                    String status = EpbFunction.getString(j_object.getString("status"));
                    String message = EpbFunction.getString(j_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = j_object;
                    return epbReturnObject;
                } else {
                    String message = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    String retStatus = epbReturnObject.status;
                    // On failure the screen is redrawn and focus returns to the scan input. On
                    // success a toast is shown and the back stack is popped, leaving this screen.
                    if (!"S".equals(retStatus)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                    	String message = getString(R.string.string_success);
                    	Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        getActivity().getFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                // Runs on every path. Undo never sets running, so there is nothing to reset.
                setEnablement(true);
            }
        }
    }    
}
