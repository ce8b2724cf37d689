/*
 * Lets a handheld user find approved MLDMAS documents for the logged-in user's location and open
 * one for stock-out work. Two paths exist: the Query button filters by user id and a date range,
 * and entering a document id looks up that exact id. Each path runs an AsyncTask that posts a SQL
 * statement to the server's getData endpoint through HttpClient and wraps the reply in an
 * EpbReturnObject; its onPostExecute then replaces the activity's mlstockoutActivityRelativeLayout
 * container with MlstockoutQueryListFragment. A single doc-id match instead chains into
 * EditStartAsyncTask, which calls importHH7 and opens MlstockoutEditFragment with the returned
 * bill. All tasks read the server URL and user from the shared EpbApplication.
 */
package com.bririren.epb_handheld.mlstockout;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every successful result swaps the host activity's mlstockoutActivityRelativeLayout container to
 * the next screen and pushes this fragment onto the back stack, so Back returns here.
 */
public class MlstockoutQueryFragment extends Fragment
        implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Assigned in onCreateView; every task reads the server base URL (m_epbSetting.m_url) and the
     * logged-in user (m_epbInfo.m_epbUser) from it, so no task may run before the view is created.
     */
    private EpbApplication epbApplication;

    /**
     * Passed through unchanged to the list and edit fragments this screen opens.
     */
    private String sHH_TYPE = "";

    /**
     * Also sent as appCode in the importHH7 request.
     */
    private String sAPP_CODE = "";

    /**
     * Set to true only when GetSettingAsyncTask completes with status "S".
     */
    private boolean bInit = false;

    /**
     * Each task field holds the most recent instance so that starting a new request can cancel the
     * one still running; a cancelled AsyncTask does not call onPostExecute, so a stale reply never
     * navigates.
     */
    private QueryAsyncTask queryAsyncTask = null;

    private FindDocAsyncTask findDocAsyncTask = null;

    private EditStartAsyncTask editStartAsyncTask = null;

    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why
     * newInstance also stores both codes in the arguments bundle.
     */
    public MlstockoutQueryFragment() {
    }

    /**
     * Stores the codes both in the arguments and in the fields; onCreateView reads them back from
     * the arguments, so they survive re-creation where the fields would be lost.
     */
    public static MlstockoutQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        MlstockoutQueryFragment fragment = new MlstockoutQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-read from the arguments on every view creation, overwriting whatever the fields held.
        this.epbApplication = (EpbApplication) getActivity().getApplication();
        this.sAPP_CODE = getArguments().getString("sAPP_CODE");
        this.sHH_TYPE = getArguments().getString("sHH_TYPE");
        View rootView = inflater.inflate(R.layout.mlstockout_fragment_query, container, false);

        //docId
        final EditText txtDOC_ID = (EditText) rootView.findViewById(R.id.txtDOC_ID);
        // Selecting all on focus makes the next typed or scanned id replace the previous text
        // instead of being appended to it.
        txtDOC_ID.setSelectAllOnFocus(true);
        // Soft-keyboard path: Send, Done or an Enter key release starts an exact-id lookup; an
        // empty field still consumes the event but sends no request.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for plain IME actions, so it is checked before reading the key
                // code; accepting only ACTION_UP means one Enter press fires once rather than on
                // both down and up.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()))) {
                    String sDocId = txtDOC_ID.getText().toString();
                    if (!sDocId.isEmpty())
                        findDoc(MlstockoutQueryFragment.this.sAPP_CODE, sDocId);
                    return true;//捕获事件
                }
                return false;
            }
        });
        // Second path for Enter arriving as a raw key event instead of an editor action; if both
        // listeners fire for one press, findDoc cancels the earlier task before starting the next.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {// 回车键
                    String sDocId = txtDOC_ID.getText().toString();
                    if (!sDocId.isEmpty())
                        findDoc(MlstockoutQueryFragment.this.sAPP_CODE, sDocId);
                    return true;//捕获事件
                }
                return false;
            }
        });

        //docDate
        EditText txtDOC_DATE_FROM = (EditText) rootView.findViewById(R.id.txtDOC_DATE_FROM);
        // The date fields cannot be typed into; they change only through the date buttons, and the
        // query parses them with 'YYYY-MM-DD', so their text must come from EpbFunction's date
        // helpers.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        EditText txtDOC_DATE_TO = (EditText) rootView.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // Default range runs from EpbFunction.getTwoMonthDateStr() up to today's date.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());
        Button btnDOC_DATE_FROM = (Button) rootView.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);
        Button btnDOC_DATE_TO = (Button) rootView.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        Button btnQuery = (Button) rootView.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the four buttons registered in onCreateView reach here.
        switch (v.getId()) {
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
            case R.id.btnDOC_DATE_FROM:
                setDocDateFrom();
                break;
            case R.id.btnDOC_DATE_TO:
                setDocDateTo();
                break;
        }
    }


    /**
     * The dialog always opens on today's date, not on the date already shown in the field.
     */
    private void setDocDateFrom() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Calendar and DatePicker months are zero-based, so one is added before
                        // formatting: picking March delivers month 2, which is passed as 3.
                        String sDate = EpbFunction.getDateStr(year, month + 1, dayOfMonth);
                        // Looked up through the activity at callback time rather than captured, so
                        // the callback reads whichever view is showing when the date is set.
                        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                        txtDOC_DATE_FROM.setText(sDate);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same as setDocDateFrom but writes the upper bound of the range.
     */
    private void setDocDateTo() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String sDate = EpbFunction.getDateStr(year, month + 1, dayOfMonth);
                        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                        txtDOC_DATE_TO.setText(sDate);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Finishes the whole host activity rather than popping a fragment, so the query screen's Back
     * leaves the module.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the filter fields through the activity's view tree on the UI thread and hands plain
     * strings to the task, so the background thread never touches views.
     */
    private void query() {
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        String sDOC_ID = txtDOC_ID.getText().toString();
        EditText txtUSER_ID = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        String sUSER_ID = txtUSER_ID.getText().toString();
        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String sDOC_DATE_FROM = txtDOC_DATE_FROM.getText().toString();
        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String sDOC_DATE_TO = txtDOC_DATE_TO.getText().toString();
        //查詢
        if (null != queryAsyncTask) queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sDOC_ID, sUSER_ID, sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Runs the filtered query; inputs are fixed at construction and sql is kept after
     * doInBackground so onPostExecute can hand the exact statement to MlstockoutQueryListFragment.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;
        private String sql;

        private QueryAsyncTask(
                String sHH_TYPE,
                String sAPP_CODE,
                String sDOC_ID,
                String sUSER_ID,
                String sDOC_DATE_FROM,
                String sDOC_DATE_TO) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sDOC_ID = sDOC_ID;
            this.sUSER_ID = sUSER_ID;
            this.sDOC_DATE_FROM = sDOC_DATE_FROM;
            this.sDOC_DATE_TO = sDOC_DATE_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                // Server base URL plus the "getData" endpoint name; the server executes the SQL
                // sent in the body.
                String url = MlstockoutQueryFragment.this.epbApplication.m_epbSetting.m_url + "getData";

                // Always restricts to STATUS_FLG 'A' and the user's LOC_ID; single quotes in
                // embedded values are doubled to stay inside the SQL literal, e.g. a location A'B
                // becomes 'A''B'.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE"
                        + " from MLDMAS where STATUS_FLG = 'A'"
                        + " and LOC_ID = '" + MlstockoutQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'";
                // An empty filter field adds no condition, so clearing both dates lists every date
                // for the location.
                if (!"".equals(sUSER_ID))
                    sql += " and USER_ID = '" + sUSER_ID.replace("'", "''") + "'";
                if (!"".equals(sDOC_DATE_FROM))
                    sql += " and DOC_DATE >= to_date('" + sDOC_DATE_FROM.replace("'", "''") + "','YYYY-MM-DD')";
                if (!"".equals(sDOC_DATE_TO))
                    sql += " and DOC_DATE <= to_date('" + sDOC_DATE_TO.replace("'", "''") + "','YYYY-MM-DD')";

                    sql += "order by DOC_DATE desc ,DOC_ID";
                // Request body shape is {"data":{"sql":"..."}}.
                JSONObject inData = new JSONObject();
                JSONObject object = new JSONObject();
                object.put("sql", sql);
                inData.put("data", object);
                String result = HttpClient.invoke(url, inData.toString());
                // A null or empty reply is reported as status "F" with the no-network message
                // rather than parsed.
                if (result != null && !"".equals(result)) {
                    // getString throws when "status" or "message" is missing; the catch below
                    // turns that into an "F" result carrying the exception text.
                    JSONObject outData = new JSONObject(result);
                    String status = EpbFunction.getString(outData.getString("status"));
                    String message = EpbFunction.getString(outData.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole reply is kept so onPostExecute can read data.item from it.
                    epbReturnObject.object = outData;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = MlstockoutQueryFragment.this.getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                // Catching Throwable means doInBackground always returns a non-null
                // EpbReturnObject, so onPostExecute can read status without a null check.
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the network call; the dialog is dismissed again at the
            // start of onPostExecute.
            ProgressDialogUtil.showProgressDialog(MlstockoutQueryFragment.this.getActivity());
            MlstockoutQueryFragment.this.setEnablement(false);
        }

        /**
         * Runs on the UI thread. The dialog is dismissed before anything else; if the fragment has
         * lost its activity while the request ran, the reply is only logged. Only status "S"
         * counts as success.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (MlstockoutQueryFragment.this.getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        // Rows are expected under data.item; a missing key throws and is reported
                        // by the catch as a toast.
                        JSONArray itemArray = jsonObject.getJSONObject("data").getJSONArray("item");
                        // Zero rows shows the no-document toast; one or more rows always opens the
                        // list, unlike findDoc, which skips the list for a single hit.
                        if (itemArray.length() >= 1) {
                            List<MlstockoutDocumentItem> documentItemArrayList = new ArrayList<MlstockoutDocumentItem>();
                            int itemArrayLength = itemArray.length();
                            for (int i = 0; i < itemArrayLength; i++) {
                                JSONObject item = itemArray.getJSONObject(i);
                                // Each JSON row is mapped through
                                // MlstockoutDocumentItem.getDocumentItem in server order.
                                MlstockoutDocumentItem documentItem = MlstockoutDocumentItem.getDocumentItem(item);
                                documentItemArrayList.add(documentItem);
                            }

                            // Uses the task's own copies of the codes and the stored sql, so the
                            // list receives exactly what produced these rows.
                            Fragment fragment = MlstockoutQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, MlstockoutQueryFragment.this.epbApplication, documentItemArrayList, sql);
                            FragmentManager fragmentManager = MlstockoutQueryFragment.this.getActivity().getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();

                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            // The tag "queryListFragment" lets other code find the list by tag;
                            // addToBackStack makes Back return to this query screen.
                            transaction.replace(R.id.mlstockoutActivityRelativeLayout, fragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();

                        } else {
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(MlstockoutQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(MlstockoutQueryFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) MlstockoutQueryFragment.this.getActivity().findViewById(R.id.txtDept));
                    }
                }
            } catch (Exception e) {
                // Dismissed again here because the exception may have been thrown before the
                // dismiss at the top of the try ran.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(MlstockoutQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                MlstockoutQueryFragment.this.setEnablement(true);
            }
        }
    }


    /**
     * Cancels any previous lookup so a second Enter does not leave two lookups racing to navigate.
     */
    private void findDoc(String sAPP_CODE, String sDOC_ID) {
        if (null != findDocAsyncTask) findDocAsyncTask.cancel(true);
        findDocAsyncTask = new FindDocAsyncTask(sAPP_CODE, sDOC_ID);
        findDocAsyncTask.execute();
    }

    /**
     * Looks up one document id under the same STATUS_FLG and LOC_ID rules as the filtered query,
     * then opens the editor directly on a single match.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String appCode;
        private final String docId;
        private String sql;

        private FindDocAsyncTask(String sAPP_CODE, String sDOC_ID) {
            this.appCode = sAPP_CODE;
            this.docId = sDOC_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                String url = MlstockoutQueryFragment.this.epbApplication.m_epbSetting.m_url + "getData";
                // Exact DOC_ID match, with quotes doubled the same way as the location; the date
                // and user filters do not apply here.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE"
                        + " from MLDMAS where DOC_ID = '" + docId.replace("'", "''") + "' and STATUS_FLG = 'A'"
                        + " and LOC_ID = '" + MlstockoutQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'";

                JSONObject inData = new JSONObject();
                JSONObject object = new JSONObject();
                object.put("sql", sql);
                inData.put("data", object);
                // Same request and reply handling as QueryAsyncTask: empty reply or any thrown
                // error becomes an "F" result.
                String result = HttpClient.invoke(url, inData.toString());
                if (result != null && !"".equals(result)) {
                    JSONObject outData = new JSONObject(result);
                    String status = EpbFunction.getString(outData.getString("status"));
                    String message = EpbFunction.getString(outData.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = outData;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = MlstockoutQueryFragment.this.getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MlstockoutQueryFragment.this.getActivity());
            MlstockoutQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (MlstockoutQueryFragment.this.getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONArray itemArray = jsonObject.getJSONObject("data").getJSONArray("item");
                        // On a hit the id field is cleared first, so the next scan starts from an
                        // empty field.
                        if (itemArray.length() >= 1) {
                            ((EditText) MlstockoutQueryFragment.this.getActivity().findViewById(R.id.txtDOC_ID)).setText("");
                            List<MlstockoutDocumentItem> documentItemArrayList = new ArrayList<MlstockoutDocumentItem>();
                            int itemArrayLength = itemArray.length();

                            // Exactly one row skips the list and starts EditStartAsyncTask for it;
                            // execute returns at once, so this task's finally runs while the
                            // import is still in flight.
                            if (itemArrayLength == 1) {
                                JSONObject item1 = itemArray.getJSONObject(0);
                                MlstockoutDocumentItem documentItem = MlstockoutDocumentItem.getDocumentItem(item1);
                                if (null != editStartAsyncTask) editStartAsyncTask.cancel(true);
                                editStartAsyncTask = new EditStartAsyncTask(documentItem);
                                editStartAsyncTask.execute();
                            } else {
                                for (int i = 0; i < itemArrayLength; i++) {
                                    JSONObject item = itemArray.getJSONObject(i);
                                    MlstockoutDocumentItem documentItem = MlstockoutDocumentItem.getDocumentItem(item);
                                    documentItemArrayList.add(documentItem);
                                }

                                Fragment fragment = MlstockoutQueryListFragment.newInstance(MlstockoutQueryFragment.this.sAPP_CODE, MlstockoutQueryFragment.this.sHH_TYPE, MlstockoutQueryFragment.this.epbApplication, documentItemArrayList, sql);
                                FragmentManager fragmentManager = MlstockoutQueryFragment.this.getActivity().getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();

                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                transaction.replace(R.id.mlstockoutActivityRelativeLayout, fragment, "queryListFragment");
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        } else {
                            // No rows: toast, then refocus and select the id so the next input
                            // overwrites it.
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(MlstockoutQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                            EditText txtDOC_ID = (EditText) MlstockoutQueryFragment.this.getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.requestFocus();
                            txtDOC_ID.selectAll();
                        }
                    } else {
                        // Server or network failure is handled like no match: message shown and
                        // the id field selected for retry.
                        Toast.makeText(MlstockoutQueryFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        EditText txtDOC_ID = (EditText) MlstockoutQueryFragment.this.getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(MlstockoutQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                MlstockoutQueryFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to import the chosen document through importHH7 and, on success, opens
     * MlstockoutEditFragment with the returned bill.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final MlstockoutDocumentItem documentItem;

        private EditStartAsyncTask(MlstockoutDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                // Uses the "importHH7" endpoint with structured fields instead of the getData SQL
                // endpoint.
                String url = MlstockoutQueryFragment.this.epbApplication.m_epbSetting.m_url + "importHH7";
                JSONObject inData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("appCode", MlstockoutQueryFragment.this.sAPP_CODE);
                // The type string fixes which import the server performs for this module.
                data.put("type", "IMPORT_ML_STOCKOUT");

                // User, organisation and location come from the logged-in user at the moment the
                // task runs.
                data.put("userId", MlstockoutQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName", MlstockoutQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId", MlstockoutQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", MlstockoutQueryFragment.this.epbApplication.m_epbInfo.m_epbUser.locId);

                // Source document id and record key from the row the exact-id lookup returned.
                data.put("srcDocId", this.documentItem.docId);
                data.put("srcRecKey", this.documentItem.recKey);
                data.put("ref1", "");
                data.put("ref2", "");
                data.put("ref3", "");
                data.put("ref4", "");

                inData.put("data", data);
                String result = HttpClient.invoke(url, inData.toString());
                // Reply handling matches the query tasks: empty reply or any thrown error yields
                // an "F" result with a message.
                if (result != null && !"".equals(result)) {
                    JSONObject outData = new JSONObject(result);
                    String status = EpbFunction.getString(outData.getString("status"));
                    String message = EpbFunction.getString(outData.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = outData;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = MlstockoutQueryFragment.this.getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MlstockoutQueryFragment.this.getActivity());
            MlstockoutQueryFragment.this.setEnablement(false);
        }

        /**
         * On status "S" the reply must contain data.bill, parsed by HH7_MAS.getBill; a missing
         * object throws and is reported by the catch.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (MlstockoutQueryFragment.this.getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONObject _bill = jsonObject.getJSONObject("data").getJSONObject("bill");
                        HH7_MAS bill = HH7_MAS.getBill(_bill);

                        Fragment fragment = MlstockoutEditFragment.newInstance(MlstockoutQueryFragment.this.sAPP_CODE, MlstockoutQueryFragment.this.sHH_TYPE, MlstockoutQueryFragment.this.epbApplication, bill);
                        FragmentManager fragmentManager = MlstockoutQueryFragment.this.getActivity().getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Tagged "editFragment" and added to the back stack, so Back from the
                        // editor returns to this query screen.
                        transaction.replace(R.id.mlstockoutActivityRelativeLayout, fragment, "editFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        // A failed import leaves the user on this screen with the server's
                        // message.
                        Toast.makeText(MlstockoutQueryFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(MlstockoutQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                MlstockoutQueryFragment.this.setEnablement(true);
            }
        }
    }


    private void setEnablement(boolean enablement) {
    }

    /**
     * Returns true only for IME_ACTION_DONE, reporting it as handled; every other action falls
     * through to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }


    /**
     * Reads the SCANFLG application setting for an organisation, location and app code; success
     * marks bInit, while failure closes the activity.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                String url = MlstockoutQueryFragment.this.epbApplication.m_epbSetting.m_url + "getData";
                // All three arguments have their single quotes doubled before being embedded in
                // the call to ep_sysutl.get_app_str_setting.
                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','SCANFLG') as SCANFLG" + " from dual";

                JSONObject inData = new JSONObject();
                JSONObject object = new JSONObject();
                object.put("sql", sql);
                inData.put("data", object);
                String result = HttpClient.invoke(url, inData.toString());
                if (result != null && !"".equals(result)) {
                    JSONObject outData = new JSONObject(result);
                    String status = EpbFunction.getString(outData.getString("status"));
                    String message = EpbFunction.getString(outData.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = outData;
                } else {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = MlstockoutQueryFragment.this.getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MlstockoutQueryFragment.this.getActivity());
            MlstockoutQueryFragment.this.setEnablement(false);
        }

        /**
         * Unlike the other tasks there is no finally block: setEnablement(true) is called only on
         * success.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (MlstockoutQueryFragment.this.getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // A reply whose data.item is missing throws and takes the catch path, which
                    // also finishes the activity.
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        JSONArray itemArray = jsonObject.getJSONObject("data").getJSONArray("item");
                        int itemArrayLength = itemArray.length();
                        for (int i = 0; i < itemArrayLength; i++) {
                            JSONObject item = itemArray.getJSONObject(i);
                            String sSCANFLG = item.optString("SCANFLG", "");

                        }
                        MlstockoutQueryFragment.this.setEnablement(true);
                        MlstockoutQueryFragment.this.bInit = true;
                    } else {
                        Toast.makeText(MlstockoutQueryFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // Any failure closes the whole activity, so the screen is never left open
                        // without the setting having loaded.
                        MlstockoutQueryFragment.this.getActivity().finish();
                    }
                }
            } catch (Exception e) {
                // The catch repeats the dismiss, because the exception may have come before the
                // first dismiss ran, and then closes the activity just as a failed status does.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(MlstockoutQueryFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                MlstockoutQueryFragment.this.getActivity().finish();
            }
        }
    }

}
