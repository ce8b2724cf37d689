/*
 * Looks up an item code typed or scanned into the input box, fills read-only item fields from the
 * server's reply, then checks a production date and posts it with the item to the server. Enter in
 * the input box runs findPLU, whose FindPLUAsyncTask posts to the findPluWeighting endpoint. Enter
 * in the date box or the save button runs save, which checks the date and starts CheckAsyncTask
 * against sjShelfInput. Both tasks wrap every outcome in an EpbReturnObject where status "S" means
 * success. Views are found through the host activity, so this layout must be attached to it, and
 * the bRunning flag stops a second save while one is in flight.
 */
package com.bririren.epb_handheld.sjshelf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Attaching fails unless the host context implements OnFragmentInteractionListener.
 */
public class SjShelfInputFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * newInstance writes this field directly rather than through the arguments bundle, so an
     * instance made by the no-argument constructor keeps the empty value.
     */
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;
    /**
     * Set once save passes its guard and cleared on each early return in save and in
     * CheckAsyncTask's finally block; if any path left it true, every later save would return at
     * once.
     */
    private boolean bRunning = false;
    /**
     * Each field is kept so the next request can cancel the previous one; a cancelled AsyncTask
     * does not run onPostExecute, so an older reply cannot overwrite the form.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private CheckAsyncTask checkAsyncTask = null;

    /**
     * The arguments bundle stays empty, and the app code goes straight into the field.
     */
    public static SjShelfInputFragment newInstance(String sAPP_CODE) {
        SjShelfInputFragment fragment = new SjShelfInputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;

        return fragment;
    }

    public SjShelfInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the server base URL and the user's organisation,
        // location and user ids that both requests send.
        epbApplication = (EpbApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sjshelf_fragment_input, container, false);

        // 输入条码
        EditText txtInput = view.findViewById(R.id.txtInput);
        // Selecting all on focus lets the next scan replace the previous text instead of appending
        // to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Soft keyboards report Send or Done as an action id, while a hardware or scanner Enter
        // arrives as a key event; only the key-up counts, so one press does not fire on both down
        // and up.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Second route for Enter. If both listeners fire for one press, findPLU cancels the first
        // task, so only the later lookup fills the form.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // 货号
        EditText txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
        // The stock id, name and unit boxes are filled only from a lookup result, never typed.
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        // 商品名称
        EditText txtNAME = view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 单位
        EditText txtUOM_ID = view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        // 生产日期
        EditText txtPRODUCTION_DATE = view.findViewById(R.id.txtPRODUCTION_DATE);
        // Select-all lets a fresh date overwrite the old one in one entry.
        txtPRODUCTION_DATE.setSelectAllOnFocus(true);
        // Enter in the date box submits at once through save, the same path as the save button.
        txtPRODUCTION_DATE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.ACTION_UP == event.getAction())) {
                    save();
                    return true;
                }
                return false;
            }
        });
        txtPRODUCTION_DATE.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    save();
                    return true;
                }
                return false;
            }
        });

        Button btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        return view;
    }

    /**
     * Forwards to the host while attached; after onDetach the listener is null and the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onClick(View v) {
        // Both buttons register this fragment as their listener in onCreateView, and they are told
        // apart by view id.
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnSave:
                save();
                break;
        }
    }

    private void back() {
        // Finishes the whole host activity rather than popping this fragment.
        getActivity().finish();
    }

    /**
     * A trimmed empty input only refocuses the box and sends nothing. Otherwise the trimmed text
     * becomes the PLU id of a new lookup, replacing any one still running.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            String input = txtInput.getText().toString().trim();
            if ("".equals(input)) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            if (null != findPLUAsyncTask) {
                findPLUAsyncTask.cancel(true);
            }
            findPLUAsyncTask = new FindPLUAsyncTask(input);
            findPLUAsyncTask.execute();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Looks up one PLU id for the user's organisation and location, then on the UI thread copies
     * the item's stock id, name and unit into the form.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... nothing) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "findPluWeighting";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("PLU_ID", pluId);
                // The server receives the fields wrapped as {"data": {...}}.
                jsonRequest.put("data", jsonData);

                String sHttpResponse = HttpClient.invoke(url, jsonRequest.toString());
                if (null == sHttpResponse || "".equals(sHttpResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(sHttpResponse);
                    final String sResponseStatus = EpbFunction.getString(jsonResponse.getString("status"));
                    final String sResponseMesssage = EpbFunction.getString(jsonResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResponseStatus;
                    epbReturnObject.message = sResponseMesssage;
                    // The whole parsed reply is kept so onPostExecute can read its data object.
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                } catch (Throwable ex) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = ex.getMessage();
                    return epbReturnObject;
                }
            } catch (Throwable th) {
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = th.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears before the request and is dismissed on every
            // onPostExecute path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                // The inner catch reports errors, and the outer finally runs setEnablement(true)
                // on every path, including the early returns.
                try {
                    ProgressDialogUtil.dismissProgressDialog();

                    txtInput = getActivity().findViewById(R.id.txtInput);
                    // There are two levels of failure: a status other than "S" shows the server
                    // message, while status "S" with FIND_FLG other than "Y" means the item was
                    // not found.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    JSONObject jsonResponse = (JSONObject) epbReturnObject.object;
                    // getJSONObject throws when data is missing, which lands in the catch below.
                    JSONObject jsonData = jsonResponse.getJSONObject("data");

                    // optString falls back to "" so a missing field leaves its box blank instead
                    // of throwing.
                    final String FIND_FLG = jsonData.optString("FIND_FLG", "");
                    if (!"Y".equals(FIND_FLG)) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    final String STK_ID = jsonData.optString("STK_ID", "");
                    final String NAME = jsonData.optString("NAME", "");
                    final String UOM_ID = jsonData.optString("UOM_ID", "");

                    // The input box is cleared for the next scan; the looked-up code moves to
                    // txtPLU_ID.
                    txtInput.setText("");

                    EditText txtPLU_ID = getActivity().findViewById(R.id.txtPLU_ID);
                    EditText txtSTK_ID = getActivity().findViewById(R.id.txtSTK_ID);
                    EditText txtNAME = getActivity().findViewById(R.id.txtNAME);
                    EditText txtUOM_ID = getActivity().findViewById(R.id.txtUOM_ID);

                    // pluId is the trimmed text captured when the task was created, not what the
                    // box holds now.
                    txtPLU_ID.setText(pluId);
                    txtSTK_ID.setText(STK_ID);
                    txtUOM_ID.setText(UOM_ID);
                    txtNAME.setText(NAME);

                    EditText txtPRODUCTION_DATE = (EditText) getActivity().findViewById(R.id.txtPRODUCTION_DATE);
                    // Focus moves to the date box, so the next Enter there runs save.
                    ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
                } catch (final Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    // getActivity is null once detached, and then there is no context for a toast.
                    if (null != getActivity()) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Requires a filled stock id, meaning a lookup has succeeded, and a production date that is a
     * real calendar day written as yyyyMMdd, then posts both.
     */
    private void save() {
        // The Enter key in the date box and the save button both reach here, and this guard lets
        // only one post run at a time.
        if (bRunning) return;
        bRunning = true;

        EditText txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
        EditText txtPRODUCTION_DATE = (EditText) getActivity().findViewById(R.id.txtPRODUCTION_DATE);

        final String stkId = txtSTK_ID.getText().toString();
        final String sPRODUCTION_DATE = txtPRODUCTION_DATE.getText().toString();

        // An empty stock id means no item has been looked up yet, so focus goes to that read-only
        // box.
        if ("".equals(stkId)) {
            bRunning = false;
            ControlUtil.editTextGetFocus(txtSTK_ID);
            return;
        }

        if ("".equals(sPRODUCTION_DATE)) {
            bRunning = false;
            ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
            return;
        }

        // Exactly eight characters are needed before parsing; a seven-digit entry stops here.
        if (sPRODUCTION_DATE.length() != 8) {
            bRunning = false;
            Toast.makeText(getActivity(), "请输入正确的日期格式", Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
            return;
        }

        try {
            // SimpleDateFormat is lenient by default, so day 31 of month 04 parses as day 01 of
            // month 05. Formatting that back gives a different string and the entry is rejected,
            // while non-numeric text makes parse throw into the catch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateString = dateFormat.format(dateFormat.parse(sPRODUCTION_DATE));
            if (!sPRODUCTION_DATE.equals(dateString)) {
                Toast.makeText(getActivity(), "请输入正确的日期格式", Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
                bRunning = false;
                return;
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "请输入正确的日期格式", Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
            bRunning = false;
            return;
        }

        // 异步访问
        if (null != checkAsyncTask) {
            checkAsyncTask.cancel(true);
        }
        checkAsyncTask = new CheckAsyncTask(stkId, sPRODUCTION_DATE);
        checkAsyncTask.execute();
    }

    /**
     * Posts the stock id, production date, location and user id to sjShelfInput, then reports
     * success in a dialog or failure in a toast.
     */
    private class CheckAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String stkId;
        private final String sPRODUCTION_DATE;

        private CheckAsyncTask(String stkId, String sPRODUCTION_DATE) {
            this.stkId = stkId;
            this.sPRODUCTION_DATE = sPRODUCTION_DATE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... nothing) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "sjShelfInput";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("stkId", stkId);
                jsonData.put("PRODUCTION_DATE", sPRODUCTION_DATE);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonRequest.put("data", jsonData);

                String sHttpResponse = HttpClient.invoke(url, jsonRequest.toString());
                if (null == sHttpResponse || "".equals(sHttpResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(sHttpResponse);
                    final String sResponseStatus = EpbFunction.getString(jsonResponse.getString("status"));
                    final String sResponseMesssage = EpbFunction.getString(jsonResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = sResponseStatus;
                    epbReturnObject.message = sResponseMesssage;
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                } catch (Throwable ex) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = ex.getMessage();
                    return epbReturnObject;
                }
            } catch (Throwable th) {
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = th.getMessage();
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();

                    txtInput = getActivity().findViewById(R.id.txtInput);
                    // On failure the server's message is shown and focus returns to the input box,
                    // leaving the form as it was for a retry.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sInformation = getString(R.string.string_information);
                        String sSuccess = getString(R.string.string_success);
                        String sOk = getString(R.string.string_ok);

                        // The success dialog cannot be cancelled, so the user must press OK, which
                        // pops the fragment back stack. Focus is set to the input box straight
                        // away, behind the dialog.
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(sInformation)
                                .setMessage(sSuccess)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().getFragmentManager().popBackStack();
                                    }
                                })
                                .create()
                                .show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (final Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();

                    if (null != getActivity()) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                // Cleared on every path, exceptions included, so a failed post can be saved again.
                bRunning = false;
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enablement) {
    }

    /**
     * The host activity implements this; onButtonPressed passes a Uri to it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
