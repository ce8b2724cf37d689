/*
 * Shows the lines of one bill in a list and lets the user set the pick flag of a single line with
 * its checkbox, or of every line with the Check All and Uncheck All buttons. Each change is a
 * two-step exchange: the bill builds an SQL statement, a background task posts it to the server's
 * "execute" endpoint, and only on an "S" status does the bill apply the change locally, after
 * which row colours and the picked/total counters are redrawn. Tapping a row hands that line to
 * the bill's fDetail_GetDtl and pops this fragment off the back stack. The fragment must be built
 * with newInstance, which sets the application, bill and line list; after recreation, onCreate
 * recovers the bill from the arguments and the rows from saved state.
 */
package com.bririren.epb_handheld.autonfgrwo;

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
 * Handles the three buttons through onClick and row taps through onItemClick.
 */
public class AutonFgrwoDetailFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed forwards a Uri only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created lazily by getAdapter; holds the rows actually shown, which after recreation come
     * from saved state rather than from EpbDataList.
     */
    private EpbDataAdapter adapter;
    /**
     * When built by newInstance this is the bill's own m_Line_List, copied into the adapter once,
     * on the first onCreateView.
     */
    private List<HH7_LINE> EpbDataList;
    /**
     * Builds the SQL for each flag change, applies confirmed changes, and supplies the totals
     * shown by showInfo.
     */
    private HH7_MAS bill;
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "BILL";
    /**
     * Becomes true once the adapter has been filled from EpbDataList; it is saved and restored so
     * a recreated view does not refill the list from that field.
     */
    private boolean blockInitialized = false;
    /**
     * The most recent task of each kind; starting a new one cancels the previous one first, and a
     * cancelled AsyncTask never reaches onPostExecute, so its local update is skipped.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    /**
     * Source of m_epbSetting, which gives the server base URL and the pickFlg switch that enables
     * editing.
     */
    private EpbApplication epbApplication;

    public AutonFgrwoDetailFragment() {
    }

    /**
     * The bill goes into the arguments as a Serializable so onCreate can recover it after
     * recreation; the direct field assignments below last only for this instance.
     */
    public static AutonFgrwoDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        AutonFgrwoDetailFragment fragment = new AutonFgrwoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Takes the line from the adapter, not from EpbDataList, so it matches what is on screen.
        HH7_LINE item = getAdapter().getItem(position);
        bill.fDetail_GetDtl(item);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the fragment is being restored; a fresh instance keeps the fields set by
        // newInstance.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            List<HH7_LINE> epbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                // The saved rows replace whatever the adapter held, so no row appears twice.
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            // Defaults to false when the key is missing, which would make onCreateView fill the
            // list again from EpbDataList.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autonfgrwo_fragment_detail, container, false);

        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);

        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The pickFlg setting gates both bulk buttons; getView applies the same flag to each row's
        // checkbox.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        showInfo(view);

        ListView dataFragmentListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On the first view the adapter is filled here and the empty view is set to its loading
        // state; later views reuse the rows already in the adapter and show the no-data text
        // instead.
        if (blockInitialized == false) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * Writes two "picked/total" counters: for example dPICK_STK_QTY_TOTAL 3 and dSTK_QTY_TOTAL 10
     * give "3/10", and iPICK_ITEM_TOTAL 2 with five lines gives "2/5". A null view makes it look
     * the labels up through the activity, which is how the async tasks call it.
     */
    private void showInfo(View view) {
        TextView txtQty = null;
        TextView lblINDEX = null;
        if (view != null) {
            txtQty = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        } else {
            txtQty = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        txtQty.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL);
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh ArrayList of the adapter's rows, so the list can be put in the Bundle as a
        // Serializable.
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
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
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

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any other id does nothing.
        switch (view.getId()) {
            case R.id.btnBack: {
                back();
                break;
            }
            case R.id.btnCheckAll: {
                modifyAllPICK_FLG(true);
                break;
            }
            case R.id.btnUnCheckAll: {
                modifyAllPICK_FLG(false);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Pops this fragment off the activity's back stack; the Back button and a row tap both end
     * here.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Asks for confirmation first; only the Yes button starts the bulk task, and No just closes
     * the dialog.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        String message = null;
        if (bPICK_FLG == true) {
            message = getString(R.string.string_message_want_check_all);
        } else {
            message = getString(R.string.string_message_want_uncheck_all);
        }
        String positiveButton = getString(R.string.string_yes);
        String negativeButton = getString(R.string.string_no);
        String title = getString(R.string.string_information);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancels any earlier bulk task so at most one result is applied to the
                        // bill.
                        if (modifyAllPICK_FLGAsyncTask != null) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Sends a single line's flag change and keeps that row's layout so only that row is recoloured
     * on success.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        /**
         * Converts the checkbox state to "Y" or "N", the values that getView and
         * showBackgroundColor compare against.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            if (bPICK_FLG == true) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint is the configured base URL with "execute" appended.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill's start step builds the statement; its completeModifyPICK_FLG step runs
                // only after the server reports success.
                String sqlStatement = bill.startModifyPICK_FLG(line, sPICK_FLG);
                // The request body has the form {"data":{"sql":"..."}}.
                JSONObject jsonTop = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sqlStatement);
                jsonTop.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonTop.toString());

                // A null or empty reply becomes an "F" result without any parsing.
                if ((null == response) || ("".equals(response))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                // "status" and "message" are required keys; if either is missing, getString throws
                // and the catch below turns that into an "F" result.
                JSONObject jsonObject = new JSONObject(response);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog and disables the list so no other row can be changed while
            // the request is in flight.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment has been detached, a successful change is still applied to the
                // bill so it matches the server, but all UI work is skipped.
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }
                if ("S".equals(result.status)) {
                    // The bill may refuse the local update even after server success; that case is
                    // reported with a toast.
                    boolean bModifyPICK_FLGComplete = bill.completeModifyPICK_FLG(line);
                    if (bModifyPICK_FLGComplete == true) {
                        // Recolours only the affected row and refreshes the counters instead of
                        // redrawing the whole list.
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    } else {
                        Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Dismisses the progress dialog again in case the exception was thrown before the
                // first dismissal.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list on every path, including the early return; setEnablement
                // itself does nothing when no activity is attached.
                setEnablement(true);
            }
        }
    }

    /**
     * Uses the same request protocol as the single-line task but changes every line, and reports
     * the outcome in a dialog instead of a toast.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if (bPICK_FLG == true) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds one statement covering all lines; completeModifyAllPICK_FLG
                // applies the same flag locally on success.
                String sqlStatement = bill.startModifyAllPICK_FLG(sPICK_FLG);
                JSONObject jsonTop = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sqlStatement);
                jsonTop.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonTop.toString());

                if ((null == response) || ("".equals(response))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                JSONObject jsonObject = new JSONObject(response);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // As in the single-line task, a detached fragment still applies a successful
                // change to the bill and skips all dialogs.
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }
                String title = getString(R.string.string_information);
                String positiveButtonLabel = getString(R.string.string_ok);
                if ("S".equals(result.status)) {
                    boolean bModifyAllPICK_FLGComplete = bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    if (bModifyAllPICK_FLGComplete == true) {
                        // Every row may have changed, so the whole adapter is refreshed, and
                        // getView recolours each row as it is bound again.
                        adapter.notifyDataSetChanged();
                        showInfo(null);
                        String successMessage = getString(R.string.string_success);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(successMessage)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .create();
                        alertDialog.show();
                    } else {
                        // The server accepted the change but the bill's local apply failed, so a
                        // save-failure message is shown instead of success.
                        String message = getString(R.string.string_message_save_failure);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .create();
                        alertDialog.show();
                    }
                } else {
                    // The server's own message, or the exception text from doInBackground, is
                    // shown unchanged.
                    String message = result.message;
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Creates the adapter lazily because onCreate may need it to restore rows before onCreateView
     * runs.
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
     * Binds each line to its row layout; the base ArrayAdapter puts the item's toString into
     * txtSTK_ID, and getView then overwrites that text.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            super(AutonFgrwoDetailFragment.this.getActivity(), R.layout.autonfgrwo_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates a new row or reuses convertView, so every view in the row
            // must be reset here.
            View view = super.getView(position, convertView, parent);

            final HH7_LINE line = getItem(position);
            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            AutonFgrwoDetailFragment.this.showBackgroundColor(linearLayout, line);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // The listener is replaced on each bind so a recycled row's checkbox sends the line it
            // now shows. When onClick runs the checkbox has already toggled, so isChecked returns
            // the requested new state, while the line's own flag changes only after the server
            // confirms.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtSTKQTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOMID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRCSTKQTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            // Any value other than "Y", null included, leaves the box unchecked.
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }
            txtSTKQTY.setText(line.dSTK_QTY.toString());
            txtUOMID.setText(line.sUOM_ID);
            txtSRCSTKQTY.setText(line.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Copies the adapter's rows in display order into a new list, which onSaveInstanceState
         * stores.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> lines = new ArrayList<>();
            int count = getCount();
            for (int i = 0; i < count; i++) {
                lines.add(getItem(i));
            }
            return lines;
        }
    }

    /**
     * Each of the three views is optional in the layout. isLoading true shows the loading text and
     * progress bar and hides the no-data text, and false does the reverse.
     */
    private void adjustEmptyView(View view, boolean isLoading) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity because the async tasks hold no view reference; it does
     * nothing once the fragment is detached.
     */
    private void setEnablement(boolean bEnablement) {
        if (getActivity() == null) return;
        ListView dataFragmentListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(bEnablement);
    }

    /**
     * Flag "N" gives white. Any other flag compares the two quantities: with flag "Y", dSTK_QTY 4
     * against dSRC_STK_QTY 5 gives yellow, and 5 against 5 gives green.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {
        if ("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
            linearLayout.setBackgroundColor(Color.YELLOW);
        } else {
            linearLayout.setBackgroundColor(Color.GREEN);
        }
    }
}
