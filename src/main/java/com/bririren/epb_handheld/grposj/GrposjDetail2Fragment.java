/*
 * Shows the lines of one bill in a list where each line's pick flag can be set or cleared, one row
 * at a time through its checkbox or all rows at once through two buttons. Every change is first
 * sent to the server as SQL text that the bill builds, and is committed to the local bill only
 * when the server answers with status "S". newInstance hands over the bill, its line list and the
 * application object directly. After the framework recreates the fragment, onCreate rebuilds them
 * from the arguments bundle and the activity. Adapter contents and an initialized flag go through
 * the saved-instance bundle, so onCreateView fills the list from the bill only once.
 */
package com.bririren.epb_handheld.grposj;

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
 * Fragment that is also its own button listener and list item listener. Its host activity must
 * implement OnFragmentInteractionListener.
 */
public class GrposjDetail2Fragment extends Fragment implements  View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "bill";
    private OnFragmentInteractionListener mListener;
    /**
     * Becomes true once the adapter has been filled from EpbDataList, or when a saved state says
     * so. It stops onCreateView from refilling the list, which would discard restored rows.
     */
    private boolean blockInitialized = false;
    /**
     * Same list object as the bill's m_Line_List, so both names refer to one collection.
     */
    private List<HH7_LINE> EpbDataList;
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    private HH7_MAS bill;
    /**
     * At most one single-line task and one all-lines task are tracked; a new request cancels the
     * tracked one first.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

    /**
     * Sets the bill both in the arguments bundle and in the fields. The fields do not survive
     * recreation, so onCreate treats a null bill as "rebuilt by the framework" and reads the
     * arguments instead.
     */
    public static GrposjDetail2Fragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        GrposjDetail2Fragment fragment = new GrposjDetail2Fragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why no
     * state is passed in here.
     */
    public GrposjDetail2Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when newInstance did not run on this instance. The application object then
        // comes from the activity, which is already attached when onCreate runs.
        if (bill == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            EpbDataList = bill.m_Line_List;
        }
        // Restores the rows saved by onSaveInstanceState into the adapter. It also restores
        // blockInitialized, so onCreateView keeps these rows instead of reloading EpbDataList.
        if (savedInstanceState != null) {
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.grposj_fragment_detail2,container,false);
        Button btnCheckAll= (Button)v.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button)v.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The mass check buttons, like each row checkbox in getView, are usable only when the
        // pickFlg setting is on.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        // Passes the inflated view, because it is not yet attached to the activity and an
        // activity-level lookup would not find the label.
        showInfo(v);
        ListView lv = (ListView) v.findViewById(R.id.dataFragmentListView);
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        lv.setEmptyView(v.findViewById(R.id.dataFragmentListEmptyView));
        // First display: the adapter is loaded from the bill's lines and the empty view is put in
        // its loading state. On later views the empty view shows the no-data text instead. The
        // empty view only appears when the adapter has no rows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(v, true);
        } else {
            adjustEmptyView(v, false);
        }
        return v;
    }

    /**
     * Writes "picked/total" into the index label, for example iPICK_ITEM_TOTAL 3 with 10 lines
     * gives "3/10". A null view means the layout is already attached, so the label is found
     * through the activity; the tasks use this form after a change.
     */
    private void showInfo(View v) {
        TextView tINDEX = v != null ? (TextView) v.findViewById(R.id.lblINDEX) : (TextView) getActivity().findViewById(R.id.lblINDEX);
        tINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores an ArrayList copy of the adapter rows, because the bundle needs a Serializable
        // list.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the uri to the host activity only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException if the hosting context does not implement the interaction
     * interface.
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
     * Check all and uncheck all both go through a confirmation dialog before any request is sent.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    }

    /**
     * Pops the activity's fragment back stack, leaving this detail view.
     */
    private void back(){
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Asks for confirmation, then on yes starts an all-lines task for the chosen flag. Any earlier
     * all-lines task is cancelled with interruption; a cancelled AsyncTask calls onCancelled
     * rather than onPostExecute, so only the newest task commits to the bill.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        String message = bPICK_FLG ? getString(R.string.string_message_want_check_all) : getString(R.string.string_message_want_uncheck_all);
        String title = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        AlertDialog d = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
                        dialog.dismiss();
                    }
                }).create();
        d.show();
    }

    /**
     * Lazily creates the adapter. onCreate may need it before any view exists, and this keeps a
     * single instance across view re-creations.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    /**
     * With loading true, the loading text and progress bar are shown and the no-data text is
     * hidden; with false it is the reverse. Each view is null-checked, so a layout missing any of
     * them still works.
     */
    private void adjustEmptyView(View v, boolean loading) {
        View noDataTextView = v.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = v.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the list is toggled, not the buttons. A detached fragment has no activity, so the call
     * does nothing then.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) return;
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);
    }

    /**
     * Only "N" gives white; "Y", any other value and null all give green.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {

        if ("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else {
            linearLayout.setBackgroundColor(Color.GREEN);
        }
    }
    /**
     * Row adapter built on a layout whose txtNAME view is the one ArrayAdapter fills by default.
     * getView then overwrites that text.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.grposj_detail2_line_item, R.id.txtNAME);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when given, so every listener and value below is
            // set again for the row's current line.
            View v = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);

            final LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, line);

            final TextView txtNAME = (TextView) v.findViewById(R.id.txtNAME);
            final TextView txtSRC_STK_QTY = (TextView) v.findViewById(R.id.txtSRC_STK_QTY);
            final TextView txtUOM_QTY = (TextView) v.findViewById(R.id.txtUOM_QTY);
            final CheckBox chkPICK_FLG = (CheckBox) v.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A new listener is attached on every bind so a recycled row acts on the line it now
            // shows. The click reads the checkbox's new state and sends it to the server. The
            // line's flag changes only after a successful task; the checkbox is reset from
            // sPICK_FLG when the row is next bound.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = chkPICK_FLG.isChecked();
                    // Cancels any earlier single-line request so that only one row change is in
                    // flight.
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, checked);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });

            txtNAME.setText(line.sNAME);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            txtUOM_QTY.setText(line.dUOM_QTY.toString());

            // The checkbox is ticked only for "Y". For example, a null flag shows unticked but
            // with a green background, since showBackgroundColor whitens only "N".
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }

            return v;
        }

        /**
         * Copies the adapter rows in display order into a new ArrayList for the saved-instance
         * bundle.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); ++i) {
                epDataList.add(getItem(i));
            }
            return epDataList;
        }
    }

    /**
     * Sends one line's flag change to the server and, on success, lets the bill commit it and
     * refreshes that row's colour and the index label.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            // The server side works with "Y"/"N" strings, so the boolean is mapped once here.
            sPICK_FLG = bPICK_FLG ? "Y" : "N";
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill produces the SQL for this line; the local flag is changed only later,
                // by completeModifyPICK_FLG.
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);

                // Request body has the form {"data":{"charset":..., "sql":...}}, posted to the
                // server's execute endpoint.
                JSONObject pJSON = new JSONObject();
                JSONObject dataJson = new JSONObject();

                dataJson.put("charset", epbApplication.charset);
                dataJson.put("sql", sql);
                pJSON.put("data", dataJson);

                String returnString = HttpClient.invoke(url, pJSON.toString());
                // A null or empty reply is turned into a failure result carrying the no-network
                // message rather than being parsed.
                if (returnString == null || "".equals(returnString)) {
                    EpbReturnObject obj = new EpbReturnObject();
                    obj.status = "F";
                    String message = getString(R.string.string_message_no_return_network);
                    obj.message = message;
                    return obj;
                }
                JSONObject returnJSON = new JSONObject(returnString);
                // getString on a missing key throws, which the catch below turns into an "F"
                // result.
                String status = EpbFunction.getString(returnJSON.getString("status"));
                String message = EpbFunction.getString(returnJSON.getString("message"));
                EpbReturnObject obj = new EpbReturnObject();
                obj.status = status;
                obj.message = message;
                obj.object = returnJSON;
                return obj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject obj = new EpbReturnObject();
                obj.status = "F";
                obj.message = message;
                return obj;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: shows the shared progress dialog and locks
            // the list so rows cannot be changed mid-request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject obj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached meanwhile, a successful change is still committed
                // to the bill so it matches the server, but no UI is touched.
                if (getActivity() == null) {
                    if ("S".equals(obj.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }
                if ("S".equals(obj.status)) {
                    // completeModifyPICK_FLG reports whether the local commit worked; false gives
                    // a save-failure toast even though the server accepted the change.
                    if (bill.completeModifyPICK_FLG(line)) {
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), obj.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list whatever the outcome.
                setEnablement(true);
            }
        }
    }

    /**
     * Same request protocol as the single-line task, but the bill builds and commits one change
     * for every line. The results are reported through dialogs instead of toasts.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            sPICK_FLG = bPICK_FLG ? "Y" : "N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startModifyAllPICK_FLG takes only the flag; the bill decides which lines the SQL
                // covers.
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject pJSON = new JSONObject();
                JSONObject dataJson = new JSONObject();

                dataJson.put("charset", epbApplication.charset);
                dataJson.put("sql", sql);
                pJSON.put("data", dataJson);

                String returnString = HttpClient.invoke(url, pJSON.toString());
                if (returnString == null || "".equals(returnString)) {
                    EpbReturnObject obj = new EpbReturnObject();
                    obj.status = "F";
                    String message = getString(R.string.string_message_no_return_network);
                    obj.message = message;
                    return obj;
                }
                JSONObject returnJSON = new JSONObject(returnString);
                String status = EpbFunction.getString(returnJSON.getString("status"));
                String message = EpbFunction.getString(returnJSON.getString("message"));
                EpbReturnObject obj = new EpbReturnObject();
                obj.status = status;
                obj.message = message;
                obj.object = returnJSON;
                return obj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject obj = new EpbReturnObject();
                obj.status = "F";
                obj.message = message;
                return obj;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject obj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached, a success is still committed to the bill and the
                // UI is skipped.
                if (getActivity() == null) {
                    if ("S".equals(obj.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }
                if ("S".equals(obj.status)) {
                    if (bill.completeModifyAllPICK_FLG(sPICK_FLG)) {
                        // Rebinds every visible row, so each checkbox and background is reset from
                        // the updated flags.
                        adapter.notifyDataSetChanged();
                        showInfo(null);
                        String message = getString(R.string.string_success);
                        String title = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);
                        // Success is confirmed in a dialog whose OK button only closes it.
                        AlertDialog d = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                        d.show();
                    }
                    else {
                        // The server accepted the change but the bill reported it could not commit
                        // locally.
                        String message = getString(R.string.string_message_save_failure);
                        String title = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);
                        AlertDialog d = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                        d.show();
                    }
                }
                else {
                    // The server's failure message is shown unchanged in the dialog.
                    String message = obj.message;
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    AlertDialog d = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();
                    d.show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Callback the host activity must provide; onAttach enforces it, and onButtonPressed is the
     * only caller here.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
