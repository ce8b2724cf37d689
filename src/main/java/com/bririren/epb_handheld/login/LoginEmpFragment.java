/*
 * Asks for an employee id and password and checks them against the server's empLogin service for
 * the user's current location. login starts a LoginAsyncTask, which posts a JSON request in the
 * background and turns the reply, or any failure, into an EpbReturnObject. Status "S" closes this
 * screen and reports success to the LoginEmpInterface listener, echoing the type and four values
 * given to newInstance. "C" shows a password message, and any other status shows the returned
 * message. The inputs are disabled while a request runs and re-enabled when it ends.
 */
package com.bririren.epb_handheld.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BaseFragment;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONObject;

public class LoginEmpFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EpbApplication epbApplication;

    private LoginEmpInterface listener;

    /**
     * Opaque values passed unchanged to the listener on a successful login.
     */
    private String type;
    private boolean value1;
    private boolean value2;
    private String value3;
    private String value4;

    /**
     * The login currently in flight, if any; login cancels it before starting another.
     */
    private LoginAsyncTask loginAsyncTask = null;

    public LoginEmpFragment() {
    }

    public static LoginEmpFragment newInstance(LoginEmpInterface listener, EpbApplication epbApplication, String type, boolean value1, boolean value2, String value3, String value4) {
        LoginEmpFragment fragment = new LoginEmpFragment();
        Bundle args = new Bundle();
        // The pass-through values are also stored in the arguments so onCreate can restore them
        // after the fragment is recreated.
        args.putString("type", type);
        args.putBoolean("value1", value1);
        args.putBoolean("value2", value2);
        args.putString("value3", value3);
        args.putString("value4", value4);
        fragment.setArguments(args);
        // The listener field does not survive recreation, so a Fragment listener is also set as
        // target fragment for onCreate to recover. Any other kind of listener is held only in the
        // field.
        if (listener instanceof android.app.Fragment) {
            fragment.setTargetFragment((android.app.Fragment) listener, 0);
        }
        fragment.listener = listener;
        fragment.epbApplication = epbApplication;
        fragment.type = type;
        fragment.value1 = value1;
        fragment.value2 = value2;
        fragment.value3 = value3;
        fragment.value4 = value4;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            type = getArguments().getString("type");
            value1 = getArguments().getBoolean("value1");
            value2 = getArguments().getBoolean("value2");
            value3 = getArguments().getString("value3");
            value4 = getArguments().getString("value4");
        }
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Recovers the listener from the target fragment when the field was lost on recreation.
        if (listener == null && getTargetFragment() instanceof LoginEmpInterface) {
            listener = (LoginEmpInterface) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_login_emp, container, false);

        ProgressBar loginProgressBar = (ProgressBar) view.findViewById(R.id.loginProgressBar);
        // Hidden until a request starts; setEnablement toggles it.
        loginProgressBar.setVisibility(View.INVISIBLE);

        EditText userIdEditText = (EditText) view.findViewById(R.id.userIdEditText);
        userIdEditText.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(userIdEditText);

        EditText passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        passwordEditText.setSelectAllOnFocus(true);
        // Done on the password keyboard submits the login, like the login button.
        passwordEditText.setOnEditorActionListener(this);

        Button loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ImageView userImageView = (ImageView) view.findViewById(R.id.userImageView);
        userImageView.setOnClickListener(this);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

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
        // A running login is cancelled so it does not report back to a detached fragment.
        if (loginAsyncTask != null && loginAsyncTask.cancel(true)) {
            ProgressDialogUtil.dismissProgressDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // Fields are looked up through the activity's view tree, so clicks are only handled while
        // this fragment's view is attached.
        EditText userIdEditText = (EditText) getActivity().findViewById(R.id.userIdEditText);
        EditText passwordEditText = (EditText) getActivity().findViewById(R.id.passwordEditText);

        int id = view.getId();
        if(id == R.id.btnBack) {                            //返回
            back();
        } else if (id == R.id.userImageView) {              //重新选择用户

        } else if (id == R.id.loginButton) {                //登录
            login(userIdEditText.getText().toString(), passwordEditText.getText().toString(), false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;

        if(actionId == EditorInfo.IME_ACTION_DONE) {

            EditText userIdEditText = (EditText) getActivity().findViewById(R.id.userIdEditText);
            EditText passwordEditText = (EditText) getActivity().findViewById(R.id.passwordEditText);
            login(userIdEditText.getText().toString(), passwordEditText.getText().toString(), false);

            result = true;
        }
        return result;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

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
     * Asks for confirmation; Yes pops the back stack to leave this screen and No only closes the
     * dialog.
     */
    private void back() {

        String strTitle = getString(R.string.string_information);
        String strMessage = getString(R.string.string_message_back);
        String strOk = getString(R.string.string_yes);
        String strCancel = getString(R.string.string_no);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(strOk,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                getActivity().getFragmentManager().popBackStack();
                            }
                        })
                .setNegativeButton(strCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
        alertDialog.show();
    }

    /**
     * An empty employee id shows an information dialog and sends nothing; an empty password is
     * still sent.
     */
    private void login(String userId, String password, boolean bFlg) {

        if ("".equals(userId)) {
            String strTitle = getString(R.string.string_information);
            String strMessage = getString(R.string.string_message_input_emp);
            String strOk = getString(R.string.string_ok);

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(strTitle)
                    .setMessage(strMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOk,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                            }
                        }).create();
            alert.show();
            return;
        }

        // Cancelling the earlier task keeps a stale reply from being handled after a new attempt.
        if (loginAsyncTask != null) {
            loginAsyncTask.cancel(true);
        }

        loginAsyncTask = new LoginAsyncTask(userId, password, bFlg);
        loginAsyncTask.execute();
    }

    private class LoginAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String userId;
        private final String password;

        private LoginAsyncTask(String userId, String password, boolean bFlg) {
            this.userId = userId;
            this.password = password;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {
                // The endpoint name is appended directly to the configured base URL, so that URL
                // must end with its path separator.
                String requestUrl = LoginEmpFragment.this.epbApplication.m_epbSetting.m_url + "empLogin";

                // Request body has the form {"data": {"charset", "loc_id", "emp_id", "password"}},
                // with loc_id taken from the location currently stored on the user.
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("loc_id", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("emp_id", userId);
                jsonData.put("password", password);
                jsonBody.put("data", jsonData);

                String result = HttpClient.invoke(requestUrl, jsonBody.toString());

                // No reply, or an empty one, becomes status "F" with a network message, so
                // onPostExecute shows that message.
                if (result == null || "".equals(result)) {
                    EpbReturnObject receiveObject = new EpbReturnObject();
                    receiveObject.status = "F";
                    receiveObject.message = getString(R.string.string_message_no_return_network);
                    return receiveObject;
                }

                JSONObject jsonReturn = new JSONObject(result);
                // A reply without "status" or "message" makes getString throw, which the catch
                // turns into status "F".
                String statusResult = EpbFunction.getString(jsonReturn.getString("status"));
                String message = EpbFunction.getString(jsonReturn.getString("message"));

                EpbReturnObject resultObject = new EpbReturnObject();
                resultObject.status = statusResult;
                resultObject.message = message;
                return resultObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, showing the dialog and locking the inputs
            // against a second submit.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ("C".equals(result.status)) {
                    String message = getString(R.string.string_message_emp_password);

                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else if ("S".equals(result.status)) {
                    // Closes this screen before notifying the listener of the successful login.
                    getActivity().getFragmentManager().popBackStack();

                    listener.onLoginEmpResult(type, true, value1, value2, value3, value4);
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } finally {
                // Inputs are re-enabled whatever the status, even if the listener throws.
                setEnablement(true);
            }
        }

        private void setEnablement(boolean enable) {
            EditText userIdEditText = (EditText) getActivity().findViewById(R.id.userIdEditText);
            // If the login view is no longer in the activity, there is nothing to toggle, so this
            // returns early.
            if(null == userIdEditText) return;
            EditText passwordEditText = (EditText) getActivity().findViewById(R.id.passwordEditText);
            Button loginButton = (Button) getActivity().findViewById(R.id.loginButton);
            ProgressBar loginProgressBar = (ProgressBar) getActivity().findViewById(R.id.loginProgressBar);

            userIdEditText.setEnabled(enable);
            passwordEditText.setEnabled(enable);
            loginButton.setEnabled(enable);
            loginProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
