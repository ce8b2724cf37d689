/*
 * Runs a two-step bin-to-bin move on a handheld screen. The user scans a source bin, and
 * FindBIN_IDAsyncTask checks it with the server's checkBin action for the warehouse; when it is
 * found, focus moves to the destination field. Confirming runs FindBIN_ID_TOAsyncTask to check the
 * destination with the same action. Only if that bin is found does ConfirmAsyncTask post a
 * COMPLETE_ML_CHANGEBIN request to completeHH7. Every task wraps the reply in an EpbReturnObject,
 * where status "S" means success. The running flag is set before a step starts and cleared when
 * that step, or the chain it starts, finishes, so extra Enter presses or taps in the meantime are
 * ignored.
 */
package com.bririren.epb_handheld.mlstockin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import org.json.JSONObject;

public class MlstockinChangbinFragment extends Fragment implements
        View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;
    /**
     * Set only by newInstance and not saved in the arguments, so after the system re-creates the
     * fragment these stay "".
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Shared busy flag for every request on this screen. While it is true, findBIN_ID_FROM and
     * confirm return at once.
     */
    private boolean running = false;
    /**
     * Warehouse sent with every bin check. It is kept in the arguments bundle so it survives
     * re-creation.
     */
    private String sWH_ID = "";
    /**
     * Source bin value the server last reported as found, or "" when there is none. confirm
     * refuses to run while it is empty.
     */
    private String sCHECKED_BIN_ID_FROM = "";

    /**
     * Handles to the latest task of each kind, so a new request can cancel the previous one before
     * it starts.
     */
    private FindBIN_IDAsyncTask findBIN_IDAsyncTask = null;
    private FindBIN_ID_TOAsyncTask findBIN_ID_TOAsyncTask = null;
    private ConfirmAsyncTask confirmAsyncTask = null;


    //建立Fragment順便把參數放到Fragment
    public static MlstockinChangbinFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, String sWH_ID) {
        // Only sWH_ID goes into the arguments bundle. The other values are plain fields, which are
        // lost when the framework re-creates the fragment through the empty constructor; onCreate
        // covers that case for epbApplication.
        MlstockinChangbinFragment fragment = new MlstockinChangbinFragment();
        Bundle args = new Bundle();
        args.putString("sWH_ID", sWH_ID);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.sWH_ID = sWH_ID;
        return fragment;
    }

    /**
     * The framework calls this no-argument constructor on restore, so any state that must survive
     * has to come from the arguments.
     */
    public MlstockinChangbinFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads from the arguments because the field set in newInstance does not survive
        // re-creation. A fragment built without arguments would throw here, since getArguments()
        // is null.
        sWH_ID = getArguments().getString("sWH_ID");
        // After re-creation the application object is taken from the host activity, which assumes
        // the app's Application class is EpbApplication.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mlstockin_fragment_changebin,
                container, false);

        // Select-all on focus lets the next scan overwrite the old value, and the initial focus
        // means the first scan lands in the source field.
        final EditText txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
        txtBIN_ID_FROM.setSelectAllOnFocus(true);
        txtBIN_ID_FROM.requestFocus();
        txtBIN_ID_FROM.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME send and done actions, plus Enter on key release only, so one
                // key press triggers one check. The key listener below also reacts to Enter, and a
                // duplicate call is stopped by the running check in findBIN_ID_FROM.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event!=null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findBIN_ID_FROM();
                    return true;
                }
                return false;
            }
        });
        txtBIN_ID_FROM.setOnKeyListener(new EditText.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hardware or scanner Enter on key-up. Returning true consumes the event so it
                // goes no further.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    findBIN_ID_FROM();
                    return true;
                }
                return false;
            }
        });
        // Any text change resets the check, including the setText("") that clears the field after
        // a completed move.
        txtBIN_ID_FROM.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the source field invalidates the earlier check, so it must be checked
                // again.
                sCHECKED_BIN_ID_FROM = "";
            }

        });
        txtBIN_ID_FROM.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the user leaves the field holding an unchecked, non-empty value, the check
                // runs, so tapping into the destination without pressing Enter still validates the
                // source. A value already checked is not sent again.
                if(!hasFocus){
                    String sBIN_ID_FROM = txtBIN_ID_FROM.getText().toString().trim();
                    if("".equals(sCHECKED_BIN_ID_FROM) && !"".equals(sBIN_ID_FROM)){
                        findBIN_ID_FROM();
                    }
                }
            }
        });

        // In the destination field, Enter goes straight to confirm, which checks this bin itself
        // before posting the move.
        final EditText txtBIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
        txtBIN_ID_TO.setSelectAllOnFocus(true);
        txtBIN_ID_TO.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event!=null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    confirm();
                    return true;
                }
                return false;
            }
        });
        txtBIN_ID_TO.setOnKeyListener(new EditText.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    confirm();
                    return true;
                }
                return false;
            }
        });

        // Both buttons share onClick, which dispatches on the view id.
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        showInfo(view);
        return view;
    }

    private void showInfo(View view){

    }

    /**
     * Passes the Uri to the host set in onAttach, and does nothing while detached, when mListener
     * is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException; MlstockinActivity implements it.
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
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in onCreateView are routed here.
        int i = v.getId();
        if (i == R.id.btnBack){
            back();
        }else if (i == R.id.btnConfirm) {
            confirm();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Pops the top entry of the activity's back stack, returning to the screen that added this
     * fragment with a back-stack entry. Nothing happens if the stack is empty.
     */
    private void back() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void setEnablement(boolean isEnabled) {
    }


    /**
     * Checks the source bin with the server. When it is found, sCHECKED_BIN_ID_FROM is set and focus
     * moves to the destination field.
     */
    private void findBIN_ID_FROM() {
        // Returns while any request on this screen is still pending, so a repeated scan is dropped
        // rather than queued.
        if (running) {
            return;
        }
        // Set before anything else, so listeners firing for the same key press see the screen as
        // busy.
        running = true;
        EditText txtBIN_ID_FROM = null;
        try {
            // The views are looked up through the activity, which works because this fragment's
            // view is part of the activity's hierarchy.
            txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
            EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            String sBIN_ID_FROM = txtBIN_ID_FROM.getText().toString().trim();
            // Empty input sends no request: the field is refocused and the flag released.
            if("".equals(sBIN_ID_FROM)){
                ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                running = false;
                return;
            }
            // cancel(true) marks the old task cancelled, so AsyncTask calls its onCancelled
            // instead of onPostExecute.
            if (findBIN_IDAsyncTask != null) {
                findBIN_IDAsyncTask.cancel(true);
            }
            findBIN_IDAsyncTask = new FindBIN_IDAsyncTask(sWH_ID, sBIN_ID_FROM);
            findBIN_IDAsyncTask.execute();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            if (txtBIN_ID_FROM != null) {
                ControlUtil.editTextLostFocus(txtBIN_ID_FROM);
            }
            running = false;
        }
    }

    /**
     * Example trace: source "A01" is checked, so sCHECKED_BIN_ID_FROM is "A01". The user enters
     * "B02" and presses Enter, and FindBIN_ID_TOAsyncTask checks "B02". If its FIND_FLG is "Y",
     * ConfirmAsyncTask posts the move, and running stays true across both requests.
     */
    private void confirm() {
        if (running) {
            return;
        }
        running = true;
        final EditText txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
        EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        String sBIN_ID_FROM = txtBIN_ID_FROM.getText().toString();
        String sBIN_ID_TO = txtBIN_ID_TO.getText().toString();

        // Refuses until the server has found the source bin. The non-cancelable dialog's OK button
        // sends focus back to the source field.
        if(sCHECKED_BIN_ID_FROM == null || "".equals(sCHECKED_BIN_ID_FROM)){
            //請输入移位源儲位
            String title = getString(R.string.string_information);
            String btnName = getString(R.string.string_ok);
            String message = getString(R.string.string_input_bin_id);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                        }
                    }).create();
            alertDialog.show();
            // Released here because no request was started.
            running = false;
        }else {
            //執行Web Service
            if (findBIN_ID_TOAsyncTask != null) {
                findBIN_ID_TOAsyncTask.cancel(true);
            }
            // running is deliberately left true. FindBIN_ID_TOAsyncTask clears it on failure, and
            // otherwise the ConfirmAsyncTask it starts clears it when done.
            findBIN_ID_TOAsyncTask = new FindBIN_ID_TOAsyncTask(sWH_ID, sBIN_ID_FROM, sBIN_ID_TO);
            findBIN_ID_TOAsyncTask.execute();
        }
    }

    /**
     * Checks one bin with the server. Warehouse and bin are held in final fields from
     * construction, so the request does not depend on later edits to the fragment's fields.
     */
    private class FindBIN_IDAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sWH_ID;
        private final String sBIN_ID;


        private FindBIN_IDAsyncTask(String sWH_ID, String sBIN_ID) {
            super();
            this.sWH_ID = sWH_ID;
            this.sBIN_ID = sBIN_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The action name is appended directly to the configured base URL, so the base
                // must already end with its separator.
                String domain = epbApplication.m_epbSetting.m_url;
                String action = "checkBin";
                String url = domain + action;

                // The request body has the shape {"data":{"WH_ID":...,"BIN_ID":...}}.
                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("WH_ID", sWH_ID);
                data.put("BIN_ID", sBIN_ID);
                jsonData.put("data", data);

                String json = HttpClient.invoke(url, jsonData.toString());
                // A null or empty reply is reported as status "F" with the no-network message. If
                // the fragment is detached, getString throws, and the catch returns the exception
                // message instead.
                if (json != null && !"".equals(json)) {
                    JSONObject jsonObj = new JSONObject(json);

                    // getString throws when "status" or "message" is missing, which ends in the
                    // catch. The whole reply is kept so onPostExecute can read its "data" object.
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    String msg = getString(R.string.string_message_no_return_network);
                    returnObject.message = msg;
                    return returnObject;
                }
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = msg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The dialog is dismissed first thing in
            // onPostExecute and again in its catch.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtBIN_ID_FROM = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached during the request, there is nothing to update.
                // finally still runs after this return and clears running.
                if (getActivity() == null) {
                    return;
                }

               txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
               final EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);

                // Any status other than "S", including the "F" built in doInBackground, shows the
                // message and returns focus to the source field.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                } else {
                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                    // optString yields "" when FIND_FLG is absent, which counts as not found. A
                    // missing "data" object makes getJSONObject throw into the catch.
                    String FIND_FLG = jsonObjectData.optString("FIND_FLG");
                    if ("Y".equals(FIND_FLG)) {
                        // running is still true at this point. If moving focus fires the source
                        // field's focus listener before the next line runs, the findBIN_ID_FROM
                        // call it makes returns immediately.
                        ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                        // Stores the value this task sent, not the field's current text; the
                        // TextWatcher empties it if that text changes afterwards.
                        sCHECKED_BIN_ID_FROM = sBIN_ID;
                    } else {
                        //該庫別沒有資料！
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtBIN_ID_FROM != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                }
            } finally {
                // Runs on every path, including the early return for a detached fragment, so the
                // screen never stays busy after a source check.
                setEnablement(true);
                running = false;
            }
        }
    }


    /**
     * Sends the same checkBin request as FindBIN_IDAsyncTask, but for the destination bin. The
     * source bin is carried along only to hand to ConfirmAsyncTask.
     */
    private class FindBIN_ID_TOAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sWH_ID;
        private final String sBIN_ID_FROM;
        private final String sBIN_ID_TO;


        private FindBIN_ID_TOAsyncTask(String sWH_ID, String sBIN_ID_FROM, String sBIN_ID_TO) {
            super();
            this.sWH_ID = sWH_ID;
            this.sBIN_ID_FROM = sBIN_ID_FROM;
            this.sBIN_ID_TO = sBIN_ID_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String domain = epbApplication.m_epbSetting.m_url;
                String action = "checkBin";
                String url = domain + action;

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("WH_ID", sWH_ID);
                // Only the destination bin is checked here; the source was checked earlier by
                // FindBIN_IDAsyncTask.
                data.put("BIN_ID", sBIN_ID_TO);
                jsonData.put("data", data);

                String json = HttpClient.invoke(url, jsonData.toString());
                if (json != null && !"".equals(json)) {
                    JSONObject jsonObj = new JSONObject(json);

                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    String msg = getString(R.string.string_message_no_return_network);
                    returnObject.message = msg;
                    return returnObject;
                }
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = msg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtBIN_ID_FROM = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
                final EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);

                // On the failure paths the flag is cleared inline rather than in finally, because
                // on success it must stay held for the confirm request.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                    running = false;
                } else {
                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                    String FIND_FLG = jsonObjectData.optString("FIND_FLG");
                    if ("Y".equals(FIND_FLG)) {
                        // Started from onPostExecute, which runs on the UI thread where
                        // AsyncTask.execute must be called.
                        if (confirmAsyncTask != null) {
                            confirmAsyncTask.cancel(true);
                        }
                        confirmAsyncTask = new ConfirmAsyncTask(sBIN_ID_FROM, sBIN_ID_TO);
                        confirmAsyncTask.execute();
                    } else {
                        //該庫別沒有資料！
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                        running = false;
                    }
                }
            } catch (Exception e) {
                // A missing "data" object or another error lands here: a toast, focus back to the
                // source field, and the flag released.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtBIN_ID_FROM != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                }
                running = false;
            } finally {
                // finally does not touch running, because on the success path ConfirmAsyncTask
                // still holds it.
                setEnablement(true);
            }
        }
    }


    /**
     * Posts the move itself and ends the chain started in confirm, releasing running when it
     * finishes.
     */
    private class ConfirmAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sBIN_ID_FROM;
        private final String sBIN_ID_TO;


        private ConfirmAsyncTask(String sBIN_ID_FROM, String sBIN_ID_TO) {
            super();
            this.sBIN_ID_FROM = sBIN_ID_FROM;
            this.sBIN_ID_TO = sBIN_ID_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String domain = epbApplication.m_epbSetting.m_url;
                String action = "completeHH7";
                String url = domain + action;

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                // The bins go in the recKey and docDate fields as shown, and appCode is sent
                // empty.
                data.put("type", "COMPLETE_ML_CHANGEBIN");
                data.put("recKey", sBIN_ID_TO);
                data.put("appCode", "");
                // If no user is logged in, this dereference throws; the catch turns that into
                // status "F".
                data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("docDate", sBIN_ID_FROM);
                jsonData.put("data", data);

                String json = HttpClient.invoke(url, jsonData.toString());
                if (json != null && !"".equals(json)) {
                    JSONObject jsonObj = new JSONObject(json);

                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObj;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    String msg = getString(R.string.string_message_no_return_network);
                    returnObject.message = msg;
                    return returnObject;
                }
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = msg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                // Dismissed before the attachment check so the progress dialog never outlives the
                // request.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                final EditText txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
                final EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);

                // On failure both fields keep their text and OK moves focus to the destination, so
                // the user can enter another destination bin and confirm again.
                if (!"S".equals(returnObject.status)) {
                    //AlertDialog
                    String title = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                                }
                            }).create().show();
                } else {
                    //AlertDialog
                    String title = getString(R.string.string_success);
                    // On success the server's message is shown in a non-cancelable dialog.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Runs when OK is pressed, after the focus set below, so focus
                                    // ends on the source field.
                                    ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                                }
                            }).create().show();
                    //清空
                    txtBIN_ID_FROM.setText("");
                    // Clearing the source text fires its TextWatcher, which empties
                    // sCHECKED_BIN_ID_FROM, so the next confirm is refused until a new source bin
                    // has been checked.
                    txtBIN_ID_TO.setText("");
                    //游标到來源儲位
                    ControlUtil.editTextGetFocus(txtBIN_ID_FROM);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // After an error, focus goes to the destination field.
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                if (txtBIN_ID_TO != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                }
            } finally {
                // Releases running on every path, ending the busy state that began when confirm
                // was called.
                setEnablement(true);
                running = false;
            }
        }
    }


    /**
     * Replaces the given container with a StringFragment for the item. The transaction is added to
     * the back stack, so Back or back() returns to this screen.
     */
    private void showString(String sItemId) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sItemId);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrn1ActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
