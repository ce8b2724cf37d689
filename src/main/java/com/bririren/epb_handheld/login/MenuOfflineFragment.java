/*
 * Shows a fixed offline menu with two entries, an offline stocktake entry and an exit entry, held
 * in a lazily created ArrayAdapter that backs the list view. onCreateView connects the list to the
 * adapter and to this click handler, then builds the entries through loadApp only while
 * blockInitialized is still false. onSaveInstanceState writes the adapter contents and that flag
 * to the bundle, and onCreate reads them back, so a recreated fragment reuses the saved entries
 * instead of rebuilding them. Clicking the exit entry asks for confirmation and finishes the
 * activity; any other entry is handed to AppInvoke.invokeApp. The host context must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BaseFragment;
import com.bririren.epb_handheld.entity.EpbApp;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MenuOfflineFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MenuOfflineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MenuOfflineFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys under which the menu entries and the initialization flag are saved and restored.
     */
    private static final String KEY_EP_DATA_LIST = "epbDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;
    /**
     * Set to true by loadApp and carried through saved state; onCreateView rebuilds the menu only
     * while it is false.
     */
    private boolean blockInitialized = false;
    private boolean bInit = false;

    private EpbDataAdapter adapter;
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;

    public MenuOfflineFragment() {
        // Required empty public constructor
    }

    /**
     * Each row inflates login_fragment_menu_item; the base class first writes the item's toString
     * into itemAppNameTextView, and getView then replaces that text.
     */
    private class EpbDataAdapter extends ArrayAdapter<EpbApp> {
        public EpbDataAdapter() {
            // getActivity() must already be non-null the first time the adapter is created; the
            // first call comes from onCreate or onCreateView, when the fragment is attached.
            super(MenuOfflineFragment.this.getActivity(), R.layout.login_fragment_menu_item, R.id.itemAppNameTextView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call reuses convertView or inflates a new row, so the text and icon below
            // are set again on every bind.
            View view = super.getView(position, convertView, parent);
            EpbApp epbApp = getItem(position);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemAppNameTextView);
            // For example, appId "62AFE" shows as "62AFE" followed by two spaces and the localized
            // app name.
            itemNameTextView.setText(epbApp.appId + "  " + epbApp.appName);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // Only type "G" gets the node icon; every other type gets the leaf icon. Comparing
            // from the literal keeps a null appType from throwing.
            if ("G".equals(epbApp.appType)) {
                imageView.setImageResource(R.drawable.node);
            } else {
                imageView.setImageResource(R.drawable.leaf);
            }
            return view;
        }


        /**
         * Copies the entries in display order into an ArrayList, which is Serializable and can
         * therefore be put into the saved-state bundle.
         */
        public ArrayList<EpbApp> collectEpbDataList() {
            ArrayList<EpbApp> epbDataList = new ArrayList<EpbApp>();
            for (int i = 0; i < this.getCount(); ++i) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param epbApplication the application state used by this fragment
     * @return A new instance of fragment MenuOfflineFragment.
     */
    public static MenuOfflineFragment newInstance(EpbApplication epbApplication) {
        // The arguments bundle stays empty. epbApplication is assigned straight to the instance,
        // so it is not kept when the system recreates the fragment through the empty constructor.
        MenuOfflineFragment fragment = new MenuOfflineFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight to an adapter index because the list has no header rows.
        EpbApp epbApp = getAdapter().getItem(position);
        // Only the exit entry built in loadApp carries appCode "HAEXIT"; every other entry
        // launches an app.
        if ("HAEXIT".equals(epbApp.appCode)) {
            String message_information = getString(R.string.string_information);
            String message_want_exit = getString(R.string.string_message_want_exit);
            String message_yes = getString(R.string.string_yes);
            String message_no = getString(R.string.string_no);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(message_information).setMessage(message_want_exit).setIcon(R.drawable.question)
                    .setPositiveButton(message_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the host activity ends the whole offline menu, not just this
                            // fragment.
                            getActivity().finish();
                        }
                    })

                    .setNegativeButton(message_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

        } else {
            // 调用App
            AppInvoke.invokeApp(getActivity(), epbApp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // load saved list data
            List<EpbApp> epbDataList = (List<EpbApp>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            // If the bundle has no saved list, the adapter keeps whatever entries it already
            // holds.
            if (epbDataList != null)
            {
                getAdapter().clear();
                getAdapter().addAll(epbDataList);

            }

            // Defaults to false when the key is absent, so onCreateView builds the menu from
            // scratch.
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.login_fragment_menu, container, false);
        ((ListView) rootView.findViewById(R.id.menuFragmentListView))
                .setAdapter(getAdapter());
        ((ListView) rootView.findViewById(R.id.menuFragmentListView)).setOnItemClickListener(this);
        ((ListView) rootView.findViewById(R.id.menuFragmentListView))
                .setEmptyView(rootView.findViewById(R.id.menuFragmentListEmptyView));

        // On first creation the entries are built here. When state was restored, the saved entries
        // are kept, and the empty view is switched to its no-data text.
        if (!blockInitialized) {
            loadApp();
        } else {
            adjustEmptyView(rootView, false);
        }

        // Without this call, onPrepareOptionsMenu is not invoked for this fragment.
        this.setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every one of these six ids must exist in the host's options menu, because each result is
        // used without a null check.
        MenuItem menuItemSetting = menu.findItem(R.id.menu_setting);
        MenuItem menuItemLocation = menu.findItem(R.id.menu_location);
        MenuItem menuItemLogout = menu.findItem(R.id.menu_logout);
        MenuItem menuItemExit = menu.findItem(R.id.menu_exit);
        MenuItem menuItemLoginInfo = menu.findItem(R.id.menu_login_info);
        MenuItem menuItemAbout = menu.findItem(R.id.menu_about);

        // The settings and exit items are hidden; location, logout, login info and about are
        // shown.
        menuItemSetting.setVisible(false);
        menuItemLocation.setVisible(true);
        menuItemLogout.setVisible(true);
        menuItemExit.setVisible(false);
        menuItemLoginInfo.setVisible(true);
        menuItemAbout.setVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the adapter contents lets onCreate restore the same entries without calling
        // loadApp again.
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
        // The host is taken from the context passed in, so the activity must implement the
        // listener interface.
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
        // Dropping the host reference means onButtonPressed does nothing after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Creates the adapter once and returns the same instance afterwards, so onCreate and
     * onCreateView fill and bind the same list.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * On API 24 and later it reads the first entry of the locale list; on older versions it reads
     * the single locale field. The result is the language code, such as "en".
     */
    public static String getSysLang(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        String lang = locale.getLanguage();
        return lang;
    }

    /**
     * Passing true shows the loading text and progress bar and hides the no-data text; passing
     * false does the opposite. Any of the three views that the layout lacks is skipped.
     */
    private void adjustEmptyView(View rootView, boolean loadFlag) {
        if (rootView.findViewById(R.id.noDataTextView) != null) {
            rootView.findViewById(R.id.noDataTextView).setVisibility(loadFlag ? View.GONE : View.VISIBLE);
        }
        if (rootView.findViewById(R.id.loadDataTextView) != null) {
            rootView.findViewById(R.id.loadDataTextView).setVisibility(loadFlag ? View.VISIBLE : View.GONE);
        }
        if (rootView.findViewById(R.id.loadDataProcessBar) != null) {
            rootView.findViewById(R.id.loadDataProcessBar).setVisibility(loadFlag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the two menu entries in display order: stocktake first, exit last.
     */
    private void loadApp() {
        String message_exit = getString(R.string.string_exit);

        List<EpbApp> epbMenuList = new ArrayList<EpbApp>();

        EpbApp epbApp = new EpbApp();
        epbApp.refAppId = "62A";
        epbApp.appId = "62AFE";
        epbApp.appCode = "HASTOCKTAKEOFFLINE";
        epbApp.appName = getString(R.string.string_offline_stocktake);
        // Type "J" is not "G", so the row gets the leaf icon.
        epbApp.appType = "J";
        epbMenuList.add(epbApp);

        epbApp = new EpbApp();
        epbApp.appType = "J";
        epbApp.refAppId = "62A";
        // The exit entry uses "HAEXIT" as both appId and appCode; onItemClick checks only appCode.
        epbApp.appId = "HAEXIT";
        epbApp.appCode = "HAEXIT";
        epbApp.appName = message_exit;
        epbMenuList.add(epbApp);

        // Clearing first means calling this again replaces the entries instead of duplicating
        // them.
        getAdapter().clear();
        getAdapter().addAll(epbMenuList);

        blockInitialized = true;
        // When called from onCreateView, getView() is still null because the view has not been
        // returned yet, so the empty-view adjustment is skipped on that path.
        View rootView = getView();
        if (rootView != null) {
            adjustEmptyView(rootView, false);
        }
    }

}
