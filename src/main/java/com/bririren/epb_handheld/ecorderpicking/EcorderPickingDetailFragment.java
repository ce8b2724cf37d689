/*
 * Lists the lines of one e-order picking bill and lets the user mark lines picked or unpicked, one
 * at a time through a row checkbox or all at once through confirmed Check All and Uncheck All
 * buttons. Each change is sent to the server by an AsyncTask that posts the statement the bill
 * builds to the settings URL plus "execute". Only a reply with status "S" leads to the bill's
 * complete method being called, after which row colours and the totals labels are refreshed.
 * newInstance supplies the bill, its lines and the application object, and the adapter rows and
 * blockInitialized flag are what survive recreation.
 */
package com.bririren.epb_handheld.ecorderpicking;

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
 * {@link EcorderPickingDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EcorderPickingDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EcorderPickingDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys for the adapter rows and the blockInitialized flag, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private EpbApplication epbApplication;
    /**
     * The bill whose lines are listed. Its totals feed showInfo, its start methods build each
     * server statement, and its complete methods are called after a successful reply and return
     * whether the change was accepted.
     */
    private HH7_MAS bill;
    /**
     * Set only by newInstance, to the bill's own m_Line_List and not a copy, so the adapter rows
     * and the bill refer to the same line objects. onCreate never sets it.
     */
    private List<HH7_LINE> EpbDataList;

    private String mParam1;
    private String mParam2;

    /**
     * Becomes true once the adapter has been filled from EpbDataList. It is saved and restored so
     * that a recreated view keeps the restored rows instead of reloading them.
     */
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;
    /**
     * At most one task of each kind is tracked. Starting a new one cancels the previous one, and a
     * cancelled AsyncTask does not run onPostExecute, so only the newest result is applied.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

    private OnFragmentInteractionListener mListener;

    public EcorderPickingDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EcorderPickingDetailFragment.
     */
    public static EcorderPickingDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        // Only the bill goes into the arguments bundle, as a Serializable. The application and
        // line list are plain fields, so they are lost when the system recreates the fragment;
        // onCreate then rebuilds the application and bill from the activity and the arguments.
        EcorderPickingDetailFragment fragment = new EcorderPickingDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation. The application is taken from the activity, the bill is read
        // back from the arguments, and the rows come from the saved list. getAdapter builds the
        // adapter here if needed, which relies on the fragment already being attached.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            List<HH7_LINE> restoredData = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (restoredData != null) {
                getAdapter().clear();
                getAdapter().addAll(restoredData);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ecorderpicking_fragment_detail, container, false);

        Button btnCheckAll = (Button) view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button) view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The bulk buttons, like every row checkbox in the adapter, are enabled only when the
        // pickFlg setting is on.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        //顯示資訊
        showInfo(view);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // When the adapter has no rows the list shows this empty view, and adjustEmptyView chooses
        // which parts of it are visible.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view creation EpbDataList is copied into the adapter. On a restored
        // instance blockInitialized is already true and the rows came from onCreate, so the unset
        // EpbDataList is never read.
        if (!blockInitialized) {
            //第一次進來時刷新畫面
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            // Both branches pass false, so the empty view shows the no-data text and hides the
            // loading text and progress bar.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * With a view, the labels are found in the freshly inflated layout before it is attached. With
     * null, as the async tasks pass it, they are looked up through the activity, where the
     * fragment's view is already attached.
     */
    private void showInfo(View view) {
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;

        if (view != null) {
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        // Shows picked quantity over source quantity and iPICK_ITEM_TOTAL over the number of
        // lines; for example, totals of 3 and 5 display as "3/5".
        lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
        lblINDEX.setText(this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The rows are copied into an ArrayList so they can be stored in the bundle as a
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
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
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
        switch (v.getId()) {
            case R.id.btnBack:
                this.back();
                break;
            case R.id.btnCheckAll:
                this.modifyAllPICK_FLG(true);
                break;
            case R.id.btnUnCheckAll:
                this.modifyAllPICK_FLG(false);
                break;
        }
    }

    /**
     * Pops the activity's fragment back stack, returning to whatever fragment lies beneath this
     * one.
     */
    private void back() {
        //回查詢畫面
        getActivity().getFragmentManager().popBackStack();
    }

    //修改全部的PICK_FLG
    private void modifyAllPICK_FLG(boolean bPICK_FLG) {
        // A final copy that the anonymous dialog listener below can capture.
        final boolean bkPICK_FLG = bPICK_FLG;

        String DialogMessage = bPICK_FLG ? getString(R.string.string_message_want_check_all) :
                getString(R.string.string_message_want_uncheck_all);
        String DialogTitle = getString(R.string.string_information);
        String YES = getString(R.string.string_yes);
        String NO = getString(R.string.string_no);

        // Nothing reaches the server until the user confirms. Yes cancels any running bulk task
        // and starts a new one for the chosen flag; No only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(DialogTitle)
                .setMessage(DialogMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //呼叫修改的方法
                        if (modifyAllPICK_FLGAsyncTask != null) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }

                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bkPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * Lazily creates the single adapter so that onCreate (on restore) and onCreateView share it.
     * The adapter needs an attached activity for its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        adapter = new EpbDataAdapter();
        return adapter;
    }

    private void adjustEmptyView(View view, boolean isFilterDataProcessing) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isFilterDataProcessing ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isFilterDataProcessing ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isFilterDataProcessing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Disables the whole list while a task runs so rows cannot be toggled mid-request. The list is
     * found through the activity, and the step is skipped if the list is absent.
     */
    private void setEnablement(boolean bEnabled) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView == null) {
            return;
        }

        listView.setEnabled(bEnabled);
    }

    /**
     * Rows flagged "N" are white. Any other flag counts as picked: yellow when dSTK_QTY and
     * dSRC_STK_QTY compare unequal (for example 3 against 5), green when they compare equal.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE epbData) {
        //未點選為白色
        if ("N".equals(epbData.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else {
            //數量不相等為黃色
            //數量相等為綠色
            if (epbData.dSTK_QTY.compareTo((epbData.dSRC_STK_QTY)) != 0) {
                linearLayout.setBackgroundColor(Color.YELLOW);
            } else {
                linearLayout.setBackgroundColor(Color.GREEN);
            }
        }
    }

    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        //修改全部PICK_FLG的非同步
        private final String sPICK_FLG;

        /**
         * true maps to "Y" and false to "N", the flag values that the rows and colours test.
         */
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
                // The request body is {"data":{"charset":..., "sql":...}}, where sql holds the
                // statement the bill builds for the chosen flag.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String str = bill.startModifyEcorderPickAllReceive(this.sPICK_FLG);

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", str);
                json.put("data", data);
                String strJson = HttpClient.invoke(url, json.toString());

                // A null or empty reply becomes a failure result carrying the no-network message,
                // rather than being parsed.
                if (strJson == null || "".equals(strJson)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                JSONObject object = new JSONObject(strJson);

                // JSONObject.getString throws if status or message is missing. That lands in the
                // catch below as a failure carrying the parser's message.
                String result = object.getString("status");
                String message = object.getString("message");

                result = EpbFunction.getString(result);
                message = EpbFunction.getString(message);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = result;
                epbReturnObject.message = message;
                epbReturnObject.object = object;

                return epbReturnObject;
            } catch (Throwable e) {
                String errorMsg = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: shows the progress dialog and locks the
            // list.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // The finally block re-enables the list on every path, including the early returns and
            // the catch.
            try {
                //移除進度條
                ProgressDialogUtil.dismissProgressDialog();
                // Only status "S" counts as success. Anything else, including the "F" results
                // built in doInBackground, shows the returned message in a dialog without calling
                // the bill's complete method.
                if (!"S".equals(epbReturnObject.status)) {
                    //顯示異常的訊息
                    String message = epbReturnObject.message;
                    String DialogTitle = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(DialogTitle)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();

                    alertDialog.show();
                    return;
                }

                // After server success the bill's complete method is called with the flag. A true
                // result refreshes every row through notifyDataSetChanged, updates the totals and
                // shows "Success"; false reports a save failure.
                if (bill.completeEcorderPickModifyAllReceive(sPICK_FLG)) {
                    //成功，通知adapter刷新資料
                    adapter.notifyDataSetChanged();
                    showInfo(null);

                    String message = "Success";
                    String DialogTitle = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(DialogTitle)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();

                    alertDialog.show();

                    return;
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    String DialogTitle = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(DialogTitle)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();

                    alertDialog.show();
                    return;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                //顯示異常的訊息
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                return;
            } finally {
                //設定為可用
                setEnablement(true);
            }
        }
    }

    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        //修改單筆PICK_FLG的非同步
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        /**
         * Keeps the row's layout and line so the result recolours exactly that row. The flag comes
         * from the checkbox state at click time.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout ll, HH7_LINE line, boolean bPICK_FLG) {
            if (bPICK_FLG) {
                this.sPICK_FLG = "Y";
            } else {
                this.sPICK_FLG = "N";
            }

            this.line = line;
            this.linearLayout = ll;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // Same request shape as the bulk task, but the statement the bill builds targets
                // this single line.
                String str = bill.startModifyPICK_FLG(this.line, this.sPICK_FLG);

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", str);
                json.put("data", data);
                String strJson = HttpClient.invoke(url, json.toString());

                if (strJson == null || "".equals(strJson)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                JSONObject object = new JSONObject(strJson);

                String result = object.getString("status");
                String message = object.getString("message");

                result = EpbFunction.getString(result);
                message = EpbFunction.getString(message);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = result;
                epbReturnObject.message = message;
                epbReturnObject.object = object;

                return epbReturnObject;
            } catch (Throwable e) {
                String errorMsg = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMsg;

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
            // If the fragment was detached while the request ran, only the progress dialog is
            // closed, and no toast or recolouring is attempted without an activity.
            if (getActivity() == null) {
                ProgressDialogUtil.dismissProgressDialog();
                return;
            }
            try {
                //移除進度條
                ProgressDialogUtil.dismissProgressDialog();
                // A reply other than "S" is shown as a toast, and the bill's complete method is
                // not called.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    return;
                }

                // On success only this row's background and the totals labels are refreshed, not
                // the whole list.
                if (bill.completeModifyPICK_FLG(this.line)) {
                    //呼叫show顏色的方法
                    showBackgroundColor(this.linearLayout, this.line);
                    showInfo(null);
                    return;
                } else {
                    String errorMsg = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            } finally {
                //設定為可用
                setEnablement(true);
            }
        }
    }

    /**
     * Binds each HH7_LINE to a row showing its colour, checkbox and quantities. A checkbox click
     * is what starts a single-line server update.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles the row and writes the item's toString into
            // txtSTK_ID, which is overwritten with sSTK_ID below.
            View view = super.getView(position, convertView, parent);

            final HH7_LINE epbData = getItem(position);

            //設定基本變色顯示
            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, epbData);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            //設定是否為可以編輯
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A new listener is attached on every bind and captures this row's layout and line, so
            // a recycled view always updates the item it currently shows.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read after the click has already toggled the box, so this is the new state
                    // the user chose.
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();

                    //執行修改的方法
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }

                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, epbData, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);

            // setChecked does not fire the OnClickListener, so binding the stored flag never sends
            // a request. Any value other than "Y" shows as unchecked.
            if ("Y".equals(epbData.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }
            txtUOM_QTY.setText(epbData.dUOM_QTY.toString());
            txtUOM.setText(epbData.sUOM);
            txtSRC_STK_QTY.setText(epbData.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Copies the current rows into a new ArrayList for onSaveInstanceState; an empty adapter
         * yields an empty list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                epDataList.add(getItem(i));
            }

            return epDataList;
        }

        public EpbDataAdapter() {
            // Uses getActivity() as the context, so the adapter can be built only once the
            // fragment is attached.
            super(getActivity(), R.layout.ecorderpicking_detail_line_item, R.id.txtSTK_ID);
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
}
