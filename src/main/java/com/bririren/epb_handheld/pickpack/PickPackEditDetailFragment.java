/*
 * Lists the lines of a pick-pack bill that still have quantity left to pack, lets the user tick
 * lines, and packs the ticked lines into a new carton through a "cartonPackDetail" server request.
 * EpbDataList holds the same HH7_LINE objects as the bill's line list, so ticking and packing
 * change the bill's lines directly. calculate and showInfo keep the quantity and count labels in
 * step with the ticks. packDetail sends the ticked lines to a background task; on success the task
 * records the carton and its lines on the bill, adds the packed quantities, rebuilds the list, and
 * leaves the screen once nothing is left. The running flag blocks select and pack actions while a
 * request is outstanding.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickPackEditDetailFragment extends Fragment 
implements 
			View.OnClickListener
			, AdapterView.OnItemClickListener
			{

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  private String mParam1;
  private String mParam2;
  /**
   * Set in onAttach from the host activity and cleared in onDetach.
   */
  private OnFragmentInteractionListener mListener;

  /**
   * Built lazily by getAdapter; selectAll and selectNone read this field directly and rely on
   * onCreateView having created it first.
   */
  private EpbDataAdapter adapter;
  private String sHH_TYPE="";
  private String sAPP_CODE="";
  private CommonInterface m_CommonInterface;
  private EpbApplication epbApplication;
  /**
   * True once the adapter has been loaded from EpbDataList; saved with the state so a recreated
   * view does not reload over the list restored in onCreate.
   */
  private boolean blockInitialized = false;
  /**
   * Holds references to HH7_LINE objects from bill.m_Line_List, so bCHECK_FLG and dSTK_QTY changes
   * made through this list are changes to the bill's lines.
   */
  private List<HH7_LINE> EpbDataList=new ArrayList<HH7_LINE>();
  /**
   * True from the start of packDetail until the request finishes; selectAll, selectNone and
   * packDetail do nothing while it is set.
   */
  private boolean running=false;
  /**
   * qtyTotal and qtyPack are sums of remaining quantity (dSRC_STK_QTY minus dSTK_QTY) over all
   * listed lines and over ticked lines; countPack is the number of ticked lines. Only calculate
   * sets them.
   */
  private BigDecimal qtyTotal=BigDecimal.ZERO;
  private BigDecimal qtyPack=BigDecimal.ZERO;
  private int countPack=0;
  private HH7_MAS bill;
  private static final String KEY_EP_DATA_LIST = "epDataList";
  private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
  /**
   * The last request started; packDetail cancels it before starting another.
   */
  private CartonPackDetailAsyncTask cartonPackDetailAsyncTask = null;
  public PickPackEditDetailFragment() {
  }

  public static PickPackEditDetailFragment newInstance(
		  String sAPP_CODE
		  ,String sHH_TYPE
		  ,CommonInterface m_CommonInterface
		  ,EpbApplication epbApplication
		  ,HH7_MAS bill
		  ) {
    // The argument bundle carries the bill, for a recreation; all inputs are held in fields set here.
    PickPackEditDetailFragment fragment = new PickPackEditDetailFragment();
    Bundle args = new Bundle();
    args.putSerializable("BILL", bill);
    fragment.setArguments(args);
    fragment.sAPP_CODE=sAPP_CODE;
    fragment.sHH_TYPE=sHH_TYPE;
    fragment.epbApplication=epbApplication;
    fragment.bill=bill;
    fragment.m_CommonInterface=m_CommonInterface;
    
    // only lines that are not yet fully packed
    HH7_LINE line;
    int rn=bill.m_Line_List.size();
    for (int i = 0; i < rn; i++) 
	{
    	line=bill.m_Line_List.get(i);
    	// compareTo ignores scale, so 10 and 10.00 count as equal where BigDecimal.equals would
    	// not. Example: source 10, packed 10 is skipped; source 10, packed 4 is listed with 6
    	// remaining.
    	if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY)==0) 
		{
			continue;
		}
		// Every listed line starts unticked.
		line.bCHECK_FLG=false;
		fragment.EpbDataList.add(line);
	}
    return fragment;
  }

   
  @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping anywhere on a row toggles its tick, redraws the rows and refreshes the labels.
		HH7_LINE line=getAdapter().getItem(position);
		line.bCHECK_FLG=!line.bCHECK_FLG;
		getAdapter().notifyDataSetChanged();
		calculate();
		// The fragment's view is attached by now, so showInfo can find the labels through the
		// activity.
		showInfo(null);
	}
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read from the Application rather than relying on newInstance, so it is set when the system
    // recreates the fragment.
    epbApplication = (EpbApplication) getActivity().getApplication();
    // Taken from the arguments for the same reason: the field set in newInstance does not survive
    // recreation.
    bill = (HH7_MAS) getArguments().getSerializable("BILL");
    
    // On recreation the saved rows replace the list, and the saved flag stops onCreateView from
    // reloading them.
    if (null != savedInstanceState) {
      final List<HH7_LINE> epDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);

      if (null != epDataList) {
        getAdapter().clear();
        getAdapter().addAll(epDataList);
        EpbDataList = epDataList; // the listed lines, filled only by newInstance
      }

      blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View view;
		// padFlg picks the tablet or phone layout; getAdapter uses the same flag for the row
		// layout.
		if (epbApplication.m_epbSetting.padFlg) {
			 view = inflater.inflate(R.layout.pickpack_fragment_edit_detail_pad, container, false);
		}
		else {
			 view = inflater.inflate(R.layout.pickpack_fragment_edit_detail, container, false);
		}
    

    final Button btnSelectAll = (Button) view.findViewById(R.id.btnSelectAll);
    btnSelectAll.setOnClickListener(this);
    final Button btnSelectNone = (Button) view.findViewById(R.id.btnSelectNone);
    btnSelectNone.setOnClickListener(this);
    final Button btnPack = (Button) view.findViewById(R.id.btnPack);
    btnPack.setOnClickListener(this);
    final Button btnBack = (Button) view.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(this);

    // The new view is passed because it is not yet attached to the activity, where showInfo(null)
    // would search. Until calculate first runs the quantities show as zero.
    showInfo(view);
    
    final ListView listEpbDataView = (ListView) view.findViewById(R.id.dataFragmentListView);
    listEpbDataView.setAdapter(getAdapter());
    listEpbDataView.setOnItemClickListener(this);
    listEpbDataView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

    // Only the first view creation fills the adapter; after a restore onCreate has already filled
    // it.
    if (!blockInitialized) {
      getAdapter().clear();
      getAdapter().addAll(EpbDataList);
      blockInitialized = true;

      adjustEmptyView(view, true);
    } else {
      adjustEmptyView(view, false);
    }

    
    return view;
  }

  private void calculate()
  {
	    // All three totals are reset and summed again from scratch, so repeated calls are
	    // consistent.
	    qtyTotal=BigDecimal.ZERO;
	    qtyPack=BigDecimal.ZERO;
	    int rn=EpbDataList.size();
	    HH7_LINE line;
	    countPack=0;
	    for (int i = 0; i < rn; i++) 
		{
	    	line=EpbDataList.get(i);
	    	// Example: source 10 and packed 4 adds 6 to qtyTotal, and adds 6 to qtyPack and 1 to
	    	// countPack if ticked.
	    	qtyTotal=qtyTotal.add(line.dSRC_STK_QTY).subtract(line.dSTK_QTY);
	    	if(line.bCHECK_FLG){
	    		qtyPack=qtyPack.add(line.dSRC_STK_QTY).subtract(line.dSTK_QTY);
	    		countPack++;
	    		
	    	}
		}
  }
  private void showInfo(View view)
  {
	    TextView txtINFO ;
	    TextView txtCOUNT ;
	    if (view!=null) 
		{
		    txtINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
			txtCOUNT = (TextView) view.findViewById(R.id.lblINDEX);
		}
	    else
	    {
	    	txtINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
	    	txtCOUNT = (TextView) getActivity().findViewById(R.id.lblINDEX);
		}
	  	// Shows ticked quantity over total remaining quantity, e.g. "6/15", and ticked lines over
	  	// listed lines, e.g. "1/3".
	  	txtINFO.setText(qtyPack+"/"+qtyTotal);
	  	txtCOUNT.setText(countPack+"/"+EpbDataList.size());
  }
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // The adapter's rows are saved rather than EpbDataList; onCreate puts them back into both.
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
    // The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
    // with a RuntimeException.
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

  
  
  @Override
  public void onClick(View v) {
	  int id = v.getId();
	  if (id == R.id.btnBack) {
		  back();
	  } else if (id == R.id.btnSelectAll) {
		  selectAll();
	  } else if (id == R.id.btnSelectNone) {
		  selectNone();
	  } else if (id == R.id.btnPack) {
		  packDetail();
	  }
  }
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }
  //=====================================
  private void back() {
		// Pops the fragment back stack, returning to the previous screen.
		getActivity().getFragmentManager().popBackStack();
  }
  //==========================================
  private EpbDataAdapter getAdapter() {
		// Created once; later calls return the same adapter so its rows survive view recreation.
		if (null == adapter) {
			if (epbApplication.m_epbSetting.padFlg) {
				adapter = new EpbDataAdapter(R.layout.pickpack_fragment_edit_detail_pad_item);
			}
			else {
				adapter = new EpbDataAdapter(R.layout.pickpack_fragment_edit_detail_item);
			}
		}

		return adapter;
	}

	private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
		public EpbDataAdapter(final int itemLayout) {
			// ArrayAdapter writes each item's toString into txtSTK_ID; getView then overwrites it
			// with sSTK_ID.
			super(getActivity(), itemLayout, R.id.txtSTK_ID );
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class inflates the row or reuses convertView; every field is set below, so
			// a reused row shows no stale data.
			View v = super.getView(position, convertView, parent);
			final HH7_LINE line = getItem(position);
			LinearLayout linenear = (LinearLayout)v.findViewById(R.id.linenear);
			showBackgroundColor(linenear,line);
		    final CheckBox chkCHECK_FLG = (CheckBox) v.findViewById(R.id.chkCHECK_FLG);
		    // A new listener is attached each time because a reused row can show a different line;
		    // it captures the line for this position.
		    chkCHECK_FLG.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean rtn=chkCHECK_FLG.isChecked();
					line.bCHECK_FLG=rtn;
					calculate();
					showInfo(null);
				}
			});
		    TextView txtSTK_ID = (TextView) v.findViewById(R.id.txtSTK_ID);
		    TextView txtSTKATTR1 = (TextView) v.findViewById(R.id.txtSTKATTR1);
		    TextView txtSTKATTR2= (TextView) v.findViewById(R.id.txtSTKATTR2);
		    TextView txtNAME = (TextView) v.findViewById(R.id.txtNAME);
		    TextView txtSTK_QTY = (TextView) v.findViewById(R.id.txtSTK_QTY);
		    TextView txtUOM_ID = (TextView) v.findViewById(R.id.txtUOM_ID);
		    TextView txtSRC_STK_QTY = (TextView) v.findViewById(R.id.txtSRC_STK_QTY);
		    
		    // Setting the checkbox state does not call the click listener, which only reacts to
		    // the user's clicks.
		    chkCHECK_FLG.setChecked(line.bCHECK_FLG);
		    txtSTK_ID.setText(line.sSTK_ID);
		    txtSTKATTR1.setText(line.sSTKATTR1);
		    txtSTKATTR2.setText(line.sSTKATTR2);
		    txtNAME.setText(line.sNAME);
		    // Shows the remaining quantity, e.g. source 10 minus packed 4 gives "6", beside the
		    // source quantity.
		    txtSTK_QTY.setText(line.dSRC_STK_QTY.subtract(line.dSTK_QTY).toString());
		    txtUOM_ID.setText(line.sUOM_ID_NAME);
		    txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());
		    
			return v;
		}

		/**
		 * Copies the adapter's current rows into a serializable ArrayList for onSaveInstanceState.
		 */
		public ArrayList<HH7_LINE> collectEpbDataList() {
			final ArrayList<HH7_LINE> collectedEpbDataList = new ArrayList<HH7_LINE>();

			for (int i = 0; i < getCount(); i++) {
				collectedEpbDataList.add(getItem(i));
			}

			return collectedEpbDataList;
		}
	}
	/**
	 * Hides each loading or no-data view that the layout contains; the null checks let layouts
	 * leave any of them out.
	 */
	private void adjustEmptyView(View view, boolean baseOnAdapt) {
		// NO DATA Text View Visibility
		final View noDataEmptyView = view.findViewById(R.id.noDataTextView);
		if (null != noDataEmptyView) {
			noDataEmptyView.setVisibility(View.GONE);
		}

		final View loadDataEmptyView = view.findViewById(R.id.loadDataTextView);
		if (null != loadDataEmptyView) {
			loadDataEmptyView.setVisibility(View.GONE);
		}

		final View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
		if (null != loadDataProcessBar) {
			loadDataProcessBar.setVisibility(View.GONE);
		}
	}
	private void setEnablement(final boolean enabled) {
		// A late call after the fragment has left its activity does nothing.
		if (getActivity() == null) return;

		final ListView listEpbDataView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
		listEpbDataView.setEnabled(enabled);

	}
	private void showBackgroundColor(LinearLayout view,HH7_LINE line) {
		// White means nothing has been packed from the line yet, yellow means part has; fully
		// packed lines are not listed.
		if (line.dSTK_QTY.compareTo(BigDecimal.ZERO)==0) {
			view.setBackgroundColor(Color.WHITE);
		} else {
			view.setBackgroundColor(Color.YELLOW);
		}
	}
	private void selectAll() {
		try {
			// Ticks cannot change while a request is in flight.
			if (running) {
				  MessageUtil.showInfoMessage(getActivity(),"Running,Wait");
				return ;
			}
			int rn=EpbDataList.size();
			HH7_LINE line;
			for (int i = 0; i < rn; i++) {
				line = EpbDataList.get(i);
				line.bCHECK_FLG=true;
				
			}
			adapter.notifyDataSetChanged();
		  } catch (Exception e) {
			MessageUtil.showErrorMessage(getActivity(), e.toString());
		  }
	}
	private void selectNone() {
		try {
			if (running) {
				  MessageUtil.showInfoMessage(getActivity(),"Running,Wait");
				return ;
			}
			int rn=EpbDataList.size();
			HH7_LINE line;
			for (int i = 0; i < rn; i++) {
				line = EpbDataList.get(i);
				line.bCHECK_FLG=false;
			}
			adapter.notifyDataSetChanged();
		  } catch (Exception e) {
			MessageUtil.showErrorMessage(getActivity(), e.toString());
		  }
	}
	/**
	 * Every exit before the task starts sets running back to false.
	 */
	private void packDetail() {
		try {
			if (running) {
				return ;
			}
			running=true;
			int rn=EpbDataList.size();
			HH7_LINE line;
			boolean checked = false;
			// Scans for at least one ticked line before building a request.
			for (int i = 0; i < rn; i++) {
				line = EpbDataList.get(i);
				if (line.bCHECK_FLG) {
					checked = true;
				}
			}
			if (!checked) {
				MessageUtil.showInfoMessage(getActivity(), "No Item");
				running=false;
				return ;
			}
			
			JSONArray linesJSONArray = new JSONArray();
			// Each ticked line becomes {"REC_KEY", "STK_QTY"} with its whole remaining quantity as
			// a string, e.g. source 10, packed 4 sends "6".
			for (int i = 0; i < rn; i++) 
			{
				line = EpbDataList.get(i);
				if (line.bCHECK_FLG) {
					JSONObject lineJSONObject = new JSONObject();
					lineJSONObject.put("REC_KEY", line.sREC_KEY);
					lineJSONObject.put("STK_QTY", line.dSRC_STK_QTY.subtract(line.dSTK_QTY).toString());
					linesJSONArray.put(lineJSONObject);
				}
			}
			
			// cancel(true) asks the running request to stop, so only the newest task is kept in
			// the field.
			if (null != cartonPackDetailAsyncTask) {
				cartonPackDetailAsyncTask.cancel(true);
			}

			cartonPackDetailAsyncTask = new CartonPackDetailAsyncTask(
					bill,
					linesJSONArray);
			cartonPackDetailAsyncTask.execute();
			
   	  } catch (Exception e) {
			// JSONObject.put can throw JSONException; the error is shown and running is cleared so
			// the user can retry.
			MessageUtil.showErrorMessage(getActivity(), e.toString());
			running=false;
		  }
	}
	private class CartonPackDetailAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final HH7_MAS hh7MasBill;
		private final JSONArray linesJSONArray;

		private CartonPackDetailAsyncTask(final HH7_MAS hh7MasBill, final JSONArray linesJSONArray) {
			this.hh7MasBill = hh7MasBill;
			this.linesJSONArray = linesJSONArray;
		}

		@Override
		protected EpbReturnObject doInBackground(final Void... unused) {
			EpbReturnObject result;
			try {
				// The endpoint name is appended to the configured base URL.
				final String url = epbApplication.m_epbSetting.m_url + "cartonPackDetail";



				// The request body has the form {"data": {user, org, location, charset, bill keys,
				// "LINES": [...]}}.
				final JSONObject requestJSONObject = new JSONObject();

				final JSONObject dataJSONObject = new JSONObject();
				dataJSONObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				dataJSONObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				dataJSONObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				dataJSONObject.put("charset", epbApplication.charset);

				dataJSONObject.put("HH7MAS_REC_KEY", bill.sREC_KEY);
				dataJSONObject.put("PICKMAS_REC_KEY", bill.sREF1);
				dataJSONObject.put("SRC_CODE", bill.sREF2);
				dataJSONObject.put("SRC_LOC_ID", bill.sREF3);
				dataJSONObject.put("SRC_REC_KEY", bill.sSRC_REC_KEY);
				dataJSONObject.put("SRC_DOC_ID", bill.sSRC_DOC_ID);
				dataJSONObject.put("LINES", linesJSONArray);

				requestJSONObject.put("data", dataJSONObject);

				final String response = HttpClient.invoke(url, requestJSONObject.toString());

				// A null or empty reply becomes a failure result with the network message.
				if (null == response || "".equals(response)) {
					result = new EpbReturnObject();
					result.status = "F";
					result.message = getString(R.string.string_message_no_return_network); // 無回應
				} else {
					final JSONObject responseJSONObject = new JSONObject(response);

					// getString throws JSONException if "status" or "message" is missing; the
					// catch below turns that into a failure result.
					final String status =  EpbFunction.getString(responseJSONObject.getString("status"));
					final String message =  EpbFunction.getString(responseJSONObject.getString("message"));

					result = new EpbReturnObject();
					result.status = status;
					result.message = message;
					result.object = responseJSONObject;
				}
			} catch (final Throwable throwable) {
				final String message = throwable.getMessage();
				result = new EpbReturnObject();
				result.status = "F";
				result.message = message;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground: shows the progress dialog and disables
			// the list.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// If the fragment has left its activity nothing more is done; the finally block
				// still runs.
				if (getActivity() == null) return;
				// Only status "S" counts as success; any other status shows the server's message.
				if(!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
					showInfo(null);
					running=false;
				}
				else {
					// The reply must contain a "data" object; the carton code and key default to
					// "" when absent.
					final JSONObject dataJSONObject = ((JSONObject) result.object).getJSONObject("data");
					final String cartonCode =dataJSONObject.optString("CARTON_CODE", "");
					final String cartonRecKay =dataJSONObject.optString("CARTON_REC_KEY", "");

					HH7_CARTON_MAS cartonMas = new HH7_CARTON_MAS();
					// The carton's sREC_KEY and sCARTON_REC_KEY both take the returned
					// CARTON_REC_KEY.
					cartonMas.sREC_KEY= cartonRecKay;
					cartonMas.sCARTON_CODE=cartonCode ;
					cartonMas.sCARTON_REC_KEY=cartonRecKay ;
					cartonMas.sPICKMAS_REC_KEY=hh7MasBill.sREF1;
					cartonMas.sSRC_CODE=hh7MasBill.sREF2;
					cartonMas.sSRC_LOC_ID=hh7MasBill.sREF3;
					cartonMas.sSRC_REC_KEY=hh7MasBill.sSRC_REC_KEY;
					cartonMas.sSRC_DOC_ID=hh7MasBill.sSRC_DOC_ID;

					bill.fCartonMas_AddToList(cartonMas);

					HH7_LINE line;
					final JSONArray linesJSONArray = dataJSONObject.getJSONArray("LINES");
					final int lineCount = linesJSONArray.length();
					// Each returned line is matched to a listed line by HH7LINE_REC_KEY; the first
					// match is used and unmatched entries are skipped.
					for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
						final JSONObject lineJSONObject = linesJSONArray.getJSONObject(lineIndex);
						final String hH7LineRecKey = lineJSONObject.optString("HH7LINE_REC_KEY", "");
						final String recKey = lineJSONObject.optString("REC_KEY", "");
						final String stkQty = lineJSONObject.optString("STK_QTY", "0");
						// A non-numeric STK_QTY throws NumberFormatException, which the catch
						// below shows as a toast.
						BigDecimal _stkQty=new BigDecimal(stkQty);

						int billlineCount = EpbDataList.size();
						for (int i = 0; i < billlineCount; i++) {
							line = EpbDataList.get(i);
							if (!hH7LineRecKey.equals(line.sREC_KEY)) {
								continue;
							}
							else {
								HH7_CARTON_LINE cartonline = new HH7_CARTON_LINE();
								cartonline.sREC_KEY=recKey;
								cartonline.sPICKLINE_REC_KEY=line.sSRC_REC_KEY;
								cartonline.sHH7LINE_REC_KEY=line.sREC_KEY;
								cartonline.sPLU_ID=line.sPLU_ID ;
								cartonline.sSTK_ID=line.sSTK_ID ;
								cartonline.sNAME=line.sNAME ;
								cartonline.sMODEL=line.sMODEL ;
								cartonline.dSTK_QTY=_stkQty ;
								cartonline.sUOM_ID=line.sUOM_ID ;
								cartonline.sUOM_ID_NAME=line.sUOM_ID_NAME ;

								cartonline.sSTKATTR1=line.sSTKATTR1 ;
								cartonline.sSTKATTR2=line.sSTKATTR2 ;
								cartonline.sSTKATTR3=line.sSTKATTR3 ;
								cartonline.sSTKATTR4=line.sSTKATTR4 ;
								cartonline.sSTKATTR5=line.sSTKATTR5 ;
								bill.m_Carton_Mas.fCartonLine_AddToList(cartonline);
								// Adds the packed quantity to the line, e.g. packed 4 plus 6 gives
								// 10, which equals source 10 and removes the line when the list is
								// rebuilt below.
								line.dSTK_QTY=line.dSTK_QTY.add(_stkQty);
								break;
							}
						}
					}

					// The list is rebuilt from bill.m_Line_List with the same filter as
					// newInstance, keeping only lines still short and clearing their ticks.
					bill.fCalulate();
					running=false;
				
					EpbDataList.clear();
					HH7_LINE line2;
					int rn2=bill.m_Line_List.size();
					for (int i = 0; i < rn2; i++) 
					{
						line2=bill.m_Line_List.get(i);
						if (line2.dSTK_QTY.compareTo(line2.dSRC_STK_QTY)==0) 
						{
							continue;
						}
						line2.bCHECK_FLG=false;
						EpbDataList.add(line2);
					}
					// With lines left the rows and labels are refreshed; with none left the screen
					// closes.
					if (EpbDataList.size()>0) 
					{
						getAdapter().clear();
						getAdapter().addAll(EpbDataList);
						calculate();
				    	showInfo(null);
					}
					else
					{
						back();
					}
				}
			} catch (Exception e) {
				// Parsing errors on the success path end here with a toast.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				running=false;
			} finally {
				// Runs on every path, including the early return for a detached fragment, so the
				// list is enabled again and a new pack can start.
				setEnablement(true);
				running=false;
			}
		}
	}

}
