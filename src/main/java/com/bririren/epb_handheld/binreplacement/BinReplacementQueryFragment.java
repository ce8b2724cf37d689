package com.bririren.epb_handheld.binreplacement;

import android.app.Activity;
import android.app.Fragment;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class BinReplacementQueryFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    private EpbApplication epbApplication;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    private boolean bInit = false;
    private boolean bDefault = false;

    private QueryAsyncTask queryAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    public static BinReplacementQueryFragment newInstance(String _APP_CODE, String _HH_TYPE) {
        BinReplacementQueryFragment fragment = new BinReplacementQueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", _APP_CODE);
        args.putString("HH_TYPE", _HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = _APP_CODE;
        fragment.sHH_TYPE = _HH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        Bundle args = getArguments();
        if (null != args) {
            sAPP_CODE = args.getString("APP_CODE", sAPP_CODE);
            sHH_TYPE = args.getString("HH_TYPE", sHH_TYPE);
        }
        View view = inflater.inflate(R.layout.binreplacement_fragment_query, container, false);

        final EditText txtZONE_ID = (EditText) view.findViewById(R.id.txtZONE_ID);
        txtZONE_ID.setSelectAllOnFocus(true);
        txtZONE_ID.requestFocus();
        txtZONE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView _v, int _ActionID, KeyEvent _KE) {
                if (_ActionID != EditorInfo.IME_ACTION_SEND
                        && _ActionID != EditorInfo.IME_ACTION_DONE
                        && (_KE == null || KeyEvent.KEYCODE_ENTER != _KE.getKeyCode() || KeyEvent.ACTION_UP != _KE.getAction())) {
                    return false;
                }

                String sValue = txtZONE_ID.getText().toString();

                inputZONE_ID();
                return true;
            }
        });
        txtZONE_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View _v, int _KeyCode, KeyEvent _KE) {
                if (KeyEvent.KEYCODE_ENTER == _KeyCode && _KE.getAction() == KeyEvent.ACTION_UP) {
                    String sValue = txtZONE_ID.getText().toString();
                    inputZONE_ID();
                    return true;
                }
                return false;
            }
        });

        final EditText txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
        txtBIN_ID_FROM.setSelectAllOnFocus(true);
        txtBIN_ID_FROM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView _v, int _ActionID, KeyEvent _KE) {
                if (_ActionID != EditorInfo.IME_ACTION_SEND
                        && _ActionID != EditorInfo.IME_ACTION_DONE
                        && (_KE == null || KeyEvent.KEYCODE_ENTER != _KE.getKeyCode() || KeyEvent.ACTION_UP != _KE.getAction())) {
                    return false;
                }

                String sValue = txtBIN_ID_FROM.getText().toString();

                inputBIN_ID_FROM();
                return true;
            }
        });
        txtBIN_ID_FROM.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View _v, int _KeyCode, KeyEvent _KE) {
                if (KeyEvent.KEYCODE_ENTER == _KeyCode && _KE.getAction() == KeyEvent.ACTION_UP) {
                    String sValue = txtBIN_ID_FROM.getText().toString();

                    inputBIN_ID_FROM();
                    return true;
                }
                return false;
            }
        });

        final EditText txtBIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
        txtBIN_ID_TO.setSelectAllOnFocus(true);
        txtBIN_ID_TO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView _v, int _ActionID, KeyEvent _KE) {
                if (_ActionID != EditorInfo.IME_ACTION_SEND
                        && _ActionID != EditorInfo.IME_ACTION_DONE
                        && (_KE == null || KeyEvent.KEYCODE_ENTER != _KE.getKeyCode() || KeyEvent.ACTION_UP != _KE.getAction())) {
                    return false;
                }

                String sValue = txtBIN_ID_TO.getText().toString();

                inputBIN_ID_TO();
                return true;
            }
        });
        txtBIN_ID_TO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View _v, int _KeyCode, KeyEvent _KE) {
                if (KeyEvent.KEYCODE_ENTER == _KeyCode && _KE.getAction() == KeyEvent.ACTION_UP) {
                    String sValue = txtBIN_ID_TO.getText().toString();

                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });

        final EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        txtPLU_ID.setSelectAllOnFocus(true);
        txtPLU_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView _v, int _ActionID, KeyEvent _KE) {
                if (_ActionID != EditorInfo.IME_ACTION_SEND
                        && _ActionID != EditorInfo.IME_ACTION_DONE
                        && (_KE == null || KeyEvent.KEYCODE_ENTER != _KE.getKeyCode() || KeyEvent.ACTION_UP != _KE.getAction())) {
                    return false;
                }

                String sValue = txtPLU_ID.getText().toString();

                query();
                return true;
            }
        });
        txtPLU_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View _v, int _KeyCode, KeyEvent _KE) {
                if (KeyEvent.KEYCODE_ENTER == _KeyCode && _KE.getAction() == KeyEvent.ACTION_UP) {
                    String sValue = txtPLU_ID.getText().toString();
                    query();
                    return true;
                }
                return false;
            }
        });

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnQuery) {
            query();
        } else if (id == R.id.btnBack) {
            back();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return EditorInfo.IME_ACTION_DONE == actionId;
    }

    private void back() {
        getActivity().finish();
    }

    private void inputZONE_ID() {
        EditText editText = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
        ControlUtil.editTextGetFocus(editText);
    }

    private void inputBIN_ID_FROM() {
        EditText editText = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        ControlUtil.editTextGetFocus(editText);
    }

    private void inputBIN_ID_TO() {
        EditText editText = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
        ControlUtil.editTextGetFocus(editText);
    }

    private void query() {
        String ZONE_ID = ((EditText) getActivity().findViewById(R.id.txtZONE_ID)).getText().toString();
        String BIN_ID_FROM = ((EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM)).getText().toString();
        String BIN_ID_TO = ((EditText) getActivity().findViewById(R.id.txtBIN_ID_TO)).getText().toString();
        String PLU_ID = ((EditText) getActivity().findViewById(R.id.txtPLU_ID)).getText().toString();
        if (null != queryAsyncTask)
            queryAsyncTask.cancel(true);
        queryAsyncTask = new QueryAsyncTask(ZONE_ID, BIN_ID_FROM, BIN_ID_TO, PLU_ID);
        queryAsyncTask.execute();
    }

    private void setEnablement(boolean isEnabled) {
    }

    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String _orgId, String _locId, String _appCode) {
            this.orgId = _orgId;
            this.locId = _locId;
            this.appCode = _appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','XXX') as XXXX from dual";

                JSONObject jo = new JSONObject();
                JSONObject joData = new JSONObject();
                joData.put("sql", sql);
                jo.put("data", joData);

                String responObject = HttpClient.invoke(url, jo.toString());

                if (null == responObject || "".equals(responObject)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }

                JSONObject response = new JSONObject(responObject);
                String status = EpbFunction.getString(response.getString("status"));
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = response;
                return result;
            } catch (Throwable ex) {
                String exceptionMessage = ex.getMessage();

                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = exceptionMessage;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject _result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                Activity context = getActivity();
                if (null == context) {
                    // The context has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                if (!"S".equals(_result.status)) {
                    Toast.makeText(getActivity(), _result.message, Toast.LENGTH_LONG).show();
                    context.finish();
                    return;
                }

                JSONObject jo = (JSONObject) _result.object;
                JSONObject joData = jo.getJSONObject("data");
                JSONArray jas = joData.getJSONArray("item");
                int length = jas.length();
                for (int i = 0; i < length; i++) {
                    JSONObject ja = jas.getJSONObject(i);
                }
                setEnablement(true);

                // Init
                bInit = true;
                // End Init
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }


    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String ZONE_ID;
        private final String BIN_ID_FROM;
        private final String BIN_ID_TO;
        private final String PLU_ID;

        private QueryAsyncTask(String _ZONE_ID, String _BIN_ID_FROM, String _BIN_ID_TO, String _PLU_ID) {
            this.ZONE_ID = _ZONE_ID;
            this.BIN_ID_FROM = _BIN_ID_FROM;
            this.BIN_ID_TO = _BIN_ID_TO;
            this.PLU_ID = _PLU_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "binReplacementQuery";

                JSONObject jo = new JSONObject();
                JSONObject joData = new JSONObject();
                joData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                joData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                joData.put("ZONE_ID", this.ZONE_ID);
                joData.put("BIN_ID_FROM", this.BIN_ID_FROM);
                joData.put("BIN_ID_TO", this.BIN_ID_TO);
                joData.put("PLU_ID", this.PLU_ID);
                jo.put("data", joData);

                String responObject = HttpClient.invoke(url, jo.toString());

                if (null == responObject || "".equals(responObject)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }

                JSONObject response = new JSONObject(responObject);
                String status = EpbFunction.getString(response.getString("status")); // S=Success; F=Failure; P=No Stock
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = response;
                return result;
            } catch (Throwable ex) {
                String exceptionMessage = ex.getMessage();

                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = exceptionMessage;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject _result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (null == getActivity()) {
                    // The context has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("P".equals(_result.status)) {
                    // No Stock
                    String message = getString(R.string.string_message_no_find_stock);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtPLU_ID));
                } else if (!"S".equals(_result.status)) {
                    // Error
                    Toast.makeText(getActivity(), _result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtBIN_ID));
                } else {
                    // OK

                    JSONObject jo = (JSONObject) _result.object;
                    JSONObject joData = jo.getJSONObject("data");
                    JSONArray jas = joData.getJSONArray("item");
                    if (jas.length() < 1) {
                        // Find no data
                        String message = getString(R.string.string_message_no_data);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtBIN_ID));
                    } else {
                        HH_BINREPLACMENT_MAS bill = HH_BINREPLACMENT_MAS.getBill(joData);

                        EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                        txtBIN_ID_TO.setText("");

                        EditText txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
                        txtPLU_ID.setText("");

                        BinReplacementEditFragment binReplacementEditFragment = BinReplacementEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.replace(R.id.binreplacementActivityRelativeLayout, binReplacementEditFragment, "editFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onLovComplete(String returnValue,
                              String zONE_TYPE, String zONE_ID, String oTHER_TYPE,
                              String oTHER_ID, String eMP_TYPE, String eMP_ID) {
    }
}
