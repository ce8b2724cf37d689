/*
 * Shows the lines of a price-modification bill (HH_SJ_MAS) in a list and lets the user open a
 * line, clear all lines, or complete the bill. newInstance hands the bill and its line list to the
 * fragment, and onCreateView copies those lines into the adapter once, guarded by
 * blockInitialized. Clear and complete each ask for confirmation and then run an AsyncTask that
 * posts JSON to the server URL held in the application settings. On a result with status "S",
 * clear calls bill.completeClear and complete calls bill.init, and both pop the fragment back
 * stack. While a task runs the list view is disabled, and it is re-enabled in the task's finally
 * block.
 */
package com.bririren.epb_handheld.modifypricesj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_SJ_LINE;
import com.bririren.epb_handheld.entity.HH_SJ_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ModifyPricesjDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's current lines, read back in
     * onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Set once the adapter has been filled from EpbDataList, so a recreated view does not
     * overwrite lines restored from saved state. It is saved and restored with the instance state.
     */
    private boolean blockInitialized = false;
    /**
     * The running task is kept so a second confirmation can cancel it before a new one starts.
     */
    private ClearAsyncTask clearAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private EpbDataAdapter adapter;

    /**
     * Set only by newInstance, to the same list object as bill.m_Line_List, and used as the source
     * for the first fill of the adapter.
     */
    private List<HH_SJ_LINE> EpbDataList;

    private EpbApplication epbApplication;

    private HH_SJ_MAS bill;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param epbApplication the epbApplication
     * @param bill the bill
     * @return A new instance of fragment ModifyPricesjDetailFragment.
     */
    public static ModifyPricesjDetailFragment newInstance(EpbApplication epbApplication, HH_SJ_MAS bill) {
        // The bill is stored both as a Serializable argument and directly in the field, and
        // onCreate later replaces the field with the argument's value.
        ModifyPricesjDetailFragment fragment = new ModifyPricesjDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the adapter index, which follows m_Line_List order because the adapter
        // is filled from that list. After handing the position to the bill, the fragment pops
        // itself off the back stack.
        bill.fDetail_GetDtl(position);
        back();
    }


    public ModifyPricesjDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any application reference set by newInstance with the one from the host
        // activity.
        epbApplication = (EpbApplication) getActivity().getApplication();
        bill = (HH_SJ_MAS) getArguments().getSerializable(ARG_PARAM1);
        // On recreation, the adapter is refilled from the saved list and blockInitialized is
        // restored, so onCreateView keeps these lines instead of reloading EpbDataList.
        if (savedInstanceState != null) {
            List epDataList = (List) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modifypricesj_fragment_detail, container, false);
        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnClear)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.lblINDEX)).setText(bill.m_Line_List.size() + "");

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view replaces the list whenever the adapter holds no items.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Both branches end in the not-loading state, which shows the no-data text and hides the
        // loading text and progress bar.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        }else{
            adjustEmptyView(view, false);
        }

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh ArrayList of the adapter's current items, not the bill's list, together
        // with the init flag.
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
        // The host activity must implement the listener, or attaching fails with a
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
    public void onClick(View view) {
        // Sends each of the three buttons to its action by view id; any other id does nothing.
        int id = view.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnClear) {
            clear();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * 作废函数
     * @param linear
     * @param line
     */
    private void showBackgroundColor(LinearLayout linear, HH_SJ_LINE line) {
    }

    /**
     * 清空操作
     */
    private void clear() {
        // With no lines there is nothing to clear, so no dialog is shown.
        if (bill.m_Line_List.size() <= 0) {
            return;
        }
        String message = "你要清除所有的条目吗?";
        String information = "信息";
        AlertDialog dialog1 = new AlertDialog.Builder(getActivity())
                .setTitle(information).setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A previous clear task, if any, is cancelled before the new one replaces
                        // it in the field.
                        if (clearAsyncTask != null) clearAsyncTask.cancel(true);
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog1.show();
    }

    /**
     * 返回上一页
     */
    private void back() {
        // Pops the activity's fragment back stack, returning to the screen that added this
        // fragment.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * 单据完成
     */
    private void complete() {
        // Completion is blocked when the bill has no lines; an info dialog is shown and nothing
        // else happens.
        if (bill.m_Line_List.size() <= 0) {
            String message = getString(R.string.string_message_no_item);
            String information = getString(R.string.string_information);
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(information).setMessage(message)
                    .setIcon(R.drawable.info).setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).create();
            dialog.show();
            return;
        }
        // Stops at the first line whose net price is zero or negative, passes that line to the
        // bill and shows an error without sending anything. For example, prices 5.00, 0.00, -1.00
        // stop at the second line.
        for(HH_SJ_LINE line : bill.m_Line_List){
            // compareTo is used rather than equals, so 0 and 0.00 both count as zero despite their
            // different scales.
            if(line.dNET_PRICE.compareTo(BigDecimal.ZERO)<=0){
                bill.fDetail_GetDtl(line);
                String information = getString(R.string.string_information);
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(information).setMessage("价格不能为零或负数")
                        .setIcon(R.drawable.info).setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                }).create();
                dialog.show();
                return;
            }
        }

        String message = getString(R.string.string_message_want_complete);
        String information = "信息";
        AlertDialog dialog1 = new AlertDialog.Builder(getActivity())
                .setTitle(information).setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels any earlier complete task before starting a new one for the same
                        // bill.
                        if (completeAsyncTask != null)
                            completeAsyncTask.cancel(true);
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog1.show();
    }

    /**
     * 获取adapter
     *
     * @return the adapter
     */
    private EpbDataAdapter getAdapter() {
        // Created lazily because onCreate may need the adapter before onCreateView runs. The
        // constructor calls getActivity(), so the first call must come after the fragment is
        // attached.
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * 适配器
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_SJ_LINE> {

        /**
         * Copies the current items in adapter order into a new ArrayList that can be put into a
         * Bundle.
         */
        public ArrayList<HH_SJ_LINE> collectEpbDataList() {
            ArrayList<HH_SJ_LINE> epDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                epDataList.add(getItem(i));
            }
            return epDataList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The superclass inflates the row layout and writes item.toString() into txtSTK_ID,
            // which is overwritten below with the stock id.
            View row = super.getView(position, convertView, parent);
            HH_SJ_LINE item = getItem(position);
            LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, item);
            TextView txtviewINDEX = (TextView) row.findViewById(R.id.txtINDEX);
            TextView txtviewSTK_ID = (TextView) row.findViewById(R.id.txtSTK_ID);
            TextView txtviewNAME = (TextView) row.findViewById(R.id.txtNAME);
            TextView txtviewNET_PRICE = (TextView) row.findViewById(R.id.txtNET_PRICE);
            TextView txtviewUOM_ID = (TextView) row.findViewById(R.id.txtUOM_ID);


            // Displays a one-based row number, e.g. position 0 shows "1".
            txtviewINDEX.setText((position + 1) + "");
            txtviewSTK_ID.setText(item.sSTK_ID);
            txtviewNAME.setText(item.sNAME);
            // Formats the BigDecimal price to two decimals using the default locale, rounding half
            // up, e.g. 3.456 shows "3.46" and 12.5 shows "12.50".
            txtviewNET_PRICE.setText(String.format("%.2f", item.dNET_PRICE));
            txtviewUOM_ID.setText(item.sUOM_ID);


            return row;
        }


        public EpbDataAdapter() {
            // Uses the line-item layout, with txtSTK_ID as the text view that ArrayAdapter fills
            // by default.
            super(getActivity(), R.layout.modifypricesj_detail_line_item, R.id.txtSTK_ID);
        }
    }

    /**
     * 调整空视图的显示
     *
     * @param view    the view
     * @param loading the boolean
     */
    private void adjustEmptyView(View view, boolean loading) {
        // With loading true, the loading text and progress bar are shown and the no-data text is
        // hidden; with false it is the reverse. Each view is changed only if the layout contains
        // it.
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
     * 设置可用性
     *
     * @param enabled the boolean
     */
    private void setEnablement(boolean enabled) {
        // Returns without action once the fragment is detached. The list view is looked up in the
        // activity's view hierarchy, not in the fragment's own view.
        if (getActivity() == null) return;
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);
    }


    /**
     * 清空
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts the SQL built by bill.startClear() to the settings URL plus "execute",
                // wrapped as {"data":{"sql":...}}.
                String strUrl = epbApplication.m_epbSetting.m_url + "execute";
                String strSql = bill.startClear();
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", strSql);
                jsonContent.put("data", jsonData);

                String strResult = HttpClient.invoke(strUrl, jsonContent.toString());
                // A null or empty response is turned into a failure with status "F" and the
                // network message.
                if (strResult == null||"".equals(strResult)) {
                    EpbReturnObject apiReturnObject = new EpbReturnObject();
                    apiReturnObject.status = "F";
                    apiReturnObject.message = getString(R.string.string_message_no_return_network);
                    return apiReturnObject;
                } else {
                    JSONObject jsonReturn = new JSONObject(strResult);
                    // getString throws if "status" or "message" is missing, and the catch below
                    // turns that into status "F".
                    String strStatus = EpbFunction.getString(jsonReturn.getString("status"));
                    String strMessage = EpbFunction.getString(jsonReturn.getString("message"));

                    EpbReturnObject apiReturnObject = new EpbReturnObject();
                    apiReturnObject.status = strStatus;
                    apiReturnObject.message = strMessage;
                    apiReturnObject.object = jsonReturn;

                    return apiReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject apiReturnObject = new EpbReturnObject();
                apiReturnObject.status = "F";
                apiReturnObject.message = message;
                return apiReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog and disables the list so no line can be picked while the
            // clear runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject apiReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is detached, a successful clear is still applied to the bill so
                // its local state matches the server, but no UI is touched.
                if (getActivity() == null) {
                    if ("S".equals(apiReturnObject.status))
                        bill.completeClear();
                    return;
                }
                if (!"S".equals(apiReturnObject.status)) {
                    Toast.makeText(getActivity(), apiReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    // completeClear reports whether the local clear succeeded; on true the
                    // fragment goes back, and on false a failure toast is shown and the fragment
                    // stays.
                    if(bill.completeClear()){
                        back();
                    }else{
                        String clearFailure = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), clearFailure, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // The dialog is dismissed again here in case the exception came before the first
                // dismissal.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path. setEnablement itself returns early when the fragment is
                // detached.
                setEnablement(true);
            }
        }
    }

    /**
     * 单据完成
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The bill to complete, captured when the task is created.
         */
        private final HH_SJ_MAS hh7MasBill;

        private CompleteAsyncTask(HH_SJ_MAS Bill) {
            hh7MasBill = Bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts the bill's rec key, app code and the current user id to the settings URL
                // plus "sjComplete".
                String strUrl = epbApplication.m_epbSetting.m_url + "sjComplete";
                JSONObject jsonContent = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonContent.put("data", jsonData);

                String strResult = HttpClient.invoke(strUrl, jsonContent.toString());
                // An empty reply or any exception is mapped to status "F", the same way as in the
                // clear task.
                if (strResult == null||"".equals(strResult)) {
                    EpbReturnObject apiReturnObject = new EpbReturnObject();
                    apiReturnObject.status = "F";
                    apiReturnObject.message = getString(R.string.string_message_no_return_network);
                    return apiReturnObject;
                } else {
                    JSONObject jsonReturn = new JSONObject(strResult);
                    String strStatus = EpbFunction.getString(jsonReturn.getString("status"));
                    String strMessage = EpbFunction.getString(jsonReturn.getString("message"));

                    EpbReturnObject apiReturnObject = new EpbReturnObject();
                    apiReturnObject.status = strStatus;
                    apiReturnObject.message = strMessage;
                    apiReturnObject.object = jsonReturn;

                    return apiReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject apiReturnObject = new EpbReturnObject();
                apiReturnObject.status = "F";
                apiReturnObject.message = message;
                return apiReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject apiReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When detached, the result is dropped and, unlike clear, the bill is left as it
                // is.
                if (getActivity() == null) {
                    return;
                }
                // Failures are shown in a dialog with the server's message or the exception text,
                // and the fragment stays on screen.
                if (!"S".equals(apiReturnObject.status)) {
                    String information = getString(R.string.string_information);
                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(information).setMessage(apiReturnObject.message)
                            .setIcon(R.drawable.info).setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).create();
                    dialog.show();
                } else {
                    // The parsed reply was stored in object by doInBackground. A missing "data"
                    // object throws here and is reported as a toast by the catch.
                    JSONObject jsonReturn = (JSONObject) apiReturnObject.object;
                    JSONObject jsonData = jsonReturn.getJSONObject("data");
                    // The doc id is optional; e.g. "A1" makes the message the success text, a
                    // comma, the doc-id label and ":A1", while an empty doc id leaves only the
                    // success text.
                    String strDocId = jsonData.optString("docId", "");

                    String message = getString(R.string.string_success);
                    if (strDocId != null && !"".equals(strDocId)) {
                        message = message
                                + ","
                                + getString(R.string.string_doc_id)
                                + ":" + strDocId;
                    }

                    String information = getString(R.string.string_information);
                    // Not cancelable, so the user has to press OK, which resets the bill through
                    // init and then goes back.
                    Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                            .setTitle(information).setMessage(message)
                            .setIcon(R.drawable.info).setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            bill.init();
                                            back();
                                        }
                                    }).create();
                    dialog.show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the list whether the completion succeeded, failed or threw.
                setEnablement(true);
            }
        }
    }

}
