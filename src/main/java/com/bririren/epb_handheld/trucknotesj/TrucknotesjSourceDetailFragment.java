/*
 * Shows the lines of one HH7_MAS bill as a list under a header holding the bill's total quantity
 * and its line count. newInstance keeps the bill and its m_Line_List in fields. onCreateView
 * writes the header from the bill and fills the adapter from that list once, guarded by
 * blockInitialized. onSaveInstanceState stores the rows, the flag and both header strings, and
 * onCreate restores them, so a recreated fragment, whose bill field is null, redraws from saved
 * state alone. The host activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.Activity;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TrucknotesjSourceDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TrucknotesjSourceDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrucknotesjSourceDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each must match on both sides.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_QTY_INFO_TEXT = "qtyInfoText";
    private static final String KEY_INDEX_TEXT = "indexText";
    private List<HH7_LINE> EpbDataList;
    /**
     * Set only by newInstance, so it is null whenever the fragment is recreated by the system.
     */
    private HH7_MAS bill;
// =================================================================================================
    private String mParam1;
    private String mParam2;
// =================================================================================================
    private EpbApplication epbApplication;
// =================================================================================================
    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    private boolean blockInitialized = false;
    /**
     * Header strings are cached in fields so they can be saved and shown again once bill is gone.
     */
    private String qtyInfoText;
    private String indexText;

// =================================================================================================

    public static TrucknotesjSourceDetailFragment newInstance(EpbApplication epbApplication,
                                                              HH7_MAS bill) {
        // EpbDataList points at the bill's own line list. addAll later copies the items into the
        // adapter's internal list, so later changes to m_Line_List are not reflected in the rows.
        TrucknotesjSourceDetailFragment fragment = new TrucknotesjSourceDetailFragment();
        fragment.setArguments(new Bundle());
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated; the adapter is filled here, and
        // the header texts come back for onCreateView to show.
        if ( savedInstanceState != null ) {

            @SuppressWarnings("unchecked")
            List<HH7_LINE> retrievedEpbDataList = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if ( retrievedEpbDataList != null ) {
                this.getAdapter().clear();
                this.getAdapter().addAll(retrievedEpbDataList);
            }
            // Defaults to false when the key is absent.
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            this.qtyInfoText = savedInstanceState.getString(KEY_QTY_INFO_TEXT);
            this.indexText = savedInstanceState.getString(KEY_INDEX_TEXT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.trucknotesj_fragment_detail, container, false);
        ( (Button)view.findViewById(R.id.btnBack) ).setOnClickListener(this);

        TextView lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

        // The header shows the bill's total quantity and line count, both read from bill rather
        // than from the adapter, or from the saved state when bill is not available.
        if ( bill != null ) {
            // A bill with three lines, for example, gives indexText "3".
            this.qtyInfoText = bill.dSTK_QTY_TOTAL.toString();
            this.indexText = bill.m_Line_List.size() + "";
        }
        lblQTYINFO.setText(this.qtyInfoText);
        lblINDEX.setText(this.indexText);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first pass the adapter is filled from EpbDataList; after a restore it already
        // holds the saved rows.
        if ( !this.blockInitialized ) {

            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);

            this.blockInitialized = true;

            // Both branches pass false: the no-data text is shown and the loading indicators
            // hidden, because the rows are already at hand here.
            this.adjustEmptyView(view, false);

        } else {

            this.adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the adapter's rows together with the flag and the header texts.
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
        savedInstanceState.putString(KEY_QTY_INFO_TEXT, this.qtyInfoText);
        savedInstanceState.putString(KEY_INDEX_TEXT, this.indexText);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other context throws at attach time.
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
        if ( v.getId() == R.id.btnBack) {
            this.back();
        }
    }

    private void back() {

        // Goes back by popping the activity's fragment back stack.
        this.getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

// =================================================================================================
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        /**
         * The base class fills txtSTK_ID with each item's toString(); getView then overwrites it
         * with sSTK_ID.
         */
        public EpbDataAdapter() {

            super(TrucknotesjSourceDetailFragment.this.getActivity(),
                    R.layout.trucknotesj_detail_line_item,
                    R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView reuses convertView when one is given and inflates the row layout
            // otherwise.
            View view = super.getView(position, convertView, parent);

            HH7_LINE item = this.getItem(position);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            TrucknotesjSourceDetailFragment.this.showBackgroundColor(linearLayout, item);

            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);

            txtPLU_ID.setText(item.sPLU_ID);
            txtSTK_ID.setText(item.sSTK_ID);
            txtNAME.setText(item.sNAME);

            return view;
        }

        /**
         * Copies the adapter's rows in display order into a new list for onSaveInstanceState.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {

            ArrayList<HH7_LINE> epbDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }

            return epbDataList;
        }
    }


// =================================================================================================
// Private
// =================================================================================================
    private EpbDataAdapter getAdapter() {

        // Lazily creates the adapter once per instance. The first call comes from onCreate on a
        // restore, or from onCreateView otherwise, and must happen while attached.
        if (this.adapter != null) return this.adapter;
        return (this.adapter = new EpbDataAdapter());
    }

    /**
     * Each of the three views is looked up by id and skipped when the layout lacks it.
     */
    private void adjustEmptyView(View view, boolean loadingData) {

        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if ( noDataTextView != null ) {

            noDataTextView.setVisibility( loadingData ? View.GONE : View.VISIBLE );
        }

        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if ( loadDataTextView != null ) {

            loadDataTextView.setVisibility( loadingData ? View.VISIBLE : View.GONE );
        }

        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if ( loadDataProcessBar != null ) {

            loadDataProcessBar.setVisibility( loadingData ? View.VISIBLE : View.GONE );
        }
    }

    private void setEnablement(boolean enabled) {

        Activity activity = this.getActivity();
        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);

    }

    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE item) {

    }
}
