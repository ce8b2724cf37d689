/*
 * Looks up stock items by the typed PLU input and lists the rows the server returns; tapping a row
 * closes this fragment and hands that row's stock id to a BinTransferInterface. A query runs in
 * QueryAsyncTask: any earlier task is cancelled, the input and buttons are disabled, a pluEnquiry
 * request is built from the application's user org and location plus the input and checkbox, and
 * the parsed rows replace the adapter's contents before the controls are re-enabled. The adapter
 * rows and blockInitialized survive recreation through onSaveInstanceState and onCreate. The host
 * activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.bintransfer;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BinTransferFragmentPlu extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the two must stay in
     * step.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Set in onCreateView and read by QueryAsyncTask for the server URL and the user's org and
     * location, so queries rely on the view having been created first.
     */
    private EpbApplication epbApplication;
    /**
     * Receives the selected stock id; set by newInstance, and null after recreation until
     * onItemClick looks it up again.
     */
    BinTransferInterface listener;
    private EpbDataAdapter adapter;
    /**
     * The query in flight, kept so a new query can cancel it before starting.
     */
    private QueryAsyncTask queryAsyncTask = null;
    /**
     * Creates the single adapter on first use, so onCreate can restore rows into it before
     * onCreateView attaches it to the list; every call returns the same instance.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }
    /**
     * Becomes true after the first successful query; it is saved and restored with the rows.
     */
    private boolean blockInitialized = false;
    /**
     * Opaque tag handed back unchanged to the listener.
     */
    public String sTYPE = "";

    private String mParam1;
    private String mParam2;


    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The listener and type are kept only in fields; the argument bundle stays empty. After a
     * recreation onItemClick looks the listener up again as the query fragment. sType is
     * handed back unchanged in onPluComplete.
     */
    public static BinTransferFragmentPlu newInstance(BinTransferInterface listener, String sType) {
        BinTransferFragmentPlu fragment = new BinTransferFragmentPlu();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.listener=listener;
        fragment.sTYPE=sType;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        BinTransferFragmentPluItem item = getAdapter().getItem(position);
        // popBackStack only schedules the removal, so the lookup and callback below still run
        // within this call.
        getActivity().getFragmentManager().popBackStack();
        // The fragment registered under the tag queryFragment is cast to BinTransferInterface, so
        // it has to implement that interface.
        if (listener == null) listener = (BinTransferInterface) getFragmentManager().findFragmentByTag("queryFragment");
        // The callback gets the row's stock id, not its PLU id.
        listener.onPluComplete(sTYPE,item.stkId);
    }

    public BinTransferFragmentPlu() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation; clearing first keeps restored rows from being added twice, and
        // a missing flag reads as false.
        if (savedInstanceState != null) {
            List<BinTransferFragmentPluItem> list = (List<BinTransferFragmentPluItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (list != null) {
                getAdapter().clear();
                getAdapter().addAll(list);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here for QueryAsyncTask, which runs later.
        epbApplication = (EpbApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.bintransfer_fragment_plu, container, false);
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Selecting all on focus lets new typing or a scan replace the previous input.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An IME send or done action, or the release of a hardware Enter key, starts a
                // query and consumes the event; event is null for plain IME actions, hence the
                // null check.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                    query();
                    return true;
                }
                return false;
            }

        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter triggers a query; the press is left to default
                // handling.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                } else {
                    return false;
                }
            }

        });
        ((Button)view.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ListView list = (ListView) view.findViewById(R.id.dataFragmentListView);
        list.setAdapter(getAdapter());
        list.setOnItemClickListener(this);
        // The empty view shows whenever the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // Both branches show the no-data text and hide the loading text and progress bar.
        if (!blockInitialized) {
            adjustEmptyView(view,false);
        } else {
            adjustEmptyView(view,false);
        }
        setHasOptionsMenu(true);
        return view;
    }
    @Override
    public void onClick(View v) {
        // Other view ids are ignored.
        switch (v.getId()) {
            case R.id.btnQuery: {
                query();
                break;
            }
            case R.id.btnBack: {
                back();
                break;
            }
        }
    }
    private void back() {

            getActivity().getFragmentManager().popBackStack();

    }
    private void query() {

                // A cancelled AsyncTask never reaches onPostExecute, so an older response cannot
                // overwrite the list with stale rows.
                if (queryAsyncTask != null) {
                    queryAsyncTask.cancel(true);
                }
                // Input and checkbox are read from the activity at call time and copied into the
                // task; the checkbox becomes "Y" when checked and "N" otherwise.
                final String sInput = ((EditText) getActivity().findViewById(R.id.txtInput)).getText().toString();
                final String sSTK_FLG = ((CheckBox) getActivity().findViewById(R.id.chkSTK_FLG)).isChecked() ? "Y" : "N";
                queryAsyncTask = new QueryAsyncTask(sInput, sSTK_FLG);
                queryAsyncTask.execute();

    }
    /**
     * Posts the enquiry on a background thread and turns every outcome into an EpbReturnObject
     * with a status, so onPostExecute handles success and failure in one place.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sInput;
        private final String sSTK_FLG;
        private QueryAsyncTask(String sInput, String sSTK_FLG) {
            this.sInput = sInput;
            this.sSTK_FLG = sSTK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... args) {
            try {
                String URL = epbApplication.m_epbSetting.m_url + "pluEnquiry";
                // Body shape:
                // {"data":{"ORG_ID":org,"LOC_ID":loc,"STK_FLG":"Y"|"N","PLU_ID":input}}.
                JSONObject jsonObject = new JSONObject();
                JSONObject dataJsonObject= new JSONObject();
                dataJsonObject.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataJsonObject.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                dataJsonObject.put("STK_FLG", sSTK_FLG);
                dataJsonObject.put("PLU_ID", sInput);
                jsonObject.put("data", dataJsonObject);
                String sContent = HttpClient.invoke(URL, jsonObject.toString());
                String sStatus, sMessage;

                // A null or empty response becomes status "F" with the no-network message.
                if (sContent != null && !"".equals(sContent)) {


                    // getString throws JSONException when status or message is missing, which the
                    // catch below turns into a failure; the whole parsed object is kept for
                    // onPostExecute to read the rows.
                    JSONObject contentJsonObject = new JSONObject(sContent);
                    sStatus = EpbFunction.getString(contentJsonObject.getString("status"));
                    sMessage = EpbFunction.getString(contentJsonObject.getString("message"));


                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = contentJsonObject;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable th) {
                String message = th.getMessage();
                Log.e(getClass().getName(), "error loading data", th);
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Controls stay disabled until the finally block in onPostExecute re-enables them.
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // If the fragment was detached during the request, the result is dropped;
                // setEnablement then returns early as well.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {

                    // Only "S" counts as success; any other status shows the server message as a
                    // toast and returns focus to the input.
                    if ("S".equals(epbReturnObject.status)) {
                        // Expected path is data.stock.stocklist; a missing level throws and is
                        // toasted by the catch below, while missing row fields become "" through
                        // optString. Example: [{"PLU_ID":"A1","STK_ID":"S1"}] gives one row with
                        // an empty name.
                        JSONObject contentJsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject dataJsonObject = contentJsonObject.getJSONObject("data");
                        JSONObject stock = dataJsonObject.getJSONObject("stock");
                        JSONArray stocklist = stock.getJSONArray("stocklist");
                        List<BinTransferFragmentPluItem> list = new ArrayList<BinTransferFragmentPluItem>();
                        int length = stocklist.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject stkData = stocklist.getJSONObject(i);
                            BinTransferFragmentPluItem item = new BinTransferFragmentPluItem();
                            item.pluId = stkData.optString("PLU_ID", "");
                            item.stkId = stkData.optString("STK_ID", "");
                            item.name = stkData.optString("NAME", "");
                            list.add(item);
                        }
                        // The whole list is replaced; an empty stocklist leaves the adapter empty,
                        // so the empty view shows.
                        getAdapter().clear();
                        getAdapter().addAll(list);
                        blockInitialized = true;
                        // getView is null once the view has been destroyed, so the empty view is
                        // adjusted only while it exists.
                        View view = getView();
                        if (view != null) {
                            adjustEmptyView(view,false);
                        }

                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    }
                }
            } catch (Exception e) {
                // Parsing errors for the expected response structure are shown as a toast.
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, so the controls are always re-enabled after a result has
                // been handled.
                setEnablement(true);
            }
        }

    }
    /**
     * Controls are found through the activity; it returns quietly when the activity is gone or
     * txtInput is not in the current layout, and otherwise assumes both buttons exist.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        EditText txtInput = ((EditText)getActivity().findViewById(R.id.txtInput));
        if (txtInput == null) {
            return;
        }
        txtInput.setEnabled(enabled);
        ((Button)getActivity().findViewById(R.id.btnQuery)).setEnabled(enabled);
        ((Button)getActivity().findViewById(R.id.btnBack)).setEnabled(enabled);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Rows are stored as an ArrayList of Serializable items together with the flag.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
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
     * The text view id passed to the superclass receives ArrayAdapter's default text; getView then
     * overwrites it with the stock id.
     */
    private class EpbDataAdapter extends ArrayAdapter<BinTransferFragmentPluItem> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.bintransfer_fragment_plu_item, R.id.txtSTK_ID);
        }
        /**
         * Builds a new list holding the rows in display order, for saving state.
         */
        public ArrayList<BinTransferFragmentPluItem> collectEpbDataList() {
            ArrayList<BinTransferFragmentPluItem> epbDataList = new ArrayList<BinTransferFragmentPluItem>();
            for (int i =0, length = getCount(); i < length; i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView inflates or reuses the row and fills txtSTK_ID with the item's
            // toString; the three setText calls then replace that with the item's fields.
            View view = super.getView(position, convertView, parent);
            BinTransferFragmentPluItem item = getItem(position);
            TextView tv;
            tv = (TextView)(view.findViewById(R.id.txtPLU_ID));
            tv.setText(item.pluId);
            tv = (TextView)(view.findViewById(R.id.txtSTK_ID));
            tv.setText(item.stkId);
            tv = (TextView)(view.findViewById(R.id.txtNAME));
            tv.setText(item.name);

            return view;
        }
    }
    /**
     * loadData true shows the loading text and progress bar and hides the no-data text; false does
     * the reverse. Missing children are skipped.
     */
    private void adjustEmptyView(View view, boolean loadData) {
        View child;
        child = view.findViewById(R.id.noDataTextView);
        if (child != null) {
            child.setVisibility(loadData ? View.GONE : View.VISIBLE);
        }
        child = view.findViewById(R.id.loadDataTextView);
        if (child != null) {
            child.setVisibility(loadData ? View.VISIBLE : View.GONE);
        }
        child = view.findViewById(R.id.loadDataProcessBar);
        if (child != null) {
            child.setVisibility(loadData ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Callback the host activity must implement to receive onButtonPressed URIs.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
