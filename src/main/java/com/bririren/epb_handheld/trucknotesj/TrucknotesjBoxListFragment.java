/*
 * Shows a list of truck-note query results and lets the user reprint one by tapping it. The list
 * arrives through the two-argument factory and is copied into a lazily built ArrayAdapter on the
 * first onCreateView. After that, blockInitialized stops later view rebuilds from reloading it,
 * and onSaveInstanceState and onCreate carry the adapter rows across recreation. A tap asks for
 * confirmation; ReprintAsyncTask then posts the record key and user id to the server's
 * trucknotesjPrint endpoint off the main thread. On status "S" it hands the returned print block
 * to TrucknotesjPrint, along with the printer address saved in SharedPreferences.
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

public class TrucknotesjBoxListFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
    /**
     * Bundle keys for saved state: the adapter's rows and the flag recording that they were
     * already loaded.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so onButtonPressed does
     * nothing while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Initial rows passed to the list factory and read only on the first onCreateView; after
     * recreation this is null, which is why blockInitialized must come back true before
     * onCreateView runs.
     */
    private List<TrucknotesjQueryDocumentItem> EpbDataList;
    /**
     * True once the adapter has been filled, either from EpbDataList or from saved state; it keeps
     * onCreateView from calling addAll with the list again.
     */
    private boolean blockInitialized = false;
    /**
     * Created on first use by getAdapter; reach it only through that method.
     */
    private EpbDataAdapter adapter;

    /**
     * Holds the server URL and the logged-in user read by ReprintAsyncTask; set by the factory or,
     * if still null, taken from the context in onAttach.
     */
    private EpbApplication _App;
    /**
     * The latest reprint task. A new confirmed reprint cancels this one first, and a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so only the newest task's result is
     * shown.
     */
    private ReprintAsyncTask reprintAsyncTask = null;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TrucknotesjBoxListFragment.
     */
    public static TrucknotesjBoxListFragment newInstance(String param1, String param2) {
        TrucknotesjBoxListFragment fragment = new TrucknotesjBoxListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The application and the list go straight onto fields, not into the arguments Bundle, so they
     * do not survive recreation. onAttach restores _App and the saved adapter state restores the
     * rows.
     */
    public static TrucknotesjBoxListFragment newInstance(EpbApplication epbApplication, List<TrucknotesjQueryDocumentItem> epbDataList) {
        TrucknotesjBoxListFragment fragment = new TrucknotesjBoxListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment._App = epbApplication;
        fragment.EpbDataList = epbDataList;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter, so the position matches the row shown, including after
        // state was restored.
        TrucknotesjQueryDocumentItem item = getAdapter().getItem(position);

        String REC_KEY = item.REC_KEY;
        this.reprint(REC_KEY);
    }
    /**
     * Shows a yes/no dialog, and only the positive button starts a reprint; REC_KEY is final so
     * the anonymous listener can capture it.
     */
    private void reprint(final String REC_KEY){
        String title = getString(R.string.string_information);
        String message = "你要重打印吗？";
        String ok = getString(R.string.string_yes);
        String ng = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops an earlier request that is still running so two print jobs do not
                        // overlap; cancel(true) may also interrupt its worker thread.
                        if (reprintAsyncTask != null) {
                            reprintAsyncTask.cancel(true);
                        }
                        reprintAsyncTask = new ReprintAsyncTask(REC_KEY);
                        reprintAsyncTask.execute();
                    }
                }).setNegativeButton(ng, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create()
                .show();
    }

    public TrucknotesjBoxListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring here, before onCreateView, fills the adapter and sets blockInitialized, so
        // onCreateView keeps these rows instead of reading the null EpbDataList.
        if (savedInstanceState != null) {
            //retrieve collection before onCreateView
            List<TrucknotesjQueryDocumentItem> epbDataList = (List<TrucknotesjQueryDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.trucknotesj_fragment_query_list, container, false);

        Button btnClose = (Button) fragmentView.findViewById(R.id.btnBack);
        btnClose.setOnClickListener(this);

        ListView listView = (ListView) fragmentView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The ListView shows this empty view whenever the adapter has zero rows.
        listView.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));

        //initialize adapter data
        if (!blockInitialized) {
            // First display loads the factory list. This path needs EpbDataList set by the list
            // factory, since ArrayAdapter.addAll throws on a null collection.
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            // On this path the empty view keeps its loading text and bar; they appear only if the
            // list is empty, because the ListView hides the empty view otherwise.
            this.blockInitialized = true;

            //reset emptyview before this screen is interact
            this.adjustEmptyView(fragmentView, true);
        } else {
            // Already initialized, so the loading indicators are hidden and the no-data text shows
            // if there are no rows.
            this.adjustEmptyView(fragmentView, false);
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a new ArrayList copy of the adapter rows; the items must be Serializable for the
        // Bundle to hold them.
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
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
        // Fills _App only when the factory did not, as after the system recreated the fragment
        // with the empty constructor.
        if (_App == null && context.getApplicationContext() instanceof EpbApplication) {
            _App = (EpbApplication) context.getApplicationContext();
        }
        // The host must implement the listener; attaching to any other context throws.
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
        int iId = v.getId();
        switch (iId)    {
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    /**
     * 按下按钮 - 离开
     */
    private void back() {
        // Pops the top back-stack entry, returning to whatever was shown before this list.
        Activity activity = getActivity();
        android.app.FragmentManager fragmentManager = activity.getFragmentManager();

        //pop one fragment to parent
        fragmentManager.popBackStack();
    }

    /**
     * Creates the adapter lazily. The adapter constructor calls getActivity(), so the first call
     * must come after the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return this.adapter;
        }
        return this.adapter = this.new EpbDataAdapter();
    }

    /**
     * Binds one query item per row. The base ArrayAdapter writes item.toString() into txtDOC_ID,
     * then getView replaces it with DOC_ID and also sets DOC_DATE.
     */
    private class EpbDataAdapter extends ArrayAdapter<TrucknotesjQueryDocumentItem> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.trucknotesj_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when given and sets txtDOC_ID from toString, which
            // the lines below overwrite.
            View view = super.getView(position, convertView, parent);
            TrucknotesjQueryDocumentItem item = getItem(position);

            TextView txtDOC_ID = (TextView) view.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) view.findViewById(R.id.txtDOC_DATE);

            txtDOC_ID.setText(item.DOC_ID);
            txtDOC_DATE.setText(item.DOC_DATE);

            //show background color
            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, item);

            return view;
        }
        private void showBackgroundColor(LinearLayout rl, TrucknotesjQueryDocumentItem item){

        }
        /**
         * Copies the rows in display order into a new ArrayList, which is Serializable, for
         * onSaveInstanceState.
         */
        public ArrayList<TrucknotesjQueryDocumentItem> collectEpbDataList() {
            ArrayList<TrucknotesjQueryDocumentItem> epbDataList = new ArrayList<TrucknotesjQueryDocumentItem>();
            for (int i = 0, len = this.getCount(); i < len; i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * With true, shows the loading text and bar and hides the no-data text; with false, does the
     * opposite. Each child is optional in the layout and is skipped when absent.
     */
    private void adjustEmptyView(View rootView, boolean loadingData) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loadingData ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            // Both branches of the nested condition agree, so the bar is visible only when
            // loadingData is true.
            loadDataProcessBar.setVisibility(loadingData ? View.VISIBLE : loadingData ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Disables the list while a reprint runs so taps cannot start another. It finds the list
     * through the activity and skips it if it is not found.
     */
    private void setEnablement(boolean enable)   {
        ListView dataFragmentListView = (ListView) this.getActivity().findViewById(R.id.dataFragmentListView);
        if (dataFragmentListView != null) {
            dataFragmentListView.setEnabled(enable);
        }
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
     * Runs the reprint request off the main thread. doInBackground catches every Throwable and
     * turns it into status "F" with its message, so onPostExecute always receives an object.
     */
    private class ReprintAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String REC_KEY;
        private ReprintAsyncTask(String recKey){
            this.REC_KEY = recKey;
        }
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Request shape: {"data":{"recKey":..., "userId":...}}, posted to the configured
                // base URL followed by trucknotesjPrint.
                String url = _App.m_epbSetting.m_url + "trucknotesjPrint";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("recKey",this.REC_KEY);
                jsonData.put("userId",_App.m_epbInfo.m_epbUser.userId);

                jsonRequest.put("data",jsonData);
                String strJsonResult = HttpClient.invoke(url, jsonRequest.toString());
                // A null or empty reply counts as a network failure. Otherwise status and message
                // are required keys, because getString throws if either is missing, and that throw
                // lands in the catch below.
                if (strJsonResult != null && !"".equals(strJsonResult)) {
                    JSONObject jsonResult = new JSONObject(strJsonResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));

                    EpbReturnObject retObj = new EpbReturnObject();
                    retObj.status = status;
                    retObj.message = message;
                    // The whole reply is kept so onPostExecute can read data.print from it.
                    retObj.object = jsonResult;
                    return retObj;
                } else {
                    EpbReturnObject retObj = new EpbReturnObject();
                    retObj.status = "F";
                    retObj.message = getString(R.string.string_message_no_return_network);
                    return retObj;
                }
            } catch (Throwable t) {
                // getMessage() can be null for exceptions that carry no message.
                String message = t.getMessage();

                EpbReturnObject retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
                return retObj;
            }
        }
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request. It shows a progress dialog and disables
            // the list; onPostExecute's finally re-enables it.
            ProgressDialogUtil.showProgressDialog(TrucknotesjBoxListFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject retObj) {
            // If the fragment lost its activity while the request ran, only the progress dialog is
            // closed. No dialog or toast is shown, and the list is not re-enabled on this path.
            if (TrucknotesjBoxListFragment.this.getActivity() == null) {
                ProgressDialogUtil.dismissProgressDialog();
                return;
            }
            try {
                ProgressDialogUtil.dismissProgressDialog();
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                // Any status other than "S" shows the returned message in a one-button dialog
                // whose button only closes it.
                if (!"S".equals(retObj.status)) {
                    String message = retObj.message;
                    AlertDialog dialog = new AlertDialog.Builder(TrucknotesjBoxListFragment.this.getActivity()).setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    dialog.show();
                } else {
                    // On success the print data is read from data.print; a missing key throws
                    // JSONException, which the outer catch reports as a toast.
                    JSONObject jsonObject = (JSONObject) retObj.object;
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    JSONObject jsonPrintData = jsonData.getJSONObject("print");
                    try {
                        // 创建类的实例，从打印对象中打印一个文档
                        SharedPreferences settings = getActivity().getSharedPreferences("SETTING", Activity.MODE_PRIVATE);
                        String PRINTER_ADDRESS = settings.getString("PRINTER_ADDRESS", "");
                        if (PRINTER_ADDRESS == null || "".equals(PRINTER_ADDRESS)){
                            String errorMessage = getString(R.string.string_message_printer_setting);
                            Toast.makeText(TrucknotesjBoxListFragment.this.getActivity(), errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                        TrucknotesjPrint print = new TrucknotesjPrint();
                        // A false return from printTrucknote shows a failure toast; an exception
                        // shows the failure text followed by the exception.
                        if (!print.printTrucknote(TrucknotesjBoxListFragment.this.getActivity(),
                                PRINTER_ADDRESS, jsonPrintData)
                                ) {
                            Toast.makeText(TrucknotesjBoxListFragment.this.getActivity(), "打印失败",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception error) {
                        String message = "打印失败";
                        message+= "\r\n";
                        message+= error.toString();
                        Toast.makeText(TrucknotesjBoxListFragment.this.getActivity(), message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }catch (Exception ex){
                // Outer failures, such as malformed reply JSON, are shown as a toast, and focus
                // moves to a txtInput field if the activity has one.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(TrucknotesjBoxListFragment.this.getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG).show();
                EditText editText = (EditText) TrucknotesjBoxListFragment.this.getActivity().findViewById(R.id.txtInput);
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }
            }
            finally {
                // Runs on every path past the activity check, so the list is re-enabled after each
                // handled result.
                setEnablement(true);
            }
        }
    }
}
