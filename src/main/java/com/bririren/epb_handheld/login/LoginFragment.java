/*
 * Runs the login screen: it restores the last user ID, password and offline choice from the
 * activity's private preferences, then signs in either offline against local SQLite tables or
 * online over HTTP. Online, a server-version request runs first. If the server reports a higher
 * version number than EpbSetting.m_ver_num, the patch screen takes over; otherwise a second task
 * posts the credentials. Both paths copy the signed-in identity into the shared
 * epbApplication.m_epbInfo.m_epbUser. They then show a menu fragment when exactly one location
 * applies, or a location picker otherwise. The preference keys KEY_USER_ID, KEY_PASSWORD and
 * KEY_OFFLINE carry state between launches.
 */
package com.bririren.epb_handheld.login;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.EpbSetting;
import com.bririren.epb_handheld.entity.EpbUser;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.stocktakeoffline.DatabaseManager;

import org.json.JSONObject;

/**
 * Login fragment; the host activity must implement OnFragmentInteractionListener, and its layout
 * must contain mainActivityRelativeLayout, because every path that leaves this screen replaces
 * that container.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener { 
   //private variable
    private EpbApplication epbApplication;
    /**
     * Login-in-progress flag. It is cleared after an offline attempt and in LoginAsyncTask's
     * finally block.
     */
    private boolean running = false;
    /**
     * Kept so that a second login attempt can cancel a credential request still in flight before
     * starting a new one.
     */
    private LoginAsyncTask loginAsyncTask = null;
    /**
     * Kept so that loginOnline can cancel an earlier version check before starting another.
     */
    private GetServerVersionAsyncTask getServerVersionAsyncTask = null;

    /**
     * Argument keys read in onCreate only when the fragment was given an arguments bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach from the host context and cleared in onDetach, so onButtonPressed does
     * nothing while detached.
     */
    private OnFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * The application object is handed over directly rather than through the arguments bundle, so
     * after the system recreates the fragment the field is null until onCreate fills it from the
     * activity.
     */
    public static LoginFragment newInstance(EpbApplication epbApplication) {
        LoginFragment fragment = new LoginFragment();
        fragment.epbApplication = epbApplication;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers creation through the empty constructor, for example on recreation, where
        // newInstance never ran.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults apply on first run: empty user ID and password, and "N" (online) for the
        // offline switch.
        SharedPreferences mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        String userId = mPrefs.getString("KEY_USER_ID", "");
        String password = mPrefs.getString("KEY_PASSWORD", "");
        String offline = mPrefs.getString("KEY_OFFLINE", "N");
        //Y := OFFLINE, N := ONLINE

        View view = null;
        // padFlg picks the tablet or handheld layout. Both must define the same view IDs, because
        // the lookups below and in login() assume them.
        if(epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.login_fragment_login_pad, container, false);
        } else {
            view = inflater.inflate(R.layout.login_fragment_login, container, false);
        }

        EditText userIdEditText = (EditText)view.findViewById(R.id.userIdEditText);
        userIdEditText.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(userIdEditText);

        EditText passwordEditText = (EditText)view.findViewById(R.id.passwordEditText);
        passwordEditText.setSelectAllOnFocus(true);

        // IME Send or Done actions arrive with a possibly null event, so the event is only checked
        // for the Enter key-up case.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    login();
                    return true;
                }
                return false;
            }
        });

        // Catches a hardware Enter key. Reacting only on ACTION_UP means the key-down half of the
        // press does not log in on its own.
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                    login();
                    return true;
                }
                return false;
            }
        });

        Button loginButton = (Button)view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        ImageView userImageView = (ImageView)view.findViewById(R.id.userImageView);
        userImageView.setOnClickListener(this);

        // Saved values are written after the listeners are set, so the last successful login's
        // credentials appear prefilled.
        userIdEditText.setText(userId);
        passwordEditText.setText(password);

        CheckBox chkOffline = (CheckBox)view.findViewById(R.id.chkOffline);
        chkOffline.setOnClickListener(this);
        // Only the exact string "Y" checks the box; any other stored value leaves it unchecked.
        if("Y".equals(offline)){
            chkOffline.setChecked(true);
        }
        else {
            chkOffline.setChecked(false);        }
        // Without this call the framework would not invoke onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return view;
    }



    /**
     * Runs before each showing of the menu, after onCreateOptionsMenu, so its settings win. Exit
     * ends up hidden here even though onCreateOptionsMenu shows it. All four items must exist in
     * the menu, or findItem returns null and setVisible throws.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menu_setting = menu.findItem(R.id.menu_setting);
        MenuItem menu_location = menu.findItem(R.id.menu_location);
        MenuItem menu_logout = menu.findItem(R.id.menu_logout);
        MenuItem menu_exit = menu.findItem(R.id.menu_exit);

        menu_setting.setVisible(true);
        menu_location.setVisible(false);
        menu_logout.setVisible(false);
        menu_exit.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu,menuInflater);
        MenuItem menu_setting = menu.findItem(R.id.menu_setting);
        MenuItem menu_location = menu.findItem(R.id.menu_location);
        MenuItem menu_logout = menu.findItem(R.id.menu_logout);
        MenuItem menu_exit = menu.findItem(R.id.menu_exit);

        MenuItem menu_login_info = menu.findItem(R.id.menu_login_info);
        MenuItem menu_about = menu.findItem(R.id.menu_about);

        menu_setting.setVisible(true);
        menu_location.setVisible(false);
        menu_logout.setVisible(false);
        menu_exit.setVisible(true);
        menu_login_info.setVisible(false);
        menu_about.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }



    /**
     * Forwards the URI to the host activity only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails immediately with a
        // RuntimeException, rather than later on the first callback.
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
     * Shared click handler for the login button, the user image and the offline checkbox; the user
     * image click does nothing.
     */
    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor;

        EditText userIdEditText = (EditText)this.getActivity().findViewById(R.id.userIdEditText);
        EditText passwordEditText = (EditText)this.getActivity().findViewById(R.id.passwordEditText);
        switch (view.getId()) {
            case R.id.userImageView :
                break;
            case R.id.loginButton :
                login();
                break;
            case R.id.chkOffline :
                CheckBox chkOffline = (CheckBox)this.getActivity().findViewById(R.id.chkOffline);
                // The preference is written on every toggle, not only on a successful login, so
                // the next launch restores the last checkbox state. commit() writes synchronously
                // before returning.
                if(chkOffline.isChecked()){
                    editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("KEY_OFFLINE","Y");
                    editor.commit();
                }
                else {
                    editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("KEY_OFFLINE","N");
                    editor.commit();
                }

                break;
        }
    }

    /**
     * Reads the current field values from the activity's view tree and branches on the checkbox.
     * The offline path finishes before returning, so running is reset right away; online, it is
     * reset when LoginAsyncTask finishes.
     */
    private void login() {
        if(running) {
            running = true;
        }
        CheckBox chkOffline = (CheckBox)this.getActivity().findViewById(R.id.chkOffline);
        EditText userIdEditText = (EditText)this.getActivity().findViewById(R.id.userIdEditText);
        EditText passwordEditText = (EditText)this.getActivity().findViewById(R.id.passwordEditText);
        String userId = userIdEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if(chkOffline.isChecked()){
            loginOffline(userId,password);
            running = false;
        }
        else {
            loginOnline(userId, password);
        }
    }

    /**
     * Validates against local tables, then picks the next screen from how many locations the user
     * may log into. Any exception is caught at the end and shown as an error message.
     */
    private void loginOffline(String userId,String password) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(getActivity()).db;
            String userName = "",adminFlg = "";
            {
                // The typed password is encoded with EpbFunction.getEncodedPassword and compared
                // to the stored user_pwd column. Single quotes are doubled so the values stay
                // inside their SQL literals; for example, O'Neil becomes 'O''Neil'.
                String epbPassword = EpbFunction.getEncodedPassword(password);
                Cursor userCursor = db.rawQuery("SELECT USER_ID,Name,ADMIN_FLG,CHAR_SET FROM EP_USER " +
                        "WHERE USER_ID = '" + userId.replaceAll("'", "''") + "' and user_pwd = '" + epbPassword.replaceAll("'", "''") + "'", null);
                // moveToNext returns false when no row matches. That means a wrong user or
                // password: a message is shown and the method returns without changing any state.
                if(userCursor.moveToNext()) {
                    userName = EpbFunction.getString(userCursor.getString(1));
                    adminFlg = EpbFunction.getString(userCursor.getString(2));
                } else {
                    EditText userIdEditText = (EditText)this.getActivity().findViewById(R.id.userIdEditText);
                    MessageUtil.showInfoMessage(this.getActivity(), "Pleae input correct User name or Password", userIdEditText);
                    userCursor.close();
                    return;
                }
                userCursor.close();
            }

            // Only the exact value "Y" in ADMIN_FLG marks an admin.
            boolean adminFlag = "Y".equals(adminFlg) ? true: false;
            // Admins get every location joined to its organisation. Other users get only the
            // locations linked to them in ep_user_loc with LOGIN_FLG 'Y'. Both queries sort by
            // organisation and then location, so a picker lists locations grouped by organisation.
            Cursor locCursor = adminFlag?
                    db.rawQuery("select a.LOC_ID ,a.name as LOC_NAME,b.ORG_ID,b.name ORG_NAME " +
                            "from EP_LOC a,EP_ORG b where a.org_ID= b.org_ID  order by b.org_ID,a.loc_ID", null):
                    db.rawQuery("select a.loc_ID ,a.name as LOC_NAME,b.org_id,b.name ORG_NAME " +
                            "from ep_loc a,ep_Org b,ep_user_loc c where a.org_id= b.org_id and a.loc_id = c.loc_id " +
                            "and c.user_id='" + userId.replaceAll("'", "''") + "' and c.LOGIN_FLG = 'Y' order by b.org_id,a.loc_id", null);

            // Exactly one row means no choice is needed. Zero rows and two or more rows both fall
            // through to the location picker.
            if (locCursor.getCount() == 1) {
                // A fresh cursor sits before the first row, so it must be moved before reading.
                locCursor.moveToNext();

                String locId = EpbFunction.getString(locCursor.getString(locCursor.getColumnIndex("LOC_ID")));
                String locName = EpbFunction.getString(locCursor.getString(locCursor.getColumnIndex("LOC_NAME")));
                String orgId = EpbFunction.getString(locCursor.getString(locCursor.getColumnIndex("ORG_ID")));
                String orgName = EpbFunction.getString(locCursor.getString(locCursor.getColumnIndex("ORG_NAME")));

                // Credentials are stored only on this single-location path, so the next launch
                // prefills them.
                SharedPreferences.Editor editor = this.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString("KEY_USER_ID", userId);
                editor.putString("KEY_PASSWORD", password);
                editor.commit();



                // The whole identity, including the only location and its organisation, is copied
                // into the shared user object before saveInfo is called.
                this.epbApplication.m_epbInfo.m_epbUser.userId = userId;
                this.epbApplication.m_epbInfo.m_epbUser.userName = userName;
                this.epbApplication.m_epbInfo.m_epbUser.locId = locId;
                this.epbApplication.m_epbInfo.m_epbUser.locName = locName;


                this.epbApplication.m_epbInfo.m_epbUser.orgId = orgId;
                this.epbApplication.m_epbInfo.m_epbUser.orgName = orgName;
                this.epbApplication.m_epbInfo.m_epbUser.adminFlg = adminFlag;
                this.epbApplication.m_epbInfo.m_epbUser.loginedOffline = true;
                this.epbApplication.saveInfo();

                // The menu replaces the login screen without a back-stack entry, so Back does not
                // return here.
                MenuOfflineFragment fragment = MenuOfflineFragment.newInstance(epbApplication);
                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.mainActivityRelativeLayout, fragment, "menuFragment");
                fragmentTransaction.commit();
                return;
            } else {
                // Location fields are blanked here, ready to be filled once a location is chosen.
                this.epbApplication.m_epbInfo.m_epbUser.userId = userId;
                this.epbApplication.m_epbInfo.m_epbUser.userName = userName;
                this.epbApplication.m_epbInfo.m_epbUser.locId = "";
                this.epbApplication.m_epbInfo.m_epbUser.locName = "";
                this.epbApplication.m_epbInfo.m_epbUser.orgId = "";
                this.epbApplication.m_epbInfo.m_epbUser.orgName = "";
                this.epbApplication.m_epbInfo.m_epbUser.adminFlg = adminFlag;

                //change to location fragment
                LocationOfflineFragment fragment = LocationOfflineFragment.newInstance(epbApplication);
                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.mainActivityRelativeLayout, fragment, "locationFragment");
                // Unlike the single-location path, this one is added to the back stack, so Back
                // from the picker returns to this login screen.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return;
            }
        }catch (Exception ex) {
            MessageUtil.showErrorMessage(this.getActivity(), ex.toString());
        }
    }

    /**
     * Online login always starts with the version check; only that task's onPostExecute starts the
     * credential request. Any earlier check is cancelled first.
     */
    private void loginOnline(String userId,String password) {
        if (getServerVersionAsyncTask != null) {
            getServerVersionAsyncTask.cancel(true);
            getServerVersionAsyncTask = null;
        }
        getServerVersionAsyncTask = new GetServerVersionAsyncTask(userId,password);
        getServerVersionAsyncTask.execute();
    }

    /**
     * Posts the credentials to the userLogin endpoint. On success it returns an EpbReturnObject
     * whose object is an EpbUser built from the response.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String userId;
        private final String password;

        private LoginAsyncTask(String userId,String password) {
            this.userId = userId;
            this.password = password;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended directly to m_url, so any separator must already
                // be at the end of m_url.
                String epbUrl = epbApplication.m_epbSetting.m_url + "userLogin";
                // The request body has the form {"data":{"charset":…,"userId":…,"password":…}}.
                JSONObject postParam = new JSONObject();
                JSONObject jsonParam = new JSONObject();

                jsonParam.put("charset", epbApplication.charset);
                jsonParam.put("userId", this.userId);
                jsonParam.put("password",this.password);
                postParam.put("data", jsonParam);
                String result = HttpClient.invoke(epbUrl, postParam.toString());

                // A null or empty reply is reported as status "F" with the no-network message.
                if (result != null && !"".equals(result)) {
                    JSONObject jsonResult = new JSONObject(result);
                    // getString throws when status or message is missing. The catch below turns
                    // that into an "F" result carrying the exception's message.
                    String status = jsonResult.getString("status");
                    String message = jsonResult.getString("message");
                    status = EpbFunction.getString(status);
                    message = EpbFunction.getString(message);
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    // The data block is read only on "S". Every listed field is required, because
                    // getString and getInt throw on a missing key, which again ends in an "F"
                    // result.
                    if("S".equals(returnObject.status)) {
                        JSONObject dataObject = jsonResult.getJSONObject("data");
                        String recKey = dataObject.getString("recKey");
                        recKey  = EpbFunction.getString(recKey);
                        String userId = dataObject.getString("userId");
                        userId  = EpbFunction.getString(userId);
                        String name = dataObject.getString("name");
                        name  = EpbFunction.getString(name);
                        String locId = dataObject.getString("locId");
                        locId  = EpbFunction.getString(locId);
                        String locName = dataObject.getString("locName");
                        locName  = EpbFunction.getString(locName);
                        String orgId = dataObject.getString("orgId");
                        orgId  = EpbFunction.getString(orgId);
                        String orgName = dataObject.getString("orgName");
                        orgName  = EpbFunction.getString(orgName);
                        int locCount = dataObject.getInt("locCount");

                        EpbUser epbUser = new EpbUser();
                        epbUser.userId = userId;
                        // The stored password is the one the user typed, not anything from the
                        // reply.
                        epbUser.password = this.password;
                        epbUser.userName = name;
                        epbUser.locCount = locCount;
                        epbUser.locId = locId;
                        epbUser.locName = locName;
                        epbUser.orgId = orgId;
                        epbUser.orgName = orgName;
                        returnObject.object = (Object)epbUser;
                    }
                    return returnObject;
                } else {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the dialog is dismissed first thing in
            // onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has lost its activity, nothing is shown or navigated; the
                // finally block still runs and resets running.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                String status = returnObject.status;
                String message = returnObject.message;
                // Any status other than "S" shows the message from the result, either the server's
                // text or the caught exception's message.
                if(!"S".equals(status)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    EpbUser epbUser = (EpbUser)returnObject.object;

                    // On "S", object is always set in doInBackground; the null branch only guards
                    // against a result built elsewhere.
                    if(epbUser != null) {
                        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putString("KEY_USER_ID", epbUser.userId);
                        editor.putString("KEY_PASSWORD", epbUser.password);
                        editor.commit();

                        // locCount comes from the server. Exactly 1 skips location selection and
                        // marks the user as logged in online. Any other count, including 0, goes
                        // to the picker with the location fields blanked and adminFlg false.
                        if(epbUser.locCount == 1) {
                            //skip location select step
                            epbApplication.m_epbInfo.m_epbUser.userId = epbUser.userId;
                            epbApplication.m_epbInfo.m_epbUser.userName = epbUser.userName;
                            epbApplication.m_epbInfo.m_epbUser.locId = epbUser.locId;
                            epbApplication.m_epbInfo.m_epbUser.locName = epbUser.locName;
                            epbApplication.m_epbInfo.m_epbUser.orgId = epbUser.orgId;
                            epbApplication.m_epbInfo.m_epbUser.orgName = epbUser.orgName;
                            epbApplication.m_epbInfo.m_epbUser.adminFlg = epbUser.adminFlg;
                            epbApplication.m_epbInfo.m_epbUser.logined = true;
                            epbApplication.m_epbInfo.m_epbUser.loginedOffline = false;
                            epbApplication.saveInfo();

                            MenuFragment fragment = MenuFragment.newInstance(epbApplication);
                            // Replacing without a back-stack entry means Back from the menu does
                            // not return to this login screen.
                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.mainActivityRelativeLayout, fragment, "menuFragment");
                            fragmentTransaction.commit();
                        } else {
                            epbApplication.m_epbInfo.m_epbUser.userId = epbUser.userId;
                            epbApplication.m_epbInfo.m_epbUser.userName = epbUser.userName;
                            epbApplication.m_epbInfo.m_epbUser.locId = "";
                            epbApplication.m_epbInfo.m_epbUser.locName = "";
                            epbApplication.m_epbInfo.m_epbUser.orgId = "";
                            epbApplication.m_epbInfo.m_epbUser.orgName = "";
                            epbApplication.m_epbInfo.m_epbUser.adminFlg = false;

                            //change to location fragment
                            LocationFragment fragment = LocationFragment.newInstance(epbApplication);
                            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.mainActivityRelativeLayout, fragment, "locationFragment");
                            // No back-stack entry is added here, unlike the offline picker, so
                            // Back from the online picker does not return here.
                            fragmentTransaction.commit();
                        }
                    } else {
                        String alertString = getString(R.string.string_message_incorrect_user);
                        Toast.makeText(getActivity(), alertString, Toast.LENGTH_LONG).show();
                    }
                }
            } finally {
                // Runs on every exit path, including the early return, so running is always
                // cleared once the request has finished.
                setEnablement(true);
                running = false;
            }
        }

        private void setEnablement(boolean enabled) {
        }
    }

    /**
     * Asks the server for its version before logging in. The credentials are held only to pass on
     * to LoginAsyncTask when no patch is needed.
     */
    private class GetServerVersionAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        final String userId;
        final String password;

        private GetServerVersionAsyncTask(String userId,String password) {
            this.userId = userId;
            this.password = password;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String epbUrl = epbApplication.m_epbSetting.m_url + "getServerVersion";
                JSONObject postParam = new JSONObject();
                JSONObject jsonParam = new JSONObject();

                jsonParam.put("charset", epbApplication.charset);
                // db_id is always sent as an empty string.
                jsonParam.put("db_id","");
                postParam.put("data", jsonParam);

                String result = HttpClient.invoke(epbUrl, postParam.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject jsonResult = new JSONObject(result);
                    String status = jsonResult.getString("status");
                    String message = jsonResult.getString("message");
                    status = EpbFunction.getString(status);
                    message = EpbFunction.getString(message);

                    // On "S", the server's message is replaced with the local success string, and
                    // the whole reply is carried forward for onPostExecute to read the version
                    // fields.
                    if("S".equals(status)) {
                        EpbReturnObject returnObject = new EpbReturnObject();
                        returnObject.status = "S";
                        returnObject.message = getString(R.string.string_success);
                        returnObject.object  = (Object)jsonResult;

                        return returnObject;
                    }

                    // Non-"S" replies still carry the parsed JSON, but onPostExecute only shows
                    // the message.
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = message;
                    returnObject.object  = (Object)jsonResult;

                    return returnObject;
                }
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = getString(R.string.string_message_no_return_network);

                return returnObject;
            } catch (Throwable t) {
                String message = t.getMessage();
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
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                String status = returnObject.status;
                String message = returnObject.message;
                if(!"S".equals(status)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    // Only the "S" branch reaches here, so object is always the JSONObject stored
                    // in doInBackground.
                    JSONObject jsonResult = (JSONObject)returnObject.object;

                    String verNum = jsonResult.getString("ver_num");
                    String verStr = jsonResult.getString("ver_str");
                    verNum = EpbFunction.getString(verNum);
                    verStr = EpbFunction.getString(verStr);
                    //get web version
                    EpbSetting.m_web_ver = EpbFunction.getString(jsonResult.optString("web_ver", ""));

                    //check version
                    int svrVerNum = Integer.parseInt(verNum);
                    // Integer.parseInt throws on a non-numeric ver_num; the catch below then shows
                    // a toast. For example, server 12 against local 11 opens the patch screen,
                    // while 11 against 11 continues to login.
                    if(svrVerNum > EpbSetting.m_ver_num) {
                        PatchFragment fragment = PatchFragment.newInstance(epbApplication);
                        // The patch screen receives the server's version number and label directly
                        // through its fields.
                        fragment.m_ver_num = svrVerNum;
                        fragment.m_ver_str = verStr;
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.mainActivityRelativeLayout, fragment, "patchFragment");
                        fragmentTransaction.commit();
                    } else {
                        // Cancels any credential request still running, so only the newest one
                        // delivers a result.
                        if (loginAsyncTask != null) {
                            loginAsyncTask.cancel(true);
                            loginAsyncTask = null;
                        }
                        // Started from onPostExecute on the UI thread, as AsyncTask.execute
                        // requires.
                        loginAsyncTask = new LoginAsyncTask(userId, password);
                        loginAsyncTask.execute();
                    }

                }



            } catch (Exception ex) {
                // The dialog is dismissed again in case the exception came from the reply handling
                // after the first dismiss.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

        private void setEnablement(boolean enabled) {
        }
    }

    /**
     * Must be implemented by the host activity, as enforced in onAttach; onButtonPressed passes
     * URIs to it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
