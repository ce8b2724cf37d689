/*
 * Shows a list of stock bin rows (bin, two batch ids, quantity) handed in by the caller, with a
 * Back button that pops the fragment back stack. newInstance stores the caller's row list on the
 * instance, and onCreateView copies it once into a lazily created ArrayAdapter, guarded by
 * blockInitialized. onSaveInstanceState saves the adapter's rows and that flag, and onCreate
 * restores them, so a recreated fragment refills its adapter from saved state. The host activity
 * must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.batchpicklist;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class BatchPicklistStkBinFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys for the saved row list and the initialization flag, written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";

    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    private List<BatchPicklistStkBinItem> EpbDataList;

    private EpbDataAdapter adapter;
    /**
     * Becomes true once the caller's list has been copied into the adapter, so later view
     * creations, such as returning from the back stack or after a restore, keep the adapter's
     * current rows.
     */
    private boolean blockInitialized = false;

    public BatchPicklistStkBinFragment() {
        // Required empty public constructor
    }

    /**
     * The values are assigned to fields and the arguments bundle stays empty, so only this
     * instance holds them; the rows outlive recreation only through onSaveInstanceState.
     */
    public static BatchPicklistStkBinFragment newInstance(String APP_CODE, String HH_TYPE,EpbApplication epbApplication,List<BatchPicklistStkBinItem> epbDataList) {
        BatchPicklistStkBinFragment fragment = new BatchPicklistStkBinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = epbDataList;
        return fragment;
    }

    //Click Event
    @Override
    public void onClick(View v) {
        // Dispatches by view id; only btnBack is handled, and clicks from other views are ignored.
        int nId = v.getId();
        switch (nId)
        {
            case R.id.btnBack:
                back();
                break;
        }
    }

    //Back窗口前方窗口
    private void back()
    {
        getActivity().getFragmentManager().popBackStack();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only on recreation; rows are put back into the adapter before
        // onCreateView binds it, and the restored flag keeps onCreateView from replacing them.
        if (savedInstanceState != null) {
            // The cast is unchecked because getSerializable returns Serializable; the stored value
            // is the ArrayList built by collectEpbDataList.
            List<BatchPicklistStkBinItem> epDataList = (List<BatchPicklistStkBinItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                // Clearing first keeps rows from being doubled if the adapter already holds items.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.batchpicklist_fragment_stkbin, container, false);

        //註冊Button事件
        Button btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView itemListview = view.findViewById(R.id.dataFragmentListView);
        // getAdapter returns one shared instance, so the list view, the restore in onCreate and
        // onSaveInstanceState all see the same rows.
        itemListview.setAdapter(getAdapter());
        itemListview.setOnItemClickListener(this);
        // The ListView shows this view only while the adapter is empty; adjustEmptyView decides
        // which of its children are visible.
        itemListview.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Only the first view creation copies the caller's list; with 5 rows passed in, the list
        // shows those 5 and the flag stops any re-copy.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // The rows are already loaded here, so every pass shows the no-data text and hides
            // the loading text and bar.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a snapshot of the adapter's rows, which works because BatchPicklistStkBinItem is
        // Serializable; an empty adapter saves an empty list.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }


    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // mListener is null after onDetach, so the call is skipped then.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; otherwise attaching fails with a RuntimeException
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
        // Dropping the reference stops onButtonPressed from calling into an activity this fragment
        // has left.
        mListener = null;
    }

    /**
     * Row taps are received but have no effect.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Created on first use; the constructor calls getActivity(), so the first call must come after
     * attach, as it does in onCreate and onCreateView.
     */
    private EpbDataAdapter getAdapter(){
        if(adapter!=null){
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * true shows the loading text and bar and hides the no-data text, false does the reverse; each
     * view is null-checked, so a layout lacking one still works.
     */
    private void adjustEmptyView(View view,boolean isLoadingData){
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if(noDataTextView!=null){
            noDataTextView.setVisibility(isLoadingData ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if(loadDataTextView!=null){
            loadDataTextView.setVisibility((isLoadingData) ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar!=null){
            loadDataProcessBar.setVisibility((isLoadingData) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the list up in the activity's view tree rather than the fragment's view, and does
     * nothing if it is not found.
     */
    private void setEnablement(boolean enabled){
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if(listView!=null){
            listView.setEnabled(enabled);
        }
    }


    private class EpbDataAdapter extends ArrayAdapter<BatchPicklistStkBinItem> {
        public EpbDataAdapter(){
            // The base class fills txtWHBIN_ID with each item's toString(); getView then
            // overwrites it with the real bin id.
            super(getActivity(),R.layout.batchpicklist_fragment_stkbin_item,R.id.txtWHBIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the item layout or reuses convertView; the four setText calls below replace
            // whatever the base class wrote.
            View view = super.getView(position,convertView,parent);
            BatchPicklistStkBinItem item = getItem(position);

            TextView txtWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtBATCH_ID2 = (TextView) view.findViewById(R.id.txtBATCH_ID2);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);


            // BATCH_ID3 and BATCH_ID4 are not displayed, and STK_QTY is a String, so it is shown
            // exactly as given.
            txtWHBIN_ID.setText(item.WHBIN_ID);
            txtBATCH_ID1.setText(item.BATCH_ID1);
            txtBATCH_ID2.setText(item.BATCH_ID2);
            txtSTK_QTY.setText(item.STK_QTY);


            return view;
        }

        /**
         * Copies rows in position order into a new ArrayList, which is Serializable and so can be
         * put into the Bundle.
         */
        public ArrayList<BatchPicklistStkBinItem> collectEpbDataList(){
            ArrayList<BatchPicklistStkBinItem> epbDataList = new ArrayList<>();
            BatchPicklistStkBinItem epbData;
            for(int i = 0; i < getCount(); i++){
                epbData = getItem(i);
                epbDataList.add(epbData);
            }
            return epbDataList;
        }
    }
}
