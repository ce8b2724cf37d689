/*
 * Lets the user pick the location to work under after login. On first view a LocationTask posts
 * the user ID and charset to the web service's userLocation method. The full result goes into
 * m_epbLocs and is shown through EpbLocAdapter. Typing in the input box narrows the adapter to
 * locations whose IDs or names contain the text. Tapping a row copies that location into the
 * shared user info, marks the user logged in, saves, and replaces this fragment with MenuFragment.
 * blockInitialized and the adapter's rows survive instance-state saves, so a recreated view does
 * not fetch again.
 */
package com.bririren.epb_handheld.login;

import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbLoc;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFragment extends BaseFragment
		implements AdapterView.OnItemClickListener {
	/**
	 * Bundle keys for the shown location list and the loaded flag written in onSaveInstanceState.
	 */
	private static final String KEY_EP_LOC_LIST = "epLocList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private EpbLocAdapter adapter;
	/**
	 * Set true once a fetch or a filter has filled the adapter; onCreateView starts a new fetch
	 * only while it is false.
	 */
	private boolean blockInitialized = false;
	private LocationTask locationTask;
	/**
	 * Full list from the last successful fetch or restored state. findLocation always filters this
	 * list, not the adapter's current rows.
	 */
	private List<EpbLoc> m_epbLocs = new ArrayList<>();
	private EpbApplication epbApplication;

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	/**
	 * epbApplication is set directly on the instance rather than through the arguments bundle. A
	 * fragment recreated by the system therefore starts with it null, and onCreate falls back to
	 * the activity's application.
	 */
	public static LocationFragment newInstance(EpbApplication _epbApplication) {
		LocationFragment fragment = new LocationFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.epbApplication = _epbApplication;
		return fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter's current rows, which may be a filtered subset.
		EpbLoc epbLoc = getAdapter().getItem(position);
		epbApplication.m_epbInfo.m_epbUser.locId = epbLoc.locId;
		epbApplication.m_epbInfo.m_epbUser.locName = epbLoc.locName;
		epbApplication.m_epbInfo.m_epbUser.orgId = epbLoc.orgId;
		epbApplication.m_epbInfo.m_epbUser.orgName = epbLoc.orgName;
		// logined true with loginedOffline false marks an online login. saveInfo stores the
		// updated user before the screen switches.
		epbApplication.m_epbInfo.m_epbUser.logined = true;
		epbApplication.m_epbInfo.m_epbUser.loginedOffline = false;
		// save
		epbApplication.saveInfo();

		MenuFragment fragment = MenuFragment.newInstance(epbApplication);

		FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Replaces whatever occupies mainActivityRelativeLayout with the menu, tagged
		// "menuFragment".
		transaction.replace(R.id.mainActivityRelativeLayout, fragment, "menuFragment");
		transaction.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before getAdapter() below, which reads m_epbSetting.padFlg.
		if (epbApplication == null) {
			epbApplication = (EpbApplication) getActivity().getApplication();
		}
		if (savedInstanceState != null){
			// The restored list is the adapter's rows at save time, so after a filter it is the
			// filtered subset. It also becomes the base list for later filtering.
			List<EpbLoc> epbLocList = (List<EpbLoc>) savedInstanceState.getSerializable(KEY_EP_LOC_LIST);
			if (epbLocList != null) {
				m_epbLocs = epbLocList;
				getAdapter().clear();
				getAdapter().addAll(epbLocList);
			}
			this.blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}
	}

	//inflate ui
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// padFlg picks the pad layout here, and getAdapter uses the same flag for the row layout.
		if(epbApplication.m_epbSetting.padFlg)
			view = inflater.inflate(R.layout.login_fragment_location_pad, container, false);
		else
			view = inflater.inflate(R.layout.login_fragment_location, container, false);
		EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
		txtInput.setSelectAllOnFocus(true);
		ControlUtil.editTextGetFocus(txtInput);
		txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Consumes the send and done actions and Enter on key-up (event is null for some
				// actions). Everything else returns false.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					return true;
				}
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					return true;
				}
				if (event != null) {
					if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
						if (KeyEvent.ACTION_UP == event.getAction()) {
							return true;
						}
					}
				}
				return false;
			}
		});
		txtInput.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Consumes Enter on key-up at the key-listener level as well.
				if (KeyEvent.KEYCODE_ENTER == keyCode)
				{
					if (KeyEvent.ACTION_UP == event.getAction()) {
						return true;
					}
				}
				return false;
			}
		});
		txtInput.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filtering runs only for non-empty text, so clearing the box leaves the last
				// filtered rows in place.
				if (s.length() != 0) {
					findLocation();
				}
			}
		});

		ListView listView = (ListView) view.findViewById(R.id.locationFragmentListView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		listView.setEmptyView(view.findViewById(R.id.locationFragmentListEmptyView));

		// Any earlier task is cancelled before a new one starts. The loading indicator stays up
		// until onPostExecute reports data.
		if (!this.blockInitialized) {
			if (this.locationTask != null) {
				this.locationTask.cancel(true);
			}
			this.locationTask = new LocationTask();
			this.locationTask.execute();
			// view no data temporarily
			adjustEmptyView(view, true);
		} else {
			// view has data
			adjustEmptyView(view, false);
		}

		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Matching is a case-insensitive substring search over locId, locName, orgId and orgName. For
	 * example, typing "hk" becomes "HK" and keeps a location whose locId is "HK01". The box is
	 * looked up through the activity's view tree. Any exception during the search is shown as a
	 * toast and the box loses focus.
	 */
	private void findLocation(){
		EditText txtInput = null;
		try{
			txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
			String keyWord = txtInput.getText().toString().toUpperCase();
			List<EpbLoc> epbLocs = new ArrayList<EpbLoc>();
			EpbLoc epbLoc;
			for(int i= 0, len = m_epbLocs.size(); i<len; i++){
				epbLoc = m_epbLocs.get(i);
				if( epbLoc.locId.toUpperCase().indexOf(keyWord)>=0
						|| epbLoc.locName.toUpperCase().indexOf(keyWord)>=0
						|| epbLoc.orgId.toUpperCase().indexOf(keyWord)>=0
						|| epbLoc.orgName.toUpperCase().indexOf(keyWord)>=0
						){
					epbLocs.add(epbLoc);
				}
			}
			getAdapter().clear();
			getAdapter().addAll(epbLocs);

			//set block
			this.blockInitialized = true;
			//has data
			View rootView = getView();
			if (rootView != null) {
				adjustEmptyView(rootView, false);
			}
		}catch(Exception e){
			Toast.makeText(this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			ControlUtil.editTextLostFocus(txtInput);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem mMenu_Setting = menu.findItem(R.id.menu_setting);
		MenuItem mMenu_Location = menu.findItem(R.id.menu_location);
		MenuItem mMenu_Logout = menu.findItem(R.id.menu_logout);
		MenuItem mMenu_Exit = menu.findItem(R.id.menu_exit);
		MenuItem mMenu_LoginInfo = menu.findItem(R.id.menu_login_info);
		MenuItem mMenu_About = menu.findItem(R.id.menu_about);

		// Only logout and about stay visible while choosing a location.
		mMenu_Setting.setVisible(false);
		mMenu_Location.setVisible(false);
		mMenu_Logout.setVisible(true);
		mMenu_Exit.setVisible(false);
		mMenu_LoginInfo.setVisible(false);
		mMenu_About.setVisible(true);
	}

	/**
	 * Saves the adapter's current rows, not m_epbLocs, so an active filter is what gets restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// serializable
		outState.putSerializable(KEY_EP_LOC_LIST, getAdapter().collectEpbLocList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	// onButtonPressed
	public void onButtonPressed(Uri uri) {
		// Forwards uri to the host only while attached, since onDetach clears mListener.
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement OnFragmentInteractionListener, or attaching throws a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener)context;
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
	 * Creates the adapter on first use with the pad or standard row layout and returns that same
	 * instance afterwards. epbApplication must already be set.
	 */
	private EpbLocAdapter getAdapter(){
        if(adapter != null){
            return adapter;
        }
        if(epbApplication.m_epbSetting.padFlg)
            return (adapter = new EpbLocAdapter(R.layout.login_fragment_location_item_pad));
        else
            return (adapter = new EpbLocAdapter(R.layout.login_fragment_location_item));
	}

	/**
	 * load true shows the loading text and progress bar and hides the no-data text; false does the
	 * reverse. Any of the three ids absent from the inflated layout is skipped.
	 */
	private void adjustEmptyView(View rootView, boolean load){
		// view no data temporarily or has data
        View v = rootView.findViewById(R.id.noDataTextView);
        if(v != null) {
			v.setVisibility(load?View.GONE:View.VISIBLE);
        }
		v = rootView.findViewById(R.id.loadDataTextView);
		if(v != null) {
			v.setVisibility(load?View.VISIBLE:View.GONE);

		}
		v = rootView.findViewById(R.id.loadDataProcessBar);
		if(v != null) {
			v.setVisibility(load?View.VISIBLE:View.GONE);

		}
	}

	private class EpbLocAdapter extends ArrayAdapter<EpbLoc> {
		public EpbLocAdapter(int layoutId) {
            // ArrayAdapter fills txtLocId from the item's toString. getView then overwrites it and
            // the other three fields with the location's values.
            super(LocationFragment.this.getActivity(), layoutId , R.id.txtLocId);
        }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
			EpbLoc epbLoc = this.getItem(position);
			((TextView)v.findViewById(R.id.txtLocId)).setText(epbLoc.locId);
			((TextView)v.findViewById(R.id.txtLocName)).setText(epbLoc.locName);
			((TextView)v.findViewById(R.id.txtOrgId)).setText(epbLoc.orgId);
			((TextView)v.findViewById(R.id.txtOrgName)).setText(epbLoc.orgName);
	//return view
			return v;
		}

		//save the epbLoc in ArrayList
		@SuppressWarnings("unchecked")
		public ArrayList<EpbLoc> collectEpbLocList(){
			ArrayList<EpbLoc> epbLocs = new ArrayList<EpbLoc>();
			// Copies the rows currently held, which is the filtered subset when a filter is
			// active.
			for(int i=0; i<this.getCount(); i++){
				epbLocs.add( this.getItem(i) );
			}
			return epbLocs;
		}
	}

	/**
	 * Runs the userLocation request off the main thread and returns an EpbReturnObject instead of
	 * throwing. Status "S" carries the parsed list in object; every failure path sets "F" with a
	 * message.
	 */
	private class LocationTask extends AsyncTask<BigDecimal, Void, EpbReturnObject> {
	@Override
	protected EpbReturnObject doInBackground(BigDecimal... params) {
		try {
		//return to Webservice
		String webService = epbApplication.m_epbSetting.m_url;
		String methodName = "userLocation";
		String url = webService + methodName;
		// The request body has the form {"data":{"charset":...,"userId":...}}.
		JSONObject jsObjRequest = new JSONObject();
		JSONObject jsObjData = new JSONObject();
		jsObjData.put("charset", epbApplication.charset);
		jsObjData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
		jsObjRequest.put("data", jsObjData);
		String jsonRequest = jsObjRequest.toString();
		String jsonResult = HttpClient.invoke(url, jsonRequest);
		EpbReturnObject returnObject = new EpbReturnObject();

		List<EpbLoc> epbLocs;
		// A null or empty response is reported as status "F" with the localized
		// no-return-from-network message.
		if(jsonResult==null || "".equals(jsonResult)){
			String status = "F";
			String message = getString(R.string.string_message_no_return_network);
			returnObject.status = status;
			returnObject.message = message;
		}else{
			JSONObject jsObjResult = new JSONObject(jsonResult);
			String status = EpbFunction.getString(jsObjResult.getString("status"));
			String message = EpbFunction.getString(jsObjResult.getString("message"));
			returnObject.status = status;
			returnObject.message = message;
			// Only status "S" leads to parsing data.loc; the server's status and message are kept
			// either way.
			if("S".equals(status)){
						JSONArray jsArrayLoc = jsObjResult.getJSONObject("data").getJSONArray("loc");
				int len = jsArrayLoc.length();
				//create the object
				epbLocs = new ArrayList<EpbLoc>();
				EpbLoc epbLoc;
				JSONObject jsObjLoc;
				for(int i=0; i<len; i++){
					jsObjLoc = jsArrayLoc.getJSONObject(i);
						epbLoc = new EpbLoc();
					// Missing fields default to empty strings, so rows parsed here never hold null
					// for the four matched fields.
					epbLoc.locId = jsObjLoc.optString("locId", "");
					epbLoc.locName = jsObjLoc.optString("locName", "");
					epbLoc.orgId = jsObjLoc.optString("orgId", "");
					epbLoc.orgName = jsObjLoc.optString("orgName", "");
					epbLocs.add(epbLoc);
				}
				returnObject.object = epbLocs;
			}
		}
		return returnObject;
		}catch(Throwable tr){
			String status = "F";
			String message = tr.getMessage();
			EpbReturnObject returnObject = new EpbReturnObject();
			returnObject.status = status;
			returnObject.message = message;
			return returnObject;
		}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(EpbReturnObject result) {
			// The dialog is dismissed before the activity check, so it closes even when the
			// fragment has been detached.
			ProgressDialogUtil.dismissProgressDialog();
			if (LocationFragment.this.getActivity() == null) {
				Log.d(getClass().getName(), "context has been destroyed");
        	return;
       		}
			// A failure only shows a toast and leaves blockInitialized unchanged, so if nothing
			// else set it, the next onCreateView fetches again.
			if(!"S".equals(result.status)){
				Toast.makeText(LocationFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
        	} else {
				List<EpbLoc> epbLocs = (List<EpbLoc>)result.object;
				if (epbLocs != null) {
					m_epbLocs= epbLocs;
					LocationFragment.this.getAdapter().clear();
					LocationFragment.this.getAdapter().addAll(epbLocs);
					//set block
					LocationFragment.this.blockInitialized = true;
					//has data
					View rootView = LocationFragment.this.getView();
					if (rootView != null) {
						adjustEmptyView(rootView, false);
					}
				}
        	}
       	}
		// progressDialog
		@Override
		protected void onPreExecute() {
			// Shows the shared progress dialog before the request starts; onPostExecute dismisses
			// it.
			ProgressDialogUtil.showProgressDialog(LocationFragment.this.getActivity());
		}
	}

	/**
	* This interface must be implemented by activities that contain this
	* fragment to allow an interaction in this fragment to be communicated
	* to the activity.
	*/
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
