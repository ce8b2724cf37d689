/*
 * Shows the detail lines of one bin take plan master in a list, with the master's total quantity
 * and line count above it. Tapping a line passes that line to the master's fDetail_GetDtl and then
 * pops the back stack, as the Back button does. newInstance stores the master both in the
 * arguments and directly in fields, and onCreate reads the master back from the arguments. The
 * adapter is created lazily and filled once from the master's line list. Its contents and the fill
 * flag are saved in onSaveInstanceState and restored in onCreate, and the host must implement the
 * listener or onAttach throws.
 */
package com.bririren.epb_handheld.bintakeplan;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.bririren.epb_handheld.entity.HH_BINTRANS_DTL;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BintakeplanDetailByBinFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BintakeplanDetailByBinFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;

    /**
     * Bundle keys for the saved line list and the fill flag. blockInitialized is true once the
     * adapter holds the lines, so later view rebuilds keep the adapter's contents.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private boolean blockInitialized = false;

    /**
     * Created on first use by getAdapter, so the restore in onCreate and the list in onCreateView
     * work on the same instance.
     */
    private EpbDataAdapter adapter;
    /**
     * Refers to the master's own m_Line_List, not a copy, and it is set only by newInstance.
     */
    private List<HH_BINTRANS_DTL> EpbDataList;

    private HH_BINTRANS_MAS bill;

    private OnFragmentInteractionListener mListener;

    public BintakeplanDetailByBinFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment BintakeplanDetailByBinFragment.
     */
    public static BintakeplanDetailByBinFragment newInstance(EpbApplication epbApplication,
                                                             HH_BINTRANS_MAS bintakeplan_Master) {
        BintakeplanDetailByBinFragment fragment = new BintakeplanDetailByBinFragment();
        Bundle args = new Bundle();
        // The master goes into the arguments so that onCreate can recover it when the system
        // recreates the fragment through the empty constructor, which leaves the direct field
        // assignments below unset.
        args.putSerializable("BILL", bintakeplan_Master);
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.bill = bintakeplan_Master;
        fragment.EpbDataList = bintakeplan_Master.m_Line_List;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position indexes the adapter's current contents, which may be the restored list rather
        // than the master's line list.
        HH_BINTRANS_DTL epbData = getAdapter().getItem(position);
        bill.fDetail_GetDtl(epbData);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bill is always taken from the arguments, replacing the value set by newInstance, so both
        // construction paths read the master the same way.
        bill = (HH_BINTRANS_MAS) getArguments().getSerializable("BILL");
        if (null != savedInstanceState) {
            // The saved list replaces whatever the adapter holds, and a missing entry leaves the
            // adapter untouched.
            List<HH_BINTRANS_DTL> epbDataList =
                    (List<HH_BINTRANS_DTL>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (null != epbDataList) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            // Restoring the flag as true stops onCreateView from overwriting the restored lines
            // with EpbDataList.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.bintake_fragment_detail_bybin, container, false);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
        // The header shows the master's total quantity and its line count; for example, a master
        // with 3 lines shows "3".
        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
        lblINDEX.setText(bill.m_Line_List.size() + "");

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view is shown automatically by the ListView whenever the adapter has no items.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Runs only the first time a view is built for this instance. When the view is rebuilt,
        // for example on return from the back stack, the adapter already holds the lines and is
        // left alone.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // With false, the no-data text is shown and the loading text and progress bar are
            // hidden; both branches set the same state.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The lines are copied into an ArrayList because putSerializable needs a Serializable
        // value and the adapter exposes items only one at a time.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        // mListener is set in onAttach and cleared in onDetach, so the forward only happens while
        // the fragment is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException that names the host.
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
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    /**
     * Pops the most recent back-stack transaction, returning to the fragment that opened this
     * detail view.
     */
    private void back() {
        final Activity mainActivity = getActivity();
        FragmentManager fragmentManager = mainActivity.getFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Binds each HH_BINTRANS_DTL to a bintakeplan_detail_line_item row. Passing txtSTK_ID as the
     * text view id makes ArrayAdapter write the item's toString there first, and getView then
     * overwrites it.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_BINTRANS_DTL> {

        public EpbDataAdapter() {
            super(BintakeplanDetailByBinFragment.this.getActivity(),
                    R.layout.bintakeplan_detail_line_item, R.id.txtSTK_ID);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates a new row or reuses convertView and fills txtSTK_ID, so every
            // field must be set below to clear values left from the reused row.
            View view = super.getView(position, convertView, parent);
            HH_BINTRANS_DTL epbData = getItem(position);
            LinearLayout lineLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(lineLayout, epbData);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtPLU_ID.setText(epbData.sPLU_ID);
            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            txtSTK_QTY.setText(epbData.dSTK_QTY.toString());
            txtUOM_ID.setText(epbData.sUOM_ID_NAME);

            return view;
        }

        /**
         * Copies the items in adapter order, giving a serializable snapshot for the saved state.
         */
        public ArrayList<HH_BINTRANS_DTL> collectEpbDataList() {
            ArrayList<HH_BINTRANS_DTL> list = new ArrayList<HH_BINTRANS_DTL>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    /**
     * Lazy creation needs getActivity to be non-null, so the first call must come after the
     * fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (null != adapter) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * isLoad true shows the loading text and progress bar and hides the no-data text, and false
     * does the reverse. Views that the layout lacks are skipped.
     */
    private void adjustEmptyView(View view, boolean isLoad) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (null != noDataTextView) {
            noDataTextView.setVisibility(isLoad ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (null != loadDataTextView) {
            loadDataTextView.setVisibility(isLoad ? View.VISIBLE : View.GONE);
        }

        View progressBar = view.findViewById(R.id.loadDataProcessBar);
        if (null != progressBar) {
            progressBar.setVisibility(isLoad ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean isEnable) {
        Activity mainActivity = getActivity();
        ListView detail = (ListView) mainActivity.findViewById(R.id.dataFragmentListView);
        detail.setEnabled(isEnable);
    }

    private void showBackgroundColor(LinearLayout linearLayout, HH_BINTRANS_DTL epbData) {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
