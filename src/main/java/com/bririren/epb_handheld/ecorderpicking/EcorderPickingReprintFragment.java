/*
 * Looks up an e-order document by the number typed or scanned into the input field, shows its
 * header and picked lines, and sends it to a receipt printer again. A search posts the document id
 * and the user's org, location and user ids to the server's "ecorderPrintFind" endpoint on a
 * FindDocAsyncTask. Only a found document whose STATUS_FLG is "E" is kept: its "print" JSON
 * becomes both the bill and ecorderJsonObject, and its lines fill the shared adapter. reprint and
 * reprint2 then read those two fields, so a search must succeed before printing. The header, print
 * JSON and lines survive re-creation through onSaveInstanceState and onCreate.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.ECORDERLINE;
import com.bririren.epb_handheld.entity.ECORDERMAS;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EcorderPickingReprintFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys under which onSaveInstanceState stores the header, the print JSON as a string,
     * the adapter's lines and the init flag, read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";
    private static final String KEY_JSONOBJECT = "JSONOBJECT";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private EpbDataAdapter adapter;
    /**
     * Header of the last document accepted by a search; null until then, and reprint refuses to
     * run while it is null or has an empty REC_KEY.
     */
    private ECORDERMAS bill;
    private EpbApplication epbApplication;
    View fragmentRootView;
    /**
     * The "print" object from the last accepted response; reprint checks its PRINT_FLG and
     * reprint2 hands it to the printer.
     */
    private JSONObject ecorderJsonObject;
    /**
     * Becomes true after the first view build, so a later onCreateView keeps the restored lines
     * instead of reloading EpbDataList.
     */
    private boolean blockInitialized = false;
    /**
     * Copied into the adapter only on the first view build.
     */
    private List<ECORDERLINE> EpbDataList = new ArrayList<ECORDERLINE>();

    /**
     * Document id handed in by newInstance. onCreateView puts it in the input field, clears it and
     * searches, so the automatic search runs once per instance.
     */
    private String ecorderDocId = "";

    /**
     * The argument bundle stays empty and both values are set as plain fields, so a fragment the
     * system re-creates gets neither; onCreateView fetches the application again for that reason.
     */
    public static EcorderPickingReprintFragment newInstance(EpbApplication epbApplication, String initDocId){
        EcorderPickingReprintFragment fragment = new EcorderPickingReprintFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.ecorderDocId = initDocId;

        fragment.epbApplication = epbApplication;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state exists only after re-creation; on the first start all fields keep their
        // defaults.
        if (savedInstanceState != null) {
            String JsonString = (String)savedInstanceState.getSerializable(KEY_JSONOBJECT);
            // Any exception while parsing the saved JSON is swallowed, leaving ecorderJsonObject
            // null.
            try{
                ecorderJsonObject = new JSONObject(JsonString);
            }catch (Exception e){

            }

            bill = (ECORDERMAS) savedInstanceState.getSerializable(KEY_BILL);

            // This creates the adapter before any view exists, so the list view built later shows
            // the restored rows.
            List<ECORDERLINE> epDataList = (List<ECORDERLINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(epDataList!=null){
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }

            // Restored so that onCreateView does not replace the restored lines with EpbDataList.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ecorderpicking_fragment_reprint, container, false);

        // Taken from the hosting activity because the value set in newInstance is lost when the
        // system re-creates the fragment.
        epbApplication=((EpbApplication) getActivity().getApplication());

        final EditText find = (EditText) view.findViewById(R.id.txtInput);
        find.setSelectAllOnFocus(true);
        find.requestFocus();

        find.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the Send and Done actions search at once, while an
                // Enter key event searches only on key-up; one press therefore triggers one
                // search, not one per key-down and key-up.
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction()){


                    findDoc();
                    return true;
                }
                return false;
            }
        });

        // Also catches a hardware Enter key-up, and returns true to consume it. findDoc cancels
        // any running search before starting another, so a repeated trigger replaces the search
        // instead of stacking it.
        find.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && KeyEvent.ACTION_UP == event.getAction()) {
                    findDoc();
                    return true;
                } else
                    return false;
            }
        });

        Button btnPrint = (Button)view.findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);


        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Given the inflated view because it is not yet attached to the activity, where
        // showInfo(null) would look.
        showInfo(view);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On first build the adapter is loaded from EpbDataList; after a restore its rows are
        // already there. Both branches show the no-data text and hide the loading indicators.
        if(!blockInitialized){
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        }else{
            adjustEmptyView(view, false);
        }

        // Must be set before findDoc runs below, because findDoc reads the input field through
        // this view.
        fragmentRootView = view;

        if(!"".equals(ecorderDocId)){
            find.setText(ecorderDocId);
            ecorderDocId="";
            findDoc();
        }

        return view;
    }

    /**
     * With a view, the fields are found inside it; with null (after a search) they are found
     * through the activity. All seven are cleared first, so the screen shows blanks rather than
     * stale values when bill is null.
     */
    private void showInfo(View view){
        EditText txtDOC_ID;
        EditText txtDOC_DATE;
        EditText txtDADDR_NAME;
        EditText txtDPHONE;
        EditText txtDADDRESS1;
        EditText txtEMP_NAME;
        EditText txtEND_DISPATCH_DATE;


        if(view==null) {
            txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
            txtDOC_DATE = (EditText) getActivity().findViewById(R.id.txtDOC_DATE);
            txtDADDR_NAME = (EditText) getActivity().findViewById(R.id.txtDADDR_NAME);
            txtDPHONE = (EditText) getActivity().findViewById(R.id.txtDPHONE);
            txtDADDRESS1 = (EditText) getActivity().findViewById(R.id.txtDADDRESS1);
            txtEND_DISPATCH_DATE = (EditText) getActivity().findViewById(R.id.txtEND_DISPATCH_DATE);
            txtEMP_NAME = (EditText) getActivity().findViewById(R.id.txtEMP_NAME);
        }else{
            txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
            txtDOC_DATE = (EditText) view.findViewById(R.id.txtDOC_DATE);
            txtDADDR_NAME = (EditText) view.findViewById(R.id.txtDADDR_NAME);
            txtDPHONE = (EditText) view.findViewById(R.id.txtDPHONE);
            txtDADDRESS1 = (EditText) view.findViewById(R.id.txtDADDRESS1);
            txtEMP_NAME = (EditText) view.findViewById(R.id.txtEMP_NAME);
            txtEND_DISPATCH_DATE = (EditText) view.findViewById(R.id.txtEND_DISPATCH_DATE);

        }

        txtDOC_ID.setText("");
        txtDOC_DATE.setText("");
        txtDADDR_NAME.setText("");
        txtDPHONE.setText("");
        txtDADDRESS1.setText("");
        txtEMP_NAME.setText("");
        txtEND_DISPATCH_DATE.setText("");


        if(bill!=null) {
            txtDOC_ID.setText(bill.DOC_ID);
            txtDOC_DATE.setText(bill.DOC_DATE);
            txtDADDR_NAME.setText(bill.DADDR_NAME);
            txtDPHONE.setText(bill.DPHONE);
            txtDADDRESS1.setText(bill.DADDRESS1);
            txtEMP_NAME.setText(bill.EMP_NAME);
            txtEND_DISPATCH_DATE.setText(bill.END_DISPATCH_DATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The JSON is stored as its string form, which onCreate parses back into a JSONObject.
        outState.putSerializable(KEY_BILL, bill);
        outState.putSerializable(KEY_JSONOBJECT, ecorderJsonObject == null ? null : ecorderJsonObject.toString());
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
        // The host activity must implement the listener; otherwise attaching throws at once.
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
        // cancel(true) stops onPostExecute from running, and onPostExecute is where the progress
        // dialog is normally closed, so it is dismissed here instead.
        if(findDocAsyncTask!=null) {
            findDocAsyncTask.cancel(true);
            findDocAsyncTask = null;
            ProgressDialogUtil.dismissProgressDialog();
        }
    }

    @Override
    public void onClick(View view){
        // Buttons are told apart by view id; other ids are ignored.
        int id = view.getId();
        if(id==R.id.btnBack) {
            back();
        }

        if(id==R.id.btnPrint){
            reprint();
        }

    }

    private void back(){
        // Returns to the previous screen by popping the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
    }



    private FindDocAsyncTask findDocAsyncTask = null;
    /**
     * Runs one lookup for the document id captured at construction. The UI callbacks run on the
     * main thread and write the fragment's bill, ecorderJsonObject and adapter.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final String docId;
        private FindDocAsyncTask(String docId){
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                // The request body has the form
                // {"data":{"charset":…,"orgId":…,"locId":…,"userId":…,"docId":…}}, posted to the
                // configured base URL plus the endpoint name.
                String url = epbApplication.m_epbSetting.m_url + "ecorderPrintFind";

                JSONObject requestJsonObject = new JSONObject();
                JSONObject dataJSONObject = new JSONObject();
                dataJSONObject.put("charset", epbApplication.charset);
                dataJSONObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataJSONObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataJSONObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataJSONObject.put("docId", docId);
                requestJsonObject.put("data", dataJSONObject);

                String strResult = HttpClient.invoke(url, requestJsonObject.toString());
                // A null or empty reply becomes status "F" with the no-network message. Otherwise
                // the parsed reply's status and message are copied out, and the whole object is
                // kept for onPostExecute.
                if(strResult!=null&&!"".equals(strResult)) {
                    JSONObject JsonObject = new JSONObject(strResult);
                    String strStatus = EpbFunction.getString(JsonObject.getString("status"));
                    String strMessage = EpbFunction.getString(JsonObject.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = strStatus;
                    epbReturnObject.message = strMessage;
                    epbReturnObject.object = JsonObject;
                    return epbReturnObject;
                }else{
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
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
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            final EditText find = (EditText) fragmentRootView.findViewById(R.id.txtInput);
            try{
                ProgressDialogUtil.dismissProgressDialog();
                // Only status "S" is examined further. A missing FIND_FLG defaults to "N" and
                // counts as not found; a found document is accepted only when STATUS_FLG is "E".
                // Every rejection shows a toast and puts focus back on the input field.
                if("S".equals(epbReturnObject.status)){
                    JSONObject jsonObject = (JSONObject)epbReturnObject.object;
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    if("N".equals(jsonData.optString("FIND_FLG","N"))){
                        Toast.makeText(fragmentRootView.getContext(), "找不到这个单据", Toast.LENGTH_LONG).show();
                        if(find!=null) {
                            ControlUtil.editTextGetFocus(find);
                        }
                    }else{
                        if("E".equals(jsonData.optString("STATUS_FLG",""))){
                            // A missing "print" object throws JSONException into the catch below,
                            // leaving the previous bill in place.
                            JSONObject jsonPrint = jsonData.getJSONObject("print");
                            ECORDERMAS bill = ECORDERMAS.getECORDERMAS(jsonPrint);
                            EcorderPickingReprintFragment.this.bill = bill;
                            EcorderPickingReprintFragment.this.ecorderJsonObject = jsonPrint;

                            getAdapter().clear();
                            getAdapter().addAll(EcorderPickingReprintFragment.this.bill.m_Line_List);
                            // Null makes showInfo find the header fields through the activity.
                            showInfo(null);
                            if(find!=null){
                                // Clearing is posted to the field's message queue, so it runs
                                // after this callback returns; the field is ready for the next
                                // scan.
                                find.post(new Runnable() {
                                    public void run() {
                                        find.setText("");
                                    }
                                });
                                ControlUtil.editTextGetFocus(find);
                            }
                        }else{
                            Toast.makeText(fragmentRootView.getContext(), "这个单据不是过账状态", Toast.LENGTH_LONG).show();
                            if(find!=null) {
                                ControlUtil.editTextGetFocus(find);
                            }
                        }
                    }
                }else{
                    String strMesageString = epbReturnObject.message;
                    Toast.makeText(fragmentRootView.getContext(), strMesageString, Toast.LENGTH_LONG).show();
                    if(find!=null) {
                        ControlUtil.editTextGetFocus(find);
                    }
                }
            }catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(fragmentRootView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(find!=null){
                    ControlUtil.editTextGetFocus(find);
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Reads and trims the input. Input of "  " trims to "", so it only shows a toast and puts
     * focus back; no request is sent.
     */
    private void findDoc(){
        EditText find = null;
        try {
            find = (EditText) fragmentRootView.findViewById(R.id.txtInput);
            String strDocId = find.getText().toString().trim();
            if("".equals(strDocId)){
                Toast.makeText(getActivity(), "请输入单号", Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(find);
                return;
            }

            // Cancelling the previous task stops its onPostExecute, so an older reply cannot
            // overwrite the result of this newer search.
            if(findDocAsyncTask!=null) {
                findDocAsyncTask.cancel(true);
            }
            findDocAsyncTask = new FindDocAsyncTask(strDocId);
            findDocAsyncTask.execute();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(find);
        }
    }

    /**
     * Asks for confirmation before printing. It requires an accepted bill with a non-empty
     * REC_KEY, and it blocks a document whose print JSON has PRINT_FLG "N"; a missing flag reads
     * as "" and is allowed.
     */
    private void reprint(){
        // Found through the activity, so find is null if the field is not on screen; every use
        // below checks for that.
        final EditText find = (EditText) getActivity().findViewById(R.id.txtInput);
        if(bill==null||bill.REC_KEY==null||"".equals(bill.REC_KEY)) {
            Toast.makeText(getActivity(), "请输入单号", Toast.LENGTH_SHORT).show();
            if (find != null) {
                ControlUtil.editTextGetFocus(find);
            }
            return;
        }
        if("N".equals(ecorderJsonObject.optString("PRINT_FLG", ""))){
            Toast.makeText(getActivity(), "这个单据没有产生POS", Toast.LENGTH_SHORT).show();
            if(find!=null) {
                ControlUtil.editTextGetFocus(find);
            }
            return;
        }

        final String title = getString(R.string.string_information);
        final String message = "你要打印吗？";
        final String button1String = getString(R.string.string_yes);
        final String button2String = getString(R.string.string_no);

        AlertDialog altBld = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(button1String, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Printing runs only after Yes is pressed; No just closes the dialog and
                        // puts focus back on the input field.
                        reprint2();
                    }
                }).setNegativeButton(button2String, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(find!=null){
                            ControlUtil.editTextGetFocus(find);
                        }
                    }
                }).create();

        altBld.show();
    }

    private void reprint2(){
        try{
            // The printer address comes from the private "SETTING" preferences under
            // "PRINTER_ADDRESS". An empty address stops here and shows the printer-setting
            // message.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SETTING", getActivity().MODE_PRIVATE);
            String strAddress = sharedPreferences.getString("PRINTER_ADDRESS", "");
            if (strAddress == null || "".equals(strAddress)) {
                String strMessage = getString(R.string.string_message_printer_setting);
                Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();
                return;
            }

            EcorderPrint ecorderPrint = new EcorderPrint();
            // Sends the stored print JSON to the printer at that address; a false result shows a
            // print-failure toast.
            boolean result = ecorderPrint.printPicking(getActivity(), strAddress, ecorderJsonObject);
            if(!result){
                Toast.makeText(getActivity(), "打印失败", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            // toString gives the exception class name as well as its message in the toast.
            String strMessage = e.toString();
            Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Holds the lines of the current document. txtSTK_ID is the text view the base ArrayAdapter
     * fills with each item's toString, which getView then overwrites with the item fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<ECORDERLINE> {
        public EpbDataAdapter() {
            super(EcorderPickingReprintFragment.this.getActivity(),
                    R.layout.ecorderpicking_reprint_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates or reuses the row and sets txtSTK_ID, then the fields below
            // replace its text.
            View view = super.getView(position, convertView, parent);
            ECORDERLINE EpbData = getItem(position);

            LinearLayout linenear=(LinearLayout)view.findViewById(R.id.linenear);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtPICK_QTY = (TextView) view.findViewById(R.id.txtPICK_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtSTK_ID.setText(EpbData.STK_ID);
            txtNAME.setText(EpbData.NAME);
            txtPICK_QTY.setText(EpbData.PICK_QTY);
            txtUOM_ID.setText(EpbData.UOM_ID);

            return view;
        }

        /**
         * Copies the rows into a new ArrayList so onSaveInstanceState can store them as a
         * Serializable; an empty adapter gives an empty list.
         */
        public ArrayList<ECORDERLINE> collectEpbDataList() {
            ArrayList<ECORDERLINE> epbDataList = new ArrayList<ECORDERLINE>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }


    /**
     * Creates the adapter on first use and reuses it afterward, so the rows restored in onCreate
     * and the list bound in onCreateView share one adapter.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }


    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * true shows the loading text and progress bar and hides the no-data text; false does the
     * reverse. A view missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean isLongBlock) {
        View noDataView = view.findViewById(R.id.noDataTextView);
        if (noDataView != null) {
            noDataView.setVisibility(isLongBlock ? View.GONE: View.VISIBLE);
        }

        View loadDataView = view.findViewById(R.id.loadDataTextView);
        if (loadDataView != null) {
            loadDataView.setVisibility(isLongBlock ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBarView = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBarView != null) {
            loadDataProcessBarView.setVisibility(isLongBlock ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The list is found through the activity; if it is not there, the call does nothing.
     */
    private void setEnablement(boolean enable){
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView == null) {
            return;
        }
        listView.setEnabled(enable);
    }
}
