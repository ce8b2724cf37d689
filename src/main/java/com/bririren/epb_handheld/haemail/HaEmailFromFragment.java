/*
 * Shows one received message read-only and offers reply, reply all and forward, each of which
 * swaps in a pre-filled HaEmailEditFragment, plus a back button that pops the back stack.
 * newInstance stores the message both on fields and in the arguments Bundle. onCreate rebuilds the
 * message from that Bundle only when the field is empty, as happens when the system recreates the
 * fragment through the empty constructor. onCreateView reads the rebuilt item, so it depends on
 * onCreate having run first. Two inner AsyncTasks post SQL text to the server's getData endpoint,
 * show a progress dialog while they run, and parse the JSON reply into HaEmailItem objects.
 */
package com.bririren.epb_handheld.haemail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HaEmailFromFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Set in onAttach from the host context and cleared in onDetach, so onButtonPressed forwards
	 * only while the fragment is attached.
	 */
	private OnFragmentInteractionListener mListener;

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	/**
	 * App code and type are passed through unchanged to every HaEmailEditFragment this screen
	 * opens.
	 */
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private boolean blockInitialized = false;
	private boolean bInit = false;
	private boolean bDefault = false;
	private EpbApplication epbApplication;
	private QueryAsyncTask queryAsyncTask = null;
	private GetEmailAsyncTask getEmailAsyncTask = null;
	/**
	 * The message on display. It must be non-null before onCreateView, which reads its subject and
	 * body directly.
	 */
	private HaEmailItem haEmailItem;

	public HaEmailFromFragment() {
		// Required empty public constructor
	}

	/**
	 * haEmailItem must be non-null, because each of its fields is read here. The fields set
	 * directly serve this instance, and the Bundle copy is what survives recreation.
	 */
	public static HaEmailFromFragment newInstance(String sAPP_CODE,String sHH_TYPE,HaEmailItem haEmailItem)
	{
		// create new instance and set up with parameters
		HaEmailFromFragment haEmailFromFragment = new HaEmailFromFragment();

		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, sAPP_CODE);
		args.putString(ARG_PARAM2, sHH_TYPE);
		args.putString("sREC_KEY", haEmailItem.sREC_KEY);
		args.putString("sFROM_USER_ID", haEmailItem.sFROM_USER_ID);
		args.putString("sFROM_USER_NAME", haEmailItem.sFROM_USER_NAME);
		args.putString("sTO_LIST", haEmailItem.sTO_LIST);
		args.putString("sCC_LIST", haEmailItem.sCC_LIST);
		args.putString("sSUBJECT", haEmailItem.sSUBJECT);
		args.putString("sMESSAGE", haEmailItem.sMESSAGE);
		args.putString("sCREATE_DATE", haEmailItem.sCREATE_DATE);
		haEmailFromFragment.setArguments(args);
		haEmailFromFragment.sAPP_CODE = sAPP_CODE;
		haEmailFromFragment.sHH_TYPE = sHH_TYPE;
		haEmailFromFragment.haEmailItem = haEmailItem;

		return haEmailFromFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// After newInstance the field is already set and this is skipped. After recreation the
		// field is null and the item is rebuilt from the Bundle. Missing keys give null strings
		// here rather than the "" defaults of HaEmailItem, while app code and type fall back to
		// "".
		if (args != null && this.haEmailItem == null)
		{
			this.sAPP_CODE = args.getString(ARG_PARAM1, "");
			this.sHH_TYPE = args.getString(ARG_PARAM2, "");
			HaEmailItem item = new HaEmailItem();
			item.sREC_KEY = args.getString("sREC_KEY");
			item.sFROM_USER_ID = args.getString("sFROM_USER_ID");
			item.sFROM_USER_NAME = args.getString("sFROM_USER_NAME");
			item.sTO_LIST = args.getString("sTO_LIST");
			item.sCC_LIST = args.getString("sCC_LIST");
			item.sSUBJECT = args.getString("sSUBJECT");
			item.sMESSAGE = args.getString("sMESSAGE");
			item.sCREATE_DATE = args.getString("sCREATE_DATE");
			this.haEmailItem = item;
		}

		// The cast assumes the application object is an EpbApplication. Any other class throws
		// ClassCastException.
		this.epbApplication = (EpbApplication) getActivity().getApplication();


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		this.epbApplication = (EpbApplication) getActivity().getApplication();
		View fragmentView = inflater.inflate(R.layout.haemail_fragment_from, container, false);
		// All four buttons share this fragment as their listener, and onClick tells them apart by
		// view id.
		Button btnReply = (Button) fragmentView.findViewById(R.id.btnReply);
		btnReply.setOnClickListener(this);
		Button btnReplyAll = (Button) fragmentView.findViewById(R.id.btnReplyAll);
		btnReplyAll.setOnClickListener(this);
		Button btnForward = (Button) fragmentView.findViewById(R.id.btnForward);
		btnForward.setOnClickListener(this);
		Button btnBack = (Button) fragmentView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		EditText txtSUBJECT = (EditText) fragmentView.findViewById(R.id.txtSUBJECT);
		// Subject and body are display-only: disabled through ControlUtil, then made multi-line,
		// top-aligned and wrapping, so long text shows in full instead of scrolling sideways.
		ControlUtil.setEditTextEnable(txtSUBJECT, false);
		txtSUBJECT.setText(this.haEmailItem.sSUBJECT);
		txtSUBJECT.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txtSUBJECT.setGravity(Gravity.TOP);
		txtSUBJECT.setSingleLine(false);
		txtSUBJECT.setHorizontallyScrolling(false);

		EditText txtMESSAGE = (EditText) fragmentView.findViewById(R.id.txtMESSAGE);
		ControlUtil.setEditTextEnable(txtMESSAGE, false);
		txtMESSAGE.setText(this.haEmailItem.sMESSAGE);
		txtMESSAGE.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txtMESSAGE.setGravity(Gravity.TOP);
		txtMESSAGE.setSingleLine(false);
		txtMESSAGE.setHorizontallyScrolling(false);

		return fragmentView;
	}

	@Override
	public void onClick(View v)
	{
		// A view id that matches none of the four buttons is ignored.
		int id = v.getId();

		if (id == R.id.btnReply)
		{
			reply();
		}
		else if(id == R.id.btnReplyAll)
		{
			replyAll();
		}
		else if(id == R.id.btnForward)
		{
			forward();
		}
		else if(id == R.id.btnBack)
		{
			back();
		}
	}

	private void reply()
	{
		// The sender becomes the only recipient in id[name] form. For example, id "U01" and name
		// "SALES" give "U01[SALES]".
		String sTO_LIST = this.haEmailItem.sFROM_USER_ID + "[" + this.haEmailItem.sFROM_USER_NAME + "]";
		String sCC_LIST = "";
		String sSUBJECT = "RE:" + this.haEmailItem.sSUBJECT;
		// The original body is quoted below two blank CRLF lines and a dashed separator, which
		// leaves the top free for new text.
		String sMESSAGE = "\r\n\r\n--------------------------\r\n" + this.haEmailItem.sMESSAGE;

		FragmentManager manager = getActivity().getFragmentManager();
		HaEmailEditFragment haEmailEditFragment = HaEmailEditFragment.newInstance(this.sAPP_CODE,
				this.sHH_TYPE,
				"",
				sTO_LIST,
				sCC_LIST,
				sSUBJECT,
				sMESSAGE);

		FragmentTransaction ft = manager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// replace swaps the editor into the activity container under the tag
		// "haEmailEditFragment". Because the transaction is added to the back stack, pressing back
		// returns to this view.
		ft.replace(R.id.haEmailActivityRelativeLayout, haEmailEditFragment,"haEmailEditFragment");

		ft.addToBackStack(null);

		ft.commit();
	}

	private void replyAll()
	{
		// The sender comes first, then the original TO list, joined by a comma. For example,
		// "U01[SALES]" + "," + "U02[A],U03[B]" gives "U01[SALES],U02[A],U03[B]". The original CC
		// list is kept as it is.
		String sTO_LIST = this.haEmailItem.sFROM_USER_ID + "[" + this.haEmailItem.sFROM_USER_NAME + "]" + "," + this.haEmailItem.sTO_LIST;
		String sCC_LIST = this.haEmailItem.sCC_LIST;
		String sSUBJECT = "RE:" + this.haEmailItem.sSUBJECT;
		String sMESSAGE = "\r\n\r\n--------------------------\r\n" + this.haEmailItem.sMESSAGE;

		FragmentManager manager = getActivity().getFragmentManager();
		HaEmailEditFragment haEmailEditFragment = HaEmailEditFragment.newInstance(this.sAPP_CODE,
				this.sHH_TYPE,
				"",
				sTO_LIST,
				sCC_LIST,
				sSUBJECT,
				sMESSAGE);

		FragmentTransaction ft = manager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.haEmailActivityRelativeLayout, haEmailEditFragment,"haEmailEditFragment");

		ft.addToBackStack(null);

		ft.commit();
	}

	private void forward()
	{
		// Recipients start empty so the user chooses them in the editor.
		String sTO_LIST = "";
		String sCC_LIST = "";
		String sSUBJECT = "RE:" + this.haEmailItem.sSUBJECT;
		String sMESSAGE = "\r\n\r\n--------------------------\r\n" + this.haEmailItem.sMESSAGE;

		FragmentManager manager = getActivity().getFragmentManager();
		HaEmailEditFragment haEmailEditFragment = HaEmailEditFragment.newInstance(this.sAPP_CODE,
				this.sHH_TYPE,
				"",
				sTO_LIST,
				sCC_LIST,
				sSUBJECT,
				sMESSAGE);

		FragmentTransaction ft = manager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.haEmailActivityRelativeLayout, haEmailEditFragment,"haEmailEditFragment");

		ft.addToBackStack(null);

		ft.commit();
	}

	private void back()
	{
		FragmentManager manager = getActivity().getFragmentManager();
		// Pops the top back-stack transaction, which returns to the screen that added this one. If
		// the stack is empty, nothing happens.
		manager.popBackStack();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves only the block-initialized flag. The message itself is restored from the arguments
		// Bundle in onCreate.
		outState.putBoolean(KEY_BLOCK_INITIALIZED,this.blockInitialized);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener, otherwise attaching fails with a RuntimeException
		// that names the context.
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

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	private void setEnablement(boolean enabled)
	{

	}

	/**
	 * Fetches a single message by record key, including the sender's name, the TO and CC lists,
	 * the subject and the body.
	 */
	private class GetEmailAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
	{
		private final String sREC_KEY;

		private GetEmailAsyncTask(String sREC_KEY)
		{
			this.sREC_KEY = sREC_KEY;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params)
		{
			try
			{
				String url = epbApplication.m_epbSetting.m_url + "getData";
				// Single quotes are doubled so the key stays inside the SQL literal, for example
				// ab'c becomes 'ab''c'. A null key throws here and is reported through the catch
				// below as status F.
				String sql = "select A.FROM_USER_ID,B.NAME,A.TO_LIST,A.CC_LIST,A.SUBJECT,A.MESSAGE from EP_MAIL A,EP_USER B where A.REC_KEY = '" + this.sREC_KEY.replace("'","''") + "'";

				// The request body has the shape {"data":{"sql":"..."}}.
				JSONObject jsonData = new JSONObject();
				JSONObject jsonBody = new JSONObject();
				jsonData.put("sql", sql);
				jsonBody.put("data", jsonData);

				String returnValue = HttpClient.invoke(url,jsonBody.toString());

				// A null or empty reply becomes status F with the no-network message. Otherwise
				// status and message come from the reply, and the whole reply object is kept for
				// onPostExecute.
				if(returnValue != null && !"".equals(returnValue))
				{
					JSONObject jsonObject = new JSONObject(returnValue);
					String status = EpbFunction.getString(jsonObject.getString("status"));
					String message = EpbFunction.getString(jsonObject.getString("message"));

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					epbReturnObject.object = jsonObject;

					return epbReturnObject;
				}
				else
				{
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}
			}
			catch(Throwable e)
			{
				String sError = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sError;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground. onPostExecute dismisses the dialog on
			// every path.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject)
		{
			try
			{
				ProgressDialogUtil.dismissProgressDialog();

				// The fragment may have been detached by the time the result arrives. In that case
				// getActivity is null and the result is only logged.
				if (getActivity() == null)
				{
					Log.d(getClass().getName(),"context has been destroyed");
				}
				else
				{
					// Only "S" counts as success. Any other status shows the server's or the
					// exception's message.
					if(!"S".equals(epbReturnObject.status))
					{
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					}
					else
					{
						JSONObject jsonObject = (JSONObject)epbReturnObject.object;
						// Expects {"data":{"item":[...]}}. A missing key throws JSONException,
						// which the catch below turns into a toast.
						JSONObject dataJSONObject = jsonObject.getJSONObject("data");
						JSONArray jsonArray = dataJSONObject.getJSONArray("item");

						int jsonArrayLength = jsonArray.length();

						if(jsonArrayLength >= 1)
						{
							List<HaEmailItem> itemList = new ArrayList<>();
							int jsonArrayCount = jsonArray.length();

							for (int i = 0; i < jsonArrayCount; i++)
							{
								JSONObject obj = jsonArray.getJSONObject(i);

								HaEmailItem haEmailItem = new HaEmailItem();

								// The record key is taken from the task, because the query does
								// not select REC_KEY. optString with "" keeps every field
								// non-null. The query also selects no CREATE_DATE, so that field
								// normally falls back to "".
								haEmailItem.sREC_KEY = this.sREC_KEY;
								haEmailItem.sFROM_USER_ID = obj.optString("FROM_USER_ID", "");
								haEmailItem.sFROM_USER_NAME = obj.optString("NAME", "");
								haEmailItem.sTO_LIST = obj.optString("TO_LIST", "");
								haEmailItem.sCC_LIST = obj.optString("CC_LIST", "");
								haEmailItem.sSUBJECT = obj.optString("SUBJECT", "");
								haEmailItem.sMESSAGE = obj.optString("MESSAGE", "");
								haEmailItem.sCREATE_DATE = obj.optString("CREATE_DATE", "");

								itemList.add(haEmailItem);
							}
						}
						else
						{
							// When the query returns zero rows, the user sees a no-document toast.
							String sMessage = getString(R.string.string_message_no_ducument);
							Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			catch(Exception e)
			{
				// Dismissed again so the dialog closes even when the failure happened before or
				// during the first dismissal.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally
			{
				// Re-enables the controls on every path, including failure.
				setEnablement(true);
			}
		}
	}

	/**
	 * Lists unread mail (STATUS_FLG 'N') addressed to the logged-in user, with the highest record
	 * key first.
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
	{
		private final String sHH_TYPE;
		private final String sAPP_CODE;

		private QueryAsyncTask(String sHH_TYPE,String sAPP_CODE)
		{
			this.sHH_TYPE = sHH_TYPE;
			this.sAPP_CODE = sAPP_CODE;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params)
		{
			try
			{

				String url = epbApplication.m_epbSetting.m_url + "getData";

				// The user id has its quotes doubled the same way. The date is formatted on the
				// server as yyyy-MM-dd HH24:MI:SS text, so the item stores it as a plain string.
				String sql = "select REC_KEY,FROM_USER_ID,TO_LIST,SUBJECT,to_char(CREATE_DATE,'yyyy-MM-dd HH24:MI:SS') as CREATE_DATE from EP_MAIL where TO_USER_ID = '" + epbApplication.m_epbInfo.m_epbUser.userId.replace("'","''") + "' and STATUS_FLG = 'N' order by REC_KEY DESC";

				JSONObject jsonData = new JSONObject();
				JSONObject jsonBody = new JSONObject();
				jsonData.put("sql", sql);
				jsonBody.put("data", jsonData);

				String returnValue = HttpClient.invoke(url,jsonBody.toString());

				if(returnValue != null && !"".equals(returnValue))
				{
					JSONObject jsonObject = new JSONObject(returnValue);
					String status = EpbFunction.getString(jsonObject.getString("status"));
					String message = EpbFunction.getString(jsonObject.getString("message"));

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = status;
					epbReturnObject.message = message;
					epbReturnObject.object = jsonObject;

					return epbReturnObject;
				}
				else
				{
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				}
			}
			catch(Throwable e)
			{
				String sError = e.getMessage();
				EpbReturnObject epbReturnObject = new EpbReturnObject();
				epbReturnObject.status = "F";
				epbReturnObject.message = sError;
				return epbReturnObject;
			}
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject)
		{
			try
			{
				ProgressDialogUtil.dismissProgressDialog();

				if (getActivity() == null)
				{
					Log.d(getClass().getName(),"context has been destroyed");
				}
				else
				{
					// Unlike GetEmailAsyncTask, zero rows are not reported here; they just produce
					// an empty list.
					if("S".equals(epbReturnObject.status))
					{
						JSONObject jsonObject = (JSONObject)epbReturnObject.object;
						JSONObject dataJSONObject = jsonObject.getJSONObject("data");
						JSONArray jsonArray = dataJSONObject.getJSONArray("item");

						List<HaEmailItem> itemList = new ArrayList<>();
						int jsonArrayCount = jsonArray.length();

						for (int i = 0; i < jsonArrayCount; i++)
						{
							JSONObject obj = jsonArray.getJSONObject(i);

							HaEmailItem haEmailItem = new HaEmailItem();
							// Only the list columns are filled. Sender name, CC and body keep the
							// "" defaults from HaEmailItem.
							haEmailItem.sREC_KEY = obj.optString("REC_KEY","");
							haEmailItem.sFROM_USER_ID = obj.optString("FROM_USER_ID", "");
							haEmailItem.sTO_LIST = obj.optString("TO_LIST", "");
							haEmailItem.sSUBJECT = obj.optString("SUBJECT", "");
							haEmailItem.sCREATE_DATE = obj.optString("CREATE_DATE", "");
							itemList.add(haEmailItem);
						}
					}
					else
					{
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
					}
				}
			}
			catch(Exception e)
			{
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally
			{
				setEnablement(true);
			}
		}
	}
}
