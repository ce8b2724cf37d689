/*
 * Looks up a stock item by PLU code on the server and shows its details, plus a per-store stock
 * list. A lookup can start from the input box (Done, Send or Enter), the query button, a pending
 * sPLU_ID_INPUT when the view is built, or onPluComplete from the PLU picker. Each of these goes
 * through query, which cancels any running QueryAsyncTask and starts a new one. The task posts a
 * JSON request off the UI thread; onPostExecute then copies the stock fields into the s-prefixed
 * strings, redraws them with showInfo and refills the lazily built EpbDataAdapter. The adapter
 * rows and blockInitialized are saved in onSaveInstanceState and restored in onCreate; the help
 * and picture buttons swap this fragment out on the back stack.
 */
package com.bririren.epb_handheld.stockenquiry;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements StockEnquiryInterface so the PLU picker fragment, which receives this instance, can
 * hand a chosen code back through onPluComplete.
 */
public class StockEnquiryFragmentStk extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        StockEnquiryInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys for the saved adapter rows and the initialized flag; onSaveInstanceState writes
     * them and onCreate reads them back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private String mParam1;
    private String mParam2;
    private EpbApplication epbApplication;
    /**
     * Set in onAttach from the host context and cleared in onDetach, so it is non-null only while
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Built lazily by getAdapter, whose layout choice needs epbApplication; read it through
     * getAdapter rather than this field.
     */
    private EpbDataAdapter adapter;
    /**
     * A non-empty sPLU_ID_INPUT set before the view is built is queried once in onCreateView and
     * then reset to "".
     */
    public String sHH_TYPE = "", sAPP_CODE = "", sPLU_ID_INPUT = "";
    /**
     * Values from the last successful lookup, written by onPostExecute and shown by showInfo. They
     * are not put in the saved-state bundle, so they last only as long as this instance.
     * sMIN_PRICE is filled but showInfo does not display it.
     */
    String sPLU_ID = "", sSTK_ID = "", sNAME = "", sUOM_ID = "", sRETAIL_NET_PRICE = "", sNET_PRICE = "", sMIN_PRICE = "", sATP_QTY = "", sATD_QTY = "";
    /**
     * Set true after a successful lookup, and saved and restored with the rows.
     */
    private boolean blockInitialized = false;
    /**
     * The most recent lookup task, kept so that query can cancel it before starting another.
     */
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * Creates the fragment with an empty arguments bundle; the host then adds it.
     */
    public static StockEnquiryFragmentStk newInstance() {
        StockEnquiryFragmentStk fragment = new StockEnquiryFragmentStk();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when recreating from saved state; on a first start the adapter is created later, in
        // onCreateView.
        if (savedInstanceState != null) {
            // the adapter needs the application settings before onCreateView has run
            this.epbApplication = (EpbApplication) getActivity().getApplication();
            // onSaveInstanceState stores an ArrayList from collectEpbDataList, which is why this
            // unchecked cast to a list of rows holds.
            List<StockEnquiryItemStk> epbDataList = (List<StockEnquiryItemStk>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                // Clearing first keeps rows from being duplicated if the adapter already held
                // items.
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    /**
     * Called with false before each lookup and with true afterwards; the empty body means it
     * currently changes nothing.
     */
    private void setEnablement(boolean enabled) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vwRoot = null;
        // Both the layout chosen here and the row layout in getAdapter depend on padFlg, so tablet
        // and handheld screens stay consistent.
        this.epbApplication = (EpbApplication) getActivity().getApplication();
        if (epbApplication.m_epbSetting.padFlg) {
            vwRoot = inflater.inflate(R.layout.stock_enquiry_fragment_stk_pad, container, false);
        } else {
            vwRoot = inflater.inflate(R.layout.stock_enquiry_fragment_stk, container, false);
        }
        final EditText txtInput = (EditText) vwRoot.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Done or Send IME actions, or a hardware Enter key release. It
                // returns true even for empty input, so the event is consumed but no query starts.
                if (actionId == EditorInfo.IME_ACTION_DONE || EditorInfo.IME_ACTION_SEND == actionId ||
                        ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) &&
                                (KeyEvent.ACTION_UP == event.getAction()))) {
                    String sInput = txtInput.getText().toString();
                    if (!sInput.isEmpty()) {
                        query(sInput);
                    }
                    return true;
                }
                return false;
            }
        });
        // Also catches Enter as a raw key-up, for keyboards that deliver it as a key event rather
        // than an editor action; empty input is ignored in the same way.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String sInput = txtInput.getText().toString();
                    if (!sInput.isEmpty()) {
                        query(sInput);
                    }
                    return true;
                }
                return false;
            }
        });
        ((Button) vwRoot.findViewById(R.id.btnHelp)).setOnClickListener(this);
        ((Button) vwRoot.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button) vwRoot.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) vwRoot.findViewById(R.id.btnPicture)).setOnClickListener(this);

        // Fills the detail fields from the stored strings. On first creation these are all "", and
        // after recreation they show the last lookup.
        showInfo(vwRoot);

        ListView stockEnqueiryFragmentListView = (ListView) vwRoot.findViewById(R.id.stockEnqueiryFragmentListView);
        // getAdapter creates the adapter here if onCreate did not, because epbApplication has just
        // been set.
        stockEnqueiryFragmentListView.setAdapter(this.getAdapter());
        stockEnqueiryFragmentListView.setOnItemClickListener(this);
        // The empty view appears while the adapter has no rows; adjustEmptyView(false) makes it
        // show the no-data text instead of the loading indicators.
        stockEnqueiryFragmentListView.setEmptyView(vwRoot.findViewById(R.id.stockEnqueiryFragmentListEmptyView));
        if (!this.blockInitialized) {
            adjustEmptyView(vwRoot, false);
        } else {
            adjustEmptyView(vwRoot, false);
        }
        setHasOptionsMenu(true);

        // A code handed in before the view existed is queried now and then cleared, so rebuilding
        // the view does not repeat the lookup.
        if (sPLU_ID_INPUT != null && !"".equals(sPLU_ID_INPUT)) {
            query(sPLU_ID_INPUT);
            sPLU_ID_INPUT = "";
        }

        return vwRoot;
    }

    /**
     * With a null vwRoot, each field is found in the activity's view hierarchy; onPostExecute uses
     * this path after the view is attached. Every one of the eight EditText ids must be present in
     * the inflated layout.
     */
    private void showInfo(View vwRoot) {
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtPLU_ID) : (EditText) vwRoot.findViewById(R.id.txtPLU_ID)).setText(sPLU_ID);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtSTK_ID) : (EditText) vwRoot.findViewById(R.id.txtSTK_ID)).setText(sSTK_ID);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtNAME) : (EditText) vwRoot.findViewById(R.id.txtNAME)).setText(sNAME);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtUOM_ID) : (EditText) vwRoot.findViewById(R.id.txtUOM_ID)).setText(sUOM_ID);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtRETAIL_NET_PRICE) : (EditText) vwRoot.findViewById(R.id.txtRETAIL_NET_PRICE)).setText(sRETAIL_NET_PRICE);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtNET_PRICE) : (EditText) vwRoot.findViewById(R.id.txtNET_PRICE)).setText(sNET_PRICE);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtATP_QTY) : (EditText) vwRoot.findViewById(R.id.txtATP_QTY)).setText(sATP_QTY);
        (vwRoot == null ? (EditText) getActivity().findViewById(R.id.txtATD_QTY) : (EditText) vwRoot.findViewById(R.id.txtATD_QTY)).setText(sATD_QTY);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuery:
                // Reads the input through the activity rather than a stored view reference, so it
                // finds whatever input box is currently attached.
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                String sInput = txtInput.getText().toString();
                if (!sInput.isEmpty()) {
                    query(sInput);
                }
                break;
            case R.id.btnBack:
                back();
                break;
            case R.id.btnHelp:
                getPlu();
                break;
            case R.id.btnPicture:
                // Uses the STK_ID shown on screen, trimmed, and not the field of the same name,
                // which this local variable hides; a blank field opens nothing.
                EditText txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
                String sSTK_ID = txtSTK_ID.getText().toString().trim();
                if (!"".equals(sSTK_ID)) {
                    getPicture(sSTK_ID);
                }
                break;
        }
    }

    /**
     * Opens the PLU picker and passes this fragment as the callback. It replaces the content of
     * storeEnquiryActivityRelativeLayout and adds the change to the back stack, so Back returns
     * here.
     */
    private void getPlu() {
        StockEnquiryFragmentPlu stockEnquiryFragmentPlu = StockEnquiryFragmentPlu.newInstance(StockEnquiryFragmentStk.this);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.storeEnquiryActivityRelativeLayout, stockEnquiryFragmentPlu, "stockEnquiryFragmentPlu");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the picture view for the given stock ID in the same container, also on the back stack.
     */
    private void getPicture(String pSTK_ID) {
        StockEnquiryFragmentPicture stockEnquiryFragmentPicture = StockEnquiryFragmentPicture.newInstance(StockEnquiryFragmentStk.this, this.epbApplication, pSTK_ID);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.storeEnquiryActivityRelativeLayout, stockEnquiryFragmentPicture, "stockEnquiryFragmentPicture");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Finishes the whole activity rather than popping the back stack.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Cancelling the previous task means its onPostExecute is not run, because AsyncTask calls
     * onCancelled instead, so an older reply cannot overwrite a newer one.
     */
    private void query(String sInput) {
        if (this.queryAsyncTask != null) {
            this.queryAsyncTask.cancel(true);
        }
        this.queryAsyncTask = new QueryAsyncTask(sInput);
        this.queryAsyncTask.execute();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the current rows as an ArrayList, which the bundle can serialize.
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * Returns the one adapter for this instance. epbApplication must already be set (by onCreate
     * with saved state or by onCreateView), because padFlg selects the row layout; for example,
     * padFlg true gives stock_enquiry_fragment_stk_pad_item.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        if(epbApplication.m_epbSetting.padFlg) {
            return this.adapter = new EpbDataAdapter(R.layout.stock_enquiry_fragment_stk_pad_item);
        }else{
            return this.adapter = new EpbDataAdapter(R.layout.stock_enquiry_fragment_stk_item);
        }
    }

    /**
     * loading true shows the loading text and progress bar and hides the no-data text, and false
     * does the opposite. Each view is optional, since a layout may lack any of them.
     */
    private void adjustEmptyView(View vwRoot, boolean loading) {
        View noDataTextView = vwRoot.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = vwRoot.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = vwRoot.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Passes txtSTORE_ID as the text view, so ArrayAdapter's default binding writes the item's
     * toString() there; getView then overwrites it and fills the other row fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<StockEnquiryItemStk> {
        public EpbDataAdapter(int pLayoutId) {
            super(getActivity(), pLayoutId, R.id.txtSTORE_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vwRoot = super.getView(position, convertView, parent);
            StockEnquiryItemStk epbData = this.getItem(position);
            ((TextView) vwRoot.findViewById(R.id.txtSTORE_ID)).setText(epbData.storeId);
            ((TextView) vwRoot.findViewById(R.id.txtSTORE_NAME)).setText(epbData.storeName);
            ((TextView) vwRoot.findViewById(R.id.txtPOSITION)).setText(epbData.position);
            ((TextView) vwRoot.findViewById(R.id.txtONHAND_QTY)).setText(epbData.onhandQty);
            ((TextView) vwRoot.findViewById(R.id.txtATP_QTY)).setText(epbData.atpQty);
            ((TextView) vwRoot.findViewById(R.id.txtATD_QTY)).setText(epbData.atdQty);
            return vwRoot;
        }

        /**
         * Copies the rows into a new ArrayList in adapter order; an empty adapter gives an empty
         * list.
         */
        public ArrayList<StockEnquiryItemStk> collectEpbDataList() {
            ArrayList<StockEnquiryItemStk> epbDataList = new ArrayList<StockEnquiryItemStk>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * Called by the PLU picker with the chosen code and runs the lookup as if it had been typed.
     */
    @Override
    public void onPluComplete(String pPLU_ID) {
        query(pPLU_ID);
    }

    /**
     * Holds the typed PLU code and returns an EpbReturnObject whose status "S" marks success;
     * every failure is reported as "F" with a message.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sInput;

        private QueryAsyncTask(String sInput) {
            this.sInput = sInput;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint is the configured base URL with "stockEnquiry" appended, so m_url
                // must end in whatever separator the server expects.
                String m_sUrl = epbApplication.m_epbSetting.m_url + "stockEnquiry";

                // Request body shape: {"data":{"ORG_ID","LOC_ID","USER_ID","ADMIN_FLG":"Y" or
                // "N","PLU_ID"}}, taken from the logged-in user and the input.
                JSONObject jsData = new JSONObject();
                JSONObject jsInput = new JSONObject();
                jsInput.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsInput.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsInput.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                if (epbApplication.m_epbInfo.m_epbUser.adminFlg) {
                    jsInput.put("ADMIN_FLG", "Y");
                } else {
                    jsInput.put("ADMIN_FLG", "N");
                }
                jsInput.put("PLU_ID", this.sInput);
                jsData.put("data", jsInput);

                String sResult = HttpClient.invoke(m_sUrl, jsData.toString());

                EpbReturnObject ret = new EpbReturnObject();
                // A null or empty reply is reported as a network failure with a localized message.
                if (sResult == null || "".equals(sResult)) {
                    ret.status = "F";
                    ret.message = getString(R.string.string_message_no_return_network);
                    return ret;
                } else {
                    JSONObject jsResult = new JSONObject(sResult);
                    // JSONObject.getString throws if status or message is missing; the catch below
                    // turns that into status "F".
                    String status = EpbFunction.getString(jsResult.getString("status"));
                    String message = EpbFunction.getString(jsResult.getString("message"));
                    ret.status = status;
                    ret.message = message;
                    // Keeps the whole reply so onPostExecute can read its "data" object.
                    ret.object = jsResult;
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
            // Runs on the UI thread before the request starts, showing the shared progress dialog.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ret) {
            try {
                // Dismissed before the activity check, so the dialog closes even if the fragment
                // has been detached meanwhile.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Any status other than "S" is shown as a toast with the server or exception
                // message, and focus returns to the input for another try.
                if (!"S".equals(ret.status)) {
                    Toast.makeText(getActivity(), ret.message, Toast.LENGTH_LONG).show();
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
                JSONObject jsResult = ((JSONObject) ret.object).getJSONObject("data");
                // A missing "result" counts as "0", which means the item was not found.
                String sResult = jsResult.optString("result", "0");
                if ("0".equals(sResult)) {
                    String sMessage = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }

                // Expects data.stock to hold the item fields and a "stocklist" array of per-store
                // rows.
                JSONObject jsStk = jsResult.getJSONObject("stock");
                // The shown PLU is the code that was typed, not one returned by the server.
                sPLU_ID = this.sInput;
                sSTK_ID = jsStk.optString("STK_ID", "");
                sNAME = jsStk.optString("NAME", "");
                sUOM_ID = jsStk.optString("UOM_ID", "");
                sRETAIL_NET_PRICE = jsStk.optString("RETAIL_NET_PRICE", "");
                // Prices are re-rendered to two decimals, for example "12.5" to "12.50" and
                // "3.456" to "3.46" (rounded half up), with the default locale's separator. A
                // missing or empty price throws NumberFormatException, which the catch below shows
                // as a toast; the fields assigned above it are already overwritten by then.
                BigDecimal retailNetPriceBigDecimal = new BigDecimal(sRETAIL_NET_PRICE);
                sRETAIL_NET_PRICE = String.format("%.2f", retailNetPriceBigDecimal);
                sNET_PRICE = jsStk.optString("NET_PRICE", "");
                BigDecimal netPriceBigDecimal = new BigDecimal(sNET_PRICE);
                sNET_PRICE = String.format("%.2f", netPriceBigDecimal);
                sMIN_PRICE = jsStk.optString("MIN_PRICE", "");
                sATP_QTY = jsStk.optString("ATP_QTY", "");
                sATD_QTY = jsStk.optString("ATD_QTY", "");

                // The input is cleared and the details redrawn only when the input view can be
                // found in the activity.
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    txtInput.setText("");
                    showInfo(null);
                }

                JSONArray jsStockList = jsStk.getJSONArray("stocklist");
                int p_nStockListLength = jsStockList.length();
                List<StockEnquiryItemStk> stockEnquiryItemStkList = new ArrayList<StockEnquiryItemStk>();
                // Missing quantities default to "0" and missing text fields to "", so each row
                // always has something to show.
                for (int i = 0; i < p_nStockListLength; i++) {
                    JSONObject jsStockDetail = jsStockList.getJSONObject(i);
                    StockEnquiryItemStk stockEnquiryItemStk = new StockEnquiryItemStk();
                    stockEnquiryItemStk.storeId = jsStockDetail.optString("STORE_ID", "");
                    stockEnquiryItemStk.storeName = jsStockDetail.optString("NAME", "");
                    stockEnquiryItemStk.position = jsStockDetail.optString("POSITION", "");
                    stockEnquiryItemStk.onhandQty = jsStockDetail.optString("ONHAND_QTY", "0");
                    stockEnquiryItemStk.atpQty = jsStockDetail.optString("ATP_QTY", "0");
                    stockEnquiryItemStk.atdQty = jsStockDetail.optString("ATD_QTY", "0");
                    stockEnquiryItemStkList.add(stockEnquiryItemStk);
                }

                // Replaces the previous rows instead of adding to them; an empty stocklist leaves
                // the list empty, and the empty view appears.
                getAdapter().clear();
                getAdapter().addAll(stockEnquiryItemStkList);

                blockInitialized = true;
                // getView is null if the fragment's view has been destroyed, in which case the
                // empty view is not adjusted.
                View vwRoot = getView();
                if (vwRoot != null) {
                    adjustEmptyView(vwRoot, false);
                }
            }
            catch (Exception e) {
                // Parse or format errors from the block above land here and are shown as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early returns above.
                setEnablement(true);
            }
        }
    }
}
