/*
 * Shows a list of HH7_MAS documents for the logged-in user's location and this screen's app code,
 * and lets the operator query by user id, open a row for editing, or start a new document after
 * picking a supplier from a lookup list. Each server call runs in its own AsyncTask: onPreExecute
 * shows a progress dialog and disables the inputs, and onPostExecute dismisses the dialog, acts on
 * the result and re-enables the inputs in a finally block. Results travel as EpbReturnObject,
 * where status "S" means success and any other status carries a message to toast. One lazily
 * created adapter holds the rows; onCreate refills it from saved state, onCreateView attaches it,
 * and onSaveInstanceState writes it back out. The host activity must implement
 * OnFragmentInteractionListener or attaching fails.
 */
package com.bririren.epb_handheld.rns;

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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list-row click handler, button click handler and lookup callback, so the lookup
 * fragment can report the chosen supplier straight back here.
 */
public class RnsMainFragment extends Fragment implements

        AdapterView.OnItemClickListener,
        View.OnClickListener,

        LovInterface
{

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the two must match for
	 * rows to survive recreation.
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

	private String mParam1;
	private String mParam2;
	/**
	 * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
	 * attached.
	 */
	private OnFragmentInteractionListener mListener;

	private EpbApplication epbApplication;
	private EpbDataAdapter adapter;
    /**
     * Passed to every task and to the edit fragment; filled by newInstance and then re-read from
     * the arguments in onCreate.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Becomes true once a query has loaded at least one row; it is saved and restored with the
     * rows.
     */
    private boolean blockInitialized = false;

    /**
     * One reference per task kind; starting a task first cancels the previous one of the same
     * kind, and a cancelled AsyncTask calls onCancelled instead of onPostExecute.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;
    private GetMasTask getMasTask = null;
    private DeleteMasTask deleteMasTask = null;

    public RnsMainFragment()
	{
	}

	/**
	 * Stores the codes both in the arguments Bundle and in the fields; the arguments are what
	 * onCreate reads when the system rebuilds the fragment through the empty constructor.
	 */
	public static RnsMainFragment newInstance(String sAPP_CODE, String sHH_TYPE)
	{
        RnsMainFragment fragment = new RnsMainFragment();
		Bundle args = new Bundle();
		args.putString("sAPP_CODE", sAPP_CODE);
		args.putString("sHH_TYPE", sHH_TYPE);
		fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
		return fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        // The row position indexes the adapter directly; only the row's recKey is sent on, and
        // getMas fetches the full bill from the server.
        RnsDocumentItem epbData = getAdapter().getItem(position);

        getMas(epbData.recKey);
	}

	@Override
	public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3)
	{
		// Only lookups of type "SUPP" create a document; the chosen id and name become STORE_ID1
		// and STORE_NAME1 in NewMasTask, and any other lookup type is ignored.
		if("SUPP".equals(type))
		{
			newMasCallback(id,name);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The current field value is the default, so a value set by newInstance stays when the key
		// is absent.
		sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
		sHH_TYPE = getArguments().getString("sHH_TYPE", sHH_TYPE);
		epbApplication = (EpbApplication)getActivity().getApplication();

        if (savedInstanceState != null)
        {
            // The cast is unchecked; the list was written by onSaveInstanceState as an ArrayList
            // of RnsDocumentItem. Filling the adapter here, before any view exists, means
            // onCreateView later shows the restored rows.
            List<RnsDocumentItem> epbDataList = (List<RnsDocumentItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null)
            {
                // getAdapter builds the adapter on first use with getActivity(), which is
                // available here because onCreate runs after onAttach.
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		epbApplication = (EpbApplication)getActivity().getApplication();
		View root = inflater.inflate(R.layout.rns_fragment_main, container, false);
        final EditText txtUserId = (EditText) root.findViewById(R.id.txtUSER_ID);
        txtUserId.setSelectAllOnFocus(true);
        // Send, Done, or an Enter key release from the keyboard all run the query. Since && binds
        // tighter than ||, the key-event test applies only to the third alternative, and a null
        // keyEvent is checked before use.
        txtUserId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || keyEvent != null
                        && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() &&
                        KeyEvent.ACTION_UP == keyEvent.getAction()
                        ) {
                    query();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Catches a hardware Enter on release; the key-down and all other keys return false so
        // normal handling goes on.
        txtUserId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode &&
                        KeyEvent.ACTION_UP == event.getAction()
						) {
					query();
					return true;
				} else {
					return false;
				}
			}
		});
		Button button = (Button) root.findViewById(R.id.btnQuery);
		button.setOnClickListener(this);
		button = (Button) root.findViewById(R.id.btnBack);
		button.setOnClickListener(this);
		button = (Button) root.findViewById(R.id.btnNew);
		button.setOnClickListener(this);

		ListView listView = (ListView)root.findViewById(R.id.rnsMainFragmentListView);
		// This is the same adapter instance that onCreate may already have filled from saved
		// state.
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		// The ListView shows this view by itself whenever the adapter holds no rows.
		listView.setEmptyView(root.findViewById(R.id.rnsMainFragmentListEmptyView));
		if(!blockInitialized)
		{
            // With queryFlag false this shows the no-data text and hides the loading text and
            // progress bar.
            adjustEmptyView(root, false);
		}
		else
		{
            adjustEmptyView(root, false);
		}
        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
		return root;
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		if(R.id.btnQuery == id)
		{
			query();
		}
		else if(R.id.btnBack == id)
		{
			back();
		}
		else if(R.id.btnNew == id)
		{
            newMas();
		}
	}

	private void back()
	{
		// Finishing the activity closes the whole screen rather than popping a fragment off the
		// back stack.
		getActivity().finish();
	}

	private void query()
	{
        // The field is found through the activity's view tree, which contains this fragment's
        // view; an empty text makes QueryAsyncTask fall back to the logged-in user's id.
        EditText editText = (EditText)getActivity().findViewById(R.id.txtUSER_ID);
        String sUSER_ID = editText.getText().toString();

        // A query still in flight is cancelled, so its result never reaches onPostExecute and
        // cannot overwrite the newer list.
        if(queryAsyncTask != null)
		{
			queryAsyncTask.cancel(true);
		}
		queryAsyncTask = new QueryAsyncTask(sHH_TYPE,sAPP_CODE,sUSER_ID);
		queryAsyncTask.execute();
	}

    private void newMas()
    {
        // Opens the supplier lookup with this fragment as the callback; the chosen value comes
        // back through onLovComplete.
        LovFragment fragment = LovFragment.newInstance(this, epbApplication, "SUPP", "SUPP", "");
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replaces this list in the activity container and adds the change to the back stack, so
        // Back returns to the list.
        transaction.replace(R.id.rnsActivityRelativeLayout, fragment, "lovFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Runs after the lookup returns a supplier; any earlier create request still in flight is
     * cancelled first.
     */
    private void newMasCallback(String SUPP_ID,String SUPP_NAME)
    {
        if(newMasTask != null)
        {
            newMasTask.cancel(true);
        }
        newMasTask = new NewMasTask(sHH_TYPE,sAPP_CODE,SUPP_ID,SUPP_NAME);
        newMasTask.execute();
    }

    private void getMas(String REC_KEY)
    {
        if(getMasTask != null)
        {
            getMasTask.cancel(true);
        }
        getMasTask = new GetMasTask(REC_KEY);
        getMasTask.execute();
    }

    /**
     * Uses the same cancel-then-start pattern; on success DeleteMasTask shows only a toast and
     * does not re-query the list.
     */
    private void deleteMas()
    {
        if(deleteMasTask != null)
        {
            deleteMasTask.cancel(true);
        }
        deleteMasTask = new DeleteMasTask("1");
        deleteMasTask.execute();
    }

    /**
     * Posts REC_KEY to the getHH7 endpoint and, on status "S", builds an HH7_MAS from data.bill
     * and opens it in RnsEditFragment.
     */
    private class GetMasTask extends AsyncTask<Void, Void, EpbReturnObject>
	{
        private final String sREC_KEY;

        private GetMasTask(String sREC_KEY)
		{
            this.sREC_KEY = sREC_KEY;

        }

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
                // The endpoint name is appended directly to the configured base URL, with no
                // separator added here.
                String requestUrl = epbApplication.m_epbSetting.m_url + "getHH7";

                // The request body has the shape {"data":{"REC_KEY":...}}.
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("REC_KEY",sREC_KEY);
                jsonRequest.put("data",jsonData);
                String responseText = HttpClient.invoke(requestUrl, jsonRequest.toString());
                // A null or empty reply becomes a failed result with the localized no-network
                // message, so onPostExecute only has to handle one result shape.
                if(responseText == null || "".equals(responseText))
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject jsonResponse = new JSONObject(responseText);

                // JSONObject.getString throws when the key is missing, so a reply without status
                // or message falls into the catch below and becomes an "F" result.
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                // The whole reply is kept so onPostExecute can read data.bill from it.
                returnObject.object = jsonResponse;
                return returnObject;
            } catch (Throwable e) {
                String errorMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = errorMessage;
                return returnObject;
            }
		}

		@Override
		protected void onPreExecute()
		{
			// Inputs stay disabled until onPostExecute re-enables them in its finally block.
			ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject returnObject)
		{
			try
			{
				// The dialog is dismissed before the detach check, so it is closed even when the
				// fragment is gone.
				ProgressDialogUtil.dismissProgressDialog();
				// Returns early once the fragment is detached; the finally block still runs, and
				// setEnablement checks for a null activity itself.
				if(getActivity() == null) return;

				String status = returnObject.status;
				if("S".equals(status))
				{
                    JSONObject jsonResult = (JSONObject)returnObject.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    JSONObject jsonBill = jsonData.getJSONObject("bill");
                    // A missing data or bill key throws JSONException here, which the catch below
                    // shows as a toast.
                    HH7_MAS bill = HH7_MAS.getBill(jsonBill);

					// The edit fragment takes this list's place in the same container, and the
					// back stack entry lets Back return to the list.
					RnsEditFragment fragment = RnsEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
					FragmentManager manager = getActivity().getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.replace(R.id.rnsActivityRelativeLayout, fragment, "editFragment");
					transaction.addToBackStack(null);
					transaction.commit();

				}
				else
				{
					Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
				}

			}
			catch(Exception ex)
			{
				// The dialog was already dismissed at the top of the try, so this second call
				// covers only exceptions thrown by that first call.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally
			{
				setEnablement(true);
			}
		}
	}

    /**
     * Posts a new document to newHH7 carrying the logged-in user, organisation and location plus
     * the chosen supplier; on success the server's new bill opens in the edit fragment.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        /**
         * These copies of the type and code are captured when the task is built and hide the outer
         * fragment's fields inside the task.
         */
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sSUPP_ID;
        private final String sSUPP_NAME;

        private NewMasTask(String sHH_TYPE,String sAPP_CODE,String sSUPP_ID,String sSUPP_NAME)
        {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sSUPP_ID = sSUPP_ID;
            this.sSUPP_NAME = sSUPP_NAME;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String requestUrl = epbApplication.m_epbSetting.m_url + "newHH7";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("HH_TYPE", sHH_TYPE);
                jsonData.put("APP_CODE", sAPP_CODE);
                // User, organisation and location come from the user record held by the
                // application object, not from the screen.
                jsonData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("STORE_ID1",sSUPP_ID);
                jsonData.put("STORE_NAME1",sSUPP_NAME);
                // The second store slot is always sent empty by this screen.
                jsonData.put("STORE_ID2", "");
                jsonData.put("STORE_NAME2", "");
                jsonRequest.put("data",jsonData);
                String responseText = HttpClient.invoke(requestUrl, jsonRequest.toString());
                if(responseText == null || "".equals(responseText))
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject jsonResponse = new JSONObject(responseText);

                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonResponse;
                return returnObject;
            } catch (Throwable e) {
                String errorMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = errorMessage;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) return;

                String status = returnObject.status;
                // A successful reply is handled the same way as in GetMasTask: data.bill is parsed
                // and opened for editing.
                if("S".equals(status))
                {
                    JSONObject jsonResult = (JSONObject)returnObject.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    JSONObject jsonBill = jsonData.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(jsonBill);

                    RnsEditFragment fragment = RnsEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                    FragmentManager manager = getActivity().getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.rnsActivityRelativeLayout, fragment, "editFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
                else
                {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                }

            }
            catch(Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    /**
     * Posts REC_KEY to deleteHH7; on success it shows only a success toast and leaves the list as
     * it is.
     */
    private class DeleteMasTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String sREC_KEY;

        private DeleteMasTask(String sREC_KEY)
        {
            this.sREC_KEY = sREC_KEY;

        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String requestUrl = epbApplication.m_epbSetting.m_url + "deleteHH7";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("REC_KEY",sREC_KEY);
                jsonRequest.put("data",jsonData);
                String responseText = HttpClient.invoke(requestUrl, jsonRequest.toString());
                if(responseText == null || "".equals(responseText))
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject jsonResponse = new JSONObject(responseText);

                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonResponse;
                return returnObject;
            } catch (Throwable e) {
                String errorMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = errorMessage;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null) return;

                String status = returnObject.status;
                if("S".equals(status))
                {
                    // The success toast uses a local string resource rather than the server's
                    // message.
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                }

            }
            catch(Exception ex)
            {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    /**
     * Builds a SQL query for this screen's documents, sends it to the getData endpoint, and on
     * success replaces the list with the returned data.item rows.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
	{
		private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sUSER_ID;

        private QueryAsyncTask(String sHH_TYPE,String sAPP_CODE,String sUSER_ID)
		{
			this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sUSER_ID = sUSER_ID;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			try {
                String requestUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Selects the key, document id, date formatted as YYYY-MM-DD and supplier columns,
                // filtered by the logged-in user's location and this screen's app code.
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,STORE_ID1,STORE_NAME1 from HH7_MAS where LOC_ID = '"+epbApplication.m_epbInfo.m_epbUser.locId.replace("'","''")+"' and APP_CODE = '"+sAPP_CODE.replace("'","''")+"'";
                // The owner filter uses the typed user id if there is one; for example, a blank
                // field gives USER_ID equal to the logged-in user's id, while typing U01 lists
                // U01's documents.
                if(!"".equals(sUSER_ID))
                {
                    sql += " and USER_ID = '"+sUSER_ID.replace("'","''")+"'";
                }
                else
                {
                    sql += " and USER_ID = '"+epbApplication.m_epbInfo.m_epbUser.userId.replace("'","''")+"'";
                }
                // Newest dates come first, and documents on the same date are ordered by document
                // id.
                sql += "order by DOC_DATE desc ,DOC_ID";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql",sql);
                jsonRequest.put("data",jsonData);
                String responseText = HttpClient.invoke(requestUrl, jsonRequest.toString());
                if(responseText == null || "".equals(responseText))
                {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject jsonResponse = new JSONObject(responseText);

                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonResponse;
                return returnObject;
            } catch (Throwable e) {
                String errorMessage = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = errorMessage;
                return returnObject;
            }
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject returnObject)
		{
			try
			{
				ProgressDialogUtil.dismissProgressDialog();
                
                // A detached fragment only logs; the finally block still runs setEnablement, which
                // returns at once.
                if(getActivity() == null)
				{
					Log.d(this.getClass().getName(), "context has been destroyed");
				}
				else
				{
					String status = returnObject.status;
					if("S".equals(status))
					{
                        JSONObject jsonResult = (JSONObject)returnObject.object;
                        JSONObject jsonData = jsonResult.getJSONObject("data");
                        JSONArray jsonObjArray = jsonData.getJSONArray("item");
                        String message = getString(R.string.string_message_no_ducument);
                        // At least one row replaces the list; zero rows keep the old list on
                        // screen and show the no-document toast instead.
                        if(jsonObjArray.length() >= 1)
                        {
                            List<RnsDocumentItem> epbDataList = new ArrayList<>();
                            int iProcCount = jsonObjArray.length();
                            for(int i=0; i<iProcCount; i++)
                            {
                                JSONObject jsonDetail = jsonObjArray.getJSONObject(i);

                                RnsDocumentItem epbData = new RnsDocumentItem();
                                // optString with an empty default means a missing column shows as
                                // blank rather than aborting the whole list.
                                epbData.recKey = jsonDetail.optString("REC_KEY", "");
                                epbData.docId = jsonDetail.optString("DOC_ID", "");
                                epbData.docDate = jsonDetail.optString("DOC_DATE", "");
                                epbData.suppId = jsonDetail.optString("STORE_ID1", "");
                                epbData.suppName = jsonDetail.optString("STORE_NAME1", "");
                                epbDataList.add(epbData);
                            }

                            // clear followed by addAll notifies the ListView, so the new rows
                            // appear without a separate refresh.
                            getAdapter().clear();
                            getAdapter().addAll(epbDataList);
                            blockInitialized = true;

                            // getView() is null once the fragment's view has been destroyed, and
                            // adjustEmptyView needs a view to search.
                            View fragmentView = getView();
                            if(fragmentView != null)
                            {
                                adjustEmptyView(fragmentView, false);
                            }

                        }
                        else
                        {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            EditText editText = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
                            // Focus goes back to the user-id field so the operator can retype and
                            // query again.
                            ControlUtil.editTextGetFocus(editText);
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                        EditText editText = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
                        ControlUtil.editTextGetFocus(editText);
                    }
                }
			}
			catch(Exception ex)
			{
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			}
			finally
			{
				setEnablement(true);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finds the controls through the activity and returns quietly when the fragment is detached or
	 * the user-id field is not in the current layout.
	 */
	private void setEnablement(boolean enable)
	{
		if(getActivity() == null) return;
		EditText editText = (EditText) getActivity().findViewById(R.id.txtUSER_ID);
        if(editText == null)
        {
            return;
        }
		editText.setEnabled(enable);

		// The buttons are assumed present whenever the user-id field was found, since all of them
		// come from the same layout.
		Button button = (Button) getActivity().findViewById(R.id.btnQuery);
		button.setEnabled(enable);

        button = (Button) getActivity().findViewById(R.id.btnNew);
        button.setEnabled(enable);

		button = (Button) getActivity().findViewById(R.id.btnBack);
		button.setEnabled(enable);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        // The adapter rows are copied into a new ArrayList, which Bundle accepts as a Serializable
        // value, so RnsDocumentItem must be serializable for the state to be written.
        savedInstanceState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        savedInstanceState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	/**
	 * Forwards the URI to the host only while attached; after onDetach the call does nothing.
	 */
	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host must implement the listener interface; otherwise attaching throws and the
		// fragment cannot be shown.
		if (context instanceof OnFragmentInteractionListener)
		{
			mListener = (OnFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Binds each RnsDocumentItem to a row of rns_query_document_item, showing the document id,
	 * date, supplier id and supplier name.
	 */
	private class EpbDataAdapter extends ArrayAdapter<RnsDocumentItem>
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// ArrayAdapter inflates or reuses the row and puts the item's toString() into
			// txtDocId; the setText calls below overwrite that text with the real fields.
			View resultView = super.getView(position, convertView, parent);

            RnsDocumentItem epbData = getItem(position);
            TextView txtDocId = (TextView) resultView.findViewById(R.id.txtDocId);
            TextView txtDocDate = (TextView) resultView.findViewById(R.id.txtDocDate);
            TextView txtSUPP_ID = (TextView) resultView.findViewById(R.id.txtSUPP_ID);
            TextView txtSUPP_NAME = (TextView) resultView.findViewById(R.id.txtSUPP_NAME);


            txtDocId.setText(epbData.docId);
            txtDocDate.setText(epbData.docDate);
            txtSUPP_ID.setText(epbData.suppId);
            txtSUPP_NAME.setText(epbData.suppName);

			return resultView;
		}

		/**
		 * Copies the rows in display order into a new list; the items themselves are shared, not
		 * copied.
		 */
		public ArrayList<RnsDocumentItem> collectEpbDataList()
		{
            ArrayList<RnsDocumentItem> epbDataList = new ArrayList<>();
			for(int cnt = 0; cnt < getCount(); cnt++)
			{
                RnsDocumentItem epbData = getItem(cnt);
				epbDataList.add(epbData);
			}

			return epbDataList;
		}

		public EpbDataAdapter()
		{
            // Uses getActivity() as the context, so the adapter can only be built while the
            // fragment is attached.
            super(getActivity(), R.layout.rns_query_document_item, R.id.txtDocId);
		}
	}

	/**
	 * Builds the adapter once and returns the same instance afterwards, so onCreate restoration,
	 * onCreateView and QueryAsyncTask all work on the same rows.
	 */
	private EpbDataAdapter getAdapter()
	{
		if(adapter != null)
		{
			return adapter;
		}
		adapter = new EpbDataAdapter();

		return adapter;
	}

	/**
	 * A true queryFlag shows the loading text and progress bar and hides the no-data text; false
	 * does the reverse, so false gives noDataTextView VISIBLE and the other two GONE. Any view
	 * missing from the layout is skipped.
	 */
	private void adjustEmptyView(View fragmentView,boolean queryFlag)
	{
		View emptyView = fragmentView.findViewById(R.id.noDataTextView);
		if(emptyView != null)
		{
			int visibility = queryFlag?View.GONE:View.VISIBLE;
			emptyView.setVisibility(visibility);
		}
		emptyView = fragmentView.findViewById(R.id.loadDataTextView);
		if(emptyView != null)
		{
			int visibility = queryFlag?View.VISIBLE:View.GONE;
			emptyView.setVisibility(visibility);
		}
		emptyView = fragmentView.findViewById(R.id.loadDataProcessBar);
		if(emptyView != null)
		{
			int visibility = queryFlag?View.VISIBLE:View.GONE;
			emptyView.setVisibility(visibility);
		}
	}
}
