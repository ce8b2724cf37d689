/*
 * A sales document list screen: it loads the user's default store, queries the server for sales
 * header rows filtered by status, lists them, and opens an edit screen for a new or a tapped
 * record. Every request runs as an AsyncTask that reads the server URL and the user's ids from the
 * application object, shows a progress dialog and disables the buttons until its result arrives on
 * the UI thread. One lazily created adapter holds the rows; it is filled by the query task, saved
 * with the instance state and restored in onCreate. The store id from the default-store task is
 * handed to every edit screen. When the edit screen calls back through BackInterface, the list is
 * queried again.
 */
package com.bririren.epb_handheld.sales;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.SrcEntity;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the list rows and the three buttons, and as the BackInterface
 * passed to SalesEditFragment so that screen can ask this list to refresh.
 */
public class SalesMainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, BackInterface {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the loaded rows and the
     * initialized flag across recreation.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    // fragment parameters
    private String mParam1;
    private String mParam2;
    private EpbApplication epbApplication;
    /**
     * Set directly by newInstance and again from the arguments in onCreate, so the values survive
     * recreation; the query, new and edit requests all read them.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Called by the edit screen through the BackInterface reference it was given; it re-runs the
     * query with the current spinner status so the list shows any changes.
     */
    @Override
    public void onBack() {
        query();
    }

    /**
     * Row adapter for the document list; the base ArrayAdapter inflates sales_fragment_main_item
     * and uses txtDocId as its text view.
     */
    private class EpbDataAdapter extends ArrayAdapter<SalesDocumentItem> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.sales_fragment_main_item , R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call inflates or recycles the row and writes item.toString() into txtDocId;
            // the next lines overwrite that text with the document id and date.
            View rootView = super.getView(position, convertView, parent);
            SalesDocumentItem item = getItem(position);

            TextView txtDocId = (TextView) rootView.findViewById(R.id.txtDocId);
            TextView txtDocDate = (TextView) rootView.findViewById(R.id.txtDocDate);

            txtDocId.setText(item.docId);
            txtDocDate.setText(item.docDate);
            return rootView;
        }

        /**
         * Copies the rows into an ArrayList so the whole list can be put into the Bundle with
         * putSerializable in onSaveInstanceState.
         */
        public ArrayList<SalesDocumentItem> collectEpbDataList() {
            ArrayList<SalesDocumentItem> collectedEpbDataList = new ArrayList<SalesDocumentItem>();
            for (int index = 0; index < getCount(); ++index) {
                collectedEpbDataList.add(getItem(index));
            }
            return collectedEpbDataList;
        }
    }

    // adapter
    private EpbDataAdapter adapter;
    /**
     * Becomes true after the first successful query and is saved and restored with the instance
     * state.
     */
    private boolean blockInitialized = false;

    /**
     * Puts both codes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, and also into the fields for immediate use.
     */
    public static SalesMainFragment newInstance(String APP_CODE,String HH_TYPE) {
        SalesMainFragment fragment = new SalesMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the same adapter the list view shows, so the row's REC_KEY selects
        // which record GetMasTask loads.
        SalesDocumentItem item = getAdapter().getItem(position);
        getMas(item.recKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field values serve as the defaults when an argument is absent.
        sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        // On recreation the saved rows are put back into the adapter so the list shows them
        // without a new server query.
        if (savedInstanceState != null) {
            ArrayList<SalesDocumentItem> epbDataList = (ArrayList<SalesDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cached here because every task reads the server URL and the logged-in user from it; the
        // tasks are started only after this view exists.
        epbApplication = (EpbApplication) getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.sales_fragment_main, container, false);

        //狀態選項
        Spinner spinnerSRC = (Spinner) rootView.findViewById(R.id.spinnerSRC);
        // Each entry is a status code and its label; "ALL" is a code that QueryAsyncTask treats as
        // "no status condition".
        List<SrcEntity> srcEntityList = new ArrayList<>();
        srcEntityList.add(new SrcEntity("ALL", "All"));
        srcEntityList.add(new SrcEntity("A", "Active"));
        srcEntityList.add(new SrcEntity("B", "Trfr"));
        srcEntityList.add(new SrcEntity("D", "Pick"));
        srcEntityList.add(new SrcEntity("E", "Cancel"));
        srcEntityList.add(new SrcEntity("F", "Saled"));
        srcEntityList.add(new SrcEntity("P", "Complete"));
        MyAdapter SrcEntityAdapter = new MyAdapter(getActivity(), srcEntityList);
        spinnerSRC.setAdapter(SrcEntityAdapter);
        // Selecting a status does nothing by itself; query() reads the spinner's current selection
        // only when the query button is pressed.
        spinnerSRC.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnQuery = (Button) rootView.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnNew = (Button) rootView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

        // The list view shares the adapter with the tasks and the saved state, and shows
        // dataFragmentListEmptyView while the adapter has no rows.
        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        if (!blockInitialized) {
            adjustEmptyView(rootView, false);
        } else {
            adjustEmptyView(rootView, false);
        }

        // bDefault turns true only when the default-store request succeeds; it is not saved in the
        // instance state, so a recreated fragment fetches the store again. Any earlier request is
        // cancelled first.
        if (!this.bDefault)
        {
            if (getDefaultAsyncTask != null)
                getDefaultAsyncTask.cancel(true);
            getDefaultAsyncTask = new GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The fragment is the single click listener for the three buttons, so the view id picks
        // the action.
        int res_id = view.getId();
        if( res_id == R.id.btnQuery )
        {
            query();
        }
        else if( res_id == R.id.btnBack )
        {
            back();
        }
        else if( res_id == R.id.btnNew )
        {
            newMas();
        }
    }

    private void back()
    {
        getActivity().finish();
    }

    /**
     * Status to filter by: the spinner's selected code, or the last successfully queried status
     * when the spinner is missing or has no selection; sSTATUS_LAST starts empty, which means no
     * filter.
     */
    private void query(){
        //狀態
        String sSTATUS = this.sSTATUS_LAST;
        Spinner spinnerSRC = (Spinner) getActivity().findViewById(R.id.spinnerSRC);
        if (spinnerSRC != null)
        {
            if(spinnerSRC.getSelectedItem() !=null)
            {
                sSTATUS = ((SrcEntity) spinnerSRC.getSelectedItem()).getSrcCode();
            }
        }
        // AsyncTask skips onPostExecute for a cancelled task, so only the newest query's result
        // reaches the adapter.
        if (queryAsyncTask != null)
            queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sSTATUS);
        queryAsyncTask.execute();
    }

    /**
     * Holds its own copy of the type, app code and status taken when it was created, so later
     * field changes do not affect a running request.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSTATUS;

        private QueryAsyncTask(String sHH_TYPE,String sAPP_CODE,String sSTATUS) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSTATUS = sSTATUS;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The endpoint name is appended to the configured base URL; the same pattern is
                // used by every task here.
                String sURL = epbApplication.m_epbSetting.m_url + "getData";

                // The SQL is built here and sent as text; rows are limited to the user's location
                // and user id, and each single quote in a value is doubled so it stays inside the
                // SQL string literal.
                String sSQL = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from HH_SALE_MAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") + "' and USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'","''") + "'";

                //狀態條件
                if(!"".equals(sSTATUS) && !"ALL".equals(sSTATUS))
                {
                    // An empty status or "ALL" adds no condition; for example choosing Pick gives
                    // code "D" and appends STATUS = 'D'.
                    sSQL += " and STATUS = '" + sSTATUS.replace("'","''") + "'" ;
                }
                //排序
                sSQL += "order by DOC_DATE desc ,DOC_ID";

                // The request body has the form {"data":{"sql":"..."}}.
                JSONObject jsonParameter = new JSONObject();
                          JSONObject jsonData = new JSONObject();
                                     jsonData.put("sql", sSQL);
                          jsonParameter.put("data", jsonData);

                // A null or empty reply becomes a failed result with the no-network message
                // instead of being parsed.
                final  String sReturn = HttpClient.invoke( sURL ,jsonParameter.toString());
                if( sReturn == null || "".equals(sReturn))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F"; //結果
                    epbReturnObject.message = getString(R.string.string_message_no_return_network); //執行結果
                    return epbReturnObject;
                }
                // getString throws JSONException when status or message is missing; the catch
                // below turns that into a failed result.
                JSONObject jsonObject = new JSONObject( sReturn );
                String sStatus = EpbFunction.getString( jsonObject.getString("status")) ; //結果
                String sMessage = EpbFunction.getString( jsonObject.getString("message") );//執行結果

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable throwable) {
                // Catching Throwable means any failure, including JSON and network errors, comes
                // back as a status "F" result rather than ending the worker; the message may be
                // null.
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F"; //結果
                epbReturnObject.message = sMessage; //執行結果
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the controls stay disabled until the
            // finally block in onPostExecute re-enables them.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // The dialog is dismissed before the activity check so it is closed even when the
                // result is discarded.
                ProgressDialogUtil.dismissProgressDialog();
                // guard for the case when the context has been destroyed
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only the status "S" is handled as success; any other status shows the server's
                // message.
                if( "S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                               // The expected reply is
                               // {"status":"S","message":...,"data":{"item":[{"REC_KEY","DOC_ID","DOC_DATE"},...]}};
                               // a missing data or item throws into the catch, while missing
                               // columns in a row become "" through optString.
                               jsonObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = jsonObject.getJSONArray("item");
                    List<SalesDocumentItem> epbDataList = new ArrayList<>();
                    int length = jsonArray.length();
                    for (int index = 0; index < length; ++index) {
                        JSONObject itemObject = jsonArray.getJSONObject(index);
                        SalesDocumentItem item = new SalesDocumentItem();
                        item.recKey = itemObject.optString("REC_KEY", "");
                        item.docId = itemObject.optString("DOC_ID","");
                        item.docDate = itemObject.optString("DOC_DATE","");
                        epbDataList.add(item);
                    }
                    // The status is remembered only after a successful query, so a failed query
                    // does not change the fallback used by query().
                    sSTATUS_LAST = this.sSTATUS;

                    // The rows replace the adapter's contents as a whole rather than being merged
                    // with earlier results.
                    getAdapter().clear();
                    getAdapter().addAll(epbDataList);
                    blockInitialized = true;

                    // getView() is null once the fragment's view is destroyed, so the indicators
                    // are adjusted only while the view exists.
                    View rootView = getView();
                    if (rootView != null) {
                        adjustEmptyView(rootView, false);
                    }
                }else{
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                }
            } catch(Exception e){
                // Parse and cast errors from the success branch end here and are shown as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // The finally block runs even after the early return above; setEnablement itself
                // returns when there is no activity.
                setEnablement(true);
            }
        }
    }

    /**
     * Latest query task, kept so query() can cancel it before starting another.
     */
    private QueryAsyncTask queryAsyncTask = null;
    ////////////

    private void newMas(){
        // A second press cancels the previous create request so only one edit screen is opened
        // from it.
        if (newMasTask != null)
            newMasTask.cancel(true);
        newMasTask = new NewMasTask(this,sHH_TYPE, sAPP_CODE );
        newMasTask.execute();
    }

    /**
     * Asks the server to create a new sales header for the current user and location, then opens
     * SalesEditFragment on the returned bill.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BackInterface backInterface;
        private final String sHH_TYPE;
        private final String sAPP_CODE;

        private NewMasTask(BackInterface backInterface, String sHH_TYPE, String sAPP_CODE ) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.backInterface = backInterface;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "newHHSALES";

                JSONObject jsonParameter = new JSONObject();
                          JSONObject jsonData = new JSONObject();
                                     // The body is {"data":{HH_TYPE, APP_CODE, USER_ID, USER_NAME,
                                     // ORG_ID, LOC_ID}}, taken from this task and the
                                     // application's user.
                                     jsonData.put("HH_TYPE", sHH_TYPE);                 //客戶端種類
                                     jsonData.put("APP_CODE", sAPP_CODE);               //系統代碼
                                     jsonData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                                     jsonData.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                                     jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                                     jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                          jsonParameter.put("data", jsonData);

                final  String sReturn = HttpClient.invoke( sURL ,jsonParameter.toString());
                if( sReturn == null || "".equals(sReturn))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F"; //結果
                    epbReturnObject.message = getString(R.string.string_message_no_return_network); //執行結果
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject( sReturn );
                String sStatus = EpbFunction.getString( jsonObject.getString("status")) ; //結果
                String sMessage = EpbFunction.getString( jsonObject.getString("message") );//執行結果

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F"; //結果
                epbReturnObject.message = sMessage; //執行結果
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
                    return;
                }
                // Success expects data.bill in the reply; HH_SALE_MAS.getBill builds the header
                // entity from it.
                if( "S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    jsonObject = jsonObject.getJSONObject("data");
                    JSONObject billObject = jsonObject.getJSONObject("bill");

                    HH_SALE_MAS masEntity = HH_SALE_MAS.getBill(billObject);

                    // sSTORE_ID is read when the result arrives; if the default-store request has
                    // not succeeded yet, the edit screen gets "".
                    SalesEditFragment editFragment = SalesEditFragment.newInstance(sAPP_CODE, sHH_TYPE, backInterface, epbApplication, masEntity, sSTORE_ID );
                    FragmentManager fragManager = getActivity().getFragmentManager();
                    // Replacing the activity's container and adding the transaction to the back
                    // stack lets the device back button return to this list.
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // 添加一個轉場樣式
                    fragTransaction.replace(R.id.salesActivityRelativeLayout, editFragment, "editFragment"); //使用剛創建的fragment取代 salesActivityRelativeLayout 的內容
                    fragTransaction.addToBackStack(null);// add the fragment, so we can use back button in device
                    fragTransaction.commit();
                } else{
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Latest create task, kept so newMas() can cancel it before starting another.
     */
    private NewMasTask newMasTask = null;

    //////////////
    private void getMas(String sREC_KEY){
        if (getMasTask != null)
            getMasTask.cancel(true);
        getMasTask = new GetMasTask(this,sREC_KEY);
        getMasTask.execute();
    }

    /**
     * Fetches an existing header by REC_KEY and opens SalesEditFragment with it, passing this
     * fragment as the BackInterface.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BackInterface backInterface;
        private final String sREC_KEY;

        private GetMasTask(BackInterface backInterface, String sREC_KEY) {
            this.backInterface = backInterface;
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getHHSALES";

                JSONObject jsonParameter = new JSONObject();
                          JSONObject jsonData = new JSONObject();
                                     // The body is {"data":{"REC_KEY":...}}.
                                     jsonData.put("REC_KEY", sREC_KEY );
                          jsonParameter.put("data", jsonData);

                final  String sReturn = HttpClient.invoke( sURL ,jsonParameter.toString());
                if( sReturn == null || "".equals(sReturn))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                                    epbReturnObject.status = "F"; //結果
                                    epbReturnObject.message = getString(R.string.string_message_no_return_network); //執行結果
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject( sReturn );
                String sStatus = EpbFunction.getString( jsonObject.getString("status")) ; //結果
                String sMessage = EpbFunction.getString( jsonObject.getString("message") );//執行結果

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                                epbReturnObject.status = sStatus;
                                epbReturnObject.message = sMessage;
                                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                                epbReturnObject.status = "F"; //結果
                                epbReturnObject.message = sMessage; //執行結果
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
                    return;
                }
                if( "S".equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                               jsonObject = jsonObject.getJSONObject("data");
                    JSONObject billObject = jsonObject.getJSONObject("bill");

                    // The reply has the same data.bill shape as the create request, so both paths
                    // build the entity the same way.
                    HH_SALE_MAS masEntity = HH_SALE_MAS.getBill(billObject);
                    SalesEditFragment editFragment = SalesEditFragment.newInstance(sAPP_CODE, sHH_TYPE, backInterface, epbApplication, masEntity, sSTORE_ID);
                    FragmentManager fragManager = getActivity().getFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); // 添加一個轉場樣式
                    fragTransaction.replace(R.id.salesActivityRelativeLayout, editFragment, "editFragment"); //使用剛創建的fragment取代 salesActivityRelativeLayout 的內容
                    fragTransaction.addToBackStack(null);// add the fragment, so we can use back button in device
                    fragTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    private GetMasTask getMasTask = null;

    //////////////
    private void deleteMas(){
        // Cancels any pending delete before starting a new one.
        if (deleteMasTask != null)
            deleteMasTask.cancel(true);
        deleteMasTask = new DeleteMasTask("1");
        deleteMasTask.execute();
    }

    /**
     * Posts a REC_KEY to deleteHHSALES; on success it shows the generic success string and leaves
     * the list as it is.
     */
    private class DeleteMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private DeleteMasTask(String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "deleteHHSALES";

                JSONObject jsonParameter = new JSONObject();
                          JSONObject jsonData = new JSONObject();
                                     // The body is {"data":{"REC_KEY":...}}.
                                     jsonData.put("REC_KEY", sREC_KEY );
                          jsonParameter.put("data", jsonData);

                final  String sReturn = HttpClient.invoke( sURL , jsonParameter.toString());
                if( sReturn == null || "".equals(sReturn))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                                    epbReturnObject.status = "F"; //結果
                                    epbReturnObject.message = getString(R.string.string_message_no_return_network); //執行結果
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject( sReturn );
                String sStatus = EpbFunction.getString( jsonObject.getString("status")) ; //結果
                String sMessage = EpbFunction.getString( jsonObject.getString("message") );//執行結果

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                                epbReturnObject.status = sStatus;
                                epbReturnObject.message = sMessage;
                                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                                epbReturnObject.status = "F"; //結果
                                epbReturnObject.message = sMessage; //執行結果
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
                    return;
                }
                // A non-"S" status shows the server's message instead of the success text.
                if( "S".equals(epbReturnObject.status)) {
                    String sMessage = getString(R.string.string_success);
                    Toast.makeText(getActivity(),sMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    private DeleteMasTask deleteMasTask = null;

    //////////////

    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        /**
         * Asks getDefaultWH for the user's default store, sending the org, location and user ids
         * read from the application object.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                JSONObject jsonParameter = new JSONObject();
                JSONObject jsonData = new JSONObject();
                          jsonData.put("orgId" , epbApplication.m_epbInfo.m_epbUser.orgId);
                          jsonData.put("locId" , epbApplication.m_epbInfo.m_epbUser.locId);
                          jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonParameter.put("data", jsonData);

                // Null or empty replies and thrown errors become a failed result, as in the other
                // tasks.
                final  String sReturn = HttpClient.invoke( sURL ,jsonParameter.toString());
                if( sReturn == null || "".equals(sReturn))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F"; //結果
                    epbReturnObject.message = getString(R.string.string_message_no_return_network); //執行結果
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject( sReturn );
                String sStatus  = EpbFunction.getString( jsonObject.getString("status")) ; //結果
                String sMessage = EpbFunction.getString( jsonObject.getString("message") );//執行結果

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String sMessage = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F"; //結果
                epbReturnObject.message = sMessage; //執行結果
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * On success the store id and name are stored and bDefault is set so later onCreateView
         * calls skip this request; on failure the message is shown and the whole activity is
         * closed.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if( getActivity() == null)
                {
                    return;
                }

                if( "S".equals(epbReturnObject.status)) {

                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                               jsonObject = jsonObject.getJSONObject("data");

                    // Missing fields become "" through optString.
                    sSTORE_ID = jsonObject.optString("STORE_ID","");
                    sSTORE_NAME = jsonObject.optString("STORE_NAME","");
                    bDefault = true;
                }else{

                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();

                }

            } catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Latest default-store task, kept so onCreateView can cancel it before starting another.
     */
    private GetDefaultAsyncTask getDefaultAsyncTask = null;
    private boolean bInit = false;
    /**
     * Guards onCreateView from requesting the default store again once it has been loaded.
     */
    private boolean bDefault = false;
    /**
     * Default store id passed to every SalesEditFragment; it stays "" until the default-store
     * request succeeds.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";

    /**
     * Views are found through the activity; when txtUSER_ID is not in the current layout the
     * method returns before touching any button, so the buttons change state only when that field
     * is present.
     */
    private void setEnablement(boolean enable)
    {
        if (getActivity() == null)
        {
            return;
        }
        EditText txtUSER_ID = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        if (txtUSER_ID == null)
        {
            return;
        }
        txtUSER_ID.setEnabled(enable);

        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(enable);

        Button btnNew = (Button) getActivity().findViewById(R.id.btnNew);
        btnNew.setEnabled(enable);

        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enable);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current rows and the initialized flag so onCreate can restore the list without
        // a new query.
        ArrayList<SalesDocumentItem> epbDataList = getAdapter().collectEpbDataList();
        outState.putSerializable(KEY_EP_DATA_LIST, epbDataList);
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Status of the last successful query; query() uses it when the spinner gives no selection.
     */
    private String sSTATUS_LAST = "";

    ///////////////////
    public class MyAdapter extends BaseAdapter {
        private List<SrcEntity> list;
        private Context context;

        /**
         * Spinner adapter over the status entries; getItem returns the SrcEntity itself, which is
         * why query() can cast the selected item and read its code.
         */
        public MyAdapter(Context context
                , List<SrcEntity> list) {
            this.list = list;
            this.context = context;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Entries have no ids of their own, so the position serves as the id.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates spinner_src_item only when no view is recycled and keeps its TextView in the
         * view's tag, so recycled rows skip findViewById.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ListItemView listItemView;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                // 获取spinner_src_item布局文件的视图
                convertView = inflater.inflate(R.layout.spinner_src_item, null);

                // 获取控件对象
                listItemView = new ListItemView();
                listItemView.txtNAME = (TextView) convertView.findViewById(R.id.txtNAME);

                // 设置控件集到convertView
                convertView.setTag(listItemView);
            } else {
                // A recycled view already carries the holder set when it was first inflated.
                listItemView = (ListItemView) convertView.getTag();
            }

            // 设置文字

            listItemView.txtNAME.setText(list.get(position).getName());

            return convertView;
        }

        /**
         * Holder stored in the row view's tag so its TextView can be reused.
         */
        public final class ListItemView { // 自定义控件集合
            public TextView txtNAME;
        }
    }
    ///////

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this constructor and then restores the arguments,
     * which is why newInstance stores its values there.
     */
    public SalesMainFragment() {
        // Required empty public constructor
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Forwards the Uri to the host only while one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host context must implement OnFragmentInteractionListener; any other host makes
     * attaching fail with a RuntimeException.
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
        super.onDetach();
        // Dropping the reference stops the fragment from holding the host after detaching.
        mListener = null;
    }

    /**
     * Created on first use, which can be in onCreate before any view exists; the list view, the
     * query task and the saved state all share this one instance.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * loading true shows the loading text and progress bar and hides the no-data text; false does
     * the reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
