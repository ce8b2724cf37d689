package com.bririren.epb_handheld.invoutrsj;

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
 * {@link InvoutrsjBoxsDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class InvoutrsjBoxsDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_QTY_INFO = "qtyInfo";
    private static final String KEY_INDEX_INFO = "indexInfo";

    private ArrayList<HH7_LINE> EpbDataList = null;
    private EpbApplication epbApplication;
    private HH7_MAS bill;
    private EpbDataAdapter adapter;
    private boolean blockInitialized = false;
    private String qtyInfoText;
    private String indexInfoText;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public InvoutrsjBoxsDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param epbApplication the application.
     * @param bill the bill whose lines are shown.
     * @return A new instance of fragment InvoutrsjBoxsDetailFragment.
     */
    public static InvoutrsjBoxsDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {

        // bill, epbApplication and the line list are set as fields, not put in the arguments
        // bundle, so only instances made by this method have them. A re-created instance shows
        // the totals saved in its state instead of reading bill.
        InvoutrsjBoxsDetailFragment fragment = new InvoutrsjBoxsDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        //按排序方式 5 显示明细
        fragment.EpbDataList = bill.getSortLineList(HH7_MAS.SORT_PICK_YES_QTY);
        //必须重新填充当前排序的列表
        fragment.bill.m_Line_List = fragment.EpbDataList;
        //重新获取总数和总件数
        fragment.bill.fCalulate();
        // Must run after the list swap so it works on the sorted list assigned above.
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the saved rows go straight into the adapter. getAdapter needs
        // getActivity(), which is already set by onAttach at this point.
        if (savedInstanceState != null) {
            List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            // When restored as true, this stops onCreateView from reloading EpbDataList over the
            // restored rows.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            qtyInfoText = savedInstanceState.getString(KEY_QTY_INFO);
            indexInfoText = savedInstanceState.getString(KEY_INDEX_INFO);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.invoutrsj_fragment_boxs_detail, container, false);

        final Button btnBack = (Button) fragmentView.findViewById(R.id.btnBack);

        btnBack.setOnClickListener(this);

        // Passes the freshly inflated view because it is not yet attached. Looking the labels up
        // in the activity would find nothing here.
        showInfo(fragmentView);

        ListView listView = (ListView) fragmentView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(fragmentView.findViewById(R.id.dataFragmentListEmptyView));
        // Only the first view creation loads rows. A view rebuilt after a back-stack return keeps
        // the adapter's existing rows.
        if (!blockInitialized) {
            // Initialized at the first time.
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(fragmentView, false);
        } else {
            // Both branches pass false, so the no-data text is visible and the loading indicators
            // are hidden. The empty view appears only while the adapter has no rows.
            adjustEmptyView(fragmentView, false);
        }

        return fragmentView;
    }
    /**
     * A null view means the labels are looked up in the activity, which only works once this view
     * is attached. Both labels must exist, since there is no null check.
     */
    private void showInfo(View view){
        TextView lblQTYINFO;
        TextView lblINDEX;
        if (view !=null ){
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        }else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
        }
        // Concatenation works for both primitive and boxed totals. A null boxed total prints as
        // "null" instead of throwing.
        if (bill != null) {
            qtyInfoText = bill.dPICK_STK_QTY_TOTAL + "";
            indexInfoText = bill.iPICK_ITEM_TOTAL + "";
        }
        lblQTYINFO.setText(qtyInfoText);
        lblINDEX.setText(indexInfoText);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // HH7_LINE must be Serializable for this list to be written when the bundle is saved.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
        outState.putString(KEY_QTY_INFO, qtyInfoText);
        outState.putString(KEY_INDEX_INFO, indexInfoText);
    }

    public void onButtonPressed(Uri uri) {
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
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back() {
        // Pops the activity's fragment back stack. It has no effect if nothing was added to that
        // stack.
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


    /**
     * Gets the list adapter associated with the List view.
     *
     * @return the list adapter associated with the List view.
     */
    private EpbDataAdapter getAdapter() {
        // Created lazily on first use. The first call must happen after attach, because the
        // constructor uses getActivity().
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            // txtSTK_ID is the view ArrayAdapter fills with the item's toString(). getView then
            // overwrites it with sSTK_ID.
            super(getActivity(), R.layout.invoutrsj_fragment_boxs_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given, so every field must be set on every call.
            View view = super.getView(position, convertView, parent);

            HH7_LINE lines = getItem(position);

            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, lines);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtCHANGE_QTY = (TextView) view.findViewById(R.id.txtCHANGE_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtSTK_ID.setText(lines.sSTK_ID);
            txtNAME.setText(lines.sNAME);
            // dUOM_QTY, dCHANGE_QTY and dSTK_QTY must all be non-null.
            txtUOM_QTY.setText(lines.dUOM_QTY.toString());
            txtCHANGE_QTY.setText(lines.dCHANGE_QTY.toString());
            // Fixed unit label, the same on every row.
            txtUOM.setText("件");
            txtSTK_QTY.setText(lines.dSTK_QTY.toString());
            txtUOM_ID.setText(lines.sUOM_ID);
            return view;
        }

        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < getCount(); i++) {
                epDataList.add(getItem(i));
            }
            return epDataList;
        }
    }

    /**
     * Sets the views to indicate the bill data is being loaded or no data is available.
     *
     * @param loading true to show the loading indicators, false to show the no-data text.
     * @param view         the parent view.
     */
    private void adjustEmptyView(View view, boolean loading) {
        // Each indicator is optional. A layout without one of these views is skipped rather than
        // failing.
        View textView = view.findViewById(R.id.noDataTextView);
        if (textView != null) {
            textView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        textView = view.findViewById(R.id.loadDataTextView);
        if (textView != null) {
            textView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        View progressBar = view.findViewById(R.id.loadDataProcessBar);
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    private void setEnablement(boolean isEnabled) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        // Returns quietly when the list is not in the activity's hierarchy, for example when this
        // view is detached.
        if (listView == null) {
            return;
        }
        listView.setEnabled(isEnabled);
    }

    private void showBackgroundColor(LinearLayout linenear, HH7_LINE lines) {

    }

}
