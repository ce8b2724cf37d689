/*
 * Shows one stock item in one warehouse (its default warehouse and bin, min and max quantities,
 * and a list of its bins with quantities) and sends two kinds of server request: a default-bin
 * change to a typed bin, with a move flag, or a min/max quantity update. newInstance hands in the
 * item, the warehouse row and a return callback; onCreateView then fills the read-only header
 * through showInfo and the list through EpbDataAdapter. The buttons lead to changeDefBin or
 * modifyDefBin, which validate input and start an AsyncTask that posts JSON and reports the
 * outcome in a dialog. The running flag and setEnablement keep a single request in flight, and
 * both are reset in each task's onPostExecute finally block. On success, closing the dialog pops
 * this fragment and calls commonlistener.onReturn.
 */
package com.bririren.epb_handheld.stockbinenquiry;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StockBinEnquiryBinModifyFragment extends Fragment implements View.OnClickListener , AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Item being edited; it supplies WH_ID, STK_ID, NAME, UOM_ID and BIN_ID_FROM for display and
     * for the change request, and it is the only model object written to saved state.
     */
    private StockBinEnquiryBinTransferItem bill;
    /**
     * Warehouse row whose REC_KEY identifies the record both requests act on, and whose DEF_WH_ID,
     * DEF_BIN_ID, MIN_QTY and MAX_QTY fill the header; it survives recreation through the
     * arguments Bundle.
     */
    private StockBinEnquiryQueryListWh whItem;

    /**
     * Assigned only in newInstance from bill.m_Bin_List, so it is null after the system recreates
     * the fragment; onCreateView reads it only while blockInitialized is false.
     */
    private List<StockBinEnquiryBinTransferBin> EpbDataList;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Set when a button starts a request and cleared on each validation exit or in onPostExecute's
     * finally block, so a second tap during a request is ignored.
     */
    private boolean running = false;

    private EpbDataAdapter adapter;

    /**
     * True once the adapter holds the bin rows, either from EpbDataList or from saved state, so
     * onCreateView does not refill the list from a possibly null EpbDataList.
     */
    private boolean blockInitialized = false;
    private static final String KEY_BILL = "BILL";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private CommonInterface commonlistener = null;

    /**
     * Kept so that starting a new request cancels the previous task of the same kind before
     * replacing the reference.
     */
    private DefBinChangeAsyncTask defBinChangeAsyncTask = null;
    private DefBinModifyAsyncTask defBinModifyAsyncTask = null;

    private EpbApplication epbApplication;

    /**
     * Only bill, the adapter rows and blockInitialized come back from saved state. whItem goes into
     * the arguments Bundle and commonlistener, when a fragment, is the target fragment; onCreate
     * takes them and epbApplication again. sAPP_CODE and sHH_TYPE are set only here.
     */
    public static StockBinEnquiryBinModifyFragment newInstance(CommonInterface commonlistener, String sAPP_CODE,
                                                               String sHH_TYPE,
                                                               EpbApplication epbApplication,
                                                               StockBinEnquiryQueryListWh whItem,
                                                               StockBinEnquiryBinTransferItem bill) {
        StockBinEnquiryBinModifyFragment fragment = new StockBinEnquiryBinModifyFragment();
        Bundle args = new Bundle();
        args.putSerializable("WH_ITEM", whItem);
        fragment.setArguments(args);
        fragment.commonlistener = commonlistener;
        if (commonlistener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) commonlistener, 0);
        }
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.whItem = whItem;
        fragment.bill = bill;
        // The adapter takes these elements in onCreateView; this field itself is not saved.
        fragment.EpbDataList = bill.m_Bin_List;
        return fragment;
    }

    public StockBinEnquiryBinModifyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is fetched again here because a fragment recreated by the system
        // only has what its constructor and arguments give it.
        epbApplication = (EpbApplication) getActivity().getApplication();
        whItem = (StockBinEnquiryQueryListWh) getArguments().getSerializable("WH_ITEM");
        // After recreation the field set by newInstance is gone, so the callback is recovered from
        // the target fragment set in newInstance; a callback that is not a fragment is lost in
        // that case.
        if (commonlistener == null && getTargetFragment() instanceof CommonInterface) {
            commonlistener = (CommonInterface) getTargetFragment();
        }
        // A non-null Bundle means recreation, so bill and the bin rows come from
        // onSaveInstanceState rather than from newInstance.
        if (savedInstanceState != null) {
            this.bill = (StockBinEnquiryBinTransferItem) savedInstanceState.getSerializable(KEY_BILL);

            List<StockBinEnquiryBinTransferBin> epDataList = (List<StockBinEnquiryBinTransferBin>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                // getAdapter creates the adapter on first use, so it can be filled here before any
                // view exists; onCreateView later attaches the same instance to the list.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }

            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stockbinenquiry_fragment_bin_modify, container, false);


        EditText txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
        // The from-bin field is display only; the bin sent as the source comes from
        // bill.BIN_ID_FROM, not from this field.
        ControlUtil.setEditTextEnable(txtBIN_ID_FROM, false);

        EditText editText_BIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
        editText_BIN_ID_TO.setSelectAllOnFocus(true);
        // Done, Send, or a hardware Enter on key-up all validate the target bin and move focus on;
        // using key-up only keeps one press from firing twice on down and up.
        editText_BIN_ID_TO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))) {

                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });
        // Focus starts on the target bin so a scanner or keyboard entry lands there first.
        ControlUtil.editTextGetFocus(editText_BIN_ID_TO);


        // An Enter on the read-only from-bin field also runs the target-bin check, which sends
        // focus back to the target field when it is empty.
        txtBIN_ID_FROM.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });


        EditText txtWH_ID = (EditText) view.findViewById(R.id.txtWH_ID);
        ControlUtil.setEditTextEnable(txtWH_ID, false);

        EditText txtDEF_WH_ID = (EditText) view.findViewById(R.id.txtDEF_WH_ID);
        ControlUtil.setEditTextEnable(txtDEF_WH_ID, false);

        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        // Min and max quantities are the only editable header fields; modifyDefBin reads them as
        // typed.
        EditText txtMIN_QTY = (EditText) view.findViewById(R.id.txtMIN_QTY);
        txtMIN_QTY.setSelectAllOnFocus(true);
        EditText txtMAX_QTY = (EditText) view.findViewById(R.id.txtMAX_QTY);
        txtMAX_QTY.setSelectAllOnFocus(true);

        Button btnChange = (Button) view.findViewById(R.id.btnChange);
        // All four buttons share this fragment's onClick, which dispatches on the view id.
        btnChange.setOnClickListener(this);
        Button btnChangeMove = (Button) view.findViewById(R.id.btnChangeMove);
        btnChangeMove.setOnClickListener(this);
        Button btnModify = (Button) view.findViewById(R.id.btnModify);
        btnModify.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);


        // Passing the new view matters because getActivity().findViewById cannot yet see views
        // that onCreateView has not returned.
        showInfo(view);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // First creation copies EpbDataList into the adapter; on later view creation (return from
        // back stack or restore) the adapter already holds its rows, and only the loading
        // indicators are hidden.
        if (!blockInitialized) {
            this.getAdapter().clear();
            this.getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            adjustEmptyView(view, false);
        }
        else {

            adjustEmptyView(view, false);
        }


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter rows are saved as a new ArrayList snapshot so they can be put into the
        // Bundle as a Serializable list.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }
    /**
     * Forwards a Uri to the host activity if one is attached; mListener is null before onAttach
     * and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {

            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws and the fragment cannot be shown.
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

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btnChange sends move flag "N" and btnChangeMove sends "Y"; both use the same request and
        // differ only in that flag.
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnChange) {
            changeDefBin("N");
        } else if (id == R.id.btnChangeMove) {
            changeDefBin("Y");
        } else if (id == R.id.btnModify) {
            modifyDefBin();
        }
    }
    private void back() {
        // Leaves without sending anything and without calling commonlistener.
        getActivity().getFragmentManager().popBackStack();
    }
    /**
     * Fills the header from bill and whItem, reading views from lView when given, otherwise from
     * the activity's current layout.
     */
    private void showInfo(View lView){
        EditText txtDEF_WH_ID;
        EditText txtWH_ID;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtBIN_ID_FROM;
        EditText txtUOM_ID;
        EditText txtMIN_QTY;
        EditText txtMAX_QTY;
        if (lView != null) {
            txtDEF_WH_ID = (EditText) lView.findViewById(R.id.txtDEF_WH_ID);
            txtWH_ID = (EditText) lView.findViewById(R.id.txtWH_ID);
            txtSTK_ID = (EditText) lView.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) lView.findViewById(R.id.txtNAME);
            txtUOM_ID = (EditText) lView.findViewById(R.id.txtUOM_ID);
            txtBIN_ID_FROM = (EditText) lView.findViewById(R.id.txtBIN_ID_FROM);
            txtMIN_QTY = (EditText) lView.findViewById(R.id.txtMIN_QTY);
            txtMAX_QTY = (EditText) lView.findViewById(R.id.txtMAX_QTY);
        } else {
            txtDEF_WH_ID = (EditText) getActivity().findViewById(R.id.txtDEF_WH_ID);
            txtWH_ID = (EditText) getActivity().findViewById(R.id.txtWH_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtMIN_QTY = (EditText) getActivity().findViewById(R.id.txtMIN_QTY);
            txtMAX_QTY = (EditText) getActivity().findViewById(R.id.txtMAX_QTY);
        }
        // Every field is cleared first, so a null bill leaves the header blank instead of showing
        // stale text.
        txtDEF_WH_ID.setText("");
        txtWH_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID_FROM.setText("");
        txtMIN_QTY.setText("");
        txtMAX_QTY.setText("");

        if (bill != null) {
            // Warehouse defaults and min/max come from whItem, while the warehouse, item, name and
            // unit come from bill.
            txtDEF_WH_ID.setText(whItem.DEF_WH_ID);
            txtWH_ID.setText(bill.WH_ID);
            txtSTK_ID.setText(bill.STK_ID);
            txtNAME.setText(bill.NAME);
            txtUOM_ID.setText(bill.UOM_ID);
            txtBIN_ID_FROM.setText(whItem.DEF_BIN_ID);
            txtMIN_QTY.setText(whItem.MIN_QTY);
            txtMAX_QTY.setText(whItem.MAX_QTY);
        }
    }
    /**
     * Locks or unlocks the target bin field and all four buttons while a request runs; it does
     * nothing once the fragment is detached, so onPostExecute's finally block stays safe when the
     * activity is gone.
     */
    private void setEnablement(boolean value){
        if (getActivity() == null) return;
        EditText editText_BIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        editText_BIN_ID_TO.setEnabled(value);

        Button btnChange = (Button) getActivity().findViewById(R.id.btnChange);
        btnChange.setEnabled(value);
        Button btnChangeMove = (Button) getActivity().findViewById(R.id.btnChangeMove);
        btnChangeMove.setEnabled(value);
        Button btnModify = (Button) getActivity().findViewById(R.id.btnModify);
        btnModify.setEnabled(value);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(value);
    }
    /**
     * Checks the target bin after an Enter: a blank or spaces-only value shows a toast and keeps
     * focus there, anything else moves focus to the stock quantity field.
     */
    private void inputBIN_ID_TO(){
        EditText editText_BIN_ID_TO = null;
        try {
            editText_BIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            EditText editText_STK_QTY_TO = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
            if ("".equals(editText_BIN_ID_TO.getText().toString().trim())) {
                String sMesssage = getString(R.string.string_message_input_bin_id);
                Toast.makeText(getActivity(), sMesssage, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(editText_BIN_ID_TO);
            } else {
                ControlUtil.editTextGetFocus(editText_STK_QTY_TO);
            }
        }
        catch (Exception xx){
            // Any failure finding or reading the fields is shown as a toast and focus returns to
            // the target bin if it was found.
            Toast.makeText(getActivity(), xx.getMessage(), Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(editText_BIN_ID_TO);
        }
    }
    /**
     * Replaces the activity container with a StringFragment showing the text; adding it to the
     * back stack lets back return to this screen.
     */
    private void showString(String value) {
        StringFragment stringFragment = StringFragment.newInstance(this.epbApplication, value);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.binTransferActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Rows use the bin item layout; the text view id given to super lets ArrayAdapter inflate and
     * recycle rows, after which getView overwrites the text with the record's own fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<StockBinEnquiryBinTransferBin> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and puts the record's toString into
            // txtWHBIN_ID, which the next lines replace with sWHBIN_ID and sSTK_QTY.
            View view = super.getView(position, convertView, parent);


            StockBinEnquiryBinTransferBin record = this.getItem(position);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            TextView txtViewWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtViewQTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtViewWHBIN_ID.setText(record.sWHBIN_ID);
            txtViewQTY.setText(record.sSTK_QTY);

            return view;
        }

        public EpbDataAdapter() {
            // getActivity must be non-null here, so the adapter can only be created while the
            // fragment is attached, as in onCreate and onCreateView.
            super(getActivity(), R.layout.stockbinenquiry_fragment_bin_modify_item, R.id.txtWHBIN_ID);
        }

        /**
         * Copies the rows in adapter order, for example three rows give a three-element list with
         * the same objects, used by onSaveInstanceState.
         */
        public ArrayList<StockBinEnquiryBinTransferBin> collectEpbDataList() {
            ArrayList<StockBinEnquiryBinTransferBin> returnList = new ArrayList<StockBinEnquiryBinTransferBin>();
            for (int i = 0, x = this.getCount(); i < x; i++) {
                returnList.add(this.getItem(i));
            }
            return returnList;
        }
    }
    /**
     * Lazily creates the single adapter so onCreate, onCreateView and onSaveInstanceState all work
     * on the same row list.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        return (this.adapter = new EpbDataAdapter());
    }
    /**
     * Hides the no-data text, the loading text and the loading progress bar; hasItem does not
     * change the result, and an empty list still shows the ListView's own empty view.
     */
    private void adjustEmptyView(View v, boolean hasItem) {
        View noDataTextView = v.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        View loadDataTextView = v.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(View.GONE);
        }
        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }
    /**
     * MoveFlg is "N" for a plain change or "Y" for change with move; only the server gives it
     * meaning.
     */
    private void changeDefBin(String MoveFlg){
        // Ignore the tap while a previous request is still open; running is set before validation
        // so every exit below must clear it.
        if (running) {
            return;
        }
        running = true;
         EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        String sBIN_ID_TO = txtBIN_ID_TO.getText().toString();
        // Changing the default bin is allowed only when the item's warehouse equals the warehouse
        // row's default warehouse; otherwise a toast is shown and nothing is sent.
        if ( !bill.WH_ID.equals(whItem.DEF_WH_ID)) {
            String sMesssage = "This location Default Wh Id is "+bill.WH_ID+",can not change";
            Toast.makeText(getActivity(), sMesssage, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtBIN_ID_TO);
            running = false;
            return;
        }
        // The check is on the untrimmed text, so unlike inputBIN_ID_TO a value made only of spaces
        // passes here and is sent.
        if ( "".equals(sBIN_ID_TO)) {
            String sMesssage = getString(R.string.string_message_input_bin_id);
            Toast.makeText(getActivity(), sMesssage, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtBIN_ID_TO);
            running = false;
            return;
        }
        // Controls are locked before the task starts, and onPreExecute locks them again and opens
        // the progress dialog.
        this.setEnablement(false);

        if (defBinChangeAsyncTask != null) {
            defBinChangeAsyncTask.cancel(true);
        }
        // The task captures all values now, so edits made while the request runs do not change
        // what is sent.
        defBinChangeAsyncTask = new DefBinChangeAsyncTask(this.whItem.REC_KEY,this.bill.WH_ID,this.bill.STK_ID,this.bill.BIN_ID_FROM,sBIN_ID_TO,MoveFlg);
        defBinChangeAsyncTask.execute();
    }
    /**
     * Posts the default-bin change request off the main thread and reports the result on it;
     * status "S" means success and "F" is set locally for an empty reply or any throwable.
     */
    private class DefBinChangeAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String REC_KEY ;
        private final String WH_ID ;
        private final String STK_ID ;
        private final String BIN_ID_FROM ;
        private final String BIN_ID_TO ;
        private final String MOVE_FLG ;
        private DefBinChangeAsyncTask(String REC_KEY,String WH_ID,String STK_ID,String BIN_ID_FROM,String BIN_ID_TO,String MOVE_FLG ) {
            this.REC_KEY =REC_KEY ;
            this.WH_ID = WH_ID;
            this.STK_ID =STK_ID;
            this.BIN_ID_FROM=BIN_ID_FROM;
            this.BIN_ID_TO=BIN_ID_TO;
            this.MOVE_FLG=MOVE_FLG;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {


            try {


                // Every request goes to the configured base URL with normalMethod appended; the
                // method key inside the data object chooses the server action.
                String urlStr = epbApplication.m_epbSetting.m_url + "normalMethod";

                // The request body is an outer object whose single data member holds the method
                // name, the user, organisation and location ids, and the bin change fields.
                JSONObject bodyObj = new JSONObject();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("method","STOCKBINENQUIRY_BIN_CHANGE");

                jsonObj.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObj.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObj.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);

                jsonObj.put("REC_KEY", this.REC_KEY);

                jsonObj.put("WH_ID", this.WH_ID);
                jsonObj.put("BIN_ID_FROM", this.BIN_ID_FROM);
                jsonObj.put("STK_ID", this.STK_ID);
                jsonObj.put("BIN_ID_TO", this.BIN_ID_TO);
                jsonObj.put("MOVE_FLG",this.MOVE_FLG);
                bodyObj.put("data", jsonObj);
                String jsonStr = bodyObj.toString();
                String returnStr = HttpClient.invoke(urlStr, jsonStr);

                // A non-empty reply must be JSON with status and message keys; a missing key
                // throws JSONException and ends in the catch below with status "F".
                if (returnStr != null && !"".equals(returnStr)) {
                    JSONObject rtnJsonObj = new JSONObject(returnStr);
                    String status = EpbFunction.getString(rtnJsonObj.getString("status"));
                    String message = EpbFunction.getString(rtnJsonObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = rtnJsonObj;
                    return epbReturnObject;
                } else {
                    String message = StockBinEnquiryBinModifyFragment.this.getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }

            } catch (Throwable th) {
                String message = th.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }

        }

        @Override
        protected void onPreExecute() {

            setEnablement (false);
            ProgressDialogUtil.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {

            try {

                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment has been detached, no dialog is built, but the finally block
                // still runs, so running is cleared while setEnablement does nothing.
                if (getActivity() == null) return;
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                // Any status other than "S", including the locally set "F", goes to the error
                // dialog showing the returned message.
                if ("S".equals(returnObject.status)) {

                    JSONObject rtnJsonObj = (JSONObject) returnObject.object;
                    // A success reply must contain a data object; without it getJSONObject throws
                    // and the catch shows a toast instead of the success dialog.
                    JSONObject dataObj = rtnJsonObj.getJSONObject("data");


                    String sMesssage = getString(R.string.string_success);

                    String title = getString(R.string.string_information);

                    // The dialog cannot be cancelled, so the user has to press OK, which is where
                    // the screen closes and the caller is notified.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(sMesssage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Popping this fragment first and then calling
                                            // onReturn lets the caller react with this screen
                                            // already gone.
                                            getActivity().getFragmentManager().popBackStack();
                                            if (commonlistener != null) {
                                                commonlistener.onReturn();
                                            }
                                        }
                                    });


                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {

                    String buttonLabel = getString(R.string.string_ok);

                    String title = getString(R.string.string_information);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(buttonLabel, new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // After an error the user stays here with focus back
                                            // on the target bin to correct it and retry.
                                            ControlUtil.editTextGetFocus(txtBIN_ID_TO);

                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            } catch (Exception xx) {
                // Any exception while building the dialogs closes the progress dialog, shows the
                // exception message and refocuses the target bin.
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), xx.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                if (txtBIN_ID_TO != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                }
            } finally {
                // Runs on every path, including the early return, so the screen is never left
                // locked after a response.
                setEnablement (true);
                running = false;
            }

        }
    }

    /**
     * Validates min and max and sends them for whItem.REC_KEY; the same running guard as
     * changeDefBin applies.
     */
    private void modifyDefBin(){
        if (running) {
            return;
        }
        running = true;
        EditText txtMIN_QTY = (EditText) getActivity().findViewById(R.id.txtMIN_QTY);
        EditText txtMAX_QTY = (EditText) getActivity().findViewById(R.id.txtMAX_QTY);
        // Quantities are sent as typed strings; the only check here is that each is non-empty, so
        // numeric format and min not above max are left to the input type and the server.
        String sMIN_QTY=txtMIN_QTY.getText().toString();
        String sMAX_QTY=txtMAX_QTY.getText().toString();
        // Min is checked before max, so when both are empty only the min message shows and focus
        // goes to the min field.
        if ( "".equals(sMIN_QTY)) {
            String sMesssage = "Input min qty";
            Toast.makeText(getActivity(), sMesssage, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtMIN_QTY);
            running = false;
            return;
        }
        if ( "".equals(sMAX_QTY)) {
            String sMesssage ="Input max qty";
            Toast.makeText(getActivity(), sMesssage, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtMAX_QTY);
            running = false;
            return;
        }
        this.setEnablement(false);
        // As with the change request, an earlier task of this kind is cancelled before a new one
        // replaces it.
        if (defBinModifyAsyncTask != null) {
            defBinModifyAsyncTask.cancel(true);
        }
        defBinModifyAsyncTask = new DefBinModifyAsyncTask(this.whItem.REC_KEY,sMIN_QTY,sMAX_QTY);
        defBinModifyAsyncTask.execute();
    }
    /**
     * Posts the min/max update request and reports its result the same way as
     * DefBinChangeAsyncTask.
     */
    private class DefBinModifyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String REC_KEY ;
        private final String MIN_QTY ;
        private final String MAX_QTY ;

        private DefBinModifyAsyncTask(String REC_KEY,String MIN_QTY,String MAX_QTY  ) {
            this.REC_KEY =REC_KEY ;
            this.MAX_QTY = MAX_QTY;
            this.MIN_QTY =MIN_QTY;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {


            try {


                String urlStr = epbApplication.m_epbSetting.m_url + "normalMethod";

                JSONObject bodyObj = new JSONObject();
                JSONObject jsonObj = new JSONObject();
                // Same envelope as the change request, with method STOCKBINENQUIRY_BIN_MODIFY and
                // only REC_KEY, MAX_QTY and MIN_QTY as record fields.
                jsonObj.put("method","STOCKBINENQUIRY_BIN_MODIFY");

                jsonObj.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObj.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObj.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);

                jsonObj.put("REC_KEY", this.REC_KEY);

                jsonObj.put("MAX_QTY", this.MAX_QTY);
                jsonObj.put("MIN_QTY", this.MIN_QTY);

                bodyObj.put("data", jsonObj);
                String jsonStr = bodyObj.toString();
                String returnStr = HttpClient.invoke(urlStr, jsonStr);

                // Same reply handling as the change task: non-empty JSON with status and message,
                // otherwise a local "F" with the no-network message.
                if (returnStr != null && !"".equals(returnStr)) {
                    JSONObject rtnJsonObj = new JSONObject(returnStr);
                    String status = EpbFunction.getString(rtnJsonObj.getString("status"));
                    String message = EpbFunction.getString(rtnJsonObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = rtnJsonObj;
                    return epbReturnObject;
                } else {
                    String message = StockBinEnquiryBinModifyFragment.this.getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    return epbReturnObject;
                }

            } catch (Throwable th) {
                String message = th.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }

        }

        @Override
        protected void onPreExecute() {

            setEnablement (false);
            ProgressDialogUtil.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {

            try {

                ProgressDialogUtil.dismissProgressDialog();
                // A detached fragment skips the dialogs; the finally block still clears running.
                if (getActivity() == null) return;
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                // A success reply here needs no data object; only status "S" is checked.
                if ("S".equals(returnObject.status)) {

                    String sMesssage = getString(R.string.string_success);

                    String title = getString(R.string.string_information);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(sMesssage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same as the change task: the screen closes and the
                                            // caller's onReturn runs after OK.
                                            getActivity().getFragmentManager().popBackStack();
                                            if (commonlistener != null) {
                                                commonlistener.onReturn();
                                            }
                                        }
                                    });


                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {

                    String buttonLabel = getString(R.string.string_ok);

                    String title = getString(R.string.string_information);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(buttonLabel, new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // On failure, focus goes to the target bin field, not
                                            // to the min or max field that was sent.
                                            ControlUtil.editTextGetFocus(txtBIN_ID_TO);

                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            } catch (Exception xx) {
                // Closes the progress dialog and reports any exception from building the dialogs
                // as a long toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), xx.getMessage(), Toast.LENGTH_LONG);
                toast.show();
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                if (txtBIN_ID_TO != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                }
            } finally {
                // Unlocks the controls and allows the next request whether the update succeeded,
                // failed or threw.
                setEnablement (true);
                running = false;
            }

        }
    }

}
