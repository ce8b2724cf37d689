/*
 * Shows the action menu for one HH7_MAS bill and carries out each action either on the device or
 * through a background request to the server whose base URL comes from the application settings.
 * Button clicks lead to startPack, complete, undo, back, boxInfo or sourceInfo. Each network
 * action wraps a JSON body under "data", posts it with HttpClient on a worker thread and turns the
 * reply into an EpbReturnObject, where status "S" means success. While a request runs, a progress
 * dialog is shown and three buttons are disabled until onPostExecute finishes. A result then
 * pushes a new fragment onto the back stack, pops this one, or shows a toast or dialog.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the InvoutrsjBeginPackInterface handed to the edit fragment, so that fragment can
 * call back into this menu through onBeginPackResult.
 */
public class InvoutrsjFunctionFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, InvoutrsjBeginPackInterface {

    /**
     * The bill every action works on. Its sREC_KEY is the key sent to the server, and complete and
     * undo also send its sAPP_CODE.
     */
    private HH7_MAS bill;
    private EpbApplication epbApplication;
    /**
     * There is one reference per task kind. Starting the same action again cancels the previous
     * instance with cancel(true) before a new one is created. A cancelled AsyncTask does not run
     * its onPostExecute.
     */
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private BoxinfoAsyncTask boxinfoAsyncTask = null;
    private GetSourceMasTask getSourceMasTask = null;

    /**
     * Sets both fields directly so the fragment is usable at once. The bill is also stored in the
     * arguments under "BILL" so that onCreate can restore it after the system recreates the
     * fragment through its no-arg constructor, which leaves both fields null.
     */
    public static InvoutrsjFunctionFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        InvoutrsjFunctionFragment invoutrsjFunctionFragment = new InvoutrsjFunctionFragment();
        invoutrsjFunctionFragment.epbApplication = epbApplication;
        invoutrsjFunctionFragment.bill = bill;
        Bundle args = new Bundle();
        args.putSerializable("BILL", bill);
        invoutrsjFunctionFragment.setArguments(args);
        return invoutrsjFunctionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read again from the activity and the arguments because the fields set in
        // newInstance do not survive recreation.
        epbApplication = (EpbApplication) getActivity().getApplication();
        bill = (HH7_MAS) getArguments().getSerializable("BILL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) this.getActivity().getApplication();
        // attachToRoot is false because the container adds the returned view itself.
        View view = inflater.inflate(R.layout.invoutrsj_fragment_function, container, false);
        ((Button) view.findViewById(R.id.btnStartPack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBoxInfo)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnSourceInfo)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The button ids are distinct, so at most one branch runs even though the first two checks
        // are separate ifs and not part of the else-if chain.
        int id = view.getId();
        if (id == R.id.btnStartPack) {
            this.startPack();
        }
        if (id == R.id.btnComplete) {
            this.complete();
        }
        if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnBack) {
            this.back();
        } else if (id == R.id.btnBoxInfo) {
            this.boxInfo();
        } else if (id == R.id.btnSourceInfo) {
            this.sourceInfo();
        }
    }

    // Consumes the "done" IME action only
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Reached when the edit fragment opened from startPack calls back through the interface it was
     * given. It reopens the pack dialog the same way the start button does.
     */
    @Override
    public void onBeginPackResult() {
        this.startPack();
    }

    /**
     * Opens InvoutrsjDialogBox for the current bill. On OK, the bill the dialog returns, which may
     * differ from the field, is passed to a new InvoutrsjEditFragment together with this fragment
     * as its callback.
     */
    private void startPack() {
        InvoutrsjDialogBox dialogBox = new InvoutrsjDialogBox(getActivity(), epbApplication, bill);
        // Captured in a local because inside the anonymous listener "this" would refer to the
        // listener, not the fragment.
        final InvoutrsjBeginPackInterface invoutrsjBeginPackInterface = this;
        dialogBox.setOkOnclickListener(new InvoutrsjDialogBox.OkOnclickListener() {
            public void onClick(HH7_MAS bill2) {
                // The dialog is dismissed before the transaction so it does not stay on top of the
                // edit fragment.
                dialogBox.dismiss();
                Fragment fragment = InvoutrsjEditFragment.newInstance(epbApplication, bill2, invoutrsjBeginPackInterface);
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // replace plus addToBackStack lets the back key, or a later popBackStack, return
                // to this menu.
                fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, fragment, "editFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        dialogBox.setBackOnclickListener(new InvoutrsjDialogBox.BackOnclickListener() {
            public void onClick() {
                dialogBox.dismiss();
            }
        });
        dialogBox.show();
    }

    private void back() {
        // Pops the top back-stack entry, returning to the screen that pushed this menu.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Looks the buttons up through the activity, not this fragment's own view. Only start,
     * complete and back are toggled, so undo, box info and source info stay clickable while a
     * request runs.
     */
    private void setEnablement(boolean enablement) {
        ((Button) this.getActivity().findViewById(R.id.btnStartPack)).setEnabled(enablement);
        ((Button) this.getActivity().findViewById(R.id.btnComplete)).setEnabled(enablement);
        ((Button) this.getActivity().findViewById(R.id.btnBack)).setEnabled(enablement);
    }

    private void complete() {
        // The input field is found through the activity and is only used to move focus back to it
        // after the user answers No.
        final EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
        String STRING_INFORMATION = this.getString(R.string.string_information);
        String STRING_MESSAGE_WANT_COMPLETE = this.getString(R.string.string_message_want_complete);
        String STRING_YES = this.getString(R.string.string_yes);
        String STRING_NO = this.getString(R.string.string_no);
        // The dialog cannot be cancelled, so the user must answer Yes or No.
        new AlertDialog.Builder(this.getActivity())
                .setCancelable(false)
                .setTitle(STRING_INFORMATION)
                .setMessage(STRING_MESSAGE_WANT_COMPLETE)
                .setIcon(R.drawable.question)
                .setPositiveButton(STRING_YES, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A complete request still running is cancelled so that only the newest
                        // one reports its result.
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        // The task captures the bill held at the moment Yes is pressed.
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(STRING_NO, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Answering No returns focus to the input field. The undo dialog's No does
                        // not do this.
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                })
                .create()
                .show();
    }

    private void undo() {
        final EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
        String STRING_INFORMATION = this.getString(R.string.string_information);
        String STRING_MESSAGE_WANT_UNDO = this.getString(R.string.string_message_want_undo);
        String STRING_YES = this.getString(R.string.string_yes);
        String STRING_NO = this.getString(R.string.string_no);
        // Same confirmation pattern as complete, but it starts UndoAsyncTask and its No button
        // only dismisses the dialog.
        new AlertDialog.Builder(this.getActivity())
                .setCancelable(false)
                .setTitle(STRING_INFORMATION)
                .setMessage(STRING_MESSAGE_WANT_UNDO)
                .setIcon(R.drawable.question)
                .setPositiveButton(STRING_YES, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(STRING_NO, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Replaces any running box query with a new one for the current bill's key.
     */
    private void boxInfo() {
        if (boxinfoAsyncTask != null) {
            boxinfoAsyncTask.cancel(true);
        }
        boxinfoAsyncTask = new BoxinfoAsyncTask(bill.sREC_KEY);
        boxinfoAsyncTask.execute();
    }

    /**
     * Replaces any running source query with a new one for the current bill's key.
     */
    private void sourceInfo() {
        if (getSourceMasTask != null) {
            getSourceMasTask.cancel(true);
        }
        getSourceMasTask = new GetSourceMasTask(bill.sREC_KEY);
        getSourceMasTask.execute();
    }

    /**
     * Fetches the HH7_MAS rows whose REC_KEY_REF equals the given key through the generic getData
     * endpoint and shows them in a list fragment.
     */
    private class BoxinfoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private BoxinfoAsyncTask(String REC_KEY) {
            super();
            this.sREC_KEY = REC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes in the key are doubled so it stays inside the SQL literal. For
                // example, a key 12'3 becomes '12''3'. DOC_DATE comes back as text in YYYY-MM-DD
                // form, and rows are ordered by REC_KEY.
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,STORE_NAME1 from HH7_MAS where REC_KEY_REF = '" + this.sREC_KEY.replace("'", "''") + "' order by REC_KEY";
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                jsonParam.put("data", data);
                // A null or empty reply is treated as no network answer and mapped to status "F"
                // with a localized message.
                String json = HttpClient.invoke(url, jsonParam.toString());
                if (json != null && !"".equals(json)) {
                    jsonParam = new JSONObject(json);
                    // getString throws if "status" or "message" is missing. The catch below turns
                    // that into a failure result.
                    String status = EpbFunction.getString(jsonParam.getString("status"));
                    String message = EpbFunction.getString(jsonParam.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonParam;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                Log.e(this.getClass().getName(), "error loading data", throwable);
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The user may have left while the request ran. The method then stops after
                // closing the progress dialog, and the guarded finally also skips re-enabling the
                // buttons.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("S".equals(returnObject.status)) {
                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    // Expects the rows under data.item. A missing key throws and ends in the
                    // catch, which shows the exception message as a toast.
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("item");
                    if (jsonArray.length() >= 1) {
                        JSONArray items = ((JSONObject) returnObject.object).getJSONObject("data").getJSONArray("item");
                        List<HH7_MAS> bills = new ArrayList<>();
                        for (int i = 0, icount = items.length(); i < icount; i++) {
                            JSONObject item = items.getJSONObject(i);
                            HH7_MAS bill = new HH7_MAS();
                            // Fields absent from a row become empty strings, not null.
                            bill.sREC_KEY = item.optString("REC_KEY", "");
                            bill.sDOC_ID = item.optString("DOC_ID", "");
                            bill.sDOC_DATE = item.optString("DOC_DATE", "");
                            bill.sSTORE_NAME1 = item.optString("STORE_NAME1", "");
                            bills.add(bill);
                        }
                        // The box list replaces this menu on the back stack, so back returns here.
                        Fragment fragment = InvoutrsjBoxsFragment.newInstance(epbApplication, bills);
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, fragment, "queryListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        // With zero rows the user stays on this menu and sees a fixed toast.
                        Toast.makeText(getActivity(), "没有箱子", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Guarded because setEnablement dereferences the activity.
                if (getActivity() != null) {
                    setEnablement(true);
                }
            }
        }

    }

    /**
     * Asks the server to undo the bill through the completeHH7 endpoint. It differs from
     * CompleteAsyncTask only in the type value and in how the result is presented.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            super();
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                // The charset comes from the application and userId from the logged-in user held
                // in the application.
                data.put("charset", epbApplication.charset);
                data.put("type", "UNDO_HH7INVOUTRSJ");
                data.put("recKey", this.hh7MasBill.sREC_KEY);
                data.put("appCode", this.hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonParam.put("data", data);
                String json = HttpClient.invoke(url, jsonParam.toString());
                if (json != null && !"".equals(json)) {
                    jsonParam = new JSONObject(json);
                    String status = EpbFunction.getString(jsonParam.getString("status"));
                    String message = EpbFunction.getString(jsonParam.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonParam;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            // Declared outside the try so the catch can still return focus to it if the lookup
            // succeeded before the failure.
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(returnObject.status)) {
                    String STRING_SUCCESS = getString(R.string.string_success);
                    Toast.makeText(getActivity(), STRING_SUCCESS, Toast.LENGTH_LONG).show();
                    // On success this menu is popped off the back stack right after the toast.
                    getActivity().getFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    // On failure the server message is shown and the user stays here with focus in
                    // the input field.
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }

    }

    /**
     * Asks the server to complete the bill through completeHH7 with type COMPLETE_HH7INVOUTRSJ,
     * then reports the outcome in a dialog that must be confirmed.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            super();
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("type", "COMPLETE_HH7INVOUTRSJ");
                data.put("recKey", this.hh7MasBill.sREC_KEY);
                data.put("appCode", this.hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonParam.put("data", data);
                String json = HttpClient.invoke(url, jsonParam.toString());
                if (json != null && !"".equals(json)) {
                    jsonParam = new JSONObject(json);
                    String status = EpbFunction.getString(jsonParam.getString("status"));
                    String message = EpbFunction.getString(jsonParam.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonParam;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                String STRING_INFORMATION = getString(R.string.string_information);
                final String STRING_OK = getString(R.string.string_ok);
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(returnObject.status)) {
                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    // docId is optional in the reply. If present, it is appended to the success
                    // text. For example, docId "A001" gives the success_doc_id string followed by
                    // A001, while an absent or empty docId gives the plain success string.
                    String docId = jsonObject.getJSONObject("data").optString("docId", "");
                    String resultMessage;
                    if (docId != null && !"".equals(docId)) {
                        resultMessage = getString(R.string.string_message_success_doc_id) + docId;
                    } else {
                        resultMessage = getString(R.string.string_success);
                    }
                    // The menu is popped only when OK is pressed, so the user sees the document id
                    // before leaving.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(STRING_INFORMATION)
                            .setMessage(resultMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(STRING_OK, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                } else {
                    // On failure the server message is shown, and OK only returns focus to the
                    // input field, keeping this menu open.
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(STRING_INFORMATION)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(STRING_OK, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // The activity is used here without a null check, unlike in the box query.
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Loads the full source bill for the key from the getHH7 endpoint and opens it in
     * InvoutrsjSourceDetailFragment.
     */
    private class GetSourceMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private GetSourceMasTask(String REC_KEY) {
            super();
            this.sREC_KEY = REC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                String url = epbApplication.m_epbSetting.m_url + "getHH7";
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                // The key travels as a JSON field, not inside SQL text, so no quote doubling is
                // done here.
                data.put("REC_KEY", sREC_KEY);
                jsonParam.put("data", data);
                String json = HttpClient.invoke(url, jsonParam.toString());
                if (json != null && (!"".equals(json))) {
                    jsonParam = new JSONObject(json);
                    String status = EpbFunction.getString(jsonParam.getString("status"));
                    String message = EpbFunction.getString(jsonParam.getString("message"));
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonParam;
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ("S".equals(returnObject.status)) {
                    JSONObject jsonObject = (JSONObject) returnObject.object;
                    // Expects the bill object under data.bill. HH7_MAS.getBill builds the entity
                    // from it, and any missing key ends in the catch.
                    jsonObject = jsonObject.getJSONObject("data").getJSONObject("bill");
                    // This local shadows the field, so the menu's own bill is left unchanged.
                    HH7_MAS bill = HH7_MAS.getBill(jsonObject);
                    Fragment fragment = InvoutrsjSourceDetailFragment.newInstance(epbApplication, bill);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Pushed onto the back stack like the other detail screens, so back returns to
                    // this menu.
                    fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, fragment, "invoutrsjSourceDetailFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

    }

}
