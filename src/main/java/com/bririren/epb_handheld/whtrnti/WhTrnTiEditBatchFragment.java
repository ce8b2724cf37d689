/*
 * Lets a handheld user spread the quantity of the bill's current line across warehouse bins,
 * showing which bins in the warehouse hold stock for the line's item. Scanning or typing a bin
 * into the input field first checks the line's existing details and then asks the server through
 * checkBin. A recognised bin is created on the server through newItemDtlHH7 and then added to the
 * line. Editing the quantity, deleting the current detail or clearing all details sends SQL built
 * by the bill to the executes endpoint, and the bill's matching complete step runs only after a
 * success status. Every request runs in an AsyncTask whose onPostExecute redraws the screen from
 * the shared bill through showInfo. The shared running flag blocks a second action from starting
 * while one is in flight.
 */
package com.bririren.epb_handheld.whtrnti;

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
 * Receives the clicks of the seven buttons wired in onCreateView and dispatches them through
 * onClick.
 */
public class WhTrnTiEditBatchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Key under which the bill is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Store and warehouse fields are public so they can be set from outside, but only sWH_ID is
     * used here: it filters the bin-stock query, is sent to checkBin, and is the only one of them
     * saved and restored across recreation.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * Shared mutable model read and changed by every handler and task: m_Line is the current line,
     * m_Line_Dtl its current detail and m_Line_Dtl_List all of that line's details.
     */
    private HH7_MAS bill;
    /**
     * Re-entrancy guard: set when an action starts and cleared when it ends early or when its
     * task's onPostExecute reaches its finally block, so a repeated Enter or button press is
     * ignored while a request is pending.
     */
    private boolean running = false;
    /**
     * False until the first onCreateView has copied EpbDataList into the adapter; later view
     * re-creations keep the adapter's items.
     */
    private boolean blockInitialized= false;
    /**
     * Bins with stock for the current line's item, replaced as a whole by GetBinAsyncTask when the
     * query succeeds.
     */
    private List<BinStockInfo> EpbDataList = new ArrayList<BinStockInfo>();
    /**
     * Makes the bin query run only on the first onCreateView of this instance, not again when the
     * view is rebuilt after a back-stack return.
     */
    private boolean init=false;
    /**
     * Supplies the server base URL (m_epbSetting.m_url) and the user's orgId used by the requests.
     */
    private EpbApplication epbApplication;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    /**
     * One reference per request kind, so starting a new request of a kind first cancels the
     * previous task of that kind.
     */
    private FindBIN_IDAsyncTask findBIN_IDAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private NewItemDtlAsyncTask newItemDtlAsyncTask = null;
    private DeleteItemDtlAsyncTask deleteItemDtlAsyncTask = null;
    private ClearItemDtlAsyncTask clearItemDtlAsyncTask = null;
    private GetBinAsyncTask getBinAsyncTask=null;

    public WhTrnTiEditBatchFragment() {
    }

    /**
     * The values go straight into fields while the arguments bundle stays empty, so they live only
     * as long as this instance; after recreation onCreate re-reads the application object and
     * restores just bill and sWH_ID.
     */
    public static WhTrnTiEditBatchFragment newInstance(String sAPP_CODE, String sHH_TYPE,EpbApplication aApp,HH7_MAS aBill) {
        WhTrnTiEditBatchFragment fragment = new WhTrnTiEditBatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE=sAPP_CODE;
        fragment.sHH_TYPE=sHH_TYPE;
        fragment.epbApplication=aApp;
        fragment.bill=aBill;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always replaces the object given to newInstance with the activity's application, so the
        // field is set again after the system recreates the fragment.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // On recreation the bill and warehouse id come back from the state written by
        // onSaveInstanceState; on a first creation the fields set by newInstance are kept.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.whtrnti_fragment_edit_batch, container, false);

        //注册入口
        EditText txtInput=(EditText)view.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan or entry overwrite the previous value
        // instead of appending to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Enter can arrive either as an editor action (send, done, or an Enter key-up delivered
        // with the action) or as a raw key event depending on the input device, so both listeners
        // call findBIN_ID; the running flag makes a second call while a lookup is pending a no-op.
        txtInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findBIN_ID();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtInput.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findBIN_ID();
                    return true;
                } else {
                    return false;
                }
            }
        });
        //明细部分
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBIN_ID),false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID),false);
        EditText txtSTK_QTY=(EditText)view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        // The quantity field is submitted the same two ways as the input field, both calling
        // modifySTK_QTY.
        txtSTK_QTY.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });
        txtSTK_QTY.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Unit and source-quantity fields only show values from the line and cannot be edited.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID),false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY),false);
        //Button
        Button btnFirst=(Button)view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious=(Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext=(Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast=(Button)view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        Button btnClear=(Button)view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        Button btnDelete=(Button)view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        //Item空间绑定数据
        showInfo(view);
        //Finds the list view
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);

        // then tell the listview to use the adapter
        listView.setAdapter(getAdapter());

        // Checks if there has no data
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On the first view creation the adapter is filled from EpbDataList; on later creations
        // getAdapter returns the same adapter, which still holds the bins. Either way the no-data
        // and loading placeholders are hidden.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        // The bin list is requested once per instance for the line current at this moment. If
        // bill.m_Line is null, reading its item id inside the task throws, and the task's catch
        // turns that into a failure result shown as a toast.
        if (!init) {
            if (null != getBinAsyncTask) {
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
        // putSerializable needs HH7_MAS to be Serializable; the bill is written whole so its
        // lines, details and current positions come back with it.
        outState.putSerializable(KEY_BILL, bill);
        outState.putString("sWH_ID", sWH_ID);
    }

    /**
     * Forwards a Uri to the host activity when one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host makes
        // attaching fail with a RuntimeException.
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

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed fall through to the empty default.
        switch(v.getId()){
            case R.id.btnBack:
                back();
                break;
            //明细部按钮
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
            case R.id.btnDelete:
                deleteBatch();
                break;
            case R.id.btnClear:
                clearBatch();
                break;
            default:
                break;
        }
    }

    /**
     * Pops this fragment's back-stack entry, returning to whatever screen was shown before it.
     */
    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation methods move the current-detail position inside bill.m_Line and redraw
     * through showInfo(null), which looks the views up through the activity; with no current line
     * they do nothing.
     */
    private void first() {
        if (null == bill.m_Line) {
            return;
        }
        bill.m_Line.fDetail_GetDtl_First();
        showInfo(null);
    }

    private void previous() {
        if (null == bill.m_Line) {
            return;
        }
        bill.m_Line.fDetail_GetDtl_Previous();
        showInfo(null);
    }

    private void next() {
        if (null == bill.m_Line) {
            return;
        }
        bill.m_Line.fDetail_GetDtl_Next();
        showInfo(null);
    }

    private void last() {
        if (null == bill.m_Line) {
            return;
        }
        bill.m_Line.fDetail_GetDtl_Last();
        showInfo(null);
    }

    /**
     * running is set before the dialog is shown and cleared when the user picks No or cancels;
     * after Yes it stays set until DeleteItemDtlAsyncTask reaches its finally block.
     */
    private void deleteBatch(){
        if(running){
            return;
        }
        running=true;
        final EditText txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
        // With no current line or no current detail there is nothing to delete, so focus just
        // returns to the input field.
        if(null==bill.m_Line || null==bill.m_Line.m_Line_Dtl){
            ControlUtil.editTextGetFocus(txtInput);
            running=false;
            return;
        }
        //Interactive
        String message=getString(R.string.string_message_want_delete);
        String title=getString(R.string.string_information);
        String button1String=getString(R.string.string_yes);
        String button2String=getString(R.string.string_no);
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The detail passed to the task is the one current when Yes is pressed,
                        // not when the dialog was opened.
                        if (null != deleteItemDtlAsyncTask) {
                            deleteItemDtlAsyncTask.cancel(true);
                        }
                        deleteItemDtlAsyncTask = new DeleteItemDtlAsyncTask(bill.m_Line.m_Line_Dtl);
                        deleteItemDtlAsyncTask.execute();
                    }
                })
                .setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        running=false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running=false;
                    }
                })
                .create();
        ad.show();
    }

    /**
     * Asks for confirmation and then removes all details of the current line through
     * ClearItemDtlAsyncTask, using the same running handling as deleteBatch.
     */
    private void clearBatch(){
        if(running){
            return;
        }
        running=true;
        final EditText txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
        if(null==bill.m_Line){
            ControlUtil.editTextGetFocus(txtInput);
            running=false;
            return;
        }
        // Clearing needs at least one detail in the current line; with none, focus returns to the
        // input field.
        if(0 >= bill.m_Line.m_Line_Dtl_List.size()){
            ControlUtil.editTextGetFocus(txtInput);
            running=false;
            return;
        }
        //Interactive
        String message=getString(R.string.string_message_want_clear);
        String title=getString(R.string.string_information);
        String button1String=getString(R.string.string_yes);
        String button2String=getString(R.string.string_no);
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any earlier clear task is cancelled before the new one starts.
                        if (null != clearItemDtlAsyncTask) {
                            clearItemDtlAsyncTask.cancel(true);
                        }
                        clearItemDtlAsyncTask = new ClearItemDtlAsyncTask();
                        clearItemDtlAsyncTask.execute();
                    }
                })
                .setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        running=false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running=false;
                    }
                })
                .create();
        ad.show();
    }

    /**
     * A non-null view is the just-inflated layout, searched directly because it is not yet
     * attached to the activity when onCreateView calls this; later calls pass null and search the
     * activity. Every field is blanked first and then filled from the bill.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID,lblQTYINFO,lblINDEX;
        EditText txtSTK_ID,txtBIN_ID,txtSTK_QTY,txtSRC_QTY,txtUOM_ID;
        if (null != view) {
            lblSRC_DOC_ID=(TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO=(TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX=(TextView)view.findViewById(R.id.lblINDEX);
            txtSTK_ID=(EditText)view.findViewById(R.id.txtSTK_ID);
            txtBIN_ID=(EditText)view.findViewById(R.id.txtBIN_ID);
            txtSTK_QTY=(EditText)view.findViewById(R.id.txtSTK_QTY);
            txtSRC_QTY=(EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID=(EditText)view.findViewById(R.id.txtUOM_ID);
        } else {
            lblSRC_DOC_ID=(TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO=(TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX=(TextView)getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID=(EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtBIN_ID=(EditText)getActivity().findViewById(R.id.txtBIN_ID);
            txtSTK_QTY=(EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_QTY=(EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID=(EditText)getActivity().findViewById(R.id.txtUOM_ID);
        }
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        final EditText finalTxtSTK_ID = txtSTK_ID;
        // Edit-text changes are posted to each view's message queue and run in posting order, so
        // for every field the blanking runnable always runs before the filling runnable posted
        // further down, leaving the new value or a blank.
        txtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                finalTxtSTK_ID.setText("");
            }
        });
        final EditText finalTxtBIN_ID = txtBIN_ID;
        txtBIN_ID.post(new Runnable() {
            @Override
            public void run() {
                finalTxtBIN_ID.setText("");
            }
        });
        final EditText finalTxtSTK_QTY = txtSTK_QTY;
        txtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                finalTxtSTK_QTY.setText("");
            }
        });
        // Re-enables the quantity field on every redraw, whatever its previous state.
        ControlUtil.setEditTextEnable(txtSTK_QTY, true);
        final EditText finalTxtSRC_QTY = txtSRC_QTY;
        txtSRC_QTY.post(new Runnable() {
            @Override
            public void run() {
                finalTxtSRC_QTY.setText("");
            }
        });
        final EditText finalTxtUOM_ID = txtUOM_ID;
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                finalTxtUOM_ID.setText("");
            }
        });

        if (null != bill && null != bill.m_Line) {
            //单头
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Shows the bill's picked total over its source total, for example "4/10".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows the 1-based position of the current detail and the detail count: the third of
            // five shows "3/5". With no current detail indexOf returns -1, so it shows "0/5".
            lblINDEX.setText((bill.m_Line.m_Line_Dtl_List.indexOf(bill.m_Line.m_Line_Dtl)+1) + "/" + bill.m_Line.m_Line_Dtl_List.size());
            //单身
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    // The runnables read bill.m_Line when they run, not when they are posted, so
                    // if the current line changes in between they show the newer line.
                    finalTxtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });
            txtSRC_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the quantity still open on the line over the line's source quantity: a
                    // source of 10 with 4 already assigned shows "6/10".
                    finalTxtSRC_QTY.setText(bill.m_Line.dSRC_STK_QTY.subtract(bill.m_Line.dSTK_QTY) + "/" + bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });
        }
        //明细
        if (null != bill && null != bill.m_Line && null != bill.m_Line.m_Line_Dtl) {
            txtBIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtBIN_ID.setText(bill.m_Line.m_Line_Dtl.sBIN_ID);
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtSTK_QTY.setText(bill.m_Line.m_Line_Dtl.dSTK_QTY.toString());
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Creates the adapter lazily and then always returns the same instance, which is why the bin
     * list survives view re-creation.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * Row adapter for the bin-stock list; txtWHBIN_ID is the text view ArrayAdapter would fill
     * with each item's toString().
     */
    private class EpbDataAdapter extends ArrayAdapter<BinStockInfo> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.whtrnti_fragment_edit_batch_item, R.id.txtWHBIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class inflates or recycles the row and writes toString() into txtWHBIN_ID;
            // the next lines overwrite both columns with the item's fields.
            View view = super.getView(position, convertView, parent);

            BinStockInfo item = getItem(position);

            TextView txtWHBIN_ID=(TextView)view.findViewById(R.id.txtWHBIN_ID);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtWHBIN_ID.setText(item.sWHBIN_ID);
            // The quantity is shown exactly as the string the server returned, with no number
            // formatting.
            txtSTK_QTY.setText(item.sSTK_QTY);

            return view;
        }

        /**
         * Returns a new list holding the adapter's current items in display order; changing it
         * does not change the adapter.
         */
        public ArrayList<BinStockInfo> collectEpbDataList() {
            ArrayList<BinStockInfo> eList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                eList.add(getItem(i));
            }
            return eList;
        }

    }

    /**
     * 隐藏无数据/加载中提示控件
     */
    private void adjustEmptyView(View view, boolean reset) {
        // Each view is null-checked, so a layout missing any of the three placeholders does not
        // cause a failure.
        View v = view.findViewById(R.id.noDataTextView);
        if (null != v) {
            v.setVisibility(View.GONE);
        }
        v = view.findViewById(R.id.loadDataTextView);
        if (null != v) {
            v.setVisibility(View.GONE);
        }
        v = view.findViewById(R.id.loadDataProcessBar);
        if (null != v) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Loads every bin in the current warehouse that holds a non-zero quantity of the current
     * line's item and fills the list with the result.
     */
    private class GetBinAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_LINE item;

        private GetBinAsyncTask(HH7_LINE item) {
            this.item = item;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Keeps only bins whose whbinmas STATUS_FLG is 'A' within the user's organisation,
                // skips the TRF and IN-TRANSIT bins and sorts by bin id; each embedded value has
                // its single quotes doubled, so O'B is sent as O''B inside the literal.
                String strSQL = "SELECT A.WHBIN_ID,A.STK_QTY" +
                        " FROM wh_summarys A,whbinmas B" +
                        " WHERE A.WH_ID = b.WH_ID and A.WHBIN_ID = B.WHBIN_ID and B.STATUS_FLG = 'A'" +
                        " and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'" +
                        " and A.WH_ID = '" + sWH_ID.replaceAll("'", "''") + "'" +
                        " and A.STK_ID = '" + item.sSTK_ID.replaceAll("'", "''") + "'" +
                        " and A.STK_QTY <> 0" +
                        " and A.WHBIN_ID <> 'TRF'" +
                        " and A.WHBIN_ID <> 'IN-TRANSIT'" +
                        " order by A.whbin_id";
                // The request body has the form {"data":{"sql":...}} and is posted to the base URL
                // plus getData.
                JSONObject parent = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", strSQL);
                parent.put("data", data);
                String strResult = HttpClient.invoke(url, parent.toString());
                // A null or empty response becomes a failure result carrying the no-network
                // message instead of being parsed.
                if (null != strResult && !"".equals(strResult)) {
                    JSONObject jsonObject = new JSONObject(strResult);
                    // getString throws when status or message is missing, and the catch below
                    // turns that into a failure result.
                    String status=EpbFunction.getString(jsonObject.getString("status"));
                    String message=EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject =new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=jsonObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject =new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message=e.getMessage();
                EpbReturnObject epbReturnObject =new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog, which onPostExecute dismisses on every path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached to an activity nothing is shown; the
                // finally block still runs.
                if (null == getActivity()) {
                    Log.d(this.getClass().getName(),"context has been destroyed");
                    return;
                }
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Only status "S" is success; any other status shows the server's message as a
                // toast and returns focus to the input field.
                if ("S".equals(epbReturnObject.status)) {
                    //json to EpbDataList
                    JSONObject data=((JSONObject)epbReturnObject.object).getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("item");
                    List<BinStockInfo> list = new ArrayList<>();
                    for (int i = 0, size = jsonArray.length(); i < size; i++) {
                        JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
                        BinStockInfo binStockInfo=new BinStockInfo();
                        // Each row of data.item becomes one BinStockInfo; a missing WHBIN_ID or
                        // STK_QTY becomes an empty string instead of an error.
                        String sWHBIN_ID = jsonObjectItem.optString("WHBIN_ID","");
                        String sSTK_QTY=jsonObjectItem.optString("STK_QTY","");
                        binStockInfo.sWHBIN_ID=sWHBIN_ID;
                        binStockInfo.sSTK_QTY=sSTK_QTY;
                        list.add(binStockInfo);
                    }
                    // The field is replaced rather than appended to, and the adapter is refilled
                    // so the list shows exactly this query's rows.
                    EpbDataList=list;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean status) {
    }

    /**
     * Empty input moves focus to the quantity field when a current detail exists and otherwise
     * back to the input. A bin the line already has is handled locally. Any other bin is checked
     * on the server, and running stays set until that check completes.
     */
    private void findBIN_ID(){
        if(running){
            return;
        }
        running=true;
        EditText txtInput=null;
        try{
            txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY=(EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            String value=txtInput.getText().toString().trim();
            if("".equals(value)){
                //已有明细则跳到数量
                if(null!=bill.m_Line && null!=bill.m_Line.m_Line_Dtl){
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    running=false;
                    return;
                }
                ControlUtil.editTextGetFocus(txtInput);
                running=false;
                return;
            }
            //本地已存在该储位
            if(bill.m_Line.findBATCH_BIN_ID(value)){
                txtInput.setText("");
                showInfo(null);
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                running=false;
                return;
            }
            // Any earlier bin check is cancelled before the new one starts.
            if(null!=findBIN_IDAsyncTask){
                findBIN_IDAsyncTask.cancel(true);
            }
            findBIN_IDAsyncTask=new FindBIN_IDAsyncTask(value);
            findBIN_IDAsyncTask.execute();
        }catch(Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
            running=false;
        }
    }

    /**
     * Checks the scanned bin against the current warehouse and, when the server recognises it,
     * starts creating a new detail for that bin.
     */
    private class FindBIN_IDAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{

        private final String value;

        private FindBIN_IDAsyncTask(String value) {
            this.value = value;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url=epbApplication.m_epbSetting.m_url + "checkBin";
                JSONObject parent=new JSONObject();
                JSONObject data=new JSONObject();
                // The request body has the form {"data":{"WH_ID":...,"BIN_ID":...}} and is posted
                // to the base URL plus checkBin.
                data.put("WH_ID", sWH_ID);
                data.put("BIN_ID", value);
                parent.put("data", data);
                String s = parent.toString();
                String strResult= HttpClient.invoke(url, s);
                // The response is handled the same way as in GetBinAsyncTask: an empty response or
                // any exception becomes status "F".
                if(null!=strResult && !"".equals(strResult)){
                    JSONObject jsonObject=new JSONObject(strResult);
                    String status= EpbFunction.getString(jsonObject.getString("status"));
                    String message=EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=jsonObject;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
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
            EditText txtInput=null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
                if("S".equals(epbReturnObject.status)){
                    //json to HH7_LINE_DTL
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    // Only FIND_FLG "Y" counts as found; optString returns an empty string when
                    // the key is missing, which leads to the not-found dialog.
                    String findFlg=data.optString("FIND_FLG");
                    if("Y".equals(findFlg)){
                        //new dtl
                        HH7_LINE_DTL item=new HH7_LINE_DTL();
                        item.sMAIN_REC_KEY=bill.sREC_KEY;
                        item.sMAS_REC_KEY=bill.m_Line.sREC_KEY;
                        item.iLINE_NO=bill.m_Line.m_Line_Dtl_List.size()+1;
                        item.dSTK_QTY=BigDecimal.ZERO;
                        item.sUOM_ID=bill.m_Line.sUOM_ID;
                        item.sUOM=bill.m_Line.sUOM;
                        item.dUOM_RATIO=bill.m_Line.dUOM_RATIO;
                        item.dUOM_QTY=BigDecimal.ZERO;
                        item.sBIN_ID=value;
                        // The server gets the new detail first; it joins the local list only after
                        // NewItemDtlAsyncTask receives a record key.
                        if(null!=newItemDtlAsyncTask) {
                            newItemDtlAsyncTask.cancel(true);
                        }
                        newItemDtlAsyncTask=new NewItemDtlAsyncTask(item);
                        newItemDtlAsyncTask.execute();
                    }else{
                        //pop message
                        String title=getString(R.string.string_information);
                        String message=getString(R.string.string_message_no_bin_id);
                        String button1String=getString(R.string.string_ok);
                        final EditText finalTxtInput = txtInput;
                        AlertDialog ad = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(finalTxtInput);
                                    }
                                })
                                .create();
                        ad.show();
                    }
                }else{
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                // The input field is looked up again here because the exception may have come
                // before txtInput was assigned.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if(null!=getActivity().findViewById(R.id.txtInput)){
                    txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
                    ControlUtil.editTextGetFocus(txtInput);
                }
                running=false;
            } finally {
                setEnablement(true);
                // running is cleared here on every path, including the early return when the
                // activity is gone.
                running=false;
            }
        }
    }

    /**
     * Creates one detail on the server and, on success, stores the returned record key on it and
     * adds it to the current line.
     */
    private class NewItemDtlAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{

        private final HH7_LINE_DTL lineDtl;

        private NewItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url=epbApplication.m_epbSetting.m_url + "newItemDtlHH7";
                // HH7_LINE_DTL.getItemDtlJson turns the detail into JSON, which is sent as
                // data.lineDtl to the base URL plus newItemDtlHH7.
                JSONObject o = HH7_LINE_DTL.getItemDtlJson(lineDtl);
                JSONObject parent=new JSONObject();
                JSONObject data=new JSONObject();
                data.put("lineDtl",o);
                parent.put("data", data);
                String s = parent.toString();
                String strResult= HttpClient.invoke(url, s);
                if(null!=strResult && !"".equals(strResult)){
                    JSONObject jsonObject=new JSONObject(strResult);
                    String status= EpbFunction.getString(jsonObject.getString("status"));
                    String message=EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=jsonObject;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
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
            EditText txtInput=null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY=(EditText)getActivity().findViewById(R.id.txtSTK_QTY);
                if("S".equals(epbReturnObject.status)){
                    //get rec-key
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    // A success response without data.REC_KEY throws here, and the detail is then
                    // not added to the line.
                    String recKey = EpbFunction.getString(data.getString("REC_KEY"));
                    //add bill
                    lineDtl.sREC_KEY=recKey;
                    // fDetail_Dtl_AddToList runs only after the key has been set, so the local
                    // list holds only details that have a key; showInfo then redraws from the
                    // updated line.
                    bill.m_Line.fDetail_Dtl_AddToList(lineDtl);
                    //show info
                    showInfo(null);
                    if (null != txtInput) {
                        // Clearing the input and moving focus to quantity lets the user type the
                        // new bin's quantity straight away.
                        txtInput.setText("");
                    }
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }else{
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    // On failure the screen is still redrawn and focus returns to the input so the
                    // bin can be scanned again.
                    showInfo(null);
                    if(null!=txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            }catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
                if(null!=txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running=false;
            }
        }
    }

    /**
     * Validates the typed quantity for the current detail and, if it passes every check, saves it
     * through ModifyQtyAsyncTask. Each rejected check clears running and shows its message against
     * the quantity field.
     */
    private void modifySTK_QTY(){
        if(running){
            return;
        }
        running=true;
        final EditText txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY=(EditText)getActivity().findViewById(R.id.txtSTK_QTY);
        //Check
        //item?
        if(0>=bill.m_Line_List.size() || 0>=bill.m_Line.m_Line_Dtl_List.size()){
            ControlUtil.editTextGetFocus(txtInput);
            running=false;
            return;
        }
        //STK_QTY
        String STK_QTY = txtSTK_QTY.getText().toString().trim();
        if("".equals(STK_QTY)){
            String message=getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running=false;
            return;
        }else if(STK_QTY.length()>=EpbConstant.QTY_MAX_LENGTH){
            String message=getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running=false;
            return;
        }
        BigDecimal qty=BigDecimal.ZERO;
        try{
            // BigDecimal accepts forms such as "2", "2.50" or "1E3" and throws on text such as
            // "abc" or "1,5", which leads to the correct-number message.
            qty=new BigDecimal(STK_QTY);
        }catch(Exception ex){
            String message=getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running=false;
            return;
        }
        // Only negative values are rejected here; zero passes.
        if(qty.compareTo(BigDecimal.ZERO)<0){
            String message=getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running=false;
            return;
        }
        // A value that parses but is larger than EpbConstant.QTY_MAX_VALUE is also rejected.
        if(qty.compareTo(EpbConstant.QTY_MAX_VALUE)>0){
            String message=getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running=false;
            return;
        }
        //未有变更?
        if(0==bill.m_Line.m_Line_Dtl.dSTK_QTY.compareTo(qty)){
            ControlUtil.editTextGetFocus(txtInput);
            running=false;
            return;
        }
        //合计数量?
        BigDecimal dSTK_QTY_TOTAL=BigDecimal.ZERO;
        for(int i=0,size= bill.m_Line.m_Line_Dtl_List.size();i<size; i++){
            HH7_LINE_DTL lineDtl= bill.m_Line.fDetail_Get2(i);
            dSTK_QTY_TOTAL=dSTK_QTY_TOTAL.add(lineDtl.dSTK_QTY);
        }
        // With details of 3, 4 and 2, the current one being 4, and a new value of 6, the total is
        // 9 - 4 + 6 = 11. Against a source quantity of 10 that is rejected with the message ending
        // in " [10]".
        dSTK_QTY_TOTAL=dSTK_QTY_TOTAL.subtract(bill.m_Line.m_Line_Dtl.dSTK_QTY).add(qty);
        if(dSTK_QTY_TOTAL.compareTo(bill.m_Line.dSRC_STK_QTY)>0){
            String message=getString(R.string.string_message_over_qty)+" ["+bill.m_Line.dSRC_STK_QTY+"]";
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            running=false;
            return;
        }
        if(null!=modifyQtyAsyncTask){
            modifyQtyAsyncTask.cancel(true);
        }
        // running stays set until ModifyQtyAsyncTask reaches its finally block.
        modifyQtyAsyncTask=new ModifyQtyAsyncTask(qty);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Saves a new quantity for the current detail in two steps: the bill builds the SQL before the
     * request, and its complete step runs only after the server reports success.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url=epbApplication.m_epbSetting.m_url + "executes";
                // bill.startModifyBATCH_STK_QTY is called on the background thread, and the SQL
                // statements it returns are the whole request.
                String[] sqls = bill.startModifyBATCH_STK_QTY(qty);
                JSONObject parent=new JSONObject();
                JSONObject data=new JSONObject();
                JSONArray array=new JSONArray();
                // Each statement is sent with a 1-based index in array order, so three statements
                // go out as indexes 1, 2 and 3; the body has the form {"data":{"sqls":[...]}} and
                // is posted to the base URL plus executes.
                int k=0;
                for(String sql: sqls){
                    JSONObject o=new JSONObject();
                    o.put("sql",sql);
                    k=k+1;
                    o.put("index", k);
                    array.put(o);
                }
                data.put("sqls",array);
                parent.put("data", data);
                String s = parent.toString();
                String strResult= HttpClient.invoke(url, s);
                if(null!=strResult && !"".equals(strResult)){
                    JSONObject jsonObject=new JSONObject(strResult);
                    String status= EpbFunction.getString(jsonObject.getString("status"));
                    String message=EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=jsonObject;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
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
                // Returning here still runs the finally block, so running is cleared even when the
                // fragment is no longer attached.
                if (getActivity() == null) return;
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                if ("S".equals(epbReturnObject.status)) {
                    //modify bill
                    if (!bill.completeModifyBATCH_STK_QTY()) {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                        return;
                    }
                    showInfo(null);
                    // After a successful save focus goes back to the input field, ready for the
                    // next bin.
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtSTK_QTY) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            } finally {
                setEnablement(true);
                running=false;
            }
        }
    }

    /**
     * Deletes a detail through bill.startDeleteBATCH and bill.completeDeleteBATCH. The SQL comes
     * from the bill when the task runs, and the lineDtl passed in is only stored.
     */
    private class DeleteItemDtlAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{

        private final HH7_LINE_DTL lineDtl;

        private DeleteItemDtlAsyncTask(HH7_LINE_DTL lineDtl) {
            this.lineDtl = lineDtl;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url=epbApplication.m_epbSetting.m_url + "executes";
                // The statements are wrapped with 1-based indexes and posted to executes in the
                // same way as in ModifyQtyAsyncTask.
                String[] sqls = bill.startDeleteBATCH();
                JSONObject parent=new JSONObject();
                JSONObject data=new JSONObject();
                JSONArray array=new JSONArray();
                int k=0;
                for(String sql: sqls){
                    JSONObject o=new JSONObject();
                    o.put("sql",sql);
                    k=k+1;
                    o.put("index", k);
                    array.put(o);
                }
                data.put("sqls",array);
                parent.put("data", data);
                String s = parent.toString();
                String strResult= HttpClient.invoke(url, s);
                if(null!=strResult && !"".equals(strResult)){
                    JSONObject jsonObject=new JSONObject(strResult);
                    String status= EpbFunction.getString(jsonObject.getString("status"));
                    String message=EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=jsonObject;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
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
            EditText txtInput=null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
                // After an "S" response the bill's complete step must also return true before the
                // screen is redrawn; a server failure still redraws, showing the unchanged state.
                if("S".equals(epbReturnObject.status)){
                    //modify bill
                    if(!bill.completeDeleteBATCH()){
                        String message=getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }else{
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
                if(null!=txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running=false;
            }
        }
    }

    /**
     * Removes all details of the current line: the SQL comes from bill.startClearBATCH and is
     * posted to executes in the same indexed form as the other write tasks.
     */
    private class ClearItemDtlAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url=epbApplication.m_epbSetting.m_url + "executes";
                String[] sqls = bill.startClearBATCH();
                JSONObject parent=new JSONObject();
                JSONObject data=new JSONObject();
                JSONArray array=new JSONArray();
                int k=0;
                for(String sql: sqls){
                    JSONObject o=new JSONObject();
                    o.put("sql",sql);
                    k=k+1;
                    o.put("index", k);
                    array.put(o);
                }
                data.put("sqls",array);
                parent.put("data", data);
                String s = parent.toString();
                String strResult= HttpClient.invoke(url, s);
                if(null!=strResult && !"".equals(strResult)){
                    JSONObject jsonObject=new JSONObject(strResult);
                    String status= EpbFunction.getString(jsonObject.getString("status"));
                    String message=EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=jsonObject;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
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
            EditText txtInput=null;
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput=(EditText)getActivity().findViewById(R.id.txtInput);
                // After an "S" response the bill's completeDeleteBATCH step runs; only when it
                // returns true is the screen redrawn and focus returned to the input. A failed
                // request shows the server message and redraws.
                if("S".equals(epbReturnObject.status)){
                    //modify bill
                    if(!bill.completeDeleteBATCH()){
                        String message=getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }else{
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
                if(null!=txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running=false;
            }
        }
    }

    /**
     * Replaces the activity container with a StringFragment that shows the given text, using a
     * fade, and adds the change to the back stack. Back then returns here, and because init and
     * blockInitialized stay true the bins are not reloaded and the adapter keeps its rows.
     */
    private void showString(String value){
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, value);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.whtrntiActivityRelativeLayout, stringFragment, "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Callback contract that onAttach requires the host activity to implement; onButtonPressed is
     * what calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
