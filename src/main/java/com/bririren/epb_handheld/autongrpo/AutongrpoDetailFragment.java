/*
 * Shows the lines of one bill in a list and lets the user set or clear each line's pick flag,
 * either one line at a time or all at once. newInstance hands over the application and the bill.
 * onCreateView fills the adapter from the bill's line list once, and instance state carries the
 * adapter rows and that once-only flag across recreation. Each change runs as an AsyncTask: the
 * bill supplies the string sent as "sql", the task posts it to the server's execute endpoint, and
 * only a reply with status "S" makes the bill apply the change locally before rows and totals are
 * redrawn. While a request runs, a progress dialog shows and the list is disabled.
 */
package com.bririren.epb_handheld.autongrpo;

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
 * Listens both to its own buttons and to row clicks; row clicks do nothing, so pick changes come
 * only through each row's checkbox or the two bulk buttons.
 */
public class AutongrpoDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Key under which the bill is kept in the arguments, so onCreate can read it back after the
     * system recreates the fragment.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * The bill whose lines are shown; it produces each update request, applies confirmed changes,
     * and supplies the header totals.
     */
    private HH7_MAS bill;

    private EpbDataAdapter adapter;
    /**
     * Set only by newInstance; after recreation it stays null and the adapter is refilled from
     * saved state instead.
     */
    private List<HH7_LINE> EpbDataList;

    private OnFragmentInteractionListener mListener;
    /**
     * True once the adapter has been filled from EpbDataList; it is saved with instance state so a
     * rebuilt view does not refill the adapter.
     */
    private boolean blockInitialized = false;
    /**
     * At most one task of each kind is tracked; starting a new one cancels the previous one, and a
     * cancelled AsyncTask skips onPostExecute.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    private EpbApplication epbApplication;
    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AutongrpoDetailFragment.
     */
    public static AutongrpoDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        // The bill goes into the arguments so it survives recreation, while the application and
        // line list are set on fields directly and are lost then; onCreate restores what it needs.
        AutongrpoDetailFragment fragment = new AutongrpoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    public AutongrpoDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation: the values set by newInstance are gone, so the application comes
        // from the activity, the bill from the arguments and the rows from the saved list.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            @SuppressWarnings("unchecked")
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                // Clearing first keeps rows from being doubled if the adapter already holds items.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.autongrpo_fragment_detail, container, false);
        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // Both bulk buttons follow the pickFlg setting, as the row checkboxes do in getView.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        showInfo(view);
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // The first view creation copies the bill's lines into the adapter; later ones, after
        // returning from the back stack or after recreation, keep what the adapter already holds,
        // since EpbDataList may be null then.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Called with false in both branches, so the empty view shows the no-data text and
            // hides the loading text and bar; it is only visible when the adapter has no rows.
            adjustEmptyView(view, false);
        }else{
            adjustEmptyView(view, false);
        }
        return view;
    }

    /**
     * Writes two totals to the header: picked quantity over source quantity, and picked items over
     * line count, e.g. "7/10" and "3/12". With a null view the labels are looked up in the
     * activity, which is how the async tasks refresh the header after a change.
     */
    private void showInfo(View view){
        TextView lblQtyInfo;
        TextView lblIndex;
        if(view != null) {
            lblQtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) view.findViewById(R.id.lblINDEX);
        }else{
            lblQtyInfo = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        lblQtyInfo.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
        lblIndex.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's rows are saved rather than EpbDataList, because after recreation the rows
        // live only in the adapter.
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
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onClick(View view) {
        // Only the three buttons wired in onCreateView are handled; any other id is ignored.
        int id = view.getId();
        if(id == R.id.btnBack) {
            back();
        }else if(id == R.id.btnCheckAll){
            modifyAllPICK_FLG(true);
        }else if(id == R.id.btnUnCheckAll){
            modifyAllPICK_FLG(false);
        }
    }

    private void back(){
        // Pops the back stack, returning to whatever fragment was shown before this one.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Asks for confirmation first, and only the Yes button starts the bulk task; true means set
     * every line and false means clear every line.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG){
        String sMessage = (bPICK_FLG) ? getString(R.string.string_message_want_check_all) : getString(R.string.string_message_want_uncheck_all);
        String sTitle = getString(R.string.string_information);
        String Yes = getString(R.string.string_yes);
        String No = getString(R.string.string_no);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A bulk request still running is cancelled so its result cannot be
                        // applied after the new one.
                        if (modifyAllPICK_FLGAsyncTask != null) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        alertDialog.show();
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
     * Creates the adapter lazily. onCreate may call this before onCreateView, and both must share
     * one instance so the restored rows are the ones shown. The adapter constructor uses
     * getActivity, so this must run while the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if(adapter != null) {
            return adapter;
        }else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    /**
     * Switches the empty view between a loading state, which shows the loading text and bar, and a
     * no-data state, which shows the no-data text. Each child is checked for null, so a layout
     * missing one of them still works.
     */
    private void adjustEmptyView(View myFragmentView, boolean isLoading) {
        View noDataTextView = myFragmentView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = myFragmentView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = myFragmentView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Disables the list during a request so no other checkbox can start another one. It reads the
     * list from the activity and does nothing once the fragment is detached.
     */
    private void setEnablement(boolean bEnable) {
        if (getActivity() == null) return;
        ((ListView) getActivity().findViewById(R.id.dataFragmentListView)).setEnabled(bEnable);
    }

    /**
     * Colors a row by its pick state: white when the flag is "N"; otherwise green when stock
     * quantity equals source quantity and yellow when they differ. For example, flag "Y" with 3
     * against 5 gives yellow. Any flag other than "N", including null, takes the colored branch.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line){
        if ("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        }else{
            if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)!=0){
                linearLayout.setBackgroundColor(Color.YELLOW);
            }else {
                linearLayout.setBackgroundColor(Color.GREEN);
            }
        }
    }


    /**
     * Row layout whose txtSTK_ID is the text view ArrayAdapter fills by default; getView then
     * overwrites every field from the line.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.autongrpo_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Super handles view recycling and sets txtSTK_ID from the item's toString; that text
            // is replaced below.
            View returnView = super.getView(i, view, viewGroup);
            final HH7_LINE line = getItem(i);
            final LinearLayout linearLayout = (LinearLayout) returnView.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, line);
            TextView txtPLU_ID = (TextView) returnView.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) returnView.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) returnView.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) returnView.findViewById(R.id.chkPICK_FLG);
            // Checkboxes are locked when the pickFlg setting is off, matching the bulk buttons.
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A fresh listener is set on every bind, because a recycled view would otherwise keep
            // the listener for the line it showed before. By the time this runs the click has
            // already toggled the box, so isChecked gives the requested value.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtUOM_QTY = (TextView) returnView.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView) returnView.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = (TextView) returnView.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) returnView.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) returnView.findViewById(R.id.txtSRC_STK_QTY);
            txtPLU_ID.setText(line.sPLU_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            // Anything but "Y", including null, shows unchecked.
            if("Y".equals(line.sPICK_FLG)){
                chkPICK_FLG.setChecked(true);
            }else{
                chkPICK_FLG.setChecked(false);
            }
            txtUOM_QTY.setText(line.dUOM_QTY.toString());
            txtUOM.setText(line.sUOM);
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            return returnView;
        }

        /**
         * Copies the current rows into an ArrayList, a Serializable type that the Bundle can
         * store.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> appItemList = new ArrayList<>();
            for (int index = 0; index < getCount(); index++) {
                appItemList.add(getItem(index));
            }
            return appItemList;
        }
    }

    /**
     * Updates one line's pick flag on the server and, on success, in the bill and on that line's
     * row.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;
        private final String sPICK_FLG;
        private final LinearLayout linearLayout;

        /**
         * The boolean becomes the "Y" or "N" code that the bill and the row coloring work with.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            if(bPICK_FLG) {
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(this.line, sPICK_FLG);
                String output = null;
                JSONObject requestJSONObject = new JSONObject();
                JSONObject params = new JSONObject();
                params.put("sql", sql);
                requestJSONObject.put("data", params);
                output = HttpClient.invoke(url, requestJSONObject.toString());
                if (output != null && !"".equals(output)) {
                    JSONObject jsonObj = new JSONObject(output);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = "No get return value";
                    return returnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, showing progress and locking the list.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is detached, a success still updates the bill so local data
                // matches the server, but no view is touched.
                if (getActivity() == null) {
                    if ("S".equals(returnObj.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }
                if (!"S".equals(returnObj.status)) {
                    Toast.makeText(getActivity(), returnObj.message, Toast.LENGTH_LONG).show();
                } else {
                    // A false result from the bill is reported to the user even though the server
                    // accepted the change.
                    if(bill.completeModifyPICK_FLG(line)) {
                        // Only this row is recolored; the header totals are then re-read from the
                        // bill.
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    }else{
                        Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // The dialog is dismissed again in case the exception came before or from the
                // first dismiss call.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the detached early return, where setEnablement
                // simply does nothing.
                setEnablement(true);
            }
        }
    }

    /**
     * Sets or clears the pick flag of every line on the server and, on success, in the bill, then
     * redraws the whole list.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if(bPICK_FLG) {
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill supplies one string covering all lines for the requested flag.
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
                String output = null;
                JSONObject requestJSONObject = new JSONObject();
                JSONObject params = new JSONObject();
                params.put("sql", sql);
                requestJSONObject.put("data", params);
                output = HttpClient.invoke(url, requestJSONObject.toString());
                if (output != null && !"".equals(output)) {
                    JSONObject jsonObj = new JSONObject(output);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = "No get return value";
                    return returnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Same detached handling as the single-line task: the bill is kept in step with
                // the server and no view is touched.
                if (getActivity() == null) {
                    if ("S".equals(returnObj.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }
                String sInformation = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);
                // Errors here are shown in a dialog, not in a toast as in the single-line task.
                if (!"S".equals(returnObj.status)) {
                    String sErrorMessage = returnObj.message;
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(sInformation)
                            .setMessage(sErrorMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .create();
                    alertDialog.show();
                } else {
                    if(bill.completeModifyAllPICK_FLG(sPICK_FLG)) {
                        // Redraws every visible row so all checkboxes and colors follow the bill's
                        // updated flags.
                        adapter.notifyDataSetChanged();
                        String sSuccess = getString(R.string.string_success);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(sInformation)
                                .setMessage(sSuccess)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .create();
                        alertDialog.show();
                        showInfo(null);
                    }else{
                        // Reached when the server accepted the change but the bill reported that
                        // it could not apply it locally.
                        String sSaveFailure = getString(R.string.string_message_save_failure);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(sInformation)
                                .setMessage(sSaveFailure)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .create();
                        alertDialog.show();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // The list is re-enabled whether the request succeeded, failed or threw.
                setEnablement(true);
            }
        }
    }
}
