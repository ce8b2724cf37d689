/*
 * Runs a handheld screen for editing the batch detail rows of the current line of a stock-in bill
 * (HH7_MAS). A scan in the input box either jumps to an existing detail with that first batch id
 * or creates a new detail on the server. Each detail's four batch ids, serial number, quantity and
 * REF1 can then be edited. The bill is the shared state: the navigation buttons move the line's
 * current-detail cursor and showInfo repaints every field from it. Every change goes to the server
 * through an AsyncTask that posts JSON and applies the matching change to the in-memory bill only
 * after the reply has status "S", then moves focus to the next enabled field.
 */
package com.bririren.epb_handheld.batchstockin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen logic lives in one fragment that listens to its own buttons through onClick. Views are
 * looked up with getActivity().findViewById after creation, so this layout's ids must not clash
 * with other views in the host activity. The host must implement OnFragmentInteractionListener,
 * because onAttach throws otherwise.
 */
public class BatchStockinEditBatchFragment extends Fragment implements View.OnClickListener
{
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; onButtonPressed checks it before use.
     */
    private OnFragmentInteractionListener mListener;
    
    /**
     * Supplies the server base URL (m_epbSetting.m_url) that every background task appends its
     * endpoint name to. newInstance sets it directly; after the fragment is recreated, onCreate
     * takes it from the activity's Application instead.
     */
    private EpbApplication epbApplication;
    
    /**
     * Bundle key under which onSaveInstanceState stores the bill and onCreate reads it back; both
     * sides must use the same key or the restored bill is null.
     */
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    
    private String mParam1;
    private String mParam2;
    
    /**
     * The document being edited. bill.m_Line is the current line and bill.m_Line.m_Line_Dtl is the
     * current detail; showInfo reads them and the tasks change them. HH7_MAS must be Serializable
     * because it is put into the saved-state Bundle.
     */
    private HH7_MAS bill;
    
    /**
     * Re-entry guard for findBATCH_ID1. It is set true when a scan is accepted and set false on
     * each early return there, in its catch block, and in NewItemDtlAsyncTask.onPostExecute. A
     * second Enter arriving while a lookup or create is still pending is therefore ignored.
     */
    private boolean running = false;
    
    public boolean bSCAN_FLG = false;
    /**
     * When true, moving between details, creating, scanning and leaving all require
     * bill.checkBatchRef1() to pass, and a successful quantity save sends focus to REF1. The value
     * is saved in onSaveInstanceState and restored in onCreate.
     */
    public boolean bPRINTLABLE = true;
    
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    
    /**
     * Copies the values into fields rather than into the argument Bundle, which stays empty. After
     * the system recreates the fragment, only bill and bPRINTLABLE come back (through the
     * saved-state Bundle), and epbApplication is looked up again in onCreate.
     */
    public static BatchStockinEditBatchFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                                            EpbApplication epbApplication,
                                                            HH7_MAS bill)
    {
        BatchStockinEditBatchFragment fragment = new BatchStockinEditBatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        
        return fragment;
    }
    
    public BatchStockinEditBatchFragment()
    {
        // Required empty public constructor
    }
    
    /**
     * Restores state only when savedInstanceState is non-null, that is, when the fragment is
     * recreated. The current field value is passed as the default for bPRINTLABLE, so a Bundle
     * without that key leaves the flag unchanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            bPRINTLABLE = savedInstanceState.getBoolean("bPRINTLABLE", bPRINTLABLE);
            bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
        // epbApplication is null after recreation because newInstance set it as a plain field.
        // getActivity() is valid here because onCreate runs after onAttach.
        if (epbApplication == null)
        {
            epbApplication = (EpbApplication)getActivity().getApplication();
        }
    }
    
    /**
     * Inflates the layout and gives each editable field an Enter/Done handler that calls its own
     * modify method. It disables the display-only fields and routes every button to onClick. It
     * then calls showInfo with the new view, because the view is not yet attached to the activity
     * and getActivity().findViewById could not find its children.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view =
            inflater.inflate(R.layout.batchstockin_fragment_edit_batch,
                container, false);
        
        // The scan box. Select-all on focus lets the next scan overwrite the previous text instead
        // of appending to it, and requestFocus makes it the first field to receive input.
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        
        // The IME actions cover soft-keyboard Send/Done. The Enter key-up case covers hardware
        // Enter; it is tested on ACTION_UP only, so one press gives one call rather than one on
        // key-down and one on key-up.
        txtInput
            .setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    // event is null for plain IME actions, so it is checked before its key code is
                    // read; returning true marks the action as handled.
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        findBATCH_ID1();
                        return true;
                    }
                    
                    return false;
                }
            });
        
        // The key listener catches a hardware Enter release that does not arrive as an editor
        // action; returning true consumes it so the field does not also handle it.
        txtInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                    && event.getAction() == KeyEvent.ACTION_UP)
                {
                    findBATCH_ID1();
                    return true;
                }
                
                return false;
            }
        });
        
        // PLU and stock ids come from the current line and are filled by showInfo; they are
        // disabled here and never re-enabled.
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtPLU_ID),
            false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTK_ID),
            false);
        
        //txtSTK_QTY
        {
            // The quantity field keeps its enabled state from the layout, because showInfo never
            // disables it. Submitting it runs the full validation in modifySTK_QTY before any
            // request is made.
            EditText txt = (EditText)view.findViewById(R.id.txtSTK_QTY);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifySTK_QTY();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifySTK_QTY();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        // Unit and the "done/source" quantity text are display-only and refreshed by showInfo
        // after every change.
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtUOM_ID),
            false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSRC_STK_QTY),
            false);
        
        //txtBATCH_ID1
        {
            // The four batch fields and the serial field follow one pattern: select-all on focus
            // and submit on Enter/Done. showInfo enables each one only when the line's matching
            // *_CONT_FLG is "Y".
            EditText txt = (EditText)view.findViewById(R.id.txtBATCH_ID1);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifyBATCH_ID1();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifyBATCH_ID1();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        //txtBATCH_ID2
        {
            // Second batch id; its submit runs modifyBATCH_ID2, which sends batchType 2.
            EditText txt = (EditText)view.findViewById(R.id.txtBATCH_ID2);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifyBATCH_ID2();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifyBATCH_ID2();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        //txtBATCH_ID3
        {
            // Third batch id; its submit runs modifyBATCH_ID3, which sends batchType 3.
            EditText txt = (EditText)view.findViewById(R.id.txtBATCH_ID3);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifyBATCH_ID3();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifyBATCH_ID3();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        //txtBATCH_ID4
        {
            // Fourth batch id; its submit runs modifyBATCH_ID4, which sends batchType 4.
            EditText txt = (EditText)view.findViewById(R.id.txtBATCH_ID4);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifyBATCH_ID4();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifyBATCH_ID4();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        //txtSRN_ID
        {
            // Serial number field; its submit runs modifySRN_ID, which reuses the batch task with
            // batchType 5.
            EditText txt = (EditText)view.findViewById(R.id.txtSRN_ID);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifySRN_ID();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifySRN_ID();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        //txtREF1
        {
            // REF1 is the value that bill.checkBatchRef1 inspects when bPRINTLABLE is set; the
            // REF1 dialogs in the navigation methods send focus here.
            EditText txt = (EditText)view.findViewById(R.id.txtREF1);
            
            txt.setSelectAllOnFocus(true);
            
            txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                            && KeyEvent.ACTION_UP == event.getAction()))
                    {
                        modifyBATCH_REF1();
                        return true;
                    }
                    
                    return false;
                }
            });
            
            txt.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP)
                    {
                        modifyBATCH_REF1();
                        return true;
                    }
                    
                    return false;
                }
            });
        }
        
        //btnFirst
        {
            // All seven buttons share this fragment as their click listener, and onClick tells
            // them apart by view id.
            Button btn = (Button)view.findViewById(R.id.btnFirst);
            
            btn.setOnClickListener(this);
        }
        
        //btnPrevious
        {
            Button btn = (Button)view.findViewById(R.id.btnPrevious);
            
            btn.setOnClickListener(this);
        }
        
        //btnNext
        {
            Button btn = (Button)view.findViewById(R.id.btnNext);
            
            btn.setOnClickListener(this);
        }
        
        //btnLast
        {
            Button btn = (Button)view.findViewById(R.id.btnLast);
            
            btn.setOnClickListener(this);
        }
        
        //btnNew
        {
            Button btn = (Button)view.findViewById(R.id.btnNew);
            
            btn.setOnClickListener(this);
        }
        
        //btnDelete
        {
            Button btn = (Button)view.findViewById(R.id.btnDelete);
            
            btn.setOnClickListener(this);
        }
        
        //btnBack
        {
            Button btn = (Button)view.findViewById(R.id.btnBack);
            
            btn.setOnClickListener(this);
        }
        
        // Passing the freshly inflated view makes showInfo search that view instead of the
        // activity, so the first paint works before the view is attached.
        showInfo(view);
        
        return view;
    }
    
    /**
     * Stores only the bill and bPRINTLABLE; onCreate restores the same two keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(KEY_BILL, bill);
        outState.putBoolean("bPRINTLABLE", bPRINTLABLE);
    }
    
    /**
     * Forwards a Uri to the host while attached; when detached, mListener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }
    
    /**
     * Fails fast with a RuntimeException naming the context when the host does not implement the
     * listener interface, so the mismatch shows up at attach time.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener)context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                                           + " must implement OnFragmentInteractionListener");
        }
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }
    
    /**
     * Dispatches by view id; an id not listed here is ignored.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        if (id == R.id.btnBack)
        {
            back();
        }
        else if (id == R.id.btnFirst)
        {
            first();
        }
        else if (id == R.id.btnPrevious)
        {
            previous();
        }
        else if (id == R.id.btnNext)
        {
            next();
        }
        else if (id == R.id.btnLast)
        {
            last();
        }
        else if (id == R.id.btnNew)
        {
            newBatch();
        }
        else if (id == R.id.btnDelete)
        {
            deleteBatch();
        }
    }
    
    /**
     * Before leaving, every detail of the current line must have a positive quantity. The loop
     * stops at the first detail whose dSTK_QTY is zero or negative, calls fDetail_GetDtl with that
     * index, repaints, shows a message and stays on the screen. For quantities 5, 0, 3 it stops at
     * index 1. Only when all are positive does the REF1 check run, and only when that passes is
     * the back stack popped.
     */
    private void back()
    {
        EditText txtInput =
            (EditText)getActivity().findViewById(R.id.txtInput);
        int i;
        
        for (i = 0; i < bill.m_Line.m_Line_Dtl_List.size(); i++)
        {
            // compareTo is used rather than equals, so "0" and "0.00" both count as zero.
            if (bill.m_Line.fDetail_Get2(i).dSTK_QTY.compareTo(BigDecimal.ZERO) <= 0)
            {
                bill.m_Line.fDetail_GetDtl(i);
                showInfo(null);
                
                String sInfoMessage =
                    getString(R.string.string_message_qty_zero2);
                
                MessageUtil.showInfoMessage(getActivity(), sInfoMessage,
                    txtInput);
                
                return;
            }
        }
        
        // With label printing on, an incomplete REF1 blocks leaving. Focus goes to REF1 if it is
        // enabled, otherwise to the scan box. This is done once right after showing the dialog and
        // again when OK is pressed, since the dialog can take focus while it is open.
        if (bPRINTLABLE
            && bill.checkBatchRef1() == false)
        {
            EditText txtREF1 =
                (EditText)getActivity().findViewById(R.id
                    .txtREF1);
            String sTitle = getString(R.string.string_information);
            String sPositiveButton = getString(R.string.string_ok);
            String sMessage =
                getString(R.string
                    .string_message_input_lable_count);
            AlertDialog alertDialog =
                new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            if (txtREF1 != null && txtREF1.isEnabled())
                            {
                                ControlUtil.editTextGetFocus(txtREF1);
                            }
                            else if (txtInput != null
                                && txtInput.isEnabled())
                            {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                    }).create();
            alertDialog.show();
            
            if (txtREF1 != null
                && txtREF1.isEnabled())
            {
                ControlUtil.editTextGetFocus(txtREF1);
            }
            else if (txtInput != null
                && txtInput.isEnabled())
            {
                ControlUtil.editTextGetFocus(txtInput);
            }
        }
        else
        {
            // Popping the back stack returns to the previous fragment; the bill edits were already
            // saved by the tasks, so nothing is written here.
            getActivity().getFragmentManager().popBackStack();
        }
    }
    
    /**
     * Moves to the first detail of the current line. With no current line nothing happens. The
     * REF1 check runs before the cursor moves, so the user cannot leave a detail whose REF1 check
     * fails while label printing is on.
     */
    private void first()
    {
        if (bill.m_Line != null)
        {
            EditText txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            
            if (bPRINTLABLE
                && bill.checkBatchRef1() == false)
            {
                EditText txtREF1 =
                    (EditText)getActivity().findViewById(R.id
                        .txtREF1);
                String sTitle = getString(R.string.string_information);
                String sPositiveButton = getString(R.string.string_ok);
                String sMessage =
                    getString(R.string
                        .string_message_input_lable_count);
                AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (txtREF1 != null && txtREF1.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtREF1);
                                }
                                else if (txtInput != null
                                    && txtInput.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                        }).create();
                alertDialog.show();
                
                if (txtREF1 != null
                    && txtREF1.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
                else if (txtInput != null
                    && txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            else
            {
                // The cursor moves inside bill.m_Line, and showInfo must follow because the screen
                // is painted only from the bill.
                bill.m_Line.fDetail_GetDtl_First();
                showInfo(null);
                
                if(txtInput != null &&
                   txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
        }
    }
    
    /**
     * Same gate as first(), then fDetail_GetDtl_Previous moves the cursor and showInfo repaints.
     * What happens at the first detail is decided inside the line object.
     */
    private void previous()
    {
        if (bill.m_Line != null)
        {
            EditText txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            
            if (bPRINTLABLE
                && bill.checkBatchRef1() == false)
            {
                EditText txtREF1 =
                    (EditText)getActivity().findViewById(R.id
                        .txtREF1);
                String sTitle = getString(R.string.string_information);
                String sPositiveButton = getString(R.string.string_ok);
                String sMessage =
                    getString(R.string
                        .string_message_input_lable_count);
                AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (txtREF1 != null && txtREF1.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtREF1);
                                }
                                else if (txtInput != null
                                    && txtInput.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                        }).create();
                alertDialog.show();
                
                if (txtREF1 != null
                    && txtREF1.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
                else if (txtInput != null
                    && txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            else
            {
                bill.m_Line.fDetail_GetDtl_Previous();
                showInfo(null);
                
                if(txtInput != null &&
                   txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
        }
    }
    
    /**
     * Same gate as first(), then fDetail_GetDtl_Next moves the cursor and focus returns to the
     * scan box if it is enabled.
     */
    private void next()
    {
        if (bill.m_Line != null)
        {
            EditText txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            
            if (bPRINTLABLE
                && bill.checkBatchRef1() == false)
            {
                EditText txtREF1 =
                    (EditText)getActivity().findViewById(R.id
                        .txtREF1);
                String sTitle = getString(R.string.string_information);
                String sPositiveButton = getString(R.string.string_ok);
                String sMessage =
                    getString(R.string
                        .string_message_input_lable_count);
                AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (txtREF1 != null && txtREF1.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtREF1);
                                }
                                else if (txtInput != null
                                    && txtInput.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                        }).create();
                alertDialog.show();
                
                if (txtREF1 != null
                    && txtREF1.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
                else if (txtInput != null
                    && txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            else
            {
                bill.m_Line.fDetail_GetDtl_Next();
                showInfo(null);
                
                if(txtInput != null &&
                   txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
        }
    }
    
    /**
     * Same gate as first(), then fDetail_GetDtl_Last moves the cursor to the end of the line's
     * detail list.
     */
    private void last()
    {
        if (bill.m_Line != null)
        {
            EditText txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            
            if (bPRINTLABLE
                && bill.checkBatchRef1() == false)
            {
                EditText txtREF1 =
                    (EditText)getActivity().findViewById(R.id
                        .txtREF1);
                String sTitle = getString(R.string.string_information);
                String sPositiveButton = getString(R.string.string_ok);
                String sMessage =
                    getString(R.string
                        .string_message_input_lable_count);
                AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (txtREF1 != null && txtREF1.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtREF1);
                                }
                                else if (txtInput != null
                                    && txtInput.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                        }).create();
                alertDialog.show();
                
                if (txtREF1 != null
                    && txtREF1.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
                else if (txtInput != null
                    && txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            else
            {
                bill.m_Line.fDetail_GetDtl_Last();
                showInfo(null);
                
                if(txtInput != null &&
                   txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
        }
    }
    
    /**
     * One reference per task kind. Before a new request of the same kind starts, the old one is
     * cancelled with cancel(true). Under the AsyncTask contract a cancelled task gets onCancelled
     * instead of onPostExecute, so its result is not applied.
     */
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;
    
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    
    /**
     * A single reference is shared by batch ids 1 to 4 and the serial number, so submitting any of
     * these fields cancels a pending change to another of them.
     */
    private ModifyBatchAsyncTask modifyBatchAsyncTask = null;
    
    private ModifyBatchRef1AsyncTask modifyBatchRef1AsyncTask = null;
    
    /**
     * Creates an empty detail with no batch id and quantity zero. It copies the unit and the five
     * *_CONT_FLG flags from the line so the new row follows the same rules. It then posts the row
     * with findNew false, so on success focus goes to BATCH_ID1 (if used) for typing.
     */
    private void newBatch()
    {
        EditText txtInput = null;
        
        try
        {
            txtInput =
                (EditText)getActivity()
                    .findViewById(R.id.txtInput);
            
            // With no current line there is nothing to attach a detail to, so the method only
            // returns focus to the scan box.
            if (bill.m_Line == null)
            {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            if (bPRINTLABLE
                && bill.checkBatchRef1() == false)
            {
                // A second lookup into a new local is needed because txtInput is assigned twice in
                // this method, so it is not effectively final and the anonymous dialog listener
                // cannot capture it.
                EditText txtInput2 =
                    (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtREF1 =
                    (EditText)getActivity().findViewById(R.id
                        .txtREF1);
                String sTitle = getString(R.string.string_information);
                String sPositiveButton = getString(R.string.string_ok);
                String sMessage =
                    getString(R.string
                        .string_message_input_lable_count);
                AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (txtREF1 != null && txtREF1.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtREF1);
                                }
                                else if (txtInput2 != null
                                    && txtInput2.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtInput2);
                                }
                            }
                        }).create();
                alertDialog.show();
                
                if (txtREF1 != null
                    && txtREF1.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
                else if (txtInput != null
                    && txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                
                return;
            }
            
            // The detail gets its keys from the bill (sMAIN_REC_KEY) and from the current line
            // (sMAS_REC_KEY); its own sREC_KEY is filled only after the server answers.
            HH7_LINE_DTL lineDtl = new HH7_LINE_DTL();
            
            lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
            lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
            // The line number is one past the current count, so with three details the new row
            // gets iLINE_NO 4.
            lineDtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size() + 1;
            
            lineDtl.dSTK_QTY = BigDecimal.ZERO;
            
            lineDtl.sUOM_ID = bill.m_Line.sUOM_ID;
            lineDtl.sUOM = bill.m_Line.sUOM;
            lineDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
            lineDtl.dUOM_QTY = BigDecimal.ZERO;
            
            lineDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
            lineDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
            lineDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
            lineDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
            lineDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;
            
            if(newItemDtlAsyncTask != null)
            {
                newItemDtlAsyncTask.cancel(true);
            }
            
            // findNew false marks this row as created by the New button rather than by a scan,
            // which only changes where onPostExecute puts focus.
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl, false);
            newItemDtlAsyncTask.execute();
        }
        catch (Exception ex)
        {
            // Any exception while building the row (for example an empty line field) is shown as a
            // toast, and focus leaves the scan box.
            Toast.makeText(getActivity(), ex.getMessage(),
                Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }

    }
    
    /**
     * Deletes the current detail on the server; both a current line and a current detail are
     * required, otherwise focus just returns to the scan box. The deletion statements come from
     * bill.startDeleteBATCH inside the task, and the local change happens only through
     * completeDeleteBATCH after the server accepts them.
     */
    private void deleteBatch()
    {
        EditText txtInput = null;
        
        try
        {
            txtInput =
                (EditText)getActivity()
                    .findViewById(R.id.txtInput);
            
            if (bill.m_Line == null
                || bill.m_Line.m_Line_Dtl == null)
            {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            if(deleteItemDtlAsyncTask != null)
            {
                deleteItemDtlAsyncTask.cancel(true);
            }
            
            deleteItemDtlAsyncTask =
                new DeleteItemDtlAsyncTask(bill
                    .m_Line.m_Line_Dtl);
            deleteItemDtlAsyncTask.execute();
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(),
                Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }

    }
    
    /**
     * Repaints the whole screen from the bill. Views come from the given view during onCreateView,
     * and from the activity when view is null. Every field is first cleared and the editable
     * detail fields are disabled, so nothing stale remains. Line fields are then filled if a
     * current line exists, and detail fields if a current detail exists.
     */
    private void showInfo(View view)
    {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtInput;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtBATCH_ID1;
        EditText txtBATCH_ID2;
        EditText txtBATCH_ID3;
        EditText txtBATCH_ID4;
        EditText txtSRN_ID;
        EditText txtREF1;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        
        if(view != null)
        {
            lblSRC_DOC_ID =
                (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO =
                (TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX =
                (TextView)view.findViewById(R.id.lblINDEX);
            txtInput =
                (EditText)view.findViewById(R.id.txtInput);
            txtPLU_ID =
                (EditText)view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID =
                (EditText)view.findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 =
                (EditText)view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)view.findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)view.findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)view.findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)view.findViewById(R.id.txtSRN_ID);
            txtREF1 =
                (EditText)view.findViewById(R.id.txtREF1);
            txtSTK_QTY =
                (EditText)view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY =
                (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID =
                (EditText)view.findViewById(R.id.txtUOM_ID);
        }
        else
        {
            lblSRC_DOC_ID =
                (TextView)getActivity()
                    .findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO =
                (TextView)getActivity()
                    .findViewById(R.id.lblQTYINFO);
            lblINDEX =
                (TextView)getActivity()
                    .findViewById(R.id.lblINDEX);
            txtInput =
                (EditText)getActivity()
                    .findViewById(R.id.txtInput);
            txtPLU_ID =
                (EditText)getActivity()
                    .findViewById(R.id.txtPLU_ID);
            txtSTK_ID =
                (EditText)getActivity()
                    .findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 =
                (EditText)getActivity()
                    .findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)getActivity()
                    .findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)getActivity()
                    .findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)getActivity()
                    .findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)getActivity()
                    .findViewById(R.id.txtSRN_ID);
            txtREF1 =
                (EditText)getActivity().findViewById(R.id.txtREF1);
            txtSTK_QTY =
                (EditText)getActivity()
                    .findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY =
                (EditText)getActivity()
                    .findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID =
                (EditText)getActivity().findViewById(R.id.txtUOM_ID);
        }
        
        // Clearing before filling matters when the line or detail is missing: the screen then
        // shows blanks instead of the previous detail's values.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        txtBATCH_ID1.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);
        txtBATCH_ID2.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID3, false);
        txtBATCH_ID3.setText("");
        ControlUtil.setEditTextEnable(txtBATCH_ID4, false);
        txtBATCH_ID4.setText("");
        ControlUtil.setEditTextEnable(txtSRN_ID, false);
        txtSRN_ID.setText("");
        ControlUtil.setEditTextEnable(txtREF1, false);
        txtREF1.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        
        if (bill != null
            && bill.m_Line != null)
        {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows the line's entered total over its source quantity; a line with 7 of 10 entered
            // reads "7/10".
            lblQTYINFO.setText(bill.m_Line.dSTK_QTY + "/"
                                   + bill.m_Line.dSRC_STK_QTY);
            // indexOf gives a 0-based position, so the third of five details reads "3/5". If the
            // current detail is not in the list, indexOf returns -1 and the label reads "0/n".
            lblINDEX.setText((bill.m_Line.m_Line_Dtl_List
                                .indexOf(bill.m_Line.m_Line_Dtl) + 1)
                                 + "/" + bill.m_Line.m_Line_Dtl_List
                                             .size());
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtSRC_STK_QTY.setText(bill.m_Line.dSTK_QTY.toString()
                                       + "/"
                                       + bill.m_Line.dSRC_STK_QTY
                                           .toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
            // The scan box is enabled only when the line uses BATCH_ID1, because findBATCH_ID1
            // treats every scanned value as a BATCH_ID1.
            if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG))
            {
                ControlUtil.setEditTextEnable(txtInput, true);
            }
            else
            {
                ControlUtil.setEditTextEnable(txtInput, false);
            }
        }
        
        if (bill != null
            && bill.m_Line != null
            && bill.m_Line.m_Line_Dtl != null)
        {
            // Batch and serial fields are enabled only when the line has at least one detail and
            // the matching flag is "Y". REF1 is enabled whenever a detail exists, whatever the
            // flags.
            if (bill.m_Line.m_Line_Dtl_List.size() > 0)
            {
                if ("Y".equals(bill.m_Line.sBATCH1_CONT_FLG))
                {
                    ControlUtil.setEditTextEnable(txtBATCH_ID1, true);
                }
                
                if ("Y".equals(bill.m_Line.sBATCH2_CONT_FLG))
                {
                    ControlUtil.setEditTextEnable(txtBATCH_ID2, true);
                }
                
                if ("Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                {
                    ControlUtil.setEditTextEnable(txtBATCH_ID3, true);
                }
                
                if ("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                {
                    ControlUtil.setEditTextEnable(txtBATCH_ID4, true);
                }
                
                if ("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                {
                    ControlUtil.setEditTextEnable(txtSRN_ID, true);
                }
                
                ControlUtil.setEditTextEnable(txtREF1, true);
            }
            
            // Detail values are shown even when the list is empty, as long as a current detail
            // object exists.
            txtBATCH_ID1.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID1);
            txtBATCH_ID2.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID2);
            txtBATCH_ID3.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID3);
            txtBATCH_ID4.setText(bill.m_Line.m_Line_Dtl.sBATCH_ID4);
            txtSRN_ID.setText(bill.m_Line.m_Line_Dtl.sSRN_ID);
            txtREF1.setText(bill.m_Line.m_Line_Dtl.sREF1);
            txtSTK_QTY.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
        }
    }
    
    /**
     * Posts one new detail to the "newItemDtlHH7" endpoint as {"data":{"lineDtl":...}}. When the
     * reply has status "S", it stores the REC_KEY the server returns in the detail and only then
     * adds the detail to the line. A row rejected by the server therefore never enters the local
     * list.
     */
    private class NewItemDtlAsyncTask extends
        AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_LINE_DTL lineDtl;
        /**
         * True when the row came from a scan, so BATCH_ID1 is already set; onPostExecute then
         * jumps to the quantity instead of BATCH_ID1.
         */
        private final boolean findNew;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl, boolean findNew)
        {
            this.lineDtl = lineDtl;
            this.findNew = findNew;
        }
        
        /**
         * Runs off the UI thread and never throws. Any Throwable and any empty or null reply are
         * turned into status "F" with a message, so onPostExecute handles a single result shape.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... arg0)
        {
            try
            {
                String sUrl = epbApplication.m_epbSetting.m_url +
                    "newItemDtlHH7";
                
                JSONObject jsonLineDtl =
                    HH7_LINE_DTL.getItemDtlJson(lineDtl);
                
                JSONObject jsonRoot = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("lineDtl", jsonLineDtl);
                jsonRoot.put("data", jsonData);
                
                String request = jsonRoot.toString();
                String response = HttpClient.invoke(sUrl, request);
                
                // An empty body is treated as a network failure and reported with the "no return"
                // string instead of being parsed.
                if (response == null
                    || "".equals(response))
                {
                    EpbReturnObject returnObject =
                        new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                        getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                
                // getString throws when "status" or "message" is missing; that lands in the catch
                // below as a failure. The whole reply is kept in object so onPostExecute can read
                // its "data" part.
                jsonRoot = new JSONObject(response);
                
                String status =
                    EpbFunction
                        .getString(jsonRoot.getString("status"));
                String message =
                    EpbFunction.getString(jsonRoot.getString("message"));
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonRoot;
                
                return returnObject;
            }
            catch (Throwable e)
            {
                String sErr = e.getMessage();
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sErr;
                
                return returnObject;
            }
        }
        
        /**
         * Runs on the UI thread before doInBackground: the progress dialog appears and
         * setEnablement(false) is called; onPostExecute's finally block always calls
         * setEnablement(true).
         */
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil
                .showProgressDialog(getActivity());
            setEnablement(false);
        }
        
        /**
         * Runs on the UI thread with the background result. The progress dialog is dismissed first
         * on every path, including the catch.
         */
        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtInput = null;
            
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                
                txtInput =
                    (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtBATCH_ID1 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
                EditText txtBATCH_ID2 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
                EditText txtBATCH_ID3 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
                EditText txtBATCH_ID4 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
                EditText txtSRN_ID =
                    (EditText)getActivity().findViewById(R.id.txtSRN_ID);
                EditText txtSTK_QTY =
                    (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                
                // On any status other than "S", the message is shown, the screen is repainted
                // unchanged and running is cleared so the next scan is accepted.
                if ("S".equals(result.status) == false)
                {
                    Toast.makeText(getActivity(),
                        result.message, Toast.LENGTH_LONG)
                        .show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    
                    running = false;
                    return;
                }
                
                JSONObject jsonRoot = (JSONObject)result.object;
                JSONObject jsonData = jsonRoot.getJSONObject("data");
                
                // The server's REC_KEY identifies the new row in later statements, so it is
                // written into the detail before the detail is added to the line.
                String sREC_KEY = EpbFunction.getString(jsonData.getString("REC_KEY"));
                
                lineDtl.sREC_KEY = sREC_KEY;
                
                bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                
                showInfo(null);
                // Clearing the scan box means a later Enter without a new scan takes the
                // empty-input path in findBATCH_ID1.
                txtInput.setText("");
                
                // Focus goes to the first field in the order BATCH_ID1, BATCH_ID2, BATCH_ID3,
                // BATCH_ID4, SRN whose flag is "Y", otherwise to the scan box. With flags N, Y, N,
                // N, N it lands on BATCH_ID2. When BATCH_ID1 is used and the row came from a scan,
                // BATCH_ID1 is already filled, so focus goes to the quantity.
                if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG))
                {
                    if (findNew)
                    {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                    else
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                }
                else if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                }
                else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                }
                else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                
                running = false;
            }
            catch (Exception ex)
            {
                // running is cleared here too; otherwise an exception while reading the reply
                // would block all further scans.
                running = false;
                ProgressDialogUtil.dismissProgressDialog();
                
                Toast.makeText(getActivity(), ex.getMessage(),
                    Toast.LENGTH_LONG).show();
                
                if (txtInput != null)
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }
    
    /**
     * Sends the statements built by bill.startDeleteBATCH to the "executes" endpoint. When the
     * reply has status "S", bill.completeDeleteBATCH applies the deletion to the in-memory bill. A
     * false result from it is reported as a save failure.
     */
    private class DeleteItemDtlAsyncTask extends
        AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_LINE_DTL lineDtl;

        private DeleteItemDtlAsyncTask(HH7_LINE_DTL lineDtl)
        {
            this.lineDtl = lineDtl;
        }
        
        @Override
        protected EpbReturnObject doInBackground(Void... arg0)
        {
            try
            {
                String sUrl =
                    epbApplication.m_epbSetting.m_url + "executes";
                
                String[] sSqls =
                    bill.startDeleteBATCH();
                
                JSONObject jsonRoot = new JSONObject();
                JSONObject jsonData = new JSONObject();
                
                JSONArray jsonSqls = new JSONArray();
                
                // Each statement is wrapped as {"sql":...,"index":n} with a 1-based index, so two
                // statements are sent as indexes 1 and 2 in the order the bill produced them.
                for (int i = 0, length = sSqls.length; i < length; i++)
                {
                    JSONObject jsonSql = new JSONObject();
                    jsonSql.put("sql", sSqls[i]);
                    jsonSql.put("index", i + 1);
                    
                    jsonSqls.put(jsonSql);
                }
                
                jsonData.put("sqls", jsonSqls);
                jsonRoot.put("data", jsonData);
                
                String request = jsonRoot.toString();
                
                String response = HttpClient.invoke(sUrl, request);
                
                if (response == null
                    || "".equals(response))
                {
                    EpbReturnObject returnObject =
                        new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                        getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                
                jsonRoot = new JSONObject(response);
                
                String status =
                    EpbFunction
                        .getString(jsonRoot.getString("status"));
                String message =
                    EpbFunction.getString(jsonRoot.getString("message"));
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonRoot;
                
                return returnObject;
            }
            catch (Throwable e)
            {
                String sErr = e.getMessage();
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sErr;
                
                return returnObject;
            }
        }
        
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil
                .showProgressDialog(getActivity());
            setEnablement(false);
        }
        
        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtInput = null;
            
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                
                txtInput =
                    (EditText)getActivity().findViewById(R.id.txtInput);
                
                // On a rejected reply the bill is left unchanged and only repainted, so the screen
                // still shows the detail that was not deleted.
                if ("S".equals(result.status) == false)
                {
                    Toast.makeText(getActivity(),
                        result.message, Toast.LENGTH_LONG)
                        .show();
                    
                    showInfo(null);
                    
                    ControlUtil.editTextGetFocus(txtInput);
                    
                    return;
                }
                
                // The server step and the local step are separate: only after both succeed does
                // the repaint show the list without the deleted detail.
                if (bill.completeDeleteBATCH())
                {
                    showInfo(null);
                    
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else
                {
                    String message =
                        getString(R.string
                            .string_message_save_failure);
                    
                    Toast.makeText(getActivity(), message,
                        Toast.LENGTH_LONG)
                        .show();
                    
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                
                Toast.makeText(getActivity(), ex.getMessage(),
                    Toast.LENGTH_LONG).show();
                
                if (txtInput != null)
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }
    
    /**
     * Handles a scan in the input box. An empty scan only moves focus: to the quantity when a
     * current detail exists, otherwise back to the box. A non-empty scan first passes the REF1
     * check, then either selects an existing detail with this BATCH_ID1 or creates a new one
     * carrying it. The running flag keeps a second Enter from starting a duplicate create.
     */
    private void findBATCH_ID1()
    {
        EditText txtInput = null;
        
        try
        {
            // A scan that arrives while the previous one is still being handled is dropped;
            // running stays set until the early returns below, the catch block, or
            // NewItemDtlAsyncTask.onPostExecute clears it.
            if (running)
            {
                return;
            }
            
            running = true;
            
            txtInput =
                (EditText)getActivity()
                    .findViewById(R.id.txtInput);
            EditText txtSTK_QTY =
                (EditText)getActivity()
                    .findViewById(R.id.txtSTK_QTY);
            // trim removes surrounding whitespace a scanner may add, so a scan of " A1 " matches a
            // stored "A1".
            String sBATCH_ID1 = txtInput.getText().toString().trim();
            
            if ("".equals(sBATCH_ID1))
            {
                if(bill.m_Line != null &&
                   bill.m_Line.m_Line_Dtl != null)
                {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }

                running = false;
                return;
            }
            
            if (bPRINTLABLE
                && bill.checkBatchRef1() == false)
            {
                // Captured separately for the dialog listener because txtInput is reassigned in
                // this method and cannot be used inside the anonymous class.
                EditText txtInput2 =
                    (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtREF1 =
                    (EditText)getActivity().findViewById(R.id
                        .txtREF1);
                String sTitle = getString(R.string.string_information);
                String sPositiveButton = getString(R.string.string_ok);
                String sMessage =
                    getString(R.string
                        .string_message_input_lable_count);
                AlertDialog alertDialog =
                    new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sPositiveButton, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                if (txtREF1 != null && txtREF1.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtREF1);
                                }
                                else if (txtInput2 != null
                                    && txtInput2.isEnabled())
                                {
                                    ControlUtil.editTextGetFocus(txtInput2);
                                }
                            }
                        }).create();
                alertDialog.show();
                
                if (txtREF1 != null
                    && txtREF1.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
                else if (txtInput != null
                    && txtInput.isEnabled())
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                
                // Cleared before returning, since no task was started to clear it later.
                running = false;
                return;
            }
            
            // findBATCH_ID1 on the line decides whether a detail with this id already exists. If
            // it does, no server call is made: the screen is repainted and the quantity field
            // takes focus for an increase.
            if (bill.m_Line.findBATCH_ID1(sBATCH_ID1) == true)
            {
                showInfo(null);
                
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                running = false;
                return;
            }
            
            HH7_LINE_DTL lineDtl = new HH7_LINE_DTL();
            
            lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
            lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
            lineDtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size() + 1;
            
            lineDtl.dSTK_QTY = BigDecimal.ZERO;
            
            lineDtl.sUOM_ID = bill.m_Line.sUOM_ID;
            lineDtl.sUOM = bill.m_Line.sUOM;
            lineDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
            lineDtl.dUOM_QTY = BigDecimal.ZERO;
            
            lineDtl.sBATCH1_CONT_FLG = bill.m_Line.sBATCH1_CONT_FLG;
            lineDtl.sBATCH2_CONT_FLG = bill.m_Line.sBATCH2_CONT_FLG;
            lineDtl.sBATCH3_CONT_FLG = bill.m_Line.sBATCH3_CONT_FLG;
            lineDtl.sBATCH4_CONT_FLG = bill.m_Line.sBATCH4_CONT_FLG;
            lineDtl.sSRN_CONT_FLG = bill.m_Line.sSRN_CONT_FLG;
            
            // Unlike newBatch, the scanned value is stored as the new row's BATCH_ID1, and findNew
            // true sends focus to the quantity afterwards.
            lineDtl.sBATCH_ID1 = sBATCH_ID1;
            
            if(newItemDtlAsyncTask != null)
            {
                newItemDtlAsyncTask.cancel(true);
            }
            
            newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl, true);
            newItemDtlAsyncTask.execute();
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
                 .show();
            // running is reset so a failed scan does not lock the box.
            ControlUtil.editTextLostFocus(txtInput);
            
            running = false;
        }

    }
    
    /**
     * Saves a changed BATCH_ID1 for the current detail. It needs at least one detail, keeps focus
     * on the field when the text is empty, and makes no server call when the trimmed text equals
     * the stored value. Otherwise it starts ModifyBatchAsyncTask with batchType 1, and the
     * in-memory value changes only after the server accepts it.
     */
    private void modifyBATCH_ID1()
    {
        EditText txtInput = null;
        EditText txtSTK_QTY = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4 = null;
        EditText txtSRN_ID = null;
        
        try
        {
            txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY =
                (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            
            // With no detail to change, the typed text is discarded so the field does not show a
            // value that was never saved.
            if (bill.m_Line == null
                || bill.m_Line.m_Line_Dtl_List.size() == 0)
            {
                txtBATCH_ID1.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            String sNEW_BATCH_ID1 = txtBATCH_ID1.getText().toString().trim();
            
            if ("".equals(sNEW_BATCH_ID1))
            {
                ControlUtil.editTextGetFocus(txtBATCH_ID1);
                return;
            }
            
            // An unchanged value only advances focus to the next used field in the order
            // BATCH_ID2, BATCH_ID3, BATCH_ID4, SRN, falling back to the quantity; Enter can be
            // used to step through the fields.
            if (sNEW_BATCH_ID1.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID1))
            {
                if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID2);
                }
                else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                }
                else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                
                return;
            }
            
            if(modifyBatchAsyncTask != null)
            {
                modifyBatchAsyncTask.cancel(true);
            }
            
            // batchType 1 tells startModifyBATCH_ID and completeModifyBATCH_ID which column to
            // change; 2, 3, 4 and 5 are used by the sibling methods.
            modifyBatchAsyncTask =
                new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl,
                                         1, sNEW_BATCH_ID1);
            modifyBatchAsyncTask.execute();
        }
        catch (Exception ex)
        {
            // On an exception the message is shown and focus leaves the field, so a repeated Enter
            // does not resend immediately.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
                 .show();
            if(txtBATCH_ID1 != null)
            {
                ControlUtil.editTextLostFocus(txtBATCH_ID1);
            }
        }

    }
    
    /**
     * Same flow as modifyBATCH_ID1 for the second batch id, with batchType 2. When the value is
     * unchanged, focus can only move forward to BATCH_ID3, BATCH_ID4, SRN or the quantity.
     */
    private void modifyBATCH_ID2()
    {
        EditText txtInput = null;
        EditText txtSTK_QTY = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4 = null;
        EditText txtSRN_ID = null;
        
        try
        {
            txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY =
                (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            
            if (bill.m_Line == null
                || bill.m_Line.m_Line_Dtl_List.size() == 0)
            {
                txtBATCH_ID2.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            String sNEW_BATCH_ID2 = txtBATCH_ID2.getText().toString().trim();
            
            if ("".equals(sNEW_BATCH_ID2))
            {
                ControlUtil.editTextGetFocus(txtBATCH_ID2);
                return;
            }
            
            // Comparison uses the trimmed input against the stored value, so only a real change
            // reaches the server.
            if (sNEW_BATCH_ID2.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID2))
            {
                if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID3);
                }
                else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                
                return;
            }
            
            if(modifyBatchAsyncTask != null)
            {
                modifyBatchAsyncTask.cancel(true);
            }
            
            modifyBatchAsyncTask =
                new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl,
                                         2, sNEW_BATCH_ID2);
            modifyBatchAsyncTask.execute();
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
                 .show();
            if(txtBATCH_ID2 != null)
            {
                ControlUtil.editTextLostFocus(txtBATCH_ID2);
            }
        }

    }
    
    /**
     * Same flow for the third batch id with batchType 3; the forward focus chain is BATCH_ID4,
     * SRN, then the quantity.
     */
    private void modifyBATCH_ID3()
    {
        EditText txtInput = null;
        EditText txtSTK_QTY = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4 = null;
        EditText txtSRN_ID = null;
        
        try
        {
            txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY =
                (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            
            if (bill.m_Line == null
                || bill.m_Line.m_Line_Dtl_List.size() == 0)
            {
                txtBATCH_ID3.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            String sNEW_BATCH_ID3 = txtBATCH_ID3.getText().toString().trim();
            
            if ("".equals(sNEW_BATCH_ID3))
            {
                ControlUtil.editTextGetFocus(txtBATCH_ID3);
                return;
            }
            
            if (sNEW_BATCH_ID3.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID3))
            {
                if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtBATCH_ID4);
                }
                else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                
                return;
            }
            
            if(modifyBatchAsyncTask != null)
            {
                modifyBatchAsyncTask.cancel(true);
            }
            
            modifyBatchAsyncTask =
                new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl,
                                         3, sNEW_BATCH_ID3);
            modifyBatchAsyncTask.execute();
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
                 .show();
            if(txtBATCH_ID3 != null)
            {
                ControlUtil.editTextLostFocus(txtBATCH_ID3);
            }
        }

    }
    
    /**
     * Same flow for the fourth batch id with batchType 4; the forward focus chain is SRN, then the
     * quantity.
     */
    private void modifyBATCH_ID4()
    {
        EditText txtInput = null;
        EditText txtSTK_QTY = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4 = null;
        EditText txtSRN_ID = null;
        
        try
        {
            txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY =
                (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            
            if (bill.m_Line == null
                || bill.m_Line.m_Line_Dtl_List.size() == 0)
            {
                txtBATCH_ID4.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            String sNEW_BATCH_ID4 = txtBATCH_ID4.getText().toString().trim();
            
            if ("".equals(sNEW_BATCH_ID4))
            {
                ControlUtil.editTextGetFocus(txtBATCH_ID4);
                return;
            }
            
            if (sNEW_BATCH_ID4.equals(bill.m_Line.m_Line_Dtl.sBATCH_ID4))
            {
                if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                {
                    ControlUtil.editTextGetFocus(txtSRN_ID);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                
                return;
            }
            
            if(modifyBatchAsyncTask != null)
            {
                modifyBatchAsyncTask.cancel(true);
            }
            
            modifyBatchAsyncTask =
                new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl,
                                         4, sNEW_BATCH_ID4);
            modifyBatchAsyncTask.execute();
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
                 .show();
            if(txtBATCH_ID4 != null)
            {
                ControlUtil.editTextLostFocus(txtBATCH_ID4);
            }
        }

    }
    
    /**
     * Same flow for the serial number with batchType 5. SRN is the last field before the quantity,
     * so an unchanged value goes straight to the quantity field.
     */
    private void modifySRN_ID()
    {
        EditText txtInput = null;
        EditText txtSTK_QTY = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtBATCH_ID3 = null;
        EditText txtBATCH_ID4 = null;
        EditText txtSRN_ID = null;
        
        try
        {
            txtInput =
                (EditText)getActivity().findViewById(R.id.txtInput);
            txtSTK_QTY =
                (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtBATCH_ID1 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
            txtBATCH_ID3 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
            txtBATCH_ID4 =
                (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
            txtSRN_ID =
                (EditText)getActivity().findViewById(R.id.txtSRN_ID);
            
            if (bill.m_Line == null
                || bill.m_Line.m_Line_Dtl_List.size() == 0)
            {
                txtSRN_ID.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            
            String sNEW_SRN_ID = txtSRN_ID.getText().toString().trim();
            
            if ("".equals(sNEW_SRN_ID))
            {
                ControlUtil.editTextGetFocus(txtSRN_ID);
                return;
            }
            
            if (sNEW_SRN_ID.equals(bill.m_Line.m_Line_Dtl.sSRN_ID))
            {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                return;
            }
            
            if(modifyBatchAsyncTask != null)
            {
                modifyBatchAsyncTask.cancel(true);
            }
            
            modifyBatchAsyncTask =
                new ModifyBatchAsyncTask(bill.m_Line.m_Line_Dtl,
                                         5, sNEW_SRN_ID);
            modifyBatchAsyncTask.execute();
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
                 .show();
            if(txtSRN_ID != null)
            {
                ControlUtil.editTextLostFocus(txtSRN_ID);
            }
        }

    }
    
    /**
     * Validates and saves a new quantity for the current detail, checking in this order: empty,
     * too many characters, not a number, zero or negative, above QTY_MAX_VALUE, unchanged, and
     * line total above the source quantity. The first failing check shows its message and returns.
     * Only a value that passes all checks starts ModifyQtyAsyncTask.
     */
    private void modifySTK_QTY()
    {
        EditText txtInput =
            (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY =
            (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        
        // All three parts must hold: the bill has lines, the current line has details, and a
        // current detail exists. Otherwise focus returns to the scan box.
        if (bill.m_Line_List.size() > 0
            && bill.m_Line.m_Line_Dtl_List.size() > 0
            && bill.m_Line.m_Line_Dtl != null)
        {
            String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
            
            if ("".equals(sSTK_QTY))
            {
                String message =
                    getString(R.string.string_message_input_qty);
                
                MessageUtil.showInfoMessage(getActivity(), message,
                    txtSTK_QTY);
                
                return;
            }
            
            // The length check runs before parsing, so very long input is rejected without
            // building a BigDecimal from it. Any string of QTY_MAX_LENGTH or more characters
            // fails, including one with leading zeros.
            if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH)
            {
                String message =
                    getString(R.string
                        .string_message_number_too_large);
                
                MessageUtil.showInfoMessage(getActivity(), message,
                    txtSTK_QTY);
                
                return;
            }
            
            BigDecimal dSTK_QTY = BigDecimal.ZERO;
            
            try
            {
                // BigDecimal(String) also accepts exponent forms, so "1E2" parses as 100 and then
                // goes through the range checks like any other value.
                dSTK_QTY = new BigDecimal(sSTK_QTY);
            }
            catch(Exception ex2)
            {
                String message =
                    getString(R.string
                        .string_message_correct_number);

                MessageUtil.showInfoMessage(getActivity(), message,
                                            txtSTK_QTY);

                return;
            }
            
            if (dSTK_QTY.compareTo(BigDecimal.ZERO) <= 0)
            {
                String message =
                    getString(R.string.string_message_qty_zero2);
                
                MessageUtil.showInfoMessage(getActivity(), message,
                    txtSTK_QTY);
                
                return;
            }
            
            if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0)
            {
                String message =
                    getString(R.string
                        .string_message_number_too_large);
                
                MessageUtil.showInfoMessage(getActivity(), message,
                    txtSTK_QTY);
                
                return;
            }
            
            // compareTo ignores scale, so entering "5.00" over a stored 5 counts as unchanged and
            // only moves focus back to the scan box.
            if(bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(dSTK_QTY) == 0)
            {
                ControlUtil.editTextGetFocus(txtInput);
                
                return;
            }
            
            // The sum includes the current detail's old quantity, which the check below removes
            // before adding the new value. With details 4 and 3 (current), source 10 and a new
            // value 6, the total is 7 - 3 + 6 = 10 and is accepted; a new value of 7 gives 11 and
            // is refused.
            BigDecimal dTOTAL_STK_QTY = BigDecimal.ZERO;
            
            for (int i = 0,
                 len = bill.m_Line.m_Line_Dtl_List
                     .size(); i < len; i++)
            {
                dTOTAL_STK_QTY =
                    dTOTAL_STK_QTY.add(bill.m_Line
                        .fDetail_Get2(i).dSTK_QTY);
            }
            
            // The new total for the line must not exceed the source quantity
            if (dTOTAL_STK_QTY
                    .subtract(bill.m_Line.m_Line_Dtl.dSTK_QTY)
                    .add(dSTK_QTY)
                    .compareTo(bill.m_Line.dSRC_STK_QTY) > 0)
            {
                // The message ends with the source quantity in brackets, for example "... [10]",
                // so the user sees the limit.
                String message =
                    getString(R.string.string_message_over_qty)
                        + " [" + bill.m_Line.dSRC_STK_QTY + "]";
                
                MessageUtil.showInfoMessage(getActivity(), message,
                    txtSTK_QTY);
                
                return;
            }
            
            if(modifyQtyAsyncTask != null)
            {
                modifyQtyAsyncTask.cancel(true);
            }
            
            // The validated BigDecimal is handed to the task; the bill itself is changed only
            // inside the task's start and complete calls.
            modifyQtyAsyncTask =
                new ModifyQtyAsyncTask(dSTK_QTY);
            modifyQtyAsyncTask.execute();
            
            return;
        }
        else
        {
            ControlUtil.editTextGetFocus(txtInput);
        }

    }
    
    /**
     * Sends the statements that bill.startModifyBATCH_STK_QTY builds for the new quantity to the
     * "executes" endpoint, wrapped like the delete request. When the reply has status "S",
     * bill.completeModifyBATCH_STK_QTY applies the change locally. Focus then goes to REF1 when
     * label printing is on, otherwise to the scan box.
     */
    private class ModifyQtyAsyncTask extends
        AsyncTask<Void, Void, EpbReturnObject>
    {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty)
        {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0)
        {
            try
            {
                String sUrl =
                    epbApplication.m_epbSetting.m_url + "executes";
                
                String[] sSqls =
                    bill.startModifyBATCH_STK_QTY(qty);
                
                JSONObject jsonRoot = new JSONObject();
                JSONObject jsonData = new JSONObject();
                
                JSONArray jsonSqls = new JSONArray();
                
                // Statements are numbered from 1 in the order the bill returned them, the same
                // convention as the delete request.
                for (int i = 0, length = sSqls.length; i < length; i++)
                {
                    JSONObject jsonSql = new JSONObject();
                    jsonSql.put("sql", sSqls[i]);
                    jsonSql.put("index", i + 1);
                    
                    jsonSqls.put(jsonSql);
                }
                
                jsonData.put("sqls", jsonSqls);
                jsonRoot.put("data", jsonData);
                
                String request = jsonRoot.toString();
                
                String response = HttpClient.invoke(sUrl, request);
                
                if (response == null
                    || "".equals(response))
                {
                    EpbReturnObject returnObject =
                        new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                        getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                
                jsonRoot = new JSONObject(response);
                
                String status =
                    EpbFunction
                        .getString(jsonRoot.getString("status"));
                String message =
                    EpbFunction.getString(jsonRoot.getString("message"));
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonRoot;
                
                return returnObject;
            }
            catch (Throwable e)
            {
                String sErr = e.getMessage();
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sErr;
                
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil
                    .showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtSTK_QTY = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();

                txtSTK_QTY =
                    (EditText)getActivity().findViewById(
                        R.id.txtSTK_QTY);

                // On rejection the quantity field keeps focus and the bill is untouched, so the
                // old quantity is still shown after any later repaint.
                if ("S".equals(result.status) == false)
                {
                    Toast.makeText(getActivity(),
                                   result.message, Toast.LENGTH_LONG)
                         .show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);

                    return;
                }

                // completeModifyBATCH_STK_QTY returning false after a server success is reported
                // as a save failure, leaving the user on the quantity field.
                if (bill.completeModifyBATCH_STK_QTY())
                {
                    showInfo(null);

                    EditText txtInput =
                        (EditText)getActivity().findViewById(R.id.txtInput);
                    EditText txtREF1 =
                        (EditText)getActivity().findViewById(R.id.txtREF1);
                    // With label printing on, the next step after a quantity is REF1, the value
                    // checkBatchRef1 gates navigation on.
                    if (bPRINTLABLE)
                    {
                        ControlUtil.editTextGetFocus(txtREF1);
                    }
                    else
                    {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                else
                {
                    String message =
                        getString(R.string
                            .string_message_save_failure);

                    Toast.makeText(getActivity(), message,
                                   Toast.LENGTH_LONG)
                         .show();

                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(),
                               Toast.LENGTH_LONG).show();

                if (txtSTK_QTY != null)
                {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }
    
    /**
     * Changes one batch column or the serial number of the current detail. It sends the single SQL
     * string from bill.m_Line.startModifyBATCH_ID to the "execute" endpoint as
     * {"data":{"sql":...}}. Only after the reply has status "S" does completeModifyBATCH_ID apply
     * it. batchType 1 to 4 stands for BATCH_ID1 to BATCH_ID4 and 5 for SRN, as the callers pass
     * them.
     */
    private class ModifyBatchAsyncTask extends
        AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_LINE_DTL lineDtl;
        
        private final int batchType;
        
        /**
         * The trimmed text from the field; it is given to both the start and complete calls, so
         * the server and the local bill receive the same value.
         */
        private final String value;

        private ModifyBatchAsyncTask(HH7_LINE_DTL lineDtl, int batchType,
                                     String value)
        {
            this.lineDtl = lineDtl;

            this.batchType = batchType;

            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0)
        {
            try
            {
                // This endpoint takes one statement under "sql", unlike "executes", which takes an
                // array.
                String sUrl =
                    epbApplication.m_epbSetting.m_url + "execute";
                
                String sSql =
                    bill.m_Line.startModifyBATCH_ID(batchType, value);
                
                JSONObject jsonRoot = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sSql);
                jsonRoot.put("data", jsonData);
                
                String request = jsonRoot.toString();
                
                String response = HttpClient.invoke(sUrl, request);
                
                if (response == null
                    || "".equals(response))
                {
                    EpbReturnObject returnObject =
                        new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                        getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                
                jsonRoot = new JSONObject(response);
                
                String status =
                    EpbFunction
                        .getString(jsonRoot.getString("status"));
                String message =
                    EpbFunction.getString(jsonRoot.getString("message"));
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonRoot;
                
                return returnObject;
            }
            catch (Throwable e)
            {
                String sErr = e.getMessage();
                
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sErr;
                
                return returnObject;
            }
        }
        
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil
                .showProgressDialog(getActivity());
            setEnablement(false);
        }
        
        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtSTK_QTY = null;
            
            EditText txtInput = null;
            EditText txtBATCH_ID1 = null;
            EditText txtBATCH_ID2 = null;
            EditText txtBATCH_ID3 = null;
            EditText txtBATCH_ID4 = null;
            EditText txtSRN_ID = null;
            
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                
                txtSTK_QTY =
                    (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            
                txtInput =
                    (EditText)getActivity().findViewById(R.id.txtInput);
                txtBATCH_ID1 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID1);
                txtBATCH_ID2 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID2);
                txtBATCH_ID3 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID3);
                txtBATCH_ID4 =
                    (EditText)getActivity().findViewById(R.id.txtBATCH_ID4);
                txtSRN_ID =
                    (EditText)getActivity().findViewById(R.id.txtSRN_ID);
                
                // On rejection focus returns to the field that was edited, chosen from batchType,
                // so the user can correct it; the bill keeps the old value.
                if ("S".equals(result.status) == false)
                {
                    Toast.makeText(getActivity(),
                        result.message, Toast.LENGTH_LONG)
                        .show();
                    
                    if(batchType == 1)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                    else if(batchType == 2)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                    else if(batchType == 3)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                    else if(batchType == 4)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                    else if(batchType == 5)
                    {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                    
                    return;
                }
                
                // On success the screen is repainted and focus moves forward from the edited field
                // to the next field whose flag is "Y", ending at the quantity. After batchType 2
                // with BATCH_ID3 and BATCH_ID4 off and SRN on, focus lands on SRN.
                if (bill.m_Line.completeModifyBATCH_ID
                        (batchType, value))
                {
                    showInfo(null);
                    
                    if (batchType == 1)
                    {
                        if("Y".equals(bill.m_Line.sBATCH2_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtBATCH_ID2);
                        }
                        else if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtBATCH_ID3);
                        }
                        else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        }
                        else
                        {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if (batchType == 2)
                    {
                        if("Y".equals(bill.m_Line.sBATCH3_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtBATCH_ID3);
                        }
                        else if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        }
                        else
                        {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if (batchType == 3)
                    {
                        if("Y".equals(bill.m_Line.sBATCH4_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtBATCH_ID4);
                        }
                        else if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        }
                        else
                        {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if (batchType == 4)
                    {
                        if("Y".equals(bill.m_Line.sSRN_CONT_FLG))
                        {
                            ControlUtil.editTextGetFocus(txtSRN_ID);
                        }
                        else
                        {
                            ControlUtil.editTextGetFocus(txtSTK_QTY);
                        }
                    }
                    else if (batchType == 5)
                    {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                    
                    return;
                }
                else
                {
                    // A server success that the local update then refuses is reported as a save
                    // failure, and focus goes back to the edited field.
                    String message =
                        getString(R.string
                            .string_message_save_failure);
                    
                    Toast.makeText(getActivity(), message,
                        Toast.LENGTH_LONG)
                        .show();
                    
                    if(batchType == 1)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                    else if(batchType == 2)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                    else if(batchType == 3)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                    else if(batchType == 4)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                    else if(batchType == 5)
                    {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                    
                    return;
                }
            }
            catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                
                Toast.makeText(getActivity(), ex.getMessage(),
                    Toast.LENGTH_LONG).show();
                
                // Fields are null-checked here because the exception may have been thrown before
                // they were looked up.
                if(batchType == 1)
                {
                    if(txtBATCH_ID1 != null)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID1);
                    }
                }
                else if(batchType == 2)
                {
                    if(txtBATCH_ID2 != null)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID2);
                    }
                }
                else if(batchType == 3)
                {
                    if(txtBATCH_ID3 != null)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID3);
                    }
                }
                else if(batchType == 4)
                {
                    if(txtBATCH_ID4 != null)
                    {
                        ControlUtil.editTextGetFocus(txtBATCH_ID4);
                    }
                }
                else if(batchType == 5)
                {
                    if(txtSRN_ID != null)
                    {
                        ControlUtil.editTextGetFocus(txtSRN_ID);
                    }
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }
    
    /**
     * Saves REF1 for the current detail. Unlike the batch fields, the text is not trimmed and may
     * be empty, so clearing REF1 or adding spaces counts as a change. An unchanged value, or a
     * line with no details, only sends focus to the scan box.
     */
    private void modifyBATCH_REF1()
    {
        EditText txtInput =
            (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREF1 =
            (EditText)getActivity().findViewById(R.id.txtREF1);
        
        if (bill.m_Line == null
            || bill.m_Line.m_Line_Dtl_List.size() == 0)
        {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        
        String sNEW_REF1 = txtREF1.getText().toString();
        
        if (sNEW_REF1.equals(bill.m_Line.m_Line_Dtl.sREF1))
        {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        
        if(modifyBatchRef1AsyncTask != null)
        {
            modifyBatchRef1AsyncTask.cancel(true);
        }
        
        // Its own task reference, so a REF1 save is never cancelled by a batch or quantity edit.
        modifyBatchRef1AsyncTask =
            new ModifyBatchRef1AsyncTask(sNEW_REF1);
        modifyBatchRef1AsyncTask.execute();

    }
    
    /**
     * Sends the single statement from bill.m_Line.startModifyBATCH_REF1 to the "execute" endpoint.
     * After status "S" it applies the value with completeModifyBATCH_REF1 and hands focus back to
     * the scan box for the next scan.
     */
    private class ModifyBatchRef1AsyncTask extends
        AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String ref1;

        private ModifyBatchRef1AsyncTask(String ref1)
        {
            this.ref1 = ref1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0)
        {
            try
            {
                String sUrl =
                    epbApplication.m_epbSetting.m_url + "execute";

                String sSql =
                    bill.m_Line
                        .startModifyBATCH_REF1(ref1);

                JSONObject jsonRoot = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sSql);
                jsonRoot.put("data", jsonData);

                String request = jsonRoot.toString();

                String response = HttpClient.invoke(sUrl, request);

                if (response == null
                    || "".equals(response))
                {
                    EpbReturnObject returnObject =
                        new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                        getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                jsonRoot = new JSONObject(response);

                String status =
                    EpbFunction
                        .getString(jsonRoot.getString("status"));
                String message =
                    EpbFunction.getString(jsonRoot.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonRoot;

                return returnObject;
            }
            catch (Throwable e)
            {
                String sErr = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = sErr;

                return returnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil
                    .showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtREF1 = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                
                txtREF1 =
                    (EditText)getActivity().findViewById(R.id.txtREF1);
                
                // On rejection REF1 keeps focus so the value can be retyped; the bill still holds
                // the old REF1, which is what checkBatchRef1 will test.
                if ("S".equals(result.status) == false)
                {
                    Toast.makeText(getActivity(),
                                   result.message, Toast.LENGTH_LONG)
                         .show();
                    ControlUtil.editTextGetFocus(txtREF1);

                    return;
                }

                // After a successful local update the scan box gets focus, since REF1 is the last
                // step for a detail.
                if (bill.m_Line.completeModifyBATCH_REF1(ref1))
                {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText)getActivity()
                                                     .findViewById(
                                                         R.id.txtInput));
                    return;
                }
                else
                {
                    String message =
                        getString(R.string
                            .string_message_save_failure);

                    Toast.makeText(getActivity(), message,
                                   Toast.LENGTH_LONG)
                         .show();
                    ControlUtil.editTextGetFocus(txtREF1);

                    return;
                }
            }
            catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(),
                               Toast.LENGTH_LONG).show();

                if (txtREF1 != null)
                {
                    ControlUtil.editTextGetFocus(txtREF1);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }
    
    private void setEnablement(boolean enable)
    {
    }
    
    private void showString(String message)
    {
        StringFragment newStringFragment =
            StringFragment.newInstance(epbApplication, message);

        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.batchstockinActivityRelativeLayout,
            newStringFragment,
            "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
    
    /**
     * The contract the host activity must meet; onAttach enforces it and onButtonPressed calls it.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
}
