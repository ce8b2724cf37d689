/*
 * Shows the cartons of one pick/pack document and lets the user open a carton's lines or ask for a
 * reprint. newInstance hands in the carton list, which is copied into an ArrayAdapter the first
 * time the view is built and then kept through the saved-state bundle. Tapping a row starts
 * EnquiryCartonAsyncTask, which fetches that carton's lines from the getDatas endpoint and swaps
 * this fragment for the detail fragment on the back stack. The Reprint button asks for
 * confirmation and then runs ReprintAsyncTask against cartonPrint. At most one task of each kind
 * is tracked, and starting a new one cancels the one before.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickPackQueryCartonListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Saved-state keys: the first stores the adapter's current items, the second stores whether
     * the adapter has already been filled from EpbDataList.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    private EpbApplication epbApplication;

    private EpbDataAdapter adapter;
    /**
     * Becomes true once the adapter has been filled from EpbDataList. It is restored in onCreate
     * so that a recreated fragment, whose EpbDataList is the empty default, does not clear the
     * restored rows in onCreateView.
     */
    private boolean blockInitialized = false;

    private String sPICKMAS_REC_KEY = "";
    private String sSRC_REC_KEY = "";

    private OnFragmentInteractionListener mListener;

    /**
     * Set only by newInstance. A fragment rebuilt through the no-argument constructor keeps this
     * empty list, and its rows then come from saved state instead.
     */
    private List<HH7_CARTON_MAS> EpbDataList = new ArrayList<>();
    private EnquiryCartonAsyncTask enquiryCartonAsyncTask = null;
    private ReprintAsyncTask reprintAsyncTask = null;

    public PickPackQueryCartonListFragment() {}

    /**
     * App code and the two record keys go into the arguments bundle and also straight into fields.
     * HH type, the application and the carton list go only into fields, so they live only as long
     * as this instance. onCreate later reads the argument values back and replaces the application
     * with the activity's own.
     */
    public static PickPackQueryCartonListFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, String pickMasRecKey, String srcRecKey, List<HH7_CARTON_MAS> CartonList) {
        PickPackQueryCartonListFragment fragment = new PickPackQueryCartonListFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("PICKMAS_REC_KEY", pickMasRecKey);
        args.putString("SRC_REC_KEY", srcRecKey);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;

        fragment.sPICKMAS_REC_KEY = pickMasRecKey;
        fragment.sSRC_REC_KEY = srcRecKey;
        fragment.EpbDataList = CartonList;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions map directly onto adapter items, so the tapped carton is the one whose
        // lines get fetched.
        HH7_CARTON_MAS hh7_carton_mas = this.getAdapter().getItem(position);
        enquiryCarton(hh7_carton_mas);
    }

    private void enquiryCarton(HH7_CARTON_MAS hh7_carton_mas) {
        // Cancelling with true means a finished earlier task skips onPostExecute, so only the most
        // recent tap can open a detail screen.
        if(enquiryCartonAsyncTask != null) {
            enquiryCartonAsyncTask.cancel(true);
        }
        enquiryCartonAsyncTask = new EnquiryCartonAsyncTask(hh7_carton_mas);
        enquiryCartonAsyncTask.execute();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btnBack) {
            back();
        } else if (vId == R.id.btnReprint) {
            reprint();
        }
    }

    private void back() {
        // Pops the last back-stack transaction, which returns to whatever screen added this list.
        Fragment backFragment = PickPackQueryCartonListFragment.this;
        FragmentManager fragmentManager = backFragment.getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Opens a yes/no dialog. Only the positive button starts a reprint, and the negative button
     * just closes the dialog.
     */
    private void reprint() {
        String cTitle = getString(R.string.string_information);
        String cSure = getString(R.string.string_yes);
        String cCancel = getString(R.string.string_no);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(cTitle)
                .setMessage("Do you want to reprint?")
                .setIcon(R.drawable.question)
                .setPositiveButton(cSure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if( reprintAsyncTask != null )
                            reprintAsyncTask.cancel(true);
                        // The keys are copied into the task when it is built, so the request uses
                        // the values held at the moment of confirmation.
                        reprintAsyncTask = new ReprintAsyncTask(sPICKMAS_REC_KEY, sSRC_REC_KEY);
                        reprintAsyncTask.execute();
                    }

                });

        dialog.setNegativeButton(cCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show(); // 显示对话框
    }

    /**
     * Sends a carton print request for the pick/pack document and reports the result. A progress
     * dialog covers the call from onPreExecute until onPostExecute.
     */
    private class ReprintAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICKMAS_REC_KEY;
        private final String sSRC_REC_KEY;

        private ReprintAsyncTask(String pickMasRecKey, String srcRecKey) {
            this.sPICKMAS_REC_KEY = pickMasRecKey;
            this.sSRC_REC_KEY = srcRecKey;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                // The endpoint is the configured base URL with "cartonPrint" appended, and the
                // payload is wrapped as {"data": {...}}.
                String jsonCmd = epbApplication.m_epbSetting.m_url + "cartonPrint";

                JSONObject epbObj = new JSONObject();

                JSONObject dataObject = new JSONObject();
                dataObject.put("appCode", sAPP_CODE);
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);

                dataObject.put("PICKMAS_REC_KEY", sPICKMAS_REC_KEY);
                dataObject.put("SRC_REC_KEY", sSRC_REC_KEY);

                // A printer name goes into the payload only when the activity holds a non-empty
                // one; otherwise the key is left out entirely.
                if (PickPackActivity.printerName != null && !"".equals(PickPackActivity.printerName)) {
                    dataObject.put("printerName", PickPackActivity.printerName);
                }

                epbObj.put("data", dataObject);

                String jsonStr = HttpClient.invoke(jsonCmd, epbObj.toString());
                // A null or empty reply becomes a failure result with status "F" and the
                // no-network message instead of a parse attempt.
                if (jsonStr != null && !"".equals(jsonStr)) {
                    JSONObject jObj = new JSONObject(jsonStr);

                    // getString throws when "status" or "message" is missing, and the catch below
                    // turns that into an "F" result. printMessage uses optString, so a reply
                    // without it still succeeds.
                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));
                    String printMsg = EpbFunction.getString(jObj.optString("printMessage"));

                    EpbReturnObject retObject = new EpbReturnObject();
                    retObject.status = status;
                    retObject.message = message;
                    retObject.printMessage = printMsg;
                    retObject.object = jObj;

                    return retObject;
                } else {
                    EpbReturnObject retObject = new EpbReturnObject();
                    retObject.status = "F";
                    retObject.message = getString(R.string.string_message_no_return_network);
                    return retObject;
                }

            } catch (Throwable e) {
                String str = e.getMessage();
                EpbReturnObject retObject = new EpbReturnObject();
                retObject.status = "F";
                retObject.message = str;
                return retObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The progress dialog is closed first. Then, if the fragment has lost its
                // activity, no dialog is built and only the finally block runs.
                if (getActivity() == null) return;
                String cTitle = getString(R.string.string_information);
                String cBtnOk = getString(R.string.string_ok);

                // Any status other than exactly "S" counts as failure, and the server or exception
                // message is shown in a dialog with a single OK button.
                if (!"S".equals(result.status)) {
                    new AlertDialog.Builder(getActivity()).setTitle(cTitle)
                            .setMessage(result.message).setIcon(R.drawable.info)
                            .setPositiveButton(cBtnOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).create().show();
                } else {
                    String cMsg = getString(R.string.string_success);
                    MessageUtil.showInfoMessage(getActivity(), cMsg);
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return and the catch, so
                // setEnablement(false) from onPreExecute is always paired with true.
                setEnablement(true);
            }
        }
    }

    /**
     * Loads the line items of one carton and opens PickPackQueryCartonDetailFragment with them.
     * The tapped carton is held so its header fields can be copied into the result.
     */
    private class EnquiryCartonAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private HH7_CARTON_MAS hh7_carton_mas;

        private EnquiryCartonAsyncTask(HH7_CARTON_MAS hh7_carton_mas) {
            this.hh7_carton_mas = hh7_carton_mas;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            try {
                String cmd = "getDatas";
                String sqlCmd;
                String jsonCmd = epbApplication.m_epbSetting.m_url + cmd;

                // The carton's record key is placed into the query text, and lines come back
                // sorted by STK_ID.
                sqlCmd = "select PLU_ID,STK_ID,STKATTR1,STKATTR2,NAME,MODEL,STK_QTY,UOM_ID from CARTONLINE where MAS_REC_KEY=" + hh7_carton_mas.sREC_KEY + " order by STK_ID";

                JSONObject epbObj = new JSONObject();

                JSONObject dataObject = new JSONObject();

                JSONArray arr = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("sql", sqlCmd);
                // The server returns each query's rows under "item" plus this index, which is why
                // onPostExecute reads "item0".
                obj.put("index", 0);
                arr.put(obj);
                dataObject.put("sqls", arr);

                epbObj.put("data", dataObject);

                String jsonStr = HttpClient.invoke(jsonCmd, epbObj.toString());
                if (jsonStr != null && !"".equals(jsonStr)) {
                    JSONObject jObj = new JSONObject(jsonStr);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject retObject = new EpbReturnObject();
                    retObject.status = status;
                    retObject.message = message;
                    retObject.object = jObj;

                    return retObject;
                } else {
                    EpbReturnObject retObject = new EpbReturnObject();
                    retObject.status = "F";
                    retObject.message = getString(R.string.string_message_no_return_network);
                    return retObject;
                }

            } catch (Throwable e) {
                String str = e.getMessage();
                EpbReturnObject retObject = new EpbReturnObject();
                retObject.status = "F";
                retObject.message = str;
                return retObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                Context context = getActivity();

                // A detached fragment has no activity, so the result is only logged and no
                // navigation happens.
                if (context == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    if ("S".equals(result.status)) {
                        JSONObject object = (JSONObject) (result.object);
                        JSONObject recordsObject = object.getJSONObject("data");

                        // A new header object receives the tapped carton's identifying fields, and
                        // the fetched lines are appended to its m_Carton_Line_List.
                        HH7_CARTON_MAS resultMAS = new HH7_CARTON_MAS();
                        resultMAS.sPICKMAS_REC_KEY = hh7_carton_mas.sPICKMAS_REC_KEY;
                        resultMAS.sSRC_REC_KEY = hh7_carton_mas.sSRC_REC_KEY;
                        resultMAS.sREC_KEY = hh7_carton_mas.sREC_KEY;
                        resultMAS.sCARTON_CODE = hh7_carton_mas.sCARTON_CODE;
                        resultMAS.sSRC_CODE = hh7_carton_mas.sSRC_CODE;
                        resultMAS.sSRC_LOC_ID = hh7_carton_mas.sSRC_LOC_ID;
                        resultMAS.sSRC_DOC_ID = hh7_carton_mas.sSRC_DOC_ID;
                        resultMAS.sPALLET_CODE = hh7_carton_mas.sPALLET_CODE;

                        // getJSONArray throws if "item0" is missing. The exception is caught below
                        // and shown as a toast, and no detail screen opens.
                        JSONArray recordsArray = recordsObject.getJSONArray("item0");
                        for (int m = 0; m < recordsArray.length(); m++) {
                            JSONObject recordObject = recordsArray.getJSONObject(m);

                            HH7_CARTON_LINE resultLine = new HH7_CARTON_LINE();
                            resultLine.sPLU_ID = recordObject.optString("PLU_ID", "");
                            resultLine.sSTK_ID = recordObject.optString("STK_ID", "");
                            resultLine.sSTKATTR1 = recordObject.optString("STKATTR1", "");
                            resultLine.sSTKATTR2 = recordObject.optString("STKATTR2", "");
                            resultLine.sNAME = recordObject.optString("NAME", "");
                            resultLine.sMODEL = recordObject.optString("MODEL", "");
                            // A missing STK_QTY becomes "0" and so BigDecimal zero. A non-numeric
                            // value throws NumberFormatException, which ends in the catch block's
                            // toast.
                            resultLine.dSTK_QTY = new BigDecimal(recordObject.optString("STK_QTY", "0"));
                            resultLine.sUOM_ID = recordObject.optString("UOM_ID", "");
                            // The UOM display name is simply the UOM id, since the query selects
                            // no separate name column.
                            resultLine.sUOM_ID_NAME = resultLine.sUOM_ID;
                            resultMAS.m_Carton_Line_List.add(resultLine);
                        }

                        // The detail fragment replaces the contents of the activity container.
                        // addToBackStack lets back() there return to this list with its adapter
                        // intact.
                        Fragment detailFragment=PickPackQueryCartonDetailFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, resultMAS);
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, detailFragment,
                                "pickPackQueryCartonDetailFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    } else {
                        // A failure reply, including the no-network case, is shown as a long toast
                        // and the list stays on screen.
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch(Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // epbApplication must be set before any getAdapter call, because getAdapter reads padFlg
        // from it; the restore below depends on this order. Argument values override the fields,
        // and the fields serve only as defaults.
        epbApplication = (EpbApplication) getActivity().getApplication();
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        sPICKMAS_REC_KEY = getArguments().getString("PICKMAS_REC_KEY", sPICKMAS_REC_KEY);
        sSRC_REC_KEY = getArguments().getString("SRC_REC_KEY", sSRC_REC_KEY);
        if (savedInstanceState != null) {
            // The restored list replaces the adapter's contents. Together with the restored
            // blockInitialized, this keeps onCreateView from refilling the adapter from the empty
            // EpbDataList.
            List list = (List) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (list != null) {
                this.getAdapter().clear();
                this.getAdapter().addAll(list);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // padFlg picks the tablet or phone layout here, and getAdapter uses the same flag for the
        // row layout, so the two always match.
        if (epbApplication.m_epbSetting.padFlg)
            view = inflater.inflate(R.layout.pickpack_fragment_query_carton_list_pad, container, false);
        else
            view = inflater.inflate(R.layout.pickpack_fragment_query_carton_list, container, false);

        {
            Button btnReprint = (Button) view.findViewById(R.id.btnReprint);
            btnReprint.setOnClickListener(PickPackQueryCartonListFragment.this);

            Button btnBack = (Button) view.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(PickPackQueryCartonListFragment.this);

            ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
            listView.setAdapter(getAdapter());
            listView.setOnItemClickListener(PickPackQueryCartonListFragment.this);
            // The empty view is shown automatically whenever the adapter has no items.
            listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        }

        // Fills the adapter from the list handed to newInstance only once. Later view recreations,
        // such as returning from the detail screen, keep the current rows.
        if (blockInitialized == false) {
            this.getAdapter().clear();
            this.getAdapter().addAll(EpbDataList);
            blockInitialized = true;
        }

        // Hides the no-data and loading indicators, leaving the list or its empty view visible.
        adjustEmptyView(view, true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's current items are stored as an ArrayList, so each HH7_CARTON_MAS is
        // written along with it when the bundle is serialized.
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // throws and the fragment cannot be shown.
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
     * Creates the adapter lazily on first use and reuses it afterwards. The row layout is chosen
     * once, from padFlg at creation time.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            if (this.epbApplication.m_epbSetting.padFlg)
                return adapter = new EpbDataAdapter(R.layout.pickpack_fragment_query_carton_list_pad_item);
            else
                return adapter = new EpbDataAdapter(R.layout.pickpack_fragment_query_carton_list_item);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_MAS> {
        public EpbDataAdapter(int resource) {
            // txtCARTON_CODE is the text view the base adapter fills with the item's toString.
            // getView then overwrites it with the carton code.
            super(PickPackQueryCartonListFragment.this.getActivity(), resource, R.id.txtCARTON_CODE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class reuses convertView when given one, so every field below is set again
            // on each call to avoid stale values.
            View itemView = super.getView(position, convertView, parent);
            HH7_CARTON_MAS carton_mas = this.getItem(position);

            LinearLayout loLineear=(LinearLayout) itemView.findViewById((R.id.linenear));
            showBackgroundColor(loLineear, carton_mas);

            TextView tRecKey = (TextView) itemView.findViewById(R.id.txtREC_KEY);
            TextView tCartonCode = (TextView) itemView.findViewById(R.id.txtCARTON_CODE);
            TextView tPalletCode = (TextView) itemView.findViewById(R.id.txtPALLET_CODE);

            tRecKey.setText(carton_mas.sREC_KEY);
            tCartonCode.setText(carton_mas.sCARTON_CODE);
            tPalletCode.setText(carton_mas.sPALLET_CODE);

            return itemView;
        }

        /**
         * Returns a new list holding the adapter's items in display order, for the saved-state
         * bundle.
         */
        public ArrayList<HH7_CARTON_MAS> collectEpbDataList() {
            ArrayList<HH7_CARTON_MAS> epbDataList = new ArrayList<HH7_CARTON_MAS>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * Hides the no-data text, the loading text and the progress bar, each only when the inflated
     * layout contains it.
     */
    private void adjustEmptyView(View parent, boolean caseNoData) {
        View noData = parent.findViewById(R.id.noDataTextView);
        if (noData != null) {
            noData.setVisibility(View.GONE);
        }

        View loadData = parent.findViewById(R.id.loadDataTextView);
        if (loadData != null) {
            loadData.setVisibility(View.GONE);
        }

        View loadDataProcessBar = parent.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }

    private void setEnablement(boolean enablement) {
    }

    private void showBackgroundColor(LinearLayout loLinearLayout, HH7_CARTON_MAS laHh7_carton_mas){
    }
}
