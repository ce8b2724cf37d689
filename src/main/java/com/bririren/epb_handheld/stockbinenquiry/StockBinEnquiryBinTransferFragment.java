/*
 * Shows one stock item with its details locked, lists the bins that hold it, and lets the user
 * move a quantity to another bin. The item comes in through newInstance. The destination bin and
 * quantity the user types are checked in inputSTK_QTY_TO, written into that same item, and posted
 * as JSON by BinTransferAsyncTask to the server's binTransfer endpoint. The running flag and
 * setEnablement allow a single request at a time: both are set before the task starts and cleared
 * in onPostExecute's finally block. On success the user confirms a dialog, the fragment pops the
 * back stack and the caller's CommonInterface gets onReturn.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StockBinEnquiryBinTransferFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StockBinEnquiryBinTransferFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String sHH_TYPE = "";
    private String mParam1;
    private String mParam2;
    private String sAPP_CODE = "";
    /**
     * True from the moment inputSTK_QTY_TO accepts a request until the finally block of
     * onPostExecute clears it. While it is set, further calls from the button, the Enter key or
     * the IME action return at once.
     */
    private boolean running = false;

    /**
     * Set by newInstance; when it is a fragment, onCreate finds it again as the target fragment
     * after the system recreates this one.
     */
    private CommonInterface commonlistener = null;

    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;

    /**
     * The item being transferred. inputSTK_QTY_TO writes the destination bin and quantity into it,
     * and the background task reads its fields to build the request. After recreation it comes
     * back from the saved state.
     */
    private StockBinEnquiryBinTransferItem bill;
    /**
     * The bin rows handed over by newInstance. They are read once, when onCreateView first fills
     * the adapter.
     */
    private List<StockBinEnquiryBinTransferBin> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * Marks that the adapter has already been filled. It is saved with the state, so a recreated
     * fragment keeps the rows restored in onCreate and does not read EpbDataList, which
     * newInstance sets only on first creation.
     */
    private boolean blockInitialized = false;
    /**
     * The last task started, kept so that a new request can cancel it first.
     */
    private BinTransferAsyncTask binTransferAsyncTask = null;

    public StockBinEnquiryBinTransferFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StockBinEnquiryBinTransferFragment.
     */
    public static StockBinEnquiryBinTransferFragment newInstance(CommonInterface commonlistener, String appCode,
                                                                 String hhType, EpbApplication epbApplication, StockBinEnquiryBinTransferItem bill) {
        // Only an empty Bundle is passed to setArguments, and every other value is held in plain
        // fields. A fragment rebuilt by the system through the empty constructor gets back what
        // onCreate reads from the saved state, the application and the target fragment.
        StockBinEnquiryBinTransferFragment fragment = new StockBinEnquiryBinTransferFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.commonlistener = commonlistener;
        if (commonlistener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) commonlistener, 0);
        }
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // This is the same list object the bill holds. bill must be non-null, and its list
        // must be non-null too, because onCreateView adds every element to the adapter.
        fragment.EpbDataList = bill.m_Bin_List;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the activity again because the value set by newInstance is a plain field and
        // does not survive the system recreating the fragment.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Recovers the listener from the target fragment when the field was lost on recreation. A
        // listener that is not a fragment cannot be recovered this way and stays null, and then
        // onReturn is skipped after a successful transfer.
        if (commonlistener == null && getTargetFragment() instanceof CommonInterface) {
            commonlistener = (CommonInterface) getTargetFragment();
        }

        if (savedInstanceState != null) {
            bill = (StockBinEnquiryBinTransferItem) savedInstanceState.getSerializable(KEY_BILL);

            // Reads back the ArrayList written by collectEpbDataList. getAdapter creates the
            // adapter here, before any view exists, so onCreateView later finds it already filled.
            List<StockBinEnquiryBinTransferBin> list = (List<StockBinEnquiryBinTransferBin>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (list != null) {
                getAdapter().clear();
                getAdapter().addAll(list);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.stockbinenquiry_fragment_bin_transfer, container, false);

        // The source bin and the other detail fields are read-only. Only the destination bin and
        // the quantity take input.
        EditText binId = (EditText) rootView.findViewById(R.id.txtBIN_ID_FROM);
        ControlUtil.setEditTextEnable(binId, false);

        EditText binIdTo = (EditText) rootView.findViewById(R.id.txtBIN_ID_TO);
        binIdTo.setSelectAllOnFocus(true);
        binIdTo.requestFocus();
        // Finishing the destination bin field only checks it and moves focus to the quantity. It
        // does not submit.
        binIdTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME Send or Done action, or a hardware Enter on key up only. A key
                // press delivers both a down and an up event, so checking ACTION_UP runs the
                // handler once per press.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBIN_ID_TO();
                    return true;
                }
                // 返回true表示消费了此事件，false系统会继续处理
                return false;
            }
        });
        binId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(	KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });

        EditText whId = (EditText) rootView.findViewById(R.id.txtWH_ID);
        ControlUtil.setEditTextEnable(whId, false);
        EditText stkId = (EditText) rootView.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(stkId, false);
        EditText name = (EditText) rootView.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(name, false);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        EditText stkQty = (EditText) rootView.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(stkQty, false);
        EditText txtuon = (EditText) rootView.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtuon, false);

        EditText qtyTo = (EditText) rootView.findViewById(R.id.txtSTK_QTY_TO);
        qtyTo.setSelectAllOnFocus(true);
        // Finishing the quantity field submits the transfer, the same as the Transfer button.
        qtyTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    inputSTK_QTY_TO();
                    return true;
                }
                // 返回true表示消费了此事件，false系统会继续处理
                return false;
            }
        });
        // Covers a hardware Enter as well. Both paths go through inputSTK_QTY_TO, where the
        // running flag drops a second call while a request is in flight.
        qtyTo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(	KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){
                    inputSTK_QTY_TO();
                    return true;
                }
                return false;
            }
        });

        Button btnTransfer = (Button) rootView.findViewById(R.id.btnTransfer);
        btnTransfer.setOnClickListener(this);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Passes the freshly inflated view because it is not yet attached to the activity, so
        // looking the fields up through getActivity would find nothing at this point.
        showInfo(rootView);
        final ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));


        // A first creation fills the adapter from the bill's list. After recreation the rows
        // restored in onCreate are kept instead. Either way the loading and no-data indicators are
        // hidden.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(rootView, false);
        } else {
            adjustEmptyView(rootView, false);
        }


        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The bill and the current adapter rows go into the bundle as Serializable, which both
        // item classes implement.
        bundle.putSerializable(KEY_BILL, bill);
        bundle.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        bundle.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching throws a
        // RuntimeException.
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
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;

            case R.id.btnTransfer:
                // Runs the same checks and submission as Enter in the quantity field.
                inputSTK_QTY_TO();
                break;
        }
    }

    private void back() {
        FragmentManager fm = getActivity().getFragmentManager();
        // Pops the top entry of the activity's fragment back stack.
        fm.popBackStack();
    }

    /**
     * Fills the fields from bill. With a null layout it looks the fields up in the activity
     * instead, which works only once this fragment's view is attached. Every field is cleared
     * first, so a null bill leaves them empty rather than showing old values.
     */
    private void showInfo(View layout) {
        EditText whId;
        EditText stkId;
        EditText name;

        EditText binId;
        EditText stkQty;

        EditText txt_UOM_ID;
        EditText txt_BIN_ID_TO;
        EditText txt_STK_QTY_TO;

        if (layout != null) {
            whId = (EditText) layout.findViewById(R.id.txtWH_ID);
            stkId = (EditText) layout.findViewById(R.id.txtSTK_ID);
            name = (EditText) layout.findViewById(R.id.txtNAME);
            binId = (EditText) layout.findViewById(R.id.txtBIN_ID_FROM);
            stkQty = (EditText) layout.findViewById(R.id.txtSTK_QTY);
            txt_UOM_ID = (EditText) layout.findViewById(R.id.txtUOM_ID);
            txt_BIN_ID_TO = (EditText) layout.findViewById(R.id.txtBIN_ID_TO);
            txt_STK_QTY_TO = (EditText) layout.findViewById(R.id.txtSTK_QTY_TO);

        } else {
            whId = (EditText) getActivity().findViewById(R.id.txtWH_ID);
            stkId = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            name = (EditText) getActivity().findViewById(R.id.txtNAME);
            binId = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
            stkQty = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txt_UOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txt_BIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            txt_STK_QTY_TO = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
        }

        //to clear fields
        whId.setText("");
        stkId.setText("");
        name.setText("");
        binId.setText("");
        stkQty.setText("");
        txt_UOM_ID.setText("");
        txt_BIN_ID_TO.setText("");
        txt_STK_QTY_TO.setText("");

        if (bill != null) {
            whId.setText(bill.WH_ID);
            stkId.setText(bill.STK_ID);
            name.setText(bill.NAME);
            binId.setText(bill.BIN_ID_FROM);
            stkQty.setText(bill.STK_QTY.toString());
            txt_UOM_ID.setText(bill.UOM_ID);

        }

    }

    /**
     * Looks its views up through the activity, so it returns quietly when the fragment is
     * detached. It disables both inputs and both buttons while a request runs; the finally block
     * of onPostExecute turns them back on.
     */
    private void setEnablement(boolean value) {
        if (getActivity() == null) return;
        final EditText binId = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        binId.setEnabled(value);
        final EditText qty_to = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
        qty_to.setEnabled(value);
        final Button btnOk = (Button) getActivity().findViewById(R.id.btnTransfer);
        btnOk.setEnabled(value);
        final Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(value);

    }

    /**
     * Trims the destination bin and checks only that it is not empty. An empty value shows a toast
     * and keeps focus there; otherwise focus moves to the quantity field. Any exception is shown
     * as a toast.
     */
    private void inputBIN_ID_TO() {
        String msg;
        EditText binId = null;
        try {
            binId = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            EditText qty_to = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
            String val = binId.getText().toString().trim();
            if ("".equals(val)) {
                msg = getString(R.string.string_message_input_bin_id);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(binId);
            } else {
                ControlUtil.editTextGetFocus(qty_to);
            }
        } catch (Exception ex) {
            msg = ex.getMessage();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(binId);
        }

    }

    /**
     * Validates the destination bin, then the quantity, and starts the transfer task. Each early
     * return clears running again, so the user can correct the input and retry.
     */
    private void inputSTK_QTY_TO() {
        if (running) {
            return;
        }

        running = true;

        String msg;
        EditText binId = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        EditText qty_to = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);

        // The bin id is compared untrimmed here, so a value of only spaces passes this check and
        // is sent as it is.
        String val = binId.getText().toString();
        if ("".equals(val)) {
            msg = getString(R.string.string_message_input_bin_id);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(binId);
            running = false;
            return;
        }
        String qtyVal = qty_to.getText().toString().trim();
        if ("".equals(qtyVal)) {
            msg = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(qty_to);
            running = false;
            return;
        }
        // Parsing only checks the number format, and the trimmed text is what goes into bill. For
        // example "12.5" and "-3" pass, while "12,5" and "abc" show the number message.
        BigDecimal bdVal = BigDecimal.ZERO;
        try {
            bdVal = new BigDecimal(qtyVal);
        } catch (Exception ex) {
            msg = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(qty_to);
            running = false;
            return;
        }

        // Disables the inputs at once, before the task's onPreExecute also does so.
        setEnablement(false);

        if (binTransferAsyncTask != null) {
            binTransferAsyncTask.cancel(true);
        }

        bill.BIN_ID_FROM = bill.BIN_ID_FROM;
        // Written into the shared bill object, which the new task reads in doInBackground.
        bill.BIN_ID_TO = val;
        bill.STK_QTY_TO = qtyVal;
        binTransferAsyncTask = new BinTransferAsyncTask(bill);
        // AsyncTask runs onPreExecute on the UI thread, doInBackground on a worker thread, and
        // then onPostExecute back on the UI thread.
        binTransferAsyncTask.execute();

    }
    /**
     * Replaces the content of the given container with a text fragment and adds the change to the
     * back stack, so Back returns here.
     */
    private void showString(String value) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, value);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.binTransferActivityRelativeLayout, fragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Creates the adapter lazily because onCreate may fill it before onCreateView runs. It uses
     * getActivity as context, so the first call must come after attach.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Hides the loading text, the no-data text and the progress bar, since the list is filled at
     * once from the bill. The ListView then shows its empty view only when the adapter has no
     * rows.
     */
    private void adjustEmptyView(View rootView, boolean isLoadData) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }

        View firstDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (firstDataTextView != null) {
            firstDataTextView.setVisibility(View.GONE);
        }

        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }

    /**
     * ArrayAdapter fills txtWHBIN_ID with each row's toString. getView then overwrites it with the
     * bin id and also sets the quantity.
     */
    private class EpbDataAdapter extends ArrayAdapter<StockBinEnquiryBinTransferBin> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);
            StockBinEnquiryBinTransferBin bin = getItem(position);
            LinearLayout layout=(LinearLayout) rowView.findViewById(R.id.linenear);
            TextView txtWHBIN_ID=(TextView)rowView.findViewById(R.id.txtWHBIN_ID);
            TextView txtSTK_QTY=(TextView)rowView.findViewById(R.id.txtSTK_QTY);
            // set data to view
            txtWHBIN_ID.setText(bin.sWHBIN_ID);
            txtSTK_QTY.setText(bin.sSTK_QTY);
            return rowView;
        }

        /**
         * Copies the rows into a new ArrayList, which is Serializable, so onSaveInstanceState can
         * store it in the bundle.
         */
        public ArrayList<StockBinEnquiryBinTransferBin> collectEpbDataList() {
            ArrayList<StockBinEnquiryBinTransferBin> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }

        public EpbDataAdapter() {
            super(getActivity(), R.layout.stockbinenquiry_fragment_bin_transfer_item, R.id.txtWHBIN_ID);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Holds its own reference to the same bill object the fragment changed, and reads it on the
     * worker thread.
     */
    private class BinTransferAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final StockBinEnquiryBinTransferItem bill;

        private BinTransferAsyncTask(StockBinEnquiryBinTransferItem bill) {
            this.bill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            EpbReturnObject rtnObj = null;
            try {
                // The request is posted to the configured base URL plus "binTransfer", as {"data":
                // {...}}. The user's ids come first, then the item's identifying fields, then the
                // destination.
                String url = epbApplication.m_epbSetting.m_url + "binTransfer";
                JSONObject postedData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);

                data.put("WH_ID", bill.WH_ID);
                data.put("BIN_ID_FROM", bill.BIN_ID_FROM);
                data.put("STK_ID", bill.STK_ID);
                data.put("STKATTR1", bill.STKATTR1);
                data.put("STKATTR2", bill.STKATTR2);
                data.put("STKATTR3", bill.STKATTR3);
                data.put("STKATTR4", bill.STKATTR4);
                data.put("STKATTR5", bill.STKATTR5);
                data.put("BATCH_ID1", bill.BATCH_ID1);
                data.put("BATCH_ID2", bill.BATCH_ID2);
                data.put("BATCH_ID3", bill.BATCH_ID3);
                data.put("BATCH_ID4", bill.BATCH_ID4);
                data.put("SRN_ID", bill.SRN_ID);
                data.put("BIN_ID_TO", bill.BIN_ID_TO);
                // The key STK_QTY carries STK_QTY_TO, the quantity the user entered, not the
                // item's own STK_QTY.
                data.put("STK_QTY", bill.STK_QTY_TO);
                postedData.put("data", data);

                String strResult = HttpClient.invoke(url, postedData.toString());

                // A null or empty reply becomes a failure with the no-network message.
                if (strResult == null || "".equals(strResult)) {
                    rtnObj = new EpbReturnObject();
                    rtnObj.status = "F";
                    rtnObj.message = getString(R.string.string_message_no_return_network);
                    return rtnObj;
                }

                // The reply must contain "status" and "message". If either is missing, org.json's
                // getString throws, and the catch below turns that into a failure.
                JSONObject receivedData = new JSONObject(strResult);
                String status = EpbFunction.getString(receivedData.getString("status"));
                String message = EpbFunction.getString(receivedData.getString("message"));

                rtnObj = new EpbReturnObject();
                rtnObj.status = status;
                rtnObj.message = message;
                rtnObj.object = receivedData;
                return rtnObj;

            } catch (Throwable throwable) {
                String msg = throwable.getMessage();

                rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = msg;
                return rtnObj;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog. onPostExecute dismisses it on both the normal path and the
            // exception path.
            setEnablement(false);
            ProgressDialogUtil.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, the result is dropped. The
                // finally block still clears running.
                if (getActivity() == null) return;
                final EditText FocusBinId;

                FocusBinId = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
                // Only status "S" counts as success. Any other status, including the "F" built in
                // doInBackground, shows the message in a dialog that cannot be cancelled, and OK
                // then refocuses the source bin field.
                if (!"S".equals(rtnObj.status)) {
                    String title = getString(R.string.string_information);
                    String strOk = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(rtnObj.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(FocusBinId);
                                }
                            })
                            .create()
                            .show();
                    return;
                }

                // Success also needs a "data" object in the reply. Without one, getJSONObject
                // throws, and the catch shows a toast instead of the success dialog.
                JSONObject object = (JSONObject) rtnObj.object;
                JSONObject data = object.getJSONObject("data");
                String success = getString(R.string.string_success);
                String title = getString(R.string.string_information);
                String strOk = "OK";
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(title)
                        .setMessage(success)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // popBackStack is asynchronous, so onReturn runs before the pop
                                // has taken effect.
                                FragmentManager fm = getActivity().getFragmentManager();
                                fm.popBackStack();

                                if (commonlistener != null) {
                                    commonlistener.onReturn();
                                }
                            }
                        })
                        .create()
                        .show();

                return;

            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String msg = ex.getMessage();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                EditText FocusBinId;
                FocusBinId = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
                if (FocusBinId != null) {
                    ControlUtil.editTextGetFocus(FocusBinId);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

}
