/*
 * Shows the lines of a putaway buffer as rows of bin ID and stock quantity, with a Back button
 * that pops the fragment back stack. The rows come from the buffer's line list and are copied into
 * a single lazily created adapter the first time the view is built; after that the adapter keeps
 * its contents across view rebuilds. The displayed rows and that first-load flag are saved into
 * the instance state and restored in onCreate, because newInstance sets the buffer and application
 * only as fields, not in the arguments bundle. A private filter can narrow the rows to bins whose
 * ID contains the text in the activity's txtInput field.
 */
package com.bririren.epb_handheld.putaway;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class PutawayDetailFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST="epDataList";
    private static final String KEY_BLOCK_INITIALIZED="blockInitialized";

    private String mParam1;
    private String mParam2;
    private HH_PUTAWAY_BUF bill;
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;

    /**
     * Rows to show; this starts as the buffer's own list object, and filter replaces it with a new
     * filtered list.
     */
    private List<HH_PUTAWAY_BUF_DTL> EpbDataList;
    private EpbDataAdapter adapter;
    /**
     * Set once the adapter has been loaded from EpbDataList, so later onCreateView calls keep the
     * adapter's current, possibly filtered, rows.
     */
    private boolean blockInitialized = false;

    public PutawayDetailFragment(){
    }

    /**
     * The arguments bundle stays empty: the application and buffer are held only in fields, so a
     * fragment recreated by the system has neither and depends on the saved row list.
     */
    public static PutawayDetailFragment newInstance(EpbApplication EpbApplication, HH_PUTAWAY_BUF bill)
    {
        PutawayDetailFragment fragment = new PutawayDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = EpbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = bill.m_Line_List;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Rows saved by onSaveInstanceState; getAdapter needs the activity, which is attached
            // by the time onCreate runs.
            List<HH_PUTAWAY_BUF_DTL> epDataList = (List<HH_PUTAWAY_BUF_DTL>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(epDataList != null)
            {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.putaway_fragment_detail,container,false);

        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);

        showInfo(view);

        ListView listView =(ListView)view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        if (blockInitialized == false)
        {
            // First build: load the rows from EpbDataList.
            getAdapter().clear();
            getAdapter().addAll(this.EpbDataList);

            blockInitialized = true;
            // Both branches pass false, so the no-data text is shown and the loading text hidden.
            adjustEmptyView(view, false);
        }
        else
        {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what the adapter shows, which after filter may be fewer rows than the buffer
        // holds.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED,blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // PutawayActivity implements this interface; any other host makes attachment fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        } else
        {
            throw new RuntimeException(context.toString()+ " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnBack:
                back();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }


    private void back()
    {
        // Pops the activity's back stack to return to the screen that added this fragment.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Keeps buffer lines whose sTO_BIN_ID contains the trimmed text of txtInput, which is found in
     * the activity's layout rather than this fragment's. An empty key keeps every line, since
     * indexOf of an empty string is 0. Example: key "A1" keeps "A12" and "BA1" but drops "B2".
     * Reading through fDetail_GetDtl2 also stamps each line's iSequence with its index in the
     * buffer.
     */
    private void filter()
    {
        EditText txtInput=(EditText)this.getActivity().findViewById(R.id.txtInput);
        String sKey=txtInput.getText().toString().trim();
        int iSeq;
        //set EpbDataList--------------------------------------------------------------
        int iCnt=bill.m_Line_List.size();
        HH_PUTAWAY_BUF_DTL oLine;
        List<HH_PUTAWAY_BUF_DTL> oList=new ArrayList<HH_PUTAWAY_BUF_DTL>();
        for(iSeq=0;iSeq<iCnt;iSeq++)
        {
            oLine=bill.fDetail_GetDtl2(iSeq);
            if (oLine.sTO_BIN_ID.indexOf(sKey) >= 0) oList.add(oLine);
        }
        EpbDataList=oList;
        //adjust view------------------------------------------------------------------
        getAdapter().clear();
        getAdapter().addAll(this.EpbDataList);

    }


    /**
     * Creates one adapter on first use and reuses it, so saved, restored and displayed rows all go
     * through the same instance; it needs an attached activity.
     */
    private EpbDataAdapter getAdapter()
    {
        if(adapter != null) return adapter;
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * blockLoading true shows the loading text and hides the no-data text, and false does the
     * reverse; either view may be absent from the layout, hence the null checks.
     */
    private void adjustEmptyView(View rootView, boolean blockLoading)
    {
        View noDataTextView = rootView.findViewById(R.id.noDataTextView);
        if (noDataTextView != null)
        {
            noDataTextView.setVisibility(blockLoading? View.GONE : View.VISIBLE);
        }

        View loadDataTextView = rootView.findViewById(R.id.loadDataTextView);
        if (loadDataTextView != null)
        {
            loadDataTextView.setVisibility(blockLoading? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enablement)
    {

    }

    private void showBackgroundColor(LinearLayout linearLayout, HH_PUTAWAY_BUF_DTL data)
    {

    }

    private void showInfo(View view)
    {

    }

    /**
     * Binds each line to a row of putaway_detail_line_item showing the bin ID and stock quantity.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_PUTAWAY_BUF_DTL>
    {

        public EpbDataAdapter()
        {
            super(PutawayDetailFragment.this.getActivity(),R.layout.putaway_detail_line_item,R.id.txtTO_BIN_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base class fills txtTO_BIN_ID from the item's toString; the lines below
            // overwrite it with the bin ID.
            View view = super.getView(position,convertView,parent);
            HH_PUTAWAY_BUF_DTL item = getItem(position);
            LinearLayout linearLayout =(LinearLayout)view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout,item);
            TextView txtTO_BIN_ID =(TextView)view.findViewById(R.id.txtTO_BIN_ID);
            TextView txtSTK_QTY = (TextView)view.findViewById(R.id.txtSTK_QTY);
            txtTO_BIN_ID.setText(item.sTO_BIN_ID);
            txtSTK_QTY.setText(item.dSTK_QTY.toString());

            return view;
        }

        /**
         * Copies the current items into an ArrayList so they can be stored as a Serializable in
         * the state bundle.
         */
        public ArrayList<HH_PUTAWAY_BUF_DTL> collectEpbDataList()
        {
            ArrayList<HH_PUTAWAY_BUF_DTL> arrayList = new ArrayList<HH_PUTAWAY_BUF_DTL>();

            for (int i = 0; i < getCount(); i++)
            {
                arrayList.add(getItem(i));
            }

            return arrayList;
        }

    }

    /**
     * Must be implemented by the host activity; onButtonPressed forwards a Uri to it while the
     * fragment is attached.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
}
