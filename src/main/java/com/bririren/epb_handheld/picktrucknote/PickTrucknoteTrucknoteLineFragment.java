/*
 * Shows a list of truck note lines, each row filling twelve text fields of one
 * PickTrucknoteTrucknoteLineItem, with a back button that pops the fragment back stack.
 * newInstance stores a copy of the list in the arguments and keeps the given list and application
 * object in fields. onCreate restores both from the activity and the arguments when the fragment
 * was recreated without them. The adapter is created on first use with a pad or phone item layout
 * and filled once from EpbDataList in onCreateView. Its rows and the fill-once flag are saved in
 * onSaveInstanceState and reloaded in onCreate.
 */
package com.bririren.epb_handheld.picktrucknote;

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
 * A fragment listing truck note lines.
 */
public class PickTrucknoteTrucknoteLineFragment extends Fragment implements View.OnClickListener
        , AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Keys for the saved rows and the fill-once flag in the instance state bundle.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * False until the adapter is first loaded from EpbDataList. It is restored from saved state,
     * so a recreated fragment does not reload over its saved rows.
     */
    private boolean blockInitialized = false;

    private List<PickTrucknoteTrucknoteLineItem> EpbDataList;
    private EpbDataAdapter adapter;

    private EpbApplication epbApplication;

    public PickTrucknoteTrucknoteLineFragment() {
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param epbApplication passing into the fragment
     * @param item the truck note lines to show
     * @return A new instance of fragment PickTrucknoteTrucknoteLineFragment.
     */
    public static PickTrucknoteTrucknoteLineFragment newInstance(EpbApplication epbApplication,List<PickTrucknoteTrucknoteLineItem> item) {
        PickTrucknoteTrucknoteLineFragment fragment = new PickTrucknoteTrucknoteLineFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because putSerializable needs a Serializable value
        // and the caller's List type may not be one. Later changes to the caller's list reach the
        // field but not this copy.
        args.putSerializable(ARG_PARAM1, new ArrayList<PickTrucknoteTrucknoteLineItem>(item));
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        // The field keeps the caller's list itself, which is used for the first fill and the count
        // label.
        fragment.EpbDataList = item;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EpbDataList is null only after the system recreated the fragment through the empty
        // constructor. The application must be fetched before getAdapter runs below, since it
        // reads the pad setting.
        if (EpbDataList == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            EpbDataList = (List<PickTrucknoteTrucknoteLineItem>) getArguments().getSerializable(ARG_PARAM1);
        }
        if (savedInstanceState != null) {
            List<PickTrucknoteTrucknoteLineItem> tempDataList = (List<PickTrucknoteTrucknoteLineItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            // Saved rows replace the adapter contents; without them the adapter stays empty until
            // onCreateView fills it.
            if (tempDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(tempDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView;

        // Pad and phone layouts must both hold btnBack, lblINDEX, the list and its empty view.
        if (epbApplication.m_epbSetting.padFlg) {
            rootView = inflater.inflate(R.layout.picktrucknote_fragment_trucknoteline_pad, container, false);
        } else {
            rootView = inflater.inflate(R.layout.picktrucknote_fragment_trucknoteline, container, false);
        }
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lbl = (TextView) rootView.findViewById(R.id.lblINDEX);
        // The count comes from EpbDataList, not the adapter; for example, 5 lines give "5".
        lbl.setText(""+EpbDataList.size());

        //data fragment
        ListView dataFragmentListView = (ListView)rootView.findViewById(R.id.dataFragmentListView);
        // Set the adapter
        dataFragmentListView.setAdapter(getAdapter());
        // getAdapter returns the instance built on first use, so rows added in onCreate are
        // already in it.
        dataFragmentListView.setOnItemClickListener(this);

        // Set the empty View
        dataFragmentListView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // Loads the list into the adapter only once per fragment. When the view is rebuilt later,
        // or the flag came back from saved state, the adapter's rows stay as they are. Both
        // branches put the screen in the not-loading state.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;

            adjustEmptyView(rootView, false);
        } else {
            adjustEmptyView(rootView, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current rows rather than EpbDataList, so the restored screen shows
        // exactly what was displayed.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Passes a Uri to the host if attached; mListener is null before onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws; PickTrucknoteActivity
        // implements it.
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

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }
    private void back() {
        // Pops the top entry of the activity's fragment back stack; an empty stack pops nothing.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The same adapter serves for the fragment's life. Its item layout is picked from the pad
     * setting on the first call, so epbApplication must be set by then.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        if(epbApplication.m_epbSetting.padFlg){
            adapter = new EpbDataAdapter(R.layout.picktrucknote_fragment_trucknoteline_pad_item);
            return adapter;
        }else{
            adapter = new EpbDataAdapter(R.layout.picktrucknote_fragment_trucknoteline_item);
            return adapter;
        }
    }
    private class EpbDataAdapter extends ArrayAdapter<PickTrucknoteTrucknoteLineItem> {
        public EpbDataAdapter(int itemLayout) {
            // txtSRC_DOC_ID is the view ArrayAdapter fills with the item's toString, so both item
            // layouts need it.
            super(getActivity(), itemLayout, R.id.txtSRC_DOC_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and writes toString into txtSRC_DOC_ID; the
            // code below then overwrites it with SRC_DOC_ID.
            View v = super.getView(position, convertView, parent);
            PickTrucknoteTrucknoteLineItem item = getItem(position);
            LinearLayout Linenear = (LinearLayout)v.findViewById(R.id.linenear);
            // Each row's twelve text views are set straight from the item's string fields, which
            // start as empty strings.
            showBackgroundColor(Linenear,item);
            ((TextView) v.findViewById(R.id.txtLINE_NO)).setText(item.LINE_NO);
            ((TextView) v.findViewById(R.id.txtPALLET_CODE)).setText(item.PALLET_CODE);
            ((TextView) v.findViewById(R.id.txtSRC_DOC_ID)).setText(item.SRC_DOC_ID);
            ((TextView) v.findViewById(R.id.txtCARTON)).setText(item.CARTON);
            ((TextView) v.findViewById(R.id.txtDADDR_NAME)).setText(item.DADDR_NAME);
            ((TextView) v.findViewById(R.id.txtDADDRESS1)).setText(item.DADDRESS1);
            ((TextView) v.findViewById(R.id.txtDADDRESS2)).setText(item.DADDRESS2);
            ((TextView) v.findViewById(R.id.txtDADDRESS3)).setText(item.DADDRESS3);
            ((TextView) v.findViewById(R.id.txtDADDRESS4)).setText(item.DADDRESS4);
            ((TextView) v.findViewById(R.id.txtDPOSTALCODE)).setText(item.DPOSTALCODE);
            ((TextView) v.findViewById(R.id.txtDPHONE)).setText(item.DPHONE);
            ((TextView) v.findViewById(R.id.txtDATTN_TO)).setText(item.DATTN_TO);
            return v;
        }

        /**
         * Copies rows in display order into an ArrayList so they can go into the Bundle.
         */
        public ArrayList<PickTrucknoteTrucknoteLineItem> collectEpbDataList() {
            ArrayList<PickTrucknoteTrucknoteLineItem> output = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                output.add(getItem(i));
            }
            return output;
        }
    }

    private void showBackgroundColor(LinearLayout ln,PickTrucknoteTrucknoteLineItem item){
    }

    /**
     * When loading is true, the loading text and progress bar are shown and the no-data text is
     * hidden; false does the reverse. Ids absent from the layout are skipped.
     */
    private void adjustEmptyView(View rootView, boolean loading) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
    private void setEnablement(boolean enabled) {
    }
}
