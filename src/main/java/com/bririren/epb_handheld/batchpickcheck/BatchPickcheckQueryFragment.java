/*
 * Runs the query screen of the batch pick check flow. When its view is first created it fetches
 * the CHANGE_QTY_FLG setting and the default store and warehouse from the server. The user can
 * then either enter a document number or query by a date range. Every server call is an AsyncTask
 * that posts JSON to the configured base URL, wraps the reply in an EpbReturnObject (status,
 * message, raw JSON), and in onPostExecute either shows a message or replaces the activity
 * container with a list, edit or LOV fragment. Each task field holds the latest instance, which is
 * cancelled before a new one starts, and setEnablement locks the main controls while a task is in
 * flight. The flags and store/warehouse values are copied into every list or edit fragment it
 * opens.
 */
package com.bririren.epb_handheld.batchpickcheck;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.DatePicker;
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
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LovInterface so a LovFragment opened from onClick can hand its selection back through
 * onLovComplete. The same instance is the click listener for every button, and onClick dispatches
 * on the view id.
 */
public class BatchPickcheckQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
    /**
     * Assigned in onCreateView from the host activity's Application. Every task reads the base URL
     * and the logged-in user's org, location and user id through it, so no task may be started
     * before onCreateView has run.
     */
    private EpbApplication epbApplication;

    /**
     * HH7_CODE對應的程式功能
     */
    public String sHH_TYPE = "";
    /**
     * APP_CODE
     */
    public String sAPP_CODE = "";
    /**
     * 程式名稱
     */
    public String sAPP_NAME = "";

    /**
     * Becomes true only when GetSettingAsyncTask finishes with status "S". onCreateView checks it
     * so that re-creating the view of the same instance (for example on return from the back
     * stack) does not fetch the setting again.
     */
    private boolean bInit = false;
    /**
     * Becomes true only when GetDefaultAsyncTask succeeds. It plays the same role as bInit for the
     * store/warehouse defaults, and a failed attempt leaves it false so the next onCreateView
     * retries.
     */
    private boolean bDefault = false;
    /**
     * 是否使用BarCode方式搜尋資料
     */
    private boolean bSCAN_FLG = false;
    /**
     * 是否允許更改數量
     */
    public boolean bCHANGE_QTY_FLG = true;

    /**
     * 部門ID
     */
    private String deptId = "";
    /**
     * 部門名稱
     */
    private String deptName = "";
    /**
     * 供應商ID
     */
    private String suppId = "";
    /**
     * 供應商名稱
     */
    private String suppName = "";

    /**
     * Store and warehouse defaults filled by GetDefaultAsyncTask and copied into the list and edit
     * fragments. They stay empty strings until that task succeeds, so a lookup finishing earlier
     * passes empty values on.
     */
    private String sSTORE_ID = "";
    private String sSTORE_NAME = "";
    private String sWH_ID = "";
    private String sWH_NAME = "";

    /**
     * 查詢部門ASyncTask
     */
    private FindAsyncTask findDeptAsyncTask = null;

    /**
     * 查詢員工ASyncTask
     */
    private FindAsyncTask findEmpAsyncTask = null;

    /**
     * 查詢供應商ASyncTask
     */
    private FindAsyncTask findSuppAsyncTask = null;

    /**
     * 查詢待批次撿貨AsyncTask
     */
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * 條碼搜尋AsyncTask
     */
    private FindDocAsyncTask findDocAsyncTask = null;

    /**
     * 條碼搜尋SOAsyncTask
     */
    private FindDocSoAsyncTask findDocSoAsyncTask = null;

    /**
     * 條碼搜尋後進行明細資料AsyncTask
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    /**
     * 進行系統設定AsyncTask
     */
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * 進行初始資料預設
     */
    private GetDefaultAsyncTask getDefaultAsyncTask = null;

    /**
     * 進入頁面要做的事(抓系統設定)
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Captured on the UI thread when the task is built and read only in doInBackground, where
         * they are embedded in the SQL text.
         */
        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint is the base URL with "getData" appended directly, so the configured
                // base must already end with whatever separator the server expects.
                String m_sUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Asks the database function for the string setting named CHANGE_QTY_FLG. Single
                // quotes in each argument are doubled, so an app code such as A'B is sent as
                // 'A''B' and stays one literal. The column alias is the key onPostExecute reads
                // back.
                String sSQL = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','CHANGE_QTY_FLG') as CHANGE_QTY_FLG from dual";

                // The request body has the shape {"data":{"sql":...}}, which every getData call in
                // this class uses.
                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("sql", sSQL);
                sendjson.put("data", j_data);
                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                // A null or empty body becomes an "F" result carrying the no-network message, so
                // onPostExecute only has to branch on status.
                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    // getString throws if the reply lacks "status" or "message". The catch below
                    // turns that into an "F" result carrying the exception text.
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog and disables input before the request leaves, so
            // the user cannot start a second action meanwhile.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // The dialog is dismissed before anything else so it is not left on screen when a
                // later step throws.
                ProgressDialogUtil.dismissProgressDialog();

                // A null activity means the fragment was detached before the reply arrived. The
                // result is dropped and no view is touched.
                if (getActivity() == null) {
                    //context is has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        // Every returned row rewrites the flag, so the last row wins. With zero
                        // rows the flag keeps its current value, which starts as true.
                        int iCount = item.length();

                        for (int i = 0; i < iCount; i++) {
                            JSONObject obj = item.getJSONObject(i);
                            // A missing column defaults to "Y", and only an exact "N" turns
                            // quantity changes off. Any other value, including lower-case "n",
                            // leaves them allowed.
                            String t_CHANGE_QTY_FLG = obj.optString("CHANGE_QTY_FLG", "Y");

                            if ("N".equals(t_CHANGE_QTY_FLG)) {
                                bCHANGE_QTY_FLG = false;
                            } else {
                                bCHANGE_QTY_FLG = true;
                            }
                        }

                        // Controls are re-enabled and bInit is set only on this success path. On
                        // any failure the activity is finished instead, because the screen needs
                        // this setting before it can be used.
                        setEnablement(true);
                        bInit = true;
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    /**
     * 進行初始資料預設(抓預設倉庫等等預設值)
     */
    private class GetDefaultAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String orgId;
        private final String locId;

        private GetDefaultAsyncTask(String orgId, String locId) {
            this.orgId = orgId;
            this.locId = locId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Calls the getDefaultWH endpoint with the logged-in user's org, location and user
                // id read directly from epbApplication. The reply is expected to carry STORE_ID,
                // STORE_NAME, WH_ID and WH_NAME under data.
                String m_sUrl = epbApplication.m_epbSetting.m_url + "getDefaultWH";

                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                j_data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                j_data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                sendjson.put("data", j_data);

                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown and disabled in the same way as the other tasks. Because both start tasks are
            // launched from onCreateView, both onPreExecute calls run before either reply arrives.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A detached fragment ignores the reply entirely, so bDefault stays false.
                if (getActivity() == null) {
                    return;
                }

                // A non-"S" status is treated like a failed settings fetch: the message is shown
                // and the activity closes.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }

                JSONObject recjson = (JSONObject) epbReturnObject.object;
                JSONObject data = recjson.getJSONObject("data");

                // Each value falls back to an empty string when the key is absent, so these fields
                // are never null after a successful reply.
                sSTORE_ID = data.optString("STORE_ID", "");
                sSTORE_NAME = data.optString("STORE_NAME", "");
                sWH_ID = data.optString("WH_ID", "");
                sWH_NAME = data.optString("WH_NAME", "");

                bDefault = true;
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 搜尋指定單號
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * docId is the text entered in txtDOC_ID. sql is a field because onPostExecute hands the
         * exact query text to BatchPickcheckQueryListFragment.newInstance.
         */
        private final String docId;
        private String sql;

        private FindDocAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String m_sUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Exact match on DOC_ID within the user's location, with STATUS_FLG 'P'. DOC_DATE
                // is formatted to YYYY-MM-DD text in SQL, so the client receives it as a plain
                // string.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME from PICKMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and DOC_ID = '" + docId.replace("'", "''") + "' and STATUS_FLG = 'P'";

                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("sql", sql);
                sendjson.put("data", j_data);

                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    //context is has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int iCount = item.length();

                        // Zero rows is not an error here. The same docId is passed on to
                        // FindDocSoAsyncTask, which searches by source document id, and any
                        // earlier instance of that task is cancelled first.
                        if (iCount < 1) {
                            if (findDocSoAsyncTask != null) {
                                findDocSoAsyncTask.cancel(true);
                            }

                            findDocSoAsyncTask = new FindDocSoAsyncTask(docId);
                            findDocSoAsyncTask.execute();
                        } else {
                            // The input is cleared only once something was found. On "not found"
                            // or on failure the entered text stays in the field for correction.
                            EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.setText("");

                            List<BatchPickcheckDocumentItem> documentItemList = new ArrayList<BatchPickcheckDocumentItem>();
                            iCount = item.length();

                            // With exactly one match the list is skipped, and the document goes
                            // straight to EditStartAsyncTask, which imports it and opens the edit
                            // screen. The return skips the list code, but the finally block below
                            // still runs.
                            if (iCount == 1) {
                                JSONObject updateItem = item.getJSONObject(0);
                                BatchPickcheckDocumentItem mDOCUMENT_ITEM = BatchPickcheckDocumentItem.getDocumentItem(updateItem);

                                //自動直接將資料LOAD到清單頁並模擬點擊開始撿貨按鈕
                                if (editStartAsyncTask != null) {
                                    editStartAsyncTask.cancel(true);
                                }

                                editStartAsyncTask = new EditStartAsyncTask(mDOCUMENT_ITEM);
                                editStartAsyncTask.execute();
                                return;
                            }

                            // Two or more matches are converted one by one through
                            // BatchPickcheckDocumentItem.getDocumentItem, in the order the server
                            // returned them.
                            for (int i = 0; i < iCount; i++) {
                                JSONObject updateItem = item.getJSONObject(i);
                                BatchPickcheckDocumentItem documentItem = BatchPickcheckDocumentItem.getDocumentItem(updateItem);
                                documentItemList.add(documentItem);
                            }

                            // The list fragment receives the app code, HH type, application, the
                            // rows and the query text. The public fields are then copied so the
                            // next screen uses the same scan flag, quantity rule and
                            // store/warehouse defaults.
                            BatchPickcheckQueryListFragment mBatchPickcheckQueryListFragment = BatchPickcheckQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, documentItemList, sql);
                            mBatchPickcheckQueryListFragment.bSCAN_FLG = bSCAN_FLG;
                            mBatchPickcheckQueryListFragment.bCHANGE_QTY_FLG = bCHANGE_QTY_FLG;

                            mBatchPickcheckQueryListFragment.sSTORE_ID = sSTORE_ID;
                            mBatchPickcheckQueryListFragment.sSTORE_NAME = sSTORE_NAME;
                            mBatchPickcheckQueryListFragment.sWH_ID = sWH_ID;
                            mBatchPickcheckQueryListFragment.sWH_NAME = sWH_NAME;

                            // Replacing the activity container and adding to the back stack means
                            // Back returns to this query screen. The tag "queryListFragment"
                            // identifies the new fragment in the manager.
                            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mBatchPickcheckQueryListFragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        // A non-"S" status shows the server message and puts focus back on the
                        // document field so the user can enter again.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return and the not-found hand-off, and
                // re-enables the document field and the Query and Back buttons.
                setEnablement(true);
            }
        }
    }

    /**
     * 搜尋指定單號(在Pickmas找不到則以來源SO單號搜尋)
     */
    private class FindDocSoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Used only as the fallback of FindDocAsyncTask, with the same document text, and keeps
         * its own sql for the list fragment.
         */
        private final String docId;
        private String sql;

        private FindDocSoAsyncTask(String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String m_sUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Joins PICKMAS (A) to PICKLINE (B) on A.REC_KEY = B.MAS_REC_KEY, matching lines
                // whose SRC_CODE is 'SON' and whose SRC_DOC_ID equals the entered value. distinct
                // is needed because a pick document with, say, three lines from the same source
                // document would otherwise come back as three identical rows.
                sql = "select distinct A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME from PICKMAS A,PICKLINE B where A.REC_KEY=B.MAS_REC_KEY and A.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and B.SRC_CODE = 'SON' and B.SRC_DOC_ID = '" + docId.replace("'", "''") + "' and A.STATUS_FLG = 'P'";

                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("sql", sql);
                sendjson.put("data", j_data);

                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    //context is has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int iCount = item.length();

                        // An empty result ends the search chain. The no-document message is shown
                        // and focus returns to the field, whose text is kept.
                        if (iCount < 1) {
                            String noDocumentMessage = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), noDocumentMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                        } else {
                            EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
                            txtDOC_ID.setText("");

                            List<BatchPickcheckDocumentItem> documentItemList = new ArrayList<BatchPickcheckDocumentItem>();
                            iCount = item.length();

                            // The same one-match shortcut as in FindDocAsyncTask: a single pick
                            // document is imported and edited directly, without a list.
                            if (iCount == 1) {
                                JSONObject updateItem = item.getJSONObject(0);
                                BatchPickcheckDocumentItem mDOCUMENT_ITEM = BatchPickcheckDocumentItem.getDocumentItem(updateItem);

                                //自動直接將資料LOAD到清單頁並模擬點擊開始撿貨按鈕
                                if (editStartAsyncTask != null) {
                                    editStartAsyncTask.cancel(true);
                                }

                                editStartAsyncTask = new EditStartAsyncTask(mDOCUMENT_ITEM);
                                editStartAsyncTask.execute();
                                return;
                            }

                            for (int i = 0; i < iCount; i++) {
                                JSONObject updateItem = item.getJSONObject(i);
                                BatchPickcheckDocumentItem documentItem = BatchPickcheckDocumentItem.getDocumentItem(updateItem);
                                documentItemList.add(documentItem);
                            }

                            // The list fragment receives this joined query text rather than the
                            // plain PICKMAS query.
                            BatchPickcheckQueryListFragment mBatchPickcheckQueryListFragment = BatchPickcheckQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, documentItemList, sql);
                            mBatchPickcheckQueryListFragment.bSCAN_FLG = bSCAN_FLG;
                            mBatchPickcheckQueryListFragment.bCHANGE_QTY_FLG = bCHANGE_QTY_FLG;

                            mBatchPickcheckQueryListFragment.sSTORE_ID = sSTORE_ID;
                            mBatchPickcheckQueryListFragment.sSTORE_NAME = sSTORE_NAME;
                            mBatchPickcheckQueryListFragment.sWH_ID = sWH_ID;
                            mBatchPickcheckQueryListFragment.sWH_NAME = sWH_NAME;

                            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mBatchPickcheckQueryListFragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDOC_ID));
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Re-enables the controls on every path, as in FindDocAsyncTask.
                setEnablement(true);
            }
        }
    }

    /**
     * 部門/員工/供應商名稱查詢AsyncTask
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * value is the id to look up, and type selects both the SQL and which screen fields are
         * updated with the result.
         */
        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String m_sUrl = epbApplication.m_epbSetting.m_url + "getData";

                String sSQL = null;

                // Only DEPT and SUPP build a query. Both are limited to the user's org and
                // STATUS_FLG 'A' and return a single NAME column, with the id's quotes doubled.
                if ("DEPT".equals(type)) {
                    sSQL = "select NAME from EP_DEPT where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and DEPT_ID = '" + value.replace("'", "''") + "'";
                } else if ("SUPP".equals(type)) {
                    sSQL = "select NAME from supplier where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' and SUPP_ID = '" + value.replace("'", "''") + "'";
                }

                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("sql", sSQL);
                sendjson.put("data", j_data);
                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A detached fragment returns here without touching any view.
                if (getActivity() == null) {
                    //context is has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // The dialog title and OK button text are shared by every message dialog in the
                // branches below.
                String hintString = getString(R.string.string_information);
                String okButton = getString(R.string.string_ok);

                // DEPT branch: a failure status or an empty result opens a dialog that refocuses
                // txtDept on OK. A match writes the name into txtDeptName and moves focus on to
                // txtEmp.
                if ("DEPT".equals(type)) {
                    final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);

                    if (!"S".equals(epbReturnObject.status)) {
                        // setCancelable(false) makes the user press OK, which guarantees that the
                        // click handler returning focus to the field runs.
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(hintString)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtDept);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int iCount = item.length();

                        if (iCount < 1) {
                            String noDeptMessage = getString(R.string.string_message_no_dept);
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(hintString)
                                    .setMessage(noDeptMessage)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtDept);
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            // Only the first row is used, and a missing NAME is shown as an empty
                            // string.
                            JSONObject tmpItem = item.getJSONObject(0);
                            String tmpName = tmpItem.optString("NAME", "");

                            TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
                            txtDeptName.setText(tmpName);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEmp));
                        }
                    }
                } else if ("EMP".equals(type)) {
                    final EditText txtEmp = (EditText) getActivity().findViewById(R.id.txtEmp);

                    if (!"S".equals(epbReturnObject.status)) {
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(hintString)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtEmp);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int iCount = item.length();

                        if (iCount < 1) {
                            String noEmpMessage = getString(R.string.string_message_no_emp);
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(hintString)
                                    .setMessage(noEmpMessage)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtEmp);
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            JSONObject tmpItem = item.getJSONObject(0);
                            String tmpName = tmpItem.optString("NAME", "");

                            TextView txtEmpName = (TextView) getActivity().findViewById(R.id.txtEmpName);
                            txtEmpName.setText(tmpName);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtSupp));
                        }
                    }
                } else if ("SUPP".equals(type)) {
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);

                    if (!"S".equals(epbReturnObject.status)) {
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(hintString)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int iCount = item.length();

                        if (iCount < 1) {
                            String noSuppMessage = getString(R.string.string_message_no_supp);
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(hintString)
                                    .setMessage(noSuppMessage)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            JSONObject tmpItem = item.getJSONObject(0);
                            String tmpName = tmpItem.optString("NAME", "");

                            TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
                            txtSuppName.setText(tmpName);
                        }
                    }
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
     * 查詢出待批次撿貨的單號提供使用者進行選擇欲使用撿貨單據
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * sql is built in doInBackground and read again in onPostExecute to pass to the list
         * fragment. The two dates are the raw texts of the date fields at the moment Query was
         * pressed.
         */
        private String sql;
        private final String docDateFrom;
        private final String docDateTo;

        private QueryAsyncTask(String docDateFrom, String docDateTo) {
            this.docDateFrom = docDateFrom;
            this.docDateTo = docDateTo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String m_sUrl = epbApplication.m_epbSetting.m_url + "getData";

                // The base query selects every pick document with STATUS_FLG 'P' at the user's
                // location. The date filters below narrow it only when their text is non-empty.
                sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,OUR_REF,ACC_NAME from PICKMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and STATUS_FLG = 'P'";

                // Each bound is added only when its field is non-empty, so an empty From gives no
                // lower limit. to_date parses the text with YYYY-MM-DD, so the field contents must
                // be in that shape or the server reports an error.
                if (!"".equals(docDateFrom)) {
                    sql = sql + " and DOC_DATE >= to_date('" + docDateFrom.replace("'", "''") + "','YYYY-MM-DD')";
                }

                if (!"".equals(docDateTo)) {
                    sql = sql + " and DOC_DATE <= to_date('" + docDateTo.replace("'", "''") + "','YYYY-MM-DD')";
                }

                // Results come newest date first, and documents sharing a date are ordered by
                // DOC_ID.
                sql = sql + "order by DOC_DATE desc ,DOC_ID";

                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("sql", sql);
                sendjson.put("data", j_data);
                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    //context is has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        JSONObject data = recjson.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");
                        int iCount = item.length();

                        // An empty result only shows a toast, and the user stays on this screen
                        // with the filters unchanged.
                        if (iCount < 1) {
                            Toast.makeText(getActivity(), "No Document found", Toast.LENGTH_LONG).show();
                        } else {
                            // Unlike the document-number lookup, a single match still opens the
                            // list, so the user always picks from it.
                            List<BatchPickcheckDocumentItem> documentItemList = new ArrayList<BatchPickcheckDocumentItem>();
                            iCount = item.length();

                            for (int i = 0; i < iCount; i++) {
                                JSONObject updateItem = item.getJSONObject(i);
                                BatchPickcheckDocumentItem documentItem = BatchPickcheckDocumentItem.getDocumentItem(updateItem);
                                documentItemList.add(documentItem);
                            }

                            BatchPickcheckQueryListFragment mBatchPickcheckQueryListFragment = BatchPickcheckQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, documentItemList, sql);
                            mBatchPickcheckQueryListFragment.bSCAN_FLG = bSCAN_FLG;
                            mBatchPickcheckQueryListFragment.bCHANGE_QTY_FLG = bCHANGE_QTY_FLG;

                            mBatchPickcheckQueryListFragment.sSTORE_ID = sSTORE_ID;
                            mBatchPickcheckQueryListFragment.sSTORE_NAME = sSTORE_NAME;
                            mBatchPickcheckQueryListFragment.sWH_ID = sWH_ID;
                            mBatchPickcheckQueryListFragment.sWH_NAME = sWH_NAME;

                            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mBatchPickcheckQueryListFragment, "queryListFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else {
                        // On failure focus goes to txtDept rather than to the document field.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                    }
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
     * 條碼搜尋後進行明細資料
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The document picked by the document-number lookup. Its docId and recKey identify the
         * source pick document for the import.
         */
        private final BatchPickcheckDocumentItem documentItem;

        private EditStartAsyncTask(BatchPickcheckDocumentItem documentItem) {
            this.documentItem = documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts to the importHH7B endpoint with type IMPORT_HH7PICKCHECK, the app code,
                // the user's id, name, org and location, and the source document id and record
                // key. ref1 to ref4 are always sent empty.
                String m_sUrl = epbApplication.m_epbSetting.m_url + "importHH7B";

                JSONObject sendjson = new JSONObject();
                JSONObject j_data = new JSONObject();

                j_data.put("appCode", sAPP_CODE);
                j_data.put("type", "IMPORT_HH7PICKCHECK");
                j_data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                j_data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                j_data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                j_data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                j_data.put("srcDocId", documentItem.docId);
                j_data.put("srcRecKey", documentItem.recKey);
                j_data.put("ref1", "");
                j_data.put("ref2", "");
                j_data.put("ref3", "");
                j_data.put("ref4", "");
                sendjson.put("data", j_data);

                String result = HttpClient.invoke(m_sUrl, sendjson.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject recjson = new JSONObject(result);
                    String status = EpbFunction.getString(recjson.getString("status"));
                    String message = EpbFunction.getString(recjson.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = recjson;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // The edit screen is opened only after this reply, so a failed import leaves the
                // user on the query screen with the document field already cleared.
                ProgressDialogUtil.dismissProgressDialog();

                if (getActivity() == null) {
                    //context is has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject recjson = (JSONObject) epbReturnObject.object;
                        // The reply must contain data.bill. HH7_MAS.getBill builds the object from
                        // it, and that object is what BatchPickcheckEditFragment.newInstance
                        // receives.
                        JSONObject data = recjson.getJSONObject("data");
                        JSONObject bill = data.getJSONObject("bill");
                        HH7_MAS mHH7_MAS = HH7_MAS.getBill(bill);

                        BatchPickcheckEditFragment mBatchPickcheckEditFragment = BatchPickcheckEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, mHH7_MAS);
                        // The edit fragment gets the same flags and store/warehouse defaults as
                        // the list fragment would, so both paths behave alike.
                        mBatchPickcheckEditFragment.bSCAN_FLG = bSCAN_FLG;
                        mBatchPickcheckEditFragment.bCHANGE_QTY_FLG = bCHANGE_QTY_FLG;

                        mBatchPickcheckEditFragment.sSTORE_ID = sSTORE_ID;
                        mBatchPickcheckEditFragment.sSTORE_NAME = sSTORE_NAME;
                        mBatchPickcheckEditFragment.sWH_ID = sWH_ID;
                        mBatchPickcheckEditFragment.sWH_NAME = sWH_NAME;

                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Tagged "editFragment" and added to the back stack, so Back from editing
                        // returns to this query screen.
                        transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mBatchPickcheckEditFragment, "editFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        // A failure only shows the server message. Focus is not moved because the
                        // lookup task already cleared the input.
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Controls are re-enabled on every path, including the detached case and parse
                // errors.
                setEnablement(true);
            }
        }
    }

    /**
     * Called by LovFragment with up to five returned values, of which only the first two are kept.
     * Only the DEPT and SUPP control ids store anything, and any other id, such as EMP, is
     * ignored.
     */
    @Override
    public void onLovComplete(String requestCode, String controlId, String selectedReturn1, String selectedReturn2, String selectedReturn3, String selectedReturn4, String selectedReturn5) {
        if ("DEPT".equals(controlId)) {
            deptId = selectedReturn1;
            deptName = selectedReturn2;
        } else if ("SUPP".equals(controlId)) {
            suppId = selectedReturn1;
            suppName = selectedReturn2;
        }
    }

    /**
     * The app code and HH type go both into the arguments bundle and straight into the fields.
     * onCreateView reads the bundle first, so the values survive when the framework re-creates the
     * fragment through the empty constructor.
     */
    public static BatchPickcheckQueryFragment newInstance(String APP_CODE, String HH_TYPE) {
        BatchPickcheckQueryFragment fragment = new BatchPickcheckQueryFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", APP_CODE);
        args.putString("sHH_TYPE", HH_TYPE);
        fragment.setArguments(args);

        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        return fragment;
    }

    /**
     * A public no-argument constructor is required because Android re-instantiates fragments by
     * reflection. State that must survive that has to travel through setArguments.
     */
    public BatchPickcheckQueryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before any task starts, because every task reads the URL and the user from this
        // object.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Bundle.getString with a default returns the current field value when the key is missing,
        // so a fragment built without newInstance keeps whatever was assigned directly.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);

        //設定UI畫面
        View v = inflater.inflate(R.layout.batchpickcheck_fragment_query, container, false);

        // sAPP_NAME is not set by newInstance. The title shows whatever the caller assigned before
        // the view was created, and is empty otherwise.
        TextView txtAPP_NAME = (TextView) v.findViewById(R.id.txtAPP_NAME);
        txtAPP_NAME.setText(sAPP_NAME);

        final EditText txtDOC_ID = (EditText) v.findViewById(R.id.txtDOC_ID);
        // Selecting all on focus lets the next entry overwrite the previous document number
        // instead of appending to it.
        txtDOC_ID.setSelectAllOnFocus(true);

        txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Triggers on the IME Send or Done action, or on an Enter key-up event. Empty text
                // is ignored, but the event is still reported as handled so the keyboard action
                // goes no further.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    String docId = txtDOC_ID.getText().toString();

                    if (!docId.isEmpty()) {
                        findByDocId(docId);
                    }
                    return true;
                }
                return false;
            }
        });

        // Also catches Enter when it arrives as a key event. If both listeners fire for one Enter,
        // findByDocId cancels the running lookup before starting the next.
        txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String docId = txtDOC_ID.getText().toString();

                    if (!docId.isEmpty()) {
                        findByDocId(docId);
                    }
                    return true;
                }
                return false;
            }
        });

        // The date fields are disabled for typing and change only through the picker buttons. This
        // keeps their text in the format produced by EpbFunction, which QueryAsyncTask passes to
        // to_date.
        EditText txtDOC_DATE_FROM = (EditText) v.findViewById(R.id.txtDOC_DATE_FROM);
        ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);

        EditText txtDOC_DATE_TO = (EditText) v.findViewById(R.id.txtDOC_DATE_TO);
        ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);

        // Prefilled by EpbFunction helpers, so a Query pressed without touching the pickers still
        // sends both bounds.
        txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
        txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

        // Every button registered here reports to onClick in this fragment, which decides by view
        // id.
        Button btnDOC_DATE_FROM = (Button) v.findViewById(R.id.btnDOC_DATE_FROM);
        btnDOC_DATE_FROM.setOnClickListener(this);

        Button btnDOC_DATE_TO = (Button) v.findViewById(R.id.btnDOC_DATE_TO);
        btnDOC_DATE_TO.setOnClickListener(this);

        Button btnQuery = (Button) v.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // On the first view creation the settings fetch starts. Any leftover task is cancelled so
        // only one fetch writes bCHANGE_QTY_FLG.
        if (!bInit) {
            if (getSettingAsyncTask != null) {
                getSettingAsyncTask.cancel(true);
            }

            getSettingAsyncTask = new GetSettingAsyncTask(
                    epbApplication.m_epbInfo.m_epbUser.orgId,
                    epbApplication.m_epbInfo.m_epbUser.locId,
                    sAPP_CODE);
            getSettingAsyncTask.execute();
        }

        // Fetched separately from the settings. Both tasks go through AsyncTask.execute, and each
        // holds the controls disabled from its own onPreExecute.
        if (!bDefault) {
            if (getDefaultAsyncTask != null) {
                getDefaultAsyncTask.cancel(true);
            }

            getDefaultAsyncTask = new GetDefaultAsyncTask(epbApplication.m_epbInfo.m_epbUser.orgId, epbApplication.m_epbInfo.m_epbUser.locId);
            getDefaultAsyncTask.execute();
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // The LOV branches open a LovFragment with this fragment as callback, replacing the
        // container and adding to the back stack. The selection then arrives through
        // onLovComplete, and Back returns here.
        if (R.id.btnDOC_DATE_FROM == v.getId()) {
            setDocDateFrom();
        } else if (R.id.btnDOC_DATE_TO == v.getId()) {
            setDocDateTo();
        } else if (R.id.btnDept == v.getId()) {
            LovFragment mLovFragment = LovFragment.newInstance(this, epbApplication, "DEPT", "DEPT", "");

            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mLovFragment, "lovFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (R.id.btnEmp == v.getId()) {
            LovFragment mLovFragment = LovFragment.newInstance(this, epbApplication, "EMP", "EMP", "");

            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mLovFragment, "lovFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (R.id.btnSupp == v.getId()) {
            LovFragment mLovFragment = LovFragment.newInstance(this, epbApplication, "SUPP", "SUPP", "");

            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.batchpickcheckActivityRelativeLayout, mLovFragment, "lovFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (R.id.btnQuery == v.getId()) {
            // Query reads the date fields and starts QueryAsyncTask. Back closes the whole
            // activity.
            query();
        } else if (R.id.btnBack == v.getId()) {
            back();
        }
    }

    /**
     * 清單資料起始日
     */
    private void setDocDateFrom() {
        // The picker always opens on today's date, not on the date already in the field.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Calendar months are zero-based, so a picked month of 0 is passed as 1 to
                // EpbFunction.getDateStr before the text is written.
                String sDate = EpbFunction.getDateStr(year, month + 1, day);

                // The field is found again through the activity when the date is set, because no
                // reference to it is kept.
                EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
                txtDOC_DATE_FROM.setText(sDate);
            }
        }, year, month, day).show();
    }

    /**
     * 清單資料結束日
     */
    private void setDocDateTo() {
        // Same as setDocDateFrom but writes to the end-date field. The two dates are not checked
        // against each other, so a From later than To simply returns no rows.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String sDate = EpbFunction.getDateStr(year, month + 1, day);

                EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
                txtDOC_DATE_TO.setText(sDate);
            }
        }, year, month, day).show();
    }

    /**
     * 回前一個頁面
     */
    private void back() {
        // Finishes the whole activity instead of popping the fragment back stack, so any screens
        // stacked below this one close too.
        getActivity().finish();
    }

    /**
     * 查詢待批次撿貨的單號
     */
    private void query() {
        // cancel(true) is asked of the previous query before a new one starts, so only the newest
        // task is kept in the field.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        // The dates are read as text at the moment of the click and handed to the task, which
        // never touches the views from its background thread.
        String docDateFrom = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
        String docDateTo = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();

        queryAsyncTask = new QueryAsyncTask(docDateFrom, docDateTo);
        queryAsyncTask.execute();
    }

    /**
     * 是否允許操作元件
     */
    private void setEnablement(boolean enabled) {
        // Views are looked up through the activity. When another fragment has replaced this
        // layout, findViewById returns null and the method does nothing.
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);

        if (txtDOC_ID == null)
            return;

        // Only the document field and the Query and Back buttons are toggled. The date picker
        // buttons stay usable while a task runs.
        txtDOC_ID.setEnabled(enabled);
        ((Button) getActivity().findViewById(R.id.btnQuery)).setEnabled(enabled);
        ((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(enabled);
    }

    /**
     * 查詢部門名稱
     */
    private void findDeptName(String value) {
        // Each lookup kind has its own task field, so starting a department lookup cancels only an
        // earlier department lookup, never a supplier one.
        if (findDeptAsyncTask != null) {
            findDeptAsyncTask.cancel(true);
        }

        findDeptAsyncTask = new FindAsyncTask(value, "DEPT");
        findDeptAsyncTask.execute();
    }

    /**
     * 查詢供應商名稱
     */
    private void findSuppName(String value) {
        // Same pattern as findDeptName, using the SUPP branch of FindAsyncTask.
        if (findSuppAsyncTask != null) {
            findSuppAsyncTask.cancel(true);
        }

        findSuppAsyncTask = new FindAsyncTask(value, "SUPP");
        findSuppAsyncTask.execute();
    }

    /**
     * 條碼搜尋
     */
    private void findByDocId(String docId) {
        // Entry point of the document-number search chain, which goes FindDocAsyncTask, then
        // FindDocSoAsyncTask when nothing is found, then EditStartAsyncTask when exactly one
        // document matches.
        if (findDocAsyncTask != null) {
            findDocAsyncTask.cancel(true);
        }

        findDocAsyncTask = new FindDocAsyncTask(docId);
        findDocAsyncTask.execute();
    }

    /**
     * Fragment-level editor callback that reports only IME Done as handled. txtDOC_ID does not use
     * it, since it gets its own anonymous listener in onCreateView.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Callback type for host activities. Nothing in this class calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
