/*
 * Shows a list of document items (zone, bin and date), supplied by the caller, and sends a tapped
 * item's record key to the server's importHH7B endpoint on a background task. A reply with status
 * "S" carries a bill. The bill is parsed into an HH_BINTRANS_MAS and opened in a
 * BintakeplanEditByBinFragment, which replaces this fragment and goes on the back stack; any other
 * reply is shown as a toast. One lazily built adapter is shared by onCreate, onCreateView and
 * onSaveInstanceState. blockInitialized decides whether onCreateView fills that adapter from the
 * passed-in list or keeps what saved state restored.
 */
package com.bririren.epb_handheld.bintakeplan;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered as the list view's item click listener in onCreateView, so row taps arrive in
 * onItemClick.
 */
public class BintakeplanQueryListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Read only on the first onCreateView and not saved. After recreation it is null, and the
     * saved blockInitialized value of true keeps onCreateView from reading it.
     */
    private List<BintakeplanDocumentItem> EpbDataList;
    /**
     * Holds the latest server call, or null before the first tap. It is cancelled by a new tap and
     * in onDestroy.
     */
    private EditStartAsyncTask editStartAsyncTask;
    /**
     * Built on the first getAdapter call; always reach it through getAdapter so the list view,
     * restore and save share one instance.
     */
    private EpbDataAdapter adapter;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String mParam1;
    private String mParam2;
    /**
     * Becomes true once the adapter has been filled from EpbDataList, and is saved and restored so
     * a returning or recreated view keeps the adapter's current rows.
     */
    private boolean blockInitialized;

    /**
     * The framework recreates the fragment through this constructor, so after recreation only the
     * arguments bundle and saved state carry values, not the fields set by newInstance.
     */
    public BintakeplanQueryListFragment() {
        blockInitialized = false;
        editStartAsyncTask = null;
    }

    /**
     * The codes also go into the arguments bundle and onCreate takes the application from the
     * activity. Only the list and blockInitialized are written to saved state.
     */
    public static BintakeplanQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication
            , List<BintakeplanDocumentItem> EpbDataList) {
        BintakeplanQueryListFragment fragment = new BintakeplanQueryListFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("HH_TYPE", sHH_TYPE);
        fragment.setArguments(args);

        // Set directly so the values exist before onCreate; onCreate re-reads the codes from the
        // arguments, using these fields only as fallback.
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes this fragment's own adapter, which is the one attached to the list
        // view.
        beginEditFun(this.getAdapter().getItem(position));
    }

    private void beginEditFun(BintakeplanDocumentItem EpbData) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // tap's result opens an editor or shows a toast.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(EpbData);
        editStartAsyncTask.execute();
    }

    private class EpbDataAdapter extends ArrayAdapter<BintakeplanDocumentItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With a text view id given to the constructor, super.getView inflates
            // bintakeplan_query_document_item and writes the item's toString into txtZONE_ID; the
            // lines below overwrite it with the zone id.
            View resultView = super.getView(position, convertView, parent);
            BintakeplanDocumentItem EpbData = getItem(position);
            TextView txt_ZONE_ID = (TextView) resultView.findViewById(R.id.txtZONE_ID);
            TextView txt_BIN_ID = (TextView) resultView.findViewById(R.id.txtBIN_ID);
            TextView txt_DOC_DATE = (TextView) resultView.findViewById(R.id.txtDOC_DATE);
            txt_ZONE_ID.setText(EpbData.zoneId);
            txt_BIN_ID.setText(EpbData.binId);
            txt_DOC_DATE.setText(EpbData.docDate);
            return resultView;
        }

        /**
         * Copies the rows into an ArrayList so onSaveInstanceState can put them in the bundle as a
         * Serializable; this needs each item to be serializable too.
         */
        public ArrayList<BintakeplanDocumentItem> collectEpbDataList() {
            ArrayList<BintakeplanDocumentItem> resultList = new ArrayList<BintakeplanDocumentItem>();
            for (int ii = 0; ii < getCount(); ii++) {
                resultList.add(getItem(ii));
            }
            return resultList;
        }

        public EpbDataAdapter() {
            // Uses getActivity(), so this must be built while the fragment is attached, which
            // holds for the calls from onCreate and onCreateView.
            super(getActivity(), R.layout.bintakeplan_query_document_item, R.id.txtZONE_ID);
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BintakeplanDocumentItem EpbData;

        private EditStartAsyncTask(BintakeplanDocumentItem EpbData) {
            this.EpbData = EpbData;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended directly to the configured base URL.
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";
                // The body is {"data": {...}}, with srcRecKey taken from the tapped item and
                // srcDocId and ref1 to ref4 sent as empty strings.
                JSONObject object = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("appCode", sAPP_CODE);
                data.put("type", "IMPORT_BINTAKEPLAN");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("srcDocId", "");
                data.put("srcRecKey", EpbData.recKey);
                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");

                object.put("data", data);

                // Runs on the worker thread. A null or empty reply becomes status "F" with the
                // no-network message, not a parse error.
                String responseData = HttpClient.invoke(url, object.toString());
                if (responseData == null || "".equals(responseData)) {
                    EpbReturnObject eo = new EpbReturnObject();
                    eo.status = "F";
                    eo.message = getString(R.string.string_message_no_return_network);
                    return eo;
                }
                JSONObject jsonObject = new JSONObject(responseData);
                // getString throws if "status" or "message" is missing; the catch below turns that
                // into status "F" carrying the exception text.
                String status = jsonObject.getString("status");
                status = EpbFunction.getString(status);

                String message = jsonObject.getString("message");
                message = EpbFunction.getString(message);
                EpbReturnObject eo = new EpbReturnObject();
                eo.status = status;
                eo.message = message;
                // The whole reply is kept so onPostExecute can read data.bill from it.
                eo.object = jsonObject;
                return eo;
            } catch (Throwable th) {
                String message = th.getMessage();
                EpbReturnObject eo = new EpbReturnObject();
                eo.status = "F";
                eo.message = message;
                return eo;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; disabling the list stops further rows
            // from being tapped while the call runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject res) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // Only "S" counts as success; "F" or any other status just shows the message.
                if ("S".equals(res.status)) {
                    JSONObject json = (JSONObject) res.object;
                    // getJSONObject throws if "data" or "bill" is missing, and the catch below
                    // shows that message as a toast.
                    JSONObject data = json.getJSONObject("data");
                    JSONObject billObj = data.getJSONObject("bill");
                    HH_BINTRANS_MAS bintransMas = HH_BINTRANS_MAS.getBill(billObj);

                    BintakeplanEditByBinFragment fragment = BintakeplanEditByBinFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bintransMas);
                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces whatever the activity container holds, under the tag
                    // "editFragment"; adding it to the back stack lets Back return to this list.
                    fragmentTransaction.replace(R.id.bintakeplanActivityRelativeLayout, fragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), res.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs in every outcome. setEnablement looks the list up through the activity, so
                // if the list is no longer in the activity's views, nothing changes.
                setEnablement(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument values win over the fields, so the codes survive recreation, when
        // newInstance's fields are gone.
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);
        // Taken from the activity so it is set after recreation too.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            List<BintakeplanDocumentItem> pdaEpbDataList = (List<BintakeplanDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (pdaEpbDataList != null) {
                // Restored rows go into the adapter before onCreateView attaches it to the list
                // view.
                this.getAdapter().clear();
                this.getAdapter().addAll(pdaEpbDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bintakeplan_fragment_query_list, container, false);
        ListView dataListView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        dataListView.setAdapter(this.getAdapter());
        dataListView.setOnItemClickListener(this);
        dataListView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
        // Only the first view creation copies the passed list. When the view is rebuilt, for
        // example on Back from the edit fragment, the adapter already holds its rows.
        if (!this.blockInitialized) {
            this.getAdapter().clear();
            this.getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;
            // True shows the loading text and progress bar in the empty view; false shows the
            // no-data text.
            adjustEmptyView(rootView, true);
        } else {
            adjustEmptyView(rootView, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's rows rather than EpbDataList, so what was on screen is what onCreate
        // restores.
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
        // The host activity must implement the listener; attaching to any other context throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        // onPostExecute will not run for a cancelled task, so the progress dialog it would have
        // dismissed is closed here.
        if (editStartAsyncTask != null && editStartAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            editStartAsyncTask.cancel(true);
            ProgressDialogUtil.dismissProgressDialog();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing once the activity is gone.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    /**
     * Each of the three views is optional: a missing id is skipped. isProgressing picks loading
     * text plus progress bar, or the no-data text.
     */
    private void adjustEmptyView(View rootView, boolean isProgressing) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isProgressing ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isProgressing ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isProgressing ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
        // Searches the activity's whole view tree rather than this fragment's root view.
        ListView listView = (ListView) this.getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enabled);
        }
    }
}
