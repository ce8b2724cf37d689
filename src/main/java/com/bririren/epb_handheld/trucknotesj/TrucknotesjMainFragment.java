/*
 * Lists HH7_MAS documents for the signed-in user's location and app code, fetched from a server,
 * and lets the user open one for editing, start a new one, or move to a reprint query screen.
 * Buttons, the keyboard and list taps start one of four AsyncTask subclasses. Each task posts a
 * JSON body to an endpoint under the configured base URL and wraps the reply's status, message and
 * full JSON in an EpbReturnObject; it uses status F when there is no reply or anything throws. On
 * status S a task either refills the shared EpbDataAdapter or replaces this fragment with an edit
 * fragment on the back stack. While a task runs, a progress dialog is shown and the input controls
 * are disabled, and every onPostExecute re-enables them in its finally block. The adapter's rows
 * and the blockInitialized flag go into the saved state and are restored in onCreate, so the list
 * survives recreation.
 */
package com.bririren.epb_handheld.trucknotesj;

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
 * Serves as both the list item listener and the button click listener, so onItemClick and onClick
 * receive events from every widget wired in onCreateView.
 */
public class TrucknotesjMainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Bundle keys for the creation arguments: newInstance stores the app code under param1 and the
     * hand-held type under param2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Keys for the saved list and flag; onCreate and onSaveInstanceState write the same strings
     * out literally, so a change here must be matched in both places.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * The hand-held type and app code sent with queries and new documents. They stay empty until
     * newInstance or onCreate fills them.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Set in onCreateView. The tasks read the server base URL and the signed-in user's id, name,
     * org and location from it, so every task relies on the view having been created first.
     */
    private EpbApplication epbApplication;
    /**
     * At most one instance of each task kind is tracked; starting another of the same kind cancels
     * the tracked one first.
     */
    private QueryAsyncTask queryAsyncTask;
    private NewMasTask newMasTask;
    private GetMasTask getMasTask;
    private DeleteMasTask deleteMasTask;
    /**
     * Created lazily by getAdapter, so onCreate can restore saved rows into it before any view
     * exists.
     */
    private EpbDataAdapter adapter;
    /**
     * Becomes true after the first successful query and is carried across recreation through the
     * saved state.
     */
    private boolean blockInitialized = false;

    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs must
     * arrive through the argument Bundle rather than constructor parameters.
     */
    public TrucknotesjMainFragment() {
        this.queryAsyncTask = null;
        this.newMasTask = null;
        this.getMasTask = null;
        this.deleteMasTask = null;
    }

    /**
     * Stores the codes in the argument Bundle, which survives recreation, and also in the fields
     * directly. onCreate then reads the Bundle back, using the field values only as defaults.
     */
    public static TrucknotesjMainFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        TrucknotesjMainFragment fragment = new TrucknotesjMainFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    /**
     * Fetches the tapped row's full document by its record key; the edit screen opens only after
     * GetMasTask gets status S.
     */
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final String sREC_KEY = this.getAdapter().getItem(position).sREC_KEY;
        this.getMas(sREC_KEY);
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value in the arguments overrides the field; the field value is kept only when the key
        // is absent.
        this.sAPP_CODE = this.getArguments().getString(ARG_PARAM1, this.sAPP_CODE);
        this.sHH_TYPE = this.getArguments().getString(ARG_PARAM2, this.sHH_TYPE);
        // On recreation, refill the adapter with the rows written by onSaveInstanceState, so the
        // list reappears without querying again.
        if (savedInstanceState != null) {
            // The stored value is the ArrayList produced by collectEpbDataList, so this unchecked
            // cast holds for bundles this class wrote.
            final List<HH7_MAS> epDataList = (List<HH7_MAS>) savedInstanceState.getSerializable("epDataList");
            if (epDataList != null) {
                this.getAdapter().clear();
                this.getAdapter().addAll(epDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean("blockInitialized", false);
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Cached because the tasks run later and read settings and user data from it.
        this.epbApplication = (EpbApplication) this.getActivity().getApplication();
        final View view = inflater.inflate(R.layout.trucknotesj_fragment_main, container, false);
        final EditText userIdEdit = (EditText) view.findViewById(R.id.txtUSER_ID);
        // Selecting all text on focus lets a new user id be typed straight over the old one.
        userIdEdit.setSelectAllOnFocus(true);
        userIdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // The soft keyboard's Send or Done runs the query, and so does a hardware Enter on
                // release. The null check matters because IME actions can arrive with no KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    TrucknotesjMainFragment.this.query();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Also catches hardware Enter at the view level. Reacting only to ACTION_UP means one
        // press gives one query from this listener rather than one on down and one on up.
        userIdEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    TrucknotesjMainFragment.this.query();
                    return true;
                }
                return false;
            }
        });
        ((Button) view.findViewById(R.id.btnQuery)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnNew)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnReprint)).setOnClickListener(this);
        // The list and its empty view share the lazily built adapter, so rows restored in onCreate
        // show as soon as the view is attached.
        final ListView listView = (ListView) view.findViewById(R.id.trucknotesjMainFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.trucknotesjMainFragmentListEmptyView));
        // In both cases the no-data text is shown and the loading text and progress bar are
        // hidden, because no query is running while the view is being built.
        if (!this.blockInitialized) {
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        // Needed for the framework to call onPrepareOptionsMenu on this fragment.
        this.setHasOptionsMenu(true);
        return view;
    }

    /**
     * Dispatches on the clicked view's id; ids not listed are ignored.
     */
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnNew) {
            newMas();
        } else if (id == R.id.btnReprint) {
            reprint();
        }
    }

    /**
     * Finishes the whole hosting activity, not just this fragment.
     */
    private void back() {
        this.getActivity().finish();
    }

    private void query() {
        // Reads the user id through the activity's view tree. An empty value makes QueryAsyncTask
        // filter by the signed-in user instead.
        final String sUSER_ID = ((EditText) this.getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
        // Cancelling with true means the older query's onPostExecute will not run, so a slow
        // earlier reply cannot overwrite the newer list.
        if (this.queryAsyncTask != null) {
            this.queryAsyncTask.cancel(true);
        }
        (this.queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE, sUSER_ID)).execute();
    }

    /**
     * Creates nothing on the server. It swaps in TrucknotesjTruckFragment on the back stack, so
     * Back returns to this list.
     */
    private void newMas() {
        final TrucknotesjTruckFragment fragment = TrucknotesjTruckFragment.newInstance(sAPP_CODE, sHH_TYPE);
        final FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.trucknotesjActivityRelativeLayout, fragment, "trucknotesjTruckFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Asks the server for a new document with the given supplier as the first store; on status S,
     * NewMasTask opens it in the edit fragment.
     */
    private void newMasCallback(final String sSUPP_ID, final String sSUPP_NAME) {
        if (this.newMasTask != null) {
            this.newMasTask.cancel(true);
        }
        (this.newMasTask = new NewMasTask(sHH_TYPE, sAPP_CODE, sSUPP_ID, sSUPP_NAME)).execute();
    }

    /**
     * Cancels any earlier fetch so only the latest tapped row can open the editor.
     */
    private void getMas(final String sREC_KEY) {
        if (this.getMasTask != null) {
            this.getMasTask.cancel(true);
        }
        (this.getMasTask = new GetMasTask(sREC_KEY)).execute();
    }

    /**
     * Swaps in the reprint query fragment on the back stack, the same way newMas swaps in the
     * truck fragment.
     */
    private void reprint() {
        final TrucknotesjQueryFragment fragment = TrucknotesjQueryFragment.newInstance();
        final FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.trucknotesjActivityRelativeLayout, fragment, "trucknotesjQueryFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The outcome is reported only by a toast; the list is not refreshed afterwards.
     */
    private void deleteMas() {
        if (this.deleteMasTask != null) {
            this.deleteMasTask.cancel(true);
        }
        (this.deleteMasTask = new DeleteMasTask("1")).execute();
    }

    /**
     * Controls are looked up through the activity rather than getView. When the user id field
     * cannot be found, this layout is not in the activity's tree, so nothing is toggled.
     * btnReprint is never toggled and stays usable while a task runs.
     */
    private void setEnablement(final boolean enablement) {
        // The fragment may already be detached when a task finishes
        if (this.getActivity() == null) {
            return;
        }
        final EditText userIdEdit = (EditText) this.getActivity().findViewById(R.id.txtUSER_ID);
        if (userIdEdit == null) {
            return;
        }
        userIdEdit.setEnabled(enablement);
        ((Button) this.getActivity().findViewById(R.id.btnQuery)).setEnabled(enablement);
        ((Button) this.getActivity().findViewById(R.id.btnNew)).setEnabled(enablement);
        ((Button) this.getActivity().findViewById(R.id.btnBack)).setEnabled(enablement);
    }

    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves a fresh ArrayList copy of the adapter rows, so HH7_MAS must be serializable for the
     * Bundle to be written.
     */
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable("epDataList", this.getAdapter().collectEpbDataList());
        outState.putBoolean("blockInitialized", this.blockInitialized);
    }

    /**
     * Forwards the uri to the host only while it is attached; mListener is null before onAttach
     * and after onDetach.
     */
    public void onButtonPressed(final Uri uri) {
        if (this.mListener != null) {
            this.mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast if the host activity does not implement the interaction listener, so a wrong host
     * shows up at attach time rather than on first use.
     */
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clears the host reference so the detached activity is not held through this fragment.
     */
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    /**
     * The first call builds the adapter with getActivity() as its context, so it must come after
     * the fragment is attached; onCreate is the earliest caller.
     */
    private EpbDataAdapter getAdapter() {
        return (this.adapter != null) ? this.adapter : (this.adapter = new EpbDataAdapter());
    }

    /**
     * When loading is true, the loading text and progress bar are shown and the no-data text
     * hidden; false does the reverse. Each view is null-checked, so a layout missing any of them
     * still works.
     */
    private void adjustEmptyView(final View v, final boolean loading) {
        final View noDataView = v.findViewById(R.id.noDataTextView);
        if (noDataView != null) {
            noDataView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        final View loadDataView = v.findViewById(R.id.loadDataTextView);
        if (loadDataView != null) {
            loadDataView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        final View progressView = v.findViewById(R.id.loadDataProcessBar);
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Deletes one document on the server by its record key and reports the outcome as a toast.
     */
    private class DeleteMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private DeleteMasTask(final String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        /**
         * Posts {"data":{"REC_KEY":key}} to deleteHH7. A non-empty reply must contain status and
         * message, or getString throws and the catch returns status F with the exception message.
         * A null or empty reply gives status F with the no-network string.
         */
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "deleteHH7";
                final JSONObject jsonRequest = new JSONObject();
                final JSONObject jsonData = new JSONObject();
                jsonData.put("REC_KEY", this.sREC_KEY);
                jsonRequest.put("data", jsonData);
                final String jsonReturn = HttpClient.invoke(url, jsonRequest.toString());
                if (jsonReturn != null && !"".equals(jsonReturn)) {
                    final JSONObject jsonObject = new JSONObject(jsonReturn);
                    final String status = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = TrucknotesjMainFragment.this.getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable e) {
                final String message = e.getMessage();
                final EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;
                return epbReturnObject2;
            }
        }

        /**
         * Runs on the UI thread before the request, so the dialog and disabled controls are in
         * place before any network work starts.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(TrucknotesjMainFragment.this.getActivity());
            TrucknotesjMainFragment.this.setEnablement(false);
        }

        /**
         * Status S shows the generic success string; any other status shows the server or
         * exception message. The finally block re-enables the controls on every path.
         */
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ("S".equals(result.status)) {
                    final String message = TrucknotesjMainFragment.this.getString(R.string.string_success);
                    Toast.makeText(TrucknotesjMainFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(TrucknotesjMainFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(TrucknotesjMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                TrucknotesjMainFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Fetches one complete document by record key from getHH7 and, on status S, opens it in the
     * edit fragment.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private GetMasTask(final String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        /**
         * Same request and reply handling as the delete task: the key goes in data.REC_KEY, and
         * any throwable or empty reply becomes status F.
         */
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "getHH7";
                final JSONObject jsonRequest = new JSONObject();
                final JSONObject jsonData = new JSONObject();
                jsonData.put("REC_KEY", this.sREC_KEY);
                jsonRequest.put("data", jsonData);
                final String jsonReturn = HttpClient.invoke(url, jsonRequest.toString());
                if (jsonReturn != null && !"".equals(jsonReturn)) {
                    final JSONObject jsonObject = new JSONObject(jsonReturn);
                    final String status = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = TrucknotesjMainFragment.this.getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable e) {
                final String message = e.getMessage();
                final EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;
                return epbReturnObject2;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(TrucknotesjMainFragment.this.getActivity());
            TrucknotesjMainFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached before the reply arrived. Without an
                // activity there is no fragment manager to open the editor, and setEnablement in
                // finally returns early too.
                if (TrucknotesjMainFragment.this.getActivity() == null) {
                    return;
                }
                if ("S".equals(result.status)) {
                    // Expects the reply shaped as data.bill; if either key is missing, a
                    // JSONException is thrown and the catch shows it as a toast.
                    final JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    final HH7_MAS bill = HH7_MAS.getBill(jsonObject.getJSONObject("bill"));
                    final TrucknotesjEditFragment fragment = TrucknotesjEditFragment.newInstance(TrucknotesjMainFragment.this.sAPP_CODE, TrucknotesjMainFragment.this.sHH_TYPE, TrucknotesjMainFragment.this.epbApplication, bill);
                    final FragmentTransaction transaction = TrucknotesjMainFragment.this.getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Using replace plus addToBackStack means Back returns to this list, with its
                    // rows still held by the adapter.
                    transaction.replace(R.id.trucknotesjActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(TrucknotesjMainFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(TrucknotesjMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                TrucknotesjMainFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Creates a new document on the server for the signed-in user, with the chosen supplier as the
     * first store, then opens it in the edit fragment.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSUPP_ID;
        private final String sSUPP_NAME;

        private NewMasTask(final String sHH_TYPE, final String sAPP_CODE, final String sSUPP_ID, final String sSUPP_NAME) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSUPP_ID = sSUPP_ID;
            this.sSUPP_NAME = sSUPP_NAME;
        }

        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "newHH7";
                final JSONObject jsonRequest = new JSONObject();
                final JSONObject jsonData = new JSONObject();
                // Sends the codes this task captured when it was constructed, which were copied
                // from the fragment's fields at that moment.
                jsonData.put("HH_TYPE", this.sHH_TYPE);
                jsonData.put("APP_CODE", this.sAPP_CODE);
                // User id, name, org and location come from the signed-in user held by the
                // application, not from the user id field on screen.
                jsonData.put("USER_ID", TrucknotesjMainFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("USER_NAME", TrucknotesjMainFragment.this.epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("ORG_ID", TrucknotesjMainFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", TrucknotesjMainFragment.this.epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("STORE_ID1", this.sSUPP_ID);
                jsonData.put("STORE_NAME1", this.sSUPP_NAME);
                // The second store is always sent as empty strings; only the first store is filled
                // here.
                jsonData.put("STORE_ID2", "");
                jsonData.put("STORE_NAME2", "");
                jsonRequest.put("data", jsonData);
                final String jsonReturn = HttpClient.invoke(url, jsonRequest.toString());
                if (jsonReturn != null && !"".equals(jsonReturn)) {
                    final JSONObject jsonObject = new JSONObject(jsonReturn);
                    final String status = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = TrucknotesjMainFragment.this.getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable e) {
                final String message = e.getMessage();
                final EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;
                return epbReturnObject2;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(TrucknotesjMainFragment.this.getActivity());
            TrucknotesjMainFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Same detach guard as GetMasTask, with a debug log entry added.
                if (TrucknotesjMainFragment.this.getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status)) {
                    // Expects the created document in the reply as data.bill, the same shape
                    // GetMasTask reads.
                    final JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    final HH7_MAS bill = HH7_MAS.getBill(jsonObject.getJSONObject("bill"));
                    final TrucknotesjEditFragment fragment = TrucknotesjEditFragment.newInstance(this.sAPP_CODE, this.sHH_TYPE, TrucknotesjMainFragment.this.epbApplication, bill);
                    final FragmentTransaction transaction = TrucknotesjMainFragment.this.getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.trucknotesjActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(TrucknotesjMainFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(TrucknotesjMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                TrucknotesjMainFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Loads the document list through a generic endpoint that takes a whole SQL statement, then
     * refills the adapter.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(final String sHH_TYPE, final String sAPP_CODE, final String sUSER_ID) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
        }

        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                // The request sends query text to getData. DOC_DATE is formatted as YYYY-MM-DD by
                // the database, so the list shows it as plain text with no parsing on the device.
                final String url = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes are doubled so the values stay inside their SQL literals
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,STORE_ID1,STORE_NAME1, STORE_ID2,STORE_NAME2,REF1 from HH7_MAS where LOC_ID = '" + TrucknotesjMainFragment.this.epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and APP_CODE = '" + this.sAPP_CODE.replace("'", "''") + "'";
                // A typed user id filters by that user; a blank field falls back to the signed-in
                // user, so every query is limited to one user. For example, a blank field with
                // signed-in user U1 adds USER_ID = 'U1'.
                if (!"".equals(this.sUSER_ID)) {
                    sql = sql + " and USER_ID = '" + this.sUSER_ID.replace("'", "''") + "'";
                } else {
                    sql = sql + " and USER_ID = '" + TrucknotesjMainFragment.this.epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "'";
                }
                // Newest documents come first, and documents on the same date are ordered by
                // document id.
                sql = sql + "order by DOC_DATE desc ,DOC_ID";
                final JSONObject jsonRequest = new JSONObject();
                final JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonRequest.put("data", jsonData);
                final String jsonReturn = HttpClient.invoke(url, jsonRequest.toString());
                if (jsonReturn != null && !"".equals(jsonReturn)) {
                    final JSONObject jsonObject = new JSONObject(jsonReturn);
                    final String status = EpbFunction.getString(jsonObject.getString("status"));
                    final String message = EpbFunction.getString(jsonObject.getString("message"));
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;
                    return epbReturnObject;
                }
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = TrucknotesjMainFragment.this.getString(R.string.string_message_no_return_network);
                return epbReturnObject;
            } catch (Throwable e) {
                final String message2 = e.getMessage();
                final EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message2;
                return epbReturnObject2;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(TrucknotesjMainFragment.this.getActivity());
            TrucknotesjMainFragment.this.setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The query can finish after the fragment was detached; returning skips the
                // adapter update and toasts that need a context.
                if (TrucknotesjMainFragment.this.getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(result.status)) {
                    // Expects data.item to be an array of row objects whose keys match the select
                    // list; a missing key throws and the catch reports it.
                    final JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");
                    final JSONArray jsonArray = jsonObject.getJSONArray("item");
                    final List<HH7_MAS> epDataList = new ArrayList<HH7_MAS>();
                    // Any column missing from a row becomes an empty string, so each HH7_MAS field
                    // set here is non-null.
                    for (int length = jsonArray.length(), i = 0; i < length; ++i) {
                        final JSONObject jsonItem = jsonArray.getJSONObject(i);
                        final HH7_MAS hh7_mas = new HH7_MAS();
                        hh7_mas.sREC_KEY = jsonItem.optString("REC_KEY", "");
                        hh7_mas.sDOC_ID = jsonItem.optString("DOC_ID", "");
                        hh7_mas.sDOC_DATE = jsonItem.optString("DOC_DATE", "");
                        hh7_mas.sSTORE_ID1 = jsonItem.optString("STORE_ID1", "");
                        hh7_mas.sSTORE_NAME1 = jsonItem.optString("STORE_NAME1", "");
                        hh7_mas.sSTORE_ID2 = jsonItem.optString("STORE_ID2", "");
                        hh7_mas.sSTORE_NAME2 = jsonItem.optString("STORE_NAME2", "");
                        hh7_mas.sREF1 = jsonItem.optString("REF1", "");
                        epDataList.add(hh7_mas);
                    }
                    // Clearing first replaces the list instead of appending to it. An empty result
                    // therefore leaves no rows, and the ListView shows its empty view.
                    TrucknotesjMainFragment.this.getAdapter().clear();
                    TrucknotesjMainFragment.this.getAdapter().addAll(epDataList);
                    // Saved with the rows in onSaveInstanceState.
                    TrucknotesjMainFragment.this.blockInitialized = true;
                    // getView returns null if the fragment's view was destroyed while the query
                    // ran.
                    final View view = TrucknotesjMainFragment.this.getView();
                    if (view != null) {
                        TrucknotesjMainFragment.this.adjustEmptyView(view, false);
                    }
                } else {
                    Toast.makeText(TrucknotesjMainFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // Moves focus back to the user id field so the value can be corrected and
                    // resubmitted.
                    ControlUtil.editTextGetFocus((EditText) TrucknotesjMainFragment.this.getActivity().findViewById(R.id.txtUSER_ID));
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(TrucknotesjMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                TrucknotesjMainFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Adapter for the document list; its rows are HH7_MAS summaries filled by QueryAsyncTask or
     * restored from the saved state.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_MAS> {
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // The base class inflates or reuses the row layout and writes the item's toString into
            // txtDocId; that text is overwritten just below.
            final View view = super.getView(position, convertView, parent);
            final HH7_MAS item = this.getItem(position);
            final TextView txt_DocId = (TextView) view.findViewById(R.id.txtDocId);
            final TextView txt_DocDate = (TextView) view.findViewById(R.id.txtDocDate);
            final TextView txt_STORE_ID1 = (TextView) view.findViewById(R.id.txtSTORE_ID1);
            final TextView txt_STORE_NAME1 = (TextView) view.findViewById(R.id.txtSTORE_NAME1);
            final TextView txt_STORE_ID2 = (TextView) view.findViewById(R.id.txtSTORE_ID2);
            final TextView txt_STORE_NAME2 = (TextView) view.findViewById(R.id.txtSTORE_NAME2);
            // The document id column displays REF1, not DOC_ID.
            txt_DocId.setText(item.sREF1);
            txt_DocDate.setText(item.sDOC_DATE);
            txt_STORE_ID1.setText(item.sSTORE_ID1);
            txt_STORE_NAME1.setText(item.sSTORE_NAME1);
            txt_STORE_ID2.setText(item.sSTORE_ID2);
            txt_STORE_NAME2.setText(item.sSTORE_NAME2);
            return view;
        }

        /**
         * Copies the rows into a new ArrayList in adapter order, for onSaveInstanceState to store;
         * an empty adapter yields an empty list.
         */
        public ArrayList<HH7_MAS> collectEpbDataList() {
            final ArrayList<HH7_MAS> epbDataList = new ArrayList<HH7_MAS>();
            for (int i = 0; i < this.getCount(); ++i) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }

        /**
         * Uses trucknotesj_main_document_item as the row layout with txtDocId as the text view
         * ArrayAdapter fills. The context is the fragment's current activity, so this constructor
         * only works once the fragment is attached.
         */
        public EpbDataAdapter() {
            super(TrucknotesjMainFragment.this.getActivity(), R.layout.trucknotesj_main_document_item, R.id.txtDocId);
        }
    }

    /**
     * The host activity must implement this; onAttach enforces it, and onButtonPressed is the only
     * caller shown.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(final Uri uri);
    }
}
