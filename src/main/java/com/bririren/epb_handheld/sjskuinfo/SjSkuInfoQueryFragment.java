/*
 * Lets the user scan or type a PLU code, reads six checkboxes as Y/N flags, and posts both to the
 * server in a background task. On a direct find, the task's result fills this screen's adapter
 * with title/value rows. Otherwise it may return a list of stock candidates, and this fragment is
 * then replaced by a list fragment on the back stack, which gets this fragment as its callback.
 * EpbDataList and the adapter are the shared state, and both onLovComplete and the task overwrite
 * them. The hosting context must implement OnFragmentInteractionListener.
 */
package com.bririren.epb_handheld.sjskuinfo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.sjshelf.HH_SJ_SHELF_LINE;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SjSkuInfoQueryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener ,SjSkuInfoInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Bundle keys under which onSaveInstanceState stores the displayed rows and the init flag.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;

    /**
     * Set the first time a view is built, so the adapter is filled from EpbDataList only once per
     * fragment instance and later view rebuilds keep the adapter's current rows.
     */
    private boolean blockInitialized = false;
    /**
     * Rows last loaded; onLovComplete and a direct-find result replace it as a whole rather than
     * editing it in place.
     */
    private List<SjSkuInfoQueryItem> EpbDataList = new ArrayList();

    /**
     * Most recent lookup, kept so that a new lookup can cancel it before starting.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;

    private EpbApplication epbApplication;
    /**
     * Set directly by newInstance and forwarded to the list fragment when stock candidates come
     * back.
     */
    private String sAPP_CODE;

    /**
     * Replaces the displayed rows with the delivered list; clearing first keeps the new rows from
     * being appended after the old ones.
     */
    @Override
    public void onLovComplete(List<SjSkuInfoQueryItem> result) {
        EpbDataList = result;
        getAdapter().clear();
        getAdapter().addAll(EpbDataList);
    }

    /**
     * Builds the fragment with an empty argument bundle and stores the app code in a field.
     */
    public static SjSkuInfoQueryFragment newInstance(String app_code) {
        SjSkuInfoQueryFragment fragment = new SjSkuInfoQueryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = app_code;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the server base URL and the logged-in user's org, location and user IDs,
        // which the lookup task reads.
        epbApplication = (EpbApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sjskuinfo_fragment_query, container, false);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean needDismiss = false;
                // Send and Done from the soft keyboard start a lookup, and so does a hardware
                // Enter, but only on key release; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    needDismiss = true;
                    findPLU();
                }
                return needDismiss;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Also starts a lookup when a hardware Enter release arrives as a key event and
                // consumes it; other keys return false and pass through.
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view takes the list's place whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Only the first view creation loads EpbDataList into the adapter; when the view is
        // rebuilt, the adapter (a fragment field that outlives the view) already holds the rows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // In both branches the empty view shows the no-data text, not the loading indicator.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current rows, which are what the user sees.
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
        // Fails at attach time if the host lacks the listener, so mListener is set whenever the
        // fragment is attached.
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
        // Dropped so the detached fragment keeps no reference to its old host.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            back();
            return;
        }

    }

    private void back() {
        getActivity().finish();
    }

    /**
     * Lazily creates one adapter per fragment instance; the list view, state saving and result
     * handling all go through here, so they share that one adapter.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * Switches between the no-data message and the loading text plus progress bar; any of these
     * views not found in the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean isProcessing) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(isProcessing ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Locks the list while a lookup runs and unlocks it afterwards; does nothing once the fragment
     * has no activity.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);
    }

    /**
     * Reads the input and six checkboxes from the activity's view tree, maps each box to Y or N,
     * and starts a lookup task. For example, with only the quantity box checked the task gets
     * QTY_FLG Y and the other five flags N.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = ((EditText) getActivity().findViewById(R.id.txtInput));

            CheckBox chkQTY_FLG = (CheckBox) getActivity().findViewById(R.id.chkQTY_FLG);
            CheckBox chkPLACE_FLG = (CheckBox) getActivity().findViewById(R.id.chkPLACE_FLG);
            CheckBox chkSTATUS_FLG = (CheckBox) getActivity().findViewById(R.id.chkSTATUS_FLG);
            CheckBox chkARRIVAL_FLG = (CheckBox) getActivity().findViewById(R.id.chkARRIVAL_FLG);
            CheckBox chkORDER_FLG = (CheckBox) getActivity().findViewById(R.id.chkORDER_FLG);
            CheckBox chkDISPLAY_FLG = (CheckBox) getActivity().findViewById(R.id.chkDISPLAY_FLG);

            String QTY_FLG = chkQTY_FLG.isChecked()==true? "Y":"N";
            String PLACE_FLG= chkPLACE_FLG.isChecked()==true? "Y":"N";
            String STATUS_FLG= chkSTATUS_FLG.isChecked()==true? "Y":"N";
            String ARRIVAL_FLG= chkARRIVAL_FLG.isChecked()==true? "Y":"N";
            String ORDER_FLG= chkORDER_FLG.isChecked()==true? "Y":"N";
            String DISPLAY_FLG= chkDISPLAY_FLG.isChecked()==true? "Y":"N";

            String pluId = txtInput.getText().toString().trim();
            // Blank or whitespace-only input sends no request, and focus returns to the input.
            if ("".equals(pluId)) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            // Cancelling the earlier task means AsyncTask calls onCancelled instead of
            // onPostExecute for it, so its result never reaches the screen.
            if (this.findPLUAsyncTask != null) {
                this.findPLUAsyncTask.cancel(true);
            }
            this.findPLUAsyncTask = new FindPLUAsyncTask(this, pluId, QTY_FLG, PLACE_FLG, STATUS_FLG, ARRIVAL_FLG, ORDER_FLG, DISPLAY_FLG);
            this.findPLUAsyncTask.execute();
        } catch (Exception e) {
            Toast.makeText(this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void showBackgroundColor(LinearLayout linearlayout_line_item,
                                     HH_SJ_SHELF_LINE hh_sj_shelf_line) {

    }

    /**
     * An interface to be implemented by any Activity or Fragment that contains
     * this Fragment to allow an interaction in this Fragment to be communicated
     * to the Activity and potentially other fragments contained in that
     * Activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs one lookup: doInBackground builds and sends the request off the UI thread, and
     * onPostExecute turns the reply into rows or a candidate list. The flags are captured at
     * construction, so changing a checkbox mid-request does not affect this request.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;
        private final String QTY_FLG;
        private final String PLACE_FLG;
        private final String STATUS_FLG;
        private final String ARRIVAL_FLG;
        private final String ORDER_FLG;
        private final String DISPLAY_FLG;

        /**
         * Passed on to the list fragment; findPLU supplies the query fragment itself.
         */
        private final SjSkuInfoInterface listener;

        private FindPLUAsyncTask(SjSkuInfoInterface sjSkuInfoInterface, String pluId, String QTY_FLG, String PLACE_FLG, String STATUS_FLG, String ARRIVAL_FLG, String ORDER_FLG, String DISPLAY_FLG) {
            this.pluId = pluId;
            this.QTY_FLG = QTY_FLG;
            this.PLACE_FLG = PLACE_FLG;
            this.STATUS_FLG = STATUS_FLG;
            this.ARRIVAL_FLG = ARRIVAL_FLG;
            this.ORDER_FLG = ORDER_FLG;
            this.DISPLAY_FLG = DISPLAY_FLG;
            this.listener = sjSkuInfoInterface;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended to the configured base URL exactly as written, so
                // the base URL must already end with its separator.
                String targetURL = epbApplication.m_epbSetting.m_url;
                targetURL += "sjFindSkuInfo";
                String sql = "select STK_ID from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                // The request body wraps the user context, the PLU and the six Y/N flags in a data
                // object.
                JSONObject jsonObjectOut = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("PLU_ID", pluId);
                jsonObjectData.put("QTY_FLG", QTY_FLG);
                jsonObjectData.put("PLACE_FLG", PLACE_FLG);
                jsonObjectData.put("STATUS_FLG", STATUS_FLG);
                jsonObjectData.put("ARRIVAL_FLG", ARRIVAL_FLG);
                jsonObjectData.put("ORDER_FLG", ORDER_FLG);
                jsonObjectData.put("DISPLAY_FLG", DISPLAY_FLG);
                jsonObjectOut.put("data", jsonObjectData);

                String resultJson = HttpClient.invoke(targetURL, jsonObjectOut.toString());

                // A null or empty reply becomes status F with the no-network message, instead of
                // failing inside the JSON parser.
                if (resultJson == null || "".equals(resultJson)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonObjectReturn = new JSONObject(resultJson);
                // status and message are required keys; getString throws if either is missing, and
                // the catch below handles that.
                String return_status = EpbFunction.getString(jsonObjectReturn.getString("status"));
                String return_message = EpbFunction.getString(jsonObjectReturn.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = return_status;
                epbReturnObject.message = return_message;
                // The whole reply is kept so onPostExecute can read its data object.
                epbReturnObject.object = jsonObjectReturn;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        /**
         * Runs on the UI thread before the request: it shows the progress dialog and locks the
         * list until onPostExecute unlocks it.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(SjSkuInfoQueryFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                try {
                    // Dismissed before the activity check, so the dialog closes even when the
                    // fragment has lost its host.
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtInput = ((EditText) getActivity().findViewById(R.id.txtInput));
                    // Only status S counts as success; any other value, including F from
                    // doInBackground, is shown as a toast.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(SjSkuInfoQueryFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject jsonObjectData = ((JSONObject) epbReturnObject.object).getJSONObject("data");

                        // FIND_FLG Y means the reply holds the info rows directly; any other value
                        // means a candidate count and a stock list.
                        boolean FIND_FLG = "Y".equals(jsonObjectData.getString("FIND_FLG"));
                        if (FIND_FLG) {
                            int count;
                            int i;
                            {
                                List<SjSkuInfoQueryItem> DataList = new ArrayList();
                                JSONArray jsonArray = jsonObjectData.getJSONArray("LIST");
                                count = jsonArray.length();
                                // Each row maps key T to title and V to value, with empty text for
                                // a missing key; for example {"T":"A","V":"1"} becomes a line
                                // titled A showing 1.
                                for (i = 0; i < count; i++) {
                                    JSONObject jsonObjectRow = jsonArray.getJSONObject(i);

                                    SjSkuInfoQueryItem item = new SjSkuInfoQueryItem();
                                    item.title = jsonObjectRow.optString("T", "");
                                    item.value = jsonObjectRow.optString("V", "");
                                    DataList.add(item);
                                }

                                // The new rows replace the old ones entirely, and the input is
                                // cleared for the next scan.
                                EpbDataList = DataList;
                                getAdapter().clear();
                                getAdapter().addAll(EpbDataList);

                                txtInput.setText("");
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        } else {

                            // getInt throws if COUNT is missing, and the outer catch reports it;
                            // zero or a negative count means nothing matched.
                            int COUNT = jsonObjectData.getInt("COUNT");
                            if (COUNT <= 0) {
                                String strMessage = getString(R.string.string_message_no_find_item);
                                Toast.makeText(SjSkuInfoQueryFragment.this.getActivity(), strMessage, Toast.LENGTH_LONG).show();
                                ControlUtil.editTextGetFocus(txtInput);
                                return;
                            }

                            JSONArray JSONArray_LIST = jsonObjectData.getJSONArray("LIST");


                            // A positive count with an empty LIST is treated the same as no match.
                            if(JSONArray_LIST.length()<1)
                            {
                                String strMessage = getString(R.string.string_message_no_find_item);
                                Toast.makeText(SjSkuInfoQueryFragment.this.getActivity(), strMessage, Toast.LENGTH_LONG).show();
                                ControlUtil.editTextGetFocus(txtInput);
                                return;
                            }
                            else
                            {
                                ArrayList<SjSkuInfoQueryItemStk> result = new ArrayList<>();


                                JSONArray jsonArray = jsonObjectData.getJSONArray("LIST");

                                // Each candidate keeps only STK_ID and NAME, with empty text for a
                                // missing key.
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObjectRow = jsonArray.getJSONObject(j);

                                    SjSkuInfoQueryItemStk plumasall_stk = new SjSkuInfoQueryItemStk();
                                    plumasall_stk.STK_ID = jsonObjectRow.optString("STK_ID", "");
                                    plumasall_stk.NAME = jsonObjectRow.optString("NAME", "");
                                    result.add(plumasall_stk);
                                }
                                // Replace fragment
                                txtInput.setText("");
                                ControlUtil.editTextGetFocus(txtInput);

                                // The list fragment receives this task's callback, the candidates,
                                // the app code and the same six flags that this request sent.
                                Fragment fragment = SjSkuInfoQueryListFragment.newInstance(this.listener, result,  sAPP_CODE, QTY_FLG, PLACE_FLG, STATUS_FLG, ARRIVAL_FLG, ORDER_FLG, DISPLAY_FLG);

                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                fragmentTransaction.replace(R.id.sjskuinfoActivityRelativeLayout, fragment, "mainListFragment");
                                // Added to the back stack so that Back returns to this query
                                // screen instead of closing the activity.
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }


                        }

                    }

                } catch (Exception e) {
                    // A reply missing an expected key or array ends here; the dialog is dismissed
                    // again and the exception message shown.
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(SjSkuInfoQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                // Runs on every path, including the early returns, so the list is always unlocked;
                // setEnablement skips the work when the activity is gone.
                setEnablement(true);
            }
        }
    }

    /**
     * Adapter over title/value rows that inflates the line-item layout and fills its title and
     * value text views.
     */
    private class EpbDataAdapter extends ArrayAdapter<SjSkuInfoQueryItem> {
        public EpbDataAdapter() {
            // ArrayAdapter fills txtTITLE with each item's toString; getView then overwrites it
            // with the item's title.
            super(getActivity(), R.layout.sjskuinfo_query_line_item, R.id.txtTITLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            SjSkuInfoQueryItem item = getItem(position);
            LinearLayout linearlayout_line_item = (LinearLayout) view.findViewById(R.id.linenear);

            TextView txtTITLE = (TextView) view.findViewById(R.id.txtTITLE);
            txtTITLE.setText(item.title);

            TextView txtVALUE = (TextView) view.findViewById(R.id.txtVALUE);
            txtVALUE.setText(item.value);


            return view;
        }

        /**
         * Copies the adapter's rows, in order, into a new serializable list for saved state.
         */
        public ArrayList<SjSkuInfoQueryItem> collectEpbDataList() {
            ArrayList<SjSkuInfoQueryItem> epbDataList = new ArrayList<SjSkuInfoQueryItem>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }
    }


}
