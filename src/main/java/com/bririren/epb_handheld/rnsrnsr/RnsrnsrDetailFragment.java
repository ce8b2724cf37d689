/*
 * Shows the lines of one HH7_MAS bill in a list and lets the user set each line's PICK_FLG, or all
 * lines' flags at once, through the server. newInstance hands over the application and the bill.
 * onCreateView loads the bill's line list into a lazily built adapter, and rows are coloured by
 * flag and quantity. A row checkbox starts ModifyPICK_FLGAsyncTask; the check/uncheck-all buttons
 * ask for confirmation and then start ModifyAllPICK_FLGAsyncTask. Both tasks post SQL built by the
 * bill to the "execute" endpoint, block the list while running, and apply the change to the bill
 * only when the reply status is "S".
 */
package com.bririren.epb_handheld.rnsrnsr;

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
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RnsrnsrDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RnsrnsrDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RnsrnsrDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Keys for the saved-instance bundle; KEY_BILL is instead used in the arguments bundle so the
     * bill survives recreation.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * Becomes true once the adapter has been filled from EpbDataList, and is saved with the state
     * so a recreated view does not reload the list.
     */
    private boolean blockInitialized = false;

    /**
     * Set only in newInstance to the bill's own m_Line_List, so it is null after the fragment is
     * recreated by the system.
     */
    private List<HH7_LINE> EpbDataList;

    private OnFragmentInteractionListener mListener;
    
    /**
     * Built on first use by getAdapter; read directly by the bulk task to redraw every row.
     */
    private EpbDataAdapter adapter;

    /**
     * Master record whose start methods build the SQL and whose complete methods apply a confirmed
     * flag change locally; its totals feed showInfo.
     */
    private HH7_MAS bill;
    private EpbApplication epbApplication;

    /**
     * Latest task of each kind; starting a new request cancels the previous one held here.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RnsrnsrDetailFragment.
     */
    public static RnsrnsrDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        // The bill goes into the arguments so onCreate can read it back after recreation, while
        // the application and line list are plain fields that are lost then.
        RnsrnsrDetailFragment fragment = new RnsrnsrDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    public RnsrnsrDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Runs its body only on recreation, when savedInstanceState is non-null, to rebuild the fields
     * newInstance set directly: the application from the activity, the bill from the arguments,
     * and the rows from the saved list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.epbApplication = (EpbApplication) getActivity().getApplication();
            this.bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            List<HH7_LINE> savedList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedList != null) {
                this.getAdapter().clear();
                this.getAdapter().addAll(savedList);
            }
            // Restoring true here makes onCreateView skip loading from EpbDataList, which is not
            // set on this path.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    /**
     * The pick setting enables the check-all and uncheck-all buttons, and the adapter applies the
     * same setting to each row checkbox.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rnsrnsr_fragment_detail, container, false);
        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        boolean isEnabled = this.epbApplication.m_epbSetting.pickFlg;
        btnCheckAll.setEnabled(isEnabled);
        btnUnCheckAll.setEnabled(isEnabled);

        // The freshly inflated view is passed because it is not yet in the activity's hierarchy,
        // where the null-view lookup would search.
        showInfo(view);

        ListView listView = (ListView)view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First build: fill from the bill's lines and call adjustEmptyView with loading=true,
        // which shows the loading text and bar and hides the no-data text. A rebuilt view keeps
        // its restored items and gets the reverse.
        if (!blockInitialized) {
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            blockInitialized = true;
            this.adjustEmptyView(view, true);
        } else {
            this.adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * Labels read "picked quantity / total quantity" and "picked items / line count", e.g. 3 of 5
     * lines picked gives "3/5". With a null view the labels are found through the activity, as the
     * task callbacks do.
     */
    private void showInfo(View view) {
        TextView lblQTYINFO;
        TextView lblINDEX;
        
        if (view != null) {
            lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView)(this.getActivity()).findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)(this.getActivity()).findViewById(R.id.lblINDEX);
        }

        lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSTK_QTY_TOTAL);
        lblINDEX.setText(this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
    }

    /**
     * Saves a copy of the adapter's current items as an ArrayList, which is serializable, plus the
     * initialization flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement the listener; otherwise attaching throws a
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
     * Row taps do nothing; flag changes come only from each row's checkbox listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btnBack) {
            this.back();
        } else if (viewId == R.id.btnCheckAll) {
            this.modifyAllPICK_FLG(true);
        } else if (viewId == R.id.btnUnCheckAll) {
            this.modifyAllPICK_FLG(false);
        }
    }

    /**
     * Returns by popping the activity's fragment back stack.
     */
    private void back() {
        FragmentManager fm = this.getActivity().getFragmentManager();
        fm.popBackStack();
    }

    /**
     * bPICK_FLG is final so the anonymous Yes listener can capture it; only Yes starts the bulk
     * task, and No just closes the dialog.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        final String message;
        if (bPICK_FLG) {
            message = this.getString(R.string.string_message_want_check_all);
        } else {
            message = this.getString(R.string.string_message_want_uncheck_all);
        }
        final String title = this.getString(R.string.string_information);
        final String textYes = this.getString(R.string.string_yes);
        final String textNo = this.getString(R.string.string_no);

        new AlertDialog.Builder(this.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(textYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 按下Yes之後要做的事情
                        if (modifyAllPICK_FLGAsyncTask != null) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(textNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 按下No之後要做的事情
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Changes one line's flag. It keeps that row's layout so a success can recolour just that row
     * instead of refreshing the whole list.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;
        private final String sPICK_FLG;
        private final LinearLayout linearLayout;

        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            // The boolean becomes "Y" or "N", the values stored in sPICK_FLG and tested by
            // showBackgroundColor and the adapter.
            if (bPICK_FLG) {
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
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);

                JSONObject object = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("sql", sql);
                object.put("data", data);

                String jsonData = object.toString();

                String response = HttpClient.invoke(url, jsonData);
                // A null or empty reply becomes status "F" with a fixed message instead of a parse
                // error.
                if (response != null && !"".equals(response)) {
                    JSONObject responseJson = new JSONObject(response);
                    String status = EpbFunction.getString(responseJson.getString("status"));
                    String message = EpbFunction.getString(responseJson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responseJson;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();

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

        /**
         * If the fragment is detached, a success is still applied to the bill so local state
         * matches the server, but the UI is skipped. If completeModifyPICK_FLG returns false after
         * a server success, the row is left as is and a toast is shown.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) bill.completeModifyPICK_FLG(line);
                    return;
                }
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    if (bill.completeModifyPICK_FLG(line)) {
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    } else {
                        Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // The dialog is dismissed here too because the exception may have come before the
                // first dismissal; the finally block re-enables the list either way.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sets every line's flag with one request, using the same request and reply handling as the
     * single-line task. Results appear in dialogs rather than toasts.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if (bPICK_FLG) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject object = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("sql", sql);
                object.put("data", data);

                String jsonData = object.toString();

                String response = HttpClient.invoke(url, jsonData);
                if (response != null && !"".equals(response)) {
                    JSONObject responseJson = new JSONObject(response);
                    String status = EpbFunction.getString(responseJson.getString("status"));
                    String message = EpbFunction.getString(responseJson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = responseJson;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();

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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    // Detached case: a confirmed change is applied to the bill only, with no
                    // dialogs.
                    if ("S".equals(epbReturnObject.status)) bill.completeModifyAllPICK_FLG(this.sPICK_FLG);
                    return;
                }
                // Strings are read only after the null-activity check, since getString needs the
                // fragment to be attached.
                final String title = getString(R.string.string_information);
                final String OK = getString(R.string.string_ok);

                if (!"S".equals(epbReturnObject.status)) {
                    final String message = epbReturnObject.message;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .create()
                            .show();
                } else {
                    if (bill.completeModifyAllPICK_FLG(this.sPICK_FLG)) {
                        // Every row may have changed, so the whole list is redrawn, which also
                        // recolours each row through getView.
                        adapter.notifyDataSetChanged();
                        showInfo(null);
                        final String message = "Success";

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .create()
                                .show();
                    } else {
                        final String message = "Change Pick Flg error";
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .create()
                                .show();
                    }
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
     * The row layout's txtSTK_ID is the view ArrayAdapter fills with toString, and getView then
     * overwrites it with sSTK_ID. Recycled rows are fully rebound on each call.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.rnsrnsr_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = super.getView(position, convertView, parent);

            final HH7_LINE line = this.getItem(position);

            final LinearLayout linearLayout = (LinearLayout) rowView.findViewById(R.id.linenear);

            showBackgroundColor(linearLayout, line);

            TextView txtPLU_ID = (TextView) rowView.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) rowView.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) rowView.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) rowView.findViewById(R.id.chkPICK_FLG);
            // Row checkboxes follow the same pick setting as the check-all buttons.
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

            // A new listener is set on every bind so a recycled row captures its current line and
            // layout. isChecked already holds the post-click state.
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

            TextView txtSTK_QTY = (TextView) rowView.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) rowView.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) rowView.findViewById(R.id.txtSRC_STK_QTY);

            txtPLU_ID.setText(line.sPLU_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);

            // setChecked does not fire the OnClickListener, so rebinding a row never starts a
            // request.
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }

            // Both quantities must be non-null, here and in showBackgroundColor.
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

            return rowView;
        }

        /**
         * Copies the items in display order; an empty adapter yields an empty list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epbDataList = new ArrayList<>();
            for (int i=0; i<this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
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
     * Looks the list up through the activity and does nothing when detached, so it is safe to call
     * from a task that finishes after detach.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) return;
        ListView listView = (ListView)(this.getActivity()).findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);
    }

    /**
     * Each of the three views is optional, and a missing one is simply skipped.
     */
    private void adjustEmptyView(View view, boolean loading) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The adapter's constructor uses getActivity() as its context, so the first call must happen
     * while the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    /**
     * White when the flag is exactly "N". Otherwise yellow when the quantities differ by compareTo
     * and green when they are equal, so a null flag is coloured like a picked line: flag "Y" with
     * quantities 5 and 3 gives yellow, with 5 and 5 green.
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
