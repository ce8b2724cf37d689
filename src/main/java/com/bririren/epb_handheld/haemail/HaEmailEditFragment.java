/*
 * Compose screen for an e-mail, which lets the user pick To and Cc recipients from a lookup list
 * and posts the mail to the server. The mail is kept in string fields rather than in the views.
 * Picking a recipient replaces this fragment's view with LovFragment, and onLovComplete writes the
 * choice into sTO or sCC. onCreateView copies the fields back into the boxes when the back stack
 * returns here. Send copies the typed text into the fields, requires a To recipient, and runs
 * SendAsyncTask, which posts JSON off the UI thread and reports the result in a dialog.
 */
package com.bririren.epb_handheld.haemail;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;

import org.json.JSONObject;

/**
 * Fragment for composing and sending an e-mail.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 * Use the {@link HaEmailEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HaEmailEditFragment extends Fragment implements View.OnClickListener,LovInterface {
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * sHH_TYPE and sAPP_CODE are set only by newInstance and are not written to the saved state,
     * unlike the five fields below.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * These five fields are the working copy of the mail. They are written by newInstance,
     * onLovComplete, the focus listeners, send and onCreate's restore, and read by SendAsyncTask
     * and onSaveInstanceState.
     */
    public String sOPERATE = "";
    public String sTO = "";
    public String sCC = "";
    public String sSUBJECT = "";
    public String sMESSAGE = "";

    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    /**
     * Holds the latest send so that pressing Send again can cancel it before a new one starts.
     */
    private SendAsyncTask sendAsyncTask = null;

    /**
     * Called by LovFragment while this fragment's view is replaced, so only the fields are set.
     * Sources other than USER_TO and USER_CC are ignored. Example: id "ABC", name "K1", ref1
     * "U" gives "ABC[K1]"; any other ref1 gives "ABC".
     */
    @Override
    public void onLovComplete(String source,String type,String id,String name,String ref1,String ref2,String ref3) {
        // For user entries ("U") the name is appended in brackets
        if ("USER_TO".equals(source)) {
            if ("U".equals(ref1)) {
                sTO = id + "[" + name + "]";
            } else {
                sTO = id;
            }
        }else if ("USER_CC".equals(source)) {
            if ("U".equals(ref1)) {
                sCC = id + "[" + name + "]";
            } else {
                sCC = id;
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HaEmailEditFragment.
     */
    public static HaEmailEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, String sOperate, String sTO, String sCC, String sSUBJECT, String sMESSAGE) {
        // The arguments Bundle stays empty and values go straight into fields. If the system
        // recreates the fragment through the empty constructor, only what onSaveInstanceState
        // stored comes back.
        HaEmailEditFragment fragment = new HaEmailEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.sOPERATE = sOperate;
        fragment.sTO = sTO;
        fragment.sCC = sCC;
        fragment.sSUBJECT = sSUBJECT;
        fragment.sMESSAGE = sMESSAGE;
        return fragment;
    }

    public HaEmailEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an EpbApplication, which supplies the
        // server URL and current user for sending and is handed to LovFragment and StringFragment.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Saved values override those set by newInstance; on a first creation the bundle is null
        // and the newInstance values stay.
        if (savedInstanceState != null) {
            sOPERATE = savedInstanceState.getString("OPERATE");
            sTO = savedInstanceState.getString("TO");
            sCC = savedInstanceState.getString("CC");
            sSUBJECT = savedInstanceState.getString("SUBJECT");
            sMESSAGE = savedInstanceState.getString("MESSAGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.haemail_fragment_edit, container, false);
        final EditText txtTO = (EditText)v.findViewById(R.id.txtTO);
        // To and Cc are not editable and change only through the lookup buttons.
        ControlUtil.setEditTextEnable(txtTO,false);
        // setText is posted so it runs after the current lifecycle pass, letting the field value
        // win over any text the framework restores into the box. On a return from LovFragment this
        // shows the recipient just picked.
        txtTO.post(new Runnable() {
            @Override
            public void run() {
                txtTO.setText(sTO);
            }
        });
        final EditText txtCC = (EditText)v.findViewById(R.id.txtCC);
        ControlUtil.setEditTextEnable(txtCC,false);
        txtCC.post(new Runnable() {
            @Override
            public void run() {
                txtCC.setText(sCC);
            }
        });
        final EditText txtSUBJECT = (EditText)v.findViewById(R.id.txtSUBJECT);
        txtSUBJECT.setSelectAllOnFocus(true);
        // Typed text reaches sSUBJECT when the box loses focus, on Send and when the state is saved.
        // That field is what gets sent and what is shown again when the view is rebuilt.
        txtSUBJECT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    sSUBJECT = txtSUBJECT.getText().toString();
                }
            }
        });
        txtSUBJECT.post(new Runnable() {
            @Override
            public void run() {
                txtSUBJECT.setText(sSUBJECT);
            }
        });
        // Subject and message both wrap over several lines and start at the top of the box.
        txtSUBJECT.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        txtSUBJECT.setGravity(Gravity.TOP);
        txtSUBJECT.setSingleLine(false);
        txtSUBJECT.setHorizontallyScrolling(false);
        final EditText txtMESSAGE = (EditText)v.findViewById(R.id.txtMESSAGE);
        txtMESSAGE.setSelectAllOnFocus(true);
        // As with the subject, sMESSAGE is updated when focus leaves the box, on Send and on a save.
        txtMESSAGE.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    sMESSAGE = txtMESSAGE.getText().toString();
                }
            }
        });
        txtMESSAGE.post(new Runnable() {
            @Override
            public void run() {
                txtMESSAGE.setText(sMESSAGE);
            }
        });
        txtMESSAGE.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        txtMESSAGE.setGravity(Gravity.TOP);
        txtMESSAGE.setSingleLine(false);
        txtMESSAGE.setHorizontallyScrolling(false);

        // All four buttons share this fragment's onClick, which dispatches by view id.
        Button btnTO = (Button)v.findViewById(R.id.btnTO);
        btnTO.setOnClickListener(this);

        Button btnCC = (Button)v.findViewById(R.id.btnCC);
        btnCC.setOnClickListener(this);

        Button btnSend = (Button)v.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        Button btnBack = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // HaEmailActivity implements this interface; any other host fails as soon as the fragment
        // is attached.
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
        // Cleared so that onButtonPressed does nothing while the fragment is detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed fall through to default and are ignored.
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnTO:
                to();
                break;
            case R.id.btnCC:
                cc();
                break;
            case R.id.btnSend:
                send();
                break;
            default:
                break;
        }
    }

    private void to(){
        // The source tag "USER_TO" comes back as the first argument of onLovComplete, which routes
        // the pick to sTO rather than sCC. The whole container is replaced and the change is added
        // to the back stack, so this fragment's view is destroyed and popping the stack rebuilds
        // it.
        Fragment myFragment = LovFragment.newInstance(this,epbApplication, "USER_TO", "EMAIL_USER", "");
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.haEmailActivityRelativeLayout, myFragment,"lovFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void cc(){
        // Same as to() but tagged "USER_CC", so the pick lands in sCC.
        Fragment myFragment = LovFragment.newInstance(this,epbApplication, "USER_CC", "EMAIL_USER", "");
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.haEmailActivityRelativeLayout, myFragment,"lovFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void back(){
        // With "NEW" the activity placed this fragment without a back-stack entry, so leaving
        // means finishing the activity. For any other operation the previous back-stack entry is
        // restored.
        if("NEW".equals(sOPERATE)) {
            getActivity().finish();
        }else{
            getActivity().getFragmentManager().popBackStack();
        }
    }

    private void send(){
        // Read directly from the boxes because the one being typed in may still have focus, so its
        // focus listener has not yet copied the text.
        sSUBJECT = ((EditText) getView().findViewById(R.id.txtSUBJECT)).getText().toString();
        sMESSAGE = ((EditText) getView().findViewById(R.id.txtMESSAGE)).getText().toString();
        // Only sTO is checked; an empty sCC is sent as it is.
        if("".equals(sTO)) {
            MessageUtil.showInfoMessage(getActivity(), "Please select some contacts");
            return;
        }
        // A task cancelled here gets onCancelled instead of onPostExecute, so only the latest send
        // shows a result dialog.
        if (sendAsyncTask != null) {
            sendAsyncTask.cancel(true);
        }
        sendAsyncTask = new SendAsyncTask();
        sendAsyncTask.execute();
    }

    private void showString(String sMessage){
        Fragment myFragment = StringFragment.newInstance(epbApplication,sMessage);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.haEmailActivityRelativeLayout, myFragment,"stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private class SendAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Runs off the UI thread and reads the fields as they are at that moment. The body is
         * {"data":{"TO","CC","SUBJECT","MESSAGE","USER_ID"}}, posted to the configured base URL
         * plus "emailSend". Every outcome comes back as an EpbReturnObject rather than an
         * exception.
         */
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sUrl = epbApplication.m_epbSetting.m_url + "emailSend";
                JSONObject parentJson = new JSONObject();
                JSONObject dataJson = new JSONObject();
                dataJson.put("TO", sTO);
                dataJson.put("CC", sCC);
                dataJson.put("SUBJECT", sSUBJECT);
                dataJson.put("MESSAGE", sMESSAGE);
                dataJson.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                parentJson.put("data", dataJson);
                String sJson = HttpClient.invoke(sUrl, parentJson.toString());
                // A null or empty reply is treated as no response from the network and gives
                // status "F".
                if (sJson != null && !"".equals(sJson)) {
                    JSONObject topJson = new JSONObject(sJson);
                    // getString throws when "status" or "message" is missing, and the catch below
                    // turns that into status "F" carrying the JSON error text.
                    String cus_status = EpbFunction.getString(topJson.getString("status"));
                    String cus_message = EpbFunction.getString(topJson.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = cus_status;
                    epbReturnObject.message = cus_message;
                    // The parsed reply is kept alongside the status and message.
                    epbReturnObject.object = topJson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable tx) {
                // Any failure, including a malformed reply or a network error thrown by
                // HttpClient, becomes status "F" with the throwable's message as the text to show.
                String cus_message = tx.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = cus_message;
                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up for the
            // whole request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // Dismissed first so the progress dialog closes even when the method returns early
                // below.
                ProgressDialogUtil.dismissProgressDialog();
                // getActivity is null once the fragment is detached during the request, and
                // building the dialogs needs an activity.
                if (getActivity() == null) {
                    return;
                }
                // Only status "S" counts as success. Any other value, including the "F" built in
                // doInBackground, shows the carried message.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject refJson = (JSONObject) epbReturnObject.object;
                    String content = getString(R.string.string_success);
                    String title = getString(R.string.string_information);
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(content)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // After a success the screen is left the same way back()
                                    // leaves it.
                                    if("NEW".equals(sOPERATE)) {
                                        getActivity().finish();
                                    }else{
                                        getActivity().getFragmentManager().popBackStack();
                                    }
                                }
                            }).create();
                    alertDialog.show();
                } else {
                    // On failure the dialog just closes, leaving the user on the filled-in form to
                    // send again.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.string_information))
                            .setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                // Any error while showing the result is reported in a toast instead.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle fgBundle) {
        // getView is null while LovFragment has replaced this fragment, because its view is
        // destroyed then; in that case the fields are saved as they stand.
        if (getView() != null) {
            sSUBJECT = ((EditText) getView().findViewById(R.id.txtSUBJECT)).getText().toString();
            sMESSAGE = ((EditText) getView().findViewById(R.id.txtMESSAGE)).getText().toString();
        }
        // These keys match the ones read back in onCreate.
        fgBundle.putString("OPERATE", sOPERATE);
        fgBundle.putString("TO", sTO);
        fgBundle.putString("CC", sCC);
        fgBundle.putString("SUBJECT", sSUBJECT);
        fgBundle.putString("MESSAGE", sMESSAGE);
    }

    private void setEnablement(boolean isEnable) {

    }
}
