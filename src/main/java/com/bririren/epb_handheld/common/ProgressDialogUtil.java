/*
 * Keeps one shared spinner dialog in a static field. Showing closes any earlier dialog and then
 * opens a new modal one that the user cannot cancel. Hiding does not close the dialog directly: it
 * posts a message to handlerHide, and that handler closes whichever dialog the field holds when
 * the message runs.
 */
package com.bririren.epb_handheld.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bririren.epb_handheld.R;

public class ProgressDialogUtil {
    private static ProgressDialog progressDialog;
    private static Handler handlerShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    private static Handler handlerHide = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * The context must be able to host a dialog, such as an activity. Any exception, for example
     * from a context that cannot show windows, is printed and swallowed, so the caller gets no
     * signal that nothing appeared.
     */
    public static void showProgressDialog(Context context) {
        try {
            // Closing the previous dialog first keeps at most one on screen, because the field is
            // about to be overwritten and the old dialog could no longer be reached.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 转速
            String msgWaite = context.getString(R.string.string_message_wait);
            progressDialog.setMessage(msgWaite);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * The dialog closes later, when handlerHide's looper handles the message. If no dialog is
     * showing by then, nothing happens.
     */
    public static void dismissProgressDialog() {        
        handlerHide.sendEmptyMessage(0);
    }
}
