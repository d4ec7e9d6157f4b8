/*
 * Shows a driver's full name and photo in a full-width, untitled dialog that stays open until code
 * closes it, and hands its one button's click to the subclass through onCancelClicked. The
 * constructor builds the views and stores the photo URL, but the photo is first loaded in
 * onCreate, so it appears when the dialog is first shown. updateDriver later refreshes the name
 * and reloads the photo in place.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ondemandbay.brinew.R;

public abstract class DriverDetailDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private MyFontTextView nameText;
    private ImageView photoView;
    private String photoUrl;
    private MyFontButton cancelButton;

    public DriverDetailDialog(Context context, String fName, String lName, String url) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_driver_detail);
        this.context = context;
        nameText = (MyFontTextView) findViewById(R.id.tvDriverNameDialog);
        photoView = (ImageView) findViewById(R.id.ivDriverPhotoDialog);
        cancelButton = (MyFontButton) findViewById(R.id.btnTripCancel);
        cancelButton.setOnClickListener(this);
        // The names are joined with one space; a null part prints as the text "null".
        nameText.setText(fName + " " + lName);
        photoUrl = url;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        // A dim amount of 0 leaves the screen behind the dialog at full brightness.
        getWindow().setDimAmount(0.0f);
        // Back presses and outside taps no longer close it, so closing is left to the
        // onCancelClicked handler.
        setCancelable(false);
    }

    public abstract void onCancelClicked();

    public void updateDriver(String fName, String lName, String url) {
        nameText.setText(fName + " " + lName);
        photoUrl = url;
        // This is the same Glide chain as in onCreate: the ellipse drawable shows while loading
        // and on failure, and the image is decoded at 200x200 and center-cropped.
        Glide.with(context).load(url).dontAnimate().placeholder(R.drawable.ellipse).override(200, 200).error(R.drawable.ellipse).centerCrop().into(photoView);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button registers this listener, so every click here means cancel.
        onCancelClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Glide.with(context).load(photoUrl).dontAnimate().placeholder(R.drawable.ellipse).override(200, 200).error(R.drawable.ellipse).centerCrop().into(photoView);
    }
}
