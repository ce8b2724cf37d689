/*
 * Shows one carton's header fields and its stock lines on a handheld screen. A record key comes
 * either from newInstance, which triggers an automatic query once the view is built, or from the
 * input box through Enter, Done, Send or the Query button. query() starts an
 * EnquiryCartonAsyncTask, which posts two indexed SQL statements to the server's getDatas endpoint
 * off the UI thread. On success, onPostExecute fills the read-only header fields from the first
 * item0 row and replaces the list with the item1 rows through the lazily built EpbDataAdapter. The
 * adapter's rows are written to the instance-state bundle and read back in onCreate, so the list
 * survives recreation.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickPackEnquiryCartonFragment extends Fragment implements  View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys shared by onSaveInstanceState, which writes them, and onCreate, which reads them
     * back.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    /**
     * Becomes true once onCreateView has copied EpbDataList into the adapter, and is restored from
     * state. A recreated view therefore keeps the restored rows instead of reloading EpbDataList
     * over them.
     */
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;
    /**
     * Seed rows copied into the adapter only on the first view creation. Nothing in this class
     * adds to it, so the first view starts with an empty list.
     */
    private List<HH7_CARTON_LINE> EpbDataList = new ArrayList<>();
    /**
     * Key passed in by newInstance. While it is non-empty, onCreateView queries it, and query()
     * clears it after that first use so later queries read the input box.
     */
    private String sREC_KEY = "";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public PickPackEnquiryCartonFragment() {
    }
    /**
     * The values are stored only in fields and the arguments bundle stays empty. onCreate later
     * replaces epbApplication with the activity's application object.
     */
    public static PickPackEnquiryCartonFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, String sREC_KEY) {
        PickPackEnquiryCartonFragment fragment = new PickPackEnquiryCartonFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.sREC_KEY = sREC_KEY;
        return fragment;
    }
    @Override
    public void onClick(View v) {
        // Only the Back and Query buttons are registered with this listener; other ids fall
        // through and do nothing.
        switch (v.getId()){
            case R.id.btnBack:
                back();
                break;

            case R.id.btnQuery:
                query();
                break;
        }
    }
    private void back() {
        // Pops the activity's fragment back stack, returning to whatever fragment sits below this
        // one.
        getActivity().getFragmentManager().popBackStack();
    }
    /**
     * Picks the key to look up: a pending key from newInstance wins and is consumed, otherwise the
     * trimmed input text is used. Example: opened with "1001", the first call sends 1001 and
     * clears the field, and the next Enter sends whatever was typed.
     */
    private void query() {
        String inputStr = "";
        if("".equals(sREC_KEY)==false){
            inputStr = sREC_KEY;
            sREC_KEY = "";
        }
        else {
            EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
            inputStr = editText.getText().toString().trim();
            // Blank input only shows a toast and refocuses the box; no task is started.
            if ("".equals(inputStr)) {
                Toast.makeText(getActivity(), "Please input carton", Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(editText);
                return;
            }
        }
        // Cancels any earlier request. A cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so only the newest request fills the screen.
        if (null != enquiryCartonAsyncTask){
            enquiryCartonAsyncTask.cancel(true);
        }
        enquiryCartonAsyncTask = new EnquiryCartonAsyncTask(inputStr);
        enquiryCartonAsyncTask.execute();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the restore below, because getAdapter reads padFlg from epbApplication
        // when it first creates the adapter.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (savedInstanceState != null){
            // Restores the rows saved by onSaveInstanceState into the adapter before any view
            // exists.
            List<HH7_CARTON_LINE> epDataList = (List<HH7_CARTON_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = null;
        // padFlg selects the tablet layout here, and getAdapter uses the same flag to pick the
        // matching row layout.
        if (epbApplication.m_epbSetting.padFlg) {
            layout = inflater.inflate(R.layout.pickpack_fragment_enquiry_carton_pad, container, false);
        } else {
            layout = inflater.inflate(R.layout.pickpack_fragment_enquiry_carton, container, false);
        }

        EditText inputText = (EditText) layout.findViewById(R.id.txtInput);
        inputText.setSelectAllOnFocus(true);
        // Done, Send, or an Enter key-up from the soft keyboard all run query(). Returning true
        // marks the action as handled.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //if the return = true means you handled the action.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())){
                    query();
                    return true;
                }
                return false;
            }
        });
        // Also catches hardware Enter. Acting only on ACTION_UP gives one query per press instead
        // of one each for key-down and key-up.
        inputText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)){
                    query();
                    return true;
                }
                return false;
            }
        });
        // Header fields are display-only; onPostExecute fills them.
        ControlUtil.setEditTextEnable((EditText) layout.findViewById(R.id.txtREC_KEY), false);
        ControlUtil.setEditTextEnable((EditText) layout.findViewById(R.id.txtPALLET_CODE), false);
        ControlUtil.setEditTextEnable((EditText) layout.findViewById(R.id.txtCARTON_CODE), false);
        ControlUtil.setEditTextEnable((EditText) layout.findViewById(R.id.txtSRC_CODE), false);
        ControlUtil.setEditTextEnable((EditText) layout.findViewById(R.id.txtSRC_DOC_ID), false);

        Button btnBack = (Button) layout.findViewById(R.id.btnBack);
        btnBack .setOnClickListener(this);

        Button btnQuery = (Button) layout.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        ListView dataFragmentListView = (ListView) layout.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        // The empty view is shown automatically while the adapter holds no rows.
        dataFragmentListView.setEmptyView(layout.findViewById(R.id.dataFragmentListEmptyView));

        // Loads seed rows only on the first view creation, so rows restored in onCreate are not
        // overwritten.
        if (!blockInitialized){
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
        }
        adjustEmptyView(layout, true);
        // Runs the automatic lookup for a key from newInstance. Because query() clears sREC_KEY, a
        // later recreation of the view does not query again.
        if (!"".equals(sREC_KEY)){
            query();
        }
        return layout;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // collectEpbDataList copies the adapter rows, in order, into an ArrayList so they can go
        // into the bundle as a Serializable.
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
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException naming the context.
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
        // Drops the reference so a detached fragment no longer holds the activity.
        mListener = null;
    }
    /**
     * The most recent lookup; query() cancels it and replaces it with a new one on each call.
     */
    private EnquiryCartonAsyncTask enquiryCartonAsyncTask = null;
    /**
     * Fetches one carton's header and lines in the background and applies them to the screen on
     * the UI thread.
     */
    private class EnquiryCartonAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The task's own copy of the key. It is needed because query() clears the fragment's field
         * before the task runs, and onPostExecute shows this copy in the REC_KEY field.
         */
        private String sREC_KEY = "";
        private EnquiryCartonAsyncTask(String _sREC_KEY) {
            sREC_KEY = _sREC_KEY;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // REC_KEY is numeric; anything else must not reach the SQL text
                if (sREC_KEY == null || !sREC_KEY.matches("-?\\d+(\\.\\d+)?")) {
                    // Example: "1001" and "-3.5" pass the pattern, while "10 01" or "" fail. A
                    // failing key returns status F with the same message shown when no header row
                    // is found.
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "Can not find this carton";
                    return epbReturnObject;
                }
                // Endpoint is the configured base URL with getDatas appended.
                String url = epbApplication.m_epbSetting.m_url + "getDatas";
                // The first statement returns the carton header; the second returns its lines,
                // sorted by STK_ID.
                String _sql1 = "select SRC_CODE,SRC_LOC_ID,SRC_DOC_ID,CARTON_CODE,PALLET_CODE from CARTONMAS where REC_KEY=" + sREC_KEY;
                String _sql2 = "select PLU_ID,STK_ID,STKATTR1,STKATTR2,NAME,MODEL,STK_QTY,UOM_ID from CARTONLINE where MAS_REC_KEY=" + sREC_KEY + " order by STK_ID";

                // Request shape: {"data":{"sqls":[{"sql":..,"index":0},{"sql":..,"index":1}]}}.
                // onPostExecute reads the header from item0 and the lines from item1, matching
                // these indexes.
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray sqls = new JSONArray();
                JSONObject _json1 = new JSONObject();
                _json1.put("sql", _sql1);
                _json1.put("index", 0);
                sqls.put(_json1);
                JSONObject _json2 = new JSONObject();
                _json2.put("sql", _sql2);
                _json2.put("index", 1);
                sqls.put(_json2);
                data.put("sqls", sqls);
                json.put("data", data);
                String returnStr = HttpClient.invoke(url, json.toString());

                // A null or empty reply becomes failure status F with the no-network message
                // resource.
                if (null != returnStr && !"".equals(returnStr)) {

                    JSONObject returnJObject = new JSONObject(returnStr);
                    // getString throws if status or message is missing. The catch below turns that
                    // into an F result.
                    String status = EpbFunction.getString(returnJObject.getString("status"));
                    String message = EpbFunction.getString(returnJObject.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole reply is kept so onPostExecute can parse the rows on the UI
                    // thread.
                    epbReturnObject.object = returnJObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PickPackEnquiryCartonFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                // Any failure, including malformed JSON or network errors, becomes status F
                // carrying the exception's message.
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground: it shows the progress dialog and calls
            // setEnablement(false); onPostExecute undoes both.
            ProgressDialogUtil.showProgressDialog(PickPackEnquiryCartonFragment.this.getActivity());
            setEnablement(false);
        }
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may be detached by the time the reply arrives. In that case the
                // result is only logged and the screen is not touched.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
                    // Any status other than "S" is shown as a toast, and focus goes back to the
                    // input.
                    if (!"S".equals(epbReturnObject.status)){
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);
                    } else {
                        JSONObject RootjObject = (JSONObject) epbReturnObject.object;
                        JSONObject dataObject = RootjObject.getJSONObject("data");

                        JSONArray item0Array = dataObject.getJSONArray("item0");
                        // An empty header result counts as not found, and item1 is read only when
                        // a header row exists. Only the first header row is used.
                        if (item0Array.length()>=1){
                            JSONObject item0Object = item0Array.getJSONObject(0);
                            HH7_CARTON_MAS _tHH7_CARTON_MAS = new HH7_CARTON_MAS();
                            _tHH7_CARTON_MAS.sREC_KEY = sREC_KEY;
                            _tHH7_CARTON_MAS.sCARTON_CODE = item0Object.optString("CARTON_CODE", "");
                            _tHH7_CARTON_MAS.sSRC_CODE = item0Object.optString("SRC_CODE", "");
                            _tHH7_CARTON_MAS.sSRC_LOC_ID = item0Object.optString("SRC_LOC_ID", "");
                            _tHH7_CARTON_MAS.sSRC_DOC_ID = item0Object.optString("SRC_DOC_ID", "");
                            _tHH7_CARTON_MAS.sPALLET_CODE = item0Object.optString("PALLET_CODE", "");

                            JSONArray item1Array = dataObject.getJSONArray("item1");
                            int count1 = item1Array.length();
                            for (int i1=0;i1<count1;i1++){
                                JSONObject item1Object = item1Array.getJSONObject(i1);
                                HH7_CARTON_LINE _tHH7_CARTON_LINE = new HH7_CARTON_LINE();
                                _tHH7_CARTON_LINE.sPLU_ID = item1Object.optString("PLU_ID", "");
                                _tHH7_CARTON_LINE.sSTK_ID = item1Object.optString("STK_ID", "");
                                _tHH7_CARTON_LINE.sSTKATTR1 = item1Object.optString("STKATTR1", "");
                                _tHH7_CARTON_LINE.sSTKATTR2 = item1Object.optString("STKATTR2", "");
                                _tHH7_CARTON_LINE.sNAME = item1Object.optString("NAME", "");
                                _tHH7_CARTON_LINE.sMODEL = item1Object.optString("MODEL", "");
                                // Quantity is parsed from its string form, with a missing value
                                // becoming "0". Example: "12.50" keeps its scale and displays as
                                // 12.50. A non-numeric value throws, and the catch below shows the
                                // error as a toast.
                                _tHH7_CARTON_LINE.dSTK_QTY = new BigDecimal( item1Object.optString("STK_QTY", "0"));
                                _tHH7_CARTON_LINE.sUOM_ID = item1Object.optString("UOM_ID", "");
                                // The displayed unit name is the unit id itself.
                                _tHH7_CARTON_LINE.sUOM_ID_NAME = _tHH7_CARTON_LINE.sUOM_ID;
                                _tHH7_CARTON_MAS.m_Carton_Line_List.add(_tHH7_CARTON_LINE);
                            }
                            // Clears and refocuses the input so the next carton can be entered
                            // straight away.
                            editText.setText("");
                            ControlUtil.editTextGetFocus(editText);

                            EditText REC_KEY_EditText = (EditText) getActivity().findViewById(R.id.txtREC_KEY);
                            ControlUtil.setEditTextEnable(REC_KEY_EditText, false);
                            EditText PALLET_CODE_EditText = (EditText) getActivity().findViewById(R.id.txtPALLET_CODE);
                            ControlUtil.setEditTextEnable(PALLET_CODE_EditText, false);
                            EditText CARTON_CODE_EditText = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
                            ControlUtil.setEditTextEnable(CARTON_CODE_EditText, false);
                            EditText SRC_CODE_EditText = (EditText) getActivity().findViewById(R.id.txtSRC_CODE);
                            ControlUtil.setEditTextEnable(SRC_CODE_EditText, false);
                            EditText SRC_DOC_ID_EditText = (EditText) getActivity().findViewById(R.id.txtSRC_DOC_ID);
                            ControlUtil.setEditTextEnable(SRC_DOC_ID_EditText, false);

                            REC_KEY_EditText.setText(_tHH7_CARTON_MAS.sREC_KEY);
                            PALLET_CODE_EditText.setText(_tHH7_CARTON_MAS.sPALLET_CODE);
                            CARTON_CODE_EditText.setText(_tHH7_CARTON_MAS.sCARTON_CODE);
                            SRC_CODE_EditText.setText(_tHH7_CARTON_MAS.sSRC_CODE);
                            SRC_DOC_ID_EditText.setText(_tHH7_CARTON_MAS.sSRC_DOC_ID);

                            // Replaces, rather than appends to, whatever lines were shown for the
                            // previous carton.
                            getAdapter().clear();
                            getAdapter().addAll(_tHH7_CARTON_MAS.m_Carton_Line_List);
                        }
                        else {
                            Toast.makeText(getActivity(), "Can not find this carton", Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(editText);
                        }
                    }
                }
            } catch (Exception e) {
                // Covers JSON or number errors while applying the reply: it dismisses the dialog
                // and toasts the exception text.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the detached case.
                setEnablement(true);
            }
        }
    }
    private void setEnablement(boolean enable) {
    }
    /**
     * Created once and then reused. It relies on epbApplication already being set, because padFlg
     * chooses the row layout.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        if (epbApplication.m_epbSetting.padFlg) {
            adapter = new EpbDataAdapter(R.layout.pickpack_fragment_enquiry_carton_pad_item);
        } else {
            adapter = new EpbDataAdapter(R.layout.pickpack_fragment_enquiry_carton_item);
        }
        return adapter;
    }
    private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_LINE> {
        public EpbDataAdapter(int layoutId) {
            // ArrayAdapter's own text binding targets txtSTK_ID, and getView then overwrites that
            // text with the real field values.
            super(getActivity(), layoutId, R.id.txtSTK_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when one is given, so every field below is set
            // again on each call.
            View view = super.getView(position, convertView, parent);
            HH7_CARTON_LINE HH7_CARTON_LINE = getItem(position);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, HH7_CARTON_LINE);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtSTK_ID.setText(HH7_CARTON_LINE.sSTK_ID);
            txtNAME.setText(HH7_CARTON_LINE.sNAME);
            // Shows the BigDecimal as parsed, keeping its scale.
            txtSTK_QTY.setText(HH7_CARTON_LINE.dSTK_QTY.toString());
            txtUOM_ID.setText(HH7_CARTON_LINE.sUOM_ID_NAME);
            return view;
        }
        /**
         * Snapshot of the adapter rows in display order; later adapter changes do not affect the
         * returned list.
         */
        public ArrayList<HH7_CARTON_LINE> collectEpbDataList(){
            ArrayList<HH7_CARTON_LINE> result = new ArrayList<HH7_CARTON_LINE>();
            for (int i = 0; i < getCount(); i++){
                result.add(getItem(i));
            }
            return result;
        }
    }
    /**
     * Hides whichever of these three views the inflated layout contains; views the layout lacks
     * are skipped by the null checks.
     */
    private void adjustEmptyView(View layout, boolean hasData) {
        View noDataTextView = layout.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        View loadDataTextView = layout.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null){
            loadDataTextView.setVisibility(View.GONE);
        }
        View loadDataProcessBar = layout.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null){
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    private void showBackgroundColor(LinearLayout linenear, HH7_CARTON_LINE HH7_CARTON_LINE) {

    }
    /**
     * The host activity implements this; onButtonPressed forwards a Uri to it while the fragment
     * is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
