/*
 * Lists the stock items a caller fragment passes in. When a row is tapped, the fragment posts that
 * item's id, the user's org, location and user ids, and six display flags to the "sjFindSkuInfo"
 * web service in the background. The returned title/value rows are handed back to the caller, and
 * this fragment pops itself off the back stack. newInstance stores the list and flags in the
 * arguments and makes the caller the target fragment, and onCreate reads them back from there. The
 * tap path runs onItemClick, findPLU, FindPLUAsyncTask, then listener.onLovComplete and back. The
 * host activity must implement OnFragmentInteractionListener or onAttach throws.
 */
package com.bririren.epb_handheld.sjskuinfo;

import android.app.Fragment;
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
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.sjshelf.HH_SJ_SHELF_LINE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SjSkuInfoQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Used both as the argument key set in newInstance and as the key written in
     * onSaveInstanceState.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Lets onCreateView fill the adapter only the first time. When the view is rebuilt, for
     * example on return from the back stack, the adapter keeps its current items.
     */
    private boolean blockInitialized = false;
    /**
     * Created lazily by getAdapter and kept across view rebuilds, so the rows outlive each
     * inflated ListView.
     */
    private EpbDataAdapter adapter;
    /**
     * The latest lookup. findPLU cancels it before starting a new one.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    /**
     * Supplies the service base URL and the user's org, location and user ids for the request.
     */
    private EpbApplication epbApplication;

    private List<SjSkuInfoQueryItemStk> EpbDataList;
    /**
     * The caller that receives the lookup result. onCreate reassigns it from the target fragment,
     * so it must implement SjSkuInfoInterface.
     */
    private SjSkuInfoInterface listener;
    private String sAPP_CODE;
    private String QTY_FLG;
    private String PLACE_FLG;
    private String STATUS_FLG;
    private String ARRIVAL_FLG;
    private String ORDER_FLG;
    private String DISPLAY_FLG;

    public SjSkuInfoQueryListFragment() {
    }

    /**
     * The listener, list and flags are held in fields; the list and flags also go into the
     * arguments and the listener is the target fragment, so a restored instance has them again.
     */
    public static SjSkuInfoQueryListFragment newInstance(SjSkuInfoInterface listener1, List<SjSkuInfoQueryItemStk> stkList, String APP_CODE, String QTY_FLG, String PLACE_FLG,
                                                         String STATUS_FLG, String ARRIVAL_FLG, String ORDER_FLG, String DISPLAY_FLG) {
        SjSkuInfoQueryListFragment fragment = new SjSkuInfoQueryListFragment();
        Bundle args = new Bundle();
        args.putString("QTY_FLG", QTY_FLG);
        args.putString("PLACE_FLG", PLACE_FLG);
        args.putString("STATUS_FLG", STATUS_FLG);
        args.putString("ARRIVAL_FLG", ARRIVAL_FLG);
        args.putString("ORDER_FLG", ORDER_FLG);
        args.putString("DISPLAY_FLG", DISPLAY_FLG);
        // The list is copied into an ArrayList, which is Serializable, so the bundle can hold
        // whatever List type the caller passed. The items must also be Serializable when the
        // bundle is written out.
        args.putSerializable(KEY_EP_DATA_LIST, new ArrayList<>(stkList));
        fragment.setArguments(args);
        // listener1 must also be a Fragment, or this cast throws ClassCastException.
        fragment.setTargetFragment((Fragment) listener1, 0);
        fragment.listener = listener1;
        fragment.EpbDataList = stkList;
        fragment.sAPP_CODE = APP_CODE;
        fragment.QTY_FLG = QTY_FLG;
        fragment.PLACE_FLG = PLACE_FLG;
        fragment.STATUS_FLG = STATUS_FLG;
        fragment.ARRIVAL_FLG = ARRIVAL_FLG;
        fragment.ORDER_FLG = ORDER_FLG;
        fragment.DISPLAY_FLG = DISPLAY_FLG;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter, and the row's STK_ID is what gets sent to the service as
        // PLU_ID.
        String PLU_ID = getAdapter().getItem(position).STK_ID;

        findPLU(PLU_ID);

    }

    /**
     * Overwrites the fields newInstance set with the argument values. A fresh instance and one
     * recreated by the system therefore end up with the same flags, list and listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        epbApplication = (EpbApplication) getActivity().getApplication();
        listener = (SjSkuInfoInterface) getTargetFragment();
        QTY_FLG = getArguments().getString("QTY_FLG");
        PLACE_FLG = getArguments().getString("PLACE_FLG");
        STATUS_FLG = getArguments().getString("STATUS_FLG");
        ARRIVAL_FLG = getArguments().getString("ARRIVAL_FLG");
        ORDER_FLG = getArguments().getString("ORDER_FLG");
        DISPLAY_FLG = getArguments().getString("DISPLAY_FLG");
        // This is the copy made in newInstance, so later changes to the caller's own list do not
        // show here.
        EpbDataList = (List<SjSkuInfoQueryItemStk>) getArguments().getSerializable(KEY_EP_DATA_LIST);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.sjskuinfo_fragment_query_list, container, false);


        Button btnBack = (Button) root.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView epbDataListView = (ListView) root.findViewById(R.id.dataFragmentListView);
        epbDataListView.setAdapter(getAdapter());
        epbDataListView.setOnItemClickListener(this);

        // The empty view appears whenever the adapter holds no items.
        epbDataListView.setEmptyView(root.findViewById(R.id.dataFragmentListEmptyView));

        // fill the list once with the passed-in items
        if (!blockInitialized) {
            // Clearing first means the passed-in items appear exactly once, even if the adapter
            // already holds rows.
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;

            adjustEmptyView(root, false);
        } else {
            adjustEmptyView(root, false);
        }

        return root;
    }

    /**
     * Saves a snapshot of the adapter's current rows together with the one-time-fill flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }


    /**
     * Fails fast with a RuntimeException when the host activity does not implement
     * OnFragmentInteractionListener.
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

    /**
     * Does nothing while detached, because mListener is null then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }

    }

    /**
     * Pops the activity's back stack, returning to whatever was shown before this fragment's
     * transaction.
     */
    private void back() {
        // go up to data list
        getActivity().getFragmentManager().popBackStack();

    }




    /**
     * The first call needs getActivity() to be non-null, because the adapter constructor uses the
     * activity as its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    /**
     * Each row is inflated from sjskuinfo_query_list_line_item and shows the item's STK_ID and
     * NAME.
     */
    private class EpbDataAdapter extends ArrayAdapter<SjSkuInfoQueryItemStk> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class reuses convertView when given one and writes the item's toString()
            // into txtSTK_ID, the text view id passed in the constructor. The lines below
            // overwrite that text.
            View view = super.getView(position, convertView, parent);
            SjSkuInfoQueryItemStk epItem = getItem(position);

            LinearLayout lay = (LinearLayout) view.findViewById(R.id.linenear);


            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);



            txtSTK_ID.setText(epItem.STK_ID);
            txtNAME.setText(epItem.NAME);



            return view;
        }

        public EpbDataAdapter() {
            super(getActivity(), R.layout.sjskuinfo_query_list_line_item,
                    R.id.txtSTK_ID);

        }

        /**
         * Returns a new list in adapter order. An empty adapter gives an empty list.
         */
        public ArrayList<SjSkuInfoQueryItemStk> collectEpbDataList() {
            ArrayList<SjSkuInfoQueryItemStk> result = new ArrayList<SjSkuInfoQueryItemStk>();
            for (int i = 0; i < getCount(); i++) {
                SjSkuInfoQueryItemStk epbItem = getItem(i);
                result.add(epbItem);
            }

            return result;
        }

    }

    /**
     * Passing true shows the loading label and bar and hides the no-data label. Passing false does
     * the opposite.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        View emptyLabel = rootView.findViewById(R.id.noDataTextView);
        // loading true shows the loading label and bar. false shows only the "no data" label.
        // Labels missing from the layout are skipped.
        if (emptyLabel != null) emptyLabel.setVisibility(loading ? View.GONE : View.VISIBLE);

        View loadLabel = rootView.findViewById(R.id.loadDataTextView);
        if (loadLabel != null) loadLabel.setVisibility(loading ? View.VISIBLE : View.GONE);

        View loadBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadBar != null) loadBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    private void showBackgroundColor(LinearLayout linearLayout, HH_SJ_SHELF_LINE item) {
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * cancel(true) interrupts the previous task, and a cancelled AsyncTask skips onPostExecute. As
     * a result, only the most recent tap can deliver a result. Errors thrown while starting the
     * task, such as IllegalStateException from execute, appear as a toast.
     */
    private void findPLU(String pluId) {

        try {
            if (findPLUAsyncTask != null) {
                findPLUAsyncTask.cancel(true);
            }

            findPLUAsyncTask = new FindPLUAsyncTask(pluId, QTY_FLG, PLACE_FLG, STATUS_FLG, ARRIVAL_FLG, ORDER_FLG, DISPLAY_FLG);

            findPLUAsyncTask.execute();
        } catch (Exception ex) {

            Toast.makeText(getActivity(), ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setEnablement(boolean isEnable) {
    }


    /**
     * Shadows the fragment's flag fields of the same names; findPLU passes it the flags given to
     * newInstance.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The STK_ID of the tapped row.
         */
        private final String pluId;
        private final String QTY_FLG;
        private final String PLACE_FLG;
        private final String STATUS_FLG;
        private final String ARRIVAL_FLG;
        private final String ORDER_FLG;
        private final String DISPLAY_FLG;

        private FindPLUAsyncTask(String pluId, String QTY_FLG, String PLACE_FLG,
                                 String STATUS_FLG, String ARRIVAL_FLG, String ORDER_FLG, String DISPLAY_FLG) {
            this.pluId = pluId;
            this.QTY_FLG = QTY_FLG;
            this.PLACE_FLG = PLACE_FLG;
            this.STATUS_FLG = STATUS_FLG;
            this.ARRIVAL_FLG = ARRIVAL_FLG;
            this.ORDER_FLG = ORDER_FLG;
            this.DISPLAY_FLG = DISPLAY_FLG;
        }

        /**
         * Posts {"data": {ORG_ID, LOC_ID, USER_ID, PLU_ID, the six flags}} as a string through
         * HttpClient.invoke. A null or empty response becomes status "F" with the no-network
         * message. Any Throwable becomes status "F" with its message, which may be null.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                //web service
                String url = epbApplication.m_epbSetting.m_url + "sjFindSkuInfo";

                String sql = "select STK_ID from PLUMASALL "
                        + "where (ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) "
                        + "and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                JSONObject request = new JSONObject();

                JSONObject queryJson = new JSONObject();
                queryJson.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                queryJson.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                queryJson.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                queryJson.put("PLU_ID", pluId);
                queryJson.put("QTY_FLG", QTY_FLG);
                queryJson.put("PLACE_FLG", PLACE_FLG);
                queryJson.put("STATUS_FLG", STATUS_FLG);
                queryJson.put("ARRIVAL_FLG", ARRIVAL_FLG);
                queryJson.put("ORDER_FLG", ORDER_FLG);
                queryJson.put("DISPLAY_FLG", DISPLAY_FLG);

                request.put("data", queryJson);
                String response = HttpClient.invoke(url, request.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject json = new JSONObject(response);
                    // json.getString throws JSONException when "status" or "message" is missing.
                    // The catch below turns that into a failed result.
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole parsed response is kept so onPostExecute can read its "data"
                    // object.
                    epbReturnObject.object = json;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }

        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is up while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            // disable buttons during process
            setEnablement(false);
        }


        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {

                // The dialog is dismissed before the activity check, so it does not stay on screen
                // if the fragment was detached meanwhile.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // Any status other than "S", including the "F" built in doInBackground, is shown
                // as a toast.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message,
                            Toast.LENGTH_LONG).show();
                } else {
                    JSONObject response = (JSONObject) result.object;
                    JSONObject dataJson = response.getJSONObject("data");

                    // Only "Y" reads LIST. Each element's "T" and "V" become an item's title and
                    // value, with "" when a key is absent. For example,
                    // [{"T":"A","V":"1"},{"V":"2"}] gives two items: ("A","1") and ("","2").
                    String findFlg = dataJson.getString("FIND_FLG");
                    if ("Y".equals(findFlg)) {

                        ArrayList<SjSkuInfoQueryItem> itemList = new ArrayList<>();
                        JSONArray rowArray = dataJson.getJSONArray("LIST");
                        for (int i = 0, size = rowArray.length(); i < size; i++) {
                            JSONObject rowObject = rowArray.getJSONObject(i);
                            SjSkuInfoQueryItem item = new SjSkuInfoQueryItem();
                            item.title = rowObject.optString("T", "");
                            item.value = rowObject.optString("V", "");
                            itemList.add(item);
                        }
                        // The caller gets the items first, and then this fragment pops itself, so
                        // control returns to that caller.
                        listener.onLovComplete(itemList);

                        back();


                    } else {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message,
                                Toast.LENGTH_LONG).show();
                    }

                }
            } catch (Exception ex) {
                // Reached when "data", "FIND_FLG" or "LIST" is missing or malformed. The dialog is
                // dismissed again and the JSON error message is shown.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return when the activity is gone.
                setEnablement(true);
            }

        }


    }
}
