/*
 * Hosts a single container (mainActivityRelativeLayout) whose fragment is swapped between login,
 * online or offline menu, settings, location and patch screens. On a fresh start the login flags
 * stored in EpbApplication pick the screen. An online login first asks the server for its version:
 * a server version number above EpbSetting.m_ver_num leads to the patch screen, and any other
 * value leads to the menu. Action bar items open settings, location, logout, exit, login info and
 * about. Two AsyncTask fields track background version queries so that each can be cancelled
 * before a new run or in onDestroy.
 */
package com.bririren.epb_handheld.login;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.EpbSetting;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONObject;

/**
 * The single onFragmentInteraction(Uri) below has an empty body, so no fragment callback changes
 * this activity's state.
 */
public class MainActivity extends AppCompatActivity
        implements LoginFragment.OnFragmentInteractionListener, SettingFragment.OnFragmentInteractionListener, LocationFragment.OnFragmentInteractionListener, LocationOfflineFragment.OnFragmentInteractionListener, LoginEmpFragment.OnFragmentInteractionListener, MenuFragment.OnFragmentInteractionListener, MenuOfflineFragment.OnFragmentInteractionListener, MenuSubFragment.OnFragmentInteractionListener , PatchFragment.OnFragmentInteractionListener{

    /**
     * Preference keys for this activity's own preferences; logout removes the first two.
     */
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";
    public static final String KEY_OFFLINE = "KEY_OFFLINE";

    /**
     * Application object, cast in onCreate; it holds the login flags (m_epbInfo.m_epbUser), the
     * settings and the charset read by every screen switch and server call here.
     */
    private EpbApplication epbApplication;

    /**
     * Null until first started; kept so that a running query can be cancelled before a new one
     * starts and when the activity is destroyed.
     */
    private GetServerVersionAsyncTask getServerVersionAsyncTask = null;
    private GetServerVersionAsyncTask2 getServerVersionAsyncTask2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the items inflated in onCreateOptionsMenu appear
        // on it.
        setSupportActionBar(toolbar);

        // Must be assigned before showLoginOrMenuFragment, which reads the login flags through
        // this field.
        epbApplication = (EpbApplication) getApplication();

        //是否揀貨
        epbApplication.m_epbSetting.pickFlg = true;

        // Only on a fresh start: after recreation the framework restores the fragment already in
        // the container, and replacing it again would discard that state and rerun the server
        // query.
        if(savedInstanceState==null){
            showLoginOrMenuFragment();
        }
    }

    @Override
    protected void onDestroy() {
        // A run that outlives this activity must not touch its fragments or windows.
        if(getServerVersionAsyncTask != null){
            getServerVersionAsyncTask.cancel(true);
        }
        if(getServerVersionAsyncTask2 != null){
            getServerVersionAsyncTask2.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem menuItem_setting = menu.findItem(R.id.menu_setting);
        MenuItem menuItem_location = menu.findItem(R.id.menu_location);
        MenuItem menuItem_logout = menu.findItem(R.id.menu_logout);
        MenuItem menuItem_exit = menu.findItem(R.id.menu_exit);
        MenuItem menuItem_login_info = menu.findItem(R.id.menu_login_info);
        MenuItem menuItem_about = menu.findItem(R.id.menu_about);

        // Visibility is fixed each time the menu is built, whatever the login state: only setting,
        // exit and about are shown. Nothing in this class makes location, logout or login info
        // visible later.
        menuItem_setting.setVisible(true);
        menuItem_location.setVisible(false);
        menuItem_logout.setVisible(false);
        menuItem_exit.setVisible(true);
        menuItem_login_info.setVisible(false);
        menuItem_about.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_setting) {
            showSettingFragment();
        } else if (id == R.id.menu_location){
            showLocationFragment();
        } else if (id == R.id.menu_logout) {
            logout();
        } else if (id == R.id.menu_exit) {
            finish();
        } else if (id == R.id.menu_login_info) {
            showLoginInfo();
        } else if (id == R.id.menu_about) {
            showAbout();
        }

        // Handled items still fall through to the superclass, so its result is returned rather
        // than true.
        return super.onOptionsItemSelected(item);
    }

    private void showLocationFragment(){
        // An online login is checked first, and with neither flag set nothing happens. Both
        // variants use the tag "locationFragment" and join the back stack, so Back returns to the
        // previous screen.
        if(epbApplication.m_epbInfo.m_epbUser.logined)
        {
            LocationFragment fragment = LocationFragment.newInstance(epbApplication);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.mainActivityRelativeLayout, fragment, "locationFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else if(epbApplication.m_epbInfo.m_epbUser.loginedOffline)
        {
            LocationOfflineFragment fragment = LocationOfflineFragment.newInstance(epbApplication);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.mainActivityRelativeLayout, fragment, "locationFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void showSettingFragment(){
        // The setting item is always visible, so this can replace the login screen as well as a
        // menu, and Back restores it.
        SettingFragment fragment = SettingFragment.newInstance(epbApplication);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.mainActivityRelativeLayout, fragment, "settingFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showLoginFragment(){

        LoginFragment loginFragment = LoginFragment.newInstance(epbApplication);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.mainActivityRelativeLayout,loginFragment,"loginFragment");
        // commitAllowingStateLoss lets this run from a task's onPostExecute after the activity
        // state was saved, where commit() would throw. The login screen is not added to the back
        // stack.
        transaction.commitAllowingStateLoss();
    }

    private void showLoginOrMenuFragment(){

        // Three cases. With neither flag set, the login screen opens. If loginedOffline is set,
        // the offline menu opens, even when logined is also set (showLocationFragment prefers the
        // online flag instead). Otherwise, for example logined=true and loginedOffline=false, the
        // version task decides between the patch screen and the menu.
        if(!epbApplication.m_epbInfo.m_epbUser.logined && !epbApplication.m_epbInfo.m_epbUser.loginedOffline){


            LoginFragment loginFragment = LoginFragment.newInstance(epbApplication);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.mainActivityRelativeLayout,loginFragment,"loginFragment");
            // A plain commit is enough here because this path runs from onCreate, before any state
            // is saved.
            transaction.commit();
        }
        else if(epbApplication.m_epbInfo.m_epbUser.loginedOffline)
        {
            MenuOfflineFragment fragment = MenuOfflineFragment.newInstance(epbApplication);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.mainActivityRelativeLayout, fragment, "menuFragment");
            transaction.commit();
        }
        else
        {

            // Cancelling the previous run keeps an older result from switching the fragment after
            // a newer one.
            if(getServerVersionAsyncTask != null){
                getServerVersionAsyncTask.cancel(true);
            }

            getServerVersionAsyncTask = new GetServerVersionAsyncTask();
            getServerVersionAsyncTask.execute();

        }
    }

    private void showMenuFragment(){
        // Reached from the version task's success path, so it uses commitAllowingStateLoss for the
        // same reason as showLoginFragment.
        MenuFragment fragment = MenuFragment.newInstance(epbApplication);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.mainActivityRelativeLayout, fragment, "menuFragment");
        transaction.commitAllowingStateLoss();
    }

    private void logout() {

        // Uses this activity's own preferences. Only the user id and password
        // are removed; KEY_OFFLINE is left as it is.
        final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_PASSWORD);
        editor.commit();

        // Application-level login info is cleared after the stored credentials, and before the
        // screens are reset.
        epbApplication.clearInfo();

        // A null name with INCLUSIVE pops every back stack entry, so Back cannot return to a
        // screen of the logged-out session once login replaces the container.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        showLoginFragment();

    }

    private void showLoginInfo() {
        DialogLoginInfo dialogLoginInfo = new DialogLoginInfo(MainActivity.this,epbApplication);
        dialogLoginInfo.show();
    }

    private void showAbout() {

        // The server's version text is cached in the static EpbSetting.m_web_ver. If it is null or
        // exactly three spaces, it is fetched first and the task shows the dialog. Any other
        // value, an empty string included, counts as already fetched and the dialog opens at once.
        if(EpbSetting.m_web_ver==null ||"   ".equals(EpbSetting.m_web_ver)) {

            if (getServerVersionAsyncTask2 != null) {
                getServerVersionAsyncTask2.cancel(true);
            }

            getServerVersionAsyncTask2 = new GetServerVersionAsyncTask2(MainActivity.this,epbApplication);
            getServerVersionAsyncTask2.execute();
        }
        else
        {
            DialogAbout dialogAbout = new DialogAbout(MainActivity.this,epbApplication);
            dialogAbout.show();
        }
    }

    /**
     * Startup version check, run only for an online login; it reads the outer activity's
     * epbApplication field.
     */
    private class GetServerVersionAsyncTask extends AsyncTask<Void,Void,EpbReturnObject>{

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                // Plain concatenation, so m_url must already end with whatever separator the
                // server expects before "getServerVersion".
                String url = epbApplication.m_epbSetting.m_url + "getServerVersion";
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset",epbApplication.charset);
                data.put("db_id","");
                // Request body is {"data":{"charset":<app charset>,"db_id":""}}.
                json.put("data",data);
                String result = HttpClient.invoke(url, json.toString());

                // A null or empty response becomes a failure with the network message, without any
                // attempt to parse JSON.
                if(result==null || "".equals(result)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                json = new JSONObject(result);
                // getString throws if "status" or "message" is absent; the catch below turns that
                // into a failure.
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));

                if("S".equals(status))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "S";
                    epbReturnObject.message = getString(R.string.string_success);
                    epbReturnObject.object = json;

                    return epbReturnObject;
                }
                else
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    // The reply is attached even on failure, but onPostExecute reads it only for
                    // status "S".
                    epbReturnObject.object = json;

                    return epbReturnObject;
                }

            }catch (Throwable e) {

                // Any error, JSON parse errors included, becomes an "F" result whose message may
                // be null, so onPostExecute always receives a non-null object.
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MainActivity.this);
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                // Dismissed before any branch so the progress dialog cannot stay up on either
                // outcome.
                ProgressDialogUtil.dismissProgressDialog();

                if(MainActivity.this == null) {
                    Log.d(this.getClass().getName(),"context has been destroyed");
                    return;
                }

                // On failure the message is toasted and the login screen is shown. The logined
                // flag is not changed here.
                if(!"S".equals(epbReturnObject.status))
                {
                    Toast.makeText(MainActivity.this,epbReturnObject.message,Toast.LENGTH_LONG).show();
                    showLoginFragment();
                }
                else
                {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    String ver_num = EpbFunction.getString(jsonObject.getString("ver_num"));
                    String ver_str = EpbFunction.getString(jsonObject.getString("ver_str"));
                    // Cached here so that a later About request can skip the second query.
                    EpbSetting.m_web_ver = EpbFunction.getString(jsonObject.optString("web_ver",""));

                    // A non-numeric ver_num throws NumberFormatException, which the catch below
                    // turns into a toast and the login screen. For example, ver_num "12" with
                    // m_ver_num 10 gives 12 > 10, so the patch screen opens; 10 or lower opens the
                    // menu.
                    int ver_num_int = Integer.parseInt(ver_num);
                    // A newer server version requires patching before the menu is shown
                    if(ver_num_int > EpbSetting.m_ver_num)
                    {
                        PatchFragment patchFragment = PatchFragment.newInstance(epbApplication);
                        // The target version is set straight on the new fragment after
                        // newInstance, before it is committed.
                        patchFragment.m_ver_num = ver_num_int;
                        patchFragment.m_ver_str = ver_str;

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.mainActivityRelativeLayout, patchFragment, "patchFragment");
                        transaction.commitAllowingStateLoss();
                    }
                    else
                    {
                        showMenuFragment();
                    }
                }

            } catch (Exception e) {
                // Any error while handling the result, such as a missing ver_num or ver_str, also
                // falls back to the login screen.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                showLoginFragment();
            } finally {
                setEnablement(true);
            }
        }

        private void setEnablement(boolean enabled) {

        }

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Sends the same request as the startup task, but only to fill m_web_ver before the about
     * dialog. Its result never changes the fragment in the container.
     */
    private class GetServerVersionAsyncTask2 extends AsyncTask<Void,Void,EpbReturnObject>{

        /**
         * Context comes from showAbout and is used to build the dialog. The epbApplication field
         * hides the outer field of the same name and holds whatever showAbout passed.
         */
        private Context context;
        private EpbApplication epbApplication;

        private GetServerVersionAsyncTask2(Context context,EpbApplication epbApplication) {
            this.context = context;
            this.epbApplication = epbApplication;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = epbApplication.m_epbSetting.m_url + "getServerVersion";
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset",epbApplication.charset);
                data.put("db_id","");
                json.put("data",data);
                String result = HttpClient.invoke(url, json.toString());

                if(result==null || "".equals(result)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    // getString resolves on the enclosing activity, not on the stored context.
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                json = new JSONObject(result);
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));

                if("S".equals(status))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "S";
                    epbReturnObject.message = getString(R.string.string_success);
                    epbReturnObject.object = json;

                    return epbReturnObject;
                }
                else
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;

                    return epbReturnObject;
                }

            }catch (Throwable e) {

                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MainActivity.this);
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                ProgressDialogUtil.dismissProgressDialog();

                if(MainActivity.this == null) {
                    Log.d(this.getClass().getName(),"context has been destroyed");
                    return;
                }

                // A failed fetch is ignored, so m_web_ver stays as it was and the next About
                // request queries again if it is still null or blank.
                if(!"S".equals(epbReturnObject.status)) {
                }
                else{
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    EpbSetting.m_web_ver = EpbFunction.getString(jsonObject.optString("web_ver",""));
                }

            } catch (Exception e) {
                // The exception is swallowed; the finally block still shows the dialog.
                ProgressDialogUtil.dismissProgressDialog();
            } finally {
                // The about dialog is shown whether or not the version was fetched
                setEnablement(true);
                // Shown in every outcome, with whatever m_web_ver holds at this point.
                DialogAbout dialogAbout = new DialogAbout(context,epbApplication);
                dialogAbout.show();
            }
        }

        private void setEnablement(boolean enabled){}
    }
}
