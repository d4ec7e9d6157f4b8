/*
 * Start-up screen that turns on crash reporting, waits for a connection, then fetches app settings
 * and routes the user. When the settings reply arrives in onResponse and parses, the server's
 * version string is compared with the installed one. A newer server version shows an update
 * dialog. Otherwise a stored session token leads to the main drawer, and no token leads to the
 * main activity. The connectivity and GPS callbacks fetch the settings again whenever either comes
 * back.
 */
package com.jalnoria.eber;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {

	/**
	 * In forced mode the negative button reads exit and closes the task; otherwise it reads not
	 * now and routes the user as if no update existed. The positive button opens the store listing
	 * for this package, falls back to a web listing when no app handles the first intent, then
	 * closes every activity in the task.
	 */
	private void showUpdateDialog(final boolean isForceUpdate) {
		String notNow;
		if (isForceUpdate) {
			notNow = getResources().getString(R.string.text_exit_caps);
		} else {
			notNow = getResources().getString(R.string.text_not_now);
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(
				SplashScreenActivity.this, getResources().getString(
						R.string.text_update_app), getResources().getString(
						R.string.meg_update_app), getResources().getString(
						R.string.text_update), notNow) {

			@Override
			public void onPositiveClick() {
				final String appPackageName = getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ appPackageName)));

				}
				dismiss();
				finishAffinity();
			}

			@Override
			public void onNegativeClick() {
				dismiss();
				if (isForceUpdate) {
					finishAffinity();
				} else {
					if (!TextUtils.isEmpty((preferences.getSessionToken()))) {
						openMainDrawer();
					} else {
						openMainActivity();
					}
				}
			}
		};
		confirmDialog.show();

	}

	// Compares the dotted version strings part by part; a different part count counts as an update.
	private boolean isUpdateAvailable(String playStoreVersion) {
		// split takes a regex, hence the escaped dot. With server "1.2.10" and installed "1.2.9",
		// the first two parts are equal and 10 > 9, so this returns true. With server "1.3" and
		// installed "1.10", 3 is neither greater than nor equal to 10, so it returns false.
		String[] getServerVersionSplit = playStoreVersion.split("\\.");
		String[] getCurrentVersionSplit = getAppVersionName().split("\\.");
		int size = getServerVersionSplit.length;

		if (size != getCurrentVersionSplit.length) {
			return true;
		} else {
			for (int i = 0; i < size; i++) {
				if (Double.valueOf(getServerVersionSplit[i]) > Double
						.valueOf(getCurrentVersionSplit[i])) {
					return true;
				} else if (Integer.valueOf(getServerVersionSplit[i]).equals(Integer
						.valueOf(getCurrentVersionSplit[i]))) {
					continue;
				} else {
					return false;
				}
			}
		}
		// Every part was equal, so both versions are the same and no update is offered.
		return false;
	}

	private void fetchAppKeysIfOnline() {
		// With no connection only the internet dialog shows, and onNetworkConnectionChanged calls
		// fetchAppKeys once the connection returns.
		if (AppUtils.isInternetConnected(this)) {
			dismissGpsDialog();
			dismissInternetDialog();
			fetchAppKeys(this);
		} else {
			showInternetDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting starts before the layout is set, so failures from here on are reported.
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_splash_screen);
		fetchAppKeysIfOnline();
	}

	@Override
	protected boolean isValid() {
		return false;
	}

	@Override
	public void onNavigationClick() {

	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAdminApprovedListener(this);
		setConnectivityListener(this);
	}

	@Override
	public void onNetworkConnectionChanged(boolean isOnline) {
		if (isOnline) {
			dismissInternetDialog();
			// Every time the network comes back, the settings are fetched again.
			fetchAppKeys(this);
		} else {
			showInternetDialog();
		}
	}

	@Override
	public void onGpsConnectionChanged(boolean isLocationOn) {
		if (isLocationOn) {
			dismissGpsDialog();
			// GPS coming back also fetches the settings again, though this screen never checks GPS
			// itself.
			fetchAppKeys(this);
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
	public void onResponse(String response, int serviceCode) {

		if (TextUtils.isEmpty(response)) {
			return;
		}
		switch (serviceCode) {
		case 39:
			AppLog.log("GET_APP_KEYS", response);
			// If parseSettings returns false, the screen stays as it is and no routing happens.
			boolean isSuccess = appConfig.parseSettings(response);
			if (isSuccess) {
				try {
					JSONObject jGetAppKeyRes = new JSONObject(response);
					if (isUpdateAvailable(jGetAppKeyRes
							.optString("android_user_app_version_code"))) {
						// getBoolean throws when the flag is missing. The exception is logged and
						// neither a dialog nor navigation follows.
						boolean isForceUpdate = jGetAppKeyRes
								.getBoolean("android_user_app_force_update");
						showUpdateDialog(isForceUpdate);
					} else {
						if (!TextUtils.isEmpty((preferences.getSessionToken()))) {
							openMainDrawer();
						} else {
							openMainActivity();
						}
					}

				} catch (JSONException e) {
					AppLog.handleException(activityTag, e);
				}
			}
			break;

		default:
			break;
		}

	}

}
