/*
 * Lists the lines of a pick-pack bill (HH7_MAS), showing stock id, attributes, name, unit, and
 * picked and source quantities. Each row is green when the two quantities compare equal and yellow
 * otherwise. A header shows the bill's picked/source totals and its line count. Tapping a row
 * hands that line to the bill's fDetail_GetDtl and pops back, while the back button only pops. The
 * bill travels in the arguments bundle. The rows go from newInstance to EpbDataList and then into
 * the adapter on the first onCreateView, and saved state carries the adapter rows and
 * blockInitialized across recreation.
 */
package com.bririren.epb_handheld.pickpack;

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
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class PickPackDetailFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Source of the header totals and receiver of the tapped line; onCreate reloads it from the
     * arguments.
     */
    private HH7_MAS bill;
    private EpbApplication epbApplication;

    private CommonInterface m_CommonInterface;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * The same list object as bill.m_Line_List at newInstance. It is read only to fill the adapter
     * on the first onCreateView.
     */
    private List<HH7_LINE> EpbDataList;
    private EpbDataAdapter adapter;

    /**
     * True once the adapter holds the rows. It is saved and restored so that a recreated fragment
     * keeps its restored rows instead of refilling.
     */
    private boolean blockInitialized = false;

    public PickPackDetailFragment() {
        // Required empty public constructor
    }

    /**
     * bill must not be null, because its line list is read right away. The bill goes in the
     * arguments bundle, so it comes back, with the application, when the system rebuilds the
     * fragment.
     */
    public static PickPackDetailFragment newInstance(String sAPP_CODE
            , String sHH_TYPE, CommonInterface m_CommonInterface
            ,EpbApplication epbApplication
            ,HH7_MAS bill) {
        PickPackDetailFragment fragment = new PickPackDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = fragment.bill.m_Line_List;
        fragment.m_CommonInterface = m_CommonInterface;
        return fragment;
    }

    @Override // Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always takes the application from the activity, replacing the one given to newInstance.
        // This must precede getAdapter, which reads padFlg.
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Reads the bill back from the arguments, so that showInfo and onItemClick still have a
        // bill after the system rebuilds the fragment.
        bill = (HH7_MAS) getArguments().getSerializable("BILL");
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            List<HH7_LINE> epbDataList =
                    (List<HH7_LINE>) savedInstanceState
                            .getSerializable(KEY_EP_DATA_LIST);
            // A missing saved list leaves the adapter empty, but the flag is still restored.
            if (epbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override // Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // padFlg selects the tablet layout. Both layouts need btnBack, the two header labels and
        // the list views, because none of them is null-checked.
        if(epbApplication.m_epbSetting.padFlg){
            view = inflater.inflate(R.layout.pickpack_fragment_detail_pad,
                    container, false);
        }else {
            view = inflater.inflate(R.layout.pickpack_fragment_detail,
                    container, false);
        }

        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        /** Set up information on screen */
        showInfo(view);

        ListView listView = ((ListView) view.findViewById(R.id.dataFragmentListView));
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First creation copies the bill's lines in and shows the loading text and bar. A restored
        // fragment already has its rows from onCreate and shows the no-data text instead. Either
        // way, these appear only while the list is empty.
        if (!blockInitialized) {
            /* initialize block data */
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        }else{
            adjustEmptyView(view,false);
        }//if (!blockInitialized)

        return view;
    }

    /**
     * With a view it looks up the header labels inside that view; with null it searches the
     * activity's views. The labels must exist, and bill must be non-null.
     */
    private void showInfo(View v) {
        TextView txtSRC_STK_QTY;
        TextView txtLINE_NUM;
        if (v != null) {
            txtSRC_STK_QTY = (TextView) v.findViewById(R.id.lblQTYINFO);
            txtLINE_NUM = (TextView) v.findViewById(R.id.lblINDEX);
        } else {
            txtSRC_STK_QTY = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            txtLINE_NUM = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }

        // For example, a picked total of 3 and a source total of 10 show "3/10", and a bill with 4
        // lines shows "4".
        txtSRC_STK_QTY.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSRC_STK_QTY_TOTAL);
        txtLINE_NUM.setText(bill.m_Line_List.size()+"");
    }

    @Override // Fragment
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves a new ArrayList copy of the adapter rows, so HH7_LINE must be serializable for the
        // save to work.
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST
                , getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards uri to the host while the fragment is attached, and does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once.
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

    @Override // View.OnClickListener
    public void onClick(View v) {
        // Only btnBack is handled; other ids have no effect.
        switch (v.getId()) {
            case R.id.btnBack: {
                back();
            }
            break;
        }
    }

    private void back() {
        // Pops the top entry of the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Builds the adapter once, with getActivity() as its context and the row layout chosen by
     * padFlg, and reuses it after that.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null)
            return adapter;

        if(epbApplication.m_epbSetting.padFlg){
            adapter = new EpbDataAdapter(R.layout.pickpack_fragment_detail_pad_item);
        }else {
            adapter = new EpbDataAdapter(R.layout.pickpack_fragment_detail_item);
        }

        return adapter;
    }

    /**
     * loading=true hides noDataTextView and shows loadDataTextView and loadDataProcessBar; false
     * does the reverse. Missing views are skipped.
     */
    private void adjustEmptyView(View v, boolean loading) {
        View emptyView = v.findViewById(R.id.noDataTextView);
        if (emptyView != null)
            emptyView.setVisibility(loading ? View.GONE : View.VISIBLE);
        emptyView = v.findViewById(R.id.loadDataTextView);
        if (emptyView != null)
            emptyView.setVisibility(loading ? View.VISIBLE : View.GONE);
        emptyView = v.findViewById(R.id.loadDataProcessBar);
        if (emptyView != null)
            emptyView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void setEnablement(boolean enabled) {
        // Finds the list in the activity's view tree, so the list must be present there when this
        // is called.
        ListView listView = ((ListView) getActivity().findViewById(R.id.dataFragmentListView));
        listView.setEnabled(enabled);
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
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tapped line is handed to the bill before popping, so the bill holds it when the
        // previous screen shows again.
        HH7_LINE line = getAdapter().getItem(position);
        bill.fDetail_GetDtl(line);
        back();
    }

    /**
     * The base getView writes item.toString() into txtSTK_ID, and this getView then overwrites
     * every field with the line's values.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        @Override // ArrayAdapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            HH7_LINE item = getItem(position);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linenear);

            // Colors the row before its text is set. Each row layout must contain a LinearLayout
            // with id linenear.
            showBackgroundColor(layout, item);

            TextView sSTK_IDTextView = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView sSTKATTR1TextView = (TextView) view.findViewById(R.id.txtSTKATTR1);
            TextView sSTKATTR2TextView = (TextView) view.findViewById(R.id.txtSTKATTR2);
            TextView sNAMETextView = (TextView) view.findViewById(R.id.txtNAME);
            TextView dSTK_QTYTextView = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView sUOM_ID_NAMETextView = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView dSRC_STK_QTYTextView = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            sSTK_IDTextView.setText(item.sSTK_ID);
            sSTKATTR1TextView.setText(item.sSTKATTR1);
            sSTKATTR2TextView.setText(item.sSTKATTR2);
            sNAMETextView.setText(item.sNAME);
            // Both quantities are converted with toString, so they must be non-null for every
            // line.
            dSTK_QTYTextView.setText(item.dSTK_QTY.toString());
            sUOM_ID_NAMETextView.setText(item.sUOM_ID_NAME);
            dSRC_STK_QTYTextView.setText(item.dSRC_STK_QTY.toString());

            return view;
        }

        public EpbDataAdapter(int layoutId) {
            super(PickPackDetailFragment.this.getActivity()
                    , layoutId, R.id.txtSTK_ID);
        }

        /**
         * Copies the rows in display order into a new list; with zero rows it returns an empty
         * list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> results = new ArrayList<>();
            for (int i = 0; i < getCount(); i++)
                results.add(getItem(i));
            return results;
        }
    }

    private void showBackgroundColor(LinearLayout layout, HH7_LINE item){
        // Only a compareTo result of zero counts as complete. For example, 5 picked against 5
        // source is green, while 3 against 5 and 6 against 5 are both yellow.
        if( ((item.dSTK_QTY).compareTo(item.dSRC_STK_QTY)) == 0 ){
            layout.setBackgroundColor(Color.GREEN);
        }else{
            layout.setBackgroundColor(Color.YELLOW);
        }
    }
}
