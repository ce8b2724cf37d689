/*
 * Shows a list of picking documents in a ListView and lets the user act on one row. Tapping a row
 * with status "E" opens a reprint screen; tapping any other row asks for confirmation, then sends
 * a start-pick request on a background task and, on status "S", replaces this list with the edit
 * screen built from the returned bill. The adapter is the one store of rows: it is filled from the
 * list passed to newInstance on the first onCreateView, written to the saved-state bundle, and
 * refilled in onCreate after a restore. blockInitialized records that the first fill happened so a
 * recreated view keeps its rows. The host activity must implement OnFragmentInteractionListener or
 * attaching throws.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EcorderPickingQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Rows handed in by newInstance. They are only read on the first fill in onCreateView; after a
     * restore the rows come from the saved bundle instead, because this field is not kept.
     */
    private List<EcorderPickingDocumentItem> EpbDataList ;
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Stays false until onCreateView first copies EpbDataList into the adapter. It is saved and
     * restored with the rows so that a restored fragment does not refill from EpbDataList.
     */
    private boolean blockInitialized = false;
    private EpbApplication epbApplication ;
    private EpbDataAdapter adapter;
    /**
     * Holds the latest start-pick request so that beginEditFun can cancel it before starting
     * another.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private OnFragmentInteractionListener mListener;

    public EcorderPickingQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EcorderPickingQueryListFragment.
     */
    public static EcorderPickingQueryListFragment newInstance(String param1, String param2,
                                                               EpbApplication epbApplication,
                                                               List<EcorderPickingDocumentItem> EpbDataList) {
        EcorderPickingQueryListFragment fragment = new EcorderPickingQueryListFragment();
        Bundle args = new Bundle();
        // The app code and handheld type go into the arguments bundle. The application and list
        // are held in fields set here; the application is looked up again after a restore.
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        fragment.sAPP_CODE = param1;
        fragment.sHH_TYPE = param2;
        fragment.epbApplication =epbApplication ;
        fragment.EpbDataList = EpbDataList ;

        return fragment;
    }




    /**
     * 点击一行 的 事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is the tapped position, so the row comes straight from the adapter that backs the
        // list.
        final EcorderPickingDocumentItem epbData = getAdapter().getItem(i);
        if("E".equals(epbData.statusFlg)){
            //已产生单据，可以进行补印
            FragmentManager   mFragmentManager= getActivity().getFragmentManager();
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            Fragment reprintFragment = EcorderPickingReprintFragment.newInstance(epbApplication,epbData.docId);
            transaction.replace(R.id.ecorderpickingActivityRelativeLayout, reprintFragment,"ecorderPickingReprintFragment");
            // Adding to the back stack lets back() pop the reprint screen and return to this list.
            transaction.addToBackStack(null);
            transaction.commit();
            return ;
        }
        String title = this.getString(R.string.string_information);
        String message =this.getString(R.string.string_message_want_pick);
        String sYes =   this.getString(R.string.string_yes);
        String sNo =   this.getString(R.string.string_no);

        // Only the positive button starts the request; epbData is final so that the anonymous
        // listener can capture the tapped row.
        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        beginEditFun(epbData);
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                })
                .create();


        dialog.show();
    }

    private void beginEditFun(EcorderPickingDocumentItem epbData){
        // An AsyncTask runs only once, so a new task is built for each request; cancelling the old
        // one means its onPostExecute is not called, so only the newest request can navigate.
        if(editStartAsyncTask!= null)
            editStartAsyncTask.cancel(true);
        editStartAsyncTask = new EditStartAsyncTask(epbData);
        editStartAsyncTask.execute();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
            sHH_TYPE = getArguments().getString(ARG_PARAM2);
        }
        // getActivity() is available in onCreate because the fragment is already attached.
        if (epbApplication == null)
            epbApplication = (EpbApplication) getActivity().getApplication();

        if (savedInstanceState != null) {
            // getAdapter() may create the adapter here, before any view exists, so the restored
            // rows are already in place when onCreateView binds the list.
            List<EcorderPickingDocumentItem> documentItems = (List<EcorderPickingDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (documentItems != null) {
                // Clearing first keeps rows from being doubled if the adapter already holds some.
                getAdapter().clear();
                getAdapter().addAll(documentItems);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout = inflater.inflate(R.layout.ecorderpicking_fragment_query_list, container, false);


        Button btnBack = (Button)fragmentLayout.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView lvDocument = (ListView) fragmentLayout.findViewById(R.id.dataFragmentListView);
        lvDocument.setAdapter(getAdapter());
        lvDocument.setOnItemClickListener(this);
        // The ListView shows this view whenever the adapter has no rows; adjustEmptyView chooses
        // what it contains.
        lvDocument.setEmptyView(fragmentLayout.findViewById(R.id.dataFragmentListEmptyView));

        // First creation fills the adapter and shows the loading indicators in the empty view.
        // Later creations, such as returning through the back stack or after a restore, keep the
        // current rows and show the no-data text instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            adjustEmptyView(fragmentLayout, true);
        } else {
            adjustEmptyView(fragmentLayout, false);
        }

        return fragmentLayout;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //把中间结果保存下来
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        // Saving the flag keeps onCreateView from refilling the restored rows from EpbDataList,
        // which is not kept across a restore.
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
        // A host that does not implement the listener interface fails at attach time with a
        // RuntimeException instead of failing later when a callback is made.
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
        if(v.getId() == R.id.btnBack){
            back();
        }
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Creates the adapter on first use, from onCreate or onCreateView, whichever comes first, and
     * returns that same instance afterwards. Its constructor uses getActivity(), so it must only
     * be called while the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null)
            return adapter;

        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * With true, the loading text and progress bar are shown and the no-data text is hidden; with
     * false, the reverse. Any of these views missing from the layout is skipped.
     */
    private void adjustEmptyView(View rootView, boolean isDataLoading) {
        View emptyView = rootView.findViewById(R.id.noDataTextView);
        if (emptyView != null)
            emptyView.setVisibility(isDataLoading ? View.GONE : View.VISIBLE);

        emptyView = rootView.findViewById(R.id.loadDataTextView);
        if (emptyView != null)
            emptyView.setVisibility(isDataLoading ? View.VISIBLE : View.GONE);

        emptyView = rootView.findViewById(R.id.loadDataProcessBar);
        if (emptyView != null)
            emptyView.setVisibility(isDataLoading ? View.VISIBLE : View.GONE);
    }
    /**
     * Looks up the list through the activity. It is used to block further taps while a request
     * runs, and it does nothing once the fragment is detached.
     */
    private void setEnablement(boolean isEnabled)
    {
        if (getActivity() == null)
            return;
        ListView  lvDocument =  (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if(lvDocument != null)
            lvDocument.setEnabled(isEnabled);
    }


    /**
     适当的背景色
     */
    private void showBackgroundColor(LinearLayout linear, EcorderPickingDocumentItem item)
    {
        // Status "A" with an empty pickUserId gives white, and "A" with any other pickUserId, null
        // included, gives red. Any other status, "E" included, gives yellow.
        if ("A".equals(item.statusFlg))
        {
            if ("".equals(item.pickUserId)) //可以申请
                linear.setBackgroundColor(Color.WHITE);
            else
            linear.setBackgroundColor(Color.RED);
        }
        else
        {
             linear.setBackgroundColor(Color.YELLOW);
        }
    }



    private class EpbDataAdapter extends ArrayAdapter<EcorderPickingDocumentItem> {

        public EpbDataAdapter() {
            // The base ArrayAdapter inflates this row layout and writes each item's toString()
            // into txtDOC_ID; getView then overwrites that text with docId.
            super(getActivity(), R.layout.ecorderpicking_query_document_item, R.id.txtDOC_ID);
        }

        /**
         * Copies the rows in adapter order into a new ArrayList, the form that onSaveInstanceState
         * puts into the bundle.
         */
        public ArrayList<EcorderPickingDocumentItem> collectEpbDataList() {
            ArrayList<EcorderPickingDocumentItem> documentItems = new ArrayList<EcorderPickingDocumentItem>();
            for (int index = 0; index < this.getCount(); index++) {
                documentItems.add(this.getItem(index));
            }
            return documentItems;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates a row or reuses convertView. The background is set on every
            // call because a reused row still carries the colour of its last item.
            View rowView = super.getView(position, convertView, parent);

            final EcorderPickingDocumentItem epbData = getItem(position);
            LinearLayout linear = (LinearLayout) rowView.findViewById(R.id.linenear);
            showBackgroundColor(linear, epbData);

            TextView txtDOC_ID = (TextView)rowView.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView)rowView.findViewById(R.id.txtDOC_DATE);
            TextView txtPICK_USER_ID = (TextView)rowView.findViewById(R.id.txtPICK_USER_ID);
            TextView txtEXP_PICK_DATE = (TextView)rowView.findViewById(R.id.txtEXP_PICK_DATE);
            TextView txtDLY_TIME = (TextView)rowView.findViewById(R.id.txtDLY_TIME);
            TextView txtEND_DLY_TIME = (TextView)rowView.findViewById(R.id.txtEND_DLY_TIME);



            txtDOC_ID.setText(epbData.docId);
            txtDOC_DATE.setText(epbData.docDate);
            txtEXP_PICK_DATE.setText(epbData.expPickDate);
            txtPICK_USER_ID.setText(epbData.pickUserId);
            // Date and time are joined with a space; a null part prints as the text "null".
            txtDLY_TIME.setText(epbData.dlyDate+" "+epbData.dlyTime);
            txtEND_DLY_TIME.setText(epbData.endDlyDate+" "+epbData.endDlyTime);



            return rowView;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //获取编辑数据
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final  EcorderPickingDocumentItem documentItem;
        private EditStartAsyncTask(EcorderPickingDocumentItem _documentItem)
        {
            documentItem = _documentItem;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended to the configured base URL, and the request fields
                // are sent wrapped under a "data" key.
                String url = epbApplication.m_epbSetting.m_url + "ecorderStartPick";
                JSONObject jsonObject = new JSONObject();
                JSONObject body = new JSONObject();

                body.put("charset",epbApplication.charset);
                body.put("appCode",sAPP_CODE);
                body.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                body.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                body.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                body.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
                body.put("srcDocId",documentItem.docId);
                body.put("srcRecKey",documentItem.recKey);

                jsonObject.put("data", body);
                String returnData = HttpClient.invoke(url, jsonObject.toString());
                // An empty or null reply becomes a failed result with the network message, so
                // onPostExecute shows a toast.
                if (returnData == null || "".equals(returnData)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }
                JSONObject json = new JSONObject(returnData);
                // json.getString throws if "status" or "message" is missing, and the catch below
                // turns that into a failed result. The whole reply is kept in result.object for
                // onPostExecute.
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = json;
                return result;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: it shows the progress dialog and disables
            // the list so that another row cannot be started meanwhile.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false) ;
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // If the fragment was detached during the request, only the dialog is dismissed and
            // nothing is shown or navigated.
            if (getActivity() == null) {
                ProgressDialogUtil.dismissProgressDialog();
                return;
            }
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // On "S", the bill is read from data.bill in the reply; a missing key or parse
                // error goes to the catch and is shown as a toast.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject json = (JSONObject) epbReturnObject.object;
                    HH7_MAS rMaster =  HH7_MAS.getBill(json.getJSONObject("data").getJSONObject("bill"));
                    FragmentManager   mFragmentManager= getActivity().getFragmentManager();
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    Fragment editFragment = EcorderPickingEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, rMaster);
                    // Replacing this fragment while adding to the back stack means that returning
                    // rebuilds this view with blockInitialized already true, so the current rows
                    // are kept.
                    transaction.replace(R.id.ecorderpickingActivityRelativeLayout, editFragment,"editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(getActivity(),epbReturnObject.message,Toast.LENGTH_LONG).show();
                }

            }
            catch (Exception e2){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e2.getMessage(),Toast.LENGTH_LONG).show();
            }
            finally {
                // The list is re-enabled on success, on failure and after an exception alike.
                setEnablement(true) ;
            }
        }
    }

}
