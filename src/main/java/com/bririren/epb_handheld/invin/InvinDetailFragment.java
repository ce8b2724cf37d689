package com.bririren.epb_handheld.invin;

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
 * {@link InvinDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class InvinDetailFragment extends Fragment implements View.OnClickListener , AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_QTY_INFO = "qtyInfo";
    private static final String KEY_INDEX_INFO = "indexInfo";

    private List<HH7_LINE> EpbDataList = null;
    private EpbApplication epbApplication;
    private HH7_MAS bill;
    private EpbDataAdapter adapter;
    private boolean blockInitialized = false;
    private String qtyInfo;
    private String indexInfo;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public InvinDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param epbApplication the application.
     * @param bill the bill whose lines are shown.
     * @return A new instance of fragment InvinDetailFragment.
     */
    public static InvinDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {

        // bill, epbApplication and the line list are set as fields, not put in the arguments
        // bundle, so only instances made by this method have them. A re-created instance shows
        // the label texts saved in its state instead.
        InvinDetailFragment fragment = new InvinDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // This is the bill's own list, not a copy. The adapter is filled from it only on the first
        // onCreateView.
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the saved rows go straight into the adapter. getAdapter needs
        // getActivity(), which is already set by onAttach at this point.
        if (savedInstanceState != null) {
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // When restored as true, this stops onCreateView from reloading EpbDataList over the
            // restored rows.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            qtyInfo = savedInstanceState.getString(KEY_QTY_INFO);
            indexInfo = savedInstanceState.getString(KEY_INDEX_INFO);
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.invin_fragment_detail, container, false);

        final Button btnBack = (Button)fragmentView.findViewById(R.id.btnBack);

        btnBack.setOnClickListener(this);

        final TextView lblQTYINFO = (TextView)fragmentView.findViewById(R.id.lblQTYINFO);
        final TextView lblINDEX = (TextView)fragmentView.findViewById(R.id.lblINDEX);
        // dSTK_QTY_TOTAL must be non-null. Both labels read the bill, not the adapter's current
        // rows, or the saved texts when the bill is not available.
        if (bill != null) {
            lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());

            lblINDEX.setText(bill.m_Line_List.size() + "");
        } else {
            lblQTYINFO.setText(qtyInfo);
            lblINDEX.setText(indexInfo);
        }

        ListView listView = (ListView) fragmentView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));
        // Only the first view creation loads rows. A view rebuilt after a back-stack return keeps
        // the adapter's existing rows.
        if (!blockInitialized) {
            // Initialized at the first time.
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches pass false, so the no-data text is visible and the loading indicators
            // are hidden. The empty view appears only while the adapter has no rows.
            adjustEmptyView(fragmentView, false);
        } else {
            adjustEmptyView(fragmentView, false);
        }

        return  fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // HH7_LINE must be Serializable for this list to be written when the bundle is saved.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putString(KEY_QTY_INFO, bill != null ? bill.dSTK_QTY_TOTAL.toString() : qtyInfo);
        outState.putString(KEY_INDEX_INFO, bill != null ? bill.m_Line_List.size() + "" : indexInfo);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time rather than at the first interaction.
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
        // Pops the activity's fragment back stack. It has no effect if nothing was added to that
        // stack.
        getActivity().getFragmentManager().popBackStack();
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
     * Gets the list adapter associated with the List view.
     *
     * @return the list adapter associated with the List view.
     */
    private EpbDataAdapter getAdapter() {
        // Created lazily on first use. The first call must happen after attach, because the
        // constructor uses getActivity().
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // txtSTK_ID is the view ArrayAdapter fills with the item's toString(). getView then
            // overwrites it with sSTK_ID.
            super(getActivity(), R.layout.invin_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given, so every field must be set on every call.
            View view = super.getView(position, convertView, parent);

            HH7_LINE lines = getItem(position);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, lines);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtSTKATTR1 = (TextView) view.findViewById(R.id.txtSTKATTR1);
            TextView txtSTKATTR2 = (TextView) view.findViewById(R.id.txtSTKATTR2);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtPLU_ID.setText(lines.sPLU_ID);
            txtSTK_ID.setText(lines.sSTK_ID);
            txtSTKATTR1.setText(lines.sSTKATTR1);
            txtSTKATTR2.setText(lines.sSTKATTR2);
            txtNAME.setText(lines.sNAME);
            // dSTK_QTY must be non-null.
            txtSTK_QTY.setText(lines.dSTK_QTY.toString());
            txtUOM_ID.setText(lines.sUOM_ID);
            return view;
        }

        /**
         * Snapshot of the adapter's current rows, in display order.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                epDataList.add(getItem(i));
            }
            return epDataList;
        }
    }

    /**
     * Sets the views to indicate the bill data is being loaded or no data is available.
     *
     * @param loading true to show the loading indicators, false to show the no-data text.
     * @param view the parent view.
     */
    private void adjustEmptyView(View view, boolean loading) {
        // Each indicator is optional. A layout without one of these views is skipped rather than
        // failing.
        View textView = view.findViewById(R.id.noDataTextView);
        if (textView != null) {
            textView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        textView = view.findViewById(R.id.loadDataTextView);
        if (textView != null) {
            textView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View progressBar = view.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    private void setEnablement(boolean isEnabled) {
        // Searches the activity's hierarchy, so it only works while this fragment's view is
        // attached.
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(isEnabled);
    }

    private void showBackgroundColor(LinearLayout linenear, HH7_LINE lines)
    {

    }

}
