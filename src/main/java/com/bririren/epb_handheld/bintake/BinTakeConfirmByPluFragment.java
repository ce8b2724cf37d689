/*
 * Shows the lines of a bin-take bill on a confirmation screen and, once the user agrees, asks the
 * server to complete that bill. newInstance supplies the bill, the lines to show and a return
 * callback. onCreateView fills the adapter from those lines once and shows the bill's total
 * quantity and line count. The Complete button runs the bill's own check and asks for
 * confirmation. It then starts CompleteAsyncTask, which posts the bill's record key and the user
 * id in the background and reports the server's answer in a dialog. A running flag shared by
 * complete() and the task keeps a second request from starting while one is still pending.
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

public class BinTakeConfirmByPluFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST     = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED= "blockInitialized";
    private EpbApplication epbApplication;
    private HH_BINTRANS_MAS bill;
    private EpbDataAdapter adapter;
    /**
     * True once the adapter has been filled from EpbDataList. It is saved with the state, so a
     * recreated fragment does not refill the adapter over the restored rows.
     */
    private boolean blockInitialized = false;
    /**
     * Set only by newInstance. After the system recreates the fragment this is null, but the
     * restored blockInitialized flag keeps onCreateView from reading it.
     */
    private List<BinTakeLine> EpbDataList;
    private String mParam1;
    private String mParam2;
    /**
     * Guards complete() against re-entry. The complete() javadoc lists where it is cleared.
     */
    private boolean running = false;
    private OnFragmentInteractionListener mListener;
    /**
     * The task started last. Pressing Yes cancels it before a new one is created.
     */
    private CompleteAsyncTask completeAsyncTask = null;
    private CommonInterface m_CommonInterface;
    public BinTakeConfirmByPluFragment() {
        // Required empty public constructor
    }

    /**
     * Only the bill is put into the arguments Bundle, and onCreate takes the application from the
     * activity. The line list and callback live only in fields of this instance.
     */
    public static BinTakeConfirmByPluFragment newInstance(
            CommonInterface m_CommonInterface,final EpbApplication epbApplication, final HH_BINTRANS_MAS bill, final List<BinTakeLine> EpbDataList) {
        BinTakeConfirmByPluFragment fragment = new BinTakeConfirmByPluFragment();
        Bundle args = new Bundle();
        // Stored under the "BILL" key so onCreate can read it back; putSerializable requires
        // HH_BINTRANS_MAS to be Serializable.
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill           = bill;
        fragment.EpbDataList    = EpbDataList;
        fragment.m_CommonInterface=m_CommonInterface;
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the application set by newInstance, so the field is also filled when the system
        // recreates the fragment through the empty constructor.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Reads the bill back under the same "BILL" key that newInstance used.
        bill = (HH_BINTRANS_MAS) getArguments().getSerializable("BILL");
        if (savedInstanceState!=null){
            // The unchecked cast relies on onSaveInstanceState having stored an ArrayList of
            // BinTakeLine under this key.
            final List<BinTakeLine> epDataList = (List<BinTakeLine>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList!=null){
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // Defaults to false when the key is absent, so the adapter is filled in onCreateView.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.bintake_fragment_confirm_byplu, container, false);
        final Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        final Button btnComplete = (Button)view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        final TextView lblQTYINFO=(TextView)view.findViewById(R.id.lblQTYINFO);
        final TextView lblINDEX=(TextView)view.findViewById(R.id.lblINDEX);

        // dSTK_QTY_TOTAL must be non-null here, or toString throws.
        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
        // The count comes from the bill's m_Line_List, not from the adapter.
        lblINDEX.setText(""+bill.m_Line_List.size());
        final ListView listView =(ListView)view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // The adapter is filled only the first time a view is built. Later views, such as when
        // returning from the back stack or after a restore, keep the adapter's current rows.
        if (!blockInitialized){
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            // With false, the no-data text shows inside the empty view and the loading text and
            // progress bar are hidden. Both branches do the same.
            adjustEmptyView(view,false);
        }else{
            adjustEmptyView(view,false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh ArrayList of the adapter's rows, which the Bundle can serialize.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails with a RuntimeException.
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

    public static interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Rows accept clicks, but a click has no effect on this screen.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
    }

    /**
     * The text-view id given to ArrayAdapter is txtBIN_ID. The base getView writes each item's
     * toString there, and getView below then overwrites it. The adapter is created lazily in
     * onCreate or onCreateView, after attach, so getActivity() is non-null at construction.
     */
    private class EpbDataAdapter extends ArrayAdapter<BinTakeLine> {
        public EpbDataAdapter() {
            super(BinTakeConfirmByPluFragment.this.getActivity()
                    , R.layout.bintake_confirm_line_item_byplu, R.id.txtBIN_ID);

        }
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Inflates or reuses the row layout. The lines after this replace the default text
            // with the line's own fields.
            final View itemView = super.getView(position, convertView, parent);
            final BinTakeLine epbData = getItem(position);
            final LinearLayout lnMain = (LinearLayout)itemView.findViewById(R.id.linenear);
            showBackgroundColor(lnMain,epbData);
            final TextView txtBIN_ID    = (TextView)itemView.findViewById(R.id.txtBIN_ID);
            final TextView txtBATCH_ID1 = (TextView)itemView.findViewById(R.id.txtBATCH_ID1);
            final TextView txtBATCH_ID2 = (TextView)itemView.findViewById(R.id.txtBATCH_ID2);
            final TextView txtACT_BIN_QTY = (TextView)itemView.findViewById(R.id.txtACT_BIN_QTY);
            final TextView txtBIN_QTY   = (TextView)itemView.findViewById(R.id.txtBIN_QTY);
            final TextView txtPICK_QTY  = (TextView)itemView.findViewById(R.id.txtPICK_QTY);
            final TextView txtDIFF_QTY  = (TextView)itemView.findViewById(R.id.txtDIFF_QTY);
            txtBIN_ID.setText(epbData.sBIN_ID);
            txtBATCH_ID1.setText(epbData.sBATCH_ID1);
            txtBATCH_ID2.setText(epbData.sBATCH_ID2);
            txtACT_BIN_QTY.setText(epbData.sACT_BIN_QTY);
            txtBIN_QTY.setText(epbData.sBIN_QTY);
            txtPICK_QTY.setText(epbData.sPICK_QTY);
            txtDIFF_QTY.setText(epbData.sDIFF_QTY);
            return itemView;
        }
        /**
         * Copies the current rows in adapter order, so the saved list matches what is shown.
         */
        public ArrayList<BinTakeLine> collectEpbDataList(){
            final ArrayList<BinTakeLine> EpbDataList = new ArrayList<BinTakeLine>();
            for (int i=0;i<getCount();i++){
                final BinTakeLine epbData = getItem(i);
                EpbDataList.add(epbData);
            }
            return EpbDataList;
        }
    }
    private void showBackgroundColor(LinearLayout lnMain, BinTakeLine epbData)
    {
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The only views registered here are the Back and Complete buttons.
        if (view.getId()==R.id.btnBack){
            back();
        }
        else if (view.getId()==R.id.btnComplete){
            complete();
        }
    }

    private void back()
    {
        // Returns to the previous screen on the activity's back stack without sending anything.
        getActivity().getFragmentManager().popBackStack();
    }
    /**
     * The running flag blocks a second Complete while one is pending. It is cleared when the check
     * fails, when No is pressed, when the dialog is cancelled, and in onPostExecute's finally block.
     */
    private void complete()
    {
        if (running)
            return;

        running = true;

        // A result of 1 means the bill has nothing to complete. For example, a check returning 1
        // shows an OK dialog, clears running and sends nothing, while any other value leads to the
        // Yes/No confirmation.
        final int iMessage =bill.fCompleteCheck1();

        final String lblTitle   =getString(R.string.string_information);
        final String lblOK      =getString(R.string.string_ok);
        final String lblYes     =getString(R.string.string_yes);
        final String lblNo      =getString(R.string.string_no);

        if (iMessage==1)
        {
            String message = getString(R.string.string_message_no_item);
            new AlertDialog.Builder(getActivity())
                    .setTitle(lblTitle)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(lblOK, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            ;
                        }
                    }).create().show();
            // Cleared at once, because the OK dialog starts no work.
            running = false;
            return;
        }

        String message = getString(iMessage == 0 ? R.string.string_message_want_complete : R.string.string_message_want_complete);

        new AlertDialog.Builder(getActivity())
                .setTitle(lblTitle)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(lblYes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // cancel(true) asks the older task to stop; a cancelled AsyncTask does not
                        // reach onPostExecute. running stays true until the new task's
                        // onPostExecute reaches its finally block.
                        if (completeAsyncTask!=null){
                            completeAsyncTask.cancel(true);
                        }
                        (completeAsyncTask = new CompleteAsyncTask(bill)).execute();
                            }
                        }
                )
                .setNegativeButton(lblNo, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        running = false;
                    }
                }).create()
                .show();
    }
    /**
     * Creates the adapter on first use and returns the same one afterwards, so restored rows and
     * the ListView share one instance.
     */
    private EpbDataAdapter getAdapter(){
        if (adapter!=null){
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }
    /**
     * When started is true, the loading text and progress bar show and the no-data text hides;
     * false does the reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(final View view,final boolean started){
        final View textView = view.findViewById(R.id.noDataTextView);
        if (textView!=null){
            textView.setVisibility(started?View.GONE:View.VISIBLE);
        }
        final View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView!=null){
            loadDataTextView.setVisibility(started?View.VISIBLE:View.GONE);
        }
        final View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar!=null){
            loadDataProcessBar.setVisibility(started?View.VISIBLE:View.GONE);
        }
    }
    private class CompleteAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {
        /**
         * The bill whose record key is sent, fixed when the task is created.
         */
        private final HH_BINTRANS_MAS hh7MasBill;

        private CompleteAsyncTask(final HH_BINTRANS_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try
            {
                // The endpoint name is appended to m_url with no separator added, so m_url must
                // already end where the path continues.
                String targetUrl=epbApplication.m_epbSetting.m_url + "binTransComplete";

                // Request body has the shape {"data":{"charset":…,"recKey":…,"userId":…}}.
                final JSONObject jsonRequest = new JSONObject();
                final JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonRequest.put("data",jsonData);

                final String jsonString = HttpClient.invoke(targetUrl, jsonRequest.toString());
                // A null or empty reply becomes a failure with status "F" and the network message,
                // without attempting to parse it.
                if (jsonString == null || "".equals(jsonString)) {
                    final EpbReturnObject result = new EpbReturnObject();
                    result.status  = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                final JSONObject jsonObject    = new JSONObject(jsonString);
                // getString throws if "status" or "message" is missing. The catch below turns that
                // into status "F".
                final String status     = EpbFunction.getString(jsonObject.getString("status"));
                final String message    = EpbFunction.getString(jsonObject.getString("message"));

                final EpbReturnObject result = new EpbReturnObject();
                result.status  = status;
                result.message = message;
                // The whole reply is kept so onPostExecute can read its "data" object on success.
                result.object  = jsonObject;
                return result;
            }
            catch (final Throwable throwable)
            {
                // Any Throwable, including a network or JSON error, becomes status "F" carrying
                // the exception's message, which may be null.
                final String message = throwable.getMessage();
                final EpbReturnObject result = new EpbReturnObject();
                result.status  = "F";
                result.message = message;
                return result;
            }
        }
        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the request: shows the progress dialog and disables the
            // list.
            ProgressDialogUtil.showProgressDialog(BinTakeConfirmByPluFragment.this.getActivity());
            BinTakeConfirmByPluFragment.this.setEnablement(false);
        }
        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try{
                // The dialog is dismissed before the activity check, so it closes even when the
                // fragment has been detached.
                ProgressDialogUtil.dismissProgressDialog();
                // When detached, no dialog is built. The finally block still clears running, and
                // setEnablement returns early on a null activity.
                if (getActivity() == null) return;

                final String lblOK = getString(R.string.string_ok);
                // Only status "S" counts as success. Any other value, including the "F" built in
                // doInBackground, shows result.message.
                if (!"S".equals(result.status))
                {
                    final String lblTitle   =getString(R.string.string_information);
                    final String message = result.message;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(lblTitle)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(lblOK, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                }
                            }).create().show();
                }
                else
                {

                    JSONObject object   = (JSONObject) result.object;
                    // A success reply must contain a "data" object, or getJSONObject throws and
                    // the catch below shows a toast instead.
                    JSONObject data     = object.getJSONObject("data");
                    // docId is optional. For example, a docId of "A7" gives the success text
                    // followed by ",", the doc-id label, ":" and "A7"; an empty docId leaves the
                    // plain success text.
                    String docId        = data.optString("docId", "");
                    String message      = getString(R.string.string_success);
                    if (docId!= null && !"".equals(docId)) {
                        message = message+","+getString(R.string.string_doc_id)+":"+docId;

                    }
                    final String lblTitle   =getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(lblTitle)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(lblOK, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int whichButton) {

                                    // With a callback, the screen is popped once and onReturn is
                                    // called. Without one, the back stack is popped twice.
                                    getActivity().getFragmentManager().popBackStack();
                                    if (m_CommonInterface != null) m_CommonInterface.onReturn();
                                    else getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();

                }
            }
            catch(final Exception e){
                // Any failure while handling the reply closes the progress dialog and shows the
                // exception message as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(BinTakeConfirmByPluFragment.this.getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            }
            finally{
                // Runs on every path through onPostExecute, so the list is re-enabled and Complete
                // can be pressed again.
                BinTakeConfirmByPluFragment.this.setEnablement(true);
                BinTakeConfirmByPluFragment.this.running = false;
            }
        }
    }
    /**
     * Finds the list through the Activity rather than this fragment's own view, so it does nothing
     * once the fragment is detached.
     */
    private void setEnablement(final boolean enablement){
        if (getActivity() == null) return;
        ((ListView)getActivity().findViewById(R.id.dataFragmentListView)).setEnabled(enablement);
    }
}
