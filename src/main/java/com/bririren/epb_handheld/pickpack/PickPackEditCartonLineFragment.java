/*
 * Shows the lines of one carton in a list and lets the user delete a line after a yes/no
 * confirmation, sending the delete to a server over HTTP. newInstance supplies the bill and carton
 * and points EpbDataList at the carton's own line list; one lazily built adapter feeds the
 * ListView. Each row's delete button opens the dialog, and Yes starts CartonLineDeleteAsyncTask,
 * which posts the record keys in the background. On status "S" it calls the bill's delete method
 * and reloads the adapter from the carton's list. The adapter's rows are saved in
 * onSaveInstanceState and restored in onCreate, with blockInitialized keeping onCreateView from
 * overwriting them.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PickPackEditCartonLineFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	// 傳入參數
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	private EpbApplication epbApplication;
	// initialized at newInstance
	private List<HH7_CARTON_LINE> EpbDataList;
	
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private static final String KEY_EP_DATA_LIST = "epDataList";

	/**
	 * Becomes true once the adapter has been filled, and is restored from saved state, so a
	 * recreated view keeps the saved rows instead of reloading EpbDataList.
	 */
	private boolean blockInitialized = false;

	/**
	 * Built on first use by getAdapter, so onCreate can fill it from saved state before any view
	 * exists.
	 */
	private EpbDataAdapter adapter;

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;
	private HH7_MAS bill;
	private HH7_CARTON_MAS hh7_carton_mas;

	public PickPackEditCartonLineFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param sAPP_CODE
	 *            Parameter 1.
	 * @param sHH_TYPE
	 *            Parameter 2.
	 * @param epbApplication
	 *            Parameter 3.
	 * @param bill
	 *            Parameter 4.
	 * @param hh7_carton_mas
	 *            Parameter 5.
	 * @return A new instance of fragment PickPackEditCartonLineFragment.
	 */
	public static PickPackEditCartonLineFragment newInstance(String sAPP_CODE, String sHH_TYPE,
			EpbApplication epbApplication, HH7_MAS bill, HH7_CARTON_MAS hh7_carton_mas) {
		// The bill and carton also go into the arguments Bundle, for onCreate after a recreation.
		// All inputs are set directly on the fields, and hh7_carton_mas must not be null.
		PickPackEditCartonLineFragment fragment = new PickPackEditCartonLineFragment();
		Bundle args = new Bundle();
		args.putSerializable("BILL", bill);
		args.putSerializable("CARTON_MAS", hh7_carton_mas);
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		fragment.bill = bill;
		fragment.hh7_carton_mas = hh7_carton_mas;
		// The list is assigned, not copied, so the first onCreateView loads whatever the carton's
		// list holds at that moment.
		fragment.EpbDataList = hh7_carton_mas.m_Carton_Line_List;

		return fragment;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		HH7_CARTON_LINE thisItem = getAdapter().getItem(position);

	} // end public void onItemClick

	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.btnBack:
			back();
			break;

		}
	} // end public void onClick

	private void back() {
		// Pops the top entry of the activity's fragment back stack, leaving this screen.
		getActivity().getFragmentManager().popBackStack();
	}
	
	/**
	 * Keeps the most recent delete task so that starting another one can cancel it first.
	 */
	private CartonLineDeleteAsyncTask cartonLineDeleteAsyncTask = null;
	
	/**
	 * Only asks for confirmation; nothing is sent until Yes is pressed, and No just dismisses the
	 * dialog.
	 */
	private void deleteCartonLine(final HH7_MAS hh7_mas, final HH7_CARTON_MAS hh7_carton_mas, final HH7_CARTON_LINE hh7_carton_line) {
		
		String sTitle = getString(R.string.string_information);
		String sOk = getString(R.string.string_ok);
		String sYes = getString(R.string.string_yes);
		String sNo = getString(R.string.string_no);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(sTitle)
			   .setMessage("Do you want delete this carton line?")

			   .setIcon(R.drawable.question)
			   .setPositiveButton(sYes,
				   new DialogInterface.OnClickListener() {

					   public void onClick(	DialogInterface dialog, int whichButton) {
						    // After cancel(true) the old task's onPostExecute is not run, so an
						    // earlier reply cannot reload the list once a newer delete has
						    // started.
						    if(cartonLineDeleteAsyncTask != null) {
						    	cartonLineDeleteAsyncTask.cancel(true);
						    }
							cartonLineDeleteAsyncTask = 
									new CartonLineDeleteAsyncTask(hh7_mas, hh7_carton_mas, hh7_carton_line);
							cartonLineDeleteAsyncTask.execute();
							
					   }// end onClick()
				   } // end DialogInterface.OnClickListener()
			   )// setPositiveButton
			   .setNegativeButton(sNo,
				   new DialogInterface.OnClickListener() {

					   public void onClick(	DialogInterface dialog, int whichButton) {
						   dialog.dismiss();
                       }
                   }
			   )// setNegativeButton
			   .create()
			   .show();
		
	}
	
	/**
	 * Captures the bill, carton and line at click time, so the reply is applied to those objects
	 * even if the screen's fields change meanwhile.
	 */
	private class CartonLineDeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		
		private final HH7_MAS hh7MasBill;
		private final HH7_CARTON_MAS hh7_carton_mas;
		private final HH7_CARTON_LINE hh7_carton_line;
		
		private CartonLineDeleteAsyncTask(final HH7_MAS hh7_mas, final HH7_CARTON_MAS hh7_carton_mas, final HH7_CARTON_LINE hh7_carton_line) {
			
			this.hh7MasBill = hh7_mas;
			this.hh7_carton_mas = hh7_carton_mas;
			this.hh7_carton_line = hh7_carton_line;
			
		}

		@Override
		protected EpbReturnObject doInBackground(Void... arg0) {
			try {
				// The endpoint name is appended directly to the configured base URL, so that URL
				// must already end where a path segment can follow.
				String sURL = epbApplication.m_epbSetting.m_url + "cartonLineDelete";

				 
				// The request body has the form {"data": {userId, HH7MAS_REC_KEY,
				// HH7CARTONMAS_REC_KEY, HH7CARTONLINE_REC_KEY}}.
				JSONObject jobject = new JSONObject();
				JSONObject data = new JSONObject();
				
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("HH7MAS_REC_KEY", this.hh7MasBill.sREC_KEY);
				data.put("HH7CARTONMAS_REC_KEY", this.hh7_carton_mas.sREC_KEY);
				data.put("HH7CARTONLINE_REC_KEY", this.hh7_carton_line.sREC_KEY);

				jobject.put("data", data);

				String sReturn = HttpClient.invoke(sURL, jobject.toString());

				// A null or empty reply is reported as status "F" with the no-network message; any
				// other reply must be JSON with "status" and "message", otherwise getString throws
				// and the catch below handles it.
				if (sReturn != null && !("").equals(sReturn)) {
					jobject = new JSONObject(sReturn);
					String resultStatus = jobject.getString("status");
					resultStatus = EpbFunction.getString(resultStatus);

					String message = jobject.getString("message");
					message = EpbFunction.getString(message);

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = resultStatus;
					epbReturnObject.message = message;
					// The whole parsed reply is kept, though onPostExecute here reads only status
					// and message.
					epbReturnObject.object = jobject;
					return epbReturnObject;
				} else {
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);

					return epbReturnObject;
				}

			} catch (Throwable e) {
				// Network and JSON errors alike end here as status "F"; the exception message may
				// be null, and the toast then shows no text.
				String message = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = message;
				return epbReturnObject;
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}
		
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// The fragment may have been detached while the request ran; in that case nothing
				// is shown or reloaded.
				if (getActivity() == null) return;
				// Any status other than "S", including "F", only shows the message and leaves the
				// list as it was.
				if (!"S".equals(epbReturnObject.status)) {
					Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
				} else {
					
					/* 刪除Carton Line成功 */
					this.hh7MasBill.fCartonLine_Delete(this.hh7_carton_mas, this.hh7_carton_line);
					// The rows are rebuilt from the carton's list after the model call, so the
					// screen shows whatever that list holds afterwards.
					EpbDataList = this.hh7_carton_mas.m_Carton_Line_List;
					// clear empties only the adapter's own storage, which this ArrayAdapter
					// constructor creates itself; without it addAll would append and duplicate
					// every row.
					getAdapter().clear();
					getAdapter().addAll(EpbDataList);
				} // end if

			} catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}
		
	} // end CartonLineDeleteAsyncTask

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set again from the activity because fields set in newInstance are lost when the system
		// recreates the fragment.
		epbApplication = (EpbApplication) getActivity().getApplication();
		// getArguments is non-null only when the fragment was created through newInstance.
		bill = (HH7_MAS) getArguments().getSerializable("BILL");
		hh7_carton_mas = (HH7_CARTON_MAS) getArguments().getSerializable("CARTON_MAS");

		if (savedInstanceState != null) {
			// The saved value is the ArrayList built by collectEpbDataList, so the unchecked cast
			// matches what was stored.
			List<HH7_CARTON_LINE> oldList = (List<HH7_CARTON_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
			if (oldList != null) {
				getAdapter().clear();
				getAdapter().addAll(oldList);
			}
			// On recreation EpbDataList is not set here, so this restored flag is what stops
			// onCreateView from reading it.
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// The same padFlg test in getAdapter picks the row layout, so view and row layouts stay in
		// the same pad or phone family.
		if (epbApplication.m_epbSetting.padFlg) {
			// Pad
			view = inflater.inflate(R.layout.pickpack_fragment_edit_carton_line_pad, container, false);
		} else {
			// Phone
			view = inflater.inflate(R.layout.pickpack_fragment_edit_carton_line, container, false);
		}

		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		// The ListView shows this view by itself whenever the adapter has no rows, for example
		// after the last line is deleted.
		listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

		if (!blockInitialized) {
			getAdapter().clear();
			getAdapter().addAll(EpbDataList);
			blockInitialized = true;
		}

		adjustEmptyView(view, true);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the adapter's current rows, so deletions already applied survive recreation; each
		// HH7_CARTON_LINE must be Serializable.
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
		// Any activity hosting this fragment must implement the listener, or attaching throws.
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
		// Cleared so that onButtonPressed does nothing after detach.
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_LINE> {

		public EpbDataAdapter(int resource) {
			// Passing txtSTK_ID makes super.getView write each item's toString into that TextView,
			// which getView then overwrites with sSTK_ID.
			super(getActivity(), resource, R.id.txtSTK_ID);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row or reuses convertView, so every field and listener below must be
			// set again each time.
			View view = super.getView(position, convertView, parent);

			// 修改背景顏色
			final HH7_CARTON_LINE thisItem = getItem(position);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.linenear);
			showBackgroundColor(ll, thisItem);

			TextView txtViewSTK_ID, txtViewSTKATTR1, txtViewSTKATTR2, txtViewNAME, txtViewSTK_QTY, txtViewUOM_ID;
			txtViewSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
			txtViewSTKATTR1 = (TextView) view.findViewById(R.id.txtSTKATTR1);
			txtViewSTKATTR2 = (TextView) view.findViewById(R.id.txtSTKATTR2);
			txtViewNAME = (TextView) view.findViewById(R.id.txtNAME);
			txtViewSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
			txtViewUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

			txtViewSTK_ID.setText(thisItem.sSTK_ID);
			txtViewSTKATTR1.setText(thisItem.sSTKATTR1);
			txtViewSTKATTR2.setText(thisItem.sSTKATTR2);
			txtViewNAME.setText(thisItem.sNAME);
			// dSTK_QTY must not be null, since toString is called on it directly.
			txtViewSTK_QTY.setText(thisItem.dSTK_QTY.toString());
			txtViewUOM_ID.setText(thisItem.sUOM_ID_NAME);
			
			Button btnCartonLineDelete;
			btnCartonLineDelete = (Button) view.findViewById(R.id.btnCartonLineDelete);
			// A new listener is attached each time because recycled rows would otherwise delete
			// the item of an earlier position.
			btnCartonLineDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					deleteCartonLine(bill, hh7_carton_mas, thisItem);
				} // end public void onClick
			}); // end

			return view;
		}

		/**
		 * Copies the rows into an ArrayList because the Bundle needs a Serializable list; an empty
		 * adapter gives an empty list.
		 */
		public ArrayList<HH7_CARTON_LINE> collectEpbDataList() {
			ArrayList<HH7_CARTON_LINE> epDataList = new ArrayList<HH7_CARTON_LINE>();
			int count = this.getCount();
			for (int i = 0; i < count; i++) {
				HH7_CARTON_LINE item = this.getItem(i);
				epDataList.add(item);
			}
			return epDataList;
		}
	}// end private class EpbDataAdapter extends ArrayAdapter<HH7_CARTON_LINE>

	/**
	 * Creating the adapter needs epbApplication and an attached activity, so it must not be called
	 * before onCreate.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null)
			return adapter;
		if (epbApplication.m_epbSetting.padFlg) {
			return adapter = new EpbDataAdapter(R.layout.pickpack_fragment_edit_carton_line_pad_item);
		} else {
			return adapter = new EpbDataAdapter(R.layout.pickpack_fragment_edit_carton_line_item);
		}
	}

	// hides the placeholder views regardless of the flag
	private void adjustEmptyView(View view, boolean show) {
		View textView1 = view.findViewById(R.id.noDataTextView);
		if (textView1 != null)
			textView1.setVisibility(View.GONE);

		View textView2 = view.findViewById(R.id.loadDataTextView);
		if (textView2 != null)
			textView2.setVisibility(View.GONE);

		View progress = view.findViewById(R.id.loadDataProcessBar);
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	private void setEnablement(boolean enable) {
	}

	private void showBackgroundColor(LinearLayout ll, HH7_CARTON_LINE thisItem) {
	} // end private void showBackgroundColor


} // end public class PickPackEditCartonLineFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
