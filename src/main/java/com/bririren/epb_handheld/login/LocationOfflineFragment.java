/*
 * Lets the user choose a location for working offline by listing locations from the local SQLite
 * database and filtering them as they type. On first view creation, getLocation loads every
 * location the user may log in to into m_epbLocs and the shared adapter. Typing then narrows the
 * adapter's contents through findLocation, while m_epbLocs keeps the full set. Tapping a row
 * copies that location and its organisation onto the application's user, marks the login as
 * offline, saves it and swaps in the offline menu fragment. Both lists and the loaded flag go into
 * the saved state so that a recreated fragment does not query the database again.
 */
package com.bririren.epb_handheld.login;

import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BaseFragment;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.entity.EpbLoc;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.stocktakeoffline.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class LocationOfflineFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key for the filtered rows currently shown in the list.
     */
    private static final String KEY_EP_LOC_LIST = "epLocList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * Bundle key for the full unfiltered location list held in m_epbLocs.
     */
    private static final String KEY_ALL_EP_LOC_LIST = "allEpLocList";

    /**
     * True once locations have been loaded or restored; when true, onCreateView skips the database
     * query.
     */
    private boolean blockInitialized = false;

    private EpbLocAdapter adapter;
    /**
     * Full result of the last query, which findLocation filters; the adapter holds only the subset
     * on screen.
     */
    private List<EpbLoc> m_epbLocs = new ArrayList<EpbLoc>();

    public LocationOfflineFragment() {
    }

    private EpbApplication epbApplication;

    public static LocationOfflineFragment newInstance(EpbApplication epbApplication) {
        LocationOfflineFragment fragment = new LocationOfflineFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The application is kept only in a field, not in the arguments, so after recreation it is
        // null and onCreate falls back to the activity's application object.
        fragment.epbApplication = epbApplication;
        return fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes the adapter's current, possibly filtered, contents, not m_epbLocs.
        EpbLocAdapter adapter = getAdapter();
        EpbLoc epbLoc = adapter.getItem(position);

        epbApplication.m_epbInfo.m_epbUser.locId = epbLoc.locId;
        epbApplication.m_epbInfo.m_epbUser.locName = epbLoc.locName;
        epbApplication.m_epbInfo.m_epbUser.orgId = epbLoc.orgId;
        epbApplication.m_epbInfo.m_epbUser.orgName = epbLoc.orgName;
        // The user is marked logged in offline only, with the online flag cleared.
        epbApplication.m_epbInfo.m_epbUser.logined = false;
        epbApplication.m_epbInfo.m_epbUser.loginedOffline = true;

        // Persists the chosen location before leaving the screen, so the menu fragment finds it
        // already stored.
        epbApplication.saveInfo();

        MenuOfflineFragment menuOfflineFragment = MenuOfflineFragment.newInstance(epbApplication);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The transaction is not added to the back stack, so Back does not return to this list
        // through it.
        transaction.replace(R.id.mainActivityRelativeLayout, menuOfflineFragment, "menuFragment");
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }

        // On recreation both lists and the flag are restored; getAdapter can build the adapter
        // here because the activity is already attached.
        if(savedInstanceState != null) {

            @SuppressWarnings("unchecked")
            List<EpbLoc> allList = (List<EpbLoc>) savedInstanceState.getSerializable(KEY_ALL_EP_LOC_LIST);
            if(allList != null) {
                m_epbLocs = allList;
            }

            @SuppressWarnings("unchecked")
            List<EpbLoc> epLocList = (List<EpbLoc>) savedInstanceState.getSerializable(KEY_EP_LOC_LIST);
            if(epLocList != null) {
                getAdapter().clear();
                getAdapter().addAll(epLocList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_location, container, false);

        // Search box; each non-empty edit refilters the list.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);

        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Done and Enter-release are consumed without further action, because
                // filtering already happens on each text change.
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    return  true;
                }
                return false;
            }
        });

        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP);
            }
        });

        txtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied box triggers no refilter, so the list keeps the rows from the last
                // non-empty keyword.
                if(s.length() == 0) {
                    return;
                }
                findLocation();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.locationFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        View emptyView = view.findViewById(R.id.locationFragmentListEmptyView);
        listView.setEmptyView(emptyView);

        // During onCreateView getView() is still null, so getLocation cannot update the empty view
        // itself; it is adjusted here on the new root in both branches.
        if(!blockInitialized) {
            getLocation();
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Case-sensitive substring match of the search text against location id, location name,
     * organisation id and organisation name. For example, keyword "01" keeps a row whose locId is
     * "LOC01" or whose orgName contains "01". Any exception is shown as a toast and the search box
     * loses focus.
     */
    private void findLocation() {
        EditText txtInput = null;
        try {
            // The box is looked up through the activity's view tree, so this needs the fragment's
            // view to be attached.
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            String keyWord = txtInput.getText().toString();

            List<EpbLoc> list = new ArrayList<EpbLoc>();
            for (int i = 0, iSize = m_epbLocs.size(); i < iSize; i++) {
                EpbLoc epbLoc = m_epbLocs.get(i);
                if(epbLoc.locId.indexOf(keyWord) >= 0 || epbLoc.locName.indexOf(keyWord) >= 0 || epbLoc.orgId.indexOf(keyWord) >= 0 || epbLoc.orgName.indexOf(keyWord) >= 0) {
                    list.add(epbLoc);
                }
            }
            getAdapter().clear();
            getAdapter().addAll(list);

            // Marks the list as initialised, so a later view rebuild shows these rows instead of
            // querying again.
            blockInitialized = true;
            View view = getView();
            if(view != null) {
                adjustEmptyView(view, false);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuSetting = menu.findItem(R.id.menu_setting);
        MenuItem menuLocation = menu.findItem(R.id.menu_location);
        MenuItem menuLogout = menu.findItem(R.id.menu_logout);
        MenuItem menuExit = menu.findItem(R.id.menu_exit);
        MenuItem menuLoginInfo = menu.findItem(R.id.menu_login_info);
        MenuItem menuAbout = menu.findItem(R.id.menu_about);

        // Only Logout and About stay visible on this screen.
        menuSetting.setVisible(false);
        menuLocation.setVisible(false);
        menuLogout.setVisible(true);
        menuExit.setVisible(false);
        menuLoginInfo.setVisible(false);
        menuAbout.setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the rows currently shown, i.e. the filtered subset.
        ArrayList<EpbLoc> epbLocList = getAdapter().collectEpbLocList();
        outState.putSerializable(KEY_EP_LOC_LIST, epbLocList);
        // m_epbLocs is declared as List, so it is copied into an ArrayList to be stored as a
        // Serializable.
        outState.putSerializable(KEY_ALL_EP_LOC_LIST, new ArrayList<EpbLoc>(m_epbLocs));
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
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails with a RuntimeException.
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

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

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
     * Lazily creates the one adapter that onCreate, onCreateView, findLocation and getLocation all
     * share.
     */
    private EpbLocAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        return adapter = new EpbLocAdapter();
    }

    /**
     * processing true shows the loading text and progress bar and hides the no-data text; false
     * does the opposite. Any of these views missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean processing) {
        View noData = view.findViewById(R.id.noDataTextView);
        if(noData != null) {
            noData.setVisibility(processing ? View.GONE : View.VISIBLE);
        }

        View loadData = view.findViewById(R.id.loadDataTextView);
        if(loadData != null) {
            loadData.setVisibility(processing ? View.VISIBLE : View.GONE);
        }

        View loadDataProcess  = view.findViewById(R.id.loadDataProcessBar);
        if (loadDataProcess  != null) {
            loadDataProcess.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Queries the local database for selectable locations, replaces m_epbLocs and the adapter
     * contents with the result and sets blockInitialized. Errors are shown in an error message and
     * leave the previous lists in place.
     */
    private void getLocation() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(getActivity()).db;

            String sqlCommand = "";
            // Admins see every location joined to its organisation; others only see locations
            // linked to their user id in ep_user_loc with LOGIN_FLG 'Y'. Both queries sort by
            // organisation id, then location id.
            if(epbApplication.m_epbInfo.m_epbUser.adminFlg) {
                sqlCommand = "select a.LOC_ID ,"
                        + "a.name as LOC_NAME,"
                        + "b.ORG_ID,"
                        + "b.name ORG_NAME"
                        + " from EP_LOC a,EP_ORG b"
                        + " where a.org_ID= b.org_ID "
                        + " order by b.org_ID,a.loc_ID";
            } else {
                sqlCommand = "select a.loc_ID ," +
                        "a.name as LOC_NAME," +
                        "b.org_id," +
                        "b.name ORG_NAME" +
                        " from ep_loc a,ep_Org b,ep_user_loc c" +
                        " where a.org_id= b.org_id and a.loc_id = c.loc_id" +
                        " and c.user_id='" + epbApplication.m_epbInfo.m_epbUser.userId.replaceAll("'", "''") +"' and c.LOGIN_FLG = 'Y'" +
                        " order by b.org_id,a.loc_id";
            }

            List<EpbLoc> epbLocs = new ArrayList<EpbLoc>();

            Cursor cursor = db.rawQuery(sqlCommand, null);
            while (cursor.moveToNext()) {

                // Columns are read by the aliases and names used in the query; the cursor yields
                // one EpbLoc per row.
                String locId = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("LOC_ID")));
                String locName = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("LOC_NAME")));
                String orgId = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("ORG_ID")));
                String orgName = EpbFunction.getString(cursor.getString(cursor.getColumnIndex("ORG_NAME")));

                EpbLoc epbLoc = new EpbLoc();
                epbLoc.locId = locId;
                epbLoc.locName = locName;
                epbLoc.orgId = orgId;
                epbLoc.orgName = orgName;
                epbLocs.add(epbLoc);
            }
            this.m_epbLocs = epbLocs;

            EpbLocAdapter adapter = getAdapter();
            adapter.clear();
            adapter.addAll(m_epbLocs);

            blockInitialized = true;
            View view = getView();
            if(view != null) {
                adjustEmptyView(view, false);
            }

        } catch (Exception e) {
            MessageUtil.showErrorMessage(getActivity(), e.toString());
        }
    }

    private class EpbLocAdapter extends ArrayAdapter<EpbLoc> {

        public EpbLocAdapter() {
            // txtLocId is given to ArrayAdapter as its text field; getView then overwrites it with
            // locId.
            super(getActivity(), R.layout.login_fragment_location_item, R.id.txtLocId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row view, then all four text fields are filled
            // from the item.
            View view = super.getView(position, convertView, parent);

            EpbLoc epbLoc = getItem(position);

            final TextView txtLocId = (TextView) view.findViewById(R.id.txtLocId);
            txtLocId.setText(epbLoc.locId);

            final TextView txtLocName = (TextView) view.findViewById(R.id.txtLocName);
            txtLocName.setText(epbLoc.locName);

            final TextView txtOrgId = (TextView) view.findViewById(R.id.txtOrgId);
            txtOrgId.setText(epbLoc.orgId);

            final TextView txtOrgName = (TextView) view.findViewById(R.id.txtOrgName);
            txtOrgName.setText(epbLoc.orgName);

            return view;
        }

        /**
         * Copies the adapter's current rows into an ArrayList so they can be put in a Bundle.
         */
        public ArrayList<EpbLoc> collectEpbLocList() {
            ArrayList<EpbLoc> epbLocs = new ArrayList<EpbLoc>();
            for (int i = 0, iSize = getCount(); i < iSize; i++) {
                epbLocs.add(getItem(i));
            }
            return epbLocs;
        }
    }
}
