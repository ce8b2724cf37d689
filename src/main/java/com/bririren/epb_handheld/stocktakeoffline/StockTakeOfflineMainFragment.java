/*
 * Shows the offline stock-take menu and routes its four buttons. Download and start each replace
 * this fragment inside the activity's container and push onto the back stack. Clear asks for
 * confirmation and then empties the two local stock-take tables, and back finishes the activity.
 * Before opening the store fragment, start reads two per-location settings from the local SQLite
 * database through DatabaseManager. It passes them on with the database and with the app code and
 * handheld type received in newInstance. The hosting activity must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.epbapp.EpbApplication;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link StockTakeOfflineMainFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link StockTakeOfflineMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StockTakeOfflineMainFragment extends Fragment implements View.OnClickListener{

    /**
     * Set only by newInstance and forwarded unchanged to the download and store fragments.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Assigned in onCreateView, so start can read the user's location only after the view has been
     * created, which a button click guarantees.
     */
    private EpbApplication epbApplication;
    /**
     * appCode is the app code and hhType the handheld type. Both are kept in fields rather
     * than in the argument Bundle, so a fragment the system recreates through the empty
     * constructor starts with empty strings.
     */
    public static StockTakeOfflineMainFragment newInstance(String appCode, String hhType) {
        StockTakeOfflineMainFragment fragment = new StockTakeOfflineMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The application object must be an EpbApplication, or this cast throws
        // ClassCastException.
        epbApplication = (EpbApplication)getActivity().getApplication();

        View v = inflater.inflate(R.layout.stocktakeoffline_fragment_main, container, false);

        Button btnDownload = (Button) v.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(this);
        Button btnStockTakeStart = (Button) v.findViewById(R.id.btnStockTakeStart);
        btnStockTakeStart.setOnClickListener(this);
        Button btnStockTakeClear = (Button) v.findViewById(R.id.btnStockTakeClear);
        btnStockTakeClear.setOnClickListener(this);
        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a click from any other view does nothing.
        int id = view.getId();
        if (id == R.id.btnDownload) {
            this.download();
        } else if (id == R.id.btnStockTakeStart) {
            this.start();
        } else if (id == R.id.btnStockTakeClear) {
            this.clear();
        } else if (id == R.id.btnBack) {
            this.back();
        }
    }

    private void back(){
        // Finishes the whole activity instead of popping one back-stack entry.
        this.getActivity().finish();
    }

    private void setEnablement(boolean completed){
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public StockTakeOfflineMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the interface throws at once, before any view is
        // built.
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
        // Drops the activity reference so that a detached fragment no longer holds it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /*********************************************************/
    private void download(){

        // The download screen receives the same app code and handheld type this fragment was
        // created with.
        StockTakeOfflineDownloadFragment fragment =
                StockTakeOfflineDownloadFragment.newInstance(
                        this.sAPP_CODE,
                        this.sHH_TYPE
                );

        FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, fragment, "stockTakeOfflineDownloadFragment");
        // With the transaction on the back stack, the Back key returns to this menu instead of
        // leaving the activity.
        transaction.addToBackStack(null);
        transaction.commit();

    }


    /*********************************************************/
    public boolean start() {
        try {

            // Uses the shared connection from the DatabaseManager singleton, which is not closed
            // here.
            SQLiteDatabase db = DatabaseManager.getInstance(this.getActivity()).db;

            // "N" is used when the location has no row for a setting.
            String BINCONT = "N";
            String INPUTZONE = "N";

            // Single quotes in the location id are doubled so they stay literal inside the SQL
            // string, for example O'K becomes 'O''K'. Only the first matching row is read.
            Cursor hhSettingLocCursor = db.rawQuery("select SET_STR from HH_SETTING_LOC where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "' and SET_ID = 'BINCONT'",
                    null);
            if (hhSettingLocCursor.moveToNext()) {
                BINCONT = EpbFunction.getString(hhSettingLocCursor.getString(0));
            }
            // The cursor is closed before the variable is reused for the second query.
            hhSettingLocCursor.close();

            hhSettingLocCursor = db.rawQuery("select SET_STR from HH_SETTING_LOC where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "' and SET_ID = 'INPUTZONE'",
                    null);
            if (hhSettingLocCursor.moveToNext()) {
                INPUTZONE = EpbFunction.getString(hhSettingLocCursor.getString(0));
            }
            hhSettingLocCursor.close();

            // The store fragment gets the open database plus both flags, so it does not repeat
            // these lookups.
            StockTakeOfflineStoreFragment fragment =
                    StockTakeOfflineStoreFragment.newInstance(
                            this.sAPP_CODE,
                            this.sHH_TYPE,
                            db,
                            BINCONT,
                            INPUTZONE
                    );

            FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, fragment, "stockTakeOfflineStoreFragment");
            transaction.addToBackStack(null);
            transaction.commit();

            return true;
        } catch (Exception e) {
            // On any failure, this dismisses a progress dialog if one is showing, shows the
            // exception text, and returns false without changing screens.
            ProgressDialogUtil.dismissProgressDialog();
            MessageUtil.showErrorMessage(this.getActivity(), e.toString());
            return false;
        }
    }
    /*********************************************************/
    public void clear(){
        try{
            String sInformation = getString(R.string.string_information);
            String sOK = getString(R.string.string_ok);
            String sMessage = getString(R.string.string_message_want_clear_data);

            String sYes = getString(R.string.string_yes);
            String sNo = getString(R.string.string_no);

            // Builds the confirmation dialog. Only Yes calls clear_yes, and No just dismisses the
            // dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
            alert.setTitle(sInformation);
            alert.setMessage(sMessage);
            alert.setIcon(R.drawable.question);
            alert.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    clear_yes();
                }
            });

            alert.setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }catch(Exception e){
            MessageUtil.showErrorMessage(this.getActivity(), e.toString());
        }
    }
    /**
     * Deletes every row of HH_STKTAKE_LINE and then of HH_STKTAKE_MAS, with no filter, and runs
     * VACUUM after each delete to shrink the database file. Each statement runs on its own. If a
     * later step fails, the earlier deletes stay done, the progress dialog is closed, an error is
     * shown and false is returned.
     */
    public boolean clear_yes(){
        try{
            ProgressDialogUtil.showProgressDialog(this.getActivity());

            SQLiteDatabase db = DatabaseManager.getInstance(this.getActivity()).db;

            db.execSQL("delete from HH_STKTAKE_LINE");
            db.execSQL("VACUUM");

            db.execSQL("delete from HH_STKTAKE_MAS");
            db.execSQL("VACUUM");

            ProgressDialogUtil.dismissProgressDialog();

            // The success message appears only after the progress dialog has been dismissed.
            String sSuccess = this.getString(R.string.string_success);
            MessageUtil.showInfoMessage(this.getActivity(), sSuccess);

            return true;
        }catch(Exception e){
            ProgressDialogUtil.dismissProgressDialog();
            MessageUtil.showErrorMessage(this.getActivity(), e.toString());
            return false;
        }
    }
    /*********************************************************/
}
