/*
 * Lets the user look up documents in INVOUTRMAS, either by an exact document id or by an id
 * fragment within a date window, and then open one for editing. Key, editor and button events all
 * lead to query(), which starts a QueryAsyncTask. That task's background step builds a SQL string,
 * posts it as JSON to the server's getData endpoint and wraps the reply in an EpbReturnObject. Its
 * UI step then either opens a single match through EditStartAsyncTask or replaces this fragment
 * with InvoutrsjQueryListFragment. EditStartAsyncTask calls importHH7 and, on success, swaps in
 * InvoutrsjFunctionFragment built from the returned bill. Every task shows a progress dialog and
 * locks the form before it runs, and unlocks the form when it finishes.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * The fragment itself handles clicks for all four buttons, so onClick dispatches on the view id.
 */
public class InvoutrsjQueryFragment extends Fragment implements OnClickListener,
		OnEditorActionListener, LovInterface {
	
	/**
	 * Set in onCreateView; every task reads the server URL, charset and user from it, so tasks
	 * must only start after the view has been created.
	 */
	private EpbApplication epbApplication;
	/**
	 * Each task field holds the last task started of its kind, so that starting a new one can
	 * cancel the one still pending.
	 */
	private FindAsyncTask findSuppAsyncTask = null;
	private FindAsyncTask findPurTypeAsyncTask = null;
	private QueryAsyncTask queryAsyncTask = null;
	private EditStartAsyncTask editStartAsyncTask = null;

	
	/**
	 * The argument bundle is left empty; nothing in this class reads from it.
	 */
	public static InvoutrsjQueryFragment newInstance() {
		InvoutrsjQueryFragment fragment = new InvoutrsjQueryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The application is cached here, before any listener can fire, because the async tasks
		// dereference it on their background threads.
		epbApplication = (EpbApplication)getActivity().getApplication();
		View view = inflater.inflate(R.layout.invoutrsj_fragment_query,
				container, false);

		//txtDOC_ID
		
		EditText txtDOCID = (EditText) view.findViewById(R.id.txtDOC_ID);
		// Selecting all text on focus means the next typed or scanned id replaces the old one
		// instead of being appended to it.
		txtDOCID.setSelectAllOnFocus(true);
		
		// Runs an exact lookup on Send or Done, or when the Enter key is released; && binds
		// tighter than ||, so the Enter branch needs a non-null event that is also a key-up.
		txtDOCID.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
		                || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
		                && event.getAction() == KeyEvent.ACTION_UP) {
		            query(EpbConstant.QUERY_FIND_DOC);
		            return true;
		        }
		        return false;
		    }
		});		
		
		// Also catches a hardware Enter that arrives as a key event; only the key-up is consumed,
		// so the key-down still passes through to the field.
		txtDOCID.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
		            query(EpbConstant.QUERY_FIND_DOC);
		            return true;
		        }
		        else
		        	return false;
		    }
		});		
		
		//DOC_DATE_FROM
		
		EditText txtDOCDATEFROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
		// Both date fields are read-only, so their text changes only through the date picker
		// buttons or the defaults set below.
		ControlUtil.setEditTextEnable(txtDOCDATEFROM,false);
		
		//DOC_DATE_TO
		
		EditText txtDOCDATETO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
		ControlUtil.setEditTextEnable(txtDOCDATETO,false);
		
		//初始化
		
		txtDOCDATEFROM.setText(EpbFunction.getTwoWeekDateStr());
		// Together with the from-date above, this sets the default search window from
		// EpbFunction.getTwoWeekDateStr() up to today's date.
		txtDOCDATETO.setText(EpbFunction.getCurrentDateStr());
		
		//Button
		
		Button btnDOCDATEFROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
		btnDOCDATEFROM.setOnClickListener(this);
		Button btnDOCDATETO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
		btnDOCDATETO.setOnClickListener(this);		
		Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		// The Query button always runs a multi-record search, even with an empty id, whereas the
		// Enter paths run an exact lookup.
		switch (view.getId()) {
		case R.id.btnDOC_DATE_FROM:
			setDocDateFrom();
			break;
		case R.id.btnDOC_DATE_TO:
			setDocDateTo();
			break;			
		case R.id.btnQuery:
			query(EpbConstant.QUERY_QUERY_DOC);
			break;
		case R.id.btnBack:
			back();
			break;
		}
	}

	/**
	 * The picker always opens on today's date, not on the date currently in the field.
	 */
	private void setDocDateFrom() {
		Calendar calendar = Calendar.getInstance();
		int yy = calendar.get(Calendar.YEAR);
		int mm = calendar.get(Calendar.MONTH);
		int dd = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// DatePicker months are zero-based, so picking March gives monthOfYear 2, which is
				// passed on as 3.
				String strDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
				// The field is found again through the activity when the date is chosen, not held
				// from when the dialog was opened.
				EditText txtDOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
		        txtDOC_DATE_FROM.setText(strDate);				
			}
		};
		
		DatePickerDialog dateDialog = new DatePickerDialog(getActivity(),
				dateListener, yy, mm, dd);
		dateDialog.show();	
	}

	/**
	 * Works like setDocDateFrom but writes the chosen date into the to-date field.
	 */
	private void setDocDateTo () {
		Calendar calendar = Calendar.getInstance();
		int yy = calendar.get(Calendar.YEAR);
		int mm = calendar.get(Calendar.MONTH);
		int dd = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String strDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
				EditText txtDOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
				txtDOC_DATE_TO.setText(strDate);				
			}
		};
		
		DatePickerDialog dateDialog = new DatePickerDialog(getActivity(),
				dateListener, yy, mm, dd);
		dateDialog.show();		
	}	
		
	/**
	 * Finishes the whole host activity instead of popping a fragment off the back stack.
	 */
	private void back() {		
		getActivity().finish();
	}
	
	/**
	 * Reads the current text of all three fields. An exact lookup with an empty id returns at
	 * once, so pressing Enter on a blank field sends no request.
	 */
	private void query(int type) {
		
		EditText txtDOCID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
		String strDOCID = txtDOCID.getText().toString();
		String strDOCDATEFROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
		String strDOCDATETO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();
		if (type == EpbConstant.QUERY_FIND_DOC && "".equals(strDOCID))
			return;

		// Cancelling the earlier query means its onPostExecute does not run, so only the newest
		// query's result reaches the screen.
		if (queryAsyncTask != null)
			queryAsyncTask.cancel(true);
		queryAsyncTask = new QueryAsyncTask(type,strDOCID, strDOCDATEFROM, strDOCDATETO);
		queryAsyncTask.execute();
	}
	
	/**
	 * Locks or unlocks the id field and the four buttons while a request is in flight.
	 */
	private void setEnablement(boolean enabled) {
		// the fragment may already be detached when a task finishes
		if (getActivity() == null)
			return;
		EditText txtDOCID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
		// Returns early when the id field can't be found among the activity's current views, so
		// the button lookups below only run while this form is on screen.
		if (txtDOCID == null)
			return;
		txtDOCID.setEnabled(enabled);
		Button btnDOCDATEFROM = (Button) getActivity().findViewById(R.id.btnDOC_DATE_FROM);
		btnDOCDATEFROM.setEnabled(enabled);
		Button btnDOCDATETO = (Button) getActivity().findViewById(R.id.btnDOC_DATE_TO);
		btnDOCDATETO.setEnabled(enabled);		
		Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
		btnQuery.setEnabled(enabled);
		Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
		btnBack.setEnabled(enabled);
	}
	
	/**
	 * Cancels any pending import before starting a new one for the chosen document.
	 */
	private void beginEditFun(InvoutrsjDocumentItem documentItem) {
		if (editStartAsyncTask != null)
			editStartAsyncTask.cancel(true);
		editStartAsyncTask = new EditStartAsyncTask(documentItem);
		editStartAsyncTask.execute();
	}
	
	/**
	 * Starts a supplier name lookup; the result is written into txtSupp and txtSuppName, which are
	 * looked up in the activity when the reply arrives.
	 */
	private void findSuppName(String suppId) {
		if (findSuppAsyncTask != null)
			findSuppAsyncTask.cancel(true);
		findSuppAsyncTask = new FindAsyncTask(suppId,"SUPP");
		findSuppAsyncTask.execute();
	}

	/**
	 * Consumes only the Done action; the document id field uses its own listener and does not go
	 * through this method.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE)
			return true;
		return false;
	}

	/**
	 * Takes the field values when it is created, so the background thread never reads from views.
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final int queryType;
		private final String docId;
		private final String docDateFrom;
		private final String docDateTo;


		private QueryAsyncTask(int type, String strDOCID, String strDOCDATEFROM, String strDOCDATETO) {
			queryType = type;
			docId = strDOCID;
			docDateFrom = strDOCDATEFROM;
			docDateTo = strDOCDATETO;
		}
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String requestUrl = epbApplication.m_epbSetting.m_url
						+ "getData";

				// The (+) outer join keeps documents that have no matching INVMOVE row; they come
				// back with a null INVMOVE_NAME. Rows are limited to the user's location, status
				// 'E' and a DLY_DATE of today or later. Single quotes in ids are doubled, so O'K
				// becomes O''K inside the literal.
				String sqlString = 
				"select A.REC_KEY,A.DOC_ID,to_char(A.DOC_DATE,'YYYY-MM-DD') as DOC_DATE,A.INVMOVE_ID,B.NAME as INVMOVE_NAME " +
				"from INVOUTRMAS A,INVMOVE B " +
				"where A.INVMOVE_ID = B.INVMOVE_ID(+) and A.LOC_ID = '" +
				epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'" +			
				" and A.STATUS_FLG = 'E' and A.DLY_DATE >= TRUNC(SYSDATE)";
				// An exact lookup adds only an equality test on DOC_ID. A multi search adds each
				// filter only when its field is non-empty, so an id of 12 becomes like '%12%'.
				if (queryType == EpbConstant.QUERY_FIND_DOC) {
				//查询类型：单笔
					sqlString += " and A.DOC_ID = '" + docId.replace("'", "''") + "'";	
				} else {
				//查询类型：多笔				
					if(!"".equals(docId)) 
						sqlString += " and A.DOC_ID like '%" + docId.replace("'", "''") + "%'";
					if(!"".equals(docDateFrom)) 
						sqlString += " and A.DOC_DATE >= to_date('" + docDateFrom + "','YYYY-MM-DD')";
					if(!"".equals(docDateTo)) 
						sqlString += " and A.DOC_DATE <= to_date('" + docDateTo + "','YYYY-MM-DD')";
					// Ordering is applied only to multi searches: newest document date first, then
					// by document id.
					sqlString += "order by A.DOC_DATE desc ,A.DOC_ID";
				}
					
				// Building JSON
				JSONObject jobject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset", epbApplication.charset);
				data.put("sql", sqlString);
				jobject.put("data", data);

				String jsonString = HttpClient.invoke(requestUrl,
						jobject.toString());

				// A null or empty reply becomes status "F" with the no-network message, without
				// any attempt to parse it.
				if (jsonString == null || "".equals(jsonString)) {
					EpbReturnObject retObject;

					// return "F" status
					String message = getString(R.string.string_message_no_return_network);

					retObject = new EpbReturnObject();
					retObject.status = "F";
					retObject.message = message;

					return retObject;
				}

				// Parsing Data
				JSONObject responseObject = new JSONObject(jsonString);
				String status = EpbFunction.getString(responseObject
						.getString("status"));
				String message = EpbFunction.getString(responseObject
						.getString("message"));

				EpbReturnObject retObject;
				retObject = new EpbReturnObject();
				retObject.status = status;
				retObject.message = message;
				// The whole parsed response is kept so that onPostExecute can read data.item from
				// it.
				retObject.object = responseObject;

				return retObject;
			} catch (Throwable t) {
				// return "F" status
				String message = t.getMessage();

				// Any other failure, including a reply that is not valid JSON, becomes status "F"
				// carrying the throwable's message, which may be null.
				EpbReturnObject retObject;
				retObject = new EpbReturnObject();
				retObject.status = "F";
				retObject.message = message;

				return retObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog appears and the form is locked before the request is sent;
			// onPostExecute undoes both.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject retObject) {
			try {
				// The dialog is dismissed before the activity check so that it doesn't stay on
				// screen after the fragment has detached.
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				if ("S".equals(retObject.status)) {				
					JSONObject responseObject = (JSONObject) retObject.object;
					JSONObject data = responseObject.getJSONObject("data");
					JSONArray item = data.getJSONArray("item");
					if (item.length() >= 1) {
						InvoutrsjDocumentItem documentItem;
						List<InvoutrsjDocumentItem> documentItems = new ArrayList<InvoutrsjDocumentItem> ();
						int itemLength = item.length();
						JSONObject jObject;
						// Missing columns default to "" through optString, so every field of each
						// item is non-null.
						for(int i = 0; i < itemLength; i++) {
							jObject = item.getJSONObject(i);
							documentItem = new InvoutrsjDocumentItem();
							documentItem.recKey = jObject.optString("REC_KEY","");
							documentItem.docId = jObject.optString("DOC_ID","");
							documentItem.docDate = jObject.optString("DOC_DATE", "");
							documentItem.invMoveId = jObject.optString("INVMOVE_ID", "");
							documentItem.invMoveName = jObject.optString("INVMOVE_NAME", "");
							documentItems.add(documentItem);
						}
						// Only an exact lookup that finds exactly one row opens that document
						// directly, and the id field is then cleared for the next entry. A multi
						// search that returns one row still shows the list.
						if (itemLength == 1 && queryType == EpbConstant.QUERY_FIND_DOC) { //查找单据，且只找到等于1笔记录，直接正式打开
							documentItem = documentItems.get(0);
							beginEditFun(documentItem);
							EditText txtDOCID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
							ControlUtil.editTextGetFocus(txtDOCID);
							txtDOCID.setText(""); 
						} else { //其他情况，均切换到列表群组				
							// The list replaces this fragment inside the activity's container.
							// addToBackStack lets Back return to this query form.
							InvoutrsjQueryListFragment invoutrsjQueryListFragment = InvoutrsjQueryListFragment.newInstance(epbApplication,documentItems);
							FragmentManager fm = getActivity().getFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.replace(R.id.invoutrsjActivityRelativeLayout, invoutrsjQueryListFragment, "invoutrsjQueryListFragment");
							ft.addToBackStack(null);
							ft.commit();	
						}
					} else {					
						// No rows found: a toast is shown and focus goes back to the id field so
						// the user can try again.
						String message = getString(R.string.string_message_no_ducument);
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						EditText txtDOCID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
						ControlUtil.editTextGetFocus(txtDOCID);
					}
				} else { //返回状态不是 "S"
					Toast.makeText(getActivity(), retObject.message,	
							Toast.LENGTH_LONG).show();
					EditText txtDOCID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
					ControlUtil.editTextGetFocus(txtDOCID);
				}
			} catch (Exception e) {
				// A JSON error while reading the reply is also reported as a toast.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			} finally {
				// Runs even after the early return for a destroyed activity; setEnablement then
				// returns at once because getActivity() is null.
				setEnablement(true);
			}
		}

	}
	
	/**
	 * Asks the server to import the chosen source document and then opens it in
	 * InvoutrsjFunctionFragment.
	 */
	private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		private final InvoutrsjDocumentItem documentItem;

		private EditStartAsyncTask(InvoutrsjDocumentItem xDocumentItem) {
			documentItem = xDocumentItem;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			
			try {
				String requestUrl = epbApplication.m_epbSetting.m_url
						+ "importHH7";
				
				// Building JSON
				JSONObject jobject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset",epbApplication.charset);
				// The appCode and type are fixed for this screen, and ref1 to ref4 are always sent
				// empty.
				data.put("appCode","HAINVOUTRSJ");
				data.put("type","IMPORT_HH7INVOUTRSJ");
				data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("userName",epbApplication.m_epbInfo.m_epbUser.userName);
				data.put("orgId",epbApplication.m_epbInfo.m_epbUser.orgId);
				data.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
				data.put("srcDocId",documentItem.docId);
				data.put("srcRecKey",documentItem.recKey);
				data.put("ref1","");
				data.put("ref2","");
				data.put("ref3","");
				data.put("ref4","");
				jobject.put("data", data);
		
				String jsonString = HttpClient.invoke(requestUrl,
						jobject.toString()); 

				// Parsing Data
				JSONObject responseObject = new JSONObject(jsonString);
				String status = EpbFunction.getString(responseObject
						.getString("status")); // "S", "F" 
				String message = EpbFunction.getString(responseObject
						.getString("message"));  //error message
				
				EpbReturnObject retObject;
				retObject = new EpbReturnObject();
				retObject.status = status;
				retObject.message = message;
				retObject.object = responseObject;

				return retObject;
				
			} catch (Throwable t) {
				// return "F" status
				String message = t.getMessage();

				EpbReturnObject retObject;
				retObject = new EpbReturnObject();
				retObject.status = "F";
				retObject.message = message;

				return retObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject retObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}					
				if ("S".equals(retObject.status)) {
					
					JSONObject responseObject = (JSONObject) retObject.object;
					JSONObject data = responseObject.getJSONObject("data");
					// On success, data.bill is turned into an HH7_MAS through HH7_MAS.getBill and
					// passed to the function fragment, which is added under the tag "mainFragment"
					// and placed on the back stack.
					JSONObject bill = data.getJSONObject("bill");
					HH7_MAS hh7_mas = HH7_MAS.getBill(bill);
					
					InvoutrsjFunctionFragment invoutrsjFunctionFragment = InvoutrsjFunctionFragment.newInstance(epbApplication,hh7_mas);
					FragmentManager fm = getActivity().getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.invoutrsjActivityRelativeLayout, invoutrsjFunctionFragment, "mainFragment");
					ft.addToBackStack(null);
					ft.commit();	
	
				} else { //返回状态不是 "S"
					// On failure, the server's message or the exception message is shown as a
					// toast.
					Toast.makeText(getActivity(), retObject.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			} finally {
				setEnablement(true);
			}			
		}
				
	}		
	
	/**
	 * Looks up a display name for a supplier id or a PURTYPE id. The type string picks both the
	 * SQL query and the handling in onPostExecute.
	 */
	private class FindAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		private final String value;
		private final String type;

		private FindAsyncTask(String xValue,String xType) {
			value = xValue;
			type = xType;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String requestUrl = epbApplication.m_epbSetting.m_url
						+ "getData";
				
				String sqlString = null;
				// A supplier must be active and belong to the user's organisation. A PURTYPE row
				// matches the user's organisation or has no organisation at all.
				if ("SUPP".equals(type)) {
					sqlString =	"select NAME from supplier where ORG_ID = '" +
							epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + 
							"' and STATUS_FLG = 'A' and SUPP_ID = '"+ value.replace("'", "''") + "'";
				} else if ("PURTYPE".equals(type)) {
					sqlString = "select NAME from PURTYPE where (ORG_ID is null or ORG_ID = '" + 
							epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "') and PURTYPE_ID = '"+ value.replace("'", "''") + "'";
				} 
				
				// Building JSON
				JSONObject jobject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset", epbApplication.charset);
				data.put("sql", sqlString);
				jobject.put("data", data);
		
				String jsonString = HttpClient.invoke(requestUrl,
						jobject.toString()); 

				// Parsing Data
				JSONObject responseObject = new JSONObject(jsonString);
				String status = EpbFunction.getString(responseObject
						.getString("status")); // "S", "F" 
				String message = EpbFunction.getString(responseObject
						.getString("message"));  //error message
				
				EpbReturnObject retObject;
				retObject = new EpbReturnObject();
				retObject.status = status;
				retObject.message = message;
				retObject.object = responseObject;

				return retObject;
				
			} catch (Throwable t) {
				// return "F" status
				String message = t.getMessage();

				EpbReturnObject retObject;
				retObject = new EpbReturnObject();
				retObject.status = "F";
				retObject.message = message;

				return retObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject retObject) {
			
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				
				String dialogTitle = getString(R.string.string_information);
				String dialogLabel = getString(R.string.string_ok);
				
				// Only "SUPP" replies update the screen; for any other type, onPostExecute only
				// dismisses the dialog and unlocks the form.
				if ("SUPP".equals(type)) {
					final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
					if ("S".equals(retObject.status)) {
						JSONObject responseObject = (JSONObject) retObject.object;
						JSONObject data = responseObject.getJSONObject("data");
						JSONArray item = data.getJSONArray("item");
						// Only the first row's NAME is used. The name label may not be present in
						// the current layout, so it is checked for null.
						if (item.length() >= 1) {
							JSONObject jObject = item.getJSONObject(0);
							String suppName = jObject.optString("NAME","");
							TextView lblSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
							if (lblSuppName != null)
								lblSuppName.setText(suppName);
						} else {
							// No matching supplier: an information dialog is shown, and pressing
							// OK moves focus back to the supplier field.
							String message = getString(R.string.string_message_find_no_supplier);
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(dialogTitle)
									.setMessage(message)
									.setIcon(R.drawable.info)
									.setPositiveButton(dialogLabel,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													ControlUtil.editTextGetFocus(txtSupp);
												}
											}).create().show();
						}
					} else { //返回状态不是 "S"
						// A status other than "S" shows the returned message in the same kind of
						// dialog, also returning focus to the supplier field.
						new AlertDialog.Builder(getActivity())
								.setTitle(dialogTitle).setMessage(retObject.message)
								.setIcon(R.drawable.info)
								.setPositiveButton(dialogLabel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												ControlUtil.editTextGetFocus(txtSupp);
											}
										}).create().show();
					}
				}
			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			} finally {
				setEnablement(true);
			}	
		}

	}	

	/**
	 * A value picked from a list of values has no effect here, because the method body is empty.
	 */
	@Override
	public void onLovComplete(String source, String type, String id,
			String name, String ref1, String ref2, String ref3) {
	}	
			
}
