/*
 * Shows a read-only list of warehouse bin rows (warehouse, bin, stock quantity) that are handed in
 * through newInstance, plus a back button that pops the fragment back stack. The rows go from
 * newInstance into EpbDataList, then into a lazily built ArrayAdapter on the first onCreateView,
 * and blockInitialized records that this copy has happened. On save, the adapter's current rows
 * and the flag go into the state bundle, and onCreate puts them back into the adapter so the view
 * is not refilled. Both the screen and row layouts depend on the application's padFlg setting, so
 * epbApplication must be set before getAdapter or onCreateView runs.
 */
package com.bririren.epb_handheld.picklist;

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

public class PicklistStkBinFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys under which onSaveInstanceState stores the adapter rows and the initialization
     * flag; onCreate reads them back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";

    public String sWH_ID = "";
    public String sWH_NAME = "";

    /**
     * Rows given to newInstance. They are copied into the adapter only on the first onCreateView,
     * because ArrayAdapter keeps its own list, so later adapter changes do not show up here.
     */
    private List<PicklistStkBinItem> EpbDataList ;
    private EpbDataAdapter adapter;

    /**
     * True once the adapter holds the rows. It is saved and restored so that a recreated fragment
     * keeps its restored rows instead of copying EpbDataList again.
     */
    private boolean blockInitialized = false;

    public PicklistStkBinFragment() {
        // Required empty public constructor
    }

    /**
     * The values are stored straight into instance fields, and the arguments bundle is left empty.
     */
    public static PicklistStkBinFragment newInstance(String sAPP_CODE
            , String sHH_TYPE
            , EpbApplication epbApplication
            , List<PicklistStkBinItem> epbDataList) {
        PicklistStkBinFragment fragment = new PicklistStkBinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = epbDataList;
        return fragment;
    }

    @Override // View.OnClickListener
    public void onClick(View v) {
        // Only btnBack is handled; any other id falls through the switch with no effect.
        switch (v.getId()) {
            case R.id.btnBack: {
                back();
            }
            break;
        }
    }

    private void back() {
        // Pops the top entry of the activity's fragment back stack, which returns to the screen
        // shown before this fragment was added.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override // Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an application passed to newInstance and otherwise takes it from the activity.
        // This must happen before getAdapter below, which reads padFlg.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<PicklistStkBinItem> epbDataList =
                    (List<PicklistStkBinItem>) savedInstanceState
                            .getSerializable(KEY_EP_DATA_LIST);
            // A missing saved list leaves the adapter empty, but the flag is still restored.
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override // Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // padFlg selects the tablet layout. Both layouts must contain btnBack,
        // dataFragmentListView and dataFragmentListEmptyView, because the calls that follow do not
        // check for null.
        if(epbApplication.m_epbSetting.padFlg){
            view = inflater.inflate(R.layout.picklist_fragment_stkbin_pad, container, false);
        }else {
            view = inflater.inflate(R.layout.picklist_fragment_stkbin, container, false);
        }
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        ListView listView = ((ListView) view.findViewById(R.id.dataFragmentListView));
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On first creation the rows are copied in and true is passed to adjustEmptyView, which
        // shows the loading text and bar. A restored fragment already got its rows in onCreate and
        // passes false, which shows the no-data text instead. Either way, these only appear while
        // the list has no rows.
        if (!blockInitialized) {
            /* initialize block data */
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        }else{
            adjustEmptyView(view,false);
        }//if (!blockInitialized)

        return view;
    }

    @Override // Fragment
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves a new ArrayList copy of the adapter rows. It can be serialized because
        // PicklistStkBinItem is Serializable.
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST
                , getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards uri to the host while the fragment is attached. After onDetach, mListener is null
     * and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once, rather than
        // later when a button is pressed.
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

    @Override // AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    /**
     * Builds the adapter once and reuses it. It needs epbApplication set and an attached activity,
     * because the adapter is created with getActivity() as its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null)
            return adapter;

        if(epbApplication.m_epbSetting.padFlg){
            adapter = new EpbDataAdapter(R.layout.picklist_fragment_stkbin_pad_item);
        }else {
            adapter = new EpbDataAdapter(R.layout.picklist_fragment_stkbin_item);
        }

        return adapter;
    }

    /**
     * true hides noDataTextView and shows loadDataTextView and loadDataProcessBar; false does the
     * reverse. Views that are missing from the layout are skipped.
     */
    private void adjustEmptyView(View v, boolean isEmpty) {
        View emptyView = v.findViewById(R.id.noDataTextView);
        if (emptyView != null)
            emptyView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView = v.findViewById(R.id.loadDataTextView);
        if (emptyView != null)
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        emptyView = v.findViewById(R.id.loadDataProcessBar);
        if (emptyView != null)
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void setEnablement(boolean enabled) {
        // Searches the activity's whole view tree rather than this fragment's view, and does
        // nothing if the list is not found.
        View dataFragmentListView = getActivity().findViewById(R.id.dataFragmentListView);
        if (dataFragmentListView != null)
            dataFragmentListView.setEnabled(enabled);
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

    /**
     * The base ArrayAdapter getView writes item.toString() into txtWHBIN_ID, and this getView then
     * overwrites that field with the real values.
     */
    private class EpbDataAdapter extends ArrayAdapter<PicklistStkBinItem> {
        public EpbDataAdapter(int layoutId) {
            super(PicklistStkBinFragment.this.getActivity()
                    , layoutId, R.id.txtWHBIN_ID);
        }

        @Override // ArrayAdapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when one is given and inflates layoutId otherwise.
            // Each row layout must contain all three TextViews.
            View view = super.getView(position, convertView, parent);

            PicklistStkBinItem item = getItem(position);

            TextView wH_IDTextView = (TextView) view.findViewById(R.id.txtWH_ID);
            TextView wHBIN_IDTextView = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView sTK_QTYTextView = (TextView) view.findViewById(R.id.txtSTK_QTY);

            wH_IDTextView.setText(item.WH_ID);
            wHBIN_IDTextView.setText(item.WHBIN_ID);
            sTK_QTYTextView.setText(item.STK_QTY);

            return view;
        }

        /**
         * Copies the rows in display order into a new list; with zero rows it returns an empty
         * list.
         */
        public ArrayList<PicklistStkBinItem> collectEpbDataList() {
            ArrayList<PicklistStkBinItem> results = new ArrayList<>();
            for (int i = 0; i < getCount(); i++)
                results.add(getItem(i));
            return results;
        }
    }
}
