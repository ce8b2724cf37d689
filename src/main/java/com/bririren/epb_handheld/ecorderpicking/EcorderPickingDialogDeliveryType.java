/*
 * Shows a delivery time with four buttons: reserve, shop delivery, other delivery and back. Each
 * button passes its click to a callback the caller may register through the matching setter. A
 * callback is looked up when the click happens, so it can be set before or after the dialog is
 * shown. If no callback is set, the click does nothing. None of the click handlers dismiss the
 * dialog, so a callback must close it if needed.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bririren.epb_handheld.R;

public class EcorderPickingDialogDeliveryType extends Dialog {

    /**
     * Copied into txtDeliveryTime only once, in onCreate. Calling setDeliveryTime after the dialog
     * is created changes this field but not the text on screen.
     */
    private String deliveryTime = "";

    private Button btnReserve;
    private Button btnShopDelivery;
    private Button btnOtherDelivery;
    private Button btnBack;

    /**
     * Each callback stays null until its setter is called. The click handlers in onCreate check
     * for null, so an unset callback makes that button do nothing.
     */
    private BtnReserveOnclickListener btnReserveOnclickListener;
    private BtnShopDeliveryOnclickListener btnShopDeliveryOnclickListener;
    private BtnOtherDeliveryOnclickListener btnOtherDeliveryOnclickListener;
    private BtnBackOnclickListener btnBackOnclickListener;

    public EcorderPickingDialogDeliveryType(Context context, String deliveryTime) {
        // Uses the AppCompat dialog theme from the app's resources instead of the context's
        // default dialog theme.
        super(context, R.style.Theme_AppCompat_Dialog);
        this.deliveryTime = deliveryTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecorderpicking_dialog_delivery_type);
        // Touches outside the window do not close the dialog, so the user leaves it through the
        // buttons.
        this.setCanceledOnTouchOutside(false);

        TextView txtDeliveryTime = findViewById(R.id.txtDeliveryTime);
        // Shows the value given to the constructor, or set before the first show.
        txtDeliveryTime.setText(deliveryTime);

        btnReserve = findViewById(R.id.btnReserve);
        btnReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read on each click, not captured here, so a listener replaced later
                // still gets the click.
                if (btnReserveOnclickListener!=null)
                    btnReserveOnclickListener.onClick();
            }
        });
        btnShopDelivery = findViewById(R.id.btnShopDelivery);
        btnShopDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnShopDeliveryOnclickListener!=null)
                    btnShopDeliveryOnclickListener.onClick();
            }
        });
        btnOtherDelivery = findViewById(R.id.btnOtherDelivery);
        btnOtherDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnOtherDeliveryOnclickListener!=null)
                    btnOtherDeliveryOnclickListener.onClick();
            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnBackOnclickListener!=null)
                    btnBackOnclickListener.onClick();
            }
        });
    }

    //reserve
    public interface BtnReserveOnclickListener {
        /**
         * Takes no arguments, so the receiver cannot tell which dialog instance fired it. It only
         * knows the button from the interface type.
         */
        void onClick();
    }
    public String getDeliveryTime() {
        return deliveryTime;
    }
    /**
     * Takes effect on screen only if called before onCreate runs.
     */
    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }
    public BtnReserveOnclickListener getBtnReserveOnclickListener() {
        return btnReserveOnclickListener;
    }
    public void setBtnReserveOnclickListener(BtnReserveOnclickListener btnReserveOnclickListener) {
        this.btnReserveOnclickListener = btnReserveOnclickListener;
    }

    //shop delivery
    public interface BtnShopDeliveryOnclickListener {
        void onClick();
    }
    public BtnShopDeliveryOnclickListener getBtnShopDeliveryOnclickListener() {
        return btnShopDeliveryOnclickListener;
    }
    public void setBtnShopDeliveryOnclickListener(BtnShopDeliveryOnclickListener btnShopDeliveryOnclickListener) {
        this.btnShopDeliveryOnclickListener = btnShopDeliveryOnclickListener;
    }

    //other delivery
    public interface BtnOtherDeliveryOnclickListener {
        void onClick();
    }
    public BtnOtherDeliveryOnclickListener getBtnOtherDeliveryOnclickListener() {
        return btnOtherDeliveryOnclickListener;
    }
    public void setBtnOtherDeliveryOnclickListener(BtnOtherDeliveryOnclickListener btnOtherDeliveryOnclickListener) {
        this.btnOtherDeliveryOnclickListener = btnOtherDeliveryOnclickListener;
    }

    //back
    public interface BtnBackOnclickListener {
        void onClick();
    }
    public BtnBackOnclickListener getBtnBackOnclickListener() {
        return btnBackOnclickListener;
    }
    public void setBtnBackOnclickListener(BtnBackOnclickListener btnBackOnclickListener) {
        this.btnBackOnclickListener = btnBackOnclickListener;
    }

}
