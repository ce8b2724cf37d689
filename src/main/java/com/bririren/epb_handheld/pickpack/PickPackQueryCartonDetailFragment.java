/*
 * Shows one carton read-only: its header fields in disabled text boxes and its lines in a list,
 * with a Back button that pops the fragment back stack and a Reprint button that asks for
 * confirmation before sending a print request to the server. newInstance hands over the carton and
 * its line list. onCreateView fills the shared adapter from that list only once, guarded by
 * blockInitialized, and onSaveInstanceState with onCreate carries the adapter rows and that flag
 * across recreation. The reprint runs in ReprintAsyncTask, which builds a JSON body from the
 * application user and the carton key and calls HttpClient off the UI thread. It reports the
 * outcome on the UI thread. The hosting activity must implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PickPackQueryCartonDetailFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys for the adapter rows and the initialized flag, written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Becomes true once the adapter has been filled from EpbDataList, so a rebuilt view does not
     * refill it; it is saved so a recreated fragment keeps the rows restored from state instead of
     * its empty list.
     */
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;
    private List<HH7_CARTON_LINE> EpbDataList = new ArrayList<HH7_CARTON_LINE>();
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    /**
     * Source of both the header texts and the reprint keys; onCreate restores it from the
     * arguments bundle.
     */
    HH7_CARTON_MAS hh7_carton_mas;
    /**
     * Keeps the last started reprint so that a new confirmation can cancel it before starting
     * another.
     */
    private ReprintAsyncTask reprintAsyncTask = null;


    public PickPackQueryCartonDetailFragment() {
        // Required empty public constructor
    }


    /**
     * Only the app code and carton go into the arguments; sHH_TYPE and app are held as fields
     * only, so after recreation sHH_TYPE is back to "" and onCreate reads the application from the
     * activity.
     */
    public static PickPackQueryCartonDetailFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication app, HH7_CARTON_MAS obj) {
        PickPackQueryCartonDetailFragment fragment = new PickPackQueryCartonDetailFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putSerializable("CARTON_MAS", obj);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = app;
        fragment.hh7_carton_mas = obj;
        // EpbDataList is the same list object as obj.m_Carton_Line_List, not a copy, so a change
        // through either reference shows in both. The values here are held as fields; the app
        // code and carton also go into the arguments bundle, for a recreation.
        fragment.EpbDataList = obj.m_Carton_Line_List;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.btnBack:
                this.back();
                break;
            case R.id.btnReprint:
                this.reprint();
                break;
        }

    }

    /**
     * Returns to the previous back stack entry; this needs the fragment to still be attached,
     * because getActivity is dereferenced.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void reprint() {
        final String title = this.getString(R.string.string_information);
        final String msg = "Do you want to reprint?";
        final String btnOK = this.getString(R.string.string_ok);

        final String btnYes = this.getString(R.string.string_yes);
        final String btnNo = this.getString(R.string.string_no);

        // Only the Yes button starts work; No just dismisses, and nothing else happens until the
        // user chooses.
        final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) asks a still-running earlier task to stop, and a cancelled
                        // AsyncTask skips onPostExecute, so only the newest request reports a
                        // result.
                        if (reprintAsyncTask != null) {
                            reprintAsyncTask.cancel(true);
                        }
                        // The keys are read from the carton when Yes is pressed, not when the
                        // dialog is built.
                        reprintAsyncTask = new ReprintAsyncTask(hh7_carton_mas.sPICKMAS_REC_KEY,
                                hh7_carton_mas.sSRC_REC_KEY,
                                hh7_carton_mas.sREC_KEY);
                        reprintAsyncTask.execute();
                    }
                })
                .setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be set before the restore below, because getAdapter reads its
        // padFlg to choose the row layout. getArguments is assumed non-null, which holds only when
        // the fragment comes from newInstance or is recreated from its arguments.
        epbApplication = (EpbApplication) getActivity().getApplication();
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        hh7_carton_mas = (HH7_CARTON_MAS) getArguments().getSerializable("CARTON_MAS");
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<HH7_CARTON_LINE> aryList = (List<HH7_CARTON_LINE>) savedInstanceState
                    .getSerializable(KEY_EP_DATA_LIST);
            // A saved list replaces the adapter contents; with no saved list the adapter stays
            // empty until onCreateView fills it.
            if (aryList != null) {
                this.getAdapter().clear();
                this.getAdapter().addAll(aryList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // padFlg picks the tablet or handheld screen layout; getAdapter uses the same flag for the
        // row layout, so screen and rows match.
        if (this.epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.pickpack_fragment_query_carton_detail_pad,
                    container, false);
        } else {
            view = inflater.inflate(R.layout.pickpack_fragment_query_carton_detail,
                    container, false);
        }

        EditText txtREC_KEY;
        EditText txtPALLET_CODE;
        EditText txtCARTON_CODE;
        EditText txtSRC_CODE;
        EditText txtSRC_DOC_ID;

        txtREC_KEY = (EditText) view.findViewById(R.id.txtREC_KEY);
        // The header boxes are display only, so each is disabled right after lookup.
        ControlUtil.setEditTextEnable(txtREC_KEY, false);
        txtPALLET_CODE = (EditText) view.findViewById(R.id.txtPALLET_CODE);
        ControlUtil.setEditTextEnable(txtPALLET_CODE, false);
        txtCARTON_CODE = (EditText) view.findViewById(R.id.txtCARTON_CODE);
        ControlUtil.setEditTextEnable(txtCARTON_CODE, false);
        txtSRC_CODE = (EditText) view.findViewById(R.id.txtSRC_CODE);
        ControlUtil.setEditTextEnable(txtSRC_CODE, false);
        txtSRC_DOC_ID = (EditText) view.findViewById(R.id.txtSRC_DOC_ID);
        ControlUtil.setEditTextEnable(txtSRC_DOC_ID, false);

        txtREC_KEY.setText(hh7_carton_mas.sREC_KEY);
        txtPALLET_CODE.setText(hh7_carton_mas.sPALLET_CODE);
        txtCARTON_CODE.setText(hh7_carton_mas.sCARTON_CODE);
        txtSRC_CODE.setText(hh7_carton_mas.sSRC_CODE);
        txtSRC_DOC_ID.setText(hh7_carton_mas.sSRC_DOC_ID);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnReprint = (Button) view.findViewById(R.id.btnReprint);
        btnReprint.setOnClickListener(this);

        ListView dataFragmentList = (ListView) view.findViewById(R.id.dataFragmentListView);
        // The adapter outlives the view, so the rows survive when the view is rebuilt after a back
        // stack return.
        dataFragmentList.setAdapter(this.getAdapter());
        dataFragmentList.setOnItemClickListener(this);
        dataFragmentList.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First view build only: copies the carton lines into the adapter. Later builds, or a
        // restore with the flag set, keep what the adapter already holds.
        if (!this.blockInitialized) {
            this.getAdapter().clear();

            this.getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;

        }

        // Hides the loading and no-data indicators, so either the list or its empty view shows.
        this.adjustEmptyView(view, true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh copy of the adapter rows rather than EpbDataList, so a restore gets what
        // was displayed.
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }


    /**
     * Forwards to the host only while attached, since onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface is rejected at attach time with a RuntimeException
        // naming the context.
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
     * Lazily creates the adapter once; the row layout chosen by padFlg at that moment stays for
     * the life of the fragment.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        if (this.epbApplication.m_epbSetting.padFlg) {
            this.adapter = new EpbDataAdapter(R.layout.pickpack_fragment_query_carton_detail_pad_item);
        } else {
            this.adapter = new EpbDataAdapter(R.layout.pickpack_fragment_query_carton_detail_item);
        }
        return this.adapter;
    }

    /**
     * Each indicator is looked up and hidden only if the inflated layout contains it, so layouts
     * without some of them are fine.
     */
    private void adjustEmptyView(View view, boolean adjusted) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(View.GONE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }


    private void setEnablement(boolean enabled) {

    }

    /**
     * Posts one carton print request to the server and turns every outcome into an EpbReturnObject
     * whose status "S" means success.
     */
    private class ReprintAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICKMAS_REC_KEY;
        private final String sSRC_REC_KEY;
        private final String sCARTONMAS_REC_KEY;

        private ReprintAsyncTask(String PICKMAS_REC_KEY, String SRC_REC_KEY,
                                 String CARTONMAS_REC_KEY) {
            this.sPICKMAS_REC_KEY = PICKMAS_REC_KEY;
            this.sSRC_REC_KEY = SRC_REC_KEY;
            this.sCARTONMAS_REC_KEY = CARTONMAS_REC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {

            String status, message, printMessage;

            try {
                // The endpoint is the configured base URL with "cartonPrint" appended, so the base
                // is expected to end with a separator.
                final String url = epbApplication.m_epbSetting.m_url + "cartonPrint";
                JSONObject jobj = new JSONObject();
                JSONObject dataJobj = new JSONObject();
                dataJobj.put("appCode", sAPP_CODE);
                dataJobj.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataJobj.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataJobj.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                dataJobj.put("CARTONMAS_REC_KEY", this.sCARTONMAS_REC_KEY);

                // A null or empty printer name leaves the key out of the request entirely.
                if ((PickPackActivity.printerName != null) && (!"".equals(PickPackActivity.printerName))) {
                    dataJobj.put("printerName", PickPackActivity.printerName);
                }

                jobj.put("data", dataJobj);
                // Runs on the background thread; the response is expected to be a JSON object
                // text.
                final String json = HttpClient.invoke(url, jobj.toString());
                // A null or empty response becomes a failure carrying the no-network message.
                if ((json != null) && (!"".equals(json))) {
                    final JSONObject jobjRtn = new JSONObject(json);

                    // getString throws when "status" or "message" is missing, which the catch
                    // below turns into a failure; "printMessage" uses optString, so a missing one
                    // becomes "".
                    status = EpbFunction.getString(jobjRtn.getString("status"));
                    message = EpbFunction.getString(jobjRtn.getString("message"));
                    printMessage = EpbFunction.getString(jobjRtn.optString("printMessage"));

                    final EpbReturnObject rtnObj = new EpbReturnObject();
                    rtnObj.status = status;
                    rtnObj.message = message;
                    rtnObj.printMessage = printMessage;
                    rtnObj.object = jobjRtn;
                    return rtnObj;
                }

                final EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = getString(R.string.string_message_no_return_network);
                return rtnObj;

            } catch (Throwable t) {
                final String msg = t.getMessage();
                final EpbReturnObject rtnObj = new EpbReturnObject();
                rtnObj.status = "F";
                rtnObj.message = msg;
                return rtnObj;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request: shows the progress dialog and calls
            // setEnablement(false).
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject rtnObj) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The progress dialog is dismissed first; if the fragment has meanwhile been
                // detached, it returns before getString, which needs an attached fragment.
                if (getActivity() == null) return;
                final String title = getString(R.string.string_information);
                final String btnOK = getString(R.string.string_ok);

                // Any status other than exactly "S", including the "F" set by the failure paths,
                // shows the server or error message in a dialog.
                if (!"S".equals(rtnObj.status)) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(rtnObj.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                // Empty handler: tapping OK just closes the dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    dialog.show();
                } else {

                    final String successMsg = getString(R.string.string_success);

                    MessageUtil.showInfoMessage(getActivity(), successMsg);
                }

            } catch (Exception exp) {
                // If building the result dialog throws, the progress dialog is dismissed again and
                // the error is shown as a long toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exp.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path through onPostExecute, even the early return for a detached
                // fragment.
                setEnablement(true);
            }
        }
    }

    /**
     * Row taps are accepted but do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private void showBackgroundColor(LinearLayout lnear, HH7_CARTON_LINE line) {

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Passing R.id.txtSTK_ID lets the ArrayAdapter inflate or reuse the row through super.getView;
     * all four texts are then set from the line.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_LINE> {
        public EpbDataAdapter(int resource) {
            super(getActivity(), resource, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final HH7_CARTON_LINE obj = this.getItem(position);

            // The container id is looked up as "linenear" and is passed to showBackgroundColor
            // with the row's line.
            LinearLayout linear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linear, obj);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtSTK_ID.setText(obj.sSTK_ID);
            txtNAME.setText(obj.sNAME);
            txtSTK_QTY.setText(obj.dSTK_QTY.toString());
            txtUOM_ID.setText(obj.sUOM_ID_NAME);

            return view;
        }

        /**
         * Copies the adapter items in display order into a new ArrayList, an ArrayList type that
         * the Bundle can store as Serializable.
         */
        public ArrayList<HH7_CARTON_LINE> collectEpbDataList() {
            final ArrayList<HH7_CARTON_LINE> aryList = new ArrayList<HH7_CARTON_LINE>();
            for (int i = 0, i_len = this.getCount(); i < i_len; i++) {
                aryList.add(this.getItem(i));
            }
            return aryList;
        }
    }

}
