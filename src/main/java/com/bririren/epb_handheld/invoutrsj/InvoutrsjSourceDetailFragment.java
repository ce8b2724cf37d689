/*
 * Shows the lines of one bill together with its quantity total and line count, plus a back button
 * that pops the fragment back stack. newInstance stores the bill both in fields and in the
 * arguments bundle and runs fCalulate on it. onCreate reloads the bill from the arguments, and
 * onCreateView fills the header labels and, on first creation, the adapter from the bill's line
 * list. The adapter's rows and the blockInitialized flag are saved in onSaveInstanceState and
 * restored in onCreate, so a re-created fragment shows the same rows.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.Activity;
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

public class InvoutrsjSourceDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";


    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * The bill's own line list, shared rather than copied; set only by newInstance, so it is null
     * in a fragment re-created by the system.
     */
    private ArrayList<HH7_LINE> EpbDataList;
    /**
     * Reset in onCreate from the arguments bundle; showInfo reads its total and line count.
     */
    private HH7_MAS bill;

    private String mParam1;
    private String mParam2;

    /**
     * Saved and restored so onCreateView skips addAll on re-creation, when EpbDataList is null,
     * and keeps the restored rows.
     */
    private boolean blockInitialized = false;

    private OnFragmentInteractionListener mListener;

    public InvoutrsjSourceDetailFragment() {
        // Required empty public constructor
    }


    /**
     * The bill also goes in the arguments bundle, so a re-created fragment has it. bill must be
     * non-null. fCalulate runs here, before showInfo reads dSTK_QTY_TOTAL.
     */
    public static InvoutrsjSourceDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        InvoutrsjSourceDetailFragment fragment = new InvoutrsjSourceDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("BILL", bill);
        fragment.setArguments(arguments);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = fragment.bill.m_Line_List;
        fragment.bill.m_Line_List = fragment.bill.m_Line_List;
        fragment.bill.fCalulate();
        return fragment;
    }


    /**
     * rootView1 is passed while the view is being built, before it is in the activity's tree; null
     * means the labels are looked up in the activity instead. Example: a bill with three lines
     * sets lblINDEX to "3", and the total is shown as its string form.
     */
    private void showInfo(View rootView1) {
        TextView lblQTYINFO;
        TextView lblINDEX;

        if (rootView1 != null) {
            lblQTYINFO = (TextView) rootView1.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView1.findViewById(R.id.lblINDEX);
        } else {
            Activity activity = this.getActivity();
            lblQTYINFO = (TextView) activity.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) activity.findViewById(R.id.lblINDEX);
        }

        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL + "");
        lblINDEX.setText(bill.m_Line_List.size() + "");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation so bill is set even in a fragment re-created by the system, where
        // newInstance never ran.
        bill = (HH7_MAS) getArguments().getSerializable("BILL");
        if (savedInstanceState != null) {
            // This is the ArrayList written by onSaveInstanceState; getAdapter builds the adapter
            // here, before any view exists.
            List<HH7_LINE> list = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (list != null) {
                getAdapter().clear();
                getAdapter().addAll(list);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invoutrsj_fragment_source_detail, container, false);


        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // rootView is passed because the new view is not yet attached to the activity, so
        // activity.findViewById would not find these labels.
        showInfo(rootView);

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));
        // First creation copies the bill's lines into the adapter; both branches put the empty
        // view in its no-data state.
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
        // Rows are copied into a new ArrayList so the bundle gets a Serializable list in adapter
        // order.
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
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time with a RuntimeException.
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
        if (v.getId() == R.id.btnBack) {
            back();
        }
    }

    private void back() {
        Activity activity = this.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.popBackStack();
    }


    /**
     * Built on first use and then reused, so onCreate, onCreateView and onSaveInstanceState act on
     * the same rows; the first call needs getActivity to return an activity.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }

    private void adjustEmptyView(View view, boolean loading) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
        Activity activity = this.getActivity();

        ListView listView = (ListView) activity.findViewById(R.id.dataFragmentListView);
        if (listView == null) {
            return;
        }
        listView.setEnabled(enable);
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // ArrayAdapter writes each line's toString into txtSTK_ID; getView then overwrites it
            // with sSTK_ID.
            super(getActivity(), R.layout.invoutrsj_fragment_source_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            HH7_LINE epbData = getItem(position);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, epbData);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            // Both quantities are objects shown through toString, so each line needs non-null
            // dSTK_QTY and dSRC_STK_QTY.
            txtSTK_QTY.setText(epbData.dSTK_QTY.toString());
            txtUOM_ID.setText(epbData.sUOM_ID);
            txtSRC_STK_QTY.setText(epbData.dSRC_STK_QTY.toString());

            return view;
        }

        private void showBackgroundColor(LinearLayout linenear, HH7_LINE epbData) {
        }

        /**
         * Reads through getItem so the saved list matches the adapter's contents in display order.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
