/*
 * Shows a read-only list of HH7_LINE rows with a count label, and a Back button that pops the
 * fragment back stack. newInstance passes the application object and the rows straight into
 * fields, and onCreateView copies the rows once into a lazily created adapter, guarded by
 * blockInitialized. After the system recreates the fragment those fields are empty. onCreate then
 * restores the rows and the flag that onSaveInstanceState wrote, and the view is rebuilt from the
 * adapter. The host activity must implement OnFragmentInteractionListener.
 */
package com.bririren.epb_handheld.grposj;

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
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class GrposjDetail2PalletFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys under which onSaveInstanceState stores the adapter rows and the initialization
     * flag, and under which onCreate reads them back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    private List<HH7_LINE> EpbDataList;
    /**
     * Set once the rows from EpbDataList are in the adapter. It is saved and restored so that a
     * recreated view does not reload from EpbDataList, which is not set after recreation.
     */
    private boolean blockInitialized = false;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public GrposjDetail2PalletFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle stays empty. The application object and rows live only in fields, so
     * the framework does not bring them back when it recreates the fragment.
     */
    public static GrposjDetail2PalletFragment newInstance(EpbApplication _ep, List<HH7_LINE> _data) {
        GrposjDetail2PalletFragment fragment = new GrposjDetail2PalletFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.epbApplication = _ep;
        fragment.EpbDataList = _data;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state. The adapter is filled here, before
        // onCreateView, so the rows are already in place when the list is bound.
        if (savedInstanceState != null) {
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grposj_fragment_detail2_pallet, container, false);

        //==========Bind Button Listener==========
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(GrposjDetail2PalletFragment.this);

        //========= Show Info ==========//
        showInfo(view);

        //==========Bind ListView Adapter==========//
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = view.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(emptyView);

        // The first view creation copies the rows given to newInstance. Later view creations, and
        // a restored fragment, keep whatever the adapter already holds.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    private void showInfo(View view) {
        TextView lblINDEX;
        // With a null view the label is looked up in the activity's view tree, so this fragment's
        // layout must already be attached there.
        if(view!=null){
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        }
        else{
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
        }
        // The count comes from EpbDataList, the list passed to newInstance, or from the restored
        // adapter rows when the fragment was recreated and that list is gone.
        lblINDEX.setText((EpbDataList != null ? EpbDataList.size() : getAdapter().getCount()) + "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter rows are copied into an ArrayList, which is Serializable, so they can go
        // into the bundle.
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
        // Attaching to an activity that does not implement the listener fails at once with a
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
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
    }

    /**
     * Popping the back stack returns to whatever the transaction that showed this fragment
     * replaced.
     */
    private void back() {
        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
        }
    }

    /**
     * The adapter is created on first use. The ArrayAdapter constructor takes getActivity(), so
     * the first call must come after attach, as the calls from onCreate and onCreateView do.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    private void setEnablement(boolean bEnable) {
        // This searches the activity's whole view tree rather than the fragment's own view.
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(bEnable);
    }

    private void adjustEmptyView(View view, boolean bShow) {
    }

    private void showBackgroundColor(LinearLayout _linearLayout, HH7_LINE _data){
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            // The third argument makes ArrayAdapter write each item's toString into txtSTK_ID.
            // getView then overwrites that text with sSTK_ID.
            super(getActivity(), R.layout.grposj_detail2_pallet_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the row layout or reuses convertView, so every field is set
            // again on each call to replace values left from a recycled row.
            View itemView = super.getView(position, convertView, parent);

            //==========Binding Data==========
            HH7_LINE EpbData = getItem(position);

            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.linenear);
            TextView txtBIN_ID = (TextView) itemView.findViewById(R.id.txtBIN_ID);
            TextView txtSTK_ID = (TextView) itemView.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) itemView.findViewById(R.id.txtNAME);
            TextView txtUOM_QTY = (TextView) itemView.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView) itemView.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = (TextView) itemView.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) itemView.findViewById(R.id.txtUOM_ID);

            txtBIN_ID.setText(EpbData.sBIN_ID);
            txtSTK_ID.setText(EpbData.sSTK_ID);
            txtNAME.setText(EpbData.sNAME);
            // Quantities are shown through their own toString, with no formatting.
            txtUOM_QTY.setText(EpbData.dUOM_QTY.toString());
            txtUOM.setText(EpbData.sUOM);
            txtSTK_QTY.setText(EpbData.dSTK_QTY.toString());
            txtUOM_ID.setText(EpbData.sUOM_ID);
            return itemView;
        }

        /**
         * Copies the rows in adapter order. For example, five rows give a five-element list whose
         * index i holds the item at position i, so a restore puts them back in the same order.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> resultList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                resultList.add(getItem(i));
            }
            return resultList;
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
