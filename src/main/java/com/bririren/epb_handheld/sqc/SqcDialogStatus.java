/*
 * Shows a modal dialog with five buttons, All, No Confirm, Confirm, Complete and Back, and
 * forwards each click to its own no-argument listener. Callers register listeners through the
 * setters, and a button whose listener is unset does nothing. Each click handler reads its
 * listener field when the click happens, so a setter takes effect whether it is called before or
 * after the dialog is shown. The layout and buttons are bound in onCreate. Touching outside the
 * dialog does not close it, and no button dismisses it, so a listener must do that when needed.
 */
package com.bririren.epb_handheld.sqc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bririren.epb_handheld.R;

public class SqcDialogStatus extends Dialog {

    /**
     * Bound in onCreate; null until the dialog has been created.
     */
    private Button btnAll;
    private Button btnNoConfirm;
    private Button btnConfirm;
    private Button btnComplete;
    private Button btnBack;

    /**
     * Each listener stays null until its setter is called.
     */
    private AllOnclickListener allOnclickListener;
    private NoConfirmOnclickListener noConfirmOnclickListener;
    private ConfirmOnclickListener confirmOnclickListener;
    private CompleteOnclickListener completeOnclickListener;
    private BackOnclickListener backOnclickListener;

    /**
     * Can be called at any time, even while the dialog is showing, since the click handler reads
     * the field on each click.
     */
    public void setAllOnclickListener(AllOnclickListener allOnclickListener) {
        this.allOnclickListener = allOnclickListener;
    }

    public void setNoConfirmOnclickListener(NoConfirmOnclickListener noConfirmOnclickListener) {
        this.noConfirmOnclickListener = noConfirmOnclickListener;
    }

    public void setConfirmOnclickListener(ConfirmOnclickListener confirmOnclickListener) {
        this.confirmOnclickListener = confirmOnclickListener;
    }

    public void setCompleteOnclickListener(CompleteOnclickListener completeOnclickListener) {
        this.completeOnclickListener = completeOnclickListener;
    }

    public void setBackOnclickListener(BackOnclickListener backOnclickListener) {
        this.backOnclickListener = backOnclickListener;
    }

    public SqcDialogStatus(Context context) {
        // Applies the AppCompat dialog theme to the dialog's window.
        super(context, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.sqc_edit_dialog_status);
        this.setCanceledOnTouchOutside(false);

        btnAll = (Button) this.findViewById(R.id.btnAll);
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets the dialog be shown with only some of its buttons wired.
                if (allOnclickListener != null) {
                    allOnclickListener.onClick();
                }
            }
        });

        btnNoConfirm = (Button) this.findViewById(R.id.btnNoConfirm);
        btnNoConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noConfirmOnclickListener != null) {
                    noConfirmOnclickListener.onClick();
                }
            }
        });

        btnConfirm = (Button) this.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmOnclickListener != null) {
                    confirmOnclickListener.onClick();
                }
            }
        });

        btnComplete = (Button) this.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completeOnclickListener != null) {
                    completeOnclickListener.onClick();
                }
            }
        });

        btnBack = (Button) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backOnclickListener != null) {
                    backOnclickListener.onClick();
                }
            }
        });
    }

    /**
     * One interface per button, so a caller can wire each button to a separate handler.
     */
    public interface AllOnclickListener {
        public void onClick();
    }

    public interface NoConfirmOnclickListener {
        public void onClick();
    }

    public interface ConfirmOnclickListener {
        public void onClick();
    }

    public interface CompleteOnclickListener {
        public void onClick();
    }

    public interface BackOnclickListener {
        public void onClick();
    }
}
