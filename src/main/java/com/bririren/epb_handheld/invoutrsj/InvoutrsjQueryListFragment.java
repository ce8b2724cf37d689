/*
 * Lists documents and, when a row is tapped, posts an import request for that document to the
 * server, then opens InvoutrsjFunctionFragment with the bill from the reply. The rows arrive
 * through newInstance and are copied into a lazily built adapter the first time the view is
 * created. onSaveInstanceState and onCreate carry the adapter's rows and the blockInitialized flag
 * across re-creation. A row tap starts an EditStartAsyncTask, which shows a progress dialog and
 * disables the list, sends the JSON request on a worker thread, and on the main thread either
 * replaces the activity's container with the next screen or shows the server's message as a toast.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.Activity;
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

public class InvoutrsjQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so the rows and the flag written on
     * save are the ones read back on re-creation.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * The request in flight, if any; beginEditFun cancels it before starting another.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    /**
     * Rows handed in by the two-argument newInstance and read only by onCreateView on first
     * creation; a fragment re-created through the empty constructor never has this field set.
     */
    private List<InvoutrsjDocumentItem> EpbDataList;

    private String mParam1;
    private String mParam2;

    /**
     * True once the adapter has been filled from EpbDataList; saved and restored so a re-created
     * fragment keeps its restored rows instead of calling addAll with an unset EpbDataList.
     */
    private boolean blockInitialized = false;

    private OnFragmentInteractionListener mListener;

    public InvoutrsjQueryListFragment() {
        // Required empty public constructor
    }

    public static InvoutrsjQueryListFragment newInstance(String param1, String param2) {
        InvoutrsjQueryListFragment fragment = new InvoutrsjQueryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fields are set directly rather than through the arguments bundle, so they exist only on this
     * instance; onCreate replaces epbApplication with the activity's application in any case.
     */
    public static InvoutrsjQueryListFragment newInstance(EpbApplication epbApplication, List<InvoutrsjDocumentItem> EpbDataList) {
        InvoutrsjQueryListFragment fragment = new InvoutrsjQueryListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which feeds the list view, so it picks the tapped row.
        InvoutrsjDocumentItem item = getAdapter().getItem(position);
        beginEditFun(item);
    }

    private void beginEditFun(InvoutrsjDocumentItem item) {
        // A cancelled AsyncTask does not reach onPostExecute, so after a second tap only the newer
        // request can open the next screen.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(item);
        editStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than relying on newInstance, so a fragment re-created by the system also
        // has the application object.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            // This is the ArrayList written by onSaveInstanceState; getAdapter builds the adapter
            // here, before any view exists.
            List<InvoutrsjDocumentItem> list = (List<InvoutrsjDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (list != null) {
                getAdapter().clear();
                getAdapter().addAll(list);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invoutrsj_fragment_query_list, container, false);


        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view is shown by the list view only while the adapter has no rows.
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
        // First creation copies EpbDataList in and puts the empty view in its loading state; later
        // creations, such as returning from the back stack or a restored fragment, keep the
        // adapter's rows and show the no-data state.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Rows are copied into a new ArrayList so the bundle gets a Serializable list in adapter
        // order.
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
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time with a RuntimeException.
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
        if (v.getId() == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        Activity activity = this.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Reverses the most recent back-stack transaction of the activity's fragment manager.
        fragmentManager.popBackStack();
    }

    /**
     * Built on first use and then reused, so onCreate, onCreateView and onSaveInstanceState all
     * act on the same rows; the first call needs getActivity to return an activity.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }

    /**
     * loading=true shows the loading text and bar and hides the no-data text; false does the
     * reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(View view, boolean loading) {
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
     * Looks the list up in the activity's view tree and does nothing if no view with that id is
     * found there.
     */
    private void setEnablement(boolean enable) {
        Activity activity = this.getActivity();

        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enable);
        }
    }


    private class EpbDataAdapter extends ArrayAdapter<InvoutrsjDocumentItem> {
        public EpbDataAdapter() {
            // ArrayAdapter writes each item's toString into txtDOC_ID; getView then overwrites it
            // with docId.
            super(getActivity(), R.layout.invoutrsj_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates a new row or reuses convertView, so the lookups below run on
            // either.
            View view = super.getView(position, convertView, parent);

            InvoutrsjDocumentItem epbData = getItem(position);

            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txtINVMOVE_ID = (TextView) view.findViewById(R.id.txtINVMOVE_ID);
            TextView txtINVMOVE_NAME = (TextView) view.findViewById(R.id.txtINVMOVE_NAME);

            txtDOC_ID.setText(epbData.docId);
            txtDOC_DATE.setText(epbData.docDate);
            txtINVMOVE_ID.setText(epbData.invMoveId);
            txtINVMOVE_NAME.setText(epbData.invMoveName);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, epbData);
            return view;
        }

        private void showBackgroundColor(LinearLayout linenear, InvoutrsjDocumentItem epbData) {
        }

        public ArrayList<InvoutrsjDocumentItem> collectEpbDataList() {
            ArrayList<InvoutrsjDocumentItem> list = new ArrayList<>();
            // Reads through getItem so the result matches the adapter's current contents in
            // display order.
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final InvoutrsjDocumentItem documentItem;

        private EditStartAsyncTask(InvoutrsjDocumentItem insDataItem) {
            this.documentItem = insDataItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended straight to the configured base URL with no
                // separator added.
                String URL = epbApplication.m_epbSetting.m_url + "importHH7";

                // The request body is {"data": {...}} carrying the user, organisation and location
                // of the logged-in user plus the tapped document's docId and recKey; ref1 to ref4
                // go out empty.
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("charset", epbApplication.charset);
                data.put("appCode", "HAINVOUTRSJ");
                data.put("type", "IMPORT_HH7INVOUTRSJ");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);

                data.put("srcDocId", documentItem.docId);
                data.put("srcRecKey", documentItem.recKey);
                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");

                json.put("data", data);

                String jsonStr = json.toString();
                String returnString = HttpClient.invoke(URL, jsonStr);

                // A null or empty reply becomes a failure with the no-network message instead of a
                // JSON parse error.
                if (returnString != null && !"".equals(returnString)) {
                    JSONObject jsonObj = new JSONObject(returnString);
                    // getString throws JSONException when status or message is missing; the catch
                    // below turns that into a failure result.
                    String jsonString_status = EpbFunction.getString(jsonObj.getString("status"));

                    String jsonString_message = EpbFunction.getString(jsonObj.getString("message"));

                    EpbReturnObject ruturnObject = new EpbReturnObject();
                    ruturnObject.status = jsonString_status;
                    ruturnObject.message = jsonString_message;
                    // The whole reply is kept so onPostExecute can read data.bill on success.
                    ruturnObject.object = jsonObj;
                    return ruturnObject;
                } else {
                    EpbReturnObject ruturnObject = new EpbReturnObject();
                    ruturnObject.status = "F";
                    ruturnObject.message = getString(R.string.string_message_no_return_network);
                    return ruturnObject;
                }
            } catch (Throwable e) {
                String messgae = e.getMessage();
                EpbReturnObject ruturnObject = new EpbReturnObject();
                ruturnObject.status = "F";
                ruturnObject.message = messgae;
                return ruturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; the list is disabled so it takes no
            // further taps while the request is pending.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }


        @Override
        protected void onPostExecute(EpbReturnObject ruturnObject) {
            // The fragment may be detached when the reply arrives; this return comes before the
            // try, so the finally block that re-enables the list does not run.
            if (getActivity() == null) {
                ProgressDialogUtil.dismissProgressDialog();
                return;
            }

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // Only status S counts as success; any other value, including the F set in
                // doInBackground, is shown as a toast.
                if ("S".equals(ruturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) ruturnObject.object;
                    JSONObject jsonObj_data = jsonObject.getJSONObject("data");

                    // Expects the reply shaped as {"data": {"bill": {...}}}; a missing key throws
                    // JSONException and ends in the catch as a toast.
                    JSONObject jsonObj_bill = jsonObj_data.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(jsonObj_bill);

                    Activity activity = getActivity();
                    InvoutrsjFunctionFragment fragment = InvoutrsjFunctionFragment.newInstance(epbApplication, bill);
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces the container's content and records the change on the back stack,
                    // so popping it returns to this list; commitAllowingStateLoss lets the commit
                    // proceed even after the activity has saved its state.
                    transaction.replace(R.id.invoutrsjActivityRelativeLayout, fragment, "mainFragment");
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                } else {
                    String errorMessage = ruturnObject.message;
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String errorMessage = ex.getMessage();
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } finally {
                // Runs after success, failure or exception, so the list is enabled again whenever
                // the activity was still present.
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
        void onFragmentInteraction(Uri uri);
    }
}
