/*
 * Drives the main screen of the pick truck note flow. It lists the current location's HH7_MAS
 * documents for a user, lets the operator pick a truck and driver through LovFragment lookups, and
 * then opens an existing document or creates a new one in PickTrucknoteEditFragment. Each server
 * action runs in its own AsyncTask that posts a JSON body to an endpoint under m_url, turns the
 * reply into an EpbReturnObject and, on status "S", refreshes the list or swaps in the edit
 * fragment. The chosen truck and driver live in fields that onLovComplete writes and that are
 * copied back into the read-only text boxes each time the view is built. The listed documents sit
 * in a lazily built adapter and survive recreation through the saved-state bundle.
 */
package com.bririren.epb_handheld.picktrucknote;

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
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host activities must implement OnFragmentInteractionListener and provide a container with id
 * picktrucknoteActivityRelativeLayout, because the lookup and edit fragments are swapped into it.
 */
public class PickTrucknoteMainFragment extends Fragment
        implements AdapterView.OnItemClickListener, View.OnClickListener, LovInterface {

    /**
     * Bundle keys for the two factory arguments; onCreate reads them back as the app code and the
     * handheld type.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Keys under which onSaveInstanceState stores the listed documents and the loaded flag.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    /**
     * Type and app code sent with server calls; they are also kept in the arguments bundle so they
     * survive recreation.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Set true after the first successful query and saved with the instance state.
     */
    private boolean blockInitialized = false;
    private boolean bInit = false;
    private boolean bDefault = false;
    /**
     * Truck and driver chosen through the lookup screens; an empty id means none has been chosen
     * yet, which newMas rejects.
     */
    private String sTRUCK_ID = "";
    private String sTRUCK_NAME = "";
    private String sDRIVER_ID = "";
    private String sDRIVER_NAME = "";

    /**
     * Resolved from the activity in onCreateView, or earlier in onCreate when restoring;
     * getAdapter reads its settings.
     */
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;

    /**
     * Created once by getAdapter and kept for the fragment's life, so its rows outlast view
     * rebuilds.
     */
    private EpbDataAdapter adapter;
    /**
     * Holds at most one running task of each kind; starting another of the same kind cancels the
     * one held here first.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;
    private GetMasTask getMasTask = null;

    public PickTrucknoteMainFragment() {
    }

    /**
     * Stores the values both in the arguments and directly in the fields. After a system
     * recreation only the arguments copy survives, and onCreate reads it back.
     */
    public static PickTrucknoteMainFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        PickTrucknoteMainFragment fragment = new PickTrucknoteMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opens the tapped document: GetMasTask fetches the row's record key from the server and
        // then shows the edit screen.
        PickTrucknoteDocumentItem item = getAdapter().getItem(position);
        getMas(item.recKey);
    }

    /**
     * Called by LovFragment with the chosen entry; source tells which lookup it was and matches
     * the tags passed by truckHelp and driverHelp. Only the fields are set here, and the text
     * boxes pick up the values when this fragment's view is rebuilt on return from the lookup. Any
     * other source is ignored.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        if ("TRUCK".equals(source)) {
            sTRUCK_ID = id;
            sTRUCK_NAME = name;
        } else if ("DRIVER".equals(source)) {
            sDRIVER_ID = id;
            sDRIVER_NAME = name;
        }
    }

    /**
     * Reads back the factory arguments, defaulting to whatever the fields already hold. When
     * restoring, it puts the saved document list into the adapter before any view exists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        // restore the state
        if (savedInstanceState != null) {
            // the adapter needs the application settings before onCreateView runs
            if (epbApplication == null) {
                // getAdapter reads padFlg from the application settings, so this must be set
                // before the first getAdapter call.
                epbApplication = (EpbApplication) getActivity().getApplication();
            }
            List<PickTrucknoteDocumentItem> itemList = (List<PickTrucknoteDocumentItem>) savedInstanceState
                    .getSerializable(KEY_EP_DATA_LIST);
            if (itemList != null) {
                // repopulate the adapter with the collected objects
                getAdapter().clear();
                getAdapter().addAll(itemList);
            }
            // Restored so the loaded flag matches the list just put back.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    /**
     * Picks the pad or phone layout from padFlg, wires the inputs and buttons to this fragment,
     * and attaches the shared adapter to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        epbApplication = (EpbApplication) getActivity().getApplication();
        // padFlg chooses the pad layout here; the same flag picks the row layout in getAdapter.
        if (epbApplication.m_epbSetting.padFlg) {
            // PAD
            view = inflater.inflate(R.layout.picktrucknote_fragment_main_pad, container, false);
        } else {
            view = inflater.inflate(R.layout.picktrucknote_fragment_main, container, false);
        }
        // 跟輸入欄位綁定
        final EditText txtUSER_ID = (EditText) view.findViewById(R.id.txtUSER_ID);
        txtUSER_ID.setSelectAllOnFocus(true);
        txtUSER_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs the query on the keyboard's Send or Done action, or when the Enter key is
                // released. The event is checked for null first because editor actions can arrive
                // without one.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });
        // Covers Enter key releases that reach the view as raw key events rather than as editor
        // actions.
        txtUSER_ID.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });
        final EditText txtTRUCK_ID = view.findViewById(R.id.txtTRUCK_ID);
        // The truck and driver boxes are turned off through ControlUtil; their values come only
        // from the fields filled by the lookup result.
        ControlUtil.setEditTextEnable(txtTRUCK_ID, false);
        final EditText txtTRUCK_NAME = view.findViewById(R.id.txtTRUCK_NAME);
        ControlUtil.setEditTextEnable(txtTRUCK_NAME, false);
        // The text is set in posted runnables, which run on the UI thread after this method
        // returns and the fragment finishes setting up the new view. This is how a value picked in
        // the lookup screen appears on return.
        txtTRUCK_ID.post(new Runnable() {
            public void run() {
                txtTRUCK_ID.setText(sTRUCK_ID);
            }
        });
        txtTRUCK_NAME.post(new Runnable() {
            public void run() {
                txtTRUCK_NAME.setText(sTRUCK_NAME);
            }
        });

        final EditText txtDRIVER_ID = view.findViewById(R.id.txtDRIVER_ID);
        ControlUtil.setEditTextEnable(txtDRIVER_ID, false);
        final EditText txtDRIVER_NAME = view.findViewById(R.id.txtDRIVER_NAME);
        ControlUtil.setEditTextEnable(txtDRIVER_NAME, false);
        txtDRIVER_ID.post(new Runnable() {
            public void run() {
                txtDRIVER_ID.setText(sDRIVER_ID);
            }
        });
        txtDRIVER_NAME.post(new Runnable() {
            public void run() {
                txtDRIVER_NAME.setText(sDRIVER_NAME);
            }
        });

        EditText txtREMARK = view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);

        // 查詢, 返回
        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        Button btnNew = (Button) view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);
        Button btnTruckHelp = (Button) view.findViewById(R.id.btnTruckHelp);
        btnTruckHelp.setOnClickListener(this);
        Button btnDriverHelp = (Button) view.findViewById(R.id.btnDriverHelp);
        btnDriverHelp.setOnClickListener(this);

        // 查詢清單綁定
        ListView listView = (ListView) view.findViewById(R.id.picktrucknoteMainFragmentListView);
        // The adapter is shared across view rebuilds, so rows that were restored or queried
        // earlier reappear at once.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view is shown whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.picktrucknoteMainFragmentListEmptyView));
        if (!blockInitialized) {
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches the five buttons by view id; any other id does nothing.
        int id = v.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnNew) {
            newMas();
        } else if (id == R.id.btnTruckHelp) {
            truckHelp();
        } else if (id == R.id.btnDriverHelp) {
            driverHelp();
        }
    }

    /**
     * Opens the truck lookup in place of this screen. This fragment is passed as the LovInterface
     * so that onLovComplete receives the choice, and the back stack entry returns here afterwards.
     */
    private void truckHelp() {
        LovFragment fragment = LovFragment.newInstance(this, this.epbApplication, "TRUCK", "TRUCK", "");
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.picktrucknoteActivityRelativeLayout, fragment, "lovFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Works like truckHelp but with the DRIVER tag, which onLovComplete uses to route the result
     * into the driver fields.
     */
    private void driverHelp() {
        LovFragment fragment = LovFragment.newInstance(this, this.epbApplication, "DRIVER", "DRIVER", "");
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.picktrucknoteActivityRelativeLayout, fragment, "lovFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Leaves the whole activity, not just this fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the user id from the activity's view tree, so this fragment's view must be attached.
     * Any earlier query still held is cancelled; a cancelled AsyncTask skips onPostExecute, so its
     * result never overwrites the list.
     */
    private void query() {
        String sUSER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sUSER_ID);
        queryAsyncTask.execute();
    }

    /**
     * Requires a truck and a driver from the lookups; if either id is empty, a toast asks for it
     * and nothing is sent. The remark is trimmed, so a remark of spaces alone sends an empty REF1.
     */
    private void newMas() {
        EditText txtTRUCK_ID = ((EditText) getActivity().findViewById(R.id.txtTRUCK_ID));
        String sREMARK = ((EditText) getActivity().findViewById(R.id.txtREMARK)).getText().toString().trim();
        if ("".equals(sTRUCK_ID)) {
            Toast.makeText(getActivity(), "Please input truck", Toast.LENGTH_LONG).show();
            return;
        }
        if ("".equals(sDRIVER_ID)) {
            Toast.makeText(getActivity(), "Please input driver", Toast.LENGTH_LONG).show();
            return;
        }
        if (newMasTask != null) {
            newMasTask.cancel(true);
        }
        newMasTask = new NewMasTask(sHH_TYPE, sAPP_CODE, sTRUCK_ID, sTRUCK_NAME, sDRIVER_ID, sDRIVER_NAME, sREMARK);
        newMasTask.execute();
    }

    /**
     * Loads one document by record key; as with the other tasks, a pending load is cancelled first
     * so only the latest tap opens the edit screen.
     */
    private void getMas(String sREC_KEY) {
        if (getMasTask != null) {
            getMasTask.cancel(true);
        }
        getMasTask = new GetMasTask(sREC_KEY);
        getMasTask.execute();
    }

    /**
     * Toggles only the user id box: it is turned off while a task runs and back on in each task's
     * finally block. Returns quietly if the fragment is detached or the box is not found.
     */
    private void setEnablement(boolean isEnabled) {
        if (getActivity() == null) {
            return;
        }
        final EditText txtUSER_ID = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        if (txtUSER_ID == null) {
            return;
        }
        txtUSER_ID.setEnabled(isEnabled);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores a copy of the listed documents and the loaded flag; onCreate reads both keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // collect the entered data and pass it over to be saved
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the uri to the host activity if one is attached; mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Throws at attach time when the host lacks the listener interface, so a wrong host fails at
     * once instead of later.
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
        mListener = null;
    }

    /**
     * Builds the adapter on first use with the pad or phone row layout, then always returns the
     * same instance. It reads epbApplication, so that field must already be set.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        if (epbApplication.m_epbSetting.padFlg) {
            return adapter = new EpbDataAdapter(R.layout.picktrucknote_fragment_main_pad_item);
        }
        return adapter = new EpbDataAdapter(R.layout.picktrucknote_fragment_main_item);
    }

    /**
     * Hides the no-data text, the loading text and the progress bar, each one only if the view
     * contains it.
     */
    private void adjustEmptyView(View view, boolean isLoading) {
        View v = view.findViewById(R.id.noDataTextView);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = view.findViewById(R.id.loadDataTextView);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = view.findViewById(R.id.loadDataProcessBar);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Lists this location's documents for the app code and a user: the typed user id if one is
     * given, otherwise the logged-in user's id. It sends SQL text to the getData endpoint and, on
     * status S, fills the adapter from data.item.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(String sHH_TYPE, String sAPP_CODE, String sUSER_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getData";
                StringBuilder stringBuilder = new StringBuilder();
                // Each value goes into a quoted SQL literal with its single quotes doubled, so a
                // location id A'1 becomes 'A''1'.
                stringBuilder.append("select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,SRC_DOC_ID,STORE_ID1,STORE_NAME1,STORE_ID2,STORE_NAME2,REF1 from HH7_MAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and APP_CODE = '" + sAPP_CODE.replace("'", "''") + "'");
                // Example: an empty box with logged-in user U1 gives USER_ID = 'U1', while typing
                // U2 gives USER_ID = 'U2'.
                if (!"".equals(sUSER_ID)) {
                    stringBuilder.append(" and USER_ID = '" + sUSER_ID.replace("'", "''") + "'");
                } else {
                    stringBuilder.append(" and USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "'");
                }
                stringBuilder.append("order by DOC_DATE desc ,DOC_ID");
                String sSQL = stringBuilder.toString();

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonOBJECT = new JSONObject();

                jsonOBJECT.put("sql", sSQL);
                jsonObject.put("data", jsonOBJECT);

                // The body is {"data":{"sql":...}}; the reply is read for status and message and,
                // on success, data.item.
                String sResult = HttpClient.invoke(sURL, jsonObject.toString());

                // Response
                if (sResult == null || "".equals(sResult)) {
                    // A null or empty reply becomes a failure carrying the no-network text.
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonOBJECTResult = new JSONObject(sResult);
                    String sSTATUS = EpbFunction.getString(jsonOBJECTResult.getString("status"));
                    String sMESSAGE = EpbFunction.getString(jsonOBJECTResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sSTATUS;
                    epbReturnObject.message = sMESSAGE;
                    // The whole parsed reply is kept so that onPostExecute can read the data on
                    // the UI thread.
                    epbReturnObject.object = jsonOBJECTResult;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                // Any throwable, such as unparsable JSON or a missing status key, is returned as
                // status F with its message, so onPostExecute always receives an object.
                String sMSG = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMSG;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog and locks the user id box before the request starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // The dialog is dismissed first on every path; if the activity is gone, nothing
                // else touches the UI.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    // Only status S counts as success; optString turns every missing column into
                    // an empty string.
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonOBJECTResult = (JSONObject) epbReturnObject.object;
                        JSONObject jsonDATA = jsonOBJECTResult.getJSONObject("data");
                        JSONArray jsonITEM = jsonDATA.getJSONArray("item");
                        // initialize item to be added
                        List<PickTrucknoteDocumentItem> items = new ArrayList<>();
                        for (int i = 0, jsonITEMCount = jsonITEM.length(); i < jsonITEMCount; i++) {
                            JSONObject jsonResult = jsonITEM.getJSONObject(i);
                            PickTrucknoteDocumentItem item = new PickTrucknoteDocumentItem();
                            item.recKey = jsonResult.optString("REC_KEY", "");
                            item.docId = jsonResult.optString("DOC_ID", "");
                            item.docDate = jsonResult.optString("DOC_DATE", "");
                            item.srcDocId = jsonResult.optString("SRC_DOC_ID", "");
                            // STORE_ID1 and STORE_NAME1 hold the truck, and STORE_ID2 and
                            // STORE_NAME2 hold the driver; these are the same columns NewMasTask
                            // writes.
                            item.truckId = jsonResult.optString("STORE_ID1", "");
                            item.truckName = jsonResult.optString("STORE_NAME1", "");
                            item.driverId = jsonResult.optString("STORE_ID2", "");
                            item.driverName = jsonResult.optString("STORE_NAME2", "");
                            item.remark = jsonResult.optString("REF1", "");
                            items.add(item);
                        }
                        // The list is replaced rather than appended to, so rows from an earlier
                        // query never mix in.
                        getAdapter().clear();
                        getAdapter().addAll(items);
                        blockInitialized = true;
                        View view = getView();
                        if (view != null) {
                            adjustEmptyView(view, false);
                        }
                    } else {
                        // On failure the server message, or the local one, is shown as a toast.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) (getActivity().findViewById(R.id.txtDept)));
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path and re-enables the user id box, even after an exception.
                setEnablement(true);
            }
        }
    }

    /**
     * Creates a new document on the newHH7 endpoint from the chosen truck, driver and remark plus
     * the logged-in user's id, name, org and location, then opens it for editing.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sTRUCK_ID;
        private final String sTRUCK_NAME;
        private final String sDRIVER_ID;
        private final String sDRIVER_NAME;
        private final String sREMARK;

        /**
         * The values are copied at click time, so later lookup picks do not change a request
         * already in flight.
         */
        private NewMasTask(String sHH_TYPE, String sAPP_CODE, String sTRUCK_ID, String sTRUCK_NAME, String sDRIVER_ID,
                           String sDRIVER_NAME, String sREMARK) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sTRUCK_ID = sTRUCK_ID;
            this.sTRUCK_NAME = sTRUCK_NAME;
            this.sDRIVER_ID = sDRIVER_ID;
            this.sDRIVER_NAME = sDRIVER_NAME;
            this.sREMARK = sREMARK;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "newHH7";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonOBJECT = new JSONObject();

                // The field names match the HH7_MAS columns that QueryAsyncTask reads back.
                jsonOBJECT.put("HH_TYPE", sHH_TYPE);
                jsonOBJECT.put("APP_CODE", sAPP_CODE);
                jsonOBJECT.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonOBJECT.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonOBJECT.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonOBJECT.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonOBJECT.put("STORE_ID1", sTRUCK_ID);
                jsonOBJECT.put("STORE_NAME1", sTRUCK_NAME);
                jsonOBJECT.put("STORE_ID2", sDRIVER_ID);
                jsonOBJECT.put("STORE_NAME2", sDRIVER_NAME);
                jsonOBJECT.put("REF1", sREMARK);
                jsonObject.put("data", jsonOBJECT);

                // Reply handling matches QueryAsyncTask: an empty reply means no network, and an
                // exception becomes status F.
                String sResult = HttpClient.invoke(sURL, jsonObject.toString());

                // Response
                if (sResult == null || "".equals(sResult)) {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonOBJECTResult = new JSONObject(sResult);
                    String sSTATUS = EpbFunction.getString(jsonOBJECTResult.getString("status"));
                    String sMESSAGE = EpbFunction.getString(jsonOBJECTResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sSTATUS;
                    epbReturnObject.message = sMESSAGE;
                    epbReturnObject.object = jsonOBJECTResult;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMSG = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMSG;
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
                // If the activity is gone, the result is dropped; the finally block still runs.
                if (getActivity() == null) {
                    return;
                }
                // On success data.bill is turned into an HH7_MAS and shown in
                // PickTrucknoteEditFragment. That fragment replaces this one with a back stack
                // entry, so Back returns to the list.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonOBJECTResult = (JSONObject) epbReturnObject.object;
                    JSONObject jo1 = jsonOBJECTResult.getJSONObject("data");
                    JSONObject jo2 = jo1.getJSONObject("bill");
                    HH7_MAS sMAS = HH7_MAS.getBill(jo2);
                    PickTrucknoteEditFragment fragment = PickTrucknoteEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, sMAS);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.picktrucknoteActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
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
     * Fetches one document by record key from getHH7 and opens it in the edit screen, the same way
     * NewMasTask does after creating one.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private GetMasTask(String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getHH7";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonOBJECT = new JSONObject();

                // The body is {"data":{"REC_KEY":key}}.
                jsonOBJECT.put("REC_KEY", sREC_KEY);
                jsonObject.put("data", jsonOBJECT);

                String sResult = HttpClient.invoke(sURL, jsonObject.toString());

                // Response
                if (sResult == null || "".equals(sResult)) {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonOBJECTResult = new JSONObject(sResult);
                    String sSTATUS = EpbFunction.getString(jsonOBJECTResult.getString("status"));
                    String sMESSAGE = EpbFunction.getString(jsonOBJECTResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sSTATUS;
                    epbReturnObject.message = sMESSAGE;
                    epbReturnObject.object = jsonOBJECTResult;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMSG = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMSG;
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
                // Same hand-off as NewMasTask: data.bill becomes an HH7_MAS and the edit fragment
                // replaces this one.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonOBJECTResult = (JSONObject) epbReturnObject.object;
                    JSONObject jo1 = jsonOBJECTResult.getJSONObject("data");
                    JSONObject jo2 = jo1.getJSONObject("bill");
                    HH7_MAS sMAS = HH7_MAS.getBill(jo2);
                    PickTrucknoteEditFragment fragment = PickTrucknoteEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, sMAS);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.picktrucknoteActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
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
     * Adapter over the listed documents; getAdapter builds one instance per fragment.
     */
    private class EpbDataAdapter extends ArrayAdapter<PickTrucknoteDocumentItem> {
        /**
         * super.getView inflates or reuses the row and writes the item's toString into
         * txtLIST_DOC_ID. That text is then overwritten with docId, and the other fields are
         * filled from the item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to to a local variable
            View v = super.getView(position, convertView, parent);
            PickTrucknoteDocumentItem item = getItem(position);
            TextView txtLIST_DOC_ID = v.findViewById(R.id.txtLIST_DOC_ID);
            TextView txtLIST_DOC_DATE = v.findViewById(R.id.txtLIST_DOC_DATE);
            TextView txtLIST_SRC_DOC_ID = v.findViewById(R.id.txtLIST_SRC_DOC_ID);
            TextView txtLIST_TRUCK_NAME = v.findViewById(R.id.txtLIST_TRUCK_NAME);
            TextView txtLIST_TRUCK_ID = v.findViewById(R.id.txtLIST_TRUCK_ID);

            TextView txtLIST_DRIVER_NAME = v.findViewById(R.id.txtLIST_DRIVER_NAME);
            TextView txtLIST_DRIVER_ID = v.findViewById(R.id.txtLIST_DRIVER_ID);
            TextView txtLIST_REMARK = v.findViewById(R.id.txtLIST_REMARK);

            txtLIST_DOC_ID.setText(item.docId);
            txtLIST_DOC_DATE.setText(item.docDate);
            txtLIST_SRC_DOC_ID.setText(item.srcDocId);
            txtLIST_TRUCK_NAME.setText(item.truckName);
            txtLIST_TRUCK_ID.setText(item.truckId);
            txtLIST_DRIVER_NAME.setText(item.driverName);
            txtLIST_DRIVER_ID.setText(item.driverId);
            txtLIST_REMARK.setText(item.remark);
            return v;
        }

        /**
         * Copies the current items into a new ArrayList, a Serializable type the bundle can hold;
         * an empty adapter gives an empty list.
         */
        public ArrayList<PickTrucknoteDocumentItem> collectEpbDataList() {
            ArrayList<PickTrucknoteDocumentItem> collection = new ArrayList<PickTrucknoteDocumentItem>();
            for (int i = 0; i < getCount(); i++) {
                collection.add(getItem(i));
            }
            return collection;
        }

        /**
         * The row layout is chosen by getAdapter, and txtLIST_DOC_ID is the text view that
         * ArrayAdapter fills by default. getActivity() must be non-null when this runs.
         */
        public EpbDataAdapter(int layout) {
            super(getActivity(), layout, R.id.txtLIST_DOC_ID);
        }

    }
}
