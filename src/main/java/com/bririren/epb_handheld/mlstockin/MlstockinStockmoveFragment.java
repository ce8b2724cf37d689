/*
 * Runs a handheld screen that moves a scanned barcode's stock from its current bin to a new bin
 * and keeps a running list of completed moves. Scanning a barcode starts a server query that fills
 * the read-only source-bin field. Entering a target bin starts a server bin check, and only when
 * that check answers FIND_FLG "Y" does a completion request post the move. Each request runs in
 * its own AsyncTask that shows a progress dialog, reports through Toasts or a dialog, and puts
 * focus on the field the user must fill next. Successful moves are added to m_List, which is saved
 * with the instance state and handed to the detail screen.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise. Each task's onPostExecute looks fields up through getActivity(), so the layout must
 * be inside the activity's view tree.
 */
public class MlstockinStockmoveFragment extends Fragment implements View.OnClickListener {

    /**
     * Supplies the server base URL (m_epbSetting.m_url) and the logged-in user id. It is set by
     * newInstance, or taken from the activity in onCreate when the fragment was recreated without
     * it.
     */
    private EpbApplication epbApplication;

    private OnFragmentInteractionListener mListener;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The warehouse id sent with every bin check; it comes from the arguments.
     */
    private String sWH_ID = "";
    private String sBIN_NAME = "";
    /**
     * Moves completed in this session, in the order the server accepted them. Only
     * ConfirmAsyncTask's success branch appends to it, and its size is what txtCount shows.
     */
    public ArrayList<StockinItem> m_List = new ArrayList<>();

    // <class variable section>

    // 建構 Async Task
    private FindBARCODEAsyncTask findBARCODEAsyncTask = null;
    /**
     * Each task field holds only the latest task of its kind, so starting a new request first
     * cancels the one still pending.
     */
    private FindBIN_IDAsyncTask findBIN_IDAsyncTask = null;
    /**
     * Started only from FindBIN_IDAsyncTask.onPostExecute after a positive bin check, never
     * directly from the UI.
     */
    private ConfirmAsyncTask confirmAsyncTask = null;

    // </class variable section>

    public static MlstockinStockmoveFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, String sWH_ID) {
        // The values go both into the arguments Bundle and straight into fields. onCreate reads
        // the Bundle back, so they survive system recreation. epbApplication cannot go in the
        // Bundle and is recovered separately in onCreate.
        MlstockinStockmoveFragment fragment = new MlstockinStockmoveFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        args.putString("sWH_ID", sWH_ID);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.sWH_ID = sWH_ID;
        return fragment;
    }

    public MlstockinStockmoveFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments overwrite whatever newInstance set, so after recreation, when only the
        // Bundle exists, the three strings keep the same values.
        sAPP_CODE = getArguments().getString("sAPP_CODE");
        sHH_TYPE = getArguments().getString("sHH_TYPE");
        sWH_ID = getArguments().getString("sWH_ID");
        // After recreation this field is null because it was never in the Bundle. The activity's
        // Application must then be an EpbApplication, or the cast throws ClassCastException.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            // Restores the list written in onSaveInstanceState. The cast is unchecked, and a first
            // start keeps the empty list from the field initializer.
            m_List = (ArrayList<StockinItem>) savedInstanceState.getSerializable("m_List");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mlstockin_fragment_stockmove, container, false);

        // <initialize section>
        // 單頭
        EditText etBinFrom = ((EditText) view.findViewById(R.id.txtBIN_ID_FROM));
        // The source bin is never typed by the user; it is filled only by the barcode lookup
        // result.
        ControlUtil.setEditTextEnable(etBinFrom, false);

        // BARCODE
        EditText etBarcode = ((EditText) view.findViewById(R.id.txtBARCODE));
        // Selecting all text on focus makes the next scan replace the old barcode rather than
        // append to it.
        etBarcode.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(etBarcode);
        etBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts IME Send or Done, or a hardware Enter on key-up, so a scanner that ends
                // its input with Enter starts the lookup. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_UP)) {
                    findBARCODE();
                    return true;
                }
                return false;
            }
        });
        // Catches an Enter that arrives as a raw key event instead of an editor action, again
        // acting only on ACTION_UP.
        etBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                    findBARCODE();
                    return true;
                }
                return false;
            }
        });


        // BARCODE - 條碼輸入 TEXT CHANGE 事件
        etBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty edit to the barcode clears the source bin, so that field never
                // shows the bin of a previous barcode. Clearing the barcode to empty leaves the
                // source bin as it is.
                if (s.length() == 0) {
                } else {
                    etBinFrom.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // BIN_ID - 資料輸入 TEXT CHANGE 事件
        EditText etBinTo = ((EditText) view.findViewById(R.id.txtBIN_ID_TO));
        // As with the barcode, a new scan of the target bin replaces the previous text.
        etBinTo.setSelectAllOnFocus(true);
        etBinTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done in the target-bin field starts the same confirm chain as
                // btnConfirm, under the same key rules as the barcode field.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_UP)) {
                    confirm();
                    return true;
                }
                return false;
            }
        });

        etBinTo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                    confirm();
                    return true;
                }
                return false;
            }
        });

        etBinTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                } else {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etBinTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        ((Button) view.findViewById(R.id.btnConfirm)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDetail)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        // </initialize section>

        // <initial value section>
        showInfo(view);
        // </initial value section>

        return view;
    }

    /**
     * Forwards the uri to the host; it does nothing once onDetach has cleared mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time instead of failing later when onButtonPressed is called.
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
        // Cleared so that onButtonPressed makes no call into an activity this fragment has left.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Buttons are routed by view id; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnConfirm:
                confirm();
                break;

            case R.id.btnDetail:
                detail();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves m_List so onCreate can restore it. StockinItem implements Serializable so the list
        // can be stored this way.
        outState.putSerializable("m_List", m_List);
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

    private void back() {
        // Pops the top back-stack entry, returning to whatever screen added this fragment.
        FragmentManager fm = getActivity().getFragmentManager();
        fm.popBackStack();
    }

    // source detail

    private void detail() {
        // Hands the detail screen the same m_List instance and epbApplication, then swaps it into
        // the activity container.
        MlstockinDetailFragment mlstockinDetailFragment = MlstockinDetailFragment.newInstance(epbApplication, m_List);

        FragmentTransaction transaction = (getActivity().getFragmentManager()).beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.mlstockinActivityRelativeLayout, mlstockinDetailFragment, "detailFragment");
        // Putting the transaction on the back stack lets Back on the detail screen return here,
        // with this fragment's state restored.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // <EasyMobile section>
    private void setEnablement(boolean flag) {
    }

    /**
     * Called once from onCreateView with the freshly inflated view; its body is empty, so no
     * initial values are set there.
     */
    private void showInfo(View view) {
    }


    /**
     * Trims the scanned barcode. If it is empty, focus returns to the field and no request is
     * made; otherwise any pending lookup is cancelled and a new one starts.
     */
    private void findBARCODE() {
        EditText etBarcode = null;
        try {
            EditText txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            etBarcode = ((EditText) getActivity().findViewById(R.id.txtBARCODE));
            String barcode = etBarcode.getText().toString().trim();

            // For example, a scan of "  " trims to "" and stops here.
            if ("".equals(barcode)) {
                ControlUtil.editTextGetFocus(etBarcode);
                return;
            }

            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a slower
            // earlier lookup cannot overwrite the source bin found for the newer barcode.
            if (findBARCODEAsyncTask != null) {
                findBARCODEAsyncTask.cancel(true);
            }

            findBARCODEAsyncTask = new FindBARCODEAsyncTask(barcode);
            findBARCODEAsyncTask.execute();

        } catch (Exception ex) {
            // Any failure here is shown as a long Toast.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(etBarcode);
        }
    }
    /**
     * Asks the server's getData endpoint for the bin that currently holds the barcode. The reply
     * is wrapped in an EpbReturnObject for onPostExecute on the UI thread.
     */
    private class FindBARCODEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        // <variable section>

        private final String sBARCODE;

        // </variable section>

        private FindBARCODEAsyncTask(String barcode) {
            this.sBARCODE = barcode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {

                // The endpoint name is appended directly to the configured base URL, so m_url must
                // already end where a path segment can follow.
                String urlString = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes are doubled so the barcode stays inside the SQL string literal;
                // for example AB'C becomes 'AB''C'.
                String sql = "select bin_id from enqml where ml_barcode = '" + sBARCODE.replaceAll("'", "''") + "'";


                // The request body has the shape {"data":{"sql":"..."}}.
                JSONObject jsonObjectMain = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();

                jsonObjectData.put("sql", sql);

                jsonObjectMain.put("data", jsonObjectData);
                String postStr = jsonObjectMain.toString();

                String json = HttpClient.invoke(urlString, postStr);

                // A null or empty reply becomes status "F" with the no-network message. Otherwise
                // status and message are copied from the reply, and the whole JSON is kept in
                // object for onPostExecute.
                if (json != null && !"".equals(json)) {
                    JSONObject jsonObject = new JSONObject(json);

                    // JSONObject.getString throws if "status" or "message" is missing. The catch
                    // below turns that into an "F" result carrying the exception text.
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String error = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                    m_epbReturnObject.status = status;
                    m_epbReturnObject.message = error;
                    m_epbReturnObject.object = jsonObject;
                    return m_epbReturnObject;
                } else {
                    EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                    m_epbReturnObject.status = "F";
                    // Fragment.getString needs the fragment to be attached; if it is not, the
                    // exception falls into the catch below.
                    m_epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return m_epbReturnObject;
                }
            } catch (Throwable e) {
                // Catching Throwable means onPostExecute always receives a non-null result, with
                // status "F" for any failure.
                String message = e.getMessage();
                EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                m_epbReturnObject.status = "F";
                m_epbReturnObject.message = message;
                return m_epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is visible for
            // the whole request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtBIN_ID_TO = null;
            EditText etBarcode = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                etBarcode = ((EditText) getActivity().findViewById(R.id.txtBARCODE));

                // Only "S" counts as success. Rows are read from data.item in the reply.
                if ("S".equals(result.status)) {
                    JSONObject jsonObject = ((JSONObject) result.object);
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("item");

                    // No rows means the server knows nothing of this barcode, so the user must
                    // scan again.
                    if (jsonArray.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        ControlUtil.editTextGetFocus(etBarcode);
                    } else {
                        // Only the first row is used. A missing BIN_ID key yields "" and falls
                        // into the not-in-a-bin branch.
                        String bin_id = jsonArray.getJSONObject(0).optString("BIN_ID", "");

                        // A bin was found: it fills the source-bin field, and focus moves to the
                        // target bin so the next scan lands there.
                        if (!"".equals(bin_id)){
                            ((EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM)).setText(bin_id);
                            ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                        }

                        else{
                            // The row exists but has an empty bin, so the user is told with
                            // string_item_not_scanned and returns to the barcode field.
                            String message = getString(R.string.string_item_not_scanned);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            ControlUtil.editTextGetFocus(etBarcode);
                        }
                    }
                } else {
                    // This covers both server-reported failures and the network and exception
                    // messages set in doInBackground.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(etBarcode);
                }

            } catch (Exception ex) {
                // The dialog is dismissed here as well as at the top of the try block.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // etBarcode is still null if the failure happened before the field was looked up.
                if (etBarcode != null){
                    ControlUtil.editTextGetFocus(etBarcode);
                }
            } finally {
                // Runs on every path, including a thrown exception.
                setEnablement(true);
            }
        }
    }



    // 檢查儲格資料 => 驗證儲格可用狀態(Y=可用, N=不可用)
    private void confirm() {
        // Only the target bin is used here. The barcode is read again when the bin check returns,
        // so an edit made while the check runs goes into the move.
        EditText txtBARCODE = (EditText) getActivity().findViewById(R.id.txtBARCODE);
        EditText txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
        EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        String sBARCODE = txtBARCODE.getText().toString();
        String sBIN_ID_FROM = txtBIN_ID_FROM.getText().toString();
        String sBIN_ID_TO = txtBIN_ID_TO.getText().toString();

        //WH_ID;BIN_ID
        if (findBIN_IDAsyncTask != null) {
            // A pending check is cancelled, so only the latest confirm can go on to post a move.
            findBIN_IDAsyncTask.cancel(true);
        }
        // The target bin is passed as typed. An empty value is sent as it is, and the server's
        // FIND_FLG decides whether the move continues.
        findBIN_IDAsyncTask = new FindBIN_IDAsyncTask(sWH_ID, sBIN_ID_TO);
        findBIN_IDAsyncTask.execute();
    }

    /**
     * Checks a warehouse/bin pair against the server's checkBin endpoint. When the bin is reported
     * found, it chains straight into ConfirmAsyncTask.
     */
    private class FindBIN_IDAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        // <variable section>

        private final String sWH_ID;
        /**
         * These fields hide the outer sWH_ID and hold the values captured when confirm() ran.
         */
        private final String sBIN_ID;

        // </variable section>

        private FindBIN_IDAsyncTask(String sWH_ID, String sBIN_ID) {
            this.sWH_ID = sWH_ID;
            this.sBIN_ID = sBIN_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Built the same way as the getData URL, with the endpoint name appended to the
                // base URL.
                String urlString = epbApplication.m_epbSetting.m_url + "checkBin";

                JSONObject jsonObjectMain = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();

                // The request body has the shape {"data":{"WH_ID":"...","BIN_ID":"..."}}.
                jsonObjectData.put("WH_ID", sWH_ID);
                jsonObjectData.put("BIN_ID", sBIN_ID);

                jsonObjectMain.put("data", jsonObjectData);
                String postStr = jsonObjectMain.toString();

                String json = HttpClient.invoke(urlString, postStr);

                if (json != null && !"".equals(json)) {
                    JSONObject jsonObject = new JSONObject(json);

                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String error = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                    m_epbReturnObject.status = status;
                    m_epbReturnObject.message = error;
                    m_epbReturnObject.object = jsonObject;
                    return m_epbReturnObject;
                } else {
                    EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                    m_epbReturnObject.status = "F";
                    m_epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return m_epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                m_epbReturnObject.status = "F";
                m_epbReturnObject.message = message;
                return m_epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before the check starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText etBinTo = null;

            try {
                // Dismissed before a possible ConfirmAsyncTask opens its own progress dialog.
                ProgressDialogUtil.dismissProgressDialog();

                etBinTo = ((EditText) getActivity().findViewById(R.id.txtBIN_ID_TO));
                EditText etBarcode = ((EditText) getActivity().findViewById(R.id.txtBARCODE));
                // The barcode comes from the field at this moment, not from when confirm() ran.
                String sBarcode = etBarcode.getText().toString();

                if ("S".equals(result.status)) {
                    JSONObject jsonObject = ((JSONObject) result.object);
                    JSONObject jsonData = jsonObject.getJSONObject("data");

                    // optString returns "" for a missing key, so a reply without FIND_FLG is
                    // treated as "bin not found".
                    String sFoundFlg = jsonData.optString("FIND_FLG");

                    // Only an exact "Y" continues. For example, "N", "y" or "" shows the not-found
                    // message and puts focus back on the target bin.
                    if ("Y".equals(sFoundFlg)) {
                        if (confirmAsyncTask != null) {
                            confirmAsyncTask.cancel(true);
                        }
                        // Hands the checked bin and the current barcode to the completion request.
                        confirmAsyncTask = new ConfirmAsyncTask(sBIN_ID, sBarcode);
                        confirmAsyncTask.execute();
                    } else {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        ControlUtil.editTextGetFocus(etBinTo);
                    }

                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // On a failed check the fields are kept, and focus returns to the target bin
                    // so the user can re-scan it.
                    ControlUtil.editTextGetFocus(etBinTo);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if (etBinTo != null) {
                    ControlUtil.editTextGetFocus(etBinTo);
                }
            } finally {
                // Runs on every path, including a thrown exception.
                setEnablement(true);
            }
        }
    }


    /**
     * Posts the move to the completeHH7 endpoint with type COMPLETE_ML_STOCKMOVE. On success it
     * records the move locally and resets the form for the next scan.
     */
    private class ConfirmAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        // <variable section>

        private final String sBIN_ID;
        private final String sBARCODE;

        // </variable section>

        private ConfirmAsyncTask(String sBIN_ID, String sBARCODE) {
            this.sBIN_ID = sBIN_ID;
            this.sBARCODE = sBARCODE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String urlString = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonObjectMain = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();

                // The server reads the barcode from recKey and the target bin from docDate;
                // appCode is always sent empty.
                jsonObjectData.put("type", "COMPLETE_ML_STOCKMOVE");
                jsonObjectData.put("recKey", sBARCODE);
                jsonObjectData.put("appCode", "");
                // The user id comes from the logged-in session. If any link in that chain is null,
                // the exception becomes an "F" result through the Throwable catch.
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("docDate", sBIN_ID);

                jsonObjectMain.put("data", jsonObjectData);
                String postStr = jsonObjectMain.toString();

                String json = HttpClient.invoke(urlString, postStr);

                if (json != null && !"".equals(json)) {
                    JSONObject jsonObject = new JSONObject(json);

                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String error = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                    m_epbReturnObject.status = status;
                    m_epbReturnObject.message = error;
                    m_epbReturnObject.object = jsonObject;
                    return m_epbReturnObject;
                } else {
                    EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                    m_epbReturnObject.status = "F";
                    m_epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return m_epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject m_epbReturnObject = new EpbReturnObject();
                m_epbReturnObject.status = "F";
                m_epbReturnObject.message = message;
                return m_epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before the completion request starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText etBarcode = ((EditText) getActivity().findViewById(R.id.txtBARCODE));
                EditText etBinFrom = ((EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM));
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);

                if ("S".equals(result.status)) {
                    // The record combines the barcode and bin carried by this task with the source
                    // bin read from its field now.
                    StockinItem stockItem = new StockinItem();
                    stockItem.sBARCODE = sBARCODE;
                    stockItem.sBIN_ID = sBIN_ID;
                    // The source bin is taken from the field at completion time, not when the
                    // check started.
                    stockItem.sBIN_ID_FROM = etBinFrom.getText().toString();

                    m_List.add(stockItem);

                    TextView txtTotalCount = ((TextView) getActivity().findViewById(R.id.txtCount));
                    // For example, with two earlier moves the list grows to 3 and the counter
                    // shows "3".
                    txtTotalCount.setText(m_List.size() + "");

                    // Clearing the barcode fires its TextWatcher with length 0, which leaves the
                    // source bin alone, so that field is cleared explicitly on the next line.
                    etBarcode.setText("");
                    etBinFrom.setText("");
                    txtBIN_ID_TO.setText("");
                    // Focus goes back to the barcode field, ready for the next scan.
                    ControlUtil.editTextGetFocus(etBarcode);

                } else {
                    // A failed completion uses a modal dialog instead of a Toast, so the user must
                    // press OK. The form values stay, and OK returns focus to the barcode field.
                    String title = getString(R.string.string_information);
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setTitle(title)
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    ControlUtil.editTextGetFocus(etBarcode);
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception ex) {
                // The dialog is dismissed again here; the Toast shows the exception text.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText etBarcode = ((EditText) getActivity().findViewById(R.id.txtBARCODE));
                // The field is null-checked here before focus is moved.
                if (etBarcode != null) {
                    ControlUtil.editTextGetFocus(etBarcode);
                }
            } finally {
                // Runs on every path, including a thrown exception.
                setEnablement(true);
            }
        }
    }


    /**
     * Opens a StringFragment showing sValue in the invtrn1ActivityRelativeLayout container and
     * adds it to the back stack, so Back returns here.
     */
    private void showString(String sValue) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sValue);

        FragmentTransaction transaction = (getActivity().getFragmentManager()).beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrn1ActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
// </EasyMobile section>
}
