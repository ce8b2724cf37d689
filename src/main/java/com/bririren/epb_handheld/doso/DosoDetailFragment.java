/*
 * Shows the lines of one bill in a list, with a pick checkbox on each row and header labels that
 * count picked quantity and picked items. Ticking a row, or confirming check-all or uncheck-all,
 * starts a background task. The task asks the bill for a SQL string, posts it to the server's
 * execute endpoint and reads back a status. On "S" the task calls the bill's matching complete
 * method, whose boolean result decides whether rows and header are redrawn or an error is shown.
 * The bill, its line list and the lazily built adapter are shared by the rows and both task types,
 * and the list stays disabled while a task runs.
 */
package com.bririren.epb_handheld.doso;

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

public class DosoDetailFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the adapter's rows, written in onSaveInstanceState and read back in onCreate
     * after recreation.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Bundle key for blockInitialized, so a recreated fragment does not refill the adapter from
     * EpbDataList.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    /**
     * Set by newInstance; after recreation the field is empty again and onCreate re-reads it from
     * the activity. Supplies m_url and the pickFlg setting.
     */
    private EpbApplication epbApplication;
    /**
     * Holds the bill's own m_Line_List reference; onCreateView copies it into the adapter only
     * while blockInitialized is false.
     */
    private List<HH7_LINE> EpbDataList;
    private HH7_MAS bill;
    /**
     * Turns true once the adapter has been filled from the bill, and is carried across recreation
     * through the saved state.
     */
    private boolean blockInitialized=false;
    private EpbDataAdapter adapter;
    private OnFragmentInteractionListener mListener;

    /**
     * Only the latest single-line task is kept here; a new checkbox click cancels it with
     * cancel(true) before starting another.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask=null;
    /**
     * Same rule as the single-line task: confirming a new check-all or uncheck-all cancels the
     * previous task first.
     */
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask=null;

    public DosoDetailFragment() {
    }

    /**
     * Puts the bill into the arguments so onCreate can read it back after recreation. The
     * application and line list are kept only in fields, which do not survive recreation.
     */
    public static DosoDetailFragment newInstance(EpbApplication eb,HH7_MAS bill) {
        DosoDetailFragment detailFragment = new DosoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        detailFragment.setArguments(args);
        detailFragment.epbApplication = eb;
        detailFragment.bill=bill;
        detailFragment.EpbDataList=bill.m_Line_List;
        return detailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the fragment is recreated. Restores the application, the bill and the
        // adapter rows from the arguments and saved state, since the fields set by newInstance are
        // empty again.
        if(savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            List dataList = (List) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(dataList != null) {
                // getAdapter builds the adapter with getActivity() as its context, which is
                // available here because onAttach has already run.
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doso_fragment_detail, container, false);

        Button btnCheckAll = (Button)view.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll=(Button)view.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack=(Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The check buttons follow the same pickFlg setting that enables or disables each row's
        // checkbox in getView.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The freshly inflated view is passed because it is not yet in the activity's hierarchy,
        // so an activity lookup of the labels would find nothing.
        showInfo(view);

        ListView dataFragmentListView = (ListView)view.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        // The empty view shows only while the adapter has no rows, so the indicators set by
        // adjustEmptyView appear only for an empty list.
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On first creation the rows come from the bill, and the empty view shows loading
        // indicators. After recreation the rows were already restored in onCreate, so an empty
        // list shows the no-data text instead.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view,true);
        }
        else {
            adjustEmptyView(view,false);
        }

        return view;
    }

    // Looks the labels up in the given view, or in the activity when view is null
    private void showInfo(View view)
    {
        TextView qtyInfo;
        TextView indexInfo;

        if(view!=null) {
            qtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
            indexInfo=(TextView)view.findViewById(R.id.lblINDEX);
        }
        else
        {
            qtyInfo = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            indexInfo=(TextView)getActivity().findViewById(R.id.lblINDEX);
        }
        // Each label is "picked/total". For example, picked quantity 3 of 5 gives "3/5", and 2
        // picked items on a bill with 4 lines gives "2/4".
        qtyInfo.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSTK_QTY_TOTAL);
        indexInfo.setText(bill.iPICK_ITEM_TOTAL+"/"+bill.m_Line_List.size());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current rows rather than EpbDataList, so onCreate restores exactly
        // what the list showed.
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
        // Attaching to a host that does not implement the interface fails at once. mListener is
        // used only by onButtonPressed and is cleared again in onDetach.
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
        int id=v.getId();
        if(id==R.id.btnBack)
        {
            back();
        }
        else if(id==R.id.btnCheckAll)
        {
            modifyAllPICK_FLG(true);
        }
        else if(id==R.id.btnUnCheckAll)
        {
            modifyAllPICK_FLG(false);
        }
    }

    private void back()
    {
        // Returns to the previous screen by popping the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    private void modifyAllPICK_FLG(boolean bPICK_FLG)
    {
        String message="";
        if(bPICK_FLG==true) {
            message = this.getString(R.string.string_message_want_check_all);
        }
        else
        {
            message = this.getString(R.string.string_message_want_uncheck_all);
        }
        // Copied into a final local so the anonymous dialog listener below can capture it.
        final boolean flag=bPICK_FLG;
        String title = this.getString(R.string.string_information);
        String strOk=this.getString(R.string.string_yes);
        String strCancel=this.getString(R.string.string_no);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(strOk,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        // A task that is still running is cancelled before the new one starts, so
                        // only the most recent request is tracked.
                        if(modifyAllPICK_FLGAsyncTask!=null)
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(flag);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog ad=b.create();
        ad.show();
    }

    private EpbDataAdapter getAdapter() {
        // Created lazily so both onCreate (on recreation) and onCreateView share one adapter
        // instance.
        if(adapter != null)
            return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * With boolLoading true the loading text and progress bar show and the no-data text hides;
     * false reverses all three. Each lookup is null-checked, so a layout without one of these
     * views is tolerated.
     */
    private void adjustEmptyView(View view, boolean boolLoading) {
        View emptyView = view.findViewById(R.id.noDataTextView);
        if(emptyView != null)
            emptyView.setVisibility(boolLoading ? View.GONE : View.VISIBLE);
        emptyView = view.findViewById(R.id.loadDataTextView);
        if(emptyView != null)
            emptyView.setVisibility(boolLoading ? View.VISIBLE : View.GONE);
        emptyView = view.findViewById(R.id.loadDataProcessBar);
        if(emptyView != null)
            emptyView.setVisibility(boolLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }




    /**
     * ArrayAdapter binds each item's toString() into txtSTK_ID of doso_detail_line_item; getView
     * then overwrites that text with sSTK_ID and fills the other fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            super(DosoDetailFragment.this.getActivity(), R.layout.doso_detail_line_item, R.id.txtSTK_ID);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView may hand back a recycled row. Every text, colour, checkbox state and
            // listener is therefore set again on each bind, so no values are left over from
            // another line.
            View v = super.getView(position, convertView, parent);

            final CheckBox chkPICK_FLG;
            final LinearLayout linearLayout;
            final HH7_LINE line = getItem(position);

            linearLayout = (LinearLayout) v.findViewById(R.id.linenear);

            showBackgroundColor(linearLayout,line);

            TextView lblPLU_ID = (TextView) v.findViewById(R.id.txtPLU_ID);
            TextView lblSTK_ID = (TextView) v.findViewById(R.id.txtSTK_ID);
            TextView lblSTKATTR1 = (TextView) v.findViewById(R.id.txtSTKATTR1);
            TextView lblSTKATTR2 = (TextView) v.findViewById(R.id.txtSTKATTR2);
            TextView lblNAME = (TextView) v.findViewById(R.id.txtNAME);

            chkPICK_FLG = (CheckBox) v.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A click listener is used, not a checked-change listener, so the setChecked calls
            // below do not start a request. The listener is replaced on every bind so it captures
            // this row's line and layout.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time a click listener runs, the checkbox has already toggled, so
                    // isChecked is the new requested state. The line's own flag is left unchanged
                    // until the server reports success.
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if(modifyPICK_FLGAsyncTask!=null)
                    {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout,line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });

            TextView lblSTK_QTY = (TextView) v.findViewById(R.id.txtSTK_QTY);
            TextView lblUOM_ID = (TextView) v.findViewById(R.id.txtUOM_ID);
            TextView lblSRC_STK_QTY = (TextView) v.findViewById(R.id.txtSRC_STK_QTY);

            lblPLU_ID.setText(line.sPLU_ID);
            lblSTK_ID.setText(line.sSTK_ID);
            lblSTKATTR1.setText(line.sSTKATTR1);
            lblSTKATTR2.setText(line.sSTKATTR2);
            lblNAME.setText(line.sNAME);

            // Any flag other than "Y", null included, shows the box unchecked.
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }

            lblSTK_QTY.setText(line.dSTK_QTY.toString());
            lblUOM_ID.setText(line.sUOM_ID_NAME);
            lblSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

            return v;
        }

        /**
         * Copies the adapter's items, in display order, into a new ArrayList so they can be stored
         * as a Serializable in the saved state.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> dataList = new ArrayList<HH7_LINE>();
            for(int i = 0; i < getCount(); i++) {
                dataList.add(getItem(i));
            }
            return dataList;
        }
    }

    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout,HH7_LINE line,boolean bPICK_FLG){
            super();
            // Converts the requested state into the "Y"/"N" flag form used by the lines and passed
            // to the bill.
            sPICK_FLG=bPICK_FLG?"Y":"N";
            this.line=line;
            this.linearLayout=linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Builds a body of the form {"data":{"sql":...}} and posts it to the configured
                // base URL with "execute" appended.
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(line,sPICK_FLG);
                JSONObject json = new JSONObject();
                JSONObject dataobj = new JSONObject();
                dataobj.put("sql", sql);
                json.put("data", dataobj);
                String result = HttpClient.invoke(url, json.toString());
                // A null or empty reply becomes status "F" with a fixed message. Any throwable
                // becomes "F" with its own message, which may be null.
                if (result != null && !"".equals(result)) {
                    JSONObject returnObject = new JSONObject(result);
                    // getString throws if the reply lacks status or message; the catch below turns
                    // that into a failure result.
                    String returnstatus = EpbFunction.getString(returnObject.getString("status"));
                    String returnmessage = EpbFunction.getString(returnObject.getString("message"));
                    EpbReturnObject er=new EpbReturnObject();
                    er.status=returnstatus;
                    er.message=returnmessage;
                    er.object=returnObject;
                    return er;
                } else {
                    EpbReturnObject er=new EpbReturnObject();
                    er.status="F";
                    er.message="No get return value" ;
                    return er;
                }
            } catch (Throwable t) {
                String errmessage = t.getMessage();
                EpbReturnObject er=new EpbReturnObject();
                er.status="F";
                er.message=errmessage;
                return er;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog and disables the list, so no other row can be clicked
            // while this request runs.
            ProgressDialogUtil.showProgressDialog(DosoDetailFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has been detached, a successful change is still applied to the
                // bill without touching any views. The finally block still runs on this early
                // return.
                if (getActivity() == null) {
                    if ("S".equals(result.status))
                        bill.completeModifyPICK_FLG(line);
                    return;
                }
                // Only when both the server status is "S" and the bill's complete method returns
                // true are the row recoloured and the header counts refreshed; otherwise a toast
                // explains the failure.
                if ("S".equals(result.status)) {
                    if(bill.completeModifyPICK_FLG(line))
                    {
                        showBackgroundColor(linearLayout,line);
                        // Passing null makes showInfo look the labels up through the activity,
                        // since no inflated view is at hand here.
                        showInfo(null);

                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Change Pick Flg error",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(),result.message,Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception ex)
            {
                // An exception while updating views dismisses the dialog again and shows its
                // message. The list is re-enabled on every path by the finally block.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            finally {
                    setEnablement(true);
            }
        }
    }

    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG){
            super();
            // The same "Y"/"N" value goes to the bill twice: once to build the SQL and once to
            // complete the change after success.
            sPICK_FLG=bPICK_FLG?"Y":"N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // One SQL string from the bill covers every line of the bill, not only the rows
                // currently visible.
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
                JSONObject json = new JSONObject();
                JSONObject dataobj = new JSONObject();
                dataobj.put("sql", sql);
                json.put("data", dataobj);
                String result = HttpClient.invoke(url, json.toString());
                if (result != null && !"".equals(result)) {
                    JSONObject returnObject = new JSONObject(result);
                    String returnstatus = EpbFunction.getString(returnObject.getString("status"));
                    String returnmessage = EpbFunction.getString(returnObject.getString("message"));
                    EpbReturnObject er=new EpbReturnObject();
                    er.status=returnstatus;
                    er.message=returnmessage;
                    er.object=returnObject;
                    return er;
                } else {
                    EpbReturnObject er=new EpbReturnObject();
                    er.status="F";
                    er.message="No get return value" ;
                    return er;
                }
            } catch (Throwable t) {
                String errmessage = t.getMessage();
                EpbReturnObject er=new EpbReturnObject();
                er.status="F";
                er.message=errmessage;
                return er;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(DosoDetailFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // As in the single-line task, a detached fragment still records a successful
                // change in the bill but skips all dialogs.
                if (getActivity() == null) {
                    if ("S".equals(result.status))
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    return;
                }
                String title = DosoDetailFragment.this.getString(R.string.string_information);
                String strOk = DosoDetailFragment.this.getString(R.string.string_ok);
                if ("S".equals(result.status)) {

                    if(bill.completeModifyAllPICK_FLG(sPICK_FLG))
                    {
                        // notifyDataSetChanged rebinds every visible row through getView, which
                        // reads each line's sPICK_FLG again for both checkbox and colour.
                        adapter.notifyDataSetChanged();
                        showInfo(null);
                        // The OK handlers are empty because an AlertDialog button click already
                        // dismisses the dialog.
                        AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage("Success")
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog ad1 = b1.create();
                        ad1.show();
                    }
                    else
                    {
                        AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage("Change Pick Flg error")
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog ad1 = b1.create();
                        ad1.show();
                    }

                } else {
                    // A server failure shows the server's message as is; a failure built in
                    // doInBackground shows its fixed text or exception message.
                    String strMessage=result.message;
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(strMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog ad = b.create();
                    ad.show();
                }
            }
            catch(Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
            }

            finally {

                setEnablement(true);
            }
        }
    }

    /**
     * Only the ListView itself is toggled; the check-all buttons are left as they are. A detached
     * fragment is skipped, since there is no activity to search.
     */
    private void setEnablement(boolean flag)
    {
        if(getActivity()==null)
            return;
        ListView lw=(ListView)getActivity().findViewById(R.id.dataFragmentListView);
        lw.setEnabled(flag);
    }

    // White: not picked; yellow: picked with a quantity differing from the source; green: picked and matching
    private void showBackgroundColor(LinearLayout linearLayout,HH7_LINE line)
    {
        if("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
            return;
        }
        // Any flag other than "N", including null, reaches this comparison. For example, a picked
        // line with quantity 5 against source 6 turns yellow, while 5 against 5 turns green.
        if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)!=0)
        {
            linearLayout.setBackgroundColor(Color.YELLOW);
            return;
        }
        linearLayout.setBackgroundColor(Color.GREEN);
    }

    /**
     * Must be implemented by the host activity, which onAttach enforces; onButtonPressed forwards
     * a Uri through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
