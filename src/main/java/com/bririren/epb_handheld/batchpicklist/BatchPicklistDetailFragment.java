/*
 * Shows the lines of one batch picklist bill in a list, lets the user set or clear the pick flag
 * on one line or on all lines, and completes the picklist on a remote server. newInstance hands
 * over the bill and its line list, and onCreateView loads that list into the adapter once. A
 * checkbox click or a check-all button starts an AsyncTask. The task asks the bill for SQL
 * statements, posts them as JSON to the "executes" endpoint, and only on status "S" applies the
 * change to the bill locally before recoloring rows and refreshing the totals. The Complete button
 * gets a result code from bill.fCompleteCheck2, asks for confirmation, and then posts to
 * "completeHH7"; on success it pops the fragment and calls m_CommonInterface.onReturn. The running
 * flag stops complete() from starting twice, and each task disables the list from onPreExecute
 * until its onPostExecute finishes.
 */
package com.bririren.epb_handheld.batchpicklist;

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
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BatchPicklistDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BatchPicklistDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys. onSaveInstanceState stores the adapter's current lines and the initialized flag
     * under these keys, and onCreate reads them back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    /**
     * Lines to show in the list. newInstance points this at bill.m_Line_List, so the adapter holds
     * the same HH7_LINE objects that the bill's complete... methods update, which lets a rebind
     * show the new flags.
     */
    private List<HH7_LINE> EpbDataList;
    public boolean bOVERQTY = false;
    /**
     * True once the adapter has been filled. It is saved and restored so that onCreateView does
     * not refill the adapter from EpbDataList when restored contents already exist.
     */
    private boolean blockInitialized = false;

    private CommonInterface m_CommonInterface;
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    private HH7_MAS bill;
    /**
     * Re-entry guard for complete(). It is set before any dialog appears and cleared by each exit
     * path: an info dialog, No, cancelling the dialog, or the finally block of CompleteAsyncTask.
     */
    private boolean running = false;
    /**
     * One reference per kind of task, so that starting a new task of the same kind first cancels
     * the one still pending.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;

    public BatchPicklistDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the bill in the arguments Bundle so onCreate can read it again after the fragment is
     * recreated. The direct field assignments below only live in this instance. The target
     * fragment is set only when the caller is a Fragment, which lets onCreate recover
     * m_CommonInterface.
     */
    public static BatchPicklistDetailFragment newInstance(CommonInterface m_CommonInterface, EpbApplication application, HH7_MAS bill) {
        BatchPicklistDetailFragment fragment = new BatchPicklistDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        if (m_CommonInterface instanceof Fragment) {
            fragment.setTargetFragment((Fragment) m_CommonInterface, 0);
        }

        fragment.epbApplication = application;
        fragment.bill = bill;
        // EpbDataList is assigned only here. onCreateView reads it only on the first fill, while
        // blockInitialized is false; after a restore the list comes from saved state instead.
        fragment.EpbDataList = bill.m_Line_List;
        fragment.m_CommonInterface = m_CommonInterface;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 当点击细项记录的时候,需要保存单据信息的内容解析下去
        HH7_LINE selectedItem = getAdapter().getItem(position);
        // A tap on a row passes that line to the bill, then leaves this screen through back().
        bill.fDetail_GetDtl(selectedItem);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are read again from the activity and the arguments, replacing what
        // newInstance set, so they are available whether the fragment was built by newInstance or
        // recreated by the system.
        epbApplication = (EpbApplication) getActivity().getApplication();
        bill = (HH7_MAS) getArguments().getSerializable("bill");
        // A recreated fragment loses m_CommonInterface, so the target fragment set in newInstance
        // is used as the fallback when it implements CommonInterface.
        if (m_CommonInterface == null && getTargetFragment() instanceof CommonInterface) {
            m_CommonInterface = (CommonInterface) getTargetFragment();
        }
        // Restores the lines the adapter held when the state was saved. Restoring blockInitialized
        // stops onCreateView from overwriting them.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked") List<HH7_LINE> restoredEpbDataList = (List<HH7_LINE >) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (restoredEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(restoredEpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.batchpicklist_fragment_detail, container, false);

        // Set up click listener for our button.
        Button btnComplete = (Button)rootView.findViewById(R.id.btnComplete);
        // All four buttons share this fragment as listener, and onClick dispatches on the view id.
        btnComplete.setOnClickListener(this);
        //全选
        Button btnCheckAll = (Button)rootView.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        //全不选
        Button btnUnCheckAll = (Button)rootView.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        //返回
        Button btnBack = (Button)rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Enable the check-all buttons according to the setting
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The inflated root view is passed because it is not yet in the activity's view hierarchy,
        // so an activity-level lookup could not find the labels here.
        showInfo(rootView);

        // Find our list view
        ListView epbDataListView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        epbDataListView.setAdapter(getAdapter());
        epbDataListView.setOnItemClickListener(this);
        // ListView switches to this view whenever the adapter holds no items.
        epbDataListView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // initialize our list view
        if (!blockInitialized) {
            // add data into our adapter
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            // On the first fill, isLoading=true shows the loading text and progress bar and hides
            // the no-data text. Later view creations pass false, which shows the no-data text
            // instead.
            adjustEmptyView(rootView, true);
        } else {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    /**
     * Writes two "done/total" counters from the bill. A null rootView makes it find the labels
     * through the activity, which is how the async tasks call it after the view is attached.
     * Example: picked quantity 3 of 10 shows "3/10", and 2 picked items out of 5 lines shows
     * "2/5".
     */
    private void showInfo(View rootView) {
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;

        if (rootView != null) {
            lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) this.getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) this.getActivity().findViewById(R.id.lblINDEX);
        }

        // 显示数量,PICK_QTY,QTY
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL);

        // 显示PICK笔数,CURRENT
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    /**
     * Result codes from fCompleteCheck2 are handled in order. Code 1 (nothing picked) and code 5
     * (batch check) show an info dialog and stop. Codes 0, 2, 3 and 4 pick the confirmation text,
     * and any other code falls back to the plain confirmation.
     */
    private void complete() {
        if (running)
            return;

        // Set before any dialog is shown, so a second tap while a dialog or the task is pending
        // returns at once.
        running = true;

        String title = getString(R.string.string_information);
        String strOK = getString(R.string.string_ok);

        // Check item
        int checkResult = bill.fCompleteCheck2();
        if (checkResult == 1) {
            String msg = getString(R.string.string_message_no_item_picked);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create()
                    .show();

            // Cleared so the user can press Complete again after reading the message.
            running = false;
            return;
        }

        // Check batch
        if (checkResult == 5) {
            String msg = getString(R.string.string_message_check_batch);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create()
                    .show();

            // Same as the code 1 path: the guard is cleared so Complete can be retried.
            running = false;
            return;
        }

        String msg = null;
        if (checkResult == 0) {
            msg = getString(R.string.string_message_want_complete);
        } else if (checkResult == 2) {
            msg = getString(R.string.string_message_no_pick_want_complete);
        } else if (checkResult == 3) {
            msg = getString(R.string.string_message_no_match_want_complete);
        } else if (checkResult == 4) {
            msg = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            msg = getString(R.string.string_message_want_complete);
        }

        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);

        // Yes does not clear running; CompleteAsyncTask clears it in its finally block. No and a
        // cancelled dialog clear it directly, because no task will run.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancels an earlier completion task that is still pending before starting
                        // a new one for the same bill.
                        if (completeAsyncTask != null)
                        	completeAsyncTask.cancel(true);
    
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current items rather than EpbDataList, so the restored list matches
        // what was on screen.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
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
        // The host activity must implement OnFragmentInteractionListener. Any other host fails at
        // attach time with a RuntimeException.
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
        int id = v.getId();

        // Each of the four button ids maps to one action; clicks from other views are ignored.
        if (id == R.id.btnBack)
            back();
        else if (id == R.id.btnComplete)
            complete();
        else if (id == R.id.btnCheckAll)
            modifyAllPICK_FLG(true);
        else if (id == R.id.btnUnCheckAll)
            modifyAllPICK_FLG(false);
    }

    /**
     * Pops the activity's fragment back stack. Used by the Back button and by a tap on a row.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    // Selected All PICK_FLG
    private void modifyAllPICK_FLG(boolean bPICK_FLG) {
        String msg = null;
        if (bPICK_FLG) {
            msg = getString(R.string.string_message_want_check_all);
        } else {
            msg = getString(R.string.string_message_want_uncheck_all);
        }

        String title = getString(R.string.string_information);
        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (modifyAllPICK_FLGAsyncTask != null)
                        	modifyAllPICK_FLGAsyncTask.cancel(true);

                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Creates the adapter lazily. The first call must come after the fragment is attached, because
     * the adapter's constructor uses getActivity(); onCreate is the earliest caller.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * isLoading=true shows the loading text and the progress bar and hides the no-data text; false
     * does the opposite. The null checks let a layout leave out any of the three views.
     */
    private void adjustEmptyView(View rootView, boolean isLoading) {

        // Find No Data Text Element
        View noDataEle = rootView.findViewById(R.id.noDataTextView);
        if (noDataEle != null)
            noDataEle.setVisibility(isLoading ? View.GONE : View.VISIBLE);

        // Load Data Text Element
        View loadDataEle = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataEle != null)
            loadDataEle.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        View progressBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null)
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

    }

    /**
     * Finds the list through the activity and does nothing when the fragment is detached, so task
     * callbacks that arrive after detach skip this step.
     */
    private void setEnablement(boolean status) {
        if (getActivity() == null)
            return;
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(status);
    }
    
    /**
     * Row color rule. Flag "N" is white. A picked line whose dSTK_QTY differs from dSRC_STK_QTY is
     * yellow, and a picked line where they match is green. Example: flag "Y", quantity 4, source
     * quantity 5 gives yellow.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {
        if ("N".equals(line.sPICK_FLG))
            linearLayout.setBackgroundColor(Color.WHITE);
        else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0)
            linearLayout.setBackgroundColor(Color.YELLOW); // Yellow
        else
            linearLayout.setBackgroundColor(Color.GREEN); // Green
    }

    /**
     * Callback contract the host activity must implement; onButtonPressed forwards a Uri through
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Row adapter over HH7_LINE. The base ArrayAdapter writes each item's toString() into
     * txtSTK_ID, and getView then overwrites that and fills every other field.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            super(BatchPicklistDetailFragment.this.getActivity(), R.layout.batchpicklist_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call inflates or reuses the row view; its text in txtSTK_ID is replaced
            // further down.
            View listItem = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);

            final LinearLayout linearLayout = (LinearLayout) listItem.findViewById(R.id.linenear);
            // The color is set on every bind because row views are recycled and may still carry
            // the previous line's color.
            showBackgroundColor(linearLayout, line);

            TextView txtPLU_ID = (TextView)listItem.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView)listItem.findViewById(R.id.txtSTK_ID);
            TextView txtSTKATTR1 = (TextView)listItem.findViewById(R.id.txtSTKATTR1);
            TextView txtSTKATTR2 = (TextView)listItem.findViewById(R.id.txtSTKATTR2);
            TextView txtNAME = (TextView)listItem.findViewById(R.id.txtNAME);

            final CheckBox chkPICK_FLG = (CheckBox)listItem.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A fresh listener is set on every bind, so a recycled checkbox always acts on the
            // line it currently shows. By the time onClick runs, the checkbox has already toggled,
            // so isChecked gives the new requested flag.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();

                    // Cancels a pending single-line task before starting the new one.
                    if (modifyPICK_FLGAsyncTask != null)
                    	modifyPICK_FLGAsyncTask.cancel(true);

                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });

            TextView txtSTK_QTY = (TextView)listItem.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView)listItem.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView)listItem.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtBIN_ID = (TextView)listItem.findViewById(R.id.txtBIN_ID);
            txtPLU_ID.setText(line.sPLU_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtSTKATTR1.setText(line.sSTKATTR1);
            txtSTKATTR2.setText(line.sSTKATTR2);
            txtNAME.setText(line.sNAME);
            // setChecked does not trigger the OnClickListener, so binding a row never starts a
            // task.
            if ("Y".equals(line.sPICK_FLG))
                chkPICK_FLG.setChecked(true);
            else
                chkPICK_FLG.setChecked(false);

            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            txtBIN_ID.setText(line.sBIN_ID);

            return listItem;
        }

        /**
         * Copies the adapter's items into an ArrayList so they can be stored in a Bundle with
         * putSerializable.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            final ArrayList<HH7_LINE> dataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                final HH7_LINE epbData = getItem(i);
                dataList.add(epbData);
            }
            return dataList;
        }
    }
    
    /**
     * Changes the pick flag of one line on the server. It keeps the row's layout so that
     * onPostExecute can recolor that row without a full rebind.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            // Maps the boolean to the "Y"/"N" values that getView and showBackgroundColor test.
            this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Create remote server URL
                String urlString = epbApplication.m_epbSetting.m_url + "executes";

                // Get data from bill
                String[] sqls = bill.startModifyPICK_FLG_BatchPicklist(line, sPICK_FLG);

                // Convert data to JSON
                JSONObject reqEntity = new JSONObject();
                // Request shape: {"data":{"sqls":[{"sql":...,"index":n},...]}}.
                JSONObject sendData = new JSONObject();

                JSONArray dataJsonArr = new JSONArray();
                // j is a 1-based index that runs alongside i; two statements are sent with index 1
                // and 2.
                for (int i = 0, j = 1; i < sqls.length; i++, j++) {
                	JSONObject dataJson = new JSONObject();
	                dataJson.put("sql", sqls[i]);
	                dataJson.put("index", j);
	                dataJsonArr.put(dataJson);
                }
                
                sendData.put("sqls", dataJsonArr);
                reqEntity.put("data", sendData);

                // A null or empty reply becomes a failure with status "F".
                String result = HttpClient.invoke(urlString, reqEntity.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = "No get return value";
                    return returnObject;
                }

                JSONObject returnJson = new JSONObject(result);
                // getString throws when "status" or "message" is missing. The catch below turns
                // that into an "F" result carrying the exception's message.
                String status = EpbFunction.getString(returnJson.getString("status"));
                String msg = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = msg;
                returnObject.object = returnJson;
                return returnObject;
            } catch (Throwable e) {
            	String msg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = msg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: shows the progress dialog and disables the
            // list until the finally block in onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // With no activity, a successful change is still applied to the bill so that local
                // state matches the server, but all UI work is skipped.
                if (getActivity() == null) {
                    if ("S".equals(returnObject.status))
                        bill.completeModifyPICK_FLG(line);
                    return;
                }

                if (!"S".equals(returnObject.status))
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                else {
                	// completeModifyPICK_FLG applies the flag locally only after the server
                	// returned "S". A false result is shown as a toast and the row keeps its
                	// color.
                	if (bill.completeModifyPICK_FLG(line)) {
                        showBackgroundColor(linearLayout, line);
                        // null makes showInfo find the counter labels through the activity.
                        showInfo(null);
                	} else {
                        Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                	}
                }
            } catch (Exception e) {
            	String msg = e.getMessage();
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, so the list is enabled again after a success, a failure or
                // an exception.
                setEnablement(true);
            }
        }
    }
    
    /**
     * Sets or clears the pick flag of every line. It uses the same request shape and reply
     * handling as the single-line task, with SQL from startModifyAllPICK_FLG_BatchPicklist.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Create remote server URL
                String urlString = epbApplication.m_epbSetting.m_url + "executes";
                String[] sqls = bill.startModifyAllPICK_FLG_BatchPicklist(sPICK_FLG);

                // Convert data to JSON
                JSONObject reqEntity = new JSONObject();
                JSONObject sendData = new JSONObject();
                
                JSONArray dataJsonArr = new JSONArray();
                for (int i = 0, j = 1; i < sqls.length; i++, j++) {
                	JSONObject dataJson = new JSONObject();
	                dataJson.put("sql", sqls[i]);
	                dataJson.put("index", j);
	                dataJsonArr.put(dataJson);
                }
                
                sendData.put("sqls", dataJsonArr);
                reqEntity.put("data", sendData);

                String result = HttpClient.invoke(urlString, reqEntity.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = "No get return value";
                    return returnObject;
                }

                JSONObject returnJson = new JSONObject(result);
                String status = EpbFunction.getString(returnJson.getString("status"));
                String msg = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = msg;
                returnObject.object = returnJson;
                return returnObject;
            } catch (Throwable e) {
            	String msg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = msg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // When detached, a successful change is still applied to the bill without
                    // touching the UI.
                    if ("S".equals(returnObject.status))
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    return;
                }

                String title = getString(R.string.string_information);
                String strOK = getString(R.string.string_ok);
                if (!"S".equals(returnObject.status)) {
                    String msg = returnObject.message;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();
                } else {
                    // After a local update succeeds, notifyDataSetChanged rebinds all rows,
                    // because every line's flag and color may have changed. It uses the adapter
                    // field, which getAdapter created in onCreate.
                    if (bill.completeModifyAllPICK_FLG(sPICK_FLG)) {
                        adapter.notifyDataSetChanged();
                        showInfo(null);

                        String msg = getString(R.string.string_success);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(msg)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // The server accepted the change but completeModifyAllPICK_FLG returned
                        // false, so a save-failure message is shown.
                        String msg = getString(R.string.string_message_save_failure);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(msg)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } catch (Exception e) {
            	String msg = e.getMessage();
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Completes the whole picklist on the server. It posts the bill's rec key and app code with
     * the user id, type "COMPLETE_PICKLIST7" and printFlg "N" to the "completeHH7" endpoint.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Create remote server URL
                String urlString = epbApplication.m_epbSetting.m_url + "completeHH7";

                // Convert data to JSON
                JSONObject reqEntity = new JSONObject();
                JSONObject sendData = new JSONObject();
                sendData.put("type", "COMPLETE_PICKLIST7");
                sendData.put("recKey", hh7MasBill.sREC_KEY);
                sendData.put("appCode", hh7MasBill.sAPP_CODE);
                sendData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                sendData.put("printFlg", "N");

                reqEntity.put("data", sendData);

                String result = HttpClient.invoke(urlString, reqEntity.toString());
                if (result == null || "".equals(result)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    // Unlike the pick-flag tasks, the empty-reply message here comes from string
                    // resources.
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                JSONObject returnJson = new JSONObject(result);
                String status = EpbFunction.getString(returnJson.getString("status"));
                String msg = EpbFunction.getString(returnJson.getString("message"));
                // optString makes "printMessage" optional in the reply, while "status" and
                // "message" are still required.
                String printMessage = EpbFunction.getString(returnJson.optString("printMessage"));     // Print Message

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = msg;
                returnObject.printMessage = printMessage;
                returnObject.object = returnJson;
                return returnObject;
            } catch (Throwable e) {
            	String msg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = msg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When detached, nothing is shown; the finally block still clears running.
                if (getActivity() == null)
                    return;
                
                String title = getString(R.string.string_information);
                String strOK = getString(R.string.string_ok);
                if (!"S".equals(returnObject.status)) {
                    String msg = returnObject.message;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();
                } else {
                    String msg = getString(R.string.string_success);

                    // A non-empty print message is appended on a new line after the success text.
                    if (!"".equals(returnObject.printMessage)) {
                        msg += "\r\n" + returnObject.printMessage;
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	// Only after the user confirms the success dialog is this
                                	// fragment popped and the caller notified through onReturn.
                                	getActivity().getFragmentManager().popBackStack();
                                	if (m_CommonInterface != null)
                                		m_CommonInterface.onReturn();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception e) {
            	String msg = e.getMessage();
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
                // Ends the guard that complete() set; it is cleared on success, failure or
                // exception.
                running = false;
            }
        }
    }
}
