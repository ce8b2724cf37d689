/*
 * Runs the truck lookup screen. The user enters a return code, and a background request asks the
 * server for today's active notice at the user's location. The first matching row is stored in
 * truckInfo and shown. A second action turns the stored truck into a new HH7_MAS bill, posts it,
 * and on success replaces this fragment with the edit fragment holding the returned bill. Both
 * tasks share one pattern: onPreExecute shows a progress dialog and disables the inputs, and
 * onPostExecute dismisses it, checks that the activity still exists, and always re-enables the
 * inputs.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrucknotesjTruckFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    // Get APP_CODE & HH_TYPE
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Starts with every field empty; newMas treats an empty DRIVER_ID as meaning no truck has been
     * loaded yet, and each successful query replaces the whole object.
     */
    private TrucknotesjTruckInfo truckInfo = new TrucknotesjTruckInfo();

    private EpbApplication epbApplication;

    /**
     * The last started task of each kind is kept so that a new request can cancel the one before
     * it.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private NewMasTask newMasTask = null;

    public TrucknotesjTruckFragment() {
    }

    /**
     * The codes are stored both in the arguments bundle and directly in the fields. The framework
     * keeps the bundle when it recreates the fragment, and onCreate reads the values back from it.
     */
    public static TrucknotesjTruckFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        TrucknotesjTruckFragment fragment = new TrucknotesjTruckFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the current field value when a key is missing from the arguments.
        sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        epbApplication = (EpbApplication) getActivity().getApplication();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.trucknotesj_fragment_truck, container, false);

        final EditText txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtPassword.setSelectAllOnFocus(true);
        txtPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send or Done from the soft keyboard always runs the query. Any other action
                // counts only when it carries an Enter key-up event, so null events and key-down
                // events are left to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEND &&
                        actionId != EditorInfo.IME_ACTION_DONE) {
                    if (null == event ||
                            KeyEvent.KEYCODE_ENTER !=  event.getKeyCode() ||
                            KeyEvent.ACTION_UP != event.getAction()) {
                        return false;
                    }
                }
                query();
                return true;
            }
        });
        // Also catches Enter key-up delivered as a raw key event rather than as an editor action,
        // and runs the same query.
        txtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode &&
                        KeyEvent.ACTION_UP == event.getAction()) {
                    query();
                    return true;
                }
                return false;
            }
        });

        Button btnQuery = (Button) rootView.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnNew = (Button) rootView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuery:
                query();
                break;
            case R.id.btnBack:
                back();
                break;
            case R.id.btnNew:
                newMas();
                break;
        }
    }

    private void back() {
        getActivity().finish();
    }

    private void query() {
        // The field is looked up through the activity, so this needs the fragment's view to be
        // attached.
        EditText txtPassword = (EditText) getActivity().findViewById(R.id.txtPassword);
        String sRETURN_CODE = txtPassword.getText().toString();
        // An empty code sends no request and puts focus back on the field.
        if ("".equals(sRETURN_CODE)) {
            ControlUtil.editTextGetFocus(txtPassword);
            return;
        }
        // cancel(true) keeps the earlier task's onPostExecute from running, so only the newest
        // result fills truckInfo.
        if (null != queryAsyncTask) {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask(sRETURN_CODE);
        queryAsyncTask.execute();
    }
    private void newMas() {
        // Before any successful query DRIVER_ID is still empty, and it also stays empty when the
        // found row has no driver. In both cases an alert with a do-nothing OK button is shown and
        // no bill request is made.
        if ("".equals(truckInfo.DRIVER_ID)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("请输入车辆信息")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
            return;
        }
        // Truck fields are mapped onto the bill's generic columns. Driver id and name go into
        // STORE_ID1/STORE_NAME1, truck id into STORE_ID2, arrival date into STORE_NAME2, return
        // type into SRC_DOC_ID, record key into SRC_REC_KEY, reference into REF1 and description
        // into REMARK.
        HH7_MAS billNew = new HH7_MAS();
        billNew.sAPP_CODE = this.sAPP_CODE;
        billNew.sHH_TYPE = this.sHH_TYPE;
        billNew.sSTORE_ID1 = truckInfo.DRIVER_ID;
        billNew.sSTORE_NAME1 = truckInfo.DRIVER_NAME;
        billNew.sSTORE_ID2 = truckInfo.TRUCK_ID;
        billNew.sSTORE_NAME2 = truckInfo.ARRIVAL_DATE;
        billNew.sSRC_DOC_ID = truckInfo.RETURN_TYPE;
        billNew.sSRC_REC_KEY = truckInfo.REC_KEY;
        billNew.sREF1 = truckInfo.TRUCK_REF;
        billNew.sREMARK = truckInfo.TRUCK_DESC;
        // Same rule as query(): a cancelled earlier task never reaches onPostExecute, so only one
        // bill result can switch screens.
        if (null != newMasTask) {
            newMasTask.cancel(true);
        }
        newMasTask = new NewMasTask(billNew);
        newMasTask.execute();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The hosting context must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Copies truckInfo into the five display fields. It looks them up in the given view or, when
     * the view is null, through the activity. TRUCK_DATE and RETURN_TYPE are stored but not shown.
     */
    private void showInfo(View view) {
        TextView view_TRUCK_ID, view_DRIVER_ID, view_DRIVER_NAME, view_ARRIVAL_DATE, view_TRUCK_REF;
        if (null != view) {
            view_TRUCK_ID = (TextView) view.findViewById(R.id.txtTRUCK_ID);
            view_DRIVER_ID = (TextView) view.findViewById(R.id.txtDRIVER_ID);
            view_DRIVER_NAME = (TextView) view.findViewById(R.id.txtDRIVER_NAME);
            view_ARRIVAL_DATE = (TextView) view.findViewById(R.id.txtARRIVAL_DATE);
            view_TRUCK_REF = (TextView) view.findViewById(R.id.txtTRUCK_REF);
        } else {
            view_TRUCK_ID = (TextView) getActivity().findViewById(R.id.txtTRUCK_ID);
            view_DRIVER_ID = (TextView) getActivity().findViewById(R.id.txtDRIVER_ID);
            view_DRIVER_NAME = (TextView) getActivity().findViewById(R.id.txtDRIVER_NAME);
            view_ARRIVAL_DATE = (TextView) getActivity().findViewById(R.id.txtARRIVAL_DATE);
            view_TRUCK_REF = (TextView) getActivity().findViewById(R.id.txtTRUCK_REF);
        }
        view_TRUCK_ID.setText(truckInfo.TRUCK_ID);
        view_DRIVER_ID.setText(truckInfo.DRIVER_ID);
        view_DRIVER_NAME.setText(truckInfo.DRIVER_NAME);
        view_ARRIVAL_DATE.setText(truckInfo.ARRIVAL_DATE);
        view_TRUCK_REF.setText(truckInfo.TRUCK_REF);
    }
    private void setEnablement(boolean bState) {
        // the activity may already be gone when a task finishes
        if (null == getActivity()) {
            return;
        }
        EditText txtPassword = (EditText) getActivity().findViewById(R.id.txtPassword);
        // A missing field means this layout is not in the activity's hierarchy, so none of the
        // buttons below are looked up.
        if (null == txtPassword) {
            return;
        }
        txtPassword.setEnabled(bState);
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        btnQuery.setEnabled(bState);
        Button btnNew = (Button) getActivity().findViewById(R.id.btnNew);
        btnNew.setEnabled(bState);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(bState);
    }
    /**
     * Looks up the truck notice for one return code. The code is captured at construction, so
     * later edits to the field do not change a running request.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sRETURN_CODE;
        private QueryAsyncTask(String sRETURN_CODE) {
            this.sRETURN_CODE = sRETURN_CODE;
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String request_url = epbApplication.m_epbSetting.m_url +
                        "getData";
                // build sql
                StringBuilder sql = new StringBuilder();
                // Selects one notice row with its dates formatted as text.
                sql.append("select REC_KEY,");
                sql.append("to_char(TRUCK_DATE,'YYYY-MM-DD HH24:MI:SS') as TRUCK_DATE,");
                sql.append("to_char(ARRIVAL_DATE,'YYYY-MM-DD HH24:MI:SS') as ARRIVAL_DATE,");
                sql.append("SENDER,SENDER1,SENDER2,");
                sql.append("TRUCK_REF,TRUCK_ID,DRIVER_ID,DRIVER_NAME,");
                sql.append("TOTAL_WEIGHT,TOTAL_BOXS,TOTAL_MIX_BOXS,");
                sql.append("RETURN_TYPE,RETURN_CODE from SHOP_LOGISTICS_NOTICE ");
                sql.append("where RETURN_CODE = ");
                // Single quotes in the code are doubled so they stay inside the string literal;
                // for example, A'1 becomes 'A''1'.
                sql.append("'").append(sRETURN_CODE.replace("'", "''")).append("'");
                sql.append(" and STATUS_FLG = 'A'");
                sql.append(" and LOC_ID = ");
                // Restricts the match to the logged-in user's location, quoted the same way.
                sql.append("'").append(epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''")).append("'");
                // trunc on both sides compares calendar days only. A notice whose TRUCK_DATE falls
                // at any time today matches, and one from yesterday does not.
                sql.append(" and trunc(TRUCK_DATE) = trunc(SYSDATE)");
                // The body sent to getData has the shape {"data":{"sql":"..."}}.
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();
                jsonObject_data.put("sql", sql.toString());
                jsonObject.put("data", jsonObject_data);

                String result = HttpClient.invoke(request_url, jsonObject.toString());

                // A null or empty reply is reported as a network failure with status "F".
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObject_return = new JSONObject(result);
                    String status = EpbFunction.getString(jsonObject_return.getString("status"));
                    String message = EpbFunction.getString(jsonObject_return.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The whole reply is kept so that onPostExecute can read data.item from it.
                    epbReturnObject.object = jsonObject_return;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                // The message is whatever the exception carries, which may be null.
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // Once the activity is gone, no views are touched. The finally block still runs,
                // but setEnablement returns early for the same reason.
                if (null == getActivity()) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                EditText txtPassword = (EditText) getActivity().findViewById(R.id.txtPassword);
                // Only status "S" counts as success; any other value shows the server's message.
                if (("S").equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    JSONObject jsonObject_data = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = jsonObject_data.getJSONArray("item");
                    // When several rows match, only the first one is used.
                    if (jsonArray.length() >= 1) {
                        JSONObject info = jsonArray.getJSONObject(0);
                        // Building a fresh object means that fields missing from the row become
                        // empty instead of keeping the previous truck's values. TRUCK_DESC is not
                        // filled from the query, so it stays empty.
                        TrucknotesjTruckInfo inforNew = new TrucknotesjTruckInfo();
                        inforNew.REC_KEY = info.optString("REC_KEY", "");
                        inforNew.TRUCK_DATE = info.optString("TRUCK_DATE", "");
                        inforNew.ARRIVAL_DATE = info.optString("ARRIVAL_DATE", "");
                        inforNew.TRUCK_REF = info.optString("TRUCK_REF", "");
                        inforNew.TRUCK_ID = info.optString("TRUCK_ID", "");
                        inforNew.DRIVER_ID = info.optString("DRIVER_ID", "");
                        inforNew.DRIVER_NAME = info.optString("DRIVER_NAME", "");
                        inforNew.RETURN_TYPE = info.optString("RETURN_TYPE", "");
                        truckInfo = inforNew;

                        // Clearing the code readies the field for the next lookup. showInfo(null)
                        // goes through the activity because the task holds no view reference.
                        txtPassword.setText("");
                        showInfo(null);
                    } else {
                        Toast.makeText(getActivity(), "找不到这个信息", Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtPassword);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtPassword);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Controls are re-enabled on every path: success, not found, error or exception.
                setEnablement(true);
            }
        }
    }
    /**
     * Creates a new bill on the server from the loaded truck and opens it in the edit fragment.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        HH7_MAS billNew;
        private NewMasTask(HH7_MAS billNew) {
            this.billNew = billNew;
        }
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String request_url = epbApplication.m_epbSetting.m_url +
                        "newHH7";
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject_data = new JSONObject();

                // Bill type and app code, then the user's id, name, organisation and location from
                // the application session. In org.json, put with a null value removes the key, so
                // unset bill fields are left out of the body rather than sent as null.
                jsonObject_data.put("HH_TYPE", billNew.sHH_TYPE);
                jsonObject_data.put("APP_CODE", billNew.sAPP_CODE);
                jsonObject_data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject_data.put("USER_NAME", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonObject_data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonObject_data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);

                // SRC_APP_CODE and REF2 to REF4 are not set by newMas, so they carry whatever
                // defaults HH7_MAS gives them.
                jsonObject_data.put("STORE_ID1", billNew.sSTORE_ID1);
                jsonObject_data.put("STORE_NAME1", billNew.sSTORE_NAME1);
                jsonObject_data.put("STORE_ID2", billNew.sSTORE_ID2);
                jsonObject_data.put("STORE_NAME2", billNew.sSTORE_NAME2);
                jsonObject_data.put("SRC_APP_CODE", billNew.sSRC_APP_CODE);
                jsonObject_data.put("SRC_DOC_ID", billNew.sSRC_DOC_ID);
                jsonObject_data.put("SRC_REC_KEY", billNew.sSRC_REC_KEY);
                jsonObject_data.put("REF1", billNew.sREF1);
                jsonObject_data.put("REF2", billNew.sREF2);
                jsonObject_data.put("REF3", billNew.sREF3);
                jsonObject_data.put("REF4", billNew.sREF4);
                jsonObject_data.put("REMARK", billNew.sREMARK);

                jsonObject.put("data", jsonObject_data);

                String result = HttpClient.invoke(request_url, jsonObject.toString());
                // Same reply handling as the query: an empty reply means a network failure, and
                // otherwise status, message and the full reply are returned.
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObjec_return = new JSONObject(result);

                    String status = EpbFunction.getString(jsonObjec_return.getString("status"));
                    String message = EpbFunction.getString(jsonObjec_return.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjec_return;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment transaction needs the activity, so nothing is done once it is gone.
                if (null == getActivity()) {
                    return;
                }

                if (("S").equals(epbReturnObject.status)) {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    JSONObject jsonObject_data = jsonObject.getJSONObject("data");
                    // The server returns the created bill under data.bill, and HH7_MAS.getBill
                    // turns it into the object passed to the editor.
                    JSONObject head = jsonObject_data.getJSONObject("bill");
                    HH7_MAS bill = HH7_MAS.getBill(head);
                    // Switch to editFragment
                    TrucknotesjEditFragment editFragment = TrucknotesjEditFragment.
                            newInstance(sAPP_CODE, sHH_TYPE,
                                    epbApplication, bill);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    // The top back-stack entry, if there is one, is popped before the replace adds
                    // the editor's own entry. Both run in order on the same manager.
                    fragmentManager.popBackStack();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // The edit fragment takes this fragment's place in the activity container
                    // under the tag "editFragment", and the change is recorded on the back stack.
                    fragmentTransaction.replace(R.id.
                                    trucknotesjActivityRelativeLayout,
                            editFragment,
                            "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

}
