package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ondemandbay.brinew.R;

/**
 * An abstract class for show bottom dialog for select picture from Camera or Gallery.
 * <p/>
 * {@link #onGallerySelected}
 * Call this method if Gallery is selected.
 * {@link #onCameraSelected}
 * Call this method if Camera is Selected.
 */
public abstract class PicturePickerDialog extends Dialog implements View.OnClickListener {

    private ImageView cameraButton, galleryButton;

    /**
     * Full width with no background dimming.
     */
    public PicturePickerDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_picture);

        cameraButton = (ImageView) findViewById(R.id.ivCamera);
        galleryButton = (ImageView) findViewById(R.id.ivGallery);
        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setDimAmount(0.0f);
    }

    public abstract void onCameraSelected();

    public abstract void onGallerySelected();

    /**
     * Both buttons route here. The dialog stays open, and dismissing it is left to the subclass.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCamera:
                onCameraSelected();
                break;
            case R.id.ivGallery:
                onGallerySelected();
                break;
        }
    }
}
