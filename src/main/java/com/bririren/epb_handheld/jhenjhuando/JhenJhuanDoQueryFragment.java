/*
 * Lets a user find approved documents at their own location and open one for editing. An ID typed
 * into the document box (Enter or a keyboard action) runs an exact lookup. The Query button runs a
 * filtered search on user, date range and partial ID. QueryAsyncTask sends SQL to the server's
 * getData endpoint and reads the returned rows. One exact match is passed to EditStartAsyncTask,
 * which asks the server to import that document and then swaps in the edit screen; any other
 * non-empty result swaps in the list screen. Both tasks turn the controls off while they run and
 * back on when they finish.
 */
package com.bririren.epb_handheld.jhenjhuando;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JhenJhuanDoQueryFragment extends Fragment implements View.OnClickListener, OnEditorActionListener, LovInterface {
	
	/**
	 * Assigned in onCreateView and read by both tasks for the server URL and the current user's
	 * ids, so no task may start before the view is created.
	 */
	private EpbApplication epbApplication = null; 
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	public String sAPP_NAME = "";

	/**
	 * Holds the most recent search so a new search can cancel one that is still running; only one
	 * search result is ever acted on.
	 */
	private QueryAsyncTask queryAsyncTask = null;
	private EditStartAsyncTask editStartAsyncTask = null;
	
	/**
	 * Sets the codes both as arguments and as fields. The fields are ready at once, and the
	 * arguments let onCreateView restore them after the system rebuilds the fragment with the
	 * empty constructor.
	 */
	public static JhenJhuanDoQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
		JhenJhuanDoQueryFragment fragment = new JhenJhuanDoQueryFragment();
		Bundle args = new Bundle();
		args.putString("sAPP_CODE", sAPP_CODE);
		args.putString("sHH_TYPE", sHH_TYPE);
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		return fragment;
	}
	
	public JhenJhuanDoQueryFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Each argument is read with the current field as its default, so a missing key leaves the
		// value set by newInstance unchanged.
		epbApplication=(EpbApplication)getActivity().getApplication();
		if (getArguments() != null) {
			sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
			sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
			sAPP_NAME = getArguments().getString("sAPP_NAME", sAPP_NAME);
			// sAPP_NAME is never put in the arguments by newInstance. Writing it back here stores
			// whatever the field holds, so a rebuilt fragment shows the same title.
			getArguments().putString("sAPP_NAME", sAPP_NAME);
		}
		
		final View view = inflater.inflate(R.layout.jhenjhuando_fragment_query, container, false);

		TextView txtAPP_NAME = (TextView) view.findViewById(R.id.txtAPP_NAME);
		txtAPP_NAME.setText(sAPP_NAME);
		final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
		txtDOC_ID.setSelectAllOnFocus(true);
		txtDOC_ID.setOnEditorActionListener( new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires for the Send or Done keyboard actions, or for the key-up of a hardware
				// Enter. An empty ID is swallowed without a query, so pressing Enter on a blank
				// box does nothing.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					if(!txtDOC_ID.getText().toString().isEmpty()){
						query(EpbConstant.QUERY_FIND_DOC);
					}
					return true;
				}
				return false;
			}
			
		});
		// Handles Enter key-ups that reach the view as plain key events. It applies the same empty
		// check, and returns true so nothing else handles the key.
		txtDOC_ID.setOnKeyListener( new OnKeyListener() {
			@Override 
			public boolean onKey(View v,int keyCode,KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) 
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					if(!txtDOC_ID.getText().toString().isEmpty()){
						query(EpbConstant.QUERY_FIND_DOC);
					}
					return true;
				}
				return false;
			} 			
		});
		
		EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
		// The date boxes cannot be typed in. Their text changes only through the date picker
		// buttons, which keeps the text in the format the SQL's to_date expects.
		ControlUtil.setEditTextEnable(txtDOC_DATE_FROM,false);
		EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
		ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
		
		// Set date
		txtDOC_DATE_FROM.setText(EpbFunction.getTwoMonthDateStr());
		txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());
		
		Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
		btnDOC_DATE_FROM.setOnClickListener(this);
		Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
		btnDOC_DATE_TO.setOnClickListener(this);
		
		Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each branch returns, so a click runs at most one action.
		if(v.getId() == R.id.btnQuery){
			query(EpbConstant.QUERY_QUERY_DOC);
			return;
		}
		if(v.getId() == R.id.btnBack){
			back();
			return;
		}
		if(v.getId() == R.id.btnDOC_DATE_FROM){
			setDocDateFrom();
			return;
		}
		if(v.getId() == R.id.btnDOC_DATE_TO){
			setDocDateTo();
			return;
		}
	}
	
	private void setDocDateFrom(){
		// The picker always opens on today, not on the date already shown in the box.
		Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
		DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {      
	        	// DatePicker months run from 0 to 11, so one is added: a pick of month 0 is passed
	        	// to getDateStr as month 1.
	        	String sDocDate = EpbFunction.getDateStr(selectedYear, selectedMonth + 1, selectedDay);
				// Looked up through the activity rather than a saved view, because this callback
				// runs after the dialog closes.
				EditText txtDOC_DATE = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
				txtDOC_DATE.setText(sDocDate);
	        }
		}, year, month, day);
		mDatePicker.show();
	}
	private void setDocDateTo(){
		Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
		DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {      
	        	String sDocDate = EpbFunction.getDateStr(selectedYear, selectedMonth + 1, selectedDay);
				EditText txtDOC_DATE = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
				txtDOC_DATE.setText(sDocDate);
	        }
		}, year, month, day);
		mDatePicker.show();
	}
	
	private void back(){
		getActivity().finish();
	}
	
	/**
	 * Reads the current values of all four inputs from the activity's views. For a find, the user
	 * and date values are read but the SQL does not use them.
	 */
	private void query(int queryType){
		String sDOC_ID = ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
		String sUSER_ID = ((EditText) getActivity().findViewById(R.id.txtUSER_ID)).getText().toString();
		String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
		String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();
		
		// A search still running is cancelled before the new one starts. A cancelled AsyncTask
		// does not get onPostExecute, so its result never opens a screen.
		if (queryAsyncTask != null) {
			queryAsyncTask.cancel(true);
		}
		queryAsyncTask = new QueryAsyncTask(queryType, sHH_TYPE, sAPP_CODE, sDOC_ID, sUSER_ID, sDOC_DATE_FROM, sDOC_DATE_TO);
		queryAsyncTask.execute();
	}
	
	/**
	 * Returns quietly if the fragment has lost its activity, or if the ID box is gone, for example
	 * after this fragment was replaced. A finishing task therefore does not crash when it
	 * re-enables the controls.
	 */
	private void setEnablement(boolean enabled){
        if(getActivity()==null){
        	return;
        }
        EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
        if(txtDOC_ID==null){
        	return;
        }
		txtDOC_ID.setEnabled(enabled);
		((Button)getActivity().findViewById(R.id.btnQuery)).setEnabled(enabled);
		((Button)getActivity().findViewById(R.id.btnBack)).setEnabled(enabled);
		((Button)getActivity().findViewById(R.id.btnDOC_DATE_FROM)).setEnabled(enabled);
		((Button)getActivity().findViewById(R.id.btnDOC_DATE_TO)).setEnabled(enabled);
	}
	
	private OnFragmentInteractionListener mListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; attaching to any other context throws at
		// once.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void  onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Reports the action as handled only for Done; every other action is left to the default
		// handling.
		return actionId == EditorInfo.IME_ACTION_DONE;
	}

	@Override
	public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
		
		
	}
	
	/**
	 * Asks the server to import one chosen document and, on success, replaces this fragment with
	 * the edit screen for the bill it returns.
	 */
	private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final JhenJhuanDoDocumentItem documentItem;
		private EditStartAsyncTask(JhenJhuanDoDocumentItem documentItem) {
			this.documentItem = documentItem;
		}
		@Override
		protected EpbReturnObject doInBackground(Void... params){
			try {
				
				String url = epbApplication.m_epbSetting.m_url + "importHH7B";
				JSONObject paraObj = new JSONObject();
				JSONObject dataObj = new JSONObject();
				dataObj.put("appCode", sAPP_CODE);
				// The import type follows the app code: HADOJJ, HAFGRJJ and HAJOBJJ each have
				// their own type, and any other code, including an empty one, falls back to
				// IMPORT_HH7MATIJJ.
				if("HADOJJ".equals(sAPP_CODE)){
					dataObj.put("type", "IMPORT_HH7DOJJ");
				}else if ("HAFGRJJ".equals(sAPP_CODE)) {
					dataObj.put("type", "IMPORT_HH7FGRJJ");
					
				}else if ("HAJOBJJ".equals(sAPP_CODE)) {
					dataObj.put("type", "IMPORT_HH7JOBJJ");
				}else{
					dataObj.put("type", "IMPORT_HH7MATIJJ");
				}
				dataObj.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				dataObj.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
				dataObj.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				dataObj.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				// The document's ID and record key tell the server which source document to
				// import.
				dataObj.put("srcDocId", documentItem.docId);
				dataObj.put("srcRecKey", documentItem.recKey);
				dataObj.put("ref1", "");
				dataObj.put("ref2", "");
				dataObj.put("ref3", "");
				dataObj.put("ref4", "");
				paraObj.put("data", dataObj);
				String strJSON = paraObj.toString();
				String result = HttpClient.invoke(url, strJSON);
				
				// A reply that is not JSON, or lacks status or message, throws. The catch below
				// turns that into status "F".
				JSONObject json = new JSONObject(result);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction.getString(json.getString("message"));
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = status;
				returnObject.message = message;
				returnObject.object = json;

				return returnObject;
			} catch (Throwable e) {
				// Any failure becomes status "F" carrying the exception's message, so
				// onPostExecute always gets an object. That message may be null.
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false); // Prevent further requests
		}
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				// The activity may have gone while the request ran; the progress dialog is then
				// dismissed and no screen change is tried.
				if (getActivity() == null) {
					ProgressDialogUtil.dismissProgressDialog();
					return;
				}else{
					if ("S".equals(epbReturnObject.status)) { //Get Edited Object
						// A successful reply must hold data.bill. A missing key throws
						// JSONException, which the catch below shows as a toast.
						final JSONObject json = ((JSONObject) epbReturnObject.object).getJSONObject("data");
						JSONObject jsonObject  = json.getJSONObject("bill");
						HH7_MAS hh7b = HH7_MAS.getBill(jsonObject);
						
						ProgressDialogUtil.dismissProgressDialog();
						JhenJhuanDoEditFragment hHEditFragment = JhenJhuanDoEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, hh7b);
						FragmentManager mFragmentManager = getActivity().getFragmentManager();
						FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
						mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						mFragmentTransaction.replace(R.id.jhenjhuandoActivityRelativeLayout, hHEditFragment, "editFragment");
						// Added to the back stack, so Back from the edit screen returns to this
						// query screen.
						mFragmentTransaction.addToBackStack(null);
						mFragmentTransaction.commit();
						return ;
					}else {
						ProgressDialogUtil.dismissProgressDialog();
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Runs on every path, even the early return, so the controls are not left
				// disabled.
				JhenJhuanDoQueryFragment.this.setEnablement(true);
			}
		}
	}
	
	/**
	 * Builds the search SQL from values copied when the task was made, so later edits to the
	 * inputs do not change a search already running.
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final int queryType;
		private final String sHH_TYPE;
		private final String sAPP_CODE;
		private final String sDOC_ID;
		private final String sUSER_ID;
		private final String sDOC_DATE_FROM;
		private final String sDOC_DATE_TO;
		/**
		 * Not final because it is built in the background and read again in onPostExecute, which
		 * passes it on to the list screen.
		 */
		private String sql;
		
		private QueryAsyncTask(int queryType, String sHH_TYPE, String sAPP_CODE, String sDOC_ID, String sUSER_ID, String sDOC_DATE_FROM, String sDOC_DATE_TO) {
			this.queryType = queryType;
			this.sHH_TYPE = sHH_TYPE;
			this.sAPP_CODE = sAPP_CODE;
			this.sDOC_ID = sDOC_ID;
			this.sUSER_ID = sUSER_ID;
			this.sDOC_DATE_FROM = sDOC_DATE_FROM;
			this.sDOC_DATE_TO = sDOC_DATE_TO;
		}
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "getData";
				
				// The table follows the app code the same way the import type does: HADOJJ uses
				// DOMAS, HAFGRJJ uses FGRMAS, HAJOBJJ uses JOBMAS, and anything else uses MATIMAS.
				// Every search covers only approved rows at the user's location.
				sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE from "
						+ ("HADOJJ".equals(sAPP_CODE) ? "DOMAS" 
								:"HAFGRJJ".equals(sAPP_CODE)?"FGRMAS":"HAJOBJJ".equals(sAPP_CODE)?"JOBMAS":"MATIMAS") 
						+ " where STATUS_FLG = 'A'" // Status Approved
						+" and LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'","''")+"'"; // Filter by current location of user
				
				// A find matches the ID exactly and applies none of the other filters or any
				// ordering.
				if(queryType == EpbConstant.QUERY_FIND_DOC){
					sql +=" and DOC_ID = '" + sDOC_ID.replace("'","''")+"'";
				}else{
					// Each filter is added only when its input is not empty, so with every box
					// blank the search returns all approved documents at the location.
					if(!"".equals(sUSER_ID)){
						sql +=" and USER_ID = '" + sUSER_ID.replace("'","''")+"'";
					}
					if(!"".equals(sDOC_DATE_FROM)){
						sql +=" and DOC_DATE >= to_date('" + sDOC_DATE_FROM +"','YYYY-MM-DD')";
					}
					if(!"".equals(sDOC_DATE_TO)){
						sql +=" and DOC_DATE <= to_date('" + sDOC_DATE_TO +"','YYYY-MM-DD')";
					}
					if(!"".equals(sDOC_ID)){
						// The ID filter here matches anywhere in DOC_ID: an input of 12 matches
						// any document whose ID contains 12.
						sql += " and DOC_ID like '%" + sDOC_ID.replace("'","''") +"%'" ;
					}
					
					sql += "order by DOC_DATE desc ,DOC_ID";
				}
				JSONObject paraObj = new JSONObject();
				JSONObject dataObj = new JSONObject();
				dataObj.put("sql", sql);
				paraObj.put("data", dataObj);
				String strJSON = paraObj.toString();
				
				String result = HttpClient.invoke(url, strJSON);
				// A null or empty reply is reported as status "F" with the no-network message, not
				// as a parse error.
				if(result != null && !"".equals(result)){
					JSONObject json = new JSONObject(result);
					String status = EpbFunction.getString(json.getString("status"));
					String message = EpbFunction.getString(json.getString("message"));
				
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = status;
					returnObject.message = message;
					returnObject.object = json;
					
					return returnObject;
				}else{
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
				return returnObject;
			}
		}
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false); // Prevent further requests
		}
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				if (getActivity() == null) {
				    Log.d(this.getClass().getName(), "context has been destroyed");
					ProgressDialogUtil.dismissProgressDialog();
				    return;
				}else{
					if ("S".equals(epbReturnObject.status)) {
						JSONObject json = ((JSONObject) epbReturnObject.object).getJSONObject("data");
						JSONArray jsonArray = json.getJSONArray("item");
						// Zero rows falls through to the "No document found" toast below.
						if(jsonArray.length() >= 1){
							List<JhenJhuanDoDocumentItem> documentItemList = new ArrayList<JhenJhuanDoDocumentItem>();
							int length = jsonArray.length();
							for (int index = 0; index < length; index++) {
								documentItemList.add(JhenJhuanDoDocumentItem.getDocumentItem(jsonArray.getJSONObject(index)));
							}
							// Only a find that returns exactly one row opens that document
							// directly. A find with several rows, or any Query search, shows the
							// list instead.
							if(queryType == EpbConstant.QUERY_FIND_DOC && length == 1){ //Single match by document id: open it for editing directly
								final JhenJhuanDoDocumentItem selectedDoc = documentItemList.get(0);
								
								EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
								// The ID box is cleared so the next entry starts fresh.
								txtDOC_ID.setText("");
								// The progress dialog is not dismissed here; EditStartAsyncTask
								// shows its own dialog and dismisses it when it finishes.
								if (editStartAsyncTask != null) {
									editStartAsyncTask.cancel(true);
								}
								editStartAsyncTask = new EditStartAsyncTask(selectedDoc);
								editStartAsyncTask.execute();
							}else{
								ProgressDialogUtil.dismissProgressDialog();
								JhenJhuanDoQueryListFragment hHQueryListFragment = JhenJhuanDoQueryListFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, documentItemList, sql);
								FragmentManager mFragmentManager = getActivity().getFragmentManager();
								FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
								mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								mFragmentTransaction.replace(R.id.jhenjhuandoActivityRelativeLayout, hHQueryListFragment, "queryListFragment");
								// Added to the back stack, so Back from the list returns to this
								// query screen with its inputs.
								mFragmentTransaction.addToBackStack(null);
								mFragmentTransaction.commit();
							}
						}else{
							ProgressDialogUtil.dismissProgressDialog();
							Toast.makeText(getActivity(), "No document found", Toast.LENGTH_LONG).show();
						}
					}else{
						ProgressDialogUtil.dismissProgressDialog();
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Re-enables the controls on every path, including after a list screen or an edit
				// task has been started.
				JhenJhuanDoQueryFragment.this.setEnablement(true);
			}
		}
	}
}
