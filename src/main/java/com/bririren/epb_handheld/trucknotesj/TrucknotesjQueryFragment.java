/*
 * Shows a search form for trucknote documents at the user's location and lists the matches. query
 * reads the document id and date range fields, cancels any running QueryAsyncTask and starts a new
 * one. The task builds a SQL filter, posts it as JSON to the server's getData endpoint and wraps
 * the reply in an EpbReturnObject. On success, onPostExecute turns the returned rows into
 * TrucknotesjQueryDocumentItem objects and swaps in TrucknotesjQueryListFragment on the back
 * stack, so going back returns here. While a query runs, a progress dialog is shown and the inputs
 * are disabled.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.DatePickerDialog;
import android.app.Fragment;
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
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrucknotesjQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener
{
    /**
     * Supplies the server URL, the charset and the logged-in user's location for each query.
     */
    private EpbApplication epbApplication;
    /**
     * The most recently started query, kept so a new query can cancel it before it completes.
     */
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * Creates the fragment with an empty argument bundle; nothing is read back from it.
     */
    public static TrucknotesjQueryFragment newInstance()
    {
        TrucknotesjQueryFragment fragment = new TrucknotesjQueryFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        epbApplication = (EpbApplication) getActivity().getApplication();

        View rLayout = inflater.inflate(R.layout.trucknotesj_fragment_query, container, false);

        EditText txtDOC_ID = (EditText) rLayout.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);
        // Returns true for the send and done editor actions and for the release of Enter, so these
        // are consumed in the field; a query only starts from the query button.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                boolean result = false;

                switch(i)
                {
                    case EditorInfo.IME_ACTION_SEND:
                        result = true;
                        break;

                    case EditorInfo.IME_ACTION_DONE:
                        result = true;
                        break;

                    default:
                        break;
                }

                if(keyEvent !=null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() && KeyEvent.ACTION_UP == keyEvent.getAction())
                {
                    result = true;
                }

                return result;
            }
        });

        // Consumes only the Enter key release. The Enter press and all other keys return false and
        // get default handling.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean result = false;

                if(KeyEvent.KEYCODE_ENTER == keyCode)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP)
                    {
                        result = true;
                    }
                }

                return result;
            }
        });

        EditText txtDOC_DATE_FROM = (EditText) rLayout.findViewById(R.id.txtDOC_DATE_FROM);
        // Both date fields go through ControlUtil.setEditTextEnable(false); their text is
        // otherwise set only by the defaults below and by the date pickers.
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);

        EditText txtDOC_DATE_TO = (EditText) rLayout.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // The range defaults to EpbFunction.getTwoWeekDateStr through getCurrentDateStr, so an
        // untouched form filters by that range.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoWeekDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        Button btnDOC_DATE_FROM = (Button) rLayout.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);

        Button btnDOC_DATE_TO = (Button) rLayout.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        Button btnQuery = (Button) rLayout.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) rLayout.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return rLayout;
    }

    @Override
    public void onClick(View v)
    {
        // Routes clicks from the four buttons; any other id is ignored.
        switch(v.getId())
        {
            case R.id.btnDOC_DATE_FROM://单据日期-From
                setDocDateFrom();
                break;

            case R.id.btnDOC_DATE_TO://单据日期-To
                setDocDateTo();
                break;

            case R.id.btnQuery://查询
                query();
                break;

            case R.id.btnBack://返回
                back();
                break;
        }
    }

    //开始单据日期
    private void setDocDateFrom()
    {
        // Opens a date picker preset to today, not to the date already in the field.
        int year, month, day;

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(TrucknotesjQueryFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                // The picker counts months from 0, so month + 1 is passed; picking March gives
                // month 2 and getDateStr receives 3. The resulting text must fit the 'YYYY-MM-DD'
                // pattern that to_date uses in the query.
                String dateStr = EpbFunction.getDateStr(year, month + 1, dayOfMonth);

                // Looked up through the activity rather than the inflated view, so this works only
                // while the form is in the activity's layout.
                EditText txtDOC_DATE_FROM = (EditText) TrucknotesjQueryFragment.this.getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(dateStr);
            }
        }, year, month, day);

        dialog.show();
    }

    //结束单据日期
    private void setDocDateTo()
    {
        int year, month, day;

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(TrucknotesjQueryFragment.this.getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                // The same 0-based month shift applies as in the From picker.
                String dateStr = EpbFunction.getDateStr(year, month + 1, dayOfMonth);

                EditText txtDOC_DATE_TO = (EditText) TrucknotesjQueryFragment.this.getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(dateStr);
            }
        }, year, month, day);

        dialog.show();
    }

    private void back()
    {
        // Pops the top back stack entry, which returns to whatever was shown before this form.
        getActivity().getFragmentManager().popBackStack();
    }

    private void query()
    {
        // The field values are read here on the UI thread and handed to the task, so the
        // background thread never touches views.
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        String docId = txtDOC_ID.getText().toString();

        EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
        String docDateFrom = txtDOC_DATE_FROM.getText().toString();

        EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
        String docDateTo = txtDOC_DATE_TO.getText().toString();

        if(null != queryAsyncTask)
        {
            // cancel(true) keeps the older task's onPostExecute from running, so only the newest
            // query can show a result or open a list.
            queryAsyncTask.cancel(true);
        }

        queryAsyncTask = new QueryAsyncTask(docDateFrom, docDateTo, docId);
        queryAsyncTask.execute();
    }

    /**
     * Switches the id field, the query button and the back button around a query; the date buttons
     * stay enabled.
     */
    private void setEnablement(boolean enabled)
    {
        // the activity may already be gone when a query finishes
        if(getActivity() == null)
        {
            return;
        }

        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);

        // Returns when the form's views are not in the activity's current layout, so the buttons
        // below are not looked up.
        if(txtDOC_ID == null)
        {
            return;
        }

        txtDOC_ID.setEnabled(enabled);

        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enabled);

        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);
    }

    /**
     * Returns true only for IME_ACTION_DONE.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
        boolean result = false;

        switch(actionId)
        {
            case EditorInfo.IME_ACTION_DONE:
                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Runs one query off the UI thread. The three filter values are fixed at construction.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String docId;
        private final String docDateFrom;
        private final String docDateTo;

        private QueryAsyncTask(String docDateFrom, String docDateTo, String docId)
        {
            this.docId = docId;
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            String url, docQuery, jsonString, resultString, status, message;

            EpbReturnObject epbReturnObject;

            try
            {
                // The endpoint is the configured base URL followed by getData.
                url = epbApplication.m_epbSetting.m_url + "getData";

                // The base query keeps only rows for the user's location with STATUS_FLG 'E' and
                // formats DOC_DATE as YYYY-MM-DD. Single quotes in the location are doubled so
                // they stay inside the SQL literal.
                docQuery = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from TRUCKNOTEMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and STATUS_FLG = 'E'";

                // Each filter is added only when its field is non-empty, so an empty field leaves
                // that bound open. With the dates and the id all empty, every row for the location
                // is returned.
                if(!"".equals(this.docDateFrom))
                {
                    docQuery = docQuery + " and DOC_DATE >= to_date('" + this.docDateFrom + "','YYYY-MM-DD')";
                }

                if(!"".equals(this.docDateTo))
                {
                    docQuery = docQuery + " and DOC_DATE <= to_date('" + this.docDateTo + "','YYYY-MM-DD')";
                }

                if(!"".equals(this.docId))
                {
                    // DOC_ID is matched as a substring: entering 0017 finds 2017101700001. Quotes
                    // are doubled here as well.
                    docQuery = docQuery + " and DOC_ID like '%" + this.docId.replace("'", "''") + "%'";
                }

                // Sorts the newest documents first, breaking ties by DOC_ID.
                docQuery = docQuery + "order by DOC_DATE desc ,DOC_ID";

                // The request body nests the charset and the sql under a data key.
                JSONObject dataJson = new JSONObject();
                dataJson.put("charset", epbApplication.charset);
                dataJson.put("sql", docQuery);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", dataJson);

                jsonString = jsonObject.toString();
                resultString = HttpClient.invoke(url, jsonString);

                // A null or empty reply becomes status F with the no-network-reply message.
                if(null == resultString || "".equals(resultString))
                {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = TrucknotesjQueryFragment.this.getString(R.string.string_message_no_return_network);
                }
                else
                {
                    // The whole reply is kept in object so onPostExecute can read data.item.
                    // getString throws if status or message is missing, and the catch below turns
                    // that into status F.
                    jsonObject = new JSONObject(resultString);

                    status = EpbFunction.getString(jsonObject.getString("status"));
                    message = EpbFunction.getString(jsonObject.getString("message"));

                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                }
            }
            catch(Throwable ex)
            {
                // Any failure, including network and JSON errors, yields status F with the
                // exception's message.
                message = ex.getMessage();

                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }

            return epbReturnObject;
        }

        @Override
        protected void onPreExecute()
        {
            // Progress is shown and the inputs are disabled before the background work starts, so
            // no second query or back press can happen mid-run.
            ProgressDialogUtil.showProgressDialog(TrucknotesjQueryFragment.this.getActivity());
            TrucknotesjQueryFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject)
        {
            try
            {
                // Dismissed first so the dialog closes whatever the outcome.
                ProgressDialogUtil.dismissProgressDialog();

                // If the fragment is no longer attached, the result is only logged; no toast or
                // fragment change is attempted.
                if(TrucknotesjQueryFragment.this.getActivity() == null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                }
                else if(!"S".equals(epbReturnObject.status))
                {
                    // Any status other than S counts as failure, and the message from the server
                    // or the exception is shown.
                    String message = epbReturnObject.message;
                    Toast.makeText(TrucknotesjQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    JSONObject jsonObjectRes = (JSONObject) epbReturnObject.object;

                    JSONObject dataJson = jsonObjectRes.getJSONObject("data");
                    // getJSONObject and getJSONArray throw if data or item is missing, which lands
                    // in the catch below.
                    JSONArray jsonArray = dataJson.getJSONArray("item");

                    // An empty array shows the no-document message and the form stays on screen.
                    if(jsonArray.length() < 1)
                    {
                        String message = TrucknotesjQueryFragment.this.getString(R.string.string_message_no_ducument);
                        Toast.makeText(TrucknotesjQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        List<TrucknotesjQueryDocumentItem> resultList = new ArrayList<TrucknotesjQueryDocumentItem>();
                        JSONObject jsonObject;

                        for(int i = 0, length = jsonArray.length(); i < length; i++)
                        {
                            jsonObject = jsonArray.getJSONObject(i);

                            TrucknotesjQueryDocumentItem item = new TrucknotesjQueryDocumentItem();
                            // Missing columns default to empty strings.
                            item.REC_KEY = jsonObject.optString("REC_KEY", "");
                            item.DOC_ID = jsonObject.optString("DOC_ID", "");
                            item.DOC_DATE = jsonObject.optString("DOC_DATE", "");

                            resultList.add(item);
                        }

                        TrucknotesjQueryListFragment container = TrucknotesjQueryListFragment.newInstance(TrucknotesjQueryFragment.this.epbApplication, resultList);

                        FragmentTransaction transaction = TrucknotesjQueryFragment.this.getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Replaces the content of the activity container with the list under the
                        // tag trucknotesjQueryListFragment. addToBackStack lets back() and the
                        // system back key return to this form.
                        transaction.replace(R.id.trucknotesjActivityRelativeLayout, container, "trucknotesjQueryListFragment");
                        transaction.addToBackStack(null);

                        transaction.commit();
                    }
                }
            }
            catch(Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();

                // Any parse or transaction error shows its message in a long toast.
                String message = ex.getMessage();
                Toast.makeText(TrucknotesjQueryFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            }
            finally
            {
                // Always re-enables the inputs, even after the list fragment was committed;
                // setEnablement returns quietly if the form's views are gone.
                TrucknotesjQueryFragment.this.setEnablement(true);
            }
        }
    }
}
