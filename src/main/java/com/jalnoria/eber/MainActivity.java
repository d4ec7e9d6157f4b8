/*
 * Landing screen offering sign-in, registration and a language change, with the app version shown
 * below them. onCreate wires the three text views to onClick and checks that Google Play services
 * are usable. On devices from one manufacturer it may also show a one-time dialog linking to that
 * vendor's autostart settings. Picking a different language stores the new code and restarts the
 * app from the splash screen, while the connectivity, GPS and admin-approval callbacks go to the
 * shared base handlers.
 */
package com.jalnoria.eber;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.LanguageDialog;
import com.jalnoria.eber.utils.AppLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ondemandbay.brinew.R;

public class MainActivity extends BaseActivity {

    private MyFontTextView versionText;
    private MyFontTextView signInText, registerText;
    private LanguageDialog languageDialog;

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {

    }

    /*
    * this method is used for play service checks
    * */
    private boolean checkPlayServices() {
        // If Play services are unavailable but the user can fix it, the error dialog is shown with
        // request code 12; otherwise the activity finishes. In both cases the method returns
        // false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 12).show();
            } else {
                AppLog.log("Google Paly Service", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onResponse(String response, int serviceCode) {
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isGPSEnable) {
        if (isGPSEnable) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void adminApproved() {
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSingIn:
                openSignIn();
                break;
            case R.id.tvRegister:
                openRegister();
                break;
            case R.id.tvChangeLanguage:
                showLanguageDialog();
                break;
        }
    }

    private void showLanguageDialog() {
        if (languageDialog != null && languageDialog.isShowing()) {
            return;
        }
        languageDialog = new LanguageDialog(this) {
            @Override
            public void onLanguageSelected(String language, String languageCode) {
                // Only a different code triggers the restart: the code is saved, every activity in
                // the task is finished and the splash screen reopens. Choosing the current
                // language just closes the dialog.
                if (!TextUtils.equals(preferences.getLanguageCode(), languageCode)) {
                    preferences.putLanguageCode(languageCode);
                    finishAffinity();
                    openSplashScreen();
                }
                dismiss();
            }
        };
        languageDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        versionText = (MyFontTextView) findViewById(R.id.tvVersion);
        signInText = (MyFontTextView) findViewById(R.id.tvSingIn);
        registerText = (MyFontTextView) findViewById(R.id.tvRegister);
        registerText.setOnClickListener(this);
        findViewById(R.id.tvChangeLanguage).setOnClickListener(this);
        signInText.setOnClickListener(this);
        checkPlayServices();
        // The stored flag keeps this dialog from appearing again once it has been shown.
        showXiaomiPermissionDialog(preferences.isShowNotificationPermissionDialog());
        versionText.setText(
                getResources()
                        .getString(R.string.text_version)
                        +
                        " "
                        + getAppVersionName());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, so this screen receives approval and connectivity
        // callbacks while it is in front.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    private void showXiaomiPermissionDialog(boolean isShow) {
        // Returns unless the manufacturer string matches exactly and the stored flag still asks
        // for the dialog.
        if (!TextUtils.equals(Build.MANUFACTURER, "Xiaomi") || !isShow) {
            return;
        }
        ConfirmDialogNoTitle permissionDialog = new ConfirmDialogNoTitle(MainActivity.this, getResources().getString(R.string.msg_enable_notification_permission), this.getString(R.string.text_done), this.getString(R.string.text_done)) {
            @Override
            public void onPositiveClick() {
                dismiss();
                Intent intent = new Intent();
                // Opens the vendor's autostart management screen by explicit component name.
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                startActivity(intent);
            }

            @Override
            public void onNegativeClick() {

            }
        };
        // Hides the btnDisable view, leaving only the positive action visible.
        permissionDialog.findViewById(R.id.btnDisable).setVisibility(View.GONE);
        permissionDialog.show();
        // Cleared as soon as the dialog is shown, not when it is tapped, so it appears at most
        // once.
        preferences.putShowNotificationPermissionDialog(false);

    }
}
