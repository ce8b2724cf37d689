/*
 * Shows the lines of one bill in a list, with a back button that pops the fragment back stack.
 * newInstance hands the fragment the application object and the bill, and keeps the bill in the
 * arguments. onCreate rebuilds those fields from the activity and the arguments when the instance
 * was recreated without them, then refills the adapter from any saved state. onCreateView picks
 * the pad or phone layout, shows the line count and fills the adapter only on its first run.
 * onSaveInstanceState stores the rows and that fill-once flag so a recreated fragment shows the
 * same rows.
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
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment listing the lines of a bill.
 */
public class PickTrucknoteDetailFragment extends Fragment implements View.OnClickListener
        , AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys for the saved adapter rows and the fill-once flag.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * Set once the adapter is first filled from EpbDataList; later view creations keep the
     * adapter's rows instead of reloading them.
     */
    private boolean blockInitialized = false;

    private List<HH7_LINE> EpbDataList;
    private HH7_MAS bill;
    private EpbDataAdapter adapter;

    private EpbApplication epbApplication;

    public PickTrucknoteDetailFragment() {
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param epbApplication passing into the fragment
     * @param bill the bill whose lines are shown
     * @return A new instance of fragment PickTrucknoteDetailFragment.
     */
    public static PickTrucknoteDetailFragment newInstance(EpbApplication epbApplication,HH7_MAS bill) {
        PickTrucknoteDetailFragment fragment = new PickTrucknoteDetailFragment();
        Bundle args = new Bundle();
        // The bill goes into the arguments so a recreated instance can read it back in onCreate;
        // the fields set below live only as long as this object.
        args.putSerializable(ARG_PARAM1, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // Rows shown are the bill's own line list, so the adapter starts with the same items in
        // the same order.
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bill is null only when the system built this fragment through the empty constructor. In
        // that case the application and the bill are fetched again, and epbApplication has to be
        // set before getAdapter, which reads its pad setting.
        if (bill == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable(ARG_PARAM1);
        }
        if (savedInstanceState != null) {
            List<HH7_LINE> tempDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            // Saved rows replace whatever the adapter holds; a missing entry leaves it untouched.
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

        // The pad setting chooses between two layouts, and both have to provide the ids looked up
        // below.
        if (epbApplication.m_epbSetting.padFlg) {
            rootView = inflater.inflate(R.layout.picktrucknote_fragment_detail_pad, container, false);
        } else {
            rootView = inflater.inflate(R.layout.picktrucknote_fragment_detail, container, false);
        }
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lbl = (TextView) rootView.findViewById(R.id.lblINDEX);
        // The label shows the bill's line count; for example, a bill with 4 lines shows "4".
        lbl.setText(""+bill.m_Line_List.size());

        //data fragment
        ListView dataFragmentListView = (ListView)rootView.findViewById(R.id.dataFragmentListView);
        // Set the adapter
        dataFragmentListView.setAdapter(getAdapter());
        // The same adapter instance is reattached each time the view is rebuilt, so its rows
        // survive.
        dataFragmentListView.setOnItemClickListener(this);

        // Set the empty View
        dataFragmentListView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // The first view creation loads EpbDataList into the adapter. On later calls, including
        // after a restore where the flag came back true, the adapter keeps its rows. Either way
        // adjustEmptyView switches to the not-loading state.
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
        // collectEpbDataList copies the adapter rows into an ArrayList, which putSerializable
        // accepts, for onCreate to read back.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards a Uri to the host when attached; mListener is null before onAttach and after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface or attaching fails with a
        // RuntimeException; PickTrucknoteActivity implements it.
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
     * Builds the adapter on first use and returns the same one afterward, so rows loaded in
     * onCreate are still there in onCreateView. The item layout follows the pad setting.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        if(epbApplication.m_epbSetting.padFlg){
            adapter = new EpbDataAdapter(R.layout.picktrucknote_fragment_detail_pad_item);
            return adapter;
        }else{
            adapter = new EpbDataAdapter(R.layout.picktrucknote_fragment_detail_item);
            return adapter;
        }
    }
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter(int itemLayout) {
            // txtPLU_ID is the text view ArrayAdapter fills by default, so every item layout must
            // contain it.
            super(getActivity(), itemLayout, R.id.txtPLU_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the item layout or reuses convertView and writes the item's
            // toString into txtPLU_ID; the code below then overwrites it with sPLU_ID.
            View v = super.getView(position, convertView, parent);
            HH7_LINE item = getItem(position);
            LinearLayout Linenear = (LinearLayout)v.findViewById(R.id.linenear);
            showBackgroundColor(Linenear,item);
            ((TextView) v.findViewById(R.id.txtPLU_ID)).setText(item.sPLU_ID);
            return v;
        }

        /**
         * Copies the current rows in adapter order; an empty adapter gives an empty list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> output = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                output.add(getItem(i));
            }
            return output;
        }
    }

    private void showBackgroundColor(LinearLayout ln,HH7_LINE item){
    }

    /**
     * When loading is true, the loading text and progress bar are shown and the no-data text is
     * hidden; false does the reverse. Views missing from the current layout are skipped.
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
        // Looks the list up in the whole activity rather than this fragment's view, so the
        // fragment's view must already be attached to the activity.
        ListView dataFragmentListView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(enabled);
    }
}
