/*
 * Shows a list of documents (id and date) passed in through newInstance. Tapping a row posts that
 * document to the server's importHH7B endpoint in a background task. On success, the activity's
 * container is replaced with an edit fragment built from the returned bill. The rows live in one
 * lazily created adapter, which is also what gets saved and restored when the fragment is
 * recreated. blockInitialized makes the factory list load into the adapter only once. Only the
 * latest import task is kept, and a new tap cancels the previous one.
 */
package com.bririren.epb_handheld.autongrpo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AutongrpoQueryListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AutongrpoQueryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AutongrpoQueryListFragment extends Fragment implements AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2= "param2";
    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the adapter rows and the load
     * flag across recreation.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String sHH_TYPE="";
    private String sAPP_CODE="";
    private EpbApplication epbApplication;
    /**
     * Rows set by newInstance and copied into the adapter by the first onCreateView; onCreate does
     * not set this field when restoring.
     */
    private List<AutongrpoDocumentItem> EpbDataList;
    /**
     * Set to true once the adapter has been filled, and saved and restored, so a recreated or
     * re-shown view keeps the adapter's rows instead of reloading EpbDataList.
     */
    private boolean blockInitialized = false;
    private String mParam1;
    private String mParam2;
    private EpbDataAdapter adapter;
    private OnFragmentInteractionListener mListener;
    /**
     * Latest import task, kept so that a new tap can cancel the one still running.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AutongrpoQueryListFragment.
     */
    public static AutongrpoQueryListFragment newInstance(String sAPP_CODE,String sHH_TYPE, EpbApplication epbApplication, List<AutongrpoDocumentItem> EpbDataList) {
        // The codes also go in the arguments bundle, so a recreated fragment gets them back.
        AutongrpoQueryListFragment fragment = new AutongrpoQueryListFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE=sAPP_CODE;
        fragment.sHH_TYPE=sHH_TYPE;
        fragment.epbApplication=epbApplication;
        fragment.EpbDataList=EpbDataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The ListView is bound to this adapter, so the clicked position indexes the adapter's
        // rows directly.
        AutongrpoDocumentItem epbData = getAdapter().getItem(position);
        beginEditFun(epbData);
    }

    private void beginEditFun(AutongrpoDocumentItem supplied){
        // cancel(true) may interrupt the running task, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so only the latest tap can open the edit fragment.
        if(editStartAsyncTask!=null){
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(supplied);
        editStartAsyncTask.execute();
    }

    public AutongrpoQueryListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation: the codes come back from the arguments set in newInstance, the
        // application from the activity, and the rows from the saved list; getAdapter builds the
        // adapter here with the attached activity as context.
        if (savedInstanceState != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE");
            sHH_TYPE = getArguments().getString("sHH_TYPE");
            epbApplication = (EpbApplication) getActivity().getApplication();
            List<AutongrpoDocumentItem> epDataList = (List<AutongrpoDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            // Null when nothing was saved under the key, in which case the adapter is left
            // untouched.
            if(epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // Defaults to false if the key is missing, which makes onCreateView load EpbDataList
            // again.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.autongrpo_fragment_query_list, container, false);
        final ListView dataFragmentListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        // The same adapter instance is reused each time the view is rebuilt, so the rows survive a
        // return from the back stack.
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On the first view the factory list is copied in; on later views the adapter already
        // holds its rows.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized=true;
            // The rows are already loaded, so the first load also shows the no-data text, which
            // appears only when the adapter is empty.
            adjustEmptyView(view,false);
        }else {
            // Shows the no-data text and hides the loading text and bar; the empty view itself
            // appears only while the adapter has no rows.
            adjustEmptyView(view,false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the adapter's current rows as an ArrayList so it can go in as
        // Serializable; the items must be serializable for the bundle to be written.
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
        // The host activity must implement the callback interface, otherwise attaching fails at
        // once.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so no callback reaches a detached activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    private EpbDataAdapter getAdapter(){
        // Created on first use and then shared by onCreate, onCreateView, onItemClick and
        // onSaveInstanceState.
        if(adapter!=null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * ArrayAdapter whose superclass inflates autongrpo_query_document_item and puts each item's
     * toString into txtDocId; getView then overwrites that text with docId and sets the date.
     */
    private class EpbDataAdapter extends ArrayAdapter<AutongrpoDocumentItem> {

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            // The superclass reuses convertView when given one, otherwise it inflates a new row.
            View view = super.getView(position,convertView,parent);

            AutongrpoDocumentItem data = getItem(position);
            TextView txtDocId = (TextView) view.findViewById(R.id.txtDocId);
            TextView txtDocDate = (TextView) view.findViewById(R.id.txtDocDate);

            txtDocId.setText(data.docId);
            txtDocDate.setText(data.docDate);
            return view;
        }

        public ArrayList<AutongrpoDocumentItem> collectEpbDataList(){
            ArrayList<AutongrpoDocumentItem> epDataList = new ArrayList<AutongrpoDocumentItem>();
            // Copies the rows in display order, so restoring them keeps the same order.
            for(int idx = 0;idx < getCount();idx++){
                epDataList.add(getItem(idx));
            }
            return epDataList;
        }

        public EpbDataAdapter(){
            // Takes the fragment's current activity as context, so the first getAdapter call must
            // happen after attach.
            super(AutongrpoQueryListFragment.this.getActivity(), R.layout.autongrpo_query_document_item,R.id.txtDocId);
        }
    }

    private void setEnablement(boolean isEnabled){
    }

    /**
     * Sends one document to the server off the UI thread, then on the UI thread opens the edit
     * fragment or shows the error message.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{

        private final AutongrpoDocumentItem documentItem;

        private EditStartAsyncTask(AutongrpoDocumentItem supplied){
            this.documentItem = supplied;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params){

            String responseString = null;
            try{
                // The endpoint name is appended directly to the configured base URL, with no
                // separator added.
                String requestUrl = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject requestBody = new JSONObject();

                // Request shape is {"data":{...}} with the app code, fixed type, the logged-in
                // user's id, name, org and location, the document's id and recKey, and empty ref1
                // to ref4.
                JSONObject taskData = new JSONObject();
                taskData.put("appCode",sAPP_CODE);
                taskData.put("type","IMPORT_HH7GRPOAUTON");
                taskData.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                taskData.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                taskData.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                taskData.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
                taskData.put("srcDocId",documentItem.docId);
                taskData.put("srcRecKey",documentItem.recKey);
                taskData.put("ref1","");
                taskData.put("ref2","");
                taskData.put("ref3","");
                taskData.put("ref4","");
                requestBody.put("data",taskData);

                responseString = HttpClient.invoke(requestUrl,requestBody.toString());
                // A null or empty reply becomes status F with the no-network message.
                if(responseString == null || "".equals(responseString)){
                    EpbReturnObject rtObj = new EpbReturnObject();
                    rtObj.status = "F";
                    rtObj.message = getString(R.string.string_message_no_return_network);
                    return rtObj;
                }
                // getString throws if status or message is absent, and the catch below turns that
                // into status F.
                JSONObject responseObject = new JSONObject(responseString);

                String status = EpbFunction.getString(responseObject.getString("status"));
                String message = EpbFunction.getString(responseObject.getString("message"));
                // Any status other than S is passed through with the server's message, which
                // onPostExecute shows as a toast.
                if(!"S".equals(status)){
                    EpbReturnObject rtObj = new EpbReturnObject();
                    rtObj.status = status;
                    rtObj.message = message;
                    rtObj.object = responseObject;
                    return rtObj;
                }

                EpbReturnObject rtObj = new EpbReturnObject();
                rtObj.status = status;
                rtObj.message = message;
                rtObj.object = responseObject;
                return rtObj;

            }catch (Throwable e){
                String errorMsg = e.getMessage();
                EpbReturnObject rtObj = new EpbReturnObject();
                rtObj.status = "F";
                rtObj.message = errorMsg;
                return rtObj;
            }
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground, so the dialog is showing for the whole
            // request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            AutongrpoQueryListFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result){
            try{
                // The fragment may have been detached while the request ran; then only the dialog
                // is closed.
                if(getActivity() == null){
                    ProgressDialogUtil.dismissProgressDialog();
                    return;
                }
                if("S".equals(result.status)){
                    JSONObject jsonObject = (JSONObject) result.object;

                    // A success reply must hold data.bill; a missing key throws and is shown as a
                    // toast by the catch below.
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject headerData = data.getJSONObject("bill");
                    HH7_MAS dataBill=HH7_MAS.getBill(headerData);

                    ProgressDialogUtil.dismissProgressDialog();
                    android.app.FragmentManager fm = getActivity().getFragmentManager();
                    Fragment fragment = AutongrpoEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,dataBill);
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Swaps the list for the edit fragment in the activity's container under the
                    // tag editFragment; the back stack entry lets Back return to this list, whose
                    // view is rebuilt from the kept adapter.
                    transaction.replace(R.id.autongrpoActivityRelativeLayout,fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else{
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(),result.message,Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
            }finally {
                AutongrpoQueryListFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * isLoading true shows the loading text and bar and hides the no-data text, and false does the
     * reverse; each view is skipped if the layout lacks it.
     */
    private void adjustEmptyView(View view, boolean isLoading){
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if(noDataTextView != null){
            noDataTextView.setVisibility(isLoading ? View.GONE: View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null){
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE: View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null){
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE: View.GONE);
        }
    }
}
