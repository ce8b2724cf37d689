/*
 * Shows the lines of one HH_SJ_MAS bill in a list and lets the user go back, clear every line, or
 * complete the bill. newInstance hands over the bill and the application. The bill is also kept in
 * the arguments so that onCreate can rebuild the screen after recreation, together with the
 * adapter rows saved by onSaveInstanceState. Clear and complete each ask for confirmation, then
 * run an AsyncTask that posts JSON to a URL built from the application settings. On an "S" status
 * the task updates the bill and pops the back stack. While a task runs, a progress dialog is shown
 * and the list is disabled.
 */
package com.bririren.epb_handheld.replenishmentsj;

import android.app.AlertDialog;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ReplenishmentsjDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReplenishmentsjDetailFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the adapter rows that onSaveInstanceState stores and onCreate reads back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Once true, onCreateView keeps the rows already in the adapter and does not reload them from
     * EpbDataList. It is saved and restored with the instance state, so recreation keeps the
     * restored rows.
     */
    private boolean blockInitialized = false;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * Holds the same list object as bill.m_Line_List, as assigned in newInstance. It is the source
     * of the first adapter fill in onCreateView.
     */
    private List<HH_SJ_LINE> EpbDataList;
    private HH_SJ_MAS bill;
    /**
     * At most one task of each kind is tracked; starting a new one cancels the one held here
     * first.
     */
    private ClearAsyncTask clearAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;

    public ReplenishmentsjDetailFragment() {
        super();
    }

    /**
     * The application object is not put in the Bundle, so it is set directly on the instance. The
     * bill goes both into the arguments (serializable) and into the field, so later recreation can
     * read it back from the arguments.
     */
    public static ReplenishmentsjDetailFragment newInstance(EpbApplication epbApplication, HH_SJ_MAS bill) {
        final ReplenishmentsjDetailFragment fragment = new ReplenishmentsjDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Passes the tapped row position to the bill, then pops the back stack. Tapping a row
        // therefore always leaves this screen.
        bill.fDetail_GetDtl(position);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment was recreated, so fields set only by newInstance are
        // empty. They are reloaded here from the activity's application, the arguments and the
        // saved adapter rows.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH_SJ_MAS) getArguments().getSerializable(ARG_PARAM1);
            List<HH_SJ_LINE> savedEpbDataList = (List<HH_SJ_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(savedEpbDataList);
            }
            // Defaults to false when the key is absent. When it is true, onCreateView will not
            // refill the adapter, so the rows added just above are the ones shown.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.replenishmentsj_fragment_detail, container, false);

        //complete按钮点击事件
        final Button btnComplete = view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        //btnClear按钮点击事件
        final Button btnClear = view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        //back按钮点击事件
        final Button btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        final TextView lblINDEX = view.findViewById(R.id.lblINDEX);
        // Shows the number of lines in the bill, for example "3" for three lines, not the index of
        // a selected row.
        lblINDEX.setText(bill.m_Line_List.size() + "");

        final ListView listView = view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view appears only when the adapter has no rows. adjustEmptyView then decides
        // which of its children are visible.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First creation copies the bill's lines into the adapter once. After a restore, the flag
        // is already true and the saved rows stay in place.
        if (!blockInitialized) {
            this.getAdapter().clear();
            this.getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;
            // Both branches pass loading=false, so the empty view shows its no-data text and hides
            // the loading text and progress bar.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //save adapter data
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener, otherwise attaching fails at once with
        // a RuntimeException.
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
        // Cleared on detach so onButtonPressed skips the callback while the fragment is detached.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Sends each of the three buttons to its action by view id; other ids are ignored.
        int viewId = v.getId();
        if (viewId == R.id.btnBack) {
            back();
        } else if (viewId == R.id.btnComplete) {
            complete();
        } else if (viewId == R.id.btnClear) {
            clear();
        }
    }

    private void clear(){
        //没数据就直接返回
        if (bill.m_Line_List.size() <= 0) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("信息")
                .setMessage("你要清除所有的条目吗?")
                .setIcon(R.drawable.question)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A task that is still running is cancelled before a new one starts, so
                        // only the newest clear task is held in the field.
                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void back() {
        // Leaves this screen by popping the activity's fragment back stack; the calling screen is
        // expected to be the previous entry.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Creates the adapter on first use. Its constructor needs getActivity(), so the first call
     * must come once the fragment is attached, as onCreate and onCreateView ensure.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;

        } else {
            this.adapter = new EpbDataAdapter();
        }
        return adapter;
    }

    /**
     * With loading true, the loading text and progress bar show and the no-data text is hidden;
     * false does the reverse. Each view is looked up by id and skipped when the layout lacks it.
     */
    private void adjustEmptyView(View view, boolean loading) {
        final View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        final View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        final View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it enables or disables the list
     * found by id in the activity's view tree, so rows cannot be tapped while a task runs.
     */
    private void setEnablement(boolean value){
        if (getActivity() == null) {
            return;
        }
        ListView lvMain = getActivity().findViewById(R.id.dataFragmentListView);
        lvMain.setEnabled(value);
    }

    private void complete() {
        //没数据就直接返回
        if (bill.m_Line_List.size() <= 0) {
            String message = getString(R.string.string_message_no_item);
            String title = getString(R.string.string_information);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
            return;
        }
        //检查数量
        for (HH_SJ_LINE line : bill.m_Line_List) {
            if (line.dUOM_QTY.compareTo(BigDecimal.ZERO) <= 0) {
                String title = getString(R.string.string_information);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage("件数要大于0")
                        .setIcon(R.drawable.info)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
                bill.fDetail_GetDtl(line);
                return;
            }
        }
        //弹出确认窗口
        String message = getString(R.string.string_message_want_complete);
        new AlertDialog.Builder(getActivity())
                .setTitle("信息")
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        // The bill is passed into the task, which keeps its own reference and
                        // reads the keys from it in the background.
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void showBackgroundColor(LinearLayout linearLayout, HH_SJ_LINE line) {
    }

    /**
     * Builds each row from replenishmentsj_detail_line_item. Its constructor names txtSTK_ID as
     * the text field, so super.getView inflates or reuses the row and fills that field first;
     * getView then sets all the fields itself.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_SJ_LINE> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.replenishmentsj_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter returns a reused convertView when it gets one. That is why every
            // field is set again below for the current line.
            View view = super.getView(position, convertView, parent);
            final HH_SJ_LINE line = this.getItem(position);

            final LinearLayout linearLayout = view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, line);

            final TextView txtINDEX = view.findViewById(R.id.txtINDEX);
            final TextView txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
            final TextView txtNAME = view.findViewById(R.id.txtNAME);
            final TextView txtSTK_QTY = view.findViewById(R.id.txtSTK_QTY);
            final TextView txtUOM_ID = view.findViewById(R.id.txtUOM_ID);

            // The displayed index starts at one: position 0 shows "1".
            txtINDEX.setText((position + 1) + "");
            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            // dSTK_QTY is shown with BigDecimal.toString, whereas complete checks dUOM_QTY.
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID);

            return view;
        }

        /**
         * Copies the adapter's current items, in display order, into a new ArrayList for the saved
         * state. An empty adapter yields an empty list.
         */
        public ArrayList<HH_SJ_LINE> collectEpbDataList() {
            final int count = this.getCount();
            final ArrayList<HH_SJ_LINE> epbDataList = new ArrayList<HH_SJ_LINE>();
            for (int i = 0; i < count; i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH_SJ_MAS hh7MasBill;

        private CompleteAsyncTask(HH_SJ_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts {"data":{"recKey","appCode","userId"}} to the base URL followed by
                // "sjComplete". The keys come from the bill and the logged-in user.
                final String targetUrl = epbApplication.m_epbSetting.m_url + "sjComplete";

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", data);

                final String responseString = HttpClient.invoke(targetUrl, json.toString());
                // A null or empty response becomes status "F" with the no-network message.
                // Otherwise status and message are read from the JSON, and the whole object is
                // kept so onPostExecute can read data.docId.
                if (responseString != null && !"".equals(responseString)) {
                    JSONObject object = new JSONObject(responseString);
                    final String status = EpbFunction.getString(object.getString("status"));
                    final String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;
                    return epbReturnObject;

                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {

                final String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: it shows the shared progress dialog and
            // disables the list until onPostExecute re-enables it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // The progress dialog is dismissed first, so it closes even when the fragment has
                // been detached and the method returns early.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                final String status = result.status;
                // On success the message adds the document id when the response carries one. With
                // a docId of "123", the text becomes the success string, then ",", the doc id
                // label, ":" and "123".
                if ("S".equals(status)) {

                    String message = getString(R.string.string_success);
                    JSONObject jsonObject = (JSONObject) result.object;
                    final JSONObject jsData = jsonObject.getJSONObject("data");
                    final String varDocId = jsData.optString("docId", "");

                    if (varDocId != null && !"".equals(varDocId)) {
                        message += "," + getString(R.string.string_doc_id) + ":" + varDocId;
                    }
                    String title = getString(R.string.string_information);


                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The bill is reset and the screen is left only after the user
                                    // presses OK on the success dialog, not as soon as the
                                    // response arrives.
                                    bill.init();
                                    back();
                                }
                            })
                            .create().show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.string_information))
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create().show();
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return. setEnablement itself does
                // nothing when the activity is gone.
                setEnablement(true);
            }
        }
    }

    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String serverUrl = epbApplication.m_epbSetting.m_url;
                // bill.startClear() is run on the background thread and returns SQL text. The SQL
                // is posted as {"data":{"sql":...}} to the base URL followed by "execute".
                final String targetUrl = serverUrl + "execute";
                final String sql = bill.startClear();

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                json.put("data", data);
                final String responseString = HttpClient.invoke(targetUrl, json.toString());
                // The response is handled the same way as in CompleteAsyncTask: empty means "F"
                // with the no-network message, otherwise status and message come from the JSON.
                if (responseString != null && !"".equals(responseString)) {
                    JSONObject object = new JSONObject(responseString);
                    final String status = EpbFunction.getString(object.getString("status"));
                    final String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;
                    return epbReturnObject;

                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {

                final String message = throwable.getMessage();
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
                // Even when detached, a successful server clear is still applied to the bill
                // through completeClear, so the bill's local state follows the server. Nothing is
                // shown on screen in that case.
                if (getActivity() == null) {
                    if ("S".equals(result.status))
                        bill.completeClear();
                    return;
                }
                final String status = result.status;
                if ("S".equals(status)) {
                    // completeClear decides whether the screen closes: true pops the back stack,
                    // false keeps the screen and shows the clear-failure toast.
                    if (bill.completeClear()) {
                        back();
                    } else {
                        String message = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }

                } else {
                    // A non-"S" status shows the server's or the exception's message as a toast,
                    // and the bill is left unchanged.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the given Uri while a listener is attached.
         */
        void onFragmentInteraction(Uri uri);
    }
}
