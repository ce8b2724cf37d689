/*
 * Lists pick-list documents returned by a server query and opens the one the user taps for
 * editing. The first rows come from newInstance and are loaded into the adapter once. Refresh
 * posts the stored sql to the "getData" endpoint through QueryAsyncTask and replaces the adapter's
 * rows with the reply's "item" array. Tapping a row runs EditStartAsyncTask, which posts the row's
 * keys to "importHH7", builds an HH7_MAS bill from the reply and swaps in a PicklistEditFragment
 * that receives this fragment's public flags. The adapter holds the displayed rows, and
 * onSaveInstanceState and onCreate carry those rows and most flags across recreation.
 */
package com.bririren.epb_handheld.picklist;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicklistQueryListFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, CommonInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Query text sent unchanged to getData on every refresh; it is also stored in the arguments so
     * onCreate can restore it.
     */
    private String sql;
    /**
     * Set only by newInstance and passed on to PicklistEditFragment.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * The caller sets these public settings after newInstance, and EditStartAsyncTask copies them
     * onto the edit fragment; only those written in onSaveInstanceState are restored in onCreate.
     */
    public boolean bOVERQTY = false;
    public String sREF_WH_ID = "";
    public boolean bSCAN_FLG = false;
    public boolean bSCAN_NEXT = false;
    public boolean bSCANFIND = false;
    public boolean bCASEINPUT = false;
    public boolean bSCANADDQTY = false;
    public boolean bPICKFLG1 = true;
    public boolean bPICKFLG2 = true;
    public boolean bPICKFLG3 = true;
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    public String sWHOWNER_ID = "";

    /**
     * Rows handed in by newInstance, loaded into the adapter on the first onCreateView and
     * replaced by each successful refresh.
     */
    private List<PicklistQueryListItem> EpbDataList;

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * True once the adapter has been filled, so a recreated view keeps the rows restored in
     * onCreate instead of reloading EpbDataList; it is saved and restored with the state.
     */
    private boolean blockInitialized = false;
    /**
     * The last task started is kept so that a new request can cancel it first; a cancelled
     * AsyncTask does not run onPostExecute.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    private OnFragmentInteractionListener mListener;

    /**
     * CommonInterface callback; this fragment is passed to the edit fragment as its
     * CommonInterface, and calling this re-runs the query so the list shows current data.
     */
    @Override
    public void onReturn() {
        refresh();
    }

    /**
     * Row adapter: the ArrayAdapter inflates or reuses the row layout, and getView then fills
     * every text field from the item.
     */
    private class EpbDataAdapter extends ArrayAdapter<PicklistQueryListItem> {
        @Override
        public View getView(@SuppressWarnings("NullableProblems") int position,
                            View convertView, ViewGroup parent) {
            // The superclass puts item.toString() into txtDOC_ID, the text view given in the
            // constructor; the setText calls below overwrite it with docId.
            View view = super.getView(position, convertView, parent);
            PicklistQueryListItem item = getItem(position);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, item);

            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            TextView txtSRC_DOC_ID = (TextView) view.findViewById(R.id.txtSRC_DOC_ID);
            TextView txtACC_NAME = (TextView) view.findViewById(R.id.txtACC_NAME);
            TextView txtSALETYPE_ID = (TextView) view.findViewById(R.id.txtSALETYPE_ID);
            TextView txtSALETYPE_NAME = (TextView) view.findViewById(R.id.txtSALETYPE_NAME);
            TextView txtPICK_DATE = (TextView) view.findViewById(R.id.txtPICK_DATE);
            TextView txtPICK_USER_ID = (TextView) view.findViewById(R.id.txtPICK_USER_ID);

            TextView txtSRC_CODE = (TextView) view.findViewById(R.id.txtSRC_CODE);
            TextView txtBIN_ID = (TextView) view.findViewById(R.id.txtBIN_ID);
            TextView txtDLY_DATE = (TextView) view.findViewById(R.id.txtDLY_DATE);

            txtDOC_ID.setText(item.docId);
            txtDOC_DATE.setText(item.docDate);
            txtSRC_DOC_ID.setText(item.SRC_DOC_ID);
            txtACC_NAME.setText(item.accName);
            txtSALETYPE_ID.setText(item.SALETYPE_ID);
            txtSALETYPE_NAME.setText(item.SALETYPE_NAME);
            txtPICK_DATE.setText(item.PICK_DATE);
            txtPICK_USER_ID.setText(item.PICK_USER_ID);
            txtSRC_CODE.setText(item.SRC_CODE);
            txtBIN_ID.setText(item.BIN_ID);
            txtDLY_DATE.setText(item.DLY_DATE);
            return view;
        }

        /**
         * Copies the adapter's current rows into an ArrayList, which is Serializable, so
         * onSaveInstanceState can store them in the Bundle.
         */
        public ArrayList<PicklistQueryListItem> collectEpbDataList() {
            ArrayList<PicklistQueryListItem> epbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }

        /**
         * getActivity() is read here, so the adapter can only be built while the fragment is
         * attached.
         */
        public EpbDataAdapter(int layoutId) {
            super(PicklistQueryListFragment.this.getActivity(), layoutId, R.id.txtDOC_ID);
        }
    }

    /**
     * Only APP_CODE and sql go into the arguments, so they are the only values onCreate can read
     * back from there; HH_TYPE and the initial rows are held in fields only, and onCreate re-reads
     * epbApplication from the activity when it is null.
     */
    public static PicklistQueryListFragment newInstance(String APP_CODE, String HH_TYPE, EpbApplication epbApplication, List<PicklistQueryListItem> EpbDataList, String sql) {
        PicklistQueryListFragment fragment = new PicklistQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", APP_CODE);
        args.putString("sql", sql);
        fragment.setArguments(args);

        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current rows, which may already have been replaced by
        // a refresh.
        PicklistQueryListItem item = getAdapter().getItem(position);
        beginEditFun(item);
    }

    /**
     * Cancelling the pending task means two quick taps push only one edit fragment, because only
     * the latest task reaches onPostExecute.
     */
    private void beginEditFun(PicklistQueryListItem item) {
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(this, item);
        editStartAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btnRefresh: //重新整理
                refresh();
                break;
            case R.id.btnBack: //回上一頁
                back();
                break;
        }
    }

    /**
     * Pops the last back-stack transaction of the activity's fragment manager.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Cancels any running query so that only the newest reply fills the list.
     */
    private void refresh() {
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    /**
     * Argument values take precedence over the fields that newInstance set, and those fields are
     * the fallbacks. getArguments() is assumed to be non-null, which newInstance guarantees.
     */
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sql = getArguments().getString("sql", sql);
        // On recreation the saved rows go straight into the adapter, and blockInitialized is
        // restored as true so onCreateView does not overwrite them.
        if (savedInstanceState != null) {
            sREF_WH_ID = savedInstanceState.getString("sREF_WH_ID", sREF_WH_ID);
            bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
            bSCAN_NEXT = savedInstanceState.getBoolean("bSCAN_NEXT", bSCAN_NEXT);
            bSCANFIND = savedInstanceState.getBoolean("bSCANFIND", bSCANFIND);
            bSCANADDQTY = savedInstanceState.getBoolean("bSCANADDQTY", bSCANADDQTY);
            bOVERQTY = savedInstanceState.getBoolean("bOVERQTY", bOVERQTY);
            bPICKFLG1 = savedInstanceState.getBoolean("bPICKFLG1", bPICKFLG1);
            bPICKFLG2 = savedInstanceState.getBoolean("bPICKFLG2", bPICKFLG2);
            bPICKFLG3 = savedInstanceState.getBoolean("bPICKFLG3", bPICKFLG3);
            sWH_ID = savedInstanceState.getString("sWH_ID", sWH_ID);
            sWHOWNER_ID = savedInstanceState.getString("sWHOWNER_ID", sWHOWNER_ID);
            List<PicklistQueryListItem> epbDataList = (List<PicklistQueryListItem>)
                    savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    /**
     * Tablet and handheld layouts are chosen by padFlg, which getAdapter also reads for the row
     * layout. Both layouts must contain the button, list and empty-view ids used below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.public_fragment_query_list_pad, container, false);

        } else {
            view = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        }

        // set button event
        Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // list setting
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);

        // The list shows the same adapter instance that onCreate may already have filled from
        // saved state.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // if initialized, no need to initialize again
        if (!blockInitialized) {
            // Runs only on the first view creation; EpbDataList is the list passed to newInstance.
            getAdapter().clear(); //再次清理ArrayList資料
            getAdapter().addAll(EpbDataList); //加入ArrayList資料

            // Indicate this fragment is initialized
            blockInitialized = true;
        }

        // adjust empty view
        adjustEmptyView(view, true);

        return view;
    }

    /**
     * The keys written here must match those read in onCreate; a key missing from either side
     * falls back to the field's current value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // persist the object into single state bundle for configuration changes
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        savedInstanceState.putString("sREF_WH_ID", sREF_WH_ID);
        savedInstanceState.putBoolean("bSCAN_FLG", bSCAN_FLG);
        savedInstanceState.putBoolean("bSCAN_NEXT", bSCAN_NEXT);
        savedInstanceState.putBoolean("bSCANFIND", bSCANFIND);
        savedInstanceState.putBoolean("bSCANADDQTY", bSCANADDQTY);
        savedInstanceState.putBoolean("bOVERQTY", bOVERQTY);
        savedInstanceState.putBoolean("bPICKFLG1", bPICKFLG1);
        savedInstanceState.putBoolean("bPICKFLG2", bPICKFLG2);
        savedInstanceState.putBoolean("bPICKFLG3", bPICKFLG3);
        savedInstanceState.putString("sWH_ID", sWH_ID);
        savedInstanceState.putString("sWHOWNER_ID", sWHOWNER_ID);
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the Uri to the host activity while the fragment is attached; once mListener is
     * cleared in onDetach, nothing happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; any other host fails here
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Created lazily and then reused, so the list view, onCreate and the tasks all work on the
     * same rows. The row layout follows padFlg: for example, padFlg true picks
     * picklist_query_document_item_pad.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        if (epbApplication.m_epbSetting.padFlg) {
            adapter = new EpbDataAdapter(R.layout.picklist_query_document_item_pad);
        } else {
            adapter = new EpbDataAdapter(R.layout.picklist_query_document_item);
        }
        return adapter;
    }

    private void setEnablement(boolean value) {
    }

    private void adjustEmptyView(final View view, boolean callDelay) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }

    /**
     * A row is yellow when PICK_USER_ID is set and white when it is null or "". Both colours are
     * always set because reused row views would otherwise keep the last row's colour.
     */
    private void showBackgroundColor(LinearLayout linearLayout, PicklistQueryListItem item) {
        if (item.PICK_USER_ID == null || "".equals(item.PICK_USER_ID)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else {
            linearLayout.setBackgroundColor(Color.YELLOW);
        }
    }

    /**
     * Posts {"data":{"sql":sql}} to m_url + "getData". Every outcome becomes an EpbReturnObject,
     * and onPostExecute reads its status.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {

            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                JSONObject jsonObject = new JSONObject();


                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("sql", sql);

                jsonObject.put("data", dataJSONObject);

                String resp = HttpClient.invoke(url, jsonObject.toString());


                // A null or empty reply becomes status "F" with the no-network message instead of
                // a parse error.
                if (resp != null && !"".equals(resp)) {
                    JSONObject respJson = new JSONObject(resp);
                    // getString throws when "status" or "message" is absent, and that failure
                    // reaches the catch below.
                    String status = EpbFunction.getString(respJson.getString("status"));
                    String message = EpbFunction.getString(respJson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = respJson;
                    return epbReturnObject;

                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog, which onPostExecute dismisses first on every path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // If the fragment lost its activity while the request ran, no UI is touched.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Only "S" counts as success. For example, status "F" with message "timeout" just
                // shows that message, and the current rows stay as they are.
                if ("S".equals(result.status)) {
                    JSONObject respJson = (JSONObject) result.object;
                    // Expects the reply in the form {"data":{"item":[...]}}; each element becomes
                    // one row through getDocumentItem.
                    respJson = respJson.getJSONObject("data");
                    JSONArray arrays = respJson.getJSONArray("item");

                    List<PicklistQueryListItem> epbDataList = new ArrayList<>();

                    for (int i = 0, maxSize = arrays.length(); i < maxSize; i++) {
                        JSONObject json = arrays.getJSONObject(i);
                        PicklistQueryListItem query = PicklistQueryListItem
                                .getDocumentItem(json);

                        epbDataList.add(query);
                    }

                    // EpbDataList is kept in line with the adapter's contents after each
                    // successful query.
                    EpbDataList = epbDataList;


                    getAdapter().clear(); //再次清理ArrayList資料
                    getAdapter().addAll(EpbDataList); //加入ArrayList資料

                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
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
     * Holds the tapped row and the CommonInterface that is handed to the edit fragment.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final CommonInterface commonInterface;
        private final PicklistQueryListItem documentItem;

        private EditStartAsyncTask(CommonInterface commonInterface, PicklistQueryListItem documentItem) {
            this.commonInterface = commonInterface;
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {

            try {
                // The request carries the app code, the fixed type "IMPORT_PICKLIST7A", the
                // logged-in user's ids, the row's keys and the owner id in ref1.
                String url = epbApplication.m_epbSetting.m_url + "importHH7";

                JSONObject jsonObject = new JSONObject();


                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("appCode", sAPP_CODE);
                dataJSONObject.put("type", "IMPORT_PICKLIST7A");
                dataJSONObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataJSONObject.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                dataJSONObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataJSONObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);


                dataJSONObject.put("srcDocId", documentItem.docId); //由query list 敘過來
                dataJSONObject.put("srcRecKey", documentItem.recKey); //由query list 敘過來
                dataJSONObject.put("ref1", sWHOWNER_ID);
                dataJSONObject.put("ref2", "");
                dataJSONObject.put("ref3", "");
                dataJSONObject.put("ref4", "");

                jsonObject.put("data", dataJSONObject);

                String resp = HttpClient.invoke(url, jsonObject.toString());


                if (resp != null && !"".equals(resp)) {
                    JSONObject respJson = new JSONObject(resp);
                    // As in QueryAsyncTask, a missing "status" or "message" is sent to the catch
                    // and becomes status "F".
                    String status = EpbFunction.getString(respJson.getString("status"));
                    String message = EpbFunction.getString(respJson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = respJson;
                    return epbReturnObject;

                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

            } catch (Throwable t) {
                String message = t.getMessage();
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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // On success, data.bill is parsed into an HH7_MAS, and its sWH_ID is overwritten
                // with this fragment's warehouse.
                if ("S".equals(result.status)) {
                    JSONObject respJson = (JSONObject) result.object;
                    respJson = respJson.getJSONObject("data");
                    HH7_MAS bill = HH7_MAS.getBill(respJson.getJSONObject("bill"));
                    bill.sWH_ID = sWH_ID;

                    // This check runs after parsing but before any use of the activity, so a
                    // detached fragment exits quietly.
                    if (getActivity() == null) {
                        Log.d(getClass().getName(), "context has been destroyed");
                        return;
                    }

                    // This fragment is passed as the commonInterface, which lets the editor call
                    // onReturn.
                    PicklistEditFragment picklistEditFragment = PicklistEditFragment.newInstance(
                            sAPP_CODE, sHH_TYPE, commonInterface, epbApplication,
                            bill);

                    // The editor receives its settings as copies of these field values at the
                    // moment of the tap.
                    picklistEditFragment.sREF_WH_ID = sREF_WH_ID;
                    picklistEditFragment.bCASEINPUT = bCASEINPUT;
                    picklistEditFragment.bSCAN_FLG = bSCAN_FLG;
                    picklistEditFragment.bSCAN_NEXT = bSCAN_NEXT;
                    picklistEditFragment.bSCANADDQTY = bSCANADDQTY;
                    picklistEditFragment.bSCANFIND = bSCANFIND;

                    picklistEditFragment.bOVERQTY = bOVERQTY;
                    picklistEditFragment.bPICKFLG1 = bPICKFLG1;
                    picklistEditFragment.bPICKFLG2 = bPICKFLG2;
                    picklistEditFragment.bPICKFLG3 = bPICKFLG3;
                    picklistEditFragment.sSTORE_ID = sSTORE_ID;
                    picklistEditFragment.sSTORE_NAME = sSTORE_NAME;
                    picklistEditFragment.sWH_ID = sWH_ID;
                    picklistEditFragment.sWH_NAME = sWH_NAME;

                    // Replaces the list in picklistActivityRelativeLayout and adds the change to
                    // the back stack, so Back brings this list back.
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.replace(R.id.picklistActivityRelativeLayout, picklistEditFragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                    // The host must be a PicklistActivity; the cast throws for any other host. The
                    // activity keeps a reference to the current edit fragment.
                    PicklistActivity picklistActivity = (PicklistActivity) getActivity();
                    picklistActivity.editFragment = picklistEditFragment;

                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Parse errors such as a missing "bill" are shown as a toast when an activity is
                // still attached.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } finally {
                setEnablement(true);
            }
        }
    }
}
