/*
 * Collects two store codes, looks up each code's store name by sending a SQL query to the server,
 * and returns both id/name pairs to a StoresInterface listener. Each id field starts findStoreName
 * on Enter, IME send/done or focus loss, but only while its name is blank. Typing in an id clears
 * its name, so a changed code is looked up again. The four public string fields hold the values
 * while the view is gone: onDestroyView and onLovComplete write them, and onCreateView posts them
 * back into the widgets. ok checks that both ids are present and differ, then calls
 * onStoresComplete and pops the back stack.
 */
package com.bririren.epb_handheld.lov;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoresFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Id/name pairs for the two stores, kept outside the views so they survive while this fragment
     * is replaced by the pick-list; they are written by onDestroyView, onLovComplete and ok and
     * read back in onCreateView.
     */
    public String storeId1 = "";
    public String storeName1 = "";
    public String storeId2 = "";
    public String storeName2 = "";

    private EpbApplication epbApplication;
    /**
     * Receives the final result in ok; set by newInstance, or recovered from the target fragment
     * in onCreate.
     */
    StoresInterface listener;

    /**
     * The latest lookup, kept so findStoreName can cancel it before starting another.
     */
    private FindAsyncTask findStoreAsyncTask = null;

    /**
     * The arguments bundle is empty; the application and listener are plain fields, which a
     * fragment recreated by the system does not get back. The listener is also registered as
     * target fragment when it is one, so onCreate can restore it.
     */
    public static StoresFragment newInstance(StoresInterface listener, EpbApplication epbApplication) {
        StoresFragment fragment = new StoresFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.listener = listener;
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only restores the listener when the field was lost, as on recreation; a listener passed
        // to newInstance is kept.
        if (listener == null && getTargetFragment() instanceof StoresInterface) {
            listener = (StoresInterface) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the application passed to newInstance with the activity's own each time the
        // view is built.
        epbApplication = (EpbApplication) getActivity().getApplication();
        View v = inflater.inflate(R.layout.lov_fragment_stores, container, false);

        final EditText txtStoreId1 = v.findViewById(R.id.txtStoreId1);
        // Selecting all on focus lets a newly entered code overwrite the old one instead of being
        // appended to it.
        txtStoreId1.setSelectAllOnFocus(true);
        final TextView txtStoreName1 = v.findViewById(R.id.txtStoreName1);
        txtStoreId1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on IME send or done, or on an Enter key-up event, and consumes it by
                // returning true even when no lookup is needed.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    String storeId = txtStoreId1.getText().toString().trim();
                    String storeName = txtStoreName1.getText().toString();

                    // A lookup runs only for a non-blank id whose name is still empty, so a store
                    // already resolved is not queried again.
                    if ("".equals(storeName) && !"".equals(storeId)) {
                        findStoreName("STORE1", "STORE1", storeId);
                    }

                    return true;
                }

                return false;
            }
        });
        // Handles a hardware Enter key-up. It can fire for the same key as the editor action
        // listener above; the second call to findStoreName cancels the first task, so only one
        // result is shown.
        txtStoreId1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_UP: {

                            String storeId = txtStoreId1.getText().toString().trim();
                            String storeName = txtStoreName1.getText().toString();

                            if ("".equals(storeName) && !"".equals(storeId)) {
                                findStoreName("STORE1", "STORE1", storeId);
                            }

                            return true;
                        }
                        default:
                            break;
                    }
                }

                return false;
            }
        });
        // Any edit that leaves text in the id clears the name, which re-arms the blank-name check
        // so the new code is looked up; clearing the id to empty keeps the old name.
        txtStoreId1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    txtStoreName1.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        txtStoreId1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus leaving the field starts the lookup as well, so moving to the next field
                // is enough to resolve a typed code.
                if (!b) {

                    String storeId = txtStoreId1.getText().toString().trim();
                    String storeName = txtStoreName1.getText().toString();

                    if ("".equals(storeName) && !"".equals(storeId)) {
                        findStoreName("STORE1", "STORE1", storeId);
                    }
                }
            }
        });
        Button btnStoreId1 = v.findViewById(R.id.btnStoreId1);
        // Opens the pick-list for the first store (see onClick).
        btnStoreId1.setOnClickListener(this);

        // The second store uses the same four listeners, tagged "STORE2" so the query and the
        // result handling use the organisation-wide store list.
        final EditText txtStoreId2 = v.findViewById(R.id.txtStoreId2);
        txtStoreId2.setSelectAllOnFocus(true);
        final TextView txtStoreName2 = v.findViewById(R.id.txtStoreName2);
        txtStoreId2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    String storeId = txtStoreId2.getText().toString().trim();
                    String storeName = txtStoreName2.getText().toString();

                    if ("".equals(storeName) && !"".equals(storeId)) {
                        findStoreName("STORE2", "STORE2", storeId);
                    }

                    return true;
                }

                return false;
            }
        });
        txtStoreId2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_UP: {

                            String storeId = txtStoreId2.getText().toString().trim();
                            String storeName = txtStoreName2.getText().toString();

                            if ("".equals(storeName) && !"".equals(storeId)) {
                                findStoreName("STORE2", "STORE2", storeId);
                            }

                            return true;
                        }
                        default:
                            break;
                    }
                }

                return false;
            }
        });
        txtStoreId2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    txtStoreName2.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        txtStoreId2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {

                    String storeId = txtStoreId2.getText().toString().trim();
                    String storeName = txtStoreName2.getText().toString();

                    if ("".equals(storeName) && !"".equals(storeId)) {
                        findStoreName("STORE2", "STORE2", storeId);
                    }
                }
            }
        });
        Button btnStoreId2 = v.findViewById(R.id.btnStoreId2);
        btnStoreId2.setOnClickListener(this);

        // Posted runnables run in order after layout, so each id is set before its name. Setting
        // the id fires the text watcher, which clears the name; the name's own runnable then
        // restores it. Example: stored "S01"/"Main" shows "S01" with "Main" and not an empty name.
        txtStoreId1.post(new Runnable() {
            @Override
            public void run() {
                txtStoreId1.setText(storeId1);
            }
        });

        txtStoreName1.post(new Runnable() {
            @Override
            public void run() {
                txtStoreName1.setText(storeName1);
            }
        });

        txtStoreId2.post(new Runnable() {
            @Override
            public void run() {
                txtStoreId2.setText(storeId2);
            }
        });

        txtStoreName2.post(new Runnable() {
            @Override
            public void run() {
                txtStoreName2.setText(storeName2);
            }
        });

        Button btnOK = v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        Button btnBack = v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return v;
    }

    /**
     * Saves what is on screen into the fields before super, since getView gives nothing once the
     * view is torn down; the ids are not trimmed here.
     */
    @Override
    public void onDestroyView() {
        View v = getView();
        if (v != null) {
            TextView txtStoreId1 = v.findViewById(R.id.txtStoreId1);
            TextView txtStoreName1 = v.findViewById(R.id.txtStoreName1);
            TextView txtStoreId2 = v.findViewById(R.id.txtStoreId2);
            TextView txtStoreName2 = v.findViewById(R.id.txtStoreName2);
            storeId1 = txtStoreId1.getText().toString();
            storeName1 = txtStoreName1.getText().toString();
            storeId2 = txtStoreId2.getText().toString();
            storeName2 = txtStoreName2.getText().toString();
        }
        super.onDestroyView();
    }

    /**
     * The two id buttons open LovFragment in this fragment's container and put it on the back
     * stack. The selection comes back through onLovComplete, and going back rebuilds this view
     * from the fields. The "STORE1"/"STORE2" tag tells onLovComplete which pair to fill.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnStoreId1) {
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "STORE1", "STORE1", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(getId(), lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (id == R.id.btnStoreId2) {
            LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "STORE2", "STORE2", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(getId(), lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (id == R.id.btnOK) {
            ok();
        } else if (id == R.id.btnBack) {
            back();
        }
    }

    /**
     * Leaves by finishing the whole activity, not by popping back to a previous fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the widgets, not the fields, so unsaved typing is included. Checks run in order: first
     * id empty, second id empty, ids equal. Each check shows one dialog, moves focus to the field
     * at fault, and stops. Example: "S01" and "S01" gets the equal-stores message and focus on the
     * first id. Names are not checked.
     */
    private void ok() {
        EditText txtStoreId1 = ((EditText) getActivity().findViewById(R.id.txtStoreId1));
        TextView txtStoreName1 = ((TextView) getActivity().findViewById(R.id.txtStoreName1));
        EditText txtStoreId2 = ((EditText) getActivity().findViewById(R.id.txtStoreId2));
        TextView txtStoreName2 = ((TextView) getActivity().findViewById(R.id.txtStoreName2));
        storeId1 = txtStoreId1.getText().toString();
        storeName1 = txtStoreName1.getText().toString();
        storeId2 = txtStoreId2.getText().toString();
        storeName2 = txtStoreName2.getText().toString();
        if("".equals(storeId1)){
            final String title = getString(R.string.string_information);
            final String btn = getString(R.string.string_ok);
            final String msg = getString(R.string.string_message_input_store);
            final EditText txtStoreId = txtStoreId1;
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtStoreId);
                        }
                    }).create().show();
            return;
        }
        if("".equals(storeId2)){
            final String title = getString(R.string.string_information);
            final String btn = getString(R.string.string_ok);
            final String msg = getString(R.string.string_message_input_store);
            final EditText txtStoreId = txtStoreId2;
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtStoreId);
                        }
                    }).create().show();
            return;
        }
        if(storeId1.equals(storeId2)) {
            final String title = getString(R.string.string_information);
            final String btn = getString(R.string.string_ok);
            final String msg = getString(R.string.string_message_store1_store2_equal);
            final EditText txtStoreId = txtStoreId1;
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtStoreId);
                        }
                    }).create().show();
            return;
        }
        // The listener gets the values only after all three checks pass; popping the back stack
        // then removes this screen.
        listener.onStoresComplete(storeId1, storeName1, storeId2, storeName2);
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Turns all inputs and buttons on or off together while a lookup runs, so a second lookup or
     * ok cannot start in the meantime.
     */
    private void setEnablement(boolean enable) {
        // the fragment may already be detached when a lookup finishes
        if (getActivity() == null) {
            return;
        }
        EditText txtStoreId1 = ((EditText) getActivity().findViewById(R.id.txtStoreId1));
        // Each missing view stops early instead of being dereferenced.
        if (txtStoreId1 == null) {
            return;
        }
        txtStoreId1.setEnabled(enable);
        Button btnStoreId1 = ((Button) getActivity().findViewById(R.id.btnStoreId1));
        btnStoreId1.setEnabled(enable);
        EditText txtStoreId2 = ((EditText) getActivity().findViewById(R.id.txtStoreId2));
        if (txtStoreId2 == null) {
            return;
        }
        txtStoreId2.setEnabled(enable);
        Button btnStoreId2 = ((Button) getActivity().findViewById(R.id.btnStoreId2));
        btnStoreId2.setEnabled(enable);
        Button btnOk = ((Button) getActivity().findViewById(R.id.btnOK));
        btnOk.setEnabled(enable);
        Button btnBack = ((Button) getActivity().findViewById(R.id.btnBack));
        btnBack.setEnabled(enable);
    }

    /**
     * Cancelling the running task means AsyncTask skips its onPostExecute, so only the newest
     * lookup updates the screen.
     */
    private void findStoreName(String source, String type, String value) {
        if (findStoreAsyncTask != null) {
            findStoreAsyncTask.cancel(true);
        }
        findStoreAsyncTask = new FindAsyncTask(source, type, value);
        findStoreAsyncTask.execute();
    }

    /**
     * Does one name lookup off the UI thread. source picks which pair of widgets gets the result
     * in onPostExecute; type picks the query.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String value;
        private final String type;
        private final String source;

        private FindAsyncTask(String source, String type, String value) {
            this.value = value;
            this.type = type;
            this.source = source;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... args) {
            try {
                // Both queries are posted to the server's getData endpoint under the configured
                // base URL.
                String invokeUrl = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;
                // For "STORE1" the store must be linked to the user's location; for "STORE2" it
                // must belong to the user's organisation. Both require status 'A' and a type other
                // than 'I'. Single quotes in values are doubled, so O'B is sent as O''B. Any other
                // type leaves sql null.
                if ("STORE1".equals(type)) {
                    sql = "select A.NAME from STOREMAS A,STOREMAS_LOC B where A.STORE_ID = B.STORE_ID and B.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and A.STATUS_FLG = 'A' AND A.STORE_TYPE <> 'I' and A.STORE_ID = '" + value.replace("'", "''") + "'";
                } else if ("STORE2".equals(type)) {
                    sql = "select NAME from STOREMAS where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "' and STATUS_FLG = 'A' AND STORE_TYPE <> 'I' and STORE_ID = '" + value.replace("'", "''") + "'";
                }
                // The request body has the shape {"data":{"sql":...}}.
                JSONObject jsonReq = new JSONObject();
                {
                    JSONObject data = new JSONObject();
                    {
                        data.put("sql", sql);
                    }
                    jsonReq.put("data", data);
                }
                String jsonResult = HttpClient.invoke(invokeUrl, jsonReq.toString());
                JSONObject obj = new JSONObject(jsonResult);
                // The whole response is kept in object so onPostExecute can read data.item on
                // success.
                String status = EpbFunction.getString(obj.getString("status"));
                String message = EpbFunction.getString(obj.getString("message"));
                EpbReturnObject eo = new EpbReturnObject();
                eo.status = status;
                eo.message = message;
                eo.object = obj;
                return eo;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject eo = new EpbReturnObject();
                eo.status = "F";
                eo.message = message;
                return eo;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try{
                // The dialog is dismissed first so it cannot stay on screen when the activity is
                // gone. The early return still passes through finally, and setEnablement itself
                // returns when there is no activity.
                ProgressDialogUtil.dismissProgressDialog();
                if(getActivity() == null){
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                final String title = getString(R.string.string_information);
                final String btn = getString(R.string.string_ok);
                if ("STORE1".equals(source)) {
                    EditText txtStoreId1 = ((EditText) getActivity().findViewById(R.id.txtStoreId1));
                    // Any status other than "S" shows the server or exception message and puts
                    // focus back on the id.
                    if(!"S".equals(result.status)){
                        final EditText txtStoreId = txtStoreId1;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(result.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtStoreId);
                                    }
                                }).create().show();
                    }else{
                        JSONObject data = ((JSONObject)result.object).getJSONObject("data");
                        JSONArray entityArray = data.getJSONArray("item");
                        // A successful query with no rows means the code did not match an active
                        // store in scope, so the no-store message is shown.
                        if(entityArray.length() < 1){
                            final String msg = getString(R.string.string_message_no_store);
                            final EditText txtStoreId = txtStoreId1;
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(msg)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtStoreId);
                                        }
                                    }).create().show();
                        }else{
                            // Only the first row is used, and a missing NAME column gives an empty
                            // name. Focus then moves to the second id, so a first store that
                            // resolves leads straight into the second entry.
                            JSONObject obj = entityArray.getJSONObject(0);
                            String name = obj.optString("NAME", "");
                            TextView txtStoreName1 = ((TextView) getActivity().findViewById(R.id.txtStoreName1));
                            txtStoreName1.setText(name);
                            EditText txtStoreId2 = ((EditText) getActivity().findViewById(R.id.txtStoreId2));
                            ControlUtil.editTextGetFocus(txtStoreId2);
                        }
                    }
                } else if ("STORE2".equals(source)) {
                    EditText txtStoreId2 = ((EditText) getActivity().findViewById(R.id.txtStoreId2));
                    if(!"S".equals(result.status)){
                        final EditText txtStoreId = txtStoreId2;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(result.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtStoreId);
                                    }
                                }).create().show();
                    }else{
                        JSONObject data = ((JSONObject)result.object).getJSONObject("data");
                        JSONArray entityArray = data.getJSONArray("item");
                        if(entityArray.length() < 1){
                            final String msg = getString(R.string.string_message_no_store);
                            final EditText txtStoreId = txtStoreId2;
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(msg)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtStoreId);
                                        }
                                    }).create().show();
                        }else{
                            // The second store's name is filled in without moving focus, since no
                            // further field follows.
                            JSONObject obj = entityArray.getJSONObject(0);
                            String name = obj.optString("NAME", "");
                            TextView txtStoreName2 = ((TextView) getActivity().findViewById(R.id.txtStoreName2));
                            txtStoreName2.setText(name);
                        }
                    }
                }
            }catch (Exception e){
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * The fragment's own editor-action handler consumes only IME done; every other action is
     * passed on.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
        }
        return handled;
    }

    /**
     * Called while LovFragment is showing, so only the fields are updated. They reach the widgets
     * when onCreateView runs again after going back. An unknown source is ignored.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        if ("STORE1".equals(source)) {
            storeId1 = id;
            storeName1 = name;
        } else if ("STORE2".equals(source)) {
            storeId2 = id;
            storeName2 = name;
        }
    }
}
