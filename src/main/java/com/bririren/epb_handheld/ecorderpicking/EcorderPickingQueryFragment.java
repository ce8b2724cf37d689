/*
 * Runs the e-commerce order picking query screen. It reads a document id, user id, date range and
 * reprint checkbox, then sends SQL text to the server's getData endpoint. Matches go to a list
 * fragment, or straight into the edit fragment when a scanned id finds one pickable order. Each
 * request is an AsyncTask with the same steps: onPreExecute shows a progress dialog and calls
 * setEnablement(false), doInBackground wraps the reply or any failure into an EpbReturnObject with
 * status "S" or "F", and onPostExecute dismisses the dialog, checks the activity still exists,
 * acts on the status and re-enables controls in a finally block. The task fields hold the last
 * started request of each kind, so a new one cancels the one before it.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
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
 * Implements LovInterface and the fragment-level editor listener, but the document id field is
 * wired to its own anonymous listeners in onCreateView, which decide when a scan triggers a
 * lookup.
 */
public class EcorderPickingQueryFragment extends android.app.Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
                                                                                        LovInterface {

    /**
     * Assigned in onCreateView and read by every background task for the server base URL, charset
     * and logged-in user, so no task may start before the view is created.
     */
    private EpbApplication epbApplication;
    /**
     * Both codes default to "" and are passed unchanged to the list and edit fragments; sAPP_CODE
     * is also sent as appCode when a pick is started.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Each holds the most recent task of its kind so the next request can call cancel(true) on it;
     * a cancelled AsyncTask does not run onPostExecute, so only the newest result reaches the
     * screen.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;

    /**
     * Ignores every list-of-values result; nothing in this fragment reacts to a selection.
     */
    @Override
    public void onLovComplete(String source,String type,String id,String name,String ref1,String ref2,String ref3) {}

    /**
     * Stores the codes both in the argument Bundle and directly in the fields; the Bundle copy
     * survives when the system re-creates the fragment through the no-argument constructor, where
     * the fields would start again as "".
     */
    public static EcorderPickingQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        EcorderPickingQueryFragment fragment = new EcorderPickingQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    /**
     * Public no-argument constructor the framework uses to re-create the fragment; the codes then
     * come back from getArguments in onCreateView.
     */
    public EcorderPickingQueryFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get global epbApplication
        epbApplication = (EpbApplication)getActivity().getApplication();
        // getString with the current field as default keeps the value set by newInstance when a
        // key is missing from the Bundle.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
        }

        View view = inflater.inflate(R.layout.ecorderpicking_fragment_query, container, false);

        // The document id field is the scan target; select-all on focus makes the next scan or
        // typed value replace the old text instead of appending to it.
        EditText txtDOC_ID = (EditText)view.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // && binds tighter than ||, so this accepts a SEND action, a DONE action, or an
                // Enter key-up event; event is null for plain IME actions, which is why it is
                // checked before getKeyCode.
                if (EditorInfo.IME_ACTION_SEND == actionId
                        || EditorInfo.IME_ACTION_DONE == actionId
                        || event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction()) {
                    // Returning true consumes the action so the keyboard does not also move focus
                    // or close.
                    findDoc();
                    return true;
                }
                return false;
            }
        });

        // Catches Enter delivered as a raw key event rather than an editor action, and acts only
        // on key-up so a single press triggers one lookup from this listener.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findDoc();
                    return true;
                }
                return false;
            }
        });

        // The date fields cannot be typed into; only the picker buttons change them, so the text
        // keeps the form that the query later parses with the mask YYYY-MM-DD.
        EditText etDOC_DATE_FROM = (EditText)view.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(etDOC_DATE_FROM, false);

        EditText etDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(etDOC_DATE_TO, false);

        // Pre-fills both ends of the range from EpbFunction helpers so a query run without
        // touching the pickers is still limited by date.
        etDOC_DATE_FROM.setText(EpbFunction.getTwoWeekDateStr());
        etDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        // All four buttons route through this fragment's onClick, which dispatches on the view id.
        Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);

        Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        Button btnQuery = (Button)view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed below fall through and do nothing.
        int id = v.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnDOC_DATE_FROM) {
            setDocDateFrom();
        } else if (id == R.id.btnDOC_DATE_TO) {
            setDocDateTo();
        }
    }

    /**
     * Opens a date picker on today's date rather than on the date already shown in the field.
     */
    private void setDocDateFrom() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so picking March gives monthOfYear 2 and
                // getDateStr receives 3.
                String dateStr = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                // The field is looked up through the activity at the moment the date is chosen,
                // because the callback has no reference to the inflated view.
                EditText txtDOC_DATE_FROM = (EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(dateStr);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same as setDocDateFrom but fills the To field; nothing forces From to be on or before To,
     * and a reversed range simply matches no rows, which leads to the no-document toast.
     */
    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String dateStr = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(dateStr);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Finishes the hosting activity, closing the whole picking screen rather than popping one
     * fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Any query still running is cancelled first, so a second press of Query replaces the earlier
     * request.
     */
    private void query() {
        if (queryAsyncTask != null) queryAsyncTask.cancel(true);
        // Field values are read here on the UI thread and passed into the task, because
        // doInBackground runs on a worker thread and must not touch views.
        String sDOC_ID 			= ((EditText)getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
        String sUSER_ID			= ((EditText)getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        String sDOC_DATE_FROM	= ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String sDOC_DATE_TO 	= ((EditText)getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();
        CheckBox chkReprint 	= (CheckBox)getActivity().findViewById(R.id.chkReprint);
        // The checkbox state picks the status filter in the SQL: reprint mode looks at finished
        // orders, normal mode at ones ready to pick.
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sDOC_ID, sUSER_ID, sDOC_DATE_FROM, sDOC_DATE_TO, chkReprint.isChecked());
        queryAsyncTask.execute();
    }

    /**
     * Runs the filtered list query; the constructor snapshots every filter into final fields so
     * later edits to the screen cannot change a request already in flight.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;
        private final boolean bReprint;

        private QueryAsyncTask(String sHH_TYPE,
                             String sAPP_CODE,
                             String sDOC_ID,
                             String sUSER_ID,
                             String sDOC_DATE_FROM,
                             String sDOC_DATE_TO,
                             boolean bReprint) {
            this.sHH_TYPE 			= sHH_TYPE;
            this.sAPP_CODE 			= sAPP_CODE;
            this.sDOC_ID 			= sDOC_ID;
            this.sUSER_ID 			= sUSER_ID;
            this.sDOC_DATE_FROM 	= sDOC_DATE_FROM;
            this.sDOC_DATE_TO 		= sDOC_DATE_TO;
            this.bReprint      	  	= bReprint;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint is the configured base URL with "getData" appended; the server runs
                // the SQL sent in the body.
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Dates are turned into strings with to_char on the server side, so each JSON row
                // carries plain text that optString can read without any date parsing.
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,"
                           + "STATUS_FLG,to_char(EXP_PICK_DATE,'YYYY-MM-DD HH24:MI:SS') as EXP_PICK_DATE,"
                           + "PICK_USER_ID,to_char(DLY_DATE,'YYYY-MM-DD') as DLY_DATE,DLY_TIME,to_char(END_DLY_DATE,'YYYY-MM-DD') as END_DLY_DATE,END_DLY_TIME ";
                // The user's location is always a filter; single quotes are doubled so a value
                // such as O'NEIL stays inside the SQL string literal.
                sql += "from ECORDERMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'";
                // Reprint lists orders with STATUS_FLG 'E' at any time; otherwise only 'A' orders
                // whose EXP_PICK_DATE is already at or before the database's current time appear.
                if (bReprint) {
                    sql += " and STATUS_FLG = 'E'";
                } else {
                    sql += " and EXP_PICK_DATE <= SYSDATE and STATUS_FLG = 'A'";
                }
                // An empty field adds no condition at all, so leaving everything blank lists every
                // matching order at the location within the date range.
                if (!"".equals(sUSER_ID)) {
                    sql += " and USER_ID = '" + sUSER_ID.replace("'", "''") + "'";
                }
                // Document id is a substring match with % on both sides, so entering 123 also
                // finds SO1234 and 9123; the scan path in FindDocAsyncTask uses exact equality
                // instead.
                if (!"".equals(sDOC_ID)) {
                    sql += " and DOC_ID like '%" + sDOC_ID.replace("'", "''") + "%'";
                }
                // Date bounds are inclusive on both ends and compared against DOC_DATE parsed with
                // the mask YYYY-MM-DD.
                if (!"".equals(sDOC_DATE_FROM)) {
                    sql += " and DOC_DATE >= to_date('" + sDOC_DATE_FROM + "','YYYY-MM-DD')";
                }
                if (!"".equals(sDOC_DATE_TO)) {
                    sql += " and DOC_DATE <= to_date('" + sDOC_DATE_TO + "','YYYY-MM-DD')";
                }
                // Rows come back earliest expected pick time first, then by document date and id,
                // which sets the order of the list screen.
                sql += "order by EXP_PICK_DATE,DOC_DATE,DOC_ID";
                // Request body shape is {"data":{"charset":...,"sql":...}}, the same for every
                // getData call in this class.
                final JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);
                final JSONObject json = new JSONObject();
                json.put("data", jsonData);

                String jsonStr = json.toString();
                // HttpClient.invoke returns the reply text; a null or empty reply is treated as no
                // answer from the network.
                String outputStr = HttpClient.invoke(url, jsonStr);
                if (outputStr != null && !"".equals(outputStr)) {
                    final JSONObject jsonObject = new JSONObject(outputStr);
                    // getString throws JSONException when status or message is missing, which the
                    // catch below turns into status "F".
                    final String status  = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= status;
                    epbReturnObject.message 	= message;
                    // The whole reply object is kept so onPostExecute can read data.item from it
                    // on the UI thread.
                    epbReturnObject.object 		= jsonObject;
                    return epbReturnObject;
                } else {
                    // The failure text comes from string resources so the user sees a localised
                    // network message.
                    String noInformation = getString(R.string.string_message_no_return_network);
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= "F";
                    epbReturnObject.message 	= noInformation;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status 		= "F";
                epbReturnObject.message 	= message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts; disabling the controls
            // stops the user from firing another request while this one is running.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                // Dismissed first so the dialog closes on every outcome, including a detached
                // fragment.
                ProgressDialogUtil.dismissProgressDialog();
                // A null activity means the fragment is no longer attached; the result is dropped
                // and the finally block's setEnablement returns early on the same check.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Only "S" counts as success; "F" or any other status shows the message,
                    // whether it came from the server or from the catch in doInBackground.
                    if ("S".equals(result.status)) {
                        JSONObject jsonObject = (JSONObject)result.object;
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // A success reply must hold data.item as an array; if it is missing, the
                        // JSONException lands in the catch below and is shown as a toast.
                        JSONArray jsonArray = jsonData.getJSONArray("item");

                        // Zero rows keeps the user on this screen with a toast so the filters can
                        // be changed.
                        if (jsonArray.length() < 1) {
                            String noDocument = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), noDocument, Toast.LENGTH_LONG).show();
                        } else {
                            List<EcorderPickingDocumentItem> ecorderPickingDocumentItems = new ArrayList<>();
                            int iCount = jsonArray.length();
                            for (int i = 0; i < iCount; i++) {
                                JSONObject jsonDocument = jsonArray.getJSONObject(i);

                                EcorderPickingDocumentItem ecorderPickingDocumentItem = new EcorderPickingDocumentItem();
                                // optString with "" as default means a missing or null column
                                // gives an empty string instead of throwing, so one odd row cannot
                                // abort the whole list.
                                ecorderPickingDocumentItem.recKey           = jsonDocument.optString("REC_KEY", "");
                                ecorderPickingDocumentItem.docId            = jsonDocument.optString("DOC_ID", "");
                                ecorderPickingDocumentItem.docDate          = jsonDocument.optString("DOC_DATE", "");
                                ecorderPickingDocumentItem.expPickDate      = jsonDocument.optString("EXP_PICK_DATE", "");
                                ecorderPickingDocumentItem.statusFlg        = jsonDocument.optString("STATUS_FLG", "");
                                ecorderPickingDocumentItem.pickUserId       = jsonDocument.optString("PICK_USER_ID", "");
                                ecorderPickingDocumentItem.dlyDate          = jsonDocument.optString("DLY_DATE", "");
                                ecorderPickingDocumentItem.dlyTime          = jsonDocument.optString("DLY_TIME", "");
                                ecorderPickingDocumentItem.endDlyDate       = jsonDocument.optString("END_DLY_DATE", "");
                                ecorderPickingDocumentItem.endDlyTime       = jsonDocument.optString("END_DLY_TIME", "");
                                ecorderPickingDocumentItems.add(ecorderPickingDocumentItem);
                            }

                            // The list replaces this screen in the activity's container under the
                            // tag "queryListFragment"; adding to the back stack lets Back return
                            // to this query screen.
                            Fragment fragment = EcorderPickingQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, ecorderPickingDocumentItems);
                            FragmentManager fragmentManager = getActivity().getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.ecorderpickingActivityRelativeLayout, fragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // Dismissing again is harmless when the dialog is already closed and covers an
                // exception thrown before the first dismiss.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path so the controls never stay disabled after a request ends.
                setEnablement(true);
            }
        }
    }

    /**
     * Both early returns cover a detached fragment or a view that is not inflated yet; only the
     * document id field and the four buttons change, and the user id field and reprint checkbox
     * stay as they are.
     */
    private void setEnablement(boolean enabled) {
        if (getActivity() == null) return;
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if (txtDOC_ID == null) return;
        txtDOC_ID.setEnabled(enabled);
        Button btnQuery = (Button)getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enabled);
        Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);
        Button btnDOC_DATE_FROM = (Button)getActivity().findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setEnabled(enabled);
        Button btnDOC_DATE_TO = (Button)getActivity().findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setEnabled(enabled);
    }

    /**
     * Triggered by Enter or Done in the document id field; an empty field starts no request, so
     * pressing Enter on a blank field does nothing.
     */
    private void findDoc() {
        String sDOC_ID = ((EditText)getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
        CheckBox chkReprint = (CheckBox)getActivity().findViewById(R.id.chkReprint);
        if (!"".equals(sDOC_ID)) {
            if (findDocAsyncTask != null) findDocAsyncTask.cancel(true);
            findDocAsyncTask = new FindDocAsyncTask(sDOC_ID, chkReprint.isChecked());
            findDocAsyncTask.execute();
        }
    }

    /**
     * Looks up one scanned document by exact id, using the same location and status rules as the
     * list query, and then either opens a list or starts picking.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String docId;
        private final boolean bReprint;

        private FindDocAsyncTask(String docId, boolean bReprint) {
            this.bReprint   = bReprint;
            this.docId      = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,"
                            + "STATUS_FLG,to_char(EXP_PICK_DATE,'YYYY-MM-DD HH24:MI:SS') as EXP_PICK_DATE,"
                            + "PICK_USER_ID,to_char(DLY_DATE,'YYYY-MM-DD') as DLY_DATE,DLY_TIME,to_char(END_DLY_DATE,'YYYY-MM-DD') as END_DLY_DATE,END_DLY_TIME ";
                sql += "from ECORDERMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'";
                // Exact equality here, unlike the LIKE match in QueryAsyncTask, so a scan only
                // finds the document whose id is exactly that value.
                sql += " and DOC_ID = '" + docId.replace("'", "''") + "'";
                // Reprint mode finds finished 'E' orders; otherwise the order must be 'A' with its
                // expected pick time reached, so an order scanned too early reports no document.
                if (bReprint) {
                    sql += " and STATUS_FLG = 'E'";
                } else {
                    sql += " and EXP_PICK_DATE <= SYSDATE and STATUS_FLG = 'A'";
                }
                // No ORDER BY is added because at most one document is normally expected for an
                // exact id.
                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);
                JSONObject json = new JSONObject();
                json.put("data", jsonData);

                String jsonStr = json.toString();
                String outputStr = HttpClient.invoke(url, jsonStr);
                if (outputStr != null && !"".equals(outputStr)) {
                    JSONObject jsonObject = new JSONObject(outputStr);
                    final String status  = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= status;
                    epbReturnObject.message 	= message;
                    epbReturnObject.object 		= jsonObject;
                    return epbReturnObject;
                } else {
                    String noInformation = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= "F";
                    epbReturnObject.message 	= noInformation;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status 		= "F";
                epbReturnObject.message 	= message;
                return epbReturnObject;
            }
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
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(result.status)) {
                        JSONObject jsonObject = (JSONObject)result.object;
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = jsonData.getJSONArray("item");

                        // On no match, the field is focused and its text selected so the next scan
                        // overwrites the failed id.
                        if (jsonArray.length() < 1) {
                            String noDocument = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), noDocument, Toast.LENGTH_LONG).show();
                            EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.requestFocus();
                            txtDOC_ID.selectAll();
                        } else {
                            ((EditText)getActivity().findViewById(R.id.txtDOC_ID)).setText("");
                            // On any match the id field was cleared just above, so returning from
                            // the next screen leaves it ready for a fresh scan.
                            List<EcorderPickingDocumentItem> ecorderPickingDocumentItems = new ArrayList<EcorderPickingDocumentItem>();
                            int iCount = jsonArray.length();
                            // A single row is the fast path: in reprint mode it still goes to the
                            // list screen, while in normal mode picking starts at once without
                            // showing a list.
                            if (iCount == 1) {
                                JSONObject jsonDocument = jsonArray.getJSONObject(0);
                                EcorderPickingDocumentItem ecorderPickingDocumentItem = new EcorderPickingDocumentItem();
                                ecorderPickingDocumentItem.recKey           = jsonDocument.optString("REC_KEY", "");
                                ecorderPickingDocumentItem.docId            = jsonDocument.optString("DOC_ID", "");
                                ecorderPickingDocumentItem.docDate          = jsonDocument.optString("DOC_DATE", "");
                                ecorderPickingDocumentItem.expPickDate      = jsonDocument.optString("EXP_PICK_DATE", "");
                                ecorderPickingDocumentItem.statusFlg        = jsonDocument.optString("STATUS_FLG", "");
                                ecorderPickingDocumentItem.pickUserId       = jsonDocument.optString("PICK_USER_ID", "");
                                ecorderPickingDocumentItem.dlyDate          = jsonDocument.optString("DLY_DATE", "");
                                ecorderPickingDocumentItem.dlyTime          = jsonDocument.optString("DLY_TIME", "");
                                ecorderPickingDocumentItem.endDlyDate       = jsonDocument.optString("END_DLY_DATE", "");
                                ecorderPickingDocumentItem.endDlyTime       = jsonDocument.optString("END_DLY_TIME", "");
                                ecorderPickingDocumentItems.add(ecorderPickingDocumentItem);

                                // Reprint never calls ecorderStartPick; the list fragment receives
                                // a one-item list.
                                if (bReprint) {
                                    Fragment fragment = EcorderPickingQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, ecorderPickingDocumentItems);
                                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    transaction.replace(R.id.ecorderpickingActivityRelativeLayout, fragment, "queryListFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else {
                                    // Cancels any earlier start request so two scans in quick
                                    // succession do not both open an edit screen.
                                    if (editStartAsyncTask != null) editStartAsyncTask.cancel(true);
                                    editStartAsyncTask = new EditStartAsyncTask(ecorderPickingDocumentItem);
                                    editStartAsyncTask.execute();
                                }
                            } else {
                                // More than one row for the same exact id is shown as a list so
                                // the user can choose.
                                for (int i = 0; i < iCount; i++) {
                                    JSONObject jsonDocument = jsonArray.getJSONObject(i);
                                    EcorderPickingDocumentItem ecorderPickingDocumentItem = new EcorderPickingDocumentItem();
                                    ecorderPickingDocumentItem.recKey           = jsonDocument.optString("REC_KEY", "");
                                    ecorderPickingDocumentItem.docId            = jsonDocument.optString("DOC_ID", "");
                                    ecorderPickingDocumentItem.docDate          = jsonDocument.optString("DOC_DATE", "");
                                    ecorderPickingDocumentItem.expPickDate      = jsonDocument.optString("EXP_PICK_DATE", "");
                                    ecorderPickingDocumentItem.statusFlg        = jsonDocument.optString("STATUS_FLG", "");
                                    ecorderPickingDocumentItem.pickUserId       = jsonDocument.optString("PICK_USER_ID", "");
                                    ecorderPickingDocumentItem.dlyDate          = jsonDocument.optString("DLY_DATE", "");
                                    ecorderPickingDocumentItem.dlyTime          = jsonDocument.optString("DLY_TIME", "");
                                    ecorderPickingDocumentItem.endDlyDate       = jsonDocument.optString("END_DLY_DATE", "");
                                    ecorderPickingDocumentItem.endDlyTime       = jsonDocument.optString("END_DLY_TIME", "");
                                    ecorderPickingDocumentItems.add(ecorderPickingDocumentItem);
                                }
                                Fragment fragment = EcorderPickingQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, ecorderPickingDocumentItems);
                                FragmentManager fragmentManager = getActivity().getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                transaction.replace(R.id.ecorderpickingActivityRelativeLayout, fragment, "queryListFragment");
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }
                    } else {
                        // Failure keeps the user on this screen and returns focus to the id field
                        // through ControlUtil.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtDOC_ID));
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to begin picking one document and opens the edit screen on the bill that the
     * server returns.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final EcorderPickingDocumentItem documentItem;

        private EditStartAsyncTask(EcorderPickingDocumentItem documentItem) {
            this.documentItem           = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Uses the ecorderStartPick endpoint rather than getData; the body carries
                // identifiers, not SQL.
                String url = epbApplication.m_epbSetting.m_url + "ecorderStartPick";
                final JSONObject jsonObjectDATA = new JSONObject();
                jsonObjectDATA.put("charset", epbApplication.charset);
                // The logged-in user's id, name, organisation and location travel with the
                // request, and the source document is named both by DOC_ID and by REC_KEY.
                jsonObjectDATA.put("appCode", sAPP_CODE);
                jsonObjectDATA.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectDATA.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjectDATA.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectDATA.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonObjectDATA.put("srcDocId", documentItem.docId);
                jsonObjectDATA.put("srcRecKey", documentItem.recKey);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", jsonObjectDATA);

                String jsonStr = jsonObject.toString();
                // Reply handling matches the other tasks: a null or empty reply becomes "F" with
                // the network message, and any exception becomes "F" with its own message.
                String outputStr = HttpClient.invoke(url, jsonStr);
                if (outputStr != null && !"".equals(outputStr)) {
                    JSONObject jObject = new JSONObject(outputStr);
                    final String status  = EpbFunction.getString(jObject.getString("status"));
                    final String message = EpbFunction.getString(jObject.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= status;
                    epbReturnObject.message 	= message;
                    epbReturnObject.object 		= jObject;
                    return epbReturnObject;
                } else {
                    String noInformation = getString(R.string.string_message_no_return_network);
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= "F";
                    epbReturnObject.message 	= noInformation;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status 		= "F";
                epbReturnObject.message 	= message;
                return epbReturnObject;
            }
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
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // On success the reply must hold data.bill; HH7_MAS.getBill turns that JSON
                    // into the bill object that EcorderPickingEditFragment.newInstance receives.
                    if ("S".equals(result.status)) {
                        JSONObject jsonObject = (JSONObject)result.object;
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // A missing bill object throws JSONException, which the catch below shows
                        // as a toast, and no edit screen opens.
                        JSONObject jsonBill = jsonData.getJSONObject("bill");
                        HH7_MAS bill = HH7_MAS.getBill(jsonBill);
                        Fragment fragment = EcorderPickingEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // The edit screen takes the tag "editFragment" and goes on the back stack,
                        // so Back returns here rather than to the list.
                        transaction.replace(R.id.ecorderpickingActivityRelativeLayout, fragment, "editFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Fragment-level editor listener: consumes DONE by returning true and does nothing else; any
     * other action is left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        return EditorInfo.IME_ACTION_DONE == actionId;
    }

    /**
     * Looks up the NAME of a department, employee or supplier code within the user's organisation,
     * limited to rows with STATUS_FLG 'A'.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                String sql = null;
                // type chooses the table and key column; for any other type sql stays null, and
                // JSONObject.put with a null value drops the key, so the body carries only
                // charset.
                if ("DEPT".equals(type)) {
                    sql = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' ";
                    // The typed code is matched exactly, with quotes doubled as in the other
                    // queries.
                    sql += "and DEPT_ID = '" + value.replace("'", "''") + "'";
                } else if ("EMP".equals(type)) {
                    sql = "select NAME from EP_EMP where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' ";
                    sql += "and EMP_ID = '" + value.replace("'", "''") + "'";
                } else if ("SUPP".equals(type)) {
                    sql = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' ";
                    sql += "and SUPP_ID = '" + value.replace("'", "''") + "'";
                }

                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);
                JSONObject json = new JSONObject();
                json.put("data", jsonData);

                String jsonStr = json.toString();
                String outputStr = HttpClient.invoke(url, jsonStr);
                if (outputStr != null && !"".equals(outputStr)) {
                    JSONObject jsonObject = new JSONObject(outputStr);
                    final String status  = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= status;
                    epbReturnObject.message 	= message;
                    epbReturnObject.object 		= jsonObject;
                    return epbReturnObject;
                } else {
                    String noInformation = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status 		= "F";
                    epbReturnObject.message 	= noInformation;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status 		= "F";
                epbReturnObject.message 	= message;
                return epbReturnObject;
            }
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
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // The dialog title and button text are loaded once and shared by every branch
                    // below.
                    String information = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);
                    if ("DEPT".equals(type)) {
                        // Declared final so the dialog's OK handler can give focus back to this
                        // field after a failed lookup.
                        final EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);
                        if ("S".equals(result.status)) {
                            JSONObject jsonObject = (JSONObject)result.object;
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = jsonData.getJSONArray("item");

                            // No active row for the code shows a dialog that cannot be cancelled,
                            // and OK returns focus to the department field for correction.
                            if (jsonArray.length() < 1) {
                                String message = getString(R.string.string_message_no_dept);
                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false).setTitle(information).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        ControlUtil.editTextGetFocus(txtDept);
                                    }
                                }).create().show();
                            } else {
                                // Only the first row is read; the name fills the label and focus
                                // moves to the employee field, giving a department, employee,
                                // supplier entry order.
                                JSONObject object = jsonArray.getJSONObject(0);
                                String name = object.optString("NAME", "");
                                ((TextView) getActivity().findViewById(R.id.txtDeptName)).setText(name);
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                            }
                        } else {
                            // Server or network failure uses the same dialog with the returned
                            // message, again refocusing the field.
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false).setTitle(information).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    ControlUtil.editTextGetFocus(txtDept);
                                }
                            }).create().show();
                        }
                    } else if ("EMP".equals(type)) {
                        final EditText txtEmp = (EditText)getActivity().findViewById(R.id.txtEmp);
                        if ("S".equals(result.status)) {
                            JSONObject jsonObject = (JSONObject)result.object;
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = jsonData.getJSONArray("item");
                            // Same handling for employees: no row or failure refocuses the
                            // employee field, and success moves on to the supplier field.
                            if (jsonArray.length() < 1) {
                                String message = getString(R.string.string_message_no_emp);
                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false).setTitle(information).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        ControlUtil.editTextGetFocus(txtEmp);
                                    }
                                }).create().show();
                            } else {
                                JSONObject object = jsonArray.getJSONObject(0);
                                String name = object.optString("NAME", "");
                                ((TextView) getActivity().findViewById(R.id.txtEmpName)).setText(name);
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSupp));
                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false).setTitle(information).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    ControlUtil.editTextGetFocus(txtEmp);
                                }
                            }).create().show();
                        }
                    } else if ("SUPP".equals(type)) {
                        final EditText txtSupp = (EditText)getActivity().findViewById(R.id.txtSupp);
                        if ("S".equals(result.status)) {
                            JSONObject jsonObject = (JSONObject)result.object;
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = jsonData.getJSONArray("item");

                            // Same handling for suppliers; on success focus is not moved, since
                            // the supplier is the last field in the sequence.
                            if (jsonArray.length() < 1) {
                                String message = getString(R.string.string_message_no_supp);
                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false).setTitle(information).setMessage(message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    }
                                }).create().show();
                            } else {
                                // The first row's NAME is shown; optString gives "" when the
                                // column is absent.
                                JSONObject object = jsonArray.getJSONObject(0);
                                String name = object.optString("NAME", "");
                                ((TextView) getActivity().findViewById(R.id.txtSuppName)).setText(name);
                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false).setTitle(information).setMessage(result.message).setIcon(R.drawable.info).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    ControlUtil.editTextGetFocus(txtSupp);
                                }
                            }).create().show();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception while updating the screen is shown as a toast, and the finally
                // block still re-enables the controls.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }
}
