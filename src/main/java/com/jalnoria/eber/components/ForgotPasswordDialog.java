/*
 * Builds a single-input dialog in the constructor: title, hint, input type taken from emailInput,
 * both button labels, the dialog as their click listener, a cancel listener and full window width.
 * onClick hands the input view itself to onPositiveClick, so the subclass reads or checks the
 * text. The other button calls onNegativeClick.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ondemandbay.brinew.R;

/**
 * A title, one input and two buttons: the e-mail for a forgotten password (emailInput true),
 * otherwise a hidden input such as the current password; callers may set another input type
 * (the promo code). The positive button hands over the input; cancelling the dialog (back key)
 * calls onDialogClosed. Neither button dismisses the dialog: the subclass does.
 */
public abstract class ForgotPasswordDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept so that setInputType and onClick reach the same view after construction.
     */
    private MyFontEdittextView input;

    public ForgotPasswordDialog(Context context, String title, String positiveText,
                                String negativeText, String hint, boolean emailInput) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_forgot_password);
        ((MyAppTitleFontTextView) findViewById(R.id.tvDialogTitle)).setText(title);
        input = (MyFontEdittextView) findViewById(R.id.etDialogInput);
        input.setHint(hint);
        // The password variation masks what is typed, and the email variation asks for an e-mail
        // keyboard; both keep the text class.
        input.setInputType(emailInput
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        MyFontButton positiveButton = (MyFontButton) findViewById(R.id.btnDialogPositive);
        MyFontButton negativeButton = (MyFontButton) findViewById(R.id.btnDialogNegative);
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        // This dialog stays cancelable, so the back key cancels it and this listener reports that
        // through onDialogClosed.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogClosed();
            }
        });
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    public abstract void onPositiveClick(EditText editText);

    public abstract void onNegativeClick();

    public abstract void onDialogClosed();

    /**
     * Replaces the whole type chosen in the constructor, class and variation together, so callers
     * pass a full type such as TYPE_CLASS_TEXT. Masking ends unless the new type includes the
     * password variation.
     */
    public void setInputType(int inputType) {
        input.setInputType(inputType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDialogPositive:
                onPositiveClick(input);
                break;
            case R.id.btnDialogNegative:
                onNegativeClick();
                break;
        }
    }
}
