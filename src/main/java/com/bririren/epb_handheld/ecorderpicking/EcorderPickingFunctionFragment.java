/*
 * Screen for one order with a reprint button and a back button. Reprint first checks for a saved
 * printer address. It then runs a background request that posts the order key, charset and user id
 * to the server's ecorderPrint endpoint. The reply becomes an EpbReturnObject. On status "S", its
 * data.print object goes to EcorderPrint.printPicking along with the printer address. A progress
 * dialog and disabled buttons cover the request until onPostExecute ends. Back pops the fragment
 * back stack.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONObject;

public class EcorderPickingFunctionFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener{

	/**
	 * Set both directly and from the arguments Bundle. onCreateView takes the Bundle copy, which
	 * also survives when the system recreates the fragment.
	 */
	private String ecorderRecKey;
	/**
	 * Only the latest task is kept. Starting a new reprint cancels the one before it.
	 */
	private QueryAsyncTask queryAsyncTask = null;
	private EpbApplication epbApplication;

	/**
	 * The key is kept in the field and in the Bundle given to setArguments.
	 */
	public static EcorderPickingFunctionFragment newInstance(String ecorderRecKey) {
		EcorderPickingFunctionFragment fragment = new EcorderPickingFunctionFragment();
		Bundle args = new Bundle();
		args.putString("ecorderRecKey", ecorderRecKey);
		fragment.setArguments(args);
		fragment.ecorderRecKey = ecorderRecKey;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		epbApplication = (EpbApplication) getActivity().getApplication();
		// The argument value replaces the field, so the Bundle is the source of truth.
		if (getArguments() != null) {
			ecorderRecKey = getArguments().getString("ecorderRecKey");
		}
		View view =  inflater.inflate(R.layout.ecorderpicking_fragment_function, container, false);

		Button btnReprint = (Button) view.findViewById(R.id.btnReprint);
		btnReprint.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnReprint:{
				reprint();
				break;
			}
			case R.id.btnBack:{
				back();
				break;
			}
		}
	}

	private void back(){
		getActivity().getFragmentManager().popBackStack();
	}

	private void reprint(){
		try {
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SETTING",Context.MODE_PRIVATE);
			String printerAddress = sharedPreferences.getString("PRINTER_ADDRESS", "");
			// Checked before any request, so no network call is made when no printer is
			// configured.
			if (printerAddress==null||"".equals(printerAddress)){
				String alert = this.getString(R.string.string_message_printer_setting);
				Toast.makeText(getActivity(),alert,Toast.LENGTH_LONG).show();
			} else {
				if (queryAsyncTask!=null){
					// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
					// only the newest reply gets printed.
					queryAsyncTask.cancel(true);
				}
				queryAsyncTask = new QueryAsyncTask(ecorderRecKey);
				queryAsyncTask.execute();
			}
		} catch (Exception e){
			// errors are ignored
		}
	}
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

		private final String ecorderRecKey;

		private QueryAsyncTask(String ecorderRecKey) {
			this.ecorderRecKey = ecorderRecKey;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected EpbReturnObject doInBackground(Void... voids) {
			try {

				// The body sent has the form
				// {"data":{"charset":...,"ecorderRecKey":...,"userId":...}}, posted to the
				// configured base URL plus "ecorderPrint".
				String url = epbApplication.m_epbSetting.m_url + "ecorderPrint";
				JSONObject jsonParent = new JSONObject();
				JSONObject jsonData = new JSONObject();
				jsonData.put("charset",epbApplication.charset);
				jsonData.put("ecorderRecKey",ecorderRecKey);
				jsonData.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
				jsonParent.put("data",jsonData);

				String returnString = HttpClient.invoke(url,jsonParent.toString());
				// A null or empty reply becomes status "F" with the no-network message, which
				// onPostExecute shows as a toast.
				if (returnString==null || "".equals(returnString)){
					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				} else {
					JSONObject jsonObject = new JSONObject(returnString);
					// getString throws if "status" or "message" is missing. The catch below then
					// turns that into status "F".
					String status = EpbFunction.getString(jsonObject.getString("status"));
					String message = EpbFunction.getString(jsonObject.getString("message"));

					EpbReturnObject returnObject = new EpbReturnObject();
					returnObject.status = status;
					returnObject.message = message;
					returnObject.object = jsonObject;
					return returnObject;
				}

			} catch (Throwable e) {
				// Any failure, including bad JSON, becomes status "F" with the exception message.
				// That message can be null.
				String returnMessage = e.getMessage();
				EpbReturnObject returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = returnMessage;
				return returnObject;
			}
		}

		@Override
		protected void onPostExecute(EpbReturnObject returnObject) {
			try {

				// Dismissed first, so the progress dialog closes on every path, including when the
				// fragment is detached.
				ProgressDialogUtil.dismissProgressDialog();

				if(getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				// Any status other than exactly "S" is shown to the user and nothing is printed.
				if (!"S".equals(returnObject.status)) {
					Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
				} else {
					// The reply must contain data.print. If either key is missing, this throws,
					// and the outer catch shows the error as a toast.
					JSONObject jsonObjectPrint = ((JSONObject)returnObject.object).getJSONObject("data").getJSONObject("print");

					try {
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
						String printerAddress = sharedPreferences.getString("PRINTER_ADDRESS", "");
						// The address is read again because the setting may have been cleared
						// while the request was running.
						if (printerAddress==null||"".equals(printerAddress)){
							String alert = getString(R.string.string_message_printer_setting);
							Toast.makeText(getActivity(),alert,Toast.LENGTH_LONG).show();
						} else {
							EcorderPrint ecorderPrint = new EcorderPrint();
							ecorderPrint.printPicking(getActivity(),printerAddress,jsonObjectPrint);
						}
					} catch (Exception e) {
						// printing errors are ignored
					}
				}

			}catch (Exception e){
				ProgressDialogUtil.dismissProgressDialog();
				String alert = e.getMessage();
				Toast.makeText(getActivity(), alert, Toast.LENGTH_LONG).show();
			}
			finally {
				// Runs on every path, including the early return for a detached fragment. That
				// case is handled because setEnablement checks getActivity.
				setEnablement(true);
			}
		}
	}
	private void setEnablement(boolean able) {
		// Buttons are found through the activity's view tree. If btnReprint is not found, the
		// method returns before touching btnBack.
		if (getActivity() == null) return;
		Button btnReprint = (Button) getActivity().findViewById(R.id.btnReprint);
		if (btnReprint==null) return;
		btnReprint.setEnabled(able);
		Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
		btnBack.setEnabled(able);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		boolean handled = false;
		// Returns true only for IME_ACTION_DONE, which consumes that action with no other effect.
		// Other actions are left to default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			handled = true;
		}
		return handled;
	}
}
