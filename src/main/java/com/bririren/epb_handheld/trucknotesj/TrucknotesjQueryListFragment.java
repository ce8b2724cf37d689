/*
 * Shows a list of truck-note documents passed in by the caller. When a row is tapped and the user
 * confirms, it asks the server to reprint that document and sends the returned print data to a
 * printer. Rows live in a lazily created ArrayAdapter. onSaveInstanceState copies the rows and the
 * blockInitialized flag into the bundle and onCreate restores them, so onCreateView fills the
 * adapter from EpbDataList only on the first pass. A reprint runs from onItemClick through the
 * confirm dialog in reprint to ReprintAsyncTask, which disables the list while the request runs
 * and re-enables it in onPostExecute.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrucknotesjQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same names
     * or restored rows and the flag come back empty or false.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Rows handed in by the list-taking newInstance; onCreateView reads this field only while
     * blockInitialized is false.
     */
    private List<TrucknotesjQueryDocumentItem> EpbDataList;
// =================================================================================================
    private String mParam1;
    private String mParam2;
// =================================================================================================
    private EpbApplication epbApplication;
    /**
     * Latest reprint task; confirming a new reprint cancels the previous one before starting
     * another.
     */
    private ReprintAsyncTask reprintAsyncTask;
// =================================================================================================
    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    /**
     * Becomes true once the adapter has been filled from EpbDataList. It is saved and restored so
     * a recreated fragment keeps its restored rows instead of reading EpbDataList again.
     */
    private boolean blockInitialized = false;

// =================================================================================================
    public TrucknotesjQueryListFragment() {
        reprintAsyncTask = null;
    }

    /**
     * Stores the two strings in the arguments bundle under ARG_PARAM1 and ARG_PARAM2; it sets
     * neither epbApplication nor EpbDataList, so onCreate takes the application from the activity.
     */
    public static TrucknotesjQueryListFragment newInstance(String param1, String param2) {
        TrucknotesjQueryListFragment fragment = new TrucknotesjQueryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list goes into a field, not the arguments bundle, so it is not restored when the
     * fragment is recreated. The rows then come back from the saved state instead.
     */
    public static TrucknotesjQueryListFragment newInstance(EpbApplication epbApplication,
                                                           List<TrucknotesjQueryDocumentItem> dataList) {
        TrucknotesjQueryListFragment fragment = new TrucknotesjQueryListFragment();
        fragment.setArguments(new Bundle());
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = dataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The adapter position maps directly to the row's item, whose REC_KEY identifies the
        // document sent to the server.
        TrucknotesjQueryDocumentItem query = this.getAdapter().getItem(i);
        this.reprint(query.REC_KEY);
    }

    private void reprint(final String pRecKey) {

        // Builds a yes/no dialog with a fixed Chinese prompt; only the positive button starts a
        // request, and the negative one just closes the dialog.
        String title = this.getString(R.string.string_information);
        String msg = "你要重打印吗？";
        String msg_yes = this.getString(R.string.string_yes);
        String msg_no = this.getString(R.string.string_no);

        new AlertDialog.Builder(this.getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(msg_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With AsyncTask, a cancelled task does not get onPostExecute, so only the
                        // newest request's result is shown or printed.
                        if ( reprintAsyncTask != null ) reprintAsyncTask.cancel(true);
                        reprintAsyncTask = new ReprintAsyncTask(pRecKey);
                        reprintAsyncTask.execute();
                    }

                })
                .setNegativeButton(msg_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }

                })
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // epbApplication is a plain field, so it is null after recreation or with the two-string
        // factory; it then falls back to the activity's Application cast to EpbApplication.
        if ( this.epbApplication == null ) this.epbApplication = (EpbApplication) this.getActivity().getApplication();

        if ( savedInstanceState != null ) {

            @SuppressWarnings("unchecked")
            List<TrucknotesjQueryDocumentItem> retrievedEpbDataList = (List<TrucknotesjQueryDocumentItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if ( retrievedEpbDataList != null ) {
                // This is usually the first getAdapter call on a restore, which creates the
                // adapter with the now-attached activity as its context.
                this.getAdapter().clear();
                this.getAdapter().addAll(retrievedEpbDataList);
            }
            // Defaults to false when the key is absent.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.trucknotesj_fragment_query_list, container, false);
        ( (Button)view.findViewById(R.id.btnBack) ).setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first pass the adapter is filled from EpbDataList; after a restore it already
        // holds the saved rows, so the field is not read.
        if ( !this.blockInitialized ) {

            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);

            this.blockInitialized = true;

            // Passing true shows the loading text and progress bar and hides the no-data text;
            // later passes pass false, which shows the no-data text instead.
            this.adjustEmptyView(view, true);

        } else {

            this.adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // collectEpbDataList returns an ArrayList, which is Serializable; its items must be
        // Serializable too for the bundle to be written out.
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    /**
     * Forwards the uri to the host only while attached; mListener is cleared in onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other context throws at attach time.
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
    public void onClick(View v) {
        if ( v.getId() == R.id.btnBack) {
            this.back();
        }
    }

    private void back() {

        // Goes back by popping the activity's fragment back stack.
        this.getActivity().getFragmentManager().popBackStack();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

// =================================================================================================
// AsyncTask
// =================================================================================================
    private class ReprintAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String recKey;

        private ReprintAsyncTask(String pRecKey) {
            this.recKey = pRecKey;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {

                // The endpoint name is appended straight onto the configured base URL with no
                // separator, so the base must already end with a slash.
                String url = TrucknotesjQueryListFragment.this.epbApplication.m_epbSetting.m_url + "trucknotesjPrint";

                // Request body has the shape {"data":{"recKey":...,"userId":...}}.
                JSONObject parent = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("recKey",this.recKey);
                data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                parent.put("data",data);


                String jsonString = HttpClient.invoke(
                        url,parent.toString());

                // A null or empty reply becomes a failure with status "F" and the no-network
                // message, without any JSON parsing.
                if (jsonString == null || "".equals(jsonString)) {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = TrucknotesjQueryListFragment.this.getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                JSONObject jsonObject = new JSONObject(jsonString);
                // getString throws JSONException when "status" or "message" is missing, which the
                // catch below turns into a failure result.
                String status = jsonObject.getString("status");
                status = EpbFunction.getString(status);
                String message = jsonObject.getString("message");
                message = EpbFunction.getString(message);

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                // The whole reply is kept so onPostExecute can read data.print from it on success.
                epbReturnObject.object = jsonObject;

                return epbReturnObject;

            } catch (Throwable throwable) {

                // Any throwable, including a JSON parse error, becomes status "F" carrying the
                // throwable's message, which may be null.
                String message = throwable.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground; the progress dialog and the disabled
            // list stay until onPostExecute.
            ProgressDialogUtil.showProgressDialog(TrucknotesjQueryListFragment.this.getActivity());

            TrucknotesjQueryListFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {

                // Dismiss progress dialog
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment has been detached, it stops after dismissing the dialog; the
                // finally block still runs, and setEnablement returns early when there is no
                // activity.
                if ( TrucknotesjQueryListFragment.this.getActivity() == null ) return;

                String title = TrucknotesjQueryListFragment.this.getString(R.string.string_information);
                String btnText = TrucknotesjQueryListFragment.this.getString(R.string.string_ok);

                // Only the exact status "S" counts as success; "F" or any other value shows the
                // message in a dialog whose OK button only closes it.
                if ( !"S".equals(epbReturnObject.status) ) {

                    String message = epbReturnObject.message;

                    new AlertDialog.Builder(TrucknotesjQueryListFragment.this.getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();

                }else{

                    // A successful reply must have the shape {"data":{"print":{...}}}; a missing
                    // key throws JSONException, which the outer catch shows as a toast.
                    JSONObject postJSONObject = (JSONObject) epbReturnObject.object;
                    postJSONObject = postJSONObject.getJSONObject("data");
                    JSONObject iJSONObject = postJSONObject.getJSONObject("print");


                    try {

                        // Reads the printer address from the private "SETTING" preferences,
                        // defaulting to an empty string.
                        SharedPreferences sharedPref = getActivity().getSharedPreferences("SETTING", Context.MODE_PRIVATE);

                        String macAddress = sharedPref.getString("PRINTER_ADDRESS", "");

                        // With no printer address set, a long toast points the user to the printer
                        // setting.
                        if ( macAddress == null || "".equals(macAddress) ) {

                            String printerSettingMessage = TrucknotesjQueryListFragment.this.getString(R.string.string_message_printer_setting);
                            Toast.makeText(TrucknotesjQueryListFragment.this.getActivity(), printerSettingMessage, Toast.LENGTH_LONG).show();
                        }

                        TrucknotesjPrint taPrint = new TrucknotesjPrint();
                        // printTrucknote reports failure by returning false, which shows a fixed
                        // failure toast.
                        if ( !taPrint.printTrucknote(TrucknotesjQueryListFragment.this.getActivity(),macAddress,iJSONObject)){
                            Toast.makeText(TrucknotesjQueryListFragment.this.getActivity(), "打印失败", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {

                        // Printing exceptions are caught here, so they only show a toast with the
                        // exception text and never reach the outer catch's input-focus step.
                        String msg = "打印失败\r\n" + e.toString();

                        Toast.makeText(TrucknotesjQueryListFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
                    }

                }

            } catch (Exception e) {

                // Dismisses the dialog again, because the exception may have come before or after
                // the first dismiss call.
                ProgressDialogUtil.dismissProgressDialog();

                String message = e.getMessage();
                Toast.makeText(TrucknotesjQueryListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();

                // Returns focus to a txtInput field if the host activity's layout has one.
                EditText editText_input = (EditText) TrucknotesjQueryListFragment.this.getActivity().findViewById(R.id.txtInput);
                if ( editText_input != null ) ControlUtil.editTextGetFocus(editText_input);

            } finally {

                // Enabled
                TrucknotesjQueryListFragment.this.setEnablement(true);
            }
        }
    }

// =================================================================================================
    private class EpbDataAdapter extends ArrayAdapter<TrucknotesjQueryDocumentItem> {

        /**
         * The base class fills txtDOC_ID with each item's toString(); getView then overwrites it
         * with DOC_ID.
         */
        public EpbDataAdapter() {

            super(TrucknotesjQueryListFragment.this.getActivity(),
                    R.layout.trucknotesj_query_document_item,
                    R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView reuses convertView when one is given and inflates the row layout
            // otherwise.
            View view = super.getView(position, convertView, parent);

            TrucknotesjQueryDocumentItem item = this.getItem(position);

            TextView DOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView DOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);


            DOC_ID.setText(item.DOC_ID);
            DOC_DATE.setText(item.DOC_DATE);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            this.showBackgroundColor(linearLayout, item);

            return view;
        }

        private void showBackgroundColor(LinearLayout linearLayout, TrucknotesjQueryDocumentItem item) {

        }

        /**
         * Copies the adapter's rows in display order into a new list for onSaveInstanceState.
         */
        public ArrayList<TrucknotesjQueryDocumentItem> collectEpbDataList() {

            ArrayList<TrucknotesjQueryDocumentItem> epbDataList = new ArrayList<TrucknotesjQueryDocumentItem>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }

            return epbDataList;
        }
    }

// =================================================================================================
// Private
// =================================================================================================
    private EpbDataAdapter getAdapter() {

        // Lazily creates the adapter once per instance; the first call must come while attached,
        // because the constructor passes getActivity() as its context.
        if (this.adapter != null) return this.adapter;
        return (this.adapter = new EpbDataAdapter());
    }

    /**
     * Each of the three views is looked up by id and skipped when the layout lacks it.
     */
    private void adjustEmptyView(View view, boolean loadingData) {

        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if ( noDataTextView != null ) {

            noDataTextView.setVisibility( loadingData ? View.GONE : View.VISIBLE );
        }

        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if ( loadDataTextView != null ) {

            loadDataTextView.setVisibility( loadingData ? View.VISIBLE : View.GONE );
        }

        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if ( loadDataProcessBar != null ) {

            loadDataProcessBar.setVisibility( loadingData ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Looks up the list in the activity's view hierarchy rather than the fragment's own view; it
     * does nothing when detached or when the list is not found.
     */
    private void setEnablement(boolean enabled) {

        Activity activity = this.getActivity();
        if ( activity == null ) return;
        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        if ( listView != null ) listView.setEnabled(enabled);

    }
}
