/*
 * Lists a bill's shelf lines with row number, stock id, name and unit, and shows the line count in
 * a header. Tapping a row moves the bill's cursor to that line and pops the back stack, and the
 * back button also pops it, so the caller finds the chosen line as the bill's current line. The
 * adapter is filled from the bill's list once, kept when the view is rebuilt, and saved with the
 * instance state.
 */
package com.bririren.epb_handheld.sjshelf;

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

public class SjShelfDetailFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_BILL = "bill";

    private String mParam1;
    private String mParam2;

    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    private HH_SJ_SHELF_MAS bill;
    private List<HH_SJ_SHELF_LINE> EpbDataList;
    /**
     * True once the adapter has been filled, so a view rebuilt after returning from the back stack
     * keeps the adapter's rows instead of reloading them.
     */
    private boolean blockInitialized = false;

    /**
     * Sets the fields directly for immediate use and also stores the bill in the arguments, where
     * onCreate reads it when these fields are null.
     */
    public static SjShelfDetailFragment newInstance(EpbApplication epbApp, HH_SJ_SHELF_MAS billMas) {
        SjShelfDetailFragment fragment = new SjShelfDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BILL, billMas);
        fragment.setArguments(args);
        fragment.epbApplication = epbApp;
        fragment.bill = billMas;
        List<HH_SJ_SHELF_LINE> list = billMas.m_Line_List;
        fragment.EpbDataList = list;
        return fragment;
    }

    public SjShelfDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bill is null only when the fragment was not built by newInstance, as on recreation
        // through the empty constructor, so the application and bill come from the activity and
        // the arguments.
        if (bill == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH_SJ_SHELF_MAS) getArguments().getSerializable(KEY_BILL);
        }
        // Restores the rows saved by onSaveInstanceState; the restored flag then keeps
        // onCreateView from refilling the adapter from EpbDataList.
        if (savedInstanceState != null) {
            List<HH_SJ_SHELF_LINE> serializable = (List<HH_SJ_SHELF_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (serializable != null) {
                getAdapter().clear();
                getAdapter().addAll(serializable);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sjshelf_fragment_detail, container, false);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        TextView txtINDEX;
        {
            txtINDEX = (TextView) view.findViewById(R.id.lblINDEX);
        }
        // Header shows the bill's line count, not a current position.
        txtINDEX.setText(""+bill.m_Line_List.size());

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The empty view appears only while the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // With processing false, the no-data text shows and the loading text and progress bar
            // are hidden.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the adapter's rows as an ArrayList, which is Serializable, together with
        // the flag.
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

        // Fails fast when the host does not implement the listener; onButtonPressed forwards
        // through it while attached.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the row position as a list index, which matches the bill only while the adapter
        // holds its lines in list order.
        bill.fDetail_GetDtl(position);
        back();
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
        // Pops from the activity's fragment manager; with an empty back stack the pop does
        // nothing.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Creates the adapter lazily. Its constructor calls getActivity(), so the first call must come
     * after the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    private void adjustEmptyView(View rootView, boolean processing) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(processing ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
    }

    private void showBackgroundColor(LinearLayout linenear, HH_SJ_SHELF_LINE line) {

    }

    private void setEnablement(boolean enabled) {
        ListView dataFragmentListView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setEnabled(enabled);
    }

    /**
     * The base class writes each line's toString into txtSTK_ID, and getView then overwrites that
     * text with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_SJ_SHELF_LINE> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.sjshelf_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            HH_SJ_SHELF_LINE data = getItem(position);
            LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linenear, data);

            TextView txtINDEX = (TextView) view.findViewById(R.id.txtINDEX);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            // Row numbers are one-based: position 0 shows 1.
            txtINDEX.setText(""+(position+1));

            txtSTK_ID.setText(data.sSTK_ID);
            txtNAME.setText(data.sNAME);
            txtUOM_ID.setText(data.sUOM_ID);

            return view;
        }

        /**
         * Copies the rows in adapter order so they can go into a Bundle and be handed back to
         * addAll on restore.
         */
        public ArrayList<HH_SJ_SHELF_LINE> collectEpbDataList() {
            ArrayList<HH_SJ_SHELF_LINE> epbDataList = new ArrayList<HH_SJ_SHELF_LINE>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }
    }
}
