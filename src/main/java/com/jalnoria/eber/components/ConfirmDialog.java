/*
 * Builds a two-button confirmation dialog entirely in the constructor. It inflates dialog_confirm,
 * fills the title, message and button labels, makes the dialog itself the listener of both buttons
 * and widens the window. onClick then turns a btnYes tap into onPositiveClick and a btnNo tap into
 * onNegativeClick, and the subclass acts and closes. messageText is the one view kept, so
 * setMessage can swap the text at any time after construction.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ondemandbay.brinew.R;

/**
 * A title, a message and two buttons. The views are built here, so callers may look them up
 * (btnYes, tvDialogMessage) before show(). Neither button dismisses the dialog: the subclass does.
 */
public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {

    private MyFontTextView messageText;

    public ConfirmDialog(Context context, String title, String message, String positiveText,
                         String negativeText) {
        super(context);
        // The no-title feature has to be requested before setContentView, because the platform
        // rejects feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((MyAppTitleFontTextView) findViewById(R.id.tvDialogTitle)).setText(title);
        messageText = (MyFontTextView) findViewById(R.id.tvDialogMessage);
        messageText.setText(message);
        MyFontButton positiveButton = (MyFontButton) findViewById(R.id.btnYes);
        MyFontButton negativeButton = (MyFontButton) findViewById(R.id.btnNo);
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        // Back key and outside taps do nothing, so the subclass's button handling is the only way
        // the dialog closes.
        setCancelable(false);
    }

    public abstract void onPositiveClick();

    public abstract void onNegativeClick();

    public void setMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes:
                onPositiveClick();
                break;
            case R.id.btnNo:
                onNegativeClick();
                break;
        }
    }
}
