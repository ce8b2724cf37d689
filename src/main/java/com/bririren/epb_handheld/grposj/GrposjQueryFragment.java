/*
 * Provides a search screen that finds documents in the POMAS table and opens one of them for
 * editing. onCreateView wires up a document-id field, a date range that defaults to the last two
 * weeks, and a supplier field whose name is looked up on the server. It also runs a one-time
 * settings fetch that sets bSHELFLIFE. Each server call is an AsyncTask: it posts either a SQL
 * string or an import request as JSON to the URL in the application settings and wraps the reply
 * in an EpbReturnObject. On the UI thread the task then shows an error, or replaces
 * grposjActivityRelativeLayout with a list or edit fragment on the back stack. While a task runs,
 * a progress dialog is shown and the inputs are disabled through setEnablement.
 */
package com.bririren.epb_handheld.grposj;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the date, supplier, query and back buttons, and as the
 * LovInterface callback for the supplier list of values. All task fields and cached values live
 * here, so every inner task reads and writes this fragment's state.
 */
public class GrposjQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Both are assigned only by newInstance and not from the arguments bundle. A fragment created
     * through the empty constructor therefore starts with both set to empty strings, and sAPP_CODE
     * is what GetSettingAsyncTask receives as appCode.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * These cache the supplier field contents while this fragment's view is destroyed. onClick
     * copies the views into them, onLovComplete overwrites them with a chosen supplier, and
     * onCreateView posts them back into the views.
     */
    private String suppId = "";
    private String suppName = "";

    private EpbApplication epbApplication;
    /**
     * Becomes true only after GetSettingAsyncTask succeeds. From then on, recreating the view
     * after a back-stack return does not fetch the setting again.
     */
    private boolean bInit = false;
    /**
     * Stays false until the settings reply carries SHELFLIFE exactly "Y". It is handed to the list
     * fragment and to GrposjEditFragment when they are created.
     */
    private boolean bSHELFLIFE = false;
    /**
     * Each field holds the last task started for its kind of request, so that a new request of the
     * same kind can cancel the previous one first. A task cancelled this way does not reach
     * onPostExecute, so its late reply never navigates or shows a dialog.
     */
    private FindAsyncTask findSuppAsyncTask = null;
    private FindAsyncTask findPurTypeAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private FindPOSOAsyncTask findPOSOAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * Only lovType "SUPP" is handled, and every other type is ignored. The values go into the
     * fields rather than the views because this view is replaced while the list of values is
     * shown, and onCreateView writes them back when the user returns.
     */
    @Override
    public void onLovComplete(
            String lovKey,String lovType,String id,String value,String value2,String value3,String value4) {

        if("SUPP".equals(lovType)) {
            suppId = id;
            suppName = value;
        }
    }

    /**
     * The bundle attached here is empty. The code and type are set directly on the instance, so
     * they exist only as long as this object does.
     */
    public static GrposjQueryFragment newInstance(
            String APP_CODE, String type) {

        GrposjQueryFragment fragment = new GrposjQueryFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = type;

        return fragment;
    }

    public GrposjQueryFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout, attaches all listeners, restores the cached supplier values, and starts
     * the settings fetch on the first creation only. The view is rebuilt each time the fragment
     * comes back from the back stack, so everything here must be repeatable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Every task reads the server URL, the charset and the current user from this object. It
        // must be set before any task starts, and that holds because all tasks are started from
        // this view or from a task's callback.
        epbApplication = (EpbApplication)getActivity().getApplication();

        View view = inflater.inflate(R.layout.grposj_fragment_query, container, false);

        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);
        // Handles soft-keyboard Send or Done, or an Enter key-up delivered as an editor action.
        // Empty text starts no lookup but the event is still consumed. The lookup always passes
        // "PON" as the app code.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))) {

                    String docId =  txtDOC_ID.getText().toString();

                    if(!docId.isEmpty()) {
                        findByPOSODocId("PON",docId);
                    }

                    return true;
                }

                return false;
            }
        });

        // Catches Enter when it arrives as a raw key event instead of an editor action. If both
        // listeners fire for the same Enter, the second findByPOSODocId call cancels the first
        // task, so only one reply is handled.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {

                    String docId = txtDOC_ID.getText().toString();

                    if (!docId.isEmpty()) {
                        findByPOSODocId("PON", docId);
                    }

                    return true;
                }

                return false;
            }
        });

        EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // The date fields are locked. Their text changes only through the date pickers or the
        // defaults set just below.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // query() embeds these texts in to_date(..., 'YYYY-MM-DD'). Whatever EpbFunction produces
        // here and in the pickers therefore has to follow that pattern, or the server query fails.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoWeekDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);

        Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        final EditText txtSupp = (EditText) view.findViewById(R.id.txtSupp);
        txtSupp.setSelectAllOnFocus(true);

        final TextView txtSuppName = (TextView) view.findViewById(R.id.txtSuppName);

        // A name lookup runs only when the trimmed id is non-empty and no name is shown yet. An id
        // whose name is already filled in is never looked up twice.
        txtSupp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))) {

                    String id =  txtSupp.getText().toString().trim();
                    String name = txtSuppName.getText().toString();

                    if("".equals(name) && !"".equals(id)) {
                        findSuppName(id);
                    }

                    return true;
                }

                return false;
            }
        });

        // This is the raw-key counterpart of the editor listener above and uses the same
        // empty-name and non-empty-id test.
        txtSupp.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {

                    String id = txtSupp.getText().toString().trim();
                    String name = txtSuppName.getText().toString();

                    if ("".equals(name) && !"".equals(id)) {
                        findSuppName(id);
                    }

                    return true;
                }

                return false;
            }
        });

        // Clears the supplier name whenever the id text changes to something non-empty. This keeps
        // a stale name from sitting beside a new id and lets the empty-name test above trigger a
        // fresh lookup. Example: typing over "S00" to get "S01" clears the name, but deleting
        // every character leaves the old name in place because the new length is 0.
        txtSupp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if(charSequence.length() != 0) {
                    txtSuppName.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Leaving the field also triggers the lookup. An id typed without pressing Enter still
        // gets its name once focus moves on.
        txtSupp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus) {

                    String id = txtSupp.getText().toString().trim();
                    String name = txtSuppName.getText().toString();

                    if ("".equals(name) && !"".equals(id)) {
                        findSuppName(id);
                    }
                }
            }
        });

        Button btnSupp = (Button) view.findViewById(R.id.btnSupp);
        btnSupp.setOnClickListener(this);

        // Posting runs after onCreateView returns and after the views restore their own saved
        // state, so the cached values win. Order matters here: setting txtSupp fires the
        // TextWatcher, which clears the name. The name post below is queued afterwards, so it puts
        // suppName back.
        txtSupp.post(new Runnable() {
            @Override
            public void run() {
                txtSupp.setText(suppId);
            }
        });

        txtSuppName.post(new Runnable() {
            @Override
            public void run() {
                txtSuppName.setText(suppName);
            }
        });

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);


        // The setting is fetched only until one fetch succeeds. A running fetch from an earlier
        // view is cancelled so that only one reply sets bSHELFLIFE.
        if(!bInit) {

            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }

            getSettingAsyncTask = new GetSettingAsyncTask(
                    epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId,
                    sAPP_CODE);

            getSettingAsyncTask.execute();
        }

        return view;
    }

    /**
     * Before any action, the current supplier id and name are copied into the fields. They then
     * survive when the list of values or a result list replaces this view and onCreateView later
     * restores them.
     */
    @Override
    public void onClick(View view) {

        EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
        TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);

        suppId = txtSupp.getText().toString();
        suppName = txtSuppName.getText().toString();

        switch(view.getId()) {
            case R.id.btnDOC_DATE_FROM:
                setDocDateFrom();
                break;
            case R.id.btnDOC_DATE_TO:
                setDocDateTo();
                break;
            case R.id.btnSupp :

                // The list of values reports back through onLovComplete on this fragment. It is
                // added to the back stack, so Back returns here and the view is rebuilt with the
                // chosen supplier.
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "SUPP", "SUPP", "");

                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, lovFragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                break;
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    /**
     * The picker always opens on today's date, not on the date already in the field.
     * Calendar.MONTH and monthOfYear are both 0-based, hence the + 1. Example: picking the 5th of
     * March gives monthOfYear 2, and getDateStr receives (year, 3, 5).
     */
    private void setDocDateFrom() {

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(
                            DatePicker view,
                            int year,
                            int monthOfYear,
                            int dayOfMonth) {

                        String date = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);

                        ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).setText(date);
                    }
                },
                year,
                month,
                day
        );

        datePickerDialog.show();
    }

    /**
     * Works the same way as setDocDateFrom but writes txtDOC_DATE_TO. Nothing checks that the end
     * date is on or after the start date, and a reversed range simply matches no rows.
     */
    private void setDocDateTo() {

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(
                            DatePicker view,
                            int year,
                            int monthOfYear,
                            int dayOfMonth) {

                        String date = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);

                        ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).setText(date);
                    }
                },
                year,
                month,
                day
        );

        datePickerDialog.show();
    }

    /**
     * This finishes the hosting activity as a whole rather than popping one fragment off the back
     * stack.
     */
    private void back() {

        getActivity().finish();
    }

    /**
     * Reads the four filter fields at the moment of the click. An empty text makes QueryAsyncTask
     * skip that filter, so blank fields widen the search.
     */
    private void query() {

        String suppRef = ((EditText)getActivity().findViewById(R.id.txtSUPP_REF)).getText().toString();
        String suppId = ((EditText)getActivity().findViewById(R.id.txtSupp)).getText().toString();

        String docDateFrom  = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String docDateTo    = ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        queryAsyncTask = new QueryAsyncTask(docDateFrom, docDateTo, suppRef, suppId);
        queryAsyncTask.execute();
    }

    /**
     * Returns quietly when the fragment is detached, or when txtDOC_ID is missing because another
     * fragment's view has replaced this one. The tasks call it from finally blocks that can run in
     * either state. Only the id, supplier, query and back controls are toggled; the date buttons
     * are not touched.
     */
    private void setEnablement(boolean value) {

        if(getActivity() == null) {
            return;
        }

        EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);

        if(txtDOC_ID == null) {
            return;
        }

        txtDOC_ID.setEnabled(value);

        // Once txtDOC_ID is found, the other controls are assumed to be present too, because they
        // come from the same inflated layout.
        EditText txtSUPP   = (EditText)getActivity().findViewById(R.id.txtSupp);
        txtSUPP.setEnabled(value);

        Button btnSupp = (Button)getActivity().findViewById(R.id.btnSupp);
        btnSupp.setEnabled(value);
        Button btnQuery = (Button)getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(value);
        Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(value);
    }

    /**
     * Cancels any supplier lookup still running, so that only the latest id typed can fill in the
     * name.
     */
    private void findSuppName(String id) {

        if(findSuppAsyncTask != null) {
            findSuppAsyncTask.cancel(true);
        }

        findSuppAsyncTask = new FindAsyncTask(id,"SUPP");
        findSuppAsyncTask.execute();
    }

    /**
     * Follows the same pattern as findSuppName with type PURTYPE, and keeps its own task field so
     * it never cancels a supplier lookup.
     */
    private void findPurTypeName(String id) {

        if(findPurTypeAsyncTask != null) {
            findPurTypeAsyncTask.cancel(true);
        }

        findPurTypeAsyncTask = new FindAsyncTask(id,"PURTYPE");
        findPurTypeAsyncTask.execute();
    }

    /**
     * Cancels an earlier document lookup, so that repeated Enter presses or scans produce only one
     * result screen.
     */
    private void findByPOSODocId(String appCode, String docId) {

        if(findPOSOAsyncTask != null) {
            findPOSOAsyncTask.cancel(true);
        }

        findPOSOAsyncTask = new FindPOSOAsyncTask(appCode,docId);
        findPOSOAsyncTask.execute();
    }

    /**
     * Looks up a single NAME for an id. The type string chooses the SQL statement, and only SUPP
     * replies are acted on in onPostExecute.
     */
    private class FindAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        private final String value;
        private final String type;

        private FindAsyncTask(String value,String type) {

            this.value = value;
            this.type  = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;

                // Single quotes in embedded values are doubled so that they stay inside the SQL
                // string literal. Example: the id O'B is sent as 'O''B'. Only suppliers of the
                // user's organisation with STATUS_FLG 'A' match.
                if("SUPP".equals(type)) {
                    sql = "select NAME from supplier"
                            + " where ORG_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "'"
                            + " and STATUS_FLG = 'A'"
                            + " and SUPP_ID = '" + value.replace("'", "''") + "'";
                }else if ("PURTYPE".equals(type)){
                    // Matches rows that have no ORG_ID as well as rows of the user's organisation.
                    sql = "select NAME from PURTYPE"
                            + " where (ORG_ID is null or ORG_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "')"
                            + " and PURTYPE_ID = '"
                            + value.replace("'", "''") + "'";
                }

                // Every getData request uses the same envelope,
                // {"data":{"charset":...,"sql":...}}. The reply is read as status, message and
                // data.item, an array of row objects keyed by column name.
                JSONObject jsData = new JSONObject();

                JSONObject jsParam = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                jsData.put("sql",sql);

                jsParam.put("data",jsData);

                String jsonData = jsParam.toString();

                String retJSONStr = HttpClient.invoke(url,jsonData);

                JSONObject jsRet = new JSONObject(retJSONStr);

                // getString throws if status or message is missing from the reply. That lands in
                // the catch below, so a malformed reply also ends as status "F".
                String status    = EpbFunction.getString(jsRet.getString("status"));
                String message   = EpbFunction.getString(jsRet.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsRet;

                return epbReturnObject;
            }catch (Throwable e) {

                // Any failure in the background becomes status "F" carrying the exception message,
                // which may be null. onPostExecute therefore always receives an object and never
                // an exception.
                String strErrMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                epbReturnObject.status = "F";
                epbReturnObject.message = strErrMessage;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, blocking further input until onPostExecute
            // re-enables it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // getActivity() is null when the fragment was detached while the request ran. The
                // reply is then only logged, and the finally block's setEnablement returns early
                // on its own.
                if (getActivity() == null) {

                    Log.d(getClass().getName(), "context has been destroyed");
                } else {


                    String title     = getString(R.string.string_information);
                    String strOk     = getString(R.string.string_ok);

                    // Replies for other types are not shown. Only the progress dialog and the
                    // enablement are reset for them.
                    if("SUPP".equals(type)) {

                        final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);

                        // The dialog cannot be dismissed without OK. OK puts focus back in the
                        // supplier field so the id can be corrected.
                        if (!"S".equals(epbReturnObject.status)) {

                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(title)
                                    .setMessage(epbReturnObject.message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(
                                            strOk,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialogInterface,
                                                        int i) {

                                                    ControlUtil.editTextGetFocus(txtSupp);
                                                }
                                            })
                                    .create();
                            dialog.show();

                        } else {

                            JSONObject jsRet = (JSONObject) epbReturnObject.object;

                            JSONObject jsData = jsRet.getJSONObject("data");

                            JSONArray jaItem = jsData.getJSONArray("item");

                            // Only the first row's NAME is used and any further rows are ignored.
                            // An empty result shows the "no supplier" dialog instead.
                            if(jaItem.length() >= 1) {

                                JSONObject jsItemData = jaItem.getJSONObject(0);

                                String name = jsItemData.optString("NAME", "");

                                TextView txtSuppName = (TextView)getActivity().findViewById(R.id.txtSuppName);

                                // The view is looked up again, and the null check covers the case
                                // where this fragment's view has been replaced while the request
                                // ran.
                                if (txtSuppName != null) {
                                    txtSuppName.setText(name);
                                }

                            }else {

                                String strErrorMsg   = getString(R.string.string_message_find_no_supplier);

                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setCancelable(false)
                                        .setTitle(title)
                                        .setMessage(strErrorMsg)
                                        .setIcon(R.drawable.info)
                                        .setPositiveButton(
                                                strOk,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialogInterface,
                                                            int i) {

                                                        ControlUtil.editTextGetFocus(txtSupp);
                                                    }
                                                })
                                        .create();
                                dialog.show();

                            }
                        }
                    }

                }
            } catch (Exception e) {

                // Catches JSON structure errors such as a missing data or item key, and shows
                // their message.
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {

                // Runs on every path through onPostExecute, including the detached case, so the
                // controls never stay disabled after a reply.
                setEnablement(true);
            }
        }
    }

    /**
     * Runs the filtered search behind the Query button and always shows the matches in
     * GrposjQueryListFragment, even when there is only one.
     */
    private class QueryAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        private final String docDateFrom;
        private final String docDateTo;
        private final String suppRef;
        private final String suppId;

        private QueryAsyncTask(
                String docDateFrom,
                String docDateTo,
                String suppRef,
                String suppId) {

            this.suppRef = suppRef;
            this.suppId  = suppId;
            this.docDateFrom = docDateFrom;
            this.docDateTo   = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "getData";
                // The base query is limited to the user's location and STATUS_FLG 'E'. EXPIRED is
                // worked out on the server as 'Y' when purtype_id is 1 and dly_date is before
                // today's date (time removed by trunc), and as 'N' otherwise.
                String sql =  "select"
                        + " REC_KEY,"
                        + "DOC_ID,"
                        + "to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,"
                        + "NAME,"
                        + "SUPP_REF,"
                        + "case when purtype_id = 1 and dly_date < trunc(sysdate) then 'Y' else 'N' end as EXPIRED"
                        + " from POMAS"
                        + " where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'"
                        + " and STATUS_FLG = 'E'";

                // Each filter is appended only when its text is non-empty. Both date bounds are
                // inclusive, so a range whose from and to are the same day returns that day's
                // documents.
                if(!"".equals(docDateFrom)) {
                    sql += " and DOC_DATE >= to_date('" + docDateFrom.replace("'", "''") + "','YYYY-MM-DD')";
                }

                if(!"".equals(docDateTo)) {
                    sql += " and DOC_DATE <= to_date('" + docDateTo.replace("'", "''") + "','YYYY-MM-DD')";
                }

                if(!"".equals(suppRef)) {
                    sql += " and SUPP_REF = '" + suppRef.replace("'", "''") + "'";
                }

                if(!"".equals(suppId)) {
                    sql += " and SUPP_ID = '"  + suppId.replace("'", "''") + "'";
                }

                // Newest DOC_DATE comes first, and documents on the same date are ordered by
                // DOC_ID.
                sql += "order by DOC_DATE desc ,DOC_ID";

                JSONObject jsData = new JSONObject();

                JSONObject jsParam = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                jsData.put("sql",sql);

                jsParam.put("data",jsData);

                String jsonData = jsParam.toString();

                String retJSONStr = HttpClient.invoke(url,jsonData);

                // A null or empty reply is reported as status "F" with the network message instead
                // of reaching the JSON parser.
                if (retJSONStr != null && !"".equals(retJSONStr)) {

                    JSONObject jsRet = new JSONObject(retJSONStr);

                    String status = EpbFunction.getString(jsRet.getString("status"));
                    String message = EpbFunction.getString(jsRet.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsRet;

                    return epbReturnObject;
                }else {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }catch (Throwable e) {

                String strErrMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                epbReturnObject.status = "F";
                epbReturnObject.message = strErrMessage;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {

                    Log.d(getClass().getName(), "context has been destroyed");
                } else {

                    // A server-side failure is shown as a toast and the user stays on this screen
                    // with the filters unchanged.
                    if (!"S".equals(epbReturnObject.status)) {

                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    } else {

                        JSONObject jsRet = (JSONObject) epbReturnObject.object;

                        JSONObject jsData = jsRet.getJSONObject("data");

                        JSONArray jaItem = jsData.getJSONArray("item");

                        // Every row is mapped into a GrposjDocumentItem, and missing columns
                        // become empty strings through optString.
                        if(jaItem.length() >= 1) {

                            List<GrposjDocumentItem> grposjDocumentItemList = new ArrayList<GrposjDocumentItem>();

                            int len = jaItem.length();

                            for (int i = 0; i < len; i++) {

                                JSONObject item = jaItem.getJSONObject(i);

                                GrposjDocumentItem documentItem = new GrposjDocumentItem();
                                documentItem.recKey = item.optString("REC_KEY", "");
                                documentItem.docId = item.optString("DOC_ID", "");
                                documentItem.docDate = item.optString("DOC_DATE", "");
                                documentItem.suppRef = item.optString("SUPP_REF", "");
                                documentItem.expired = item.optString("EXPIRED", "");
                                documentItem.name = item.optString("NAME", "");

                                grposjDocumentItemList.add(documentItem);
                            }

                            // The list fragment receives the shelf-life flag as it is at this
                            // moment. It is therefore false if the settings fetch has not
                            // finished.
                            GrposjQueryListFragment grposjQueryListFragment = GrposjQueryListFragment.newInstance(
                                    epbApplication,
                                    grposjDocumentItemList,
                                    bSHELFLIFE);

                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjQueryListFragment, "grposjQueryListFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        }else {

                            // Zero rows only shows a toast, and the filters stay as typed.
                            String errorMessage = getString(R.string.string_message_no_ducument);

                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {

                // The dialog is dismissed again in case the exception came from the first dismiss
                // at the top of the try block.
                ProgressDialogUtil.dismissProgressDialog();   // force dismissProgressDialog

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {

                setEnablement(true);
            }
        }
    }

    /**
     * Looks up documents by exact DOC_ID, started from the id field's Enter handling. One match
     * opens the document directly, and several matches show a list.
     */
    private class FindPOSOAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        private final String appCode;
        private final String docId;

        private FindPOSOAsyncTask(String appCode,String docId) {

            this.appCode = appCode;
            this.docId  = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Uses the same columns and restrictions as QueryAsyncTask, plus an exact DOC_ID
                // match. The appCode field is not part of the statement.
                String sql = "select"
                        + " REC_KEY,"
                        + "DOC_ID,"
                        + "to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,"
                        + "NAME,"
                        + "SUPP_REF,"
                        + "case when purtype_id = 1 and dly_date < trunc(sysdate) then 'Y' else 'N' end as EXPIRED"
                        + " from POMAS"
                        + " where DOC_ID = '" + docId.replace("'", "''") + "'"
                        + " and LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'"
                        + " and STATUS_FLG = 'E'";

                JSONObject jsData = new JSONObject();

                JSONObject jsParam = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                jsData.put("sql", sql);

                jsParam.put("data", jsData);

                String jsonData = jsParam.toString();

                String retJSONStr = HttpClient.invoke(url, jsonData);

                if (retJSONStr != null && !"".equals(retJSONStr)) {

                    JSONObject jsRet = new JSONObject(retJSONStr);

                    String status = EpbFunction.getString(jsRet.getString("status"));
                    String message = EpbFunction.getString(jsRet.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsRet;

                    return epbReturnObject;
                } else {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {

                String strErrMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                epbReturnObject.status = "F";
                epbReturnObject.message = strErrMessage;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {

                    Log.d(getClass().getName(), "context has been destroyed");
                } else {

                    if (!"S".equals(epbReturnObject.status)) {

                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                        // Focus returns to the id field so the next value can be entered straight
                        // away.
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                    } else {

                        JSONObject jsRet = (JSONObject) epbReturnObject.object;

                        JSONObject jsData = jsRet.getJSONObject("data");

                        JSONArray jaItem = jsData.getJSONArray("item");


                        // With no match the method returns early. The finally block still runs and
                        // re-enables the controls.
                        if(jaItem.length() < 1) {

                            String errorMessage =  getString(R.string.string_message_no_ducument);

                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();

                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));

                            return;
                        }

                        ((EditText)getActivity().findViewById(R.id.txtDOC_ID)).setText("");

                        // The id field has just been cleared so the next entry starts empty. This
                        // list is filled only on the multi-row path further down.
                        List<GrposjDocumentItem> grposjDocumentItemList = new ArrayList<GrposjDocumentItem>();


                        // a single match opens the document directly
                        if(jaItem.length() == 1) {

                            // The row is mapped just like in the list path, including EXPIRED. The
                            // return after execute keeps the list path from running as well.
                            JSONObject jsItemData = jaItem.getJSONObject(0);

                            GrposjDocumentItem documentItem = new GrposjDocumentItem();
                            documentItem.recKey = jsItemData.optString("REC_KEY", "");
                            documentItem.docId = jsItemData.optString("DOC_ID", "");
                            documentItem.docDate = jsItemData.optString("DOC_DATE", "");
                            documentItem.suppRef = jsItemData.optString("SUPP_REF", "");
                            documentItem.name = jsItemData.optString("NAME", "");
                            documentItem.expired = jsItemData.optString("EXPIRED", "");

                            if (editStartAsyncTask != null) {
                                editStartAsyncTask.cancel(true);
                            }

                            editStartAsyncTask = new EditStartAsyncTask(documentItem);
                            editStartAsyncTask.execute();

                            return;

                        }

                        // Several rows with the same DOC_ID are shown as a list so the user can
                        // pick one.
                        int len = jaItem.length();

                        for (int i = 0; i < len; i++) {

                            JSONObject item = jaItem.getJSONObject(i);

                            GrposjDocumentItem documentItem = new GrposjDocumentItem();
                            documentItem.recKey = item.optString("REC_KEY", "");
                            documentItem.docId = item.optString("DOC_ID", "");
                            documentItem.docDate = item.optString("DOC_DATE", "");
                            documentItem.suppRef = item.optString("SUPP_REF", "");
                            documentItem.name = item.optString("NAME", "");

                            grposjDocumentItemList.add(documentItem);
                        }

                        GrposjQueryListFragment grposjQueryListFragment = GrposjQueryListFragment.newInstance(
                                epbApplication,
                                grposjDocumentItemList,
                                bSHELFLIFE);

                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Added to the back stack, so Back from the list returns to this search
                        // view.
                        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjQueryListFragment, "queryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    }
                }
            } catch (Exception e) {

                ProgressDialogUtil.dismissProgressDialog();   // force dismissProgressDialog

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {

                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import the chosen source document and then opens the matching edit
     * fragment with the bill it returns.
     */
    private class EditStartAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        private final GrposjDocumentItem documentItem;

        private EditStartAsyncTask(GrposjDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {

                // Posts to importHH7 instead of getData. The request carries fixed appCode and
                // type values, the current user, org and location, the source DOC_ID and REC_KEY,
                // and four empty ref fields.
                String url = epbApplication.m_epbSetting.m_url + "importHH7";

                JSONObject jsData = new JSONObject();
                JSONObject jsParam = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                jsData.put("appCode", "HAGRPOSJ");
                jsData.put("type", "IMPORT_HH7GRPOSJ");
                jsData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsData.put("srcDocId", documentItem.docId);
                jsData.put("srcRecKey", documentItem.recKey);
                jsData.put("ref1", "");
                jsData.put("ref2", "");
                jsData.put("ref3", "");
                jsData.put("ref4", "");

                jsParam.put("data", jsData);

                String jsonData = jsParam.toString();

                String retJSONStr = HttpClient.invoke(url, jsonData);

                // Unlike the other tasks, this one does not check for an empty reply. An empty or
                // malformed reply fails in the JSONObject constructor and is returned from the
                // catch below as status "F".
                JSONObject jsRet = new JSONObject(retJSONStr);

                String status = EpbFunction.getString(jsRet.getString("status"));
                String message = EpbFunction.getString(jsRet.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsRet;

                return epbReturnObject;
            } catch (Throwable e) {

                String strErrMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                epbReturnObject.status = "F";
                epbReturnObject.message = strErrMessage;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {

                    Log.d(getClass().getName(), "context has been destroyed");
                } else {

                    // On failure the user stays on the search view, and the toast carries the
                    // server's message.
                    if (!"S".equals(epbReturnObject.status)) {

                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                    } else {

                        JSONObject jsRet = (JSONObject) epbReturnObject.object;

                        JSONObject jsData = jsRet.getJSONObject("data");

                        // The reply's data.bill object is turned into an HH7_MAS through
                        // HH7_MAS.getBill, and that object then decides which editor opens.
                        JSONObject jsBill = jsData.getJSONObject("bill");

                        HH7_MAS hH7_mas = HH7_MAS.getBill(jsBill);

                        // When sREF1 is "2" or "3", GrposjEdit2Fragment opens without the
                        // shelf-life flag. Any other value, including null, opens
                        // GrposjEditFragment with bSHELFLIFE. Both use the tag "editFragment" and
                        // go on the back stack.
                        if("2".equals(hH7_mas.sREF1) || "3".equals(hH7_mas.sREF1)) {

                            GrposjEdit2Fragment grposjEdit2Fragment = GrposjEdit2Fragment.newInstance(epbApplication, hH7_mas);

                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjEdit2Fragment, "editFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        } else {

                            GrposjEditFragment grposjEditFragment = GrposjEditFragment.newInstance(epbApplication, hH7_mas, bSHELFLIFE);

                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjEditFragment, "editFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                }
            } catch (Exception e) {

                // The dialog is dismissed again in case the exception came from the first dismiss,
                // and the message is then shown as a toast.
                ProgressDialogUtil.dismissProgressDialog();   // force dismissProgressDialog

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {

                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the shelf-life setting for the user's organisation and location once per fragment,
     * and sets bInit when the fetch succeeds.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(
                String orgId,
                String locId,
                String appCode) {

            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "getData";
                // replaceAll treats "'" as a regular expression, but a single quote has no special
                // meaning there and "''" contains no $ or backslash. So it doubles quotes exactly
                // like replace does in the other tasks. The query reads one value from dual.
                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','GRN','SHELFLIFE') as SHELFLIFE from dual";

                JSONObject jsData = new JSONObject();

                JSONObject jsParam = new JSONObject();

                jsData.put("sql",sql);

                jsParam.put("data",jsData);

                String jsonData = jsParam.toString();

                String retJSONStr = HttpClient.invoke(url,jsonData);

                // A null or empty reply becomes status "F", which makes onPostExecute finish the
                // activity.
                if (retJSONStr != null && !"".equals(retJSONStr)) {

                    JSONObject jsRet = new JSONObject(retJSONStr);

                    String status = EpbFunction.getString(jsRet.getString("status"));
                    String message = EpbFunction.getString(jsRet.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsRet;

                    return epbReturnObject;
                }else {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }catch (Throwable e) {

                String strErrMessage = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                epbReturnObject.status = "F";
                epbReturnObject.message = strErrMessage;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // When detached, the method returns without setting bInit, so a later view
                // creation tries the fetch again.
                if (getActivity() == null) {

                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                } else {

                    // A failed fetch closes the whole activity, so the screen is never used
                    // without the setting having been read.
                    if (!"S".equals(epbReturnObject.status)) {

                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    } else {

                        JSONObject jsRet = (JSONObject) epbReturnObject.object;

                        JSONObject jsData = jsRet.getJSONObject("data");

                        JSONArray jaItem = jsData.getJSONArray("item");

                        int len = jaItem.length();

                        // Each row overwrites the flag, so the last row decides. Only the exact
                        // text "Y" sets it true; a missing column defaults to "N", and a value
                        // such as "y" also gives false.
                        for(int i = 0; i < len; i++) {

                            JSONObject item = jaItem.getJSONObject(i);

                            String SHELFLIFE = item.optString("SHELFLIFE","N");

                            if("Y".equals(SHELFLIFE)) {

                                bSHELFLIFE = true;
                            }else {

                                bSHELFLIFE = false;
                            }
                        }

                        // Unlike the other tasks there is no finally block, so controls are
                        // re-enabled only on success. The failure paths finish the activity
                        // instead.
                        setEnablement(true);
                        bInit = true;
                    }
                }
            }catch (Exception e) {

                ProgressDialogUtil.dismissProgressDialog();   // force dismissProgressDialog

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // Any parsing error also closes the activity, just like a failed status does.
                getActivity().finish();
            }
        }
    }

    /**
     * Consumes the IME Done action and returns false for everything else. The text fields in this
     * view use their own anonymous listeners instead of this one.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if(actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }

        return false;
    }


}
