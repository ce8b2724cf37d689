/*
 * Dialog that asks for a box number and, for the bill it was built with, posts an import request
 * to the server's importHH7 endpoint, then hands the bill the server returns to the caller. The OK
 * button, the IME send or done action and the Enter key all call beginPack. beginPack rejects
 * blank input with an alert; otherwise it starts PackStartAsyncTask, cancelling any earlier one.
 * The task sends user details from EpbApplication with the box number and the bill's REC_KEY.
 * Status "S" parses data.bill and passes it to OkOnclickListener, while anything else shows a
 * toast. The dialog never dismisses itself: the back button only calls BackOnclickListener.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

import org.json.JSONObject;

public class InvoutrsjDialogBox extends Dialog {
    private Button btnOK;
    private Button btnBack;
    /**
     * Set by the caller through the setters; while null, a successful import or a back click does
     * nothing further.
     */
    private InvoutrsjDialogBox.OkOnclickListener okOnclickListener;
    private InvoutrsjDialogBox.BackOnclickListener backOnclickListener;

    private EpbApplication epbApplication;
    /**
     * The bill whose sREC_KEY is sent as srcRecKey.
     */
    private HH7_MAS bill;

    /**
     * The import request in flight, if any; beginPack cancels it before starting another.
     */
    private InvoutrsjDialogBox.PackStartAsyncTask packStartAsyncTask = null;

    public void setOkOnclickListener(InvoutrsjDialogBox.OkOnclickListener okOnclickListener) {
        this.okOnclickListener = okOnclickListener;
    }

    public void setBackOnclickListener(InvoutrsjDialogBox.BackOnclickListener backOnclickListener) {
        this.backOnclickListener = backOnclickListener;
    }

    public InvoutrsjDialogBox(Context context,EpbApplication epbApplication,HH7_MAS bill) {

        super(context, R.style.Theme_AppCompat_Dialog);

        this.epbApplication=epbApplication;
        this.bill=bill;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoutrsj_dialog_box);

        //点击对话框外部对话框不消失
        this.setCanceledOnTouchOutside(false);
        //设置对话框标题
        this.setTitle("输入箱号");

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                beginPack();
            }
        });

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (backOnclickListener != null) {
                    backOnclickListener.onClick();
                }
            }
        });

        EditText txtInput = (EditText) findViewById(R.id.txtInput);
        // Selecting all on focus lets new input replace the previous box number.
        txtInput.setSelectAllOnFocus(true);

        ControlUtil.editTextGetFocus(txtInput);

        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions may arrive with a null event, so the Enter check only applies when
                // an event is present, and only on key-up.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    beginPack();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter reaching the view as a key event also starts the import, on key-up only,
                // so one press and release counts once.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    beginPack();
                    return true;
                }

                return false;
            }
        });
    }



    private void beginPack() {
        EditText txtInput = (EditText) findViewById(R.id.txtInput);

        // Surrounding whitespace is dropped, so input of only spaces counts as blank and is
        // refused.
        String input = txtInput.getText().toString().trim();
        if ("".equals(input)) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
            confirmDialog.setTitle("提示").setMessage("请输入箱号").setIcon(R.drawable.info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Returns focus to the input when the alert is confirmed, as well as
                            // right after showing it below.
                            ControlUtil.editTextGetFocus(txtInput);
                        }});
            AlertDialog createDialog = confirmDialog.create();
            createDialog.show();

            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        if (packStartAsyncTask != null) {
            packStartAsyncTask.cancel(true);
        }

        packStartAsyncTask = new InvoutrsjDialogBox.PackStartAsyncTask(input);
        packStartAsyncTask.execute();
    }

    private class PackStartAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String boxNo;

        private PackStartAsyncTask(String boxNo) {
            this.boxNo = boxNo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The configured base URL with "importHH7" appended.
                String url = epbApplication.m_epbSetting.m_url + "importHH7";

                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                // The app code and import type are fixed, and ref1 to ref4 are always sent empty.
                jsonData.put("appCode", "HAINVOUTRSJ");
                jsonData.put("type", "IMPORT_HH7INVOUTRPACKSJ");
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("userName", epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // The typed box number goes out as srcDocId, paired with the bill key as
                // srcRecKey.
                jsonData.put("srcDocId", boxNo);
                jsonData.put("srcRecKey", bill.sREC_KEY);
                jsonData.put("ref1", "");
                jsonData.put("ref2", "");
                jsonData.put("ref3", "");
                jsonData.put("ref4", "");
                json.put("data", jsonData);

                String returnString = HttpClient.invoke(url, json.toString());

                // Any exception from the call or from parsing is caught below and returned as
                // status "F" carrying the exception message.
                JSONObject jsonResult = new JSONObject(returnString);
                String status = EpbFunction.getString(jsonResult.getString("status"));
                String message = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResult;
                return epbReturnObject;
            } catch (Throwable throwable) {
                String errorMarkup = throwable.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = errorMarkup;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getContext());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {

                ProgressDialogUtil.dismissProgressDialog();

                // Only "S" counts as success; the reply must contain data.bill, or the catch shows
                // the parse error as a toast.
                if ("S".equals(result.status)) {
                    JSONObject jsonResult = (JSONObject) result.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    JSONObject jsonBill = jsonData.getJSONObject("bill");

                    HH7_MAS billResult = HH7_MAS.getBill(jsonBill);

                    if (okOnclickListener != null) {
                        okOnclickListener.onClick(billResult);
                    }
                } else {
                    Toast.makeText(getContext(), result.message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs whatever the outcome, after the progress dialog has been dismissed.
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enablement) {

    }


    public interface OkOnclickListener {
        void onClick(HH7_MAS docPackItem);
    }

    public interface BackOnclickListener {
        void onClick();
    }
}
