/*
 * Shows the lines of one HH7_MAS bill in a list and lets the user set or clear the pick flag on
 * one line or on all lines, or tap a line to load its details and go back. newInstance gives the
 * fragment the bill and its line list, and onCreateView fills the adapter from that list once.
 * Each flag change runs an AsyncTask that asks the bill for SQL with a start method and posts it
 * to the server's "execute" endpoint. Only when the reply has status "S" does it call the matching
 * complete method on the bill, then repaint the rows and the totals. The bill, the adapter and one
 * pending-task field per task kind are shared by the UI callbacks and the task callbacks.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.bririren.epb_handheld.entity.HH7_LINE_DTL;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, otherwise onAttach throws a
 * RuntimeException.
 */
public class JhenJhuanBatchDoDetailFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener = null;

    /**
     * Bundle keys: the first two store the adapter contents and the fill flag in saved state, and
     * KEY_BILL stores the bill in the fragment arguments.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private CommonInterface m_CommonInterface;
    private EpbApplication epbApplication;

    public boolean bOVERQTY = false;
    /**
     * Set directly by newInstance, and read back from the arguments bundle in onCreate when the
     * fragment is recreated.
     */
    private HH7_MAS bill;
    /**
     * Points at the same list object as bill.m_Line_List. It is read only on the first
     * onCreateView to fill the adapter, and on recreation it is never assigned.
     */
    private List<HH7_LINE> EpbDataList;
    /**
     * Becomes true once the adapter has been filled from EpbDataList, and is restored from saved
     * state. This stops a recreated view from refilling the adapter from EpbDataList, which is
     * unset after recreation.
     */
    private boolean blockInitialized = false;

    /**
     * Created lazily by getAdapter. Access it through getAdapter, because onCreate may need it
     * before onCreateView runs.
     */
    private EpbDataAdapter adapter = null;

    /**
     * Hands the tapped line to bill.fDetail_GetDtl and then pops the back stack, so choosing a
     * line also closes this screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HH7_LINE line = getAdapter().getItem(position);
        bill.fDetail_GetDtl(line);
        back();
    }

    /**
     * The bill goes into the arguments as a Serializable so it can be restored. The application
     * and the CommonInterface are only assigned to fields, so after recreation onCreate takes the
     * application from the activity and m_CommonInterface stays unset.
     */
    public static JhenJhuanBatchDoDetailFragment newInstance(CommonInterface commonInterface, EpbApplication epbApplication, HH7_MAS bill){
        JhenJhuanBatchDoDetailFragment fragment = new JhenJhuanBatchDoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        fragment.m_CommonInterface = commonInterface;
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public JhenJhuanBatchDoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. In that case the adapter is rebuilt from the saved list rather
        // than from the bill's list.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // Restoring the flag as true makes onCreateView skip its initial fill, which keeps the
            // restored adapter contents.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.jhenjhuanbatchdo_fragment_detail, container, false);
        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);

        // Both bulk buttons, like each row checkbox, are enabled only when the pickFlg setting is
        // on.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        showInfo(view);

        final ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First creation copies the bill's lines into the adapter. The loading indicators in the
        // empty view are shown only on this pass, and on later passes the no-data text is shown
        // instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;

            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    /**
     * A null view means the labels are looked up through the activity. The task callbacks do this
     * after the view already exists. Example: with iPICK_ITEM_TOTAL 2 and five lines, lblINDEX
     * reads "2/5". lblQTYINFO shows the picked quantity total over the stock total.
     */
    private void showInfo(View view){
        TextView lblQTYINFO, lblINDEX;
        if (view != null) {
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSTK_QTY_TOTAL);
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL+"/"+bill.m_Line_List.size());
    }


    /**
     * Saves the adapter rows, not the bill's list, together with the fill flag that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the uri to the host listener, and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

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
     * Dispatches the three buttons by view id. Any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnCheckAll:
                modifyAllPICK_FLG(true);
                break;
            case R.id.btnUnCheckAll:
                modifyAllPICK_FLG(false);
                break;
        }
    }

    /**
     * Pops the top back-stack entry of the activity's fragment manager. This needs the fragment to
     * be attached, since getActivity is used.
     */
    private void back(){
        Activity activity = getActivity();
        FragmentManager fm = activity.getFragmentManager();
        fm.popBackStack();
    }

    /**
     * Asks for confirmation first. Yes cancels any bulk task still stored, then starts a new one
     * with the chosen flag. No only closes the dialog.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG){
        String sMessage = "";
        if (bPICK_FLG) {
            sMessage = getString(R.string.string_message_want_check_all);
        }else{
            sMessage = getString(R.string.string_message_want_uncheck_all);
        }
        String sInformation = getString(R.string.string_information);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(sInformation)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null!=modifyAllPICK_FLGAsyncTask) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    /**
     * Holds the most recently started single-line task, so that a new checkbox click can cancel it
     * before starting another.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    /**
     * Changes the pick flag of one line on the server. It also keeps the row layout so the row
     * colour can be repainted when the call succeeds. The boolean is stored as "Y" or "N".
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;
        private final String sPICK_FLG;
        private final LinearLayout linearLayout;
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            if(bPICK_FLG){
                this.sPICK_FLG="Y";
            }else{
                this.sPICK_FLG="N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);
                JSONObject jsonParam = new JSONObject();
                JSONObject d = new JSONObject();
                d.put("sql", sql);
                jsonParam.put("data", d);
                String returnString = HttpClient.invoke(url, jsonParam.toString()); // to URL

                //S or F
                if (returnString!=null && !"".equals(returnString)) {
                    JSONObject jObj = new JSONObject(returnString);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String sMessage = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject erg = new EpbReturnObject();
                    erg.status = status;
                    erg.message = sMessage;
                    erg.object = jObj;
                    return erg;
                }else{
                    EpbReturnObject erg = new EpbReturnObject();
                    erg.status = "F";
                    erg.message = "No get return value";
                    return erg;
                }
            }catch(Throwable t){
                String msg = t.getMessage();
                EpbReturnObject erg = new EpbReturnObject();
                erg.status = "F";
                erg.message = msg;
                return erg;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject erg) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment is detached, a successful reply still updates the bill so it
                // matches the server, but no UI is touched.
                if (getActivity() == null) {
                    if ("S".equals(erg.status))
                        bill.completeModifyPICK_FLG(line);
                    return;
                }
                // On failure the bill is left unchanged. The checkbox keeps its clicked state
                // until the row is bound again from line.sPICK_FLG.
                if (!"S".equals(erg.status)){
                    Toast.makeText(getActivity(), erg.message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The server accepted the change. If the bill's local update also succeeds, the
                // row colour and the totals are refreshed.
                if (bill.completeModifyPICK_FLG(line)) {
                    showBackgroundColor(linearLayout, line);
                    showInfo(null);
                } else {
                    Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                // Always re-enables the list, including after a failure or an exception.
                // setEnablement does nothing when the fragment is detached.
                setEnablement(true);
            }
        }
    }

    /**
     * Holds the most recent bulk task, so that a new confirmation can cancel it before starting
     * another.
     */
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    /**
     * Sets or clears the pick flag on every line of the bill with one server call, using the same
     * request and reply format as the single-line task.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if(bPICK_FLG){
                this.sPICK_FLG="Y";
            }else{
                this.sPICK_FLG="N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
                JSONObject jsonParam = new JSONObject();
                JSONObject d = new JSONObject();
                d.put("sql", sql);
                jsonParam.put("data", d);
                String returnString = HttpClient.invoke(url, jsonParam.toString()); // to URL

                //S or F
                if (returnString!=null && !"".equals(returnString)) {
                    JSONObject jObj = new JSONObject(returnString);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String sMessage = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject erg = new EpbReturnObject();
                    erg.status = status;
                    erg.message = sMessage;
                    erg.object = jObj;
                    return erg;
                }else{
                    EpbReturnObject erg = new EpbReturnObject();
                    erg.status = "F";
                    erg.message = "No get return value";
                    return erg;
                }
            }catch(Throwable t){
                String msg = t.getMessage();
                EpbReturnObject erg = new EpbReturnObject();
                erg.status = "F";
                erg.message = msg;
                return erg;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject erg) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When detached, success is still applied to the bill, and no dialog is shown
                // because there is no activity to host it.
                if (getActivity() == null) {
                    if ("S".equals(erg.status))
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    return;
                }

                String sInformation = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);

                if (!"S".equals(erg.status)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(sInformation)
                            .setMessage(erg.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }else {
                    // notifyDataSetChanged makes every visible row rebind, so all checkboxes and
                    // colours follow the new flags. showInfo then refreshes the totals.
                    if (bill.completeModifyAllPICK_FLG(sPICK_FLG)) {
                        adapter.notifyDataSetChanged();

                        showInfo(null);

                        String sMessage = getString(R.string.string_success);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(sInformation)
                                .setMessage(sMessage)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();

                    } else {
                        String sMessage = getString(R.string.string_message_save_failure);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(sInformation)
                                .setMessage(sMessage)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);
            }
        }
    }

    /**
     * loading true shows the loading text and progress bar and hides the no-data text, and false
     * does the reverse. Each view is null-checked, so a layout without one of them still works.
     */
    private void adjustEmptyView(View rootView, boolean loading) {

        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        View progressBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Looks the list up through the activity, because the task callbacks have no view reference,
     * and returns early when the fragment is detached.
     */
    private void setEnablement(boolean bEnable){
        if (getActivity() == null) return;
        ListView listView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(bEnable);
    }

    /**
     * Creates the adapter on first use. This can happen in onCreate on recreation, where the
     * adapter constructor's getActivity call already has an attached activity.
     */
    private EpbDataAdapter getAdapter() {
        if (null != adapter) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    /**
     * Binds rows through ArrayAdapter with txtSTK_ID as the text field. The base getView writes
     * the item's toString there, and this getView then overwrites it with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.jhenjhuanbatchdo_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);
            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);

            showBackgroundColor(linearLayout, line);

            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // By the time the click listener runs, isChecked already reports the new state. The
            // click cancels the previous single-line task and sends the new flag.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();

                    if (null != modifyPICK_FLGAsyncTask) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtBATCH = (TextView) view.findViewById(R.id.txtBATCH);

            txtPLU_ID.setText(line.sPLU_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            // setChecked does not fire the click listener, so binding a row never starts a server
            // call.
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            // Builds one text line per detail: the four batch ids and the detail quantity,
            // separated by spaces. With two details, the second line is joined to the first with
            // "\r\n". A line with no details gets empty text.
            String sBatch = "";
            for (int i =0; i < line.m_Line_Dtl_List.size(); i++){
                HH7_LINE_DTL dtl = line.fDetail_Get2(i);
                if (i==0) {
                    sBatch += dtl.sBATCH_ID1 + " " + dtl.sBATCH_ID2 + " " + dtl.sBATCH_ID3 + " " + dtl.sBATCH_ID4 + " " + dtl.dSTK_QTY;
                }else{
                    sBatch += "\r\n" + dtl.sBATCH_ID1 + " " + dtl.sBATCH_ID2 + " " + dtl.sBATCH_ID3 + " " + dtl.sBATCH_ID4 + " " + dtl.dSTK_QTY;

                }
            }
            txtBATCH.setText(sBatch);

            return view;
        }

        /**
         * Copies the adapter items, in order, into a new ArrayList so they can be stored in the
         * Bundle as a Serializable list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                HH7_LINE obj = getItem(i);
                epDataList.add(obj);
            }
            return epDataList;
        }
    }

    /**
     * "N" paints the row white. Any other flag value compares dSTK_QTY with dSRC_STK_QTY. Example:
     * a picked line with quantity 3 against a source quantity of 5 turns yellow, and 5 against 5
     * turns green.
     */
    private void showBackgroundColor(LinearLayout linearLayout,HH7_LINE line) {
        if("N".equals(line.sPICK_FLG)){
            linearLayout.setBackgroundColor(Color.WHITE);
        }else {
            if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)!=0) {
                linearLayout.setBackgroundColor(Color.YELLOW);
            }else{
                linearLayout.setBackgroundColor(Color.GREEN);
            }
        }
    }

    /**
     * Callback the host activity must implement. onButtonPressed passes a Uri to it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
