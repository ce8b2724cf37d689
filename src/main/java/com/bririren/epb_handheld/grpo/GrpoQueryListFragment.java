/*
 * Shows a list of documents, each with its id and date, and lets the user reload the list or open
 * one document for editing. newInstance hands over an initial list and an SQL string. The lazily
 * created adapter holds the rows across view rebuilds and saved state, and blockInitialized makes
 * sure the handed-over list is loaded only once. Refresh sends the stored SQL to the server's
 * getData action and replaces the rows. Tapping a row sends an importHH7 request, and a successful
 * reply pushes GrpoEditFragment onto the back stack. Both requests run as AsyncTasks that show a
 * progress dialog and disable the list until the reply is handled.
 */
package com.bririren.epb_handheld.grpo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrpoQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Copied onto the GrpoEditFragment this fragment opens, so the flag set here carries over to
     * the edit screen.
     */
    public boolean bSCAN_FLG = false;

    private OnFragmentInteractionListener mListener;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    /**
     * The query text is kept so that refresh can send the same query again; it is never built or
     * changed inside this class.
     */
    private String sql;
    /**
     * This is the list shown on the first view creation, and it is replaced by each successful
     * refresh. It is not put into the arguments, so after recreation the rows come from the
     * saved-state bundle instead.
     */
    private List<GrpoDocumentItem> EpbDataList;
    private EpbDataAdapter adapter;
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Becomes true once the rows have been loaded into the adapter. A later onCreateView, such as
     * when the user returns from the edit screen, then keeps the adapter's current rows and does
     * not overwrite them with EpbDataList.
     */
    private boolean blockInitialized = false;
    private EditStartAsyncTask editStartAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * Creates a list fragment showing the given documents; the sql is used to reload them on refresh.
     */
    public static GrpoQueryListFragment newInstance(String appCode, String hhType, EpbApplication epbApplication, List<GrpoDocumentItem> epDataList, String sql)
    {
        // The codes and sql are written to the arguments so onCreate can read them back after the
        // framework recreates the fragment. They are also set directly on the fields, because a
        // fresh instance gets no savedInstanceState and onCreate would not fill them in. The
        // application object and the list cannot go into arguments and are only set here.
        GrpoQueryListFragment fragment = new GrpoQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", appCode);
        args.putString("sHH_TYPE", hhType);
        args.putString("sql", sql);
        fragment.setArguments(args);
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = epDataList;
        fragment.sql = sql;
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btnRefresh:
                refresh();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back()
    {
        // Pops the top back-stack entry, which returns to whatever screen added this list.
        getActivity().getFragmentManager().popBackStack();
    }

    private void refresh()
    {
        // Cancelling the earlier query means its onPostExecute is not called, so only the newest
        // result replaces the rows.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes straight into the adapter, so the tapped row and the document sent to
        // the server always match.
        beginEditFun(getAdapter().getItem(i));
    }

    private void beginEditFun(GrpoDocumentItem doc)
    {
        // Only one import request is kept in flight; a second tap cancels the first so that two
        // edit screens are not pushed.
        if (editStartAsyncTask != null)
        {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(doc);
        editStartAsyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These fields are restored only on recreation. On a first creation they were already set
        // by newInstance. getAdapter needs the activity, which is attached by the time onCreate
        // runs.
        if (savedInstanceState != null)
        {
            sAPP_CODE = getArguments().getString("sAPP_CODE");
            sHH_TYPE = getArguments().getString("sHH_TYPE");
            sql = getArguments().getString("sql");
            epbApplication = (EpbApplication) getActivity().getApplication();
            List epDataList = (List)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null)
            {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // The saved flag is normally true here, which stops onCreateView from replacing the
            // restored rows with EpbDataList. That field is null after recreation.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.public_fragment_query_list, container, false);
        ((Button) v.findViewById(R.id.btnRefresh)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnBack)).setOnClickListener(this);
        // The adapter outlives this view, so a rebuilt ListView shows the same rows, including any
        // loaded by a refresh.
        ListView listView = (ListView) v.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // With no rows, for example when a refresh returns an empty item array, the ListView shows
        // this view in place of the list.
        listView.setEmptyView(v.findViewById(R.id.dataFragmentListEmptyView));
        if (!this.blockInitialized)
        {
            getAdapter().clear();
            getAdapter().addAll(this.EpbDataList);
            this.blockInitialized = true;
            adjustEmptyView(v, true);
        }
        else
        {
            adjustEmptyView(v, false);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The rows are copied into an ArrayList so they can be stored as a Serializable, which
        // means each GrpoDocumentItem must itself be serializable when the bundle is written.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host activity does not implement the callback interface, so a wrongly
        // hosted fragment fails when it is attached rather than when the callback is first used.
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
        // Cleared on detach so onButtonPressed does nothing while no activity is attached.
        mListener = null;
    }

    /**
     * Created on first use and then reused, so onCreate, onCreateView and both tasks all work on
     * one list of rows.
     */
    private EpbDataAdapter getAdapter()
    {
        if (this.adapter != null)
        {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    private void adjustEmptyView(View parentView, boolean isInitialize)
    {
        // Hides the no-data text, the loading text and the progress bar, each only if the layout
        // has it. The isInitialize argument does not change the outcome.
        View textView = parentView.findViewById(R.id.noDataTextView);
        if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }
        textView = parentView.findViewById(R.id.loadDataTextView);
        if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }
        View progressBar = parentView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setEnablement(boolean enablement)
    {
        // Async tasks can finish after the fragment has left its activity; in that case there is
        // no view to change, so the method simply returns.
        if (getActivity() == null)
        {
            return;
        }
        // The ListView is found through the activity's view tree, not through the fragment's own
        // root view.
        ListView list = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        if (list != null)
        {
            list.setEnabled(enablement);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    private class EpbDataAdapter extends ArrayAdapter<GrpoDocumentItem>
    {
        public EpbDataAdapter()
        {
            // The row layout and its id TextView are passed to the base adapter, which fills that
            // TextView with the item's toString; getView then overwrites it with the document id.
            super(getActivity(), R.layout.grpo_query_document_item, R.id.grDocumentItemDocIdTextView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            GrpoDocumentItem data = getItem(position);
            TextView tx = (TextView) v.findViewById(R.id.grDocumentItemDocIdTextView);
            TextView tx1 = (TextView) v.findViewById(R.id.grDocumentItemDocDateTextView);
            tx.setText(data.docId);
            tx1.setText(data.docDate);
            return v;
        }

        /**
         * Walks the adapter's current contents in display order. This includes rows added by a
         * refresh, not just the initial EpbDataList.
         */
        public ArrayList<GrpoDocumentItem> collectEpbDataList()
        {
            ArrayList<GrpoDocumentItem> dataList = new ArrayList<>();
            for (int i = 0; i < this.getCount(); i++)
            {
                dataList.add(this.getItem(i));
            }
            return dataList;
        }
    }

    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final GrpoDocumentItem documentItem;

        private EditStartAsyncTask(GrpoDocumentItem documentItem)
        {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // The request body has the shape {"data":{...}}. The app code and type are fixed,
                // user, org and location come from the logged-in user, and the document is
                // identified by both its id and its record key.
                String urlAction = epbApplication.m_epbSetting.m_url + "importHH7";
                JSONObject sendObject = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("appCode", "HAGRPO");
                dataObject.put("type", "IMPORT_HH7GRPO");
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObject.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                dataObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataObject.put("srcDocId", documentItem.docId);
                dataObject.put("srcRecKey", documentItem.recKey);
                dataObject.put("ref1", "");
                dataObject.put("ref2", "");
                dataObject.put("ref3", "");
                dataObject.put("ref4", "");
                sendObject.put("data", dataObject);
                String send = sendObject.toString();
                String result = HttpClient.invoke(urlAction, send);

                // A null or empty reply is turned into a failure with a network message. Any
                // exception, including malformed JSON or a missing status or message key, is also
                // turned into a failure carrying the exception's message. The UI thread therefore
                // always receives a result object.
                if ((result != null) && (!"".equals(result)))
                {
                    JSONObject resultObject = new JSONObject(result);
                    String status = EpbFunction.getString(resultObject.getString("status"));
                    String message = EpbFunction.getString(resultObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = resultObject;
                    return returnObject;
                }
                else
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            }
            catch (Throwable ex)
            {
                String message = ex.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(GrpoQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try
            {
                // The dialog is dismissed before the activity check, so it is closed even when the
                // result is thrown away.
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status))
                {
                    // Only status "S" counts as success. The reply must hold data.bill; a missing
                    // key throws JSONException, which the catch below shows as a toast.
                    HH7_MAS bill = HH7_MAS.getBill(((JSONObject) result.object).getJSONObject("data").getJSONObject("bill"));
                    GrpoEditFragment fragment = GrpoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                    fragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.grpoActivityRelativeLayout, fragment, "editFragment");
                    // Added to the back stack so that back on the edit screen returns here.
                    // Because blockInitialized is already true, the rows on display are kept.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else
                {
                    Toast toast = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
            finally
            {
                // Runs on every path, including the early return, so the list is always enabled
                // again; setEnablement itself ignores the call when no activity is attached.
                setEnablement(true);
            }
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String urlAction = epbApplication.m_epbSetting.m_url + "getData";
                JSONObject sendObject = new JSONObject();
                JSONObject dataObject = new JSONObject();
                // The server is sent only the stored SQL, as {"data":{"sql":...}}, and it replies
                // with the matching rows.
                dataObject.put("sql", sql);
                sendObject.put("data", dataObject);
                String send = sendObject.toString();
                String result = HttpClient.invoke(urlAction, send);

                if ((result != null) && (!"".equals(result)))
                {
                    JSONObject resultObject = new JSONObject(result);
                    String status = EpbFunction.getString(resultObject.getString("status"));
                    String message = EpbFunction.getString(resultObject.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = resultObject;
                    return returnObject;
                }
                else
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            }
            catch (Throwable ex)
            {
                String message = ex.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(GrpoQueryListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null)
                {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status))
                {
                    // The reply must carry data.item as an array. For example, three entries
                    // become three GrpoDocumentItem rows, and an empty array clears the list.
                    JSONObject re = ((JSONObject) result.object).getJSONObject("data");
                    JSONArray ja = re.getJSONArray("item");
                    List<GrpoDocumentItem> data = new ArrayList<>();
                    int length = ja.length();
                    for (int i = 0; i < length; i++)
                    {
                        data.add(GrpoDocumentItem.getDocumentItem(ja.getJSONObject(i)));
                    }
                    // Both the field and the adapter are replaced, so the new rows are shown now
                    // and are also the ones saved on the next state save.
                    EpbDataList = data;
                    getAdapter().clear();
                    getAdapter().addAll(EpbDataList);
                }
                else
                {
                    Toast toast = Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            catch (Exception e)
            {
                // A parse failure partway through leaves the previous rows in place, because the
                // adapter is only cleared after every item has been built.
                ProgressDialogUtil.dismissProgressDialog();
                Toast toast = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
            finally
            {
                setEnablement(true);
            }
        }
    }
}
