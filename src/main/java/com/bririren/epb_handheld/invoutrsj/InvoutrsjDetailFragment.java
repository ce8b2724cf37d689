/*
 * Shows the lines of one HH7_MAS bill in a list, lets the user re-sort or filter them, and sends
 * pick-flag and receive-all changes to the server. Two copies of the bill are held: billOri
 * supplies a fresh line list for each sort mode, and bill is a clone whose m_Line_List is set to
 * the list shown, whose totals feed the labels and which builds the SQL. Each change runs in an
 * AsyncTask that gets an SQL string from bill and posts it as JSON to the configured execute
 * endpoint. Only on status "S" is the change applied locally through the matching complete call,
 * after which colors and totals are refreshed. Receive-all first passes a confirmation dialog and
 * an employee login fragment, which reports back through onLoginEmpResult.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import com.bririren.epb_handheld.login.LoginEmpFragment;
import com.bririren.epb_handheld.login.LoginEmpInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The hosting context must implement OnFragmentInteractionListener. This fragment is also the
 * LoginEmpInterface target handed to LoginEmpFragment, so login results come back to it.
 */
public class InvoutrsjDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoginEmpInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys under which onSaveInstanceState stores the adapter's rows and the initialized
     * flag; onCreate reads them back.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String mParam1;
    private String mParam2;
    private EpbDataAdapter adapter;
    /**
     * At most one task of each kind is tracked, and starting a new one cancels the tracked one
     * first.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    private ModifyAllReceiveAsyncTask modifyAllReceiveAsyncTask = null;
    /**
     * Becomes true once the adapter has been filled, either in onCreateView or from saved state,
     * so a later view creation keeps the rows already in the adapter instead of refilling from
     * EpbDataList.
     */
    private boolean blockInitialized = false;
    private OnFragmentInteractionListener mListener;

    /**
     * billOri supplies fresh line lists for every sort and is recalculated after each server
     * change; bill is its clone, holds the currently shown list, builds the SQL for each change
     * and applies it locally.
     */
    private HH7_MAS bill;
    private HH7_MAS billOri;
    private EpbApplication epbApplication;
    /**
     * The line list currently shown; each sort button replaces it and also assigns it as bill's
     * m_Line_List.
     */
    private ArrayList<HH7_LINE> EpbDataList;

    public InvoutrsjDetailFragment() {

    }

    /**
     * The bill goes into the arguments bundle as well as into fields, because fields set here are
     * lost when the system recreates the fragment through the empty constructor, and onCreate then
     * rebuilds them from the bundle. Order matters: the list is taken from billOri and placed on
     * the clone before fCalulate runs on the clone.
     */
    public static InvoutrsjDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS billOri) {
        InvoutrsjDetailFragment fragment = new InvoutrsjDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("BILL", billOri);
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.billOri = billOri;
        fragment.bill = billOri.clone();
        fragment.EpbDataList = fragment.billOri.getSortLineList(HH7_MAS.SORT_NO);
        fragment.bill.m_Line_List = fragment.EpbDataList;
        fragment.bill.fCalulate();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // billOri is non-null only when newInstance filled the fields; after a recreation it is
        // null and the same setup is repeated from the arguments, with the application object
        // taken from the activity.
        if (billOri == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            billOri = (HH7_MAS) getArguments().getSerializable("BILL");
            bill = billOri.clone();
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_NO);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
        }
        // Restored rows replace the adapter contents, and blockInitialized comes back true, so
        // onCreateView keeps them rather than refilling from EpbDataList.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<HH7_LINE> epbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invoutrsj_fragment_detail, container, false);

        Button btnSortOri = (Button) rootView.findViewById(R.id.btnSortOri);
        btnSortOri.setOnClickListener(this);

        Button btnSortAll = (Button) rootView.findViewById(R.id.btnSortAll);
        btnSortAll.setOnClickListener(this);

        Button btnSortNoPick = (Button) rootView.findViewById(R.id.btnSortNoPick);
        btnSortNoPick.setOnClickListener(this);

        Button btnSortPick = (Button) rootView.findViewById(R.id.btnSortPick);
        btnSortPick.setOnClickListener(this);

        Button btnSortPickQty = (Button) rootView.findViewById(R.id.btnSortPickQty);
        btnSortPickQty.setOnClickListener(this);

        Button btnReceiveAll = (Button) rootView.findViewById(R.id.btnReceiveAll);
        btnReceiveAll.setOnClickListener(this);

        Button btnUnReceiveAll = (Button) rootView.findViewById(R.id.btnUnReceiveAll);
        btnUnReceiveAll.setOnClickListener(this);

        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Receive-all and unreceive-all are usable only when the pickFlg setting is on; the
        // per-row checkbox follows the same setting in getView.
        btnReceiveAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnReceiveAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The new view is not attached to the activity yet, so showInfo must search rootView
        // instead of the activity.
        showInfo(rootView);

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // On first creation the adapter is filled from EpbDataList. The adapter outlives the view,
        // so on later view creations it already holds the rows. Both branches pass loading false,
        // so the empty view shows the no-data text rather than the progress bar and loading text.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(rootView, false);
        } else {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    /**
     * Writes two counters: picked against source stock quantity, and picked items against the
     * number of lines in bill's current list. For example, 3 picked of 10 source units and 2 of 5
     * lines give "3/10" and "2/5". A null rootView means the view is already attached, so the
     * labels are found through the activity.
     */
    private void showInfo(View rootView) {
        TextView lblQTYINFO;
        TextView lblINDEX;

        if (rootView != null) {
            lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    /**
     * Saves a copy of the rows the adapter currently shows, which after a sort are in the sorted
     * order, not billOri's order.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Passes the Uri to the host activity if the fragment is attached; it does nothing after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails at attach time rather than later.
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
        // Cleared so no callback can reach an activity this fragment is no longer attached to.
        mListener = null;
    }

    /**
     * The five sort buttons share one sequence: get a new line list from billOri for the chosen
     * mode, make it bill's line list, call fCalulate on bill, reload the adapter, then refresh the
     * labels. showInfo gets null because the view is attached by the time a button can be pressed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnSortOri) {
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_NO);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortAll) {
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_ALL);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortNoPick) {
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_PICK_NO);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortPick) {
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_PICK_YES);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortPickQty) {
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_PICK_YES_QTY);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnReceiveAll) {
            // Receive and unreceive share one path and differ only in the flag that is passed down
            // to the server call.
            modifyAllReceive(true);
        } else if (id == R.id.btnUnReceiveAll) {
            modifyAllReceive(false);
        }
    }

    /**
     * Pops the fragment back stack, which returns to whatever screen was shown before this
     * fragment.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Asks for confirmation, then starts a ModifyAllPICK_FLGAsyncTask with the given flag; No only
     * dismisses. The dialog cannot be cancelled with back or an outside touch, so one of the two
     * buttons must be chosen.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        String msg;

        msg = bPICK_FLG ? this.getString(R.string.string_message_want_check_all) : getString(R.string.string_message_want_uncheck_all);

        String title = this.getString(R.string.string_information);
        String btnOK = this.getString(R.string.string_yes);
        String btnCancel = this.getString(R.string.string_no);

        new AlertDialog.Builder(this.getActivity())
                .setCancelable(false)
                .setTitle(title).setMessage(msg).setIcon(R.drawable.question)
                .setPositiveButton(btnOK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (modifyAllPICK_FLGAsyncTask != null) {
                                    modifyAllPICK_FLGAsyncTask.cancel(true);
                                }
                                modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                                modifyAllPICK_FLGAsyncTask.execute();
                            }
                        }).setNegativeButton(btnCancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Unlike the pick-all path, Yes here does not start the request. It opens the employee login,
     * and the request starts only when that login reports success.
     */
    private void modifyAllReceive(final boolean bPICK_FLG) {
        String msg;
        msg = bPICK_FLG ? this.getString(R.string.string_message_want_receive_all) : getString(R.string.string_message_want_unreceive_all);
        String title = this.getString(R.string.string_information);
        String btnOK = this.getString(R.string.string_yes);
        String btnCancel = this.getString(R.string.string_no);

        new AlertDialog.Builder(this.getActivity())
                .setCancelable(false)
                .setTitle(title).setMessage(msg).setIcon(R.drawable.question)
                .setPositiveButton(btnOK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showEmpLogin(bPICK_FLG);
                            }
                        }).setNegativeButton(btnCancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Replaces this fragment's container with LoginEmpFragment and passes it this fragment as the
     * result target, the process type "RECEIVE_ALL" and the flag. onLoginEmpResult matches on that
     * same string and reads the flag from its bPICK_FLG argument. Adding the transaction to the
     * back stack lets a pop return to this list.
     */
    private void showEmpLogin(Boolean bPICK_FLG) {
        LoginEmpFragment secondFragment = LoginEmpFragment.newInstance(this, epbApplication, "RECEIVE_ALL", bPICK_FLG, false, "", "");
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invoutrsjActivityRelativeLayout, secondFragment, "loginEmpFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Ignores failed logins and every other process type. The string compared here must stay equal
     * to the one passed in showEmpLogin, or the receive request never starts.
     */
    @Override
    public void onLoginEmpResult(String processType, boolean success, boolean bPICK_FLG, boolean value2, String value3, String value4) {
        if (!success) return;
        if ("RECEIVE_ALL".equals(processType)) {
            modifyAllReceiveContinue(bPICK_FLG);
        }
    }

    /**
     * Cancels any receive task still tracked before starting a new one, so only the latest
     * confirmed request stays tracked.
     */
    private void modifyAllReceiveContinue(boolean bPICK_FLG) {
        if (modifyAllReceiveAsyncTask != null)
            modifyAllReceiveAsyncTask.cancel(true);
        modifyAllReceiveAsyncTask = new ModifyAllReceiveAsyncTask(bPICK_FLG);
        modifyAllReceiveAsyncTask.execute();
    }

    /**
     * The adapter is created on first use and kept for the fragment's lifetime, so onCreate can
     * fill it before any view exists and later views reuse it.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * loading true shows the progress bar and loading text and hides the no-data text; false does
     * the reverse. Each of the three views may be missing from the layout and is skipped when
     * absent.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        final View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        final View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        final View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        int visibility = View.GONE;
        if (noDataTextView != null) {
            visibility = loading ? View.GONE : View.VISIBLE;
            noDataTextView.setVisibility(visibility);
        }
        if (loadDataTextView != null) {
            visibility = loading ? View.VISIBLE : View.GONE;
            loadDataTextView.setVisibility(visibility);
        }
        if (loadDataProcessBar != null) {
            visibility = loading ? View.VISIBLE : View.GONE;
            loadDataProcessBar.setVisibility(visibility);
        }
    }

    /**
     * Looks the list up through the activity, so it quietly does nothing when this fragment's list
     * is no longer in the activity's view tree.
     */
    private void setEnablement(boolean enablement) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView == null) {
            return;
        }
        listView.setEnabled(enablement);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Rows use invoutrsj_detail_line_item with txtSTK_ID as the text view that ArrayAdapter fills
     * from each item's toString. getView then overwrites that text with sSTK_ID and fills the
     * other fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.invoutrsj_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when one is given, so the color, every field, the
            // checkbox state and its listener must be set on each call, or a row would keep a
            // previous item's data.
            View view = super.getView(position, convertView, parent);
            final HH7_LINE items = getItem(position);
            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);

            showBackgroundColor(linearLayout, items);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            // The checkbox can be toggled only when the pickFlg setting is on, matching the
            // enablement of the receive-all buttons.
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // The listener is replaced on every bind and captures this row's item and layout, so a
            // click on a recycled view acts on the item it currently shows. isChecked already
            // reports the new state after the click, and that state becomes the flag sent to the
            // server.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, items, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });

            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtCHANGE_QTY = (TextView) view.findViewById(R.id.txtCHANGE_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(items.sSTK_ID);
            txtNAME.setText(items.sNAME);


            // Only an exact "Y" checks the box; "N", null or any other value leaves it unchecked.
            if ("Y".equals(items.sPICK_FLG))
                chkPICK_FLG.setChecked(true);
            else
                chkPICK_FLG.setChecked(false);

            // These quantities must be non-null, because toString on a null value would throw
            // while the row is bound.
            txtUOM_QTY.setText(items.dUOM_QTY.toString());
            txtCHANGE_QTY.setText(items.dCHANGE_QTY.toString());
            // The unit label is a fixed string and does not depend on the item.
            txtUOM.setText("件");
            txtSTK_QTY.setText(items.dSTK_QTY.toString());
            txtUOM_ID.setText(items.sUOM_ID);
            txtSRC_STK_QTY.setText(items.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Copies the adapter's rows in display order into a new ArrayList, which is Serializable
         * and can be stored in the saved-state bundle.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * White for a line whose flag is exactly "N". Otherwise the line is yellow when stock quantity
     * differs from source stock quantity and green when they match. For example, a picked line
     * with dSTK_QTY 3 and dSRC_STK_QTY 5 turns yellow, and one with 5 and 5 turns green. A null
     * flag is not "N", so such a line is colored by quantity.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE items) {
        if ("N".equals(items.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else {
            if (items.dSTK_QTY.compareTo(items.dSRC_STK_QTY) != 0) {
                linearLayout.setBackgroundColor(Color.YELLOW);
            } else {
                linearLayout.setBackgroundColor(Color.GREEN);
            }
        }
    }

    /**
     * Sends one line's pick-flag change. bill.startModifyPICK_FLG builds the SQL on the background
     * thread, and completeModifyPICK_FLG applies the change locally only after the server answers
     * "S".
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {
            // Turns the checkbox state into the "Y"/"N" form that sPICK_FLG is compared against
            // elsewhere in this class.
            this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The body is {"data":{"charset":..., "sql":...}}, posted to m_url with "execute"
                // appended directly, so m_url must end where that word can follow it.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);

                JSONObject jo = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);

                jo.put("data", jsonData);

                String json = jo.toString();

                String s = HttpClient.invoke(url, json);

                // A null or empty reply is not parsed; it becomes status "F" with the no-network
                // message.
                if (null == s || "".equals(s)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                }

                JSONObject returnJson = new JSONObject(s);
                // getString throws when "status" or "message" is missing, and the catch below
                // turns that into an "F" result carrying the exception message.
                String status = returnJson.getString("status");
                String message = returnJson.getString("message");

                status = EpbFunction.getString(status);
                message = EpbFunction.getString(message);

                EpbReturnObject object = new EpbReturnObject();
                object.status = status;
                object.message = message;
                object.object = returnJson;

                return object;
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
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

                String status = result.status;

                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isSuccess = bill.completeModifyPICK_FLG(line);
                billOri.fCalulate();

                if (isSuccess) {
                    showBackgroundColor(linearLayout, line);
                    showInfo(null);
                } else {
                    String msg = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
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
     * Same request flow as the single-line task, applied to all lines through
     * startModifyAllPICK_FLG and completeModifyAllPICK_FLG. Outcomes are reported in dialogs
     * instead of toasts.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject jo = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);

                jo.put("data", jsonData);

                String json = jo.toString();

                String s = HttpClient.invoke(url, json);

                if (null == s || "".equals(s)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                }

                JSONObject returnJson = new JSONObject(s);
                String status = returnJson.getString("status");
                String message = returnJson.getString("message");

                status = EpbFunction.getString(status);
                message = EpbFunction.getString(message);

                EpbReturnObject object = new EpbReturnObject();
                object.status = status;
                object.message = message;
                object.object = returnJson;

                return object;
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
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

                String status = result.status;

                // A non-"S" status leaves bill unchanged and shows the server's message. The OK
                // listener is empty because the dialog closes by itself when its button is
                // pressed.
                if (!"S".equals(status)) {
                    String title = getString(R.string.string_information);
                    String message = result.message;
                    String btnOK = getString(R.string.string_ok);
                    new AlertDialog.Builder(InvoutrsjDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                    return;
                }

                // bill is updated first and billOri is then recalculated, in the same order as the
                // single-line task.
                boolean isSuccess = bill.completeModifyAllPICK_FLG(sPICK_FLG);
                billOri.fCalulate();

                if (isSuccess) {
                    // notifyDataSetChanged redraws every visible row from the current line
                    // objects, so colors and checkboxes are rebuilt through getView rather than
                    // patched row by row.
                    adapter.notifyDataSetChanged();
                    showInfo(null);

                    String msg = getString(R.string.string_success);
                    String title = getString(R.string.string_information);
                    String btnOK = getString(R.string.string_ok);

                    new AlertDialog.Builder(InvoutrsjDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                } else {
                    String msg = getString(R.string.string_message_save_failure);
                    String title = getString(R.string.string_information);
                    String btnOK = getString(R.string.string_ok);

                    new AlertDialog.Builder(InvoutrsjDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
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
     * Reached only after a successful employee login. It uses startModifyAllReceive and
     * completeModifyAllReceive but otherwise has the same request, result and dialog handling as
     * ModifyAllPICK_FLGAsyncTask.
     */
    private class ModifyAllReceiveAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllReceiveAsyncTask(boolean bPICK_FLG) {
            this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Same endpoint and JSON body as the other tasks; only the SQL source differs.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyAllReceive(sPICK_FLG);

                JSONObject jo = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);

                jo.put("data", jsonData);

                String json = jo.toString();

                String s = HttpClient.invoke(url, json);

                // An empty or null reply is reported as status "F" with the no-network message and
                // is not parsed.
                if (null == s || "".equals(s)) {
                    EpbReturnObject object = new EpbReturnObject();
                    object.status = "F";
                    object.message = getString(R.string.string_message_no_return_network);
                    return object;
                }

                JSONObject returnJson = new JSONObject(s);
                String status = returnJson.getString("status");
                String message = returnJson.getString("message");

                status = EpbFunction.getString(status);
                message = EpbFunction.getString(message);

                EpbReturnObject object = new EpbReturnObject();
                object.status = status;
                object.message = message;
                object.object = returnJson;

                return object;
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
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

                String status = result.status;

                // A non-"S" status leaves bill unchanged and shows the server's message in a
                // dialog.
                if (!"S".equals(status)) {
                    String title = getString(R.string.string_information);
                    String message = result.message;
                    String btnOK = getString(R.string.string_ok);
                    new AlertDialog.Builder(InvoutrsjDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                    return;
                }

                // bill is updated first and billOri is then recalculated; only a true result
                // refreshes the rows and totals.
                boolean isSuccess = bill.completeModifyAllReceive(sPICK_FLG);
                billOri.fCalulate();

                if (isSuccess) {
                    adapter.notifyDataSetChanged();
                    showInfo(null);

                    String msg = getString(R.string.string_success);
                    String title = getString(R.string.string_information);
                    String btnOK = getString(R.string.string_ok);

                    new AlertDialog.Builder(InvoutrsjDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                } else {
                    String msg = getString(R.string.string_message_save_failure);
                    String title = getString(R.string.string_information);
                    String btnOK = getString(R.string.string_ok);

                    new AlertDialog.Builder(InvoutrsjDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs even after the early return on failure, so a failed request never leaves
                // the list disabled.
                setEnablement(true);
            }
        }
    }

    /**
     * The host activity must implement this. onAttach rejects any other context, and
     * onButtonPressed is the only caller in this class.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
