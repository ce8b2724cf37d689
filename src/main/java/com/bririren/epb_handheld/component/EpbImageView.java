/*
 * An image view that downloads a bitmap over HTTP on a background thread. The worker thread sends
 * numbered messages to a handler tied to the view: first a begin message, then either success with
 * the decoded bitmap or a server or network error. The handler shows or closes the shared progress
 * dialog, sets the image, or shows a toast that includes the requested URL.
 */
package com.bririren.epb_handheld.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ProgressDialogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EpbImageView extends AppCompatImageView {
    /**
     * These codes travel in Message.what from the worker thread to the handler.
     */
    public static final int GET_DATA_SUCCESS = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int SERVER_ERROR = 3;
    public static final int SERVER_BEGIN = 4;
    /**
     * Used only in the error toasts. Each setImageURL call overwrites it, so a toast shows the
     * most recently requested URL.
     */
    private String url = "";
    /**
     * A Handler built without a looper binds to the thread that creates the view, normally the UI
     * thread, so setImageBitmap and Toast run there.
     */
    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVER_BEGIN:
                    ProgressDialogUtil.showProgressDialog(getContext());
                    break;
                case GET_DATA_SUCCESS:
                    // decodeStream returns null for data it cannot decode, and
                    // setImageBitmap(null) then clears the image instead of failing.
                    Bitmap bm =(Bitmap) msg.obj;
                    setImageBitmap(bm);
                    ProgressDialogUtil.dismissProgressDialog();
                    break;
                case NETWORK_ERROR:
                    String strMsgNetworkError = getContext().getString(R.string.string_message_no_return_network) + " " + url;
                    Toast.makeText(getContext(), strMsgNetworkError, Toast.LENGTH_LONG).show();
                    ProgressDialogUtil.dismissProgressDialog();
                    break;
                case SERVER_ERROR:
                    String strMsgServerError = getContext().getString(R.string.string_message_server_error) + " " + url;
                    Toast.makeText(getContext(), strMsgServerError, Toast.LENGTH_LONG).show();
                    ProgressDialogUtil.dismissProgressDialog();
                    break;

            }
        }
    };
    public EpbImageView(Context context) {
        super(context);
    }

    public EpbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpbImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call starts its own thread with nothing to cancel earlier requests, so whichever
     * request finishes last sets the image.
     */
    public void setImageURL(final String path){
        url = path;
        new Thread(){
            @Override
            public void run() {
                try {
                    // Messages sent from one thread are handled in order, so the dialog is shown
                    // before any result message is processed.
                    handler.sendEmptyMessage(SERVER_BEGIN);
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    int code = conn.getResponseCode();
                    // Only status 200 is decoded. Any other status, such as 404, is reported as a
                    // server error.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        Message msg =Message.obtain();
                        msg.obj = bm;
                        msg.what = GET_DATA_SUCCESS;
                        handler.sendMessage(msg);
                        is.close();
                    }else{
                        handler.sendEmptyMessage(SERVER_ERROR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(NETWORK_ERROR);
                }
            }
        }.start();
    }
}
