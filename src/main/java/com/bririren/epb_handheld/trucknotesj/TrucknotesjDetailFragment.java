/*
 * Shows the lines of one HH7_MAS bill, with its total quantity and line count in a header and a
 * back button. The factory passes the bill both as a field and in the arguments Bundle, so
 * onCreate can recover it after recreation. Its line list seeds a lazily built ArrayAdapter on the
 * first onCreateView. After that, blockInitialized and the saved adapter rows keep later rebuilds
 * from reloading it. Row taps are received but do nothing.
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

public class TrucknotesjDetailFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Arguments key under which the factory stores the bill; onCreate reads it back when the
     * fields are empty after recreation.
     */
    private static final String KEY_BILL = "bill";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Initial rows, the same list object as bill.m_Line_List; read only on the first onCreateView.
     */
    private List<HH7_LINE> EpbDataList;
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;

    private EpbApplication epbApplication;
    /**
     * Supplies the header values in onCreateView and must be non-null by then.
     */
    private HH7_MAS bill;

    /**
     * The bill's own line list becomes the initial data, so the fragment shares that list object
     * rather than a copy.
     */
    public static TrucknotesjDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        TrucknotesjDetailFragment fragment = new TrucknotesjDetailFragment();
        Bundle args = new Bundle();
        // The bill must be Serializable to go into the Bundle; this copy is what survives
        // recreation.
        args.putSerializable(KEY_BILL, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }
    public TrucknotesjDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when the system recreated the fragment with the empty constructor; then the
        // application comes from the activity and the bill from the arguments.
        if (bill == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(KEY_BILL);
        }

        // Restored rows fill the adapter before onCreateView. The restored flag then keeps
        // onCreateView from replacing them with EpbDataList, which is null after recreation.
        if (savedInstanceState != null) {
            //retrieve collection before onCreateView
            List<HH7_LINE> epbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.trucknotesj_fragment_detail, container, false);

        Button btnClose = (Button) fragmentView.findViewById(R.id.btnBack);
        btnClose.setOnClickListener(this);

        // The header shows the total quantity through toString, so dSTK_QTY_TOTAL must not be
        // null.
        TextView lblQTYINFO = (TextView) fragmentView.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView)  fragmentView.findViewById(R.id.lblINDEX);
        // The count shown is bill.m_Line_List.size(), not the adapter count.
        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
        lblINDEX.setText(""+bill.m_Line_List.size());

        ListView listView = (ListView) fragmentView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));

        //initialize adapter data
        if (!blockInitialized) {
            // First display fills the adapter from the bill's line list.
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            this.blockInitialized = true;

            //reset emptyview before this screen is interact
            this.adjustEmptyView(fragmentView, false);
        } else {
            // Both branches pass false: no loading indicator is shown, and the no-data text
            // appears when the bill has no lines.
            this.adjustEmptyView(fragmentView, false);
        }





        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores an ArrayList copy of the adapter rows; HH7_LINE must be Serializable for the
        // Bundle to hold it.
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
        // The host must implement the listener; attaching to any other context throws.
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
        int iId = v.getId();
        switch (iId)    {
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    /**
     * 按下按钮 - 离开
     */
    private void back() {
        Activity activity = getActivity();
        android.app.FragmentManager fragmentManager = activity.getFragmentManager();

        //pop one fragment to parent
        fragmentManager.popBackStack();
    }

    /**
     * Row taps are received but ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    /**
     * Creates the adapter lazily. Its constructor calls getActivity(), so call this only while
     * attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return this.adapter;
        }
        return this.adapter = this.new EpbDataAdapter();
    }

    /**
     * Binds one HH7_LINE per row. The base class writes toString into txtSTK_ID, then getView
     * replaces it with sSTK_ID and fills the PLU id and name.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.trucknotesj_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HH7_LINE item = getItem(position);
            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, item);

            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);

            txtPLU_ID.setText(item.sPLU_ID);
            txtSTK_ID.setText(item.sSTK_ID);
            txtNAME.setText(item.sNAME);
            return view;
        }

        /**
         * Copies the rows in display order into a Serializable ArrayList for onSaveInstanceState.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epbDataList = new ArrayList<HH7_LINE>();
            for (int i = 0, len = this.getCount(); i < len; i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * With true, shows the loading text and bar and hides the no-data text; with false, does the
     * opposite. Views absent from the layout are skipped.
     */
    private void adjustEmptyView(View rootView, boolean loadingData) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loadingData ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loadingData ? View.VISIBLE : loadingData ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Looks the list up through the activity without a null check, so call it only while the list
     * is on screen.
     */
    private void setEnablement(boolean enable)   {
        ListView dataFragmentListView = (ListView) this.getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(enable);
    }
    private void showBackgroundColor(LinearLayout rl, HH7_LINE item){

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
