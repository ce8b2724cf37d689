/*
 * Enquiry screen for a handheld pick-pack flow that takes a pallet or carton code and opens the
 * matching detail screen. A carton code goes straight to PickPackEnquiryCartonFragment. A pallet
 * code first goes through EnquiryPalletAsyncTask, which posts a SQL query to the server's getData
 * endpoint and turns the returned rows into HH7_CARTON_MAS objects for
 * PickPackEnquiryPalletFragment. Both detail screens replace this fragment in
 * pickpackActivityRelativeLayout and are put on the back stack, so Back returns here. Buttons, the
 * Enter key and the soft-keyboard Done/Send actions all lead into the same two enquiry methods.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickPackEnquiryMainFragment extends Fragment implements
		View.OnClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Bundle key used to keep blockInitialized across fragment re-creation in onSaveInstanceState
	 * and onCreate.
	 */
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private EpbApplication epbApplication;
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	private String mParam1;
	private String mParam2;
	private OnFragmentInteractionListener mListener;
	/**
	 * Holds the last pallet lookup started, so a new lookup can cancel one still running.
	 */
	private EnquiryPalletAsyncTask enquiryPalletAsyncTask = null;
	private boolean blockInitialized = false;

	/**
	 * Only the three fields are set, and the arguments Bundle stays empty. A fragment rebuilt by
	 * the system through the no-arg constructor therefore keeps "" for sAPP_CODE and sHH_TYPE.
	 */
	public static PickPackEnquiryMainFragment newInstance(String sAPP_CODE,
			String sHH_TYPE, EpbApplication epbApplication) {
		PickPackEnquiryMainFragment fragment = new PickPackEnquiryMainFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		return fragment;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			back();
			break;
		case R.id.btnEnquiryPallet:
			enquiryPallet();
			break;
		case R.id.btnEnquiryCarton:
			enquiryCarton();
			break;
		}
	}

	private void back() {
		getActivity().getFragmentManager().popBackStack();
	}

	public PickPackEnquiryMainFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read again from the host activity, so epbApplication is set even when newInstance was
		// not the path that made this fragment.
		epbApplication = (EpbApplication) getActivity().getApplication();
		if (savedInstanceState != null) {
			blockInitialized = savedInstanceState.getBoolean(
					KEY_BLOCK_INITIALIZED, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// padFlg chooses between the pad layout and the handheld layout. Both must define every
		// view id looked up below.
		if (epbApplication.m_epbSetting.padFlg) {
			view = inflater.inflate(R.layout.pickpack_fragment_enquiry_main_pad,
					container, false);
		} else {
			view = inflater.inflate(R.layout.pickpack_fragment_enquiry_main,
					container, false);
		}

		EditText txtPALLET_CODE = (EditText) view
				.findViewById(R.id.txtPALLET_CODE);
		// Select-all on focus lets a new scan overwrite the previous code instead of appending to
		// it.
		txtPALLET_CODE.setSelectAllOnFocus(true);
		txtPALLET_CODE.requestFocus();
		txtPALLET_CODE
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Soft-keyboard Done or Send, or a hardware Enter delivered as an editor
						// action, runs the pallet lookup. Only the key-up half of Enter counts, so
						// one press triggers once from this path.
						if ((actionId == EditorInfo.IME_ACTION_DONE)
								|| (actionId == EditorInfo.IME_ACTION_SEND)
								|| ((event != null)
										&& (KeyEvent.KEYCODE_ENTER == event
												.getKeyCode()) && (KeyEvent.ACTION_UP == event
										.getAction()))) {
							enquiryPallet();
							return true;
						} else {
							return false;
						}
					}
				});

		// Catches a hardware Enter key-up, as sent by a keyboard or scanner, that does not arrive
		// as an editor action. Returning true consumes the key.
		txtPALLET_CODE.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					enquiryPallet();
					return true;
				} else {
					return false;
				}
			}
		});

		EditText txtCARTON_CODE = (EditText) view
				.findViewById(R.id.txtCARTON_CODE);
		txtCARTON_CODE.setSelectAllOnFocus(true);
		txtCARTON_CODE
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Same trigger rules as the pallet field, but these lead to the carton
						// enquiry.
						if ((actionId == EditorInfo.IME_ACTION_DONE)
								|| (actionId == EditorInfo.IME_ACTION_SEND)
								|| ((event != null)
										&& (KeyEvent.KEYCODE_ENTER == event
												.getKeyCode()) && (KeyEvent.ACTION_UP == event
										.getAction()))) {
							enquiryCarton();
							return true;
						} else {
							return false;
						}
					}
				});

		txtCARTON_CODE.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					enquiryCarton();
					return true;
				} else {
					return false;
				}
			}
		});

		Button btnEnquiryPallet = (Button) view
				.findViewById(R.id.btnEnquiryPallet);
		btnEnquiryPallet.setOnClickListener(this);

		Button btnEnquiryCarton = (Button) view
				.findViewById(R.id.btnEnquiryCarton);
		btnEnquiryCarton.setOnClickListener(this);

		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		if (!blockInitialized) {// do once here, once only
			blockInitialized = true;
		}

		return view;
	}

	private void enquiryPallet() {
		// The field is looked up through the activity, so this works only while the fragment's
		// view is attached.
		EditText txtPALLET_CODE = (EditText) getActivity().findViewById(
				R.id.txtPALLET_CODE);
		String sPALLET_CODE = txtPALLET_CODE.getText().toString().trim();

		// The code is trimmed first, so input of only spaces also counts as empty. The user gets a
		// toast and focus returns to the field.
		if ("".equals(sPALLET_CODE)) {
			Toast.makeText(getActivity(), "Please input pallet",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtPALLET_CODE);
			return;
		}

		// cancel(true) stops an earlier lookup from delivering its result. AsyncTask calls
		// onCancelled rather than onPostExecute for a cancelled task, so only the newest pallet
		// can navigate.
		if (enquiryPalletAsyncTask != null) {
			enquiryPalletAsyncTask.cancel(true);
		}
		enquiryPalletAsyncTask = new EnquiryPalletAsyncTask(sPALLET_CODE);
		enquiryPalletAsyncTask.execute();
	}

	private void enquiryCarton() {
		EditText txtCARTON_CODE = (EditText) getActivity().findViewById(
				R.id.txtCARTON_CODE);
		String sCARTON_CODE = txtCARTON_CODE.getText().toString().trim();

		if ("".equals(sCARTON_CODE)) {
			Toast.makeText(getActivity(), "Please input carton",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtCARTON_CODE);
			return;
		}

		// No server call happens here. The trimmed carton code is handed to the carton fragment
		// together with this screen's codes.
		PickPackEnquiryCartonFragment mPickPackEnquiryCartonFragment = PickPackEnquiryCartonFragment
				.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, sCARTON_CODE);
		FragmentTransaction transaction = getActivity().getFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.pickpackActivityRelativeLayout,
				mPickPackEnquiryCartonFragment, "pickPackEnquiryCartonFragment");
		// The back stack entry lets back() or the system Back key pop the carton screen and show
		// this one again.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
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
			// The host activity must implement the listener. Attaching to any other context fails
			// at once.
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	private void setEnablement(boolean enabled) {
	}

	private class EnquiryPalletAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		private String sPALLET_CODE;

		private EnquiryPalletAsyncTask(String pPalletCode) {
			sPALLET_CODE = pPalletCode;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			EpbReturnObject returnObject = null;
			try {
				String url = epbApplication.m_epbSetting.m_url
						+ "getData";
				// A single quote in the pallet code is doubled so it stays inside the SQL string
				// literal; for example AB'1 is sent as AB''1. Only cartons with SCAN_FLG 'N' are
				// returned.
				String sql = "select REC_KEY,SRC_CODE,SRC_LOC_ID,SRC_DOC_ID,CARTON_CODE from CARTONMAS where PALLET_CODE = '"
						+ sPALLET_CODE.replace("'", "''")
						+ "' and SCAN_FLG = 'N'";

				// Request body shape: {"data":{"sql":"..."}}.
				JSONObject data = new JSONObject();
				JSONObject messageObj = new JSONObject();
				messageObj.put("sql", sql);
				data.put("data", messageObj);

				String sResult = HttpClient.invoke(url, data.toString());

				// A null or empty reply becomes a failure with the network message, so
				// onPostExecute always receives a non-null object.
				if ((sResult == null) || ("".equals(sResult))) {
					returnObject = new EpbReturnObject();
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}

				JSONObject jsonObj = new JSONObject(sResult);
				String sResultReturn = EpbFunction.getString(jsonObj
						.getString("status"));
				String sMessage = EpbFunction.getString(jsonObj
						.getString("message"));

				returnObject = new EpbReturnObject();
				returnObject.status = sResultReturn;
				returnObject.message = sMessage;
				returnObject.object = jsonObj;
			} catch (Throwable e) {
				String message = e.getMessage();
				returnObject = new EpbReturnObject();
				returnObject.status = "F";
				returnObject.message = message;
			}
			return returnObject;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog it shows is dismissed at the
			// start of onPostExecute.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// The activity may be gone by the time the request finishes. The result is then
				// dropped, after the dialog has been dismissed.
				if (getActivity() == null) {
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}

				EditText txtPALLET_CODE = (EditText) getActivity()
						.findViewById(R.id.txtPALLET_CODE);

				// Only status "S" counts as success. Any other status, including "F" built in
				// doInBackground, is shown as a toast.
				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtPALLET_CODE);

				} else {

					JSONObject jsonObj = (JSONObject) result.object;

					// A successful reply must contain data.item as an array. If either is missing,
					// the catch below shows the JSON error.
					JSONObject dataJSONObject = jsonObj.getJSONObject("data");

					JSONArray itemJSONArray = dataJSONObject
							.getJSONArray("item");

					if (itemJSONArray.length() < 1) {
						Toast.makeText(getActivity(),
								"Can not find carton in this pallet",
								Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtPALLET_CODE);

					} else {
						int iRow = itemJSONArray.length();

						final List<HH7_CARTON_MAS> hh7CartonMasList = new ArrayList<HH7_CARTON_MAS>();
						for (int i = 0; i < iRow; i++) {
							JSONObject c = itemJSONArray.getJSONObject(i);
							final HH7_CARTON_MAS hH7_CARTON_MAS = new HH7_CARTON_MAS();
							// optString fills in "" for any column the row leaves out, so a
							// partial row still produces an HH7_CARTON_MAS.
							hH7_CARTON_MAS.sREC_KEY = c.optString("REC_KEY", "");
							hH7_CARTON_MAS.sCARTON_CODE = c.optString(
									"CARTON_CODE", "");
							hH7_CARTON_MAS.sSRC_CODE = c.optString("SRC_CODE",
									"");
							hH7_CARTON_MAS.sSRC_LOC_ID = c.optString(
									"SRC_LOC_ID", "");
							hH7_CARTON_MAS.sSRC_DOC_ID = c.optString(
									"SRC_DOC_ID", "");
							// The pallet code comes from the task, not the text field, so edits
							// made during the request do not affect the list.
							hH7_CARTON_MAS.sPALLET_CODE = sPALLET_CODE;
							hh7CartonMasList.add(hH7_CARTON_MAS);
						}

						// The field is cleared before leaving, so the user finds it empty, ready
						// for the next scan, on returning by Back.
						txtPALLET_CODE.setText("");
						ControlUtil.editTextGetFocus(txtPALLET_CODE);
						PickPackEnquiryPalletFragment mPickPackEnquiryPalletFragment = PickPackEnquiryPalletFragment
								.newInstance(sAPP_CODE, sHH_TYPE,
										epbApplication, sPALLET_CODE,
										hh7CartonMasList);
						FragmentTransaction transaction = getActivity()
								.getFragmentManager().beginTransaction();
						transaction
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.replace(
								R.id.pickpackActivityRelativeLayout,
								mPickPackEnquiryPalletFragment,
								"pickPackEnquiryPalletFragment");
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
			} catch (Exception e) {
				// Dismissed again in case the exception happened before the first dismiss ran.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			} finally {
				// Pairs with setEnablement(false) in onPreExecute and runs on every exit path,
				// including the early return when the activity is gone.
				setEnablement(true);
			}
		}
	}
}
