/*
 * Shows the lines of one bill (the HH7_MAS given to newInstance) in a list, with the bill's total
 * quantity and line count in two labels and a Back button that pops the fragment back stack. The
 * rows come from a lazily created ArrayAdapter that onCreateView fills once from the bill's line
 * list, and blockInitialized records that this fill has happened. On save, the adapter's rows and
 * that flag go into the state bundle, and onCreate puts them back so a recreated fragment keeps
 * its rows without refilling. The host activity must implement OnFragmentInteractionListener.
 */
package com.bririren.epb_handheld.rns;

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
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class RnsDetailFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener  {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_BLOCK_INITIALIZED
            = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BILL = "BILL";
    private EpbApplication epbApplication;
    private HH7_MAS bill;
    private String mParam1;
    private String mParam2;
    private List<HH7_LINE> EpbDataList;
    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    /**
     * Set once the adapter has been filled from EpbDataList, and saved across recreation so the
     * fill is not repeated.
     */
    private boolean blockInitialized = false;
    public RnsDetailFragment() {}

    /**
     * The bill is also kept in the arguments bundle, so a recreated fragment has it. The bill must be
     * non-null because its line list is read here.
     */
    public static RnsDetailFragment newInstance(EpbApplication app, HH7_MAS bill) {
        RnsDetailFragment fragment = new RnsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = app;
        fragment.bill = bill;
        // This shares the bill's own line list rather than copying it. The elements are copied
        // into the adapter only on the first onCreateView.
        fragment.EpbDataList=bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. The bill comes back from the arguments bundle set in
        // newInstance, and the saved rows replace whatever the adapter holds.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
            @SuppressWarnings("unchecked") List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (null != epDataList) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // If the flag is absent it defaults to false, which makes onCreateView fill from
            // EpbDataList again.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rns_fragment_detail, container, false);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
        // The labels show the bill's total and its line count; for example, a bill with 3 lines
        // shows "3" in lblINDEX. dSTK_QTY_TOTAL must be non-null here.
        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
        lblINDEX.setText(""+ bill.m_Line_List.size());

        ListView epbDataListView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        epbDataListView.setAdapter(getAdapter());
        epbDataListView.setOnItemClickListener(this);
        epbDataListView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
        // The first view creation copies the line list into the adapter. Later calls, such as a
        // return from the back stack or a recreation, keep the adapter's current rows, because the
        // adapter outlives the view.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            // Passing false shows the no-data text and hides the loading text and progress bar.
            // The ListView shows its empty view only while the adapter has no rows.
            adjustEmptyView(rootView, false);
        } else {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a new ArrayList of the adapter's rows, which onCreate reads back under the same
        // key.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList()
        );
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
        // Attaching fails with a RuntimeException unless the host implements this interface;
        // RnsActivity does.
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
                this.back();
                break;

        }
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The adapter is created on first use, so the restore in onCreate and the first fill in
     * onCreateView share one adapter for the fragment's lifetime.
     */
    private EpbDataAdapter getAdapter() {
        if (null != adapter) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // Passing this text view id makes super.getView inflate or reuse the row and write
            // item.toString() into txtSTK_ID. getView then overwrites that text with sSTK_ID.
            super(getActivity(), R.layout.rns_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int i, View viewRow, ViewGroup viewGroup) {
            View view = super.getView(i, viewRow, viewGroup);
            HH7_LINE item = getItem(i);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, item);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtPLU_ID.setText(item.sPLU_ID);
            txtSTK_ID.setText(item.sSTK_ID);
            txtNAME.setText(item.sNAME);
            // dSTK_QTY must be non-null because toString is called on it.
            txtSTK_QTY.setText(item.dSTK_QTY.toString());
            txtUOM_ID.setText(item.sUOM_ID);
            return view;
        }

        /**
         * Copies the rows in adapter order into a new ArrayList, which is Serializable, so it can
         * go into the state bundle. An empty adapter gives an empty list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataResult = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                epDataResult.add(getItem(i));
            }
            return epDataResult;
        }
    }

    /**
     * Each view is looked up by id and skipped if the layout lacks it. When blockLoading is true,
     * the loading text and bar are shown and the no-data text is hidden; false does the reverse.
     */
    private void adjustEmptyView(View rootView, boolean blockLoading) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (null != noDataTextView) {
            noDataTextView.setVisibility(blockLoading ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (null != loadDataTextView) {
            loadDataTextView.setVisibility(blockLoading ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (null != loadDataProcessBar) {
            loadDataProcessBar.setVisibility(blockLoading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
        ListView epbDataListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        epbDataListView.setEnabled(enable);
    }

    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE item) {

    }
}
