/*
 * Form for choosing one store. The id can be typed and then looked up on the server to fill in its
 * name, or it can be picked from a LovFragment list that reports back through onLovComplete. A
 * typed id is checked by FindAsyncTask, which posts a SQL string to the server's getData endpoint,
 * disables the controls while it runs, and on success writes the returned NAME into the name
 * field. The name field also marks the id as verified: any edit to the id clears it, and lookups
 * run only while it is empty. storeId1 and storeName1 carry the chosen values across view
 * recreation. OK passes them to StoresInterface and pops the back stack, while Back finishes the
 * whole activity.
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

public class StoreFragment extends Fragment implements View.OnClickListener
        , TextView.OnEditorActionListener,LovInterface{


    /**
     * Receives the final choice; it is not kept in the Bundle, so onCreate may recover it from the
     * target fragment.
     */
    StoresInterface listener;

    /**
     * Written by onLovComplete and ok(), and copied into the views each time onCreateView runs.
     */
    public  String storeId1 = "";
    public  String storeName1 = "";

    /**
     * At most one lookup is meant to run; findStoreName cancels the previous task before starting
     * a new one.
     */
    private FindAsyncTask findStoreAsyncTask = null;
    private EpbApplication epbApplication;


    @Override
    public void onLovComplete(String source ,String type,String id,String name,String ref1,String ref2,String ref3){

        // Only the "STORE1" source is handled; other sources are ignored. The views are not
        // touched here; they are filled from these fields when this fragment's view is built
        // again.
        if("STORE1".equals(source)){
            storeId1 = id;
            storeName1 = name;
        }

    }


    public static StoreFragment newInstance(StoresInterface listener,EpbApplication epbApplication) {
        StoreFragment storeFragment = new StoreFragment();
        Bundle args = new Bundle();
        storeFragment.setArguments(args);
        storeFragment.epbApplication=epbApplication;
        storeFragment.listener=listener;
        // Registering a listener fragment as the target lets onCreate find it again after the
        // fragment is recreated.
        if (listener instanceof Fragment) {
            storeFragment.setTargetFragment((Fragment) listener, 0);
        }
        return storeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills in a missing listener; a listener passed to newInstance wins.
        if (listener == null && getTargetFragment() instanceof StoresInterface) {
            listener = (StoresInterface) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        epbApplication = (EpbApplication) this.getActivity().getApplication();

        View view = inflater.inflate(R.layout.lov_fragment_store, container, false);
        final EditText txtStoreId1 = (EditText)view.findViewById(R.id.txtStoreId1);
        txtStoreId1.setSelectAllOnFocus(true);
        final TextView txtStoreName1 = (TextView)view.findViewById(R.id.txtStoreName1);

        txtStoreId1.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send or an Enter release starts a lookup, but only for a non-blank id
                // whose name is still empty. Pressing Enter on an already verified id does
                // nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.ACTION_UP == event.getAction())) {
                    String storeId = txtStoreId1.getText().toString().trim();
                    if("".equals(txtStoreName1.getText().toString()) && !"".equals(storeId)){
                        findStoreName("STORE1","STORE1",storeId);
                    }
                    return true;
                }else{
                    return false;
                }
            }
        });

        txtStoreId1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(KeyEvent.KEYCODE_ENTER == keyCode && keyEvent.getAction() == KeyEvent.ACTION_UP){
                    String storeId = txtStoreId1.getText().toString().trim();
                    if("".equals(txtStoreName1.getText().toString()) && !"".equals(storeId)){
                        findStoreName("STORE1","STORE1",storeId);
                    }
                    return true;
                }
                return false;
            }
        });

        // Any change that leaves text clears the name, which makes the id unverified again. For
        // example, typing "S1" clears it, but deleting the id to empty keeps the old name.
        txtStoreId1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.length() != 0){
                    txtStoreName1.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        txtStoreId1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field also triggers the lookup, with the same empty-name rule.
                if(hasFocus == false){
                    String storeId = txtStoreId1.getText().toString().trim();
                    if("".equals(txtStoreName1.getText().toString()) && !"".equals(storeId)){
                        findStoreName("STORE1","STORE1",storeId);
                    }
                }
            }
        });

        Button btnStoreId1 = (Button)view.findViewById(R.id.btnStoreId1);
        btnStoreId1.setOnClickListener(this);

        // Both setters are posted to run after layout, in this order. Setting the id fires the
        // TextWatcher and clears the name, and the later name post then restores storeName1.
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

        Button btnOk = (Button)view.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(this);

        Button btnBack = (Button)view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.btnStoreId1) {
            // The list replaces this fragment in the same container and is put on the back stack,
            // so popping it returns here, where onCreateView runs again.
            LovFragment lovFragment = LovFragment.newInstance(this,epbApplication,"STORE1","STORE1","");
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.replace(getId(),lovFragment,"lovFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == R.id.btnOK) {
            ok();
        } else if (id == R.id.btnBack) {
            back();
        }

    }

    private void back(){
        // Finishes the activity rather than popping, so the caller's screen is not shown again.
        getActivity().finish();
    }

    private void ok(){

        final EditText txtStoreId1 = (EditText)getActivity().findViewById(R.id.txtStoreId1);
        final TextView txtStoreName1 = (TextView)getActivity().findViewById(R.id.txtStoreName1);

        // Takes the current field values, so an id typed without a lookup is passed on with
        // whatever name is shown, possibly "".
        storeId1 = txtStoreId1.getText().toString();
        storeName1 = txtStoreName1.getText().toString();
        // An empty id shows a message and puts focus back on the id field instead of completing.
        if(("").equals(storeId1)){
            String title = getString(R.string.string_information);
            String okText = getString(R.string.string_ok);
            String message = getString(R.string.string_message_input_store);
            new AlertDialog.Builder(getActivity())
                    .setTitle(title).setMessage(message).setIcon(R.drawable.info)
                    .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtStoreId1);
                        }
                    }).create().show();
            return;
        }else {
            // The last two arguments are always passed as "".
            listener.onStoresComplete(storeId1
                    , storeName1, "", "");
            getActivity().getFragmentManager().popBackStack();
        }
    }

    private void setEnablement(boolean isEnable){

        EditText txtStoreId1 = (EditText)getActivity().findViewById(R.id.txtStoreId1);
        // Returns quietly when the layout is no longer on screen; otherwise every control is
        // assumed to exist.
        if(txtStoreId1 == null){
            return;
        }
        txtStoreId1.setEnabled(isEnable);

        Button btnStoreId1 = (Button)getActivity().findViewById(R.id.btnStoreId1);
        btnStoreId1.setEnabled(isEnable);

        Button btnOk = (Button)getActivity().findViewById(R.id.btnOK);
        btnOk.setEnabled(isEnable);

        Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(isEnable);

    }

    private void findStoreName(String source ,String type,String value){

        if(null != findStoreAsyncTask){
            findStoreAsyncTask.cancel(true);
        }
        findStoreAsyncTask = new FindAsyncTask(source,type,value);
        findStoreAsyncTask.execute();

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    private class FindAsyncTask extends AsyncTask<Void,Void,EpbReturnObject> {

        private final String source ;
        private final String value;
        private final String type;

        private FindAsyncTask(String source,String type,String value) {
            this.value = value;
            this.type = type;
            this.source = source;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try{

                // Endpoint is the configured base URL with "getData" appended.
                String url = epbApplication.m_epbSetting.m_url+"getData";
                String sql = null;
                // Limits the match to stores linked to the user's location, with STATUS_FLG 'A'
                // and STORE_TYPE not 'I'; single quotes in both values are doubled.
                if("STORE1".equals(type)){
                    sql = "select A.NAME from STOREMAS A,STOREMAS_LOC B where A.STORE_ID = B.STORE_ID"
                            + " and B.LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "'"
                            + " and A.STATUS_FLG = 'A' AND A.STORE_TYPE <> 'I' and A.STORE_ID = '" + value.replace("'", "''") + "'";
                }

                JSONObject jsonObjectPost = new JSONObject();
                JSONObject jSonObjectData = new JSONObject();
                jSonObjectData.put("sql", sql);
                jsonObjectPost.put("data", jSonObjectData);

                // Blocking network call, made on the background thread.
                String response = HttpClient.invoke(url,jsonObjectPost.toString());
                JSONObject jRootNode = new JSONObject(response);
                String status = EpbFunction.getString(jRootNode.getString("status"));
                String message = EpbFunction.getString(jRootNode.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jRootNode;
                return epbReturnObject;

            } catch (Throwable e) {

                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status= "F";
                epbReturnObject.message= message;
                return epbReturnObject;

            }

        }

        @Override
        protected void onPreExecute() {

            ProgressDialogUtil.showProgressDialog(getActivity());
            // Controls stay disabled until the finally block in onPostExecute.
            setEnablement(false);

        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try{
                ProgressDialogUtil.dismissProgressDialog();
                // The activity may be gone by the time the result arrives; the finally block
                // checks again before re-enabling.
                if(getActivity()==null){
                    Log.d(this.getClass().getName(),"context has been destroyed");
                    return;
                }
                String title = getString(R.string.string_information);
                String okText = getString(R.string.string_ok);
                final EditText txtStoreId1 = (EditText)getActivity().findViewById(R.id.txtStoreId1);
                // "S" means success. The response must contain data.item; only the first row's
                // NAME is used and any further rows are ignored.
                if("S".equals(epbReturnObject.status)){
                    JSONObject jRootNode = (JSONObject)epbReturnObject.object;
                    JSONObject jData = jRootNode.getJSONObject("data");
                    JSONArray jItem = jData.getJSONArray("item");
                    int numberOfItems = jItem.length();

                    if(numberOfItems >= 1){

                        JSONObject jObject =  jItem.getJSONObject(0);
                        String storeName = jObject.optString("NAME","");

                        TextView txtStoreName1 = (TextView)getActivity().findViewById(R.id.txtStoreName1);
                        txtStoreName1.setText(storeName);

                        EditText txtStoreId2 = (EditText)getActivity().findViewById(R.id.txtStoreId2);
                        ControlUtil.editTextGetFocus(txtStoreId2);
                    }else {
                        // No rows means the id matched no allowed store; the message's OK button
                        // refocuses the id field.
                        String message = getString(R.string.string_message_no_store);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title).setMessage(message).setIcon(R.drawable.info)
                                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtStoreId1);
                                    }
                                }).create().show();
                    }
                }else{
                    // Any other status shows the server's message, or the exception text from
                    // doInBackground.
                    String message = epbReturnObject.message;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title).setMessage(message).setIcon(R.drawable.info)
                            .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtStoreId1);
                                }
                            }).create().show();
                }
            }catch(Exception ex){
                // Parsing errors in the response are reported as a toast instead of a dialog.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(),ex.getMessage(),Toast.LENGTH_LONG).show();
            }finally{
                // Re-enables the controls after every outcome, as long as the activity still
                // exists.
                if(getActivity()!=null){
                    setEnablement(true);
                }
            }

        }
    }

}
