/*
 * Lets a handheld user search SQC documents by document id, supplier, user, PLU and a date range,
 * then hands the matching rows to the next screen. Every search builds an SQL string and posts it
 * to the server's getData endpoint from an AsyncTask. The Query button runs QueryAsyncTask. Enter
 * in the PLU field runs QueryDocPluIdAsyncTask. Enter in the document-id field runs
 * FindDocAsyncTask. Any non-empty result replaces this fragment with SqcQueryListFragment, except
 * that a single exact document-id hit chains to EditStartAsyncTask, which calls SQC_CALCULATE and
 * then opens SqcEditFragment. Before any of that, onCreateView starts GetDefaultWhAsyncTask, which
 * fills the warehouse fields that every later screen receives. Each task shows a progress dialog
 * and disables the controls before its request, and the search tasks re-enable the controls when
 * they finish.
 */
package com.bririren.epb_handheld.sqc;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles all four buttons in its own onClick. It also implements onEditorAction and
 * onLovComplete, but the text fields in onCreateView register their own anonymous listeners rather
 * than the fragment.
 */
public class SqcQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface
{
    /**
     * Assigned only by newInstance and never stored in the arguments Bundle. Each task copies
     * these values at creation and passes them on unchanged to the list or edit fragment it opens.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Public so the caller can assign it after newInstance. onCreateView copies it into
     * txtAPP_NAME, so it must be set before the view is created or the label shows the empty
     * default.
     */
    public String sAPP_NAME = "";
    private boolean bInit = false;
    /**
     * Becomes true only after GetDefaultWhAsyncTask succeeds. Until then every onCreateView,
     * including one after returning from the back stack, starts another warehouse lookup.
     */
    private boolean bInitWH = false;
    /**
     * Not changed by any code shown here. Its value is copied into the bSCAN_FLG field of every
     * SqcQueryListFragment or SqcEditFragment this screen opens.
     */
    private boolean bSCAN_FLG = false;

    /**
     * Filled by GetDefaultWhAsyncTask and empty until it succeeds. sWH_ID is what the list and
     * edit fragments receive, so a search finishing before the lookup passes an empty warehouse.
     */
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * Holds one reference per task kind. Each launcher cancels the held task before making a new
     * one, so a quick second Enter abandons the first request. AsyncTask skips onPostExecute for a
     * cancelled task, so the replacement task's onPostExecute is the one that re-enables the
     * controls.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private QueryDocPluIdAsyncTask queryDocPluIdAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private GetDefaultWhAsyncTask getDefaultWhAsyncTask = null;

    /**
     * Assigned at the start of onCreateView. Every task reads the server URL, the user's org,
     * location and id, and the charset from it, so no task may run before the view has been
     * created once.
     */
    private EpbApplication epbApplication;

    /**
     * The arguments Bundle stays empty; the app code and handheld type are written straight into
     * the new instance's fields.
     */
    public static SqcQueryFragment newInstance(final String sAPP_CODE, final String sHH_TYPE) {
        final SqcQueryFragment fragment = new SqcQueryFragment();
        fragment.setArguments(new Bundle());

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Cached before the warehouse task below starts, because that task's doInBackground
        // dereferences it on another thread.
        epbApplication = (EpbApplication) getActivity().getApplication();

        final View view = inflater.inflate(R.layout.sqc_fragment_query, container, false);

        // APP_DESC
        ((TextView) view.findViewById(R.id.txtAPP_NAME)).setText(sAPP_NAME);

        // plu id event
        final EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        // Selecting all on focus means the next entry replaces the previous PLU text instead of
        // being appended to it.
        txtPLU_ID.setSelectAllOnFocus(true);

        // 設定係有field有focus
        ControlUtil.editTextGetFocus(txtPLU_ID);

        // Fires the PLU search on the keyboard's Send or Done action, or on the release of a
        // hardware Enter key. Returning true consumes the action so the keyboard does nothing more
        // with it.
        final EditText.OnEditorActionListener onEditorActionListenerPLU_ID = new EditText.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // event is null for plain IME actions, so it is checked before its key code is
                // read. Only ACTION_UP counts, so one Enter press searches once rather than on
                // both key down and key up.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((null != event) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    queryDocPluId();

                    return true;
                }

                return false;
            }
        };
        txtPLU_ID.setOnEditorActionListener(onEditorActionListenerPLU_ID);

        // Covers an Enter key delivered as a raw key event instead of an editor action. Returning
        // false for every other key leaves normal typing to the EditText.
        final View.OnKeyListener onKeyListenerPLU_ID = new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        queryDocPluId();

                        return true;
                    }
                }
                return false;
            }
        };
        txtPLU_ID.setOnKeyListener(onKeyListenerPLU_ID);

        // doc id event
        final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);

        // Same triggers as the PLU field, but the exact-id lookup starts only when the text is
        // non-empty. The action is consumed either way, so Enter on a blank field does nothing.
        // The text is not trimmed, so a value made only of spaces still searches.
        final EditText.OnEditorActionListener onEditorActionListenerDOC_ID = new EditText.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((null != event) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    final String sDOC_ID = txtDOC_ID.getText().toString();

                    if (!sDOC_ID.isEmpty()) {
                        // findDoc requires DOC_ID to equal this text exactly. The Query button
                        // instead treats the same field as a substring filter.
                        findDoc(sAPP_CODE, sDOC_ID);
                    }

                    return true;
                }

                return false;
            }
        };
        txtDOC_ID.setOnEditorActionListener(onEditorActionListenerDOC_ID);

        // Raw-key counterpart of the listener above, with the same empty-text check before calling
        // findDoc.
        final View.OnKeyListener onKeyListenerDOC_ID = new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        final String sDOC_ID = txtDOC_ID.getText().toString();

                        if (!sDOC_ID.isEmpty()) {
                            findDoc(sAPP_CODE, sDOC_ID);
                        }

                        return true;
                    }
                }
                return false;
            }
        };
        txtDOC_ID.setOnKeyListener(onKeyListenerDOC_ID);

        // DOC_DATE_FROM
        final EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
        // 不可以打入纯文本
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);

        // DOC_DATE_TO
        final EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
        // 不可以打入纯文本
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // custom个日期, 唔用个默认的
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr()); // 搵最近两个月单,
        // The date fields cannot be typed into, so these defaults stay in effect until one of the
        // date pickers replaces them. Both search tasks add each date bound to the SQL only when
        // its field is non-empty.
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr()); // 搵最近两个月单

        // setDocDateFrom
        final Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
        // The two date buttons, Query and Back all share this fragment's onClick, which dispatches
        // on the view id.
        btnDOC_DATE_FROM.setOnClickListener(this);

        // setDocDateTo
        final Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        final Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        final Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // 攞預設倉
        if (!bInitWH) {
            // Cancels a lookup still running from an earlier view creation so only one task is
            // left to write sWH_ID and bInitWH.
            if (null != getDefaultWhAsyncTask) {
                getDefaultWhAsyncTask.cancel(true);
            }
            getDefaultWhAsyncTask = new GetDefaultWhAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId);
            // If this lookup fails, its onPostExecute finishes the whole activity, so the screen
            // is usable only after a default warehouse is returned.
            getDefaultWhAsyncTask.execute();
        }
        return view;
    }

    @Override
    public void onClick (final View v) {
        // Views with any other id reach no branch and the click is ignored.
        final int id = v.getId();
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
     * Opens a picker preset to today, not to the date already in the field. The chosen date is
     * formatted by EpbFunction.getDateStr and written back into txtDOC_DATE_FROM.
     */
    private void setDocDateFrom() {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // DatePicker months start at zero, so one is added. Picking the third month gives
                // monthOfYear 2, and getDateStr receives 3.
                final String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);

                // The field is looked up through the activity when the date is set, not captured
                // when the dialog opens.
                final EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(sDate);
            }
        }, year, month, day);

        datePickDialog.show();
    }

    /**
     * Mirrors setDocDateFrom for the upper bound. No order is enforced between the two fields, so
     * a from-date after the to-date reaches the SQL as is and matches no rows.
     */
    private void setDocDateTo() {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                final String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);

                final EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(sDate);
            }
        }, year, month, day);

        datePickDialog.show();
    }

    /**
     * Finishes the hosting activity itself, so the back stack is not popped one fragment at a
     * time.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads every filter field when Query is clicked and hands the values to a new task, so edits
     * made while the request runs do not change it.
     */
    private void query() {
        final String sDOC_ID = ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
        final String sSUPP_ID = ((EditText) getActivity().findViewById(R.id.txtSUPP_ID)).getText().toString();
        final String sUSER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        final String sPLU_ID = ((EditText) getActivity().findViewById(R.id.txtPLU_ID)).getText().toString();
        final String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        final String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        // Cancels a query still in flight so its result cannot replace the screen after this newer
        // one.
        if (null != queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sDOC_ID,
                sUSER_ID, sPLU_ID, sDOC_DATE_FROM, sDOC_DATE_TO, sSUPP_ID);
        queryAsyncTask.execute();
    }

    /**
     * Runs when Enter is pressed in the PLU field. A blank PLU only moves focus to the document-id
     * field. Otherwise the trimmed PLU and the other filters go to QueryDocPluIdAsyncTask, which
     * looks for documents that have a line for that item.
     */
    private void queryDocPluId() {
        final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        final String sDOC_ID = txtDOC_ID.getText().toString();
        final String sSUPP_ID = ((EditText) getActivity().findViewById(R.id.txtSUPP_ID)).getText().toString();
        final String sUSER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        final String sPLU_ID = ((EditText) getActivity().findViewById(R.id.txtPLU_ID)).getText().toString();
        final String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        final String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        // Trimming lets a PLU with surrounding spaces still match: "  123 " is sent as "123". A
        // PLU made only of spaces counts as empty.
        final String sPLU_ID_NEW = sPLU_ID.trim();
        if (sPLU_ID_NEW.isEmpty()) {
            // 設定係有field有focus
            ControlUtil.editTextGetFocus(txtDOC_ID);
        } else {
            if (null != queryDocPluIdAsyncTask) {
                queryDocPluIdAsyncTask.cancel(true);
            }
            queryDocPluIdAsyncTask = new QueryDocPluIdAsyncTask(sHH_TYPE, sAPP_CODE, sDOC_ID,
                    sUSER_ID, sPLU_ID_NEW, sDOC_DATE_FROM, sDOC_DATE_TO, sSUPP_ID);
            queryDocPluIdAsyncTask.execute();
        }
    }

    /**
     * Consumes the Done action and lets every other action through. No field in this file
     * registers the fragment itself as its editor listener.
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }

        return false;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Required by LovInterface. The body is empty, so a completion callback changes nothing on
     * this screen.
     */
    @Override
    public void onLovComplete(final String source, final String type, final String id,
            final String name, final String ref1, final String ref2,
            final String ref3) {
    }

    /**
     * Switches the document-id field and all four buttons together, so no new search can start
     * from them while a task runs. The PLU, supplier, user and date fields are left as they are.
     */
    private void setEnablement(final boolean bEnabled) {
        // 確保未被destroy
        if (null == getActivity()) {
            return;
        }
        final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);

        // The activity can still exist while its layout no longer holds this fragment's views, for
        // example after the list fragment has replaced it. The button lookups below assume that if
        // txtDOC_ID is present, the buttons are too.
        if (null == txtDOC_ID) {
            // 已經被destroy了, 不理會
            return;
        }

        txtDOC_ID.setEnabled(bEnabled);

        final Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(bEnabled);

        final Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(bEnabled);

        final Button btnDOC_DATE_FROM = (Button) getActivity().findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setEnabled(bEnabled);

        final Button btnDOC_DATE_TO = (Button) getActivity().findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setEnabled(bEnabled);
    }

    /**
     * Keeps at most one exact-id lookup tracked: any earlier one is cancelled before the new one
     * starts.
     */
    private void findDoc(final String appCode, final String docId) {
        if (null != findDocAsyncTask) {
            findDocAsyncTask.cancel(true);
        }
        findDocAsyncTask = new FindDocAsyncTask(appCode, docId);
        findDocAsyncTask.execute();
    }

    /**
     * Filter search behind the Query button. The filters are copied in through the constructor.
     * sql is kept as a field because onPostExecute passes the exact statement on to
     * SqcQueryListFragment.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs those two in that
         * order, so the list fragment receives the statement that produced its rows.
         */
        private String sql;

        /**
         * These fields shadow the fragment's fields of the same names. Inside this task, sHH_TYPE
         * and sAPP_CODE therefore mean the values copied when the task was created.
         */
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sPLU_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;
        private final String sSUPP_ID;

        private QueryAsyncTask(final String sHH_TYPE, final String sAPP_CODE, final String sDOC_ID,
                final String sUSER_ID, final String sPLU_ID, final String sDOC_DATE_FROM,
                final String sDOC_DATE_TO, final String sSUPP_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sDOC_ID = sDOC_ID;
            this.sUSER_ID = sUSER_ID;
            this.sPLU_ID = sPLU_ID;
            this.sDOC_DATE_FROM = sDOC_DATE_FROM;
            this.sDOC_DATE_TO = sDOC_DATE_TO;
            this.sSUPP_ID = sSUPP_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                // The statement joins SQCMAS to EP_USER for the user name and keeps only documents
                // with status A or L in the user's org. The org id has its single quotes doubled
                // so it stays inside its SQL string literal.
                final String mUrl = epbApplication.m_epbSetting.m_url + "getData";

                // REC_KEY, DOC_ID, DOC_DATE, USER_ID, USER_NAME, SUPP_ID, NAME, CONTAINER_NO, SEAL_NO
                sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,A.USER_ID,B.NAME as USER_NAME,A.SUPP_ID,A.NAME,A.CONTAINER_NO,A.SEAL_NO from SQCMAS A,EP_USER B where A.USER_ID = B.USER_ID and (A.STATUS_FLG = 'A' OR A.STATUS_FLG = 'L') and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'";
                // Each optional filter is appended only when its field is non-empty. Document id
                // and supplier are substring matches: DOC_ID text 12 matches 0012A. The user id
                // must match exactly.
                if (!"".equals(sDOC_ID)) {
                    sql += " and A.DOC_ID like '%" + sDOC_ID.replace("'", "''") + "%'";
                }
                if (!"".equals(sSUPP_ID)) {
                    sql += " and A.SUPP_ID like '%" + sSUPP_ID.replace("'", "''") + "%'";
                }
                if (!"".equals(sUSER_ID)) {
                    sql += " and A.USER_ID = '" + sUSER_ID.replace("'", "''") + "'";
                }
                // The date text is placed directly into to_date with the pattern YYYY-MM-DD. So
                // the defaults and getDateStr must produce a four-digit year and two-digit month
                // and day joined by hyphens, or the server reports an error.
                if (!"".equals(sDOC_DATE_FROM)) {
                    sql += " and A.DOC_DATE >= to_date('" + sDOC_DATE_FROM + "','YYYY-MM-DD')";
                }
                if (!"".equals(sDOC_DATE_TO)) {
                    sql += " and A.DOC_DATE <= to_date('" + sDOC_DATE_TO + "','YYYY-MM-DD')";
                }
                // Newest documents come first, and documents with the same date are ordered by id.
                sql += "order by DOC_DATE desc ,DOC_ID";

                // The body has the shape data.sql. The reply is expected to carry status, message
                // and, on success, rows under data.item.
                final JSONObject jSendObject = new JSONObject();
                final JSONObject jSendData = new JSONObject();

                jSendData.put("sql", sql);

                jSendObject.put("data", jSendData);

                // invoke returns the reply text directly, so it blocks; that is why it runs only
                // in doInBackground.
                final String jReturn = HttpClient.invoke(mUrl, jSendObject.toString());

                // A null or empty reply becomes status F with the no-network message. A parsed
                // reply keeps the server's status and message and stores the whole JSON in object
                // for onPostExecute.
                if ((null != jReturn) && (!"".equals(jReturn))) {
                    final JSONObject jsonObject = new JSONObject(jReturn);
                    // getString throws if status or message is missing. The catch below turns that
                    // into an F result carrying the exception message.
                    final String sReturnStatus = EpbFunction.getString(jsonObject.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObject.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sReturnStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                // Catching Throwable turns any failure, from the network or JSON parsing, into an
                // F result. Its message is whatever the exception carried, which can be null.
                final String message = e.getMessage();

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog appears and
            // the controls are disabled before the request is sent.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                // Dismissed before any other check so the dialog closes whatever the outcome,
                // including the detached case below.
                ProgressDialogUtil.dismissProgressDialog();

                // 日後新增Toast之前, 請保持對context做出驗證, 或try catch NPE
                // 呢度驗證context, 寓意有可能context變null, 可以try catch掉
                if (null == getActivity()) {
                    final String tag = getClass().getName();
                    Log.d(tag, "context has been destroyed");
                } else {
                    // Only status S counts as success. Any other status, including the local F, is
                    // shown to the user as a toast and the screen stays put.
                    if ("S".equals(epbReturnObject.status)) {
                        final JSONObject jsonObject = (JSONObject) epbReturnObject.object;

                        // On success the reply must contain data.item. If either key is missing,
                        // getJSONObject throws and the catch shows the exception message instead.
                        final JSONArray jItems = jsonObject.getJSONObject("data").getJSONArray("item");
                        // Any non-empty result goes to the list screen, even a single row; only
                        // FindDocAsyncTask opens a lone row directly.
                        if (jItems.length() >= 1) {
                            // 把json配成list
                            final List<SqcDocumentItem> sqcItemList = new ArrayList<>();

                            for (int i = 0, len = jItems.length(); i < len; i++) {
                                final JSONObject js = jItems.getJSONObject(i);
                                // Rows are converted in server order, which the SQL sets to newest
                                // first.
                                sqcItemList.add(SqcDocumentItem.getDocumentItem(js));
                            }

                            // The list fragment receives this screen's app code, type and
                            // warehouse, plus the converted rows and the SQL text that produced
                            // them.
                            final SqcQueryListFragment queryListFragment = SqcQueryListFragment.newInstance(
                                    sAPP_CODE, sHH_TYPE, epbApplication, sWH_ID, sqcItemList, sql);
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;

                            final FragmentTransaction transaction =
                                    getActivity().getFragmentManager().beginTransaction();
                            // 淡出的效果
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // 第一個參數: 要被new fragment取代的位置
                            transaction.replace(R.id.sqcActivityRelativeLayout,
                                    queryListFragment,
                                    "queryListFragment");
                            // 有提供addToBackStack, 先唔會得成個Activity去background running
                            transaction.addToBackStack(null);
                            // commit only schedules the replacement. The finally block's
                            // setEnablement(true) therefore still finds this fragment's views and
                            // re-enables them, so they are enabled when the user returns through
                            // the back stack.
                            transaction.commit();
                        } else {
                            // An empty result keeps the user here with a message and puts focus
                            // back on the document-id field.
                            final String sMessage = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();

                            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            // 設定係有field有focus
                            ControlUtil.editTextGetFocus(txtDOC_ID);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (final Exception e) {
                // The dismissal is repeated in case the exception happened during or before the
                // first one.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // finally runs on every path. In the detached case setEnablement returns at once
                // because the activity is null.
                setEnablement(true);
            }
        }
    }

    /**
     * Exact document-id lookup for Enter in txtDOC_ID. It ignores the other filter fields. A
     * single hit is opened for editing through EditStartAsyncTask instead of being shown in a
     * list.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private String sql;

        private final String appCode;
        private final String docId;

        private FindDocAsyncTask(final String appCode, final String docId) {
            this.appCode = appCode;
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                // Same columns and status and org conditions as QueryAsyncTask, but DOC_ID must
                // equal the entered id, with its single quotes doubled. No date or other filter
                // applies.
                final String mUrl = epbApplication.m_epbSetting.m_url + "getData";

                // REC_KEY, DOC_ID, DOC_DATE, USER_ID, USER_NAME, SUPP_ID, NAME, CONTAINER_NO, SEAL_NO
                sql = "select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,A.USER_ID,B.NAME as USER_NAME,A.SUPP_ID,A.NAME,A.CONTAINER_NO,A.SEAL_NO from SQCMAS A,EP_USER B where A.USER_ID = B.USER_ID and (A.STATUS_FLG = 'A' OR A.STATUS_FLG = 'L') and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' and A.DOC_ID = '" + docId.replace("'", "''") + "' order by DOC_DATE desc ,DOC_ID";

                final JSONObject jSendObject = new JSONObject();
                final JSONObject jSendData = new JSONObject();

                jSendData.put("sql", sql);

                jSendObject.put("data", jSendData);

                final String jReturn = HttpClient.invoke(mUrl, jSendObject.toString());

                // The reply is wrapped into an EpbReturnObject exactly as in QueryAsyncTask.
                if ((null != jReturn) && (!"".equals(jReturn))) {
                    final JSONObject jsonObject = new JSONObject(jReturn);
                    final String sReturnStatus = EpbFunction.getString(jsonObject.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObject.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sReturnStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                final String message = e.getMessage();

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                // Closes the dialog first. The success, failure and exception branches below all
                // run after it.
                ProgressDialogUtil.dismissProgressDialog();

                // 日後新增Toast之前, 請保持對context做出驗證, 或try catch NPE
                // 呢度驗證context, 寓意有可能context變null, 可以try catch掉
                if (null == getActivity()) {
                    final String tag = getClass().getName();
                    Log.d(tag, "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        final JSONObject jsonObject = (JSONObject) epbReturnObject.object;

                        final JSONArray jItems = jsonObject.getJSONObject("data").getJSONArray("item");
                        // Any hit clears txtDOC_ID so the next entry starts empty. This happens
                        // before the code decides between one row and several.
                        if (jItems.length() >= 1) {
                            // 已找到相應之單, 清空txtDOC_ID之field
                            ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).setText("");

                            // Exactly one row starts the edit flow for that document. Several rows
                            // carrying the same id are converted and shown on the list screen,
                            // just as QueryAsyncTask does.
                            if ((jItems.length() == 1)) {
                                // 自動轉頁
                                final JSONObject js = jItems.getJSONObject(0);
                                final SqcDocumentItem sqcDocumentItem = SqcDocumentItem.getDocumentItem(js);

                                // Any earlier edit start is cancelled before the new one is
                                // launched for the matched document.
                                if (null != editStartAsyncTask) {
                                    editStartAsyncTask.cancel(true);
                                }
                                editStartAsyncTask = new EditStartAsyncTask(sqcDocumentItem);
                                editStartAsyncTask.execute();
                            } else {
                                // 把json配成list
                                final List<SqcDocumentItem> sqcItemList = new ArrayList<>();

                                for (int i = 0, len = jItems.length(); i < len; i ++) {
                                    final JSONObject js = jItems.getJSONObject(i);
                                    sqcItemList.add(SqcDocumentItem.getDocumentItem(js));
                                }

                                // The list gets this task's exact-match SQL, not the filter query.
                                final SqcQueryListFragment queryListFragment = SqcQueryListFragment.newInstance(
                                        sAPP_CODE, sHH_TYPE, epbApplication, sWH_ID, sqcItemList, sql);
                                queryListFragment.bSCAN_FLG = bSCAN_FLG;

                                final FragmentTransaction transaction =
                                        getActivity().getFragmentManager().beginTransaction();
                                // 淡出的效果
                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                // 第一個參數: 要被new fragment取代的位置
                                transaction.replace(R.id.sqcActivityRelativeLayout,
                                        queryListFragment,
                                        "queryListFragment");
                                // 有提供addToBackStack, 先唔會得成個Activity去background running
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        } else {
                            final String sMessage = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();

                            // With no rows the field keeps its text and has it fully selected, so
                            // the next entry replaces it.
                            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.requestFocus();
                            txtDOC_ID.selectAll();
                        }
                    } else {
                        // On a server or network failure the message is shown and the id stays
                        // selected for another try.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                        final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                }
            } catch (final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs after an edit start has been launched too. In that case the controls
                // disabled by EditStartAsyncTask's onPreExecute are switched back on here.
                setEnablement(true);
            }
        }
    }

    /**
     * Finds documents that have a line for the entered PLU's stock item. The PLU is resolved to
     * one stock id plus five attributes, and an SQCLINE row must match all six. distinct collapses
     * a document with several matching lines into one row.
     */
    private class QueryDocPluIdAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private String sql;

        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sDOC_ID;
        private final String sUSER_ID;
        private final String sPLU_ID;
        private final String sDOC_DATE_FROM;
        private final String sDOC_DATE_TO;
        private final String sSUPP_ID;

        private QueryDocPluIdAsyncTask(final String sHH_TYPE, final String sAPP_CODE, final String sDOC_ID,
                final String sUSER_ID, final String sPLU_ID, final String sDOC_DATE_FROM,
                final String sDOC_DATE_TO, final String sSUPP_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sDOC_ID = sDOC_ID;
            this.sUSER_ID = sUSER_ID;
            this.sPLU_ID = sPLU_ID;
            this.sDOC_DATE_FROM = sDOC_DATE_FROM;
            this.sDOC_DATE_TO = sDOC_DATE_TO;
            this.sSUPP_ID = sSUPP_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String mUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Selects the same columns as the other searches, so
                // SqcDocumentItem.getDocumentItem can read the rows the same way.
                sql = "select distinct A.REC_KEY,A.DOC_ID,";
                sql += "to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE";

                sql +=  ",A.USER_ID,B.NAME as USER_NAME,A.SUPP_ID,A.NAME,A.CONTAINER_NO,A.SEAL_NO from SQCMAS A,SQCLINE C,EP_USER B";

                // Subquery D keeps at most one PLUMASALL row for the PLU because of ROWNUM <= 1.
                // If the PLU is listed more than once, whichever row comes first is used. If no
                // row matches, the join returns no documents.
                sql += ",(select STK_ID,STKATTR1,STKATTR2,STKATTR3,STKATTR4,STKATTR5 from PLUMASALL where PLU_ID = '" + sPLU_ID.replaceAll("'", "''") + "' and ROWNUM <=1) D";

                sql += " where A.REC_KEY = C.MAS_REC_KEY";
                sql += " and A.USER_ID = B.USER_ID";
                sql += " and (A.STATUS_FLG = 'A' OR A.STATUS_FLG = 'L')";
                sql += " and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'";
                // nvl turns null into '*' on both sides, so a null attribute on the line matches a
                // null attribute on the PLU. For example, STKATTR3 null on both gives '*' = '*'
                // and the line passes. A stored '*' also equals a null.
                sql += " and C.STK_ID = D.STK_ID and nvl(C.STKATTR1,'*') = nvl(D.STKATTR1,'*') and nvl(C.STKATTR2,'*') = nvl(D.STKATTR2,'*') and nvl(C.STKATTR3,'*') = nvl(D.STKATTR3,'*') and nvl(C.STKATTR4,'*') = nvl(D.STKATTR4,'*') and nvl(C.STKATTR5,'*') = nvl(D.STKATTR5,'*')";

                // Document id stays a substring match here. The supplier below must match exactly,
                // while QueryAsyncTask uses a substring match for supplier.
                if (!"".equals(sDOC_ID)) {
                    sql += " and A.DOC_ID like '%" + sDOC_ID.replace("'", "''") + "%'";
                }
                if (!"".equals(sUSER_ID)) {
                    sql += " and A.USER_ID = '" + sUSER_ID.replace("'", "''") + "'";
                }
                if (!"".equals(sSUPP_ID)) {
                    sql += " and A.SUPP_ID = '" + sSUPP_ID.replace("'", "''") + "'";
                }
                // The date bounds are inserted the same way as in QueryAsyncTask and need the same
                // YYYY-MM-DD text.
                if (!"".equals(sDOC_DATE_FROM)) {
                    sql += " and A.DOC_DATE >= to_date('" + sDOC_DATE_FROM + "','YYYY-MM-DD')";
                }
                if (!"".equals(sDOC_DATE_TO)) {
                    sql += " and A.DOC_DATE <= to_date('" + sDOC_DATE_TO + "','YYYY-MM-DD')";
                }
                sql += "order by DOC_DATE desc ,DOC_ID";

                final JSONObject jSendObject = new JSONObject();
                final JSONObject jSendData = new JSONObject();

                jSendData.put("sql", sql);

                jSendObject.put("data", jSendData);

                final String jReturn = HttpClient.invoke(mUrl, jSendObject.toString());

                if ((null != jReturn) && (!"".equals(jReturn))) {
                    final JSONObject jsonObject = new JSONObject(jReturn);
                    final String sReturnStatus = EpbFunction.getString(jsonObject.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObject.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sReturnStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                final String message = e.getMessage();

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // 日後新增Toast之前, 請保持對context做出驗證, 或try catch NPE
                // 呢度驗證context, 寓意有可能context變null, 可以try catch掉
                if (null == getActivity()) {
                    final String tag = getClass().getName();
                    Log.d(tag, "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        final JSONObject jsonObject = (JSONObject) epbReturnObject.object;

                        final JSONArray jItems = jsonObject.getJSONObject("data").getJSONArray("item");
                        // Every non-empty result, even one row, goes to the list screen together
                        // with this PLU query's SQL.
                        if (jItems.length() >= 1) {
                            // 把json配成list
                            final List<SqcDocumentItem> sqcItemList = new ArrayList<>();

                            for (int i = 0, len = jItems.length(); i < len; i ++) {
                                final JSONObject js = jItems.getJSONObject(i);
                                sqcItemList.add(SqcDocumentItem.getDocumentItem(js));
                            }

                            final SqcQueryListFragment queryListFragment = SqcQueryListFragment.newInstance(
                                    sAPP_CODE, sHH_TYPE, epbApplication, sWH_ID, sqcItemList, sql);
                            queryListFragment.bSCAN_FLG = bSCAN_FLG;

                            final FragmentTransaction transaction =
                                    getActivity().getFragmentManager().beginTransaction();
                            // 淡出的效果
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // 第一個參數: 要被new fragment取代的位置
                            transaction.replace(R.id.sqcActivityRelativeLayout,
                                    queryListFragment,
                                    "queryListFragment");
                            // 有提供addToBackStack, 先唔會得成個Activity去background running
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            final String sMessage = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();

                            // An empty result sends focus back to the document-id field and leaves
                            // the PLU text in place.
                            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            // 設定係有field有focus
                            ControlUtil.editTextGetFocus(txtDOC_ID);
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server to run SQC_CALCULATE for the chosen document before editing. Only status S
     * opens SqcEditFragment for that document; any other status leaves the user here with the
     * server's message.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final SqcDocumentItem documentItem;

        private EditStartAsyncTask(final SqcDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                // Uses the normalMethod endpoint, which takes a method name and its parameters
                // rather than an SQL statement.
                final String mUrl = epbApplication.m_epbSetting.m_url + "normalMethod";

                final JSONObject jSendObject = new JSONObject();
                final JSONObject jSendData = new JSONObject();

                jSendData.put("method", "SQC_CALCULATE");
                jSendData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jSendData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jSendData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // The document is identified to the server by its REC_KEY, along with the current
                // user, org and location ids.
                jSendData.put("srcRecKey", documentItem.sREC_KEY);

                jSendObject.put("data", jSendData);

                final String jReturn = HttpClient.invoke(mUrl, jSendObject.toString());

                if ((null != jReturn) && (!"".equals(jReturn))) {
                    final JSONObject jsonObject = new JSONObject(jReturn);
                    final String sReturnStatus = EpbFunction.getString(jsonObject.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObject.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sReturnStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                final String message = e.getMessage();

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                // Dismisses the dialog this task showed in its own onPreExecute.
                ProgressDialogUtil.dismissProgressDialog();

                // 日後新增Toast之前, 請保持對context做出驗證, 或try catch NPE
                // 呢度驗證context, 寓意有可能context變null, 可以try catch掉
                if (null == getActivity()) {
                    final String tag = getClass().getName();
                    Log.d(tag, "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        final JSONObject jsonObject = (JSONObject) epbReturnObject.object;

                        // The edit fragment receives the document item found by FindDocAsyncTask,
                        // not the server's reply. The reply only decides whether editing starts.
                        final SqcEditFragment editFragment = SqcEditFragment.newInstance(sAPP_CODE,
                                sHH_TYPE, epbApplication, sWH_ID, documentItem);
                        editFragment.bSCAN_FLG = bSCAN_FLG;

                        final FragmentTransaction transaction =
                                getActivity().getFragmentManager().beginTransaction();
                        // 淡出的效果
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // 第一個參數: 要被new fragment取代的位置
                        transaction.replace(R.id.sqcActivityRelativeLayout,
                                editFragment,
                                "editFragment");
                        // 有提供addToBackStack, 先唔會得成個Activity去background running
                        transaction.addToBackStack(null);
                        // After the commit, the host is cast to SqcActivity and its editFragment
                        // field is set to the new fragment. Any other host type throws, and the
                        // catch below shows that as a toast.
                        transaction.commit();

                        ((SqcActivity)getActivity()).editFragment = editFragment;
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (final Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // The controls are re-enabled whether or not editing started.
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the default warehouse for the user's org and location from getDefaultWH. Success
     * fills sWH_ID and sWH_NAME and sets bInitWH. Any failure shows the message and finishes the
     * activity.
     */
    private class GetDefaultWhAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultWhAsyncTask(final String orgId, final String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String mUrl = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                final JSONObject jSendObject = new JSONObject();
                final JSONObject jSendData = new JSONObject();

                // Sends the app's charset along with the org and location ids read from
                // epbApplication.
                jSendData.put("charset", epbApplication.charset);
                jSendData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jSendData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);

                jSendObject.put("data", jSendData);

                final String jReturn = HttpClient.invoke(mUrl, jSendObject.toString());

                if ((null != jReturn) && (!"".equals(jReturn))) {
                    final JSONObject jsonObject = new JSONObject(jReturn);
                    final String sReturnStatus = EpbFunction.getString(jsonObject.getString("status"));
                    final String sMessage = EpbFunction.getString(jsonObject.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sReturnStatus;
                    epbReturnObject.message = sMessage;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                final String message = e.getMessage();

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // context已被destroy就唔理
                if (null != getActivity()) {
                    if ("S".equals(epbReturnObject.status)) {
                        final JSONObject jsonObject = (JSONObject) epbReturnObject.object;

                        final JSONObject jItems = jsonObject.getJSONObject("data");
                        // optString falls back to an empty value, so a data object without WH_ID
                        // or WH_NAME still counts as success and bInitWH becomes true.
                        sWH_ID = jItems.optString("WH_ID", "");
                        sWH_NAME = jItems.optString("WH_NAME", "");

                        bInitWH = true;
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

                        // On failure the activity is closed instead of leaving the screen without
                        // a default warehouse.
                        getActivity().finish();
                    }
                }
             } catch (final Exception e) {
                // Any exception while reading the reply also shows its message and ends the
                // activity.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
}
