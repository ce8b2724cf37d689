/*
 * Lets the user choose a warehouse or store for an offline stock take, checks the typed id against
 * the server, then finds or creates the matching local stock-take header in SQLite and opens the
 * edit screen for it. sBINCONT decides everywhere which kind of id is meant: "Y" means warehouses
 * (WHMAS), anything else means active stores linked to the user's location. The name field is the
 * proof that an id is valid. Any edit to the id clears it, only a successful lookup fills it, and
 * OK will not go on while it is empty. whId and whName keep the choice across re-creations of the
 * view, such as coming back from the pick list.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockTakeOfflineStoreFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;

    /**
     * Comes from newInstance, or from DatabaseManager in onCreateView when it is null. It is not
     * kept in the argument bundle.
     */
    public SQLiteDatabase db;

    /**
     * Set only by newInstance and passed unchanged to the edit fragment. Like db, it is not in the
     * argument bundle, so a fragment re-created by the system keeps the empty default.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    private boolean bInit = false;

    /**
     * "Y" selects warehouse mode for both the pick list and the name lookup. Any other value,
     * including the default "N", selects store-location mode.
     */
    private String sBINCONT = "N";
    private String sINPUTZONE = "N";

    /**
     * Holds the last chosen or confirmed id and name. onLovComplete, a successful lookup and ok()
     * write them, and onCreateView copies them back into the views.
     */
    private String whId = "";
    private String whName = "";

    private LovInterface listener = null;

    /**
     * Holds the one lookup in flight. findWhName cancels it before starting another, so a
     * cancelled task's onPostExecute does not run and cannot overwrite the newer result.
     */
    private FindAsyncTask findWhAsyncTask = null;

    /**
     * Both branches store the same values, so the code type only matters for which list was shown.
     * Nothing is written to the views here. The values appear when this fragment's view is rebuilt
     * after the pick list is popped off the back stack.
     */
    @Override
    public void onLovComplete(String lovName, String codeType, String whId, String whName, String extra1, String extra2, String extra3) {
        if ("WH".equals(codeType)) {
            this.whId = whId;
            this.whName = whName;
        } else if ("STORE_LOC".equals(codeType)) {
            this.whId = whId;
            this.whName = whName;
        }
    }

    public StockTakeOfflineStoreFragment() {
    }

    /**
     * Only BINCONT and INPUTZONE go into the argument bundle. The other values are set directly on
     * the new instance.
     */
    public static StockTakeOfflineStoreFragment newInstance(String sAPP_CODE, String sHH_TYPE, SQLiteDatabase db, String sBINCONT, String sINPUTZONE) {
        StockTakeOfflineStoreFragment rtnObject = new StockTakeOfflineStoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BINCONT", sBINCONT);
        bundle.putString("INPUTZONE", sINPUTZONE);
        rtnObject.setArguments(bundle);
        rtnObject.sAPP_CODE = sAPP_CODE;
        rtnObject.sHH_TYPE = sHH_TYPE;
        rtnObject.sBINCONT = sBINCONT;
        rtnObject.sINPUTZONE = sINPUTZONE;
        rtnObject.db = db;
        return rtnObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        // The field serves as the default, so a restored bundle wins over whatever the field
        // holds.
        sBINCONT = getArguments().getString("BINCONT", sBINCONT);
        sINPUTZONE = getArguments().getString("INPUTZONE", sINPUTZONE);
        if (db == null) {
            db = DatabaseManager.getInstance(getActivity()).db;
        }
        View view = inflater.inflate(R.layout.stocktakeoffline_fragment_store, container, false);

        final EditText txtWH_ID = ((EditText) view.findViewById(R.id.txtWH_ID));
        txtWH_ID.setSelectAllOnFocus(true);
        final TextView txtWH_NAME = ((TextView) view.findViewById(R.id.txtWH_NAME));

        txtWH_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this means SEND or DONE or (a non-null Enter
                // key-up event). A hardware Enter arriving with an unspecified action id still
                // counts.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    String value = txtWH_ID.getText().toString().trim();
                    String name = txtWH_NAME.getText().toString();
                    // An empty name means the id has not been confirmed since its last edit. A
                    // blank id is never sent, and an id that is already confirmed is not looked up
                    // again.
                    if ("".equals(name) && !"".equals(value)) {
                        findWhName(value);
                    }
                    return true;
                }
                return false;
            }
        });

        // Covers keyboards that deliver Enter as a raw key event. Only the key-up runs the lookup
        // and is consumed; the key-down returns false.
        txtWH_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        String value = txtWH_ID.getText().toString().trim();
                        String name = txtWH_NAME.getText().toString();
                        if ("".equals(name) && !"".equals(value)) {
                            findWhName(value);
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });

        // a changed id invalidates the name looked up before
        txtWH_ID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the id empties the name, which is what forces a fresh lookup and
                // blocks OK until that lookup succeeds.
                txtWH_NAME.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Leaving the field also starts a lookup, so tabbing past an unconfirmed id checks it.
        txtWH_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String value = txtWH_ID.getText().toString().trim();
                    String name = txtWH_NAME.getText().toString();
                    if ("".equals(name) && !"".equals(value)) {
                        findWhName(value);
                    }
                }
            }
        });

        ((Button) view.findViewById(R.id.btnWH)).setOnClickListener(this);

        // The two posts run in queue order. Setting the id first fires the text watcher, which
        // clears the name, and then the second post puts the stored name back. With the order
        // swapped, the name would be wiped on every rebuild.
        txtWH_ID.post(new Runnable() {
            @Override
            public void run() {
                txtWH_ID.setText(whId);
            }
        });
        txtWH_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtWH_NAME.setText(whName);
            }
        });

        ((Button) view.findViewById(R.id.btnOK)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWH:
                // The pick list uses the same WH or STORE_LOC type as the lookup. Its result comes
                // back through onLovComplete, because this fragment is passed as the callback.
                Fragment fragment = "Y".equals(sBINCONT) ? LovFragment.newInstance(this, epbApplication, "WH", "WH", "") : LovFragment.newInstance(this, epbApplication, "STORE_LOC", "STORE_LOC", "");
                FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The list replaces this fragment and goes on the back stack, so Back returns here
                // and rebuilds this view.
                fragmentTransaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, fragment, "lovFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.btnOK:
                ok();
                break;
            case R.id.btnBack:
                back();
                break;
            default:
                break;
        }
    }

    private void back() {
        // Pops the most recent entry of the activity's fragment manager back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    private void ok() {
        try {
            // The views are looked up through the activity, not the fragment's own view, so they
            // must be on screen when OK is pressed.
            final EditText txtWH_ID = ((EditText) getActivity().findViewById(R.id.txtWH_ID));
            TextView txtWH_NAME = (TextView) getActivity().findViewById(R.id.txtWH_NAME);

            whId = txtWH_ID.getText().toString();
            whName = txtWH_NAME.getText().toString();

            final String msgInformationTitle = getString(R.string.string_information);
            final String msgOkButtonLabel = getString(R.string.string_ok);
            // An empty name means no successful lookup since the id last changed, so the user is
            // sent back to the id field.
            if ("".equals(whName)) {
                final String msgMessageInputSubInventory = getString(R.string.string_message_input_wh_id);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(msgInformationTitle);
                builder.setMessage(msgMessageInputSubInventory);
                builder.setIcon(R.drawable.info);
                builder.setPositiveButton(msgOkButtonLabel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ControlUtil.editTextGetFocus(txtWH_ID);
                    }
                });
                AlertDialog ad = builder.create();
                ad.show();
                return;
            }

            String HH_STKTAKE_MAS_RecKey = null;

            // reuse the local header of this user and store, or create one
            String sSQL = "select REC_KEY_LOCAL " +
                    "from HH_STKTAKE_MAS " +
                    "where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "' " +
                    "and USER_ID ='" + epbApplication.m_epbInfo.m_epbUser.userId.replaceAll("'", "''") + "' " +
                    "and STORE_ID ='" + whId.replaceAll("'", "''") + "'";
            Cursor c = db.rawQuery(sSQL, null);
            // If several headers match, only the first returned row is used.
            if (c.moveToNext()) {
                HH_STKTAKE_MAS_RecKey = EpbFunction.getString(c.getString(0));
            } else {
                // The key from getMasRecKey is put into the insert without quotes, while all the
                // text values are quoted and escaped.
                HH_STKTAKE_MAS_RecKey = HH_STKTAKE_MAS.getMasRecKey(db);
                sSQL = "insert into HH_STKTAKE_MAS(REC_KEY_LOCAL,ORG_ID,LOC_ID,USER_ID,STORE_ID) values(" + HH_STKTAKE_MAS_RecKey + ",'" +
                        epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "','" +
                        epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "','" +
                        epbApplication.m_epbInfo.m_epbUser.userId.replaceAll("'", "''") + "','" +
                        whId.replaceAll("'", "''") + "')";
                db.execSQL(sSQL);
            }
            // The cursor is closed on both the reuse path and the create path.
            c.close();

            HH_STKTAKE_MAS bill = HH_STKTAKE_MAS.getBill(db, HH_STKTAKE_MAS_RecKey);
            // The store name is not written by the insert, so it is attached to the loaded bill
            // from the screen.
            bill.sSTORE_NAME = whName;
            StockTakeOfflineEditFragment fragment = StockTakeOfflineEditFragment.newInstance(sAPP_CODE, sHH_TYPE, db, epbApplication, bill);
            // The bin and zone flags are set on the new edit fragment's fields after newInstance,
            // not passed as its arguments.
            fragment.sBINCONT = sBINCONT;
            fragment.sINPUTZONE = sINPUTZONE;
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(R.id.stockTakeOfflineActivityRelativeLayout, fragment, "editFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e) {
            // Any failure closes a progress dialog that may still be showing and reports the
            // exception text.
            ProgressDialogUtil.dismissProgressDialog();
            MessageUtil.showErrorMessage(getActivity(), e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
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

    /**
     * Only one lookup runs at a time: a pending task is cancelled, and its spinner is closed by
     * the new task's result. The lookup type follows sBINCONT.
     */
    private void findWhName(String wh_id) {
        if (findWhAsyncTask != null) {
            findWhAsyncTask.cancel(true);
        }
        if ("Y".equals(sBINCONT)) {
            findWhAsyncTask = new FindAsyncTask(wh_id, "WH");
            findWhAsyncTask.execute();
        } else {
            findWhAsyncTask = new FindAsyncTask(wh_id, "STORE_LOC");
            findWhAsyncTask.execute();
        }
    }

    private void setEnablement(boolean bVal) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Treats only the DONE action as handled.
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Sends a name query for one id to the server and, on the UI thread, fills the name or
     * explains why it could not.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String value;
        private final String type;

        private FindAsyncTask(String sValue, String sType) {
            this.value = sValue;
            this.type = sType;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "getData";
                String sSQL = null;
                // A type other than WH or STORE_LOC leaves the SQL null. findWhName only ever
                // passes those two.
                if ("WH".equals(type)) {
                    sSQL = "select NAME from WHMAS where WH_ID = '" + value.replaceAll("'", "''") + "'";
                } else if ("STORE_LOC".equals(type)) {
                    // Matches only stores with status flag 'A' that are linked to the user's
                    // location, so a store of another location is treated as not found.
                    sSQL = "select A.NAME " +
                            "from STOREMAS A,STOREMAS_LOC B " +
                            "where A.STORE_ID = B.STORE_ID " +
                            "AND B.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "' " +
                            "and A.STATUS_FLG = 'A' " +
                            "and A.STORE_ID = '" + value.replaceAll("'", "''") + "'";
                }
                final JSONObject jsonObjectPost = new JSONObject();
                final JSONObject jsonObjectChild = new JSONObject();
                jsonObjectChild.put("sql", sSQL);
                jsonObjectPost.put("data", jsonObjectChild);
                String result = HttpClient.invoke(url, jsonObjectPost.toString());

                JSONObject jsonObjectResult = new JSONObject(result);
                final String status = EpbFunction.getString(jsonObjectResult.getString("status"));
                final String message = EpbFunction.getString(jsonObjectResult.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObjectResult;
                return epbReturnObject;
            } catch (Throwable e) {
                final String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner stays up until onPostExecute dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has already left its activity, the result is only logged.
                if (getActivity() == null) {
                    Log.d(this.getClass().getName(), "context has been destroyed");
                } else {
                    if ("WH".equals(type) || "STORE_LOC".equals(type)) {
                        final EditText txtWH_ID = ((EditText) getActivity().findViewById(R.id.txtWH_ID));
                        // "S" means success. The rows are read from data.item, and only the first
                        // row's NAME is used, defaulting to empty when absent.
                        if ("S".equals(result.status)) {
                            JSONArray jsonArray = ((JSONObject) result.object).getJSONObject("data").getJSONArray("item");
                            if (jsonArray.length() >= 1) {
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                String sName = jsonObject.optString("NAME","");
                                ((TextView) getActivity().findViewById(R.id.txtWH_NAME)).setText(sName);

                                // The stored id is the trimmed value that was queried, not the raw
                                // text in the field.
                                whId = value;
                                whName = sName;

                                // Moves focus to the view with id txtEMP_ID, found through the
                                // activity.
                                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtEMP_ID));
                            } else {
                                // A successful query with no rows means the id does not exist for
                                // the current mode. The dialog returns focus to the id field.
                                final String msgInformationTitle = getString(R.string.string_information);
                                final String msgOkButtonLabel = getString(R.string.string_ok);
                                final String msgMessageNoWarehouse = getString(R.string.string_message_no_warehouse);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(msgInformationTitle);
                                builder.setMessage(msgMessageNoWarehouse);
                                builder.setIcon(R.drawable.info);
                                builder.setPositiveButton(msgOkButtonLabel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtWH_ID);
                                    }
                                });
                                AlertDialog ad = builder.create();
                                ad.show();
                            }
                        } else {
                            // Any other status, including the "F" built in doInBackground, shows
                            // the server or exception message as is.
                            final String msgInformationTitle = getString(R.string.string_information);
                            final String msgOkButtonLabel = getString(R.string.string_ok);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(msgInformationTitle);
                            builder.setMessage(result.message);
                            builder.setIcon(R.drawable.info);
                            builder.setPositiveButton(msgOkButtonLabel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtWH_ID);
                                }
                            });
                            AlertDialog ad = builder.create();
                            ad.show();
                        }
                    }
                }
            } catch (Exception e) {
                // Covers a malformed success reply, such as a missing data or item key, by showing
                // the error as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

}
