/*
 * Runs the action menu for one sales bill (HH_SALE_MAS): re-pricing by one of three price types,
 * cancelling, transferring to another user, emailing a summary, and going back. Every server
 * action except email first requires the bill's status to be "A" and its line list to be
 * non-empty. Each action then runs an AsyncTask that posts JSON to a path appended to the
 * configured base URL. Pricing and transfer share CompleteAsyncTask; after its success dialog is
 * confirmed, GetMasTask reloads the bill by its rec key, passes it to the target SalesInterface
 * fragment and pops the back stack. Transfer opens a LovFragment first, and the chosen user comes
 * back through onLovComplete, while cancel sends the SQL built by the bill and finishes the cancel
 * locally on success.
 */
package com.bririren.epb_handheld.sales;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.haemail.HaEmailActivity;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import org.json.JSONObject;

public class SalesFunctionFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface{
    /**
     * One reference is kept per task type so that starting the same action again cancels the
     * running instance before a new one is created.
     */
    private CompleteAsyncTask completeAsyncTask = null;
    private GetMasTask getMasTask = null;
    private CancelAsyncTask cancelAsyncTask = null;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The bill every action reads and sends; GetMasTask replaces it with the copy reloaded from
     * the server.
     */
    private HH_SALE_MAS bill;
    private SalesInterface salesInterface;
    private EpbApplication epbApplication;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    public SalesFunctionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onLovComplete(String sLOV_ID, String sLOV_TYPE, String sTO_USER_ID, String sTO_USER_NAME, String sEXTRA_1, String sEXTRA_2, String sEXTRA_3) {
        // Only the "USER" list of values is acted on, and other types are ignored. The chosen user
        // is written into the bill before the task is built, because CompleteAsyncTask serializes
        // the whole bill with getBillJson, so the target user travels inside the "bill" payload
        // with TYPE "TRANSFER".
        if("USER".equals(sLOV_TYPE)){
            bill.sTO_USER_ID = sTO_USER_ID;
            bill.sTO_USER_NAME = sTO_USER_NAME;

            if(completeAsyncTask!=null){completeAsyncTask.cancel(true);}
            completeAsyncTask = new CompleteAsyncTask("TRANSFER", bill);
            completeAsyncTask.execute();
        }
    }
    /**
     * The salesInterface argument must itself be a Fragment, because it becomes the target
     * fragment and a non-Fragment implementation fails the cast with ClassCastException. App code
     * and bill go into the arguments Bundle so onCreate can read them back after the fragment is
     * recreated. The direct field writes cover the time before onCreate runs; sHH_TYPE is held
     * only in the field.
     */
    public static SalesFunctionFragment newInstance(
            String sAPP_CODE
            , String sHH_TYPE
            , SalesInterface salesInterface
            , EpbApplication epbApplication
            , HH_SALE_MAS bill
    ) {
        SalesFunctionFragment fragment = new SalesFunctionFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) salesInterface, 0);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.salesInterface = salesInterface;
        fragment.bill = bill;
        fragment.epbApplication = epbApplication;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reloads the application, target and arguments, overwriting what newInstance
        // set, so the bill used from here on is whatever getSerializable returns.
        epbApplication = (EpbApplication) getActivity().getApplication();
        salesInterface = (SalesInterface) getTargetFragment();
        sAPP_CODE = getArguments().getString("APP_CODE");
        bill = (HH_SALE_MAS) getArguments().getSerializable("BILL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application is fetched again here, so epbApplication is set even on a path where
        // onCreate's value was not kept.
        epbApplication = (EpbApplication)getActivity().getApplication();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sales_fragment_function, container, false);
        Button btnRETAIL_PRICE = (Button) view.findViewById(R.id.btnRETAIL_PRICE);btnRETAIL_PRICE.setOnClickListener(this);
        Button btnPOS_MIN_PRICE = (Button) view.findViewById(R.id.btnPOS_MIN_PRICE);btnPOS_MIN_PRICE.setOnClickListener(this);
        Button btnLIST_PRICE = (Button) view.findViewById(R.id.btnLIST_PRICE);btnLIST_PRICE.setOnClickListener(this);
        Button btnCANCEL = (Button) view.findViewById(R.id.btnCANCEL);btnCANCEL.setOnClickListener(this);
        Button btnTRANSFER = (Button) view.findViewById(R.id.btnTRANSFER);btnTRANSFER.setOnClickListener(this);
        Button btnEMAIL = (Button) view.findViewById(R.id.btnEMAIL);btnEMAIL.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);btnBack.setOnClickListener(this);

        return view;
    }
    @Override
    public void onClick(View v) {
        // Each button id maps to one action. The three price buttons differ only in the type
        // string, which CompleteAsyncTask sends as TYPE.
        switch(v.getId()){
            case R.id.btnRETAIL_PRICE:
                price("RETAIL_PRICE");
                break;
            case R.id.btnPOS_MIN_PRICE:
                price("POS_MIN_PRICE");
                break;
            case R.id.btnLIST_PRICE:
                price("LIST_PRICE");
                break;
            case R.id.btnCANCEL:
                cancel();
                break;
            case R.id.btnTRANSFER:
                transfer();
                break;
            case R.id.btnEMAIL:
                email();
                break;
            case R.id.btnBack:
                back();
                break;
            default:

                break;
        }
    }
    private void price(String type){
        // Only status "A" passes, so a null status is also rejected, because "A".equals(null) is
        // false.
        if(!"A".equals(bill.sSTATUS)){
            MessageUtil.showInfoMessage(getActivity(), "This document is not active");
            return;
        }

        // A bill with zero lines is refused before any request, so the server never gets an empty
        // pricing call.
        if(bill.m_Line_List.size()<=0){
            MessageUtil.showInfoMessage(getActivity(), "No item");
            return;
        }

        // Cancelling the previous task stops its background work from being used, and a new task
        // is always created because an AsyncTask instance can execute only once.
        if(completeAsyncTask!=null){completeAsyncTask.cancel(true);}
        completeAsyncTask = new CompleteAsyncTask(type, bill);
        completeAsyncTask.execute();
    }

    private void cancel(){
        // Cancel uses the same two guards as pricing, so an inactive or empty bill never reaches
        // the confirmation dialog.
        if(!"A".equals(bill.sSTATUS)){
            MessageUtil.showInfoMessage(getActivity(), "This document is not active");
            return;
        }

        if(bill.m_Line_List.size()<=0){
            MessageUtil.showInfoMessage(getActivity(), "No item");
            return;
        }

        String string_infromation = getString(R.string.string_information);
        String string_ok = getString(R.string.string_ok);

        String string_yes = getString(R.string.string_yes);
        String string_no = getString(R.string.string_no);
        String string_message = "Do you want to cancel it?";

        // Only the Yes button goes on to cancel_yes, and No just dismisses the dialog, so nothing
        // is sent without explicit confirmation.
        new AlertDialog.Builder(getActivity())
                .setTitle(string_infromation)
                .setMessage(string_message)
                .setIcon(R.drawable.question)
                .setPositiveButton(string_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancel_yes();
                    }
                }).setNegativeButton(string_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Runs only after the user confirms. Any running cancel task is cancelled before a new one is
     * started.
     */
    private void cancel_yes(){
        if(cancelAsyncTask!=null){cancelAsyncTask.cancel(true);}
        cancelAsyncTask = new CancelAsyncTask(bill);
        cancelAsyncTask.execute();
    }

    private void transfer(){
        // Transfer uses the same guards, and the target user is chosen only after confirmation.
        if(!"A".equals(bill.sSTATUS)){
            MessageUtil.showInfoMessage(getActivity(), "This document is not active");
            return;
        }

        if(bill.m_Line_List.size()<=0){
            MessageUtil.showInfoMessage(getActivity(), "No item");
            return;
        }

        String string_infromation = getString(R.string.string_information);
        String string_ok = getString(R.string.string_ok);

        String string_yes = getString(R.string.string_yes);
        String string_no = getString(R.string.string_no);
        String string_message = "Do you want to transfer it?";

        // Yes leads to transfer_yes, which opens the user picker; nothing is sent to the server
        // until a user is picked in onLovComplete.
        new AlertDialog.Builder(getActivity())
                .setTitle(string_infromation)
                .setMessage(string_message)
                .setIcon(R.drawable.question)
                .setPositiveButton(string_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        transfer_yes();
                    }
                }).setNegativeButton(string_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void transfer_yes(){
        // This fragment is passed as the LovInterface, so the picked user comes back through
        // onLovComplete with LOV type "USER".
        LovFragment fragment = LovFragment.newInstance(this
                , epbApplication
                , "USER"
                , "USER"
                , ""
        );
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The picker replaces the sales activity's container and is put on the back stack, so
        // leaving it with Back returns to this menu without a transfer.
        fragmentTransaction.replace(R.id.salesActivityRelativeLayout, fragment, "lovFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void email(){
        //Get Bill message
        String message = "";
        // Builds a plain-text summary. For a bill with DOC_ID D1, three lines and TAR_DOC_ID T9,
        // the text is "ePalm No: D1", "Total Items: 3", "Doc Id: T9", each on its own line, then
        // "From:" and the current user name after a CRLF. The Doc Id line is left out only when
        // sTAR_DOC_ID is exactly "".
        message = "ePalm No: " + bill.sDOC_ID;
        message += "\nTotal Items: " + bill.m_Line_List.size();
        if(!"".equals(bill.sTAR_DOC_ID)){
            message += "\nDoc Id: " + bill.sTAR_DOC_ID;
        }
        message += "\r\nFrom: " + epbApplication.m_epbInfo.m_epbUser.userName;

        // Opens the email screen in "NEW" mode with empty recipients and subject, and only the
        // message pre-filled. No status or item guard applies, so any bill can be emailed.
        Intent intent = new Intent(getActivity().getBaseContext(), HaEmailActivity.class);
        intent.putExtra("HH_TYPE", "HAEMAIL");
        intent.putExtra("APP_CODE", "HAEMAIL");
        intent.putExtra("APP_NAME", "Email");
        intent.putExtra("OPERATE", "NEW");
        intent.putExtra("TO", "");
        intent.putExtra("CC", "");
        intent.putExtra("SUBJECT", "");
        intent.putExtra("MESSAGE", message);
        getActivity().startActivity(intent);
    }

    private void back(){
        // Pops the activity's back stack, returning to the fragment that was shown before this
        // menu.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener throws, so
        // every hosting activity must implement it.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Sends the bill to "completeHHSALES" as {"data":{"TYPE","APP_CODE","USER_ID","bill"}}. TYPE
     * is a price type or "TRANSFER".
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH_SALE_MAS salesBill;
        private final String type;
        /**
         * The bill is captured when the task is built, so the payload reflects the bill at launch,
         * including any transfer user written just before.
         */
        private CompleteAsyncTask(final String type, final HH_SALE_MAS salesBill) {
            this.type = type;
            this.salesBill = salesBill;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                String sUrl = epbApplication.m_epbSetting.m_url + "completeHHSALES";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("TYPE", type);
                jsonData.put("APP_CODE", sAPP_CODE);
                jsonData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("bill", HH_SALE_MAS.getBillJson(salesBill));
                jsonObject.put("data", jsonData);

                String json_data = jsonObject.toString();
                String return_data = HttpClient.invoke(sUrl, json_data);

                // A null or empty response is turned into a failure with the network message,
                // instead of being parsed.
                if(return_data==null||"".equals(return_data)){
                    epbReturnObject= new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                } else {

                    // The response must hold "status" and "message". getString throws
                    // JSONException if either is missing, and the catch below turns that into a
                    // failure.
                    JSONObject m_json = new JSONObject(return_data);

                    String status = EpbFunction.getString(m_json.getString("status"));
                    String message = EpbFunction.getString(m_json.getString("message"));

                    epbReturnObject= new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = m_json;
                }

            } catch (Throwable t) {
                String message = t.getMessage();
                epbReturnObject= new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed first thing in onPostExecute, on every
            // path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, no UI is touched and the
                // result is dropped, though the finally block still runs.
                if (getActivity() == null) {
                    return;
                }

                // Only status "S" counts as success. Any other status, including "F" from the
                // background step, shows the message text.
                if (!"S".equals(epbReturnObject.status)) {
                    MessageUtil.showInfoMessage(getActivity(), epbReturnObject.message);
                } else {
                    JSONObject m_json = (JSONObject)epbReturnObject.object;
                    String string_success = getString(R.string.string_success);
                    String string_infromation = getString(R.string.string_information);

                    // The bill is not updated until the user confirms the success dialog. Pressing
                    // OK starts GetMasTask with the current bill's rec key to fetch the server's
                    // version.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(string_infromation)
                            .setMessage(string_success)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if(getMasTask!=null){
                                        getMasTask.cancel(true);
                                    }
                                    getMasTask = new GetMasTask(bill.sREC_KEY);
                                    getMasTask.execute();
                                }
                            }).create().show();
                }
            } catch (Exception e) {
                // Exceptions raised while showing the result are reported in a Toast, after the
                // progress dialog is dismissed again.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return when the fragment is detached, so
                // the disable from onPreExecute is always undone.
                setEnablement(true);
            }
        }
    }
    /**
     * Called with false in each task's onPreExecute and with true in each onPostExecute finally
     * block.
     */
    private void setEnablement(boolean bEnabled){

    }

    /**
     * Sends the cancel statement to the generic "execute" endpoint as {"data":{"sql":...}}. The
     * SQL comes from startCancel on the bill field.
     */
    private class CancelAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH_SALE_MAS salesBill;

        private CancelAsyncTask(final HH_SALE_MAS salesBill) {
            this.salesBill = salesBill;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                String sUrl = epbApplication.m_epbSetting.m_url + "execute";
                String sSql = bill.startCancel();

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sSql);
                jsonObject.put("data", jsonData);

                String json_data = jsonObject.toString();
                String return_data = HttpClient.invoke(sUrl, json_data);

                // Uses the same response handling as CompleteAsyncTask: an empty reply or any
                // exception gives status "F".
                if(return_data==null||"".equals(return_data)){
                    epbReturnObject= new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                } else {

                    JSONObject m_json = new JSONObject(return_data);

                    String status = EpbFunction.getString(m_json.getString("status"));
                    String message = EpbFunction.getString(m_json.getString("message"));

                    epbReturnObject= new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = m_json;
                }

            } catch (Throwable t) {
                String message = t.getMessage();
                epbReturnObject= new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                // A failed cancel is reported in a Toast, and the bill is left as it is.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    // Only after the server reports "S" is completeCancel applied to the local
                    // bill. The menu then closes at once, with no confirmation dialog.
                    bill.completeCancel();
                    String string_success = getString(R.string.string_success);
                    Toast.makeText(getActivity(), string_success, Toast.LENGTH_LONG).show();
                    back();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes only the Done editor action and returns false for any other, so other actions
        // keep their default handling.
        return actionId == EditorInfo.IME_ACTION_DONE;
    }
    /**
     * Fetches one bill from "getHHSALES" by REC_KEY. It runs only from the OK button after a
     * successful CompleteAsyncTask.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;
        private GetMasTask(final String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            EpbReturnObject epbReturnObject = null;
            try {
                String sUrl = epbApplication.m_epbSetting.m_url + "getHHSALES";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("REC_KEY", sREC_KEY);

                jsonObject.put("data", jsonData);

                String json_data = jsonObject.toString();
                String return_data = HttpClient.invoke(sUrl, json_data);

                // Uses the same failure mapping as the other tasks: an empty reply or any
                // exception gives status "F" with a message.
                if(return_data==null||"".equals(return_data)){
                    epbReturnObject= new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                } else {

                    JSONObject m_json = new JSONObject(return_data);

                    String status = EpbFunction.getString(m_json.getString("status"));
                    String message = EpbFunction.getString(m_json.getString("message"));

                    epbReturnObject= new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = m_json;
                }

            } catch (Throwable t) {
                String message = t.getMessage();
                epbReturnObject= new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                // On failure the local bill is left unchanged and the menu stays open.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    JSONObject m_json = (JSONObject)epbReturnObject.object;
                    // The reloaded bill is expected under data.bill in the response. A missing key
                    // throws JSONException, which the catch shows as a Toast.
                    m_json = m_json.getJSONObject("data");
                    m_json = m_json.getJSONObject("bill");
                    // The field is replaced before the callback, so the target fragment and any
                    // later action in this menu work on the same reloaded bill.
                    bill = HH_SALE_MAS.getBill(m_json);
                    salesInterface.onComplete(bill);
                    // The menu closes only after the target has received the new bill.
                    back();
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
