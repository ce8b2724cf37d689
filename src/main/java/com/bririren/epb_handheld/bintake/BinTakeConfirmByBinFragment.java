/*
 * Shows a bin-take bill's lines for final confirmation and sends the completion to the server.
 * newInstance hands over the bill, the line list, the application and a return callback. onCreate
 * restores the bill and any saved rows, and onCreateView fills the header and loads the rows into
 * the adapter once. Complete checks the bill, asks for confirmation, then runs CompleteAsyncTask.
 * The task posts the record key, charset and user id to the binTransComplete endpoint off the main
 * thread and shows the result. The running and blockInitialized flags are the state shared across
 * these steps.
 */
package com.bririren.epb_handheld.bintake;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BinTakeConfirmByBinFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Becomes true once the adapter has been filled, so later view creation keeps the adapter rows
     * instead of reloading EpbDataList.
     */
    private boolean blockInitialized = false;
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private boolean running = false;
    /**
     * Rows handed over by newInstance. They are copied into the adapter only on the first
     * onCreateView, and after recreation the rows come from the saved bundle instead.
     */
    private List<BinTakeLine> EpbDataList;
    private HH_BINTRANS_MAS bill;
    private EpbApplication epbApplication;
    /**
     * Holds the latest task so that a new Yes can cancel an earlier one before starting another.
     */
    private CompleteAsyncTask completeAsyncTask = null;
    /**
     * Called after a successful complete. When it is null, the success dialog does a second
     * back-stack pop instead.
     */
    private CommonInterface m_CommonInterface ;

    /**
     * The bill goes into the arguments bundle and onCreate takes the application from the activity.
     * The callback is held in a field; when the system recreates the fragment it comes back null.
     * The adapter rows and blockInitialized are saved across that.
     */
    public static BinTakeConfirmByBinFragment newInstance(CommonInterface commonInterface,EpbApplication application,HH_BINTRANS_MAS head,List<BinTakeLine> epbDataList) {
        BinTakeConfirmByBinFragment fragment = new BinTakeConfirmByBinFragment();
        Bundle args = new Bundle();
        args.putSerializable("BILL", head);
        fragment.setArguments(args);
        // These direct field assignments do not survive system recreation, so onCreate re-reads
        // the application and the bill.
        fragment.epbApplication = application;
        fragment.bill = head;
        fragment.EpbDataList = epbDataList;
        fragment.m_CommonInterface = commonInterface;
        return fragment;
    }

    /**
     * The framework needs this empty public constructor to re-instantiate the fragment. State must
     * then come from the arguments and the saved bundle.
     */
    public BinTakeConfirmByBinFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        bill = (HH_BINTRANS_MAS) getArguments().getSerializable("BILL");
        // Restoring straight into the adapter before the view exists works because onCreateView
        // then sees blockInitialized as true and skips the initial fill.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<BinTakeLine> savedList = (List<BinTakeLine>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedList != null) {
                getAdapter().clear();
                getAdapter().addAll(savedList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bintake_fragment_confirm_bybin, container, false);
        Button back = (Button) view.findViewById(R.id.btnBack);
        back.setOnClickListener(this);
        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);
        TextView txtQtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
        TextView txtIndex = (TextView) view.findViewById(R.id.lblINDEX);
        txtQtyInfo.setText(bill.dSTK_QTY_TOTAL.toString());
        // Shows the bill's own line count, not the adapter count; for example, 12 lines gives
        // "12".
        txtIndex.setText( bill.m_Line_List.size()+ "");
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The ListView shows this view by itself whenever the adapter is empty.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // false shows the no-data text and hides the loading text and progress bar. Both
            // branches pass false, since no rows load asynchronously here.
            adjustEmptyView(view, false);
        } else {

            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a snapshot of the adapter rows, because the EpbDataList field is not kept across
        // recreation. The rows must be Serializable for the bundle to be written.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards to the host. BinTakeActivity's handler does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once with a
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
        // Dropped so the detached fragment holds no activity reference.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnComplete:
                complete();
                break;
        }
    }

    private void back(){
        // Returns to the previous fragment on the activity's back stack. popBackStack runs
        // asynchronously.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * running blocks a second Complete while one is in progress. Every path must clear it: the
     * no-item alert, the No button, cancelling the prompt, and the finally in onPostExecute. After Yes it stays set until
     * the task finishes.
     */
    private void complete(){
        if (running) return;
        running = true;
        // A code of 1 stops with a no-item message. Code 0 and any other value both lead to the
        // same confirmation prompt.
        int iChkCode = bill.fCompleteCheck1();

        String sInfo = getString(R.string.string_information);
        String sOk = getString(R.string.string_ok);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        if (iChkCode == 1) {
            String sMessage = getString(R.string.string_message_no_item);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sInfo)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
            // Cleared at once because show() does not wait for the user, so the flag would
            // otherwise stay set.
            running = false;
            return;
        }
        String sMessage = "";
        if (iChkCode == 0) {
            sMessage = getString(R.string.string_message_want_complete);

        } else {
            sMessage = getString(R.string.string_message_want_complete);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(sInfo)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // cancel(true) interrupts the earlier task's worker thread, and a
                        // cancelled AsyncTask does not reach onPostExecute.
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //important to release "running" lock
                        dialog.dismiss();
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Covers dismissing with the back key or by touching outside, where
                        // neither button fires.
                        running = false;
                    }
                }).create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Runs one completion request for the bill captured at construction. UI work happens in the
     * pre and post steps on the main thread, and the network call happens in the background.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH_BINTRANS_MAS hh7MasBill;
        private CompleteAsyncTask(HH_BINTRANS_MAS billMas){
            this.hh7MasBill = billMas;
        }
        @Override
        protected void onPreExecute() {
            // Blocks further input with the progress dialog and disables the list while the
            // request is in flight.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            // Never returns null. An empty reply or any thrown error becomes status "F" with a
            // message. The request body has the shape
            // {"data":{"charset":..,"recKey":..,"userId":..}}.
            EpbReturnObject erb = null;
            try {
                // The endpoint name is appended without a separator, so the base URL supplies any
                // trailing slash.
                String url = epbApplication.m_epbSetting.m_url + "binTransComplete";
                JSONObject dataJsonObject = new JSONObject();
                JSONObject jsonData2 = new JSONObject();
                jsonData2.put("charset", epbApplication.charset);
                jsonData2.put("recKey", hh7MasBill.sREC_KEY);
                jsonData2.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataJsonObject.put("data", jsonData2);

                String httpReturn = HttpClient.invoke(url, dataJsonObject.toString());
                // A null reply and an empty reply are both reported as a network failure.
                if (httpReturn == null || "".equals(httpReturn)) {
                    erb = new EpbReturnObject();
                    erb.status = "F";
                    erb.message = getString(R.string.string_message_no_return_network);
                    return erb;
                }

                JSONObject returnObject = new JSONObject(httpReturn);
                // JSONObject.getString throws when the key is missing, and the catch below turns
                // that into an "F" result.
                String status = EpbFunction.getString(returnObject.getString("status"));
                String message = EpbFunction.getString(returnObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = returnObject;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                erb = new EpbReturnObject();
                erb.status = "F";
                erb.message = message;
                return erb;
            }
        }
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached during the request. Nothing is shown then,
                // but finally still re-enables the list and clears running.
                if (getActivity() == null) return;
                String sOk = getString(R.string.string_ok);
                // Only an exact "S" counts as success. Anything else shows the server's or the
                // error's message and stays on this screen.
                if (!"S".equals(epbReturnObject.status)) {
                    String sInfo = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sInfo)
                            .setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                    return;
                }
                JSONObject jso = (JSONObject) epbReturnObject.object;
                // A success reply must contain a data object, otherwise getJSONObject throws and
                // the error appears as a toast.
                jso = jso.getJSONObject("data");
                String docId = jso.optString("docId", "");

                String sMessage = getString(R.string.string_success);
                // For example, docId "X1" gives the success text followed by ",", the doc-id
                // label, ":" and "X1". An empty docId leaves the plain success text.
                if (docId != null && !"".equals(docId)) {
                    sMessage += ("," + getString(R.string.string_doc_id) + ":" + docId);
                }
                String sInfo = getString(R.string.string_information);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sInfo)
                        .setMessage(sMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().getFragmentManager().popBackStack();
                                if (m_CommonInterface != null) m_CommonInterface.onReturn();
                                else getActivity().getFragmentManager().popBackStack();

                            }
                        }).create().show();
            } catch (Exception e) {
                // Parsing or dialog errors land here and are shown as a toast instead of an alert.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // finally also runs after the early returns above, so each finished task clears
                // running.
                setEnablement(true);
                running = false;
            }
        }
    }

    private EpbDataAdapter adapter;

    /**
     * Created on first use, which can happen in onCreate before any view exists. Its context is
     * getActivity(), so the fragment must already be attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;

    }

    private class EpbDataAdapter extends ArrayAdapter<BinTakeLine> {
        public EpbDataAdapter() {
            // The base ArrayAdapter writes each item's toString into txtSTK_ID, and getView then
            // overwrites it with sSTK_ID.
            super(getActivity(), R.layout.bintake_confirm_line_item_bybin, R.id.txtSTK_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when one is given, so each field below must be set
            // on every call to clear values left by an earlier row.
            View view = super.getView(position, convertView, parent);
            BinTakeLine epbData = getItem(position);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, epbData);

            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtBATCH_ID2 = (TextView) view.findViewById(R.id.txtBATCH_ID2);
            TextView txtACT_BIN_QTY = (TextView) view.findViewById(R.id.txtACT_BIN_QTY);
            TextView txtBIN_QTY = (TextView) view.findViewById(R.id.txtBIN_QTY);
            TextView txtPICK_QTY = (TextView) view.findViewById(R.id.txtPICK_QTY);
            TextView txtDIFF_QTY = (TextView) view.findViewById(R.id.txtDIFF_QTY);


            txtPLU_ID.setText(epbData.sPLU_ID);
            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            txtBATCH_ID1.setText(epbData.sBATCH_ID1);
            txtBATCH_ID2.setText(epbData.sBATCH_ID2);
            txtACT_BIN_QTY.setText(epbData.sACT_BIN_QTY);
            txtBIN_QTY.setText(epbData.sBIN_QTY);
            txtPICK_QTY.setText(epbData.sPICK_QTY);
            txtDIFF_QTY.setText(epbData.sDIFF_QTY);
            return view;
        }
        /**
         * Copies the rows in adapter order into a new list for onSaveInstanceState.
         */
        public ArrayList<BinTakeLine> collectEpbDataList() {
            ArrayList<BinTakeLine> epDataList = new ArrayList<BinTakeLine>();
            for (int i = 0; i < this.getCount(); i++) {
                BinTakeLine epbData = this.getItem(i);
                epDataList.add(epbData);
            }
            return epDataList;
        }
    }

    /**
     * When isBlock is true, the loading text and progress bar are shown and the no-data text is
     * hidden; false does the opposite. Each view is optional in the layout.
     */
    private void adjustEmptyView(View v, boolean isBlock) {
        View noDataTextView = v.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isBlock ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = v.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isBlock ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isBlock ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity, not this fragment's view, and returns early when the
     * fragment is detached.
     */
    private void setEnablement(boolean enable) {
        if (getActivity() == null) return;
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }

    /**
     * The host activity implements this. onAttach enforces it, and onButtonPressed calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    private void showBackgroundColor(LinearLayout linearLayout, BinTakeLine epbData){
    }
}
