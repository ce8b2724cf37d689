package com.bririren.epb_handheld.haemail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HaEmailMainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** the fragment initialization parameters */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

	private EpbApplication epbApplication;

	/** flag to determine if fragment has been initialized */
	private boolean blockInitialized = false;

	private boolean bInit = false;
	private boolean bDefault = false;

	/** data adapter of the list view */
	private EpbDataAdapter adapter;

	private QueryAsyncTask queryAsyncTask = null;
	private GetEmailAsyncTask getEmailAsyncTask = null;

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

	public HaEmailMainFragment() {
		// empty constructor
	}

    public static HaEmailMainFragment newInstance(String param1, String param2) {
        HaEmailMainFragment fragment = new HaEmailMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        fragment.sAPP_CODE = param1;
        fragment.sHH_TYPE = param2;

        return fragment;
    }


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		EpbDataAdapter adapter = getAdapter();
		HaEmailItem item = adapter.getItem(position);
		open(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init
		this.epbApplication = (EpbApplication) getActivity().getApplication();
		if (getArguments() != null) {
			this.sAPP_CODE = getArguments().getString(ARG_PARAM1, "");
			this.sHH_TYPE = getArguments().getString(ARG_PARAM2, "");
		}
		if (savedInstanceState != null) {

			// restore state
			List<HaEmailItem> epbDataList = (List<HaEmailItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
			if (epbDataList != null) {
				EpbDataAdapter adapter = getAdapter();
				adapter.clear();
				adapter.addAll(epbDataList);
			}
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate layout
		View fragmentView = inflater.inflate(R.layout.haemail_fragment_main, container, false);
		Button btnNew = (Button) fragmentView.findViewById(R.id.btnNew);
		btnNew.setOnClickListener(this);
		Button btnRefresh = (Button) fragmentView.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		Button btnBack = (Button) fragmentView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ListView listView = (ListView) fragmentView.findViewById(R.id.haemailMainFragmentListView);
		listView.setAdapter(this.getAdapter());
		listView.setOnItemClickListener(this);
		listView.setEmptyView(fragmentView.findViewById(R.id.haemailMainFragmentListEmptyView));

		// initialize views
		if (!blockInitialized) {
			this.adjustEmptyView(fragmentView, false);
		}
		else {
			this.adjustEmptyView(fragmentView, false);
		}

		if (!this.bInit) {
			this.query();
			this.bInit = true;
		}

		return fragmentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				this.back();
				break;
			case R.id.btnNew:
				this.newEmail();
				break;
			case R.id.btnRefresh:
				this.query();
				break;
		}
	}

	private void back() {

		this.getActivity().finish();
	}

	private void open(HaEmailItem item) {

		if (this.getEmailAsyncTask != null) {
			this.getEmailAsyncTask.cancel(true);
		}
		this.getEmailAsyncTask = new GetEmailAsyncTask(item.sREC_KEY);
		this.getEmailAsyncTask.execute();
	}

	private void newEmail() {
        final Fragment emailEditFrag = HaEmailEditFragment.newInstance(this.sAPP_CODE, this.sHH_TYPE, "", "", "", "", "");

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.haEmailActivityRelativeLayout, emailEditFrag, "haEmailEditFragment");
        ft.addToBackStack(null);
        ft.commit();
	}

	private void query() {
		if (this.queryAsyncTask != null) {
			this.queryAsyncTask.cancel(true);
		}
		this.queryAsyncTask = new QueryAsyncTask(sHH_TYPE, sAPP_CODE);
		this.queryAsyncTask.execute();
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// store state
		outState.putSerializable(KEY_EP_DATA_LIST, this.getAdapter().collectEpbDataList());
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
	 * @return adapter used for retrieval of data
	 */
	private EpbDataAdapter getAdapter() {

		// data adapter
		if (this.adapter != null) {
			return this.adapter;
		}
		else {
			EpbDataAdapter adapter = new EpbDataAdapter();
			this.adapter = adapter;
			return adapter;
		}
	}

	/**
	 * Toggles between the "no data" text and the loading indicators.
	 *
	 * @param loading true to show the loading indicators instead of the "no data" text
	 */
	private void adjustEmptyView(View fragmentView, boolean loading) {

		// no data view
		View noDataTextView = fragmentView.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(loading ? View.GONE : View.VISIBLE);
		}
		View loadDataTextView = fragmentView.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		View loadDataProcessBar = fragmentView.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null) {
			loadDataProcessBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	private void setEnablement(boolean enabled) {

	}


	private class GetEmailAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final String sREC_KEY;

		private GetEmailAsyncTask(String sREC_KEY) {

			this.sREC_KEY = sREC_KEY;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... voids) {
			try {
				String locurl = epbApplication.m_epbSetting.m_url;
				String data = "";

				String url = locurl + "getData";
				String sql = "select A.FROM_USER_ID,B.NAME,A.TO_LIST,A.CC_LIST,A.SUBJECT,A.MESSAGE from EP_MAIL A,EP_USER B where A.FROM_USER_ID = B.USER_ID and A.REC_KEY = '" + sREC_KEY.replace("'", "''") + "'";
				JSONObject json = new JSONObject();
				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sql);
				json.put("data", jsonData);
				data = json.toString();

				// get data
				String jsonString = HttpClient.invoke(url, data);
				if (jsonString != null && !"".equals(jsonString)) {
					json = new JSONObject(jsonString);

					String status = EpbFunction.getString(json.getString("status"));
					String message = EpbFunction.getString(json.getString("message"));

					EpbReturnObject dto = new EpbReturnObject();
					dto.status = status;
					dto.message = message;
					dto.object = json;

					return dto;
				} else {

					// no return from HttpClient call
					EpbReturnObject dto = new EpbReturnObject();
					dto.status = "F";
					dto.message = getString(R.string.string_message_no_return_network);

					return dto;
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject dto = new EpbReturnObject();
				dto.status = "F";
				dto.message = message;

				return dto;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();

				if (getActivity() == null) {

					// no proper context is available
					Log.d(this.getClass().getName(), "context has been destroyed");

				} else if (!"S".equals(epbReturnObject.status)) {

					// request has not been successful
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

				} else {
					JSONObject obj = (JSONObject) epbReturnObject.object;
					obj = obj.getJSONObject("data");
					JSONArray jsonArray = obj.getJSONArray("item");
					if (jsonArray.length() < 1) {
						String message = getString(R.string.string_message_no_ducument);
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						return;
					}

					JSONObject jsonData = jsonArray.getJSONObject(0);
					HaEmailItem item = new HaEmailItem();
					item.sREC_KEY = this.sREC_KEY;
					item.sFROM_USER_ID = jsonData.optString("FROM_USER_ID", "");
					item.sFROM_USER_NAME = jsonData.optString("NAME", "");
					item.sTO_LIST = jsonData.optString("TO_LIST", "");
					item.sCC_LIST = jsonData.optString("CC_LIST", "");
					item.sSUBJECT = jsonData.optString("SUBJECT", "");
					item.sMESSAGE = jsonData.optString("MESSAGE", "");

					final Fragment emailFromFrag = HaEmailFromFragment.newInstance(sAPP_CODE, sHH_TYPE, item);

					FragmentManager fragmentManager = getActivity().getFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.haEmailActivityRelativeLayout, emailFromFrag, "haEmailFromFragment");
					ft.addToBackStack(null);
					ft.commit();

				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}

	}

	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final String sHH_TYPE;
		private final String sAPP_CODE;

		private QueryAsyncTask(String sHH_TYPE, String sAPP_CODE) {

			this.sHH_TYPE = sHH_TYPE;
			this.sAPP_CODE = sAPP_CODE;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... voids) {
			try {
				String locurl = epbApplication.m_epbSetting.m_url;
				String data = "";

				String url = locurl + "getData";
				String sql = "select REC_KEY,FROM_USER_ID,TO_LIST,SUBJECT,to_char(CREATE_DATE,'yyyy-MM-dd HH24:MI:SS') as CREATE_DATE" +
						" from EP_MAIL where TO_USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'", "''") + "' and STATUS_FLG = 'N' order by REC_KEY DESC";
				JSONObject json = new JSONObject();
				JSONObject jsonData = new JSONObject();
				jsonData.put("sql", sql);
				json.put("data", jsonData);
				data = json.toString();

				// get data
				String jsonString = HttpClient.invoke(url, data);
				if (jsonString != null && !"".equals(jsonString)) {
					json = new JSONObject(jsonString);

					String status = EpbFunction.getString(json.getString("status"));
					String message = EpbFunction.getString(json.getString("message"));

					EpbReturnObject dto = new EpbReturnObject();
					dto.status = status;
					dto.message = message;
					dto.object = json;

					return dto;
				} else {

					// no return from HttpClient call
					EpbReturnObject dto = new EpbReturnObject();
					dto.status = "F";
					dto.message = getString(R.string.string_message_no_return_network);

					return dto;
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject dto = new EpbReturnObject();
				dto.status = "F";
				dto.message = message;

				return dto;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();

				if (getActivity() == null) {

					// no proper context is available
					Log.d(this.getClass().getName(), "context has been destroyed");

				} else if (!"S".equals(epbReturnObject.status)) {

					// request has not been successful
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();

				} else {
					JSONObject obj = (JSONObject) epbReturnObject.object;
					obj = obj.getJSONObject("data");
					JSONArray jsonArray = obj.getJSONArray("item");
					List<HaEmailItem> list = new ArrayList<HaEmailItem>();
					for (int i = 0, len = jsonArray.length(); i < len; i++) {
						JSONObject jsonData = jsonArray.getJSONObject(i);
						HaEmailItem item = new HaEmailItem();

						item.sREC_KEY = jsonData.optString("REC_KEY", "");
						item.sFROM_USER_ID = jsonData.optString("FROM_USER_ID", "");
						item.sTO_LIST = jsonData.optString("TO_LIST", "");
						item.sSUBJECT = jsonData.optString("SUBJECT", "");
						item.sCREATE_DATE = jsonData.optString("CREATE_DATE", "");

						list.add(item);
					}

					EpbDataAdapter adapter = getAdapter();
					adapter.clear();
					adapter.addAll(list);

					// mark as initialized
					blockInitialized = true;

					// adjust empty view
					View fragmentView = HaEmailMainFragment.this.getView();
					if (fragmentView != null) {
						adjustEmptyView(fragmentView, false);
					}

				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}

	}

	private class EpbDataAdapter extends ArrayAdapter<HaEmailItem> {

		public EpbDataAdapter() {
			super(getActivity(), R.layout.haemail_fragment_main_item, R.id.txtFROM_USER_ID);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// assign view values here
			View view = super.getView(position, convertView, parent);

			HaEmailItem item = getItem(position);

			TextView txtFROM_USER_ID = (TextView) view.findViewById(R.id.txtFROM_USER_ID);
			TextView txtTO_LIST = (TextView) view.findViewById(R.id.txtTO_LIST);
			TextView txtSUBJECT = (TextView) view.findViewById(R.id.txtSUBJECT);
			TextView txtCREATE_DATE = (TextView) view.findViewById(R.id.txtCREATE_DATE);

			txtFROM_USER_ID.setText(item.sFROM_USER_ID);
			txtTO_LIST.setText(item.sTO_LIST);
			txtSUBJECT.setText(item.sSUBJECT);
			txtCREATE_DATE.setText(item.sCREATE_DATE);

			return view;
		}

		public ArrayList<HaEmailItem> collectEpbDataList() {
			ArrayList<HaEmailItem> collectedList = new ArrayList<HaEmailItem>();
			for (int i = 0; i < this.getCount(); i++) {
				HaEmailItem item = this.getItem(i);
				collectedList.add(item);
			}

			return collectedList;
		}

	}

	public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
