/*
 * Shows the lines of one HH7_MAS bill as a list, with the bill's total quantity and line count,
 * and a Back button that pops the fragment back stack. The fragment must be built with newInstance
 * so the bill, its line list and the application object are set. onCreateView fills an
 * EpbDataAdapter from that list once, guarded by blockInitialized. On recreation,
 * onSaveInstanceState has stored the adapter rows and the flag, and onCreate restores them, taking
 * the bill from the arguments and the application from the activity.
 */
package com.bririren.epb_handheld.rnssj;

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

public class RnssjDetailFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * Becomes true once the adapter has been filled. Later onCreateView calls, such as after
     * returning from the back stack, then keep the adapter rows as they are.
     */
    private boolean blockInitialized = false;

    private HH7_MAS bill;

    private List<HH7_LINE> EpbDataList;

    /**
     * bill must not be null. EpbDataList is the bill's own list instance, not a copy. The bill is
     * also a Bundle argument, so a restored instance has it again.
     */
    public static RnssjDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        RnssjDetailFragment fragment = new RnssjDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        // These are plain fields and are not in the Bundle, so they are lost on recreation, and
        // onCreate rebuilds epbApplication and bill.
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    public RnssjDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The cast requires the app's Application class to be EpbApplication.
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            @SuppressWarnings("unchecked")
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState
                    .getSerializable(KEY_EP_DATA_LIST);
            // If no list was saved, the adapter stays empty.
            if (null != epDataList) {
                // getAdapter creates the adapter lazily; it uses getActivity, which is available
                // here because the fragment is already attached.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(
                    KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rnssj_fragment_detail,
                container, false);

        Button bBack = ((Button) view.findViewById(R.id.btnBack));
        bBack.setOnClickListener(this);

        TextView lblQTYINFO = ((TextView) view.findViewById(R.id.lblQTYINFO)); //總數量
        TextView lblINDEX = ((TextView) view.findViewById(R.id.lblINDEX)); //總筆數

        // dSTK_QTY_TOTAL must be non-null, or toString throws.
        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
        // The count comes from the bill's line list, not from the adapter.
        lblINDEX.setText(bill.m_Line_List.size()+"");

        ListView listView = (ListView) view
                .findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The ListView shows this empty view whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // On a restored instance the flag is true and EpbDataList is null, since newInstance did
        // not run. The else branch therefore avoids addAll on a null list.
        if (false == blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // false shows noDataTextView and hides the loading text and progress bar. The user
            // sees them only when the empty view is showing.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // collectEpbDataList returns a new ArrayList, which fits putSerializable.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter()
                .collectEpbDataList());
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
        // The host must implement the listener, or attaching fails with a RuntimeException.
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
                this.back();
                break;
        }
    }

    private void back() {
        // Returns to the previous screen only if the transaction that showed this fragment was
        // added to the back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // ArrayAdapter binds each row's txtSTK_ID to item.toString(); getView overwrites that
            // text.
            super(RnssjDetailFragment.this.getActivity(),
                    R.layout.rnssj_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // super.getView inflates rnssj_detail_line_item or reuses the recycled view, so the
            // lookups below run on either kind.
            View rowView = super.getView(pos, view, parent);
            HH7_LINE item = getItem(pos);
            LinearLayout linen = (LinearLayout) rowView.findViewById(R.id.linenear);
            RnssjDetailFragment.this.showBackgroundColor(linen, item );

            TextView txtSTK_ID = (TextView) rowView.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) rowView.findViewById(R.id.txtNAME);
            TextView txtUOM_QTY = (TextView) rowView.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView) rowView.findViewById(R.id.txtUOM);

            txtSTK_ID.setText(item.sSTK_ID);
            txtNAME.setText(item.sNAME);
            // dUOM_QTY must be non-null for toString.
            txtUOM_QTY.setText(item.dUOM_QTY.toString());
            txtUOM.setText(item.sUOM);

            return rowView;
        }

        /**
         * Copies the rows in adapter order, so the saved state matches what is displayed,
         * including rows restored in onCreate.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> list = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View photoTextView, int pos,
                            long id) {

    }

    private void showBackgroundColor(LinearLayout linear,HH7_LINE line){
    }

    /**
     * The first call must come while the fragment is attached, because the adapter constructor
     * calls getActivity.
     */
    private EpbDataAdapter getAdapter() {
        if (null != this.adapter) {
            return this.adapter;
        }
        return this.adapter = new EpbDataAdapter();
    }

    /**
     * isLoading true shows the loading text and progress bar and hides the no-data text; false
     * does the reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(View view, boolean isLoading) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (null != noDataTextView) {
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (null != loadDataTextView) {
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE
                    : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (null != loadDataProcessBar) {
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE
                    : View.GONE);
        }
    }

    private void setEnablement(boolean isEnabledFlag) {
        ListView listView = (ListView) getActivity().findViewById(
                R.id.dataFragmentListView);
        listView.setEnabled(isEnabledFlag);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
