/*
 * Shows the lines of one bill (HH7_MAS) in a list and lets the user set the pick flag on one line,
 * or on all lines after a confirmation. Each change asks the bill for an SQL string, wraps it as
 * {"data":{"sql":...}}, sends it to the configured URL plus "execute" on a background task, and
 * only on a reply status of "S" tells the bill to apply the change locally. The UI then recolours
 * the row or redraws the list and refreshes the totals labels. The fragment must be built with
 * newInstance before its view is created, because onCreateView reads epbApplication and
 * EpbDataList directly. After the fragment is recreated, onCreate restores them from the
 * application, the arguments and the saved state.
 */
package com.bririren.epb_handheld.rncrncr;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RncrncrDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RncrncrDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RncrncrDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set from the host context in onAttach and cleared in onDetach, so onButtonPressed forwards
     * only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Supplies m_epbSetting, which holds the server base URL and the pickFlg switch; assigned in
     * newInstance, or re-read from the activity's application on restore.
     */
    private EpbApplication epbApplication;
    /**
     * Holds the lines and the picked/total counters; it builds the SQL for each change and applies
     * that change locally once the server reports success.
     */
    private HH7_MAS bill;
    /**
     * The same list object as bill.m_Line_List; it is copied into the adapter only once, on the
     * first onCreateView.
     */
    private List<HH7_LINE> EpbDataList;

    /**
     * Created lazily; go through getAdapter(), because this field stays null until the first call.
     */
    private EpbDataAdapter adapter;

    /**
     * KEY_BILL is stored in the fragment arguments, while the other two keys go into the saved
     * instance state.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_BILL = "BILL";

    /**
     * Becomes true once the adapter has been filled, and is saved, so a recreated view keeps the
     * adapter contents instead of reloading them from EpbDataList.
     */
    private boolean blockInitialized = false;

    /**
     * Holds at most one single-line request; a newer checkbox click cancels the previous one
     * before starting its own.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;

    /**
     * Holds at most one check-all or uncheck-all request; confirming again cancels the previous
     * one.
     */
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

    /**
     * Passes txtSTK_ID to the superclass as the text field, so ArrayAdapter first writes the
     * item's toString() there and getView then overwrites it with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE>{

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row or reuses convertView; every field below is reset on each bind, so a
            // recycled row shows only the current line's data.
            View view= super.getView( position,  convertView,  parent);
            final HH7_LINE line = this.getItem(position);

            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, line);

            TextView txtPLU_IDTextView = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_IDTextView = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAMETextView = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLGCheckBox = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            // The same pickFlg setting also enables the check-all and uncheck-all buttons in
            // onCreateView.
            chkPICK_FLGCheckBox.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // The listener is re-attached on every bind and captures this row's line and layout,
            // so a recycled view always acts on the line it currently shows.
            chkPICK_FLGCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked is
                    // the new state the user wants to send.
                    boolean bPICK_FLG = chkPICK_FLGCheckBox.isChecked();
                    // cancel(true) stops onPostExecute from running for the old task, so that
                    // task's local completeModifyPICK_FLG is not applied.
                    if (modifyPICK_FLGAsyncTask != null){
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtSTK_QTYTextView = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_IDTextView = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTYTextView = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtPLU_IDTextView.setText(line.sPLU_ID);
            txtSTK_IDTextView.setText(line.sSTK_ID);
            txtNAMETextView.setText(line.sNAME);
            // Only the exact value "Y" checks the box; "N", null or any other value leaves it
            // unchecked.
            if ("Y".equals(line.sPICK_FLG)){
                chkPICK_FLGCheckBox.setChecked(true);
            }else{
                chkPICK_FLGCheckBox.setChecked(false);
            }

            // Both quantities must be non-null, because toString() is called on them here and
            // compareTo is called on them in showBackgroundColor.
            txtSTK_QTYTextView.setText(line.dSTK_QTY.toString());
            txtUOM_IDTextView.setText(line.sUOM_ID_NAME);
            txtSRC_STK_QTYTextView.setText(line.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Builds a serializable ArrayList holding the adapter's items in display order, for
         * onSaveInstanceState; the items are the same line objects the adapter holds.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> EpbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                HH7_LINE line = this.getItem(i);
                EpbDataList.add(line);
            }
            return EpbDataList;
        }

        public EpbDataAdapter() {
            // Calls getActivity(), so the adapter can only be built while the fragment is
            // attached.
            super(getActivity(), R.layout.rncrncr_detail_line_item, R.id.txtSTK_ID);
        }
    }

    /**
     * Turns the checkbox state into "Y" or "N" and sends the single-line SQL. The line is updated
     * locally with completeModifyPICK_FLG only after the server answers "S".
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG){
            if (bPICK_FLG){
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            // Always returns a non-null result: the server's status and message when the reply is
            // non-empty, otherwise "F" with a fixed text. Any Throwable, including a reply without
            // "status" or "message", also yields "F" with the exception's message.
            EpbReturnObject ob = null;
            try {
                // Plain string concatenation, so m_url must already end with whatever separator
                // the endpoint needs.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // Runs on the background thread; the bill builds the SQL for this one line and the
                // new flag.
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);

                JSONObject serviceJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                dataJson.put("sql", sql);
                serviceJson.put("data", dataJson);

                String msg = HttpClient.invoke(url, serviceJson.toString());
                if (msg != null && !"".equals(msg)) {
                    JSONObject objFromServer = new JSONObject(msg);
                    String status = EpbFunction.getString(objFromServer.getString("status"));
                    String message = EpbFunction.getString(objFromServer.getString("message"));
                    ob = new EpbReturnObject();
                    ob.status = status;
                    ob.message = message;
                    ob.object = objFromServer;
                } else {
                    ob = new EpbReturnObject();
                    ob.status = "F";
                    String message = "No get return value";
                    ob.message = message;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();
                ob = new EpbReturnObject();
                ob.status = "F";
                ob.message = message;
            }
            return ob;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground: shows the progress dialog and disables
            // the list view while the request is pending.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ob) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment is detached, a successful change is still applied to the bill
                // so local data matches the server, but all UI work is skipped.
                if (getActivity() == null) {
                    if ("S".equals(ob.status))
                        bill.completeModifyPICK_FLG(line);
                    return;
                }
                if ("S".equals(ob.status)) {
                    // 修改本地資料
                    boolean bResult = bill.completeModifyPICK_FLG(line);

                    // completeModifyPICK_FLG returns false when the local update fails; the row
                    // colour and totals are then left as they were.
                    if (bResult){
                        showBackgroundColor(linearLayout, line);
                        // Passing null makes showInfo look the labels up through the activity,
                        // because this fragment's view is already on screen.
                        showInfo(null);
                    } else {
                        Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    }
                } else { // 顯示錯誤訊息
                    Toast.makeText(getActivity(), ob.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list on every path; setEnablement returns early when the fragment
                // is detached.
                setEnablement(true);
            }

        }
    }

    /**
     * Same request flow as the single-line task, but for every line of the bill with one flag
     * value, and it reports the outcome in a dialog instead of a toast.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG){
            if (bPICK_FLG){
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject ob = null;
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds one SQL string that covers all its lines.
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject serviceJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                dataJson.put("sql", sql);
                serviceJson.put("data", dataJson);

                String msg = HttpClient.invoke(url, serviceJson.toString());
                if (msg != null && !"".equals(msg)) {
                    JSONObject objFromServer = new JSONObject(msg);
                    String status = EpbFunction.getString(objFromServer.getString("status"));
                    String message = EpbFunction.getString(objFromServer.getString("message"));
                    ob = new EpbReturnObject();
                    ob.status = status;
                    ob.message = message;
                    ob.object = objFromServer;
                } else {
                    ob = new EpbReturnObject();
                    ob.status = "F";
                    String message = "No get return value";
                    ob.message = message;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();
                ob = new EpbReturnObject();
                ob.status = "F";
                ob.message = message;
            }
            return ob;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ob) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // Keeps the bill in step with the server even when there is no UI left to
                    // update.
                    if ("S".equals(ob.status))
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    return;
                }
                // Read only after the detached check, because getString needs an attached
                // fragment.
                String title = getString(R.string.string_information);
                if ("S".equals(ob.status)) {
                    // 修改本地資料
                    boolean bResult = bill.completeModifyAllPICK_FLG(sPICK_FLG);

                    if (bResult){
                        // Redraws every row, so each checkbox and background colour is re-bound
                        // from the updated lines.
                        adapter.notifyDataSetChanged();
                        showInfo(null);

                        String message = "Success";
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        alertDialog.show();
                    } else {
                        String message = "Change Pick Flg error";
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        alertDialog.show();
                    }

                } else { // 顯示錯誤訊息
                    // Shows the server's message, or the exception message when doInBackground
                    // failed.
                    String message = ob.message;
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }

        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param application The application environment.
     * @param _bill The bill whose lines are shown.
     * @return A new instance of fragment RncrncrDetailFragment.
     */
    public static RncrncrDetailFragment newInstance(EpbApplication application, HH7_MAS _bill) {

        // The bill goes into the arguments so onCreate can get it back after recreation. The
        // direct field assignments serve the normal path, where onCreate receives no saved state
        // and reads nothing from the bundle.
        RncrncrDetailFragment fragment = new RncrncrDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, _bill);
        fragment.setArguments(args);
        fragment.epbApplication = application; // 設定環境
        fragment.bill = _bill;
        // Shares the bill's own list rather than a copy, so local changes made by the bill show up
        // in the adapter's rows.
        fragment.EpbDataList = _bill.m_Line_List;

        return fragment;
    }

    /**
     * Used by the framework when it recreates the fragment; epbApplication and bill then stay null
     * until onCreate restores them.
     */
    public RncrncrDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only true on recreation. The application comes from the activity, the bill from the
        // arguments, and the adapter is refilled from the saved line list.
        if (savedInstanceState != null) {
            // Restore previous state
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            List<HH7_LINE> myEpbList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (myEpbList != null) {
                // getAdapter() builds the adapter here if needed; this works because onCreate runs
                // after onAttach.
                getAdapter().clear();
                getAdapter().addAll(myEpbList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rncrncr_fragment_detail, container, false);
        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBackButton = (Button) view.findViewById(R.id.btnBack);
        btnBackButton.setOnClickListener(this);
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Passes the new root view, because it is not yet attached to the activity, so an
        // activity-wide lookup would not find the labels.
        showInfo(view);

        // list view setting
        ListView myListView = (ListView) view.findViewById(R.id.dataFragmentListView);

        // set adapter
        myListView.setAdapter(getAdapter());

        // add a click listener
        myListView.setOnItemClickListener(this);

        myListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // load data
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(this.EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * Shows picked quantity over total quantity, and picked lines over line count; for example, 3
     * picked lines out of 10 reads "3/10". With a null view, the fragment's view must already be
     * in the activity.
     */
    private void showInfo(View view){
        TextView txtQTYINFOTextView;
        TextView txtINDEXTextView;
        if (view != null){
            txtQTYINFOTextView = (TextView) view.findViewById(R.id.lblQTYINFO);
            txtINDEXTextView = (TextView) view.findViewById(R.id.lblINDEX);
        } else {
            txtQTYINFOTextView = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            txtINDEXTextView = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        txtQTYINFOTextView.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL);
        txtINDEXTextView.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current lines and the initialised flag; onCreate reads both back.
        ArrayList<HH7_LINE> currentDataList = getAdapter().collectEpbDataList();
        outState.putSerializable(KEY_EP_DATA_LIST, currentDataList);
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
        // The host activity must implement OnFragmentInteractionListener, or attaching fails with
        // a RuntimeException.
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
    public void onClick(View view) {
        // Check-all and uncheck-all go through a confirmation dialog first; Back leaves
        // immediately.
        int viewId = view.getId();
        switch (viewId){
            case R.id.btnBack:
                back();
                break;
            case R.id.btnCheckAll:
                modifyAllPICK_FLG(true);
                break;
            case R.id.btnUnCheckAll:
                modifyAllPICK_FLG(false);
                break;
            default:
                break;
        }
    }

    private void back(){
        // Pops the top entry of the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Only the Yes button starts a request; No just closes the dialog and changes nothing.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG){
        String message = bPICK_FLG ? getString(R.string.string_message_want_check_all) :
                getString(R.string.string_message_want_uncheck_all);
        String title = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        AlertDialog alertDialog;  //跳出提示的訊息
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling stops the earlier task's onPostExecute, so only the newest
                        // confirmed choice is applied locally.
                        if (modifyAllPICK_FLGAsyncTask != null) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();  //跳出這個對話
                    }
                })
                .create();
        alertDialog.show();
    }

    private EpbDataAdapter getAdapter(){
        if (adapter != null){
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * With loading true, it shows the loading text and progress bar and hides the no-data text;
     * with false, it does the reverse. Any of these views missing from the layout is skipped.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        View noDateTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDateTextView != null) {
            noDateTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity rather than the fragment's view; it does nothing when
     * the fragment is detached.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) return;
        ListView myListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        myListView.setEnabled(enabled);
    }

    /**
     * "N" gives white. Any other flag gives yellow when the counted quantity differs from the
     * source quantity by compareTo, and green when they are equal; for example, 4 against 5 is
     * yellow and 5 against 5 is green.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line){
        if ("N".equals(line.sPICK_FLG)){
            linearLayout.setBackgroundColor(Color.WHITE);
        } else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0){
            linearLayout.setBackgroundColor(Color.YELLOW);
        } else {
            linearLayout.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed while the fragment is attached.
         */
        void onFragmentInteraction(Uri uri);
    }
}
