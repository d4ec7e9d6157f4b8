/*
 * Works like ConfirmDialog without a title. The constructor inflates dialog_confirm_no_title,
 * labels btnDisable with negativeText and btnEnable with positiveText, registers the dialog as
 * their listener and widens the window. onClick maps btnEnable to onPositiveClick and btnDisable
 * to onNegativeClick. The constructor takes the negative label before the positive one, the
 * reverse of ConfirmDialog, so callers must pass the arguments in that order.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ondemandbay.brinew.R;

/**
 * A message and two buttons, no title: the left one (btnDisable) is the negative choice, the
 * right one the positive. Neither button dismisses the dialog: the subclass does.
 */
public abstract class ConfirmDialogNoTitle extends Dialog implements View.OnClickListener {

    public ConfirmDialogNoTitle(Context context, String message, String negativeText, String positiveText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_no_title);
        ((MyFontTextView) findViewById(R.id.tvDialogMessage)).setText(message);
        MyFontButton negativeButton = (MyFontButton) findViewById(R.id.btnDisable);
        MyFontButton positiveButton = (MyFontButton) findViewById(R.id.btnEnable);
        negativeButton.setText(negativeText);
        positiveButton.setText(positiveText);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        // Setting MATCH_PARENT on the window's attributes after setContentView makes the dialog
        // span the screen width instead of wrapping its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        // Back key and outside taps are ignored, so only a button press, through the subclass,
        // closes it.
        setCancelable(false);
    }

    public abstract void onPositiveClick();

    public abstract void onNegativeClick();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEnable:
                onPositiveClick();
                break;
            case R.id.btnDisable:
                onNegativeClick();
                break;
        }
    }
}
