/*
 * Shows the lines of an HH7_MAS bill in a list, with header labels for the picked stock quantity
 * against the total and the picked item count against the number of lines. Tapping a row passes
 * that line to the bill's fDetail_GetDtl and pops the back stack; the Back button only pops it.
 * Row colours reflect the pick flag and whether the two quantities match. The adapter's rows and
 * the blockInitialized flag are saved with the instance state so a recreated fragment refills its
 * list without the bill's list. The host activity must implement OnFragmentInteractionListener.
 */
package com.bririren.epb_handheld.whtrnti;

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
import android.widget.CheckBox;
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
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WhTrnTiDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhTrnTiDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Set only by newInstance and not restored on recreation.
     */
    private EpbApplication epbApplication;
    private HH7_MAS bill;
    /**
     * The same list object as bill.m_Line_List; it is read only while blockInitialized is false.
     */
    private List<HH7_LINE> EpbDataList;
    /**
     * Becomes true once the adapter is first filled, so a later onCreateView, such as on return
     * from the back stack, keeps the adapter's current rows.
     */
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public WhTrnTiDetailFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment {@link WhTrnTiDetailFragment}.
     */
    public static WhTrnTiDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        // The bill is also an argument, so a restored instance has it again; bill must not be null.
        WhTrnTiDetailFragment fragment = new WhTrnTiDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row is handed to the bill before the fragment is popped, so the previous
        // screen sees the bill after that call.
        HH7_LINE OldDtl = getAdapter().getItem(position);
        bill.fDetail_GetDtl(OldDtl);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The bill field is not kept across recreation, so it is read back from the arguments
            // stored by newInstance.
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            final List<HH7_LINE> savedDataList = (List<HH7_LINE>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(null != savedDataList){
                // getAdapter builds the adapter with getActivity(), which is available here
                // because onAttach has already run.
                getAdapter().clear();
                getAdapter().addAll(savedDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whtrnti_fragment_detail, container, false);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);
        showInfo(view);

        final ListView dataFragmentListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // The first fill comes from the bill's lines; adjustEmptyView(true) makes the empty view
        // show the loading text and bar, and false shows the no-data text.
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        }else{
            adjustEmptyView(view,false);
        }
        return view;
    }
    private void showInfo(View view){
        TextView lblQTYINFO;
        TextView lblINDEX;

        // A null view makes the labels be looked up in the activity's hierarchy, which works only
        // once this fragment's view is attached.
        if(null != view) {
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        }else{
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        // For example, picked total 3 against stock total 10 shows "3/10", and 2 picked items
        // across 5 lines shows "2/5".
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSTK_QTY_TOTAL);
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL+"/"+bill.m_Line_List.size());
    }

    /**
     * Saves a snapshot of the adapter's rows as a serializable ArrayList together with the flag;
     * onCreate reads both back.
     */
    public void onSaveInstanceState(final Bundle outState) {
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
        // A host without the interface fails here, at attach time.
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
        if(v.getId() == R.id.btnBack){
            back();
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Creates the adapter lazily on the first call, and its constructor needs getActivity(), so
     * the first call must come after attach.
     */
    private EpbDataAdapter getAdapter() {
        if(null != adapter){
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * Toggles the three optional parts of the empty view: true hides the no-data text and shows
     * the loading text and bar, and false does the reverse; any part missing from the layout is
     * skipped.
     */
    private void adjustEmptyView(View parentView, boolean loadingData){
        View view;
        view = parentView.findViewById(R.id.noDataTextView);
        if(null != view){
            view.setVisibility(loadingData ? View.GONE : View.VISIBLE);
        }
        view = parentView.findViewById(R.id.loadDataTextView);
        if(null != view){
            view.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
        view = parentView.findViewById(R.id.loadDataProcessBar);
        if(null != view){
            view.setVisibility(loadingData ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enablement) {
        ((ListView) getActivity().findViewById(R.id.dataFragmentListView)).setEnabled(enablement);
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // super.getView inflates or reuses the item layout and writes the item's toString into
            // txtSTK_ID, which is overwritten below. Because views are recycled, every field and
            // the checkbox state are set again on each call.
            view = super.getView(position, convertView, parent);

            final HH7_LINE dataRow = getItem(position);
            LinearLayout lineLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(lineLayout, dataRow);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            // The checkbox only shows the pick flag; disabling it keeps taps from changing it.
            chkPICK_FLG.setEnabled(false);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtBIN_ID = (TextView) view.findViewById(R.id.txtBIN_ID);

            txtSTK_ID.setText(dataRow.sSTK_ID);
            txtNAME.setText(dataRow.sNAME);
            // Only "Y" counts as checked; any other value, including null, leaves it unchecked.
            if("Y".equals(dataRow.sPICK_FLG)){
                chkPICK_FLG.setChecked(true);
            }else {
                chkPICK_FLG.setChecked(false);
            }
            txtSTK_QTY.setText(dataRow.dSTK_QTY.toString());
            txtUOM_ID.setText(dataRow.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(dataRow.dSRC_STK_QTY.toString());
            txtBIN_ID.setText(dataRow.sBIN_ID);
            return view;
        }

        public ArrayList<HH7_LINE> collectEpbDataList(){
            final ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            // Copies the rows in the order the adapter shows them.
            for(int j=0;j<getCount();j++){
                epDataList.add(getItem(j));
            }
            return epDataList;
        }

        public EpbDataAdapter() {
            // R.id.txtSTK_ID tells ArrayAdapter which TextView in the item layout gets the default
            // text.
            super(getActivity(), R.layout.whtrnti_fragment_detail_item, R.id.txtSTK_ID);
        }
    }

    /**
     * "N" gives white. Any other flag, including null, gives yellow when the quantities compare
     * unequal and green when they compare equal. For example, flag "Y" with 5 against 8 is yellow,
     * and 8 against 8 is green.
     */
    private void showBackgroundColor(LinearLayout layout, HH7_LINE hh7_line){
        if("N".equals(hh7_line.sPICK_FLG)) {
            layout.setBackgroundColor(Color.WHITE);
        }else{
            if(hh7_line.dSTK_QTY.compareTo(hh7_line.dSRC_STK_QTY) != 0) {
                layout.setBackgroundColor(Color.YELLOW);
            }else{
                layout.setBackgroundColor(Color.GREEN);
            }
        }
    }
}
