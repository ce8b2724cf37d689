/*
 * Runs a handheld query screen with four text fields: zone, bin from, bin to and PLU. Enter, or
 * the keyboard's send or done action, moves focus from one field to the next. On the last field,
 * or when Query is pressed, a background task posts the field values with the user's org and
 * location to the server. The reply's status and item list decide the outcome: a message with
 * focus moved back to a field, or a bill built from the reply and an edit fragment swapped in on
 * the back stack. The app code and handheld type travel from newInstance through the arguments
 * Bundle into that edit fragment. A second task reads one application setting and sets bInit once
 * its reply has status S.
 */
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

    /**
     * Gives the tasks the server base URL and the logged-in user's org and location. It is
     * assigned in onCreateView, so both tasks depend on the view having been created first.
     */
    private EpbApplication epbApplication;

    /**
     * Set by newInstance and read again from the arguments Bundle in onCreateView. The Bundle is
     * what the framework restores when it recreates the fragment with the no-argument constructor.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Becomes true only after a GetSettingAsyncTask reply with status S has been processed without
     * error.
     */
    private boolean bInit = false;
    private boolean bDefault = false;

    /**
     * Only the latest query task is tracked, so that a new query can cancel one that is still
     * running.
     */
    private QueryAsyncTask queryAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;

    /**
     * The codes are stored both as arguments and directly in the fields. The fields serve until
     * onCreateView reads the Bundle back.
     */
    public static BinReplacementQueryFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
        BinReplacementQueryFragment fragment = new BinReplacementQueryFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        args.putString("HH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        Bundle args = getArguments();
        if (null != args) {
            // The current field value is the fallback if a key is missing from the Bundle.
            sAPP_CODE = args.getString("APP_CODE", sAPP_CODE);
            sHH_TYPE = args.getString("HH_TYPE", sHH_TYPE);
        }
        View view = inflater.inflate(R.layout.binreplacement_fragment_query, container, false);

        final EditText txtZONE_ID = (EditText) view.findViewById(R.id.txtZONE_ID);
        txtZONE_ID.setSelectAllOnFocus(true);
        // Zone is the first field in the entry chain, so it takes focus as soon as the view is
        // built.
        txtZONE_ID.requestFocus();
        txtZONE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles send or done from the soft keyboard, or an Enter key-up delivered
                // through this listener; anything else returns false so the default handling runs.
                // For example, IME_ACTION_NEXT with a null event makes all three clauses true, so
                // it returns false.
                if (actionId != EditorInfo.IME_ACTION_SEND
                        && actionId != EditorInfo.IME_ACTION_DONE
                        && (event == null || KeyEvent.KEYCODE_ENTER != event.getKeyCode() || KeyEvent.ACTION_UP != event.getAction())) {
                    return false;
                }

                inputZONE_ID();
                return true;
            }
        });
        // Hardware or scanner Enter also arrives here as key events. Acting only on ACTION_UP
        // means a single press triggers the move once rather than on both down and up.
        txtZONE_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputZONE_ID();
                    return true;
                }
                return false;
            }
        });

        // Same handling as the zone field, but Enter here moves focus on to BIN_ID_TO.
        final EditText txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
        txtBIN_ID_FROM.setSelectAllOnFocus(true);
        txtBIN_ID_FROM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEND
                        && actionId != EditorInfo.IME_ACTION_DONE
                        && (event == null || KeyEvent.KEYCODE_ENTER != event.getKeyCode() || KeyEvent.ACTION_UP != event.getAction())) {
                    return false;
                }

                inputBIN_ID_FROM();
                return true;
            }
        });
        txtBIN_ID_FROM.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBIN_ID_FROM();
                    return true;
                }
                return false;
            }
        });

        // Same handling again; Enter moves focus to the PLU field.
        final EditText txtBIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
        txtBIN_ID_TO.setSelectAllOnFocus(true);
        txtBIN_ID_TO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEND
                        && actionId != EditorInfo.IME_ACTION_DONE
                        && (event == null || KeyEvent.KEYCODE_ENTER != event.getKeyCode() || KeyEvent.ACTION_UP != event.getAction())) {
                    return false;
                }

                inputBIN_ID_TO();
                return true;
            }
        });
        txtBIN_ID_TO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });

        // The last field in the chain: Enter here starts the query instead of moving focus.
        final EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        txtPLU_ID.setSelectAllOnFocus(true);
        txtPLU_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEND
                        && actionId != EditorInfo.IME_ACTION_DONE
                        && (event == null || KeyEvent.KEYCODE_ENTER != event.getKeyCode() || KeyEvent.ACTION_UP != event.getAction())) {
                    return false;
                }

                query();
                return true;
            }
        });
        txtPLU_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });

        // Both buttons share this fragment's onClick, which chooses the action by view id.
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

    /**
     * Returns true only for IME_ACTION_DONE. The four fields use their own anonymous listeners
     * rather than this one.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return EditorInfo.IME_ACTION_DONE == actionId;
    }

    /**
     * Closes the whole hosting activity, not just this fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Each input method moves focus one step along the chain of zone, bin from, bin to and PLU,
     * finding the target through the activity's view tree.
     */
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

    /**
     * Reads all four fields at call time, so edits made while the query runs have no effect on it;
     * empty fields are sent as empty strings. Under AsyncTask's contract, an earlier task
     * cancelled here gets onCancelled instead of onPostExecute, so a stale reply can't open the
     * edit screen.
     */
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

    /**
     * Sends a SQL select for one application setting, keyed by org, location and app code, to the
     * server's getData endpoint and wraps the reply in an EpbReturnObject.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String orgId;
        private final String locId;
        private final String appCode;

        private GetSettingAsyncTask(String orgId, String locId, String appCode) {
            this.orgId = orgId;
            this.locId = locId;
            this.appCode = appCode;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Each single quote in a value is doubled so it stays inside its SQL string
                // literal; for example, an id O'K is sent as O''K.
                String sql = "select ep_sysutl.get_app_str_setting('" + orgId.replaceAll("'", "''") + "','" + locId.replaceAll("'", "''") + "','" + appCode.replaceAll("'", "''") + "','XXX') as XXXX from dual";

                JSONObject jo = new JSONObject();
                JSONObject joData = new JSONObject();
                joData.put("sql", sql);
                jo.put("data", joData);

                String responseString = HttpClient.invoke(url, jo.toString());

                // A null or empty reply counts as a network failure, with status F and a localized
                // message, so onPostExecute always receives a non-null result.
                if (null == responseString || "".equals(responseString)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }

                JSONObject response = new JSONObject(responseString);
                // getString throws if status or message is absent; the catch below then turns that
                // into status F.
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
            // Runs on the UI thread before doInBackground; the matching dismiss is the first step
            // of onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // The dialog is dismissed before the activity check, so it closes even when the
                // fragment has been detached.
                ProgressDialogUtil.dismissProgressDialog();

                Activity context = getActivity();
                // getActivity returns null once the fragment is detached, and then no toast or
                // view work is possible.
                if (null == context) {
                    // The context has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // Any status other than S shows the server's message and finishes the activity.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    context.finish();
                    return;
                }

                // getJSONObject and getJSONArray throw if data or item is missing, which sends
                // control to the catch.
                JSONObject jo = (JSONObject) result.object;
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
                // On any exception the dialog is dismissed again, the message is shown and the
                // activity is finished.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }


    /**
     * Posts the four query values to binReplacementQuery and hands the parsed reply to
     * onPostExecute, which chooses between a message and opening the edit screen.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String ZONE_ID;
        private final String BIN_ID_FROM;
        private final String BIN_ID_TO;
        private final String PLU_ID;

        private QueryAsyncTask(String ZONE_ID, String BIN_ID_FROM, String BIN_ID_TO, String PLU_ID) {
            this.ZONE_ID = ZONE_ID;
            this.BIN_ID_FROM = BIN_ID_FROM;
            this.BIN_ID_TO = BIN_ID_TO;
            this.PLU_ID = PLU_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint name is appended directly to the configured base URL, so that URL
                // must already end where a path segment can follow.
                String url = epbApplication.m_epbSetting.m_url + "binReplacementQuery";

                JSONObject jo = new JSONObject();
                JSONObject joData = new JSONObject();
                // Org and location come from the logged-in user held by the application object,
                // not from the screen.
                joData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                joData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                joData.put("ZONE_ID", this.ZONE_ID);
                joData.put("BIN_ID_FROM", this.BIN_ID_FROM);
                joData.put("BIN_ID_TO", this.BIN_ID_TO);
                joData.put("PLU_ID", this.PLU_ID);
                jo.put("data", joData);

                String responseString = HttpClient.invoke(url, jo.toString());

                // As in the setting task, an empty reply becomes status F with the network
                // message.
                if (null == responseString || "".equals(responseString)) {
                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;
                }

                JSONObject response = new JSONObject(responseString);
                String status = EpbFunction.getString(response.getString("status")); // S=Success; F=Failure; P=No Stock
                String message = EpbFunction.getString(response.getString("message"));

                EpbReturnObject result = new EpbReturnObject();
                result.status = status;
                result.message = message;
                result.object = response;
                return result;
            } catch (Throwable ex) {
                // Any exception, including malformed JSON or a missing status key, becomes status
                // F with the exception's message.
                String exceptionMessage = ex.getMessage();

                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = exceptionMessage;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread; every path through onPostExecute
            // dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                // Dismissed first so the dialog can't outlive a detached fragment.
                ProgressDialogUtil.dismissProgressDialog();

                if (null == getActivity()) {
                    // The context has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                // P is checked before the general non-S branch because it is handled differently:
                // focus returns to the PLU field so another item can be entered.
                if ("P".equals(result.status)) {
                    // No Stock
                    String message = getString(R.string.string_message_no_find_stock);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtPLU_ID));
                } else if (!"S".equals(result.status)) {
                    // Error
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtBIN_ID));
                } else {
                    // OK

                    JSONObject jo = (JSONObject) result.object;
                    JSONObject joData = jo.getJSONObject("data");
                    JSONArray jas = joData.getJSONArray("item");
                    // Status S alone is not enough; the item array must hold at least one entry
                    // before the edit screen opens.
                    if (jas.length() < 1) {
                        // Find no data
                        String message = getString(R.string.string_message_no_data);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtBIN_ID));
                    } else {
                        // The bill is built from the whole data object, not just from the item
                        // array.
                        HH_BINREPLACMENT_MAS bill = HH_BINREPLACMENT_MAS.getBill(joData);

                        // Only BIN_ID_TO and PLU_ID are cleared; zone and BIN_ID_FROM keep their
                        // values for the next query.
                        EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                        txtBIN_ID_TO.setText("");

                        EditText txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
                        txtPLU_ID.setText("");

                        // The edit fragment receives the same app code and handheld type, together
                        // with the application object and the bill.
                        BinReplacementEditFragment binReplacementEditFragment = BinReplacementEditFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
                        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // Using replace with addToBackStack lets the back key pop the edit
                        // fragment and show this query screen again. The editFragment tag lets
                        // other code look it up through the fragment manager.
                        transaction.replace(R.id.binreplacementActivityRelativeLayout, binReplacementEditFragment, "editFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            } catch (Exception ex) {
                // Unlike the setting task, an exception here only shows its message; the activity
                // stays open.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return taken when the activity is gone.
                setEnablement(true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onLovComplete(String source,
                              String type, String id, String name,
                              String ref1, String ref2, String ref3) {
    }
}
