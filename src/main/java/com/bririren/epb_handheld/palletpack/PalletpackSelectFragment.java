/*
 * Shows a list of pallet-pack documents and opens the one the user taps in an edit screen. The
 * host passes the list to newInstance; onCreateView copies it into a lazily built ArrayAdapter on
 * first display, and onSaveInstanceState/onCreate carry the adapter's contents and the
 * blockInitialized flag across recreation. Tapping a row starts GetMasTask with the row's REC_KEY:
 * it sends {"data":{"REC_KEY":...}} to the configured base URL plus "getPallet" off the UI thread.
 * On status "S" it builds a PALLETMAS from data.bill and replaces the activity container with
 * PalletpackEditFragment, adding the change to the back stack. DeleteMasTask sends the same
 * request shape to "deleteHH7" and reports the outcome in a toast.
 */
package com.bririren.epb_handheld.palletpack;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PalletpackSelectFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    // 宣告常數
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the adapter's document list, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Bundle key for blockInitialized, so a recreated fragment knows the list was already loaded
     * once.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    // 宣告物件
    private List<PalletpackDocumentItem> EpbDataList;
    /**
     * Assigned in newInstance and again in onCreateView from the activity, so it is set even when
     * the fragment is rebuilt without newInstance.
     */
    private EpbApplication epbApplication;
    /**
     * Created on first use by getAdapter(); holds exactly the rows the ListView shows.
     */
    private EpbDataAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private OnFragmentInteractionListener mListener;

    // 宣告參數
    private String mParam1;
    private String mParam2;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * False until onCreateView first copies EpbDataList into the adapter. It is saved because
     * EpbDataList is not in the Bundle; a recreated fragment must keep the restored rows rather
     * than reload from that field.
     */
    private boolean blockInitialized = false;

    /**
     * The application and list are kept in fields rather than in the arguments Bundle, so they
     * exist only on this instance. After recreation the list returns through onSaveInstanceState
     * instead; the app code and handheld type are also kept in the arguments Bundle.
     */
    public static PalletpackSelectFragment newInstance(String APP_CODE,String HH_TYPE, EpbApplication epbApplication, List<PalletpackDocumentItem> list)
    {
        PalletpackSelectFragment fragment = new PalletpackSelectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = list;
        return fragment;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same adapter that feeds the ListView, so the tapped row and its
        // item match.
        PalletpackDocumentItem item = getAdapter().getItem(position);
        getMas(item.REC_KEY);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments outlive recreation, unlike the fields set in newInstance, so the app code and
        // handheld type are re-read here.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
            sHH_TYPE = getArguments().getString(ARG_PARAM2);
        }
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<PalletpackDocumentItem> epDataList = (List<PalletpackDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                // Clearing first keeps the restored rows from being appended after any already in
                // the adapter.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // Defaults to false if the key is absent, which sends onCreateView down the first-load
            // path.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-read here because a recreated instance never receives the application from
        // newInstance.
        epbApplication = (EpbApplication)getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.palletpack_fragment_select, container, false);

        Button btnClose = (Button) rootView.findViewById(R.id.btnBack);
        btnClose.setOnClickListener(this);

        ListView lv = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        View emptyView = rootView.findViewById(R.id.dataFragmentListEmptyView);
        // The ListView shows this view whenever the adapter has no rows; adjustEmptyView picks
        // which of its children are visible.
        lv.setEmptyView(emptyView);
        // First display: EpbDataList must be non-null because addAll iterates it. The empty view
        // shows the loading text. Later displays, with the rows restored in onCreate, show the
        // no-data text if the list is empty.
        if (!blockInitialized)
        {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(rootView, true);
        }
        else
        {
            adjustEmptyView(rootView, false);
        }
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnBack){
            back();
        }
    }

    private void back() {
        // Pops the top back-stack entry, returning to whatever screen added this fragment.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private GetMasTask getMasTask = null;

    private void getMas(String REC_KEY) {
        // A row tapped while a lookup is pending cancels the older task; AsyncTask skips
        // onPostExecute for a cancelled task, so the older lookup cannot also open an edit screen.
        if (getMasTask != null) {
            getMasTask.cancel(true);
        }
        getMasTask = new GetMasTask(REC_KEY);
        getMasTask.execute();
    }

    /**
     * Fetches one pallet document by REC_KEY and opens it for editing; the key is fixed at
     * construction.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private GetMasTask(String REC_KEY) {
            sREC_KEY = REC_KEY;
        }

        private final String sREC_KEY;

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {

                String sAction = "getPallet";
                // Base URL from the application settings plus the action name, e.g. base "…/api/"
                // becomes "…/api/getPallet".
                String url = epbApplication.m_epbSetting.m_url + sAction;
                JSONObject param = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("REC_KEY", sREC_KEY);
                param.put("data", data);
                String response = HttpClient.invoke(url, param.toString());

                // A missing or empty reply becomes a status "F" result with the network message
                // instead of failing in the JSONObject parse.
                if( response==null || "".equals(response) )
                {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status="F";
                    ro.message=getString(R.string.string_message_no_return_network);
                    return ro;
                }
                JSONObject jo = new JSONObject(response);
                // getString throws JSONException when "status" or "message" is absent; the catch
                // below turns that into status "F".
                String status = EpbFunction.getString(jo.getString("status"));
                String message = EpbFunction.getString(jo.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = status;
                ro.message = message;
                // The whole reply is kept so onPostExecute can read data.bill from it.
                ro.object = jo;
                return ro;
            }
            catch(Throwable e)
            {
                // Any failure, including network and JSON errors, becomes a status "F" result
                // whose message is the exception's message, which may be null.
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                // Only "S" counts as success; "F" and any other status show the result's message
                // instead.
                if("S".equals(result.status)) {
                    // Expects a reply shaped like
                    // {"status":"S","message":...,"data":{"bill":{...}}}; a missing "data" or
                    // "bill" throws into the catch below.
                    JSONObject master_data_json = ((JSONObject) result.object).getJSONObject("data");
                    JSONObject BILL_json = master_data_json.getJSONObject("bill");
                    PALLETMAS palletmas = PALLETMAS.getBill(BILL_json);

                    PalletpackEditFragment palletpackEditFragment = PalletpackEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,palletmas);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces this list in the activity's container and tags the edit fragment
                    // "editFragment"; addToBackStack lets back() or the system back key return to
                    // the list.
                    transaction.replace(R.id.palletpackActivityRelativeLayout,palletpackEditFragment,"editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                else
                {
                    Toast toast = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            catch(Exception e)
            {
                // Dismisses the dialog again here because an exception can be thrown before or
                // after the dismiss in the try block.
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
            finally
            {
                // Runs on every path, so enablement is restored after success, a server error or
                // an exception.
                setEnablement(true);
            }
        }
    }

    private DeleteMasTask deleteMasTask = null;

    /**
     * Asks the server to delete the document with the given REC_KEY. Success shows a generic
     * message, and the list is left as it is.
     */
    private class DeleteMasTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private DeleteMasTask(String REC_KEY) {
            sREC_KEY = REC_KEY;
        }

        private final String sREC_KEY;

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Same request body as getPallet, {"data":{"REC_KEY":...}}; only the action name
                // differs.
                String sAction = "deleteHH7";
                String url = epbApplication.m_epbSetting.m_url + sAction;
                JSONObject param = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("REC_KEY", sREC_KEY);
                param.put("data", data);
                String response = HttpClient.invoke(url, param.toString());

                if( response==null || "".equals(response) )
                {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status="F";
                    ro.message=getString(R.string.string_message_no_return_network);
                    return ro;
                }
                JSONObject jo = new JSONObject(response);
                String status = EpbFunction.getString(jo.getString("status"));
                String message = EpbFunction.getString(jo.getString("message"));

                EpbReturnObject ro = new EpbReturnObject();
                ro.status = status;
                ro.message = message;
                ro.object = jo;
                return ro;
            }
            catch(Throwable e)
            {
                String sMessage = e.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = sMessage;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                // Success shows the app's own success string rather than the server's message.
                if("S".equals(result.status)) {
                    String sMessage = getString(R.string.string_success);
                    Toast toast = Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
                    Toast toast = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            catch(Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh ArrayList copy of the rows; each PalletpackDocumentItem must be
        // Serializable for the Bundle to store it.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the URI to the host activity only while it is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails with a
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

    /**
     * Lazily creates the adapter on first call, from onCreate or onCreateView. The adapter is
     * built with getActivity(), so the fragment must already be attached.
     */
    private EpbDataAdapter getAdapter() {
        if (null != adapter) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Renders each document as one row of the palletpack_select_document_item layout.
     */
    private class EpbDataAdapter extends ArrayAdapter<PalletpackDocumentItem> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles the row and writes item.toString() into
            // txtDOC_ID; the setText calls below replace that with the item's fields.
            View view = super.getView(position, convertView, parent);
            PalletpackDocumentItem item = getItem(position);
            TextView DOC_ID = (TextView)view.findViewById(R.id.txtDOC_ID);
            TextView DOC_DATE = (TextView)view.findViewById(R.id.txtDOC_DATE);
            TextView PALLET_TYPE = (TextView)view.findViewById(R.id.txtPALLET_TYPE);
            TextView REF1 = (TextView)view.findViewById(R.id.txtREF1);
            TextView CONTAINER_ID = (TextView)view.findViewById(R.id.txtCONTAINER_ID);
            TextView USER_ID = (TextView)view.findViewById(R.id.txtUSER_ID);
            TextView REMARK = (TextView)view.findViewById(R.id.txtREMARK);
            DOC_ID.setText(item.DOC_ID);
            DOC_DATE.setText(item.DOC_DATE);
            PALLET_TYPE.setText(item.PALLET_TYPE);
            REF1.setText(item.REF1);
            CONTAINER_ID.setText(item.CONTAINER_ID);
            USER_ID.setText(item.USER_ID);
            REMARK.setText(item.REMARK);
            return view;
        }

        /**
         * Copies the rows in display order into a new list, so later adapter changes do not alter
         * what was saved.
         */
        public ArrayList<PalletpackDocumentItem> collectEpbDataList() {
            ArrayList<PalletpackDocumentItem> list = new ArrayList<PalletpackDocumentItem>();
            for (int i=0;i<this.getCount();i++){
                list.add(this.getItem(i));
            }
            return list;
        }

        public EpbDataAdapter() {
            // The third argument names txtDOC_ID as the TextView that ArrayAdapter fills in its
            // default getView.
            super(getActivity(), R.layout.palletpack_select_document_item, R.id.txtDOC_ID);
        }
    }

    /**
     * loading shows the loading text and progress bar and hides the no-data text; false does the
     * reverse. Views absent from the layout are skipped.
     */
    private void adjustEmptyView(View view, boolean loading) {
        View tv = view.findViewById(R.id.noDataTextView);
        if (null != tv) {
            tv.setVisibility( loading ? View.GONE : View.VISIBLE);
        }
        tv = view.findViewById(R.id.loadDataTextView);
        if (null != tv) {
            tv.setVisibility(loading ? View.VISIBLE : View.GONE );
        }
        View pb = view.findViewById(R.id.loadDataProcessBar);
        if (null != pb) {
            pb.setVisibility( loading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
    }
}
