/*
 * Collects a list of documents by ID and submits them together as one import, then opens an edit
 * screen for the record the server returns. When the view is first built, FindHH7AsyncTask asks
 * the server for an existing HH7_MAS row for the current user, location and sHH_TYPE. If one
 * exists, GetMasTask loads it and swaps in AutonFgrwo2EditFragment straight away. Otherwise each
 * ID typed into txtDOC_ID is checked by FindDocAsyncTask and appended to EpbDataList, which the
 * adapter mirrors. OK then sends the whole list through EditStartAsyncTask. Every task shows a
 * progress dialog, disables the list while running and cancels any earlier task of its own kind.
 */
package com.bririren.epb_handheld.autonfgrwo2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
 * Passes itself as the AutonFgrwo2Interface listener to every AutonFgrwo2EditFragment it opens, so
 * onComplete is the route by which that fragment can empty the list here.
 */
public class AutonFgrwo2Main extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AutonFgrwo2Interface {

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's items as an ArrayList and
     * onCreate reads them back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Bundle key for blockInitialized; a missing key is read as false, which makes onCreateView
     * reload the adapter from EpbDataList.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * While this is false, every onCreateView call starts the findHH7 lookup, so each new view
     * begins with the server check for an existing record.
     */
    private boolean bInit = false;
    /**
     * Copied onto the edit fragment that EditStartAsyncTask opens.
     */
    public boolean bSCAN_FLG = false;
    /**
     * Sent in the HH7_MAS lookup query and handed to the edit fragment; newInstance sets it and
     * onCreate restores it from the arguments.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    public String sAPP_NAME = "";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Starts true; when false, onCreateView refills the adapter from EpbDataList, shows the
     * loading views and then sets it back to true.
     */
    private boolean blockInitialized = true;
    /**
     * The list of documents the user has entered. The adapter is always rebuilt from it with clear
     * and addAll after a change, so this list is the one to edit.
     */
    private List<AutonFgrwo2DocumentItem> EpbDataList;
    /**
     * Created lazily by getAdapter and never replaced, so the ListView and the save logic share
     * one instance.
     */
    private EpbDataAdapter adapter ;
    /**
     * Each task kind keeps one reference so that starting a new run can cancel the previous one of
     * the same kind.
     */
    private FindHH7AsyncTask findHH7AsyncTask = null;
    private GetMasTask getMasTask = null;
    private FindDocAsyncTask findDocAsyncTask = null;
    private EditStartAsyncTask editStartAsyncTask = null;
    private EpbApplication epbApplication;

    /**
     * Stores both codes in the arguments Bundle and in fields. The fields are used at once, while
     * the arguments let onCreate restore them after recreation. epbApplication is kept only in the
     * field and is taken again from the activity on restore.
     */
    public static AutonFgrwo2Main newInstance(String APP_CODE, String HH_TYPE, EpbApplication epbApplication) {
        AutonFgrwo2Main fragment = new AutonFgrwo2Main();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", APP_CODE);
        args.putString("sHH_TYPE", HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        return fragment;
    }

    /**
     * Empties both the backing list and the adapter, so the ListView shows its empty view
     * afterwards.
     */
    @Override
    public void onComplete() {
        EpbDataList.clear();
        getAdapter().clear();
    }

    /**
     * Fragments are recreated through this public no-argument constructor, so the list is created
     * here and is never null.
     */
    public AutonFgrwo2Main() {
        this.EpbDataList = new ArrayList<AutonFgrwo2DocumentItem>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            sAPP_CODE = getArguments().getString("sAPP_CODE");
            sHH_TYPE = getArguments().getString("sHH_TYPE");
            epbApplication = (EpbApplication) getActivity().getApplication();
            // getSerializable returns a Serializable, so the cast is unchecked; the value was
            // written by collectEpbDataList as an ArrayList.
            List<AutonFgrwo2DocumentItem> documentList = (List<AutonFgrwo2DocumentItem>) savedInstanceState.getSerializable( KEY_EP_DATA_LIST );
            if(documentList != null) {
                EpbDataList.clear();
                EpbDataList.addAll( documentList );
                // The activity is attached by onCreate, so this is a valid point for getAdapter to
                // build the adapter, which needs getActivity.
                getAdapter().clear();
                getAdapter().addAll( documentList );
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autonfgrwo2_fragment_main, container, false);
        final EditText txtDOC_ID  = (EditText) view.findViewById(R.id.txtDOC_ID);
        txtDOC_ID.setSelectAllOnFocus(true);
        // The IME Send or Done action, or a hardware Enter released, submits the typed ID. An
        // empty field is ignored, but the event is still reported as handled.
        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handledFlag = false;
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    handledFlag = true;
                } else if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
                    handledFlag = true;
                }
                if(handledFlag) {
                    String s_DOC_ID = txtDOC_ID.getText().toString();
                    if(!s_DOC_ID.isEmpty()) {
                        findByDocId(s_DOC_ID);
                    }
                }
                return handledFlag;
            }
        } );
        // A second route for the Enter key: on key-up it submits a non-empty ID and consumes the
        // event. Other keys return false so normal typing goes through.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String s_DOC_ID = txtDOC_ID.getText().toString();
                    if(!s_DOC_ID.isEmpty()) {
                        findByDocId(s_DOC_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        Button btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // The new view is not attached to the activity yet, so it is passed in explicitly;
        // getActivity().findViewById would not find lblTOTAL here.
        showInfo(view);
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = view.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(emptyView);
        // After a restore that left blockInitialized false, the adapter is refilled from
        // EpbDataList and the loading views are shown; otherwise the plain "no data" view is used.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll( EpbDataList );
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }
        if(!bInit) {
            findHH7();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bundle needs a Serializable, so the adapter's items are copied into an ArrayList. The
        // items themselves must also be serializable for the bundle to be written.
        outState.putSerializable( KEY_EP_DATA_LIST, getAdapter().collectEpbDataList() );
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized );
    }

    /**
     * Forwards a Uri to the host activity only while it is attached; mListener is null after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement OnFragmentInteractionListener. Any other context makes
        // attaching fail with a RuntimeException naming that context.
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
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: OK submits the list, Clear asks before emptying it, and Back
        // finishes the activity.
        int id = view.getId();
        switch( id ) {
            case R.id.btnOK:
                editStart();
                break;
            case R.id.btnClear:
                clear();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    /**
     * Writes the number of listed documents into lblTOTAL. With a null view it searches the
     * activity, which works only once the fragment's view is attached. For example, three items
     * display "3".
     */
    private void showInfo(View currentView) {
        TextView t_SCAN;
        if(currentView != null) {
            t_SCAN = (TextView) currentView.findViewById(R.id.lblTOTAL);
        } else {
            t_SCAN = (TextView) getActivity().findViewById(R.id.lblTOTAL);
        }
        t_SCAN.setText("" + EpbDataList.size());
    }

    /**
     * With an empty list nothing happens. Otherwise a Yes/No dialog is shown, and only Yes empties
     * EpbDataList and the adapter, resets the count to "0" and shows the "no data" view.
     */
    private void clear() {
        if(EpbDataList.size() <= 0) {
            return;
        }
        String title = getString(R.string.string_information);
        String msg = getString(R.string.string_message_want_clear);
        String positive = getString(R.string.string_yes);
        String negative = getString(R.string.string_no);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title)
                .setMessage(msg)
                .setIcon( R.drawable.question)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the state as initialised so a later onCreateView does not show the
                        // loading views for a list that was just cleared.
                        blockInitialized = true;
                        EpbDataList.clear();
                        getAdapter().clear();
                        getAdapter().addAll( EpbDataList );
                        showInfo(null);
                        View currentView = getView();
                        if(currentView != null) {
                            adjustEmptyView(currentView, false);
                        }
                    }
                }).setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Ends the whole host activity rather than popping a fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Creates the adapter on first use. The first call must come while getActivity() is non-null,
     * because the adapter's constructor passes it to ArrayAdapter.
     */
    private EpbDataAdapter getAdapter() {
        if(adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {
    }

    /**
     * Toggles the empty-state views in opposite directions. With loading true, the loading text
     * and progress bar show and "no data" hides; with false, the reverse. Any view missing from
     * the layout is skipped.
     */
    private void adjustEmptyView(View v, boolean loading) {
        View noDataTextView = v.findViewById(R.id.noDataTextView);
        if(noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = v.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Locks or unlocks the document list while a request runs. It does nothing once the fragment
     * has no activity or the list is not found.
     */
    private void setEnablement(boolean value) {
        if(getActivity() == null) {
            return;
        }
        ListView listView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        if(listView != null) {
            listView.setEnabled(value);
        }
    }

    /**
     * Cancels any earlier lookup before starting a new one. A task cancelled with cancel(true)
     * gets onCancelled instead of onPostExecute, so its result never reaches the UI.
     */
    private void findHH7() {
        if(findHH7AsyncTask != null) {
            findHH7AsyncTask.cancel(true);
        }
        findHH7AsyncTask = new FindHH7AsyncTask();
        findHH7AsyncTask.execute();
    }

    /**
     * Same cancel-then-restart rule as findHH7. This fragment is passed as the listener that
     * GetMasTask later hands to the edit fragment.
     */
    private void getMas(String sREC_KEY) {
        if(getMasTask != null) {
            getMasTask.cancel(true);
        }
        getMasTask = new GetMasTask(this,sREC_KEY);
        getMasTask.execute();
    }

    /**
     * Checks the local list before going to the server. For example, if "A1" is already listed,
     * entering "A1" again only clears the field. A new ID cancels any pending lookup and starts
     * FindDocAsyncTask for it.
     */
    private void findByDocId(String DOC_ID) {
        // A document already in the list is not looked up again
        for(int i=0,length=EpbDataList.size();i < length; i++) {
            AutonFgrwo2DocumentItem epDocumentItem = EpbDataList.get(i);
            if(DOC_ID.equals(epDocumentItem.docId)) {
                EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                txtDOC_ID.setText("");
                return;
            }
        }
        if(findDocAsyncTask != null) {
            findDocAsyncTask.cancel(true);
        }
        findDocAsyncTask = new FindDocAsyncTask(DOC_ID);
        findDocAsyncTask.execute();
    }

    /**
     * With no documents listed, an info dialog is shown and focus returns to the ID field, both at
     * once and again when OK is pressed. Otherwise the import request is started.
     */
    private void editStart(){
        if(EpbDataList.size() <= 0) {
            String title = getString(R.string.string_information);
            String msg = getString(R.string.string_message_no_ducument);
            String positive = getString(R.string.string_ok);
            final EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(title)
                    .setMessage( msg )
                    .setIcon( R.drawable.info)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus( txtDOC_ID );
                        }
                    }).create().show();
            ControlUtil.editTextGetFocus( txtDOC_ID );
            return;
        }
        if(editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        // The task receives EpbDataList itself rather than a copy and reads it in doInBackground.
        editStartAsyncTask = new EditStartAsyncTask(this, EpbDataList);
        editStartAsyncTask.execute();
    }

    /**
     * Each row uses the document-item layout. txtDOC_ID is given as the text field, so
     * ArrayAdapter first fills it with the item's toString, and getView then overwrites it.
     */
    private class EpbDataAdapter extends ArrayAdapter<AutonFgrwo2DocumentItem> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.autonfgrwo2_main_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles the row and sets the default text. The two
            // TextViews are then set from the item's docId and docDate.
            View view = super.getView(position, convertView, parent);
            AutonFgrwo2DocumentItem epDocumentItem = getItem(position);
            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);
            txtDOC_ID.setText(epDocumentItem.docId);
            txtDOC_DATE.setText(epDocumentItem.docDate);
            return view;
        }

        /**
         * Copies every adapter item, in display order, into a new ArrayList. The concrete
         * ArrayList type is what putSerializable needs.
         */
        public ArrayList<AutonFgrwo2DocumentItem> collectEpbDataList() {
            ArrayList<AutonFgrwo2DocumentItem> result = new ArrayList<AutonFgrwo2DocumentItem>(); /*need to send ArrayList*/
            for(int i = 0; i < getCount(); i++) {
                AutonFgrwo2DocumentItem item = getItem(i);
                result.add(item);
            }
            return result;
        }
    }

    /**
     * Asks the server whether an HH7_MAS row already exists for the logged-in user's location and
     * user ID and for sHH_TYPE. Its result decides whether the user goes straight to the edit
     * screen.
     */
    private class FindHH7AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        public FindHH7AsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Each value has its single quotes doubled so it stays inside its SQL string
                // literal; for example A'B is sent as A''B.
                String sql = "select REC_KEY from HH7_MAS where " +
                        "LOC_ID = '" +
                        epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") +
                        "' and " +
                        "USER_ID = '" +
                        epbApplication.m_epbInfo.m_epbUser.userId.replace("'","''") +
                        "' and " +
                        "HH_TYPE = '" +
                        sHH_TYPE.replace("'","''") +
                        "'";

                JSONObject requestData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql",sql);
                requestData.put("data",data);

                // Posts {"data":{"sql":...}} to the getData endpoint. A null or empty reply
                // becomes a status "F" result carrying the no-network message.
                String sRetString = HttpClient.invoke(url, requestData.toString());
                if (sRetString == null || "".equals(sRetString)) {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }

                // getString throws when status or message is missing; the catch below turns that
                // into a status "F" result.
                JSONObject retData = new JSONObject(sRetString);
                String status = EpbFunction.getString(retData.getString("status"));
                String message = EpbFunction.getString(retData.getString("message"));

                EpbReturnObject ero = new EpbReturnObject();
                ero.status = status;
                ero.message = message;
                ero.object = retData;
                return ero;
            }
            catch (Throwable t) {
                String msg = t.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = msg;
                return ero;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement( false );
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject ) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Once the activity is gone, only a log line is written and no UI is touched.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                }
                else if(!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                else {
                    JSONObject retData = (JSONObject)epbReturnObject.object;
                    JSONArray item = retData.getJSONObject("data").getJSONArray("item");
                    // If several rows match, only the first is used; a row without REC_KEY yields
                    // an empty key.
                    if(item.length() >= 1){
                        JSONObject obj = item.getJSONObject(0);
                        String REC_KEY = obj.optString("REC_KEY","");
                        getMas(REC_KEY);
                    }
                    else {
                        EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                }
            }
            catch (Exception e) {
                // Parsing or UI errors are shown as a toast and end the activity, the same as a
                // server failure.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            finally {
                // Runs on every path, so the list never stays disabled after this task finishes.
                setEnablement( true );
            }
        }
    }

    /**
     * Loads the full HH7_MAS record for one REC_KEY from the getHH7 endpoint. On success it
     * replaces this fragment with the edit fragment built from the returned bill.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;
        private final AutonFgrwo2Interface mAutonFgrwo2Listener;
        private GetMasTask(AutonFgrwo2Interface mAutonFgrwo2Listener, String sREC_KEY) {
            super();
            this.sREC_KEY = sREC_KEY;
            this.mAutonFgrwo2Listener = mAutonFgrwo2Listener;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                JSONObject data;
                JSONObject requestData;

                String url = epbApplication.m_epbSetting.m_url + "getHH7";
                requestData = new JSONObject();
                data = new JSONObject();
                data.put("REC_KEY",this.sREC_KEY);
                requestData.put("data",data);

                String sRetString = HttpClient.invoke(url, requestData.toString());
                if (sRetString == null || "".equals(sRetString)) {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }

                JSONObject retData = new JSONObject(sRetString);
                String status = EpbFunction.getString(retData.getString("status"));
                String message = EpbFunction.getString(retData.getString("message"));

                EpbReturnObject ero = new EpbReturnObject();
                ero.status = status;
                ero.message = message;
                ero.object = retData;
                return ero;
            }
            catch (Throwable t) {
                String msg = t.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = msg;
                return ero;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement( false );
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject ) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // A status other than "S" shows the message and finishes the activity; the return
                // still passes through the finally block.
                if(!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }
                JSONObject retData = (JSONObject)epbReturnObject.object;
                JSONObject bill = retData.getJSONObject("data").getJSONObject("bill");
                // The bill object is read from data.bill in the reply and converted by
                // HH7_MAS.getBill.
                HH7_MAS hH7_MAS = HH7_MAS.getBill(bill);
                AutonFgrwo2EditFragment editFragment = AutonFgrwo2EditFragment.newInstance(mAutonFgrwo2Listener,sAPP_CODE,sHH_TYPE,epbApplication,hH7_MAS);
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Replaces whatever fills the activity's layout container and tags the new
                // fragment "editFragment". Adding it to the back stack lets Back return to this
                // list.
                fragmentTransaction.replace(R.id.autonfgrwo2ActivityRelativeLayout, editFragment, "editFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            finally {
                setEnablement( true );
            }
        }
    }


    /**
     * Checks one typed document ID on the server. The query matches the user's location, that
     * DOC_ID, and STATUS_FLG 'E', and returns REC_KEY, DOC_ID and DOC_DATE formatted as
     * YYYY-MM-DD.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        final private String docId;
        public FindDocAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from WOMAS where " +
                        "LOC_ID = '" +
                        epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''") +
                        "' and " +
                        "DOC_ID = '" +
                        docId.replace("'","''") +
                        "' and " +
                        "STATUS_FLG = 'E'";

                JSONObject requestData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql",sql);
                requestData.put("data",data);

                String sRetString = HttpClient.invoke(url, requestData.toString());
                if (sRetString == null || "".equals(sRetString)) {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }

                JSONObject retData = new JSONObject(sRetString);
                String status = EpbFunction.getString(retData.getString("status"));
                String message = EpbFunction.getString(retData.getString("message"));

                EpbReturnObject ero = new EpbReturnObject();
                ero.status = status;
                ero.message = message;
                ero.object = retData;
                return ero;
            }
            catch (Throwable t) {
                String msg = t.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = msg;
                return ero;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement( false );
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject ) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                }
                else if(!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                    txtDOC_ID.requestFocus();
                    txtDOC_ID.selectAll();
                }
                else {
                    JSONObject retData = (JSONObject)epbReturnObject.object;
                    JSONArray item = retData.getJSONObject("data").getJSONArray("item");
                    // Only the first matching row is used. The field is cleared, the item
                    // appended, and the adapter rebuilt from EpbDataList. For example, two listed
                    // documents plus one found gives a count of 3.
                    if(item.length() >= 1){
                        EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.setText("");
                        JSONObject obj = item.getJSONObject(0);
                        AutonFgrwo2DocumentItem epDocumentItem = new AutonFgrwo2DocumentItem();
                        epDocumentItem.recKey = obj.optString("REC_KEY","");
                        epDocumentItem.docId = obj.optString("DOC_ID","");
                        epDocumentItem.docDate = obj.optString("DOC_DATE","");
                        EpbDataList.add(epDocumentItem);
                        getAdapter().clear();
                        getAdapter().addAll( EpbDataList );
                        showInfo(null);
                    }
                    else {
                        Toast.makeText(getActivity(), "No document found", Toast.LENGTH_LONG).show();
                        EditText txtDOC_ID = (EditText)getActivity().findViewById(R.id.txtDOC_ID);
                        txtDOC_ID.requestFocus();
                        txtDOC_ID.selectAll();
                    }
                }
            }
            catch (Exception e) {
                // Unlike the HH7 lookup, an exception here only shows a toast and the activity
                // stays open.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement( true );
            }
        }
    }

    /**
     * Submits every listed document to the importHH7C endpoint in one request, then opens the edit
     * fragment for the bill the server returns.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        final private AutonFgrwo2Interface mAutonFgrwo2Listener;
        final private List<AutonFgrwo2DocumentItem> list;
        private EditStartAsyncTask(AutonFgrwo2Interface mAutonFgrwo2Listener, List<AutonFgrwo2DocumentItem> list) {
            super();
            this.list = list;
            this.mAutonFgrwo2Listener = mAutonFgrwo2Listener;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The request carries the app code, a fixed type string, the current user's ID,
                // name, organisation and location, four empty ref fields, and LIST.
                String url = epbApplication.m_epbSetting.m_url + "importHH7C";

                JSONObject requestData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("appCode",sAPP_CODE);
                data.put("type","IMPORT_HAFGRWO2AUTON");
                data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
                data.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("ref1","");
                data.put("ref2","");
                data.put("ref3","");
                data.put("ref4","");
                JSONArray detail = new JSONArray();
                // LIST is attached before it is filled; org.json keeps the array object itself, so
                // the entries added below still appear in the request.
                data.put("LIST",detail);
                final int len = this.list.size();
                // One entry per document in list order; for example, two documents give LIST
                // [{"srcDocId":...,"srcRecKey":...},{...}].
                for(int i=0;i < len;i++){
                    AutonFgrwo2DocumentItem item = this.list.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("srcDocId",item.docId);
                    obj.put("srcRecKey",item.recKey);
                    detail.put(obj);
                }
                requestData.put("data",data);

                String sRetString = HttpClient.invoke(url, requestData.toString());
                if (sRetString == null || "".equals(sRetString)) {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }

                JSONObject retData = new JSONObject(sRetString);
                String status = EpbFunction.getString(retData.getString("status"));
                String message = EpbFunction.getString(retData.getString("message"));

                EpbReturnObject ero = new EpbReturnObject();
                ero.status = status;
                ero.message = message;
                ero.object = retData;
                return ero;
            }
            catch (Throwable t) {
                String msg = t.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = msg;
                return ero;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement( false );
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject ) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                }
                else if(!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
                else {
                    JSONObject retData = (JSONObject)epbReturnObject.object;
                    JSONObject bill = retData.getJSONObject("data").getJSONObject("bill");
                    HH7_MAS hH7_MAS = HH7_MAS.getBill(bill);
                    AutonFgrwo2EditFragment editFragment = AutonFgrwo2EditFragment.newInstance(mAutonFgrwo2Listener,sAPP_CODE,sHH_TYPE,epbApplication,hH7_MAS);
                    // The only place the scan flag is handed to the edit fragment.
                    editFragment.bSCAN_FLG = bSCAN_FLG;
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.replace(R.id.autonfgrwo2ActivityRelativeLayout, editFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
            catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement( true );
            }
        }
    }


    /**
     * Set in onAttach from the host activity and cleared in onDetach; onButtonPressed checks it
     * for null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * onAttach requires the host activity to implement this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
