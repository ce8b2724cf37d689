/*
 * Shows a list of source documents handed in by the caller and, when one is tapped, asks the
 * server in the background to import it, then opens an edit screen for the bill that comes back.
 * The list lives in one lazily built adapter, filled from the list given to newInstance on first
 * creation or from the saved bundle after recreation, and blockInitialized tells onCreateView
 * which source applies. A tap starts EditStartAsyncTask, which disables the list and shows a
 * progress dialog, posts the request, and then on the UI thread either replaces the activity's
 * container with the edit fragment on the back stack or shows a toast.
 */
package com.bririren.epb_handheld.suhanggrpo;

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

/**
 * A {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SuhangGrpoQueryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SuhangGrpoQueryListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Kept across recreation through the saved bundle and copied onto the edit fragment when a
     * document opens.
     */
    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Set only by newInstance and not saved, so after recreation it is null and onCreateView must
     * not read it; blockInitialized restored as true prevents that.
     */
    private List<SuhangGrpoDocumentItem> EpbDataList = null;
    private EpbApplication epbApplication;

    private EpbDataAdapter adapter;

    private boolean blockInitialized = false;

    /**
     * The one running import task, so a new tap can cancel the previous one before starting its
     * own.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    public SuhangGrpoQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SuhangGrpoQueryListFragment.
     */
    public static SuhangGrpoQueryListFragment newInstance(String appCode, String hhType, EpbApplication epbApplication, List<SuhangGrpoDocumentItem> EpbDataList) {
        SuhangGrpoQueryListFragment fragment = new SuhangGrpoQueryListFragment();
        Bundle args = new Bundle();
        // The arguments bundle stays empty; the fields below are set directly on the instance and
        // are not kept when the system recreates the fragment, which is why onCreate restores
        // epbApplication and the list from saved state instead.
        fragment.setArguments(args);
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the adapter position, so the item is exactly the row the user tapped.
        SuhangGrpoDocumentItem object = getAdapter().getItem(position);
        beginEditFun(object);
    }

    private void beginEditFun(SuhangGrpoDocumentItem object) {
        // A second tap cancels the earlier request, so only the latest document leads to
        // navigation.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(object);
        editStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated and newInstance did not run for
        // this instance.
        if (savedInstanceState != null) {
            // The fragment is attached by this point, so the activity is available; the cast
            // assumes the application class is EpbApplication.
            epbApplication = (EpbApplication) getActivity().getApplication();
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            List<SuhangGrpoDocumentItem> epDataList =
                    (List<SuhangGrpoDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                // This builds the adapter early so the saved rows are in place before onCreateView
                // binds it to the list.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.suhanggrpo_fragment_query_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // First creation copies the caller's list into the adapter once; later view rebuilds keep
        // whatever the adapter already holds.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Passing true shows the loading text and progress bar and hides the no-data text
            // inside the empty view.
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a snapshot of the adapter rows, which onCreate reads back; the items must be
        // serializable for the bundle to be written.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the listener interface fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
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

    private class EpbDataAdapter extends ArrayAdapter<SuhangGrpoDocumentItem> {
        public EpbDataAdapter() {
            // The base adapter inflates or reuses the row and puts each item's toString() into
            // txtDOC_ID; getView then overwrites that with the document id.
            super(getActivity(), R.layout.suhanggrpo_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            SuhangGrpoDocumentItem object = getItem(position);
            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            txtDOC_ID.setText(object.docId);
            txtDOC_DATE.setText(object.docDate);
            txtNAME.setText(object.name);
            return view;
        }

        /**
         * Copies the rows in display order into a new list, for example three rows give a
         * three-item list in the same order.
         */
        public ArrayList<SuhangGrpoDocumentItem> collectEpbDataList() {
            ArrayList<SuhangGrpoDocumentItem> object = new ArrayList<SuhangGrpoDocumentItem>();
            for (int index = 0; index < this.getCount(); index++) {
                object.add(this.getItem(index));
            }
            return object;
        }
    }

    //==============================helpers================================
    private EpbDataAdapter getAdapter() {
        // Creates the adapter on first use and returns the same one afterwards; the first call
        // must come after attach because the adapter uses the activity as its context.
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * loadingData true shows the loading text and progress bar and hides the no-data text; false
     * does the reverse, and each view is skipped if the layout lacks it.
     */
    private void adjustEmptyView(View parentView, boolean loadingData) {
        View emptyTextView = parentView.findViewById(R.id.noDataTextView);
        if (emptyTextView != null) {
            emptyTextView.setVisibility(loadingData ? View.GONE : View.VISIBLE);
        }

        View loadingTextView = parentView.findViewById(R.id.loadDataTextView);
        if (loadingTextView != null) {
            loadingTextView.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }

        View progressBar = parentView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
        // Returns quietly once the fragment is detached, so the task's finally block cannot fail
        // here.
        if (getActivity() == null) {
            return;
        }
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enable);
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final SuhangGrpoDocumentItem documentItem;

        private EditStartAsyncTask(SuhangGrpoDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject = new EpbReturnObject();
            try {
                // The request goes to the configured server base URL with importHH7B appended, as
                // a JSON body whose single data object carries the user, organisation, location
                // and the source document id and record key.
                String urlString = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject jData = new JSONObject();
                JSONObject jObj = new JSONObject();

                jObj.put("appCode", "HAGRPO");
                jObj.put("type", "IMPORT_HH7GRPOSUHANG");
                jObj.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jObj.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jObj.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jObj.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jObj.put("srcDocId", documentItem.docId);
                jObj.put("srcRecKey", documentItem.recKey);
                jObj.put("ref1", "");
                jObj.put("ref2", "");
                jObj.put("ref3", "");
                jObj.put("ref4", "");

                jData.put("data", jObj);
                String result = HttpClient.invoke(urlString, jData.toString());
                // A null or empty reply becomes status F with the no-network message instead of a
                // parse attempt.
                if (result != null && !"".equals(result)) {
                    JSONObject jObject = new JSONObject(result);

                    // The reply must contain status and message; a missing key throws, and the
                    // catch below turns it into status F with the exception text.
                    String status = EpbFunction.getString(jObject.getString("status"));
                    String message = EpbFunction.getString(jObject.getString("message"));

                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObject;
                } else {
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }

            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            // Disabling the list while the request runs stops further taps from starting
            // overlapping imports.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // The dialog is dismissed before the detach check so it never stays open after the
                // fragment has gone.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // Only status S counts as success; any other status shows the server or error
                // message as a toast.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jObject = (JSONObject) epbReturnObject.object;

                    // A successful reply must hold data.bill; if either is missing the exception
                    // falls to the catch below and is shown as a toast.
                    JSONObject jData = jObject.getJSONObject("data");
                    JSONObject jBill = jData.getJSONObject("bill");

                    HH7_MAS object = HH7_MAS.getBill(jBill);

                    SuhangGrpoEditFragment editFragment = SuhangGrpoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, object);
                    editFragment.bSCAN_FLG = bSCAN_FLG;

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replacing the container and adding to the back stack lets the back key
                    // return to this list.
                    fragmentTransaction.replace(R.id.suhanggrpoActivityRelativeLayout, editFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // The list is enabled again on every path, success or failure.
                setEnablement(true);
            }
        }
    }
}
