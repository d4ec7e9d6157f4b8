/*
 * Builds the code entry dialog in the constructor. Both inputs are looked up and shown or removed
 * according to the two flags, the dialog listens to Cancel and Verify, and the window is widened.
 * onClick maps Cancel to onCancelClicked and Verify to onVerifyClicked with both input views.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ondemandbay.brinew.R;

/**
 * Asks for the verification codes sent by e-mail and/or SMS; only the inputs asked for show.
 * Verify hands both inputs over and the caller checks the codes. Neither button dismisses the
 * dialog: the subclass does.
 */
public abstract class OtpDialog extends Dialog implements View.OnClickListener {

    private MyFontEdittextView emailOtpInput, smsOtpInput;

    public OtpDialog(Context context, boolean emailOtpVisible, boolean smsOtpVisible) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_otp);
        emailOtpInput = (MyFontEdittextView) findViewById(R.id.etEmailOtp);
        smsOtpInput = (MyFontEdittextView) findViewById(R.id.etSmsOtp);
        emailOtpInput.setVisibility(emailOtpVisible ? View.VISIBLE : View.GONE);
        // GONE also frees the input's space, so a single requested input sits alone.
        smsOtpInput.setVisibility(smsOtpVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnOtpCancel).setOnClickListener(this);
        findViewById(R.id.btnOtpVerify).setOnClickListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // This class sets no cancel listener and never calls setCancelable, so the back key closes
        // the dialog without calling onCancelClicked.
        getWindow().setAttributes(params);
    }

    public abstract void onCancelClicked();

    public abstract void onVerifyClicked(EditText emailOtp, EditText smsOtp);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOtpCancel:
                onCancelClicked();
                break;
            case R.id.btnOtpVerify:
                // Both views are passed even when one is GONE, so the subclass must read only the
                // inputs it asked for.
                onVerifyClicked(emailOtpInput, smsOtpInput);
                break;
        }
    }
}
