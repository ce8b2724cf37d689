/*
 * Lets the user enter a zone and a bin to find bin take plans with status A or B at the user's
 * location. Enter in the zone field moves focus to the bin field, and Enter in the bin field or
 * the Query button starts a background query. The query sends SQL as JSON to the server's getData
 * endpoint. On success the result rows become BintakeplanDocumentItem objects, and the list
 * fragment replaces this one on the back stack. Only the latest query task is kept, and Back
 * finishes the whole activity.
 */
package com.bririren.epb_handheld.bintakeplan;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BintakeplanQueryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BintakeplanQueryFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener, LovInterface {
    /**
     * Taken from the host activity in onCreateView; it supplies the server URL and the user's
     * location for the query.
     */
    private EpbApplication epbApplication;

    /**
     * Set by newInstance and re-read from the arguments in onCreateView, so the values survive
     * recreation; they are passed on to the list fragment.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    private boolean bInit = false;

    /**
     * The latest query; query() cancels it before starting another.
     */
    private QueryAsyncTask queryAsyncTask = null;

    public BintakeplanQueryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment BintakeplanQueryFragment.
     */
    public static BintakeplanQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        BintakeplanQueryFragment fragment = new BintakeplanQueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("HH_TYPE", sHH_TYPE);
        // The arguments let the values be recovered when the system recreates the fragment through
        // the empty constructor.
        fragment.setArguments(args);

        // 新增全局相關參數
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the app's Application object to be an EpbApplication.
        this.epbApplication = (EpbApplication) getActivity().getApplication();
        // The field's current value is used as the default, so a missing argument keeps what
        // newInstance set.
        this.sAPP_CODE = getArguments().getString("APP_CODE", this.sAPP_CODE);
        this.sHH_TYPE = getArguments().getString("HH_TYPE", this.sHH_TYPE);

        View view = inflater.inflate(R.layout.bintakeplan_fragment_query, container, false);

        EditText txtZONE_ID = (EditText) view.findViewById(R.id.txtZONE_ID);
        txtZONE_ID.setSelectAllOnFocus (true);
        txtZONE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // IME actions arrive with a null event, so the event is null-checked before its
                // key code is read. Returning true consumes Send, Done and the Enter release.
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputZONE_ID();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        // Catches a hardware Enter delivered as a key event rather than an editor action, reacting
        // only on release so one press triggers once.
        txtZONE_ID.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    inputZONE_ID();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // The bin field is wired like the zone field, but its Enter starts the query directly.
        EditText txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
        txtBIN_ID.setSelectAllOnFocus (true);
        txtBIN_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBIN_ID();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        txtBIN_ID.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    inputBIN_ID();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        Button btnQuery = (Button)view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return view;
    }

    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId){
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    private void inputZONE_ID() {
        // The field is looked up through the activity, so this needs the fragment's view to be
        // attached.
        EditText txtBIN_ID = (EditText) getActivity().findViewById (R.id.txtBIN_ID);
        ControlUtil.editTextGetFocus (txtBIN_ID);
    }

    private void inputBIN_ID() {
        query();
    }

    private void back() {
        Activity mainActivity = getActivity();
        // Finishing is the right exit here because the activity added this fragment without a
        // back-stack entry.
        mainActivity.finish();
    }

    private void query() {
        if (null != queryAsyncTask) {
            // A cancelled AsyncTask does not get onPostExecute, so a slower earlier reply cannot
            // open a second list over this one.
            queryAsyncTask.cancel(true);
        }

        Activity mainActivity = getActivity();
        EditText textZoneId = (EditText)mainActivity.findViewById (R.id.txtZONE_ID);
        EditText textBinId = (EditText)mainActivity.findViewById(R.id.txtBIN_ID);

        // An empty field adds no filter on that column.
        String sZONE_ID = textZoneId.getText().toString();
        String sBIN_ID = textBinId.getText().toString();

        // The field values are captured now, so edits made while the request runs do not change
        // it.
        queryAsyncTask = new QueryAsyncTask(sZONE_ID, sBIN_ID);
        queryAsyncTask.execute();
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String ZONE_ID;
        private final String BIN_ID;

        private QueryAsyncTask(String zoneId, String binId) {
            this.ZONE_ID = zoneId;
            this.BIN_ID = binId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                final String URL = epbApplication.m_epbSetting.m_url + "getData";
                String sSql = "";
                // Selects the record key, zone, bin and plan date, with the date formatted as
                // YYYY-MM-DD under the alias DOC_DATE, which is also the sort key.
                sSql += "select REC_KEY,WHZONE_ID,WHBIN_ID,to_char(PLAN_DATE,'YYYY-MM-DD') as DOC_DATE from WHBIN_TAKE_PLAN ";
                // Single quotes are doubled so each value stays inside its SQL literal; for
                // example, the input O'B becomes 'O''B'.
                sSql += " where LOC_ID = '"+ epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'";
                sSql += " and STATUS_FLG in ('A','B')";
                // For example, zone Z1 with an empty bin adds only WHZONE_ID = 'Z1', so every open
                // plan bin in that zone is returned.
                if(!"".equals(ZONE_ID)) {
                    sSql += " and WHZONE_ID = '" + ZONE_ID.replace("'", "''") + "'";
                }
                if(!"".equals(BIN_ID)) {
                    sSql += " and WHBIN_ID = '" + BIN_ID.replace("'", "''") + "'";
                }
                sSql += " order by DOC_DATE,WHZONE_ID,WHBIN_ID";

                // The request body has the shape {"data":{"sql":"..."}}.
                JSONObject jsonSendObject = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sSql);
                jsonSendObject.put("data", jsonData);
                String rtn = HttpClient.invoke(URL, jsonSendObject.toString());
                // A null or empty reply is reported as status F with the no-network message.
                if(null != rtn && !"".equals(rtn)) {
                    JSONObject jsonReturnObject = new JSONObject(rtn);
                    // getString throws when status or message is absent, and the catch below turns
                    // that into a failure result.
                    String status = EpbFunction.getString(jsonReturnObject.getString("status"));
                    String message = EpbFunction.getString(jsonReturnObject.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonReturnObject;
                    return epbReturnObject;
                }
                else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            }
            catch (Throwable e) {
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
                // The dialog is dismissed first so it does not stay on screen even if the fragment
                // has since been detached.
                ProgressDialogUtil.dismissProgressDialog();
                final Activity mainActivity = getActivity();
                // The fragment was detached while the request ran, so nothing is shown and the
                // result is dropped.
                if(null == mainActivity) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                else {
                    // Any status other than "S" counts as failure, and the server's or the
                    // exception's message is shown.
                    if(false == "S".equals(epbReturnObject.status)) {
                        String errorMessage = epbReturnObject.message;
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        JSONObject jsonReturnObject = (JSONObject)epbReturnObject.object;
                        // A successful reply must look like {"data":{"item":[...]}}; a missing key
                        // throws JSONException, which is shown as a toast below.
                        JSONObject jsonDataObject = jsonReturnObject.getJSONObject("data");
                        JSONArray jsonData = jsonDataObject.getJSONArray("item");
                        // One or more rows open the list, and zero rows shows the no-document
                        // message instead.
                        if( jsonData.length() >= 1) {
                            List<BintakeplanDocumentItem> documentItemList = new ArrayList<BintakeplanDocumentItem>();
                            for(int iIter = 0, len = jsonData.length(); iIter < len; ++iIter) {
                                JSONObject jsonItem = jsonData.getJSONObject(iIter);
                                BintakeplanDocumentItem documentItem = new BintakeplanDocumentItem();
                                // optString fills a missing column with an empty string rather
                                // than throwing.
                                documentItem.recKey = jsonItem.optString("REC_KEY","");
                                documentItem.zoneId = jsonItem.optString("WHZONE_ID","");
                                documentItem.binId = jsonItem.optString("WHBIN_ID","");
                                documentItem.docDate = jsonItem.optString("DOC_DATE","");

                                documentItemList.add(documentItem);
                            }
                            // Show QueryListFragment
                            Fragment fragment = BintakeplanQueryListFragment.newInstance(
                                    sAPP_CODE, sHH_TYPE, epbApplication, documentItemList);
                            FragmentManager fragmentManager = getActivity().getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            fragmentTransaction.replace(R.id.bintakeplanActivityRelativeLayout, fragment,
                                    "queryListFragment");
                            // The back-stack entry makes Back on the list return to this query
                            // screen with the fields as the user left them.
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                        else {
                            String message = getString(R.string.string_message_no_ducument);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            catch (Exception ex) {
                // The dialog is dismissed again here in case the exception came from the dismiss
                // call above.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean isEnable) {
    }


    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Consumes only the IME Done action; all other actions return false and keep their default
        // handling.
        if (i == EditorInfo.IME_ACTION_DONE) {
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
