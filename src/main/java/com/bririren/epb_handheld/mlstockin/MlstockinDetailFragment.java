/*
 * Shows a read-only list of stock-in lines, each row giving a bin ID and a barcode, with a count
 * label above it and a back button that pops the fragment back stack. The caller passes the list
 * and the application object straight into fields through newInstance. After the system recreates
 * the fragment, onCreate restores the list from saved state. onCreateView binds the lazily built
 * adapter to the ListView and fills it only on the first pass, and onSaveInstanceState copies the
 * adapter's rows back into the bundle so both paths see the same rows. The host activity must
 * implement OnFragmentInteractionListener, or attaching fails.
 */
package com.bririren.epb_handheld.mlstockin;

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
import com.bririren.epb_handheld.palletpack.PALLETLINE;

import java.util.ArrayList;
import java.util.List;

public class MlstockinDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Bundle keys that onSaveInstanceState writes the rows and the fill flag under and onCreate
     * reads them back from, so the two must stay in step.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * True once the adapter has been filled, so a later onCreateView, for example when the
     * fragment comes back from the back stack, does not clear and refill it.
     */
    private boolean blockInitialized = false;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    private List<StockinItem> epbDataList;

    private OnFragmentInteractionListener mListener;

    public MlstockinDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into fields, not into the arguments bundle, which stays empty. After the
     * system recreates the fragment, the list comes only from the saved state read in onCreate.
     */
    public static MlstockinDetailFragment newInstance(EpbApplication epbApplication, List<StockinItem> epbDataList) {
        MlstockinDetailFragment fragment = new MlstockinDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.epbDataList = epbDataList;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            List<StockinItem> epDataList = (List<StockinItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                epbDataList = epDataList;
                // getAdapter builds the adapter with getActivity(), which is available here
                // because onCreate runs after onAttach.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // Restoring the flag as true keeps onCreateView from clearing the rows just added.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mlstockin_fragment_detail, container, false);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        // The count is taken from epbDataList, not the adapter; after a restore both hold the same
        // rows.
        lblINDEX.setText(""+epbDataList.size());
        ListView dataFragmentListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);

        // The list shows this view instead of rows only while the adapter is empty.
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Only the first creation copies the caller's list into the adapter. Both branches pass
        // false, so the no-data text is shown and the loading text and progress bar stay hidden.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(epbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fresh ArrayList of the adapter's current rows is stored because putSerializable needs
        // a Serializable value and the field is typed only as List.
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
        // Attaching to a host that does not implement the listener fails at once with a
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack :
                back();
                break;
            default:
                break;
        }
    }

    private void back() {
        // Pops the top back-stack entry, which returns to whichever fragment opened this one.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
    }

    private void showBackgroundColor(LinearLayout view, PALLETLINE item) {
    }

    /**
     * Created on first use and reused afterwards. The first call must come while the fragment is
     * attached, because the constructor passes getActivity() as the context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<StockinItem> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates mlstockin_detail_line_item and writes the item's
            // toString() into txtBIN_ID. The lines below then overwrite that with sBIN_ID and set
            // sBARCODE, so toString never reaches the screen.
            View view = super.getView(position, convertView, parent);

            StockinItem item = getItem(position);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            TextView txtBIN_ID = (TextView) view.findViewById(R.id.txtBIN_ID);
            TextView txtBARCODE = (TextView) view.findViewById(R.id.txtBARCODE);

            txtBIN_ID.setText(item.sBIN_ID);
            txtBARCODE.setText(item.sBARCODE);

            return view;
        }

        /**
         * Walks positions 0 to getCount()-1, so an empty adapter yields an empty list rather than
         * null.
         */
        public ArrayList<StockinItem> collectEpbDataList() {
            ArrayList<StockinItem> epbDataList = new ArrayList<StockinItem>();
            for (int i = 0, n = getCount(); i < n; i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }

        public EpbDataAdapter() {
            super(getActivity(), R.layout.mlstockin_detail_line_item, R.id.txtBIN_ID);
        }
    }

    /**
     * showLoading true shows the loading text and progress bar and hides the no-data text; false
     * does the reverse. Any of the three views missing from the layout is skipped.
     */
    private void adjustEmptyView(View rootView, boolean showLoading) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            final int visibility = showLoading ? View.GONE : View.VISIBLE;
            noDataTextView.setVisibility(visibility);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            final int visibility = showLoading ? View.VISIBLE : View.GONE;
            loadDataTextView.setVisibility(visibility);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            final int visibility = showLoading ? View.VISIBLE : View.GONE;
            loadDataProcessBar.setVisibility(visibility);
        }
    }
    /**
     * Looks the list up through the activity's view tree, so it finds it only after this
     * fragment's view has been attached there.
     */
    private void setEnablement(boolean enabled) {
        final ListView dataFragmentListView =
                (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(enabled);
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
