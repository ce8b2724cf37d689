/*
 * Acts as the menu of the stock-in module: it opens the stock-in, change-bin and stock-move
 * screens and closes the activity on back. When its view is first built, it fetches the user's
 * default warehouse from the server in a background task and keeps its ID in sWH_ID. Each menu
 * button hands that ID to the screen it opens, so a button pressed before the reply arrives passes
 * an empty ID. Both AsyncTask classes follow one pattern: doInBackground posts JSON through
 * HttpClient and wraps the reply in an EpbReturnObject, and onPostExecute treats any status other
 * than "S" as failure.
 */
package com.bririren.epb_handheld.mlstockin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class MlstockinMainFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EpbApplication epbApplication;
    /**
     * Module code and handheld type given to newInstance and passed unchanged to every screen the
     * menu opens.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Set only after a successful settings reply in GetSettingAsyncTask.
     */
    private boolean bInit = false;
    /**
     * Becomes true only after the default-warehouse reply succeeds; while it is false, every
     * onCreateView starts a new lookup.
     */
    private boolean bDefault = false;
    /**
     * Empty until GetDefaultAsyncTask succeeds, and left empty if the reply has no WH_ID.
     */
    private String sWH_ID = "";
    private String sWH_NAME = "";

    private GetSettingAsyncTask getSettingAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    public MlstockinMainFragment() {
        // Required empty public constructor
    }
    public static MlstockinMainFragment newInstance(String sAPP_CODE,String sHH_TYPE) {
        MlstockinMainFragment fragment = new MlstockinMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application object is cast here rather than passed in, so the host's application
        // must be an EpbApplication.
        epbApplication = (EpbApplication) getActivity().getApplication();

        View view = inflater.inflate(R.layout.mlstockin_fragment_main, container, false);

        Button btnStockIn = (Button) view.findViewById(R.id.btnStockIn);
        btnStockIn.setOnClickListener(this);


        Button btnStockMove = (Button) view.findViewById(R.id.btnStockMove);
        btnStockMove.setOnClickListener(this);

        Button btnChangeBin = (Button) view.findViewById(R.id.btnChangeBin);
        btnChangeBin.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Load the user's default warehouse once
        if (!bDefault) {
            // A lookup still running from an earlier view is cancelled, so only one reply updates
            // the warehouse fields.
            if (this.getDefaultAsyncTask != null) {
                this.getDefaultAsyncTask.cancel(true);
            }

            // The IDs come from the logged-in user held by the application. onPreExecute shows the
            // progress dialog before the request starts.
            this.getDefaultAsyncTask = new GetDefaultAsyncTask(
                    epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId
            );
            this.getDefaultAsyncTask.execute();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnStockIn:
                // Each button replaces the whole container with its screen and adds the
                // transaction to the back stack. Back then returns to this same menu instance, and
                // because bDefault is already true, no second lookup is made.
                MlstockinStockinFragment mlstockinStockinFragment = MlstockinStockinFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,sWH_ID);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.mlstockinActivityRelativeLayout,
                        mlstockinStockinFragment, "stockinFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.btnChangeBin:
                MlstockinChangbinFragment mlstockinStockChangbinFragment = MlstockinChangbinFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,sWH_ID);
                FragmentTransaction changbingramentTransaction = getFragmentManager().beginTransaction();
                changbingramentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                changbingramentTransaction.replace(R.id.mlstockinActivityRelativeLayout,
                        mlstockinStockChangbinFragment, "changebinFragment");
                changbingramentTransaction.addToBackStack(null);
                changbingramentTransaction.commit();
                break;
            case R.id.btnStockMove:
                MlstockinStockmoveFragment mlstockinStockmoveFragment = MlstockinStockmoveFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,sWH_ID);
                FragmentTransaction stockmoveFragmentTransaction = getFragmentManager().beginTransaction();
                stockmoveFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                stockmoveFragmentTransaction.replace(R.id.mlstockinActivityRelativeLayout,
                        mlstockinStockmoveFragment, "stockmoveFragment");
                stockmoveFragmentTransaction.addToBackStack(null);
                stockmoveFragmentTransaction.commit();
                break;
            case R.id.btnBack :
                back();
                break;
            default:
                break;
        }
    }

    private void back() {
        // Back from the menu ends the whole activity instead of popping a fragment.
        getActivity().finish();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true for IME_ACTION_DONE marks the action as consumed; every other action
        // returns false and is left to the TextView's own handling.
        boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:

                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private void setEnablement(boolean enabled) {
    }

    /**
     * Fetches the default warehouse for the current user and stores its ID and name in the
     * fragment's fields.
     */
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {

                String url = epbApplication.m_epbSetting.m_url + "getDefaultWH";
                JSONObject jsonPost = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The request body is {"data":{orgId,locId,userId}}, with each value read from the
                // application's current user when the task runs.
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonPost.put("data", jsonData);

                String sJSON = HttpClient.invoke(url, jsonPost.toString());

                // A null or empty reply becomes status "F" with the no-network message, so
                // onPostExecute always receives an object.
                if (null != sJSON && !"".equals(sJSON)) {
                    JSONObject jsonObject = new JSONObject(sJSON);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                // Any failure, including a network or JSON error, becomes status "F"; the message
                // is the exception's own and may be null.
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MlstockinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                // The dialog is dismissed before the activity check, so it does not stay up after
                // the fragment has gone.
                ProgressDialogUtil.dismissProgressDialog();
                final Activity activity = MlstockinMainFragment.this.getActivity();
                // Stops here when the fragment is no longer attached, because the toast and finish
                // below need the activity.
                if (activity == null) return;

               // A status other than "S" shows the server's message and closes the activity.
               if (!"S".equals(returnObject.status)) {
                    Toast.makeText(activity, returnObject.message, Toast.LENGTH_LONG).show();
                    MlstockinMainFragment.this.getActivity().finish();
                } else {
                        JSONObject jsonObject = (JSONObject) returnObject.object;

                        JSONObject jsonData = jsonObject.getJSONObject("data");

                       // Missing keys give empty strings. Setting bDefault stops onCreateView from
                       // asking again.
                       sWH_ID = jsonData.optString("WH_ID", "");
                       sWH_NAME = jsonData.optString("WH_NAME", "");
                       bDefault = true;
                }
            } catch (Exception e) {
                // A reply without a data object lands here. The toast shows the error, but the
                // activity stays open and bDefault stays false, so the next onCreateView retries.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(MlstockinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the DEFDEPT application setting for an org, location and module through the getData
     * endpoint, which takes a whole SQL statement in its body.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;
        private final String appCode;


        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(final Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                final StringBuilder sql = new StringBuilder();

                // Quotes are doubled to keep the values inside the SQL string literals
                sql.append("select");
                // Example: orgId O'K, locId L1 and appCode SI give select
                // ep_sysutl.get_app_str_setting('O''K','L1','SI','DEFDEPT') as SCANFLG from dual.
                // A null value throws here and ends up as status "F" in the catch below.
                sql.append(" ep_sysutl.get_app_str_setting('");
                sql.append(orgId.replaceAll("'", "''"));
                sql.append("','");
                sql.append(locId.replaceAll("'", "''"));
                sql.append("','");
                sql.append(appCode.replaceAll("'", "''"));
                sql.append("','");
                sql.append("DEFDEPT");
                sql.append("') as SCANFLG");
                sql.append(" from dual");

                JSONObject jsonPost = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql.toString());

                jsonPost.put("data", jsonData);

                String sJSON = HttpClient.invoke(url, jsonPost.toString());

                // Reply handling matches GetDefaultAsyncTask: an empty reply or any exception
                // yields status "F" with a message.
                if (null != sJSON && !"".equals(sJSON)) {
                    JSONObject jsonObject = new JSONObject(sJSON);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObject;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (final Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(MlstockinMainFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final Activity activity = MlstockinMainFragment.this.getActivity();
                if (activity == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(activity, returnObject.message, Toast.LENGTH_LONG).show();
                    MlstockinMainFragment.this.getActivity().finish();
                } else {
                        JSONObject jsonObject = (JSONObject) returnObject.object;

                        JSONObject jsonData = jsonObject.getJSONObject("data");

                        // Expects the rows under data.item; a missing key throws and is handled by
                        // the catch below.
                        JSONArray jsonArray = jsonData.getJSONArray("item");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject oJO = jsonArray.getJSONObject(i);

                            oJO.optString("SCANFLG", "");

                        }

                        // Success re-enables the screen and marks the settings as loaded.
                        setEnablement(true);
                        bInit = true;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(MlstockinMainFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // Unlike the default-warehouse task, an exception while reading the reply here
                // also closes the activity.
                MlstockinMainFragment.this.getActivity().finish();
            }
        }
    }
}
