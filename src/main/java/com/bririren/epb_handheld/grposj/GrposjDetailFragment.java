/*
 * Shows the lines of one HH7_MAS bill in a list, lets the user re-sort or filter them, and sends
 * pick and receive changes to a server. newInstance, or onCreate after the framework recreates the
 * fragment, clones billOri into bill and replaces bill's m_Line_List with a list from
 * billOri.getSortLineList. The adapter displays that same list, and showInfo prints bill's totals.
 * The sort buttons rebuild the list in the same way. Row checkboxes and the receive buttons start
 * AsyncTasks: each asks bill for SQL, posts it as JSON to the configured url plus "execute", and
 * on status "S" calls bill's matching complete method before refreshing colours, rows and totals.
 */
package com.bririren.epb_handheld.grposj;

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
 * Serves as the single click listener for every button, routed by id in onClick, and as the list's
 * item listener. State lives in the billOri/bill pair, the adapter and three task fields. The bill
 * is also read off the main thread, when each task's doInBackground asks it for SQL.
 */
public class GrposjDetailFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Keys for the saved-state bundle; KEY_BILL is the key for the arguments bundle.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_BILL = "billOri";

    /**
     * The bill as passed in. Every sort takes its lines from here, and every successful task calls
     * fCalulate on it.
     */
    private HH7_MAS billOri;
    /**
     * Clone of billOri. Its m_Line_List is swapped for whichever list is currently shown, and it
     * builds the SQL for requests and applies their results.
     */
    private HH7_MAS bill;

    /**
     * Holds the list last returned by billOri.getSortLineList. The same object is set as
     * bill.m_Line_List, and its items are copied into the adapter.
     */
    private ArrayList<HH7_LINE> EpbDataList;
    private EpbDataAdapter adapter;

    /**
     * Becomes true once the adapter has been filled from EpbDataList. It is saved and restored, so
     * a recreated view keeps the restored rows instead of reloading.
     */
    private boolean blockInitialized = false;


    /**
     * Each field keeps the latest task of its kind, so starting a new task first cancels the
     * previous one. A cancelled AsyncTask does not reach onPostExecute.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    private ModifyAllReceiveAsyncTask modifyAllReceiveAsyncTask = null;


    private String mParam1;
    private String mParam2;

    /**
     * Source of the server url, the charset sent with each request, and the pickFlg setting that
     * enables picking controls.
     */
    private EpbApplication epbApplication;


    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;


    public GrposjDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Puts billOri into the arguments so onCreate can rebuild everything when the framework
     * recreates the fragment through the empty constructor. It also sets the fields directly, so a
     * new fragment needs no bundle read.
     */
    public static GrposjDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS billOri) {
        GrposjDetailFragment fragment = new GrposjDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, billOri);
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;

        fragment.billOri = billOri;

        // work on a copy of the original bill
        fragment.bill = fragment.billOri.clone();

        // The list is drawn from billOri in SORT_NO order and then set on the clone, so the
        // adapter and bill work on one list object.
        fragment.EpbDataList = fragment.billOri.getSortLineList(HH7_MAS.SORT_NO);

        fragment.bill.m_Line_List = fragment.EpbDataList;

        // fCalulate is called only after m_Line_List has been replaced; onCreate and every sort
        // branch in onClick keep the same order.
        fragment.bill.fCalulate();

        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // billOri is null only when the framework, not newInstance, created this instance. In that
        // case the same setup is redone from the arguments bundle and the activity's application
        // object.
        if (billOri == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            billOri = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            bill = billOri.clone();
            bill.m_Line_List = EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_NO);
            bill.fCalulate();
        }

        // On recreation the adapter is refilled with the saved rows in their shown order.
        // blockInitialized is restored so onCreateView does not replace those rows with
        // EpbDataList.
        if (savedInstanceState != null) {
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

     /**
      * Wires every button to onClick, fills the labels and attaches the shared adapter. The
      * adapter outlives the view, so a view created later shows the rows the adapter already
      * holds.
      */
     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         View view = inflater.inflate(R.layout.grposj_fragment_detail, container, false);

         Button btnSortOri =  (Button)view.findViewById(R.id.btnSortOri);
         btnSortOri.setOnClickListener(this);
         Button btnSortAll =  (Button)view.findViewById(R.id.btnSortAll);
         btnSortAll.setOnClickListener(this);
         Button btnSortNoPick =  (Button)view.findViewById(R.id.btnSortNoPick);
         btnSortNoPick.setOnClickListener(this);
         Button btnSortPick =  (Button)view.findViewById(R.id.btnSortPick);
         btnSortPick.setOnClickListener(this);
         Button btnSortPickQty =  (Button)view.findViewById(R.id.btnSortPickQty);
         btnSortPickQty.setOnClickListener(this);

         Button btnReceiveAll =  (Button)view.findViewById(R.id.btnReceiveAll);
         btnReceiveAll.setOnClickListener(this);
         Button btnUnReceiveAll =  (Button)view.findViewById(R.id.btnUnReceiveAll);
         btnUnReceiveAll.setOnClickListener(this);

         Button btnBack =  (Button)view.findViewById(R.id.btnBack);
         btnBack.setOnClickListener(this);

         // Receive-all and unreceive-all are usable only when the pickFlg setting is true; the row
         // checkboxes follow the same setting in getView.
         btnReceiveAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
         btnUnReceiveAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

         // Passes the freshly inflated view because it is not yet attached to the activity, where
         // showInfo(null) would look up the labels.
         showInfo(view);
         ListView list = (ListView) view.findViewById(R.id.dataFragmentListView);
         list.setAdapter(getAdapter());
         list.setOnItemClickListener(this);
         // The list shows the empty view whenever the adapter has no rows, for example when a
         // filter matches no line.
         list.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
         // First view only: load the current list. Later views leave the adapter as it is,
         // including rows restored in onCreate.
         if ( ! blockInitialized) {
             getAdapter().clear();
             getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {

            adjustEmptyView(view, false);
        }

         return view;

    }

    private void adjustEmptyView(View view, boolean isInitializing) {
    }

    /**
     * Writes two progress labels from bill's fields. With a null view it finds the labels through
     * the activity, which only works once this fragment's view is on screen.
     */
    private void showInfo(View view){

        TextView lblQTYINFO = null;
        TextView lblINDEX = null;

        if(view != null){

            lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);

        }else{

            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
        }

        // Picked stock total over source stock total; totals of 12 and 20 read "12/20".
        lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
        // Picked item count over the number of lines in the current list, so the denominator
        // follows the active filter: 3 picked of 5 shown lines reads "3/5".
        lblINDEX.setText(this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());

    }


    /**
     * Saves the adapter's rows rather than EpbDataList, so the rows in view are what comes back
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);

    }

    /**
     * Forwards a uri to the host activity if one is attached; does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails immediately with a RuntimeException when the host activity does not implement
     * OnFragmentInteractionListener.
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
        // Drops the reference so the fragment does not keep the detached activity.
        super.onDetach();
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * The five sort buttons follow one pattern: take a new list from billOri with a sort constant,
     * make it bill's line list, call fCalulate, replace the adapter contents and refresh the
     * labels. The receive buttons only open a confirmation dialog; nothing is sent until the user
     * taps yes.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if ( id == R.id.btnBack) {

            back();

        }else if ( id == R.id.btnSortOri) {

            // Each sort starts from billOri's lines, not from the list currently shown, so filters
            // do not stack.
            EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_NO);
            this.bill.m_Line_List = EpbDataList;
            this.bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            // The view is already on screen here, so the labels are found through the activity.
            showInfo(null);

            return;

        }else if ( id == R.id.btnSortAll) {

            EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_ALL);

            this.bill.m_Line_List = EpbDataList;
            this.bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            showInfo(null);

            return;

        }else if ( id == R.id.btnSortNoPick) {

            EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_PICK_NO);
            this.bill.m_Line_List = EpbDataList;
            this.bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            showInfo(null);

            return;

        }else if ( id == R.id.btnSortPick) {

            EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_PICK_YES);
            this.bill.m_Line_List = EpbDataList;
            this.bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            showInfo(null);

            return;

        }else if ( id == R.id.btnSortPickQty) {

            EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_PICK_YES_QTY);
            this.bill.m_Line_List = EpbDataList;
            this.bill.fCalulate();
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            showInfo(null);

            return;

        } else if ( id == R.id.btnReceiveAll) {

            // true asks to mark everything received and false to undo it; the task sends these as
            // "Y" and "N".
            modifyAllReceive(true);
            return;

        } else if ( id == R.id.btnUnReceiveAll) {

            modifyAllReceive(false);
            return;

        }

    }

    /**
     * Pops the activity's fragment back stack, returning to the screen that was shown before this
     * fragment's transaction.
     */
    private void back() {

        getActivity().getFragmentManager().popBackStack();

    }

    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {

        String strMsg = bPICK_FLG?getString(R.string.string_message_want_check_all):getString(R.string.string_message_want_uncheck_all);
        String strInformation = getString(R.string.string_information);
        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(strInformation)
                .setMessage(strMsg).setIcon(R.drawable.question)
                .setPositiveButton(strYes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {

                                if (modifyAllPICK_FLGAsyncTask != null) {
                                    modifyAllPICK_FLGAsyncTask.cancel(true);
                                }
                                modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                                modifyAllPICK_FLGAsyncTask.execute();
                            }
                        })
                .setNegativeButton(strNo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                dialog.dismiss();
                            }
                        }).create().show();

    }


    /**
     * Asks for confirmation first. On yes, any running receive task is cancelled and a new one
     * starts with the chosen flag; on no, the dialog is simply dismissed.
     */
    private void modifyAllReceive(final boolean bPICK_FLG) {

        String strMsg = bPICK_FLG?getString(R.string.string_message_want_receive_all):getString(R.string.string_message_want_unreceive_all);
        String strInformation = getString(R.string.string_information);
        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(strInformation)
                .setMessage(strMsg).setIcon(R.drawable.question)
                .setPositiveButton(strYes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {

                                // Cancelling the old task keeps its onPostExecute from applying a
                                // result after the newer request.
                                if (modifyAllReceiveAsyncTask != null) {
                                    modifyAllReceiveAsyncTask.cancel(true);
                                }
                                modifyAllReceiveAsyncTask = new ModifyAllReceiveAsyncTask(bPICK_FLG);
                                modifyAllReceiveAsyncTask.execute();
                            }
                        })
                .setNegativeButton(strNo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                dialog.dismiss();
                            }
                        }).create().show();

    }

    /**
     * Created on first use and reused for the fragment's lifetime. This is what lets onCreate fill
     * it before any view exists.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * Disables the list while a request runs so rows cannot be toggled in the meantime. It returns
     * quietly when detached, because the list is found through the activity.
     */
    private void setEnablement(boolean newValue) {
        if (getActivity() == null) return;
        ListView listView = ((ListView) getActivity().findViewById(R.id.dataFragmentListView));
        listView.setEnabled(newValue);

    }

    /**
     * The base ArrayAdapter inflates grposj_detail_line_item, reuses convertView when given, and
     * writes the item's toString into txtSTK_ID. This override then sets every field, including
     * txtSTK_ID, from the line.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.grposj_detail_line_item, R.id.txtSTK_ID);

        }
        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {

            final View view = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);

            // The row's layout is captured so its colour can be set now and later by the row's own
            // pick task.
            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout,line);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);

            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            // When pickFlg is off the checkbox still shows the state but cannot be clicked.
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // The listener is set again on every bind, so a recycled row view acts on the line it
            // currently shows. It is a click listener, so the setChecked calls below do not
            // trigger a request.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Read after the click has already toggled the box, so this is the state the
                    // user asked for.
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();

                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    // The row layout, line and new state go to the task so that it can recolour
                    // only this row on success.
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout,line,bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();

                }
            });

            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtCHANGE_QTY = (TextView) view.findViewById(R.id.txtCHANGE_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);

            //Y or N
            if("Y".equals(line.sPICK_FLG)){
                // Reached only for the exact string "Y"; "N", null or any other value leaves the
                // box unchecked.
                chkPICK_FLG.setChecked(true);
            }else{
                chkPICK_FLG.setChecked(false);
            }


            // Each quantity is printed with its own toString, so every line needs non-null
            // quantities to bind.
            txtUOM_QTY.setText(line.dUOM_QTY.toString());
            txtCHANGE_QTY.setText(line.dCHANGE_QTY.toString());
            txtUOM.setText("件");
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

            return view;

        }




        /**
         * Copies the adapter's items in display order into a new ArrayList. An empty adapter gives
         * an empty list, which onCreate restores as no rows.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> list = new ArrayList<HH7_LINE>();
            for (int i=0, ii=getCount(); i<ii; i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }


    /**
     * Colours a row by its pick state. Exactly "N" gives white; any other value, including null,
     * falls through to the quantity check.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {

        //Y or N
        if("N".equals(line.sPICK_FLG)){

            //白
            linearLayout.setBackgroundColor(Color.WHITE);

        }else{

            // compareTo decides the colour: picked 5 against source 5 gives green, picked 3
            // against source 5 gives yellow.
            if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0){

                //黄色
                linearLayout.setBackgroundColor(Color.YELLOW);
            }else{

                //緑色
                linearLayout.setBackgroundColor(Color.GREEN);
            }

        }

    }



    /**
     * Sends the SQL that bill.startModifyAllReceive builds for the flag. Only after a status of
     * "S" does it call bill.completeModifyAllReceive with the same flag, then refresh the list and
     * labels.
     */
    private class ModifyAllReceiveAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;

        private ModifyAllReceiveAsyncTask(boolean bPICK_FLG) {

            // Maps the boolean to the "Y"/"N" form used for pick flags throughout this file.
            if(bPICK_FLG){
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }

        }

        @Override protected EpbReturnObject doInBackground(Void... params) {

            try {

                // Every request in this file goes to the same "execute" endpoint under the
                // configured url.
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyAllReceive(sPICK_FLG);

                // Request body has the shape {"data":{"charset":...,"sql":...}}.
                JSONObject jsonObject = new JSONObject();

                JSONObject data = new JSONObject();

                data.put("charset", epbApplication.charset);

                data.put("sql", sql);

                jsonObject.put("data", data);

                String result = HttpClient.invoke(url, jsonObject.toString());

                // A null or empty reply is turned into a network failure here, before any JSON
                // parsing is tried.
                if (result == null || "".equals(result)) {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;

                }

                // The reply must be a JSON object with "status" and "message". getString throws on
                // a missing key, and the catch below turns that into an "F" result.
                JSONObject status = new JSONObject(result);

                String return_status = EpbFunction.getString(status.getString("status"));
                String return_message = EpbFunction.getString(status.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = return_status;
                epbReturnObject.message = return_message;
                epbReturnObject.object = status;

                return epbReturnObject;

            }catch (Throwable e){

                // Every failure, errors included, becomes an "F" result carrying the exception's
                // message (which may be null), so onPostExecute never receives null.
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;

            }

        }

        /**
         * Runs on the main thread before the request: shows the progress dialog and locks the
         * list.
         */
        @Override protected void onPreExecute() {

            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);

        }

        /**
         * Runs on the main thread. The progress dialog is dismissed first, so it closes on every
         * path below.
         */
        @Override protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                ProgressDialogUtil.dismissProgressDialog();
                // Detached fragment: a successful server change is still applied to the bill, but
                // no view or dialog is touched.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.completeModifyAllReceive(sPICK_FLG);
                        billOri.fCalulate();
                    }
                    return;
                }

                // Any status other than "S" shows the message from the reply or exception; bill is
                // left unchanged.
                if (!"S".equals(epbReturnObject.status)) {

                    String strInfo = getString(R.string.string_information);
                    String strMsg = epbReturnObject.message;
                    String strOk = getString(R.string.string_ok);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(strInfo)
                            .setMessage(strMsg).setIcon(R.drawable.info)
                            .setPositiveButton(strOk,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    }).create().show();

                } else {


                    // The boolean returned by completeModifyAllReceive chooses between the success
                    // and save-failure dialogs; billOri is recalculated either way.
                    boolean flg = bill.completeModifyAllReceive(sPICK_FLG);

                    billOri.fCalulate();

                    if(flg){

                        // A full refresh is used because the change can affect any number of rows;
                        // adapter is already set, since getAdapter ran during onCreateView.
                        adapter.notifyDataSetChanged();
                        showInfo(null);


                        String strMsg = getString(R.string.string_success);
                        String strInfo = getString(R.string.string_information);
                        String strOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strInfo)
                                .setMessage(strMsg).setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create().show();


                    }else{

                        String strMsg = getString(R.string.string_message_save_failure);
                        String strInfo = getString(R.string.string_information);
                        String strOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strInfo)
                                .setMessage(strMsg).setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create().show();

                    }



                }

            } catch (final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list on every outcome, including the early return for a detached
                // fragment, where setEnablement does nothing.
                setEnablement(true);
            }
        }
    }



    /**
     * Same request and result flow as ModifyAllReceiveAsyncTask, but the SQL and local update come
     * from bill.startModifyAllPICK_FLG and bill.completeModifyAllPICK_FLG.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {

            if(bPICK_FLG){
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }

        }

        @Override protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "execute";

                // SQL for the whole bill, built on the background thread from bill's current
                // state.
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject jsonObject = new JSONObject();

                JSONObject data = new JSONObject();

                data.put("charset", epbApplication.charset);

                data.put("sql", sql);

                jsonObject.put("data", data);

                String result = HttpClient.invoke(url, jsonObject.toString());

                // No reply at all is reported as a network failure rather than a parse error.
                if (result == null || "".equals(result)) {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;

                }

                JSONObject status = new JSONObject(result);

                String return_status = EpbFunction.getString(status.getString("status"));
                String return_message = EpbFunction.getString(status.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = return_status;
                epbReturnObject.message = return_message;
                epbReturnObject.object = status;

                return epbReturnObject;

            }catch (Throwable e){

                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;

            }

        }

        @Override protected void onPreExecute() {

            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);

        }

        @Override protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                ProgressDialogUtil.dismissProgressDialog();
                // Detached fragment: apply a successful change to the bill without touching any
                // view.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                        billOri.fCalulate();
                    }
                    return;
                }

                if (!"S".equals(epbReturnObject.status)) {

                    String strInfo = getString(R.string.string_information);
                    String strMsg = epbReturnObject.message;
                    String strOk = getString(R.string.string_ok);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(strInfo)
                            .setMessage(strMsg).setIcon(R.drawable.info)
                            .setPositiveButton(strOk,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    }).create().show();

                } else {


                    // A false return shows the save-failure dialog even though the server answered
                    // "S".
                    boolean flg = bill.completeModifyAllPICK_FLG(sPICK_FLG);

                    billOri.fCalulate();

                    if(flg){

                        adapter.notifyDataSetChanged();
                        showInfo(null);


                        String strMsg = getString(R.string.string_success);
                        String strInfo = getString(R.string.string_information);
                        String strOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strInfo)
                                .setMessage(strMsg).setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create().show();


                    }else{

                        String strMsg = getString(R.string.string_message_save_failure);
                        String strInfo = getString(R.string.string_information);
                        String strOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strInfo)
                                .setMessage(strMsg).setIcon(R.drawable.info)
                                .setPositiveButton(strOk,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create().show();

                    }



                }

            } catch (final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }




    /**
     * Per-row version of the request. The SQL comes from bill.startModifyPICK_FLG for one line and
     * flag, failures appear as toasts instead of dialogs, and success recolours only the captured
     * row.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        /**
         * linearLayout is the row view captured at click time, and line is the item bound to it
         * then.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG) {

            if(bPICK_FLG){
                this.sPICK_FLG = "Y";
            }else{
                this.sPICK_FLG = "N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "execute";

                // SQL for this single line and the requested flag.
                String sql = bill.startModifyPICK_FLG(line,sPICK_FLG);

                JSONObject jsonObject = new JSONObject();

                JSONObject data = new JSONObject();

                data.put("charset", epbApplication.charset);

                data.put("sql", sql);

                jsonObject.put("data", data);

                String result = HttpClient.invoke(url, jsonObject.toString());

                if (result == null || "".equals(result)) {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;

                }

                JSONObject status = new JSONObject(result);

                String return_status = EpbFunction.getString(status.getString("status"));
                String return_message = EpbFunction.getString(status.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = return_status;
                epbReturnObject.message = return_message;
                epbReturnObject.object = status;

                return epbReturnObject;

            }catch (Throwable e){

                String message = e.getMessage();

                EpbReturnObject epbReturnOb = new EpbReturnObject();
                epbReturnOb.status = "F";
                epbReturnOb.message = message;

                return epbReturnOb;

            }

        }

        @Override protected void onPreExecute() {

            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);

        }

        @Override protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        // completeModifyPICK_FLG receives only the line; the flag travelled to the
                        // server inside the SQL.
                        bill.completeModifyPICK_FLG(line);
                        billOri.fCalulate();
                    }
                    return;
                }

                // On failure the checkbox keeps the state the user clicked; only a toast reports
                // the error.
                if (!"S".equals(epbReturnObject.status)) {

                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                } else {


                    boolean flg = bill.completeModifyPICK_FLG(line);

                    billOri.fCalulate();

                    if(flg){

                        // Only this row's colour is updated, with no full list refresh; the
                        // checkbox already shows the new state from the click.
                        showBackgroundColor(linearLayout,line);

                        showInfo(null);

                    }else{


                        // The server accepted the change but bill.completeModifyPICK_FLG returned
                        // false.
                        String message = getString(R.string.string_message_save_failure);

                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    }



                }

            } catch (final Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Unlocks the list whatever the outcome, so one failed toggle does not leave the
                // screen disabled.
                setEnablement(true);
            }
        }
    }



}
