/*
 * Shows the lines of one bill in a list, each with a pick-flag checkbox, plus totals of picked
 * quantity and picked items. Ticking one row, or confirming check-all or uncheck-all, starts a
 * background task. The task asks the bill for an SQL string, posts it to the configured server's
 * "execute" endpoint and reads back a status. On status "S" the task tells the bill to apply the
 * change locally, then recolours the row or refreshes the whole list and the totals. The list
 * stays disabled while a task runs, and the running flag keeps a second bulk request from starting
 * during the first.
 */
package com.bririren.epb_handheld.grpo;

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
 * A simple {@link Fragment} subclass. {@link GrpoDetailFragment.OnFragmentInteractionListener} interface to
 * handle interaction events. Use the {@link GrpoDetailFragment#newInstance} factory method to create an instance
 * of this fragment.
 */
public class GrpoDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle key for the adapter's current rows, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "BILL";

    /**
     * Bundle key for blockInitialized, so a recreated fragment knows its adapter was already
     * filled.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * 參考到主Activity的application物件.
     */
    private EpbApplication epbApplication;

    /**
     * 資料內容.
     */
    private HH7_MAS bill;

    /**
     * 項目.
     */
    private List<HH7_LINE> EpbDataList;

    private EpbDataAdapter adapter;

    /**
     * Becomes true once onCreateView has loaded EpbDataList into the adapter. It is restored after
     * recreation, and that keeps onCreateView from reloading the list over the rows restored from
     * the bundle.
     */
    private boolean blockInitialized=false;

    /**
     * Guards the bulk check/uncheck flow. It is set before the confirmation dialog opens and
     * cleared on "No" or in the bulk task's finally block, so a second tap in between does
     * nothing.
     */
    private boolean running=false;

    /**
     * Latest single-row task; a new checkbox click cancels it before starting another.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;

    /**
     * Latest bulk task; a new confirmed bulk request cancels it before starting another.
     */
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;

    public GrpoDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance
     * of this fragment using the provided parameters.
     *
     * @return A new instance of fragment GrpoDetailFragment.
     */
    public static GrpoDetailFragment newInstance(EpbApplication epbApplication,HH7_MAS bill) {
        // The bill goes into the arguments bundle so it survives recreation. The application and
        // line list are set directly on the fields and are not in the bundle, so onCreate has to
        // look the application up again when restoring.
        GrpoDetailFragment fragment = new GrpoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication=epbApplication;
        fragment.bill=bill;
        fragment.EpbDataList=bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //還原資料內容
        if (savedInstanceState != null) {
            // After recreation the field set by newInstance is gone, so the application is taken
            // from the host activity instead.
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            // The saved rows replace the adapter contents. EpbDataList itself is not restored
            // here, so later code must not read it unless blockInitialized is false.
            List<HH7_LINE> epbDataList = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }

            // Defaults to false when the key is absent, which makes onCreateView load EpbDataList
            // as on a first start.
            blockInitialized=savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.grpo_fragment_detail, container, false);

        Button btnCheckAll = (Button)rootView.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        Button btnUnCheckAll = (Button)rootView.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);

        Button btnBack= (Button)rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Both bulk buttons follow the same setting that enables each row's checkbox, so picking
        // is either fully available or not at all.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The root view is passed because it is not yet attached to the activity, so an
        // activity-level lookup would not find the labels.
        showInfo(rootView);

        //設定清單內容
        ListView lv =(ListView)rootView.findViewById(R.id.dataFragmentListView);
        // getAdapter creates the adapter lazily, so this is the same instance that onCreate may
        // already have filled from saved state.
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        lv.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        //設定資料內容
        if(!blockInitialized) {
            // First creation only: the adapter is refilled from the bill's lines, and the flag is
            // set so later view recreations keep the adapter's current rows.
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            // The empty view shows its loading text and progress bar after the first fill, and its
            // "no data" text on later creations.
            blockInitialized = true;

            //指示進入載入資料狀態
            adjustEmptyView(rootView, true);
        } else {
            //指示已經完成資料載入狀態
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    /**
     * With a null rootView the labels are looked up through the activity. The async tasks use this
     * path because they keep no reference to the fragment's root view.
     */
    private void showInfo(View rootView){
        TextView lblQTYINFO;
        TextView lblINDEX;
        if(rootView!=null) {
            lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        // Shows picked quantity over total quantity, for example "3/10" when 3 of 10 units are
        // picked.
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSTK_QTY_TOTAL);
        // Shows picked item count over the number of lines, for example 2 picked out of 5 lines
        // gives "2/5".
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL+"/"+bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //儲存目前的內容物
        ArrayList<HH7_LINE> currentObject = getAdapter().collectEpbDataList();
        // The rows are copied into an ArrayList because the bundle needs a Serializable value.
        outState.putSerializable(KEY_EP_DATA_LIST, currentObject);

        // Saved so that a recreated fragment does not reload the original line list over the
        // restored rows.
        outState.putBoolean(KEY_BLOCK_INITIALIZED,blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing while the fragment is detached, because onDetach clears the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other host fails right away with a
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
        // Dropped so the fragment never calls back into an activity it no longer belongs to.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back pops the activity's fragment back stack, which returns to the previous fragment.
        if(id == R.id.btnBack){
            back();
        }else if(id == R.id.btnCheckAll){
            modifyAllPICK_FLG(true);
        }else if(id == R.id.btnUnCheckAll){
            modifyAllPICK_FLG(false);
        }
    }

    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    private void modifyAllPICK_FLG(final boolean bPICK_FLG){
        // Ignores the request while a bulk flow is already open or running. The flag stays set
        // until "No" or the task's finally block clears it.
        if(running==true) return;
        running=true;

        // true selects the check-all prompt and false the uncheck-all prompt. The same boolean
        // later becomes "Y" or "N" in the task.
        String message=bPICK_FLG ? getString(R.string.string_message_want_check_all) : getString(R.string.string_message_want_uncheck_all);
        String title=getString(R.string.string_information);
        String btYesn=getString(R.string.string_yes);
        String btnNo=getString(R.string.string_no);
        AlertDialog.Builder builder = new AlertDialog.Builder(GrpoDetailFragment.this.getActivity());
        builder.setTitle(title).
            setMessage(message).
            setIcon(R.drawable.question).
            setPositiveButton(btYesn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the
                    // newest bulk task updates the bill and the screen.
                    if (modifyAllPICK_FLGAsyncTask != null)
                        modifyAllPICK_FLGAsyncTask.cancel(true);

                    modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                    modifyAllPICK_FLGAsyncTask.execute();
                }
            }).
            setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Declining must clear the guard here, because no task runs to clear it in its
                    // finally block.
                    running=false;
                }
            }).
            create().
            show();
    }

    /**
     * 取得資料 Adapter.
     */
    private EpbDataAdapter getAdapter() {
        // Built on first use, so onCreate and onCreateView share one adapter and both must run
        // after the fragment has an activity.
        if (adapter != null) {
            return adapter;
        }

        return (adapter = new EpbDataAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * 資料內容 Adapter.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter(){
            // The row layout comes with txtSTK_ID as the text target of ArrayAdapter. getView
            // later overwrites that text with sSTK_ID.
            super(GrpoDetailFragment.this.getActivity(),
                    R.layout.grpo_detail_line_item,
                    R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles the row and fills txtSTK_ID from the item's
            // toString before the fields below are set.
            View view=super.getView(position, convertView, parent);

            final HH7_LINE line=getItem(position);

            // The row container is captured so the click task can recolour this exact row when it
            // finishes.
            final LinearLayout linearLayout =(LinearLayout)view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout,line);

            TextView txtPLU_ID = (TextView)view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView)view.findViewById(R.id.txtSTK_ID);
            TextView txtSTKATTR1 = (TextView)view.findViewById(R.id.txtSTKATTR1);
            TextView txtSTKATTR2 = (TextView)view.findViewById(R.id.txtSTKATTR2);
            TextView txtNAME = (TextView)view.findViewById(R.id.txtNAME);

            final CheckBox chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // The listener is set again on every bind because rows are recycled. Each binding
            // captures its own line and container, so a click always acts on the row now shown.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when the click arrives, so isChecked gives
                    // the state the user asked for.
                    boolean checked = chkPICK_FLG.isChecked();

                    // A click on any row cancels the previous row task, even one for a different
                    // line.
                    if (modifyPICK_FLGAsyncTask != null)
                        modifyPICK_FLGAsyncTask.cancel(true);

                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout,line,checked);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });

            TextView txtSTK_QTY = (TextView)view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView)view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView)view.findViewById(R.id.txtSRC_STK_QTY);

            //設定欄位內容
            txtPLU_ID.setText(line.sPLU_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtSTKATTR1.setText(line.sSTKATTR1);
            txtSTKATTR2.setText(line.sSTKATTR2);
            txtNAME.setText(line.sNAME);
            // The model's flag drives the checkbox on every bind. setChecked does not fire
            // OnClickListener, so binding never starts a task.
            if("Y".equals(line.sPICK_FLG)) chkPICK_FLG.setChecked(true);
            else chkPICK_FLG.setChecked(false);
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Copies the adapter items in display order into a new list; an empty adapter gives an
         * empty list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epbDataList = new ArrayList<HH7_LINE>();

            for (int i=0, c=getCount(); i < c; i++) {
                HH7_LINE epbData = getItem(i);
                epbDataList.add(epbData);
            }

            return epbDataList;
        }

    }

    private void setEnablement(boolean enablement) {
        // No-op while detached. The list is found through the activity because the fragment holds
        // no view reference.
        if (getActivity() == null) return;
        ListView lv = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        lv.setEnabled(enablement);
    }

    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * "Y" when the bulk request checks all and "N" when it unchecks all.
         */
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if(bPICK_FLG==true)
                sPICK_FLG = "Y";
            else
                sPICK_FLG = "N";
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String apiName = "execute";
                // The configured base URL is joined directly to "execute", so the setting must
                // already end where that name can follow.
                String url = epbApplication.m_epbSetting.m_url + apiName;
                // Runs on the background thread; the bill builds the SQL that sets every line's
                // flag to sPICK_FLG.
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject jsonObject = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonObject.put("data", jsonData);

                //執行呼叫
                String jsonParamters = jsonObject.toString();
                // The body is {"data":{"sql":...}} as JSON text.
                String jsonResult = HttpClient.invoke(url,jsonParamters);

                // A null or empty response becomes a failure result instead of a JSON parse error.
                if(jsonResult==null || "".equals(jsonResult)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status="F";
                    result.message="No get return value";

                    return result;
                }

                // getString below throws if "status" or "message" is missing, and the catch turns
                // that into a failure result.
                JSONObject jsonObjectResult = new JSONObject(jsonResult);

                //回傳狀態及狀態描述
                String resultStatus=EpbFunction.getString(jsonObjectResult.getString("status"));
                String resultMessage =EpbFunction.getString(jsonObjectResult.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status=resultStatus;
                result.message=resultMessage;
                result.object=jsonObjectResult;
                return result;
            } catch (Throwable e) {

                // Any Throwable, including network and JSON errors, becomes status "F" with the
                // exception's message, so onPostExecute always receives a result.
                String message = e.getMessage();

                EpbReturnObject result = new EpbReturnObject();
                result.status="F";
                result.message=message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and blocks further taps until
            // onPostExecute restores the list.
            ProgressDialogUtil.showProgressDialog(GrpoDetailFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment is detached, so no dialogs are shown. A successful server change is
                // still applied to the bill so it matches the server, and the finally block still
                // clears running.
                if (GrpoDetailFragment.this.getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }

                String info=getString(R.string.string_information);
                String info_ok=getString(R.string.string_ok);

                // Any status other than "S" shows the server's message or the exception text.
                if (!"S".equals(result.status)) {
                    String message=result.message;
                    AlertDialog.Builder builder = new AlertDialog.Builder(GrpoDetailFragment.this.getActivity());
                    builder.setTitle(info).
                            setMessage(message).
                            setIcon(R.drawable.info).
                            setPositiveButton(info_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).
                            create().
                            show();
                } else {
                    // The local update can fail even after the server reported success; only a
                    // true result refreshes the rows and totals.
                    if(bill.completeModifyAllPICK_FLG(sPICK_FLG)){
                        adapter.notifyDataSetChanged();
                        // Redraws every visible row, so checkboxes and colours follow the new
                        // flags, and then recomputes the header totals from the bill.
                        showInfo(null);

                        String message=getString(R.string.string_success);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GrpoDetailFragment.this.getActivity());
                        builder.setTitle(info).
                                setMessage(message).
                                setIcon(R.drawable.info).
                                setPositiveButton(info_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).
                                create().
                                show();
                    } else {
                        // The server accepted the change, but the bill reported false when
                        // applying it locally.
                        String failure=getString(R.string.string_message_save_failure);
                        AlertDialog.Builder builder = new AlertDialog.Builder(GrpoDetailFragment.this.getActivity());
                        builder.setTitle(info).
                                setMessage(failure).
                                setIcon(R.drawable.info).
                                setPositiveButton(info_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).
                                create().
                                show();
                    }
                }
            } catch (Exception e) {
                // Dismissed again in case the exception came from code before the first dismiss
                // call.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(GrpoDetailFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return, so the list is re-enabled and
                // the next bulk request is allowed.
                setEnablement(true);
                running=false;
            }
        }
    }

    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;
        private final LinearLayout linearLayout;
        private final HH7_LINE line;

        /**
         * "Y" for checked and "N" for unchecked. The line and its row container are kept so
         * onPostExecute can update the row that was clicked.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout,HH7_LINE line,boolean bPICK_FLG) {
            if(bPICK_FLG==true)
                sPICK_FLG = "Y";
            else
                sPICK_FLG = "N";
            this.line=line;
            this.linearLayout=linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String apiName = "execute";
                String url = epbApplication.m_epbSetting.m_url + apiName;
                // The bill builds the SQL for this one line and flag.
                String sql = bill.startModifyPICK_FLG(line,sPICK_FLG);

                JSONObject jsonObject = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);

                jsonObject.put("data", jsonData);

                //執行呼叫
                String jsonParamters = jsonObject.toString();
                String jsonResult = HttpClient.invoke(url,jsonParamters);

                if(jsonResult==null || "".equals(jsonResult)){
                    EpbReturnObject result = new EpbReturnObject();
                    result.status="F";
                    result.message="No get return value";

                    return result;
                }

                JSONObject jsonObjectResult = new JSONObject(jsonResult);

                //回傳狀態及狀態描述
                String resultStatus=EpbFunction.getString(jsonObjectResult.getString("status"));
                String resultMessage =EpbFunction.getString(jsonObjectResult.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status=resultStatus;
                result.message=resultMessage;
                result.object=jsonObjectResult;
                return result;
            } catch (Throwable e) {

                String message = e.getMessage();

                EpbReturnObject result = new EpbReturnObject();
                result.status="F";
                result.message=message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(GrpoDetailFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Detached: the bill still gets the successful change so it stays in step with the
                // server, but the UI updates are skipped.
                if (GrpoDetailFragment.this.getActivity() == null) {
                    if ("S".equals(result.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }

                // A failed request shows its message as a toast. The checkbox keeps the state the
                // user clicked until the row is bound again.
                if (!"S".equals(result.status)) {
                    Toast.makeText(GrpoDetailFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    // Only when the bill accepts the change are the row colour and the header
                    // totals refreshed.
                    if(bill.completeModifyPICK_FLG(line)){
                        showBackgroundColor(linearLayout,line);
                        showInfo(null);
                    } else {
                        Toast.makeText(GrpoDetailFragment.this.getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(GrpoDetailFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // The list is re-enabled on every path. This task does not use the running flag,
                // so bulk-request gating is unaffected.
                setEnablement(true);
            }
        }
    }

    /**
     * 依據是否載入中調整空白畫面的顯示.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        // Each of the three views is optional in the layout, and a missing one is skipped. When
        // loading, the "no data" text is hidden and the loading text and progress bar are shown;
        // otherwise the reverse.
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        View  loadDataProcessBarView = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBarView != null) {
            loadDataProcessBarView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 依據提貨狀態顯示背景顏色.
     */
    private void showBackgroundColor(LinearLayout linearLayout,HH7_LINE line){
        // Only "N" gives white; any other flag, null included, falls through to the quantity
        // check. Example: quantity 3 against source 5 gives yellow, and 5 against 5 gives green.
        if("N".equals(line.sPICK_FLG))
            linearLayout.setBackgroundColor(Color.WHITE);
        else if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0)
            linearLayout.setBackgroundColor(Color.YELLOW); //部分提貨
        else
            linearLayout.setBackgroundColor(Color.GREEN); //全部提貨
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href="http://developer.android.com/training/basics/fragments/communicating.html">Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
