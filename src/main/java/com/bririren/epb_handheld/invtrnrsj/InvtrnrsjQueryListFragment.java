/*
 * Lists the documents a query returned and starts work on the one the user picks. A tap opens the
 * option fragment with this fragment as its target, and the chosen option comes back through
 * onPickOptionSelect, which starts one of two AsyncTasks. Each task posts a JSON request on a
 * background thread. On the UI thread it then either pushes the next screen onto the back stack or
 * toasts the server's or the exception's message. The adapter holds the listed items: it is filled
 * once from the list passed to newInstance and carried across re-creation through saved state.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.Fragment;
import android.app.FragmentManager;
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

public class InvtrnrsjQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, PickOptionInterface {
    /**
     * KEY_SHELFLIFE is used in the arguments. KEY_EP_DATA_LIST and KEY_BLOCK_INITIALIZED are used
     * in the saved instance state.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_SHELFLIFE = "bSHELFLIFE";

    private String mParam1;
    private String mParam2;

    /**
     * The host activity, set in onAttach and cleared in onDetach. It is used only by
     * onButtonPressed.
     */
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * Set only by newInstance and never saved, so it is read just once, on the first onCreateView,
     * to fill the adapter.
     */
    private List<InvtrnrsjDocumentItem> EpbDataList;
    /**
     * Passed unchanged to the edit and find fragments. It is kept in the arguments so it survives
     * re-creation.
     */
    private boolean bSHELFLIFE = false;

    /**
     * Becomes true once the adapter has been filled. It is saved with the items, so a re-created
     * fragment keeps the restored items instead of loading EpbDataList again.
     */
    private boolean blockInitialized = false;

    /**
     * The last task started of each kind, kept so that a new request of the same kind can cancel
     * the one still running.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private ScanStartAsyncTask scanStartAsyncTask = null;

    /**
     * Only bSHELFLIFE goes into the arguments. The application and the list live in fields; on
     * re-creation onCreate recovers the application from the activity and the items from saved
     * state.
     */
    public static InvtrnrsjQueryListFragment newInstance(EpbApplication epbApplication, List<InvtrnrsjDocumentItem> EpbDataList, boolean bSHELFLIFE) {
        InvtrnrsjQueryListFragment fragment = new InvtrnrsjQueryListFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHELFLIFE, bSHELFLIFE);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.bSHELFLIFE = bSHELFLIFE;
        return fragment;
    }

    public InvtrnrsjQueryListFragment() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        InvtrnrsjDocumentItem documentItem;
        // ListView positions match the adapter, so getItem(position) returns the tapped document.
        documentItem = getAdapter().getItem(position);

        // Passing this makes the list the option fragment's target, which is how the chosen option
        // comes back to onPickOptionSelect.
        InvtrnrsjEditOptionFragment invtrnrsjEditOptionFragment = InvtrnrsjEditOptionFragment.newInstance(this, documentItem);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, invtrnrsjEditOptionFragment, "editOptionfragment");
        // The back stack entry lets the option fragment's popBackStack bring the list back.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onPickOptionSelect(int option, InvtrnrsjDocumentItem item) {
        // Option 1 starts the edit request and option 2 the scan request. Any other value is
        // ignored.
        if(option==1) {
            beginEditFun(item);
        } else if(option==2) {
            beginScanFun(item);
        }
    }

    private void beginEditFun(InvtrnrsjDocumentItem item) {
        if(editStartAsyncTask != null) {
            // AsyncTask does not call onPostExecute on a cancelled task, so only the newest
            // request of this kind can open a screen.
            editStartAsyncTask.cancel(true);
        }

        editStartAsyncTask = new EditStartAsyncTask(item);
        editStartAsyncTask.execute();
    }

    private void beginScanFun(InvtrnrsjDocumentItem item) {
        if(scanStartAsyncTask != null) {
            scanStartAsyncTask.cancel(true);
        }

        scanStartAsyncTask = new ScanStartAsyncTask(item);
        scanStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what newInstance set but re-creation loses: bSHELFLIFE from the arguments, the
        // application from the activity, and the items plus blockInitialized from saved state.
        if (getArguments() != null) {
            bSHELFLIFE = getArguments().getBoolean(KEY_SHELFLIFE, false);
        }
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            // This is the ArrayList written by onSaveInstanceState. When it is absent, the adapter
            // is left as it is.
            List<InvtrnrsjDocumentItem> collectedEpbDataList =(List<InvtrnrsjDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (collectedEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(collectedEpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invtrnrsj_fragment_query_list, container, false);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView dataListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        dataListView.setAdapter(getAdapter());
        dataListView.setOnItemClickListener(this);
        // The ListView shows this empty view only while the adapter has no items.
        dataListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On the first view the adapter is filled from EpbDataList. On later views, such as when
        // the list returns from the back stack, the adapter already holds the items.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            adjustEmptyView(view, true);
        }
        else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the adapter's items into an ArrayList, which is Serializable, so that onCreate
        // can restore them.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the URI to the host activity if one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener or attaching throws;
        // InvtrnrsjActivity implements it.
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
        int id = v.getId();

        if (id == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Creates the adapter on first use. Its constructor calls getActivity, so the first call has
     * to come after the fragment is attached; onCreate and the later callers satisfy this.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }

        this.adapter = new EpbDataAdapter();

        return this.adapter;
    }

    /**
     * Each view is looked up in the given layout and skipped if absent. For example, isLoadingData
     * true sets noDataTextView to GONE and loadDataTextView and loadDataProcessBar to VISIBLE;
     * false gives the reverse.
     */
    private void adjustEmptyView(View view, boolean isLoadingData) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (null != noDataTextView) {
            noDataTextView.setVisibility(isLoadingData ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (null != loadDataTextView) {
            loadDataTextView.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (null != loadDataProcessBar) {
            loadDataProcessBar.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Disables the list while a request runs so it takes no further taps. The view is found
     * through the activity and skipped if not found.
     */
    private void setEnablement(boolean enablement) {
        ListView dataFragmentListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if(dataFragmentListView != null) {
            dataFragmentListView.setEnabled(enablement);
        }
    }

    /**
     * Rows use invtrnrsj_query_document_item. super.getView fills txtDOC_ID with the item's
     * toString, which getView then overwrites with docId.
     */
    private class EpbDataAdapter extends ArrayAdapter<InvtrnrsjDocumentItem> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            InvtrnrsjDocumentItem documentItem = getItem(position);

            // Each row shows docId, docDate and ourRef. recKey is not displayed, but the requests
            // send it.
            TextView txt_DOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txt_DOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txt_OUR_REF = (TextView) view.findViewById(R.id.txtOUR_REF);

            txt_DOC_ID.setText(documentItem.docId);
            txt_DOC_DATE.setText(documentItem.docDate);
            txt_OUR_REF.setText(documentItem.ourRef);

            LinearLayout docItemRow = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(docItemRow, documentItem);

            return view;
        }

        /**
         * Returns at once, so each row keeps the background defined in its layout.
         */
        private void showBackgroundColor(LinearLayout docItemRow, InvtrnrsjDocumentItem documentItem) {
            return;
        }

        public EpbDataAdapter() {
            super(getActivity(), R.layout.invtrnrsj_query_document_item, R.id.txtDOC_ID);
        }

        /**
         * Copies the items in adapter order. Its only caller is onSaveInstanceState.
         */
        public ArrayList<InvtrnrsjDocumentItem> collectEpbDataList() {
            ArrayList<InvtrnrsjDocumentItem> collectedDocList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                InvtrnrsjDocumentItem documentItem = getItem(i);
                collectedDocList.add(documentItem);
            }
            return collectedDocList;
        }
    }

    /**
     * Requests the full bill for one document and opens the edit fragment with it.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final InvtrnrsjDocumentItem documentItem;

        private EditStartAsyncTask(InvtrnrsjDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String responeString="";
            try {
                // The body has the form {"data":{...}}: the charset, the user's ids and names, a
                // fixed app code and type, the source document's id and record key, and four empty
                // refs. It is posted to the base URL plus importHH7.
                String webUrl =  epbApplication.m_epbSetting.m_url + "importHH7";

                String data = "";
                JSONObject postdataJson = new JSONObject();

                JSONObject dataJson = new JSONObject();
                dataJson.put("charset", epbApplication.charset);
                dataJson.put("appCode", "HAINVTRNRSJ");
                dataJson.put("type", "IMPORT_HH7INVTRNRSJ");
                dataJson.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataJson.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                dataJson.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataJson.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataJson.put("srcDocId", this.documentItem.docId);
                dataJson.put("srcRecKey", this.documentItem.recKey);
                dataJson.put("ref1", "");
                dataJson.put("ref2", "");
                dataJson.put("ref3", "");
                dataJson.put("ref4", "");
                postdataJson.put("data", dataJson);

                data = postdataJson.toString();

                responeString = HttpClient.invoke(webUrl, data);
                EpbReturnObject epbReturnObject = null;
                // A null or empty reply becomes status F with the no-network message. Otherwise
                // status and message come from the reply, and the whole reply is kept in object
                // for onPostExecute.
                if(responeString!=null && !"".equals(responeString)) {
                    JSONObject jsonObject = new JSONObject(responeString);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = InvtrnrsjQueryListFragment.this.getString(R.string.string_message_no_return_network);
                }

                return epbReturnObject;
            } catch (Throwable e) {
                // Every failure ends here as status F, including a reply that lacks status or
                // message (getString throws). The message is the exception's own message, which
                // may be null.
                String errMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts: it shows the progress dialog and
            // disables the list.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Only status S opens the next screen. Comparing from the literal also copes with
                // a null status.
                if("S".equals(epbReturnObject.status)){
                    // Expects a reply shaped like {"data":{"bill":{...}}}. A missing key throws
                    // JSONException, which the catch below shows as a toast.
                    JSONObject jsonObject = ((JSONObject)epbReturnObject.object).getJSONObject("data");
                    JSONObject billObject = jsonObject.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(billObject);

                    InvtrnrsjEditFragment invtrnrsjEditFragment = InvtrnrsjEditFragment.newInstance(epbApplication, bill, bSHELFLIFE);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, invtrnrsjEditFragment, "editFragment");
                    // The back stack entry means pressing back from the edit fragment returns to
                    // this list.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else
                {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, so the list is enabled again whether the request succeeded,
                // failed or threw.
                setEnablement(true);
            }
        }
    }

    /**
     * Scan
     * **/
    private class ScanStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final InvtrnrsjDocumentItem documentItem;

        private ScanStartAsyncTask(InvtrnrsjDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String responeString="";
            try {
                // Sends only the charset, the user's ids and the document's record key to
                // importScanHH7Invtrnrsj. The reply is turned into an EpbReturnObject exactly as
                // in the edit task.
                String webUrl =  epbApplication.m_epbSetting.m_url + "importScanHH7Invtrnrsj";

                String data = "";
                JSONObject postdataJson = new JSONObject();

                JSONObject dataJson = new JSONObject();
                dataJson.put("charset", epbApplication.charset);
                dataJson.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataJson.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataJson.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataJson.put("srcRecKey", this.documentItem.recKey);
                postdataJson.put("data", dataJson);

                data = postdataJson.toString();

                responeString = HttpClient.invoke(webUrl, data);
                EpbReturnObject epbReturnObject = null;
                if(responeString!=null && !"".equals(responeString)) {
                    JSONObject jsonObject = new JSONObject(responeString);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = InvtrnrsjQueryListFragment.this.getString(R.string.string_message_no_return_network);
                }

                return epbReturnObject;
            } catch (Throwable e) {
                String errMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if("S".equals(epbReturnObject.status)){
                    JSONObject jsonObject = ((JSONObject)epbReturnObject.object).getJSONObject("data");

                    //Get MAS Rec Key to query bill
                    String sBufMasRecKey = jsonObject.getString("bufMasRecKey");

                    //pass to find fragment
                    HH7_MAS bill;
                    // Instead of a bill parsed from the reply, the find fragment gets a bill
                    // holding only the returned buffer record key, the source document id, and
                    // ourRef in sREF2.
                    bill = new HH7_MAS();
                    bill.sREC_KEY = sBufMasRecKey;
                    bill.sSRC_DOC_ID = this.documentItem.docId;
                    bill.sREF2 = this.documentItem.ourRef;

                    InvtrnrsjEditFindFragment invtrnrsjEditFindFragment = InvtrnrsjEditFindFragment.newInstance(epbApplication, bill, bSHELFLIFE);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, invtrnrsjEditFindFragment, "editFindFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else
                {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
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
     * Implemented by the host activity and called by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
