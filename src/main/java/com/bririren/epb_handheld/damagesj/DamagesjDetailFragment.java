/*
 * Shows the lines of one HH7_MAS bill in a list, with the bill's total quantity and its line
 * count. The lines are held in a lazily built ArrayAdapter. They are loaded from the bill once,
 * guarded by blockInitialized, so a view that is built again keeps whatever the adapter already
 * holds. Across a restore, onSaveInstanceState writes the adapter items and the flag, and onCreate
 * reads them back along with the bill argument before onCreateView runs. Tapping a line passes its
 * position to bill.fDetail_GetDtl and pops the back stack, and the Back button pops it too.
 */
package com.bririren.epb_handheld.damagesj;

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
 * {@link DamagesjDetailFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DamagesjDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DamagesjDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bundle keys used by onSaveInstanceState and onCreate to keep the adapter items and the
     * loaded flag across a restore.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private EpbApplication epbApplication;
    private HH7_MAS bill;
    private List<HH7_LINE> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * Becomes true once the adapter has been filled from the bill. It is saved and restored so
     * that a rebuilt view never reloads the bill's lines over the adapter contents.
     */
    private boolean blockInitialized = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    public DamagesjDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DamagesjDetailFragment.
     */
    public static DamagesjDetailFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        // epbApplication, bill and the list are plain fields; the bill is also a Bundle argument,
        // so a restored instance has it again. onCreateView reads bill, so it must not be null.
        DamagesjDetailFragment fragment = new DamagesjDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // This holds the same list object as the bill, not a copy.
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both labels read the bill directly. The count is the bill's line list size, not the
        // adapter's item count.
        View view = inflater.inflate(R.layout.damagesj_fragment_detail, container, false);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
        TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        lblQTYINFO.setText(bill.dSTK_QTY_TOTAL.toString());
        lblINDEX.setText(bill.m_Line_List.size() + "");

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On the first view build the adapter is filled from the bill. On later builds, after
        // returning to this fragment or after a restore, the adapter already holds the items.
        // After a restore EpbDataList is never set, so this branch relies on the restored flag
        // being true.
        if (!blockInitialized) {

            DamagesjDetailFragment.this.getAdapter().clear();
            DamagesjDetailFragment.this.getAdapter().addAll(this.EpbDataList);
            DamagesjDetailFragment.this.blockInitialized = true;
            // Passing false shows the no-data text and hides the loading text and progress bar.
            // Both branches pass false.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
            default:
        }
    }

    private void back() {
        // Pops the activity's back stack. The pop runs asynchronously, after this method returns.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Runs after onAttach and before onCreateView, so getActivity() is already available to build
     * the adapter. On a restore it recovers the application, the bill from the arguments, and the
     * saved adapter items and flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) getArguments().getSerializable("bill");
            // This is null when the key is absent, in which case the adapter stays empty.
            List<HH7_LINE> savedEpbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedEpbDataList != null) {
                this.getAdapter().clear();
                this.getAdapter().addAll(savedEpbDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter itself cannot go into a Bundle, so its items are copied into an ArrayList,
        // which is Serializable.
        outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
    }

    /**
     * Forwards the Uri to the host activity. After detach, when mListener is null, it does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosting this fragment in an activity that does not implement the interface fails
        // immediately at attach.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /////////////////////////////////View Adapter////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the adapter index. On first load the adapter holds the bill's lines in list
        // order, so the index matches the bill's own index for that line.
        bill.fDetail_GetDtl(position);
        back();
    }

    /**
     * Built once and reused across view rebuilds, which is how the items survive when the view is
     * created again.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        } else {
            this.adapter = new EpbDataAdapter();
            return this.adapter;
        }
    }

    /**
     * ArrayAdapter first writes each item's toString() into txtSTK_ID. getView then overwrites
     * that text with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public EpbDataAdapter() {
            super(DamagesjDetailFragment.this.getActivity(), R.layout.damagesj_detail_line_item, R.id.txtSTK_ID);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call inflates a new row or reuses convertView. Every field below is set on
            // each call, so a reused row shows no values from the item it held before.
            View view = super.getView(position, convertView, parent);
            HH7_LINE epData = this.getItem(position);
            LinearLayout viewLinear = (LinearLayout) view.findViewById(R.id.linenear);
            DamagesjDetailFragment.this.showBackgroundColor(viewLinear, epData);

            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtREMARK = (TextView) view.findViewById(R.id.txtREMARK);
            txtPLU_ID.setText(epData.sPLU_ID);
            txtSTK_ID.setText(epData.sSTK_ID);
            txtNAME.setText(epData.sNAME);
            txtUOM_QTY.setText(epData.dUOM_QTY.toString());
            txtUOM.setText(epData.sUOM);
            txtREMARK.setText(epData.sREMARK);
            return view;
        }

        /**
         * Copies the items in display order, for saving into the state Bundle.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epDataList = new ArrayList<>();
            for (int index = 0; index < this.getCount(); index++) {
                epDataList.add(this.getItem(index));
            }
            return epDataList;
        }
    }

    private void showBackgroundColor(LinearLayout layout, HH7_LINE epData) {
    }


    /**
     * Passing true shows the loading text and progress bar and hides the no-data text; passing
     * false does the reverse. Each view is null-checked, so a layout without one of them is
     * handled.
     */
    private void adjustEmptyView(View view, boolean isLoadingData) {
        View noDataView = view.findViewById(R.id.noDataTextView);
        if (noDataView != null) {
            noDataView.setVisibility(isLoadingData ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isLoadingData ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
        // The list is looked up through the activity, so this only works while the fragment's view
        // is attached to the activity's view tree.
        ListView vListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        vListView.setEnabled(enabled);
    } 
}
