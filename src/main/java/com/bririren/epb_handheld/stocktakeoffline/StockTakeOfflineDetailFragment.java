/*
 * Shows the lines of one stock-take bill in a list, with a Back button that returns to the
 * previous fragment. newInstance hands over the application and the bill directly, and the private
 * adapter draws each row from a line's fields. blockInitialized and the saved adapter contents
 * make sure the adapter is filled from the bill only once. After recreation, the lines come from
 * the saved state instead.
 */
package com.bririren.epb_handheld.stocktakeoffline;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class StockTakeOfflineDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    private boolean blockInitialized = false;
    private List<HH_STKTAKE_LINE> EpbDataList;
    private EpbApplication epbApplication;
    private HH_STKTAKE_MAS bill;

    private EpbDataAdapter adapter;

    private OnFragmentInteractionListener mListener;

    public StockTakeOfflineDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The application and bill are stored in fields rather than in the arguments Bundle, so a
     * fragment the system recreates has them as null and must rely on the state saved in
     * onSaveInstanceState.
     */
    public static StockTakeOfflineDetailFragment newInstance(EpbApplication epbApplication, HH_STKTAKE_MAS bill) {
        StockTakeOfflineDetailFragment fragment = new StockTakeOfflineDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // This is the bill's own list object, not a copy, but the adapter below copies its entries
        // into its own list, so later changes to the bill only show after a reload.
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Refills the adapter with the lines saved by onSaveInstanceState, so the list
            // survives recreation without the bill.
            List epbDatas = (List)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDatas != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDatas);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View vwRoot = inflater.inflate(R.layout.stocktakeoffline_fragment_detail, container, false);
        Button btnBack = (Button) vwRoot.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        ListView lsvDataList = (ListView) vwRoot.findViewById(R.id.dataFragmentListView);
        lsvDataList.setAdapter(getAdapter());
        lsvDataList.setOnItemClickListener(this);
        lsvDataList.setEmptyView(vwRoot.findViewById(R.id.dataFragmentListEmptyView));
        // The bill's lines are copied in only the first time; afterwards the adapter keeps its
        // contents, which may have been restored from saved state.
        if (!blockInitialized ) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Shows the no-data text and hides the loading text and progress bar; these only
            // appear when the list is empty, through setEmptyView.
            adjustEmptyView(vwRoot, false);
        } else {
            adjustEmptyView(vwRoot, false);
        }
        return vwRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's rows, not the bill, so a restored fragment shows the same lines
        // without needing the bill object.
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
        // The host activity must implement the listener, or attaching fails at once with a
        // RuntimeException.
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
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Pops the activity's fragment back stack, which shows the previous fragment when this one
        // was added with addToBackStack.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    private void showBackgroundColor(LinearLayout linenear, HH_STKTAKE_LINE dtl) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Creates the adapter lazily, because onCreate may need it before onCreateView; the adapter
     * needs getActivity(), so it must not be built before the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            return adapter = new EpbDataAdapter();
        }
    }
    /**
     * adjustBegin true shows the loading text and progress bar and hides the no-data text, and
     * false does the reverse; any of these views missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean adjustBegin) {
        View vwNoData = view.findViewById(R.id.noDataTextView);
        if (vwNoData != null) {
            vwNoData.setVisibility(adjustBegin ? View.GONE : View.VISIBLE);
        }
        View vwLoadingData = view.findViewById(R.id.loadDataTextView);
        if (vwLoadingData != null) {
            vwLoadingData.setVisibility(adjustBegin ? View.VISIBLE : View.GONE);
        }
        View vwProgress = view.findViewById(R.id.loadDataProcessBar);
        if (vwProgress != null) {
            vwProgress.setVisibility(adjustBegin ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity rather than this fragment's root view, so it only works
     * while this fragment's view is in the activity's layout.
     */
    private void setEnablement(boolean enable) {
        ListView dataFragmentListView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(enable);
    }


    /**
     * Row adapter for the line list: the base constructor first writes each item's toString into
     * txtSTK_ID, and getView then replaces that text with the real stock id and fills the other
     * fields.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_STKTAKE_LINE> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.stocktakeoffline_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HH_STKTAKE_LINE epbData = getItem(position);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, epbData);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtTAKE_QTY = (TextView) view.findViewById(R.id.txtTAKE_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtZONE_ID = (TextView) view.findViewById(R.id.txtZONE_ID);

            txtPLU_ID.setText(epbData.sPLU_ID);
            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            // BigDecimal text keeps its scale, so a quantity stored as 3.00 shows as "3.00".
            txtTAKE_QTY.setText(epbData.dTAKE_QTY.toString());
            txtUOM_ID.setText(epbData.sUOM_ID);
            txtZONE_ID.setText(epbData.sZONE_ID);

            return view;

        }
        /**
         * Copies the adapter's current rows into a new ArrayList for saving; the capacity of 2 is
         * only a starting size and grows as needed.
         */
        public ArrayList<HH_STKTAKE_LINE> collectEpbDataList() {
            ArrayList<HH_STKTAKE_LINE> epbDatas = new ArrayList<HH_STKTAKE_LINE>(2);
            for (int i = 0; i < getCount(); i++) {
                HH_STKTAKE_LINE epbData = getItem(i);
                epbDatas.add(epbData);
            }
            return epbDatas;
        }

    }
}
