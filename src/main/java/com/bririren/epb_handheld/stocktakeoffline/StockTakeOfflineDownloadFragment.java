/*
 * Downloads a fixed list of master-data tables from a server into the local SQLite database in
 * batches, and can wipe them again after the user confirms. The download is a chain of
 * asynchronous steps: download_table_query builds the SQL for one table and starts a
 * QueryAsyncTask, which posts it to the server. The task's onPostExecute hands the returned rows
 * to download_table_save, which writes them in one transaction and records the last REC_KEY in
 * HH_DOWNLOAD_MANAGE. It then either queries the same table again or moves to the next table. The
 * progress dialog opened in download_yes stays up across the whole chain and is closed only on the
 * final table, on an empty-handed failure, or on an error.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All three buttons share this one onClick. The hosting context must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class StockTakeOfflineDownloadFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Assigned only by newInstance, directly on the field, not through the arguments Bundle.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The one request in flight. download_table_query cancels any previous task before starting a
     * new one, so only one result feeds download_table_save at a time.
     */
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * Fetched in onCreateView. It supplies the server base URL and the current user's org and
     * location ids used for HH_SETTING_LOC.
     */
    private EpbApplication epbApplication;


    /**
     * The Bundle passed to setArguments is empty. Both codes are written straight onto the new
     * instance's fields.
     */
    public static StockTakeOfflineDownloadFragment newInstance(String APP_CODE, String HH_TYPE) {
        StockTakeOfflineDownloadFragment fragment = new StockTakeOfflineDownloadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        return fragment;
    }

    public StockTakeOfflineDownloadFragment() {
        // Required empty public constructor
    }

    /**
     * Caches the application object before inflating. Any download path that reads epbApplication
     * therefore depends on the view having been created first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        epbApplication = (EpbApplication)getActivity().getApplication();

        View view = inflater.inflate(R.layout.stocktakeoffline_fragment_download, container, false);

        ((Button)view.findViewById(R.id.btnDownload)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnClear)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Routes by the clicked view's id. Ids other than the three buttons fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.btnDownload:
                download();
                break;
            case R.id.btnClear:
                clear();
                break;
            case R.id.btnBack:
                back();
                break;
        }
    }

    /**
     * Pops the activity's fragment back stack. A download task still running is not cancelled
     * here.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Only asks for confirmation. Yes calls download_yes, which does the actual work; No just
     * closes the dialog. Errors while building the dialog are shown as an error message.
     */
    public void download() {
        try {

            String sDialogTitle =  this.getString(R.string.string_information);
            String sDialogButtonOK =  this.getString(R.string.string_ok);
            String sDialogMessageBeforePost =  this.getString(R.string.string_message_want_download);
            String sDialogButtonYes =  this.getString(R.string.string_yes);
            String sDialogButtonNo =  this.getString(R.string.string_no);

            new AlertDialog.Builder(getActivity())
                    .setTitle(sDialogTitle)
                    .setMessage(sDialogMessageBeforePost)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(sDialogButtonYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            download_yes();
                        }
                    })
                    .setNegativeButton(sDialogButtonNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();

        }
        catch (Exception ex) {
            MessageUtil.showErrorMessage(getActivity(), ex.toString());
        }
    }

    /**
     * Opens the progress dialog that the whole table chain shares, then starts the chain at
     * EP_ZONE. The empty Reckey_From makes the first query resume from that table's stored mark.
     * It returns right away, and the remaining steps run through QueryAsyncTask callbacks.
     */
    public void download_yes() {
        try {

            // This one database handle is passed through every query and save step of the chain.
            SQLiteDatabase db = DatabaseManager.getInstance(getActivity()).db;


            ProgressDialogUtil.showProgressDialog(getActivity());

            this.download_table_query(db, "EP_ZONE", "");

        }
        catch (Exception ex) {
            MessageUtil.showErrorMessage(getActivity(), ex.toString());
        }

    }

    /**
     * Returns the REC_KEY mark stored for a table in HH_DOWNLOAD_MANAGE. When no row exists, it
     * inserts one with 0 and returns "0". For example, on the first run for EP_ZONE the tracking
     * row is created and the query fetches REC_KEY > 0. The value is returned as read and placed
     * into the query text unchanged.
     */
    public String getLastReckey(SQLiteDatabase db, String sTableName) {
        try {

            String sql;
            String sLastReckey = "0";

            sql = "select TABLE_REC_KEY from HH_DOWNLOAD_MANAGE where TABLE_NAME = '" + sTableName + "'";

            Cursor dsLastReckey = db.rawQuery(sql, null);
            // The fresh cursor's first moveToNext lands on the first row. Only that row is used,
            // even if several rows match.
            if(dsLastReckey.moveToNext()) {
                sLastReckey = dsLastReckey.getString(0);
            }
            else {
                // Creating the row here guarantees that the later update in download_table_save
                // has a row to change for this table.
                sql = "insert into HH_DOWNLOAD_MANAGE(TABLE_NAME,TABLE_REC_KEY) values('" + sTableName + "',0)";
                db.execSQL(sql);
                sLastReckey = "0";
            }
            dsLastReckey.close();

            return sLastReckey;
        }
        catch (Exception ex) {
            // Rethrows so that the caller's catch shows the error and stops the chain.
            throw ex;
        }

    }

    /**
     * Prepares and launches the fetch for one table, then returns without waiting for it. It
     * returns true once the task has started. It returns false after an exception, once the
     * progress dialog has been closed and the error shown.
     */
    public boolean download_table_query(SQLiteDatabase db, String sTableName, String Reckey_From) {
        try {

            String sql;
            String sLastReckey;
            String sColumns;

            // An empty Reckey_From means a table is starting fresh, so its mark is read or created
            // in HH_DOWNLOAD_MANAGE. A non-empty value continues from the previous batch. For
            // example, after a full batch ending at REC_KEY 1500, this is called with "1500" and
            // fetches REC_KEY > 1500 without re-reading the tracking table.
            if("".equals(Reckey_From)) {
                sLastReckey = this.getLastReckey(db, sTableName);
            }
            else {
                sLastReckey = Reckey_From;
            }

            // Each column list must match the keys read for that table in download_table_save. Any
            // column missing here arrives as absent JSON and is stored with its default. The
            // HH_SETTING_LOC value is never used, because that table gets its own query below.
            if("EP_ZONE".equals(sTableName)) {
                sColumns = "REC_KEY,ORG_ID,ZONE_ID,NAME";
            }
            else if("WHBINMAS".equals(sTableName)) {
                sColumns = "REC_KEY,WH_ID,WHZONE_ID,WHBIN_ID,STATUS_FLG";
            }
            else if("STKMAS".equals(sTableName)) {
                sColumns = "REC_KEY,LINE_TYPE,ORG_ID,STK_ID,NAME,MODEL,UOM_ID,STATUS_FLG," +
                        "TYPE,BAR_CODE1,BAR_CODE2,BATCH1_CONT_FLG,BATCH2_CONT_FLG,BATCH3_CONT_FLG,BATCH4_CONT_FLG," +
                        "SRN_CONT_FLG,STKATTR1_FLG,STKATTR2_FLG,STKATTR3_FLG,STKATTR4_FLG,STKATTR5_FLG,RETAIL_LIST_PRICE";
            }
            else if("PLUMAS".equals(sTableName)) {
                sColumns = "REC_KEY,PLU_ID,LINE_TYPE,ORG_ID,STK_ID," +
                        "STKATTR1_ID,STKATTR1,STKATTR2_ID,STKATTR2,STKATTR3_ID,STKATTR3," +
                        "STKATTR4_ID,STKATTR4,STKATTR5_ID,STKATTR5,RETAIL_LIST_PRICE";
            }
            else if("EP_USER".equals(sTableName)) {
                sColumns = "REC_KEY,USER_ID,USER_PWD,NAME,NAME_LANG,STATUS_FLG,TIMEZONE,CHAR_SET,ADMIN_FLG,EMP_ID";
            }
            else if("EP_ORG".equals(sTableName)) {
                sColumns = "REC_KEY,ORG_ID,NAME,ORG_NAME,CURR_ID";
            }
            else if("EP_LOC".equals(sTableName)) {
                sColumns = "REC_KEY,LOC_ID,NAME,LOC_NAME,ORG_ID";
            }
            else if("EP_USER_LOC".equals(sTableName)) {
                sColumns = "REC_KEY,USER_ID,LOC_ID";
            }
            else if("STOREMAS".equals(sTableName)) {
                sColumns = "REC_KEY,ORG_ID,STORE_ID,NAME,SORT_NUM,STORE_TYPE,STATUS_FLG";
            }
            else if("HH_SETTING_LOC".equals(sTableName)) {
                sColumns = "XXXX";
            }
            else {
                sColumns = "XXX";
            }

            // HH_SETTING_LOC is fetched as a single row from dual. The server function is called
            // twice for the current user's org and location, and single quotes in the ids are
            // doubled to fit inside string literals. Every other table uses the paged query:
            // ordering by REC_KEY happens inside the subquery before the ROWNUM limit, so each
            // batch is the 500 lowest keys above the mark.
            if("HH_SETTING_LOC".equals(sTableName)) {
                sql = "select " +
                        "ep_sysutl.get_app_str_setting('" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "','" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'","''") + "','STKTAKE','BINCONT') as BINCONT, " +
                        "ep_sysutl.get_app_str_setting('" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'","''") + "','" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'","''") + "','STKTAKE','INPUTZONE') as INPUTZONE " +
                        "from dual";
            }
            else {
                // Fetch the next batch of at most 500 rows after the last downloaded REC_KEY
                sql = "select * from (" +
                        "select " + sColumns + " " +
                        "from " + sTableName + " " +
                        "where REC_KEY > " + sLastReckey + " " +
                        "order by REC_KEY" +
                        ") where ROWNUM<=500";
            }

            // If an earlier task is still fetching, cancelling it means its onPostExecute does not
            // run, so stale rows are never saved.
            if(queryAsyncTask != null) {
                queryAsyncTask.cancel(true);
            }

            // The task carries the table name so its result is saved to the right table and the
            // chain knows where it is.
            queryAsyncTask = new QueryAsyncTask(db, sTableName, sql);
            queryAsyncTask.execute();

            return true;
        }
        catch (Exception ex) {
            // The chain stops here, so this is where the shared progress dialog must be closed.
            ProgressDialogUtil.dismissProgressDialog();
            MessageUtil.showErrorMessage(this.getActivity(), ex.toString());
        }
        return false;
    }

    /**
     * Saves one batch and then drives the chain forward. An empty array skips the transaction and
     * goes straight to the next table. Otherwise, every row is written via
     * DatabaseManager.insertUpdateEntry matched on REC_KEY, and the mark is updated to the last
     * row's key. The method then re-queries the same table if the batch was full, or moves on. It
     * returns false after any error, which ends the chain with a message.
     */
    public boolean download_table_save(SQLiteDatabase db, String sTableName, JSONArray jsoaData) {

        try {

            int iRecCnt = jsoaData.length();

            // Zero rows means the table has nothing newer than its mark.
            if(iRecCnt > 0) {

                // The batch's rows and the new mark commit together. On any failure,
                // endTransaction without setTransactionSuccessful rolls both back, so the next run
                // re-fetches from the old mark.
                db.beginTransaction();

                ContentValues cv;

                // Overwritten by every row. After the loop it holds the last row's REC_KEY, which
                // is the highest because the query orders by REC_KEY. It stays "0" for
                // HH_SETTING_LOC, whose rows have no REC_KEY. The other locals are reused across
                // rows, and each branch reassigns every field it writes.
                String sReckey = "0";
                String sORG_ID = "";
                String sZONE_ID = "";
                String sWH_ID = "";
                String sWHZONE_ID = "";
                String sWHBIN_ID = "";
                String sSTATUS_FLG = "";
                String sNAME = "";
                String sPLU_ID = "";
                String sSTK_ID = "";
                String sSTK_TYPE = "";
                String sMODEL = "";
                String sUOM_ID = "";
                String sTYPE = "";
                String sBAR_CODE1 = "";
                String sBAR_CODE2 = "";
                String sBATCH1_CONT_FLG = "";
                String sBATCH2_CONT_FLG = "";
                String sBATCH3_CONT_FLG = "";
                String sBATCH4_CONT_FLG = "";
                String sSRN_CONT_FLG = "";
                String sSTKATTR1_FLG = "";
                String sSTKATTR2_FLG = "";
                String sSTKATTR3_FLG = "";
                String sSTKATTR4_FLG = "";
                String sSTKATTR5_FLG = "";
                String sRETAIL_LIST_PRICE = "";
                String sSTKATTR1_ID = "";
                String sSTKATTR1 = "";
                String sSTKATTR2_ID = "";
                String sSTKATTR2 = "";
                String sSTKATTR3_ID = "";
                String sSTKATTR3 = "";
                String sSTKATTR4_ID = "";
                String sSTKATTR4 = "";
                String sSTKATTR5_ID = "";
                String sSTKATTR5 = "";
                String sUSER_ID = "";
                String sUSER_PWD = "";
                String sNAME_LANG = "";
                String sTIMEZONE = "";
                String sCHAR_SET = "";
                String sADMIN_FLG = "";
                String sEMP_ID = "";
                String sORG_NAME = "";
                String sCURR_ID = "";
                String sLOC_ID = "";
                String sLOC_NAME = "";
                String sSTORE_ID = "";
                String sSORT_NUM = "";
                String sSTORE_TYPE = "";
                String sBINCONT = "";
                String sINPUTZONE = "";




                // The table name picks one branch per row. Each branch builds a fresh
                // ContentValues, except HH_SETTING_LOC, which reuses one for its two writes.
                for (int i = 0; i < iRecCnt; i++) {

                    // A single bad row rolls back the whole batch, closes the progress dialog,
                    // shows the error and returns false, ending the chain.
                    try {

                        JSONObject jsoItem = jsoaData.getJSONObject(i);

                        if("EP_ZONE".equals(sTableName)) {
                            // A missing REC_KEY becomes an empty string, which is both stored and
                            // used as the match argument.
                            sReckey = jsoItem.optString("REC_KEY", "");
                            sORG_ID = jsoItem.optString("ORG_ID", "");
                            sZONE_ID = jsoItem.optString("ZONE_ID", "");
                            sNAME = jsoItem.optString("NAME", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("ORG_ID", sORG_ID);
                            cv.put("ZONE_ID", sZONE_ID);
                            cv.put("NAME", sNAME);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});
                        }
                        else if("WHBINMAS".equals(sTableName)) {

                            sReckey = jsoItem.optString("REC_KEY", "");
                            sWH_ID = jsoItem.optString("WH_ID", "");
                            sWHZONE_ID = jsoItem.optString("WHZONE_ID", "");
                            sWHBIN_ID =  jsoItem.optString("WHBIN_ID", "");
                            sSTATUS_FLG = jsoItem.optString("STATUS_FLG", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("WH_ID", sWH_ID);
                            cv.put("WHZONE_ID", sWHZONE_ID);
                            cv.put("WHBIN_ID", sWHBIN_ID);
                            cv.put("STATUS_FLG", sSTATUS_FLG);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});
                        }
                        else if("STKMAS".equals(sTableName)) {

                            sReckey = jsoItem.optString("REC_KEY", "");
                            // The server's LINE_TYPE is held in sSTK_TYPE and written back under
                            // the LINE_TYPE column.
                            sSTK_TYPE = jsoItem.optString("LINE_TYPE", "");
                            sORG_ID = jsoItem.optString("ORG_ID", "");
                            sSTK_ID = jsoItem.optString("STK_ID", "");
                            sNAME = jsoItem.optString("NAME", "");
                            sMODEL = jsoItem.optString("MODEL", "");
                            sUOM_ID = jsoItem.optString("UOM_ID", "");
                            sSTATUS_FLG = jsoItem.optString("STATUS_FLG", "");
                            sTYPE = jsoItem.optString("TYPE", "");
                            sBAR_CODE1 = jsoItem.optString("BAR_CODE1", "");
                            sBAR_CODE2 = jsoItem.optString("BAR_CODE2", "");
                            sBATCH1_CONT_FLG =  jsoItem.optString("BATCH1_CONT_FLG", "");
                            sBATCH2_CONT_FLG =  jsoItem.optString("BATCH2_CONT_FLG", "");
                            sBATCH3_CONT_FLG = jsoItem.optString("BATCH3_CONT_FLG", "");
                            sBATCH4_CONT_FLG = jsoItem.optString("BATCH4_CONT_FLG", "");
                            sSRN_CONT_FLG =  jsoItem.optString("SRN_CONT_FLG", "");
                            sSTKATTR1_FLG = jsoItem.optString("STKATTR1_FLG", "");
                            sSTKATTR2_FLG =  jsoItem.optString("STKATTR2_FLG", "");
                            sSTKATTR3_FLG = jsoItem.optString("STKATTR3_FLG", "");
                            sSTKATTR4_FLG = jsoItem.optString("STKATTR4_FLG", "");
                            sSTKATTR5_FLG =  jsoItem.optString("STKATTR5_FLG", "");
                            // The price defaults to "0" when absent, while the text fields default
                            // to "".
                            sRETAIL_LIST_PRICE =  jsoItem.optString("RETAIL_LIST_PRICE", "0");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("LINE_TYPE", sSTK_TYPE);
                            cv.put("ORG_ID", sORG_ID);
                            cv.put("STK_ID", sSTK_ID);
                            cv.put("NAME", sNAME);
                            cv.put("MODEL", sMODEL);
                            cv.put("UOM_ID", sUOM_ID);
                            cv.put("STATUS_FLG", sSTATUS_FLG);
                            cv.put("TYPE", sTYPE);
                            cv.put("BAR_CODE1", sBAR_CODE1);
                            cv.put("BAR_CODE2", sBAR_CODE2);
                            cv.put("BATCH1_CONT_FLG", sBATCH1_CONT_FLG);
                            cv.put("BATCH2_CONT_FLG", sBATCH2_CONT_FLG);
                            cv.put("BATCH3_CONT_FLG", sBATCH3_CONT_FLG);
                            cv.put("BATCH4_CONT_FLG", sBATCH4_CONT_FLG);
                            cv.put("SRN_CONT_FLG", sSRN_CONT_FLG);
                            cv.put("STKATTR1_FLG", sSTKATTR1_FLG);
                            cv.put("STKATTR2_FLG", sSTKATTR2_FLG);
                            cv.put("STKATTR3_FLG", sSTKATTR3_FLG);
                            cv.put("STKATTR4_FLG", sSTKATTR4_FLG);
                            cv.put("STKATTR5_FLG", sSTKATTR5_FLG);
                            cv.put("RETAIL_LIST_PRICE", sRETAIL_LIST_PRICE);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});
                        }
                        else  if("PLUMAS".equals(sTableName)) {
                            sReckey = jsoItem.optString("REC_KEY", "");
                            sPLU_ID = jsoItem.optString("PLU_ID", "");
                            sSTK_TYPE = jsoItem.optString("LINE_TYPE", "");
                            sORG_ID = jsoItem.optString("ORG_ID", "");
                            sSTK_ID = jsoItem.optString("STK_ID", "");
                            sSTKATTR1_ID = jsoItem.optString("STKATTR1_ID", "");
                            sSTKATTR1 = jsoItem.optString("STKATTR1", "");
                            sSTKATTR2_ID = jsoItem.optString("STKATTR2_ID", "");
                            sSTKATTR2 = jsoItem.optString("STKATTR2", "");
                            sSTKATTR3_ID = jsoItem.optString("STKATTR3_ID", "");
                            sSTKATTR3 = jsoItem.optString("STKATTR3", "");
                            sSTKATTR4_ID = jsoItem.optString("STKATTR4_ID", "");
                            sSTKATTR4 = jsoItem.optString("STKATTR4", "");
                            sSTKATTR5_ID = jsoItem.optString("STKATTR5_ID", "");
                            sSTKATTR5 = jsoItem.optString("STKATTR5", "");
                            // The same "0" default applies to the PLU price.
                            sRETAIL_LIST_PRICE = jsoItem.optString("RETAIL_LIST_PRICE", "0");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("PLU_ID", sPLU_ID);
                            cv.put("LINE_TYPE", sSTK_TYPE);
                            cv.put("ORG_ID", sORG_ID);
                            cv.put("STK_ID", sSTK_ID);
                            cv.put("STKATTR1_ID", sSTKATTR1_ID);
                            cv.put("STKATTR1", sSTKATTR1);
                            cv.put("STKATTR2_ID", sSTKATTR2_ID);
                            cv.put("STKATTR2", sSTKATTR2);
                            cv.put("STKATTR3_ID", sSTKATTR3_ID);
                            cv.put("STKATTR3", sSTKATTR3);
                            cv.put("STKATTR4_ID", sSTKATTR4_ID);
                            cv.put("STKATTR4", sSTKATTR4);
                            cv.put("STKATTR5_ID", sSTKATTR5_ID);
                            cv.put("STKATTR5", sSTKATTR5);
                            cv.put("RETAIL_LIST_PRICE", sRETAIL_LIST_PRICE);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});

                        }
                        else if("EP_USER".equals(sTableName)) {

                            sReckey = jsoItem.optString("REC_KEY", "");
                            sUSER_ID = jsoItem.optString("USER_ID", "");
                            sUSER_PWD = jsoItem.optString("USER_PWD", "");
                            sNAME = jsoItem.optString("NAME", "");
                            sNAME_LANG = jsoItem.optString("NAME_LANG", "");
                            sSTATUS_FLG = jsoItem.optString("STATUS_FLG", "");
                            sTIMEZONE = jsoItem.optString("TIMEZONE", "");
                            sCHAR_SET = jsoItem.optString("CHAR_SET", "");
                            sADMIN_FLG = jsoItem.optString("ADMIN_FLG", "");
                            sEMP_ID = jsoItem.optString("EMP_ID", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("USER_ID", sUSER_ID);
                            cv.put("USER_PWD", sUSER_PWD);
                            cv.put("NAME", sNAME);
                            cv.put("NAME_LANG", sNAME_LANG);
                            cv.put("STATUS_FLG", sSTATUS_FLG);
                            cv.put("TIMEZONE", sTIMEZONE);
                            cv.put("CHAR_SET", sCHAR_SET);
                            cv.put("ADMIN_FLG", sADMIN_FLG);
                            cv.put("EMP_ID", sEMP_ID);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});
                        }
                        else if("EP_ORG".equals(sTableName)) {

                            sReckey = jsoItem.optString("REC_KEY", "");
                            sORG_ID = jsoItem.optString("ORG_ID", "");
                            sNAME = jsoItem.optString("NAME", "");
                            sORG_NAME = jsoItem.optString("ORG_NAME", "");
                            sCURR_ID = jsoItem.optString("CURR_ID", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("ORG_ID", sORG_ID);
                            cv.put("NAME", sNAME);
                            cv.put("ORG_NAME", sORG_NAME);
                            cv.put("CURR_ID", sCURR_ID);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});
                        }
                        else if("EP_LOC".equals(sTableName)) {

                            sReckey = jsoItem.optString("REC_KEY", "");
                            sLOC_ID = jsoItem.optString("LOC_ID", "");
                            sNAME = jsoItem.optString("NAME", "");
                            sLOC_NAME = jsoItem.optString("LOC_NAME", "");
                            sORG_ID = jsoItem.optString("ORG_ID", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("LOC_ID", sLOC_ID);
                            cv.put("NAME", sNAME);
                            cv.put("LOC_NAME", sLOC_NAME);
                            cv.put("ORG_ID", sORG_ID);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});

                        }
                        else if("EP_USER_LOC".equals(sTableName)) {

                            sReckey = jsoItem.optString("REC_KEY", "");
                            sLOC_ID = jsoItem.optString("LOC_ID", "");
                            sUSER_ID = jsoItem.optString("USER_ID", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("LOC_ID", sLOC_ID);
                            cv.put("USER_ID", sUSER_ID);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});

                        }
                        else if("STOREMAS".equals(sTableName)) {
                            sReckey = jsoItem.optString("REC_KEY", "");
                            sORG_ID = jsoItem.optString("ORG_ID", "");
                            sSTORE_ID = jsoItem.optString("STORE_ID", "");
                            sNAME = jsoItem.optString("NAME", "");
                            // SORT_NUM also defaults to "0" rather than "".
                            sSORT_NUM = jsoItem.optString("SORT_NUM", "0");
                            sSTORE_TYPE = jsoItem.optString("STORE_TYPE", "");
                            sSTATUS_FLG = jsoItem.optString("STATUS_FLG", "");

                            cv = new ContentValues();
                            cv.put("REC_KEY", sReckey);
                            cv.put("ORG_ID", sORG_ID);
                            cv.put("STORE_ID", sSTORE_ID);
                            cv.put("NAME", sNAME);
                            cv.put("SORT_NUM", sSORT_NUM);
                            cv.put("STORE_TYPE", sSTORE_TYPE);
                            cv.put("STATUS_FLG", sSTATUS_FLG);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "REC_KEY = ?", new String[]{sReckey});
                        }
                        else if("HH_SETTING_LOC".equals(sTableName)) {

                            // The single settings row becomes two local rows, one per SET_ID. Both
                            // are matched on SET_ID and the current user's LOC_ID, so each
                            // location keeps its own pair.
                            sBINCONT = jsoItem.optString("BINCONT", "");
                            sINPUTZONE = jsoItem.optString("INPUTZONE", "");

                            cv = new ContentValues();
                            cv.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                            cv.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                            cv.put("SET_ID", "BINCONT");
                            cv.put("SET_STR", sBINCONT);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "SET_ID = ? AND LOC_ID = ?", new String[]{"BINCONT", epbApplication.m_epbInfo.m_epbUser.locId});
                            // The same ContentValues is reused. ORG_ID and LOC_ID carry over, and
                            // only SET_ID and SET_STR are replaced for the second write.
                            cv.put("SET_ID", "INPUTZONE");
                            cv.put("SET_STR", sINPUTZONE);
                            DatabaseManager.insertUpdateEntry(db, sTableName, cv, "SET_ID = ? AND LOC_ID = ?", new String[]{"INPUTZONE", epbApplication.m_epbInfo.m_epbUser.locId});
                        }
                    }
                    catch (Exception ex) {
                        // Ends the transaction without marking it successful, discarding every row
                        // of this batch written so far.
                        db.endTransaction();
                        ProgressDialogUtil.dismissProgressDialog();
                        MessageUtil.showErrorMessage(getActivity(), ex.toString());
                        return false;
                    }
                }

                // Stores the batch's last key so the next run resumes after it. For example, a
                // batch ending at REC_KEY 1500 stores "1500", and the next run fetches REC_KEY >
                // 1500. For HH_SETTING_LOC the stored value is "0".
                String sql = "update HH_DOWNLOAD_MANAGE set TABLE_REC_KEY = ? where TABLE_NAME = ?";
                db.execSQL(sql, new Object[]{sReckey, sTableName});

                // Must be called before endTransaction, or the batch and the new mark are rolled
                // back.
                db.setTransactionSuccessful();
                db.endTransaction();

                // A full batch means more rows may remain for this table
                if(iRecCnt >= 500) {
                    // Passes the key directly as the next starting point. If exactly 500 rows were
                    // left, the follow-up query returns none, and the empty-batch path moves on to
                    // the next table.
                    download_table_query(db, sTableName, sReckey);
                    return true;
                }
            }

            // Move on to the next table in the download chain
            String sTableNameNext = "";

            // Fixed order: EP_ZONE, WHBINMAS, STKMAS, PLUMAS, EP_USER, EP_ORG, EP_LOC,
            // EP_USER_LOC, STOREMAS, HH_SETTING_LOC. Changing the chain means editing this list,
            // the column lists and the save branches together.
            if("EP_ZONE".equals(sTableName)) {
                sTableNameNext = "WHBINMAS";
            }
            else if("WHBINMAS".equals(sTableName)) {
                sTableNameNext = "STKMAS";
            }
            else if("STKMAS".equals(sTableName)) {
                sTableNameNext = "PLUMAS";
            }
            else if("PLUMAS".equals(sTableName)) {
                sTableNameNext = "EP_USER";
            }
            else if("EP_USER".equals(sTableName)) {
                sTableNameNext = "EP_ORG";
            }
            else if("EP_ORG".equals(sTableName)) {
                sTableNameNext = "EP_LOC";
            }
            else if("EP_LOC".equals(sTableName)) {
                sTableNameNext = "EP_USER_LOC";
            }
            else if("EP_USER_LOC".equals(sTableName)) {
                sTableNameNext = "STOREMAS";
            }
            else if("STOREMAS".equals(sTableName)) {
                sTableNameNext = "HH_SETTING_LOC";
            }
            else if("HH_SETTING_LOC".equals(sTableName)) {

                // On success, this is the only place the shared progress dialog is closed.
                ProgressDialogUtil.dismissProgressDialog();

                String sDialogTitle =  this.getString(R.string.string_success);

                MessageUtil.showInfoMessage(getActivity(), sDialogTitle);

                return true;
            }

            // The empty Reckey_From makes the next table resume from its own stored mark.
            download_table_query(db, sTableNameNext, "");

            return true;
        }
        catch (Exception ex) {
            // Any error outside the row loop also ends the chain. The progress dialog is closed
            // and the error is shown.
            db.endTransaction();
            ProgressDialogUtil.dismissProgressDialog();

            MessageUtil.showErrorMessage(this.getActivity(), ex.toString());
        }
        return false;
    }

    /**
     * Only asks for confirmation. Yes runs clear_yes, and No closes the dialog.
     */
    public void clear() {
        try {
            String sDialogTitle =  this.getString(R.string.string_information);
            String sDialogButtonOK =  this.getString(R.string.string_ok);
            String sDialogMessageBeforePost =  this.getString(R.string.string_message_want_clear_data);
            String sDialogButtonYes =  this.getString(R.string.string_yes);
            String sDialogButtonNo =  this.getString(R.string.string_no);

            new AlertDialog.Builder(getActivity())
                    .setTitle(sDialogTitle)
                    .setMessage(sDialogMessageBeforePost)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(sDialogButtonYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            clear_yes();
                        }
                    })
                    .setNegativeButton(sDialogButtonNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();

        }
        catch (Exception ex) {
            MessageUtil.showErrorMessage(getActivity(), ex.toString());
        }
    }

    /**
     * Runs synchronously on the calling thread. It deletes the tracking rows and every downloaded
     * table, each followed by VACUUM. With no HH_DOWNLOAD_MANAGE rows left, getLastReckey
     * recreates each mark at 0, so the next download refetches everything. No transaction wraps
     * these statements, so an exception partway keeps the deletes already done. It returns true on
     * success and false after showing the error.
     */
    public boolean clear_yes() {
        try {
            ProgressDialogUtil.showProgressDialog(getActivity());

            SQLiteDatabase db = DatabaseManager.getInstance(getActivity()).db;

            // Clearing the marks resets every table's download starting point to REC_KEY 0.
            db.execSQL("delete from HH_DOWNLOAD_MANAGE");
            db.execSQL("VACUUM");
            db.execSQL("delete from EP_ZONE");
            db.execSQL("VACUUM");
            db.execSQL("delete from WHBINMAS");
            db.execSQL("VACUUM");
            db.execSQL("delete from STKMAS");
            db.execSQL("VACUUM");
            db.execSQL("delete from PLUMAS");
            db.execSQL("VACUUM");
            db.execSQL("delete from EP_USER");
            db.execSQL("VACUUM");
            db.execSQL("delete from EP_ORG");
            db.execSQL("VACUUM");
            db.execSQL("delete from EP_LOC");
            db.execSQL("VACUUM");
            db.execSQL("delete from EP_USER_LOC");
            db.execSQL("VACUUM");
            db.execSQL("delete from STOREMAS");
            db.execSQL("VACUUM");
            db.execSQL("delete from HH_SETTING_LOC");
            db.execSQL("VACUUM");

            ProgressDialogUtil.dismissProgressDialog();

            String sDialogTitle =  this.getString(R.string.string_success);
            MessageUtil.showInfoMessage(getActivity(), sDialogTitle);

            return true;
        }
        catch (Exception ex) {
            ProgressDialogUtil.dismissProgressDialog();
            MessageUtil.showErrorMessage(this.getActivity(), ex.toString());
        }
        return false;
    }

    /**
     * Rejects any host that does not implement OnFragmentInteractionListener by throwing at attach
     * time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds it.
        mListener = null;
    }

    /**
     * The contract a hosting activity must implement to attach this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void setEnablement(boolean enable) {
    }

    /**
     * Runs one server query off the UI thread and delivers its result on the UI thread. Its fields
     * fix which table and which SQL the result belongs to.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final SQLiteDatabase db;
        private final String tableName;
        private final String sql;

        private QueryAsyncTask(SQLiteDatabase db, String tableName, String sql) {
            this.db = db;
            this.tableName = tableName;
            this.sql = sql;
        }

        /**
         * Posts {"data":{"sql":...}} to the base URL plus "getData" and wraps the reply. A null or
         * empty reply yields status "F" with the no-network message. A parsed reply keeps its
         * status and message, with the whole JSON stored as object. Any Throwable yields "F" with
         * its message, so this never throws and onPostExecute always receives an object.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... args) {
            try {
                // "getData" is appended with no separator added, so the stored base URL must
                // already end where the endpoint name begins.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                JSONObject jsoData = new JSONObject();
                JSONObject jsoEpbPara = new JSONObject();
                jsoEpbPara.put("sql", sql);

                jsoData.put("data", jsoEpbPara);

                String result = HttpClient.invoke(url, jsoData.toString());
                String status = "";
                String message = "";

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                if (result == null || "".equals(result)) {
                    EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                    epbReturnObject2.status = "F";
                    epbReturnObject2.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject2;
                }

                JSONObject jsoReturn = new JSONObject(result);

                // getString throws if "status" or "message" is missing. The catch below turns that
                // into status "F".
                status = jsoReturn.getString("status");
                status = EpbFunction.getString(status);
                message = jsoReturn.getString("message");
                message = EpbFunction.getString(message);

                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsoReturn;

                return epbReturnObject;

            } catch (Throwable th) {
                String message = th.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;

            }
        }

        @Override
        protected void onPreExecute() {
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {

                // A null activity means the fragment has been detached. Returning here avoids
                // showing dialogs or toasts against a missing activity.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                // Only "S" counts as success. Any other status closes the progress dialog and
                // shows the server or exception message, which stops the chain.
                if ("S".equals(status)) {

                    JSONObject jsoReturn = (JSONObject) epbReturnObject.object;

                    // Expects the reply as data.item holding an array of row objects. A missing
                    // key throws and is reported by the catch below.
                    JSONObject jsoData = jsoReturn.getJSONObject("data");
                    JSONArray  jsoaData = jsoData.getJSONArray("item");

                    // Saving the rows also starts the next query, so the chain continues from
                    // inside this callback.
                    download_table_save(db, this.tableName, jsoaData);
                } else {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                }

            }
            catch(Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                // Any exception in handling the result stops the chain, so the progress dialog is
                // closed here as well.
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }
}
