/*
 * Lets a handheld user find documents in the POMAS table for their own location and open one for
 * editing. onCreateView builds a form with document ID, user ID and a date range, and either an
 * Enter on the document ID (exact lookup) or the Query button (filtered search) calls query().
 * That starts a QueryAsyncTask, which builds SQL, posts it to the server's getData endpoint and
 * reads back a list of rows. A single exact match is handed to EditStartAsyncTask, which posts to
 * importHH7B and opens AutongrpoEditFragment with the returned bill. Any other non-empty result
 * opens AutongrpoQueryListFragment. Each task shows a progress dialog and disables the form's
 * controls through setEnablement while it runs, and turns them back on in its finally block.
 */
package com.bririren.epb_handheld.autongrpo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutongrpoQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    private EpbApplication epbApplication;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public String sAPP_NAME = "";

    /**
     * Holds the latest query so that a new query() can cancel it before starting another; null
     * until the first query.
     */
    private QueryAsyncTask queryAsyncTask = null;
    /**
     * Holds the latest edit-start request so that a new single-match result cancels any one still
     * pending.
     */
    private EditStartAsyncTask editStartAsyncTask = null;
    private OnFragmentInteractionListener mListener;

    public AutongrpoQueryFragment() {
    }

    /**
     * The codes are written both into the arguments Bundle and straight into the fields. The
     * fields serve the instance at once, and the Bundle lets onCreateView restore them when the
     * framework recreates the fragment without calling this factory.
     */
    public static AutongrpoQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        final AutongrpoQueryFragment fragment = new AutongrpoQueryFragment();
        final Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Arguments take precedence over the fields, and each lookup falls back to the field's
        // current value when its key is absent. sAPP_NAME is never put by newInstance, so it keeps
        // its field value unless a caller adds that key to the arguments.
        if (null != getArguments()) {
            sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
            sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
            sAPP_NAME = getArguments().getString("sAPP_NAME", sAPP_NAME);
        }

        View v = inflater.inflate(R.layout.autongrpo_fragment_query, container, false);

        TextView txtAPP_NAME = (TextView)v.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(sAPP_NAME);

        final EditText txtDOC_ID = (EditText) v.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);
        // Handles soft-keyboard Send or Done, and an Enter key release delivered as an editor
        // action, as an exact document lookup. An empty field starts no query, but the action is
        // still consumed by returning true so the keyboard does not act on it further.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE|| (null!=event&&KeyEvent.KEYCODE_ENTER==event.getKeyCode()&&KeyEvent.ACTION_UP==event.getAction())) {
                    if(!txtDOC_ID.getText().toString().isEmpty()) {
                        query(EpbConstant.QUERY_FIND_DOC);
                    }
                    return true;
                }
                return false;
            }
        });
        // Covers a hardware Enter key that reaches the view as a raw key event instead of an
        // editor action. Only the key-up is acted on, so a single press does not fire on both
        // press and release.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction()== KeyEvent.ACTION_UP)) {
                    if(!txtDOC_ID.getText().toString().isEmpty()) {
                        query(EpbConstant.QUERY_FIND_DOC);
                    }
                    return true;
                }
                return false;
            }
        });

        final EditText txtDOC_DATE_FROM = (EditText) v.findViewById(R.id.txtDOC_DATE_FROM);
        // The date fields are passed to ControlUtil with false and are filled instead through the
        // picker buttons below. That keeps their text in the form EpbFunction produces, which the
        // query later hands to to_date with the pattern YYYY-MM-DD.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
        final EditText txtDOC_DATE_TO = (EditText) v.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
        // The range starts from the two strings EpbFunction returns. Either field left empty would
        // simply drop that bound from a filtered query.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        ((Button) v.findViewById(R.id.btnDOC_DATE_FROM)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnDOC_DATE_TO)).setOnClickListener(this);

        ((Button) v.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnBack)).setOnClickListener(this);

        return v;
    }

    /**
     * Routes the four buttons. The Query button runs the filtered search, which applies every
     * non-empty field, unlike the Enter path, which matches DOC_ID exactly.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuery:
                query(EpbConstant.QUERY_QUERY_DOC);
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
     * The picker always opens on today's date, not on the date already in the field.
     */
    private void setDocDateFrom() {
        final Calendar c = Calendar.getInstance();
        final int iYear = c.get(Calendar.YEAR);
        final int iMonth = c.get(Calendar.MONTH);
        final int iDay = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker reports months from zero, so one is added before formatting: picking
                // 5 March gives monthOfYear 2, which is passed on as 3.
                String sDate = EpbFunction.getDateStr(year, monthOfYear+1, dayOfMonth);
                // The field is looked up through the activity at callback time instead of being
                // captured from onCreateView. This works only while this fragment's view is in the
                // activity's hierarchy.
                EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(sDate);
            }
        }, iYear, iMonth, iDay).show();
    }

    /**
     * Same as setDocDateFrom, but fills the upper bound of the date range.
     */
    private void setDocDateTo() {
        final Calendar c = Calendar.getInstance();
        final int iYear = c.get(Calendar.YEAR);
        final int iMonth = c.get(Calendar.MONTH);
        final int iDay = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String sDate = EpbFunction.getDateStr(year, monthOfYear+1, dayOfMonth);
                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(sDate);
            }
        }, iYear, iMonth, iDay).show();
    }

    /**
     * Finishes the whole hosting activity rather than popping a fragment, so it leaves the query
     * screen and any back stack built on it.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * iType is either EpbConstant.QUERY_FIND_DOC (exact match on the document ID) or
     * QUERY_QUERY_DOC (filter on every field that is filled). The field values are read now, on
     * the UI thread, and passed into the task so the background thread never touches views.
     */
    private void query(int iType) {

        // With AsyncTask, cancel(true) means the earlier task's onPostExecute is not called, so a
        // stale result cannot replace the screen after a newer query has started.
        if(null!=queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }
        String sDOC_ID = ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
        String sUSER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        queryAsyncTask = new QueryAsyncTask(
                iType,
                sHH_TYPE, sAPP_CODE, sDOC_ID, sUSER_ID, sDOC_DATE_FROM, sDOC_DATE_TO);
        queryAsyncTask.execute();
    }

    /**
     * Runs one document search off the UI thread and turns the server's reply into either a direct
     * edit start or a result list. Every field is final and captured at construction, so the task
     * does not depend on the form after it starts.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final int queryType;
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;

        private QueryAsyncTask(
                int queryType,
                String sHH_TYPE, String sAPP_CODE, String sDOC_ID, String sUSER_ID
                , String sDOC_DATE_FROM, String sDOC_DATE_TO) {
            this.queryType = queryType;
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sDOC_ID = sDOC_ID;
            this.sUSER_ID = sUSER_ID;
            this.sDOC_DATE_FROM = sDOC_DATE_FROM;
            this.sDOC_DATE_TO = sDOC_DATE_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The server endpoint is the configured base URL with getData appended, and the
                // request body carries raw SQL.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Every query is limited to rows with STATUS_FLG 'E' at the logged-in user's
                // LOC_ID. Each single quote in a value is doubled to fit inside the SQL string
                // literal, so a value O'Neil is sent as 'O''Neil'.
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from POMAS where STATUS_FLG = 'E' and LOC_ID = '"
                        +epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("\'","\'\'")+"'";

                // An exact lookup ignores the user and date fields entirely and matches DOC_ID for
                // equality.
                if(queryType==EpbConstant.QUERY_FIND_DOC) {
                    sql = sql + " and DOC_ID = '"+sDOC_ID.replace("\'","\'\'")+"'";
                } else {
                    // In a filtered search each empty field adds no condition. With every field
                    // empty, the only limits left are status and location.
                    if (!"".equals(sUSER_ID)) {
                        sql = sql + " and USER_ID = '" + sUSER_ID.replace("\'","\'\'") + "'";
                    }
                    if (!"".equals(sDOC_DATE_FROM)) {
                        sql = sql + " and DOC_DATE >= to_date('" + sDOC_DATE_FROM.replace("\'","\'\'") + "','YYYY-MM-DD')";
                    }
                    if (!"".equals(sDOC_DATE_TO)) {
                        sql = sql + " and DOC_DATE <= to_date('" + sDOC_DATE_TO.replace("\'","\'\'") + "','YYYY-MM-DD')";
                    }
                    if (!"".equals(sDOC_ID)) {
                        // A filtered search matches the document ID anywhere in DOC_ID: entering
                        // 123 gives like '%123%', which matches PO0012345.
                        sql = sql + " and DOC_ID like '%" + sDOC_ID.replace("\'","\'\'") + "%'";
                    }
                    sql = sql + "order by DOC_DATE desc ,DOC_ID";
                }


                // The request body has the shape {"data":{"sql":...}}.
                JSONObject jsonObjectData = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String result_data = HttpClient.invoke(url, jsonObject.toString());
                // A null or empty reply becomes a failure carrying the no-network message. A
                // non-empty reply is kept whole in object so onPostExecute can read data.item from
                // it.
                if (null != result_data && !"".equals(result_data)) {
                    JSONObject jsonObjectBack = new JSONObject(result_data);

                    String status = EpbFunction.getString(jsonObjectBack.getString("status"));
                    String message = EpbFunction.getString(jsonObjectBack.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectBack;
                    return epbReturnObject;
                }
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable e0) {
                String message = e0.getMessage();
                String status = "F";
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the controls are already disabled before
         * the request goes out.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // When the fragment has been detached while the request ran, only the dialog is
                // dismissed. No view is touched, because getActivity() is null.
                if (null == getActivity()) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    ProgressDialogUtil.dismissProgressDialog();
                } else if (!"S".equals(epbReturnObject.status)) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
            } else {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    jsonObject = jsonObject.getJSONObject("data");
                    // Reads the rows from data.item in the reply. A missing key throws, which the
                    // catch below turns into a toast.
                    JSONArray itemsArray = jsonObject.getJSONArray("item");
                    if (itemsArray.length() >= 1) {
                        List<AutongrpoDocumentItem> listAutongrpoDocumentItem = new ArrayList<>();
                        for (int i = 0, len = itemsArray.length(); i < len; i++) {
                            JSONObject itemObject = itemsArray.getJSONObject(i);

                            AutongrpoDocumentItem autongrpoDocumentItem = new AutongrpoDocumentItem();
                            // Missing columns default to empty strings, so each item always has
                            // non-null recKey, docId and docDate.
                            autongrpoDocumentItem.recKey = itemObject.optString("REC_KEY", "");
                            autongrpoDocumentItem.docId = itemObject.optString("DOC_ID", "");
                            autongrpoDocumentItem.docDate = itemObject.optString("DOC_DATE", "");
                            listAutongrpoDocumentItem.add(autongrpoDocumentItem);
                        }
                        // A scanned document ID with a single match goes straight to editing
                        if(queryType==EpbConstant.QUERY_FIND_DOC&&listAutongrpoDocumentItem.size()==1) {
                            AutongrpoDocumentItem autongrpoDocumentItem = listAutongrpoDocumentItem.get(0);

                            ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).setText("");
                            // Before the new edit start, any earlier request that has not finished
                            // is cancelled.
                            if(null!=editStartAsyncTask) {
                                editStartAsyncTask.cancel(true);
                            }

                            editStartAsyncTask = new EditStartAsyncTask(autongrpoDocumentItem);
                            editStartAsyncTask.execute();

                        } else {
                            // Several matches, or a filtered search with any number of rows, go to
                            // the list screen. It replaces the activity's content area and is
                            // added to the back stack, so Back returns to this form with its
                            // fields intact.
                            ProgressDialogUtil.dismissProgressDialog();
                            AutongrpoQueryListFragment fragment = AutongrpoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, listAutongrpoDocumentItem);
                            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.autongrpoActivityRelativeLayout, fragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        // An empty result keeps the user on the form. The dialog is dismissed and
                        // a toast is shown.
                        ProgressDialogUtil.dismissProgressDialog();
                        Toast.makeText(getActivity(),"No document found",Toast.LENGTH_LONG).show();
                    }


                }
            } catch(Exception e0) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e0.getMessage(),Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path. Once this fragment's view has been replaced, setEnablement
                // finds no document field and returns without effect.
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up the controls through the activity, so this must run on the UI thread. It returns
     * quietly when the fragment is detached or its view is no longer in the activity, for example
     * after a replace transaction.
     */
    private void setEnablement(final boolean enabled) {
        if(null==getActivity()) {
            return;
        }
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if(null==txtDOC_ID) {
            return;
        }
        txtDOC_ID.setEnabled(enabled);
        ((Button)getActivity().findViewById(R.id.btnQuery)).setEnabled(enabled);
        ((Button)getActivity().findViewById(R.id.btnBack)).setEnabled(enabled);
        ((Button)getActivity().findViewById(R.id.btnDOC_DATE_FROM)).setEnabled(enabled);
        ((Button)getActivity().findViewById(R.id.btnDOC_DATE_TO)).setEnabled(enabled);
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Attaching to any other
     * context throws at once rather than failing later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the reference to the host so that a detached fragment does not keep the activity
        // alive.
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Required by LovInterface; the body is empty, so a completed list-of-values selection has no
     * effect on this screen.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
    }

    /**
     * Consumes only the IME Done action by returning true. Other actions return false and fall
     * through to the view's default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the active NAME for a department, employee or supplier code within the user's
     * ORG_ID and fills the matching name label. On success, focus moves on to the next code field:
     * department to employee, employee to supplier.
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

                // Only the three type strings DEPT, EMP and SUPP build a statement. Each one
                // filters on STATUS_FLG 'A' and doubles single quotes the same way as
                // QueryAsyncTask.
                if("DEPT".equals(type)) {
                    sql = "select NAME from EP_DEPT where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("\'","\'\'")
                            +"' and STATUS_FLG = 'A' and DEPT_ID = '"+value.replace("\'","\'\'")+"'";
                }
                else if("EMP".equals(type)) {
                    sql = "select NAME from EP_EMP where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("\'","\'\'")
                            +"' and STATUS_FLG = 'A' and EMP_ID = '"+value.replace("\'","\'\'")+"'";
                }
                else if("SUPP".equals(type)) {
                    sql = "select NAME from supplier where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("\'","\'\'")
                            +"' and STATUS_FLG = 'A' and SUPP_ID = '"+value.replace("\'","\'\'")+"'";
                }

                JSONObject jsonObjectData = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);
                // Unlike QueryAsyncTask, this reply is parsed without an empty check. A null or
                // empty reply makes the JSONObject constructor throw, which the catch turns into
                // status F.
                String result_data = HttpClient.invoke(url, jsonObject.toString());

                JSONObject jsonObjectBack = new JSONObject(result_data);

                String status = EpbFunction.getString(jsonObjectBack.getString("status"));
                String message = EpbFunction.getString(jsonObjectBack.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObjectBack;
                return epbReturnObject;
            } catch (Throwable e0) {
                String message = e0.getMessage();
                // The failure is logged with its stack trace as well as being returned, so the
                // cause stays visible when the message itself is null.
                Log.e(getClass().getName(), "error loading data", e0);
                String status = "F";
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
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
            // With the fragment detached nothing is shown, since neither dialogs nor views can be
            // reached without an activity.
            if (null == getActivity()) {
                Log.d(getClass().getName(), "context has been destroyed");
            } else {
                String information = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                if("DEPT".equals(type)) {
                    final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
                    // A failed request shows an information dialog. Its OK button returns focus to
                    // the department field so the code can be corrected.
                    if (!"S".equals(epbReturnObject.status)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(information)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ControlUtil.editTextGetFocus(txtDept);
                                    };
                                }).create();
                        alertDialog.show();
                    } else {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        jsonObject = jsonObject.getJSONObject("data");
                        JSONArray itemsArray = jsonObject.getJSONArray("item");
                        // Only the first row is used when more than one comes back. An empty NAME
                        // column still counts as found and sets a blank label.
                        if (itemsArray.length() >= 1) {
                            JSONObject itemObject = itemsArray.getJSONObject(0);
                            String value = itemObject.optString("NAME", "");
                            final TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                            txtDeptName.setText(value);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                        } else {
                            String message = getString(R.string.string_message_no_dept);
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(information)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        };
                                    }).create();
                            alertDialog.show();
                        }
                    }
                } else if("EMP".equals(type)) {
                    final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);
                    // Same flow as the department branch, using the employee fields. Success moves
                    // focus on to the supplier field.
                    if (!"S".equals(epbReturnObject.status)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(information)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ControlUtil.editTextGetFocus(txtEmp);
                                    };
                                }).create();
                        alertDialog.show();
                    } else {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        jsonObject = jsonObject.getJSONObject("data");
                        JSONArray itemsArray = jsonObject.getJSONArray("item");
                        if (itemsArray.length() >= 1) {
                            JSONObject itemObject = itemsArray.getJSONObject(0);
                            String value = itemObject.optString("NAME", "");
                            final TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                            txtEmpName.setText(value);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSupp));
                        } else {
                            String message = getString(R.string.string_message_no_emp);
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(information)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        };
                                    }).create();
                            alertDialog.show();
                        }
                    }
                } else if("SUPP".equals(type)) {
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                    // Same flow for suppliers. Because the supplier is the last field in the
                    // chain, success sets the name but moves focus nowhere.
                    if (!"S".equals(epbReturnObject.status)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(information)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    };
                                }).create();
                        alertDialog.show();
                    } else {
                        JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                        jsonObject = jsonObject.getJSONObject("data");
                        JSONArray itemsArray = jsonObject.getJSONArray("item");
                        if (itemsArray.length() >= 1) {
                            JSONObject itemObject = itemsArray.getJSONObject(0);
                            String value = itemObject.optString("NAME", "");
                            final TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                            txtSuppName.setText(value);
                        } else {
                            String message = getString(R.string.string_message_no_supp);
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(information)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        };
                                    }).create();
                            alertDialog.show();
                        }
                    }
                }
            }
            } catch(Exception e0) {
                // Parsing errors, such as a reply without data or item, end up here as a toast
                // with the exception's message.
                Toast.makeText(getActivity(),e0.getMessage(),Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to create the handheld working record from one chosen source document, then
     * opens the edit screen on the record it returns.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final AutongrpoDocumentItem autongrpoDocumentItem;

        private EditStartAsyncTask(AutongrpoDocumentItem autongrpoDocumentItem) {
            this.autongrpoDocumentItem = autongrpoDocumentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts to the importHH7B endpoint instead of getData. The type value
                // IMPORT_HH7GRPOAUTON selects the import the server runs.
                String url = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("appCode", sAPP_CODE);
                jsonObjectData.put("type", "IMPORT_HH7GRPOAUTON");
                // User, organisation and location come from the logged-in user held in
                // EpbApplication, so the created record is tied to whoever is signed in on the
                // device.
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObjectData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObjectData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // The source document is identified by both DOC_ID and REC_KEY, taken from the row
                // chosen in the query result.
                jsonObjectData.put("srcDocId", autongrpoDocumentItem.docId);
                jsonObjectData.put("srcRecKey", autongrpoDocumentItem.recKey);
                // The four reference slots are always sent as empty strings from this screen.
                jsonObjectData.put("ref1", "");
                jsonObjectData.put("ref2", "");
                jsonObjectData.put("ref3", "");
                jsonObjectData.put("ref4", "");
                jsonObject.put("data", jsonObjectData);

                String result_data = HttpClient.invoke(url, jsonObject.toString());

                // A null or non-JSON reply throws here and becomes status F in the catch below.
                JSONObject jsonObjectBack = new JSONObject(result_data);

                String status = EpbFunction.getString(jsonObjectBack.getString("status"));
                String message = EpbFunction.getString(jsonObjectBack.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObjectBack;
                return epbReturnObject;
            } catch (Throwable e0) {
                String message = e0.getMessage();
                String status = "F";
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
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
                // When the fragment has been detached, only the dialog is dismissed and no
                // fragment transaction is attempted, since getActivity() is null.
                if (null == getActivity()) {
                    ProgressDialogUtil.dismissProgressDialog();
                } else if (!"S".equals(epbReturnObject.status)) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                } else {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    jsonObject = jsonObject.getJSONObject("data");
                    // The record is read from data.bill and converted by HH7_MAS.getBill. A
                    // missing key throws and is reported by the catch as a toast.
                    jsonObject = jsonObject.getJSONObject("bill");
                    HH7_MAS hh7_mas = HH7_MAS.getBill(jsonObject);
                    ProgressDialogUtil.dismissProgressDialog();
                    // The edit screen replaces the activity's content area and is added to the
                    // back stack, so Back from editing returns to this query form.
                    AutongrpoEditFragment fragment = AutongrpoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7_mas);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.autongrpoActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            } catch(Exception e0) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e0.getMessage(),Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, as in QueryAsyncTask. After the replace transaction this
                // finds no document field and returns without effect.
                setEnablement(true);
            }
        }
    }
}
