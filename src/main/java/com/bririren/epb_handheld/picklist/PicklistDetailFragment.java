/*
 * Shows one picklist bill's lines in a list, lets the user tick lines as picked one at a time or
 * all at once, and submits the whole bill as complete. Each change runs on a background task in
 * two phases: the bill builds SQL statements, the task posts them as JSON to the configured
 * server, and the bill applies the change locally only after the server answers with status "S".
 * The shared running flag blocks a second confirmation dialog for check-all, uncheck-all or
 * complete until the current one is declined or its task finishes. Row colours and the picked
 * totals are redrawn from the bill after each successful update. A successful completion pops this
 * fragment and calls the target fragment's onReturn.
 */
package com.bririren.epb_handheld.picklist;

import android.app.Activity;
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
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicklistDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Bundle keys for the state kept across recreation in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "bill";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public boolean bOVERQTY = false;
    /**
     * bPICKFLG2 enables the tick box on every row and bPICKFLG3 enables the check-all and
     * uncheck-all buttons; both are saved and restored with the instance state.
     */
    public boolean bPICKFLG1 = true;
    public boolean bPICKFLG2 = true;
    public boolean bPICKFLG3 = true;

    private EpbApplication epbApplication;
    /**
     * Created lazily by getAdapter; holds the same HH7_LINE objects as the bill's line list after
     * the first fill in onCreateView.
     */
    private EpbDataAdapter adapter;
    /**
     * Set to the very list object bill.m_Line_List, not a copy, both in newInstance and on
     * recreation in onCreate.
     */
    private List<HH7_LINE> EpbDataList;

    /**
     * False until the adapter has first been filled from EpbDataList, so a rebuilt view after
     * restore keeps the saved rows instead of reloading them.
     */
    private boolean blockInitialized = false;
    /**
     * Set when a check-all, uncheck-all or complete dialog opens; cleared by No, by cancelling the
     * dialog, or in the finally block of the task the dialog started. Clicks arriving while it is
     * set are ignored.
     */
    private boolean running = false;

    /**
     * At most one task of each kind is kept; starting a new one cancels the previous reference
     * first.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;

    /**
     * The bill whose lines are shown; it builds the SQL for each change and records the change
     * once the server accepts it.
     */
    private HH7_MAS bill;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Receives onReturn after a successful completion; it is also registered as the target
     * fragment so it can be found again after recreation.
     */
    private CommonInterface m_CommonInterface;

    public PicklistDetailFragment()
    {

    }

    /**
     * Sets fields directly for the first creation and also stores the bill in the arguments,
     * because a recreated fragment is built by the empty constructor and must rebuild its fields
     * in onCreate. commonInterface must be a Fragment, or the cast for setTargetFragment throws
     * ClassCastException.
     */
    public static PicklistDetailFragment newInstance(CommonInterface commonInterface, EpbApplication epbApplication, HH7_MAS bill)
    {
        PicklistDetailFragment fragment = new PicklistDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        fragment.m_CommonInterface = commonInterface;
        fragment.setTargetFragment((Fragment) commonInterface, 0);
        return fragment;
    }


    /**
     * Tapping a row hands that line to the bill's detail routine and then leaves this screen by
     * popping the back stack.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        HH7_LINE line = getAdapter().getItem(position);
        bill.fDetail_GetDtl(line);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A null application reference means the fragment was recreated by the system rather than
        // by newInstance, so the fields are rebuilt from the activity, the arguments bundle and
        // the target fragment.
        if (epbApplication == null)
        {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            EpbDataList = bill.m_Line_List;
            m_CommonInterface = (CommonInterface) getTargetFragment();
        }
        // On restore the adapter is refilled from the saved copy of its rows; getAdapter creates
        // the adapter here if needed, which works because onCreate runs after the fragment is
        // attached.
        if (savedInstanceState != null)
        {
            @SuppressWarnings("unchecked")
            List<HH7_LINE> savedEpbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedEpbDataList != null)
            {
                getAdapter().clear();
                getAdapter().addAll(savedEpbDataList);
            }
            // Only blockInitialized and the two flags bPICKFLG2 and bPICKFLG3 come back; each
            // falls back to its current value when the key is absent.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            bPICKFLG2 = savedInstanceState.getBoolean("bPICKFLG2", bPICKFLG2);
            bPICKFLG3 = savedInstanceState.getBoolean("bPICKFLG3", bPICKFLG3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        // padFlg in the app settings picks the tablet layout; getAdapter uses the same flag to
        // choose the matching row layout.
        if(epbApplication.m_epbSetting.padFlg) {
            rootView = inflater.inflate(R.layout.picklist_fragment_detail_pad, container, false);
        } else {
            rootView = inflater.inflate(R.layout.picklist_fragment_detail, container, false);
        }
        rootView.findViewById(R.id.btnComplete).setOnClickListener(this);

        Button btnCheckAll = (Button) rootView.findViewById(R.id.btnCheckAll);
        btnCheckAll.setOnClickListener(this);

        Button btnUnCheckAll = (Button) rootView.findViewById(R.id.btnUnCheckAll);
        btnUnCheckAll.setOnClickListener(this);

        rootView.findViewById(R.id.btnBack).setOnClickListener(this);

        // Both bulk buttons follow bPICKFLG3; row tick boxes follow bPICKFLG2 separately in the
        // adapter.
        btnCheckAll.setEnabled(bPICKFLG3);
        btnUnCheckAll.setEnabled(bPICKFLG3);

        showInfo(rootView);

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view is shown by the ListView only while the adapter has no rows.
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // The first view creation copies the bill's lines into the adapter and sets the flag so
        // later views reuse the rows already there.
        if (!blockInitialized)
        {
            getAdapter().clear();
            getAdapter().addAll(this.EpbDataList);
            blockInitialized = true;
            // With true the empty view shows the loading text and progress bar and hides the
            // no-data text; with false it shows the no-data text only.
            adjustEmptyView(rootView, true);
        }
        else
        {
            adjustEmptyView(rootView, false);
        }
        return rootView;
    }

    /**
     * Writes picked-quantity and picked-line totals from the bill into the two header labels.
     * Example: picked quantity 3 of 5 and 2 of 4 lines picked shows "3/5" and "2/4".
     */
    private void showInfo(View rootView)
    {
        TextView lblQTYINFO;
        TextView lblINDEX;
        // A null rootView is passed from the task callbacks, where the labels are looked up
        // through the activity because the view is already in place; the caller must make sure
        // getActivity() is not null.
        if (rootView != null) {
            lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSTK_QTY_TOTAL);
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL + "/" + bill.m_Line_List.size());

    }

    /**
     * Checks the bill with fCompleteCheck2 and either shows a blocking message or asks for
     * confirmation; only Yes starts CompleteAsyncTask, and running then stays set until that task
     * finishes.
     */
    private void complete() {

        if(running) {
            return;
        }

        running = true;

        final String title = getString(R.string.string_information);
        final String okTitle = getString(R.string.string_ok);

        String message;
        String positiveButtonTitle;
        String negativeButtonTitle;
        // Result codes handled: 1 and 5 stop here with a message; 0, 2, 3 and 4 each choose their
        // own confirmation text; any other value uses the same text as 0.
        int fCompleteCheck2Result = bill.fCompleteCheck2();
        if(fCompleteCheck2Result == 1) {
            message = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                    .setPositiveButton(okTitle,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).create().show();
            // The blocking paths must clear running themselves, because no task will run to clear
            // it.
            running = false;
            return;
        }
        else if(fCompleteCheck2Result == 5) {
            message = getString(R.string.string_message_check_batch);
            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                    .setPositiveButton(okTitle,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).create().show();
            running = false;
            return;
        }
        else if(fCompleteCheck2Result == 0) {
            message = getString(R.string.string_message_want_complete);
        }
        else if(fCompleteCheck2Result == 2) {
            message = getString(R.string.string_message_no_pick_want_complete);
        }
        else if(fCompleteCheck2Result == 3) {
            message = getString(R.string.string_message_no_match_want_complete);
        }
        else if(fCompleteCheck2Result == 4) {
            message = getString(R.string.string_message_no_pick_match_want_complete);
        }
        else {
            message = getString(R.string.string_message_want_complete);
        }

        positiveButtonTitle = getString(R.string.string_yes);
        negativeButtonTitle = getString(R.string.string_no);

        // On Yes running is left set; the finally block of CompleteAsyncTask resets it.
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(positiveButtonTitle,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancelling the previous task only requests cancellation; its
                                // onPostExecute may still not run, so it no longer updates the
                                // screen.
                                if (completeAsyncTask != null)
                                {
                                    completeAsyncTask.cancel(true);
                                }
                                completeAsyncTask = new CompleteAsyncTask(bill);
                                completeAsyncTask.execute();
                            }
                        }).setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
        {
            // Both No and dismissing the dialog without a choice must clear running, or every
            // later complete and bulk request would be ignored.
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                running = false;
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                running = false;
            }
        }).create().show();
    }

    /**
     * Saves a fresh copy of the adapter's rows as an ArrayList so it can go into the bundle,
     * together with the initialization flag and the two enable flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        savedInstanceState.putBoolean("bPICKFLG2", bPICKFLG2);
        savedInstanceState.putBoolean("bPICKFLG3", bPICKFLG3);
    }

    /**
     * Forwards a URI to the host activity when it is attached; after onDetach the listener is null
     * and the call does nothing.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Routes the four buttons by view id: back pops the screen, complete runs the completion
     * check, and the two bulk buttons ask to set every line's pick flag to "Y" or "N".
     */
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnBack)
        {
            back();
        }
        else if(viewId == R.id.btnComplete) {
            complete();
        }
        else if (viewId == R.id.btnCheckAll)
        {
            modifyAllPICK_FLG(true);
        }
        else if (viewId == R.id.btnUnCheckAll)
        {
            modifyAllPICK_FLG(false);
        }
    }
    /**
     * Leaves this screen by popping the activity's fragment back stack, returning to whatever
     * screen added this fragment.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }
    /**
     * Asks for confirmation before setting the pick flag on all lines; shares the running guard
     * with complete, so only one such dialog or task is active at a time.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        if(running) {
            return;
        }

        running = true;


        String message = null;
        if(bPICK_FLG) {
            message = getString(R.string.string_message_want_check_all);
        }
        else {
            message = getString(R.string.string_message_want_uncheck_all);
        }

        final String title = getString(R.string.string_information);
        final String positiveButtonTitle = getString(R.string.string_yes);
        final String negativeButtonTitle = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(positiveButtonTitle,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // A still-referenced earlier bulk task is cancelled before the new
                                // one starts; the new task clears running when it finishes.
                                if (modifyAllPICK_FLGAsyncTask != null)
                                {
                                    modifyAllPICK_FLGAsyncTask.cancel(true);
                                }
                                modifyAllPICK_FLGAsyncTask = new ModifyAllPICK_FLGAsyncTask(bPICK_FLG);
                                modifyAllPICK_FLGAsyncTask.execute();
                            }
                        }).setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                running = false;
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                running = false;
            }
        }).create().show();
    }


    /**
     * Builds the adapter on first use with the row layout matching padFlg and returns the same
     * instance afterwards, so onCreate, onCreateView and the tasks all work on one adapter.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null)
        {
            return adapter;
        }

        if(epbApplication.m_epbSetting.padFlg) {
            return adapter = new EpbDataAdapter(R.layout.picklist_fragment_detail_pad_item);
        } else {
            return adapter = new EpbDataAdapter(R.layout.picklist_fragment_detail_item);
        }
    }

    /**
     * Binds each HH7_LINE to a row and starts a single-line pick update when the row's tick box is
     * clicked.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE>
    {
        public EpbDataAdapter(int itemLayoutRes)
        {
            // The base adapter writes each item's toString into txtSTK_ID; getView then replaces
            // it with the line's stock id.
            super(getActivity(), itemLayoutRes, R.id.txtSTK_ID);
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // super.getView reuses convertView when given, so every field and colour below is set
            // again for each binding to avoid stale values from another line.
            View view = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);

            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);

            showBackgroundColor(linearLayout, line);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtSTKATTR1 = (TextView) view.findViewById(R.id.txtSTKATTR1);
            TextView txtSTKATTR2 = (TextView) view.findViewById(R.id.txtSTKATTR2);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);

            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            // Row tick boxes are usable only while bPICKFLG2 is true.
            chkPICK_FLG.setEnabled(bPICKFLG2);
            // A click listener, not a checked-change listener, is used, so the setChecked calls
            // further down while binding do not start an update; only a user click does.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The box has already toggled when the click arrives, so its new checked state
                    // is the flag to send: checked sends "Y", unchecked "N".
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();
                    if (modifyPICK_FLGAsyncTask != null)
                    {
                        modifyPICK_FLGAsyncTask.cancel(true);
                    }
                    modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);
                    modifyPICK_FLGAsyncTask.execute();
                }
            });

            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtBIN_ID = (TextView) view.findViewById(R.id.txtBIN_ID);

            txtBIN_ID.setText(line.sBIN_ID);

            txtSTK_ID.setText(line.sSTK_ID);
            txtSTKATTR1.setText(line.sSTKATTR1);
            txtSTKATTR2.setText(line.sSTKATTR2);
            txtNAME.setText(line.sNAME);
            // Only the exact value "Y" shows as ticked; "N", null or any other value shows
            // unticked.
            if ("Y".equals(line.sPICK_FLG))
            {
                chkPICK_FLG.setChecked(true);
            }
            else
            {
                chkPICK_FLG.setChecked(false);
            }
            // Both quantities must be non-null, since toString is called on them directly.
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
            txtBIN_ID.setText(line.sBIN_ID);
            return view;
        }

        /**
         * Copies the adapter's rows in display order into a new ArrayList, which is serializable
         * and can be stored in the saved-state bundle.
         */
        public ArrayList<HH7_LINE> collectEpbDataList()
        {
            ArrayList<HH7_LINE> EpbDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++)
            {
                EpbDataList.add(getItem(i));
            }
            return EpbDataList;
        }
    }

    /**
     * Sends one line's pick flag change to the server and, on success, lets the bill record it and
     * redraws that row and the header totals. Unlike the bulk task it does not use the running
     * guard.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_LINE line;
        private final String sPICK_FLG;
        private final LinearLayout linearLayout;

        /**
         * The row layout is kept so its colour can be updated when the reply arrives without
         * rebuilding the list.
         */
        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean bPICK_FLG)
        {
            if (bPICK_FLG)
            {
                this.sPICK_FLG = "Y";
            }
            else
            {
                this.sPICK_FLG = "N";
            }
            this.line = line;
            this.linearLayout = linearLayout;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                // The bill builds the SQL statements for the change first; the matching
                // completeModifyPICK_FLG call is made only after the server reports success.
                String sqls[] = bill.startModifyPICK_FLG_Picklist(line, sPICK_FLG);
                JSONObject jsobject = new JSONObject();
                JSONObject jsobjData = new JSONObject();
                JSONArray jsarray_sqls = new JSONArray();
                // Each statement is wrapped with a 1-based index. Example: two statements give
                // {"data":{"sqls":[{"sql":s1,"index":1},{"sql":s2,"index":2}]}}.
                for (int i = 0; i < sqls.length; i++) {
                    JSONObject jsobj = new JSONObject();
                    jsobj.put("sql", sqls[i]);
                    jsobj.put("index", i + 1);
                    jsarray_sqls.put(jsobj);
                }
                jsobjData.put("sqls", jsarray_sqls);
                jsobject.put("data", jsobjData);

                String str = HttpClient.invoke(url, jsobject.toString());
                // A null or empty reply becomes a failed result with a fixed message rather than a
                // JSON parse error.
                if (str == null || "".equals(str)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
                JSONObject o = new JSONObject(str);
                // getString on JSONObject throws if "status" or "message" is missing; the catch
                // below turns that into a failed result.
                String status = EpbFunction.getString(o.getString("status"));
                String message = EpbFunction.getString(o.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = o;
                return epbReturnObject;
            }
            catch(Throwable e)
            {
                // Any error, including one thrown while building the SQL, is returned as status
                // "F" with the error's message, which may be null.
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        /**
         * The progress dialog and the disabled list keep the user from starting more changes while
         * the request runs.
         */
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject)
        {
            try
            {
                // The progress dialog is dismissed before the detached check so it is never left
                // showing; the finally block still runs after the early return.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                // Only status "S" counts as success; any other value shows the server's message as
                // a toast and leaves the bill untouched.
                if (!"S".equals(status))
                {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The bill applies the change locally only now; if it reports false the row
                    // and totals are not redrawn and an error toast is shown instead.
                    if(bill.completeModifyPICK_FLG(line)) {
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    }
                    else {
                        message = "Change Pick Flg error";
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                // setEnablement checks for a detached activity itself, so it is safe to call from
                // the finally block on every path.
                setEnablement(true);
            }
        }
    }

    /**
     * Sets the pick flag on every line of the bill through one server request and, on success,
     * redraws all rows and the header totals.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG)
        {
            if (bPICK_FLG)
            {
                this.sPICK_FLG = "Y";
            }
            else
            {
                this.sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                // The bill builds one batch of statements for all lines; the request body has the
                // same shape as the single-line task's.
                String sqls[] = bill.startModifyAllPICK_FLG_Picklist(sPICK_FLG);
                JSONObject jsobject = new JSONObject();
                JSONObject jsobjData = new JSONObject();
                JSONArray jsarray_sqls = new JSONArray();
                for (int i = 0; i < sqls.length; i++)
                {
                    JSONObject jsobj = new JSONObject();
                    jsobj.put("sql", sqls[i]);
                    jsobj.put("index", i + 1);
                    jsarray_sqls.put(jsobj);
                }
                jsobjData.put("sqls", jsarray_sqls);
                jsobject.put("data", jsobjData);

                String str = HttpClient.invoke(url, jsobject.toString());
                if (str == null || "".equals(str))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
                JSONObject o = new JSONObject(str);
                String status = EpbFunction.getString(o.getString("status"));
                String message = EpbFunction.getString(o.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = o;
                return epbReturnObject;
            } catch (Throwable e)
            {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject)
        {
            String message;
            String title;
            String okTitle;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment is detached no dialog is shown, but the finally block still
                // clears running so later requests are not blocked.
                if (getActivity() == null) return;

                title = getString(R.string.string_information);
                okTitle = getString(R.string.string_ok);
                String status = epbReturnObject.status;
                message = epbReturnObject.message;

                // A failed request shows its message in a dialog; the bill's lines keep their old
                // flags.
                if (!"S".equals(status))
                {
                    message = epbReturnObject.message;

                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(okTitle,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                        }
                                    }).create().show();

                }
                else
                {
                    // After the bill records the new flag, notifyDataSetChanged rebinds every
                    // visible row so tick boxes and colours follow the updated lines.
                    if(bill.completeModifyAllPICK_FLG(sPICK_FLG))
                    {
                        adapter.notifyDataSetChanged();
                        showInfo(null);

                        message = getString(R.string.string_success);

                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                                .setPositiveButton(okTitle,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {

                                            }
                                        }).create().show();
                    }
                    else
                    {
                        // The server accepted the statements but the bill reported failure, so a
                        // save-failure message is shown instead of success.
                        message = getString(R.string.string_message_save_failure);

                        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                                .setPositiveButton(okTitle,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {

                                            }
                                        }).create().show();
                    }
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                setEnablement(true);
                // This is the point where the running flag set by the confirmation dialog is
                // released for bulk updates.
                running = false;
            }
        }
    }

    /**
     * Switches the empty-view contents between a loading state and a no-data state; each view is
     * skipped if the inflated layout does not contain it.
     */
    private void adjustEmptyView(View rootView, boolean processing)
    {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null)
        {
            noDataTextView.setVisibility(processing ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null)
        {
            loadDataTextView.setVisibility(processing ? View.VISIBLE : View.GONE);
        }

        View progressBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null)
        {
            progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enables or disables the line list through the activity's view tree; does nothing once the
     * fragment has lost its activity.
     */
    private void setEnablement(boolean enable)
    {
        Activity activity = getActivity();
        if (activity == null) return;
        ListView dataFragmentListView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(enable);
    }

    // White when not picked, green when the picked quantity matches, red when over, yellow when under
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line)
    {
        // Only the exact value "N" gives white; any other flag, null included, goes on to compare
        // the two quantities. Example: quantity 5 against source quantity 3 gives red, 3 against 5
        // gives yellow.
        if("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        }
        else if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) == 0){
            linearLayout.setBackgroundColor(Color.GREEN);
        }
        else if(line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) > 0){
            linearLayout.setBackgroundColor(Color.RED);
        }
        else {
            linearLayout.setBackgroundColor(Color.YELLOW);
        }
    }

    /**
     * Submits the whole bill as complete and, after the user confirms the success message, leaves
     * the screen and notifies the caller.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        /**
         * The bill is captured when the task is created, so the request uses that bill's record
         * key and app code.
         */
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill)
        {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // Completion goes to the "completeHH7" endpoint instead of the "executes" endpoint
                // used for pick flag changes.
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsobject = new JSONObject();
                JSONObject jsobjData = new JSONObject();

                // The request names the operation type, identifies the bill by record key and app
                // code, carries the current user id, and sets printFlg to "N".
                jsobjData.put("type", "COMPLETE_PICKLIST7A");
                jsobjData.put("recKey", hh7MasBill.sREC_KEY);
                jsobjData.put("appCode", hh7MasBill.sAPP_CODE);
                jsobjData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsobjData.put("printFlg", "N");

                jsobject.put("data", jsobjData);

                String result = HttpClient.invoke(url, jsobject.toString());
                if (result == null || "".equals(result))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    // An empty reply uses the localized no-network text, read from resources while
                    // still attached.
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                // optString returns an empty string when "printMessage" is absent, so the success
                // path can test it against "".
                String printMessage = EpbFunction.getString(jsonObject.optString("printMessage"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.printMessage = printMessage;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            }
            catch(Throwable e)
            {
                String message = e.getMessage();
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
        protected void onPostExecute(EpbReturnObject epbReturnObject)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                // A detached fragment shows nothing here; the finally block still re-enables and
                // clears running.
                if (getActivity() == null) return;
                String message;
                String title;
                String okTitle;

                title = getString(R.string.string_information);
                okTitle = getString(R.string.string_ok);
                String status = epbReturnObject.status;
                message = epbReturnObject.message;
                // A failure shows the server message and keeps this screen open so the user can
                // try again.
                if (!"S".equals(status))
                {
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(okTitle,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                        }
                                    }).create().show();
                }
                else
                {
                    message = getString(R.string.string_success);
                    // A non-empty print message is added on a new line under the success text.
                    if(!"".equals(epbReturnObject.printMessage)) {
                        message = message + "\r\n" + epbReturnObject.printMessage;
                    }

                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(okTitle,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Leaving the screen waits for OK on the success
                                            // dialog, so the result stays visible until the user
                                            // confirms it; onReturn is then called on the caller
                                            // when one is set.
                                            getActivity().getFragmentManager().popBackStack();
                                            if (m_CommonInterface != null) {
                                                m_CommonInterface.onReturn();
                                            }
                                        }
                                    }).create().show();

                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                setEnablement(true);
                // Releases the running guard set by complete, whether the request succeeded,
                // failed or threw.
                running = false;
            }
        }
    }
}
