/*
 * Shows the lines of a putaway bill in a list, and when a line is tapped, hands that line to the
 * bill and swaps in an input fragment built from the bill, keeping this list on the back stack.
 * newInstance sets the fields directly and also stores the warehouse, store and bill in the
 * arguments, so onCreate can rebuild them when the fragment is recreated without it. The
 * blockInitialized flag makes onCreateView fill the adapter from the bill's lines once, and it is
 * kept across saved state. The host activity must implement OnFragmentInteractionListener, and
 * onItemClick also casts it to PutawayActivity.
 */
package com.bririren.epb_handheld.putaway;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class PutawayQueryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BackInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * These two are set only in newInstance and are not put in the arguments, so onCreate does not
     * restore them.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    public boolean bSCAN_FLG = false;
    public String sWH_ID = "";
    public String sSTORE_ID = "";

    private EpbApplication epbApplication;
    private HH_PUTAWAY_MAS bill;

    private String mParam1;
    private String mParam2;

    /**
     * Holds the same list object as bill.m_Line_List, not a copy.
     */
    private List<HH_PUTAWAY_LINE> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * True once the adapter has been filled from EpbDataList, so a view rebuilt after returning
     * from the back stack keeps the adapter's rows.
     */
    private boolean blockInitialized = false;
    private OnFragmentInteractionListener mListener;

    public PutawayQueryListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onBack() {
        back();
    }

    /**
     * The bill must be non-null, because its m_Line_List is read straight away.
     */
    public static PutawayQueryListFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                               EpbApplication epbApplication, String sWH_ID, String sSTORE_ID, HH_PUTAWAY_MAS bill) {
        PutawayQueryListFragment fragment = new PutawayQueryListFragment();
        Bundle args = new Bundle();
        args.putString("WH_ID", sWH_ID);
        args.putString("STORE_ID", sSTORE_ID);
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.sWH_ID = sWH_ID;
        fragment.sSTORE_ID = sSTORE_ID;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    private void back() {
        // Pops the most recent back-stack entry.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds the rows in list order, so the position indexes straight into it.
        HH_PUTAWAY_LINE obj = getAdapter().getItem(position);
        // The bill gets the chosen line before the input fragment is built from that same bill.
        bill.fDetail_GetDtl(obj);
        PutawayInputFragment inputFragment
                = PutawayInputFragment.newInstance(this, sAPP_CODE, sHH_TYPE,
                                                 epbApplication, sWH_ID, sSTORE_ID, bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.putawayActivityRelativeLayout, inputFragment, "inputFragment");
        // Putting the transaction on the back stack lets Back, or the input fragment popping it,
        // bring this list back.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        ((PutawayActivity) getActivity()).inputFragment = inputFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the rows and flag saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            List<HH_PUTAWAY_LINE> epDataList = (List<HH_PUTAWAY_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
        // A null bill means the framework built this fragment through the empty constructor, so
        // the fields come from the arguments. Resetting the flag makes onCreateView refill the
        // adapter from the restored bill's lines, replacing the rows restored above.
        if (bill == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            sWH_ID = getArguments().getString("WH_ID");
            sSTORE_ID = getArguments().getString("STORE_ID");
            bill = (HH_PUTAWAY_MAS) getArguments().getSerializable("BILL");
            // The restored rows are copies; the lines of the restored bill are shown so that a
            // chosen line is found in the bill.
            EpbDataList = bill.m_Line_List;
            blockInitialized = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.putaway_fragment_query_list, container, false);

        Button button = (Button) view.findViewById(R.id.btnBack);
        button.setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // Example: on first display the flag is false, so the adapter is cleared, filled from the
        // bill's lines and the loading text is shown. After a return from the input fragment the
        // flag is true, the rows stay and the no-data text is shown instead, which the list shows
        // only when it is empty.
        if (! blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current rows as a serializable ArrayList, along with the flag, so
        // onCreate can read them back.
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
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails fast when attached to a host that cannot receive onButtonPressed callbacks.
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
     * Created lazily. The adapter's constructor calls getActivity(), so the first call has to come
     * after the fragment is attached.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * When loading is true the loading text is shown and the no-data text hidden; when false it is the
     * reverse. A missing view is skipped.
     */
    private void adjustEmptyView(View view, boolean loading) {
        View noDataTextView = view.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) {
            noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = view.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enabled);
        }
    }

    /**
     * Binds each HH_PUTAWAY_LINE to one row of putaway_query_document_item.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_PUTAWAY_LINE> {

        public EpbDataAdapter() {
            // The base adapter first writes the item's toString() into txtSTK_ID, and getView then
            // overwrites it with sSTK_ID.
            super(getActivity(), R.layout.putaway_query_document_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            view = super.getView(position, view, parent);
            HH_PUTAWAY_LINE epbData = getItem(position);
            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_CODE2 = (TextView) view.findViewById(R.id.txtSRC_CODE2);
            TextView txtSRC_DOC_ID = (TextView) view.findViewById(R.id.txtSRC_DOC_ID);
            txtPLU_ID.setText(epbData.sPLU_ID);
            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            // dSRC_STK_QTY is an object, so a row with a null quantity would throw here.
            txtSRC_STK_QTY.setText(epbData.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(epbData.sUOM_ID);
            txtSRC_CODE2.setText(epbData.sSRC_CODE2);
            txtSRC_DOC_ID.setText(epbData.sSRC_DOC_ID);
            return view;
        }

        /**
         * Copies the adapter's items in display order into a fresh ArrayList, which can be stored
         * in a Bundle.
         */
        public ArrayList<HH_PUTAWAY_LINE> collectEpbDataList() {
            ArrayList<HH_PUTAWAY_LINE> epDataList = new ArrayList<HH_PUTAWAY_LINE>();
            for (int index = 0; index < getCount(); ++index) {
                epDataList.add(getItem(index));
            }
            return epDataList;
        }

    }

    /**
     * Must be implemented by the activity that hosts this fragment. onAttach checks for it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
