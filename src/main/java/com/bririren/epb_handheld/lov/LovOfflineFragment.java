/*
 * Presents a searchable pick list of zones or warehouse bins read from a local SQLite database,
 * and hands the chosen row back to a caller. The main factory supplies the database, list type,
 * starting filter and callback. onCreate recovers whatever recreation lost from the arguments, the
 * target fragment and saved state. onCreateView wires the filter box, buttons and list, then runs
 * query(), which rebuilds the adapter from SQL chosen by type. Tapping a row pops the back stack
 * and reports the row's fields; the rows, filter text, whId and the initialized flag round-trip
 * through onSaveInstanceState and onCreate.
 */
package com.bririren.epb_handheld.lov;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.stocktakeoffline.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class LovOfflineFragment extends Fragment implements View.OnClickListener
        , TextView.OnEditorActionListener, AdapterView.OnItemClickListener{


    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epbDataList";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Only BIN queries use this, matching WH_ID; it is saved and restored under the key "whId".
     */
    public  String whId = "";
    public  String shopId = "";

    private String source = "";
    private String type = "";
    private String filter = "";
    private LovInterface  listener = null;
    /**
     * Decides in onCreateView whether the empty list shows the loading indicators (false) or the
     * no-data text (true).
     */
    private boolean blockInitialized = false;

    /**
     * Only the main factory sets this; after recreation onCreate falls back to the DatabaseManager
     * instance.
     */
    private SQLiteDatabase db = null;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public LovOfflineFragment() {
        // Required empty public constructor
    }

    /**
     * Stores just the two strings under the param keys; onCreate reads neither, so db, type and
     * listener come only from its fallbacks.
     */
    public static LovOfflineFragment newInstance(String param1, String param2) {
        LovOfflineFragment fragment = new LovOfflineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only source and type go into the arguments bundle and so survive recreation; db,
     * epbApplication, filter and listener live in fields alone and are gone once the system
     * rebuilds the fragment.
     */
    public static LovOfflineFragment newInstance(LovInterface listener
        ,SQLiteDatabase db
        ,EpbApplication epbApplication
        ,String source
        ,String type
        ,String filter){
        LovOfflineFragment lovOfflineFragment = new LovOfflineFragment();
        Bundle args = new Bundle();
        args.putString("source", source);
        args.putString("type", type);
        lovOfflineFragment.setArguments(args);
        lovOfflineFragment.db = db;
        lovOfflineFragment.epbApplication = epbApplication;
        lovOfflineFragment.source = source;
        lovOfflineFragment.type = type;
        lovOfflineFragment.filter = filter;
        lovOfflineFragment.listener = listener;
        // Registering the listener as target fragment lets onCreate find it again after
        // recreation.
        if (listener instanceof Fragment) {
            lovOfflineFragment.setTargetFragment((Fragment) listener, 0);
        }
        return lovOfflineFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item is fetched before popping the back stack; the listener then gets source, type
        // and the item's id, name and ref fields.
        LovItem epbData = getAdapter().getItem(position);
        getActivity().getFragmentManager().popBackStack();
        if(null != listener){
            listener.onLovComplete(this.source
                ,this.type
                ,epbData.id
                ,epbData.name
                ,epbData.ref1
                ,epbData.ref2
                ,epbData.ref3);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (null == this.db) {
            this.db = DatabaseManager.getInstance(getActivity()).db;
        }
        if (null != getArguments()) {
            // The default arguments keep the current field values when a key is absent.
            this.source = getArguments().getString("source", this.source);
            this.type = getArguments().getString("type", this.type);
        }
        if (null == this.listener && getTargetFragment() instanceof LovInterface) {
            this.listener = (LovInterface) getTargetFragment();
        }

        // Set before the saved-state check, so a fresh instance shows the no-data text; a restored
        // one takes the saved flag, or false if the key is missing.
        this.blockInitialized = true;

        if(null != savedInstanceState){

            // The list was written as the ArrayList from collectEpbDataList, so the unchecked cast
            // matches it.
            List<LovItem> lovDataList = (List<LovItem>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(null != lovDataList){
                getAdapter().clear();
                getAdapter().addAll(lovDataList);
            }
            this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
            // The restored filter is copied into the text box later in onCreateView.
            this.filter = savedInstanceState.getString(KEY_FILTER, "");
            this.whId = savedInstanceState.getString("whId", this.whId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.lov_fragment_lov,container,false);

        EditText editText = (EditText) view.findViewById(R.id.txtFilter);
        ControlUtil.editTextGetFocus(editText);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send, or a hardware Enter release all run the query and consume the event;
                // anything else passes through.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.ACTION_UP == event.getAction())) {

                    query();
                    return true;
                }else{
                    return false;
                }
            }
        });

        // Handles Enter on release at the key level as well, consuming it after querying.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    query();
                    return true;
                }
                return false;
            }
        });


        Button btnQuery = (Button)view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ListView listView = (ListView)view.findViewById(R.id.listView);

        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);

        View emptyView = view.findViewById(R.id.listEmptyView);
        listView.setEmptyView(emptyView);

        // When not yet initialized, the empty view shows the loading text and progress bar;
        // otherwise it shows no-data and restores the saved filter text.
        if(!this.blockInitialized){
            adjustEmptyView(view, true );
        }else{
            adjustEmptyView(view, false );
            editText.setText(this.filter);
        }

        setHasOptionsMenu(true);

        // Runs on every view creation; the new view is not yet in the activity, so query's lookup
        // of the text box may fail and fall back to the filter field.
        query();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the currently shown rows so a restore needs no new query.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, this.blockInitialized);
        // Reads the filter through the activity's view tree, so it depends on the view being
        // attached.
        EditText editText = (EditText)getActivity().findViewById(R.id.txtFilter);
        outState.putString(KEY_FILTER, editText.getText().toString());
        outState.putString("whId", this.whId);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface or attaching throws.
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

    private void setEnablement(boolean isEnable){

        EditText editText = (EditText)getActivity().findViewById(R.id.txtFilter);
        editText.setEnabled(isEnable);

        Button btnQuery = (Button)getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(isEnable);

        Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(isEnable);
    }

    /**
     * Creates the adapter on first use; onCreate's restore path may be the first caller, when
     * getActivity() is already available.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        }
        this.adapter = new EpbDataAdapter();

        return this.adapter;
    }

    /**
     * The base ArrayAdapter fills txtId from toString(); getView then overwrites it with the id
     * and also sets the name.
     */
    private class EpbDataAdapter extends ArrayAdapter<LovItem> {

        public EpbDataAdapter() {
            super(getActivity(), R.layout.lov_item, R.id.txtId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            LovItem epbData = getItem(position);
            TextView txtId = (TextView) view.findViewById(R.id.txtId);
            TextView txtName = (TextView) view.findViewById(R.id.txtName);

            txtId.setText(epbData.id);
            txtName.setText(epbData.name);

            return view;
        }

        /**
         * Copies into an ArrayList so the rows can go into the Bundle as a Serializable.
         */
        public ArrayList<LovItem> collectEpbDataList(){
            ArrayList<LovItem> epbDataList = new ArrayList<LovItem>();
            for(int i=0; i < getCount(); i++){
                epbDataList.add(getItem(i));
            }
            return epbDataList;
        }
    }

    /**
     * pendingQuery true shows the loading text and progress bar and hides the no-data text, false
     * does the reverse; the null checks let layouts omit any of them.
     */
    private void adjustEmptyView(View view, boolean pendingQuery) {

        View listEmptyNoDataView = view.findViewById(R.id.noDataTextView);
        if (listEmptyNoDataView != null) {
            listEmptyNoDataView.setVisibility(pendingQuery ? View.GONE : View.VISIBLE);
        }

        View listEmptyLoadDataView = view.findViewById(R.id.loadDataTextView);
        if(listEmptyLoadDataView != null){
            listEmptyLoadDataView.setVisibility(pendingQuery?View.VISIBLE:View.GONE);
        }

        View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar!=null){
            loadDataProcessBar.setVisibility( pendingQuery?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        }

    }

    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    private void query(){

        try {
            EditText editText = (EditText) getActivity().findViewById(R.id.txtFilter);
            // Uses the text box if found, else the filter field, else an empty string, so ""
            // matches every row through '%%'.
            String keyword = null == editText ? (null == this.filter ? "" : this.filter) : editText.getText().toString();

            String sql = null;
            // Zones match when either ZONE_ID or NAME contains the keyword; each quote is doubled,
            // so O'Brien becomes O''Brien inside the SQL literal.
            if ("ZONE".equals(this.type)) {
                sql = "SELECT ZONE_ID as ID,NAME,'' as REF1"
                        + " FROM EP_ZONE"
                        + " where (ZONE_ID like '%" + keyword.replace("'", "''") + "%'"
                        + " or NAME like '%" + keyword.replace("'", "''") + "%')"
                        + " order by ZONE_ID";
            } else if ("BIN".equals(this.type)) {
                // Bins come only from warehouse whId with STATUS_FLG 'A', matched on id alone, and
                // the id is repeated as the name.
                sql = "SELECT WHBIN_ID as ID,WHBIN_ID as NAME,'' as REF1"
                        + " FROM WHBINMAS"
                        + " where WH_ID = '" + this.whId.replace("'", "''") + "'"
                        + " and STATUS_FLG = 'A'"
                        + " and WHBIN_ID like '%" + keyword.replace("'", "''") + "%'"
                        + " order by WHBIN_ID";
            }

            List<LovItem> lovDataArrayList = new ArrayList<LovItem>();
            Cursor cursor = db.rawQuery(sql, null);

            try {
            while (cursor.moveToNext()) {

                LovItem epbData = new LovItem();
                // Only columns 0 and 1 are read; ref1 is set to empty whatever REF1 holds.
                epbData.id = EpbFunction.getString(cursor.getString(0));
                epbData.name = EpbFunction.getString(cursor.getString(1));
                epbData.ref1 = "";
                lovDataArrayList.add(epbData);

            }
            } finally {
                // The finally closes the cursor even if reading a row throws.
                cursor.close();
            }

            // Replaces the rows and switches the empty view to no-data, so a query that finds
            // nothing shows that message instead of the loader.
            getAdapter().clear();
            getAdapter().addAll(lovDataArrayList);
            this.blockInitialized = true;

            View view = getView();
            if (null != view) {
                adjustEmptyView(view, false);
            }

        }catch(Exception ex){
            // Any failure, including in building or running the SQL, is shown as an error message
            // built from the exception's toString.
            MessageUtil.showErrorMessage(getActivity(),ex.toString());
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Treats only Done as handled.
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * The host activity implements this; onButtonPressed forwards a Uri to it while attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
