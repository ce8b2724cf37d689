/*
 * Shows the lines of one PALLETMAS as a read-only list with a line count and a Back button that
 * pops the back stack. newInstance hands over the bill and its live line list as plain fields
 * rather than through arguments; onCreateView copies that list into the adapter once, guarded by
 * blockInitialized. On recreation, onCreate refills the adapter from the copy saved in
 * onSaveInstanceState, and the restored flag stops onCreateView from reloading. Item clicks and
 * row colouring are accepted but do nothing.
 */
package com.bririren.epb_handheld.palletpack;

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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PalletpackDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PalletpackDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private OnFragmentInteractionListener mListener;

    private EpbDataAdapter adapter;
    /**
     * The same list object as bill.m_Line_List; only the first onCreateView reads it.
     */
    private List<PALLETLINE> EpbDataList;
    private EpbApplication epbApplication;
    private PALLETMAS bill;

    /**
     * True once the adapter has been filled, so later view rebuilds keep the adapter's current
     * rows.
     */
    private boolean blockInitialized = false;
    private String mParam1;
    private String mParam2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";


    public PalletpackDetailFragment() {
        // Required empty public constructor
    }

    /**
     * These fields are not in the arguments Bundle, so a fragment the system recreates has bill
     * and EpbDataList null.
     */
    public static PalletpackDetailFragment newInstance(EpbApplication epbApplication,PALLETMAS bill) {
        PalletpackDetailFragment fragment = new PalletpackDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // getAdapter creates the adapter on first use, so the restored rows are in place
            // before onCreateView binds it.
            List<PALLETLINE> dataList = (List<PALLETLINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (dataList != null) {
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }
            // Restoring the flag as true keeps onCreateView from reloading from EpbDataList, which
            // is null after recreation.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.palletpack_fragment_detail, container, false);
        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);

        lblQTYINFO.setText("");
        // Counts the bill's lines when there is a bill and falls back to the adapter's rows after
        // recreation.
        lblINDEX.setText(""+(bill != null ? bill.m_Line_List.size() : getAdapter().getCount()));

        ListView dataFragmentListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First build only: load the bill's lines into the adapter.
        if (blockInitialized == false) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a new ArrayList of the adapter's rows; both ArrayList and PALLETLINE are
        // Serializable, so the Bundle accepts it.
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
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
        // The host must implement the listener, or attaching fails with RuntimeException.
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
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Created lazily so onCreate and onCreateView share one instance; it calls getActivity, so it
     * needs the fragment to be attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }

    /**
     * True shows the loading text and progress bar and hides the no-data text; false does the
     * opposite. Any of the three views may be absent from the layout, hence the null checks.
     */
    private void adjustEmptyView(View v, boolean showWaitCursor) {
        final View noDataTxt = v.findViewById(R.id.noDataTextView);
        if (noDataTxt != null) {
            noDataTxt.setVisibility(showWaitCursor ? View.GONE : View.VISIBLE);
        }
        final View waitTxt = v.findViewById(R.id.loadDataTextView);
        if (waitTxt != null) {
            waitTxt.setVisibility(showWaitCursor ? View.VISIBLE : View.GONE);
        }
        final View progress = v.findViewById(R.id.loadDataProcessBar);
        if (progress != null) {
            progress.setVisibility(showWaitCursor ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the list through the activity, so it works only while this fragment's view is
     * attached.
     */
    private void setEnablement(boolean enable) {
        final ListView dataFragmentlistView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentlistView.setEnabled(enable);
    }


    private void showBackgroundColor(LinearLayout linear, PALLETLINE line) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * The base class fills txtSTK_ID with the line's toString, which PALLETLINE does not override;
     * getView then overwrites it with the stock ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<PALLETLINE> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.palletpack_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final PALLETLINE line = getItem(position);
            LinearLayout mainlayout = (LinearLayout)view.findViewById(R.id.linenear);
            showBackgroundColor(mainlayout,line);
            TextView txtSTK_ID = (TextView)view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView)view.findViewById(R.id.txtNAME);
            TextView txtUOM_QTY = (TextView)view.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView)view.findViewById(R.id.txtUOM);
            TextView txtML_BARCODE = (TextView)view.findViewById(R.id.txtML_BARCODE);

            txtSTK_ID.setText(line.sSTK_ID);
            txtNAME.setText(line.sNAME);
            // BigDecimal.toString can print exponent notation for some scales, unlike the
            // toPlainString used when building SQL.
            txtUOM_QTY.setText(line.dUOM_QTY.toString());
            txtUOM.setText(line.sUOM);
            txtML_BARCODE.setText(line.sML_BARCODE);

            return view;
        }

        /**
         * Copies the rows in display order into a new ArrayList so the result can be put in a
         * Bundle.
         */
        public ArrayList<PALLETLINE> collectEpbDataList() {
            ArrayList<PALLETLINE> dataList = new ArrayList<PALLETLINE>();
            for (int i = 0; i < getCount(); i++) {
                dataList.add(getItem(i));
            }
            return dataList;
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
