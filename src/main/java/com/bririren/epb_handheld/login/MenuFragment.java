/*
 * Displays the signed-in user's top-level application menu as a list and routes each tap to a
 * submenu, an exit prompt or an application launch. When the view is first created,
 * LoadEpbDataTask posts the user id to the server's getApp endpoint. It builds a two-level tree
 * from the flat reply and fills the lazily created adapter. Two settings tasks fetch the picture
 * URL and the privilege and pick flags into epbApplication.m_epbSetting and save them; the
 * privilege flag then decides whether taps go through CheckAppPriviligeAsyncTask. The adapter
 * contents and the loaded flag are carried across recreation in the saved-state bundle.
 */
package com.bririren.epb_handheld.login;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BaseFragment;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbApp;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epbDataList";

    private String mParam1;
    private String mParam2;

    /**
     * Set by newInstance; when the fragment is recreated without it, onCreate falls back to the
     * activity's application object.
     */
    private EpbApplication epbApplication;

    private OnFragmentInteractionListener mListener;
    /**
     * True only after LoadEpbDataTask delivers a list; onCreateView uses it to skip reloading when
     * restored data is already in the adapter.
     */
    private boolean blockInitialized = false;
    private boolean bInit = false;
    private boolean bGetSetting2 = false;
    /**
     * Task handles are kept so that starting a new run of the same task can cancel the one still
     * pending.
     */
    private LoadEpbDataTask loadEpbDataTask;
    private GetSettingAsyncTask getSettingAsyncTask = null;
    private GetSetting2AsyncTask getSetting2AsyncTask = null;
    private CheckAppPriviligeAsyncTask checkAppPriviligeAsyncTask = null;

    /**
     * Created on first use by getAdapter; never assign it directly, since the item layout is
     * chosen there.
     */
    private EpbDataAdapter adapter;

    public MenuFragment() {
        // Required empty public constructor
    }

    /**
     * The argument bundle is left empty and the application is stored straight on the instance, so
     * it does not survive recreation; onCreate covers that case.
     */
    public static MenuFragment newInstance(EpbApplication epbApp) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApp;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The entry is taken from the adapter by list position, so it reflects whatever
        // LoadEpbDataTask or onCreate last put there.
        EpbApp epbApp = getAdapter().getItem(position);
        if("G".equals(epbApp.appType)){
            // A group entry with no children does nothing.
            if( epbApp.appList.size() <= 0 ){
                return;
            }
            MenuSubFragment fragment = MenuSubFragment.newInstance(epbApplication, epbApp.appList);
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The submenu replaces this fragment in mainActivityRelativeLayout and is put on the
            // back stack, so Back returns to this menu.
            transaction.replace(R.id.mainActivityRelativeLayout, fragment, "menuSubFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }else if("HAEXIT".equals(epbApp.appCode)){

            // This branch is reached by the synthetic exit entry that LoadEpbDataTask appends;
            // confirming finishes the whole hosting activity.
            String titleStr = getString(R.string.string_information);
            String messageStr = getString(R.string.string_message_want_exit);
            String yesStr = getString(R.string.string_yes);
            String noStr = getString(R.string.string_no);

            new AlertDialog.Builder(getActivity())
                    .setTitle( titleStr )
                    .setMessage(messageStr)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(yesStr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    getActivity().finish();
                            }} )
                    .setNegativeButton(noStr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                            } } )
                    .create().show();
        }else{
            // privFlg is filled in by GetSetting2AsyncTask. When it is true, every launch waits
            // for a server check. Cancelling the earlier check means that only the latest tap can
            // launch anything, because a cancelled AsyncTask does not run onPostExecute.
            if(epbApplication.m_epbSetting.privFlg == true){
                if(checkAppPriviligeAsyncTask!=null)checkAppPriviligeAsyncTask.cancel(true);
                checkAppPriviligeAsyncTask = new CheckAppPriviligeAsyncTask(epbApp);
                checkAppPriviligeAsyncTask.execute();
            }else{
                // With privilege checks off, the entry is launched at once, with no server round
                // trip.
                AppInvoke.invokeApp(getActivity(), epbApp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any getAdapter call, because getAdapter reads padFlg from
        // epbApplication.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if(savedInstanceState != null){

            // The cast matches the ArrayList of EpbApp written by onSaveInstanceState. Restoring
            // it here fills the adapter before onCreateView attaches it to the list.
            List<EpbApp> epbAppList = (List<EpbApp>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbAppList!= null){
                getAdapter().clear();
                getAdapter().addAll(epbAppList);
            }

            // Defaults to false when the key is absent, which makes onCreateView reload the menu.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.login_fragment_menu, container, false);

        ListView listView = (ListView) view.findViewById(R.id.menuFragmentListView);
        // The same adapter instance is reused across view recreations, so restored or loaded items
        // appear without another fetch.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView( view.findViewById( R.id.menuFragmentListEmptyView));

        // On the first creation, or while no load has succeeded, the menu is fetched and the empty
        // view shows loading indicators. Otherwise the empty view shows the no-data text, since
        // any restored items are already in the adapter.
        if (!blockInitialized) {
            if(loadEpbDataTask!=null)loadEpbDataTask.cancel(true);
            loadEpbDataTask  = new LoadEpbDataTask();
            loadEpbDataTask.execute();
            adjustEmptyView(view, true);
        }else{
            adjustEmptyView(view, false);
        }
        // Without this call, onPrepareOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        if(!bInit){
            if(getSettingAsyncTask!=null)getSettingAsyncTask.cancel(true);
            getSettingAsyncTask = new GetSettingAsyncTask();
            getSettingAsyncTask.execute();
        }

        if(!bGetSetting2){
            if(getSetting2AsyncTask!=null)getSetting2AsyncTask.cancel(true);
            getSetting2AsyncTask = new GetSetting2AsyncTask();
            getSetting2AsyncTask.execute();
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItemSetting = menu.findItem(R.id.menu_setting);
        MenuItem menuItemLocationInfo = menu.findItem(R.id.menu_location);
        MenuItem menuItemLogout = menu.findItem(R.id.menu_logout);
        MenuItem menuItemExit = menu.findItem(R.id.menu_exit);
        MenuItem menuItemLoginInfo = menu.findItem(R.id.menu_login_info);
        MenuItem menuItemAbout = menu.findItem(R.id.menu_about);

        menuItemSetting.setVisible(false);
        menuItemLocationInfo.setVisible(true);
        menuItemLogout.setVisible(true);
        menuItemExit.setVisible(false);
        menuItemLoginInfo.setVisible(true);
        menuItemAbout.setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a serializable copy of the adapter items together with the load flag, so that
        // onCreate can restore the list without a network call.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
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
        // Cleared so the fragment keeps no reference to a detached host; onButtonPressed then does
        // nothing.
        mListener = null;
    }

    /**
     * super.getView inflates or recycles the item layout chosen in getAdapter; the text is then
     * overwritten with "appId  appName", and the icon marks groups (type "G") apart from
     * launchable entries.
     */
    private class EpbDataAdapter extends ArrayAdapter<EpbApp>{

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view =  super.getView(position, convertView, parent);

            EpbApp epbApp = getItem(position);
            TextView appNameTextView = (TextView) view.findViewById(R.id.itemAppNameTextView);
            appNameTextView.setText(epbApp.appId + "  " + epbApp.appName);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if( "G".equals(epbApp.appType) ){
                imageView.setImageResource(R.drawable.node);
            }else{
                imageView.setImageResource(R.drawable.leaf);
            }

            return view;
        }

        /**
         * Copies the current items in display order into an ArrayList, the form that
         * onSaveInstanceState stores and onCreate casts back.
         */
        public  ArrayList<EpbApp> collectEpbDataList(){
            ArrayList<EpbApp> list = new ArrayList<EpbApp>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }

        public EpbDataAdapter(int listItemRes) {
            // Uses getActivity() as the context, so the adapter can only be built while the
            // fragment is attached.
            super(getActivity(), listItemRes, R.id.itemAppNameTextView);
        }

    }

    /**
     * loading=true shows the loading text and progress bar and hides the no-data text;
     * loading=false does the reverse. Views missing from the layout are skipped, so a layout may
     * leave any of them out.
     */
    private void adjustEmptyView(View view, boolean loading){
        View noDataView = view.findViewById(R.id.noDataTextView);
        if (noDataView != null ){
            noDataView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataView = view.findViewById(R.id.loadDataTextView);
        if (loadDataView != null) {
            loadDataView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private EpbDataAdapter getAdapter(){
        if(adapter!=null){
            return adapter;
        }else {
            // padFlg is read only on the first call; a later change to it does not switch the
            // layout of an adapter that already exists.
            if(epbApplication.m_epbSetting.padFlg){
                adapter = new EpbDataAdapter(R.layout.login_fragment_menu_item_pad);
                return adapter;
            }else {
                adapter = new EpbDataAdapter(R.layout.login_fragment_menu_item);
                return adapter;
            }
        }
    }

    /**
     * Executed with no parameters; the result's object holds the root list only when status is
     * "S".
     */
    private class LoadEpbDataTask extends AsyncTask<BigDecimal, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(BigDecimal... params) {
            try {

                EpbReturnObject epbReturnObject = null;

                String charset = epbApplication.charset;
                String backStr = getString(R.string.string_back);
                String exitStr = getString(R.string.string_exit);

                // Request body shape: {"data":{"userId":…,"charset":…}}, posted to m_url +
                // "getApp".
                JSONObject jsondata = new JSONObject();
                jsondata.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsondata.put("charset", charset);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", jsondata);
                String jsonStr = jsonObject.toString();
                String result = HttpClient.invoke(epbApplication.m_epbSetting.m_url + "getApp", jsonStr);

                // A null or empty reply becomes a failure carrying the no-network message, and no
                // parsing is attempted.
                if(result==null || "".equals(result) ){
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObj = new JSONObject(result);
                // jsonObj.getString throws when status or message is missing; the catch below
                // turns that into a failure result.
                String status     =  EpbFunction.getString(jsonObj.getString("status"));
                String message    =  EpbFunction.getString(jsonObj.getString("message"));
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;

                if("S".equals(status)){
                    JSONObject data = jsonObj.getJSONObject("data");
                    JSONArray ary = data.getJSONArray("app");
                    int size = ary.length();
                    List<EpbApp> allList = new ArrayList<EpbApp>();
                    // optString defaults absent fields to "", so the refAppId and appId
                    // comparisons below never meet null.
                    for(int i=0;i<size;i++){
                        JSONObject obj = ary.getJSONObject(i);
                        EpbApp epbApp = new EpbApp();
                        epbApp.refAppId = obj.optString("refAppId", "");
                        epbApp.appId = obj.optString("appId", "");
                        epbApp.appCode = obj.optString("appCode", "");
                        epbApp.appName = obj.optString("appName", "");
                        epbApp.appType = obj.optString("appType", "");
                        allList.add(epbApp);

                    }

                    List<EpbApp> root = new ArrayList<EpbApp>();
                    for(int i=0;i<size;i++){
                        EpbApp epbApp = allList.get(i);
                        // Only items whose refAppId is "62A" become top-level entries, in server
                        // order.
                        if("62A".equals(epbApp.refAppId)){
                            root.add(epbApp);
                        }
                    }

                    // Exit按钮
                    EpbApp epbAppExit = new EpbApp();
                    // The exit entry is appended last among the roots and shares their refAppId.
                    // Its type "J" is not "G", so a tap reaches the HAEXIT branch of onItemClick
                    // rather than the submenu branch.
                    epbAppExit.appType = "J";
                    epbAppExit.refAppId = "62A";
                    epbAppExit.appId = "HAEXIT";
                    epbAppExit.appCode = "HAEXIT";
                    epbAppExit.appName = exitStr;
                    root.add(epbAppExit);

                    int rootSize = root.size();
                    // For each root, every item whose refAppId equals the root's appId is attached
                    // as a child, in server order. Example: for a root "A1" and items with
                    // refAppId "A1", "B", "A1", the root's appList becomes [first A1 child, second
                    // A1 child, back entry]. Only direct children are attached here.
                    for(int i=0;i<rootSize;i++){
                        EpbApp epbAppRoot = root.get(i);
                        for(int j=0;j<size;j++){
                            EpbApp epbApp = allList.get(j);
                            if( epbAppRoot.appId.equals(epbApp.refAppId)){
                                epbAppRoot.appList.add(epbApp);
                            }
                        }
                        // 退回按钮
                        EpbApp epbAppBack = new EpbApp();
                        // A back entry is appended to every root's list, the exit entry included,
                        // so each list ends with it after any real children.
                        epbAppBack.appType = "J";
                        epbAppBack.refAppId = epbAppRoot.appId;
                        epbAppBack.appId = "HABACK";
                        epbAppBack.appCode = "HABACK";
                        epbAppBack.appName = backStr;
                        epbAppRoot.appList.add(epbAppBack);
                    }
                    epbReturnObject.object = root;

                }
                return epbReturnObject;

            } catch (Throwable e) {
                // Throwable is caught, so JSON and network errors alike come back as status "F";
                // the message may be null.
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
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            ProgressDialogUtil.dismissProgressDialog();
            // Once the fragment is detached, the result is dropped: the adapter is not filled and
            // blockInitialized stays false.
            if(getActivity()==null){
                Log.d(this.getClass().getName(), "context has been destroyed");
                return;
            }

            if(!"S".equals(result.status)){
                // On failure the adapter keeps its previous items and the loading indicators stay
                // visible.
                Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            }else{
                List<EpbApp> list = (List<EpbApp>) result.object;
                if(list!=null){
                    getAdapter().clear();
                    getAdapter().addAll(list);

                    // Set only when a list was delivered, so a failed or dropped load is retried
                    // on the next onCreateView.
                    blockInitialized = true;

                    // getView() is null when the view has been destroyed; the adapter is still
                    // filled, and the next onCreateView shows it.
                    View rootView = getView();
                    if (rootView!=null){
                        adjustEmptyView(rootView, false);
                    }
                }
            }
        }

    }

    /**
     * Posts an empty body to m_url + "getSetting" and passes the whole parsed reply to
     * onPostExecute.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String jsonStr = "";
                EpbReturnObject epbReturnObject = null;

                String result = HttpClient.invoke(epbApplication.m_epbSetting.m_url + "getSetting", jsonStr);

                if(result==null || "".equals(result) ){
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObj = new JSONObject(result);
                String status     =  EpbFunction.getString(jsonObj.getString("status"));
                String message    =  EpbFunction.getString(jsonObj.getString("message"));
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;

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
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if(getActivity()==null){
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // A failed settings fetch shows the message and closes the activity.
                if(!"S".equals(result.status)){
                    // 配置获取失败
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }else{
                    // 配置获取成功
                    JSONObject obj = (JSONObject)result.object;
                    JSONObject objData = obj.getJSONObject("data");

                    // A missing picture_url is stored as "".
                    epbApplication.m_epbSetting.m_picture_url = objData.optString("picture_url", "");

                    epbApplication.saveSetting();

                    bGetSetting2 = true;
                }
            }catch (Exception e) {
                // Any error while reading the reply, such as a missing "data" object, also closes
                // the activity.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            } finally {
            }
        }
    }

    /**
     * Sends a query text in data.sql to m_url + "getData" and reads the two named system settings
     * from data.item.
     */
    private class GetSetting2AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {

                JSONObject jsonObject = new JSONObject();
                JSONObject jsondata = new JSONObject();
                jsondata.put("sql","select ep_sysutl.GET_SYS_STR_SETTING('SYS_HHCHECKPRI') as SYS_HHCHECKPRI," +
                        "ep_sysutl.GET_SYS_STR_SETTING('SYS_HAPICKFLG') as SYS_HAPICKFLG from dual");
                jsonObject.put("data", jsondata);
                String result = HttpClient.invoke(epbApplication.m_epbSetting.m_url + "getData", jsonObject.toString());

                if(result==null || "".equals(result) ){
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObj = new JSONObject(result);
                String status     =  EpbFunction.getString(jsonObj.getString("status"));
                String message    =  EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;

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
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if(getActivity()==null){
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                if(!"S".equals(result.status)){
                    // 配置获取失败
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // When the settings cannot be read, privFlg is forced on and saved, so every
                    // launch goes through the server check.
                    epbApplication.m_epbSetting.privFlg = true;
                    epbApplication.saveSetting();
                }else{
                    // 配置获取成功
                    JSONObject obj = (JSONObject)result.object;
                    JSONObject objData = obj.getJSONObject("data");
                    JSONArray ary = objData.getJSONArray("item");
                    int size = ary.length();
                    // Each row overwrites both flags and saves them, so the last row wins; an
                    // empty item array leaves the flags unchanged and saves nothing.
                    for(int i=0;i<size;i++){
                        JSONObject o = ary.getJSONObject(i);
                        // Only an exact "Y" turns privilege checks on; a missing value becomes ""
                        // and turns them off.
                        String sHHCHECKPRI = o.optString("SYS_HHCHECKPRI", "");
                        if("Y".equals(sHHCHECKPRI)){
                            epbApplication.m_epbSetting.privFlg = true;
                        }else{
                            epbApplication.m_epbSetting.privFlg = false;
                        }

                        // The default "Y" keeps pickFlg on when the column is absent; only an
                        // exact "N" turns it off.
                        String sHAPICKFLG = o.optString("SYS_HAPICKFLG", "Y");
                        if("N".equals(sHAPICKFLG)){
                            epbApplication.m_epbSetting.pickFlg = false;
                        }else{
                            epbApplication.m_epbSetting.pickFlg = true;
                        }

                        epbApplication.saveSetting();
                    }
                    bInit =  true;
                }
            }catch (Exception e) {
                // Errors while reading the reply close the activity, as in GetSettingAsyncTask.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            } finally {
            }
        }
    }

    private class CheckAppPriviligeAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The tapped entry is captured at construction, so the launch after the check uses that
         * entry even if the list changes meanwhile.
         */
        private final EpbApp epbApp;

        private CheckAppPriviligeAsyncTask(EpbApp epbApp){
            this.epbApp = epbApp;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {

                String  url = epbApplication.m_epbSetting.m_url + "checkAppPrivilige";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsondata = new JSONObject();
                // Request body: {"data":{"charset","appCode","locId","userId"}}, posted to m_url +
                // "checkAppPrivilige".
                jsondata.put("charset", epbApplication.charset);
                jsondata.put("appCode", epbApp.appCode);
                jsondata.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsondata.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", jsondata);

                String result = HttpClient.invoke(url, jsonObject.toString());


                if(result==null || "".equals(result) ){
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObj = new JSONObject(result);
                String status     =  EpbFunction.getString(jsonObj.getString("status"));
                String message    =  EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObj;
                return epbReturnObject;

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
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if(getActivity()==null){
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                String titleStr = getString(R.string.string_information);
                String okStr = getString(R.string.string_ok);

                // A failed check is shown in an information dialog, and the entry is not launched.
                if(!"S".equals(result.status)){
                    new AlertDialog.Builder(getActivity())
                            .setTitle(titleStr)
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okStr,
                                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} } )
                            .create()
                            .show();
                }else{
                    JSONObject obj = (JSONObject)result.object;
                    JSONObject objData = obj.getJSONObject("data");
                    // right defaults to "N", so a reply without the field is treated as no
                    // privilege.
                    String right = objData.optString("right", "N");
                    if("Y".equals(right)){
                        AppInvoke.invokeApp(getActivity(), epbApp);
                    }else {
                        String onPriStr = getString(R.string.string_no_privilige);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(titleStr)
                                .setMessage(onPriStr)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okStr,
                                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} } )
                                .create()
                                .show();
                    }

                }
            }catch (Exception e) {
                // Errors while reading the reply only show a toast; unlike the settings tasks, the
                // activity stays open.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
            }
        }
    }

    /**
     * Host activities must implement this; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * On API 24 and later the first entry of the configuration's locale list is used; earlier
     * versions read the single locale field. The result is the bare language code, for example
     * "en".
     */
    public static String getSysLang(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getLanguage();
    }

}
