/*
 * Lets the user look up PLU entries by typed text and hands the chosen PLU id back to the sales
 * screen. Pressing Enter, Done or Send in the input box, or the query button, runs query(), which
 * reads the input and the stock-flag checkbox and starts a QueryAsyncTask. That task posts a JSON
 * request to the server's pluEnquiry endpoint in the background, then on the UI thread refills the
 * one shared adapter from data.stock.stocklist. Tapping a row pops this fragment and calls
 * salesInterface.onPluComplete with that row's PLU id. The adapter rows and blockInitialized are
 * saved to the instance-state bundle and reloaded in onCreate, so a recreated fragment shows the
 * last results.
 */
package com.bririren.epb_handheld.sales;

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
import com.bririren.epb_handheld.bintransfer.BinTransferFragmentPluItem;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesEditFragmentPlu extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String mParam1;
    private String mParam2;
    /**
     * Receives the chosen PLU id; after recreation it is taken again from the target fragment in
     * onCreate.
     */
    SalesInterface salesInterface;
    /**
     * Supplies the server base URL and the user's org and location ids for each request;
     * reassigned from the activity in onCreateView.
     */
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * Set to true after a successful query and saved with the rows.
     */
    private boolean blockInitialized = false;
    /**
     * The lookup in flight, if any; query() cancels it before starting a new one, and a cancelled
     * AsyncTask does not run onPostExecute, so only the latest request fills the list.
     */
    private QueryAsyncTask queryAsyncTask = null;

    private OnFragmentInteractionListener mListener;

    public SalesEditFragmentPlu() {
    }


    /**
     * The collaborators are kept in fields; the listener is also the target fragment, so a
     * restored instance has it again.
     */
    public static SalesEditFragmentPlu newInstance(SalesInterface salesInterface, EpbApplication epbApplication) {
        SalesEditFragmentPlu fragment = new SalesEditFragmentPlu();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) salesInterface, 0);
        fragment.salesInterface = salesInterface;
        fragment.epbApplication = epbApplication;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read from the adapter before this fragment is popped; the caller receives
        // only pluId, not the stock id or name.
        BinTransferFragmentPluItem item = getAdapter().getItem(position);
        getActivity().getFragmentManager().popBackStack();
        salesInterface.onPluComplete(item.pluId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FragmentManager restores the target fragment on recreation, while the field set in
        // newInstance is not kept, so it is read back here.
        salesInterface = (SalesInterface) getTargetFragment();
        if (savedInstanceState != null) {
            // Rows are reloaded into the adapter before any view exists; the adapter is created
            // lazily here and needs the attached activity, which onCreate has.
            List<BinTransferFragmentPluItem> itemArrayList = (List<BinTransferFragmentPluItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (itemArrayList != null) {
                getAdapter().clear();
                getAdapter().addAll(itemArrayList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.sales_fragment_edit_plu, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Selecting all on focus means the next typed or scanned text replaces the previous query
        // instead of appending to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Soft-keyboard Send or Done, or a hardware Enter on key-up, starts a lookup;
                // returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });
        // Hardware Enter is also caught at key level, on key-up only, so one press starts one
        // lookup from this listener.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView lv = (ListView) view.findViewById(R.id.dataFragmentListView);
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        // The ListView shows this view on its own while the adapter has no rows.
        lv.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Shows the no-data text and hides the loading text and progress bar.
        if (!blockInitialized) {
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons, told apart by view id.
        int viewId = view.getId();
        if (viewId == R.id.btnQuery) {
            query();
        } else if (viewId == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void query() {
        // A running lookup is cancelled so an older, slower response cannot overwrite newer
        // results.
        if(this.queryAsyncTask != null) this.queryAsyncTask.cancel(true);
        // Input and flag are read now and passed to the task, so later edits do not change a
        // request in flight; a checked box sends "Y", otherwise "N".
        final String sInput = ((EditText) getActivity().findViewById(R.id.txtInput)).getText().toString();
        final String sSTK_FLG = ((CheckBox) getActivity().findViewById(R.id.chkSTK_FLG)).isChecked() ? "Y" : "N";
        this.queryAsyncTask = new QueryAsyncTask(sInput, sSTK_FLG);
        this.queryAsyncTask.execute();
    }

    /**
     * Disables the input box and both buttons while a request runs and re-enables them afterwards.
     */
    private void setEnablement(boolean enabled) {
        // the fragment may already be detached when a query finishes
        if (getActivity() == null) return;
        EditText txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtInput);
        // The view hierarchy may have no input box when this fragment's view is gone.
        if( txtPLU_ID == null ) return;
        txtPLU_ID.setEnabled(enabled);
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enabled);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current rows as an ArrayList so onCreate can reload them without a new server
        // request.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the uri to the host activity only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context makes attaching throw.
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
     * Creates the single adapter on first use, since its constructor needs getActivity();
     * onCreate, the list view and query results all share it.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) return this.adapter;
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    /**
     * busy=true shows the loading text and progress bar and hides the no-data text; false does the
     * reverse. A view the layout lacks is skipped.
     */
    private void adjustEmptyView(View view, boolean busy) {
        View noDataTextView_View = view.findViewById(R.id.noDataTextView);
        if (noDataTextView_View != null) {
            noDataTextView_View.setVisibility(busy ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView_View = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView_View != null) {
            loadDataTextView_View.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar_View = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar_View != null) {
            loadDataProcessBar_View.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<BinTransferFragmentPluItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter inflates the row and writes item.toString() into txtSTK_ID, the field
            // id given to the constructor; the lines below overwrite all three texts.
            View view = super.getView(position, convertView, parent);
            BinTransferFragmentPluItem item = getItem(position);

            TextView txtPluId = (TextView) view.findViewById(R.id.txtPLU_ID);
            txtPluId.setText(item.pluId);

            TextView txtStkId = (TextView) view.findViewById(R.id.txtSTK_ID);
            txtStkId.setText(item.stkId);

            TextView txtName = (TextView) view.findViewById(R.id.txtNAME);
            txtName.setText(item.name);
            return view;
        }

        /**
         * Copies the rows in display order into a new list that can be put in a Bundle.
         */
        public ArrayList<BinTransferFragmentPluItem> collectEpbDataList() {
            ArrayList<BinTransferFragmentPluItem> items = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                items.add(getItem(i));
            }
            return items;
        }

        public EpbDataAdapter() {
            // Row layout and the TextView id ArrayAdapter fills by default.
            super(getActivity(), R.layout.sales_fragment_eidt_plu_item, R.id.txtSTK_ID);
        }
    }

    /**
     * onPreExecute disables the controls, doInBackground sends the request off the UI thread, and
     * onPostExecute shows the result and re-enables them.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sInput, sSTK_FLG;

        private QueryAsyncTask(String sInput, String sSTK_FLG) {

            this.sInput = sInput;
            this.sSTK_FLG = sSTK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The endpoint name is appended directly to the configured base URL.
                String url = epbApplication.m_epbSetting.m_url + "pluEnquiry";

                // Body is {"data":{ORG_ID,LOC_ID,STK_FLG,PLU_ID}}; for input "123" with the box
                // checked, STK_FLG is "Y" and PLU_ID is "123".
                JSONObject jx = new JSONObject();
                JSONObject jq = new JSONObject();
                jq.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jq.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jq.put("STK_FLG", this.sSTK_FLG);
                jq.put("PLU_ID", this.sInput);
                jx.put("data", jq);

                String postResult = HttpClient.invoke(url, jx.toString());
                // A null or empty response becomes a failed result with status "F" and the
                // no-network message.
                if (null != postResult && !"".equals(postResult)) {
                    JSONObject obj = new JSONObject(postResult);
                    // The response must carry status and message; a missing key throws
                    // JSONException, which the catch below turns into an "F" result.
                    String status = EpbFunction.getString(obj.getString("status"));// Get Status and Message
                    String message = EpbFunction.getString(obj.getString("message"));
                    EpbReturnObject res = new EpbReturnObject();
                    res.status = status;
                    res.message = message;
                    res.object = obj;
                    return res;
                } else {
                    EpbReturnObject res = new EpbReturnObject();
                    res.status = "F";//return fail
                    res.message = getString(R.string.string_message_no_return_network);
                    return res;
                }
            } catch (final Throwable tx) {
                String strErrorMsg = tx.getMessage();
                Log.e(getClass().getName(), "error loading data", tx);
                EpbReturnObject res = new EpbReturnObject();
                res.status = "F";
                res.message = strErrorMsg;
                return res;
            }
        }

        @Override
        protected void onPreExecute() {
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                // With the activity gone no UI is touched; the finally block still calls
                // setEnablement, which returns early when detached.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only status "S" counts as success; any other status shows the server message as
                // a toast and puts focus back on the input.
                if ("S".equals(result.status)){
                    // Expects data.stock.stocklist; a missing key throws JSONException, which is
                    // shown as a toast and leaves the list unchanged.
                    JSONObject jo = ((JSONObject) result.object).getJSONObject("data")
                            .getJSONObject("stock");
                    JSONArray originalJSONArray  = jo.getJSONArray("stocklist");

                    List<BinTransferFragmentPluItem> pluItems = new ArrayList<>();
                    int length = originalJSONArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jobj = originalJSONArray.getJSONObject(i);

                        BinTransferFragmentPluItem pluItem = new BinTransferFragmentPluItem();
                        // A missing field becomes an empty string instead of failing the whole
                        // row.
                        pluItem.pluId = jobj.optString("PLU_ID", "");
                        pluItem.stkId = jobj.optString("STK_ID", "");
                        pluItem.name = jobj.optString("NAME", "");
                        pluItems.add(pluItem);
                    }
                    // Results replace the old rows; an empty stocklist leaves the list empty, so
                    // the empty view shows.
                    getAdapter().clear();
                    getAdapter().addAll(pluItems);
                    blockInitialized = true;
                    View view = getView();
                    if( view != null )
                        adjustEmptyView(view, false);

                }else{
                    Toast.makeText(getActivity(),
                            result.message,
                            Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                }
            }catch(Exception e){
                Toast.makeText(getActivity(),
                            e.getMessage(),
                            Toast.LENGTH_LONG).show();
            } finally {
                // Runs after success, server failure and parse failure alike, so the controls are
                // always re-enabled.
                setEnablement(true);
            }
        }

    }
}
