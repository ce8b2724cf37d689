/*
 * Shows the lines of one bill in a list, lets the user switch a line's pick flag or every line's
 * pick flag, and returns to the previous screen on Back or on a row tap. Each switch runs through
 * an AsyncTask. The bill builds an SQL string, which is posted as {"data":{"sql":...}} to the
 * configured URL plus "execute". On a reply whose status is "S", the bill is told to complete the
 * change, and the row colours and total labels are refreshed. The fragment holds the same bill and
 * line-list references that newInstance was given. The adapter is filled from that list only once
 * per fragment instance, and the pick controls are enabled only when the application's pickFlg
 * setting is true.
 */
package com.bririren.epb_handheld.autonfgrwo2;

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

public class AutonFgrwo2DetailFragment extends Fragment implements View.OnClickListener
    , AdapterView.OnItemClickListener {
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * True once the adapter has been filled from EpbDataList. It is saved and restored with the
     * instance state, so a recreated or returning view does not refill the adapter over its
     * current items.
     */
    private boolean blockInitialized = false;

    private EpbApplication epbApplication;
    private HH7_MAS bill;
    /**
     * Set only in newInstance, to the same list object as bill.m_Line_List, so the adapter's first
     * fill shows the bill's own line objects.
     */
    private List<HH7_LINE> EpbDataList;

    private String mParam1;
    private String mParam2;
    private EpbDataAdapter adapter;

    private OnFragmentInteractionListener mListener;

    /**
     * Each field keeps the last task started, so that a new request can cancel the previous one of
     * the same kind before it starts.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    public AutonFgrwo2DetailFragment() {
        // Required empty public constructor
    }
    /**
     * The bill goes into the arguments as a Serializable so that onCreate can read it back after
     * recreation. The fields are also set directly for the first creation. epbApplication is not
     * in the bundle, so onCreate takes it from the activity instead.
     */
    public static AutonFgrwo2DetailFragment newInstance( EpbApplication epbApplication
        , HH7_MAS bill) {
        AutonFgrwo2DetailFragment fragment = new AutonFgrwo2DetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;

        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row tap hands that line to the bill and then pops this fragment, so selecting a line
        // always ends the detail screen.
        HH7_LINE item = getAdapter().getItem(position);
        bill.fDetail_GetDtl(item);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on recreation. A system-created instance goes through the empty constructor, so the
        // fields that newInstance set are null here and must be rebuilt from the application, the
        // arguments and the saved bundle.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            // The restored list replaces whatever the adapter holds. getAdapter creates the
            // adapter here, which is possible because the activity is attached by onCreate.
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.autonfgrwo2_fragment_detail, container, false);
        final Button btnCheckAll = (Button) rootView.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);
        final Button btnUnCheckAll = (Button) rootView.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Check-all and uncheck-all follow the pickFlg setting, while Back is always enabled.
        btnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);
        btnUnCheckAll.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The inflated view is passed in because it is not attached to the activity yet, so an
        // activity-wide lookup would not find the labels.
        showInfo(rootView);

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view only, the adapter is filled from the bill's lines and the empty view
        // shows its loading indicators. Later views keep the adapter's items, and the empty view
        // shows the no-data text instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(rootView, true);
        } else {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    /**
     * Finds the labels in the given view or, when the view is null as it is after an async task,
     * in the activity. For example, if iPICK_ITEM_TOTAL is 3 and the bill has 10 lines, lblINDEX
     * reads "3/10". lblQTYINFO shows dPICK_STK_QTY_TOTAL over dSTK_QTY_TOTAL in the same way.
     */
    private void showInfo(View view ) {
        TextView lblQTYINFO ;
        TextView lblINDEX;
        if ( view != null) {
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

        }
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL );
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the adapter's current items as an ArrayList so that they can be restored as a
        // Serializable in onCreate.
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
        // Every case returns, so the position of the default label has no effect. Clicks from
        // views other than the three buttons are ignored.
        switch (v.getId()) {
            default:
                return;
            case R.id.btnBack:
                back();
                return;
            case R.id.btnCheckAll:
                modifyAllPICK_FLG(true);
                return;
            case R.id.btnUnCheckAll:
                modifyAllPICK_FLG(false);
                return;
        }
    }

    /**
     * Sends one line's new pick flag to the server. It also keeps the row's layout so the row can
     * be recoloured without redrawing the whole list.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;
        private final String sPICK_FLG;
        private final LinearLayout linearLayout;
        private ModifyPICK_FLGAsyncTask (LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG ) {
            // The checkbox state is stored as "Y" or "N", the same values that getView and
            // showBackgroundColor test in sPICK_FLG.
            sPICK_FLG = bPICK_FLG ? "Y" : "N";
            this.line = line;
            this.linearLayout = linearLayout;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(line, sPICK_FLG);
                JSONObject requestJSON = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                dataJsonObject.put("sql", sql);
                requestJSON.put("data", dataJsonObject);
                // The same request shape, {"data":{"sql":sql}}, is used by the all-lines task.
                // Only the SQL, built by the bill, differs.
                String ret = HttpClient.invoke(url, requestJSON.toString());
                // A null or empty reply becomes a status "F" result with a fixed message, so
                // onPostExecute always receives a non-null object.
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject retObj = new EpbReturnObject();
                    retObj.status = "F";
                    retObj.message = "No get return value";
                    return retObj;
                }
                JSONObject jObject = new JSONObject(ret);
                // getString throws when "status" or "message" is missing. The catch below turns
                // that into an "F" result carrying the exception message.
                String status = EpbFunction.getString(jObject.getString("status"));
                String message = EpbFunction.getString(jObject.getString("message"));
                EpbReturnObject retObj = new EpbReturnObject();
                retObj.status = status;
                retObj.message = message;
                retObj.object = jObject;
                return retObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
                return retObj;
            }
        }

        @Override
        protected void onPreExecute() {
            // Disabling the list blocks further row taps and checkbox clicks until onPostExecute
            // re-enables it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject retObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment has been detached, a successful server change is still applied
                // to the bill in memory, so the bill matches the server. All UI work is skipped.
                if (getActivity() == null) {
                    if ("S".equals(retObj.status)) {
                        bill.completeModifyPICK_FLG(line);
                    }
                    return;
                }
                // On failure the line is not completed, so the next getView sets the checkbox back
                // from line.sPICK_FLG.
                if (!"S".equals(retObj.status)) {
                    Toast.makeText(getActivity(), retObj.message, Toast.LENGTH_LONG).show();
                    return ;
                }
                // The row and totals are refreshed only if the bill reports that it applied the
                // change. Otherwise a toast reports an error even though the server answered "S".
                if (bill.completeModifyPICK_FLG(line)) {
                    showBackgroundColor(linearLayout, line);
                    showInfo(null);
                } else {
                    Toast.makeText(getActivity(), "Change Pick Flg error", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early returns, so the list cannot stay
                // disabled after a request.
                setEnablement(true);
            }
        }
    }
    private void back() {
        // Pops the top entry from the activity's fragment back stack, which is expected to be this
        // fragment.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Asks for confirmation first. Only the Yes button starts the request, cancelling any earlier
     * all-lines task.
     */
    private void modifyAllPICK_FLG(boolean bPICK_FLG) {
        final String message = bPICK_FLG ? getString(R.string.string_message_want_check_all) :  getString(R.string.string_message_want_uncheck_all);
        final String title = getString(R.string.string_information);
        final String yes = getString(R.string.string_yes);
        final String no = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        if (modifyAllPICK_FLGAsyncTask != null) {
                            modifyAllPICK_FLGAsyncTask.cancel(true);
                        }
                        modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                        modifyAllPICK_FLGAsyncTask.execute();
                    }
                }).setNegativeButton(no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Sets every line's pick flag to "Y" or "N" in one request. It follows the same protocol and
     * detached-fragment handling as the single-line task.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private ModifyAllPICK_FLGAsyncTask (boolean bPICK_FLG) {
            this.sPICK_FLG = bPICK_FLG ? "Y" : "N";
        }
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyAllPICK_FLG(sPICK_FLG);
                JSONObject requestJSON = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                dataJsonObject.put("sql", sql);
                requestJSON.put("data", dataJsonObject);
                String ret = HttpClient.invoke(url, requestJSON.toString());
                if (ret == null || "".equals(ret)) {
                    EpbReturnObject retObj = new EpbReturnObject();
                    retObj.status = "F";
                    retObj.message = "No get return value";
                    return retObj;
                }
                JSONObject jObject = new JSONObject(ret);
                String status = EpbFunction.getString(jObject.getString("status"));
                String message = EpbFunction.getString(jObject.getString("message"));
                EpbReturnObject retObj = new EpbReturnObject();
                retObj.status = status;
                retObj.message = message;
                retObj.object = jObject;
                return retObj;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
                return retObj;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject retObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(retObj.status)) {
                        bill.completeModifyAllPICK_FLG(sPICK_FLG);
                    }
                    return;
                }
                final String title = getString(R.string.string_information);
                final String ok = getString(R.string.string_ok);
                // Results are shown in dialogs here, where the single-line task uses toasts. The
                // OK buttons only close their dialog.
                if (!"S".equals(retObj.status)) {
                    final String message = retObj.message;
                    new AlertDialog.Builder(getActivity()).setTitle(title)
                            .setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which) {
                                }
                            }).create().show();
                    return ;
                }
                // notifyDataSetChanged makes getView rebind every visible row, so each checkbox
                // and colour is reset from the updated lines.
                if (bill.completeModifyAllPICK_FLG(sPICK_FLG)) {
                    adapter.notifyDataSetChanged();
                    showInfo(null);
                    final String message = getString(R.string.string_success);
                    new AlertDialog.Builder(getActivity()).setTitle(title)
                            .setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                }
                            }).create().show();
                } else {
                    final String message = getString(R.string.string_message_save_failure);
                    new AlertDialog.Builder(getActivity()).setTitle(title)
                            .setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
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
     * Created lazily on first use. Because the ArrayAdapter constructor uses getActivity(), the
     * first call must happen while the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {

        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // super.getView writes each item's toString into txtSTK_ID. getView then overwrites it
            // with sSTK_ID.
            super(getActivity(), R.layout.autonfgrwo2_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView may be a recycled row, so the colour, checkbox state and click listener
            // are all set again for the current line on every bind.
            View view = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);
            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, line);

            TextView txtSRC_DOC_DOC_ID = (TextView) view.findViewById(R.id.txtSRC_DOC_DOC_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);
            // A new listener is set on each bind so that it refers to this row's line and layout,
            // not to a line the recycled view showed before.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs, the click has already toggled the checkbox, so
                    // isChecked is the state the user wants.
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null) {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSRC_DOC_DOC_ID.setText(line.sSRC_DOC_DOC_ID);
            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }
            // dSTK_QTY and dSRC_STK_QTY must be non-null, because toString is called on both
            // without a check.
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            return view;
        }

        /**
         * Copies the adapter's items in display order into a new list, used for saving the
         * instance state.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();

            for (int i = 0; i < getCount(); ++i) {
                epDataList.add(getItem(i));
            }
            return epDataList;
        }
    }

    /**
     * Each of the three views is optional in the layout and is skipped when it is absent.
     * loadingData true shows the loading text and progress bar and hides the no-data text, and
     * false does the opposite.
     */
    private void adjustEmptyView(View rootView, boolean loadingData) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loadingData ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it looks the list up through the
     * activity, because the tasks hold no reference to the root view.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) return;
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);
    }

    // White when not picked, yellow when picked quantity differs from source, green otherwise
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {
        // Any sPICK_FLG other than "N", including null, counts as picked. For example, a picked
        // line with dSTK_QTY 4 and dSRC_STK_QTY 5 turns yellow, and one with 5 and 5 turns green.
        if ("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else if ( line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
            linearLayout.setBackgroundColor(Color.YELLOW);
        } else {
            linearLayout.setBackgroundColor(Color.GREEN);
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
}
