/*
 * Lists documents, drawing a row red when its expired field is "Y". A tap asks for confirmation,
 * then a background task posts the document's docId and recKey, with the current user's fields, to
 * the server's importHH7 endpoint. A successful reply carries a bill whose sREF1 decides the
 * screen that replaces this list: GrposjEdit2Fragment for "2" or "3", otherwise GrposjEditFragment
 * with the shelf-life flag. That screen is added to the back stack, so its Back returns here. Rows
 * and the initialization flag survive recreation through saved state, and the shelf-life flag
 * through the arguments; the list is disabled while a request runs.
 */
package com.bririren.epb_handheld.grposj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GrposjQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    private List<GrposjDocumentItem> EpbDataList;
    private boolean blockInitialized = false;
    /**
     * Used only when opening GrposjEditFragment. It is also kept in the arguments so onCreate can
     * restore it after recreation.
     */
    private boolean bSHELFLIFE = false;
    private String mParam1;
    private String mParam2;
    /**
     * The latest request. beginEditFun cancels it before starting a new one.
     */
    private EditStartAsyncTask editStartAsyncTask = null;

    private OnFragmentInteractionListener mListener;

    public GrposjQueryListFragment() {
        // Required empty public constructor
    }

    /**
     * This factory does not store bSHELFLIFE, so onCreate reads the default false for fragments
     * built this way.
     */
    public static GrposjQueryListFragment newInstance(String param1, String param2) {
        GrposjQueryListFragment fragment = new GrposjQueryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rows and the application object go only into fields. bSHELFLIFE also goes into the
     * arguments, the one value here that the framework restores on recreation.
     */
    public static GrposjQueryListFragment newInstance(EpbApplication _ep, List<GrposjDocumentItem> _data, boolean bSHELFLIFE) {
        GrposjQueryListFragment fragment = new GrposjQueryListFragment();
        Bundle args = new Bundle();
        args.putBoolean("bSHELFLIFE", bSHELFLIFE);
        fragment.setArguments(args);

        fragment.epbApplication = _ep;
        fragment.EpbDataList = _data;
        fragment.bSHELFLIFE = bSHELFLIFE;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // position is captured at the tap, but the item is read only when Yes is pressed. The
        // dialog cannot be cancelled with Back or an outside tap, so the user must pick Yes or No.
        String _title = getString(R.string.string_information);
        String _message = getString(R.string.string_message_want_receive_goods);
        String _okStr = getString(R.string.string_yes);
        String _cancelStr = getString(R.string.string_no);
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(_title)
                .setMessage(_message)
                .setIcon(R.drawable.question)
                .setPositiveButton(_okStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        GrposjDocumentItem data = getAdapter().getItem(position);
                        beginEditFun(data);
                    }
                })
                .setNegativeButton(_cancelStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        dlg.show();
    }
    private void beginEditFun(GrposjDocumentItem _item) {
        // cancel(true) interrupts a still-running task, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so a reply still pending from an earlier tap does not open an
        // edit screen.
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(_item);
        editStartAsyncTask.execute();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is taken from the activity, so the task has it even after
        // recreation, when the field set by newInstance is empty.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // This needs the arguments bundle that both factory methods set.
        bSHELFLIFE = getArguments().getBoolean("bSHELFLIFE");
        if (savedInstanceState != null) {
            List<GrposjDocumentItem> epDataList = (List<GrposjDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grposj_fragment_query_list, container, false);

        //==========Bind Button Listener==========
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(GrposjQueryListFragment.this);

        //==========Bind ListView Adapter==========//
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = view.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(emptyView);

        // On first creation the rows come from newInstance and the loading views are shown. A
        // recreated view keeps the restored rows and shows the no-data text instead.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back() {
        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    /**
     * With bShow true, the loading text and progress bar are visible and the no-data text is
     * hidden; false does the reverse. Any of these views missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean bShow) {
        View txNoData = view.findViewById(R.id.noDataTextView);
        if (txNoData != null) {
            txNoData.setVisibility(bShow ? View.GONE : View.VISIBLE);
        }
        View txLoading = view.findViewById(R.id.loadDataTextView);
        if (txLoading != null) {
            txLoading.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
        View progressView = view.findViewById(R.id.loadDataProcessBar);
        if (progressView != null) {
            progressView.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs one import request. onPreExecute shows progress and locks the list, doInBackground
     * makes the call and turns every outcome into an EpbReturnObject, and onPostExecute acts on
     * that object.
     */
    private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final GrposjDocumentItem documentItem;

        private EditStartAsyncTask(GrposjDocumentItem _item) {
            this.documentItem = _item;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended directly to the configured base URL, with no
                // separator added.
                String url = epbApplication.m_epbSetting.m_url + "importHH7";
                JSONObject requestJSON = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("charset", epbApplication.charset);
                objData.put("appCode", "HAGRPOSJ");
                objData.put("type", "IMPORT_HH7GRPOSJ");
                objData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                objData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                objData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                objData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                objData.put("srcDocId", documentItem.docId);
                objData.put("srcRecKey", documentItem.recKey);
                objData.put("ref1", "");
                objData.put("ref2", "");
                objData.put("ref3", "");
                objData.put("ref4", "");
                // The request body is one object whose only key is "data".
                requestJSON.put("data", objData);
                String response = HttpClient.invoke(url, requestJSON.toString());
                // A null or empty reply becomes a failure carrying the network message, so
                // onPostExecute never has to parse an empty body.
                if (response == null || "".equals(response)) {
                    EpbReturnObject retObj = new EpbReturnObject();
                    retObj.status = "F";
                    retObj.message = getString(R.string.string_message_no_return_network);
                    return retObj;
                } else {
                    JSONObject objOut = new JSONObject(response);
                    // getString throws when status or message is missing, and the catch below
                    // turns that into a failure carrying the exception text.
                    String status = EpbFunction.getString(objOut.getString("status"));
                    String msg = EpbFunction.getString(objOut.getString("message"));
                    EpbReturnObject retObj = new EpbReturnObject();
                    retObj.status = status;
                    retObj.message = msg;
                    // The whole reply is kept so onPostExecute can read data.bill from it.
                    retObj.object = objOut;
                    return retObj;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject retObj = new EpbReturnObject();
                retObj.status = "F";
                retObj.message = message;
                return retObj;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            // Disabling the list stops further taps from starting another request while this one
            // runs.
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // The progress dialog is dismissed before the detached check. The finally block
                // still runs on that early return, and setEnablement ignores a missing activity.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // Only status "S" counts as success. Any other value, including the "F" set in
                // doInBackground, shows the message as a toast.
                if ("S".equals(result.status)) {
                    JSONObject objData = ((JSONObject) result.object).getJSONObject("data");
                    HH7_MAS bill = HH7_MAS.getBill(objData.getJSONObject("bill"));
                    // An sREF1 of "2" or "3" opens GrposjEdit2Fragment, which takes no shelf-life
                    // flag. Any other value, null included, opens GrposjEditFragment.
                    if("2".equals(bill.sREF1)||"3".equals(bill.sREF1)) {
                        GrposjEdit2Fragment fragment = GrposjEdit2Fragment.newInstance(epbApplication, bill);
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, fragment, "editFragment");
                        // Putting the replace on the back stack lets back() in the edit screen
                        // return to this list.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }else{
                        GrposjEditFragment fragment = GrposjEditFragment.newInstance(epbApplication, bill, bSHELFLIFE);
                        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, fragment, "editFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, the early return included, so the list is always unlocked
                // again.
                setEnablement(true);
            }
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<GrposjDocumentItem> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.grposj_query_document_item, R.id.txtDOC_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);

            //==========Binding Data==========
            GrposjDocumentItem EpbData = getItem(position);

            TextView txtDOC_ID = (TextView) itemView.findViewById(R.id.txtDOC_ID);
            TextView txtDOC_DATE = (TextView) itemView.findViewById(R.id.txtDOC_DATE);
            TextView txtSUPP_REF = (TextView) itemView.findViewById(R.id.txtSUPP_REF);
            TextView txtNAME = (TextView) itemView.findViewById(R.id.txtNAME);

            txtDOC_ID.setText(EpbData.docId);
            txtDOC_DATE.setText(EpbData.docDate);
            txtSUPP_REF.setText(EpbData.suppRef);
            txtNAME.setText(EpbData.name);
            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, EpbData);
            return itemView;
        }

        /**
         * White must be set explicitly, because a recycled row would otherwise keep the red of an
         * expired document shown earlier. Only an exact "Y" gives red; "y" or null give white.
         */
        private void showBackgroundColor(LinearLayout _linearLayout, GrposjDocumentItem _data) {
            if ("Y".equals(_data.expired)){
                _linearLayout.setBackgroundColor(Color.RED);
            }else{
                _linearLayout.setBackgroundColor(Color.WHITE);
            }
        }

        public ArrayList<GrposjDocumentItem> collectEpbDataList() {
            ArrayList<GrposjDocumentItem> resultList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                resultList.add(getItem(i));
            }
            return resultList;
        }
    }

    private void setEnablement(boolean bEnable) {
        // This is called from onPostExecute, which can run after the fragment has left its
        // activity.
        if (getActivity() == null) {
            return;
        }
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(bEnable);
        }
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
}
