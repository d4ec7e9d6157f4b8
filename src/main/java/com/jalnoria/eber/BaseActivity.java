/*
 * Shared base for the app's screens. attachBaseContext applies the stored language first, then
 * onCreate sets the status bar colour, fetches the configuration and preference singletons and
 * caps the font scale. Subclasses call initToolbar after setContentView, then use setToolbarTitle,
 * showToolbarIcon or showToolbarButton, which switch the toolbar between its text button and its
 * icon. A connectivity receiver is registered in onResume and released in onPause, and subclasses
 * that register as listeners show or dismiss the GPS, internet and admin dialogs as events arrive.
 * Logout is a POST with service code 8 whose reply returns through onResponse, which clears the
 * session token and restarts at MainActivity.
 */
package com.jalnoria.eber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.AppPreferences;
import com.jalnoria.eber.models.SessionManager;
import com.jalnoria.eber.parser.ResponseParser;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LocaleHelper;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This is base activity of application. This activity contain common methods and help to
 * implement the functionality of AdminApprovedListener and ConnectivityListener.
 * </p>
 */
public abstract class BaseActivity extends AppCompatActivity
        implements View.OnClickListener, AdminApprovedReceiver.AdminApprovedListener,
        ConnectivityReceiver.ConnectivityListener, ApiCallback {
    /**
     * The toolbar views below are null until initToolbar runs, and the toolbar helpers use them
     * without checks, so a subclass must call initToolbar after setContentView before using any of
     * them.
     */
    public MyFontButton toolbarButton;
    protected Toolbar toolbar;
    public MyFontTextView toolbarTitle;
    protected ActionBar actionBar;
    /**
     * appConfig, apiManager, cacheManager and preferences are set in onCreate, so they are still
     * null in attachBaseContext and in field initialisers.
     */
    public ResponseParser appConfig;
    public SessionManager apiManager;
    public AppPreferences cacheManager;
    public PreferenceStore preferences;
    /**
     * This is evaluated per instance, so it holds the concrete subclass name; attachBaseContext
     * uses it as the log tag.
     */
    public String activityTag = getClass().getSimpleName();
    private ImageView toolbarIcon;
    /**
     * The dialog references are kept so the show methods can skip a second copy and the dismiss
     * methods can close them; the dismiss methods reset them to null.
     */
    private ConfirmDialog exitDialog, adminDialog;
    private ConfirmDialogNoTitle gpsDialog, internetDialog;
    // Registered in onResume: from API 24 CONNECTIVITY_CHANGE no longer reaches a manifest receiver.
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Called from the navigation click listener that initToolbar sets on the toolbar.
     */
    public abstract void onNavigationClick();

    protected abstract boolean isValid();

    /**
     * setStatusBarColor only takes effect after the translucent flag is cleared and the
     * system-bar-backgrounds flag is added; below Lollipop the call does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // LAYOUT_FULLSCREEN draws content under the status bar, so the toolbar is pushed down
            // by the bar height; toolbar must already be set by initToolbar.
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The platform dimension is looked up by name; when it is absent the id is 0 and the
        // height stays 0, so callers add no padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showAdminAlert() {
        // Keeps a single admin dialog on screen when approval events repeat.
        if (adminDialog != null && adminDialog.isShowing()) {
            return;
        }

        adminDialog =
                new ConfirmDialog(this, getString(R.string.text_admin_alert), getString(R.string.msg_under_review),
                        getString(R.string.text_email), getString(R.string.text_logout)) {
                    @Override
                    public void onPositiveClick() {
                        sendAdminEmail();
                    }

                    @Override
                    public void onNegativeClick() {
                        // Logs out with this activity as the callback, so the reply comes back to
                        // onResponse with code 8.
                        dismissAdminAlert();
                        logout(BaseActivity.this);
                    }


                };
        adminDialog.show();
    }

    public void dismissAdminAlert() {
        // Only a dialog that is showing is dismissed and cleared; a hidden one keeps its
        // reference.
        if (adminDialog != null && adminDialog.isShowing()) {
            adminDialog.dismiss();
            adminDialog = null;
        }
    }

    public void onAdminApproved() {
        // The stored status is 1 for approved and 0 for unapproved; the alert is closed before the
        // drawer screen starts.
        preferences.setAdminApprovedStatus(1);
        dismissAdminAlert();
        openMainDrawer();
    }

    public void onAdminUnapproved() {
        preferences.setAdminApprovedStatus(0);
        showAdminAlert();

    }

    /**
     * Returns null when the package lookup fails, after logging the exception.
     */
    protected String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.handleException(BaseActivity.class.getName(), e);
        }
        return null;
    }

    protected Intent buildAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the system details screen at this app's own entry.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    protected void openMainDrawer() {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        // CLEAR_TOP with NEW_TASK brings an existing drawer instance forward and removes the
        // activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void openRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openReferral() {
        Intent intent = new Intent(this, ReferralEnterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openPaymentScreen() {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("is_click_inside_drawer", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back navigation from MainActivity cannot return to them.
        finishAffinity();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void openSplashScreen() {
        startActivity(new Intent(this, SplashScreenActivity.class));
    }

    /**
     * Yes finishes every activity of the passed activity's affinity in the task; No only closes
     * the dialog.
     */
    protected void showExitDialog(final Activity activity) {
        exitDialog = new ConfirmDialog(this, getString(R.string.text_exit_caps),
                getString(R.string.msg_are_you_sure), getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onPositiveClick() {
                exitDialog.dismiss();
                activity.finishAffinity();
            }

            @Override
            public void onNegativeClick() {
                exitDialog.dismiss();
            }
        };
        exitDialog.show();
    }

    public void fixFontScale(Configuration configuration) {
        // Only scales above 1 are capped. scaledDensity is recomputed from the capped scale:
        // fontScale 1.3 with density 3.0 gives scaledDensity 3.0 instead of 3.9, so sp text is no
        // larger than at scale 1. The passed configuration object is modified in place.
        if (configuration.fontScale > 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }

    }

    public void showToolbarIcon(Drawable drawable, View.OnClickListener onClickListener) {
        // The icon and the text button share one toolbar slot, so showing one hides the other.
        toolbarButton.setVisibility(View.GONE);
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.setImageDrawable(drawable);
        toolbarIcon.setOnClickListener(onClickListener);

    }

    public void replaceFragment(Fragment fragment, boolean addToBackstack, boolean animate, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The animations are given in the order enter, exit, pop enter, pop exit, so popping the
        // back stack slides the other way.
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }
        if (addToBackstack) {
            // The tag also serves as the name of the back-stack entry.
            fragmentTransaction.addToBackStack(tag);
        }
        // The current layout must contain contain_frame as the fragment container.
        fragmentTransaction.replace(R.id.contain_frame, fragment, tag);
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the change can be
        // lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setAdminApprovedListener(AdminApprovedReceiver.AdminApprovedListener listener) {
        // The listener field on the receiver is static, so only the most recent caller receives
        // events; each subclass registers itself again on resume.
        AdminApprovedReceiver.listener = listener;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.listener = listener;
    }

    protected void fetchAppKeys(ApiCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // The request body is empty, and the reply arrives on the given callback with service code
        // 39.
        new WebRequest(this, "https://service.example/getappkeys", jsonObject, 39,
                callback, "POST");
    }

    public void setToolbarTitle(String titleText) {
        toolbarTitle.setText(titleText);
        toolbarButton.setVisibility(View.GONE);
        toolbarIcon.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // An empty response ends the wait for it.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }
        // Only code 8, the request sent by logout, is handled here; a subclass that overrides
        // onResponse replaces this handling.
        switch (serviceCode) {
            case 8:
                AppLog.log("LOG_OUT", response);
                JSONObject jLogout;
                try {
                    jLogout = new JSONObject(response);
                    // When success is true, the server message is shown, the token is cleared and
                    // the app restarts at MainActivity; otherwise error_code is passed to the
                    // error toast.
                    if (jLogout.getBoolean("success")) {
                        AppUtils.removeCustomProgressDialog();
                        AppUtils.showToast(jLogout.getString("message"),
                                BaseActivity.this);

                        preferences.putSessionToken(null);
                        openMainActivity();
                    } else {
                        AppUtils.removeCustomProgressDialog();
                        AppUtils.showErrorToast(jLogout.getString("error_code"),
                                BaseActivity.this);
                    }
                } catch (JSONException e) {
                    // A malformed reply still closes the progress dialog, so the screen is not
                    // left blocked.
                    AppUtils.removeCustomProgressDialog();
                    AppLog.handleException("MainDrawerActivity", e);
                }
                break;
        }
    }

    public void showToolbarButton(String text, View.OnClickListener onClickListener) {
        toolbarIcon.setVisibility(View.GONE);
        toolbarButton.setVisibility(View.VISIBLE);
        toolbarButton.setOnClickListener(onClickListener);
        toolbarButton.setText(text);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so the preferences field is not set yet and the store is
        // fetched from newBase. Wrapping the base context with the stored language makes every
        // resource lookup of this activity use that language.
        AppLog.log(activityTag, PreferenceStore.getInstance(newBase).getLanguageCode());
        super.attachBaseContext(LocaleHelper.setLocale(newBase,
                PreferenceStore.getInstance(newBase).getLanguageCode()));
    }

    public void logout(ApiCallback callback) {
        JSONObject jLogout = new JSONObject();
        try {
            // On a fresh object accumulate acts like put. A JSON error is only logged, and the
            // request is still sent.
            jLogout.accumulate("user_id", preferences.getUserId());
            jLogout.accumulate("token", preferences.getSessionToken());
        } catch (JSONException e) {
            AppLog.handleException("MainDrawerActivity", e);
        }
        new WebRequest(this, "https://service.example/logout", jLogout, 8, callback,
                "POST");
        // The progress dialog started here is removed in onResponse for code 8, whether the reply
        // succeeds, fails, fails to parse or is empty.
        AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_log_out),
                false, null);
    }

    public void setToolbarAlpha(int alpha) {
        // Alpha runs from 0 (transparent) to 255 (opaque) and applies only to the toolbar
        // background drawable; initToolbar resets it to 255.
        toolbar.getBackground().setAlpha(alpha);
    }

    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.appToolbar);
        toolbarTitle = (MyFontTextView) toolbar.findViewById(R.id.tvToolbarTitle);
        toolbarIcon = (ImageView) toolbar.findViewById(R.id.ivToolbarIcon);
        toolbarButton = (MyFontButton) toolbar.findViewById(R.id.btnToolBar);
        // The action bar title is hidden because tvToolbarTitle shows the title. Home-as-up adds
        // the navigation icon, whose click goes to onNavigationClick.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.getBackground().setAlpha(255);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick();
            }
        });

    }

    protected void showGpsDialog() {
        AppLog.log("Dialog", "Open");
        if (gpsDialog != null && gpsDialog.isShowing()) {
            return;
        }
        // The positive action opens location settings without dismissing, so the dialog stays
        // until dismissGpsDialog is called, for example from a subclass's onGpsConnectionChanged.
        // The negative action closes it and finishes the affinity.
        gpsDialog = new ConfirmDialogNoTitle(this, getString(R.string.msg_gps_enable),
                getString(R.string.text_no), getString(R.string.text_yes)) {
            @Override
            public void onPositiveClick() {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void onNegativeClick() {
                dismissGpsDialog();
                finishAffinity();
            }
        };
        gpsDialog.show();
    }

    protected void showInternetDialog() {
        if (internetDialog != null && internetDialog.isShowing()) {
            return;
        }

        internetDialog =
                new ConfirmDialogNoTitle(this, getString(R.string.msg_internet_enable),
                        getString(R.string.text_no),
                        getString(R.string.text_yes)) {
                    @Override
                    public void onPositiveClick() {
                        // As with the GPS dialog, opening settings leaves the dialog up until
                        // dismissInternetDialog is called.
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }

                    @Override
                    public void onNegativeClick() {
                        dismissInternetDialog();
                        finishAffinity();
                    }
                };

        // The dialog is not shown while the activity is finishing, since its window is closing;
        // the new instance is still stored.
        if (!isFinishing()) {
            internetDialog.show();
        }
    }

    protected void dismissGpsDialog() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the subclass's own onCreate code, so appConfig is initialised before
        // subclasses use it.
        applyStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.color_app_status_bar_green, null));
        appConfig = ResponseParser.getInstance();
        appConfig.init(this);
        apiManager = SessionManager.getInstance();
        cacheManager = AppPreferences.getInstance();
        preferences = PreferenceStore.getInstance(this);
        // The current configuration is capped in place; see fixFontScale.
        fixFontScale(getResources().getConfiguration());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause. Unregistering a receiver that is not registered throws, so the two
        // calls must stay balanced.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    protected void dismissInternetDialog() {
        if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
            internetDialog = null;
        }
    }


    public void sendAdminEmail() {
        // The admin address comes from preferences, and the subject and body go in the mailto
        // query.
        Uri uri = Uri.parse("mailto:" + preferences.getAdminEmail()
                + "?subject=Request to Admin &body=Hello sir");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to one mail app package makes resolveActivity return null when that
        // app is missing, which shows the not-installed toast instead of letting startActivity
        // throw.
        intent.setPackage("com.google.android.gm");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AppUtils.showToast(getResources().getString(R.string.msg_google_mail_app_not_installed), BaseActivity.this);
        }
    }
}
