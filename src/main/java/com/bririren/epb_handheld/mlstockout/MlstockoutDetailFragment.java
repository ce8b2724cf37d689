/*
 * Shows the lines of one HH7_MAS bill in a list. newInstance puts the application, the bill and
 * its line list straight into fields. onCreateView fills the adapter from that list once, shows
 * the line count and wires the back button, which pops the back stack. Each row shows the PLU and
 * bin IDs on a background colour chosen from its unit fields. The adapter rows and the initialized
 * flag go into the saved state and are restored in onCreate, because a re-created instance has
 * none of the fields that newInstance set.
 */
package com.bririren.epb_handheld.mlstockout;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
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

public class MlstockoutDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private EpbApplication epbApplication;
    /**
     * Same list object as bill.m_Line_List, not a copy; null in an instance the framework
     * re-creates.
     */
    private List<HH7_LINE> EpbDataList;
    private HH7_MAS bill;

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EpbDataAdapter adapter;
    /**
     * Becomes true once the adapter has been filled, so later onCreateView calls keep the current
     * rows instead of reloading them from EpbDataList.
     */
    private boolean blockInitialized = false;

    /**
     * The arguments bundle stays empty and data travels only through fields; bill must be
     * non-null, since its line list is read here.
     */
    public static MlstockoutDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {

        MlstockoutDetailFragment fragment = new MlstockoutDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore path: rows come from the bundle because the bill and EpbDataList are gone after
        // re-creation.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }

            // A restored true flag makes onCreateView skip the reload from EpbDataList, which is
            // null in this instance.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mlstockout_fragment_detail, container, false);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Runs before the adapter is filled, which is why showInfo counts the bill's list
        // directly; without a bill it falls back to the rows restored in onCreate.
        showInfo(view);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First view creation copies the bill's lines in. Both branches pass false, so the no-data
        // text rather than the loading indicator is what the empty view shows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            this.adjustEmptyView(view, false);
        }else{
            this.adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * A null view makes it look the label up in the activity's hierarchy instead, which needs the
     * fragment's view already attached there.
     */
    private void showInfo(View view) {

        TextView labINDEX;
        if (view != null) {
            labINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        }else{
            labINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        // The count comes from the bill's line list, or from the restored adapter rows when the
        // fragment was re-created without a bill.
        labINDEX.setText((bill != null ? bill.m_Line_List.size() : getAdapter().getCount())+"");

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's current rows, not EpbDataList, are saved, so whatever the list showed
        // survives re-creation.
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
        // Attaching to a host that lacks the listener interface fails at once with a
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
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:  back();break;
        }
    }

    private void back(){
        // Reverses the most recent back-stack transaction of the activity's fragment manager,
        // which returns to the previous screen when this fragment was added with addToBackStack.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    }


    /**
     * Created lazily on first use. That first use must come after attach, because the adapter's
     * constructor needs getActivity() as its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            // Binding txtBARCODE as the text view means super.getView first writes item.toString()
            // there; getView then overwrites it with sPLU_ID.
            super(MlstockoutDetailFragment.this.getActivity(), R.layout.mlstockout_detail_line_item, R.id.txtBARCODE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            HH7_LINE item = getItem(position);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout ,item);

            TextView txtBARCODE = (TextView) view.findViewById(R.id.txtBARCODE);
            TextView txtBIN_ID = (TextView) view.findViewById(R.id.txtBIN_ID);
            txtBARCODE.setText(item.sPLU_ID);
            txtBIN_ID.setText(item.sBIN_ID);


            return view;
        }

        /**
         * Copies the rows into a new ArrayList so onSaveInstanceState gets a Serializable list
         * that does not depend on the adapter's internal storage.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                HH7_LINE line = getItem(i);
                epDataList.add(line);
            }
            return epDataList;
        }
    }

    /**
     * With loading false, the no-data text becomes visible and the loading text and progress bar
     * are hidden; true does the opposite. Any of the three views may be absent.
     */
    private void adjustEmptyView(View view, boolean loading) {
        View textNoDataView = view.findViewById(R.id.noDataTextView);
        if (textNoDataView != null) {
            textNoDataView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        View textLoadDataView = view.findViewById(R.id.loadDataTextView);
        if (textLoadDataView != null) {
            textLoadDataView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        View processBar = view.findViewById(R.id.loadDataProcessBar);
        if (processBar != null) {
            processBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }


    /**
     * sUOM "C" gives red whatever sUOM_ID holds; otherwise sUOM_ID "B" gives blue; any other
     * value, null included, gives green. The literal-first equals keeps nulls from throwing.
     * Example: sUOM "PCS" with sUOM_ID "B" gives blue.
     */
    private void showBackgroundColor(LinearLayout linearLayout ,HH7_LINE item){

        if("C".equals(item.sUOM)){
            linearLayout.setBackgroundColor(Color.RED);
        }else{
            if("B".equals(item.sUOM_ID)){
                linearLayout.setBackgroundColor(Color.BLUE);
            }else{
                linearLayout.setBackgroundColor(Color.GREEN);
            }
        }

    }

}
