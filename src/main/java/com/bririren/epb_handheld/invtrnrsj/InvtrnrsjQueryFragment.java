/*
 * A document query screen for the handheld that looks up one document by ID or searches by ID,
 * our-ref and date range, then hands the chosen document to an edit or scan screen. On its first
 * view creation it loads the SHELFLIFE setting from the server and keeps the form disabled until
 * that load succeeds; a failed load closes the activity. Every server call is an inner AsyncTask
 * with the same shape: onPreExecute shows a progress dialog and disables the form, doInBackground
 * posts a {"data":{...}} JSON body with HttpClient.invoke and wraps the reply in an
 * EpbReturnObject, and onPostExecute dismisses the dialog, checks the activity is still there and
 * acts only on status "S". A single ID match opens InvtrnrsjEditOptionFragment, which calls back
 * onPickOptionSelect; that starts the edit or scan import, and the import's result replaces the
 * activity container with the next fragment. The bSHELFLIFE flag is the state shared along this
 * path: each following fragment receives it.
 */
package com.bririren.epb_handheld.invtrnrsj;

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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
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
 * Implements PickOptionInterface so that the edit option fragment can report the user's choice
 * back through onPickOptionSelect; the LovInterface callback has an empty body.
 */
public class InvtrnrsjQueryFragment extends Fragment implements View.OnClickListener,
TextView.OnEditorActionListener, LovInterface, PickOptionInterface {

	/**
	 * Cast from the activity's Application; it supplies the server base URL, the charset and the
	 * logged-in user's org, location and user IDs for every request.
	 */
	private EpbApplication epbApplication;
	/**
	 * Filled twice: newInstance sets it directly, and onCreate reads it again from the arguments,
	 * which is the copy that survives when the framework recreates the fragment.
	 */
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * Becomes true only after the settings task succeeds. It is not written to the saved state, so
	 * a recreated fragment loads the settings again.
	 */
	private boolean bInit = false; //是否初始化完畢
	/**
	 * Written from the server setting and saved in onSaveInstanceState, so it outlives a
	 * configuration change; it is passed into every edit, scan and list fragment opened from here.
	 */
	private boolean bSHELFLIFE = false; //是否要讓使用者輸入保存期限

	/**
	 * Puts both codes in the argument bundle, because the framework rebuilds a fragment with its
	 * no-arg constructor and restores only the arguments, not the fields.
	 */
	public static InvtrnrsjQueryFragment newInstance(String s_APP_CODE, String s_HH_TYPE) {
		InvtrnrsjQueryFragment fragment = new InvtrnrsjQueryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("APP_CODE", s_APP_CODE);
		bundle.putString("HH_TYPE", s_HH_TYPE);
		fragment.setArguments(bundle);
		fragment.sAPP_CODE = s_APP_CODE;
		fragment.sHH_TYPE = s_HH_TYPE;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		epbApplication = (EpbApplication) getActivity().getApplication();
		// Uses the current field value as the default, so a missing key keeps whatever newInstance
		// assigned.
		sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
		sHH_TYPE = getArguments().getString("HH_TYPE", sHH_TYPE);
		// With no saved state the flag stays false until GetSettingAsyncTask writes it.
		if (savedInstanceState != null) {
			bSHELFLIFE = savedInstanceState.getBoolean("SHELFLIFE", bSHELFLIFE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The "SHELFLIFE" key must match the one read in onCreate.
		outState.putBoolean("SHELFLIFE", bSHELFLIFE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		epbApplication = (EpbApplication) getActivity().getApplication();
		View view = inflater.inflate(R.layout.invtrnrsj_fragment_query, container, false);

		final EditText txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
		txtDOC_ID.setSelectAllOnFocus(true);
		// Handles the soft keyboard's DONE and SEND actions and the hardware Enter key-up. Empty
		// text still consumes the event but starts no lookup.
		txtDOC_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE //DONE (Enter)
				|| actionId == EditorInfo.IME_ACTION_SEND //SEND (Enter)
				||	(event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
					String sDOC_ID = txtDOC_ID.getText().toString();

					if (!sDOC_ID.isEmpty()) {
						InvtrnrsjQueryFragment.this.findDocByDocId(sDOC_ID);
					}
					return true;
				}
				return false;
			}
		});
		// Also catches Enter sent as a raw key event. One key press can reach both listeners, but
		// findDocByDocId cancels the earlier task, and a cancelled AsyncTask never runs
		// onPostExecute, so normally only one lookup result is acted on.
		txtDOC_ID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					String sDOC_ID = txtDOC_ID.getText().toString();

					if (!sDOC_ID.isEmpty()) {
						InvtrnrsjQueryFragment.this.findDocByDocId(sDOC_ID);
					}
					return true;
				}
				return false;
			}
		});

		EditText txtDOC_DATE_FROM = (EditText) view.findViewById(R.id.txtDOC_DATE_FROM);
		// The date fields cannot be typed into; only the picker buttons change them.
		// QueryAsyncTask parses their text with the YYYY-MM-DD mask, so EpbFunction's strings have
		// to be in that form for the filter to work.
		ControlUtil.setEditTextEnable(txtDOC_DATE_FROM, false);
		EditText txtDOC_DATE_TO = (EditText) view.findViewById(R.id.txtDOC_DATE_TO);
		ControlUtil.setEditTextEnable(txtDOC_DATE_TO, false);
		
		txtDOC_DATE_FROM.setText(EpbFunction.getTwoWeekDateStr());
		txtDOC_DATE_TO.setText(EpbFunction.getCurrentDateStr());

		Button btnDOC_DATE_FROM = (Button) view.findViewById(R.id.btnDOC_DATE_FROM);
		btnDOC_DATE_FROM.setOnClickListener(this);
		Button btnDOC_DATE_TO = (Button) view.findViewById(R.id.btnDOC_DATE_TO);
		btnDOC_DATE_TO.setOnClickListener(this);
		Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
		btnQuery.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		// The settings request is skipped only when this same instance has already loaded them;
		// the form stays disabled until the load finishes.
		if (!bInit) {
			// Cancels a settings load that is still running so that two loads never both write
			// bSHELFLIFE.
			if (getSettingAsyncTask != null) {
				getSettingAsyncTask.cancel(true);
			}
			getSettingAsyncTask = new GetSettingAsyncTask(
				epbApplication.m_epbInfo.m_epbUser.orgId
				, epbApplication.m_epbInfo.m_epbUser.locId
				, sAPP_CODE
			);
			getSettingAsyncTask.execute();
		}

		return view;
	}

	
	/**
	 * One reference per task kind. Each starter cancels the previous task of its kind before it
	 * starts a new one, so a late reply from an old request is never handled.
	 */
	private FindAsyncTask findSuppAsyncTask = null;
	private FindAsyncTask findPurTypeAsyncTask = null;
	private QueryAsyncTask queryAsyncTask = null;
	private FindDocAsyncTask findDocAsyncTask = null;
	private EditStartAsyncTask editStartAsyncTask = null;
	private ScanStartAsyncTask scanStartAsyncTask = null;
	private GetSettingAsyncTask getSettingAsyncTask = null;

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		
		if(viewId ==  R.id.btnDOC_DATE_FROM) {
			setDocDateFrom();
		} else if(viewId ==  R.id.btnDOC_DATE_TO) {
			setDocDateTo();
		} else if(viewId ==  R.id.btnQuery) {
			query();
		} else if(viewId ==  R.id.btnBack) {
			back();
		} 
	}

	/**
	 * 選取日期(起)
	 */
	private void setDocDateFrom() {
		// The picker always opens on today's date, not on the date already in the field.
		final Calendar c = Calendar.getInstance();
		int syear = c.get(Calendar.YEAR);
		int smonth = c.get(Calendar.MONTH);
		int sday = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
	    new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based and getDateStr is given the month plus one, so
				// picking the fifth of March gives monthOfYear 2 and passes 3.
				String sDate = EpbFunction.getDateStr(year,(monthOfYear+1),dayOfMonth);
				// Looks the field up through the activity at the moment a date is chosen, not
				// through a reference captured when the view was built.
				EditText DOC_DATE_FROM = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM);
				DOC_DATE_FROM.setText(sDate);
			}
		},syear,smonth,sday);
		dpd.show();
	}

	/**
	 * 選取日期(迄)
	 */
	private void setDocDateTo() {
		final Calendar c = Calendar.getInstance();
		int syear = c.get(Calendar.YEAR);
		int smonth = c.get(Calendar.MONTH);
		int sday = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
	    new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String sDate = EpbFunction.getDateStr(year,(monthOfYear+1),dayOfMonth);
				EditText DOC_DATE_TO = (EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO);
				DOC_DATE_TO.setText(sDate);
			}
		},syear,smonth,sday);
		dpd.show();
	}

	private void back() {
		// Closes the whole activity, not only this fragment.
		getActivity().finish();
	}

	private void query() {
		// Reads the current text of all four fields. Empty fields add no filter in QueryAsyncTask,
		// so a query with every field blank returns every matching document for the location.
		String sDOC_ID = ((EditText) getActivity().findViewById(R.id.txtDOC_ID)).getText().toString();
		String sOUR_REF = ((EditText) getActivity().findViewById(R.id.txtOUR_REF)).getText().toString();
		String sDOC_DATE_FROM = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_FROM)).getText().toString();
		String sDOC_DATE_TO = ((EditText) getActivity().findViewById(R.id.txtDOC_DATE_TO)).getText().toString();
		
		// Cancels an earlier query that is still running, so only the latest criteria produce a
		// list.
		if (queryAsyncTask != null) {
			queryAsyncTask.cancel(true);
		}
		queryAsyncTask = new QueryAsyncTask(sDOC_ID, sDOC_DATE_FROM, sDOC_DATE_TO, sOUR_REF);
		queryAsyncTask.execute();
	}

	/**
	 * Turns every input and button of the form on or off together. It returns without change when
	 * the fragment is detached or the query layout is not in the activity, because the tasks call
	 * it in finally blocks after another fragment may have replaced this one.
	 */
	private void setEnablement(boolean b) {
		if (getActivity() == null) return;
		EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
		if (txtDOC_ID == null) return;
		
		txtDOC_ID.setEnabled(b);
		((EditText) getActivity().findViewById(R.id.txtOUR_REF)).setEnabled(b);
		((Button) getActivity().findViewById(R.id.btnDOC_DATE_FROM)).setEnabled(b);
		((Button) getActivity().findViewById(R.id.btnDOC_DATE_TO)).setEnabled(b);
		((Button) getActivity().findViewById(R.id.btnQuery)).setEnabled(b);
		((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(b);
	}

    /**
     * option 1 = edit, 2 = scan
     */
    @Override
    public void onPickOptionSelect(int option, InvtrnrsjDocumentItem documentItem) {
        // Option 1 starts the edit import and option 2 the scan import; any other value does
        // nothing.
        if (option == 1) {
            beginEditFun(documentItem);
        } else if (option == 2) {
            beginScanFun(documentItem);
        }
    }

	/**
	 * Passes this fragment as the callback target for the option screen. Adding the transaction to
	 * the back stack lets Back return to the query form.
	 */
	private void beginEditOrScanFun(InvtrnrsjDocumentItem documentItem) {
		Fragment fragment = InvtrnrsjEditOptionFragment.newInstance(this, documentItem);

		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "editOptionfragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

    /**
     * Cancels an edit import that is still running before it starts one for the new document.
     */
    private void beginEditFun(InvtrnrsjDocumentItem documentItem) {
        if (editStartAsyncTask != null) {
            editStartAsyncTask.cancel(true);
        }
        editStartAsyncTask = new EditStartAsyncTask(documentItem);
        editStartAsyncTask.execute();
    }

    /**
     * Same pattern as beginEditFun, for the scan import.
     */
    private void beginScanFun(InvtrnrsjDocumentItem documentItem) {
        if (scanStartAsyncTask != null) {
            scanStartAsyncTask.cancel(true);
        }
        scanStartAsyncTask = new ScanStartAsyncTask(documentItem);
        scanStartAsyncTask.execute();
    }

	/**
	 * Starts a supplier name lookup; only the "SUPP" branch of FindAsyncTask.onPostExecute puts
	 * its result into the view.
	 */
	private void findSuppName(String s_SUPP_ID) {
		if (findSuppAsyncTask != null) {
			findSuppAsyncTask.cancel(true);
		}
		findSuppAsyncTask = new FindAsyncTask(s_SUPP_ID,"SUPP");
		findSuppAsyncTask.execute();
	}

	/**
	 * Cancels any document lookup in flight, so repeated Enter presses leave only the newest
	 * lookup to finish.
	 */
	private void findDocByDocId(String s_DOC_ID) {
		if (findDocAsyncTask != null) {
			findDocAsyncTask.cancel(true);
		}
		findDocAsyncTask = new FindDocAsyncTask(s_DOC_ID);
		findDocAsyncTask.execute();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			return true;
		}
		return false;
	}

	@Override
	public void onLovComplete(String source,String type, String id, String name, String ref1, String ref2, String ref3) {
			
	}

	/**
	 * Reads the SHELFLIFE application setting for the user's org and location and stores it in
	 * bSHELFLIFE; on success it also marks the fragment as initialised.
	 */
	private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final String orgId;
		private final String locId;
		private final String app_code;

		private GetSettingAsyncTask(String s_orgId, String s_locId, String s_app_code) {
			this.orgId = s_orgId;
			this.locId = s_locId;
			this.app_code = s_app_code;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				// The getData endpoint runs the SQL sent in the body and returns the rows under
				// data.item.
				String url = epbApplication.m_epbSetting.m_url + "getData";

				// Single quotes in the IDs are doubled so that each value stays inside its SQL
				// string literal; an ID O'B becomes 'O''B'.
				String sql = "select ep_sysutl.get_app_str_setting('"+orgId.replaceAll("'","''")+"'," +
				"'"+locId.replaceAll("'","''")+"','GRN','SHELFLIFE') as SHELFLIFE " +
				"from dual";

				JSONObject o1 = new JSONObject();
				JSONObject data = new JSONObject();

				data.put("sql", sql);
				o1.put("data", data);

				// A null or empty reply is mapped to status "F" with the no-network message, so it
				// is never handed to the JSON parser.
				String httpResult = HttpClient.invoke(url, o1.toString());
				if(httpResult ==  null || "".equals(httpResult)) {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}
	
				// status, message
				JSONObject json = new JSONObject(httpResult);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction.getString(json.getString("message"));
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = json;
				return epbReturnObject;
			} catch(Throwable e) {
				String errorMessage = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// Disables the form before the request. Only the success path in onPostExecute enables
			// it again, because the failure paths close the activity.
			ProgressDialogUtil.showProgressDialog(getActivity() );
			setEnablement(false);
		}
		
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = epbReturnObject.status;
				String message = epbReturnObject.message;

				// Checked after the dialog is dismissed, so that the dialog is closed even when
				// the activity has been destroyed.
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				// Without the setting the screen cannot continue, so a failed load shows the
				// message and finishes the activity.
				if(!"S".equals(status)) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					getActivity().finish();
				} else {
					JSONObject json = (JSONObject) epbReturnObject.object;
					JSONArray jsonArray = json.getJSONObject("data").getJSONArray("item");

					int iLen = jsonArray.length();
					// Each row overwrites the flag, so the last row decides it. A row without the
					// SHELFLIFE column counts as "N"; only an exact "Y" turns it on.
					for (int i = 0; i < iLen; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						if ("Y".equals(item.optString("SHELFLIFE", "N"))) {
							bSHELFLIFE = true;
						} else {
							bSHELFLIFE = false;
						}
					}

					setEnablement(true);
					// Set last, so a parse error in the loop above leaves bInit false.
					bInit = true;
				}
			} catch(Exception e) {
				// A malformed success reply is treated the same as a failed load: it shows the
				// error and closes the activity.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		}
	}

	/**
	 * 開始編輯
	 */
	private class EditStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		/**
		 * The document the user picked; its docId and recKey are sent as the source of the import.
		 */
		private final InvtrnrsjDocumentItem documentItem;

		private EditStartAsyncTask(InvtrnrsjDocumentItem s_documentItem) {
			this.documentItem = s_documentItem;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				// Posts to importHH7 with a fixed app code and import type and four blank ref
				// fields; the user's identity comes from epbApplication.
				String url = epbApplication.m_epbSetting.m_url + "importHH7";
				JSONObject o1 = new JSONObject();
				JSONObject data = new JSONObject();

				data.put("charset", epbApplication.charset);
				data.put("appCode", "HAINVTRNRSJ");
				data.put("type", "IMPORT_HH7INVTRNRSJ");
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
				data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				data.put("srcDocId", documentItem.docId);
				data.put("srcRecKey", documentItem.recKey);
				data.put("ref1", "");
				data.put("ref2", "");
				data.put("ref3", "");
				data.put("ref4", "");

				o1.put("data", data);

				// There is no empty-reply check here, so a null or empty reply fails in the
				// JSONObject constructor and comes back as status "F" carrying the exception
				// message.
				String httpResult = HttpClient.invoke(url, o1.toString());

				// status, message
				JSONObject json = new JSONObject(httpResult);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction.getString(json.getString("message"));
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = json;
				return epbReturnObject;
			} catch(Throwable e) {
				String errorMessage = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			// The form is disabled while the import runs and enabled again in the finally block of
			// onPostExecute.
			ProgressDialogUtil.showProgressDialog(getActivity() );
			setEnablement(false);
		}
		
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = epbReturnObject.status;
				String message = epbReturnObject.message;

				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				// A failed import only shows a toast and stays on the query screen, unlike the
				// settings load, which closes the activity.
				if(!"S".equals(status)) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				} else { // success
					JSONObject json = (JSONObject) epbReturnObject.object;
					JSONObject jsonData = json.getJSONObject("data");
					// The edit screen gets a bill built by HH7_MAS.getBill from the data.bill
					// object in the reply.
					HH7_MAS bill = HH7_MAS.getBill(jsonData.getJSONObject("bill"));

					// The shelf-life flag loaded at start-up is passed on so that the edit screen
					// knows whether to ask for it.
					Fragment fragment = InvtrnrsjEditFragment.newInstance(epbApplication, bill, bSHELFLIFE);

					FragmentManager fragmentManager = getActivity().getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "editFragment");
					// Added to the back stack, so Back from the edit screen returns to the screen
					// underneath.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			} catch(Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Runs on every path, including the early return when the activity is gone;
				// setEnablement's own null checks make that call harmless.
				setEnablement(true);
			}
		}
	}

    /**
     * 開始條碼掃描
     */
    private class ScanStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The picked document. Only its recKey is sent; its docId and ourRef are copied into the
         * bill afterwards.
         */
        private final InvtrnrsjDocumentItem documentItem;

        private ScanStartAsyncTask(InvtrnrsjDocumentItem s_documentItem) {
            this.documentItem = s_documentItem;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Posts to importScanHH7Invtrnrsj with the user's identity and the source rec key
                // only.
                String url = epbApplication.m_epbSetting.m_url + "importScanHH7Invtrnrsj";
                JSONObject o1 = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("charset", epbApplication.charset);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("srcRecKey", documentItem.recKey);

                o1.put("data", data);

                String httpResult = HttpClient.invoke(url, o1.toString());
                // Unlike the edit import, an empty reply here gets the no-network message instead
                // of a JSON parse error.
                if(httpResult ==  null || "".equals(httpResult)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                // status, message
                JSONObject json = new JSONObject(httpResult);
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = json;
                return epbReturnObject;
            } catch(Throwable e) {
                String errorMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity() );
            setEnablement(false);
        }
		
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = epbReturnObject.status;
				String message = epbReturnObject.message;

				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				if(!"S".equals(status)) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				} else { // success
					JSONObject json = (JSONObject) epbReturnObject.object;
					JSONObject jsonData = json.getJSONObject("data");

					// The bill is assembled on the client: its rec key is the reply's
					// bufMasRecKey, and the document ID and our-ref come from the picked item,
					// with our-ref stored in sREF2.
					HH7_MAS bill = new HH7_MAS();
					bill.sREC_KEY = jsonData.getString("bufMasRecKey");
					bill.sSRC_DOC_ID = documentItem.docId;
					bill.sREF2 = documentItem.ourRef;

					// Opens the scan-oriented InvtrnrsjEditFindFragment rather than
					// InvtrnrsjEditFragment, passing the same shelf-life flag.
					Fragment fragment = InvtrnrsjEditFindFragment.newInstance(epbApplication, bill, bSHELFLIFE);

					FragmentManager fragmentManager = getActivity().getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "editFindFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			} catch(Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * 單據ID
	 */
	private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		/**
		 * The text typed or entered in the document ID field, used as an exact match.
		 */
		private final String docId;

		private FindDocAsyncTask(String s_docId) {
			this.docId = s_docId;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "getData";

				// Matches DOC_ID exactly, limited to the user's location and to rows with
				// STATUS_FLG 'E'. DOC_DATE comes back as YYYY-MM-DD text so that it can be shown
				// as it is.
				String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE, OUR_REF from INVTRNRMAS where DOC_ID = '"+docId.replace("'","''")+"' " +
				"and LOC_ID = '"+epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''")+"' and STATUS_FLG = 'E'";

				JSONObject o1 = new JSONObject();
				JSONObject data = new JSONObject();

				data.put("charset", epbApplication.charset);
				data.put("sql", sql);

				o1.put("data", data);

				// No empty-reply check: an empty reply makes the JSONObject constructor throw, and
				// the catch reports it as status "F".
				String httpResult = HttpClient.invoke(url, o1.toString());

				// status, message
				JSONObject json = new JSONObject(httpResult);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction.getString(json.getString("message"));
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = json;
				return epbReturnObject;
			} catch(Throwable e) {
				String errorMessage = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity() );
			setEnablement(false);
		}
		
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = epbReturnObject.status;
				String message = epbReturnObject.message;

				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				// On failure the ID field gets focus again so that the user can type or enter
				// another ID straight away.
				if(!"S".equals(status)) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

					//focus
					EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
					ControlUtil.editTextGetFocus(txtDOC_ID);
				} else {
					JSONObject json = (JSONObject) epbReturnObject.object;
					JSONArray jsonArray = json.getJSONObject("data").getJSONArray("item");

					int iLen = jsonArray.length();
					// The ID field is cleared only when something is found; on not-found the text
					// stays so that the user can correct it.
					if (iLen >= 1) { // found
						((EditText) getActivity().findViewById(R.id.txtDOC_ID)).setText("");

						// List of "DocumentItem" (從網路取得每筆單據)
						List<InvtrnrsjDocumentItem> list_invtrnrsjDocumentItem = new ArrayList<InvtrnrsjDocumentItem>();

						// Exactly one match skips the list and goes straight to the edit or scan
						// choice; two or more rows with the same ID go to the list screen.
						if (iLen == 1) { //只有一筆
							JSONObject item = jsonArray.getJSONObject(0);
							InvtrnrsjDocumentItem documentItem = new InvtrnrsjDocumentItem();
							documentItem.recKey = item.optString("REC_KEY", "");
							documentItem.docId = item.optString("DOC_ID", "");
							documentItem.docDate = item.optString("DOC_DATE", "");
							documentItem.ourRef = item.optString("OUR_REF", "");
							
							beginEditOrScanFun(documentItem);
						} else {
							// Missing columns become empty strings, so a row never produces a null
							// field in the item.
							for (int i = 0; i < iLen; i++) {
								JSONObject item = jsonArray.getJSONObject(i);
								InvtrnrsjDocumentItem documentItem = new InvtrnrsjDocumentItem();
								documentItem.recKey = item.optString("REC_KEY", "");
								documentItem.docId = item.optString("DOC_ID", "");
								documentItem.docDate = item.optString("DOC_DATE", "");
								documentItem.ourRef = item.optString("OUR_REF", "");
								
								list_invtrnrsjDocumentItem.add(documentItem);
							}

							// The list fragment receives the shelf-life flag so that it can pass
							// it further along.
							Fragment fragment = InvtrnrsjQueryListFragment.newInstance(epbApplication, list_invtrnrsjDocumentItem, bSHELFLIFE);

							FragmentManager fragmentManager = getActivity().getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "queryListFragment");
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
					} else { // not found
						// A successful reply with no rows is reported as "no document", and focus
						// returns to the ID field.
						message = getString(R.string.string_message_no_ducument);
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

						//focus
						EditText txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
						ControlUtil.editTextGetFocus(txtDOC_ID);
					}
				}
			} catch(Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Re-enables the form after every outcome, including exceptions and navigation
				// away.
				setEnablement(true);
			}
		}
	}
	
	/**
	 * 查詢單據
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		/**
		 * Criteria captured when the task is created; an empty string means that criterion is left
		 * out of the SQL.
		 */
		private final String docId;
		private final String ourRef;
		private final String docDateFrom;
		private final String docDateTo;
		
		private QueryAsyncTask(String s_docId, String s_docDateFrom, String s_docDateTo, String s_ourRef) {
			this.docId = s_docId;
			this.ourRef = s_ourRef;
			this.docDateFrom = s_docDateFrom;
			this.docDateTo = s_docDateTo;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "getData";
			
				// The base filter is the user's location and STATUS_FLG 'E'. Each non-empty
				// criterion appends an "and" clause ending in a space so that the next clause
				// joins cleanly; a docId of A1 adds "and DOC_ID like '%A1%' ".
				String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE, OUR_REF from INVTRNRMAS where LOC_ID = '"+epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''")+"' and STATUS_FLG = 'E' ";
				
				if(!"".equals(docId)) {
					sql += "and DOC_ID like '%"+docId.replace("'","''")+"%' ";
				}
				
				if(!"".equals(docDateFrom)) {
					// Both date bounds are inclusive and are parsed with the YYYY-MM-DD mask, so
					// the field text must follow that form.
					sql += "and DOC_DATE >= to_date('"+docDateFrom.replace("'","''")+"','YYYY-MM-DD') ";
				}
				
				if(!"".equals(docDateTo)) {
					sql += "and DOC_DATE <= to_date('"+docDateTo.replace("'","''")+"','YYYY-MM-DD') ";
				}

				if(!"".equals(ourRef)) {
					sql += "and OUR_REF like '%"+ourRef.replace("'","''")+"%' ";
				}
				
				// Newest documents come first; documents with the same date are ordered by ID.
				sql += "order by DOC_DATE desc ,DOC_ID ";
			
				JSONObject o1 = new JSONObject();
				JSONObject data = new JSONObject();

				data.put("charset", epbApplication.charset);
				data.put("sql", sql);

				o1.put("data", data);

				String httpResult = HttpClient.invoke(url, o1.toString());
				// A null or empty reply becomes status "F" with the no-network message before any
				// parsing.
				if(httpResult ==  null || "".equals(httpResult)) {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}
	
				// status, message
				JSONObject json = new JSONObject(httpResult);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction.getString(json.getString("message"));
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = json;
				return epbReturnObject;
			} catch(Throwable e) {
				String errorMessage = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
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
				String status = epbReturnObject.status;
				String message = epbReturnObject.message;

				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				// A failed query only shows a toast; the form is re-enabled in finally and the
				// criteria stay in place.
				if(!"S".equals(status)) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				} else { // success
					JSONObject json = (JSONObject) epbReturnObject.object;
					JSONArray jsonArray = json.getJSONObject("data").getJSONArray("item");
					
					int iLen = jsonArray.length();
					// Unlike the ID lookup, a query always opens the list, even when it returns a
					// single row.
					if (iLen >= 1) { // found
						// List of "DocumentItem" (從網路取得每筆單據)
						List<InvtrnrsjDocumentItem> list_invtrnrsjDocumentItem = new ArrayList<InvtrnrsjDocumentItem>();

						for (int i = 0; i < iLen; i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							InvtrnrsjDocumentItem documentItem = new InvtrnrsjDocumentItem();
							documentItem.recKey = item.optString("REC_KEY", "");
							documentItem.docId = item.optString("DOC_ID", "");
							documentItem.docDate = item.optString("DOC_DATE", "");
							documentItem.ourRef = item.optString("OUR_REF", "");
							
							list_invtrnrsjDocumentItem.add(documentItem);
						}

						Fragment fragment = InvtrnrsjQueryListFragment.newInstance(epbApplication, list_invtrnrsjDocumentItem, bSHELFLIFE);

						FragmentManager fragmentManager = getActivity().getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						// This list uses a different fragment tag from the one FindDocAsyncTask
						// uses, so the two can be told apart by tag.
						fragmentTransaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "invtrnrsjQueryListFragment");
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					} else { // not found
						// No rows gives the "no document" toast and leaves the user on the query
						// form.
						message = getString(R.string.string_message_no_ducument);
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
				}
			} catch(Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Looks up a name by id; type is "SUPP" or "PURTYPE"
	 */
	private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		/**
		 * value is the ID to look up and type selects the table: "SUPP" or "PURTYPE".
		 */
		private final String value;
		private final String type;

		private FindAsyncTask(String s_value, String s_type) {
			this.value = s_value;
			this.type = s_type;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "getData";

				// For any type other than the two handled, sql stays null when it is put into the
				// request.
				String sql = null;
				if ("SUPP".equals(type)) {
					sql = "select NAME from supplier " +
					"where ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''")+"' " +
					"and STATUS_FLG = 'A' " +
					"and SUPP_ID = '"+value.replace("'","''")+"'";
				} else if ("PURTYPE".equals(type)) {
					// Purchase types with a null ORG_ID also match, as well as those of the user's
					// own org.
					sql = "select NAME from PURTYPE " +
					"where (ORG_ID is null or ORG_ID = '"+epbApplication.m_epbInfo.m_epbUser.orgId.replace("'","''")+"') " +
					"and PURTYPE_ID = '"+value.replace("'","''")+"'";
				}

				JSONObject o1 = new JSONObject();
				JSONObject data = new JSONObject();

				data.put("charset", epbApplication.charset);
				data.put("sql", sql);

				o1.put("data", data);

				String httpResult = HttpClient.invoke(url, o1.toString());

				// status, message
				JSONObject json = new JSONObject(httpResult);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction.getString(json.getString("message"));
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = status;
				epbReturnObject.message = message;
				epbReturnObject.object = json;
				return epbReturnObject;
			} catch(Throwable e) {
				String errorMessage = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = errorMessage;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity() );
			setEnablement(false);
		}
		
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				String status = epbReturnObject.status;
				String message = epbReturnObject.message;

				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				final String title = getString(R.string.string_information);
				final String label_button_ok = getString(R.string.string_ok);
				// Only the "SUPP" type is handled here; for any other type the reply is dropped
				// after the dialog closes.
				if ("SUPP".equals(type)) {
					//focus
					final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);

					// Both failure and not-found show an OK dialog whose button sends focus back
					// to the supplier field for a new entry.
					if(!"S".equals(status)) {
						new AlertDialog.Builder( getActivity() )
						.setTitle(title)
						.setMessage(message)
						.setIcon(R.drawable.info)
						.setPositiveButton(label_button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int whichButton ) {
								ControlUtil.editTextGetFocus(txtSupp);
							}
						})
						.create()
						.show();
					} else {
						JSONObject json = (JSONObject) epbReturnObject.object;
						JSONArray jsonArray = json.getJSONObject("data").getJSONArray("item");

						int iLen = jsonArray.length();
						if (iLen >= 1) { // found
							// Only the first row's NAME is used; a missing NAME shows as empty
							// text.
							JSONObject item = jsonArray.getJSONObject(0);
							String s_NAME = item.optString("NAME", "");

							TextView txtSuppName = (TextView) getActivity().findViewById(R.id.txtSuppName);
							// The name view is null-checked because this fragment's layout may not
							// contain it.
							if (txtSuppName != null) {
								txtSuppName.setText(s_NAME);
							}
						} else { // not found
							message = getString(R.string.string_message_find_no_supplier);
							new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)
							.setIcon(R.drawable.info)
							.setPositiveButton(label_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int whichButton ) {
									ControlUtil.editTextGetFocus(txtSupp);
								}
							})
							.create()
							.show();
						}
					}
				}
			} catch(Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				// Re-enables the form whatever the lookup outcome was.
				setEnablement(true);
			}
		}
	}

}
