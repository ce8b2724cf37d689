/*
 * Lists the lines of one HH7_MAS bill under a header showing picked quantity over total quantity
 * and picked items over line count. Tapping a line hands it to bill.fDetail_GetDtl and pops the
 * back stack, as the Back button also does. The rows live in an ArrayAdapter that getAdapter
 * builds lazily. newInstance sets the fields that the first onCreateView loads from, while
 * onSaveInstanceState and onCreate carry the adapter rows and the blockInitialized flag across
 * recreation. Each row is coloured by its pick state.
 */
package com.bririren.epb_handheld.whtrnir;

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

public class WhTrnIrDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private HH7_MAS bill;
    /**
     * This is the same list object as the bill's m_Line_List, not a copy. It is set only by
     * newInstance, so after recreation it stays null and the saved adapter rows are used instead.
     */
    private List<HH7_LINE> EpbDataList;
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Becomes true once the adapter has been filled from EpbDataList, so later view creations,
     * such as returning from the back stack, keep the adapter's current rows.
     */
    private boolean blockInitialized = false;
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private EpbDataAdapter adapter;
    /**
     * Held only as a field and never put in the arguments, so it is not restored after recreation.
     */
    private EpbApplication epbApplication;
    public WhTrnIrDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment showing the lines of the given bill.
     *
     * @return A new instance of fragment WhTrnIrDetailFragment.
     */
    public static WhTrnIrDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        WhTrnIrDetailFragment fragment = new WhTrnIrDetailFragment();
        Bundle args = new Bundle();
        // The bill is also an argument, so a restored instance has it again.
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the adapter in the order the lines were added, so the tapped row maps
        // to its HH7_LINE. The bill receives the line before the fragment is popped.
        HH7_LINE line = getAdapter().getItem(i);
        bill.fDetail_GetDtl(line);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the bill comes back from the arguments and the saved rows go straight
        // into the new adapter. The restored blockInitialized, true once rows were loaded, keeps
        // onCreateView from replacing them with the null EpbDataList.
        if (savedInstanceState != null){
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            List<HH7_LINE> epbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null){
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.whtrnir_fragment_detail, container, false);
        ((Button) rootView.findViewById(R.id.btnBack)).setOnClickListener(this);

        showInfo(rootView);

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);

        listView.setAdapter(getAdapter());

        listView.setOnItemClickListener(this);

        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // The first view creation loads the bill's lines; later ones leave the adapter as it is.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(rootView, true);
        } else {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    /**
     * Example: a picked total of 3, a quantity total of 10 and 2 picked items among 5 lines give
     * "3/10" and "2/5". A null rootView makes it read the labels from the activity's current
     * layout instead.
     */
    private void showInfo(View rootView) {
        TextView lblQTYINFO;
        TextView lblINDEX;
        if (rootView != null) {
            lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);

        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL+"/"+bill.dSTK_QTY_TOTAL);
        lblINDEX.setText(bill.iPICK_ITEM_TOTAL+"/"+bill.m_Line_List.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // collectEpbDataList returns an ArrayList, which is Serializable, holding the rows
        // currently in the adapter.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        // mListener is set only between onAttach and onDetach, so outside that span the call does
        // nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callback interface, or attaching fails at once with a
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
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;

        }
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The adapter is built on first use because its constructor needs getActivity(), which is null
     * before the fragment is attached. onCreate and onCreateView both run after attach.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter == null) {
            adapter = new EpbDataAdapter();
        }
        return adapter;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {

        public EpbDataAdapter() {
            // The third argument makes ArrayAdapter write each item's toString into txtSTK_ID;
            // getView then overwrites that text with sSTK_ID.
            super(getActivity(), R.layout.whtrnir_fragment_detail_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView may be a recycled row, so the colour and every field are set again for
            // each position.
            View rootView = super.getView(position, convertView, parent);

            HH7_LINE item = getItem(position);

            LinearLayout linearLayout;

            linearLayout = (LinearLayout) rootView.findViewById(R.id.linenear);


            showBackgroundColor(linearLayout, item);

            TextView txtSTK_ID;
            txtSTK_ID = (TextView) rootView.findViewById(R.id.txtSTK_ID);
            TextView txtNAME;
            txtNAME = (TextView) rootView.findViewById(R.id.txtNAME);

            CheckBox chkPICK_FLG;
            chkPICK_FLG = (CheckBox) rootView.findViewById(R.id.chkPICK_FLG);
            // Disabled so the check box only shows the flag and cannot be toggled from the list.
            chkPICK_FLG.setEnabled(false);

            TextView txtSTK_QTY;
            txtSTK_QTY = (TextView) rootView.findViewById(R.id.txtSTK_QTY);

            TextView txtUOM_ID;
            txtUOM_ID = (TextView) rootView.findViewById(R.id.txtUOM_ID);

            TextView txtSRC_STK_QTY;
            txtSRC_STK_QTY = (TextView) rootView.findViewById(R.id.txtSRC_STK_QTY);

            TextView txtBIN_ID;
            txtBIN_ID = (TextView) rootView.findViewById(R.id.txtBIN_ID);


            txtSTK_ID.setText(item.sSTK_ID);
            txtNAME.setText(item.sNAME);

            // Both branches are needed because a recycled row may still be checked; only "Y"
            // counts as checked.
            if ("Y".equals(item.sPICK_FLG)){
                chkPICK_FLG.setChecked(true);
            }
            else{
                chkPICK_FLG.setChecked(false);
            }

            txtSTK_QTY.setText(item.dSTK_QTY.toString());
            txtUOM_ID.setText(item.sUOM_ID_NAME);
            txtSRC_STK_QTY.setText(item.dSRC_STK_QTY.toString());
            txtBIN_ID.setText(item.sBIN_ID);

            return rootView;
        }

        /**
         * Copies the rows by index from 0 to getCount()-1, so an empty adapter gives an empty
         * list.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    /**
     * With done true, the no-data text is hidden and the loading text and progress bar are shown;
     * with false it is the reverse. Any of the three views missing from the layout is skipped.
     */
    private void adjustEmptyView(View rootView, boolean done) {
        View view;
        view = rootView.findViewById(R.id.noDataTextView);
        if (view != null) {
            view.setVisibility(done ? View.GONE : View.VISIBLE);
        }
        view = rootView.findViewById(R.id.loadDataTextView);
        if (view != null) {
            view.setVisibility(done ? View.VISIBLE : View.GONE);
        }
        view = rootView.findViewById(R.id.loadDataProcessBar);
        if (view != null) {
            view.setVisibility(done ? View.VISIBLE : View.GONE);
        }
    }


    private void setEnablement(boolean enablement) {
        ((ListView) getActivity().findViewById(R.id.dataFragmentListView)).setEnabled(enablement);
    }

    // White: not picked; yellow: picked with a quantity differing from the source; green: picked in full
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE item) {

        // Any flag other than "N", including null, takes the picked branch even though only "Y"
        // checks the box. compareTo is used rather than equals: for example, 4 against 6 gives
        // yellow and 6 against 6 gives green.
        if ("N".equals(item.sPICK_FLG)){
            linearLayout.setBackgroundColor(Color.WHITE);
        }
        else {
            if (item.dSTK_QTY.compareTo(item.dSRC_STK_QTY) != 0)
                linearLayout.setBackgroundColor(Color.YELLOW);
            else
                linearLayout.setBackgroundColor(Color.GREEN);
        }

    }


}
