/*
 * Shows the lines of one HH7_MAS bill as a read-only list, with the bill's stock quantity total
 * and its line count above the list. newInstance hands over the application and bill through
 * fields only. onCreateView fills the labels from the bill and, once, fills the adapter from the
 * bill's line list. onSaveInstanceState stores the adapter items, the fill flag and both label
 * texts, and onCreate restores them into the same lazily created adapter. A recreated instance
 * therefore works from saved state alone, because its bill and list fields stay unset. The back
 * button pops the activity's fragment back stack.
 */
package com.bririren.epb_handheld.grnosrcsj;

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
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link GrnosrcsjDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link GrnosrcsjDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GrnosrcsjDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    // keys for the saved instance state
    private static final String KEY_EP_DATA_LIST       = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED  = "blockInitialized";
    private static final String KEY_QTY_INFO           = "qtyInfo";
    private static final String KEY_INDEX_INFO         = "indexInfo";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Set once the adapter has been filled from EpbDataList. It is saved and restored so a
     * recreated view does not refill from a list that the restored instance never received.
     */
    private boolean blockInitialized = false;

    /**
     * Refers to the same list object as bill.m_Line_List; no copy is made.
     */
    private List<HH7_LINE>EpbDataList;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter; //adapter of list
    private HH7_MAS bill;
    /**
     * The label texts are kept as strings so they can be shown again after recreation, when bill
     * is null.
     */
    private String qtyInfo;
    private String indexInfo;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment GrnosrcsjDetailFragment.
     */
    public static GrnosrcsjDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        GrnosrcsjDetailFragment fragment = new GrnosrcsjDetailFragment();
        Bundle args = new Bundle();
        // The bundle stays empty; the application and bill live only in fields, so the framework
        // cannot restore them.
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    public GrnosrcsjDetailFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            // The saved value is the ArrayList built by collectEpbDataList, which makes this cast
            // hold.
            List<HH7_LINE> epDataList = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null){
                // onAttach runs before onCreate, so getActivity is available here for the
                // adapter's constructor. Clearing first keeps the restored items from being added
                // twice.
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            qtyInfo = savedInstanceState.getString(KEY_QTY_INFO);
            indexInfo = savedInstanceState.getString(KEY_INDEX_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grnosrcsj_fragment_detail, container, false);

        Button btnBack = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView lblQtyInfo  = (TextView)v.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX  = (TextView)v.findViewById(R.id.lblINDEX);
        if (bill != null) {
            // Recomputed on every view creation while bill is set. For a bill with 3 lines, the
            // index label reads "3" and the quantity label shows the bill's stored total, not a
            // sum computed here.
            qtyInfo = bill.dSTK_QTY_TOTAL.toString();
            indexInfo = bill.m_Line_List.size()+"";
        }
        lblQtyInfo.setText(qtyInfo);
        lblINDEX.setText(indexInfo);

        ListView lv = (ListView)v.findViewById(R.id.dataFragmentListView);
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        lv.setEmptyView(v.findViewById(R.id.dataFragmentListEmptyView));

        //fill the list when the fragment is initialized
        if (!blockInitialized) {
            getAdapter().clear();//make sure it's empty
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches pass false, so the empty view shows the no-data text and hides the
            // loading hint and progress bar.
            adjustEmptyView(v, false);
        }else
            adjustEmptyView(v, false);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current items rather than EpbDataList, so what is restored is
        // exactly what was displayed.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putString(KEY_QTY_INFO, qtyInfo);
        outState.putString(KEY_INDEX_INFO, indexInfo);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity without this interface makes attaching fail with a RuntimeException.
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
    public void onClick(View view){
        switch(view.getId()){
            case R.id.btnBack:{
                back();
                break;
            }
        }
    }

    private void back(){
        // This pops the top entry of the activity's back stack; it returns to an earlier fragment
        // only if the transaction that showed this one was added to the back stack.
        getActivity().getFragmentManager().popBackStack();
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * enable or disable the list
     */
    private void setEnablement(boolean enabled){
        // Looks the list up through the activity's view tree, so it only finds it while this
        // fragment's view is attached.
        ListView lv = ((ListView)this.getActivity().findViewById(R.id.dataFragmentListView));
        lv.setEnabled(enabled);
    }

    private EpbDataAdapter getAdapter(){
        // The adapter is created once and reused, so onCreate and onCreateView fill the same
        // instance.
        if (this.adapter != null) return  this.adapter;
        this.adapter = new EpbDataAdapter();
        return this.adapter;
    }

    /**
     * implement EpbDataAdapter
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        /**
         * create dataAdapter
         */
        public EpbDataAdapter() {
            // The base class writes each item's toString into txtSTK_ID, and getView then
            // overwrites that text with sSTK_ID.
            super(GrnosrcsjDetailFragment.this.getActivity(), R.layout.grnosrcsj_detail_line_item, R.id.txtSTK_ID);
        }

        /**
         * bind the data for each row
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            HH7_LINE epbData =  this.getItem(position);
            LinearLayout linenear = (LinearLayout)v.findViewById(R.id.linenear);
            showBackgroundColor(linenear, epbData);

            TextView txtSTK_ID = (TextView)v.findViewById(R.id.txtSTK_ID);
            TextView txtNAME   = (TextView)v.findViewById(R.id.txtNAME);
            TextView txtQty  = (TextView)v.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM  = (TextView)v.findViewById(R.id.txtUOM);

            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            txtQty.setText(epbData.dUOM_QTY.toString());
            txtUOM.setText(epbData.sUOM);

            return v;
        }

        /**
         * collect the items of the adapter into a list
         */
        public ArrayList<HH7_LINE> collectEpbDataList(){
            ArrayList<HH7_LINE> result = new ArrayList<HH7_LINE>();
            // The count is read once, and getItem is called for each position from 0 to count
            // minus 1.
            int count = this.getCount();
            for (int i = 0; i < count; i ++)
                result.add(this.getItem(i));
            return result;
        }
    }

    private void showBackgroundColor(LinearLayout linenear, HH7_LINE epbData){
    }

    private void adjustEmptyView(View v, boolean searchInProgress) {
        // hide or show the text view
        View noDataTv = v.findViewById(R.id.noDataTextView);
        // With searchInProgress false, the no-data text is visible and the loading hint and
        // progress bar are gone; true reverses all three. The null checks let a layout leave out
        // any of these views.
        if (noDataTv != null) noDataTv.setVisibility(searchInProgress? View.GONE: View.VISIBLE);

        // hide or show the loading hint
        View loadDataTv = v.findViewById(R.id.loadDataTextView);
        if (loadDataTv != null) loadDataTv.setVisibility(searchInProgress? View.VISIBLE: View.GONE);

        // hide or show the process bar
        View pb = v.findViewById(R.id.loadDataProcessBar);
        if (pb != null) pb.setVisibility(searchInProgress? View.VISIBLE: View.GONE);
    }
}
