/*
 * Shows one stock item's bin rows and warehouse-setting rows in two lists, and when a row's button
 * is tapped it loads the item's current bin quantities from the server and opens a transfer or
 * modify screen. newInstance packs the warehouse, item and both lists into the arguments, and
 * onCreate and onCreateView move them into two lazily built adapters. Each row's button calls
 * beginBinTransfer or beginBinModify. Both share the running flag, so only one background query
 * runs at a time. The task's onPostExecute clears that flag and puts the next screen on the back
 * stack, so back or onReturn returns here.
 */
package com.bririren.epb_handheld.stockbinenquiry;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CommonInterface so the tasks below can hand this fragment to the next screen as its
 * listener; the host activity must also implement OnFragmentInteractionListener, which onAttach
 * checks.
 */
public class StockBinEnquiryQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CommonInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    /**
     * Set only by newInstance and never put into the arguments, so an instance the framework
     * re-creates keeps the empty default here.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Warehouse id copied into every outgoing transfer item and used in the bin query; onCreate
     * reloads it from the "WH_ID" argument and keeps the current value if the key is absent.
     */
    public String sWH_ID = "";
    public String sSTORE_ID = "";

    private BinAdapter binAdapter;
    private WhAdapter whAdapter;

    private EpbApplication epbApplication;

    private OnFragmentInteractionListener mListener;

    /**
     * Item shown in the header; both begin methods read its id, name and units, so it must be
     * non-null by the time a row button is tapped.
     */
    private StockBinEnquiryQueryItem bill;
    /**
     * Rows for the bin list; onCreate replaces this with the list stored in the arguments.
     */
    private List<StockBinEnquiryQueryListBin> datalistBin;
    private List<StockBinEnquiryQueryListWh> datalistWh;

    /**
     * True while a bin query is in flight; set by either begin method and cleared only in a task's
     * onPostExecute, so taps on any row are ignored until then.
     */
    private boolean running = false;
    /**
     * True once the adapters hold the rows; it is saved across re-creation, so onCreateView does
     * not clear and refill adapters that onCreate already refilled.
     */
    private boolean blockInitialized = false;
    /**
     * Listener given to newInstance; the tasks pass this fragment to the next screen, not this
     * field.
     */
    private CommonInterface commonlistener = null;

    /**
     * Both lists must be non-null, because copying a null list into an ArrayList throws
     * NullPointerException.
     */
    public static StockBinEnquiryQueryListFragment newInstance(CommonInterface listener, String APP_CODE, String HH_TYPE, String STORE_ID, String WH_ID, EpbApplication epbApplication, StockBinEnquiryQueryItem bill, List<StockBinEnquiryQueryListBin> datalistBin, List<StockBinEnquiryQueryListWh> datalistWh) {
        StockBinEnquiryQueryListFragment fragment = new StockBinEnquiryQueryListFragment();
        Bundle args = new Bundle();
        args.putString("WH_ID", WH_ID);
        args.putSerializable("BILL", bill);
        // The arguments get copies of the lists made at this moment, and onCreate later points the
        // fields at those copies.
        args.putSerializable("BIN_LIST", new ArrayList<StockBinEnquiryQueryListBin>(datalistBin));
        args.putSerializable("WH_LIST", new ArrayList<StockBinEnquiryQueryListWh>(datalistWh));
        fragment.setArguments(args);
        // These values, the application and the listener go only into fields, so they are lost if
        // the system rebuilds the fragment from its arguments.
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.sSTORE_ID = STORE_ID;
        fragment.sWH_ID = WH_ID;
        fragment.bill = bill;
        fragment.datalistBin = datalistBin;
        fragment.datalistWh = datalistWh;
        fragment.epbApplication = epbApplication;
        fragment.commonlistener = listener;
        return fragment;
    }

    /**
     * The framework re-creates fragments through this empty constructor, which is why the data
     * also travels in the arguments.
     */
    public StockBinEnquiryQueryListFragment() {
    }

    @Override
    public void onReturn() {
        // Called back through CommonInterface and handled like the Back button.
        back();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Pops the activity's back stack, returning to whatever screen added this one.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the activity rather than trusted from newInstance, so it is set again after
        // re-creation.
        epbApplication = (EpbApplication) getActivity().getApplication();
        sWH_ID = getArguments().getString("WH_ID", sWH_ID);
        bill = (StockBinEnquiryQueryItem) getArguments().getSerializable("BILL");
        // Unchecked casts of the lists newInstance stored; on a fresh start they are the copies
        // made there.
        datalistBin = (List<StockBinEnquiryQueryListBin>) getArguments().getSerializable("BIN_LIST");
        datalistWh = (List<StockBinEnquiryQueryListWh>) getArguments().getSerializable("WH_LIST");
        // Only on re-creation: if the adapters had been filled before, they are refilled here, and
        // onCreateView then skips its own fill because the restored flag is already true.
        if (savedInstanceState != null) {
            blockInitialized = savedInstanceState.getBoolean("blockInitialized", false);
            if (blockInitialized) { // the rows are not saved: they come back from the arguments
                getBinAdapter().addAll(datalistBin);
                getWhAdapter().addAll(datalistWh);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.stockbinenquiry_fragment_query_list, container, false);
        final Button bBack = (Button) v.findViewById(R.id.btnBack);
        bBack.setOnClickListener(this);
        final ListView whListView = (ListView) v.findViewById(R.id.whListView);
        // The same adapter instance is reused on every view re-creation, so rows already added
        // stay in place.
        whListView.setAdapter(getWhAdapter());
        whListView.setOnItemClickListener(this);

        final ListView binListView = (ListView) v.findViewById(R.id.binListView);
        binListView.setAdapter(getBinAdapter());
        binListView.setOnItemClickListener(this);
        // Fills the adapters on the first view only; a later view re-creation while the fragment
        // lives keeps the rows without clearing them.
        if (!blockInitialized) {
            getBinAdapter().clear();
            getBinAdapter().addAll(datalistBin);
            getWhAdapter().clear();
            getWhAdapter().addAll(datalistWh);
            blockInitialized = true;
        }
        // The new view is passed in because getActivity().findViewById cannot find it until it is
        // attached.
        showInfo(v);

        return v;
    }

    /**
     * Fills the header TextViews from bill, looking them up in the given view or, when v is null,
     * in the activity's layout.
     */
    private void showInfo(View v) {
        TextView txtSTK_ID;
        TextView txtNAME;

        if (v != null) {
            txtSTK_ID = ((TextView) v.findViewById(R.id.txtSTK_ID));
            txtNAME = ((TextView) v.findViewById(R.id.txtNAME));
        } else {
            txtSTK_ID = ((TextView) getActivity().findViewById(R.id.txtSTK_ID));
            txtNAME = ((TextView) getActivity().findViewById(R.id.txtNAME));
        }

        // Cleared first, so a null bill leaves both fields blank instead of keeping old text.
        txtSTK_ID.setText("");
        txtNAME.setText("");

        if (this.bill != null) {
            txtSTK_ID.setText(bill.STK_ID);
            txtNAME.setText(bill.NAME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the flag; the comment in onCreate explains where the rows come from.
        outState.putBoolean("blockInitialized", blockInitialized);
    }

    /**
     * Forwards a URI to the host activity if it is still attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the interface makes attaching throw, so this fragment
        // only works inside such an activity.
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
        // Dropped so the detached fragment holds no reference to the activity.
        mListener = null;
    }

    /**
     * Shows the no-data view and hides the load-data view when hasData is false, and the reverse
     * when true; either view is skipped if the layout lacks it.
     */
    private void adjustEmptyView(View v, boolean hasData) {
        View noData = v.findViewById(R.id.noDataTextView);
        if (noData != null) {
            noData.setVisibility(hasData ? View.GONE : View.VISIBLE);
        }
        View loadData = v.findViewById(R.id.loadDataTextView);
        if (loadData != null) {
            loadData.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Created on first use because the ArrayAdapter constructor needs getActivity(), which exists
     * from attach onward; onCreate and onCreateView are the first callers.
     */
    private BinAdapter getBinAdapter() {
        if (binAdapter != null) return binAdapter;
        binAdapter = new BinAdapter();
        return binAdapter;
    }

    private WhAdapter getWhAdapter() {
        if (whAdapter != null) return whAdapter;
        whAdapter = new WhAdapter();
        return whAdapter;
    }

    /**
     * Builds the item handed to the transfer screen: warehouse from sWH_ID, item fields from bill,
     * and the tapped row's bin as the source with its quantity.
     */
    private void beginBinTransfer(StockBinEnquiryQueryItem bill, StockBinEnquiryQueryListBin binItem) {
        // A second tap, on any row of either list, while a query runs returns here and does
        // nothing.
        if (running) {
            return;
        }

        running = true;

        StockBinEnquiryBinTransferItem item = new StockBinEnquiryBinTransferItem();
        item.WH_ID = sWH_ID;
        item.STK_ID = bill.STK_ID;
        item.NAME = bill.NAME;
        item.UOM_ID = bill.UOM_ID;
        item.UOM_NAME = bill.UOM_NAME;
        item.BIN_ID_FROM = binItem.WHBIN_ID;
        item.STK_QTY = binItem.STK_QTY;

        // Cancels the task still referenced from an earlier tap; cancel has no effect on a task
        // that has already finished.
        if (binTransferStartAsyncTask != null) {
            binTransferStartAsyncTask.cancel(true);
        }

        binTransferStartAsyncTask = new BinTransferStartAsyncTask(this, item);
        binTransferStartAsyncTask.execute();
    }

    /**
     * Like beginBinTransfer, but the source bin is the warehouse row's default bin and no quantity
     * is copied into the item.
     */
    private void beginBinModify(StockBinEnquiryQueryItem bill, StockBinEnquiryQueryListWh whItem) {
        if (running) {
            return;
        }

        running = true;

        StockBinEnquiryBinTransferItem item = new StockBinEnquiryBinTransferItem();
        item.WH_ID = sWH_ID;
        item.STK_ID = bill.STK_ID;
        item.NAME = bill.NAME;
        item.UOM_ID = bill.UOM_ID;
        item.UOM_NAME = bill.UOM_NAME;
        item.BIN_ID_FROM = whItem.DEF_BIN_ID;

        if (binModifyStartAsyncTask != null) {
            binModifyStartAsyncTask.cancel(true);
        }

        binModifyStartAsyncTask = new BinModifyStartAsyncTask(this, whItem, item);
        binModifyStartAsyncTask.execute();
    }

    /**
     * Loads the item's bins with stock, then opens the transfer screen; onPreExecute and
     * onPostExecute run on the UI thread, and doInBackground runs off it.
     */
    private class BinTransferStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final StockBinEnquiryBinTransferItem item;
        /**
         * This holds the fragment passed by beginBinTransfer, which becomes the listener of the
         * transfer screen.
         */
        private CommonInterface commonlistener = null;

        private BinTransferStartAsyncTask(CommonInterface listener, StockBinEnquiryBinTransferItem item) {
            super();
            this.item = item;
            this.commonlistener = listener;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute dismisses it on every path,
            // including the exception path.
            ProgressDialogUtil.showProgressDialog(StockBinEnquiryQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The endpoint is the configured base URL with "getData" appended.
                String strUrl = epbApplication.m_epbSetting.m_url + "getData";
                // Selects the bin id and quantity of every active bin (STATUS_FLG 'A') in this
                // organisation and warehouse that holds a non-zero quantity of this item,
                // excluding bins TRF and IN-TRANSIT, sorted by bin id; each embedded value has its
                // single quotes doubled, so O'B becomes O''B inside the quoted literal.
                String strSql = "SELECT A.WHBIN_ID,A.STK_QTY " +
                        "FROM wh_summarys A,whbinmas B " +
                        "WHERE A.WH_ID = b.WH_ID and A.WHBIN_ID = B.WHBIN_ID and B.STATUS_FLG = 'A' " +
                        "and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' " +
                        "and A.WH_ID = '" + item.WH_ID.replaceAll("'", "''") + "' " +
                        "and A.STK_ID = '" + item.STK_ID.replaceAll("'", "''") + "' " +
                        "and A.STK_QTY <> 0 " +
                        "and A.WHBIN_ID <> 'TRF' " +
                        "and A.WHBIN_ID <> 'IN-TRANSIT' " +
                        "order by A.whbin_id";

                JSONObject reqJson = new JSONObject();

                JSONObject dataJson = new JSONObject();
                dataJson.put("sql", strSql);

                reqJson.put("data", dataJson);

                // Sends {"data":{"sql":...}} as the request body and blocks this background thread
                // until the reply arrives.
                String strResp = HttpClient.invoke(strUrl, reqJson.toString());

                // A null or empty reply is reported as a network failure with status "F".
                if (strResp != null && !"".equals(strResp)) {
                    JSONObject return_object = new JSONObject(strResp);

                    // getString throws if "status" or "message" is missing; the catch below turns
                    // that into status "F" with the exception's message.
                    String status = EpbFunction.getString(return_object.getString("status"));
                    String message = EpbFunction.getString(return_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = return_object;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable t) {
                // Any failure, parsing included, becomes an "F" result, so onPostExecute always
                // gets a non-null object.
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                // Dismissed before the activity check, so the dialog is closed even when the
                // screen is gone.
                ProgressDialogUtil.dismissProgressDialog();
                Context context = StockBinEnquiryQueryListFragment.this.getActivity();
                // If the activity was destroyed during the request, the result is only logged and
                // no screen is opened.
                if (context == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Only "S" counts as success; any other status shows the server's or the
                    // error's message in a toast.
                    if ("S".equals(returnObject.status)) {
                        JSONObject result_object = (JSONObject) returnObject.object;
                        JSONObject data_object = result_object.getJSONObject("data");
                        JSONArray itemArray = data_object.getJSONArray("item");
                        ArrayList<StockBinEnquiryBinTransferBin> binList = new ArrayList<StockBinEnquiryBinTransferBin>();
                        int nItemCount = itemArray.length();
                        for (int i = 0; i < nItemCount; i++) {
                            JSONObject item_object = itemArray.getJSONObject(i);
                            StockBinEnquiryBinTransferBin binItem = new StockBinEnquiryBinTransferBin();
                            // Missing fields become empty strings; a missing "data" object or
                            // "item" array instead throws and reaches the catch below.
                            binItem.sWHBIN_ID = item_object.optString("WHBIN_ID", "");
                            binItem.sSTK_QTY = item_object.optString("STK_QTY", "");
                            binList.add(binItem);
                        }

                        // The fetched bins ride inside the item, so the transfer screen receives
                        // them through newInstance.
                        this.item.m_Bin_List = binList;

                        // Passes this fragment's own codes and application; commonlistener here is
                        // the list fragment, not the outer field.
                        StockBinEnquiryBinTransferFragment fragment = StockBinEnquiryBinTransferFragment.newInstance(commonlistener, sAPP_CODE, sHH_TYPE, epbApplication, this.item);

                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Replaces the whole activity container under the tag
                        // "stockBinEnquiryBinTransferFragment".
                        ft.replace(R.id.stockbinenquiryActivityRelativeLayout, fragment, "stockBinEnquiryBinTransferFragment");
                        // Keeping this transaction on the back stack is what lets back() return to
                        // this list.
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast.makeText(StockBinEnquiryQueryListFragment.this.getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Dismissed again because an exception thrown before the first dismiss would
                // otherwise leave the dialog open.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(StockBinEnquiryQueryListFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on success, failure and exception alike, so running is always reset and new
                // taps are accepted again.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Most recent transfer task, kept so beginBinTransfer can cancel it.
     */
    private BinTransferStartAsyncTask binTransferStartAsyncTask = null;

    /**
     * Same query and parsing as BinTransferStartAsyncTask, but it also carries the tapped
     * warehouse row and opens the modify screen.
     */
    private class BinModifyStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final StockBinEnquiryQueryListWh whItem;
        private final StockBinEnquiryBinTransferItem binTransferItem;
        private CommonInterface commonlistener = null;

        private BinModifyStartAsyncTask(CommonInterface listener, StockBinEnquiryQueryListWh whItem, StockBinEnquiryBinTransferItem binTransferItem) {
            super();
            this.whItem = whItem;
            this.binTransferItem = binTransferItem;
            this.commonlistener = listener;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(StockBinEnquiryQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String strUrl = epbApplication.m_epbSetting.m_url + "getData";
                // Identical to the transfer query; here the warehouse and stock come from
                // binTransferItem.
                String strSql = "SELECT A.WHBIN_ID,A.STK_QTY " +
                        "FROM wh_summarys A,whbinmas B " +
                        "WHERE A.WH_ID = b.WH_ID and A.WHBIN_ID = B.WHBIN_ID and B.STATUS_FLG = 'A' " +
                        "and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' " +
                        "and A.WH_ID = '" + binTransferItem.WH_ID.replaceAll("'", "''") + "' " +
                        "and A.STK_ID = '" + binTransferItem.STK_ID.replaceAll("'", "''") + "' " +
                        "and A.STK_QTY <> 0 " +
                        "and A.WHBIN_ID <> 'TRF' " +
                        "and A.WHBIN_ID <> 'IN-TRANSIT' " +
                        "order by A.whbin_id";

                JSONObject reqJson = new JSONObject();

                JSONObject dataJson = new JSONObject();
                dataJson.put("sql", strSql);

                reqJson.put("data", dataJson);

                String strResp = HttpClient.invoke(strUrl, reqJson.toString());

                if (strResp != null && !"".equals(strResp)) {
                    JSONObject return_object = new JSONObject(strResp);

                    String status = EpbFunction.getString(return_object.getString("status"));
                    String message = EpbFunction.getString(return_object.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = return_object;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                Context context = StockBinEnquiryQueryListFragment.this.getActivity();
                if (context == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(returnObject.status)) {
                        JSONObject result_object = (JSONObject) returnObject.object;
                        JSONObject data_object = result_object.getJSONObject("data");
                        JSONArray itemArray = data_object.getJSONArray("item");
                        ArrayList<StockBinEnquiryBinTransferBin> binList = new ArrayList<StockBinEnquiryBinTransferBin>();
                        int nItemCount = itemArray.length();
                        for (int i = 0; i < nItemCount; i++) {
                            JSONObject item_object = itemArray.getJSONObject(i);
                            StockBinEnquiryBinTransferBin binItem = new StockBinEnquiryBinTransferBin();
                            binItem.sWHBIN_ID = item_object.optString("WHBIN_ID", "");
                            binItem.sSTK_QTY = item_object.optString("STK_QTY", "");
                            binList.add(binItem);
                        }

                        // The fetched bins are attached to the item passed to the modify screen
                        // along with the warehouse row.
                        this.binTransferItem.m_Bin_List = binList;

                        // Receives both the tapped warehouse row and the item whose source bin is
                        // that row's default bin.
                        StockBinEnquiryBinModifyFragment fragment = StockBinEnquiryBinModifyFragment.newInstance(commonlistener, sAPP_CODE, sHH_TYPE, epbApplication, this.whItem, this.binTransferItem);

                        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Uses the tag "stockBinEnquiryBinChangeFragment" and the same back-stack
                        // handling as the transfer path.
                        ft.replace(R.id.stockbinenquiryActivityRelativeLayout, fragment, "stockBinEnquiryBinChangeFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast.makeText(StockBinEnquiryQueryListFragment.this.getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(StockBinEnquiryQueryListFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Most recent modify task, kept so beginBinModify can cancel it.
     */
    private BinModifyStartAsyncTask binModifyStartAsyncTask = null;

    private void setEnablement(boolean enable) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Shows bin id and quantity per row, each with a Transfer button.
     */
    private class BinAdapter extends ArrayAdapter<StockBinEnquiryQueryListBin> {

        public BinAdapter() {
            // Since a TextView id is given, super.getView inflates or recycles the row and writes
            // the item's toString into txtWHBIN_ID, which getView then overwrites.
            super(StockBinEnquiryQueryListFragment.this.getActivity(), R.layout.stockbinenquiry_fragment_query_list_bin_item, R.id.txtWHBIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView may be a recycled row, so every field and the button listener are set
            // again for this position.
            final View view = super.getView(position, convertView, parent);
            final StockBinEnquiryQueryListBin documentItem = getItem(position);

            TextView txtWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtWHBIN_ID.setText(documentItem.WHBIN_ID);
            txtSTK_QTY.setText(documentItem.STK_QTY);

            final Button bTransfer = (Button) view.findViewById(R.id.btnTransfer);
            // A fresh listener per call binds the button to this position's row; otherwise a
            // recycled view would keep an earlier row's listener.
            bTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beginBinTransfer(StockBinEnquiryQueryListFragment.this.bill, documentItem);
                }
            });

            return view;
        }

        /**
         * Returns a new list holding the adapter's current rows in display order; the row objects
         * themselves are shared, not copied.
         */
        public ArrayList<StockBinEnquiryQueryListBin> collectEpbDataList() {
            ArrayList<StockBinEnquiryQueryListBin> epbDataList = new ArrayList<StockBinEnquiryQueryListBin>();
            int n = getCount();
            for (int i = 0; i < n; i++) {
                StockBinEnquiryQueryListBin d = getItem(i);
                epbDataList.add(d);
            }
            return epbDataList;
        }
    }

    /**
     * Shows each warehouse setting's default bin and its minimum and maximum quantities, with a
     * Modify button.
     */
    private class WhAdapter extends ArrayAdapter<StockBinEnquiryQueryListWh> {

        public WhAdapter() {
            super(StockBinEnquiryQueryListFragment.this.getActivity(), R.layout.stockbinenquiry_fragment_query_list_wh_item, R.id.txtDEF_BIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final StockBinEnquiryQueryListWh documentItem = getItem(position);

            TextView txtDEF_BIN_ID = (TextView) view.findViewById(R.id.txtDEF_BIN_ID);
            TextView txtMIN_QTY = (TextView) view.findViewById(R.id.txtMIN_QTY);
            TextView txtMAX_QTY = (TextView) view.findViewById(R.id.txtMAX_QTY);

            txtDEF_BIN_ID.setText(documentItem.DEF_BIN_ID);
            // The quantities are strings in the row object, so they are shown as given with no
            // number formatting.
            txtMIN_QTY.setText(documentItem.MIN_QTY);
            txtMAX_QTY.setText(documentItem.MAX_QTY);

            final Button bModify = (Button) view.findViewById(R.id.btnModify);
            // Replaced on every getView for the same recycling reason as the Transfer button.
            bModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beginBinModify(StockBinEnquiryQueryListFragment.this.bill, documentItem);
                }
            });

            return view;
        }

        /**
         * Builds the same kind of snapshot as BinAdapter.collectEpbDataList, for the warehouse
         * rows.
         */
        public ArrayList<StockBinEnquiryQueryListWh> collectEpbDataList() {
            ArrayList<StockBinEnquiryQueryListWh> epbDataList = new ArrayList<StockBinEnquiryQueryListWh>();
            int n = getCount();
            for (int i = 0; i < n; i++) {
                StockBinEnquiryQueryListWh d = getItem(i);
                epbDataList.add(d);
            }
            return epbDataList;
        }
    }
}
