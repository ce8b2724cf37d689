/*
 * Shows alert dialogs with the app's information title, an info icon and a single OK button. The
 * error and info variants build the same dialog. The overloads that take an EditText also move
 * focus to that field through ControlUtil when OK is pressed, so the field is focused again once
 * the message closes. Each dialog is created and shown immediately.
 */
package com.bririren.epb_handheld.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.bririren.epb_handheld.R;

public class MessageUtil {
    //弹出错误提示框(没有文本框的焦点)
    public static void showErrorMessage(final Context context, String vMessage) {
        // Title and button text come from string resources, so they follow the app's current
        // language.
        String sTitle = context.getString(R.string.string_information);
        String sOK = context.getString(R.string.string_ok);
        new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(vMessage)
                .setIcon(R.drawable.info)
                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                    // The OK handler is empty; pressing the button just closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    //弹出错误提示框(会给出文本框的焦点)
    public static void showErrorMessage(final Context context, String vMessage, final EditText txtFocus) {
        String sTitle = context.getString(R.string.string_information);
        String sOK = context.getString(R.string.string_ok);
        new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(vMessage)
                .setIcon(R.drawable.info)
                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check makes a null field behave like the overload that takes no
                        // field.
                        if(txtFocus != null){
                            ControlUtil.editTextGetFocus(txtFocus);
                        }
                    }
                }).create().show();
    }

    //弹出消息提示框(没有文本框的焦点)
    public static void showInfoMessage(Context context, String vMessage) {
        String sTitle = context.getString(R.string.string_information);
        String sOK = context.getString(R.string.string_ok);
        new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(vMessage)
                .setIcon(R.drawable.info)
                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    //弹出消息提示框(会给出文本框的焦点)
    public static void showInfoMessage(Context context, String vMessage, final EditText txtFocus) {
        // Builds the same dialog as the error overload with a field; only the method name differs
        // for callers.
        String sTitle = context.getString(R.string.string_information);
        String sOK = context.getString(R.string.string_ok);
        new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(vMessage)
                .setIcon(R.drawable.info)
                .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(txtFocus != null){
                            ControlUtil.editTextGetFocus(txtFocus);
                        }
                    }
                }).create().show();
    }
}
