/*
 * Shows a list of pick documents fetched by sending a given SQL string to the server's getData
 * endpoint, and opens the source documents of a chosen one. newInstance fills both the fields and
 * the argument bundle; onCreate restores values from the arguments and saved state, onCreateView
 * loads the cached adapter once, and refresh or onReturn rerun the query on a background task.
 * Tapping a row runs a second task that builds a pickline query for that document's recKey,
 * filtered by the pack flag. On a non-empty result it replaces the activity layout with
 * PickPackQuerySrcDocumentListFragment and passes this fragment as the callback that later
 * triggers a refresh.
 */
package com.bririren.epb_handheld.pickpack;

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
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own button, row and return listener. One cached adapter instance backs the list
 * across view recreations, so the displayed rows outlive the view.
 */
public class PickPackQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CommonInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    
    private String mParam1;
    private String mParam2;

    /**
     * sHH_TYPE is not put in the argument bundle, so after the system recreates the fragment it is
     * back to "" while APP_CODE, sql and PACK_FLG are restored in onCreate.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Starts as the rows given to newInstance and is replaced by each successful refresh.
     * onCreateView copies it into the adapter only while blockInitialized is false.
     */
    private List<PickPackQueryDocumentItem> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * Set once the initial rows have been put into the adapter, so a later view recreation does
     * not overwrite rows that were refreshed or restored since. It is saved and restored with the
     * instance state.
     */
    private boolean blockInitialized = false;
    /**
     * Both running tasks are kept so that a new request can cancel the previous one of the same
     * kind before starting.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private QueryPickSrcDocAsyncTask queryPickSrcDocAsyncTask = null;

    private EpbApplication epbApplication;
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private OnFragmentInteractionListener mListener;
    /**
     * Query text sent unchanged to getData on every refresh. Its response must hold data.item rows
     * that PickPackQueryDocumentItem.getDocumentItem can read.
     */
    private String sql;
    /**
     * Passed to the source-document task, where "Y" selects pick lines with a pack completion date
     * and any other value, null included, selects those without.
     */
    private String sPACK_FLG;

    public PickPackQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * Reached through CommonInterface from the source-document list fragment, which receives this
     * fragment in beginEditFun's task, so coming back reloads this list with the current sql.
     */
    @Override
    public void onReturn() {
        refresh();
    }

    /**
     * Only APP_CODE, sql and PACK_FLG go into the bundle and survive recreation. The application,
     * initial list and HH type are set straight on the fields, and onCreate reassigns
     * epbApplication from the activity. EpbDataList must not be null, because onCreateView hands
     * it to addAll on first display.
     */
    public static PickPackQueryListFragment newInstance(String sAPP_CODE,String sHH_TYPE,EpbApplication epbApplication, List<PickPackQueryDocumentItem> EpbDataList, String sql,String sPACK_FLG) {
        PickPackQueryListFragment fragment = new PickPackQueryListFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("sql", sql);
        args.putString("PACK_FLG", sPACK_FLG);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;
        fragment.sql = sql;
        fragment.sPACK_FLG = sPACK_FLG;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        // pos indexes the adapter, so the item passed on is exactly the row shown at that
        // position.
        beginEditFun(getAdapter().getItem(pos));
    }

    private void beginEditFun(PickPackQueryDocumentItem selectedItem) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after quick repeated
        // taps only the latest tap navigates, unless an earlier task had already finished.
        if (queryPickSrcDocAsyncTask != null) queryPickSrcDocAsyncTask.cancel(true);
        queryPickSrcDocAsyncTask = new QueryPickSrcDocAsyncTask(this, selectedItem,sPACK_FLG);
        queryPickSrcDocAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Both buttons are wired to this listener in onCreateView; other ids fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.btnRefresh:
                refresh();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back() {
        // Pops the top entry of the activity's fragment back stack and returns to whatever was
        // shown before that transaction.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh() {
        // Cancelling a pending refresh keeps a slower, older response from overwriting the rows of
        // a newer one.
        if (queryAsyncTask != null) queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }


    /**
     * Posts {"data":{"sql":sql}} to m_url + "getData" and wraps the response's status, message and
     * whole JSON in an EpbReturnObject. Any failure becomes status "F" with a message for
     * onPostExecute to show.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String httpPackage = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject sendObj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                sendObj.put("data", data);
                String result = HttpClient.invoke(httpPackage, sendObj.toString());
                // A null or empty body is not parsed. It is reported as status "F" with the
                // no-network-return message.
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObj = new JSONObject(result);
                    // status and message must be present. A missing key throws JSONException,
                    // which the catch below turns into an "F" result.
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    // getString runs on the background thread and needs the fragment attached. If
                    // it is detached, the exception is caught below like any other.
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable e) {
                String strErrorMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = strErrorMessage;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The dialog is dismissed first thing in
            // onPostExecute, whatever the outcome.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, getActivity() is null and
                // the result is dropped without touching the view.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    // Expects {status, message, data:{item:[...]}}. A missing data or item key
                    // throws and is shown as a toast by the catch.
                    JSONObject jsonobj = (JSONObject) result.object;
                    JSONObject data = jsonobj.getJSONObject("data");
                    JSONArray itemJsonArray = data.getJSONArray("item");
                    List<PickPackQueryDocumentItem> itemsList = new ArrayList<PickPackQueryDocumentItem>();
                    // One list row is built per array element, in server order. j holds the length
                    // so it is read once.
                    for (int i = 0, j = itemJsonArray.length(); i < j; i++) {
                        JSONObject obj = itemJsonArray.getJSONObject(i);
                        PickPackQueryDocumentItem item = PickPackQueryDocumentItem.getDocumentItem(obj);
                        itemsList.add(item);
                    }

                    // Both the field and the adapter are replaced, so an empty item array clears
                    // the list and the ListView shows its empty view.
                    EpbDataList = itemsList;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enable) {
            /* nothing to do */
    }

    /**
     * Builds and runs the source-document query for one pick document. When at least one row comes
     * back, it navigates to PickPackQuerySrcDocumentListFragment with those rows and the exact SQL
     * used, so that screen can rerun it.
     */
    private class QueryPickSrcDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private PickPackQueryDocumentItem documentItem ;
        /**
         * Shadows the fragment's sql field. It holds the generated detail query that onPostExecute
         * passes on and leaves the list query untouched.
         */
        private String sql = "";
        /**
         * The "N" default is always overwritten by the constructor with the caller's value, which
         * may be null. Null falls into the else branch of doInBackground.
         */
        private String sPACK_FLG = "N";
        private CommonInterface commonInterface;

        private QueryPickSrcDocAsyncTask(CommonInterface commonInterface, PickPackQueryDocumentItem documentItem,String sPACK_FLG) {
            this.documentItem = documentItem;
            this.commonInterface = commonInterface;
            this.sPACK_FLG = sPACK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String httpPackage = epbApplication.m_epbSetting.m_url + "getData";
                // The inner select collapses the pickline rows of the chosen pick master
                // (MAS_REC_KEY = recKey) into one row per distinct source customer, code,
                // document, record key, location and pack user. EP_LOC adds ORG_ID and CUSTOMER
                // adds NAME through Oracle (+) outer joins, so rows with no matching location or
                // customer still appear. @PACK_FLG@ is filled in just below.
                this.sql = "select AA.*,DD.NAME from " +
                               "(select A.*,B.ORG_ID from " +
                                   "(select SRC_CUST_ID,SRC_CODE,SRC_DOC_ID,SRC_REC_KEY,SRC_LOC_ID,PACK_USER_ID from pickline where MAS_REC_KEY = "+this.documentItem.recKey+" @PACK_FLG@ group by SRC_CUST_ID,SRC_CODE,SRC_DOC_ID,SRC_REC_KEY,SRC_LOC_ID,PACK_USER_ID) A,EP_LOC B " +
                               "where A.SRC_LOC_ID = B.LOC_ID(+) ) " +
                           "AA,CUSTOMER DD " +
                           "where AA.ORG_ID=DD.ORG_ID(+) and AA.SRC_CUST_ID = DD.CUST_ID(+) " +
                           "order by AA.SRC_DOC_ID";

                // replaceAll takes a regex, but @PACK_FLG@ has no special characters and matches
                // literally. For example, with recKey 123 and "Y" the inner where clause becomes
                // "MAS_REC_KEY = 123 and PACK_COMPLETE_DATE is not null", which keeps only packed
                // lines. Any other flag gives "is null".
                if ("Y".equals(this.sPACK_FLG)){
                    this.sql = this.sql.replaceAll("@PACK_FLG@", "and PACK_COMPLETE_DATE is not null");
                }else{
                    this.sql = this.sql.replaceAll("@PACK_FLG@", "and PACK_COMPLETE_DATE is null");
                }

                JSONObject sendObj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", this.sql);
                sendObj.put("data", data);
                String result = HttpClient.invoke(httpPackage, sendObj.toString());
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObj = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable e) {
                String strErrorMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = strErrorMessage;
                return returnObject;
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
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jsonobj = (JSONObject) result.object;
                    JSONObject data = jsonobj.getJSONObject("data");
                    JSONArray itemJsonArray = data.getJSONArray("item");
                    // An empty item array does not navigate. It toasts "No Document found" and
                    // leaves this list in place.
                    if (itemJsonArray.length()>=1) {
                        List<PickPackQuerySrcDocumentItem> srcDocumentItems = new ArrayList<PickPackQuerySrcDocumentItem>();
                        for (int i = 0, j = itemJsonArray.length(); i < j; i++) {
                            JSONObject obj = itemJsonArray.getJSONObject(i);
                            PickPackQuerySrcDocumentItem srcDocumentItem = PickPackQuerySrcDocumentItem.getDocumentItem(obj);
                            // The query rows carry no pick master key, so each item is stamped
                            // with the tapped document's recKey here.
                            srcDocumentItem.sPICKMAS_REC_KEY = this.documentItem.recKey;
                            srcDocumentItems.add(srcDocumentItem);
                        }
                        // commonInterface is this fragment, so the next screen can call onReturn.
                        // The generated SQL, pack flag and recKey let it repeat the same lookup.
                        PickPackQuerySrcDocumentListFragment listFragment = PickPackQuerySrcDocumentListFragment.newInstance(sAPP_CODE,sHH_TYPE, commonInterface, epbApplication, srcDocumentItems, this.sql, this.sPACK_FLG, this.documentItem.recKey);
                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // replace swaps out whatever fills pickpackActivityRelativeLayout under
                        // the tag querySrcListFragment. addToBackStack makes back (or back())
                        // return to this list.
                        transaction.replace(R.id.pickpackActivityRelativeLayout, listFragment, "querySrcListFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }else{
                        Toast.makeText(getActivity(),  "No Document found",Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the application from the hosting activity, which also covers recreation, where the
        // field set by newInstance is gone. It must come before getAdapter, which reads its
        // settings.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The field values set in newInstance act as defaults. After a system recreation those
        // fields are empty or null, and the bundle is the only source.
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        sql = getArguments().getString("sql", sql);
        sPACK_FLG = getArguments().getString("PACK_FLG", sPACK_FLG);
        // Saved rows go into the adapter before any view exists, which works because the adapter
        // is created on demand and cached.
        if (savedInstanceState != null) {
            List<PickPackQueryDocumentItem> savedItems = (List<PickPackQueryDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedItems != null) {
                getAdapter().clear();
                getAdapter().addAll(savedItems);
            }
            // Restoring the flag stops onCreateView from replacing the restored rows with
            // EpbDataList, which is null after a system recreation.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // padFlg picks the tablet or phone layout. getAdapter uses the same flag to pick the
        // matching row layout.
        if (epbApplication.m_epbSetting.padFlg) {
            rootView = inflater.inflate(R.layout.public_fragment_query_list_pad, container, false);
        } else {
            rootView = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        }
        ((Button) rootView.findViewById(R.id.btnRefresh)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = rootView.findViewById(R.id.dataFragmentListEmptyView);
        // The ListView shows this view by itself whenever the adapter has no items.
        listView.setEmptyView(emptyView);
        // Runs on the first view creation only. Later recreations, such as returning from the back
        // stack, keep whatever the cached adapter already holds.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
        }
        // Hides the no-data text, loading text and progress bar of the shared layout, so only the
        // list or its empty view remains visible.
        adjustEmptyView(rootView, true);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's rows are saved rather than EpbDataList, because the adapter holds what is
        // on screen. The items must be Serializable to go into the bundle.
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
        // The host activity must implement OnFragmentInteractionListener. Attaching to any other
        // context throws at once.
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
     * ArrayAdapter inflates the row and writes the item's toString into txtDOC_ID. getView then
     * overwrites every text field from the item and colours the row.
     */
    private class EpbDataAdapter extends ArrayAdapter<PickPackQueryDocumentItem> {
        public EpbDataAdapter(int layoutResID) {
            super(getActivity(), layoutResID, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when given one and otherwise inflates the layout
            // passed to the constructor.
            View v = super.getView(position, convertView, parent);
            final PickPackQueryDocumentItem currentItem = getItem(position);
            LinearLayout linenear = (LinearLayout) v.findViewById(R.id.linenear);
            showBackgroundColor(linenear, currentItem);
            TextView txtDOC_ID = (TextView) v.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) v.findViewById(R.id.txtDOC_DATE);
            TextView txtSRC_DOC_ID = (TextView) v.findViewById(R.id.txtSRC_DOC_ID);
            TextView txtACC_NAME = (TextView) v.findViewById(R.id.txtACC_NAME);
            TextView txtSALETYPE_ID = (TextView) v.findViewById(R.id.txtSALETYPE_ID);
            TextView txtSALETYPE_NAME = (TextView) v.findViewById(R.id.txtSALETYPE_NAME);
            TextView txtPACK_DATE = (TextView) v.findViewById(R.id.txtPACK_DATE);
            TextView txtPACK_USER_ID = (TextView) v.findViewById(R.id.txtPACK_USER_ID);
            TextView txtDLY_DATE = (TextView) v.findViewById(R.id.txtDLY_DATE);
            txtDOC_ID.setText(currentItem.docId);
            txtDOC_DATE.setText(currentItem.docDate);
            txtSRC_DOC_ID.setText(currentItem.SRC_DOC_ID);
            txtACC_NAME.setText(currentItem.accName);
            txtSALETYPE_ID.setText(currentItem.SALETYPE_ID);
            txtSALETYPE_NAME.setText(currentItem.SALETYPE_NAME);
            txtPACK_DATE.setText(currentItem.PACK_DATE);
            txtPACK_USER_ID.setText(currentItem.PACK_USER_ID);
            txtDLY_DATE.setText(currentItem.DLY_DATE);
            return v;
        }

        /**
         * Copies the adapter's items, in display order, into a new ArrayList so
         * onSaveInstanceState gets a Serializable list. An empty adapter gives an empty list.
         */
        public ArrayList<PickPackQueryDocumentItem> collectEpbDataList() {
            ArrayList<PickPackQueryDocumentItem> newList = new ArrayList<PickPackQueryDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                newList.add(getItem(i));
            }
            return newList;
        }
    }

    /**
     * Created on first use and reused for the fragment's lifetime, so rows survive view
     * destruction. It needs epbApplication set and an attached activity, because the ArrayAdapter
     * takes the activity as its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) return adapter;
        if (epbApplication.m_epbSetting.padFlg) {
            adapter = new EpbDataAdapter(R.layout.pickpack_query_document_item_pad);
        } else {
            adapter = new EpbDataAdapter(R.layout.pickpack_query_document_item);
        }
        return adapter;
    }

    private void adjustEmptyView(View rootView, boolean initiated) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(View.GONE);
        }
        View loadDataPrcoessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataPrcoessBar != null) {
            loadDataPrcoessBar.setVisibility(View.GONE);
        }
    }

    private void showBackgroundColor(LinearLayout lay, PickPackQueryDocumentItem item) {
        // A non-empty PACK_USER_ID marks the document yellow, and a null or empty one gives white.
        // Both branches set a colour, so a recycled row never keeps the previous row's colour.
        if (item.PACK_USER_ID != null && !"".equals(item.PACK_USER_ID)) lay.setBackgroundColor(Color.YELLOW);
        else lay.setBackgroundColor(Color.WHITE);
    }

    /**
     * Contract for the host activity, checked in onAttach. onButtonPressed forwards a Uri to it
     * while the fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
