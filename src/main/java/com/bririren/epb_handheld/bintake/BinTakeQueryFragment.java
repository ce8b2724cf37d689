/*
 * Runs the opening screen of a bin take. The user scans or types either a bin ID or a PLU ID. The
 * fragment posts that ID to the server's "binTakeStart" endpoint, together with the user's
 * organisation, location and default warehouse. It then opens a by-bin or by-PLU edit fragment for
 * the returned bill. When the view is built, two background lookups run: one stores the default
 * store and warehouse in fields, the other reads the ORI_IN_DATE_FLG application setting. A failed
 * answer from either lookup closes the activity. A PLU chosen in a separate lookup fragment comes
 * back through onPluComplete and is put into the PLU box when the view is rebuilt.
 */
package com.bririren.epb_handheld.bintake;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryFragmentPlu;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for its four buttons and as the callback target handed to the PLU
 * lookup fragment.
 */
public class BinTakeQueryFragment extends Fragment implements View.OnClickListener, OnEditorActionListener, LovInterface, StockEnquiryInterface {

    /**
     * Mode codes passed to binTakeStart and kept by BinTakeStartAsyncTask; the mode decides which
     * ID is sent and which edit fragment opens afterwards.
     */
    private static final int BY_BIN = 0;
    private static final int BY_PLU = 1;

    private EpbApplication epbApplication;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * These flags become true only after the settings lookup and the default-warehouse lookup
     * succeed, so later onCreateView calls on the same instance, such as on return from the back
     * stack, skip those requests.
     */
    private boolean bInit = false;
    private boolean bDefault = false;
    /**
     * Holds the ORI_IN_DATE_FLG setting and stays "N" until the settings lookup replaces it; it is
     * copied into whichever edit fragment opens.
     */
    public String sORI_IN_DATE_FLG = "N";

    /**
     * Filled from the data object of the getDefaultWH response, each value being empty when its
     * key is absent; sWH_ID goes into every binTakeStart request and into the edit fragments.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";
    /**
     * Keeps the PLU ID across view rebuilds; it is set by the lookup fragment's callback or when
     * the PLU box loses focus, and written back into the box after a new view is inflated.
     */
    private String sSTK_ID = "";

    /**
     * Handles to the running tasks, kept so that starting the same kind of task again first
     * cancels the earlier one; a cancelled AsyncTask does not run onPostExecute.
     */
    private GetDefaultWhAsyncTask getDefaultWhAsyncTask = null;
    private BinTakeStartAsyncTask binTakeStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Receives the stock ID chosen in StockEnquiryFragmentPlu and only stores it; getPlu replaced
     * this fragment's view with the lookup screen, so the value reaches the box when onCreateView
     * runs again.
     */
    @Override
    public void onPluComplete(String sSTK_ID) {
        this.sSTK_ID = sSTK_ID;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Stores both codes in the argument bundle and also directly in fields; the bundle copy lets
     * onCreateView restore them when the fragment is recreated from its arguments alone.
     */
    public static BinTakeQueryFragment newInstance(String  sAPP_CODE, String sHH_TYPE) {
        BinTakeQueryFragment fragment = new BinTakeQueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("HH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    public BinTakeQueryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (getArguments() != null) {
            // The current field value serves as the default, so a missing key keeps what
            // newInstance set.
            sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);
        }
        View view = inflater.inflate(R.layout.bintake_fragment_query, container, false);

        final EditText txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
        final EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);

        txtBIN_ID.setSelectAllOnFocus(true);
        // The BIN box takes focus first, so a scan with no tap goes to the bin mode.
        txtBIN_ID.requestFocus();
        // Reacts to the keyboard's Done or Send action or to a hardware Enter release. The event
        // is consumed even when the box is empty; in that case nothing starts.
        txtBIN_ID.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    if (!txtBIN_ID.getText().toString().isEmpty()) binTakeStart(BY_BIN);
                    return true;
                }
                return false;
            }
        });
        // Also catches Enter at key level, for input that arrives as plain key events. If both
        // this listener and the editor action fire for one press, the second binTakeStart cancels
        // the first task.
        txtBIN_ID.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!txtBIN_ID.getText().toString().isEmpty()) binTakeStart(BY_BIN);
                    return true;
                }
                return false;
            }
        });

        txtPLU_ID.setSelectAllOnFocus(true);
        txtPLU_ID.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    if (!txtPLU_ID.getText().toString().isEmpty()) binTakeStart(BY_PLU);
                    return true;
                }
                return false;
            }
        });
        txtPLU_ID.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!txtPLU_ID.getText().toString().isEmpty()) binTakeStart(BY_PLU);
                    return true;
                }
                return false;
            }
        });
        // A PLU typed by hand is saved to sSTK_ID when the box loses focus, so a manual entry also
        // survives a trip to the lookup screen and back.
        txtPLU_ID.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    sSTK_ID = txtPLU_ID.getText().toString();
                }
            }
        });

        ( (Button) view.findViewById(R.id.btnBIN_ID)).setOnClickListener(this);
        ( (Button) view.findViewById(R.id.btnPLU_ID)).setOnClickListener(this);
        ( (Button) view.findViewById(R.id.btnPLU)).setOnClickListener(this);
        ( (Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        // Posted to the view's queue so it runs after onCreateView returns; when sSTK_ID is empty
        // the box is cleared.
        txtPLU_ID.post(new Runnable() {
            @Override
            public void run() {
                txtPLU_ID.setText(sSTK_ID);
            }
        });

        // Each lookup runs until it has succeeded once; any earlier task of the same kind is
        // cancelled, so only one result is applied.
        if (!bDefault) {
            if (getDefaultWhAsyncTask != null) getDefaultWhAsyncTask.cancel(true);
            getDefaultWhAsyncTask = new GetDefaultWhAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultWhAsyncTask.execute();
        }

        if (!bInit) {
            if (getSettingAsyncTask != null) getSettingAsyncTask.cancel(true);
            getSettingAsyncTask = new GetSettingAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId, sAPP_CODE);
            getSettingAsyncTask.execute();
        }
        return view;
    }

    /**
     * The ID buttons match the Enter handlers, but they call binTakeStart even with an empty box,
     * which then shows the prompt toast.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPLU_ID:
                binTakeStart(BY_PLU);
                break;
            case R.id.btnBIN_ID:
                binTakeStart(BY_BIN);
                break;
            case R.id.btnBack:
                back();
                break;
            case R.id.btnPLU:
                getPlu();
                break;

        }
    }

    /**
     * Replaces the query screen in the activity's container with the PLU lookup and adds the
     * change to the back stack, so Back returns here. The lookup gets this fragment as its
     * callback through newInstance.
     */
    private void getPlu() {
        StockEnquiryFragmentPlu pluFragment = StockEnquiryFragmentPlu.newInstance(this);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.binTakeActivityRelativeLayout, pluFragment, "stockEnquiryFragmentPlu");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Closes the whole activity, not just this fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Checks and narrows the input for the chosen mode, then starts the server call. The views are
     * found through the activity, so this fragment's layout must be in the activity's view tree.
     * Only one ID is sent: in BIN mode with BIN "B01" and PLU "4711" typed, the PLU is blanked and
     * the request carries BIN_ID "B01" and PLU_ID "".
     */
    private void binTakeStart(final int BinTakeType) {
        final EditText txtBin = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
        String binId = txtBin.getText().toString();
        final EditText txtPlu = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
        String pluId = txtPlu.getText().toString();
        if (BinTakeType == BY_BIN) {
            // An empty ID shows a prompt, puts focus back on its box and sends nothing.
            if ("".equals(binId)) {
                final String message = getString(R.string.string_message_input_bin_id);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtBin);
                return;
            }
            pluId = "";
        } else {
            if ("".equals(pluId)) {
                final String message = getString(R.string.string_message_input_plu_id);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtPlu);
                return;
            }
            binId = "";
        }

        if (binTakeStartAsyncTask != null) binTakeStartAsyncTask.cancel(true);
        binTakeStartAsyncTask = new BinTakeStartAsyncTask(BinTakeType, binId, pluId);
        binTakeStartAsyncTask.execute();

    }

    /**
     * Sends the bin take request in the background and, back on the UI thread, opens the matching
     * edit fragment. The mode and IDs are fixed at construction, so later edits to the boxes do
     * not change a request already under way.
     */
    private class BinTakeStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final int BinTakeType;
        private final String binId;
        private final String pluId;

        // constructor
        private BinTakeStartAsyncTask(int BinTakeType, String binId, String pluId) {
            this.BinTakeType = BinTakeType;
            this.binId = binId;
            this.pluId = pluId;
        }

        // do in background
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            // Every outcome becomes a non-null EpbReturnObject. A reply gives the server's status
            // and message plus the parsed response. An empty reply gives status "F" with a network
            // message. Any thrown error gives "F" with the exception's message.
            try {
                // initial variables
                String json = "";
                final String url = epbApplication.m_epbSetting.m_url + "binTakeStart";

                // post data to url and get json string with return data
                JSONObject postData = new JSONObject();
                // The request body is {"data": {...}}. It holds the application's charset, the
                // user, organisation and location, the warehouse found by GetDefaultWhAsyncTask,
                // and exactly one non-empty ID.
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("WH_ID", sWH_ID);
                data.put("BIN_ID", binId);
                data.put("PLU_ID", pluId);

                postData.put("data", data);
                json = HttpClient.invoke(url, postData.toString());

                if (json != null && !"".equals(json)) {


                    // get json object
                    JSONObject jsonObject = new JSONObject(json);
                    // getString throws when a key is missing, so a response without status or
                    // message ends up as an "F" result through the catch below.
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    // return object
                    EpbReturnObject returnObj = new EpbReturnObject();
                    returnObj.status = status;
                    returnObj.message = message;
                    returnObj.object = jsonObject;

                    return returnObj;
                } else {
                    // return error object
                    EpbReturnObject errObj = new EpbReturnObject();
                    errObj.status = "F";
                    errObj.message = getString(R.string.string_message_no_return_network);
                    return errObj;
                }

            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject errObj = new EpbReturnObject();
                errObj.status = "F";
                errObj.message = message;
                return errObj;
            }
        }

        // pre execute
        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute dismisses it first thing.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        // post execute
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {

                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran; then only a debug
                // line is logged and no screen change is attempted.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {

                    final EditText txtBin = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
                    final EditText txtPlu = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
                    // "S" is the only status treated as success; both input boxes are cleared
                    // before the edit screen opens.
                    if ("S".equals(result.status)) {
                        txtBin.setText("");
                        txtPlu.setText("");
                        // Expects the bill under data.bill; a missing key throws a JSONException,
                        // which the catch below shows as a toast.
                        JSONObject jObject = (JSONObject) result.object;
                        JSONObject jsonData = jObject.getJSONObject("data");
                        JSONObject jsonBill = jsonData.getJSONObject("bill");
                        final HH_BINTRANS_MAS bill = HH_BINTRANS_MAS.getBill(jsonBill);

                        if (BinTakeType == BY_BIN) {
                            // The warehouse and the flag are set as fields after newInstance and
                            // before the commit. The fragment is also stored on BinTakeActivity so
                            // the activity can reach the open editor. The cast assumes this
                            // fragment is hosted by BinTakeActivity.
                            final BinTakeEditByBinFragment editByBinFragment = BinTakeEditByBinFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                            editByBinFragment.sWH_ID = sWH_ID;
                            editByBinFragment.sORI_IN_DATE_FLG = sORI_IN_DATE_FLG;
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.replace(R.id.binTakeActivityRelativeLayout, editByBinFragment, "editFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                            ((BinTakeActivity)getActivity()).editByBinFragment = editByBinFragment;
                        } else {
                            final BinTakeEditByPluFragment editByPluFragment = BinTakeEditByPluFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                            editByPluFragment.sWH_ID = sWH_ID;
                            editByPluFragment.sORI_IN_DATE_FLG = sORI_IN_DATE_FLG;
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.replace(R.id.binTakeActivityRelativeLayout, editByPluFragment, "editFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                            ((BinTakeActivity)getActivity()).editByPluFragment = editByPluFragment;
                        }

                    } else {
                        // On failure the message, from the server or set locally, is shown. Focus
                        // returns to the box for the mode used, so the user can scan again.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        if (BinTakeType == BY_BIN)
                            ControlUtil.editTextGetFocus(txtBin);
                        else
                            ControlUtil.editTextGetFocus(txtPlu);
                    }
                }
            } catch (Exception e) {
                // Parse errors after success show the exception message; the finally block still
                // runs.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path through onPostExecute, including the detached and error
                // cases.
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the default store and warehouse for the logged-in user, posting charset, orgId,
     * locId and userId to the getDefaultWH endpoint. The result is shaped like the bin take
     * request's.
     */
    private class GetDefaultWhAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String orgId;
        private final String locId;

        // constructor
        private GetDefaultWhAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        // do in background
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                // initial variables
                String json = "";
                final String url = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                // post data to url and get json string with return data
                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                postData.put("data", data);
                json = HttpClient.invoke(url, postData.toString());

                if (json != null && !"".equals(json)) {


                    // get json object
                    JSONObject jsonObject = new JSONObject(json);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    // return object
                    EpbReturnObject returnObj = new EpbReturnObject();
                    returnObj.status = status;
                    returnObj.message = message;
                    returnObj.object = jsonObject;

                    return returnObj;
                } else {
                    // return error object
                    EpbReturnObject errObj = new EpbReturnObject();
                    errObj.status = "F";
                    errObj.message = getString(R.string.string_message_no_return_network);
                    return errObj;
                }

            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject errObj = new EpbReturnObject();
                errObj.status = "F";
                errObj.message = message;
                return errObj;
            }
        }

        // pre execute
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        // post execute
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {

                ProgressDialogUtil.dismissProgressDialog();
                // Stops quietly when the fragment is detached, so the fields and bDefault stay
                // unset and the lookup runs again on the next onCreateView.
                if (getActivity() == null) return;

                if ("S".equals(result.status)) {
                    JSONObject jObject = (JSONObject) result.object;
                    JSONObject jsonData = jObject.getJSONObject("data");
                    sSTORE_ID = jsonData.optString("STORE_ID", "");
                    sSTORE_NAME = jsonData.optString("STORE_NAME", "");
                    // optString returns "" for an absent key, so a reply without WH_ID sends an
                    // empty WH_ID with later bin takes.
                    sWH_ID = jsonData.optString("WH_ID", "");
                    sWH_NAME = jsonData.optString("WH_NAME", "");
                    // Set only on success, so a failed or interrupted lookup is retried when the
                    // view is rebuilt.
                    bDefault = true;
                } else {
                    // Without a default warehouse the screen does not continue: the message is
                    // shown and the activity closes.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Fragment-level editor listener that consumes only the Done action; the boxes in onCreateView
     * use their own anonymous listeners.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }

    /**
     * Reads one application setting through the generic getData endpoint by sending a SQL query as
     * text in data.sql.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String orgId;
        private final String locId;
        private final String appCode;


        // constructor
        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        // do in background
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                // initial variables
                String json = "";
                final String url = epbApplication.m_epbSetting.m_url + "getData";

                // Each single quote in the organisation, location and app code is doubled, so each
                // value stays inside its SQL string literal; an org ID of O'K is sent as 'O''K'.
                // The setting name is fixed.
                String epbSql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','"  + locId.replaceAll("'", "''") + "','"  + appCode.replaceAll("'", "''") + "','ORI_IN_DATE_FLG') as ORI_IN_DATE_FLG from dual";

                // post data to url and get json string with return data
                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("sql", epbSql);

                postData.put("data", data);
                json = HttpClient.invoke(url, postData.toString());

                if (json != null && !"".equals(json)) {


                    // get json object
                    JSONObject jsonObject = new JSONObject(json);
                    // The same status and message handling as the other two tasks; any thrown
                    // error becomes an "F" result.
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    // return object
                    EpbReturnObject returnObj = new EpbReturnObject();
                    returnObj.status = status;
                    returnObj.message = message;
                    returnObj.object = jsonObject;

                    return returnObj;
                } else {
                    // return error object
                    EpbReturnObject errObj = new EpbReturnObject();
                    errObj.status = "F";
                    errObj.message = getString(R.string.string_message_no_return_network);
                    return errObj;
                }

            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject errObj = new EpbReturnObject();
                errObj.status = "F";
                errObj.message = message;
                return errObj;
            }
        }

        // pre execute
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        // post execute
        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {

                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else if ("S".equals(result.status)) {
                    JSONObject jObject = (JSONObject) result.object;
                    JSONObject jsonData = jObject.getJSONObject("data");
                    // Expects data.item as an array of rows. Each row overwrites the flag, so the
                    // last row wins, and a row without the column sets it to "" rather than
                    // keeping "N". An empty array leaves the "N" default.
                    JSONArray jsonArray = jsonData.getJSONArray("item");
                    int n = jsonArray.length();
                    for(int i = 0; i < n; ++i) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        sORI_IN_DATE_FLG = jo.optString("ORI_IN_DATE_FLG", "");
                    }

                    setEnablement(true);
                    // Marked done only after a successful parse, so a failure is never skipped on
                    // a later onCreateView.
                    bInit = true;
                } else {
                    // A failed setting lookup closes the activity, since the edit screens need the
                    // flag.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }

            } catch (Exception e) {
                // Unlike the default-warehouse task, a parse error here also closes the activity.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    private void setEnablement(boolean enablement) {
    }

    /**
     * Required by LovInterface; a list-of-values result changes nothing on this screen.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {

    }
}
