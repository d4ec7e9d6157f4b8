/*
 * Shows one message and one button. The constructor keeps the message view, routes the button's
 * click to onClickButton through an anonymous listener and widens the window. setMessage can
 * rewrite the text while the same dialog stays open.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ondemandbay.brinew.R;

/**
 * Tells the user of a trip status change. Not cancelable: its one button is the way out, and
 * onClickButton decides what closing means.
 */
public abstract class StatusDialog extends Dialog {

    private MyFontTextView messageText;

    public StatusDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_status);
        messageText = (MyFontTextView) findViewById(R.id.tvStatusMessage);
        messageText.setText(message);
        // The click is forwarded without dismissing, so the subclass decides whether to close the
        // dialog or keep it open.
        findViewById(R.id.btnStatusOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButton();
            }
        });
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        setCancelable(false);
    }

    public abstract void onClickButton();

    public void setMessage(String message) {
        messageText.setText(message);
    }
}
