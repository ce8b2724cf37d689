/*
 * Shows a display-only list of stock bin rows (bin id, two batch ids, quantity) passed in at
 * creation, with only a Back button. newInstance sets the list on a field, and onCreateView copies
 * it once into the lazily built adapter, guarded by blockInitialized. onSaveInstanceState and
 * onCreate carry the adapter rows across recreation, so later view creations keep what is shown.
 * Row taps are received but do nothing.
 */
package com.bririren.epb_handheld.whtrnir;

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
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class WhTrnIrStkBinFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Rows passed to newInstance; they are copied into the adapter only on the first view
     * creation.
     */
    private List<WhTrnIrStkBinItem> EpbDataList;
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;
    private String mParam1;
    private String mParam2;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";

    /**
     * True once the first list is in the adapter; it is saved so a recreated fragment keeps its
     * restored rows.
     */
    private boolean blockInitialized = false;

    /**
     * The arguments Bundle stays empty; every value, the list included, is set directly on the
     * instance fields.
     */
    public static WhTrnIrStkBinFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, List<WhTrnIrStkBinItem> EpbDataList) {
        WhTrnIrStkBinFragment fragment = new WhTrnIrStkBinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.EpbDataList = EpbDataList;

        return fragment;
    }

    /**
     * Row taps are received but take no action; the list is only for viewing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        // Pops the last back-stack entry, returning to the screen that opened this list.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rows saved by onSaveInstanceState are put back into the adapter, and the restored flag
        // stops onCreateView from replacing them.
        if (savedInstanceState != null) {
            List<WhTrnIrStkBinItem> EpbDataList = (List<WhTrnIrStkBinItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (EpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(EpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.whtrnir_fragment_stkbin, container, false);

        final Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        final ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);

        final View screenView = view.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(screenView);

        // On the first creation this passes true, so noDataTextView is hidden and the loading text
        // and bar are shown. On later creations it passes false, which shows noDataTextView and
        // hides both.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        }else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current rows and the flag; onCreate reads both keys back.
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
        // The host activity must implement the callback interface, or attaching fails at once.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The superclass inflates the stock bin row layout and writes toString into txtWHBIN_ID;
     * getView then fills the bin, the first two batch ids and the quantity, while BATCH_ID3 and
     * BATCH_ID4 are not displayed.
     */
    private class EpbDataAdapter extends ArrayAdapter<WhTrnIrStkBinItem> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            WhTrnIrStkBinItem epbData = getItem(position);

            TextView txtWHBIN_ID = (TextView) view.findViewById(R.id.txtWHBIN_ID);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtBATCH_ID2 = (TextView) view.findViewById(R.id.txtBATCH_ID2);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);

            txtWHBIN_ID.setText(epbData.WHBIN_ID);
            txtBATCH_ID1.setText(epbData.BATCH_ID1);
            txtBATCH_ID2.setText(epbData.BATCH_ID2);
            // STK_QTY is already a string, so it is shown exactly as stored, with no number
            // formatting.
            txtSTK_QTY.setText(epbData.STK_QTY);
            return view;
        }

        /**
         * Copies the rows in display order into a new ArrayList so they can be stored with
         * putSerializable.
         */
        public ArrayList<WhTrnIrStkBinItem> collectEpbDataList() {
            ArrayList<WhTrnIrStkBinItem> EpbDataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                EpbDataList.add(getItem(i));
            }
            return EpbDataList;
        }

        public EpbDataAdapter() {
            // Uses getActivity() as the Context, so it must run while the fragment is attached, as
            // it does in onCreate and onCreateView.
            super(getActivity(), R.layout.whtrnir_fragment_stkbin_item, R.id.txtWHBIN_ID);
        }
    }

    /**
     * Lazily builds one adapter and reuses it, so onCreate can fill it before any view exists.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }


    /**
     * The same visibility rules as the query list: true shows the loading views, false shows the
     * no-data text, and any view the layout lacks is skipped.
     */
    private void adjustEmptyView(View ancestor, boolean afterInitialized) {
        View noDataTextView = ancestor.findViewById(R.id.noDataTextView);
        if(noDataTextView != null) {
            noDataTextView.setVisibility(afterInitialized ? View.GONE: View.VISIBLE);
        }
        View loadDataTextView = ancestor.findViewById(R.id.loadDataTextView);
        if(loadDataTextView != null) {
            loadDataTextView.setVisibility(afterInitialized ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = ancestor.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(afterInitialized ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enablement) {
        Activity activity = getActivity();
        // Looks the list up through the activity's view hierarchy and turns its touch handling on
        // or off.
        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enablement);
        }
    }
}
