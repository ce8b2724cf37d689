/*
 * Runs the edit screen for one HH7_MAS bill in a handheld stock-out flow. The user scans or types
 * a code, the bill finds the matching line, and a background request marks that line as scanned on
 * the server and then in the local copy. The bill's current line (m_Line) and line list
 * (m_Line_List) are shared by showInfo, findPLU, the navigation buttons and all three tasks.
 * Complete and Undo each ask for confirmation and then post a request keyed by the bill's REC_KEY.
 * On success each returns to the previous screen by popping the back stack.
 */
package com.bririren.epb_handheld.mlstockout;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. The screen's
 * actions are routed through the single onClick below.
 */
public class MlstockoutEditFragment extends Fragment implements View.OnClickListener {

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public boolean bSCAN_FLG = false;
    /**
     * Holds the line list and the current-line cursor that every action reads. newInstance assigns
     * it directly and leaves the arguments Bundle empty, so after the system recreates the
     * fragment it comes back only from the saved-state Bundle under KEY_BILL.
     */
    private HH7_MAS bill;
    private static final String KEY_BILL  = "BILL";
    /**
     * Guards complete() and undo() so only one of them can be in its confirm-or-request phase at a
     * time. It is set on entry and cleared when a precheck fails, when the dialog is declined or
     * cancelled, or in the task's finally block.
     */
    private boolean running = false;
    /**
     * At most one task of each kind is referenced. Starting a new one first cancels the previous
     * instance of the same kind.
     */
    private ConfirmAsyncTask confirmAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Values go straight into fields rather than into the arguments Bundle. On recreation,
     * sAPP_CODE and sHH_TYPE therefore keep their empty-string initial values, and epbApplication
     * is refilled in onCreate.
     */
    public static MlstockoutEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        MlstockoutEditFragment fragment = new MlstockoutEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Covers the case where the system created the fragment without newInstance, which is the
        // only other place this field is assigned.
        if(this.epbApplication == null){
            this.epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if(savedInstanceState != null){
            // Restores the bill written by onSaveInstanceState. This replaces whatever newInstance
            // set on a fresh instance.
            this.bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mlstockout_fragment_edit, container, false);
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan overwrite the previous code instead of
        // appending to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the send or done IME actions, or the release of a hardware Enter key.
                // Checking for ACTION_UP keeps the key-down of the same press from also running
                // the lookup.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Catches Enter when it arrives as a raw key event rather than as an editor action. Again
        // only the key-up triggers findPLU.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        EditText txtBARCODE = (EditText)view.findViewById(R.id.txtBARCODE);
        // Barcode and bin are display-only. findPLU fills them from the matched line.
        ControlUtil.setEditTextEnable(txtBARCODE, false);
        EditText txtBIN_ID = (EditText)view.findViewById(R.id.txtBIN_ID);
        ControlUtil.setEditTextEnable(txtBIN_ID, false);

        Button btnComplete = (Button)view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);
        Button btnUndo = (Button)view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);
        Button btnDetail = (Button)view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Passes the freshly inflated view because it is not yet attached to the activity, so a
        // lookup through getActivity().findViewById would not find the labels.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the bill so onCreate can restore it. This depends on HH7_MAS being Serializable.
        outState.putSerializable(KEY_BILL, this.bill);
    }

    /**
     * Forwards to the host only while attached, because onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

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

    @Override
    public void onClick(View v) {
        // Routes each click to its action by view id.
        int v_id = v.getId();
        if(v_id == R.id.btnBack) {
            back();
        } else if(v_id == R.id.btnFirst) {
            first();
        } else if(v_id == R.id.btnPrevious) {
            previous();
        } else if(v_id == R.id.btnNext) {
            next();
        } else if(v_id == R.id.btnLast) {
            last();
        } else if(v_id == R.id.btnComplete) {
            complete();
        } else if(v_id == R.id.btnUndo) {
            undo();
        } else if(v_id == R.id.btnDetail) {
            detail();
        }
    }

    private void back() {
        // Pops the top back-stack entry, returning to whichever screen added this one.
        android.app.FragmentManager fm = getActivity().getFragmentManager();
        fm.popBackStack();
    }

    /**
     * Each navigation method moves the bill's cursor and then refreshes the labels. Passing null
     * makes showInfo look the views up through the activity. Nothing happens when there is no
     * bill.
     */
    private void first() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }
    private void previous() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }
    private void next() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }
    private void last() {
        if(this.bill != null) {
            this.bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }
    /**
     * Opens the detail screen for the same bill object. Adding the transaction to the back stack
     * means Back returns here.
     */
    private void detail() {
        MlstockoutDetailFragment mlstockoutDetailFragment = MlstockoutDetailFragment.newInstance(this.epbApplication, this.bill);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.mlstockoutActivityRelativeLayout, mlstockoutDetailFragment, "detailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Refreshes the document-id and position labels. The labels are cleared first, so a null bill
     * leaves them blank. The position text is "index/size [iPICK_ITEM_TOTAL]". For example, if the
     * current line is the 3rd of 10 and 4 items are picked, it reads "3/10 [4]". If m_Line is not
     * in the list, indexOf returns -1 and the text starts with "0/".
     */
    private void showInfo(View rootview){
        TextView lblSrcDocId;
        TextView lblINDEX;
        if(rootview != null){
            lblSrcDocId = (TextView) rootview.findViewById(R.id.lblSRC_DOC_ID);
            lblINDEX = (TextView) rootview.findViewById(R.id.lblINDEX);
        } else {
            lblSrcDocId = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        lblSrcDocId.setText("");
        lblINDEX.setText("");
        if(this.bill != null){
            lblSrcDocId.setText(this.bill.sSRC_DOC_ID);
            lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1) + "/" + this.bill.m_Line_List.size()
                    + " [" + this.bill.iPICK_ITEM_TOTAL+ "]");
        }
    }

    /**
     * Scan handler. It finds the line, checks that the line may be scanned, shows its barcode and
     * bin, and starts ConfirmAsyncTask to mark the line on the server. Every failure shows a toast
     * and moves focus off the input.
     */
    private void findPLU(){
        EditText txtInput = null;
        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
            String sInput = txtInput.getText().toString().trim();
            // Blank or whitespace-only input is ignored silently.
            if ("".equals(sInput)) {
                return;
            }
            // The code after this reads bill.m_Line as the matched line, so it relies on
            // bill.findPLU moving the cursor when it returns true.
            if(!bill.findPLU(sInput)){
                String sMsg = getString(R.string.string_message_no_find_item);
                Toast.makeText(getActivity(), sMsg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextLostFocus(txtInput);
                return;
            }
            // Only a matched line whose sUOM_ID is exactly "B" goes on to confirmation. Any other
            // value stops here with a message.
            if(!"B".equals(this.bill.m_Line.sUOM_ID)){
                String sMsg = getString(R.string.string_item_statu_not_stock);
                Toast.makeText(getActivity(), sMsg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextLostFocus(txtInput);
                return;
            }
            EditText txtBARCODE = (EditText)getActivity().findViewById(R.id.txtBARCODE);
            txtBARCODE.setText(this.bill.m_Line.sPLU_ID);
            EditText txtBIN_ID = (EditText)getActivity().findViewById(R.id.txtBIN_ID);
            txtBIN_ID.setText(this.bill.m_Line.sBIN_ID);
            showInfo(null);
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the latest
            // scan updates the screen. A request already sent by the earlier task is not recalled
            // by this.
            if(this.confirmAsyncTask != null){
                this.confirmAsyncTask.cancel(true);
            }
            this.confirmAsyncTask = new ConfirmAsyncTask();
            this.confirmAsyncTask.execute();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Checks that the bill has lines and that all are marked, asks for confirmation, and then runs
     * CompleteAsyncTask. A second tap while running is set does nothing.
     */
    private void complete(){
        if(this.running){
            return;
        } else {
            this.running = true;
        }
        int nRec = this.bill.m_Line_List.size();
        String sTitle = getString(R.string.string_information);
        String sOk = getString(R.string.string_ok);
        // An empty line list cannot be completed. The info dialog is shown and the guard is
        // released at once.
        if(nRec<=0) {
            String sMsg = getString(R.string.string_message_no_item);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMsg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
            this.running = false;
            return;
        }
        // Every line must have sUOM equal to "C", the value ConfirmAsyncTask writes after a
        // successful scan. The first line without it stops the loop with a not-scanned message.
        for(int i = 0; i <nRec ; i ++){
            if(!"C".equals(this.bill.m_Line_List.get(i).sUOM)){
                String sMsg = getString(R.string.string_item_not_scan);
                new AlertDialog.Builder(getActivity())
                        .setTitle(sTitle)
                        .setMessage(sMsg)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                this.running = false;
                return;
            }
        }
        {
            String sMsg = getString(R.string.string_message_want_complete);
            String sYes = getString(R.string.string_yes);
            String sNo = getString(R.string.string_no);
                    new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMsg)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                        // The Yes path leaves running set. The task's finally block clears it
                        // after the server replies.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(completeAsyncTask != null){
                                completeAsyncTask.cancel(true);
                            }
                            completeAsyncTask = new CompleteAsyncTask(bill);
                            completeAsyncTask.execute();
                        }
                    })
                    .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            running = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            running = false;
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Captures the bill at construction, so the request uses the bill that was confirmed even if
     * the field is later replaced.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(final HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String urlString = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("type", "COMPLETE_ML_STOCKOUT");
                jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", jsonObjectData);
                String stringParam = jsonObject.toString();
                String response = HttpClient.invoke(urlString, stringParam);
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonResponse = new JSONObject(response);
                    String status   = EpbFunction.getString(jsonResponse.getString("status"));
                    String message  = EpbFunction.getString(jsonResponse.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the progress dialog is already showing
            // while the network call runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final String sTitle = getString(R.string.string_information);
                String sOk = getString(R.string.string_ok);
                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                // Any status other than "S" counts as failure. The server's message is shown, and
                // pressing OK puts focus back on the input.
                if(!"S".equals(result.status)){
                    String sMsg = result.message;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMsg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                } else {
                    // A success reply must carry a "data" object, because getJSONObject throws
                    // without one and control goes to the catch. "docId" is optional. When it is
                    // present and non-empty, the message becomes the success text, then a comma,
                    // the doc-id label, a colon and the id.
                    JSONObject jsonData = ((JSONObject) result.object).getJSONObject("data");
                    String sDoc_ID = jsonData.optString("docId", "");
                    String sMsg = getString(R.string.string_success);
                    if (sDoc_ID != null && !"".equals(sDoc_ID)) {
                        sMsg += "," + getString(R.string.string_doc_id) + ":" + sDoc_ID;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMsg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Leaves the screen only after the user acknowledges the
                                    // success dialog.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }
            } catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Runs after either branch or an exception, so the guard is always released once a
                // reply has been handled.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Same guard as complete(), but with no check on the lines: any bill can be offered for undo.
     */
    private void undo(){
        if(this.running){
            return;
        } else {
            this.running = true;
        }
        String sMsg = getString(R.string.string_message_want_undo);
        String sTitle = getString(R.string.string_information);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);
                new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(undoAsyncTask != null){
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Posts to the same "completeHH7" endpoint as CompleteAsyncTask but with type "UNDO_HH7MAS",
     * and it also sends the bill's hhType. Errors are turned into status "F" results in the same
     * way.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(final HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String urlString = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("type", "UNDO_HH7MAS");
                jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
                jsonObjectData.put("hhType", hh7MasBill.sHH_TYPE);
                jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", jsonObjectData);
                String stringParam = jsonObject.toString();
                String response = HttpClient.invoke(urlString, stringParam);
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonResponse = new JSONObject(response);
                    String status   = EpbFunction.getString(jsonResponse.getString("status"));
                    String message  = EpbFunction.getString(jsonResponse.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                // On failure the message is toasted and the labels are refreshed. On success the
                // screen is popped right away after a toast, with no acknowledgement dialog as
                // Complete has.
                if(!"S".equals(result.status)){
                    Toast.makeText(getActivity(),result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String sMsg = getString(R.string.string_success);
                    Toast.makeText(getActivity(),sMsg, Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch(Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Marks the current line as scanned. bill.m_Line is read when the request is built and again
     * in onPostExecute, so each read uses whichever line is current at that moment.
     */
    private class ConfirmAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private ConfirmAsyncTask() {
            super();
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Sends an SQL UPDATE to the base URL plus "execute". It sets UOM to 'C' on
                // HH7_LINE for the row whose REC_KEY is the line's sREC_KEY. Responses are mapped
                // to results as in the other tasks.
                String urlString = epbApplication.m_epbSetting.m_url + "execute";
                String strSql = "update HH7_LINE set UOM =  'C' where REC_KEY = " + bill.m_Line.sREC_KEY;
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", strSql);
                jsonObject.put("data", jsonObjectData);
                String stringParam = jsonObject.toString();
                String response = HttpClient.invoke(urlString, stringParam);
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonResponse = new JSONObject(response);
                    String status   = EpbFunction.getString(jsonResponse.getString("status"));
                    String message  = EpbFunction.getString(jsonResponse.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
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
        protected void onPostExecute(final EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Mirrors the server change in the local line so complete()'s all-scanned check
                // passes without reloading the bill. The input is cleared for the next scan.
                if ("S".equals(result.status)) {
                    bill.m_Line.sUOM = "C";
                    showInfo(null);
                    txtInput.setText("");
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if(txtInput != null){
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Unlike the other tasks, this one never touches running, so a scan in progress
                // does not block Complete or Undo.
                setEnablement(true);
            }
        }
    }

    /**
     * Replaces the content of the invtrn2ActivityRelativeLayout container with a StringFragment
     * showing sMsg. The transaction is added to the back stack, so Back returns to this screen.
     */
    private void showString(String sMsg) {
        StringFragment stringFragment = StringFragment.newInstance(this.epbApplication, sMsg);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.invtrn2ActivityRelativeLayout, stringFragment, "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setEnablement(final boolean enabled) {};

    /**
     * Callback the host activity must provide. onButtonPressed passes a Uri through it while the
     * fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
