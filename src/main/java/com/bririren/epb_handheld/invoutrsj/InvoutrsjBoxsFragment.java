/*
 * Shows a list of HH7_MAS records and, when a row is tapped, fetches that record's full bill from
 * the server's getHH7 endpoint and opens InvoutrsjBoxsDetailFragment with it. The rows live in a
 * lazily created ArrayAdapter that onCreateView fills from EpbDataList only once, guarded by
 * blockInitialized. onSaveInstanceState and onCreate carry both the adapter rows and that flag
 * across re-creation. A tap runs onItemClick, then getMas, then GetMasTask, which does the HTTP
 * call off the main thread and returns an EpbReturnObject: status "S" swaps in the detail
 * fragment, anything else shows a toast. The hosting activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link InvoutrsjBoxsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link InvoutrsjBoxsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InvoutrsjBoxsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the adapter rows and the fill flag;
     * onCreate reads both back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;

    /**
     * Rows handed in by newInstance. They are not put in the arguments Bundle, so a fragment
     * re-created by the system has null here and must rely on the rows restored into the adapter.
     */
    private List<HH7_MAS> EpbDataList;
    private String mParam1;
    private String mParam2;
    /**
     * Becomes true once the adapter has been filled. Later onCreateView calls, for example when
     * the detail fragment is popped off the back stack, then keep the current rows instead of
     * reloading them.
     */
    private boolean blockInitialized = false;

    /**
     * The lookup currently running. getMas cancels it before starting a new one, so only the
     * latest tap can open a detail view.
     */
    private GetMasTask getMasTask = null;

    private OnFragmentInteractionListener mListener;

    public InvoutrsjBoxsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param EpbDataList Parameter 1.
     * @return A new instance of fragment InvoutrsjBoxsFragment.
     */
    public static InvoutrsjBoxsFragment newInstance(EpbApplication epbApplication,List<HH7_MAS> EpbDataList ) {
        InvoutrsjBoxsFragment fragment = new InvoutrsjBoxsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Fields are assigned directly rather than through arguments; onCreate reassigns
        // epbApplication from the activity anyway.
        fragment.epbApplication=epbApplication;
        fragment.EpbDataList=EpbDataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position maps straight to the adapter item, whose sREC_KEY becomes the REC_KEY
        // sent to getHH7.
        HH7_MAS item = getAdapter().getItem(position);
        getMas(item.sREC_KEY);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the application from the activity keeps this field set even when the instance was
        // not built by newInstance.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (savedInstanceState != null) {
            // Restored rows replace whatever the adapter holds. The restored flag then stops
            // onCreateView from overwriting them with EpbDataList.
            List<HH7_MAS> epDataList
                    = (List<HH7_MAS>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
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
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.invoutrsj_fragment_boxs, container, false);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        showInfo(v);

        ListView lstData = (ListView) v.findViewById(R.id.dataFragmentListView);
        lstData.setAdapter(getAdapter());
        lstData.setOnItemClickListener(this);
        lstData.setEmptyView(v.findViewById(R.id.dataFragmentListEmptyView));

        // Only the first view creation loads EpbDataList. Both branches then show the no-data text
        // and hide the loading indicators; the ListView shows its empty view only while the
        // adapter has no rows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(v, false);
        }else{
            adjustEmptyView(v, false);
        }
        return v;
    }


    /**
     * Shows the row count. With a null root view, the label is looked up in the activity layout
     * instead. The count comes from EpbDataList, or from the adapter when the list is not held.
     */
    private void showInfo(View rootView) {
        TextView lblINDEX = null;
        if (rootView != null) {
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
        } else {
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        // Prints a plain number, for example 3 rows gives "3"; the adapter count is used when
        // EpbDataList is null after re-creation.
        lblINDEX.setText((EpbDataList != null ? EpbDataList.size() : getAdapter().getCount())+"");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh ArrayList copy of the adapter rows, in list order.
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
            // Failing at attach time surfaces a missing interface immediately instead of at the
            // first onButtonPressed.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onButtonPressed a no-op once detached.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.btnBack) {
            back();
            return;
        }
    }

    private void back() {
        // Pops the fragment back stack, returning to whatever this fragment replaced.
        getActivity().getFragmentManager().popBackStack();
    }

    private void getMas(String recKey) {
        if (getMasTask != null) {
            // With cancel(true), AsyncTask runs onCancelled instead of onPostExecute for the old
            // task, so its result never opens a fragment.
            getMasTask.cancel(true);
        }

        getMasTask = new GetMasTask(recKey);
        getMasTask.execute();
    }

    /**
     * 单据明细查询
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private GetMasTask(String recKey) {
            this.sREC_KEY = recKey;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The base URL comes from application settings; the body is
                // {"data":{"REC_KEY":key}}.
                String url = epbApplication.m_epbSetting.m_url + "getHH7";

                JSONObject json = new JSONObject();

                JSONObject jsonData = new JSONObject();
                jsonData.put("REC_KEY", sREC_KEY);
                json.put("data", jsonData);

                String returnString = HttpClient.invoke(url, json.toString());
                // A null or empty reply becomes status "F" with the no-network message. Every
                // other failure, including JSON errors, is caught below, so doInBackground always
                // returns an object.
                if (returnString == null || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonResult = new JSONObject(returnString);
                // Both "status" and "message" keys are required; a missing key throws
                // JSONException, which turns into status "F" with that exception's message.
                String status = EpbFunction.getString(jsonResult.getString("status"));
                String message = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                // The whole reply is kept so onPostExecute can dig out data.bill.
                epbReturnObject.object = jsonResult;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String errorMarkup = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMarkup;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            // Disabling the list blocks further taps while the request runs; finally in
            // onPostExecute turns it back on.
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if ("S".equals(result.status)) {
                    HH7_MAS mas=null;
                    JSONObject jsonResult = (JSONObject) result.object;
                    // Expects the reply shaped as data.bill. A missing level throws, which lands
                    // in the catch below and shows the exception message as a toast.
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    JSONObject jsonMas = jsonData.getJSONObject("bill");
                    mas = HH7_MAS.getBill(jsonMas);
                    InvoutrsjBoxsDetailFragment boxsDetailFragment = InvoutrsjBoxsDetailFragment.newInstance(epbApplication,mas);
                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, boxsDetailFragment, "invoutrsjBoxsDetailFragment");
                    // Adding to the back stack lets back() or the system back key return to this
                    // list.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran, so the toast is shown
                // only with a live activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Lazy creation needs getActivity() for the adapter's context, so it must not run before the
     * fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_MAS> {

        private EpbDataAdapter() {
            // Each row uses the item layout, with txtBOX_NO as the text view that ArrayAdapter
            // fills by default; getView then overwrites that text.
            super(getActivity(), R.layout.invoutrsj_fragment_boxs_item, R.id.txtBOX_NO);
        }




        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            HH7_MAS dataItem = getItem(position);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(layout, dataItem);

            TextView txtBoxNo = (TextView) view.findViewById(R.id.txtBOX_NO);
            TextView txtStatus = (TextView) view.findViewById(R.id.txtSTATUS);

            // The box-number field shows sSTORE_NAME1.
            txtBoxNo.setText(dataItem.sSTORE_NAME1);
            // Only status "A" gets the first label; any other value, null included, gets the
            // second.
            if ("A".equals(dataItem.sSTATUS)){
                //活跃
                txtStatus.setText("活动");
            }else {
                //完成
                txtStatus.setText("完成");
            }

            return view;
        }

        /**
         * Copies the adapter rows into a list for the saved-state Bundle.
         */
        private ArrayList<HH7_MAS> collectEpbDataList() {
            ArrayList<HH7_MAS> epbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(getItem(i));
            }

            return epbDataList;
        }
    }

    private void showBackgroundColor(LinearLayout linear, HH7_MAS item) {

    }

    /**
     * loading=true shows the loading text and progress bar and hides the no-data text; false does
     * the reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(View v, boolean loading) {
        View noDataTextView = v.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = v.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the list up in the activity layout and returns quietly when the fragment is detached
     * or the list is not found.
     */
    private void setEnablement(boolean enablement) {
        Activity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }
        ListView lstData = (ListView) parentActivity.findViewById(R.id.dataFragmentListView);
        if (lstData == null) {
            return;
        }

        lstData.setEnabled(enablement);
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
