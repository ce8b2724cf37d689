/*
 * Shows the detail lines of one HH_BINTRANS_MAS bill in a list, and goes back to the previous
 * screen when a line or the back button is tapped. The bill and its m_Line_List reach the fragment
 * only through newInstance, which stores them in fields rather than in the argument bundle. Lines
 * flow from that list into one lazily created adapter. onSaveInstanceState and onCreate carry the
 * adapter's contents and the blockInitialized flag across recreation, so onCreateView fills the
 * adapter from m_Line_List only the first time. Tapping a line passes it to bill.fDetail_GetDtl
 * before the back stack is popped.
 */
package com.bririren.epb_handheld.bintake;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.bririren.epb_handheld.entity.HH_BINTRANS_DTL;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class BinTakeDetailByPluFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys; onSaveInstanceState writes under them and onCreate reads them back, so the two
     * must stay equal.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * True once the adapter has been filled, either from EpbDataList or from saved state; it stops
     * onCreateView from reloading and overwriting restored lines.
     */
    private boolean blockInitialized = false;
    private String mParam1;
    private String mParam2;
    /**
     * The same list object as bill.m_Line_List, not a copy.
     */
    private List<HH_BINTRANS_DTL> EpbDataList;
    private EpbApplication epbApplication;

    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    private HH_BINTRANS_MAS bill;
    public BinTakeDetailByPluFragment() {
        // Required empty public constructor
    }
    /**
     * The arguments bundle stays empty, so a fragment recreated by the framework through the empty
     * constructor has no bill, list or application; only the adapter contents survive through
     * saved state.
     */
    public static BinTakeDetailByPluFragment newInstance(EpbApplication epbApplication, HH_BINTRANS_MAS m_bill) {
        BinTakeDetailByPluFragment fragment = new BinTakeDetailByPluFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.bill=m_bill;
        fragment.EpbDataList =fragment.bill.m_Line_List;
        return fragment;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter, which holds the same items in the same order as the list
        // shown.
        HH_BINTRANS_DTL m_DetailLine = getAdapter().getItem(position);
        // bill is null when the fragment was not built by newInstance; the tap then only navigates
        // back.
        if (bill != null)
            bill.fDetail_GetDtl(m_DetailLine);

        back();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getAdapter here builds the adapter with getActivity(), which is already set because
        // onAttach runs before onCreate.
        if (savedInstanceState != null) {
            List<HH_BINTRANS_DTL> list = (List<HH_BINTRANS_DTL>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);

            if (list != null) {
                getAdapter().clear();
                getAdapter().addAll(list);
            }

            // Restoring the flag as true makes onCreateView keep the restored lines instead of
            // reading EpbDataList, which may be null after recreation.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bintake_fragment_detail_byplu, container, false);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

        // The header shows the bill's stock total and its line count, for example "3" for a bill
        // with three detail lines.
        if (bill != null) {
            lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
            lblINDEX.setText(bill.m_Line_List.size()+ "");
        }


        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First display only: clear, then copy every line from EpbDataList, so repeated view
        // creation does not duplicate rows.
        if (!this.blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(this.EpbDataList);
            blockInitialized = true;
            // Both branches pass false, so the no-data view is the one that can appear, and the
            // waiting text and progress bar stay hidden.
            adjustEmptyView(view, false);
        }else {
            adjustEmptyView(view, false);
        }

        return view;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The adapter's items are copied into an ArrayList so they can be written as one
        // Serializable value; each HH_BINTRANS_DTL element must itself serialize for this to
        // succeed.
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
        // The hosting activity must implement the listener, or attaching fails at once with a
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;
        }

    }

    /**
     * Pops the top back-stack entry, returning to whatever screen pushed this fragment.
     */
    private void back() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();


    }

    /**
     * Creates the adapter on first use and returns that same instance afterwards, so onCreate,
     * onCreateView and onSaveInstanceState all share one item list.
     */
    private EpbDataAdapter getAdapter() {

        if (this.adapter != null) {
            return this.adapter;
        }

        this.adapter = new EpbDataAdapter();

        return this.adapter;
    }
    /**
     * With blockStarting false, the no-data view is VISIBLE and the waiting text and progress bar
     * are GONE; true swaps them. Any view that is missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean blockStarting) {

        // If block is starting, we should show the waiting view first.
        // Otherwise, we should show the no item view first.
        int visibility = blockStarting ? View.GONE : View.VISIBLE;
        View viewNoData = view.findViewById(R.id.noDataTextView);
        if (viewNoData != null) viewNoData.setVisibility(visibility);

        visibility = blockStarting ? View.VISIBLE : View.GONE;
        View viewWaiting = view.findViewById(R.id.loadDataTextView);
        if (viewWaiting != null) viewWaiting.setVisibility(visibility);

        View progressBar = view.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) progressBar.setVisibility(visibility);
    }
    /**
     * Finds the list through the activity, so it only works after this fragment's view has been
     * added to the activity's hierarchy.
     */
    private void setEnablement(boolean enable) {

        Activity activity = getActivity();
        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);

    }
    private class EpbDataAdapter extends ArrayAdapter<HH_BINTRANS_DTL> {

        public EpbDataAdapter() {
            // Each row inflates bintake_detail_line_item_byplu; txtBIN_ID is the view the base
            // adapter fills with the item's toString().
            super(getActivity(), R.layout.bintake_detail_line_item_byplu, R.id.txtBIN_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class inflates or reuses the row and writes toString() into txtBIN_ID; the
            // fields below then overwrite every text view.
            View view = super.getView(position, convertView, parent);

            HH_BINTRANS_DTL EpbData = getItem(position);
            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor( linenear,EpbData);
            TextView txtBIN_ID = (TextView) view.findViewById(R.id.txtBIN_ID);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtBATCH_ID2 = (TextView) view.findViewById(R.id.txtBATCH_ID2);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID_NAME = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtBIN_ID.setText(EpbData.sBIN_ID);
            txtBATCH_ID1.setText(EpbData.sBATCH_ID1);
            txtBATCH_ID2.setText(EpbData.sBATCH_ID2);
            // dSTK_QTY must be non-null, or toString() throws while the row is drawn.
            txtSTK_QTY.setText(EpbData.dSTK_QTY.toString());

            txtUOM_ID_NAME.setText(EpbData.sUOM_ID_NAME);


            return view;
        }
        private void showBackgroundColor(LinearLayout linenear,HH_BINTRANS_DTL m_BinTakeLine) {
        }

        /**
         * Walks the positions from 0 to getCount()-1 and returns the items in display order; an
         * empty adapter yields an empty list.
         */
        public ArrayList<HH_BINTRANS_DTL> collectEpbDataList() {

            ArrayList<HH_BINTRANS_DTL> list = new ArrayList<>();

            for (int index = 0; index < getCount(); index++) {
                list.add(getItem(index));
            }

            return list;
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
