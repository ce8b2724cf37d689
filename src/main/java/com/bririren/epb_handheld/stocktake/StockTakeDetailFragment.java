/*
 * Shows the lines of one stock take in a list and keeps them across fragment recreation.
 * newInstance hands over the stock take and its line list as plain fields. The first onCreateView
 * fills the lazily built adapter from that list, and a saved flag stops later views from refilling
 * it. onSaveInstanceState copies the adapter's rows into the state bundle and onCreate puts them
 * back, so after the first fill the adapter, not the stock take, holds the rows. The Back button
 * pops the fragment back stack, and attaching fails unless the host activity implements
 * OnFragmentInteractionListener.
 */
package com.bririren.epb_handheld.stocktake;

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
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {@link StockTakeDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StockTakeDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys for the adapter rows and the fill flag, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private EpbDataAdapter adapter;
    /**
     * Set once the adapter has been filled from EpbDataList. While it is true, onCreateView leaves
     * the adapter's rows as they are, so rows that were restored or already shown aren't replaced.
     */
    private boolean blockInitialized = false;
    private EpbApplication epbApplication;

    private CStockTake bill;
    /**
     * This is the same list object as the stock take's m_Line_List. It is read only on the first
     * onCreateView, and the adapter keeps its own copy of the items.
     */
    private List<CStockTakeLine> EpbDataList;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment showing the lines of the given stock take.
     *
     * @param epbApplication The application instance.
     * @param Bill The stock take whose lines are listed.
     * @return A new instance of fragment StockTakeDetailFragment.
     */
    public static StockTakeDetailFragment newInstance(EpbApplication epbApplication, CStockTake Bill) {
        StockTakeDetailFragment fragment = new StockTakeDetailFragment();
        Bundle args = new Bundle();
        // The arguments bundle stays empty and the values below are plain fields, so none of them
        // is part of saved state. A fragment rebuilt through the empty constructor has them null
        // and depends on the restored rows and flag instead.
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = Bill;
        fragment.EpbDataList = Bill.m_Line_List;
        return fragment;
    }

    public StockTakeDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment is being recreated, so the saved rows replace
        // whatever the adapter holds. getAdapter builds the adapter here with getActivity(), which
        // is already set because onAttach runs before onCreate.
        if (savedInstanceState != null) {
            List<CStockTakeLine> epDataList = (List<CStockTakeLine>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                this.getAdapter().clear();
                this.getAdapter().addAll(epDataList);
            }
            // A restored true flag keeps onCreateView from refilling the adapter from EpbDataList,
            // which newInstance did not set on a recreated instance.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stocktake_fragment_detail, container, false);

        Button btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView dataList = view.findViewById(R.id.dataFragmentListView);
        dataList.setAdapter(this.getAdapter());
        dataList.setOnItemClickListener(this);
        // The list view shows this empty view on its own whenever the adapter has no rows.
        dataList.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        if (!this.blockInitialized) {
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            this.blockInitialized = true;
            // Both branches pass false because no load runs here. Inside the empty view, the
            // no-data text is shown and the loading text and progress bar are hidden.
            this.adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        // Inflate the layout for this fragment
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // collectEpbDataList copies the rows into an ArrayList, which putSerializable accepts as a
        // Serializable.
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
        // Fails fast at attach time when the host activity doesn't implement the listener, so
        // mListener is non-null for as long as the fragment is attached.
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
        // Once the listener is cleared, onButtonPressed does nothing after detach.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            this.back();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private void back() {
        FragmentManager fm = this.getActivity().getFragmentManager();
        // popBackStack queues the removal of the top back stack entry rather than doing it at
        // once.
        fm.popBackStack();
    }

    /**
     * Builds the adapter on first use and returns that same instance afterwards, so the rows
     * survive the view being destroyed and recreated.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    private void adjustEmptyView(View mainView, boolean isLoading) {
        View view = mainView.findViewById(R.id.noDataTextView);
        // Each view is checked for null, so a layout that lacks any of them still works.
        if (view != null) {
            view.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        view = mainView.findViewById(R.id.loadDataTextView);
        if (view != null) {
            view.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        view = mainView.findViewById(R.id.loadDataProcessBar);
        if (view != null) {
            view.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
        // Searches the activity's whole view tree, so it finds the list only while this fragment's
        // view is attached.
        ListView listView = getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }

    private class EpbDataAdapter extends ArrayAdapter<CStockTakeLine> {
        public EpbDataAdapter() {
            // Because txtSTK_ID is passed as the text view id, the base getView writes each item's
            // toString into that field. getView below then overwrites it with sSTK_ID.
            super(getActivity(), R.layout.stocktake_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class either inflates a new row or reuses convertView. Every field is set
            // on each call so that no value from a recycled row is left behind.
            View v = super.getView(position, convertView, parent);
            CStockTakeLine epbData = this.getItem(position);
            LinearLayout line = v.findViewById(R.id.linenear);

            showBackgroundColor(line, epbData);
            TextView stk_id = v.findViewById(R.id.txtSTK_ID);
            TextView attr1 = v.findViewById(R.id.txtSTKATTR1);
            TextView attr2 = v.findViewById(R.id.txtSTKATTR2);
            TextView name = v.findViewById(R.id.txtNAME);
            TextView qty = v.findViewById(R.id.txtTAKE_QTY);
            TextView uom = v.findViewById(R.id.txtUOM_ID);
            TextView zone = v.findViewById(R.id.txtZONE_ID);

            TextView code = v.findViewById(R.id.txtPLU_ID);
            code.setText(epbData.sPLU_ID);

            stk_id.setText(epbData.sSTK_ID);
            attr1.setText(epbData.sSTKATTR1);
            attr2.setText(epbData.sSTKATTR2);
            name.setText(epbData.sNAME);
            qty.setText(epbData.dTAKE_QTY.toString());
            uom.setText(epbData.sUOM_ID);
            zone.setText(epbData.sZONE_ID);

            return v;
        }


        public ArrayList<CStockTakeLine> collectEpbDataList() {
            ArrayList<CStockTakeLine> epbDataList = new ArrayList<CStockTakeLine>();
            // Copies the rows in adapter order, so the restored list keeps the order that was
            // shown. An empty adapter gives an empty list.
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    private void showBackgroundColor(LinearLayout linearLayout, CStockTakeLine item) {
    }
}
