/*
 * Builds the payment mode dialog. The constructor keeps both buttons, makes the dialog their
 * listener and widens the window. setAvailableModes hides buttons before or while the dialog
 * shows, and a tap reports 0 or 1 through onPaymentModeSelected. The dialog never closes itself on
 * a pick.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ondemandbay.brinew.R;

/**
 * Lets the user pick how to pay: mode 0 is card, 1 is cash. setAvailableModes shows only the
 * modes the city allows.
 */
public abstract class PaymentModeDialog extends Dialog implements View.OnClickListener {

    private MyFontButton cardButton, cashButton;

    public PaymentModeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_payment_mode);
        cardButton = (MyFontButton) findViewById(R.id.btnPaymentCard);
        cashButton = (MyFontButton) findViewById(R.id.btnPaymentCash);
        cardButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    public abstract void onPaymentModeSelected(int mode);

    /**
     * Each count is 1 when the city allows that mode and 0 when it does not.
     */
    public void setAvailableModes(int card, int cash) {
        // Any value above 0 shows the button, and 0 or below hides it; setAvailableModes(1, 0)
        // leaves only the card button.
        cardButton.setVisibility(card > 0 ? View.VISIBLE : View.GONE);
        cashButton.setVisibility(cash > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPaymentCard:
                // The same numbering InvoiceFragment relies on, where payment mode 1 reads as
                // cash.
                onPaymentModeSelected(0);
                break;
            case R.id.btnPaymentCash:
                onPaymentModeSelected(1);
                break;
        }
    }
}
