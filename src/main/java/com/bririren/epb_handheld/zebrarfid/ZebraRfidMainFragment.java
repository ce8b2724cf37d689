/*
 * Drives a handheld screen that connects to a Zebra RFID reader, runs inventory scans, lists the
 * tags read and posts their IDs to a server. onCreate reads the device name and transmit power
 * from the "RFID" shared preferences, and onCreateView builds the buttons and list, then starts a
 * background connect right away. The scan button toggles inventory on the shared ZebraRFIDHandler;
 * stopping copies the handler's static tag map into zebraRfidTagInfoList, which the adapter is
 * rebuilt from. Upload sends that list and replaces it with the rows the server returns. The
 * running flag makes a second connect or upload return early while one is in flight, and scanning
 * decides which buttons are usable.
 */
package com.bririren.epb_handheld.zebrarfid;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.TagData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the handler's ResponseHandlerInterface, so this fragment is handed to
 * ZebraRFIDHandler and the settings screen as the callback for tag reads, trigger presses and the
 * chosen device name.
 */
public class ZebraRfidMainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, ZebraRFIDHandler.ResponseHandlerInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys used by onSaveInstanceState to store the list and flag, and by onCreate to read
     * them back.
     */
    private static final String KEY_BLOCK_INITIALIZED="blockInitialized";
    private static final String KEY_EP_DATA_LIST="epDataList";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    private String sHH_TYPE="";
    private String sAPP_CODE = "";
    /**
     * Created lazily by getAdapter(); onCreate may fill it before any view exists, so always reach
     * it through getAdapter().
     */
    private EpbDataAdapter adapter; //the adapter that enable each item in the listView
    /**
     * Only carried through the saved-state bundle; both branches in onCreateView that read it do
     * the same thing.
     */
    private boolean blockInitialized=false;
    /**
     * Set to true by ConnectAsyncTask once the handler reports a successful connect.
     */
    private boolean connected = false;
    /**
     * True from a successful inventoryStart until stopScan; buttonEnable reads it to lock every
     * button except scan while reading.
     */
    private boolean scanning = false;
    private boolean bInit = false;
    private boolean bDefault = false;
    /**
     * Guard shared by connect() and upload(): each returns early while it is true, and the finally
     * block of each task's onPostExecute sets it back to false.
     */
    private boolean running = false;
    /**
     * Working list for upload; the adapter is always refreshed from it by clear() followed by
     * addAll().
     */
    private List<ZebraRfidTagInfo> zebraRfidTagInfoList = new ArrayList<>();
    /**
     * Created on first use inside whichever background task runs first, then reused by all later
     * tasks and by scan, stop and dispose.
     */
    ZebraRFIDHandler rfidHandler;
    /**
     * Loaded from preferences in onCreate or set by returnDeviceName; connect() refuses to run
     * while it is null or empty.
     */
    String deviceName = "";
    /**
     * Transmit power passed to the handler as m_MAX_POWER before connecting; reconnect() only
     * accepts 1 to 300, and 300 is the fallback.
     */
    int power = 300;
    /**
     * One field per task kind; starting a new task of a kind cancels the previous one stored here.
     */
    private SettingAsyncTask settingAsyncTask = null;
    private ConnectAsyncTask connectAsyncTask = null;
    private ReadAsyncTask readAsyncTask = null;
    private UploadAsyncTask uploadAsyncTask = null;

    public ZebraRfidMainFragment() {
    }

    /**
     * The app and type codes are written straight into fields; the arguments bundle is set but
     * left empty.
     */
    public static ZebraRfidMainFragment newInstance(String paramApp,String paramType) {
        ZebraRfidMainFragment fragment = new ZebraRfidMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = paramApp;
        fragment.sHH_TYPE = paramType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the data back if this fragment is recreated from front fragment
        if(savedInstanceState!=null){
            // The adapter and zebraRfidTagInfoList are refilled, so upload() still sends the tags shown.
            List<ZebraRfidTagInfo>result = (List<ZebraRfidTagInfo>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            // With no saved list the adapter and working list stay as they are.
            if(result!=null){
                getAdapter().clear();
                getAdapter().addAll(result);
                zebraRfidTagInfoList.addAll(result);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }

        // DEVICE_NAME defaults to null, which connect() treats as no reader selected; RFID_POWER
        // is stored as a string.
        SharedPreferences preferences = getActivity().getSharedPreferences("RFID",Context.MODE_PRIVATE);
        deviceName = preferences.getString("DEVICE_NAME", null);
        String sPower = preferences.getString("RFID_POWER", "300");
        // A stored value that is not an integer, for example "abc", falls back to 300.
        try {
            power = Integer.parseInt(sPower);
        } catch(Exception ex) {
            power = 300;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for UploadAsyncTask, which reads the server URL and user from it, and for the
        // settings fragment.
        epbApplication=(EpbApplication)getActivity().getApplication();

        // Inflate the layout for this fragment
        View result= inflater.inflate(R.layout.zebrarfid_fragment_main, container, false);

        EditText txtPOWER=result.findViewById(R.id.txtPOWER);
        // Shows the stored power; reconnect() reads this field back, validates it and saves it.
        txtPOWER.setText("" + power);
        txtPOWER.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtPOWER);

        final Button btnSetting=result.findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(this);

        final Button btnBack=result.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        final Button btnScan=result.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(this);

        final Button btnReconnect=result.findViewById(R.id.btnReconnect);
        btnReconnect.setOnClickListener(this);

        final Button btnClear=result.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        final Button btnUpload=result.findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(this);

        // Uses the inflated root because the view is not yet attached to the activity, so
        // getActivity().findViewById would not find the buttons here.
        buttonEnable(result);

        ListView listView = (ListView)result.findViewById(R.id.zebrarfidMainFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view is shown whenever the adapter holds no items.
        listView.setEmptyView(result.findViewById(R.id.zebrarfidMainFragmentListEmptyView));
        // Both branches pass false, which shows the no-data text and hides the loading text and
        // progress bar.
        if(!blockInitialized){
            adjustEmptyView(result,false);
        }else{
            adjustEmptyView(result,false);//not first time load data,so no refresh
        }

        // Connects as soon as the screen is built; the root view is passed so the task can disable
        // these not-yet-attached buttons. Coming back from the settings screen rebuilds the view,
        // so this runs again.
        connect(result);

        return result;
    }

    @Override
    public void onClick(View v) {
        // Routes each of the six buttons by its view id; other ids are ignored.
        int id = v.getId();
        if(id == R.id.btnSetting){
            setting();
        }else if(id == R.id.btnBack){
            back();
        }else if(id == R.id.btnScan){
            scan();
        }else if(id == R.id.btnReconnect){
            // Passes no root view, so the connect task finds the buttons through the activity.
            reconnect(null);
        }else if(id == R.id.btnClear){
            clear();
        }else if(id == R.id.btnUpload){
            upload();
        }
    }

    private void back() {
        // Finishing the host activity detaches this fragment, and onDetach then stops the scan and
        // releases the reader.
        getActivity().finish();
    }

    private void setting() {
        try {
            // Drops any settings task still running before starting a new one.
            if(settingAsyncTask!=null){
                settingAsyncTask.cancel(true);
            }
            // Passes this fragment as the callback that the handler and the settings fragment
            // report back to.
            settingAsyncTask = new SettingAsyncTask(ZebraRfidMainFragment.this);
            settingAsyncTask.execute();

        } catch (Exception e) {
            MessageUtil.showErrorMessage(getActivity(), e.toString());
        }
    }

    /**
     * Validates the power field, saves it to preferences if it changed, then connects with the new
     * value.
     */
    private void reconnect(View view) {
        try {
            // Looked up through the activity, so this only works once the fragment view is
            // attached.
            EditText txtPOWER=(EditText)getActivity().findViewById(R.id.txtPOWER);
            String sPower = txtPOWER.getText().toString().trim();
            // An empty field shows the power-input message and does not connect.
            if("".equals(sPower)) {
                String msg = getString(R.string.string_rfid_message_power_input);
                MessageUtil.showErrorMessage(getActivity(), msg);
                return;
            }

            // Non-numeric text throws NumberFormatException, which the catch below shows as an
            // error message.
            int power = Integer.parseInt(sPower);
            // For example, 0 and 350 are rejected with the range message, while 1 and 300 are
            // accepted.
            if(power <= 0 || power > 300 ) {
                String msg = getString(R.string.string_rfid_message_power);
                MessageUtil.showErrorMessage(getActivity(), msg);
                return;
            }

            // Preferences are written only when the value changed; commit() writes synchronously
            // before the connect starts.
            if(this.power != power) {
                SharedPreferences preferences = getActivity().getSharedPreferences("RFID",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("RFID_POWER", "" + power);
                editor.commit();

                // Updates the field so ConnectAsyncTask reads the new power when it sets
                // m_MAX_POWER.
                this.power = power;
            }

            connect(view);
        } catch (Exception e) {
            MessageUtil.showErrorMessage(getActivity(), e.toString());
        }
    }

    private void connect(View view) {
        // Without a selected reader it shows a prompt and returns before touching the running
        // flag.
        if(deviceName == null || "".equals(deviceName)) {
            String msg = getString(R.string.string_select_rfid);
            MessageUtil.showErrorMessage(getActivity(),msg);
            return;
        }

        // A connect or upload already in progress makes this call do nothing.
        if(running) return;
        running = true;

        try {
            // Cancels any earlier connect task before replacing it.
            if(connectAsyncTask!=null){
                connectAsyncTask.cancel(true);
            }
            connectAsyncTask = new ConnectAsyncTask(view,ZebraRfidMainFragment.this);
            connectAsyncTask.execute();
        } catch (Exception e) {
            MessageUtil.showErrorMessage(getActivity(), e.toString());
            // Clears the flag when the task could not be started, so later connects and uploads
            // are not blocked.
            running = false;
        }
    }

    /**
     * Sets the scan button label and the other five buttons' enabled state from the scanning flag.
     */
    private void buttonEnable(View view) {
        Button btnScan;
        Button btnReconnect;
        Button btnClear;
        Button btnUpload;
        Button btnSetting;
        Button btnBack;

        // A non-null root is searched directly; otherwise the activity is searched, which needs
        // the fragment view to be attached.
        if(view != null) {
            btnScan = (Button)view.findViewById(R.id.btnScan);
            btnReconnect = (Button)view.findViewById(R.id.btnReconnect);
            btnClear = (Button)view.findViewById(R.id.btnClear);
            btnUpload = (Button)view.findViewById(R.id.btnUpload);
            btnSetting = (Button)view.findViewById(R.id.btnSetting);
            btnBack = (Button)view.findViewById(R.id.btnBack);
        } else {
            // When detached there are no buttons to update.
            if(getActivity() == null) return;
            btnScan = (Button)getActivity().findViewById(R.id.btnScan);
            btnReconnect = (Button)getActivity().findViewById(R.id.btnReconnect);
            btnClear = (Button)getActivity().findViewById(R.id.btnClear);
            btnUpload = (Button)getActivity().findViewById(R.id.btnUpload);
            btnSetting = (Button)getActivity().findViewById(R.id.btnSetting);
            btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        }

        // Only the scan button is checked for null; the other five are expected to sit in the same
        // layout.
        if(btnScan == null) return;

        // When idle the label reads start and every button is enabled.
        if(!scanning) {
            btnScan.setText(getString(R.string.string_startscan));
            btnReconnect.setEnabled(true);
            btnClear.setEnabled(true);
            btnUpload.setEnabled(true);
            btnSetting.setEnabled(true);
            btnBack.setEnabled(true);
        } else {
            // While scanning the label reads stop and the other five are disabled, so the only
            // action left is stopping.
            btnScan.setText(getString(R.string.string_stopscan));
            btnReconnect.setEnabled(false);
            btnClear.setEnabled(false);
            btnUpload.setEnabled(false);
            btnSetting.setEnabled(false);
            btnBack.setEnabled(false);
        }
    }

    /**
     * Toggles scanning: starting empties the working list and display, and stopping fills them
     * from the reader's tag map.
     */
    private void scan() {
        try {
            if(!scanning) {
                zebraRfidTagInfoList.clear();
                getAdapter().clear();
                getAdapter().addAll(zebraRfidTagInfoList);
                startScan();
            } else {
                stopScan();
                getAdapter().clear();
                getAdapter().addAll(zebraRfidTagInfoList);
            }
        } catch (Exception e) {
            MessageUtil.showErrorMessage(getActivity(), e.toString());
        }
    }

    private void startScan() {
        try {
            if(rfidHandler != null) {
                // The handler reports success as the string "OK"; any other string is shown as the
                // error.
                String resultString = rfidHandler.inventoryStart();
                if(!"OK".equals(resultString)) {
                    MessageUtil.showErrorMessage(getActivity(), resultString);
                    return;
                }
                // scanning is set only if inventoryStart returned OK. With no handler, nothing
                // happens.
                scanning = true;
                buttonEnable(null);
            }
        } catch (Exception e){
            MessageUtil.showErrorMessage(getActivity(),e.toString());
        }
    }

    private void stopScan() {
        try {
            if(rfidHandler != null) {
                // Stops inventory first, then copies every value in the static tag map into the
                // working list.
                rfidHandler.inventoryStop();

                // The list was emptied when the scan started, so it ends with one entry per map
                // entry; for example, a map holding 3 tags gives a list of 3.
                Iterator iterator = ZebraRFIDHandler.hashMapTag.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry)iterator.next();
                    ZebraRfidTagInfo zebraRfidTagInfo = (ZebraRfidTagInfo)pair.getValue();
                    zebraRfidTagInfoList.add(zebraRfidTagInfo);
                }

                getAdapter().clear();
                getAdapter().addAll(zebraRfidTagInfoList);
            }
            // Reset even when no handler exists, so the buttons always unlock after a stop.
            scanning = false;
            buttonEnable(null);
        } catch (Exception ex) {
            MessageUtil.showErrorMessage(getActivity(),ex.toString());
        }
    }

    /**
     * Empties the working list, the shared tag map and the reader's tag buffer, then resets both
     * labels.
     */
    private void clear() {
        zebraRfidTagInfoList.clear();
        ZebraRFIDHandler.hashMapTag.clear();

        // purgeTags clears the tags the Zebra reader has buffered, so old reads are not reported
        // again.
        ZebraRFIDHandler.reader.Actions.purgeTags();

        TextView lblScan = (TextView)getActivity().findViewById(R.id.lblScan);
        // Shows the map size, which is 0 right after the clear.
        if(lblScan != null) lblScan.setText("" + ZebraRFIDHandler.hashMapTag.size());

        TextView lblInfo = (TextView)getActivity().findViewById(R.id.lblInfo);
        // Resets the active / cancelled counts that a successful upload writes here.
        if(lblInfo != null) lblInfo.setText("0 / 0");

        getAdapter().clear();
        getAdapter().addAll(zebraRfidTagInfoList);

    }

    /**
     * Stops inventory, disconnects and releases the handler; errors are ignored so teardown in
     * onDetach still completes.
     */
    private void dispose() {

        try {
            if (rfidHandler != null) {
                rfidHandler.stopInventory();
                rfidHandler.disconnect();
                rfidHandler.onDestroy();
            }
        } catch (Exception ex) { }

    }

    /**
     * Starts the upload task unless another connect or upload is running or there is nothing to
     * send.
     */
    private void upload() {
        // Takes the same guard as connect(), so a connect and an upload never overlap.
        if(running) return;
        running = true;

        EditText txtINPUT =(EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK =(EditText)getActivity().findViewById(R.id.txtREMARK);

        // An empty list shows an info message and releases the guard, since no task will clear it.
        if(zebraRfidTagInfoList.size() <= 0) {
            String msg = getString(R.string.string_message_no_item);
            MessageUtil.showInfoMessage(getActivity(), msg);
            running = false;
            return;
        }

        // Cancels any earlier upload task before replacing it.
        if(uploadAsyncTask!=null){
            uploadAsyncTask.cancel(true);
        }

        uploadAsyncTask =new UploadAsyncTask();
        uploadAsyncTask.execute();
    }

    /**
     * Sets all six buttons to one enabled state while a background task runs; it uses the same
     * view-or-activity lookup as buttonEnable.
     */
    private void setEnablement(View view, boolean enabled) {
        Button btnScan;
        Button btnReconnect;
        Button btnClear;
        Button btnUpload;
        Button btnSetting;
        Button btnBack;

        if(view != null) {
            btnScan = (Button)view.findViewById(R.id.btnScan);
            btnReconnect = (Button)view.findViewById(R.id.btnReconnect);
            btnClear = (Button)view.findViewById(R.id.btnClear);
            btnUpload = (Button)view.findViewById(R.id.btnUpload);
            btnSetting = (Button)view.findViewById(R.id.btnSetting);
            btnBack = (Button)view.findViewById(R.id.btnBack);
        } else {
            if(getActivity() == null) return;
            btnScan = (Button)getActivity().findViewById(R.id.btnScan);
            btnReconnect = (Button)getActivity().findViewById(R.id.btnReconnect);
            btnClear = (Button)getActivity().findViewById(R.id.btnClear);
            btnUpload = (Button)getActivity().findViewById(R.id.btnUpload);
            btnSetting = (Button)getActivity().findViewById(R.id.btnSetting);
            btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        }

        if(btnScan == null) return;

        btnScan.setEnabled(enabled);
        btnReconnect.setEnabled(enabled);
        btnClear.setEnabled(enabled);
        btnUpload.setEnabled(enabled);
        btnSetting.setEnabled(enabled);
        btnBack.setEnabled(enabled);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }
    /**
     * save the data in the listview
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what the adapter shows; onCreate restores both the adapter and the working list
        // from this copy.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException.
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
        // Stops the scan before dispose() disconnects, so the tags read are collected while the
        // handler is still usable.
        stopScan();
        dispose();
    }

    /**
     * getter method to get the adapter object
     * @return
     */
    private EpbDataAdapter getAdapter(){
        // Creates the adapter on first call and returns the same instance afterwards.
        if(adapter!=null){
            return adapter;
        }else{
            return adapter = new EpbDataAdapter();
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<ZebraRfidTagInfo> {
        public EpbDataAdapter() {
            // The base adapter inflates the line layout and writes each item's toString() into
            // txtTAG_ID, which getView then overwrites with tagId.
            super(getActivity(), R.layout.zebrarfid_fragment_main_line_item, R.id.txtTAG_ID);
        }

        //here is where to connect the data with the listview
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=super.getView(position, convertView, parent);
            ZebraRfidTagInfo item = getItem(position);

            TextView txtTAG_ID=(TextView)view.findViewById(R.id.txtTAG_ID);
            TextView txtINDEX=(TextView)view.findViewById(R.id.txtINDEX);
            TextView txtSTK_ID=(TextView)view.findViewById(R.id.txtSTK_ID);
            TextView txtSTKATTR1=(TextView)view.findViewById(R.id.txtSTKATTR1);
            TextView txtSTKATTR2=(TextView)view.findViewById(R.id.txtSTKATTR2);
            TextView txtSTATUS=(TextView)view.findViewById(R.id.txtSTATUS);
            TextView txtMESSAGE=(TextView)view.findViewById(R.id.txtMESSAGE);
            // A row layout without txtINDEX is returned as the base adapter filled it.
            if(txtINDEX==null){
                return view;
            }

            // Shows a 1-based row number; position 0 displays "1".
            txtINDEX.setText((position+1) + "");
            txtTAG_ID.setText(item.tagId);
            txtSTK_ID.setText(item.stkId);
            txtSTKATTR1.setText(item.color);
            txtSTKATTR2.setText(item.size);
            txtSTATUS.setText(item.status);
            txtMESSAGE.setText(item.message);

            return view;
        }

        /**
         * Copies the adapter's items into an ArrayList, which is Serializable and can go into the
         * saved-state bundle.
         */
        public ArrayList<ZebraRfidTagInfo> collectEpbDataList(){
            ArrayList<ZebraRfidTagInfo> result=new ArrayList<ZebraRfidTagInfo>();
            for(int i=0;i<getCount();i++){
                result.add(getItem(i));
            }
            return result;
        }
    }

    /**
     * A true flag shows the loading text and progress bar and hides the no-data text; false does
     * the reverse. Missing views are skipped.
     */
    private void adjustEmptyView(View view,boolean flag){
        View noData=view.findViewById(R.id.noDataTextView);
        if(noData!=null){
            noData.setVisibility(flag?View.GONE:View.VISIBLE);
        }
        View loadData=view.findViewById(R.id.loadDataTextView);
        if(loadData!=null){
            loadData.setVisibility(flag?View.VISIBLE:View.GONE);
        }
        View bar=view.findViewById(R.id.loadDataProcessBar);
        if(bar!=null){
            bar.setVisibility(flag?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Posts the tag IDs to the server in the background, then replaces the list with the rows the
     * server returns.
     */
    private class UploadAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{
                String action = "rfidUpload";
                //build url
                String url = epbApplication.m_epbSetting.m_url + action;
                // Json request object
                JSONObject requestObject = new JSONObject();
                JSONObject dataObject = new JSONObject();
                dataObject.put("charset", epbApplication.charset);
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                JSONArray arrayObject = new JSONArray();
                // Reads the working list on the background thread; onPreExecute has already
                // disabled scan, clear and upload, so it is not changed from the UI meanwhile.
                int count = zebraRfidTagInfoList.size();
                for(int i = 0; i < count; i++) {
                    ZebraRfidTagInfo zebraRfidTagInfo = zebraRfidTagInfoList.get(i);

                    JSONObject object = new JSONObject();
                    object.put("TAG_ID", zebraRfidTagInfo.tagId);
                    arrayObject.put(object);
                }
                dataObject.put("LIST", arrayObject);

                requestObject.put("data", dataObject);

                //post the json request object to server and get return json data
                String resultString = HttpClient.invoke(url,requestObject.toString());

                if(resultString!=null&&!"".equals(resultString)){
                    JSONObject returnObject=new JSONObject(resultString);
                    // getString throws JSONException if "status" or "message" is missing; the
                    // catch below turns that into status "F".
                    String status= EpbFunction.getString(returnObject.getString("status"));
                    String message= EpbFunction.getString(returnObject.getString("message"));
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status=status;
                    epbReturnObject.message=message;
                    epbReturnObject.object=returnObject;
                    return epbReturnObject;
                }
                else{
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }catch (Throwable e){
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
                return epbReturnObject;
            }
        }

        /**
         * Runs on the UI thread before the background work: it shows the progress dialog and locks
         * the buttons.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ZebraRfidMainFragment.this.getActivity());
            setEnablement(null, false);
        }

        protected void onPostExecute(EpbReturnObject result) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has left its activity, nothing is shown; the finally block still
                // releases the guard.
                if (getActivity() == null) return;
                // On status "S" the working list is rebuilt from the server's data.LIST instead of
                // the tags that were sent.
                if ("S".equals(result.status)){
                    zebraRfidTagInfoList.clear();

                    JSONObject returnObject= (JSONObject)result.object;
                    JSONObject dataObject = returnObject.getJSONObject("data");
                    // A reply without data.LIST throws JSONException, which the catch shows as a
                    // toast.
                    JSONArray arrayObject = dataObject.getJSONArray("LIST");
                    int activeCount = 0;
                    int cancelCount = 0;

                    int count = arrayObject.length();
                    for(int i = 0; i < count; i++) {
                        JSONObject object = arrayObject.getJSONObject(i);
                        // Missing fields fall back to defaults; SEQ_NO defaults to "1" and
                        // STATUS_FLG to "A", so a bare row counts as active.
                        String tagId = object.optString("TAG_ID", "");
                        String pluId = object.optString("PLU_ID", "");
                        String stkId = object.optString("STK_ID", "");
                        String color = object.optString("STKATTR1", "");
                        String size = object.optString("STKATTR2", "");
                        String seqNo = object.optString("SEQ_NO", "1");
                        String countNo = object.optString("COUNT_NO", "0");
                        String status = object.optString("STATUS_FLG", "A");
                        String message = object.optString("ERR_MSG", "");

                        ZebraRfidTagInfo zebraRfidTagInfo = new ZebraRfidTagInfo();
                        zebraRfidTagInfo.tagId = tagId;
                        zebraRfidTagInfo.pluId = pluId;
                        zebraRfidTagInfo.stkId = stkId;
                        zebraRfidTagInfo.color = color;
                        zebraRfidTagInfo.size = size;
                        // A non-numeric SEQ_NO throws NumberFormatException, which the catch turns
                        // into a toast.
                        if(seqNo != null && !"".equals(seqNo))
                            zebraRfidTagInfo.seqNo = Integer.parseInt(seqNo);
                        else
                            zebraRfidTagInfo.seqNo = 1;
                        zebraRfidTagInfo.status = status;
                        zebraRfidTagInfo.message = message;
                        // "A" counts as active and any other status as cancelled; statuses A, A, C
                        // give the label "2 / 1".
                        if("A".equals(status)) activeCount++;
                        else cancelCount++;

                        zebraRfidTagInfoList.add(zebraRfidTagInfo);
                    }

                    getAdapter().clear();
                    getAdapter().addAll(zebraRfidTagInfoList);

                    TextView lblInfo = (TextView)getActivity().findViewById(R.id.lblInfo);
                    lblInfo.setText(activeCount + " / " + cancelCount);

                    MessageUtil.showInfoMessage(getActivity(), "Success");
                }
                else{
                    // On failure only the message is shown, and the list keeps the tags that were
                    // sent.
                    Toast.makeText(ZebraRfidMainFragment.this.getActivity() ,result.message,Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(ZebraRfidMainFragment.this.getActivity() ,ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            finally {
                // Runs on every outcome, so the buttons unlock and later connects and uploads are
                // allowed again.
                setEnablement(null, true);
                running = false;
            }
        }
    }

    /**
     * Initializes the handler and lists the available readers in the background, then opens the
     * reader selection screen.
     */
    private class SettingAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface;
        private SettingAsyncTask(ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface) {
            this.responseHandlerInterface=responseHandlerInterface;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{

                // Reuses the handler if a connect has already made one.
                if(rfidHandler==null){
                    rfidHandler = new ZebraRFIDHandler();
                }
                // createInstance needs the host activity to be a ZebraRfidActivity; a failed cast
                // is caught and becomes status "F".
                String resultString = rfidHandler.createInstance((ZebraRfidActivity)ZebraRfidMainFragment.this.getActivity(),responseHandlerInterface);
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                }
                // On "OK", onPostExecute builds its device list from the static
                // availableRFIDReaderList.
                resultString = rfidHandler.getAvailableRFIDReaderList();
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="S";
                epbReturnObject.message="Success";
                return epbReturnObject;

            }catch (Throwable e){
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ZebraRfidMainFragment.this.getActivity());
            setEnablement(null, false);
        }

        protected void onPostExecute(EpbReturnObject result) {
            try{
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() != null) {
                    if ("S".equals(result.status)){
                        // Zero readers shows "No device found" and stays on this screen.
                        int count = ZebraRFIDHandler.availableRFIDReaderList.size();
                        if(count > 0) {
                            List<ZebraRfidDevice> deviceList = new ArrayList<>();

                            for(int i = 0 ; i < count; i++) {
                                ReaderDevice readerDevice = ZebraRFIDHandler.availableRFIDReaderList.get(i);
                                ZebraRfidDevice device = new ZebraRfidDevice();
                                // Only each reader's name is copied into the device list handed to
                                // the settings screen.
                                device.DEVICE_NAME = readerDevice.getName();
                                deviceList.add(device);
                            }

                            // Passes this fragment as the callback together with the current
                            // device name and the list of readers found.
                            ZebraRfidSettingFragment zebraRfidSettingFragment = ZebraRfidSettingFragment.newInstance(epbApplication, responseHandlerInterface, deviceName,deviceList);
                            FragmentTransaction transaction = ZebraRfidMainFragment.this.getActivity().getFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // Replaces this fragment in the activity container, and addToBackStack
                            // lets Back return here, which rebuilds this view and connects again.
                            transaction.replace(R.id.zebrarfidActivityRelativeLayout, zebraRfidSettingFragment, "zebraRfidSettingFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();

                        } else {
                            MessageUtil.showInfoMessage(getActivity(), "No device found");
                        }
                    }
                    else{
                        Toast.makeText(ZebraRfidMainFragment.this.getActivity() ,result.message,Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch(Exception ex){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(ZebraRfidMainFragment.this.getActivity() ,ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            finally {
                // This task does not take the running guard, so it only restores the buttons.
                setEnablement(null, true);
            }
        }
    }

    /**
     * Creates the handler if needed, applies the power setting and connects to the saved reader in
     * the background.
     */
    private class ConnectAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface;
        /**
         * Null when started from reconnect(); the inflated root on first load, when the buttons
         * are not yet in the activity.
         */
        View fragmentRootView;
        private ConnectAsyncTask(View view, ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface) {
            this.responseHandlerInterface = responseHandlerInterface;
            this.fragmentRootView = view;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{

                if(rfidHandler == null) {
                    rfidHandler = new ZebraRFIDHandler();
                }

                String resultString = rfidHandler.createInstance((ZebraRfidActivity)ZebraRfidMainFragment.this.getActivity(),responseHandlerInterface);
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                }

                // The power must be set before connect(), since it is handed over with the
                // connection.
                rfidHandler.m_MAX_POWER = power;
                resultString = rfidHandler.connect(deviceName);
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                } else {
                    connected = true;
                }

                ProgressDialogUtil.dismissProgressDialog();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="S";
                epbReturnObject.message="Success";
                return epbReturnObject;

            }catch (Throwable e){
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ZebraRfidMainFragment.this.getActivity());
            setEnablement(fragmentRootView, false);
        }

        protected void onPostExecute(EpbReturnObject result) {
            try{
                try{
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    // Success returns early, skipping the release step below; the finally block
                    // still runs.
                    if ("S".equals(result.status)) return;
                    MessageUtil.showErrorMessage(getActivity(), result.message);
                }
                catch(Exception ex){
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(ZebraRfidMainFragment.this.getActivity() ,ex.getMessage(),Toast.LENGTH_LONG).show();
                    return;
                }
                // release the reader after a failed connection
                try {
                    rfidHandler.stopInventory();
                    rfidHandler.onDestroy();
                } catch (Exception ex2) {
                }
            }
            finally {
                // Re-enables every button, then buttonEnable reapplies the scan-based lock, then
                // releases the guard.
                setEnablement(fragmentRootView, true);
                buttonEnable(null);
                running = false;
            }
        }
    }

    /**
     * Creates, connects and starts inventory in one background run, setting scanning to true when
     * all three steps succeed.
     */
    private class ReadAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface;
        private ReadAsyncTask(ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface) {
            this.responseHandlerInterface=responseHandlerInterface;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{

                if(rfidHandler == null) {
                    rfidHandler = new ZebraRFIDHandler();
                }

                String resultString = rfidHandler.createInstance((ZebraRfidActivity)ZebraRfidMainFragment.this.getActivity(),responseHandlerInterface);
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                }

                // Connects without setting m_MAX_POWER first, unlike ConnectAsyncTask.
                resultString = rfidHandler.connect(deviceName);
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                }

                ProgressDialogUtil.dismissProgressDialog();

                resultString = rfidHandler.inventoryStart();
                if(!"OK".equals(resultString)){
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message=resultString;
                    return epbReturnObject;
                }
                // Set on the background thread; onPostExecute's call to buttonEnable then shows
                // the scanning state.
                scanning = true;

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="S";
                epbReturnObject.message="Success";
                return epbReturnObject;

            }catch (Throwable e){
                String message=e.getMessage();
                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message=message;
                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(ZebraRfidMainFragment.this.getActivity());
            setEnablement(null, false);
        }

        protected void onPostExecute(EpbReturnObject result) {
            try{
                try{
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    if ("S".equals(result.status)) return;
                    MessageUtil.showErrorMessage(getActivity(), result.message);
                }
                catch(Exception ex){
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(ZebraRfidMainFragment.this.getActivity() ,ex.getMessage(),Toast.LENGTH_LONG).show();
                    return;
                }
                // release the reader after a failed read
                try {
                    // After a failure it stops inventory and releases the handler; errors here are
                    // ignored.
                    rfidHandler.inventoryStop();
                    rfidHandler.onDestroy();
                } catch (Exception ex2) {
                }
            }
            finally {
                // Same order as in ConnectAsyncTask: unlock all buttons, reapply the scan lock,
                // then release the guard.
                setEnablement(null, true);
                buttonEnable(null);
                running = false;
            }
        }
    }

    /**
     * Must be implemented by the host activity; onAttach checks this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void handleTagdata(TagData[] tagData) {
        TextView lblScan = (TextView)getActivity().findViewById(R.id.lblScan);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (lblScan != null)
                    lblScan.setText("" + ZebraRFIDHandler.hashMapTag.size());
            }
        });
    }

    @Override
    public void handleTriggerPress(boolean pressed) {

    }

    @Override
    public void returnDeviceName(String name) {
        deviceName = name;
    }
}
