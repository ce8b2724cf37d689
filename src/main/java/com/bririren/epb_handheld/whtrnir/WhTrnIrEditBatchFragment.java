/*
 * Lets a handheld user spread the current line's stock quantity across warehouse bins for one
 * bill. The form shows the current detail row of the bill's current line and lists the bins that
 * hold stock of the line's item. The user can add a bin by scanning it, change the quantity of the
 * current row, delete that row or clear all rows. Each change is sent to the server by an
 * AsyncTask that posts JSON to a URL built from the application settings; the bill's local
 * completion step runs only after the server answers with status "S". A shared running flag lets
 * only one user action run at a time, and after each change showInfo refreshes the form from
 * bill.m_Line and its current m_Line_Dtl.
 */
package com.bririren.epb_handheld.whtrnir;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.BinStockInfo;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. The bill
 * must come from newInstance or from saved state before onCreateView runs, because onCreateView
 * reads bill.m_Line to start the bin query.
 */
public class WhTrnIrEditBatchFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener  {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the bill and onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    /**
     * Created lazily by getAdapter, so the list view and the bin query's result handler always
     * share one adapter instance.
     */
    private EpbDataAdapter adapter;
    private String mParam1;
    private String mParam2;
    /**
     * Set only by newInstance and not written to the saved state, so after the fragment is
     * recreated it falls back to the empty string.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Of these four values only sWH_ID is saved and restored. It filters both the checkBin request
     * and the bin stock query, so an empty warehouse id is sent to the server as it is.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * Source of the server base URL, the user's organisation id and the resources passed to other
     * fragments; onCreate replaces the value given to newInstance with the activity's application
     * object.
     */
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;
    /**
     * The bill being edited. Its m_Line is the current line and m_Line.m_Line_Dtl the current
     * detail row; the navigation buttons move that cursor, and every task reads or completes
     * changes on this object.
     */
    private HH7_MAS bill;
    /**
     * Guard shared by findBIN_ID, modifySTK_QTY, deleteBatch and clearBatch. Each returns at once
     * while it is true, and the validation failures, dialog cancels and the tasks' onPostExecute
     * finally blocks set it back to false.
     */
    private boolean running = false;
    /**
     * Decides whether onCreateView fills the adapter from EpbDataList. It is not saved, so a
     * recreated fragment fills the adapter again.
     */
    private boolean blockInitialized = false;
    /**
     * Bin rows last loaded by GetBinAsyncTask; that task replaces the whole list rather than
     * merging into it.
     */
    private List<BinStockInfo> EpbDataList = new ArrayList<>();

    /**
     * Values are assigned straight to fields while the argument bundle stays empty. They last only
     * as long as this instance; after the system recreates the fragment, only the bill and sWH_ID
     * come back, from saved state.
     */
    public static WhTrnIrEditBatchFragment newInstance(String pAPP_CODE,String pHH_TYPE,EpbApplication epb_Application,
                                                   HH7_MAS bill) {
        WhTrnIrEditBatchFragment fragment = new WhTrnIrEditBatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = pAPP_CODE;
        fragment.sHH_TYPE = pHH_TYPE;
        fragment.epbApplication = epb_Application;
        fragment.bill = bill;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the application from the activity keeps this field set after recreation, when
        // newInstance is not called again.
        epbApplication = (EpbApplication) getActivity().getApplication();

        // A null bundle means a fresh start, so the fields set by newInstance are left as they
        // are.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whtrnir_fragment_edit_batch, container, false);
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan replace the previous bin code instead of
        // being appended to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Soft-keyboard Send or Done actions and an Enter key release all submit the scanned bin
        // code to findBIN_ID.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for IME actions, so it is checked before its key code is read;
                // only the key release counts, so one press does not submit twice.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode() && KeyEvent.ACTION_UP==event.getAction())) {
                    findBIN_ID();
                    return true;
                }
                return false;
            }
        });
        // Catches hardware Enter keys, as some scanners send them, that do not reach the
        // editor-action listener. A repeat while a lookup is running is dropped by the running
        // check in findBIN_ID.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER==keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    findBIN_ID();
                    return true;
                }
                return false;
            }
        });
        EditText txtBIN_ID = (EditText)view.findViewById(R.id.txtBIN_ID);
        // Bin, item, unit and source-quantity fields are display only; the quantity field is the
        // one value the user edits on this form.
        ControlUtil.setEditTextEnable(txtBIN_ID,false);
        EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        EditText plainTextSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
        plainTextSTK_QTY.setSelectAllOnFocus(true);
        // Same trigger rule as the scan field, but it submits the typed quantity to modifySTK_QTY.
        plainTextSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event!=null && KeyEvent.KEYCODE_ENTER==event.getKeyCode() && KeyEvent.ACTION_UP==event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        plainTextSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER==keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        EditText txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID,false);
        EditText txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY,false);
        Button btnFirst = (Button)view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious = (Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = (Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast = (Button)view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        Button btnClear = (Button)view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        Button btnDelete = (Button)view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // The inflated view is passed in because it is not yet attached to the activity, so
        // getActivity().findViewById would not find these widgets at this point.
        showInfo(view);

        ListView lista = (ListView) view.findViewById(R.id.dataFragmentListView);

        // Until the bin query returns, the list's own empty view is shown.
        lista.setAdapter(getAdapter());
        lista.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On first creation the adapter is filled from EpbDataList, which is empty until the bin
        // query returns. Both branches hide the loading indicators, so the empty view shows only
        // its remaining content.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        // The bin query runs once per fragment instance. If bill.m_Line is null, reading its item
        // id throws inside doInBackground, and the task reports that as status "F".
        if (!init) {
            if (getBinAsyncTask != null) {
                getBinAsyncTask.cancel(true);
            }

            getBinAsyncTask = new GetBinAsyncTask(bill.m_Line);
            getBinAsyncTask.execute();
            init = true;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the bill and the warehouse id survive recreation; the adapter's rows are loaded
        // again by a new bin query.
        outState.putSerializable(KEY_BILL,bill);
        outState.putString("sWH_ID", sWH_ID);
    }

    /**
     * Forwards to the host only while the fragment is attached, since onDetach clears the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked here so a missing callback fails at attach time rather than on first
        // use.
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
        // Cleared so that no callback reaches an activity that has been detached.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i,
                            long l) {
    }

    /**
     * Navigation and Back act at once without the running check. Delete and Clear go through the
     * guard because they start server work.
     */
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.btnBack) {
            back();
        } else if (vId == R.id.btnFirst) {
            first();
        } else if (vId == R.id.btnPrevious) {
            previous();
        } else if (vId == R.id.btnNext) {
            next();
        } else if (vId == R.id.btnLast) {
            last();
        } else if (vId == R.id.btnDelete) {
            deleteBatch();
        }else if (vId == R.id.btnClear) {
            clearBatch();
        }

    }

    private void back() {
        // Pops the top entry of the activity's fragment back stack; no pending task is cancelled
        // here.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Moves the bill's detail cursor to the first row and redraws. showInfo gets null so it looks
     * the widgets up in the activity's attached view tree.
     */
    private void first() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    /**
     * Steps the detail cursor back one row and redraws; what happens at the first row is left to
     * fDetail_GetDtl_Previous.
     */
    private void previous() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    /**
     * Steps the detail cursor forward one row and redraws; what happens at the last row is left to
     * fDetail_GetDtl_Next.
     */
    private void next() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    /**
     * Moves the detail cursor to the last row and redraws the form.
     */
    private void last() {
        if (bill.m_Line != null) {
            bill.m_Line.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Asks before deleting the current detail row. running is set before the dialog opens and
     * stays set until the user declines, cancels the dialog, or the delete task finishes.
     */
    private void deleteBatch() {
        if (running) {
            return;
        }
        running = true;
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // With no current line or detail row there is nothing to delete, so focus goes back to the
        // scan field and the guard is released.
        if (bill.m_Line == null || bill.m_Line.m_Line_Dtl == null) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_delete);
        String buttonYes = getString(R.string.string_yes);
        String buttonNo = getString(R.string.string_no);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteItemDtlAsyncTask != null) {
                            deleteItemDtlAsyncTask.cancel(true);
                        }

                        // The task gets the detail row that is current when the user confirms, and
                        // any earlier delete task is cancelled first.
                        deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(bill.m_Line.m_Line_Dtl);
                        deleteItemDtlAsyncTask.execute();
                    }});

        // 按下取消鈕時的listener
        adb.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                running = false;
            }});
        // Covers Back or a tap outside the dialog, where neither button fires, so the guard is not
        // left set.
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                running = false;
            }});
        adb.create().show();
    }

    /**
     * Asks before clearing all detail rows of the current line, with the same running-flag rules
     * as deleteBatch.
     */
    private void clearBatch() {
        if (running) {
            return;
        }
        running = true;
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line == null) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // An empty detail list means nothing to clear, so no dialog is shown.
        if (bill.m_Line.m_Line_Dtl_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_clear);
        String buttonYes = getString(R.string.string_yes);
        String buttonNo = getString(R.string.string_no);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (clearItemDtlAsyncTask != null) {
                            clearItemDtlAsyncTask.cancel(true);
                        }
                        // The clear task takes no row argument; it works on the whole current line
                        // through the bill.
                        clearItemDtlAsyncTask = new ClearItemDtlAsyncTask();
                        clearItemDtlAsyncTask.execute();
                    }});

        // 按下取消鈕時的listener
        adb.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                running = false;
            }});
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                running = false;
            }});
        adb.create().show();
    }

    /**
     * Redraws the form from the bill. Every field is blanked first so values from an earlier row
     * do not stay when the line or detail is missing. Text on the EditTexts is set through post,
     * which runs on the UI thread in posting order, so each blank is applied before the value
     * posted after it. A null view means the widgets are looked up in the activity.
     */
    private void showInfo(View view) {
        final TextView lblSRC_DOC_ID;
        final TextView lblQTYINFO;
        final TextView lblINDEX;
        final EditText txtSTK_ID;
        final EditText txtBIN_ID;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID;

        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
        }

        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.post(new Runnable() {
            public void run() {
                txtSTK_ID.setText("");
            }});
        txtBIN_ID.post(new Runnable() {
            public void run() {
                txtBIN_ID.setText("");
            }});
        txtSTK_QTY.post(new Runnable() {
            public void run() {
                txtSTK_QTY.setText("");
            }});
        // The quantity field is enabled on every redraw, even when there is no current detail row.
        ControlUtil.setEditTextEnable(txtSTK_QTY,true);
        txtSRC_STK_QTY.post(new Runnable() {
            public void run() {
                txtSRC_STK_QTY.setText("");
            }});
        txtUOM_ID.post(new Runnable() {
            public void run() {
                txtUOM_ID.setText("");
            }});

        if (bill != null && bill.m_Line != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Picked total over source total for the whole bill, for example "3/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSRC_STK_QTY_TOTAL);
            // Position of the current detail row, counting from one. For the third of five rows it
            // shows "3/5"; when the current row is not in the list, indexOf gives -1 and the label
            // reads "0/5".
            lblINDEX.setText((bill.m_Line.m_Line_Dtl_List.indexOf(bill.m_Line.m_Line_Dtl)+1)+"/"+
                    bill.m_Line.m_Line_Dtl_List.size());
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }});
            txtSRC_STK_QTY.post(new Runnable() {
                public void run() {
                    // Remaining over source quantity for the line: with dSRC_STK_QTY 10 and
                    // dSTK_QTY 4 it shows "6/10".
                    txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.subtract(bill.m_Line.dSTK_QTY).toString()+
                            "/"+bill.m_Line.dSRC_STK_QTY.toString());
                }});
            txtUOM_ID.post(new Runnable() {
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }});
        }

        // Bin and quantity are filled only when a detail row is current; otherwise they stay blank
        // from the reset above.
        if (bill != null && bill.m_Line != null && bill.m_Line.m_Line_Dtl != null) {
            txtBIN_ID.post(new Runnable() {
                public void run() {
                    txtBIN_ID.setText(bill.m_Line.m_Line_Dtl.sBIN_ID);
                }});
            txtSTK_QTY.post(new Runnable() {
                public void run() {
                    txtSTK_QTY.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
                }});
        }

    }
    /**
     * Lazy creation, so the adapter is built once the fragment has an activity to pass to
     * ArrayAdapter.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null){
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }
    /**
     * One list row per bin. The layout is the item layout, and txtWHBIN_ID is the text view
     * ArrayAdapter fills by default.
     */
    private class EpbDataAdapter extends ArrayAdapter<BinStockInfo> {
        public EpbDataAdapter() {
            super(WhTrnIrEditBatchFragment.this.getActivity(), R.layout.whtrnir_fragment_edit_batch_item, R.id.txtWHBIN_ID);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView writes the item's toString into txtWHBIN_ID; both text views are then
            // overwritten with the bin id and quantity strings.
            View view = super.getView(position, convertView, parent);
            BinStockInfo entity = getItem(position);

            TextView txtWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtWHBIN_ID.setText(entity.sWHBIN_ID);
            txtSTK_QTY.setText(entity.sSTK_QTY);
            return view;
        }
        /**
         * Copies the adapter's current items into a new list in display order, leaving the adapter
         * unchanged.
         */
        public ArrayList<BinStockInfo> collectEpbDataList() {
            ArrayList<BinStockInfo> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    /**
     * Hides the no-data text, the loading text and the progress bar when the layout has them;
     * views that are absent are skipped.
     */
    private void adjustEmptyView(View view, boolean isReserved) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a scanned bin code. Empty input moves focus to the quantity field if a detail row is
     * current, otherwise back to the scan field. A bin the line already has is selected locally.
     * Any other code is checked on the server, and the running flag stays set until that check's
     * onPostExecute finishes. If bill.m_Line is null, the lookup throws and the catch shows the
     * exception message.
     */
    private void findBIN_ID() {
        if (running) {
            return;
        }
        running = true;
        EditText txtInput = null;
        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            String value = txtInput.getText().toString().trim();
            if ("".equals(value)) {
                if (bill.m_Line != null && bill.m_Line.m_Line_Dtl != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    running = false;
                    return;
                }
                ControlUtil.editTextGetFocus(txtInput);
                running = false;
                return;
            }
            // 已存在的貨位直接選取
            if (bill.m_Line.findBATCH_BIN_ID(value)) {
                txtInput.setText("");
                showInfo(null);
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                running = false;
                return;
            }
            if (findBIN_IDAsyncTask != null) {
                findBIN_IDAsyncTask.cancel(true);
            }
            // Any earlier lookup is cancelled, so only the latest code's answer is applied.
            findBIN_IDAsyncTask = new FindBIN_IDAsyncTask(value);
            findBIN_IDAsyncTask.execute();
        } catch(Exception e) {
            Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
            running = false;
        }
    }

    private FindBIN_IDAsyncTask findBIN_IDAsyncTask = null;
    /**
     * Asks the server's checkBin endpoint whether the bin exists in warehouse sWH_ID.
     * doInBackground always returns an EpbReturnObject and never throws: failures become status
     * "F" with a message.
     */
    private class FindBIN_IDAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;

        private FindBIN_IDAsyncTask(String pValue) {
            value = pValue;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"checkBin";
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("WH_ID",sWH_ID);
                jsonData.put("BIN_ID",value);
                jsonContent.put("data",jsonData);
                String content = HttpClient.invoke(url,jsonContent.toString());
                // An empty or null response body is reported as a network failure rather than
                // parsed.
                if (content != null && !"".equals(content)) {
                    JSONObject jsonObj = new JSONObject(content);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = status;
                    ret.message = message;
                    ret.object = jsonObj;
                    return ret;
                } else {
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject ret = new EpbReturnObject();
                ret.status = "F";
                ret.message = message;
                return ret;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed at the start of onPostExecute in every
            // branch.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Returning when detached still runs the finally block, so the running flag is
                // cleared even then.
                if (getActivity() == null) return;
                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if ("S".equals(ret.status)) {
                    JSONObject jsonObj = (JSONObject)ret.object;
                    JSONObject jsonContent = jsonObj.getJSONObject("data");
                    String findFlg = jsonContent.optString("FIND_FLG");
                    // A found bin becomes a new detail row. Its line number is the current row
                    // count plus one (two rows give 3), its quantity starts at zero and its unit
                    // fields are copied from the line. The row is added to the bill only after the
                    // server stores it.
                    if ("Y".equals(findFlg)) {
                        HH7_LINE_DTL lineDtl = new HH7_LINE_DTL();
                        lineDtl.sMAIN_REC_KEY = bill.sREC_KEY;
                        lineDtl.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                        lineDtl.iLINE_NO = bill.m_Line.m_Line_Dtl_List.size()+1;
                        lineDtl.dSTK_QTY = BigDecimal.ZERO;
                        lineDtl.sUOM_ID = bill.m_Line.sUOM_ID;
                        lineDtl.sUOM = bill.m_Line.sUOM;
                        lineDtl.dUOM_RATIO = bill.m_Line.dUOM_RATIO;
                        lineDtl.dUOM_QTY = BigDecimal.ZERO;
                        lineDtl.sBIN_ID = value;
                        // 新增筆
                        if (newItemDtlAsyncTask != null) {
                            newItemDtlAsyncTask.cancel(true);
                        }
                        newItemDtlAsyncTask = new NewItemDtlAsyncTask(lineDtl);
                        newItemDtlAsyncTask.execute();
                    } else {
                        // Unknown bin: an info dialog whose OK button returns focus to the scan
                        // field for another try.
                        String title = getString(R.string.string_information);
                        String message = getString(R.string.string_message_no_bin_id);
                        String buttonOk = getString(R.string.string_ok);
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtInput);
                                    }});
                        adb.create().show();
                    }
                } else {
                    Toast.makeText(getActivity(),ret.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch(Exception e) {
                // The progress dialog is dismissed again here in case the exception was thrown
                // before the dismiss in the try block.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Clears the guard after launching the insert task, so the insert runs while
                // running is false.
                setEnablement(true);
                running = false;
            }
        }
    }

    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    /**
     * Saves a new quantity for the current detail row. The bill turns the quantity into SQL
     * statements, which are posted to the executes endpoint; the bill's change is completed only
     * after the server confirms.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal pQty) {
            qty = pQty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"executes";
                // startModifyBATCH_STK_QTY runs on the background thread and its statements are
                // sent in array order.
                String[] sqls = bill.startModifyBATCH_STK_QTY(qty);
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                JSONArray jsonSqls = new JSONArray();
                int i = 1;
                // Each statement is wrapped with a one-based index, giving data.sqls =
                // [{"sql":..., "index":1}, {"sql":..., "index":2}] for two statements.
                for (String sql : sqls) {
                    JSONObject jsonSql = new JSONObject();
                    jsonSql.put("sql",sql);
                    jsonSql.put("index",i++);
                    jsonSqls.put(jsonSql);
                }
                jsonData.put("sqls",jsonSqls);
                jsonContent.put("data",jsonData);
                String content = HttpClient.invoke(url,jsonContent.toString());
                if (content != null && !"".equals(content)) {
                    JSONObject jsonObj = new JSONObject(content);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = status;
                    ret.message = message;
                    ret.object = jsonObj;
                    return ret;
                } else {
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject ret = new EpbReturnObject();
                ret.status = "F";
                ret.message = message;
                return ret;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            EditText txtSTK_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                // A failed request leaves focus on the quantity field so the user can correct or
                // resend the value.
                if (!"S".equals(ret.status)) {
                    Toast.makeText(getActivity(),ret.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    // Server success alone is not enough: completeModifyBATCH_STK_QTY must also
                    // return true before the form is redrawn and focus goes back to the scan field
                    // for the next bin.
                    if (bill.completeModifyBATCH_STK_QTY()) {
                        showInfo(null);
                        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private class NewItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Stores a new detail row on the server through newItemDtlHH7, then adds it to the bill
         * with the record key the server returns.
         */
        private final HH7_LINE_DTL lineDtl;

        private NewItemDtlAsyncTask(HH7_LINE_DTL pLineDtl) {
            lineDtl = pLineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"newItemDtlHH7";
                // The row is serialized by HH7_LINE_DTL.getItemDtlJson and sent under
                // data.lineDtl.
                JSONObject jsonDtl = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("lineDtl",jsonDtl);
                jsonContent.put("data",jsonData);
                String content = HttpClient.invoke(url,jsonContent.toString());
                if (content != null && !"".equals(content)) {
                    JSONObject jsonObj = new JSONObject(content);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = status;
                    ret.message = message;
                    ret.object = jsonObj;
                    return ret;
                } else {
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject ret = new EpbReturnObject();
                ret.status = "F";
                ret.message = message;
                return ret;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                // On failure the row is not added; the form is redrawn and focus goes back to
                // scanning.
                if (!"S".equals(ret.status)) {
                    Toast.makeText(getActivity(),ret.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    JSONObject jsonObj = (JSONObject) ret.object;
                    JSONObject jsonData = jsonObj.getJSONObject("data");
                    // The server's REC_KEY is stored on the row before it joins the list, so later
                    // modify, delete and clear statements can refer to it.
                    String recKey = EpbFunction.getString(jsonData.getString("REC_KEY"));
                    lineDtl.sREC_KEY = recKey;
                    bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    showInfo(null);
                    if (txtInput != null) {
                        // Clearing the scan field and focusing the quantity prompts the user for
                        // the new bin's amount.
                        txtInput.setText("");
                    }
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;
    /**
     * Deletes the current detail row. The bill supplies the SQL, the statements go to the executes
     * endpoint, and completeDeleteBATCH updates the bill once the server confirms.
     */
    private class DeleteItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE_DTL lineDtl;

        private DeleteItemDtlAsyncTask(HH7_LINE_DTL pLineDtl) {
            lineDtl = pLineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"executes";
                // startDeleteBATCH is called on the background thread; the row passed to the
                // constructor is not used to build the request.
                String[] sqls = bill.startDeleteBATCH();
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                JSONArray jsonSqls = new JSONArray();
                int i = 1;
                // Statements carry a one-based index in array order, as in the quantity update.
                for (String sql : sqls) {
                    JSONObject jsonSql = new JSONObject();
                    jsonSql.put("sql",sql);
                    jsonSql.put("index",i++);
                    jsonSqls.put(jsonSql);
                }
                jsonData.put("sqls",jsonSqls);
                jsonContent.put("data",jsonData);
                String content = HttpClient.invoke(url,jsonContent.toString());
                if (content != null && !"".equals(content)) {
                    JSONObject jsonObj = new JSONObject(content);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = status;
                    ret.message = message;
                    ret.object = jsonObj;
                    return ret;
                } else {
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject ret = new EpbReturnObject();
                ret.status = "F";
                ret.message = message;
                return ret;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                // A server failure still redraws the form, so the fields show the bill as it is
                // after the failed attempt.
                if (!"S".equals(ret.status)) {
                    Toast.makeText(getActivity(),ret.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The row leaves the bill only when completeDeleteBATCH returns true;
                    // otherwise a save-failure message is shown and the form is not redrawn.
                    if (bill.completeDeleteBATCH()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    private ClearItemDtlAsyncTask clearItemDtlAsyncTask = null;
    /**
     * Removes all detail rows of the current line. The statements come from startClearBATCH and
     * are posted to the executes endpoint.
     */
    private class ClearItemDtlAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private ClearItemDtlAsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url+"executes";
                String[] sqls = bill.startClearBATCH();
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                JSONArray jsonSqls = new JSONArray();
                int i = 1;
                // Same one-based indexing of statements as the other executes requests.
                for (String sql : sqls) {
                    JSONObject jsonSql = new JSONObject();
                    jsonSql.put("sql",sql);
                    jsonSql.put("index",i++);
                    jsonSqls.put(jsonSql);
                }
                jsonData.put("sqls",jsonSqls);
                jsonContent.put("data",jsonData);
                String content = HttpClient.invoke(url,jsonContent.toString());
                if (content != null && !"".equals(content)) {
                    JSONObject jsonObj = new JSONObject(content);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = status;
                    ret.message = message;
                    ret.object = jsonObj;
                    return ret;
                } else {
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject ret = new EpbReturnObject();
                ret.status = "F";
                ret.message = message;
                return ret;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(ret.status)) {
                    Toast.makeText(getActivity(),ret.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // On server success the local step is completeDeleteBATCH, the same completion
                    // call the single-row delete uses.
                    if (bill.completeDeleteBATCH()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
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
     * Set once onCreateView has started the bin query, so recreating the view on the same instance
     * does not run the query again.
     */
    private boolean init = false;

    private void setEnablement(boolean enabled) {
    }

    /**
     * Checks the typed quantity for the current detail row before sending it. Every failed check
     * shows a message anchored to the quantity field and releases the guard; an unchanged quantity
     * sends nothing.
     */
    private void modifySTK_QTY() {
        if (running) {
            return;
        }
        running = true;
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        // 檢查資料
        if (bill.m_Line_List.size()<=0 || bill.m_Line.m_Line_Dtl_List.size()<=0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        String value = txtSTK_QTY.getText().toString().trim();
        if ("".equals(value)) {
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(),message,txtSTK_QTY);
            running = false;
            return;
        }else if (value.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(),message,txtSTK_QTY);
            running = false;
            return;
        }
        BigDecimal qty = BigDecimal.ZERO;
        try {
            qty = new BigDecimal(value);
        } catch(Exception e) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(),message,txtSTK_QTY);
            running = false;
            return;
        }
        // Only negative values are refused here; zero is accepted.
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(),message,txtSTK_QTY);
            running = false;
            return;
        }
        if (qty.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(),message,txtSTK_QTY);
            running = false;
            return;
        }
        // 檢查數量是否改變
        if (bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(qty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }
        // 檢查數量
        int size = bill.m_Line.m_Line_Dtl_List.size();
        BigDecimal qtyTotal = BigDecimal.ZERO;
        for (int i=0;i<size;i++) {
            qtyTotal = qtyTotal.add(bill.m_Line.fDetail_Get2(i).dSTK_QTY);
        }
        if (qtyTotal.subtract(bill.m_Line.m_Line_Dtl.dSTK_QTY).add(qty).
                compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String message = getString(R.string.string_message_over_qty)+" ["+bill.m_Line.dSRC_STK_QTY+"]";
            MessageUtil.showInfoMessage(getActivity(),message,txtSTK_QTY);
            running = false;
            return;
        }
        // Any earlier update task is cancelled, so only this quantity's result is applied.
        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
        modifyQtyAsyncTask.execute();
    }

    private GetBinAsyncTask getBinAsyncTask = null;

    /**
     * Loads the bins that hold stock of the line's item in the current warehouse and fills the
     * list. It sends one SELECT through the getData endpoint and expects the rows under data.item.
     */
    private class GetBinAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE item;

        private GetBinAsyncTask(HH7_LINE pItem) {
            item = pItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Only active bins with non-zero stock are listed, TRF and IN-TRANSIT are
                // excluded, and rows are ordered by bin id. Single quotes in the organisation,
                // warehouse and item ids are doubled so each value stays inside its quoted SQL
                // literal.
                String sql = "SELECT A.WHBIN_ID,A.STK_QTY FROM wh_summarys A,whbinmas B WHERE A.WH_ID = b.WH_ID and A.WHBIN_ID = B.WHBIN_ID and B.STATUS_FLG = 'A' and A.ORG_ID = '"+
                        epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''")+"' and A.WH_ID = '"+
                        sWH_ID.replaceAll("'","''")+
                        "' and A.STK_ID = '"+item.sSTK_ID.replaceAll("'","''")+
                        "' and A.STK_QTY <> 0 and A.WHBIN_ID <> 'TRF' and A.WHBIN_ID <> 'IN-TRANSIT' order by A.whbin_id";
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonContent.put("data", jsonData);
                String content = HttpClient.invoke(url, jsonContent.toString());
                if (content != null && !"".equals(content)) {
                    JSONObject jsonObj = new JSONObject(content);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = status;
                    ret.message = message;
                    ret.object = jsonObj;
                    return ret;
                } else {
                    EpbReturnObject ret = new EpbReturnObject();
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject ret = new EpbReturnObject();
                ret.status = "F";
                ret.message = message;
                return ret;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            // The scan field is looked up before the try, so the catch block can use it; it stays
            // null when the fragment is already detached.
            EditText txtInput = getActivity() == null ? null : (EditText)getActivity().findViewById(R.id.txtInput);
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // A result that arrives after the fragment has left its activity is only
                    // logged and not applied.
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(ret.status)) {
                        JSONObject jsonObj = (JSONObject) ret.object;
                        JSONArray jsonArray = jsonObj.getJSONObject("data").getJSONArray("item");
                        ArrayList<BinStockInfo> list = new ArrayList<>();
                        // Missing fields become empty strings through optString, so a row with no
                        // quantity still appears, with a blank amount.
                        for (int i = 0, len=jsonArray.length(); i < len; i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            BinStockInfo binStockInfo = new BinStockInfo();
                            binStockInfo.sWHBIN_ID = json.optString("WHBIN_ID", "");
                            binStockInfo.sSTK_QTY = json.optString("STK_QTY", "");
                            list.add(binStockInfo);
                        }
                        // The list is replaced as a whole, and the adapter is refilled from the
                        // same list so the display matches EpbDataList.
                        EpbDataList = list;
                        getAdapter().clear();
                        getAdapter().addAll(EpbDataList);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        Toast.makeText(getActivity(), ret.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Shows the text in a StringFragment that replaces the activity's main container. Adding the
     * change to the back stack lets back() return to this form.
     */
    private void showString(String value) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication,value);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.whtrnirActivityRelativeLayout, stringFragment, "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Callback the host activity must provide; onButtonPressed passes a Uri through it while the
     * fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
