/*
 * Shows a read-only list of stock bin rows handed in through newInstance, each with its bin, two
 * batch ids and stock quantity. The first onCreateView copies those rows into the adapter. After
 * that, and after a restore from saved state, blockInitialized stops the adapter rows from being
 * replaced. onSaveInstanceState writes the adapter rows and the flag, and onCreate puts them back.
 * The only action is Back, which pops the fragment off the back stack.
 */
package com.bririren.epb_handheld.whtrnti;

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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WhTrnTiStkBinFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WhTrnTiStkBinFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhTrnTiStkBinFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";


    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;

    private EpbDataAdapter adapter;
    private List<WhTrnTiStkBinItem> EpbDataList;

    private boolean blockInitialized = false;
    private boolean running = false;

    private OnFragmentInteractionListener mListener;

    public WhTrnTiStkBinFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WhTrnTiStkBinFragment.
     */
    public static WhTrnTiStkBinFragment newInstance(String APP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<WhTrnTiStkBinItem> epDataList) {
        // Nothing is put into the arguments Bundle; the app code, type, application and rows live
        // only on this instance, so after recreation the rows come only from saved state.
        WhTrnTiStkBinFragment fragment = new WhTrnTiStkBinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = epDataList;
        return fragment;
    }

    /**
     * Tapping a row does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        // Only btnBack is handled, and it pops the activity's back stack to return to the previous
        // screen.
        switch(v.getId()) {
            case R.id.btnBack: {
                {
                    back();
                }
                break;
            }
        }
    }

    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored rows go into the adapter; the saved flag is true once a view had been built,
        // and it stops onCreateView from reloading EpbDataList.
        if(savedInstanceState != null) {
            List<WhTrnTiStkBinItem> tempEpbDataList = (List<WhTrnTiStkBinItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(tempEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(tempEpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.whtrnti_fragment_stkbin, container, false);

        Button btnBack = (Button) fragmentView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView resultList = (ListView)fragmentView.findViewById(R.id.dataFragmentListView);
        // The adapter outlives each view, so rebuilding the view keeps the rows.
        resultList.setAdapter(getAdapter());
        resultList.setOnItemClickListener(this);
        resultList.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));

        // The first creation fills the adapter and puts the empty view in its loading state; later
        // creations show the no-data state.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            adjustEmptyView(fragmentView, true);
        } else {
            adjustEmptyView(fragmentView, false);
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the adapter rows as a Serializable ArrayList, together with the flag.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards to the host listener only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement this fragment's OnFragmentInteractionListener, or attaching
        // throws.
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
     * Created on first use, which must happen while attached because the constructor takes the
     * activity as context.
     */
    private EpbDataAdapter getAdapter() {
        if(this.adapter != null)
            return this.adapter;
        else
            return this.adapter = new EpbDataAdapter();
    }

    /**
     * With true it shows the loading text and progress bar and hides the no-data text, and false
     * does the reverse; any view missing from the layout is skipped.
     */
    private void adjustEmptyView(View fragmentView, boolean isLoading) {
        View noDataTextView = fragmentView.findViewById(R.id.noDataTextView);
        if(noDataTextView != null)
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        View loadDataTextView = fragmentView.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null)
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        View loadDataProcessBar = fragmentView.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null)
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void setEnablement(boolean isEnabled) {
        ListView dataListView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        if(dataListView != null)
            dataListView.setEnabled(isEnabled);
    }

    private class EpbDataAdapter extends ArrayAdapter<WhTrnTiStkBinItem> {

        public EpbDataAdapter() {
            // txtWHBIN_ID is the text view that ArrayAdapter fills with toString(); getView then
            // overwrites it with WHBIN_ID.
            super(WhTrnTiStkBinFragment.this.getActivity(), R.layout.whtrnti_fragment_stkbin_item, R.id.txtWHBIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The reused or inflated row gets four of the item's fields; BATCH_ID3 and BATCH_ID4
            // are not shown.
            View view = super.getView(position, convertView, parent);

            WhTrnTiStkBinItem item = getItem(position);

            TextView txtWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtBATCH_ID2 = (TextView) view.findViewById(R.id.txtBATCH_ID2);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtWHBIN_ID.setText(item.WHBIN_ID);
            txtBATCH_ID1.setText(item.BATCH_ID1);
            txtBATCH_ID2.setText(item.BATCH_ID2);
            txtSTK_QTY.setText(item.STK_QTY);

            return view;
        }

        /**
         * Copies the rows in display order into a new list for the saved state.
         */
        public ArrayList<WhTrnTiStkBinItem> collectEpbDataList() {
            ArrayList<WhTrnTiStkBinItem> returnList = new ArrayList<WhTrnTiStkBinItem>();
            for(int i = 0; i < this.getCount(); i ++) {
                returnList.add(this.getItem(i));
            }
            return returnList;
        }
    }
}
