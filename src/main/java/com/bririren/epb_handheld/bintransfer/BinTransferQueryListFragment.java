/*
 * Shows a list of bin transfer items and opens an edit screen for a tapped item. The items arrive
 * through newInstance and are copied into one lazily created adapter on the first onCreateView.
 * They are written to the saved state, so a recreated instance restores them in onCreate instead.
 * The blockInitialized flag is saved alongside the list and keeps onCreateView from refilling the
 * adapter after a restore or a view rebuild. Tapping a row replaces this fragment with
 * BinTransferEditFragment on the back stack, except when the app code is HABINSTOCKENQ, where the
 * list is read-only; the back button and onReturn both pop the back stack.
 */
package com.bririren.epb_handheld.bintransfer;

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
import com.bririren.epb_handheld.common.CommonInterface;

import java.util.ArrayList;
import java.util.List;

public class BinTransferQueryListFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, CommonInterface {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;

    /**
     * Keys for the saved-state bundle (first two) and the arguments bundle (last two).
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    private static final String KEY_APP_CODE = "appCode";
    private static final String KEY_HH_TYPE = "hhType";

    private List<BinTransferItem> EpbDataList;
    private com.bririren.epb_handheld.epbapp.EpbApplication epbApplication;
    /**
     * Becomes true once the adapter has been filled from EpbDataList, and is restored from saved
     * state, so a later onCreateView keeps the adapter's current items rather than reloading the
     * original list.
     */
    private boolean blockInitialized = false;

    @Override
    public void onReturn() {
        // Returning from the screen this fragment opened pops the back stack, the same as back().
        getActivity().getFragmentManager().popBackStack();
    }

    public BinTransferQueryListFragment() {

    }

    /**
     * The app code and HH type also go into the arguments bundle. The application and list live
     * only in fields, so an instance the system recreates with the no-arg constructor starts with
     * a null application and list. The list then comes back only through onSaveInstanceState.
     */
    public static BinTransferQueryListFragment newInstance(String APP_CODE, String HH_TYPE, com.bririren.epb_handheld.epbapp.EpbApplication epbApplication, List<BinTransferItem> EpbDataList) {

        BinTransferQueryListFragment queryListFragment = new BinTransferQueryListFragment();

        Bundle args = new Bundle();
        args.putString(KEY_APP_CODE, APP_CODE);
        args.putString(KEY_HH_TYPE, HH_TYPE);
        queryListFragment.setArguments(args);
        queryListFragment.sAPP_CODE = APP_CODE;
        queryListFragment.sHH_TYPE = HH_TYPE;
        queryListFragment.epbApplication = epbApplication;
        queryListFragment.EpbDataList = EpbDataList;

        return queryListFragment;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // With app code HABINSTOCKENQ the rows only display stock and taps are ignored.
        if (!("HABINSTOCKENQ".equals(sAPP_CODE))) {
            BinTransferItem binTransferItem = getAdapter().getItem(position);
            beginEditFun(binTransferItem);
        }
    }

    private void beginEditFun(BinTransferItem binTransferItem) {

        // The edit fragment receives this fragment along with the same app code, HH type and
        // application.
        Fragment editFragment = BinTransferEditFragment.newInstance(this, sAPP_CODE, sHH_TYPE, epbApplication, binTransferItem);

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The edit fragment replaces this one in the activity's container and the transaction goes
        // on the back stack, so popping it brings this list back.
        transaction.replace(R.id.binTransferActivityRelativeLayout, editFragment, "editFragment");
        transaction.addToBackStack(null);
        transaction.commit();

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
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the codes back from the arguments lets an instance recreated through the no-arg
        // constructor recover them.
        if (getArguments() != null) {
            sAPP_CODE = getArguments().getString(KEY_APP_CODE, "");
            sHH_TYPE = getArguments().getString(KEY_HH_TYPE, "");
        }
        if (savedInstanceState != null) {
            // The list stored by onSaveInstanceState is an ArrayList of items, so the cast holds
            // for bundles written by this class.
            List<BinTransferItem> epList = (List<BinTransferItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epList != null) {
                getAdapter().clear();
                getAdapter().addAll(epList);
            }
            // Restoring the flag as true stops onCreateView from replacing the restored items with
            // EpbDataList, which is null after recreation.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bintransfer_fragment_query_list, container,
                false);

        Button button = (Button) view.findViewById(R.id.btnBack);
        button.setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        // The adapter outlives the view, so a rebuilt view shows whatever rows the adapter already
        // holds.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = view.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(emptyView);

        // Only the first view creation copies the list passed to newInstance into the adapter.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            // After the first fill the loading text and progress bar are shown and the no-data
            // text is hidden; on later view creations the no-data text is shown instead.
            adjustEmptyView(view, true);
        } else {
            adjustEmptyView(view, false);
        }

        return view;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's rows are copied into an ArrayList, so BinTransferItem must be Serializable
        // for the bundle to be saved.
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
        // Any host activity must implement OnFragmentInteractionListener; attaching to another
        // context throws.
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
     * Creates the adapter on first use and returns the same instance afterwards, so the rows
     * survive view recreation. It needs an attached activity, because the adapter uses
     * getActivity() as its context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        } else {
            adapter = new EpbDataAdapter();
            return adapter;
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<BinTransferItem> {

        public EpbDataAdapter() {
            // Passing txtBIN_ID as the text field makes the base getView put each item's
            // toString() there; getView then overwrites it with WHBIN_ID.
            super(getActivity(), R.layout.bintransfer_query_document_item, R.id.txtBIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class inflates or reuses the row view, so convertView recycling is handled
            // there.
            View view = super.getView(position, convertView, parent);

            BinTransferItem iEpbData = getItem(position);



            TextView txtBIN_IDTextView = (TextView) view.findViewById(R.id.txtBIN_ID);
            TextView txtSTK_QTYTextView = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtPLU_IDTextView = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_IDTextView = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAMETextView = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtUOM_IDTextView = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtBATCH_ID1TextView = (TextView) view.findViewById(R.id.txtBATCH_ID1);
            TextView txtCAT1_NAMETextView = (TextView) view.findViewById(R.id.txtCAT1_NAME);
            TextView txtWARRANTY_DURATIONTextView = (TextView) view.findViewById(R.id.txtWARRANTY_DURATION);
            TextView txtORI_IN_DATETextView = (TextView) view.findViewById(R.id.txtORI_IN_DATE);


            txtBIN_IDTextView.setText(iEpbData.WHBIN_ID);
            // STK_QTY is an object, not a string, so it is converted with toString() before
            // display.
            txtSTK_QTYTextView.setText(iEpbData.STK_QTY.toString());
            txtPLU_IDTextView.setText(iEpbData.PLU_ID);
            txtSTK_IDTextView.setText(iEpbData.STK_ID);
            txtNAMETextView.setText(iEpbData.NAME);
            txtUOM_IDTextView.setText(iEpbData.UOM_ID_NAME);
            txtBATCH_ID1TextView.setText(iEpbData.BATCH_ID1);
            txtCAT1_NAMETextView.setText(iEpbData.CAT1_NAME);
            txtWARRANTY_DURATIONTextView.setText(iEpbData.WARRANTY_DURATION);
            txtORI_IN_DATETextView.setText(iEpbData.ORI_IN_DATE);

            return view;
        }

        /**
         * Copies the adapter's items in display order into a new list; an empty adapter gives an
         * empty list.
         */
        public ArrayList<BinTransferItem> collectEpbDataList() {
            ArrayList<BinTransferItem> epList = new ArrayList<BinTransferItem>();
            for (int i = 0; i < getCount(); i++) {
                epList.add(getItem(i));
            }
            return epList;
        }
    }

    /**
     * Switches the three optional status views: loading shows the loading text and progress bar
     * and hides the no-data text, and not loading does the reverse.
     */
    private void adjustEmptyView(View rootView, boolean isLoading) {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null) { //不是每一个界面都有着View
            noDataTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null) {
            loadDataTextView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        View loadDataProcessBar = rootView.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enabled) {
        ListView listView = (ListView) this.getActivity().findViewById(R.id.dataFragmentListView);
        if (listView != null) {
            listView.setEnabled(enabled);
        }
    }

    /**
     * Callback the host activity must implement; onButtonPressed passes a Uri to it while
     * attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
