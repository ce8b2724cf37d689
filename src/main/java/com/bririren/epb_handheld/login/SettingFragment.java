/*
 * Lets the user edit the server URL and a pad flag, checks the URL by posting to its "validation"
 * endpoint on a background task, and on success writes both values into the shared application
 * settings, persists them and shows the login fragment. The OK button and the keyboard Done action
 * both go through saveSetting, which starts a SettingAsyncTask; the task disables the inputs while
 * it runs and re-enables them afterwards. The form is filled from m_epbSetting, and the settings
 * are changed only after the server accepts the URL. The hosting activity must implement
 * OnFragmentInteractionListener, or attaching the fragment throws.
 */
package com.bririren.epb_handheld.login;

import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BaseFragment;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.EpbSetting;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONObject;

public class SettingFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Shared application object holding settings and login state. newInstance sets it directly,
     * but a fragment the framework recreates through the no-arg constructor starts with it null,
     * so onCreate fills it from the activity.
     */
    private EpbApplication epbApplication;

    private OnFragmentInteractionListener mListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public static SettingFragment newInstance(EpbApplication pEpbApplication) {
        SettingFragment fragment = new SettingFragment();
        fragment.epbApplication = pEpbApplication;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getPreferences(Context.MODE_PRIVATE);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.login_fragment_setting, container, false);

        /*** URL ***/
        TextView editTextUrl = (TextView) v.findViewById(R.id.urlEditText);
        // Lets the keyboard's Done action start validation the same way the OK button does.
        editTextUrl.setOnEditorActionListener(this);
        CheckBox chkPadFlg = (CheckBox) v.findViewById(R.id.chkPadFlg);

        /*** Buttons ***/
        Button btnSave = (Button) v.findViewById(R.id.btnOK);
        btnSave.setOnClickListener(this);
        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        ImageView imageView = (ImageView) v.findViewById(R.id.userImageView);
        // Tapping the user image restores the initial URL in the field without saving it.
        imageView.setOnClickListener(this);

        /*** Data Binding ***/
        editTextUrl.setText(epbApplication.m_epbSetting.m_url);
        chkPadFlg.setChecked(epbApplication.m_epbSetting.padFlg);
        TextView txtVersion = (TextView) v.findViewById(R.id.txtVersion);
        txtVersion.setText("Version: " + EpbSetting.m_ver_str);

        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        return v;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // These ids must exist in the activity's menu, or the setVisible calls below throw a
        // NullPointerException; only Exit stays visible on this screen.
        MenuItem item_Setting = menu.findItem(R.id.menu_setting);
        MenuItem item_Location = menu.findItem(R.id.menu_location);
        MenuItem item_Logout = menu.findItem(R.id.menu_logout);
        MenuItem item_Exit = menu.findItem(R.id.menu_exit);

        item_Setting.setVisible(false);
        item_Location.setVisible(false);
        item_Logout.setVisible(false);
        item_Exit.setVisible(true);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host activity cannot receive interaction callbacks.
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
        // After detach, onButtonPressed becomes a no-op instead of calling a stale activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View v) {
        // The field is looked up in the activity's view hierarchy on each click; its text is
        // passed on as typed, with no trimming or format check.
        EditText txt = (EditText) getActivity().findViewById(R.id.urlEditText);
        if(v.getId() == R.id.btnOK) {
            String url = txt.getText().toString();
            saveSetting(url);
        } else if(v.getId() == R.id.userImageView) {
            revertUrl();
        } else if(v.getId() == R.id.btnBack) {
            backFun();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false so the default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            EditText txt = (EditText) getActivity().findViewById(R.id.urlEditText);
            String url = txt.getText().toString();
            saveSetting(url);

            return true;
        }
        return false;
    }

    /**
     * Holds the most recent task so that a new save can cancel one still in flight.
     */
    private SettingAsyncTask settingAsyncTask = null;
    private class SettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String url;

        private SettingAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // "validation" is appended with no separator, so the entered URL must already end
                // with the path separator.
                String url1 = url + "validation";
                JSONObject jsonObject = new JSONObject();

                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("db_id", "");
                jsonObject.put("data", jsonObject2);
                String result = HttpClient.invoke(url1, jsonObject.toString());
                // A null or empty response is reported as a network failure, not as a wrong URL.
                if(result != null && !"".equals(result)) {
                    JSONObject jsonObjects = new JSONObject(result);
                    // getString throws JSONException when a key is missing; the catch below turns
                    // that into a failure result.
                    String status = EpbFunction.getString(jsonObjects.getString("status"));
                    String message = EpbFunction.getString(jsonObjects.getString("message"));
                    // Only status "S" counts as success; any other value gives the incorrect-URL
                    // text plus the server's own message on a new line.
                    if("S".equals(status)) {
                        EpbReturnObject epbReturnObject = new EpbReturnObject();
                        epbReturnObject.status = "S";
                        epbReturnObject.message = getString(R.string.string_success);
                        return epbReturnObject;
                    } else {
                        EpbReturnObject epbReturnObject = new EpbReturnObject();
                        epbReturnObject.status = "F";
                        epbReturnObject.message = getString(R.string.string_message_incorrect_url) + "\r\n" + message;
                        return epbReturnObject;
                    }
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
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
            // Runs on the UI thread before doInBackground, so the dialog is up and input is
            // blocked before the request starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The user may have left while the request ran; without an activity there is
                // nothing to update.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                } else if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message,
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Saves the URL the task was created with, not whatever is in the field now.
                    epbApplication.m_epbSetting.m_url = url;
                    epbApplication.m_epbSetting.pickFlg = true;
                    EpbSetting.m_web_ver = "   ";
                    CheckBox chkPadFlg = (CheckBox) getActivity().findViewById(R.id.chkPadFlg);
                    // The pad flag is read from the checkbox at success time, so a change made
                    // during the request is kept.
                    epbApplication.m_epbSetting.padFlg = chkPadFlg.isChecked();
                    // Both login flags are cleared so the user must log in again against the new
                    // server.
                    epbApplication.m_epbInfo.m_epbUser.logined = false;
                    epbApplication.m_epbInfo.m_epbUser.loginedOffline = false;
                    ((EpbApplication) getActivity().getApplication()).saveSetting();

                    // Replaces this fragment in the main layout with a new login fragment; the
                    // transaction is not added to the back stack, so Back does not return here.
                    LoginFragment fragment = LoginFragment.newInstance(epbApplication);
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.setCustomAnimations(R.animator.slide_in_upward, R.animator.slide_out_upward);
                    ft.replace(R.id.mainActivityRelativeLayout, fragment, "loginFragment");
                    ft.commit();
                }
            } finally {
                // Re-enables the inputs on every path, including failure and the early returns
                // above.
                setEnablement(true);
            }
        }

        private void setEnablement(boolean isEnabled) {
            // The activity may already be gone when the task finishes
            if(getActivity() == null) return;
            EditText txt = (EditText) getActivity().findViewById(R.id.urlEditText);
            // Returns quietly if the URL field is no longer in the activity's views.
            if(txt == null) return;
            Button btnSave = (Button) getActivity().findViewById(R.id.btnOK);
            Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
            txt.setEnabled(isEnabled);
            btnSave.setEnabled(isEnabled);
            btnBack.setEnabled(isEnabled);
        }
    }

    private void saveSetting(String url) {
        if (settingAsyncTask != null) {
            // cancel(true) may interrupt the running request; a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so its result is dropped.
            settingAsyncTask.cancel(true);
        }
        settingAsyncTask = new SettingAsyncTask(url);
        settingAsyncTask.execute();
    }

    private void revertUrl() {
        EditText txt = (EditText)getActivity().findViewById(R.id.urlEditText);
        // Resets the field to the static initial URL; the stored setting changes only on a later
        // successful save.
        txt.setText(EpbSetting.m_url_init);
        Toast.makeText(getActivity(), "Revert Url", Toast.LENGTH_LONG).show();
    }

    private void backFun() {
        // Returns to the previous back-stack entry; with an empty back stack nothing is popped.
        getFragmentManager().popBackStack();
    }
}
