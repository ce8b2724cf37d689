/*
 * Shows the lines of one bill read-only: labels for the bill's total stock quantity and its line
 * count, and a list with each line's PLU, stock id and name, while the back button pops the back
 * stack. The bill and its line list come from newInstance and are held only in fields, so after
 * recreation the list rows and both label texts are restored from the saved bundle instead.
 * blockInitialized decides whether onCreateView fills the adapter from the bill's lines or keeps
 * the rows already restored.
 */
package com.bririren.epb_handheld.trucknotesj;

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
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TrucknotesjBoxDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrucknotesjBoxDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_QTY_INFO = "qtyInfo";
    private static final String KEY_INDEX_TEXT = "indexText";

    private String mParam1;
    private String mParam2;

    private boolean blockInitialized = false;
    private String qtyInfoText;
    private String indexText;

    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    /**
     * Null after recreation because it is not kept in arguments or saved state; onCreateView then
     * uses the saved label texts.
     */
    private HH7_MAS bill = null;

    private List<HH7_LINE> EpbDataList = null;
    private EpbDataAdapter adapter;

    public TrucknotesjBoxDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TrucknotesjBoxDetailFragment.
     */
    public static TrucknotesjBoxDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        TrucknotesjBoxDetailFragment fragment = new TrucknotesjBoxDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        // Refers to the bill's own line list; the adapter later takes its items by addAll.
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the rows, the initialised flag and both label texts written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            List<HH7_LINE> epDataList =
                    (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            qtyInfoText = savedInstanceState.getString(KEY_QTY_INFO);
            indexText = savedInstanceState.getString(KEY_INDEX_TEXT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.trucknotesj_fragment_detail, container, false);

        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        TextView lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

        // Both labels are read from the bill when present, else from the saved state, not from
        // the adapter. dSTK_QTY_TOTAL must be non-null. The count is the number of lines, not a
        // quantity.
        if (bill != null) {
            // For a bill with three lines, lblINDEX shows 3 whatever the quantities are.
            qtyInfoText = bill.dSTK_QTY_TOTAL.toString();
            indexText = bill.m_Line_List.size() + "";
        }
        lblQTYINFO.setText(qtyInfoText);
        lblINDEX.setText(indexText);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On first creation the bill's lines are copied into the adapter once; after recreation
        // the restored rows are kept and the null list is not read.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches pass false, so the no-data text is shown inside the empty view, which
            // the list displays only when it has no rows.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE object) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what the labels and list show so they can be rebuilt without the bill.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putString(KEY_QTY_INFO, qtyInfoText);
        outState.putString(KEY_INDEX_TEXT, indexText);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, otherwise attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View button) {
        int btnResId = button.getId();
        // The back button is the only view this fragment registers with onClick.
        if (btnResId == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Popping the back stack returns to the screen that added this fragment.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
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

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // The base adapter puts each line's toString() into txtSTK_ID; getView then overwrites
            // it with the stock id.
            super(getActivity(), R.layout.trucknotesj_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HH7_LINE object = getItem(position);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);

            // Called for every row with its container so per-line colouring can be applied there.
            showBackgroundColor(linenear, object);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);

            txtPLU_ID.setText(object.sPLU_ID);
            txtSTK_ID.setText(object.sSTK_ID);
            txtNAME.setText(object.sNAME);
            return view;
        }

        /**
         * Copies the current rows in display order for saving, for example four rows give a
         * four-item list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> object = new ArrayList<>();
            for (int index = 0; index < this.getCount(); index++) {
                object.add(this.getItem(index));
            }
            return object;
        }
    }

    //==============================helpers================================
    private EpbDataAdapter getAdapter() {
        // Builds the adapter once and reuses it; the first call must follow attach because the
        // activity is its context.
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * loadingData true shows the loading text and progress bar and hides the no-data text; false
     * does the reverse, and each view is skipped if the layout lacks it.
     */
    private void adjustEmptyView(View parentView, boolean loadingData) {
        View emptyTextView = parentView.findViewById(R.id.noDataTextView);
        if (emptyTextView != null) {
            emptyTextView.setVisibility(loadingData ? View.GONE : View.VISIBLE);
        }

        View loadingTextView = parentView.findViewById(R.id.loadDataTextView);
        if (loadingTextView != null) {
            loadingTextView.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }

        View progressBar = parentView.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }
}
