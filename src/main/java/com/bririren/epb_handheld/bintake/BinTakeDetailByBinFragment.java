/*
 * Lists the detail lines of a bin-take bill; tapping one hands that line to the bill and returns
 * to the previous screen. newInstance passes in the bill and uses its m_Line_List as the list to
 * show. onCreateView fills the adapter from that list once and shows the bill's total quantity and
 * line count. The adapter's rows and a fill-once flag are saved in onSaveInstanceState and
 * restored in onCreate, so a recreated view keeps the saved rows. The bill is held only in a
 * field, so after the system recreates the fragment it is null, and the header and the item click
 * skip it.
 */
package com.bririren.epb_handheld.bintake;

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
import com.bririren.epb_handheld.entity.HH_BINTRANS_DTL;
import com.bririren.epb_handheld.entity.HH_BINTRANS_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class BinTakeDetailByBinFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST     = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED= "blockInitialized";
    private EpbApplication epbApplication;
    private HH_BINTRANS_MAS bill;
    private EpbDataAdapter adapter;
    /**
     * True once the adapter has been filled from EpbDataList. It is saved with the state, so a
     * restored fragment keeps its restored rows.
     */
    private boolean blockInitialized = false;
    /**
     * The very list object held in the bill's m_Line_List, not a copy.
     */
    private List<HH_BINTRANS_DTL> EpbDataList;
    private String mParam1;
    private String mParam2;


    private OnFragmentInteractionListener mListener;

    public BinTakeDetailByBinFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle stays empty; the application and bill live only in fields. bill must be
     * non-null here, because its m_Line_List is read at once.
     */
    public static BinTakeDetailByBinFragment newInstance(final EpbApplication epbApplication, final HH_BINTRANS_MAS bill) {
        BinTakeDetailByBinFragment fragment = new BinTakeDetailByBinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill           = bill;
        fragment.EpbDataList    = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // The tapped row is handed to the bill through fDetail_GetDtl. The screen then closes,
        // even when bill is null and nothing was handed over.
        final HH_BINTRANS_DTL epbData = getAdapter().getItem(position);
        if (bill != null)
            bill.fDetail_GetDtl(epbData);
        back();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null){
            // The unchecked cast relies on onSaveInstanceState having stored an ArrayList of
            // HH_BINTRANS_DTL under this key.
            final List<HH_BINTRANS_DTL> epDataList = (List<HH_BINTRANS_DTL>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList!=null){
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.bintake_fragment_detail_bybin, container, false);
        final Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        final TextView lblQTYINFO=(TextView)view.findViewById(R.id.lblQTYINFO);
        final TextView lblINDEX=(TextView)view.findViewById(R.id.lblINDEX);

        // Without a bill, the two labels keep whatever text the layout gives them.
        if (bill != null) {
            lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
            lblINDEX.setText(""+bill.m_Line_List.size());
        }

        final ListView listView =(ListView)view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // Fills the adapter only on the first view. After a restore the flag is true, so the null
        // EpbDataList is not read.
        if (!blockInitialized){
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;
            adjustEmptyView(view,false);
        }else{
            adjustEmptyView(view,false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh ArrayList of the adapter's rows so they survive recreation.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails with a RuntimeException.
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
        if (view.getId()==R.id.btnBack){
            back();
        }
    }

    private void back()
    {
        // Returns to the previous screen on the activity's back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    public static interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * The text-view id given to ArrayAdapter is txtSTK_ID. The base getView writes each item's
     * toString there, and getView below overwrites it with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_BINTRANS_DTL> {
        public EpbDataAdapter() {
            super(BinTakeDetailByBinFragment.this.getActivity()
                    , R.layout.bintake_detail_line_item_bybin, R.id.txtSTK_ID);

        }
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View itemView = super.getView(position, convertView, parent);
            final HH_BINTRANS_DTL epbData = getItem(position);
            final LinearLayout lnMain = (LinearLayout)itemView.findViewById(R.id.linenear);
            showBackgroundColor(lnMain,epbData);
            final TextView txtPLU_ID    = (TextView)itemView.findViewById(R.id.txtPLU_ID);
            final TextView txtSTK_ID    = (TextView)itemView.findViewById(R.id.txtSTK_ID);
            final TextView txtNAME      = (TextView)itemView.findViewById(R.id.txtNAME);
            final TextView txtBATCH_ID1 = (TextView)itemView.findViewById(R.id.txtBATCH_ID1);
            final TextView txtBATCH_ID2 = (TextView)itemView.findViewById(R.id.txtBATCH_ID2);
            final TextView txtSTK_QTY   = (TextView)itemView.findViewById(R.id.txtSTK_QTY);
            final TextView txtUOM_ID    = (TextView)itemView.findViewById(R.id.txtUOM_ID);
            txtPLU_ID.setText           (epbData.sPLU_ID);
            txtSTK_ID.setText           (epbData.sSTK_ID);
            txtNAME.setText             (epbData.sNAME);
            txtBATCH_ID1.setText        (epbData.sBATCH_ID1);
            txtBATCH_ID2.setText        (epbData.sBATCH_ID2);
            // dSTK_QTY must be non-null, or toString throws while the row is drawn.
            txtSTK_QTY.setText          (epbData.dSTK_QTY.toString());
            txtUOM_ID.setText           (epbData.sUOM_ID_NAME);
            return itemView;
        }

        /**
         * Copies the current rows in adapter order for saving into the Bundle.
         */
        public ArrayList<HH_BINTRANS_DTL> collectEpbDataList(){
            final ArrayList<HH_BINTRANS_DTL> EpbDataList = new ArrayList<HH_BINTRANS_DTL>();
            for (int i=0;i<getCount();i++){
                final HH_BINTRANS_DTL epbData = getItem(i);
                EpbDataList.add(epbData);
            }
            return EpbDataList;
        }
    }
    private void showBackgroundColor(LinearLayout lnMain, HH_BINTRANS_DTL epbData)
    {
    }

    /**
     * Creates the adapter on first use and returns the same instance afterwards, so onCreate's
     * restored rows reach the ListView.
     */
    private EpbDataAdapter getAdapter(){
        if (adapter!=null){
            return adapter;
        }
        return adapter = new EpbDataAdapter();
    }
    /**
     * When started is true, the loading text and progress bar show and the no-data text hides;
     * false does the reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(final View view,final boolean started){
        final View textView = view.findViewById(R.id.noDataTextView);
        if (textView!=null){
            textView.setVisibility(started?View.GONE:View.VISIBLE);
        }
        final View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView!=null){
            loadDataTextView.setVisibility(started?View.VISIBLE:View.GONE);
        }
        final View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar!=null){
            loadDataProcessBar.setVisibility(started?View.VISIBLE:View.GONE);
        }
    }
    /**
     * Looks up the list through the Activity's view hierarchy, so the fragment's layout must be
     * attached when this is called.
     */
    private void setEnablement(final boolean enablement){
        ((ListView)getActivity().findViewById(R.id.dataFragmentListView)).setEnabled(enablement);
    }
}
