/*
 * Shows the lines of one bill in a list where each row's checkbox sets that line's pick flag, and
 * two buttons set the flag on every line at once. A click on a checkbox or button starts one of
 * two AsyncTasks. Each task asks the bill for an SQL string off the UI thread, posts it to the
 * server's "execute" endpoint and reads back a status. Only when the status is "S" is the matching
 * completeModify method applied to the bill on the UI thread, after which row colours and the
 * totals labels are refreshed. The bill, the adapter and the application object are set by
 * newInstance, or rebuilt in onCreate when the system recreates the fragment; they are shared by
 * the lifecycle methods, the adapter and both tasks.
 */
package com.bririren.epb_handheld.jhenjhuando;

import android.app.Activity;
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
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener} to handle interaction events.
 */
public class JhenJhuanDoDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * KEY_BLOCK_INITIALIZED and KEY_EP_DATA_LIST are keys in the saved-state bundle, while
     * KEY_BILL is the key of the bill in the arguments bundle.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "BILL";
    /**
     * Becomes true after the first fill of the adapter from EpbDataList, so a later onCreateView,
     * or one after a restore, keeps the adapter's current items instead of refilling them.
     */
    private boolean blockInitialized = false;

    private String mParam1;
    private String mParam2;

    /**
     * Master record whose lines fill the list; it supplies the totals shown by showInfo and builds
     * the SQL for each flag change.
     */
    private HH7_MAS bill;
    /**
     * Set only by newInstance, to the bill's own line list, and read only by the first fill in
     * onCreateView.
     */
    private List<HH7_LINE> EpbDataList;
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * At most one task of each kind is tracked; a new click cancels the tracked one first, and a
     * cancelled AsyncTask does not run onPostExecute, so its local completion step is skipped.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

    /**
     * Sends one line's new pick flag to the server and, on success, applies it to the bill and
     * recolours that line's row layout.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        /**
         * The boolean becomes "Y" or "N", the same values that getView and showBackgroundColor
         * test.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            super();
            if (bPICK_FLG) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // "execute" is appended straight to the configured base URL, so the base must
                // already end with its separator; the body sent is {"data":{"sql":...}}.
                String strURL = epbApplication.m_epbSetting.m_url + "execute";
                String sqlString = bill.startModifyPICK_FLG(line, sPICK_FLG);
                JSONObject request = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sqlString);
                request.put("data", data);

                String strReturn = HttpClient.invoke(strURL, request.toString());
                // An empty or null reply is turned into an "F" result, so onPostExecute shows a
                // message instead of parsing nothing.
                if (strReturn == null || "".equals(strReturn)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = "No get return value";
                    return result;
                }
                // getString throws if "status" or "message" is missing; the catch below turns that
                // into an "F" result, and the whole reply is kept in result.object.
                JSONObject json = new JSONObject(strReturn);
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));
                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = json;
                return result;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(JhenJhuanDoDetailFragment.this.getActivity());
            // The list is disabled while the request runs so no other row can be toggled; the
            // finally block in onPostExecute enables it again.
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // With the fragment detached there is no UI to update, but a successful server
                // change is still applied to the bill so the local data matches the server.
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    return;
                }
                // If the bill rejects the local update, the row colour and the totals stay as they
                // were.
                if (!bill.completeModifyPICK_FLG(line)) {
                    Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only this row is recoloured, and showInfo(null) finds the totals labels through
                // the activity; no full list refresh is needed for a single line.
                showBackgroundColor(linearLayout, line);
                showInfo(null);
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a pick-flag change for all lines and reports the outcome in a dialog instead of a
     * toast.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            super();
            if (bPICK_FLG) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String strURL = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds one SQL string covering every line for the given "Y" or "N".
                String sqlString = bill.startModifyAllPICK_FLG(sPICK_FLG);
                JSONObject request = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sqlString);
                request.put("data", data);

                String strReturn = HttpClient.invoke(strURL, request.toString());
                if (strReturn == null || "".equals(strReturn)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = "No get return value";
                    return result;
                }
                JSONObject json = new JSONObject(strReturn);
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));
                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = json;
                return result;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(JhenJhuanDoDetailFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Same rule as the single-line task: when detached, a server success is still
                // applied to the bill and the UI is skipped.
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }
                // The strings are read only after the activity check, because Fragment.getString
                // needs the fragment to be attached.
                String title = getString(R.string.string_information);
                String buttonText = getString(R.string.string_ok);

                // There are three outcomes: a server failure shows the server's message, a local
                // success refreshes every row and the totals, and a local failure after a server
                // success shows the save-failure text.
                if (!"S".equals(result.status)) {
                    String message = result.message;
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(JhenJhuanDoDetailFragment.this.getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(buttonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                            );
                    AlertDialog dialog = errorDialog.create();
                    dialog.show();
                    return;
                }
                if (bill.completeModifyAllPICK_FLG(sPICK_FLG)) {
                    // Every row's flag may have changed, so the adapter is notified and getView
                    // rebinds each visible row's checkbox and colour.
                    adapter.notifyDataSetChanged();
                    String message = getString(R.string.string_success);
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(JhenJhuanDoDetailFragment.this.getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(buttonText,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }
                            );
                    AlertDialog dialog = errorDialog.create();
                    dialog.show();
                    showInfo(null);
                    return;
                }
                // Reached only when the server reported "S" but completeModifyAllPICK_FLG returned
                // false.
                String message = getString(R.string.string_message_save_failure);
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(JhenJhuanDoDetailFragment.this.getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(buttonText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                        );
                AlertDialog dialog = errorDialog.create();
                dialog.show();
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment JhenJhuanDoDetailFragment.
     */
    public static JhenJhuanDoDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS data) {
        // The bill goes into the arguments as a Serializable so it outlives the instance;
        // epbApplication and EpbDataList are plain fields only, so onCreate has to rebuild them
        // after a system recreation.
        JhenJhuanDoDetailFragment fragment = new JhenJhuanDoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, data);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = data;
        fragment.EpbDataList = data.m_Line_List;
        return fragment;
    }

    public JhenJhuanDoDetailFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only after recreation: the application object comes from the activity and the bill from
        // the arguments, the adapter is refilled from the saved list, and the restored flag stops
        // onCreateView from refilling from EpbDataList, which newInstance did not set on this
        // instance.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            @SuppressWarnings("unchecked")
            List<HH7_LINE> epDataList = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false)
                    ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.jhenjhuando_fragment_detail, container, false);

        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The bulk buttons follow the same pickFlg setting that getView uses to enable each row's
        // checkbox.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The freshly inflated view is passed because it is not yet part of the activity's
        // hierarchy, so an activity lookup could not find the labels.
        showInfo(view);
        ListView listView = (ListView)view.findViewById(R.id.dataFragmentListView);
        // Set the adapter
        listView.setAdapter(getAdapter());
        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));


        // The adapter is stored in a field and outlives the view, so after the first fill a
        // recreated view shows the items already held.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            // Both branches show the no-data text and hide the loading text and the progress bar;
            // these are seen only while the list is empty.
            adjustEmptyView(view, false);
        }
        else{
            adjustEmptyView(view, false);
        }


        return view;
    }

    /**
     * Fills two "done/total" labels from the bill; for example picked quantity 3 of source
     * quantity 5 shows "3/5", and 2 picked items out of 4 lines shows "2/4". A null view means the
     * labels are looked up in the activity, which must be attached.
     */
    private void showInfo(View view) {
        TextView qtyInfo;
        TextView index;
        if (view != null) {
            qtyInfo = (TextView)view.findViewById(R.id.lblQTYINFO);
            index = (TextView)view.findViewById(R.id.lblINDEX);
        }
        else{
            qtyInfo = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            index = (TextView)getActivity().findViewById(R.id.lblINDEX);
        }
        qtyInfo.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
        index.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's items are saved as an ArrayList so onCreate can refill the adapter after
        // recreation; this requires HH7_LINE to be serializable.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards a Uri to the host's listener, doing nothing once detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * A host that does not implement OnFragmentInteractionListener fails at attach time with a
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
     * Only the three buttons registered in onCreateView send clicks here; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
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

    /**
     * Pops the activity's fragment back stack, returning to whatever fragment was shown before.
     */
    private void back() {
        JhenJhuanDoDetailFragment.this.getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Asks for confirmation first; only the Yes button starts the bulk task, and the message
     * wording depends on checking versus unchecking.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        String message;
        if (bPICK_FLG) {
            message = getString(R.string.string_message_want_check_all);
        } else {
            message = getString(R.string.string_message_want_uncheck_all);
        }
        String title = getString(R.string.string_information);
        String buttonText1 = getString(R.string.string_yes);
        String buttonText2 = getString(R.string.string_no);

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(buttonText1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tracked bulk task is cancelled before a new one is created
                                // and started.
                                if (modifyAllPICK_FLGAsyncTask != null) {
                                    modifyAllPICK_FLGAsyncTask.cancel(true);
                                }
                                modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                                modifyAllPICK_FLGAsyncTask.execute();
                            }
                        }
                )
                .setNegativeButton(buttonText2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
        AlertDialog dialog = confirmDialog.create();
        dialog.show();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Created lazily because the adapter's constructor needs getActivity(), so the first call must
     * come while the fragment is attached, as in onCreate or onCreateView.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * isLoading true shows the loading text and progress bar and hides the no-data text; false
     * does the reverse. Each view is optional in the layout.
     */
    private void adjustEmptyView(View view, boolean isLoading) {
        View noData = view.findViewById(R.id.noDataTextView);
        if (noData != null) {
            noData.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        View loading = view.findViewById(R.id.loadDataTextView);
        if (loading != null) {
            loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        View progressBar = view.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when detached, which lets the tasks' finally blocks call it safely after the
     * activity is gone.
     */
    private void setEnablement(boolean enable) {
        Activity activity = getActivity();
        if (activity == null) return;
        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }

    /**
     * Any flag other than "N" counts as picked; for example a picked line with dSTK_QTY 2 and
     * dSRC_STK_QTY 5 turns yellow, while equal quantities turn green.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE row) {
        if ("N".equals(row.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else if (row.dSTK_QTY.compareTo(row.dSRC_STK_QTY) != 0) {
            linearLayout.setBackgroundColor(Color.YELLOW);
        } else {
            linearLayout.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * Binds each HH7_LINE to a row layout, sets the row's colour and wires its checkbox to start a
     * single-line update.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and writes the item's toString into
            // txtSTK_ID, which the code below overwrites.
            View view = super.getView(position, convertView, parent);

            final HH7_LINE line = getItem(position);
            // Declared final so the checkbox listener captures this row's layout and this line.
            final LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, line);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A new listener is set on every bind, replacing the one left by whichever item the
            // recycled row showed before; isChecked is read after the click has toggled the box,
            // so it gives the wanted new state.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linenear, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtBATCH_ID2 = (TextView) view.findViewById(R.id.txtBATCH_ID2);
            TextView txtBATCH_ID3 = (TextView) view.findViewById(R.id.txtBATCH_ID3);
            TextView txtBATCH_ID4 = (TextView) view.findViewById(R.id.txtBATCH_ID4);

            txtPLU_ID.setText(line.sPLU_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            // The checked state is reset from the line on every bind because rows are recycled;
            // setChecked does not fire the OnClickListener, so no request is sent here.
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }
            txtUOM_QTY.setText(line.dUOM_QTY.toString());
            txtUOM.setText(line.sUOM);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            txtBATCH_ID1.setText(line.sBATCH_ID1);
            txtBATCH_ID2.setText(line.sBATCH_ID2);
            txtBATCH_ID3.setText(line.sBATCH_ID3);
            txtBATCH_ID4.setText(line.sBATCH_ID4);

            return view;
        }

        /**
         * Copies the adapter's items in display order into a new list for saving state.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            int count = getCount();
            for (int i = 0; i < count; i++) {
                HH7_LINE item = getItem(i);
                epDataList.add(item);
            }
            return epDataList;
        }

        /**
         * getActivity() is passed as the context, so the adapter can only be built while the
         * fragment is attached.
         */
        public EpbDataAdapter() {
            // txtSTK_ID is only the default text view; getView binds all the fields itself.
            super(getActivity(), R.layout.jhenjhuando_detail_line_item, R.id.txtSTK_ID);
        }
    }
}
