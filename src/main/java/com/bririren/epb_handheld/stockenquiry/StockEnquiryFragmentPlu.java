/*
 * Looks up stock items by PLU input. query() reads the input box and the stock-flag checkbox and
 * starts a QueryAsyncTask, which posts JSON to the server's pluEnquiry endpoint on a background
 * thread. The task then fills the lazily built adapter with PLU, stock id and name rows. Tapping a
 * row pops the back stack and hands the row's stock id to the StockEnquiryInterface listener. The
 * list contents and blockInitialized are carried across recreation through the saved state bundle,
 * and the host activity must implement OnFragmentInteractionListener or onAttach throws.
 */
package com.bririren.epb_handheld.stockenquiry;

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

public class StockEnquiryFragmentPlu extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Receives the chosen stock id in onItemClick; it is set by newInstance, or recovered from the
     * target fragment in onCreate after the system rebuilds this fragment.
     */
    StockEnquiryInterface listener;

    /**
     * The listener is held in a field, and, when it is a fragment, as the target fragment too, so
     * onCreate finds it again in a fragment rebuilt through the empty constructor.
     */
    public static StockEnquiryFragmentPlu newInstance(StockEnquiryInterface listener) {
        StockEnquiryFragmentPlu fragment = new StockEnquiryFragmentPlu();
        fragment.setArguments(new Bundle());
        fragment.listener = listener;
        if (listener instanceof Fragment) {
            // The request code 0 is not read anywhere in this class; the target fragment serves
            // only to carry the listener across recreation.
            fragment.setTargetFragment((Fragment) listener, 0);
        }
        return fragment;
    }

    /**
     * The row comes from the adapter by list position. popBackStack only queues the pop, so
     * listener.onPluComplete runs while this fragment is still attached.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StockEnquiryItemPlu m = getAdapter().getItem(position);
        this.getActivity().getFragmentManager().popBackStack();
        listener.onPluComplete(m.stkId);
    }

    public String sHH_TYPE = "";
    public String sAPP_CODE = "";


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Created on first use by getAdapter(), which needs epbApplication to be set already.
     */
    private EpbDataAdapter adapter;
    /**
     * Becomes true after the first successful query result and is saved and restored with the
     * list.
     */
    private boolean blockInitialized = false;

    public StockEnquiryFragmentPlu() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FragmentManager keeps the target fragment across recreation, which is why it can
        // stand in for the lost listener field here.
        if (listener == null && getTargetFragment() instanceof StockEnquiryInterface) {
            listener = (StockEnquiryInterface) getTargetFragment();
        }
        if (savedInstanceState != null) {
            // getAdapter() needs the application settings before onCreateView runs
            epbApplication = (EpbApplication) getActivity().getApplication();
            {   // restore EP data list
                // This is the ArrayList that onSaveInstanceState wrote from collectEpbDataList();
                // clear followed by addAll replaces any rows the adapter already holds.
                List<StockEnquiryItemPlu> epbDataList = (List<StockEnquiryItemPlu>) savedInstanceState
                        .getSerializable(KEY_EP_DATA_LIST);

                if (epbDataList != null) {
                    getAdapter().clear();
                    getAdapter().addAll(epbDataList);
                }
            }

            blockInitialized = savedInstanceState
                    .getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        View v = null;
        // The same padFlg setting picks the row layout in getAdapter(), so the screen layout and
        // the row layouts come from the same set.
        if (epbApplication.m_epbSetting.padFlg) {
            v = inflater.inflate(R.layout.stock_enquiry_fragment_plu_pad, container, false);
        } else {
            v = inflater.inflate(R.layout.stock_enquiry_fragment_plu, container, false);
        }

        EditText editText = (EditText) v.findViewById(R.id.txtInput);
        editText.setSelectAllOnFocus(true);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                //只有按了enter(确認)才会响应动作
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    // event is null for IME actions such as Send or Done, so it is
                                    // checked before its key code is read.
                                    if (actionId == EditorInfo.IME_ACTION_SEND
                                            || actionId == EditorInfo.IME_ACTION_DONE
                                            || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                                        query();
                                        return true;
                                    }
                                    return false;
                                }
                            }
        );
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the hardware Enter key-up before the EditText handles it
                // itself, so that key press does not also arrive as an editor action.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });

        final Button btnQuery = (Button) v.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        final Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        final ListView listView = (ListView) v.findViewById(R.id.dataFragmentListView);
        // The ListView shows emptyView whenever the adapter holds no rows.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(StockEnquiryFragmentPlu.this);
        View emptyView = v.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(emptyView);

        // Both branches show the no-data text and hide the loading text and progress bar.
        if (!blockInitialized) {
            adjustEmptyView(v, false);
        } else {
            adjustEmptyView(v, false);
        }

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the query and back buttons are registered here; clicks on any other id fall through
        // without action.
        switch (v.getId()) {
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back() {
        // Returns to the previous fragment without calling the listener, so no stock id is passed
        // back.
        this.getActivity().getFragmentManager().popBackStack();
    }

    private QueryAsyncTask queryAsyncTask = null;

    private void query() {
        // cancel(true) interrupts the earlier task, and AsyncTask then calls onCancelled instead
        // of onPostExecute, so an older response cannot overwrite the newer query's rows.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        // The input and checkbox are looked up through the activity's view tree, not this
        // fragment's root view.
        EditText edt = (EditText) getActivity().findViewById(R.id.txtInput);
        String sInput = edt.getText().toString();
        // The checkbox state is sent as "Y" when checked and "N" otherwise.
        String sSTK_FLG = ((CheckBox) getActivity().findViewById(R.id.chkSTK_FLG)).isChecked() ? "Y" : "N";
        queryAsyncTask = new QueryAsyncTask(sInput, sSTK_FLG);
        queryAsyncTask.execute();
    }

    /**
     * Disables the input and both buttons while a query runs. It returns early when the fragment
     * is detached or the input view is gone, so the finally block in onPostExecute can call it at
     * any time.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        EditText edt = (EditText) getActivity().findViewById(R.id.txtInput);
        if (edt == null) {
            return;
        }
        edt.setEnabled(enabled);
        final Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enabled);
        final Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current rows, in order, so onCreate can rebuild the list after
        // recreation.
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
        // mListener is cleared again in onDetach, which makes onButtonPressed do nothing while the
        // fragment is detached.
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
        void onFragmentInteraction(Uri c);
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Holds the query text and flag taken at creation, so later edits to the input box do not
     * change a request that is already running.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sInput;
        private final String sSTK_FLG;

        private QueryAsyncTask(String sInput, String sSTK_FLG) {
            this.sInput = sInput;
            this.sSTK_FLG = sSTK_FLG;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended to the configured base URL with no separator
                // added.
                String url = epbApplication.m_epbSetting.m_url + "pluEnquiry";
                // The request body has the form {"data":{"ORG_ID":…,"LOC_ID":…,"STK_FLG":"Y" or
                // "N","PLU_ID":input}}, with the org and location taken from the logged-in user.
                JSONObject jsonSend = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("STK_FLG", sSTK_FLG);
                jsonData.put("PLU_ID", sInput);
                jsonSend.put("data", jsonData);

                String responseString = HttpClient.invoke(url, jsonSend.toString());

                // A null or empty response becomes status "F" with the no-network message.
                // Otherwise the response's status and message are copied out, and the whole
                // response JSON is kept in object for onPostExecute.
                if (responseString != null && !"".equals(responseString)) {
                    final JSONObject resultJson = new JSONObject(responseString);
                    final String status = EpbFunction.getString(resultJson.getString("status"));
                    final String message = EpbFunction.getString(resultJson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                Log.e(this.getClass().getName(), "error loading data", e);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            setEnablement(false);
        }

        /**
         * Only status "S" counts as success, and the rows are then read from data.stock.stocklist.
         * For example, a stocklist of 2 entries replaces the adapter's contents with 2 rows, with
         * any missing field shown as "", while an empty stocklist clears the list so that the
         * no-data text appears.
         */
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                Context context = getActivity();
                if (context == null) {
                    // The fragment is detached, so the result is dropped; setEnablement in the
                    // finally block then returns early.
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject data = ((JSONObject) (epbReturnObject.object)).getJSONObject("data");
                        JSONObject stock = data.getJSONObject("stock");
                        JSONArray jsonArray = stock.getJSONArray("stocklist");
                        List<StockEnquiryItemPlu> epbDataList = new ArrayList<StockEnquiryItemPlu>();

                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            StockEnquiryItemPlu epb_data = new StockEnquiryItemPlu();
                            epb_data.pluId = jsonObject.optString("PLU_ID", "");
                            epb_data.stkId = jsonObject.optString("STK_ID", "");
                            epb_data.name = jsonObject.optString("NAME", "");
                            epbDataList.add(epb_data);
                        }

                        getAdapter().clear();
                        getAdapter().addAll(epbDataList);
                        blockInitialized = true;
                        View v = getView();
                        if (v != null) {
                            adjustEmptyView(v, false);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // On failure the server or exception message is shown, and the input box
                        // gets focus back so the user can retype.
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    }
                }
            } catch (Exception ex) {
                // A missing data, stock or stocklist key in a success response lands here and is
                // shown as a toast.
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * ArrayAdapter inflates the row layout and writes each item's toString into R.id.txtSTK_ID.
     * getView then overwrites the PLU, stock id and name text views with the item's fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<StockEnquiryItemPlu> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            StockEnquiryItemPlu epb_data = getItem(position);

            {
                TextView textView = (TextView) view.findViewById(R.id.txtPLU_ID);
                textView.setText(epb_data.pluId);
            }

            {
                TextView textView = (TextView) view.findViewById(R.id.txtSTK_ID);
                textView.setText(epb_data.stkId);
            }

            {
                TextView textView = (TextView) view.findViewById(R.id.txtNAME);
                textView.setText(epb_data.name);
            }

            return view;
        }

        // collect view data into a list, to be saved into outState
        public ArrayList<StockEnquiryItemPlu> collectEpbDataList() {
            ArrayList<StockEnquiryItemPlu> list = new ArrayList<StockEnquiryItemPlu>();

            for (int i = 0; i < getCount(); i++) {
                StockEnquiryItemPlu epb_data = getItem(i);
                list.add(epb_data);
            }

            return list;
        }

        public EpbDataAdapter(int layoutId) {
            // The activity is used as the context, so the adapter can only be built while the
            // fragment is attached.
            super(StockEnquiryFragmentPlu.this.getActivity(), layoutId, R.id.txtSTK_ID);
        }
    }

    /**
     * The first call fixes the row layout from padFlg; later calls reuse the same adapter, even if
     * the setting changes.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        if (epbApplication.m_epbSetting.padFlg) {
            adapter = new EpbDataAdapter(R.layout.stock_enquiry_fragment_plu_pad_item);
        } else {
            adapter = new EpbDataAdapter(R.layout.stock_enquiry_fragment_plu_item);
        }
        return adapter;
    }

    /**
     * Switches the empty view between the no-data text (false) and the loading text with the
     * progress bar (true). A view missing from the current layout is skipped, and every caller
     * shown here passes false.
     */
    private void adjustEmptyView(View v, boolean showLoadingImage) {
        {
            View noDataTextView = v.findViewById(R.id.noDataTextView);
            if (noDataTextView != null) {
                noDataTextView.setVisibility(showLoadingImage ? View.GONE : View.VISIBLE);
            }
        }
        {
            View loadDataTextView = v.findViewById(R.id.loadDataTextView);
            if (loadDataTextView != null) {
                loadDataTextView.setVisibility(showLoadingImage ? View.VISIBLE : View.GONE);
            }
        }
        {
            View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
            if (loadDataProcessBar != null) {
                loadDataProcessBar.setVisibility(showLoadingImage ? View.VISIBLE : View.GONE);
            }
        }
    }
}
