/*
 * Shows the cartons on one pallet in a list and, when a carton is tapped, fetches that carton's
 * header and lines from the server and opens a carton enquiry screen. newInstance passes the
 * pallet code through the arguments bundle and the carton list and settings through plain fields.
 * onCreateView fills the single adapter from that list once, guarded by blockInitialized, and
 * onSaveInstanceState and onCreate carry the adapter contents across recreation. A tap starts
 * EnquiryCartonAsyncTask, whose onPostExecute parses the reply and replaces this screen with
 * PickPackEnquiryCartonFragment on the back stack.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickPackEnquiryPalletFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * 已加载的數據清單
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	/**
	 * 是否初始化完成
	 */
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private String mParam1;
	private String mParam2;
	// 基本参数
	private String sHH_TYPE = "";
	/**
	 * Set only by newInstance and only passed on to the carton screen, so it is back to empty if
	 * the system recreates this fragment.
	 */
	private String sAPP_CODE = "";
	/**
	 * Replaced in onCreate by the activity's application, so it is also available after
	 * recreation.
	 */
	private EpbApplication epbApplication;
	private OnFragmentInteractionListener mListener;
	private EpbDataAdapter adapter;
	/** 是否初始化完成 */
	private boolean blockInitialized = false;
	/**
	 * At most one carton lookup is kept; enquiryCarton cancels the previous task before starting a
	 * new one.
	 */
	private EnquiryCartonAsyncTask enquiryCartonAsyncTask = null;
	/**
	 * Also kept in the arguments bundle and read back in onCreate, so it survives recreation.
	 */
	private String sPALLET_CODE = "";
	/**
	 * newInstance stores the caller's list itself. It is used only for the first fill of the
	 * adapter; after recreation the saved adapter contents are used instead.
	 */
	private List<HH7_CARTON_MAS> EpbDataList = new ArrayList<HH7_CARTON_MAS>();

	/**
	 * Only the pallet code goes into the arguments bundle; the other values live in fields that
	 * are not restored when the fragment is recreated.
	 */
	public static PickPackEnquiryPalletFragment newInstance(
			String sAPP_CODE, String sHH_TYPE,
			EpbApplication epbApplication, String sPALLET_CODE, List<HH7_CARTON_MAS> EpbDataList) {
		PickPackEnquiryPalletFragment fragment = new PickPackEnquiryPalletFragment();
		Bundle args = new Bundle();
		args.putString("PALLET_CODE", sPALLET_CODE);
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		fragment.sPALLET_CODE = sPALLET_CODE;
		fragment.EpbDataList = EpbDataList;
		return fragment;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view,
			int position, long id) {
		HH7_CARTON_MAS bean = getAdapter().getItem(position);
		enquiryCarton(bean);
	}

	private void enquiryCarton(HH7_CARTON_MAS bean) {
		// cancel(true) on an old task means AsyncTask calls onCancelled instead of onPostExecute
		// for it, so a quick second tap cannot open two carton screens.
		if (enquiryCartonAsyncTask != null) {
			enquiryCartonAsyncTask.cancel(true);
			enquiryCartonAsyncTask = null;
		}
		this.enquiryCartonAsyncTask = new EnquiryCartonAsyncTask(bean.sREC_KEY);
		enquiryCartonAsyncTask.execute();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			back();
			break;
		}
	}

	private void back() {
		// Returns to whatever screen was below this one on the back stack.
		getActivity().getFragmentManager().popBackStack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any getAdapter call below, because getAdapter reads padFlg from it.
		epbApplication = (EpbApplication) getActivity().getApplication();
		// The current field value is the default, so a missing key keeps what newInstance set.
		sPALLET_CODE = getArguments().getString("PALLET_CODE", sPALLET_CODE);
		// Restores the adapter contents and sets blockInitialized, so onCreateView does not
		// overwrite the restored rows with the empty EpbDataList.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			List<HH7_CARTON_MAS> collectEpbDataLst = (List<HH7_CARTON_MAS>) savedInstanceState
					.getSerializable(KEY_EP_DATA_LIST);
			if (collectEpbDataLst != null) {
				getAdapter().clear();
				getAdapter().addAll(collectEpbDataLst);
			}
			blockInitialized = savedInstanceState.getBoolean(
					KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 根据pad,或非pad产生视图
		View view;
		// The item layout in getAdapter is chosen by the same flag, so the pad and phone layouts
		// must both define the ids looked up here.
		if (epbApplication.m_epbSetting.padFlg) {
			view = inflater.inflate(R.layout.pickpack_fragment_enquiry_pallet_pad,
					container, false);
		} else {
			view = inflater.inflate(R.layout.pickpack_fragment_enquiry_pallet, container,
					false);
		}
		EditText txtPALLET_CODE = (EditText) view
				.findViewById(R.id.txtPALLET_CODE);
		// The pallet code is shown read-only.
		ControlUtil.setEditTextEnable(txtPALLET_CODE, false);
		txtPALLET_CODE.setText(sPALLET_CODE);

		Button btn = (Button) view.findViewById(R.id.btnBack);
		btn.setOnClickListener(this);

		// 数据展示ListView
		ListView listView = (ListView) view
				.findViewById(R.id.dataFragmentListView);
		// 设定Adapter
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		// 设定EmptyView
		listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
		// Runs only on the first view creation. When the user comes back from the carton screen,
		// the view is rebuilt but the adapter field keeps its rows, so they are not reloaded.
		if (!blockInitialized) {
			// 初始化列表数据
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);
			blockInitialized = true;
		}
		// 动态设定DataList为空时的显示
		adjustEmptyView(view, true);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves a snapshot ArrayList of the adapter rows; the HH7_CARTON_MAS items must be
		// serializable when the bundle is written.
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter()
				.collectEpbDataList());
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
		// The host activity must implement the listener, otherwise attaching fails with a
		// RuntimeException.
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
		// Cleared so that onButtonPressed does nothing once the fragment is detached from its
		// activity.
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	private class EnquiryCartonAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		private String sREC_KEY = "";
		private EnquiryCartonAsyncTask(String sREC_KEY) {
			this.sREC_KEY = sREC_KEY;
		}
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "getDatas";
				// Query 0 reads the carton header by REC_KEY and query 1 reads its lines sorted by
				// STK_ID. The key text is inserted as it stands.
				String[] sqls = new String[] {
						"select SRC_CODE,SRC_LOC_ID,SRC_DOC_ID,CARTON_CODE,PALLET_CODE from CARTONMAS where REC_KEY="
								+ sREC_KEY,
						"select PLU_ID,STK_ID,STKATTR1,STKATTR2,NAME,MODEL,STK_QTY,UOM_ID from CARTONLINE where MAS_REC_KEY="
								+ sREC_KEY + " order by STK_ID" };
				// The request body is {"data":{"sqls":[{sql,index:0},{sql,index:1}]}}.
				// onPostExecute reads the results back as data.item0 and data.item1, matching
				// these indexes.
				JSONObject content = new JSONObject();
				JSONObject data = new JSONObject();
				JSONArray sqlsArray = new JSONArray();
				JSONObject sql0 = new JSONObject();
				sql0.put("sql", sqls[0]);
				sql0.put("index", 0);
				sqlsArray.put(sql0);
				JSONObject sql1 = new JSONObject();
				sql1.put("sql", sqls[1]);
				sql1.put("index", 1);
				sqlsArray.put(sql1);
				data.put("sqls", sqlsArray);
				content.put("data", data);
				String sReturn = HttpClient.invoke(url, content.toString());
				// A null or empty reply becomes status "F" with the no-network message.
				if (sReturn != null && !"".equals(sReturn)) {
					JSONObject outputjson = new JSONObject(sReturn);
					String status = EpbFunction.getString(outputjson
							.getString("status"));
					String message = EpbFunction.getString(outputjson
							.getString("message"));
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					// The whole reply is kept so that parsing happens later, on the UI thread.
					epbReturnObject.object = outputjson;
					return epbReturnObject;
				} else {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}
			} catch (Throwable e) {
				String errString = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errString;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is dismissed at the start of onPostExecute.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				Context context = getActivity();
				// If the activity is gone, parsing and navigation are skipped; the finally block
				// still runs.
				if (context == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				// Any status other than "S" shows the server's message and stops.
				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject json = (JSONObject) result.object;
				JSONObject jsonData = json.getJSONObject("data");
				JSONArray item0Array = jsonData.getJSONArray("item0");
				// Only the first header row is used. An empty item0 means the key matched no
				// carton.
				if (item0Array.length() >= 1) {
					JSONObject item = item0Array.getJSONObject(0);
					final HH7_CARTON_MAS mas = new HH7_CARTON_MAS();
					mas.sREC_KEY = sREC_KEY;
					mas.sCARTON_CODE = item.optString("CARTON_CODE", "");
					mas.sSRC_CODE = item.optString("SRC_CODE", "");
					mas.sSRC_LOC_ID = item.optString("SRC_LOC_ID", "");
					mas.sSRC_DOC_ID = item.optString("SRC_DOC_ID", "");
					mas.sPALLET_CODE = item.optString("PALLET_CODE", "");
					// item1
					JSONArray item1Array = jsonData.getJSONArray("item1");
					int item1ArraySize = item1Array.length();
					for (int i = 0; i < item1ArraySize; i++) {
						item = item1Array.getJSONObject(i);
						HH7_CARTON_LINE line = new HH7_CARTON_LINE();
						line.sPLU_ID = item.optString("PLU_ID", "");
						line.sSTK_ID = item.optString("STK_ID", "");
						line.sSTKATTR1 = item.optString("STKATTR1", "");
						line.sSTKATTR2 = item.optString("STKATTR2", "");
						line.sNAME = item.optString("NAME", "");
						line.sMODEL = item.optString("MODEL", "");
						// A missing STK_QTY gives zero. A non-numeric value throws
						// NumberFormatException, which the catch below shows as a toast.
						line.dSTK_QTY = new BigDecimal(item.optString(
								"STK_QTY", "0"));
						line.sUOM_ID = item.optString("UOM_ID", "");
                        // The unit name is filled with the unit id itself.
                        line.sUOM_ID_NAME = line.sUOM_ID;
						mas.m_Carton_Line_List.add(line);
					}
					// The next screen receives only the record key.
					PickPackEnquiryCartonFragment fragment = PickPackEnquiryCartonFragment
							.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,
									mas.sREC_KEY);
					FragmentTransaction ft = getActivity().getFragmentManager()
							.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.pickpackActivityRelativeLayout, fragment,
							"pickPackEnquiryCartonFragment");
					// Being on the back stack lets back() on the carton screen return here; this
					// view is then recreated and the kept adapter supplies the rows.
					ft.addToBackStack(null);
					ft.commit();
				} else {
					Toast.makeText(getActivity(), "Can not find this carton",
							Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				// Any JSON, parsing or transaction error is shown to the user as a toast instead
				// of being thrown.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * An ArrayAdapter whose built-in text binding targets txtCARTON_CODE; getView then overwrites
	 * the four shown fields from the bean.
	 */
	private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_MAS> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass reuses convertView and writes the item's toString into
			// txtCARTON_CODE, which is replaced below.
			View view = super.getView(position, convertView, parent);
			HH7_CARTON_MAS bean = getItem(position);
			LinearLayout linenear = (LinearLayout) view
					.findViewById(R.id.linenear);
			showBackgroundColor(linenear, bean);
			TextView txtREC_KEY = (TextView) view.findViewById(R.id.txtREC_KEY);
			TextView txtCARTON_CODE = (TextView) view
					.findViewById(R.id.txtCARTON_CODE);
			TextView txtSRC_CODE = (TextView) view
					.findViewById(R.id.txtSRC_CODE);
			TextView txtSRC_DOC_ID = (TextView) view
					.findViewById(R.id.txtSRC_DOC_ID);
			txtREC_KEY.setText(bean.sREC_KEY);
			txtCARTON_CODE.setText(bean.sCARTON_CODE);
			txtSRC_CODE.setText(bean.sSRC_CODE);
			txtSRC_DOC_ID.setText(bean.sSRC_DOC_ID);
			return view;
		}

		/**
		 * 收集EPB数据
		 * 
		 * @return epb数据
		 */
		public ArrayList<HH7_CARTON_MAS> collectEpbDataList() {
			// Copies the rows into a new list so the saved state does not share the adapter's
			// storage.
			ArrayList<HH7_CARTON_MAS> epbDataList = new ArrayList<HH7_CARTON_MAS>();
			for (int i = 0; i < getCount(); i++) {
				epbDataList.add(getItem(i));
			}
			return epbDataList;
		}

		public EpbDataAdapter(int itemLayoutResId) {
			// getActivity is read at construction, so the adapter must first be requested while
			// the fragment is attached.
			super(getActivity(), itemLayoutResId, R.id.txtCARTON_CODE);
		}
	}

	/**
	 * Built once and then reused across view recreations, which is how the rows survive a return
	 * from the carton screen.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
            return adapter;
        }
		// 根据设定,取得有关模板
		int templateResId;
		if (epbApplication.m_epbSetting.padFlg) {
			templateResId = R.layout.pickpack_fragment_enquiry_pallet_pad_item;
		} else {
			templateResId = R.layout.pickpack_fragment_enquiry_pallet_item;
		}
		adapter = new EpbDataAdapter(templateResId);
		return adapter;
	}

	private void setEnablement(boolean enable) {

	}

	private void showBackgroundColor(LinearLayout linenear, HH7_CARTON_MAS bean) {

	}

	/**
	 * 动态调整列表为空时的显示
	 * 
	 * @param view
	 * @param dataListScrollFlag
	 */
	private void adjustEmptyView(View view, boolean dataListScrollFlag) {
		// TextView显示
		View txtvNoData = view.findViewById(R.id.noDataTextView);
		// Each status view may be absent from a layout; the null checks let both the pad and phone
		// layouts work.
		if (txtvNoData != null) {
            txtvNoData.setVisibility(View.GONE);
        }
		View txtvLoadData = view.findViewById(R.id.loadDataTextView);
		if (txtvLoadData != null) {
            txtvLoadData.setVisibility(View.GONE);
        }
		// 提示图
		View pbLoadData = view.findViewById(R.id.loadDataProcessBar);
		if (pbLoadData != null) {
            pbLoadData.setVisibility(View.GONE);
        }
	}
}
