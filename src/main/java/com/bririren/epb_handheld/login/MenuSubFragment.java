/*
 * Shows one level of a hierarchical menu built from the EpbApp list passed to newInstance. A group
 * entry ("G") that has children pushes a new MenuSubFragment for its child list onto the back
 * stack, and a "HABACK" entry pops it. Any other entry is launched through AppInvoke.invokeApp,
 * either directly or, when privFlg is set, only after CheckAppPriviligeAsyncTask posts a privilege
 * check to the server and gets right "Y" back. onSaveInstanceState saves the adapter contents,
 * onCreate restores them into appList, and onCreateView refills the adapter from appList each time
 * it builds the view. getAdapter needs epbApplication, so onCreate must fill that field before the
 * adapter is first created.
 */
package com.bririren.epb_handheld.login;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbApp;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MenuSubFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MenuSubFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MenuSubFragment extends Fragment implements AdapterView.OnItemClickListener {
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
    private boolean blockInitialized = false;
    /**
     * Holds the latest privilege check; a new click cancels it before starting another.
     */
    private CheckAppPriviligeAsyncTask checkAppPriviligeAsyncTask = null;

    private EpbDataAdapter adapter;
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    /**
     * Source of the entries that onCreateView loads. It comes from newInstance, or from the saved
     * bundle after recreation.
     */
    private List<EpbApp> appList;

    public MenuSubFragment() {
        // Required empty public constructor
    }

    private class EpbDataAdapter extends ArrayAdapter<EpbApp> {
        /**
         * The row layout is chosen by getAdapter, either the pad layout or the phone layout.
         */
        public EpbDataAdapter(int resource) {
            super(MenuSubFragment.this.getActivity(), resource, R.id.itemAppNameTextView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call reuses convertView or inflates a new row, so the text and icon below
            // are set again on every bind.
            View view = super.getView(position, convertView, parent);
            EpbApp epbApp = getItem(position);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemAppNameTextView);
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
         * Copies the entries in display order into a Serializable ArrayList so they can be stored
         * in the bundle.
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
     * @param appList the menu entries to show
     * @return A new instance of fragment MenuSubFragment.
     */
    public static MenuSubFragment newInstance(EpbApplication epbApplication, List<EpbApp> appList) {
        // The arguments bundle stays empty. Both fields are set on the instance directly, which is
        // why onCreate and the saved state have to fill them in again after recreation.
        MenuSubFragment fragment = new MenuSubFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.appList = appList;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EpbApp epbApp = getAdapter().getItem(position);
        if ("G".equals(epbApp.appType)) {
            // A group with no children does nothing, so the user stays on the current level.
            if (epbApp.appList.size() <= 0) {
                return;
            }
            MenuSubFragment menuSubFragment = MenuSubFragment.newInstance(epbApplication, epbApp.appList);
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Replaces the content of mainActivityRelativeLayout and adds the change to the back
            // stack, so the back key or a "HABACK" entry returns to this level.
            ft.replace(R.id.mainActivityRelativeLayout, menuSubFragment, "menuSubFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            if ("HABACK".equals(epbApp.appCode)) {
                // Popping the back stack returns to whichever menu level was shown before this
                // one.
                getActivity().getFragmentManager().popBackStack();
            } else {
                // With privilege checking switched on, the app starts only after the server grants
                // access. Otherwise it starts at once.
                if (epbApplication.m_epbSetting.privFlg) {
                    if (checkAppPriviligeAsyncTask != null) {
                        // Cancelling the earlier task (through AsyncTask) prevents its
                        // onPostExecute from running, so only the latest click can launch an app
                        // or show a result.
                        checkAppPriviligeAsyncTask.cancel(true);
                    }
                    // A new task is created on every click because an AsyncTask instance can be
                    // executed only once.
                    checkAppPriviligeAsyncTask = new CheckAppPriviligeAsyncTask(epbApp);
                    checkAppPriviligeAsyncTask.execute();
                } else {
                    // 调用App
                    AppInvoke.invokeApp(getActivity(), epbApp);
                }
            }
        }
    }

    private class CheckAppPriviligeAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final EpbApp epbApp;

        private CheckAppPriviligeAsyncTask(EpbApp epbApp) {
            this.epbApp = epbApp;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url_checkAppPrivilige = epbApplication.m_epbSetting.m_url + "checkAppPrivilige";

                JSONObject postJSON = new JSONObject();
                JSONObject requestData = new JSONObject();
                requestData.put("charset", epbApplication.charset);
                requestData.put("appCode", epbApp.appCode);
                requestData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                requestData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                postJSON.put("data", requestData);

                String responseJSON = HttpClient.invoke(url_checkAppPrivilige, postJSON.toString());
                // A null or empty reply is reported as status "F" with the localized no-network
                // message.
                if (responseJSON == null || "".equals(responseJSON)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject resultJSON = new JSONObject(responseJSON);
                // getString throws when "status" or "message" is missing; the catch below turns
                // that into an "F" result carrying the exception message.
                String status = EpbFunction.getString(resultJSON.getString("status"));
                String message = EpbFunction.getString(resultJSON.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                // The parsed reply is kept so that onPostExecute can read its "data" object.
                epbReturnObject.object = resultJSON;
                return epbReturnObject;
            } catch (Throwable e) {
                String error = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = error;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts; onPostExecute always dismisses
            // it.
            ProgressDialogUtil.showProgressDialog(MenuSubFragment.this.getActivity());
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // The dialog is dismissed before the isAdded check, so it does not stay on screen
                // when the fragment has already left its activity.
                ProgressDialogUtil.dismissProgressDialog();
                if (!MenuSubFragment.this.isAdded()) {
                    return;
                }
                String message_information = MenuSubFragment.this.getString(R.string.string_information);
                String message_ok = MenuSubFragment.this.getString(R.string.string_ok);
                AlertDialog.Builder builder;
                AlertDialog alertDialog;
                // Only an "S" reply is inspected further. A missing "right" field defaults to "N",
                // which counts as no permission.
                if ("S".equals(result.status)) {
                    JSONObject resultJSON = (JSONObject) result.object;
                    // getJSONObject throws if the reply has no "data" object; the catch below then
                    // shows the exception message in a toast.
                    JSONObject data = resultJSON.getJSONObject("data");
                    String right = data.optString("right", "N");
                    if ("Y".equals(right)) {
                        AppInvoke.invokeApp(MenuSubFragment.this.getActivity(), epbApp);
                    } else {
                        String message = getString(R.string.string_no_privilige);
                        builder = new AlertDialog.Builder(MenuSubFragment.this.getActivity());
                        builder.setTitle(message_information).setMessage(message).setIcon(R.drawable.info)
                                .setPositiveButton(message_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        alertDialog = builder.create();

                        alertDialog.show();
                    }
                } else {
                    // 显示错误信息
                    String message = result.message;
                    builder = new AlertDialog.Builder(MenuSubFragment.this.getActivity());
                    builder.setTitle(message_information).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(message_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog = builder.create();

                    alertDialog.show();
                }
            } catch (Exception e) {
                // Covers errors from reading the reply or building the dialog. The toast is
                // skipped when the fragment has no activity.
                ProgressDialogUtil.dismissProgressDialog();
                if (MenuSubFragment.this.getActivity() != null) {
                    Toast.makeText(MenuSubFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated through the empty constructor has no epbApplication, so it is taken
        // from the activity's Application. This has to happen before getAdapter is called below.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (savedInstanceState != null) {
            // load saved list data
            List<EpbApp> epbDataList = (List<EpbApp>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null)
            {
                // The restored list also replaces appList, because onCreateView reloads the
                // adapter from appList.
                appList = epbDataList;
                getAdapter().clear();
                getAdapter().addAll(epbDataList);

            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.login_fragment_menu_sub, container, false);
        ((ListView) rootView.findViewById(R.id.menuFragmentListView))
                .setAdapter(getAdapter());
        ((ListView) rootView.findViewById(R.id.menuFragmentListView)).setOnItemClickListener(this);
        ((ListView) rootView.findViewById(R.id.menuFragmentListView))
                .setEmptyView(rootView.findViewById(R.id.menuFragmentListEmptyView));

        // The adapter is refilled from appList on every view creation, for example when returning
        // from the back stack, so it always matches the list this level was created with.
        getAdapter().clear();
        getAdapter().addAll(appList);
        blockInitialized = true;
        // The empty view only appears when the list has no entries, and then it shows the no-data
        // text rather than the loading state.
        adjustEmptyView(rootView, false);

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
        // onCreate restores this list into both appList and the adapter.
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

    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }

        // padFlg picks the pad row layout. Reading it requires epbApplication to be non-null,
        // which onCreate ensures.
        if (epbApplication.m_epbSetting.padFlg) {
            adapter = new EpbDataAdapter(R.layout.login_fragment_menu_item_pad);
        } else {
            adapter = new EpbDataAdapter(R.layout.login_fragment_menu_item);
        }

        return adapter;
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

}
