/*
 * Shows a list of documents from a server for the logged-in user's location and the app code, and
 * opens one, or a newly created one, in an edit screen. A query (Enter in the user ID field or the
 * Query button) runs QueryAsyncTask, which sends SQL text inside a JSON body to the getData
 * endpoint and refills the list adapter on success. Tapping a row runs GetMasTask, and the New
 * button runs NewMasTask; both build an HH7_MAS from the returned "bill" and replace this fragment
 * with DamagesjEditFragment on the back stack. Every task shows a progress dialog and disables the
 * controls before it runs, and re-enables them in finally. The list rows and blockInitialized are
 * saved in onSaveInstanceState and restored in onCreate.
 */
package com.bririren.epb_handheld.damagesj;

import android.app.Fragment;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DamagesjMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DamagesjMainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * Keys of the arguments bundle that carry the app code and HH type; newInstance writes them
     * and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Keys in the saved-state bundle for the list rows and the blockInitialized flag.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    private EpbDataAdapter adapter;
    /**
     * Start as empty strings, so they are empty rather than null if neither newInstance nor the
     * arguments bundle supplies a value.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    /**
     * Set to true after the first successful query, and kept across recreation through the
     * saved-state bundle.
     */
    private boolean blockInitialized = false;
    private OnFragmentInteractionListener mListener;

    /**
     * Each field holds the most recent task of its kind, so that starting a new request of the
     * same kind can cancel the one before it.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;
    private GetMasTask getMasTask = null;
    private DeleteMasTask deleteMasTask = null;

    public DamagesjMainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment DamagesjMainFragment.
     */
    public static DamagesjMainFragment newInstance(String APP_CODE,String HH_TYPE) {
        // The values go both into the arguments bundle and straight into the fields. The fields
        // serve this instance at once. The bundle serves an instance the system recreates through
        // the empty constructor, which onCreate then reads.
        DamagesjMainFragment fragment = new DamagesjMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);

        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which holds the rows of the last query, and the row's
        // recKey is the key sent to getHH7.
        DamagesjDocumentItem item = getAdapter().getItem(position);

        //start getBill
        getMas(item.recKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current field value is the fallback, so a missing key keeps what newInstance set, or
        // the empty string.
        if(getArguments() != null){
            sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
            sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        }

        // Refills the adapter before onCreateView, so a recreated fragment shows its earlier rows
        // without querying again. The cast is unchecked; the stored value is the ArrayList written
        // by onSaveInstanceState.
        if(savedInstanceState != null){
            List<DamagesjDocumentItem> epDataList = (List<DamagesjDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(epDataList != null){
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The application object supplies the server base URL and the logged-in user's IDs that
        // every task reads.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.damagesj_fragment_main, container, false);

        EditText txtUSER_ID = (EditText)v.findViewById(R.id.txtUSER_ID);
        txtUSER_ID.setSelectAllOnFocus(true);
        // Runs the query for the IME send or done action, or for an Enter key release. It returns
        // true in those cases so the event is consumed.
        txtUSER_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean processed = false;
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())){

                    query();
                    processed = true;
                }

                return processed;
            }
        });

        // Also catches a hardware Enter on the field. Only the ACTION_UP event runs the query, so
        // one press triggers one query; the down event returns false and is passed on.
        txtUSER_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP){

                    query();
                    return true;
                }

                return false;
            }
        });

        ((Button)v.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.btnNew)).setOnClickListener(this);

        // The list shares the lazily created adapter, so rows restored in onCreate appear at once,
        // and the empty view shows while the adapter has no rows.
        ListView listView = (ListView) v.findViewById(R.id.damagesjMainFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(v.findViewById(R.id.damagesjMainFragmentListEmptyView));

        // Both branches call adjustEmptyView with false, which shows the "no data" text and hides
        // the loading text and progress bar.
        if(!blockInitialized){
            adjustEmptyView(v, false);
        } else {
            adjustEmptyView(v, false);
        }

        // Needed for the framework to call this fragment's options-menu callbacks such as
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        return v;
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

    /**
     * Finishes the whole host activity rather than popping a fragment from the back stack.
     */
    private void back(){
        getActivity().finish();
    }

    private void query(){
        // Reads the field through the activity's view tree. An empty field makes QueryAsyncTask
        // filter by the logged-in user's ID.
        EditText txtUSER_ID = (EditText)getActivity().findViewById(R.id.txtUSER_ID);
        String sUSER_ID = txtUSER_ID.getText().toString();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task will
        // not refill the list or re-enable the controls; the new task's onPreExecute disables them
        // again.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE,sAPP_CODE,sUSER_ID);
        queryAsyncTask.execute((Void)null);
    }

    private void newMas(){
        if (newMasTask != null) {
            newMasTask.cancel(true);
        }
        // Receives the fragment's HH type and app code at creation; the user fields are read from
        // the application when the task runs.
        newMasTask = new NewMasTask(sHH_TYPE,sAPP_CODE);
        newMasTask.execute((Void)null);
    }

    private void getMas(String sREC_KEY){
        if (getMasTask != null) {
            getMasTask.cancel(true);
        }
        // The record key comes from the tapped row; see onItemClick.
        getMasTask = new GetMasTask(sREC_KEY);
        getMasTask.execute((Void)null);
    }

    private void deleteMas(){
        if (deleteMasTask != null) {
            deleteMasTask.cancel(true);
        }
        deleteMasTask = new DeleteMasTask("1");
        deleteMasTask.execute((Void)null);
    }

    /**
     * Turns the user ID field and the Query, New and Back buttons on or off together. Each task
     * disables them before its request and re-enables them afterwards.
     */
    private void setEnablement(boolean enable){
        // the fragment may already be detached when a task finishes
        if(getActivity() == null) return;
        // findViewById returns null when this fragment's layout is not in the activity's view
        // tree. The method then stops before the buttons are looked up and dereferenced.
        EditText txtUSER_ID = (EditText)getActivity().findViewById(R.id.txtUSER_ID);
        if(txtUSER_ID == null) return;

        txtUSER_ID.setEnabled(enable);
        ((Button)getActivity().findViewById(R.id.btnQuery)).setEnabled(enable);
        ((Button)getActivity().findViewById(R.id.btnNew)).setEnabled(enable);
        ((Button)getActivity().findViewById(R.id.btnBack)).setEnabled(enable);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Adds nothing to the default menu handling.
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the rows as an ArrayList, which is Serializable. Writing the bundle also needs each
     * DamagesjDocumentItem to be serializable at runtime.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }



    /**
     * Passes the URI to the host activity only while it is attached; mListener is null before
     * onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context fails at once with a RuntimeException.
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
        // Drops the reference so the fragment no longer points to the activity it left.
        mListener = null;
    }


    /**
     * Creates the adapter on first use. Its constructor passes getActivity(), so the first call
     * must happen while the fragment is attached, as in onCreate or later.
     */
    private EpbDataAdapter getAdapter(){
        if(adapter != null){
            return adapter;
        }

        return adapter = new EpbDataAdapter();
    }

    /**
     * With isLoading true, shows the loading text and progress bar and hides the "no data" text;
     * with false, the reverse. Each view is null-checked, so a layout lacking any of them still
     * works.
     */
    private void adjustEmptyView(View v, boolean isLoading){
        View noDataTextView = v.findViewById(R.id.noDataTextView);
        if(noDataTextView != null){
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = v.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null){
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null){
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * An ArrayAdapter built on the row layout, with txtDocId as the text view the base class
     * fills. getView then sets both columns itself.
     */
    private class EpbDataAdapter extends ArrayAdapter<DamagesjDocumentItem> {
        public EpbDataAdapter(){
            super(getActivity(), R.layout.damagesj_query_document_item, R.id.txtDocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call inflates or reuses convertView and puts item.toString() into txtDocId;
            // the next lines overwrite it with docId and add the date.
            View v = super.getView(position, convertView, parent);
            DamagesjDocumentItem item = getItem(position);

            TextView txtDocId = (TextView)v.findViewById(R.id.txtDocId);
            TextView txtDocDate = (TextView)v.findViewById(R.id.txtDocDate);

            txtDocId.setText(item.docId);
            txtDocDate.setText(item.docDate);

            return v;
        }

        /**
         * Copies the rows in display order into a new ArrayList, because the adapter's own list is
         * not reachable from here; an empty adapter gives an empty list.
         */
        public ArrayList<DamagesjDocumentItem> collectEpbDataList(){
            ArrayList<DamagesjDocumentItem> list = new ArrayList<>();
            for(int i=0; i<getCount(); i++){
                list.add(getItem(i));
            }

            return list;
        }
    }

    /**
     * Loads the list of documents. The constructor captures the HH type, app code and user ID, so
     * later edits to the field do not change a running request.
     */
    private class QueryAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(String sHH_TYPE,String sAPP_CODE,String sUSER_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String URL = epbApplication.m_epbSetting.m_url + "getData";
                // Builds the query text by doubling each single quote in the values, so O'Neil is
                // sent as 'O''Neil'. Rows are limited to the user's location and the app code, and
                // DOC_DATE comes back as YYYY-MM-DD text.
                String SQL = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE" +
                        " from HH7_MAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'" +
                        " and APP_CODE = '" + sAPP_CODE.replace("'", "''") + "'";
                // An empty user ID field falls back to the logged-in user's ID, so the list is
                // always limited to a single user.
                if(!"".equals(sUSER_ID)){
                    SQL += " and USER_ID = '" + sUSER_ID.replace("'", "''") + "'";
                }else{
                    SQL += " and USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "'";
                }
                // Sorts newest date first, then by DOC_ID ascending within a date.
                SQL += "order by DOC_DATE desc ,DOC_ID";

                // Request body shape: {"data":{"sql":"..."}}.
                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", SQL);
                jsonObject.put("data", data);

                String sJSON = jsonObject.toString();

                // A null or empty reply becomes status "F" with the no-network message, so
                // onPostExecute always gets a non-null result.
                String sReturn = HttpClient.invoke(URL, sJSON);
                if(sReturn != null && !"".equals(sReturn)){
                    JSONObject jResult = new JSONObject(sReturn);
                    // getString throws JSONException when "status" or "message" is absent; the
                    // catch below turns that into status "F".
                    String status = EpbFunction.getString(jResult.getString("status"));
                    String message = EpbFunction.getString(jResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jResult;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }catch(Throwable e){
                // Any Throwable, including parse errors, becomes status "F" carrying the
                // exception's message, which may be null.
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog and the disabled controls keep the user from starting another
            // request while this one runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // After the activity is gone, UI work is skipped. The finally block still runs,
                // and setEnablement returns early because the activity is null.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                // Only the exact status "S" counts as success; any other status shows the server
                // or error message.
                if("S".equals(epbReturnObject.status)){
                    // success
                    JSONArray jArray = ((JSONObject)epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                    // Expects data.item to be an array of objects. A missing REC_KEY, DOC_ID or
                    // DOC_DATE becomes an empty string. A missing data or item throws, and the
                    // catch shows the error in a toast.
                    List<DamagesjDocumentItem> epDataList = new ArrayList<>();

                    int count = jArray.length();
                    for(int i=0; i < count; i++){
                        JSONObject jObject = jArray.getJSONObject(i);
                        DamagesjDocumentItem item = new DamagesjDocumentItem();
                        item.recKey = jObject.optString("REC_KEY", "");
                        item.docId = jObject.optString("DOC_ID", "");
                        item.docDate = jObject.optString("DOC_DATE", "");

                        epDataList.add(item);
                    }

                    // clear followed by addAll replaces all rows, and the adapter notifies the
                    // list. An empty array leaves the list empty, so the empty view shows.
                    getAdapter().clear();
                    getAdapter().addAll(epDataList);

                    blockInitialized = true;
                    // getView() is null once the fragment's view is destroyed, so the empty view
                    // is adjusted only when the layout still exists.
                    View rootView = DamagesjMainFragment.this.getView();
                    if (rootView != null) {
                        adjustEmptyView(rootView, false);
                    }
                }else{
                    // fail
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText)DamagesjMainFragment.this.getActivity().findViewById(R.id.txtDept));
                }
            }catch(Exception e){
                // Dismisses the dialog again in case the exception came before the first dismiss,
                // then shows the exception message.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                // Runs on every path, including the early return and the catch, so the controls
                // never stay disabled after a finished query.
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the newHH7 endpoint to create a record for the current user and app, then opens the
     * returned record in the edit screen.
     */
    private class NewMasTask extends AsyncTask<Void,Void,EpbReturnObject>{
        private final String sHH_TYPE;
        private final String sAPP_CODE;

        private NewMasTask(String sHH_TYPE,String sAPP_CODE) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String URL = epbApplication.m_epbSetting.m_url + "newHH7";

                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("HH_TYPE", sHH_TYPE);
                data.put("APP_CODE", sAPP_CODE);
                // User, organisation and location values come from the logged-in user held by the
                // application, not from the screen.
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);

                jsonObject.put("data", data);

                String sJSON = jsonObject.toString();

                String sReturn = HttpClient.invoke(URL, sJSON);
                if(sReturn != null && !"".equals(sReturn)){
                    JSONObject jResult = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jResult.getString("status"));
                    String message = EpbFunction.getString(jResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jResult;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }catch(Throwable e){
                String message = e.getMessage();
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
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if("S".equals(epbReturnObject.status)){
                    // success
                    JSONObject jsonObject = ((JSONObject)epbReturnObject.object).getJSONObject("data");
                    JSONObject jBill = jsonObject.getJSONObject("bill");

                    HH7_MAS hh7_mas = HH7_MAS.getBill(jBill);

                    // The editor replaces this fragment under the tag "editFragment".
                    // addToBackStack means pressing Back returns to this list with its adapter
                    // rows intact.
                    Fragment fragment = DamagesjEditFragment.newInstance(sAPP_CODE,sHH_TYPE, epbApplication, hh7_mas);
                    FragmentTransaction transaction = (getActivity()).getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.damagesjActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    // commit throws IllegalStateException if the activity's state has already been
                    // saved; the catch below turns that into a toast.
                    transaction.commit();
                }else{
                    // fail
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);
            }
        }
    }

    /**
     * Loads one record by REC_KEY from the getHH7 endpoint and opens it in the same edit screen
     * that NewMasTask uses.
     */
    private class GetMasTask extends AsyncTask<Void,Void,EpbReturnObject>{
        private final String sREC_KEY;

        private GetMasTask(String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String URL = epbApplication.m_epbSetting.m_url + "getHH7";

                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("REC_KEY", sREC_KEY);
                jsonObject.put("data", data);

                String sJSON = jsonObject.toString();

                String sReturn = HttpClient.invoke(URL, sJSON);
                if(sReturn != null && !"".equals(sReturn)){
                    JSONObject jResult = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jResult.getString("status"));
                    String message = EpbFunction.getString(jResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jResult;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }catch(Throwable e){
                String message = e.getMessage();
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
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if("S".equals(epbReturnObject.status)){
                    // success
                    JSONObject jsonObject = ((JSONObject)epbReturnObject.object).getJSONObject("data");
                    JSONObject jBill = jsonObject.getJSONObject("bill");

                    HH7_MAS hh7_mas = HH7_MAS.getBill(jBill);

                    // Same transaction as in NewMasTask, so opening an existing record and
                    // creating a new one lead to the same editor with the same tag and back-stack
                    // entry.
                    Fragment fragment = DamagesjEditFragment.newInstance(sAPP_CODE,sHH_TYPE, epbApplication, hh7_mas);
                    FragmentTransaction transaction = (getActivity()).getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.damagesjActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else{
                    // fail
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a REC_KEY to the deleteHH7 endpoint. On success only a toast is shown; the list keeps
     * its rows until the next query.
     */
    private class DeleteMasTask extends AsyncTask<Void,Void,EpbReturnObject>{
        private final String sREC_KEY;

        private DeleteMasTask(String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String URL = epbApplication.m_epbSetting.m_url + "deleteHH7";

                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("REC_KEY", sREC_KEY);

                jsonObject.put("data", data);

                String sJSON = jsonObject.toString();

                String sReturn = HttpClient.invoke(URL, sJSON);
                if(sReturn != null && !"".equals(sReturn)){
                    JSONObject jResult = new JSONObject(sReturn);
                    String status = EpbFunction.getString(jResult.getString("status"));
                    String message = EpbFunction.getString(jResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jResult;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }catch(Throwable e){
                String message = e.getMessage();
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
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // Success shows the localized success string; failure shows the message from the
                // server or the exception.
                if("S".equals(epbReturnObject.status)){
                    // success
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }else{
                    // fail
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally{
                // Re-enables the controls whatever the outcome.
                setEnablement(true);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called only from onButtonPressed, with the URI passed there.
         */
        void onFragmentInteraction(Uri uri);
    }
}
