/*
 * Shows a list of unit-of-measure entries supplied by the caller and returns the one the user
 * taps. newInstance stores the list and the receiver; the first onCreateView copies the list into
 * the adapter, and later view creations keep the adapter's rows, which are also saved to and
 * restored from the instance-state bundle. A tap pops this fragment off the back stack and passes
 * the whole item to salesInterface.onUomComplete; the back button only pops.
 */
package com.bririren.epb_handheld.sales;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class SalesEditFragmentUom extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String mParam1;
    private String mParam2;
    /**
     * Receives the chosen entry; set in newInstance and read again from the target fragment in
     * onCreate.
     */
    SalesInterface salesInterface;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    private boolean blockInitialized = false;
    /**
     * Caller-supplied entries, read only on the first onCreateView; they are not saved, so a
     * restored instance relies on the rows kept in the bundle.
     */
    private List<SalesEditFragmentUomItem> dataList;

    private OnFragmentInteractionListener mListener;

    public SalesEditFragmentUom() {
    }


    public static SalesEditFragmentUom newInstance(SalesInterface salesInterface,List<SalesEditFragmentUomItem> dataList) {
        SalesEditFragmentUom fragment = new SalesEditFragmentUom();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) salesInterface, 0);
        fragment.salesInterface = salesInterface;
        fragment.dataList = dataList;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read before popping, and the whole entry, ratio included, goes to the
        // caller.
        SalesEditFragmentUomItem item = getAdapter().getItem(position);
        getActivity().getFragmentManager().popBackStack();
        salesInterface.onUomComplete(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FragmentManager restores the target fragment on recreation, so the receiver is read back
        // here.
        salesInterface = (SalesInterface) getTargetFragment();
        if (savedInstanceState != null) {
            // Saved rows are loaded before the view exists; the adapter is created lazily and
            // needs the attached activity.
            List<SalesEditFragmentUomItem> itemArrayList = (List<SalesEditFragmentUomItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (itemArrayList != null) {
                getAdapter().clear();
                getAdapter().addAll(itemArrayList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.sales_fragment_edit_uom, container, false);


        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView lv = (ListView) view.findViewById(R.id.dataFragmentListView);
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        lv.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Only the first view creation loads dataList; after that blockInitialized keeps the
        // existing or restored rows from being replaced.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(dataList);

            blockInitialized = true;
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The back button is the only click source handled.
        if (viewId == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void setEnablement(boolean enabled) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shown rows so onCreate can reload them after recreation.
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
        // The host activity must implement the listener, otherwise attaching throws.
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
     * Creates the single adapter on first use, since its constructor needs getActivity().
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) return this.adapter;
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    /**
     * busy=true shows the loading text and progress bar and hides the no-data text; false does the
     * reverse, skipping any view the layout lacks.
     */
    private void adjustEmptyView(View view, boolean busy) {
        View noDataTextView_View = view.findViewById(R.id.noDataTextView);
        if (noDataTextView_View != null) {
            noDataTextView_View.setVisibility(busy ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView_View = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView_View != null) {
            loadDataTextView_View.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar_View = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar_View != null) {
            loadDataProcessBar_View.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<SalesEditFragmentUomItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter writes item.toString() into txtUOM_ID; the lines below overwrite it and
            // the other two texts.
            View view = super.getView(position, convertView, parent);
            SalesEditFragmentUomItem item = getItem(position);

            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            txtUOM_ID.setText(item.UOM_ID);

            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            txtUOM.setText(item.UOM);

            TextView txtUOM_RATIO = (TextView) view.findViewById(R.id.txtUOM_RATIO);
            // BigDecimal.toString keeps the scale, so a ratio of 12.00 shows as "12.00" and the
            // default ONE as "1".
            txtUOM_RATIO.setText(item.UOM_RATIO.toString());
            return view;
        }

        /**
         * Copies the rows in display order into a new list that can be put in a Bundle.
         */
        public ArrayList<SalesEditFragmentUomItem> collectEpbDataList() {
            ArrayList<SalesEditFragmentUomItem> items = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                items.add(getItem(i));
            }
            return items;
        }

        public EpbDataAdapter() {
            // Row layout and the TextView id ArrayAdapter fills by default.
            super(getActivity(), R.layout.sales_fragment_eidt_uom_item, R.id.txtUOM_ID);
        }
    }


}
