/*
 * Drives a handheld screen for editing the lines of one bin document (HH_BINTRANS_MAS). The user
 * scans a code, optionally a batch number, and sets the quantity of the current line. Each scan is
 * first matched against the lines already held in bill.m_Line_List. Codes with no match go through
 * a chain of AsyncTasks: a server lookup, then adding a new line, then focus moves to the quantity
 * field. Every server call posts JSON through HttpClient to the configured base URL plus an action
 * name, and only a returned status of "S" counts as success. The shared running flag guards batch
 * lookups, quantity edits and the confirm-dialog actions, and showInfo redraws everything from
 * bill after each change.
 */
package com.bririren.epb_handheld.bintakeplan;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_BINTRANS_DTL;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosted by an activity that must implement OnFragmentInteractionListener. That activity's
 * fragment manager pushes the detail and message screens on top of this one, and pops this one
 * after Back, a successful undo, or the OK on a successful complete.
 */
public class BintakeplanEditByBinFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_BILL = "BILL";

    private String sHH_TYPE = "";
    /**
     * Application code sent with the complete request. newInstance fills it, and onCreate re-reads
     * it from the arguments so it survives re-creation of the fragment.
     */
    private String sAPP_CODE = "";
    /**
     * Supplies the server base URL (m_epbSetting.m_url) and the logged-in user's orgId and userId
     * used by the requests below.
     */
    private EpbApplication epbApplication;
    /**
     * The document being edited: m_Line is the line shown on screen and m_Line_List holds all
     * lines. Navigation, local matches and every successful server task change it. It is saved to
     * the instance state under KEY_BILL.
     */
    private HH_BINTRANS_MAS bill;

    /**
     * Set to true on entry by findPLUBatch, modifySTK_QTY, complete, undo, delete and clear, each
     * of which returns at once while it is already true. It goes back to false in the matching
     * task's finally block, or in the dialog's No or cancel handler.
     */
    private boolean running = false;//是否正在執行中

    /**
     * Each task field keeps the last task of its kind so that a new request can cancel the
     * previous one first. A cancelled AsyncTask does not run onPostExecute, so its late result is
     * never applied to bill.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private FindPLUBatch1AsyncTask findPLUBatch1AsyncTask = null;

    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public BintakeplanEditByBinFragment() {
        // Required empty public constructor
    }

    /**
     * Only APP_CODE and HH_TYPE go into the arguments Bundle; epbApplication and bill are set
     * directly on the instance. An instance the system re-creates through the empty constructor
     * therefore gets them from onCreate: the application object and the saved bill.
     */
    public static BintakeplanEditByBinFragment newInstance(String sAPP_CODE,String sHH_TYPE,EpbApplication epbApplication,HH_BINTRANS_MAS bill) {
        BintakeplanEditByBinFragment fragment = new BintakeplanEditByBinFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("HH_TYPE", sHH_TYPE);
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
        // A saved bill replaces the one given to newInstance. On a first start the bundle is null
        // and the field keeps the value newInstance set.
        if (savedInstanceState != null) {
            bill = (HH_BINTRANS_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
        // The second argument is the fallback used when the key is absent, so the value already in
        // the field stays in that case.
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);
        // Taken from the host activity, because a field set by newInstance is lost when the system
        // re-creates the fragment.
        epbApplication = (EpbApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.bintakeplan_fragment_edit_bybin, container, false);

        // txtInput takes the PLU or stock code. Select-all on focus lets the next scan overwrite
        // the previous code instead of adding to it.
        EditText editText = (EditText)view.findViewById(R.id.txtInput);
        editText.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Reacts to the soft keyboard's Send or Done action, or to an Enter key-up
                // delivered through this listener. Key-down events fall through unhandled.
                if (actionId == EditorInfo.IME_ACTION_SEND ||actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()&& KeyEvent.ACTION_UP == event.getAction()) )  {
                    findPLU();
                    handled = true;
                }

                return handled;
            }
        });
        // Covers Enter arriving as a raw key event, reacting only on key-up and consuming it.
        editText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP))
                {//处理事件
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // txtInputBatch takes the batch number. Enter here runs findPLUBatch, which reads both
        // this field and txtInput.
        editText = (EditText)view.findViewById(R.id.txtInputBatch);
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND ||actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()&& KeyEvent.ACTION_UP == event.getAction()) )  {
                    findPLUBatch();
                    handled = true;
                }

                return handled;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP))
                {//处理事件
                    findPLUBatch();
                    return true;
                }
                return false;
            }
        });

        // The identification fields are display-only; showInfo fills them from the current line.
        editText = (EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(editText,false);
        editText = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(editText,false);
        editText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // txtSTK_QTY is the one editable line field. Enter commits the typed quantity through
        // modifySTK_QTY.
        editText = (EditText)view.findViewById(R.id.txtSTK_QTY);
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND ||actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()&& KeyEvent.ACTION_UP == event.getAction()) )  {

                    modifySTK_QTY();
                    handled = true;
                }

                return handled;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP))
                {//处理事件
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        editText = (EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(editText,false);
        editText = (EditText)view.findViewById(R.id.txtBIN_ID);
        ControlUtil.setEditTextEnable(editText,false);
        editText = (EditText)view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(editText,false);

        // All buttons share this fragment's onClick, which dispatches on the view id.
        Button button = (Button)view.findViewById(R.id.btnFirst);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btnPrevious);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btnNext);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btnLast);
        button.setOnClickListener(this);

        button = (Button)view.findViewById(R.id.btnComplete);
        button.setOnClickListener(this);

        button = (Button)view.findViewById(R.id.btnUndo);
        button.setOnClickListener(this);

        button = (Button)view.findViewById(R.id.btnDelete);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btnClear);
        button.setOnClickListener(this);

        button = (Button)view.findViewById(R.id.btnDetail);
        button.setOnClickListener(this);
        button = (Button)view.findViewById(R.id.btnBack);
        button.setOnClickListener(this);
        //顯示欄位資料
        showInfo(view);

        return view;
    }

    /**
     * Stores the whole bill, lines included, so that onCreate can put it back when the system
     * re-creates the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putSerializable(KEY_BILL, bill);
        }
    }

    /**
     * Passes a Uri up to the host. It does nothing while detached, because onDetach clears
     * mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the interface makes attaching fail with a
        // RuntimeException naming that host.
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
        // Dropping the reference turns onButtonPressed into a no-op once the fragment has left its
        // host.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Routes each button click by its id. An id not listed here falls through and nothing
        // happens.
        int id = view.getId();
        if (id == R.id.btnBack) {
            back();
        }
        else if(id == R.id.btnFirst)
        {
            first();
        }
        else if(id == R.id.btnPrevious)
        {
            previous();
        }
        else if(id == R.id.btnNext)
        {
            next();
        }
        else if(id == R.id.btnLast)
        {
            last();
        }
        else if(id == R.id.btnComplete)
        {
            complete();
        }
        else if(id == R.id.btnUndo)
        {
            undo();
        }
        else if(id == R.id.btnDelete)
        {
            delete();
        }
        else if(id == R.id.btnClear)
        {
            clear();
        }
        else if(id == R.id.btnDetail)
        {
            detail();
        }
    }

    private void back()
    {
        // Pops the most recent back-stack transaction, which returns to the screen that pushed
        // this fragment.
        this.getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation methods ignore clicks when there is no bill. Otherwise they ask bill to
     * move its current line and call showInfo(null), which finds the widgets through the activity.
     */
    private void first()
    {
        if(bill!=null)
        {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }
    private void previous()
    {
        if(bill!=null)
        {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }
    private void next()
    {
        if(bill!=null)
        {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }
    private void last()
    {
        if(bill!=null)
        {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Opens the line-list screen for this fragment's bill. The transaction is added to the back
     * stack, so Back or popBackStack returns here, and onCreateView then rebuilds the fields from
     * bill.
     */
    private void  detail()
    {
        BintakeplanDetailByBinFragment detailByBinFragment = BintakeplanDetailByBinFragment.newInstance(epbApplication,bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager()
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.bintakeplanActivityRelativeLayout, detailByBinFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Blanks every field, then refills it from bill. During onCreateView the caller passes the
     * freshly inflated layout, because it is not yet part of the activity and
     * getActivity().findViewById could not reach those widgets. Every later caller passes null and
     * looks the widgets up through the activity.
     */
    private void showInfo(View view)
    {
        TextView textView_QtyInfo;
        TextView textView_Index;
        EditText editText_PLU_ID;
        EditText editText_STK_ID;
        EditText editText_NAME;
        EditText editText_STK_QTY;
        EditText editText_UOM_ID;
        EditText editText_BIN_ID;
        EditText editText_BATCH_ID1;
        CheckBox checkBox_BATCH1_CONT_FLG;

        if(view!=null) {
            textView_QtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
            textView_Index = (TextView) view.findViewById(R.id.lblINDEX);
            editText_PLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            editText_STK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            editText_NAME = (EditText) view.findViewById(R.id.txtNAME);
            editText_STK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            editText_UOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            editText_BIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
            editText_BATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
            checkBox_BATCH1_CONT_FLG = (CheckBox) view.findViewById(R.id.chkBATCH_FLG);
        }
        else
        {
            textView_QtyInfo = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            textView_Index = (TextView) getActivity().findViewById(R.id.lblINDEX);
            editText_PLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            editText_STK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            editText_NAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            editText_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            editText_UOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            editText_BIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            editText_BATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            checkBox_BATCH1_CONT_FLG = (CheckBox) getActivity().findViewById(R.id.chkBATCH_FLG);
        }

        // Clearing first means that with no bill, or no current line, the screen shows empty
        // fields and an unticked batch box instead of the previous line's values.
        textView_QtyInfo.setText("");
        textView_Index.setText("");
        editText_PLU_ID.setText("");
        editText_STK_ID.setText("");
        editText_NAME.setText("");
        editText_STK_QTY.setText("");
        editText_UOM_ID.setText("");
        editText_BIN_ID.setText("");
        editText_BATCH_ID1.setText("");
        checkBox_BATCH1_CONT_FLG.setChecked(false);

        if(bill!=null)
        {
            // The total label shows bill.dSTK_QTY_TOTAL through string concatenation, exactly as
            // that value prints.
            textView_QtyInfo.setText(""+bill.dSTK_QTY_TOTAL);
            // Position is index plus one over the list size: the current line at index 2 of 5
            // lines reads 3/5. If m_Line is not in the list, indexOf gives -1 and the label reads
            // 0/5.
            textView_Index.setText((bill.m_Line_List.indexOf(bill.m_Line)+1)+"/"+bill.m_Line_List.size());
        }
        if(bill!=null&&bill.m_Line!=null) {
            final TextView txtPLU_ID = editText_PLU_ID;
            // These setText calls are posted to the UI thread to run after the current pass. Each
            // Runnable reads bill.m_Line when it runs, not when it was posted, so if m_Line
            // changes in between, the newer line's values are what appear.
            editText_PLU_ID.post(new Runnable() {
                public void run() {
                    txtPLU_ID.setText(bill.m_Line.sPLU_ID);
                }
            });
            final TextView txtSTK_ID = editText_STK_ID;
            editText_STK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });
            final TextView txtNAME = editText_NAME;
            editText_NAME.post(new Runnable() {
                public void run() {
                    txtNAME.setText(bill.m_Line.sNAME);
                }
            });
            final TextView txtSTK_QTY = editText_STK_QTY;
            editText_STK_QTY.post(new Runnable() {
                public void run() {
                    txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            final TextView txtUOM_ID = editText_UOM_ID;
            editText_UOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });
            final TextView txtBIN_ID = editText_BIN_ID;
            editText_BIN_ID.post(new Runnable() {
                public void run() {
                    txtBIN_ID.setText(bill.m_Line.sBIN_ID);
                }
            });
            // The batch id is set straight away, unlike the posted fields around it.
            editText_BATCH_ID1.setText(bill.m_Line.sBATCH_ID1);
            // Only the exact value "Y" ticks the box. A null, "N" or any other value leaves it
            // unticked.
            if("Y".equals(bill.m_Line.sBATCH1_CONT_FLG))
            {
                final CheckBox chkBATCH_FLG = checkBox_BATCH1_CONT_FLG;
                checkBox_BATCH1_CONT_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLG.setChecked(true);
                    }
                });
            }
            else
            {
                final CheckBox chkBATCH_FLG = checkBox_BATCH1_CONT_FLG;
                checkBox_BATCH1_CONT_FLG.post(new Runnable() {
                    public void run() {
                        chkBATCH_FLG.setChecked(false);
                    }
                });
            }

        }

    }

    /**
     * Handles a scan in txtInput. Empty input only moves focus: to the quantity field if a line is
     * current, otherwise back to the input. A code matching an existing line is selected locally
     * without a server call, and only unmatched codes start FindPLUAsyncTask.
     */
    private void findPLU()
    {
        EditText editText = null;
        try {
            editText = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText editText_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String sInput = editText.getText().toString().trim();
            if("".equals(sInput))
            {
                if(bill.m_Line!=null) {
                    ControlUtil.editTextGetFocus(editText_STK_QTY);
                }
                else
                {
                    ControlUtil.editTextGetFocus(editText);
                }
                return;
            }

            String sPLU_ID_CHK = sInput;
            // Linear scan where the first match wins, and a code equal to either the stock id or
            // the PLU id of a line counts. With two lines for the same stock, only the earlier one
            // can be reached this way.
            for(int i =0,nLen2 = bill.m_Line_List.size();i<nLen2;i++)
            {
                HH_BINTRANS_DTL temp = bill.m_Line_List.get(i);
                if(temp.sSTK_ID.equals(sPLU_ID_CHK)||temp.sPLU_ID.equals(sPLU_ID_CHK))
                {
                    bill.fDetail_GetDtl(i);
                    showInfo(null);
                    // For a batch-controlled line the scanned code is left in txtInput and focus
                    // goes to the batch field. findPLUBatch then reads both fields to choose the
                    // line for that batch.
                    if("Y".equals(temp.sBATCH1_CONT_FLG))
                    {
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInputBatch));
                    }
                    else
                    {
                        editText.setText("");
                        ControlUtil.editTextGetFocus(editText_STK_QTY);
                    }
                    return;
                }
            }

            // A lookup still in flight is cancelled, so only the newest code's result reaches
            // onPostExecute.
            if(findPLUAsyncTask!=null) {
                findPLUAsyncTask.cancel(true);
            }
            findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID_CHK);
            findPLUAsyncTask.execute();

        }catch (Exception ex)
        {
            // Any exception is reported in a toast with its message, and focus is taken off the
            // input field.
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                    Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextLostFocus(editText);
        }
    }

    /**
     * Handles Enter in the batch field. It needs both a code and a batch, matches them against
     * existing lines first, and otherwise asks the server through FindPLUBatch1AsyncTask. Every
     * early return clears running; when the task is started, its onPostExecute clears it instead.
     */
    private void findPLUBatch()
    {
        EditText editText = null;
        //判斷是否在執行，如果正在執行直接返回。執行完再繼續
        if(running)
        {
            return;
        }
        running = true;
        try {

            editText = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText editTextBatch1 = (EditText) getActivity().findViewById(R.id.txtInputBatch);
            EditText editText_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String sInput = editText.getText().toString();
            String sInputBatch = editTextBatch1.getText().toString();

            String sPLU_ID_CHK = sInput.trim();
            String sBatchId_CHK = sInputBatch.trim();


            // A missing code sends focus back to the code field and a missing batch sends it to
            // the batch field, so the user fills whichever is empty.
            if("".equals(sPLU_ID_CHK))
            {
                ControlUtil.editTextGetFocus(editText);
                running = false;
                return;
            }

            if("".equals(sBatchId_CHK))
            {
                ControlUtil.editTextGetFocus(editTextBatch1);
                running = false;
                return;
            }

            // A line matches when its STK_ID or PLU_ID equals the code and either its flag is "N"
            // (the batch is then ignored) or its batch equals the typed one. Example: a line for
            // stock A with flag "Y" and batch B1; typing A and B2 matches nothing, so the server
            // is asked and a new A/B2 line can be added.
            for(int i =0,nLen2 = bill.m_Line_List.size();i<nLen2;i++)
            {
                HH_BINTRANS_DTL temp = bill.m_Line_List.get(i);
                if((temp.sSTK_ID.equals(sPLU_ID_CHK)||temp.sPLU_ID.equals(sPLU_ID_CHK))
                        && "N".equals(temp.sBATCH1_CONT_FLG))
                {
                    bill.fDetail_GetDtl(i);
                    // Both inputs are cleared so the next scan starts fresh, and focus moves to
                    // the quantity of the chosen line.
                    editText.setText("");
                    editTextBatch1.setText("");
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText_STK_QTY);
                    running = false;
                    return;
                }
                else if((temp.sSTK_ID.equals(sPLU_ID_CHK)||temp.sPLU_ID.equals(sPLU_ID_CHK))
                        &&temp.sBATCH_ID1.equals(sBatchId_CHK))
                {
                    bill.fDetail_GetDtl(i);
                    editText.setText("");
                    editTextBatch1.setText("");
                    ControlUtil.editTextGetFocus(editText_STK_QTY);
                    showInfo(null);
                    running = false;
                    return;
                }
            }

            // running stays true from here until FindPLUBatch1AsyncTask's finally block releases
            // it.
            if(findPLUBatch1AsyncTask!=null) {
                findPLUBatch1AsyncTask.cancel(true);
            }
            findPLUBatch1AsyncTask = new FindPLUBatch1AsyncTask(sPLU_ID_CHK,sBatchId_CHK);
            findPLUBatch1AsyncTask.execute();
        }catch (Exception ex)
        {
            // Releasing running here keeps a failed attempt from blocking every later scan and
            // action.
            Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                    Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextLostFocus(editText);
            running = false;
        }
    }


    /**
     * Validates the typed quantity and, if it differs from the current line's, sends it through
     * ModifyQtyAsyncTask. Each early exit clears running; otherwise the task clears it when it
     * finishes.
     */
    private void modifySTK_QTY()
    {
        if(running)
        {
            return;

        }
        running = true;
        EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText editText_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
        // With no lines there is nothing to change, so focus simply returns to the scan field.
        if(bill.m_Line_List.size()<=0)
        {
            ControlUtil.editTextGetFocus(editText);
            running = false;
            return;
        }
        String sSTK_QTY = editText_STK_QTY.getText().toString().trim();
        if("".equals(sSTK_QTY))
        {
            Toast toast = Toast.makeText(getActivity(), "Please input Qty",
                    Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextGetFocus(editText_STK_QTY);
            running = false;
            return;
        }
        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try
        {
            // BigDecimal rejects text that is not a decimal number, for example abc or 1,5, and
            // the user is asked to retype it.
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        }
        catch (Exception ex)
        {
            Toast toast = Toast.makeText(getActivity(), "Input correct number",
                    Toast.LENGTH_LONG);
            toast.show();
            ControlUtil.editTextGetFocus(editText_STK_QTY);
            running = false;
            return;
        }

        //与原有数量比较，如果相同不用处理
        if(bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) ==0)
        {
            // compareTo ignores scale, so typing 1.50 over a stored 1.5 counts as unchanged. No
            // request is sent and focus goes back to the scan field.
            ControlUtil.editTextGetFocus(editText);
            running = false;
            return;
        }

        // The server update starts here, and running stays set until the task's finally block.
        if(modifyQtyAsyncTask!=null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        modifyQtyAsyncTask.execute();

    }

    /**
     * Asks for confirmation before finishing the whole document. Yes starts CompleteAsyncTask,
     * which leaves running set until that task ends. No, or cancelling the dialog, releases
     * running at once.
     */
    private void complete()
    {
        if (running) {
            return;
        }
        running = true;
        int result = bill.fCompleteCheck1();
        String title = getString(R.string.string_information);
        String btnok = getString(R.string.string_ok);
        String btnyes = getString(R.string.string_yes);
        String btnno = getString(R.string.string_no);
        String content ="";
        if(result == 0) {
            content = getString(R.string.string_message_want_complete);
        }
        else
        {
            content = getString(R.string.string_message_want_complete);
        }
        new AlertDialog.Builder(getActivity())
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside closes the dialog without either button. running
                        // must be released here too, or every guarded action would stay blocked.
                        running = false;
                    }
                })
                .setTitle(title)
                .setMessage(content)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        btnyes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                if(completeAsyncTask!=null) {
                                    completeAsyncTask.cancel(true);
                                }
                                completeAsyncTask = new CompleteAsyncTask(bill);
                                completeAsyncTask.execute();

                            }
                        })
                .setNegativeButton(
                        btnno,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                running = false;
                            }
                        }).create().show();
    }

    /**
     * Same confirmation pattern as complete, but Yes starts UndoAsyncTask for the bill.
     */
    private void undo()
    {
        if (running) {
            return;
        }
        running = true;
        String title = getString(R.string.string_information);
        String btnyes = getString(R.string.string_yes);
        String btnno = getString(R.string.string_no);
        String content = getString(R.string.string_message_want_undo);
        new AlertDialog.Builder(getActivity())
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .setTitle(title)
                .setMessage(content)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        btnyes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                if(undoAsyncTask!=null) {
                                    undoAsyncTask.cancel(true);
                                }
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }
                        })
                .setNegativeButton(
                        btnno,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                running = false;
                            }
                        }).create().show();
    }

    /**
     * Deletes the current line after confirmation. Without a current line it returns before
     * setting running, so there is nothing to release.
     */
    private void delete()
    {
        if(bill.m_Line==null)
        {
            return;
        }
        if (running) {
            return;
        }
        running = true;
        String title = getString(R.string.string_information);
        String btnyes = getString(R.string.string_yes);
        String btnno = getString(R.string.string_no);
        String content = getString(R.string.string_message_want_delete);
        new AlertDialog.Builder(getActivity())
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .setTitle(title)
                .setMessage(content)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        btnyes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                if(deleteAsyncTask!=null) {
                                    deleteAsyncTask.cancel(true);
                                }
                                deleteAsyncTask = new DeleteAsyncTask();
                                deleteAsyncTask.execute();
                            }
                        })
                .setNegativeButton(
                        btnno,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                running = false;
                            }
                        }).create().show();

    }

    /**
     * Removes all lines after confirmation. With an empty list it releases running and exits
     * without showing a dialog.
     */
    private void clear()
    {
        if (running) {
            return;
        }
        running = true;
        //判断是否有明细
        if(bill.m_Line_List.size()<=0)
        {
            running = false;
            return;
        }
        String title = getString(R.string.string_information);
        String btnyes = getString(R.string.string_yes);
        String btnno = getString(R.string.string_no);
        String content = getString(R.string.string_message_want_clear);
        new AlertDialog.Builder(getActivity())
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .setTitle(title)
                .setMessage(content)
                .setIcon(R.drawable.question)
                .setPositiveButton(
                        btnyes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                if(clearAsyncTask!=null) {
                                    clearAsyncTask.cancel(true);
                                }
                                clearAsyncTask = new ClearAsyncTask();
                                clearAsyncTask.execute();
                            }
                        })
                .setNegativeButton(
                        btnno,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                running = false;
                            }
                        }).create().show();
    }

    /**
     * Pushes a StringFragment showing sMsg into the binTakeActivityRelativeLayout container, on
     * the back stack so that Back returns here.
     */
    private void showString(String sMsg)
    {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication,sMsg);
        android.app.FragmentManager fragmentManager = this.getActivity().getFragmentManager();
        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(android.app.
                FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.binTakeActivityRelativeLayout,stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Looks a scanned code up on the server, then decides on the UI thread what to do. It either
     * moves focus to the batch field, selects an existing line, or builds a new line for
     * NewItemAsyncTask.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String pluId;

        FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The query goes to the server's getData action, with the SQL text sent as
                // data.sql in the request body.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Every single quote in an embedded value is doubled, the SQL form of a quote
                // inside a string literal: A'B is written as 'A''B'. Rows for the user's org or
                // with no org are included. The (+) makes STKUOM the optional side of an outer
                // join, so PLUs without a unit row still return. BATCH1_CONT_FLG is computed per
                // stock by ep_misc.get_batch1_cont_flg.
                String sql = "select A.*,B.NAME as UOM_ID_NAME,ep_misc.get_batch1_cont_flg(A.STK_ID,'" +
                        epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                        +"') as BATCH1_CONT_FLG from PLUMASALL A,STKUOM B " +
                        "where A.UOM_ID = B.UOM_ID(+) " +
                        "and (A.ORG_ID = '" +
                        epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                        + "' or A.ORG_ID is null) and A.PLU_ID = '"
                        + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonObject_data = new JSONObject();
                JSONObject jsonObject_para = new JSONObject();
                jsonObject_para.put("sql", sql);
                jsonObject_data.put("data", jsonObject_para);

                String result = HttpClient.invoke(url,jsonObject_data.toString());
                // A null or empty reply becomes a failure result carrying the no-network message,
                // instead of being parsed.
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(result);
                // status and message must both exist in the reply. A missing key makes getString
                // throw, and the catch below turns that into an "F" result.
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));


                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                // The whole reply is kept so that onPostExecute can read data.item from it.
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }

        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown before the request and dismissed first thing in
            // onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached, the result is dropped, because every view
                // lookup below needs the activity.
                if (getActivity() == null) return;
                editText = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }



                JSONObject jsonObject = (JSONObject)epbReturnObject.object;
                // Rows arrive under data.item. Zero rows means the code is unknown and the user is
                // told so; with several rows only the first is used.
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("item");
                if(jsonArray.length()<1)
                {
                    String message = getString(R.string.string_message_no_find_item);
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                JSONObject temp = jsonArray.getJSONObject(0);
                // optString supplies an empty string for any column missing from the row, so the
                // new line gets empty values instead of failing.
                String sSTK_ID = temp.optString("STK_ID","");
                String sNAME = temp.optString("NAME","");
                String sLINE_TYPE = temp.optString("LINE_TYPE","");
                String sMODEL= temp.optString("MODEL","");
                String sSTKATTR1_ID= temp.optString("STKATTR1_ID","");
                String sSTKATTR2_ID= temp.optString("STKATTR2_ID","");
                String sSTKATTR3_ID= temp.optString("STKATTR3_ID","");
                String sSTKATTR4_ID= temp.optString("STKATTR4_ID","");
                String sSTKATTR5_ID= temp.optString("STKATTR5_ID","");
                String sSTKATTR1= temp.optString("STKATTR1","");
                String sSTKATTR2= temp.optString("STKATTR2","");
                String sSTKATTR3= temp.optString("STKATTR3","");
                String sSTKATTR4= temp.optString("STKATTR4","");
                String sSTKATTR5= temp.optString("STKATTR5","");
                String sUOM_ID = temp.optString("UOM_ID","");
                String sUOM_ID_NAME = temp.optString("UOM_ID_NAME","");
                String sBATCH1_CONT_FLG = temp.optString("BATCH1_CONT_FLG","");
                //判斷是否啓用批號1，如果啓用批號1，則不執行下列程式，直接將焦點切換到批號01
                if("Y".equals(sBATCH1_CONT_FLG))
                {
                    // No line is created yet for batch-controlled stock. The code stays in
                    // txtInput and focus moves to the batch field, where findPLUBatch resumes with
                    // both values.
                    editText = (EditText) getActivity().findViewById(R.id.txtInputBatch);
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                //檢核是否已經存在
                if(bill.findSTK(sSTK_ID,sSTKATTR1,sSTKATTR2,sSTKATTR3,sSTKATTR4,sSTKATTR5))
                {
                    // findSTK is given the stock id and the five attribute values. When it returns
                    // true, showInfo redraws from bill.m_Line and the quantity field gets focus
                    // instead of a second line being created.
                    showInfo(null);
                    editText = (EditText) getActivity().findViewById(R.id.txtInput);
                    editText.setText("");
                    editText = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                //新增加
                HH_BINTRANS_DTL hh7DtlBill = new HH_BINTRANS_DTL();
                hh7DtlBill.sMAIN_REC_KEY = bill.sREC_KEY;
                hh7DtlBill.sMAS_REC_KEY = bill.sREC_KEY;
                hh7DtlBill.iLINE_NO = bill.m_Line_List.size()+1;
                hh7DtlBill.sBIN_ID = bill.sBIN_ID;
                hh7DtlBill.sPLU_ID = pluId;
                hh7DtlBill.sSTK_ID = sSTK_ID;
                hh7DtlBill.sNAME = sNAME;
                hh7DtlBill.sLINE_TYPE = sLINE_TYPE;
                hh7DtlBill.sMODEL = sMODEL;
                hh7DtlBill.sSTKATTR1_ID = sSTKATTR1_ID;
                hh7DtlBill.sSTKATTR1 = sSTKATTR1;
                hh7DtlBill.sSTKATTR2_ID = sSTKATTR2_ID;
                hh7DtlBill.sSTKATTR2 = sSTKATTR2;
                hh7DtlBill.sSTKATTR3_ID = sSTKATTR3_ID;
                hh7DtlBill.sSTKATTR3 = sSTKATTR3;
                hh7DtlBill.sSTKATTR4_ID = sSTKATTR4_ID;
                hh7DtlBill.sSTKATTR4 = sSTKATTR4;
                hh7DtlBill.sSTKATTR5_ID = sSTKATTR5_ID;
                hh7DtlBill.sSTKATTR5 = sSTKATTR5;
                hh7DtlBill.sUOM_ID = sUOM_ID;
                hh7DtlBill.sUOM_ID_NAME = sUOM_ID_NAME;
                hh7DtlBill.dSTK_QTY = BigDecimal.valueOf(1);
                // An add still in flight is cancelled, so only this line is sent.
                if(newItemAsyncTask!=null) {
                    newItemAsyncTask.cancel(true);
                }

                newItemAsyncTask = new NewItemAsyncTask(hh7DtlBill);
                newItemAsyncTask.execute();

            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Runs the same server lookup as FindPLUAsyncTask but also carries the typed batch number. It
     * always selects or creates a line itself, and never sends focus back to the batch field.
     */
    private class FindPLUBatch1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String pluId;
        private final String batchId1;

        FindPLUBatch1AsyncTask(String pluId, String batchId1) {
            this.pluId = pluId;
            this.batchId1 = batchId1;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // The query is the same as FindPLUAsyncTask's. The batch number is not part of it
                // and is used only when matching or creating the line.
                String sql = "select A.*,B.NAME as UOM_ID_NAME,ep_misc.get_batch1_cont_flg(A.STK_ID,'" +
                        epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                        +"') as BATCH1_CONT_FLG from PLUMASALL A,STKUOM B " +
                        "where A.UOM_ID = B.UOM_ID(+) " +
                        "and (A.ORG_ID = '" +
                        epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                        + "' or A.ORG_ID is null) and A.PLU_ID = '"
                        + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonObject_data = new JSONObject();
                JSONObject jsonObject_para = new JSONObject();
                jsonObject_para.put("sql", sql);
                jsonObject_data.put("data", jsonObject_para);

                String result = HttpClient.invoke(url,jsonObject_data.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));


                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
            EditText editText = null;
            EditText editText_main = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                editText_main = (EditText) getActivity().findViewById(R.id.txtInput);
                editText = (EditText)getActivity().findViewById(R.id.txtInputBatch);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    // On failure, focus goes to the code field rather than the batch field, and
                    // both inputs keep their text.
                    ControlUtil.editTextGetFocus(editText_main);
                    return;
                }



                JSONObject jsonObject = (JSONObject)epbReturnObject.object;
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("item");
                if(jsonArray.length()<1)
                {
                    String message = getString(R.string.string_message_no_find_item);
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(editText_main);
                    return;
                }
                JSONObject temp = jsonArray.getJSONObject(0);
                String sSTK_ID = temp.optString("STK_ID","");
                String sNAME = temp.optString("NAME","");
                String sLINE_TYPE = temp.optString("LINE_TYPE","");
                String sMODEL= temp.optString("MODEL","");
                String sSTKATTR1_ID= temp.optString("STKATTR1_ID","");
                String sSTKATTR2_ID= temp.optString("STKATTR2_ID","");
                String sSTKATTR3_ID= temp.optString("STKATTR3_ID","");
                String sSTKATTR4_ID= temp.optString("STKATTR4_ID","");
                String sSTKATTR5_ID= temp.optString("STKATTR5_ID","");
                String sSTKATTR1= temp.optString("STKATTR1","");
                String sSTKATTR2= temp.optString("STKATTR2","");
                String sSTKATTR3= temp.optString("STKATTR3","");
                String sSTKATTR4= temp.optString("STKATTR4","");
                String sSTKATTR5= temp.optString("STKATTR5","");
                String sUOM_ID = temp.optString("UOM_ID","");
                String sUOM_ID_NAME = temp.optString("UOM_ID_NAME","");
                // Only an exact "N" takes the first path, which matches by stock and attributes
                // alone and ignores the typed batch. Any other flag, including "Y", an empty
                // string or a missing column, takes the batch path further down, where the batch
                // must match as well.
                String BATCH1_CONT_FLG = temp.optString("BATCH1_CONT_FLG","");
                //判斷是否啓用批號1，如果未啓用批號1則判斷是否存在相同貨號，如果存在則定位到該行，如果不存在則新增加一行
                if("N".equals(BATCH1_CONT_FLG))
                {
                    //檢核是否已經存在
                    if(bill.findSTK(sSTK_ID,sSTKATTR1,sSTKATTR2,sSTKATTR3,sSTKATTR4,sSTKATTR5))
                    {
                        showInfo(null);
                        editText_main.setText("");
                        editText.setText("");
                        editText = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                        ControlUtil.editTextGetFocus(editText);
                        return;
                    }
                    //新增加
                    HH_BINTRANS_DTL hh7DtlBill = new HH_BINTRANS_DTL();
                    // A non-batch line is stored with flag "N" and an empty batch id. Later local
                    // matches in findPLUBatch then accept it whatever batch is typed.
                    hh7DtlBill.sMAIN_REC_KEY = bill.sREC_KEY;
                    hh7DtlBill.sMAS_REC_KEY = bill.sREC_KEY;
                    hh7DtlBill.iLINE_NO = bill.m_Line_List.size()+1;
                    hh7DtlBill.sBIN_ID = bill.sBIN_ID;
                    hh7DtlBill.sPLU_ID = pluId;
                    hh7DtlBill.sSTK_ID = sSTK_ID;
                    hh7DtlBill.sNAME = sNAME;
                    hh7DtlBill.sLINE_TYPE = sLINE_TYPE;
                    hh7DtlBill.sMODEL = sMODEL;
                    hh7DtlBill.sSTKATTR1_ID = sSTKATTR1_ID;
                    hh7DtlBill.sSTKATTR1 = sSTKATTR1;
                    hh7DtlBill.sSTKATTR2_ID = sSTKATTR2_ID;
                    hh7DtlBill.sSTKATTR2 = sSTKATTR2;
                    hh7DtlBill.sSTKATTR3_ID = sSTKATTR3_ID;
                    hh7DtlBill.sSTKATTR3 = sSTKATTR3;
                    hh7DtlBill.sSTKATTR4_ID = sSTKATTR4_ID;
                    hh7DtlBill.sSTKATTR4 = sSTKATTR4;
                    hh7DtlBill.sSTKATTR5_ID = sSTKATTR5_ID;
                    hh7DtlBill.sSTKATTR5 = sSTKATTR5;
                    hh7DtlBill.sBATCH1_CONT_FLG = "N";
                    hh7DtlBill.sBATCH_ID1 = "";
                    hh7DtlBill.sUOM_ID = sUOM_ID;
                    hh7DtlBill.sUOM_ID_NAME = sUOM_ID_NAME;
                    hh7DtlBill.dSTK_QTY = BigDecimal.valueOf(1);
                    if(newItemAsyncTask!=null) {
                        newItemAsyncTask.cancel(true);
                    }

                    newItemAsyncTask = new NewItemAsyncTask(hh7DtlBill);
                    newItemAsyncTask.execute();
                    // The return keeps the batch path below from also running for this item.
                    return;
                }
                //其他情況按貨號及批號1判斷是否存在，如果存在則跳到數量，如果不存在則新增加一行
                //檢核是否已經存在
                if (bill.findSTK_BATCH1(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5, batchId1)) {

                    showInfo(null);
                    editText_main.setText("");
                    editText.setText("");
                    editText_main = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                    ControlUtil.editTextGetFocus(editText_main);
                    return;
                }
                //新增加
                HH_BINTRANS_DTL hh7DtlBill = new HH_BINTRANS_DTL();
                // A line on the batch path is flagged "Y" whatever the server returned. A server
                // flag of "" with batch B7 therefore produces a stored line flagged "Y" with batch
                // B7.
                hh7DtlBill.sMAIN_REC_KEY = bill.sREC_KEY;
                hh7DtlBill.sMAS_REC_KEY = bill.sREC_KEY;
                hh7DtlBill.iLINE_NO = bill.m_Line_List.size() + 1;
                hh7DtlBill.sBIN_ID = bill.sBIN_ID;
                hh7DtlBill.sPLU_ID = pluId;
                hh7DtlBill.sSTK_ID = sSTK_ID;
                hh7DtlBill.sNAME = sNAME;
                hh7DtlBill.sLINE_TYPE = sLINE_TYPE;
                hh7DtlBill.sMODEL = sMODEL;
                hh7DtlBill.sSTKATTR1_ID = sSTKATTR1_ID;
                hh7DtlBill.sSTKATTR1 = sSTKATTR1;
                hh7DtlBill.sSTKATTR2_ID = sSTKATTR2_ID;
                hh7DtlBill.sSTKATTR2 = sSTKATTR2;
                hh7DtlBill.sSTKATTR3_ID = sSTKATTR3_ID;
                hh7DtlBill.sSTKATTR3 = sSTKATTR3;
                hh7DtlBill.sSTKATTR4_ID = sSTKATTR4_ID;
                hh7DtlBill.sSTKATTR4 = sSTKATTR4;
                hh7DtlBill.sSTKATTR5_ID = sSTKATTR5_ID;
                hh7DtlBill.sSTKATTR5 = sSTKATTR5;
                hh7DtlBill.sBATCH1_CONT_FLG = "Y";
                hh7DtlBill.sBATCH_ID1 = batchId1;
                hh7DtlBill.sUOM_ID = sUOM_ID;
                hh7DtlBill.sUOM_ID_NAME = sUOM_ID_NAME;
                hh7DtlBill.dSTK_QTY = BigDecimal.valueOf(1);
                if(newItemAsyncTask!=null) {
                    newItemAsyncTask.cancel(true);
                }

                newItemAsyncTask = new NewItemAsyncTask(hh7DtlBill);
                newItemAsyncTask.execute();
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                if (editText_main != null) {
                    ControlUtil.editTextGetFocus(editText_main);
                }
            }
            finally {
                // running is released once this lookup's result has been handled, whether or not a
                // NewItemAsyncTask was started from it. The finally also runs after the early
                // returns above.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Sends a prepared line to the server and, only on success, adds it to bill together with the
     * key the server assigned.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH_BINTRANS_DTL line;

        NewItemAsyncTask(HH_BINTRANS_DTL line) {
            this.line = line;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The line is posted to the binTransNewItem action as data.line, serialised by
                // HH_BINTRANS_DTL.getItemJson.
                String url = epbApplication.m_epbSetting.m_url + "binTransNewItem";
                JSONObject jsonObject = HH_BINTRANS_DTL.getItemJson(line);
                JSONObject jsonObject_data = new JSONObject();
                JSONObject jsonObject_para = new JSONObject();
                jsonObject_para.put("line", jsonObject);
                jsonObject_data.put("data", jsonObject_para);

                String result = HttpClient.invoke(url,jsonObject_data.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));


                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                editText = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText editText_main = (EditText)getActivity().findViewById(R.id.txtInputBatch);
                EditText editText_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    // On failure the line is not added. showInfo redraws the unchanged bill, and
                    // focus returns to the code field with its text intact.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                JSONObject jsonObject = (JSONObject)epbReturnObject.object;
                // The server's data.REC_KEY is set on the line before fDetail_AddToList, so the
                // line enters the list already carrying its key.
                String sREC_KEY = EpbFunction.getString(jsonObject.getJSONObject("data").getString("REC_KEY"));
                line.sREC_KEY = sREC_KEY;
                bill.fDetail_AddToList(line);
                showInfo(null);
                editText.setText("");
                editText_main.setText("");
                // Both inputs are cleared and focus lands on the quantity, which shows the
                // starting 1 selected for overwriting.
                ControlUtil.editTextGetFocus(editText_STK_QTY);
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Changes a quantity in two steps on bill. startModifySTK_QTY builds the SQL posted to the
     * execute action, and completeModifySTK_QTY runs only after the server answers "S". Any
     * failure leaves the second step uncalled.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final BigDecimal qty;

        ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifySTK_QTY(qty);
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();
                jsonObject_data.put("sql", sql);
                jsonObject.put("data",jsonObject_data);

                String result = HttpClient.invoke(url,jsonObject.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                editText = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                // A true result redraws the line and total and sends focus back to the scan field
                // for the next item. A false result shows the save-failure message and keeps focus
                // on the quantity.
                if(bill.completeModifySTK_QTY()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    return;
                }
                String message = getString(R.string.string_message_save_failure);
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();
                ControlUtil.editTextGetFocus(editText);
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
                // Releases the flag set by modifySTK_QTY on every path, including the early return
                // for a detached fragment.
                running = false;
            }
        }
    }

    /**
     * Asks the completeHH7B action to complete the whole document, identified by the bill's
     * REC_KEY and sent with the app code and user id. Its bill field is the one passed from
     * complete(), and it hides the fragment field of the same name.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH_BINTRANS_MAS bill;

        CompleteAsyncTask(HH_BINTRANS_MAS bill) {
            this.bill = bill;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();
                jsonObject_data.put("type", "COMPLETE_BINTAKEPLAN");
                jsonObject_data.put("recKey", bill.sREC_KEY);
                jsonObject_data.put("appCode", sAPP_CODE);
                jsonObject_data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data",jsonObject_data);

                String result = HttpClient.invoke(url,jsonObject.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
                // Looked up before the dialogs are built, so the failure dialog's OK handler can
                // refocus it.
                final EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
                String title = getString(R.string.string_information);
                String btnok = getString(R.string.string_ok);
                // A failure is shown in a dialog rather than a toast. OK only returns focus to the
                // scan field, and the screen stays open.
                if (!"S".equals(epbReturnObject.status)) {
                    String content = epbReturnObject.message;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(content)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(
                                    btnok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface
                                                                    dialog,
                                                            int whichButton) {

                                            ControlUtil.editTextGetFocus(editText);

                                        }
                                    }).create().show();
                    return;
                }

                JSONObject jsonObject = ((JSONObject)epbReturnObject.object).getJSONObject("data");
                // docId is optional. Without one, the plain success text is shown; otherwise the
                // success-with-id text is shown with the id appended directly after it.
                String sNEW_REC_KEY = jsonObject.optString("docId","");
                String content = "".equals(sNEW_REC_KEY)?getString(R.string.string_success):
                        getString(R.string.string_message_success_doc_id)+sNEW_REC_KEY;
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(content)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(
                                btnok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface
                                                                dialog,
                                                        int whichButton) {
                                        // The screen is left only when OK is tapped. Until then
                                        // the dialog stays up, even though the finally block below
                                        // has already released running.
                                        getActivity().getFragmentManager().popBackStack();
                                    }
                                }).create().show();
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                // The dialog is dismissed before the attachment check, so a detached fragment
                // still loses its progress dialog but shows nothing else.
                if (getActivity() == null) {
                    return;
                }
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Posts an UNDO_BINTAKEPLAN request for the bill to the same completeHH7B action that complete
     * uses, without the app code.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH_BINTRANS_MAS hh7MasBill;

        UndoAsyncTask(HH_BINTRANS_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();
                jsonObject_data.put("type", "UNDO_BINTAKEPLAN");
                jsonObject_data.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject_data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data",jsonObject_data);


                String result = HttpClient.invoke(url,jsonObject.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));


                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
                if (getActivity() == null) return;
                EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
                String content = "";
                if (!"S".equals(epbReturnObject.status)) {
                    content = epbReturnObject.message;
                    Toast toast = Toast.makeText(getActivity(), content, Toast.LENGTH_LONG);
                    toast.show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                content = getString(R.string.string_success);
                Toast toast = Toast.makeText(getActivity(), content, Toast.LENGTH_LONG);
                toast.show();
                // bill is not changed locally; after a successful undo, a toast is shown and the
                // screen is popped at once.
                getActivity().getFragmentManager().popBackStack();
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Removes the current line with the same two-step pattern. bill.startDelete gives the SQL for
     * the execute action, and bill.completeDelete runs only after an "S" reply.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        DeleteAsyncTask() {
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startDelete();
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();
                jsonObject_data.put("sql", sql);
                jsonObject.put("data",jsonObject_data);

                String result = HttpClient.invoke(url,jsonObject.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                editText = (EditText)getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                // A true result redraws from bill as completeDelete left it. A false result
                // reports a delete failure and leaves focus on the scan field.
                if(bill.completeDelete() ) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                String message = getString(R.string.string_message_delete_failure);
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();
                ControlUtil.editTextGetFocus(editText);
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Removes every line with the same pattern through bill.startClear and, after an "S" reply,
     * bill.completeClear.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        ClearAsyncTask() {
        }

        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startClear();
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();
                jsonObject_data.put("sql", sql);
                jsonObject.put("data",jsonObject_data);

                String result = HttpClient.invoke(url,jsonObject.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;

                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();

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
            EditText editText = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                editText = (EditText)getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast toast = Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG);
                    toast.show();
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                // On success the screen redraws from bill as completeClear left it. A false result
                // shows the clear-failure message.
                if(bill.completeClear() ) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);
                    return;
                }
                String message = getString(R.string.string_message_clear_failure);
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();
                ControlUtil.editTextGetFocus(editText);
            }catch (Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG);
                toast.show();
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    private void setEnablement(boolean enable)
    {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the Uri to hand to the host.
         */
        void onFragmentInteraction(Uri uri);
    }

}
