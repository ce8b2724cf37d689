/*
 * Shows the lines of one picking bill in a list and lets the user set or clear the pick flag on a
 * single line or on every line at once. Each change first asks the bill for a SQL string and posts
 * it as JSON to the server's "execute" endpoint in an AsyncTask. Only when the reply has status
 * "S" is the change applied to the bill in memory, after which the row colour and the header
 * totals are refreshed. The bill, the adapter and the application settings are shared by the
 * fragment and both task classes. newInstance must be used to create the fragment, because it sets
 * the application and bill fields that onCreateView reads; after recreation, onCreate restores
 * them instead.
 */
package com.bririren.epb_handheld.suhanggrpo;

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
import com.bririren.epb_handheld.common.NumberUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for the three buttons and as the item listener for list rows, so
 * onClick and onItemClick receive events from views built in onCreateView.
 */
public class SuhangGrpoDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Master record whose m_Line_List fills the list and whose pick totals fill the header; both
     * async tasks read it on a background thread and change it on the UI thread.
     */
    private HH7_MAS bill;
    /**
     * Set only in newInstance to the same list object as bill.m_Line_List, and read once, on the
     * first view creation, to fill the adapter.
     */
    private List<HH7_LINE> EpbDataList;
    private String mParam1;
    private String mParam2;
    /**
     * Holds the most recent single-line task so that a new checkbox click can cancel it before
     * starting another.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask  = null;
    /**
     * Holds the most recent bulk task, for the same cancel-then-replace use in modifyAllPICK_FLG.
     */
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask  = null;
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Becomes true once the adapter has been filled, and is saved with the instance state, so a
     * rebuilt view does not reload the list from EpbDataList.
     */
    private boolean blockInitialized = false;

    /**
     * Puts the bill into the arguments so it can be read back after recreation, and also assigns
     * it directly. The application object is only assigned to the field here, so onCreate must
     * fetch it again after recreation.
     */
    public static SuhangGrpoDetailFragment newInstance(EpbApplication epbApplication,HH7_MAS bill) {
        SuhangGrpoDetailFragment fragment = new SuhangGrpoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        fragment.epbApplication=epbApplication;
        fragment.bill=bill;
        // Assigns a reference, so the adapter's first fill uses the bill's own line objects, and
        // flag changes made through the bill show up in the rows.
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
        // Tapping a row hands its line to bill.fDetail_GetDtl and then pops this fragment,
        // returning to the previous screen.
        HH7_LINE line = getAdapter().getItem(i);
        bill.fDetail_GetDtl(line);
        back();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only runs when the fragment is recreated: the application comes from the activity, and
        // the bill is read back from the serializable argument stored by newInstance.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            List<HH7_LINE> epbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                // getAdapter creates the adapter here if needed; clearing it before addAll stops
                // saved lines being added on top of existing ones.
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            // Defaults to false if the key is absent, which makes onCreateView fill the list
            // again.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.suhanggrpo_fragment_detail, container, false);

        Button btnCheckAll = view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);

        Button btnUnCheckAll = view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);

        Button btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Both bulk buttons follow the pickFlg setting, matching each row's checkbox in getView.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        showInfo(view);

        ListView listView = view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first build, the adapter is filled and adjustEmptyView(true) shows the loading
        // text and bar in the empty view. On a rebuild, the no-data text is shown instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(this.EpbDataList );
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * Writes "picked quantity total/stock quantity total" and "picked item count/line count", for
     * example "3/10" for 3 picked lines out of 10. With a null view, as passed by the task
     * callbacks, the labels are found through the activity, so the fragment must be attached.
     */
    private void showInfo(View view){
        TextView txtTitle,txtQtyInfo;

        if(view != null){
            txtQtyInfo = view.findViewById(R.id.lblQTYINFO);
            txtTitle = view.findViewById(R.id.lblINDEX);
        }
        else {
            txtQtyInfo = getActivity().findViewById(R.id.lblQTYINFO);
            txtTitle = getActivity().findViewById(R.id.lblINDEX);
        }

        txtQtyInfo.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL);
        txtTitle.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current contents as a serializable ArrayList; onCreate reads them
        // back under the same key.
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
        // The host activity must implement the listener, otherwise attaching throws and the
        // fragment cannot be shown.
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
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Ids other than the three buttons fall through the switch and do nothing.
        int id = view.getId();
        switch (id) {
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

    private void back() {
        // Pops the top entry of the activity's fragment manager back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Asks for confirmation first. "Yes" cancels any running bulk task and starts a new one with
     * the chosen flag; "No" only dismisses the dialog.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG){
        String message = bPICK_FLG ? getString(R.string.string_message_want_check_all): getString(R.string.string_message_want_uncheck_all);
        String title = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setIcon(R.drawable.question).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (modifyAllPICK_FLGAsyncTask != null) {
                    modifyAllPICK_FLGAsyncTask.cancel(true);
                }
                modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                modifyAllPICK_FLGAsyncTask.execute();
            }
        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Sends one line's flag change and keeps that row's layout so the row can be recoloured after
     * success without rebinding the list.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final LinearLayout linearLayout;
        private final HH7_LINE line;
        private final String sPICK_FLG;
        private  ModifyPICK_FLGAsyncTask(final LinearLayout linearLayout, final HH7_LINE line, final boolean bPICK_FLG) {
            // The boolean becomes "Y" or "N", the same values that getView and showBackgroundColor
            // compare line.sPICK_FLG against.
            sPICK_FLG = bPICK_FLG ? "Y" : "N";
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                // The request body has the shape {"data":{"sql":...}} and is posted to the
                // configured base URL with "execute" appended.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // bill.startModifyPICK_FLG builds the statement on the background thread; the
                // bill's own flag is not changed until onPostExecute.
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);
                JSONObject jsonObj;
                jsonObj = new JSONObject();
                JSONObject json = new JSONObject();
                json.put("sql", sql);
                jsonObj.put("data", json);

                String strTemp = HttpClient.invoke(url, jsonObj.toString());
                    // A null or empty reply becomes status "F" with a fixed message, so
                    // onPostExecute shows a toast instead of JSON parsing failing.
                    if ((strTemp == null) || ("".equals(strTemp))) {
                        EpbReturnObject epbReturnObject = new EpbReturnObject();
                        epbReturnObject.status = "F";
                        epbReturnObject.message = "No get return value";
                        return epbReturnObject;
                    }

                JSONObject jObj = new JSONObject(strTemp);
                // JSONObject.getString throws if "status" or "message" is missing, and that case
                // ends in the catch below as status "F".
                String status = EpbFunction.getString(jObj.getString("status"));
                String message = EpbFunction.getString(jObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jObj;
                return epbReturnObject;
            } catch (Throwable e) {
                String errMsg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errMsg;
                return epbReturnObject;
            }
        }

        /**
         * Shows the shared progress dialog and disables the list view while the request is in
         * flight.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is detached when the reply arrives, a successful change is still
                // applied to the bill so it matches the server, but all UI work is skipped.
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }else{
                    // completeModifyPICK_FLG returns whether the local update worked. On true only
                    // this row is recoloured and the header totals are refreshed; on false a fixed
                    // error toast is shown.
                    if (bill.completeModifyPICK_FLG(line))
                    {
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    }else{
                        Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    }
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally {
                // Runs on every path, including the detached early return; setEnablement itself
                // returns when there is no activity.
                setEnablement(true);
            }
        }
    }

    /**
     * Same request flow as the single-line task, but the SQL comes from startModifyAllPICK_FLG and
     * success applies the flag to the whole bill.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private  ModifyAllPICK_FLGAsyncTask(final boolean bPICK_FLG) {
            sPICK_FLG = bPICK_FLG ? "Y" : "N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
                JSONObject jsonObj;
                jsonObj = new JSONObject();
                JSONObject json = new JSONObject();
                json.put("sql", sql);
                jsonObj.put("data", json);

                String strTemp = HttpClient.invoke(url, jsonObj.toString());
                if ((strTemp == null) || ("".equals(strTemp))) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                JSONObject jObj = new JSONObject(strTemp);
                String status = EpbFunction.getString(jObj.getString("status"));
                String message = EpbFunction.getString(jObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jObj;
                return epbReturnObject;
            } catch (Throwable e) {
                String errMsg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errMsg;
                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(result.status)) {
                        // When detached, the bill is updated on success so its state follows the
                        // server, and no dialogs are built.
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }
                String title = getString(R.string.string_information);
                String OK = getString(R.string.string_ok);
                // A server failure shows the server's message in a dialog. Server success followed
                // by a failed local update shows the save-failure text instead.
                if (!"S".equals(result.status)) {
                    new AlertDialog.Builder(getActivity()).setTitle(title)
                            .setMessage(result.message).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
                }else{
                    if (bill.completeModifyAllPICK_FLG(sPICK_FLG))
                    {
                        // The bulk change touches rows this task holds no layout for, so
                        // notifyDataSetChanged rebinds the visible rows and getView reapplies
                        // checkbox state and colour.
                        adapter.notifyDataSetChanged();
                        showInfo(null);
                        String message = getString(R.string.string_success);
                        new AlertDialog.Builder(getActivity()).setTitle(title)
                                .setMessage(message).setIcon(R.drawable.info).setPositiveButton(OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                    }else{
                        String message = getString(R.string.string_message_save_failure);
                        new AlertDialog.Builder(getActivity()).setTitle(title)
                                .setMessage(message).setIcon(R.drawable.info).setPositiveButton(OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                    }
                }
            } catch(Exception e) {
                // Exceptions thrown while building the dialogs end here and are shown as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Creates the adapter lazily on first use. Its constructor takes getActivity() as its context,
     * so the first call must happen while attached, as it does in onCreate or onCreateView.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * With progressing true, the loading text and bar are shown and the no-data text is hidden;
     * with false, the reverse. The null checks let layouts without some of these views still work.
     */
    private void adjustEmptyView(View view, boolean progressing) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(progressing ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(progressing ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(progressing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity rather than the fragment's view, and does nothing when
     * detached.
     */
    private void setEnablement(boolean enable) {
        if (getActivity() == null) {
            return;
        }
        ListView listView = getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }

    // White: not picked; yellow: picked quantity differs from source; green: fully picked
    private void showBackgroundColor(final LinearLayout linearLayout,final HH7_LINE line){
        // compareTo compares by numeric value, so any non-zero result, whether the quantity is
        // above or below the source quantity, gives yellow for a flagged line.
        if ("N".equals(line.sPICK_FLG))
            linearLayout.setBackgroundColor(Color.WHITE);
        else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0)
            linearLayout.setBackgroundColor(Color.YELLOW);
        else
            linearLayout.setBackgroundColor(Color.GREEN);
    }

    /**
     * The host activity implements this; onButtonPressed passes a Uri to it only while mListener
     * is set between onAttach and onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The base ArrayAdapter inflates the line item layout and writes each item's text into
     * txtSTK_ID; getView then fills the rest of the row from the HH7_LINE fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.suhanggrpo_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call reuses convertView when given one and sets txtSTK_ID, which is
            // overwritten with sPLU_ID below.
            final View view = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);
            final LinearLayout linearLayout = view.findViewById(R.id.linenear);
            // The colour is reapplied on every bind because a recycled row keeps the colour of the
            // line it showed before.
            showBackgroundColor(linearLayout, line);

            TextView txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = view.findViewById(R.id.txtNAME);
            TextView txtBIN_ID = view.findViewById(R.id.txtPRODUCTION_DATE);
            TextView txtNET_PRICE = view.findViewById(R.id.txtNET_PRICE);
            final CheckBox chkPICK_FLG = view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A new listener replaces the old one on each bind, so a recycled checkbox always acts
            // on its current line and layout. A click listener is used, so the setChecked call
            // below does not send a request.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // After a click, isChecked is already the new state, and that state is the
                    // flag sent to the server.
                    final boolean isChecked = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, isChecked);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtUOM_QTY = view.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = view.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(line.sPLU_ID);
            txtBIN_ID.setText(line.sBIN_ID);
            // Prices are formatted to two decimals using the default locale.
            txtNET_PRICE.setText(String.format("%.2f", line.dNET_PRICE));
            txtNAME.setText(line.sNAME);

            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }

            txtUOM_QTY.setText(line.dUOM_QTY.toString());
            txtUOM.setText(line.sUOM_NAME);
            // Shows dSTK_QTY divided by dPACK_QTY through NumberUtil.divide1, with two decimals,
            // so a stock quantity of 24 with a pack of 12 shows "2.00".
            txtSTK_QTY.setText(String.format("%.2f", NumberUtil.divide1(line.dSTK_QTY, line.dPACK_QTY, 2)));
            txtUOM_ID.setText("件");
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Copies the adapter's items into a new ArrayList in display order for
         * onSaveInstanceState; an empty adapter gives an empty list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> items = new ArrayList<>();
            for (int i = 0; i < getCount(); ++i) {
                items.add(getItem(i));
            }
            return items;
        }
    }
}
