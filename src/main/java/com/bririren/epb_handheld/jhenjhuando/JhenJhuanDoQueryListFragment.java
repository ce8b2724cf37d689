/*
 * Shows a list of documents handed in at creation, lets the user re-run a server query to reload
 * it, and on a tap asks the server to import the chosen document, then opens an edit fragment for
 * the returned bill. newInstance sets the fields directly and also stores the three strings in the
 * arguments. onCreate restores those strings and any saved list, and onCreateView fills the shared
 * adapter from EpbDataList only once, guarded by blockInitialized. QueryAsyncTask replaces the
 * adapter contents. EditStartAsyncTask swaps this fragment out for the edit fragment through a
 * back-stack transaction, so back() can return to the list.
 */
package com.bririren.epb_handheld.jhenjhuando;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link com.bririren.epb_handheld.jhenjhuando.JhenJhuanDoQueryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JhenJhuanDoQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle keys used only by onSaveInstanceState and onCreate to carry the displayed rows and
     * the first-fill flag across recreation.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * The app code picks the import "type" in EditStartAsyncTask and is passed on to the edit
     * fragment together with sHH_TYPE.
     */
    private String sAPP_CODE = "";
    private String sHH_TYPE = "";
    /**
     * Sent unchanged as the "sql" field to the getData endpoint on every refresh.
     */
    private String sql;

    /**
     * Starts as the list given to newInstance and is replaced by each successful refresh; it is
     * copied into the adapter only on the first onCreateView.
     */
    private List<JhenJhuanDoDocumentItem> EpbDataList;
    private EpbApplication epbApplication;
    /**
     * True once the adapter has been filled from EpbDataList, so later view recreations keep the
     * adapter's current rows instead of resetting them.
     */
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;
    /**
     * At most one query task and one import task are tracked; starting a new one cancels the
     * previous one of the same kind.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public JhenJhuanDoQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * The application object and the list are set on fields only, not in the arguments, so after
     * the system recreates the fragment onCreate takes the application from the activity and the
     * rows from saved state instead.
     */
    public static JhenJhuanDoQueryListFragment newInstance(String appCode, String hhType, EpbApplication epbApplication, List<JhenJhuanDoDocumentItem> EpbDataList, String sql) {
        JhenJhuanDoQueryListFragment fragment = new JhenJhuanDoQueryListFragment();
        Bundle args = new Bundle();
        args.putString("appCode", appCode);
        args.putString("hhType", hhType);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap starts the server import for that row rather than opening it locally.
        JhenJhuanDoDocumentItem epbData = getAdapter().getItem(position);
        beginEditFun(epbData);
    }

    private void beginEditFun(JhenJhuanDoDocumentItem epbData) {
        // A cancelled AsyncTask does not run onPostExecute, so a slower earlier import cannot open
        // a second edit fragment.
        if(editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(epbData);
        editStartAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btnRefresh) {
            refresh();
        } else if (vId == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Undoes the transaction that showed this list, returning to the fragment beneath it on
        // the back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() {
        if(queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The current field values act as defaults, so values set by newInstance survive if a
            // key is absent.
            sAPP_CODE = args.getString("appCode", sAPP_CODE);
            sHH_TYPE = args.getString("hhType", sHH_TYPE);
            sql = args.getString("sql", sql);
        }
        // Needed after recreation, when newInstance did not run and the field is still null.
        if (epbApplication == null && getActivity() != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            // The saved value is the ArrayList built by collectEpbDataList, so this cast matches
            // what onSaveInstanceState wrote.
            @SuppressWarnings("unchecked") List<JhenJhuanDoDocumentItem> epbDataList = (List<JhenJhuanDoDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            // Restoring true here stops onCreateView from overwriting the restored rows with
            // EpbDataList, which is not restored.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        Button btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView dataListView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        dataListView.setAdapter(getAdapter());
        dataListView.setOnItemClickListener(this);

        View dataListEmpty = rootView.findViewById(R.id.dataFragmentListEmptyView);
        dataListView.setEmptyView(dataListEmpty);

        // First view creation fills from EpbDataList. On a later creation, such as returning from
        // the edit fragment via the back stack, the retained adapter already holds the rows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // isQuerying true shows the loading text and progress bar in the empty view and hides
            // the no-data text; false does the reverse.
            adjustEmptyView(rootView, true);
        } else {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what is currently displayed, which includes the result of the last refresh rather
        // than the original list.
        List<JhenJhuanDoDocumentItem> epbDataList = getAdapter().collectEpbDataList();
        outState.putSerializable(KEY_EP_DATA_LIST, (Serializable) epbDataList);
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
        // Attaching to an activity that does not implement the listener fails at once with a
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
     * Created lazily with getActivity() as context, so the first call must come after the fragment
     * is attached, which holds in onCreate and onCreateView.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }

    private void adjustEmptyView(View fragmentLayout, boolean isQuerying) {
        // Each view is looked up and changed only if the layout contains it, so missing ids are
        // skipped silently.
        View noDataTextView = fragmentLayout.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isQuerying ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = fragmentLayout.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isQuerying ? View.VISIBLE : View.GONE);
        }
        View hintProgressBar = fragmentLayout.findViewById(R.id.loadDataProcessBar);
        if (hintProgressBar != null) {
            hintProgressBar.setVisibility(isQuerying ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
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

    private class EpbDataAdapter extends ArrayAdapter<JhenJhuanDoDocumentItem> {
        public EpbDataAdapter() {
            // txtDocId is the text field ArrayAdapter fills with the item's toString in
            // super.getView; getView then overwrites it with docId.
            super(JhenJhuanDoQueryListFragment.this.getActivity(), R.layout.jhenjhuando_query_document_item, R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            JhenJhuanDoDocumentItem epbData = getItem(position);

            TextView docId = (TextView) view.findViewById(R.id.txtDocId);
            TextView docDate = (TextView) view.findViewById(R.id.txtDocDate);

            // Both TextViews come from the row layout, so a row layout without txtDocDate would
            // throw here.
            docId.setText(epbData.docId);
            docDate.setText(epbData.docDate);

            return view;
        }

        public ArrayList<JhenJhuanDoDocumentItem> collectEpbDataList() {
            ArrayList<JhenJhuanDoDocumentItem> result = new ArrayList<JhenJhuanDoDocumentItem>();
            // Copies the rows in adapter order so the saved list restores the same order.
            for (int i = 0; i < getCount(); i++) {
                result.add(getItem(i));
            }
            return result;
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The request body has the form {"data":{"sql":...}} and is posted to the base URL
                // plus "getData".
                String URL = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject reqObj = new JSONObject();
                JSONObject reqData = new JSONObject();
                reqData.put("sql", sql);
                reqObj.put("data", reqData);

                String resultString = HttpClient.invoke(URL, reqObj.toString());
                // A null or empty response becomes status "F" with the network message instead of
                // a JSON parse error.
                if (resultString == null || "".equals(resultString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonObj = new JSONObject(resultString);
                // getString throws when "status" or "message" is missing; the catch below turns
                // that into status "F".
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(JhenJhuanDoQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A null activity means the fragment was detached while the request ran, so the
                // list is left untouched.
                Activity activity = JhenJhuanDoQueryListFragment.this.getActivity();
                if (activity == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Only status "S" is success. For example, data.item holding 3 objects produces 3
                // document items that replace every existing row; any other status keeps the old
                // rows and shows the message.
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = ((JSONObject) (result.object)).getJSONObject("data");
                    JSONArray responseJSONArray = jsonObject.getJSONArray("item");
                    List<JhenJhuanDoDocumentItem> documentItems = new ArrayList<JhenJhuanDoDocumentItem>();

                    int itemLen = responseJSONArray.length();
                    for (int i = 0; i < itemLen; i++) {
                        JSONObject itemJSONObject = responseJSONArray.getJSONObject(i);
                        documentItems.add(JhenJhuanDoDocumentItem.getDocumentItem(itemJSONObject));
                    }
                    // Keeping EpbDataList in step means it matches the adapter if it is read again
                    // later.
                    EpbDataList = documentItems;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                } else {
                    Toast.makeText(JhenJhuanDoQueryListFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Reached when "data" or "item" is missing or an element cannot be converted; the
                // rows are left as they were.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(JhenJhuanDoQueryListFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final JhenJhuanDoDocumentItem epbData;

        private EditStartAsyncTask(JhenJhuanDoDocumentItem epbData) {
            this.epbData = epbData;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String URL = epbApplication.m_epbSetting.m_url + "importHH7B";
                JSONObject reqObj = new JSONObject();
                JSONObject reqData = new JSONObject();
                reqData.put("appCode", sAPP_CODE);
                // The import type follows the app code. HADOJJ, HAFGRJJ and HAJOBJJ each have
                // their own type, and every other code, including an empty one, falls back to
                // IMPORT_HH7MATIJJ.
                if ("HADOJJ".equals(sAPP_CODE)) {
                    reqData.put("type", "IMPORT_HH7DOJJ");
                } else if ("HAFGRJJ".equals(sAPP_CODE)) {
                    reqData.put("type", "IMPORT_HH7FGRJJ");
                } else if ("HAJOBJJ".equals(sAPP_CODE)) {
                    reqData.put("type", "IMPORT_HH7JOBJJ");
                } else {
                    reqData.put("type", "IMPORT_HH7MATIJJ");
                }
                // User, organisation and location come from the logged-in user held by the
                // application object, so these lines throw if that object is not set, and the
                // catch turns the throw into status "F".
                reqData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                reqData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                reqData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                reqData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // Both the document id and its record key identify the source document to import.
                reqData.put("srcDocId", epbData.docId);
                reqData.put("srcRecKey", epbData.recKey);

                // The four reference fields are always sent, always empty.
                reqData.put("ref1", "");
                reqData.put("ref2", "");
                reqData.put("ref3", "");
                reqData.put("ref4", "");

                reqObj.put("data", reqData);

                String resultString = HttpClient.invoke(URL, reqObj.toString());
                if (resultString == null || "".equals(resultString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonObj = new JSONObject(resultString);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(JhenJhuanDoQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // On success the response must contain data.bill; HH7_MAS.getBill turns it into
                // the bill handed to the edit fragment.
                if ("S".equals(result.status)) {
                    JSONObject jsonData = ((JSONObject) result.object).getJSONObject("data");
                    JSONObject hh7billObj = jsonData.getJSONObject("bill");
                    HH7_MAS hh7Mas = HH7_MAS.getBill(hh7billObj);

                    // The dialog is dismissed before the transaction so it does not stay over the
                    // edit screen.
                    ProgressDialogUtil.dismissProgressDialog();
                    JhenJhuanDoEditFragment jhenJhuanDoEditFragment = JhenJhuanDoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7Mas);

                    FragmentTransaction fragmentTransaction = JhenJhuanDoQueryListFragment.this.getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Replaces this fragment in the activity container under the tag
                    // "editFragment". Adding the transaction to the back stack keeps this fragment
                    // instance, with its adapter and blockInitialized, so back navigation shows
                    // the same rows.
                    fragmentTransaction.replace(R.id.jhenjhuandoActivityRelativeLayout, jhenJhuanDoEditFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(JhenJhuanDoQueryListFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Covers a missing "data" or "bill", a bill that cannot be converted, and a
                // detached activity when getActivity() returns null before the transaction.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(JhenJhuanDoQueryListFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }
}
