/*
 * Shows a list of document headers fetched from a server and lets the user open one or start a new
 * one. Pressing Enter in the user-id field or the query button runs QueryAsyncTask, which posts a
 * SQL select to the getData endpoint and refills the shared EpbDataAdapter. Tapping a row runs
 * GetMasTask. The new button opens a LovFragment whose choice comes back through onLovComplete and
 * runs NewMasTask. Both of those tasks turn the returned bill into HH7_MAS and replace this screen
 * with RnssjEditFragment. Every task disables input and shows a progress dialog while it runs, and
 * the listed rows and blockInitialized survive recreation through the saved-instance bundle.
 */
package com.bririren.epb_handheld.rnssj;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RnssjMainFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RnssjMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RnssjMainFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener,LovInterface {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for sHH_TYPE; the key above holds sAPP_CODE, and onCreate reads both back from
     * the arguments.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Keys that onSaveInstanceState and onCreate use to carry the listed rows and the
     * blockInitialized flag across recreation of the fragment.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private EpbApplication epbApplication;
    private String mParam1;
    private String mParam2;
    /**
     * onCreate passes the current value as the fallback when it reads the arguments, so a missing
     * key keeps what newInstance set or this empty default.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Becomes true once a query returns at least one row, and is saved and restored with the
     * instance state.
     */
    private boolean blockInitialized = false;

    private OnFragmentInteractionListener mListener;
    /**
     * Created lazily by getAdapter, so onCreate can fill it from saved state before any view
     * exists; the same instance backs the ListView.
     */
    private EpbDataAdapter adapter;

    /**
     * One slot per kind of request. Each starter cancels the task still held in its slot before it
     * stores and runs a new one, so only the latest request of each kind stays current.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;
    private GetMasTask getMasTask = null;
    private DeleteMasTask deleteMasTask = null;

    public RnssjMainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sAPP_CODE application code.
     * @param sHH_TYPE  handheld type.
     * @return A new instance of fragment RnssjMainFragment.
     */
    public static RnssjMainFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        // The values go into the arguments bundle, which the framework keeps when it recreates the
        // fragment, and also straight into the fields so they can be used at once.
        RnssjMainFragment fragment = new RnssjMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position selects the adapter row. Its record key drives GetMasTask, which opens that
        // document in the edit screen.
        RnssjDocumentItem ep = getAdapter().getItem(position);
        getMas(ep.recKey);
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        // Only a lookup of type SUPPSJRNS, which newMas starts, leads anywhere: the chosen id and
        // name become the supplier of the new record. Other types are ignored.
        if("SUPPSJRNS".equals(type)) newMasCallback(id,name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object carries the server URL and the logged-in user that every task
        // reads.
        epbApplication = (EpbApplication)getActivity().getApplication();
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
            sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        }
        // On recreation the rows shown before go back into the adapter, so the list reappears
        // without a new query; getAdapter creates the adapter here if needed.
        if( savedInstanceState!=null ){
            //restore
            List<RnssjDocumentItem> list = (List<RnssjDocumentItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if( list!= null ){
                getAdapter().clear();
                getAdapter().addAll(list);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication)getActivity().getApplication();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.rnssj_fragment_main, container, false);

        //txt User_Id
        final EditText txtUSER_ID = (EditText)view.findViewById(R.id.txtUSER_ID);
        txtUSER_ID.setSelectAllOnFocus(true);
        // Done or Send from the soft keyboard, or the release of an Enter key, runs the query with
        // the typed user id. Returning true consumes the event.
        txtUSER_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ( ( actionId == EditorInfo.IME_ACTION_DONE ) || ( actionId == EditorInfo.IME_ACTION_SEND ) || ( ( event != null ) && ( event.getKeyCode()==KeyEvent.KEYCODE_ENTER )&& ( event.getAction() == KeyEvent.ACTION_UP ) ) ) {
                    query();
                    return true;
                }else {
                    return false;
                }
            }
        });
        // Hardware Enter keys arrive here. Only the key-up runs the query, so one press queries
        // once; the key-down is passed on as unhandled.
        txtUSER_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( ( keyCode == KeyEvent.KEYCODE_ENTER )&& ( event.getAction() == KeyEvent.ACTION_UP )){
                    query();
                    return true;
                }else {
                    return false;
                }
            }
        });

        // All three buttons share onClick, which dispatches on the view id.
        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnNew = (Button) view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

        //設定Adapter
        ListView listView = (ListView)view.findViewById(R.id.rnssjMainFragmentListView);
        // The ListView uses the shared adapter, so rows added by QueryAsyncTask or restored in
        // onCreate appear here.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);

        //設定EmptyView
        listView.setEmptyView(view.findViewById(R.id.rnssjMainFragmentListEmptyView));
        // Both branches show the no-data message and hide the loading text and progress bar.
        if(!blockInitialized){
            adjustEmptyView(view,false);
        }else{
            adjustEmptyView(view,false);
        }

        // Registers for options-menu callbacks; onPrepareOptionsMenu below only defers to the
        // superclass.
        setHasOptionsMenu(true);//有OptionMenu
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnNew) {
            newMas();
        }
    }

    private void back() {
        // Finishes the whole hosting activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * 查詢Document Header的資料
     */
    private void query(){
        // The field is looked up through the activity, so the view must be attached. An empty
        // value makes QueryAsyncTask fall back to the logged-in user's id.
        EditText txtUSER_ID = (EditText)getActivity().findViewById(R.id.txtUSER_ID);
        String sUSER_ID = txtUSER_ID.getText().toString();

        if (queryAsyncTask != null)
            queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sUSER_ID);
        queryAsyncTask.execute();
    }

    private void newMas(){
        // Opens a lookup list of type SUPPSJRNS in place of this fragment, and the choice returns
        // through onLovComplete. Adding the transaction to the back stack lets Back return to this
        // list.
        LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "SUPPSJRNS", "SUPPSJRNS","");
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.rnssjActivityRelativeLayout, lovFragment, "lovFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    /**
     * Runs after the lookup returns and starts NewMasTask with the chosen supplier id and name,
     * plus this screen's type and app code.
     */
    private void newMasCallback(String SUPP_ID,String SUPP_NAME) {
        if (newMasTask != null)
            newMasTask.cancel(true);
        newMasTask = new NewMasTask(sHH_TYPE,sAPP_CODE,SUPP_ID,SUPP_NAME);
        newMasTask.execute();
    }
    private void getMas(String REC_KEY) {
        if (getMasTask != null)
            getMasTask.cancel(true);
        getMasTask = new GetMasTask(REC_KEY);
        getMasTask.execute();
    }

    private void deleteMas() {
        // Cancels any running delete task and posts deleteHH7 with the key given to DeleteMasTask.
        if(deleteMasTask != null) deleteMasTask.cancel(true);
        deleteMasTask = new DeleteMasTask("1");
        deleteMasTask.execute();
    }

    /**
     * 設定可否編輯
     *
     * @param yes true可編輯,false不可編輯.
     */
    private void setEnablement(boolean yes) {
        // Returns early when the fragment is detached or the field is gone, because tasks can
        // finish after the view is destroyed. The button lookups assume that the layout is present
        // whenever the field is.
        if (getActivity() == null) return;
        EditText txtUSER_ID = (EditText)getActivity().findViewById(R.id.txtUSER_ID);
        if(txtUSER_ID == null) return;

        txtUSER_ID.setEnabled(yes);

        Button btnQuery = (Button)getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(yes);
        Button btnNew = (Button)getActivity().findViewById(R.id.btnNew);
        btnNew.setEnabled(yes);
        Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(yes);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the adapter rows into an ArrayList, which is Serializable, so onCreate can
        // restore them. RnssjDocumentItem must itself be serializable for this to work.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; if it does not, attaching fails at once
        // with a RuntimeException that names the context.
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
        // Cleared on detach so that onButtonPressed never calls into an activity that is gone.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 依LOC_ID、APP_CODE、USER_ID抓單頭
     *
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Copies of the fragment's values taken when the task is built; they hide the outer fields
         * of the same names, so the request uses the values current at that moment.
         */
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(String sHH_TYPE,String sAPP_CODE,String sUSER_ID){
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                // Builds a SELECT on HH7_MAS limited to the user's location and this app code,
                // doubling every single quote in the values placed inside string literals. The SQL
                // text travels as data.sql, and the rows are read back from data.item.
                String sUrl = epbApplication.m_epbSetting.m_url + "getData";
                String select_columns = "REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE," +
                        "STORE_ID1,STORE_NAME1";
                String sSql =  "select " + select_columns + " from " + "HH7_MAS " + "where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and APP_CODE = '" + sAPP_CODE.replace("'", "''")+ "'";
                // An empty user-id field lists the current user's own documents; a typed id
                // filters by that id instead. For example, ab'c becomes USER_ID = 'ab''c'.
                if (!"".equals(sUSER_ID)) {
                    sSql += " and USER_ID = '" + sUSER_ID.replace("'", "''") + "'";
                } else {
                    sSql += " and USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "'";
                }
                // Newest documents come first, and documents with the same date are ordered by
                // document id.
                sSql = sSql + "order by DOC_DATE desc ,DOC_ID";

                JSONObject param = new JSONObject();
                JSONObject subParam = new JSONObject();
                subParam.put("sql", sSql);
                param.put("data", subParam);

                String sReturn = HttpClient.invoke(sUrl,param.toString());
                // A null or empty reply becomes a failure carrying the no-network message, rather
                // than a JSON parse error.
                if(sReturn == null || "".equals(sReturn)){
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = RnssjMainFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                // status and message are required keys: getString throws if either is missing, and
                // the catch below turns that into a failure. The whole reply is kept for
                // onPostExecute.
                JSONObject returnJSONObject = new JSONObject(sReturn);
                String sStatus = EpbFunction.getString(returnJSONObject.getString("status"));
                String sMessage = EpbFunction.getString(returnJSONObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = returnJSONObject;
                return epbReturnObject;

            } catch (Throwable t) {
                // Any throwable, whether a network or a JSON error, is folded into an F result
                // carrying its message, so onPostExecute always receives an object.
                String sMessage = t.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. It shows the progress dialog and disables
            // input so that no other action can start meanwhile.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, nothing is shown. The
                // finally block still runs, and setEnablement checks for the activity itself.
                if(getActivity() == null){
                    Log.d(getClass().getName(),"context has been destroyed");
                }else if("S".equals(epbReturnObject.status) == false){
                    Toast.makeText(getActivity(),epbReturnObject.message,Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtUSER_ID));
                }else{
                    // Rows are read from data.item of the reply. An empty array leaves the current
                    // list untouched and only shows a message.
                    JSONArray jsonArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");

                    final String sNoResultMessage = RnssjMainFragment.this.getString(R.string.string_message_no_ducument);
                    if (jsonArray.length() < 1){
                        Toast.makeText(getActivity(), sNoResultMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtUSER_ID));
                    }else{
                        List<RnssjDocumentItem> list = new ArrayList<>();
                        int numberOfItems = jsonArray.length();
                        // Each row becomes one RnssjDocumentItem, and a missing column becomes an
                        // empty string through optString. STORE_ID1 and STORE_NAME1 fill the
                        // supplier fields, the same columns NewMasTask writes from the lookup.
                        for (int i = 0; i < numberOfItems; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            RnssjDocumentItem orderModel = new RnssjDocumentItem();
                            orderModel.recKey = jsonObject.optString("REC_KEY","");
                            orderModel.docId = jsonObject.optString("DOC_ID","");
                            orderModel.docDate = jsonObject.optString("DOC_DATE","");
                            orderModel.suppId = jsonObject.optString("STORE_ID1","");
                            orderModel.suppName = jsonObject.optString("STORE_NAME1","");
                            list.add(orderModel);
                        }

                        // The list is replaced as a whole, not appended to. blockInitialized then
                        // records that a query has found rows.
                        getAdapter().clear();
                        getAdapter().addAll(list);
                        blockInitialized = true;
                        View view = getView();
                        if(view != null) adjustEmptyView(view,false);
                    }
                }
            }catch (Exception e){
                // Errors while reading the reply show their message as a toast. The finally block
                // re-enables the controls on every path.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Doc Item Adapter
     */
    private class EpbDataAdapter extends ArrayAdapter<RnssjDocumentItem> {
        public EpbDataAdapter() {
            // Inflates rnssj_query_document_item for each row. ArrayAdapter fills txtDocId from
            // the item's toString, and getView then overwrites that with the document id.
            super(getActivity(), R.layout.rnssj_query_document_item,R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates a row or reuses a recycled one, and all four text fields are
            // then set from the item.
            View view = super.getView(position, convertView, parent);
            RnssjDocumentItem ep = getItem(position);

            TextView txtDocId = (TextView)view.findViewById(R.id.txtDocId);
            TextView txtDocDate = (TextView)view.findViewById(R.id.txtDocDate);
            TextView txtSuppId = (TextView) view.findViewById(R.id.txtSUPP_ID);
            TextView txtSuppName = (TextView) view.findViewById(R.id.txtSUPP_NAME);

            txtDocId.setText(ep.docId);
            txtDocDate.setText(ep.docDate);
            txtSuppId.setText(ep.suppId);
            txtSuppName.setText(ep.suppName);

            return view;
        }

        /**
         * Takes a snapshot of the adapter's rows, in order, for saving state.
         */
        public ArrayList<RnssjDocumentItem> collectEpbDataList() {
            ArrayList<RnssjDocumentItem> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    /**
     * Creates a new master record on the server through newHH7. The chosen supplier goes in the
     * first store slot and the second slot is left empty; on success the record opens for editing.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSUPP_ID;
        private final String sSUPP_NAME;

        private NewMasTask(final String sHH_TYPE,final String sAPP_CODE,final String sSUPP_ID,final String sSUPP_NAME ) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSUPP_ID = sSUPP_ID;
            this.sSUPP_NAME = sSUPP_NAME;

        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {

                //URL
                String sUrl = epbApplication.m_epbSetting.m_url + "newHH7";

                //參數
                JSONObject param = new JSONObject();
                JSONObject subParam = new JSONObject();
                subParam.put("HH_TYPE", sHH_TYPE);
                subParam.put("APP_CODE", sAPP_CODE);
                // User, organisation and location come from the logged-in user held by the
                // application.
                subParam.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                subParam.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                subParam.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                subParam.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                subParam.put("STORE_ID1", sSUPP_ID);
                subParam.put("STORE_NAME1", sSUPP_NAME);
                subParam.put("STORE_ID2", "");
                subParam.put("STORE_NAME2", "");
                param.put("data", subParam);

                //httpclient call api
                String result = HttpClient.invoke(sUrl, param.toString());
                // As in the query task, a null or empty reply becomes a failure with the
                // no-network message.
                if (result == null || ("").equals(result)) {
                    final String sNoResultMessage = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = sNoResultMessage;
                    return epbReturnObject;
                }

                //响应处理
                JSONObject returnJSONObject = new JSONObject(result);
                String status = EpbFunction.getString(returnJSONObject.getString("status"));
                String message = EpbFunction.getString(returnJSONObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = returnJSONObject;
                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Returning here still runs the finally block, which re-enables the controls.
                if (getActivity() == null) return;
                if ("S".equals(epbReturnObject.status) == false) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    // On success the new record comes back as data.bill. HH7_MAS.getBill converts
                    // it, and RnssjEditFragment takes over the container; Back returns to this
                    // list.
                    JSONObject bill = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONObject("bill");
                    HH7_MAS master = HH7_MAS.getBill(bill);
                    RnssjEditFragment rnssjEditFragment = RnssjEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,master);

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.rnssjActivityRelativeLayout, rnssjEditFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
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
     * Fetches one existing record by its key from getHH7 and opens it in the same edit screen
     * NewMasTask uses. The reply is expected in the same data.bill shape.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private GetMasTask(final String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {

                //URL
                String sUrl = epbApplication.m_epbSetting.m_url + "getHH7";

                //參數
                JSONObject param = new JSONObject();
                JSONObject subParam = new JSONObject();
                subParam.put("REC_KEY", sREC_KEY);
                param.put("data", subParam);

                //httpclient call api
                String result = HttpClient.invoke(sUrl, param.toString());
                // As in the other tasks, a null or empty reply becomes a failure with the
                // no-network message, and any thrown error becomes an F result.
                if (result == null || ("").equals(result)) {
                    final String sNoResultMessage = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = sNoResultMessage;
                    return epbReturnObject;
                }

                //响应处理
                JSONObject returnJSONObject = new JSONObject(result);
                String status = EpbFunction.getString(returnJSONObject.getString("status"));
                String message = EpbFunction.getString(returnJSONObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = returnJSONObject;
                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                if ("S".equals(epbReturnObject.status) == false) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    JSONObject bill = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONObject("bill");
                    HH7_MAS master = HH7_MAS.getBill(bill);
                    RnssjEditFragment rnssjEditFragment = RnssjEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,master);

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.rnssjActivityRelativeLayout, rnssjEditFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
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
     * Posts a record key to deleteHH7 and reports either success or the server's message as a
     * toast. It leaves the list as it is.
     */
    private class DeleteMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private DeleteMasTask(final String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {

                //URL
                String sUrl = epbApplication.m_epbSetting.m_url + "deleteHH7";

                //參數
                JSONObject param = new JSONObject();
                JSONObject subParam = new JSONObject();
                subParam.put("REC_KEY", sREC_KEY);
                param.put("data", subParam);

                //httpclient call api
                String result = HttpClient.invoke(sUrl, param.toString());
                if (result == null || ("").equals(result)) {
                    final String sNoResultMessage = getString(R.string.string_message_no_return_network);
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = sNoResultMessage;
                    return epbReturnObject;
                }

                //响应处理
                JSONObject returnJSONObject = new JSONObject(result);
                String status = EpbFunction.getString(returnJSONObject.getString("status"));
                String message = EpbFunction.getString(returnJSONObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = returnJSONObject;
                return epbReturnObject;
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                // Only status S shows the success string; any other status shows the server's
                // message.
                if ("S".equals(epbReturnObject.status) == false) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    final String sSuccessMessage = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sSuccessMessage, Toast.LENGTH_LONG).show();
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
     * Lazily creates the single adapter. It must first be called once the fragment has an
     * activity, because the adapter's constructor passes getActivity() as its context.
     */
    private EpbDataAdapter getAdapter(){
        if(adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }
    /**
     * 處理EmptyView的顯示狀況.
     *
     * @param emptyView      fragment的View.
     * @param blockQueryData 基底資料是否查詢中.
     */
    private void adjustEmptyView(View emptyView, boolean blockQueryData) {
        // The first argument is the fragment's root view, searched for three ids. With
        // blockQueryData false, the no-data text shows and the loading text and progress bar are
        // hidden; true swaps them. Any view missing from the layout is skipped.
        View noDataMessageView = emptyView.findViewById(R.id.noDataTextView);
        if (noDataMessageView != null)
            noDataMessageView.setVisibility(blockQueryData? View.GONE : View.VISIBLE);
        View loadDataTextView = emptyView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null)
            loadDataTextView.setVisibility(blockQueryData ? View.VISIBLE : View.GONE);

        View loadImageView = emptyView.findViewById(R.id.loadDataProcessBar);
        if (loadImageView != null)
            loadImageView.setVisibility(blockQueryData ? View.VISIBLE : View.GONE);
    }
}
