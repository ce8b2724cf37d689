package com.bririren.epb_handheld.common;

import android.widget.EditText;

public class ControlUtil {
    // Puts the cursor in the field and selects its text, so that the next scan replaces it.
    public static void editTextGetFocus(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.selectAll();
    }

    public static void editTextLostFocus(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.clearFocus();
    }

    // A disabled field shows its value but takes no input or focus.
    public static void setEditTextEnable(EditText editText, boolean enable) {
        if (editText == null) {
            return;
        }
        editText.setEnabled(enable);
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
    }
}
