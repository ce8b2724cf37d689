/*
 * Shows a list of documents, each with its ID and date, and opens the tapped one for editing. A
 * tap starts an EditStartAsyncTask that posts the document's ID and record key, plus the user's
 * IDs, to the server's "importHH7B" endpoint. When the reply's status is "S", the returned bill
 * replaces this fragment with an AutonFgrwoEditFragment on the back stack; any other outcome shows
 * a toast. The rows live in a lazily created adapter. Across recreation, that adapter's contents
 * and blockInitialized are saved in onSaveInstanceState and read back in onCreate.
 */
package com.bririren.epb_handheld.autonfgrwo;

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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AutonFgrwoQueryListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set by the caller and handed to the edit fragment when a document is opened.
     */
    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    /**
     * Initial rows passed to newInstance; read only the first time onCreateView runs, since after
     * that the adapter holds the rows.
     */
    private List<AutonFgrwoDocumentItem> EpbDataList;

    /**
     * Becomes true once the adapter has been filled, so later onCreateView calls, such as
     * returning here from the back stack, keep the current rows instead of reloading EpbDataList.
     */
    private boolean blockInitialized = false;
    /**
     * Keeps the latest task so that a new tap can cancel it.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    public AutonFgrwoQueryListFragment() {
    }

    /**
     * The codes go in the arguments bundle, so a fragment recreated by the system gets them back;
     * the list contents and blockInitialized survive through onSaveInstanceState.
     */
    public static AutonFgrwoQueryListFragment newInstance(String APP_CODE, String HH_TYPE, EpbApplication epbApplication,List<AutonFgrwoDocumentItem> epbDataList) {
        AutonFgrwoQueryListFragment fragment = new AutonFgrwoQueryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = epbDataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter also backs the ListView, so the tapped position indexes the same item.
        AutonFgrwoDocumentItem epbData = getAdapter().getItem(position);
        beginEditFun(epbData);
    }

    private void beginEditFun(AutonFgrwoDocumentItem docItem) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the most
        // recently tapped document can open an edit screen.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(docItem);
        editStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the fields newInstance set directly are not on this new instance, so the
        // codes come back from the arguments and epbApplication from the activity; the adapter is
        // refilled before onCreateView attaches it.
        if (savedInstanceState != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
            sHH_TYPE = getArguments().getString(ARG_PARAM2);
            epbApplication = (EpbApplication) getActivity().getApplication();
            List<AutonFgrwoDocumentItem> restoredData = (List<AutonFgrwoDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (restoredData != null) {
                getAdapter().clear();
                getAdapter().addAll(restoredData);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.autonfgrwo_fragment_query_list, container, false);
// Initialize ListView
        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
        // The first view creation loads EpbDataList; later ones leave the adapter as it is.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches pass false, so noDataTextView is shown and the loading text and
            // progress bar are hidden.
            adjustEmptyView(rootView, false);
        } else {
            adjustEmptyView(rootView, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // ArrayAdapter exposes no backing list, so the rows are copied into an ArrayList, which is
        // Serializable, to store them in the bundle.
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

    /**
     * Created on first use and then shared, so the rows onCreate restores are the same ones
     * onCreateView shows; its constructor calls getActivity(), so the fragment must already be
     * attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private void adjustEmptyView(View rootView, boolean isLoading) {
        View emptyView;

        emptyView = rootView.findViewById(R.id.noDataTextView);
        if (emptyView != null) {
            emptyView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        emptyView = rootView.findViewById(R.id.loadDataTextView);
        if (emptyView != null) {
            emptyView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        emptyView = rootView.findViewById(R.id.loadDataProcessBar);
        if (emptyView != null) {
            emptyView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enablement) {
        // The list is found through the activity's view hierarchy rather than this fragment's root
        // view, and the null check skips the call when it is not found there.
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enablement);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class EpbDataAdapter extends ArrayAdapter<AutonFgrwoDocumentItem> {

        public EpbDataAdapter() {
            // The third argument names the TextView that ArrayAdapter fills with each item's
            // toString(); getView then overwrites it with docId.
            super(getActivity(), R.layout.autonfgrwo_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            AutonFgrwoDocumentItem epbData = this.getItem(position);
            TextView txtDocId = (TextView) itemView.findViewById(R.id.txtDOC_ID);
            TextView txtDocDate = (TextView) itemView.findViewById(R.id.txtDOC_DATE);
            txtDocId.setText(epbData.docId);
            txtDocDate.setText(epbData.docDate);
            return itemView;
        }

        public ArrayList<AutonFgrwoDocumentItem> collectEpbDataList() {
            ArrayList<AutonFgrwoDocumentItem> epbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                AutonFgrwoDocumentItem epbData = this.getItem(i);
                epbDataList.add(epbData);
            }
            return epbDataList;
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final AutonFgrwoDocumentItem documentItem;

        private EditStartAsyncTask(final AutonFgrwoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected void onPreExecute() {
            // The dialog and the disabled list block further taps while the request runs, and
            // onPostExecute undoes both.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            String url = "";
            String inputParam = "";
            String returnString = "";
            try {
                // The posted body has the form
                // {"data":{"appCode":…,"type":"IMPORT_HAFGRWOAUTON","userId":…,"srcDocId":docId,"srcRecKey":recKey,"ref2":"",…}}.
                url = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject jsonObjectSend = new JSONObject();
                JSONObject jsonObjectInput = new JSONObject();
                jsonObjectInput.put("appCode", sAPP_CODE);
                jsonObjectInput.put("type", "IMPORT_HAFGRWOAUTON");
                jsonObjectInput.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectInput.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjectInput.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectInput.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectInput.put("srcDocId", documentItem.docId);
                jsonObjectInput.put("srcRecKey", documentItem.recKey);
                jsonObjectInput.put("ref2", "");
                jsonObjectInput.put("ref3", "");
                jsonObjectInput.put("ref4", "");
                jsonObjectSend.put("data", jsonObjectInput);
                inputParam = jsonObjectSend.toString();
                returnString = HttpClient.invoke(url, inputParam);
                // A null or empty reply becomes a failure carrying the network message, rather
                // than reaching the JSON parser.
                if (returnString == null || "".equals(returnString)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject jsonObject = new JSONObject(returnString);
                // getString throws JSONException when "status" or "message" is missing, and the
                // catch below turns that into status "F".
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonObject;
                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            // A null activity means the fragment was detached while the request ran; only the
            // dialog is dismissed, because the toast and the transaction both need the activity.
            if (getActivity() == null) {
                ProgressDialogUtil.dismissProgressDialog();
                return;
            }
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Only "S" counts as success; any other status, including the "F" built in
                // doInBackground, is shown as a toast with result.message.
                if ("S".equals(result.status)) {
                    // A successful reply is expected to look like
                    // {"status":"S",…,"data":{"bill":{…}}}; a missing key throws JSONException,
                    // which the catch shows as a toast.
                    JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    HH7_MAS bill = HH7_MAS.getBill(jsonObject.getJSONObject("bill"));
                    AutonFgrwoEditFragment editFragment = AutonFgrwoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.autonfgrwoActivityRelativeLayout, editFragment, "editFragment");
                    // Because the transaction is on the back stack, Back returns to this list, and
                    // blockInitialized keeps its current rows when the view is rebuilt.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // This re-enables the list after success, failure or an exception; the early
                // return for a detached fragment does not reach it.
                setEnablement(true);
            }
        }
    }
}
