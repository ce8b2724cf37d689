/*
 * Finishes a handheld sales document: it shows the customer and reference of a working copy of the
 * bill, lets the user choose a customer from a lookup list, and sends the copy to the server as a
 * pick, a transfer or a save. newInstance builds the working copy from the source bill and stores
 * both bills in the arguments, and onCreate reads them back, so a re-created fragment has the same
 * state. A button click goes through complete, which checks the source bill and asks for
 * confirmation. complete_yes then copies the on-screen values into the copy and starts
 * CompleteAsyncTask. After a successful save the edited fields are copied back onto the source
 * bill, while pick and transfer leave the screen and notify the target fragment through
 * BackInterface.
 */
package com.bririren.epb_handheld.sales;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesPosFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Holds the latest customer lookup, so that starting a new lookup can cancel the previous one
     * first.
     */
    private FindAsyncTask findCustAsyncTask = null;
    /**
     * Holds the latest completion request; complete_yes cancels it before starting another.
     */
    private CompleteAsyncTask completeAsyncTask = null;

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Set only by newInstance and never put into the arguments, so a re-created fragment keeps the
     * empty default.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private HH_SALE_MAS srcBill;/* SrcBill是源首, DestBill是目标首 */
    /**
     * Built by HH_SALE_MAS.cloneHead from srcBill; all edits on this screen go here, and srcBill
     * is updated only after a successful save.
     */
    private HH_SALE_MAS destBill;
    /**
     * The target fragment, cast to BackInterface; onCreate reads it again from getTargetFragment.
     */
    private BackInterface backInterface;
    /**
     * Supplies the server base URL and the signed-in user's id and organisation id.
     */
    private EpbApplication epbApplication;

    /**
     * The framework needs an empty public constructor to re-create the fragment; its state comes
     * from the arguments Bundle.
     */
    public SalesPosFragment() {
    }

    /**
     * Called by the lookup list when a row is picked. Only "CUST" results are applied, and they
     * change only destBill; the text fields show them when onCreateView runs again after the
     * lookup screen is popped.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        if ("CUST".equals(type)) {
            destBill.sCUST_ID = id;
            destBill.sCUST_NAME = name;
        }
    }

    /**
     * backInterface must be a Fragment, because the cast in setTargetFragment throws
     * ClassCastException otherwise. APP_CODE, SRC_BILL and DEST_BILL go into the arguments for
     * onCreate to restore, while epbApplication is fetched again from the activity.
     */
    public static SalesPosFragment newInstance(String sAPP_CODE, String sHH_TYPE, BackInterface backInterface, EpbApplication epbApplication, HH_SALE_MAS srcBill) {
        SalesPosFragment fragment = new SalesPosFragment();
        Bundle args = new Bundle();
        // The Bundle is attached before it is filled; it is the same object, so the later puts
        // still reach the fragment.
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) backInterface, 0);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.backInterface = backInterface;
        fragment.srcBill = srcBill;
        // The copy is made once here and shared by reference through the DEST_BILL argument.
        fragment.destBill = HH_SALE_MAS.cloneHead(srcBill);
        args.putString("APP_CODE", sAPP_CODE);
        args.putSerializable("SRC_BILL", srcBill);
        args.putSerializable("DEST_BILL", fragment.destBill);
        fragment.epbApplication = epbApplication;
        return fragment;
    }

    /**
     * Overwrites the fields set by newInstance with values from the arguments and the target
     * fragment, so a fresh instance and a re-created one end up with the same state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        backInterface = (BackInterface) getTargetFragment();
        sAPP_CODE = getArguments().getString("APP_CODE");
        srcBill = (HH_SALE_MAS) getArguments().getSerializable("SRC_BILL");
        destBill = (HH_SALE_MAS) getArguments().getSerializable("DEST_BILL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.sales_fragment_pos, container, false);

        final EditText txtCUST_ID = (EditText) view.findViewById(R.id.txtCUST_ID);
        // Customer id and name cannot be typed; they change only through the lookup list or
        // FindAsyncTask.
        ControlUtil.setEditTextEnable(txtCUST_ID, false);
        // The text is set through post, so it is applied from the UI thread's message queue after
        // onCreateView has returned.
        txtCUST_ID.post(new Runnable() {
            @Override
            public void run() {
                txtCUST_ID.setText(destBill.sCUST_ID);
            }
        });
        final EditText txtCUST_NAME = (EditText) view.findViewById(R.id.txtCUST_NAME);
        ControlUtil.setEditTextEnable(txtCUST_NAME, false);
        txtCUST_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtCUST_NAME.setText(destBill.sCUST_NAME);
            }
        });
        final Button btnCUST = (Button) view.findViewById(R.id.btnCUST);
        btnCUST.setOnClickListener(this);

        final EditText txtREF1 = (EditText) view.findViewById(R.id.txtREF1);
        txtREF1.setSelectAllOnFocus(true);
        // Writes the typed reference into destBill when focus leaves the field, so destBill holds
        // it even before complete_yes reads the screen.
        txtREF1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sREF1 = txtREF1.getText().toString();
                }
            }
        });
        txtREF1.post(new Runnable() {
            @Override
            public void run() {
                txtREF1.setText(destBill.sREF1);
            }
        });

        Button btnPick = (Button) view.findViewById(R.id.btnPick);
        btnPick.setOnClickListener(this);
        Button btnTrfr = (Button) view.findViewById(R.id.btnTrfr);
        btnTrfr.setOnClickListener(this);
        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCUST) {
            // The lookup list replaces this screen in the activity's container and is added to the
            // back stack, so going back from it rebuilds this view from destBill.
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "CUST", "CUST", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.salesActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (id == R.id.btnPick) {
            // The type codes PICK2, TRFR2 and SAVE1 are sent to the server as TYPE and also choose
            // the status set in complete_yes.
            complete("PICK2");
        } else if (id == R.id.btnTrfr) {
            complete("TRFR2");
        } else if (id == R.id.btnSave) {
            complete("SAVE1");
        } else if (id == R.id.btnBack) {
            back();
        }
    }

    /**
     * Leaves the screen by popping the latest back-stack entry of the activity's fragment manager.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Both checks use srcBill, not destBill: the bill must have status "A" and at least one line.
     * Any type other than PICK2 or TRFR2 gets the save wording, which replaces the message taken
     * from the resource.
     */
    private void complete(final String type) {
        if (!"A".equals(srcBill.sSTATUS)) {
            MessageUtil.showInfoMessage(getActivity(), "This document is not active");
            return;
        }

        if (srcBill.m_Line_List.size() <= 0) {
            MessageUtil.showInfoMessage(getActivity(), "No item");
            return;
        }

        String title = getString(R.string.string_information);
        String ok = getString(R.string.string_ok);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        String message = getString(R.string.string_message_want_complete);
        if ("PICK2".equals(type)) {
            message = "Do you want to pick it?";
        } else if ("TRFR2".equals(type)) {
            message = "Do you want to transfer it?";
        } else {
            message = "Do you want to save it?";
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    // Only Yes goes on to the request; No just dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        complete_yes(type);
                    }//end onClick
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Reads the three fields from the activity by id and copies them into destBill, so whatever
     * the screen shows is what gets sent. PICK2 sets status "D" and TRFR2 sets "B", each with its
     * display name, while SAVE1 leaves destBill's status as it was.
     */
    private void complete_yes(final String type) {

        final EditText txtCUST_ID = (EditText) getActivity().findViewById(R.id.txtCUST_ID);
        final EditText txtCUST_NAME = (EditText) getActivity().findViewById(R.id.txtCUST_NAME);
        final EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);

        destBill.sCUST_ID = txtCUST_ID.getText().toString();
        destBill.sCUST_NAME = txtCUST_NAME.getText().toString();
        destBill.sREF1 = txtREF1.getText().toString();

        if ("PICK2".equals(type)) {
            destBill.sSTATUS = "D";
            destBill.sSTATUS_NAME = HH_SALE_MAS.getStatusName(destBill.sSTATUS);
        } else if ("TRFR2".equals(type)) {
            destBill.sSTATUS = "B";
            destBill.sSTATUS_NAME = HH_SALE_MAS.getStatusName(destBill.sSTATUS);
        }

        // Cancels a request still in flight, so at most one completion task is kept in this field.
        if (completeAsyncTask != null) {
            completeAsyncTask.cancel(true);
        }
        completeAsyncTask = new CompleteAsyncTask(type, destBill);
        completeAsyncTask.execute();
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, otherwise attaching throws a
     * RuntimeException.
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
     * Cancels any earlier lookup and starts a new one for the given customer id.
     */
    private void findCustName(String custId) {
        if (findCustAsyncTask != null) {
            findCustAsyncTask.cancel(true);
        }
        findCustAsyncTask = new FindAsyncTask(custId, "CUST");
        findCustAsyncTask.execute();
    }

    private void setEnablement(boolean enablement) {
    }

    /**
     * Returning true for the Done action marks it as handled, so the default editor handling does
     * not run; every other action returns false and passes through.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        return false;
    }

    /**
     * Looks up a customer name by running a query through the server's getData endpoint on a
     * background thread. The result is handed to onPostExecute on the UI thread as an
     * EpbReturnObject.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;
                if ("CUST".equals(type)) {
                    // Single quotes in the organisation id and the customer id are doubled so they
                    // stay inside the SQL string literals, for example O'Brien becomes O''Brien.
                    // Only active customers ('A') of the user's organisation match.
                    sql = "select NAME from CUSTOMER where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") +
                        "' and STATUS_FLG = 'A' and CUST_ID = '" + value.replaceAll("'", "''") + "'";
                }
                JSONObject outerData = new JSONObject();
                JSONObject message = new JSONObject();
                message.put("sql", sql);
                outerData.put("data", message);
                String jsonStr = HttpClient.invoke(url, outerData.toString());
                JSONObject jsonObj = new JSONObject(jsonStr);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String respMessage = EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = status;
                ro.message = respMessage;
                ro.object = jsonObj;
                return ro;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * The progress dialog is closed first, and nothing else runs if the fragment is no longer
         * attached, because getActivity then returns null.
         */
        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final Context context = getActivity();
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("CUST".equals(type)) {
                    final EditText txtCUST_ID = (EditText) getActivity().findViewById(R.id.txtCUST_ID);
                    if ("S".equals(ro.status)) {
                        JSONObject jsonObj = (JSONObject) ro.object;
                        JSONObject data = jsonObj.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("item");
                        // The first row wins; if it has no NAME an empty string is used. The id
                        // that was searched for becomes destBill's customer id, and focus moves on
                        // to the reference field.
                        if (jsonArray.length() >= 1) {
                            String name = jsonArray.getJSONObject(0).optString("NAME", "");
                            EditText txtCUST_NAME = (EditText) getActivity().findViewById(R.id.txtCUST_NAME);
                            txtCUST_NAME.setText(name);
                            destBill.sCUST_ID = value;
                            destBill.sCUST_NAME = name;
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtREF1));
                        } else {
                            // With no matching row the user is told, and pressing OK sends focus
                            // back to the customer id field.
                            final String title = getString(R.string.string_information);
                            String ok = getString(R.string.string_ok);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage("Can not find this Cust Id")
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtCUST_ID);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    } else {
                        // A status other than "S" shows the server's message, and pressing OK puts
                        // focus back on the id field.
                        final String title = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(ro.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtCUST_ID);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs after every outcome, including the early return and any exception.
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the whole bill to the completeHHSALES endpoint. The body has the form
     * {"data":{"TYPE":…,"APP_CODE":…,"USER_ID":…,"bill":…}}, where bill comes from
     * HH_SALE_MAS.getBillJson.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String type;
        private final HH_SALE_MAS salesBill;
        private CompleteAsyncTask(String type, HH_SALE_MAS salesBill) {
            this.type = type;
            this.salesBill = salesBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHHSALES";
                JSONObject jsonObj = new JSONObject();
                JSONObject jsonObj_0 = new JSONObject();
                JSONObject jsonObj_bill = new JSONObject();
                HH_SALE_MAS bill = salesBill;
                jsonObj_0.put("TYPE", type);
                jsonObj_0.put("APP_CODE", sAPP_CODE);
                jsonObj_0.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObj_bill = HH_SALE_MAS.getBillJson(bill);
                jsonObj_0.put("bill", jsonObj_bill);
                jsonObj.put("data", jsonObj_0);
                String jsonStr = HttpClient.invoke(url, jsonObj.toString());
                // A null or empty reply is treated as a network failure, status "F", with the
                // no-return message from the resources.
                if (jsonStr != null && !"".equals(jsonStr)) {
                    jsonObj = new JSONObject(jsonStr);
                    String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = status;
                    ro.message = message;
                    ro.object = jsonObj;
                    return ro;
                } else {
                    EpbReturnObject ro = new EpbReturnObject();
                    ro.status = "F";
                    ro.message = getString(R.string.string_message_no_return_network);
                    return ro;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject ro = new EpbReturnObject();
                ro.status = "F";
                ro.message = message;
                return ro;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ro) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The result is dropped if the fragment has been detached while the request ran.
                if (getActivity() == null) {
                    return;
                }
                // On success the user must press OK before anything changes. Any status other than
                // "S" only shows the server's message and leaves both bills as they are.
                if ("S".equals(ro.status)) {
                    JSONObject jsonObj = (JSONObject) ro.object;
                    String success = getString(R.string.string_success);
                    String title = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(success)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After a save the screen stays open, and the edited customer
                                    // and reference become the source bill's values. Pick and
                                    // transfer instead notify the target fragment and pop this
                                    // screen.
                                    if ("SAVE1".equals(type)) {
                                        srcBill.sCUST_ID = destBill.sCUST_ID;
                                        srcBill.sCUST_NAME = destBill.sCUST_NAME;
                                        srcBill.sREF1 = destBill.sREF1;
                                    } else {
                                        if (backInterface != null) {
                                            backInterface.onBack();
                                        }
                                        back();/* 关闭保存后的关闭窗口 */
                                        if (backInterface != null) {
                                            backInterface.onBack();
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                } else {
                    MessageUtil.showInfoMessage(getActivity(), ro.message);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }

        }
    }

    /**
     * Must be implemented by the host activity; onAttach checks for it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
