/*
 * Shows one stock line and sends a transfer of a typed quantity from an entered source bin to the
 * line's default bin. newInstance hands in the BinRepItem and its bin rows; onCreateView fills
 * read-only fields through showInfo and lists the rows through a lazily built EpbDataAdapter.
 * Enter or Done in the source bin field moves focus to the quantity; Enter there or the transfer
 * button runs inputSTK_QTY_TO, which validates, copies the inputs into the bill and starts
 * BinTransferAsyncTask. That task posts the bill as JSON and shows the result in a dialog; on
 * success it pops the back stack and calls the CommonInterface listener. The running flag and
 * setEnablement keep a second transfer from starting while one runs.
 */
package com.bririren.epb_handheld.binrep;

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
 * Use the {@link BinRepEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BinRepEditFragment extends Fragment implements  View.OnClickListener
        ,AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private String sHH_TYPE= "";
    private String sAPP_CODE="";


    private EpbApplication epbApplication;

    /**
     * Set on entry to inputSTK_QTY_TO and cleared on each validation failure and in
     * onPostExecute's finally block, so a repeated Enter or button press during a transfer is
     * ignored.
     */
    private boolean running=false;

    /**
     * Called through onReturn only after the success dialog is confirmed; null is checked before
     * the call.
     */
    private CommonInterface commonlistener= null ;

    private OnFragmentInteractionListener mListener;

    private static final String KEY_BILL = "BILL";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * False until onCreateView first loads EpbDataList into the adapter. It is saved and restored,
     * so a recreated fragment keeps its restored rows instead of reloading EpbDataList, which
     * newInstance alone sets.
     */
    private boolean blockInitialized = false;

    private EpbDataAdapter adapter;
    private BinRepItem bill;
    /**
     * The same list object as bill.m_Bin_List; read once, when the adapter is first filled.
     */
    private List<BinRepBin> EpbDataList;



    //bin transfer asynctask
    private BinTransferAsyncTask binTransferAsyncTask = null;

    public BinRepEditFragment() {
        // Required empty public constructor
    }



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment BinRepEditFragment.
     */
    public static BinRepEditFragment newInstance(CommonInterface commonlistener , String sAPP_CODE, String sHH_TYPE
            ,EpbApplication epbApplication, BinRepItem mbill) {
        // The values below are set on fields, not put in the arguments bundle. When the system
        // recreates the fragment they are lost; only the bill and the row list come back, through
        // onSaveInstanceState, and onCreate takes epbApplication again from the activity.
        BinRepEditFragment fragment = new BinRepEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        //
        fragment.commonlistener = commonlistener;
        //
        fragment.sAPP_CODE  = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = mbill;
        // mbill must be non-null here, and its m_Bin_List must be non-null by the first
        // onCreateView, which passes it to addAll.
        fragment.EpbDataList =  mbill.m_Bin_List;
        //
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bill = (BinRepItem) savedInstanceState.getSerializable(KEY_BILL);
            @SuppressWarnings("unchecked")
            List<BinRepBin> dataList = (List<BinRepBin>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (dataList != null) {
                // The adapter is created here, before any view exists, so restored rows are
                // already in it when onCreateView attaches it to the list.
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,
                    false);
        }
        // Taken from the hosting activity each time, so it is set even after recreation, when
        // newInstance did not run.
        epbApplication = (EpbApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.binrep_fragment_edit, container, false);

        // BIN_ID_FROM

        final EditText BIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
        BIN_ID_FROM.setSelectAllOnFocus(true);
        BIN_ID_FROM.requestFocus();
        BIN_ID_FROM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboard Send or Done, or a hardware Enter release, all advance from the
                // bin field; the key listener below also reacts to Enter release, so one Enter may
                // call inputBIN_ID_FROM twice, which only repeats the focus move.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())
                        ) {
                    inputBIN_ID_FROM();
                    return true;
                }
                return false;
            }
        });
        BIN_ID_FROM.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP) ){
                    inputBIN_ID_FROM();
                    return true;
                }
                return false;
            }
        });

        // WH_ID

        EditText txtWH_ID =(EditText) view.findViewById(R.id.txtWH_ID);
        // Fields filled from the bill are read-only; only the source bin and the target quantity
        // accept input.
        ControlUtil.setEditTextEnable(txtWH_ID,false);

        // STK_ID
        EditText txtSTK_ID =(EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID,false);
        // NAME

        EditText txtNAME =(EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME,false);

        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // BIN_ID_TO

        EditText BIN_ID_TO =(EditText) view.findViewById(R.id.txtBIN_ID_TO);
        // Shows the bill's DEF_BIN_ID; inputSTK_QTY_TO always sends that default as BIN_ID_TO, so
        // the destination cannot be changed here.
        ControlUtil.setEditTextEnable(BIN_ID_TO,false);

        // STK_QTY
        EditText txtSTK_QTY =(EditText) view.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY,false);

        // UOM_ID
        EditText txtUOM_ID =(EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID,false);

        // STK_QTY_TO
        final EditText STK_QTY_TO = (EditText) view.findViewById(R.id.txtSTK_QTY_TO);
        STK_QTY_TO.setSelectAllOnFocus(true);

        STK_QTY_TO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same triggers as the bin field; while a transfer is running, a duplicate call
                // from the key listener returns at once because running is already true.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())
                        ) {
                    inputSTK_QTY_TO();
                    return true;
                }
                return false;
            }
        });
        STK_QTY_TO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP) ){
                    inputSTK_QTY_TO();
                    return true;
                }
                return false;
            }
        });
        // Button List

        Button btnTransfer = (Button) view.findViewById(R.id.btnTransfer);
        btnTransfer.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Given the freshly inflated view, because it is not yet attached to the activity and
        // activity lookups would not find its fields.
        showInfo(view);

        // fragment list view data

        ListView dataFragmentListView = (ListView) view
                .findViewById(R.id.dataFragmentListView);

        dataFragmentListView.setAdapter(getAdapter());

        dataFragmentListView.setEmptyView(view
                .findViewById(R.id.dataFragmentListEmptyView));

        // Only the first onCreateView loads the bill's rows; later calls, after returning from the
        // back stack or after recreation, keep what the adapter already holds.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        }else{
            adjustEmptyView(view, false);
        }

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save current bill
        outState.putSerializable(KEY_BILL, bill);
        // Rows are copied into an ArrayList so the bundle gets a Serializable list apart from the
        // adapter.
        outState.putSerializable(KEY_EP_DATA_LIST,getAdapter()
                .collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }




    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement this fragment's callback interface; BinRepActivity does.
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
        int buttonId = v.getId();
        if (buttonId == R.id.btnBack) {
            back();
        }else if (buttonId == R.id.btnTransfer) {
            // Transfer takes the same path as Enter in the quantity field.
            inputSTK_QTY_TO();
        }


    }

    //region private void back

    private void back(){
        // Pops the top entry of the activity fragment manager's back stack; with an empty stack
        // nothing changes.
        getActivity().getFragmentManager().popBackStack();

    }
    //endregion

    //region private void showInfo

    private void showInfo(View view){

        EditText txtWH_ID,txtSTK_ID,txtNAME;
        EditText txtBIN_ID_FROM,txtSTK_QTY,txtUOM_ID,txtBIN_ID_TO,txtSTK_QTY_TO;


        // With a null view the fields are found through the activity instead, which only succeeds
        // once the layout is attached.
        if(view != null){
            txtWH_ID =(EditText) view.findViewById(R.id.txtWH_ID);
            txtSTK_ID =(EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME =(EditText) view.findViewById(R.id.txtNAME);
            txtBIN_ID_FROM =(EditText) view.findViewById(R.id.txtBIN_ID_FROM);
            txtSTK_QTY =(EditText) view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID =(EditText) view.findViewById(R.id.txtUOM_ID);
            txtBIN_ID_TO =(EditText) view.findViewById(R.id.txtBIN_ID_TO);
            txtSTK_QTY_TO =(EditText) view.findViewById(R.id.txtSTK_QTY_TO);

        }else{

            txtWH_ID =(EditText) getActivity().findViewById(R.id.txtWH_ID);
            txtSTK_ID =(EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME =(EditText) getActivity().findViewById(R.id.txtNAME);
            txtBIN_ID_FROM =(EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
            txtSTK_QTY =(EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID =(EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtBIN_ID_TO =(EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            txtSTK_QTY_TO =(EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
        }

        // Clearing first means a null bill leaves every field blank instead of showing earlier
        // text.
        txtWH_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtBIN_ID_FROM.setText("");
        txtSTK_QTY.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID_TO.setText("");
        txtSTK_QTY_TO.setText("");


        if(bill != null){

            txtWH_ID.setText(bill.WH_ID);
            txtSTK_ID.setText(bill.STK_ID);
            txtNAME.setText(bill.NAME);
            txtBIN_ID_TO.setText(bill.DEF_BIN_ID);
            txtSTK_QTY.setText(bill.STK_QTY.toString());
            txtUOM_ID.setText(bill.UOM_NAME);
        }

    }
    //endregion

    //region private void setEnablement

    private void setEnablement(boolean enabled){

        // Lookups go through the activity, so this only works while the fragment's view is
        // attached; the two inputs and both buttons are always switched together.
        EditText BIN_ID_FROM = (EditText)getActivity().findViewById(R.id.txtBIN_ID_FROM);
        BIN_ID_FROM.setEnabled(enabled);

        EditText STK_QTY_TO = (EditText)getActivity().findViewById(R.id.txtSTK_QTY_TO);
        STK_QTY_TO.setEnabled(enabled);

        Button btnTransfer = (Button)getActivity().findViewById(R.id.btnTransfer);
        btnTransfer.setEnabled(enabled);

        Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);

    }

    //endregion

    //region private void inputBIN_ID_FROM

    private void inputBIN_ID_FROM(){

        String message;
        EditText BIN_ID_FROM = null;
        try {

            BIN_ID_FROM = (EditText)getActivity().findViewById(R.id.txtBIN_ID_FROM);
            EditText STK_QTY_TO = (EditText)getActivity().findViewById(R.id.txtSTK_QTY_TO);

            // Whitespace-only input counts as empty. A non-empty bin is not checked here; it only
            // moves focus on to the quantity.
            if("".equals(BIN_ID_FROM.getText().toString().trim())){
                message = getString(R.string.string_message_input_bin_id);
                Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(BIN_ID_FROM);
                return;
            }else{
                ControlUtil.editTextGetFocus(STK_QTY_TO);
                return;
            }

        } catch (Exception e) {

            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(BIN_ID_FROM);

        } finally {

        }


    }

    //endregion

    //region private void inputSTK_QTY_TO

    private void inputSTK_QTY_TO(){

        String message;
        if(running)
            return;

        running=true;

        EditText BIN_ID_FROM = (EditText)getActivity().findViewById(R.id.txtBIN_ID_FROM);
        EditText STK_QTY_TO = (EditText)getActivity().findViewById(R.id.txtSTK_QTY_TO);

        String BIN_ID_FROM_STR = BIN_ID_FROM.getText().toString();
        if("".equals(BIN_ID_FROM_STR)){
            message = getString(R.string.string_message_input_bin_id);
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(BIN_ID_FROM);
            running=false;
            return;
        }

        // The quantity is trimmed, so " 12 " becomes "12" before the checks below.
        String STK_QTY_STR = STK_QTY_TO.getText().toString().trim();

        if("".equals(STK_QTY_STR)){
            message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(STK_QTY_TO);
            running=false;
            return;
        }

        BigDecimal STK_QTY_TO_BigDecimal = BigDecimal.ZERO;

        try {

            // Parsing only validates: "12.5" passes, "12a" throws and shows the number message.
            // The trimmed string, not the BigDecimal, is what is stored in the bill and sent.
            STK_QTY_TO_BigDecimal = new BigDecimal(STK_QTY_STR);

        } catch (Exception e) {

            message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(STK_QTY_TO);
            running=false;
            return;
        }


        // connect to epb
        setEnablement(false);

        // Any earlier task is cancelled before a new one replaces it; cancel(true) may interrupt
        // its background thread.
        if(binTransferAsyncTask != null) {
            binTransferAsyncTask.cancel(true);
        }

        // load parameter values

        bill.BIN_ID_FROM  = BIN_ID_FROM_STR;
        bill.BIN_ID_TO = bill.DEF_BIN_ID;
        bill.STK_QTY_TO = STK_QTY_STR;

        binTransferAsyncTask = new BinTransferAsyncTask(bill);
        binTransferAsyncTask.execute();

    }

    //endregion


    //region private void showString

    private void showString(String sMessage){

        StringFragment queryStringFragment = StringFragment.newInstance(epbApplication,sMessage);
        FragmentTransaction t = getActivity().getFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        t.replace(R.id.binTransferActivityRelativeLayout, queryStringFragment, "stringFragment");
        t.addToBackStack(null);
        t.commit();

    }

    //endregion

    //region private EpbDataAdapter getAdapter

    private EpbDataAdapter getAdapter() {
        // Created on first use, which can be in onCreate, so restored rows and the list view share
        // one adapter.
        if (adapter != null) {
            return adapter;
        } else {
            return adapter = new EpbDataAdapter();
        }
    }

    //endregion


    //region private void adjustEmptyView

    private void adjustEmptyView(View view,boolean isLoading) {

        // Hides each of the three indicator views that exists in the layout; missing ones are
        // skipped by the null checks.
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

    //endregion

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }


    //region private class EpbDataAdapter extends ArrayAdapter<BinRepBin>

    private class EpbDataAdapter extends ArrayAdapter<BinRepBin> {

        /**
         * Rows use binrep_edit_line_item, and the base adapter writes each item's toString into
         * txtWHBIN_ID.
         */
        public EpbDataAdapter() {
            super(getActivity(),
                    R.layout.binrep_edit_line_item,
                    R.id.txtWHBIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call inflates or reuses convertView and sets the default text; the lines
            // below overwrite it with the bin id and quantity.
            View view = super.getView(position, convertView, parent);
            final BinRepBin bin = getItem(position);

            // line view

            LinearLayout line = (LinearLayout) view.findViewById(R.id.linenear);

            TextView txtWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtWHBIN_ID.setText(bin.sWHBIN_ID);
            txtSTK_QTY.setText(bin.sSTK_QTY);

            return view;
        }

        public ArrayList<BinRepBin> collectEpbDataList() {
            ArrayList<BinRepBin> EpbDataList = new ArrayList<BinRepBin>();
            for (int i = 0; i < getCount(); i++) {
                EpbDataList.add(getItem(i));
            }
            return EpbDataList;
        }
    }

    //endregion

    //region public interface OnFragmentInteractionListener

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //endregion

    //region private class BinTransferAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>

    private class BinTransferAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        // private bill
        private final BinRepItem bill;

        /**
         * Holds the same bill object the fragment filled, so its fields as they stand when the
         * request is built are what is sent.
         */
        private BinTransferAsyncTask(BinRepItem bill) {
            this.bill = bill;
        }

        /**
         * Never returns null and never throws: a network failure, a parse error or any other
         * Throwable becomes a result with status "F" and a message.
         */
        protected EpbReturnObject doInBackground(Void... v) {
            EpbReturnObject epbReturnObject = null;

            String status = "";
            String message = "";

            try {

                 String postURL = "";
                 String inputString = "";

                 // The endpoint is the configured base URL with "binTransfer" appended.
                 postURL = epbApplication.m_epbSetting.m_url +  "binTransfer";

                // create json object

                JSONObject jsonTop = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);

                jsonData.put("WH_ID", bill.WH_ID);
                jsonData.put("BIN_ID_FROM", bill.BIN_ID_FROM);

                jsonData.put("STK_ID", bill.STK_ID);
                jsonData.put("STKATTR1", bill.STKATTR1);
                jsonData.put("STKATTR2", bill.STKATTR2);
                jsonData.put("STKATTR3", bill.STKATTR3);
                jsonData.put("STKATTR4", bill.STKATTR4);
                jsonData.put("STKATTR5", bill.STKATTR5);

                jsonData.put("BATCH_ID1", bill.BATCH_ID1);
                jsonData.put("BATCH_ID2", bill.BATCH_ID2);
                jsonData.put("BATCH_ID3", bill.BATCH_ID3);
                jsonData.put("BATCH_ID4", bill.BATCH_ID4);
                jsonData.put("SRN_ID", bill.SRN_ID);

                jsonData.put("BIN_ID_TO", bill.BIN_ID_TO);

                // The STK_QTY key carries the requested transfer quantity from STK_QTY_TO, not the
                // line's stock quantity.
                jsonData.put("STK_QTY", bill.STK_QTY_TO);

                jsonTop.put("data", jsonData);
                inputString = jsonTop.toString();

                String returnString = "";

                // request to server

                returnString = HttpClient.invoke(postURL, inputString);

                // an empty return string means the connection failed

                if (returnString == null || "".equals(returnString)) {

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                JSONObject jsonObject = new JSONObject(returnString);
                // A reply without a "status" or "message" key makes getString throw JSONException,
                // which the catch below turns into status "F".
                status = EpbFunction.getString(jsonObject.getString("status"));
                message = EpbFunction.getString(jsonObject.getString("message"));

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;


            } catch (Throwable e) {
                message = e.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

            }

            return epbReturnObject;

        }

        @Override
        protected void onPreExecute() {
            setEnablement(false);
            // The progress dialog shown here is dismissed first thing in onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                JSONObject jsonObject = null;
                JSONObject jo;

                // Dismissed before the activity check, so the dialog goes even if the fragment has
                // been detached; the finally block still runs after that return.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                final EditText txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);

                // Any status other than "S" counts as a failure; the dialog cannot be cancelled,
                // and OK puts focus back on the source bin field.
                if (!"S".equals(epbReturnObject.status)) {

                    // new AlertDialog here
                    String title = getString(R.string.string_information);
                    String positiveButton = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(positiveButton,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // back to edit view of first.
                                            ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                                        }
                                    }).create().show();
                    // Returning here still runs the finally block, which re-enables input and
                    // clears running.
                    return;
                }


                jsonObject = (JSONObject) epbReturnObject.object;

                // fails if the reply has no data object
                jo = jsonObject.getJSONObject("data");

                String message =
                        getString(R.string.string_success) ;

                // new AlertDialog here
                String title = getString(R.string.string_information);


                // On success the OK button pops this fragment off the back stack, then notifies
                // the listener passed to newInstance.
                new AlertDialog.Builder(getActivity()).setCancelable(false)
                        .setTitle(title).setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        int which) {

                                        back();

                                        if(commonlistener != null) {

                                            commonlistener.onReturn();
                                        }



                                    }
                                }).create().show();

            } catch (Exception e) {

                // Reached when reading the reply fails, for example when the "data" object is
                // absent; the error text is shown and focus returns to the bin field.
                ProgressDialogUtil.dismissProgressDialog();

                // connect fail

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                final EditText BIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
                if(BIN_ID_FROM != null) {
                    ControlUtil.editTextGetFocus(BIN_ID_FROM);
                }

            } finally {
                // Runs after every path, so the controls come back and a new transfer can start
                // whatever the outcome.
                setEnablement(true);
                running=false;
            }
        }


    }

    //endregion

}
