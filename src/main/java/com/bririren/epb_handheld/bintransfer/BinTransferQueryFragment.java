/*
 * Builds the query screen of a bin transfer flow. The user fills in a stock code, a bin code
 * and/or a PLU code and picks a sort order, and the fragment posts these to the server's
 * binTransferQuery endpoint on a background task. When the view is first created,
 * GetDefaultWhAsyncTask loads the user's default store and warehouse into fields, and every later
 * query sends that warehouse id. A successful query with rows is turned into BinTransferItem
 * objects and handed to BinTransferQueryListFragment, which replaces this screen on the back
 * stack. The stock help button swaps in BinTransferFragmentPlu with this fragment as its callback;
 * a code passed to onPluComplete is shown when the view is rebuilt.
 */
package com.bririren.epb_handheld.bintransfer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BinTransferQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface, BinTransferInterface {

    /**
     * Set in onCreateView. Every task reads the server base URL and the logged-in user's org,
     * location and user ids from it, so no task may start before onCreateView has run.
     */
    private EpbApplication epbApplication = null;
    /**
     * Filled by newInstance and also copied into the arguments bundle, so onCreateView can restore
     * it after the fragment is re-created.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Set to true only when GetSettingAsyncTask succeeds.
     */
    private boolean bInit = false;
    /**
     * Becomes true once the default warehouse has loaded. onCreateView runs again each time the
     * user comes back from the help or list screen, and this flag stops it from fetching the
     * warehouse a second time.
     */
    private boolean bDefault = false;

    /**
     * These four stay empty until GetDefaultWhAsyncTask succeeds. sWH_ID is then sent in each
     * query and copied onto each result row.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * Holds the stock code passed to onPluComplete until onCreateView writes it into the stock
     * field; bSHOW_STK_HELP marks that such a pending value exists.
     */
    private String sSTK_ID = "";
    private boolean bSHOW_STK_HELP = false;

    /**
     * Each task is kept in a field so that starting a new one first cancels the previous one,
     * which leaves at most one running per kind.
     */
    private GetDefaultWhAsyncTask getDefaultWhAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay.
     * Values it cannot receive come back through the arguments bundle.
     */
    public BinTransferQueryFragment() {
    }

    /**
     * Only records the code and raises the flag, without touching any view. While the help
     * fragment covers this one, this fragment's view has been replaced, so the text is applied
     * later in onCreateView.
     */
    @Override
    public void onPluComplete(String sTYPE, String sSTK_ID) {
        bSHOW_STK_HELP = true;
        this.sSTK_ID = sSTK_ID;
    }

    /**
     * Writes both codes into the arguments bundle as well as the fields. After a re-creation the
     * fields start empty, and onCreateView reads the values back from the bundle.
     */
    public static BinTransferQueryFragment newInstance(String str_APP_CODE, String str_HH_TYPE) {
        BinTransferQueryFragment fragment = new BinTransferQueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", str_APP_CODE);
        args.putString("HH_TYPE", str_HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = str_APP_CODE;
        fragment.sHH_TYPE = str_HH_TYPE;
        return fragment;
    }

    /**
     * Consumes only the IME Done action; for any other action it returns false, so default
     * handling goes on.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return EditorInfo.IME_ACTION_DONE == actionId;
    }




    /**
     * Binds the three input fields and the buttons. It applies a stock code picked in the help
     * screen and starts the default-warehouse lookup once. It runs again each time this fragment
     * returns from the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        epbApplication = (EpbApplication) getActivity().getApplication();
        // The current field value is the fallback, so a bundle without the key keeps whatever
        // newInstance set.
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);

        View fragmentRootView = inflater.inflate(R.layout.bintransfer_fragment_query, container, false);
        final EditText txtSTK_ID = (EditText)fragmentRootView.findViewById(R.id.txtSTK_ID);
        // Selecting all on focus means the next scan or typed value replaces the old text rather
        // than being appended to it.
        txtSTK_ID.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtSTK_ID);
        txtSTK_ID.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Accepts the soft keyboard's Done or Send action, or the release of a hardware
                // Enter. For IME actions the event can be null, hence the null check before
                // reading its key code.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    // A filled stock field runs the query at once. An empty one moves focus to the
                    // bin field, so repeated Enter presses step from stock to bin to PLU.
                    if (!txtSTK_ID.getText().toString().isEmpty()) {
                        query();
                    }else{
                        EditText txtBinId = (EditText) fragmentRootView.findViewById(R.id.txtBIN_ID);
                        ControlUtil.editTextGetFocus(txtBinId);
                    }
                    // Returning true consumes the action, so the default editor handling does not
                    // also move focus.
                    return true;
                }
                return false;
            }
        });
        // Handles an Enter release that arrives as a raw key event instead of an editor action,
        // and applies the same rule as the editor listener above.
        txtSTK_ID.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!txtSTK_ID.getText().toString().isEmpty()) {
                        query();
                    }else{
                        EditText txtBinId = (EditText) fragmentRootView.findViewById(R.id.txtBIN_ID);
                        ControlUtil.editTextGetFocus(txtBinId);
                    }
                    return true;
                }
                return false;
            }
        });
        // When onPluComplete has stored a code, the text is set through post, which runs after the
        // current view creation has finished. The flag is cleared straight away, so the code is
        // applied only once.
        if(bSHOW_STK_HELP){
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID.setText(sSTK_ID);
                }
            });
            bSHOW_STK_HELP =false;
        }


        final EditText txtBIN_ID = (EditText)fragmentRootView.findViewById(R.id.txtBIN_ID);
        txtBIN_ID.setSelectAllOnFocus(true);
        txtBIN_ID.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Same rule as the stock field. A filled bin runs the query; an empty bin sends
                // focus on to the PLU field.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    if (!txtBIN_ID.getText().toString().isEmpty()) {
                        query();
                    }else{
                        EditText txtPluId = (EditText) fragmentRootView.findViewById(R.id.txtPLU_ID);
                        ControlUtil.editTextGetFocus(txtPluId);
                    }
                    return true;
                }
                return false;
            }
        });
        txtBIN_ID.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!txtBIN_ID.getText().toString().isEmpty()) {
                        query();
                    }else{
                        EditText txtPluId = (EditText) fragmentRootView.findViewById(R.id.txtPLU_ID);
                        ControlUtil.editTextGetFocus(txtPluId);
                    }
                    return true;
                }
                return false;
            }
        });


        final EditText txtPLU_ID = (EditText)fragmentRootView.findViewById(R.id.txtPLU_ID);
        txtPLU_ID.setSelectAllOnFocus(true);
        // The PLU field is the last in the chain, so Enter always runs the query here. query()
        // itself rejects the case where all three fields are blank.
        txtPLU_ID.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    txtPLU_ID.getText().toString();
                    query();
                    return true;
                }
                return false;
            }
        });
        txtPLU_ID.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    txtPLU_ID.getText().toString();
                    query();
                    return true;
                }
                return false;
            }
        });

        ((Button) fragmentRootView.findViewById(R.id.btnHelpStk)).setOnClickListener(this);
        ((Button) fragmentRootView.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button) fragmentRootView.findViewById(R.id.btnBack)).setOnClickListener(this);

        // Runs only until the warehouse has loaded once. If it fails, bDefault stays false and the
        // next onCreateView tries again.
        if (!bDefault) {
            if (getDefaultWhAsyncTask != null) {
                getDefaultWhAsyncTask.cancel(true);
            }
            getDefaultWhAsyncTask = new GetDefaultWhAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultWhAsyncTask.execute();
        }

        return fragmentRootView;
    }

    /**
     * Sends each of the three buttons to its handler by view id; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuery: {
                query();
                break;
            }
            case R.id.btnHelpStk:{
                helpStk();
                break;
            }
            case R.id.btnBack:{
                back();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaces the whole container with the stock lookup and adds it to the back stack. Back (or a
     * pop) then rebuilds this fragment's view, and that is when a stock code given to
     * onPluComplete reaches the field.
     */
    private void helpStk() {
        Fragment fragment = BinTransferFragmentPlu.newInstance(this, "STK");
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.binTransferActivityRelativeLayout, fragment, "binTransferFragmentPlu");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * No list-of-values result is used on this screen, so nothing is stored or changed.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
    }

    /**
     * Finishes the hosting activity rather than popping the back stack, so the whole bin transfer
     * flow closes.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the fields through the activity's view tree, so the fragment's view must be attached.
     * Values are trimmed first; for example "  A01 " is sent as "A01", and a field of only spaces
     * counts as empty.
     */
    private void query() {
        EditText txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
        String sSTK_ID = txtSTK_ID.getText().toString().trim();
        String sBIN_ID = ((EditText)getActivity().findViewById(R.id.txtBIN_ID)).getText().toString().trim();
        String sPLU_ID = ((EditText)getActivity().findViewById(R.id.txtPLU_ID)).getText().toString().trim();

        // At least one of the three values is required. If all are blank, the user gets a toast
        // and focus returns to the stock field, and no request is made.
        if("".equals(sBIN_ID)&&"".equals(sPLU_ID)&&"".equals(sSTK_ID)){
            String message = getString(R.string.string_message_input_value);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_ID);
            return;
        }

        // The sort defaults to BIN_ID and switches to STK_ID only when the stock-order radio
        // button is checked.
        String sSORT_TYPE = "BIN_ID";
        if(((RadioButton)getActivity().findViewById(R.id.rdbOrderStkId)).isChecked()){
            sSORT_TYPE = "STK_ID";
        }

        // Cancelling with interruption lets the newest search win when Enter is pressed again
        // before the last reply has arrived.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sBIN_ID,sPLU_ID,sSTK_ID,sSORT_TYPE);
        queryAsyncTask.execute();

    }

    private void setEnablement(boolean enable){
    }


    /**
     * Takes the search values captured on the UI thread at creation and runs one binTransferQuery
     * request. On success it opens the result list.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String binId;
        private final String pluId;
        private final String stkId;
        private final String sSORT_TYPE;

        private QueryAsyncTask(String binId, String pluId,String stkId,String sSORT_TYPE) {
            this.binId = binId;
            this.pluId = pluId;
            this.stkId = stkId;
            this.sSORT_TYPE = sSORT_TYPE;
        }

        /**
         * Posts {"data":{ORG_ID, WH_ID, BIN_ID, PLU_ID, STK_ID, SORT_TYPE}} and wraps the reply in
         * an EpbReturnObject. An empty reply or any Throwable becomes status "F" with a message,
         * so onPostExecute always receives a non-null result.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;
            try {
                String urlString = epbApplication.m_epbSetting.m_url + "binTransferQuery";
                JSONObject data = new JSONObject();
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("WH_ID", sWH_ID);
                data.put("BIN_ID", binId);
                data.put("PLU_ID", pluId);
                data.put("STK_ID", stkId);
                data.put("SORT_TYPE", sSORT_TYPE);

                JSONObject postData = new JSONObject();
                postData.put("data", data);
                String returnString = HttpClient.invoke(urlString, postData.toString());
                if (returnString == null || "".equals(returnString)) {
                    result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject jsonObject = new JSONObject(returnString);
                    // The parsed JSON is kept in result.object so onPostExecute can read data.item
                    // from it. getString throws if status or message is missing, and that ends in
                    // the Throwable branch.
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String msg = EpbFunction.getString(jsonObject.getString("message"));
                    result = new EpbReturnObject();
                    result.status = status;
                    result.message = msg;
                    result.object = jsonObject;
                }

            } catch (Throwable e) {
                String message = e.getMessage();
                result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
            }

            return result;
        }

        /**
         * Runs on the UI thread before the background work starts, so the progress dialog is
         * visible during the request.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // The fragment may have been detached while the request was running; with no
                // activity there is no screen to update, so the reply is dropped.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("P".equals(result.status)) {
                    String message = getString(R.string.string_message_no_find_stock);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtSTK_ID));
                }else if(!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtSTK_ID));
                } else {
                    // getJSONObject and getJSONArray throw if data or item is missing. The catch
                    // below then turns that into a toast and does not open the list.
                    JSONArray jsonArray = ((JSONObject) result.object).getJSONObject("data").getJSONArray("item");
                    if(jsonArray.length()<1){
                        String message = getString(R.string.string_message_no_data);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtSTK_ID));

                    }else{
                        List<BinTransferItem> ViList = new ArrayList<BinTransferItem>();
                        for (int i = 0, length = jsonArray.length(); i < length; i++) {
                            JSONObject jobj = jsonArray.getJSONObject(i);
                            BinTransferItem vi = new BinTransferItem();
                            // The warehouse id comes from this fragment's default warehouse, not
                            // from the row, so every item carries the same sWH_ID.
                            vi.WH_ID = sWH_ID;
                            vi.PLU_ID = jobj.optString("PLU_ID", "");
                            vi.STK_ID = jobj.optString("STK_ID", "");
                            vi.NAME = jobj.optString("NAME", "");
                            vi.WHBIN_ID = jobj.optString("WHBIN_ID", "");
                            // The quantity is parsed from its string form with a default of "0".
                            // For example, "12.50" keeps its scale of two, while a non-numeric
                            // value throws and aborts the whole list.
                            vi.STK_QTY = new BigDecimal(jobj.optString("STK_QTY", "0"));

                            vi.UOM_ID = jobj.optString("UOM_ID", "");
                            vi.UOM_ID_NAME = jobj.optString("UOM_ID_NAME", "");
                            vi.CAT1_NAME = jobj.optString("CAT1_NAME", "");
                            vi.WARRANTY_DURATION = jobj.optString("WARRANTY_DURATION", "");
                            vi.ORI_IN_DATE = jobj.optString("ORI_IN_DATE", "");

                            // "*" stands for an unset attribute and is shown as empty
                            vi.STKATTR1 = jobj.optString("STKATTR1", "");
                            if ("*".equals(vi.STKATTR1)) {
                                vi.STKATTR1 = "";
                            }
                            vi.STKATTR2 = jobj.optString("STKATTR2", "");
                            if ("*".equals(vi.STKATTR2)) {
                                vi.STKATTR2 = "";
                            }
                            vi.STKATTR3 = jobj.optString("STKATTR3", "");
                            if ("*".equals(vi.STKATTR3)) {
                                vi.STKATTR3 = "";
                            }
                            vi.STKATTR4 = jobj.optString("STKATTR4", "");
                            if ("*".equals(vi.STKATTR4)) {
                                vi.STKATTR4 = "";
                            }
                            vi.STKATTR5 = jobj.optString("STKATTR5", "");
                            if ("*".equals(vi.STKATTR5)) {
                                vi.STKATTR5 = "";
                            }
                            vi.BATCH_ID1 = jobj.optString("BATCH_ID1", "");
                            if ("*".equals(vi.BATCH_ID1)) {
                                vi.BATCH_ID1 = "";
                            }
                            vi.BATCH_ID2 = jobj.optString("BATCH_ID2", "");
                            if ("*".equals(vi.BATCH_ID2)) {
                                vi.BATCH_ID2 = "";
                            }
                            vi.BATCH_ID3 = jobj.optString("BATCH_ID3", "");
                            if ("*".equals(vi.BATCH_ID3)) {
                                vi.BATCH_ID3 = "";
                            }
                            vi.BATCH_ID4 = jobj.optString("BATCH_ID4", "");
                            if ("*".equals(vi.BATCH_ID4)) {
                                vi.BATCH_ID4 = "";
                            }
                            vi.SRN_ID = jobj.optString("SRN_ID", "");
                            if ("*".equals(vi.SRN_ID)) {
                                vi.SRN_ID = "";
                            }

                            ViList.add(vi);
                        }

                        // Only the PLU field is cleared before leaving. Stock and bin stay filled,
                        // so Back returns to the same search with the PLU ready for a new scan.
                        EditText txt_PLU_ID = (EditText)getActivity().findViewById(R.id.txtPLU_ID);
                        txt_PLU_ID.setText("");
                        // The built list and the application object are passed to the list
                        // fragment. Adding the transaction to the back stack lets Back return to
                        // this query screen.
                        BinTransferQueryListFragment nextFrag = BinTransferQueryListFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,ViList);
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.binTransferActivityRelativeLayout, nextFrag, "queryListFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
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

    /**
     * Reads one application string setting for an org, location and app code through the generic
     * getData endpoint, which runs a SQL string on the server.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId, String locId,String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;
            try {
                String urlString = epbApplication.m_epbSetting.m_url + "getData";
                // Each single quote in a value is doubled so it stays inside its SQL string
                // literal; for example O'K is sent as 'O''K'.
                String sqlString = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "'," + "'XXXXXX"+"'"+") as XXXXXX from dual";

                JSONObject d = new JSONObject();
                d.put("sql", sqlString);
                JSONObject postData = new JSONObject();
                postData.put("data", d);
                String returnString = HttpClient.invoke(urlString, postData.toString());
                if (returnString == null || "".equals(returnString)) {
                    result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject jsonObject = new JSONObject(returnString);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String msg = EpbFunction.getString(jsonObject.getString("message"));
                    result = new EpbReturnObject();
                    result.status = status;
                    result.message = msg;
                    result.object = jsonObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // Any failure closes the activity, so the screen cannot be used without this
                // setting.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else {
                    final JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    JSONArray jsonArray = jsonObject.getJSONArray("item");
                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                    }

                    setEnablement(true);
                    // bInit is set only on this success path, after the reply has been read
                    // without error.
                    bInit = true;
                }
            } catch (Exception e) {
                // A parse error also closes the activity, as in the failure branch above.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Loads the default store and warehouse for the logged-in user; its result supplies the WH_ID
     * that every query needs.
     */
    private class GetDefaultWhAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultWhAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;
            try {
                // The request body takes org, location and user ids straight from the
                // application's user object, not from the values passed to the constructor.
                String urlString = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                JSONObject d = new JSONObject();
                d.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                d.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                d.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                JSONObject postData = new JSONObject();
                postData.put("data", d);
                String returnString = HttpClient.invoke(urlString, postData.toString());
                if (returnString == null || "".equals(returnString)) {
                    result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject jsonObject = new JSONObject(returnString);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String msg = EpbFunction.getString(jsonObject.getString("message"));
                    result = new EpbReturnObject();
                    result.status = status;
                    result.message = msg;
                    result.object = jsonObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // With no activity left there is nothing to update or finish, so the reply is
                // dropped without a log line.
                if (getActivity() == null) {
                    return;
                }
                // A failure status closes the activity, because no query can run without a
                // warehouse.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else {
                    final JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    // Missing keys fall back to empty strings, so these fields never become null.
                    sSTORE_ID = jsonObject.optString("STORE_ID", "");
                    sSTORE_NAME = jsonObject.optString("STORE_NAME", "");
                    sWH_ID = jsonObject.optString("WH_ID", "");
                    sWH_NAME = jsonObject.optString("WH_NAME", "");
                    // From now on onCreateView skips the lookup, and the loaded values last as
                    // long as this fragment instance.
                    bDefault = true;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
