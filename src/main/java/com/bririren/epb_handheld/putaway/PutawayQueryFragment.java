/*
 * Lets a user search the putaway buffer for their location and opens the matching rows in a list
 * screen. When the view is created, it fills a source-type spinner and, once per fragment
 * instance, fetches the user's default warehouse and store through GetDefaultWhAsyncTask. If that
 * fetch fails, the whole activity closes. Query, Enter or Done reads the stock text, the selected
 * source code and the sort radio, then starts QueryAsyncTask. That task sends an SQL string to the
 * server, turns the returned rows into an HH_PUTAWAY_MAS and swaps in PutawayQueryListFragment.
 * The warehouse and store ids stored by the first task are read by the second, and both tasks show
 * a progress dialog and disable the controls while running.
 */
package com.bririren.epb_handheld.putaway;

import android.app.DatePickerDialog;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only query() and back() are reached from the buttons. The class-level onEditorAction and
 * onLovComplete exist to satisfy the implemented interfaces.
 */
public class PutawayQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    private EpbApplication epbApplication;

    /**
     * Set only by newInstance and not put into the arguments Bundle, so a fragment rebuilt through
     * the empty constructor keeps the empty default.
     */
    private String sHH_TYPE = "";

    private String sAPP_CODE = "";

    private boolean bInit = false;

    /**
     * Becomes true only after a successful default-warehouse reply. onCreateView checks it so a
     * view rebuilt for the same instance, for example after returning from the back stack, does
     * not fetch again.
     */
    private boolean bInitWH = false;

    /**
     * Passed unchanged to the list fragment each time a query succeeds.
     */
    private boolean bSCAN_FLG = false;

    /**
     * The default warehouse and store fields start empty and are filled by GetDefaultWhAsyncTask.
     * Only the ids are handed on to the list fragment; a query that finishes before that task has
     * replied passes empty ids.
     */
    private String sWH_ID = "";

    private String sWH_NAME = "";

    private String sSTORE_ID = "";

    private String sSTORE_NAME = "";

    /**
     * Holds at most one running query. Starting a new one cancels the old one, and a cancelled
     * AsyncTask does not run onPostExecute, so a stale result never replaces the screen.
     */
    private QueryAsyncTask queryAsyncTask = null;

    private GetDefaultWhAsyncTask getDefaultWhAsyncTask = null;

    public PutawayQueryFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle stays empty; the two codes live only in fields of this instance.
     */
    public static PutawayQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        PutawayQueryFragment fragment = new PutawayQueryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.putaway_fragment_query, container, false);

        Spinner spinner_SrcCodes = (Spinner) view.findViewById(R.id.spinnerSrc);
        List<PutawaySrcEntity> list_PutawaySrcEntities = new ArrayList<PutawaySrcEntity>();
        // The first entry is the spinner's initial selection. Its code "ALL" is the only value
        // that QueryAsyncTask treats as "no source filter". Every other code is compared with
        // SRC_CODE2.
        list_PutawaySrcEntities.add(new PutawaySrcEntity("ALL", "All"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("PON", "Purchase Order"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("INVINRN", "Invetory Receive Request"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("INVTRNIN", "Inventory Transfer Issue"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("SAMPLETRN", "Sample Return Request"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("RNCRN", "Customer Return Reqeust"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("PICKLISTN", "Pick List"));
        list_PutawaySrcEntities.add(new PutawaySrcEntity("NOSRC", "No Source"));
        SqcSrcAdapter putawaySrcAdapter = new SqcSrcAdapter(getActivity(), list_PutawaySrcEntities);
        spinner_SrcCodes.setAdapter(putawaySrcAdapter);
        spinner_SrcCodes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        // Selecting all text on focus means the next scan or typed value replaces the previous
        // stock id instead of appending to it.
        txtSTK_ID.setSelectAllOnFocus(true);
        //control the focus and select text
        ControlUtil.editTextGetFocus(txtSTK_ID);
        txtSTK_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft-keyboard Done or Send starts a query, as does the release of an Enter key
                // that arrives through the editor action. Key-down is ignored, so one press does
                // not start a query on both edges.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    query();
                    return true;
                }
                return false;
            }
        });
        // Covers Enter delivered as a raw key event instead of an editor action, again acting only
        // on key release.
        txtSTK_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });


        //button
        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The fetch is skipped once bInitWH is true. Any earlier fetch still running is cancelled
        // so only one reply can set the warehouse fields.
        if (!bInitWH) {
            //get default wh
            if (null != getDefaultWhAsyncTask) {
                getDefaultWhAsyncTask.cancel(true);
            }
            getDefaultWhAsyncTask = new GetDefaultWhAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultWhAsyncTask.execute();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int view_id = view.getId();
        // Dispatches by view id; clicks from any other view registered with this listener do
        // nothing.
        if (view_id == R.id.btnQuery) {
            query();
        } else if (view_id == R.id.btnBack) {
            back();
        }
    }

    /**
     * Opens a date picker preset to today and writes the chosen date into txtDOC_DATE_FROM, looked
     * up in the activity's view tree. The picker's month is zero-based, so choosing 5 March
     * arrives as month 2 and is passed to getDateStr as 3.
     */
    private void setDocDateFrom() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String sDate = EpbFunction.getDateStr(year, (month + 1), day);
                        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                        txtDOC_DATE_FROM.setText(sDate);
                    }
                }, year, month, day);
        dialog.show();
    }

    /**
     * Same as setDocDateFrom, but writes into txtDOC_DATE_TO.
     */
    private void setDocDateTo() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String sDate = EpbFunction.getDateStr(year, (month + 1), day);
                        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                        txtDOC_DATE_TO.setText(sDate);
                    }
                }, year, month, day);
        dialog.show();
    }

    /**
     * Finishes the whole activity instead of popping a fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the inputs through getActivity().findViewById, so it needs this fragment's view to be
     * attached to the activity.
     */
    private void query() {
        EditText txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
        String sTempSTK_ID = txtSTK_ID.getText().toString();
        Spinner spinner_SrcCodes = (Spinner) getActivity().findViewById(R.id.spinnerSrc);
        String sSRC_CODE = "";
        PutawaySrcEntity putawaySrcEntity = null;
        // With no spinner selection, sSRC_CODE stays "". Because "" is not "ALL", the task then
        // adds the filter SRC_CODE2 = '' instead of returning every source.
        if (null != spinner_SrcCodes.getSelectedItem()) {
            putawaySrcEntity = (PutawaySrcEntity) spinner_SrcCodes.getSelectedItem();
            sSRC_CODE = putawaySrcEntity.getCode();
        }
        // Bin order is the default; only a checked rdbOrderStkId switches to stock-id order.
        String sSORT_TYPE = "BIN_ID";

        RadioButton rdbOrderStkId = (RadioButton) getActivity().findViewById(R.id.rdbOrderStkId);
        if (rdbOrderStkId.isChecked()) {
            sSORT_TYPE = "STK_ID";
        }

        if (null != queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }
        // The inputs are copied into the task now, so edits made while it runs do not change the
        // request.
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sSRC_CODE, sTempSTK_ID, sSORT_TYPE);
        queryAsyncTask.execute();
    }

    //設置按鈕可用性
    private void setEnablement(boolean enable) {
        // Does nothing if the fragment is detached. It also does nothing if the layout has no
        // txtDOC_ID, in which case every other control keeps its current state too.
        if (null == getActivity()) {
            return;
        }
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (null == txtDOC_ID) {
            return;
        }
        txtDOC_ID.setEnabled(enable);
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enable);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enable);
        Button btnDOC_DATE_FROM = (Button) getActivity().findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setEnabled(enable);
        Button btnDOC_DATE_TO = (Button) getActivity().findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setEnabled(enable);
    }

    /**
     * Returning true for Done marks it handled, so the view's default Done handling is skipped.
     * Every other action returns false and is left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {

    }

    /**
     * Runs the putaway search off the UI thread. Its final fields are the snapshot taken by
     * query(), so the background code never touches widgets.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sHH_TYPE;

        private final String sAPP_CODE;

        private final String sSRC_CODE;

        private final String sSTK_ID;

        private final String sSORT_TYPE;

        private QueryAsyncTask(String sHH_TYPE, String sAPP_CODE, String sSRC_CODE, String sSTK_ID, String sSORT_TYPE) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSRC_CODE = sSRC_CODE;
            this.sSTK_ID = sSTK_ID;
            this.sSORT_TYPE = sSORT_TYPE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //url string
                String urlString = epbApplication.m_epbSetting.m_url + "getData";
                //sql
                String sql = "";
                // With stock text, the buffer is joined to PLUMASALL so the text can match either
                // the stock id or a PLU id as a substring. DISTINCT keeps a buffer row from
                // appearing once per matching PLU row.
                if (!"".equals(sSTK_ID)) {
                    // Each value is placed inside a single-quoted SQL literal with every quote
                    // doubled. For example, the typed text AB'1 becomes like '%AB''1%'.
                    sql = "select distinct A.* from HH_PUTAWAY_BUF A,PLUMASALL B where A.STK_ID = B.STK_ID and A.LOC_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'";
                    sql += " and (A.STK_ID like '%" + sSTK_ID.replaceAll("'", "''") + "%'" +
                            " or B.PLU_ID like '%" + sSTK_ID.replaceAll("'", "''") + "%')";
                } else {
                    // Empty stock text means every buffer row at the user's location.
                    sql = "select A.* from HH_PUTAWAY_BUF A where A.LOC_ID = '" +
                            epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'";
                }
                // compareTo returns 0 only for an exact match, so any code other than "ALL",
                // including "", adds a source filter.
                if (0 != "ALL".compareTo(sSRC_CODE)) {
                    //source
                    sql += " and A.SRC_CODE2 = '" + sSRC_CODE.replaceAll("'", "''") + "'";
                }
                //sort
                if ("STK_ID".equals(sSORT_TYPE)) {
                    // Any sort type other than "STK_ID" falls through to default-bin order, with
                    // stock id as the tie-breaker.
                    sql += " ORDER BY A.STK_ID";
                } else {
                    sql += " ORDER BY A.DEF_BIN_ID,A.STK_ID";
                }
                //data
                JSONObject requestData = new JSONObject();
                JSONObject data = new JSONObject();
                // The server receives {"data":{"sql":...}} at the getData endpoint.
                data.put("sql", sql);
                requestData.put("data", data);
                //request to server
                String sJSON = HttpClient.invoke(urlString, requestData.toString());

                // A null or empty reply becomes a failure carrying the no-network message, so
                // onPostExecute never has to parse an empty body.
                if (null == sJSON || "".equals(sJSON)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = PutawayQueryFragment.this.getString(R.string.string_message_no_return_network);
                    return result;
                } else {
                    // getString throws if "status" or "message" is missing. The catch below then
                    // turns that into a failure whose message is the exception text.
                    JSONObject jsonObject_Return = new JSONObject(sJSON);
                    String status_result = EpbFunction.getString(jsonObject_Return.getString("status"));
                    String message_result = EpbFunction.getString(jsonObject_Return.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status_result;
                    result.message = message_result;
                    result.object = jsonObject_Return;
                    return result;
                }
            } catch (Throwable e) {
                String s = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = s;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the matching re-enable happens in
            // onPostExecute's finally block.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran. In that case nothing
                // is shown or replaced, although the finally block still runs.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only the exact status "S" counts as success. Anything else, including the "F"
                // results built in doInBackground, is shown as a toast.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jsonObject_Return = (JSONObject) result.object;
                    JSONObject data = jsonObject_Return.getJSONObject("data");
                    // A success reply must contain data.item as an array; if it does not, the
                    // exception goes to the catch below, which only shows a toast.
                    JSONArray jsonArray = data.getJSONArray("item");
                    if (jsonArray.length() >= 1) {
                        HH_PUTAWAY_MAS mas = new HH_PUTAWAY_MAS();
                        JSONObject jsonObject = null;
                        HH_PUTAWAY_LINE line = null;
                        // Each JSON row becomes one HH_PUTAWAY_LINE in server order. Missing text
                        // columns become "".
                        for (int i = 0, len = jsonArray.length(); i < len; i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            line = new HH_PUTAWAY_LINE();

                            line.sREC_KEY = jsonObject.optString("REC_KEY", "");
                            line.sSRC_APP_CODE = jsonObject.optString("SRC_APP_CODE", "");
                            line.sSRC_DOC_ID = jsonObject.optString("SRC_DOC_ID", "");
                            line.sSRC_REC_KEY = jsonObject.optString("SRC_REC_KEY", "");
                            line.sSRC_LINE_REC_KEY = jsonObject.optString("SRC_LINE_REC_KEY", "");
                            line.sORG_ID = jsonObject.optString("ORG_ID", "");
                            line.sLOC_ID = jsonObject.optString("LOC_ID", "");
                            line.sLINE_NO = jsonObject.optString("LINE_NO", "");
                            line.sLINE_TYPE = jsonObject.optString("LINE_TYPE", "");
                            line.sPLU_ID = jsonObject.optString("PLU_ID", "");
                            line.sSTK_ID = jsonObject.optString("STK_ID", "");
                            line.sNAME = jsonObject.optString("NAME", "");
                            line.sMODEL = jsonObject.optString("MODEL", "");
                            line.sSTKATTR1_ID = jsonObject.optString("STKATTR1_ID", "");
                            line.sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                            line.sSTKATTR2_ID = jsonObject.optString("STKATTR2_ID", "");
                            line.sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                            line.sSTKATTR3_ID = jsonObject.optString("STKATTR3_ID", "");
                            line.sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                            line.sSTKATTR4_ID = jsonObject.optString("STKATTR4_ID", "");
                            line.sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                            line.sSTKATTR5_ID = jsonObject.optString("STKATTR5_ID", "");
                            line.sSTKATTR5 = jsonObject.optString("STKATTR5", "");
                            line.sDEF_BIN_ID = jsonObject.optString("DEF_BIN_ID", "");
                            line.sFROM_BIN_ID = jsonObject.optString("FROM_BIN_ID", "");
                            // A missing STK_QTY becomes zero. A value that BigDecimal cannot parse
                            // throws, which aborts the whole result, shows a toast and leaves this
                            // screen in place.
                            line.dSRC_STK_QTY = new BigDecimal(jsonObject.optString("STK_QTY", "0"));
                            line.sUOM_ID = jsonObject.optString("UOM_ID", "");
                            line.sSTATUS = jsonObject.optString("STATUS", "");
                            line.sUSER_ID = jsonObject.optString("USER_ID", "");
                            line.sUSER_NAME = jsonObject.optString("USER_NAME", "");
                            line.sQC_USER_ID = jsonObject.optString("QC_USER_ID", "");
                            line.sQC_USER_NAME = jsonObject.optString("QC_USER_NAME", "");
                            line.sREMARK = jsonObject.optString("REMARK", "");
                            line.sSRC_CODE2 = jsonObject.optString("SRC_CODE2", "");

                            mas.fDetail_AddToList(line);
                        }

                        // The warehouse and store ids come from GetDefaultWhAsyncTask. They are
                        // empty if that reply has not yet arrived.
                        PutawayQueryListFragment queryListFragment = PutawayQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, sWH_ID, sSTORE_ID, mas);
                        queryListFragment.bSCAN_FLG = bSCAN_FLG;

                        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
                        android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Replaces the content of the activity's container and adds the
                        // transaction to the back stack, so Back on the list returns to this query
                        // screen.
                        fragmentTransaction.replace(R.id.putawayActivityRelativeLayout, queryListFragment, "queryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        // An empty item array shows the no-data toast and puts focus back on the
                        // stock field, with its text selected, ready for the next scan.
                        String message = getString(R.string.string_message_no_data);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        //txtSTK_ID control the focus and select text
                        EditText txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
                        ControlUtil.editTextGetFocus(txtSTK_ID);
                    }
                }
            } catch (Exception e) {
                // The dialog is dismissed again here in case the exception came before the first
                // dismiss.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Controls are re-enabled on every path; setEnablement itself returns early if the
                // fragment is detached.
                setEnablement(true);
            }

        }

    }

    /**
     * Feeds the source spinner, showing each entry's name while getItem returns the entity whose
     * code query() reads. The item id is simply the position.
     */
    public class SqcSrcAdapter extends BaseAdapter {

        private List<PutawaySrcEntity> list;
        private Context context;

        public SqcSrcAdapter(Context context, List<PutawaySrcEntity> list) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the spinner offers one and keeps the TextView in the view's tag,
         * so findViewById runs only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ListItemView listItemView;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (null == convertView) {
                convertView = layoutInflater.inflate(R.layout.putaway_query_spinner_src_item, null);
                listItemView = new ListItemView();
                listItemView.txtDISPLAY_NAME = (TextView) convertView.findViewById(R.id.txtDISPLAY_NAME);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            listItemView.txtDISPLAY_NAME.setText(list.get(position).getName());
            return convertView;
        }

        public final class ListItemView {
            public TextView txtDISPLAY_NAME;
        }

    }

    /**
     * Fetches the user's default store and warehouse once per fragment instance. The screen is
     * only kept open once this reply succeeds.
     */
    private class GetDefaultWhAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        //組織代碼
        private final String orgId;

        //營運據點代碼
        private final String locId;

        private GetDefaultWhAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //url string
                String urlString = epbApplication.m_epbSetting.m_url + "getDefaultWH";
                //data
                JSONObject requestData = new JSONObject();
                JSONObject data = new JSONObject();
                // The request body reads orgId and locId from epbApplication's user, together with
                // the application charset, and is sent to the getDefaultWH endpoint.
                data.put("charset", epbApplication.charset);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                requestData.put("data", data);
                //request to server
                String sJSON = HttpClient.invoke(urlString, requestData.toString());

                // Empty-reply and exception handling mirror QueryAsyncTask, so every failure
                // reaches onPostExecute as an "F" result.
                if (null == sJSON || "".equals(sJSON)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                } else {
                    JSONObject jsonObject_Return = new JSONObject(sJSON);
                    String status_result = EpbFunction.getString(jsonObject_Return.getString("status"));
                    String message_result = EpbFunction.getString(jsonObject_Return.getString("message"));
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status_result;
                    result.message = message_result;
                    result.object = jsonObject_Return;
                    return result;
                }
            } catch (Throwable e) {
                String s = e.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = s;
                return result;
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
                    return;
                }
                // Any status other than "S" shows the message and closes the activity, so the
                // screen never stays open without default warehouse values.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    //關閉
                    PutawayQueryFragment.this.getActivity().finish();
                } else {
                    JSONObject jsonObject_Return = (JSONObject) result.object;
                    JSONObject data = jsonObject_Return.getJSONObject("data");
                    // Absent keys become "". bInitWH is set only on this path, so a failed attempt
                    // lets a later onCreateView try again.
                    sSTORE_ID = data.optString("STORE_ID", "");
                    sSTORE_NAME = data.optString("STORE_NAME", "");
                    sWH_ID = data.optString("WH_ID", "");
                    sWH_NAME = data.optString("WH_NAME", "");
                    bInitWH = true;
                }
            } catch (Exception e) {
                // A reply with no data object or other parse failure also closes the activity
                // after showing the exception text.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                //關閉
                PutawayQueryFragment.this.getActivity().finish();
            }

        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
