/*
 * Lists the lines of one bin replacement bill and lets the user pick one. newInstance puts the
 * bill and its line list straight into fields. onCreateView fills the adapter from that list once,
 * guarded by blockInitialized, and onSaveInstanceState and onCreate carry the adapter contents and
 * that flag through a recreation. Tapping a row hands the line to the bill's fDetail_GetDtl and
 * pops the back stack, and the back button pops it too. The host must implement the listener
 * interface, or attaching throws.
 */
package com.bririren.epb_handheld.binreplacement;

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

import java.util.ArrayList;
import java.util.List;

public class BinReplacementDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Becomes true once the adapter has been filled from EpbDataList. It is saved and restored so
     * a later view does not reload or reset the rows.
     */
    private boolean blockInitialized = false;
    private EpbDataAdapter adapter;

    private OnFragmentInteractionListener mListener;
    /**
     * These three fields are not in the arguments bundle, so only newInstance sets them.
     */
    private List<HH_BINREPLACEMENT_LINE> EpbDataList;
    private HH_BINREPLACMENT_MAS bill;
    private EpbApplication epbApplication;


    /**
     * Creates a new instance of this fragment showing the lines of the given bill.
     *
     * @param epbApplication the application instance.
     * @param bill the bin replacement bill whose lines are listed.
     * @return A new instance of fragment BinReplacementDetailFragment.
     */
    public static BinReplacementDetailFragment newInstance(EpbApplication epbApplication, HH_BINREPLACMENT_MAS bill) {
        BinReplacementDetailFragment fragment = new BinReplacementDetailFragment();
        Bundle args = new Bundle();
        // The bundle stays empty, so the fragment's state reaches it only through the fields set
        // below.
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // This is the bill's own list, so showInfo's count and the first adapter fill both come
        // from what the bill holds.
        fragment.EpbDataList  = bill.m_Line_List;
        return fragment;
    }

    public BinReplacementDetailFragment() {
        // Required empty public constructor
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HH_BINREPLACEMENT_LINE line = getAdapter().getItem(position);
        // After a restore without newInstance the bill is null, so a tap only navigates back.
        if (bill != null)
            bill.fDetail_GetDtl(line);
        back();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            // The unchecked cast relies on onSaveInstanceState having stored the ArrayList built
            // by collectEpbDataList.
            List<HH_BINREPLACEMENT_LINE> dataList = (List<HH_BINREPLACEMENT_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (dataList != null){
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        view = inflater.inflate(R.layout.binreplacement_fragment_detail, container, false);
        Button backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        showInfo(view);


        ListView listView = view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view the rows are loaded from the bill's list and the loading indicators
        // are shown. On later views, such as after a restore, the adapter already holds the rows
        // and the no-data text is shown instead.
        if (!blockInitialized){
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    /**
     * A null view makes the lookup go through the activity, so that path works only once the
     * layout is attached.
     */
    private void showInfo(View view) {
        TextView lblINDEX;

        if(view != null)
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
        else
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

        // The bill's line count wins when a bill is present; otherwise the adapter's count is
        // used. A bill with 3 lines shows "3", and appending "" turns the int into text.
        lblINDEX.setText((bill != null ? bill.m_Line_List.size() : getAdapter().getCount()) + "");



    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fresh ArrayList copy of the rows is stored because ArrayList is Serializable, so every
        // line object must be serializable too for the bundle to be written.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        // Forwards only while attached, since onDetach clears the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Cleared so no callback reaches an activity this fragment has left.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back(){
        // Pops the newest entry on the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Rows use the detail line layout. Every field is written from the line at that position, so a
     * recycled row never keeps old text.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_BINREPLACEMENT_LINE> {

        public EpbDataAdapter() {
            // The text view id tells ArrayAdapter where to put each item's toString; getView then
            // overwrites that view with sSTK_ID.
            super(getActivity(), R.layout.binreplacement_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the row or reuses convertView, and fills txtSTK_ID by
            // default.
            View view = super.getView(position, convertView, parent);

            HH_BINREPLACEMENT_LINE epbData = getItem(position);
            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtBIN_ID_FROM = (TextView) view.findViewById(R.id.txtBIN_ID_FROM);
            TextView txtBIN_ID_TO = (TextView) view.findViewById(R.id.txtBIN_ID_TO);
            TextView txtBATCH_ID1 = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtCAT1_NAME = (TextView) view.findViewById(R.id.txtCAT1_NAME);
            TextView txtWARRANTY_DURATION = (TextView) view.findViewById(R.id.txtWARRANTY_DURATION);
            TextView txtORI_IN_DATE = (TextView) view.findViewById(R.id.txtORI_IN_DATE);


            txtPLU_ID.setText(epbData.sPLU_ID);
            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            // The quantities are objects shown through toString, so they must be non-null here.
            txtSTK_QTY.setText(epbData.dSTK_QTY.toString());
            txtUOM_ID.setText(epbData.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(epbData.dSRC_STK_QTY.toString());
            txtBIN_ID_FROM.setText(epbData.sBIN_ID_FROM);
            txtBIN_ID_TO.setText(epbData.sBIN_ID_TO);
            txtBATCH_ID1.setText(epbData.sBATCH_ID1);
            txtCAT1_NAME.setText(epbData.sCAT1_NAME);
            txtWARRANTY_DURATION.setText(epbData.sWARRANTY_DURATION);
            txtORI_IN_DATE.setText(epbData.sORI_IN_DATE);

            return view;
        }

        /**
         * Copies the rows in adapter order into a new list, so the saved state does not share the
         * adapter's storage.
         */
        public ArrayList<HH_BINREPLACEMENT_LINE> collectEpbDataList(){
            ArrayList<HH_BINREPLACEMENT_LINE> dataList = new ArrayList<>();
            for (int i = 0; i < getCount(); i ++){
                dataList.add(getItem(i));
            }
            return dataList;
        }
    }

    /**
     * Created lazily on first use. Its constructor calls getActivity, so the first call must come
     * while the fragment is attached.
     */
    private EpbDataAdapter getAdapter(){
        if (adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * isLoading true hides the no-data text and shows the loading text and progress bar; false
     * does the reverse. Any id missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean isLoading) {
        View emptyView = view.findViewById(R.id.noDataTextView);
        if (emptyView != null) emptyView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        emptyView = view.findViewById(R.id.loadDataTextView);
        if (emptyView != null) emptyView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        emptyView = view.findViewById(R.id.loadDataProcessBar);
        if (emptyView != null) emptyView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void setEnablement(boolean enableOption){
        // The lookup goes through the activity, so it finds the list only while this fragment's
        // view is attached.
        ListView listView = getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enableOption);
    }

    private void showBackgroundColor(LinearLayout linenear, HH_BINREPLACEMENT_LINE epbData) {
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
