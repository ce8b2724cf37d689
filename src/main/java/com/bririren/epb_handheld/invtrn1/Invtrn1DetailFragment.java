/*
 * Shows the lines of one HH7_MAS bill in a read-only list, with a header giving the bill's
 * quantity total and line count and a back button that pops the fragment back stack. newInstance
 * sets the bill, application and line list directly on fields and copies only the two header
 * strings into the arguments. After the framework re-creates the fragment, those fields are null
 * and the header falls back to the arguments. The rows live in a lazily built ArrayAdapter, which
 * is saved in onSaveInstanceState and refilled in onCreate. blockInitialized keeps onCreateView
 * from loading the bill's lines more than once.
 */
package com.bririren.epb_handheld.invtrn1;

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

public class Invtrn1DetailFragment extends Fragment  implements View.OnClickListener
        , AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_QTY_INFO = "qtyInfo";
    private static final String KEY_LINE_COUNT = "lineCount";
    private String mParam1;
    private String mParam2;
    private HH7_MAS bill;
    private OnFragmentInteractionListener mListener;
    /**
     * Set once the adapter has been filled from EpbDataList, and carried through saved state, so a
     * re-created view or a restored fragment keeps the adapter's rows instead of reloading them.
     */
    private boolean blockInitialized = false;

    /**
     * The same list object as bill.m_Line_List; stays null when the fragment is built by the
     * framework through the empty constructor rather than by newInstance.
     */
    private List<HH7_LINE> EpbDataList;
    private EpbDataAdapter adapter;

    private EpbApplication epbApplication;
    public Invtrn1DetailFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment showing the lines of the given bill.
     *
     * @param epbApplication The application instance.
     * @param bill The bill whose lines are listed.
     * @return A new instance of fragment Invtrn1DetailFragment.
     */
    public static Invtrn1DetailFragment newInstance(EpbApplication epbApplication,HH7_MAS bill) {
        // Bill and application are set as plain fields; the bundle keeps only the quantity total
        // and line count shown in the header.
        Invtrn1DetailFragment fragment = new Invtrn1DetailFragment();
        Bundle args = new Bundle();
        // Both dSTK_QTY_TOTAL and m_Line_List are dereferenced, so neither may be null. For
        // example, a bill with 3 lines stores "3" under KEY_LINE_COUNT.
        args.putString(KEY_QTY_INFO, bill.dSTK_QTY_TOTAL.toString());
        args.putString(KEY_LINE_COUNT, bill.m_Line_List.size()+"");
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill =bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The value is the ArrayList written by onSaveInstanceState. Refilling the adapter
            // here, before onCreateView, restores the rows even though the bill field is now null.
            List<HH7_LINE> dataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (dataList != null) {
                // The first getAdapter call may build the adapter, which needs getActivity(). That
                // is already set because onAttach runs before onCreate.
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invtrn1_fragment_detail, container, false);
        Button back =(Button) view.findViewById(R.id.btnBack);
        back.setOnClickListener(this);
        TextView lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        // Prefers the live bill. After re-creation the bill is null, so the strings stored by
        // newInstance are shown instead.
        lblQTYINFO.setText(bill != null ? bill.dSTK_QTY_TOTAL.toString() : getArguments().getString(KEY_QTY_INFO));
        lblINDEX.setText(bill != null ? bill.m_Line_List.size()+"" : getArguments().getString(KEY_LINE_COUNT));
        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // Only the first view creation copies the bill's lines into the adapter. Later views, such
        // as after returning from the back stack or after a restore, reuse the rows the adapter
        // already holds.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Called with false on both branches: the no-data text is made visible and the loading
            // text and progress bar are hidden. The ListView shows its empty view only while the
            // adapter has no items.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a fresh copy of the adapter's current rows, so the bundle never holds the
        // adapter's own list. The HH7_LINE items must be Serializable for the state to be written
        // out.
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
        // Throws unless the host implements the listener; Invtrn1Activity does.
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
        // Cleared so that no callback reaches an activity the fragment has left.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back(){
        Activity activity = getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Asynchronously reverses the most recent transaction on the back stack; nothing happens
        // if the back stack is empty.
        fragmentManager.popBackStack();
    }

    private void showBackgroundColor(LinearLayout lay, HH7_LINE item){
    }
    /**
     * Uses the invtrn1_detail_line_item row layout. The base class writes each item's toString
     * into txtSTK_ID, and getView then overwrites that with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super((Context)getActivity() , R.layout.invtrn1_detail_line_item,R.id.txtSTK_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class reuses convertView when one is given, so every text field is set
            // again on each call to avoid stale values from a recycled row.
            View view = super.getView(position, convertView, parent);


            HH7_LINE eod = null;
            eod = this.getItem(position);
            LinearLayout lay = null;

            lay = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(lay, eod);



            TextView txtPLU_ID;
            TextView txtSTK_ID ;
            TextView txtSTKATTR1 ;
            TextView txtSTKATTR2;
            TextView txtNAME ;
            TextView txtSTK_QTY ;
            TextView txtUOM_ID ;



            txtPLU_ID= (TextView) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (TextView) view.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2= (TextView) view.findViewById(R.id.txtSTKATTR2);
            txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            txtSTK_QTY = (TextView)  view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtPLU_ID.setText(eod.sPLU_ID);
            txtSTK_ID.setText(eod.sSTK_ID);
            txtSTKATTR1.setText(eod.sSTKATTR1);
            txtSTKATTR2.setText(eod.sSTKATTR2);
            txtNAME.setText(eod.sNAME);
            // The quantity is shown through its toString, so dSTK_QTY must be non-null.
            txtSTK_QTY.setText(eod.dSTK_QTY.toString());
            txtUOM_ID.setText(eod.sUOM_ID);

            return view;
        }
        /**
         * Copies the items in display order into a new ArrayList; with no rows it returns an empty
         * list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> eodList = new ArrayList<>();
            for (int i = 0; i < this.getCount(); i++) {
                eodList.add(this.getItem(i));
            }
            return eodList;
        }
    }

    /**
     * Created on first use rather than in a field initializer, because its constructor passes
     * getActivity(), which is only set once the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null)
            return adapter;
        else
            adapter = new EpbDataAdapter();
        return adapter;
    }


    /**
     * With loading true, the loading text and progress bar are shown and the no-data text is
     * hidden; false does the reverse. Any of the three views missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean loading) {
        View emptyText = view.findViewById(R.id.noDataTextView);
        if (emptyText != null)
            emptyText.setVisibility( (loading) ? View.GONE : View.VISIBLE );
        View loadDataText = view.findViewById(R.id.loadDataTextView);
        if (loadDataText != null)
            loadDataText.setVisibility( (loading) ? View.VISIBLE : View.GONE );
        View progressBar = view.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null)
            progressBar.setVisibility((loading) ? View.VISIBLE : View.GONE );
    }

    private void setEnablement(boolean enablement) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enablement);
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
